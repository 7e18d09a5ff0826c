// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import buoy.event.ValueChangedEvent;

import javax.swing.JCheckBox;

/**
 * A check box with a label; sends a ValueChangedEvent when the user toggles it (not on setState).
 */
public class BCheckBox extends Widget {

	public BCheckBox(String text, boolean state) {
		component = new JCheckBox(text, state);
	}

	@Override
	public JCheckBox getComponent() {
		return (JCheckBox) component;
	}

	public boolean getState() {
		return getComponent().isSelected();
	}

	public void setState(boolean state) {
		getComponent().setSelected(state);
	}

	@Override
	void listenFor(Class<?> type) {
		super.listenFor(type);
		if (start(OWN, type, ValueChangedEvent.class))
			getComponent().addActionListener(e -> dispatchEvent(new ValueChangedEvent(this)));
	}
}
