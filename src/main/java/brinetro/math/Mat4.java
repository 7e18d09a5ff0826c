package brinetro.math;

/**
 * A 4x4 matrix stored row by row in the public fields m11..m44 and applied to column vectors: a
 * point (x, y, z) maps to (m11 x + m12 y + m13 z + m14) / w and so on, with
 * w = m41 x + m42 y + m43 z + m44, so translations live in m14, m24 and m34. a.times(b) applies b
 * first, then a. Rotation factories take radians and turn counter-clockwise when looking down the
 * axis toward the origin (right-handed): zrotation(pi/2) maps (1,0,0) to (0,1,0).
 */
public class Mat4 {
	public double m11, m12, m13, m14;
	public double m21, m22, m23, m24;
	public double m31, m32, m33, m34;
	public double m41, m42, m43, m44;

	public Mat4(double m11, double m12, double m13, double m14,
			double m21, double m22, double m23, double m24,
			double m31, double m32, double m33, double m34,
			double m41, double m42, double m43, double m44) {
		this.m11 = m11; this.m12 = m12; this.m13 = m13; this.m14 = m14;
		this.m21 = m21; this.m22 = m22; this.m23 = m23; this.m24 = m24;
		this.m31 = m31; this.m32 = m32; this.m33 = m33; this.m34 = m34;
		this.m41 = m41; this.m42 = m42; this.m43 = m43; this.m44 = m44;
	}

	public static Mat4 identity() {
		return new Mat4(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
	}

	public static Mat4 translation(double dx, double dy, double dz) {
		return new Mat4(1, 0, 0, dx, 0, 1, 0, dy, 0, 0, 1, dz, 0, 0, 0, 1);
	}

	/** Rotation about the X axis: (0,1,0) turns toward (0,0,1). */
	public static Mat4 xrotation(double angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		return new Mat4(1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0, 0, 0, 0, 1);
	}

	/** Rotation about the Y axis: (0,0,1) turns toward (1,0,0). */
	public static Mat4 yrotation(double angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		return new Mat4(c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0, 0, 0, 0, 1);
	}

	/** Rotation about the Z axis: (1,0,0) turns toward (0,1,0). */
	public static Mat4 zrotation(double angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		return new Mat4(c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
	}

	/** Right-handed rotation by angle (radians) about an axis through the origin; the axis need not be unit length. */
	public static Mat4 axisRotation(Vec3 axis, double angle) {
		Vec3 a = axis.getNormal();
		double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
		return new Mat4(
				t * a.x * a.x + c, t * a.x * a.y - s * a.z, t * a.x * a.z + s * a.y, 0,
				t * a.x * a.y + s * a.z, t * a.y * a.y + c, t * a.y * a.z - s * a.x, 0,
				t * a.x * a.z - s * a.y, t * a.y * a.z + s * a.x, t * a.z * a.z + c, 0,
				0, 0, 0, 1);
	}

	/** The product this x m, which applies m first and then this matrix. */
	public Mat4 times(Mat4 m) {
		return new Mat4(
				m11 * m.m11 + m12 * m.m21 + m13 * m.m31 + m14 * m.m41,
				m11 * m.m12 + m12 * m.m22 + m13 * m.m32 + m14 * m.m42,
				m11 * m.m13 + m12 * m.m23 + m13 * m.m33 + m14 * m.m43,
				m11 * m.m14 + m12 * m.m24 + m13 * m.m34 + m14 * m.m44,
				m21 * m.m11 + m22 * m.m21 + m23 * m.m31 + m24 * m.m41,
				m21 * m.m12 + m22 * m.m22 + m23 * m.m32 + m24 * m.m42,
				m21 * m.m13 + m22 * m.m23 + m23 * m.m33 + m24 * m.m43,
				m21 * m.m14 + m22 * m.m24 + m23 * m.m34 + m24 * m.m44,
				m31 * m.m11 + m32 * m.m21 + m33 * m.m31 + m34 * m.m41,
				m31 * m.m12 + m32 * m.m22 + m33 * m.m32 + m34 * m.m42,
				m31 * m.m13 + m32 * m.m23 + m33 * m.m33 + m34 * m.m43,
				m31 * m.m14 + m32 * m.m24 + m33 * m.m34 + m34 * m.m44,
				m41 * m.m11 + m42 * m.m21 + m43 * m.m31 + m44 * m.m41,
				m41 * m.m12 + m42 * m.m22 + m43 * m.m32 + m44 * m.m42,
				m41 * m.m13 + m42 * m.m23 + m43 * m.m33 + m44 * m.m43,
				m41 * m.m14 + m42 * m.m24 + m43 * m.m34 + m44 * m.m44);
	}

	/** The transformed point as a new vector (divided by w). */
	public Vec3 times(Vec3 p) {
		double w = m41 * p.x + m42 * p.y + m43 * p.z + m44;
		return new Vec3((m11 * p.x + m12 * p.y + m13 * p.z + m14) / w,
				(m21 * p.x + m22 * p.y + m23 * p.z + m24) / w,
				(m31 * p.x + m32 * p.y + m33 * p.z + m34) / w);
	}

	/** The transformed direction as a new vector: only the upper 3x3 part is applied, no translation. */
	public Vec3 timesDirection(Vec3 d) {
		return new Vec3(m11 * d.x + m12 * d.y + m13 * d.z,
				m21 * d.x + m22 * d.y + m23 * d.z,
				m31 * d.x + m32 * d.y + m33 * d.z);
	}

	/** The x and y of the transformed point (divided by w), e.g. a screen position. */
	public Vec2 timesXY(Vec3 p) {
		double w = m41 * p.x + m42 * p.y + m43 * p.z + m44;
		return new Vec2((m11 * p.x + m12 * p.y + m13 * p.z + m14) / w, (m21 * p.x + m22 * p.y + m23 * p.z + m24) / w);
	}

	/** The z of the transformed point (divided by w), e.g. a view depth. */
	public double timesZ(Vec3 p) {
		double w = m41 * p.x + m42 * p.y + m43 * p.z + m44;
		return (m31 * p.x + m32 * p.y + m33 * p.z + m34) / w;
	}

	/** Transforms the point p in place. */
	public void transform(Vec3 p) {
		p.set(times(p));
	}

	/** Transforms the direction d in place (no translation). */
	public void transformDirection(Vec3 d) {
		d.set(timesDirection(d));
	}
}
