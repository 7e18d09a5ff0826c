/*
 * Builds the footer toolbar of a curve editor window: a centred row of icon buttons, a length
 * field and a search field, with each button press handed to the owning window. Buttons are bound
 * by handler name through addEventLink, and each handler below checks that the window is a
 * CurveEditorWindow before delegating to it. The window is expected to call reloadControls after
 * its point selection changes. That call shows or hides the point tools and writes the length of
 * the selected end segment into the length field through setLength. Pressing enter in that field
 * parses the text and sends the value back to the window's own setLength, so the field both
 * displays and edits the same length.
 */
package brinetro;

import brinetro.math.Vec3;
import brinetro.object.Attachment;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.ui.ThemeManager;

import buoy.event.MousePressedEvent;
import buoy.widget.BButton;
import buoy.widget.BLabel;
import buoy.widget.BMenuItem;
import buoy.widget.BTextField;
import buoy.widget.FormContainer;
import buoy.widget.LayoutInfo;
import buoy.widget.RowContainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Uses the RowContainer's underlying JPanel with its own FlowLayout, so the row is laid out by
 * Swing rather than by the container's default row layout.
 */
public class CurveEditorFooterBar extends RowContainer{
	/**
	 * Owning editor window; every handler and reloadControls test it with instanceof
	 * CurveEditorWindow, so for other window types the bar is inert.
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
	
	private BButton contourTraceButton;
	
	private BButton snapPointButton;
	private BButton attachSnapPointButton;
	private BButton verticalPointButton;
	private BButton horizontalPointButton;
	private BButton depthPointButton;
	private BButton extendPointButton;
	private BButton pointDistanceButton;
	private BButton snapToODButton;
	
	/**
	 * Swing field behind the length BTextField, kept so setLength can write to it and the enter
	 * action can read from it; it stays null until init has run.
	 */
	private JTextField lengthTextFieldComponent;
	
	/**
	 * Shared centred placement with one pixel on each side, used both as the default layout and
	 * for each tool button added in init.
	 */
	private LayoutInfo centerLayout = new LayoutInfo(LayoutInfo.CENTER, LayoutInfo.NONE, new Insets(0, 1, 0, 1), null);

	public CurveEditorFooterBar(ObjectEditorWindow window){
		this.window=window;
		splitContainer= new FormContainer(2,1);
		paddingPaneContainer = new RowContainer();
	    leftPaneContainer = new RowContainer();
	    rightPaneContainer = new RowContainer();
	    
	    // Widgets are built here once the four containers exist; calling init again would add a
	    // second set of buttons to the same row.
	    init();
	}
	
	/**
	 * Builds every widget in a fixed order, and that add order is the left-to-right order of the
	 * FlowLayout row.
	 */
	public void init(){
		// East-anchored, both-fill placement used only for the "Length" label.
		LayoutInfo rightLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.BOTH, new Insets(0, 1, 0, 0), null);
		
		setDefaultLayout(centerLayout);
		JPanel componentPanel = (JPanel)getComponent();
		// Centred flow with a 1-pixel horizontal gap and no vertical gap; baseline alignment lines
		// the text fields and the label up with each other.
		FlowLayout layout = new FlowLayout(FlowLayout.CENTER, 1, 0);
		layout.setAlignOnBaseline(true);
		
