// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import buoy.event.CommandEvent;

import javax.swing.JMenuItem;

/**
 * A menu entry; sends a CommandEvent when chosen. It can carry a file name (e.g. for a recent-files
 * entry) set by its creator.
 */
public class BMenuItem extends Widget {
	private String fileName;

	public BMenuItem(String text) {
		this(new JMenuItem(text));
	}

	BMenuItem(JMenuItem item) {
		component = item;
	}

	@Override
	public JMenuItem getComponent() {
		return (JMenuItem) component;
	}

	public String getText() {
		return getComponent().getText();
	}

	public void setText(String text) {
		getComponent().setText(text);
	}

	/** The file this entry stands for, or null. */
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	void listenFor(Class<?> type) {
		super.listenFor(type);
		if (start(OWN, type, CommandEvent.class))
			getComponent().addActionListener(e -> dispatchEvent(new CommandEvent(this)));
	}
}
