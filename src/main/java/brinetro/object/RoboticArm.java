/*
 * Defines a posable robotic-arm scene object whose triangle geometry is rebuilt from eleven
 * dimension values and six joint angles, together with a non-modal editing dialog that also drives
 * motion and shows a live tool-mounted camera preview. Dimensions and angles feed
 * getGeneratedMesh, whose result backs the cached wireframe, rendering mesh and bounds, so every
 * change to either must be followed by clearCachedMeshes. Motion requests solve a planar
 * inverse-kinematics problem, then a background thread blends from the current pose and posts each
 * step to the Swing event thread. The camera preview runs on a scheduled executor that renders
 * from the tool frame on the event thread twice a second. The file stream stores the same fields
 * in the same order in which the stream constructor reads them.
 */
package brinetro.object;

import brinetro.ADSWindow;
import brinetro.BrineTro;
import brinetro.Property;
import brinetro.Renderer;
import brinetro.RenderingMesh;
import brinetro.ScaleSettings;
import brinetro.Scene;
import brinetro.WireframeMesh;
import brinetro.animation.ArrayKeyframe;
import brinetro.animation.Keyframe;
import brinetro.animation.PoseTrack;
import brinetro.image.ComplexImage;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.ui.EditingWindow;
import brinetro.ui.Translate;
import brinetro.ui.UIUtilities;
import brinetro.ui.ValueField;

import buoy.widget.BButton;
import buoy.widget.BDialog;
import buoy.widget.BLabel;
import buoy.widget.BOutline;
import buoy.widget.BTabbedPane;
import buoy.widget.BorderContainer;
import buoy.widget.ColumnContainer;
import buoy.widget.FormContainer;
import buoy.widget.LayoutInfo;
import buoy.widget.RowContainer;
import buoy.widget.Widget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Parametric robotic arm object with procedurally generated geometry,
 * joint animation support, and a basic camera preview pipeline.
 */
public class RoboticArm extends Object3D
{
  /**
   * Stream format version written after the superclass data; the reading constructor accepts 0
   * through this value and reads every accepted version the same way.
   */
  private static final int VERSION = 1;

  /**
   * Joint labels indexed like jointAngles, in chain order from base to tool: 0 is a y rotation at
   * the base top, 1 and 2 are z rotations at shoulder and elbow, 3 and 4 are y then z at the
   * wrist, and 5 is a y rotation at the tool.
   */
  private static final String[] JOINT_NAMES = {
      "Base Yaw",
      "Shoulder Pitch",
      "Elbow Pitch",
      "Wrist Roll",
      "Wrist Pitch",
      "Tool Roll"
  };

  /**
   * Index i here must match case i in getPropertyValue and setPropertyValue and slot i of
   * geometryFields; the default values equal those set by the no-argument constructor.
   */
  private static final Property[] PROPERTIES = {
      new Property("Base Width", 0.0, Double.MAX_VALUE, 6.0),
      new Property("Base Height", 0.0, Double.MAX_VALUE, 4.0),
      new Property("Base Depth", 0.0, Double.MAX_VALUE, 6.0),
      new Property("Upper Arm Length", 0.0, Double.MAX_VALUE, 20.0),
      new Property("Upper Arm Radius", 0.0, Double.MAX_VALUE, 1.9),
      new Property("Fore Arm Length", 0.0, Double.MAX_VALUE, 20.0),
      new Property("Fore Arm Radius", 0.0, Double.MAX_VALUE, 1.3),
      new Property("Wrist Length", 0.0, Double.MAX_VALUE, 4.0),
      new Property("Wrist Radius", 0.0, Double.MAX_VALUE, 0.8),
      new Property("Tool Length", 0.0, Double.MAX_VALUE, 4.0),
      new Property("Tool Radius", 0.0, Double.MAX_VALUE, 0.2)
  };

  private double baseWidth;
  private double baseHeight;
  private double baseDepth;
  private double upperArmLength;
  private double upperArmRadius;
  private double foreArmLength;
  private double foreArmRadius;
  private double wristLength;
  private double wristRadius;
  private double toolLength;
  private double toolRadius;
  /**
   * Multiplies the largest nearby segment radius to size the joint spheres; it is not exposed as a
   * property or in the dialog, and is only set, copied, written and read.
   */
  private double jointRadiusScale;
  /**
   * Current, lower and upper joint angles in radians, always six entries each; the arrays are
   * final so copies and threads write into them in place.
   */
  private final double[] jointAngles;
  private final double[] minJointAngles;
  private final double[] maxJointAngles;

  /**
   * Caches derived from the dimensions and joint angles; null means not built yet, and
   * clearCachedMeshes resets all four together.
   */
  private transient TriangleMesh cachedTriangleMesh;
  private transient WireframeMesh cachedWire;
  private transient RenderingMesh cachedRenderingMesh;
  private transient BoundingBox bounds;
  /**
   * Dialog session state, filled by edit and read later by button handlers, the motion threads and
   * the camera task.
   */
  private transient BDialog dialog;
  private transient ADSWindow window;
  private transient ObjectInfo currentEditInfo;
  private transient Runnable editCallback;
  /**
   * Dialog input fields; geometryFields follows PROPERTIES order and the three angle arrays follow
   * jointAngles order and show degrees.
   */
  private transient ValueField[] geometryFields;
  private transient ValueField[] currentAngleFields;
  private transient ValueField[] minAngleFields;
  private transient ValueField[] maxAngleFields;
  private transient BLabel cameraPreviewLabel;
  /**
   * At most one preview executor is active; stopCameraPreview shuts it down and nulls it so a
   * later edit can start a new one.
   */
  private transient ScheduledExecutorService cameraExecutor;
  /**
   * The running motion thread, if any; starting a new motion interrupts it so two threads never
   * blend poses at once.
   */
  private transient Thread motionThread;

  public RoboticArm()
  {
    baseWidth = 6.0;
    baseHeight = 4.0;
    baseDepth = 6.0;
    upperArmLength = 20.0;
    upperArmRadius = 1.9;
    foreArmLength = 20.0;
    foreArmRadius = 1.3;
    wristLength = 4.0;
    wristRadius = 0.8;
    toolLength = 4.0;
    toolRadius = 0.2;
    jointRadiusScale = 1.2;
    jointAngles = new double[6];
    minJointAngles = new double[6];
    maxJointAngles = new double[6];
    setDefaultJointRanges();
  }