		componentPanel.setLayout(layout);
		componentPanel.setBackground(new Color(233, 233, 233));
		
		
		// focusEvent
		Icon folderIcon = ThemeManager.getIcon("focus_small_24");
		// Each tool button follows the same recipe: a theme icon, a tooltip, no focus ring, no
		// rollover and no filled content area, so only the icon shows on the grey panel.
		focusButton = new BButton(folderIcon);
		focusButton.getComponent().setToolTipText("Focus");
		focusButton.getComponent().setOpaque(true);
		focusButton.getComponent().setFocusPainted(false);
		focusButton.getComponent().setRolloverEnabled(false);
		focusButton.getComponent().setContentAreaFilled(false);
		// Buoy resolves the handler by method name at run time, so renaming a handler method below
		// means changing this string too.
		focusButton.addEventLink(MousePressedEvent.class, this, "focusEvent");
	    // The larger left inset (9) opens the button group; the matching right inset of 9 on the
	    // last point-tool button closes it.
	    focusButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,9,2,3));
		add(focusButton, centerLayout);
		
		// meshAngleEvent
		Icon meshAngleIcon = ThemeManager.getIcon("mesh_angle_small_24");
		meshAngleButton = new BButton(meshAngleIcon);
		meshAngleButton.getComponent().setToolTipText("Angle");
		meshAngleButton.getComponent().setOpaque(true);
		meshAngleButton.getComponent().setFocusPainted(false);
		meshAngleButton.getComponent().setRolloverEnabled(false);
		meshAngleButton.getComponent().setContentAreaFilled(false);
		meshAngleButton.addEventLink(MousePressedEvent.class, this, "meshAngleEvent");
		meshAngleButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
		add(meshAngleButton, centerLayout);
		
		// snapPointEvent
		Icon snapPointIcon = ThemeManager.getIcon("snap_point_small_24");
		snapPointButton = new BButton(snapPointIcon);
		snapPointButton.getComponent().setToolTipText("Snap Point");
		snapPointButton.getComponent().setOpaque(true);
		snapPointButton.getComponent().setFocusPainted(false);
		snapPointButton.getComponent().setRolloverEnabled(false);
		snapPointButton.getComponent().setContentAreaFilled(false);
		snapPointButton.addEventLink(MousePressedEvent.class, this, "snapPointEvent");
		snapPointButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
		add(snapPointButton, centerLayout);
		
		// attachSnapPointEvent
		Icon attachSnapPointIcon = ThemeManager.getIcon("snap_attach_point_small_24");
		attachSnapPointButton = new BButton(attachSnapPointIcon);
		attachSnapPointButton.getComponent().setToolTipText("Snap + Attach Point");
		attachSnapPointButton.getComponent().setOpaque(true);
		attachSnapPointButton.getComponent().setFocusPainted(false);
		attachSnapPointButton.getComponent().setRolloverEnabled(false);
		attachSnapPointButton.getComponent().setContentAreaFilled(false);
		attachSnapPointButton.addEventLink(MousePressedEvent.class, this, "attachSnapPointEvent");
		attachSnapPointButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
		add(attachSnapPointButton, centerLayout);
		
		// snapToODEvent
		Icon snapToODIcon = ThemeManager.getIcon("snap_to_od_24");
		snapToODButton = new BButton(snapToODIcon);
		snapToODButton.getComponent().setToolTipText("Snap To Tube Outer Diameter");
		snapToODButton.getComponent().setOpaque(true);
		snapToODButton.getComponent().setFocusPainted(false);
		snapToODButton.getComponent().setRolloverEnabled(false);
		snapToODButton.getComponent().setContentAreaFilled(false);
		snapToODButton.addEventLink(MousePressedEvent.class, this, "snapToODEvent");
		snapToODButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
		add(snapToODButton, centerLayout);
		
		// verticalPointEvent
		Icon verticalPointIcon = ThemeManager.getIcon("vertical_point_24");
		verticalPointButton = new BButton(verticalPointIcon);
		verticalPointButton.getComponent().setToolTipText("Vertical Point");
		verticalPointButton.getComponent().setOpaque(true);
		verticalPointButton.getComponent().setFocusPainted(false);
		verticalPointButton.getComponent().setRolloverEnabled(false);
		verticalPointButton.getComponent().setContentAreaFilled(false);
		verticalPointButton.addEventLink(MousePressedEvent.class, this, "verticalPointEvent");
		verticalPointButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
		add(verticalPointButton, centerLayout);
		
		// horizontalPointEvent
		Icon horizontalPointIcon = ThemeManager.getIcon("horizontal_point_24");
		horizontalPointButton = new BButton(horizontalPointIcon);
		horizontalPointButton.getComponent().setToolTipText("Horizontal Point");
		horizontalPointButton.getComponent().setOpaque(true);
		horizontalPointButton.getComponent().setFocusPainted(false);
		horizontalPointButton.getComponent().setRolloverEnabled(false);
		horizontalPointButton.getComponent().setContentAreaFilled(false);
		horizontalPointButton.addEventLink(MousePressedEvent.class, this, "horizontalPointEvent");
		horizontalPointButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
		add(horizontalPointButton, centerLayout);
		
		// depthPointEvent
		Icon depthPointIcon = ThemeManager.getIcon("depth_point_24");
		depthPointButton = new BButton(depthPointIcon);
		depthPointButton.getComponent().setToolTipText("Depth Point");
		depthPointButton.getComponent().setOpaque(true);
		depthPointButton.getComponent().setFocusPainted(false);
		depthPointButton.getComponent().setRolloverEnabled(false);
		depthPointButton.getComponent().setContentAreaFilled(false);
		depthPointButton.addEventLink(MousePressedEvent.class, this, "depthPointEvent");
		depthPointButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
		add(depthPointButton, centerLayout);
		
		// extendPointEvent
		Icon extendPointIcon = ThemeManager.getIcon("extend_point_24");
		extendPointButton = new BButton(extendPointIcon);
		extendPointButton.getComponent().setToolTipText("Extend one Point");
		extendPointButton.getComponent().setOpaque(true);
		extendPointButton.getComponent().setFocusPainted(false);
		extendPointButton.getComponent().setRolloverEnabled(false);
		extendPointButton.getComponent().setContentAreaFilled(false);
		extendPointButton.addEventLink(MousePressedEvent.class, this, "extendPointEvent");
		extendPointButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
		add(extendPointButton, centerLayout);
		
		// pointDistanceEvent
		Icon pointDistanceIcon = ThemeManager.getIcon("point_distance_24");
		pointDistanceButton = new BButton(pointDistanceIcon);
		pointDistanceButton.getComponent().setToolTipText("Distance between Points");
		pointDistanceButton.getComponent().setOpaque(true);
		pointDistanceButton.getComponent().setFocusPainted(false);
		pointDistanceButton.getComponent().setRolloverEnabled(false);
		pointDistanceButton.getComponent().setContentAreaFilled(false);
		pointDistanceButton.addEventLink(MousePressedEvent.class, this, "pointDistanceEvent");
		// Right inset of 9 ends the visible button group before the length label.
		pointDistanceButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,9));
		add(pointDistanceButton, centerLayout);
				
		// setColorEvent
		Icon setColorIcon = ThemeManager.getIcon("color_small_24");
		setColorButton = new BButton(setColorIcon);
		setColorButton.getComponent().setToolTipText("Set Color");
		setColorButton.getComponent().setOpaque(true);
		setColorButton.getComponent().setFocusPainted(false);
		setColorButton.getComponent().setRolloverEnabled(false);
		setColorButton.getComponent().setContentAreaFilled(false);
		setColorButton.addEventLink(MousePressedEvent.class, this, "setColorEvent");
	    setColorButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	    // Placement for the set-colour button, built like the other east-anchored layouts in this
	    // method with a 5-pixel right inset.
	    LayoutInfo setColorLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
		// snapEvent
		Icon snapIcon = ThemeManager.getIcon("snap_small_24");
		snapButton = new BButton(snapIcon);
		snapButton.getComponent().setToolTipText("Snap To");
		snapButton.getComponent().setOpaque(true);
		snapButton.getComponent().setFocusPainted(false);
		snapButton.getComponent().setRolloverEnabled(false);
		snapButton.getComponent().setContentAreaFilled(false);
		snapButton.addEventLink(MousePressedEvent.class, this, "snapEvent");
		snapButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	    LayoutInfo snapLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
	     // notchIntersectionEvent
		Icon notchIntersectionIcon = ThemeManager.getIcon("notch_intersection_small_24");
		notchIntersectionButton = new BButton(notchIntersectionIcon);
		notchIntersectionButton.getComponent().setToolTipText("Notch Intersection");
		notchIntersectionButton.getComponent().setOpaque(true);
		notchIntersectionButton.getComponent().setFocusPainted(false);
		notchIntersectionButton.getComponent().setRolloverEnabled(false);
		notchIntersectionButton.getComponent().setContentAreaFilled(false);
		notchIntersectionButton.addEventLink(MousePressedEvent.class, this, "notchIntersectionEvent");
		notchIntersectionButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	    LayoutInfo notchIntersectionLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
	    // tabSlotEvent
	    Icon tabSlotIcon = ThemeManager.getIcon("tab_slot_small_24");
		tabSlotButton = new BButton(tabSlotIcon);
		tabSlotButton.getComponent().setToolTipText("Generate Tab and Slots");
		tabSlotButton.getComponent().setOpaque(true);
		tabSlotButton.getComponent().setFocusPainted(false);
		tabSlotButton.getComponent().setRolloverEnabled(false);
		tabSlotButton.getComponent().setContentAreaFilled(false);
		tabSlotButton.addEventLink(MousePressedEvent.class, this, "tabSlotEvent");
		tabSlotButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	    LayoutInfo tabSlotLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
		//notchEndEvent
		Icon notchEndIcon = ThemeManager.getIcon("notch_end_small_24");
		notchEndButton = new BButton(notchEndIcon);
		notchEndButton.getComponent().setToolTipText("Notch Ends");
		notchEndButton.getComponent().setOpaque(true);
		notchEndButton.getComponent().setFocusPainted(false);
		notchEndButton.getComponent().setRolloverEnabled(false);
		notchEndButton.getComponent().setContentAreaFilled(false);
		notchEndButton.addEventLink(MousePressedEvent.class, this, "notchEndEvent");
		notchEndButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	    LayoutInfo notchEndLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
		//resizeMeshEvent
		Icon resizeIcon = ThemeManager.getIcon("resize_24");
		resizeButton = new BButton(resizeIcon);
		resizeButton.getComponent().setToolTipText("Resize");
		resizeButton.getComponent().setOpaque(true);
		resizeButton.getComponent().setFocusPainted(false);
		resizeButton.getComponent().setRolloverEnabled(false);
		resizeButton.getComponent().setContentAreaFilled(false);
		resizeButton.addEventLink(MousePressedEvent.class, this, "resizeMeshEvent");
		resizeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
	    LayoutInfo resizeLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
		// setGroupEvent
		Icon setGroupIcon = ThemeManager.getIcon("set_group_small_24");
		setGroupButton = new BButton(setGroupIcon);
		setGroupButton.getComponent().setToolTipText("Set Group");
		setGroupButton.getComponent().setOpaque(true);
		setGroupButton.getComponent().setFocusPainted(false);
		setGroupButton.getComponent().setRolloverEnabled(false);
		setGroupButton.getComponent().setContentAreaFilled(false);
		setGroupButton.addEventLink(MousePressedEvent.class, this, "setGroupEvent");
	    setGroupButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
		LayoutInfo setGroupLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
				
		// gcodeEvent
		Icon gcodeIcon = ThemeManager.getIcon("gcode_small_24");
		gcodeButton = new BButton(gcodeIcon);
		gcodeButton.getComponent().setToolTipText("Generate GCode");
		gcodeButton.getComponent().setOpaque(true);
		gcodeButton.getComponent().setFocusPainted(false);
		gcodeButton.getComponent().setRolloverEnabled(false);
		gcodeButton.getComponent().setContentAreaFilled(false);
		gcodeButton.addEventLink(MousePressedEvent.class, this, "gcodeEvent");
	    gcodeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
		LayoutInfo gcodeLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
		// toggleMirrorEvent
		Icon toggleMirrorIcon = ThemeManager.getIcon("toggle_mirror_small_24");
		toggleMirrorButton = new BButton(toggleMirrorIcon);
		toggleMirrorButton.getComponent().setToolTipText("Toggle Mirror Object Visibility");
		toggleMirrorButton.getComponent().setOpaque(true);
		toggleMirrorButton.getComponent().setFocusPainted(false);
		toggleMirrorButton.getComponent().setRolloverEnabled(false);
		toggleMirrorButton.getComponent().setContentAreaFilled(false);
		toggleMirrorButton.addEventLink(MousePressedEvent.class, this, "toggleMirrorEvent");
	    toggleMirrorButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
		LayoutInfo toggleMirrorLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
				
		// alignEvent
		Icon alignIcon = ThemeManager.getIcon("align_small_24");
		alignButton = new BButton(alignIcon);
		alignButton.getComponent().setToolTipText("Align Selected Object to Closest");
		alignButton.getComponent().setOpaque(true);
		alignButton.getComponent().setFocusPainted(false);
		alignButton.getComponent().setRolloverEnabled(false);
		alignButton.getComponent().setContentAreaFilled(false);
		alignButton.addEventLink(MousePressedEvent.class, this, "alignEvent");
		alignButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,3));
		LayoutInfo alignLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
		
		// reloadEvent
		Icon reloadIcon = ThemeManager.getIcon("reload_small_24");
		reloadButton = new BButton(reloadIcon);
		reloadButton.getComponent().setToolTipText("Reload Scene");
		reloadButton.getComponent().setOpaque(true);
		reloadButton.getComponent().setFocusPainted(false);
		reloadButton.getComponent().setRolloverEnabled(false);
		reloadButton.getComponent().setContentAreaFilled(false);
		reloadButton.addEventLink(MousePressedEvent.class, this, "reloadEvent");
	    reloadButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2,3,2,9));
		LayoutInfo reloadLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
	    
	    // Label and field for the length of the selected end segment; the label's left border of 8
	    // separates it from the buttons.
	    BLabel lengthLabel = new BLabel("Length");
	    lengthLabel.getComponent().setBorder(BorderFactory.createEmptyBorder(0,8,0,3));
	    this.add(lengthLabel, rightLayout);
	    
	    // Starts at "0", the same text setLength writes when no end point is selected.
	    BTextField lengthTextField = new BTextField("0", 10);
	        
	    lengthTextFieldComponent = (JTextField)lengthTextField.getComponent();
	    // Fixed 40-pixel preferred width, which overrides the 10-column width given to the
	    // BTextField.
	    lengthTextFieldComponent.setPreferredSize(new Dimension(40, 24));
	    
	    // Runs on enter; parses the typed length and forwards it to the curve editor window.
	    Action lengthFieldAction = new AbstractAction() {
	    	public void actionPerformed(ActionEvent e) {
	    		String sValue = lengthTextFieldComponent.getText();
	    		// Empty text is ignored, so clearing the field never changes the curve.
	    		if (sValue.length() > 0) {
	    			double length;
	    			try {
	    				// Plain Java number syntax is tried first, so "2.5" is accepted in any
	    				// locale.
	    				length = Double.parseDouble(sValue);
	    			} catch (NumberFormatException nfe) {
	    				// Accept text in the locale format that setLength writes.
	    				ParsePosition pos = new ParsePosition(0);
	    				// Fallback for text written by roundThree in the default locale, e.g.
	    				// "2,5" where the decimal separator is a comma; the "#" pattern still
	    				// parses fractional digits.
	    				Number parsed = new DecimalFormat("#").parse(sValue, pos);
	    				// Rejects unparseable text and trailing junk: for "2,5x" parsing stops at
	    				// index 3, which is not the length 4, so the entry is dropped silently.
	    				if (parsed == null || pos.getIndex() != sValue.length()) {
	    					return;
	    				}
	    				length = parsed.doubleValue();
	    			}
	    			// Only positive lengths reach the window; 0, negatives and NaN (NaN > 0 is
	    			// false) are ignored, and the field keeps the typed text.
	    			if (length > 0 && window instanceof CurveEditorWindow) {
	    				CurveEditorWindow curveEditorWindow = (CurveEditorWindow)(window);
	    				curveEditorWindow.setLength(length);
	    				
	    			}
	    		}
	    	}
	    };
	    
	    lengthTextFieldComponent.addActionListener(lengthFieldAction);
	    LayoutInfo lengthFieldLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 3, 0, 3), null);
		add(lengthTextField, lengthFieldLayout);
				
		// Search field whose text "Search" doubles as a placeholder; it uses the centred default
		// layout.
		BTextField searchBar = new BTextField("Search", 26);
		
	    JTextField tf = (JTextField)searchBar.getComponent();
	    // Preferred size of 120 by 32 overrides the 26-column width.
	    tf.setPreferredSize(new Dimension(120, 32));
	    
	    // Search bar focus listener showing a placeholder text that is cleared while the field has focus
	    tf.addFocusListener(new FocusListener(){
	    	// Clears the placeholder on focus; any text that is exactly "Search" is treated as the
	    	// placeholder, including text the user typed.
	    	public void focusGained(FocusEvent e) {
	    		if (tf.getText().equals("Search")) {
	    			tf.setText("");
		    	}
	    	}
	    	// Restores the placeholder when focus leaves an empty field, so the field never sits
	    	// blank and unfocused.
	    	public void focusLost(FocusEvent e) {
	    		if (tf.getText().equals("")) {
	    			tf.setText("Search");
		    	}
	    	}
	    });
	    
	    // Clear the search text when enter is pressed
	    Action action = new AbstractAction()
	    {
	         // Enter empties the field; that removal fires removeUpdate below like any other edit.
	         public void actionPerformed(ActionEvent e)
	         {
	        	 tf.setText("");
	         }
	    };
	    
	    //Add search action listener
	    tf.addActionListener( action );
		
		// Routes inserts and removals to searchSelect; attribute-only changes (changedUpdate) are
		// ignored, and setting the placeholder text also fires these events.
		DocumentListener dl = new DocumentListener()
	    {
	        public void insertUpdate(DocumentEvent e) { searchSelect(); }

	        public void removeUpdate(DocumentEvent e) { searchSelect(); }

	        public void changedUpdate(DocumentEvent e) { }
	        
	        public void searchSelect() {
	        }
	    };
	    
	    tf.getDocument().addDocumentListener(dl);
		
	    // Repaint after building so the new children are drawn without waiting for another layout
	    // pass.
	    componentPanel.repaint();
	    	
	}
	
	/**
	 * Refreshes tool visibility and the length field from the window's current point selection,
	 * then relayouts the bar.
	 */
	public void reloadControls() {
		Vector<BMenuItem> vector = new Vector<BMenuItem>();
		// Point tools are only shown when an end point of the curve is selected
		if (window instanceof CurveEditorWindow) {
			CurveEditorWindow curveEditorWindow = (CurveEditorWindow)(window);
			boolean selection[] = ((CurveEditorWindow) window).getSelection();
			// An end point counts if the first or last selection flag is set; e.g.
			// [true,false,false] shows the six point tools, while [false,true,false] or a null or
			// empty array hides them.
			if (selection != null && selection.length > 0 && (selection[0] || selection[selection.length-1])) { 
				snapPointButton.setVisible(true);
				verticalPointButton.setVisible(true);
				horizontalPointButton.setVisible(true);
				depthPointButton.setVisible(true);
				extendPointButton.setVisible(true);
				attachSnapPointButton.setVisible(true);
			} else {
				snapPointButton.setVisible(false);
				verticalPointButton.setVisible(false);
				horizontalPointButton.setVisible(false);
				depthPointButton.setVisible(false);
				extendPointButton.setVisible(false);
				attachSnapPointButton.setVisible(false);
			}
			
			// Counts the selected points; the distance tool appears only for exactly two, e.g.
			// [true,false,true] gives 2, while three or more selected hides it.
			int selectionCount = 0;
			if (selection != null) {
				for (int i=0; i<selection.length; i++) {
					if (selection[i]) {
						selectionCount++;
					}
				}
			}
			if (selectionCount == 2) {
				pointDistanceButton.setVisible(true);
			} else {
				pointDistanceButton.setVisible(false);
			}
		}
		
		// Second pass for the length field; unlike the block above it reads selection[0] with no
		// null or empty check, so it relies on the window returning a non-empty array.
		if (window instanceof CurveEditorWindow) {
			CurveEditorWindow curveEditorWindow = (CurveEditorWindow)(window);
			boolean selection[] = curveEditorWindow.getSelection();
			ObjectInfo info = curveEditorWindow.getObject();
			// Only Curve objects have vertex positions to measure; for other objects the field
			// keeps its last value.
			if (info.getObject() instanceof Curve) {
				Curve curve = (Curve)info.getObject(); 
				Vec3[] mirrorVerts = curve.getVertexPositions();
				
				// With the first point selected the length is the first segment; e.g. vertices
				// (0,0,0) and (3,4,0) give 5. At least two vertices are needed.
				if (selection[0]) {
					Vec3 pointA = mirrorVerts[0];
					Vec3 pointB = mirrorVerts[1];
					double distance = pointA.distance(pointB);
					setLength(distance);
				} else if (selection[selection.length-1]) {
					Vec3 pointA = mirrorVerts[mirrorVerts.length-1];
					Vec3 pointB = mirrorVerts[mirrorVerts.length-2];
					double distance = pointA.distance(pointB);
					setLength(distance);
				} else {
					// With no end point selected the field reads "0".
					setLength(0.0);
				}
			}
		}
		// Relayout is needed because the setVisible calls above change which buttons take up space
		// in the flow.
		pack();
	}
	
	/**
	 * Forces the panel to recompute its layout and repaint at once, so button visibility changes
	 * show immediately.
	 */
	public void pack() {
		JPanel componentPanel = (JPanel)getComponent();
		componentPanel.invalidate();
		componentPanel.validate();
		componentPanel.revalidate();
	    componentPanel.repaint();
	    this.getPreferredSize().getWidth();
	}
	
	public void setColorEvent() {
		
    }
	
	public void showInTreeEvent() {
		
    }
	public void saveEvent() {
    }
	/**
	 * Asks the curve editor to frame its current view with the camera.
	 */
	public void focusEvent() {
		if (window instanceof CurveEditorWindow) {
			CurveEditorWindow smew = (CurveEditorWindow)window;
			smew.frameCurrentViewWithCamera();
    	}
    }
	/**
	 * Toggles edge-angle display and repaints the editor's view so the change shows at once.
	 */
	public void meshAngleEvent() {
		if (window instanceof CurveEditorWindow) {
			CurveEditorWindow smew = (CurveEditorWindow)window;
			ObjectInfo info = smew.getObject();
			if (info.getObject() instanceof Curve) {
				Curve sm = (Curve)info.getObject();
				// The toggle is a static call on Curve, so it is not tied to the curve instance
				// cast above; the instanceof test only limits it to curve objects.
				Curve.toggleDisplayEdgeAngles();
	    		smew.getView().repaint();
			}
    	}
	}
	/**
	 * Passes the window's current point selection to a new SnapCurve, which does the snapping
	 * against the editor's curve.
	 */
	public void snapPointEvent() {
		if (window instanceof CurveEditorWindow) {
			CurveEditorWindow smew = (CurveEditorWindow)window;
			boolean selectedPoints[] = smew.getSelection();
			SnapCurve sc = new SnapCurve();
			sc.snapCurveToCurve(smew, selectedPoints);
    	}
    }
	/**
	 * Like snapPointEvent, but the snap also yields an Attachment that is registered with the
	 * editor.
	 */
	public void attachSnapPointEvent() {
		if (window instanceof CurveEditorWindow) {
			CurveEditorWindow smew = (CurveEditorWindow)window;
			boolean selectedPoints[] = smew.getSelection();
			SnapCurve sc = new SnapCurve();
		    Attachment attach = sc.snapCurveToCurveAttachment(smew, selectedPoints, true);
			
		    // The attachment from the snap is handed to the editor window as returned.
		    smew.addEditorAttachment(attach);
		    
		}
    }
	/**
	 * The vertical, horizontal, depth and extend handlers below each delegate to the matching
	 * method on the curve editor, which works from its own selection.
	 */
	public void verticalPointEvent() {
		if (window instanceof CurveEditorWindow) {
			CurveEditorWindow smew = (CurveEditorWindow)window;
			smew.verticalPoint();
		}
	}
	
	public void horizontalPointEvent() {
		if (window instanceof CurveEditorWindow) {
			CurveEditorWindow smew = (CurveEditorWindow)window;
			smew.horizontalPoint();
		}
	}
	public void depthPointEvent() {
		if (window instanceof CurveEditorWindow) {
			CurveEditorWindow smew = (CurveEditorWindow)window;
			smew.depthPoint();
		}
	}
	
	public void extendPointEvent() {
		if (window instanceof CurveEditorWindow) {
			CurveEditorWindow smew = (CurveEditorWindow)window;
			smew.extendCurve();
		}
	}
	/**
	 * Shown only when exactly two points are selected (see reloadControls); the window computes
	 * the distance from its own selection.
	 */
	public void pointDistanceEvent() {
		if (window instanceof CurveEditorWindow) {
			CurveEditorWindow smew = (CurveEditorWindow)window;
			smew.setPointDistance();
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
	
	/**
	 * Delegates to the window's snapToOD with no argument; the window uses its own state and
	 * selection.
	 */
	public void snapToODEvent() {
		if (window instanceof CurveEditorWindow) {
			((CurveEditorWindow) window).snapToOD();
		}
	}
	
	public void toggleMirrorEvent() {
	}
	
	public void alignEvent() {
	}
	
	public void reloadEvent() {
    }
	
	
	/**
	 * Writes a value to the length field, rounded to at most three decimals; before init the field
	 * is null and the call does nothing.
	 */
	public void setLength(double value) {
		if (this.lengthTextFieldComponent != null) {
			String strLength = ""+roundThree((double)value);
			lengthTextFieldComponent.setText(strLength);
		}
	}
	
	/**
	 * Formats with no grouping and at most three fraction digits in the default locale, e.g.
	 * 2.34567 becomes "2.346" and 5.0 becomes "5"; the enter action can read this output back in.
	 */
	String roundThree(double x) {
       DecimalFormat df;
       df = new DecimalFormat("#");
       // Without this limit the "#" pattern would print no fraction at all, and 2.5 would appear
       // as a whole number.
       df.setMaximumFractionDigits(3);
       return df.format(x);
   }
	
}
