package brinetro.object;

import brinetro.RenderingMesh;
import brinetro.RenderingTriangle;
import brinetro.Scene;
import brinetro.TextureParameter;
import brinetro.WireframeMesh;
import brinetro.math.BoundingBox;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.texture.ParameterValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A surface made of triangles. The vertices, edges and faces are kept as linked topology: edges are
 * built from the faces (f2 = -1 on a boundary edge) and face edges e1, e2, e3 run v1-v2, v2-v3,
 * v3-v1. An edge smoothness of 0 marks a sharp edge when the mesh is drawn with smooth shading.
 */
public class TriangleMesh extends Object3D implements Mesh {
	public static final int NO_SMOOTHING = 0, SMOOTH_SHADING = 1, INTERPOLATING = 2, APPROXIMATING = 3;
	private static boolean displayEdgeAngles;

	/** A name carried by the mesh itself (e.g. the source entity of an import). */
	public String name;
	private Vertex vertex[];
	private Edge edge[];
	private Face face[];
	private int smoothingMethod = SMOOTH_SHADING;
	private RenderingMesh cachedMesh;
	private WireframeMesh cachedWire;

	/** A vertex of this mesh. */
	public class Vertex extends MeshVertex {
		public float smoothness = 1.0f;
		int index;

		public Vertex(Vec3 p) {
			super(p);
		}

		public Vertex(Vertex v) {
			super(v);
			smoothness = v.smoothness;
		}

		/** Indices of the edges that end at this vertex. */
		public int[] getEdges() {
			ArrayList<Integer> list = new ArrayList<Integer>();
			for (int i = 0; i < edge.length; i++)
				if (edge[i].v1 == index || edge[i].v2 == index)
					list.add(i);
			int e[] = new int[list.size()];
			for (int i = 0; i < e.length; i++)
				e[i] = list.get(i);
			return e;
		}
	}

	/** An edge between vertices v1 and v2, shared by faces f1 and f2 (-1 if none). */
	public static class Edge {
		public int v1, v2, f1, f2 = -1;
		public float smoothness = 1.0f;

		public Edge(int v1, int v2, int f1) {
			this.v1 = v1;
			this.v2 = v2;
			this.f1 = f1;
		}
	}

	/** A triangle with vertices v1, v2, v3 and edges e1 (v1-v2), e2 (v2-v3), e3 (v3-v1). */
	public static class Face {
		public int v1, v2, v3, e1, e2, e3;
		public RGBColor color;

		public Face(int v1, int v2, int v3) {
			this.v1 = v1;
			this.v2 = v2;
			this.v3 = v3;
		}

		/** Vertex k (0, 1 or 2). */
		public int getVertex(int k) {
			return (k == 0 ? v1 : k == 1 ? v2 : v3);
		}

		public void setFaceColor(RGBColor color) {
			this.color = color;
		}
	}

	/** A mesh of the given vertex positions (copied) and faces (vertex index triples). */
	public TriangleMesh(Vec3 v[], int faces[][]) {
		Vertex vert[] = new Vertex[v.length];
		for (int i = 0; i < v.length; i++)
			vert[i] = new Vertex(new Vec3(v[i]));
		setShape(vert, faces);
	}

	public TriangleMesh(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
		if (in.readShort() != 0)
			throw new InvalidObjectException("");
		Vertex vert[] = new Vertex[in.readInt()];
		for (int i = 0; i < vert.length; i++) {
			vert[i] = new Vertex(new Vec3(in));
			vert[i].smoothness = in.readFloat();
			vert[i].ikJoint = in.readInt();
			vert[i].ikWeight = in.readDouble();
		}
		int faces[][] = new int[in.readInt()][3];
		for (int[] f : faces)
			for (int k = 0; k < 3; k++)
				f[k] = in.readInt();
		setShape(vert, faces);
		for (Face f : face)
			if (in.readBoolean())
				f.color = new RGBColor(in.readFloat(), in.readFloat(), in.readFloat());
		for (Edge e : edge)
			e.smoothness = in.readFloat();
		smoothingMethod = in.readInt();
	}

