package brinetro.mesh;

import brinetro.object.TriangleMesh;

import java.util.ArrayList;

/** Cuts the marked part off a triangle mesh: the marked vertices, every face using one, and the vertices left unused. */
public class TrimMesh {

	/** Trims the mesh in place; false (and no change) when nothing is marked or nothing would be left. */
	public static boolean trim(TriangleMesh mesh, boolean remove[]) {
		TriangleMesh.Vertex v[] = (TriangleMesh.Vertex[]) mesh.getVertices();
		ArrayList<int[]> faces = new ArrayList<>();
		for (TriangleMesh.Face f : mesh.getFaces())
			if (!marked(remove, f.v1) && !marked(remove, f.v2) && !marked(remove, f.v3))
				faces.add(new int[] {f.v1, f.v2, f.v3});
		int map[] = new int[v.length];
		java.util.Arrays.fill(map, -1);
		ArrayList<TriangleMesh.Vertex> kept = new ArrayList<>();
		for (int[] f : faces)
			for (int k = 0; k < 3; k++) {
				if (map[f[k]] < 0) {
					map[f[k]] = kept.size();
					kept.add(v[f[k]]);
				}
				f[k] = map[f[k]];
			}
		boolean any = false;
		for (int i = 0; i < v.length; i++)
			any |= marked(remove, i);
		if (!any || kept.size() == v.length || faces.isEmpty())
			return false;
		mesh.setShape(kept.toArray(new TriangleMesh.Vertex[0]), faces.toArray(new int[0][]));
		return true;
	}

	private static boolean marked(boolean remove[], int i) {
		return i < remove.length && remove[i];
	}
}
