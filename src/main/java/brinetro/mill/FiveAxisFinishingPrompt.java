/*
 * Shows a modal Swing dialog for five-axis finishing tool-path settings, persists the chosen
 * values in a shared cam.properties file, and exposes them through getters. prompt() builds the
 * controls with absolute positions, calls load() to overwrite the built-in defaults with any
 * stored values, and blocks on an OK/Cancel dialog. Only OK calls save(), which writes the whole
 * Properties set back to the file. The getters read the live Swing controls, so they are meant to
 * be called after prompt() has run. Before that, the combo-box and check-box getters would
 * dereference null fields.
 */
package brinetro.mill;

import brinetro.ADSWindow;
import brinetro.Settings;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Prompt for the five axis finishing tool path options.
 * Values are stored in and loaded from the CAM properties file.
 */
public class FiveAxisFinishingPrompt {

    /**
     * Holds every key read from cam.properties, not only this dialog's keys. Because save() writes
     * this same object back, other settings stored in the shared file survive a save.
     */
    private final Properties prop = new Properties();
    private final ADSWindow window;

    /**
     * Ten tool labels whose positions matter: getToolName() and getReferenceToolName() rebuild the
     * label from the selected index, so index 3 gives "T4".
     */
    private final ArrayList<String> bitToUse = new ArrayList<>(Arrays.asList("T1", "T2", "T3", "T4", "T5", "T6", "T7", "T8", "T9", "T10"));
    private final ArrayList<String> sceneSelectionOptions = new ArrayList<>(Arrays.asList("Scene", "Selection"));
    private final ArrayList<String> detailOptions = new ArrayList<>(Arrays.asList("Low", "Medium", "High"));
    /**
     * Index order is relied on by getStockOffset(): 0 means no offset, 1 keeps the value positive,
     * and 2 negates it.
     */
    private final ArrayList<String> offsetOptions = new ArrayList<>(Arrays.asList("None", "Leave Material", "Cut Through"));

    private JTextField preferredCField;
    private JTextField preferredBField;
    private JTextField accuracyField;
    private JComboBox<String> referenceToolSelectionField;
    private JComboBox<String> toolSelectionField;
    private JComboBox<String> detailSelectionField;
    private JTextField offsetField;
    private JComboBox<String> offsetSelectionField;
    private JCheckBox showMarkupCheck;
    private JCheckBox restMachiningCheck;
    private JComboBox<String> sceneSelectionField;
    private JComboBox<String> threadCountChoice;
    private JCheckBox compactGCodeCheck;

    public FiveAxisFinishingPrompt(ADSWindow window) {
        this.window = window;
    }

