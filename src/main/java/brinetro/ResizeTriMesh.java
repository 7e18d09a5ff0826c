/*
 * Grows a triangle mesh outward from one of its open boundary edges by adding a strip of new
 * triangles. expandBoundaryLoop first collects a run of boundary edges whose offset copies
 * ("resize handles") line up with and touch the selected edge's handle. It then moves each run
 * vertex along the averaged in-plane outward offset of its run edges, reusing a nearby boundary
 * vertex where one already lies in that direction. Each run edge gets two triangles bridging it to
 * its offset copy, with new vertices and faces appended after the originals. resizeParameterValues
 * then rebuilds the texture parameter arrays from source lists that map each element back to an
 * old one.
 */
package brinetro;

import brinetro.math.Vec3;
import brinetro.object.MeshVertex;
import brinetro.object.TriangleMesh;
import brinetro.texture.FaceParameterValue;
import brinetro.texture.FaceVertexParameterValue;
import brinetro.texture.ParameterValue;
import brinetro.texture.VertexParameterValue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

public class ResizeTriMesh {
	/**
	 * Minimum absolute cosine between two handle directions for them to count as parallel; 0.94
	 * admits handles just under 20 degrees apart, in either direction.
	 */
	private static final double CONNECTED_HANDLE_DOT = 0.94;

