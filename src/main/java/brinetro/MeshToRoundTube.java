package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Turns a triangle mesh shaped like a round tube into an ArcObject. Rays from each face centre along
 * and against its outward normal measure the wall (and the bore of a hollow tube), which give the
 * outer diameter and wall; outer-surface face centres moved in by the radius give a rough centre
 * chain. Along it the mesh's cross-section rings are found; their centres, split into straight runs
 * and bend chords, give the tube's vertices (where straight runs cross) and its bend radius, and their
 * vertices give the exact diameter and wall. A mesh without two whole rings is split along the chain.
 */
public class MeshToRoundTube {
	private final ADSWindow window;

	public MeshToRoundTube(ADSWindow window) {
		this.window = window;
	}

	/** An ArcObject (world coordinates, not added to the scene) for the tube mesh in meshInfo, or null. */
	public ObjectInfo getArcFromTubeMeshSync(Scene scene, ObjectInfo meshInfo) {
		if (meshInfo == null || !(meshInfo.getObject() instanceof TriangleMesh))
			return null;
		TriangleMesh mesh = (TriangleMesh) meshInfo.getObject().duplicate();
		mesh.makeRightSideOut();
		Mat4 m = meshInfo.getCoords().fromLocal();
		Vec3 v[] = mesh.getVertexPositions();
		for (int i = 0; i < v.length; i++)
			v[i] = m.times(v[i]);
		TriangleMesh.Face f[] = mesh.getFaces();
		// One sample per face: its centroid and unit normal (a vertex normal leans over a rim).
		Vec3 c[] = new Vec3[f.length], n[] = new Vec3[f.length];
		double in[] = new double[f.length], out[] = new double[f.length];
		ArrayList<Double> bore = new ArrayList<Double>(), wallIn = new ArrayList<Double>(), through = new ArrayList<Double>();
		for (int i = 0; i < f.length; i++) {
			Vec3 a = v[f[i].v1], b = v[f[i].v2], d = v[f[i].v3];
			c[i] = a.plus(b).plus(d).times(1.0 / 3.0);
			n[i] = b.minus(a).cross(d.minus(a));
			if (n[i].length() == 0.0)
				continue;
			n[i].normalize();
			in[i] = cast(v, f, c[i], i, n[i].times(-1.0));
			out[i] = cast(v, f, c[i], i, n[i]);
			if (out[i] > 0.0 && in[i] > 0.0) {
				bore.add(out[i]);
				wallIn.add(in[i]);
			}
			else if (in[i] > 0.0)
				through.add(in[i]);
		}
		boolean hollow = bore.size() > through.size() / 4;
		double radius, wall;
		if (hollow) {
			wall = median(wallIn);
			radius = median(bore) / 2.0 + wall;
		}
		else {
			if (through.isEmpty())
				return null;
			radius = median(through) / 2.0;
			wall = 0.0;
		}
		// Centre-line points from outer-surface faces whose inward ray gives the expected wall or diameter
		// (an end face's ray runs along the tube and is rejected).
		double expect = (hollow ? wall : 2.0 * radius);
		ArrayList<Vec3> centre = new ArrayList<Vec3>();
		ArrayList<Integer> count = new ArrayList<Integer>();
		double bore2 = (hollow ? radius - wall : radius);
		ArrayList<Vec3> outer = new ArrayList<Vec3>();
		for (int i = 0; i < f.length; i++) {
			if (out[i] != 0.0 || in[i] == 0.0 || Math.abs(in[i] - expect) > 0.1 * expect)
				continue;
			// A bore face seen through an open end gives a point outside the tube: from the centre line
			// the opposite wall lies about one bore radius further on.
			Vec3 p = c[i].minus(n[i].times(radius));
			if (Math.abs(cast(v, f, p, -1, n[i].times(-1.0)) - bore2) < 0.2 * bore2) {
				addDistinct(centre, count, p, radius * 0.2);
				outer.add(v[f[i].v1]);
			}
		}
		Vec3 path[] = chain(centre);
		if (path.length < 2)
			return null;
		// The rays measured the flats of a faceted tube; its vertices give the true radii.
		ArrayList<Vec3> rings = new ArrayList<Vec3>();
		ArrayList<Double> outerR = new ArrayList<Double>(), innerR = new ArrayList<Double>();
		Vec3 pts[] = fromRings(path, v, radius, radius - wall, rings, outerR, innerR);
		if (pts != null) {
			path = rings.toArray(new Vec3[0]);
			radius = median(outerR);
			if (hollow)
				wall = radius - median(innerR);
		}
		else {
			pts = corners(path, v, radius);
			ArrayList<Double> dist = new ArrayList<Double>();
			for (Vec3 q : outer) {
				double d = Double.MAX_VALUE;
				for (int k = 0; k + 1 < pts.length; k++)
					d = Math.min(d, segmentDistance(q, pts[k], pts[k + 1]));
				dist.add(d);
			}
			double fit = median(dist);
			if (Math.abs(fit - radius) < 0.1 * radius) {
				wall *= fit / radius;
				radius = fit;
			}
		}
		float smooth[] = new float[pts.length];
		ArcObject arc = new ArcObject(pts, smooth, 0, false);
		arc.setTubeDiameter(2.0 * radius);
		arc.setTubeWall(wall);
		arc.setBendRadius(bendRadius(path, pts, arc.getBendRadius()));
		arc.setScene(scene);
		ObjectInfo info = new ObjectInfo(arc, new CoordinateSystem(), meshInfo.getName() + " Tube");
		return info;
	}

