package brinetro.math;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The placement of an object: an origin and an orthonormal, right-handed set of axes given by the
 * Z direction and the up (Y) direction; the X direction is up x Z. fromLocal() maps local
 * coordinates to world coordinates and toLocal() does the inverse. Getters return copies and
 * setters store copies, so changing a returned vector never changes the frame.
 *
 * Rotation angles (setOrientation(x, y, z), getRotationAngles()) are in degrees. The rotation
 * part of fromLocal() is Ry(-y) * Rx(-x) * Rz(-z), with Rx, Ry, Rz the right-handed rotations of
 * Mat4.xrotation etc., so toLocal() turns world points by Rz(z) * Rx(x) * Ry(y): about Y first,
 * then X, then Z. For example setOrientation(0, -a, 0) turns an object a degrees about Y the
 * right-handed way, and setOrientation(-b, -a, 0) first tilts it b degrees about its own X axis.
 */
public class CoordinateSystem {
	private Vec3 orig, zdir, updir;

	/** Origin at (0,0,0) with the world axes. */
	public CoordinateSystem() {
		this(new Vec3(), Vec3.vz(), Vec3.vy());
	}

	/** origin, Z direction, up direction; up is made perpendicular to Z. */
	public CoordinateSystem(Vec3 origin, Vec3 zDir, Vec3 upDir) {
		orig = new Vec3(origin);
		setOrientation(zDir, upDir);
	}

	/** Reads the origin, the Z direction and the up direction (9 doubles), as written by writeToFile. */
	public CoordinateSystem(DataInputStream in) throws IOException {
		this(new Vec3(in), new Vec3(in), new Vec3(in));
	}

	public void writeToFile(DataOutputStream out) throws IOException {
		orig.writeToFile(out);
		zdir.writeToFile(out);
		updir.writeToFile(out);
	}

	public CoordinateSystem duplicate() {
		return new CoordinateSystem(orig, zdir, updir);
	}

	/** Makes this frame equal to cs. */
	public void copyCoords(CoordinateSystem cs) {
		orig = new Vec3(cs.orig);
		zdir = new Vec3(cs.zdir);
		updir = new Vec3(cs.updir);
	}

	public Vec3 getOrigin() {
		return new Vec3(orig);
	}

	public void setOrigin(Vec3 origin) {
		orig = new Vec3(origin);
	}

	public Vec3 getZDirection() {
		return new Vec3(zdir);
	}

	public Vec3 getUpDirection() {
		return new Vec3(updir);
	}

	/** The local X axis, up x Z. */
	public Vec3 getXDirection() {
		return updir.cross(zdir);
	}

	/** Sets the axes from a Z direction and an up direction (in that order); up is made perpendicular to Z. */
	public void setOrientation(Vec3 zDir, Vec3 upDir) {
		zdir = zDir.getNormal();
		Vec3 x = upDir.cross(zdir);
		x.normalize();
		updir = zdir.cross(x);
		updir.normalize();
	}

	/** Sets the axes from rotation angles in degrees (see the class comment for the order). */
	public void setOrientation(double xangle, double yangle, double zangle) {
		Mat4 r = Mat4.yrotation(Math.toRadians(-yangle)).times(Mat4.xrotation(Math.toRadians(-xangle))).times(Mat4.zrotation(Math.toRadians(-zangle)));
		zdir = new Vec3(r.m13, r.m23, r.m33);
		updir = new Vec3(r.m12, r.m22, r.m32);
	}

	/** The rotation angles in degrees {x, y, z} such that setOrientation(x, y, z) gives this frame's axes. */
	public double[] getRotationAngles() {
		Vec3 xdir = getXDirection();
		double b = Math.asin(Math.max(-1.0, Math.min(1.0, -zdir.y)));
		double a, c;
		if (Math.abs(zdir.y) < 1.0 - 1e-12) {
			a = Math.atan2(zdir.x, zdir.z);
			c = Math.atan2(xdir.y, updir.y);
		} else {
			a = Math.atan2(-xdir.z, xdir.x);
			c = 0.0;
		}
		return new double[] {0.0 - Math.toDegrees(b), 0.0 - Math.toDegrees(a), 0.0 - Math.toDegrees(c)};
	}

	/** The matrix that maps local coordinates to world coordinates. */
	public Mat4 fromLocal() {
		Vec3 x = getXDirection();
		return new Mat4(x.x, updir.x, zdir.x, orig.x,
				x.y, updir.y, zdir.y, orig.y,
				x.z, updir.z, zdir.z, orig.z,
				0, 0, 0, 1);
	}

	/** The matrix that maps world coordinates to local coordinates (the inverse of fromLocal). */
	public Mat4 toLocal() {
		Vec3 x = getXDirection();
		return new Mat4(x.x, x.y, x.z, -x.dot(orig),
				updir.x, updir.y, updir.z, -updir.dot(orig),
				zdir.x, zdir.y, zdir.z, -zdir.dot(orig),
				0, 0, 0, 1);
	}
}