	/**
	 * Returns false without touching the mesh for a null mesh, an out-of-range index or an edge
	 * with a second face; otherwise it replaces the shape and returns true, even if degenerate
	 * edges mean no triangle was added.
	 */
	public static boolean expandBoundaryLoop(TriangleMesh mesh, int edgeIndex) {
		if (mesh == null)
			return false;

		TriangleMesh.Edge[] edges = mesh.getEdges();
		TriangleMesh.Face[] faces = mesh.getFaces();
		MeshVertex[] verts = mesh.getVertices();
		if (edgeIndex < 0 || edgeIndex >= edges.length)
			return false;
		if (edges[edgeIndex].f2 != -1)
			return false;

		// The selected edge is always marked; other edges join only through matching handles.
		boolean[] expandEdge = findConnectedExpansionRun(mesh, edgeIndex);
		HashMap<Integer, Integer> newVertIndex = new HashMap<>();
		HashMap<Integer, Vec3> offsets = new HashMap<>();
		HashMap<Integer, Integer> offsetCount = new HashMap<>();
		ArrayList<int[]> newFaces = new ArrayList<>();
		ArrayList<Vec3> newVerts = new ArrayList<>();
		ArrayList<Integer> vertexSource = new ArrayList<>();
		ArrayList<Integer> faceSource = new ArrayList<>();

		// Parameters are read before setShape so the remap below starts from values laid out for
		// the old vertices and faces.
		ParameterValue[] oldParam = mesh.getParameterValues();
		TextureParameter[] params = mesh.getParameters();

		// Original vertices and faces keep their indices and act as their own sources, so every
		// new element lands after them and existing face references stay valid.
		for (int i = 0; i < verts.length; i++) {
			newVerts.add(new Vec3(verts[i].r));
			vertexSource.add(i);
		}

		for (int i = 0; i < faces.length; i++) {
			newFaces.add(new int[] { faces[i].v1, faces[i].v2, faces[i].v3 });
			faceSource.add(i);
		}

		// Each run edge adds its offset to both endpoints, so a vertex shared by two run edges
		// collects two contributions.
		for (int i = 0; i < edges.length; i++) {
			if (!expandEdge[i])
				continue;

			OrientedEdge oe = getOrientedEdge(mesh, i);
			if (oe == null)
				continue;

			Vec3 outward = getExpansionOffset(oe);
			if (outward == null)
				continue;

			addOffset(offsets, offsetCount, oe.startIndex, outward);
			addOffset(offsets, offsetCount, oe.endIndex, outward);
		}

		// Averaging keeps a shared vertex from moving twice as far: contributions (0,-1,0) and
		// (0,-1,0) sum to (0,-2,0), and dividing by count 2 gives (0,-1,0).
		for (Integer index : offsets.keySet()) {
			Integer count = offsetCount.get(index);
			if (count != null && count > 1)
				offsets.get(index).scale(1.0 / count);
		}

		for (Integer index : offsets.keySet()) {
			Vec3 pos = new Vec3(verts[index].r);
			Vec3 offset = offsets.get(index);
			pos.add(offset);
			// A reused vertex keeps its own position; pos only serves as the target for choosing
			// among candidates.
			Integer existing = findExistingExpansionVertex(
					mesh,
					index,
					expandEdge,
					offset,
					pos);

			if (existing != null)
				newVertIndex.put(index, existing);
			else {
				// The new index is the list size taken before the add, and its source is the
				// vertex it was offset from, so it inherits that vertex's per-vertex values.
				newVertIndex.put(index, newVerts.size());
				newVerts.add(pos);
				vertexSource.add(index);
			}
		}

		for (int i = 0; i < edges.length; i++) {
			if (!expandEdge[i])
				continue;

			// Edges whose offset was degenerate added no endpoint entries in the offsets loop, so
			// ns or ne is missing and the edge is skipped here.
			OrientedEdge oe = getOrientedEdge(mesh, i);
			if (oe == null)
				continue;

			Integer ns = newVertIndex.get(oe.startIndex);
			Integer ne = newVertIndex.get(oe.endIndex);
			if (ns == null || ne == null)
				continue;

			// Both triangles keep the source face's winding: start (0,0,0), end (1,0,0) and third
			// (0,1,0) give offset (0,-1,0), and (0,0,0),(0,-1,0),(1,-1,0) has normal +z like the
			// original. Both take face values from that face.
			newFaces.add(new int[] { oe.startIndex, ns, ne });
			faceSource.add(oe.faceIndex);
			newFaces.add(new int[] { oe.startIndex, ne, oe.endIndex });
			faceSource.add(oe.faceIndex);
		}

		// Vertex is an inner class of the mesh, so each position is wrapped through this mesh
		// instance.
		TriangleMesh.Vertex[] newMeshVerts = new TriangleMesh.Vertex[newVerts.size()];
		for (int i = 0; i < newMeshVerts.length; i++)
			newMeshVerts[i] = mesh.new Vertex(newVerts.get(i));
		int[][] faceIndex = new int[newFaces.size()][3];
		for (int i = 0; i < newFaces.size(); i++)
			faceIndex[i] = newFaces.get(i);
		mesh.setShape(newMeshVerts, faceIndex);
		// Must follow setShape, because coordinate-driven vertex parameters read the new vertex
		// positions.
		resizeParameterValues(mesh, oldParam, params, vertexSource, faceSource);
		return true;
	}