  public RoboticArm(DataInputStream in, Scene theScene) throws IOException, InvalidObjectException
  {
    super(in, theScene);
    // Version is read right after the superclass data, mirroring writeToFile.
    short version = in.readShort();
    if (version < 0 || version > VERSION)
      throw new InvalidObjectException("Unsupported robotic arm version");
    jointAngles = new double[6];
    minJointAngles = new double[6];
    maxJointAngles = new double[6];
    baseWidth = in.readDouble();
    baseHeight = in.readDouble();
    baseDepth = in.readDouble();
    upperArmLength = in.readDouble();
    upperArmRadius = in.readDouble();
    foreArmLength = in.readDouble();
    foreArmRadius = in.readDouble();
    wristLength = in.readDouble();
    wristRadius = in.readDouble();
    toolLength = in.readDouble();
    toolRadius = in.readDouble();
    jointRadiusScale = in.readDouble();
    for (int i = 0; i < jointAngles.length; i++)
      jointAngles[i] = in.readDouble();
    for (int i = 0; i < minJointAngles.length; i++)
      minJointAngles[i] = in.readDouble();
    for (int i = 0; i < maxJointAngles.length; i++)
      maxJointAngles[i] = in.readDouble();
    // Stored angles are clamped into the stored ranges, so a file with an angle outside its range
    // loads with the angle at the nearest limit.
    clampJointAngles();
  }

  /**
   * Limits are given in degrees and stored in radians; for example joint 1 gets -135 to 135
   * degrees, about -2.356 to 2.356 radians. Every joint starts at zero, which lies inside each
   * range.
   */
  private void setDefaultJointRanges()
  {
    setJointRangeDegrees(0, -180.0, 180.0);
    setJointRangeDegrees(1, -135.0, 135.0);
    setJointRangeDegrees(2, -150.0, 150.0);
    setJointRangeDegrees(3, -180.0, 180.0);
    setJointRangeDegrees(4, -135.0, 135.0);
    setJointRangeDegrees(5, -360.0, 360.0);
    Arrays.fill(jointAngles, 0.0);
  }

  private void setJointRangeDegrees(int index, double minDeg, double maxDeg)
  {
    minJointAngles[index] = Math.toRadians(minDeg);
    maxJointAngles[index] = Math.toRadians(maxDeg);
  }

  /**
   * A new default arm is created and then overwritten by copyObject, so every dimension, angle,
   * range, texture and material comes from this object.
   */
  public Object3D duplicate()
  {
    RoboticArm arm = new RoboticArm();
    arm.copyObject(this);
    return arm;
  }

  /**
   * The cast throws ClassCastException if obj is not a RoboticArm. The array contents are copied
   * rather than the references, because the arrays are final and each arm keeps its own.
   */
  public void copyObject(Object3D obj)
  {
    RoboticArm arm = (RoboticArm) obj;
    baseWidth = arm.baseWidth;
    baseHeight = arm.baseHeight;
    baseDepth = arm.baseDepth;
    upperArmLength = arm.upperArmLength;
    upperArmRadius = arm.upperArmRadius;
    foreArmLength = arm.foreArmLength;
    foreArmRadius = arm.foreArmRadius;
    wristLength = arm.wristLength;
    wristRadius = arm.wristRadius;
    toolLength = arm.toolLength;
    toolRadius = arm.toolRadius;
    jointRadiusScale = arm.jointRadiusScale;
    System.arraycopy(arm.jointAngles, 0, jointAngles, 0, jointAngles.length);
    System.arraycopy(arm.minJointAngles, 0, minJointAngles, 0, minJointAngles.length);
    System.arraycopy(arm.maxJointAngles, 0, maxJointAngles, 0, maxJointAngles.length);
    copyTextureAndMaterial(obj);
    // The copied values make any previously built meshes out of date.
    clearCachedMeshes();
  }

  /**
   * Building the generated mesh also fills bounds, so the second assignment here only repeats what
   * getGeneratedMesh set.
   */
  public BoundingBox getBounds()
  {
    if (bounds == null)
      bounds = getGeneratedMesh().getBounds();
    return bounds;
  }

  /**
   * Scale factors come from the current bounds, which include the posed arm, and are then applied
   * to the dimensions: x and z scale the base footprint, y scales the base height and every
   * segment length, and radii use the mean of the x and z factors. For example, old width 10 with
   * xsize 20 gives sx = 2, and with sz = 1 the radii grow by 1.5.
   */
  public void setSize(double xsize, double ysize, double zsize)
  {
    BoundingBox oldBounds = getBounds();
    Vec3 oldSize = oldBounds.getSize();
    // An axis with zero extent gets factor 1, so a flat arm keeps that dimension instead of
    // dividing by zero.
    double sx = (oldSize.x == 0.0 ? 1.0 : xsize / oldSize.x);
    double sy = (oldSize.y == 0.0 ? 1.0 : ysize / oldSize.y);
    double sz = (oldSize.z == 0.0 ? 1.0 : zsize / oldSize.z);
    double radialScale = 0.5 * (sx + sz);
    baseWidth *= sx;
    baseHeight *= sy;
    baseDepth *= sz;
    upperArmLength *= sy;
    upperArmRadius *= radialScale;
    foreArmLength *= sy;
    foreArmRadius *= radialScale;
    wristLength *= sy;
    wristRadius *= radialScale;
    toolLength *= sy;
    toolRadius *= radialScale;
    clearCachedMeshes();
  }

  public int canConvertToTriangleMesh()
  {
    return APPROXIMATELY;
  }

  /**
   * The returned mesh takes this object's texture and material.
   */
  public TriangleMesh convertToTriangleMesh(double tol)
  {
    TriangleMesh mesh = (getGeneratedMesh().duplicate() instanceof TriangleMesh ? (TriangleMesh) getGeneratedMesh().duplicate() : getGeneratedMesh());
    mesh.copyTextureAndMaterial(this);
    return mesh;
  }

  public WireframeMesh getWireframeMesh()
  {
    if (cachedWire == null)
      cachedWire = getGeneratedMesh().getWireframeMesh();
    return cachedWire;
  }

  /**
   * Interactive requests reuse one cached rendering mesh until the next cache clear;
   * non-interactive requests build a new one from the cached triangle mesh every time.
   */
  public RenderingMesh getRenderingMesh(double tol, boolean interactive, ObjectInfo info)
  {
    if (interactive && cachedRenderingMesh != null)
      return cachedRenderingMesh;
    TriangleMesh mesh = getGeneratedMesh();
    mesh.copyTextureAndMaterial(this);
    RenderingMesh rm = mesh.getRenderingMesh(tol, interactive, info);
    if (interactive)
      cachedRenderingMesh = rm;
    return rm;
  }

  /**
   * Must run after any change to a dimension or joint angle, because the triangle mesh, wireframe,
   * rendering mesh and bounds are all derived from them.
   */
  public void clearCachedMeshes()
  {
    cachedTriangleMesh = null;
    cachedWire = null;
    cachedRenderingMesh = null;
    bounds = null;
  }

