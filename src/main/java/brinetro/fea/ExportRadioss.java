/*
 * Builds Radioss input decks from the scene's tube (arc) objects and can pass them to the solver
 * in a Docker container. export() shows a prompt, then on a worker thread meshes either each
 * tube's centreline into two-node beams (getBeamArcGeometryWithEngine) or each tube's wall into
 * eight-node bricks (getSolidArcGeometry). It writes the text files and, when asked and every
 * write succeeded, calls runDockerSolver. The beam path keeps its node counter, diameter-based
 * tolerances, orientation-node map and crossing lists in instance fields that getBeamArcGeometry
 * resets, so one instance must run one export at a time.
 */
package brinetro.fea;

import brinetro.ADSWindow;
import brinetro.LayoutModeling;
import brinetro.Scene;
import brinetro.UndoRecord;
import brinetro.docker.DockerChecks;
import brinetro.docker.DockerUtil;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.Folder;
import brinetro.object.Mesh;
import brinetro.object.ObjectInfo;
import brinetro.ui.ProgressDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/*
 * Export model for use with Radioss
 *
 */
public class ExportRadioss {

//===========================================================================

  /** Main interface window */
  private final ADSWindow window;
  /**
   * Distance under which getOrCreateNode reuses an existing node rather than adding one.
   * getBeamArcGeometry overwrites it with 2% of the largest tube diameter before any node is made,
   * so this start value only holds before the first beam export. findBoundaryNodes uses ten times
   * it as the least tolerance for a face.
   */
  private double nodeMergeTolerance = 0.05;
  /**
   * Shortest beam piece accepted, reset for each beam export to the larger of 5% of the largest
   * tube diameter and 0.5. It drives centreline point thinning, the split checks at crossings,
   * isValidBeamElement and validateMeshForExport, so raising it removes beams from the deck as
   * well as from the mesh.
   */
  private double elementMinLength = 0.5;

  /**
   * Cell edge of the node spatial hash, reset to 30% of the largest tube diameter before any node
   * is created. It must not change while nodes are being added, because findNodeInNeighborhood
   * recomputes keys with the current value and would search cells other than those
   * addNodeToSpatialBuckets filled.
   */
  private double spatialGridSize = 0.1;
  /**
   * Largest outside diameter among exported tubes. It is reset to 1.0 and only raised, so the
   * tolerances derived from it never drop below those of a diameter of 1. Example: tubes of 0.5
   * and 0.8 leave it at 1.0, giving a hash cell of 0.3 and a merge distance of 0.02.
   */
  private double globalMaxDiameter = 1.0;
  /**
   * Next 1-based node ID. getOrCreateNode appends one position per ID, so node n sits at index n -
   * 1 of the node list, and the counter minus one equals the node count.
   */
  private int globalNodeIdCounter = 1;

  // Track orientation node relationships
  private final HashMap<Integer, Integer> elementOrientationNodes = new HashMap<>();
  /**
   * Positions of the orientation nodes made in the centreline loop of getBeamArcGeometry; cleared
   * with the other beam state at each beam export.
   */
  private final Vector<Vec3> orientationNodePositions = new Vector<>();
  /**
   * Force-face node IDs of the last beam export. generateRadiossContent reads this field, not its
   * own argument, when it writes the /TH/NODE block, so getBeamArcGeometry fills it before
   * formatting.
   */
  private final Vector<Integer> globalForceNodeIds = new Vector<>();
  /**
   * Anchor-face node IDs of the last beam export, copied from the local list after
   * findBoundaryNodes.
   */
  private final Vector<Integer> globalAnchorNodeIds = new Vector<>();
  /**
   * IDs of the beams that pass isValidBeamElement, i.e. the ones written under /BEAM.
   * generateRadiossContent lists them in /TH/BEAM, so the history block and the element blocks
   * name the same beams.
   */
  private final Vector<Integer> lastExportedElementIds = new Vector<>();
  /**
   * Count of all beam elements of the last export, including pieces too short to be written.
   */
  private int totalBeamElements = 0;

  /**
   * Node IDs of crossings recorded when sections are requested. Index i here, in
   * intersectionPositions and in intersectionRadii belongs to the same crossing, so the three
   * lists must grow together.
   */
  private final Vector<Integer> intersectionNodeIds = new Vector<>();
  /**
   * Crossing positions in scene units, used to skip a new crossing that lies within 20% of the
   * largest diameter of one already recorded.
   */
  private final Vector<Vec3> intersectionPositions = new Vector<>();
  /**
   * 1.2 times the larger tube radius at each recorded crossing.
   */
  private final Vector<Double> intersectionRadii = new Vector<>();


  /**
   * One vertex of the solid tube mesh. globalIndex is its 1-based position in the global point
   * list at insertion and is the node ID written to /NODE. closestDistToEnd stays -1 except on
   * outer points of straight runs, and filterElementCollisions ranks -1 as close to a tube end.
   */
  public class GeneratePoint {
    public Vec3 point;
    public ObjectInfo info;
    public int radialIndex = 0;
    public int lengthIndex = 0;
    public int count = 0;
    public int globalIndex = 0;
    public double closestDistToEnd = -1;
    /**
     * Outside diameter of the source tube, set only on the outer straight-run points that also get
     * closestDistToEnd.
     */
    public double tubeDiameter = 0;
  }


  /**
   * Ruler comment line marking the ten 10-character columns of the fixed-format Radioss input; the
   * beam deck writer appends the same text inline.
   */
  private static final String FIELD_HEADER_COMMENT =
          "#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n";


  /**
   * Eight-node brick of the solid mesh, built from two neighbouring rings of outer and inner
   * points. enabled is cleared by filterElementCollisions, and disabled bricks are neither drawn
   * into the scene nor written to the deck.
   */
  public class C3D8Element {
    public Vector<GeneratePoint> points = new Vector<GeneratePoint>();
    public int globalIndicies[] =  new int[8];
    public ObjectInfo info;
    public BoundingBox bounds = null;
    public boolean enabled = true;
    public double closestDistToEnd = -1;
    public double tubeDiameter = 0;

    /**
     * Marks all eight node slots as unset with -1.
     */
    public C3D8Element() {

      for (int i = 0; i < 8; i++) {
        globalIndicies[i] = -1;
      }
    }

    /**
     * Computes the axis-aligned box of the points on the first call and caches it, so points
     * changed afterwards are not reflected. The ±99999 sentinels give an element with no points an
     * inverted box (min 99999, max -99999).
     */
    public BoundingBox getBounds() {
      if (bounds == null) {
        double minx = 99999, maxx = -99999, miny = 99999, maxy = -99999, minz = 99999, maxz = -99999;
        for (int i = 0; i < points.size(); i++) {
          GeneratePoint gp = points.elementAt(i);
          if (gp.point.x < minx) {
            minx = gp.point.x;
          }
          if (gp.point.x > maxx) {
            maxx = gp.point.x;
          }

          if (gp.point.y < miny) {
            miny = gp.point.y;
          }
          if (gp.point.y > maxy) {
            maxy = gp.point.y;
          }

          if (gp.point.z < minz) {
            minz = gp.point.z;
          }
          if (gp.point.z > maxz) {
            maxz = gp.point.z;
          }
        }

        bounds = new BoundingBox(minx, maxx, miny, maxy, minz, maxz);
      }

      return bounds;
    }

  }


  /**
   * One two-node beam. node1 and node2 are 1-based IDs into the node list. A crossing split
   * rewrites node2 in place and puts the far part in a new element, so the ID stays with the part
   * that keeps node1.
   */
  static class BeamElementData {
    int id;
    int node1;
    int node2;
    int node3 = -1;  // Orientation node
    /**
     * Set whenever node3 is assigned.
     */
    boolean orientationNodeCreated = false;
    /**
     * Unit vector perpendicular to the beam from calculateBeamOrientation; the orientation node
     * sits at node1 plus 1.5 tube radii along it.
     */
    Vec3 orientationVector = null;
    int propertyId;
    int partId;
    /**
     * The tube the beam came from. Crossing detection skips pairs with the same source, and the
     * source diameter sets the split and length limits.
     */
    ArcObjectData sourceArc;
  }

  /**
   * One exported tube. propertyId and partId come from counters that both start at 1 and advance
   * together, so the two are equal for each tube. elements gathers the centreline beams and every
   * piece split off them.
   */
  static class ArcObjectData {
    ObjectInfo info;
    ArcObject arc;
    int propertyId;
    int partId;
    /**
     * Centreline node IDs in order; a node merged with another tube appears in both tubes' lists.
     */
    Vector<Integer> nodeIds = new Vector<>();
    Vector<BeamElementData> elements = new Vector<>();
  }

  // Unit conversion helpers
  private static class MaterialProps {
    /**
     * Holds density and modulus converted to the deck's kg/mm/ms units (kg/mm^3 and GPa), with
     * Poisson's ratio as entered.
     */
    final double rhoKgPerMm3; // /MAT expects kg/mm^3
    /**
     * Example: an entered 210000 MPa is held and written as 210.0.
     */
    final double eMPa;        // entered in MPa, held in GPa
    final double nu;
    MaterialProps(double rho, double e, double nu) {
      // Converts kg/m^3 to kg/mm^3. 7850 kg/m^3 becomes 7.85e-6.
      this.rhoKgPerMm3 = rho * 1e-9; // kg/m^3 -> kg/mm^3
      this.eMPa = e * 1e-3;          // MPa -> GPa, the stress unit of kg/mm/ms
      this.nu = nu;
    }
  }

  /**
   * Starter and engine deck text of a beam export, plus the run name used for the file names and
   * the stop time in ms.
   */
  private static class BeamExportResult {
    String starterContent;
    String engineContent;
    String runName;
    double runTimeMs;
    BeamExportResult(String s, String e, String rn, double rt) {
      starterContent = s; engineContent = e; runName = rn; runTimeMs = rt;
    }
  }
  
  // The mesh of the last beam and solid export (scene units), which ExportCalculix writes as its own deck.
  Vector<Vec3> beamNodes;
  Vector<BeamElementData> beamElements;
  Vector<ArcObjectData> beamArcs;
  Vector<Integer> beamAnchors, beamForces;
  /**
   * Millimetres per scene unit of the last beam export; beamNodes must be multiplied by it to give
   * deck coordinates.
   */
  double beamScale = 1.0;
  /**
   * Includes the bricks that filterElementCollisions disabled; check enabled before using one.
   */
  Vector<GeneratePoint> solidPoints;
  Vector<C3D8Element> solidElements;

  /** True for the beams the starter deck writes (long enough for their tube). */
  boolean isWrittenBeam(BeamElementData e) {
    // Applies the starter deck's /BEAM length test against the last exported node list, so it
    // matches what was written only until the next beam export replaces beamNodes.
    return isValidBeamElement(e, beamNodes);
  }

//---------------------------------------------------------------------------

  /** Constructor. */

  public ExportRadioss(ADSWindow window) {
    this.window = window;
  }

//===========================================================================

  /** Export */

  public void export() {
    // The prompt is shown before any work starts; a choice other than 0 means it was not
    // confirmed, and nothing is exported.
    final ExportRadiossPrompt exportPrompt = new ExportRadiossPrompt(window);

    // Check if dialog was cancelled
    if (exportPrompt.choice != 0) {
      return;
    }
    // The progress dialog starts on the calling thread so it shows before the worker begins; the
    // file writes and the nameless-scene exit close it.
    ProgressDialog progressDialog = new ProgressDialog("Exporting");
    progressDialog.setProgress(1);
    progressDialog.start();

    // Meshing, file writing and the Docker start run on a separate thread; the error dialogs it
    // raises go back to the Swing thread through showWriteError.
    new Thread() {
      public void run() {
        Scene scene = window.getScene();
        String exportType = "";

        // Declare variables for both cases
        String solidContent = "";
        ExportRadioss.BeamExportResult beamResult = null;
        
        // Units are converted once here and passed to the beam deck; the solid deck writes its own
        // fixed material line and does not use these values.
        MaterialProps matProps = new MaterialProps(exportPrompt.materialDensity,
        exportPrompt.youngsModulus,
        exportPrompt.poissonsRatio);

        // Model type 1 selects the brick mesh; any other value selects beams.
        if (exportPrompt.modelType == 1) {
          solidContent = getSolidArcGeometry(progressDialog);
          exportType = "solid";
        } else {
          beamResult = getBeamArcGeometryWithEngine(progressDialog, exportPrompt.anchorType,
          exportPrompt.forceDirectionType,
          exportPrompt.forceNewtons ,
          matProps,
          exportPrompt.tfileFrequency,
          exportPrompt.defineSections
          );
          exportType = "beam";
        }

        // The scene name is checked only after meshing, so a nameless scene still gets the solid
        // path's tube-mesh objects but no files.
        String sceneName = scene.getName();
        if (sceneName == null) {
          System.out.println("Error: Empty scene.");
          progressDialog.close();
          return;
        }

        // Example: "Frame.ads" becomes "Frame".
        if (sceneName.endsWith(".ads")) {
          sceneName = sceneName.substring(0, sceneName.lastIndexOf(".ads"));
        }

        String dir;

        // Determine directory for Radioss export
        if (exportPrompt.exportDirectory != null && !exportPrompt.exportDirectory.isEmpty()) {
          // A chosen folder is used as given; the mkdir below creates only its last level.
          dir = exportPrompt.exportDirectory;
        } else {
          // Without a chosen folder the decks go to <scene folder>/<scene name>/Radioss, e.g.
          // /proj/Frame/Radioss for Frame.ads. Each level is created on its own, since mkdir makes
          // one level at a time.
          dir = scene.getDirectory() + File.separator + sceneName;
          File d = new File(dir);
          if (!d.exists()) {
            d.mkdir();
          }
          dir += File.separator + "Radioss";
        }

        File d = new File(dir);
        if (!d.exists()) {
          d.mkdir();
        }

        // Example: "Frame_beam" or "Frame_solid". It is used for the Docker model name, while the
        // beam files are named from the run name instead.
        String baseFileName = sceneName + "_" + exportType;
        boolean writeFailed = false;

// --- File Export ---

        if ("solid".equals(exportType)) {
          // Write a single _0000.rad file for solid export
          String starterPath = dir + System.getProperty("file.separator") + sceneName + "_solid_0000.rad";
          // try-with-resources closes the writer. A failure is logged, reported on the Swing
          // thread and flagged so that Docker is not started.
          try (FileWriter writer = new FileWriter(starterPath)) {
            writer.write(solidContent);
          } catch (IOException e) {
            e.printStackTrace();
            writeFailed = true;
            showWriteError(starterPath, e);
          } finally {
            progressDialog.close();
          }
        } else {
          // Write starter (_0000) and engine (_0001) files from beamResult
          String base = (beamResult != null && beamResult.runName != null && !beamResult.runName.isEmpty())
                  ? beamResult.runName
                  : (sceneName + "_beam");
          // runName is the scene name without ".ads", so the beam files are e.g. Frame_0000.rad
          // (starter) and Frame_0001.rad (engine) with no "_beam". extractModelName later turns
          // "Frame_beam" back into "Frame" to match them.
          String starterPath = dir + System.getProperty("file.separator") + base + "_0000.rad";
          String enginePath = dir + System.getProperty("file.separator") + base + "_0001.rad";

          // Each write closes the progress dialog in its finally block, so the dialog closes
          // whether or not the write worked.
          try (FileWriter writer = new FileWriter(starterPath)) {
            writer.write(beamResult.starterContent);
          } catch (IOException e) {
            e.printStackTrace();
            writeFailed = true;
            showWriteError(starterPath, e);
          } finally {
            progressDialog.close();
          }

          // The engine file is still attempted after a failed starter write; writeFailed already
          // prevents the solver run.
          try (FileWriter writer = new FileWriter(enginePath)) {
            writer.write(beamResult.engineContent);
          } catch (IOException e) {
            e.printStackTrace();
            writeFailed = true;
            showWriteError(enginePath, e);
          } finally {
            progressDialog.close();
          }
        }

        // Run Docker if requested
        if (exportPrompt.runWithDocker && !writeFailed) {
          // Only reached when the prompt asked for Docker and every file was written.
          System.out.println("Starting Docker execution...");
          // The base name passed on is "<scene>_beam" or "<scene>_solid". extractModelName strips
          // the suffix again before the solver is called, so the solid name carries it twice to
          // match its "<scene>_solid_0000.rad" starter.
          runDockerSolver(dir, "solid".equals(exportType) ? baseFileName + "_solid" : baseFileName, exportPrompt.dockerThreads);
        }

        // Refreshes the view and the object tree so the solid path's new tube-mesh folder and cell
        // curves appear.
        window.updateImage();
        window.updateTree();
      }
    }.start();
  }


