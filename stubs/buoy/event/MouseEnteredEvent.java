// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.event;

import buoy.widget.Widget;

import java.awt.event.MouseEvent;

/**
 * Sent when the mouse enters a widget.
 */
public class MouseEnteredEvent extends WidgetMouseEvent {

	public MouseEnteredEvent(Widget widget, MouseEvent event) {
		super(widget, event);
	}
}
