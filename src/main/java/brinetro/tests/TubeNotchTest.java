/*
 * Builds a scene of arc tubes through window commands, then notches their ends and crossings, adds
 * tabs and merges notches. It compares the resulting tool-path vertices with stored coordinates,
 * saves the scene, exports notch G-code and PDFs, and checks both the unrolled notch order and
 * that one G-code file exists. Everything runs from run in a fixed order, because each step reads
 * the newest scene object by index or acts on the current window selection. The private helpers do
 * the geometry: projected path area, bounding extents and nearest-vertex matching within a
 * tolerance. Failures are collected both as child results and as text appended to the caller's
 * builder.
 */
package brinetro.tests;

import brinetro.ADSWindow;
import brinetro.BrineTro;
import brinetro.ExportTubeBendGCode;
import brinetro.ExportTubeNotchGCode;
import brinetro.NotchIntersections;
import brinetro.Scene;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.ToolPath;
import brinetro.ui.ProgressDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

/**
 * Holds no state, so one instance can run the test any number of times; each call to run builds
 * its own window and scene.
 */
public class TubeNotchTest {

	/**
	 * Nothing to set up; all working state lives in locals inside run.
	 */
	public TubeNotchTest() {
	}

	/**
	 * Returns one parent result whose children record each check. Any exception thrown by the
	 * window, notching or export calls leaves this method after the finally block, so the caller
	 * gets no partial result in that case.
	 */
	public TestResult run(Tests tests, String theTestDir, StringBuilder theResultsText) throws Exception {
		// Starts as passed. The branches that append failure text also clear this flag explicitly,
		// so a failure in those branches fails the whole test, not only the child.
		TestResult aTubeNotchExportTest = new TestResult("Tube Notch Export Test", true);
		
		ADSWindow CURRENT_WINDOW = tests.newWindow();
		// The finally block below closes the window only when the test harness asks for it, so a
		// failing run can leave the window open for inspection.
		try {
		Scene theScene = CURRENT_WINDOW.getScene();
		
		/***** TUBE TEST FOR NOTCHING/UNROLLING TESTS *****/
		ObjectInfo group1 = tests.addFolderToScene(CURRENT_WINDOW, "Group 1");
		ObjectInfo group2 = tests.addFolderToScene(CURRENT_WINDOW, "Group 2");
		tests.addFolderToScene(CURRENT_WINDOW, "Group 3");
		
		// Add arc tube
		ObjectInfo arcTube1 = tests.addArcTubeToScene(CURRENT_WINDOW, 
				new Vec3[] {new Vec3(-8, 0, 0), new Vec3(5, 0, 0), new Vec3(10, -5, 0)}, 1.75, 0.095, "Arc_1");
		// Both the folder's child list and the tube's parent link are set, so the tree holds the
		// relationship from both sides.
		group1.addChild(arcTube1, 0);
		arcTube1.setParent(group1);
		
		// Notch arc 1 ends and add bend markers
		int arcTube1Index = CURRENT_WINDOW.getScene().getNumObjects() - 1;
		// The index assumes the tube just added is the last scene object. The window commands
		// below act on the current selection, so the selection must be set before they run.
		CURRENT_WINDOW.setSelection(arcTube1Index);
		CURRENT_WINDOW.showInList();
		// Runs the same commands a user would: notch both tube ends, then engrave bend markers on
		// the selected tube.
		CURRENT_WINDOW.notchTubeEndsOuterCommand();
		CURRENT_WINDOW.addBendMarkerEngraveCommand();
		
		// Add arc tube
		ObjectInfo arcTube2 = tests.addArcTubeToScene(CURRENT_WINDOW, 
				new Vec3[] {new Vec3(-2, 0, 0), new Vec3(-5, 5, 0)}, 1.75, 0.095, "Arc_2");
		group1.addChild(arcTube2, 1);
		arcTube2.setParent(group1);
		
		// Notch arc 2 ends
		int arcTube2Index = CURRENT_WINDOW.getScene().getNumObjects() - 1;
		CURRENT_WINDOW.setSelection(arcTube2Index);
		CURRENT_WINDOW.showInList();
		// The second tube overlaps the first, which gives the intersection notching below a
		// crossing to cut.
		CURRENT_WINDOW.notchTubeEndsOuterCommand();
		
		// Notch tubes
		NotchIntersections aNotch = new NotchIntersections(CURRENT_WINDOW.getScene(), CURRENT_WINDOW);
		// Blocking mode is turned on before notching because the very next lines read the newly
		// created scene objects.
		aNotch.setBlocking(true);
		aNotch.notchSelectedIntersections(CURRENT_WINDOW.getScene(), true, false);
		
		// Get cope path info:
		int arcTube2CopeIndex = CURRENT_WINDOW.getScene().getNumObjects() - 1;
		CURRENT_WINDOW.setSelection(arcTube2CopeIndex);
		// The returned vector is reused later for each tube's tabs, and the loop index i selects
		// which expected slot table applies.
		Vector<ObjectInfo> tabs = aNotch.addTabsToNotchImproved(CURRENT_WINDOW.getScene(), -1);		
		
		// Check cope notch verts
		ObjectInfo sptcnTab = (ObjectInfo) CURRENT_WINDOW.getScene().getObjects().elementAt(arcTube2CopeIndex);
		// If the last object is not a ToolPath, this cast throws and ends the test through the
		// finally block.
		ToolPath tabToolPath = (ToolPath) sptcnTab.getObject();		
		Vec3 tubeNotchVertPositions[] = tabToolPath.getVertexPositions();
		
		StringBuilder missingCopeNotchVerts = new StringBuilder();
		// The tolerance of 0.002 is a distance in scene units. Each expected vertex needs some
		// actual vertex within it, so extra actual vertices and any difference in vertex order
		// still pass.
		boolean copeNotchVertsOk = slotContainsExpectedVerts(tubeNotchVertPositions, getExpectedCopeNotchVerts(), 0.002, missingCopeNotchVerts);
		
		// Compare verts to expected
		aTubeNotchExportTest.addChild(Tests.assertCondition("ArcTube Cope Notch Profile Verts", copeNotchVertsOk));
		if (!copeNotchVertsOk) {
			theResultsText.append("ArcTube Cope Notch Profile missing expected verts:\n");
			theResultsText.append(missingCopeNotchVerts.toString());	
			aTubeNotchExportTest.setPassed(false);
		}
		
		// Objects that are not ToolPaths are skipped. Only slots 0 and 1 have stored vertices, so
		// any later tab only gets the area check.
		for (int i = 0; i < tabs.size(); i++) {
			ObjectInfo tabInfo = tabs.elementAt(i);
			if (tabInfo.getObject() instanceof ToolPath) {
				ToolPath sptcnTP = (ToolPath) tabInfo.getObject();
				Vec3 slotNotchVerts[] = sptcnTP.getVertexPositions();
				// The area is measured on the plane that best fits the slot outline, so a slot
				// lying on a tilted face still gives a meaningful size.
				double slotNotchArea = calculateClosedPathArea(slotNotchVerts);
				calculateBoundsSize(slotNotchVerts);
				
				// The threshold rejects slots that are degenerate or almost closed. For example, a
				// 0.2 by 0.3 outline has area 0.06 and passes, while a 0.1 by 0.3 outline has 0.03
				// and fails.
				boolean slotNotchOk = slotNotchArea > 0.04;
				aTubeNotchExportTest.addChild(Tests.assertCondition("ArcTube Notch Slot Area", slotNotchOk));
				
				// Compare verts to expected
				Vec3[] expectedSlotVerts = getExpectedSlotVerts(i);
				// An empty expected array means there is no vertex table for this slot index, so
				// the vertex comparison is skipped.
				if (expectedSlotVerts.length > 0) {
					StringBuilder missingSlotVerts = new StringBuilder();
					boolean slotVertsOk = slotContainsExpectedVerts(
							slotNotchVerts,
							expectedSlotVerts,
							0.002,
							missingSlotVerts);
					aTubeNotchExportTest.addChild(Tests.assertCondition(
							"ArcTube Notch Slot " + i + " Verts",
							slotVertsOk));
					if (!slotVertsOk) {
						theResultsText.append("ArcTube Notch Slot " + i + " missing expected verts:\n");
						theResultsText.append(missingSlotVerts.toString());
						aTubeNotchExportTest.setPassed(false);
					}
				}
			}
		}
		
		// Add tube 3 crossing tube 1
		ObjectInfo arcTube3 = tests.addArcTubeToScene(CURRENT_WINDOW, 
				new Vec3[] {new Vec3(1, 0, 0), new Vec3(1, -5, 0)}, 1.75, 0.095, "Arc_3");
		group1.addChild(arcTube3, 0);
		arcTube3.setParent(group1);
		
		// Notch tube 3 (with single-sided notch)
		int arcTube3Index = CURRENT_WINDOW.getScene().getNumObjects() - 1;
		// Ends are notched through the NotchIntersections instance directly rather than through a
		// window command, so this path does not depend on the selection.
		aNotch.notchEnds(CURRENT_WINDOW.getScene(), true, arcTube3, null);
		
		// Notch intersections of tube 3
		CURRENT_WINDOW.setSelection(arcTube3Index);
		aNotch.notchSelectedIntersections(CURRENT_WINDOW.getScene(), true, false);
		
		// As with the second tube, the cope path is assumed to be the newest scene object after
		// notching.
		int arcTube3CopeIndex = CURRENT_WINDOW.getScene().getNumObjects() - 1;
		CURRENT_WINDOW.setSelection(arcTube3CopeIndex);
		tabs = aNotch.addTabsToNotchImproved(CURRENT_WINDOW.getScene(), -1);
		for (int i = 0; i < tabs.size(); i++) {
			ObjectInfo tabInfo = tabs.elementAt(i);
			if (tabInfo.getObject() instanceof ToolPath) {
				ToolPath sptcnTP = (ToolPath) tabInfo.getObject();
				Vec3 slotNotchVerts[] = sptcnTP.getVertexPositions();
				
				// Uses the tube-3 table, whose slot coordinates lie on the negative-Y side of the
				// tube, unlike the table for the first tube.
				Vec3[] expectedSlotVerts = getExpectedArc3SlotVerts(i);  
				if (expectedSlotVerts.length > 0) {
					StringBuilder missingArc3SlotVerts = new StringBuilder();
					boolean slotVertsOk = slotContainsExpectedVerts(
							slotNotchVerts,
							expectedSlotVerts,
							0.002,
							missingArc3SlotVerts);
					aTubeNotchExportTest.addChild(Tests.assertCondition(
							"ArcTube Arc_3 Slot " + i + " Verts",
							slotVertsOk));
					if (!slotVertsOk) {
						theResultsText.append("ArcTube Arc_3 Slot " + i + " missing expected verts:\n");
						theResultsText.append(missingArc3SlotVerts.toString());
						aTubeNotchExportTest.setPassed(false);
					}
				}			
			}
		}
		
		// Add tube 99 crossing tube 1
		ObjectInfo arcTube99 = tests.addArcTubeToScene(CURRENT_WINDOW, 
				new Vec3[] {new Vec3(-4, 0, 0), new Vec3(-8, -4, 0)}, 1.75, 0.095, "Arc_99");
		group1.addChild(arcTube99, 0);
		// The index is taken before notchEnds runs, so it still refers to the tube itself when the
		// tube is selected below.
		int arcTube99Index = CURRENT_WINDOW.getScene().getNumObjects() - 1;
		
		// Notch arctube99 - single-sided
		aNotch.notchEnds(CURRENT_WINDOW.getScene(), true, arcTube99, null);
		
		CURRENT_WINDOW.setSelection(arcTube99Index);
		// Crossing tube 1 at a different station gives a second pair of slots, which is checked
		// against its own expected table.
		aNotch.notchSelectedIntersections(CURRENT_WINDOW.getScene(), true, false);
		
		int arcTube99CopeIndex = CURRENT_WINDOW.getScene().getNumObjects() - 1;
		CURRENT_WINDOW.setSelection(arcTube99CopeIndex);
		tabs = aNotch.addTabsToNotchImproved(CURRENT_WINDOW.getScene(), -1);
		for (int i = 0; i < tabs.size(); i++) {
			ObjectInfo tabInfo = tabs.elementAt(i);
			if (tabInfo.getObject() instanceof ToolPath) {
				ToolPath sptcnTP = (ToolPath) tabInfo.getObject();
				Vec3 slotNotchVerts[] = sptcnTP.getVertexPositions();
				
				// Stored vertices exist only for slot indices 0 and 1; other tabs pass through
				// without a check.
				Vec3[] expectedSlotVerts = getExpectedArc99SlotVerts(i);
				if (expectedSlotVerts.length > 0) {
					StringBuilder missingArc99SlotVerts = new StringBuilder();
					boolean slotVertsOk = slotContainsExpectedVerts(
							slotNotchVerts,
							expectedSlotVerts,
							0.002,
							missingArc99SlotVerts);
					aTubeNotchExportTest.addChild(Tests.assertCondition(
							"ArcTube Arc_99 Slot " + i + " Verts",
							slotVertsOk));
					if (!slotVertsOk) {
						theResultsText.append("ArcTube Arc_99 Slot " + i + " missing expected verts:\n");
						theResultsText.append(missingArc99SlotVerts.toString());
						aTubeNotchExportTest.setPassed(false);
					}
				}			
			}
		}
		//Add tube for second level layer test
		ObjectInfo arcTube4 = tests.addArcTubeToScene(CURRENT_WINDOW, 
				new Vec3[] {new Vec3(-3.25, 5, -5), new Vec3(3.25, 5, -5)}, 1.75, 0.095, "Arc_4");
		// This tube goes into the second folder, so notching is also exercised on a folder that is
		// not the first in the scene.
		group2.addChild(arcTube4, 0);
		arcTube4.setParent(group2);
		
		// Notch tube 4 test
		aNotch.notchEnds(CURRENT_WINDOW.getScene(), true, arcTube4, null);

		// Tube notch merge test
		ObjectInfo tube5 = tests.addArcTubeToScene(CURRENT_WINDOW, 
				new Vec3[] {new Vec3(-4.05, 9, -5), new Vec3(-0.05, 5, -5)}, 1.75, 0.095, "Arc_5");
		
		group2.addChild(tube5, 0);
		tube5.setParent(group2);
		
		ObjectInfo tube6 = tests.addArcTubeToScene(CURRENT_WINDOW, 
				new Vec3[] {new Vec3(4.05, 9, -5), new Vec3(0.05, 5, -5)}, 1.75, 0.095, "Arc_6");
		
		group2.addChild(tube6, 0);
		tube6.setParent(group2);
		
		// This call selects the tube by its object rather than by index, because tubes added later
		// would shift index-based picks.
		CURRENT_WINDOW.setSelection(tube5);
		aNotch.notchSelectedIntersections(CURRENT_WINDOW.getScene(), true, false);
		
		// Merge tube 5 notches (select notches)
		CURRENT_WINDOW.setSelection(tube5.getChildren());
		// This second NotchIntersections instance is reused for both merges. Only the selection
		// changes between them.
		NotchIntersections notchIntersect = new NotchIntersections(CURRENT_WINDOW.getScene(), CURRENT_WINDOW);
		ObjectInfo tabMerge5 = notchIntersect.mergeIntersectingNotches();
		aTubeNotchExportTest.addChild(Tests.assertCondition("ArcTube Tube5 Notches Merged", tabMerge5 != null));
		
		// Merge tube 6 notches (select notches)
		CURRENT_WINDOW.setSelection(tube6);
		aNotch.notchSelectedIntersections(CURRENT_WINDOW.getScene(), true, false);
		CURRENT_WINDOW.setSelection(tube6.getChildren());
		
		// The selection was moved to tube 6's children on the line above, so this merge acts on
		// tube 6's notches only.
		ObjectInfo tabMerge6 = notchIntersect.mergeIntersectingNotches();
		aTubeNotchExportTest.addChild(Tests.assertCondition("ArcTube Tube6 Notches Merged", tabMerge6 != null));
		
		// End notching for tubes 5 and 6 runs after their intersection notches have been merged,
		// using the longer overload.
		aNotch.notchEnds(CURRENT_WINDOW.getScene(), true, tube5, null, true, false);
		aNotch.notchEnds(CURRENT_WINDOW.getScene(), true, tube6, null, true, false);
		
		// Test for unrolling notches in the order that they occur
		
		ObjectInfo arcTube8 = tests.addArcTubeToScene(CURRENT_WINDOW, 
				new Vec3[] {new Vec3(8, 0, 0), new Vec3(13, 0, 0), new Vec3(18, -5, 0)}, 1.75, 0.095, "Arc_3_1");
		group1.addChild(arcTube8, 0);
		arcTube8.setParent(group1);
		// This index is not used again; the tube is selected by its object on the line below.
		int arcTube8Index = CURRENT_WINDOW.getScene().getNumObjects() - 1;
		
		// Select arctube 8
		CURRENT_WINDOW.setSelection(arcTube8);
		
		CURRENT_WINDOW.showInList();
		// The same outer-end notch and bend-marker commands as the first tube, on a copy shifted
		// 16 units along X, so the export holds notches at several positions along the tube.
		CURRENT_WINDOW.notchTubeEndsOuterCommand();
		CURRENT_WINDOW.addBendMarkerEngraveCommand();
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////
		//////////////////// UNROLLING ORDER TEST ///////////////////////////////////////////////
		//////////////////////////////////////////////////////////////////////////////////////////////////////
		// Clear the selection and frame the view
		CURRENT_WINDOW.setSelection(-1); // None
		// The view is framed and the tree and item list are refreshed before saving, so the saved
		// scene and the later PDF exports reflect every object added above.
		CURRENT_WINDOW.frameCurrentViewWithCamera(); 
		CURRENT_WINDOW.updateTree();
		CURRENT_WINDOW.updateImage();   
		CURRENT_WINDOW.rebuildItemList();
		
		// SAVE
		String tubeNotchFolder = theTestDir + System.getProperty("file.separator") + "tube_notch";
		// Uses mkdirs so that missing parent folders are created too. The test directory is joined
		// with the platform file separator.
		File d = new File(tubeNotchFolder);
		if (!d.exists()) {
			d.mkdirs();
		}
		theScene.setName("Tube_Notch_Test.ads");
		// The name and directory decide where saveScene writes the scene and, judging by the path
		// checked below, where the exports place their folder.
		theScene.setDirectory(tubeNotchFolder);
		CURRENT_WINDOW.setTitle("Tube_Notch_Test");
		BrineTro.saveScene(theScene, CURRENT_WINDOW); 
		
		//_____________________EXPORT GCODE_____________________________
		ExportTubeNotchGCode exportTubeNotchGCode = new ExportTubeNotchGCode(CURRENT_WINDOW);
		ProgressDialog progStatus = new ProgressDialog("Processing");
		// The dialog is started before the export and passed into it, then closed once the export
		// returns.
		progStatus.start();
		
		// Get the generated gcode info
		HashMap<ObjectInfo, Vector<ExportTubeNotchGCode.UnrolledNotch>> exportStruct = 
				exportTubeNotchGCode.exportArcTubeGCode(5.5, true, -1, progStatus);
		
		progStatus.close();
		// Tubes without notches may not appear among the keys. A null key is skipped.
		for (ObjectInfo tubeOI: exportStruct.keySet()) {
			if (tubeOI != null) {
				Vector<ExportTubeNotchGCode.UnrolledNotch> unrolledNotchList = exportStruct.get(tubeOI);
				// Starting from -1 means a first notch whose average X is below -1 is already
				// reported as out of order.
				double prevNotchXValue = -1; 
				for (int i = 0; i < unrolledNotchList.size(); i++){
					ExportTubeNotchGCode.UnrolledNotch ur = unrolledNotchList.elementAt(i);
					ObjectInfo notchOI = ur.notch;
					Vec3 avePt = new Vec3();
					// Averages the unrolled points to get one X value per notch. If a notch has no
					// points, the division is skipped and the sum is used as it is.
					for (int j = 0; j < ur.points.size(); j++) {
						Vec3 pt = ur.points.elementAt(j);
						avePt.add(pt);
					}
					if (ur.points.size() > 0) {
						avePt.divideBy(ur.points.size());
					}
					// Notch centers are expected in increasing X order
					if (avePt.x < prevNotchXValue) {
						theResultsText.append("ArcTube Notch GCode Export #1: Notch order issue: " + 
								notchOI.getName() + " notch: " + ur.notch.getName() + "\n");
						aTubeNotchExportTest.addChild(new TestResult("ArcTube Notch GCode Export #1: Notch order issue: " + 
								notchOI.getName() + " notch: " + ur.notch.getName(), false));
						aTubeNotchExportTest.setPassed(false);
						
					}
					// Each notch is compared with the one just before it, not with the largest X
					// seen so far.
					prevNotchXValue = avePt.x;
				}
			}
		}
		
		//_____________________PDF test_____________________________
		new ExportTubeBendGCode(CURRENT_WINDOW, true);
		
		// Runs after the G-code export, on the same saved scene.
		CURRENT_WINDOW.exportArcTubeNotchPDF();
		CURRENT_WINDOW.exportArcTubeBendPDF();
		
		// Verify the notch gcode file has been generated
		String gcodeTestFile = tubeNotchFolder + System.getProperty("file.separator") + "Tube_Notch_Test" + 
				System.getProperty("file.separator") + "tubenotches" + 
				System.getProperty("file.separator") + "parts" + System.getProperty("file.separator") + "Arc_1.gcode";
		File gcodefile = new File(gcodeTestFile);
		if (gcodefile.exists()) {
			theResultsText.append("ArcTube Notch GCode Export #1: Success\n");
			aTubeNotchExportTest.addChild(new TestResult("ArcTube Notch GCode Export #1: Success.", true));
		} else {
			theResultsText.append("ArcTube Notch GCode Export #1: Failed\n");
			aTubeNotchExportTest.addChild(new TestResult("ArcTube Notch GCode Export #1: Failed.", false));
			aTubeNotchExportTest.setPassed(false);
		}
		
		// Save once more
		CURRENT_WINDOW.saveCommand();
		
		} finally {
		// The window closes on both success and exception, but only when the harness asks for
		// forced closing.
		if (tests.shouldForceCloseTestWindows())
			BrineTro.closeWindow(CURRENT_WINDOW);
		}
		return aTubeNotchExportTest;
	}
	
