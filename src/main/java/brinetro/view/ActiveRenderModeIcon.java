/*
 * Wraps another icon and, after painting it, adds a small red dot in its top-right corner when the
 * viewer's integer render mode equals the one given here. The size comes from the wrapped icon, or
 * 0 by 0 when there is none.
 */
package brinetro.view;

import brinetro.ViewerCanvas;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

class ActiveRenderModeIcon implements Icon {

    private final Icon baseIcon;
    private final ViewerCanvas view;
    private final int renderMode;

    ActiveRenderModeIcon(Icon baseIcon, ViewerCanvas view, int renderMode) {
        this.baseIcon = baseIcon;
        this.view = view;
        this.renderMode = renderMode;
    }

    @Override
    public int getIconWidth() {
        return baseIcon == null ? 0 : baseIcon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return baseIcon == null ? 0 : baseIcon.getIconHeight();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (baseIcon != null) {
            baseIcon.paintIcon(c, g, x, y);
        }
        // The mode is read on every paint, so a repaint after a mode change moves the marker to
        // the matching button.
        if (view == null || view.getRenderMode() != renderMode) {
            return;
        }
        int diameter = 4;
        int padding = 0;
        // For an icon 24 pixels wide at x = 0, cx = 20, which puts the dot flush with the right
        // and top edges.
        int cx = x + getIconWidth() - diameter - padding;
        int cy = y + padding;
        Color oldColor = g.getColor();
        g.setColor(new Color(210, 32, 32));
        g.fillOval(cx, cy, diameter, diameter);
        g.setColor(new Color(128, 0, 0));
        g.drawOval(cx, cy, diameter, diameter);
        g.setColor(oldColor);
    }
}
