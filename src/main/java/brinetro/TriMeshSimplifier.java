package brinetro;

import brinetro.math.Vec3;
import brinetro.object.TriangleMesh;
import brinetro.ui.ProgressDialog;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Simplifies a triangle mesh in place by collapsing edges: an end vertex of a selected edge is merged
 * into the other end when the surface moves by no more than the tolerance (its distance to every
 * face around it afterwards, or to the boundary line for a boundary vertex), no face turns over, and
 * the mesh stays manifold. Passes repeat until no edge can be collapsed.
 */
public class TriMeshSimplifier {
	private final TriangleMesh mesh;
	private final double tol;
	private boolean eligible[];

	/** edgeSelection marks the edges (by index in mesh.getEdges()) that may be collapsed. */
	public TriMeshSimplifier(TriangleMesh mesh, boolean edgeSelection[], double tolerance, ProgressDialog progress) {
		this.mesh = mesh;
		this.tol = tolerance;
		TriangleMesh.Edge e[] = mesh.getEdges();
		eligible = new boolean[mesh.getVertices().length];
		for (int i = 0; i < e.length && i < edgeSelection.length; i++)
			if (edgeSelection[i])
				eligible[e[i].v1] = eligible[e[i].v2] = true;
		for (int pass = 0; pass < 100 && pass() > 0; pass++)
			if (progress != null)
				progress.setProgress(Math.min(99, 10 + 3 * pass));
	}

	/** One pass of collapses on vertices not touched earlier in the pass; returns how many were made. */
	private int pass() {
		TriangleMesh.Vertex v[] = (TriangleMesh.Vertex[]) mesh.getVertices();
		TriangleMesh.Edge edges[] = mesh.getEdges();
		TriangleMesh.Face mf[] = mesh.getFaces();
		int f[][] = new int[mf.length][];
		ArrayList<ArrayList<Integer>> around = new ArrayList<>();
		for (int i = 0; i < v.length; i++)
			around.add(new ArrayList<>());
		for (int i = 0; i < mf.length; i++) {
			f[i] = new int[] {mf[i].v1, mf[i].v2, mf[i].v3};
			for (int k = 0; k < 3; k++)
				around.get(f[i][k]).add(i);
		}
		boolean boundary[] = new boolean[v.length], locked[] = new boolean[v.length], dead[] = new boolean[f.length];
		for (TriangleMesh.Edge e : edges)
			if (e.f2 < 0)
				boundary[e.v1] = boundary[e.v2] = true;
		int count = 0;
		for (TriangleMesh.Edge e : edges)
			for (int dir = 0; dir < 2; dir++) {
				int keep = dir == 0 ? e.v1 : e.v2, gone = dir == 0 ? e.v2 : e.v1;
				if (!eligible[keep] || !eligible[gone] || locked[keep] || locked[gone])
					continue;
				if (boundary[gone] && e.f2 >= 0)
					continue;
				if (!canCollapse(v, f, around, dead, keep, gone, boundary[gone]))
					continue;
				for (int fi : around.get(gone)) {
					if (dead[fi])
						continue;
					if (contains(f[fi], keep))
						dead[fi] = true;
					else {
						for (int k = 0; k < 3; k++)
							if (f[fi][k] == gone)
								f[fi][k] = keep;
						around.get(keep).add(fi);
					}
				}
				for (int fi : around.get(keep))
					for (int k : f[fi])
						locked[k] = true;
				locked[gone] = true;
				count++;
				break;
			}
		if (count > 0)
			compact(v, f, dead);
		return count;
	}

	private boolean canCollapse(TriangleMesh.Vertex v[], int f[][], ArrayList<ArrayList<Integer>> around, boolean dead[], int keep, int gone, boolean goneOnBoundary) {
		HashSet<Integer> nGone = new HashSet<>(), nKeep = new HashSet<>(), opposite = new HashSet<>();
		for (int fi : around.get(gone))
			if (!dead[fi])
				for (int k : f[fi])
					nGone.add(k);
		for (int fi : around.get(keep))
			if (!dead[fi])
				for (int k : f[fi])
					nKeep.add(k);
		for (int fi : around.get(gone))
			if (!dead[fi] && contains(f[fi], keep))
				for (int k : f[fi])
					if (k != keep && k != gone)
						opposite.add(k);
		nGone.retainAll(nKeep);
		nGone.remove(keep);
		nGone.remove(gone);
		if (!nGone.equals(opposite) || opposite.isEmpty())
			return false;
		Vec3 p = v[gone].r, q = v[keep].r;
		for (int fi : around.get(gone)) {
			if (dead[fi] || contains(f[fi], keep))
				continue;
			Vec3 a[] = new Vec3[3], b[] = new Vec3[3];
			for (int k = 0; k < 3; k++) {
				a[k] = v[f[fi][k]].r;
				b[k] = (f[fi][k] == gone ? q : a[k]);
			}
			Vec3 n0 = a[1].minus(a[0]).cross(a[2].minus(a[0])), n1 = b[1].minus(b[0]).cross(b[2].minus(b[0]));
			if (n1.length() < 1e-12 || n0.dot(n1) <= 0.0)
				return false;
			if (Math.abs(p.minus(b[0]).dot(n1.getNormal())) > tol)
				return false;
		}
		if (goneOnBoundary)
			for (int fi : around.get(gone)) {
				if (dead[fi])
					continue;
				for (int k : f[fi])
					if (k != gone && k != keep && isBoundaryEdge(f, around, dead, gone, k) && Intersect2.closestPointToLineSegment(q, v[k].r, p).distance(p) > tol)
						return false;
			}
		return true;
	}

	/** True when exactly one live face holds both a and b. */
	private static boolean isBoundaryEdge(int f[][], ArrayList<ArrayList<Integer>> around, boolean dead[], int a, int b) {
		int n = 0;
		for (int fi : around.get(a))
			if (!dead[fi] && contains(f[fi], b))
				n++;
		return n == 1;
	}

	private static boolean contains(int face[], int v) {
		return face[0] == v || face[1] == v || face[2] == v;
	}

	/** Rebuilds the mesh from the live faces and the vertices they use. */
	private void compact(TriangleMesh.Vertex v[], int f[][], boolean dead[]) {
		int map[] = new int[v.length];
		java.util.Arrays.fill(map, -1);
		ArrayList<TriangleMesh.Vertex> kept = new ArrayList<>();
		ArrayList<int[]> faces = new ArrayList<>();
		ArrayList<Boolean> elig = new ArrayList<>();
		for (int i = 0; i < f.length; i++) {
			if (dead[i])
				continue;
			int nf[] = new int[3];
			for (int k = 0; k < 3; k++) {
				if (map[f[i][k]] < 0) {
					map[f[i][k]] = kept.size();
					kept.add(v[f[i][k]]);
					elig.add(eligible[f[i][k]]);
				}
				nf[k] = map[f[i][k]];
			}
			faces.add(nf);
		}
		mesh.setShape(kept.toArray(new TriangleMesh.Vertex[0]), faces.toArray(new int[0][]));
		eligible = new boolean[elig.size()];
		for (int i = 0; i < eligible.length; i++)
			eligible[i] = elig.get(i);
	}
}
