/*
 * Writes a scene's tubes, attachments, tool paths, curves, meshes and folders to a hand-built JSON
 * file and reports the outcome in a dialog. exportFile picks a directory, derives a safe base
 * name, creates a "<dir>/<name>/json" folder and opens "<name>.json" there. writeSceneArcs then
 * streams a header and one block per supported object through the shared PrintWriter. Other object
 * types are skipped. The small helpers keep the text valid JSON: they escape strings, use
 * US-locale fixed nine-decimal numbers and replace non-finite values.
 */
package brinetro.translators;

import brinetro.BrineTro;
import brinetro.Scene;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Attachment;
import brinetro.object.Curve;
import brinetro.object.Folder;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;
import brinetro.object.SplineMesh;
import brinetro.object.ToolPath;
import brinetro.object.TriangleMesh;

import buoy.widget.BFrame;
import buoy.widget.BStandardDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Exports scene objects (tubes, attachments, tool paths, curves, meshes and folders) to JSON.
 */
public class JSONExporter
{
  /**
   * Stops at the first failure with an error dialog: no usable directory, the folder can't be
   * created, or an IOException. On success it shows an information dialog with the absolute output
   * path. Example: scene "Frame.ads" with directory /proj is written to
   * /proj/Frame/json/Frame.json.
   */
  public static void exportFile(BFrame parent, Scene theScene)
  {
    String sceneDir = theScene.getDirectory();
    // A scene with no directory of its own falls back to the application's current directory.
    if (sceneDir == null || sceneDir.trim().isEmpty())
      sceneDir = BrineTro.getCurrentDirectory();

    // Both the scene directory and the fallback may be null or blank, and then there is nowhere to
    // export to.
    if (sceneDir == null || sceneDir.trim().isEmpty())
    {
      new BStandardDialog("", new String[] {"Unable to export JSON.", "Please save the scene first so a project directory is available."}, BStandardDialog.ERROR).showMessageDialog(parent);
      return;
    }

    String sceneName = theScene.getName();
    if (sceneName == null || sceneName.trim().isEmpty())
      sceneName = "Untitled";

    // Example: name "My:Part.ADS" loses its suffix to become "My:Part", and sanitizing then gives
    // "My_Part". That result is used for both the folder and the file name.
    String sceneBaseName = stripAdsExtension(sceneName);
    String safeName = sanitizeFileName(sceneBaseName);
    File sceneFolder = new File(sceneDir, safeName);
    File jsonDir = new File(sceneFolder, "json");
    // The exists check comes first so that an existing folder from an earlier export is reused
    // rather than reported as a failure.
    if (!jsonDir.exists() && !jsonDir.mkdirs())
    {
      new BStandardDialog("", new String[] {"Unable to export JSON.", "Could not create folder: " + jsonDir.getAbsolutePath()}, BStandardDialog.ERROR).showMessageDialog(parent);
      return;
    }

    // FileWriter opens without append, so an existing JSON file of the same name is replaced.
    File outFile = new File(jsonDir, safeName + ".json");

    // The catch sees failures from opening the file. PrintWriter does not throw on later writes,
    // so checkError is tested after writing. Try-with-resources closes the writer either way.
    try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outFile))))
    {
      writeSceneArcs(theScene, out);
      if (out.checkError())
        throw new IOException("Could not write file: " + outFile.getAbsolutePath());
    }
    catch (IOException ex)
    {
      // getMessage can be null, and an empty line is shown in its place.
      new BStandardDialog("", new String[] {"Error exporting JSON.", ex.getMessage() == null ? "" : ex.getMessage()}, BStandardDialog.ERROR).showMessageDialog(parent);
      return;
    }

    new BStandardDialog("", new String[] {"JSON export complete.", outFile.getAbsolutePath()}, BStandardDialog.INFORMATION).showMessageDialog(parent);
  }

  /**
   * Emits one JSON document line by line. Each object block ends with print rather than println,
   * so the next separator or the closing lines start the following line. Blocks share the header
   * fields id, parentId, objectType, name and visible, and then add type-specific fields.
   */
  private static void writeSceneArcs(Scene theScene, PrintWriter out)
  {
    // The timestamp is local time with no zone offset. Locale.US keeps the digits ASCII.
    final String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());

    out.println("{");
    out.println("  \"format\": \"ads-arcobjects-json-v2\",");
    out.println("  \"sceneName\": " + quote(theScene.getName()) + ",");
    // The scale passes through formatDouble, so a NaN or infinite scale is written as 0.0.
    out.println("  \"sceneScale\": " + formatDouble(theScene.getScale()) + ",");
    out.println("  \"sceneUnits\": " + quote(sceneUnitsLabel(theScene.getUnits())) + ",");
    out.println("  \"exportedAt\": " + quote(timestamp) + ",");
    out.println("  \"objects\": [");

    // Because first is cleared only after an object passes the filter, skipped objects never leave
    // a stray comma.
    boolean first = true;
    for (int i = 0; i < theScene.getNumObjects(); i++)
    {
      ObjectInfo info = theScene.getObject(i);
      // Only objects matching one of these seven types get a block. The if-chain below is tested
      // in a fixed order, so an object that is an instance of more than one of them is written by
      // the first branch it matches.
      if (!(info.getObject() instanceof ArcObject) && !(info.getObject() instanceof Attachment) && !(info.getObject() instanceof ToolPath) && !(info.getObject() instanceof Curve) && !(info.getObject() instanceof Folder) && !(info.getObject() instanceof SplineMesh) && !(info.getObject() instanceof TriangleMesh))
        continue;

      CoordinateSystem coords = info.getCoords();
      Vec3 origin = coords.getOrigin();
      // Elements 0 to 2 of the rotation angles become the orientation vector in every block except
      // folders.
      double[] rotation = coords.getRotationAngles();

      ObjectInfo parent = info.getParent();
      // Top-level objects get the JSON literal null. Otherwise the parent's numeric id is written,
      // so readers can rebuild the hierarchy by id.
      String parentIdText = parent == null ? "null" : Integer.toString(parent.getId());

      if (!first)
        out.println("    ,");
      first = false;

      // Tubes are tagged "round_tube". pieCut is true only when the ObjectInfo type is
      // PIE_CUT_TUBE, which lets two kinds of tube share one block layout.
      if (info.getObject() instanceof ArcObject)
      {
        ArcObject arc = (ArcObject) info.getObject();
        // Vertex positions are written as returned, without applying the coordinate system. Origin
        // and orientation travel as separate fields.
        Vec3 vertsLocal[] = arc.getVertexPositions();

        out.println("    {");
        out.println("      \"id\": " + info.getId() + ",");
        out.println("      \"parentId\": " + parentIdText + ",");
        out.println("      \"objectType\": \"round_tube\",");
        out.println("      \"name\": " + quote(info.getName()) + ",");
        out.println("      \"visible\": " + info.isVisible() + ",");
        out.println("      \"pieCut\": " + (info.getType() == ObjectType.PIE_CUT_TUBE) + ",");
        out.println("      \"origin\": " + vecJson(origin) + ",");
        out.println("      \"orientation\": " + vecJson(new Vec3(rotation[0], rotation[1], rotation[2])) + ",");
        out.println("      \"bendRadius\": " + formatDouble(arc.getBendRadius()) + ",");
        out.println("      \"tubeDiameter\": " + formatDouble(arc.getTubeDiameter()) + ",");
        out.println("      \"tubeWall\": " + formatDouble(arc.getTubeWall()) + ",");
        out.println("      \"vertices\": [");
        // Puts a comma after every vertex but the last. Example: three vertices give two lines
        // ending in "," and a final bare line. An empty array yields just "[" followed by "]".
        for (int v = 0; v < vertsLocal.length; v++)
        {
          Vec3 p = vertsLocal[v];
          out.print("        " + vecJson(p));
          if (v < vertsLocal.length - 1)
            out.println(",");
          else
            out.println();
        }
        out.println("      ]");
        out.print("    }");
      }
      else if (info.getObject() instanceof Attachment)
      {
        Attachment attachment = (Attachment) info.getObject();
        Vec3 vertsLocal[] = attachment.getVertexPositions();

        out.println("    {");
        out.println("      \"id\": " + info.getId() + ",");
        out.println("      \"parentId\": " + parentIdText + ",");
        out.println("      \"objectType\": \"attachment\",");
        out.println("      \"name\": " + quote(info.getName()) + ",");
        out.println("      \"visible\": " + info.isVisible() + ",");
        out.println("      \"origin\": " + vecJson(origin) + ",");
        out.println("      \"orientation\": " + vecJson(new Vec3(rotation[0], rotation[1], rotation[2])) + ",");
        // The anchor and attachment ids and indices are concatenated as their plain Java string
        // forms, with no quoting.
        out.println("      \"anchorObjectId\": " + attachment.getAnchorObjectId() + ",");
        out.println("      \"anchorMode\": " + attachment.getAnchorMode() + ",");
        out.println("      \"anchorSegment\": " + attachment.getAnchorSegment() + ",");
        out.println("      \"anchorOrientationReverse\": " + attachment.getAnchorOrientationReverse() + ",");
        out.println("      \"anchorOffsetDistance\": " + formatDouble(attachment.getAnchorOffsetDistance()) + ",");
        out.println("      \"attachedToObjectId\": " + attachment.getAttachedToObjectId() + ",");
        out.println("      \"attachedToIndex\": " + attachment.getAttachedToIndex() + ",");
        // enabled is read as a field rather than through a getter.
        out.println("      \"enabled\": " + attachment.enabled + ",");
        out.println("      \"smoothingMethod\": " + attachment.getSmoothingMethod() + ",");
        out.println("      \"vertices\": [");
        for (int v = 0; v < vertsLocal.length; v++)
        {
          Vec3 p = vertsLocal[v];
          out.print("        " + vecJson(p));
          if (v < vertsLocal.length - 1)
            out.println(",");
          else
            out.println();
        }
        out.println("      ]");
        out.print("    }");
      }
      else if (info.getObject() instanceof ToolPath)
      {
        ToolPath toolPath = (ToolPath) info.getObject();
        Vec3 vertsLocal[] = toolPath.getVertexPositions();

        out.println("    {");
        out.println("      \"id\": " + info.getId() + ",");
        out.println("      \"parentId\": " + parentIdText + ",");
        out.println("      \"objectType\": \"tool_path\",");
        out.println("      \"name\": " + quote(info.getName()) + ",");
        out.println("      \"visible\": " + info.isVisible() + ",");
        // Tool paths and curves write identical field sets and differ only in their objectType
        // tag.
        out.println("      \"closed\": " + toolPath.isClosed() + ",");
        out.println("      \"smoothingMethod\": " + toolPath.getSmoothingMethod() + ",");
        out.println("      \"origin\": " + vecJson(origin) + ",");
        out.println("      \"orientation\": " + vecJson(new Vec3(rotation[0], rotation[1], rotation[2])) + ",");
        out.println("      \"vertices\": [");
        for (int v = 0; v < vertsLocal.length; v++)
        {
          Vec3 p = vertsLocal[v];
          out.print("        " + vecJson(p));
          if (v < vertsLocal.length - 1)
            out.println(",");
          else
            out.println();
        }
        out.println("      ]");
        out.print("    }");
      }
            else if (info.getObject() instanceof Curve)
      {
        Curve curve = (Curve) info.getObject();
        Vec3 vertsLocal[] = curve.getVertexPositions();

        out.println("    {");
        out.println("      \"id\": " + info.getId() + ",");
        out.println("      \"parentId\": " + parentIdText + ",");
        out.println("      \"objectType\": \"curve\",");
        out.println("      \"name\": " + quote(info.getName()) + ",");
        out.println("      \"visible\": " + info.isVisible() + ",");
        out.println("      \"closed\": " + curve.isClosed() + ",");
        out.println("      \"smoothingMethod\": " + curve.getSmoothingMethod() + ",");
        out.println("      \"origin\": " + vecJson(origin) + ",");
        out.println("      \"orientation\": " + vecJson(new Vec3(rotation[0], rotation[1], rotation[2])) + ",");
        out.println("      \"vertices\": [");
        for (int v = 0; v < vertsLocal.length; v++)
        {
          Vec3 p = vertsLocal[v];
          out.print("        " + vecJson(p));
          if (v < vertsLocal.length - 1)
            out.println(",");
          else
            out.println();
        }
        out.println("      ]");
        out.print("    }");
      }

      else if (info.getObject() instanceof TriangleMesh)
      {
        TriangleMesh mesh = (TriangleMesh) info.getObject();
        Vec3 vertsLocal[] = mesh.getVertexPositions();
        TriangleMesh.Face faces[] = mesh.getFaces();

        out.println("    {");
        out.println("      \"id\": " + info.getId() + ",");
        out.println("      \"parentId\": " + parentIdText + ",");
        out.println("      \"objectType\": \"triangle_mesh\",");
        out.println("      \"name\": " + quote(info.getName()) + ",");
        out.println("      \"visible\": " + info.isVisible() + ",");
        out.println("      \"origin\": " + vecJson(origin) + ",");
        out.println("      \"orientation\": " + vecJson(new Vec3(rotation[0], rotation[1], rotation[2])) + ",");

        // For meshes, smoothingMethod comes before the vertices rather than with the header
        // fields.
        out.println("      \"smoothingMethod\": " + mesh.getSmoothingMethod() + ",");
        out.println("      \"vertices\": [");
        for (int v = 0; v < vertsLocal.length; v++)
        {
          Vec3 p = vertsLocal[v];
          out.print("        " + vecJson(p));
          if (v < vertsLocal.length - 1)
            out.println(",");
          else
            out.println();
        }
        // The trailing comma here is needed because the faces array follows the vertices in this
        // block.
        out.println("      ],");
        out.println("      \"faces\": [");
        for (int f = 0; f < faces.length; f++)
        {
          TriangleMesh.Face face = faces[f];
          // Each face becomes a three-number array built from its v1, v2 and v3 fields, in face
          // order.
          out.print("        [" + face.v1 + "," + face.v2 + "," + face.v3 + "]");
          if (f < faces.length - 1)
            out.println(",");
          else
            out.println();
        }
        out.println("      ]");
        out.print("    }");
      }
      else if (info.getObject() instanceof SplineMesh)
      {
        SplineMesh mesh = (SplineMesh) info.getObject();
        Vec3 vertsLocal[] = mesh.getVertexPositions();
        // The smoothness arrays are floats that are widened to double before formatting. Example:
        // 0.1f is written as 0.100000001, not 0.100000000.
        float uSmooth[] = mesh.getUSmoothness();
        float vSmooth[] = mesh.getVSmoothness();

        out.println("    {");
        out.println("      \"id\": " + info.getId() + ",");
        out.println("      \"parentId\": " + parentIdText + ",");
        out.println("      \"objectType\": \"spline_mesh\",");
        out.println("      \"name\": " + quote(info.getName()) + ",");
        out.println("      \"visible\": " + info.isVisible() + ",");
        out.println("      \"origin\": " + vecJson(origin) + ",");
        out.println("      \"orientation\": " + vecJson(new Vec3(rotation[0], rotation[1], rotation[2])) + ",");
        out.println("      \"smoothingMethod\": " + mesh.getSmoothingMethod() + ",");
        // uSize and vSize are written next to the flat vertex list so a reader can reshape it into
        // a grid. The order of the vertices is the order getVertexPositions returns.
        out.println("      \"uSize\": " + mesh.getUSize() + ",");
        out.println("      \"vSize\": " + mesh.getVSize() + ",");
        out.println("      \"uClosed\": " + mesh.isUClosed() + ",");
        out.println("      \"vClosed\": " + mesh.isVClosed() + ",");
        out.println("      \"uSmoothness\": [");
        for (int u = 0; u < uSmooth.length; u++)
        {
          out.print("        " + formatDouble(uSmooth[u]));
          if (u < uSmooth.length - 1)
            out.println(",");
          else
            out.println();
        }
        out.println("      ],");
        out.println("      \"vSmoothness\": [");
        for (int v = 0; v < vSmooth.length; v++)
        {
          out.print("        " + formatDouble(vSmooth[v]));
          if (v < vSmooth.length - 1)
            out.println(",");
          else
            out.println();
        }
        out.println("      ],");
        out.println("      \"vertices\": [");
        for (int v = 0; v < vertsLocal.length; v++)
        {
          Vec3 p = vertsLocal[v];
          out.print("        " + vecJson(p));
          if (v < vertsLocal.length - 1)
            out.println(",");
          else
            out.println();
        }
        out.println("      ]");
        out.print("    }");
      }
      else if (info.getObject() instanceof Folder)
      {
        // Folders carry only identity, parent and visibility, so visible is the last field and has
        // no trailing comma.
        out.println("    {");
        out.println("      \"id\": " + info.getId() + ",");
        out.println("      \"parentId\": " + parentIdText + ",");
        out.println("      \"objectType\": \"folder\",");
        out.println("      \"name\": " + quote(info.getName()) + ",");
        out.println("      \"visible\": " + info.isVisible());
        out.print("    }");
      }
    }

    // Ends the last object's line. With no exported objects this leaves a blank line between the
    // brackets, which is still valid JSON.
    out.println();
    out.println("  ]");
    out.println("}");
  }

  /**
   * Produces a compact one-line object. Example: (1, -2.5, 0) becomes
   * {"x":1.000000000,"y":-2.500000000,"z":0.000000000}.
   */
  private static String vecJson(Vec3 v)
  {
    return "{\"x\":" + formatDouble(v.x) + ",\"y\":" + formatDouble(v.y) + ",\"z\":" + formatDouble(v.z) + "}";
  }

  private static String formatDouble(double v)
  {
    // NaN and Infinity are not legal JSON numbers, so they are written as 0.0.
    if (Double.isNaN(v) || Double.isInfinite(v))
      return "0.0";
    // Locale.US forces a '.' decimal separator whatever the default locale is. Example: 2.5
    // becomes "2.500000000".
    return String.format(Locale.US, "%.9f", v);
  }

  private static String quote(String s)
  {
    if (s == null)
      return "\"\"";
    // Backslashes are escaped first; otherwise the backslashes added for quotes, newlines, returns
    // and tabs would be doubled again. Example: a"b becomes "a\"b".
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
  }

  private static String sanitizeFileName(String name)
  {
    // Replaces each of \ / : * ? " < > | with an underscore and then trims. Example: "a/b?"
    // becomes "a_b_". A name that ends up empty falls back to "Untitled".
    String n = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    if (n.isEmpty())
      n = "Untitled";
    return n;
  }

  private static String stripAdsExtension(String name)
  {
    if (name == null)
      return "Untitled";
    // Trimming happens before the suffix test, so "Part.ads " also loses its suffix.
    String n = name.trim();
    // The match ignores case, so ".ADS" is removed too. A name that is only ".ads" becomes empty
    // and then "Untitled".
    if (n.toLowerCase(Locale.US).endsWith(".ads"))
      n = n.substring(0, n.length() - 4);
    if (n.isEmpty())
      n = "Untitled";
    return n;
  }

  private static String sceneUnitsLabel(int units)
  {
    final String[] unitStrings = {"mm", "cm", "meters", "inches", "feet"};
    // Indexes 0 to 4 map in array order, so 3 gives "inches". Any other value yields an empty
    // string, which the header writes as "".
    if (units < 0 || units >= unitStrings.length)
      return "";
    return unitStrings[units];
  }
}
