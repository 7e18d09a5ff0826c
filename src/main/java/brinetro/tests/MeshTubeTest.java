/*
 * Checks that round tubes survive conversion between arc form and triangle-mesh form, running
 * every step inside a new test window. Each check becomes a child of one TestResult, and progress
 * lines are appended to the caller's StringBuilder. run first builds an arc tube from four points,
 * checks its type and diameter, converts it to a mesh and back, and notches its ends. It then
 * feeds three hand-built meshes from constructCPillar, hollowTube and getNotchedTube through
 * getArcFromTubeMeshSync, checking vertex counts, diameter, wall thickness and the spacing of the
 * first two arc vertices. shiftObjectCoords moves each derived object so the stages sit side by
 * side, and afterwards the scene is saved into a mesh_to_tube_test folder, two PDF exports run,
 * and a finally block decides whether the window closes.
 */
package brinetro.tests;

import brinetro.ADSWindow;
import brinetro.BrineTro;
import brinetro.ExportTubeBendPDF;
import brinetro.ExportTubeNotchPDF;
import brinetro.MeshToRoundTube;
import brinetro.NotchIntersections;
import brinetro.RoundTubeToMesh;
import brinetro.Scene;
import brinetro.UndoRecord;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.MeshVertex;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;

import java.io.File;

// Mesh-to-tube round-trip test: builds an arc tube, converts it back and forth between mesh and arc forms,
// checks the results, and saves and exports the scene.
public class MeshTubeTest {
    private static final boolean KEEP_WINDOW_OPEN_FOR_INSPECTION = true;

    // Mesh to Tube conversions.
    public TestResult run(Tests tests, String path, StringBuilder text) throws Exception {
        // The second argument starts this result as passed; the code below only ever calls
        // setPassed(false), so once any check fails the parent cannot become passed again within
        // this run.
        TestResult meshTubeTest = new TestResult("Mesh Tube Test", true);

        // A new window per run keeps this test's objects in their own scene; every object created
        // below, including the three hand-built meshes, ends up in this window, and the finally
        // block later closes or keeps it.
        ADSWindow window=tests.newWindow();

        // Kept in a local because the same scene object is handed to every getArcFromTubeMeshSync
        // call and to NotchIntersections, and is then renamed and given a directory before the
        // save in step 9.
        Scene theScene = window.getScene();

        // Paired with the finally block at the end of the method, so the window-closing decision
        // runs on the two early returns after the creation and type checks and also when any call
        // inside throws.
        try {
          // One converter of each direction is built up front and reused: meshToRoundTube, built
          // with the window, performs every mesh-to-arc conversion in steps 2, 4, 5 and 6.
          MeshToRoundTube meshToRoundTube=new MeshToRoundTube(window);
          // rttm takes no arguments and performs every arc-to-mesh conversion in steps 2, 4 and 5;
          // the same instance is reused for all of them.
          RoundTubeToMesh rttm=new RoundTubeToMesh();

          // Version with a bend.
          Vec3[] tubeVerts={new Vec3(-10.0, 10.0, 0.0),
                            new Vec3(-10.0, -4.0, 0.0),
                            new Vec3(10.0, -4.0, 0.0),new Vec3(10.0, 20.0, 0.0)};

          // The path runs from (-10,10,0) down to (-10,-4,0), across to (10,-4,0) and up to
          // (10,20,0), so it has two corners and straight runs of 14, 20 and 24 units, 58 in
          // total, all in the plane z = 0. The 1.75 passed here is the value step 1 expects
          // getTubeDiameter to report.
          ObjectInfo tubeInfo = tests.addArcTubeToScene(window, tubeVerts, 1.75,0.095, "MeshTube_1");

          // Make sure there's a result.
          if ((tubeInfo == null) || (tubeInfo.getObject() == null)) {
            // Both the holder and the object inside it are tested, since the type check and cast
            // below need a non-null object. Returning here still passes through the finally block,
            // so the window is handled exactly as on a full run.
            meshTubeTest.addChild(new TestResult("Mesh Tube Test: Tube object creation.", false));
            meshTubeTest.setPassed(false);
            text.append("Mesh Tube Test: Failed (tube object not created)\n");
            return meshTubeTest;
          }

          // Only reached with a non-null object, so the creation check is recorded as passed
          // before the object's type is examined.
          meshTubeTest.addChild(new TestResult("Mesh Tube Test: Tube object creation.", true));
          text.append("Mesh Tube Test: Tube object creation success\n");

          // Make sure it's an arc type.
          if (tubeInfo.getObject() instanceof ArcObject) {
            // Every later use of the first tube casts it to ArcObject, so a wrong type ends the
            // test at this point with the type check recorded as failed.
            meshTubeTest.addChild(new TestResult("Mesh Tube Test: Tube object type check (ArcObject).", true));
          } else {
            meshTubeTest.addChild(new TestResult("Mesh Tube Test: Tube object type check (ArcObject).", false));
            // Marking the parent failed before returning means the caller sees a failed result
            // even though none of the later steps ran.
            meshTubeTest.setPassed(false);
            text.append("Mesh Tube Test: Failed (object type mismatch)\n");
            return meshTubeTest;
          }

          //
          // STEP 1
          // Make sure the diameter is right.
          //
          ArcObject tube = (ArcObject) tubeInfo.getObject();
          // Tolerance 0.0001 around the 1.75 given to addArcTubeToScene: a reported 1.75005 passes
          // (difference 0.00005) and 1.7502 fails (difference 0.0002). A mismatch is recorded but
          // does not stop the run, unlike the two checks before it.
          if (!isClose(tube.getTubeDiameter(), 1.75, 0.0001)) {
            meshTubeTest.addChild(new TestResult("Mesh Tube Test: Tube diameter check.", false));
            meshTubeTest.setPassed(false);
            text.append("Mesh Tube Test: Failed (tube diameter mismatch)\n");
          } else {
            meshTubeTest.addChild(new TestResult("Mesh Tube Test: Tube diameter check.", true));
          }

          //
          // STEP 2
          // 
          // Get the tube mesh version of the arc.
          ObjectInfo tubeTMInfo = rttm.getTubeGeometry(tubeInfo);
          // A null mesh skips the whole round trip with no child result. Even when it succeeds,
          // this step adds objects to the scene but never records a pass or a fail.
          if (tubeTMInfo != null)
          {
              // Moved by (2,2,-4) before it is added, so the mesh does not sit on top of the
              // source arc in the saved scene.
              shiftObjectCoords(tubeTMInfo, new Vec3(2.0, 2.0, -4.0));
              // Added with a null undo record, whereas the mesh builders further down pass an
              // UndoRecord of their own when they add their objects.
              window.addObject(tubeTMInfo, null);
              // Get the arc tube again from this mesh tube:
              ObjectInfo tubeArcTwoInfo = meshToRoundTube.getArcFromTubeMeshSync(theScene, tubeTMInfo);
              if (tubeArcTwoInfo != null)
              {
                  // shiftObjectCoords adds (2,2,-4) to whatever origin this returned object
                  // already has, so the second arc moves relative to its own starting position
                  // rather than to a fixed spot.
                  shiftObjectCoords(tubeArcTwoInfo, new Vec3(2.0, 2.0, -4.0));
                  // Marked by the trailing note as the arc under inspection; no count or diameter
                  // is checked on it, so a visual look at the saved scene is the only check this
                  // round trip gets.
                  window.addObject(tubeArcTwoInfo, null); // This arc in question.
              }
          }

          //
          // STEP 3
          //
          // Notch intersections
          window.setSelection(tubeInfo);
          // setSelection(tubeInfo) just before this makes the first arc tube the selection when
          // the notcher is built. The scene is passed both to the constructor and to the call
          // below.
          NotchIntersections notch = new NotchIntersections(theScene, window);
          // Runs after the mesh and second arc from step 2 have been added to the scene. The
          // second argument is passed as false, and no child result is recorded for the notching.
          notch.notchEndsFronSelection(theScene, false);

          //
          // STEP 4
          //
          // C-Pillar Notch Intersection Tests
          // Construct a C-pillar mesh for the first test, then convert to a tube as a first step.
          // Then convert back to mesh as the second step. All-in-all, this makes a mesh to arc,
          // back to a mesh to arc again.
          ObjectInfo cPillar = constructCPillar(window);

          // Convert.
          ObjectInfo cPillarArcInfo=meshToRoundTube.getArcFromTubeMeshSync(theScene, cPillar);
          // Accepts the conversion only if it is non-null and an ArcObject. constructCPillar
          // returns null if building the mesh threw before its ObjectInfo was assigned, and that
          // null reaches the converter here without a separate check.
          if (cPillarArcInfo != null && cPillarArcInfo.getObject() instanceof ArcObject)
          {
              // The (4,4,0) offset for this chain differs from step 2's (2,2,-4) and step 5's
              // (3,3,0), so each chain of derived objects steps away from its source in its own
              // direction.
              shiftObjectCoords(cPillarArcInfo, new Vec3(4.0, 4.0, 0.0));
              window.addObject(cPillarArcInfo, null);

              // The cast relies on the instanceof test in the enclosing condition.
              ArcObject cPillarArc = (ArcObject)cPillarArcInfo.getObject();
              // Uses the same text as the failure entry in the else branch, so the pass and fail
              // records for this check differ only in their flag.
              meshTubeTest.addChild(new TestResult("Mesh Tube Test: CPillar conversion returns ArcObject.", true));

              // Check the geometry.
              MeshVertex[] verts = cPillarArc.getVertices();
              // The source mesh is a chain of 22 rings of 24 vertices (see constructCPillar), and
              // the converted arc must have exactly 6 vertices; 5 or 7 both fail. A wrong count
              // marks the parent failed but does not stop the second leg below.
              if (verts.length != 6)
              {
                  // Something's wrong.
                  meshTubeTest.addChild(new TestResult("Mesh Tube Test: CPillar conversion returns wrong number of verts.", false));
                  meshTubeTest.setPassed(false);
              } else {
                  meshTubeTest.addChild(new TestResult("Mesh Tube Test: CPillar conversion returns correct number of verts.", true));
              }

              // Step two, do it again.
              ObjectInfo arcToMeshInfo = rttm.getTubeGeometry(cPillarArcInfo);
              // If either conversion in this leg returns null, or the final object is not an
              // ArcObject, no child result is added and the parent's state is left unchanged.
              if (arcToMeshInfo != null)
              {
                  // Adds (4,4,0) to this mesh's current origin, on top of whatever coordinates
                  // rttm gave it.
                  shiftObjectCoords(arcToMeshInfo, new Vec3(4.0, 4.0, 0.0));
                  window.addObject(arcToMeshInfo, null);

                  // Converts the mesh that was just shifted and added, closing the arc, mesh, arc
                  // loop for the C-pillar.
                  ObjectInfo cPillarTwoArcInfo = meshToRoundTube.getArcFromTubeMeshSync(theScene, arcToMeshInfo);
                  if (cPillarTwoArcInfo != null)
                  {
                      shiftObjectCoords(cPillarTwoArcInfo, new Vec3(4.0, 4.0, 0.0));
                      // Added before its type is checked, so even a result that fails the
                      // instanceof test below still appears in the saved scene for inspection.
                      window.addObject(cPillarTwoArcInfo, null);

                      // Unlike the first conversion in this step, a non-ArcObject here has no else
                      // branch and records nothing.
                      if (cPillarTwoArcInfo.getObject() instanceof ArcObject)
                      {
                          ArcObject arcAssert = (ArcObject)cPillarTwoArcInfo.getObject();
                          // Count the verts.
                          MeshVertex[] verts2 = arcAssert.getVertices();
                          // Same requirement of exactly 6 as the first conversion. The actual
                          // count is appended to the failure text, so a result of 8 reads
                          // "Expected 6 = 8".
                          if (verts2.length != 6)
                          {
                              meshTubeTest.addChild(new TestResult("Mesh Tube Test: CPillar final conversion returns wrong number of verts. Expected 6 = " + verts2.length, false));
                              meshTubeTest.setPassed(false);
                          } else {
                              meshTubeTest.addChild(new TestResult("Mesh Tube Test: CPillar final conversion returns correct number of verts.", true));
                          }
                      }
                  }
              }
          } else {
              // Covers both a null return and a non-ArcObject return; the message does not tell
              // the two cases apart.
              meshTubeTest.addChild(new TestResult("Mesh Tube Test: CPillar conversion returns ArcObject.", false));
              meshTubeTest.setPassed(false);
          }

          //
          // STEP 5
          //
          // Hollow tube test.
          ObjectInfo hollowTubeInfo = hollowTube(window);
          // Get tube mesh back to arc.
          ObjectInfo hollowArcInfo = meshToRoundTube.getArcFromTubeMeshSync(theScene, hollowTubeInfo);
          // hollowTube has already added its mesh to the window, so only objects derived from it
          // are added in this branch. A null from hollowTube goes to the converter unchecked, as
          // with the C-pillar.
          if (hollowArcInfo != null && hollowArcInfo.getObject() instanceof ArcObject)
          {
              // The cast relies on the instanceof test in the condition above.
              ArcObject hollowArc = (ArcObject) hollowArcInfo.getObject();
              meshTubeTest.addChild(new TestResult("Mesh Tube Test: Hollow tube conversion returns ArcObject.", true));

              // Both values are read from the same converted object before either check, and
              // neither check stops the other from running.
              double diameter = hollowArc.getTubeDiameter();
              double wall = hollowArc.getTubeWall();

              // The source mesh's outer vertices lie 1.0 from its axis, from x = -3.875 to -1.875,
              // so the expected diameter is 2.0. With tolerance 0.01, anything from 1.99 to 2.01
              // passes.
              if (!isClose(diameter, 2.0, 0.01))
              {
                  meshTubeTest.addChild(new TestResult("Mesh Tube Test: Hollow tube conversion diameter failed.", false));
                  meshTubeTest.setPassed(false);
              } else {
                  meshTubeTest.addChild(new TestResult("Mesh Tube Test: Hollow tube conversion diameter pass.", true));
              }

              // The inner vertices of the source mesh lie 0.85 from the axis (x from -3.725 to
              // -2.025), so the wall is 1.0 - 0.85 = 0.15. The 0.01 tolerance accepts 0.14 to
              // 0.16; a value of 0.85 (inner radius) or 0.3 (difference of diameters) would both
              // fail.
              if (!isClose(wall, 0.15, 0.01))
              {
                  meshTubeTest.addChild(new TestResult("Mesh Tube Test: Hollow tube conversion wall thickness failed.", false));
                  meshTubeTest.setPassed(false);
              } else {
                  meshTubeTest.addChild(new TestResult("Mesh Tube Test: Hollow tube conversion wall thickness passed.", true));
              }

              // Continue the round trip: arc to mesh and back to arc.
              shiftObjectCoords(hollowArcInfo, new Vec3(3.0, 3.0, 0.0));
              // The arc is shifted and added only after both measurements, so the checks read
              // their values from an object that was not yet in the scene.
              window.addObject(hollowArcInfo, null);

              // Arc back to mesh for the hollow tube; a null here ends the round trip without a
              // recorded result.
              ObjectInfo hollowArcTwoInfo=rttm.getTubeGeometry(hollowArcInfo);
              if (hollowArcTwoInfo != null)
              {
                  shiftObjectCoords(hollowArcTwoInfo, new Vec3(3.0, 3.0, 0.0));
                  // The (3,3,0) offset is added to the mesh's own origin, stacking on the shift
                  // already applied to the arc it came from if rttm carries those coordinates
                  // over.
                  window.addObject(hollowArcTwoInfo, null);

                  // Final mesh-to-arc conversion of the hollow chain. The resulting arc is added
                  // for inspection, but its diameter and wall are not checked again.
                  ObjectInfo finalArcInfo=meshToRoundTube.getArcFromTubeMeshSync(theScene, hollowArcTwoInfo);
                  if (finalArcInfo != null)
                  {
                      shiftObjectCoords(finalArcInfo, new Vec3(3.0, 3.0, 0.0));
                      // Last object of the hollow chain; three objects (arc, mesh, arc) from this
                      // step are now in the scene in addition to the hollowTube mesh itself.
                      window.addObject(finalArcInfo, null);
                  }
              }
          } else {
              meshTubeTest.addChild(new TestResult("Mesh Tube Test: Hollow tube conversion returns ArcObject.", false));
              meshTubeTest.setPassed(false);
          }

          //
          // STEP 6
          //
          // Notched mesh tube test.
          ObjectInfo notchedTubeInfo = getNotchedTube(window);
          // getNotchedTube returns null only when building its mesh threw, since its ObjectInfo is
          // assigned last inside its try. In that case the whole step is skipped and no child
          // result is added.
          if (notchedTubeInfo != null)
          {
              // Add mesh tube to scene.
              window.addObject(notchedTubeInfo, null);

              // Convert mesh tube to arc.
              ObjectInfo notchedArcInfo = meshToRoundTube.getArcFromTubeMeshSync(theScene, notchedTubeInfo);
              // The only conversion failure in this step that is recorded, through the else branch
              // below.
              if (notchedArcInfo != null)
              {
                  // The notched mesh itself is not shifted, so the arc ends up offset by (3,0,0)
                  // from the mesh's position.
                  shiftObjectCoords(notchedArcInfo, new Vec3(3.0, 0.0, 0.0));
                  window.addObject(notchedArcInfo, null);

                  // Check endpoint verts.
                  ArcObject notchedArc = (ArcObject)notchedArcInfo.getObject();
                  // Only the first two vertices of the array are used by the check below; the
                  // total count is not checked for the notched tube.
                  MeshVertex[] verts = notchedArc.getVertices();
                  // With fewer than two vertices no distance can be taken, and no child result is
                  // recorded for the length check.
                  if (verts.length > 1)
                  {
                      // Compute the distance between vert 1 and vert 2.
                      Vec3 first = verts[0].r;
                      // The positions of the first two arc vertices are read from their r fields
                      // and compared directly, with no transformation by the object's coordinates.
                      Vec3 second = verts[1].r;
                      // The source mesh spans 2.09 to 2.8369 along y, from 26.5722 at its flat end
                      // to 28.6622 and 29.4091 at its cut end, well above the 1.0 threshold used
                      // below.
                      double dist = first.distance(second);
                      // Printed to standard output as well as checked, so the measured distance is
                      // visible even when the check passes.
                      System.out.println("dist "+dist);

                      // A distance of exactly 1.0 passes, since only values strictly below 1.0
                      // fail.
                      if (dist < 1.0)
                      {
                          meshTubeTest.addChild(new TestResult("Mesh Tube Test: Notched mesh tube to arc, length failed.", false));
                          meshTubeTest.setPassed(false);
                      } else {
                          meshTubeTest.addChild(new TestResult("Mesh Tube Test: Notched mesh tube to arc, length passed.", true));
                      }
                  }
              } else {
                  // A failed conversion here is logged and recorded as a failed check.
                  System.out.println(" Notched arc failed. ");
                  meshTubeTest.addChild(new TestResult("Mesh Tube Test: Notched mesh tube to arc conversion failed.", false));
                  meshTubeTest.setPassed(false);
              }
          }

          //
          // STEP 8
          //
          // Remove objects from selection.
          window.setSelection(-1);
          // Framing runs after steps 1 to 6 have added all their objects and the selection has
          // been cleared, so the view set here is the one the saved file and exports start from.
          window.frameCurrentViewWithCamera();
          // The tree, image and item list are refreshed after all additions and the selection
          // change, so the window shows the final object set before the save.
          window.updateTree();
          window.updateImage();
          window.rebuildItemList();

          //
          // STEP 9
          //
          // Save the file so graphics can be tested.
          //
          String meshToTubeFolder = path + System.getProperty("file.separator") + "mesh_to_tube_test";
          // Built from path plus the platform's file separator; for example, path "/tmp/out" gives
          // "/tmp/out/mesh_to_tube_test" where the separator is "/".
          File dir = new File(meshToTubeFolder);
          if (!dir.exists())
          {
            // mkdirs also creates any missing parent folders, so path itself need not exist
            // beforehand.
            dir.mkdirs();
          }

          // Save the scene.
          theScene.setName("Mesh_to_Tube_Test.ads");
          theScene.setDirectory(meshToTubeFolder);
          // The title repeats the file name without its extension.
          window.setTitle("Mesh_to_Tube_Test");
          // The save runs before the PDF exports, so the .ads file on disk reflects the scene as
          // it was after step 8.
          window.saveCommand();

          //
          // STEP 10
          //
          // Export PDF.
          ExportTubeNotchPDF arcNotch=new ExportTubeNotchPDF(window);
          arcNotch.exportArcTubeNotchPDF();

          // Export PDF.
          ExportTubeBendPDF arcBend=new ExportTubeBendPDF(window);
          // Runs second, after the notch export has finished on the same window.
          arcBend.exportArcTubeBendPDF();
        
        } finally {
          // Close the test window unless it is kept open for inspection.
          if (tests.shouldForceCloseTestWindows())
          {
            // Closes only when the Tests object asks for it. Otherwise the window stays open and a
            // note is appended to the text, so the reader knows to close it by hand.
            BrineTro.closeWindow(window);
          } else {
            // Appended even when the run ended by an exception, because finally runs before the
            // exception propagates, although the caller may never read the text in that case.
            text.append("Mesh Tube Test: Window left open for inspection (close it manually).\n");
          }
        }

        // Reached only when no early return happened and nothing threw; the early returns hand
        // back this same object with its failure already set.
        return meshTubeTest;
    }

    // TODO: Put this in Test common.
    public boolean isClose(double a, double b, double tol)
    { 
      // Inclusive comparison that ignores the tolerance's sign: isClose(2.005, 2.0, 0.01) is true
      // (difference 0.005), isClose(1.98, 2.0, 0.01) is false (difference 0.02), and a tolerance
      // of -0.01 behaves like 0.01. If either value is NaN the difference is NaN and the result is
      // false.
      return Math.abs(a - b) <= Math.abs(tol);
    }

    /**
     * Move object associated with the info so tests with multiple objects generated
     * are inspectable side-by-side instead of overlapping.
     **/
    private void shiftObjectCoords(ObjectInfo info, Vec3 offset)
    { 
      // A null info or offset returns without touching anything.
      if (info == null || offset == null) return;
      // Works on the result of duplicate() and installs it with setCoords at the end, rather than
      // editing the object's current coordinate system in place.
      CoordinateSystem shifted = info.getCoords().duplicate();
      // A new Vec3 is built from the origin so that the add on the next line works on this vector;
      // add's return value is not used.
      Vec3 origin = new Vec3(shifted.getOrigin());
      // Example: an origin of (1,0,0) with offset (2,2,-4) becomes (3,2,-4). Only the origin is
      // changed; the rest of the duplicated coordinate system is kept as it was.
      origin.add(offset);
      shifted.setOrigin(origin);
      // Called after the offset is applied, so the object sees one complete coordinate change
      // rather than a partly updated one.
      info.setCoords(shifted);
    }


