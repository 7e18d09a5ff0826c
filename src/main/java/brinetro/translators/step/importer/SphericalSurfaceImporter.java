package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;
import brinetro.object.TriangleMesh;
import brinetro.translators.step.model.STEPEntity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a face on a SPHERICAL_SURFACE(name, position, radius) into an object: a Sphere placed at the
 * centre when the face covers the whole sphere (its bounds are only vertex loops or seam edges, which
 * a loop runs along twice), otherwise a triangle mesh of the sphere in world coordinates, which the
 * callers clip to the face loops.
 */
final class SphericalSurfaceImporter {
	private static final int U_STEPS = 48;
	private static final int V_STEPS = 24;

	private SphericalSurfaceImporter() {
	}

	static ObjectInfo handleSphericalSurface(STEPEntity faceEntity, STEPEntity surfaceEntity, Map<String, STEPEntity> entities, String name) {
		if (surfaceEntity == null || !"SPHERICAL_SURFACE".equals(surfaceEntity.getType()))
			return null;
		Object posRef = surfaceEntity.getParameter(1);
		Object radius = surfaceEntity.getParameter(2);
		if (!(posRef instanceof String) || !(radius instanceof String))
			return null;
		CoordinateSystem cs = STEPImporterUtils.extractCoordinateSystem(entities.get((String) posRef), entities);
		double r;
		try {
			r = Double.parseDouble((String) radius);
		} catch (NumberFormatException ex) {
			return null;
		}
		if (r <= 0)
			return null;
		if (coversWholeSphere(faceEntity, entities))
			return new ObjectInfo(new Sphere(r, r, r), cs, name);

		// Latitude rings from pole to pole, the poles shared by their ring of triangles.
		List<Vec3> verts = new ArrayList<>();
		List<int[]> faces = new ArrayList<>();
		verts.add(cs.fromLocal().times(new Vec3(0, 0, -r)));
		for (int j = 1; j < V_STEPS; j++) {
			double v = Math.PI * j / V_STEPS - Math.PI / 2;
			for (int i = 0; i < U_STEPS; i++) {
				double u = 2 * Math.PI * i / U_STEPS;
				verts.add(cs.fromLocal().times(new Vec3(r * Math.cos(v) * Math.cos(u), r * Math.cos(v) * Math.sin(u), r * Math.sin(v))));
			}
		}
		verts.add(cs.fromLocal().times(new Vec3(0, 0, r)));
		int top = verts.size() - 1;
		for (int i = 0; i < U_STEPS; i++) {
			int n = (i + 1) % U_STEPS;
			faces.add(new int[] {0, 1 + n, 1 + i});
			for (int j = 0; j < V_STEPS - 2; j++) {
				int a = 1 + j * U_STEPS + i, b = 1 + j * U_STEPS + n;
				faces.add(new int[] {a, b, b + U_STEPS});
				faces.add(new int[] {a, b + U_STEPS, a + U_STEPS});
			}
			int last = 1 + (V_STEPS - 2) * U_STEPS;
			faces.add(new int[] {last + i, last + n, top});
		}
		TriangleMesh mesh = new TriangleMesh(verts.toArray(new Vec3[0]), faces.toArray(new int[0][]));
		return new ObjectInfo(mesh, new CoordinateSystem(), name);
	}

	/** True when no bound of the face cuts the sphere: every edge of its edge loops is used twice. */
	private static boolean coversWholeSphere(STEPEntity faceEntity, Map<String, STEPEntity> entities) {
		List<Object> bounds = faceEntity == null ? null : faceEntity.getListParameter(1);
		if (bounds == null)
			return true;
		for (Object b : bounds) {
			STEPEntity bound = b instanceof String ? entities.get((String) b) : null;
			STEPEntity loop = bound != null && bound.getParameter(1) instanceof String ? entities.get((String) bound.getParameter(1)) : null;
			if (loop == null || !"EDGE_LOOP".equals(loop.getType()))
				continue;
			Map<Object, Integer> uses = new HashMap<>();
			List<Object> edges = loop.getListParameter(1);
			for (Object e : edges == null ? List.of() : edges) {
				STEPEntity oriented = e instanceof String ? entities.get((String) e) : null;
				Object curve = oriented == null ? e : oriented.getParameter(3);
				uses.merge(curve, 1, Integer::sum);
			}
			for (int n : uses.values())
				if (n % 2 != 0)
					return false;
		}
		return true;
	}
}