	// Area of the path projected onto the axis plane most perpendicular to its normal (Newell's method)
	private double calculateClosedPathArea(Vec3[] pathPoints){
		// Fewer than three points cannot enclose an area, so the result is 0.
		if (pathPoints == null || pathPoints.length < 3)
			return 0.0;
		
		Vec3 areaVector = new Vec3();
		
		for (int i = 0; i < pathPoints.length; i++){
			Vec3 p1 = pathPoints[i];
			// The modulo pairs the last point with the first, so the closing edge is counted
			// without repeating the first point.
			Vec3 p2 = pathPoints[(i + 1) % pathPoints.length];
			// A null point drops both edges that touch it, so the area is taken as if its two
			// neighbours were joined directly.
			if (p1 == null || p2 == null)
				continue;
			
			areaVector.x += ((p1.y - p2.y) * (p1.z + p2.z));
			areaVector.y += ((p1.z - p2.z) * (p1.x + p2.x));
			areaVector.z += ((p1.x - p2.x) * (p1.y + p2.y));
		}
		
		double ax = Math.abs(areaVector.x);
		double ay = Math.abs(areaVector.y);
		double az = Math.abs(areaVector.z);
		double projectedArea = 0.0;
		
		// Ties choose X before Y before Z. Any of the tied planes gives the same magnitude,
		// because the projection is equally foreshortened on each.
		if (ax >= ay && ax >= az) {
			for (int i = 0; i < pathPoints.length; i++) {
				Vec3 p1 = pathPoints[i];
				Vec3 p2 = pathPoints[(i + 1) % pathPoints.length];
				if (p1 == null || p2 == null)
					continue;
				// On the YZ plane, Y plays the role of x and Z the role of y in the usual shoelace
				// term.
				projectedArea += (p1.y * p2.z) - (p2.y * p1.z);
			}
			projectedArea *= 0.5;
		} else if (ay >= ax && ay >= az) {
			for (int i = 0; i < pathPoints.length; i++) {
				Vec3 p1 = pathPoints[i];
				Vec3 p2 = pathPoints[(i + 1) % pathPoints.length];
				if (p1 == null || p2 == null)
					continue;
				projectedArea += (p1.x * p2.z) - (p2.x * p1.z);
			}
			projectedArea *= 0.5;
		} else {
			for (int i = 0; i < pathPoints.length; i++) {
				Vec3 p1 = pathPoints[i];
				Vec3 p2 = pathPoints[(i + 1) % pathPoints.length];
				if (p1 == null || p2 == null)
					continue;
				projectedArea += (p1.x * p2.y) - (p2.x * p1.y);
			}
			projectedArea *= 0.5;
		}
				
		// The sign depends on winding direction, so the absolute value makes clockwise and
		// counterclockwise outlines compare equally.
		return Math.abs(projectedArea);
	}
	
