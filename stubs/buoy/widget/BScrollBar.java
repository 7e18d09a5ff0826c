// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import javax.swing.JScrollBar;

/**
 * A scroll bar (here: one of a BScrollPane's); the value runs from the minimum to maximum minus extent.
 */
public class BScrollBar extends Widget {

	BScrollBar(JScrollBar bar) {
		component = bar;
	}

	@Override
	public JScrollBar getComponent() {
		return (JScrollBar) component;
	}

	public int getValue() {
		return getComponent().getValue();
	}

	public void setValue(int value) {
		getComponent().setValue(value);
	}

	public int getMaximum() {
		return getComponent().getMaximum();
	}

	/** The visible amount (the length of the thumb in value units). */
	public int getExtent() {
		return getComponent().getVisibleAmount();
	}

	public void setUnitIncrement(int increment) {
		getComponent().setUnitIncrement(increment);
	}
}
