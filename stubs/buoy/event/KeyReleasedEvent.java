// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.event;

import buoy.widget.Widget;

import java.awt.event.KeyEvent;

/**
 * Sent when a key is released while a widget has the keyboard focus.
 */
public class KeyReleasedEvent extends WidgetKeyEvent {

	public KeyReleasedEvent(Widget widget, KeyEvent event) {
		super(widget, event);
	}
}
