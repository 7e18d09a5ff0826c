/*
 * Lets the user pick a new parent for every object currently selected in the scene. Typing in the
 * search field rebuilds the list from the scene objects whose names contain the text, leaving out
 * the selected objects themselves. Pressing Set takes the chosen row and rejects the move when the
 * target or any selected pair is linked through getParents. Otherwise it detaches each selected
 * object from its old parent, attaches it to the target, places text tool paths against the
 * target, and refreshes the owner's image and tree. The dialog is application-modal and records in
 * okPressed whether Set completed.
 */
package brinetro.dialog;

import brinetro.ADSWindow;
import brinetro.Scene;
import brinetro.object.ObjectInfo;
import brinetro.object.TextToolPath;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

public class SetParentDialog extends JDialog {

    private final JTextField textField = new JTextField();
    /**
     * Only the key listener below fills this model, so the list stays empty until the first key
     * event in the search field.
     */
    private DefaultListModel<Result> model = new DefaultListModel<Result>();
    private JList<Result> list = new JList<Result>(model);

    /**
     * Only a completed Set makes this true; Cancel, Escape and the window's close button leave it
     * false.
     */
    private boolean okPressed = false;

    /**
     * Simple holder of a display text and its object for the list.
     */
    public static final class Result {

        /**
         * Holds the object's name as it was when the list was built, and toString returns it so
         * the JList shows the name.
         */
        public String text;
        public ObjectInfo info;

