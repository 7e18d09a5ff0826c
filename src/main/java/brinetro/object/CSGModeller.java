/*
 * Computes union, intersection or difference of two triangle meshes with binary space partitioning
 * trees. The constructor turns each mesh into a list of world-space triangles. getMesh builds one
 * fresh Node tree per list, clips each tree's polygons against the other tree, and inverts trees
 * to swap inside and outside. It then merges one tree's surviving polygons into the other, welds
 * their points into shared vertices, and fans them into triangles. The lists a and b are only
 * read, so getMesh can be called again.
 */
package brinetro.object;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.texture.Texture;

import java.util.ArrayList;
import java.util.List;

/**
 * Boolean operations (union, intersection, difference) of two closed triangle meshes placed by
 * their coordinate systems, with binary space partitioning trees of their faces. The result is in
 * world coordinates.
 */
public class CSGModeller {
	public static final int UNION = 1, INTERSECTION = 2, DIFFERENCE = 3;
	/**
	 * Distance from a plane within which a vertex counts as lying on it.
	 */
	private static final double EPS = 1e-7;
	private final List<Vec3[]> a, b;

	public CSGModeller(TriangleMesh mesh1, TriangleMesh mesh2, CoordinateSystem coords1, CoordinateSystem coords2) {
		a = polygons(mesh1, coords1);
		b = polygons(mesh2, coords2);
	}

	private static List<Vec3[]> polygons(TriangleMesh mesh, CoordinateSystem cs) {
		// The returned positions are overwritten with world positions, and each face array shares
		// these Vec3 objects.
		Vec3 v[] = mesh.getVertexPositions();
		for (int i = 0; i < v.length; i++)
			v[i] = cs.fromLocal().times(v[i]);
		List<Vec3[]> out = new ArrayList<>();
		for (TriangleMesh.Face f : mesh.getFaces())
			out.add(new Vec3[] {v[f.v1], v[f.v2], v[f.v3]});
		return out;
	}

	/** The result of operation (UNION, INTERSECTION or DIFFERENCE = mesh1 minus mesh2) as a triangle mesh. */
	public TriangleMesh getMesh(int operation, Texture texture) {
		Node na = new Node(a), nb = new Node(b);
		if (operation == UNION) {
			// Each tree loses the parts inside the other. The invert, clip, invert steps on nb
			// also drop b's faces that are coplanar with a's faces, so shared faces appear once.
			na.clipTo(nb);
			nb.clipTo(na);
			nb.invert();
			nb.clipTo(na);
			nb.invert();
			na.build(nb.all());
		}
		else if (operation == INTERSECTION) {
			// Inverting na turns its tree into the complement of mesh1, so the later steps keep
			// only what lies inside both meshes.
			na.invert();
			nb.clipTo(na);
			nb.invert();
			na.clipTo(nb);
			nb.clipTo(na);
			na.build(nb.all());
			na.invert();
		}
		else {
			// With na inverted, the union steps give the complement of (not mesh1 or mesh2). The
			// final invert turns that into mesh1 minus mesh2, with its outward faces restored.
			na.invert();
			na.clipTo(nb);
			nb.clipTo(na);
			nb.invert();
			nb.clipTo(na);
			nb.invert();
			na.build(nb.all());
			na.invert();
		}
		List<Vec3> verts = new ArrayList<>();
		List<int[]> faces = new ArrayList<>();
		for (Vec3 p[] : na.all()) {
			int idx[] = new int[p.length];
			for (int i = 0; i < p.length; i++) {
				idx[i] = -1;
				// Linear search merges points closer than 1e-9, so clipped pieces share vertices.
				for (int j = 0; j < verts.size() && idx[i] < 0; j++)
					if (verts.get(j).distance(p[i]) < 1e-9)
						idx[i] = j;
				if (idx[i] < 0) {
					idx[i] = verts.size();
					verts.add(p[i]);
				}
			}
			// A fan splits the polygon; for five points it gives (0,1,2), (0,2,3) and (0,3,4),
			// skipping triangles whose corners merged.
			for (int i = 1; i + 1 < p.length; i++)
				if (idx[0] != idx[i] && idx[i] != idx[i + 1] && idx[0] != idx[i + 1])
					faces.add(new int[] {idx[0], idx[i], idx[i + 1]});
		}
		TriangleMesh mesh = new TriangleMesh(verts.toArray(new Vec3[0]), faces.toArray(new int[0][]));
		if (texture != null)
			mesh.setTexture(texture, texture.getDefaultMapping(mesh));
		return mesh;
	}

