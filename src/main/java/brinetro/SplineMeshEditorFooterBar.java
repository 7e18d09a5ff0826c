/*
 * Builds the strip of icon buttons and small fields shown along the bottom of a spline-mesh editor
 * window. init creates each button, styles it and links a mouse press to a public method of this
 * class named by a string, and the bar's own panel is switched to a left-aligned FlowLayout. The
 * handlers act only when the stored window is a SplineMeshEditorWindow, casting it and delegating
 * to it, so in any other window a press does nothing. pack and reloadControls rerun Swing layout
 * after the controls change.
 */
package brinetro;

import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.ui.ThemeManager;

import buoy.event.MousePressedEvent;
import buoy.widget.BButton;
import buoy.widget.BLabel;
import buoy.widget.BTextField;
import buoy.widget.FormContainer;
import buoy.widget.LayoutInfo;
import buoy.widget.RowContainer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A buoy RowContainer whose JPanel is given a FlowLayout in init, so children sit left to right
 * with 1 pixel gaps in the order they are added.
 */
public class SplineMeshEditorFooterBar extends RowContainer {
	/**
	 * The window the handlers delegate to. Each handler tests it with instanceof before casting,
	 * so a null or any other window type is simply ignored.
	 */
	ObjectEditorWindow window;
	FormContainer splitContainer;
	RowContainer paddingPaneContainer;
	RowContainer leftPaneContainer;
	RowContainer rightPaneContainer;
	private BButton saveButton;
	private BButton focusButton;
	private BButton showInTreeButton;
	private BButton snapButton;
	private BButton notchIntersectionButton;
	private BButton tabSlotButton;
	private BButton notchEndButton;
	private BButton gcodeButton;
	private BButton setColorButton;
	private BButton resizeButton;
	private BButton toggleMirrorButton;
	private BButton alignButton;
	private BButton reloadButton;
	private BButton setGroupButton;
	private BButton meshAngleButton;
	private BButton trimMeshButton;
	private BButton selectionExtendButton;
	private BButton equalizeButton;
	