    public boolean prompt() {

        JPanel panel = new JPanel();
        panel.setSize(new Dimension(700, 420));
        // With a null layout, each control is placed only by its setBounds call. The panel does
        // not resize or reflow.
        panel.setLayout(null);

        int colX = 10;
        int secondColX = 160;
        int thirdColX = 390;
        int fourthColX = 540;
        int rowSpacing = 36;
        int labelWidth = 145;
        int inputWidth = 120;
        int controlHeight = 30;

        // The two columns advance independently. Each row adds 36 px, so the left column's rows
        // sit at y = 20, 56, 92 and so on, and the right column starts again at 20.
        int leftY = 20;
        int rightY = 20;

        JLabel preferredCLabel = new JLabel("Preferred C Bias");
        preferredCLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        preferredCLabel.setFont(new Font("Arial", Font.BOLD, 11));
        preferredCLabel.setBounds(colX, leftY, labelWidth, controlHeight);
        panel.add(preferredCLabel);

        // These literal defaults are shown only when load() finds no stored value for the key. The
        // same numbers are used as fallbacks in the matching getters.
        preferredCField = new JTextField("15");
        preferredCField.setBounds(secondColX, leftY, inputWidth, controlHeight);
        panel.add(preferredCField);
        leftY += rowSpacing;

        JLabel preferredBLabel = new JLabel("Preferred Tilt");
        preferredBLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        preferredBLabel.setFont(new Font("Arial", Font.BOLD, 11));
        preferredBLabel.setBounds(colX, leftY, labelWidth, controlHeight);
        panel.add(preferredBLabel);

        preferredBField = new JTextField("45");
        preferredBField.setBounds(secondColX, leftY, inputWidth, controlHeight);
        panel.add(preferredBField);
        leftY += rowSpacing;

        JLabel referenceToolSelectionLabel = new JLabel("Reference Tool");
        referenceToolSelectionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        referenceToolSelectionLabel.setFont(new Font("Arial", Font.BOLD, 11));
        referenceToolSelectionLabel.setBounds(colX, leftY, labelWidth, controlHeight);
        panel.add(referenceToolSelectionLabel);

        referenceToolSelectionField = new JComboBox<>(bitToUse.toArray(new String[0]));
        referenceToolSelectionField.setBounds(secondColX, leftY, inputWidth, controlHeight);
        panel.add(referenceToolSelectionField);
        leftY += rowSpacing;

        JLabel toolSelectionLabel = new JLabel("Cutting Tool");
        toolSelectionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        toolSelectionLabel.setFont(new Font("Arial", Font.BOLD, 11));
        toolSelectionLabel.setBounds(colX, leftY, labelWidth, controlHeight);
        panel.add(toolSelectionLabel);

        toolSelectionField = new JComboBox<>(bitToUse.toArray(new String[0]));
        toolSelectionField.setBounds(secondColX, leftY, inputWidth, controlHeight);
        panel.add(toolSelectionField);
        leftY += rowSpacing;

        JLabel accuracyLabel = new JLabel("Stepover");
        accuracyLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        accuracyLabel.setFont(new Font("Arial", Font.BOLD, 11));
        accuracyLabel.setBounds(colX, leftY, labelWidth, controlHeight);
        panel.add(accuracyLabel);

        accuracyField = new JTextField("0.128");
        accuracyField.setBounds(secondColX, leftY, inputWidth, controlHeight);
        panel.add(accuracyField);
        leftY += rowSpacing;

        JLabel detailLabel = new JLabel("Detail");
        detailLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        detailLabel.setFont(new Font("Arial", Font.BOLD, 11));
        detailLabel.setBounds(colX, leftY, labelWidth, controlHeight);
        panel.add(detailLabel);

        detailSelectionField = new JComboBox<>(detailOptions.toArray(new String[0]));
        detailSelectionField.setBounds(secondColX, leftY, inputWidth + 60, controlHeight);
        panel.add(detailSelectionField);
        leftY += rowSpacing;

        JLabel offsetLabel = new JLabel("Stock Offset");
        offsetLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        offsetLabel.setFont(new Font("Arial", Font.BOLD, 11));
        offsetLabel.setBounds(colX, leftY, labelWidth, controlHeight);
        panel.add(offsetLabel);

        offsetField = new JTextField("0.0");
        offsetField.setBounds(secondColX, leftY, inputWidth, controlHeight);
        panel.add(offsetField);
        leftY += rowSpacing;

        JLabel offsetSelectionLabel = new JLabel("Stock Handling");
        offsetSelectionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        offsetSelectionLabel.setFont(new Font("Arial", Font.BOLD, 11));
        offsetSelectionLabel.setBounds(colX, leftY, labelWidth, controlHeight);
        panel.add(offsetSelectionLabel);

        offsetSelectionField = new JComboBox<>(offsetOptions.toArray(new String[0]));
        offsetSelectionField.setBounds(secondColX, leftY, inputWidth + 60, controlHeight);
        // No leftY increment follows, because this is the last row of the left column.
        panel.add(offsetSelectionField);

        JLabel showMarkupLabel = new JLabel("Show Markup");
        showMarkupLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        showMarkupLabel.setFont(new Font("Arial", Font.BOLD, 11));
        showMarkupLabel.setBounds(thirdColX, rightY, labelWidth, controlHeight);
        panel.add(showMarkupLabel);

        showMarkupCheck = new JCheckBox("");
        showMarkupCheck.setBounds(fourthColX, rightY, 40, controlHeight);
        panel.add(showMarkupCheck);
        rightY += rowSpacing;

        JLabel restMachiningLabel = new JLabel("Rest Machining");
        restMachiningLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        restMachiningLabel.setFont(new Font("Arial", Font.BOLD, 11));
        restMachiningLabel.setBounds(thirdColX, rightY, labelWidth, controlHeight);
        panel.add(restMachiningLabel);

        restMachiningCheck = new JCheckBox("");
        restMachiningCheck.setBounds(fourthColX, rightY, 40, controlHeight);
        panel.add(restMachiningCheck);
        rightY += rowSpacing;

        JLabel sceneSelectionLabel = new JLabel("Scene or Selection");
        sceneSelectionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        sceneSelectionLabel.setFont(new Font("Arial", Font.BOLD, 11));
        sceneSelectionLabel.setBounds(thirdColX, rightY, labelWidth, controlHeight);
        panel.add(sceneSelectionLabel);

        sceneSelectionField = new JComboBox<>(sceneSelectionOptions.toArray(new String[0]));
        sceneSelectionField.setBounds(fourthColX, rightY, inputWidth, controlHeight);
        panel.add(sceneSelectionField);
        rightY += rowSpacing;

        JLabel threadCountLabel = new JLabel("Threads");
        threadCountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        threadCountLabel.setFont(new Font("Arial", Font.BOLD, 11));
        threadCountLabel.setBounds(thirdColX, rightY, labelWidth, controlHeight);
        panel.add(threadCountLabel);

        // Offers one entry per available processor, labelled "1" to the core count. Entry index i
        // therefore means i + 1 threads, which getThreads() relies on.
        int cores = Runtime.getRuntime().availableProcessors();
        Vector<String> threadOptions = new Vector<>();
        for (int i = 0; i < cores; i++) {
            threadOptions.addElement("" + (i + 1));
        }
        threadCountChoice = new JComboBox<>(threadOptions);
        threadCountChoice.setBounds(fourthColX, rightY, inputWidth, controlHeight);
        panel.add(threadCountChoice);
        rightY += rowSpacing;

        JLabel compactLabel = new JLabel("Compact Tool Path");
        compactLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        compactLabel.setFont(new Font("Arial", Font.BOLD, 11));
        compactLabel.setBounds(thirdColX, rightY, labelWidth, controlHeight);
        panel.add(compactLabel);

        compactGCodeCheck = new JCheckBox("");
        compactGCodeCheck.setBounds(fourthColX, rightY, 40, controlHeight);
        panel.add(compactGCodeCheck);

        // UIManager defaults are global, so this minimum size also applies to any JOptionPane the
        // application shows afterwards.
        UIManager.put("OptionPane.minimumSize", new Dimension(740, 420));
        // Must run after every control exists. setStringProperty and setBooleanProperty skip null
        // fields, and setComboIndex returns early on one, so calling it earlier would silently
        // leave defaults in place.
        load();

        // Blocks until the dialog closes. Cancel, and closing the window, return values other than
        // OK_OPTION, so neither one saves.
        int result = JOptionPane.showConfirmDialog(
                null,
                panel,
                "Five Axis Finishing Path Generation",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);

        if (result == JOptionPane.OK_OPTION) {
            save();
            return true;
        }
        return false;
    }

