// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import javax.swing.JCheckBoxMenuItem;

/**
 * A menu entry with a check mark; choosing it toggles the mark and sends a CommandEvent.
 */
public class BCheckBoxMenuItem extends BMenuItem {

	public BCheckBoxMenuItem(String text, boolean state) {
		super(new JCheckBoxMenuItem(text, state));
	}

	@Override
	public JCheckBoxMenuItem getComponent() {
		return (JCheckBoxMenuItem) component;
	}

	public boolean getState() {
		return getComponent().getState();
	}

	public void setState(boolean state) {
		getComponent().setState(state);
	}
}
