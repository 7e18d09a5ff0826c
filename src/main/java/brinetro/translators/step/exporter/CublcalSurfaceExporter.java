/*
 * Writes a box as an exact solid: the eight world-space corners come from the object's local
 * half-sizes, and the solid callback writes one vertex per corner. Each face's loop reuses the
 * edges already written for neighbouring faces through a map, so all twelve edges are written
 * once.
 */
package brinetro.translators.step.exporter;

import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.ObjectInfo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes a Cube as a MANIFOLD_SOLID_BREP of six planar faces, each bounded by a FACE_BOUND loop of
 * four line edges between the eight world-space corners.
 */
class CublcalSurfaceExporter {
	/** Corner indices of each face, counter-clockwise seen from outside (corner bit 0 = +x, 1 = +y, 2 = +z). */
	private static final int[][] FACES = {{0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}};

	private CublcalSurfaceExporter() {
	}

	static int writeCube(Cube cube, ObjectInfo info, PrintWriter out, AtomicInteger entityId, int geoContextId) {
		STEPWriter w = new STEPWriter(out, entityId);
		Mat4 toWorld = info.getCoords().fromLocal();
		double hx = cube.getWidth() / 2, hy = cube.getHeight() / 2, hz = cube.getDepth() / 2;
		Vec3[] p = new Vec3[8];
		for (int i = 0; i < 8; i++)
			p[i] = toWorld.times(new Vec3((i & 1) != 0 ? hx : -hx, (i & 2) != 0 ? hy : -hy, (i & 4) != 0 ? hz : -hz));
		return w.solid(info, "Cube", geoContextId, () -> {
			int[] v = new int[8];
			for (int i = 0; i < 8; i++)
				v[i] = w.vertex(p[i]);
			Map<Integer, Integer> edges = new HashMap<>();
			List<Integer> faces = new ArrayList<>();
			for (int[] f : FACES) {
				List<Integer> loop = new ArrayList<>();
				for (int k = 0; k < 4; k++) {
					int a = f[k], b = f[(k + 1) % 4], lo = Math.min(a, b), hi = Math.max(a, b);
					// lo * 8 + hi is unique for corners 0 to 7; corners 2 and 6 give 22. Each edge
					// runs from its lower to its higher corner.
					Integer e = edges.get(lo * 8 + hi);
					if (e == null) {
						e = w.lineEdge(v[lo], p[lo], v[hi], p[hi]);
						edges.put(lo * 8 + hi, e);
					}
					// A face whose loop goes from the higher corner to the lower one uses the
					// shared edge reversed.
					loop.add(w.orientedEdge(e, a == lo));
				}
				// f[0] and f[2] are opposite corners of the face, so their midpoint is the face's
				// centre.
				Vec3 centre = p[f[0]].plus(p[f[2]]).times(0.5);
				// For face {0, 4, 6, 2} this is (0, 0, 2hz) × (0, 2hy, 0) = (-4hy·hz, 0, 0),
				// pointing out of the -x side.
				Vec3 normal = p[f[1]].minus(p[f[0]]).cross(p[f[3]].minus(p[f[0]]));
				int plane = w.add("PLANE('',#" + w.placement(centre, normal, p[f[1]].minus(p[f[0]])) + ")");
				List<Integer> bounds = new ArrayList<>();
				bounds.add(w.bound("FACE_BOUND", loop));
				faces.add(w.face(bounds, plane, true));
			}
			return faces;
		});
	}
}
