/*
 * Runs a user-selected set of automated checks against the BrineTro editor and shows the outcome
 * as a pass/fail tree. The constructor asks for test ids in a modal checkbox dialog. A background
 * thread then looks each id up in the runner map, runs it with the shared tests folder and a
 * shared text log, and collects one TestResult per test. Each test builds its own scene in a fresh
 * window from newWindow and the scene-building helpers, drives editor commands, and checks files
 * or geometry. Test windows are closed after each test only when more than one test was picked.
 */
package brinetro.tests;

import brinetro.ADSWindow;
import brinetro.BrineTro;
import brinetro.ExportPolyTableGCode;
import brinetro.Scene;
import brinetro.UndoRecord;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.DirectionalLight;
import brinetro.object.Folder;
import brinetro.object.Mesh;
import brinetro.object.ObjectInfo;
import brinetro.object.SceneCamera;
import brinetro.object.Sphere;
import brinetro.plate.TrimPlate;
import brinetro.texture.UniformTexture;
import brinetro.ui.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

/**
 * Holds the per-run flag that the tests read and the helpers they use to build scenes; each
 * instance serves one run, which its constructor starts.
 */
public class Tests { 
	// currently supported test ids (update when adding/removing tests)
	private static final String TEST_TUBE_NOTCH = "tube_notch_export";
	/**
	 * Each of these constants is a key of the runner map and a value returned by the selection
	 * dialog, so every id must be unique.
	 */
	private static final String TEST_PLATE_TRIM = "plate_trim_export";
	private static final String TEST_MESH_SNAP_TO = "mesh_snap_to";
	private static final String TEST_ROUND_TUBE_BEND = "round_tube_bend";
	private static final String TEST_ROUND_TUBE_PIE_CUT = "round_tube_pie_cut";
	private static final String TEST_MESH_TUBE = "mesh_tube";
	private static final String TEST_IMPORT_EXPORT = "import_export";
	private static final String TEST_MILL = "mill";

    /**
     * Window given by the caller; the tests work in windows created by newWindow.
     */
    ADSWindow window;
	/**
	 * True only when more than one test was selected. It is written in the constructor before the
	 * worker starts and read in each test's finally block, so a lone test leaves its window open
	 * for inspection.
	 */
	private volatile boolean forceCloseTestWindows = false;
    
    public Tests(ADSWindow window){
        this.window = window;
        // Blocks until the selection dialog closes; an empty list means the user closed it, and
        // then no worker is started.
        List<String> selectedTestIds = promptForTests();
        if (selectedTestIds == null || selectedTestIds.isEmpty()) return;
        forceCloseTestWindows = (selectedTestIds.size() > 1);

        // Tests run on this separate thread, not on the event dispatch thread; showResultsTree
        // hands the finished list back to Swing.
        Thread worker = new Thread(){
            public void run(){
                List<TestResult> results = new ArrayList<>();
                StringBuilder text = new StringBuilder();
                String path = getTestFolder();

				// Ids absent from this map are skipped silently. Results keep the order of
				// selectedTestIds, which is the dialog's listing order.
				Map<String, TestRunner> allTests = getAvailableTests();

                for(String testId : selectedTestIds){
					TestRunner test = allTests.get(testId);
					if(test == null) continue;
                    try{
						TestResult result = test.run(path, text);
						// A runner that returns null is recorded as a failed entry under its
						// display name, so the summary still counts it.
						if(result == null){
							TestResult nullResult = new TestResult(test.getDisplayName(), false);
							nullResult.setErrorMessage("Test returned no result.");
							results.add(nullResult);
						}else{
							results.add(result);
						}
					}catch(Exception ex){
						TestResult failed = new TestResult(test.getDisplayName(), false);
						failed.setErrorMessage((ex.getMessage() == null) ? "Unknown error." : ex.getMessage());
						results.add(failed);
						ex.printStackTrace();
					}
                }
                showResultsTree(results);
            }
        };
        worker.start();
    }

	public boolean shouldForceCloseTestWindows(){
		return forceCloseTestWindows;
	}
    /**
     * Wraps a boolean check as a leaf result. For example, ("Export", false) gives the name
     * "Export: Failed." with passed false.
     */
    public static TestResult assertCondition(String description, boolean passed){
        return new TestResult(description+": "+(passed ? "Success." : "Failed."), passed);
    }

