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
	 * Stretches the points in place along the unit direction dir so that their extent along dir
	 * grows by amount: points ahead of the centroid (along dir) move amount/2 forward, points behind
	 * it move amount/2 back, points level with it stay.
	 */
	public static void stretch(Vector<Vec3> points, double amount, Vec3 dir) {
		if (points.isEmpty())
			return;
		Vec3 center = new Vec3();
		for (Vec3 p : points)
			center.add(p);
		center.divideBy(points.size());
		Vec3 step = dir.times(amount / 2.0);
		for (Vec3 p : points) {
			double d = p.minus(center).dot(dir);
			if (d > 0)
				p.add(step);
			else if (d < 0)
				p.subtract(step);
		}
	}
}
