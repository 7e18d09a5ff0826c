package brinetro;

import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.mesh.CloseMesh;
import brinetro.mesh.TrimMesh;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.ui.EditingWindow;

import buoy.event.CommandEvent;
import buoy.widget.BMenu;
import buoy.widget.BMenuItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Editor of a triangle mesh. The footer bar's commands work on the selected vertices: add a point
 * (splitting the fully selected faces at their centres, or the selected edges at their middles), snap
 * them onto the scene's curves, trim them off, extend the mesh at a selected boundary, fill the
 * selected boundary loop with faces, simplify, subdivide, and space a selected chain evenly. The Mesh
 * menu closes holes (CloseMesh).
 */
public class TriMeshEditorWindow extends MeshEditorWindow {
	/** The edited copy of the object (the same as getObject()). */
	ObjectInfo info;
	/** Largest distance the surface may move when simplifying, relative to the mesh size. */
	public static double SIMPLIFY_TOLERANCE = 1e-4;
	private final TriMeshEditorFooterBar footer;

	public TriMeshEditorWindow(EditingWindow parent, String title, ObjectInfo info, Runnable onClose) {
		super(parent, title, info);
		this.info = objInfo;
		this.onClose = onClose;
		initialize();
		BMenu meshMenu = new BMenu("Mesh");
		BMenuItem close = new BMenuItem("Close Mesh");
		close.addEventLink(CommandEvent.class, this, "closeMeshCommand");
		meshMenu.add(close);
		menubar.add(meshMenu);
		footer = new TriMeshEditorFooterBar(this);
		layoutWindow(footer);
		for (ViewerCanvas v : theView)
			v.frameBox(objInfo.getTranslatedBounds());
	}

	private TriangleMesh mesh() {
		return (TriangleMesh) objInfo.getObject();
	}

	private static long key(int a, int b) {
		return ((long) Math.min(a, b) << 32) | Math.max(a, b);
	}

	private int[][] faceArray() {
		TriangleMesh.Face mf[] = mesh().getFaces();
		int f[][] = new int[mf.length][];
		for (int i = 0; i < f.length; i++)
			f[i] = new int[] {mf[i].v1, mf[i].v2, mf[i].v3};
		return f;
	}

	private boolean sel(int i) {
		return i < selected.length && selected[i];
	}

	/** Gives the mesh new vertices (old ones kept, extra positions appended) and faces; the new vertices become selected too. */
	private void reshape(ArrayList<Vec3> extra, ArrayList<int[]> faces, boolean selectExtra) {
		TriangleMesh m = mesh();
		TriangleMesh.Vertex old[] = (TriangleMesh.Vertex[]) m.getVertices(), v[] = new TriangleMesh.Vertex[old.length + extra.size()];
		System.arraycopy(old, 0, v, 0, old.length);
		for (int i = 0; i < extra.size(); i++)
			v[old.length + i] = m.new Vertex(extra.get(i));
		m.setShape(v, faces.toArray(new int[0][]));
		boolean ns[] = java.util.Arrays.copyOf(selected, v.length);
		for (int i = old.length; i < v.length; i++)
			ns[i] = selectExtra;
		selected = ns;
		setMesh(m);
	}

	/** Splits each fully selected face into three at its centre; failing that, each selected edge at its middle. */
	public void addPoint() {
		int f[][] = faceArray();
		Vec3 p[] = mesh().getVertexPositions();
		ArrayList<Vec3> extra = new ArrayList<>();
		ArrayList<int[]> faces = new ArrayList<>();
		for (int[] face : f) {
			if (sel(face[0]) && sel(face[1]) && sel(face[2])) {
				int c = p.length + extra.size();
				extra.add(p[face[0]].plus(p[face[1]]).plus(p[face[2]]).times(1.0 / 3.0));
				faces.add(new int[] {face[0], face[1], c});
				faces.add(new int[] {face[1], face[2], c});
				faces.add(new int[] {face[2], face[0], c});
			}
			else
				faces.add(face);
		}
		if (!extra.isEmpty()) {
			recordUndo();
			java.util.Arrays.fill(selected, false);
			reshape(extra, faces, true);
			return;
		}
		java.util.HashSet<Long> split = new java.util.HashSet<>();
		for (TriangleMesh.Edge e : mesh().getEdges())
			if (sel(e.v1) && sel(e.v2))
				split.add(key(e.v1, e.v2));
		if (!split.isEmpty()) {
			recordUndo();
			java.util.Arrays.fill(selected, false);
			splitEdges(split, true);
		}
	}

