// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import java.awt.GridBagConstraints;

/**
 * Lays its children out in a row, left to right, each at its preferred width; the row is centered.
 * The default layout is centered and not stretched.
 */
public class RowContainer extends GridBagContainer {

	public RowContainer() {
		super(new LayoutInfo());
	}

	public void add(Widget widget) {
		add(widget, null);
	}

	/** layout null means the default layout. */
	public void add(Widget widget, LayoutInfo layout) {
		addChild(widget, cell(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0), layout);
	}
}