	/**
	 * Returns the width, height and depth of the axis-aligned box around the non-null vertices, or
	 * a default Vec3 when there are none.
	 */
	private Vec3 calculateBoundsSize(Vec3[] verts) {
		if (verts == null || verts.length == 0) {
			return new Vec3();
		}

		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		double maxZ = Double.NEGATIVE_INFINITY;

		for (Vec3 v : verts) {
			if (v == null)
				continue;
			minX = Math.min(minX, v.x);
			minY = Math.min(minY, v.y);
			minZ = Math.min(minZ, v.z);
			maxX = Math.max(maxX, v.x);
			maxY = Math.max(maxY, v.y);
			maxZ = Math.max(maxZ, v.z);
		}

		// Only happens when every entry was null, because any real vertex makes minX finite.
		if (!Double.isFinite(minX)) {
			return new Vec3();
		}

		return new Vec3(maxX - minX, maxY - minY, maxZ - minZ);
	}

	/**
	 * Expected cope-path vertices, matched within a tolerance and in any order. Entries near zero
	 * Z carry tiny residues, which the 0.002 tolerance absorbs.
	 */
	private Vec3[] getExpectedCopeNotchVerts() {
		return new Vec3[] {
			new Vec3(-3.5157316795558105, 0.8581902571830916, -0.17065570668772256),
			new Vec3(-3.3805100309682037, 0.616493025236845, -0.08532821449276445),
			new Vec3(-3.3953496443802926, 0.624897896623424, -7.222978063436969e-07),
			new Vec3(-3.3805044644092876, 0.6164923103204167, 0.08535122919684812),
			new Vec3(-3.5157205464379784, 0.8581888273502349, 0.1707031806915026),
			new Vec3(-3.4277822777565286, 0.8083979393869886, 0.3348467707894507),
			new Vec3(-3.2849766262294278, 0.7275407719678887, 0.4861221018924362),
			new Vec3(-3.092793098622478, 0.6187246206916293, 0.6187157478780096),
			new Vec3(-2.854729439194213, 0.5823286291285239, 0.6485833946868222),
			new Vec3(-2.5201617716832634, 0.45104009809304646, 0.7462858762709943),
			new Vec3(-2.232712896324396, 0.38791546910698127, 0.780024630528795),
			new Vec3(-2.0720816095986647, 0.4159616859784606, 0.7650316483833399),
			new Vec3(-1.948578051121133, 0.4945190353338599, 0.7206392739527282),
			new Vec3(-1.8440185637792421, 0.5823522196208268, 0.6485539269665761),
			new Vec3(-1.7610722900050826, 0.6738374921099272, 0.5515458331038695),
			new Vec3(-1.6970968846814183, 0.7557425852489872, 0.43334307232233815),
			new Vec3(-1.6512517752608677, 0.8194214130813258, 0.2984881745531475),
			new Vec3(-1.6238503250183367, 0.8600127696816938, 0.1521635660426539),
			new Vec3(-1.4695492851368792, 0.6174036682771682, 0.07607799832531822),
			new Vec3(-1.465309507255117, 0.6248966702054681, -7.569392017459098e-06),
			new Vec3(-1.4695562329982352, 0.6174034173983636, -0.0760924527667293),
			new Vec3(-1.6238642207410485, 0.8600122679240845, -0.15217733614144113),
			new Vec3(-1.6512812123227478, 0.819424061550518, -0.2984979796628157),
			new Vec3(-1.697142570774252, 0.7557513470683993, -0.4333464908484088),
			new Vec3(-1.7611359356187497, 0.6738578075357653, -0.5515407452214867),
			new Vec3(-1.8441040978748875, 0.5823939326533105, -0.6485386680503306),
			new Vec3(-1.948674833574315, 0.4945682878026867, -0.7206127966042183),
			new Vec3(-2.072211140468826, 0.41605861739694705, -0.7649933893957921),
			new Vec3(-2.2328517592658534, 0.3880256235434363, -0.7799753699602158),
			new Vec3(-2.5201137494487598, 0.45109400734816824, -0.7462625547358153),
			new Vec3(-2.8548432818486527, 0.5824175230923321, -0.6485092008803052),
			new Vec3(-3.092822177741228, 0.6187497201600268, -0.6186754578361922),
			new Vec3(-3.2850018414380195, 0.7275563101755946, -0.48607854735550027),
			new Vec3(-3.4278011766562546, 0.8084059386270102, -0.3348007905254169)
		};
	}