        private Result(String key, ObjectInfo value) {
            this.text = key;
            this.info = value;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public SetParentDialog(ADSWindow owner,
                           String title,
                           List<String> options,
                           boolean multiSelect) {

        // Application-modal, so setVisible(true) blocks the caller until the dialog is disposed;
        // the caller can then read isOkPressed and getSelectedValues.
        super(owner.getComponent(), title, Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // ----- Top: label + text field -----
        JPanel top = new JPanel(new BorderLayout(6, 6));
        top.add(new JLabel("Search:"), BorderLayout.WEST);
        top.add(textField, BorderLayout.CENTER);

        textField.addActionListener(e -> textField.getText());

        textField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyTyped(KeyEvent e) {
                // A typed key without a release (sent by code) still filters the list.
                keyReleased(e);
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Rebuilds the list on every released key. An empty filter lists every object.
                String input = textField.getText();
                model.clear();
                Scene scene = owner.getScene();
                // The selected objects are collected first so they can be left out of the list,
                // which keeps an object from being offered as its own parent.
                int[] selection = scene.getSelection();
                Vector<ObjectInfo> selectedObjects = new Vector<ObjectInfo>();
                for (int i = 0; i < selection.length; i++) {
                    ObjectInfo selected = scene.getObject(selection[i]);
                    selectedObjects.addElement(selected);
                }

                Vector<ObjectInfo> objects = scene.getObjects();
                for (int i = 0; i < objects.size(); i++) {
                    ObjectInfo currInfo = objects.elementAt(i);
                    // Case-insensitive substring match: typing arc matches a name such as Big ARC
                    // 2.
                    if (currInfo.getName().toUpperCase().contains(input.toUpperCase()) && !selectedObjects.contains(currInfo)) {
                        Result result = new Result(currInfo.getName(), currInfo);
                        model.addElement(result);
                    }
                }
            }
        });

        // ----- Center: list with filtered options -----
        list.setVisibleRowCount(10);
        list.setSelectionMode(
            multiSelect
            ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
            : ListSelectionModel.SINGLE_SELECTION
        );

        JScrollPane scroll = new JScrollPane(list);

        // ----- Buttons -----
        JButton okBtn = new JButton("Set");
        JButton cancelBtn = new JButton("Cancel");

        okBtn.setPreferredSize(new Dimension(80, 30));
        cancelBtn.setPreferredSize(new Dimension(80, 30));

        okBtn.addActionListener(e -> {

            // getSelectedValue returns the lowest-index selected row, so even with multi-select
            // only that object becomes the parent. If no row is chosen, the dialog stays open.
            Result selectedListItem = list.getSelectedValue();

            if (selectedListItem == null) {
                System.out.println("No object chosen.");
                return;
            }

            Scene scene = owner.getScene();
            int[] selection = scene.getSelection();

            boolean invalidSelectecItem = false;

            for (int i = 0; i < selection.length; i++) {
                ObjectInfo selected = scene.getObject(selection[i]);

                // Rejects the target if any selected object appears in the target's own getParents
                // vector.
                if (selectedListItem.info.getParents().contains(selected)) {
                    invalidSelectecItem = true;
                }

                // Tests every ordered pair of distinct selected objects in both directions, so
                // each pair is checked twice. The flag is only ever set, never cleared, so one bad
                // pair rejects the whole selection.
                for (int j = 0; j < selection.length; j++) {

                    // Reject selections where one object is an ancestor of another.
                    if (i != j) {
                        ObjectInfo other = scene.getObject(selection[j]);
                        Vector<ObjectInfo> selectedParents = selected.getParents();
                        Vector<ObjectInfo> otherParents = other.getParents();

                        if (selectedParents.contains(other)) {
                            invalidSelectecItem = true;
                        }

                        if (otherParents.contains(selected)) {
                            invalidSelectecItem = true;
                        }
                    }

                }
            }

            // All checks finish before any object is moved, so a rejection leaves the scene
            // unchanged and the dialog open for another choice.
            if (invalidSelectecItem) {
                System.out.println("Invalid selection ");

                JOptionPane optionPane = new JOptionPane("Invalid selection. Please choose objects that don't include children.",
                                                         JOptionPane.PLAIN_MESSAGE,
                                                         JOptionPane.DEFAULT_OPTION);

                JDialog dialog = optionPane.createDialog("Error");

                // Remove/clear the icon
                dialog.setIconImage(null);
                dialog.setVisible(true);

                return;
            }

            for (int i = 0; i < selection.length; i++) {
                ObjectInfo selected = scene.getObject(selection[i]);
                // detach from old parent if necessary

                ObjectInfo oldParent = selected.getParent();

                // Detaching first removes the object from the old parent's child list before it is
                // added to the new parent.
                if (oldParent != null) {
                    oldParent.removeChild(selected);
                }

                selected.setParent(selectedListItem.info);
                // Inserted at index 0, so with selection A then B the new parent's children begin
                // B, A, followed by its earlier children.
                selectedListItem.info.addChild(selected, 0);

                // for automatic text placement

                if (selected.getObject() instanceof TextToolPath) {
                    ((TextToolPath) (selected.getObject())).autoPlaceOnArcObject(selected, selectedListItem.info);

                    scene.clearSelectionCenter();
                }
            }

            // Redraws and refreshes the tree once after all objects are moved. An empty selection
            // skips both loops but still reaches here and closes with okPressed true.
            owner.updateImage();
            owner.updateTree();

            okPressed = true;
            dispose();

        });

        cancelBtn.addActionListener(e -> {
            okPressed = false;
            dispose();
        });

        // Pressing Enter in the dialog triggers Set through the default button.
        getRootPane().setDefaultButton(okBtn);
        // ESC closes as cancel
        getRootPane().registerKeyboardAction(
            e -> cancelBtn.doClick(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW
        );

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancelBtn);
        buttons.add(okBtn);

        // ----- Root layout -----
        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(top, BorderLayout.NORTH);
        content.add(scroll, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);

        setContentPane(content);
        pack();
        // Keeps the packed height but stops the width from shrinking below 360.
        setMinimumSize(new Dimension(360, getHeight()));
        setLocationRelativeTo(owner.getComponent());
    }

    public boolean isOkPressed() {
        return okPressed;
    }

    public String getEnteredText() {
        return textField.getText();
    }

    /**
     * Returns the rows selected at the time of the call; in single-selection mode it holds at most
     * one entry.
     */
    public List<Result> getSelectedValues() {
        return list.getSelectedValuesList();
    }

}