  public boolean isEditable()
  {
    return true;
  }

  /**
   * Only opens the dialog when the parent is an ADSWindow, because later motion and camera code
   * needs its scene and its updateImage call. The fields set here are kept after the dialog
   * closes.
   */
  public void edit(EditingWindow parent, ObjectInfo info, Runnable cb)
  {
    if (!(parent instanceof ADSWindow))
      return;
    window = (ADSWindow) parent;
    currentEditInfo = info;
    editCallback = cb;
    ScaleSettings scaleSettings = new ScaleSettings(window);
    String units = scaleSettings.getSymbol();

    dialog = new BDialog("Robotic Arm");
    // Dispose-on-close fires windowClosed, which stops the camera executor even when the dialog is
    // closed from its title bar.
    dialog.getComponent().setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    ImageIcon iconImage = new ImageIcon(this.getClass().getResource("/brinetro/Icons/favicon-32x32.png"));
    if (iconImage != null) {
        dialog.getComponent().setIconImage(iconImage.getImage());
    }

    geometryFields = new ValueField[] {
        new ValueField(baseWidth, ValueField.POSITIVE, 7),
        new ValueField(baseHeight, ValueField.POSITIVE, 7),
        new ValueField(baseDepth, ValueField.POSITIVE, 7),
        new ValueField(upperArmLength, ValueField.POSITIVE, 7),
        new ValueField(upperArmRadius, ValueField.POSITIVE, 7),
        new ValueField(foreArmLength, ValueField.POSITIVE, 7),
        new ValueField(foreArmRadius, ValueField.POSITIVE, 7),
        new ValueField(wristLength, ValueField.POSITIVE, 7),
        new ValueField(wristRadius, ValueField.POSITIVE, 7),
        new ValueField(toolLength, ValueField.POSITIVE, 7),
        new ValueField(toolRadius, ValueField.POSITIVE, 7)
    };
    // Angle fields are only allocated here and are filled by buildJointTab, so the arrays must
    // exist before the tabs are built.
    currentAngleFields = new ValueField[jointAngles.length];
    minAngleFields = new ValueField[jointAngles.length];
    maxAngleFields = new ValueField[jointAngles.length];

    BTabbedPane tabs = new BTabbedPane();
    tabs.add(buildGeometryTab(units), "Geometry");
    tabs.add(buildJointTab(), "Joints");
    tabs.add(buildCameraTab(), "Camera");

    BorderContainer content = new BorderContainer();
    content.add(tabs, BorderContainer.CENTER);
    RowContainer buttons = new RowContainer();
    buttons.add(Translate.button("ok", this, "doOk"));
    buttons.add(Translate.button("cancel", this, "dispose"));
    content.add(buttons, BorderContainer.SOUTH, new LayoutInfo(LayoutInfo.CENTER, LayoutInfo.NONE, new Insets(8, 2, 0, 2), null));

    FormContainer shim = new FormContainer(1, 1);
    shim.setDefaultLayout(new LayoutInfo(LayoutInfo.CENTER, LayoutInfo.BOTH, new Insets(15, 10, 0, 10), null));
    shim.add(content, 0, 0);
    dialog.setContent(BOutline.createEmptyBorder(shim, UIUtilities.getStandardDialogInsets() + 1));
    dialog.pack();
    dialog.setModal(false);
    dialog.getComponent().setAlwaysOnTop(true);
    UIUtilities.centerDialog(dialog, window);
    // Both closing and closed stop the preview, and a second stopCameraPreview call does nothing
    // because it nulls the executor.
    dialog.getComponent().addWindowListener(new WindowAdapter()
        {
          public void windowClosing(WindowEvent e)
          {
            stopCameraPreview();
          }
          public void windowClosed(WindowEvent e)
          {
            stopCameraPreview();
          }
        });
    // The preview starts before the dialog is shown; its first tick runs at once on the executor
    // thread.
    startCameraPreview();
    dialog.setVisible(true);
  }

  /**
   * Row labels follow PROPERTIES order, and each row shows the scene's unit symbol in the third
   * column.
   */
  private Widget buildGeometryTab(String units)
  {
    FormContainer content = new FormContainer(3, 12);
    content.setDefaultLayout(new LayoutInfo(LayoutInfo.CENTER, LayoutInfo.NONE, new Insets(2, 2, 0, 2), null));
    addGeometryRow(content, 0, "Base Width", geometryFields[0], units);
    addGeometryRow(content, 1, "Base Height", geometryFields[1], units);
    addGeometryRow(content, 2, "Base Depth", geometryFields[2], units);
    addGeometryRow(content, 3, "Upper Arm Length", geometryFields[3], units);
    addGeometryRow(content, 4, "Upper Arm Radius", geometryFields[4], units);
    addGeometryRow(content, 5, "Fore Arm Length", geometryFields[5], units);
    addGeometryRow(content, 6, "Fore Arm Radius", geometryFields[6], units);
    addGeometryRow(content, 7, "Wrist Length", geometryFields[7], units);
    addGeometryRow(content, 8, "Wrist Radius", geometryFields[8], units);
    addGeometryRow(content, 9, "Tool Length", geometryFields[9], units);
    addGeometryRow(content, 10, "Tool Radius", geometryFields[10], units);
    return BOutline.createEmptyBorder(content, 8);
  }

