// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.event;

import buoy.widget.Widget;

import java.awt.event.MouseEvent;

/**
 * Sent when the mouse is moved with a button held, after a press on the widget.
 */
public class MouseDraggedEvent extends WidgetMouseEvent {

	public MouseDraggedEvent(Widget widget, MouseEvent event) {
		super(widget, event);
	}
}
