// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import buoy.internal.WidgetContainerPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JPanel;

/**
 * Common part of RowContainer, ColumnContainer, FormContainer and BorderContainer: a JPanel with a
 * GridBagLayout whose child components are the children's components, in order. Each child has a cell
 * (position, span, weights) and a LayoutInfo; children added without one follow the default layout,
 * also when it is changed later. A caller may replace the panel's layout manager; the children stay.
 */
abstract class GridBagContainer extends WidgetContainer {
	final ArrayList<Widget> children = new ArrayList<Widget>();
	private final ArrayList<GridBagConstraints> cells = new ArrayList<GridBagConstraints>();
	private final ArrayList<LayoutInfo> layouts = new ArrayList<LayoutInfo>();
	private LayoutInfo defaultLayout;

	GridBagContainer(LayoutInfo defaultLayout) {
		this.defaultLayout = defaultLayout;
		component = new WidgetContainerPanel(this);
		getComponent().setLayout(new GridBagLayout());
	}

	@Override
	public JPanel getComponent() {
		return (JPanel) component;
	}

	@Override
	public int getChildCount() {
		return children.size();
	}

	public Widget getChild(int index) {
		return children.get(index);
	}

	@Override
	public Collection<Widget> getChildren() {
		return new ArrayList<Widget>(children);
	}

	public LayoutInfo getDefaultLayout() {
		return defaultLayout;
	}

	/** Set the layout of the children added without their own LayoutInfo. */
	public void setDefaultLayout(LayoutInfo layout) {
		defaultLayout = layout;
		LayoutManager manager = getComponent().getLayout();
		if (manager instanceof GridBagLayout)
			for (int i = 0; i < children.size(); i++)
				if (layouts.get(i) == null)
					((GridBagLayout) manager).setConstraints(children.get(i).getComponent(), constraints(i));
		invalidateSize();
	}

	/** Append a child in the given cell; layout null means the default layout. */
	void addChild(Widget widget, GridBagConstraints cell, LayoutInfo layout) {
		if (widget.getParent() != null)
			widget.getParent().remove(widget);
		children.add(widget);
		cells.add(cell);
		layouts.add(layout);
		getComponent().add(widget.getComponent(), constraints(children.size()-1));
		setAsParent(widget);
		invalidateSize();
	}

	@Override
	public void remove(Widget widget) {
		int i = children.indexOf(widget);
		if (i < 0)
			return;
		getComponent().remove(widget.getComponent());
		children.remove(i);
		cells.remove(i);
		layouts.remove(i);
		removeAsParent(widget);
		invalidateSize();
	}

	@Override
	public void removeAll() {
		getComponent().removeAll();
		for (Widget widget : children)
			removeAsParent(widget);
		children.clear();
		cells.clear();
		layouts.clear();
		invalidateSize();
	}

	private GridBagConstraints constraints(int index) {
		LayoutInfo layout = layouts.get(index);
		return (layout == null ? defaultLayout : layout).constraints(cells.get(index));
	}

	static GridBagConstraints cell(int x, int y, int width, int height, double weightX, double weightY) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.gridwidth = width;
		c.gridheight = height;
		c.weightx = weightX;
		c.weighty = weightY;
		return c;
	}
}