  /**
   * Row 0 holds column headers and rows 1 to 6 hold one joint each, so the form has
   * jointAngles.length + 2 rows. Stored radians are shown as degrees.
   */
  private Widget buildJointTab()
  {
    FormContainer content = new FormContainer(5, jointAngles.length + 2);
    content.setDefaultLayout(new LayoutInfo(LayoutInfo.CENTER, LayoutInfo.NONE, new Insets(2, 2, 0, 2), null));
    content.add(new BLabel(""), 0, 0);
    content.add(new BLabel("Current", BLabel.CENTER), 1, 0);
    content.add(new BLabel("Min", BLabel.CENTER), 2, 0);
    content.add(new BLabel("Max", BLabel.CENTER), 3, 0);
    content.add(new BLabel("deg"), 4, 0);
    for (int i = 0; i < jointAngles.length; i++)
      {
        currentAngleFields[i] = new ValueField(Math.toDegrees(jointAngles[i]), ValueField.NONE, 6);
        minAngleFields[i] = new ValueField(Math.toDegrees(minJointAngles[i]), ValueField.NONE, 6);
        maxAngleFields[i] = new ValueField(Math.toDegrees(maxJointAngles[i]), ValueField.NONE, 6);
        int row = i + 1;
        content.add(new BLabel(JOINT_NAMES[i] + ":"), 0, row, new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, null, null));
        content.add(currentAngleFields[i], 1, row);
        content.add(minAngleFields[i], 2, row);
        content.add(maxAngleFields[i], 3, row);
        content.add(new BLabel(""), 4, row);
      }
    return BOutline.createEmptyBorder(content, 8);
  }

  /**
   * The label starts with placeholder text and a fixed 300 by 220 preferred size;
   * updateCameraImage later replaces the text with a scaled icon. The buttons call the public
   * handlers by name through reflection.
   */
  private Widget buildCameraTab()
  {
    BorderContainer content = new BorderContainer();
    cameraPreviewLabel = new BLabel("Camera preview unavailable", BLabel.CENTER);
    cameraPreviewLabel.setOpaque(true);
    cameraPreviewLabel.getComponent().setBackground(new Color(245, 245, 245));
    cameraPreviewLabel.getComponent().setPreferredSize(new Dimension(300, 220));
    content.add(BOutline.createBevelBorder(cameraPreviewLabel, false), BorderContainer.CENTER);
    ColumnContainer actions = new ColumnContainer();
    actions.setDefaultLayout(new LayoutInfo(LayoutInfo.WEST, LayoutInfo.NONE, new Insets(4, 0, 0, 0), null));
    actions.add(new BLabel("End-effector camera and motion actions"));
    actions.add(new BLabel("Use scene selection to choose a target object or tool path."));
    RowContainer buttons = new RowContainer();
    buttons.add(new BButton("Move to Selected Object", this, "moveToSelectedObject"));
    buttons.add(new BButton("Follow Selected Tool Path", this, "followSelectedToolPath"));
    actions.add(buttons);
    content.add(actions, BorderContainer.SOUTH, new LayoutInfo(LayoutInfo.WEST, LayoutInfo.NONE, new Insets(8, 0, 0, 0), null));
    return BOutline.createEmptyBorder(content, 8);
  }

  private void addGeometryRow(FormContainer content, int row, String label, ValueField field, String units)
  {
    content.add(new BLabel(label + ":"), 0, row, new LayoutInfo(LayoutInfo.EAST, LayoutInfo.NONE, null, null));
    content.add(field, 1, row);
    content.add(new BLabel(units), 2, row);
  }

  /**
   * Copies every field back into the model, then clears caches, refreshes the window, closes the
   * dialog and runs the edit callback, in that order, so the callback sees the new geometry. It
   * returns at once if the dialog was never built.
   */
  private void doOk()
  {
    if (geometryFields == null || currentAngleFields == null)
      return;
    baseWidth = geometryFields[0].getValue();
    baseHeight = geometryFields[1].getValue();
    baseDepth = geometryFields[2].getValue();
    upperArmLength = geometryFields[3].getValue();
    upperArmRadius = geometryFields[4].getValue();
    foreArmLength = geometryFields[5].getValue();
    foreArmRadius = geometryFields[6].getValue();
    wristLength = geometryFields[7].getValue();
    wristRadius = geometryFields[8].getValue();
    toolLength = geometryFields[9].getValue();
    toolRadius = geometryFields[10].getValue();
    for (int i = 0; i < jointAngles.length; i++)
      {
        double min = Math.toRadians(minAngleFields[i].getValue());
        double max = Math.toRadians(maxAngleFields[i].getValue());
        // Min and max are swapped when entered in the wrong order, because clamp assumes min <=
        // max. For example, min 90 and max -90 become -90 to 90.
        if (min > max)
          {
            double swap = min;
            min = max;
            max = swap;
          }
        minJointAngles[i] = min;
        maxJointAngles[i] = max;
        // The current angle is clamped into the new range, so 200 degrees with a max of 180 is
        // stored as 180 degrees, in radians.
        jointAngles[i] = clamp(Math.toRadians(currentAngleFields[i].getValue()), minJointAngles[i], maxJointAngles[i]);
      }
    clearCachedMeshes();
    if (window != null)
      {
        window.updateImage();
        window.updateMenus();
      }
    // Disposing fires windowClosed, which stops the camera preview.
    if (dialog != null)
      dialog.dispose();
    if (editCallback != null)
      editCallback.run();
  }

  /**
   * Cancel handler: it discards field edits, stops the preview explicitly and closes the dialog.
   */
  private void dispose()
  {
    stopCameraPreview();
    if (dialog != null)
      dialog.dispose();
  }

  /**
   * A copy of the array is returned so callers cannot replace entries in the shared static table.
   */
  public Property[] getProperties()
  {
    return (Property[]) PROPERTIES.clone();
  }

  /**
   * Returns a boxed dimension for indices 0 to 10 and null for any other index.
   */
  public Object getPropertyValue(int index)
  {
    switch (index)
      {
        case 0:
          return Double.valueOf(baseWidth);
        case 1:
          return Double.valueOf(baseHeight);
        case 2:
          return Double.valueOf(baseDepth);
        case 3:
          return Double.valueOf(upperArmLength);
        case 4:
          return Double.valueOf(upperArmRadius);
        case 5:
          return Double.valueOf(foreArmLength);
        case 6:
          return Double.valueOf(foreArmRadius);
        case 7:
          return Double.valueOf(wristLength);
        case 8:
          return Double.valueOf(wristRadius);
        case 9:
          return Double.valueOf(toolLength);
        case 10:
          return Double.valueOf(toolRadius);
      }
    return null;
  }

  public void setPropertyValue(int index, Object value)
  {
    // The cast throws ClassCastException for a value that is not a Double, and a null value throws
    // NullPointerException. An unknown index returns without clearing caches.
    double val = ((Double) value).doubleValue();
    switch (index)
      {
        case 0:
          baseWidth = val;
          break;
        case 1:
          baseHeight = val;
          break;
        case 2:
          baseDepth = val;
          break;
        case 3:
          upperArmLength = val;
          break;
        case 4:
          upperArmRadius = val;
          break;
        case 5:
          foreArmLength = val;
          break;
        case 6:
          foreArmRadius = val;
          break;
        case 7:
          wristLength = val;
          break;
        case 8:
          wristRadius = val;
          break;
        case 9:
          toolLength = val;
          break;
        case 10:
          toolRadius = val;
          break;
        default:
          return;
      }
    clearCachedMeshes();
  }

  /**
   * The keyframe gets its own copy of the angles, so later pose changes do not alter the stored
   * key.
   */
  public Keyframe getPoseKeyframe()
  {
    return new ArrayKeyframe(Arrays.copyOf(jointAngles, jointAngles.length));
  }

  /**
   * Keyframes of any other type are ignored. A shorter value array updates only its first entries,
   * and each value is clamped to its joint range.
   */
  public void applyPoseKeyframe(Keyframe k)
  {
    if (!(k instanceof ArrayKeyframe))
      return;
    double[] val = ((ArrayKeyframe) k).val;
    for (int i = 0; i < jointAngles.length && i < val.length; i++)
      jointAngles[i] = clamp(val[i], minJointAngles[i], maxJointAngles[i]);
    clearCachedMeshes();
  }

  /**
   * Gives the track each joint's name, current value and its min and max as the graph range, all
   * in radians.
   */
  public void configurePoseTrack(PoseTrack track)
  {
    String[] names = new String[jointAngles.length];
    double[] values = new double[jointAngles.length];
    double[][] ranges = new double[jointAngles.length][2];
    for (int i = 0; i < jointAngles.length; i++)
      {
        names[i] = JOINT_NAMES[i];
        values[i] = jointAngles[i];
        ranges[i][0] = minJointAngles[i];
        ranges[i][1] = maxJointAngles[i];
      }
    track.setGraphableValues(names, values, ranges);
  }

  public Object3D getPosableObject()
  {
    return this;
  }

  public boolean canConvertToActor()
  {
    return true;
  }

  /**
   * Field order must match the stream constructor exactly: version, twelve doubles, then six
   * current, six min and six max angles.
   */
  public void writeToFile(DataOutputStream out, Scene theScene) throws IOException
  {
    super.writeToFile(out, theScene);
    out.writeShort(VERSION);
    out.writeDouble(baseWidth);
    out.writeDouble(baseHeight);
    out.writeDouble(baseDepth);
    out.writeDouble(upperArmLength);
    out.writeDouble(upperArmRadius);
    out.writeDouble(foreArmLength);
    out.writeDouble(foreArmRadius);
    out.writeDouble(wristLength);
    out.writeDouble(wristRadius);
    out.writeDouble(toolLength);
    out.writeDouble(toolRadius);
    out.writeDouble(jointRadiusScale);
    for (int i = 0; i < jointAngles.length; i++)
      out.writeDouble(jointAngles[i]);
    for (int i = 0; i < minJointAngles.length; i++)
      out.writeDouble(minJointAngles[i]);
    for (int i = 0; i < maxJointAngles.length; i++)
      out.writeDouble(maxJointAngles[i]);
  }

  /**
   * Targets the centre of the merged world bounds of all selected objects other than the arm
   * itself; nothing happens if there is no dialog session or no other object is selected.
   */
  public void moveToSelectedObject()
  {
    if (window == null || currentEditInfo == null)
      return;
    Scene scene = window.getScene();
    if (scene == null)
      return;
    int[] sel = scene.getSelection();
    if (sel == null || sel.length == 0)
      return;
    BoundingBox targetBounds = null;
    for (int i = 0; i < sel.length; i++)
      {
        ObjectInfo info = scene.getObject(sel[i]);
        if (info == null || info == currentEditInfo)
          continue;
        BoundingBox b = info.getTranslatedBounds();
        targetBounds = (targetBounds == null ? b : targetBounds.merge(b));
      }
    if (targetBounds == null)
      return;
    // An unreachable or degenerate target is handled inside animateToWorldPoint, which returns
    // without moving.
    animateToWorldPoint(targetBounds.getCenter());
  }

  /**
   * Moves the tip through the vertices of the first selected ToolPath in order on a background
   * thread. Each vertex is mapped from path space to world space and then into arm space.
   */
  public void followSelectedToolPath()
  {
    if (window == null || currentEditInfo == null)
      return;
    Scene scene = window.getScene();
    if (scene == null)
      return;
    int[] sel = scene.getSelection();
    if (sel == null || sel.length == 0)
      return;
    ObjectInfo pathInfo = null;
    ToolPath path = null;
    for (int i = 0; i < sel.length; i++)
      {
        ObjectInfo info = scene.getObject(sel[i]);
        if (info != null && info.getObject() instanceof ToolPath)
          {
            pathInfo = info;
            path = (ToolPath) info.getObject();
            break;
          }
      }
    if (path == null || pathInfo == null)
      return;
    // The transforms are captured now, so moving the path or the arm while the motion runs does
    // not change the targets.
    final Vec3[] localPoints = path.getVertexPositions();
    if (localPoints == null || localPoints.length == 0)
      return;
    final Mat4 pathToWorld = pathInfo.getCoords().fromLocal();
    final Mat4 worldToArm = currentEditInfo.getCoords().toLocal();
    // Interrupting the old thread only asks it to stop; it may still post one more queued pose to
    // the event thread.
    if (motionThread != null && motionThread.isAlive())
      motionThread.interrupt();
    motionThread = new Thread(new Runnable()
        {
          public void run()
          {
            // The blend start is carried from target to target rather than re-read from the live
            // angles, so each vertex starts from the previous target.
            double[] frameAngles = getJointAnglesCopy();
            for (int i = 0; i < localPoints.length && !Thread.currentThread().isInterrupted(); i++)
              {
                Vec3 worldPoint = pathToWorld.times(new Vec3(localPoints[i]));
                Vec3 armLocalPoint = worldToArm.times(worldPoint);
                double[] targetAngles = new double[6];
                // A vertex that computeTipIK rejects, which happens only for a target at the
                // shoulder point, is skipped and the next blend still starts from the last
                // accepted target.
                if (computeTipIK(armLocalPoint, targetAngles))
                  {
                    double[] startAngles = Arrays.copyOf(frameAngles, frameAngles.length);
                    // Twelve steps of 40 ms give about half a second per vertex; step 3 has alpha
                    // 0.25, a quarter of the way from start to target.
                    for (int step = 1; step <= 12 && !Thread.currentThread().isInterrupted(); step++)
                      {
                        double alpha = step / 12.0;
                        double[] blend = new double[6];
                        for (int j = 0; j < blend.length; j++)
                          blend[j] = startAngles[j] + alpha * (targetAngles[j] - startAngles[j]);
                        applyJointAnglesOnEdt(blend);
                        try
                          {
                            Thread.sleep(40L);
                          }
                        catch (InterruptedException ex)
                          {
                            // The interrupt flag is restored so the outer loop condition also sees
                            // it and the thread ends.
                            Thread.currentThread().interrupt();
                            break;
                          }
                      }
                    frameAngles = targetAngles;
                  }
              }
          }
        }, "RoboticArmToolPath");
    motionThread.start();
  }

  /**
   * Solves for joint angles once, then blends linearly from the current pose in 24 steps of 40 ms,
   * about one second in all. Step 6 has alpha 0.25.
   */
  private void animateToWorldPoint(Vec3 worldPoint)
  {
    if (worldPoint == null || currentEditInfo == null)
      return;
    // The world point is copied before transforming, and the arm's inverse transform expresses it
    // in the arm's local frame, which computeTipIK expects.
    Vec3 armLocalPoint = currentEditInfo.getCoords().toLocal().times(new Vec3(worldPoint));
    final double[] targetAngles = new double[6];
    if (!computeTipIK(armLocalPoint, targetAngles))
      return;
    if (motionThread != null && motionThread.isAlive())
      motionThread.interrupt();
    // The start pose is read on the calling thread before the new thread starts, so the blend
    // begins at the pose shown when the button was pressed.
    final double[] startAngles = getJointAnglesCopy();
    motionThread = new Thread(new Runnable()
        {
          public void run()
          {
            for (int step = 1; step <= 24 && !Thread.currentThread().isInterrupted(); step++)
              {
                double alpha = step / 24.0;
                double[] blend = new double[6];
                for (int i = 0; i < blend.length; i++)
                  blend[i] = startAngles[i] + alpha * (targetAngles[i] - startAngles[i]);
                applyJointAnglesOnEdt(blend);
                try
                  {
                    Thread.sleep(40L);
                  }
                catch (InterruptedException ex)
                  {
                    Thread.currentThread().interrupt();
                    break;
                  }
              }
          }
        }, "RoboticArmMoveTarget");
    motionThread.start();
  }

  /**
   * Each pose is applied on the event thread, the same thread that builds the camera frame and
   * meshes, so the angles never change while a render or mesh build reads them. The object cache
   * and the ObjectInfo cache are both cleared so the view redraws the new pose.
   */
  private void applyJointAnglesOnEdt(final double[] angles)
  {
    SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            System.arraycopy(angles, 0, jointAngles, 0, Math.min(angles.length, jointAngles.length));
            clampJointAngles();
            clearCachedMeshes();
            if (currentEditInfo != null)
              currentEditInfo.clearCachedMeshes();
            updateCurrentAngleFields();
            if (window != null)
              window.updateImage();
          }
        });
  }

  /**
   * Returns a snapshot so later writes to jointAngles do not change the caller's copy.
   */
  private double[] getJointAnglesCopy()
  {
    return Arrays.copyOf(jointAngles, jointAngles.length);
  }

  /**
   * Safe to call before the joint tab exists; it only refreshes fields that have been created, and
   * it converts radians to degrees.
   */
  private void updateCurrentAngleFields()
  {
    if (currentAngleFields == null)
      return;
    for (int i = 0; i < currentAngleFields.length; i++)
      if (currentAngleFields[i] != null)
        currentAngleFields[i].setValue(Math.toDegrees(jointAngles[i]));
  }

  /**
   * Planar two-link solution that treats forearm plus wrist as one straight link, with the wrist
   * and tool joints set to zero, so reach is measured to the end of the wrist segment and
   * toolLength is not included. It returns false only for null or short arguments or a target at
   * the shoulder point; out-of-range targets are moved to the nearest reachable distance.
   */
  private boolean computeTipIK(Vec3 targetLocal, double[] outAngles)
  {
    if (targetLocal == null || outAngles == null || outAngles.length < 6)
      return false;
    double shoulderY = baseHeight;
    double effectiveForeLength = foreArmLength + wristLength;
    double tx = targetLocal.x;
    double ty = targetLocal.y;
    double tz = targetLocal.z;
    // The target is reduced to a 2D problem: u is the horizontal distance, negated, so u <= 0, and
    // v is the height above the shoulder pivot at the top of the base.
    double horizontal = Math.sqrt(tx * tx + tz * tz);
    double u = -horizontal;
    double v = ty - shoulderY;
    double d2 = u * u + v * v;
    double d = Math.sqrt(d2);
    // With defaults the links are 20 and 24, so reach runs from about 4 to 44; the small epsilons
    // keep the elbow cosine strictly inside -1 to 1.
    double minReach = Math.abs(upperArmLength - effectiveForeLength) + 1e-6;
    double maxReach = (upperArmLength + effectiveForeLength) - 1e-6;
    if (d < 1e-9)
      return false;
    if (d < minReach)
      d = minReach;
    if (d > maxReach)
      d = maxReach;
    // When the distance was clamped, (u, v) is rescaled to that length along the same direction.
    // For example, a target 50 straight above the shoulder becomes 44 up, which gives an elbow
    // cosine of about 1, an elbow of 0, and a fully straight arm.
    if (Math.abs(d - Math.sqrt(d2)) > 1e-9)
      {
        double scale = d / Math.sqrt(d2);
        u *= scale;
        v *= scale;
        d2 = u * u + v * v;
        d = Math.sqrt(d2);
      }
    // The base yaw is chosen to turn the arm's plane toward the target's x and z; a target at tx =
    // -10, tz = 0 gives 0.
    double baseAngle = Math.atan2(tz, -tx);
    // Law of cosines on the triangle formed by the two links and the distance. For a target 26
    // above the shoulder with defaults, (676 - 400 - 576) / 960 = -0.3125, so the elbow is about
    // 108 degrees.
    double cosElbow = (d2 - upperArmLength * upperArmLength - effectiveForeLength * effectiveForeLength) / (2.0 * upperArmLength * effectiveForeLength);
    cosElbow = clamp(cosElbow, -1.0, 1.0);
    double elbow = Math.acos(cosElbow);
    // phi is the direction to the target measured from straight up, and psi is the angle between
    // the first link and that direction caused by the elbow bend; subtracting gives the shoulder
    // angle.
    double phi = Math.atan2(-u, v);
    double psi = Math.atan2(effectiveForeLength * Math.sin(elbow), upperArmLength + effectiveForeLength * Math.cos(elbow));
    double shoulder = phi - psi;
    // Every result is clamped to its joint limits, so a target outside those limits yields the
    // nearest allowed pose rather than failing.
    outAngles[0] = clamp(baseAngle, minJointAngles[0], maxJointAngles[0]);
    outAngles[1] = clamp(shoulder, minJointAngles[1], maxJointAngles[1]);
    outAngles[2] = clamp(elbow, minJointAngles[2], maxJointAngles[2]);
    outAngles[3] = clamp(0.0, minJointAngles[3], maxJointAngles[3]);
    outAngles[4] = clamp(0.0, minJointAngles[4], maxJointAngles[4]);
    outAngles[5] = clamp(0.0, minJointAngles[5], maxJointAngles[5]);
    return true;
  }

  /**
   * Does nothing while an executor is already active. Otherwise it renders immediately and then
   * every 500 ms; a null image leaves the label unchanged and exceptions are printed so the
   * schedule keeps running.
   */
  private void startCameraPreview()
  {
    if (cameraExecutor != null && !cameraExecutor.isShutdown())
      return;
    cameraExecutor = Executors.newSingleThreadScheduledExecutor();
    cameraExecutor.scheduleAtFixedRate(new Runnable()
        {
          public void run()
          {
            try
              {
                final BufferedImage image = renderAttachedCameraImage();
                if (image == null)
                  return;
                SwingUtilities.invokeLater(new Runnable()
                    {
                      public void run()
                      {
                        updateCameraImage(image);
                      }
                    });
              }
            catch (Exception ex)
              {
                ex.printStackTrace();
              }
          }
        }, 0L, 500L, TimeUnit.MILLISECONDS);
  }

  /**
   * shutdownNow interrupts a tick that is waiting on the event thread, which makes
   * renderAttachedCameraImage return null.
   */
  private void stopCameraPreview()
  {
    if (cameraExecutor != null)
      {
        cameraExecutor.shutdownNow();
        cameraExecutor = null;
      }
  }

  /**
   * Scales the frame to the label's current size, or 300 by 220 before the label has been laid
   * out; a null image restores the placeholder text.
   */
  private void updateCameraImage(BufferedImage image)
  {
    if (cameraPreviewLabel == null)
      return;
    if (image == null)
      {
        cameraPreviewLabel.setIcon(null);
        cameraPreviewLabel.setText("Camera preview unavailable");
        return;
      }
    int w = (cameraPreviewLabel.getComponent().getWidth() > 0 ? cameraPreviewLabel.getComponent().getWidth() : 300);
    int h = (cameraPreviewLabel.getComponent().getHeight() > 0 ? cameraPreviewLabel.getComponent().getHeight() : 220);
    Image scaled = image.getScaledInstance(w, h, Image.SCALE_SMOOTH);
    cameraPreviewLabel.setText(null);
    cameraPreviewLabel.setIcon(new ImageIcon(scaled));
  }

  /**
   * Returns null when there is no session, scene or preview renderer, when the wait is interrupted
   * or the render throws, or when the image has no size. Non-buffered images are redrawn into an
   * ARGB BufferedImage.
   */
  private BufferedImage renderAttachedCameraImage()
  {
    if (window == null || currentEditInfo == null)
      return null;
    Scene scene = window.getScene();
    Renderer renderer = BrineTro.getPreferences().getTexturePreviewRenderer();
    if (scene == null || renderer == null)
      return null;
    // The camera frame is built and the scene rendered on the event thread, where the joint
    // angles, coordinates and scene change, so the render sees one consistent pose and scene.
    final ComplexImage[] ciHolder = new ComplexImage[1];
    // invokeAndWait blocks the executor thread until the event thread has rendered, so ticks never
    // overlap.
    try
      {
        SwingUtilities.invokeAndWait(new Runnable()
            {
              public void run()
              {
                CoordinateSystem camCS = buildAttachedCameraCoords();
                if (camCS != null)
                  ciHolder[0] = new SceneCamera().renderScene(scene, 300, 220, renderer, camCS);
              }
            });
      }
    catch (InterruptedException ex)
      {
        // The interrupt flag is restored for the executor after an interrupted wait, such as one
        // caused by shutdownNow.
        Thread.currentThread().interrupt();
        return null;
      }
    catch (InvocationTargetException ex)
      {
        return null;
      }
    ComplexImage ci = ciHolder[0];
    if (ci == null || ci.getImage() == null)
      return null;
    Image raw = ci.getImage();
    if (raw instanceof BufferedImage)
      return (BufferedImage) raw;
    int w = raw.getWidth(null);
    int h = raw.getHeight(null);
    if (w <= 0 || h <= 0)
      return null;
    BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = bi.createGraphics();
    g2.drawImage(raw, 0, 0, null);
    g2.dispose();
    return bi;
  }

  /**
   * Places the camera 2 units along the tool frame's local z, looking along the tool's y axis with
   * its z axis as up, then maps all three into world space through the arm's transform.
   */
  private CoordinateSystem buildAttachedCameraCoords()
  {
    if (currentEditInfo == null)
      return null;
    Mat4 toolFrame = getToolFrameLocal();
    Mat4 objectToWorld = currentEditInfo.getCoords().fromLocal();
    Vec3 localCameraPos = toolFrame.times(new Vec3(0.0, 0.0, 2.0));
    Vec3 localForward = toolFrame.timesDirection(new Vec3(0.0, 1.0, 0.0));
    Vec3 localUp = toolFrame.timesDirection(new Vec3(0.0, 0.0, 1.0));
    localForward.normalize();
    localUp.normalize();
    CoordinateSystem cs = new CoordinateSystem();
    cs.setOrigin(objectToWorld.times(localCameraPos));
    cs.setOrientation(objectToWorld.timesDirection(localForward), objectToWorld.timesDirection(localUp));
    return cs;
  }

  /**
   * This chain must stay identical to the one that builds toolFrame in getGeneratedMesh, or the
   * camera would not sit on the drawn tool.
   */
  private Mat4 getToolFrameLocal()
  {
    return Mat4.translation(0.0, baseHeight, 0.0)
        .times(Mat4.yrotation(jointAngles[0]))
        .times(Mat4.zrotation(jointAngles[1]))
        .times(Mat4.translation(0.0, upperArmLength, 0.0))
        .times(Mat4.zrotation(jointAngles[2]))
        .times(Mat4.translation(0.0, foreArmLength, 0.0))
        .times(Mat4.yrotation(jointAngles[3]))
        .times(Mat4.zrotation(jointAngles[4]))
        .times(Mat4.translation(0.0, wristLength, 0.0))
        .times(Mat4.yrotation(jointAngles[5]));
  }

  /**
   * Builds the whole arm as one mesh in arm space by walking the joint chain. Each segment is a
   * cylinder centred half its length along its frame's y axis, and each joint is a sphere at the
   * frame origin; the result and its bounds are cached until the next clear.
   */
  private TriangleMesh getGeneratedMesh()
  {
    if (cachedTriangleMesh != null)
      return cachedTriangleMesh;
    TriangleMesh mesh = null;
    mesh = appendMesh(mesh, createCubeMesh(baseWidth, baseHeight, baseDepth, Mat4.translation(0.0, baseHeight / 2.0, 0.0)));

    // With defaults the shoulder and elbow spheres get radius max(1.9, 1.3, 0.8) * 1.2 = 2.28, and
    // the wrist sphere gets max(1.3, 0.8, 0.2) * 1.2 = 1.56.
    double shoulderJointRadius = Math.max(Math.max(upperArmRadius, foreArmRadius), wristRadius) * jointRadiusScale;
    double wristJointRadius = Math.max(Math.max(foreArmRadius, wristRadius), toolRadius) * jointRadiusScale;

    // Each frame extends the previous one: translate along the current y by the previous link
    // length, then apply that joint's rotation.
    Mat4 shoulderFrame = Mat4.translation(0.0, baseHeight, 0.0)
        .times(Mat4.yrotation(jointAngles[0]))
        .times(Mat4.zrotation(jointAngles[1]));
    Mat4 forearmFrame = shoulderFrame
        .times(Mat4.translation(0.0, upperArmLength, 0.0))
        .times(Mat4.zrotation(jointAngles[2]));
    Mat4 wristFrame = forearmFrame
        .times(Mat4.translation(0.0, foreArmLength, 0.0))
        .times(Mat4.yrotation(jointAngles[3]))
        .times(Mat4.zrotation(jointAngles[4]));
    Mat4 toolFrame = wristFrame
        .times(Mat4.translation(0.0, wristLength, 0.0))
        .times(Mat4.yrotation(jointAngles[5]));

    mesh = appendMesh(mesh, createSphereMesh(shoulderJointRadius, shoulderFrame));
    mesh = appendMesh(mesh, createCylinderMesh(upperArmLength, upperArmRadius,
        shoulderFrame.times(Mat4.translation(0.0, upperArmLength / 2.0, 0.0))));
    mesh = appendMesh(mesh, createSphereMesh(shoulderJointRadius, forearmFrame));
    mesh = appendMesh(mesh, createCylinderMesh(foreArmLength, foreArmRadius,
        forearmFrame.times(Mat4.translation(0.0, foreArmLength / 2.0, 0.0))));
    mesh = appendMesh(mesh, createSphereMesh(wristJointRadius, wristFrame));
    mesh = appendMesh(mesh, createCylinderMesh(wristLength, wristRadius,
        wristFrame.times(Mat4.translation(0.0, wristLength / 2.0, 0.0))));
    // The tool sphere is at least 0.8 times the wrist radius, so a thin tool still gets a visible
    // joint.
    mesh = appendMesh(mesh, createSphereMesh(Math.max(toolRadius, wristRadius * 0.8), toolFrame));
    mesh = appendMesh(mesh, createCylinderMesh(toolLength, toolRadius,
        toolFrame.times(Mat4.translation(0.0, toolLength / 2.0, 0.0))));
    // A single-vertex mesh with no faces is used only if every part conversion returned null, so
    // callers never receive null.
    if (mesh == null)
      mesh = new TriangleMesh(new Vec3[] { new Vec3() }, new int[0][0]);
    mesh.copyTextureAndMaterial(this);
    cachedTriangleMesh = mesh;
    bounds = mesh.getBounds();
    return cachedTriangleMesh;
  }

  private TriangleMesh createCubeMesh(double width, double height, double depth, Mat4 transform)
  {
    Cube cube = new Cube(width, height, depth);
    return transformMesh(cube.convertToTriangleMesh(0.01), transform);
  }

  /**
   * Length and radius are raised to at least 0.001 so a zero dimension still yields a small
   * non-degenerate primitive; the same floor is used for spheres.
   */
  private TriangleMesh createCylinderMesh(double length, double radius, Mat4 transform)
  {
    Cylinder cylinder = new Cylinder(Math.max(length, 0.001), Math.max(radius, 0.001), Math.max(radius, 0.001), 1.0);
    return transformMesh(cylinder.convertToTriangleMesh(0.01), transform);
  }

  private TriangleMesh createSphereMesh(double radius, Mat4 transform)
  {
    Sphere sphere = new Sphere(Math.max(radius, 0.001), Math.max(radius, 0.001), Math.max(radius, 0.001));
    return transformMesh(sphere.convertToTriangleMesh(0.01), transform);
  }

  /**
   * Only vertex positions and face index triples are passed to the new mesh; each position is
   * moved by the given matrix.
   */
  private TriangleMesh transformMesh(TriangleMesh mesh, Mat4 transform)
  {
    if (mesh == null)
      return null;
    MeshVertex[] sourceVertices = mesh.getVertices();
    TriangleMesh.Face[] sourceFaces = mesh.getFaces();
    Vec3[] vertices = new Vec3[sourceVertices.length];
    int[][] faces = new int[sourceFaces.length][3];
    for (int i = 0; i < sourceVertices.length; i++)
      vertices[i] = transform.times(new Vec3(sourceVertices[i].r));
    for (int i = 0; i < sourceFaces.length; i++)
      faces[i] = new int[] { sourceFaces[i].v1, sourceFaces[i].v2, sourceFaces[i].v3 };
    TriangleMesh transformed = new TriangleMesh(vertices, faces);
    transformed.copyTextureAndMaterial(this);
    return transformed;
  }

  /**
   * Concatenates two meshes, offsetting b's face indices by a's vertex count; if a has 8 vertices,
   * b's face (0, 1, 2) becomes (8, 9, 10). A null on either side returns the other mesh unchanged.
   */
  private TriangleMesh appendMesh(TriangleMesh a, TriangleMesh b)
  {
    if (a == null)
      return b;
    if (b == null)
      return a;
    MeshVertex[] amv = a.getVertices();
    MeshVertex[] bmv = b.getVertices();
    Vec3[] vertices = new Vec3[amv.length + bmv.length];
    for (int i = 0; i < amv.length; i++)
      vertices[i] = new Vec3(amv[i].r);
    for (int i = 0; i < bmv.length; i++)
      vertices[i + amv.length] = new Vec3(bmv[i].r);
    TriangleMesh.Face[] af = a.getFaces();
    TriangleMesh.Face[] bf = b.getFaces();
    int[][] faces = new int[af.length + bf.length][3];
    for (int i = 0; i < af.length; i++)
      faces[i] = new int[] { af[i].v1, af[i].v2, af[i].v3 };
    for (int i = 0; i < bf.length; i++)
      faces[i + af.length] = new int[] { bf[i].v1 + amv.length, bf[i].v2 + amv.length, bf[i].v3 + amv.length };
    TriangleMesh merged = new TriangleMesh(vertices, faces);
    merged.copyTextureAndMaterial(this);
    return merged;
  }

  /**
   * Pulls each joint angle into its own min to max range.
   */
  private void clampJointAngles()
  {
    for (int i = 0; i < jointAngles.length; i++)
      jointAngles[i] = clamp(jointAngles[i], minJointAngles[i], maxJointAngles[i]);
  }

  /**
   * Assumes min <= max; if min were larger, a value below min would return min and a value above
   * max would return max.
   */
  private double clamp(double value, double min, double max)
  {
    if (value < min)
      return min;
    if (value > max)
      return max;
    return value;
  }
}
