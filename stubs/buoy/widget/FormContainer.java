// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import java.util.Arrays;

/**
 * Lays its children out on a grid of columns and rows; a child may span several cells. Space beyond
 * the preferred sizes goes to columns and rows in proportion to their weights. The default layout is
 * centered and not stretched.
 */
public class FormContainer extends GridBagContainer {
	private final double[] columnWeights;
	private final double[] rowWeights;

	/** A grid whose columns and rows all have weight 1. */
	public FormContainer(int columns, int rows) {
		this(filled(columns), filled(rows));
	}

	public FormContainer(double[] columnWeights, double[] rowWeights) {
		super(new LayoutInfo());
		this.columnWeights = columnWeights.clone();
		this.rowWeights = rowWeights.clone();
	}

	public void add(Widget widget, int x, int y) {
		add(widget, x, y, 1, 1, null);
	}

	public void add(Widget widget, int x, int y, LayoutInfo layout) {
		add(widget, x, y, 1, 1, layout);
	}

	public void add(Widget widget, int x, int y, int width, int height) {
		add(widget, x, y, width, height, null);
	}

	/** Put widget in the cells x..x+width-1, y..y+height-1; layout null means the default layout. */
	public void add(Widget widget, int x, int y, int width, int height, LayoutInfo layout) {
		addChild(widget, cell(x, y, width, height, sum(columnWeights, x, width), sum(rowWeights, y, height)), layout);
	}

	private static double[] filled(int count) {
		double[] weights = new double[count];
		Arrays.fill(weights, 1.0);
		return weights;
	}

	private static double sum(double[] weights, int start, int count) {
		double total = 0;
		for (int i = start; i < start+count; i++)
			total += weights[i];
		return total;
	}
}
