package brinetro.object;

import brinetro.Scene;
import brinetro.WireframeMesh;
import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.ArrayList;

/**
 * A cylinder (or cone frustum) along the Y axis, centred on the origin: height along Y, an elliptic
 * bottom with radii xradius (along X) and yradius (along Z), and a top scaled by ratio (0 = a cone).
 * getX()/getZ() are the full bottom sizes, getY() the height.
 */
public class Cylinder extends Object3D {
	private static final int WIRE_SEGMENTS = 24;
	/** Fewest sides of the surface mesh: the 32 steps of a tube notch profile, with a vertex on the local x axis. */
	private static final int MIN_SIDES = 32;
	private double height, rx, rz, ratio;
	private boolean lowPoly;

	public Cylinder(double height, double xradius, double yradius, double ratio) {
		this.height = height;
		rx = xradius;
		rz = yradius;
		this.ratio = ratio;
	}

	public Cylinder(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
		if (in.readShort() != 0)
			throw new InvalidObjectException("");
		height = in.readDouble();
		rx = in.readDouble();
		rz = in.readDouble();
		ratio = in.readDouble();
		lowPoly = in.readBoolean();
	}

	/** After the base data: short 0, height, x radius, z radius, ratio, lowPoly. */
	public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
		super.writeToFile(out, theScene);
		out.writeShort(0);
		out.writeDouble(height);
		out.writeDouble(rx);
		out.writeDouble(rz);
		out.writeDouble(ratio);
		out.writeBoolean(lowPoly);
	}

	public Object3D duplicate() {
		Cylinder c = new Cylinder(height, rx, rz, ratio);
		c.copyObject(this);
		return c;
	}

	public void copyObject(Object3D obj) {
		Cylinder c = (Cylinder) obj;
		height = c.height;
		rx = c.rx;
		rz = c.rz;
		ratio = c.ratio;
		lowPoly = c.lowPoly;
		copyTextureAndMaterial(c);
		clearCachedMeshes();
	}

	public double getX() {
		return 2.0 * rx;
	}

	public double getY() {
		return height;
	}

	public double getZ() {
		return 2.0 * rz;
	}

	/** Top radius divided by bottom radius. */
	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
		clearCachedMeshes();
	}

	/** With lowPoly the surface uses a fixed 12 sides instead of as many as the tolerance needs. */
	public void setLowPoly(boolean lowPoly) {
		this.lowPoly = lowPoly;
		clearCachedMeshes();
	}

	public BoundingBox getBounds() {
		double r = Math.max(1.0, ratio);
		return new BoundingBox(-rx * r, rx * r, -height / 2, height / 2, -rz * r, rz * r);
	}

	public void setSize(double xsize, double ysize, double zsize) {
		rx = xsize / 2;
		height = ysize;
		rz = zsize / 2;
		clearCachedMeshes();
	}

	private Vec3 ringPoint(int i, int n, double scale, double y) {
		double a = 2.0 * Math.PI * i / n;
		return new Vec3(rx * scale * Math.cos(a), y, rz * scale * Math.sin(a));
	}

	/** Bottom and top rings joined by 8 side lines. */
	public WireframeMesh getWireframeMesh() {
		int n = WIRE_SEGMENTS;
		Vec3 v[] = new Vec3[2 * n];
		int from[] = new int[2 * n + 8], to[] = new int[2 * n + 8];
		for (int i = 0; i < n; i++) {
			v[i] = ringPoint(i, n, 1.0, -height / 2);
			v[n + i] = ringPoint(i, n, ratio, height / 2);
			from[i] = i;
			to[i] = (i + 1) % n;
			from[n + i] = n + i;
			to[n + i] = n + (i + 1) % n;
		}
		for (int k = 0; k < 8; k++) {
			from[2 * n + k] = k * n / 8;
			to[2 * n + k] = n + k * n / 8;
		}
		return new WireframeMesh(v, from, to);
	}

	public int canConvertToTriangleMesh() {
		return APPROXIMATELY;
	}

	/** Sides smooth shaded, rims sharp; at least MIN_SIDES sides, more where the chord error would pass tol. */
	public TriangleMesh convertToTriangleMesh(double tol) {
		double r = Math.max(rx, rz) * Math.max(1.0, ratio);
		int n = 12;
		if (!lowPoly && tol > 0.0 && r > 0.0)
			n = (int) Math.max(MIN_SIDES, Math.min(128, Math.ceil(Math.PI / Math.acos(Math.max(0.0, 1.0 - tol / r)))));
		boolean cone = (ratio == 0.0);
		ArrayList<Vec3> v = new ArrayList<Vec3>();
		ArrayList<int[]> f = new ArrayList<int[]>();
		for (int i = 0; i < n; i++)
			v.add(ringPoint(i, n, 1.0, -height / 2));
		int top = n;
		if (cone)
			v.add(new Vec3(0.0, height / 2, 0.0));
		else
			for (int i = 0; i < n; i++)
				v.add(ringPoint(i, n, ratio, height / 2));
		int bottomCenter = v.size();
		v.add(new Vec3(0.0, -height / 2, 0.0));
		int topCenter = v.size();
		v.add(new Vec3(0.0, height / 2, 0.0));
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			if (cone)
				f.add(new int[] {i, top, j});
			else {
				f.add(new int[] {i, top + i, top + j});
				f.add(new int[] {i, top + j, j});
				f.add(new int[] {topCenter, top + j, top + i});
			}
			f.add(new int[] {bottomCenter, i, j});
		}
		if (cone)
			v.remove(topCenter);
		TriangleMesh mesh = new TriangleMesh(v.toArray(new Vec3[0]), f.toArray(new int[0][]));
		mesh.autosmoothMeshEdges(Math.toRadians(60.0));
		mesh.copyTextureAndMaterial(this);
		return mesh;
	}
}