	/**
	 * Builds one array per parameter, indexed by new vertices or faces, where vertexSource.get(j)
	 * or faceSource.get(j) names the old element that slot j copies. Sources outside the old array
	 * fall back to the parameter's default, or to 0 when no TextureParameter exists for that slot.
	 * A null oldParam leaves the mesh's parameters unchanged.
	 */
	public static void resizeParameterValues(
			TriangleMesh mesh,
			ParameterValue[] oldParam,
			TextureParameter[] params,
			ArrayList<Integer> vertexSource,
			ArrayList<Integer> faceSource) {
		if (oldParam == null)
			return;

		ParameterValue[] newParam = new ParameterValue[oldParam.length];
		MeshVertex[] verts = mesh.getVertices();

		for (int i = 0; i < oldParam.length; i++) {
			TextureParameter param = (params != null && i < params.length) ? params[i] : null;
			if (oldParam[i] instanceof VertexParameterValue) {
				double[] oldVal = ((VertexParameterValue) oldParam[i]).getValue();
				// One slot per vertexSource entry, which must match the mesh's current vertex
				// count, since types 1 to 3 read verts[j].
				double[] newVal = new double[vertexSource.size()];
				for (int j = 0; j < newVal.length; j++) {
					int source = vertexSource.get(j);
					// Parameter types 1, 2 and 3 take the vertex x, y and z coordinates
					if (param != null && param.type == 1)
						newVal[j] = verts[j].r.x;
					else if (param != null && param.type == 2)
						newVal[j] = verts[j].r.y;
					else if (param != null && param.type == 3)
						newVal[j] = verts[j].r.z;
					else if (source >= 0 && source < oldVal.length)
						newVal[j] = oldVal[source];
					else
						newVal[j] = (param == null) ? 0 : param.defaultVal;
				}
				newParam[i] = new VertexParameterValue(newVal);
			} else if (oldParam[i] instanceof FaceParameterValue) {
				double[] oldVal = ((FaceParameterValue) oldParam[i]).getValue();
				double[] newVal = new double[faceSource.size()];
				for (int j = 0; j < newVal.length; j++) {
					// A bridging face copies the value of the face that owned its boundary edge.
					int source = faceSource.get(j);
					if (source >= 0 && source < oldVal.length)
						newVal[j] = oldVal[source];
					else
						newVal[j] = (param == null) ? 0 : param.defaultVal;
				}
				newParam[i] = new FaceParameterValue(newVal);
			} else if (oldParam[i] instanceof FaceVertexParameterValue) {
				FaceVertexParameterValue oldVal = (FaceVertexParameterValue) oldParam[i];
				double[][] newVal = new double[faceSource.size()][3];
				for (int j = 0; j < newVal.length; j++) {
					// Corner k of a new face copies corner k of its source face, by position
					// rather than by which vertex sits there; missing corners take the default.
					int source = faceSource.get(j);
					for (int k = 0; k < 3; k++) {
						if (source >= 0 && source < oldVal.getFaceCount() && k < oldVal.getFaceVertexCount(source))
							newVal[j][k] = oldVal.getValue(source, k);
						else
							newVal[j][k] = (param == null) ? 0 : param.defaultVal;
					}
				}
				newParam[i] = new FaceVertexParameterValue(newVal);
			} else if (oldParam[i] != null)
				newParam[i] = oldParam[i].duplicate();
		}

		mesh.setParameterValues(newParam);
	}

