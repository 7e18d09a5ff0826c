package brinetro.object;

import brinetro.Scene;
import brinetro.WireframeMesh;
import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;

/**
 * A surface defined by a usize x vsize grid of control vertices, stored row by row with u varying
 * fastest (index u + v*usize). Each direction may wrap around (closed) and has a smoothness per
 * row/column; the surface is the grid refined by the curve subdivision of Curve along u, then v.
 */
public class SplineMesh extends Object3D implements Mesh {
	public static final int NO_SMOOTHING = 0, INTERPOLATING = 2, APPROXIMATING = 3;
	/** Subdivision levels used for the surface. */
	private static final int LEVELS = 2;
	private static boolean displayEdgeAngles;

	private MeshVertex vertex[];
	private float uSmoothness[], vSmoothness[];
	private int usize, vsize, smoothingMethod;
	private boolean uclosed, vclosed;
	private WireframeMesh cachedWire;

	/** v is indexed [u][v]. */
	public SplineMesh(Vec3 v[][], float uSmoothness[], float vSmoothness[], int smoothingMethod, boolean uclosed, boolean vclosed) {
		rebuild(v, uSmoothness, vSmoothness, smoothingMethod, uclosed, vclosed);
	}

	public SplineMesh(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
		if (in.readShort() != 0)
			throw new InvalidObjectException("");
		usize = in.readInt();
		vsize = in.readInt();
		vertex = new MeshVertex[usize * vsize];
		for (int i = 0; i < vertex.length; i++)
			vertex[i] = new MeshVertex(new Vec3(in));
		uSmoothness = new float[usize];
		for (int i = 0; i < usize; i++)
			uSmoothness[i] = in.readFloat();
		vSmoothness = new float[vsize];
		for (int i = 0; i < vsize; i++)
			vSmoothness[i] = in.readFloat();
		smoothingMethod = in.readInt();
		uclosed = in.readBoolean();
		vclosed = in.readBoolean();
	}

