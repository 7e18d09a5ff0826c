package brinetro;

import java.io.File;

import javax.swing.JOptionPane;

/** Reloads the window's scene from its file: the window closes and the saved scene opens in a new one. */
public class Reload {
	private final ADSWindow window;

	public Reload(ADSWindow window) {
		this.window = window;
	}

	/** Asks first when there are unsaved changes; tells the user when the scene has never been saved. */
	public void reload() {
		Scene scene = window.getScene();
		if (scene.getName() == null || scene.getDirectory() == null || !new File(scene.getDirectory(), scene.getName()).exists()) {
			JOptionPane.showMessageDialog(window.getComponent(), "The scene has not been saved yet.", "Reload Scene", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (window.isModified() && JOptionPane.showConfirmDialog(window.getComponent(), "Discard the unsaved changes and reload the scene?",
				"Reload Scene", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		File file = new File(scene.getDirectory(), scene.getName());
		BrineTro.closeWindow(window);
		BrineTro.openScene(file);
	}
}
