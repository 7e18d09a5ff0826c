package brinetro.math;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A point or vector in 3D space with public double components. The void methods (add, subtract,
 * scale, divideBy, normalize, set) change this vector; plus, minus, times, cross, midPoint and
 * getNormal return new vectors.
 */
public class Vec3 {
	public double x, y, z;

	public Vec3() {
	}

	public Vec3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vec3(Vec3 v) {
		this(v.x, v.y, v.z);
	}

	/** Reads three doubles, as written by writeToFile. */
	public Vec3(DataInputStream in) throws IOException {
		this(in.readDouble(), in.readDouble(), in.readDouble());
	}

	public void writeToFile(DataOutputStream out) throws IOException {
		out.writeDouble(x);
		out.writeDouble(y);
		out.writeDouble(z);
	}

	public static Vec3 vy() {
		return new Vec3(0, 1, 0);
	}

	public static Vec3 vz() {
		return new Vec3(0, 0, 1);
	}

	public void set(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(Vec3 v) {
		set(v.x, v.y, v.z);
	}

	public void add(Vec3 v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public void subtract(Vec3 v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}

	public void scale(double d) {
		x *= d;
		y *= d;
		z *= d;
	}

	public void divideBy(double d) {
		x /= d;
		y /= d;
		z /= d;
	}

	/** Scales this vector to unit length; a zero vector is left as it is. */
	public void normalize() {
		double len = length();
		if (len > 0)
			divideBy(len);
	}

	public Vec3 plus(Vec3 v) {
		return new Vec3(x + v.x, y + v.y, z + v.z);
	}

	public Vec3 minus(Vec3 v) {
		return new Vec3(x - v.x, y - v.y, z - v.z);
	}

	public Vec3 times(double d) {
		return new Vec3(x * d, y * d, z * d);
	}

	public double dot(Vec3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	/** Right-handed cross product: (1,0,0) x (0,1,0) = (0,0,1). */
	public Vec3 cross(Vec3 v) {
		return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	public double length() {
		return Math.sqrt(length2());
	}

	/** Squared length. */
	public double length2() {
		return x * x + y * y + z * z;
	}

	public double distance(Vec3 v) {
		double dx = x - v.x, dy = y - v.y, dz = z - v.z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	public Vec3 midPoint(Vec3 v) {
		return new Vec3((x + v.x) * 0.5, (y + v.y) * 0.5, (z + v.z) * 0.5);
	}

	/** A unit-length copy of this vector. */
	public Vec3 getNormal() {
		Vec3 n = new Vec3(this);
		n.normalize();
		return n;
	}

	/** Angle between this vector and v, in radians (0 to pi). */
	public double getAngle(Vec3 v) {
		double d = dot(v) / (length() * v.length());
		return Math.acos(Math.max(-1.0, Math.min(1.0, d)));
	}

	/** Angle about the Z axis between this vector and v, both projected onto the XY plane, in radians (0 to pi). */
	public double getAngleZ(Vec3 v) {
		return new Vec3(x, y, 0).getAngle(new Vec3(v.x, v.y, 0));
	}

	/** Angle at b between a-b and c-b, in degrees. */
	public static double getAngle(Vec3 a, Vec3 b, Vec3 c) {
		return Math.toDegrees(a.minus(b).getAngle(c.minus(b)));
	}

	/** Unit normal of the triangle a, b, c (counter-clockwise winding gives the right-handed normal). */
	public static Vec3 getFaceNormal(Vec3 a, Vec3 b, Vec3 c) {
		return b.minus(a).cross(c.minus(a)).getNormal();
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