	/**
	 * Indexes follow the order of the tabs returned by addTabsToNotchImproved. Any other index
	 * returns an empty array, which callers treat as having no vertex check.
	 */
	private Vec3[] getExpectedSlotVerts(int slotIndex) {
		if (slotIndex == 0) {
			return new Vec3[] {
				new Vec3(-3.4660370672133967, 0.8607675406406922, -0.15717582822868909),
				new Vec3(-3.5154942648794005, 0.8579597277566489, -0.17184325866247144),
				new Vec3(-3.5454854597070407, 0.8749999993389809, 3.401152156523156E-5),
				new Vec3(-3.515476583709434, 0.8579480173303783, 0.17190171482237407),
				new Vec3(-3.4660261458125916, 0.8607564634630882, 0.1572364798846544),
				new Vec3(-3.411257297919854, 0.8636085994480085, 0.1407309026456139),
				new Vec3(-3.3609191179192397, 0.8659238729891824, 0.1257014168075058),
				new Vec3(-3.360927400937468, 0.8659314426091365, -0.12564926064589357),
				new Vec3(-3.41126866870515, 0.863616981922662, -0.14067945313652763)
			};
		}
		if (slotIndex == 1) {
			return new Vec3[] {
				new Vec3(-1.5634410133077037, 0.8635780518993387, -0.1409182325951582),
				new Vec3(-1.623742744306674, 0.8612493635707399, -0.15451386264343886),
				new Vec3(-1.6237414635120262, 0.861251925923997, 0.15449957958585503),
				new Vec3(-1.563440159475846, 0.8635804850890577, 0.14090332066118097),
				new Vec3(-1.5121366778090082, 0.8611302379292252, 0.15517639422269128),
				new Vec3(-1.4514363375926365, 0.8640868796239954, 0.13776379953263085),
				new Vec3(-1.4475133083374123, 0.8749999999685087, -7.4235980098538e-06),
				new Vec3(-1.4514371253415814, 0.8640843244988444, -0.1377798249214147),
				new Vec3(-1.5121379371110257, 0.861127468770769, -0.1551917605043781)
			};
		}
		return new Vec3[] { };
	}

