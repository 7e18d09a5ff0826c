package brinetro.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * The button of a tool in a tool palette: a square the palette places and paints, drawn filled while
 * the tool is selected and lighter while the mouse is over it.
 */
public class ToolButton {

	protected final EditingTool tool;
	protected final Point position = new Point();
	protected int width = 32, height = 32;
	protected boolean selected, highlighted;

	public ToolButton(EditingTool tool) {
		this.tool = tool;
	}

	public Dimension getPreferredSize() {
		return new Dimension(width, height);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Point getPosition() {
		return new Point(position);
	}

	public void setPosition(int x, int y) {
		position.setLocation(x, y);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	/** Draws the button's background for its state. */
	public void paint(Graphics2D g) {
		if (!selected && !highlighted)
			return;
		g.setColor(selected ? new Color(66, 128, 240) : new Color(200, 214, 240));
		g.fillRoundRect(position.x, position.y, width, height, 8, 8);
	}
}
