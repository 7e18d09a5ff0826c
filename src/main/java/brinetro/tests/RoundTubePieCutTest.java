/*
 * Runs an integration test of pie-cut notching on bent round tubes inside a live editor window,
 * returning a TestResult tree and appending failure details to a shared report. The run method
 * builds a two-bend tube, applies NotchBentTubeAsPieCuts, and checks child typing, count, names,
 * point counts, per-wedge angles and their sum against the bend. It then exports one 90-degree
 * bend to unrolled GCode, checking notch spacing, symmetry and the written file, and finally
 * sweeps thirty single-bend tubes from 3 to 90 degrees. Checks made through addCondition mark the
 * whole result failed whenever their condition is false.
 */
package brinetro.tests;

import brinetro.ADSWindow;
import brinetro.BrineTro;
import brinetro.ExportTubeNotchGCode;
import brinetro.ExportTubeNotchGCode.UnrolledNotch;
import brinetro.NotchBentTubeAsPieCuts;
import brinetro.Scene;
import brinetro.UndoRecord;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;
import brinetro.object.ToolPath;
import brinetro.ui.ProgressDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class RoundTubePieCutTest {
   
   /**
    * When true, the window stays open after the run unless the Tests harness forces test windows
    * closed.
    */
   private static final boolean KEEP_WINDOW_OPEN_FOR_INSPECTION = true;
   /**
    * Pie-cut children expected on the four-vertex tube in run: two 90-degree bends, each falling
    * in the 10-cut bucket of getExpectedPieCutCountForAngle, gives 2 × 10 = 20.
    */
   private static final int EXPECTED_CUT_COUNT = 20;
   /**
    * Vertex count each pie-cut ToolPath must have; being even and at least 6, it lets
    * extractPieCutWedgeAngleDegrees split the profile into two 34-point halves.
    */
   private static final int EXPECTED_POINTS_PER_CUT = 68;
   /**
    * Step between bend angles in the sweep; with the 90-degree maximum this gives 90 / 3 = 30
    * tubes, angles 3, 6, ... 90.
    */
   private static final int BEND_TEST_ANGLE_INCREMENT_DEGREES = 3;
   private static final int BEND_TEST_MAX_ANGLE_DEGREES = 90;
   /**
    * Length of each straight leg of a sweep tube, so the bend vertex sits 18 units from the start
    * and the end leg is 18 units long.
    */
   private static final double BEND_TEST_SEGMENT_LENGTH = 18.0;
   /**
    * Vertical gap between sweep tubes so each angle gets its own row; row y = -18 + row_index ×
    * 22.
    */
   private static final double BEND_TEST_ROW_SPACING = 22.0;
   private static final double BEND_TEST_START_X = 16.0;
   private static final double BEND_TEST_START_Y = -18.0;
   /**
    * Allowed error, in degrees, between one measured wedge and the expected slice angle.
    */
   private static final double PIE_CUT_WEDGE_ANGLE_TOLERANCE_DEGREES = 0.05;
   /**
    * The first constant bounds the summed wedge angles against the summed bend deflection, which
    * accumulates the error of every wedge; the second is reused as a length tolerance for GCode
    * positions, as a degree tolerance for sweep bend angles and as the minimum profile extent.
    */
   private static final double PIE_CUT_TOTAL_ANGLE_TOLERANCE_DEGREES = 0.5;   private static final double GCODE_POSITION_TOLERANCE = 0.01;
   /**
    * Allowed difference between successive pie-cut center gaps in the unrolled export.
    */
   private static final double GCODE_SPACING_TOLERANCE = 0.01;

   
   /**
    * Builds a fixture folder under path, runs every sub-test against one window and scene, then
    * saves the scene. Failures of the two fixture-creation checks return early; all other failures
    * are recorded and the run continues, so one run reports every problem. The finally block runs
    * even when a check throws, so the window is either closed or reported as left open.
    */
   public TestResult run(Tests tests, String path, StringBuilder report) throws Exception {
      TestResult result = new TestResult("Round Tube Pie Cut Test", true);     
      
      ADSWindow window = tests.newWindow();
      Scene scene = window.getScene();
      // The scene directory set here is also where validatePieCutGCodeFile looks for the exported
      // file, so it must be set before the export sub-test runs.
      String round_tube_pie_cut_test_path = path + System.getProperty("file.separator") + "round_tube_pie_cut_test";
      File current_round_tube_pie_cut_test_path = new File(round_tube_pie_cut_test_path);
      if (!current_round_tube_pie_cut_test_path.exists()) {
         current_round_tube_pie_cut_test_path.mkdirs();
      }
      scene.setName("Round_Tube_Pie_Cut_Test.ads");
      scene.setDirectory(round_tube_pie_cut_test_path);
      window.setTitle("Round_Tube_Pie_Cut_Test");
      
      try {
         // Three legs joined at two right-angle corners, (-12,-4) and (4,-4), giving two 90-degree
         // bends that each expect ten 9-degree pie cuts.
         Vec3[] verts = new Vec3[] {
            new Vec3(-12, 8, 0),
            new Vec3(-12, -4, 0),
            new Vec3(4, -4, 0),
            new Vec3(4, 10, 0)
         };
         ObjectInfo tube_info = tests.addArcTubeToScene(window, verts, 1.75, 0.095, "RoundTubePieCut_1");
         // Without a tube object nothing later can be checked, so the test stops here with a
         // failure entry.
         if (tube_info == null || tube_info.getObject() == null) {
            addFailure(result, "Round Tube Pie Cut Test: Tube object creation.", report, "tube object not created");
            return result;
         }
         result.addChild(new TestResult("Round Tube Pie Cut Test: Tube object creation.", true));
         // The later casts to ArcObject need this type, so a mismatch also ends the test.
         if (!(tube_info.getObject() instanceof ArcObject)) {
            addFailure(result, "Round Tube Pie Cut Test: Tube object type check (ArcObject).", report, "object type mismatch");
            return result;
         }
         result.addChild(new TestResult("Round Tube Pie Cut Test: Tube object type check (ArcObject).", true));
         // One UndoRecord and one NotchBentTubeAsPieCuts instance are shared by this tube and
         // every tube built in the two later sub-tests.
         UndoRecord undo = new UndoRecord(window, false);
         NotchBentTubeAsPieCuts pie_cuts = new NotchBentTubeAsPieCuts();
         pie_cuts.addCuts(window, tube_info, undo);
         // assertCondition only adds a child entry, so the following branch also clears the
         // overall pass flag and writes the report line.
         result.addChild(Tests.assertCondition("Round Tube Pie Cut Test: Tube marked as pie-cut tube", tube_info.getType() == ObjectType.PIE_CUT_TUBE));
         if (tube_info.getType() != ObjectType.PIE_CUT_TUBE) {
            result.setPassed(false);
            report.append("Round Tube Pie Cut Test: tube was not marked as PIE_CUT_TUBE.\n");
         }
         ObjectInfo[] children = tube_info.getChildren();
         int pie_cut_child_count = countPieCutChildren(children);
         // Only children typed NOTCH_FEATURE_PIE_CUT are counted; any other children the tube
         // carries are ignored.
         boolean childCountOk = (pie_cut_child_count == EXPECTED_CUT_COUNT);
         result.addChild(Tests.assertCondition("Round Tube Pie Cut Test: Expected pie-cut child count", childCountOk));
         if (!childCountOk) {
            result.setPassed(false);
            report.append("Round Tube Pie Cut Test: expected " + EXPECTED_CUT_COUNT + " pie-cut children but found " + pie_cut_child_count + ".\n");
         }
         validatePieCutChildren(children, result, report);
         validateExpectedNames(children, result, report);
         // 9.0 is the expected slice angle for a 90-degree bend: 90 degrees split into the 10 cuts
         // that bucket yields.
         validatePieCutAnglesForTube("RoundTubePieCut_1", children, 9.0,
            result, report);
         // The sum check compares all 20 wedges against both bends together, about 18 × 9 = 180
         // degrees of deflection, while the summary line only prints to standard output and has no
         // effect on the result.
         validatePieCutAngleSumForTube("RoundTubePieCut_1", (ArcObject) tube_info.getObject(), children,
            result, report);      printPieCutSummary("RoundTubePieCut_1", (ArcObject) tube_info.getObject(), children,
         9.0);
   
         // These two sub-tests add further tubes to the same scene, so the saved scene holds the
         // main tube, the export fixture and all thirty sweep tubes.
         validateSingleBendPieCutGCodeExport(tests, window, pie_cuts, undo, result, report);
         validateThreePointBendTubeSeries(tests, window, pie_cuts, undo, result, report);
         
         // The main tube is selected and framed before saving so the saved view opens on it.
         window.setSelection(tube_info);
         window.frameCurrentViewWithCamera();

         window.updateTree();
         window.updateImage();
         window.rebuildItemList();
         window.saveCommand();
      }
      finally {
         if (KEEP_WINDOW_OPEN_FOR_INSPECTION && !tests.shouldForceCloseTestWindows()) {
            report.append("Round Tube Pie Cut Test: Window left open for inspection (close it manually).\n");
         }
         else {
            BrineTro.closeWindow(window);
         }
      }
      return result;
   }
   
   /**
    * Builds a single-bend tube with two equal legs at a right angle, cuts it, notches its ends and
    * unrolls it to GCode. The pie-cut notches in the export must number ten, sit at strictly
    * increasing, evenly spaced X centers and be placed symmetrically between the smallest and
    * largest exported X. The largest X is then used as the expected total length in the file
    * header check.
    */
   private void validateSingleBendPieCutGCodeExport(Tests tests, ADSWindow window, NotchBentTubeAsPieCuts pie_cuts, UndoRecord undo, TestResult result, StringBuilder report) {
      Vec3[] verts = new Vec3[] {
         new Vec3(0, 0, 0),
         new Vec3(9.452, 0, 0),
         new Vec3(9.452, 9.452, 0)
      };
      ObjectInfo export_tube_info = tests.addArcTubeToScene(window, verts, 2.75, 0.095, "PieCutExport_1");
      if (export_tube_info == null || !(export_tube_info.getObject() instanceof ArcObject)) {
         addCondition(result, "Round Tube Pie Cut Test: GCode export fixture created", false);
         report.append("Round Tube Pie Cut Test: GCode export fixture was not created.\n");
         return;
      }
      // Cuts are added before the tube ends are notched, so the export holds both the end notches
      // and the pie cuts; only the pie cuts are kept by getPieCutBounds.
      pie_cuts.addCuts(window, export_tube_info, undo);
      window.setSelection(export_tube_info);
      window.notchTubeEndsOuterCommand();
      ExportTubeNotchGCode export = new ExportTubeNotchGCode(window);
      ProgressDialog progress_dialog = new ProgressDialog("Processing");
      progress_dialog.start();
      // The returned map is keyed by tube, so this fixture's notches are looked up by id or name
      // rather than assumed to be the only entry.
      HashMap<ObjectInfo, Vector<UnrolledNotch>> exports = export.exportArcTubeGCode(8.63937979737193, true, -1, progress_dialog);
      progress_dialog.close();
      Vector<UnrolledNotch> exported_notches = getExportedNotches(exports, export_tube_info);
      if (exported_notches == null || exported_notches.size() == 0) {
         addCondition(result, "Round Tube Pie Cut Test: GCode export produced unrolled notches", false);
         report.append("Round Tube Pie Cut Test: GCode export produced no unrolled notches for PieCutExport_1.\n");
         return;
      }
      addCondition(result, "Round Tube Pie Cut Test: GCode export produced unrolled notches", true);
      Vector<NotchBounds> bounds = getPieCutBounds(exported_notches);
      // A 90-degree bend falls in the top bucket, so ten pie-cut bounds are expected; returning on
      // a mismatch also ensures elementAt(1) below is reachable.
      boolean countOk = (bounds.size() == getExpectedPieCutCountForAngle(90));
      addCondition(result, "Round Tube Pie Cut Test: GCode export pie-cut count", countOk);
      if (!countOk) {
         report.append("Round Tube Pie Cut Test: GCode export expected " + getExpectedPieCutCountForAngle(90) + " pie cuts but found " + bounds.size() + ".\n");
         return;
      }
      // Start and end span every exported notch, end notches included, so they mark the unrolled
      // extent of the whole tube.
      double start_x = getExportedMinX(exported_notches);
      double end_x = getExportedMaxX(exported_notches);
      boolean increasing = true;
      boolean equal_spacing = true;
      // The first gap is the reference; every later gap must match it within
      // GCODE_SPACING_TOLERANCE. For centers at 2, 4, 6 the reference is 2 and each later gap of 2
      // passes.
      double expected_spacing = bounds.elementAt(1).centerX - bounds.elementAt(0).centerX;
      for (int i = 1; i < bounds.size(); i++) {
         double center_spacing = bounds.elementAt(i).centerX - bounds.elementAt(i - 1).centerX;
         // Because the bounds are already sorted by center, a non-positive gap can only come from
         // two centers that coincide.
         if (center_spacing <= 0.0) {
            increasing = false;
         }
         if (!isClose(center_spacing, expected_spacing, GCODE_SPACING_TOLERANCE)) {
            equal_spacing = false;
            report.append("Round Tube Pie Cut Test: GCode pie-cut spacing " + center_spacing + " at index " + i + " expected " + expected_spacing + ".\n");
         }
      }
      addCondition(result, "Round Tube Pie Cut Test: GCode pie-cut centers increase monotonically", increasing);
      addCondition(result, "Round Tube Pie Cut Test: GCode pie-cut center spacing is equal", equal_spacing);
      // Symmetry compares the margin before the first center with the margin after the last; for
      // an extent 0 to 20 with centers from 1.5 to 18.5 both margins are 1.5.
      double start_to_first_center = bounds.elementAt(0).centerX - start_x;
      double last_center_to_end = end_x - bounds.elementAt(bounds.size() - 1).centerX;
      boolean symmetric = isClose(start_to_first_center, last_center_to_end, GCODE_POSITION_TOLERANCE);
      addCondition(result, "Round Tube Pie Cut Test: GCode pie-cut centers are symmetric to tube ends", symmetric);
      if (!symmetric) {
         report.append("Round Tube Pie Cut Test: GCode pie-cut centers are not symmetric. startToFirstCenter=" + start_to_first_center + " endToLastCenter=" + last_center_to_end + ".\n");
      }
      validatePieCutGCodeFile(window, export_tube_info, end_x, result, report);
   }
   
   /**
    * Sweeps bend angles 3 to 90 degrees in 3-degree steps, building one three-point tube per angle
    * in its own row, and checks geometry, bend deflection, cut count per bucket, child shape,
    * wedge angles and their sum. Per-tube failures only clear a flag and add a report line, so
    * every angle is tried; each flag becomes one condition at the end.
    */
   private void validateThreePointBendTubeSeries(Tests tests, ADSWindow window, NotchBentTubeAsPieCuts pie_cuts, UndoRecord undo, TestResult result, StringBuilder report) {
      boolean series_ok = true;
      boolean all_object_types_ok = true;
      boolean all_first_segments_flat = true;
      boolean all_bend_angles_ok = true;
      boolean all_pie_cut_types_ok = true;
      boolean all_pie_cut_counts_ok = true;
      boolean all_pie_cut_children_are_toolpaths = true;
      boolean all_pie_cut_profiles_ok = true;
      boolean all_pie_cut_profiles_have_width = true;
      boolean all_pie_cut_wedge_angles_ok = true;
      boolean all_pie_cut_total_angles_ok = true;
      int tubes_created = 0;
      // 90 / 3 = 30 tubes; integer division is exact here because 90 is a multiple of 3.
      int expected_bend_count = (BEND_TEST_MAX_ANGLE_DEGREES / BEND_TEST_ANGLE_INCREMENT_DEGREES);
      for (int angle_degrees = BEND_TEST_ANGLE_INCREMENT_DEGREES; angle_degrees <= BEND_TEST_MAX_ANGLE_DEGREES; angle_degrees += BEND_TEST_ANGLE_INCREMENT_DEGREES) {
         // Row index runs 1 to 30, so the first tube sits at y = -18 + 22 = 4 and the last at y =
         // -18 + 30 × 22 = 642.
         int row_index = (angle_degrees / BEND_TEST_ANGLE_INCREMENT_DEGREES);
         Vec3[] verts = createThreePointBendVerts(angle_degrees, row_index);
         String tube_name = "RoundTubePieCut_Bend_" + angle_degrees;
         ObjectInfo tube_info = tests.addArcTubeToScene(window, verts, 1.75, 0.095, tube_name);
         if (tube_info == null || tube_info.getObject() == null) {
            series_ok = false;
            report.append("Round Tube Pie Cut Test: " + tube_name + " was not created.\n");
            // A missing tube is skipped without being counted, so the final series check sees
            // fewer than 30 created tubes.
            continue;
         }
         // The count is taken before the type check, so a tube that exists but is not an ArcObject
         // still counts as created while failing the type flag.
         tubes_created++;
         if (!(tube_info.getObject() instanceof ArcObject)) {
            all_object_types_ok = false;
            report.append("Round Tube Pie Cut Test: " + tube_name + " is not an ArcObject.\n");
            continue;
         }
         if (!firstSegmentIsFlat(verts)) {
            all_first_segments_flat = false;
            report.append("Round Tube Pie Cut Test: " + tube_name + " first segment is not flat.\n");
         }
         ArcObject arc = (ArcObject) tube_info.getObject();
         double bend_angle_degrees = getBendDeflectionDegrees(arc);
         // Reusing the position tolerance here means the measured deflection must match the
         // requested angle within 0.01 degrees; a NaN from a tube with other than one bend fails
         // the comparison.
         if (!isClose(bend_angle_degrees, angle_degrees, GCODE_POSITION_TOLERANCE)) {
            all_bend_angles_ok = false;
            report.append("Round Tube Pie Cut Test: " + tube_name + " measured bend angle " + bend_angle_degrees + " degrees, expected " + angle_degrees + ".\n");
         }
         pie_cuts.addCuts(window, tube_info, undo);
         if (tube_info.getType() != ObjectType.PIE_CUT_TUBE) {
            all_pie_cut_types_ok = false;
            report.append("Round Tube Pie Cut Test: " + tube_name + " was not marked as PIE_CUT_TUBE.\n");
         }
         ObjectInfo[] children = tube_info.getChildren();
         int child_count = countPieCutChildren(children);
         // For example, a 45-degree tube expects 6 cuts, and its expected slice angle from
         // getExpectedPieCutAngleForBend is 45 / 6 = 7.5 degrees.
         int expected_count = getExpectedPieCutCountForAngle(angle_degrees);
         if (child_count != expected_count) {
            all_pie_cut_counts_ok = false;
            report.append("Round Tube Pie Cut Test: " + tube_name + " expected " + expected_count + " pie-cut children but found " + child_count + ".\n");
         }
         PieCutChildValidation validation = validatePieCutChildrenForTube(tube_name, children, report);
         // Flags are ANDed across tubes, so one failing tube is enough to clear the matching
         // condition.
         all_pie_cut_children_are_toolpaths = all_pie_cut_children_are_toolpaths && validation.allChildrenToolPaths;
         all_pie_cut_profiles_ok = all_pie_cut_profiles_ok && validation.allChildrenHaveExpectedPointCount;
         all_pie_cut_profiles_have_width = all_pie_cut_profiles_have_width && validation.allChildrenHaveNonZeroSize;
         boolean wedge_ok = validatePieCutAnglesForTube(tube_name, children, getExpectedPieCutAngleForBend(angle_degrees), report);
         all_pie_cut_wedge_angles_ok = all_pie_cut_wedge_angles_ok && wedge_ok;
         boolean total_ok = validatePieCutAngleSumForTube(tube_name, arc, children, report);
         all_pie_cut_total_angles_ok = all_pie_cut_total_angles_ok && total_ok;
         printPieCutSummary(tube_name, arc, children, getExpectedPieCutAngleForBend(angle_degrees));
      }
      addCondition(result, "Round Tube Pie Cut Test: Three-point bend tube series created", series_ok && tubes_created == expected_bend_count);
      addCondition(result, "Round Tube Pie Cut Test: Three-point bend tubes are ArcObjects", all_object_types_ok);
      addCondition(result, "Round Tube Pie Cut Test: Three-point bend first segments are flat", all_first_segments_flat);
      addCondition(result, "Round Tube Pie Cut Test: Three-point bend angles match 3-degree increments", all_bend_angles_ok);
      addCondition(result, "Round Tube Pie Cut Test: Three-point bend tubes marked as pie-cut tubes", all_pie_cut_types_ok);
      addCondition(result, "Round Tube Pie Cut Test: Three-point bend pie-cut counts match angle buckets", all_pie_cut_counts_ok);
      addCondition(result, "Round Tube Pie Cut Test: Three-point bend pie-cut children are ToolPaths", all_pie_cut_children_are_toolpaths);
      addCondition(result, "Round Tube Pie Cut Test: Three-point bend pie-cut profiles have expected point count", all_pie_cut_profiles_ok);
      addCondition(result, "Round Tube Pie Cut Test: Three-point bend pie-cut profiles have non-zero size", all_pie_cut_profiles_have_width);
      addCondition(result, "Round Tube Pie Cut Test: Three-point bend pie-cut wedge angles match expected slice angles", all_pie_cut_wedge_angles_ok);
      addCondition(result, "Round Tube Pie Cut Test: Three-point bend pie-cut wedge angles sum to bend angles", all_pie_cut_total_angles_ok);
   }
   
   /**
    * Builds a horizontal first leg from (16, y) to (34, y) and a second leg of the same length
    * turned counter-clockwise by the bend angle. For 90 degrees with row 30 this gives (16,642),
    * (34,642), (34,660), whose deflection at the middle vertex is exactly the requested angle.
    */
   private Vec3[] createThreePointBendVerts(int angle_degrees, int row_index) {
      double y = BEND_TEST_START_Y + (row_index * BEND_TEST_ROW_SPACING);
      double radians = Math.toRadians(angle_degrees);
      Vec3 v0 = new Vec3(BEND_TEST_START_X, y, 0.0);
      Vec3 v1 = new Vec3(BEND_TEST_START_X + BEND_TEST_SEGMENT_LENGTH, y, 0.0);
      Vec3 v2 = new Vec3(
         v1.x + BEND_TEST_SEGMENT_LENGTH * Math.cos(radians),
         v1.y + BEND_TEST_SEGMENT_LENGTH * Math.sin(radians),
         0.0);
      return new Vec3[] { v0, v1, v2 };
   }
   
   /**
    * Flat means the first two vertices share y and z within 1e-06, so the first leg lies along X;
    * fewer than two vertices counts as not flat.
    */
   private boolean firstSegmentIsFlat(Vec3[] verts) {
      return verts.length >= 2 && isClose(verts[0].y, verts[1].y, 1e-06) && isClose(verts[0].z, verts[1].z, 1e-06);
   }
   
   /**
    * Converts the single stored bend angle, in radians, into a deflection: 180 minus its degree
    * value. An angle of π/2 gives 90, and a straight run of π gives 0. Tubes with zero or several
    * bends return NaN so the caller's comparison fails.
    */
   private double getBendDeflectionDegrees(ArcObject arc) {
      Vector<Double> bend_angles = arc.getSegmentBendAngles();
      if (bend_angles.size() != 1) {
         return Double.NaN;
      }
      return 180.0 - Math.toDegrees(bend_angles.elementAt(0));
   }
   
   /**
    * Maps a bend angle to the number of pie cuts: up to 18 degrees gives 2, 19 to 38 gives 4, 39
    * to 54 gives 6, 55 to 72 gives 8, and anything larger gives 10. For example, 36 gives 4 and 57
    * gives 8.
    */
   private int getExpectedPieCutCountForAngle(int angle_degrees) {
      if (angle_degrees <= 18) {
         return 2;
      }
      if (angle_degrees <= 38) {
         return 4;
      }
      if (angle_degrees <= 54) {
         return 6;
      }
      if (angle_degrees <= 72) {
         return 8;
      }
      return 10;
   }
   
   /**
    * Expected equal slice per wedge; 3 degrees gives 3 / 2 = 1.5 and 90 gives 90 / 10 = 9.
    */
   private double getExpectedPieCutAngleForBend(int angle_degrees) {
      return ((double) angle_degrees / (double) getExpectedPieCutCountForAngle(angle_degrees));
   }
   
   /**
    * Like validatePieCutChildren but records results in a PieCutChildValidation instead of the
    * TestResult and prefixes report lines with the tube name, so the sweep can gather flags across
    * tubes. Children that are not pie cuts are skipped, and a non-ToolPath child skips its shape
    * checks.
    */
   private PieCutChildValidation validatePieCutChildrenForTube(String tube_name, ObjectInfo[] children, StringBuilder report) {
      PieCutChildValidation validation = new PieCutChildValidation();
      for (int i = 0; i < children.length; i++) {
         ObjectInfo child = children[i];
         if (child.getType() != ObjectType.NOTCH_FEATURE_PIE_CUT) {
            continue;
         }
         if (!(child.getObject() instanceof ToolPath)) {
            validation.allChildrenToolPaths = false;
            report.append("Round Tube Pie Cut Test: " + tube_name + " child " + child.getName() + " is not a ToolPath.\n");
            continue;
         }
         ToolPath tp = (ToolPath) child.getObject();
         Vec3[] points = tp.getVertexPositions();
         if (points.length != EXPECTED_POINTS_PER_CUT) {
            validation.allChildrenHaveExpectedPointCount = false;
            report.append("Round Tube Pie Cut Test: " + tube_name + " child " + child.getName() + " has " + points.length + " points, expected " + EXPECTED_POINTS_PER_CUT + ".\n");
         }
         // A profile whose farthest pair of points is closer than 0.01 has collapsed; an empty or
         // one-point profile measures 0 and fails too.
         if (getMaxPointDistance(points) < GCODE_POSITION_TOLERANCE) {
            validation.allChildrenHaveNonZeroSize = false;
            report.append("Round Tube Pie Cut Test: " + tube_name + " child " + child.getName() + " collapsed to near-zero size.\n");
         }
      }
      return validation;
   }
   
   /**
    * Wraps the boolean overload below as one named condition for the main tube.
    */
   private void validatePieCutAnglesForTube(String tube_name, ObjectInfo[] children, double expected_angle_degrees, TestResult result, StringBuilder report) {
      addCondition(result, "Round Tube Pie Cut Test: " + tube_name + " pie-cut wedge angles match expected slice angle", validatePieCutAnglesForTube(tube_name, children, expected_angle_degrees, report));
   }
   
   /**
    * Measures each pie-cut ToolPath's wedge and requires it to match the expected slice angle
    * within 0.05 degrees. A NaN measurement, from an odd or too short profile or a degenerate
    * half, counts as a failure with its own report line.
    */
   private boolean validatePieCutAnglesForTube(String tube_name, ObjectInfo[] children, double expected_angle_degrees, StringBuilder report) {
      boolean all_ok = true;
      for (int i = 0; i < children.length; i++) {
         ObjectInfo child = children[i];
         if (child.getType() != ObjectType.NOTCH_FEATURE_PIE_CUT) {
            continue;
         }
         if (!(child.getObject() instanceof ToolPath)) {
            all_ok = false;
            report.append("Round Tube Pie Cut Test: " + tube_name + " child " + child.getName() + " cannot be angle-checked because it is not a ToolPath.\n");
            continue;
         }
         ToolPath tp = (ToolPath) child.getObject();
         double wedge_angle = extractPieCutWedgeAngleDegrees(tp);
         if (Double.isNaN(wedge_angle) || !isClose(wedge_angle, expected_angle_degrees, PIE_CUT_WEDGE_ANGLE_TOLERANCE_DEGREES)) {
            all_ok = false;
            report.append("Round Tube Pie Cut Test: " + tube_name + " child " + child.getName() + " measured wedge angle " + wedge_angle + " degrees, expected " + expected_angle_degrees + ".\n");
         }
      }
      return all_ok;
   }
   
   /**
    * Wraps the boolean overload below as one named condition for the main tube.
    */
   private void validatePieCutAngleSumForTube(String tube_name, ArcObject arc, ObjectInfo[] children, TestResult result, StringBuilder report) {
      addCondition(result, "Round Tube Pie Cut Test: " + tube_name + " pie-cut wedge angles sum to bend angle", validatePieCutAngleSumForTube(tube_name, arc, children, report));
   }
   
   /**
    * Compares the total of all measurable wedge angles with the total deflection of every bend in
    * the arc. Either side being NaN, meaning no measurable wedges or no bends, fails. Two
    * 90-degree bends cut into twenty 9-degree wedges give 180 against 180.
    */
   private boolean validatePieCutAngleSumForTube(String tube_name, ArcObject arc, ObjectInfo[] children, StringBuilder report) {
      double wedge_angle_sum = getPieCutWedgeAngleSum(children);
      double bend_angle_sum = getBendDeflectionDegreesSum(arc);
      boolean ok = !Double.isNaN(wedge_angle_sum) && !Double.isNaN(bend_angle_sum) && isClose(wedge_angle_sum, bend_angle_sum, PIE_CUT_TOTAL_ANGLE_TOLERANCE_DEGREES);
      if (!ok) {
         report.append("Round Tube Pie Cut Test: " + tube_name + " wedge angle sum " + wedge_angle_sum + " degrees, expected bend angle sum " + bend_angle_sum + ".\n");
      }
      return ok;
   }
   
   /**
    * Prints one diagnostic line per tube with its bend deflections and the count, expected value
    * and average, minimum and maximum of the measured wedge angles. The statistics stay NaN when
    * no wedge could be measured, and formatAngle prints those as "NaN".
    */
   private void printPieCutSummary(String tube_name, ArcObject arc, ObjectInfo[] children, double expected_angle_degrees) {
      Vector<Double> wedge_angles = getPieCutWedgeAngles(children);
      int count = wedge_angles.size();
      double min_wedge_angle = Double.NaN;
      double max_wedge_angle = Double.NaN;
      double avg_wedge_angle = Double.NaN;
      if (count > 0) {
         // Extremes start at the opposite ends of the double range so the first angle replaces
         // both.
         min_wedge_angle = Double.MAX_VALUE;
         max_wedge_angle = -Double.MAX_VALUE;
         double wedge_angle_total = 0.0;
         for (int i = 0; i < wedge_angles.size(); i++) {
            double angle = wedge_angles.elementAt(i);
            min_wedge_angle = Math.min(min_wedge_angle, angle);
            max_wedge_angle = Math.max(max_wedge_angle, angle);
            wedge_angle_total += angle;
         }
         avg_wedge_angle = wedge_angle_total / count;
      }
      System.out.println("Round Tube Pie Cut Test: " + tube_name +
         " bendAngle(s)=" + getBendDeflectionDegreesText(arc) +
         " wedgeCount=" + count +
         " expectedWedgeAngle=" + formatAngle(expected_angle_degrees) +
         " measuredWedgeAngle(avg/min/max)=" +
         formatAngle(avg_wedge_angle) + "/" +
         formatAngle(min_wedge_angle) + "/" +
         formatAngle(max_wedge_angle));
   }
   
   /**
    * Collects wedge angles only from pie-cut children that are ToolPaths, dropping NaN
    * measurements, so the list can be shorter than the pie-cut child count.
    */
   private Vector<Double> getPieCutWedgeAngles(ObjectInfo[] children) {
      Vector<Double> angles = new Vector<Double>();
      for (int i = 0; i < children.length; i++) {
         ObjectInfo child = children[i];
         if (child.getType() != ObjectType.NOTCH_FEATURE_PIE_CUT || !(child.getObject() instanceof ToolPath)) {
            continue;
         }
         double angle = extractPieCutWedgeAngleDegrees((ToolPath) child.getObject());
         if (!Double.isNaN(angle)) {
            angles.addElement(angle);
         }
      }
      return angles;
   }
   
   /**
    * Returns NaN rather than 0 for an empty list, so a tube with no measurable wedges cannot pass
    * the sum check by matching a zero deflection.
    */
   private double getPieCutWedgeAngleSum(ObjectInfo[] children) {
      Vector<Double> angles = getPieCutWedgeAngles(children);
      if (angles.size() == 0) {
         return Double.NaN;
      }
      double total = 0.0;
      for (int i = 0; i < angles.size(); i++) {
         total += angles.elementAt(i);
      }
      return total;
   }
   
   /**
    * Adds up 180 minus each bend angle in degrees; two right-angle bends of π/2 each give 90 + 90
    * = 180. An arc with no bends returns NaN.
    */
   private double getBendDeflectionDegreesSum(ArcObject arc) {
      Vector<Double> bend_angles = arc.getSegmentBendAngles();
      if (bend_angles.size() == 0) {
         return Double.NaN;
      }
      double total = 0.0;
      for (int i = 0; i < bend_angles.size(); i++) {
         total += 180.0 - Math.toDegrees(bend_angles.elementAt(i));
      }
      return total;
   }
   
   /**
    * Lists each bend's deflection to three decimals, comma separated, for example "90.000,90.000",
    * or "none" for an arc without bends.
    */
   private String getBendDeflectionDegreesText(ArcObject arc) {
      Vector<Double> bend_angles = arc.getSegmentBendAngles();
      if (bend_angles.size() == 0) {
         return "none";
      }
      StringBuilder result = new StringBuilder();
      for (int i = 0; i < bend_angles.size(); i++) {
         if (i > 0) {
            result.append(",");
         }
         double angle = 180.0 - Math.toDegrees(bend_angles.elementAt(i));
         result.append(formatAngle(angle));
      }
      return result.toString();
   }
   
   private String formatAngle(double angle) {
      if (Double.isNaN(angle)) {
         return "NaN";
      }
      return String.format("%.3f", angle);
   }
   
   /**
    * Treats the profile as two closed loops, first half and second half, each lying on one cut
    * plane. The wedge is the angle between their Newell normals. Taking the absolute dot product
    * ignores which way each loop winds, so the result always lies between 0 and 90 degrees.
    */
   private double extractPieCutWedgeAngleDegrees(ToolPath tp) {
      Vec3[] points = tp.getVertexPositions();
      // Halves must be equal and each needs at least three points to span a plane, hence the even
      // length of at least 6.
      if (points.length < 6 || (points.length % 2) != 0) {
         return Double.NaN;
      }
      int mid = points.length / 2;
      Vec3 plane_a = getPlaneNormal(points, 0, mid);
      Vec3 plane_b = getPlaneNormal(points, mid, points.length);
      // A zero-length normal means a half has no usable plane, so no angle can be measured.
      if (plane_a.length() == 0.0 || plane_b.length() == 0.0) {
         return Double.NaN;
      }
      double dot = Math.abs(plane_a.dot(plane_b));
      // Rounding can push the dot of two unit normals slightly above 1, where Math.acos returns
      // NaN; clamping keeps nearly parallel planes at 0 degrees.
      dot = Math.max(-1.0, Math.min(1.0, dot));
      return Math.toDegrees(Math.acos(dot));
   }
   
   /**
    * Newell's method over the points in start_index up to but not including end_index, treated as
    * a closed loop. The last point wraps back to the first of the range, so the two halves of one
    * array never mix.
    */
   private Vec3 getPlaneNormal(Vec3[] points, int start_index, int end_index) {
      Vec3 normal = new Vec3();
      for (int i = start_index; i < end_index; i++) {
         Vec3 a = points[i];
         Vec3 b = (i + 1 < end_index) ? points[i + 1] : points[start_index];
         normal.x += (a.y - b.y) * (a.z + b.z);
         normal.y += (a.z - b.z) * (a.x + b.x);
         normal.z += (a.x - b.x) * (a.y + b.y);
      }
      normal.normalize();
      return normal;
   }
   
   /**
    * Checks every child typed as a pie cut for ToolPath type, exact point count and non-zero
    * extent. A second pass checks the reverse direction: any child whose name contains "Pie Cut"
    * must carry the pie-cut type. Unlike the per-tube variant, a non-ToolPath child only clears
    * its flag and writes no report line.
    */
   private void validatePieCutChildren(ObjectInfo[] children, TestResult result, StringBuilder report) {
      boolean types_ok = true;
      boolean all_toolpaths = true;
      boolean points_ok = true;
      boolean widths_ok = true;
      for (int i = 0; i < children.length; i++) {
         ObjectInfo child = children[i];
         if (child.getType() != ObjectType.NOTCH_FEATURE_PIE_CUT) {
            continue;
         }
         if (!(child.getObject() instanceof ToolPath)) {
            all_toolpaths = false;
            continue;
         }
         ToolPath tp = (ToolPath) child.getObject();
         Vec3[] points = tp.getVertexPositions();
         if (points.length != EXPECTED_POINTS_PER_CUT) {
            points_ok = false;
            report.append("Round Tube Pie Cut Test: " + child.getName() + " has " + points.length + " points, expected " + EXPECTED_POINTS_PER_CUT + ".\n");
         }
         if (getMaxPointDistance(points) < GCODE_POSITION_TOLERANCE) {
            widths_ok = false;
            report.append("Round Tube Pie Cut Test: " + child.getName() + " collapsed to near-zero size.\n");
         }
      }
      for (int i = 0; i < children.length; i++) {
         ObjectInfo child = children[i];
         // Name matching is case-sensitive and substring-based, so names like "Start Pie Cut 1_0"
         // are caught whatever their prefix or suffix.
         if (child.getName().indexOf("Pie Cut") >= 0 && child.getType() != ObjectType.NOTCH_FEATURE_PIE_CUT) {
            types_ok = false;
            report.append("Round Tube Pie Cut Test: " + child.getName() + " is not typed as NOTCH_FEATURE_PIE_CUT.\n");
         }
      }
      addCondition(result, "Round Tube Pie Cut Test: Pie-cut children are typed", types_ok);
      addCondition(result, "Round Tube Pie Cut Test: Pie-cut children are ToolPaths", all_toolpaths);
      addCondition(result, "Round Tube Pie Cut Test: Pie-cut profiles have expected point count", points_ok);
      addCondition(result, "Round Tube Pie Cut Test: Pie-cut profiles have non-zero size", widths_ok);
   }
   
   /**
    * Expects names "<side> Pie Cut <bend>_<index>" for bends 1 and 2 and indices 0 to 9, where
    * indices 0 to 4 are "Start" and 5 to 9 are "End". For example, "Start Pie Cut 1_4" and "End
    * Pie Cut 2_5". Extra children do not fail this check; only missing names do.
    */
   private void validateExpectedNames(ObjectInfo[] children, TestResult result, StringBuilder report) {
      Set<String> names = new HashSet<String>();
      for (int i = 0; i < children.length; i++) {
         names.add(children[i].getName());
      }
      boolean names_ok = true;
      for (int bend_index = 1; bend_index <= 2; bend_index++) {
         for (int i = 0; i < 10; i++) {
            String side = (i < 5) ? "Start" : "End";
            String expected = side + " Pie Cut " + bend_index + "_" + i;
            if (!names.contains(expected)) {
               names_ok = false;
               report.append("Round Tube Pie Cut Test: missing expected child " + expected + ".\n");
            }
         }
      }
      addCondition(result, "Round Tube Pie Cut Test: Expected pie-cut names", names_ok);
   }
   
   private int countPieCutChildren(ObjectInfo[] children) {
      int count = 0;
      for (int i = 0; i < children.length; i++) {
         if (children[i].getType() == ObjectType.NOTCH_FEATURE_PIE_CUT) {
            count++;
         }
      }
      return count;
   }
   
   /**
    * Largest distance between any two points, checked over every pair; 68 points mean 68 × 67 / 2
    * = 2278 distances. Fewer than two points return 0.
    */
   private double getMaxPointDistance(Vec3[] points) {
      double max_distance = 0.0;
      for (int i = 0; i < points.length; i++) {
         for (int j = i + 1; j < points.length; j++) {
            max_distance = Math.max(max_distance, points[i].distance(points[j]));
         }
      }
      return max_distance;
   }
   
   /**
    * Looks for the fixture's entry by object id first and falls back to an exact name match; null
    * means neither key matched and the caller treats it as no export.
    */
   private Vector<UnrolledNotch> getExportedNotches(HashMap<ObjectInfo, Vector<UnrolledNotch>> exports, ObjectInfo expected_tube_info) {
      for (ObjectInfo key : exports.keySet()) {
         if (key != null && key.getId() == expected_tube_info.getId()) {
            return exports.get(key);
         }
      }
      for (ObjectInfo key : exports.keySet()) {
         if (key != null && key.getName().equals(expected_tube_info.getName())) {
            return exports.get(key);
         }
      }
      return null;
   }
   
   /**
    * Keeps only notches whose source object is typed as a pie cut, skipping null sources and end
    * notches, and returns their X bounds sorted by center.
    */
   private Vector<NotchBounds> getPieCutBounds(Vector<UnrolledNotch> exported_notches) {
      Vector<NotchBounds> result = new Vector<NotchBounds>();
      for (int i = 0; i < exported_notches.size(); i++) {
         UnrolledNotch exported_notch = exported_notches.elementAt(i);
         if (exported_notch.notch == null || exported_notch.notch.getType() != ObjectType.NOTCH_FEATURE_PIE_CUT) {
            continue;
         }
         result.addElement(new NotchBounds(exported_notch));
      }
      sortBoundsByCenter(result);
      return result;
   }
   
   /**
    * In-place exchange sort ascending by centerX. After pass i, position i holds the smallest
    * remaining center, so the spacing check can compare neighbours directly.
    */
   private void sortBoundsByCenter(Vector<NotchBounds> bounds) {
      for (int i = 0; i < bounds.size(); i++) {
         for (int j = i + 1; j < bounds.size(); j++) {
            if (bounds.elementAt(j).centerX < bounds.elementAt(i).centerX) {
               NotchBounds tmp = bounds.elementAt(i);
               bounds.setElementAt(bounds.elementAt(j), i);
               bounds.setElementAt(tmp, j);
            }
         }
      }
   }
   
   /**
    * Lowest X over every exported notch; an empty list returns 0.0, and a notch with no points
    * contributes 0.0 through NotchBounds.
    */
   private double getExportedMinX(Vector<UnrolledNotch> exported_notches) {
      double min_x = Double.MAX_VALUE;
      for (int i = 0; i < exported_notches.size(); i++) {
         NotchBounds b = new NotchBounds(exported_notches.elementAt(i));
         min_x = Math.min(min_x, b.minX);
      }
      return (min_x == Double.MAX_VALUE) ? 0.0 : min_x;
   }
   
   /**
    * Highest X over every exported notch, with the same 0.0 results for an empty list or a
    * point-less notch.
    */
   private double getExportedMaxX(Vector<UnrolledNotch> exported_notches) {
      double max_x = -Double.MAX_VALUE;
      for (int i = 0; i < exported_notches.size(); i++) {
         NotchBounds b = new NotchBounds(exported_notches.elementAt(i));
         max_x = Math.max(max_x, b.maxX);
      }
      return (max_x == -Double.MAX_VALUE) ? 0.0 : max_x;
   }
   
   /**
    * Rebuilds the expected output path as <scene dir>/<scene name without
    * ".ads">/tubenotches/parts/<tube name>.gcode. For this test that is
    * <dir>/Round_Tube_Pie_Cut_Test/tubenotches/parts/PieCutExport_1.gcode. A missing file ends the
    * check with one failure. Otherwise the file must contain the pie-cut export model marker, and
    * its header total length must equal the largest unrolled X within 0.01.
    */
   private void validatePieCutGCodeFile(ADSWindow window, ObjectInfo export_tube_info, double expected_total_length, TestResult result, StringBuilder report) {
      String scene_name = window.getScene().getName();
      int ads_index = scene_name.indexOf(".ads");
      // Everything from the first ".ads" onward is dropped; a name without it is used whole.
      if (ads_index != -1) {
         scene_name = scene_name.substring(0, ads_index);
      }
      File gcode_file = new File(window.getScene().getDirectory() + System.getProperty("file.separator") +
         scene_name + System.getProperty("file.separator") +
         "tubenotches" + System.getProperty("file.separator") +
         "parts" + System.getProperty("file.separator") +
         export_tube_info.getName() + ".gcode");
      boolean file_exists = gcode_file.exists();
      addCondition(result, "Round Tube Pie Cut Test: GCode export file exists", file_exists);
      if (!file_exists) {
         report.append("Round Tube Pie Cut Test: GCode export file missing: " + gcode_file.getAbsolutePath() + "\n");
         return;
      }
      try {
         String gcode = new String(Files.readAllBytes(gcode_file.toPath()), StandardCharsets.UTF_8);
         boolean has_pie_cut_marker = gcode.contains("; Pie Cut Export Model: neutral-axis-v2");
         addCondition(result, "Round Tube Pie Cut Test: GCode pie-cut export model marker present", has_pie_cut_marker);
         if (!has_pie_cut_marker) {
            report.append("Round Tube Pie Cut Test: GCode file missing pie-cut export model marker.\n");
         }
         double header_total_length = extractHeaderTotalLength(gcode);
         boolean header_length_ok = !Double.isNaN(header_total_length) && isClose(header_total_length, expected_total_length, GCODE_POSITION_TOLERANCE);
         addCondition(result, "Round Tube Pie Cut Test: GCode header total length matches exported end", header_length_ok);
         if (!header_length_ok) {
            report.append("Round Tube Pie Cut Test: GCode header total length " + header_total_length + " does not match exported end " + expected_total_length + ".\n");
         }
      }
      catch (Exception ex) {
         addCondition(result, "Round Tube Pie Cut Test: GCode export file readable", false);
         report.append("Round Tube Pie Cut Test: GCode export file read failed: " + ex.getMessage() + "\n");
      }
   }
   
   /**
    * Reads the number after the first line that begins "; Total Length:" once trimmed, cutting the
    * value at the first double quote. A line such as '; Total Length: 12.5" tube' yields 12.5.
    * Only that first matching line is tried; a value that will not parse, or no such line, gives
    * NaN.
    */
   private double extractHeaderTotalLength(String gcode) {
      // Splitting on an optional carriage return handles both LF and CRLF line endings.
      String[] lines = gcode.split("\\r?\\n");
      for (int i = 0; i < lines.length; i++) {
         String line = lines[i].trim();
         if (!line.startsWith("; Total Length:")) {
            continue;
         }
         String value = line.substring("; Total Length:".length()).trim();
         int quote_index = value.indexOf("\"");
         if (quote_index >= 0) {
            value = value.substring(0, quote_index).trim();
         }
         try {
            return Double.parseDouble(value);
         }
         catch (NumberFormatException nfe) {
            return Double.NaN;
         }
      }
      return Double.NaN;
   }
   
   /**
    * Adds a named pass/fail child and, on failure, also clears the parent result, which
    * assertCondition alone does not do.
    */
   private void addCondition(TestResult result, String label, boolean condition) {
      result.addChild(Tests.assertCondition(label, condition));
      if (!condition) {
         result.setPassed(false);
      }
   }
   
   /**
    * Records a named failed child, clears the parent result and writes the message, without the
    * label, to the report.
    */
   private void addFailure(TestResult result, String label, StringBuilder report, String message) {
      result.addChild(new TestResult(label, false));
      result.setPassed(false);
      report.append("Round Tube Pie Cut Test: Failed (" + message + ")\n");
   }
   
   /**
    * Inclusive absolute tolerance, with the tolerance's sign ignored. Any NaN operand makes the
    * comparison false, which is how NaN measurements fail the checks that use this.
    */
   private boolean isClose(double a, double b, double tolerance) {
      return Math.abs(a - b) <= Math.abs(tolerance);
   }
   
   /**
    * X extent of one unrolled notch and its midpoint; a notch with no points gets 0.0 for all
    * three fields. For points at x = 2 and x = 6 the bounds are 2 and 6, and the center is 4.
    */
   private static class NotchBounds {
      double minX = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      double centerX = 0.0;

      NotchBounds(UnrolledNotch notch) {
         for (int i = 0; i < notch.points.size(); i++) {
            Vec3 point = notch.points.elementAt(i);
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
         }
         // minX still at its start value means the loop saw no points, so both bounds are reset
         // before the center is taken.
         if (minX == Double.MAX_VALUE) {
            minX = 0.0;
            maxX = 0.0;
         }
         centerX = (minX + maxX) / 2.0;
      }
   }
   
   /**
    * Per-tube outcome of validatePieCutChildrenForTube; each flag starts true and is cleared by
    * the first child that fails that check.
    */
   private static class PieCutChildValidation {
      boolean allChildrenToolPaths = true;
      boolean allChildrenHaveExpectedPointCount = true;
      boolean allChildrenHaveNonZeroSize = true;
    }
}
