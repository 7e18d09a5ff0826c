// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A line of text and/or an icon the user cannot edit.
 */
public class BLabel extends Widget {
	/** Horizontal alignments of the text in the label. */
	public static final int CENTER = SwingConstants.CENTER, WEST = SwingConstants.LEFT, EAST = SwingConstants.RIGHT;

	public BLabel() {
		this("");
	}

	public BLabel(String text) {
		component = new JLabel(text);
	}

	/** align is CENTER, WEST or EAST. */
	public BLabel(String text, int align) {
		component = new JLabel(text, align);
	}

	@Override
	public JLabel getComponent() {
		return (JLabel) component;
	}

	public String getText() {
		return getComponent().getText();
	}

	public void setText(String text) {
		getComponent().setText(text);
	}

	public void setIcon(Icon icon) {
		getComponent().setIcon(icon);
	}

	/** Whether the background color is painted behind the text. */
	public void setOpaque(boolean opaque) {
		getComponent().setOpaque(opaque);
	}
}
