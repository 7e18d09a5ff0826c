package brinetro.translators.step.exporter;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes a round Sphere as a MANIFOLD_SOLID_BREP with one face on a SPHERICAL_SURFACE centred at
 * the sphere's world position, bounded by a VERTEX_LOOP at its pole.
 */
class SphericalSurfaceExporter {
	private SphericalSurfaceExporter() {
	}

	static int writeSphere(Sphere sphere, ObjectInfo info, PrintWriter out, AtomicInteger entityId, int geoContextId) {
		STEPWriter w = new STEPWriter(out, entityId);
		CoordinateSystem cs = info.getCoords();
		Vec3 centre = cs.getOrigin(), z = cs.getZDirection();
		double r = sphere.getWidth() / 2;
		return w.solid(info, "Sphere", geoContextId, () -> {
			int surface = w.add("SPHERICAL_SURFACE('',#" + w.placement(centre, z, cs.getXDirection()) + "," + STEPWriter.num(r) + ")");
			int pole = w.vertex(centre.plus(z.times(r)));
			int loop = w.add("VERTEX_LOOP('',#" + pole + ")");
			List<Integer> bounds = new ArrayList<>();
			bounds.add(w.add("FACE_BOUND('',#" + loop + ",.T.)"));
			List<Integer> faces = new ArrayList<>();
			faces.add(w.face(bounds, surface, true));
			return faces;
		});
	}
}
