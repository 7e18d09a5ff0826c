/*
 * Opens the curve, triangle mesh, spline mesh and B-rep editors on objects added to a fresh window
 * and calls their commands directly on the event thread through edt. Each editor works on its own
 * copy, reached by getObject().getObject(). The tests check that copy after a command, the scene
 * object after doOk, and the scene object again after undo. grid builds the flat square meshes
 * that MeshRulesTest also uses.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec2;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.object.STEPBRepObject;
import brinetro.object.SplineMesh;
import brinetro.object.TriangleMesh;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The curve, triangle mesh and spline mesh editors change their copy, and OK puts it into the scene with undo; the B-rep editor's views pick its vertices. */
class ObjectEditorTest {

	/**
	 * Runs the callable on the event thread and returns its result. A checked exception is wrapped
	 * in a RuntimeException, which invokeAndWait then reports to the caller as an
	 * InvocationTargetException.
	 */
	static <T> T edt(Callable<T> c) throws Exception {
		Object r[] = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	/**
	 * Adds the object with a null undo record, so only the editor's own changes can be undone
	 * later.
	 */
	static ObjectInfo add(ADSWindow w, Object obj, String name) throws Exception {
		ObjectInfo info = new ObjectInfo((brinetro.object.Object3D) obj, new CoordinateSystem(), name);
		edt(() -> {
			w.addObject(info, null);
			return null;
		});
		return info;
	}

	@Test
	void curveSegmentLengthGoesIntoTheSceneOnOkWithUndo() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		Curve curve = new Curve(new Vec3[] {new Vec3(), new Vec3(1, 0, 0), new Vec3(2, 0, 0)}, new float[] {0, 0, 0}, Curve.NO_SMOOTHING, false);
		ObjectInfo info = add(w, curve, "Path");
		CurveEditorWindow ed = edt(() -> new CurveEditorWindow(w, "Path", info, null));
		edt(() -> {
			ed.setSelection(new boolean[] {false, false, true});
			// With only vertex 2 selected, setLength makes the segment from vertex 1 to vertex 2 3
			// long, on the editor's copy only.
			ed.setLength(3.0);
			return null;
		});
		Vec3 v[] = ((Curve) ed.getObject().getObject()).getVertexPositions();
		assertEquals(3.0, v[2].distance(v[1]), 1e-9);
		assertEquals(2.0, curve.getVertexPositions()[2].x, 1e-9, "the scene curve waits for OK");
		edt(() -> {
			// verticalPoint turns the selected segment upright, so vertex 2 ends at (1,3,0), 3
			// above vertex 1, and doOk copies the result into the scene curve.
			ed.verticalPoint();
			ed.doOk();
			return null;
		});
		assertTrue(curve.getVertexPositions()[2].distance(new Vec3(1, 3, 0)) < 1e-9);
		edt(() -> {
			w.undoCommand();
			return null;
		});
		assertEquals(2.0, curve.getVertexPositions()[2].x, 1e-9);
		BrineTro.closeWindow(w);
	}

