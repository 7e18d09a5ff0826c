/*
 * Builds a horizontal bar of icon buttons for the triangle-mesh editor and passes each button
 * press to a command on the editor window. init lays the bar out with a centered FlowLayout and
 * gives every button the same flat look. It links each button's mouse press, by method name, to a
 * handler on this class. Each handler checks that the stored window really is a
 * TriMeshEditorWindow before casting it and calling the matching command, so presses on a bar
 * owned by another ObjectEditorWindow are ignored. init also builds a length field and a search
 * field whose placeholder text is kept in sync by focus listeners.
 */
package brinetro;

import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.ui.ThemeManager;

import buoy.event.MouseClickedEvent;
import buoy.event.MousePressedEvent;
import buoy.widget.BButton;
import buoy.widget.BLabel;
import buoy.widget.BTextField;
import buoy.widget.BWidget;
import buoy.widget.LayoutInfo;
import buoy.widget.RowContainer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TriMeshEditorFooterBar extends RowContainer {

	/**
	 * Editor that the handlers forward to; it is set once in the constructor, and each handler
	 * tests its runtime type before using it.
	 */
	ObjectEditorWindow window;
	private Color backgroundColor = null;
	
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
	private BButton addPointButton;
	private BButton conformSelectionToCurveButton;
	private BButton trimMeshButton;
	private BButton selectionExtendButton;
	private BButton fillMeshButton;
	private BButton meshEdgeLengthsButton;
	private BButton simplifySimpleButton;
	private BButton subdivideButton;
	private BButton equalizeButton;

	/**
	 * Anchors a widget to the right with no stretching and a 5-pixel gap on its right side.
	 */
	private LayoutInfo buttonLayout = new LayoutInfo(LayoutInfo.EAST,
            LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);

	/**
	 * Centers a widget with no stretching and 1 pixel of padding on its left and right, so two
	 * neighbouring buttons are 2 pixels apart before any gap the panel's layout adds.
	 */
	private LayoutInfo centerLayout = new LayoutInfo(LayoutInfo.CENTER,
            LayoutInfo.NONE, new Insets(0, 1, 0, 1), null);
	

	/**
	 * The constructor runs init right away, so the bar is fully built, with its buttons linked,
	 * when the constructor returns.
	 */
	public TriMeshEditorFooterBar(ObjectEditorWindow window)
	{
		this.window = window;
		init();
	}
	
	public void init()
	{
		// Widgets added without their own LayoutInfo fall back to centerLayout.
		setDefaultLayout(centerLayout);
		setBackground(new Color(233, 233, 233));
		// Swapping the panel's layout manager for a centered FlowLayout with 1-pixel gaps keeps
		// the buttons centered in the bar. When the bar is narrower than the buttons' combined
		// width, FlowLayout wraps them onto another row.
		JPanel componentPanel = ((JPanel)getComponent());
		FlowLayout layout = new FlowLayout(FlowLayout.CENTER, 1, 1);
		componentPanel.setLayout(layout);
		componentPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		// Icons are looked up in ThemeManager by key, so the current theme decides what each
		// button shows.
		Icon folderIcon = ThemeManager.getIcon("focus_small_24");
		focusButton = new BButton(folderIcon);
		
		// Tooltips are the only text on these icon-only buttons.
		focusButton.getComponent().setToolTipText("Focus");
		focusButton.getComponent().setOpaque(true);
		focusButton.getComponent().setFocusPainted(false);
		focusButton.getComponent().setRolloverEnabled(false);
		// With the content area unfilled, no rollover and no focus painting, only the icon is
		// drawn, so the bar looks flat even though the component is opaque.
		focusButton.getComponent().setContentAreaFilled(false);
		// buoy finds the handler by this name string, so renaming a handler method means changing
		// the string here too. The focus button reacts to a press, which arrives before the click
		// that the second link handles.
		focusButton.addEventLink(MousePressedEvent.class, this, "focusEvent");
		focusButton.addEventLink(MouseClickedEvent.class, this, "focusClickedEvent");
		// The 9-pixel left inset gives the first button on the bar a wider margin from the edge
		// than the 3 pixels used between the others.
		Border focusBorder = (BorderFactory.createEmptyBorder(2, 9, 2, 3));
		focusButton.getComponent().setBorder(focusBorder);
		add(focusButton, centerLayout);
		
		// Every button after this one follows the same pattern: fetch the icon, set the tooltip,
		// turn off painting effects, link the press to a handler, add a 2/3/2/3 empty border, then
		// add it with centerLayout. The order of the add calls is the left-to-right order on the
		// bar.
		Icon meshAngleIcon = ThemeManager.getIcon("mesh_angle_small_24");
		meshAngleButton = new BButton(meshAngleIcon);
		meshAngleButton.getComponent().setToolTipText("Angle");
		meshAngleButton.getComponent().setOpaque(true);
		meshAngleButton.getComponent().setFocusPainted(false);
		meshAngleButton.getComponent().setRolloverEnabled(false);
		meshAngleButton.getComponent().setContentAreaFilled(false);
		meshAngleButton.addEventLink(MousePressedEvent.class, this, "meshAngleEvent");
		meshAngleButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(meshAngleButton, centerLayout);

		Icon addPointIcon = ThemeManager.getIcon("add_point_24");
		addPointButton = new BButton(addPointIcon);
		addPointButton.getComponent().setToolTipText("Add Point");
		addPointButton.getComponent().setOpaque(true);
		addPointButton.getComponent().setFocusPainted(false);
		addPointButton.getComponent().setRolloverEnabled(false);
		addPointButton.getComponent().setContentAreaFilled(false);
		addPointButton.addEventLink(MousePressedEvent.class, this, "addPointEvent");
		addPointButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(addPointButton, centerLayout);

		// This button shares the "Snap To" tooltip with snapButton, but its press goes to
		// conformToCurveEvent and not to snapEvent.
		Icon conformToCurveIcon = ThemeManager.getIcon("snap_to_curve_24");
		conformSelectionToCurveButton = new BButton(conformToCurveIcon);
		conformSelectionToCurveButton.getComponent().setToolTipText("Snap To");
		conformSelectionToCurveButton.getComponent().setOpaque(true);
		conformSelectionToCurveButton.getComponent().setFocusPainted(false);
		conformSelectionToCurveButton.getComponent().setRolloverEnabled(false);
		conformSelectionToCurveButton.getComponent().setContentAreaFilled(false);
		conformSelectionToCurveButton.addEventLink(MousePressedEvent.class, this, "conformToCurveEvent");
		conformSelectionToCurveButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(conformSelectionToCurveButton, centerLayout);

		Icon trimMeshIcon = ThemeManager.getIcon("trim_24");
		trimMeshButton = new BButton(trimMeshIcon);
		trimMeshButton.getComponent().setToolTipText("Trim");
		trimMeshButton.getComponent().setOpaque(true);
		trimMeshButton.getComponent().setFocusPainted(false);
		trimMeshButton.getComponent().setRolloverEnabled(false);
		trimMeshButton.getComponent().setContentAreaFilled(false);
		trimMeshButton.addEventLink(MousePressedEvent.class, this, "trimMeshEvent");
		trimMeshButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(trimMeshButton, centerLayout);
		
		Icon selectExtentMeshIcon = ThemeManager.getIcon("select_extend_24");
		selectionExtendButton = new BButton(selectExtentMeshIcon);
		selectionExtendButton.getComponent().setToolTipText("Selection Extend");
		selectionExtendButton.getComponent().setOpaque(true);
		selectionExtendButton.getComponent().setFocusPainted(false);
		selectionExtendButton.getComponent().setRolloverEnabled(false);
		selectionExtendButton.getComponent().setContentAreaFilled(false);
		selectionExtendButton.addEventLink(MousePressedEvent.class, this, "selectionExtendMeshEvent");
		selectionExtendButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(selectionExtendButton, centerLayout);

		Icon fillMeshIcon = ThemeManager.getIcon("fill_faces_24");
		fillMeshButton = new BButton(fillMeshIcon);
		fillMeshButton.getComponent().setToolTipText("Fill Mesh Faces");
		fillMeshButton.getComponent().setOpaque(true);
		fillMeshButton.getComponent().setFocusPainted(false);
		fillMeshButton.getComponent().setRolloverEnabled(false);
		fillMeshButton.getComponent().setContentAreaFilled(false);
		fillMeshButton.addEventLink(MousePressedEvent.class, this, "fillMeshEvent");
		fillMeshButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(fillMeshButton, centerLayout);

		
		// The simplify, subdivide and equalize buttons end the visible row, in that order.
		Icon simplidySimpleMeshIcon = ThemeManager.getIcon("simplify_small_24");
		simplifySimpleButton = new BButton(simplidySimpleMeshIcon );
		simplifySimpleButton.getComponent().setToolTipText("Simplify"); 
		simplifySimpleButton.getComponent().setOpaque(true);
		simplifySimpleButton.getComponent().setFocusPainted(false);
		simplifySimpleButton.getComponent().setRolloverEnabled(false);
		simplifySimpleButton.getComponent().setContentAreaFilled(false);

		simplifySimpleButton.addEventLink(MousePressedEvent.class, this, "simplifyEvent");
		simplifySimpleButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(simplifySimpleButton, centerLayout);

		Icon subdivideMeshIcon = ThemeManager.getIcon("subdivide_24");
		subdivideButton = new BButton(subdivideMeshIcon); 
		subdivideButton.getComponent().setToolTipText("Subdivide"); 
		subdivideButton.getComponent().setOpaque(true);
		subdivideButton.getComponent().setFocusPainted(false);
		subdivideButton.getComponent().setRolloverEnabled(false);
		subdivideButton.getComponent().setContentAreaFilled(false);

		subdivideButton.addEventLink(MousePressedEvent.class, this, "subdivideEvent");
		subdivideButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(subdivideButton, centerLayout);
		
		Icon equalizeSelectionIcon = ThemeManager.getIcon("equal_length_small_24");
		equalizeButton = new BButton(equalizeSelectionIcon);
		equalizeButton.getComponent().setToolTipText("Equalize");
		equalizeButton.getComponent().setOpaque(true);
		equalizeButton.getComponent().setFocusPainted(false);
		equalizeButton.getComponent().setRolloverEnabled(false);
		equalizeButton.getComponent().setContentAreaFilled(false);
		equalizeButton.addEventLink(MousePressedEvent.class, this, "equalizeSelectionEvent");
		equalizeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		add(equalizeButton, centerLayout);

		// The buttons below are set up but not placed on the bar.
		Icon snapIcon = ThemeManager.getIcon("snap_small_24");
		// The press on this button is linked to snapEvent, not to the snapToODEvent handler
		// further down.
		snapButton = new BButton(snapIcon);
		snapButton.getComponent().setToolTipText("Snap To");
		snapButton.getComponent().setOpaque(true);
		snapButton.getComponent().setFocusPainted(false);
		snapButton.getComponent().setRolloverEnabled(false);
		snapButton.getComponent().setContentAreaFilled(false);
		snapButton.addEventLink(MousePressedEvent.class, this, "snapEvent");
		snapButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		LayoutInfo buttonLayout = new LayoutInfo(LayoutInfo.EAST,
                LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        Icon notchIntersectionIcon = ThemeManager.getIcon("notch_intersection_small_24");
        notchIntersectionButton = new BButton(notchIntersectionIcon);
        notchIntersectionButton.getComponent().setToolTipText("Notch Intersection");
        notchIntersectionButton.getComponent().setOpaque(true);
        notchIntersectionButton.getComponent().setFocusPainted(false);
        notchIntersectionButton.getComponent().setRolloverEnabled(false);
        notchIntersectionButton.getComponent().setContentAreaFilled(false);
        notchIntersectionButton.addEventLink(MousePressedEvent.class, this, "notchIntersectionEvent");
        notchIntersectionButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));

        LayoutInfo buttonLayout0 = new LayoutInfo(LayoutInfo.EAST,
                LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        Icon tabSlotIcon = ThemeManager.getIcon("tab_slot_small_24");
        tabSlotButton = new BButton(tabSlotIcon);
        tabSlotButton.getComponent().setToolTipText("Generate Tab and Slots");
        tabSlotButton.getComponent().setOpaque(true);
        tabSlotButton.getComponent().setFocusPainted(false);
        tabSlotButton.getComponent().setRolloverEnabled(false);
        tabSlotButton.getComponent().setContentAreaFilled(false);
        tabSlotButton.addEventLink(MousePressedEvent.class, this, "tabSlotEvent");
        tabSlotButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));

        LayoutInfo buttonLayout2 = new LayoutInfo(LayoutInfo.EAST,
                LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        Icon notchEndIcon = ThemeManager.getIcon("notch_end_small_24");
        notchEndButton = new BButton(notchEndIcon);
        notchEndButton.getComponent().setToolTipText("Notch Ends");
        notchEndButton.getComponent().setOpaque(true);
        notchEndButton.getComponent().setFocusPainted(false);
        notchEndButton.getComponent().setRolloverEnabled(false);
        notchEndButton.getComponent().setContentAreaFilled(false);
        notchEndButton.addEventLink(MousePressedEvent.class, this, "notchEndEvent");
        notchEndButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));

        LayoutInfo buttonLayout3 = new LayoutInfo(LayoutInfo.EAST,
                LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        Icon resizeIcon = ThemeManager.getIcon("resize_24");
        resizeButton = new BButton(resizeIcon);
        resizeButton.getComponent().setToolTipText("Resize");
        resizeButton.getComponent().setOpaque(true);
        resizeButton.getComponent().setFocusPainted(false);
        resizeButton.getComponent().setRolloverEnabled(false);
        resizeButton.getComponent().setContentAreaFilled(false);
        resizeButton.addEventLink(MousePressedEvent.class, this, "resizeMeshEvent");
        resizeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));

        LayoutInfo buttonLayout4 = new LayoutInfo(LayoutInfo.EAST,
                LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        Icon setGroupIcon = ThemeManager.getIcon("set_group_small_24");
        setGroupButton = new BButton(setGroupIcon);
        setGroupButton.getComponent().setToolTipText("Set Group");
        setGroupButton.getComponent().setOpaque(true);
        setGroupButton.getComponent().setFocusPainted(false);
        setGroupButton.getComponent().setRolloverEnabled(false);
        setGroupButton.getComponent().setContentAreaFilled(false);
        setGroupButton.addEventLink(MousePressedEvent.class, this, "setGroupEvent");
        setGroupButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        
        LayoutInfo buttonLayout5 = new LayoutInfo(LayoutInfo.EAST,
                LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        Icon gcodeIcon = ThemeManager.getIcon("gcode_small_24");
        gcodeButton = new BButton(gcodeIcon);
        gcodeButton.getComponent().setToolTipText("Generate GCode");
        gcodeButton.getComponent().setOpaque(true);
        gcodeButton.getComponent().setFocusPainted(false);
        gcodeButton.getComponent().setRolloverEnabled(false);
        gcodeButton.getComponent().setContentAreaFilled(false);
        gcodeButton.addEventLink(MousePressedEvent.class, this, "gcodeEvent");
        gcodeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));


        LayoutInfo buttonLayout6 = new LayoutInfo(LayoutInfo.EAST,
                LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        Icon toggleMirrorIcon = ThemeManager.getIcon("toggle_mirror_small_24");
        toggleMirrorButton = new BButton(toggleMirrorIcon);
        toggleMirrorButton.getComponent().setToolTipText("Toggle Mirror Object Visibility");
        toggleMirrorButton.getComponent().setOpaque(true);
        toggleMirrorButton.getComponent().setFocusPainted(false);
        toggleMirrorButton.getComponent().setRolloverEnabled(false);
        toggleMirrorButton.getComponent().setContentAreaFilled(false);
        toggleMirrorButton.addEventLink(MousePressedEvent.class, this, "toggleMirrorEvent");
        toggleMirrorButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));


        LayoutInfo buttonLayout7 = new LayoutInfo(LayoutInfo.EAST,
                LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        Icon alignIcon = ThemeManager.getIcon("align_small_24");
        alignButton = new BButton(alignIcon);
        alignButton.getComponent().setToolTipText("Align Selected Object to Closest");
        alignButton.getComponent().setOpaque(true);
        alignButton.getComponent().setFocusPainted(false);
        alignButton.getComponent().setRolloverEnabled(false);
        alignButton.getComponent().setContentAreaFilled(false);
        alignButton.addEventLink(MousePressedEvent.class, this, "alignEvent");
        alignButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));

        LayoutInfo buttonLayout8 = new LayoutInfo(LayoutInfo.EAST,
                LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        Icon reloadIcon = ThemeManager.getIcon("reload_small_24");
        reloadButton = new BButton(reloadIcon);
        reloadButton.getComponent().setToolTipText("Reload Scene");
        reloadButton.getComponent().setOpaque(true);
        reloadButton.getComponent().setFocusPainted(false);
        reloadButton.getComponent().setRolloverEnabled(false);
        reloadButton.getComponent().setContentAreaFilled(false);
        reloadButton.addEventLink(MousePressedEvent.class, this, "reloadEvent");
        // The 9-pixel right inset matches the wider left inset on the focus button.
        reloadButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 9));


        LayoutInfo buttonLayout11 = new LayoutInfo(LayoutInfo.EAST,
        		LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
        BLabel lengthLabel = new BLabel("Length");
		// The field starts with the text "0" and 10 columns. The preferred size set just below
		// overrides the width those columns would give.
		BTextField lengthTextField = new BTextField("0", 10);
        JTextField lengthTextFieldComponent = (JTextField)lengthTextField.getComponent();
        lengthTextFieldComponent.setPreferredSize(new Dimension(40, 24));
    	// Pressing Enter in the length field only prints a line to standard output; its value is
    	// not read anywhere in this class.
    	Action lengthFieldAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				System.out.println("length Field: action");
			}			
		};
    			
		lengthTextFieldComponent.addActionListener(lengthFieldAction);
    	
		// The initial text "Search" serves as the placeholder, and the focus listener below
		// compares against it.
		BTextField searchBar = new BTextField("Search", 26);
		JTextField tf = (JTextField)searchBar.getComponent();
        // A fixed 120x32 preferred size keeps the field's width independent of its 26-column
        // setting.
        tf.setPreferredSize(new Dimension(120, 32));
        
        // Show "Search" as placeholder text while the field is empty and unfocused
        tf.addFocusListener(new FocusListener(){

			@Override
			public void focusGained(FocusEvent e) {
				if(tf.getText().equals("Search"))
			    {
			        tf.setText("");
			    }
				
			}

			@Override
			public void focusLost(FocusEvent e) {
                if(tf.getText().equals(""))
                {
                    tf.setText("Search");
                }

			}
        	
        });
    	
		// Pressing Enter in the search field clears it. The clear fires removeUpdate on the
		// listener below and, on the next focus loss, the placeholder returns.
		Action action = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {				
				tf.setText("");
				
			}
			
		};
		
		tf.addActionListener(action);
		// Inserts and removals call searchSelect, and so do the placeholder swaps done by the
		// focus listener. For example, focusing a field that shows "Search" runs setText(""),
		// which fires removeUpdate. changedUpdate reports only attribute changes, which a plain
		// text field does not produce.
		DocumentListener dl = new DocumentListener() {
		      @Override
		      public void insertUpdate(DocumentEvent e) {
		        searchSelect();
		      }
		      @Override
		      public void removeUpdate(DocumentEvent e) {
		        searchSelect();
		      }
		      @Override
		      public void changedUpdate(DocumentEvent e) {
		      }
		      public void searchSelect(){
		      }
    		};
    		tf.getDocument().addDocumentListener(dl);
		

        // Repainting after all the add calls makes the new buttons appear without waiting for
        // another paint request.
        componentPanel.repaint();
	}
	

	public void reloadControls()
	{
		LayoutInfo lil = new LayoutInfo(LayoutInfo.EAST,
                LayoutInfo.NONE, new Insets(0, 0, 0, 0), null);
		List<BWidget> fChildren = new Vector<BWidget>();
		
		
	}
	
	/**
	 * Call after changing the bar's children. invalidate marks this panel stale, validate lays it
	 * out now, revalidate queues a layout pass up the container tree, and repaint schedules a
	 * redraw.
	 */
	public void pack()
	{
		JPanel componentPanel = (JPanel)getComponent();
		
		componentPanel.invalidate();
		componentPanel.validate();
		componentPanel.revalidate();
		componentPanel.repaint();
		double ww = this.getPreferredSize().getWidth();
	}
	

	public void setColorEvent()
	{
		
	}
	
	public void showInTreeEvent()
	{
		//do nothing
	}
	
	public void saveEvent()
	{
		//do nothing
		
	}
	
	/**
	 * Runs on mouse press. It asks the editor to frame the current view with its camera.
	 */
	public void focusEvent()
	{
		if(window instanceof TriMeshEditorWindow)
		{
			TriMeshEditorWindow tmew = ((TriMeshEditorWindow)window);
			tmew.frameCurrentViewWithCamera();
		}
		
	}
	
	
	
	/**
	 * Receives the click that follows the press, so for one click it runs after focusEvent has
	 * already framed the view.
	 */
	public void focusClickedEvent(MouseClickedEvent event)
	{
		event.getWidget();
	}
	
	/**
	 * Forwards to the editor's addPoint. The instanceof guard makes this a no-op for any other
	 * kind of window, the same as in the handlers below.
	 */
	public void addPointEvent()
	{
		if(window instanceof TriMeshEditorWindow)
		{
			TriMeshEditorWindow tmew = ((TriMeshEditorWindow)window);
			tmew.addPoint();
		}
	}
	/**
	 * Forwards to conformSelectionToCurve on the editor.
	 */
	public void conformToCurveEvent()
	{
		if(window instanceof TriMeshEditorWindow)
		{
			TriMeshEditorWindow tmew = ((TriMeshEditorWindow)window);
			tmew.conformSelectionToCurve();
		}
		
	}
	
	/**
	 * Only prints a message to standard output; no button in init is linked to this name.
	 */
	public void snapToODEvent()
	{
		System.out.println("Not Implemented. ");
		
	}
	
	/**
	 * Needs tmew.info to be non-null. When the edited object is not a TriangleMesh, nothing
	 * happens.
	 */
	public void meshAngleEvent()
	{
		if(window instanceof TriMeshEditorWindow)
		{
			TriMeshEditorWindow tmew = ((TriMeshEditorWindow)window);
			ObjectInfo info = tmew.info;
			if(info.getObject() instanceof TriangleMesh)
			{
				TriangleMesh tm = (TriangleMesh)info.getObject();
				// The toggle is called on the TriangleMesh class rather than on tm, so the setting
				// is not tied to this one mesh instance. The repaint after it shows the change at
				// once, without waiting for another view update.
				TriangleMesh.toggleDisplayEdgeAngles();
				tmew.getView().repaint();
				
			}
			
		}
	}
	
	public void notchIntersectionEvent()
	{
		//do nothing
		
	}
	public void tabSlotEvent()
	{
		//do nothing
		
	}
	public void notchEndEvent()
	{
		//do nothing
		
	}
	
	public void gcodeEvent()
	{
		//do nothing
		
	}
	
	public void resizeMeshEvent()
	{
		//do nothing
		
	}
	public void setGroupEvent()
	{
	}
	public void snapEvent()
	{
	}
	public void toggleMirrorEvent()
	{
	}
	public void alignEvent()
	{
	}
	public void reloadEvent()
	{
	}
	
	/**
	 * Forwards the trim command to the editor window.
	 */
	public void trimMeshEvent()
	{
		if(this.window instanceof TriMeshEditorWindow)
		{
			TriMeshEditorWindow tmew = ((TriMeshEditorWindow)window);
			tmew.trimMesh();
		}
		
	}
	
	/**
	 * Asks the editor to extend its current selection.
	 */
	public void selectionExtendMeshEvent()
	{
		if(this.window instanceof TriMeshEditorWindow)
		{
			TriMeshEditorWindow smew = ((TriMeshEditorWindow)window);
			smew.selectionExtend();
			
		}
	}
	
	/**
	 * Asks the editor to fill mesh faces.
	 */
	public void fillMeshEvent()
	{
		if(this.window instanceof TriMeshEditorWindow)
		{
			TriMeshEditorWindow smew = ((TriMeshEditorWindow)window);
			smew.fillMeshFaces();
			
		}
		
	}
	
	/**
	 * Passes the simplify button's press to the editor's simplifySimpleCommand.
	 */
	public void simplifyEvent()
	{
	     if(this.window instanceof TriMeshEditorWindow)
	     {
	          TriMeshEditorWindow tmew = ((TriMeshEditorWindow)window);
	          tmew.simplifySimpleCommand();
	     }
	      
	}
	
	/**
	 * Passes the subdivide button's press to the editor's subdivideCommand.
	 */
	public void subdivideEvent()
	{
         if(this.window instanceof TriMeshEditorWindow)
         {
            ((TriMeshEditorWindow)window).subdivideCommand();
         }
         
	}
	
	/**
	 * Passes the equalize button's press to the editor's equalizeSelectionCommand.
	 */
	public void equalizeSelectionEvent()
	{
		if(this.window instanceof TriMeshEditorWindow)
		{
			TriMeshEditorWindow tmew = ((TriMeshEditorWindow)window);
			tmew.equalizeSelectionCommand();
		}	
		
	}

	
}
