package brinetro.ui;

import brinetro.windows.WindowsTitleBar;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Color;
import java.awt.Window;
import java.net.URL;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The light and dark themes: the look and feel, the palette colours and margins, and the program's icons
 * (loaded from /brinetro/Icons/&lt;name&gt;.png).
 */
public class ThemeManager {

	private static boolean darkMode;
	private static final HashMap<String, Icon> icons = new HashMap<>();

	public static boolean isDarkMode() {
		return darkMode;
	}

	/**
	 * Switches between the light and the dark theme and updates every open window; on Windows the native
	 * title bars follow the theme.
	 */
	public static void setDarkMode(boolean dark) {
		darkMode = dark;
		if (isFlatLaf()) {
			if (dark)
				FlatDarkLaf.setup();
			else
				FlatLightLaf.setup();
			FlatLaf.updateUI();
		}
		if (System.getProperty("os.name", "").toLowerCase().startsWith("windows"))
			for (Window w : Window.getWindows())
				if (w.isDisplayable())
					WindowsTitleBar.setTitleBarColorAutoText(w, getPaletteBackgroundColor());
	}

	private static boolean isFlatLaf() {
		return javax.swing.UIManager.getLookAndFeel() instanceof FlatLaf;
	}

	/** The icon of that name, or null where the program has no such icon. */
	public static synchronized Icon getIcon(String name) {
		if (!icons.containsKey(name)) {
			URL url = ThemeManager.class.getResource("/brinetro/Icons/" + name + ".png");
			icons.put(name, url == null ? null : new ImageIcon(url));
		}
		return icons.get(name);
	}

	public static int getButtonMargin() {
		return 2;
	}

	public static int getPaletteMargin() {
		return 4;
	}

	public static Color getPaletteBackgroundColor() {
		return darkMode ? new Color(60, 63, 65) : new Color(242, 242, 242);
	}
}
