/*
 * Loads the bundle lazily on the first lookup for the default locale and keeps it; the menu
 * helpers prefix keys with "menu." and the button helper with "button.", then link the widget's
 * CommandEvent to the named method on the target.
 */
package brinetro.ui;

import buoy.event.CommandEvent;
import buoy.widget.BButton;
import buoy.widget.BCheckBoxMenuItem;
import buoy.widget.BMenu;
import buoy.widget.BMenuItem;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the user-visible text for a key in the brinetro.ui.Translate resource bundle (the key itself
 * where the bundle has none) and builds menus and buttons labelled with it.
 */
public class Translate {

	/**
	 * Null until a first lookup succeeds; a later change of the default locale does not reload it.
	 */
	private static ResourceBundle bundle;

	public static Locale getLocale() {
		return Locale.getDefault();
	}

	public static String text(String key) {
		try {
			if (bundle == null)
				bundle = ResourceBundle.getBundle("brinetro.ui.Translate", getLocale());
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static BMenu menu(String key) {
		// For example menu("file") is labelled with the text for "menu.file".
		return new BMenu(text("menu." + key));
	}

	public static BMenuItem menuItem(String key, Object target, String method) {
		BMenuItem item = new BMenuItem(text("menu." + key));
		item.addEventLink(CommandEvent.class, target, method);
		return item;
	}

	public static BCheckBoxMenuItem checkboxMenuItem(String key, Object target, String method, boolean state) {
		BCheckBoxMenuItem item = new BCheckBoxMenuItem(text("menu." + key), state);
		item.addEventLink(CommandEvent.class, target, method);
		return item;
	}

	public static BButton button(String key, Object target, String method) {
		BButton button = new BButton(text("button." + key));
		button.addEventLink(CommandEvent.class, target, method);
		return button;
	}
}
