/*
 * Builds a scene holding one round arc tube with two right-angle corners and cuts notches at its
 * ends. It then adds bend markers and an attachment to the tube. It checks the tube's segment
 * angles, the shape and position of the first end notch, and the order of the exported unrolled
 * notches. It also checks that the notch and bend gcode files exist and that the notch file has
 * the expected header, and it writes the PDFs. Every check adds a child TestResult and a line to
 * the text log. The window is closed or left open in the finally block, following the Tests
 * setting.
 */
package brinetro.tests;

import brinetro.ADSWindow;
import brinetro.BrineTro;
import brinetro.ExportTubeBendGCode;
import brinetro.ExportTubeBendPDF;
import brinetro.ExportTubeNotchGCode;
import brinetro.ExportTubeNotchPDF;
import brinetro.Scene;
import brinetro.UndoRecord;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Attachment;
import brinetro.object.MeshVertex;
import brinetro.object.ObjectInfo;
import brinetro.object.ToolPath;
import brinetro.ui.ProgressDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;

/**
 * Regression test for round tube notches and bend markers.
 * Uses a polyline with two 90° corners.
 */
public class RoundTubeBendTest {

   private static final boolean KEEP_WINDOW_OPEN_FOR_INSPECTION = true; // not used; closing handled by tests.shouldForceCloseTestWindows()

