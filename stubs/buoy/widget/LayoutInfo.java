// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * How a widget is placed in the cell a container gives it: alignment (CENTER, NORTH, EAST ...) when it
 * is smaller than the cell, fill (NONE, HORIZONTAL, VERTICAL, BOTH) to stretch it, empty insets around
 * it and padding added to its preferred size.
 */
public class LayoutInfo {
	public static final int CENTER = GridBagConstraints.CENTER;
	public static final int NORTH = GridBagConstraints.NORTH;
	public static final int NORTHEAST = GridBagConstraints.NORTHEAST;
	public static final int EAST = GridBagConstraints.EAST;
	public static final int SOUTHEAST = GridBagConstraints.SOUTHEAST;
	public static final int SOUTH = GridBagConstraints.SOUTH;
	public static final int SOUTHWEST = GridBagConstraints.SOUTHWEST;
	public static final int WEST = GridBagConstraints.WEST;
	public static final int NORTHWEST = GridBagConstraints.NORTHWEST;
	public static final int NONE = GridBagConstraints.NONE;
	public static final int BOTH = GridBagConstraints.BOTH;
	public static final int HORIZONTAL = GridBagConstraints.HORIZONTAL;
	public static final int VERTICAL = GridBagConstraints.VERTICAL;

	private final int alignment;
	private final int fill;
	private final Insets insets;
	private final Dimension padding;

	/** Centered, not stretched, no insets or padding. */
	public LayoutInfo() {
		this(CENTER, NONE, null, null);
	}

	public LayoutInfo(int alignment, int fill) {
		this(alignment, fill, null, null);
	}

	/** insets and padding may be null (none). */
	public LayoutInfo(int alignment, int fill, Insets insets, Dimension padding) {
		this.alignment = alignment;
		this.fill = fill;
		this.insets = (insets == null ? new Insets(0, 0, 0, 0) : (Insets) insets.clone());
		this.padding = (padding == null ? new Dimension() : new Dimension(padding));
	}

	/** The constraints for a child in the given cell (position, span, weights) placed this way. */
	GridBagConstraints constraints(GridBagConstraints cell) {
		GridBagConstraints c = (GridBagConstraints) cell.clone();
		c.anchor = alignment;
		c.fill = fill;
		c.insets = (Insets) insets.clone();
		c.ipadx = padding.width;
		c.ipady = padding.height;
		return c;
	}
}
