// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import brinetro.IconFilters;
import buoy.event.CommandEvent;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A push button showing text and/or an icon; sends a CommandEvent when pressed. In dark mode its icon is
 * shown inverted.
 */
public class BButton extends Widget {
	private Icon icon;
	private boolean dark;

	public BButton(String text) {
		component = new JButton(text);
	}

	public BButton(Icon icon) {
		component = new JButton();
		setIcon(icon);
	}

	/** A text button whose CommandEvent calls the named method of target. */
	public BButton(String text, Object target, String method) {
		this(text);
		addEventLink(CommandEvent.class, target, method);
	}

	@Override
	public JButton getComponent() {
		return (JButton) component;
	}

	/** The icon as set, not inverted by dark mode. */
	public Icon getIcon() {
		return icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
		getComponent().setIcon(dark && icon != null ? IconFilters.invert(icon) : icon);
	}

	public void setDarkMode(boolean dark) {
		this.dark = dark;
		setIcon(icon);
	}

	@Override
	void listenFor(Class<?> type) {
		super.listenFor(type);
		if (start(OWN, type, CommandEvent.class))
			getComponent().addActionListener(e -> dispatchEvent(new CommandEvent(this)));
	}
}
