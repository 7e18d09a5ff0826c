package brinetro;

import brinetro.math.Mat4;
import brinetro.math.Vec2;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.Folder;
import brinetro.object.Mesh;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.object.TriangleMesh;

import buoy.event.WidgetMouseEvent;
import buoy.widget.RowContainer;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * The view of a MeshEditorWindow: the edited object with its vertices as dots (selected ones
 * highlighted), optionally over the rest of the scene. A left click selects the vertex under the
 * pointer (shift adds or removes), a left drag from a vertex moves the selected vertices, a left
 * drag elsewhere selects the vertices inside the box. Alt or ctrl with the left button, the other
 * buttons and the wheel move the camera as in a scene view.
 */
public class MeshViewer extends SceneViewer {
	private static final int NONE = 0, MOVE = 1, BOX = 2, PICK_RADIUS = 6;
	public static Color vertexColor = new Color(30, 30, 30);

	protected final MeshEditorWindow editor;
	private boolean sceneVisible;
	private int mode = NONE, grabbed;
	private Point pressPoint, currentPoint;
	private Vec3 startPositions[];
	private Object3D startShape;
	private boolean moved;

	public MeshViewer(int position, MeshEditorWindow editor, RowContainer controls) {
		super(position, editor.getADSWindow(), editor.getScene(), controls, editor);
		this.editor = editor;
		statusBar = null;
	}

	/** Shows or hides the other objects of the scene behind the edited one. */
	public void setSceneVisible(boolean visible) {
		sceneVisible = visible;
		repaint();
	}

	@Override
	public void updateImage() {
		drawGrid();
		ObjectInfo edited = editor.getObject();
		Vec3 viewDir = theCamera.getCameraCoordinates().getZDirection();
		if (sceneVisible && theScene != null)
			for (ObjectInfo info : theScene.getObjects()) {
				if (info.getId() == edited.getId() || !info.isVisible() || info.isHiddenByParent() || info.getObject() instanceof Folder)
					continue;
				theCamera.setObjectTransform(info.getCoords().fromLocal());
				renderWireframe(info.getObject().getWireframeMesh(), theCamera, gridColor.darker());
			}
		theCamera.setObjectTransform(edited.getCoords().fromLocal());
		Object3D obj = edited.getObject();
		if (!(obj instanceof Curve))
			obj.renderObject(edited, this, edited.getCoords().toLocal().timesDirection(viewDir));
		renderWireframe(obj.getWireframeMesh(), theCamera, obj instanceof Curve ? lineColor : lineColor.brighter());
		if (obj instanceof SplineMesh || obj instanceof Curve && ((Curve) obj).getSmoothingMethod() != Curve.NO_SMOOTHING)
			drawControlLines(obj);
		drawVertices();
		drawEdgeAngles(obj);
		theCamera.setObjectTransform(Mat4.identity());
		if (mode == BOX && currentPoint != null)
			getDrawer().drawBox(Math.min(pressPoint.x, currentPoint.x), Math.min(pressPoint.y, currentPoint.y),
					Math.abs(currentPoint.x - pressPoint.x), Math.abs(currentPoint.y - pressPoint.y), highlightColor);
		drawAxes();
	}

	/** The straight lines between consecutive control vertices of a smoothed curve. */
	private void drawControlLines(Object3D obj) {
		if (obj instanceof SplineMesh)
			return;
		Vec3 v[] = ((Curve) obj).getVertexPositions();
		for (int i = 1; i < v.length; i++)
			renderLine(v[i - 1], v[i], theCamera, gridColor.darker());
		if (((Curve) obj).isClosed() && v.length > 2)
			renderLine(v[v.length - 1], v[0], theCamera, gridColor.darker());
	}

	private void drawVertices() {
		Vec3 v[] = ((Mesh) editor.getObject().getObject()).getVertexPositions();
		boolean sel[] = editor.getSelection();
		for (int i = 0; i < v.length; i++) {
			Vec2 s = project(v[i]);
			if (s == null)
				continue;
			boolean on = i < sel.length && sel[i];
			fillCircle((int) Math.round(s.x), (int) Math.round(s.y), on ? 4 : 3, on ? highlightColor : vertexColor);
		}
	}