   /**
    * Most failed checks add a false child and clear the overall pass flag, then keep going so that
    * later checks still report. Only a failed arc creation returns early. The path argument is the
    * base folder that all exports go under.
    */
   public TestResult run(Tests tests, String path, StringBuilder text) throws Exception {
      TestResult roundTubeBendTest = new TestResult("Round Tube Bend Test", true);
      ADSWindow fr = tests.newWindow();
      Scene theScene = fr.getScene();
      try {
         //Add arc object
         Vec3[] arcTubeVerts = {new Vec3(-10, 10, 0), new Vec3(-10, -4, 0), new Vec3(10, -4, 0), new Vec3(10, 20, 0)};
         ObjectInfo arc = tests.addArcTubeToScene(fr, arcTubeVerts, 1.75, 0.095, "RoundTubeBend_1");

         // An early return here still passes through the finally block, so the window is still
         // closed or kept open as configured.
         if (arc == null || arc.getObject() == null) {
            text.append("Round Tube Bend: Failed (arc not created)\n");
            roundTubeBendTest.addChild(new TestResult("Round Tube Bend Test: Arc Object Creation.", false));
            roundTubeBendTest.setPassed(false);
            return roundTubeBendTest;
         }

         text.append("Round Tube Bend: Arc Created Success\n");
         roundTubeBendTest.addChild(new TestResult("Round Tube Bend Test: Arc Object Creation.", true));

         //Shift
         CoordinateSystem arcCS = new CoordinateSystem();
         // The first-notch check later maps arcTubeVerts[0] through this same coordinate system,
         // so its expected point includes the (1.5, 0, -5) shift.
         arcCS.setOrigin(new Vec3(1.5, 0, -5));
         arc.setCoords(arcCS);
         
         //Create bend markers and notches
         ArcObject roundTube = (ArcObject)(arc.getObject());
         double roundTubeDiameter = roundTube.getTubeDiameter();

         fr.frameCurrentViewWithCamera();
         // The notch and bend-marker commands act on the current selection, so the last scene
         // object, taken to be the arc just added, must be selected before they run.
         int arc1Index = fr.getScene().getNumObjects()-1;
         fr.setSelection(arc1Index);
         fr.notchTubeEndsOuterCommand();
         fr.addBendMarkersCommand();


         //Add attachment to the arc
         Attachment attach = new Attachment();
         // The attachment sits 3.0 along its anchor arc. The parent/child links are set both ways
         // before reloadAttachmentLocation so that the location can be worked out from the anchor.
         attach.setAnchorObjectId(arc.getId());
         attach.setAnchorOffsetDistance(3.0);
         attach.setScene(fr.getScene());
         ObjectInfo attachInfo = new ObjectInfo(attach, new CoordinateSystem(), "Attachment");
         attach.setObjectInfo(attachInfo);
         UndoRecord undo = new UndoRecord(fr, false);
         fr.addObjectFast(attachInfo, undo);
         arc.addChild(attachInfo, 0);
         attachInfo.setParent(arc);
         attach.reloadAttachmentLocation();
         fr.updateTree();
         fr.updateImage();
         fr.rebuildItemList();


         //Get info about the arc
         Vector<Double> arcSegLengthsNonSpringbackCompensated = roundTube.getArcSegmentLength(false, false);
         Vector<Double> arcSegLengths = roundTube.getArcSegmentLength(true, false);         
         Vector<Double> arcSegOffsets = roundTube.getArcSegmentStraightOffsets(true, false);
         Vector<Double> segRotationAngles = roundTube.getSegmentRotationAngles(arc);
         Vector<Double> segBendAngles = roundTube.getSegmentBendAngles();

         //Rotation angle
         for (int i=0; i<segRotationAngles.size(); i++) {
            // Each segment rotation angle must be within 0.01 of 90 degrees, which matches the
            // square corners of the vertex list.
            if (isClose(segRotationAngles.elementAt(i), 90, 0.01) == false) {
               text.append("Round Tube Bend: Error: tube bend angle is incorrect.");
               System.out.println("Error: tube bend angle is incorrect. ");
               roundTubeBendTest.addChild(new TestResult("Round Tube Bend Test: Tube bend angle is incorrect.", false));
               roundTubeBendTest.setPassed(false);
            }
         }

         //Bend angle
         for (int i=0; i<segBendAngles.size(); i++) {
            // Bend angles are compared in radians: 1.5707 is about π/2. A value of 1.5708 differs
            // by 0.0001 and passes the 0.01 tolerance.
            if (isClose(segBendAngles.elementAt(i), 1.5707, 0.01) == false) {
               text.append("Round Tube Bend: Error: tube rotation angle is incorrect.");
               System.out.println("Error: tube bend rotation is incorrect. ");
               roundTubeBendTest.addChild(new TestResult("Round Tube Bend Test: Tube rotation angle is incorrect.", false));
               roundTubeBendTest.setPassed(false);
            }
         }


         // Check first notch
         ObjectInfo [] arcChildren = arc.getChildren();
         for (int i=0; i<arcChildren.length; i++) {
            ObjectInfo childInfo = arcChildren[i];
            // The first end notch is found by its exact child name. A renamed notch would make
            // this check pass silently, because nothing here is then tested.
            if (childInfo.getObject() instanceof ToolPath  &&  childInfo.getName().equals("Notch 0 32")) {
               System.out.println(" found first notch");
               Vec3 firstArcPoint = new Vec3( arcTubeVerts[0] );
               // The first polyline vertex is taken into the same frame as the notch vertices by
               // applying the arc's local-to-world transform.
               Mat4 mat4 = arcCS.duplicate().fromLocal();
               mat4.transform(firstArcPoint);

               ToolPath firstNotchEnd = (ToolPath) (childInfo.getObject());
               MeshVertex [] notchVerts = firstNotchEnd.getVertices();
               boolean allNotchVertsCorrectDistFromArcPoint = true;
               boolean allNotchVertsCorrectAngleInCircle = true;

               //check distance between notch end points and correct arc point
               for (int j=0; j<notchVerts.length; j++) {
                  // A notch that wraps the tube end should have every vertex one tube radius,
                  // diameter / 2, from that end point.
                  double distToArcPoint = firstArcPoint.distance( notchVerts[j].r );
                  if (isClose(distToArcPoint, roundTubeDiameter/2.0, 0.01) == false) {
                     text.append("Round Tube Bend: Error: first notch end is in the wrong location.");
                     System.out.println(" Error ");
                     roundTubeBendTest.addChild(new TestResult("Round Tube Bend: Error: first notch end is in the wrong location.", false));
                     roundTubeBendTest.setPassed(false);
                  }
               }

               //check notch angle
               double prevAngle = -1.0;
               // Roundness is checked through the turning angle at each middle point of three
               // consecutive vertices, 180 minus the angle at b. Evenly spaced points on a circle
               // all turn by the same amount, for example 360/N degrees for N points. prevAngle
               // starts at -1, so the first triple only sets the reference value.
               for (int j=2; j<notchVerts.length; j++) {
                  Vec3 a = new Vec3(notchVerts[j-2].r);
                  Vec3 b = new Vec3(notchVerts[j-1].r);
                  Vec3 c = new Vec3(notchVerts[j].r);

                  double angle = 180.0 - Vec3.getAngle(a, b, c);
                  if (prevAngle > 0  &&  !isClose( angle, prevAngle, 0.01)) {
                     text.append("Round Tube Bend: Error: first notch end is not round.\n");
                     System.out.println(" Error ");
                     roundTubeBendTest.addChild(new TestResult("Round Tube Bend: Error: first notch end is not round.", false));
                     roundTubeBendTest.setPassed(false);
                  }
                  prevAngle = angle;                  
               }
            }
            if (childInfo.getObject() instanceof ToolPath  &&  childInfo.getName().equals("Notch 1 32")) {
            }
         }


         // The scene is saved under path/round_tube_bend_test with the name Round_Tube_Bend_Test
         // before exporting. The exporters then place their output in a Round_Tube_Bend_Test
         // subfolder, and the notch gcode header is expected to carry this file name.
         String roundTubeBendFolder = path + System.getProperty("file.separator")+ "round_tube_bend_test";
         File d = new File(roundTubeBendFolder);
         if (!d.exists()) d.mkdirs();
         theScene.setName("Round_Tube_Bend_Test.ads");
         theScene.setDirectory(roundTubeBendFolder);
         fr.setTitle("Round_Tube_Bend_Test");
         fr.saveCommand();


          // ---------- Notch-test ----------
          //Test round tube gcode exports for notches.
          ExportTubeNotchGCode exportTubeNotchGCode = new ExportTubeNotchGCode(fr);
          ProgressDialog progress = new ProgressDialog("Processing");
          progress.start();
          // The result maps each tube ObjectInfo to its unrolled notches. The loop below assumes
          // that list is in order along the tube.
          HashMap<ObjectInfo, Vector<ExportTubeNotchGCode.UnrolledNotch>>  exportStruct = exportTubeNotchGCode.exportArcTubeGCode(5.5, true, -1, progress);
          progress.close();
          
          for (ObjectInfo key : exportStruct.keySet()) {
             if (key != null) {
                Vector<ExportTubeNotchGCode.UnrolledNotch> unrolledNotchList = exportStruct.get(key);

                //make sure notches are in increasing order along the tube
                double prevNotchXValue = -1.0;
                for (int n=0; n<unrolledNotchList.size(); n++) {
                   ExportTubeNotchGCode.UnrolledNotch exportedNotch = unrolledNotchList.elementAt(n);
                   ObjectInfo currUnrolledNotch = exportedNotch.notch;
                   // The notch center is the plain average of its unrolled points. With no points,
                   // the sum is left undivided.
                   Vec3 notchCenter = new Vec3();
                   for (int p=0; p<exportedNotch.points.size(); p++)
                      notchCenter.add(exportedNotch.points.elementAt(p));
                   if (exportedNotch.points.size() > 0)
                      notchCenter.divideBy(exportedNotch.points.size());
                   System.out.println(" round bend tube: export gcode notchCenter: " + notchCenter + " object: " + currUnrolledNotch.getName());


                   if (n==0) {
                      System.out.println("  -> gcode first notch: " + currUnrolledNotch.getName());
                   }
                   
                   //check second notch is at correct location
                   if (n==1) {  
                      // The second unrolled notch should sit at x equal to the sum of the first
                      // two springback-compensated segment lengths, within 0.01.
                      double arcOffsetLength = arcSegLengths.elementAt(0)+arcSegLengths.elementAt(1);
                      double arcOffsetLengthNonCompensated = arcSegLengthsNonSpringbackCompensated.elementAt(0)+arcSegLengthsNonSpringbackCompensated.elementAt(1);
                      double offset = arcSegOffsets.elementAt(1);
                      if (isClose(notchCenter.x, arcOffsetLength, 0.01) == false) {
                         System.out.println("Error: First bend marker is at wrong location. ");
                         text.append("Round Tube Bend: Error: First bend marker is at wrong location.");
                         roundTubeBendTest.addChild(new TestResult("Round Tube Bend: Error: First bend marker is at wrong location.", false));
                         roundTubeBendTest.setPassed(false);
                      }
                   }
                   // This branch only prints the third entry's position next to a summed length
                   // and the segment offsets for diagnosis. It compares nothing.
                   if (n==3) {
                      System.out.println("  -> gcode third notch: " + currUnrolledNotch.getName());
                      double arcOffsetLength = arcSegLengths.elementAt(0)+arcSegLengths.elementAt(1)+arcSegLengths.elementAt(2)+arcSegLengths.elementAt(3)+arcSegLengths.elementAt(4);
                      for (int i=0; i<arcSegOffsets.size(); i++)
                         System.out.println("      " + i + " : " + arcSegOffsets.elementAt(i));
                      double offset = arcSegOffsets.elementAt(2);
                      System.out.println("  third notch  actual: " + notchCenter.x + "  arcOffsetLength (expected test): " + arcOffsetLength + " offset: " + offset);
                   }




                   // Notch centers must not decrease in x. Because prevNotchXValue starts at -1,
                   // the first notch fails only if its center x is below -1.
                   if (notchCenter.x < prevNotchXValue) {
                      text.append("Round Tube Bend: ArcTube Notch GCode Export #1: Notch order issue: " + currUnrolledNotch.getName() + " notch: " + currUnrolledNotch.getName() + "\n");
                      roundTubeBendTest.addChild(new TestResult("Round Tube Bend: ArcTube Notch GCode Export #1: Notch order issue: " + currUnrolledNotch.getName() + " notch: " + currUnrolledNotch.getName(), false));
                      roundTubeBendTest.setPassed(false);
                   }
                   prevNotchXValue = notchCenter.x;
                }
             }
          }


         //Export tube notch and bend files
         new ExportTubeBendGCode(fr, true);
         fr.exportArcTubeNotchPDF();
         fr.exportArcTubeBendPDF();

         // ---------- Export tubenotch GCode Success ----------
         String notchGCodeFile = roundTubeBendFolder + System.getProperty("file.separator") + "Round_Tube_Bend_Test" + System.getProperty("file.separator") +"tubenotches" + System.getProperty("file.separator") +"parts" + System.getProperty("file.separator") + "RoundTubeBend_1.gcode";
         File  notchGcodeFile = new File(notchGCodeFile);
         if (notchGcodeFile.exists())
         {
            text.append("Round Tube Bend: ArcTube Notch GCode Export #1: Success\n");
         } else {
            text.append("Round Tube Bend: ArcTube Notch GCode Export #1: Failed\n");
            roundTubeBendTest.addChild(new TestResult("Round Tube Bend: ArcTube Notch GCode Export #1: Failed", false));
            roundTubeBendTest.setPassed(false);
         }

         System.out.println(" notch gcode file: " + notchGCodeFile);
        
         String notchGCodeContents = "";
         if (notchGcodeFile.exists()) {
            notchGCodeContents = new String(java.nio.file.Files.readAllBytes(notchGcodeFile.toPath()),StandardCharsets.UTF_8);
            // The gcode header is expected to name the scene file set before saving.
            String expectedNotchString  = "; File Name: Round_Tube_Bend_Test.ads";
            if (notchGCodeContents.contains(expectedNotchString) ) {
               roundTubeBendTest.addChild(new TestResult("Round Tube Bend: ArcTube Notch GCode content check.", true));
            } else {
               roundTubeBendTest.addChild(new TestResult("Round Tube Bend: ArcTube Notch GCode content check: Missing expected content.", false));
               roundTubeBendTest.setPassed(false);
            }
         }


         // ---------- Export tubebend GCode Success ----------
         String bendGCodeFile = roundTubeBendFolder + System.getProperty("file.separator") + "Round_Tube_Bend_Test" + System.getProperty("file.separator") +"tubebends" + System.getProperty("file.separator") +"parts" + System.getProperty("file.separator") + "RoundTubeBend_1.gcode";
         File  bendGcodeFile = new File(bendGCodeFile);
         if (bendGcodeFile.exists())
         {
            text.append("Round Tube Bend: ArcTube Bend GCode Export #1: Success\n");
         } else {
            text.append("Round Tube Bend: ArcTube Bend GCode Export #1: Failed\n");
            roundTubeBendTest.addChild(new TestResult("Round Tube Bend: ArcTube Bend GCode Export #1: Failed", false));
            roundTubeBendTest.setPassed(false);
         }


         // Generate the tube notch and tube bend PDFs.
         ExportTubeNotchPDF arcNotch = new ExportTubeNotchPDF(fr);
         arcNotch.exportArcTubeNotchPDF();
         ExportTubeBendPDF arcBend = new ExportTubeBendPDF(fr);
         arcBend.exportArcTubeBendPDF();


      } finally {
         //Auto-close can be disabled in Tests (shouldForceCloseTestWindows).
         if (tests.shouldForceCloseTestWindows() == false) {
            text.append("Round Tube Bend: Window left open for inspection (close it manually).\n");
         } else {
            BrineTro.closeWindow(fr);
         }
      }
      return roundTubeBendTest;
   }


   //Check if two values are within a tolerance
   public boolean isClose(double a, double b, double tol) {
      // The bound is inclusive and uses the absolute tolerance, so a negative tol acts like a
      // positive one. For example, isClose(1.5708, 1.5707, 0.01) is true.
      return Math.abs(a-b) <= Math.abs(tol);
   }
}
