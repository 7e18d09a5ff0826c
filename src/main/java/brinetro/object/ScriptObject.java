/*
 * Builds a mesh-backed 3D object whose shape comes from a small line-based script of cube, sphere
 * and cylinder commands, parsed into one primitive that is then rotated and offset. Geometry
 * requests (wireframe, triangle mesh, rendering mesh, bounds) call rebuildScriptGeometryIfNeeded
 * first, which parses scriptCode, generates the primitive and refreshes bounds and the half-sizes.
 * The evaluated vertices and faces, the mesh caches and scriptDirty are shared state: setSize,
 * setScriptCode, setTexture and clearCachedMeshes invalidate them, and the next request rebuilds
 * them. A modal Swing dialog edits the script, with Ctrl+Space keyword completion and template
 * buttons. The stream constructor and writeToFile share one versioned binary layout.
 */
package brinetro.object;

import brinetro.RenderingMesh;
import brinetro.Scene;
import brinetro.WireframeMesh;
import brinetro.animation.Keyframe;
import brinetro.animation.PoseTrack;
import brinetro.material.Material;
import brinetro.material.MaterialMapping;
import brinetro.math.BoundingBox;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.texture.Texture;
import brinetro.texture.TextureMapping;
import brinetro.ui.EditingWindow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidObjectException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** ScriptObject is an editable primitive-like object controlled by a simple script. */
public class ScriptObject extends Object3D
{
  // Supported script keywords exposed by autocomplete.
  private static final String[] SCRIPT_KEYWORDS = new String[] {
    "cube",
    "sphere",
    "cylinder",
    "x",
    "y",
    "z",
    "width",
    "length",
    "height",
    "rx",
    "ry",
    "rz",
    "radius",
    "diameter"
  };
  
  // Half-sizes of the object along each axis.
  private double rx, ry, rz;
  /**
   * Before a rebuild this is the origin-centered box from setSize; after one it is the box around
   * the evaluated, transformed vertices.
   */
  private BoundingBox bounds;
  /**
   * Kept only for interactive rendering requests; every invalidation path sets it to null.
   */
  private RenderingMesh cachedMesh;
  /**
   * Reused by getWireframeMesh until an invalidation or a rebuild clears it.
   */
  private WireframeMesh cachedWire;

  // Scripted geometry cache generated from script text.
  private String scriptCode = "";
  /**
   * Vertices after rotation and the (x, y, z) offset from the script.
   */
  private Vec3[] scriptedMeshVerts;
  /**
   * Triangle index triples into scriptedMeshVerts, taken directly from the generated primitive and
   * handed to converted meshes without a copy.
   */
  private int[][] scriptedMeshFaces;
  /**
   * While true, the next geometry request re-evaluates the script even if cached arrays exist.
   */
  private boolean scriptDirty = true;
  /**
   * Empty when the last parse succeeded; otherwise holds the message from the last failing line
   * only.
   */
  private String scriptError = "";

  public ScriptObject()
  {
    // Half-sizes become 0.5 on each axis, and the geometry stays dirty until first requested.
    setSize(1.0, 1.0, 1.0);
  }
  
  public WireframeMesh getWireframeMesh()
  {
    // Must run before the cache check, because a rebuild nulls cachedWire and the stale wireframe
    // would otherwise be returned.
    rebuildScriptGeometryIfNeeded();
    if (cachedWire != null)
      return cachedWire;
    Vec3[] vert = getScriptedVertsOrBoundsCorners();
    int[] from;
    int[] to;
    // Box fallback applies only when the scripted arrays are missing or empty.
    if (scriptedMeshFaces == null || scriptedMeshFaces.length == 0 || scriptedMeshVerts == null || scriptedMeshVerts.length == 0)
    {
      // Fall back to a basic box wireframe when script geometry is not available.
      from = new int[] {0, 2, 3, 1, 4, 6, 7, 5, 0, 1, 2, 3};
      // The 12 edges form the bottom loop 0-2-3-1, the top loop 4-6-7-5 and four verticals,
      // matching the corner numbering buildCubeMesh uses (bit 0 is +x, bit 1 is +y, bit 2 is +z).
      to = new int[] {2, 3, 1, 0, 6, 7, 5, 4, 4, 5, 6, 7};
    }
    else
    {
      // Derive wireframe edges from the evaluated scripted polygon mesh.
      int[][] edges = buildWireEdges(scriptedMeshFaces, scriptedMeshVerts.length);
      from = edges[0];
      to = edges[1];
      // The wireframe gets its own Vec3 instances, so a later rebuild that replaces
      // scriptedMeshVerts leaves it unchanged.
      vert = copyVertices(scriptedMeshVerts);
    }
    // Cached until setSize, setTexture, setScriptCode, clearCachedMeshes, copyObject or a rebuild
    // clears it.
    cachedWire = new WireframeMesh(vert, from, to);
    return cachedWire;
  }
  
  public int canConvertToTriangleMesh()
  {
    return 1;
  }
  
