package brinetro.tests;

import brinetro.ADSWindow;
import brinetro.BrineTro;
import brinetro.ExportTubeBendPDF;
import brinetro.ExportTubeNotchPDF;
import brinetro.MeshToRoundTube;
import brinetro.NotchIntersections;
import brinetro.RoundTubeToMesh;
import brinetro.Scene;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.MeshVertex;
import brinetro.object.ObjectInfo;

import java.io.File;

// Mesh-to-tube round-trip test: builds an arc tube, converts it back and forth between mesh and arc forms,
// checks the results, and saves and exports the scene.
public class MeshTubeTest {
    private static final boolean KEEP_WINDOW_OPEN_FOR_INSPECTION = true;

    // Mesh to Tube conversions.
    public TestResult run(Tests tests, String path, StringBuilder text) throws Exception {
        // The result starts as passed, so every failing check below also calls setPassed(false) to
        // make the overall flag false.
        TestResult meshTubeTest = new TestResult("Mesh Tube Test", true);

        ADSWindow window=tests.newWindow();

        Scene theScene = window.getScene();

        try {
          MeshToRoundTube meshToRoundTube=new MeshToRoundTube(window);
          RoundTubeToMesh rttm=new RoundTubeToMesh();

          // Version with a bend.
          Vec3[] tubeVerts={new Vec3(-10.0, 10.0, 0.0),
                            new Vec3(-10.0, -4.0, 0.0),
                            new Vec3(10.0, -4.0, 0.0),new Vec3(10.0, 20.0, 0.0)};

          // The diameter 1.75 must match the value checked in step 1.
          ObjectInfo tubeInfo = tests.addArcTubeToScene(window, tubeVerts, 1.75,0.095, "MeshTube_1");

          // Make sure there's a result.
          if ((tubeInfo == null) || (tubeInfo.getObject() == null)) {
            // Returning here still goes through finally, which closes or reports the window.
            meshTubeTest.addChild(new TestResult("Mesh Tube Test: Tube object creation.", false));
            meshTubeTest.setPassed(false);
            text.append("Mesh Tube Test: Failed (tube object not created)\n");
            return meshTubeTest;
          }

          meshTubeTest.addChild(new TestResult("Mesh Tube Test: Tube object creation.", true));
          text.append("Mesh Tube Test: Tube object creation success\n");

          // Make sure it's an arc type.
          if (tubeInfo.getObject() instanceof ArcObject) {
            meshTubeTest.addChild(new TestResult("Mesh Tube Test: Tube object type check (ArcObject).", true));
          } else {
            meshTubeTest.addChild(new TestResult("Mesh Tube Test: Tube object type check (ArcObject).", false));
            meshTubeTest.setPassed(false);
            text.append("Mesh Tube Test: Failed (object type mismatch)\n");
            return meshTubeTest;
          }

          //
          // STEP 1
          // Make sure the diameter is right.
          //
          ArcObject tube = (ArcObject) tubeInfo.getObject();
          // The diameter was set directly, so a tight tolerance of 0.0001 is used.
          if (!isClose(tube.getTubeDiameter(), 1.75, 0.0001)) {
            meshTubeTest.addChild(new TestResult("Mesh Tube Test: Tube diameter check.", false));
            meshTubeTest.setPassed(false);
            // A diameter mismatch is recorded but does not return, so the later steps still run.
            text.append("Mesh Tube Test: Failed (tube diameter mismatch)\n");
          } else {
            meshTubeTest.addChild(new TestResult("Mesh Tube Test: Tube diameter check.", true));
          }

          //
          // STEP 2
          // 
          // Get the tube mesh version of the arc.
          ObjectInfo tubeTMInfo = rttm.getTubeGeometry(tubeInfo);
          if (tubeTMInfo != null)
          {
              // Each stage of a round trip is moved by the same offset so that it sits apart from
              // the previous stage.
              shiftObjectCoords(tubeTMInfo, new Vec3(2.0, 2.0, -4.0));
              window.addObject(tubeTMInfo, null);
              // Get the arc tube again from this mesh tube:
              ObjectInfo tubeArcTwoInfo = meshToRoundTube.getArcFromTubeMeshSync(theScene, tubeTMInfo);
              if (tubeArcTwoInfo != null)
              {
                  shiftObjectCoords(tubeArcTwoInfo, new Vec3(2.0, 2.0, -4.0));
                  window.addObject(tubeArcTwoInfo, null); // This arc in question.
              }
          }

          //
          // STEP 3
          //
          // Notch intersections
          window.setSelection(tubeInfo);
          // NotchIntersections works from the current selection, so setSelection(tubeInfo) must
          // come first.
          NotchIntersections notch = new NotchIntersections(theScene, window);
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
          // The instanceof test also guards the cast to ArcObject below.
          if (cPillarArcInfo != null && cPillarArcInfo.getObject() instanceof ArcObject)
          {
              shiftObjectCoords(cPillarArcInfo, new Vec3(4.0, 4.0, 0.0));
              window.addObject(cPillarArcInfo, null);

              ArcObject cPillarArc = (ArcObject)cPillarArcInfo.getObject();
              meshTubeTest.addChild(new TestResult("Mesh Tube Test: CPillar conversion returns ArcObject.", true));

              // Check the geometry.
              MeshVertex[] verts = cPillarArc.getVertices();
              // The C-pillar conversion must give exactly 6 vertices, and the second round trip is
              // held to the same count.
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
              if (arcToMeshInfo != null)
              {
                  shiftObjectCoords(arcToMeshInfo, new Vec3(4.0, 4.0, 0.0));
                  window.addObject(arcToMeshInfo, null);

                  ObjectInfo cPillarTwoArcInfo = meshToRoundTube.getArcFromTubeMeshSync(theScene, arcToMeshInfo);
                  if (cPillarTwoArcInfo != null)
                  {
                      shiftObjectCoords(cPillarTwoArcInfo, new Vec3(4.0, 4.0, 0.0));
                      window.addObject(cPillarTwoArcInfo, null);

                      // If the second conversion is not an ArcObject, nothing is recorded and the
                      // overall result is left as it is.
                      if (cPillarTwoArcInfo.getObject() instanceof ArcObject)
                      {
                          ArcObject arcAssert = (ArcObject)cPillarTwoArcInfo.getObject();
                          // Count the verts.
                          MeshVertex[] verts2 = arcAssert.getVertices();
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
          if (hollowArcInfo != null && hollowArcInfo.getObject() instanceof ArcObject)
          {
              ArcObject hollowArc = (ArcObject) hollowArcInfo.getObject();
              meshTubeTest.addChild(new TestResult("Mesh Tube Test: Hollow tube conversion returns ArcObject.", true));

              double diameter = hollowArc.getTubeDiameter();
              double wall = hollowArc.getTubeWall();

              // The hollow tube's size is recovered from mesh geometry, so the checks allow 0.01:
              // a diameter of 2.009 passes and 2.011 fails.
              if (!isClose(diameter, 2.0, 0.01))
              {
                  meshTubeTest.addChild(new TestResult("Mesh Tube Test: Hollow tube conversion diameter failed.", false));
                  meshTubeTest.setPassed(false);
              } else {
                  meshTubeTest.addChild(new TestResult("Mesh Tube Test: Hollow tube conversion diameter pass.", true));
              }

              // The expected wall is 0.15 with the same 0.01 tolerance, so anything from 0.14 to
              // 0.16 passes.
              if (!isClose(wall, 0.15, 0.01))
              {
                  meshTubeTest.addChild(new TestResult("Mesh Tube Test: Hollow tube conversion wall thickness failed.", false));
                  meshTubeTest.setPassed(false);
              } else {
                  meshTubeTest.addChild(new TestResult("Mesh Tube Test: Hollow tube conversion wall thickness passed.", true));
              }

              // Continue the round trip: arc to mesh and back to arc.
              shiftObjectCoords(hollowArcInfo, new Vec3(3.0, 3.0, 0.0));
              window.addObject(hollowArcInfo, null);

              // The conversion runs on the arc after it has been shifted and added to the window.
              ObjectInfo hollowArcTwoInfo=rttm.getTubeGeometry(hollowArcInfo);
              if (hollowArcTwoInfo != null)
              {
                  shiftObjectCoords(hollowArcTwoInfo, new Vec3(3.0, 3.0, 0.0));
                  window.addObject(hollowArcTwoInfo, null);

                  ObjectInfo finalArcInfo=meshToRoundTube.getArcFromTubeMeshSync(theScene, hollowArcTwoInfo);
                  if (finalArcInfo != null)
                  {
                      shiftObjectCoords(finalArcInfo, new Vec3(3.0, 3.0, 0.0));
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
          if (notchedTubeInfo != null)
          {
              // Add mesh tube to scene.
              window.addObject(notchedTubeInfo, null);

              // Convert mesh tube to arc.
              ObjectInfo notchedArcInfo = meshToRoundTube.getArcFromTubeMeshSync(theScene, notchedTubeInfo);
              if (notchedArcInfo != null)
              {
                  shiftObjectCoords(notchedArcInfo, new Vec3(3.0, 0.0, 0.0));
                  window.addObject(notchedArcInfo, null);

                  // Check endpoint verts.
                  ArcObject notchedArc = (ArcObject)notchedArcInfo.getObject();
                  MeshVertex[] verts = notchedArc.getVertices();
                  // With fewer than two vertices, no length result is recorded for this step.
                  if (verts.length > 1)
                  {
                      // Compute the distance between vert 1 and vert 2.
                      Vec3 first = verts[0].r;
                      Vec3 second = verts[1].r;
                      double dist = first.distance(second);
                      System.out.println("dist "+dist);

                      // The first segment of the converted notched tube must be at least 1.0 long,
                      // and exactly 1.0 passes.
                      if (dist < 1.0)
                      {
                          meshTubeTest.addChild(new TestResult("Mesh Tube Test: Notched mesh tube to arc, length failed.", false));
                          meshTubeTest.setPassed(false);
                      } else {
                          meshTubeTest.addChild(new TestResult("Mesh Tube Test: Notched mesh tube to arc, length passed.", true));
                      }
                  }
              } else {
                  // A failed conversion here is only logged and does not change the test result.
                  System.out.println(" Notched arc failed. ");
              }
          }

          //
          // STEP 8
          //
          // Remove objects from selection.
          window.setSelection(-1);
          // The view and item lists are refreshed after all objects are added, so the saved scene
          // shows every stage.
          window.frameCurrentViewWithCamera();
          window.updateTree();
          window.updateImage();
          window.rebuildItemList();

          //
          // STEP 9
          //
          // Save the file so graphics can be tested.
          //
          String cubeTestFile = path + System.getProperty("file.separator") + "mesh_to_tube_test";
          // The output folder is created only when it does not exist yet.
          File dir = new File(cubeTestFile);
          if (!dir.exists())
          {
            dir.mkdirs();
          }

          // Save the scene.
          theScene.setName("Mesh_to_Tube_Test.ads");
          // The name and directory must be set before saveCommand so the scene is written into the
          // test folder.
          theScene.setDirectory(cubeTestFile);
          window.setTitle("Mesh_to_Tube_Test");
          // The scene is saved before the PDF exports run.
          window.saveCommand();

          //
          // STEP 10
          //
          // Export PDF.
          ExportTubeNotchPDF arcNotch=new ExportTubeNotchPDF(window);
          arcNotch.exportArcTubeNotchPDF();

          // Export PDF.
          ExportTubeBendPDF arcBend=new ExportTubeBendPDF(window);
          arcBend.exportArcTubeBendPDF();
        
        } finally {
          // Close the test window unless it is kept open for inspection.
          if (tests.shouldForceCloseTestWindows())
          {
            // This runs on the early returns and on exceptions too, so the window is closed
            // whenever forced closing is on.
            BrineTro.closeWindow(window);
          } else {
            text.append("Mesh Tube Test: Window left open for inspection (close it manually).\n");
          }
        }

        return meshTubeTest;
    }

    // TODO: Put this in Test common.
    public boolean isClose(double a, double b, double tol)
    { 
      // The bound is inclusive and the sign of tol is ignored, so isClose(2.005, 2.0, 0.01) and
      // isClose(2.005, 2.0, -0.01) both pass, while isClose(2.02, 2.0, 0.01) fails.
      return Math.abs(a - b) <= Math.abs(tol);
    }

    /**
     * Move object associated with the info so tests with multiple objects generated
     * are inspectable side-by-side instead of overlapping.
     **/
    private void shiftObjectCoords(ObjectInfo info, Vec3 offset)
    { 
      // Null inputs are ignored, so a conversion that returned null can be passed without a check.
      if (info == null || offset == null) return;
      // The offset is applied to a duplicate, which is then stored with setCoords instead of
      // editing getCoords() directly.
      CoordinateSystem shifted = info.getCoords().duplicate();
      // origin.add changes the vector in place, so it is applied to a new Vec3 built from the
      // duplicate's origin rather than to the vector getOrigin returns.
      Vec3 origin = new Vec3(shifted.getOrigin());
      origin.add(offset);
      shifted.setOrigin(origin);
      info.setCoords(shifted);
    }
}
