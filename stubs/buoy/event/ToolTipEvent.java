// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.event;

import buoy.widget.Widget;

import java.awt.Point;

/**
 * Sent when the mouse has rested over a widget long enough for a tool tip to be shown.
 */
public class ToolTipEvent extends WidgetEvent {
	private final Point point;

	public ToolTipEvent(Widget widget, Point point) {
		super(widget);
		this.point = point;
	}

	/** The mouse position, in the widget's coordinates. */
	public Point getPoint() {
		return new Point(point);
	}
}
