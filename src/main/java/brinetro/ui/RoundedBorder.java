/*
 * Draws an antialiased rounded rectangle around the component and reserves room inside it so
 * content clears the curved corners.
 */
package brinetro.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

/** A one-pixel border with rounded corners of the given radius, in one colour. */
public class RoundedBorder implements Border {
	private final int radius;
	private final Color color;

	public RoundedBorder(int radius, Color color) {
		this.radius = radius;
		this.color = color;
	}

	public Insets getBorderInsets(Component c) {
		// With radius 6 the content is inset 7 pixels top and bottom and 10 left and right.
		return new Insets(radius + 1, radius + 4, radius + 1, radius + 4);
	}

	public boolean isBorderOpaque() {
		return false;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// Works on a copy so the hint, colour and stroke do not leak into the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		g2.setStroke(new BasicStroke(1f));
		// Subtracting one keeps the stroke inside the area; the arc size is a diameter, hence
		// twice the radius.
		g2.drawRoundRect(x, y, width - 1, height - 1, 2 * radius, 2 * radius);
		g2.dispose();
	}
}
