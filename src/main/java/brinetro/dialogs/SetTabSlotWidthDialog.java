package brinetro.dialogs;

import brinetro.Settings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Utility for showing a small modal input dialog (title + label + text field)
 * and saving the entered value into a properties file.
 */
public class SetTabSlotWidthDialog {

	private Window window;
	
    /**
     * Shows the dialog at once and blocks until it closes. The saved value is not kept; it is only
     * written to the settings file.
     */
    public SetTabSlotWidthDialog(Window window) {
    	this.window = window;
    	Path path = Paths.get(Settings.getSettingsPath() + File.separator + "ads_tab_slot.properties");

    	promptAndSave(
    	        window,
    	        "Set Tab Width",
    	        "Width",
    	        path,
    	        "ads_tab_slot_width"
    	);
    }
    
    /**
     * Show the modal dialog and, on OK, persist the text into a .properties file.
     *
     * @param parent          component used for modality/centering
     * @param title           dialog title
     * @param label           prompt label text
     * @param propertiesPath  path of the .properties file to update (created if missing)
     * @param key             property key to write
     * @return the text saved, or null if cancelled
     */
    public static String promptAndSave(Component parent, String title, String label,
                                       Path propertiesPath, String key) {
        // Owner may be null, which gives an unowned dialog.
        final Window owner = SwingUtilities.getWindowAncestor(parent);
        JDialog dlg = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        
        // Create a 1x1 icon image filled with transparent pixels
        BufferedImage emptyIcon = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        // A transparent 1x1 image replaces the default window icon where the title bar shows one.
        dlg.setIconImage(emptyIcon);

        JTextField field = new JTextField(24);
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");

        JPanel form = new JPanel(new BorderLayout(8, 8));
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        form.add(new JLabel(label), BorderLayout.NORTH);
        form.add(field, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.add(cancel);
        buttons.add(ok);

        JPanel root = new JPanel(new BorderLayout(0, 12));
        root.add(form, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        dlg.setContentPane(root);

        // Enter = OK, Esc = Cancel
        dlg.getRootPane().setDefaultButton(ok);
        // Esc closes without setting result, so the caller receives null, the same as Cancel.
        root.registerKeyboardAction(e -> dlg.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // One-element array so the listener lambda can write the result.
        final String[] result = new String[1];

        ok.addActionListener(e -> {
            // Trimmed text. Empty or blank input keeps the dialog open.
            String value = field.getText().trim();
            if (value.isEmpty()) {
                JOptionPane.showMessageDialog(dlg, "Tab width", "Required", JOptionPane.WARNING_MESSAGE);
                return;
            }
            try {
                saveProperty(propertiesPath, key, value);
                // Set only after a successful save. On IOException the dialog stays open so the
                // user can retry.
                result[0] = value;
                dlg.dispose();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(dlg,
                        "Failed to save properties:\n" + ex.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        });

        cancel.addActionListener(e -> dlg.dispose());

        dlg.pack();
        dlg.setLocationRelativeTo(parent);
        // Blocks until dispose() is called from OK, Cancel, Esc or the close button.
        dlg.setVisible(true);  // modal; returns after dispose()

        return result[0];
    }

    /** Loads (if present), sets key->value, and stores back to the file. */
    private static void saveProperty(Path path, String key, String value) throws IOException {
        Properties props = new Properties();

        // Ensure directory exists (if a directory is provided)
        if (path.getParent() != null) {
            // Does nothing if the directory already exists.
            Files.createDirectories(path.getParent());
        }

        // Load existing properties if file exists
        if (Files.isRegularFile(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                props.load(in);
            }
        }

        // Update/insert
        props.setProperty(key, value);

        // Save (overwrite)
        try (OutputStream out = Files.newOutputStream(path)) {
            props.store(out, "Saved by InputDialogSaver");
        }
    }
}
