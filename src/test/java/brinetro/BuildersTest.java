/*
 * Tests builders through the window. They cover the metal rack and rancher gate wizards, the frame
 * design optimiser, text tool paths placed on a tube, kerf outlines drawn around a cut path, and
 * the dimension solver. Tubes are made by a shared helper with a fixed 0.065 wall. Builders that
 * work on background threads are awaited by joining those threads by name, or by polling the scene
 * or a status label. Results are then read back from the scene's objects.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Cube;
import brinetro.object.DimensionLinearObject;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.ObjectInfo;
import brinetro.object.TextToolPath;
import brinetro.object.ToolPath;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Builders, frame design, text tool paths, kerf outlines and the dimension solver, run through the window. */
class BuildersTest {

	/**
	 * Origin at zero with the z axis as direction and y as up.
	 */
	static CoordinateSystem identity() {
		return new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy());
	}

	/**
	 * One zero smoothness value per point. The arc gets the window's scene before it is added to
	 * the window.
	 */
	static ObjectInfo tube(ADSWindow window, String name, double od, Vec3... points) {
		ArcObject arc = new ArcObject(points, new float[points.length], 0, false);
		arc.setTubeDiameter(od);
		arc.setTubeWall(0.065);
		arc.setScene(window.getScene());
		ObjectInfo info = new ObjectInfo(arc, identity(), name);
		window.addObject(info, null);
		return info;
	}

	/**
	 * Keeps scene order; a subclass of type also matches.
	 */
	static <T> List<ObjectInfo> objectsOf(Scene scene, Class<T> type) {
		List<ObjectInfo> list = new ArrayList<>();
		for (ObjectInfo info : scene.getObjects())
			if (type.isInstance(info.getObject()))
				list.add(info);
		return list;
	}

	/**
	 * Joins every live thread with that name for up to 20 s each; returns at once if none is
	 * running.
	 */
	static void joinWorker(String name) throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (name.equals(t.getName()))
				t.join(20000);
	}

	/** The text of the label placed after the label with the given text. */
	static String beside(java.awt.Container panel, String label) {
		java.awt.Component[] c = panel.getComponents();
		// Stops one short of the end so c[i + 1] exists; the neighbour is cast to JLabel, so a
		// different component there throws ClassCastException.
		for (int i = 0; i < c.length - 1; i++)
			if (c[i] instanceof javax.swing.JLabel && label.equals(((javax.swing.JLabel) c[i]).getText()))
				return ((javax.swing.JLabel) c[i + 1]).getText();
		return null;
	}

	@Test
	void metalRackBuildsItsTubesAndMirrorPlanes() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		// The wizard starts on the event thread and builds on a thread named "Create-Worker",
		// which is joined before the scene is read.
		SwingUtilities.invokeAndWait(() -> brinetro.wizard.MetalRack.generate(window));
		joinWorker("Create-Worker");
		List<ObjectInfo> tubes = objectsOf(window.getScene(), ArcObject.class);
		// The rack has five tubes, all 1.75 OD with 0.065 wall, and four mirror planes.
		assertEquals(5, tubes.size());
		for (ObjectInfo t : tubes) {
			assertEquals(1.75, ((ArcObject) t.getObject()).getTubeDiameter(), 1e-9, t.getName());
			assertEquals(0.065, ((ArcObject) t.getObject()).getTubeWall(), 1e-9);
		}
		assertEquals(4, objectsOf(window.getScene(), MirrorPlaneObject.class).size());
		// The first tube is taken as the back tube: four vertices and a bend radius of 6.
		ArcObject back = (ArcObject) tubes.get(0).getObject();
		assertEquals(4, back.getVertices().length);
		assertEquals(6.0, back.getBendRadius(), 1e-9);
		// For the notch ring named "Notch 1 32 100", each point, including the last to the first,
		// lies within 0.2 of the next. If no object has that name, nothing is checked.
		for (ObjectInfo info : window.getScene().getObjects())
			if ("Notch 1 32 100".equals(info.getName())) {
				Vec3[] ring = ((brinetro.object.Curve) info.getObject()).getVertexPositions();
				for (int i = 0; i < ring.length; i++)
					assertTrue(ring[i].distance(ring[(i + 1) % ring.length]) < 0.2, "the notch ring runs point to neighbouring point");
			}
		// Undo removes every tube the wizard added in one step.
		window.undoCommand();
		assertEquals(0, objectsOf(window.getScene(), ArcObject.class).size(), "one undo takes the rack away");
		window.dispose();
	}

	@Test
	void rancherGateIsAsWideAndAsHighAsEntered() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		// invokeLater because generate shows a modal dialog, which the test then confirms with OK.
		SwingUtilities.invokeLater(() -> brinetro.wizard.RancherGate.generate(window));
		javax.swing.JDialog d = MachineSettingsTest.waitForDialog("Cross Brace X Tube");
		SwingUtilities.invokeAndWait(InAppTestsTest.find(d.getContentPane(), javax.swing.AbstractButton.class, "OK")::doClick);
		// Polls up to 10 s for the first tube, then joins the worker so the scene is complete.
		for (int i = 0; i < 100 && objectsOf(window.getScene(), ArcObject.class).isEmpty(); i++)
			Thread.sleep(100);
		joinWorker("CreateCrossBraceX-Worker");
		Vec3[] left = null, right = null;
		// left is the first tube named "Rancher Gate" and right is the one named "Tube Right
		// Vertical"; index 0 is the bottom of each post.
		for (ObjectInfo t : objectsOf(window.getScene(), ArcObject.class))
			if (left == null && "Rancher Gate".equals(t.getName()))
				left = ((ArcObject) t.getObject()).getVertexPositions();
			else if ("Tube Right Vertical".equals(t.getName()))
				right = ((ArcObject) t.getObject()).getVertexPositions();
		// Centres are 120 + 1.75 = 121.75 apart. Right at 60.875 puts left at -60.875, so the gate
		// is centred on x = 0.
		assertEquals(120 + 1.75, right[0].x - left[0].x, 1e-9, "the posts stand the entered width plus one OD apart");
		assertEquals(60 + 1.75 / 2, right[0].x, 1e-9);
		// Point 0 sits 50 above point 1 on the left post.
		assertEquals(50, left[0].y - left[1].y, 1e-9, "the posts span the entered height");
		window.dispose();
	}

	@Test
	void frameDesignAddsABraceAcrossASquareFrame() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		// A 20 x 20 square in the z = 0 plane made of four 1.5 OD tubes.
		Vec3 p0 = new Vec3(0, 0, 0), p1 = new Vec3(20, 0, 0), p2 = new Vec3(20, 20, 0), p3 = new Vec3(0, 20, 0);
		tube(window, "A", 1.5, p0, p1);
		tube(window, "B", 1.5, p1, p2);
		tube(window, "C", 1.5, p2, p3);
		tube(window, "D", 1.5, p3, p0);
		FrameDesign design = new FrameDesign(window);
		SwingUtilities.invokeAndWait(design::optimise);
		// optimise opens a new JFrame, taken here as the last frame AWT knows.
		javax.swing.JFrame frame = (javax.swing.JFrame) java.awt.Frame.getFrames()[java.awt.Frame.getFrames().length - 1];
		// The first component of the content pane holds the status labels read by beside.
		java.awt.Container panel = (java.awt.Container) frame.getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(InAppTestsTest.find(frame, javax.swing.JButton.class, "Start")::doClick);
		// After Start, polls up to 30 s until the "Rejected: " count is no longer 0.
		for (int i = 0; i < 300 && "0".equals(beside(panel, "Rejected: ")); i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(InAppTestsTest.find(frame, javax.swing.JButton.class, "Stop")::doClick);
		// Joins threads whose class is nested in FrameDesign, so the optimiser has stopped before
		// the scene is read.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getEnclosingClass() == FrameDesign.class)
				t.join(20000);
		SwingUtilities.invokeAndWait(() -> {});
		List<ObjectInfo> tubes = objectsOf(window.getScene(), ArcObject.class);
		assertTrue(tubes.size() >= 5, "a brace is added");
		// Index 4 is the first tube after the four frame tubes. Corner to corner across the square
		// is 20 x sqrt 2, about 28.284.
		ObjectInfo brace = tubes.get(4);
		Vec3[] v = ((ArcObject) brace.getObject()).getVertexPositions();
		assertEquals(20 * Math.sqrt(2), v[0].distance(v[1]), 1e-6, "the brace runs corner to corner");
		assertEquals(1.5, ((ArcObject) brace.getObject()).getTubeDiameter(), 1e-9);
		assertEquals(20, ((ArcObject) tubes.get(0).getObject()).getVertexPositions()[1].x, 1e-9, "the frame keeps its tubes");
		assertTrue(!"0".equals(beside(panel, "Rejected: ")), "a change is rejected");
		// Tube count is the four originals plus the accepted count, so each rejected brace was
		// removed.
		assertEquals(4 + Integer.parseInt(beside(panel, "Accepted: ")), tubes.size(), "a rejected brace is taken out again");
		window.dispose();
	}

	@Test
	void textIsPlacedOnTheTubeAndASecondTextBesideIt() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		// A 2 OD tube along x from 0 to 40; its surface lies at radius 1 from the x axis.
		ObjectInfo tube = tube(window, "Tube", 2.0, new Vec3(0, 0, 0), new Vec3(40, 0, 0));
		ObjectInfo[] text = new ObjectInfo[2];
		SwingUtilities.invokeAndWait(() -> text[0] = window.addTextToolPath("AB", tube));
		SwingUtilities.invokeAndWait(() -> text[1] = window.addTextToolPath("CD", tube));
		assertEquals(tube, text[0].getParent());
		TextToolPath first = (TextToolPath) text[0].getObject(), second = (TextToolPath) text[1].getObject();
		assertEquals(TextToolPath.PLACEMENT_ROUND_TUBE, first.resolvePlacementMode(text[0]));
		for (Vec3 p : first.getVertexPositions())
			assertEquals(1.0, Math.hypot(p.y, p.z), 0.05, "strokes lie on the tube surface");
		assertTrue(first.getStation() != second.getStation() || first.getSurfaceOffset() != second.getSurfaceOffset(), "the second text goes to a free place");
		window.dispose();
	}

	@Test
	void kerfOutlineFollowsTheKerfWidth() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		ObjectInfo tube = tube(window, "Tube", 2.0, new Vec3(0, 0, 0), new Vec3(0, 40, 0));
		// A closed 4 x 4 square path, linked to the tube from both sides with addChild and
		// setParent.
		ToolPath path = new ToolPath(new Vec3[] {new Vec3(10, 10, 0), new Vec3(14, 10, 0), new Vec3(14, 14, 0), new Vec3(10, 14, 0)}, new float[4], 0, true);
		ObjectInfo info = new ObjectInfo(path, identity(), "Plate cut");
		tube.addChild(info, 0);
		info.setParent(tube);
		window.addObject(info, null);
		SwingUtilities.invokeAndWait(() -> window.setKerf(0.2));
		// The kerf outline is cached when a view is painted, so each kerf change is followed by a
		// paint.
		StartTest.paint(window.getAllViews()[0]);
		assertNotNull(path.getCachedKerfOffset());
		// Half the 0.2 kerf moves the corner 0.1 in both x and y, a distance of 0.1 x sqrt 2,
		// about 0.1414.
		assertEquals(0.1 * Math.sqrt(2), path.getCachedKerfOffset().get(0).distance(new Vec3(10, 10, 0)), 1e-6);
		SwingUtilities.invokeAndWait(() -> window.setKerf(0.4));
		StartTest.paint(window.getAllViews()[0]);
		assertEquals(0.2 * Math.sqrt(2), path.getCachedKerfOffset().get(0).distance(new Vec3(10, 10, 0)), 1e-6);
		SwingUtilities.invokeAndWait(() -> window.setKerf(0));
		StartTest.paint(window.getAllViews()[0]);
		// A zero kerf leaves the cache null.
		assertNull(path.getCachedKerfOffset(), "a zero kerf draws no outline");
		window.dispose();
	}

	@Test
	void solverMovesObjectsToTheDimensionTarget() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		// A sits at the origin and B at x 10; the dimension spans the same 10 and asks for 6.
		ObjectInfo a = new ObjectInfo(new Cube(1, 1, 1), identity(), "A");
		CoordinateSystem cs = identity();
		cs.setOrigin(new Vec3(10, 0, 0));
		ObjectInfo b = new ObjectInfo(new Cube(1, 1, 1), cs, "B");
		window.addObject(a, null);
		window.addObject(b, null);
		DimensionLinearObject dim = new DimensionLinearObject(new Vec3(), new Vec3(10, 0, 0));
		dim.setAConnectObjectId(a.getId());
		dim.setBConnectObjectId(b.getId());
		dim.setTargetDistance(6);
		ObjectInfo di = new ObjectInfo(dim, identity(), "Dimension");
		window.addObject(di, null);
		SwingUtilities.invokeAndWait(() -> {
			// Window, info and connect modes are set on the event thread; ORIGIN ties each end to
			// its cube's origin.
			dim.setWindow(window);
			dim.setObjectInfo(di);
			dim.setAConnectMode(DimensionLinearObject.ORIGIN);
			dim.setBConnectMode(DimensionLinearObject.ORIGIN);
		});
		// Polls up to 6 s until the gap is within 0.05 of 6.
		for (int i = 0; i < 60 && Math.abs(b.getCoords().getOrigin().x - a.getCoords().getOrigin().x - 6) > 0.05; i++)
			Thread.sleep(100);
		assertEquals(6, b.getCoords().getOrigin().x - a.getCoords().getOrigin().x, 0.05);
		// Midpoint 5 means each end moved 2 inward: A to 2 and B to 8.
		assertEquals(5, (a.getCoords().getOrigin().x + b.getCoords().getOrigin().x) / 2, 0.05, "both ends move");
		window.dispose();
	}
}
