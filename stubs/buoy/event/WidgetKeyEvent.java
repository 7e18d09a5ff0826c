// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.event;

import buoy.widget.Widget;

import java.awt.event.KeyEvent;

/**
 * Base class of the keyboard events; wraps the Swing KeyEvent.
 */
public class WidgetKeyEvent extends WidgetEvent {
	private final KeyEvent event;

	public WidgetKeyEvent(Widget widget, KeyEvent event) {
		super(widget);
		this.event = event;
	}

	/** KeyEvent.VK_* code of the key. */
	public int getKeyCode() {
		return event.getKeyCode();
	}

	public char getKeyChar() {
		return event.getKeyChar();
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
}
