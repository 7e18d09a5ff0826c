// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * A dialog window (JDialog); when modal, setVisible(true) returns only after it is hidden or disposed.
 */
public class BDialog extends WindowWidget {

	/** A modeless dialog without owner window. */
	public BDialog(String title) {
		component = new JDialog((Frame) null, title);
	}

	/** A dialog owned by parent (may be null). */
	public BDialog(WindowWidget parent, String title, boolean modal) {
		component = new JDialog(parent == null ? null : (Window) parent.getComponent(), title, modal ? Dialog.DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS);
	}

	@Override
	public JDialog getComponent() {
		return (JDialog) component;
	}

	public void setTitle(String title) {
		getComponent().setTitle(title);
	}

	public void setModal(boolean modal) {
		getComponent().setModal(modal);
	}
}
