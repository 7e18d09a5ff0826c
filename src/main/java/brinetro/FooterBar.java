package brinetro;

import brinetro.dialogs.SetTabSlotWidthDialog;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Bolt;
import brinetro.object.Curve;
import brinetro.object.Mesh;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.object.SquareTube;
import brinetro.object.TriangleMesh;
import brinetro.ui.ThemeManager;

import buoy.event.MousePressedEvent;
import buoy.widget.BButton;
import buoy.widget.BTextField;
import buoy.widget.LayoutInfo;
import buoy.widget.RowContainer;
import buoy.widget.Widget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The FooterBar displays dynamic buttons below the canvas/viewport for context-sensitive actions.
 * Buttons are shown/hidden based on the current scene selection and object types.
 * PERFORMANCE: Uses state hashing to skip unnecessary UI updates when scene state hasn't changed.
 */
public class FooterBar extends RowContainer
{  
  // Reference to main application window
  ADSWindow window;
  
  // Footer bar button references, 
  // Each button appears based on selected object(s) type
  
  private BButton saveButton; // Save scene to reflect changes since last save
  private BButton focusButton; // Focus view on the selected objects
  private BButton showInTreeButton; // Expand list to show slected objects
  private BButton snapButton; // Snap selected curve or mesh to curves
  private BButton notchIntersectionButton; // Cut an angled notch for this tube
  private BButton tabSlotButton; // Create Tab and Slot features in a notch
  private BButton notchEndButton; // Adds a notch to end of round or square tube
  private BButton gcodeButton; // Generate GCode
  private BButton filesButton; // Opens files folder for saved exports
  private BButton setColorButton; // Adjust the color for an object
  private BButton resizeButton; // Resizes a spline mesh
  private BButton joinMeshesButton; // Joins the selected meshes
  private BButton joinCurvesButton; // Join two straight or curved tubes end to end
  private BButton weldJointButton; // Welds a joint between 2 tubes together
  private BButton toggleMirrorButton; // Turns on/off mirror object
  private BButton toggleShowAxesButton; // Toggles show xyz lines
  private BButton toggleShowGridButton; // Toggles show reference grid
  private BButton alignButton; // Aligns selected object to the closest one
  private BButton trimMeshButton; // Will open trim mesh process
  private BButton underlayMeshButton; // Underlay selected spline mesh
  private BButton reloadButton; // Reload the scene
  private BButton setGroupButton; // Manually set an objects group without drag n drop
  private BButton setCircleDiameterButton; // Set a value for currently selected circle
  private BButton setSquareSizeButton; // Prompt for size to adjust square shape
  private BButton contourTraceButton; // Projects and traces the conture on current objects
  private BButton tubeBendMarkersButton; // Generate bend markers for current tube
  private BButton tubePieCutsButton; // Pie cuts for bending the current tube
  private BButton createTabPlateButton; // Generate connecting plate for a tube and a bolt
  private BButton createFlangePlateButton; // Generate connecting flange plate on two tubes
  private BButton flattenButton; // Flattens a curve plate to 2D
  private BButton mergeNotchButton; // Merges notches at an intersection
  private BButton perforateNotchButton; // Perforates the selected notch

  private BTextField searchBar;

