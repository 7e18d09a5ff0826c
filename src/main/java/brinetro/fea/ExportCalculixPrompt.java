/*
 * Asks the user, in a modal borderless window centred on the screen, whether to export and which
 * model to use, then leaves the answer in two public fields. The constructor builds
 * absolute-positioned content and ends by showing the window, so it returns only after a button
 * disposes it. Callers then read choice and modelType. Mouse press, drag and release listeners
 * share the dragging flag and the press point so the user can move the window without a title bar.
 */
package brinetro.fea;

import brinetro.ADSWindow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;

public class ExportCalculixPrompt extends JDialog {

    public static final int MODEL_BEAM = 0;
    public static final int MODEL_SOLID = 1;
    public static final int MODEL_HYBRID = 2;

    /**
     * Stays -1 until a button is pressed, then becomes 0 for Export and 1 for Cancel.
     */
    public int choice = -1;
    /**
     * Holds the combo box index, which lines up with the MODEL_ constants: index 0 is beam, 1
     * solid, 2 hybrid. It starts at MODEL_BEAM to match the box's initial selection, since the
     * listener does not run until the user selects an item.
     */
    public int modelType = MODEL_BEAM;
    private int mouseX = -1;
    private int mouseY = -1;
    private boolean dragging = false;

    private JDialog dialog = this;

    public ExportCalculixPrompt(ADSWindow window) {
        dialog.setModal(true);
        int width = 480;
        int height = 280;
        dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
        Rectangle scbnd = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Dimension windowDim = new Dimension(width, height);
        // Centres the window on the usable screen area: with maximum bounds of 1920 by 1040, x =
        // 960 - 240 = 720 and y = 520 - 140 = 380.
        dialog.setBounds(new Rectangle(scbnd.width / 2 - windowDim.width / 2, scbnd.height / 2 - windowDim.height / 2, windowDim.width, windowDim.height));
        dialog.setPreferredSize(new Dimension(width, height));
        dialog.setUndecorated(true);
        dialog.setLayout(null);
        dialog.getContentPane().setBackground(Color.WHITE);

        dialog.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) { dragging = true; mouseX = e.getX(); mouseY = e.getY(); }
            @Override
            public void mouseReleased(MouseEvent e) { dragging = false; }
        });

        dialog.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragging) {
                    // mouseX and mouseY are in dialog coordinates, so after each move the press
                    // point is again under the cursor and the delta stays relative to it. Pressed
                    // at (100, 10) and dragged to (105, 12), the window moves by (5, 2).
                    int dX = e.getX() - mouseX;
                    int dY = e.getY() - mouseY;
                    if (dX != 0 || dY != 0) {
                        dialog.setLocation(dX + dialog.getLocation().x, dY + dialog.getLocation().y);
                    }
                }
            }
        });

        int left = 28;
        int y = 24;

        JLabel titleLabel = new JLabel("Export to CalculiX");
        titleLabel.setFont(new Font("Arial", Font.BOLD, 18));
        titleLabel.setBounds(left, y, 320, 28);
        dialog.add(titleLabel);

        y += 38;
        final JTextArea description = new JTextArea();
        description.setText("Choose the export model.\nBeam is the practical frame-analysis model.\nHybrid currently writes both beam and solid files for joint development.");
        description.setFont(new Font("Arial", Font.PLAIN, 12));
        description.setEditable(false);
        description.setOpaque(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        description.setBounds(left, y, 420, 54);
        dialog.add(description);

        y += 72;
        JLabel modelLabel = new JLabel("Model Type:");
        modelLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        modelLabel.setBounds(left, y, 120, 25);
        dialog.add(modelLabel);

        String[] modelItems = { "Beam Nodes (B32R)", "Solid Cells (C3D8)", "Beam + Joint Solids (Experimental)" };
        JComboBox<String> modelComboBox = new JComboBox<>(modelItems);
        modelComboBox.setBounds(left + 110, y, 250, 25);
        modelComboBox.addActionListener(e -> modelType = modelComboBox.getSelectedIndex());
        dialog.add(modelComboBox);

        y += 74;
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setBounds(left + 170, y, 90, 28);
        cancelButton.addActionListener(l -> {
            choice = 1;
            dialog.dispose();
        });
        dialog.add(cancelButton);

        JButton exportButton = new JButton("Export");
        exportButton.setBounds(left + 270, y, 90, 28);
        exportButton.addActionListener(l -> {
            choice = 0;
            dialog.dispose();
        });
        dialog.add(exportButton);
        // Because the dialog is modal, this call blocks until one of the buttons disposes it.
        dialog.setVisible(true);
    }
}
