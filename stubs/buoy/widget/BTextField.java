// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import buoy.event.ValueChangedEvent;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A one-line editable text; sends a ValueChangedEvent when the user edits it (not on setText).
 */
public class BTextField extends Widget {
	private boolean setting;

	public BTextField(String text, int columns) {
		component = new JTextField(text, columns);
	}

	@Override
	public JTextField getComponent() {
		return (JTextField) component;
	}

	public String getText() {
		return getComponent().getText();
	}

	public void setText(String text) {
		setting = true;
		try {
			getComponent().setText(text);
		} finally {
			setting = false;
		}
	}

	@Override
	void listenFor(Class<?> type) {
		super.listenFor(type);
		if (start(OWN, type, ValueChangedEvent.class))
			getComponent().getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					changed();
				}

				public void removeUpdate(DocumentEvent e) {
					changed();
				}

				public void changedUpdate(DocumentEvent e) {
				}
			});
	}

	private void changed() {
		if (!setting)
			dispatchEvent(new ValueChangedEvent(this));
	}
}
