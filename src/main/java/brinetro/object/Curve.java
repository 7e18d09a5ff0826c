package brinetro.object;

import brinetro.Scene;
import brinetro.WireframeMesh;
import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.Vector;

/**
 * A polyline through control vertices, optionally smoothed (interpolating or approximating
 * subdivision, each vertex weighted by its smoothness 0..1) and optionally closed. A closed curve
 * with a plate material thickness above 0 is a plate outline. Curves have no surface: they are
 * drawn as wireframes in every mode.
 */
public class Curve extends Object3D implements Mesh {
	public static final int NO_SMOOTHING = 0, INTERPOLATING = 2, APPROXIMATING = 3;
	/** Subdivision levels used to draw and measure smoothed curves. */
	private static final int LEVELS = 3;
	private static boolean displayEdgeAngles;

	protected MeshVertex vertex[];
	protected float smoothness[];
	protected int smoothingMethod;
	protected boolean closed;
	protected double plateMaterialThickness;
	protected WireframeMesh cachedWire;
	protected Vec3 cachedSubdividedVertices[];

	public Curve(Vec3 v[], float smoothness[], int smoothingMethod, boolean closed) {
		vertex = new MeshVertex[v.length];
		for (int i = 0; i < v.length; i++)
			vertex[i] = new MeshVertex(new Vec3(v[i]));
		this.smoothness = smoothness.clone();
		this.smoothingMethod = smoothingMethod;
		this.closed = closed;
	}

	public Curve(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
		if (in.readShort() != 0)
			throw new InvalidObjectException("");
		vertex = new MeshVertex[in.readInt()];
		smoothness = new float[vertex.length];
		for (int i = 0; i < vertex.length; i++) {
			vertex[i] = new MeshVertex(new Vec3(in));
			smoothness[i] = in.readFloat();
		}
		smoothingMethod = in.readInt();
		closed = in.readBoolean();
		plateMaterialThickness = in.readDouble();
	}

