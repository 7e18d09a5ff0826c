package brinetro;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * Stand-in for the licence and account service, which cannot be reached from here. It knows no account and
 * grants no licence: getLicenseIndex() always answers 0 (no licence), so every feature behind a licence check
 * stays locked.
 */
public class Account {

	private final ADSWindow window;

	public Account(ADSWindow window) {
		this.window = window;
	}

	/** Always 0: no licence is held. */
	public int getLicenseIndex() {
		return 0;
	}

	/** No account is signed in. */
	public String getEmail() {
		return "";
	}

	/** Whether the settings folder can be written. */
	public boolean settingFileAccess() {
		String path = Settings.getSettingsPath();
		return path != null && new File(path).canWrite();
	}

	/** Shows the account form: here only the notice that no account service is available. */
	public void displayForm() {
		JOptionPane.showMessageDialog(window == null ? null : window.getComponent(),
				"No account service is available: sign-in and licences cannot be checked.", "Account",
				JOptionPane.INFORMATION_MESSAGE);
	}
}
