/*
 * Checks tube geometry and tooling on a U-shaped path of three straights. The tests cover bend
 * angles and segment lengths of an ArcObject, conversion of a round tube to a mesh and back,
 * extrusion of a closed curve, a numeric segment edit, and writing and reading back a scene that
 * holds seven object types. tube builds every ArcObject fixture with the same diameter, wall and
 * bend radius. The window tests run their commands on the Swing event thread before asserting.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Attachment;
import brinetro.object.Bolt;
import brinetro.object.Curve;
import brinetro.object.DimensionLinearObject;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.SquareTube;
import brinetro.object.ToolPath;
import brinetro.object.TriangleMesh;

import java.io.File;
import java.nio.file.Path;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Arc tube geometry, tube/mesh conversions, extrusion, numeric editing, saving the tube object types. */
class TubesTest {
	/**
	 * U runs 14 down, 20 across and 24 up in the z = 0 plane, with a right-angle corner at each
	 * inner vertex.
	 */
	private static final Vec3 U[] = {new Vec3(-10, 10, 0), new Vec3(-10, -4, 0), new Vec3(10, -4, 0), new Vec3(10, 20, 0)};

	private static ArcObject tube(Vec3 v[]) {
		ArcObject arc = new ArcObject(v, new float[v.length], 0, false);
		arc.setTubeDiameter(1.75);
		arc.setTubeWall(0.095);
		arc.setBendRadius(6.0);
		return arc;
	}