	/**
	 * Expected slots for the third tube. Index 0 sits near X 0.1 to 0.2 and index 1 near X 1.8,
	 * matching the tab order returned for that tube.
	 */
	private Vec3[] getExpectedArc3SlotVerts(int slotIndex) {
		if (slotIndex == 0) {
			return new Vec3[] {
				new Vec3(0.1417701227263634, -0.8580470869780593, 0.17140652417124275),
				new Vec3(0.12493992536539102, -0.8749999999160583, 1.2120154024007457E-5),
				new Vec3(0.1417670175331116, -0.8580506890051779, -0.17138849173074455),
				new Vec3(0.2349939373907905, -0.8612503415444084, -0.1545084113879886),
				new Vec3(0.23499718606287476, -0.8612472087200592, 0.15452587314720675)
			};
		}
		if (slotIndex == 1) {
			return new Vec3[] {
				new Vec3(1.7649403901843728, -0.8611700093956607, 0.15495552561131146),
				new Vec3(1.764938143555295, -0.8611684275782077, -0.15496431635211178),
				new Vec3(1.8581615152293398, -0.8579515813440685, -0.1718839261513777),
				new Vec3(1.8750600529833117, -0.8749999999901372, -4.154479799734659E-6),
				new Vec3(1.8581645519006955, -0.8579538313714478, 0.17187269485015158)
			};
		}
		return new Vec3[] { };
	}

