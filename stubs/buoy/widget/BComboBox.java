// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import buoy.event.ValueChangedEvent;

import javax.swing.JComboBox;

/**
 * A drop-down list to choose one of several values; sends a ValueChangedEvent when the user picks one
 * (not on setSelectedIndex).
 */
public class BComboBox extends Widget {
	private boolean setting;

	public BComboBox(Object[] contents) {
		component = new JComboBox<Object>(contents);
	}

	@SuppressWarnings("unchecked")
	@Override
	public JComboBox<Object> getComponent() {
		return (JComboBox<Object>) component;
	}

	public int getSelectedIndex() {
		return getComponent().getSelectedIndex();
	}

	public void setSelectedIndex(int index) {
		setting = true;
		try {
			getComponent().setSelectedIndex(index);
		} finally {
			setting = false;
		}
	}

	@Override
	void listenFor(Class<?> type) {
		super.listenFor(type);
		if (start(OWN, type, ValueChangedEvent.class))
			getComponent().addActionListener(e -> {
				if (!setting)
					dispatchEvent(new ValueChangedEvent(this));
			});
	}
}
