/*
 * Wraps another icon and, after painting it, adds a small red dot in its top-right corner when the
 * viewer's arc-tube render mode flag equals the flag given here. Toolbar buttons can then show
 * which of the two modes is active. The size comes from the wrapped icon, or 0 by 0 when there is
 * none.
 */
package brinetro.view;

import brinetro.ViewerCanvas;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

class ActiveArcTubeRenderModeIcon implements Icon {

    private final Icon baseIcon;
    private final ViewerCanvas view;
    private final boolean transparent;

    ActiveArcTubeRenderModeIcon(Icon baseIcon, ViewerCanvas view, boolean transparent) {
        this.baseIcon = baseIcon;
        this.view = view;
        this.transparent = transparent;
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
        // With no view, or when the view's flag differs, only the base image is shown. The check
        // runs on every paint, so repainting the owning component is what updates the marker.
        if (view == null || view.getArcTubeRenderMode() != transparent) {
            return;
        }
        int diameter = 4;
        int padding = 0;
        // For a 24-pixel-wide icon at x = 10, cx = 10 + 24 - 4 - 0 = 30, which puts the 4-pixel
        // dot against the right edge and, with padding 0, on the top edge.
        int cx = x + getIconWidth() - diameter - padding;
        int cy = y + padding;
        // The previous colour is put back afterwards so that later painting with the shared
        // Graphics is not tinted red.
        Color oldColor = g.getColor();
        g.setColor(new Color(210, 32, 32));
        g.fillOval(cx, cy, diameter, diameter);
        g.setColor(new Color(128, 0, 0));
        g.drawOval(cx, cy, diameter, diameter);
        g.setColor(oldColor);
    }
}