	/**
	 * Expected slots for the tube named Arc_99, in the same index convention as the other tables.
	 */
	private Vec3[] getExpectedArc99SlotVerts(int slotIndex) {
		if (slotIndex == 0) {
			return new Vec3[] {
				new Vec3(-5.9885657155240075, -0.8620611590411836, 0.14991850477032867),
				new Vec3(-6.071474871389384, -0.8579543001301574, 0.17187035488463903),
				new Vec3(-6.112520415451158, -0.8749999995421299, 2.8306759141124233E-5),
				new Vec3(-6.071481735076605, -0.8579635289232357, -0.17182427953461074),
				new Vec3(-5.988573794981377, -0.862068734580019, -0.1498749373964994),
				new Vec3(-5.948912149475945, -0.8650975711363176, -0.13126763658283777),
				new Vec3(-5.864605402439659, -0.8682703169146873, -0.10831277286113827),
				new Vec3(-5.864601892353911, -0.8682658924440619, 0.10834823495708984),
				new Vec3(-5.948904170932275, -0.8650919367652176, 0.1313047635990591)
			};
		}
		if (slotIndex == 1) {
			return new Vec3[] {
				new Vec3(-3.678995311257985, -0.8647026545004851, 0.13384438464057685),
				new Vec3(-3.7779292525592205, -0.8612487965545729, 0.15451702311816648),
				new Vec3(-3.777919799671703, -0.8612573230232633, -0.15446949064071624),
				new Vec3(-3.6789887033380837, -0.8647105750835313, -0.13379320363422234),
				new Vec3(-3.6413114648099443, -0.8630643484149675, -0.144031005325408),
				new Vec3(-3.5419002818572833, -0.867119890064322, -0.11716695888704354),
				new Vec3(-3.5424775002654307, -0.8749999996313231, 2.5400482530980742E-5),
				new Vec3(-3.5419049636194946, -0.8671123836216449, 0.11722249856571594),
				new Vec3(-3.6413192976291415, -0.8630557227931125, 0.14408268235307875)
			};
		}
		return new Vec3[] { };
	}
	
