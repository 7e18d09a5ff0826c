/*
 * Builds tube arcs in a fresh window, runs the notching commands on them, and checks the tool
 * paths those commands add as children of the tubes. tube gives every arc a 1.75 diameter, a 0.095
 * wall and a 6.0 bend radius, so the expected radius of 0.875 and the point counts follow from
 * these numbers. Commands act on the current selection, so each step sets the selection first, and
 * the newest scene object is taken as the cope just made. near accepts a point when any path
 * vertex lies within the tolerance.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;
import brinetro.object.ToolPath;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Copes, end rings, tabs, merges, bend markers and pie cuts through the window commands. */
class NotchTest {
	/**
	 * The window is built on the event thread, and the one-element array carries it out of the
	 * lambda.
	 */
	private static ADSWindow window() throws Exception {
		ADSWindow w[] = new ADSWindow[1];
		SwingUtilities.invokeAndWait(() -> w[0] = new ADSWindow(Scene.createDefault()));
		return w[0];
	}

	private static ObjectInfo tube(ADSWindow w, String name, Vec3... v) {
		ArcObject arc = new ArcObject(v, new float[v.length], 0, false);
		arc.setTubeDiameter(1.75);
		arc.setTubeWall(0.095);
		arc.setBendRadius(6.0);
		arc.setScene(w.getScene());
		ObjectInfo info = new ObjectInfo(arc, new CoordinateSystem(), name);
		// Registered with an UndoRecord rather than null, which the merge-then-undo check relies
		// on.
		w.addObject(info, new UndoRecord(w, false));
		return info;
	}

	private static boolean near(Vec3 pts[], Vec3 p, double tol) {
		for (Vec3 q : pts)
			if (q.distance(p) <= tol)
				return true;
		return false;
	}

	@Test
	void copeOfACrossingTubeLiesOnTheOtherTubeAndTakesTabs() throws Exception {
		ADSWindow w = window();
		// Arc_2 starts at (-2,0,0) on Arc_1's first leg, so that end runs into Arc_1 and is the
		// end that gets coped.
		tube(w, "Arc_1", new Vec3(-8, 0, 0), new Vec3(5, 0, 0), new Vec3(10, -5, 0));
		ObjectInfo arc2 = tube(w, "Arc_2", new Vec3(-2, 0, 0), new Vec3(-5, 5, 0));
		w.setSelection(arc2);
		// End rings are made before the cope so the cope can remove the ring at the end it cuts.
		w.notchTubeEndsOuterCommand();
		w.notchMultipleTubeIntersectionsAngledCommand();
		Scene s = w.getScene();
		ObjectInfo cope = s.getObject(s.getNumObjects() - 1);
		assertEquals(arc2, cope.getParent());
		Vec3 pts[] = ((ToolPath) cope.getObject()).getVertexPositions();
		assertEquals(32, pts.length);
		for (Vec3 p : pts) {
			// Arc_1's first leg runs along x at y=z=0, so the distance from the x axis is the
			// radius on that tube. Every cope point must lie on its 0.875 outer radius, allowing
			// for a 32-sided polygon whose flat sides sit at 0.875·cos(π/32).
			double r = Math.hypot(p.y, p.z);
			assertTrue(r > 0.875 * Math.cos(Math.PI / 32) - 1e-6 && r < 0.875 + 1e-6, "off the other tube: " + p);
		}
		// a point the in-app TubeNotchTest pins (outer wall on the acute side)
		assertTrue(near(pts, new Vec3(-3.092793098622478, 0.6187246206916293, 0.6187157478780096), 0.002));
		// the coped end lost its ring, the other end kept it
		java.util.List<String> names = new java.util.ArrayList<>();
		for (ObjectInfo c : arc2.getChildren())
			names.add(c.getName());
		// Notch 0 32 is the ring at the first vertex, the coped end, and it must be gone; Notch 1
		// 32 at the far end stays. The cope's longer name does not match the exact string.
		assertTrue(names.contains("Notch 1 32") && !names.contains("Notch 0 32"), names.toString());
		w.setSelection(cope);
		// Adding tabs grows the path from 32 to 36 vertices, and the two points checked below lie
		// in the z=0 plane at y≈0.625.
		new NotchIntersections(s, w).addTabsToNotchImproved(s, -1);
		Vec3 tabbed[] = ((ToolPath) cope.getObject()).getVertexPositions();
		assertEquals(36, tabbed.length);
		assertTrue(near(tabbed, new Vec3(-3.3953496443802926, 0.624897896623424, 0), 0.002));
		assertTrue(near(tabbed, new Vec3(-1.465309507255117, 0.6248966702054681, 0), 0.002));
	}

