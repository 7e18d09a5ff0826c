package brinetro.ui;

import buoy.widget.BTextField;

import java.awt.Color;

import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field holding a number. Constraints (added together) reject negative values, zero, or
 * non-integers; text that is not an acceptable number is shown in red and getValue keeps the last
 * acceptable value.
 */
public class ValueField extends BTextField {
	public static final int NONE = 0, NONNEGATIVE = 1, POSITIVE = 2, INTEGER = 4;

	private final int constraints;
	private double value;

	public ValueField(double value, int constraints) {
		this(value, constraints, 5);
	}

	public ValueField(float value, int constraints, int columns) {
		this((double) value, constraints, columns);
	}

	public ValueField(double value, int constraints, int columns) {
		super("", columns);
		this.constraints = constraints;
		setValue(value);
		getComponent().getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				textChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				textChanged();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	/** True if v satisfies the field's constraints. */
	public boolean isValid(double v) {
		if (Double.isNaN(v) || Double.isInfinite(v))
			return false;
		if ((constraints & NONNEGATIVE) != 0 && v < 0.0)
			return false;
		if ((constraints & POSITIVE) != 0 && v <= 0.0)
			return false;
		return (constraints & INTEGER) == 0 || v == Math.rint(v);
	}

	private void textChanged() {
		boolean ok;
		try {
			double v = Double.parseDouble(getText().trim());
			ok = isValid(v);
			if (ok)
				value = v;
		} catch (NumberFormatException e) {
			ok = false;
		}
		getComponent().setForeground(ok ? UIManager.getColor("TextField.foreground") : Color.RED);
	}

	public double getValue() {
		return value;
	}

	public void setValue(double v) {
		value = v;
		setText((constraints & INTEGER) != 0 ? Long.toString(Math.round(v)) : Double.toString(v));
	}
}