	/**
	 * With the edge angle display on: the bend angle (degrees) at each inner vertex of a curve or of
	 * each spline mesh row and column, and the angle between the faces at each bent edge of a
	 * triangle mesh.
	 */
	private void drawEdgeAngles(Object3D obj) {
		if (obj instanceof Curve && Curve.isDisplayEdgeAngles()) {
			Curve c = (Curve) obj;
			Vec3 v[] = c.getVertexPositions();
			for (int i = 0; i < v.length; i++) {
				if (!c.isClosed() && (i == 0 || i == v.length - 1))
					continue;
				labelAngle(v[(i + v.length - 1) % v.length], v[i], v[(i + 1) % v.length], v[i]);
			}
		}
		else if (obj instanceof SplineMesh && SplineMesh.isDisplayEdgeAngles()) {
			SplineMesh m = (SplineMesh) obj;
			Vec3 v[] = m.getVertexPositions();
			int nu = m.getUSize(), nv = m.getVSize();
			for (int j = 0; j < nv; j++)
				for (int i = 1; i < nu - 1; i++)
					labelAngle(v[i - 1 + j * nu], v[i + j * nu], v[i + 1 + j * nu], v[i + j * nu]);
			for (int i = 0; i < nu; i++)
				for (int j = 1; j < nv - 1; j++)
					labelAngle(v[i + (j - 1) * nu], v[i + j * nu], v[i + (j + 1) * nu], v[i + j * nu]);
		}
		else if (obj instanceof TriangleMesh && TriangleMesh.isDisplayEdgeAngles()) {
			TriangleMesh m = (TriangleMesh) obj;
			Vec3 v[] = m.getVertexPositions();
			TriangleMesh.Face f[] = m.getFaces();
			for (TriangleMesh.Edge e : m.getEdges()) {
				if (e.f2 < 0)
					continue;
				Vec3 n1 = normal(v, f[e.f1]), n2 = normal(v, f[e.f2]);
				if (n1.length() == 0.0 || n2.length() == 0.0)
					continue;
				double deg = Math.toDegrees(n1.getAngle(n2));
				if (deg >= 0.5)
					label(deg, v[e.v1].plus(v[e.v2]).times(0.5));
			}
		}
	}

	private static Vec3 normal(Vec3 v[], TriangleMesh.Face f) {
		return v[f.v2].minus(v[f.v1]).cross(v[f.v3].minus(v[f.v1]));
	}

	/** Labels the bend at b of the path a-b-c (180 minus the inner angle) at point at. */
	private void labelAngle(Vec3 a, Vec3 b, Vec3 c, Vec3 at) {
		Vec3 d1 = b.minus(a), d2 = c.minus(b);
		if (d1.length() == 0.0 || d2.length() == 0.0)
			return;
		label(Math.toDegrees(d1.getAngle(d2)), at);
	}

	private void label(double degrees, Vec3 at) {
		Vec2 s = project(at);
		if (s != null)
			drawString(String.format("%.1f\u00b0", degrees), (int) s.x + 6, (int) s.y - 6, highlightColor.darker());
	}

	/** Screen position of a point in the edited object's coordinates (null behind a perspective camera). */
	protected Vec2 project(Vec3 p) {
		Vec3 view = theCamera.getWorldToView().times(editor.getObject().getCoords().fromLocal().times(p));
		if (theCamera.isPerspective() && view.z < theCamera.getClipDistance())
			return null;
		return theCamera.getViewToScreen().timesXY(view);
	}

	/** The vertex nearest the point within a few pixels, or -1. */
	public int vertexAt(Point p) {
		prepareCameraForRendering();
		Vec3 v[] = ((Mesh) editor.getObject().getObject()).getVertexPositions();
		int best = -1;
		double bestDist = PICK_RADIUS;
		for (int i = 0; i < v.length; i++) {
			Vec2 s = project(v[i]);
			if (s != null && Math.hypot(s.x - p.x, s.y - p.y) <= bestDist) {
				bestDist = Math.hypot(s.x - p.x, s.y - p.y);
				best = i;
			}
		}
		return best;
	}