  public TriangleMesh convertToTriangleMesh(double tol)
  {
    rebuildScriptGeometryIfNeeded();
    Vec3 v[];
    int f[][];
    if (scriptedMeshVerts != null && scriptedMeshVerts.length > 0 && scriptedMeshFaces != null && scriptedMeshFaces.length > 0)
    {
      // Use geometry evaluated from script commands when available.
      v = copyVertices(scriptedMeshVerts);
      // The face array is shared, not copied, with the scripted geometry.
      f = scriptedMeshFaces;
    }
    else
    {
      // Default to a box mesh built from the bounds if script parsing produced no geometry.
      v = getScriptedVertsOrBoundsCorners();
      // Same twelve-triangle box table as buildCubeMesh, applied to the bounds corners.
      f = new int[][] {
        {0, 2, 3}, {0, 3, 1},
        {4, 5, 7}, {4, 7, 6},
        {0, 1, 5}, {0, 5, 4},
        {2, 6, 7}, {2, 7, 3},
        {0, 4, 6}, {0, 6, 2},
        {1, 3, 7}, {1, 7, 5}
      };
    }
    TriangleMesh mesh = new TriangleMesh(v, f);
    mesh.setSmoothingMethod(TriangleMesh.NO_SMOOTHING);
    mesh.copyTextureAndMaterial(this);
    return mesh;
  }
  
  public RenderingMesh getRenderingMesh(double tol, boolean interactive, ObjectInfo info)
  {
    rebuildScriptGeometryIfNeeded();
    // The cached mesh is returned only for interactive requests; a dirty script has already
    // cleared it in the rebuild above.
    if (interactive && cachedMesh != null)
      return cachedMesh;

    TriangleMesh tri = convertToTriangleMesh(tol);
    if (tri == null)
      return null;

    RenderingMesh mesh = tri.getRenderingMesh(tol, interactive, info);
    if (mesh != null)
    {
      // Apply the object's texture parameter values to the generated render mesh.
      mesh.setParameters(paramValue);
      // Non-interactive meshes are never cached, so final renders always convert afresh.
      if (interactive)
        cachedMesh = mesh;
    }

    return mesh;
  }
  
  public void setPropertyValue(int which, Object value)
  {
    ((Double) value).doubleValue();
  }
  
  public Keyframe getPoseKeyframe()
  {
    return null;
  }
  
  public void applyPoseKeyframe(Keyframe k)
  {
  }
  
  public void configurePoseTrack(PoseTrack track)
  {
  }
  
  public String[] getPoseValueNames()
  {
    return new String[] {"X Radius", "Z Radius", "Height", "Ratio"};
  }
  
  public double[] getDefaultPoseValues()
  {
    // The first two defaults are full extents along X and Z derived from the current half-sizes;
    // the last two are fixed at 1.
    return new double[] {2.0*rx, 2.0*rz, 1.0, 1.0};
  }
  
  public double[][] getPoseValueRange()
  {
    // The first three values are bounded below by zero only; the last lies in [0, 1].
    return new double[][] {{0.0, Double.MAX_VALUE}, {0.0, Double.MAX_VALUE}, {0.0, Double.MAX_VALUE}, {0.0, 1.0}};
  }
  
  public void editKeyframe(EditingWindow parent, Keyframe k, ObjectInfo info)
  {
  }

  public void setSize(double xsize, double ysize, double zsize)
  {
    // Keep script object bounds in sync whenever object dimensions change.
    this.rx = Math.max(1.0e-6, 0.5 * xsize);
    this.ry = Math.max(1.0e-6, 0.5 * ysize);
    this.rz = Math.max(1.0e-6, 0.5 * zsize);
    // Each half-size is clamped to at least 1e-6, e.g. setSize(0, 2, 4) gives rx = 1e-6, ry = 1,
    // rz = 2.
    bounds = new BoundingBox(-rx, rx, -ry, ry, -rz, rz);
    // Nulling the scripted arrays forces the next rebuild. A nonblank script then overwrites rx,
    // ry and rz with its own dimensions, so these sizes persist only while the script is blank.
    scriptedMeshVerts = null;
    scriptedMeshFaces = null;
    scriptDirty = true;
    cachedMesh = null;
    cachedWire = null;
  }
  
  public void setTexture(Texture tex, TextureMapping map)
  {
    super.setTexture(tex, map);
    cachedMesh = null;
    cachedWire = null;
  }
  
  public void setMaterial(Material mat, MaterialMapping map)
  {
    super.setMaterial(mat, map);
    // Only the rendering cache is dropped here; the wireframe cache is kept.
    cachedMesh = null;
  }
  
  public void clearCachedMeshes()
  {
    // Rebuild script geometry after scene-level cache invalidation events.
    cachedMesh = null;
    cachedWire = null;
    // Marking dirty makes the next geometry request re-parse the script rather than reuse the
    // evaluated arrays.
    scriptDirty = true;
  }
  
  public BoundingBox getBounds()
  {
    // Bounds reflect the evaluated script, so they must be rebuilt before being returned.
    rebuildScriptGeometryIfNeeded();
    return bounds;
  }
  
  public void copyObject(Object3D obj)
  {
    ScriptObject s = (ScriptObject) obj;
    // obj must be a ScriptObject or the cast fails. Its size is the extent of its evaluated
    // bounds, which getBounds refreshes first.
    Vec3 size = s.getBounds().getSize();
    setSize(size.x, size.y, size.z);
    scriptCode = (s.scriptCode == null ? "" : s.scriptCode);
    copyTextureAndMaterial(obj);
    cachedMesh = null;
    cachedWire = null;
  }
  
