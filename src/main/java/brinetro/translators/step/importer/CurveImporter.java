package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.STEPEntity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Turns a STEP curve item (LINE, POLYLINE, CIRCLE, ELLIPSE, TRIMMED_CURVE, B-spline) into a Curve whose
 * vertices are points on it in the representation's frame; the object keeps the given coordinates.
 * A polyline becomes an unsmoothed curve through its points (closed when it ends where it starts);
 * conics and B-splines are sampled into an interpolating curve.
 */
final class CurveImporter {
	private static final int SEGMENTS = 32;

	private CurveImporter() {
	}

	static boolean isSupportedCurveType(String type) {
		return "LINE".equals(type) || "POLYLINE".equals(type) || "CIRCLE".equals(type) || "ELLIPSE".equals(type)
				|| "TRIMMED_CURVE".equals(type) || "B_SPLINE_CURVE_WITH_KNOTS".equals(type) || "B_SPLINE_CURVE".equals(type)
				|| "BOUNDED_CURVE".equals(type);
	}

	/**
	 * start and end, when given, limit a line or conic to the part between those points; otherwise a
	 * line runs over its vector's length and a conic is the full loop.
	 */
	static ObjectInfo createObjectFromCurve(STEPEntity curve, Map<String, STEPEntity> entities, String name, Vec3 start, Vec3 end, CoordinateSystem coords) {
		if (curve == null)
			return null;
		List<Vec3> pts = new ArrayList<>();
		boolean polyline = false;
		switch (curve.getType()) {
			case "POLYLINE": {
				List<Object> refs = curve.getListParameter(1);
				for (Object r : refs == null ? List.of() : refs) {
					Vec3 p = r instanceof String ? STEPImporterUtils.extractCartesianPoint(entities.get((String) r)) : null;
					if (p != null)
						pts.add(p);
				}
				polyline = true;
				break;
			}
			case "LINE": {
				Vec3 p = ref(curve, 1, entities) == null ? null : STEPImporterUtils.extractCartesianPoint(ref(curve, 1, entities));
				Vec3 v = STEPImporterUtils.extractVector(ref(curve, 2, entities), entities);
				if (p == null || v == null)
					return null;
				pts.add(start != null ? start : p);
				pts.add(end != null ? end : p.plus(v));
				polyline = true;
				break;
			}
			case "CIRCLE":
			case "ELLIPSE":
				sampleConic(curve, entities, start, end, pts);
				break;
			case "TRIMMED_CURVE": {
				// TRIMMED_CURVE(name, basis, (trim1), (trim2), sense, preference): point trims are used,
				// parameter trims leave the basis curve whole.
				Vec3 t1 = trimPoint(curve.getParameter(2), entities), t2 = trimPoint(curve.getParameter(3), entities);
				if (".F.".equals(curve.getParameter(4))) {
					Vec3 t = t1;
					t1 = t2;
					t2 = t;
				}
				ObjectInfo basis = createObjectFromCurve(ref(curve, 1, entities), entities, name, t1, t2, coords);
				if (basis != null && ".F.".equals(curve.getParameter(4))) {
					Vec3[] v = ((Curve) basis.getObject()).getVertexPositions();
					pts.addAll(Arrays.asList(v));
					java.util.Collections.reverse(pts);
					polyline = ((Curve) basis.getObject()).getSmoothingMethod() == Curve.NO_SMOOTHING;
					break;
				}
				return basis;
			}
			default:
				pts.addAll(STEPImporterUtils.sampleBSplineCurve(curve, entities, SEGMENTS));
		}
		boolean closed = pts.size() > 3 && pts.get(0).distance(pts.get(pts.size() - 1)) < 1e-9;
		if (closed)
			pts.remove(pts.size() - 1);
		if (pts.size() < 2)
			return null;
		float[] smoothness = new float[pts.size()];
		Arrays.fill(smoothness, polyline ? 0f : 1f);
		Curve c = new Curve(pts.toArray(new Vec3[0]), smoothness, polyline ? Curve.NO_SMOOTHING : Curve.INTERPOLATING, closed);
		return new ObjectInfo(c, coords == null ? new CoordinateSystem() : coords.duplicate(), name);
	}

	private static STEPEntity ref(STEPEntity e, int i, Map<String, STEPEntity> entities) {
		Object r = e.getParameter(i);
		return r instanceof String ? entities.get((String) r) : null;
	}

	/** A trim select list holding a CARTESIAN_POINT reference gives that point. */
	private static Vec3 trimPoint(Object trim, Map<String, STEPEntity> entities) {
		if (!(trim instanceof List))
			return null;
		for (Object o : (List<?>) trim)
			if (o instanceof String && ((String) o).startsWith("#")) {
				Vec3 p = STEPImporterUtils.extractCartesianPoint(entities.get((String) o));
				if (p != null)
					return p;
			}
		return null;
	}

	/** CIRCLE(name, placement, r) / ELLIPSE(name, placement, r1, r2), counter-clockwise about the placement's z. */
	private static void sampleConic(STEPEntity conic, Map<String, STEPEntity> entities, Vec3 start, Vec3 end, List<Vec3> pts) {
		CoordinateSystem cs = STEPImporterUtils.extractCoordinateSystem(ref(conic, 1, entities), entities);
		double r1, r2;
		try {
			r1 = Double.parseDouble((String) conic.getParameter(2));
			r2 = "ELLIPSE".equals(conic.getType()) ? Double.parseDouble((String) conic.getParameter(3)) : r1;
		} catch (RuntimeException ex) {
			return;
		}
		Vec3 o = cs.getOrigin(), x = cs.getXDirection(), y = cs.getZDirection().cross(x);
		double a0 = 0, a1 = 2 * Math.PI;
		if (start != null && end != null) {
			a0 = angle(start, o, x, y, r1, r2);
			a1 = angle(end, o, x, y, r1, r2);
			if (a1 <= a0 + 1e-9)
				a1 += 2 * Math.PI;
		}
		int n = Math.max(2, (int) Math.ceil(SEGMENTS * (a1 - a0) / (2 * Math.PI)));
		for (int i = 0; i <= n; i++) {
			double a = a0 + (a1 - a0) * i / n;
			pts.add(o.plus(x.times(r1 * Math.cos(a))).plus(y.times(r2 * Math.sin(a))));
		}
	}

	private static double angle(Vec3 p, Vec3 o, Vec3 x, Vec3 y, double r1, double r2) {
		Vec3 d = p.minus(o);
		return Math.atan2(d.dot(y) / r2, d.dot(x) / r1);
	}
}
