/*
 * Paints the shared selected or hover background, then centres either the tool's icon or, when
 * there is none, the upper-cased first letter of each word of the tool tip text in bold 12-point
 * type.
 */
package brinetro.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * A tool button showing the tool's icon, or, where the program has no such icon, the initials of the
 * tool's name.
 */
public class DefaultToolButton extends ToolButton {

	public DefaultToolButton(EditingTool tool) {
		super(tool);
	}

	/**
	 * Writes the inherited fields that the palette reads through getWidth and getHeight when it
	 * hit-tests presses.
	 */
	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public void setBounds(int x, int y, int w, int h) {
		setPosition(x, y);
		setSize(w, h);
	}

	@Override
	public void paint(Graphics2D g) {
		super.paint(g);
		String iconName = tool.getIconName();
		Icon icon = iconName == null ? null : ThemeManager.getIcon(iconName);
		if (icon != null) {
			// A 24-pixel icon in a 32-pixel button is drawn 4 pixels in from its left and top.
			icon.paintIcon(null, g, position.x + (width - icon.getIconWidth()) / 2, position.y + (height - icon.getIconHeight()) / 2);
			return;
		}
		String name = tool.getToolTipText();
		StringBuilder initials = new StringBuilder();
		// For "Move Points" this gives "MP"; a null name leaves the text empty.
		if (name != null)
			for (String word : name.trim().split("\\s+"))
				if (!word.isEmpty())
					initials.append(Character.toUpperCase(word.charAt(0)));
		g.setFont(g.getFont().deriveFont(Font.BOLD, 12f));
		FontMetrics fm = g.getFontMetrics();
		// White on the filled selected background, otherwise a grey suited to the theme.
		g.setColor(selected ? Color.WHITE : ThemeManager.isDarkMode() ? new Color(220, 220, 220) : new Color(50, 50, 50));
		String text = initials.toString();
		// The centred text box's top plus the ascent gives the baseline, so the letters sit in the
		// vertical middle.
		g.drawString(text, position.x + (width - fm.stringWidth(text)) / 2, position.y + (height - fm.getHeight()) / 2 + fm.getAscent());
	}
}
