// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.event;

import buoy.widget.Widget;

/**
 * Sent when the value a widget shows (text, state, selection, position) changes.
 */
public class ValueChangedEvent extends WidgetEvent {

	public ValueChangedEvent(Widget widget) {
		super(widget);
	}
}
