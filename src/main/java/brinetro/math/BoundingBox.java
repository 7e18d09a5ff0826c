package brinetro.math;

/**
 * An axis-aligned box with public bounds minx, maxx, miny, maxy, minz, maxz. extend, expandMargin
 * and expandPercentage change this box; merge and transformAndOutset return new boxes.
 */
public class BoundingBox {
	public double minx, maxx, miny, maxy, minz, maxz;

	/** The bounds in the order minx, maxx, miny, maxy, minz, maxz. */
	public BoundingBox(double minx, double maxx, double miny, double maxy, double minz, double maxz) {
		this.minx = minx;
		this.maxx = maxx;
		this.miny = miny;
		this.maxy = maxy;
		this.minz = minz;
		this.maxz = maxz;
	}

	/** The smallest box holding both points, which may be given in any order. */
	public BoundingBox(Vec3 a, Vec3 b) {
		this(Math.min(a.x, b.x), Math.max(a.x, b.x), Math.min(a.y, b.y), Math.max(a.y, b.y), Math.min(a.z, b.z), Math.max(a.z, b.z));
	}

	public BoundingBox(BoundingBox b) {
		this(b.minx, b.maxx, b.miny, b.maxy, b.minz, b.maxz);
	}

	/** Width, height and depth as x, y and z. */
	public Vec3 getSize() {
		return new Vec3(maxx - minx, maxy - miny, maxz - minz);
	}

	public Vec3 getCenter() {
		return new Vec3((minx + maxx) * 0.5, (miny + maxy) * 0.5, (minz + maxz) * 0.5);
	}

	/** The eight corners. */
	public Vec3[] getCorners() {
		return new Vec3[] {new Vec3(minx, miny, minz), new Vec3(minx, miny, maxz), new Vec3(minx, maxy, minz), new Vec3(minx, maxy, maxz),
				new Vec3(maxx, miny, minz), new Vec3(maxx, miny, maxz), new Vec3(maxx, maxy, minz), new Vec3(maxx, maxy, maxz)};
	}

	/** True if p lies inside or on the box. */
	public boolean contains(Vec3 p) {
		return p.x >= minx && p.x <= maxx && p.y >= miny && p.y <= maxy && p.z >= minz && p.z <= maxz;
	}

	/** True if the boxes overlap or touch. */
	public boolean intersects(BoundingBox b) {
		return minx <= b.maxx && b.minx <= maxx && miny <= b.maxy && b.miny <= maxy && minz <= b.maxz && b.minz <= maxz;
	}

	/** Grows this box to also hold b. */
	public void extend(BoundingBox b) {
		minx = Math.min(minx, b.minx);
		maxx = Math.max(maxx, b.maxx);
		miny = Math.min(miny, b.miny);
		maxy = Math.max(maxy, b.maxy);
		minz = Math.min(minz, b.minz);
		maxz = Math.max(maxz, b.maxz);
	}

	/** A new box holding this box and b. */
	public BoundingBox merge(BoundingBox b) {
		BoundingBox m = new BoundingBox(this);
		m.extend(b);
		return m;
	}

	/** Moves every side outward by d. */
	public void expandMargin(double d) {
		minx -= d;
		maxx += d;
		miny -= d;
		maxy += d;
		minz -= d;
		maxz += d;
	}

	/** Scales the box about its centre by factor (1.05 makes every side 5% longer). */
	public void expandPercentage(double factor) {
		Vec3 c = getCenter(), h = getSize().times(0.5 * factor);
		minx = c.x - h.x;
		maxx = c.x + h.x;
		miny = c.y - h.y;
		maxy = c.y + h.y;
		minz = c.z - h.z;
		maxz = c.z + h.z;
	}

	/** The axis-aligned box holding the eight corners of this box transformed by m. */
	public BoundingBox transformAndOutset(Mat4 m) {
		Vec3[] corners = getCorners();
		Vec3 p = m.times(corners[0]);
		BoundingBox b = new BoundingBox(p, p);
		for (int i = 1; i < corners.length; i++) {
			p = m.times(corners[i]);
			b.extend(new BoundingBox(p, p));
		}
		return b;
	}
}
