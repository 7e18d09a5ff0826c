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
 * Turns a triangle mesh shaped like a round tube into an ArcObject. Rays from each vertex along
 * and against its outward normal measure the wall (and the bore of a hollow tube), which give the
 * outer diameter and wall; outer-surface vertices moved in by the radius give centre-line points,
 * which are chained, split into straight runs, and the runs' crossings become the tube's vertices.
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
		Vec3 n[] = new Vec3[v.length];
		for (int i = 0; i < v.length; i++)
			n[i] = new Vec3();
		for (TriangleMesh.Face fc : f) {
			Vec3 fn = v[fc.v2].minus(v[fc.v1]).cross(v[fc.v3].minus(v[fc.v1]));
			n[fc.v1].add(fn);
			n[fc.v2].add(fn);
			n[fc.v3].add(fn);
		}
		double in[] = new double[v.length], out[] = new double[v.length];
		ArrayList<Double> bore = new ArrayList<Double>(), wallIn = new ArrayList<Double>(), through = new ArrayList<Double>();
		for (int i = 0; i < v.length; i++) {
			if (n[i].length() == 0.0)
				continue;
			n[i].normalize();
			in[i] = cast(v, f, i, n[i].times(-1.0));
			out[i] = cast(v, f, i, n[i]);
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
		// Centre-line points from outer-surface vertices whose inward ray gives the expected wall or diameter.
		double expect = (hollow ? wall : 2.0 * radius);
		ArrayList<Vec3> centre = new ArrayList<Vec3>();
		double bore2 = (hollow ? radius - wall : radius);
		for (int i = 0; i < v.length; i++) {
			if (out[i] != 0.0 || Math.abs(in[i] - expect) > 0.1 * expect)
				continue;
			// A point off the centre line (from a vertex whose normal leans over an end) is not
			// about one bore radius from its nearest vertex.
			Vec3 c = v[i].minus(n[i].times(radius));
			double near = Double.MAX_VALUE;
			for (Vec3 q : v)
				near = Math.min(near, q.distance(c));
			if (near > 0.8 * bore2 && near < 1.1 * radius)
				addDistinct(centre, c, radius * 0.2);
		}
		Vec3 path[] = chain(centre);
		if (path.length < 2)
			return null;
		Vec3 pts[] = corners(path, v, radius);
		float smooth[] = new float[pts.length];
		ArcObject arc = new ArcObject(pts, smooth, 0, false);
		arc.setTubeDiameter(2.0 * radius);
		arc.setTubeWall(wall);
		arc.setBendRadius(bendRadius(path, pts, arc.getBendRadius()));
		arc.setScene(scene);
		ObjectInfo info = new ObjectInfo(arc, new CoordinateSystem(), meshInfo.getName() + " Tube");
		return info;
	}

	/** Distance along dir from vertex i to the nearest face not touching it, 0 for no hit. */
	private static double cast(Vec3 v[], TriangleMesh.Face f[], int i, Vec3 dir) {
		double best = 0.0;
		for (TriangleMesh.Face fc : f) {
			if (fc.v1 == i || fc.v2 == i || fc.v3 == i)
				continue;
			Vec3 e1 = v[fc.v2].minus(v[fc.v1]), e2 = v[fc.v3].minus(v[fc.v1]), p = dir.cross(e2);
			double det = e1.dot(p);
			if (Math.abs(det) < 1e-12)
				continue;
			Vec3 s = v[i].minus(v[fc.v1]);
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

	private static double median(ArrayList<Double> list) {
		ArrayList<Double> s = new ArrayList<Double>(list);
		java.util.Collections.sort(s);
		return (s.isEmpty() ? 0.0 : s.get(s.size() / 2));
	}

	private static void addDistinct(ArrayList<Vec3> list, Vec3 p, double tol) {
		for (Vec3 q : list)
			if (q.distance(p) < tol)
				return;
		list.add(p);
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
		if (runs.isEmpty())
			runs.add(new int[] {0, path.length - 1});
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

	/** The mean bend radius: for each bend, the corner's distance to the nearest chain point, turned into a radius. */
	private static double bendRadius(Vec3 path[], Vec3 pts[], double fallback) {
		double sum = 0.0;
		int count = 0;
		for (int i = 1; i < pts.length - 1; i++) {
			double turn = Math.PI - Math.toRadians(Vec3.getAngle(pts[i - 1], pts[i], pts[i + 1]));
			double gap = Double.MAX_VALUE;
			for (Vec3 p : path)
				gap = Math.min(gap, p.distance(pts[i]));
			// The arc's midpoint lies r(1/cos(turn/2) - 1) from the corner.
			double k = 1.0 / Math.cos(turn / 2.0) - 1.0;
			if (k > 1e-6) {
				sum += gap / k;
				count++;
			}
		}
		return (count == 0 ? fallback : sum / count);
	}
}
