package brinetro.translators.step.model;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.importer.STEPImporterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class SweptDiskSolid {
    private SweptDiskSolid() {}

    /**
     * Import a SWEPT_DISK_SOLID.
     *
     * Strategy: build a linear-perimeter ArcObject from a COMPOSITE_CURVE directrix composed of
     * TRIMMED_CURVE+{LINE|CIRCLE}.
     */
    public static ObjectInfo createObjectFromSweptDiskSolid(
            STEPEntity sweptDiskSolid,
            Map<String, STEPEntity> entities,
            String name,
            CoordinateSystem repCoords
    ) {
        if (sweptDiskSolid == null || entities == null) return null;
        if (!"SWEPT_DISK_SOLID".equals(sweptDiskSolid.getType())) return null;
        // A missing coordinate system is replaced so later toLocal calls always have one.
        if (repCoords == null) repCoords = new CoordinateSystem();

        final Parsed p = parseSweptDiskSolid(sweptDiskSolid, entities);
        if (p == null || p.directrix == null || p.radius <= 0) return null;

        List<Seg> segs = parseDirectrixSegments(p.directrix, entities, repCoords);
        if (segs == null || segs.isEmpty()) return null;

        ArcBuildResult built = buildArcObjectFromSegments(segs);
        // ArcObject needs at least two vertices to form a path.
        if (built == null || built.vertices.size() < 2) return null;

        // ArcObject: corner vertices, all fully smoothed.
        Vec3[] v = built.vertices.toArray(new Vec3[0]);
        float[] smooth = new float[v.length];
        for (int i = 0; i < smooth.length; i++) smooth[i] = 1.0f;

        ArcObject arc = new ArcObject(v, smooth, /*division*/ 2, /*closed*/ false);

        // Use tube diameter = 2*r, wall from inner radius if present.
        arc.setTubeDiameter(2.0 * p.radius);
        // The wall is used only when 0 < inner < radius. Example: radius 5 and inner 3 give
        // diameter 10 and wall 2. Otherwise the tube is solid.
        if (p.innerRadius != null && p.innerRadius > 0 && p.innerRadius < p.radius) {
            arc.setTubeWall(p.radius - p.innerRadius);
        } else {
            arc.setTubeWall(0.0);
        }

        // Ensure numeric bend radius if we detected any explicit arcs.
        // If none, keep ArcObject's default.
        if (built.bendRadius > 0) {
            arc.setBendRadius(built.bendRadius);
        }

        // Fallback when no minimum bend span is set.
        if (arc.getMinBendSpan() <= 0.0) {
            arc.setMinBendSpan(0.095);
        }

        return new ObjectInfo(arc, repCoords, name);
    }

    // ==================== Parsing ====================

    private static final class Parsed {
        STEPEntity directrix;
        double radius;
        Double innerRadius;
    }

    /**
     * Scans only String parameters. The first "#" reference is the directrix, the first real after
     * it is the radius, and the parameter right after the radius is the inner radius unless it is "$".
     */
    private static Parsed parseSweptDiskSolid(STEPEntity s, Map<String, STEPEntity> entities) {
        List<Object> params = s.getParameters();
        if (params == null || params.isEmpty()) return null;

        // Typical order: directrix, radius, optional inner_radius, startParam, endParam
        // Scan: first reference is the directrix, then the first real is the radius, the next is the inner radius.
        String directrixRef = null;
        Double radius = null;
        Double inner = null;
        boolean innerSeen = false;

        for (Object o : params) {
            if (!(o instanceof String)) continue;
            String str = ((String) o).trim();
            if (directrixRef == null && str.startsWith("#")) {
                directrixRef = str;
                continue;
            }
            if (directrixRef != null && radius == null) {
                Double v = tryParseReal(str);
                if (v != null) {
                    radius = v;
                    continue;
                }
            }
            if (directrixRef != null && radius != null && !innerSeen) {
                innerSeen = true;
                Double v = tryParseReal(str);
                if (v != null) {
                    inner = v;
                }
            }
        }

        if (directrixRef == null || radius == null || radius <= 0) return null;
        STEPEntity directrix = entities.get(directrixRef);
        if (directrix == null) return null;

        // Unwrap to the underlying curve if needed.
        directrix = STEPImporterUtils.resolveUnderlyingCurve(directrix, entities);

        Parsed out = new Parsed();
        out.directrix = directrix;
        out.radius = radius;
        out.innerRadius = inner;
        return out;
    }

    /**
     * Returns null for null, blank, "$" (the STEP unset marker) or non-numeric text.
     */
    private static Double tryParseReal(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty() || "$".equals(s)) return null;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    // ==================== Directrix segments ====================

    private enum SegType { LINE, ARC }

    /**
     * center, axis and radius are set only for ARC segments and stay null or 0 for LINE.
     */
    private static final class Seg {
        SegType type;
        Vec3 start;
        Vec3 end;
        // arc
        Vec3 center;
        Vec3 axis;
        double radius;
    }

    private static List<Seg> parseDirectrixSegments(STEPEntity directrix, Map<String, STEPEntity> entities, CoordinateSystem repCoords) {
        if (directrix == null) return null;
        String t = directrix.getType();
        if (!"COMPOSITE_CURVE".equals(t)) {
            // Only composite directrices are supported.
            return null;
        }

        // The segment list may be at parameter index 1 or 0, depending on whether a label precedes it.
        List<Object> segRefs = directrix.getListParameter(1);
        // If index 1 holds no "#" reference, index 0 is tried as the segment list.
        if (!looksLikeEntityRefList(segRefs)) segRefs = directrix.getListParameter(0);
        if (!looksLikeEntityRefList(segRefs)) return null;
        List<Seg> segs = new ArrayList<>();
        for (Object refObj : segRefs) {
            if (!(refObj instanceof String)) continue;
            STEPEntity segEnt = entities.get((String) refObj);
            if (segEnt == null) continue;

            // COMPOSITE_CURVE_SEGMENT(transition, same_sense, parent_curve)
            // indices: 0=transition, 1=same_sense, 2=parent
            Object parentRefObj = segEnt.getParameter(2);
            if (!(parentRefObj instanceof String)) continue;
            STEPEntity parent = entities.get((String) parentRefObj);
            if (parent == null) continue;

            // same_sense is under index 1
            boolean sameSense = true;
            Object ss = segEnt.getParameter(1);
            if (ss instanceof String) {
                sameSense = STEPImporterUtils.parseLogicalValue((String) ss);
            }

            Seg s = parseBoundedCurveAsSegment(parent, entities, repCoords);
            // One unsupported segment aborts the whole directrix. Non-string or unresolved
            // references above are only skipped.
            if (s == null) return null; // unsupported geometry for ArcObject-based import

            // A false same_sense swaps only the endpoints. Center and axis stay as parsed.
            if (!sameSense) {
                Vec3 tmp = s.start;
                s.start = s.end;
                s.end = tmp;
            }

            segs.add(s);
        }

        if (segs.isEmpty()) return null;
        // ArcObject expects an ordered polyline, so re-order segments by endpoint continuity
        // when they are not already chained.
        if (!isOrdered(segs)) {
            segs = orderByEndpointContinuity(segs);
            if (segs == null || segs.isEmpty()) return null;
        }
        return segs;
    }

    private static boolean looksLikeEntityRefList(List<Object> list) {
        if (list == null || list.isEmpty()) return false;
        for (Object o : list) {
            if (o instanceof String && ((String) o).trim().startsWith("#")) return true;
        }
        return false;
    }

    private static boolean isOrdered(List<Seg> segs) {
        for (int i = 1; i < segs.size(); i++) {
            if (segs.get(i-1).end.distance(segs.get(i).start) > 1e-4) return false;
        }
        return true;
    }

    /**
     * Snaps each coordinate to a 1e-6 grid so nearly equal endpoints share a map key, e.g.
     * 1.0000004 becomes "1.000000".
     */
    private static String key(Vec3 p) {
        final double EPS = 1e-6;
        return String.format("%.6f,%.6f,%.6f",
                Math.round(p.x/EPS)*EPS, Math.round(p.y/EPS)*EPS, Math.round(p.z/EPS)*EPS);
    }

    private static List<Seg> orderByEndpointContinuity(List<Seg> in) {
        if (in.size() <= 1) return in;
        Map<String, List<Integer>> endpoints = new HashMap<>();
        for (int i = 0; i < in.size(); i++) {
            endpoints.computeIfAbsent(key(in.get(i).start), k -> new ArrayList<>()).add(i);
            endpoints.computeIfAbsent(key(in.get(i).end), k -> new ArrayList<>()).add(i);
        }
        // choose an endpoint with degree 1 (end of polyline); fallback: start at 0
        int startIdx = 0;
        boolean startForward = true;
        for (int i = 0; i < in.size(); i++) {
            String ks = key(in.get(i).start);
            String ke = key(in.get(i).end);
            if (endpoints.get(ks).size() == 1) { startIdx = i; startForward = true; break; }
            if (endpoints.get(ke).size() == 1) { startIdx = i; startForward = false; break; }
        }

        List<Seg> out = new ArrayList<>();
        Set<Integer> used = new HashSet<>();
        // Segments are cloned so that reversing them leaves the input list untouched.
        Seg cur = cloneSeg(in.get(startIdx));
        if (!startForward) reverseSeg(cur);
        out.add(cur);
        used.add(startIdx);

        Vec3 end = cur.end;
        while (out.size() < in.size()) {
            int next = -1;
            boolean forward = true;
            for (int i = 0; i < in.size(); i++) {
                if (used.contains(i)) continue;
                Seg s = in.get(i);
                // Chaining uses a 1e-4 distance, not the 1e-6 keys, and tries a start match before
                // an end match.
                if (s.start.distance(end) < 1e-4) { next = i; forward = true; break; }
                if (s.end.distance(end) < 1e-4) { next = i; forward = false; break; }
            }
            if (next < 0) break;
            Seg ns = cloneSeg(in.get(next));
            if (!forward) reverseSeg(ns);
            out.add(ns);
            used.add(next);
            end = ns.end;
        }

        // A gap or a branch leaves segments unused. The method then returns null, and the whole
        // import fails.
        return (out.size() == in.size()) ? out : null;
    }

    private static Seg cloneSeg(Seg s) {
        Seg c = new Seg();
        c.type = s.type;
        c.start = new Vec3(s.start);
        c.end = new Vec3(s.end);
        c.center = (s.center != null) ? new Vec3(s.center) : null;
        c.axis = (s.axis != null) ? new Vec3(s.axis) : null;
        c.radius = s.radius;
        return c;
    }

    /**
     * Swaps endpoints only; center, axis and radius describe the same circle either way.
     */
    private static void reverseSeg(Seg s) {
        Vec3 tmp = s.start;
        s.start = s.end;
        s.end = tmp;
    }

    private static Seg parseBoundedCurveAsSegment(STEPEntity curve, Map<String, STEPEntity> entities, CoordinateSystem repCoords) {
        curve = STEPImporterUtils.resolveUnderlyingCurve(curve, entities);
        if (curve == null) return null;
        String t = curve.getType();

        // We only *accept* trimmed curves so we can extract deterministic endpoints.
        if ("TRIMMED_CURVE".equals(t)) {
            return parseTrimmedCurveAsSegment(curve, entities, repCoords);
        }
        return null;
    }

    private static final class TrimData {
        Vec3 point;      // world coordinates
        Double param;    // parameter trim value
    }

    /**
     * A "#" reference to anything other than CARTESIAN_POINT gives a TrimData with both fields
     * null. Like a numeric trim, the caller then rejects it.
     */
    private static TrimData parseTrimSelect(Object trimObj, Map<String, STEPEntity> entities) {
        // A trim is either a point reference or a numeric parameter, possibly wrapped in a list.
        Object first = trimObj;
        if (first instanceof List<?>) {
            List<?> lst = (List<?>) first;
            if (lst.isEmpty()) return null;
            first = lst.get(0);
        }
        if (!(first instanceof String)) return null;
        String s = ((String) first).trim();
        if (s.isEmpty() || "$".equals(s)) return null;

        TrimData out = new TrimData();
        if (s.startsWith("#")) {
            STEPEntity e = entities.get(s);
            if (e != null && "CARTESIAN_POINT".equals(e.getType())) {
                out.point = STEPImporterUtils.extractCartesianPoint(e);
            }
            return out;
        }
        // Numeric parameter trim.
        try {
            out.param = Double.parseDouble(s);
            return out;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static Seg parseTrimmedCurveAsSegment(STEPEntity trimmed, Map<String, STEPEntity> entities, CoordinateSystem repCoords) {
        // TRIMMED_CURVE parameters are 1 basis curve, 2 and 3 trims, and 4 sense_agreement.
        Object basisRefObj = trimmed.getParameter(1);
        if (!(basisRefObj instanceof String)) return null;
        STEPEntity basis = entities.get((String) basisRefObj);
        basis = STEPImporterUtils.resolveUnderlyingCurve(basis, entities);
        if (basis == null) return null;

        TrimData t1 = parseTrimSelect(trimmed.getParameter(2), entities);
        TrimData t2 = parseTrimSelect(trimmed.getParameter(3), entities);
        if (t1 == null || t2 == null) return null;

        Vec3 p1 = t1.point;
        Vec3 p2 = t2.point;
        // Only point trims are supported.
        if (p1 == null || p2 == null) return null;

        // Transform endpoints into local object coordinates using the repCoords
        p1 = repCoords.toLocal().times(new Vec3(p1));
        p2 = repCoords.toLocal().times(new Vec3(p2));

        boolean senseAgreement = true;
        Object sa = trimmed.getParameter(4);
        if (sa instanceof String) {
            senseAgreement = STEPImporterUtils.parseLogicalValue((String) sa);
        }
        // With sense_agreement false, the segment runs from trim 2 to trim 1.
        if (!senseAgreement) {
            Vec3 tmp = p1;
            p1 = p2;
            p2 = tmp;
        }

        // For LINE the basis geometry is not read; the segment is the chord between the trim
        // points.
        if ("LINE".equals(basis.getType())) {
            Seg s = new Seg();
            s.type = SegType.LINE;
            s.start = p1;
            s.end = p2;
            return s;
        }

        if ("CIRCLE".equals(basis.getType())) {
            // CIRCLE parameters are 1 position and 2 radius.
            Object posRefObj = basis.getParameter(1);
            if (!(posRefObj instanceof String)) return null;
            STEPEntity posEnt = entities.get((String) posRefObj);

            // Keep circle + derived trim points in the same coordinate space.
            CoordinateSystem csWorld = STEPImporterUtils.extractCoordinateSystem(posEnt, entities);

            Vec3 centerW = csWorld.getOrigin();
            Vec3 axisW = csWorld.getZDirection(); // circle normal
            Vec3 center = repCoords.toLocal().times(new Vec3(centerW));
            // timesDirection is used for the normal so it is not shifted by the origin
            // translation.
            Vec3 axis = repCoords.toLocal().timesDirection(new Vec3(axisW)).getNormal();
            // The sign of the radius is dropped. A non-numeric value throws NumberFormatException
            // out of the import instead of returning null.
            double r = Math.abs(Double.parseDouble(String.valueOf(basis.getParameter(2))));

            Seg s = new Seg();
            s.type = SegType.ARC;
            s.start = p1;
            s.end = p2;
            s.center = center;
            s.axis = axis;
            s.radius = r;
            return s;
        }

        return null;
    }

    // ==================== ArcObject vertex reconstruction ====================

    private static final class ArcBuildResult {
        /**
         * -1 marks that no ARC segment was found.
         */
        List<Vec3> vertices = new ArrayList<Vec3>();
        double bendRadius = -1;
    }

    /**
     * The vertex list is the first start point, one tangent-line corner per ARC, then the last end
     * point. A joint between two LINE segments adds that joint point. Example: line, arc, line
     * gives start, corner, end.
     */
    private static ArcBuildResult buildArcObjectFromSegments(List<Seg> segs) {
        if (segs == null || segs.isEmpty()) return null;
        ArcBuildResult out = new ArcBuildResult();
        out.vertices.add(new Vec3(segs.get(0).start));

        // Determine bend radius from first ARC segment.
        for (Seg s : segs) {
            if (s.type == SegType.ARC) {
                out.bendRadius = s.radius;
                break;
            }
        }

        // Reconstruct a corner vertex for each arc segment (ArcObject input is polyline corners).
        for (int i = 0; i < segs.size(); i++) {
            Seg s = segs.get(i);
            if (s.type != SegType.ARC) {
                if (i + 1 < segs.size() && segs.get(i + 1).type == SegType.LINE
                        && out.vertices.get(out.vertices.size() - 1).distance(s.end) > 1e-6) {
                    out.vertices.add(new Vec3(s.end));
                }
                continue;
            }

            // When a neighbouring LINE segment exists, its direction is used instead of the arc's
            // own tangent.
            Vec3 t0 = tangentAtStart(segs, i);
            Vec3 t1 = tangentAtEnd(segs, i);
            if (t0 == null || t1 == null) return null;

            Vec3 corner = intersectLinesClosestMidpoint(s.start, t0, s.end, t1);

            // Skip missing corners and avoid duplicates
            if (corner != null && (out.vertices.isEmpty() || out.vertices.get(out.vertices.size() - 1).distance(corner) > 1e-6)) {
                out.vertices.add(corner);
            }
        }

        // Append final segment end to complete polyline.
        Vec3 end = segs.get(segs.size() - 1).end;
        // The list is never empty here because the first start point was added above.
        if (out.vertices.get(out.vertices.size() - 1).distance(end) > 1e-6) {
            out.vertices.add(new Vec3(end));
        }

        return out;
    }

    /**
     * Returns null for near-zero length segments so callers can fall back to another tangent.
     */
    private static Vec3 dir(Vec3 a, Vec3 b) {
        Vec3 d = b.minus(a);
        double l = d.length();
        if (l < 1e-9) return null;
        return d.times(1.0 / l);
    }

    private static Vec3 tangentAtStart(List<Seg> segs, int arcIndex) {
        if (arcIndex > 0 && segs.get(arcIndex - 1).type == SegType.LINE) {
            Seg prev = segs.get(arcIndex - 1);
            Vec3 d = dir(prev.start, prev.end);
            if (d != null) return d;
        }
        // No previous chord to use: use local closed-form for arc at parameter=start.
        Seg arc = segs.get(arcIndex);
        Vec3 r = arc.start.minus(arc.center);
        // axis × radius-vector lies in the circle plane and is perpendicular to the radius. This
        // is reached at the ends of the chain and next to other arcs.
        Vec3 t = arc.axis.cross(r);
        if (t.length() < 1e-9) return null;
        return t.getNormal();
    }

    private static Vec3 tangentAtEnd(List<Seg> segs, int arcIndex) {
        if (arcIndex + 1 < segs.size() && segs.get(arcIndex + 1).type == SegType.LINE) {
            Seg next = segs.get(arcIndex + 1);
            Vec3 d = dir(next.start, next.end);
            if (d != null) return d;
        }
        // No next chord: use local closed-form for arc at parameter=end.
        Seg arc = segs.get(arcIndex);
        Vec3 r = arc.end.minus(arc.center);
        Vec3 t = arc.axis.cross(r);
        if (t.length() < 1e-9) return null;
        return t.getNormal();
    }

    // Approximate intersection of two skew lines: returns midpoint of closest points.
    private static Vec3 intersectLinesClosestMidpoint(Vec3 p1, Vec3 d1, Vec3 p2, Vec3 d2) {
        Vec3 u = d1.getNormal();
        Vec3 v = d2.getNormal();

        Vec3 w0 = p1.minus(p2);
        double a = u.dot(u);
        double b = u.dot(v);
        double c = v.dot(v);
        double d = u.dot(w0);
        double e = v.dot(w0);
        double denom = a * c - b * b;

        // A threshold of 1e-12 on sin² means lines within about 1e-6 radians of parallel give no
        // corner, and the caller then skips that vertex.
        if (Math.abs(denom) < 1e-12) {
            // nearly parallel: no usable intersection
            return null;
        }

        // s and t may be negative, so the sign of a tangent never changes the corner; only its
        // line matters.
        double s = (b * e - c * d) / denom;
        double t = (a * e - b * d) / denom;
        Vec3 c1 = p1.plus(u.times(s));
        Vec3 c2 = p2.plus(v.times(t));
        return c1.plus(c2).times(0.5);
    }
}