	/** Distance along dir from o (on face skip) to the nearest other face, 0 for no hit. */
	private static double cast(Vec3 v[], TriangleMesh.Face f[], Vec3 o, int skip, Vec3 dir) {
		double best = 0.0;
		for (int k = 0; k < f.length; k++) {
			TriangleMesh.Face fc = f[k];
			if (k == skip)
				continue;
			Vec3 e1 = v[fc.v2].minus(v[fc.v1]), e2 = v[fc.v3].minus(v[fc.v1]), p = dir.cross(e2);
			double det = e1.dot(p);
			if (Math.abs(det) < 1e-12)
				continue;
			Vec3 s = o.minus(v[fc.v1]);
			double u = s.dot(p) / det;
			if (u < 0.0 || u > 1.0)
				continue;
			Vec3 q = s.cross(e1);
			double w = dir.dot(q) / det, t = e2.dot(q) / det;
			if (w < 0.0 || u + w > 1.0 || t <= 1e-9)
				continue;
			if (best == 0.0 || t < best)
				best = t;
		}
		return best;
	}

	private static double segmentDistance(Vec3 q, Vec3 a, Vec3 b) {
		Vec3 d = b.minus(a);
		double t = Math.max(0.0, Math.min(1.0, q.minus(a).dot(d) / Math.max(d.length2(), 1e-12)));
		return q.distance(a.plus(d.times(t)));
	}

	private static double median(ArrayList<Double> list) {
		ArrayList<Double> s = new ArrayList<Double>(list);
		java.util.Collections.sort(s);
		return (s.isEmpty() ? 0.0 : s.get(s.size() / 2));
	}

	/** Adds p to the list, or folds it into the mean of a point within tol (the faces round a ring cancel their offsets). */
	private static void addDistinct(ArrayList<Vec3> list, ArrayList<Integer> count, Vec3 p, double tol) {
		for (int k = 0; k < list.size(); k++)
			if (list.get(k).distance(p) < tol) {
				Vec3 q = list.get(k);
				int m = count.get(k);
				q.scale(m);
				q.add(p);
				q.scale(1.0 / (m + 1));
				count.set(k, m + 1);
				return;
			}
		list.add(p);
		count.add(1);
	}

	/** Orders points into a chain: from the point farthest from the first, always to the nearest unused point. */
	private static Vec3[] chain(ArrayList<Vec3> pts) {
		if (pts.isEmpty())
			return new Vec3[0];
		Vec3 start = pts.get(0);
		for (Vec3 p : pts)
			if (p.distance(pts.get(0)) > start.distance(pts.get(0)))
				start = p;
		ArrayList<Vec3> left = new ArrayList<Vec3>(pts), out = new ArrayList<Vec3>();
		left.remove(start);
		out.add(start);
		while (!left.isEmpty()) {
			Vec3 last = out.get(out.size() - 1), next = left.get(0);
			for (Vec3 p : left)
				if (p.distance(last) < next.distance(last))
					next = p;
			left.remove(next);
			out.add(next);
		}
		return out.toArray(new Vec3[0]);
	}