	/**
	 * Each runner forwards to a test class or private method and passes this instance, so the test
	 * can call newWindow, the scene helpers and shouldForceCloseTestWindows. Insertion order here
	 * becomes the order of the checkboxes in the selection dialog.
	 */
	private Map<String, TestRunner> getAvailableTests(){
		Map<String, TestRunner> tests = new LinkedHashMap<>();
		tests.put(TEST_TUBE_NOTCH, new TestRunner(){
			public String getDisplayName(){ return "Tube Notch Export"; }
			public TestResult run(String path, StringBuilder text) throws Exception{
				return new TubeNotchTest().run(Tests.this, path, text);
			}
		});
		tests.put(TEST_PLATE_TRIM, new TestRunner(){
			public String getDisplayName(){ return "Plate Trim Export"; }
			public TestResult run(String path, StringBuilder text) throws Exception{
				return runPlateTrimExportTest(Tests.this, path, text);
			}
		});
		tests.put(TEST_MESH_SNAP_TO, new TestRunner(){
			public String getDisplayName(){ return "Mesh Snap To"; }
			public TestResult run(String path, StringBuilder text) throws Exception{
				return runMeshSnapToTest(Tests.this, path, text);
			}
		});
		tests.put(TEST_ROUND_TUBE_BEND, new TestRunner(){
			public String getDisplayName(){ return "Round Tube Bend"; }
			public TestResult run(String path, StringBuilder text) throws Exception{
				return new RoundTubeBendTest().run(Tests.this, path, text);
			}
		});
		tests.put(TEST_ROUND_TUBE_PIE_CUT, new TestRunner(){
			public String getDisplayName(){ return "Round Tube Pie Cut"; }
			public TestResult run(String path, StringBuilder text) throws Exception{
				return new RoundTubePieCutTest().run(Tests.this, path, text);
			}
		});
		tests.put(TEST_MESH_TUBE, new TestRunner(){
			public String getDisplayName(){ return "Mesh Tube"; }
			public TestResult run(String path, StringBuilder text) throws Exception{
				return new MeshTubeTest().run(Tests.this, path, text);
			}
		});
		tests.put(TEST_IMPORT_EXPORT, new TestRunner(){
			public String getDisplayName(){ return "Import Export"; }
			public TestResult run(String path, StringBuilder text) throws Exception{
				return new ImportExportTest().run(Tests.this, path, text);
			}
		});
		tests.put(TEST_MILL, new TestRunner(){
			public String getDisplayName(){ return "Milling"; }
			public TestResult run(String path, StringBuilder text) throws Exception{
				return new MillTest().run(Tests.this, path, text);
			}
		});
		return tests;
	}