  public Object3D duplicate()
  {
    ScriptObject obj = new ScriptObject();
    // Full extents are passed, since setSize halves them. The copy has no evaluated geometry and
    // builds it on first request.
    obj.setSize(2.0*rx, 2.0*ry, 2.0*rz);
    obj.copyTextureAndMaterial(this);
    obj.scriptCode = (scriptCode == null ? "" : scriptCode);
    return obj;
  }
  
  public boolean isEditable()
  {
    return true;
  }

  public String getScriptCode()
  {
    return scriptCode;
  }

  public void setScriptCode(String code)
  {
    // Defer parsing until geometry is actually requested (draw/mesh conversion).
    scriptCode = (code == null ? "" : code);
    scriptDirty = true;
    cachedMesh = null;
    cachedWire = null;
  }

  public void edit(EditingWindow parent, ObjectInfo info, Runnable cb)
  {
    // Only use the parent component when we are opening from an in-app window context.
    Component parentComponent = null;
    // The parent frame is used only to center the dialog; without one it is centered on the
    // screen.
    if (parent != null && parent.getFrame() != null)
      parentComponent = parent.getFrame().getComponent();

    // Modal with no owner, so setVisible(true) at the end blocks until Save succeeds or Cancel
    // disposes the dialog.
    JDialog dialog = new JDialog((Frame) null, "Script Editor", true);
    dialog.setLayout(new BorderLayout(8, 8));

    JLabel statusLabel = new JLabel("Enter object geometry as code commands (cube/sphere/cylinder). Use Ctrl+Space for keyword autocomplete.");
    statusLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
    dialog.add(statusLabel, BorderLayout.NORTH);

    // Main code editor area.
    final javax.swing.JTextArea editor = new javax.swing.JTextArea();
    editor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    editor.setLineWrap(false);
    editor.setTabSize(4);
    editor.setText(scriptCode == null ? "" : scriptCode);
    editor.setCaretPosition(0);
    // Binds Ctrl+Space on this editor to the keyword popup.
    installAutocomplete(editor);

    JScrollPane scrollPane = new JScrollPane(editor, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    scrollPane.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
    dialog.add(scrollPane, BorderLayout.CENTER);

    // Quick-insert templates that insert at the caret.
    JPanel templates = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    final JButton cubeTemplateButton = new JButton("Cube");
    final JButton sphereTemplateButton = new JButton("Sphere");
    final JButton cylinderTemplateButton = new JButton("Cylinder");
    templates.add(cubeTemplateButton);
    templates.add(sphereTemplateButton);
    templates.add(cylinderTemplateButton);

    // Each template is inserted on its own line at the caret; see insertTemplateAtCaret.
    cubeTemplateButton.addActionListener(e -> insertTemplateAtCaret(editor, "cube x=0 y=0 z=0 width=1 length=1 height=1 rx=0 ry=0 rz=0"));
    sphereTemplateButton.addActionListener(e -> insertTemplateAtCaret(editor, "sphere x=0 y=0 z=0 radius=0.5 rx=0 ry=0 rz=0"));
    cylinderTemplateButton.addActionListener(e -> insertTemplateAtCaret(editor, "cylinder x=0 y=0 z=0 radius=0.5 height=1 rx=0 ry=0 rz=0"));

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
    final JButton cancelButton = new JButton("Cancel");
    final JButton saveButton = new JButton("Save");
    buttons.add(cancelButton);
    buttons.add(saveButton);

    JPanel bottomRow = new JPanel(new BorderLayout(8, 0));
    bottomRow.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    bottomRow.add(templates, BorderLayout.WEST);
    bottomRow.add(buttons, BorderLayout.EAST);
    dialog.add(bottomRow, BorderLayout.SOUTH);

    // setScriptCode stores the text and marks it dirty, and the rebuild then applies it at once.
    // The callback runs even when parsing reported an error; in that case the dialog stays open
    // showing the message, with the partially parsed script already applied.
    saveButton.addActionListener(e -> {
      setScriptCode(editor.getText());
      // Rebuild eagerly so user gets immediate visual feedback from Save.
      rebuildScriptGeometryIfNeeded();
      cachedMesh = null;
      cachedWire = null;
      if (cb != null)
        cb.run();
      if (scriptError != null && scriptError.length() > 0)
      {
        statusLabel.setText(scriptError);
        return;
      }
      dialog.dispose();
    });

    // Cancel disposes without touching scriptCode, so the last saved script stays in effect.
    cancelButton.addActionListener(e -> dialog.dispose());

    // Reuse application icon when available.
    ImageIcon iconImage = new ImageIcon(getClass().getResource("/brinetro/Icons/favicon-32x32.png"));
    if (iconImage != null)
      dialog.setIconImage(iconImage.getImage());

    dialog.setPreferredSize(new Dimension(760, 520));
    dialog.pack();
    dialog.setLocationRelativeTo(parentComponent);
    dialog.setVisible(true);
  }


  
  public ScriptObject(DataInputStream in, Scene theScene) throws IOException, InvalidObjectException
  {
    // Base object data is read first, matching the order in writeToFile.
    super(in, theScene);
    // Sets defaults so that records without size data still get a 1x1x1 object.
    setSize(1.0, 1.0, 1.0);
    short version;
    try
    {
      // A record that ends right after the base data is treated as an empty script.
      version = in.readShort();
    }
    catch (EOFException eof)
    {
      // Older empty script object records may only contain base object data.
      scriptCode = "";
      return;
    }
    // Only versions 0 and 1 are accepted; any other value aborts loading.
    if (version != 0 && version != 1)
      throw new InvalidObjectException("Unsupported ScriptObject version: " + version);
    if (version >= 1)
    {
      // Version 1 stores full extents along X, Y and Z; version 0 keeps the 1x1x1 defaults.
      setSize(in.readDouble(), in.readDouble(), in.readDouble());
    }
    scriptCode = in.readUTF();
    scriptDirty = true;
    // Evaluated eagerly so that bounds and half-sizes match the loaded script right away.
    rebuildScriptGeometryIfNeeded();
  }
  
  public void writeToFile(DataOutputStream out, Scene theScene) throws IOException
  {
    super.writeToFile(out, theScene);
    // Layout: base data, short 1, three full extents as doubles, then the script as modified
    // UTF-8. writeUTF throws if the encoded script exceeds 65535 bytes.
    out.writeShort(1); // version
    out.writeDouble(2.0*rx);
    out.writeDouble(2.0*ry);
    out.writeDouble(2.0*rz);
    out.writeUTF(scriptCode == null ? "" : scriptCode);
  }

  private Vec3[] getScriptedVertsOrBoundsCorners()
  {
    // Returns copies so that callers cannot alter the cached scripted vertices.
    if (scriptedMeshVerts != null && scriptedMeshVerts.length > 0)
      return copyVertices(scriptedMeshVerts);
    // Guarantees a box exists before its corners are taken.
    if (bounds == null)
      setSize(1.0, 1.0, 1.0);
    return bounds.getCorners();
  }

  private void rebuildScriptGeometryIfNeeded()
  {
    // Cache script evaluation so interactivity remains smooth while editing.
    if (!scriptDirty && bounds != null && scriptedMeshVerts != null && scriptedMeshFaces != null)
      return;

    // Cleared before parsing, so a failure inside still leaves the flag reset.
    scriptDirty = false;
    String shape = "cube";
    double x = 0.0, y = 0.0, z = 0.0;
    // With a blank script these defaults come from the current half-sizes, so the cube keeps the
    // size set by setSize.
    double width = Math.max(1.0e-6, rx * 2.0);
    double length = Math.max(1.0e-6, ry * 2.0);
    double height = Math.max(1.0e-6, rz * 2.0);
    double radius = Math.max(1.0e-6, width * 0.5);
    double rxDeg = 0.0, ryDeg = 0.0, rzDeg = 0.0;
    scriptError = "";

    // parseScript always returns a result. A nonblank script with no command lines therefore
    // yields the ParsedScript defaults, a 1x1x1 cube at the origin.
    if (scriptCode != null && scriptCode.trim().length() > 0)
    {
      ParsedScript parsed = parseScript(scriptCode);
      if (parsed != null)
      {
        shape = parsed.shape;
        x = parsed.x;
        y = parsed.y;
        z = parsed.z;
        width = Math.max(1.0e-6, parsed.width);
        length = Math.max(1.0e-6, parsed.length);
        height = Math.max(1.0e-6, parsed.height);
        radius = Math.max(1.0e-6, parsed.radius);
        rxDeg = parsed.rxDeg;
        ryDeg = parsed.ryDeg;
        rzDeg = parsed.rzDeg;
        scriptError = parsed.error;
      }
    }

    // Half-sizes now follow the script's dimensions, overriding any earlier setSize.
    rx = width * 0.5;
    ry = length * 0.5;
    rz = height * 0.5;

    ScriptMesh generated = null;
    // Example: "sphere radius=2" sets width, length and height to 4, so each semi-axis is 2 and
    // the sphere has 20 longitude by 12 latitude steps.
    if ("sphere".equals(shape))
    {
      double sx = parsedDimensionOrRadius(width, radius);
      double sy = parsedDimensionOrRadius(length, radius);
      double sz = parsedDimensionOrRadius(height, radius);
      generated = buildSphereMesh(sx * 0.5, sy * 0.5, sz * 0.5, 20, 12);
    }
    else if ("cylinder".equals(shape))
    {
      // Example: "cylinder radius=0.5 height=1" gives X and Y radii 0.5 and height 1, with 24
      // segments around the Z axis.
      double crx = parsedDimensionOrRadius(width, radius) * 0.5;
      double cry = parsedDimensionOrRadius(length, radius) * 0.5;
      double ch = Math.max(1.0e-6, height);
      generated = buildCylinderMesh(crx, cry, ch, 24);
    }
    else
    {
      // Any shape other than sphere or cylinder, including the default, builds a box.
      generated = buildCubeMesh(width, length, height);
    }

    // Ensures geometry always exists, so the evaluated arrays are non-null after a rebuild.
    if (generated == null || generated.verts == null || generated.faces == null)
      generated = buildCubeMesh(width, length, height);

    // Angles are in degrees and converted to radians; the matrix is the product of the Z, Y and X
    // rotations in that order.
    Mat4 rot = Mat4.zrotation(java.lang.Math.toRadians(rzDeg)).times(Mat4.yrotation(java.lang.Math.toRadians(ryDeg))).times(Mat4.xrotation(java.lang.Math.toRadians(rxDeg)));
    scriptedMeshVerts = new Vec3[generated.verts.length];
    for (int i = 0; i < generated.verts.length; i++)
    {
      Vec3 p = rot.times(generated.verts[i]);
      // The offset is added after rotation, so the shape turns about its own center and then moves
      // to (x, y, z).
      p.add(new Vec3(x, y, z));
      scriptedMeshVerts[i] = p;
    }
    scriptedMeshFaces = generated.faces;
    // Bounds follow the transformed vertices and need not be centered, e.g. "cube x=5 width=2"
    // gives an X range of 4 to 6.
    bounds = computeBounds(scriptedMeshVerts);
    cachedMesh = null;
    cachedWire = null;
  }

  private double parsedDimensionOrRadius(double d, double radius)
  {
    // A positive dimension wins; otherwise the radius doubled gives the diameter, clamped to at
    // least 1e-6.
    if (d > 0.0)
      return d;
    return Math.max(1.0e-6, radius * 2.0);
  }

  private BoundingBox computeBounds(Vec3[] verts)
  {
    // With no vertices, the result is a unit box centered at the origin.
    if (verts == null || verts.length == 0)
      return new BoundingBox(-0.5, 0.5, -0.5, 0.5, -0.5, 0.5);
    double minx = Double.POSITIVE_INFINITY, miny = Double.POSITIVE_INFINITY, minz = Double.POSITIVE_INFINITY;
    double maxx = Double.NEGATIVE_INFINITY, maxy = Double.NEGATIVE_INFINITY, maxz = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < verts.length; i++)
    {
      Vec3 v = verts[i];
      // Null vertices are skipped. If all are null the extremes stay infinite, and the unit-box
      // fallback below is used.
      if (v == null)
        continue;
      minx = java.lang.Math.min(minx, v.x);
      miny = java.lang.Math.min(miny, v.y);
      minz = java.lang.Math.min(minz, v.z);
      maxx = java.lang.Math.max(maxx, v.x);
      maxy = java.lang.Math.max(maxy, v.y);
      maxz = java.lang.Math.max(maxz, v.z);
    }
    if (!Double.isFinite(minx) || !Double.isFinite(maxx))
      return new BoundingBox(-0.5, 0.5, -0.5, 0.5, -0.5, 0.5);
    return new BoundingBox(minx, maxx, miny, maxy, minz, maxz);
  }

