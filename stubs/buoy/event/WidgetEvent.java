// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.event;

import buoy.widget.Widget;

import java.util.EventObject;

/**
 * Base class of the events a Widget sends to its event links.
 */
public class WidgetEvent extends EventObject {

	public WidgetEvent(Widget widget) {
		super(widget);
	}

	/** The widget the event came from. */
	public Widget getWidget() {
		return (Widget) getSource();
	}
}