	/** After the base data: short 0, usize, vsize, the vertices (x,y,z, u fastest), u and v smoothness, smoothing method, uclosed, vclosed. */
	public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
		super.writeToFile(out, theScene);
		out.writeShort(0);
		out.writeInt(usize);
		out.writeInt(vsize);
		for (MeshVertex v : vertex)
			v.r.writeToFile(out);
		for (float s : uSmoothness)
			out.writeFloat(s);
		for (float s : vSmoothness)
			out.writeFloat(s);
		out.writeInt(smoothingMethod);
		out.writeBoolean(uclosed);
		out.writeBoolean(vclosed);
	}

	/** Replaces the whole grid; v is indexed [u][v]. */
	public void rebuild(Vec3 v[][], float uSmoothness[], float vSmoothness[], int smoothingMethod, boolean uclosed, boolean vclosed) {
		usize = v.length;
		vsize = (usize == 0 ? 0 : v[0].length);
		vertex = new MeshVertex[usize * vsize];
		for (int i = 0; i < usize; i++)
			for (int j = 0; j < vsize; j++)
				vertex[i + j * usize] = new MeshVertex(new Vec3(v[i][j]));
		this.uSmoothness = uSmoothness.clone();
		this.vSmoothness = vSmoothness.clone();
		this.smoothingMethod = smoothingMethod;
		this.uclosed = uclosed;
		this.vclosed = vclosed;
		clearCachedMeshes();
	}

	public Object3D duplicate() {
		SplineMesh m = new SplineMesh(new Vec3[0][0], new float[0], new float[0], 0, false, false);
		m.copyObject(this);
		return m;
	}

	public void copyObject(Object3D obj) {
		SplineMesh m = (SplineMesh) obj;
		usize = m.usize;
		vsize = m.vsize;
		vertex = new MeshVertex[m.vertex.length];
		for (int i = 0; i < vertex.length; i++)
			vertex[i] = new MeshVertex(m.vertex[i]);
		uSmoothness = m.uSmoothness.clone();
		vSmoothness = m.vSmoothness.clone();
		smoothingMethod = m.smoothingMethod;
		uclosed = m.uclosed;
		vclosed = m.vclosed;
		copyTextureAndMaterial(m);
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

	/** Moves the vertices (same count, u fastest) to the given positions. */
	public void setVertexPositions(Vec3 v[]) {
		for (int i = 0; i < vertex.length; i++)
			vertex[i].r = new Vec3(v[i]);
		clearCachedMeshes();
	}

	public int getUSize() {
		return usize;
	}

	public int getVSize() {
		return vsize;
	}

	public float[] getUSmoothness() {
		return uSmoothness;
	}

	public float[] getVSmoothness() {
		return vSmoothness;
	}

	public int getSmoothingMethod() {
		return smoothingMethod;
	}

	public boolean isUClosed() {
		return uclosed;
	}

	public boolean isVClosed() {
		return vclosed;
	}

	/** True if the mesh wraps around in either direction. */
	public boolean isClosed() {
		return uclosed || vclosed;
	}

	/** An open mesh whose four corner vertices form a square. */
	public boolean isSquareShape() {
		if (isClosed() || usize < 2 || vsize < 2)
			return false;
		int last = usize * vsize - 1;
		return Curve.isSquare(vertex[0].r, vertex[usize - 1].r, vertex[last].r, vertex[last - usize + 1].r);
	}

	public static void toggleDisplayEdgeAngles() {
		displayEdgeAngles = !displayEdgeAngles;
	}

	public static boolean isDisplayEdgeAngles() {
		return displayEdgeAngles;
	}

	/** The refined grid, indexed [u][v]. */
	private Vec3[][] getSurfaceGrid() {
		Vec3 rows[][] = new Vec3[vsize][];
		for (int j = 0; j < vsize; j++) {
			Vec3 row[] = new Vec3[usize];
			for (int i = 0; i < usize; i++)
				row[i] = vertex[i + j * usize].r;
			rows[j] = Curve.subdivide(row, uSmoothness, smoothingMethod, uclosed, LEVELS);
		}
		int nu = (vsize == 0 ? 0 : rows[0].length);
		Vec3 grid[][] = new Vec3[nu][];
		for (int i = 0; i < nu; i++) {
			Vec3 col[] = new Vec3[vsize];
			for (int j = 0; j < vsize; j++)
				col[j] = rows[j][i];
			grid[i] = Curve.subdivide(col, vSmoothness, smoothingMethod, vclosed, LEVELS);
		}
		return grid;
	}

	public BoundingBox getBounds() {
		return Curve.boundsOf(getVertexPositions());
	}

	/** Scales the vertices about the origin so the bounds get the given size (flat axes stay as they are). */
	public void setSize(double xsize, double ysize, double zsize) {
		Vec3 size = getBounds().getSize();
		double sx = (size.x == 0.0 ? 1.0 : xsize / size.x), sy = (size.y == 0.0 ? 1.0 : ysize / size.y), sz = (size.z == 0.0 ? 1.0 : zsize / size.z);
		for (MeshVertex v : vertex)
			v.r = new Vec3(v.r.x * sx, v.r.y * sy, v.r.z * sz);
		clearCachedMeshes();
	}

	/** The control grid lines. */
	public WireframeMesh getWireframeMesh() {
		if (cachedWire != null)
			return cachedWire;
		int uedges = (uclosed ? usize : usize - 1) * vsize, vedges = (vclosed ? vsize : vsize - 1) * usize, n = 0;
		int from[] = new int[Math.max(uedges, 0) + Math.max(vedges, 0)], to[] = new int[from.length];
		for (int j = 0; j < vsize; j++)
			for (int i = 0; i < usize; i++) {
				if (i < usize - 1 || (uclosed && usize > 2)) {
					from[n] = i + j * usize;
					to[n++] = (i + 1) % usize + j * usize;
				}
				if (j < vsize - 1 || (vclosed && vsize > 2)) {
					from[n] = i + j * usize;
					to[n++] = i + ((j + 1) % vsize) * usize;
				}
			}
		cachedWire = new WireframeMesh(getVertexPositions(), java.util.Arrays.copyOf(from, n), java.util.Arrays.copyOf(to, n));
		return cachedWire;
	}

	public int canConvertToTriangleMesh() {
		return APPROXIMATELY;
	}

	/** The refined grid, each cell split into two triangles, smooth shaded. */
	public TriangleMesh convertToTriangleMesh(double tol) {
		Vec3 grid[][] = getSurfaceGrid();
		int nu = grid.length, nv = (nu == 0 ? 0 : grid[0].length);
		Vec3 v[] = new Vec3[nu * nv];
		for (int i = 0; i < nu; i++)
			for (int j = 0; j < nv; j++)
				v[i + j * nu] = grid[i][j];
		int cu = (uclosed && nu > 2 ? nu : nu - 1), cv = (vclosed && nv > 2 ? nv : nv - 1);
		int f[][] = new int[2 * Math.max(cu, 0) * Math.max(cv, 0)][];
		int n = 0;
		for (int i = 0; i < cu; i++)
			for (int j = 0; j < cv; j++) {
				int a = i + j * nu, b = (i + 1) % nu + j * nu, c = (i + 1) % nu + ((j + 1) % nv) * nu, d = i + ((j + 1) % nv) * nu;
				f[n++] = new int[] {a, b, c};
				f[n++] = new int[] {a, c, d};
			}
		TriangleMesh mesh = new TriangleMesh(v, f);
		mesh.copyTextureAndMaterial(this);
		return mesh;
	}

	public void clearCachedMeshes() {
		super.clearCachedMeshes();
		cachedWire = null;
	}

	public boolean isEditable() {
		return true;
	}

	/** Opens the spline mesh editor on a copy of the object. */
	public void edit(brinetro.ui.EditingWindow parent, ObjectInfo info, Runnable cb) {
		new brinetro.SplineMeshEditorWindow(parent, info.getName(), info, cb).setVisible(true);
	}
}
