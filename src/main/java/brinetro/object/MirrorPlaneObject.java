package brinetro.object;

import brinetro.Scene;
import brinetro.WireframeMesh;
import brinetro.math.Mat4;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A mirror plane given by a line of two points: the plane holds the line and the vertical (z) axis
 * (the y axis for a vertical line). Objects mirrored across it are kept as its children. Drawn as
 * the line with a rectangle of the plane around it.
 */
public class MirrorPlaneObject extends Curve {
	public MirrorPlaneObject(Vec3 v[], float smoothness[], int smoothingMethod, boolean closed) {
		super(v, smoothness, smoothingMethod, closed);
	}

	public MirrorPlaneObject(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
	}

	public Object3D duplicate() {
		MirrorPlaneObject m = new MirrorPlaneObject(getVertexPositions(), smoothness, smoothingMethod, closed);
		m.copyObject(this);
		return m;
	}

	/** The direction across the plane in local coordinates (unit length), or null for a degenerate line. */
	public Vec3 getPlaneNormal() {
		if (vertex.length < 2)
			return null;
		Vec3 d = vertex[vertex.length - 1].r.minus(vertex[0].r);
		if (d.length() == 0.0)
			return null;
		d.normalize();
		Vec3 n = d.cross(Math.abs(d.z) < 0.99 ? Vec3.vz() : Vec3.vy());
		return n.getNormal();
	}

	/** The matrix reflecting world points across the plane, for a plane placed by toWorld; identity if degenerate. */
	public Mat4 getReflection(Mat4 toWorld) {
		Vec3 n = getPlaneNormal();
		if (n == null)
			return Mat4.identity();
		n = toWorld.timesDirection(n).getNormal();
		Vec3 p = toWorld.times(vertex[0].r);
		double d = n.dot(p);
		return new Mat4(1 - 2 * n.x * n.x, -2 * n.x * n.y, -2 * n.x * n.z, 2 * d * n.x,
				-2 * n.y * n.x, 1 - 2 * n.y * n.y, -2 * n.y * n.z, 2 * d * n.y,
				-2 * n.z * n.x, -2 * n.z * n.y, 1 - 2 * n.z * n.z, 2 * d * n.z,
				0, 0, 0, 1);
	}

	/** The line plus a rectangle of the plane reaching half the line's length above and below it. */
	public WireframeMesh getWireframeMesh() {
		if (cachedWire != null)
			return cachedWire;
		Vec3 n = getPlaneNormal();
		if (n == null)
			return super.getWireframeMesh();
		Vec3 a = vertex[0].r, b = vertex[vertex.length - 1].r;
		Vec3 up = b.minus(a).cross(n).getNormal().times(a.distance(b) / 2.0);
		Vec3 v[] = {new Vec3(a), new Vec3(b), a.plus(up), b.plus(up), b.minus(up), a.minus(up)};
		cachedWire = new WireframeMesh(v, new int[] {0, 2, 3, 4, 5}, new int[] {1, 3, 4, 5, 2});
		return cachedWire;
	}
}
