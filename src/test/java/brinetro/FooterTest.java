/*
 * Opens a window on a default scene for each test and drives footer bar state, plus the plate,
 * tube, mesh and curve editing commands, through ADSWindow. It then checks world geometry and
 * object counts, usually undoing afterwards to check the earlier state comes back. Helpers build
 * square plates and 1.0-diameter tubes and map curve vertices into world space. Commands that
 * block on a dialog run on a separate thread, while the test waits for the dialog and presses its
 * button on the event thread.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.Folder;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.texture.UniformTexture;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The footer bar, plates and footer commands, run through the window as the footer bar calls them. */
class FooterTest {

	/**
	 * Adds through the window with a new UndoRecord and returns the same info, so calls can be
	 * nested.
	 */
	static ObjectInfo add(ADSWindow w, ObjectInfo info) {
		w.addObject(info, new UndoRecord(w, false));
		return info;
	}

	/**
	 * Closed square of side size centred on the local origin in the XY plane, with thickness 0.25;
	 * vertices 0 and 2 are opposite corners.
	 */
	static ObjectInfo plate(ADSWindow w, double size, CoordinateSystem coords) {
		double h = size / 2;
		Curve c = new Curve(new Vec3[] {new Vec3(-h, -h, 0), new Vec3(-h, h, 0), new Vec3(h, h, 0), new Vec3(h, -h, 0)}, new float[4], 0, true);
		c.setPlateMaterialThickness(0.25);
		return add(w, new ObjectInfo(c, coords, "plate"));
	}

	/**
	 * Open tube through the given points with diameter 1.0. Its 0.5 radius gives the 0.5 and 1.5
	 * figures in the trim, weld and tab plate tests.
	 */
	static ObjectInfo tube(ADSWindow w, Vec3... v) {
		ArcObject arc = new ArcObject(v, new float[v.length], 0, false);
		arc.setTubeDiameter(1.0);
		return add(w, new ObjectInfo(arc, new CoordinateSystem(), "tube"));
	}

	/**
	 * Coordinate system at the given origin, turned by the three orientation angles.
	 */
	static CoordinateSystem cs(Vec3 origin, double x, double y, double z) {
		CoordinateSystem c = new CoordinateSystem();
		c.setOrigin(origin);
		c.setOrientation(x, y, z);
		return c;
	}

	/**
	 * Maps each curve vertex through fromLocal into world space; the cast limits it to Curve
	 * objects.
	 */
	static Vec3[] world(ObjectInfo info) {
		Vec3 v[] = ((Curve) info.getObject()).getVertexPositions();
		for (int i = 0; i < v.length; i++)
			v[i] = info.getCoords().fromLocal().times(v[i]);
		return v;
	}