	@Test
	void aSecondNotchReplacesTheFirstCope() throws Exception {
		ADSWindow w = window();
		tube(w, "Arc_1", new Vec3(-8, 0, 0), new Vec3(5, 0, 0), new Vec3(10, -5, 0));
		ObjectInfo arc2 = tube(w, "Arc_2", new Vec3(-2, 0, 0), new Vec3(-5, 5, 0));
		// Running the command twice must not stack copes; the second run replaces the first and
		// leaves a single child.
		for (int i = 0; i < 2; i++) {
			w.setSelection(arc2);
			w.notchMultipleTubeIntersectionsAngledCommand();
		}
		assertEquals(1, arc2.getChildren().length);
		assertEquals("Notch 0 32 Cope Arc_1", arc2.getChildren()[0].getName());
	}

	@Test
	void endRingsMergeAndBendMarkers() throws Exception {
		ADSWindow w = window();
		Vec3 end = new Vec3(-12, 8, 0);
		ObjectInfo bent = tube(w, "Bent", end, new Vec3(-12, -4, 0), new Vec3(4, -4, 0), new Vec3(4, 10, 0));
		w.setSelection(bent);
		w.notchTubeEndsOuterCommand();
		w.addBendMarkerEngraveDualCommand();
		// Every point of the first end ring lies exactly 0.875, half the diameter, from the end
		// point.
		ObjectInfo ring = NotchIntersections.child(bent, "Notch 0 32");
		for (Vec3 p : ((ToolPath) ring.getObject()).getVertexPositions())
			assertEquals(0.875, p.distance(end), 1e-9);
		int markers = 0;
		for (ObjectInfo c : bent.getChildren())
			markers += c.getName().startsWith("Bend Marker") ? 1 : 0;
		// The arc has two interior vertices, and the command leaves four children whose names
		// start with Bend Marker.
		assertEquals(4, markers);

		tube(w, "Arc_4", new Vec3(-3.25, 5, -5), new Vec3(3.25, 5, -5));
		ObjectInfo t5 = tube(w, "Arc_5", new Vec3(-4.05, 9, -5), new Vec3(-0.05, 5, -5));
		tube(w, "Arc_6", new Vec3(4.05, 9, -5), new Vec3(0.05, 5, -5));
		w.setSelection(t5);
		// Arc_5's end at (-0.05,5,-5) meets Arc_4 and lies beside Arc_6's end at (0.05,5,-5), so
		// it gets two notches. Merging them leaves one, and undo restores both.
		w.notchMultipleTubeIntersectionsAngledCommand();
		assertEquals(2, t5.getChildren().length);
		w.setSelection(t5.getChildren());
		w.mergeNotchIntersectionCommand();
		assertEquals(1, t5.getChildren().length);
		w.undoCommand();
		assertEquals(2, t5.getChildren().length);
	}

	@Test
	void pieCutsOfARightAngleBend() throws Exception {
		ADSWindow w = window();
		// Two legs of length 9.452 meet at a right angle at (9.452,0,0).
		ObjectInfo t = tube(w, "Pie", new Vec3(0, 0, 0), new Vec3(9.452, 0, 0), new Vec3(9.452, 9.452, 0));
		w.setSelection(t);
		w.notchBentTubeAsPieCutsCommand();
		assertEquals(ObjectType.PIE_CUT_TUBE, t.getType());
		int n = 0;
		double sum = 0;
		for (ObjectInfo c : t.getChildren()) {
			Vec3 p[] = ((ToolPath) c.getObject()).getVertexPositions();
			// Each cut path holds 68 points, read as two 34-point rings starting at 0 and 34;
			// plane takes three points from each ring to get its normal.
			assertEquals(68, p.length);
			// The angle between the two ring planes of one cut is 9°, and ten such cuts add up to
			// the bend's 90°.
			double a = Math.toDegrees(Math.acos(Math.abs(plane(p, 0).dot(plane(p, 34)))));
			assertEquals(9.0, a, 0.05);
			sum += a;
			n++;
		}
		assertEquals(10, n);
		assertEquals(90.0, sum, 0.5);
		assertNotNull(NotchIntersections.child(t, "Start Pie Cut 1_4"));
		assertNotNull(NotchIntersections.child(t, "End Pie Cut 1_5"));
		assertFalse(NotchBentTubeAsPieCuts.getCutCount(18) != 2 || NotchBentTubeAsPieCuts.getCutCount(54) != 6 || NotchBentTubeAsPieCuts.getCutCount(73) != 10);
	}

	/**
	 * Returns the unit normal of the plane through p[from], p[from+8] and p[from+16], found by
	 * crossing two chords from the first point. Its sign depends on point order, which is why the
	 * caller takes the absolute value of the dot product.
	 */
	private static Vec3 plane(Vec3 p[], int from) {
		return p[from + 8].minus(p[from]).cross(p[from + 16].minus(p[from])).getNormal();
	}
}