    public double getPreferredC() {
        // If the text is not a number, the getter falls back to the same value the field starts
        // with. For example, "abc" gives 15.0.
        return parseDouble(preferredCField, 15.0);
    }

    public double getPreferredB() {
        return parseDouble(preferredBField, 45.0);
    }

    public double getAccuracy() {
        return parseDouble(accuracyField, 0.128);
    }

    public int getDetail() {
        // Returns the raw index into detailOptions: 0 for Low, 1 for Medium, 2 for High.
        return detailSelectionField.getSelectedIndex();
    }

    public double getStockOffset() {
        // The typed length is parsed even when "None" is selected, but only the handling choice
        // decides the result. For example, 0.05 with "Cut Through" gives -0.05, and with "None"
        // gives 0.0.
        double offsetValue = parseDouble(offsetField, 0.0);
        int selected = offsetSelectionField.getSelectedIndex();
        // "Leave Material" keeps the offset positive, "Cut Through" negates it.
        if (selected == 1) {
            return offsetValue;
        } else if (selected == 2) {
            return -offsetValue;
        }
        return 0.0;
    }

    public boolean getDisplay() {
        return showMarkupCheck.isSelected();
    }

    public boolean getRestMachining() {
        return restMachiningCheck.isSelected();
    }

    public boolean useSelection() {
        // Index 1 is "Selection". Any other index, including -1 when nothing is selected, counts
        // as the whole scene.
        return sceneSelectionField.getSelectedIndex() == 1;
    }