	/**
	 * The tube's vertices from its cross-section rings, or null for fewer than two rings. The mesh
	 * vertices are sorted by their place along the centre chain and grouped; a group whose vertices
	 * lie one tube (or bore) radius from their mean (or at it: an end cap's centre) is a ring with
	 * that mean as its centre. The
	 * centres are joined into runs of collinear pieces; the end runs and the runs at least a diameter
	 * long are straight, shorter inner runs are the chords of bend arcs. Consecutive straight runs
	 * that turn meet at a vertex, so an arc gives one vertex however many chords it has.
	 */
	private static Vec3[] fromRings(Vec3 path[], Vec3 meshVerts[], double radius, double bore, ArrayList<Vec3> centres, ArrayList<Double> outerR, ArrayList<Double> innerR) {
		int n = meshVerts.length;
		double along[] = new double[n];
		Integer order[] = new Integer[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
			double best = Double.MAX_VALUE, start = 0.0;
			for (int k = 0; k + 1 < path.length; k++) {
				Vec3 d = path[k + 1].minus(path[k]);
				double len = d.length(), t = meshVerts[i].minus(path[k]).dot(d) / (len * len);
				if (k > 0)
					t = Math.max(t, 0.0);
				if (k + 2 < path.length)
					t = Math.min(t, 1.0);
				double dist = meshVerts[i].distance(path[k].plus(d.times(t)));
				if (dist < best) {
					best = dist;
					along[i] = start + t * len;
				}
				start += len;
			}
		}
		java.util.Arrays.sort(order, (a, b) -> Double.compare(along[a], along[b]));
		for (int i = 0, j; i < n; i = j) {
			for (j = i + 1; j < n && along[order[j]] - along[order[j - 1]] < 0.02 * radius; j++)
				;
			if (j - i < 8)
				continue;
			Vec3 c = new Vec3();
			for (int k = i; k < j; k++)
				c.add(meshVerts[order[k]]);
			c.scale(1.0 / (j - i));
			ArrayList<Double> out = new ArrayList<Double>(), in = new ArrayList<Double>();
			boolean ring = true;
			for (int k = i; k < j && ring; k++) {
				double d = meshVerts[order[k]].distance(c);
				if (Math.abs(d - radius) < 0.05 * radius)
					out.add(d);
				else if (Math.abs(d - bore) < 0.05 * radius)
					in.add(d);
				else
					ring = d < 0.05 * radius;
			}
			if (ring) {
				centres.add(c);
				outerR.addAll(out);
				innerR.addAll(in);
			}
		}
		if (centres.size() < 2)
			return null;
		// Runs of collinear pieces, as index pairs into centres.
		Vector<int[]> runs = new Vector<int[]>();
		runs.add(new int[] {0, 1});
		for (int k = 1; k + 1 < centres.size(); k++) {
			int last[] = runs.lastElement();
			if (angle(centres.get(last[0]), centres.get(last[1]), centres.get(k), centres.get(k + 1)) < 0.1)
				last[1] = k + 1;
			else
				runs.add(new int[] {k, k + 1});
		}
		Vector<int[]> straight = new Vector<int[]>();
		for (int k = 0; k < runs.size(); k++) {
			int r[] = runs.elementAt(k);
			if (k > 0 && k + 1 < runs.size() && centres.get(r[0]).distance(centres.get(r[1])) < 2.0 * radius)
				continue;
			int prev[] = (straight.isEmpty() ? null : straight.lastElement());
			if (prev != null && angle(centres.get(prev[0]), centres.get(prev[1]), centres.get(r[0]), centres.get(r[1])) < 0.2)
				prev[1] = r[1];
			else
				straight.add(r);
		}
		Vector<Vec3> out = new Vector<Vec3>();
		int first[] = straight.firstElement(), end[] = straight.lastElement();
		out.add(extreme(centres.get(first[0]), centres.get(first[0]).minus(centres.get(first[1])).getNormal(), meshVerts, radius));
		for (int k = 0; k + 1 < straight.size(); k++) {
			Vec3 a = centres.get(straight.elementAt(k)[0]), b = centres.get(straight.elementAt(k)[1]);
			Vec3 c = centres.get(straight.elementAt(k + 1)[0]), d = centres.get(straight.elementAt(k + 1)[1]);
			Vec3 p = meet(a, b.minus(a).getNormal(), c, d.minus(c).getNormal());
			if (p != null)
				out.add(p);
		}
		out.add(extreme(centres.get(end[1]), centres.get(end[1]).minus(centres.get(end[0])).getNormal(), meshVerts, radius));
		return out.toArray(new Vec3[0]);
	}

