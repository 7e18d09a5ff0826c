// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.event;

import buoy.widget.Widget;

import java.awt.event.MouseWheelEvent;

/**
 * Sent when the mouse wheel turns over a widget.
 */
public class MouseScrolledEvent extends WidgetMouseEvent {
	private final MouseWheelEvent wheel;

	public MouseScrolledEvent(Widget widget, MouseWheelEvent event) {
		super(widget, event);
		wheel = event;
	}

	/** Notches turned: negative away from the user (up), positive towards. */
	public int getWheelRotation() {
		return wheel.getWheelRotation();
	}

	/** Like getWheelRotation, with fractions from high resolution wheels and touch pads. */
	public double getPreciseWheelRotation() {
		return wheel.getPreciseWheelRotation();
	}
}
