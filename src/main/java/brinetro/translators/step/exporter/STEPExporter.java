/*
 * Writes a scene as an ISO 10303-21 STEP text file, either after a dialog or headlessly to a given
 * file. Both entry points open a PrintWriter and pass it to writeSTEPFile. That method prints the
 * header, the application protocol and context and a geometric context, then each chosen top-level
 * object and, by recursion, its children. One AtomicInteger hands out every entity number in
 * writing order, and every writer shares it, so ids never collide. Each object goes to the writer
 * its type selects, with a triangle mesh as fallback; the shape ids collected per object feed the
 * optional material pass.
 */
package brinetro.translators.step.exporter;

import brinetro.BrineTro;
import brinetro.Scene;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.Cylinder;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;
import brinetro.object.TriangleMesh;
import brinetro.ui.ComponentsDialog;
import brinetro.ui.ValueField;

import buoy.widget.BCheckBox;
import buoy.widget.BComboBox;
import buoy.widget.BFileChooser;
import buoy.widget.BFrame;
import buoy.widget.BStandardDialog;
import buoy.widget.Widget;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class STEPExporter
{
  private static final String STEP_VERSION  = "AP242";
  private static final String FILE_DESCRIPTION = "BrineTro STEP export";
  private static final String AUTHOR = "BrineTro";
  private static final String FOLDER_PATH_SEPARATOR = "/";
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  /**
   * Asks for scope, tolerance and the texture option, then for a target file, and writes it.
   * Cancelling either dialog returns without writing, and write errors are shown in an error
   * dialog instead of being thrown.
   */
  public static void exportFile(BFrame parent, Scene theScene)
  {
    ValueField toleranceField = new ValueField(0.01, 3);

    // Create a checkbox for exporting textures
    BCheckBox exportTexturesBox = new BCheckBox("Export Textures", true);

    BComboBox exportChoice = new BComboBox(new String[]{
        "Export Whole Scene",
        "Export Selected Objects Only"
    });

    ComponentsDialog dialog = new ComponentsDialog(parent, "Export to STEP",
                                                   new Widget[]{exportChoice, toleranceField, exportTexturesBox},
                                                   new String[]{"", "Tolerance", ""});

    if (!dialog.clickedOk())
    {
      return;
    }

    // Index 0 is the first combo entry, "Export Whole Scene"; any other choice limits the export
    // to selected top-level objects.
    boolean wholeScene = (exportChoice.getSelectedIndex() == 0);
    double tolerance = toleranceField.getValue();
    boolean exportTextures = exportTexturesBox.getState();


    BFileChooser chooser = new BFileChooser(BFileChooser.SAVE_FILE, "Export to STEP");
    chooser.setSelectedFile(new File(theScene.getName() + ".step"));
    if (BrineTro.getCurrentDirectory() != null)
    {
      chooser.setDirectory(new File(BrineTro.getCurrentDirectory()));
    }

    // A scene with no name is treated as Untitled.ads. The first ".ads" and everything after it
    // are cut, so "part.ads" gives "part".
    String fileName = (theScene.getName() == null ? "Untitled.ads" : theScene.getName());
    int extensionPos = fileName.indexOf(".ads");
    if (extensionPos != -1)
      fileName = fileName.substring(0, extensionPos);
    // Builds <scene dir>/<name>/step one level at a time, because mkdir needs the parent to exist.
    // The chooser then opens there, replacing the directory set above.
    String dirString = theScene.getDirectory() + System.getProperty("file.separator") + fileName;
    File d = new File(dirString);
    if (!d.exists())
      d.mkdir();
    dirString = theScene.getDirectory() + System.getProperty("file.separator") + fileName + System.getProperty("file.separator") + "step";
    d = new File(dirString);
    if (!d.exists())
      d.mkdir();
    chooser.setDirectory(new File(dirString));
    chooser.setSelectedFile(new File(fileName + ".step"));

    if (!chooser.showDialog(parent))
    {
      return;
    }
    File file = chooser.getSelectedFile();
    BrineTro.setCurrentDirectory(chooser.getDirectory().getAbsolutePath());

    // PrintWriter does not throw on write errors, so checkError is tested after writing and a
    // failure is reported through this catch.
    try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file))))
    {
      writeSTEPFile(theScene, out, file.getName(), wholeScene, tolerance, exportTextures);
      if (out.checkError())
        throw new IOException("Error writing " + file.getName());
    }
    catch (IOException ex)
    {
      new BStandardDialog("Error", new String[]{"Error exporting scene:", ex.getMessage()}, BStandardDialog.ERROR).showMessageDialog(parent);
    }
  }

  /**
   * Writes without any dialog and creates missing parent directories. Unlike exportFile, I/O
   * failures propagate to the caller, and a null file is rejected before anything is created.
   */
  public static File exportFileHeadless(Scene theScene, File file, boolean wholeScene, double tolerance, boolean exportTextures) throws IOException
  {
    if (file == null)
    {
      throw new IllegalArgumentException("STEP export file cannot be null.");
    }

    File parentDir = file.getParentFile();
    if (parentDir != null && !parentDir.exists())
    {
      parentDir.mkdirs();
    }

    try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file))))
    {
      writeSTEPFile(theScene, out, file.getName(), wholeScene, tolerance, exportTextures);
      if (out.checkError())
        throw new IOException("Error writing " + file.getName());
    }

    return file;
  }

  private static void writeSTEPFile(Scene scene, PrintWriter out, String fileName, boolean wholeScene, double tolerance, boolean exportTextures)
  {
    // Ids start at 1, so the protocol definition is #1 and the application context is #2.
    // STEPExporterUtils writes product contexts that refer to #2 directly, so they depend on this
    // order.
    AtomicInteger entityId = new AtomicInteger(1);
    Map<ObjectInfo, Integer> objectToShapeId = new HashMap<>();
    // Holds object ids already written, so an object reached both as a scene object and through
    // its parent is written only once.
    Set<Integer> exportedObjectIds = new HashSet<>();
    writeHeader(out, fileName);
    out.println("DATA;");
    int appProtocolId = entityId.getAndIncrement();
    int appContextId = entityId.getAndIncrement();
    out.println("#" + appProtocolId + "=APPLICATION_PROTOCOL_DEFINITION('international standard'," +
                "'ap242_managed_model_based_3d_engineering',2013,#" + appContextId + ");");
    out.println("#" + appContextId + "=APPLICATION_CONTEXT('Managed model based 3d engineering');");

    int geoContextId = GeometricContextExporter.writeGeometricContext(out, entityId, tolerance);

    for (ObjectInfo info : scene.getObjects())
    {
      // Selection is checked only here, for top-level objects; once an object is exported,
      // recursion exports all of its children whether or not they are selected.
      if (!wholeScene && !info.selected) continue;
      exportObject(info, out, tolerance, exportTextures, entityId, objectToShapeId, geoContextId, exportedObjectIds);
    }
    
    // The material pass runs after all geometry, so every shape id it needs is already in the map.
    if (exportTextures)
    {
      TextureMaterialExporter.writeMaterialRepresentations(out, entityId, objectToShapeId, geoContextId);
    }

    out.println("ENDSEC;");
    out.println("END-ISO-10303-21;");
  }
  
  /**
   * Multiplies local-to-parent matrices from the root down to info, then maps the origin and the
   * unit x and z points into world space. With a parent moved by (5,0,0) and a child at (1,0,0),
   * the origin comes out at (6,0,0). Nodes without coordinates add nothing.
   */
  private static CoordinateSystem computeWorldCoords(ObjectInfo info)
  {
    ArrayList<ObjectInfo> chain = new ArrayList<>();
    for (ObjectInfo n = info; n != null; n = n.getParent())
      chain.add(n);
    Mat4 world = Mat4.identity();
    for (int i = chain.size() - 1; i >= 0; i--)
    {
      CoordinateSystem cs = chain.get(i).getCoords();
      if (cs != null)
        world = world.times(cs.duplicate().fromLocal());
    }
    Vec3 o = new Vec3(0, 0, 0);
    world.transform(o);
    Vec3 xP = new Vec3(1, 0, 0);
    world.transform(xP);
    Vec3 zP = new Vec3(0, 0, 1);
    world.transform(zP);
    Vec3 x = xP.minus(o).getNormal();
    Vec3 z = zP.minus(o).getNormal();
    // Taking y as z cross x keeps the axes square and right-handed even if scaling or shear bent
    // the mapped x and z.
    Vec3 y = z.cross(x).getNormal();
    // Re-orthogonalise the axes.
    x = y.cross(z).getNormal();
    return new CoordinateSystem(o, z, y);
  }

  /**
   * Wraps the same Object3D in a new ObjectInfo with world coordinates, so writers that read
   * getCoords place the shape in world space while the scene's own ObjectInfo is left as it is.
   */
  private static ObjectInfo toExportInfo(ObjectInfo info)
  {
    CoordinateSystem world = computeWorldCoords(info);
    return new ObjectInfo(info.getObject(), world, info.getName());
  }

  /**
   * Single quotes in the file name are doubled, as Part 21 strings require, so "it's" becomes
   * "it''s".
   */
  private static void writeHeader(PrintWriter out, String fileName)
  {
    String timeStamp = DATE_FORMAT.format(new Date());
    fileName = fileName.replace("'", "''");

    out.println("ISO-10303-21;");
    out.println("HEADER;");
    out.println("FILE_DESCRIPTION((\'" + FILE_DESCRIPTION + "\'),\'2;1\');");
    out.println("FILE_NAME(\'" + fileName + "\',\'" + timeStamp + "\',(\'" + AUTHOR + " User\'),(\'" + AUTHOR + "\'),\'" + AUTHOR + " " + BrineTro.getVersion() + "\',\'" + AUTHOR + " " + BrineTro.getVersion() + "\',\'\');");
    out.println("FILE_SCHEMA((\'AP242_MANAGED_MODEL_BASED_3D_ENGINEERING_MIM_LF { 1 0 10303 442 1 1 4 }\'));");
    out.println("ENDSEC;");
  }

  /**
   * Skips null and already-written ids, chooses a writer by type, records the shape id it returns,
   * then recurses into the children. A RuntimeException from a writer is logged, the object gets
   * no shape id, and its children are still visited.
   */
  private static void exportObject(ObjectInfo info, PrintWriter out, double tolerance, boolean exportTextures, AtomicInteger entityId, Map<ObjectInfo, Integer> objectToShapeId, int geoContextId, Set<Integer> exportedObjectIds)
  {
    if (info == null)
      return;

    int objectId = info.getId();
    if (!exportedObjectIds.add(objectId))
      return;
    ObjectInfo exportInfo = toExportInfo(info);
    // Gives a slash path such as "Assembly/Bracket" for a child named Bracket under Assembly.
    String exportName = buildExportObjectName(info);
    if (exportName != null && !exportName.isBlank())
      exportInfo.setName(exportName);
    Object3D obj = info.getObject();
    int shapeId = -1;

    try
    {
      if (obj instanceof Curve)
      {
        if (obj instanceof ArcObject)
        {
          // Curves and arcs get the original local coordinates, copied under the path name when
          // there is one, not the world-space exportInfo. Only the mesh fallback uses exportInfo.
          ObjectInfo arcExportInfo = info;
          if (exportName != null && !exportName.isBlank())
          {
            CoordinateSystem cs = (info.getCoords() == null ? new CoordinateSystem() : info.getCoords().duplicate());
            arcExportInfo = new ObjectInfo(info.getObject(), cs, exportName);
          }
          shapeId = ArcObjectExporter.writeArcObject((ArcObject)obj, arcExportInfo, out, entityId, geoContextId); 
          
          // A result of -1 means the arc writer produced no shape. A second call is made, and if
          // that also returns a negative value the arc is tessellated at the chosen tolerance.
          if (shapeId == -1)
          {
            shapeId = ArcObjectExporter.writeArcObject((ArcObject)obj, arcExportInfo, out, entityId, geoContextId);
            if (shapeId < 0)
            {
              TriangleMesh mesh = obj.convertToTriangleMesh(tolerance);
              if (mesh != null)
              {
                shapeId = TessellatedShapeExporter.writeMesh(mesh, exportInfo, out, entityId, geoContextId);
              }
            }
          }
        }
        else
        {
          ObjectInfo curveExportInfo = info;
          if (exportName != null && !exportName.isBlank())
          {
            CoordinateSystem cs = (info.getCoords() == null ? new CoordinateSystem() : info.getCoords().duplicate());
            curveExportInfo = new ObjectInfo(info.getObject(), cs, exportName);
          }
          shapeId = CurveExporter.writeCurve((Curve)obj, curveExportInfo, out, entityId, geoContextId);
        }
      }
      else if (obj instanceof Sphere || obj instanceof Cylinder || obj instanceof Cube)
      {
        if (obj instanceof Sphere)
        {
          // Compares the three bounding extents exactly. Size (2,2,2) goes to the analytic
          // spherical surface, while (2,2,4) counts as an ellipsoid and is tessellated only when
          // canConvertToTriangleMesh returns 2.
          Vec3 ellipsoidRadii = obj.getBounds().getSize();
          boolean isEllipsoid = (ellipsoidRadii.x != ellipsoidRadii.y || ellipsoidRadii.y != ellipsoidRadii.z);
          if (!isEllipsoid)
          {
            shapeId = writeComplexGeometry(obj, exportInfo, out, entityId, geoContextId);
          }
          else if (obj.canConvertToTriangleMesh() == 2)
          {
            TriangleMesh mesh = obj.convertToTriangleMesh(tolerance);
            if (mesh != null)
            {
              shapeId = TessellatedShapeExporter.writeMesh(mesh, exportInfo, out, entityId, geoContextId);
            }
          }
        }
        else
        {
          shapeId = writeComplexGeometry(obj, exportInfo, out, entityId, geoContextId);
        }
      }
      else if (obj.canConvertToTriangleMesh() == 1 ||
               obj.canConvertToTriangleMesh() == 2)
      {
        TriangleMesh mesh = obj.convertToTriangleMesh(tolerance);
        if (mesh != null)
        {
          shapeId = TessellatedShapeExporter.writeMesh(mesh, exportInfo, out, entityId, geoContextId);
        }
      }
    }
    catch (RuntimeException e)
    {
      System.err.println("Error writing complex geometry: " + e.getMessage());
    }
    
    // Only objects that produced a shape enter the map that the material pass reads.
    if (shapeId != -1)
    {
      objectToShapeId.put(info, shapeId);
    }

    for (ObjectInfo child : info.getChildren())
    {
      exportObject(child, out, tolerance, exportTextures, entityId, objectToShapeId, geoContextId, exportedObjectIds);
    }
  }

  /**
   * Walks from info up to the root and inserts each non-blank name at the front, so names read
   * root first. Blank names are dropped, and if none remain the result is empty, which makes
   * exportObject keep the original name.
   */
  private static String buildExportObjectName(ObjectInfo info)
  {
    if (info == null)
      return "";

    ArrayList<String> parts = new ArrayList<>();
    for (ObjectInfo node = info; node != null; node = node.getParent())
    {
      String nodeName = node.getName();
      if (nodeName != null && !nodeName.isBlank())
        parts.add(0, nodeName);
    }
    if (parts.isEmpty())
      return "";
    return String.join(FOLDER_PATH_SEPARATOR, parts);
  }

  /**
   * Dispatches to the analytic surface writer for the type. Any other type throws, and
   * exportObject catches that as a RuntimeException.
   */
  private static int writeComplexGeometry(Object3D obj, ObjectInfo info, PrintWriter out, AtomicInteger entityId, int geoContextId)
  {
    if (obj instanceof Sphere)
    {
      return SphericalSurfaceExporter.writeSphere((Sphere)obj, info, out, entityId, geoContextId);
    }
    else if (obj instanceof Cylinder)
    {
      return CylindricalSurfaceExporter.writeCylinder((Cylinder)obj, info, out, entityId, geoContextId);
    }
    else if (obj instanceof Cube)
    {
      return CublcalSurfaceExporter.writeCube((Cube)obj, info, out, entityId, geoContextId);
    }
    else
    {
      throw new RuntimeException("Unsupported complex geometry type: " + obj.getClass().getSimpleName());
    }
  }
}