	/** The angle in degrees between the directions a to b and c to d. */
	private static double angle(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
		return Math.toDegrees(b.minus(a).getAngle(d.minus(c)));
	}

	/**
	 * The tube's vertices: the chain is split into straight runs (points within a tenth of the radius
	 * of the line through a run's ends, longer than the diameter); consecutive runs meet at the closest point of their lines,
	 * and the end runs reach to the farthest mesh vertex along them.
	 */
	private static Vec3[] corners(Vec3 path[], Vec3 meshVerts[], double radius) {
		Vector<int[]> runs = new Vector<int[]>();
		int i = 0;
		while (i < path.length - 1) {
			int j = i + 1;
			while (j + 1 < path.length && straight(path, i, j + 1, radius * 0.1))
				j++;
			if (path[i].distance(path[j]) > 2.0 * radius)
				runs.add(new int[] {i, j});
			i = j;
		}
		if (runs.isEmpty()) {
			int far = 0;
			for (int k = 1; k < path.length; k++)
				if (path[k].distance(path[0]) > path[far].distance(path[0]))
					far = k;
			runs.add(new int[] {0, far});
		}
		Vector<Vec3> out = new Vector<Vec3>();
		Vec3 d0 = path[runs.firstElement()[0]].minus(path[runs.firstElement()[1]]).getNormal();
		out.add(extreme(path[runs.firstElement()[0]], d0, meshVerts, radius));
		for (int k = 0; k + 1 < runs.size(); k++) {
			Vec3 a = path[runs.elementAt(k)[0]], b = path[runs.elementAt(k)[1]], c = path[runs.elementAt(k + 1)[0]], d = path[runs.elementAt(k + 1)[1]];
			Vec3 p = meet(a, b.minus(a).getNormal(), c, d.minus(c).getNormal());
			if (p != null)
				out.add(p);
		}
		int last[] = runs.lastElement();
		out.add(extreme(path[last[1]], path[last[1]].minus(path[last[0]]).getNormal(), meshVerts, radius));
		return out.toArray(new Vec3[0]);
	}

	private static boolean straight(Vec3 p[], int a, int b, double tol) {
		Vec3 d = p[b].minus(p[a]).getNormal();
		for (int k = a + 1; k < b; k++) {
			Vec3 r = p[k].minus(p[a]);
			if (r.minus(d.times(r.dot(d))).length() > tol)
				return false;
		}
		return true;
	}

	/** The point on the line (p, d) as far along d as the farthest mesh vertex within the tube radius of the line. */
	private static Vec3 extreme(Vec3 p, Vec3 d, Vec3 verts[], double radius) {
		double t = 0.0;
		for (Vec3 q : verts) {
			Vec3 r = q.minus(p);
			if (r.minus(d.times(r.dot(d))).length() < 1.1 * radius)
				t = Math.max(t, r.dot(d));
		}
		return p.plus(d.times(t));
	}

	/** The midpoint of the closest points of two lines, null if they are parallel. */
	private static Vec3 meet(Vec3 p, Vec3 u, Vec3 q, Vec3 w) {
		Vec3 r = p.minus(q);
		double b = u.dot(w), den = 1.0 - b * b;
		if (den < 1e-9)
			return null;
		double s = (b * w.dot(r) - u.dot(r)) / den, t = (w.dot(r) - b * u.dot(r)) / den;
		return p.plus(u.times(s)).midPoint(q.plus(w.times(t)));
	}

	/**
	 * The bend radius from the corners' distances to the centre line: the arc's midpoint lies
	 * r(1/cos(turn/2) - 1) from the corner, so the sharpest bends, which are measured best, count most.
	 */
	private static double bendRadius(Vec3 path[], Vec3 pts[], double fallback) {
		double sum = 0.0, k = 0.0;
		for (int i = 1; i < pts.length - 1; i++) {
			double turn = Math.PI - Math.toRadians(Vec3.getAngle(pts[i - 1], pts[i], pts[i + 1]));
			double gap = Double.MAX_VALUE;
			for (int j = 0; j + 1 < path.length; j++)
				gap = Math.min(gap, segmentDistance(pts[i], path[j], path[j + 1]));
			sum += gap;
			k += 1.0 / Math.cos(turn / 2.0) - 1.0;
		}
		return (k < 1e-6 ? fallback : sum / k);
	}
}
