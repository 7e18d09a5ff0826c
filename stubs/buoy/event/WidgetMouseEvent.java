// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.event;

import buoy.widget.Widget;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * Base class of the mouse events; wraps the Swing MouseEvent (coordinates are the widget's).
 */
public class WidgetMouseEvent extends WidgetEvent {
	private final MouseEvent event;

	public WidgetMouseEvent(Widget widget, MouseEvent event) {
		super(widget);
		this.event = event;
	}

	public Point getPoint() {
		return event.getPoint();
	}

	public int getX() {
		return event.getX();
	}

	public int getY() {
		return event.getY();
	}

	/** MouseEvent.BUTTON1..3, or NOBUTTON. */
	public int getButton() {
		return event.getButton();
	}

	public int getClickCount() {
		return event.getClickCount();
	}

	/** The extended modifiers (InputEvent.*_DOWN_MASK). */
	public int getModifiersEx() {
		return event.getModifiersEx();
	}

	public boolean isShiftDown() {
		return event.isShiftDown();
	}

	public boolean isControlDown() {
		return event.isControlDown();
	}

	public boolean isAltDown() {
		return event.isAltDown();
	}

	public boolean isMetaDown() {
		return event.isMetaDown();
	}

	public boolean isPopupTrigger() {
		return event.isPopupTrigger();
	}
}
