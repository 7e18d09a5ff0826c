// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.event;

import buoy.widget.Widget;

import java.awt.event.MouseEvent;

/**
 * Sent when the mouse leaves a widget.
 */
public class MouseExitedEvent extends WidgetMouseEvent {

	public MouseExitedEvent(Widget widget, MouseEvent event) {
		super(widget, event);
	}
}