	private static Vec3 normal(Vec3 p[]) {
		return p[1].minus(p[0]).cross(p[2].minus(p[0])).getNormal();
	}

	private static Vec3[] flip(Vec3 p[]) {
		Vec3 q[] = new Vec3[p.length];
		for (int i = 0; i < p.length; i++)
			q[i] = p[p.length - 1 - i];
		return q;
	}

	/** Splits p by the plane (n, w) into the lists: coplanar facing the same way go to coFront. */
	private static void split(Vec3 n, double w, Vec3 p[], List<Vec3[]> coFront, List<Vec3[]> coBack, List<Vec3[]> front, List<Vec3[]> back) {
		int type = 0, types[] = new int[p.length];
		for (int i = 0; i < p.length; i++) {
			double t = n.dot(p[i]) - w;
			// Type 0 means on the plane, 1 in front and 2 behind. OR-ing the vertex types gives 3
			// only when the polygon spans the plane; distances 0.5, -0.5 and 0 give 1|2|0 = 3.
			types[i] = (t < -EPS ? 2 : t > EPS ? 1 : 0);
			type |= types[i];
		}
		if (type == 0)
			(n.dot(normal(p)) > 0 ? coFront : coBack).add(p);
		else if (type == 1)
			front.add(p);
		else if (type == 2)
			back.add(p);
		else {
			List<Vec3> f = new ArrayList<>(), bk = new ArrayList<>();
			for (int i = 0; i < p.length; i++) {
				int j = (i + 1) % p.length;
				if (types[i] != 2)
					f.add(p[i]);
				if (types[i] != 1)
					bk.add(p[i]);
				if ((types[i] | types[j]) == 3) {
					// Fraction along the edge where the plane is crossed: distances 0.5 and -0.5
					// give t = 0.5. The endpoints lie on opposite sides, so the divisor is not
					// zero.
					double t = (w - n.dot(p[i])) / n.dot(p[j].minus(p[i]));
					Vec3 v = p[i].plus(p[j].minus(p[i]).times(t));
					f.add(v);
					bk.add(v);
				}
			}
			if (f.size() >= 3)
				front.add(f.toArray(new Vec3[0]));
			if (bk.size() >= 3)
				back.add(bk.toArray(new Vec3[0]));
		}
	}

	/** A node of the partitioning tree: a plane, the polygons in it, and the trees in front and behind. */
	private static class Node {
		Vec3 n;
		double w;
		List<Vec3[]> polys = new ArrayList<>();
		Node front, back;

		Node(List<Vec3[]> p) {
			build(p);
		}

		void invert() {
			for (int i = 0; i < polys.size(); i++)
				polys.set(i, flip(polys.get(i)));
			if (n != null) {
				n = n.times(-1.0);
				w = -w;
			}
			if (front != null)
				front.invert();
			if (back != null)
				back.invert();
			Node t = front;
			front = back;
			back = t;
		}

		/** The parts of p outside this tree's solid. */
		List<Vec3[]> clip(List<Vec3[]> p) {
			if (n == null)
				return new ArrayList<>(p);
			List<Vec3[]> f = new ArrayList<>(), b = new ArrayList<>();
			for (Vec3 q[] : p)
				split(n, w, q, f, b, f, b);
			f = (front != null ? front.clip(f) : f);
			// Pieces behind a node without a back child lie inside the solid and are dropped.
			b = (back != null ? back.clip(b) : new ArrayList<>());
			f.addAll(b);
			return f;
		}

		void clipTo(Node other) {
			polys = other.clip(polys);
			if (front != null)
				front.clipTo(other);
			if (back != null)
				back.clipTo(other);
		}

		List<Vec3[]> all() {
			List<Vec3[]> out = new ArrayList<>(polys);
			if (front != null)
				out.addAll(front.all());
			if (back != null)
				out.addAll(back.all());
			return out;
		}

		void build(List<Vec3[]> p) {
			if (p.isEmpty())
				return;
			if (n == null) {
				// The plane comes from the first polygon only on the first build, so later builds
				// extend the same tree.
				n = normal(p.get(0));
				w = n.dot(p.get(0)[0]);
			}
			List<Vec3[]> f = new ArrayList<>(), b = new ArrayList<>();
			for (Vec3 q[] : p)
				split(n, w, q, polys, polys, f, b);
			if (!f.isEmpty()) {
				if (front == null)
					front = new Node(new ArrayList<>());
				front.build(f);
			}
			if (!b.isEmpty()) {
				if (back == null)
					back = new Node(new ArrayList<>());
				back.build(b);
			}
		}
	}
}
