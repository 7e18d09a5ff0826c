// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.event;

import buoy.widget.Widget;

/**
 * Sent when the user asks to close a window (frame or dialog).
 */
public class WindowClosingEvent extends WidgetEvent {

	public WindowClosingEvent(Widget widget) {
		super(widget);
	}
}
