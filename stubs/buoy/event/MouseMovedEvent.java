// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.event;

import buoy.widget.Widget;

import java.awt.event.MouseEvent;

/**
 * Sent when the mouse moves over a widget with no button held.
 */
public class MouseMovedEvent extends WidgetMouseEvent {

	public MouseMovedEvent(Widget widget, MouseEvent event) {
		super(widget, event);
	}
}