	// show test results as a tree view dialog.
	private void showResultsTree(final List<TestResult> results){
		// Called from the worker thread, so the dialog is built and shown on the event dispatch
		// thread. It is non-modal, so the worker ends right after queuing it.
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				final JDialog dialog = new JDialog((Frame)null, "Test Results", false);
				dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				ImageIcon iconImage = new ImageIcon(getClass().getResource("/brinetro/Icons/favicon-32x32.png"));
				if(iconImage != null && iconImage.getImage() != null) dialog.setIconImage(iconImage.getImage());

				DefaultMutableTreeNode root = new DefaultMutableTreeNode("Test Results");
				if(results != null){
					// Each top-level result becomes a child of the root, and addResultNode nests
					// its children recursively.
					for(int i=0;i<results.size();i++) addResultNode(root, results.get(i));
				}

				JTree tree = new JTree(new DefaultTreeModel(root));
				tree.setRootVisible(true);
				tree.setShowsRootHandles(true);
				tree.setCellRenderer(new TestResultTreeRenderer());
				// Runs after the model is complete; see expandAll for how one pass reaches every
				// level.
				expandAll(tree);

				JScrollPane scrollPane = new JScrollPane(tree);
				scrollPane.setPreferredSize(new Dimension(520, 360));

				JPanel content = new JPanel(new BorderLayout(8, 8));
				content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				content.add(scrollPane, BorderLayout.CENTER);

				JButton close = new JButton("Close");
				close.addActionListener(ev -> dialog.dispose());
				// The counts include nested child results, not only top-level tests.
				int[] counts = countResults(results);
				JLabel summaryLabel = new JLabel("Pass: "+counts[0]+"   Fail: "+counts[1]);
				JPanel footer = new JPanel(new BorderLayout());
				footer.add(summaryLabel, BorderLayout.WEST);
				JPanel closePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
				closePanel.add(close);
				footer.add(closePanel, BorderLayout.EAST);
				content.add(footer, BorderLayout.SOUTH);

				dialog.setContentPane(content);
				dialog.pack();
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);
			}
		});
	}

	private void addResultNode(DefaultMutableTreeNode parentNode, TestResult result){
		if(result == null) return;
		// The label starts with a pass or fail prefix chosen by isPassed. TestResultTreeRenderer
		// colours rows by comparing against the same fail prefix, so the two strings must stay
		// identical.
		String label = (result.isPassed() ? "\u00e2\u0153\u201c " : "\u00e2\u0153\u2014 ")+safeString(result.getName());
		String error = result.getErrorMessage();
		// A blank or whitespace-only error message is left off the label.
		if(error != null && error.trim().length() > 0){
			label += " - "+error;
		}
		DefaultMutableTreeNode current = new DefaultMutableTreeNode(label);
		parentNode.add(current);
		List<TestResult> children = result.getChildren();
		if(children != null){
			for(int i=0;i<children.size();i++) addResultNode(current, children.get(i));
		}
	}

	private void expandAll(JTree tree){
		// The loop re-reads getRowCount, which grows as rows expand. Children revealed by
		// expanding a row are therefore reached later in the same loop, and the whole tree ends up
		// open.
		for(int row=0;row<tree.getRowCount();row++){
			tree.expandRow(row);
		}
	}

	private String safeString(String value){
		return (value == null) ? "" : value;
	}

	/**
	 * Returns {passes, failures} over every node of every result tree. Example: a passed test with
	 * one passing child adds 2 passes; a failed test with one passing and one failing child adds 1
	 * pass and 2 failures.
	 */
	private int[] countResults(List<TestResult> results){
		int[] counts = new int[]{0, 0};
		if(results == null) return counts;
		for(int i=0;i<results.size();i++){
			countResultRecursive(results.get(i), counts);
		}
		return counts;
	}

	/**
	 * Counts this node before descending, so a parent and each of its children are counted once
	 * each.
	 */
	private void countResultRecursive(TestResult result, int[] counts){
		if(result == null) return;
		if(result.isPassed()) counts[0]++;
		else counts[1]++;
		List<TestResult> children = result.getChildren();
		if(children == null) return;
		for(int i=0;i<children.size();i++){
			countResultRecursive(children.get(i), counts);
		}
	}

	private static class TestResultTreeRenderer extends DefaultTreeCellRenderer{
		private final Color failedColor = new Color(128, 0, 0);
		/**
		 * Captured once from the default non-selection colour. Because every call sets the
		 * foreground explicitly, rows that did not fail return to this colour after a failed row
		 * used failedColor.
		 */
		private final Color normalColor;

		TestResultTreeRenderer(){
			super();
			normalColor = getTextNonSelectionColor();
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus){
			Component c = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			String text = String.valueOf(value);
			// The node's string value is the label built in addResultNode, so this test matches
			// its fail prefix. Selected rows use the selection colour even when they failed.
			boolean failed = text.startsWith("\u00e2\u0153\u2014 ");
			if(selected) setForeground(getTextSelectionColor());
			else setForeground(failed ? failedColor : normalColor);
			return c;
		}
	}

	/**
	 * Pairs a checkbox label with the code that runs one test. Path is the shared tests folder,
	 * and text collects a plain-text log across all tests of a run.
	 */
	private interface TestRunner{
		String getDisplayName();
		TestResult run(String path, StringBuilder text) throws Exception;
	}

	/**
	 * Builds a modal dialog with one checkbox per available test, all ticked at first, and returns
	 * the chosen ids in listing order. Only Run fills the list; Close clears it, and closing the
	 * window leaves it empty.
	 */
	private List<String> promptForTests(){
		Map<String, TestRunner> tests = getAvailableTests();
		List<String> selected = new ArrayList<>();
		final JDialog dialog = new JDialog((Frame)null, "Run Tests", true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		ImageIcon iconImage = new ImageIcon(getClass().getResource("/brinetro/Icons/favicon-32x32.png"));
		if(iconImage != null && iconImage.getImage() != null) dialog.setIconImage(iconImage.getImage());

		JPanel content = new JPanel(new BorderLayout(8, 8));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		content.add(new JLabel("Select tests to run:"), BorderLayout.NORTH);

		JPanel listPanel = new JPanel();
		listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
		final List<JCheckBox> checkboxes = new ArrayList<>();
		// Ids is kept parallel to checkboxes, so index i in one names the test of index i in the
		// other.
		final List<String> ids = new ArrayList<>();
		for(Map.Entry<String, TestRunner> e : tests.entrySet()){
			JCheckBox cb = new JCheckBox(e.getValue().getDisplayName(), true);
			checkboxes.add(cb);
			ids.add(e.getKey());
			listPanel.add(cb);
		}

		JScrollPane scroll = new JScrollPane(listPanel);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.setPreferredSize(new Dimension(360, 180));
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		content.add(scroll, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		JButton selectAll = new JButton("Select All");
		JButton deselectAll = new JButton("Deselect All");
		JButton run = new JButton("Run");
		JButton close = new JButton("Close");
		buttons.add(selectAll);
		buttons.add(deselectAll);
		buttons.add(run);
		buttons.add(close);
		content.add(buttons, BorderLayout.SOUTH);

		selectAll.addActionListener(ev -> {
			for(JCheckBox checkbox : checkboxes) checkbox.setSelected(true);
		});
		deselectAll.addActionListener(ev -> {
			for(JCheckBox checkbox : checkboxes) checkbox.setSelected(false);
		});
		// Run rebuilds the list from scratch so earlier clicks leave no stale ids. With nothing
		// ticked, it shows a message and keeps the dialog open.
		run.addActionListener(ev -> {
			selected.clear();
			for(int i=0;i<checkboxes.size();i++){
				if(checkboxes.get(i).isSelected()) selected.add(ids.get(i));
			}
			if(selected.isEmpty()){
				JOptionPane.showMessageDialog(dialog, "Select at least one test to run.", "No Tests Selected", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			dialog.dispose();
		});
		close.addActionListener(ev -> {
			selected.clear();
			dialog.dispose();
		});

		dialog.setContentPane(content);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		// Because the dialog is modal, setVisible blocks until it is disposed. Off the event
		// dispatch thread, invokeAndWait makes this method wait the same way, so the returned list
		// is final. If invokeAndWait throws, the list is returned as it stands.
		if(SwingUtilities.isEventDispatchThread()){
			dialog.setVisible(true);
		}else{
			try{
				SwingUtilities.invokeAndWait(() -> dialog.setVisible(true));
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return selected;
	}
	
	/**
	 * Puts a bent tube inside a folder and a plate near it, then notches the tube ends, adds bend
	 * marker engraving and runs trimArcObjectMulti on the plate. It then saves, flattens the plate
	 * and exports G-code. The test passes only if the expected plate file exists.
	 */
	private TestResult runPlateTrimExportTest(Tests tests, String path, StringBuilder text) throws Exception{
        TestResult plateTrimExportTest = new TestResult("Plate Trim Export Test", true);
        ADSWindow adsWindow = newWindow();
        try{
        Scene theScene = adsWindow.getScene();

        ObjectInfo folder = addFolderToScene(adsWindow, "Folder");

        // Three points give the tube path, with diameter 1.75 and wall 0.095; the helper fixes the
        // bend radius at 6.0.
        ObjectInfo arc1 = addArcTubeToScene(adsWindow, new Vec3[]{new Vec3(-5,0,0),new Vec3(5,0,0),new Vec3(10,-5,0)}, 1.75, 0.095, "Arc_1");
        // The parent link is set on both sides: from folder to arc and from arc to folder.
        folder.addChild(arc1, 0);
        arc1.setParent(folder);
        // This index assumes the newly added object is the last one in the scene. The notch and
        // engrave commands that follow act on this selection, so it must be set before them.
        int arc1Index = adsWindow.getScene().getNumObjects()-1;
        adsWindow.setSelection(arc1Index);
        adsWindow.showInList();
        adsWindow.notchTubeEndsOuterCommand();
        adsWindow.addBendMarkerEngraveCommand();
        
        // A square of side 2.3 and thickness 0.25, placed at (0, 1.2, 0) with orientation angles
        // (15, 100, 0).
        ObjectInfo plate = addPlate(adsWindow, new Vec3(0,1.2,0),new Vec3(15, 100,0), 2.3, 0.25, "plate");
        int plateIndex = adsWindow.getScene().getNumObjects()-1;
        adsWindow.setSelection(plateIndex);
        
		HashMap<ObjectInfo, BoundingBox> objectBoundsMap = new HashMap<ObjectInfo, BoundingBox>();
		ProgressDialog progressDialog = new ProgressDialog("Calculating");
		TrimPlate.trimArcObjectMulti(adsWindow, plate, objectBoundsMap, progressDialog);
        adsWindow.updateTree();
        adsWindow.updateImage();
        adsWindow.rebuildItemList();
        
        // Output goes under the tests folder in plate_trim, which is created if absent.
        String plateTrimFolder = path+System.getProperty("file.separator")+"plate_trim";
        File dir = new File(plateTrimFolder);
        if(!dir.exists()) dir.mkdirs();
        
        // The expected G-code path below is built from plateTrimFolder and the name
        // Plate_Trim_Test used here.
        theScene.setName("Plate_Trim_Test.ads");
        theScene.setDirectory(plateTrimFolder);
        adsWindow.setTitle("Plate_Trim_Test");
        
        adsWindow.saveCommand();
        // The plate is selected again just before flattening, so flattenPlateCommand acts on it.
        adsWindow.setSelection(plateIndex);

        // Layout view is switched on only around the flatten command and switched back off right
        // after it.
        plate.setLayoutView(true);
        adsWindow.flattenPlateCommand();
        plate.setLayoutView(false);
        
        ExportPolyTableGCode exportPlate = new ExportPolyTableGCode();
        exportPlate.exportGroupGCodeHeadless(adsWindow);

        // The expected file is plate_trim/Plate_Trim_Test/platecuts/parts/plate.gcode under the
        // tests folder. Only its existence is checked, not its content.
        String notchGCodeFile = plateTrimFolder+System.getProperty("file.separator")+"Plate_Trim_Test"+System.getProperty("file.separator")+"platecuts"+System.getProperty("file.separator")+"parts"+System.getProperty("file.separator")+"plate.gcode";
        File file = new File(notchGCodeFile);
        if(file.exists()){
            text.append("Plate Trim GCode Export #1: Success\n");
            plateTrimExportTest.addChild(new TestResult("Plate Trim GCode Export #1: Success",true));
        }else{
            text.append("Plate Trim GCode Export #1: Failed\n");
            plateTrimExportTest.addChild(new TestResult("Plate Trim GCode Export #1: Failed",false));
			plateTrimExportTest.setPassed(false);
        }

        }finally{
			// Sits in finally, so the window closes even when a step throws, but only when several
			// tests run.
			if(tests.shouldForceCloseTestWindows()) BrineTro.closeWindow(adsWindow);
        }
        return plateTrimExportTest;
	}

	/**
	 * Places two straight two-point curves side by side and moves the source's end vertex onto the
	 * nearest point to its right on the target. It passes if that vertex ends up at the target
	 * point in world space and further right than before.
	 */
	private TestResult runMeshSnapToTest(Tests tests, String path, StringBuilder text) throws Exception{
		TestResult meshSnapTest = new TestResult("Mesh Snap Test", true);
		ADSWindow adsWindow = newWindow();
		try{
			// create two open-curve meshes:
			// - source mesh snaps its end vertex to the closest point to its right on the target geometry
			float[] smooth = new float[]{1.0f, 1.0f};
			// Worked example, assuming these default coordinate systems carry no rotation. The
			// source end vertex (0.2,0,0) with origin (-1,0,0) sits at world (-0.8,0,0), and the
			// target runs from world (2,-1,0) to (2,1,0).
			Curve sourceCurve = new Curve(new Vec3[]{new Vec3(0,0,0), new Vec3(0.2,0,0)}, smooth, 0, false);
			Curve targetCurve = new Curve(new Vec3[]{new Vec3(1,-1,0), new Vec3(1,1,0)}, smooth, 0, false);
			CoordinateSystem sourceCoords = new CoordinateSystem();
			sourceCoords.setOrigin(new Vec3(-1.0, 0.0, 0.0));
			ObjectInfo sourceInfo = new ObjectInfo(sourceCurve, sourceCoords, "SnapSource");
			adsWindow.addObjectFast(sourceInfo, new UndoRecord(adsWindow, false));
			CoordinateSystem targetCoords = new CoordinateSystem();
			targetCoords.setOrigin(new Vec3(1.0, 0.0, 0.0));
			ObjectInfo targetInfo = new ObjectInfo(targetCurve, targetCoords, "SnapTarget");
			adsWindow.addObjectFast(targetInfo, new UndoRecord(adsWindow, false));
			adsWindow.frameCurrentViewWithCamera();

			// The casts expect the objects behind both infos to be Mesh instances.
			Mesh sourceMesh = (Mesh)sourceInfo.getObject();
			Mesh targetMesh = (Mesh)targetInfo.getObject();
			Vec3[] sourceVerts = sourceMesh.getVertexPositions();
			int selectedIndex = 1;
			Vec3 anchorLocal = sourceVerts[selectedIndex];
			// Both matrices come from duplicates of the source coordinates. One maps the vertex
			// out to world, and the other maps the target back into local space.
			Mat4 sourceToWorld = sourceInfo.getCoords().duplicate().fromLocal();
			Mat4 sourceToLocal = sourceInfo.getCoords().duplicate().toLocal();
			Vec3 anchorWorld = sourceToWorld.times(anchorLocal);
			// In the example the closest point is (2,0,0), whose x of 2 lies right of -0.8, so it
			// is chosen.
			Vec3 snapTargetWorld = findClosestRightSnapPointWorld(anchorWorld, targetInfo, targetMesh);
			// A null target ends the test early as a failure; the finally block still runs.
			if(snapTargetWorld == null){
				text.append("Mesh Snap To: Failed (no right-side snap target found)\n");
				meshSnapTest.addChild(new TestResult("Mesh Snap To: Failed (no right-side snap target found)",false));
				meshSnapTest.setPassed(false);
				return meshSnapTest;
			}

			// perform snap: move selected vertex in source mesh to selected world target
			Vec3 movedLocal = sourceToLocal.times(snapTargetWorld);
			// The world target was converted to the source's local frame before this store. For
			// example, (2,0,0) becomes (3,0,0) when the origin is (-1,0,0).
			sourceVerts[selectedIndex] = movedLocal;
			sourceMesh.setVertexPositions(sourceVerts);
			// Re-reads the vertices from the mesh rather than using the array just written, then
			// maps the vertex back to world to measure the error.
			Vec3[] updated = sourceMesh.getVertexPositions();
			Vec3 updatedWorld = sourceToWorld.times(updated[selectedIndex]);
			double err = updatedWorld.minus(snapTargetWorld).length();
			boolean movedRight = updatedWorld.x > anchorWorld.x;
			// Both conditions are needed: an err below 1e-6 shows the vertex reached the target,
			// and movedRight rules out ending at or left of the starting x.
			if(err < 1e-6 && movedRight){
				text.append("Mesh Snap To: Success\n");
				meshSnapTest.addChild(new TestResult("Mesh Snap To: Success",true));
			}else{
				text.append("Mesh Snap To: Failed (err="+err+", movedRight="+movedRight+")\n");
				meshSnapTest.addChild(new TestResult("Mesh Snap To: Failed (err="+err+", movedRight="+movedRight+")",false));
				meshSnapTest.setPassed(false);
			}
		}finally{
			if(tests.shouldForceCloseTestWindows()) BrineTro.closeWindow(adsWindow);
		}
		return meshSnapTest;
	}

	/**
	 * Treats each consecutive pair of target vertices as a segment in world space. It returns the
	 * closest point to the anchor among points whose x lies more than 1e-9 right of the anchor. No
	 * segment joins the last vertex to the first, so a single vertex gives null, and ties go to
	 * the earlier segment because the comparison is strict.
	 */
	private Vec3 findClosestRightSnapPointWorld(Vec3 anchorWorld, ObjectInfo targetInfo, Mesh targetMesh){
		Vec3[] targetLocalVerts = targetMesh.getVertexPositions();
		if(targetLocalVerts == null || targetLocalVerts.length == 0) return null;
		Mat4 targetToWorld = targetInfo.getCoords().duplicate().fromLocal();
		Vec3 bestPoint = null;
		double bestDist2 = Double.POSITIVE_INFINITY;
		double rightEps = 1e-9;
		for(int i=0; i<targetLocalVerts.length-1; i++){
			Vec3 a = targetToWorld.times(targetLocalVerts[i]);
			Vec3 b = targetToWorld.times(targetLocalVerts[i+1]);
			Vec3 p = closestPointOnSegment(anchorWorld, a, b);
			if(p.x <= anchorWorld.x + rightEps) continue;
			// Squared distance is enough for ranking and needs no square root.
			double d2 = p.minus(anchorWorld).length2();
			if(d2 < bestDist2){
				bestDist2 = d2;
				bestPoint = p;
			}
		}
		return bestPoint;
	}

	/**
	 * Projects p onto the line through a and b and clamps the parameter to the segment. Example:
	 * a=(0,0,0), b=(2,0,0), p=(3,1,0) gives t=6/4=1.5, clamped to 1, so b is returned. A segment
	 * with squared length at most 1e-12 returns a copy of a.
	 */
	private Vec3 closestPointOnSegment(Vec3 p, Vec3 a, Vec3 b){
		Vec3 ab = b.minus(a);
		double abLen2 = ab.length2();
		if(abLen2 <= 1e-12) return new Vec3(a);
		double t = p.minus(a).dot(ab) / abLen2;
		if(t < 0.0) t = 0.0;
		else if(t > 1.0) t = 1.0;
		return a.plus(ab.times(t));
	}

    /**
     * Resolves a tests folder beside the running jar or class directory and creates it if needed.
     * If the code location cannot be resolved, the exception is printed and null is returned.
     */
    public String getTestFolder(){
        String pathDir = null;
        
        try{
            // Get the parent directory of the running code's location
            Path path = Paths.get(Tests.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            pathDir = path.getParent().toString();

            // Append folder name
            pathDir = pathDir + File.separator + "tests";

            File dir = new File(pathDir);
            if(!dir.exists()) dir.mkdirs();

        }catch(Exception e){
            e.printStackTrace();
        }
        return pathDir;
    }
    
    public String getCodeForSelection(){
        String result = "";
        return result;
    }
    //creates a scene with a camera, a light and default textures and opens it in a new window
    public ADSWindow newWindow(){
        // The camera sits at (0,0,20), looking down -z with y up. The light gets a duplicate of
        // that frame, so the two objects do not share one CoordinateSystem. The window is shown
        // before it is returned.
        Scene theScene = new Scene();
        CoordinateSystem coords = new CoordinateSystem(new Vec3(0, 0, 20), new Vec3(0, 0, -1), Vec3.vy());
        ObjectInfo info = new ObjectInfo(new SceneCamera(), coords, "Camera 1");
        theScene.addObject(info, null);

        info = new ObjectInfo(new DirectionalLight(new RGBColor(1.0F, 1.0F, 1.0F), 0.8F), coords.duplicate(), "Light 1");
        theScene.addObject(info, null);

        UniformTexture redTexture = new UniformTexture();
        redTexture.setName("Red");
        redTexture.diffuseColor = new RGBColor(1.0F, 0.16F, 0.16F);
        theScene.addTexture(redTexture);

        UniformTexture greenTexture = new UniformTexture();
        greenTexture.setName("Green");
        greenTexture.diffuseColor = new RGBColor(0.12F, 0.84F, 0.12F);
        theScene.addTexture(greenTexture);

        UniformTexture lightBlueTexture = new UniformTexture();
        lightBlueTexture.setName("Light Blue");
        lightBlueTexture.diffuseColor = new RGBColor(0.27F, 0.5F, 0.93F);
        theScene.addTexture(lightBlueTexture);

        UniformTexture orangeTexture = new UniformTexture();
        orangeTexture.setName("Orange");
        orangeTexture.diffuseColor = new RGBColor(1.0F, 0.46F, 0.16F);
        theScene.addTexture(orangeTexture);

        UniformTexture greyTexture = new UniformTexture();
        greyTexture.setName("Grey");
        greyTexture.diffuseColor = new RGBColor(0.4F, 0.4F, 0.4F);
        theScene.addTexture(greyTexture);

        ADSWindow adsWindow = new ADSWindow(theScene);
        adsWindow.setVisible(true);
        return adsWindow;
    }

    /**
     * Each scene helper wraps an object in an ObjectInfo at the given origin, adds it through
     * addObjectFast with a fresh UndoRecord, and returns the info so callers can parent, select or
     * inspect it.
     */
    public ObjectInfo addCubeToScene(ADSWindow window, Vec3 location, double size, String name){
        Cube cube = new Cube(size, size, size);
        CoordinateSystem coords = new CoordinateSystem();
        coords.setOrigin(location);
        ObjectInfo info = new ObjectInfo(cube, coords, name);
        UndoRecord undo = new UndoRecord(window, false);
        window.addObjectFast(info, undo);
        return info;
    }

    /**
     * Same as the overload above, but with separate x, y and z sizes.
     */
    public ObjectInfo addCubeToScene(ADSWindow window, Vec3 location, double x, double y, double z, String name){
        Cube cube = new Cube(x, y, z);
        CoordinateSystem coords = new CoordinateSystem();
        coords.setOrigin(location);
        ObjectInfo info = new ObjectInfo(cube, coords, name);
        UndoRecord undo = new UndoRecord(window, false);
        window.addObjectFast(info, undo);
        return info;
    }

    /**
     * Same as addFolderToScene except that the folder action is SUBTRACT; both use a new default
     * CoordinateSystem.
     */
    public ObjectInfo addSubtractFolderToScene(ADSWindow window, String name){
        Folder folder = new Folder();
        folder.setAction(Folder.SUBTRACT);
        CoordinateSystem coords = new CoordinateSystem();
        ObjectInfo info = new ObjectInfo(folder, coords, name);
        UndoRecord undo = new UndoRecord(window, false);
        window.addObjectFast(info, undo);
        return info;
    }

    public ObjectInfo addSphereToScene(ADSWindow window, Vec3 location, double size, String name){
        Sphere sphere = new Sphere(size, size, size);
        CoordinateSystem coords = new CoordinateSystem();
        coords.setOrigin(location);
        ObjectInfo info = new ObjectInfo(sphere, coords, name);
        UndoRecord undo = new UndoRecord(window, false);
        window.addObjectFast(info, undo);
        return info;
    }

    public ObjectInfo addFolderToScene(ADSWindow window, String name){
        Folder folder = new Folder();
        folder.setAction(Folder.FOLDER);
        CoordinateSystem coords = new CoordinateSystem();
        ObjectInfo info = new ObjectInfo(folder, coords, name);
        UndoRecord undo = new UndoRecord(window, false);
        window.addObjectFast(info, undo);
        return info;
    }

    /**
     * Every control point gets smoothness 1.0, and the bend radius is fixed at 6.0 whatever the
     * diameter. setScene links the object to the window's scene before it is added.
     */
    public ObjectInfo addArcTubeToScene(ADSWindow window, Vec3[] v, double diameter, double wall, String name){
        float[] smooth = new float[v.length];
        for(int i=0; i<v.length; i++){
            smooth[i] = 1.0f;
        }
        ArcObject obj = new ArcObject(v, smooth, 0, false);
        obj.setTubeDiameter(diameter);
        obj.setTubeWall(wall);
        obj.setBendRadius(6.0);
        obj.setScene(window.getScene());
        CoordinateSystem coords = new CoordinateSystem();
        ObjectInfo info = new ObjectInfo(obj, coords, name);
        UndoRecord undo = new UndoRecord(window, false);
        window.addObjectFast(info, undo);
        return info;
    }

    /**
     * Builds a square of side size centred on the local origin in the XY plane, with smoothness 0
     * at every corner, and records the thickness as the plate material thickness. For example,
     * size 2.3 puts the corners at ±1.15. The orientation's x, y and z are passed straight to
     * setOrientation.
     */
    public ObjectInfo addPlate(ADSWindow window, Vec3 location, Vec3 orientation, double size, double thickness, String name){
        Vec3 v[] = new Vec3[4];
        v[0] = new Vec3(-size / 2, -size / 2, 0.0);
        v[1] = new Vec3(-size / 2, size / 2, 0.0);
        v[2] = new Vec3(size / 2, size / 2, 0.0);
        v[3] = new Vec3(size / 2, -size / 2, 0.0);
        float[] smoothness = new float[4];
        smoothness[0] = 0;
        smoothness[1] = 0;
        smoothness[2] = 0;
        smoothness[3] = 0;
        Curve curve = new Curve(v, smoothness, 0, true);
        curve.setPlateMaterialThickness(thickness);
        CoordinateSystem coords = new CoordinateSystem();
        coords.setOrigin(location);
        coords.setOrientation(orientation.x, orientation.y, orientation.z);
        ObjectInfo info = new ObjectInfo(curve, coords, name);
        UndoRecord undo = new UndoRecord(window, false);
        window.addObjectFast(info, undo);
        return info;
    }

    /**
     * Same square and placement as addPlate, but with no plate material thickness set.
     */
    public ObjectInfo addCurve(ADSWindow window, Vec3 location, Vec3 orientation, double size, String name){
        Vec3 v[] = new Vec3[4];
        v[0] = new Vec3(-size / 2, -size / 2, 0.0);
        v[1] = new Vec3(-size / 2, size / 2, 0.0);
        v[2] = new Vec3(size / 2, size / 2, 0.0);
        v[3] = new Vec3(size / 2, -size / 2, 0.0);
        float[] smoothness = new float[4];
        smoothness[0] = 0;
        smoothness[1] = 0;
        smoothness[2] = 0;
        smoothness[3] = 0;
        Curve curve = new Curve(v, smoothness, 0, true);
        CoordinateSystem coords = new CoordinateSystem();
        coords.setOrigin(location);
        coords.setOrientation(orientation.x, orientation.y, orientation.z);
        ObjectInfo info = new ObjectInfo(curve, coords, name);
        UndoRecord undo = new UndoRecord(window, false);
        window.addObjectFast(info, undo);
        return info;
    }
}