        /**
         * Builds a closed tube mesh from fixed data: 22 rings of 24 vertices (528 in all), joined
         * in a chain by bands of 48 triangles and closed at both end rings by 22-triangle caps,
         * giving 21 × 48 + 2 × 22 = 1052 triangles. Chain order: cap, 0..47, 48..71, 72..119,
         * 120..215, 264..287, 216..263, 288..335, 384..407, 336..383, 456..479, 504..527,
         * 480..503, 432..455, 408..431, cap. The mesh is added to the window and returned.
         */
        public ObjectInfo constructCPillar(ADSWindow mainWin) {
                // Assigned only once the mesh has been built, so the method returns null if
                // anything before that point throws.
                ObjectInfo newObj = null;
                Throwable problem = null;

                // One try covers building the arrays, the mesh, the ObjectInfo and the addObject
                // call; any Throwable in them goes to the single catch at the end.
                try {
                        // The undo record is passed to addObject below, so adding the C-pillar is
                        // recorded in it.
                        UndoRecord undo = new UndoRecord(mainWin, false);

                        // 528 = 22 rings × 24. Four rings are stored interleaved as even and odd
                        // indices (0..47, 72..119, 216..263 and 336..383); the other fourteen each
                        // take 24 consecutive indices.
                        Vec3[] vertices = new Vec3[528];
                        // The even indices 0..46 form the first end ring. Each has x = 0.0, so the
                        // cap built from them lies in the plane x = 0; their y runs from 43.5279
                        // to 45.2778 and z from -24.9215 to -23.1717, both spans about 1.75.
                        vertices[0] = new Vec3(0.0, 45.2778, -24.0344);
                        // The odd indices 1..47 form the second ring, interleaved with the first;
                        // their x lies between 0.2414 and 0.3239, just off the end plane.
                        vertices[1] = new Vec3(0.3239, 45.2437, -24.2594);
                        vertices[2] = new Vec3(0.0, 45.2511, -24.2613);
                        vertices[3] = new Vec3(0.3225, 45.1593, -24.4716);
                        vertices[4] = new Vec3(0.0, 45.1667, -24.4735);
                        vertices[5] = new Vec3(0.3183, 45.0229, -24.6548);
                        vertices[6] = new Vec3(0.0, 45.0301, -24.6566);
                        vertices[7] = new Vec3(0.3118, 44.8438, -24.7964);
                        vertices[8] = new Vec3(0.0, 44.8509, -24.7982);
                        vertices[9] = new Vec3(0.3032, 44.6342, -24.8868);
                        vertices[10] = new Vec3(0.0, 44.6411, -24.8886);
                        vertices[11] = new Vec3(0.2933, 44.4084, -24.9198);
                        vertices[12] = new Vec3(0.0, 44.4151, -24.9215);
                        vertices[13] = new Vec3(0.2826, 44.1817, -24.8933);
                        vertices[14] = new Vec3(0.0, 44.1882, -24.8949);
                        vertices[15] = new Vec3(0.272, 43.9698, -24.8089);
                        vertices[16] = new Vec3(0.0, 43.976, -24.8104);
                        vertices[17] = new Vec3(0.262, 43.7868, -24.6724);
                        vertices[18] = new Vec3(0.0, 43.7928, -24.6739);
                        vertices[19] = new Vec3(0.2535, 43.6455, -24.4932);
                        vertices[20] = new Vec3(0.0, 43.6513, -24.4947);
                        vertices[21] = new Vec3(0.2469, 43.5553, -24.2834);
                        vertices[22] = new Vec3(0.0, 43.5609, -24.2849);
                        vertices[23] = new Vec3(0.2428, 43.5224, -24.0574);
                        vertices[24] = new Vec3(0.0, 43.5279, -24.0588);
                        vertices[25] = new Vec3(0.2414, 43.5491, -23.8306);
                        vertices[26] = new Vec3(0.0, 43.5546, -23.832);
                        vertices[27] = new Vec3(0.2428, 43.6335, -23.6183);
                        vertices[28] = new Vec3(0.0, 43.639, -23.6197);
                        vertices[29] = new Vec3(0.2469, 43.7699, -23.4352);
                        vertices[30] = new Vec3(0.0, 43.7755, -23.4366);
                        vertices[31] = new Vec3(0.2535, 43.949, -23.2936);
                        vertices[32] = new Vec3(0.0, 43.9548, -23.295);
                        vertices[33] = new Vec3(0.262, 44.1586, -23.2032);
                        vertices[34] = new Vec3(0.0, 44.1646, -23.2047);
                        vertices[35] = new Vec3(0.272, 44.3844, -23.1701);
                        vertices[36] = new Vec3(0.0, 44.3906, -23.1717);
                        vertices[37] = new Vec3(0.2826, 44.611, -23.1967);
                        vertices[38] = new Vec3(0.0, 44.6175, -23.1984);
                        vertices[39] = new Vec3(0.2933, 44.823, -23.2811);
                        vertices[40] = new Vec3(0.0, 44.8297, -23.2828);
                        vertices[41] = new Vec3(0.3032, 45.0059, -23.4176);
                        vertices[42] = new Vec3(0.0, 45.0129, -23.4193);
                        vertices[43] = new Vec3(0.3118, 45.1473, -23.5968);
                        vertices[44] = new Vec3(0.0, 45.1544, -23.5986);
                        vertices[45] = new Vec3(0.3183, 45.2375, -23.8065);
                        vertices[46] = new Vec3(0.0, 45.2448, -23.8084);
                        vertices[47] = new Vec3(0.3225, 45.2704, -24.0325);
                        // Vertices 48..71 form one ring with x between 3.7104 and 3.7928 and a y
                        // span of 43.3638 to 45.1118 (about 1.75). Faces 48..95 join it to the odd
                        // ring 1..47, and faces 144..191 join it to the odd ring 73..119.
                        vertices[48] = new Vec3(3.7914, 45.1118, -23.9924);
                        vertices[49] = new Vec3(3.7928, 45.0851, -24.2193);
                        vertices[50] = new Vec3(3.7914, 45.0007, -24.4315);
                        vertices[51] = new Vec3(3.7873, 44.8643, -24.6147);
                        vertices[52] = new Vec3(3.7807, 44.6852, -24.7563);
                        vertices[53] = new Vec3(3.7722, 44.4756, -24.8467);
                        vertices[54] = new Vec3(3.7623, 44.2498, -24.8797);
                        vertices[55] = new Vec3(3.7516, 44.0232, -24.8531);
                        vertices[56] = new Vec3(3.7409, 43.8112, -24.7687);
                        vertices[57] = new Vec3(3.731, 43.6282, -24.6323);
                        vertices[58] = new Vec3(3.7224, 43.4869, -24.4531);
                        vertices[59] = new Vec3(3.7159, 43.3967, -24.2433);
                        vertices[60] = new Vec3(3.7118, 43.3638, -24.0173);
                        vertices[61] = new Vec3(3.7104, 43.3905, -23.7905);
                        vertices[62] = new Vec3(3.7118, 43.4749, -23.5782);
                        vertices[63] = new Vec3(3.7159, 43.6113, -23.395);
                        vertices[64] = new Vec3(3.7224, 43.7904, -23.2534);
                        vertices[65] = new Vec3(3.731, 44.0, -23.163);
                        vertices[66] = new Vec3(3.7409, 44.2258, -23.13);
                        vertices[67] = new Vec3(3.7516, 44.4524, -23.1566);
                        vertices[68] = new Vec3(3.7623, 44.6644, -23.241);
                        vertices[69] = new Vec3(3.7722, 44.8473, -23.3774);
                        vertices[70] = new Vec3(3.7807, 44.9887, -23.5567);
                        vertices[71] = new Vec3(3.7873, 45.0789, -23.7664);
                        // Indices 72..119 hold two interleaved rings: even 72..118 at x 10.6483 to
                        // 10.7307, and odd 73..119 at x 7.1793 to 7.2618. The band between them
                        // (faces 96..143) therefore spans about 3.47 in x.
                        vertices[72] = new Vec3(10.7293, 44.6835, -24.3512);
                        // Vertex 73 opens the odd ring, the one nearer the start of the chain in
                        // x; in the chain it comes before the even ring despite the interleaving.
                        vertices[73] = new Vec3(7.2604, 44.8421, -24.3914);
                        vertices[74] = new Vec3(10.7307, 44.7679, -24.139);
                        vertices[75] = new Vec3(7.2618, 44.9265, -24.1791);
                        vertices[76] = new Vec3(10.7293, 44.7946, -23.9121);
                        vertices[77] = new Vec3(7.2604, 44.9532, -23.9523);
                        vertices[78] = new Vec3(10.7252, 44.7617, -23.6861);
                        vertices[79] = new Vec3(7.2562, 44.9203, -23.7263);
                        vertices[80] = new Vec3(10.7186, 44.6715, -23.4764);
                        vertices[81] = new Vec3(7.2497, 44.8301, -23.5165);
                        vertices[82] = new Vec3(10.7101, 44.5302, -23.2972);
                        vertices[83] = new Vec3(7.2411, 44.6888, -23.3373);
                        vertices[84] = new Vec3(10.7002, 44.3472, -23.1607);
                        vertices[85] = new Vec3(7.2312, 44.5058, -23.2009);
                        vertices[86] = new Vec3(10.6895, 44.1353, -23.0763);
                        vertices[87] = new Vec3(7.2205, 44.2938, -23.1165);
                        vertices[88] = new Vec3(10.6788, 43.9086, -23.0497);
                        vertices[89] = new Vec3(7.2099, 44.0672, -23.0899);
                        vertices[90] = new Vec3(10.6689, 43.6828, -23.0828);
                        vertices[91] = new Vec3(7.1999, 43.8414, -23.1229);
                        vertices[92] = new Vec3(10.6603, 43.4732, -23.1732);
                        vertices[93] = new Vec3(7.1914, 43.6318, -23.2133);
                        vertices[94] = new Vec3(10.6538, 43.2941, -23.3148);
                        vertices[95] = new Vec3(7.1848, 43.4527, -23.3549);
                        vertices[96] = new Vec3(10.6497, 43.1577, -23.4979);
                        vertices[97] = new Vec3(7.1807, 43.3163, -23.5381);
                        vertices[98] = new Vec3(10.6483, 43.0733, -23.7102);
                        vertices[99] = new Vec3(7.1793, 43.2319, -23.7503);
                        vertices[100] = new Vec3(10.6497, 43.0466, -23.937);
                        vertices[101] = new Vec3(7.1807, 43.2052, -23.9772);
                        vertices[102] = new Vec3(10.6538, 43.0795, -24.163);
                        vertices[103] = new Vec3(7.1848, 43.2381, -24.2032);
                        vertices[104] = new Vec3(10.6603, 43.1697, -24.3728);
                        vertices[105] = new Vec3(7.1914, 43.3283, -24.4129);
                        vertices[106] = new Vec3(10.6689, 43.3111, -24.552);
                        vertices[107] = new Vec3(7.1999, 43.4697, -24.5921);
                        vertices[108] = new Vec3(10.6788, 43.494, -24.6885);
                        vertices[109] = new Vec3(7.2099, 43.6526, -24.7286);
                        vertices[110] = new Vec3(10.6895, 43.706, -24.7729);
                        vertices[111] = new Vec3(7.2205, 43.8646, -24.813);
                        vertices[112] = new Vec3(10.7002, 43.9326, -24.7994);
                        vertices[113] = new Vec3(7.2312, 44.0912, -24.8396);
                        vertices[114] = new Vec3(10.7101, 44.1584, -24.7664);
                        vertices[115] = new Vec3(7.2411, 44.317, -24.8065);
                        vertices[116] = new Vec3(10.7186, 44.368, -24.676);
                        vertices[117] = new Vec3(7.2497, 44.5266, -24.7161);
                        vertices[118] = new Vec3(10.7252, 44.5471, -24.5344);
                        vertices[119] = new Vec3(7.2562, 44.7057, -24.5745);
                        // Ring 120..143 has x from 11.2262 to 11.506, a spread of 0.28, wider than
                        // the earlier rings, so this ring is not perpendicular to the x axis.
                        // Faces 192..239 tie it to the even ring 72..118, and faces 240..287 tie
                        // it to ring 144..167.
                        vertices[120] = new Vec3(11.506, 44.6896, -24.1192);
                        vertices[121] = new Vec3(11.5013, 44.6055, -24.3315);
                        vertices[122] = new Vec3(11.4873, 44.4701, -24.5149);
                        vertices[123] = new Vec3(11.4651, 44.2926, -24.6569);
                        vertices[124] = new Vec3(11.4361, 44.085, -24.7479);
                        vertices[125] = new Vec3(11.4023, 43.8616, -24.7815);
                        vertices[126] = new Vec3(11.3661, 43.6376, -24.7556);
                        vertices[127] = new Vec3(11.3299, 43.4282, -24.6718);
                        vertices[128] = new Vec3(11.2962, 43.2477, -24.536);
                        vertices[129] = new Vec3(11.2672, 43.1084, -24.3573);
                        vertices[130] = new Vec3(11.245, 43.0198, -24.1479);
                        vertices[131] = new Vec3(11.231, 42.9879, -23.9222);
                        vertices[132] = new Vec3(11.2262, 43.0149, -23.6954);
                        vertices[133] = new Vec3(11.231, 43.099, -23.4831);
                        vertices[134] = new Vec3(11.245, 43.2344, -23.2997);
                        vertices[135] = new Vec3(11.2672, 43.4119, -23.1577);
                        vertices[136] = new Vec3(11.2962, 43.6195, -23.0667);
                        vertices[137] = new Vec3(11.3299, 43.8428, -23.0331);
                        vertices[138] = new Vec3(11.3661, 44.0669, -23.059);
                        vertices[139] = new Vec3(11.4023, 44.2763, -23.1428);
                        vertices[140] = new Vec3(11.4361, 44.4568, -23.2786);
                        vertices[141] = new Vec3(11.4651, 44.5961, -23.4573);
                        vertices[142] = new Vec3(11.4873, 44.6847, -23.6667);
                        vertices[143] = new Vec3(11.5013, 44.7166, -23.8924);
                        // Ring 144..167 has x from 14.771 to 15.0508. Faces 240..287 join it to
                        // ring 120..143, and faces 288..335 join it to ring 168..191.
                        vertices[144] = new Vec3(15.0461, 44.16, -23.7516);
                        vertices[145] = new Vec3(15.0508, 44.133, -23.9783);
                        vertices[146] = new Vec3(15.0461, 44.0489, -24.1907);
                        vertices[147] = new Vec3(15.0321, 43.9135, -24.3741);
                        vertices[148] = new Vec3(15.0099, 43.736, -24.5161);
                        vertices[149] = new Vec3(14.9809, 43.5284, -24.607);
                        vertices[150] = new Vec3(14.9472, 43.305, -24.6407);
                        vertices[151] = new Vec3(14.9109, 43.081, -24.6147);
                        vertices[152] = new Vec3(14.8747, 42.8716, -24.531);
                        vertices[153] = new Vec3(14.841, 42.6911, -24.3951);
                        vertices[154] = new Vec3(14.812, 42.5518, -24.2164);
                        vertices[155] = new Vec3(14.7898, 42.4632, -24.0071);
                        vertices[156] = new Vec3(14.7758, 42.4313, -23.7813);
                        vertices[157] = new Vec3(14.771, 42.4583, -23.5546);
                        vertices[158] = new Vec3(14.7758, 42.5424, -23.3422);
                        vertices[159] = new Vec3(14.7898, 42.6778, -23.1588);
                        vertices[160] = new Vec3(14.812, 42.8553, -23.0168);
                        vertices[161] = new Vec3(14.841, 43.0629, -22.9259);
                        vertices[162] = new Vec3(14.8747, 43.2863, -22.8923);
                        vertices[163] = new Vec3(14.9109, 43.5103, -22.9182);
                        vertices[164] = new Vec3(14.9472, 43.7197, -23.0019);
                        vertices[165] = new Vec3(14.9809, 43.9002, -23.1378);
                        vertices[166] = new Vec3(15.0099, 44.0395, -23.3165);
                        vertices[167] = new Vec3(15.0321, 44.1281, -23.5258);
                        // Ring 168..191 has x from 18.3159 to 18.5956. Its band to 144..167 (faces
                        // 288..335) walks that ring in descending order while walking this one
                        // upward.
                        vertices[168] = new Vec3(18.5909, 43.4923, -24.0498);
                        vertices[169] = new Vec3(18.5956, 43.5764, -23.8375);
                        vertices[170] = new Vec3(18.5909, 43.6034, -23.6107);
                        vertices[171] = new Vec3(18.5769, 43.5716, -23.385);
                        vertices[172] = new Vec3(18.5547, 43.4829, -23.1756);
                        vertices[173] = new Vec3(18.5257, 43.3436, -22.9969);
                        vertices[174] = new Vec3(18.492, 43.1631, -22.8611);
                        vertices[175] = new Vec3(18.4557, 42.9537, -22.7774);
                        vertices[176] = new Vec3(18.4195, 42.7297, -22.7514);
                        vertices[177] = new Vec3(18.3858, 42.5063, -22.7851);
                        vertices[178] = new Vec3(18.3568, 42.2987, -22.876);
                        vertices[179] = new Vec3(18.3346, 42.1212, -23.018);
                        vertices[180] = new Vec3(18.3206, 41.9858, -23.2014);
                        vertices[181] = new Vec3(18.3159, 41.9017, -23.4137);
                        vertices[182] = new Vec3(18.3206, 41.8747, -23.6405);
                        vertices[183] = new Vec3(18.3346, 41.9066, -23.8663);
                        vertices[184] = new Vec3(18.3568, 41.9952, -24.0756);
                        vertices[185] = new Vec3(18.3858, 42.1345, -24.2543);
                        vertices[186] = new Vec3(18.4195, 42.315, -24.3901);
                        vertices[187] = new Vec3(18.4557, 42.5244, -24.4739);
                        vertices[188] = new Vec3(18.492, 42.7485, -24.4998);
                        vertices[189] = new Vec3(18.5257, 42.9718, -24.4662);
                        vertices[190] = new Vec3(18.5547, 43.1794, -24.3753);
                        vertices[191] = new Vec3(18.5769, 43.3569, -24.2332);
                        // Ring 192..215 has x from 19.2241 to 19.814. Faces 336..383 join it to
                        // 168..191, and faces 481..527 join it across the junction to ring
                        // 264..287.
                        vertices[192] = new Vec3(19.814, 43.2721, -23.7605);
                        vertices[193] = new Vec3(19.8039, 43.1893, -23.9731);
                        vertices[194] = new Vec3(19.7745, 43.0577, -24.1575);
                        vertices[195] = new Vec3(19.7276, 42.8864, -24.3011);
                        vertices[196] = new Vec3(19.6665, 42.6869, -24.3941);
                        vertices[197] = new Vec3(19.5954, 42.4728, -24.4301);
                        vertices[198] = new Vec3(19.519, 42.2588, -24.4067);
                        vertices[199] = new Vec3(19.4427, 42.0594, -24.3255);
                        vertices[200] = new Vec3(19.3716, 41.8882, -24.192);
                        vertices[201] = new Vec3(19.3105, 41.757, -24.0153);
                        vertices[202] = new Vec3(19.2636, 41.6745, -23.8075);
                        vertices[203] = new Vec3(19.2341, 41.6465, -23.5828);
                        vertices[204] = new Vec3(19.2241, 41.6748, -23.3563);
                        vertices[205] = new Vec3(19.2341, 41.7576, -23.1437);
                        vertices[206] = new Vec3(19.2636, 41.8891, -22.9593);
                        vertices[207] = new Vec3(19.3105, 42.0605, -22.8157);
                        vertices[208] = new Vec3(19.3716, 42.26, -22.7227);
                        vertices[209] = new Vec3(19.4427, 42.4741, -22.6867);
                        vertices[210] = new Vec3(19.519, 42.6881, -22.7101);
                        vertices[211] = new Vec3(19.5954, 42.8875, -22.7913);
                        vertices[212] = new Vec3(19.6665, 43.0586, -22.9248);
                        vertices[213] = new Vec3(19.7276, 43.1899, -23.1015);
                        vertices[214] = new Vec3(19.7745, 43.2724, -23.3093);
                        vertices[215] = new Vec3(19.8039, 43.3004, -23.5341);
                        // Indices 216..263 are again two interleaved rings: even 216..262 with x
                        // from 21.4906 to 22.8544, and odd 217..263 with x from 20.8385 to
                        // 21.9796. The x spread within each ring exceeds 1, so both are steeply
                        // tilted relative to the x axis.
                        vertices[216] = new Vec3(22.8312, 41.0998, -23.4444);
                        vertices[217] = new Vec3(21.9796, 42.0501, -23.4513);
                        vertices[218] = new Vec3(22.8544, 41.1735, -23.2295);
                        vertices[219] = new Vec3(21.9602, 42.0838, -23.2262);
                        vertices[220] = new Vec3(22.8312, 41.2109, -23.0053);
                        vertices[221] = new Vec3(21.9032, 42.0713, -23.0054);
                        vertices[222] = new Vec3(22.7631, 41.2096, -22.7873);
                        vertices[223] = new Vec3(21.8125, 42.0135, -22.8038);
                        vertices[224] = new Vec3(22.6547, 41.1696, -22.5903);
                        vertices[225] = new Vec3(21.6943, 41.9145, -22.6353);
                        vertices[226] = new Vec3(22.5135, 41.0936, -22.4276);
                        vertices[227] = new Vec3(21.5567, 41.7808, -22.5113);
                        vertices[228] = new Vec3(22.349, 40.9869, -22.3104);
                        vertices[229] = new Vec3(21.4091, 41.6217, -22.4403);
                        vertices[230] = new Vec3(22.1725, 40.8566, -22.2467);
                        vertices[231] = new Vec3(21.2614, 41.4479, -22.4271);
                        vertices[232] = new Vec3(21.996, 40.7117, -22.2408);
                        vertices[233] = new Vec3(21.1238, 41.2714, -22.4726);
                        vertices[234] = new Vec3(21.8315, 40.5621, -22.2931);
                        vertices[235] = new Vec3(21.0056, 41.1041, -22.5737);
                        vertices[236] = new Vec3(21.6903, 40.4179, -22.4001);
                        vertices[237] = new Vec3(20.9149, 40.9574, -22.7235);
                        vertices[238] = new Vec3(21.5819, 40.289, -22.5544);
                        vertices[239] = new Vec3(20.8579, 40.8414, -22.9118);
                        vertices[240] = new Vec3(21.5138, 40.1841, -22.7455);
                        vertices[241] = new Vec3(20.8385, 40.7639, -23.1258);
                        vertices[242] = new Vec3(21.4906, 40.1104, -22.9605);
                        vertices[243] = new Vec3(20.8579, 40.7303, -23.3509);
                        vertices[244] = new Vec3(21.5138, 40.073, -23.1846);
                        vertices[245] = new Vec3(20.9149, 40.7428, -23.5718);
                        vertices[246] = new Vec3(21.5819, 40.0743, -23.4026);
                        vertices[247] = new Vec3(21.0056, 40.8005, -23.7733);
                        vertices[248] = new Vec3(21.6903, 40.1143, -23.5997);
                        vertices[249] = new Vec3(21.1238, 40.8996, -23.9418);
                        vertices[250] = new Vec3(21.8315, 40.1903, -23.7623);
                        vertices[251] = new Vec3(21.2614, 41.0333, -24.0658);
                        vertices[252] = new Vec3(21.996, 40.2971, -23.8795);
                        vertices[253] = new Vec3(21.4091, 41.1924, -24.1368);
                        vertices[254] = new Vec3(22.1725, 40.4273, -23.9432);
                        vertices[255] = new Vec3(21.5567, 41.3661, -24.15);
                        vertices[256] = new Vec3(22.349, 40.5722, -23.9491);
                        vertices[257] = new Vec3(21.6943, 41.5427, -24.1045);
                        vertices[258] = new Vec3(22.5135, 40.7218, -23.8968);
                        vertices[259] = new Vec3(21.8125, 41.71, -24.0034);
                        vertices[260] = new Vec3(22.6547, 40.866, -23.7899);
                        vertices[261] = new Vec3(21.9032, 41.8566, -23.8536);
                        vertices[262] = new Vec3(22.7631, 40.995, -23.6356);
                        vertices[263] = new Vec3(21.9602, 41.9727, -23.6653);
                        // Ring 264..287 (x 20.0744 to 20.9547) is numbered after the 216..263 pair
                        // but lies between ring 192..215 and the odd ring 217..263 in the chain;
                        // faces 432..527 stitch it to both.
                        vertices[264] = new Vec3(20.0744, 41.2913, -23.2593);
                        vertices[265] = new Vec3(20.0894, 41.3718, -23.046);
                        vertices[266] = new Vec3(20.0894, 41.2607, -23.4851);
                        vertices[267] = new Vec3(20.1334, 41.2822, -23.7083);
                        vertices[268] = new Vec3(20.2034, 41.3542, -23.9134);
                        vertices[269] = new Vec3(20.2945, 41.472, -24.0866);
                        vertices[270] = new Vec3(20.4007, 41.6273, -24.2161);
                        vertices[271] = new Vec3(20.5146, 41.8098, -24.2931);
                        vertices[272] = new Vec3(20.6285, 42.0068, -24.3122);
                        vertices[273] = new Vec3(20.7347, 42.2051, -24.2722);
                        vertices[274] = new Vec3(20.8258, 42.391, -24.1758);
                        vertices[275] = new Vec3(20.8958, 42.552, -24.0296);
                        vertices[276] = new Vec3(20.9397, 42.677, -23.8435);
                        vertices[277] = new Vec3(20.9547, 42.7575, -23.6303);
                        vertices[278] = new Vec3(20.9397, 42.7881, -23.4044);
                        vertices[279] = new Vec3(20.8958, 42.7666, -23.1813);
                        vertices[280] = new Vec3(20.8258, 42.6946, -22.9761);
                        vertices[281] = new Vec3(20.7347, 42.5769, -22.8029);
                        vertices[282] = new Vec3(20.6285, 42.4215, -22.6734);
                        vertices[283] = new Vec3(20.5146, 42.2391, -22.5965);
                        vertices[284] = new Vec3(20.4007, 42.042, -22.5774);
                        vertices[285] = new Vec3(20.2945, 41.8437, -22.6174);
                        vertices[286] = new Vec3(20.2034, 41.6578, -22.7138);
                        vertices[287] = new Vec3(20.1334, 41.4968, -22.86);
                        // Ring 288..311 has x from 23.7933 to 25.1572. It is joined to the even
                        // ring 216..262 by faces 528..575 and to ring 312..335 by faces 576..623.
                        vertices[288] = new Vec3(25.1339, 38.4344, -22.3028);
                        vertices[289] = new Vec3(25.1572, 38.3969, -22.5269);
                        vertices[290] = new Vec3(25.1339, 38.3233, -22.7419);
                        vertices[291] = new Vec3(25.0658, 38.2184, -22.933);
                        vertices[292] = new Vec3(24.9575, 38.0895, -23.0873);
                        vertices[293] = new Vec3(24.8162, 37.9453, -23.1943);
                        vertices[294] = new Vec3(24.6518, 37.7956, -23.2466);
                        vertices[295] = new Vec3(24.4753, 37.6508, -23.2407);
                        vertices[296] = new Vec3(24.2988, 37.5205, -23.1769);
                        vertices[297] = new Vec3(24.1343, 37.4138, -23.0598);
                        vertices[298] = new Vec3(23.9931, 37.3378, -22.8971);
                        vertices[299] = new Vec3(23.8847, 37.2978, -22.7);
                        vertices[300] = new Vec3(23.8166, 37.2964, -22.482);
                        vertices[301] = new Vec3(23.7933, 37.3339, -22.2579);
                        vertices[302] = new Vec3(23.8166, 37.4075, -22.0429);
                        vertices[303] = new Vec3(23.8847, 37.5124, -21.8518);
                        vertices[304] = new Vec3(23.9931, 37.6413, -21.6975);
                        vertices[305] = new Vec3(24.1343, 37.7855, -21.5905);
                        vertices[306] = new Vec3(24.2988, 37.9352, -21.5382);
                        vertices[307] = new Vec3(24.4753, 38.08, -21.5441);
                        vertices[308] = new Vec3(24.6518, 38.2103, -21.6078);
                        vertices[309] = new Vec3(24.8162, 38.3171, -21.725);
                        vertices[310] = new Vec3(24.9575, 38.393, -21.8877);
                        vertices[311] = new Vec3(25.0658, 38.433, -22.0847);
                        // Ring 312..335 has x from 26.0961 to 27.4599. Faces 576..623 and 672..719
                        // join it to its neighbours 288..311 and 384..407.
                        vertices[312] = new Vec3(27.4367, 35.5467, -22.0393);
                        vertices[313] = new Vec3(27.4599, 35.6204, -21.8243);
                        vertices[314] = new Vec3(27.4367, 35.6578, -21.6002);
                        vertices[315] = new Vec3(27.3686, 35.6565, -21.3822);
                        vertices[316] = new Vec3(27.2602, 35.6165, -21.1851);
                        vertices[317] = new Vec3(27.119, 35.5405, -21.0224);
                        vertices[318] = new Vec3(26.9545, 35.4337, -20.9053);
                        vertices[319] = new Vec3(26.778, 35.3035, -20.8416);
                        vertices[320] = new Vec3(26.6015, 35.1586, -20.8356);
                        vertices[321] = new Vec3(26.4371, 35.009, -20.888);
                        vertices[322] = new Vec3(26.2958, 34.8648, -20.9949);
                        vertices[323] = new Vec3(26.1875, 34.7359, -21.1492);
                        vertices[324] = new Vec3(26.1193, 34.631, -21.3404);
                        vertices[325] = new Vec3(26.0961, 34.5573, -21.5553);
                        vertices[326] = new Vec3(26.1193, 34.5199, -21.7795);
                        vertices[327] = new Vec3(26.1875, 34.5212, -21.9975);
                        vertices[328] = new Vec3(26.2958, 34.5612, -22.1945);
                        vertices[329] = new Vec3(26.4371, 34.6372, -22.3572);
                        vertices[330] = new Vec3(26.6015, 34.7439, -22.4744);
                        vertices[331] = new Vec3(26.778, 34.8742, -22.5381);
                        vertices[332] = new Vec3(26.9545, 35.0191, -22.544);
                        vertices[333] = new Vec3(27.119, 35.1687, -22.4917);
                        vertices[334] = new Vec3(27.2602, 35.3129, -22.3847);
                        vertices[335] = new Vec3(27.3686, 35.4418, -22.2304);
                        // Indices 336..383 are two interleaved rings spread mainly along y: even
                        // 336..382 at y 31.2295 to 31.6587, and odd 337..383 at y 32.4599 to
                        // 33.032. The even ring's x runs from 27.227 to 28.977, a span of 1.75. In
                        // the chain they follow ring 384..407, not ring 312..335.
                        vertices[336] = new Vec3(27.8755, 31.2368, -21.5869);
                        vertices[337] = new Vec3(27.9498, 32.5313, -21.9452);
                        vertices[338] = new Vec3(28.102, 31.2295, -21.6158);
                        vertices[339] = new Vec3(28.1705, 32.5878, -21.9288);
                        vertices[340] = new Vec3(28.3285, 31.2368, -21.5869);
                        vertices[341] = new Vec3(28.3762, 32.655, -21.8556);
                        vertices[342] = new Vec3(28.5395, 31.2582, -21.5022);
                        vertices[343] = new Vec3(28.5528, 32.7284, -21.7308);
                        vertices[344] = new Vec3(28.7207, 31.2923, -21.3674);
                        vertices[345] = new Vec3(28.6883, 32.8031, -21.5627);
                        vertices[346] = new Vec3(28.8598, 31.3368, -21.1917);
                        vertices[347] = new Vec3(28.7735, 32.8738, -21.3629);
                        vertices[348] = new Vec3(28.9472, 31.3885, -20.9871);
                        vertices[349] = new Vec3(28.8026, 32.9358, -21.145);
                        vertices[350] = new Vec3(28.977, 31.4441, -20.7676);
                        vertices[351] = new Vec3(28.7735, 32.9849, -20.9238);
                        vertices[352] = new Vec3(28.9472, 31.4997, -20.548);
                        vertices[353] = new Vec3(28.6883, 33.0177, -20.7145);
                        vertices[354] = new Vec3(28.8598, 31.5514, -20.3434);
                        vertices[355] = new Vec3(28.5528, 33.032, -20.5311);
                        vertices[356] = new Vec3(28.7207, 31.5959, -20.1677);
                        vertices[357] = new Vec3(28.3762, 33.0268, -20.3864);
                        vertices[358] = new Vec3(28.5395, 31.63, -20.0329);
                        vertices[359] = new Vec3(28.1705, 33.0024, -20.2901);
                        vertices[360] = new Vec3(28.3285, 31.6514, -19.9482);
                        vertices[361] = new Vec3(27.9498, 32.9606, -20.2487);
                        vertices[362] = new Vec3(28.102, 31.6587, -19.9193);
                        vertices[363] = new Vec3(27.7291, 32.9042, -20.2652);
                        vertices[364] = new Vec3(27.8755, 31.6514, -19.9482);
                        vertices[365] = new Vec3(27.5234, 32.8369, -20.3383);
                        vertices[366] = new Vec3(27.6645, 31.63, -20.0329);
                        vertices[367] = new Vec3(27.3468, 32.7635, -20.4632);
                        vertices[368] = new Vec3(27.4833, 31.5959, -20.1677);
                        vertices[369] = new Vec3(27.2112, 32.6889, -20.6312);
                        vertices[370] = new Vec3(27.3442, 31.5514, -20.3434);
                        vertices[371] = new Vec3(27.126, 32.6181, -20.831);
                        vertices[372] = new Vec3(27.2568, 31.4997, -20.548);
                        vertices[373] = new Vec3(27.097, 32.5561, -21.0489);
                        vertices[374] = new Vec3(27.227, 31.4441, -20.7676);
                        vertices[375] = new Vec3(27.126, 32.507, -21.2701);
                        vertices[376] = new Vec3(27.2568, 31.3885, -20.9871);
                        vertices[377] = new Vec3(27.2112, 32.4742, -21.4795);
                        vertices[378] = new Vec3(27.3442, 31.3368, -21.1917);
                        vertices[379] = new Vec3(27.3468, 32.4599, -21.6628);
                        vertices[380] = new Vec3(27.4833, 31.2923, -21.3674);
                        vertices[381] = new Vec3(27.5234, 32.4652, -21.8076);
                        vertices[382] = new Vec3(27.6645, 31.2582, -21.5022);
                        vertices[383] = new Vec3(27.7291, 32.4895, -21.9039);
                        // Ring 384..407 has y from 33.554 to 34.4096. It sits between ring
                        // 312..335 (faces 672..719) and the odd ring 337..383 (faces 720..767).
                        vertices[384] = new Vec3(28.2882, 34.3519, -21.5033);
                        vertices[385] = new Vec3(28.2614, 34.2837, -21.7197);
                        vertices[386] = new Vec3(28.1827, 34.195, -21.9149);
                        vertices[387] = new Vec3(28.0576, 34.0917, -22.0757);
                        vertices[388] = new Vec3(27.8945, 33.9809, -22.1911);
                        vertices[389] = new Vec3(27.7046, 33.8702, -22.2533);
                        vertices[390] = new Vec3(27.5009, 33.7671, -22.258);
                        vertices[391] = new Vec3(27.2971, 33.6787, -22.2048);
                        vertices[392] = new Vec3(27.1072, 33.6109, -22.0975);
                        vertices[393] = new Vec3(26.9441, 33.5683, -21.9433);
                        vertices[394] = new Vec3(26.819, 33.554, -21.7527);
                        vertices[395] = new Vec3(26.7404, 33.5688, -21.5388);
                        vertices[396] = new Vec3(26.7135, 33.6117, -21.316);
                        vertices[397] = new Vec3(26.7404, 33.6799, -21.0997);
                        vertices[398] = new Vec3(26.819, 33.7686, -20.9045);
                        vertices[399] = new Vec3(26.9441, 33.8719, -20.7437);
                        vertices[400] = new Vec3(27.1072, 33.9826, -20.6282);
                        vertices[401] = new Vec3(27.2971, 34.0933, -20.5661);
                        vertices[402] = new Vec3(27.5009, 34.1964, -20.5614);
                        vertices[403] = new Vec3(27.7046, 34.2849, -20.6146);
                        vertices[404] = new Vec3(27.8945, 34.3527, -20.7219);
                        vertices[405] = new Vec3(28.0576, 34.3952, -20.8761);
                        vertices[406] = new Vec3(28.1827, 34.4096, -21.0667);
                        vertices[407] = new Vec3(28.2614, 34.3948, -21.2806);
                        // Ring 408..431 is the last end ring. Its vertices come in pairs that
                        // share y and z but differ in x, for example 408 and 409, both at y
                        // 12.8574 and z -15.8308, with x 28.9472 and 27.2568. Vertices 422 and 431
                        // are unpaired, and the ring's x extent, 27.227 to 28.977, is 1.75.
                        vertices[408] = new Vec3(28.9472, 12.8574, -15.8308);
                        vertices[409] = new Vec3(27.2568, 12.8574, -15.8308);
                        vertices[410] = new Vec3(28.977, 12.8019, -16.0503);
                        vertices[411] = new Vec3(27.227, 12.8019, -16.0503);
                        vertices[412] = new Vec3(28.9472, 12.7463, -16.2699);
                        vertices[413] = new Vec3(27.2568, 12.7463, -16.2699);
                        vertices[414] = new Vec3(28.8598, 12.6945, -16.4745);
                        vertices[415] = new Vec3(27.3442, 12.6945, -16.4745);
                        vertices[416] = new Vec3(28.7207, 12.6501, -16.6502);
                        vertices[417] = new Vec3(27.4833, 12.6501, -16.6502);
                        vertices[418] = new Vec3(28.5395, 12.616, -16.785);
                        vertices[419] = new Vec3(27.6645, 12.616, -16.785);
                        vertices[420] = new Vec3(28.3285, 12.5945, -16.8697);
                        vertices[421] = new Vec3(27.8755, 12.5945, -16.8697);
                        vertices[422] = new Vec3(28.102, 12.5872, -16.8986);
                        vertices[423] = new Vec3(27.3442, 12.9092, -15.6262);
                        vertices[424] = new Vec3(28.8598, 12.9092, -15.6262);
                        vertices[425] = new Vec3(27.4833, 12.9536, -15.4505);
                        vertices[426] = new Vec3(28.7207, 12.9536, -15.4505);
                        vertices[427] = new Vec3(27.6645, 12.9877, -15.3157);
                        vertices[428] = new Vec3(28.5395, 12.9877, -15.3157);
                        vertices[429] = new Vec3(27.8755, 13.0092, -15.231);
                        vertices[430] = new Vec3(28.3285, 13.0092, -15.231);
                        vertices[431] = new Vec3(28.102, 13.0165, -15.2021);
                        // Ring 432..455 has y from 16.3157 to 16.7449 and x from 27.227 to 28.977.
                        // It neighbours the end ring through faces 812..859 and, unlike that ring,
                        // is numbered in plain order around the tube.
                        vertices[432] = new Vec3(28.9472, 16.4747, -17.2133);
                        vertices[433] = new Vec3(28.977, 16.5303, -16.9938);
                        vertices[434] = new Vec3(28.9472, 16.5859, -16.7742);
                        vertices[435] = new Vec3(28.8598, 16.6376, -16.5697);
                        vertices[436] = new Vec3(28.7207, 16.6821, -16.394);
                        vertices[437] = new Vec3(28.5395, 16.7162, -16.2592);
                        vertices[438] = new Vec3(28.3285, 16.7376, -16.1744);
                        vertices[439] = new Vec3(28.102, 16.7449, -16.1455);
                        vertices[440] = new Vec3(27.8755, 16.7376, -16.1744);
                        vertices[441] = new Vec3(27.6645, 16.7162, -16.2592);
                        vertices[442] = new Vec3(27.4833, 16.6821, -16.394);
                        vertices[443] = new Vec3(27.3442, 16.6376, -16.5697);
                        vertices[444] = new Vec3(27.2568, 16.5859, -16.7742);
                        vertices[445] = new Vec3(27.227, 16.5303, -16.9938);
                        vertices[446] = new Vec3(27.2568, 16.4747, -17.2133);
                        vertices[447] = new Vec3(27.3442, 16.423, -17.4179);
                        vertices[448] = new Vec3(27.4833, 16.3785, -17.5936);
                        vertices[449] = new Vec3(27.6645, 16.3444, -17.7284);
                        vertices[450] = new Vec3(27.8755, 16.323, -17.8131);
                        vertices[451] = new Vec3(28.102, 16.3157, -17.842);
                        vertices[452] = new Vec3(28.3285, 16.323, -17.8131);
                        vertices[453] = new Vec3(28.5395, 16.3444, -17.7284);
                        vertices[454] = new Vec3(28.7207, 16.3785, -17.5936);
                        vertices[455] = new Vec3(28.8598, 16.423, -17.4179);
                        // Ring 456..479 has y from 27.501 to 27.9303. It is joined to the even
                        // ring 336..382 by faces 860..907 and to ring 504..527 by faces
                        // 1004..1051.
                        vertices[456] = new Vec3(28.3285, 27.5083, -20.6435);
                        vertices[457] = new Vec3(28.102, 27.501, -20.6724);
                        vertices[458] = new Vec3(27.8755, 27.5083, -20.6435);
                        vertices[459] = new Vec3(27.6645, 27.5298, -20.5587);
                        vertices[460] = new Vec3(27.4833, 27.5639, -20.4239);
                        vertices[461] = new Vec3(27.3442, 27.6083, -20.2482);
                        vertices[462] = new Vec3(27.2568, 27.6601, -20.0437);
                        vertices[463] = new Vec3(27.227, 27.7156, -19.8241);
                        vertices[464] = new Vec3(27.2568, 27.7712, -19.6046);
                        vertices[465] = new Vec3(27.3442, 27.823, -19.4);
                        vertices[466] = new Vec3(27.4833, 27.8674, -19.2243);
                        vertices[467] = new Vec3(27.6645, 27.9015, -19.0895);
                        vertices[468] = new Vec3(27.8755, 27.923, -19.0048);
                        vertices[469] = new Vec3(28.102, 27.9303, -18.9758);
                        vertices[470] = new Vec3(28.3285, 27.923, -19.0048);
                        vertices[471] = new Vec3(28.5395, 27.9015, -19.0895);
                        vertices[472] = new Vec3(28.7207, 27.8674, -19.2243);
                        vertices[473] = new Vec3(28.8598, 27.823, -19.4);
                        vertices[474] = new Vec3(28.9472, 27.7712, -19.6046);
                        vertices[475] = new Vec3(28.977, 27.7156, -19.8241);
                        vertices[476] = new Vec3(28.9472, 27.6601, -20.0437);
                        vertices[477] = new Vec3(28.8598, 27.6083, -20.2482);
                        vertices[478] = new Vec3(28.7207, 27.5639, -20.4239);
                        vertices[479] = new Vec3(28.5395, 27.5298, -20.5587);
                        // Ring 480..503 has y from 20.0441 to 20.4734. It lies between 432..455
                        // (faces 908..955) and 504..527 (faces 956..1003) in the chain.
                        vertices[480] = new Vec3(28.977, 20.2588, -17.9372);
                        vertices[481] = new Vec3(28.9472, 20.3143, -17.7177);
                        vertices[482] = new Vec3(28.8598, 20.3661, -17.5131);
                        vertices[483] = new Vec3(28.7207, 20.4105, -17.3374);
                        vertices[484] = new Vec3(28.5395, 20.4446, -17.2026);
                        vertices[485] = new Vec3(28.3285, 20.4661, -17.1179);
                        vertices[486] = new Vec3(28.102, 20.4734, -17.089);
                        vertices[487] = new Vec3(27.8755, 20.4661, -17.1179);
                        vertices[488] = new Vec3(27.6645, 20.4446, -17.2026);
                        vertices[489] = new Vec3(27.4833, 20.4105, -17.3374);
                        vertices[490] = new Vec3(27.3442, 20.3661, -17.5131);
                        vertices[491] = new Vec3(27.2568, 20.3143, -17.7177);
                        vertices[492] = new Vec3(27.227, 20.2588, -17.9372);
                        vertices[493] = new Vec3(27.2568, 20.2032, -18.1568);
                        vertices[494] = new Vec3(27.3442, 20.1514, -18.3614);
                        vertices[495] = new Vec3(27.4833, 20.107, -18.537);
                        vertices[496] = new Vec3(27.6645, 20.0729, -18.6718);
                        vertices[497] = new Vec3(27.8755, 20.0514, -18.7566);
                        vertices[498] = new Vec3(28.102, 20.0441, -18.7855);
                        vertices[499] = new Vec3(28.3285, 20.0514, -18.7566);
                        vertices[500] = new Vec3(28.5395, 20.0729, -18.6718);
                        vertices[501] = new Vec3(28.7207, 20.107, -18.537);
                        vertices[502] = new Vec3(28.8598, 20.1514, -18.3614);
                        vertices[503] = new Vec3(28.9472, 20.2032, -18.1568);
                        // Ring 504..527 has y from 23.7726 to 24.2018. It is the last ring by
                        // index but a middle ring of the chain, between 480..503 and 456..479.
                        vertices[504] = new Vec3(28.977, 23.9872, -18.8807);
                        vertices[505] = new Vec3(28.9472, 24.0428, -18.6611);
                        vertices[506] = new Vec3(28.8598, 24.0945, -18.4565);
                        vertices[507] = new Vec3(28.7207, 24.139, -18.2809);
                        vertices[508] = new Vec3(28.5395, 24.1731, -18.146);
                        vertices[509] = new Vec3(28.3285, 24.1945, -18.0613);
                        vertices[510] = new Vec3(28.102, 24.2018, -18.0324);
                        vertices[511] = new Vec3(27.8755, 24.1945, -18.0613);
                        vertices[512] = new Vec3(27.6645, 24.1731, -18.146);
                        vertices[513] = new Vec3(27.4833, 24.139, -18.2809);
                        vertices[514] = new Vec3(27.3442, 24.0945, -18.4565);
                        vertices[515] = new Vec3(27.2568, 24.0428, -18.6611);
                        vertices[516] = new Vec3(27.227, 23.9872, -18.8807);
                        vertices[517] = new Vec3(27.2568, 23.9316, -19.1002);
                        vertices[518] = new Vec3(27.3442, 23.8799, -19.3048);
                        vertices[519] = new Vec3(27.4833, 23.8354, -19.4805);
                        vertices[520] = new Vec3(27.6645, 23.8013, -19.6153);
                        vertices[521] = new Vec3(27.8755, 23.7799, -19.7);
                        vertices[522] = new Vec3(28.102, 23.7726, -19.7289);
                        vertices[523] = new Vec3(28.3285, 23.7799, -19.7);
                        vertices[524] = new Vec3(28.5395, 23.8013, -19.6153);
                        vertices[525] = new Vec3(28.7207, 23.8354, -19.4805);
                        vertices[526] = new Vec3(28.8598, 23.8799, -19.3048);
                        vertices[527] = new Vec3(28.9472, 23.9316, -19.1002);

                        // 1052 = 21 bands × 48 + 2 caps × 22. Each band has two triangles for each
                        // of the 24 quads between neighbouring rings, and each cap fills a
                        // 24-sided polygon, which needs 24 - 2 = 22 triangles. In array order:
                        // bands 0..767, first cap 768..789, second cap 790..811, then bands
                        // 812..1051.
                        int[][] faces = new int[1052][3];
                        // Faces 0..47 form the band between the interleaved rings at 0..47. Each
                        // pair (2k, 2k+1, 2k+2) and (2k+2, 2k+1, 2k+3) covers one quad, so the
                        // pattern advances by two indices per quad.
                        faces[0][0] = 0;
                        faces[0][1] = 1;
                        faces[0][2] = 2;
                        faces[1][0] = 2;
                        faces[1][1] = 1;
                        faces[1][2] = 3;
                        faces[2][0] = 2;
                        faces[2][1] = 3;
                        faces[2][2] = 4;
                        faces[3][0] = 4;
                        faces[3][1] = 3;
                        faces[3][2] = 5;
                        faces[4][0] = 4;
                        faces[4][1] = 5;
                        faces[4][2] = 6;
                        faces[5][0] = 6;
                        faces[5][1] = 5;
                        faces[5][2] = 7;
                        faces[6][0] = 6;
                        faces[6][1] = 7;
                        faces[6][2] = 8;
                        faces[7][0] = 8;
                        faces[7][1] = 7;
                        faces[7][2] = 9;
                        faces[8][0] = 8;
                        faces[8][1] = 9;
                        faces[8][2] = 10;
                        faces[9][0] = 10;
                        faces[9][1] = 9;
                        faces[9][2] = 11;
                        faces[10][0] = 10;
                        faces[10][1] = 11;
                        faces[10][2] = 12;
                        faces[11][0] = 12;
                        faces[11][1] = 11;
                        faces[11][2] = 13;
                        faces[12][0] = 12;
                        faces[12][1] = 13;
                        faces[12][2] = 14;
                        faces[13][0] = 14;
                        faces[13][1] = 13;
                        faces[13][2] = 15;
                        faces[14][0] = 14;
                        faces[14][1] = 15;
                        faces[14][2] = 16;
                        faces[15][0] = 16;
                        faces[15][1] = 15;
                        faces[15][2] = 17;
                        faces[16][0] = 16;
                        faces[16][1] = 17;
                        faces[16][2] = 18;
                        faces[17][0] = 18;
                        faces[17][1] = 17;
                        faces[17][2] = 19;
                        faces[18][0] = 18;
                        faces[18][1] = 19;
                        faces[18][2] = 20;
                        faces[19][0] = 20;
                        faces[19][1] = 19;
                        faces[19][2] = 21;
                        faces[20][0] = 20;
                        faces[20][1] = 21;
                        faces[20][2] = 22;
                        faces[21][0] = 22;
                        faces[21][1] = 21;
                        faces[21][2] = 23;
                        faces[22][0] = 22;
                        faces[22][1] = 23;
                        faces[22][2] = 24;
                        faces[23][0] = 24;
                        faces[23][1] = 23;
                        faces[23][2] = 25;
                        faces[24][0] = 24;
                        faces[24][1] = 25;
                        faces[24][2] = 26;
                        faces[25][0] = 26;
                        faces[25][1] = 25;
                        faces[25][2] = 27;
                        faces[26][0] = 26;
                        faces[26][1] = 27;
                        faces[26][2] = 28;
                        faces[27][0] = 28;
                        faces[27][1] = 27;
                        faces[27][2] = 29;
                        faces[28][0] = 28;
                        faces[28][1] = 29;
                        faces[28][2] = 30;
                        faces[29][0] = 30;
                        faces[29][1] = 29;
                        faces[29][2] = 31;
                        faces[30][0] = 30;
                        faces[30][1] = 31;
                        faces[30][2] = 32;
                        faces[31][0] = 32;
                        faces[31][1] = 31;
                        faces[31][2] = 33;
                        faces[32][0] = 32;
                        faces[32][1] = 33;
                        faces[32][2] = 34;
                        faces[33][0] = 34;
                        faces[33][1] = 33;
                        faces[33][2] = 35;
                        faces[34][0] = 34;
                        faces[34][1] = 35;
                        faces[34][2] = 36;
                        faces[35][0] = 36;
                        faces[35][1] = 35;
                        faces[35][2] = 37;
                        faces[36][0] = 36;
                        faces[36][1] = 37;
                        faces[36][2] = 38;
                        faces[37][0] = 38;
                        faces[37][1] = 37;
                        faces[37][2] = 39;
                        faces[38][0] = 38;
                        faces[38][1] = 39;
                        faces[38][2] = 40;
                        faces[39][0] = 40;
                        faces[39][1] = 39;
                        faces[39][2] = 41;
                        faces[40][0] = 40;
                        faces[40][1] = 41;
                        faces[40][2] = 42;
                        faces[41][0] = 42;
                        faces[41][1] = 41;
                        faces[41][2] = 43;
                        faces[42][0] = 42;
                        faces[42][1] = 43;
                        faces[42][2] = 44;
                        faces[43][0] = 44;
                        faces[43][1] = 43;
                        faces[43][2] = 45;
                        faces[44][0] = 44;
                        faces[44][1] = 45;
                        faces[44][2] = 46;
                        faces[45][0] = 46;
                        faces[45][1] = 45;
                        faces[45][2] = 47;
                        // The last two triangles, (46,47,0) and (0,47,1), wrap the band back to
                        // its first vertices; without them one quad of the tube wall would be left
                        // open.
                        faces[46][0] = 46;
                        faces[46][1] = 47;
                        faces[46][2] = 0;
                        faces[47][0] = 0;
                        faces[47][1] = 47;
                        faces[47][2] = 1;
                        // Faces 48..95 join the odd ring 1..47 to ring 48..71: (47,48,1),
                        // (1,48,49), (1,49,3), (3,49,50) and so on. Each odd vertex meets two
                        // consecutive vertices of the new ring.
                        faces[48][0] = 47;
                        faces[48][1] = 48;
                        faces[48][2] = 1;
                        faces[49][0] = 1;
                        faces[49][1] = 48;
                        faces[49][2] = 49;
                        faces[50][0] = 1;
                        faces[50][1] = 49;
                        faces[50][2] = 3;
                        faces[51][0] = 3;
                        faces[51][1] = 49;
                        faces[51][2] = 50;
                        faces[52][0] = 3;
                        faces[52][1] = 50;
                        faces[52][2] = 5;
                        faces[53][0] = 5;
                        faces[53][1] = 50;
                        faces[53][2] = 51;
                        faces[54][0] = 5;
                        faces[54][1] = 51;
                        faces[54][2] = 7;
                        faces[55][0] = 7;
                        faces[55][1] = 51;
                        faces[55][2] = 52;
                        faces[56][0] = 7;
                        faces[56][1] = 52;
                        faces[56][2] = 9;
                        faces[57][0] = 9;
                        faces[57][1] = 52;
                        faces[57][2] = 53;
                        faces[58][0] = 9;
                        faces[58][1] = 53;
                        faces[58][2] = 11;
                        faces[59][0] = 11;
                        faces[59][1] = 53;
                        faces[59][2] = 54;
                        faces[60][0] = 11;
                        faces[60][1] = 54;
                        faces[60][2] = 13;
                        faces[61][0] = 13;
                        faces[61][1] = 54;
                        faces[61][2] = 55;
                        faces[62][0] = 13;
                        faces[62][1] = 55;
                        faces[62][2] = 15;
                        faces[63][0] = 15;
                        faces[63][1] = 55;
                        faces[63][2] = 56;
                        faces[64][0] = 15;
                        faces[64][1] = 56;
                        faces[64][2] = 17;
                        faces[65][0] = 17;
                        faces[65][1] = 56;
                        faces[65][2] = 57;
                        faces[66][0] = 17;
                        faces[66][1] = 57;
                        faces[66][2] = 19;
                        faces[67][0] = 19;
                        faces[67][1] = 57;
                        faces[67][2] = 58;
                        faces[68][0] = 19;
                        faces[68][1] = 58;
                        faces[68][2] = 21;
                        faces[69][0] = 21;
                        faces[69][1] = 58;
                        faces[69][2] = 59;
                        faces[70][0] = 21;
                        faces[70][1] = 59;
                        faces[70][2] = 23;
                        faces[71][0] = 23;
                        faces[71][1] = 59;
                        faces[71][2] = 60;
                        faces[72][0] = 23;
                        faces[72][1] = 60;
                        faces[72][2] = 25;
                        faces[73][0] = 25;
                        faces[73][1] = 60;
                        faces[73][2] = 61;
                        faces[74][0] = 25;
                        faces[74][1] = 61;
                        faces[74][2] = 27;
                        faces[75][0] = 27;
                        faces[75][1] = 61;
                        faces[75][2] = 62;
                        faces[76][0] = 27;
                        faces[76][1] = 62;
                        faces[76][2] = 29;
                        faces[77][0] = 29;
                        faces[77][1] = 62;
                        faces[77][2] = 63;
                        faces[78][0] = 29;
                        faces[78][1] = 63;
                        faces[78][2] = 31;
                        faces[79][0] = 31;
                        faces[79][1] = 63;
                        faces[79][2] = 64;
                        faces[80][0] = 31;
                        faces[80][1] = 64;
                        faces[80][2] = 33;
                        faces[81][0] = 33;
                        faces[81][1] = 64;
                        faces[81][2] = 65;
                        faces[82][0] = 33;
                        faces[82][1] = 65;
                        faces[82][2] = 35;
                        faces[83][0] = 35;
                        faces[83][1] = 65;
                        faces[83][2] = 66;
                        faces[84][0] = 35;
                        faces[84][1] = 66;
                        faces[84][2] = 37;
                        faces[85][0] = 37;
                        faces[85][1] = 66;
                        faces[85][2] = 67;
                        faces[86][0] = 37;
                        faces[86][1] = 67;
                        faces[86][2] = 39;
                        faces[87][0] = 39;
                        faces[87][1] = 67;
                        faces[87][2] = 68;
                        faces[88][0] = 39;
                        faces[88][1] = 68;
                        faces[88][2] = 41;
                        faces[89][0] = 41;
                        faces[89][1] = 68;
                        faces[89][2] = 69;
                        faces[90][0] = 41;
                        faces[90][1] = 69;
                        faces[90][2] = 43;
                        faces[91][0] = 43;
                        faces[91][1] = 69;
                        faces[91][2] = 70;
                        faces[92][0] = 43;
                        faces[92][1] = 70;
                        faces[92][2] = 45;
                        faces[93][0] = 45;
                        faces[93][1] = 70;
                        faces[93][2] = 71;
                        // (45,71,47) and (47,71,48) close this band by returning from 71 to 48.
                        faces[94][0] = 45;
                        faces[94][1] = 71;
                        faces[94][2] = 47;
                        faces[95][0] = 47;
                        faces[95][1] = 71;
                        faces[95][2] = 48;
                        // Faces 96..143 form the band inside the interleaved indices 72..119. They
                        // use the same even and odd pattern as faces 0..47 offset by 72:
                        // (72,73,74), (74,73,75), and so on.
                        faces[96][0] = 72;
                        faces[96][1] = 73;
                        faces[96][2] = 74;
                        faces[97][0] = 74;
                        faces[97][1] = 73;
                        faces[97][2] = 75;
                        faces[98][0] = 74;
                        faces[98][1] = 75;
                        faces[98][2] = 76;
                        faces[99][0] = 76;
                        faces[99][1] = 75;
                        faces[99][2] = 77;
                        faces[100][0] = 76;
                        faces[100][1] = 77;
                        faces[100][2] = 78;
                        faces[101][0] = 78;
                        faces[101][1] = 77;
                        faces[101][2] = 79;
                        faces[102][0] = 78;
                        faces[102][1] = 79;
                        faces[102][2] = 80;
                        faces[103][0] = 80;
                        faces[103][1] = 79;
                        faces[103][2] = 81;
                        faces[104][0] = 80;
                        faces[104][1] = 81;
                        faces[104][2] = 82;
                        faces[105][0] = 82;
                        faces[105][1] = 81;
                        faces[105][2] = 83;
                        faces[106][0] = 82;
                        faces[106][1] = 83;
                        faces[106][2] = 84;
                        faces[107][0] = 84;
                        faces[107][1] = 83;
                        faces[107][2] = 85;
                        faces[108][0] = 84;
                        faces[108][1] = 85;
                        faces[108][2] = 86;
                        faces[109][0] = 86;
                        faces[109][1] = 85;
                        faces[109][2] = 87;
                        faces[110][0] = 86;
                        faces[110][1] = 87;
                        faces[110][2] = 88;
                        faces[111][0] = 88;
                        faces[111][1] = 87;
                        faces[111][2] = 89;
                        faces[112][0] = 88;
                        faces[112][1] = 89;
                        faces[112][2] = 90;
                        faces[113][0] = 90;
                        faces[113][1] = 89;
                        faces[113][2] = 91;
                        faces[114][0] = 90;
                        faces[114][1] = 91;
                        faces[114][2] = 92;
                        faces[115][0] = 92;
                        faces[115][1] = 91;
                        faces[115][2] = 93;
                        faces[116][0] = 92;
                        faces[116][1] = 93;
                        faces[116][2] = 94;
                        faces[117][0] = 94;
                        faces[117][1] = 93;
                        faces[117][2] = 95;
                        faces[118][0] = 94;
                        faces[118][1] = 95;
                        faces[118][2] = 96;
                        faces[119][0] = 96;
                        faces[119][1] = 95;
                        faces[119][2] = 97;
                        faces[120][0] = 96;
                        faces[120][1] = 97;
                        faces[120][2] = 98;
                        faces[121][0] = 98;
                        faces[121][1] = 97;
                        faces[121][2] = 99;
                        faces[122][0] = 98;
                        faces[122][1] = 99;
                        faces[122][2] = 100;
                        faces[123][0] = 100;
                        faces[123][1] = 99;
                        faces[123][2] = 101;
                        faces[124][0] = 100;
                        faces[124][1] = 101;
                        faces[124][2] = 102;
                        faces[125][0] = 102;
                        faces[125][1] = 101;
                        faces[125][2] = 103;
                        faces[126][0] = 102;
                        faces[126][1] = 103;
                        faces[126][2] = 104;
                        faces[127][0] = 104;
                        faces[127][1] = 103;
                        faces[127][2] = 105;
                        faces[128][0] = 104;
                        faces[128][1] = 105;
                        faces[128][2] = 106;
                        faces[129][0] = 106;
                        faces[129][1] = 105;
                        faces[129][2] = 107;
                        faces[130][0] = 106;
                        faces[130][1] = 107;
                        faces[130][2] = 108;
                        faces[131][0] = 108;
                        faces[131][1] = 107;
                        faces[131][2] = 109;
                        faces[132][0] = 108;
                        faces[132][1] = 109;
                        faces[132][2] = 110;
                        faces[133][0] = 110;
                        faces[133][1] = 109;
                        faces[133][2] = 111;
                        faces[134][0] = 110;
                        faces[134][1] = 111;
                        faces[134][2] = 112;
                        faces[135][0] = 112;
                        faces[135][1] = 111;
                        faces[135][2] = 113;
                        faces[136][0] = 112;
                        faces[136][1] = 113;
                        faces[136][2] = 114;
                        faces[137][0] = 114;
                        faces[137][1] = 113;
                        faces[137][2] = 115;
                        faces[138][0] = 114;
                        faces[138][1] = 115;
                        faces[138][2] = 116;
                        faces[139][0] = 116;
                        faces[139][1] = 115;
                        faces[139][2] = 117;
                        faces[140][0] = 116;
                        faces[140][1] = 117;
                        faces[140][2] = 118;
                        faces[141][0] = 118;
                        faces[141][1] = 117;
                        faces[141][2] = 119;
                        // (118,119,72) and (72,119,73) wrap this band back to its start.
                        faces[142][0] = 118;
                        faces[142][1] = 119;
                        faces[142][2] = 72;
                        faces[143][0] = 72;
                        faces[143][1] = 119;
                        faces[143][2] = 73;
                        // Faces 144..191 join ring 48..71 to the odd ring 73..119 walked
                        // backwards: (49,75,50), (50,75,73), (50,73,51), (51,73,119), (51,119,52).
                        // So 50 meets 73 and 51 meets 119, because the two rings are numbered in
                        // opposite directions around the tube.
                        faces[144][0] = 49;
                        faces[144][1] = 75;
                        faces[144][2] = 50;
                        faces[145][0] = 50;
                        faces[145][1] = 75;
                        faces[145][2] = 73;
                        faces[146][0] = 50;
                        faces[146][1] = 73;
                        faces[146][2] = 51;
                        faces[147][0] = 51;
                        faces[147][1] = 73;
                        faces[147][2] = 119;
                        faces[148][0] = 51;
                        faces[148][1] = 119;
                        faces[148][2] = 52;
                        faces[149][0] = 52;
                        faces[149][1] = 119;
                        faces[149][2] = 117;
                        faces[150][0] = 52;
                        faces[150][1] = 117;
                        faces[150][2] = 53;
                        faces[151][0] = 53;
                        faces[151][1] = 117;
                        faces[151][2] = 115;
                        faces[152][0] = 53;
                        faces[152][1] = 115;
                        faces[152][2] = 54;
                        faces[153][0] = 54;
                        faces[153][1] = 115;
                        faces[153][2] = 113;
                        faces[154][0] = 54;
                        faces[154][1] = 113;
                        faces[154][2] = 55;
                        faces[155][0] = 55;
                        faces[155][1] = 113;
                        faces[155][2] = 111;
                        faces[156][0] = 55;
                        faces[156][1] = 111;
                        faces[156][2] = 56;
                        faces[157][0] = 56;
                        faces[157][1] = 111;
                        faces[157][2] = 109;
                        faces[158][0] = 56;
                        faces[158][1] = 109;
                        faces[158][2] = 57;
                        faces[159][0] = 57;
                        faces[159][1] = 109;
                        faces[159][2] = 107;
                        faces[160][0] = 57;
                        faces[160][1] = 107;
                        faces[160][2] = 58;
                        faces[161][0] = 58;
                        faces[161][1] = 107;
                        faces[161][2] = 105;
                        faces[162][0] = 58;
                        faces[162][1] = 105;
                        faces[162][2] = 59;
                        faces[163][0] = 59;
                        faces[163][1] = 105;
                        faces[163][2] = 103;
                        faces[164][0] = 59;
                        faces[164][1] = 103;
                        faces[164][2] = 60;
                        faces[165][0] = 60;
                        faces[165][1] = 103;
                        faces[165][2] = 101;
                        faces[166][0] = 60;
                        faces[166][1] = 101;
                        faces[166][2] = 61;
                        faces[167][0] = 61;
                        faces[167][1] = 101;
                        faces[167][2] = 99;
                        faces[168][0] = 61;
                        faces[168][1] = 99;
                        faces[168][2] = 62;
                        faces[169][0] = 62;
                        faces[169][1] = 99;
                        faces[169][2] = 97;
                        faces[170][0] = 62;
                        faces[170][1] = 97;
                        faces[170][2] = 63;
                        faces[171][0] = 63;
                        faces[171][1] = 97;
                        faces[171][2] = 95;
                        faces[172][0] = 63;
                        faces[172][1] = 95;
                        faces[172][2] = 64;
                        faces[173][0] = 64;
                        faces[173][1] = 95;
                        faces[173][2] = 93;
                        faces[174][0] = 64;
                        faces[174][1] = 93;
                        faces[174][2] = 65;
                        faces[175][0] = 65;
                        faces[175][1] = 93;
                        faces[175][2] = 91;
                        faces[176][0] = 65;
                        faces[176][1] = 91;
                        faces[176][2] = 66;
                        faces[177][0] = 66;
                        faces[177][1] = 91;
                        faces[177][2] = 89;
                        faces[178][0] = 66;
                        faces[178][1] = 89;
                        faces[178][2] = 67;
                        faces[179][0] = 67;
                        faces[179][1] = 89;
                        faces[179][2] = 87;
                        faces[180][0] = 67;
                        faces[180][1] = 87;
                        faces[180][2] = 68;
                        faces[181][0] = 68;
                        faces[181][1] = 87;
                        faces[181][2] = 85;
                        faces[182][0] = 68;
                        faces[182][1] = 85;
                        faces[182][2] = 69;
                        faces[183][0] = 69;
                        faces[183][1] = 85;
                        faces[183][2] = 83;
                        faces[184][0] = 69;
                        faces[184][1] = 83;
                        faces[184][2] = 70;
                        faces[185][0] = 70;
                        faces[185][1] = 83;
                        faces[185][2] = 81;
                        faces[186][0] = 70;
                        faces[186][1] = 81;
                        faces[186][2] = 71;
                        faces[187][0] = 71;
                        faces[187][1] = 81;
                        faces[187][2] = 79;
                        faces[188][0] = 71;
                        faces[188][1] = 79;
                        faces[188][2] = 48;
                        faces[189][0] = 48;
                        faces[189][1] = 79;
                        faces[189][2] = 77;
                        faces[190][0] = 48;
                        faces[190][1] = 77;
                        faces[190][2] = 49;
                        faces[191][0] = 49;
                        faces[191][1] = 77;
                        faces[191][2] = 75;
                        // Faces 192..239 join the even ring 72..118, walked downward as 76, 74,
                        // 72, 118, 116, and so on, to ring 120..143 walked upward. They begin
                        // (76,120,74), (74,120,121), (74,121,72) and close with (76,143,120).
                        faces[192][0] = 76;
                        faces[192][1] = 120;
                        faces[192][2] = 74;
                        faces[193][0] = 74;
                        faces[193][1] = 120;
                        faces[193][2] = 121;
                        faces[194][0] = 74;
                        faces[194][1] = 121;
                        faces[194][2] = 72;
                        faces[195][0] = 72;
                        faces[195][1] = 121;
                        faces[195][2] = 122;
                        faces[196][0] = 72;
                        faces[196][1] = 122;
                        faces[196][2] = 118;
                        faces[197][0] = 118;
                        faces[197][1] = 122;
                        faces[197][2] = 123;
                        faces[198][0] = 118;
                        faces[198][1] = 123;
                        faces[198][2] = 116;
                        faces[199][0] = 116;
                        faces[199][1] = 123;
                        faces[199][2] = 124;
                        faces[200][0] = 116;
                        faces[200][1] = 124;
                        faces[200][2] = 114;
                        faces[201][0] = 114;
                        faces[201][1] = 124;
                        faces[201][2] = 125;
                        faces[202][0] = 114;
                        faces[202][1] = 125;
                        faces[202][2] = 112;
                        faces[203][0] = 112;
                        faces[203][1] = 125;
                        faces[203][2] = 126;
                        faces[204][0] = 112;
                        faces[204][1] = 126;
                        faces[204][2] = 110;
                        faces[205][0] = 110;
                        faces[205][1] = 126;
                        faces[205][2] = 127;
                        faces[206][0] = 110;
                        faces[206][1] = 127;
                        faces[206][2] = 108;
                        faces[207][0] = 108;
                        faces[207][1] = 127;
                        faces[207][2] = 128;
                        faces[208][0] = 108;
                        faces[208][1] = 128;
                        faces[208][2] = 106;
                        faces[209][0] = 106;
                        faces[209][1] = 128;
                        faces[209][2] = 129;
                        faces[210][0] = 106;
                        faces[210][1] = 129;
                        faces[210][2] = 104;
                        faces[211][0] = 104;
                        faces[211][1] = 129;
                        faces[211][2] = 130;
                        faces[212][0] = 104;
                        faces[212][1] = 130;
                        faces[212][2] = 102;
                        faces[213][0] = 102;
                        faces[213][1] = 130;
                        faces[213][2] = 131;
                        faces[214][0] = 102;
                        faces[214][1] = 131;
                        faces[214][2] = 100;
                        faces[215][0] = 100;
                        faces[215][1] = 131;
                        faces[215][2] = 132;
                        faces[216][0] = 100;
                        faces[216][1] = 132;
                        faces[216][2] = 98;
                        faces[217][0] = 98;
                        faces[217][1] = 132;
                        faces[217][2] = 133;
                        faces[218][0] = 98;
                        faces[218][1] = 133;
                        faces[218][2] = 96;
                        faces[219][0] = 96;
                        faces[219][1] = 133;
                        faces[219][2] = 134;
                        faces[220][0] = 96;
                        faces[220][1] = 134;
                        faces[220][2] = 94;
                        faces[221][0] = 94;
                        faces[221][1] = 134;
                        faces[221][2] = 135;
                        faces[222][0] = 94;
                        faces[222][1] = 135;
                        faces[222][2] = 92;
                        faces[223][0] = 92;
                        faces[223][1] = 135;
                        faces[223][2] = 136;
                        faces[224][0] = 92;
                        faces[224][1] = 136;
                        faces[224][2] = 90;
                        faces[225][0] = 90;
                        faces[225][1] = 136;
                        faces[225][2] = 137;
                        faces[226][0] = 90;
                        faces[226][1] = 137;
                        faces[226][2] = 88;
                        faces[227][0] = 88;
                        faces[227][1] = 137;
                        faces[227][2] = 138;
                        faces[228][0] = 88;
                        faces[228][1] = 138;
                        faces[228][2] = 86;
                        faces[229][0] = 86;
                        faces[229][1] = 138;
                        faces[229][2] = 139;
                        faces[230][0] = 86;
                        faces[230][1] = 139;
                        faces[230][2] = 84;
                        faces[231][0] = 84;
                        faces[231][1] = 139;
                        faces[231][2] = 140;
                        faces[232][0] = 84;
                        faces[232][1] = 140;
                        faces[232][2] = 82;
                        faces[233][0] = 82;
                        faces[233][1] = 140;
                        faces[233][2] = 141;
                        faces[234][0] = 82;
                        faces[234][1] = 141;
                        faces[234][2] = 80;
                        faces[235][0] = 80;
                        faces[235][1] = 141;
                        faces[235][2] = 142;
                        faces[236][0] = 80;
                        faces[236][1] = 142;
                        faces[236][2] = 78;
                        faces[237][0] = 78;
                        faces[237][1] = 142;
                        faces[237][2] = 143;
                        faces[238][0] = 78;
                        faces[238][1] = 143;
                        faces[238][2] = 76;
                        faces[239][0] = 76;
                        faces[239][1] = 143;
                        faces[239][2] = 120;
                        // Faces 240..287 join rings 120..143 and 144..167, both walked upward:
                        // (143,144,120), (120,144,145), (120,145,121), and so on, ending with
                        // (143,167,144).
                        faces[240][0] = 143;
                        faces[240][1] = 144;
                        faces[240][2] = 120;
                        faces[241][0] = 120;
                        faces[241][1] = 144;
                        faces[241][2] = 145;
                        faces[242][0] = 120;
                        faces[242][1] = 145;
                        faces[242][2] = 121;
                        faces[243][0] = 121;
                        faces[243][1] = 145;
                        faces[243][2] = 146;
                        faces[244][0] = 121;
                        faces[244][1] = 146;
                        faces[244][2] = 122;
                        faces[245][0] = 122;
                        faces[245][1] = 146;
                        faces[245][2] = 147;
                        faces[246][0] = 122;
                        faces[246][1] = 147;
                        faces[246][2] = 123;
                        faces[247][0] = 123;
                        faces[247][1] = 147;
                        faces[247][2] = 148;
                        faces[248][0] = 123;
                        faces[248][1] = 148;
                        faces[248][2] = 124;
                        faces[249][0] = 124;
                        faces[249][1] = 148;
                        faces[249][2] = 149;
                        faces[250][0] = 124;
                        faces[250][1] = 149;
                        faces[250][2] = 125;
                        faces[251][0] = 125;
                        faces[251][1] = 149;
                        faces[251][2] = 150;
                        faces[252][0] = 125;
                        faces[252][1] = 150;
                        faces[252][2] = 126;
                        faces[253][0] = 126;
                        faces[253][1] = 150;
                        faces[253][2] = 151;
                        faces[254][0] = 126;
                        faces[254][1] = 151;
                        faces[254][2] = 127;
                        faces[255][0] = 127;
                        faces[255][1] = 151;
                        faces[255][2] = 152;
                        faces[256][0] = 127;
                        faces[256][1] = 152;
                        faces[256][2] = 128;
                        faces[257][0] = 128;
                        faces[257][1] = 152;
                        faces[257][2] = 153;
                        faces[258][0] = 128;
                        faces[258][1] = 153;
                        faces[258][2] = 129;
                        faces[259][0] = 129;
                        faces[259][1] = 153;
                        faces[259][2] = 154;
                        faces[260][0] = 129;
                        faces[260][1] = 154;
                        faces[260][2] = 130;
                        faces[261][0] = 130;
                        faces[261][1] = 154;
                        faces[261][2] = 155;
                        faces[262][0] = 130;
                        faces[262][1] = 155;
                        faces[262][2] = 131;
                        faces[263][0] = 131;
                        faces[263][1] = 155;
                        faces[263][2] = 156;
                        faces[264][0] = 131;
                        faces[264][1] = 156;
                        faces[264][2] = 132;
                        faces[265][0] = 132;
                        faces[265][1] = 156;
                        faces[265][2] = 157;
                        faces[266][0] = 132;
                        faces[266][1] = 157;
                        faces[266][2] = 133;
                        faces[267][0] = 133;
                        faces[267][1] = 157;
                        faces[267][2] = 158;
                        faces[268][0] = 133;
                        faces[268][1] = 158;
                        faces[268][2] = 134;
                        faces[269][0] = 134;
                        faces[269][1] = 158;
                        faces[269][2] = 159;
                        faces[270][0] = 134;
                        faces[270][1] = 159;
                        faces[270][2] = 135;
                        faces[271][0] = 135;
                        faces[271][1] = 159;
                        faces[271][2] = 160;
                        faces[272][0] = 135;
                        faces[272][1] = 160;
                        faces[272][2] = 136;
                        faces[273][0] = 136;
                        faces[273][1] = 160;
                        faces[273][2] = 161;
                        faces[274][0] = 136;
                        faces[274][1] = 161;
                        faces[274][2] = 137;
                        faces[275][0] = 137;
                        faces[275][1] = 161;
                        faces[275][2] = 162;
                        faces[276][0] = 137;
                        faces[276][1] = 162;
                        faces[276][2] = 138;
                        faces[277][0] = 138;
                        faces[277][1] = 162;
                        faces[277][2] = 163;
                        faces[278][0] = 138;
                        faces[278][1] = 163;
                        faces[278][2] = 139;
                        faces[279][0] = 139;
                        faces[279][1] = 163;
                        faces[279][2] = 164;
                        faces[280][0] = 139;
                        faces[280][1] = 164;
                        faces[280][2] = 140;
                        faces[281][0] = 140;
                        faces[281][1] = 164;
                        faces[281][2] = 165;
                        faces[282][0] = 140;
                        faces[282][1] = 165;
                        faces[282][2] = 141;
                        faces[283][0] = 141;
                        faces[283][1] = 165;
                        faces[283][2] = 166;
                        faces[284][0] = 141;
                        faces[284][1] = 166;
                        faces[284][2] = 142;
                        faces[285][0] = 142;
                        faces[285][1] = 166;
                        faces[285][2] = 167;
                        faces[286][0] = 142;
                        faces[286][1] = 167;
                        faces[286][2] = 143;
                        faces[287][0] = 143;
                        faces[287][1] = 167;
                        faces[287][2] = 144;
                        // Faces 288..335 join ring 168..191 upward to ring 144..167 walked
                        // downward from 146: (168,146,169), (169,146,145), (169,145,170),
                        // (170,145,144), (170,144,171), (171,144,167).
                        faces[288][0] = 168;
                        faces[288][1] = 146;
                        faces[288][2] = 169;
                        faces[289][0] = 169;
                        faces[289][1] = 146;
                        faces[289][2] = 145;
                        faces[290][0] = 169;
                        faces[290][1] = 145;
                        faces[290][2] = 170;
                        faces[291][0] = 170;
                        faces[291][1] = 145;
                        faces[291][2] = 144;
                        faces[292][0] = 170;
                        faces[292][1] = 144;
                        faces[292][2] = 171;
                        faces[293][0] = 171;
                        faces[293][1] = 144;
                        faces[293][2] = 167;
                        faces[294][0] = 171;
                        faces[294][1] = 167;
                        faces[294][2] = 172;
                        faces[295][0] = 172;
                        faces[295][1] = 167;
                        faces[295][2] = 166;
                        faces[296][0] = 172;
                        faces[296][1] = 166;
                        faces[296][2] = 173;
                        faces[297][0] = 173;
                        faces[297][1] = 166;
                        faces[297][2] = 165;
                        faces[298][0] = 173;
                        faces[298][1] = 165;
                        faces[298][2] = 174;
                        faces[299][0] = 174;
                        faces[299][1] = 165;
                        faces[299][2] = 164;
                        faces[300][0] = 174;
                        faces[300][1] = 164;
                        faces[300][2] = 175;
                        faces[301][0] = 175;
                        faces[301][1] = 164;
                        faces[301][2] = 163;
                        faces[302][0] = 175;
                        faces[302][1] = 163;
                        faces[302][2] = 176;
                        faces[303][0] = 176;
                        faces[303][1] = 163;
                        faces[303][2] = 162;
                        faces[304][0] = 176;
                        faces[304][1] = 162;
                        faces[304][2] = 177;
                        faces[305][0] = 177;
                        faces[305][1] = 162;
                        faces[305][2] = 161;
                        faces[306][0] = 177;
                        faces[306][1] = 161;
                        faces[306][2] = 178;
                        faces[307][0] = 178;
                        faces[307][1] = 161;
                        faces[307][2] = 160;
                        faces[308][0] = 178;
                        faces[308][1] = 160;
                        faces[308][2] = 179;
                        faces[309][0] = 179;
                        faces[309][1] = 160;
                        faces[309][2] = 159;
                        faces[310][0] = 179;
                        faces[310][1] = 159;
                        faces[310][2] = 180;
                        faces[311][0] = 180;
                        faces[311][1] = 159;
                        faces[311][2] = 158;
                        faces[312][0] = 180;
                        faces[312][1] = 158;
                        faces[312][2] = 181;
                        faces[313][0] = 181;
                        faces[313][1] = 158;
                        faces[313][2] = 157;
                        faces[314][0] = 181;
                        faces[314][1] = 157;
                        faces[314][2] = 182;
                        faces[315][0] = 182;
                        faces[315][1] = 157;
                        faces[315][2] = 156;
                        faces[316][0] = 182;
                        faces[316][1] = 156;
                        faces[316][2] = 183;
                        faces[317][0] = 183;
                        faces[317][1] = 156;
                        faces[317][2] = 155;
                        faces[318][0] = 183;
                        faces[318][1] = 155;
                        faces[318][2] = 184;
                        faces[319][0] = 184;
                        faces[319][1] = 155;
                        faces[319][2] = 154;
                        faces[320][0] = 184;
                        faces[320][1] = 154;
                        faces[320][2] = 185;
                        faces[321][0] = 185;
                        faces[321][1] = 154;
                        faces[321][2] = 153;
                        faces[322][0] = 185;
                        faces[322][1] = 153;
                        faces[322][2] = 186;
                        faces[323][0] = 186;
                        faces[323][1] = 153;
                        faces[323][2] = 152;
                        faces[324][0] = 186;
                        faces[324][1] = 152;
                        faces[324][2] = 187;
                        faces[325][0] = 187;
                        faces[325][1] = 152;
                        faces[325][2] = 151;
                        faces[326][0] = 187;
                        faces[326][1] = 151;
                        faces[326][2] = 188;
                        faces[327][0] = 188;
                        faces[327][1] = 151;
                        faces[327][2] = 150;
                        faces[328][0] = 188;
                        faces[328][1] = 150;
                        faces[328][2] = 189;
                        faces[329][0] = 189;
                        faces[329][1] = 150;
                        faces[329][2] = 149;
                        faces[330][0] = 189;
                        faces[330][1] = 149;
                        faces[330][2] = 190;
                        faces[331][0] = 190;
                        faces[331][1] = 149;
                        faces[331][2] = 148;
                        faces[332][0] = 190;
                        faces[332][1] = 148;
                        faces[332][2] = 191;
                        faces[333][0] = 191;
                        faces[333][1] = 148;
                        faces[333][2] = 147;
                        faces[334][0] = 191;
                        faces[334][1] = 147;
                        faces[334][2] = 168;
                        faces[335][0] = 168;
                        faces[335][1] = 147;
                        faces[335][2] = 146;
                        // Faces 336..383 join ring 192..215 upward to ring 168..191 walked
                        // downward from 170: (170,192,169), (169,192,193), (169,193,168),
                        // (168,193,194), closing with (170,215,192).
                        faces[336][0] = 170;
                        faces[336][1] = 192;
                        faces[336][2] = 169;
                        faces[337][0] = 169;
                        faces[337][1] = 192;
                        faces[337][2] = 193;
                        faces[338][0] = 169;
                        faces[338][1] = 193;
                        faces[338][2] = 168;
                        faces[339][0] = 168;
                        faces[339][1] = 193;
                        faces[339][2] = 194;
                        faces[340][0] = 168;
                        faces[340][1] = 194;
                        faces[340][2] = 191;
                        faces[341][0] = 191;
                        faces[341][1] = 194;
                        faces[341][2] = 195;
                        faces[342][0] = 191;
                        faces[342][1] = 195;
                        faces[342][2] = 190;
                        faces[343][0] = 190;
                        faces[343][1] = 195;
                        faces[343][2] = 196;
                        faces[344][0] = 190;
                        faces[344][1] = 196;
                        faces[344][2] = 189;
                        faces[345][0] = 189;
                        faces[345][1] = 196;
                        faces[345][2] = 197;
                        faces[346][0] = 189;
                        faces[346][1] = 197;
                        faces[346][2] = 188;
                        faces[347][0] = 188;
                        faces[347][1] = 197;
                        faces[347][2] = 198;
                        faces[348][0] = 188;
                        faces[348][1] = 198;
                        faces[348][2] = 187;
                        faces[349][0] = 187;
                        faces[349][1] = 198;
                        faces[349][2] = 199;
                        faces[350][0] = 187;
                        faces[350][1] = 199;
                        faces[350][2] = 186;
                        faces[351][0] = 186;
                        faces[351][1] = 199;
                        faces[351][2] = 200;
                        faces[352][0] = 186;
                        faces[352][1] = 200;
                        faces[352][2] = 185;
                        faces[353][0] = 185;
                        faces[353][1] = 200;
                        faces[353][2] = 201;
                        faces[354][0] = 185;
                        faces[354][1] = 201;
                        faces[354][2] = 184;
                        faces[355][0] = 184;
                        faces[355][1] = 201;
                        faces[355][2] = 202;
                        faces[356][0] = 184;
                        faces[356][1] = 202;
                        faces[356][2] = 183;
                        faces[357][0] = 183;
                        faces[357][1] = 202;
                        faces[357][2] = 203;
                        faces[358][0] = 183;
                        faces[358][1] = 203;
                        faces[358][2] = 182;
                        faces[359][0] = 182;
                        faces[359][1] = 203;
                        faces[359][2] = 204;
                        faces[360][0] = 182;
                        faces[360][1] = 204;
                        faces[360][2] = 181;
                        faces[361][0] = 181;
                        faces[361][1] = 204;
                        faces[361][2] = 205;
                        faces[362][0] = 181;
                        faces[362][1] = 205;
                        faces[362][2] = 180;
                        faces[363][0] = 180;
                        faces[363][1] = 205;
                        faces[363][2] = 206;
                        faces[364][0] = 180;
                        faces[364][1] = 206;
                        faces[364][2] = 179;
                        faces[365][0] = 179;
                        faces[365][1] = 206;
                        faces[365][2] = 207;
                        faces[366][0] = 179;
                        faces[366][1] = 207;
                        faces[366][2] = 178;
                        faces[367][0] = 178;
                        faces[367][1] = 207;
                        faces[367][2] = 208;
                        faces[368][0] = 178;
                        faces[368][1] = 208;
                        faces[368][2] = 177;
                        faces[369][0] = 177;
                        faces[369][1] = 208;
                        faces[369][2] = 209;
                        faces[370][0] = 177;
                        faces[370][1] = 209;
                        faces[370][2] = 176;
                        faces[371][0] = 176;
                        faces[371][1] = 209;
                        faces[371][2] = 210;
                        faces[372][0] = 176;
                        faces[372][1] = 210;
                        faces[372][2] = 175;
                        faces[373][0] = 175;
                        faces[373][1] = 210;
                        faces[373][2] = 211;
                        faces[374][0] = 175;
                        faces[374][1] = 211;
                        faces[374][2] = 174;
                        faces[375][0] = 174;
                        faces[375][1] = 211;
                        faces[375][2] = 212;
                        faces[376][0] = 174;
                        faces[376][1] = 212;
                        faces[376][2] = 173;
                        faces[377][0] = 173;
                        faces[377][1] = 212;
                        faces[377][2] = 213;
                        faces[378][0] = 173;
                        faces[378][1] = 213;
                        faces[378][2] = 172;
                        faces[379][0] = 172;
                        faces[379][1] = 213;
                        faces[379][2] = 214;
                        faces[380][0] = 172;
                        faces[380][1] = 214;
                        faces[380][2] = 171;
                        faces[381][0] = 171;
                        faces[381][1] = 214;
                        faces[381][2] = 215;
                        faces[382][0] = 171;
                        faces[382][1] = 215;
                        faces[382][2] = 170;
                        faces[383][0] = 170;
                        faces[383][1] = 215;
                        faces[383][2] = 192;
                        // Faces 384..431 form the band between the interleaved rings at 216..263.
                        // They use the same even and odd pattern as faces 0..47 shifted by 216,
                        // closing through (262,263,216) and (216,263,217).
                        faces[384][0] = 216;
                        faces[384][1] = 217;
                        faces[384][2] = 218;
                        faces[385][0] = 218;
                        faces[385][1] = 217;
                        faces[385][2] = 219;
                        faces[386][0] = 218;
                        faces[386][1] = 219;
                        faces[386][2] = 220;
                        faces[387][0] = 220;
                        faces[387][1] = 219;
                        faces[387][2] = 221;
                        faces[388][0] = 220;
                        faces[388][1] = 221;
                        faces[388][2] = 222;
                        faces[389][0] = 222;
                        faces[389][1] = 221;
                        faces[389][2] = 223;
                        faces[390][0] = 222;
                        faces[390][1] = 223;
                        faces[390][2] = 224;
                        faces[391][0] = 224;
                        faces[391][1] = 223;
                        faces[391][2] = 225;
                        faces[392][0] = 224;
                        faces[392][1] = 225;
                        faces[392][2] = 226;
                        faces[393][0] = 226;
                        faces[393][1] = 225;
                        faces[393][2] = 227;
                        faces[394][0] = 226;
                        faces[394][1] = 227;
                        faces[394][2] = 228;
                        faces[395][0] = 228;
                        faces[395][1] = 227;
                        faces[395][2] = 229;
                        faces[396][0] = 228;
                        faces[396][1] = 229;
                        faces[396][2] = 230;
                        faces[397][0] = 230;
                        faces[397][1] = 229;
                        faces[397][2] = 231;
                        faces[398][0] = 230;
                        faces[398][1] = 231;
                        faces[398][2] = 232;
                        faces[399][0] = 232;
                        faces[399][1] = 231;
                        faces[399][2] = 233;
                        faces[400][0] = 232;
                        faces[400][1] = 233;
                        faces[400][2] = 234;
                        faces[401][0] = 234;
                        faces[401][1] = 233;
                        faces[401][2] = 235;
                        faces[402][0] = 234;
                        faces[402][1] = 235;
                        faces[402][2] = 236;
                        faces[403][0] = 236;
                        faces[403][1] = 235;
                        faces[403][2] = 237;
                        faces[404][0] = 236;
                        faces[404][1] = 237;
                        faces[404][2] = 238;
                        faces[405][0] = 238;
                        faces[405][1] = 237;
                        faces[405][2] = 239;
                        faces[406][0] = 238;
                        faces[406][1] = 239;
                        faces[406][2] = 240;
                        faces[407][0] = 240;
                        faces[407][1] = 239;
                        faces[407][2] = 241;
                        faces[408][0] = 240;
                        faces[408][1] = 241;
                        faces[408][2] = 242;
                        faces[409][0] = 242;
                        faces[409][1] = 241;
                        faces[409][2] = 243;
                        faces[410][0] = 242;
                        faces[410][1] = 243;
                        faces[410][2] = 244;
                        faces[411][0] = 244;
                        faces[411][1] = 243;
                        faces[411][2] = 245;
                        faces[412][0] = 244;
                        faces[412][1] = 245;
                        faces[412][2] = 246;
                        faces[413][0] = 246;
                        faces[413][1] = 245;
                        faces[413][2] = 247;
                        faces[414][0] = 246;
                        faces[414][1] = 247;
                        faces[414][2] = 248;
                        faces[415][0] = 248;
                        faces[415][1] = 247;
                        faces[415][2] = 249;
                        faces[416][0] = 248;
                        faces[416][1] = 249;
                        faces[416][2] = 250;
                        faces[417][0] = 250;
                        faces[417][1] = 249;
                        faces[417][2] = 251;
                        faces[418][0] = 250;
                        faces[418][1] = 251;
                        faces[418][2] = 252;
                        faces[419][0] = 252;
                        faces[419][1] = 251;
                        faces[419][2] = 253;
                        faces[420][0] = 252;
                        faces[420][1] = 253;
                        faces[420][2] = 254;
                        faces[421][0] = 254;
                        faces[421][1] = 253;
                        faces[421][2] = 255;
                        faces[422][0] = 254;
                        faces[422][1] = 255;
                        faces[422][2] = 256;
                        faces[423][0] = 256;
                        faces[423][1] = 255;
                        faces[423][2] = 257;
                        faces[424][0] = 256;
                        faces[424][1] = 257;
                        faces[424][2] = 258;
                        faces[425][0] = 258;
                        faces[425][1] = 257;
                        faces[425][2] = 259;
                        faces[426][0] = 258;
                        faces[426][1] = 259;
                        faces[426][2] = 260;
                        faces[427][0] = 260;
                        faces[427][1] = 259;
                        faces[427][2] = 261;
                        faces[428][0] = 260;
                        faces[428][1] = 261;
                        faces[428][2] = 262;
                        faces[429][0] = 262;
                        faces[429][1] = 261;
                        faces[429][2] = 263;
                        faces[430][0] = 262;
                        faces[430][1] = 263;
                        faces[430][2] = 216;
                        faces[431][0] = 216;
                        faces[431][1] = 263;
                        faces[431][2] = 217;
                        // Faces 432..527 form the junction around ring 264..287: 96 triangles,
                        // like two ordinary bands, but split 49 and 47. Faces 432..480 join
                        // 264..287 to the odd ring 217..263, starting with (204,264,265), which
                        // already reaches vertex 204 of ring 192..215. Faces 481..527 join
                        // 264..287 to ring 192..215.
                        faces[432][0] = 204;
                        faces[432][1] = 264;
                        faces[432][2] = 265;
                        // From here the odd ring is visited as 239, 241, ..., 263, 217, ..., 237.
                        // Each step uses two triangles with consecutive junction vertices 264,
                        // 266, 267, and so on, ending with (237,287,265).
                        faces[433][0] = 265;
                        faces[433][1] = 264;
                        faces[433][2] = 239;
                        faces[434][0] = 265;
                        faces[434][1] = 239;
                        faces[434][2] = 237;
                        faces[435][0] = 239;
                        faces[435][1] = 264;
                        faces[435][2] = 241;
                        faces[436][0] = 241;
                        faces[436][1] = 264;
                        faces[436][2] = 266;
                        faces[437][0] = 241;
                        faces[437][1] = 266;
                        faces[437][2] = 243;
                        faces[438][0] = 243;
                        faces[438][1] = 266;
                        faces[438][2] = 267;
                        faces[439][0] = 243;
                        faces[439][1] = 267;
                        faces[439][2] = 245;
                        faces[440][0] = 245;
                        faces[440][1] = 267;
                        faces[440][2] = 268;
                        faces[441][0] = 245;
                        faces[441][1] = 268;
                        faces[441][2] = 247;
                        faces[442][0] = 247;
                        faces[442][1] = 268;
                        faces[442][2] = 269;
                        faces[443][0] = 247;
                        faces[443][1] = 269;
                        faces[443][2] = 249;
                        faces[444][0] = 249;
                        faces[444][1] = 269;
                        faces[444][2] = 270;
                        faces[445][0] = 249;
                        faces[445][1] = 270;
                        faces[445][2] = 251;
                        faces[446][0] = 251;
                        faces[446][1] = 270;
                        faces[446][2] = 271;
                        faces[447][0] = 251;
                        faces[447][1] = 271;
                        faces[447][2] = 253;
                        faces[448][0] = 253;
                        faces[448][1] = 271;
                        faces[448][2] = 272;
                        faces[449][0] = 253;
                        faces[449][1] = 272;
                        faces[449][2] = 255;
                        faces[450][0] = 255;
                        faces[450][1] = 272;
                        faces[450][2] = 273;
                        faces[451][0] = 255;
                        faces[451][1] = 273;
                        faces[451][2] = 257;
                        faces[452][0] = 257;
                        faces[452][1] = 273;
                        faces[452][2] = 274;
                        faces[453][0] = 257;
                        faces[453][1] = 274;
                        faces[453][2] = 259;
                        faces[454][0] = 259;
                        faces[454][1] = 274;
                        faces[454][2] = 275;
                        faces[455][0] = 259;
                        faces[455][1] = 275;
                        faces[455][2] = 261;
                        faces[456][0] = 261;
                        faces[456][1] = 275;
                        faces[456][2] = 276;
                        faces[457][0] = 261;
                        faces[457][1] = 276;
                        faces[457][2] = 263;
                        faces[458][0] = 263;
                        faces[458][1] = 276;
                        faces[458][2] = 277;
                        faces[459][0] = 263;
                        faces[459][1] = 277;
                        faces[459][2] = 217;
                        faces[460][0] = 217;
                        faces[460][1] = 277;
                        faces[460][2] = 278;
                        faces[461][0] = 217;
                        faces[461][1] = 278;
                        faces[461][2] = 219;
                        faces[462][0] = 219;
                        faces[462][1] = 278;
                        faces[462][2] = 279;
                        faces[463][0] = 219;
                        faces[463][1] = 279;
                        faces[463][2] = 221;
                        faces[464][0] = 221;
                        faces[464][1] = 279;
                        faces[464][2] = 280;
                        faces[465][0] = 221;
                        faces[465][1] = 280;
                        faces[465][2] = 223;
                        faces[466][0] = 223;
                        faces[466][1] = 280;
                        faces[466][2] = 281;
                        faces[467][0] = 223;
                        faces[467][1] = 281;
                        faces[467][2] = 225;
                        faces[468][0] = 225;
                        faces[468][1] = 281;
                        faces[468][2] = 282;
                        faces[469][0] = 225;
                        faces[469][1] = 282;
                        faces[469][2] = 227;
                        faces[470][0] = 227;
                        faces[470][1] = 282;
                        faces[470][2] = 283;
                        faces[471][0] = 227;
                        faces[471][1] = 283;
                        faces[471][2] = 229;
                        faces[472][0] = 229;
                        faces[472][1] = 283;
                        faces[472][2] = 284;
                        faces[473][0] = 229;
                        faces[473][1] = 284;
                        faces[473][2] = 231;
                        faces[474][0] = 231;
                        faces[474][1] = 284;
                        faces[474][2] = 285;
                        faces[475][0] = 231;
                        faces[475][1] = 285;
                        faces[475][2] = 233;
                        faces[476][0] = 233;
                        faces[476][1] = 285;
                        faces[476][2] = 286;
                        faces[477][0] = 233;
                        faces[477][1] = 286;
                        faces[477][2] = 235;
                        faces[478][0] = 235;
                        faces[478][1] = 286;
                        faces[478][2] = 287;
                        faces[479][0] = 235;
                        faces[479][1] = 287;
                        faces[479][2] = 237;
                        faces[480][0] = 237;
                        faces[480][1] = 287;
                        faces[480][2] = 265;
                        // Faces 481..527 join the junction ring to ring 192..215: (266,264,203),
                        // (203,264,204), (205,204,265), and then 287 downward to 268 paired with
                        // 205 upward to 201.
                        faces[481][0] = 266;
                        faces[481][1] = 264;
                        faces[481][2] = 203;
                        faces[482][0] = 203;
                        faces[482][1] = 264;
                        faces[482][2] = 204;
                        faces[483][0] = 205;
                        faces[483][1] = 204;
                        faces[483][2] = 265;
                        faces[484][0] = 265;
                        faces[484][1] = 287;
                        faces[484][2] = 205;
                        faces[485][0] = 205;
                        faces[485][1] = 287;
                        faces[485][2] = 206;
                        faces[486][0] = 287;
                        faces[486][1] = 286;
                        faces[486][2] = 206;
                        faces[487][0] = 206;
                        faces[487][1] = 286;
                        faces[487][2] = 207;
                        faces[488][0] = 286;
                        faces[488][1] = 285;
                        faces[488][2] = 207;
                        faces[489][0] = 207;
                        faces[489][1] = 285;
                        faces[489][2] = 208;
                        faces[490][0] = 285;
                        faces[490][1] = 284;
                        faces[490][2] = 208;
                        faces[491][0] = 208;
                        faces[491][1] = 284;
                        faces[491][2] = 209;
                        faces[492][0] = 284;
                        faces[492][1] = 283;
                        faces[492][2] = 209;
                        faces[493][0] = 209;
                        faces[493][1] = 283;
                        faces[493][2] = 210;
                        faces[494][0] = 283;
                        faces[494][1] = 282;
                        faces[494][2] = 210;
                        faces[495][0] = 210;
                        faces[495][1] = 282;
                        faces[495][2] = 211;
                        faces[496][0] = 282;
                        faces[496][1] = 281;
                        faces[496][2] = 211;
                        faces[497][0] = 211;
                        faces[497][1] = 281;
                        faces[497][2] = 212;
                        faces[498][0] = 281;
                        faces[498][1] = 280;
                        faces[498][2] = 212;
                        faces[499][0] = 212;
                        faces[499][1] = 280;
                        faces[499][2] = 213;
                        faces[500][0] = 280;
                        faces[500][1] = 279;
                        faces[500][2] = 213;
                        faces[501][0] = 213;
                        faces[501][1] = 279;
                        faces[501][2] = 214;
                        faces[502][0] = 279;
                        faces[502][1] = 278;
                        faces[502][2] = 214;
                        faces[503][0] = 214;
                        faces[503][1] = 278;
                        faces[503][2] = 215;
                        faces[504][0] = 278;
                        faces[504][1] = 277;
                        faces[504][2] = 215;
                        faces[505][0] = 215;
                        faces[505][1] = 277;
                        faces[505][2] = 192;
                        faces[506][0] = 277;
                        faces[506][1] = 276;
                        faces[506][2] = 192;
                        faces[507][0] = 192;
                        faces[507][1] = 276;
                        faces[507][2] = 193;
                        faces[508][0] = 276;
                        faces[508][1] = 275;
                        faces[508][2] = 193;
                        faces[509][0] = 193;
                        faces[509][1] = 275;
                        faces[509][2] = 194;
                        faces[510][0] = 275;
                        faces[510][1] = 274;
                        faces[510][2] = 194;
                        faces[511][0] = 194;
                        faces[511][1] = 274;
                        faces[511][2] = 195;
                        faces[512][0] = 274;
                        faces[512][1] = 273;
                        faces[512][2] = 195;
                        faces[513][0] = 195;
                        faces[513][1] = 273;
                        faces[513][2] = 196;
                        faces[514][0] = 273;
                        faces[514][1] = 272;
                        faces[514][2] = 196;
                        faces[515][0] = 196;
                        faces[515][1] = 272;
                        faces[515][2] = 197;
                        faces[516][0] = 272;
                        faces[516][1] = 271;
                        faces[516][2] = 197;
                        faces[517][0] = 197;
                        faces[517][1] = 271;
                        faces[517][2] = 198;
                        faces[518][0] = 271;
                        faces[518][1] = 270;
                        faces[518][2] = 198;
                        faces[519][0] = 198;
                        faces[519][1] = 270;
                        faces[519][2] = 199;
                        faces[520][0] = 270;
                        faces[520][1] = 269;
                        faces[520][2] = 199;
                        faces[521][0] = 199;
                        faces[521][1] = 269;
                        faces[521][2] = 200;
                        faces[522][0] = 269;
                        faces[522][1] = 268;
                        faces[522][2] = 200;
                        faces[523][0] = 200;
                        faces[523][1] = 268;
                        faces[523][2] = 201;
                        // (266,203,202) sits out of sequence between faces 523 and 525; with faces
                        // 525..527 it fills the last gap around vertices 201, 202, 266, 267 and
                        // 268.
                        faces[524][0] = 266;
                        faces[524][1] = 203;
                        faces[524][2] = 202;
                        faces[525][0] = 268;
                        faces[525][1] = 267;
                        faces[525][2] = 201;
                        faces[526][0] = 201;
                        faces[526][1] = 267;
                        faces[526][2] = 202;
                        faces[527][0] = 267;
                        faces[527][1] = 266;
                        faces[527][2] = 202;
                        // Faces 528..575 join the even ring 216..262, walked as 220, 218, 216,
                        // 262, 260, and so on, to ring 288..311 walked upward: (220,288,218),
                        // (218,288,289), (218,289,216), closing with (220,311,288).
                        faces[528][0] = 220;
                        faces[528][1] = 288;
                        faces[528][2] = 218;
                        faces[529][0] = 218;
                        faces[529][1] = 288;
                        faces[529][2] = 289;
                        faces[530][0] = 218;
                        faces[530][1] = 289;
                        faces[530][2] = 216;
                        faces[531][0] = 216;
                        faces[531][1] = 289;
                        faces[531][2] = 290;
                        faces[532][0] = 216;
                        faces[532][1] = 290;
                        faces[532][2] = 262;
                        faces[533][0] = 262;
                        faces[533][1] = 290;
                        faces[533][2] = 291;
                        faces[534][0] = 262;
                        faces[534][1] = 291;
                        faces[534][2] = 260;
                        faces[535][0] = 260;
                        faces[535][1] = 291;
                        faces[535][2] = 292;
                        faces[536][0] = 260;
                        faces[536][1] = 292;
                        faces[536][2] = 258;
                        faces[537][0] = 258;
                        faces[537][1] = 292;
                        faces[537][2] = 293;
                        faces[538][0] = 258;
                        faces[538][1] = 293;
                        faces[538][2] = 256;
                        faces[539][0] = 256;
                        faces[539][1] = 293;
                        faces[539][2] = 294;
                        faces[540][0] = 256;
                        faces[540][1] = 294;
                        faces[540][2] = 254;
                        faces[541][0] = 254;
                        faces[541][1] = 294;
                        faces[541][2] = 295;
                        faces[542][0] = 254;
                        faces[542][1] = 295;
                        faces[542][2] = 252;
                        faces[543][0] = 252;
                        faces[543][1] = 295;
                        faces[543][2] = 296;
                        faces[544][0] = 252;
                        faces[544][1] = 296;
                        faces[544][2] = 250;
                        faces[545][0] = 250;
                        faces[545][1] = 296;
                        faces[545][2] = 297;
                        faces[546][0] = 250;
                        faces[546][1] = 297;
                        faces[546][2] = 248;
                        faces[547][0] = 248;
                        faces[547][1] = 297;
                        faces[547][2] = 298;
                        faces[548][0] = 248;
                        faces[548][1] = 298;
                        faces[548][2] = 246;
                        faces[549][0] = 246;
                        faces[549][1] = 298;
                        faces[549][2] = 299;
                        faces[550][0] = 246;
                        faces[550][1] = 299;
                        faces[550][2] = 244;
                        faces[551][0] = 244;
                        faces[551][1] = 299;
                        faces[551][2] = 300;
                        faces[552][0] = 244;
                        faces[552][1] = 300;
                        faces[552][2] = 242;
                        faces[553][0] = 242;
                        faces[553][1] = 300;
                        faces[553][2] = 301;
                        faces[554][0] = 242;
                        faces[554][1] = 301;
                        faces[554][2] = 240;
                        faces[555][0] = 240;
                        faces[555][1] = 301;
                        faces[555][2] = 302;
                        faces[556][0] = 240;
                        faces[556][1] = 302;
                        faces[556][2] = 238;
                        faces[557][0] = 238;
                        faces[557][1] = 302;
                        faces[557][2] = 303;
                        faces[558][0] = 238;
                        faces[558][1] = 303;
                        faces[558][2] = 236;
                        faces[559][0] = 236;
                        faces[559][1] = 303;
                        faces[559][2] = 304;
                        faces[560][0] = 236;
                        faces[560][1] = 304;
                        faces[560][2] = 234;
                        faces[561][0] = 234;
                        faces[561][1] = 304;
                        faces[561][2] = 305;
                        faces[562][0] = 234;
                        faces[562][1] = 305;
                        faces[562][2] = 232;
                        faces[563][0] = 232;
                        faces[563][1] = 305;
                        faces[563][2] = 306;
                        faces[564][0] = 232;
                        faces[564][1] = 306;
                        faces[564][2] = 230;
                        faces[565][0] = 230;
                        faces[565][1] = 306;
                        faces[565][2] = 307;
                        faces[566][0] = 230;
                        faces[566][1] = 307;
                        faces[566][2] = 228;
                        faces[567][0] = 228;
                        faces[567][1] = 307;
                        faces[567][2] = 308;
                        faces[568][0] = 228;
                        faces[568][1] = 308;
                        faces[568][2] = 226;
                        faces[569][0] = 226;
                        faces[569][1] = 308;
                        faces[569][2] = 309;
                        faces[570][0] = 226;
                        faces[570][1] = 309;
                        faces[570][2] = 224;
                        faces[571][0] = 224;
                        faces[571][1] = 309;
                        faces[571][2] = 310;
                        faces[572][0] = 224;
                        faces[572][1] = 310;
                        faces[572][2] = 222;
                        faces[573][0] = 222;
                        faces[573][1] = 310;
                        faces[573][2] = 311;
                        faces[574][0] = 222;
                        faces[574][1] = 311;
                        faces[574][2] = 220;
                        faces[575][0] = 220;
                        faces[575][1] = 311;
                        faces[575][2] = 288;
                        // Faces 576..623 join ring 312..335 upward to ring 288..311 walked
                        // downward from 290: (312,290,313), (313,290,289), (313,289,314),
                        // (314,289,288), (314,288,315), (315,288,311).
                        faces[576][0] = 312;
                        faces[576][1] = 290;
                        faces[576][2] = 313;
                        faces[577][0] = 313;
                        faces[577][1] = 290;
                        faces[577][2] = 289;
                        faces[578][0] = 313;
                        faces[578][1] = 289;
                        faces[578][2] = 314;
                        faces[579][0] = 314;
                        faces[579][1] = 289;
                        faces[579][2] = 288;
                        faces[580][0] = 314;
                        faces[580][1] = 288;
                        faces[580][2] = 315;
                        faces[581][0] = 315;
                        faces[581][1] = 288;
                        faces[581][2] = 311;
                        faces[582][0] = 315;
                        faces[582][1] = 311;
                        faces[582][2] = 316;
                        faces[583][0] = 316;
                        faces[583][1] = 311;
                        faces[583][2] = 310;
                        faces[584][0] = 316;
                        faces[584][1] = 310;
                        faces[584][2] = 317;
                        faces[585][0] = 317;
                        faces[585][1] = 310;
                        faces[585][2] = 309;
                        faces[586][0] = 317;
                        faces[586][1] = 309;
                        faces[586][2] = 318;
                        faces[587][0] = 318;
                        faces[587][1] = 309;
                        faces[587][2] = 308;
                        faces[588][0] = 318;
                        faces[588][1] = 308;
                        faces[588][2] = 319;
                        faces[589][0] = 319;
                        faces[589][1] = 308;
                        faces[589][2] = 307;
                        faces[590][0] = 319;
                        faces[590][1] = 307;
                        faces[590][2] = 320;
                        faces[591][0] = 320;
                        faces[591][1] = 307;
                        faces[591][2] = 306;
                        faces[592][0] = 320;
                        faces[592][1] = 306;
                        faces[592][2] = 321;
                        faces[593][0] = 321;
                        faces[593][1] = 306;
                        faces[593][2] = 305;
                        faces[594][0] = 321;
                        faces[594][1] = 305;
                        faces[594][2] = 322;
                        faces[595][0] = 322;
                        faces[595][1] = 305;
                        faces[595][2] = 304;
                        faces[596][0] = 322;
                        faces[596][1] = 304;
                        faces[596][2] = 323;
                        faces[597][0] = 323;
                        faces[597][1] = 304;
                        faces[597][2] = 303;
                        faces[598][0] = 323;
                        faces[598][1] = 303;
                        faces[598][2] = 324;
                        faces[599][0] = 324;
                        faces[599][1] = 303;
                        faces[599][2] = 302;
                        faces[600][0] = 324;
                        faces[600][1] = 302;
                        faces[600][2] = 325;
                        faces[601][0] = 325;
                        faces[601][1] = 302;
                        faces[601][2] = 301;
                        faces[602][0] = 325;
                        faces[602][1] = 301;
                        faces[602][2] = 326;
                        faces[603][0] = 326;
                        faces[603][1] = 301;
                        faces[603][2] = 300;
                        faces[604][0] = 326;
                        faces[604][1] = 300;
                        faces[604][2] = 327;
                        faces[605][0] = 327;
                        faces[605][1] = 300;
                        faces[605][2] = 299;
                        faces[606][0] = 327;
                        faces[606][1] = 299;
                        faces[606][2] = 328;
                        faces[607][0] = 328;
                        faces[607][1] = 299;
                        faces[607][2] = 298;
                        faces[608][0] = 328;
                        faces[608][1] = 298;
                        faces[608][2] = 329;
                        faces[609][0] = 329;
                        faces[609][1] = 298;
                        faces[609][2] = 297;
                        faces[610][0] = 329;
                        faces[610][1] = 297;
                        faces[610][2] = 330;
                        faces[611][0] = 330;
                        faces[611][1] = 297;
                        faces[611][2] = 296;
                        faces[612][0] = 330;
                        faces[612][1] = 296;
                        faces[612][2] = 331;
                        faces[613][0] = 331;
                        faces[613][1] = 296;
                        faces[613][2] = 295;
                        faces[614][0] = 331;
                        faces[614][1] = 295;
                        faces[614][2] = 332;
                        faces[615][0] = 332;
                        faces[615][1] = 295;
                        faces[615][2] = 294;
                        faces[616][0] = 332;
                        faces[616][1] = 294;
                        faces[616][2] = 333;
                        faces[617][0] = 333;
                        faces[617][1] = 294;
                        faces[617][2] = 293;
                        faces[618][0] = 333;
                        faces[618][1] = 293;
                        faces[618][2] = 334;
                        faces[619][0] = 334;
                        faces[619][1] = 293;
                        faces[619][2] = 292;
                        faces[620][0] = 334;
                        faces[620][1] = 292;
                        faces[620][2] = 335;
                        faces[621][0] = 335;
                        faces[621][1] = 292;
                        faces[621][2] = 291;
                        faces[622][0] = 335;
                        faces[622][1] = 291;
                        faces[622][2] = 312;
                        faces[623][0] = 312;
                        faces[623][1] = 291;
                        faces[623][2] = 290;
                        // Faces 624..671 form the band inside the interleaved indices 336..383.
                        // They use the same even and odd pattern as faces 0..47 shifted by 336,
                        // closing with (382,383,336) and (336,383,337).
                        faces[624][0] = 336;
                        faces[624][1] = 337;
                        faces[624][2] = 338;
                        faces[625][0] = 338;
                        faces[625][1] = 337;
                        faces[625][2] = 339;
                        faces[626][0] = 338;
                        faces[626][1] = 339;
                        faces[626][2] = 340;
                        faces[627][0] = 340;
                        faces[627][1] = 339;
                        faces[627][2] = 341;
                        faces[628][0] = 340;
                        faces[628][1] = 341;
                        faces[628][2] = 342;
                        faces[629][0] = 342;
                        faces[629][1] = 341;
                        faces[629][2] = 343;
                        faces[630][0] = 342;
                        faces[630][1] = 343;
                        faces[630][2] = 344;
                        faces[631][0] = 344;
                        faces[631][1] = 343;
                        faces[631][2] = 345;
                        faces[632][0] = 344;
                        faces[632][1] = 345;
                        faces[632][2] = 346;
                        faces[633][0] = 346;
                        faces[633][1] = 345;
                        faces[633][2] = 347;
                        faces[634][0] = 346;
                        faces[634][1] = 347;
                        faces[634][2] = 348;
                        faces[635][0] = 348;
                        faces[635][1] = 347;
                        faces[635][2] = 349;
                        faces[636][0] = 348;
                        faces[636][1] = 349;
                        faces[636][2] = 350;
                        faces[637][0] = 350;
                        faces[637][1] = 349;
                        faces[637][2] = 351;
                        faces[638][0] = 350;
                        faces[638][1] = 351;
                        faces[638][2] = 352;
                        faces[639][0] = 352;
                        faces[639][1] = 351;
                        faces[639][2] = 353;
                        faces[640][0] = 352;
                        faces[640][1] = 353;
                        faces[640][2] = 354;
                        faces[641][0] = 354;
                        faces[641][1] = 353;
                        faces[641][2] = 355;
                        faces[642][0] = 354;
                        faces[642][1] = 355;
                        faces[642][2] = 356;
                        faces[643][0] = 356;
                        faces[643][1] = 355;
                        faces[643][2] = 357;
                        faces[644][0] = 356;
                        faces[644][1] = 357;
                        faces[644][2] = 358;
                        faces[645][0] = 358;
                        faces[645][1] = 357;
                        faces[645][2] = 359;
                        faces[646][0] = 358;
                        faces[646][1] = 359;
                        faces[646][2] = 360;
                        faces[647][0] = 360;
                        faces[647][1] = 359;
                        faces[647][2] = 361;
                        faces[648][0] = 360;
                        faces[648][1] = 361;
                        faces[648][2] = 362;
                        faces[649][0] = 362;
                        faces[649][1] = 361;
                        faces[649][2] = 363;
                        faces[650][0] = 362;
                        faces[650][1] = 363;
                        faces[650][2] = 364;
                        faces[651][0] = 364;
                        faces[651][1] = 363;
                        faces[651][2] = 365;
                        faces[652][0] = 364;
                        faces[652][1] = 365;
                        faces[652][2] = 366;
                        faces[653][0] = 366;
                        faces[653][1] = 365;
                        faces[653][2] = 367;
                        faces[654][0] = 366;
                        faces[654][1] = 367;
                        faces[654][2] = 368;
                        faces[655][0] = 368;
                        faces[655][1] = 367;
                        faces[655][2] = 369;
                        faces[656][0] = 368;
                        faces[656][1] = 369;
                        faces[656][2] = 370;
                        faces[657][0] = 370;
                        faces[657][1] = 369;
                        faces[657][2] = 371;
                        faces[658][0] = 370;
                        faces[658][1] = 371;
                        faces[658][2] = 372;
                        faces[659][0] = 372;
                        faces[659][1] = 371;
                        faces[659][2] = 373;
                        faces[660][0] = 372;
                        faces[660][1] = 373;
                        faces[660][2] = 374;
                        faces[661][0] = 374;
                        faces[661][1] = 373;
                        faces[661][2] = 375;
                        faces[662][0] = 374;
                        faces[662][1] = 375;
                        faces[662][2] = 376;
                        faces[663][0] = 376;
                        faces[663][1] = 375;
                        faces[663][2] = 377;
                        faces[664][0] = 376;
                        faces[664][1] = 377;
                        faces[664][2] = 378;
                        faces[665][0] = 378;
                        faces[665][1] = 377;
                        faces[665][2] = 379;
                        faces[666][0] = 378;
                        faces[666][1] = 379;
                        faces[666][2] = 380;
                        faces[667][0] = 380;
                        faces[667][1] = 379;
                        faces[667][2] = 381;
                        faces[668][0] = 380;
                        faces[668][1] = 381;
                        faces[668][2] = 382;
                        faces[669][0] = 382;
                        faces[669][1] = 381;
                        faces[669][2] = 383;
                        faces[670][0] = 382;
                        faces[670][1] = 383;
                        faces[670][2] = 336;
                        faces[671][0] = 336;
                        faces[671][1] = 383;
                        faces[671][2] = 337;
                        // Faces 672..719 join ring 384..407 upward to ring 312..335 walked
                        // downward from 314: (314,384,313), (313,384,385), (313,385,312),
                        // (312,385,386), (312,386,335), closing with (314,407,384).
                        faces[672][0] = 314;
                        faces[672][1] = 384;
                        faces[672][2] = 313;
                        faces[673][0] = 313;
                        faces[673][1] = 384;
                        faces[673][2] = 385;
                        faces[674][0] = 313;
                        faces[674][1] = 385;
                        faces[674][2] = 312;
                        faces[675][0] = 312;
                        faces[675][1] = 385;
                        faces[675][2] = 386;
                        faces[676][0] = 312;
                        faces[676][1] = 386;
                        faces[676][2] = 335;
                        faces[677][0] = 335;
                        faces[677][1] = 386;
                        faces[677][2] = 387;
                        faces[678][0] = 335;
                        faces[678][1] = 387;
                        faces[678][2] = 334;
                        faces[679][0] = 334;
                        faces[679][1] = 387;
                        faces[679][2] = 388;
                        faces[680][0] = 334;
                        faces[680][1] = 388;
                        faces[680][2] = 333;
                        faces[681][0] = 333;
                        faces[681][1] = 388;
                        faces[681][2] = 389;
                        faces[682][0] = 333;
                        faces[682][1] = 389;
                        faces[682][2] = 332;
                        faces[683][0] = 332;
                        faces[683][1] = 389;
                        faces[683][2] = 390;
                        faces[684][0] = 332;
                        faces[684][1] = 390;
                        faces[684][2] = 331;
                        faces[685][0] = 331;
                        faces[685][1] = 390;
                        faces[685][2] = 391;
                        faces[686][0] = 331;
                        faces[686][1] = 391;
                        faces[686][2] = 330;
                        faces[687][0] = 330;
                        faces[687][1] = 391;
                        faces[687][2] = 392;
                        faces[688][0] = 330;
                        faces[688][1] = 392;
                        faces[688][2] = 329;
                        faces[689][0] = 329;
                        faces[689][1] = 392;
                        faces[689][2] = 393;
                        faces[690][0] = 329;
                        faces[690][1] = 393;
                        faces[690][2] = 328;
                        faces[691][0] = 328;
                        faces[691][1] = 393;
                        faces[691][2] = 394;
                        faces[692][0] = 328;
                        faces[692][1] = 394;
                        faces[692][2] = 327;
                        faces[693][0] = 327;
                        faces[693][1] = 394;
                        faces[693][2] = 395;
                        faces[694][0] = 327;
                        faces[694][1] = 395;
                        faces[694][2] = 326;
                        faces[695][0] = 326;
                        faces[695][1] = 395;
                        faces[695][2] = 396;
                        faces[696][0] = 326;
                        faces[696][1] = 396;
                        faces[696][2] = 325;
                        faces[697][0] = 325;
                        faces[697][1] = 396;
                        faces[697][2] = 397;
                        faces[698][0] = 325;
                        faces[698][1] = 397;
                        faces[698][2] = 324;
                        faces[699][0] = 324;
                        faces[699][1] = 397;
                        faces[699][2] = 398;
                        faces[700][0] = 324;
                        faces[700][1] = 398;
                        faces[700][2] = 323;
                        faces[701][0] = 323;
                        faces[701][1] = 398;
                        faces[701][2] = 399;
                        faces[702][0] = 323;
                        faces[702][1] = 399;
                        faces[702][2] = 322;
                        faces[703][0] = 322;
                        faces[703][1] = 399;
                        faces[703][2] = 400;
                        faces[704][0] = 322;
                        faces[704][1] = 400;
                        faces[704][2] = 321;
                        faces[705][0] = 321;
                        faces[705][1] = 400;
                        faces[705][2] = 401;
                        faces[706][0] = 321;
                        faces[706][1] = 401;
                        faces[706][2] = 320;
                        faces[707][0] = 320;
                        faces[707][1] = 401;
                        faces[707][2] = 402;
                        faces[708][0] = 320;
                        faces[708][1] = 402;
                        faces[708][2] = 319;
                        faces[709][0] = 319;
                        faces[709][1] = 402;
                        faces[709][2] = 403;
                        faces[710][0] = 319;
                        faces[710][1] = 403;
                        faces[710][2] = 318;
                        faces[711][0] = 318;
                        faces[711][1] = 403;
                        faces[711][2] = 404;
                        faces[712][0] = 318;
                        faces[712][1] = 404;
                        faces[712][2] = 317;
                        faces[713][0] = 317;
                        faces[713][1] = 404;
                        faces[713][2] = 405;
                        faces[714][0] = 317;
                        faces[714][1] = 405;
                        faces[714][2] = 316;
                        faces[715][0] = 316;
                        faces[715][1] = 405;
                        faces[715][2] = 406;
                        faces[716][0] = 316;
                        faces[716][1] = 406;
                        faces[716][2] = 315;
                        faces[717][0] = 315;
                        faces[717][1] = 406;
                        faces[717][2] = 407;
                        faces[718][0] = 315;
                        faces[718][1] = 407;
                        faces[718][2] = 314;
                        faces[719][0] = 314;
                        faces[719][1] = 407;
                        faces[719][2] = 384;
                        // Faces 720..767 join ring 384..407 to the odd ring 337..383, but not in
                        // one sweep. Faces 720..723 cover the quads around 395, 396, 373 and 371;
                        // faces 724..763 walk 394 down to 384 and then 407 down to 399; faces
                        // 764..767 return to the quads near 397, 398, 369 and 367.
                        faces[720][0] = 375;
                        faces[720][1] = 373;
                        faces[720][2] = 395;
                        faces[721][0] = 395;
                        faces[721][1] = 373;
                        faces[721][2] = 396;
                        faces[722][0] = 397;
                        faces[722][1] = 396;
                        faces[722][2] = 371;
                        faces[723][0] = 371;
                        faces[723][1] = 396;
                        faces[723][2] = 373;
                        faces[724][0] = 395;
                        faces[724][1] = 394;
                        faces[724][2] = 375;
                        faces[725][0] = 375;
                        faces[725][1] = 394;
                        faces[725][2] = 377;
                        faces[726][0] = 394;
                        faces[726][1] = 393;
                        faces[726][2] = 377;
                        faces[727][0] = 377;
                        faces[727][1] = 393;
                        faces[727][2] = 379;
                        faces[728][0] = 393;
                        faces[728][1] = 392;
                        faces[728][2] = 379;
                        faces[729][0] = 379;
                        faces[729][1] = 392;
                        faces[729][2] = 381;
                        faces[730][0] = 392;
                        faces[730][1] = 391;
                        faces[730][2] = 381;
                        faces[731][0] = 381;
                        faces[731][1] = 391;
                        faces[731][2] = 383;
                        faces[732][0] = 391;
                        faces[732][1] = 390;
                        faces[732][2] = 383;
                        faces[733][0] = 383;
                        faces[733][1] = 390;
                        faces[733][2] = 337;
                        faces[734][0] = 390;
                        faces[734][1] = 389;
                        faces[734][2] = 337;
                        faces[735][0] = 337;
                        faces[735][1] = 389;
                        faces[735][2] = 339;
                        faces[736][0] = 389;
                        faces[736][1] = 388;
                        faces[736][2] = 339;
                        faces[737][0] = 339;
                        faces[737][1] = 388;
                        faces[737][2] = 341;
                        faces[738][0] = 388;
                        faces[738][1] = 387;
                        faces[738][2] = 341;
                        faces[739][0] = 341;
                        faces[739][1] = 387;
                        faces[739][2] = 343;
                        faces[740][0] = 387;
                        faces[740][1] = 386;
                        faces[740][2] = 343;
                        faces[741][0] = 343;
                        faces[741][1] = 386;
                        faces[741][2] = 345;
                        faces[742][0] = 386;
                        faces[742][1] = 385;
                        faces[742][2] = 345;
                        faces[743][0] = 345;
                        faces[743][1] = 385;
                        faces[743][2] = 347;
                        faces[744][0] = 385;
                        faces[744][1] = 384;
                        faces[744][2] = 347;
                        faces[745][0] = 347;
                        faces[745][1] = 384;
                        faces[745][2] = 349;
                        faces[746][0] = 384;
                        faces[746][1] = 407;
                        faces[746][2] = 349;
                        faces[747][0] = 349;
                        faces[747][1] = 407;
                        faces[747][2] = 351;
                        faces[748][0] = 407;
                        faces[748][1] = 406;
                        faces[748][2] = 351;
                        faces[749][0] = 351;
                        faces[749][1] = 406;
                        faces[749][2] = 353;
                        faces[750][0] = 406;
                        faces[750][1] = 405;
                        faces[750][2] = 353;
                        faces[751][0] = 353;
                        faces[751][1] = 405;
                        faces[751][2] = 355;
                        faces[752][0] = 405;
                        faces[752][1] = 404;
                        faces[752][2] = 355;
                        faces[753][0] = 355;
                        faces[753][1] = 404;
                        faces[753][2] = 357;
                        faces[754][0] = 404;
                        faces[754][1] = 403;
                        faces[754][2] = 357;
                        faces[755][0] = 357;
                        faces[755][1] = 403;
                        faces[755][2] = 359;
                        faces[756][0] = 403;
                        faces[756][1] = 402;
                        faces[756][2] = 359;
                        faces[757][0] = 359;
                        faces[757][1] = 402;
                        faces[757][2] = 361;
                        faces[758][0] = 402;
                        faces[758][1] = 401;
                        faces[758][2] = 361;
                        faces[759][0] = 361;
                        faces[759][1] = 401;
                        faces[759][2] = 363;
                        faces[760][0] = 401;
                        faces[760][1] = 400;
                        faces[760][2] = 363;
                        faces[761][0] = 363;
                        faces[761][1] = 400;
                        faces[761][2] = 365;
                        faces[762][0] = 400;
                        faces[762][1] = 399;
                        faces[762][2] = 365;
                        faces[763][0] = 365;
                        faces[763][1] = 399;
                        faces[763][2] = 367;
                        faces[764][0] = 397;
                        faces[764][1] = 371;
                        faces[764][2] = 369;
                        faces[765][0] = 399;
                        faces[765][1] = 398;
                        faces[765][2] = 367;
                        faces[766][0] = 367;
                        faces[766][1] = 398;
                        faces[766][2] = 369;
                        faces[767][0] = 398;
                        faces[767][1] = 397;
                        faces[767][2] = 369;
                        // Faces 768..789 are the first cap, over the even ring 0..46 in the plane
                        // x = 0. Thirteen triangles zigzag from (4,24,2), (2,24,26), (2,26,0) to
                        // (40,36,38), each using only even vertices of that ring, so the cap adds
                        // no vertices.
                        faces[768][0] = 4;
                        faces[768][1] = 24;
                        faces[768][2] = 2;
                        faces[769][0] = 2;
                        faces[769][1] = 24;
                        faces[769][2] = 26;
                        faces[770][0] = 2;
                        faces[770][1] = 26;
                        faces[770][2] = 0;
                        faces[771][0] = 0;
                        faces[771][1] = 26;
                        faces[771][2] = 28;
                        faces[772][0] = 0;
                        faces[772][1] = 28;
                        faces[772][2] = 46;
                        faces[773][0] = 46;
                        faces[773][1] = 28;
                        faces[773][2] = 30;
                        faces[774][0] = 46;
                        faces[774][1] = 30;
                        faces[774][2] = 44;
                        faces[775][0] = 44;
                        faces[775][1] = 30;
                        faces[775][2] = 32;
                        faces[776][0] = 44;
                        faces[776][1] = 32;
                        faces[776][2] = 42;
                        faces[777][0] = 42;
                        faces[777][1] = 32;
                        faces[777][2] = 34;
                        faces[778][0] = 42;
                        faces[778][1] = 34;
                        faces[778][2] = 40;
                        faces[779][0] = 40;
                        faces[779][1] = 34;
                        faces[779][2] = 36;
                        faces[780][0] = 40;
                        faces[780][1] = 36;
                        faces[780][2] = 38;
                        // The cap's other nine triangles, from (24,4,22) to (16,12,14), fill the
                        // part of the polygon between vertices 4 and 24 that the first sweep left
                        // open, bringing the total to 22.
                        faces[781][0] = 24;
                        faces[781][1] = 4;
                        faces[781][2] = 22;
                        faces[782][0] = 22;
                        faces[782][1] = 4;
                        faces[782][2] = 6;
                        faces[783][0] = 22;
                        faces[783][1] = 6;
                        faces[783][2] = 20;
                        faces[784][0] = 20;
                        faces[784][1] = 6;
                        faces[784][2] = 8;
                        faces[785][0] = 20;
                        faces[785][1] = 8;
                        faces[785][2] = 18;
                        faces[786][0] = 18;
                        faces[786][1] = 8;
                        faces[786][2] = 10;
                        faces[787][0] = 18;
                        faces[787][1] = 10;
                        faces[787][2] = 16;
                        faces[788][0] = 16;
                        faces[788][1] = 10;
                        faces[788][2] = 12;
                        faces[789][0] = 16;
                        faces[789][1] = 12;
                        faces[789][2] = 14;
                        // Faces 790..811 are the second cap, over ring 408..431. Faces 790..802
                        // zigzag through the pairs 408/409 to 420/421 and end at the single vertex
                        // 422, so each rung of the zigzag joins two vertices that differ only in
                        // x.
                        faces[790][0] = 408;
                        faces[790][1] = 409;
                        faces[790][2] = 410;
                        faces[791][0] = 410;
                        faces[791][1] = 409;
                        faces[791][2] = 411;
                        faces[792][0] = 410;
                        faces[792][1] = 411;
                        faces[792][2] = 412;
                        faces[793][0] = 412;
                        faces[793][1] = 411;
                        faces[793][2] = 413;
                        faces[794][0] = 412;
                        faces[794][1] = 413;
                        faces[794][2] = 414;
                        faces[795][0] = 414;
                        faces[795][1] = 413;
                        faces[795][2] = 415;
                        faces[796][0] = 414;
                        faces[796][1] = 415;
                        faces[796][2] = 416;
                        faces[797][0] = 416;
                        faces[797][1] = 415;
                        faces[797][2] = 417;
                        faces[798][0] = 416;
                        faces[798][1] = 417;
                        faces[798][2] = 418;
                        faces[799][0] = 418;
                        faces[799][1] = 417;
                        faces[799][2] = 419;
                        faces[800][0] = 418;
                        faces[800][1] = 419;
                        faces[800][2] = 420;
                        faces[801][0] = 420;
                        faces[801][1] = 419;
                        faces[801][2] = 421;
                        faces[802][0] = 420;
                        faces[802][1] = 421;
                        faces[802][2] = 422;
                        // The remaining nine cap triangles start from the shared edge 409 to 408
                        // and zigzag through the pairs 423/424 to 429/430, ending at the single
                        // vertex 431; with the thirteen before them they total 22.
                        faces[803][0] = 409;
                        faces[803][1] = 408;
                        faces[803][2] = 423;
                        faces[804][0] = 423;
                        faces[804][1] = 408;
                        faces[804][2] = 424;
                        faces[805][0] = 423;
                        faces[805][1] = 424;
                        faces[805][2] = 425;
                        faces[806][0] = 425;
                        faces[806][1] = 424;
                        faces[806][2] = 426;
                        faces[807][0] = 425;
                        faces[807][1] = 426;
                        faces[807][2] = 427;
                        faces[808][0] = 427;
                        faces[808][1] = 426;
                        faces[808][2] = 428;
                        faces[809][0] = 427;
                        faces[809][1] = 428;
                        faces[809][2] = 429;
                        faces[810][0] = 429;
                        faces[810][1] = 428;
                        faces[810][2] = 430;
                        faces[811][0] = 429;
                        faces[811][1] = 430;
                        faces[811][2] = 431;
                        // Faces 812..859 join the end ring to 432..455. The end ring's indices are
                        // paired across the tube rather than ordered around it, so the walk visits
                        // 412, 410, 408, 424, 426, 428, 430, 431, 429, 427, 425, 423, 409, 411,
                        // ..., 421, 422, 420, ..., 414, 412, while 432..455 is taken in order.
                        faces[812][0] = 412;
                        faces[812][1] = 432;
                        faces[812][2] = 410;
                        faces[813][0] = 410;
                        faces[813][1] = 432;
                        faces[813][2] = 433;
                        faces[814][0] = 410;
                        faces[814][1] = 433;
                        faces[814][2] = 408;
                        faces[815][0] = 408;
                        faces[815][1] = 433;
                        faces[815][2] = 434;
                        faces[816][0] = 408;
                        faces[816][1] = 434;
                        faces[816][2] = 424;
                        faces[817][0] = 424;
                        faces[817][1] = 434;
                        faces[817][2] = 435;
                        faces[818][0] = 424;
                        faces[818][1] = 435;
                        faces[818][2] = 426;
                        faces[819][0] = 426;
                        faces[819][1] = 435;
                        faces[819][2] = 436;
                        faces[820][0] = 426;
                        faces[820][1] = 436;
                        faces[820][2] = 428;
                        faces[821][0] = 428;
                        faces[821][1] = 436;
                        faces[821][2] = 437;
                        faces[822][0] = 428;
                        faces[822][1] = 437;
                        faces[822][2] = 430;
                        faces[823][0] = 430;
                        faces[823][1] = 437;
                        faces[823][2] = 438;
                        faces[824][0] = 430;
                        faces[824][1] = 438;
                        faces[824][2] = 431;
                        faces[825][0] = 431;
                        faces[825][1] = 438;
                        faces[825][2] = 439;
                        faces[826][0] = 431;
                        faces[826][1] = 439;
                        faces[826][2] = 429;
                        faces[827][0] = 429;
                        faces[827][1] = 439;
                        faces[827][2] = 440;
                        faces[828][0] = 429;
                        faces[828][1] = 440;
                        faces[828][2] = 427;
                        faces[829][0] = 427;
                        faces[829][1] = 440;
                        faces[829][2] = 441;
                        faces[830][0] = 427;
                        faces[830][1] = 441;
                        faces[830][2] = 425;
                        faces[831][0] = 425;
                        faces[831][1] = 441;
                        faces[831][2] = 442;
                        faces[832][0] = 425;
                        faces[832][1] = 442;
                        faces[832][2] = 423;
                        faces[833][0] = 423;
                        faces[833][1] = 442;
                        faces[833][2] = 443;
                        faces[834][0] = 423;
                        faces[834][1] = 443;
                        faces[834][2] = 409;
                        faces[835][0] = 409;
                        faces[835][1] = 443;
                        faces[835][2] = 444;
                        faces[836][0] = 409;
                        faces[836][1] = 444;
                        faces[836][2] = 411;
                        faces[837][0] = 411;
                        faces[837][1] = 444;
                        faces[837][2] = 445;
                        faces[838][0] = 411;
                        faces[838][1] = 445;
                        faces[838][2] = 413;
                        faces[839][0] = 413;
                        faces[839][1] = 445;
                        faces[839][2] = 446;
                        faces[840][0] = 413;
                        faces[840][1] = 446;
                        faces[840][2] = 415;
                        faces[841][0] = 415;
                        faces[841][1] = 446;
                        faces[841][2] = 447;
                        faces[842][0] = 415;
                        faces[842][1] = 447;
                        faces[842][2] = 417;
                        faces[843][0] = 417;
                        faces[843][1] = 447;
                        faces[843][2] = 448;
                        faces[844][0] = 417;
                        faces[844][1] = 448;
                        faces[844][2] = 419;
                        faces[845][0] = 419;
                        faces[845][1] = 448;
                        faces[845][2] = 449;
                        faces[846][0] = 419;
                        faces[846][1] = 449;
                        faces[846][2] = 421;
                        faces[847][0] = 421;
                        faces[847][1] = 449;
                        faces[847][2] = 450;
                        faces[848][0] = 421;
                        faces[848][1] = 450;
                        faces[848][2] = 422;
                        faces[849][0] = 422;
                        faces[849][1] = 450;
                        faces[849][2] = 451;
                        faces[850][0] = 422;
                        faces[850][1] = 451;
                        faces[850][2] = 420;
                        faces[851][0] = 420;
                        faces[851][1] = 451;
                        faces[851][2] = 452;
                        faces[852][0] = 420;
                        faces[852][1] = 452;
                        faces[852][2] = 418;
                        faces[853][0] = 418;
                        faces[853][1] = 452;
                        faces[853][2] = 453;
                        faces[854][0] = 418;
                        faces[854][1] = 453;
                        faces[854][2] = 416;
                        faces[855][0] = 416;
                        faces[855][1] = 453;
                        faces[855][2] = 454;
                        faces[856][0] = 416;
                        faces[856][1] = 454;
                        faces[856][2] = 414;
                        faces[857][0] = 414;
                        faces[857][1] = 454;
                        faces[857][2] = 455;
                        faces[858][0] = 414;
                        faces[858][1] = 455;
                        faces[858][2] = 412;
                        faces[859][0] = 412;
                        faces[859][1] = 455;
                        faces[859][2] = 432;
                        // Faces 860..907 join the even ring 336..382, walked as 340, 338, 336,
                        // 382, 380, and so on, to ring 456..479 walked upward, closing with
                        // (340,479,456).
                        faces[860][0] = 340;
                        faces[860][1] = 456;
                        faces[860][2] = 338;
                        faces[861][0] = 338;
                        faces[861][1] = 456;
                        faces[861][2] = 457;
                        faces[862][0] = 338;
                        faces[862][1] = 457;
                        faces[862][2] = 336;
                        faces[863][0] = 336;
                        faces[863][1] = 457;
                        faces[863][2] = 458;
                        faces[864][0] = 336;
                        faces[864][1] = 458;
                        faces[864][2] = 382;
                        faces[865][0] = 382;
                        faces[865][1] = 458;
                        faces[865][2] = 459;
                        faces[866][0] = 382;
                        faces[866][1] = 459;
                        faces[866][2] = 380;
                        faces[867][0] = 380;
                        faces[867][1] = 459;
                        faces[867][2] = 460;
                        faces[868][0] = 380;
                        faces[868][1] = 460;
                        faces[868][2] = 378;
                        faces[869][0] = 378;
                        faces[869][1] = 460;
                        faces[869][2] = 461;
                        faces[870][0] = 378;
                        faces[870][1] = 461;
                        faces[870][2] = 376;
                        faces[871][0] = 376;
                        faces[871][1] = 461;
                        faces[871][2] = 462;
                        faces[872][0] = 376;
                        faces[872][1] = 462;
                        faces[872][2] = 374;
                        faces[873][0] = 374;
                        faces[873][1] = 462;
                        faces[873][2] = 463;
                        faces[874][0] = 374;
                        faces[874][1] = 463;
                        faces[874][2] = 372;
                        faces[875][0] = 372;
                        faces[875][1] = 463;
                        faces[875][2] = 464;
                        faces[876][0] = 372;
                        faces[876][1] = 464;
                        faces[876][2] = 370;
                        faces[877][0] = 370;
                        faces[877][1] = 464;
                        faces[877][2] = 465;
                        faces[878][0] = 370;
                        faces[878][1] = 465;
                        faces[878][2] = 368;
                        faces[879][0] = 368;
                        faces[879][1] = 465;
                        faces[879][2] = 466;
                        faces[880][0] = 368;
                        faces[880][1] = 466;
                        faces[880][2] = 366;
                        faces[881][0] = 366;
                        faces[881][1] = 466;
                        faces[881][2] = 467;
                        faces[882][0] = 366;
                        faces[882][1] = 467;
                        faces[882][2] = 364;
                        faces[883][0] = 364;
                        faces[883][1] = 467;
                        faces[883][2] = 468;
                        faces[884][0] = 364;
                        faces[884][1] = 468;
                        faces[884][2] = 362;
                        faces[885][0] = 362;
                        faces[885][1] = 468;
                        faces[885][2] = 469;
                        faces[886][0] = 362;
                        faces[886][1] = 469;
                        faces[886][2] = 360;
                        faces[887][0] = 360;
                        faces[887][1] = 469;
                        faces[887][2] = 470;
                        faces[888][0] = 360;
                        faces[888][1] = 470;
                        faces[888][2] = 358;
                        faces[889][0] = 358;
                        faces[889][1] = 470;
                        faces[889][2] = 471;
                        faces[890][0] = 358;
                        faces[890][1] = 471;
                        faces[890][2] = 356;
                        faces[891][0] = 356;
                        faces[891][1] = 471;
                        faces[891][2] = 472;
                        faces[892][0] = 356;
                        faces[892][1] = 472;
                        faces[892][2] = 354;
                        faces[893][0] = 354;
                        faces[893][1] = 472;
                        faces[893][2] = 473;
                        faces[894][0] = 354;
                        faces[894][1] = 473;
                        faces[894][2] = 352;
                        faces[895][0] = 352;
                        faces[895][1] = 473;
                        faces[895][2] = 474;
                        faces[896][0] = 352;
                        faces[896][1] = 474;
                        faces[896][2] = 350;
                        faces[897][0] = 350;
                        faces[897][1] = 474;
                        faces[897][2] = 475;
                        faces[898][0] = 350;
                        faces[898][1] = 475;
                        faces[898][2] = 348;
                        faces[899][0] = 348;
                        faces[899][1] = 475;
                        faces[899][2] = 476;
                        faces[900][0] = 348;
                        faces[900][1] = 476;
                        faces[900][2] = 346;
                        faces[901][0] = 346;
                        faces[901][1] = 476;
                        faces[901][2] = 477;
                        faces[902][0] = 346;
                        faces[902][1] = 477;
                        faces[902][2] = 344;
                        faces[903][0] = 344;
                        faces[903][1] = 477;
                        faces[903][2] = 478;
                        faces[904][0] = 344;
                        faces[904][1] = 478;
                        faces[904][2] = 342;
                        faces[905][0] = 342;
                        faces[905][1] = 478;
                        faces[905][2] = 479;
                        faces[906][0] = 342;
                        faces[906][1] = 479;
                        faces[906][2] = 340;
                        faces[907][0] = 340;
                        faces[907][1] = 479;
                        faces[907][2] = 456;
                        // Faces 908..955 join rings 432..455 and 480..503, both walked upward,
                        // from (433,480,434) and (434,480,481) to (433,503,480).
                        faces[908][0] = 433;
                        faces[908][1] = 480;
                        faces[908][2] = 434;
                        faces[909][0] = 434;
                        faces[909][1] = 480;
                        faces[909][2] = 481;
                        faces[910][0] = 434;
                        faces[910][1] = 481;
                        faces[910][2] = 435;
                        faces[911][0] = 435;
                        faces[911][1] = 481;
                        faces[911][2] = 482;
                        faces[912][0] = 435;
                        faces[912][1] = 482;
                        faces[912][2] = 436;
                        faces[913][0] = 436;
                        faces[913][1] = 482;
                        faces[913][2] = 483;
                        faces[914][0] = 436;
                        faces[914][1] = 483;
                        faces[914][2] = 437;
                        faces[915][0] = 437;
                        faces[915][1] = 483;
                        faces[915][2] = 484;
                        faces[916][0] = 437;
                        faces[916][1] = 484;
                        faces[916][2] = 438;
                        faces[917][0] = 438;
                        faces[917][1] = 484;
                        faces[917][2] = 485;
                        faces[918][0] = 438;
                        faces[918][1] = 485;
                        faces[918][2] = 439;
                        faces[919][0] = 439;
                        faces[919][1] = 485;
                        faces[919][2] = 486;
                        faces[920][0] = 439;
                        faces[920][1] = 486;
                        faces[920][2] = 440;
                        faces[921][0] = 440;
                        faces[921][1] = 486;
                        faces[921][2] = 487;
                        faces[922][0] = 440;
                        faces[922][1] = 487;
                        faces[922][2] = 441;
                        faces[923][0] = 441;
                        faces[923][1] = 487;
                        faces[923][2] = 488;
                        faces[924][0] = 441;
                        faces[924][1] = 488;
                        faces[924][2] = 442;
                        faces[925][0] = 442;
                        faces[925][1] = 488;
                        faces[925][2] = 489;
                        faces[926][0] = 442;
                        faces[926][1] = 489;
                        faces[926][2] = 443;
                        faces[927][0] = 443;
                        faces[927][1] = 489;
                        faces[927][2] = 490;
                        faces[928][0] = 443;
                        faces[928][1] = 490;
                        faces[928][2] = 444;
                        faces[929][0] = 444;
                        faces[929][1] = 490;
                        faces[929][2] = 491;
                        faces[930][0] = 444;
                        faces[930][1] = 491;
                        faces[930][2] = 445;
                        faces[931][0] = 445;
                        faces[931][1] = 491;
                        faces[931][2] = 492;
                        faces[932][0] = 445;
                        faces[932][1] = 492;
                        faces[932][2] = 446;
                        faces[933][0] = 446;
                        faces[933][1] = 492;
                        faces[933][2] = 493;
                        faces[934][0] = 446;
                        faces[934][1] = 493;
                        faces[934][2] = 447;
                        faces[935][0] = 447;
                        faces[935][1] = 493;
                        faces[935][2] = 494;
                        faces[936][0] = 447;
                        faces[936][1] = 494;
                        faces[936][2] = 448;
                        faces[937][0] = 448;
                        faces[937][1] = 494;
                        faces[937][2] = 495;
                        faces[938][0] = 448;
                        faces[938][1] = 495;
                        faces[938][2] = 449;
                        faces[939][0] = 449;
                        faces[939][1] = 495;
                        faces[939][2] = 496;
                        faces[940][0] = 449;
                        faces[940][1] = 496;
                        faces[940][2] = 450;
                        faces[941][0] = 450;
                        faces[941][1] = 496;
                        faces[941][2] = 497;
                        faces[942][0] = 450;
                        faces[942][1] = 497;
                        faces[942][2] = 451;
                        faces[943][0] = 451;
                        faces[943][1] = 497;
                        faces[943][2] = 498;
                        faces[944][0] = 451;
                        faces[944][1] = 498;
                        faces[944][2] = 452;
                        faces[945][0] = 452;
                        faces[945][1] = 498;
                        faces[945][2] = 499;
                        faces[946][0] = 452;
                        faces[946][1] = 499;
                        faces[946][2] = 453;
                        faces[947][0] = 453;
                        faces[947][1] = 499;
                        faces[947][2] = 500;
                        faces[948][0] = 453;
                        faces[948][1] = 500;
                        faces[948][2] = 454;
                        faces[949][0] = 454;
                        faces[949][1] = 500;
                        faces[949][2] = 501;
                        faces[950][0] = 454;
                        faces[950][1] = 501;
                        faces[950][2] = 455;
                        faces[951][0] = 455;
                        faces[951][1] = 501;
                        faces[951][2] = 502;
                        faces[952][0] = 455;
                        faces[952][1] = 502;
                        faces[952][2] = 432;
                        faces[953][0] = 432;
                        faces[953][1] = 502;
                        faces[953][2] = 503;
                        faces[954][0] = 432;
                        faces[954][1] = 503;
                        faces[954][2] = 433;
                        faces[955][0] = 433;
                        faces[955][1] = 503;
                        faces[955][2] = 480;
                        // Faces 956..1003 join rings 480..503 and 504..527, both walked upward,
                        // from (480,504,481) to (480,527,504).
                        faces[956][0] = 480;
                        faces[956][1] = 504;
                        faces[956][2] = 481;
                        faces[957][0] = 481;
                        faces[957][1] = 504;
                        faces[957][2] = 505;
                        faces[958][0] = 481;
                        faces[958][1] = 505;
                        faces[958][2] = 482;
                        faces[959][0] = 482;
                        faces[959][1] = 505;
                        faces[959][2] = 506;
                        faces[960][0] = 482;
                        faces[960][1] = 506;
                        faces[960][2] = 483;
                        faces[961][0] = 483;
                        faces[961][1] = 506;
                        faces[961][2] = 507;
                        faces[962][0] = 483;
                        faces[962][1] = 507;
                        faces[962][2] = 484;
                        faces[963][0] = 484;
                        faces[963][1] = 507;
                        faces[963][2] = 508;
                        faces[964][0] = 484;
                        faces[964][1] = 508;
                        faces[964][2] = 485;
                        faces[965][0] = 485;
                        faces[965][1] = 508;
                        faces[965][2] = 509;
                        faces[966][0] = 485;
                        faces[966][1] = 509;
                        faces[966][2] = 486;
                        faces[967][0] = 486;
                        faces[967][1] = 509;
                        faces[967][2] = 510;
                        faces[968][0] = 486;
                        faces[968][1] = 510;
                        faces[968][2] = 487;
                        faces[969][0] = 487;
                        faces[969][1] = 510;
                        faces[969][2] = 511;
                        faces[970][0] = 487;
                        faces[970][1] = 511;
                        faces[970][2] = 488;
                        faces[971][0] = 488;
                        faces[971][1] = 511;
                        faces[971][2] = 512;
                        faces[972][0] = 488;
                        faces[972][1] = 512;
                        faces[972][2] = 489;
                        faces[973][0] = 489;
                        faces[973][1] = 512;
                        faces[973][2] = 513;
                        faces[974][0] = 489;
                        faces[974][1] = 513;
                        faces[974][2] = 490;
                        faces[975][0] = 490;
                        faces[975][1] = 513;
                        faces[975][2] = 514;
                        faces[976][0] = 490;
                        faces[976][1] = 514;
                        faces[976][2] = 491;
                        faces[977][0] = 491;
                        faces[977][1] = 514;
                        faces[977][2] = 515;
                        faces[978][0] = 491;
                        faces[978][1] = 515;
                        faces[978][2] = 492;
                        faces[979][0] = 492;
                        faces[979][1] = 515;
                        faces[979][2] = 516;
                        faces[980][0] = 492;
                        faces[980][1] = 516;
                        faces[980][2] = 493;
                        faces[981][0] = 493;
                        faces[981][1] = 516;
                        faces[981][2] = 517;
                        faces[982][0] = 493;
                        faces[982][1] = 517;
                        faces[982][2] = 494;
                        faces[983][0] = 494;
                        faces[983][1] = 517;
                        faces[983][2] = 518;
                        faces[984][0] = 494;
                        faces[984][1] = 518;
                        faces[984][2] = 495;
                        faces[985][0] = 495;
                        faces[985][1] = 518;
                        faces[985][2] = 519;
                        faces[986][0] = 495;
                        faces[986][1] = 519;
                        faces[986][2] = 496;
                        faces[987][0] = 496;
                        faces[987][1] = 519;
                        faces[987][2] = 520;
                        faces[988][0] = 496;
                        faces[988][1] = 520;
                        faces[988][2] = 497;
                        faces[989][0] = 497;
                        faces[989][1] = 520;
                        faces[989][2] = 521;
                        faces[990][0] = 497;
                        faces[990][1] = 521;
                        faces[990][2] = 498;
                        faces[991][0] = 498;
                        faces[991][1] = 521;
                        faces[991][2] = 522;
                        faces[992][0] = 498;
                        faces[992][1] = 522;
                        faces[992][2] = 499;
                        faces[993][0] = 499;
                        faces[993][1] = 522;
                        faces[993][2] = 523;
                        faces[994][0] = 499;
                        faces[994][1] = 523;
                        faces[994][2] = 500;
                        faces[995][0] = 500;
                        faces[995][1] = 523;
                        faces[995][2] = 524;
                        faces[996][0] = 500;
                        faces[996][1] = 524;
                        faces[996][2] = 501;
                        faces[997][0] = 501;
                        faces[997][1] = 524;
                        faces[997][2] = 525;
                        faces[998][0] = 501;
                        faces[998][1] = 525;
                        faces[998][2] = 502;
                        faces[999][0] = 502;
                        faces[999][1] = 525;
                        faces[999][2] = 526;
                        faces[1000][0] = 502;
                        faces[1000][1] = 526;
                        faces[1000][2] = 503;
                        faces[1001][0] = 503;
                        faces[1001][1] = 526;
                        faces[1001][2] = 527;
                        faces[1002][0] = 503;
                        faces[1002][1] = 527;
                        faces[1002][2] = 480;
                        faces[1003][0] = 480;
                        faces[1003][1] = 527;
                        faces[1003][2] = 504;
                        // Faces 1004..1051 join ring 504..527 upward to ring 456..479 walked
                        // downward from 475: (504,475,505), (505,475,474), (505,474,506), ending
                        // with (504,476,475). This last band connects the final pair of rings, so
                        // every ring now meets its two chain neighbours and the two caps close the
                        // ends.
                        faces[1004][0] = 504;
                        faces[1004][1] = 475;
                        faces[1004][2] = 505;
                        faces[1005][0] = 505;
                        faces[1005][1] = 475;
                        faces[1005][2] = 474;
                        faces[1006][0] = 505;
                        faces[1006][1] = 474;
                        faces[1006][2] = 506;
                        faces[1007][0] = 506;
                        faces[1007][1] = 474;
                        faces[1007][2] = 473;
                        faces[1008][0] = 506;
                        faces[1008][1] = 473;
                        faces[1008][2] = 507;
                        faces[1009][0] = 507;
                        faces[1009][1] = 473;
                        faces[1009][2] = 472;
                        faces[1010][0] = 507;
                        faces[1010][1] = 472;
                        faces[1010][2] = 508;
                        faces[1011][0] = 508;
                        faces[1011][1] = 472;
                        faces[1011][2] = 471;
                        faces[1012][0] = 508;
                        faces[1012][1] = 471;
                        faces[1012][2] = 509;
                        faces[1013][0] = 509;
                        faces[1013][1] = 471;
                        faces[1013][2] = 470;
                        faces[1014][0] = 509;
                        faces[1014][1] = 470;
                        faces[1014][2] = 510;
                        faces[1015][0] = 510;
                        faces[1015][1] = 470;
                        faces[1015][2] = 469;
                        faces[1016][0] = 510;
                        faces[1016][1] = 469;
                        faces[1016][2] = 511;
                        faces[1017][0] = 511;
                        faces[1017][1] = 469;
                        faces[1017][2] = 468;
                        faces[1018][0] = 511;
                        faces[1018][1] = 468;
                        faces[1018][2] = 512;
                        faces[1019][0] = 512;
                        faces[1019][1] = 468;
                        faces[1019][2] = 467;
                        faces[1020][0] = 512;
                        faces[1020][1] = 467;
                        faces[1020][2] = 513;
                        faces[1021][0] = 513;
                        faces[1021][1] = 467;
                        faces[1021][2] = 466;
                        faces[1022][0] = 513;
                        faces[1022][1] = 466;
                        faces[1022][2] = 514;
                        faces[1023][0] = 514;
                        faces[1023][1] = 466;
                        faces[1023][2] = 465;
                        faces[1024][0] = 514;
                        faces[1024][1] = 465;
                        faces[1024][2] = 515;
                        faces[1025][0] = 515;
                        faces[1025][1] = 465;
                        faces[1025][2] = 464;
                        faces[1026][0] = 515;
                        faces[1026][1] = 464;
                        faces[1026][2] = 516;
                        faces[1027][0] = 516;
                        faces[1027][1] = 464;
                        faces[1027][2] = 463;
                        faces[1028][0] = 516;
                        faces[1028][1] = 463;
                        faces[1028][2] = 517;
                        faces[1029][0] = 517;
                        faces[1029][1] = 463;
                        faces[1029][2] = 462;
                        faces[1030][0] = 517;
                        faces[1030][1] = 462;
                        faces[1030][2] = 518;
                        faces[1031][0] = 518;
                        faces[1031][1] = 462;
                        faces[1031][2] = 461;
                        faces[1032][0] = 518;
                        faces[1032][1] = 461;
                        faces[1032][2] = 519;
                        faces[1033][0] = 519;
                        faces[1033][1] = 461;
                        faces[1033][2] = 460;
                        faces[1034][0] = 519;
                        faces[1034][1] = 460;
                        faces[1034][2] = 520;
                        faces[1035][0] = 520;
                        faces[1035][1] = 460;
                        faces[1035][2] = 459;
                        faces[1036][0] = 520;
                        faces[1036][1] = 459;
                        faces[1036][2] = 521;
                        faces[1037][0] = 521;
                        faces[1037][1] = 459;
                        faces[1037][2] = 458;
                        faces[1038][0] = 521;
                        faces[1038][1] = 458;
                        faces[1038][2] = 522;
                        faces[1039][0] = 522;
                        faces[1039][1] = 458;
                        faces[1039][2] = 457;
                        faces[1040][0] = 522;
                        faces[1040][1] = 457;
                        faces[1040][2] = 523;
                        faces[1041][0] = 523;
                        faces[1041][1] = 457;
                        faces[1041][2] = 456;
                        faces[1042][0] = 523;
                        faces[1042][1] = 456;
                        faces[1042][2] = 524;
                        faces[1043][0] = 524;
                        faces[1043][1] = 456;
                        faces[1043][2] = 479;
                        faces[1044][0] = 524;
                        faces[1044][1] = 479;
                        faces[1044][2] = 525;
                        faces[1045][0] = 525;
                        faces[1045][1] = 479;
                        faces[1045][2] = 478;
                        faces[1046][0] = 525;
                        faces[1046][1] = 478;
                        faces[1046][2] = 526;
                        faces[1047][0] = 526;
                        faces[1047][1] = 478;
                        faces[1047][2] = 477;
                        faces[1048][0] = 526;
                        faces[1048][1] = 477;
                        faces[1048][2] = 527;
                        faces[1049][0] = 527;
                        faces[1049][1] = 477;
                        faces[1049][2] = 476;
                        faces[1050][0] = 527;
                        faces[1050][1] = 476;
                        faces[1050][2] = 504;
                        faces[1051][0] = 504;
                        faces[1051][1] = 476;
                        faces[1051][2] = 475;

                        // Built directly from the two arrays; the highest face index used above is
                        // 527, the last vertex of the 528.
                        TriangleMesh tube = new TriangleMesh(vertices, faces);
                        try {
                                // Any Throwable from setting smoothing method 1 is discarded, so
                                // the mesh is still wrapped in an ObjectInfo and added even if
                                // that call fails.
                                tube.setSmoothingMethod(1);
                        } catch (Throwable ex) {
                        }

                        // The object gets a coordinate system built with no arguments, and the
                        // name default_Body_c_pillar.
                        newObj = new ObjectInfo(tube, new CoordinateSystem(), "default_Body_c_pillar");
                        // Added here with the undo record, so run does not add the C-pillar itself
                        // and only adds the objects converted from it.
                        mainWin.addObject(newObj, undo);
                } catch (Throwable t) {
                        problem = t;
                        // The exception is printed and swallowed. newObj is assigned before
                        // addObject, so if addObject is what threw, the built object is still
                        // returned; a throw earlier returns null.
                        t.printStackTrace();
                }

                // The caller receives the ObjectInfo, or null, without any indication of which of
                // the two catch cases occurred.
                return newObj;
        }


