package brinetro.math;

/**
 * A 2D point or vector with public double components, mostly screen positions from Mat4.timesXY.
 */
public class Vec2 {
	public double x, y;

	public Vec2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Vec2(Vec2 v) {
		this(v.x, v.y);
	}

	public Vec2 plus(Vec2 v) {
		return new Vec2(x + v.x, y + v.y);
	}

	public Vec2 minus(Vec2 v) {
		return new Vec2(x - v.x, y - v.y);
	}

	public Vec2 times(double d) {
		return new Vec2(x * d, y * d);
	}

	public double dot(Vec2 v) {
		return x * v.x + y * v.y;
	}

	public double length() {
		return Math.sqrt(length2());
	}

	/** Squared length. */
	public double length2() {
		return x * x + y * y;
	}

	public double distance(Vec2 v) {
		return Math.sqrt(distance2(v));
	}

	/** Squared distance. */
	public double distance2(Vec2 v) {
		double dx = x - v.x, dy = y - v.y;
		return dx * dx + dy * dy;
	}

	/** Scales this vector to unit length; a zero vector is left as it is. */
	public void normalize() {
		double len = length();
		if (len > 0) {
			x /= len;
			y /= len;
		}
	}
}
