/*
 * Lays out the prompt across both columns of a two-column form, then one row per widget with its
 * label right-aligned on the left, and puts an OK and Cancel bar at the bottom of the content
 * pane. Both buttons go through close, which stores the result before disposing the window.
 */
package brinetro.ui;

import buoy.widget.BDialog;
import buoy.widget.BFrame;
import buoy.widget.BLabel;
import buoy.widget.FormContainer;
import buoy.widget.LayoutInfo;
import buoy.widget.Widget;

import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A modal dialog showing a prompt and a labelled column of widgets with OK and Cancel. The
 * constructor returns once the user closed it; clickedOk tells which button ended it.
 */
public class ComponentsDialog extends BDialog {
	/**
	 * Stays false unless OK was pressed, so closing the window any other way reads as Cancel.
	 */
	private boolean ok;

	public ComponentsDialog(BFrame parent, String prompt, Widget[] components, String[] labels) {
		super(parent, parent == null ? "" : parent.getTitle(), true);
		int inset = UIUtilities.getStandardDialogInsets();
		// One row for the prompt plus one per widget; with three widgets rows 0 to 3 are used and
		// the grid has 5.
		FormContainer form = new FormContainer(2, components.length + 2);
		form.getComponent().setBorder(BorderFactory.createEmptyBorder(inset, inset, inset, inset));
		LayoutInfo labelLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(2, 2, 2, 6), null);
		LayoutInfo widgetLayout = new LayoutInfo(LayoutInfo.WEST, LayoutInfo.HORIZONTAL, new Insets(2, 2, 2, 2), null);
		form.add(new BLabel(prompt), 0, 0, 2, 1, new LayoutInfo(LayoutInfo.WEST, LayoutInfo.NONE, new Insets(2, 2, 8, 2), null));
		for (int i = 0; i < components.length; i++) {
			// A missing or short labels array gives the extra rows an empty label instead of
			// failing.
			form.add(new BLabel(labels != null && i < labels.length ? labels[i] : ""), 0, i + 1, labelLayout);
			form.add(components[i], 1, i + 1, widgetLayout);
		}
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton("OK"), cancelButton = new JButton("Cancel");
		okButton.addActionListener(e -> close(true));
		cancelButton.addActionListener(e -> close(false));
		buttons.add(okButton);
		buttons.add(cancelButton);
		getComponent().getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
		// Pressing Enter anywhere in the dialog acts as OK.
		getComponent().getRootPane().setDefaultButton(okButton);
		setContent(form);
		pack();
		UIUtilities.centerDialog(this, parent);
		// Must come last: the dialog is modal, so this call blocks while it is open and everything
		// above has to be set up first.
		setVisible(true);
	}

	private void close(boolean ok) {
		this.ok = ok;
		dispose();
	}

	/** True if the dialog was closed with OK. */
	public boolean clickedOk() {
		return ok;
	}
}