	@Test
	void bendAnglesAndSegmentLengthsOfAUTube() {
		ArcObject arc = tube(U);
		ObjectInfo info = new ObjectInfo(arc, new CoordinateSystem(), "U");
		Vector<Double> bends = arc.getSegmentBendAngles(), len = arc.getArcSegmentLength(false, false);
		assertEquals(2, bends.size());
		assertEquals(Math.PI / 2, bends.get(0), 1e-9);
		// With bend radius 6, a 90° corner trims 6 from each side, leaving straights of 8, 8 and
		// 18; each bend's arc of 6·π/2 appears as two halves of 6π/4, and the list starts and ends
		// with a zero entry.
		double quarter = 6.0 * Math.PI / 4;
		double expected[] = {0, 14 - 6, quarter, quarter, 20 - 12, quarter, quarter, 24 - 6, 0};
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], len.get(i), 1e-9);
		// Rotation angles are compared in degrees, while the bend angles above are in radians.
		for (double r : arc.getSegmentRotationAngles(info))
			assertEquals(90.0, r, 1e-9);
		// The total is 34 + 6π, about 52.85: the three straights plus two full quarter-circle
		// arcs.
		assertEquals(8 + 8 + 18 + 2 * 6 * Math.PI / 2, arc.getLength(), 1e-9);
	}

	@Test
	void roundTubeToMeshAndBackKeepsDiameterAndWall() throws Exception {
		Scene scene = Scene.createDefault();
		scene.addObject(new ObjectInfo(tube(U), new CoordinateSystem(), "U"), null);
		ADSWindow window = StartTest.openWindow(scene);
		SwingUtilities.invokeAndWait(() -> {
			window.setSelection(scene.getNumObjects() - 1);
			window.roundTubeToMeshCommand();
			window.meshToRoundTubeCommand();
		});
		// The indices show that each command appends its result: the mesh sits second to last and
		// the rebuilt tube last. The tolerances are 0.01 because the tube is rebuilt from the
		// mesh.
		assertInstanceOf(TriangleMesh.class, scene.getObject(scene.getNumObjects() - 2).getObject());
		ArcObject back = (ArcObject) scene.getObject(scene.getNumObjects() - 1).getObject();
		assertEquals(1.75, back.getTubeDiameter(), 0.01);
		assertEquals(0.095, back.getTubeWall(), 0.01);
		assertEquals(4, back.getVertices().length);
		assertEquals(Math.PI / 2, back.getSegmentBendAngles().get(0), 0.01);
		SwingUtilities.invokeAndWait(window::dispose);
	}

	@Test
	void extrudedClosedSquareIsACappedPrism() {
		Curve square = new Curve(new Vec3[] {new Vec3(0, 0, 0), new Vec3(2, 0, 0), new Vec3(2, 2, 0), new Vec3(0, 2, 0)}, new float[4], Curve.NO_SMOOTHING, true);
		TriangleMesh prism = ExtrudeCurve.extrudeCurveToSolid(square, 3.0);
		assertNotNull(prism);
		// No edge may keep f2 at -1; together with the 2 × 2 × 3 bounds below, that is what the
		// test takes as a capped prism.
		for (TriangleMesh.Edge e : prism.getEdges())
			assertNotEquals(-1, e.f2);
		BoundingBox b = prism.getBounds();
		assertEquals(2.0, b.maxx - b.minx, 1e-9);
		assertEquals(2.0, b.maxy - b.miny, 1e-9);
		assertEquals(3.0, b.maxz - b.minz, 1e-9);
	}

	@Test
	void numericEditorChangesASegmentLength() throws Exception {
		Scene scene = Scene.createDefault();
		ObjectInfo info = new ObjectInfo(tube(U), new CoordinateSystem(), "U");
		scene.addObject(info, null);
		ADSWindow window = StartTest.openWindow(scene);
		SwingUtilities.invokeAndWait(() -> {
			NumericObjectEditor editor = new NumericObjectEditor(window, info);
			// Segment 1 is the straight from v[1] to v[2], 20 long in U. Setting it to 30 moves
			// v[2] 10 further along, and since v[2] to v[3] must stay 24, v[3] has to move too.
			editor.updateSegment(info, 1, 30.0, 90.0, 90.0);
		});
		Vec3 v[] = ((ArcObject) info.getObject()).getVertexPositions();
		assertEquals(30.0, v[1].distance(v[2]), 1e-9);
		assertEquals(24.0, v[2].distance(v[3]), 1e-9);
		SwingUtilities.invokeAndWait(window::dispose);
	}

	@Test
	void tubeObjectTypesSurviveASceneFile(@TempDir Path dir) throws Exception {
		Vec3 line[] = {new Vec3(0, 0, 0), new Vec3(0, 5, 0)};
		SquareTube square = new SquareTube(U, new float[4], 0, false);
		square.setTubeWidth(2.0);
		ToolPath path = new ToolPath(U, new float[4], 0, true);
		path.setMachineToolSelection(1);
		Attachment attach = new Attachment();
		attach.setAnchorOffsetDistance(3.0);
		DimensionLinearObject dim = new DimensionLinearObject(line[0], line[1]);
		dim.setTargetDistance(4.0);
		Object3D objects[] = {tube(U), square, path, attach, new MirrorPlaneObject(line, new float[2], 0, false), new Bolt(2.0, 0.5), dim};
		Scene scene = Scene.createDefault();
		for (Object3D o : objects)
			scene.addObject(new ObjectInfo(o, new CoordinateSystem(new Vec3(1, 2, 3), Vec3.vz(), Vec3.vy()), o.getClass().getSimpleName()), null);
		File file = dir.resolve("tubes.ads").toFile();
		scene.writeToFile(file);
		Scene back = new Scene(file);
		for (int i = 0; i < objects.length; i++) {
			// The default scene already holds objects, so the seven are counted back from the end,
			// in the order they were added.
			ObjectInfo a = scene.getObject(scene.getNumObjects() - objects.length + i), b = back.getObject(back.getNumObjects() - objects.length + i);
			assertEquals(a.getObject().getClass(), b.getObject().getClass());
			BoundingBox ba = a.getTranslatedBounds(), bb = b.getTranslatedBounds();
			assertEquals(ba.minx, bb.minx, 1e-9, a.getName());
			assertEquals(ba.maxy, bb.maxy, 1e-9, a.getName());
		}
		// The type-specific fields set before saving must read back exactly, to within 1e-12.
		ArcObject arc = (ArcObject) back.getObject(back.getNumObjects() - objects.length).getObject();
		assertEquals(0.095, arc.getTubeWall(), 1e-12);
		assertEquals(2.0, ((SquareTube) back.getObject(back.getNumObjects() - objects.length + 1).getObject()).getTubeWidth(), 1e-12);
		assertEquals(1, ((ToolPath) back.getObject(back.getNumObjects() - objects.length + 2).getObject()).getMachineToolSelection());
		assertEquals(3.0, ((Attachment) back.getObject(back.getNumObjects() - objects.length + 3).getObject()).getAnchorOffsetDistance(), 1e-12);
		assertEquals(4.0, ((DimensionLinearObject) back.getObject(back.getNumObjects() - 1).getObject()).getTargetDistance(), 1e-12);
	}
}
