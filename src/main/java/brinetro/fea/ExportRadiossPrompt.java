/*
 * Shows a modal, undecorated, draggable form that gathers the settings for exporting the scene to
 * OpenRadioss: model, anchor and force choices, force and material values, section cuts, Docker
 * run options and an output folder. Each control writes straight into a public field as it
 * changes, so the fields hold the latest accepted input and start at the same defaults the
 * controls show. The constructor builds the form, prepares the default export folder beside the
 * saved scene, and then blocks in setVisible until Close or Export calls close(). The caller reads
 * choice and the option fields once the constructor returns.
 */
package brinetro.fea;

import brinetro.ADSWindow;
import brinetro.Scene;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ExportRadiossPrompt extends JDialog {

    boolean progressCycle = true;
    public boolean running = true;

    public int result = 0;

    /**
     * Pointer position inside the dialog at the last press; drag offsets are measured from it, and
     * -1 only means no press has happened yet.
     */
    private int mouseX = -1;
    private int mouseY = -1;
    private boolean isDragg = false;

    /**
     * Becomes 0 after Export and 1 after Close or any other close() call; it stays -1 only when
     * the constructor returns before the dialog is shown.
     */
    public int choice = -1;
    private JDialog dialog = this;

    // Configuration options - stored for access by caller
    public int modelType = 0;  // 0 = Beam, 1 = Solid
    public int anchorType = 0;  // 0 = Bottom, 1 = Back
    public int forceDirectionType = 0;  // 0 = Front, 1 = Top
    /**
     * Each numeric default equals the starting text of its field and the fallback the field's
     * listener applies when the field is emptied, so clearing a field puts the default back.
     */
    public double forceNewtons = 10000;  // Default 10kN
    public double materialDensity = 7850;  // kg/m³ (steel)
    public double youngsModulus = 210000;  // MPa (steel)
    public double poissonsRatio = 0.3;
    public double tfileFrequency = 0.1;
    public boolean defineSections = true;
    public boolean runWithDocker = false;
    public int dockerThreads = 8;
    /**
     * Set to the openradioss folder once the scene is saved; null while the path field is blank or
     * if the constructor returns early.
     */
    public String exportDirectory = null;

    public ExportRadiossPrompt(ADSWindow m) {
        // Modal, so the setVisible(true) at the end of the constructor does not return until the
        // dialog is hidden.
        dialog.setModal(true);

        int winWidth = 500;
        int winHeight = 650;

        dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
        Rectangle rbnd = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

        Dimension dim;
        dim = new Dimension(winWidth, winHeight);
        // Centres the dialog in the usable screen area; with bounds of 1920 by 1040 the top-left
        // corner is (960-250, 520-325) = (710, 195).
        dialog.setBounds(new Rectangle(rbnd.width / 2 - dim.width / 2, rbnd.height / 2 - dim.height / 2,
                dim.width, dim.height));
        // pack() below sizes the window from this preferred size, so the 500 by 650 size holds
        // even with no layout manager.
        dialog.setPreferredSize(new Dimension(winWidth, winHeight));
        dialog.setUndecorated(true);
        // With no layout manager every component is placed by setBounds, using yPos as a cursor
        // that moves down the form after each row.
        dialog.setLayout(null);
        dialog.getContentPane().setBackground(Color.WHITE);

        dialog.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                isDragg = true;
                mouseX = e.getX();
                mouseY = e.getY();
            }

            public void mouseReleased(MouseEvent e) {
                isDragg = false;
            }
        });
        dialog.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                if (isDragg) {
                    int thisX = e.getX();
                    int thisY = e.getY();
                    // The press point stays fixed relative to the dialog because the dialog moves
                    // with the pointer, so each event's offset from it is the distance to move; a
                    // press at (10,10) dragged to (15,12) moves the window 5 right and 2 down.
                    int xMoved = thisX - mouseX;
                    int yMoved = thisY - mouseY;
                    if (xMoved != 0 || yMoved != 0)
                        setLocation(xMoved + getLocation().x, yMoved + getLocation().y);
                }
            }
        });

        JLabel l;
        JTextField t;
        JButton b;
        JSeparator sep;
        int yPos = 30;
        int labelWidth = 130;
        int fieldWidth = 200;
        int leftMargin = 40;
        // Input controls start at x = 40 + 130 = 170, so every control lines up to the right of
        // its label column.
        int fieldX = leftMargin + labelWidth;

        // Title
        l = new JLabel("Export to FEA (OpenRadioss)");
        l.setFont(new Font("Arial", Font.BOLD, 18));
        l.setBounds(leftMargin, yPos, 400, 30);
        dialog.add(l);
        yPos += 50;

        // Model Type section
        l = new JLabel("Model Type:");
        l.setFont(new Font("Arial", Font.PLAIN, 12));
        l.setBounds(leftMargin, yPos, labelWidth, 25);
        dialog.add(l);

        String[] modelTypes = {"Beam (1D)", "Solid (C3D8)"};
        JComboBox<String> modelCombo = new JComboBox<>(modelTypes);
        modelCombo.setBounds(fieldX, yPos, fieldWidth, 25);
        // The selected index is stored directly, so the option order in modelTypes fixes the
        // meaning of modelType; the same holds for the anchor and force combos.
        modelCombo.addActionListener(e -> modelType = modelCombo.getSelectedIndex());
        dialog.add(modelCombo);
        yPos += 35;

        // Anchor Point section
        l = new JLabel("Anchor Point:");
        l.setFont(new Font("Arial", Font.PLAIN, 12));
        l.setBounds(leftMargin, yPos, labelWidth, 25);
        dialog.add(l);

        String[] anchorTypes = {"Bottom", "Back"};
        JComboBox<String> anchorCombo = new JComboBox<>(anchorTypes);
        anchorCombo.setBounds(fieldX, yPos, fieldWidth, 25);
        anchorCombo.addActionListener(e -> anchorType = anchorCombo.getSelectedIndex());
        dialog.add(anchorCombo);
        yPos += 35;

        // Force Direction section
        l = new JLabel("Force Direction:");
        l.setFont(new Font("Arial", Font.PLAIN, 12));
        l.setBounds(leftMargin, yPos, labelWidth, 25);
        dialog.add(l);

        String[] forceDirections = {"Front", "Top"};
        JComboBox<String> forceCombo = new JComboBox<>(forceDirections);
        forceCombo.setBounds(fieldX, yPos, fieldWidth, 25);
        forceCombo.addActionListener(e -> forceDirectionType = forceCombo.getSelectedIndex());
        dialog.add(forceCombo);
        yPos += 35;

        // Force Newtons field
        l = new JLabel("Force (Newtons):");
        l.setFont(new Font("Arial", Font.PLAIN, 12));
        l.setBounds(leftMargin, yPos, labelWidth, 25);
        dialog.add(l);

        t = new JTextField("10000");
        t.setBounds(fieldX, yPos, fieldWidth, 25);
        // Typed text is parsed on every edit and pushed into forceNewtons; text that does not
        // parse is reverted, and an empty field falls back to 10000.
        t.getDocument().addDocumentListener(createNumericListener(t, 10000, val -> forceNewtons = val));
        dialog.add(t);
        yPos += 40;

        // Separator line
        sep = new JSeparator();
        sep.setBounds(leftMargin, yPos, winWidth - 2 * leftMargin, 1);
        dialog.add(sep);
        yPos += 10;

        // Material Properties section
        l = new JLabel("Material Properties");
        l.setFont(new Font("Arial", Font.BOLD, 13));
        l.setBounds(leftMargin, yPos, 300, 25);
        dialog.add(l);
        yPos += 30;

        l = new JLabel("Density (kg/mÂ³):");
        l.setFont(new Font("Arial", Font.PLAIN, 12));
        l.setBounds(leftMargin, yPos, labelWidth, 25);
        dialog.add(l);

        t = new JTextField("7850");
        t.setBounds(fieldX, yPos, fieldWidth, 25);
        t.getDocument().addDocumentListener(createNumericListener(t, 7850, val -> materialDensity = val));
        dialog.add(t);
        yPos += 30;

        l = new JLabel("Young's Modulus (MPa):");
        l.setFont(new Font("Arial", Font.PLAIN, 12));
        l.setBounds(leftMargin, yPos, labelWidth, 25);
        dialog.add(l);

        t = new JTextField("210000");
        t.setBounds(fieldX, yPos, fieldWidth, 25);
        t.getDocument().addDocumentListener(createNumericListener(t, 210000, val -> youngsModulus = val));
        dialog.add(t);
        yPos += 30;

        l = new JLabel("Poisson's Ratio:");
        l.setFont(new Font("Arial", Font.PLAIN, 12));
        l.setBounds(leftMargin, yPos, labelWidth, 25);
        dialog.add(l);

        t = new JTextField("0.3");
        t.setBounds(fieldX, yPos, fieldWidth, 25);
        t.getDocument().addDocumentListener(createNumericListener(t, 0.3, val -> poissonsRatio = val));
        dialog.add(t);
        yPos += 35;

        // Options section
        JCheckBox sectionsCb = new JCheckBox("Create section cuts at intersections");
        sectionsCb.setSelected(true);
        sectionsCb.setBounds(leftMargin, yPos, 350, 25);
        sectionsCb.setBackground(Color.WHITE);
        sectionsCb.addActionListener(e -> defineSections = sectionsCb.isSelected());
        dialog.add(sectionsCb);
        yPos += 35;

        // Separator line
        sep = new JSeparator();
        sep.setBounds(leftMargin, yPos, winWidth - 2 * leftMargin, 1);
        dialog.add(sep);
        yPos += 10;

        // Docker section
        l = new JLabel("Docker Execution");
        l.setFont(new Font("Arial", Font.BOLD, 13));
        l.setBounds(leftMargin, yPos, 300, 25);
        dialog.add(l);
        yPos += 30;

        JCheckBox dockerCb = new JCheckBox("Run with Docker after export");
        dockerCb.setSelected(false);
        dockerCb.setBounds(leftMargin, yPos, 300, 25);
        dockerCb.setBackground(Color.WHITE);
        dockerCb.addActionListener(e -> runWithDocker = dockerCb.isSelected());
        dialog.add(dockerCb);
        yPos += 30;

        l = new JLabel("Docker Threads:");
        l.setFont(new Font("Arial", Font.PLAIN, 12));
        l.setBounds(leftMargin, yPos, labelWidth, 25);
        dialog.add(l);

        t = new JTextField("8");
        t.setBounds(fieldX, yPos, fieldWidth, 25);
        // Only whole numbers above zero are accepted here; typing 0, a negative value or a
        // non-integer reverts the field to its last accepted text.
        t.getDocument().addDocumentListener(createIntegerListener(t, 8, val -> dockerThreads = val));
        dialog.add(t);
        yPos += 30;

        l = new JLabel("Export Directory:");
        l.setFont(new Font("Arial", Font.PLAIN, 12));
        l.setBounds(leftMargin, yPos, labelWidth, 25);
        dialog.add(l);

        String outputDir = "";

        Scene sc = m.getScene();

        String projectName = sc.getName();
        if (projectName != null) {
            // Cuts the name at the first ".ads", so "bracket.ads" becomes "bracket".
            if (projectName.indexOf(".ads") != -1)
                projectName = projectName.substring(0, projectName.indexOf(".ads"));
        }

        // Without a saved name the constructor returns before any folder is made or the dialog is
        // shown, leaving every option at its default and exportDirectory null.
        if (projectName == null) {
            projectName = "untitled";
            JOptionPane.showMessageDialog(null, "Export only available for saved projects.", "Error", JOptionPane.PLAIN_MESSAGE);
            return;
        }

        String dir = "";
        dir = sc.getDirectory() + System.getProperty("file.separator") + projectName;
        File d = new File(dir);
        // mkdir creates one level only, so the project folder must be made here before the
        // openradioss folder inside it.
        if (!d.exists())
            d.mkdir();

        dir = sc.getDirectory() + System.getProperty("file.separator") + projectName + System.getProperty("file.separator") + "openradioss";
        d = new File(dir);
        if (!d.exists())
            d.mkdir();

        // The folder created above is the initial export target, shown in the path field below.
        exportDirectory = dir;

        JTextField outputDirField;
        outputDirField = new JTextField("" + dir);
        // The field is 70 pixels narrower than the other inputs so the 65-pixel Browse button fits
        // to its right with a 5-pixel gap.
        outputDirField.setBounds(fieldX, yPos, fieldWidth - 70, 25);
        outputDirField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onChange();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onChange();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }

            private void onChange() {
                // Trims the typed path and stores null for a blank field, so callers test for null
                // rather than an empty string.
                exportDirectory = outputDirField.getText().trim();
                if (exportDirectory.isEmpty())
                    exportDirectory = null;
            }
        });
        dialog.add(outputDirField);

        b = new JButton("Browse");
        b.setBounds(fieldX + fieldWidth - 65, yPos, 65, 25);
        b.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Opens the chooser at the current target folder when one is set.
            if (exportDirectory != null && !exportDirectory.isEmpty())
                chooser.setCurrentDirectory(new File(exportDirectory));
            int result = chooser.showOpenDialog(dialog);
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedDir = chooser.getSelectedFile();
                exportDirectory = selectedDir.getAbsolutePath();
                // Setting the text also fires the path field's listener, which stores the same
                // path again.
                outputDirField.setText(exportDirectory);
            }
        });
        dialog.add(b);

        // Buttons
        int btnWidth = 100;
        int btnHeight = 35;
        int btnY = winHeight - 60;
        int btnSpacing = 20;
        int totalBtnWidth = 2 * btnWidth + btnSpacing;
        // Centres the pair of buttons: (500 - (2*100 + 20)) / 2 = 140, so Close sits at x 140 and
        // Export at x 260, both at y 590.
        int btnX = (winWidth - totalBtnWidth) / 2;

        b = new JButton("Close");
        b.setBounds(btnX, btnY, btnWidth, btnHeight);
        b.addActionListener(e -> {
            choice = 1;  // Cancel
            close();
        });
        dialog.add(b);

        b = new JButton("Export");
        b.setBounds(btnX + btnWidth + btnSpacing, btnY, btnWidth, btnHeight);
        b.addActionListener(e -> {
            choice = 0;  // Export
            close();
        });
        dialog.add(b);

        // Set default button
        dialog.getRootPane().setDefaultButton(b);

        ((JPanel) getContentPane()).setBorder(BorderFactory.createLineBorder(Color.GRAY));
        dialog.setAlwaysOnTop(true);
        // pack() keeps the location set earlier and applies the preferred size.
        dialog.pack();
        // Blocks here, because the dialog is modal, until close() hides it.
        dialog.setVisible(true);
    }

    /**
     * Builds a listener that keeps a double option in step with a text field: valid text goes to
     * the setter, blank text sends defaultValue, and invalid text is reverted.
     */
    private DocumentListener createNumericListener(JTextField field, double defaultValue, Consumer<Double> setter) {
        return new DocumentListener() {
            // Holds the last text that parsed, starting from the field's initial text, and is the
            // value restored after bad input.
            private String lastValidText = field.getText();

            @Override
            public void insertUpdate(DocumentEvent e) {
                validateAndUpdate();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                validateAndUpdate();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }

            private void validateAndUpdate() {
                String text = field.getText().trim();

                // A blank field sends the default but leaves lastValidText unchanged, so a later
                // bad edit reverts to the text from before the field was cleared.
                if (text.isEmpty()) {
                    setter.accept(defaultValue);
                    return;
                }

                // "-", "." and "-." are accepted as partial input while typing; the setter keeps
                // its previous value until the text parses.
                if (text.equals("-")) {
                    return;  // Allow negative sign
                }

                if (text.equals(".") || text.equals("-.")) {
                    return;  // Allow decimal point
                }

                try {
                    double value = Double.parseDouble(text);
                    setter.accept(value);
                    lastValidText = text;
                } catch (NumberFormatException ex) {
                    // Swing does not allow a document to be changed from inside its own change
                    // notification, so the revert runs later on the event thread; it fires this
                    // listener again, and the restored text then parses.
                    SwingUtilities.invokeLater(() -> field.setText(lastValidText));
                }
            }
        };
    }

    /**
     * Works like createNumericListener but for whole numbers, with no partial forms allowed, so a
     * lone "-" fails to parse and is reverted.
     */
    private DocumentListener createIntegerListener(JTextField field, int defaultValue, Consumer<Integer> setter) {
        return new DocumentListener() {
            private String lastValidText = field.getText();

            @Override
            public void insertUpdate(DocumentEvent e) {
                validateAndUpdate();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                validateAndUpdate();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }

            private void validateAndUpdate() {
                String text = field.getText().trim();

                if (text.isEmpty()) {
                    setter.accept(defaultValue);
                    return;
                }

                try {
                    int value = Integer.parseInt(text);
                    // Zero and negative counts count as invalid and revert, so dockerThreads never
                    // drops below 1 through this field.
                    if (value > 0) {
                        setter.accept(value);
                        lastValidText = text;
                    } else {
                        SwingUtilities.invokeLater(() -> field.setText(lastValidText));
                    }
                } catch (NumberFormatException ex) {
                    SwingUtilities.invokeLater(() -> field.setText(lastValidText));
                }
            }
        };
    }

    /**
     * Called by both buttons; it ends the modal wait in the constructor and releases the window.
     */
    public void close() {
        running = false;
        setVisible(false);
        // A close() with no button choice counts as a cancel.
        if (choice == -1)
            choice = 1;
        dispose();
    }
}