    public int getThreads() {
        // Converts the zero-based index back to a thread count. On an 8-core machine, index 7
        // yields 8 threads.
        return threadCountChoice.getSelectedIndex() + 1;
    }

    public boolean getCompactToolPath() {
        return compactGCodeCheck.isSelected();
    }

    public String getToolName() {
        // Builds the name from the index rather than reading the item text, so it matches bitToUse
        // only while that list stays in T1..Tn order.
        return "T" + (toolSelectionField.getSelectedIndex() + 1);
    }

    public String getReferenceToolName() {
        return "T" + (referenceToolSelectionField.getSelectedIndex() + 1);
    }

    private void load() {
        // Any IOException is printed and then swallowed. Controls set before the failure keep
        // their loaded values, and the rest keep their built-in defaults.
        try {
            ensureConfigDir();
            String propertyFileName = getPropertyFileName();

            File propFile = new File(propertyFileName);
            // Creating an empty file when none exists lets the load below succeed and yield no
            // keys, so every control keeps its default.
            if (!propFile.exists()) {
                propFile.createNewFile();
            }

            try (InputStream input = new FileInputStream(propertyFileName)) {
                // Clearing first means a second prompt() call reflects the file as it is now, not
                // keys left over from an earlier load.
                prop.clear();
                prop.load(input);
            }

            setStringProperty(preferredCField, "ads.export_5axis_auto_preferred_c");
            setStringProperty(preferredBField, "ads.export_5axis_auto_preferred_b");
            setStringProperty(accuracyField, "ads.export_5axis_auto_accuracy");
            setStringProperty(offsetField, "ads.export_5axis_auto_offset_length");

            setBooleanProperty(showMarkupCheck, "ads.export_5axis_auto_markup");
            setBooleanProperty(restMachiningCheck, "ads.export_5axis_auto_rest_machining");
            setBooleanProperty(compactGCodeCheck, "ads.export_5axis_auto_compact");

            setComboIndex(referenceToolSelectionField, "ads.export_5axis_auto_reference_bit_index", 0);
            setComboIndex(toolSelectionField, "ads.export_5axis_auto_bit_index", 0);
            setComboIndex(detailSelectionField, "ads.export_5axis_auto_detail_level", 0);
            setComboIndex(offsetSelectionField, "ads.export_5axis_auto_offset_selection", 0);
            // When no value is stored, the default becomes "Selection" if the window reports any
            // selected indices, and "Scene" otherwise.
            setComboIndex(sceneSelectionField, "ads.export_5axis_auto_scene_selection", window.getSelectedIndices().length > 0 ? 1 : 0);
            // Default index cores - 1 picks the last entry, which means all cores. Math.max keeps
            // the index from going below zero.
            int defaultThreads = Math.max(0, Runtime.getRuntime().availableProcessors() - 1);
            setComboIndex(threadCountChoice, "ads.export_5axis_auto_threads", defaultThreads);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void save() {
        try {
            // The directory must exist before FileOutputStream can create cam.properties inside
            // it.
            ensureConfigDir();

            // Text fields are stored exactly as typed, even when not numeric. Validation happens
            // only when the getters parse them.
            prop.setProperty("ads.export_5axis_auto_preferred_c", preferredCField.getText());
            prop.setProperty("ads.export_5axis_auto_preferred_b", preferredBField.getText());
            prop.setProperty("ads.export_5axis_auto_accuracy", accuracyField.getText());
            prop.setProperty("ads.export_5axis_auto_offset_length", offsetField.getText());
            prop.setProperty("ads.export_5axis_auto_markup", String.valueOf(showMarkupCheck.isSelected()));
            prop.setProperty("ads.export_5axis_auto_rest_machining", String.valueOf(restMachiningCheck.isSelected()));
            prop.setProperty("ads.export_5axis_auto_compact", String.valueOf(compactGCodeCheck.isSelected()));
            prop.setProperty("ads.export_5axis_auto_reference_bit_index", String.valueOf(referenceToolSelectionField.getSelectedIndex()));
            prop.setProperty("ads.export_5axis_auto_bit_index", String.valueOf(toolSelectionField.getSelectedIndex()));
            prop.setProperty("ads.export_5axis_auto_detail_level", String.valueOf(detailSelectionField.getSelectedIndex()));
            prop.setProperty("ads.export_5axis_auto_offset_selection", String.valueOf(offsetSelectionField.getSelectedIndex()));
            prop.setProperty("ads.export_5axis_auto_scene_selection", String.valueOf(sceneSelectionField.getSelectedIndex()));
            // Selections are stored as indices, not labels. A thread index saved on a machine with
            // more cores is clamped by setComboIndex when loaded on one with fewer.
            prop.setProperty("ads.export_5axis_auto_threads", String.valueOf(threadCountChoice.getSelectedIndex()));

            try (OutputStream output = new FileOutputStream(getPropertyFileName())) {
                // Rewrites the whole file from prop, which still holds every key read in load().
                // That is why save() is only reached after load() within prompt().
                prop.store(output, null);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void ensureConfigDir() {
        // Only the final "config" directory is created. mkdir does not create missing parent
        // directories.
        String dirPath = Settings.getSettingsPath() + System.getProperty("file.separator") + "config";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    /**
     * This path must match the directory built in ensureConfigDir() for the file to land inside
     * it.
     */
    private String getPropertyFileName() {
        return Settings.getSettingsPath() + System.getProperty("file.separator") + "config" +
                System.getProperty("file.separator") + "cam.properties";
    }

    private void setStringProperty(JTextField field, String property) {
        // A missing key leaves the control unchanged, so the default set in prompt() remains.
        String value = prop.getProperty(property);
        if (value != null && field != null) {
            field.setText(value);
        }
    }

    private void setBooleanProperty(JCheckBox field, String property) {
        String value = prop.getProperty(property);
        if (value != null && field != null) {
            // Boolean.parseBoolean treats anything other than a case-insensitive "true" as false.
            // A stored "yes" therefore unticks the box.
            field.setSelected(Boolean.parseBoolean(value));
        }
    }

    /**
     * Resolves the index in this order: the stored value, then the default if the key is missing
     * or not an integer, then a clamp to the valid range. For example, a stored 12 on the ten-item
     * tool list becomes 9, and -3 becomes 0.
     */
    private void setComboIndex(JComboBox<?> field, String property, int defaultIndex) {
        if (field == null) {
            return;
        }
        int index = defaultIndex;
        String value = prop.getProperty(property);
        if (value != null) {
            try {
                index = Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                index = defaultIndex;
            }
        }
        if (index < 0) {
            index = 0;
        }
        if (index >= field.getItemCount()) {
            index = field.getItemCount() - 1;
        }
        // An empty combo box gives itemCount - 1 = -1, and this check then skips selection
        // entirely.
        if (index >= 0) {
            field.setSelectedIndex(index);
        }
    }

    /**
     * Returns the default for a null field, an empty string, or non-numeric text.
     * Double.parseDouble ignores surrounding whitespace, so " 0.2 " parses as 0.2.
     */
    private double parseDouble(JTextField field, double defaultValue) {
        if (field == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(field.getText());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }
}
