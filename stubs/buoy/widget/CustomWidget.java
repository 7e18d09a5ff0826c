// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import buoy.event.RepaintEvent;
import buoy.internal.WidgetPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * A widget whose look is drawn by its event links: painting the panel sends a RepaintEvent whose
 * getGraphics() draws on it (after the background is filled when the widget is opaque). Sizes are set
 * with setPreferredSize/setMinimumSize/setMaximumSize or by overriding the getters.
 */
public class CustomWidget extends Widget {

	public CustomWidget() {
		component = new CustomPanel();
	}

	@Override
	public JPanel getComponent() {
		return (JPanel) component;
	}

	public void setPreferredSize(Dimension size) {
		getComponent().setPreferredSize(size);
		invalidateSize();
	}

	public void setMinimumSize(Dimension size) {
		getComponent().setMinimumSize(size);
		invalidateSize();
	}

	public void setMaximumSize(Dimension size) {
		getComponent().setMaximumSize(size);
		invalidateSize();
	}

	/** The panel; a BorderLayout lets a caller put one Swing component (e.g. a GL canvas) over it. */
	private class CustomPanel extends WidgetPanel {
		CustomPanel() {
			super(CustomWidget.this, new BorderLayout());
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				CustomWidget.this.dispatchEvent(new RepaintEvent(CustomWidget.this, g2));
			} finally {
				g2.dispose();
			}
		}
	}
}
