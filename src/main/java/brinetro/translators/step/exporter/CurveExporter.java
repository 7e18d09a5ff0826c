package brinetro.translators.step.exporter;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes a curve (or tool path, attachment ...) as a GEOMETRICALLY_BOUNDED_WIREFRAME_SHAPE_REPRESENTATION:
 * a placement item with the object's coordinates and a GEOMETRIC_CURVE_SET holding a POLYLINE through
 * its local vertices (a closed curve repeats its first point). The object type and the smoothing
 * method go into the product description.
 */
class CurveExporter {
	private CurveExporter() {
	}

	static int writeCurve(Curve curve, ObjectInfo info, PrintWriter out, AtomicInteger entityId, int geoContextId) {
		Vec3[] v = curve.getVertexPositions();
		if (v == null || v.length < 2)
			return -1;
		STEPWriter w = new STEPWriter(out, entityId);
		String name = info.getName() == null ? "Curve" : info.getName();
		Map<String, String> attrs = new LinkedHashMap<>();
		attrs.put("ads_curve_smoothing", Integer.toString(curve.getSmoothingMethod()));
		STEPExporterUtils.writeProductDefinition(out, entityId, STEPWriter.esc(name), curve.getClass().getSimpleName(), attrs);
		int rep = entityId.getAndIncrement();
		CoordinateSystem cs = info.getCoords() == null ? new CoordinateSystem() : info.getCoords();
		int placement = w.placement(cs.getOrigin(), cs.getZDirection(), cs.getXDirection());
		List<Integer> pts = new ArrayList<>();
		for (Vec3 p : v)
			pts.add(w.point(p));
		if (curve.isClosed())
			pts.add(pts.get(0));
		int polyline = w.add("POLYLINE('" + STEPWriter.esc(name) + "'," + STEPWriter.refs(pts) + ")");
		int set = w.add("GEOMETRIC_CURVE_SET(''," + "(#" + polyline + "))");
		out.println("#" + rep + "=GEOMETRICALLY_BOUNDED_WIREFRAME_SHAPE_REPRESENTATION('" + STEPWriter.esc(name) + "',(#" + placement + ",#" + set + "),#" + geoContextId + ");");
		return set;
	}
}
