// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import java.util.Arrays;

/**
 * Holds up to five children: NORTH and SOUTH span the full width at their preferred heights, WEST and
 * EAST sit between them at their preferred widths, CENTER gets the remaining space. The default layout
 * fills the region.
 */
public class BorderContainer extends GridBagContainer {
	/** The five regions. */
	public enum Position { CENTER, NORTH, SOUTH, EAST, WEST }

	public static final Position CENTER = Position.CENTER;
	public static final Position NORTH = Position.NORTH;
	public static final Position SOUTH = Position.SOUTH;
	public static final Position EAST = Position.EAST;
	public static final Position WEST = Position.WEST;

	private final Widget[] regions = new Widget[5];

	public BorderContainer() {
		super(new LayoutInfo(LayoutInfo.CENTER, LayoutInfo.BOTH));
	}

	public void add(Widget widget, Position position) {
		add(widget, position, null);
	}

	/** Put widget in a region, replacing the one there; layout null means the default layout. */
	public void add(Widget widget, Position position, LayoutInfo layout) {
		if (regions[position.ordinal()] != null)
			remove(regions[position.ordinal()]);
		switch (position) {
			case NORTH: addChild(widget, cell(0, 0, 3, 1, 1, 0), layout); break;
			case SOUTH: addChild(widget, cell(0, 2, 3, 1, 1, 0), layout); break;
			case WEST: addChild(widget, cell(0, 1, 1, 1, 0, 1), layout); break;
			case EAST: addChild(widget, cell(2, 1, 1, 1, 0, 1), layout); break;
			default: addChild(widget, cell(1, 1, 1, 1, 1, 1), layout);
		}
		regions[position.ordinal()] = widget;
	}

	/** The child in a region, or null. */
	public Widget getChild(Position position) {
		return regions[position.ordinal()];
	}

	@Override
	public void remove(Widget widget) {
		for (int i = 0; i < regions.length; i++)
			if (regions[i] == widget)
				regions[i] = null;
		super.remove(widget);
	}

	@Override
	public void removeAll() {
		Arrays.fill(regions, null);
		super.removeAll();
	}
}