    /**
     * Builds a straight hollow tube with four circles of 32 points each, inner and outer at y =
     * 2.275 and y = -3.225, all centred on x = -2.875, z = 0, giving 128 vertices. The 256
     * triangles cover the inner wall, the outer wall and the two end annuli. Outer radius 1.0 and
     * inner radius 0.85 give diameter 2.0 and wall 0.15, the values run checks after conversion.
     * The mesh is added with an undo record and returned.
     */
    public ObjectInfo hollowTube(ADSWindow window) {
        // Stays null unless the ObjectInfo is built, which happens only after both arrays and the
        // mesh are complete.
        ObjectInfo info = null;
        Throwable error = null;
        try {
        // Passed to addObject at the end, so adding the hollow tube is recorded in this undo
        // record.
        UndoRecord undo = new UndoRecord(window, false);
        // Declared outside the inner block so it is still in scope when the ObjectInfo is built
        // after the block closes.
        TriangleMesh mesh = null;
        /* hollow tube */
        {
            // Indices 0..63 are the inner-circle points at radius 0.85 and 64..127 the outer ones
            // at radius 1.0. Within each group the two ends are mixed in index order rather than
            // stored one end after the other.
            Vec3 vert[] = new Vec3 [128];

                // Vertex 0 at (-2.875, 2.275, 0.85) is the inner circle's point 0.85 above the
                // axis at the y = 2.275 end. Neighbouring inner points are 11.25 degrees apart;
                // for example, z = 0.1658 at x = -2.0413, since 0.85 × sin 11.25° ≈ 0.1658 and
                // 0.85 × cos 11.25° ≈ 0.8337.
                vert[0] = new Vec3(-2.875, 2.275, 0.85);
                vert[1] = new Vec3(-2.7092, -3.225, 0.8337);
                vert[2] = new Vec3(-2.7092, 2.275, 0.8337);
                vert[3] = new Vec3(-2.5497, -3.225, 0.7853);
                vert[4] = new Vec3(-2.5497, 2.275, 0.7853);
                vert[5] = new Vec3(-2.4028, -3.225, 0.7067);
                vert[6] = new Vec3(-2.4028, 2.275, 0.7067);
                vert[7] = new Vec3(-2.274, -3.225, 0.601);
                vert[8] = new Vec3(-2.274, 2.275, 0.601);
                vert[9] = new Vec3(-2.1683, 2.275, 0.4722);
                vert[10] = new Vec3(-2.1683, -3.225, 0.4722);
                vert[11] = new Vec3(-2.0897, 2.275, 0.3253);
                vert[12] = new Vec3(-2.0897, -3.225, 0.3253);
                vert[13] = new Vec3(-2.0413, -3.225, 0.1658);
                vert[14] = new Vec3(-2.0413, 2.275, 0.1658);
                vert[15] = new Vec3(-2.0413, -3.225, -0.1658);
                vert[16] = new Vec3(-2.0413, 2.275, -0.1658);
                vert[17] = new Vec3(-2.0897, -3.225, -0.3253);
                vert[18] = new Vec3(-2.1683, -3.225, -0.4722);
                vert[19] = new Vec3(-2.0897, 2.275, -0.3253);
                vert[20] = new Vec3(-2.274, -3.225, -0.601);
                vert[21] = new Vec3(-2.1683, 2.275, -0.4722);
                vert[22] = new Vec3(-2.4028, -3.225, -0.7067);
                vert[23] = new Vec3(-2.4028, 2.275, -0.7067);
                vert[24] = new Vec3(-2.274, 2.275, -0.601);
                vert[25] = new Vec3(-2.5497, -3.225, -0.7853);
                vert[26] = new Vec3(-2.7092, -3.225, -0.8337);
                vert[27] = new Vec3(-2.5497, 2.275, -0.7853);
                vert[28] = new Vec3(-2.875, -3.225, -0.85);
                vert[29] = new Vec3(-2.7092, 2.275, -0.8337);
                vert[30] = new Vec3(-3.0408, -3.225, -0.8337);
                vert[31] = new Vec3(-2.875, 2.275, -0.85);
                vert[32] = new Vec3(-3.2003, -3.225, -0.7853);
                vert[33] = new Vec3(-3.0408, 2.275, -0.8337);
                vert[34] = new Vec3(-3.3472, -3.225, -0.7067);
                vert[35] = new Vec3(-3.3472, 2.275, -0.7067);
                vert[36] = new Vec3(-3.476, -3.225, -0.601);
                vert[37] = new Vec3(-3.5817, -3.225, -0.4722);
                vert[38] = new Vec3(-3.5817, 2.275, -0.4722);
                vert[39] = new Vec3(-3.476, 2.275, -0.601);
                vert[40] = new Vec3(-3.6603, -3.225, -0.3253);
                vert[41] = new Vec3(-3.7087, -3.225, -0.1658);
                vert[42] = new Vec3(-3.6603, 2.275, -0.3253);
                vert[43] = new Vec3(-3.725, -3.225, 0.0);
                vert[44] = new Vec3(-3.7087, 2.275, -0.1658);
                vert[45] = new Vec3(-3.7087, -3.225, 0.1658);
                vert[46] = new Vec3(-3.725, 2.275, 0.0);
                vert[47] = new Vec3(-3.6603, -3.225, 0.3253);
                vert[48] = new Vec3(-3.7087, 2.275, 0.1658);
                vert[49] = new Vec3(-3.5817, -3.225, 0.4722);
                vert[50] = new Vec3(-3.6603, 2.275, 0.3253);
                vert[51] = new Vec3(-3.476, -3.225, 0.601);
                vert[52] = new Vec3(-3.5817, 2.275, 0.4722);
                vert[53] = new Vec3(-3.3472, -3.225, 0.7067);
                vert[54] = new Vec3(-3.476, 2.275, 0.601);
                vert[55] = new Vec3(-3.2003, -3.225, 0.7853);
                vert[56] = new Vec3(-3.3472, 2.275, 0.7067);
                vert[57] = new Vec3(-3.0408, -3.225, 0.8337);
                vert[58] = new Vec3(-3.2003, 2.275, 0.7853);
                vert[59] = new Vec3(-2.875, -3.225, 0.85);
                vert[60] = new Vec3(-3.0408, 2.275, 0.8337);
                // Vertices 61 and 62 at x = -2.025 are the inner circle's points nearest +x, one
                // at each end: -2.025 - (-2.875) = 0.85.
                vert[61] = new Vec3(-2.025, -3.225, 0.0);
                vert[62] = new Vec3(-2.025, 2.275, 0.0);
                vert[63] = new Vec3(-3.2003, 2.275, -0.7853);
                // The outer circle starts at 64, (-1.875, -3.225, 0.0), 1.0 from the axis.
                // Vertices 64..94 lie at y = -3.225 and 95..127 at y = 2.275, except 110, which
                // belongs to the y = -3.225 end.
                vert[64] = new Vec3(-1.875, -3.225, 0.0);
                vert[65] = new Vec3(-1.8942, -3.225, -0.1951);
                vert[66] = new Vec3(-1.9511, -3.225, -0.3827);
                vert[67] = new Vec3(-2.0435, -3.225, -0.5556);
                vert[68] = new Vec3(-2.1679, -3.225, -0.7071);
                vert[69] = new Vec3(-2.3194, -3.225, -0.8315);
                vert[70] = new Vec3(-2.4923, -3.225, -0.9239);
                vert[71] = new Vec3(-2.6799, -3.225, -0.9808);
                vert[72] = new Vec3(-2.875, -3.225, -1.0);
                vert[73] = new Vec3(-3.0701, -3.225, -0.9808);
                vert[74] = new Vec3(-3.2577, -3.225, -0.9239);
                vert[75] = new Vec3(-3.4306, -3.225, -0.8315);
                vert[76] = new Vec3(-3.5821, -3.225, -0.7071);
                vert[77] = new Vec3(-3.7065, -3.225, -0.5556);
                vert[78] = new Vec3(-3.7989, -3.225, -0.3827);
                // (-3.875, -3.225, 0) is the outer point opposite vertex 64, so the outer diameter
                // is -1.875 - (-3.875) = 2.0.
                vert[79] = new Vec3(-3.875, -3.225, 0.0);
                vert[80] = new Vec3(-3.8558, -3.225, 0.1951);
                vert[81] = new Vec3(-3.7989, -3.225, 0.3827);
                vert[82] = new Vec3(-3.7065, -3.225, 0.5556);
                vert[83] = new Vec3(-3.5821, -3.225, 0.7071);
                vert[84] = new Vec3(-3.4306, -3.225, 0.8315);
                vert[85] = new Vec3(-3.2577, -3.225, 0.9239);
                vert[86] = new Vec3(-3.0701, -3.225, 0.9808);
                vert[87] = new Vec3(-2.875, -3.225, 1.0);
                vert[88] = new Vec3(-2.6799, -3.225, 0.9808);
                vert[89] = new Vec3(-2.4923, -3.225, 0.9239);
                vert[90] = new Vec3(-2.3194, -3.225, 0.8315);
                vert[91] = new Vec3(-2.1679, -3.225, 0.7071);
                vert[92] = new Vec3(-2.0435, -3.225, 0.5556);
                vert[93] = new Vec3(-1.9511, -3.225, 0.3827);
                vert[94] = new Vec3(-1.8942, -3.225, 0.1951);
                // The outer circle at y = 2.275 starts here, matching vertex 64 across a tube
                // length of 2.275 - (-3.225) = 5.5.
                vert[95] = new Vec3(-1.875, 2.275, 0.0);
                vert[96] = new Vec3(-1.8942, 2.275, -0.1951);
                vert[97] = new Vec3(-1.9511, 2.275, -0.3827);
                vert[98] = new Vec3(-2.0435, 2.275, -0.5556);
                vert[99] = new Vec3(-2.1679, 2.275, -0.7071);
                vert[100] = new Vec3(-2.3194, 2.275, -0.8315);
                vert[101] = new Vec3(-2.4923, 2.275, -0.9239);
                vert[102] = new Vec3(-2.6799, 2.275, -0.9808);
                vert[103] = new Vec3(-2.875, 2.275, -1.0);
                vert[104] = new Vec3(-3.0701, 2.275, -0.9808);
                vert[105] = new Vec3(-3.2577, 2.275, -0.9239);
                vert[106] = new Vec3(-3.4306, 2.275, -0.8315);
                vert[107] = new Vec3(-3.5821, 2.275, -0.7071);
                vert[108] = new Vec3(-3.7065, 2.275, -0.5556);
                vert[109] = new Vec3(-3.7989, 2.275, -0.3827);
                // Out of order: this point has y = -3.225 and fills the gap between vertices 78
                // and 79 of that end, although its index neighbours belong to the y = 2.275 end.
                vert[110] = new Vec3(-3.8558, -3.225, -0.1951);
                vert[111] = new Vec3(-3.8558, 2.275, -0.1951);
                vert[112] = new Vec3(-3.875, 2.275, 0.0);
                vert[113] = new Vec3(-3.8558, 2.275, 0.1951);
                vert[114] = new Vec3(-3.7989, 2.275, 0.3827);
                vert[115] = new Vec3(-3.7065, 2.275, 0.5556);
                vert[116] = new Vec3(-3.5821, 2.275, 0.7071);
                vert[117] = new Vec3(-3.4306, 2.275, 0.8315);
                vert[118] = new Vec3(-3.2577, 2.275, 0.9239);
                vert[119] = new Vec3(-3.0701, 2.275, 0.9808);
                vert[120] = new Vec3(-2.875, 2.275, 1.0);
                vert[121] = new Vec3(-2.6799, 2.275, 0.9808);
                vert[122] = new Vec3(-2.4923, 2.275, 0.9239);
                vert[123] = new Vec3(-2.3194, 2.275, 0.8315);
                vert[124] = new Vec3(-2.1679, 2.275, 0.7071);
                vert[125] = new Vec3(-2.0435, 2.275, 0.5556);
                vert[126] = new Vec3(-1.9511, 2.275, 0.3827);
                vert[127] = new Vec3(-1.8942, 2.275, 0.1951);

            // 256 triangles, which is two per quad for 32 quads on each of the four surfaces.
            // Their order in the array mixes surfaces, so only some runs of faces, noted below,
            // belong to a single surface.
            int face[][] = new int [256][3];

                // Face 0 (26,71,70) joins inner vertex 26 with outer vertices 71 and 70, all at y
                // = -3.225, so it lies in that end's annulus; face 1 (103,33,31) does the same at
                // y = 2.275.
                face[0][0] = 26;
                face[0][1] = 71;
                face[0][2] = 70;
                face[1][0] = 103;
                face[1][1] = 33;
                face[1][2] = 31;
                face[2][0] = 101;
                face[2][1] = 29;
                face[2][2] = 27;
                face[3][0] = 101;
                face[3][1] = 27;
                face[3][2] = 100;
                face[4][0] = 30;
                face[4][1] = 73;
                face[4][2] = 72;
                face[5][0] = 57;
                face[5][1] = 86;
                face[5][2] = 55;
                // Face 6 (12,11,13) has vertex 11 at y = 2.275 and vertices 12 and 13 at y =
                // -3.225, all on the inner circle, so it belongs to the inner wall.
                face[6][0] = 12;
                face[6][1] = 11;
                face[6][2] = 13;
                face[7][0] = 6;
                face[7][1] = 124;
                face[7][2] = 8;
                face[8][0] = 51;
                face[8][1] = 83;
                face[8][2] = 49;
                face[9][0] = 28;
                face[9][1] = 72;
                face[9][2] = 71;
                face[10][0] = 43;
                face[10][1] = 79;
                face[10][2] = 41;
                face[11][0] = 112;
                face[11][1] = 113;
                face[11][2] = 46;
                face[12][0] = 23;
                face[12][1] = 22;
                face[12][2] = 24;
                face[13][0] = 37;
                face[13][1] = 77;
                face[13][2] = 76;
                face[14][0] = 32;
                face[14][1] = 74;
                face[14][2] = 73;
                face[15][0] = 107;
                face[15][1] = 38;
                face[15][2] = 39;
                face[16][0] = 62;
                face[16][1] = 95;
                face[16][2] = 16;
                face[17][0] = 50;
                face[17][1] = 114;
                face[17][2] = 115;
                face[18][0] = 99;
                face[18][1] = 23;
                face[18][2] = 24;
                face[19][0] = 58;
                face[19][1] = 118;
                face[19][2] = 119;
                face[20][0] = 38;
                face[20][1] = 37;
                face[20][2] = 39;
                face[21][0] = 2;
                face[21][1] = 121;
                face[21][2] = 122;
                face[22][0] = 11;
                face[22][1] = 126;
                face[22][2] = 127;
                face[23][0] = 60;
                face[23][1] = 119;
                face[23][2] = 120;
                face[24][0] = 20;
                face[24][1] = 68;
                face[24][2] = 67;
                face[25][0] = 61;
                face[25][1] = 64;
                face[25][2] = 13;
                face[26][0] = 6;
                face[26][1] = 123;
                face[26][2] = 124;
                face[27][0] = 48;
                face[27][1] = 113;
                face[27][2] = 114;
                face[28][0] = 12;
                face[28][1] = 93;
                face[28][2] = 10;
                face[29][0] = 116;
                face[29][1] = 54;
                face[29][2] = 52;
                face[30][0] = 17;
                face[30][1] = 66;
                face[30][2] = 65;
                face[31][0] = 111;
                face[31][1] = 46;
                face[31][2] = 44;
                face[32][0] = 121;
                face[32][1] = 89;
                face[32][2] = 122;
                face[33][0] = 88;
                face[33][1] = 59;
                face[33][2] = 1;
                face[34][0] = 4;
                face[34][1] = 123;
                face[34][2] = 6;
                face[35][0] = 104;
                face[35][1] = 33;
                face[35][2] = 103;
                face[36][0] = 126;
                face[36][1] = 94;
                face[36][2] = 127;
                face[37][0] = 106;
                face[37][1] = 35;
                face[37][2] = 105;
                face[38][0] = 14;
                face[38][1] = 127;
                face[38][2] = 95;
                face[39][0] = 62;
                face[39][1] = 61;
                face[39][2] = 14;
                face[40][0] = 16;
                face[40][1] = 15;
                face[40][2] = 62;
                face[41][0] = 63;
                face[41][1] = 105;
                face[41][2] = 35;
                face[42][0] = 106;
                face[42][1] = 39;
                face[42][2] = 35;
                face[43][0] = 40;
                face[43][1] = 78;
                face[43][2] = 77;
                face[44][0] = 109;
                face[44][1] = 42;
                face[44][2] = 108;
                face[45][0] = 52;
                face[45][1] = 115;
                face[45][2] = 116;
                face[46][0] = 18;
                face[46][1] = 67;
                face[46][2] = 66;
                face[47][0] = 79;
                face[47][1] = 110;
                face[47][2] = 41;
                face[48][0] = 15;
                face[48][1] = 65;
                face[48][2] = 64;
                face[49][0] = 36;
                face[49][1] = 76;
                face[49][2] = 75;
                face[50][0] = 35;
                face[50][1] = 34;
                face[50][2] = 63;
                face[51][0] = 102;
                face[51][1] = 29;
                face[51][2] = 101;
                face[52][0] = 100;
                face[52][1] = 27;
                face[52][2] = 23;
                face[53][0] = 102;
                face[53][1] = 31;
                face[53][2] = 29;
                face[54][0] = 97;
                face[54][1] = 19;
                face[54][2] = 96;
                face[55][0] = 81;
                face[55][1] = 45;
                face[55][2] = 47;
                face[56][0] = 127;
                face[56][1] = 64;
                face[56][2] = 95;
                face[57][0] = 120;
                face[57][1] = 0;
                face[57][2] = 60;
                face[58][0] = 99;
                face[58][1] = 24;
                face[58][2] = 98;
                face[59][0] = 98;
                face[59][1] = 21;
                face[59][2] = 97;
                face[60][0] = 98;
                face[60][1] = 24;
                face[60][2] = 21;
                face[61][0] = 74;
                face[61][1] = 32;
                face[61][2] = 34;
                face[62][0] = 113;
                face[62][1] = 48;
                face[62][2] = 46;
                face[63][0] = 87;
                face[63][1] = 57;
                face[63][2] = 59;
                face[64][0] = 125;
                face[64][1] = 93;
                face[64][2] = 126;
                face[65][0] = 72;
                face[65][1] = 28;
                face[65][2] = 30;
                face[66][0] = 6;
                face[66][1] = 5;
                face[66][2] = 4;
                face[67][0] = 8;
                face[67][1] = 7;
                face[67][2] = 6;
                face[68][0] = 124;
                face[68][1] = 92;
                face[68][2] = 125;
                face[69][0] = 119;
                face[69][1] = 60;
                face[69][2] = 58;
                face[70][0] = 14;
                face[70][1] = 13;
                face[70][2] = 11;
                face[71][0] = 85;
                face[71][1] = 53;
                face[71][2] = 55;
                face[72][0] = 117;
                face[72][1] = 56;
                face[72][2] = 54;
                face[73][0] = 121;
                face[73][1] = 2;
                face[73][2] = 0;
                face[74][0] = 54;
                face[74][1] = 116;
                face[74][2] = 117;
                face[75][0] = 21;
                face[75][1] = 20;
                face[75][2] = 18;
                face[76][0] = 91;
                face[76][1] = 5;
                face[76][2] = 7;
                face[77][0] = 23;
                face[77][1] = 25;
                face[77][2] = 22;
                face[78][0] = 126;
                face[78][1] = 11;
                face[78][2] = 9;
                face[79][0] = 34;
                face[79][1] = 75;
                face[79][2] = 74;
                face[80][0] = 0;
                face[80][1] = 120;
                face[80][2] = 121;
                face[81][0] = 33;
                face[81][1] = 32;
                face[81][2] = 30;
                face[82][0] = 108;
                face[82][1] = 42;
                face[82][2] = 38;
                face[83][0] = 35;
                face[83][1] = 36;
                face[83][2] = 34;
                face[84][0] = 39;
                face[84][1] = 37;
                face[84][2] = 36;
                face[85][0] = 38;
                face[85][1] = 40;
                face[85][2] = 37;
                face[86][0] = 42;
                face[86][1] = 41;
                face[86][2] = 40;
                face[87][0] = 44;
                face[87][1] = 43;
                face[87][2] = 41;
                face[88][0] = 46;
                face[88][1] = 45;
                face[88][2] = 43;
                face[89][0] = 122;
                face[89][1] = 4;
                face[89][2] = 2;
                face[90][0] = 50;
                face[90][1] = 49;
                face[90][2] = 47;
                face[91][0] = 52;
                face[91][1] = 51;
                face[91][2] = 49;
                face[92][0] = 105;
                face[92][1] = 63;
                face[92][2] = 104;
                face[93][0] = 118;
                face[93][1] = 58;
                face[93][2] = 56;
                face[94][0] = 58;
                face[94][1] = 57;
                face[94][2] = 55;
                face[95][0] = 114;
                face[95][1] = 50;
                face[95][2] = 48;
                face[96][0] = 14;
                face[96][1] = 95;
                face[96][2] = 62;
                face[97][0] = 56;
                face[97][1] = 117;
                face[97][2] = 118;
                face[98][0] = 71;
                face[98][1] = 26;
                face[98][2] = 28;
                face[99][0] = 70;
                face[99][1] = 25;
                face[99][2] = 26;
                face[100][0] = 8;
                face[100][1] = 10;
                face[100][2] = 7;
                face[101][0] = 9;
                face[101][1] = 12;
                face[101][2] = 10;
                face[102][0] = 22;
                face[102][1] = 69;
                face[102][2] = 68;
                face[103][0] = 14;
                face[103][1] = 61;
                face[103][2] = 13;
                face[104][0] = 62;
                face[104][1] = 15;
                face[104][2] = 61;
                face[105][0] = 16;
                face[105][1] = 17;
                face[105][2] = 15;
                face[106][0] = 19;
                face[106][1] = 18;
                face[106][2] = 17;
                face[107][0] = 25;
                face[107][1] = 70;
                face[107][2] = 69;
                face[108][0] = 24;
                face[108][1] = 22;
                face[108][2] = 20;
                face[109][0] = 68;
                face[109][1] = 20;
                face[109][2] = 22;
                face[110][0] = 27;
                face[110][1] = 26;
                face[110][2] = 25;
                face[111][0] = 29;
                face[111][1] = 28;
                face[111][2] = 26;
                face[112][0] = 31;
                face[112][1] = 30;
                face[112][2] = 28;
                face[113][0] = 96;
                face[113][1] = 19;
                face[113][2] = 16;
                face[114][0] = 32;
                face[114][1] = 63;
                face[114][2] = 34;
                face[115][0] = 100;
                face[115][1] = 23;
                face[115][2] = 99;
                face[116][0] = 96;
                face[116][1] = 16;
                face[116][2] = 95;
                face[117][0] = 103;
                face[117][1] = 31;
                face[117][2] = 102;
                face[118][0] = 66;
                face[118][1] = 17;
                face[118][2] = 18;
                face[119][0] = 65;
                face[119][1] = 15;
                face[119][2] = 17;
                face[120][0] = 104;
                face[120][1] = 63;
                face[120][2] = 33;
                face[121][0] = 45;
                face[121][1] = 48;
                face[121][2] = 47;
                face[122][0] = 107;
                face[122][1] = 39;
                face[122][2] = 106;
                face[123][0] = 64;
                face[123][1] = 61;
                face[123][2] = 15;
                face[124][0] = 51;
                face[124][1] = 54;
                face[124][2] = 53;
                face[125][0] = 53;
                face[125][1] = 56;
                face[125][2] = 55;
                face[126][0] = 8;
                face[126][1] = 124;
                face[126][2] = 125;
                face[127][0] = 57;
                face[127][1] = 60;
                face[127][2] = 59;
                // Faces 128..131, starting with (0,1,59), link inner vertices at the two ends and
                // are inner-wall triangles.
                face[128][0] = 0;
                face[128][1] = 1;
                face[128][2] = 59;
                face[129][0] = 2;
                face[129][1] = 3;
                face[129][2] = 1;
                face[130][0] = 4;
                face[130][1] = 5;
                face[130][2] = 3;
                face[131][0] = 6;
                face[131][1] = 7;
                face[131][2] = 5;
                face[132][0] = 122;
                face[132][1] = 90;
                face[132][2] = 123;
                face[133][0] = 111;
                face[133][1] = 44;
                face[133][2] = 109;
                face[134][0] = 89;
                face[134][1] = 1;
                face[134][2] = 3;
                face[135][0] = 108;
                face[135][1] = 38;
                face[135][2] = 107;
                face[136][0] = 115;
                face[136][1] = 52;
                face[136][2] = 50;
                face[137][0] = 17;
                face[137][1] = 16;
                face[137][2] = 19;
                face[138][0] = 18;
                face[138][1] = 19;
                face[138][2] = 21;
                face[139][0] = 20;
                face[139][1] = 21;
                face[139][2] = 24;
                face[140][0] = 49;
                face[140][1] = 82;
                face[140][2] = 47;
                face[141][0] = 25;
                face[141][1] = 23;
                face[141][2] = 27;
                face[142][0] = 26;
                face[142][1] = 27;
                face[142][2] = 29;
                face[143][0] = 28;
                face[143][1] = 29;
                face[143][2] = 31;
                face[144][0] = 30;
                face[144][1] = 31;
                face[144][2] = 33;
                face[145][0] = 32;
                face[145][1] = 33;
                face[145][2] = 63;
                face[146][0] = 109;
                face[146][1] = 44;
                face[146][2] = 42;
                face[147][0] = 36;
                face[147][1] = 35;
                face[147][2] = 39;
                face[148][0] = 94;
                face[148][1] = 12;
                face[148][2] = 13;
                face[149][0] = 40;
                face[149][1] = 38;
                face[149][2] = 42;
                face[150][0] = 41;
                face[150][1] = 42;
                face[150][2] = 44;
                face[151][0] = 43;
                face[151][1] = 44;
                face[151][2] = 46;
                face[152][0] = 45;
                face[152][1] = 46;
                face[152][2] = 48;
                face[153][0] = 47;
                face[153][1] = 48;
                face[153][2] = 50;
                face[154][0] = 49;
                face[154][1] = 50;
                face[154][2] = 52;
                face[155][0] = 51;
                face[155][1] = 52;
                face[155][2] = 54;
                face[156][0] = 53;
                face[156][1] = 54;
                face[156][2] = 56;
                face[157][0] = 55;
                face[157][1] = 56;
                face[157][2] = 58;
                face[158][0] = 57;
                face[158][1] = 58;
                face[158][2] = 60;
                face[159][0] = 59;
                face[159][1] = 60;
                face[159][2] = 0;
                face[160][0] = 1;
                face[160][1] = 0;
                face[160][2] = 2;
                face[161][0] = 3;
                face[161][1] = 2;
                face[161][2] = 4;
                face[162][0] = 84;
                face[162][1] = 51;
                face[162][2] = 53;
                face[163][0] = 41;
                face[163][1] = 110;
                face[163][2] = 78;
                face[164][0] = 10;
                face[164][1] = 8;
                face[164][2] = 9;
                face[165][0] = 12;
                face[165][1] = 9;
                face[165][2] = 11;
                face[166][0] = 112;
                face[166][1] = 46;
                face[166][2] = 111;
                face[167][0] = 10;
                face[167][1] = 92;
                face[167][2] = 7;
                face[168][0] = 9;
                face[168][1] = 125;
                face[168][2] = 126;
                face[169][0] = 45;
                face[169][1] = 80;
                face[169][2] = 43;
                face[170][0] = 123;
                face[170][1] = 91;
                face[170][2] = 124;
                face[171][0] = 20;
                face[171][1] = 67;
                face[171][2] = 18;
                face[172][0] = 90;
                face[172][1] = 3;
                face[172][2] = 5;
                face[173][0] = 25;
                face[173][1] = 69;
                face[173][2] = 22;
                face[174][0] = 125;
                face[174][1] = 9;
                face[174][2] = 8;
                face[175][0] = 97;
                face[175][1] = 21;
                face[175][2] = 19;
                face[176][0] = 11;
                face[176][1] = 127;
                face[176][2] = 14;
                face[177][0] = 32;
                face[177][1] = 73;
                face[177][2] = 30;
                face[178][0] = 4;
                face[178][1] = 122;
                face[178][2] = 123;
                face[179][0] = 36;
                face[179][1] = 75;
                face[179][2] = 34;
                face[180][0] = 37;
                face[180][1] = 76;
                face[180][2] = 36;
                face[181][0] = 40;
                face[181][1] = 77;
                face[181][2] = 37;
                face[182][0] = 41;
                face[182][1] = 78;
                face[182][2] = 40;
                // Faces 183..198 pair outer points at y = -3.225 with inner ones at the same end,
                // for example (79,43,80) and (94,13,64), and cover half of that end annulus.
                face[183][0] = 79;
                face[183][1] = 43;
                face[183][2] = 80;
                face[184][0] = 80;
                face[184][1] = 45;
                face[184][2] = 81;
                face[185][0] = 81;
                face[185][1] = 47;
                face[185][2] = 82;
                face[186][0] = 82;
                face[186][1] = 49;
                face[186][2] = 83;
                face[187][0] = 83;
                face[187][1] = 51;
                face[187][2] = 84;
                face[188][0] = 84;
                face[188][1] = 53;
                face[188][2] = 85;
                face[189][0] = 85;
                face[189][1] = 55;
                face[189][2] = 86;
                face[190][0] = 86;
                face[190][1] = 57;
                face[190][2] = 87;
                face[191][0] = 87;
                face[191][1] = 59;
                face[191][2] = 88;
                face[192][0] = 88;
                face[192][1] = 1;
                face[192][2] = 89;
                face[193][0] = 89;
                face[193][1] = 3;
                face[193][2] = 90;
                face[194][0] = 90;
                face[194][1] = 5;
                face[194][2] = 91;
                face[195][0] = 91;
                face[195][1] = 7;
                face[195][2] = 92;
                face[196][0] = 92;
                face[196][1] = 10;
                face[196][2] = 93;
                face[197][0] = 93;
                face[197][1] = 12;
                face[197][2] = 94;
                face[198][0] = 94;
                face[198][1] = 13;
                face[198][2] = 64;
                // Faces 199..230 are 32 outer-wall triangles. Each takes one vertex from the y =
                // 2.275 end (95..127, skipping 110) and two from the other end, for example
                // (95,64,65) and (127,94,64).
                face[199][0] = 95;
                face[199][1] = 64;
                face[199][2] = 65;
                face[200][0] = 96;
                face[200][1] = 65;
                face[200][2] = 66;
                face[201][0] = 97;
                face[201][1] = 66;
                face[201][2] = 67;
                face[202][0] = 98;
                face[202][1] = 67;
                face[202][2] = 68;
                face[203][0] = 99;
                face[203][1] = 68;
                face[203][2] = 69;
                face[204][0] = 100;
                face[204][1] = 69;
                face[204][2] = 70;
                face[205][0] = 101;
                face[205][1] = 70;
                face[205][2] = 71;
                face[206][0] = 102;
                face[206][1] = 71;
                face[206][2] = 72;
                face[207][0] = 103;
                face[207][1] = 72;
                face[207][2] = 73;
                face[208][0] = 104;
                face[208][1] = 73;
                face[208][2] = 74;
                face[209][0] = 105;
                face[209][1] = 74;
                face[209][2] = 75;
                face[210][0] = 106;
                face[210][1] = 75;
                face[210][2] = 76;
                face[211][0] = 107;
                face[211][1] = 76;
                face[211][2] = 77;
                face[212][0] = 108;
                face[212][1] = 77;
                face[212][2] = 78;
                face[213][0] = 109;
                face[213][1] = 78;
                face[213][2] = 110;
                face[214][0] = 111;
                face[214][1] = 110;
                face[214][2] = 79;
                face[215][0] = 112;
                face[215][1] = 79;
                face[215][2] = 80;
                face[216][0] = 113;
                face[216][1] = 80;
                face[216][2] = 81;
                face[217][0] = 114;
                face[217][1] = 81;
                face[217][2] = 82;
                face[218][0] = 115;
                face[218][1] = 82;
                face[218][2] = 83;
                face[219][0] = 116;
                face[219][1] = 83;
                face[219][2] = 84;
                face[220][0] = 117;
                face[220][1] = 84;
                face[220][2] = 85;
                face[221][0] = 118;
                face[221][1] = 85;
                face[221][2] = 86;
                face[222][0] = 119;
                face[222][1] = 86;
                face[222][2] = 87;
                face[223][0] = 120;
                face[223][1] = 87;
                face[223][2] = 88;
                face[224][0] = 121;
                face[224][1] = 88;
                face[224][2] = 89;
                face[225][0] = 122;
                face[225][1] = 89;
                face[225][2] = 90;
                face[226][0] = 123;
                face[226][1] = 90;
                face[226][2] = 91;
                face[227][0] = 124;
                face[227][1] = 91;
                face[227][2] = 92;
                face[228][0] = 125;
                face[228][1] = 92;
                face[228][2] = 93;
                face[229][0] = 126;
                face[229][1] = 93;
                face[229][2] = 94;
                face[230][0] = 127;
                face[230][1] = 94;
                face[230][2] = 64;
                // From face 231 the outer-wall triangles take two vertices from the y = 2.275 end
                // and one from the other end, for example (95,65,96), covering the other half of
                // each wall quad.
                face[231][0] = 95;
                face[231][1] = 65;
                face[231][2] = 96;
                face[232][0] = 96;
                face[232][1] = 66;
                face[232][2] = 97;
                face[233][0] = 97;
                face[233][1] = 67;
                face[233][2] = 98;
                face[234][0] = 98;
                face[234][1] = 68;
                face[234][2] = 99;
                face[235][0] = 99;
                face[235][1] = 69;
                face[235][2] = 100;
                face[236][0] = 100;
                face[236][1] = 70;
                face[236][2] = 101;
                face[237][0] = 101;
                face[237][1] = 71;
                face[237][2] = 102;
                face[238][0] = 102;
                face[238][1] = 72;
                face[238][2] = 103;
                face[239][0] = 103;
                face[239][1] = 73;
                face[239][2] = 104;
                face[240][0] = 104;
                face[240][1] = 74;
                face[240][2] = 105;
                face[241][0] = 105;
                face[241][1] = 75;
                face[241][2] = 106;
                face[242][0] = 106;
                face[242][1] = 76;
                face[242][2] = 107;
                face[243][0] = 107;
                face[243][1] = 77;
                face[243][2] = 108;
                face[244][0] = 108;
                face[244][1] = 78;
                face[244][2] = 109;
                face[245][0] = 109;
                face[245][1] = 110;
                face[245][2] = 111;
                face[246][0] = 111;
                face[246][1] = 79;
                face[246][2] = 112;
                face[247][0] = 112;
                face[247][1] = 80;
                face[247][2] = 113;
                face[248][0] = 113;
                face[248][1] = 81;
                face[248][2] = 114;
                face[249][0] = 114;
                face[249][1] = 82;
                face[249][2] = 115;
                face[250][0] = 115;
                face[250][1] = 83;
                face[250][2] = 116;
                face[251][0] = 116;
                face[251][1] = 84;
                face[251][2] = 117;
                face[252][0] = 117;
                face[252][1] = 85;
                face[252][2] = 118;
                face[253][0] = 118;
                face[253][1] = 86;
                face[253][2] = 119;
                face[254][0] = 119;
                face[254][1] = 87;
                face[254][2] = 120;
                face[255][0] = 120;
                face[255][1] = 88;
                face[255][2] = 121;

            // Built only after both arrays are complete; assigning to the outer mesh variable lets
            // the ObjectInfo after the block use it.
            mesh = new TriangleMesh(vert, face);
            try {
                // Any Throwable from setting the smoothing method is discarded, so the mesh is
                // still used.
                mesh.setSmoothingMethod(1);
            } catch (Throwable ex) {}
        }
        // Given a coordinate system built with no arguments, so the vertex coordinates above,
        // centred on x = -2.875, determine where the tube sits.
        info = new ObjectInfo(mesh, new CoordinateSystem(), "Hollow_Tube");
        // Added here with the undo record, so run does not add the hollow mesh again and only adds
        // the objects converted from it.
        window.addObject(info, undo);
        } catch (Throwable t) {
            error = t;
            // info is assigned before addObject, so a throw from addObject still returns the built
            // object, while a throw earlier returns null.
            t.printStackTrace();
        }
        // Either the added ObjectInfo or null; run passes it to the converter without checking.
        return info;
    }