	// Collects the boundary edges whose resize handles are parallel to and touch the selected one, transitively.
	private static boolean[] findConnectedExpansionRun(TriangleMesh mesh, int edgeIndex) {
		TriangleMesh.Edge[] edges = mesh.getEdges();
		MeshVertex[] verts = mesh.getVertices();
		boolean[] expandEdge = new boolean[edges.length];
		Vec3[][] handles = new Vec3[edges.length][];
		Vec3[] directions = new Vec3[edges.length];
		double scale = 0;

		if (verts.length > 0) {
			double minx = verts[0].r.x;
			double maxx = verts[0].r.x;
			double miny = verts[0].r.y;
			double maxy = verts[0].r.y;
			double minz = verts[0].r.z;
			double maxz = verts[0].r.z;
			for (int i = 1; i < verts.length; i++) {
				minx = Math.min(minx, verts[i].r.x);
				maxx = Math.max(maxx, verts[i].r.x);
				miny = Math.min(miny, verts[i].r.y);
				maxy = Math.max(maxy, verts[i].r.y);
				minz = Math.min(minz, verts[i].r.z);
				maxz = Math.max(maxz, verts[i].r.z);
			}
			double dx = maxx - minx;
			double dy = maxy - miny;
			double dz = maxz - minz;
			scale = Math.sqrt(dx * dx + dy * dy + dz * dz);
		}
		// Only boundary edges get handles; interior edges keep null and can never join the run.
		for (int i = 0; i < edges.length; i++) {
			if (edges[i].f2 != -1)
				continue;

			handles[i] = getResizeHandlePoints(mesh, i);
			if (handles[i] != null) {
				directions[i] = handles[i][1].minus(handles[i][0]);
				scale = Math.max(scale, directions[i].length());
			}
		}

		// The tolerance scales with the model: a bounding-box diagonal of 10 gives connectTol 1e-4
		// and connectTol2 1e-8, while an empty or tiny mesh falls back to the 1e-8 floor.
		double connectTol = Math.max(scale * 0.00001, 1e-8);
		double connectTol2 = connectTol * connectTol;
		ArrayDeque<Integer> pending = new ArrayDeque<Integer>();
		expandEdge[edgeIndex] = true;
		pending.add(edgeIndex);
		// Breadth-first flood that scans every edge for each queued one; an edge is marked before
		// it is queued, so it enters the queue at most once.
		while (!pending.isEmpty()) {
			int current = pending.removeFirst();
			if (handles[current] == null || directions[current] == null)
				continue;

			for (int i = 0; i < edges.length; i++) {
				if (expandEdge[i] || handles[i] == null || directions[i] == null)
					continue;
				// Each handle is offset by its own edge's length, so collinear neighbours touch
				// only when their lengths match: edges (0,0,0)-(1,0,0) and (1,0,0)-(2,0,0) share
				// handle point (1,-1,0), but a second edge of length 2 puts its handle at y = -2
				// and does not connect.
				if (resizeHandlesConnect(
						handles[current],
						directions[current],
						handles[i],
						directions[i],
						connectTol2)) {
					expandEdge[i] = true;
					pending.add(i);
				}
			}
		}
		return expandEdge;
	}

	/**
	 * Handles join when their directions pass the CONNECTED_HANDLE_DOT test and any endpoint of
	 * one lies within tolerance of any endpoint of the other; a zero-length direction never
	 * connects.
	 */
	private static boolean resizeHandlesConnect(
			Vec3[] handle1,
			Vec3 dir1,
			Vec3[] handle2,
			Vec3 dir2,
			double connectTol2) {
		double len1 = dir1.length();
		double len2 = dir2.length();
		if (len1 == 0 || len2 == 0)
			return false;
		if (Math.abs(dir1.dot(dir2) / (len1 * len2)) < CONNECTED_HANDLE_DOT)
			return false;

		return pointsClose(handle1[0], handle2[0], connectTol2)
				|| pointsClose(handle1[0], handle2[1], connectTol2)
				|| pointsClose(handle1[1], handle2[0], connectTol2)
				|| pointsClose(handle1[1], handle2[1], connectTol2);
	}

	/**
	 * Compares squared distance, so tol2 must already be squared.
	 */
	private static boolean pointsClose(Vec3 p1, Vec3 p2, double tol2) {
		Vec3 delta = p1.minus(p2);
		return delta.dot(delta) <= tol2;
	}

	/**
	 * The edge's start and end pushed out by the expansion offset; null when the edge is
	 * degenerate or its face does not list it.
	 */
	private static Vec3[] getResizeHandlePoints(TriangleMesh mesh, int edgeIndex) {
		OrientedEdge oe = getOrientedEdge(mesh, edgeIndex);
		if (oe == null)
			return null;

		Vec3 outward = getExpansionOffset(oe);
		if (outward == null)
			return null;
		return new Vec3[] { oe.start.plus(outward), oe.end.plus(outward) };
	}

	// Offset perpendicular to the edge within the face plane, with the edge's length.
	private static Vec3 getExpansionOffset(OrientedEdge oe) {
		Vec3 outward = oe.end.minus(oe.start);
		double length = outward.length();
		if (length == 0)
			return null;
		outward.scale(1.0 / length);

		// The cross product toward the third vertex gives the face normal in winding order; a zero
		// normal means a collinear triangle with no outward direction.
		Vec3 normal = oe.end.minus(oe.start).cross(oe.third.minus(oe.start));
		if (normal.length() == 0)
			return null;
		normal.normalize();

		// The unit edge direction crossed with the unit normal points away from the third vertex:
		// edge (0,0,0)-(1,0,0) with third (0,1,0) gives (0,-1,0), then scaled back to the edge
		// length.
		outward = outward.cross(normal);
		outward.scale(length);
		return outward;
	}

