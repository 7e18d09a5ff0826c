/*
 * Models a box centred on the origin from three edge lengths, which are stored after the base
 * object data. The wireframe and the triangle mesh are both built from the same eight corners,
 * computed from the current sizes on each call. setSize clears the cached meshes so derived
 * geometry follows the new sizes.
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

/** A box of size xsize x ysize x zsize centred on the origin. */
public class Cube extends Object3D {
	/** Box edges between the corners numbered by bit 0 = +x, bit 1 = +y, bit 2 = +z. */
	private static final int FROM[] = {0, 2, 3, 1, 4, 6, 7, 5, 0, 1, 2, 3}, TO[] = {2, 3, 1, 0, 6, 7, 5, 4, 4, 5, 6, 7};
	/**
	 * Each pair of rows is one side, in order: -z, +z, -y, +y, -x, +x. The indices refer to the
	 * corner numbering that corners() produces.
	 */
	private static final int FACES[][] = {{0, 2, 3}, {0, 3, 1}, {4, 5, 7}, {4, 7, 6}, {0, 1, 5}, {0, 5, 4}, {2, 6, 7}, {2, 7, 3}, {0, 4, 6}, {0, 6, 2}, {1, 3, 7}, {1, 7, 5}};
	private double xsize, ysize, zsize;

	public Cube(double xsize, double ysize, double zsize) {
		this.xsize = xsize;
		this.ysize = ysize;
		this.zsize = zsize;
	}

	public Cube(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
		// A nonzero short makes the read fail before any size is read, which matches the 0 that
		// writeToFile writes.
		if (in.readShort() != 0)
			throw new InvalidObjectException("");
		xsize = in.readDouble();
		ysize = in.readDouble();
		zsize = in.readDouble();
	}

	/** After the base data: short 0, xsize, ysize, zsize. */
	public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
		super.writeToFile(out, theScene);
		out.writeShort(0);
		out.writeDouble(xsize);
		out.writeDouble(ysize);
		out.writeDouble(zsize);
	}

	public Object3D duplicate() {
		Cube c = new Cube(xsize, ysize, zsize);
		c.copyTextureAndMaterial(this);
		return c;
	}

	public void copyObject(Object3D obj) {
		Cube c = (Cube) obj;
		// Going through setSize clears this object's cached meshes. The cast fails if obj is not a
		// Cube.
		setSize(c.xsize, c.ysize, c.zsize);
		copyTextureAndMaterial(c);
	}

	public double getWidth() {
		return xsize;
	}

	public double getHeight() {
		return ysize;
	}

	public double getDepth() {
		return zsize;
	}

	public BoundingBox getBounds() {
		// Half sizes on each side, so an xsize of 2 spans -1 to 1.
		return new BoundingBox(-xsize / 2, xsize / 2, -ysize / 2, ysize / 2, -zsize / 2, zsize / 2);
	}

	public void setSize(double xsize, double ysize, double zsize) {
		this.xsize = xsize;
		this.ysize = ysize;
		this.zsize = zsize;
		clearCachedMeshes();
	}

	private Vec3[] corners() {
		Vec3 v[] = new Vec3[8];
		for (int i = 0; i < 8; i++)
			v[i] = new Vec3((i & 1) == 0 ? -xsize / 2 : xsize / 2, (i & 2) == 0 ? -ysize / 2 : ysize / 2, (i & 4) == 0 ? -zsize / 2 : zsize / 2);
		return v;
	}

	public WireframeMesh getWireframeMesh() {
		return new WireframeMesh(corners(), FROM, TO);
	}

	public int canConvertToTriangleMesh() {
		return EXACTLY;
	}

	/** 8 corners and 12 outward-facing triangles, flat shaded. */
	public TriangleMesh convertToTriangleMesh(double tol) {
		TriangleMesh mesh = new TriangleMesh(corners(), FACES);
		mesh.setSmoothingMethod(TriangleMesh.NO_SMOOTHING);
		mesh.copyTextureAndMaterial(this);
		return mesh;
	}
}