  // Layout configurations for button placement
  private LayoutInfo buttonLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
  /**
   * Right and center layouts use 1px side insets, and the button layout uses a 5px right inset.
   */
  private LayoutInfo rightLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 1, 0, 1), null);
  private LayoutInfo centerLayout = new LayoutInfo(LayoutInfo.CENTER, LayoutInfo.NONE, new Insets(0, 1, 0, 1), null);
  
  // ── Dynamic button visibility ──────────────────────────────────────────────────────────── //

  private String stateHash  = null;  // Hash of last scene state to detect changes
  /**
   * Set only while reloadControls is rebuilding the button set.
   */
  protected boolean busy = false;  // Prevents concurrent reloadControls() calls
   
  // Popup menu state for notch, bend marker and tab slot options
  private static boolean notchIntersectionPopupOpen = false;
  /**
   * Static, so the choice is shared by every footer bar and kept for the life of the program.
   */
  private static int notchIntersectionTypeSelection = 0; // 0=Angle, 1=Angle Multiple, 2=Inner, 3=Outer
  private static boolean bendMarkerPopupOpen = false; 
  /**
   * Static like the notch choice. Only tubeBendMarkersEvent reads it.
   */
  private static int bendMarkerTypeSelection = 0; // 0-3 = Pierce Single, Pierce Dual, Engrave Single, Engrave Dual
  private static boolean tabSlotPopupOpen = false; 
  
  public FooterBar(ADSWindow window)
  {
    // The window must be set before init, because the search listener and the event handlers all
    // go through it.
    this.window = window;
    init();
  }
  
  public void init()
  {

    // ── Initialize FooterBar layout ────────────────────────────────────────────────────────────── //
    
    setDefaultLayout(centerLayout);
    JPanel componentPanel = getComponent();
    // FlowLayout with 1px horizontal and 0px vertical gaps keeps the buttons tight. Hidden buttons
    // take no space, so the visible set stays centred.
    FlowLayout layout = new FlowLayout(FlowLayout.CENTER, 1, 0);
    layout.setAlignOnBaseline(true); // Align to SearchBar field height
    componentPanel.setLayout(layout);
    componentPanel.setOpaque(true);
    componentPanel.setDoubleBuffered(true);
    // Background is set opaque so that the transparent buttons, with content area fill turned off,
    // show this grey behind them.
    componentPanel.setBackground(new Color(233, 233, 233));
    
    int topAlign = 0;
    int leftAlign = 50;
    int botAlign = 2;
    int rightAlign = 0;
    // The 50px left inset and 2px bottom inset are taken out of the space the buttons have.
    this.getComponent().setBorder(BorderFactory.createEmptyBorder(topAlign, leftAlign, botAlign, rightAlign));
    // Preferred size 400x80. The FlowLayout still wraps buttons inside whatever width the bar is
    // given.
    this.getComponent().setPreferredSize(new Dimension(400, 80));

    // Left-side button group ────────────────────────────────────────────────────────────────────────── //
    componentPanel.setBackground(new Color(233, 233, 233));
    
    // Save button
    Icon saveIcon = ThemeManager.getIcon("save_small_24");
    saveButton = new BButton(saveIcon);
    saveButton.getComponent().setToolTipText("Save");
    saveButton.getComponent().setOpaque(true);
    saveButton.getComponent().setFocusPainted(false);
    saveButton.getComponent().setRolloverEnabled(false);
    saveButton.getComponent().setContentAreaFilled(false);
    // Handlers are linked by method name through Buoy, so renaming an event method breaks its
    // button without a compile error.
    saveButton.addEventLink(MousePressedEvent.class, this, "saveEvent");
    //Reduce width of save button to push all other buttons closer
    saveButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(saveButton, centerLayout);
  
    // Focus button
    Icon folderIcon = ThemeManager.getIcon("focus_small_24");
    focusButton = new BButton(folderIcon);
    focusButton.getComponent().setToolTipText("Focus");
    focusButton.getComponent().setOpaque(true);
    // Focus painting and rollover are turned off on every footer button so that only the icon is
    // drawn.
    focusButton.getComponent().setFocusPainted(false);
    focusButton.getComponent().setRolloverEnabled(false);
    focusButton.getComponent().setContentAreaFilled(false);
    focusButton.addEventLink(MousePressedEvent.class, this, "focusEvent");
    //Reduce width of focus button to push all other buttons closer
    focusButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(focusButton, centerLayout);
  
    // Show In Tree button
    Icon showInTreeIcon = ThemeManager.getIcon("show_in_tree_24");
    showInTreeButton = new BButton(showInTreeIcon);
    showInTreeButton.getComponent().setToolTipText("Show in List");
    showInTreeButton.getComponent().setOpaque(true);
    showInTreeButton.getComponent().setFocusPainted(false);
    showInTreeButton.getComponent().setRolloverEnabled(false);
    showInTreeButton.getComponent().setContentAreaFilled(false);
    showInTreeButton.addEventLink(MousePressedEvent.class, this, "showInTreeEvent");
    //Reduce width of showInTree button to push all other buttons closer
    showInTreeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(showInTreeButton, centerLayout);
  
    // Set Color button
    Icon setColorIcon = ThemeManager.getIcon("color_small_24");
    setColorButton = new BButton(setColorIcon);
    setColorButton.getComponent().setToolTipText("Set Color");
    setColorButton.getComponent().setOpaque(true);
    setColorButton.getComponent().setFocusPainted(false);
    setColorButton.getComponent().setRolloverEnabled(false);
    setColorButton.getComponent().setContentAreaFilled(false);
    setColorButton.addEventLink(MousePressedEvent.class, this, "setColorEvent");
    //Reduce width of setColor button to push all other buttons closer
    setColorButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(setColorButton, centerLayout);

    // Snap To button (conform mesh to curves)
    Icon snapIcon = ThemeManager.getIcon("snap_small_24");
    snapButton = new BButton(snapIcon);
    snapButton.getComponent().setToolTipText("Snap To");
    snapButton.getComponent().setOpaque(true);
    snapButton.getComponent().setFocusPainted(false);
    snapButton.getComponent().setRolloverEnabled(false);
    snapButton.getComponent().setContentAreaFilled(false);
    snapButton.addEventLink(MousePressedEvent.class, this, "snapEvent");
    //Reduce width of snapTo button to push all other buttons closer
    snapButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(snapButton, centerLayout);

    // Notch Intersection button with dropdown for notch type selection
    Icon notchIntersectionIcon = ThemeManager.getIcon("notch_intersection_small_24");
    notchIntersectionButton = new BButton(notchIntersectionIcon);
    notchIntersectionButton.getComponent().setToolTipText("Notch Intersection");
    notchIntersectionButton.getComponent().setOpaque(true);
    notchIntersectionButton.getComponent().setFocusPainted(false);
    notchIntersectionButton.getComponent().setRolloverEnabled(false);
    notchIntersectionButton.getComponent().setContentAreaFilled(false);
    notchIntersectionButton.addEventLink(MousePressedEvent.class, this, "notchIntersectionEvent");
    // Attaches the hover menu that sets which notch command a click on this button runs.
    createTubeNotchIntersection(notchIntersectionButton.getComponent());
    notchIntersectionButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(notchIntersectionButton, centerLayout);
    
    // Tab and Slot button
    Icon tabSlotIcon = ThemeManager.getIcon("tab_slot_small_24");
    tabSlotButton = new BButton(tabSlotIcon);
    tabSlotButton.getComponent().setToolTipText("Generate Tab and Slots");
    tabSlotButton.getComponent().setOpaque(true);
    tabSlotButton.getComponent().setFocusPainted(false);
    tabSlotButton.getComponent().setRolloverEnabled(false);
    tabSlotButton.getComponent().setContentAreaFilled(false);
    tabSlotButton.addEventLink(MousePressedEvent.class, this, "tabSlotEvent");
    tabSlotButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    // Attaches the hover menu with the tab width option. A click on the button itself runs the tab
    // command.
    createTabSlotOptionsPopup(tabSlotButton.getComponent());
    this.add(tabSlotButton, centerLayout);

    // Merge Notch Intersection button - visible when 2 curves are selected
    Icon mergeNotchIcon = ThemeManager.getIcon("merge_notch_24");
    mergeNotchButton = new BButton(mergeNotchIcon);
    mergeNotchButton.getComponent().setToolTipText("Merge Notches at Intersection");
    mergeNotchButton.getComponent().setOpaque(true);
    mergeNotchButton.getComponent().setFocusPainted(false);
    mergeNotchButton.getComponent().setRolloverEnabled(false);
    mergeNotchButton.getComponent().setContentAreaFilled(false);
    mergeNotchButton.addEventLink(MousePressedEvent.class, this, "mergeNotchIntersectionEvent");
    mergeNotchButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(mergeNotchButton, centerLayout);

    // Perforate Notch button - visible when a single notch cut is selected
    Icon perforateNotchIcon = ThemeManager.getIcon("perforate_notch_2_24");
    perforateNotchButton = new BButton(perforateNotchIcon);
    perforateNotchButton.getComponent().setToolTipText("Perforate Notch");
    perforateNotchButton.getComponent().setOpaque(true);
    perforateNotchButton.getComponent().setFocusPainted(false);
    perforateNotchButton.getComponent().setRolloverEnabled(false);
    perforateNotchButton.getComponent().setContentAreaFilled(false);
    perforateNotchButton.addEventLink(MousePressedEvent.class, this, "perforateNotchEvent");
    perforateNotchButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(perforateNotchButton, centerLayout);
    
    // Notch Ends button - adds notch to ends of round or square tube
    Icon notchEndIcon = ThemeManager.getIcon("notch_end_small_24");
    notchEndButton = new BButton(notchEndIcon);
    notchEndButton.getComponent().setToolTipText("Notch Ends");
    notchEndButton.getComponent().setOpaque(true);
    notchEndButton.getComponent().setFocusPainted(false);
    notchEndButton.getComponent().setRolloverEnabled(false);
    notchEndButton.getComponent().setContentAreaFilled(false);
    notchEndButton.addEventLink(MousePressedEvent.class, this, "notchEndEvent");
    notchEndButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(notchEndButton, centerLayout);
    
    // Tube Bend Markers button with popup for marker type selection
    Icon tubeBendMarkersIcon = ThemeManager.getIcon("tube_bend_markers_24");
    tubeBendMarkersButton = new BButton(tubeBendMarkersIcon);
    tubeBendMarkersButton.getComponent().setToolTipText("Bend Markers");
    tubeBendMarkersButton.getComponent().setOpaque(true);
    tubeBendMarkersButton.getComponent().setFocusPainted(false);
    tubeBendMarkersButton.getComponent().setRolloverEnabled(false);
    tubeBendMarkersButton.getComponent().setContentAreaFilled(false);
    tubeBendMarkersButton.addEventLink(MousePressedEvent.class, this, "tubeBendMarkersEvent");
    // Attaches the hover menu that sets which marker type a click on this button runs.
    createBendMarkerOptionsPopup(tubeBendMarkersButton.getComponent());
    tubeBendMarkersButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(tubeBendMarkersButton, centerLayout);
    
    // Tube Pie Cuts button - notches a bent tube as pie cuts
    Icon tubePieCutsIcon = ThemeManager.getIcon("tube_pie_cuts_24");
    tubePieCutsButton = new BButton(tubePieCutsIcon);
    tubePieCutsButton.getComponent().setToolTipText("Pie Cuts");
    tubePieCutsButton.getComponent().setOpaque(true);
    tubePieCutsButton.getComponent().setFocusPainted(false);
    tubePieCutsButton.getComponent().setRolloverEnabled(false);
    tubePieCutsButton.getComponent().setContentAreaFilled(false);
    tubePieCutsButton.addEventLink(MousePressedEvent.class, this, "tubePieCutsEvent");
    tubePieCutsButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(tubePieCutsButton, centerLayout);
    
    // Create Tab Plate button - visible when an ArcObject tube and a Bolt are selected
    Icon createTabPlateIcon = ThemeManager.getIcon("create_plate_24");
    createTabPlateButton = new BButton(createTabPlateIcon);
    createTabPlateButton.getComponent().setToolTipText("Create Tab Plate");
    createTabPlateButton.getComponent().setOpaque(true);
    createTabPlateButton.getComponent().setFocusPainted(false);
    createTabPlateButton.getComponent().setRolloverEnabled(false);
    createTabPlateButton.getComponent().setContentAreaFilled(false);
    createTabPlateButton.addEventLink(MousePressedEvent.class, this, "createTabPlateEvent");
    createTabPlateButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(createTabPlateButton, centerLayout);
    
    // Create Flange Plate button - visible when 2 ArcObject tubes are selected
    Icon createFlangePlateIcon = ThemeManager.getIcon("create_flange_plate_24");
    createFlangePlateButton = new BButton(createFlangePlateIcon);
    createFlangePlateButton.getComponent().setToolTipText("Create Flange Plate");
    createFlangePlateButton.getComponent().setOpaque(true);
    createFlangePlateButton.getComponent().setFocusPainted(false);
    createFlangePlateButton.getComponent().setRolloverEnabled(false);
    createFlangePlateButton.getComponent().setContentAreaFilled(false);
    createFlangePlateButton.addEventLink(MousePressedEvent.class, this, "createFlangePlateEvent");
    createFlangePlateButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(createFlangePlateButton, centerLayout);
    
    // Flatten button - exposes the flatten curve plate command
    Icon flattenButtonIcon = ThemeManager.getIcon("flatten_24");
    flattenButton = new BButton(flattenButtonIcon);
    flattenButton.getComponent().setToolTipText("Flatten");
    flattenButton.getComponent().setOpaque(true);
    flattenButton.getComponent().setFocusPainted(false);
    flattenButton.getComponent().setRolloverEnabled(false);
    flattenButton.getComponent().setContentAreaFilled(false);
    flattenButton.addEventLink(MousePressedEvent.class, this, "flattenPlateEvent");
    flattenButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(flattenButton, centerLayout);

    // Resize button
    Icon resizeIcon = ThemeManager.getIcon("resize_24");
    resizeButton = new BButton(resizeIcon);
    resizeButton.getComponent().setToolTipText("Resize");
    resizeButton.getComponent().setOpaque(true);
    resizeButton.getComponent().setFocusPainted(false);
    resizeButton.getComponent().setRolloverEnabled(false);
    resizeButton.getComponent().setContentAreaFilled(false);
    resizeButton.addEventLink(MousePressedEvent.class, this, "resizeMeshEvent");
    //Reduce width of resize button to push all other buttons closer
    resizeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(resizeButton, centerLayout);
    
    // Join Meshes button - visible when 2+ meshes selected (not curves)
    Icon joinMeshesIcon = ThemeManager.getIcon("join_meshes_24");
    joinMeshesButton = new BButton(joinMeshesIcon);
    joinMeshesButton.getComponent().setToolTipText("Join Meshes");
    joinMeshesButton.getComponent().setOpaque(true);
    joinMeshesButton.getComponent().setFocusPainted(false);
    joinMeshesButton.getComponent().setRolloverEnabled(false);
    joinMeshesButton.getComponent().setContentAreaFilled(false);
    joinMeshesButton.addEventLink(MousePressedEvent.class, this, "joinMeshesEvent");
    //Reduce width of joinmeshes button to push all other buttons closer
    joinMeshesButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(joinMeshesButton, centerLayout);
    
    // Join Tude Curves + Arc button, join two straight or curved tubes together end to end
    Icon joinCurvesIcon = ThemeManager.getIcon("join_curves_24");
    joinCurvesButton = new BButton(joinCurvesIcon);
    joinCurvesButton.getComponent().setToolTipText("Join Curve + Arc Tube");
    joinCurvesButton.getComponent().setOpaque(true);
    joinCurvesButton.getComponent().setFocusPainted(false);
    joinCurvesButton.getComponent().setRolloverEnabled(false);
    joinCurvesButton.getComponent().setContentAreaFilled(false);
    joinCurvesButton.addEventLink(MousePressedEvent.class, this, "joinCurvesEvent");
    //Reduce width of joinCurves button to push all other buttons closer
    joinCurvesButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(joinCurvesButton, centerLayout);
     
    // Weld Joint button - welds tube ends together
    Icon weldJointIcon = ThemeManager.getIcon("weld_joint_24");
    weldJointButton = new BButton(weldJointIcon);
    weldJointButton.getComponent().setToolTipText("Weld Joint");
    weldJointButton.getComponent().setOpaque(true);
    weldJointButton.getComponent().setFocusPainted(false);
    weldJointButton.getComponent().setRolloverEnabled(false);
    weldJointButton.getComponent().setContentAreaFilled(false);
    weldJointButton.addEventLink(MousePressedEvent.class, this, "weldJointEvent");
    //Reduce width of weld joint button to push all other buttons closer
    weldJointButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(weldJointButton, centerLayout);

    // Set Group button - set the group of the selected objects
    Icon setGroupIcon = ThemeManager.getIcon("set_group_small_24");
    setGroupButton = new BButton(setGroupIcon);
    setGroupButton.getComponent().setToolTipText("Set Group");
    setGroupButton.getComponent().setOpaque(true);
    setGroupButton.getComponent().setFocusPainted(false);
    setGroupButton.getComponent().setRolloverEnabled(false);
    setGroupButton.getComponent().setContentAreaFilled(false);
    setGroupButton.addEventLink(MousePressedEvent.class, this, "setGroupEvent");
    setGroupButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(setGroupButton, centerLayout);
      
    // GCode export button
    Icon gcodeIcon = ThemeManager.getIcon("gcode_small_24");
    gcodeButton = new BButton(gcodeIcon);
    gcodeButton.getComponent().setToolTipText("Generate GCode");
    gcodeButton.getComponent().setOpaque(true);
    gcodeButton.getComponent().setFocusPainted(false);
    gcodeButton.getComponent().setRolloverEnabled(false);
    gcodeButton.getComponent().setContentAreaFilled(false);
    gcodeButton.addEventLink(MousePressedEvent.class, this, "gcodeEvent");
    gcodeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(gcodeButton, centerLayout);
    
    // Files folder button
    Icon filesIcon = ThemeManager.getIcon("files_24");
    filesButton = new BButton(filesIcon);
    filesButton.getComponent().setToolTipText("Files");
    filesButton.getComponent().setOpaque(true);
    filesButton.getComponent().setFocusPainted(false);
    filesButton.getComponent().setRolloverEnabled(false);
    filesButton.getComponent().setContentAreaFilled(false);
    filesButton.addEventLink(MousePressedEvent.class, this, "filesEvent");
    filesButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(filesButton, centerLayout);
    
    // Mirror button to toggle visibility of mirrored object
    Icon toggleMirrorIcon = ThemeManager.getIcon("toggle_mirror_small_24");
    toggleMirrorButton = new BButton(toggleMirrorIcon);
    toggleMirrorButton.getComponent().setToolTipText("Toggle Mirror Object Visibility");
    toggleMirrorButton.getComponent().setOpaque(true);
    toggleMirrorButton.getComponent().setFocusPainted(false);
    toggleMirrorButton.getComponent().setRolloverEnabled(false);
    toggleMirrorButton.getComponent().setContentAreaFilled(false);
    toggleMirrorButton.addEventLink(MousePressedEvent.class, this, "toggleMirrorEvent");
    toggleMirrorButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(toggleMirrorButton, centerLayout);
      
    // Axes button, show or hide coordinate axes
    Icon toggleShowAxesIcon = ThemeManager.getIcon("show_axes_24");
    toggleShowAxesButton = new BButton(toggleShowAxesIcon);
    toggleShowAxesButton.getComponent().setToolTipText("Toggle Coordinate Axes");
    toggleShowAxesButton.getComponent().setOpaque(true);
    toggleShowAxesButton.getComponent().setFocusPainted(false);
    toggleShowAxesButton.getComponent().setRolloverEnabled(false);
    toggleShowAxesButton.getComponent().setContentAreaFilled(false);
    toggleShowAxesButton.addEventLink(MousePressedEvent.class, this, "toggleShowAxesEvent");
    toggleShowAxesButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(toggleShowAxesButton, centerLayout);
      
    // Show grid button
    Icon toggleShowGridIcon = ThemeManager.getIcon("show_grid_24");
    toggleShowGridButton = new BButton(toggleShowGridIcon);
    toggleShowGridButton.getComponent().setToolTipText("Toggle Grid");
    toggleShowGridButton.getComponent().setOpaque(true);
    toggleShowGridButton.getComponent().setFocusPainted(false);
    toggleShowGridButton.getComponent().setRolloverEnabled(false);
    toggleShowGridButton.getComponent().setContentAreaFilled(false);
    toggleShowGridButton.addEventLink(MousePressedEvent.class, this, "toggleShowGridEvent");
    toggleShowGridButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(toggleShowGridButton, centerLayout);

    // Align button
    Icon alignIcon = ThemeManager.getIcon("align_small_24");
    alignButton = new BButton(alignIcon);
    alignButton.getComponent().setToolTipText("Align Selected Object to Closest");
    alignButton.getComponent().setOpaque(true);
    alignButton.getComponent().setFocusPainted(false);
    alignButton.getComponent().setRolloverEnabled(false);
    alignButton.getComponent().setContentAreaFilled(false);
    alignButton.addEventLink(MousePressedEvent.class, this, "alignEvent");
    alignButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(alignButton, centerLayout);

    // Contour Trace button for projecting lines along surface
    Icon contourTraceIcon = ThemeManager.getIcon("contour_trace_small_24");
    contourTraceButton = new BButton(contourTraceIcon);
    contourTraceButton.getComponent().setToolTipText("Project line to Trace Conour of objects");
    contourTraceButton.getComponent().setOpaque(true);
    contourTraceButton.getComponent().setFocusPainted(false);
    contourTraceButton.getComponent().setRolloverEnabled(false);
    contourTraceButton.getComponent().setContentAreaFilled(false);
    contourTraceButton.addEventLink(MousePressedEvent.class, this, "contourTraceEvent");
    contourTraceButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(contourTraceButton, centerLayout);
        
    // Circle Diameter button
    Icon circleDiameterIcon = ThemeManager.getIcon("circle_diameter_small_24");
    setCircleDiameterButton = new BButton(circleDiameterIcon);
    setCircleDiameterButton.getComponent().setToolTipText("Set circle diameter");
    setCircleDiameterButton.getComponent().setOpaque(true);
    setCircleDiameterButton.getComponent().setFocusPainted(false);
    setCircleDiameterButton.getComponent().setRolloverEnabled(false);
    setCircleDiameterButton.getComponent().setContentAreaFilled(false);
    setCircleDiameterButton.addEventLink(MousePressedEvent.class, this, "circleDiameterEvent");
    setCircleDiameterButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(setCircleDiameterButton, centerLayout);

    // Square Size button
    Icon squareSizeIcon = ThemeManager.getIcon("square_size_small_24");
    setSquareSizeButton = new BButton(squareSizeIcon);
    setSquareSizeButton.getComponent().setToolTipText("Set square shape size");
    setSquareSizeButton.getComponent().setOpaque(true);
    setSquareSizeButton.getComponent().setFocusPainted(false);
    setSquareSizeButton.getComponent().setRolloverEnabled(false);
    setSquareSizeButton.getComponent().setContentAreaFilled(false);
    setSquareSizeButton.addEventLink(MousePressedEvent.class, this, "squareSizeEvent");
    setSquareSizeButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(setSquareSizeButton, centerLayout);
    
    // Trim mesh button thats context sensitive to object types
    Icon trimMeshIcon = ThemeManager.getIcon("trim_24");
    trimMeshButton = new BButton(trimMeshIcon);
    trimMeshButton.getComponent().setToolTipText("Trim");
    trimMeshButton.getComponent().setOpaque(true);
    trimMeshButton.getComponent().setFocusPainted(false);
    trimMeshButton.getComponent().setRolloverEnabled(false);
    trimMeshButton.getComponent().setContentAreaFilled(false);
    trimMeshButton.addEventLink(MousePressedEvent.class, this, "trimMeshEvent");
    trimMeshButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    LayoutInfo deleteLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
    this.add(trimMeshButton, centerLayout);

    // Underlay Mesh button
    Icon underlayMeshIcon = ThemeManager.getIcon("underlay_24");
    underlayMeshButton = new BButton(underlayMeshIcon);
    underlayMeshButton.getComponent().setToolTipText("Underlay Mesh");
    underlayMeshButton.getComponent().setOpaque(true);
    underlayMeshButton.getComponent().setFocusPainted(false);
    underlayMeshButton.getComponent().setRolloverEnabled(false);
    underlayMeshButton.getComponent().setContentAreaFilled(false);
    underlayMeshButton.addEventLink(MousePressedEvent.class, this, "underlayMeshEvent");
    underlayMeshButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    LayoutInfo underlayLayout = new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, new Insets(0, 0, 0, 5), null);
    this.add(underlayMeshButton, centerLayout);

    // Reload Scene button
    Icon reloadIcon = ThemeManager.getIcon("reload_small_24");
    reloadButton = new BButton(reloadIcon);
    reloadButton.getComponent().setToolTipText("Reload Scene");
    reloadButton.getComponent().setOpaque(true);
    reloadButton.getComponent().setFocusPainted(false);
    reloadButton.getComponent().setRolloverEnabled(false);
    reloadButton.getComponent().setContentAreaFilled(false);
    reloadButton.addEventLink(MousePressedEvent.class, this, "reloadEvent");
    reloadButton.getComponent().setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 3));
    this.add(reloadButton, centerLayout);

    // ── Right-side search bar ──────────────────────────────────────────────────────────────────────── //
    // Selects objects whose names match the search text
    searchBar = new BTextField("Search", 16);
    // Listeners below work on the underlying JTextField, because Buoy's wrapper does not give
    // focus or document events directly.
    JTextField tf = searchBar.getComponent();
    //Pad the left of the search field with the footer background color
    Border outer = BorderFactory.createMatteBorder(0, 5, 0, 0, new Color(233, 233, 233));
    // The outer matte border adds 5px of footer grey on the left. The field's own border is kept
    // inside it.
    tf.setBorder(BorderFactory.createCompoundBorder(outer, tf.getBorder()));
    //Voodoo to keep search bar size in line with button height
    if(System.getProperty("os.name").indexOf("Windows") != -1) //Windows
    {
      tf.setPreferredSize(new Dimension(90, 24)); // Match footer button height (24px)
    }else //Other systems
    {
      tf.setPreferredSize(new Dimension(90, 24)); // Match footer button height (24px)
    }
    
    tf.addFocusListener(new FocusListener()
    {
      public void focusGained(FocusEvent e)
      {
        // "Search" doubles as placeholder text. It is cleared on focus so typing starts in an
        // empty field.
        if(tf.getText().equals("Search"))
        {
          tf.setText("");
        }
      }
      
      public void focusLost(FocusEvent e)
      {
        // The placeholder comes back only when the field is left empty, so typed text survives a
        // loss of focus.
        if(tf.getText().equals(""))
        {
          tf.setText("Search");
        }
      }
    });

    Action action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Pressing Enter empties the field, and the document listener then treats that as an empty
        // search.
        tf.setText("");
      }
    };
    
    // Uses the same Action instance that clears the field on Enter.
    tf.addActionListener(action);

    // Watch for text changes in search bar and auto-select matching objects
    DocumentListener dl = new DocumentListener()
    {
        public void insertUpdate(DocumentEvent e)
        {
          searchSelect();
        }

        public void removeUpdate(DocumentEvent e)
        {
          searchSelect();
        }

        // Attribute-only changes do not alter the text, so no search runs for them.
        public void changedUpdate(DocumentEvent e)
        {
        }
        
        // Selects every object whose name matches the field text. A search with no match, or an
        // empty field, clears the selection.
        public void searchSelect()
        {
          if(window != null)
          {
            // Scans the whole object list in scene order, so the selected indices come out in
            // ascending order.
            Scene scene = window.getScene();
            Vector<ObjectInfo> objects = scene.getObjects();
          
            String searchText = tf.getText();
            // Collected as boxed indices first and then copied to an int array, because
            // setSelection takes int[].
            Vector<Integer> selectedIndexes = new Vector();
          
            for(int i = 0; i < objects.size(); i++)
            {
              ObjectInfo info = objects.elementAt(i);
  
              // Test for the search string
              if(ADSWindow.objectNameMatchesSearch(info.getName(), searchText))
              {
                selectedIndexes.addElement(i);
              }
            }
            
            // Select matching objects and zoom to fit
            if(selectedIndexes.size() > 0 && tf.getText().length() > 1)
            {
              // Selection needs at least one match and more than one typed character, so a single
              // letter never selects anything.
              int[] which = new int[selectedIndexes.size()];
              
              for(int i = 0; i < selectedIndexes.size(); i++)
              {
                which[i] = selectedIndexes.elementAt(i).intValue();
              }
              
              //Select and focus camera on matching objects
              window.frameCurrentViewWithCamera();
              // Replaces the current selection with every matching object, not only the first
              // match.
              window.setSelection(which);
              window.updateImage();
            }
            
            // A search with no match clears the selection even for one-character text.
            if(selectedIndexes.size() == 0)
            {
              window.clearSelection();
            }
              
            // An emptied field clears the selection and reframes the view.
            if(tf.getText().length() == 0)
            {
              window.clearSelection();
              window.frameCurrentViewWithCamera();
            }
          }
          
        }
      };
      
      // The listener is attached to the field's document, so every insert or removal, typed or set
      // in code, reruns the search.
      tf.getDocument().addDocumentListener(dl);
    
    //Add controls
    this.add(searchBar, centerLayout);
  }

  /**
   * Unforced form. It rebuilds only when the state string has changed since the last unforced
   * call.
   */
  public void reloadControls(){ reloadControls(false); }

  // Re-evaluates which buttons to show based on the current selection
  public void reloadControls(boolean force)
  {
    // Rebuilds the footer in place: every button is hidden first and then each one whose rule
    // matches is shown again. Most rules look only at the first selected object. The rules for two
    // objects read elements 0 and 1 in their selection order.
    FooterBar footerBar = this;

    Scene scene = window.getScene();
    Vector<ObjectInfo> objects = scene.getObjects();
    
    // Leave the controls alone while the search field is being used
    if(searchBar.getComponent().hasFocus())
    {
      // While the search field has focus the rebuild is skipped, so hiding buttons and relaying
      // out the bar does not run under the user's typing. The state string is not updated on this
      // path, so the next unforced call after focus leaves still compares against the older value.
      return;
    }
    
    // force == true skips the state comparison entirely. Callers use it when something outside the
    // selection rules changed and the bar has to be redrawn regardless.
    if(force == false)
    {
      String currStateHash = footerBar.getState();
      
      // The hash check runs before the busy check, so an unforced call records the new state
      // string even when it then returns early because a rebuild is already running.
      if(footerBar.stateHash != null && footerBar.stateHash.equals(currStateHash))
      {
        return; // nothing new here...
      }
      
      footerBar.stateHash = currStateHash;
    }
  
    // Re-entry guard. It stays set for the whole rebuild and is cleared only after the relayout at
    // the end.
    if(footerBar.busy) return; 
    
    footerBar.busy = true;
  
    int[] selection = scene.getSelection();
    
    Vector<ObjectInfo> selectedObjects = new Vector();
    
    for(int i = 0; i < selection.length; i++)
    {
      // Selection entries are indices into the scene's object list, so each one must be a valid
      // index into objects.
      ObjectInfo info = objects.elementAt(selection[i]);
      selectedObjects.addElement(info);
    }

    // Hide all buttons, then show the ones that apply
    int controlCount = footerBar.getChildCount();
    // Walks the children from last to first and hides only BButton children. The search field is
    // skipped here and set visible again at the end.
    for(int i = controlCount - 1; i >= 0; i--)
    {
      Widget widget = footerBar.getChild(i); 
      if(widget != searchBar)
      {
        if(widget instanceof BButton) 
        {
          widget.setVisible(false);
        }
      }
    }
  
    // Show save button only when unsaved changes exist
    if(window.isModified()){ saveButton.setVisible(true); }
    focusButton.setVisible(true);
    
    // Show tree button only when selection exists
    if(selectedObjects.size() > 0)
    { 
      showInTreeButton.setVisible(true);
    }

    // Show set color button only when objects selected
    if(selectedObjects.size() > 0)
    {   
      setColorButton.setVisible(true);
    }

    // Show conform to (snap) button when selected object is a mesh
    if(selectedObjects.size() > 0 && selectedObjects.elementAt(0).getObject() instanceof Mesh)
    {
      snapButton.setVisible(true);
    }

    // Show notch intersection button when selected object is an arc
    if(selectedObjects.size() > 0 && selectedObjects.elementAt(0).getObject() instanceof ArcObject)
    {
      notchIntersectionButton.setVisible(true);
    }

    // Show tab and slot button when selected object is a notch curve on an arc tube
    if(selectedObjects.size() > 0 && 
       selectedObjects.elementAt(0).getObject() instanceof Curve && 
       !(selectedObjects.elementAt(0).getObject() instanceof ArcObject) &&
       selectedObjects.elementAt(0).getParent() != null &&
       selectedObjects.elementAt(0).getParent().getObject() instanceof ArcObject)
    {
      tabSlotButton.setVisible(true);
    }
    
    // Show merge notch button when two curves/tubes are selected
    if(selectedObjects.size() > 1 && 
       selectedObjects.elementAt(0).getObject() instanceof Curve && 
       selectedObjects.elementAt(1).getObject() instanceof Curve &&
       !(selectedObjects.elementAt(0).getObject() instanceof ArcObject) &&
       !(selectedObjects.elementAt(1).getObject() instanceof ArcObject))
    {
      mergeNotchButton.setVisible(true);
    }

    // Show perforate notch button when a single notch cut is selected
    if(selectedObjects.size() == 1 && 
       selectedObjects.elementAt(0).getObject() instanceof Curve && 
       selectedObjects.elementAt(0).getParent() != null &&
       selectedObjects.elementAt(0).getParent().getObject() instanceof ArcObject)
    {
      perforateNotchButton.setVisible(true);
    }
    
        // Show notch ends button when arc or square shape is selected
    if(selectedObjects.size() > 0 && 
       (selectedObjects.elementAt(0).getObject() instanceof ArcObject ||
        selectedObjects.elementAt(0).getObject() instanceof SquareTube))
    {
      notchEndButton.setVisible(true);
    }

    // Show tube bend markers button when arc tube is selected (3+ pts)
    if(selectedObjects.size() > 0 && 
       selectedObjects.elementAt(0).getObject() instanceof ArcObject)
    {
      ArcObject arc = (ArcObject) selectedObjects.elementAt(0).getObject();
      Vec3[] verts = arc.getVertexPositions();
      // The arc needs at least three vertices, so a single straight two-point segment does not
      // show the bend marker or pie cut buttons.
      if(verts.length > 2)
      {
        tubeBendMarkersButton.setVisible(true);
        tubePieCutsButton.setVisible(true);
      }
    }
    
    // Show create tab plate button when an ArcObject tube and a Bolt are selected
    if(selectedObjects.size() == 2)
    {
      ArcObject arc = null;
      Bolt bolt = null;
      
      // Arc and bolt may come in either order. Each slot is taken from element 0 first and element
      // 1 only when element 0 is not of that type.
      if(selectedObjects.elementAt(0).getObject() instanceof ArcObject) arc = (ArcObject) selectedObjects.elementAt(0).getObject();
      else if(selectedObjects.elementAt(1).getObject() instanceof ArcObject) arc = (ArcObject) selectedObjects.elementAt(1).getObject();
      
      if(selectedObjects.elementAt(0).getObject() instanceof Bolt) bolt = (Bolt) selectedObjects.elementAt(0).getObject();
      else if(selectedObjects.elementAt(1).getObject() instanceof Bolt) bolt = (Bolt) selectedObjects.elementAt(1).getObject();
      
      // A zero tube diameter keeps the plate button hidden even when an arc and a bolt are both
      // selected.
      if(arc != null && bolt != null && arc.getTubeDiameter() > 0)
      {
        createTabPlateButton.setVisible(true);
      }
    }
    
    // Show create flange plate button when 2 tubes with ArcObject are selected
    if(selectedObjects.size() == 2)
    {
      ArcObject arcA = null;
      ArcObject arcB = null;
      
      if(selectedObjects.elementAt(0).getObject() instanceof ArcObject) arcA = (ArcObject) selectedObjects.elementAt(0).getObject();
      // Both elements must be ArcObjects. Unlike the tab plate rule, order does not matter here
      // only because both slots need the same type.
      if(selectedObjects.elementAt(1).getObject() instanceof ArcObject) arcB = (ArcObject) selectedObjects.elementAt(1).getObject();
      
      // Both tubes need a positive diameter before the flange plate is offered.
      if(arcA != null && arcB != null && arcA.getTubeDiameter() > 0 && arcB.getTubeDiameter() > 0)
      {
        createFlangePlateButton.setVisible(true);
      }
    }
    
    // Show flatten button when the first selected object is a closed metal plate
    if(selectedObjects.size() > 0 &&
       selectedObjects.elementAt(0).getObject() instanceof Curve && 
       ((Curve)selectedObjects.elementAt(0).getObject()).isClosed() &&
       ((Curve)selectedObjects.elementAt(0).getObject()).getPlateMaterialThickness() > 0
       )
    {
      flattenButton.setVisible(true);
    }
    
    // Show resize button when selected object is a spline mesh
    if(selectedObjects.size() > 0 && selectedObjects.elementAt(0).getObject() instanceof SplineMesh)
    {
      resizeButton.setVisible(true);
    }

    // Show join meshes button when 2+ meshes are selected (not curves)
    if(selectedObjects.size() > 1 && 
       selectedObjects.elementAt(0).getObject() instanceof Mesh && 
       !(selectedObjects.elementAt(0).getObject() instanceof Curve))
    {
      joinMeshesButton.setVisible(true);
    }
    
        // Show join tubes button when 2 tubes are selected
    if(selectedObjects.size() == 2 && 
       selectedObjects.elementAt(0).getObject() instanceof Curve && 
       selectedObjects.elementAt(1).getObject() instanceof Curve)
    {
      joinCurvesButton.setVisible(true);
      weldJointButton.setVisible(true);
    }
    
    // Group button is visible when anything is selected to move/copy into a group
    if(selectedObjects.size() > 0)
    {
      setGroupButton.setVisible(true);
    }

    // GCode button is only visible after scene is saved and named
    if(window.getScene().getName() != null){ gcodeButton.setVisible(true); }
    
    // Files button is only visible after the scene is saved
    if(window.getScene().getName() != null){ filesButton.setVisible(true); }

    // Mirror, Coordinate Axes and Grid toggles are always visible
    toggleMirrorButton.setVisible(true);
    // Mirror, axes and grid toggles are shown on every rebuild because the hide loop above turned
    // them off. The gcode and files buttons above need the scene to have a name.
    toggleShowAxesButton.setVisible(true);
    toggleShowGridButton.setVisible(true);

    // Show align button when selected object is a mesh
    if(selectedObjects.size() > 0 && 
       (selectedObjects.elementAt(0).getObject() instanceof SplineMesh ||
        selectedObjects.elementAt(0).getObject() instanceof TriangleMesh)
       )
    {
      alignButton.setVisible(true);
    }

    // Show contour trace button when selected object is a curve but not an arc
    if(selectedObjects.size() > 0 && 
       selectedObjects.elementAt(0).getObject() instanceof Curve && 
       !(selectedObjects.elementAt(0).getObject() instanceof ArcObject)
       )
    {
      contourTraceButton.setVisible(true);
    }

    // Show set circle diameter when selected object is a circle curve
    if(selectedObjects.size() == 1 && selectedObjects.elementAt(0).getObject() instanceof Curve)
    {
      Curve curve = (Curve) selectedObjects.elementAt(0).getObject();
      if(curve.isCircleShape()){ setCircleDiameterButton.setVisible(true); }
    }

    // Show square size button for square curve or mesh selection
    if(selectedObjects.size() == 1 && selectedObjects.elementAt(0).getObject() instanceof Curve)
    {
      // A selected Curve takes this branch even when it is not square. The SplineMesh branch is
      // reached only for a selection that is not a Curve.
      Curve curve = (Curve) selectedObjects.elementAt(0).getObject();
      if(curve.isSquareShape()){ setSquareSizeButton.setVisible(true); }  
    }else if(selectedObjects.size() == 1 && selectedObjects.elementAt(0).getObject() instanceof SplineMesh)
    {
      SplineMesh sm = (SplineMesh) selectedObjects.elementAt(0).getObject();
      if(sm.isSquareShape()){ setSquareSizeButton.setVisible(true); }
    }

    // Show mesh trim button when trimmable mesh is selected
    if(selectedObjects.size() > 0 && 
      (selectedObjects.elementAt(0).getObject() instanceof SplineMesh ||
        selectedObjects.elementAt(0).getObject() instanceof TriangleMesh)
       && !(selectedObjects.elementAt(0).getObject() instanceof Curve)
      )
    {
      // Trim can be shown by two separate rules, a mesh first object or a single closed curve.
      // Either one is enough.
      trimMeshButton.setVisible(true);
    }

    // Show plate trim button when closed plate curve is selected
    if(selectedObjects.size() == 1 && selectedObjects.elementAt(0).getObject() instanceof Curve)
    {
      // This second trim rule needs exactly one selected object. The mesh rule above accepts more
      // than one.
      Curve curve = (Curve) selectedObjects.elementAt(0).getObject();
      if(curve.isClosed()){ trimMeshButton.setVisible(true); }
    }

    // Show underlay button when a single spline mesh is selected and underlay is eligible
    if(selectedObjects.size() == 1 && 
       selectedObjects.elementAt(0).getObject() instanceof SplineMesh &&
       Underlay.isUnderlayEligible(window))
    {
      underlayMeshButton.setVisible(true);
    }
  
    // Reload button always visible
    reloadButton.setVisible(true);
  
    // Search bar always visible
    searchBar.setVisible(true);
    
    // Revalidate and repaint so that the FlowLayout closes the gaps left by hidden buttons.
    JPanel p = getComponent();
    p.revalidate();
    p.repaint();
    
    // Cleared last so that a call made during the rebuild is dropped, not nested.
    footerBar.busy = false;
  }
  
  /**
   * Builds a string that names each context button whose show rule currently holds, so
   * reloadControls can tell whether a rebuild would change anything. Each condition here has to
   * match the one that shows the same button in reloadControls. A visibility change that does not
   * alter this string is skipped by the unforced reload path. Buttons that are always shown need
   * no entry. Example: a modified scene with one selected object that matches no other rule gives
   * "saveButtonshowInTreeButtonsetColorButtonsetGroupButton".
   */
  public String getState()
  {
    String state = "";
    
    Scene scene = window.getScene();
    Vector<ObjectInfo> objects = scene.getObjects();
    
    int[] selection = scene.getSelection();
    
    Vector<ObjectInfo> selectedObjects = new Vector();
    
    for(int i = 0; i < selection.length; i++)
    {
      ObjectInfo info = objects.elementAt(selection[i]);
      selectedObjects.addElement(info);
    }
    
    // Show save when unsaved changes exist
    if(window.isModified()){ state += "saveButton"; }
    
    // Show tree button only when selection exists 
    if(selectedObjects.size() > 0){  state += "showInTreeButton"; }

    // Show set color button only when objects selected
    if(selectedObjects.size() > 0){ state += "setColorButton"; }

    // Show conform to (snap) button when selected object is a mesh
    if(selectedObjects.size() > 0 && selectedObjects.elementAt(0).getObject() instanceof Mesh)
    {
      state += "snapButton";
    }

    // Show notch tube intersection when selected object is an arc
    if(selectedObjects.size() > 0 && selectedObjects.elementAt(0).getObject() instanceof ArcObject)
    {
      state += "notchIntersectionButton";
    }

    // Show tab and slot button when selected object is a notch curve on an arc tube
    if(selectedObjects.size() > 0 && 
       selectedObjects.elementAt(0).getObject() instanceof Curve && 
       !(selectedObjects.elementAt(0).getObject() instanceof ArcObject) &&
       selectedObjects.elementAt(0).getParent() != null &&
       selectedObjects.elementAt(0).getParent().getObject() instanceof ArcObject)
    {
      state += "tabSlotButton";
    }
    
    // Notch ends button - when arc tube or square tube is selected
    if(selectedObjects.size() > 0 && 
       (selectedObjects.elementAt(0).getObject() instanceof ArcObject ||
        selectedObjects.elementAt(0).getObject() instanceof SquareTube))
    {
      state += "notchEndButton";
    }
    
    // Show merge notch button when two curves/tubes are selected
    if(selectedObjects.size() > 1 && 
       selectedObjects.elementAt(0).getObject() instanceof Curve && 
       selectedObjects.elementAt(1).getObject() instanceof Curve &&
       !(selectedObjects.elementAt(0).getObject() instanceof ArcObject) &&
       !(selectedObjects.elementAt(1).getObject() instanceof ArcObject))
    {
      state += "mergeNotchIntersectButton";
    }

    // Show perforate notch button when a single notch cut is selected
    if(selectedObjects.size() == 1 && 
       selectedObjects.elementAt(0).getObject() instanceof Curve && 
       selectedObjects.elementAt(0).getParent() != null &&
       selectedObjects.elementAt(0).getParent().getObject() instanceof ArcObject)
    {
      state += "perforateNotchButton";
    }    

    // Show tube bend markers button when arc tube is selected (3+ pts)
    if(selectedObjects.size() > 0 && 
       selectedObjects.elementAt(0).getObject() instanceof ArcObject)
    {
      ArcObject arc = (ArcObject) selectedObjects.elementAt(0).getObject();
      Vec3[] verts = arc.getVertexPositions();
      if(verts.length > 2)
      {
        state += "tubeBendMarkersButton";
      }
    }

    // Show flatten button when the first selected object is a closed metal plate
    if(selectedObjects.size() > 0 &&
       selectedObjects.elementAt(0).getObject() instanceof Curve && 
       ((Curve)selectedObjects.elementAt(0).getObject()).isClosed() &&
       ((Curve)selectedObjects.elementAt(0).getObject()).getPlateMaterialThickness() > 0
       )
    {
      state += "flattenButton";
    }
    
    // Show resize button when selected object is a spline mesh
    if(selectedObjects.size() > 0 && selectedObjects.elementAt(0).getObject() instanceof SplineMesh)
    {
      state += "resizeButton";
    }

    // Show join meshes button when 2+ meshes are selected (not curves)
    if(selectedObjects.size() > 1 && 
       selectedObjects.elementAt(0).getObject() instanceof Mesh && 
       !(selectedObjects.elementAt(0).getObject() instanceof Curve))
    {
      state += "joinMeshesButton";
    }
    
    // Show join tubes button when 2 tubes are selected
    if(selectedObjects.size() == 2 && 
       selectedObjects.elementAt(0).getObject() instanceof Curve && 
       selectedObjects.elementAt(1).getObject() instanceof Curve)
    {
      state += "joinCurvesButton";
    }

    // Group button is visible when anything is selected to move/copy into a group
    if(selectedObjects.size() > 0)
    {
      state += "setGroupButton";
    }

    // Show align button when selected object is a mesh
    if(selectedObjects.size() > 0 && 
       (selectedObjects.elementAt(0).getObject() instanceof SplineMesh ||
        selectedObjects.elementAt(0).getObject() instanceof TriangleMesh)
       )
    {
      state += "alignButton";
    }

    // Show contour trace button when selected object is a curve but not an arc
    if(selectedObjects.size() > 0 && 
       selectedObjects.elementAt(0).getObject() instanceof Curve && 
       !(selectedObjects.elementAt(0).getObject() instanceof ArcObject)
       )
    {
      state += "contourTraceButton";
    }

    // Show set circle diameter when selected object is a circle curve
    if(selectedObjects.size() == 1 && selectedObjects.elementAt(0).getObject() instanceof Curve)
    {
      Curve curve = (Curve) selectedObjects.elementAt(0).getObject();
      if(curve.isCircleShape()){ state += "setCircleDiameterButton"; }
    }

    // Show square size button for square curve or mesh selection
    if(selectedObjects.size() == 1 && selectedObjects.elementAt(0).getObject() instanceof Curve)
    {
      Curve curve = (Curve) selectedObjects.elementAt(0).getObject();
      if(curve.isSquareShape()){ state += "setSquareSizeButton"; }  
    }else if(selectedObjects.size() == 1 && selectedObjects.elementAt(0).getObject() instanceof SplineMesh)
    {
      SplineMesh sm = (SplineMesh) selectedObjects.elementAt(0).getObject();
      if(sm.isSquareShape()){ state += "setSquareSizeButton"; }
    }

    // Show mesh trim button when trimmable mesh is selected
    if(selectedObjects.size() > 0 && 
      (selectedObjects.elementAt(0).getObject() instanceof SplineMesh ||
        selectedObjects.elementAt(0).getObject() instanceof TriangleMesh)
       && !(selectedObjects.elementAt(0).getObject() instanceof Curve)
      )
    {
      state += "trimMesh";
    }

    // Show plate trim button when closed plate curve is selected
    if(selectedObjects.size() == 1 && selectedObjects.elementAt(0).getObject() instanceof Curve)
    {
      Curve curve = (Curve) selectedObjects.elementAt(0).getObject();
      if(curve.isClosed()){ state += "trimPlate"; }
    }

    // Show underlay button when a single spline mesh is selected and underlay is eligible
    if(selectedObjects.size() == 1 && 
       selectedObjects.elementAt(0).getObject() instanceof SplineMesh &&
       Underlay.isUnderlayEligible(window))
    {
      state += "underlayMesh";
    }
 
    // Show create tab plate button when an ArcObject tube and a Bolt are selected
    if(selectedObjects.size() == 2)
    {
      ArcObject arc = null;
      Bolt bolt = null;
      
      if(selectedObjects.elementAt(0).getObject() instanceof ArcObject) arc = (ArcObject) selectedObjects.elementAt(0).getObject();
      else if(selectedObjects.elementAt(1).getObject() instanceof ArcObject) arc = (ArcObject) selectedObjects.elementAt(1).getObject();
      
      if(selectedObjects.elementAt(0).getObject() instanceof Bolt) bolt = (Bolt) selectedObjects.elementAt(0).getObject();
      else if(selectedObjects.elementAt(1).getObject() instanceof Bolt) bolt = (Bolt) selectedObjects.elementAt(1).getObject();
      
      if(arc != null && bolt != null && arc.getTubeDiameter() > 0)
      {
        state += "createPlate";
      }
    }
    
    // Show create flange plate button when 2 tubes with ArcObject are selected
    if(selectedObjects.size() == 2)
    {
      ArcObject arcA = null;
      ArcObject arcB = null;
      
      if(selectedObjects.elementAt(0).getObject() instanceof ArcObject) arcA = (ArcObject) selectedObjects.elementAt(0).getObject();
      if(selectedObjects.elementAt(1).getObject() instanceof ArcObject) arcB = (ArcObject) selectedObjects.elementAt(1).getObject();
      
      if(arcA != null && arcB != null && arcA.getTubeDiameter() > 0 && arcB.getTubeDiameter() > 0)
      {
        state += "createFlangePlate";
      }
    }
    
    return state;
  }
    
  /**
   * Validates the enclosing window first so the bar's new size reaches the top level, then lays
   * out and repaints the bar itself.
   */
  public void pack()
  {
    Window windowAncestor = SwingUtilities.getWindowAncestor(getComponent());
    if(windowAncestor != null){ windowAncestor.validate(); }
        
    JPanel componentPanel = getComponent();
    // invalidate before validate marks this panel's layout stale, so validate actually recomputes
    // it.
    componentPanel.invalidate();
    componentPanel.validate();
    componentPanel.revalidate();
    componentPanel.repaint();
  }

  // ── Event Handlers ────────────────────────────────────────────────────────────- //

  public void setColorEvent()
  {
    window.setColorCommand();
  }
  
  public void showInTreeEvent()
  {
    window.showInList();
  }
  
  /**
   * Three steps in a fixed order. The save button is hidden at once, then the scene is saved, then
   * the bar is rebuilt.
   */
  public void saveEvent() 
  {
    // Step 1: Hide button on the Event Dispatch Thread
    SwingUtilities.invokeLater(() -> {
      saveButton.setVisible(false);
      
      JPanel componentPanel = this.getComponent();
      componentPanel.revalidate();
      componentPanel.repaint();
    });

    // Step 2: Save the scene
    window.saveCommand();

    // Step 3: Ask the UI thread to check the state after save is done
    SwingUtilities.invokeLater(() -> {
      // Tasks posted with invokeLater run in the order they were posted, so this forced rebuild
      // runs after the hide task above. Forcing it makes the rebuild happen even if the state
      // string compares equal.
      this.reloadControls(true); 
    });
  }
  
  public void focusEvent()
  {
    window.frameCurrentViewWithCamera();
  }
  
  /**
   * Values 0 to 3 select the notch command. Any other value does nothing.
   */
  public void notchIntersectionEvent() 
  {
    if (notchIntersectionTypeSelection == 0)
    {
      window.notchTubeIntersectionsAngledCommand();
    }
    else if (notchIntersectionTypeSelection == 1)
    {
      window.notchMultipleTubeIntersectionsAngledCommand();
    }
    else if (notchIntersectionTypeSelection == 2)
    {
      window.notchTubeIntersectionsInnerCommand();
    }
    else if (notchIntersectionTypeSelection == 3)
    {
      window.notchTubeIntersectionsOuterCommand();
    }
  }
  
  public void tabSlotEvent()
  {
    window.addTabsToNotchCommand();
  }
  
  public void notchEndEvent()
  {
    window.notchTubeEndsOuterCommand();
  }
  
  public void mergeNotchIntersectionEvent()
  {
    window.mergeNotchIntersectionCommand();
  }
  
  public void perforateNotchEvent()
  {
    window.perforateNocthCommand();
  }
  
  // ── Tube Bend Markers ─────────────────────────────────────────────────────────- //
  
  public void tubeBendMarkersEvent() 
  {
    // Values 0 to 3 select the marker command. Any other value does nothing.
    if (bendMarkerTypeSelection == 0)
    {
      window.addBendMarkersCommand();
    }
    else if (bendMarkerTypeSelection == 1)
    {
      window.addBendMarkersDualCommand();
    }
    else if (bendMarkerTypeSelection == 2)
    {
      window.addBendMarkerEngraveCommand();
    }
    else if (bendMarkerTypeSelection == 3)
    {
      window.addBendMarkerEngraveDualCommand();
    }
  }
  
  public void tubePieCutsEvent()
  {
    window.notchBentTubeAsPieCutsCommand();
  }
  
  public void createTabPlateEvent()
  {
    window.createTabPlateCommand();
  }
  
  public void createFlangePlateEvent()
  {
    window.createFlangePlateCommand();
  }
  
  public void flattenPlateEvent()
  {
    window.flattenPlateCommand();
  }
  
  public void notchBentTubeAsPieCutsEvent()
  {
    window.notchBentTubeAsPieCutsCommand();
  }
  
  /**
   * Same action as the files button: both open the export folder.
   */
  public void gcodeEvent()
  {
    // Opens the export folder
    window.loadExportFolder();
  }
  
  public void filesEvent()
  {
    window.loadExportFolder();
  }
  
  public void resizeMeshEvent()
  {
    window.resizeMeshCommand();
  }
  
  public void joinMeshesEvent()
  {
    window.joinMeshesCommand();
  }
  
  public void joinCurvesEvent()
  {
    window.joinTubesCommand();
  }
  
  public void weldJointEvent() 
  {
    window.weldJointCommand();
  }
  
  public void setGroupEvent()
  {
    window.setObjectGroupCommand();
  }
  
  public void snapEvent()
  {
    // Only the first selected object decides which snap command runs.
    Scene scene = window.getScene();
    Vector<ObjectInfo> objects = scene.getObjects();
    int[] selection = scene.getSelection();
    if(selection.length > 0 )
    {
      ObjectInfo selected = objects.elementAt(selection[0]);
      // Curves that are not arcs conform to curves. An ArcObject first selection matches neither
      // check and does nothing.
      if(selected.getObject() instanceof Curve && !(selected.getObject() instanceof ArcObject))
      {
        // Use snapping with curves
        window.conformCurveToCurvesCommand();
      }
      // This check is separate from the curve check above, so it applies only to meshes that are
      // not Curves.
      if(selected.getObject() instanceof Mesh && !(selected.getObject() instanceof Curve))
      {
        // Use snap mesh points to curve vertices commmand
        window.conformMeshToCurvesCommand();
      }
    }
  }
  
  public void toggleMirrorEvent()
  {
    window.mirrorToggle.toggle();
  }
  
  public void toggleShowAxesEvent()
  {
    window.toggleShowCoordinateAxes();
  }
  
  public void toggleShowGridEvent()
  {
    Scene scene = window.getScene();
    
    if(scene.getShowGrid())
    {
      // Flips the scene flag first, because the loop below pushes the new value to every view.
      scene.setShowGrid(false);
    }else
    {
      scene.setShowGrid(true);
    }
    
    ViewerCanvas[] views = window.getAllViews();
    
    for(int i = 0; i < views.length; i++)
    {
      // Every view gets the grid settings again, not just the active one, so all viewports show
      // the same grid state.
      views[i].setGrid(scene.getGridSpacing(), scene.getGridSubdivisions(), scene.getShowGrid(), scene.getSnapToGrid());
    }

    // Forced, because toggling the grid does not change the state string that an unforced reload
    // compares.
    this.reloadControls(true);
    // Called after the rebuild so the canvas redraw shows the new grid.
    window.updateImage();
  }

  public void alignEvent()
  {
    // A new alignment object runs for every click, so no alignment state is kept between clicks.
    SpatialAlignment align = new SpatialAlignment(window);
    align.start();
  }

  public void contourTraceEvent()
  {
    // A new tracer is created for every click.
    ContourTrace t = new ContourTrace(window);
    t.trace();
  }
  
  public void trimMeshEvent()
  {
    window.trimSelectedObjects();
  }

  public void underlayMeshEvent()
  {
    // A new Underlay object runs for every click. The button is shown only when isUnderlayEligible
    // held at the last rebuild.
    Underlay underlay = new Underlay(window);
    underlay.underlaySelectedSplineMesh();
  }

  public void reloadEvent()
  {
    // A new Reload object runs for every click.
    Reload reload = new Reload(window);
    reload.reload();
  }

  public void circleDiameterEvent()
  {
    window.setCurveDiameterCommand();
  }

  public void squareSizeEvent()
  {
    window.setSquareSizeCommand();
  }
  
  // ── Dropdown Menu Helpers ─────────────────────────────────────────────────────── //
  // Creates hover popup for notch intersection type selection
  private static void createTubeNotchIntersection(JButton mainButton)
  {
    // The selection index and the open flag are static, so they are shared by every FooterBar and
    // keep their values across instances.
    notchIntersectionPopupOpen = true;
    
    Color selColor = new Color(0.26f, 0.5f, 0.94f);
    
    // The popup appears on hover over the button, not on click. A click still runs the notch
    // command chosen last.
    JPopupMenu popupMenu = new JPopupMenu();
    JButton option1 = new JButton("Notch Angle");
    JButton option2 = new JButton("Notch Angle Multiple");
    JButton option3 = new JButton("Notch Inner Circumfrance");
    JButton option4 = new JButton("Notch Outer Circumfrance");
    
    option1.setBorderPainted(false);
    option2.setBorderPainted(false);
    option3.setBorderPainted(false);
    option4.setBorderPainted(false);
    option1.setContentAreaFilled(false);
    option2.setContentAreaFilled(false);
    option3.setContentAreaFilled(false);
    option4.setContentAreaFilled(false);
    option1.setFocusPainted(false);
    option2.setFocusPainted(false);
    option3.setFocusPainted(false);
    option4.setFocusPainted(false);
    
    if (notchIntersectionTypeSelection == 0) { option1.setForeground(selColor); }
    
    if (notchIntersectionTypeSelection == 1) { option2.setForeground(selColor); }
    
    if (notchIntersectionTypeSelection == 2) { option3.setForeground(selColor); }  
      
    if (notchIntersectionTypeSelection == 3) { option4.setForeground(selColor); }  

    popupMenu.add(option1);
    popupMenu.add(option2);
    popupMenu.add(option3);
    popupMenu.add(option4); 

    // Mouse selection handlers
    option1.addActionListener(e -> {
      // The chosen index stays in effect for later clicks on the main button until another option
      // is picked.
      notchIntersectionTypeSelection = 0; // update saved selection
      popupMenu.setVisible(false);
      notchIntersectionPopupOpen = false;
      option1.setForeground(selColor);
      option2.setForeground(Color.BLACK);
      option3.setForeground(Color.BLACK);
      option4.setForeground(Color.BLACK);
    });

    option2.addActionListener(e -> {
      notchIntersectionTypeSelection = 1;
      popupMenu.setVisible(false);
      notchIntersectionPopupOpen = false;
      option1.setForeground(Color.BLACK);
      option2.setForeground(selColor);
      option3.setForeground(Color.BLACK);
      option4.setForeground(Color.BLACK);
    });

    option3.addActionListener(e -> {
      notchIntersectionTypeSelection = 2;
      popupMenu.setVisible(false);
      notchIntersectionPopupOpen = false;
      option1.setForeground(Color.BLACK);
      option2.setForeground(Color.BLACK);
      option3.setForeground(selColor);
      option4.setForeground(Color.BLACK);
    });
    
    option4.addActionListener(e -> {
      notchIntersectionTypeSelection = 3;
      popupMenu.setVisible(false);
      notchIntersectionPopupOpen = false;
      option1.setForeground(Color.BLACK);
      option2.setForeground(Color.BLACK);
      option3.setForeground(Color.BLACK);
      option4.setForeground(selColor);
    });

    // Auto-hide popup after 300ms when cursor leaves button + popup area
    Timer hideTimer = new Timer(300, e -> {
      popupMenu.setVisible(false);
      notchIntersectionPopupOpen = false;
    });
    // One-shot. The timer fires once per restart and does not keep hiding the popup.
    hideTimer.setRepeats(false);

    MouseAdapter cancelHideOnHover = new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        // Entering the popup cancels a pending hide started when the pointer left the button.
        hideTimer.stop();
      }
      @Override
      public void mouseExited(MouseEvent e) {
        // Leaving the popup starts the hide countdown only if the pointer is not back over the
        // button.
        startHideTimerIfNeeded(mainButton, popupMenu, hideTimer);
      }
    };

    mainButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        // The popup is placed above the button: 20px to the left, and its own height plus 6px up.
        popupMenu.show(mainButton, -20, -popupMenu.getPreferredSize().height - 6);
      }
      @Override
      public void mouseExited(MouseEvent e) {
        startHideTimerIfNeeded(mainButton, popupMenu, hideTimer);
      }
    });

    // Without this listener on the popup, moving from the button into the menu would let the timer
    // close it.
    popupMenu.addMouseListener(cancelHideOnHover);
  }
  
  // Creates hover popup for bend marker type selection
  private static void createBendMarkerOptionsPopup(JButton mainButton)
  {
    // Same hover-menu pattern as the notch popup. Picks store into bendMarkerTypeSelection, which
    // tubeBendMarkersEvent reads.
    bendMarkerPopupOpen = true;
    
    Color selColor = new Color(0.26f, 0.5f, 0.94f);
    
    JPopupMenu popupMenu = new JPopupMenu();
    JButton option1 = new JButton("Pierce Single Side");
    JButton option2 = new JButton("Pierce Dual Side");
    JButton option3 = new JButton("Engrave Single Size");
    JButton option4 = new JButton("Engrave Dual Side");
    
    option1.setBorderPainted(false);
    option2.setBorderPainted(false);
    option3.setBorderPainted(false);
    option4.setBorderPainted(false);
    option1.setContentAreaFilled(false);
    option2.setContentAreaFilled(false);
    option3.setContentAreaFilled(false);
    option4.setContentAreaFilled(false);
    option1.setFocusPainted(false);
    option2.setFocusPainted(false);
    option3.setFocusPainted(false);
    option4.setFocusPainted(false);
    
    if (bendMarkerTypeSelection == 0) { option1.setForeground(selColor); }
    
    if (bendMarkerTypeSelection == 1) { option2.setForeground(selColor); }
    
    if (bendMarkerTypeSelection == 2) { option3.setForeground(selColor); }  
      
    if (bendMarkerTypeSelection == 3) { option4.setForeground(selColor); }  

    popupMenu.add(option1);
    popupMenu.add(option2);
    popupMenu.add(option3);
    popupMenu.add(option4); 

    // Mouse selection handlers
    option1.addActionListener(e -> {
      // The chosen marker type stays until another option is picked and applies to later clicks on
      // the main button.
      bendMarkerTypeSelection = 0; // update saved selection
      popupMenu.setVisible(false);
      bendMarkerPopupOpen = false;
      option1.setForeground(selColor);
      option2.setForeground(Color.BLACK);
      option3.setForeground(Color.BLACK);
      option4.setForeground(Color.BLACK);
    });

    option2.addActionListener(e -> {
      bendMarkerTypeSelection = 1;
      popupMenu.setVisible(false);
      bendMarkerPopupOpen = false;
      option1.setForeground(Color.BLACK);
      option2.setForeground(selColor);
      option3.setForeground(Color.BLACK);
      option4.setForeground(Color.BLACK);
    });

    option3.addActionListener(e -> {
      bendMarkerTypeSelection = 2;
      popupMenu.setVisible(false);
      bendMarkerPopupOpen = false;
      option1.setForeground(Color.BLACK);
      option2.setForeground(Color.BLACK);
      option3.setForeground(selColor);
      option4.setForeground(Color.BLACK);
    });
    
    option4.addActionListener(e -> {
      bendMarkerTypeSelection = 3;
      popupMenu.setVisible(false);
      bendMarkerPopupOpen = false;
      option1.setForeground(Color.BLACK);
      option2.setForeground(Color.BLACK);
      option3.setForeground(Color.BLACK);
      option4.setForeground(selColor);
    });

    // Auto-hide popup after 300ms when cursor leaves button + popup area
    Timer hideTimer = new Timer(300, e -> {
      // Same single-shot hide as in the notch popup.
      popupMenu.setVisible(false);
      bendMarkerPopupOpen = false;
    });
    hideTimer.setRepeats(false);

    MouseAdapter cancelHideOnHover = new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        hideTimer.stop();
      }
      @Override
      public void mouseExited(MouseEvent e) {
        startHideTimerIfNeeded(mainButton, popupMenu, hideTimer);
      }
    };

    mainButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        // Same placement above the button as the notch popup.
        popupMenu.show(mainButton, -20, -popupMenu.getPreferredSize().height - 6);
      }
      @Override
      public void mouseExited(MouseEvent e) {
        startHideTimerIfNeeded(mainButton, popupMenu, hideTimer);
      }
    });

    popupMenu.addMouseListener(cancelHideOnHover);
  }
  
  // ── Tab and slot options popup ── //
  private static void createTabSlotOptionsPopup(JButton mainButton)
  {
    // Single-option variant of the hover menu. It opens a dialog and stores no selection index.
    tabSlotPopupOpen = true;
    Color selColor = new Color(0.26f, 0.5f, 0.94f);
    
    JPopupMenu popupMenu = new JPopupMenu();
    JButton option1 = new JButton("Set Tab Width");
    
    option1.setBorderPainted(false);
    option1.setContentAreaFilled(false);
    option1.setFocusPainted(false);
    
    popupMenu.add(option1);
    
    // Mouse selection handlers
    option1.addActionListener(e -> {
      // Show tab width dialog
      Window owner = SwingUtilities.getWindowAncestor(mainButton);
      // The dialog's owner is the window that holds the button, taken when the option is clicked.
      new SetTabSlotWidthDialog(owner);
      
      // The popup is hidden after the dialog call returns.
      popupMenu.setVisible(false);
      tabSlotPopupOpen = false;
    });

    // Auto-hide popup after 300ms when cursor leaves button + popup area
    Timer hideTimer = new Timer(300, e -> {
      popupMenu.setVisible(false);
      tabSlotPopupOpen = false;
    });
    hideTimer.setRepeats(false);

    MouseAdapter cancelHideOnHover = new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        hideTimer.stop();
      }
      @Override
      public void mouseExited(MouseEvent e) {
        startHideTimerIfNeeded(mainButton, popupMenu, hideTimer);
      }
    };

    mainButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        // Same placement above the button as the other hover menus.
        popupMenu.show(mainButton, -20, -popupMenu.getPreferredSize().height - 6);
      }
      @Override
      public void mouseExited(MouseEvent e) {
        startHideTimerIfNeeded(mainButton, popupMenu, hideTimer);
      }
    });

    popupMenu.addMouseListener(cancelHideOnHover);
  }
  
  /**
   * The pointer location is in screen coordinates, but getBounds is relative to the parent. So the
   * first pair of checks can miss, and the screen-space checks below correct for that. Example: a
   * 30x30 button whose bounds are (120, 0) and which sits on screen at (300, 900) contains the
   * pointer at (310, 905) only by the screen-space test.
   */
  private static void startHideTimerIfNeeded(JButton button, JPopupMenu popup, Timer hideTimer) {
    // Check if mouse is still over button or popup using component bounds
    PointerInfo pointer = MouseInfo.getPointerInfo();
    // MouseInfo gives the pointer position on the whole screen, not inside either component.
    Point location = pointer.getLocation();
    
    // Initial check against the component bounds
    boolean overButton = button.getBounds().contains(location);
    boolean overPopup = popup.getBounds().contains(location);
    
    // If button is visible, also check using screen coordinates
    if (button.isVisible()) {
      Rectangle buttonBounds = button.getBounds();
      // getLocationOnScreen gives the button's top-left in the same screen space as the pointer,
      // so the rectangle built below matches what the user sees.
      Point locationOnScreen = button.getLocationOnScreen();
      Rectangle screenButtonBounds = new Rectangle(locationOnScreen.x, locationOnScreen.y, 
                                                   buttonBounds.width, buttonBounds.height);
      // A hit in screen space overrides a miss in the parent-relative check above.
      if (screenButtonBounds.contains(location)) {
        overButton = true;
      }
    }
    
    // If popup is visible, also check using screen coordinates  
    if (popup.isVisible()) {
      Rectangle popupBounds = popup.getBounds();
      // Same conversion for the popup. Its bounds width and height are kept and only the origin is
      // moved to the screen.
      Point locationOnScreen = popup.getLocationOnScreen();
      Rectangle screenPopupBounds = new Rectangle(locationOnScreen.x, locationOnScreen.y,
                                                  popupBounds.width, popupBounds.height);
      // A hit in screen space overrides a miss in the parent-relative check above.
      if (screenPopupBounds.contains(location)) {
        overPopup = true;
      }
    }
    
    // Only start hide timer if not over button or popup
    if (!overButton && !overPopup) {
      // restart resets the countdown, so leaving and re-entering several times hides the popup
      // 300ms after the last exit, not the first.
      hideTimer.restart();
    }
  }
  
  // ── Dark mode ────────────────────────────────────────────────────────────────── //
  public void setDarkMode(boolean dark)
  {
    // Only the buttons listed here change their theme. The search field gets its colours set
    // directly below.
    Icon saveIcon = saveButton.getIcon();
    saveButton.setDarkMode(dark);
    focusButton.setDarkMode(dark);
    showInTreeButton.setDarkMode(dark);
    snapButton.setDarkMode(dark);
    notchIntersectionButton.setDarkMode(dark);
    tabSlotButton.setDarkMode(dark);
    notchEndButton.setDarkMode(dark);
    gcodeButton.setDarkMode(dark);
    filesButton.setDarkMode(dark);
    setColorButton.setDarkMode(dark);
    resizeButton.setDarkMode(dark);
    joinMeshesButton.setDarkMode(dark);
    joinCurvesButton.setDarkMode(dark);
    weldJointButton.setDarkMode(dark);
    toggleMirrorButton.setDarkMode(dark);
    toggleShowAxesButton.setDarkMode(dark);
    toggleShowGridButton.setDarkMode(dark);
    alignButton.setDarkMode(dark);
    trimMeshButton.setDarkMode(dark);
    underlayMeshButton.setDarkMode(dark);
    reloadButton.setDarkMode(dark);
    setGroupButton.setDarkMode(dark);
    setCircleDiameterButton.setDarkMode(dark);
    setSquareSizeButton.setDarkMode(dark);
    contourTraceButton.setDarkMode(dark);
    tubeBendMarkersButton.setDarkMode(dark);
    tubePieCutsButton.setDarkMode(dark);
    createTabPlateButton.setDarkMode(dark);
    createFlangePlateButton.setDarkMode(dark);
    flattenButton.setDarkMode(dark);
    mergeNotchButton.setDarkMode(dark);
    perforateNotchButton.setDarkMode(dark);
    
    if(dark)
    {
      // In dark mode the search field gets a dark background and light text.
      searchBar.getComponent().setBackground(new Color(0.1f, 0.1f, 0.1f));
      searchBar.getComponent().setForeground(new Color(0.8f, 0.8f, 0.8f));
    }else 
    {
      searchBar.getComponent().setBackground(Color.WHITE);
      searchBar.getComponent().setForeground(Color.BLACK);
    }
  }
  
}
