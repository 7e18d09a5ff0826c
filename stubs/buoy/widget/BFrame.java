// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import javax.swing.JFrame;

/**
 * A top-level application window (JFrame) with an optional menu bar.
 */
public class BFrame extends WindowWidget {
	private BMenuBar menuBar;

	public BFrame() {
		this("");
	}

	public BFrame(String title) {
		component = new JFrame(title);
	}

	@Override
	public JFrame getComponent() {
		return (JFrame) component;
	}

	public String getTitle() {
		return getComponent().getTitle();
	}

	public void setTitle(String title) {
		getComponent().setTitle(title);
	}

	public BMenuBar getMenuBar() {
		return menuBar;
	}

	public void setMenuBar(BMenuBar menuBar) {
		this.menuBar = menuBar;
		getComponent().setJMenuBar(menuBar == null ? null : menuBar.getComponent());
		getComponent().getRootPane().revalidate();
	}
}