  /**
   * Values used for any field that no script line sets.
   */
  private static class ParsedScript
  {
    // Parse result for the minimal scripting DSL.
    String shape = "cube";
    double x = 0.0, y = 0.0, z = 0.0;
    double width = 1.0, length = 1.0, height = 1.0;
    double radius = 0.5;
    double rxDeg = 0.0, ryDeg = 0.0, rzDeg = 0.0;
    String error = "";
  }

  /**
   * Vertices and triangles of a primitive in its local frame, before rotation and offset.
   */
  private static class ScriptMesh
  {
    Vec3[] verts;
    int[][] faces;
  }

  private ParsedScript parseScript(String script)
  {
    // Accept either positional or key=value command forms.
    ParsedScript ps = new ParsedScript();
    // All lines update one result. Key=value lines change only the keys they name, so values carry
    // over between lines. The last command line sets the shape, and a single primitive is built.
    String[] lines = script.split("\\r?\\n");
    for (int li = 0; li < lines.length; li++)
    {
      String line = lines[li];
      // '#' is stripped before "//", so whichever appears first ends the code on that line.
      int comment = line.indexOf('#');
      if (comment >= 0)
        line = line.substring(0, comment);
      comment = line.indexOf("//");
      if (comment >= 0)
        line = line.substring(0, comment);
      line = line.trim();
      if (line.length() == 0)
        continue;
      // Tokens split on whitespace, so "x = 1" becomes three tokens, and all three are skipped as
      // key=value pairs.
      String[] tokens = line.split("\\s+");
      String cmd = tokens[0].toLowerCase(java.util.Locale.ROOT);
      // Lines that do not start with one of the three commands, in any letter case, are ignored.
      if (!("cube".equals(cmd) || "sphere".equals(cmd) || "cylinder".equals(cmd)))
        continue;
      ps.shape = cmd;

      // The 10-token positional form (x y z width length height rx ry rz) applies to any of the
      // three commands, not only cube.
      if (tokens.length == 10 && tokens[1].indexOf('=') < 0)
      {
        try
        {
          ps.x = Double.parseDouble(tokens[1]);
          ps.y = Double.parseDouble(tokens[2]);
          ps.z = Double.parseDouble(tokens[3]);
          ps.width = Double.parseDouble(tokens[4]);
          ps.length = Double.parseDouble(tokens[5]);
          ps.height = Double.parseDouble(tokens[6]);
          ps.rxDeg = Double.parseDouble(tokens[7]);
          ps.ryDeg = Double.parseDouble(tokens[8]);
          ps.rzDeg = Double.parseDouble(tokens[9]);
        }
        catch (NumberFormatException nfe)
        {
          // Fields parsed before the bad token keep their new values.
          ps.error = "Line " + (li + 1) + ": invalid numeric cube arguments.";
        }
        continue;
      }

      // Positional sphere form: x y z radius rx ry rz, with the radius doubled into all three
      // dimensions.
      if ("sphere".equals(cmd) && tokens.length == 8 && tokens[1].indexOf('=') < 0)
      {
        try
        {
          ps.x = Double.parseDouble(tokens[1]);
          ps.y = Double.parseDouble(tokens[2]);
          ps.z = Double.parseDouble(tokens[3]);
          ps.radius = Double.parseDouble(tokens[4]);
          ps.width = ps.radius * 2.0;
          ps.length = ps.radius * 2.0;
          ps.height = ps.radius * 2.0;
          ps.rxDeg = Double.parseDouble(tokens[5]);
          ps.ryDeg = Double.parseDouble(tokens[6]);
          ps.rzDeg = Double.parseDouble(tokens[7]);
        }
        catch (NumberFormatException nfe)
        {
          ps.error = "Line " + (li + 1) + ": invalid numeric sphere arguments.";
        }
        continue;
      }

      if ("cylinder".equals(cmd) && tokens.length == 9 && tokens[1].indexOf('=') < 0)
      {
        try
        {
          // Positional cylinder form: cylinder x y z radius height rx ry rz
          ps.x = Double.parseDouble(tokens[1]);
          ps.y = Double.parseDouble(tokens[2]);
          ps.z = Double.parseDouble(tokens[3]);
          ps.radius = Double.parseDouble(tokens[4]);
          ps.width = ps.radius * 2.0;
          ps.length = ps.radius * 2.0;
          ps.height = Double.parseDouble(tokens[5]);
          ps.rxDeg = Double.parseDouble(tokens[6]);
          ps.ryDeg = Double.parseDouble(tokens[7]);
          ps.rzDeg = Double.parseDouble(tokens[8]);
        }
        catch (NumberFormatException nfe)
        {
          ps.error = "Line " + (li + 1) + ": invalid numeric cylinder arguments.";
        }
        continue;
      }

      // Key=value form. Keys ignore letter case and values are parsed as doubles.
      for (int i = 1; i < tokens.length; i++)
      {
        String t = tokens[i];
        int eq = t.indexOf('=');
        // Skips tokens with no key or no value, such as "=5" or "x=".
        if (eq <= 0 || eq >= t.length() - 1)
          continue;
        String k = t.substring(0, eq).toLowerCase(java.util.Locale.ROOT);
        String v = t.substring(eq + 1);
        try
        {
          // Numeric values for unknown keys are parsed and ignored; non-numeric ones still record
          // an error.
          double d = Double.parseDouble(v);
          if ("x".equals(k))
            ps.x = d;
          else if ("y".equals(k))
            ps.y = d;
          else if ("z".equals(k))
            ps.z = d;
          else if ("width".equals(k))
            ps.width = d;
          else if ("length".equals(k))
            ps.length = d;
          else if ("height".equals(k))
            ps.height = d;
          else if ("radius".equals(k))
          {
            // For a cube or cylinder, radius sets only width and length, so "cylinder radius=1"
            // keeps its previous height.
            ps.radius = d;
            ps.width = d * 2.0;
            ps.length = d * 2.0;
            if ("sphere".equals(ps.shape))
              ps.height = d * 2.0;
          }
          else if ("diameter".equals(k))
          {
            // Same rule as radius but with the full diameter, e.g. diameter=3 gives a radius of
            // 1.5.
            ps.radius = d * 0.5;
            ps.width = d;
            ps.length = d;
            if ("sphere".equals(ps.shape))
              ps.height = d;
          }
          else if ("rx".equals(k))
            ps.rxDeg = d;
          else if ("ry".equals(k))
            ps.ryDeg = d;
          else if ("rz".equals(k))
            ps.rzDeg = d;
        }
        catch (NumberFormatException nfe)
        {
          // Other pairs on the same line are still applied.
          ps.error = "Line " + (li + 1) + ": invalid numeric value for '" + k + "'.";
        }
      }
    }
    return ps;
  }

