package brinetro;

import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Mesh;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.ui.EditingWindow;
import brinetro.view.HideSceneButtonControl;
import brinetro.view.ShowSceneButtonControl;

import buoy.widget.RowContainer;

import java.util.Arrays;

/**
 * An editor of an object made of vertices (curve, triangle mesh, spline mesh). It keeps which
 * vertices are selected (point selection mode) and shows the object in MeshViewers, where vertices
 * are picked and dragged. Commands change the edited copy in place after recording it for undo.
 */
public class MeshEditorWindow extends ObjectEditorWindow {
	public static final int POINT_MODE = 0;

	protected boolean selected[];
	protected int selectMode = POINT_MODE;

	public MeshEditorWindow(EditingWindow parent, String title, ObjectInfo info) {
		super(parent, title, info);
		selected = new boolean[getMesh().getVertices().length];
	}

	/** The edited mesh (the object of getObject()). */
	public Mesh getMesh() {
		return (Mesh) objInfo.getObject();
	}

	/** One flag per vertex. */
	public boolean[] getSelection() {
		return selected;
	}

	public void setSelection(boolean sel[]) {
		selected = Arrays.copyOf(sel, getMesh().getVertices().length);
		selectionChanged();
	}

	public int getSelectionMode() {
		return selectMode;
	}

	/** Makes the edited object take the shape of mesh (the same object, changed in place, when it is another one). */
	public void setMesh(Mesh mesh) {
		Object3D obj = objInfo.getObject();
		if (mesh != obj)
			obj.copyObject((Object3D) mesh);
		objInfo.clearCachedMeshes();
		if (selected.length != getMesh().getVertices().length)
			selected = Arrays.copyOf(selected, getMesh().getVertices().length);
		setModified();
		selectionChanged();
	}

	/** Called when the selection changed; redraws the views. */
	protected void selectionChanged() {
		updateImage();
	}

	/** Records the current shape of the edited object in the editor's undo. */
	protected void recordUndo() {
		Object3D obj = objInfo.getObject();
		setUndoRecord(new UndoRecord(this, false, UndoRecord.COPY_OBJECT, new Object[] {obj, obj.duplicate()}));
	}

	@Override
	protected void undoApplied() {
		super.undoApplied();
		if (selected.length != getMesh().getVertices().length)
			selected = new boolean[getMesh().getVertices().length];
		selectionChanged();
	}

	/** Indices of the selected vertices in order. */
	protected int[] selectedIndices() {
		int n = 0;
		for (boolean b : selected)
			if (b)
				n++;
		int idx[] = new int[n];
		n = 0;
		for (int i = 0; i < selected.length; i++)
			if (selected[i])
				idx[n++] = i;
		return idx;
	}

	/** The placement of the object from local to world coordinates. */
	protected Mat4 toWorld() {
		return objInfo.getCoords().fromLocal();
	}

	protected Mat4 toLocal() {
		return objInfo.getCoords().toLocal();
	}

	/** Vertex positions in world coordinates. */
	protected Vec3[] worldPositions() {
		Vec3 v[] = getMesh().getVertexPositions();
		Mat4 m = toWorld();
		for (Vec3 p : v)
			m.transform(p);
		return v;
	}

	/** Points at equal arc-length steps along the polyline, from its first point to its last. */
	static Vec3[] respace(Vec3 path[]) {
		double len[] = new double[path.length];
		for (int i = 1; i < path.length; i++)
			len[i] = len[i - 1] + path[i].distance(path[i - 1]);
		Vec3 out[] = new Vec3[path.length];
		int seg = 1;
		for (int i = 0; i < path.length; i++) {
			double target = len[path.length - 1] * i / (path.length - 1);
			while (seg < path.length - 1 && len[seg] < target)
				seg++;
			double span = len[seg] - len[seg - 1], t = span == 0.0 ? 0.0 : (target - len[seg - 1]) / span;
			out[i] = path[seg - 1].plus(path[seg].minus(path[seg - 1]).times(Math.max(0.0, Math.min(1.0, t))));
		}
		return out;
	}

	/** Each view's control row holds the buttons that show and hide the rest of the scene. */
	@Override
	protected ViewerCanvas createViewerCanvas(int index, RowContainer controls) {
		MeshViewer view = new MeshViewer(index, this, controls);
		controls.add(new ShowSceneButtonControl().createWidget(view));
		controls.add(new HideSceneButtonControl().createWidget(view));
		return view;
	}
}