	/** Splits the given edges at their middles, dividing each face into 2, 3 or 4. */
	private void splitEdges(java.util.Set<Long> split, boolean selectNew) {
		int f[][] = faceArray();
		Vec3 p[] = mesh().getVertexPositions();
		HashMap<Long, Integer> mid = new HashMap<>();
		ArrayList<Vec3> extra = new ArrayList<>();
		for (long k : split) {
			int a = (int) (k >> 32), b = (int) k;
			mid.put(k, p.length + extra.size());
			extra.add(p[a].plus(p[b]).times(0.5));
		}
		ArrayList<int[]> faces = new ArrayList<>();
		for (int[] face : f) {
			int m[] = new int[3], n = 0;
			for (int k = 0; k < 3; k++) {
				Integer i = mid.get(key(face[k], face[(k + 1) % 3]));
				m[k] = (i == null ? -1 : i);
				if (i != null)
					n++;
			}
			if (n == 3) {
				faces.add(new int[] {face[0], m[0], m[2]});
				faces.add(new int[] {m[0], face[1], m[1]});
				faces.add(new int[] {m[2], m[1], face[2]});
				faces.add(new int[] {m[0], m[1], m[2]});
				continue;
			}
			int r = 0;
			if (n == 1)
				while (m[r] < 0)
					r++;
			else if (n == 2)
				while (m[r] >= 0)
					r = (r + 1) % 3;
			int a = face[r], b = face[(r + 1) % 3], c = face[(r + 2) % 3];
			int mab = m[r], mbc = m[(r + 1) % 3], mca = m[(r + 2) % 3];
			if (n == 0)
				faces.add(face);
			else if (n == 1) {
				faces.add(new int[] {a, mab, c});
				faces.add(new int[] {mab, b, c});
			}
			else {
				// edge a-b is the whole one; b-c and c-a are split
				faces.add(new int[] {a, b, mbc});
				faces.add(new int[] {a, mbc, mca});
				faces.add(new int[] {mca, mbc, c});
			}
		}
		reshape(extra, faces, selectNew);
	}

	/** Moves the selected vertices onto the nearest point of the other curves in the scene. */
	public void conformSelectionToCurve() {
		ArrayList<Vec3[]> segments = new ArrayList<>();
		LayoutModeling layout = new LayoutModeling();
		for (ObjectInfo o : getScene().getObjects()) {
			if (o.getId() == objInfo.getId() || !(o.getObject() instanceof Curve) || !layout.isObjectEnabled(o))
				continue;
			WireframeMesh w = o.getObject().getWireframeMesh();
			Mat4 m = layout.getCoords(o).fromLocal();
			for (int i = 0; i < w.from.length; i++)
				segments.add(new Vec3[] {m.times(w.vert[w.from[i]]), m.times(w.vert[w.to[i]])});
		}
		int idx[] = selectedIndices();
		if (segments.isEmpty() || idx.length == 0)
			return;
		recordUndo();
		Vec3 world[] = worldPositions(), local[] = mesh().getVertexPositions();
		for (int i : idx) {
			Vec3 best = null;
			for (Vec3[] s : segments) {
				Vec3 q = Intersect2.closestPointToLineSegment(s[0], s[1], world[i]);
				if (best == null || q.distance(world[i]) < best.distance(world[i]))
					best = q;
			}
			local[i] = toLocal().times(best);
		}
		mesh().setVertexPositions(local);
		setMesh(mesh());
	}

	/** Cuts the selected vertices and their faces off the mesh. */
	public void trimMesh() {
		TriangleMesh before = (TriangleMesh) mesh().duplicate();
		if (!TrimMesh.trim(mesh(), selected))
			return;
		setUndoRecord(new UndoRecord(this, false, UndoRecord.COPY_OBJECT, new Object[] {mesh(), before}));
		selected = new boolean[mesh().getVertices().length];
		setMesh(mesh());
	}

	/** Extends the mesh outward from the selected boundary edges (ResizeTriMesh); the new boundary becomes selected. */
	public void selectionExtend() {
		TriangleMesh.Edge e[] = mesh().getEdges();
		for (int i = 0; i < e.length; i++)
			if (e[i].f2 < 0 && sel(e[i].v1) && sel(e[i].v2)) {
				TriangleMesh before = (TriangleMesh) mesh().duplicate();
				int count = mesh().getVertices().length;
				if (!ResizeTriMesh.expandBoundaryLoop(mesh(), i))
					return;
				setUndoRecord(new UndoRecord(this, false, UndoRecord.COPY_OBJECT, new Object[] {mesh(), before}));
				selected = new boolean[mesh().getVertices().length];
				for (int j = count; j < selected.length; j++)
					selected[j] = true;
				setMesh(mesh());
				return;
			}
	}

