// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.event;

import buoy.widget.Widget;

import java.awt.event.MouseEvent;

/**
 * Sent when the mouse button is clicked (pressed and released) over a widget.
 */
public class MouseClickedEvent extends WidgetMouseEvent {

	public MouseClickedEvent(Widget widget, MouseEvent event) {
		super(widget, event);
	}
}
