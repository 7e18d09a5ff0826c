// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import java.awt.GridBagConstraints;

/**
 * Lays its children out in a column, top to bottom, each at its preferred height; the column is
 * centered. The default layout is centered and not stretched.
 */
public class ColumnContainer extends GridBagContainer {

	public ColumnContainer() {
		super(new LayoutInfo());
	}

	public void add(Widget widget) {
		add(widget, null);
	}

	/** layout null means the default layout. */
	public void add(Widget widget, LayoutInfo layout) {
		addChild(widget, cell(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0), layout);
	}
}
