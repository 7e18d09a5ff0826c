package brinetro;

import brinetro.math.Vec3;

/**
 * Closest-point and segment/triangle intersection helpers.
 */
public class Intersect2 {

	/** The point on the infinite line through a and b closest to p (a itself if a and b coincide). */
	public static Vec3 closestPoint(Vec3 a, Vec3 b, Vec3 p) {
		Vec3 d = b.minus(a);
		double len2 = d.length2();
		if (len2 == 0)
			return new Vec3(a);
		return a.plus(d.times(p.minus(a).dot(d) / len2));
	}

	/** The point on the segment a-b closest to p. */
	public static Vec3 closestPointToLineSegment(Vec3 a, Vec3 b, Vec3 p) {
		Vec3 d = b.minus(a);
		double len2 = d.length2();
		if (len2 == 0)
			return new Vec3(a);
		double t = Math.max(0.0, Math.min(1.0, p.minus(a).dot(d) / len2));
		return a.plus(d.times(t));
	}

	/**
	 * The point on the segment a1-a2 closest to the infinite line through b1 and b2. If they are
	 * parallel (or b1 = b2), the point of the segment closest to b1.
	 */
	public static Vec3 closestPoint(Vec3 a1, Vec3 a2, Vec3 b1, Vec3 b2) {
		Vec3 d1 = a2.minus(a1), d2 = b2.minus(b1), r = a1.minus(b1);
		double a = d1.dot(d1), b = d1.dot(d2), c = d1.dot(r), e = d2.dot(d2), f = d2.dot(r);
		if (a == 0)
			return new Vec3(a1);
		double denom = a * e - b * b;
		double s = (denom > 1e-12 * a * e) ? (b * f - c * e) / denom : -c / a;
		s = Math.max(0.0, Math.min(1.0, s));
		return a1.plus(d1.times(s));
	}

	/**
	 * Where the segment start-end crosses the triangle a, b, c, or null if it does not (hits
	 * exactly on an edge or segment end count; a segment lying in the triangle's plane does not).
	 */
	public static Vec3 getIntersection(Vec3 start, Vec3 end, Vec3 a, Vec3 b, Vec3 c) {
		Vec3 n = b.minus(a).cross(c.minus(a));
		Vec3 dir = end.minus(start);
		double denom = n.dot(dir);
		if (denom == 0)
			return null;
		double t = n.dot(a.minus(start)) / denom;
		if (t < 0 || t > 1)
			return null;
		Vec3 p = start.plus(dir.times(t));
		if (n.dot(b.minus(a).cross(p.minus(a))) < 0 || n.dot(c.minus(b).cross(p.minus(b))) < 0 || n.dot(a.minus(c).cross(p.minus(c))) < 0)
			return null;
		return p;
	}

	/**
	 * Like getIntersection, but computed with barycentric coordinates and a small tolerance, so hits
	 * that rounding puts just outside an edge or segment end are still found; degenerate triangles
	 * and segments nearly parallel to the triangle give null.
	 */
	public static Vec3 getIntersection2(Vec3 start, Vec3 end, Vec3 a, Vec3 b, Vec3 c) {
		final double eps = 1e-9;
		Vec3 dir = end.minus(start), e1 = b.minus(a), e2 = c.minus(a);
		Vec3 h = dir.cross(e2);
		double det = e1.dot(h);
		if (Math.abs(det) <= eps * dir.length() * e1.length() * e2.length())
			return null;
		Vec3 s = start.minus(a);
		double u = s.dot(h) / det;
		if (u < -eps || u > 1 + eps)
			return null;
		Vec3 q = s.cross(e1);
		double v = dir.dot(q) / det;
		if (v < -eps || u + v > 1 + eps)
			return null;
		double t = e2.dot(q) / det;
		if (t < -eps || t > 1 + eps)
			return null;
		return start.plus(dir.times(t));
	}

	/** True if the segment p-q crosses the triangle a, b, c (see getIntersection). */
	public static boolean intersects(Vec3 p, Vec3 q, Vec3 a, Vec3 b, Vec3 c) {
		return getIntersection(p, q, a, b, c) != null;
	}
}