	/** After the base data: short 0, vertex count, per vertex x,y,z and smoothness, smoothing method, closed, plate thickness. */
	public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
		super.writeToFile(out, theScene);
		out.writeShort(0);
		out.writeInt(vertex.length);
		for (int i = 0; i < vertex.length; i++) {
			vertex[i].r.writeToFile(out);
			out.writeFloat(smoothness[i]);
		}
		out.writeInt(smoothingMethod);
		out.writeBoolean(closed);
		out.writeDouble(plateMaterialThickness);
	}

	public Object3D duplicate() {
		Curve c = new Curve(getVertexPositions(), smoothness, smoothingMethod, closed);
		c.copyObject(this);
		return c;
	}

	public void copyObject(Object3D obj) {
		Curve c = (Curve) obj;
		vertex = new MeshVertex[c.vertex.length];
		for (int i = 0; i < vertex.length; i++)
			vertex[i] = new MeshVertex(c.vertex[i]);
		smoothness = c.smoothness.clone();
		smoothingMethod = c.smoothingMethod;
		closed = c.closed;
		plateMaterialThickness = c.plateMaterialThickness;
		copyTextureAndMaterial(c);
		clearCachedMeshes();
	}

	public MeshVertex[] getVertices() {
		return vertex;
	}

	public Vec3[] getVertexPositions() {
		Vec3 v[] = new Vec3[vertex.length];
		for (int i = 0; i < v.length; i++)
			v[i] = new Vec3(vertex[i].r);
		return v;
	}

	/** Replaces the vertices; when the count changes, smoothness values are kept by index and new ones are 1. */
	public void setVertexPositions(Vec3 v[]) {
		MeshVertex nv[] = new MeshVertex[v.length];
		float ns[] = new float[v.length];
		for (int i = 0; i < v.length; i++) {
			nv[i] = (i < vertex.length ? vertex[i] : new MeshVertex(new Vec3()));
			nv[i].r = new Vec3(v[i]);
			ns[i] = (i < smoothness.length ? smoothness[i] : 1.0f);
		}
		vertex = nv;
		smoothness = ns;
		clearCachedMeshes();
	}

	public void setVertexPositions(Vector<Vec3> v) {
		setVertexPositions(v.toArray(new Vec3[0]));
	}

	public float[] getSmoothness() {
		return smoothness;
	}

	public int getSmoothingMethod() {
		return smoothingMethod;
	}

	public void setSmoothingMethod(int method) {
		smoothingMethod = method;
		clearCachedMeshes();
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
		clearCachedMeshes();
	}

	public double getPlateMaterialThickness() {
		return plateMaterialThickness;
	}

	public void setPlateMaterialThickness(double thickness) {
		plateMaterialThickness = thickness;
	}

	/** Flips the editors' option of showing the angle at each vertex. */
	public static void toggleDisplayEdgeAngles() {
		displayEdgeAngles = !displayEdgeAngles;
	}

	public static boolean isDisplayEdgeAngles() {
		return displayEdgeAngles;
	}

	/** The points of the curve as drawn (the vertices after smoothing). */
	protected Vec3[] getSubdividedVertices() {
		if (cachedSubdividedVertices == null)
			cachedSubdividedVertices = subdivide(getVertexPositions(), smoothness, smoothingMethod, closed, LEVELS);
		return cachedSubdividedVertices;
	}

	/** Length of the drawn curve, including the closing segment of a closed curve. */
	public double getLength() {
		Vec3 p[] = getSubdividedVertices();
		double len = 0.0;
		for (int i = 1; i < p.length; i++)
			len += p[i].distance(p[i - 1]);
		if (closed && p.length > 1)
			len += p[p.length - 1].distance(p[0]);
		return len;
	}

	/** A closed, smoothed curve of 4 or more vertices all at the same distance (within 2%) from their centre. */
	public boolean isCircleShape() {
		if (!closed || vertex.length < 4 || smoothingMethod == NO_SMOOTHING)
			return false;
		Vec3 center = new Vec3();
		for (MeshVertex v : vertex)
			center.add(v.r);
		center.scale(1.0 / vertex.length);
		double r0 = vertex[0].r.distance(center);
		for (MeshVertex v : vertex)
			if (r0 == 0.0 || Math.abs(v.r.distance(center) - r0) > 0.02 * r0)
				return false;
		return true;
	}

	/** A closed, unsmoothed curve of 4 vertices with equal sides and equal diagonals (within 1%). */
	public boolean isSquareShape() {
		if (!closed || vertex.length != 4)
			return false;
		for (int i = 0; i < 4; i++)
			if (smoothingMethod != NO_SMOOTHING && smoothness[i] != 0.0f)
				return false;
		return isSquare(vertex[0].r, vertex[1].r, vertex[2].r, vertex[3].r);
	}

	/** True if a, b, c, d in that order are the corners of a square. */
	static boolean isSquare(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
		double side = a.distance(b), tol = 0.01 * side;
		return side > 0.0 && Math.abs(b.distance(c) - side) < tol && Math.abs(c.distance(d) - side) < tol
				&& Math.abs(d.distance(a) - side) < tol && Math.abs(a.distance(c) - b.distance(d)) < tol;
	}

	public BoundingBox getBounds() {
		return boundsOf(getSubdividedVertices());
	}

	/** The box around points (a zero box at the origin if there are none). */
	static BoundingBox boundsOf(Vec3 p[]) {
		if (p.length == 0)
			return new BoundingBox(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
		BoundingBox b = new BoundingBox(p[0].x, p[0].x, p[0].y, p[0].y, p[0].z, p[0].z);
		for (Vec3 v : p) {
			b.minx = Math.min(b.minx, v.x);
			b.maxx = Math.max(b.maxx, v.x);
			b.miny = Math.min(b.miny, v.y);
			b.maxy = Math.max(b.maxy, v.y);
			b.minz = Math.min(b.minz, v.z);
			b.maxz = Math.max(b.maxz, v.z);
		}
		return b;
	}

	/** Scales the vertices about the origin so the bounds get the given size (flat axes stay as they are). */
	public void setSize(double xsize, double ysize, double zsize) {
		Vec3 size = getBounds().getSize();
		double sx = (size.x == 0.0 ? 1.0 : xsize / size.x), sy = (size.y == 0.0 ? 1.0 : ysize / size.y), sz = (size.z == 0.0 ? 1.0 : zsize / size.z);
		for (MeshVertex v : vertex)
			v.r = new Vec3(v.r.x * sx, v.r.y * sy, v.r.z * sz);
		clearCachedMeshes();
	}

	/** The drawn curve as a chain of segments, closed back to the start for a closed curve. */
	public WireframeMesh getWireframeMesh() {
		if (cachedWire != null)
			return cachedWire;
		Vec3 p[] = getSubdividedVertices();
		int n = (closed && p.length > 2 ? p.length : Math.max(p.length - 1, 0));
		int from[] = new int[n], to[] = new int[n];
		for (int i = 0; i < n; i++) {
			from[i] = i;
			to[i] = (i + 1) % p.length;
		}
		cachedWire = new WireframeMesh(p, from, to);
		return cachedWire;
	}

	public void clearCachedMeshes() {
		super.clearCachedMeshes();
		cachedWire = null;
		cachedSubdividedVertices = null;
	}

	/**
	 * Subdivides a point sequence levels times, each level inserting a point in every segment. With
	 * INTERPOLATING the original points stay and the new ones follow the 4-point scheme; with
	 * APPROXIMATING points move by the cubic B-spline rule (the ends of an open sequence stay). Each
	 * point's smoothness blends between the straight result (0) and the smooth one (1). Other
	 * methods, or fewer than 3 points, give a copy of the points.
	 */
	static Vec3[] subdivide(Vec3 p[], float s[], int method, boolean closed, int levels) {
		if ((method != INTERPOLATING && method != APPROXIMATING) || p.length < 3)
			levels = 0;
		Vec3 result[] = new Vec3[p.length];
		for (int i = 0; i < p.length; i++)
			result[i] = new Vec3(p[i]);
		for (int level = 0; level < levels; level++) {
			int n = result.length, segs = (closed ? n : n - 1);
			Vec3 np[] = new Vec3[n + segs];
			float ns[] = new float[n + segs];
			for (int i = 0; i < n; i++) {
				Vec3 prev = result[closed ? (i + n - 1) % n : Math.max(i - 1, 0)];
				Vec3 next = result[closed ? (i + 1) % n : Math.min(i + 1, n - 1)];
				np[2 * i] = new Vec3(result[i]);
				if (method == APPROXIMATING && (closed || (i > 0 && i < n - 1)))
					np[2 * i] = lerp(result[i], prev.plus(result[i].times(6.0)).plus(next).times(0.125), s[i]);
				ns[2 * i] = s[i];
				if (i < segs) {
					int j = (i + 1) % n;
					Vec3 mid = result[i].plus(result[j]).times(0.5);
					if (method == INTERPOLATING) {
						Vec3 after = result[closed ? (i + 2) % n : Math.min(i + 2, n - 1)];
						mid = lerp(mid, result[i].plus(result[j]).times(9.0 / 16.0).minus(prev.plus(after).times(1.0 / 16.0)), Math.min(s[i], s[j]));
					}
					np[2 * i + 1] = mid;
					ns[2 * i + 1] = 1.0f;
				}
			}
			result = np;
			s = ns;
		}
		return result;
	}

	private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
		return a.plus(b.minus(a).times(t));
	}

	public boolean isEditable() {
		return true;
	}

	/** Opens the curve editor on a copy of the object. */
	public void edit(brinetro.ui.EditingWindow parent, ObjectInfo info, Runnable cb) {
		new brinetro.CurveEditorWindow(parent, info.getName(), info, cb).setVisible(true);
	}
}
