// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.event;

import buoy.widget.Widget;

/**
 * Sent when a button or menu item is activated.
 */
public class CommandEvent extends WidgetEvent {

	public CommandEvent(Widget widget) {
		super(widget);
	}
}