	/**
	 * Fills the selected loop of boundary vertices with a fan of faces (no vertex added), facing the
	 * same way as the faces beside it; three selected vertices give one face.
	 */
	public void fillMeshFaces() {
		int loop[] = orderedSelection(true);
		if (loop == null || loop.length < 3)
			return;
		int f[][] = faceArray();
		for (int[] face : f)
			for (int k = 0; k < 3; k++)
				if (face[k] == loop[0] && face[(k + 1) % 3] == loop[1]) {
					for (int i = 0, j = loop.length - 1; i < j; i++, j--) {
						int t = loop[i];
						loop[i] = loop[j];
						loop[j] = t;
					}
					break;
				}
		ArrayList<int[]> faces = new ArrayList<>(java.util.Arrays.asList(f));
		for (int i = 1; i < loop.length - 1; i++)
			faces.add(new int[] {loop[0], loop[i], loop[i + 1]});
		recordUndo();
		reshape(new ArrayList<>(), faces, false);
	}

	/**
	 * The selected vertices in order along the mesh edges between them (a chain, or a loop when
	 * loop is true and the chain closes), or null if they do not form one.
	 */
	private int[] orderedSelection(boolean loop) {
		int idx[] = selectedIndices();
		if (idx.length < 2)
			return null;
		HashMap<Integer, ArrayList<Integer>> next = new HashMap<>();
		for (int i : idx)
			next.put(i, new ArrayList<>());
		for (TriangleMesh.Edge e : mesh().getEdges())
			if (sel(e.v1) && sel(e.v2) && (!loop || e.f2 < 0 || idx.length == 3)) {
				next.get(e.v1).add(e.v2);
				next.get(e.v2).add(e.v1);
			}
		int start = idx[0];
		for (int i : idx)
			if (next.get(i).size() == 1)
				start = i;
		ArrayList<Integer> order = new ArrayList<>();
		order.add(start);
		int prev = -1, cur = start;
		while (true) {
			int nxt = -1;
			for (int n : next.get(cur))
				if (n != prev && !order.contains(n)) {
					nxt = n;
					break;
				}
			if (nxt < 0)
				break;
			order.add(nxt);
			prev = cur;
			cur = nxt;
		}
		if (order.size() != idx.length)
			return null;
		return order.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Simplifies the selected part (the whole mesh when nothing is selected) with TriMeshSimplifier. */
	public void simplifySimpleCommand() {
		TriangleMesh.Edge e[] = mesh().getEdges();
		boolean any = selectedIndices().length > 0, edgeSel[] = new boolean[e.length];
		for (int i = 0; i < e.length; i++)
			edgeSel[i] = !any || (sel(e[i].v1) && sel(e[i].v2));
		TriangleMesh before = (TriangleMesh) mesh().duplicate();
		int faces = mesh().getFaceCount();
		new TriMeshSimplifier(mesh(), edgeSel, SIMPLIFY_TOLERANCE * Math.max(1e-12, mesh().getBounds().getSize().length()), null);
		if (mesh().getFaceCount() == faces)
			return;
		setUndoRecord(new UndoRecord(this, false, UndoRecord.COPY_OBJECT, new Object[] {mesh(), before}));
		selected = new boolean[mesh().getVertices().length];
		setMesh(mesh());
	}

	/** Splits every selected face (all faces when nothing is selected) into four; neighbours are split to match. */
	public void subdivideCommand() {
		boolean any = selectedIndices().length > 0;
		java.util.HashSet<Long> split = new java.util.HashSet<>();
		for (int[] face : faceArray())
			if (!any || (sel(face[0]) && sel(face[1]) && sel(face[2])))
				for (int k = 0; k < 3; k++)
					split.add(key(face[k], face[(k + 1) % 3]));
		if (split.isEmpty())
			return;
		recordUndo();
		splitEdges(split, any);
	}

	/** Spaces the selected chain (or loop) of vertices evenly along the path through them; the ends of a chain stay. */
	public void equalizeSelectionCommand() {
		int order[] = orderedSelection(false);
		if (order == null || order.length < 3)
			return;
		Vec3 v[] = mesh().getVertexPositions();
		boolean closed = false;
		for (TriangleMesh.Edge e : mesh().getEdges())
			if (key(e.v1, e.v2) == key(order[0], order[order.length - 1]))
				closed = true;
		Vec3 path[] = new Vec3[order.length + (closed ? 1 : 0)];
		for (int i = 0; i < path.length; i++)
			path[i] = v[order[i % order.length]];
		Vec3 spaced[] = respace(path);
		recordUndo();
		for (int i = 0; i < order.length; i++)
			v[order[i]] = spaced[i];
		mesh().setVertexPositions(v);
		setMesh(mesh());
	}

	/** Caps the selected ring, or every hole when fewer than three vertices are selected (CloseMesh). */
	public void closeMeshCommand() {
		TriangleMesh before = (TriangleMesh) mesh().duplicate();
		int faces = mesh().getFaceCount();
		CloseMesh.closeTriangleMesh(getADSWindow(), this);
		if (mesh().getFaceCount() != faces)
			setUndoRecord(new UndoRecord(this, false, UndoRecord.COPY_OBJECT, new Object[] {mesh(), before}));
	}
}
