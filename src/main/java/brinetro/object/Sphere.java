/*
 * An ellipsoid stored as three radii; a file holds the Object3D data, then a version short of 0
 * and rx, ry, rz. setSize takes full sizes and halves them, then drops the cached meshes. The
 * wireframe is three axis-plane ellipses. convertToTriangleMesh builds a latitude/longitude mesh
 * around the y axis, with a segment count taken from the tolerance.
 */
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

/** An ellipsoid centred on the origin with radii rx, ry, rz (a sphere when they are equal). */
public class Sphere extends Object3D {
	private static final int WIRE_SEGMENTS = 32;
	private double rx, ry, rz;

	public Sphere(double rx, double ry, double rz) {
		this.rx = rx;
		this.ry = ry;
		this.rz = rz;
	}

	public Sphere(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
		if (in.readShort() != 0)
			throw new InvalidObjectException("");
		rx = in.readDouble();
		ry = in.readDouble();
		rz = in.readDouble();
	}

	/** After the base data: short 0, rx, ry, rz. */
	public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
		super.writeToFile(out, theScene);
		out.writeShort(0);
		out.writeDouble(rx);
		out.writeDouble(ry);
		out.writeDouble(rz);
	}

	public Object3D duplicate() {
		Sphere s = new Sphere(rx, ry, rz);
		s.copyTextureAndMaterial(this);
		return s;
	}

	public void copyObject(Object3D obj) {
		Sphere s = (Sphere) obj;
		// Goes through setSize with doubled radii, so the radii come back unchanged and the cached
		// meshes are cleared. For example, radii 1, 2, 3 become sizes 2, 4, 6 and then radii 1, 2,
		// 3 again.
		setSize(2 * s.rx, 2 * s.ry, 2 * s.rz);
		copyTextureAndMaterial(s);
	}

	/** Full size along X. */
	public double getWidth() {
		return 2 * rx;
	}

	public double getHeight() {
		return 2 * ry;
	}

	public double getDepth() {
		return 2 * rz;
	}

	public BoundingBox getBounds() {
		return new BoundingBox(-rx, rx, -ry, ry, -rz, rz);
	}

	public void setSize(double xsize, double ysize, double zsize) {
		rx = xsize / 2;
		ry = ysize / 2;
		rz = zsize / 2;
		// The cached rendering mesh was built from the old radii.
		clearCachedMeshes();
	}

	/** The three ellipses in the XY, YZ and XZ planes. */
	public WireframeMesh getWireframeMesh() {
		int n = WIRE_SEGMENTS;
		Vec3 v[] = new Vec3[3 * n];
		int from[] = new int[3 * n], to[] = new int[3 * n];
		for (int i = 0; i < n; i++) {
			double c = Math.cos(2 * Math.PI * i / n), s = Math.sin(2 * Math.PI * i / n);
			v[i] = new Vec3(rx * c, ry * s, 0.0);
			v[n + i] = new Vec3(0.0, ry * c, rz * s);
			v[2 * n + i] = new Vec3(rx * c, 0.0, rz * s);
			for (int k = 0; k < 3; k++) {
				from[k * n + i] = k * n + i;
				// The % n closes each ring. For k = 1 and i = 31, segment 63 runs from vertex 63
				// back to 32.
				to[k * n + i] = k * n + (i + 1) % n;
			}
		}
		return new WireframeMesh(v, from, to);
	}

	public int canConvertToTriangleMesh() {
		return APPROXIMATELY;
	}

	/** A latitude/longitude mesh, smooth shaded, whose chord error stays below tol. */
	public TriangleMesh convertToTriangleMesh(double tol) {
		// The largest radius has the largest chord error, so it sets the segment count.
		double r = Math.max(rx, Math.max(ry, rz));
		int n = 16;
		// A chord over angle 2π/n falls r(1−cos(π/n)) short of the arc, so n ≥ π/acos(1−tol/r)
		// keeps it within tol, clamped to 8..128. For r = 1 and tol = 0.05, acos(0.95) ≈ 0.3176,
		// which gives 9.89 and so n = 10. When tol ≥ r, the max gives acos(0) and n is clamped to
		// 8.
		if (tol > 0.0 && r > 0.0)
			n = (int) Math.max(8, Math.min(128, Math.ceil(Math.PI / Math.acos(Math.max(0.0, 1.0 - tol / r)))));
		// For n = 10 this gives 5 stacks.
		int stacks = Math.max(4, n / 2);
		ArrayList<Vec3> v = new ArrayList<Vec3>();
		ArrayList<int[]> f = new ArrayList<int[]>();
		// The south pole is vertex 0, then stacks−1 rings of n vertices, then the north pole. For
		// n = 10 and stacks = 5 that is 4 rings and 42 vertices, with the north pole at index 41.
		v.add(new Vec3(0.0, -ry, 0.0));
		for (int j = 1; j < stacks; j++) {
			// The ends ±π/2 are left out because the poles are added as single vertices.
			double phi = Math.PI * j / stacks - Math.PI / 2;
			for (int i = 0; i < n; i++) {
				double a = 2 * Math.PI * i / n;
				v.add(new Vec3(rx * Math.cos(phi) * Math.cos(a), ry * Math.sin(phi), rz * Math.cos(phi) * Math.sin(a)));
			}
		}
		int northPole = v.size();
		v.add(new Vec3(0.0, ry, 0.0));
		for (int i = 0; i < n; i++) {
			int k = (i + 1) % n;
			f.add(new int[] {0, 1 + i, 1 + k});
			// stacks−2 bands join neighbouring rings with two triangles per segment, so the mesh
			// has 2n(stacks−1) faces in all (80 for n = 10).
			for (int j = 0; j < stacks - 2; j++) {
				int a = 1 + j * n + i, b = 1 + j * n + k, c = 1 + (j + 1) * n + k, d = 1 + (j + 1) * n + i;
				f.add(new int[] {a, d, c});
				f.add(new int[] {a, c, b});
			}
			// Fans the last ring onto the north pole, taking the ring vertices in the order
			// opposite to the south fan.
			f.add(new int[] {northPole, 1 + (stacks - 2) * n + k, 1 + (stacks - 2) * n + i});
		}
		TriangleMesh mesh = new TriangleMesh(v.toArray(new Vec3[0]), f.toArray(new int[0][]));
		mesh.copyTextureAndMaterial(this);
		return mesh;
	}
}