	/**
	 * invokeAndWait returns once the events queued before it have run. The second call also lets
	 * events posted during the first one run before the test reads UI state.
	 */
	static void settle() throws Exception {
		SwingUtilities.invokeAndWait(() -> {});
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	void footerButtonsFollowSelectionAndSearchSelects() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		ObjectInfo p = plate(w, 4, new CoordinateSystem());
		ObjectInfo t = tube(w, new Vec3(-5, 0, 0), new Vec3(5, 0, 0), new Vec3(5, 5, 0));
		w.setSelection(p);
		settle();
		// The footer state string names the controls shown: a selected plate shows save, flatten
		// and trim but not notch intersection.
		String state = w.getFooterBar().getState();
		assertTrue(state.contains("saveButton") && state.contains("flattenButton") && state.contains("trimPlate"), state);
		assertFalse(state.contains("notchIntersectionButton"), state);
		w.setSelection(t);
		settle();
		assertTrue(w.getFooterBar().getState().contains("tubeBendMarkersButton"));
		// Once the window is no longer modified, the save button drops out of the state.
		w.clearModified();
		settle();
		assertFalse(w.getFooterBar().getState().contains("saveButton"));
		// typing in the search field selects every matching object
		SwingUtilities.invokeAndWait(() -> ((javax.swing.JTextField) find(w.getFooterBar().getComponent(), javax.swing.JTextField.class)).setText("PLA"));
		assertEquals(1, w.getSelectedIndices().length);
		assertSame(p, w.getScene().getObject(w.getSelectedIndices()[0]));
		// pressing the axes button shows the coordinate axes in every view
		boolean axes = ((SceneViewer) w.getAllViews()[0]).getShowAxes();
		SwingUtilities.invokeAndWait(() -> {
			for (Component c : w.getFooterBar().getComponent().getComponents())
				if (c instanceof JButton && "Toggle Coordinate Axes".equals(((JButton) c).getToolTipText()))
					c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false, java.awt.event.MouseEvent.BUTTON1));
		});
		// Compares view 3 now against view 0's earlier setting, which relies on all views starting
		// with the same axes setting.
		assertEquals(!axes, ((SceneViewer) w.getAllViews()[3]).getShowAxes());
		assertTrue(ADSWindow.objectNameMatchesSearch("Arc Tube 2", "tube"));
		assertFalse(ADSWindow.objectNameMatchesSearch("Arc Tube 2", "plate"));
	}

	/**
	 * Depth-first search that returns the first component of the given type, or null if there is
	 * none.
	 */
	static Component find(Container c, Class<?> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return child;
			if (child instanceof Container && find((Container) child, type) != null)
				return find((Container) child, type);
		}
		return null;
	}

	@Test
	void showInListExpandsTheTreeToTheSelection() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		ObjectInfo folder = add(w, new ObjectInfo(new Folder(), new CoordinateSystem(), "Group"));
		ObjectInfo p = plate(w, 4, new CoordinateSystem());
		folder.addChild(p, 0);
		p.setParent(folder);
		// The tree is rebuilt after reparenting so the nested plate has a node to select.
		w.rebuildItemList();
		w.setSelection(p);
		w.showInList();
		JTree tree = (JTree) w.getItemList();
		settle();
		// JTree.isVisible holds only when every ancestor of the selected node is expanded; the
		// check runs on the event thread.
		SwingUtilities.invokeAndWait(() -> assertTrue(tree.isVisible(tree.getSelectionPath())));
	}

	@Test
	void flattenTurnsThePlateLevelAndUndoTurnsItBack() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		// Tilted by 30 and 20 about x and y and moved off the origin, so the plate starts neither
		// level nor centred.
		CoordinateSystem tilted = cs(new Vec3(1, 2, 3), 30, 20, 0);
		ObjectInfo p = plate(w, 4, tilted);
		Vec3 before[] = world(p);
		w.setSelection(p);
		w.flattenPlateCommand();
		Vec3 after[] = world(p);
		for (Vec3 v : after)
			assertEquals(after[0].y, v.y, 1e-6);
		// The diagonal between corners 0 and 2 keeps its length, so the plate was moved rigidly
		// rather than distorted.
		assertEquals(before[0].distance(before[2]), after[0].distance(after[2]), 1e-6);
		w.undoCommand();
		// Undo puts vertex 1 back to its original world position.
		assertEquals(0, before[1].distance(world(p)[1]), 1e-9);
	}

	@Test
	void flattenLeavesAPlateWithCollinearFirstPointsInPlace() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		// The first three points all lie on y = -2, so they fix no plane; the plate is expected to
		// stay where it is.
		Curve c = new Curve(new Vec3[] {new Vec3(-2, -2, 0), new Vec3(0, -2, 0), new Vec3(2, -2, 0), new Vec3(2, 2, 0), new Vec3(-2, 2, 0)}, new float[5], 0, true);
		ObjectInfo p = add(w, new ObjectInfo(c, new CoordinateSystem(), "plate"));
		Vec3 before[] = world(p);
		w.setSelection(p);
		w.flattenPlateCommand();
		assertEquals(0, before[3].distance(world(p)[3]), 1e-9);
	}

	@Test
	void trimCutsTheTubeOutOfThePlate() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		// plate 4 x 4 in the XY plane; one tube through its middle along z, one across its right edge
		ObjectInfo p = plate(w, 4, new CoordinateSystem());
		// The first tube, radius 0.5 along z through the centre, should leave a round hole of
		// radius 0.5.
		tube(w, new Vec3(0, 0, -3), new Vec3(0, 0, 3));
		// The second tube runs along y at x = 2 on the right edge, so trimming pulls that edge in
		// to 2 - 0.5 = 1.5.
		tube(w, new Vec3(2, -5, 0), new Vec3(2, 5, 0));
		w.setSelection(p);
		int count = w.getScene().getNumObjects();
		w.trimSelectedObjects();
		// The hole is the one new object the trim adds.
		assertEquals(count + 1, w.getScene().getNumObjects());
		ObjectInfo hole = p.getChildren()[0];
		assertEquals("Hole", hole.getName());
		for (Vec3 v : world(hole))
			assertEquals(0.5, Math.hypot(v.x, v.y), 0.03);
		double maxx = -1;
		for (Vec3 v : world(p))
			maxx = Math.max(maxx, v.x);
		assertEquals(1.5, maxx, 0.03);
		w.undoCommand();
		assertEquals(count, w.getScene().getNumObjects());
		// Undo restores the plain four-corner outline.
		assertEquals(4, ((Curve) p.getObject()).getVertices().length);
	}

	@Test
	void joinMeshesMakesOneMeshAndUndoSplitsIt() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		ObjectInfo a = add(w, new ObjectInfo(new Cube(1, 1, 1).convertToTriangleMesh(0.1), new CoordinateSystem(), "A"));
		// Unit cubes at x = 0 and x = 3 span x from -0.5 to 3.5, so the joined bounds are 4 wide.
		ObjectInfo b = add(w, new ObjectInfo(new Cube(1, 1, 1).convertToTriangleMesh(0.1), cs(new Vec3(3, 0, 0), 0, 0, 0), "B"));
		w.setSelection(new ObjectInfo[] {a, b});
		int count = w.getScene().getNumObjects();
		w.joinMeshesCommand();
		assertEquals(count - 1, w.getScene().getNumObjects());
		// Removing two objects and adding one leaves count - 1 objects, with the joined mesh last,
		// at index count - 2.
		ObjectInfo joined = w.getScene().getObject(count - 2);
		assertTrue(joined.getObject() instanceof TriangleMesh);
		assertEquals(4, joined.getTranslatedBounds().getSize().x, 1e-6);
		w.undoCommand();
		assertEquals(count, w.getScene().getNumObjects());
		assertTrue(w.getScene().indexOf(a) >= 0 && w.getScene().indexOf(b) >= 0);
	}

	@Test
	void colourDiameterAndGroupWithUndo() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		Vec3 v[] = new Vec3[8];
		for (int i = 0; i < 8; i++)
			v[i] = new Vec3(Math.cos(i * Math.PI / 4), Math.sin(i * Math.PI / 4), 0);
		float s[] = {1, 1, 1, 1, 1, 1, 1, 1};
		ObjectInfo circle = add(w, new ObjectInfo(new Curve(v, s, Curve.INTERPOLATING, true), new CoordinateSystem(), "circle"));
		ObjectInfo group = add(w, new ObjectInfo(new Folder(), new CoordinateSystem(), "Group"));
		w.setSelection(circle);
		w.setSelectionColor(new Color(255, 0, 0));
		UniformTexture tex = (UniformTexture) circle.getObject().getTexture();
		// Diffuse colour components are floats from 0 to 1, so a red value of 255 reads as 1.
		assertEquals(1f, tex.diffuseColor.getRed(), 1e-6);
		assertEquals(0f, tex.diffuseColor.getGreen(), 1e-6);
		w.setCurveDiameter(circle, 5);
		// Diameter 5 puts vertex 3 at radius 2.5.
		assertEquals(2.5, ((Curve) circle.getObject()).getVertexPositions()[3].length(), 1e-9);
		w.undoCommand();
		assertEquals(1.0, ((Curve) circle.getObject()).getVertexPositions()[3].length(), 1e-9);
		// The second undo reverts the colour, so the texture is no longer the one that was set.
		w.undoCommand();
		assertNotEquals(tex, circle.getObject().getTexture());
		// Set Group: pick "Group" in the dialog and press Set
		Thread t = new Thread(w::setObjectGroupCommand);
		t.start();
		JList<?> list = null;
		// Polls up to 100 times at 50 ms, about 5 s, for the dialog to show.
		for (int i = 0; i < 100 && list == null; i++) {
			Thread.sleep(50);
			for (Window win : Window.getWindows())
				if (win.isShowing() && win instanceof brinetro.dialog.SetParentDialog)
					list = (JList<?>) find((Container) win, JList.class);
		}
		assertNotNull(list);
		JList<?> l = list;
		SwingUtilities.invokeAndWait(() -> {
			for (Window win : Window.getWindows())
				if (win instanceof brinetro.dialog.SetParentDialog) {
					javax.swing.JTextField tf = (javax.swing.JTextField) find((Container) win, javax.swing.JTextField.class);
					tf.setText("Grou");
					// The text is set to "Grou" and then a typed 'p' is dispatched, so a key event
					// reaches the field's listeners.
					tf.dispatchEvent(new java.awt.event.KeyEvent(tf, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, 'p'));
				}
			for (int i = 0; i < l.getModel().getSize(); i++)
				if (l.getModel().getElementAt(i).toString().contains("Group"))
					l.setSelectedIndex(i);
			for (Window win : Window.getWindows())
				if (win instanceof brinetro.dialog.SetParentDialog)
					((javax.swing.JDialog) win).getRootPane().getDefaultButton().doClick();
		});
		// Waits up to 5 s for the command thread before checking the parent.
		t.join(5000);
		assertSame(group, circle.getParent());
		w.undoCommand();
		assertEquals(null, circle.getParent());
		assertEquals(0, group.getChildren().length);
	}

	@Test
	void joinTubesEndToEndAndWeldTheJoint() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		ObjectInfo a = tube(w, new Vec3(0, 0, 0), new Vec3(5, 0, 0));
		// Both tubes end at (5, 0, 0) and meet there in an L.
		ObjectInfo b = tube(w, new Vec3(5, 5, 0), new Vec3(5, 0, 0));
		w.setSelection(new ObjectInfo[] {a, b});
		w.weldJointCommand();
		ObjectInfo weld = a.getChildren().length > 0 ? a.getChildren()[0] : b.getChildren()[0];
		assertEquals("Weld Joint", weld.getName());
		for (Vec3 v : world(weld))
			assertEquals(0.5, v.distance(new Vec3(5, 0, 0)), 1e-9);
		w.undoCommand();
		assertEquals(0, a.getChildren().length + b.getChildren().length);
		int count = w.getScene().getNumObjects();
		w.setSelection(new ObjectInfo[] {a, b});
		// After the weld is undone, the same pair is joined into one tube.
		w.joinTubesCommand();
		assertEquals(count - 1, w.getScene().getNumObjects());
		ObjectInfo joined = w.getScene().getObject(w.getSelectedIndices()[0]);
		assertTrue(joined.getObject() instanceof ArcObject);
		// The shared end counts once: (0,0,0), (5,0,0), then b's far end (5,5,0).
		assertEquals(3, world(joined).length);
		assertEquals(0, world(joined)[2].distance(new Vec3(5, 5, 0)), 1e-9);
	}

	@Test
	void underlayContourTraceAndAlignment() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		// A 2-sided cube centred on the origin, with its top face at y = 1.
		ObjectInfo block = add(w, new ObjectInfo(new Cube(2, 2, 2).convertToTriangleMesh(0.1), new CoordinateSystem(), "block"));
		Vec3 grid[][] = new Vec3[5][5];
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 5; j++)
				grid[i][j] = new Vec3(i - 2, 5, j - 2);
		// A 5 × 5 sheet at y = 5 above the block; vertex 12 is the middle one, over the block's
		// centre.
		ObjectInfo sheet = add(w, new ObjectInfo(new brinetro.object.SplineMesh(grid, new float[5], new float[5], 0, false, false), new CoordinateSystem(), "sheet"));
		w.setSelection(sheet);
		assertTrue(Underlay.isUnderlayEligible(w));
		// The underlay opens a dialog, so it runs on its own thread while the test presses the
		// dialog's first button.
		Thread t = new Thread(() -> new Underlay(w).underlaySelectedSplineMesh());
		t.start();
		JButton button = (JButton) find(MachineSettingsTest.waitForDialog("Underlay"), JButton.class);
		SwingUtilities.invokeAndWait(button::doClick);
		double y = 5;
		// Polls up to 400 times at 50 ms, about 20 s, until the middle vertex leaves y = 5.
		for (int i = 0; i < 400 && y == 5; i++) {
			Thread.sleep(50);
			y = ((brinetro.object.SplineMesh) sheet.getObject()).getVertexPositions()[12].y;
		}
		assertEquals(0.75, y, 0.05);
		// a line above the block traced down onto its top
		ObjectInfo line = add(w, new ObjectInfo(new Curve(new Vec3[] {new Vec3(-0.5, 9, 0), new Vec3(0.5, 9, 0)}, new float[2], 0, false), new CoordinateSystem(), "line"));
		// The sheet is hidden so the trace lands on the block's top rather than on the sheet.
		sheet.setVisible(false);
		w.setSelection(line);
		new ContourTrace(w).trace();
		ObjectInfo trace = w.getScene().getObject(w.getSelectedIndices()[0]);
		assertEquals("Contour Trace", trace.getName());
		for (Vec3 v : world(trace))
			assertEquals(1.0, v.y, 1e-9);
		// the line moved so its nearest vertex sits on the block's nearest corner
		trace.setVisible(false);
		w.setSelection(line);
		new SpatialAlignment(w).start();
		double gap = Double.MAX_VALUE;
		// Smallest distance from any block vertex to either end of the line, expected to be 0
		// after alignment.
		for (Vec3 p : SpatialAlignment.worldVertices(block))
			gap = Math.min(gap, Math.min(p.distance(world(line)[0]), p.distance(world(line)[1])));
		assertEquals(0, gap, 1e-9);
	}

	@Test
	void tabPlateSnapAndSquareSize() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		ObjectInfo t = tube(w, new Vec3(-5, 0, 0), new Vec3(5, 0, 0));
		// bolt standing upright 3 in front of the tube: the plate lies flat from the tube out past the bolt
		ObjectInfo bolt = add(w, new ObjectInfo(new brinetro.object.Bolt(1, 0.5), cs(new Vec3(0, 0, 3), 0, 0, 0), "bolt"));
		w.setSelection(new ObjectInfo[] {t, bolt});
		w.createTabPlateCommand();
		ObjectInfo plate = w.getScene().getObject(w.getSelectedIndices()[0]);
		assertEquals(0.25, ((Curve) plate.getObject()).getPlateMaterialThickness(), 1e-9);
		// Zero y extent means the plate lies flat; z runs from the tube surface at 0.5 to 3.5,
		// past the bolt at 3.
		assertEquals(0, plate.getTranslatedBounds().getSize().y, 1e-9);
		assertEquals(0.5, plate.getTranslatedBounds().minz, 1e-9);
		assertEquals(3.5, plate.getTranslatedBounds().maxz, 1e-9);
		// The plate's first child is expected to be the round bolt hole.
		assertTrue(((Curve) plate.getChildren()[0].getObject()).isCircleShape());
		// snap: the end of a short line moves onto the tube's centre line
		ObjectInfo line = add(w, new ObjectInfo(new Curve(new Vec3[] {new Vec3(1, 2, 0), new Vec3(1, 0.3, 0)}, new float[2], 0, false), new CoordinateSystem(), "line"));
		w.setSelection(new ObjectInfo[] {line, t});
		// The end at (1, 0.3) should snap to (1, 0, 0) on the tube's centre line, while the far
		// end stays put.
		w.conformCurveToCurvesCommand();
		assertEquals(0, world(line)[1].distance(new Vec3(1, 0, 0)), 1e-9);
		assertEquals(0, world(line)[0].distance(new Vec3(1, 2, 0)), 1e-9);
		w.undoCommand();
		// Undo returns the snapped end to its original place.
		assertEquals(0, world(line)[1].distance(new Vec3(1, 0.3, 0)), 1e-9);
		// a square plate made 6 wide about its centre
		ObjectInfo square = plate(w, 4, new CoordinateSystem());
		// Resizing to 6 keeps the bounds centred on the origin.
		w.setSquareSize(square, 6);
		assertEquals(6, square.getTranslatedBounds().getSize().x, 1e-9);
		assertEquals(0, square.getTranslatedBounds().getCenter().length(), 1e-9);
	}
}