    /**
     * 构建带缺口端部的管材三角网格样本。
     * 出错时打印异常并返回 null。
     */
    public ObjectInfo getNotchedTube(ADSWindow adsMainWindow) {
        // obj is assigned last in the try, so it stays null unless the mesh and its ObjectInfo are
        // both built.
        ObjectInfo obj = null;
        try {
    		// 172 points and 344 triangles. Points 0..107 describe the cut end and 108..171 the
    		// flat end.
    		Vec3[] tmpPointArray = new Vec3[172];
            int[][] tmpFaceArray = new int[344][3];

            
            // The cut end is not planar. Points 20 and 59, 1.0 either side of the axis x =
            // -6.1298, lie at y = 29.4091, while points at z = ±1.0, such as 35 and 76, lie at y =
            // 28.6622, 0.7469 lower. The cut end carries 108 points against 64 at the flat end.
            tmpPointArray[0] = new Vec3(-7.053700,29.224000,-0.382700);
            tmpPointArray[1] = new Vec3(-7.099900,29.310400,0.230400);
            tmpPointArray[2] = new Vec3(-6.961300,29.078200,0.344400);
            tmpPointArray[3] = new Vec3(-7.002900,29.128900,0.477800);
            tmpPointArray[4] = new Vec3(-6.629800,28.794600,-0.748300);
            tmpPointArray[5] = new Vec3(-6.531600,28.742100,-0.913700);
            tmpPointArray[6] = new Vec3(-5.298300,29.078200,-0.344400);
            tmpPointArray[7] = new Vec3(-5.298300,29.078200,-0.555600);
            tmpPointArray[8] = new Vec3(-7.012500,29.147000,-0.175600);
            tmpPointArray[9] = new Vec3(-7.002900,29.128900,-0.477800);
            tmpPointArray[10] = new Vec3(-6.878100,28.976900,-0.500000);
            tmpPointArray[11] = new Vec3(-6.872300,28.969800,-0.664000);
            tmpPointArray[12] = new Vec3(-5.954200,28.679500,-0.882700);
            tmpPointArray[13] = new Vec3(-5.934700,28.681400,-0.980800);
            tmpPointArray[14] = new Vec3(-5.629800,28.794600,0.748300);
            tmpPointArray[15] = new Vec3(-5.574200,28.824300,0.831500);
            tmpPointArray[16] = new Vec3(-5.256800,29.128900,-0.207400);
            tmpPointArray[17] = new Vec3(-5.256800,29.128900,-0.477800);
            tmpPointArray[18] = new Vec3(-5.205900,29.224000,0.382700);
            tmpPointArray[19] = new Vec3(-5.159700,29.310400,-0.230400);
            tmpPointArray[20] = new Vec3(-7.129800,29.409100,0.000000);
            tmpPointArray[21] = new Vec3(-7.053700,29.224000,0.382700);
            tmpPointArray[22] = new Vec3(-7.099900,29.310400,-0.230400);
            tmpPointArray[23] = new Vec3(-6.961300,29.078200,-0.344400);
            tmpPointArray[24] = new Vec3(-6.961300,29.078200,-0.555600);
            tmpPointArray[25] = new Vec3(-7.002900,29.128900,0.207400);
            tmpPointArray[26] = new Vec3(-6.872300,28.969800,0.507200);
            tmpPointArray[27] = new Vec3(-6.836900,28.940700,0.707100);
            tmpPointArray[28] = new Vec3(-6.766200,28.882700,-0.636400);
            tmpPointArray[29] = new Vec3(-6.836900,28.940700,-0.707100);
            tmpPointArray[30] = new Vec3(-6.872300,28.969800,0.664000);
            tmpPointArray[31] = new Vec3(-6.531600,28.742100,-0.800800);
            tmpPointArray[32] = new Vec3(-6.334700,28.682400,-0.977800);
            tmpPointArray[33] = new Vec3(-6.474200,28.724700,-0.831500);
            tmpPointArray[34] = new Vec3(-6.512500,28.736300,-0.923900);
            tmpPointArray[35] = new Vec3(-6.129800,28.662200,-1.000000);
            // Point 36 at z = -0.9 directly below the axis shows the inner wall at 0.9 from the
            // axis, so with the outer radius of 1.0 the wall is 0.1.
            tmpPointArray[36] = new Vec3(-6.129800,28.662200,-0.900000);
            tmpPointArray[37] = new Vec3(-5.925000,28.682400,-0.873800);
            tmpPointArray[38] = new Vec3(-5.925000,28.682400,-0.977800);
            tmpPointArray[39] = new Vec3(-5.747100,28.736300,-0.923900);
            tmpPointArray[40] = new Vec3(-5.785400,28.724700,0.831500);
            tmpPointArray[41] = new Vec3(-5.747100,28.736300,0.923900);
            tmpPointArray[42] = new Vec3(-5.925000,28.682400,0.977800);
            tmpPointArray[43] = new Vec3(-5.629800,28.794600,-0.748300);
            tmpPointArray[44] = new Vec3(-5.574200,28.824300,-0.831500);
            tmpPointArray[45] = new Vec3(-5.546500,28.839200,-0.679900);
            tmpPointArray[46] = new Vec3(-5.546500,28.839200,0.679900);
            tmpPointArray[47] = new Vec3(-5.546500,28.839200,0.808700);
            tmpPointArray[48] = new Vec3(-5.493400,28.882700,0.636400);
            tmpPointArray[49] = new Vec3(-5.493400,28.882700,-0.636400);
            tmpPointArray[50] = new Vec3(-5.422700,28.940700,-0.707100);
            tmpPointArray[51] = new Vec3(-5.381500,28.976900,0.500000);
            tmpPointArray[52] = new Vec3(-5.387300,28.969800,0.664000);
            tmpPointArray[53] = new Vec3(-5.298300,29.078200,0.344400);
            tmpPointArray[54] = new Vec3(-5.205900,29.224000,-0.382700);
            tmpPointArray[55] = new Vec3(-5.256800,29.128900,0.477800);
            tmpPointArray[56] = new Vec3(-5.247100,29.147000,0.175600);
            tmpPointArray[57] = new Vec3(-5.149000,29.345700,0.195100);
            tmpPointArray[58] = new Vec3(-5.149000,29.345700,-0.195100);
            tmpPointArray[59] = new Vec3(-5.129800,29.409100,0.000000);
            tmpPointArray[60] = new Vec3(-7.110600,29.345700,-0.195100);
            tmpPointArray[61] = new Vec3(-7.110600,29.345700,0.195100);
            tmpPointArray[62] = new Vec3(-7.029800,29.179300,0.000000);
            tmpPointArray[63] = new Vec3(-7.002900,29.128900,-0.207400);
            tmpPointArray[64] = new Vec3(-6.872300,28.969800,-0.507200);
            tmpPointArray[65] = new Vec3(-6.713200,28.839200,0.679900);
            tmpPointArray[66] = new Vec3(-6.629800,28.794600,0.748300);
            tmpPointArray[67] = new Vec3(-6.531600,28.742100,0.913700);
            tmpPointArray[68] = new Vec3(-6.685400,28.824300,0.831500);
            tmpPointArray[69] = new Vec3(-6.334700,28.682400,-0.873800);
            tmpPointArray[70] = new Vec3(-6.474200,28.724700,0.831500);
            tmpPointArray[71] = new Vec3(-6.334700,28.682400,0.977800);
            tmpPointArray[72] = new Vec3(-6.531600,28.742100,0.800800);
            tmpPointArray[73] = new Vec3(-6.305400,28.679500,0.882700);
            tmpPointArray[74] = new Vec3(-6.324900,28.681400,0.980800);
            tmpPointArray[75] = new Vec3(-5.954200,28.679500,0.882700);
            tmpPointArray[76] = new Vec3(-6.129800,28.662200,1.000000);
            tmpPointArray[77] = new Vec3(-5.728000,28.742100,0.800800);
            tmpPointArray[78] = new Vec3(-5.728000,28.742100,0.913700);
            tmpPointArray[79] = new Vec3(-5.728000,28.742100,-0.800800);
            tmpPointArray[80] = new Vec3(-5.728000,28.742100,-0.913700);
            tmpPointArray[81] = new Vec3(-5.422700,28.940700,0.707100);
            tmpPointArray[82] = new Vec3(-5.387300,28.969800,0.507200);
            tmpPointArray[83] = new Vec3(-5.298300,29.078200,0.555600);
            tmpPointArray[84] = new Vec3(-5.159700,29.310400,0.230400);
            tmpPointArray[85] = new Vec3(-6.961300,29.078200,0.555600);
            tmpPointArray[86] = new Vec3(-6.713200,28.839200,-0.679900);
            tmpPointArray[87] = new Vec3(-6.685400,28.824300,-0.831500);
            tmpPointArray[88] = new Vec3(-6.512500,28.736300,0.923900);
            tmpPointArray[89] = new Vec3(-6.305400,28.679500,-0.882700);
            tmpPointArray[90] = new Vec3(-5.785400,28.724700,-0.831500);
            tmpPointArray[91] = new Vec3(-5.925000,28.682400,0.873800);
            tmpPointArray[92] = new Vec3(-5.546500,28.839200,-0.808700);
            tmpPointArray[93] = new Vec3(-5.387300,28.969800,-0.664000);
            tmpPointArray[94] = new Vec3(-5.381500,28.976900,-0.500000);
            tmpPointArray[95] = new Vec3(-5.247100,29.147000,-0.175600);
            tmpPointArray[96] = new Vec3(-5.229800,29.179300,0.000000);
            tmpPointArray[97] = new Vec3(-5.256800,29.128900,0.207400);
            tmpPointArray[98] = new Vec3(-7.012500,29.147000,0.175600);
            tmpPointArray[99] = new Vec3(-6.878100,28.976900,0.500000);
            tmpPointArray[100] = new Vec3(-6.766200,28.882700,0.636400);
            tmpPointArray[101] = new Vec3(-6.713200,28.839200,0.808700);
            tmpPointArray[102] = new Vec3(-6.713200,28.839200,-0.808700);
            tmpPointArray[103] = new Vec3(-5.934700,28.681400,0.980800);
            tmpPointArray[104] = new Vec3(-5.387300,28.969800,-0.507200);
            tmpPointArray[105] = new Vec3(-6.324900,28.681400,-0.980800);
            tmpPointArray[106] = new Vec3(-6.334700,28.682400,0.873800);
            tmpPointArray[107] = new Vec3(-6.129800,28.662200,0.900000);
            // Points 108..171 all lie at y = 26.5722, the flat end: outer ones 1.0 from the axis,
            // for example 114 at x = -7.1298, z = 0, and inner ones 0.9, for example 113 at x =
            // -7.0298. The tube therefore reaches 2.09 from this end to the lowest point of the
            // cut and 2.8369 to the highest.
            tmpPointArray[108] = new Vec3(-6.961300,26.572200,-0.344400);
            tmpPointArray[109] = new Vec3(-7.053700,26.572200,-0.382700);
            tmpPointArray[110] = new Vec3(-6.961300,26.572200,-0.555600);
            tmpPointArray[111] = new Vec3(-5.493400,26.572200,0.636400);
            tmpPointArray[112] = new Vec3(-5.381500,26.572200,0.500000);
            tmpPointArray[113] = new Vec3(-7.029800,26.572200,0.000000);
            tmpPointArray[114] = new Vec3(-7.129800,26.572200,0.000000);
            tmpPointArray[115] = new Vec3(-7.012500,26.572200,-0.175600);
            tmpPointArray[116] = new Vec3(-6.629800,26.572200,0.748300);
            tmpPointArray[117] = new Vec3(-6.685400,26.572200,0.831500);
            tmpPointArray[118] = new Vec3(-6.766200,26.572200,0.636400);
            tmpPointArray[119] = new Vec3(-7.110600,26.572200,-0.195100);
            tmpPointArray[120] = new Vec3(-5.493400,26.572200,-0.636400);
            tmpPointArray[121] = new Vec3(-5.422700,26.572200,-0.707100);
            tmpPointArray[122] = new Vec3(-5.298300,26.572200,-0.555600);
            tmpPointArray[123] = new Vec3(-6.836900,26.572200,0.707100);
            tmpPointArray[124] = new Vec3(-6.878100,26.572200,0.500000);
            tmpPointArray[125] = new Vec3(-5.574200,26.572200,-0.831500);
            tmpPointArray[126] = new Vec3(-5.629800,26.572200,-0.748300);
            tmpPointArray[127] = new Vec3(-5.785400,26.572200,-0.831500);
            tmpPointArray[128] = new Vec3(-5.381500,26.572200,-0.500000);
            tmpPointArray[129] = new Vec3(-6.961300,26.572200,0.555600);
            tmpPointArray[130] = new Vec3(-6.961300,26.572200,0.344400);
            tmpPointArray[131] = new Vec3(-5.298300,26.572200,0.344400);
            tmpPointArray[132] = new Vec3(-5.205900,26.572200,0.382700);
            tmpPointArray[133] = new Vec3(-7.110600,26.572200,0.195100);
            tmpPointArray[134] = new Vec3(-7.012500,26.572200,0.175600);
            tmpPointArray[135] = new Vec3(-5.574200,26.572200,0.831500);
            tmpPointArray[136] = new Vec3(-5.785400,26.572200,0.831500);
            tmpPointArray[137] = new Vec3(-5.629800,26.572200,0.748300);
            tmpPointArray[138] = new Vec3(-6.305400,26.572200,0.882700);
            tmpPointArray[139] = new Vec3(-6.324900,26.572200,0.980800);
            tmpPointArray[140] = new Vec3(-6.474200,26.572200,0.831500);
            tmpPointArray[141] = new Vec3(-5.747100,26.572200,-0.923900);
            tmpPointArray[142] = new Vec3(-6.129800,26.572200,1.000000);
            tmpPointArray[143] = new Vec3(-6.129800,26.572200,0.900000);
            tmpPointArray[144] = new Vec3(-6.305400,26.572200,-0.882700);
            tmpPointArray[145] = new Vec3(-6.324900,26.572200,-0.980800);
            tmpPointArray[146] = new Vec3(-6.129800,26.572200,-1.000000);
            tmpPointArray[147] = new Vec3(-5.247100,26.572200,-0.175600);
            tmpPointArray[148] = new Vec3(-5.149000,26.572200,-0.195100);
            tmpPointArray[149] = new Vec3(-5.129800,26.572200,0.000000);
            tmpPointArray[150] = new Vec3(-5.934700,26.572200,0.980800);
            tmpPointArray[151] = new Vec3(-5.954200,26.572200,0.882700);
            tmpPointArray[152] = new Vec3(-6.129800,26.572200,-0.900000);
            tmpPointArray[153] = new Vec3(-6.474200,26.572200,-0.831500);
            tmpPointArray[154] = new Vec3(-6.629800,26.572200,-0.748300);
            tmpPointArray[155] = new Vec3(-7.053700,26.572200,0.382700);
            tmpPointArray[156] = new Vec3(-5.954200,26.572200,-0.882700);
            tmpPointArray[157] = new Vec3(-6.512500,26.572200,0.923900);
            tmpPointArray[158] = new Vec3(-6.766200,26.572200,-0.636400);
            tmpPointArray[159] = new Vec3(-6.836900,26.572200,-0.707100);
            tmpPointArray[160] = new Vec3(-6.685400,26.572200,-0.831500);
            tmpPointArray[161] = new Vec3(-6.512500,26.572200,-0.923900);
            tmpPointArray[162] = new Vec3(-5.247100,26.572200,0.175600);
            tmpPointArray[163] = new Vec3(-5.229800,26.572200,0.000000);
            tmpPointArray[164] = new Vec3(-6.878100,26.572200,-0.500000);
            tmpPointArray[165] = new Vec3(-5.747100,26.572200,0.923900);
            tmpPointArray[166] = new Vec3(-5.298300,26.572200,0.555600);
            tmpPointArray[167] = new Vec3(-5.298300,26.572200,-0.344400);
            tmpPointArray[168] = new Vec3(-5.205900,26.572200,-0.382700);
            tmpPointArray[169] = new Vec3(-5.934700,26.572200,-0.980800);
            tmpPointArray[170] = new Vec3(-5.422700,26.572200,0.707100);
            tmpPointArray[171] = new Vec3(-5.149000,26.572200,0.195100);
            // Faces are in mixed order. Face 0 (34,161,160) links cut-end point 34 with flat-end
            // outer points 161 and 160, so it is an outer-wall triangle spanning the tube's
            // length.
            tmpFaceArray[0][0] = 34;
            tmpFaceArray[0][1] = 161;
            tmpFaceArray[0][2] = 160;
            tmpFaceArray[1][0] = 80;
            tmpFaceArray[1][1] = 79;
            tmpFaceArray[1][2] = 43;
            tmpFaceArray[2][0] = 30;
            tmpFaceArray[2][1] = 99;
            tmpFaceArray[2][2] = 85;
            // Face 3 (115,23,63) connects flat-end inner point 115 with cut-end inner points 23
            // and 63, so it is a triangle of the inner wall.
            tmpFaceArray[3][0] = 115;
            tmpFaceArray[3][1] = 23;
            tmpFaceArray[3][2] = 63;
            tmpFaceArray[4][0] = 145;
            tmpFaceArray[4][1] = 144;
            tmpFaceArray[4][2] = 153;
            tmpFaceArray[5][0] = 143;
            tmpFaceArray[5][1] = 107;
            tmpFaceArray[5][2] = 75;
            tmpFaceArray[6][0] = 164;
            tmpFaceArray[6][1] = 110;
            tmpFaceArray[6][2] = 159;
            tmpFaceArray[7][0] = 12;
            tmpFaceArray[7][1] = 156;
            tmpFaceArray[7][2] = 37;
            tmpFaceArray[8][0] = 95;
            tmpFaceArray[8][1] = 147;
            tmpFaceArray[8][2] = 163;
            tmpFaceArray[9][0] = 70;
            tmpFaceArray[9][1] = 138;
            tmpFaceArray[9][2] = 140;
            tmpFaceArray[10][0] = 125;
            tmpFaceArray[10][1] = 80;
            tmpFaceArray[10][2] = 44;
            // Faces 11 and 12, (21,0,1) and (1,0,22), use only cut-end points and so are part of
            // the surface of the cut itself; face 4 (145,144,153), by contrast, uses only flat-end
            // points and lies in that end's annulus.
            tmpFaceArray[11][0] = 21;
            tmpFaceArray[11][1] = 0;
            tmpFaceArray[11][2] = 1;
            tmpFaceArray[12][0] = 1;
            tmpFaceArray[12][1] = 0;
            tmpFaceArray[12][2] = 22;
            tmpFaceArray[13][0] = 9;
            tmpFaceArray[13][1] = 23;
            tmpFaceArray[13][2] = 24;
            tmpFaceArray[14][0] = 152;
            tmpFaceArray[14][1] = 146;
            tmpFaceArray[14][2] = 169;
            tmpFaceArray[15][0] = 3;
            tmpFaceArray[15][1] = 2;
            tmpFaceArray[15][2] = 25;
            tmpFaceArray[16][0] = 129;
            tmpFaceArray[16][1] = 124;
            tmpFaceArray[16][2] = 123;
            tmpFaceArray[17][0] = 21;
            tmpFaceArray[17][1] = 155;
            tmpFaceArray[17][2] = 3;
            tmpFaceArray[18][0] = 73;
            tmpFaceArray[18][1] = 138;
            tmpFaceArray[18][2] = 106;
            tmpFaceArray[19][0] = 27;
            tmpFaceArray[19][1] = 26;
            tmpFaceArray[19][2] = 30;
            tmpFaceArray[20][0] = 5;
            tmpFaceArray[20][1] = 4;
            tmpFaceArray[20][2] = 31;
            tmpFaceArray[21][0] = 33;
            tmpFaceArray[21][1] = 32;
            tmpFaceArray[21][2] = 34;
            tmpFaceArray[22][0] = 125;
            tmpFaceArray[22][1] = 50;
            tmpFaceArray[22][2] = 121;
            tmpFaceArray[23][0] = 144;
            tmpFaceArray[23][1] = 89;
            tmpFaceArray[23][2] = 153;
            tmpFaceArray[24][0] = 2;
            tmpFaceArray[24][1] = 134;
            tmpFaceArray[24][2] = 25;
            tmpFaceArray[25][0] = 36;
            tmpFaceArray[25][1] = 152;
            tmpFaceArray[25][2] = 156;
            tmpFaceArray[26][0] = 148;
            tmpFaceArray[26][1] = 58;
            tmpFaceArray[26][2] = 59;
            tmpFaceArray[27][0] = 52;
            tmpFaceArray[27][1] = 166;
            tmpFaceArray[27][2] = 83;
            tmpFaceArray[28][0] = 162;
            tmpFaceArray[28][1] = 53;
            tmpFaceArray[28][2] = 97;
            tmpFaceArray[29][0] = 36;
            tmpFaceArray[29][1] = 12;
            tmpFaceArray[29][2] = 13;
            tmpFaceArray[30][0] = 147;
            tmpFaceArray[30][1] = 148;
            tmpFaceArray[30][2] = 149;
            tmpFaceArray[31][0] = 38;
            tmpFaceArray[31][1] = 37;
            tmpFaceArray[31][2] = 39;
            tmpFaceArray[32][0] = 41;
            tmpFaceArray[32][1] = 40;
            tmpFaceArray[32][2] = 42;
            tmpFaceArray[33][0] = 62;
            tmpFaceArray[33][1] = 113;
            tmpFaceArray[33][2] = 8;
            tmpFaceArray[34][0] = 60;
            tmpFaceArray[34][1] = 114;
            tmpFaceArray[34][2] = 20;
            tmpFaceArray[35][0] = 39;
            tmpFaceArray[35][1] = 79;
            tmpFaceArray[35][2] = 80;
            tmpFaceArray[36][0] = 171;
            tmpFaceArray[36][1] = 57;
            tmpFaceArray[36][2] = 84;
            tmpFaceArray[37][0] = 142;
            tmpFaceArray[37][1] = 76;
            tmpFaceArray[37][2] = 74;
            tmpFaceArray[38][0] = 158;
            tmpFaceArray[38][1] = 86;
            tmpFaceArray[38][2] = 28;
            tmpFaceArray[39][0] = 47;
            tmpFaceArray[39][1] = 170;
            tmpFaceArray[39][2] = 81;
            tmpFaceArray[40][0] = 100;
            tmpFaceArray[40][1] = 118;
            tmpFaceArray[40][2] = 26;
            tmpFaceArray[41][0] = 125;
            tmpFaceArray[41][1] = 44;
            tmpFaceArray[41][2] = 92;
            tmpFaceArray[42][0] = 124;
            tmpFaceArray[42][1] = 99;
            tmpFaceArray[42][2] = 26;
            tmpFaceArray[43][0] = 17;
            tmpFaceArray[43][1] = 16;
            tmpFaceArray[43][2] = 54;
            tmpFaceArray[44][0] = 141;
            tmpFaceArray[44][1] = 127;
            tmpFaceArray[44][2] = 156;
            tmpFaceArray[45][0] = 98;
            tmpFaceArray[45][1] = 134;
            tmpFaceArray[45][2] = 62;
            tmpFaceArray[46][0] = 19;
            tmpFaceArray[46][1] = 57;
            tmpFaceArray[46][2] = 58;
            tmpFaceArray[47][0] = 29;
            tmpFaceArray[47][1] = 110;
            tmpFaceArray[47][2] = 11;
            tmpFaceArray[48][0] = 157;
            tmpFaceArray[48][1] = 88;
            tmpFaceArray[48][2] = 67;
            tmpFaceArray[49][0] = 87;
            tmpFaceArray[49][1] = 160;
            tmpFaceArray[49][2] = 159;
            tmpFaceArray[50][0] = 117;
            tmpFaceArray[50][1] = 101;
            tmpFaceArray[50][2] = 27;
            tmpFaceArray[51][0] = 103;
            tmpFaceArray[51][1] = 165;
            tmpFaceArray[51][2] = 42;
            tmpFaceArray[52][0] = 60;
            tmpFaceArray[52][1] = 61;
            tmpFaceArray[52][2] = 1;
            tmpFaceArray[53][0] = 24;
            tmpFaceArray[53][1] = 109;
            tmpFaceArray[53][2] = 9;
            tmpFaceArray[54][0] = 3;
            tmpFaceArray[54][1] = 62;
            tmpFaceArray[54][2] = 21;
            tmpFaceArray[55][0] = 9;
            tmpFaceArray[55][1] = 8;
            tmpFaceArray[55][2] = 63;
            tmpFaceArray[56][0] = 11;
            tmpFaceArray[56][1] = 10;
            tmpFaceArray[56][2] = 64;
            tmpFaceArray[57][0] = 129;
            tmpFaceArray[57][1] = 30;
            tmpFaceArray[57][2] = 85;
            tmpFaceArray[58][0] = 121;
            tmpFaceArray[58][1] = 50;
            tmpFaceArray[58][2] = 93;
            tmpFaceArray[59][0] = 125;
            tmpFaceArray[59][1] = 126;
            tmpFaceArray[59][2] = 127;
            tmpFaceArray[60][0] = 67;
            tmpFaceArray[60][1] = 66;
            tmpFaceArray[60][2] = 68;
            tmpFaceArray[61][0] = 122;
            tmpFaceArray[61][1] = 7;
            tmpFaceArray[61][2] = 17;
            tmpFaceArray[62][0] = 164;
            tmpFaceArray[62][1] = 28;
            tmpFaceArray[62][2] = 64;
            tmpFaceArray[63][0] = 151;
            tmpFaceArray[63][1] = 143;
            tmpFaceArray[63][2] = 75;
            tmpFaceArray[64][0] = 90;
            tmpFaceArray[64][1] = 156;
            tmpFaceArray[64][2] = 127;
            tmpFaceArray[65][0] = 17;
            tmpFaceArray[65][1] = 6;
            tmpFaceArray[65][2] = 16;
            tmpFaceArray[66][0] = 35;
            tmpFaceArray[66][1] = 146;
            tmpFaceArray[66][2] = 145;
            tmpFaceArray[67][0] = 43;
            tmpFaceArray[67][1] = 127;
            tmpFaceArray[67][2] = 126;
            tmpFaceArray[68][0] = 105;
            tmpFaceArray[68][1] = 161;
            tmpFaceArray[68][2] = 32;
            tmpFaceArray[69][0] = 12;
            tmpFaceArray[69][1] = 37;
            tmpFaceArray[69][2] = 13;
            tmpFaceArray[70][0] = 20;
            tmpFaceArray[70][1] = 133;
            tmpFaceArray[70][2] = 61;
            tmpFaceArray[71][0] = 136;
            tmpFaceArray[71][1] = 40;
            tmpFaceArray[71][2] = 137;
            tmpFaceArray[72][0] = 165;
            tmpFaceArray[72][1] = 151;
            tmpFaceArray[72][2] = 136;
            tmpFaceArray[73][0] = 108;
            tmpFaceArray[73][1] = 109;
            tmpFaceArray[73][2] = 110;
            tmpFaceArray[74][0] = 81;
            tmpFaceArray[74][1] = 48;
            tmpFaceArray[74][2] = 47;
            tmpFaceArray[75][0] = 149;
            tmpFaceArray[75][1] = 162;
            tmpFaceArray[75][2] = 163;
            tmpFaceArray[76][0] = 26;
            tmpFaceArray[76][1] = 118;
            tmpFaceArray[76][2] = 124;
            tmpFaceArray[77][0] = 132;
            tmpFaceArray[77][1] = 131;
            tmpFaceArray[77][2] = 171;
            tmpFaceArray[78][0] = 87;
            tmpFaceArray[78][1] = 159;
            tmpFaceArray[78][2] = 102;
            tmpFaceArray[79][0] = 111;
            tmpFaceArray[79][1] = 48;
            tmpFaceArray[79][2] = 112;
            tmpFaceArray[80][0] = 19;
            tmpFaceArray[80][1] = 18;
            tmpFaceArray[80][2] = 84;
            tmpFaceArray[81][0] = 0;
            tmpFaceArray[81][1] = 119;
            tmpFaceArray[81][2] = 22;
            tmpFaceArray[82][0] = 170;
            tmpFaceArray[82][1] = 137;
            tmpFaceArray[82][2] = 111;
            tmpFaceArray[83][0] = 146;
            tmpFaceArray[83][1] = 35;
            tmpFaceArray[83][2] = 13;
            tmpFaceArray[84][0] = 117;
            tmpFaceArray[84][1] = 27;
            tmpFaceArray[84][2] = 123;
            tmpFaceArray[85][0] = 63;
            tmpFaceArray[85][1] = 23;
            tmpFaceArray[85][2] = 9;
            tmpFaceArray[86][0] = 169;
            tmpFaceArray[86][1] = 39;
            tmpFaceArray[86][2] = 141;
            tmpFaceArray[87][0] = 157;
            tmpFaceArray[87][1] = 67;
            tmpFaceArray[87][2] = 117;
            tmpFaceArray[88][0] = 85;
            tmpFaceArray[88][1] = 2;
            tmpFaceArray[88][2] = 3;
            tmpFaceArray[89][0] = 135;
            tmpFaceArray[89][1] = 136;
            tmpFaceArray[89][2] = 137;
            tmpFaceArray[90][0] = 128;
            tmpFaceArray[90][1] = 6;
            tmpFaceArray[90][2] = 94;
            tmpFaceArray[91][0] = 156;
            tmpFaceArray[91][1] = 90;
            tmpFaceArray[91][2] = 37;
            tmpFaceArray[92][0] = 143;
            tmpFaceArray[92][1] = 73;
            tmpFaceArray[92][2] = 107;
            tmpFaceArray[93][0] = 122;
            tmpFaceArray[93][1] = 54;
            tmpFaceArray[93][2] = 168;
            tmpFaceArray[94][0] = 64;
            tmpFaceArray[94][1] = 28;
            tmpFaceArray[94][2] = 29;
            tmpFaceArray[95][0] = 11;
            tmpFaceArray[95][1] = 64;
            tmpFaceArray[95][2] = 29;
            tmpFaceArray[96][0] = 142;
            tmpFaceArray[96][1] = 138;
            tmpFaceArray[96][2] = 143;
            tmpFaceArray[97][0] = 104;
            tmpFaceArray[97][1] = 120;
            tmpFaceArray[97][2] = 128;
            tmpFaceArray[98][0] = 127;
            tmpFaceArray[98][1] = 141;
            tmpFaceArray[98][2] = 125;
            tmpFaceArray[99][0] = 112;
            tmpFaceArray[99][1] = 48;
            tmpFaceArray[99][2] = 82;
            tmpFaceArray[100][0] = 4;
            tmpFaceArray[100][1] = 5;
            tmpFaceArray[100][2] = 87;
            tmpFaceArray[101][0] = 71;
            tmpFaceArray[101][1] = 72;
            tmpFaceArray[101][2] = 88;
            tmpFaceArray[102][0] = 65;
            tmpFaceArray[102][1] = 116;
            tmpFaceArray[102][2] = 118;
            tmpFaceArray[103][0] = 5;
            tmpFaceArray[103][1] = 33;
            tmpFaceArray[103][2] = 34;
            tmpFaceArray[104][0] = 88;
            tmpFaceArray[104][1] = 72;
            tmpFaceArray[104][2] = 67;
            tmpFaceArray[105][0] = 147;
            tmpFaceArray[105][1] = 95;
            tmpFaceArray[105][2] = 16;
            tmpFaceArray[106][0] = 144;
            tmpFaceArray[106][1] = 145;
            tmpFaceArray[106][2] = 146;
            tmpFaceArray[107][0] = 83;
            tmpFaceArray[107][1] = 132;
            tmpFaceArray[107][2] = 55;
            tmpFaceArray[108][0] = 71;
            tmpFaceArray[108][1] = 106;
            tmpFaceArray[108][2] = 70;
            tmpFaceArray[109][0] = 119;
            tmpFaceArray[109][1] = 60;
            tmpFaceArray[109][2] = 22;
            tmpFaceArray[110][0] = 50;
            tmpFaceArray[110][1] = 49;
            tmpFaceArray[110][2] = 104;
            tmpFaceArray[111][0] = 36;
            tmpFaceArray[111][1] = 13;
            tmpFaceArray[111][2] = 35;
            tmpFaceArray[112][0] = 43;
            tmpFaceArray[112][1] = 126;
            tmpFaceArray[112][2] = 45;
            tmpFaceArray[113][0] = 139;
            tmpFaceArray[113][1] = 74;
            tmpFaceArray[113][2] = 71;
            tmpFaceArray[114][0] = 57;
            tmpFaceArray[114][1] = 171;
            tmpFaceArray[114][2] = 149;
            tmpFaceArray[115][0] = 39;
            tmpFaceArray[115][1] = 37;
            tmpFaceArray[115][2] = 90;
            tmpFaceArray[116][0] = 108;
            tmpFaceArray[116][1] = 110;
            tmpFaceArray[116][2] = 164;
            tmpFaceArray[117][0] = 136;
            tmpFaceArray[117][1] = 91;
            tmpFaceArray[117][2] = 40;
            tmpFaceArray[118][0] = 127;
            tmpFaceArray[118][1] = 43;
            tmpFaceArray[118][2] = 79;
            tmpFaceArray[119][0] = 169;
            tmpFaceArray[119][1] = 38;
            tmpFaceArray[119][2] = 39;
            tmpFaceArray[120][0] = 116;
            tmpFaceArray[120][1] = 117;
            tmpFaceArray[120][2] = 118;
            tmpFaceArray[121][0] = 24;
            tmpFaceArray[121][1] = 110;
            tmpFaceArray[121][2] = 109;
            tmpFaceArray[122][0] = 42;
            tmpFaceArray[122][1] = 40;
            tmpFaceArray[122][2] = 91;
            tmpFaceArray[123][0] = 44;
            tmpFaceArray[123][1] = 43;
            tmpFaceArray[123][2] = 45;
            tmpFaceArray[124][0] = 14;
            tmpFaceArray[124][1] = 77;
            tmpFaceArray[124][2] = 15;
            tmpFaceArray[125][0] = 9;
            tmpFaceArray[125][1] = 109;
            tmpFaceArray[125][2] = 0;
            tmpFaceArray[126][0] = 49;
            tmpFaceArray[126][1] = 120;
            tmpFaceArray[126][2] = 104;
            tmpFaceArray[127][0] = 88;
            tmpFaceArray[127][1] = 157;
            tmpFaceArray[127][2] = 71;
            tmpFaceArray[128][0] = 162;
            tmpFaceArray[128][1] = 56;
            tmpFaceArray[128][2] = 163;
            tmpFaceArray[129][0] = 92;
            tmpFaceArray[129][1] = 49;
            tmpFaceArray[129][2] = 50;
            tmpFaceArray[130][0] = 70;
            tmpFaceArray[130][1] = 140;
            tmpFaceArray[130][2] = 72;
            tmpFaceArray[131][0] = 133;
            tmpFaceArray[131][1] = 134;
            tmpFaceArray[131][2] = 155;
            tmpFaceArray[132][0] = 6;
            tmpFaceArray[132][1] = 7;
            tmpFaceArray[132][2] = 93;
            tmpFaceArray[133][0] = 94;
            tmpFaceArray[133][1] = 6;
            tmpFaceArray[133][2] = 93;
            tmpFaceArray[134][0] = 110;
            tmpFaceArray[134][1] = 24;
            tmpFaceArray[134][2] = 11;
            tmpFaceArray[135][0] = 112;
            tmpFaceArray[135][1] = 82;
            tmpFaceArray[135][2] = 51;
            tmpFaceArray[136][0] = 58;
            tmpFaceArray[136][1] = 148;
            tmpFaceArray[136][2] = 19;
            tmpFaceArray[137][0] = 137;
            tmpFaceArray[137][1] = 77;
            tmpFaceArray[137][2] = 14;
            tmpFaceArray[138][0] = 53;
            tmpFaceArray[138][1] = 52;
            tmpFaceArray[138][2] = 83;
            tmpFaceArray[139][0] = 54;
            tmpFaceArray[139][1] = 16;
            tmpFaceArray[139][2] = 95;
            tmpFaceArray[140][0] = 149;
            tmpFaceArray[140][1] = 163;
            tmpFaceArray[140][2] = 147;
            tmpFaceArray[141][0] = 132;
            tmpFaceArray[141][1] = 18;
            tmpFaceArray[141][2] = 55;
            tmpFaceArray[142][0] = 8;
            tmpFaceArray[142][1] = 115;
            tmpFaceArray[142][2] = 63;
            tmpFaceArray[143][0] = 18;
            tmpFaceArray[143][1] = 132;
            tmpFaceArray[143][2] = 171;
            tmpFaceArray[144][0] = 131;
            tmpFaceArray[144][1] = 51;
            tmpFaceArray[144][2] = 53;
            tmpFaceArray[145][0] = 126;
            tmpFaceArray[145][1] = 125;
            tmpFaceArray[145][2] = 121;
            tmpFaceArray[146][0] = 55;
            tmpFaceArray[146][1] = 56;
            tmpFaceArray[146][2] = 97;
            tmpFaceArray[147][0] = 123;
            tmpFaceArray[147][1] = 118;
            tmpFaceArray[147][2] = 117;
            tmpFaceArray[148][0] = 6;
            tmpFaceArray[148][1] = 167;
            tmpFaceArray[148][2] = 147;
            tmpFaceArray[149][0] = 114;
            tmpFaceArray[149][1] = 119;
            tmpFaceArray[149][2] = 115;
            tmpFaceArray[150][0] = 99;
            tmpFaceArray[150][1] = 2;
            tmpFaceArray[150][2] = 85;
            tmpFaceArray[151][0] = 61;
            tmpFaceArray[151][1] = 60;
            tmpFaceArray[151][2] = 20;
            tmpFaceArray[152][0] = 1;
            tmpFaceArray[152][1] = 22;
            tmpFaceArray[152][2] = 60;
            tmpFaceArray[153][0] = 130;
            tmpFaceArray[153][1] = 2;
            tmpFaceArray[153][2] = 99;
            tmpFaceArray[154][0] = 139;
            tmpFaceArray[154][1] = 71;
            tmpFaceArray[154][2] = 157;
            tmpFaceArray[155][0] = 115;
            tmpFaceArray[155][1] = 109;
            tmpFaceArray[155][2] = 108;
            tmpFaceArray[156][0] = 83;
            tmpFaceArray[156][1] = 166;
            tmpFaceArray[156][2] = 132;
            tmpFaceArray[157][0] = 0;
            tmpFaceArray[157][1] = 62;
            tmpFaceArray[157][2] = 9;
            tmpFaceArray[158][0] = 144;
            tmpFaceArray[158][1] = 146;
            tmpFaceArray[158][2] = 152;
            tmpFaceArray[159][0] = 115;
            tmpFaceArray[159][1] = 8;
            tmpFaceArray[159][2] = 113;
            tmpFaceArray[160][0] = 116;
            tmpFaceArray[160][1] = 66;
            tmpFaceArray[160][2] = 72;
            tmpFaceArray[161][0] = 146;
            tmpFaceArray[161][1] = 13;
            tmpFaceArray[161][2] = 169;
            tmpFaceArray[162][0] = 166;
            tmpFaceArray[162][1] = 52;
            tmpFaceArray[162][2] = 81;
            tmpFaceArray[163][0] = 154;
            tmpFaceArray[163][1] = 160;
            tmpFaceArray[163][2] = 161;
            tmpFaceArray[164][0] = 15;
            tmpFaceArray[164][1] = 170;
            tmpFaceArray[164][2] = 47;
            tmpFaceArray[165][0] = 27;
            tmpFaceArray[165][1] = 65;
            tmpFaceArray[165][2] = 100;
            tmpFaceArray[166][0] = 65;
            tmpFaceArray[166][1] = 27;
            tmpFaceArray[166][2] = 101;
            tmpFaceArray[167][0] = 150;
            tmpFaceArray[167][1] = 103;
            tmpFaceArray[167][2] = 76;
            tmpFaceArray[168][0] = 168;
            tmpFaceArray[168][1] = 19;
            tmpFaceArray[168][2] = 148;
            tmpFaceArray[169][0] = 100;
            tmpFaceArray[169][1] = 26;
            tmpFaceArray[169][2] = 27;
            tmpFaceArray[170][0] = 104;
            tmpFaceArray[170][1] = 93;
            tmpFaceArray[170][2] = 50;
            tmpFaceArray[171][0] = 164;
            tmpFaceArray[171][1] = 159;
            tmpFaceArray[171][2] = 158;
            tmpFaceArray[172][0] = 120;
            tmpFaceArray[172][1] = 121;
            tmpFaceArray[172][2] = 122;
            tmpFaceArray[173][0] = 164;
            tmpFaceArray[173][1] = 10;
            tmpFaceArray[173][2] = 108;
            tmpFaceArray[174][0] = 111;
            tmpFaceArray[174][1] = 46;
            tmpFaceArray[174][2] = 48;
            tmpFaceArray[175][0] = 158;
            tmpFaceArray[175][1] = 28;
            tmpFaceArray[175][2] = 164;
            tmpFaceArray[176][0] = 135;
            tmpFaceArray[176][1] = 137;
            tmpFaceArray[176][2] = 170;
            tmpFaceArray[177][0] = 18;
            tmpFaceArray[177][1] = 171;
            tmpFaceArray[177][2] = 84;
            tmpFaceArray[178][0] = 32;
            tmpFaceArray[178][1] = 33;
            tmpFaceArray[178][2] = 69;
            tmpFaceArray[179][0] = 115;
            tmpFaceArray[179][1] = 119;
            tmpFaceArray[179][2] = 109;
            tmpFaceArray[180][0] = 71;
            tmpFaceArray[180][1] = 70;
            tmpFaceArray[180][2] = 72;
            tmpFaceArray[181][0] = 157;
            tmpFaceArray[181][1] = 116;
            tmpFaceArray[181][2] = 140;
            tmpFaceArray[182][0] = 154;
            tmpFaceArray[182][1] = 33;
            tmpFaceArray[182][2] = 31;
            tmpFaceArray[183][0] = 118;
            tmpFaceArray[183][1] = 123;
            tmpFaceArray[183][2] = 124;
            tmpFaceArray[184][0] = 136;
            tmpFaceArray[184][1] = 75;
            tmpFaceArray[184][2] = 91;
            tmpFaceArray[185][0] = 118;
            tmpFaceArray[185][1] = 100;
            tmpFaceArray[185][2] = 65;
            tmpFaceArray[186][0] = 129;
            tmpFaceArray[186][1] = 85;
            tmpFaceArray[186][2] = 3;
            tmpFaceArray[187][0] = 42;
            tmpFaceArray[187][1] = 91;
            tmpFaceArray[187][2] = 103;
            tmpFaceArray[188][0] = 0;
            tmpFaceArray[188][1] = 109;
            tmpFaceArray[188][2] = 119;
            tmpFaceArray[189][0] = 96;
            tmpFaceArray[189][1] = 163;
            tmpFaceArray[189][2] = 56;
            tmpFaceArray[190][0] = 161;
            tmpFaceArray[190][1] = 34;
            tmpFaceArray[190][2] = 32;
            tmpFaceArray[191][0] = 37;
            tmpFaceArray[191][1] = 38;
            tmpFaceArray[191][2] = 13;
            tmpFaceArray[192][0] = 156;
            tmpFaceArray[192][1] = 169;
            tmpFaceArray[192][2] = 141;
            tmpFaceArray[193][0] = 131;
            tmpFaceArray[193][1] = 53;
            tmpFaceArray[193][2] = 162;
            tmpFaceArray[194][0] = 78;
            tmpFaceArray[194][1] = 77;
            tmpFaceArray[194][2] = 41;
            tmpFaceArray[195][0] = 41;
            tmpFaceArray[195][1] = 77;
            tmpFaceArray[195][2] = 40;
            tmpFaceArray[196][0] = 106;
            tmpFaceArray[196][1] = 138;
            tmpFaceArray[196][2] = 70;
            tmpFaceArray[197][0] = 147;
            tmpFaceArray[197][1] = 16;
            tmpFaceArray[197][2] = 6;
            tmpFaceArray[198][0] = 133;
            tmpFaceArray[198][1] = 1;
            tmpFaceArray[198][2] = 61;
            tmpFaceArray[199][0] = 44;
            tmpFaceArray[199][1] = 45;
            tmpFaceArray[199][2] = 92;
            tmpFaceArray[200][0] = 123;
            tmpFaceArray[200][1] = 30;
            tmpFaceArray[200][2] = 129;
            tmpFaceArray[201][0] = 86;
            tmpFaceArray[201][1] = 158;
            tmpFaceArray[201][2] = 4;
            tmpFaceArray[202][0] = 137;
            tmpFaceArray[202][1] = 14;
            tmpFaceArray[202][2] = 111;
            tmpFaceArray[203][0] = 139;
            tmpFaceArray[203][1] = 138;
            tmpFaceArray[203][2] = 142;
            tmpFaceArray[204][0] = 99;
            tmpFaceArray[204][1] = 124;
            tmpFaceArray[204][2] = 130;
            tmpFaceArray[205][0] = 159;
            tmpFaceArray[205][1] = 29;
            tmpFaceArray[205][2] = 102;
            tmpFaceArray[206][0] = 55;
            tmpFaceArray[206][1] = 97;
            tmpFaceArray[206][2] = 83;
            tmpFaceArray[207][0] = 160;
            tmpFaceArray[207][1] = 154;
            tmpFaceArray[207][2] = 158;
            tmpFaceArray[208][0] = 167;
            tmpFaceArray[208][1] = 148;
            tmpFaceArray[208][2] = 147;
            tmpFaceArray[209][0] = 7;
            tmpFaceArray[209][1] = 6;
            tmpFaceArray[209][2] = 17;
            tmpFaceArray[210][0] = 142;
            tmpFaceArray[210][1] = 150;
            tmpFaceArray[210][2] = 76;
            tmpFaceArray[211][0] = 54;
            tmpFaceArray[211][1] = 55;
            tmpFaceArray[211][2] = 19;
            tmpFaceArray[212][0] = 122;
            tmpFaceArray[212][1] = 17;
            tmpFaceArray[212][2] = 54;
            tmpFaceArray[213][0] = 168;
            tmpFaceArray[213][1] = 167;
            tmpFaceArray[213][2] = 128;
            tmpFaceArray[214][0] = 23;
            tmpFaceArray[214][1] = 11;
            tmpFaceArray[214][2] = 24;
            tmpFaceArray[215][0] = 158;
            tmpFaceArray[215][1] = 159;
            tmpFaceArray[215][2] = 160;
            tmpFaceArray[216][0] = 166;
            tmpFaceArray[216][1] = 112;
            tmpFaceArray[216][2] = 132;
            tmpFaceArray[217][0] = 155;
            tmpFaceArray[217][1] = 130;
            tmpFaceArray[217][2] = 129;
            tmpFaceArray[218][0] = 6;
            tmpFaceArray[218][1] = 128;
            tmpFaceArray[218][2] = 167;
            tmpFaceArray[219][0] = 153;
            tmpFaceArray[219][1] = 33;
            tmpFaceArray[219][2] = 154;
            tmpFaceArray[220][0] = 29;
            tmpFaceArray[220][1] = 159;
            tmpFaceArray[220][2] = 110;
            tmpFaceArray[221][0] = 124;
            tmpFaceArray[221][1] = 129;
            tmpFaceArray[221][2] = 130;
            tmpFaceArray[222][0] = 34;
            tmpFaceArray[222][1] = 160;
            tmpFaceArray[222][2] = 5;
            tmpFaceArray[223][0] = 169;
            tmpFaceArray[223][1] = 156;
            tmpFaceArray[223][2] = 152;
            tmpFaceArray[224][0] = 10;
            tmpFaceArray[224][1] = 164;
            tmpFaceArray[224][2] = 64;
            tmpFaceArray[225][0] = 102;
            tmpFaceArray[225][1] = 86;
            tmpFaceArray[225][2] = 87;
            tmpFaceArray[226][0] = 68;
            tmpFaceArray[226][1] = 65;
            tmpFaceArray[226][2] = 101;
            tmpFaceArray[227][0] = 87;
            tmpFaceArray[227][1] = 86;
            tmpFaceArray[227][2] = 4;
            tmpFaceArray[228][0] = 68;
            tmpFaceArray[228][1] = 66;
            tmpFaceArray[228][2] = 65;
            tmpFaceArray[229][0] = 150;
            tmpFaceArray[229][1] = 143;
            tmpFaceArray[229][2] = 151;
            tmpFaceArray[230][0] = 5;
            tmpFaceArray[230][1] = 31;
            tmpFaceArray[230][2] = 33;
            tmpFaceArray[231][0] = 73;
            tmpFaceArray[231][1] = 74;
            tmpFaceArray[231][2] = 76;
            tmpFaceArray[232][0] = 114;
            tmpFaceArray[232][1] = 113;
            tmpFaceArray[232][2] = 133;
            tmpFaceArray[233][0] = 77;
            tmpFaceArray[233][1] = 137;
            tmpFaceArray[233][2] = 40;
            tmpFaceArray[234][0] = 5;
            tmpFaceArray[234][1] = 160;
            tmpFaceArray[234][2] = 87;
            tmpFaceArray[235][0] = 117;
            tmpFaceArray[235][1] = 116;
            tmpFaceArray[235][2] = 157;
            tmpFaceArray[236][0] = 32;
            tmpFaceArray[236][1] = 69;
            tmpFaceArray[236][2] = 105;
            tmpFaceArray[237][0] = 74;
            tmpFaceArray[237][1] = 106;
            tmpFaceArray[237][2] = 71;
            tmpFaceArray[238][0] = 35;
            tmpFaceArray[238][1] = 89;
            tmpFaceArray[238][2] = 36;
            tmpFaceArray[239][0] = 73;
            tmpFaceArray[239][1] = 106;
            tmpFaceArray[239][2] = 74;
            tmpFaceArray[240][0] = 117;
            tmpFaceArray[240][1] = 67;
            tmpFaceArray[240][2] = 68;
            tmpFaceArray[241][0] = 76;
            tmpFaceArray[241][1] = 75;
            tmpFaceArray[241][2] = 107;
            tmpFaceArray[242][0] = 171;
            tmpFaceArray[242][1] = 131;
            tmpFaceArray[242][2] = 162;
            tmpFaceArray[243][0] = 128;
            tmpFaceArray[243][1] = 94;
            tmpFaceArray[243][2] = 104;
            tmpFaceArray[244][0] = 43;
            tmpFaceArray[244][1] = 44;
            tmpFaceArray[244][2] = 80;
            tmpFaceArray[245][0] = 167;
            tmpFaceArray[245][1] = 168;
            tmpFaceArray[245][2] = 148;
            tmpFaceArray[246][0] = 113;
            tmpFaceArray[246][1] = 114;
            tmpFaceArray[246][2] = 115;
            tmpFaceArray[247][0] = 15;
            tmpFaceArray[247][1] = 135;
            tmpFaceArray[247][2] = 170;
            tmpFaceArray[248][0] = 73;
            tmpFaceArray[248][1] = 143;
            tmpFaceArray[248][2] = 138;
            tmpFaceArray[249][0] = 77;
            tmpFaceArray[249][1] = 78;
            tmpFaceArray[249][2] = 15;
            tmpFaceArray[250][0] = 105;
            tmpFaceArray[250][1] = 145;
            tmpFaceArray[250][2] = 161;
            tmpFaceArray[251][0] = 163;
            tmpFaceArray[251][1] = 96;
            tmpFaceArray[251][2] = 95;
            tmpFaceArray[252][0] = 153;
            tmpFaceArray[252][1] = 69;
            tmpFaceArray[252][2] = 33;
            tmpFaceArray[253][0] = 47;
            tmpFaceArray[253][1] = 48;
            tmpFaceArray[253][2] = 46;
            tmpFaceArray[254][0] = 42;
            tmpFaceArray[254][1] = 165;
            tmpFaceArray[254][2] = 41;
            tmpFaceArray[255][0] = 51;
            tmpFaceArray[255][1] = 52;
            tmpFaceArray[255][2] = 53;
            tmpFaceArray[256][0] = 170;
            tmpFaceArray[256][1] = 111;
            tmpFaceArray[256][2] = 166;
            tmpFaceArray[257][0] = 150;
            tmpFaceArray[257][1] = 151;
            tmpFaceArray[257][2] = 165;
            tmpFaceArray[258][0] = 52;
            tmpFaceArray[258][1] = 51;
            tmpFaceArray[258][2] = 82;
            tmpFaceArray[259][0] = 66;
            tmpFaceArray[259][1] = 116;
            tmpFaceArray[259][2] = 65;
            tmpFaceArray[260][0] = 54;
            tmpFaceArray[260][1] = 95;
            tmpFaceArray[260][2] = 96;
            tmpFaceArray[261][0] = 142;
            tmpFaceArray[261][1] = 74;
            tmpFaceArray[261][2] = 139;
            tmpFaceArray[262][0] = 141;
            tmpFaceArray[262][1] = 80;
            tmpFaceArray[262][2] = 125;
            tmpFaceArray[263][0] = 46;
            tmpFaceArray[263][1] = 111;
            tmpFaceArray[263][2] = 14;
            tmpFaceArray[264][0] = 90;
            tmpFaceArray[264][1] = 127;
            tmpFaceArray[264][2] = 79;
            tmpFaceArray[265][0] = 153;
            tmpFaceArray[265][1] = 161;
            tmpFaceArray[265][2] = 145;
            tmpFaceArray[266][0] = 93;
            tmpFaceArray[266][1] = 104;
            tmpFaceArray[266][2] = 94;
            tmpFaceArray[267][0] = 96;
            tmpFaceArray[267][1] = 55;
            tmpFaceArray[267][2] = 54;
            tmpFaceArray[268][0] = 141;
            tmpFaceArray[268][1] = 39;
            tmpFaceArray[268][2] = 80;
            tmpFaceArray[269][0] = 84;
            tmpFaceArray[269][1] = 57;
            tmpFaceArray[269][2] = 19;
            tmpFaceArray[270][0] = 155;
            tmpFaceArray[270][1] = 1;
            tmpFaceArray[270][2] = 133;
            tmpFaceArray[271][0] = 145;
            tmpFaceArray[271][1] = 105;
            tmpFaceArray[271][2] = 35;
            tmpFaceArray[272][0] = 57;
            tmpFaceArray[272][1] = 59;
            tmpFaceArray[272][2] = 58;
            tmpFaceArray[273][0] = 19;
            tmpFaceArray[273][1] = 55;
            tmpFaceArray[273][2] = 18;
            tmpFaceArray[274][0] = 2;
            tmpFaceArray[274][1] = 130;
            tmpFaceArray[274][2] = 134;
            tmpFaceArray[275][0] = 3;
            tmpFaceArray[275][1] = 25;
            tmpFaceArray[275][2] = 98;
            tmpFaceArray[276][0] = 151;
            tmpFaceArray[276][1] = 75;
            tmpFaceArray[276][2] = 136;
            tmpFaceArray[277][0] = 154;
            tmpFaceArray[277][1] = 4;
            tmpFaceArray[277][2] = 158;
            tmpFaceArray[278][0] = 121;
            tmpFaceArray[278][1] = 93;
            tmpFaceArray[278][2] = 122;
            tmpFaceArray[279][0] = 98;
            tmpFaceArray[279][1] = 62;
            tmpFaceArray[279][2] = 3;
            tmpFaceArray[280][0] = 166;
            tmpFaceArray[280][1] = 111;
            tmpFaceArray[280][2] = 112;
            tmpFaceArray[281][0] = 89;
            tmpFaceArray[281][1] = 35;
            tmpFaceArray[281][2] = 105;
            tmpFaceArray[282][0] = 60;
            tmpFaceArray[282][1] = 119;
            tmpFaceArray[282][2] = 114;
            tmpFaceArray[283][0] = 169;
            tmpFaceArray[283][1] = 13;
            tmpFaceArray[283][2] = 38;
            tmpFaceArray[284][0] = 9;
            tmpFaceArray[284][1] = 62;
            tmpFaceArray[284][2] = 8;
            tmpFaceArray[285][0] = 155;
            tmpFaceArray[285][1] = 21;
            tmpFaceArray[285][2] = 1;
            tmpFaceArray[286][0] = 0;
            tmpFaceArray[286][1] = 21;
            tmpFaceArray[286][2] = 62;
            tmpFaceArray[287][0] = 92;
            tmpFaceArray[287][1] = 45;
            tmpFaceArray[287][2] = 49;
            tmpFaceArray[288][0] = 30;
            tmpFaceArray[288][1] = 26;
            tmpFaceArray[288][2] = 99;
            tmpFaceArray[289][0] = 23;
            tmpFaceArray[289][1] = 108;
            tmpFaceArray[289][2] = 10;
            tmpFaceArray[290][0] = 103;
            tmpFaceArray[290][1] = 150;
            tmpFaceArray[290][2] = 165;
            tmpFaceArray[291][0] = 108;
            tmpFaceArray[291][1] = 23;
            tmpFaceArray[291][2] = 115;
            tmpFaceArray[292][0] = 89;
            tmpFaceArray[292][1] = 144;
            tmpFaceArray[292][2] = 36;
            tmpFaceArray[293][0] = 131;
            tmpFaceArray[293][1] = 132;
            tmpFaceArray[293][2] = 112;
            tmpFaceArray[294][0] = 11;
            tmpFaceArray[294][1] = 23;
            tmpFaceArray[294][2] = 10;
            tmpFaceArray[295][0] = 62;
            tmpFaceArray[295][1] = 134;
            tmpFaceArray[295][2] = 113;
            tmpFaceArray[296][0] = 86;
            tmpFaceArray[296][1] = 102;
            tmpFaceArray[296][2] = 29;
            tmpFaceArray[297][0] = 28;
            tmpFaceArray[297][1] = 86;
            tmpFaceArray[297][2] = 29;
            tmpFaceArray[298][0] = 135;
            tmpFaceArray[298][1] = 15;
            tmpFaceArray[298][2] = 78;
            tmpFaceArray[299][0] = 148;
            tmpFaceArray[299][1] = 59;
            tmpFaceArray[299][2] = 149;
            tmpFaceArray[300][0] = 45;
            tmpFaceArray[300][1] = 126;
            tmpFaceArray[300][2] = 120;
            tmpFaceArray[301][0] = 130;
            tmpFaceArray[301][1] = 155;
            tmpFaceArray[301][2] = 134;
            tmpFaceArray[302][0] = 72;
            tmpFaceArray[302][1] = 66;
            tmpFaceArray[302][2] = 67;
            tmpFaceArray[303][0] = 25;
            tmpFaceArray[303][1] = 134;
            tmpFaceArray[303][2] = 98;
            tmpFaceArray[304][0] = 123;
            tmpFaceArray[304][1] = 27;
            tmpFaceArray[304][2] = 30;
            tmpFaceArray[305][0] = 129;
            tmpFaceArray[305][1] = 3;
            tmpFaceArray[305][2] = 155;
            tmpFaceArray[306][0] = 152;
            tmpFaceArray[306][1] = 36;
            tmpFaceArray[306][2] = 144;
            tmpFaceArray[307][0] = 162;
            tmpFaceArray[307][1] = 97;
            tmpFaceArray[307][2] = 56;
            tmpFaceArray[308][0] = 36;
            tmpFaceArray[308][1] = 156;
            tmpFaceArray[308][2] = 12;
            tmpFaceArray[309][0] = 117;
            tmpFaceArray[309][1] = 68;
            tmpFaceArray[309][2] = 101;
            tmpFaceArray[310][0] = 168;
            tmpFaceArray[310][1] = 54;
            tmpFaceArray[310][2] = 19;
            tmpFaceArray[311][0] = 157;
            tmpFaceArray[311][1] = 140;
            tmpFaceArray[311][2] = 139;
            tmpFaceArray[312][0] = 76;
            tmpFaceArray[312][1] = 107;
            tmpFaceArray[312][2] = 73;
            tmpFaceArray[313][0] = 50;
            tmpFaceArray[313][1] = 125;
            tmpFaceArray[313][2] = 92;
            tmpFaceArray[314][0] = 69;
            tmpFaceArray[314][1] = 89;
            tmpFaceArray[314][2] = 105;
            tmpFaceArray[315][0] = 120;
            tmpFaceArray[315][1] = 49;
            tmpFaceArray[315][2] = 45;
            tmpFaceArray[316][0] = 81;
            tmpFaceArray[316][1] = 170;
            tmpFaceArray[316][2] = 166;
            tmpFaceArray[317][0] = 75;
            tmpFaceArray[317][1] = 76;
            tmpFaceArray[317][2] = 103;
            tmpFaceArray[318][0] = 171;
            tmpFaceArray[318][1] = 162;
            tmpFaceArray[318][2] = 149;
            tmpFaceArray[319][0] = 128;
            tmpFaceArray[319][1] = 122;
            tmpFaceArray[319][2] = 168;
            tmpFaceArray[320][0] = 122;
            tmpFaceArray[320][1] = 93;
            tmpFaceArray[320][2] = 7;
            tmpFaceArray[321][0] = 133;
            tmpFaceArray[321][1] = 20;
            tmpFaceArray[321][2] = 114;
            tmpFaceArray[322][0] = 57;
            tmpFaceArray[322][1] = 149;
            tmpFaceArray[322][2] = 59;
            tmpFaceArray[323][0] = 138;
            tmpFaceArray[323][1] = 139;
            tmpFaceArray[323][2] = 140;
            tmpFaceArray[324][0] = 91;
            tmpFaceArray[324][1] = 75;
            tmpFaceArray[324][2] = 103;
            tmpFaceArray[325][0] = 126;
            tmpFaceArray[325][1] = 121;
            tmpFaceArray[325][2] = 120;
            tmpFaceArray[326][0] = 4;
            tmpFaceArray[326][1] = 154;
            tmpFaceArray[326][2] = 31;
            tmpFaceArray[327][0] = 47;
            tmpFaceArray[327][1] = 46;
            tmpFaceArray[327][2] = 15;
            tmpFaceArray[328][0] = 15;
            tmpFaceArray[328][1] = 46;
            tmpFaceArray[328][2] = 14;
            tmpFaceArray[329][0] = 153;
            tmpFaceArray[329][1] = 89;
            tmpFaceArray[329][2] = 69;
            tmpFaceArray[330][0] = 72;
            tmpFaceArray[330][1] = 140;
            tmpFaceArray[330][2] = 116;
            tmpFaceArray[331][0] = 90;
            tmpFaceArray[331][1] = 79;
            tmpFaceArray[331][2] = 39;
            tmpFaceArray[332][0] = 55;
            tmpFaceArray[332][1] = 96;
            tmpFaceArray[332][2] = 56;
            tmpFaceArray[333][0] = 122;
            tmpFaceArray[333][1] = 128;
            tmpFaceArray[333][2] = 120;
            tmpFaceArray[334][0] = 161;
            tmpFaceArray[334][1] = 153;
            tmpFaceArray[334][2] = 154;
            tmpFaceArray[335][0] = 41;
            tmpFaceArray[335][1] = 135;
            tmpFaceArray[335][2] = 78;
            tmpFaceArray[336][0] = 142;
            tmpFaceArray[336][1] = 143;
            tmpFaceArray[336][2] = 150;
            tmpFaceArray[337][0] = 165;
            tmpFaceArray[337][1] = 136;
            tmpFaceArray[337][2] = 135;
            tmpFaceArray[338][0] = 112;
            tmpFaceArray[338][1] = 51;
            tmpFaceArray[338][2] = 131;
            tmpFaceArray[339][0] = 81;
            tmpFaceArray[339][1] = 82;
            tmpFaceArray[339][2] = 48;
            tmpFaceArray[340][0] = 82;
            tmpFaceArray[340][1] = 81;
            tmpFaceArray[340][2] = 52;
            tmpFaceArray[341][0] = 133;
            tmpFaceArray[341][1] = 113;
            tmpFaceArray[341][2] = 134;
            tmpFaceArray[342][0] = 83;
            tmpFaceArray[342][1] = 97;
            tmpFaceArray[342][2] = 53;
            tmpFaceArray[343][0] = 41;
            tmpFaceArray[343][1] = 165;
            tmpFaceArray[343][2] = 135;
            
            // Built from the two arrays; the highest index the faces use is 171, the last of the
            // 172 points.
            TriangleMesh tubeMesh = new TriangleMesh(tmpPointArray, tmpFaceArray);
            try {
                // Any Throwable from setting the smoothing method is discarded, so the ObjectInfo
                // is still built.
                tubeMesh.setSmoothingMethod(1);
            } catch (Throwable ignored) {
            }
            // Not added to the window here, unlike the other two builders; run adds it with a null
            // undo record before converting it.
            obj = new ObjectInfo(tubeMesh, new CoordinateSystem(),
                    "Notched_End_Tube");
        } catch (Throwable error) {
            // The error is printed and swallowed; because obj is assigned last in the try, any
            // caught error leaves it null.
            error.printStackTrace();
        }
        // A null return makes run skip step 6 entirely without recording a result.
        return obj;
    }
}