	/**
	 * Shared layout constraints. centerLayout becomes the default in init and is the one the five
	 * visible buttons are added with.
	 */
	private LayoutInfo buttonLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
	/**
	 * init declares a local of the same name, so the label and length field added there use that
	 * local (EAST, BOTH, left inset 1), not this field.
	 */
	private LayoutInfo rightLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 1, 0, 1), null);
	private LayoutInfo centerLayout = new LayoutInfo(LayoutInfo.CENTER, LayoutInfo.NONE, new Insets(0, 1, 0, 1), null);

	
	/**
	 * The three sub-containers are created before init runs, so they exist by the time init and
	 * the colour calls after it touch them.
	 */
	public SplineMeshEditorFooterBar(ObjectEditorWindow w) {
		super();
		window = w;
		splitContainer = new FormContainer(2, 1);
		paddingPaneContainer = new RowContainer();
		leftPaneContainer = new RowContainer();
		rightPaneContainer = new RowContainer();
		init();
		splitContainer.setBackground(new Color(0,0,255));
		rightPaneContainer.setBackground(new Color(255,0,0));
		leftPaneContainer.setBackground(new Color(0,255,0));
		Dimension dim = this.getPreferredSize();
		
	}
	
	/**
	 * Builds every control. The order matters: each size is pinned only after its icon, border and
	 * font are set, because the lock methods capture whatever preferred size exists at that
	 * moment.
	 */
	public void init() {
		LayoutInfo rightLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.BOTH, new Insets(0, 1, 0, 0), null);
		// Any add call below that gives no LayoutInfo of its own falls back to centerLayout.
		this.setDefaultLayout(centerLayout);

		this.setBackground(new Color(233, 233, 233));

		JPanel componentPanel = this.getComponent();
		// Horizontal gap 1, vertical gap 0. Aligning on the baseline keeps the label text and the
		// text field's text on the same line instead of centring boxes of different heights.
		FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 1, 0);
		layout.setAlignOnBaseline(true);
		componentPanel.setLayout(layout);
		
		Icon folderIcon = ThemeManager.getIcon("focus_small_24");
		focusButton = new BButton(folderIcon);
		focusButton.getComponent().setToolTipText("Focus");
		// Opaque together with setContentAreaFilled(false) leaves only the icon and the bar's grey
		// behind it. No button face is drawn, and with rollover and focus painting off the look
		// stays the same on hover or focus.
		focusButton.getComponent().setOpaque(true);
		focusButton.getComponent().setFocusPainted(false);
		focusButton.getComponent().setRolloverEnabled(false);
		focusButton.getComponent().setContentAreaFilled(false);
		// buoy finds the handler by this name, so it must match a public no-argument method of
		// this class. Renaming either side breaks the link.
		focusButton.addEventLink(MousePressedEvent.class, this, "focusEvent");
		// The empty border replaces the look-and-feel border and its margin. For an icon W by H
		// pixels the preferred size becomes about W+6 by H+4.
		focusButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		LayoutInfo buttonLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		this.add(focusButton, centerLayout);
		
		Icon meshAngleIcon = ThemeManager.getIcon("mesh_angle_small_24");
		meshAngleButton = new BButton(meshAngleIcon);
		meshAngleButton.getComponent().setToolTipText("Angle");
		meshAngleButton.getComponent().setOpaque(true);
		meshAngleButton.getComponent().setFocusPainted(false);
		meshAngleButton.getComponent().setRolloverEnabled(false);
		meshAngleButton.getComponent().setContentAreaFilled(false);
		meshAngleButton.addEventLink(MousePressedEvent.class, this, "meshAngleEvent");
		meshAngleButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		this.add(meshAngleButton, centerLayout);
		
		Icon trimMeshIcon = ThemeManager.getIcon("trim_24");
		trimMeshButton = new BButton(trimMeshIcon);
		trimMeshButton.getComponent().setToolTipText("Trim");
		trimMeshButton.getComponent().setOpaque(true);
		trimMeshButton.getComponent().setFocusPainted(false);
		trimMeshButton.getComponent().setRolloverEnabled(false);
		trimMeshButton.getComponent().setContentAreaFilled(false);
		trimMeshButton.addEventLink(MousePressedEvent.class, this, "trimMeshEvent");
		trimMeshButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		this.add(trimMeshButton, centerLayout);
		
		Icon selectExtentMeshIcon = ThemeManager.getIcon("select_extend_24");
		selectionExtendButton = new BButton(selectExtentMeshIcon);
		selectionExtendButton.getComponent().setToolTipText("Selection Extend");
		selectionExtendButton.getComponent().setOpaque(true);
		selectionExtendButton.getComponent().setFocusPainted(false);
		selectionExtendButton.getComponent().setRolloverEnabled(false);
		selectionExtendButton.getComponent().setContentAreaFilled(false);
		selectionExtendButton.addEventLink(MousePressedEvent.class, this, "selectionExtendMeshEvent");
		selectionExtendButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		this.add(selectionExtendButton, centerLayout);
		
		Icon equalizeSelectionIcon = ThemeManager.getIcon("equal_length_small_24");
		equalizeButton = new BButton(equalizeSelectionIcon);
		equalizeButton.getComponent().setToolTipText("Equalize");
		equalizeButton.getComponent().setOpaque(true);
		equalizeButton.getComponent().setFocusPainted(false);
		equalizeButton.getComponent().setRolloverEnabled(false);
		equalizeButton.getComponent().setContentAreaFilled(false);
		equalizeButton.addEventLink(MousePressedEvent.class, this, "equalizeSelectionEvent");
		equalizeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		this.add(equalizeButton, centerLayout);
		
		// Pinned here, after every style call on these five buttons. Pinning earlier would freeze
		// the size the default border gave them.
		lockButtonSize(focusButton);
		lockButtonSize(meshAngleButton);
		lockButtonSize(trimMeshButton);
		lockButtonSize(selectionExtendButton);
		lockButtonSize(equalizeButton);
		
		// the remaining buttons are created but not added to the bar
		Icon setColorIcon = ThemeManager.getIcon("color_small_24");
		setColorButton = new BButton(setColorIcon);
		setColorButton.getComponent().setToolTipText("Set Color");
		setColorButton.getComponent().setOpaque(true);
		setColorButton.getComponent().setFocusPainted(false);
		setColorButton.getComponent().setRolloverEnabled(false);
		setColorButton.getComponent().setContentAreaFilled(false);
		setColorButton.addEventLink(MousePressedEvent.class, this, "setColorEvent");
		setColorButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		LayoutInfo buttonLayout2 = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
		Icon snapIcon = ThemeManager.getIcon("snap_small_24");
		snapButton = new BButton(snapIcon);
		snapButton.getComponent().setToolTipText("Snap To");
		snapButton.getComponent().setOpaque(true);
		snapButton.getComponent().setFocusPainted(false);
		snapButton.getComponent().setRolloverEnabled(false);
		snapButton.getComponent().setContentAreaFilled(false);
		snapButton.addEventLink(MousePressedEvent.class, this, "snapEvent");
		snapButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		LayoutInfo buttonLayout3 = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
		Icon notchIntersectionIcon = ThemeManager.getIcon("notch_intersection_small_24");
		notchIntersectionButton = new BButton(notchIntersectionIcon);
		notchIntersectionButton.getComponent().setToolTipText("Notch Intersection");
		notchIntersectionButton.getComponent().setOpaque(true);
		notchIntersectionButton.getComponent().setFocusPainted(false);
		notchIntersectionButton.getComponent().setRolloverEnabled(false);
		notchIntersectionButton.getComponent().setContentAreaFilled(false);
		notchIntersectionButton.addEventLink(MousePressedEvent.class, this, "notchIntersectionEvent");
		notchIntersectionButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		LayoutInfo buttonLayout4 = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
		Icon tabSlotIcon = ThemeManager.getIcon("tab_slot_small_24");
		tabSlotButton = new BButton(tabSlotIcon);
		tabSlotButton.getComponent().setToolTipText("Generate Tab and Slots");
		tabSlotButton.getComponent().setOpaque(true);
		tabSlotButton.getComponent().setFocusPainted(false);
		tabSlotButton.getComponent().setRolloverEnabled(false);
		tabSlotButton.getComponent().setContentAreaFilled(false);
		tabSlotButton.addEventLink(MousePressedEvent.class, this, "tabSlotEvent");
		tabSlotButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		LayoutInfo buttonLayout5 = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
		Icon notchEndIcon = ThemeManager.getIcon("notch_end_small_24");
		notchEndButton = new BButton(notchEndIcon);
		notchEndButton.getComponent().setToolTipText("Notch Ends");
		notchEndButton.getComponent().setOpaque(true);
		notchEndButton.getComponent().setFocusPainted(false);
		notchEndButton.getComponent().setRolloverEnabled(false);
		notchEndButton.getComponent().setContentAreaFilled(false);
		notchEndButton.addEventLink(MousePressedEvent.class, this, "notchEndEvent");
		notchEndButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		LayoutInfo buttonLayout6 = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);

		Icon resizeIcon = ThemeManager.getIcon("resize_24");
		resizeButton = new BButton(resizeIcon);
		resizeButton.getComponent().setToolTipText("Resize");
		resizeButton.getComponent().setOpaque(true);
		resizeButton.getComponent().setFocusPainted(false);
		resizeButton.getComponent().setRolloverEnabled(false);
		resizeButton.getComponent().setContentAreaFilled(false);
		resizeButton.addEventLink(MousePressedEvent.class, this, "resizeMeshEvent");
		resizeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		LayoutInfo buttonLayout7 = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
		Icon setGroupIcon = ThemeManager.getIcon("set_group_small_24");
		setGroupButton = new BButton(setGroupIcon);
		setGroupButton.getComponent().setToolTipText("Set Group");
		setGroupButton.getComponent().setOpaque(true);
		setGroupButton.getComponent().setFocusPainted(false);
		setGroupButton.getComponent().setRolloverEnabled(false);
		setGroupButton.getComponent().setContentAreaFilled(false);
		setGroupButton.addEventLink(MousePressedEvent.class, this, "setGroupEvent");
		setGroupButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		LayoutInfo buttonLayout8 = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
		Icon gcodeIcon = ThemeManager.getIcon("gcode_small_24");
		gcodeButton = new BButton(gcodeIcon);
		gcodeButton.getComponent().setToolTipText("Generate GCode");
		gcodeButton.getComponent().setOpaque(true);
		gcodeButton.getComponent().setFocusPainted(false);
		gcodeButton.getComponent().setRolloverEnabled(false);
		gcodeButton.getComponent().setContentAreaFilled(false);
		gcodeButton.addEventLink(MousePressedEvent.class, this, "gcodeEvent");
		gcodeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		LayoutInfo buttonLayout9 = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
		Icon toggleMirrorIcon = ThemeManager.getIcon("toggle_mirror_small_24");
		toggleMirrorButton = new BButton(toggleMirrorIcon);
		toggleMirrorButton.getComponent().setToolTipText("Toggle Mirror Object Visibility");
		toggleMirrorButton.getComponent().setOpaque(true);
		toggleMirrorButton.getComponent().setFocusPainted(false);
		toggleMirrorButton.getComponent().setRolloverEnabled(false);
		toggleMirrorButton.getComponent().setContentAreaFilled(false);
		toggleMirrorButton.addEventLink(MousePressedEvent.class, this, "toggleMirrorEvent");
		toggleMirrorButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		LayoutInfo buttonLayout10 = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
		Icon alignIcon = ThemeManager.getIcon("align_small_24");
		alignButton = new BButton(alignIcon);
		alignButton.getComponent().setToolTipText("Align Selected Object to Closest");
		alignButton.getComponent().setOpaque(true);
		alignButton.getComponent().setFocusPainted(false);
		alignButton.getComponent().setRolloverEnabled(false);
		alignButton.getComponent().setContentAreaFilled(false);
		alignButton.addEventLink(MousePressedEvent.class, this, "alignEvent");
		alignButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		LayoutInfo buttonLayout11 = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
		Icon reloadIcon = ThemeManager.getIcon("reload_small_24");
		reloadButton = new BButton(reloadIcon);
		reloadButton.getComponent().setToolTipText("Reload Scene");
		reloadButton.getComponent().setOpaque(true);
		reloadButton.getComponent().setFocusPainted(false);
		reloadButton.getComponent().setRolloverEnabled(false);
		reloadButton.getComponent().setContentAreaFilled(false);
		reloadButton.addEventLink(MousePressedEvent.class, this, "reloadEvent");
		// Unlike the others, this border has 9 pixels on the right, so the button's preferred
		// width is the icon width plus 12.
		reloadButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 9));
		LayoutInfo buttonLayout12 = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
		BLabel lengthLabel = new BLabel("Length");
		JLabel lengthSwingLabel = lengthLabel.getComponent();
		
		// The font is null-checked before deriving from it. The label then uses a font 2 points
		// smaller than its default, e.g. 12 becomes 10.
		Font baseFont = lengthSwingLabel.getFont();
		if (baseFont!=null) {
			Font newFont = baseFont.deriveFont(baseFont.getSize2D() - 2.0f);
			lengthSwingLabel.setFont(newFont);
		}
		// Border and font are set before lockComponentSize, so the pinned size includes the 8
		// pixel left and 3 pixel right padding.
		lengthLabel.getComponent().setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 3));
		lockComponentSize(lengthSwingLabel);
		this.add(lengthLabel, rightLayout);
		
		// Starts with the text "0" and 10 columns. The preferred size set below replaces the width
		// those columns would give.
		BTextField lengthTextField = new BTextField("0", 10);
		JTextField lengthTextFieldComponent = lengthTextField.getComponent();
		
		Font lengthBaseFont = lengthTextFieldComponent.getFont();
		if (lengthBaseFont!=null) {
			Font newLengthFont = lengthBaseFont.deriveFont(lengthBaseFont.getSize2D() - 2.0f);
			lengthTextFieldComponent.setFont(newLengthFont);
		}
		// Forced to 40 by 24 and then pinned, so the smaller font does not change the field's
		// size.
		lengthTextFieldComponent.setPreferredSize(new Dimension(40, 24));
		lockComponentSize(lengthTextFieldComponent);
		
		// A JTextField fires this when Enter is pressed. It only prints a line to standard output
		// and does not read the field.
		Action lengthFieldAction = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				System.out.println("length Field: action");
			}
			};
		lengthTextFieldComponent.addActionListener(lengthFieldAction);
		
		this.add(lengthTextField, rightLayout);
		
		// The initial text doubles as a placeholder, handled by the focus listener below. Its 26
		// columns are overridden by the 120 by 32 preferred size.
		BTextField searchBar = new BTextField("Search", 26);
		JTextField tf = searchBar.getComponent();
		tf.setPreferredSize(new Dimension(120, 32));
		tf.addFocusListener(new FocusListener(){
			// Compares the exact string, so text the user typed that equals "Search" is also
			// cleared when the field regains focus.
			public void focusGained(FocusEvent e) {
				// clear the placeholder text
				if (tf.getText().equals("Search")) {
					tf.setText("");
				}
			}

			// Only a completely empty field gets the placeholder back. A field holding just spaces
			// keeps them.
			public void focusLost(FocusEvent e) {
				if (tf.getText().equals("")) {
					tf.setText("Search");
				}
			}
			
			});
		
		// Enter empties the field. Since focus stays in it, the placeholder returns only when
		// focus is later lost.
		Action action = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				tf.setText("");
			}
			};
		tf.addActionListener(action);
		
		// The placeholder changes above also fire these events. Clearing "Search" triggers
		// removeUpdate, and restoring it triggers insertUpdate, so searchSelect runs on those as
		// well as on typing.
		DocumentListener dl = new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
			}
			public void insertUpdate(DocumentEvent e) {
				searchSelect();
			}
			public void removeUpdate(DocumentEvent e) {
				searchSelect();
			}
			public void searchSelect() {
			}
		};
		tf.getDocument().addDocumentListener(dl);
		
		// Lays the bar out again now that its children are in place, using the pack method defined
		// below.
		this.pack();
		this.repaint();
		
        final JPanel cp = this.getComponent();
        
        cp.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                    if (cp.isShowing()) {
                    }
                }
            }
        });
        
        // Repaints the panel after init's layout changes.
        componentPanel.repaint();

	}
	
	/**
	 * Rebuilding controls comes down to one pack call.
	 */
	public void reloadControls() {
		Vector<Component> components = new Vector<Component>();
		LayoutInfo rightLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0,0,0,0), null);
		pack();
	}
	
	/**
	 * Validates the enclosing window first when there is one. During construction the panel
	 * usually has no window yet, so getWindowAncestor returns null and only the panel itself is
	 * laid out.
	 */
	public void pack() {
		Window windowAncestor = SwingUtilities.getWindowAncestor(this.getComponent());
		if (windowAncestor!=null) windowAncestor.validate();
		JPanel componentPanel = this.getComponent();
		// invalidate followed by validate lays the panel out right away. revalidate then queues
		// another layout pass through Swing's repaint manager for the containers above it.
		componentPanel.invalidate();
		componentPanel.validate();
		componentPanel.revalidate();
		componentPanel.repaint();
		Dimension dim = this.getPreferredSize();
		double width = dim.getWidth();
	}
	
	public void setColorEvent() {
		
	}
	
	public void showInTreeEvent() {
		
	}
	
	public void saveEvent() {
		
	}
	
	/**
	 * Delegates to the editor window, which frames its current view with the camera.
	 */
	public void focusEvent() {
		if (window instanceof SplineMeshEditorWindow) {
			SplineMeshEditorWindow smew = (SplineMeshEditorWindow)window;
			smew.frameCurrentViewWithCamera();
		}
	}
	
	/**
	 * The toggle runs only when the edited object is a SplineMesh. Because toggleDisplayEdgeAngles
	 * is called statically, the setting is not tied to this mesh instance.
	 */
	public void meshAngleEvent() {
		if (window instanceof SplineMeshEditorWindow) {
			SplineMeshEditorWindow smew = (SplineMeshEditorWindow)window;
			ObjectInfo info = smew.info;
			if (info.getObject() instanceof SplineMesh) {
				SplineMesh sm = (SplineMesh)info.getObject();
				SplineMesh.toggleDisplayEdgeAngles();
				// Repaints the editor's view so the changed angle display shows without waiting
				// for another redraw.
				smew.getView().repaint();
			}
		}
	}
	
	public void trimMeshEvent() {
		if (window instanceof SplineMeshEditorWindow) {
			SplineMeshEditorWindow smew = (SplineMeshEditorWindow)window;
			ObjectInfo info = smew.info;
			// All the trimming is done by the window. This handler only checks the window type and
			// forwards the call.
			smew.trimMesh();
		}
	}
	
	public void selectionExtendMeshEvent() {
		if (window instanceof SplineMeshEditorWindow) {
			SplineMeshEditorWindow smew = (SplineMeshEditorWindow)window;
			// Forwards to the window's selectionExtend.
			smew.selectionExtend();
		}
	}
	
	public void equalizeSelectionEvent() {
		if (window instanceof SplineMeshEditorWindow) {
			SplineMeshEditorWindow smew = (SplineMeshEditorWindow)window;
			// Forwards to the window's equalizeSelectionCommand.
			smew.equalizeSelectionCommand();
		}
	}
	
	public void notchIntersectionEvent() {
		
	}
	
	public void tabSlotEvent() {
		
	}
	
	public void notchEndEvent() {
		
	}
	
	public void gcodeEvent() {
		
	}
	
	public void resizeMeshEvent() {
		
	}
	
	public void setGroupEvent() {
		
	}
	
	public void snapEvent() {
		
	}
	
	public void toggleMirrorEvent() {
		
	}
	
	public void alignEvent() {
		
	}
	
	public void reloadEvent() {
		
	}
	
	private void lockButtonSize(BButton button) {
		// pin the button to its current preferred size
		JButton jb = button.getComponent();
		// Reads the size the current icon, border and font produce. Style changes made after this
		// call are not reflected in the pinned size.
		Dimension d = jb.getPreferredSize();
		// Equal minimum, preferred and maximum sizes keep layouts that honour these bounds from
		// stretching or squeezing the button.
		jb.setMinimumSize(d);
		jb.setPreferredSize(d);
		jb.setMaximumSize(d);
	}
	
	private void lockComponentSize(JComponent comp) {
		// pin the component to its current preferred size
		Dimension d = comp.getPreferredSize();
		comp.setMinimumSize(d);
		comp.setPreferredSize(d);
		comp.setMaximumSize(d);
	}

}