	/**
	 * Checks each expected vertex on its own, so one actual vertex may satisfy several expected
	 * ones. Every miss is logged with its index, its value and the nearest distance found. An
	 * empty expected array returns true.
	 */
	private boolean slotContainsExpectedVerts(Vec3[] actualVerts, Vec3[] expectedVerts, double tolerance, StringBuilder missing) {
		boolean allFound = true;
		for (int i = 0; i < expectedVerts.length; i++) {
			double closestDistance = getClosestVertexDistance(actualVerts, expectedVerts[i]);
			if (closestDistance > tolerance) {
				allFound = false;
				missing.append("  expected ").append(i)
					.append(": ")
					.append(expectedVerts[i])
					.append(" closestDistance=")
					.append(closestDistance)
					.append("\n");
			}
		}
		return allFound;
	}
	
	/**
	 * Returns the smallest distance from Vec3.distance between the expected vertex and any
	 * non-null actual vertex. It returns positive infinity when either input is null or no actual
	 * vertex exists, so the caller always reports the vertex as missing.
	 */
	private double getClosestVertexDistance(Vec3[] actualVerts, Vec3 expectedVert) {
		double closestDistance = Double.POSITIVE_INFINITY;
		if (actualVerts == null || expectedVert == null) {
			return closestDistance;
		}
		for (int i = 0; i < actualVerts.length; i++) {
			if (actualVerts[i] == null)
				continue;
			closestDistance = Math.min(closestDistance, actualVerts[i].distance(expectedVert));
		}
		return closestDistance;
	}

}
