package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.util.Vector;

/**
 * Helpers for lists of points: bounds, ordering into a perimeter and stretching along a direction.
 */
public class VecUtils {

	/** The box holding all points; for an empty list an inverted box that contains and intersects nothing. */
	public static BoundingBox getPointsBounds(Vector<Vec3> points) {
		BoundingBox box = new BoundingBox(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
		for (Vec3 p : points)
			box.extend(new BoundingBox(p, p));
		return box;
	}

	/**
	 * Returns the same points in a new list, ordered so that each point is followed by the nearest
	 * point not yet used, starting from the first one. For an outline sampled as a point cloud this
	 * walks round the perimeter.
	 */
	public static Vector<Vec3> orderPointCloudForContinousPerimeter(Vector<Vec3> points) {
		Vector<Vec3> left = new Vector<Vec3>(points);
		Vector<Vec3> ordered = new Vector<Vec3>();
		if (left.isEmpty())
			return ordered;
		Vec3 current = left.remove(0);
		ordered.add(current);
		while (!left.isEmpty()) {
			int best = 0;
			double bestDist = Double.MAX_VALUE;
			for (int i = 0; i < left.size(); i++) {
				double d = current.distance(left.get(i));
				if (d < bestDist) {
					bestDist = d;
					best = i;
				}
			}
			current = left.remove(best);
			ordered.add(current);
		}
		return ordered;
	}

	/**
	 * Stretches the points in place about their centroid by the fraction amount (0.01 grows the
	 * outline by 1%). The growth is the same along dir (the direction the caller stretches along)
	 * and across it, so the outline keeps its shape and every point moves straight away from the
	 * centroid.
	 */
	public static void stretch(Vector<Vec3> points, double amount, Vec3 dir) {
		if (points.isEmpty())
			return;
		Vec3 center = new Vec3();
		for (Vec3 p : points)
			center.add(p);
		center.divideBy(points.size());
		for (Vec3 p : points)
			p.add(p.minus(center).times(amount));
	}
}