	@Test
	void editObjectOpensTheEditorAndExtendAddsAPoint() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		Curve curve = new Curve(new Vec3[] {new Vec3(), new Vec3(1, 0, 0)}, new float[] {0, 0}, Curve.NO_SMOOTHING, false);
		ObjectInfo info = add(w, curve, "Rail");
		edt(() -> {
			w.setSelection(info);
			w.editObjectCommand();
			return null;
		});
		boolean open = false;
		// Edit Object opens a visible frame titled after the object; it is disposed here, and a
		// second editor is built directly for the extend check.
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && "Rail".equals(f.getTitle())) {
				open = true;
				f.dispose();
			}
		assertTrue(open, "Object > Edit Object... opens the editor");
		CurveEditorWindow ed = edt(() -> new CurveEditorWindow(w, "Rail", info, null));
		edt(() -> {
			ed.setSelection(new boolean[] {false, true});
			// Extending from the selected end vertex adds a third vertex at (2,0,0), one unit
			// beyond (1,0,0), and the selection array grows to three.
			ed.extendCurve();
			return null;
		});
		assertEquals(3, ed.getSelection().length);
		assertTrue(((Curve) ed.getObject().getObject()).getVertexPositions()[2].distance(new Vec3(2, 0, 0)) < 1e-9);
		edt(() -> {
			ed.doCancel();
			return null;
		});
		BrineTro.closeWindow(w);
	}

	/**
	 * Builds a flat (n+1) by (n+1) vertex grid in the y=0 plane, with vertex (i,j) at index i +
	 * j(n+1), and splits each unit cell along its a–c diagonal into two triangles. For n=1: a=0,
	 * b=1, c=3, d=2, giving faces {0,3,1} and {0,2,3}.
	 */
	static TriangleMesh grid(int n) {
		Vec3 v[] = new Vec3[(n + 1) * (n + 1)];
		for (int i = 0; i <= n; i++)
			for (int j = 0; j <= n; j++)
				v[i + j * (n + 1)] = new Vec3(i, 0, j);
		int f[][] = new int[2 * n * n][];
		int k = 0;
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++) {
				int a = i + j * (n + 1), b = a + 1, c = a + n + 2, d = a + n + 1;
				f[k++] = new int[] {a, c, b};
				f[k++] = new int[] {a, d, c};
			}
		return new TriangleMesh(v, f);
	}

	@Test
	void triangleMeshCommandsChangeTheMesh() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		TriangleMesh mesh = grid(1);
		ObjectInfo info = add(w, mesh, "Plate");
		TriMeshEditorWindow ed = edt(() -> new TriMeshEditorWindow(w, "Plate", info, null));
		TriangleMesh edited = (TriangleMesh) ed.getObject().getObject();
		edt(() -> {
			ed.subdivideCommand();
			return null;
		});
		assertEquals(8, edited.getFaceCount(), "each of the two faces becomes four");
		edt(() -> {
			ed.simplifySimpleCommand();
			return null;
		});
		assertEquals(2, edited.getFaceCount(), "a flat square simplifies back to two faces");
		edt(() -> {
			boolean sel[] = new boolean[4];
			// An edge with f2 < 0 has no second face, so it lies on the square's border. Edge 1 is
			// taken when edge 0 has two faces.
			TriangleMesh.Edge e = edited.getEdges()[0].f2 < 0 ? edited.getEdges()[0] : edited.getEdges()[1];
			sel[e.v1] = sel[e.v2] = true;
			ed.setSelection(sel);
			// Splitting a border edge splits its single face, so the two faces become three.
			ed.addPoint();
			ed.doOk();
			return null;
		});
		assertEquals(3, mesh.getFaceCount(), "OK puts the split edge into the scene mesh");
		edt(() -> {
			w.undoCommand();
			return null;
		});
		assertEquals(2, mesh.getFaceCount());
		BrineTro.closeWindow(w);
	}

	@Test
	void splineMeshEqualizeSpacesTheSelectedRow() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		// The first row's x values are unevenly spaced at 0, 0.2, 0.4 and 3, so equalizing has
		// something to change.
		double xs[] = {0, 0.2, 0.4, 3};
		Vec3 g[][] = new Vec3[4][2];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 2; j++)
				g[i][j] = new Vec3(xs[i], 0, j);
		SplineMesh sm = new SplineMesh(g, new float[] {1, 1, 1, 1}, new float[] {1, 1}, SplineMesh.APPROXIMATING, false, false);
		ObjectInfo info = add(w, sm, "Sheet");
		SplineMeshEditorWindow ed = edt(() -> new SplineMeshEditorWindow(w, "Sheet", info, null));
		edt(() -> {
			// The first four flags select the row at j=0. Equalizing spaces its x values to 0, 1,
			// 2, 3 and keeps the ends, and extending then puts a new row before it, so the old row
			// moves to indices 4–7.
			ed.setSelection(new boolean[] {true, true, true, true, false, false, false, false});
			ed.equalizeSelectionCommand();
			ed.selectionExtend();
			return null;
		});
		SplineMesh edited = (SplineMesh) ed.getObject().getObject();
		assertEquals(1.0, edited.getVertexPositions()[5].x, 1e-9, "the old first row is now the second");
		assertEquals(2.0, edited.getVertexPositions()[6].x, 1e-9);
		assertEquals(3, edited.getVSize(), "extend adds a row beyond the selected edge");
		edt(() -> {
			ed.doOk();
			return null;
		});
		assertEquals(3, sm.getVSize());
		BrineTro.closeWindow(w);
	}

	@Test
	void clickOnABRepVertexInTheEditorSelectsIt() throws Exception {
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		StepImportTest.importThroughFileMenu(w, StepImportTest.boxFile(), "BRep");
		ObjectInfo info = StepImportTest.find(w.getScene(), STEPBRepObject.class);
		STEPBRepEditorWindow ed = edt(() -> new STEPBRepEditorWindow(w, "Box", info, null));
		ViewerCanvas view = ed.getView();
		StartTest.paint(view);
		// The last editor vertex is projected to screen pixels, and a left press and release are
		// dispatched at the rounded position so the view's picking selects it.
		int last = ed.getEditorVertices().size() - 1;
		Vec2 p = view.getCamera().getWorldToScreen().timesXY(ed.getVertexWorldPosition(last));
		Component c = view.getComponent();
		edt(() -> {
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, (int) Math.round(p.x), (int) Math.round(p.y), 1, false, MouseEvent.BUTTON1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, (int) Math.round(p.x), (int) Math.round(p.y), 1, false, MouseEvent.BUTTON1));
			return null;
		});
		assertEquals(STEPBRepEditorWindow.SelectionKind.VERTEX, ed.getSelectionKind());
		assertEquals(last, ed.getSelectedVertexIndex());
		edt(() -> {
			ed.doCancel();
			return null;
		});
		BrineTro.closeWindow(w);
	}
}
