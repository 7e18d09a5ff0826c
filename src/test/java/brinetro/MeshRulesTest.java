/*
 * Tests mesh operations on small flat grids built by ObjectEditorTest.grid: the edge-collapse
 * simplifier with every edge allowed to collapse, trimming of marked vertices, and optimizeMesh
 * merging duplicate vertices together with their per-vertex texture values.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.Vec3;
import brinetro.mesh.TrimMesh;
import brinetro.object.TriangleMesh;

import org.junit.jupiter.api.Test;

/** The mesh rules the editors rest on: edge-collapse simplification within tolerance and trimming. */
class MeshRulesTest {

	@Test
	void simplifierKeepsABentSurfaceAndFlattensAFlatOne() {
		TriangleMesh flat = ObjectEditorTest.grid(4);
		boolean all[] = new boolean[flat.getEdges().length];
		java.util.Arrays.fill(all, true);
		new TriMeshSimplifier(flat, all, 1e-6, null);
		// The flat 4 by 4 grid has 32 faces and collapses to the two triangles of its outline
		// square, which is still 4 wide.
		assertEquals(2, flat.getFaceCount());
		assertEquals(4.0, flat.getBounds().getSize().x, 1e-12, "corners stay");
		TriangleMesh bent = ObjectEditorTest.grid(2);
		Vec3 v[] = bent.getVertexPositions();
		// Index 4 is the centre of the 3 by 3 vertex grid (i=1, j=1). Raising it to y=0.5 puts it
		// far beyond the 1e-6 tolerance, so the simplifier must keep it.
		v[4] = new Vec3(1, 0.5, 1);
		bent.setVertexPositions(v);
		all = new boolean[bent.getEdges().length];
		java.util.Arrays.fill(all, true);
		new TriMeshSimplifier(bent, all, 1e-6, null);
		boolean peak = false;
		for (Vec3 p : bent.getVertexPositions())
			peak |= p.y == 0.5;
		assertTrue(peak, "a vertex off the surface is kept");
	}

	@Test
	void trimRemovesMarkedVerticesAndTheirFaces() {
		TriangleMesh m = ObjectEditorTest.grid(2);
		boolean mark[] = new boolean[9];
		mark[0] = true;
		// Vertex 0 is a corner of the 2 by 2 grid and belongs to only two of its eight faces,
		// {0,4,1} and {0,3,4}, so 8 vertices and 6 faces remain.
		assertTrue(TrimMesh.trim(m, mark));
		assertEquals(8, m.getVertices().length);
		assertEquals(6, m.getFaceCount());
		// With nothing marked, trim returns false to report no change.
		assertFalse(TrimMesh.trim(m, new boolean[8]));
	}

	@Test
	void optimizedMeshKeepsTheTextureValuesOfItsMergedVertices() {
		TriangleMesh m = new TriangleMesh(new Vec3[] {new Vec3(0, 0, 0), new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(1, 0, 0), new Vec3(1, 1, 0), new Vec3(0, 1, 0)},
				new int[][] {{0, 1, 2}, {3, 4, 5}});
		m.setParameterValues(new brinetro.texture.ParameterValue[] {new brinetro.texture.VertexParameterValue(new double[] {0, 1, 2, 3, 4, 5})});
		// Vertices 3 and 5 repeat the positions of 1 and 2, so four vertices remain. The first
		// copies keep their values 0, 1 and 2, vertex 4 brings 4, and the values 3 and 5 are
		// dropped.
		TriangleMesh o = TriangleMesh.optimizeMesh(m);
		assertEquals(4, o.getVertices().length);
		assertArrayEquals(new double[] {0, 1, 2, 4}, ((brinetro.texture.VertexParameterValue) o.getParameterValues()[0]).getValue());
	}
}
