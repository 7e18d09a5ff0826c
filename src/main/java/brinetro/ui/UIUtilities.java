package brinetro.ui;

import buoy.widget.BDialog;
import buoy.widget.BFrame;
import buoy.widget.Widget;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Small helpers for laying out windows: the default font and background applied to a whole widget
 * tree, dialog centring and the standard dialog inset.
 */
public class UIUtilities {

	/** Gives the widget and every component inside it the look and feel's default label font. */
	public static void applyDefaultFont(Widget w) {
		Font font = UIManager.getFont("Label.font");
		if (font != null)
			apply(w.getComponent(), font, null);
	}

	/** Gives the widget and every panel inside it the theme's palette background. */
	public static void applyDefaultBackground(Widget w) {
		apply(w.getComponent(), null, ThemeManager.getPaletteBackgroundColor());
	}

	private static void apply(Component c, Font font, java.awt.Color background) {
		if (font != null)
			c.setFont(font);
		if (background != null && c instanceof JPanel)
			c.setBackground(background);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				apply(child, font, background);
	}

	/** Places the dialog in the middle of the parent window (of the screen when there is none). */
	public static void centerDialog(BDialog dialog, BFrame parent) {
		Component d = dialog.getComponent();
		if (parent == null) {
			d.setLocation(0, 0);
			((java.awt.Window) d).setLocationRelativeTo(null);
			return;
		}
		Rectangle p = parent.getComponent().getBounds();
		d.setLocation(p.x + (p.width - d.getWidth()) / 2, p.y + (p.height - d.getHeight()) / 2);
	}

	/** The gap in pixels between a dialog's border and its content. */
	public static int getStandardDialogInsets() {
		return 8;
	}
}