	/**
	 * The first offset is copied so later in-place adds accumulate into the map's own vector and
	 * not into the caller's.
	 */
	private static void addOffset(
			HashMap<Integer, Vec3> offsets,
			HashMap<Integer, Integer> offsetCount,
			int index,
			Vec3 offset) {
		Integer key = Integer.valueOf(index);
		Vec3 current = offsets.get(key);
		if (current == null) {
			offsets.put(key, new Vec3(offset));
			offsetCount.put(key, 1);
		} else {
			current.add(offset);
			offsetCount.put(key, offsetCount.get(key) + 1);
		}
	}

	// Looks for an adjacent boundary vertex that already lies in the expansion direction, to reuse instead of a new one.
	private static Integer findExistingExpansionVertex(
			TriangleMesh mesh,
			int sourceVertex,
			boolean[] expandEdge,
			Vec3 desiredOffset,
			Vec3 desiredPosition) {
		TriangleMesh.Edge[] edges = mesh.getEdges();
		MeshVertex[] verts = mesh.getVertices();
		ArrayList<Vec3> expandedDirections = getExpandedDirections(
				mesh,
				sourceVertex,
				expandEdge);
		// Returns null when no usable run edge touches the vertex or the desired offset is zero.
		double desiredLen = desiredOffset.length();
		if (expandedDirections.isEmpty() || desiredLen == 0)
			return null;

		Integer best = null;
		double bestDistance = Double.MAX_VALUE;
		// A candidate must be a boundary neighbour not joined to sourceVertex by a run edge and
		// lie within 60 degrees of the desired offset (cosine at least 0.5). It must also continue
		// along a boundary edge roughly parallel to a run edge at sourceVertex. The candidate
		// closest to the desired position wins.
		for (int i = 0; i < edges.length; i++) {
			if (edges[i].f2 != -1)
				continue;
			if (edges[i].v1 != sourceVertex && edges[i].v2 != sourceVertex)
				continue;

			int candidate = edges[i].v1 == sourceVertex ? edges[i].v2 : edges[i].v1;
			if (isExpandedNeighbor(edges, sourceVertex, candidate, expandEdge))
				continue;

			Vec3 candidateOffset = verts[candidate].r.minus(verts[sourceVertex].r);
			double candidateLen = candidateOffset.length();
			if (candidateLen == 0)
				continue;
			if (desiredOffset.dot(candidateOffset) / (desiredLen * candidateLen) < 0.5)
				continue;
			if (!hasParallelOuterBoundary(
					mesh,
					candidate,
					sourceVertex,
					expandedDirections))
				continue;

			Vec3 delta = verts[candidate].r.minus(desiredPosition);
			double distance = delta.dot(delta);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * Unit directions from sourceVertex to the far end of each run edge touching it, skipping
	 * zero-length edges.
	 */
	private static ArrayList<Vec3> getExpandedDirections(
			TriangleMesh mesh,
			int sourceVertex,
			boolean[] expandEdge) {
		TriangleMesh.Edge[] edges = mesh.getEdges();
		MeshVertex[] verts = mesh.getVertices();
		ArrayList<Vec3> directions = new ArrayList<>();
		for (int i = 0; i < edges.length; i++) {
			if (!expandEdge[i])
				continue;
			if (edges[i].v1 != sourceVertex && edges[i].v2 != sourceVertex)
				continue;

			int other = edges[i].v1 == sourceVertex ? edges[i].v2 : edges[i].v1;
			Vec3 dir = verts[other].r.minus(verts[sourceVertex].r);
			double len = dir.length();
			if (len == 0)
				continue;
			dir.scale(1.0 / len);
			directions.add(dir);
		}
		return directions;
	}

	/**
	 * True when sourceVertex and candidate are the two ends of one run edge, which excludes the
	 * candidate.
	 */
	private static boolean isExpandedNeighbor(
			TriangleMesh.Edge[] edges,
			int sourceVertex,
			int candidate,
			boolean[] expandEdge) {
		for (int i = 0; i < edges.length; i++) {
			if (!expandEdge[i])
				continue;
			if ((edges[i].v1 == sourceVertex && edges[i].v2 == candidate)
					|| (edges[i].v2 == sourceVertex && edges[i].v1 == candidate))
				return true;
		}
		return false;
	}

	/**
	 * True when vertexIndex has a boundary edge, other than the one back to excludedVertex, whose
	 * unit direction has absolute cosine above 0.7 with any reference direction.
	 */
	private static boolean hasParallelOuterBoundary(
			TriangleMesh mesh,
			int vertexIndex,
			int excludedVertex,
			ArrayList<Vec3> referenceDirs) {
		TriangleMesh.Edge[] edges = mesh.getEdges();
		MeshVertex[] verts = mesh.getVertices();
		for (int i = 0; i < edges.length; i++) {
			if (edges[i].f2 != -1)
				continue;
			if (edges[i].v1 != vertexIndex && edges[i].v2 != vertexIndex)
				continue;

			int other = edges[i].v1 == vertexIndex ? edges[i].v2 : edges[i].v1;
			if (other == excludedVertex)
				continue;

			Vec3 dir = verts[other].r.minus(verts[vertexIndex].r);
			double len = dir.length();
			if (len == 0)
				continue;
			dir.scale(1.0 / len);
			for (int j = 0; j < referenceDirs.size(); j++) {
				if (Math.abs(dir.dot(referenceDirs.get(j))) > 0.7)
					return true;
			}
		}
		return false;
	}

	/**
	 * Orients the edge by the winding of its first face f1: the matching slot e1, e2 or e3 fixes
	 * start and end in face order and the remaining vertex as third; null if that face does not
	 * list the edge.
	 */
	private static OrientedEdge getOrientedEdge(TriangleMesh mesh, int edgeIndex) {
		OrientedEdge oe;
		int start, end, third;
		TriangleMesh.Face face = mesh.getFaces()[mesh.getEdges()[edgeIndex].f1];
		MeshVertex[] verts = mesh.getVertices();
		if (face.e1 == edgeIndex) {
			start = face.v1;
			end = face.v2;
			third = face.v3;
		} else if (face.e2 == edgeIndex) {
			start = face.v2;
			end = face.v3;
			third = face.v1;
		} else if (face.e3 == edgeIndex) {
			start = face.v3;
			end = face.v1;
			third = face.v2;
		} else
			return null;

		oe = new OrientedEdge(
				edgeIndex,
				mesh.getEdges()[edgeIndex].f1,
				start,
				end,
				third,
				verts[start].r,
				verts[end].r,
				verts[third].r);
		return oe;
	}

	/**
	 * A boundary edge read in its face's winding order, holding vertex indices and the positions
	 * read from the mesh when it was built.
	 */
	private static class OrientedEdge {
		int edgeIndex, faceIndex;
		int startIndex, endIndex, thirdIndex;
		Vec3 start, end, third;

		OrientedEdge(
				int edgeIndex,
				int faceIndex,
				int startIndex,
				int endIndex,
				int thirdIndex,
				Vec3 start,
				Vec3 end,
				Vec3 third) {
			this.edgeIndex = edgeIndex;
			this.faceIndex = faceIndex;
			this.startIndex = startIndex;
			this.endIndex = endIndex;
			this.thirdIndex = thirdIndex;
			this.start = start;
			this.end = end;
			this.third = third;
		}
	}
}