	private boolean isMine(WidgetMouseEvent e) {
		return e.getButton() == MouseEvent.BUTTON1 && !e.isAltDown() && !e.isControlDown() && !e.isMetaDown();
	}

	@Override
	protected void mousePressed(WidgetMouseEvent e) {
		if (!isMine(e)) {
			super.mousePressed(e);
			return;
		}
		pressPoint = currentPoint = e.getPoint();
		boolean sel[] = editor.getSelection();
		int v = vertexAt(pressPoint);
		if (v >= 0) {
			if (e.isShiftDown())
				sel[v] = !sel[v];
			else if (!sel[v]) {
				java.util.Arrays.fill(sel, false);
				sel[v] = true;
			}
			mode = sel[v] ? MOVE : NONE;
			grabbed = v;
			startShape = editor.getObject().getObject().duplicate();
			startPositions = ((Mesh) editor.getObject().getObject()).getVertexPositions();
			moved = false;
		}
		else {
			if (!e.isShiftDown())
				java.util.Arrays.fill(sel, false);
			mode = BOX;
		}
		editor.selectionChanged();
	}

	@Override
	protected void mouseDragged(WidgetMouseEvent e) {
		if (mode == NONE) {
			super.mouseDragged(e);
			return;
		}
		currentPoint = e.getPoint();
		if (mode == MOVE)
			moveSelection(currentPoint.x - pressPoint.x, currentPoint.y - pressPoint.y);
		repaint();
	}

	/** Moves the selected vertices (from where they were at the press) by a screen offset, in the plane of the view through the grabbed vertex. */
	public void moveSelection(int dx, int dy) {
		prepareCameraForRendering();
		Mat4 toWorld = editor.getObject().getCoords().fromLocal(), toLocal = editor.getObject().getCoords().toLocal();
		double depth = theCamera.getWorldToView().times(toWorld.times(startPositions[grabbed])).z;
		Vec3 from = theCamera.convertScreenToWorld(pressPoint, depth, false);
		Vec3 to = theCamera.convertScreenToWorld(new Point(pressPoint.x + dx, pressPoint.y + dy), depth, false);
		Vec3 delta = toLocal.timesDirection(to.minus(from));
		boolean sel[] = editor.getSelection();
		Vec3 v[] = new Vec3[startPositions.length];
		for (int i = 0; i < v.length; i++)
			v[i] = (i < sel.length && sel[i] ? startPositions[i].plus(delta) : new Vec3(startPositions[i]));
		((Mesh) editor.getObject().getObject()).setVertexPositions(v);
		editor.getObject().clearCachedMeshes();
		moved = true;
	}

	@Override
	protected void mouseReleased(WidgetMouseEvent e) {
		if (mode == NONE) {
			clickPoint = null;
			dragPoint = null;
			return;
		}
		if (mode == MOVE && moved) {
			editor.setUndoRecord(new UndoRecord(editor, false, UndoRecord.COPY_OBJECT, new Object[] {editor.getObject().getObject(), startShape}));
			editor.selectionChanged();
		}
		else if (mode == BOX)
			selectBox(pressPoint, e.getPoint());
		mode = NONE;
		startShape = null;
		repaint();
	}

	/** Adds the vertices shown inside the rectangle between two points to the selection. */
	public void selectBox(Point a, Point b) {
		prepareCameraForRendering();
		Vec3 v[] = ((Mesh) editor.getObject().getObject()).getVertexPositions();
		boolean sel[] = editor.getSelection();
		for (int i = 0; i < v.length && i < sel.length; i++) {
			Vec2 s = project(v[i]);
			if (s != null && s.x >= Math.min(a.x, b.x) && s.x <= Math.max(a.x, b.x) && s.y >= Math.min(a.y, b.y) && s.y <= Math.max(a.y, b.y))
				sel[i] = true;
		}
		editor.selectionChanged();
	}
}
