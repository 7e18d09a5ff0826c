/*
 * Writes a circular, untapered cylinder as an exact solid and sends any other cylinder to the
 * triangle-mesh writer. The two end circles are each a closed edge on one vertex at x·r. The side
 * face's loop runs along the bottom circle, up the seam, back along the top circle and down the
 * seam. The two caps reuse the circle edges.
 */
package brinetro.translators.step.exporter;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cylinder;
import brinetro.object.ObjectInfo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes a round, untapered Cylinder as a MANIFOLD_SOLID_BREP: one CYLINDRICAL_SURFACE side face
 * (placed at the cylinder's centre, axis along its local Y) bounded by the two end circles and a
 * seam line, plus two planar caps. Elliptic cylinders and cones are written as tessellated shapes.
 */
class CylindricalSurfaceExporter {
	private CylindricalSurfaceExporter() {
	}

	static int writeCylinder(Cylinder cyl, ObjectInfo info, PrintWriter out, AtomicInteger entityId, int geoContextId) {
		// The radius is half the X diameter and h is the full Y height.
		double r = cyl.getX() / 2, h = cyl.getY();
		// The fallback returns writeMesh's result, a shell id or -1, instead of a solid id.
		if (cyl.getX() != cyl.getZ() || cyl.getRatio() != 1.0)
			return TessellatedShapeExporter.writeMesh(cyl.convertToTriangleMesh(0.01), info, out, entityId, geoContextId);
		STEPWriter w = new STEPWriter(out, entityId);
		CoordinateSystem cs = info.getCoords();
		Vec3 centre = cs.getOrigin(), axis = cs.getUpDirection(), x = cs.getXDirection();
		// The ends are centred on the origin along the up axis; h = 4 puts them at -2 and +2.
		Vec3 bottom = centre.minus(axis.times(h / 2)), top = centre.plus(axis.times(h / 2));
		return w.solid(info, "Cylinder", geoContextId, () -> {
			Vec3 pb = bottom.plus(x.times(r)), pt = top.plus(x.times(r));
			int vb = w.vertex(pb), vt = w.vertex(pt);
			int bottomCircle = w.circleEdge(vb, bottom, axis, x, r);
			int topCircle = w.circleEdge(vt, top, axis, x, r);
			int seam = w.lineEdge(vb, pb, vt, pt);
			int surface = w.add("CYLINDRICAL_SURFACE('',#" + w.placement(centre, axis, x) + "," + STEPWriter.num(r) + ")");
			List<Integer> side = Arrays.asList(w.orientedEdge(bottomCircle, true), w.orientedEdge(seam, true),
					w.orientedEdge(topCircle, false), w.orientedEdge(seam, false));
			List<Integer> faces = new ArrayList<>();
			faces.add(w.face(Arrays.asList(w.bound("FACE_OUTER_BOUND", side)), surface, true));
			// The bottom plane's normal is -axis, so it points out of the solid.
			int bottomPlane = w.add("PLANE('',#" + w.placement(bottom, axis.times(-1), x) + ")");
			// The circle runs counter-clockwise about +axis, so the bottom cap uses it reversed to
			// match its flipped normal.
			faces.add(w.face(Arrays.asList(w.bound("FACE_OUTER_BOUND", Arrays.asList(w.orientedEdge(bottomCircle, false)))), bottomPlane, true));
			int topPlane = w.add("PLANE('',#" + w.placement(top, axis, x) + ")");
			faces.add(w.face(Arrays.asList(w.bound("FACE_OUTER_BOUND", Arrays.asList(w.orientedEdge(topCircle, true)))), topPlane, true));
			return faces;
		});
	}
}
