// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A modal dialog to choose a file to open (OPEN_FILE), a file to save to (SAVE_FILE) or a folder
 * (SELECT_FOLDER).
 */
public class BFileChooser extends Widget {
	public static final int OPEN_FILE = 0, SAVE_FILE = 1, SELECT_FOLDER = 2;

	private final int mode;
	private final String title;

	public BFileChooser(int mode, String title) {
		this.mode = mode;
		this.title = title;
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(mode == SELECT_FOLDER ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		component = chooser;
	}

	@Override
	public JFileChooser getComponent() {
		return (JFileChooser) component;
	}

	/** Show the dialog over parent (may be null); true if the user accepted a choice. */
	public boolean showDialog(Widget parent) {
		JFileChooser chooser = getComponent();
		chooser.setDialogTitle(title);
		int result = (mode == SAVE_FILE ? chooser.showSaveDialog(parent == null ? null : parent.getComponent()) : chooser.showOpenDialog(parent == null ? null : parent.getComponent()));
		return result == JFileChooser.APPROVE_OPTION;
	}

	/** The chosen file or folder. */
	public File getSelectedFile() {
		return getComponent().getSelectedFile();
	}

	public void setSelectedFile(File file) {
		getComponent().setSelectedFile(file);
	}

	/** The folder the dialog shows. */
	public File getDirectory() {
		return getComponent().getCurrentDirectory();
	}

	public void setDirectory(File directory) {
		getComponent().setCurrentDirectory(directory);
	}
}