  /**
   * Called from the worker thread, so the message box is posted to the Swing event thread instead
   * of being shown directly.
   */
  private void showWriteError(String path, IOException e) {
    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
            "Could not write " + path + ": " + e.getMessage(), "Export", JOptionPane.ERROR_MESSAGE));
  }

  /**
   * Returns the starter deck from getBeamArcGeometry together with an engine deck for the same run
   * name and a stop time of 10 ms.
   */
  public ExportRadioss.BeamExportResult getBeamArcGeometryWithEngine(ProgressDialog progressDialog,
                                                                     int anchorType,
                                                                     int forceDirectionType,
                                                                     double forceNewtons,
                                                                     MaterialProps matProps,
                                                                     double tfileFreqMs,
                                                                     boolean defineSections) {
    // Generate the starter content
    String starterContent = getBeamArcGeometry(progressDialog, anchorType, forceDirectionType, forceNewtons, matProps, defineSections);

    // Example: "Frame.ads" gives the run name "Frame", cut at the first ".ads"; a scene without a
    // name gets "beam_analysis".
    String runName = window.getScene().getName();
    if (runName != null && runName.contains(".ads")) {
      runName = runName.substring(0, runName.indexOf(".ads"));
    }
    if (runName == null)
      runName = "beam_analysis";
    double tStopMs = 10.0; // Default time in ms

    // The engine deck receives its own literal 10.0, so tStopMs and the deck's T_stop agree only
    // while both values stay 10.0.
    String engineContent = generateEngineContent(runName, 10.0, tfileFreqMs);


    return new BeamExportResult(starterContent, engineContent, runName, tStopMs);
  }

  /**
   * Beam pipeline: collect tubes, thin each centreline into shared nodes, make one beam per pair
   * of points with its own orientation node, split beams where tubes of different arcs cross (up
   * to four passes), add missing orientation nodes, pick anchor and force faces, then format the
   * starter deck. Geometry stays in scene units until generateRadiossContent scales it.
   */
  public String getBeamArcGeometry(ProgressDialog progressDialog, int anchorType,
                                   int forceDirectionType, double forceNewtons,
                                   MaterialProps matProps,
                                   boolean defineSections) {

    // All per-export state is reset here because the instance can run several exports; leftover
    // orientation IDs or crossings would otherwise leak into the next deck.
    globalNodeIdCounter = 1;
    globalMaxDiameter = 1.0;
    elementOrientationNodes.clear();
    orientationNodePositions.clear();
    // Reset intersection tracking
    intersectionNodeIds.clear();
    intersectionPositions.clear();
    intersectionRadii.clear();

    Scene scene = window.getScene();
    new LayoutModeling();

    // Scene units in mm per unit
    double unitScale = scene.getScale();
    // unitScale is millimetres per scene unit and only multiplies coordinates and section sizes at
    // write time; a zero or negative scale is treated as 1.
    if (unitScale <= 0) {
      unitScale = 1.0; // Default to mm
    }

    // Node ID n is stored at index n - 1; the hash maps a cell key to the node IDs registered in
    // that cell.
    Vector<Vec3> globalNodes = new Vector<>();
    Vector<BeamElementData> globalElements = new Vector<>();
    HashMap<Long, Vector<Integer>> nodeSpatialHash = new HashMap<>();
    Vector<ArcObjectData> arcDataList = new Vector<>();
    int elementIdCounter = 1;
    int propertyIdCounter = 1;
    int partIdCounter = 1;

    // Collect visible arc objects with valid tube properties
    Vector<ObjectInfo> objects = scene.getObjects();
    for (ObjectInfo info : objects) {
      // Skips non-arc objects, hidden ones and objects of type 500, the type addArcLine gives its
      // helper lines.
      if (!(info.getObject() instanceof ArcObject) || !info.isVisible() || info.getType() == 500) {
        continue;
      }

      ArcObject arc = (ArcObject) info.getObject();

      double od = arc.getTubeDiameter();
      double wall = arc.getTubeWall();

      // Validate tube properties
      if (od <= 0) continue;
      // The wall must be positive and less than the radius. For example, an OD of 25 with a wall
      // of 12.5 is rejected, so every kept section is a hollow ring.
      if (wall <= 0 || wall >= od / 2) {
        System.err.println("Invalid wall thickness for " + info.getName());
        continue;
      }

      ArcObjectData arcData = new ArcObjectData();
      arcData.info = info;
      arcData.arc = arc;
      // Property and part IDs advance together, so each tube's property ID equals its part ID, and
      // both follow the order of the scene objects.
      arcData.propertyId = propertyIdCounter++;
      arcData.partId = partIdCounter++;
      arcDataList.add(arcData);
      // Diameters are in scene units, so every tolerance derived below is in scene units as well.
      if (od > globalMaxDiameter) {
        globalMaxDiameter = od;
      }
    }

    // The error text is returned in place of a deck, and export() still writes it to the starter
    // file.
    if (arcDataList.isEmpty()) {
      return "# Error: No valid arc objects found\n";
    }

    // Debug the arc data before export
    System.out.println("=== EXPORT DEBUG INFO ===");
    System.out.println("Scene units: " + unitScale + " mm/unit");
    System.out.println("Arc objects found: " + arcDataList.size());
    for (ArcObjectData arc : arcDataList) {
      System.out.println(" - " + arc.info.getName() +
              " OD=" + arc.arc.getTubeDiameter() +
              " Wall=" + arc.arc.getTubeWall());
    }

    // Tolerances scale with the largest tube diameter
    spatialGridSize =  globalMaxDiameter * 0.3;
    // Example: a largest diameter of 40 gives a hash cell of 12, a merge distance of 0.8 and a
    // minimum length of max(2.0, 0.5) = 2.0; a largest diameter of 5 gives 1.5, 0.1 and 0.5.
    nodeMergeTolerance = globalMaxDiameter * 0.02;
    elementMinLength = Math.max(globalMaxDiameter * 0.05, 0.5);

    System.out.println("Using dynamic tolerances: grid=" + spatialGridSize +
            ", merge=" + nodeMergeTolerance +
            ", minLen=" + elementMinLength);


    // Process each arc object
    for (int arcIdx = 0; arcIdx < arcDataList.size(); arcIdx++) {
      ArcObjectData arcData = arcDataList.get(arcIdx);
      // A tube with fewer than two centreline points yields no nodes or beams, but its property
      // and part are still written to the deck.
      Vector<Vec3> centerlinePoints = arcData.arc.getCenterlinePoints(arcData.info);

      // Validate centerline points before processing
      if (centerlinePoints.size() < 2) {
        continue;
      }

      // Filter out points that are too close together (likely duplicates)
      Vector<Vec3> cleanedPoints = new Vector<>();
      Vec3 lastPoint = null;
      // The thinning step grows with the tube: it is at least elementMinLength and 10% of this
      // tube's diameter, so thick tubes get longer beams.
      double minSegmentLength = Math.max(elementMinLength, arcData.arc.getTubeDiameter() * 0.1);

      for (Vec3 point : centerlinePoints) {
        // Keeps the first point and each point farther than the step from the last kept one.
        // Example with step 2.5 and points along a line at 0, 1, 3, 4, 6: 0 is kept, 1 dropped, 3
        // kept, 4 dropped, 6 kept. The final centreline point is also dropped when it lies within
        // the step of the previous kept point.
        if (lastPoint == null || point.distance(lastPoint) > minSegmentLength) {
          cleanedPoints.add(point);
          lastPoint = point;
        }
      }


      if (cleanedPoints.size() < 2) {
        continue;
      }

      arcData.nodeIds = new Vector<>();

      // Points within nodeMergeTolerance of any node already in the hash reuse its ID, which is
      // how touching tubes become connected.
      for (Vec3 worldPoint : cleanedPoints) {
        // Get or create node WITHOUT creating orientation nodes yet
        Integer existingNodeId = getOrCreateNode(worldPoint, globalNodes, nodeSpatialHash, false);
        arcData.nodeIds.add(existingNodeId);
      }

      // Create elements between consecutive nodes
      for (int i = 0; i < arcData.nodeIds.size() - 1; i++) {
        // Consecutive kept points form one beam. If two kept points resolve to the same existing
        // node, the beam has zero length and isValidBeamElement leaves it out of the deck.
        BeamElementData element = new BeamElementData();
        // Element IDs are unique across all tubes; crossing splits later continue after the
        // highest ID.
        element.id = elementIdCounter++;
        element.node1 = arcData.nodeIds.get(i);
        element.node2 = arcData.nodeIds.get(i + 1);
        element.propertyId = arcData.propertyId;
        element.partId = arcData.partId;
        element.sourceArc = arcData;

        // Calculate orientation vector
        Vec3 p1 = globalNodes.get(element.node1 - 1);
        // IDs are 1-based, so positions are read at ID - 1.
        Vec3 p2 = globalNodes.get(element.node2 - 1);
        // The orientation depends only on the segment direction, so the beams of one straight run
        // share it.
        element.orientationVector = calculateBeamOrientation(p1, p2);

        globalElements.add(element);
        arcData.elements.add(element);

        // Create an orientation node for each element
        if (element.orientationVector != null) {
          // Offset by 1.5 times radius in orientation direction
          double tubeRadius = arcData.arc.getTubeDiameter() / 2.0;
          // Example: an OD of 25 puts the orientation node 18.75 from node1, outside the tube.
          double orientOffset = tubeRadius * 1.5;
          Vec3 orientPos = p1.plus(element.orientationVector.times(orientOffset));

          // Create unique orientation node
          Integer orientNodeId = getOrCreateNode(orientPos, globalNodes, nodeSpatialHash, true);
          // The node was made with forceNew, so it is new even when another node lies within merge
          // distance, and no two beams share an orientation node.
          element.node3 = orientNodeId;
          element.orientationNodeCreated = true;
          // The map from element ID to orientation node lets findBoundaryNodes keep these
          // off-structure nodes out of the anchor and force groups.
          elementOrientationNodes.put(element.id, orientNodeId);
          orientationNodePositions.add(orientPos);
        }
      }

      // Update progress
      progressDialog.setProgress(Math.min(30 * arcIdx / arcDataList.size(), 30));
    }


    // Intersection detection, repeated until no new elements are added (max 4 passes)
    int passes = 0;
    int totalAdded = 0;
    // Each pass scans only the elements that existed when it began; pieces split off are checked
    // in the next pass, so crossings on new pieces need further passes, and any left after four
    // stay unsplit.
    while (passes < 4) {
      int addedThisPass = detectAndProcessIntersections(arcDataList, globalNodes, globalElements,
              nodeSpatialHash, unitScale, defineSections);
      totalAdded += addedThisPass;
      passes++;
      // A pass that adds nothing ends the loop early, since another pass would see the same
      // elements.
      if (addedThisPass == 0) break;
    }
    if (totalAdded > 0) {
      System.out.println("Intersections: added " + totalAdded + " elements in " + passes + " pass(es).");

    }

    progressDialog.setProgress(70);
    // Enforce orientation nodes for all valid elements
    enforceOrientationNodes(globalElements, globalNodes, nodeSpatialHash, unitScale);

    // Validate final mesh before export
    if (!validateMeshForExport(globalNodes, globalElements)) {
      // Validation only warns; short or broken elements stay in the mesh, and isValidBeamElement
      // filters them when the deck is written.
      System.err.println("Warning: Mesh validation found issues - continuing with export");
    }

    // Find boundary nodes
    Vector<Integer> anchorNodeIds = findBoundaryNodes(globalNodes, anchorType, true, unitScale);
    // Like the anchor search above, this reads elementOrientationNodes to leave those nodes out,
    // so both must run after every orientation node exists.
    Vector<Integer> forceNodeIds = findBoundaryNodes(globalNodes, forceDirectionType, false, unitScale);

    // generateRadiossContent reads the force list from the field, so these copies must be set
    // before it runs.
    globalAnchorNodeIds.clear();
    globalAnchorNodeIds.addAll(anchorNodeIds);
    globalForceNodeIds.clear();
    globalForceNodeIds.addAll(forceNodeIds);
    totalBeamElements = globalElements.size();
    lastExportedElementIds.clear();
    // Same test as the /BEAM writer, so /TH/BEAM lists exactly the written beams.
    for (BeamElementData e : globalElements) {
      if (isValidBeamElement(e, globalNodes)) {
        lastExportedElementIds.add(e.id);
      }
    }
    System.out.println("Nodes written: " + globalNodes.size());
    // Equal to the node count, because IDs are handed out one per appended node.
    System.out.println("Max node ID: " + (globalNodeIdCounter - 1));


    // beamScale records the mm-per-unit factor needed to write these lists out again.
    beamNodes = globalNodes; beamElements = globalElements; beamArcs = arcDataList;
    beamAnchors = anchorNodeIds; beamForces = forceNodeIds; beamScale = unitScale;
    return generateRadiossContent(globalNodes, globalElements, arcDataList,
            anchorNodeIds, forceNodeIds, forceDirectionType,
            forceNewtons, unitScale, matProps,defineSections);
  }

  // Reuse a nearby node unless forceNew is set; every new node is added to the spatial hash
  private Integer getOrCreateNode(Vec3 worldPoint,
                                  Vector<Vec3> globalNodes,
                                  HashMap<Long, Vector<Integer>> nodeSpatialHash,
                                  boolean forceNew) {
    // Looks for a nearby node first even when forceNew is set; in that case the result is then
    // ignored.
    Integer existingNodeId = findNodeInNeighborhood(worldPoint, globalNodes, nodeSpatialHash);
    if (existingNodeId != null && !forceNew) {
      return existingNodeId;
    }

    // Create new node
    globalNodes.add(new Vec3(worldPoint));
    // The new ID equals the list size just reached, which keeps ID n at index n - 1.
    int newId = globalNodeIdCounter++;

    // Registering in the hash at once lets later points, including later points of the same tube,
    // merge with this node.
    addNodeToSpatialBuckets(worldPoint, newId, nodeSpatialHash);

    return newId;
  }

  /**
   * Returns the ID of a node closer than nodeMergeTolerance to the point, or null when there is
   * none.
   */
  private Integer findNodeInNeighborhood(Vec3 point, Vector<Vec3> globalNodes,
                                         HashMap<Long, Vector<Integer>> nodeSpatialHash) {
    // Reads the current spatialGridSize, so it must equal the value used when the nodes were
    // registered.
    double gridSize = spatialGridSize;

    // Check 3x3x3 neighborhood around the point
    for (int dx = -1; dx <= 1; dx++) {
      // Scans the 27 cells around the point. Since each node is registered in its own cell and its
      // 26 neighbours, a node can be met several times and from up to two cells away; the distance
      // test decides.
      for (int dy = -1; dy <= 1; dy++) {
        for (int dz = -1; dz <= 1; dz++) {
          long key = getSpatialHashKey(
                  point.x + dx * gridSize,
                  point.y + dy * gridSize,
                  point.z + dz * gridSize,
                  gridSize);

          Vector<Integer> bucket = nodeSpatialHash.get(key);
          if (bucket != null) {
            for (int nodeId : bucket) {
              // Use indexed access with nodeId - 1
              if (nodeId > 0 && nodeId <= globalNodes.size()) {
                // IDs outside the node list are skipped before index ID - 1 is read.
                Vec3 existingNode = globalNodes.get(nodeId - 1);
                // Returns the first node within tolerance in scan order, not the nearest; with a
                // merge distance far below the cell size, this only matters where nodes cluster.
                if (existingNode.distance(point) < nodeMergeTolerance) {
                  return nodeId;
                }
              }
            }
          }
        }
      }
    }

    // null means no node is close enough, and getOrCreateNode then adds one.
    return null;
  }

  /**
   * Registers the ID in the cell holding the point and in all 26 neighbouring cells, so a point
   * near a cell edge is found from either side.
   */
  private void addNodeToSpatialBuckets(Vec3 point, Integer nodeId,
                                       HashMap<Long, Vector<Integer>> nodeSpatialHash) {
    double gridSize = spatialGridSize;

    // Add to primary bucket
    long primaryKey = getSpatialHashKey(point.x, point.y, point.z, gridSize);
    nodeSpatialHash.computeIfAbsent(primaryKey, k -> new Vector<>()).add(nodeId);

    // Also add to adjacent buckets
    for (int dx = -1; dx <= 1; dx++) {
      for (int dy = -1; dy <= 1; dy++) {
        for (int dz = -1; dz <= 1; dz++) {
          // The centre cell is skipped here because it was filled above.
          if (dx != 0 || dy != 0 || dz != 0) {
            long key = getSpatialHashKey(
                    point.x + dx * gridSize,
                    point.y + dy * gridSize,
                    point.z + dz * gridSize,
                    gridSize);
            nodeSpatialHash.computeIfAbsent(key, k -> new Vector<>()).add(nodeId);
          }
        }
      }
    }
  }

  /**
   * Maps a position to the key of its cubic cell of edge gridSize.
   */
  private long getSpatialHashKey(double x, double y, double z, double gridSize) {
    // floor rather than a cast, so negative coordinates fall in the right cell: x = -0.05 with a
    // cell of 0.1 gives -1, where a cast would give 0.
    long ix = (long) Math.floor(x / gridSize);
    long iy = (long) Math.floor(y / gridSize);
    long iz = (long) Math.floor(z / gridSize);

    // The three cell indices are mixed by multiplying with large constants and XOR. Different
    // cells can share a key; the callers' distance tests and segment tests absorb the extra
    // entries.
    return (ix * 73856093L) ^ (iy * 19349663L) ^ (iz * 83492791L);
  }

  /**
   * Returns a unit vector perpendicular to the beam, built from world Y, or from world X when the
   * beam is within about 26° of Y (|y| ≥ 0.9), where the cross product with Y would be tiny.
   */
  private Vec3 calculateBeamOrientation(Vec3 p1, Vec3 p2) {
    Vec3 beamAxis = p2.minus(p1);
    beamAxis.normalize();
    // Choose a reproducible helper to build a perpendicular
    Vec3 perpVector;
    if (Math.abs(beamAxis.y) < 0.9) {
      // Example: a beam along +X gives (0,1,0) × (1,0,0) = (0,0,-1).
      perpVector = new Vec3(0, 1, 0).cross(beamAxis);
    } else {
      perpVector = new Vec3(1, 0, 0).cross(beamAxis);
    }
    // If the cross product still has near-zero length, Z is used instead.
    if (perpVector.length() < 1e-10) {
      perpVector = new Vec3(0, 0, 1);
    }
    perpVector.normalize();
    return perpVector;
  }

  /**
   * Splits beams of different tubes where their centrelines come closer than the sum of the tube
   * radii, and inserts a shared node at the crossing. Returns the number of new elements, which
   * the caller uses to decide whether to run another pass.
   */
  private int detectAndProcessIntersections(Vector<ArcObjectData> arcDataList,
                                            Vector<Vec3> globalNodes,
                                            Vector<BeamElementData> globalElements,
                                            HashMap<Long, Vector<Integer>> nodeSpatialHash,
                                            double unitScale,
                                            boolean recordSections) {
    System.out.println("Detecting intersections between " + arcDataList.size() + " arc objects");

    // Find the maximum existing element ID
    int currentMaxId = 0;
    // New IDs continue after the highest ID in use, so they never clash with centreline IDs or IDs
    // from earlier passes.
    for (BeamElementData e : globalElements) {
      if (e.id > currentMaxId) currentMaxId = e.id;
    }

    // Use a local counter for new element IDs
    final int[] elementIdCounter = new int[] { currentMaxId + 1 };

    // Cells are twice the largest diameter and at least 10, e.g. 80 for a largest diameter of 40
    // and 10 for one of 3.
    double gridSize = Math.max(globalMaxDiameter * 2.0, 10.0); // at least 10mm
    HashMap<Long, Vector<BeamElementData>> elementGrid = buildElementGrid(globalElements, globalNodes, gridSize);

    // Pair keys stop a pair, met through several cells or from both sides, from being tested twice
    // in one pass.
    Set<String> checkedPairs = new HashSet<>();
    // New pieces are held apart and appended after the loop, so the index-based loop below never
    // visits them.
    Vector<BeamElementData> newElements = new Vector<>();


    int originalElementCount = globalElements.size();

    for (int i = 0; i < originalElementCount; i++) {
      BeamElementData elem1 = globalElements.get(i);
      Vec3 p1a = globalNodes.get(elem1.node1 - 1);
      Vec3 p1b = globalNodes.get(elem1.node2 - 1);

      // The candidate cells come from elem1's end points at the start of its turn.
      double minX = Math.min(p1a.x, p1b.x);
      double maxX = Math.max(p1a.x, p1b.x);
      double minY = Math.min(p1a.y, p1b.y);
      double maxY = Math.max(p1a.y, p1b.y);
      double minZ = Math.min(p1a.z, p1b.z);
      double maxZ = Math.max(p1a.z, p1b.z);

      HashSet<BeamElementData> candidateSet = new HashSet<>();


      for (long ix = (long)Math.floor(minX / gridSize); ix <= (long)Math.floor(maxX / gridSize); ix++) {
        for (long iy = (long)Math.floor(minY / gridSize); iy <= (long)Math.floor(maxY / gridSize); iy++) {
          for (long iz = (long)Math.floor(minZ / gridSize); iz <= (long)Math.floor(maxZ / gridSize); iz++) {
            // Same key formula as getSpatialHashKey, applied to the element grid's larger cells.
            long key = (ix * 73856093L) ^ (iy * 19349663L) ^ (iz * 83492791L);
            Vector<BeamElementData> cell = elementGrid.get(key);
            if (cell != null) {
              candidateSet.addAll(cell);
            }
          }
        }
      }

      // Candidates from all overlapping grid cells
      Vector<BeamElementData> candidates = new Vector<>(candidateSet);
      if (candidates != null) {
        // Candidates come from an unordered set, so when elem1 meets several tubes, the order of
        // the splits, and with it the new element IDs, is not fixed by the code.
        for (BeamElementData elem2 : candidates) {
          // Beams of the same tube are never tested against each other, so a tube that crosses
          // itself is left as it is.
          if (elem1.sourceArc == elem2.sourceArc) continue;

          // Example: elements 7 and 3 give the key "3_7" from either side.
          String pairKey = Math.min(elem1.id, elem2.id) + "_" + Math.max(elem1.id, elem2.id);
          if (checkedPairs.contains(pairKey)) continue;
          checkedPairs.add(pairKey);

          // elem1 may have been shortened by an earlier crossing in this loop.
          p1a = globalNodes.get(elem1.node1 - 1);
          p1b = globalNodes.get(elem1.node2 - 1);
          // elem2's current end points, which an earlier split in this pass may have moved.
          Vec3 p2a = globalNodes.get(elem2.node1 - 1);
          Vec3 p2b = globalNodes.get(elem2.node2 - 1);
          // params receives s along elem1 and t along elem2, each clamped to 0..1.
          double[] params = new double[2];
          Vec3[] closestPoints = findClosestPointsBetweenSegments(p1a, p1b, p2a, p2b, params);

          double r1 = elem1.sourceArc.arc.getTubeDiameter() / 2.0;
          double r2 = elem2.sourceArc.arc.getTubeDiameter() / 2.0;
          // Example: outer diameters of 25 and 20 give a threshold of 22.5, so centrelines closer
          // than that count as a crossing even when they do not meet.
          double threshold = r1 + r2;

          if (closestPoints[0].distance(closestPoints[1]) < threshold) {
            // The crossing node sits halfway between the two closest points, so it lies on neither
            // centreline unless they meet.
            Vec3 intersectionPoint = closestPoints[0].plus(closestPoints[1]).times(0.5);

            // Check minimum segment lengths before creating intersection
            double dist1ToIntersection = p1a.distance(intersectionPoint);
            double dist2ToIntersection = p1b.distance(intersectionPoint);

            // elem1 is not split if either of its pieces would be too short (a tube ending at the
            // crossing); elem2 is still split there below and shares the node.
            double minPiece1 = Math.max(elementMinLength, 0.1 * elem1.sourceArc.arc.getTubeDiameter());
            // Example: with elementMinLength 2 and an OD of 25, both pieces of elem1 must be at
            // least 2.5 long.
            boolean split1 = dist1ToIntersection >= minPiece1 && dist2ToIntersection >= minPiece1;


            // The node is made or reused even if neither beam ends up split. Merging lets later
            // passes, or a crossing near an existing node, reuse one ID.
            Integer nodeId = getOrCreateNode(intersectionPoint, globalNodes, nodeSpatialHash, false);

            // Crossings are recorded whether or not a split happens below; a crossing within 20%
            // of the largest diameter of one already recorded is skipped.
            if (recordSections) {
              // Check if we've already recorded this intersection
              boolean exists = false;
              for (Vec3 pos : intersectionPositions) {
                if (pos.distance(intersectionPoint) < globalMaxDiameter * 0.2) {
                  exists = true;
                  break;
                }
              }

              if (!exists) {
                intersectionNodeIds.add(nodeId);
                intersectionPositions.add(new Vec3(intersectionPoint));
                intersectionRadii.add(Math.max(r1, r2) * 1.2);
              }
            }

            // Besides the length test, s must fall within 0.05..0.95, so a crossing at an end of
            // elem1, usually at a node it already shares, does not split it.
            if (split1 && params[0] > 0.05 && params[0] < 0.95) {
              // The element is taken out of the grid before its node changes, because removal
              // finds its cells from the current end points.
              removeElementFromGrid(elem1, elementGrid, globalNodes, gridSize);

              BeamElementData newElem = new BeamElementData();
              // IDs come from the pass counter, continuing after the highest existing ID.
              newElem.id = elementIdCounter[0]++;  // Use the new counter
              newElem.node1 = nodeId;
              newElem.node2 = elem1.node2;
              newElem.propertyId = elem1.propertyId;
              newElem.partId = elem1.partId;
              newElem.sourceArc = elem1.sourceArc;
              newElem.orientationVector = calculateBeamOrientation(
                      globalNodes.get(newElem.node1 - 1), globalNodes.get(newElem.node2 - 1));
              // elem1 keeps its ID, node1 and orientation node and now ends at the crossing; the
              // new element runs from the crossing to the old node2.
              elem1.node2 = nodeId;
              elem1.orientationVector = calculateBeamOrientation(
                      globalNodes.get(elem1.node1 - 1), globalNodes.get(elem1.node2 - 1));

              // When the shortened elem1 fails the length test, it stays out of the grid, and
              // newElem is not added to the mesh either.
              if (isValidBeamElement(elem1, globalNodes)) {
                addElementToGrid(elem1, elementGrid, globalNodes, gridSize);

                // elem1's orientation node was placed at node1, which has not moved, so an existing
                // one is kept; a new one would leave the old node in the mesh with no beam.
                if (elem1.orientationVector != null && elem1.node3 <= 0) {
                  // Ensure orientation nodes are unique for each element
                  double tubeRadius = elem1.sourceArc.arc.getTubeDiameter() / 2.0;
                  double orientOffset = tubeRadius * 1.5;
                  // The orientation node is offset from node1 by 1.5 tube radii, as in the
                  // centreline loop.
                  Vec3 elem1OrientPos = globalNodes.get(elem1.node1 - 1).plus(
                          elem1.orientationVector.times(orientOffset));

                  // Force creation of new orientation node for elem1
                  Integer elem1OrientNodeId = getOrCreateNode(elem1OrientPos, globalNodes, nodeSpatialHash, true);
                  elem1.node3 = elem1OrientNodeId;
                  elem1.orientationNodeCreated = true;
                  elementOrientationNodes.put(elem1.id, elem1OrientNodeId);
                }

                // newElem gets no orientation node here; enforceOrientationNodes adds one after
                // all passes.
                if (isValidBeamElement(newElem, globalNodes)) {
                  newElements.add(newElem);
                  elem1.sourceArc.elements.add(newElem);
                  // Added to the grid so later elements of this pass find it as a candidate,
                  // though it is only scanned as elem1 in the next pass.
                  addElementToGrid(newElem, elementGrid, globalNodes, gridSize);
                }
              }
            }

            // elem2 is split independently of elem1, so a tube that ends at the crossing still
            // gets a node there on the other tube.
            if (params[1] > 0.05 && params[1] < 0.95) {
              double dist3ToIntersection = p2a.distance(intersectionPoint);
              double dist4ToIntersection = p2b.distance(intersectionPoint);

              // Skip if either resulting segment would be too short
              double minPiece2 = Math.max(elementMinLength, 0.1 * elem2.sourceArc.arc.getTubeDiameter());
              // Unlike the elem1 case, a piece that is too short skips straight to the next
              // candidate; the crossing node and any section record already exist.
              if (dist3ToIntersection < minPiece2 ||
                      dist4ToIntersection < minPiece2) {
                continue;
              }

              // Removed from the grid before node2 changes, for the same reason as elem1.
              removeElementFromGrid(elem2, elementGrid, globalNodes, gridSize);

              BeamElementData newElem2 = new BeamElementData();
              newElem2.id = elementIdCounter[0]++;  // Use the new counter
              newElem2.node1 = nodeId;
              newElem2.node2 = elem2.node2;
              newElem2.propertyId = elem2.propertyId;
              newElem2.partId = elem2.partId;
              newElem2.sourceArc = elem2.sourceArc;
              newElem2.orientationVector = calculateBeamOrientation(
                      globalNodes.get(newElem2.node1 - 1), globalNodes.get(newElem2.node2 - 1));
              elem2.node2 = nodeId;
              elem2.orientationVector = calculateBeamOrientation(
                      globalNodes.get(elem2.node1 - 1), globalNodes.get(elem2.node2 - 1));

              if (isValidBeamElement(elem2, globalNodes)) {
                addElementToGrid(elem2, elementGrid, globalNodes, gridSize);

                if (elem2.orientationVector != null && elem2.node3 <= 0) {
                  // Ensure orientation nodes are unique for each element
                  double tubeRadius2 = elem2.sourceArc.arc.getTubeDiameter() * 0.5;
                  double orientOffset2 = tubeRadius2 * 1.5;
                  Vec3 elem2OrientPos = globalNodes.get(elem2.node1 - 1).plus(
                          elem2.orientationVector.times(orientOffset2));

                  // Force creation of new orientation node for elem2
                  Integer elem2OrientNodeId = getOrCreateNode(elem2OrientPos, globalNodes, nodeSpatialHash, true);
                  elem2.node3 = elem2OrientNodeId;
                  elem2.orientationNodeCreated = true;
                  elementOrientationNodes.put(elem2.id, elem2OrientNodeId);
                }

                if (isValidBeamElement(newElem2, globalNodes)) {
                  addElementToGrid(newElem2, elementGrid, globalNodes, gridSize);

                  // Unlike the piece split off elem1, this piece gets its orientation node at
                  // once.
                  if (newElem2.orientationVector != null) {
                    // Create unique orientation node for newElem2
                    double tubeRadius2b = newElem2.sourceArc.arc.getTubeDiameter() * 0.5;
                    double orientOffset2b = tubeRadius2b * 1.5;
                    Vec3 orientPos2b = globalNodes.get(newElem2.node1 - 1).plus(
                            newElem2.orientationVector.times(orientOffset2b));
                    Integer orientNodeId2b = getOrCreateNode(orientPos2b, globalNodes, nodeSpatialHash, true);
                    newElem2.node3 = orientNodeId2b;
                    newElem2.orientationNodeCreated = true;
                    elementOrientationNodes.put(newElem2.id, orientNodeId2b);
                  }

                  newElements.add(newElem2);
                  elem2.sourceArc.elements.add(newElem2);
                }
              }
            }
          }
        }
      }
    }

    // Added after the loop so indices stayed valid; the caller's next pass sees them.
    globalElements.addAll(newElements);
    System.out.println("Created " + newElements.size() + " new elements from intersections");
    return newElements.size();
  }
  /**
   * Indexes each element in every grid cell touched by the axis-aligned box of its two end points.
   */
  private HashMap<Long, Vector<BeamElementData>> buildElementGrid(
          Vector<BeamElementData> elements, Vector<Vec3> nodes, double gridSize) {

    HashMap<Long, Vector<BeamElementData>> grid = new HashMap<>();

    for (BeamElementData elem : elements) {
      addElementToGrid(elem, grid, nodes, gridSize);
    }

    return grid;
  }

  /**
   * Example: a segment from (0,0,0) to (25,5,0) with a cell of 10 covers x cells 0 to 2 and y and
   * z cell 0, so it is listed in three cells. Only the centreline's box is covered; the tube
   * radius is not added.
   */
  private void addElementToGrid(BeamElementData elem,
                                HashMap<Long, Vector<BeamElementData>> grid,
                                Vector<Vec3> nodes, double gridSize) {
    Vec3 p1 = nodes.get(elem.node1 - 1);
    Vec3 p2 = nodes.get(elem.node2 - 1);

    double minX = Math.min(p1.x, p2.x), maxX = Math.max(p1.x, p2.x);
    double minY = Math.min(p1.y, p2.y), maxY = Math.max(p1.y, p2.y);
    double minZ = Math.min(p1.z, p2.z), maxZ = Math.max(p1.z, p2.z);

    for (long ix = (long)Math.floor(minX / gridSize); ix <= (long)Math.floor(maxX / gridSize); ix++) {
      for (long iy = (long)Math.floor(minY / gridSize); iy <= (long)Math.floor(maxY / gridSize); iy++) {
        for (long iz = (long)Math.floor(minZ / gridSize); iz <= (long)Math.floor(maxZ / gridSize); iz++) {
          long key = (ix * 73856093L) ^ (iy * 19349663L) ^ (iz * 83492791L);
          grid.computeIfAbsent(key, k -> new Vector<>()).add(elem);
        }
      }
    }
  }

  /**
   * Must see the same end points as when the element was added, or it would search the wrong
   * cells; callers therefore remove before changing node2.
   */
  private void removeElementFromGrid(BeamElementData elem,
                                     HashMap<Long, Vector<BeamElementData>> grid,
                                     Vector<Vec3> nodes, double gridSize) {
    Vec3 p1 = nodes.get(elem.node1 - 1);
    Vec3 p2 = nodes.get(elem.node2 - 1);

    double minX = Math.min(p1.x, p2.x), maxX = Math.max(p1.x, p2.x);
    double minY = Math.min(p1.y, p2.y), maxY = Math.max(p1.y, p2.y);
    double minZ = Math.min(p1.z, p2.z), maxZ = Math.max(p1.z, p2.z);

    for (long ix = (long)Math.floor(minX / gridSize); ix <= (long)Math.floor(maxX / gridSize); ix++) {
      for (long iy = (long)Math.floor(minY / gridSize); iy <= (long)Math.floor(maxY / gridSize); iy++) {
        for (long iz = (long)Math.floor(minZ / gridSize); iz <= (long)Math.floor(maxZ / gridSize); iz++) {
          long key = (ix * 73856093L) ^ (iy * 19349663L) ^ (iz * 83492791L);
          Vector<BeamElementData> cellElements = grid.get(key);
          if (cellElements != null) {
            // BeamElementData has no equals override, so removal matches this exact object.
            cellElements.remove(elem);
            // Empty cells are dropped to keep the map small.
            if (cellElements.isEmpty()) {
              grid.remove(key);
            }
          }
        }
      }
    }
  }
  
  // Closest points between two segments; params receives the segment parameters s and t
  private Vec3[] findClosestPointsBetweenSegments(Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4,
                                                  double[] params) {
    // Closest points between segments p1-p2 and p3-p4. s and t are found for the infinite lines
    // and clamped to 0..1; t is then recomputed from the clamped s, and s again if t clamps.
    // Example: (0,0,0)-(10,0,0) and (5,-5,3)-(5,5,3) give a = e = 100, b = 0, c = -50 and f = 50,
    // so s = 5000 / 10000 = 0.5, t = 0.5, with points (5,0,0) and (5,0,3), 3 apart.
    Vec3 d1 = p2.minus(p1);
    Vec3 d2 = p4.minus(p3);
    Vec3 r = p1.minus(p3);

    double a = d1.dot(d1);
    double e = d2.dot(d2);
    double f = d2.dot(r);

    double s, t;
    // A squared length at or below 1e-20 counts as a point; when both segments are points, s = t =
    // 0, and the result is the two points themselves.
    if (a <= 1e-20 && e <= 1e-20) {
      // Both segments are points
      s = t = 0;
    } else if (a <= 1e-20) {
      // First segment is a point
      s = 0;
      t = clamp(f / e, 0.0, 1.0);
    } else {
      double c = d1.dot(r);
      if (e <= 1e-20) {
        // Second segment is a point
        t = 0;
        s = clamp(-c / a, 0.0, 1.0);
      } else {
        // General case
        double b = d1.dot(d2);
        double denom = a * e - b * b;

        // Parallel segments give a zero denominator; s is then 0 and t follows from it, so one of
        // many equally close pairs is returned.
        if (Math.abs(denom) > 1e-20) {
          s = clamp((b * f - c * e) / denom, 0.0, 1.0);
        } else {
          s = 0.0;
        }

        // t for the point on the second line closest to the chosen point on the first; if t leaves
        // 0..1, it is clamped and s is found again for that end.
        t = (b * s + f) / e;

        if (t < 0) {
          t = 0;
          s = clamp(-c / a, 0.0, 1.0);
        } else if (t > 1) {
          t = 1;
          s = clamp((b - c) / a, 0.0, 1.0);
        }
      }
    }

    // Written to the caller's array, which detectAndProcessIntersections reads to decide whether
    // each beam is hit away from its ends.
    params[0] = s;
    params[1] = t;

    Vec3 c1 = p1.plus(d1.times(s));
    Vec3 c2 = p3.plus(d2.times(t));

    return new Vec3[] { c1, c2 };
  }

  /**
   * Limits v to lo..hi; a NaN passes through unchanged, because both comparisons are false.
   */
  private static double clamp(double v, double lo, double hi) {
    return v < lo ? lo : (v > hi ? hi : v);
  }
  // Enforce valid orientation vector nodes for all elements
  private void enforceOrientationNodes(Vector<BeamElementData> elements,
                                       Vector<Vec3> nodes, HashMap<Long, Vector<Integer>> nodeSpatialHash, double unitScale) {

    // Gives an orientation node to each element that has a direction and a source tube but no
    // node3 yet, namely the pieces split off elem1 during crossing detection. Each gets a new node
    // 1.5 tube radii from node1.
    for (BeamElementData e : elements) {
      if (e.node3 > 0) continue;
      if (e.orientationVector == null || e.sourceArc == null) continue;

      // A floor of 1e-9 keeps the offset positive.
      double tubeRadius = Math.max(1e-9, e.sourceArc.arc.getTubeDiameter() * 0.5);
      double orientOffset = tubeRadius * 1.5;

      Vec3 p1 = nodes.get(e.node1 - 1);
      Vec3 orientPos = p1.plus(e.orientationVector.times(orientOffset));

      Integer orientNodeId = getOrCreateNode(orientPos, nodes, nodeSpatialHash, true);
      e.node3 = orientNodeId;
      e.orientationNodeCreated = true;
      elementOrientationNodes.put(e.id, orientNodeId);
    }
  }


  // Validate the mesh before export
  private boolean validateMeshForExport(Vector<Vec3> nodes, Vector<BeamElementData> elements) {
    // Reports empty meshes, beams shorter than elementMinLength and node IDs outside the list, and
    // returns false on any of them. It checks only elementMinLength, not the 10%-of-diameter bound
    // of isValidBeamElement, so a beam can pass here and still be left out of /BEAM.
    boolean valid = true;

    if (nodes.isEmpty() || elements.isEmpty()) {
      System.err.println("Error: Empty mesh - no nodes or elements");
      return false;
    }

    // Check for too short elements
    for (BeamElementData elem : elements) {
      if (elem.node1 > 0 && elem.node2 > 0 &&
              elem.node1 <= nodes.size() && elem.node2 <= nodes.size()) {
        Vec3 p1 = nodes.get(elem.node1 - 1);
        Vec3 p2 = nodes.get(elem.node2 - 1);
        double length = p1.distance(p2);
        if (length < elementMinLength) {
          System.err.println("Warning: Element " + elem.id + " too short: " + length + " mm (min: " + elementMinLength + ")");
          valid = false;
        }
      } else {
        System.err.println("Error: Invalid node indices in element " + elem.id);
        valid = false;
      }
    }

    return valid;
  }

  /**
   * Formats the starter deck in 10- and 20-character fields, in this order: header and units,
   * nodes, one material, one property and one part per tube, beams per part, optional crossing
   * sections, time-history groups, anchor constraint, ramped nodal load, /END. Coordinates and
   * section sizes are multiplied by unitScale here and nowhere else.
   */
  private String generateRadiossContent(
          Vector<Vec3> globalNodes,
          Vector<BeamElementData> globalElements,
          Vector<ArcObjectData> arcDataList,
          Vector<Integer> anchorNodeIds,
          Vector<Integer> forceNodeIds,
          int forceDirectionType, double forceNewtons,
          double unitScale,
          MaterialProps matProps,
          boolean writeSections) {

    StringBuilder sb = new StringBuilder();
    sb.append("#RADIOSS STARTER\n");
    sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");
    sb.append("/BEGIN\n");
    // The scene name without ".ads", or a fixed title when the scene has no name.
    String runName = window.getScene().getName();
    if (runName == null || runName.trim().isEmpty()) {
      runName = "Tube_Beam_Export";
    }
    if (runName.endsWith(".ads")) {
      runName = runName.substring(0, runName.lastIndexOf(".ads"));
    }
    sb.append(runName).append("\n");

    // Use v2023 format
    sb.append("      2023\n");
    // These two lines give the input and working unit systems as kg, mm and ms, which every value
    // below must follow.
    sb.append("                  kg                  mm                  ms\n");
    sb.append("                  kg                  mm                  ms\n");

    sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");
    sb.append("/TITLE\n");
    sb.append("Tube frame structure with beam elements\n\n");
    // -------------------------------
    // NODES BLOCK
    // -------------------------------
    sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");
    sb.append("/NODE\n");

    // Fixed-width formatting for nodes
    for (int i = 0; i < globalNodes.size(); i++) {
      // Example: a node at x = 2.5 scene units with 10 mm per unit is written as 25.0. The row ID
      // is index + 1, matching the IDs the beams use, and orientation nodes are written like any
      // other node.
      Vec3 node = globalNodes.get(i);
      // Convert to mm
      double nx = node.x * unitScale;
      double ny = node.y * unitScale;
      double nz = node.z * unitScale;

      // Fixed width: a 10-character ID and three 20-character coordinates with 13 significant
      // digits.
      sb.append(String.format("%10d%20.13G%20.13G%20.13G\n",
              i + 1, nx, ny, nz));
    }
    sb.append("\n");

    // -------------------------------
    // MATERIALS
    // -------------------------------
    sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");
    // One material, ID 1, shared by every part.
    sb.append("/MAT/LAW1/1\n");
    sb.append("Steel\n");
    sb.append("#              RHO_I\n");
    // Without matProps, the defaults are 7.85e-6 kg/mm^3, 210 GPa and 0.3.
    sb.append(String.format("%20.6E\n", (matProps != null ? matProps.rhoKgPerMm3 : 7.85e-6)));
    sb.append("#                  E                  NU\n");
    // E and nu with 5 significant digits, E in GPa as held by MaterialProps.
    sb.append(String.format("%20.5G%20.5G\n",
            (matProps != null ? matProps.eMPa : 210.0),
            (matProps != null ? matProps.nu : 0.3)));
    sb.append("\n");


    // -------------------------------
    // PROPERTIES - v2023 BEAM property
    // -------------------------------
    sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");

    // One beam property per tube, keyed by its propertyId.
    for (ArcObjectData arcData : arcDataList) {
      ArcObject arc = arcData.arc;

      // Get tube properties in mm
      double od = arc.getTubeDiameter() * unitScale;
      double wall = arc.getTubeWall() * unitScale;

      // Ensure wall thickness is valid
      if (wall <= 0 || wall >= od / 2) {
        // Fallback for a scaled wall that is not between 0 and the radius.
        wall = od * 0.1; // Default 10% wall thickness
      }

      // Calculate section properties
      double ro = od / 2.0;
      // Example: OD 25 and wall 2 give ro = 12.5, ri = 10.5, area = π(156.25 - 110.25) ≈ 144.5 and
      // Iyy = Izz = π/4 (24414.06 - 12155.06) ≈ 9628.
      double ri = ro - wall;
      double area = Math.PI * (ro * ro - ri * ri);
      double Iyy = (Math.PI / 4.0) * (Math.pow(ro, 4) - Math.pow(ri, 4));
      double Izz = Iyy;
      // For a circular section the torsion constant equals Iyy + Izz, hence twice Iyy: about 19256
      // in the example above.
      double Ixx = 2 * Iyy;

      // /PROP/BEAM format for v2023
      sb.append(String.format("/PROP/BEAM/%d\n", arcData.propertyId));
      // The title shows OD and wall in mm, e.g. "Tube_OD25.0_Wall2.00".
      sb.append(String.format("Tube_OD%.1f_Wall%.2f\n", od, wall));

      sb.append("#             Ismstr\n");
      sb.append("                   0\n");

      sb.append("#                 dm                  df\n");
      sb.append("                 0.0                 0.0\n");

      sb.append("#               Area                 Iyy                 Izz                 Ixx\n");
      sb.append(String.format("%20.10E%20.10E%20.10E%20.10E\n", area, Iyy, Izz, Ixx));

      sb.append("#   OmegaDof  Ishear\n");
      sb.append("   000 000         0\n");

      sb.append("\n");
    }

    // -------------------------------
    // PARTS
    // -------------------------------
    sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");

    // Each part ties its tube's property to material 1; its name line is the scene object's name.
    for (ArcObjectData arcData : arcDataList) {
      sb.append(String.format("/PART/%d\n", arcData.partId));

      // Part name line
      sb.append(String.format("%s\n", arcData.info.getName()));

      // Data line: property ID, material ID, 0
      sb.append(String.format("%10d%10d%10d\n",
              arcData.propertyId,  // Property ID
              1,  // Material ID (steel material ID 1)
              0));
    }
    sb.append("\n");

    // -------------------------------
    // BEAMS - v2023
    // -------------------------------
    sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");

    // For each tube, gathers the elements with its part ID that pass the length test and writes
    // them in a /BEAM block named by the part ID; a tube with none gets no block. The whole
    // element list is scanned again for each tube.
    for (ArcObjectData arcData : arcDataList) {
      Vector<BeamElementData> arcElements = new Vector<>();
      for (BeamElementData elem : globalElements) {
        if (elem.partId == arcData.partId && isValidBeamElement(elem, globalNodes)) {
          arcElements.add(elem);
        }
      }

      if (!arcElements.isEmpty()) {
        sb.append(String.format("/BEAM/%d\n", arcData.partId));

        for (BeamElementData elem : arcElements) {
          // Include orientation node when present
          if (elem.node3 > 0) {
            // Row: element ID, the two end nodes and, when present, the orientation node.
            sb.append(String.format("%10d%10d%10d%10d\n",
                    elem.id, elem.node1, elem.node2, elem.node3));
          } else {
            sb.append(String.format("%10d%10d%10d\n",
                    elem.id, elem.node1, elem.node2));
          }
        }
      }
    }

    // Time-history block IDs count up from 1 in the order the blocks are written, so their numbers
    // depend on which blocks appear.
    int thGroupIdCounter = 1;
    // Fixed ID of the part-based beam group that the sections refer to.
    int beamGroupId = 100; // Beam group ID used by the sections

    if (writeSections && !intersectionNodeIds.isEmpty()) {
      sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");

      // Write beam group containing all beams
      sb.append(String.format("/GRBEAM/PART/%d\n", beamGroupId));
      sb.append("All_Beams_For_Sections\n");
      // Part IDs ten per line; the second condition avoids an empty line when the count is a
      // multiple of ten.
      for (int i = 0; i < arcDataList.size(); i++) {
        sb.append(String.format("%10d", arcDataList.get(i).partId));
        if ((i + 1) % 10 == 0 && i < arcDataList.size() - 1) {
          sb.append("\n");
        }
      }
      sb.append("\n\n");
    }

    // Then write sections using the group
    if (writeSections && !intersectionNodeIds.isEmpty()) {
      // Section IDs start at 1001 and advance only for sections that are written.
      int sectId = 1001;
      Set<Integer> processedElements = new HashSet<>();
      Vector<Integer> writtenSectionIds = new Vector<>();

      // Only the first ten recorded crossings get a section; each uses the first element touching
      // the crossing node that no earlier section used.
      for (int i = 0; i < intersectionNodeIds.size() && i < 10; i++) {
        Integer intersectionNodeId = intersectionNodeIds.get(i);

        BeamElementData targetBeam = null;
        for (BeamElementData elem : globalElements) {
          if ((elem.node1 == intersectionNodeId || elem.node2 == intersectionNodeId) &&
                  !processedElements.contains(elem.id)) {
            targetBeam = elem;
            break;
          }
        }

        if (targetBeam != null) {
          processedElements.add(targetBeam.id);

          Vec3 p1 = globalNodes.get(targetBeam.node1 - 1);
          Vec3 p2 = globalNodes.get(targetBeam.node2 - 1);

          // The section cuts that beam at its midpoint, perpendicular to it.
          Vec3 sectionCenter = p1.plus(p2).times(0.5);

          Vec3 beamDir = p2.minus(p1);
          // A zero-length beam writes no section but stays marked as used.
          if (beamDir.length() < 1e-12) continue;
          beamDir.normalize();

          Vec3 sectionNormal = new Vec3(beamDir);

          // Example: a largest diameter of 40 with 1 mm per unit gives a section radius of 30.
          double radius = globalMaxDiameter * 0.75 * unitScale;

          sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");
          sb.append(String.format("/SECT/CIRCLE/%d\n", sectId));

          // Description
          sb.append(String.format("Section_beam_%d_midpoint\n", targetBeam.id));

          sb.append(String.format("%10d%10d%10d%10d\n", 0, 0, 0 ,0));
          sb.append("\n");

          // The fifth field references the beam group
          sb.append(String.format("%10d%10s%10d%10d%10d%10d%10d%10d%10s%10d\n",
                  0,
                  "",
                  0,
                  0,
                  beamGroupId,
                  0,
                  0,
                  0,
                  "",
                  12));


          // Section center
          sb.append(String.format("%20.13G%20.13G%20.13G\n",
                  sectionCenter.x * unitScale,
                  sectionCenter.y * unitScale,
                  sectionCenter.z * unitScale));

          // Section normal
          sb.append(String.format("%20.5G%20.5G%20.5G\n",
                  sectionNormal.x, sectionNormal.y, sectionNormal.z));

          // Radius
          sb.append(String.format("%20.13G\n", radius));

          writtenSectionIds.add(sectId);
          sectId++;
        }
      }

      if (!writtenSectionIds.isEmpty()) {
        sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");
        // Resultants are requested only for the sections that were written.
        sb.append(String.format("/TH/SECTIO/%d\n", thGroupIdCounter++));
        sb.append("Section_Resultants\n");
        sb.append("#     var1      var2      var3      var4      var5      var6      var7      var8      var9     var10\n");
        sb.append("DEF\n");

        for (int sid : writtenSectionIds) {
          sb.append(String.format("%10d\n", sid));
        }
        sb.append("\n");
      }
    }

    // -------------------------------
    // Time History
    // -------------------------------
    if (!globalForceNodeIds.isEmpty()) {
      // Node history for at most the first 100 force nodes, read from the field that
      // getBeamArcGeometry set.
      sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");
      sb.append(String.format("/TH/NODE/%d\n", thGroupIdCounter++));
      sb.append("Force_Nodes_History\n");
      sb.append("#     var1      var2      var3      var4      var5      var6      var7      var8      var9     var10\n");
      sb.append("DEF\n");

      // List nodes one per line with description
      int maxNodes = Math.min(globalForceNodeIds.size(), 100);
      for (int i = 0; i < maxNodes; i++) {
        int nodeId = globalForceNodeIds.get(i);
        // ID, 0 and a left-aligned 50-character name such as "force_node_12".
        sb.append(String.format("%10d%10d%-50s\n", nodeId, 0, "force_node_" + nodeId));
      }
      sb.append("\n");
    }

    // Beam time history
    if (!lastExportedElementIds.isEmpty()) {
      sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");
      sb.append(String.format("/TH/BEAM/%d\n", thGroupIdCounter++));
      sb.append("Beam_Forces\n");
      sb.append("#     var1      var2      var3      var4      var5      var6      var7      var8      var9     var10\n");
      sb.append("DEF\n");

      // List beam IDs one per line
      for (int eid : lastExportedElementIds) {
        // Every written beam, one per line, in the order of the global element list.
        sb.append(String.format("%10d%10s%-50s\n", eid, "", "beam_" + eid));
      }
    }

    // Part Energy
    if (!arcDataList.isEmpty()) {
      sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");
      sb.append(String.format("/TH/PART/%d\n", thGroupIdCounter++));
      sb.append("Part_Energies\n");
      sb.append("#     var1      var2      var3      var4      var5      var6      var7      var8      var9     var10\n");
      sb.append("DEF\n");

      // List part IDs, 10 per line
      int partCount = 0;
      // Part IDs ten per line, with a final newline only after a partly filled line.
      for (ArcObjectData arc : arcDataList) {
        sb.append(String.format("%10d", arc.partId));
        partCount++;
        if (partCount % 10 == 0) {
          sb.append("\n");
        }
      }
      if (partCount % 10 != 0) {
        sb.append("\n");
      }
    }

    // -------------------------------
    // BOUNDARY CONDITIONS
    // -------------------------------

    // Check if we have anchor nodes
    if (anchorNodeIds.isEmpty()) {
      // Missing anchor or force nodes only warn; the matching blocks are then left out.
      System.err.println("Warning: No anchor nodes found for boundary conditions");
    }

    // Check if we have force nodes
    if (forceNodeIds.isEmpty() && forceNewtons > 0) {
      System.err.println("Warning: No force nodes found but force specified");
    }

    // ANCHOR CONDITIONS - Apply first
    int anchorGroupId = 1;
    if (!anchorNodeIds.isEmpty()) {
      sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");

      // Create group for anchor nodes
      sb.append(String.format("/GRNOD/NODE/%d\n", anchorGroupId));
      sb.append("Anchor_Nodes\n");
      // List nodes, 10 per line
      for (int i = 0; i < anchorNodeIds.size(); i++) {
        sb.append(String.format("%10d", anchorNodeIds.get(i)));
        // Ten IDs per line, without an empty line after a full last line.
        if ((i + 1) % 10 == 0 && i < anchorNodeIds.size() - 1) {
          sb.append("\n");
        }
      }
      sb.append("\n\n");

      // Fix all degrees of freedom of the anchor group
      sb.append("/BCS/1\n");
      sb.append("Anchor_All_DOF\n");
      sb.append(String.format("   111 111%10d%10d\n", 0, anchorGroupId));
    }

    // FORCE APPLICATION using a ramp function
    int forceGroupId = 2;
    // The load is written only when force nodes exist and the force is positive; a zero or
    // negative force writes none.
    if (!forceNodeIds.isEmpty() && forceNewtons > 0) {
      sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");

      // Use ramp method for smooth force application
      double rampTimeMs = 3.0;

      // Define ramp function
      sb.append("/FUNCT/101\n");
      // Function 101 scales the load from 0 at t = 0 up to 1 at 3 ms.
      sb.append("Load_Function\n");
      sb.append("# Abscissa (time)     Ordinate (scale)\n");
      sb.append(String.format("%20.6f%20.6f\n", 0.0, 0.0));

      // Full load reached at 3 ms
      sb.append(String.format("%20.6f%20.6f\n", 3.0, 1.0));

      // Create group for force nodes
      sb.append(String.format("/GRNOD/NODE/%d\n", forceGroupId));
      sb.append("Force_Nodes\n");

      // List force nodes, 10 per line
      for (int i = 0; i < forceNodeIds.size(); i++) {
        sb.append(String.format("%10d", forceNodeIds.get(i)));
        if ((i + 1) % 10 == 0 && i < forceNodeIds.size() - 1) {
          sb.append("\n");
        }
      }
      sb.append("\n\n");

      // Apply force using ramp
      String dirField = (forceDirectionType == 0) ? "X" : "Z";
      // Split the total force evenly over the force nodes
      int nForceNodes = Math.max(1, forceNodeIds.size());
      // Example: 1000 N over 8 force nodes gives -125 N per node, written as -0.125 kg·mm/ms².
      final double N_TO_KGMMMS2 = 1E-3;   // 1 N ≡ 1e-3 kg·mm/ms^2

      // Negative direction
      double perNodeForce = (-forceNewtons / nForceNodes) * N_TO_KGMMMS2;
      sb.append("/CLOAD/1\n");
      sb.append("Impact_Load\n");


      // Fields: function 101; direction X for type 0 or Z otherwise; group 2; scale 1.0; then the
      // per-node value, whose sign points the load toward negative X or Z.
      sb.append(String.format("%10d%10s%10d%10d%10d%10s%20.13G%20.13G\n",
              101,           // Function ID (ramp)
              dirField,      // Direction
              0,
              0,
              forceGroupId,  // Node group ID
              "",
              1.0,           // Scale
              perNodeForce   // Per-node force value
      ));
      sb.append("\n");

    }
    // -------------------------------
    // END
    // -------------------------------
    sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");
    sb.append("/END\n");

    return sb.toString();
  }
  // Generate engine file content
  private String generateEngineContent(String runName, double tStopMs, double tfileFreqMs) {
    // Engine deck: run name and stop time, time-step control, time-history interval, animation
    // interval and variables, monitoring and print settings, then /END.
    StringBuilder sb = new StringBuilder();

    sb.append("#RADIOSS ENGINE\n");
    sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");

    // The same run name that export() uses for the _0000 and _0001 file names.
    sb.append(String.format("/RUN/%s/1\n", runName));
    sb.append("#              T_stop\n");
    // T_stop in ms; 10 is written as "1.00000E+01".
    sb.append(String.format("%20.5E\n", tStopMs));  // Runtime in milliseconds
    sb.append("\n");

    // Time step control
    sb.append("/DT/NODA/CST\n");
    sb.append("#       Dt_scale             dt_min\n");
    // Fixed time-step scale of 0.90 and minimum of 1.0E-6.
    sb.append("              0.90            1.0E-6\n");
    sb.append("\n");

    // Output time step for /TFILE (time between outputs), default 0.1 ms
    double tfreq = (tfileFreqMs > 0 ? tfileFreqMs : 0.1);
    // A zero or negative interval falls back to 0.1 ms.
    sb.append("/TFILE\n");
    sb.append(String.format("%20.6f\n", tfreq));
    sb.append("\n");

    // Animation output
    sb.append("#---1----|----2----|----3----|----4----|----5----|----6----|----7----|----8----|----9----|---10----|\n");
    sb.append("/ANIM/DT\n");
    sb.append("#   T_START     T_FREQ\n");
    // Example: a 0.1 ms history interval gives animation frames every 2.5 ms, about four within
    // the 10 ms run.
    sb.append(String.format("0.000000 %8.6f\n", tfreq * 25));  // Animation interval is 25x the TFILE interval
    sb.append("\n");

    // Animation variables
    sb.append("/ANIM/VECT/DISP\n");
    sb.append("/ANIM/VECT/VEL\n");
    sb.append("/ANIM/VECT/ACC\n");
    sb.append("/ANIM/BEAM/FORC\n");
    sb.append("/ANIM/BEAM/VONM\n");
    sb.append("/ANIM/BEAM/EPSP\n");
    sb.append("/ANIM/BEAM/ENER\n");
    sb.append("\n");

    // Global monitor
    sb.append("/MON/ON\n");
    sb.append("\n");

    // Print frequency
    sb.append("/PRINT/-100\n");
    sb.append("\n");

    // End
    sb.append("/END\n");

    return sb.toString();
  }
  /**
   * A beam is written only if both node IDs are in range and its length is at least the larger of
   * elementMinLength and 10% of its tube's diameter. Example: a minimum of 2 and an OD of 25 give
   * 2.5, so a 2.4 piece is dropped. Without a source tube, the largest diameter is used.
   */
  private boolean isValidBeamElement(BeamElementData element, Vector<Vec3> globalNodes) {
    // Basic node validation
    if (element.node1 <= 0 || element.node2 <= 0 ||
            element.node1 > globalNodes.size() || element.node2 > globalNodes.size()) {
      return false;
    }

    // Length validation (diameter-aware)
    Vec3 p1 = globalNodes.get(element.node1 - 1);
    Vec3 p2 = globalNodes.get(element.node2 - 1);
    double length = p1.distance(p2);
    double tubeDiameter = (element.sourceArc != null && element.sourceArc.arc != null)
            ? element.sourceArc.arc.getTubeDiameter() : globalMaxDiameter;
    double minByRadius = Math.max(elementMinLength, 0.1 * tubeDiameter); // ≥10% of OD

    return length >= minByRadius;
  }

  /**
   * Picks the nodes on one face of the structure's bounding box: for anchors, lowest Y (type 0) or
   * lowest Z; for loads, lowest X (type 0) or highest Z. Orientation nodes are left out of both
   * the box and the result, and IDs come back in ascending order.
   */
  private Vector<Integer> findBoundaryNodes(Vector<Vec3> nodes, int type,
                                            boolean isAnchor, double unitScale) {
    // Build a set of special orientation node IDs to exclude from BC groups
    HashSet<Integer> orientationIds = new HashSet<>();
    for (Integer nid : elementOrientationNodes.values()) {
      if (nid != null && nid > 0) orientationIds.add(nid);
    }

    Vector<Integer> boundaryNodes = new Vector<>();

    if (nodes.isEmpty()) return boundaryNodes;

    // Calculate model bounds
    double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
    double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;

    for (int i = 0; i < nodes.size(); i++) {
      // Orientation nodes lie off the structure, so they stay out of the bounds too.
      if (orientationIds.contains(i + 1)) continue;
      Vec3 v = nodes.get(i);
      if (v.x < minX) minX = v.x;
      if (v.x > maxX) maxX = v.x;
      if (v.y < minY) minY = v.y;
      if (v.y > maxY) maxY = v.y;
      if (v.z < minZ) minZ = v.z;
      if (v.z > maxZ) maxZ = v.z;
    }

    // Spans are floored at 1e-9, so a flat model still gives a positive tolerance.
    double spanX = Math.max(1e-9, maxX - minX);
    double spanY = Math.max(1e-9, maxY - minY);
    double spanZ = Math.max(1e-9, maxZ - minZ);
    double maxSpan = Math.max(Math.max(spanX, spanY), spanZ);

    // Tolerance: the larger of 10x nodeMergeTolerance and 1% of model span
    double tolerance = Math.max(nodeMergeTolerance * 10, 0.01 * maxSpan);

    // Example: a merge distance of 0.8 and a largest span of 2000 give max(8, 20) = 20, so nodes
    // within 20 of the face are chosen.
    System.out.println("Boundary node selection - Model span: X=" + spanX +
            " Y=" + spanY + " Z=" + spanZ + " mm, Tolerance=" + tolerance + " mm");

    if (isAnchor) {
      if (type == 0) { // Bottom (Y min)
        // Find all nodes near minimum Y (exclude orientation nodes)
        for (int i = 0; i < nodes.size(); i++) {
          // A node qualifies if its coordinate is within tolerance of the face, so nodes near the
          // face at slightly different heights are taken as well.
          if (Math.abs(nodes.get(i).y - minY) <= tolerance && !orientationIds.contains(i + 1)) {
            boundaryNodes.add(i + 1);
          }
        }
        System.out.println("Anchor nodes (Bottom, Y=" + minY + "): " + boundaryNodes.size() + " nodes");
      } else { // Back (Z min)
        for (int i = 0; i < nodes.size(); i++) {
          if (Math.abs(nodes.get(i).z - minZ) <= tolerance && !orientationIds.contains(i + 1)) {
            boundaryNodes.add(i + 1);
          }
        }
        System.out.println("Anchor nodes (Back, Z=" + minZ + "): " + boundaryNodes.size() + " nodes");
      }
    } else { // Force end
      if (type == 0) { // Front (X min)
        for (int i = 0; i < nodes.size(); i++) {
          if (Math.abs(nodes.get(i).x - minX) <= tolerance && !orientationIds.contains(i + 1)) {
            boundaryNodes.add(i + 1);
          }
        }
        System.out.println("Force nodes (Front, X=" + minX + "): " + boundaryNodes.size() + " nodes");
      } else { // Top (Z max)
        for (int i = 0; i < nodes.size(); i++) {
          if (Math.abs(nodes.get(i).z - maxZ) <= tolerance && !orientationIds.contains(i + 1)) {
            boundaryNodes.add(i + 1);
          }
        }
        System.out.println("Force nodes (Top, Z=" + maxZ + "): " + boundaryNodes.size() + " nodes");
      }
    }

    // Empty when the node list is empty or holds only orientation nodes, since the bounds then
    // stay infinite.
    return boundaryNodes;
  }

  /** The radial direction of the last ring of the tube being meshed, null before its first ring. */
  private Vec3 ringRef;

  /**
   * The reference a ring's radial direction is crossed from. A tube's first ring is crossed from up
   * (Y), or X for an axis along Y, whose cross with up vanishes; each later ring carries the last
   * ring's radial direction onto its own plane, so the rings do not twist where the tube turns.
   */
  private Vec3 ringUp(Vec3 axis) {
    Vec3 a = axis.getNormal();
    // Removing the component along the new axis carries the last radial direction into the new
    // ring's plane; for the same axis it changes nothing, so repeated calls for one ring agree.
    if (ringRef != null)
      ringRef = ringRef.minus(a.times(a.dot(ringRef)));
    // A first ring, or a radial direction left nearly parallel to the new axis, starts again from
    // the axis crossed with Y (or X).
    if (ringRef == null || ringRef.length() < 1e-6)
      ringRef = a.cross(a.cross(new Vec3(0, 1, 0)).length() < 1e-6 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0));
    ringRef = ringRef.getNormal();
    // Callers cross the axis with this result again, which for the usual cross product gives back
    // ringRef: a × (r × a) = r when a is a unit vector and r is perpendicular to it.
    return ringRef.cross(a);
  }

  /*
   * Export solid brick geometry of the arc tubes
   */
  public String getSolidArcGeometry(ProgressDialog progressDialog) {
    // Meshes each tube's wall into bricks: rings of 16 outer and 16 inner points along straight
    // runs, round bends and at the far end, with each ring joined to the one before it by 16
    // bricks. It also adds every kept brick to the scene as a curve under a new "-" folder inside
    // "Tube Mesh", so running it changes the scene. Coordinates stay in scene units, and the deck
    // uses plain space-separated values.
    String content = "";

    Scene scene = window.getScene();
    LayoutModeling layout = new LayoutModeling();
    // Collects the folders and curves added below.
    UndoRecord undo = new UndoRecord(window, false);

    // Points per ring. The brick step assumes every ring has exactly this many; that holds,
    // because each ring loop adds this many outer and inner points.
    int pointsPerRotation = 16;
    // Create a folder to store tube edit
    ObjectInfo tubeMeshRootFolder = null;
    Vector<ObjectInfo> objects = window.getScene().getObjects();
    // Reuses a top-level object named "Tube Mesh" if one exists.
    for (int i = 0; i < objects.size(); i++) {
      ObjectInfo info = objects.elementAt(i);
      if (info.getParent() == null &&
          info.getName().equals("Tube Mesh")) {
        tubeMeshRootFolder = info;
        break;
      }
    }

    if (tubeMeshRootFolder == null) {
      Folder folder = new Folder();
      tubeMeshRootFolder = new ObjectInfo(folder, new CoordinateSystem(), "Tube Mesh");
      window.addObject(tubeMeshRootFolder, undo);
      System.out.println("Adding Tube Mesh Folder.");
    }



    System.out.println("Generate Mesh");
    Vector<GeneratePoint> globalPoints = new Vector<GeneratePoint>();
    Vector<C3D8Element> globalElements = new Vector<C3D8Element>();
    Folder folder = new Folder();
    // Each run adds a fresh "-" folder, so repeated exports pile up folders of cell curves.
    ObjectInfo folderInfo = new ObjectInfo(folder, new CoordinateSystem(), "-");
    tubeMeshRootFolder.addChild(folderInfo, 0);
    folderInfo.setParent(tubeMeshRootFolder);
    window.addObject(folderInfo, undo);

    System.out.println("objects " + objects.size());
    System.out.println("progress " + progressDialog.isRunning());
    // Stops early once progressDialog.isRunning() turns false.
    for (int oi = 0; oi < objects.size() && progressDialog.isRunning(); oi++) {
      ObjectInfo info = objects.elementAt(oi);
      Object co = info.getObject();

      boolean bendRadiusCompensation = true;
      int currCount = 0;
      int currCountInner = 0;
      int edgeCount = 0;

      if (co instanceof ArcObject) {
        ArcObject arc = (ArcObject) co;
        // Each tube starts its own ring orientation instead of continuing from the previous tube.
        ringRef = null;
        double arcDiameter = arc.getTubeDiameter();
        double arcWallThickness = arc.getTubeWall();
        double bendRadius = ((ArcObject) co).getBendRadius(bendRadiusCompensation, false);
        double appliedBendRadius = bendRadius;
        double tubeRadius = arcDiameter / 2;
        // Example: OD 25 with wall 2 gives radii of 12.5 and 10.5.
        double tubeRadiusInner = (arcDiameter / 2) - arcWallThickness;
        // Helper lines of type 500 are not meshed.
        if (info.getType() != 500) {
          BoundingBox arcBounds = info.getTranslatedBounds();
          Vec3 arcCenter = arcBounds.getCenter();
          CoordinateSystem arcObjectCS = layout.getCoords(info);
          Mesh mesh = (Mesh) arc;
          Vec3[] verts = mesh.getVertexPositions();
          double closestMidSectionDistance = 99999;
          Vec3 closestMidSectionVec = arcCenter;
          System.out.println("   Arc -  " + info.getName());
          // Transform all points into real world co-ordinates
          for (int i = 0; i < verts.length; i++) {
            // Each vertex is mapped to world coordinates through the object's coordinate system
            // and stored back into the array.
            Vec3 vertA = new Vec3(verts[i]);
            Mat4 mat4 = arcObjectCS.duplicate().fromLocal();
            mat4.transform(vertA);
            verts[i] = vertA;
          }
          double tubeLength = 0d;
          double segmentAccumulation = 0d;
          // Total polyline length, used only to scale the progress bar.
          for (int i = 1; i < verts.length && progressDialog.isRunning(); i++) {
            Vec3 vertA = new Vec3(verts[i - 1]);
            Vec3 vertB = new Vec3(verts[i - 0]);
            tubeLength += vertA.distance(vertB);
          }
          Vector<GeneratePoint> points = new Vector<GeneratePoint>();
          Vector<GeneratePoint> pointsInnerDiameter = new Vector<>();



          // segmentLengths is read in groups of three per corner, at indices (i-1)*3 to (i-1)*3+2;
          // segmentStraightOffsets is read once per vertex. The printouts only log them.
          Vector<Double> segmentLengths = arc.getArcSegmentLength(true, false);
          Vector<Double> segmentStraightOffsets = arc.getArcSegmentStraightOffsets(true, false);
          for(int i = 0; i  <  segmentLengths.size(); i++){
            Double offset = segmentLengths.elementAt(i);
            System.out.println("A " + i + " offset " + offset);
          }
          for(int i = 0; i  <  segmentStraightOffsets.size(); i++){
            Double offset = segmentStraightOffsets.elementAt(i);
            System.out.println("- " + i + " offset " + offset);
          }
          System.out.println("verts.length " + verts.length);
          for(int i = 1; i < verts.length && progressDialog.isRunning(); i++) {
            Vec3 vertA = new Vec3(verts[i - 1]);
            Vec3 vertB = new Vec3(verts[i - 0]);
            double segmentLength = vertA.distance(vertB);
            // The direction points from B back to A; points are placed by subtracting shifts along
            // it, so the rings advance from A toward B.
            Vec3 segmentNormalA = new Vec3(vertA);
            segmentNormalA.subtract(vertB);
            segmentNormalA.normalize();
            // With only two vertices, the direction is flipped and the shift negated below, which
            // again moves the rings from A toward B, starting at A itself.
            if (verts.length == 2) {
              segmentNormalA = segmentNormalA.times(-1);
            }

            int lengthIndex = 0;
            double lengthOffset = 0d;
            // Ring spacing is three wall thicknesses: a wall of 2 gives 6, and a segment 100 long
            // gives (int)(100 / 6) + 1 = 17 candidate rings at 0, 6, ..., 96.
            double lengthBetweenPoints = arcWallThickness*3d;
            int segIndexTotal = (int)(segmentLength / lengthBetweenPoints) + 1;
            System.out.println("Segment Length: " + segmentLength + " total " +  segIndexTotal + " " + i);
            for (int l = 0; l < segIndexTotal; l++) {
              lengthOffset = lengthBetweenPoints * l;
              int progress = (int) ((segmentAccumulation + lengthOffset) / tubeLength * 100);
              progressDialog.setProgress(progress);

              double arcStartOffset = segmentLengths.elementAt((i-1) * 3);
              // The middle value of this corner's group, clamped to the last entry when the list
              // is shorter.
              int index = (i-1) *3 + 1;
              if(index >= segmentLengths.size()){
                index = segmentLengths.size() - 1;
              }
              double arcSegmentLength = segmentLengths.elementAt(index);
              double strightOffet = segmentStraightOffsets.elementAt(i - 1);
              double nextSegmentOffset = 0;
              if (i < segmentStraightOffsets.size()) {
                nextSegmentOffset = segmentStraightOffsets.elementAt(i);
              }


              // Rings stop once the offset passes that length less one wall, and setting l to
              // 999999 ends the loop. Example: a length of 50 with wall 2 keeps offsets 0 to 48,
              // nine rings.
              if(lengthOffset > arcSegmentLength - arcWallThickness){
                l = 999999;    }
              else {
                for (int r = 0; r < pointsPerRotation; r++) {
                  Vec3 point = new Vec3();

                  // The ring's radial direction from ringUp, so points with the same r line up
                  // from ring to ring.
                  Vec3 perpendicular = segmentNormalA.cross(ringUp(segmentNormalA));
                  Mat4 rotateOut = Mat4.axisRotation(perpendicular, Math.toRadians(90));
                  rotateOut.transform(perpendicular);
                  perpendicular.normalize();
                  perpendicular = perpendicular.times(tubeRadius);
                  point.add(perpendicular);

                  // Point r is turned r × 22.5° about the tube axis.
                  Mat4 rotateMat4 = Mat4.axisRotation(segmentNormalA, Math.toRadians((double) r / pointsPerRotation * 360));
                  rotateMat4.transform(point);
                  point.add(vertA);
                  Vec3 lengthShift = new Vec3(segmentNormalA);
                  // Rings start arcStartOffset plus the vertex's straight offset past A, then step
                  // on by lengthOffset.
                  lengthShift = lengthShift.times(lengthOffset + arcStartOffset + strightOffet);
                  if (verts.length == 2) {
                    lengthShift = new Vec3(segmentNormalA);
                    lengthShift = lengthShift.times(-lengthOffset);
                  }
                  point.subtract(lengthShift);

                  GeneratePoint pt = new GeneratePoint();
                  pt.point = point;
                  pt.info = info;
                  pt.lengthIndex = 0;
                  pt.radialIndex = r;
                  pt.count = currCount++;
                  Vec3 startVert = new Vec3(verts[0]);
                  Vec3 endVert = new Vec3(verts[verts.length-1]);
                  double distToStart = startVert.distance(point);
                  double distToEnd = endVert.distance(point);
                  // Each outer straight-run point stores its distance to the nearer tube end
                  // vertex; filterElementCollisions uses it to rank bricks near the ends.
                  if(distToStart < distToEnd){
                    pt.closestDistToEnd = distToStart;
                  } else {
                    pt.closestDistToEnd = distToEnd;
                  }

                  pt.tubeDiameter = arcDiameter;
                  points.addElement(pt);
                  // globalIndex equals the 1-based position the point is about to take, i.e. its
                  // node ID.
                  pt.globalIndex = globalPoints.size() + 1;
                  globalPoints.addElement(pt);


                  // The inner point reuses the outer point's rotation and shift, so the two lie on
                  // one radial line.
                  Vec3 pointInner = new Vec3();
                  Vec3 perpendicularInner = segmentNormalA.cross(ringUp(segmentNormalA));
                  Mat4 rotateOutInner = Mat4.axisRotation(perpendicularInner, Math.toRadians(90));
                  rotateOutInner.transform(perpendicularInner);
                  perpendicularInner.normalize();
                  perpendicularInner = perpendicularInner.times(tubeRadiusInner);
                  pointInner.add(perpendicularInner);
                  rotateMat4.transform(pointInner);
                  pointInner.add(vertA);
                  pointInner.subtract(lengthShift);

                  GeneratePoint ptInner = new GeneratePoint();
                  ptInner.point = pointInner;
                  ptInner.info = info;
                  ptInner.lengthIndex = 0;
                  ptInner.radialIndex = r;
                  // The outer and inner lists grow in step, one point each per ring position, so
                  // index k in pointsInnerDiameter is always the inner partner of index k in
                  // points; the brick step relies on this.
                  ptInner.count = currCountInner++;
                  pointsInnerDiameter.addElement(ptInner);
                  ptInner.globalIndex = globalPoints.size() + 1;
                  globalPoints.addElement(ptInner);

                  Vec3 radialCenter = new Vec3(vertA);
                  radialCenter.subtract(lengthShift);

                }
              }
            }

            // Bend rings are added between this segment and the next when a next vertex exists.
            if (verts.length > 2 && i < verts.length - 1) {
              Vec3 vertC = new Vec3(verts[i + 1]);
              Vec3 centrePoint = getArcCenter(vertA, vertB, vertC, bendRadius);

              Vec3 arcStart = new Vec3(vertA);
              double arcStartLength = segmentLengths.elementAt((i-1) * 3);
              double arcMidLength = segmentLengths.elementAt((i-1) * 3 + 1);
              double arcEndLength = segmentLengths.elementAt((i-1) * 3 + 2);
              // The straight offset of vertex B, the corner being bent, rather than of A.
              double strightOffet = segmentStraightOffsets.elementAt(i - 0);
              // The bend starts arcEndLength plus that offset from B, along the segment back
              // toward A.
              arcStart = new Vec3(segmentNormalA);
              arcStart.normalize();
              arcStart = arcStart.times(arcEndLength + strightOffet);
              arcStart.add(vertB);
              int arcSegmentCount = 1;
              int degreesPerArcSegment = 3;
              double angle = getAngle(vertA, vertB, vertC);
              angle = Math.toDegrees(angle);
              // 180 minus the interior angle is the turn angle.
              angle = 180 - angle;
              // Integer division: 3 / 3 is 1, so one degree is taken off the turn. Example: a 90°
              // corner turns 90°, leaving 89 and 29 steps, so rings are placed from 0° to 87° in
              // 3° steps.
              angle = angle - (degreesPerArcSegment / 3);
              // A turn under 3° keeps one step, giving rings at 0° and 3°.
              if (angle >= degreesPerArcSegment) {
                arcSegmentCount = (int) (angle / degreesPerArcSegment);
              }



              for(int l = 0;  l <= arcSegmentCount;  l++) {

                lengthOffset = arcDiameter * l;
                double arcSegmentRotateAngle =  degreesPerArcSegment*l;

                Vec3 perpendicular = new Vec3();
                Vec3 centerArcStartNormal = new Vec3(centrePoint);
                centerArcStartNormal.subtract(arcStart);
                centerArcStartNormal.normalize();
                // The rotation axis is the bend plane's normal, built from the tangent and the
                // direction to the bend centre.
                perpendicular = segmentNormalA.cross(centerArcStartNormal);

                Vec3 arcSegmentLocation = new Vec3(arcStart);
                arcSegmentLocation.subtract(centrePoint);

                // Each ring's centre is the bend start swung by -3l degrees about the bend centre.
                Mat4 rotateArcMat = Mat4.axisRotation(perpendicular, -Math.toRadians(arcSegmentRotateAngle));
                rotateArcMat.transform(arcSegmentLocation);
                arcSegmentLocation.add(centrePoint);

                for (int r = 0; r < pointsPerRotation; r++) {
                  Vec3 point = new Vec3();

                  // The tangent is turned by the same rotation, so each ring stays perpendicular
                  // to the bent tube.
                  Vec3 directionNormal = new Vec3(segmentNormalA);
                  rotateArcMat.transform(directionNormal);
                  directionNormal.normalize();


                  Vec3 radialNormal = new Vec3(directionNormal);

                  // Each bend ring updates ringRef, carrying the radial direction round the bend
                  // without twisting.
                  Vec3 perpendicular2 = radialNormal.cross(ringUp(radialNormal));
                  Mat4 rotateOut = Mat4.axisRotation(perpendicular2, Math.toRadians(90));
                  rotateOut.transform(perpendicular2);
                  perpendicular2.normalize();
                  perpendicular2 = perpendicular2.times(tubeRadius);
                  point.add(perpendicular2);

                  Mat4 rotateMat4 = Mat4.axisRotation(radialNormal, Math.toRadians((double) r / pointsPerRotation * 360));
                  rotateMat4.transform(point);
                  point.add(arcSegmentLocation);

                  GeneratePoint pt = new GeneratePoint();
                  pt.point = point;
                  pt.info = info;
                  pt.lengthIndex = 0;
                  pt.radialIndex = r;
                  pt.count = currCount++;
                  points.addElement(pt);
                  pt.globalIndex = globalPoints.size() + 1;
                  globalPoints.addElement(pt);


                  Vec3 pointInner = new Vec3();
                  Vec3 directionNormalInner = new Vec3(segmentNormalA);
                  rotateArcMat.transform(directionNormalInner);
                  directionNormalInner.normalize();

                  Vec3 radialNormalInner = new Vec3(directionNormalInner);

                  Vec3 perpendicular2Inner = radialNormal.cross(ringUp(radialNormal));
                  Mat4 rotateOutInner = Mat4.axisRotation(perpendicular2Inner, Math.toRadians(90));
                  rotateOutInner.transform(perpendicular2Inner);
                  perpendicular2Inner.normalize();
                  perpendicular2Inner = perpendicular2Inner.times(tubeRadiusInner);
                  pointInner.add(perpendicular2Inner);

                  // Rotate the ring
                  rotateMat4 = Mat4.axisRotation(radialNormalInner, Math.toRadians((double) r / pointsPerRotation * 360));

                  rotateMat4.transform(pointInner);
                  pointInner.add(arcSegmentLocation);
                  GeneratePoint ptInner = new GeneratePoint();
                  ptInner.point = pointInner;
                  ptInner.info = info;
                  ptInner.lengthIndex = 0;
                  ptInner.radialIndex = r;
                  ptInner.count = currCount++;
                  pointsInnerDiameter.addElement(ptInner);
                  ptInner.globalIndex = globalPoints.size() + 1;
                  globalPoints.addElement(ptInner);

                  Vec3 radialCenterInner = new Vec3(arcSegmentLocation);

                }
              }

            }
            //  End Rings
            segmentAccumulation += segmentLength;


          }
          // Add end points
          if(verts.length > 1) {
            // The last ring sits exactly on the final vertex, facing along the last segment
            // (flipped for a two-vertex tube as above).
            Vec3 vertB = new Vec3(verts[verts.length - 2]);
            Vec3 vertC = new Vec3(verts[verts.length - 1]);
            Vec3 segmentNormalC = new Vec3(vertB);
            segmentNormalC.subtract(vertC);
            segmentNormalC.normalize();
            if(verts.length == 2) {
              segmentNormalC = segmentNormalC.times(-1);
            }
            for (int r = 0; r < pointsPerRotation; r++) {
              Vec3 point = new Vec3();
              Vec3 perpendicular = segmentNormalC.cross(ringUp(segmentNormalC));
              Mat4 rotateOut = Mat4.axisRotation(perpendicular, Math.toRadians(90));
              rotateOut.transform(perpendicular);
              perpendicular.normalize();
              perpendicular = perpendicular.times(tubeRadius);
              point.add(perpendicular);

              Mat4 rotateMat4 = Mat4.axisRotation(segmentNormalC, Math.toRadians((double) r / pointsPerRotation * 360));
              rotateMat4.transform(point);
              point.add(vertC);

              GeneratePoint pt = new GeneratePoint();
              pt.point = point;
              pt.info = info;
              pt.lengthIndex = 0;
              pt.radialIndex = r;
              pt.count = currCount++;
              points.addElement(pt);
              pt.globalIndex = globalPoints.size() + 1;
              globalPoints.addElement(pt);

              Vec3 pointInner = new Vec3();
              Vec3 perpendicularInner = segmentNormalC.cross(ringUp(segmentNormalC));
              Mat4 rotateOutInner = Mat4.axisRotation(perpendicularInner, Math.toRadians(90));
              rotateOutInner.transform(perpendicularInner);
              perpendicularInner.normalize();
              perpendicularInner = perpendicularInner.times(tubeRadiusInner);
              pointInner.add(perpendicularInner);

              rotateMat4 = Mat4.axisRotation(segmentNormalC, Math.toRadians((double) r / pointsPerRotation * 360));
              rotateMat4.transform(pointInner);
              pointInner.add(vertC);

              GeneratePoint ptInner = new GeneratePoint();
              ptInner.point = pointInner;
              ptInner.info = info;
              ptInner.lengthIndex = 0;
              ptInner.radialIndex = r;
              ptInner.count = currCount++;
              pointsInnerDiameter.addElement(ptInner);
              ptInner.globalIndex = globalPoints.size() + 1;
              globalPoints.addElement(ptInner);

              Vec3 radialCenter = new Vec3(vertC);

            }
          }

          // Now connect the points into brick cells
          System.out.println("Connect Points.");

          // Joins each ring to the one before it: each outer point from the second ring on forms
          // one brick with its ring neighbour, the two matching points of the previous ring and
          // their inner partners. Rings are joined in list order, so the last straight ring, the
          // bend rings and the next straight ring are joined whatever gap lies between them.
          for (int i = 0; i < points.size(); i++) {
            GeneratePoint point = points.elementAt(i);
            int progress = (int) ((double) i / points.size() * 100);
            progressDialog.setProgress(progress);

            // Connect with previous ring points
            if (i >= 0 + pointsPerRotation) {
              int prevRingIndex = i - pointsPerRotation;
              int prevPointIndex= i-1;
              int prevRingPrevPointIndex= prevRingIndex -1 ;

              // Wrap around at the start of a ring
              if(i % pointsPerRotation == 0){
                // At a ring's first point the neighbour wraps round to the ring's last point.
                // Example: i = 32 uses 47 as its neighbour and 31 on the previous ring.
                prevPointIndex= i + pointsPerRotation - 1;
                prevRingPrevPointIndex += pointsPerRotation;
              }


              if(pointsInnerDiameter.size() > i){
                GeneratePoint previousPoint =  points.elementAt(prevPointIndex);
                GeneratePoint previousRingPoint = points.elementAt(prevRingIndex);
                GeneratePoint previousRingPreviousPoint = points.elementAt(prevRingPrevPointIndex);

                GeneratePoint innerPoint = pointsInnerDiameter.elementAt(i);
                GeneratePoint innerPreviousPoint = pointsInnerDiameter.elementAt(prevPointIndex);
                GeneratePoint innerPreviousRingPoint = pointsInnerDiameter.elementAt(prevRingIndex);
                GeneratePoint innerPreviousRingPreviousPoint = pointsInnerDiameter.elementAt(prevRingPrevPointIndex);

                // Node order: outer current, outer neighbour, previous-ring neighbour and
                // previous-ring match, then the inner points in reverse (previous-ring match,
                // previous-ring neighbour, neighbour, current).
                Vector<GeneratePoint> cellPts = new Vector<GeneratePoint>();
                cellPts.addElement(point);
                cellPts.addElement(previousPoint);
                cellPts.addElement(previousRingPreviousPoint);
                cellPts.addElement(previousRingPoint);
                cellPts.addElement(innerPreviousRingPoint);
                cellPts.addElement(innerPreviousRingPreviousPoint);
                cellPts.addElement(innerPreviousPoint);
                cellPts.addElement(innerPoint);
                if(i > 0) {
                  C3D8Element element = new C3D8Element();
                  element.points = cellPts;
                  element.info = info;
                  // The brick takes its end distance and diameter from its outer current point;
                  // bend and end-ring points keep -1 and 0.
                  element.closestDistToEnd = point.closestDistToEnd;
                  element.tubeDiameter = point.tubeDiameter;
                  globalElements.addElement(element);
                }
              }

              int closestAdjacentIndex = i;
              int closestIndex = -1;
              double closestDistance = 9999999.0;
              int startJ = (int)(((int)((double)i/pointsPerRotation) +1 )  * pointsPerRotation);
              for(int j = startJ; j <  points.size(); j++) {
                GeneratePoint jPoint = points.elementAt(j);
                double dist = point.point.distance(jPoint.point);
                if(dist < closestDistance){
                  closestDistance = dist;
                  closestIndex = j;
                }
              }

            }


          }
        }

      }
    }

    // Disables bricks that overlap bricks of another tube, before anything is drawn or written.
    filterElementCollisions(objects, globalPoints, globalElements);
    solidPoints = globalPoints; solidElements = globalElements;
    for (int i = 0; i < globalElements.size(); i++) {
      C3D8Element element = globalElements.elementAt(i);
      if (element.enabled) {
        // Each enabled brick is drawn as one curve through its eight points, named by its index.
        addCellLine("Cell " + i, element.points, folderInfo, undo);
      }
    }



    // The deck is built by concatenation: begin, title, units, material, property, nodes, bricks,
    // constraint, load.
    content += "/BEGIN\n";
    content += "Arma Design Studio - Project\n";
    content += "\n";
    content += "/TITLE\n";
    content += "Arma Design Studio - Project\n\n";
    content += "/UNIT/1\n";
    content += "1.0 1.0 1.0 1.0 1.0 1.0\n\n";
    content += "/MAT/LAW1/1\n";
    content += "Steel\n";
    // Fixed material values are written; the prompt's material entries do not reach this path.
    content += "7850.0 2.1E11 0.3\n\n";
    content += "/PROP/SOLID/1\n";
    content += "Steel prop\n";
    content += "1 1\n";
    content += "/NODE/1\n";

    // Node rows use globalIndex and coordinates rounded by scene.roundThree, in scene units.
    for (int i = 0; i < globalPoints.size(); i++) {
      GeneratePoint point = globalPoints.elementAt(i);
      content += point.globalIndex + " " + scene.roundThree(point.point.x) + " " + scene.roundThree(point.point.y) + " " + scene.roundThree(point.point.z) + "\n";
    }

    content += "\n";
    content += "/BRICK/SOLID/1\n";

    // Brick IDs are index + 1, so disabled bricks leave gaps. getIndex scans the whole point list
    // for each of the eight nodes.
    for (int i = 0; i < globalElements.size(); i++) {
      C3D8Element element = globalElements.elementAt(i);
      if (element.enabled) {
        int aIndex = getIndex(globalPoints, element.points.elementAt(0));
        int bIndex = getIndex(globalPoints, element.points.elementAt(1));
        int cIndex = getIndex(globalPoints, element.points.elementAt(2));
        int dIndex = getIndex(globalPoints, element.points.elementAt(3));
        int eIndex = getIndex(globalPoints, element.points.elementAt(4));
        int fIndex = getIndex(globalPoints, element.points.elementAt(5));
        int gIndex = getIndex(globalPoints, element.points.elementAt(6));
        int hIndex = getIndex(globalPoints, element.points.elementAt(7));

        content += (i + 1) + " " + aIndex + " " + bIndex + " " + cIndex + " " + dIndex + " " + eIndex + " " + fIndex + " " + gIndex + " " + hIndex + "\n";
      }
    }

    content += "\n";

    // Fixed base
    int fixedIndex = getLowestPoint(globalPoints) + 1;
    // The lowest point (smallest Y) becomes the fixed node; its 0-based index + 1 is its node ID,
    // and the -1 of an empty list becomes 0.
    content += "/BCS/1\n";
    content += "Fixed base\n";
    content += fixedIndex + "\n";
    content += "/BC/1\n"  ;
    content += fixedIndex + " 123 0.0\n";

    // Load (top face)
    int loadIndex = getLeftPoint(globalPoints) + 1;
    // The load node is the point with the smallest X.
    content += "/LOAD/P1\n";
    content += "Top face force\n";
    content += loadIndex + "\n";
    content += "/FORCE/1\n";
    content += loadIndex + " 3 1000.0  ! Node 7, dir Z (3), 1000 N\n";

    content += "/END\n";

    System.out.println("Generate Mesh Done");


    window.updateImage();
    window.updateTree();

    return content;
  }


  /**
   * Index of the point with the smallest Y, the first one on ties; -1 if no point lies below 9999.
   */
  public int getLowestPoint(Vector<GeneratePoint> points) {
    int index = -1;
    double minHeight = 9999;
    for (int i = 0; i < points.size(); i++) {
      GeneratePoint gp = points.elementAt(i);
      if (gp.point.y < minHeight) {
        index = i;
        minHeight = gp.point.y;
      }
    }

    return index;
  }

  /**
   * Index of the point with the smallest X, the first one on ties; -1 if no point lies below 9999.
   */
  public int getLeftPoint(Vector<GeneratePoint> points) {
    int index = -1;
    double minX = 9999;
    for (int i = 0; i < points.size(); i++) {
      GeneratePoint gp = points.elementAt(i);
      if (gp.point.x < minX) {
        index = i;
        minX = gp.point.x;
      }
    }

    return index;
  }

  public void getPlateGeometry() {

  }

  /**
   * Matches by identity and returns the match's globalIndex, or -1; since globalIndex is position
   * + 1, this is the point's position plus one.
   */
  public int getIndex(Vector<GeneratePoint> points, GeneratePoint point) {
    int index = -1;
    for (int i = 0; i < points.size(); i++) {
      GeneratePoint gp = points.elementAt(i);
      if (point == gp) {
        index = gp.globalIndex;
      }
    }

    return index;
  }

  /**
   * Finds the centre of a bend of radius R at corner B between BA and BC, where θ is the angle at
   * B. The tangent points lie R·cot(θ/2) from B along each leg, and the centre lies R / sin(θ/2)
   * from B along the bisector. Example: θ = 90° and R = 50 give tangent points 50 from B and a
   * centre 70.71 from B.
   */
  public Vec3 getArcCenter(Vec3 vertA, Vec3 vertB, Vec3 vertC, double bendRadius) {
    Vec3 vertA_ = new Vec3(vertA), vertB_ = new Vec3(vertB), vertC_ = new Vec3(vertC);
    vertA_.subtract(vertB_);
    vertC_.subtract(vertB_);
    double angle = vertA_.getAngle(vertC_);

    // Arc Center Calculation - Triangle rotation
    double segmentAngle2 = angle;
    double appliedBendRadius = bendRadius;
    Vec3 arcCenter1 = new Vec3();
    // A NaN angle is treated as a straight 180°.
    if (Double.isNaN(segmentAngle2)) {
      segmentAngle2 = Math.toRadians(180);
    }
    double halfAngle = (segmentAngle2 / 2);

    double triangleAngleA = 90;
    double triangleAngleB = Math.toDegrees(segmentAngle2) / 2;
    double triangleAngleC = 90 - Math.toDegrees(segmentAngle2) / 2;
    double triangleLengthB = appliedBendRadius;
    // Law of sines in the right triangle of B, a tangent point and the centre: C is the tangent
    // distance, and A is the distance from B to the centre.
    double triangleLengthC = (triangleLengthB * Math.sin(Math.toRadians(triangleAngleC)) / Math.sin(Math.toRadians(triangleAngleB)));
    double triangleLengthA = (triangleLengthB * Math.sin(Math.toRadians(triangleAngleA)) / Math.sin(Math.toRadians(triangleAngleB)));
    double distanceShift = triangleLengthC;
    double abDistance = vertA.distance(vertB);
    double abScaleFactor = distanceShift / abDistance;
    Vec3 abScaledSegment = new Vec3(vertA);
    abScaledSegment.subtract(vertB);
    abScaledSegment = abScaledSegment.times(abScaleFactor);
    Vec3 aPoint = new Vec3(abScaledSegment);
    aPoint.add(vertB);

    double cbDistance = vertC.distance(vertB);
    double cbScaleFactor = distanceShift / cbDistance;
    Vec3 cbScaledSegment = new Vec3(vertC);
    cbScaledSegment.subtract(vertB);
    cbScaledSegment = cbScaledSegment.times(cbScaleFactor);
    Vec3 cPoint = new Vec3(cbScaledSegment);
    cPoint.add(vertB);

    // Angle based estimate of the arc centre (not used for the result)
    Vec3 arcCentre = new Vec3();
    Vec3 vertAX = new Vec3(vertA);
    Vec3 vertCX = new Vec3(vertC);
    vertAX.subtract(vertCX);
    vertCX = new Vec3(0, 0.1, 0);
    double acAngleZ = vertCX.getAngleZ(vertAX);
    double halfACAngleZ = acAngleZ / 2;
    double pitch = halfAngle + halfACAngleZ;
    double yaw = halfAngle + halfACAngleZ;
    arcCentre.x = vertB.x + appliedBendRadius * Math.sin(yaw) * Math.cos(pitch);
    arcCentre.y = vertB.y + appliedBendRadius * Math.sin(pitch);
    arcCentre.z = vertB.z + appliedBendRadius * Math.cos(yaw) * Math.cos(pitch);

    // Shift from vertex B along the direction of the tangent points' midpoint
    double distanceShift2 = triangleLengthA - appliedBendRadius;
    // The midpoint of the tangent points lies on the bisector, so the direction from B toward it
    // leads to the centre.
    Vec3 arcCenter2 = aPoint.midPoint(cPoint);
    double dist = arcCenter2.distance(vertB);
    // A zero distance is nudged so that the division below stays finite.
    if(dist == 0){
      dist = 0.00000001;
    }

    // First step: a point A - R from B toward the midpoint, 20.71 in the 90° example.
    double scale = distanceShift2/dist;

    arcCenter2 = arcCenter2.minus(vertB);
    arcCenter2 = arcCenter2.times(scale);
    arcCenter2.add(vertB);

    // Continue in the same direction by the bend radius to reach the arc centre
    Vec3 centrePoint = new Vec3(arcCenter2);
    Vec3 centreDirection = new Vec3(arcCenter2);
    centreDirection.subtract(vertB);
    // Second step: R further in the same direction, giving A in total from B.
    double centreScale = bendRadius / vertB.distance(arcCenter2);
    centrePoint.x += centreDirection.x * centreScale;
    centrePoint.y += centreDirection.y * centreScale;
    centrePoint.z += centreDirection.z * centreScale;

    return centrePoint;
  }

  /**
   * Angle at B between BA and BC; the caller converts it with Math.toDegrees, so it is in radians.
   */
  public double getAngle(Vec3 vertA, Vec3 vertB, Vec3 vertC) {
    Vec3 vertA_ = new Vec3(vertA), vertB_ = new Vec3(vertB), vertC_ = new Vec3(vertC);
    vertA_.subtract(vertB_);
    vertC_.subtract(vertB_);
    double angle = vertA_.getAngle(vertC_);

    return angle;
  }

  /**
   * For the first selected tube, adds two short lines per corner across the tube wall, from the
   * inner to the outer radius, marking the computed start and end of each bend. They become
   * children of the tube and are recorded in one undo record.
   */
  public void addReferenceMarker() {
    LayoutModeling layout = new LayoutModeling();
    Scene scene = window.getScene();
    double gridSize = scene.getScale();
    int[] sel = scene.getSelection();
    // Nothing happens when no object is selected; only the first selection is used.
    if (sel.length > 0) {
      UndoRecord undo = new UndoRecord(window, false);

      boolean bendRadiusCompensation = true;
      ObjectInfo info = scene.getObject(sel[0]);
      Object co = info.getObject();

      if (co instanceof ArcObject) {

        ArcObject arc = (ArcObject) co;
        double arcDiameter = arc.getTubeDiameter();
        double arcWallThickness = arc.getTubeWall();
        double bendRadius = ((ArcObject) co).getBendRadius(bendRadiusCompensation, false);

        BoundingBox arcBounds = info.getTranslatedBounds();
        Vec3 arcCenter = arcBounds.getCenter();
        CoordinateSystem arcObjectCS = layout.getCoords(info);
        Mesh mesh = (Mesh) arc;
        Vec3[] verts = mesh.getVertexPositions();
        double closestMidSectionDistance = 99999;
        Vec3 closestMidSectionVec = arcCenter;

        Vector<Double> arcLengthSegments = arc.getArcSegmentLength(bendRadiusCompensation, false);
        Vector<Double> segmentOffsets = arc.getArcSegmentStraightOffsets(bendRadiusCompensation, false);
        // Transform all points into real world co-ordinates
        for (int i = 0; i < verts.length; i++) {
          Vec3 vertA = new Vec3(verts[i]);
          Mat4 mat4 = arcObjectCS.duplicate().fromLocal();
          mat4.transform(vertA);
          verts[i] = vertA;
        }

        // Each corner is at verts[i - 1], between the segment from verts[i - 2] and the segment to
        // verts[i].
        for (int i = 2; i < verts.length; i++) {
          Vec3 vertA = new Vec3(verts[i - 2]);
          Vec3 vertB = new Vec3(verts[i - 1]);
          Vec3 vertC = new Vec3(verts[i - 0]);
          Vec3 segmentNormalA = new Vec3(vertA);
          segmentNormalA.subtract(vertB);
          segmentNormalA.normalize();

          Vec3 segmentNormalC = new Vec3(vertB);
          segmentNormalC.subtract(vertC);
          segmentNormalC.normalize();

          double angleA = segmentNormalA.getAngle(segmentNormalC);
          // The marker lines run along the bend plane's normal.
          Vec3 perpendicular = segmentNormalA.cross(segmentNormalC);
          perpendicular.normalize();

          double compensation = 0;
          if (i > 1 && i <= segmentOffsets.size() ) {
            compensation = segmentOffsets.elementAt(i - 2);
          }

          double compensation2 = 0;
          if (i > 1 && i <= segmentOffsets.size() - 0 ) {
            compensation2 = segmentOffsets.elementAt(i - 1);
          }

          double gantryPosition = 0;
          // Start marker distance from A toward B: the middle entry of this corner's group of
          // three, plus the entry before it for corners after the first, plus the straight offset.
          int rangeIndex = (i - 2) * 3 + 1;
          if (rangeIndex < arcLengthSegments.size()) {
            gantryPosition = arcLengthSegments.elementAt(rangeIndex);

            if (i - 2 > 0) {
              gantryPosition += arcLengthSegments.elementAt(rangeIndex - 1);
            }

            gantryPosition = gantryPosition + compensation;
          }

          // -1 means no end marker for this corner.
          double gantryPosition2 = -1;
          // End marker distance from B toward C: the first entry of the next corner's group, plus
          // that vertex's straight offset.
          int rangeIndex2 = (i - 1) * 3;
          if (rangeIndex2 < arcLengthSegments.size()) {
            gantryPosition2 = arcLengthSegments.elementAt(rangeIndex2 - 0);
            gantryPosition2 = gantryPosition2 + compensation2;
          }

          // Negated because segmentNormalA points from B to A.
          Vec3 markerCentre = new Vec3(segmentNormalA);
          markerCentre = markerCentre.times(-1);
          markerCentre = markerCentre.times(gantryPosition);
          markerCentre.add(vertA);

          Vec3 markerOutreach = new Vec3(perpendicular);
          markerOutreach = markerOutreach.times(arcDiameter / 2);
          markerOutreach.add(markerCentre);

          Vec3 markerOutreachEnd = new Vec3(perpendicular);
          markerOutreachEnd = markerOutreachEnd.times(arcDiameter / 2 - arcWallThickness);
          markerOutreachEnd.add(markerCentre);

          Vec3 perpRA = new Vec3(markerOutreachEnd);
          Vec3 perpRB = new Vec3(markerOutreach);
          addMarkerLine("Marker Start " + (i - 1), perpRA, perpRB, info, undo);


          if (gantryPosition2 != -1) {
            Vec3 markerCentre2 = new Vec3(segmentNormalC);
            markerCentre2 = markerCentre2.times(-1);
            markerCentre2 = markerCentre2.times(gantryPosition2);
            markerCentre2.add(vertB);

            Vec3 markerOutreach2 = new Vec3(perpendicular);
            markerOutreach2 = markerOutreach2.times(arcDiameter / 2);
            markerOutreach2.add(markerCentre2);

            Vec3 markerOutreachEnd1 = new Vec3(perpendicular);
            markerOutreachEnd1 = markerOutreachEnd1.times(arcDiameter / 2 - arcWallThickness);
            markerOutreachEnd1.add(markerCentre2);

            Vec3 perpRA1 = new Vec3(markerOutreachEnd1);
            Vec3 perpRB1 = new Vec3(markerOutreach2);
            addMarkerLine("Marker End " + (i - 1), perpRA1, perpRB1, info, undo);
          }
        }

        // Only reached for arc selections; the undo record is set once, after all markers.
        window.setUndoRecord(undo);
      }

      window.updateImage();
      window.updateTree();
    }
  }

  /**
   * Straight two-point curve (both smoothness values 0) from a to b, added as the last child of
   * parent.
   */
  public void addMarkerLine(String name, Vec3 a, Vec3 b, ObjectInfo parent, UndoRecord undo) {
    Vec3[] markerCurvePoints = new Vec3[2];
    float[] smoothness = new float[2];

    markerCurvePoints[0] = a;
    markerCurvePoints[1] = b;
    smoothness[0] = 0f;
    smoothness[1] = 0f;

    Curve markerCurve = new Curve(markerCurvePoints, smoothness, 0, true);
    CoordinateSystem cs = new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy());
    ObjectInfo markerInfo = new ObjectInfo(markerCurve, cs, name);
    markerInfo.setReplicateEnabled(false);
    window.addObject(markerInfo, undo);
    markerInfo.setParent(parent);
    parent.addChild(markerInfo, parent.getChildren().length);
  }

  /**
   * Like addMarkerLine, but as an ArcObject of type 500, the type both exporters skip, and added
   * through addObjectFast.
   */
  public ObjectInfo addArcLine(String name, Vec3 a, Vec3 b, ObjectInfo parent, UndoRecord undo) {
    Vec3[] markerCurvePoints = new Vec3[2];
    float[] smoothness = new float[2];

    markerCurvePoints[0] = a;
    markerCurvePoints[1] = b;
    smoothness[0] = 0f;
    smoothness[1] = 0f;

    ArcObject markerCurve = new ArcObject(markerCurvePoints, smoothness, 0, true);
    CoordinateSystem cs = new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy());
    ObjectInfo markerInfo = new ObjectInfo(markerCurve, cs, name);
    markerInfo.setReplicateEnabled(false);
    markerInfo.setType(500);
    window.addObjectFast(markerInfo, undo);
    markerInfo.setParent(parent);
    parent.addChild(markerInfo, parent.getChildren().length);

    return markerInfo;
  }

  /**
   * One curve through a brick's points in element order, added as the last child of parent.
   */
  public ObjectInfo addCellLine(String name, Vector<GeneratePoint> points, ObjectInfo parent, UndoRecord undo) {
    Vec3[] markerCurvePoints = new Vec3[points.size()];
    float[] smoothness = new float[points.size()];

    for (int i = 0; i < points.size(); i++) {
      markerCurvePoints[i] = points.elementAt(i).point;
      smoothness[i] = 0f;
    }

    Curve markerCurve = new Curve(markerCurvePoints, smoothness, 0, true);
    CoordinateSystem cs = new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy());
    ObjectInfo markerInfo = new ObjectInfo(markerCurve, cs, name);
    markerInfo.setReplicateEnabled(false);
    window.addObject(markerInfo, undo);
    markerInfo.setParent(parent);
    parent.addChild(markerInfo, parent.getChildren().length);

    return markerInfo;
  }

  /**
   * Compares every brick with every other by cached bounds: a pair from different objects overlaps
   * when their boxes intersect and their centres are closer than 0.3. A brick ranks low when its
   * end distance is under its diameter / 1.5, which includes the -1 of bend and end-ring bricks.
   */
  public boolean filterElementCollisions(Vector<ObjectInfo> objects, Vector<GeneratePoint> globalPoints,
                                         Vector<C3D8Element> globalElements) {
    boolean in = false;

    LayoutModeling layout = new LayoutModeling();
    Scene scene = window.getScene();

    for (int i = 0; i < globalElements.size(); i++) {
      C3D8Element currElement = globalElements.elementAt(i);
      BoundingBox currBounds = currElement.getBounds();
      Vec3 currBoundsCenter = currBounds.getCenter();
      // All ordered pairs are visited, including bricks already disabled.
      for (int j = 0; j < globalElements.size(); j++) {

        if (i != j) {
          C3D8Element compareElement = globalElements.elementAt(j);
          BoundingBox compareBounds = compareElement.getBounds();
          Vec3 compareBoundsCenter = compareBounds.getCenter();

          boolean currIsLowPriority = false;
          if(currElement.closestDistToEnd < currElement.tubeDiameter / 1.5){
            currIsLowPriority = true;
          }

          boolean compIsLowPriority = false;
          if(compareElement.closestDistToEnd < compareElement.tubeDiameter / 1.5){
            compIsLowPriority = true;
          }

          double seperation = currBoundsCenter.distance(compareBoundsCenter);

          // Disable overlapping elements of different objects
          if (currBounds.intersects(compareBounds) && seperation < 0.3
                  && currElement.info.getId() != compareElement.info.getId()) {

              // Either branch disables compareElement; since each pair is met in both orders,
              // every brick that overlaps a brick of another object ends up disabled.
              if (currIsLowPriority == false && compIsLowPriority == true) {
                compareElement.enabled = false;
              } else {
                  compareElement.enabled = false;
              }

              if (compIsLowPriority == false) {
                  currElement.enabled = false;
              }

              if (currIsLowPriority == false && compIsLowPriority == false) {
                  Vector<GeneratePoint> points = currElement.points;
              }


          }
        }
      }
    }
    in = true;

    return in;
  }
  
  /**
   * Run the Docker solver for Radioss
   */
  private void runDockerSolver(String exportDir, String baseName, int threads) {
    // Opens the execution dialog and, on its own thread, checks Docker, makes sure the solver
    // image exists, runs the container through the platform shell with the export folder mounted,
    // and streams its output to the dialog. Success is reported only on exit code 0.
    System.out.println(" exportDir: " + exportDir);
    
    // Create and show the Docker execution dialog
    final DockerExecutionDialog dialog = new DockerExecutionDialog(window);
    
    // Show the dialog (non-modal)
    SwingUtilities.invokeLater(() -> dialog.setVisible(true));
    
    new Thread(() -> {
      boolean success = false;
      Process currentProcess = null;
      
      try {
        // Check if Docker is available
        dialog.setPhase(DockerExecutionDialog.Phase.CHECKING_DOCKER);
        dialog.appendInfo("Checking Docker installation...");
        
        // Each failed step reports, marks the dialog complete and returns; the finally block then
        // marks it complete again with the same failure.
        if (!isDockerAvailable()) {
          dialog.appendError("Docker is not available on this system. Please install Docker to run the solver.");
          dialog.setComplete(false);
          return;
        }
        
        dialog.appendLog("Docker is available.\n");
        
        // Check/build Docker image
        dialog.setPhase(DockerExecutionDialog.Phase.BUILDING_IMAGE);
        dialog.appendInfo("Checking for OpenRadioss Docker image...");
        
        if (!checkAndBuildDockerImage(dialog, exportDir, threads)) {
          dialog.appendError("Failed to build Docker image for OpenRadioss.");
          dialog.setComplete(false);
          return;
        }
        
        dialog.appendLog("Docker image built successfully.");
        
        // Start container
        dialog.setPhase(DockerExecutionDialog.Phase.STARTING_CONTAINER);
        dialog.appendInfo("Preparing Docker container...");
        
        // Build the Docker command  
        String dockerCommand = buildDockerRunCommand(exportDir, baseName, threads);
        
        dialog.appendLog("Docker command: " + dockerCommand + "\n");
        
        // Run through shell
        ProcessBuilder pb = new ProcessBuilder();
        // The command is one string, so it runs through cmd.exe on Windows and sh elsewhere; the
        // arguments inside it were quoted by quoteShellArgument.
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
          pb.command("cmd.exe", "/c", dockerCommand);
        } else {
          pb.command("sh", "-c", dockerCommand);  
        }
        
        // Set working directory (though docker uses -v path mapping instead)
        pb.directory(new File(exportDir));
        // The shell finds the same docker command DockerUtil resolved (a setting or a known folder).
        String cli = DockerUtil.resolveDockerCli();
        // Prepends the resolved Docker CLI's folder to PATH, so the shell's plain "docker" finds
        // the same program.
        if (cli != null && new File(cli).getParent() != null) pb.environment().put("PATH", new File(cli).getParent() + File.pathSeparator + System.getenv("PATH"));
        
        dialog.appendInfo("Starting Docker container...");
        
        // Start the process
        currentProcess = pb.start();
        
        // Stream output to GUI console
        dialog.streamProcessOutput(currentProcess);
        
        // Create log file
        File logFile = new File(exportDir, "container_run.log");
        // Appends a start header and the command to container_run.log in the export folder; only
        // these lines are written here.
        try (FileWriter logWriter = new FileWriter(logFile, true)) {
          logWriter.write("=== Docker Execution Started at " + new Date() + " ===\n");
          logWriter.write("Command: " + dockerCommand + "\n");
        }
        
        // Wait for completion
        int exitCode = currentProcess.waitFor();
        
        // Only exit code 0 counts as success.
        if (exitCode == 0) {
          dialog.appendLog("\nDocker solver completed with exit code: 0\n");
          success = true;
        } else {
          dialog.appendError("Docker solver failed with exit code: " + exitCode);
          success = false;
        }
        
      } catch (InterruptedException e) {
        dialog.appendError("Docker execution was interrupted: " + e.getMessage());
        if (currentProcess != null) {
          // An interrupted wait kills the container process.
          currentProcess.destroyForcibly();
        }
      } catch (Exception e) {
        dialog.appendError("Error running Docker solver: " + e.getMessage());
        e.printStackTrace();
      } finally {
        dialog.setComplete(success);
      }
    }).start();
  }
  
  /**
   * Check if Docker is available on the system
   */
  private boolean isDockerAvailable() {
    // Needs both a CLI path and a running daemon; the daemon is queried twice, once for the log
    // line.
    String docker = DockerChecks.getDockerCliPath();
    if (docker != null) {   
      System.out.println("Docker CLI found at: " + docker);
      System.out.println("Daemon up? " + DockerChecks.isDockerDaemonAvailable());
      if (DockerChecks.isDockerDaemonAvailable()) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Check if the OpenRadioss Docker image exists and build it if needed.
   * Returns true if successful, false otherwise
   */
  private boolean checkAndBuildDockerImage(DockerExecutionDialog dialog, String exportDir, int threads) {
    // Resolves the CLI, waits for the daemon with a limit of 60, then builds the image from the
    // openradioss-runner folder only if it is missing. Returns false, with a dialog error, at the
    // first failure.
    try {
      // This tag must match the image named in buildDockerCommandString, or the run would not use
      // the image built here.
      String imageName = "openradioss-runner:smp-local";

      dialog.appendInfo("[INFO] Checking Docker installation...\n");
      String docker = DockerUtil.resolveDockerCli();
      if (docker == null) {
        dialog.appendError("Docker CLI not found. Install Docker Desktop (macOS) or Docker Engine.");
        return false;
      }
      dialog.appendLog("Docker is available.\n");

      dialog.appendInfo("[INFO] Checking Docker daemon...\n");
      if (!DockerUtil.waitForDaemon(docker, 60, dialog::appendInfo)) {
        dialog.appendError("Docker daemon not responding. Start Docker Desktop and try again.");
        return false;
      }

      // ---------------------------------------
      // Build native image
      // ---------------------------------------
      dialog.appendInfo("[INFO] Checking for OpenRadioss Docker image...\n");
      if (!DockerUtil.imageExists(docker, imageName)) {
        String dockerDir = findDockerfilePath();
        if (dockerDir == null) {
          dialog.appendError("Could not find openradioss-runner directory with Dockerfile.");
          return false;
        }

        dialog.appendLog("Building from: " + dockerDir + "\n");

        // Build output lines are passed to the dialog through appendLog.
        int buildCode = DockerUtil.buildImage(
                docker,
                dockerDir,
                imageName,
                true,
                dialog::appendLog // forward output lines into dialog
        );

        if (buildCode != 0) {
          dialog.appendError("Docker build failed with exit code: " + buildCode);
          return false;
        }
        dialog.appendLog("Docker image built successfully.\n");
      } else {
        dialog.appendLog("Docker image " + imageName + " already exists.\n");
      }

      // The solver itself runs once, from runDockerSolver, on the exported model.
      return true;

    } catch (Exception e) {
      dialog.appendError("Error checking/building/running Docker image: " + e.getMessage());
      e.printStackTrace();
      return false;
    }
  }
  
  /**
   * Find the path to the openradioss-runner Dockerfile
   */
  private String findDockerfilePath() {
    // Try relative to current working directory
    File dockerDir = new File("openradioss-runner");
    // Looks for an openradioss-runner folder holding a Dockerfile: first in the working directory,
    // then beside the code's location, then in the working directory's parent. Returns its
    // absolute path, or null.
    if (dockerDir.exists() && dockerDir.isDirectory()) {
      File dockerfile = new File(dockerDir, "Dockerfile");
      if (dockerfile.exists()) {
        return dockerDir.getAbsolutePath();
      }
    }
    
    // Try relative to JAR location
    try {
      // The code-source location is the JAR, or the classes folder when run unpacked; its parent
      // folder is searched, and errors here fall through to the next place.
      String jarPath = getClass().getProtectionDomain()
                                .getCodeSource()
                                .getLocation()
                                .toURI()
                                .getPath();
      File jarDir = new File(jarPath).getParentFile();
      dockerDir = new File(jarDir, "openradioss-runner");
      if (dockerDir.exists() && dockerDir.isDirectory()) {
        File dockerfile = new File(dockerDir, "Dockerfile");
        if (dockerfile.exists()) {
          return dockerDir.getAbsolutePath();
        }
      }
    } catch (Exception e) {
      // Ignore, will try other methods
    }
    
    // Try one level up from the working directory
    dockerDir = new File("../openradioss-runner");
    if (dockerDir.exists() && dockerDir.isDirectory()) {
      File dockerfile = new File(dockerDir, "Dockerfile");
      if (dockerfile.exists()) {
        return dockerDir.getAbsolutePath();
      }
    }
    
    return null;
  }
  
  /**
   * Build the complete Docker run command for OpenRadioss execution
   * 
   * @param exportDir The directory containing the exported Radioss files
   * @param baseName The base name of the model (e.g., "model_beam", "model_solid")
   * @param threads Number of CPU threads for Docker container
   * @return Complete Docker run command as a string
   */
  private String buildDockerRunCommand(String exportDir, String baseName, int threads) {
    // Step 1: Extract model name from baseName
    String modelName = extractModelName(baseName);
    
    // Step 2: Generate container name
    String containerName = generateContainerName();
    
    // Step 3: Normalize paths for Docker
    String dockerVolumePath = normalizePathForDocker(exportDir);
    
    // Step 4: Build the command string
    return buildDockerCommandString(dockerVolumePath, containerName, modelName, threads);
  }
  
  /**
   * Extract model name from baseName
   * Example: "SG1_beam" → "SG1"
   */
  private String extractModelName(String baseName) {
    // Remove "_beam" or "_solid" suffix if present
    if (baseName.endsWith("_beam")) {
      // Strips one trailing "_beam" or "_solid"; for example, "Frame_solid_solid" gives
      // "Frame_solid". Other names are returned unchanged.
      return baseName.substring(0, baseName.lastIndexOf("_beam"));
    } else if (baseName.endsWith("_solid")) {
      return baseName.substring(0, baseName.lastIndexOf("_solid"));
    }
    return baseName;
  }
  
  /**
   * Generate a unique container name with timestamp
   * Format: "openradioss-{epoch_seconds}"
   */
  private String generateContainerName() {
    // Seconds since the epoch, so names differ between runs started in different seconds.
    long timestamp = System.currentTimeMillis() / 1000;
    return String.format("openradioss-%d", timestamp);
  }
  
  /**
   * Normalize path for Docker volume mounting
   * Handles Windows paths (converting C:\... to /c/...)
   */
  private String normalizePathForDocker(String path) {
    // First convert backslashes to forward slashes (needed for Windows paths)
    String normalizedPath = path.replace('\\', '/');
    
    // Handle Windows paths (convert C:/path to /c/path)
    if (isWindowsSystem() && normalizedPath.matches("^[A-Za-z]:.*")) {
      // Convert drive letter to lowercase
      char driveLetter = Character.toLowerCase(normalizedPath.charAt(0));
      // Example on Windows: "D:\work\Frame\Radioss" becomes "/d/work/Frame/Radioss"; elsewhere
      // only the backslashes are changed.
      normalizedPath = "/" + driveLetter + normalizedPath.substring(2);
    }
    
    return normalizedPath;
  }
  
  /**
   * Check if running on Windows
   */
  private boolean isWindowsSystem() {
    return System.getProperty("os.name").toLowerCase().contains("win");
  }
  
  /**
   * Build the complete Docker command string
   */
  private String buildDockerCommandString(String volumePath, String containerName, 
                                          String modelName, int threads) {
    // Example for 4 threads, model "Frame" and folder /d/work: docker run --rm --name
    // openradioss-<seconds> --network none --cpus 4 -e OMP_NUM_THREADS=4 -e STAGED_IO=1 -e
    // IN_DIR=/in -e OUT_DIR=/out -v '/d/work:/work:rw' -w /work openradioss-runner:smp-local
    // 'Frame' -nt 4 --post both. The container is removed on exit, has no network, and mounts the
    // export folder read-write as /work.
    StringBuilder cmd = new StringBuilder("docker run --rm");
    
    // Container name
    cmd.append(" --name ").append(containerName);
    
    // Network configuration
    cmd.append(" --network none");
    
    // CPU configuration
    cmd.append(" --cpus ").append(threads);
    // The thread count sets the CPU limit, the OpenMP threads and the solver's -nt alike.
    cmd.append(" -e OMP_NUM_THREADS=").append(threads);
    
    // Staged I/O pipeline
    cmd.append(" -e STAGED_IO=1");
    cmd.append(" -e IN_DIR=/in");
    cmd.append(" -e OUT_DIR=/out");    
    // Volume mounting
    cmd.append(" -v ").append(quoteShellArgument(volumePath + ":/work:rw"));
    cmd.append(" -w /work");
    
    // Docker image
    cmd.append(" openradioss-runner:smp-local");
    
    // Solver arguments
    cmd.append(" ").append(quoteShellArgument(modelName));
    cmd.append(" -nt ").append(threads);
    cmd.append(" --post both");
    
    return cmd.toString();
  }

  /**
   * Quote a single argument so the shell passes it through literally
   */
  private String quoteShellArgument(String value) {
    // On Windows the value is wrapped in double quotes, with any inner double quotes removed.
    if (isWindowsSystem()) {
      return "\"" + value.replace("\"", "") + "\"";
    }
    // Elsewhere the value is single-quoted, and each ' becomes '\'', so it's becomes 'it'\''s'.
    return "'" + value.replace("'", "'\\''") + "'";
  }
}