  private void installAutocomplete(final javax.swing.JTextArea editor)
  {
    javax.swing.InputMap im = editor.getInputMap();
    javax.swing.ActionMap am = editor.getActionMap();
    // Ctrl+Space triggers a quick keyword popup.
    im.put(javax.swing.KeyStroke.getKeyStroke("control SPACE"), "script-autocomplete");
    am.put("script-autocomplete", new javax.swing.AbstractAction()
    {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        showCompletionPopup(editor);
      }
    });
  }

  private void showCompletionPopup(final javax.swing.JTextArea editor)
  {
    // The prefix includes token characters on both sides of the caret, e.g. caret inside "rad|ius"
    // gives "radius".
    String prefix = getCurrentToken(editor);
    java.util.List<String> matches = new java.util.ArrayList<String>();
    for (int i = 0; i < SCRIPT_KEYWORDS.length; i++)
    {
      String kw = SCRIPT_KEYWORDS[i];
      // An empty prefix matches all 14 keywords.
      if (prefix.length() == 0 || kw.startsWith(prefix.toLowerCase(java.util.Locale.ROOT)))
        matches.add(kw);
    }
    if (matches.isEmpty())
      return;
    // A unique match is inserted directly, e.g. "cy" becomes "cylinder".
    if (matches.size() == 1)
    {
      replaceCurrentToken(editor, matches.get(0));
      return;
    }
    // Several matches open a menu, e.g. "r" offers rx, ry, rz and radius.
    javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
    for (int i = 0; i < matches.size(); i++)
    {
      final String kw = matches.get(i);
      javax.swing.JMenuItem item = new javax.swing.JMenuItem(kw);
      item.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          replaceCurrentToken(editor, kw);
        }
      });
      menu.add(item);
    }
    try
    {
      int pos = editor.getCaretPosition();
      // The menu opens just below the caret's line; if the caret's position cannot be found, it
      // opens near the top-left corner.
      java.awt.Rectangle r = editor.modelToView(pos);
      if (r != null)
        menu.show(editor, r.x, r.y + r.height);
      else
        menu.show(editor, 8, 8);
    }
    catch (Exception ex)
    {
      menu.show(editor, 8, 8);
    }
  }

  private String getCurrentToken(javax.swing.JTextArea editor)
  {
    int pos = editor.getCaretPosition();
    String text = editor.getText();
    int s = pos;
    while (s > 0 && isTokenChar(text.charAt(s - 1)))
      s--;
    int e = pos;
    while (e < text.length() && isTokenChar(text.charAt(e)))
      e++;
    // Defensive bounds check before taking the substring.
    if (s < 0 || e < s || e > text.length())
      return "";
    return text.substring(s, e);
  }

  private void replaceCurrentToken(javax.swing.JTextArea editor, String replacement)
  {
    int pos = editor.getCaretPosition();
    String text = editor.getText();
    // Token limits are recomputed when an item is chosen, so the current caret position decides
    // what is replaced.
    int s = pos;
    while (s > 0 && isTokenChar(text.charAt(s - 1)))
      s--;
    int e = pos;
    while (e < text.length() && isTokenChar(text.charAt(e)))
      e++;
    editor.select(s, e);
    // Choosing cube with no token under the caret inserts a complete cube template instead of the
    // bare word.
    if ("cube".equals(replacement) && s == e)
      editor.replaceSelection("cube x=0 y=0 z=0 width=1 length=1 height=1 rx=0 ry=0 rz=0");
    else
      editor.replaceSelection(replacement);
    editor.requestFocusInWindow();
  }

  private boolean isTokenChar(char c)
  {
    // '=', '.' and '-' end a token, so "radius=0.5" splits at '='.
    return Character.isLetterOrDigit(c) || c == '_';
  }

  private void insertTemplateAtCaret(final javax.swing.JTextArea editor, String template)
  {
    if (editor == null || template == null || template.length() == 0)
      return;

    int caret = editor.getCaretPosition();
    String text = editor.getText();

    // Newlines keep the template on its own line. For text "abc" with the caret at 3, only a
    // leading newline is added; with the caret at 0, only a trailing one.
    boolean addLeadingNewline = (text.length() > 0 && caret > 0 && text.charAt(caret - 1) != '\n');
    boolean addTrailingNewline = (caret < text.length() && text.charAt(caret) != '\n');

    StringBuilder sb = new StringBuilder();
    if (addLeadingNewline)
      sb.append('\n');
    sb.append(template);
    if (addTrailingNewline)
      sb.append('\n');

    editor.insert(sb.toString(), caret);
    editor.requestFocusInWindow();
  }

  private Vec3[] copyVertices(Vec3[] in)
  {
    Vec3[] out = new Vec3[in.length];
    // Each entry becomes a new Vec3, so the copies do not share instances with the input.
    for (int i = 0; i < in.length; i++)
      out[i] = new Vec3(in[i]);
    return out;
  }

  private int[][] buildWireEdges(int[][] faces, int vertCount)
  {
    // Convert triangle faces to a de-duplicated edge set for wireframe drawing.
    java.util.List<int[]> edgeList = new java.util.ArrayList<int[]>();
    // Each undirected edge is recorded once, even though the two triangles that share it list it
    // twice.
    java.util.Set<Long> seen = new java.util.HashSet<Long>();
    for (int i = 0; i < faces.length; i++)
    {
      int[] f = faces[i];
      if (f == null || f.length < 3)
        continue;
      // Only the first three indices of each face are used; faces with fewer than three indices
      // are skipped.
      addEdge(f[0], f[1], vertCount, seen, edgeList);
      addEdge(f[1], f[2], vertCount, seen, edgeList);
      addEdge(f[2], f[0], vertCount, seen, edgeList);
    }
    int[] from = new int[edgeList.size()];
    int[] to = new int[edgeList.size()];
    for (int i = 0; i < edgeList.size(); i++)
    {
      from[i] = edgeList.get(i)[0];
      to[i] = edgeList.get(i)[1];
    }
    return new int[][] {from, to};
  }

  private void addEdge(int a, int b, int vertCount, java.util.Set<Long> seen, java.util.List<int[]> edges)
  {
    if (a < 0 || b < 0 || a >= vertCount || b >= vertCount || a == b)
      return;
    int lo = java.lang.Math.min(a, b);
    int hi = java.lang.Math.max(a, b);
    // Edges are keyed by the ordered pair, e.g. 3-7 and 7-3 both become (3 << 32) | 7.
    long key = (((long) lo) << 32) | (hi & 0xffffffffL);
    // The first orientation seen is the one kept.
    if (seen.add(key))
      edges.add(new int[] {a, b});
  }

  private ScriptMesh buildCubeMesh(double width, double length, double height)
  {
    // Half extents are clamped to at least 1e-6 so the box never collapses flat.
    double hx = java.lang.Math.max(1.0e-6, width * 0.5);
    double hy = java.lang.Math.max(1.0e-6, length * 0.5);
    double hz = java.lang.Math.max(1.0e-6, height * 0.5);
    ScriptMesh m = new ScriptMesh();
    // Corner i has +x when bit 0 is set, +y when bit 1 is set and +z when bit 2 is set.
    m.verts = new Vec3[] {
      new Vec3(-hx, -hy, -hz), new Vec3(hx, -hy, -hz), new Vec3(-hx, hy, -hz), new Vec3(hx, hy, -hz),
      new Vec3(-hx, -hy, hz), new Vec3(hx, -hy, hz), new Vec3(-hx, hy, hz), new Vec3(hx, hy, hz)
    };
    // Two triangles for each of the six sides, twelve in total.
    m.faces = new int[][] {
      {0, 2, 3}, {0, 3, 1},
      {4, 5, 7}, {4, 7, 6},
      {0, 1, 5}, {0, 5, 4},
      {2, 6, 7}, {2, 7, 3},
      {0, 4, 6}, {0, 6, 2},
      {1, 3, 7}, {1, 7, 5}
    };
    return m;
  }

  private ScriptMesh buildSphereMesh(double rx, double ry, double rz, int lonSteps, int latSteps)
  {
    rx = java.lang.Math.max(1.0e-6, rx);
    ry = java.lang.Math.max(1.0e-6, ry);
    rz = java.lang.Math.max(1.0e-6, rz);
    // Resolution is never lower than 8 longitude by 6 latitude steps.
    lonSteps = java.lang.Math.max(8, lonSteps);
    latSteps = java.lang.Math.max(6, latSteps);
    java.util.List<Vec3> verts = new java.util.ArrayList<Vec3>();
    java.util.List<int[]> faces = new java.util.ArrayList<int[]>();

    // latSteps + 1 rings of lonSteps vertices each, including one collapsed ring at each pole; for
    // 20 by 12 that is 260 vertices.
    for (int lat = 0; lat <= latSteps; lat++)
    {
      double v = (double) lat / (double) latSteps;
      double phi = Math.PI * (v - 0.5);
      double cp = java.lang.Math.cos(phi);
      double sp = java.lang.Math.sin(phi);
      for (int lon = 0; lon < lonSteps; lon++)
      {
        double u = (double) lon / (double) lonSteps;
        double theta = 2.0 * Math.PI * u;
        double ct = java.lang.Math.cos(theta);
        double st = java.lang.Math.sin(theta);
        // Poles lie on the Z axis at -rz and +rz.
        verts.add(new Vec3(rx * cp * ct, ry * cp * st, rz * sp));
      }
    }

    for (int lat = 0; lat < latSteps; lat++)
    {
      for (int lon = 0; lon < lonSteps; lon++)
      {
        int nextLon = (lon + 1) % lonSteps;
        int a = lat * lonSteps + lon;
        int b = lat * lonSteps + nextLon;
        int c = (lat + 1) * lonSteps + lon;
        int d = (lat + 1) * lonSteps + nextLon;
        // The bands next to the poles emit only their non-degenerate triangle, so 20 by 12 yields
        // 20 + 20 + 10 × 40 = 440 faces.
        if (lat > 0)
          faces.add(new int[] {a, b, c});
        if (lat < latSteps - 1)
          faces.add(new int[] {b, d, c});
      }
    }

    ScriptMesh m = new ScriptMesh();
    m.verts = verts.toArray(new Vec3[0]);
    m.faces = faces.toArray(new int[0][]);
    return m;
  }

  private ScriptMesh buildCylinderMesh(double rx, double ry, double height, int segments)
  {
    rx = java.lang.Math.max(1.0e-6, rx);
    ry = java.lang.Math.max(1.0e-6, ry);
    double hz = java.lang.Math.max(1.0e-6, height * 0.5);
    segments = java.lang.Math.max(8, segments);
    java.util.List<Vec3> verts = new java.util.ArrayList<Vec3>();
    java.util.List<int[]> faces = new java.util.ArrayList<int[]>();

    int bottomStart = 0;
    // Bottom ring indices are 0 to segments - 1 and top ring indices are segments to 2 × segments
    // - 1.
    int topStart = segments;
    for (int i = 0; i < segments; i++)
    {
      double t = 2.0 * Math.PI * i / segments;
      double c = java.lang.Math.cos(t);
      double s = java.lang.Math.sin(t);
      verts.add(new Vec3(rx * c, ry * s, -hz));
    }
    for (int i = 0; i < segments; i++)
    {
      double t = 2.0 * Math.PI * i / segments;
      double c = java.lang.Math.cos(t);
      double s = java.lang.Math.sin(t);
      verts.add(new Vec3(rx * c, ry * s, hz));
    }

    // The two cap centers come after both rings; for 24 segments there are 50 vertices and 96
    // faces.
    int bottomCenter = verts.size();
    verts.add(new Vec3(0.0, 0.0, -hz));
    int topCenter = verts.size();
    verts.add(new Vec3(0.0, 0.0, hz));

    for (int i = 0; i < segments; i++)
    {
      int n = (i + 1) % segments;
      int b0 = bottomStart + i;
      int b1 = bottomStart + n;
      int t0 = topStart + i;
      int t1 = topStart + n;
      // Side wall.
      faces.add(new int[] {b0, b1, t0});
      faces.add(new int[] {b1, t1, t0});
      // Caps.
      faces.add(new int[] {bottomCenter, b1, b0});
      faces.add(new int[] {topCenter, t0, t1});
    }

    ScriptMesh m = new ScriptMesh();
    m.verts = verts.toArray(new Vec3[0]);
    m.faces = faces.toArray(new int[0][]);
    return m;
  }

}