	/**
	 * After the base data: short 0, vertex count, per vertex x,y,z, smoothness, ikJoint, ikWeight;
	 * face count, per face v1,v2,v3; per face a colour flag (+ r,g,b); per edge its smoothness;
	 * the smoothing method.
	 */
	public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
		super.writeToFile(out, theScene);
		out.writeShort(0);
		out.writeInt(vertex.length);
		for (Vertex v : vertex) {
			v.r.writeToFile(out);
			out.writeFloat(v.smoothness);
			out.writeInt(v.ikJoint);
			out.writeDouble(v.ikWeight);
		}
		out.writeInt(face.length);
		for (Face f : face) {
			out.writeInt(f.v1);
			out.writeInt(f.v2);
			out.writeInt(f.v3);
		}
		for (Face f : face) {
			out.writeBoolean(f.color != null);
			if (f.color != null) {
				out.writeFloat(f.color.getRed());
				out.writeFloat(f.color.getGreen());
				out.writeFloat(f.color.getBlue());
			}
		}
		for (Edge e : edge)
			out.writeFloat(e.smoothness);
		out.writeInt(smoothingMethod);
	}

	/** Replaces the geometry: v becomes the vertex list and the edges are rebuilt from faces. */
	public void setShape(Vertex v[], int faces[][]) {
		vertex = v;
		for (int i = 0; i < v.length; i++)
			v[i].index = i;
		face = new Face[faces.length];
		ArrayList<Edge> edges = new ArrayList<Edge>();
		HashMap<Long, Integer> edgeIndex = new HashMap<Long, Integer>();
		for (int i = 0; i < faces.length; i++) {
			Face f = face[i] = new Face(faces[i][0], faces[i][1], faces[i][2]);
			f.e1 = findEdge(edges, edgeIndex, f.v1, f.v2, i);
			f.e2 = findEdge(edges, edgeIndex, f.v2, f.v3, i);
			f.e3 = findEdge(edges, edgeIndex, f.v3, f.v1, i);
		}
		edge = edges.toArray(new Edge[0]);
		clearCachedMeshes();
	}

	private static int findEdge(ArrayList<Edge> edges, HashMap<Long, Integer> edgeIndex, int a, int b, int f) {
		long key = ((long) Math.min(a, b) << 32) | Math.max(a, b);
		Integer e = edgeIndex.get(key);
		if (e != null && edges.get(e).f2 == -1) {
			edges.get(e).f2 = f;
			return e;
		}
		edges.add(new Edge(a, b, f));
		edgeIndex.put(key, edges.size() - 1);
		return edges.size() - 1;
	}

	public MeshVertex[] getVertices() {
		return vertex;
	}

	public Edge[] getEdges() {
		return edge;
	}

	public Face[] getFaces() {
		return face;
	}

	public int getFaceCount() {
		return face.length;
	}

	public Vec3[] getVertexPositions() {
		Vec3 v[] = new Vec3[vertex.length];
		for (int i = 0; i < v.length; i++)
			v[i] = new Vec3(vertex[i].r);
		return v;
	}

	/** Moves the vertices (same count) to the given positions. */
	public void setVertexPositions(Vec3 v[]) {
		for (int i = 0; i < vertex.length; i++)
			vertex[i].r = new Vec3(v[i]);
		clearCachedMeshes();
	}

	public int getSmoothingMethod() {
		return smoothingMethod;
	}

	public void setSmoothingMethod(int method) {
		smoothingMethod = method;
		clearCachedMeshes();
	}

	public ParameterValue[] getParameterValues() {
		return paramValue;
	}

	public void setParameterValues(ParameterValue values[]) {
		paramValue = values;
		clearCachedMeshes();
	}

	/** The parameters of the mesh's texture (none without a texture). */
	public TextureParameter[] getParameters() {
		return (theTexture == null ? new TextureParameter[0] : theTexture.getParameters());
	}

	public static void toggleDisplayEdgeAngles() {
		displayEdgeAngles = !displayEdgeAngles;
	}

	public static boolean isDisplayEdgeAngles() {
		return displayEdgeAngles;
	}

	public Object3D duplicate() {
		TriangleMesh m = new TriangleMesh(new Vec3[0], new int[0][]);
		m.copyObject(this);
		return m;
	}

	public void copyObject(Object3D obj) {
		TriangleMesh m = (TriangleMesh) obj;
		Vertex v[] = new Vertex[m.vertex.length];
		for (int i = 0; i < v.length; i++)
			v[i] = new Vertex(m.vertex[i]);
		setShape(v, m.faceIndices());
		for (int i = 0; i < face.length; i++)
			face[i].color = m.face[i].color;
		for (int i = 0; i < edge.length; i++)
			edge[i].smoothness = m.edge[i].smoothness;
		smoothingMethod = m.smoothingMethod;
		name = m.name;
		copyTextureAndMaterial(m);
	}

	private int[][] faceIndices() {
		int f[][] = new int[face.length][];
		for (int i = 0; i < f.length; i++)
			f[i] = new int[] {face[i].v1, face[i].v2, face[i].v3};
		return f;
	}

	public BoundingBox getBounds() {
		return Curve.boundsOf(getVertexPositions());
	}

	/** Scales the vertices about the origin so the bounds get the given size (flat axes stay as they are). */
	public void setSize(double xsize, double ysize, double zsize) {
		Vec3 size = getBounds().getSize();
		double sx = (size.x == 0.0 ? 1.0 : xsize / size.x), sy = (size.y == 0.0 ? 1.0 : ysize / size.y), sz = (size.z == 0.0 ? 1.0 : zsize / size.z);
		for (Vertex v : vertex)
			v.r = new Vec3(v.r.x * sx, v.r.y * sy, v.r.z * sz);
		clearCachedMeshes();
	}

	public WireframeMesh getWireframeMesh() {
		if (cachedWire != null)
			return cachedWire;
		int from[] = new int[edge.length], to[] = new int[edge.length];
		for (int i = 0; i < edge.length; i++) {
			from[i] = edge[i].v1;
			to[i] = edge[i].v2;
		}
		cachedWire = new WireframeMesh(getVertexPositions(), from, to);
		return cachedWire;
	}

	public int canConvertToTriangleMesh() {
		return EXACTLY;
	}

	public TriangleMesh convertToTriangleMesh(double tol) {
		return (TriangleMesh) duplicate();
	}

	/**
	 * Flat normals with NO_SMOOTHING; otherwise each face corner gets the area-weighted mean normal of
	 * the faces around its vertex reachable across smooth edges (smoothness above 0).
	 */
	public RenderingMesh getRenderingMesh(double tol, boolean interactive, ObjectInfo info) {
		if (interactive && cachedMesh != null)
			return cachedMesh;
		Vec3 vert[] = getVertexPositions(), faceN[] = new Vec3[face.length];
		for (int i = 0; i < face.length; i++)
			faceN[i] = vert[face[i].v2].minus(vert[face[i].v1]).cross(vert[face[i].v3].minus(vert[face[i].v1]));
		RenderingTriangle tri[] = new RenderingTriangle[face.length];
		Vec3 norm[];
		if (smoothingMethod == NO_SMOOTHING) {
			norm = new Vec3[face.length];
			for (int i = 0; i < face.length; i++) {
				norm[i] = unit(faceN[i]);
				tri[i] = new RenderingTriangle(face[i].v1, face[i].v2, face[i].v3, i, i, i);
			}
		}
		else {
			norm = new Vec3[face.length * 3];
			for (int i = 0; i < face.length; i++) {
				for (int k = 0; k < 3; k++)
					norm[3 * i + k] = unit(cornerNormal(i, face[i].getVertex(k), faceN));
				tri[i] = new RenderingTriangle(face[i].v1, face[i].v2, face[i].v3, 3 * i, 3 * i + 1, 3 * i + 2);
			}
		}
		RenderingMesh mesh = new RenderingMesh(vert, norm, tri);
		mesh.setParameters(paramValue);
		if (interactive)
			cachedMesh = mesh;
		return mesh;
	}

	private Vec3 cornerNormal(int f, int v, Vec3 faceN[]) {
		Vec3 sum = new Vec3();
		ArrayList<Integer> visited = new ArrayList<Integer>();
		visited.add(f);
		for (int i = 0; i < visited.size(); i++) {
			Face fc = face[visited.get(i)];
			sum.add(faceN[visited.get(i)]);
			for (int e : new int[] {fc.e1, fc.e2, fc.e3}) {
				Edge ed = edge[e];
				int other = (ed.f1 == visited.get(i) ? ed.f2 : ed.f1);
				if ((ed.v1 == v || ed.v2 == v) && ed.smoothness > 0.0f && other >= 0 && !visited.contains(other))
					visited.add(other);
			}
		}
		return sum;
	}

	private static Vec3 unit(Vec3 v) {
		double len = v.length();
		return (len > 0.0 ? v.times(1.0 / len) : new Vec3(0.0, 1.0, 0.0));
	}

	public void clearCachedMeshes() {
		super.clearCachedMeshes();
		cachedMesh = null;
		cachedWire = null;
	}

	public boolean isEditable() {
		return true;
	}

	/** Opens the triangle mesh editor on a copy of the object. */
	public void edit(brinetro.ui.EditingWindow parent, ObjectInfo info, Runnable cb) {
		new brinetro.TriMeshEditorWindow(parent, info.getName(), info, cb).setVisible(true);
	}

	/** Marks edges whose faces meet at more than angle (radians) as sharp (smoothness 0), the others as smooth. */
	public void autosmoothMeshEdges(double angle) {
		for (Edge e : edge) {
			if (e.f2 < 0)
				continue;
			Vec3 n1 = faceNormal(e.f1), n2 = faceNormal(e.f2);
			boolean sharp = n1.length() > 0.0 && n2.length() > 0.0 && n1.getAngle(n2) > angle;
			e.smoothness = (sharp ? 0.0f : 1.0f);
		}
		clearCachedMeshes();
	}

	private Vec3 faceNormal(int f) {
		Vec3 a = vertex[face[f].v1].r, b = vertex[face[f].v2].r, c = vertex[face[f].v3].r;
		return b.minus(a).cross(c.minus(a));
	}

	/**
	 * Orients the faces of each connected piece consistently (neighbours traverse their shared edge
	 * in opposite directions), then flips each piece whose signed volume is negative so the normals
	 * point outward.
	 */
	public void makeRightSideOut() {
		int f[][] = faceIndices();
		int piece[] = new int[f.length];
		java.util.Arrays.fill(piece, -1);
		int pieces = 0;
		for (int start = 0; start < f.length; start++) {
			if (piece[start] >= 0)
				continue;
			ArrayList<Integer> queue = new ArrayList<Integer>();
			queue.add(start);
			piece[start] = pieces;
			for (int q = 0; q < queue.size(); q++) {
				Face fc = face[queue.get(q)];
				for (int e : new int[] {fc.e1, fc.e2, fc.e3}) {
					int other = (edge[e].f1 == queue.get(q) ? edge[e].f2 : edge[e].f1);
					if (other < 0 || piece[other] >= 0)
						continue;
					piece[other] = pieces;
					if (sameDirection(f[queue.get(q)], f[other], edge[e].v1, edge[e].v2))
						f[other] = new int[] {f[other][0], f[other][2], f[other][1]};
					queue.add(other);
				}
			}
			pieces++;
		}
		double volume[] = new double[pieces];
		for (int i = 0; i < f.length; i++)
			volume[piece[i]] += vertex[f[i][0]].r.dot(vertex[f[i][1]].r.cross(vertex[f[i][2]].r));
		for (int i = 0; i < f.length; i++)
			if (volume[piece[i]] < 0.0)
				f[i] = new int[] {f[i][0], f[i][2], f[i][1]};
		float smooth[] = new float[edge.length];
		Edge old[] = edge;
		for (int i = 0; i < old.length; i++)
			smooth[i] = old[i].smoothness;
		RGBColor colors[] = new RGBColor[face.length];
		for (int i = 0; i < face.length; i++)
			colors[i] = face[i].color;
		setShape(vertex, f);
		for (int i = 0; i < face.length; i++)
			face[i].color = colors[i];
		restoreEdgeSmoothness(old, smooth);
	}

	/** True if faces a and b both run from p to q (or both from q to p). */
	private static boolean sameDirection(int a[], int b[], int p, int q) {
		return runs(a, p, q) == runs(b, p, q);
	}

	private static boolean runs(int f[], int p, int q) {
		for (int k = 0; k < 3; k++)
			if (f[k] == p && f[(k + 1) % 3] == q)
				return true;
		return false;
	}

	private void restoreEdgeSmoothness(Edge old[], float smooth[]) {
		HashMap<Long, Float> s = new HashMap<Long, Float>();
		for (int i = 0; i < old.length; i++)
			s.put(((long) Math.min(old[i].v1, old[i].v2) << 32) | Math.max(old[i].v1, old[i].v2), smooth[i]);
		for (Edge e : edge) {
			Float v = s.get(((long) Math.min(e.v1, e.v2) << 32) | Math.max(e.v1, e.v2));
			if (v != null)
				e.smoothness = v;
		}
	}

	/**
	 * A new mesh with coincident vertices (within 1e-9) merged into one and the faces that collapse
	 * (two corners on the same vertex) removed. Texture, its parameter values and smoothing method
	 * are kept.
	 */
	public static TriangleMesh optimizeMesh(TriangleMesh mesh) {
		HashMap<String, Integer> index = new HashMap<String, Integer>();
		ArrayList<Vec3> verts = new ArrayList<Vec3>();
		ArrayList<Integer> vertexSource = new ArrayList<Integer>(), faceSource = new ArrayList<Integer>();
		int map[] = new int[mesh.vertex.length];
		for (int i = 0; i < map.length; i++) {
			Vec3 r = mesh.vertex[i].r;
			String key = Math.round(r.x * 1e9) + "," + Math.round(r.y * 1e9) + "," + Math.round(r.z * 1e9);
			Integer j = index.get(key);
			if (j == null) {
				j = verts.size();
				index.put(key, j);
				verts.add(r);
				vertexSource.add(i);
			}
			map[i] = j;
		}
		ArrayList<int[]> faces = new ArrayList<int[]>();
		for (int i = 0; i < mesh.face.length; i++) {
			Face f = mesh.face[i];
			int a = map[f.v1], b = map[f.v2], c = map[f.v3];
			if (a != b && b != c && c != a) {
				faces.add(new int[] {a, b, c});
				faceSource.add(i);
			}
		}
		TriangleMesh result = new TriangleMesh(verts.toArray(new Vec3[0]), faces.toArray(new int[0][]));
		result.smoothingMethod = mesh.smoothingMethod;
		result.name = mesh.name;
		result.theTexture = mesh.theTexture;
		result.theMapping = (mesh.theMapping == null ? null : mesh.theMapping.duplicate(result, mesh.theTexture));
		result.theMaterial = mesh.theMaterial;
		result.matMapping = (mesh.matMapping == null ? null : mesh.matMapping.duplicate(result, mesh.theMaterial));
		brinetro.ResizeTriMesh.resizeParameterValues(result, mesh.paramValue, mesh.getParameters(), vertexSource, faceSource);
		return result;
	}
}
