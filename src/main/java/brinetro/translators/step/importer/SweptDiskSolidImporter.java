/*
 * Converts a STEP SWEPT_DISK_SOLID into one ArcObject tube. The solid's entity parameters supply a
 * directrix reference and radii. The directrix curve is reduced to a control polygon of
 * world-space vertices, which are then moved into the representation's local frame. Polylines give
 * their points directly. Circular arcs give start, tangent-intersection corner and end. Composite
 * curves are parsed segment by segment, chained end to end, and flattened into one vertex list
 * with a single bend radius. Trimmed-curve endpoints come either from Cartesian points or from
 * trim parameters evaluated on the basis curve. Every method is static; intermediate results
 * travel in small private holder classes.
 */
package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Imports STEP SWEPT_DISK_SOLID geometry as a single parametric ArcObject.
 *
 * Supported directrix types: CIRCLE / POLYLINE / TRIMMED_CURVE (circle basis) / COMPOSITE_CURVE.
 *
 * For circle arcs, the arc is represented by its start point, the intersection of the
 * tangent lines at both ends (the bend corner) and its end point; the arc radius becomes
 * the ArcObject bend radius.
 */
public final class SweptDiskSolidImporter {

    private SweptDiskSolidImporter() {}

    // --- STEP entity type constants ---
    private static final String SWEPT_DISK_SOLID = "SWEPT_DISK_SOLID";
    /**
     * Type names are compared with String.equals against STEPEntity.getType(), so they must match
     * the uppercase spelling stored by the parser exactly.
     */
    private static final String COMPOSITE_CURVE = "COMPOSITE_CURVE";
    private static final String COMPOSITE_CURVE_SEGMENT = "COMPOSITE_CURVE_SEGMENT";
    private static final String TRIMMED_CURVE = "TRIMMED_CURVE";
    private static final String CIRCLE = "CIRCLE";
    private static final String ELLIPSE = "ELLIPSE";
    private static final String LINE = "LINE";
    private static final String CARTESIAN_POINT = "CARTESIAN_POINT";
    private static final String POLYLINE = "POLYLINE";

    // Numeric epsilons
    private static final double EPS = 1e-8;
    /**
     * Serves both as the closed-loop distance threshold and as the grid size used by key() when
     * rounding endpoints for segment adjacency.
     */
    private static final double KEY_EPS = 1e-6;

    // Bend radius comparison tolerance (relative)
    private static final double BEND_RADIUS_REL_TOL = 1e-4;

    /**
     * Main entry point.
     * Returns ObjectInfo for a single ArcObject representing the whole swept disk solid.
     */
    public static ObjectInfo createObjectFromSweptDiskSolid(
            STEPEntity sweptDiskSolid,
            Map<String, STEPEntity> entities,
            String name,
            CoordinateSystem repCoords
    ) {
        // Any missing input or wrong entity type yields null rather than an exception, so callers
        // must handle a null ObjectInfo.
        if (sweptDiskSolid == null || entities == null) return null;
        if (!SWEPT_DISK_SOLID.equals(sweptDiskSolid.getType())) return null;

        ParsedSweptDiskSolid p = parseSweptDiskSolid(sweptDiskSolid, entities);
        // A zero or negative disk radius is already rejected inside parseSweptDiskSolid, so the
        // radius check here only repeats that guard.
        if (p == null || p.directrix == null || p.diskRadius <= 0.0) return null;

        // The start and end parameters reach only the plain CIRCLE branch; composite, trimmed and
        // polyline directrices take their extent from their own entities.
        ArcPath path = buildArcPathFromDirectrix(p.directrix, p.startParam, p.endParam, entities);
        if (path == null || path.vertices.size() < 2) return null;

        // Without a representation frame, a default CoordinateSystem is used, and the same frame
        // is stored in the returned ObjectInfo, so the local vertices and the object placement
        // stay consistent.
        CoordinateSystem objectCoords = (repCoords != null) ? repCoords : new CoordinateSystem();

        // Transform vertices into local coords
        Vec3[] v = path.vertices.toArray(new Vec3[0]);
        for (int i = 0; i < v.length; i++) {
            // Each world point is mapped through the frame's toLocal() matrix, overwriting the
            // array copy; path.vertices itself is left holding world coordinates.
            v[i] = objectCoords.toLocal().times(v[i]);
        }

        // Smooth factors: 1.0 for all vertices.
        float[] smooth = new float[v.length];
        for (int i = 0; i < smooth.length; i++) smooth[i] = 1.0f;

        boolean closed = path.isClosed;

        // Smoothing method 2 is passed to ArcObject together with a smoothness of 1.0 for every
        // vertex.
        int smoothingMethod = 2;
        ArcObject arc = new ArcObject(v, smooth, smoothingMethod, closed);

        // Tube diameter = 2 * diskRadius
        arc.setTubeDiameter(2.0 * p.diskRadius);

        // If STEP provides an inner radius, map to hollow tube wall thickness (best-effort)
        if (p.innerRadius != null && p.innerRadius > 0.0 && p.innerRadius < p.diskRadius) {
            // Wall thickness is the outer radius minus the inner radius, for example 5.0 and 4.0
            // give 1.0; an inner radius that is absent, zero or at least the outer radius gives a
            // solid tube with wall 0.
            arc.setTubeWall(p.diskRadius - p.innerRadius);
        } else {
            arc.setTubeWall(0.0);
        }

        // Default minimum bend span if none is set
        if (arc.getMinBendSpan() <= 0.0) {
            // Applied only when the freshly built ArcObject reports a non-positive minimum bend
            // span.
            arc.setMinBendSpan(0.095);
        }

        // Single bend radius for the whole path.
        if (path.bendRadius > 0.0) {
            // Polyline paths keep bendRadius at -1, so this branch leaves the ArcObject's own bend
            // radius untouched for them.
            arc.setBendRadius(path.bendRadius);
        }

        STEPImportLogger.log("SweptDiskSolidImporter",
                "imported SWEPT_DISK_SOLID %s directrix=%s diskR=%.6f innerR=%s bendR=%.6f verts=%d",
                sweptDiskSolid.getId(),
                p.directrix.getId(),
                p.diskRadius,
                (p.innerRadius == null) ? "n/a" : String.valueOf(p.innerRadius),
                path.bendRadius,
                v.length);

        return new ObjectInfo(arc, objectCoords, name);
    }

    // ========================================================================
    // SWEPT_DISK_SOLID parsing
    // ========================================================================

    private static class ParsedSweptDiskSolid {
        /**
         * Already passed through resolveUnderlyingCurve, so this is the curve entity itself rather
         * than a wrapper.
         */
        STEPEntity directrix;
        double diskRadius;
        /**
         * Null when the parameter is absent, "$" or not numeric; a present value is used only if
         * it lies strictly between 0 and diskRadius.
         */
        Double innerRadius;  // may be null
        /**
         * Raw curve parameters, converted to radians later by toAngleRadians; consulted only for a
         * CIRCLE directrix.
         */
        Double startParam;   // may be null
        Double endParam;     // may be null
    }

    /**
     * Positions are relative to the first '#' reference rather than absolute, so a leading name
     * string or other non-reference values before the directrix do not shift radius, inner radius,
     * start and end.
     */
    private static ParsedSweptDiskSolid parseSweptDiskSolid(STEPEntity s, Map<String, STEPEntity> entities) {
        List<Object> params = s.getParameters();
        if (params == null || params.isEmpty()) return null;

        // Directrix is the first '#id' reference
        int directrixIdx = -1;
        for (int i = 0; i < params.size(); i++) {
            Object o = params.get(i);
            // Only the trimmed copy is tested; the lookup below uses the stored string as is.
            if (o instanceof String && ((String) o).trim().startsWith("#")) {
                directrixIdx = i;
                break;
            }
        }
        if (directrixIdx < 0) return null;

        String directrixRef = (String) params.get(directrixIdx);
        STEPEntity directrixEnt = entities.get(directrixRef);
        if (directrixEnt == null) return null;
        directrixEnt = STEPImporterUtils.resolveUnderlyingCurve(directrixEnt, entities);

        // After directrix, require at least: Radius (numeric)
        Double radius = tryParseReal(params, directrixIdx + 1);
        // The outer radius is the only mandatory number; failing it aborts the whole import.
        if (radius == null || radius <= 0.0) return null;

        Double inner = tryParseReal(params, directrixIdx + 2);
        Double sp = tryParseReal(params, directrixIdx + 3);
        Double ep = tryParseReal(params, directrixIdx + 4);

        ParsedSweptDiskSolid out = new ParsedSweptDiskSolid();
        out.directrix = directrixEnt;
        out.diskRadius = radius;
        out.innerRadius = inner;
        out.startParam = sp;
        out.endParam = ep;
        return out;
    }

    /**
     * Returns null for an index past the list, a null or "$" entry, or text that is neither a
     * plain number nor PARAMETER_VALUE(x); Numbers are widened directly. Example:
     * "PARAMETER_VALUE( 2.5 )" fails the first parse, then the text between the parentheses gives
     * 2.5.
     */
    private static Double tryParseReal(List<Object> params, int idx) {
        if (idx < 0 || idx >= params.size()) return null;
        Object o = params.get(idx);
        if (o == null) return null;

        if (o instanceof String) {
            String s = ((String) o).trim();
            if (s.isEmpty() || "$".equals(s)) return null;

            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException ignore) {
                // If not parseable, accept only if it looks like PARAMETER_VALUE(...)
                if (s.startsWith("PARAMETER_VALUE(") && s.endsWith(")")) {
                    try {
                        String v = s.substring(s.indexOf('(') + 1, s.length() - 1);
                        return Double.parseDouble(v.trim());
                    } catch (Exception ignore2) {
                        return null;
                    }
                }
                return null;
            }
        }
        if (o instanceof Number) return ((Number) o).doubleValue();
        return null;
    }

    // ========================================================================
    // Directrix -> Path builder
    // ========================================================================

    private static class ArcPath {
        /**
         * World-space control points in path order; for closed loops the repeated last point is
         * removed by the composite builder.
         */
        List<Vec3> vertices = new ArrayList<Vec3>();
        /**
         * Stays -1 when the directrix contains no circular arc.
         */
        double bendRadius = -1.0;
        boolean isClosed = false;
    }

    /**
     * Dispatches on the resolved curve type; each builder returns null on failure, which the
     * caller turns into a null import.
     */
    private static ArcPath buildArcPathFromDirectrix(STEPEntity directrix, Double startParam, Double endParam, Map<String, STEPEntity> entities) {
        if (directrix == null) return null;

        // Resolve wrapper entities to the underlying curve
        directrix = STEPImporterUtils.resolveUnderlyingCurve(directrix, entities);
        String t = directrix.getType();

        if (COMPOSITE_CURVE.equals(t)) {
            return buildFromCompositeCurve(directrix, entities);
        }

        if (TRIMMED_CURVE.equals(t)) {
            return buildFromTrimmedCurve(directrix, entities);
        }

        if (CIRCLE.equals(t)) {
            return buildFromCircleDirectrix(directrix, startParam, endParam, entities);
        }

        if (POLYLINE.equals(t)) {
            return buildFromPolyline(directrix, entities);
        }

        // Other curve types are not supported.
        STEPImportLogger.log("SweptDiskSolidImporter",
                "directrix %s type %s not supported for ArcObject param import",
                directrix.getId(), t);
        return null;
    }

    // ------------------------------------------------------------------------
    // POLYLINE
    // ------------------------------------------------------------------------

    private static ArcPath buildFromPolyline(STEPEntity poly, Map<String, STEPEntity> entities) {
        // POLYLINE('name', (#pt1,#pt2,...))
        List<Object> pts = poly.getListParameter(0);
        // Parameter 0 is tried first and parameter 1 as a fallback, so the list is found whether
        // or not the name string was kept as parameter 0.
        if (pts == null || pts.isEmpty()) {
            pts = poly.getListParameter(1);
        }
        if (pts == null || pts.size() < 2) return null;

        ArcPath out = new ArcPath();
        for (Object refObj : pts) {
            // Non-reference entries and references whose point cannot be extracted are skipped
            // silently, so the vertex count can be smaller than the list size.
            if (!(refObj instanceof String)) continue;
            STEPEntity pEnt = entities.get((String) refObj);
            Vec3 p = STEPImporterUtils.extractCartesianPoint(pEnt);
            if (p != null) out.vertices.add(p);
        }

        out.isClosed = isClosedLoop(out.vertices);
        // Skipped points can leave fewer than two usable vertices even though the list passed the
        // size check.
        return out.vertices.size() >= 2 ? out : null;
    }

    // ------------------------------------------------------------------------
    // CIRCLE (start, tangent corner, end)
    // ------------------------------------------------------------------------

    private static ArcPath buildFromCircleDirectrix(STEPEntity circle, Double startParam, Double endParam, Map<String, STEPEntity> entities) {
        // Quarter-circle example with r = 1, params 0 and 90: toAngleRadians keeps 0 and converts
        // 90 to pi/2, giving start (1,0), end (0,1) and a corner at (1,1) in the circle plane.
        CircleArc arc = buildCircleArcFromCircle(circle, startParam, endParam, entities);
        if (arc == null) return null;

        Vec3 corner = intersectTangents(arc);
        // With no parameters the angles are 0 and 2 pi; start and end then coincide and the
        // tangents are parallel, so no corner is found and null is returned. The same happens for
        // any half circle.
        if (corner == null) return null;

        ArcPath out = new ArcPath();
        out.vertices.add(arc.start);
        out.vertices.add(corner);
        out.vertices.add(arc.end);
        out.bendRadius = arc.radius;
        out.isClosed = isClosedLoop(out.vertices);
        return out;
    }

    // ------------------------------------------------------------------------
    // TRIMMED_CURVE (circle basis only)
    // ------------------------------------------------------------------------

    private static ArcPath buildFromTrimmedCurve(STEPEntity trimmed, Map<String, STEPEntity> entities) {
        // The trim points decide the arc extent here; the solid's own start and end parameters are
        // not consulted.
        TrimmedCurveEnds ends = getTrimmedCurveEndpoints(trimmed, entities);
        if (ends == null) return null;

        // If arc-based, build ArcPath with corner vertices
        if (ends.circleArc != null) {
            // Uses the arc's stored angles for the tangent directions, so those angles must match
            // the start and end points for the corner to lie on both tangents.
            Vec3 corner = intersectTangents(ends.circleArc);
            if (corner == null) return null;

            ArcPath out = new ArcPath();
            out.vertices.add(ends.circleArc.start);
            out.vertices.add(corner);
            out.vertices.add(ends.circleArc.end);
            out.bendRadius = ends.circleArc.radius;
            out.isClosed = isClosedLoop(out.vertices);
            return out;
        }

        // Non-circle trimmed curves are not supported here
        return null;
    }

    // ------------------------------------------------------------------------
    // COMPOSITE_CURVE (start, tangent corner of each circle arc, end)
    // ------------------------------------------------------------------------

    private static ArcPath buildFromCompositeCurve(STEPEntity composite, Map<String, STEPEntity> entities) {
        // COMPOSITE_CURVE('name', (#seg1, #seg2, ...), $ )
        List<Object> segRefs = composite.getListParameter(0);
        // Same parameter 0 then parameter 1 fallback as for POLYLINE.
        if (segRefs == null || segRefs.isEmpty()) {
            segRefs = composite.getListParameter(1);
        }
        if (segRefs == null || segRefs.isEmpty()) return null;

        // First pass: collect segments with resolved endpoints/arc params
        List<DirectrixSegment> segments = new ArrayList<DirectrixSegment>();
        for (Object refObj : segRefs) {
            if (!(refObj instanceof String)) continue;

            STEPEntity segEnt = entities.get((String) refObj);
            // Dangling references and unsupported segments are dropped without logging, so the
            // resulting path may cover only part of the composite curve.
            if (segEnt == null) continue;

            DirectrixSegment seg = parseCompositeCurveSegment(segEnt, entities);
            if (seg != null) {
                segments.add(seg);
            }
        }
        if (segments.size() < 1) return null;

        // Build ordered continuous segments (by endpoint keys when available)
        List<DirectrixSegment> ordered = orderSegmentsByEndpointContinuity(segments);
        // Ordering may stop early at a gap, in which case only the segments reachable from the
        // chosen start are used.
        if (ordered == null || ordered.isEmpty()) return null;

        // Build ArcPath from the path start, the tangent corner of each circle arc, and the path end
        ArcPath out = new ArcPath();

        // The path start and end are taken from the first and last segments after ordering and
        // reversal, so they match the direction actually walked.
        Vec3 start = ordered.get(0).start;
        Vec3 end = ordered.get(ordered.size() - 1).end;
        out.vertices.add(start);

        List<Double> bendRadii = new ArrayList<Double>();

        // Circle arcs add their tangent corner; a line segment adds the corner where it meets a
        // preceding line segment, plus its interior polyline points. Example: line, arc, line
        // gives 3 vertices: the path start, the arc corner and the path end.
        DirectrixSegment prev = null;
        for (DirectrixSegment s : ordered) {
            if (s.type == DirectrixSegment.Type.LINE) {
                // A first LINE segment adds nothing of its own here, because its start is already
                // the path start; only a joint between two consecutive lines becomes a vertex.
                // Example: two lines P to Q and Q to R give P, Q, R.
                if (prev != null && prev.type == DirectrixSegment.Type.LINE
                        && out.vertices.get(out.vertices.size() - 1).distance(s.start) > 1e-5) {
                    out.vertices.add(s.start);
                }
                for (Vec3 ip : s.interior) {
                    // Points within 1e-5 of the previous vertex are skipped so that coincident
                    // joints do not produce zero-length edges.
                    if (out.vertices.get(out.vertices.size() - 1).distance(ip) > 1e-5) {
                        out.vertices.add(ip);
                    }
                }
            }
            if (s.type == DirectrixSegment.Type.CIRCLE_ARC && s.circleArc != null) {
                // Insert intersection corner between tangents
                Vec3 corner = intersectTangents(s.circleArc);
                if (corner != null) {
                    // Avoid duplicates
                    if (out.vertices.isEmpty() || out.vertices.get(out.vertices.size() - 1).distance(corner) > 1e-5) {
                        out.vertices.add(corner);
                    }
                    // The radius is recorded whenever a corner exists, even if the corner itself
                    // was skipped as a duplicate.
                    bendRadii.add(s.circleArc.radius);
                }
            }
            prev = s;
        }

        // Ensure final end exists
        if (out.vertices.isEmpty() || out.vertices.get(out.vertices.size() - 1).distance(end) > 1e-5) {
            out.vertices.add(end);
        }

        out.isClosed = isClosedLoop(out.vertices);

        // If closed loop, remove duplicated last point
        if (out.isClosed && out.vertices.size() > 1 && out.vertices.get(0).distance(out.vertices.get(out.vertices.size() - 1)) < KEY_EPS) {
            out.vertices.remove(out.vertices.size() - 1);
        }

        // Only the first arc's radius is kept; the loop below checks the others against it.
        // Example: radii 10.0 and 10.002 give a relative difference of 2e-4, above the 1e-4
        // tolerance, so one warning is logged.
        out.bendRadius = deriveSingleBendRadius(bendRadii);

        if (out.bendRadius > 0.0 && !bendRadii.isEmpty()) {
            for (double r : bendRadii) {
                double rel = Math.abs(r - out.bendRadius) / out.bendRadius;
                if (rel > BEND_RADIUS_REL_TOL) {
                    STEPImportLogger.log("SweptDiskSolidImporter",
                            "WARNING: composite directrix has varying bend radii; ArcObject uses one radius. r=%.6f vs %.6f",
                            r, out.bendRadius);
                    break;
                }
            }
        }

        return (out.vertices.size() >= 2) ? out : null;
    }

    /**
     * Returns -1 for an empty list, which callers treat as "no bend radius".
     */
    private static double deriveSingleBendRadius(List<Double> radii) {
        if (radii == null || radii.isEmpty()) return -1.0;
        return radii.get(0);
    }

    /**
     * At least three points are needed, so a two-point path whose endpoints coincide is still
     * reported as open.
     */
    private static boolean isClosedLoop(List<Vec3> pts) {
        if (pts == null || pts.size() < 3) return false;
        return pts.get(0).distance(pts.get(pts.size() - 1)) < KEY_EPS;
    }

    // ========================================================================
    // COMPOSITE_CURVE_SEGMENT parsing
    // ========================================================================

    private static class DirectrixSegment {
        /**
         * OTHER marks a segment with no usable geometry; the composite builder adds no vertices
         * for it.
         */
        enum Type { LINE, CIRCLE_ARC, OTHER }

        Type type = Type.OTHER;
        Vec3 start;
        Vec3 end;
        CircleArc circleArc; // only if type==CIRCLE_ARC
        /**
         * Filled only for POLYLINE parents; start and end are kept separately and are not repeated
         * in this list.
         */
        List<Vec3> interior = new ArrayList<Vec3>(); // interior polyline points, in segment order
    }

    /**
     * Accepts the segment as a simple entity or as one part of a complex entity whose type list
     * contains COMPOSITE_CURVE_SEGMENT. Returns null for any parent it cannot bound, so the caller
     * drops that segment.
     */
    private static DirectrixSegment parseCompositeCurveSegment(STEPEntity segEnt, Map<String, STEPEntity> entities) {
        if (segEnt == null) return null;
        if (!COMPOSITE_CURVE_SEGMENT.equals(segEnt.getType()) && !segEnt.getAllTypes().contains(COMPOSITE_CURVE_SEGMENT)) {
            return null;
        }

        // Typical AP214: COMPOSITE_CURVE_SEGMENT('', .CONTINUOUS., .T., #parentCurve)
        String parentRef = null;
        Boolean sameSense = null;
        // The first '#' parameter is taken as the parent curve and the first .T. or .F. as the
        // same-sense flag; enumeration values such as .CONTINUOUS. match neither test and are
        // ignored.
        for (Object o : segEnt.getParameters()) {
            if (o instanceof String) {
                String s = ((String) o).trim();
                if (s.startsWith("#") && parentRef == null) {
                    parentRef = s;
                } else if (".T.".equalsIgnoreCase(s) || ".F.".equalsIgnoreCase(s)) {
                    if (sameSense == null) {
                        sameSense = ".T.".equalsIgnoreCase(s);
                    }
                }
            }
        }
        if (parentRef == null) return null;

        STEPEntity parent = entities.get(parentRef);
        if (parent == null) return null;
        parent = STEPImporterUtils.resolveUnderlyingCurve(parent, entities);

        DirectrixSegment seg = new DirectrixSegment();

        // Trimmed curve parent (common)
        if (TRIMMED_CURVE.equals(parent.getType())) {
            TrimmedCurveEnds ends = getTrimmedCurveEndpoints(parent, entities);
            if (ends == null) return null;

            if (ends.circleArc != null) {
                seg.type = DirectrixSegment.Type.CIRCLE_ARC;
                seg.start = ends.circleArc.start;
                seg.end = ends.circleArc.end;
                seg.circleArc = ends.circleArc;
            } else if (ends.start != null && ends.end != null) {
                seg.type = DirectrixSegment.Type.LINE;
                seg.start = ends.start;
                seg.end = ends.end;
            } else {
                seg.type = DirectrixSegment.Type.OTHER;
            }
        } else if (LINE.equals(parent.getType())) {
            // LINE('', #pnt, #vec) -> treat as infinite; needs trimming info normally
            // We can't safely build a segment without trims.
            return null;
        } else if (CIRCLE.equals(parent.getType())) {
            // CIRCLE param endpoints unknown unless a trimming is present; treat as unsupported here.
            return null;
        } else if (POLYLINE.equals(parent.getType())) {
            // Use first/last points as endpoints
            List<Object> pts = parent.getListParameter(0);
            // Same parameter 0 then parameter 1 fallback as the top-level POLYLINE builder.
            if (pts == null || pts.isEmpty()) pts = parent.getListParameter(1);
            if (pts == null || pts.size() < 2) return null;

            // The first and last points are the endpoints; interior points are kept as corners.
            STEPEntity p0 = entities.get((String) pts.get(0));
            STEPEntity p1 = entities.get((String) pts.get(pts.size() - 1));
            Vec3 a = STEPImporterUtils.extractCartesianPoint(p0);
            Vec3 b = STEPImporterUtils.extractCartesianPoint(p1);
            if (a == null || b == null) return null;

            seg.type = DirectrixSegment.Type.LINE;
            seg.start = a;
            seg.end = b;
            // Only indices 1 to size-2 are read here, since the end points were already taken
            // above.
            for (int i = 1; i < pts.size() - 1; i++) {
                if (!(pts.get(i) instanceof String)) continue;
                Vec3 ip = STEPImporterUtils.extractCartesianPoint(entities.get((String) pts.get(i)));
                if (ip != null) seg.interior.add(ip);
            }
        } else {
            // Other parent curve types are not supported.
            return null;
        }

        if (seg.start == null || seg.end == null) return null;

        // A missing flag is treated as same sense, so only an explicit .F. flips the segment.
        if (sameSense != null && !sameSense) {
            // reverse parent
            Vec3 tmp = seg.start;
            seg.start = seg.end;
            seg.end = tmp;
            if (seg.circleArc != null) {
                // reversed() swaps the stored angles along with the points, so tangents computed
                // later still point along the new travel direction.
                seg.circleArc = seg.circleArc.reversed();
            }
            Collections.reverse(seg.interior);
        }

        return seg;
    }

    /**
     * Walks the segments into one chain by matching end points, reversing a segment when its end
     * rather than its start meets the chain. Example: A from P to Q and B from R to Q; starting at
     * R gives B, then A reversed from Q to P.
     */
    private static List<DirectrixSegment> orderSegmentsByEndpointContinuity(List<DirectrixSegment> segments) {
        if (segments == null || segments.isEmpty()) return null;
        // A single segment is returned as the caller's own list, without cloning or reversal.
        if (segments.size() == 1) return segments;

        // Build adjacency by endpoint keys
        Map<String, List<EndpointRef>> map = new HashMap<String, List<EndpointRef>>();
        for (int i = 0; i < segments.size(); i++) {
            DirectrixSegment s = segments.get(i);
            // Every segment contributes two endpoint references, so a key shared by two segments
            // holds two references and an open chain end holds one.
            map.computeIfAbsent(key(s.start), k -> new ArrayList<EndpointRef>()).add(new EndpointRef(i, true));
            map.computeIfAbsent(key(s.end), k -> new ArrayList<EndpointRef>()).add(new EndpointRef(i, false));
        }

        // Find a "start" endpoint (degree 1)
        int startSegIdx = 0;
        boolean startAtSegStart = true;
        // The first single-reference key in HashMap iteration order wins, so for an open chain
        // either end may be chosen; when every key is shared, as in a closed loop, the walk starts
        // at segment 0 in its own direction.
        for (Map.Entry<String, List<EndpointRef>> e : map.entrySet()) {
            if (e.getValue().size() == 1) {
                EndpointRef r = e.getValue().get(0);
                startSegIdx = r.segIdx;
                startAtSegStart = r.isStart;
                break;
            }
        }

        List<DirectrixSegment> ordered = new ArrayList<DirectrixSegment>();
        Set<Integer> used = new HashSet<Integer>();

        // Segments are cloned before reverseSeg, which changes its argument in place, so the input
        // list keeps its original orientation.
        DirectrixSegment current = cloneSeg(segments.get(startSegIdx));
        if (!startAtSegStart) current = reverseSeg(current);
        ordered.add(current);
        used.add(startSegIdx);

        Vec3 currentEnd = current.end;
        while (ordered.size() < segments.size()) {
            int nextIdx = -1;
            boolean nextIsStart = true;

            // find next segment whose start or end matches currentEnd
            for (int i = 0; i < segments.size(); i++) {
                if (used.contains(i)) continue;
                DirectrixSegment s = segments.get(i);
                if (s.start.distance(currentEnd) < 1e-5) {
                    nextIdx = i;
                    nextIsStart = true;
                    break;
                }
                if (s.end.distance(currentEnd) < 1e-5) {
                    nextIdx = i;
                    nextIsStart = false;
                    break;
                }
            }

            if (nextIdx < 0) {
                // Can't continue; return what we have
                return ordered;
            }

            DirectrixSegment next = cloneSeg(segments.get(nextIdx));
            if (!nextIsStart) next = reverseSeg(next);
            ordered.add(next);
            used.add(nextIdx);
            currentEnd = next.end;
        }

        return ordered;
    }

    private static class EndpointRef {
        final int segIdx;
        final boolean isStart;
        EndpointRef(int segIdx, boolean isStart) {
            this.segIdx = segIdx;
            this.isStart = isStart;
        }
    }

    /**
     * Snaps each coordinate to the 1e-6 grid before formatting, so coordinates differing by less
     * than half a step map to the same string. Example: x = 1.0000004 rounds to 1000000 steps and
     * formats as 1.000000.
     */
    private static String key(Vec3 p) {
        double x = Math.round(p.x / KEY_EPS) * KEY_EPS;
        double y = Math.round(p.y / KEY_EPS) * KEY_EPS;
        double z = Math.round(p.z / KEY_EPS) * KEY_EPS;
        return String.format("%.6f,%.6f,%.6f", x, y, z);
    }

    private static DirectrixSegment cloneSeg(DirectrixSegment s) {
        DirectrixSegment c = new DirectrixSegment();
        c.type = s.type;
        c.start = new Vec3(s.start);
        c.end = new Vec3(s.end);
        // Sharing is harmless because reverseSeg replaces this field with a new instance from
        // reversed() rather than modifying it.
        c.circleArc = s.circleArc; // immutable-ish
        c.interior = new ArrayList<Vec3>(s.interior);
        return c;
    }

    /**
     * Mutates and returns the same object; callers pass clones so that the originals are
     * unchanged.
     */
    private static DirectrixSegment reverseSeg(DirectrixSegment s) {
        Vec3 tmp = s.start;
        s.start = s.end;
        s.end = tmp;
        if (s.circleArc != null) s.circleArc = s.circleArc.reversed();
        Collections.reverse(s.interior);
        return s;
    }

    // ========================================================================
    // TRIMMED_CURVE parsing
    // ========================================================================

    private static class TrimmedCurveEnds {
        /**
         * World-space trim points, taken directly from Cartesian trims or evaluated from parameter
         * trims.
         */
        Vec3 start;
        Vec3 end;
        CircleArc circleArc; // non-null when basis curve is circle/arc
    }

    /**
     * parseTrimSelect sets exactly one of the two fields on success, although point can still be
     * null when a referenced Cartesian point cannot be extracted.
     */
    private static class TrimValue {
        Vec3 point;
        Double param;
    }

    /**
     * Reads the basis from parameter 1 and the two trim selects from parameters 2 and 3. Both
     * endpoints must resolve or the whole result is null.
     */
    private static TrimmedCurveEnds getTrimmedCurveEndpoints(STEPEntity trimmed, Map<String, STEPEntity> entities) {
        if (trimmed == null) return null;
        if (!TRIMMED_CURVE.equals(trimmed.getType())) return null;

        // TRIMMED_CURVE('', #basis, (trim1...), (trim2...), .T., .CARTESIAN.)
        Object basisRefObj = trimmed.getParameter(1);
        if (!(basisRefObj instanceof String)) return null;
        STEPEntity basis = entities.get((String) basisRefObj);
        if (basis == null) return null;
        basis = STEPImporterUtils.resolveUnderlyingCurve(basis, entities);

        TrimValue t1 = parseTrimSelect(trimmed.getParameter(2), entities);
        TrimValue t2 = parseTrimSelect(trimmed.getParameter(3), entities);
        if (t1 == null || t2 == null) return null;

        // A Cartesian trim takes priority; the parameter is only evaluated when no point was
        // given.
        Vec3 p1 = (t1.point != null) ? t1.point : null;
        Vec3 p2 = (t2.point != null) ? t2.point : null;

        // Evaluate missing endpoints from trim parameters
        if (p1 == null && t1.param != null) p1 = evalCurvePoint(basis, t1.param, entities);
        if (p2 == null && t2.param != null) p2 = evalCurvePoint(basis, t2.param, entities);

        if (p1 == null || p2 == null) return null;

        TrimmedCurveEnds out = new TrimmedCurveEnds();
        out.start = p1;
        out.end = p2;

        if (CIRCLE.equals(basis.getType())) {
            // The arc angles come from the trim parameters only when both trims were parameters;
            // otherwise both angles are measured from the points.
            CircleArc arc = buildCircleArcFromBasisAndEndpoints(basis, p1, p2, t1.param, t2.param, entities);
            out.circleArc = arc;
        }

        return out;
    }

    /**
     * For a trim list only the first element is examined, so a list holding both a point and a
     * parameter uses whichever comes first.
     */
    private static TrimValue parseTrimSelect(Object trimObj, Map<String, STEPEntity> entities) {
        Object first = trimObj;
        if (first instanceof List) {
            List<?> lst = (List<?>) first;
            if (lst.isEmpty()) return null;
            first = lst.get(0);
        }
        if (!(first instanceof String)) return null;

        String s = ((String) first).trim();
        if (s.isEmpty() || "$".equals(s)) return null;

        TrimValue out = new TrimValue();

        // PARAMETER_VALUE(123.4)
        if (s.startsWith("PARAMETER_VALUE(") && s.endsWith(")")) {
            try {
                String v = s.substring(s.indexOf('(') + 1, s.length() - 1);
                out.param = Double.parseDouble(v.trim());
                return out;
            } catch (Exception ignore) {}
        }

        // #ref (CARTESIAN_POINT or PARAMETER_VALUE)
        if (s.startsWith("#")) {
            STEPEntity e = entities.get(s);
            if (e == null) return null;
            String t = e.getType();

            if (CARTESIAN_POINT.equals(t)) {
                out.point = STEPImporterUtils.extractCartesianPoint(e);
                return out;
            }

            // Only a string first parameter is read; a referenced value entity holding something
            // else ends with null.
            if ("PARAMETER_VALUE".equals(t) || "REAL".equals(t)) {
                Object v = e.getParameter(0);
                if (v instanceof String) {
                    try {
                        out.param = Double.parseDouble(((String) v).trim());
                        return out;
                    } catch (Exception ignore) {
                        return null;
                    }
                }
            }
            return null;
        }

        // Plain real (no quotes)
        try {
            out.param = Double.parseDouble(s);
            return out;
        } catch (NumberFormatException ignore) {
            return null;
        }
    }

    // ========================================================================
    // CIRCLE / TRIMMED_CURVE(basis CIRCLE) -> CircleArc
    // ========================================================================

    private static class CircleArc {
        /**
         * Frame of the circle; its up direction serves as the in-plane x axis and Z cross up as
         * the y axis in every evaluator below.
         */
        final CoordinateSystem cs;
        final double radius;
        final Vec3 start;
        final Vec3 end;
        // param angles (radians) in circle local system
        final double uStartRad;
        final double uEndRad;

        CircleArc(CoordinateSystem cs, double radius, Vec3 start, Vec3 end, double uStartRad, double uEndRad) {
            this.cs = cs;
            this.radius = radius;
            this.start = start;
            this.end = end;
            this.uStartRad = uStartRad;
            this.uEndRad = uEndRad;
        }

        /**
         * Swaps both endpoints and angles so that the arc is traversed in the opposite direction.
         */
        CircleArc reversed() {
            return new CircleArc(cs, radius, end, start, uEndRad, uStartRad);
        }
    }

    /**
     * Reads the radius from parameter 2 and rejects zero or negative values. Missing parameters
     * default to the full turn from 0 to 2 pi.
     */
    private static CircleArc buildCircleArcFromCircle(STEPEntity circle, Double startParam, Double endParam, Map<String, STEPEntity> entities) {
        if (circle == null || !CIRCLE.equals(circle.getType())) return null;

        CoordinateSystem cs = getCircleCS(circle, entities);
        if (cs == null) return null;

        double r = safeDouble(circle.getParameter(2));
        if (r <= 0.0) return null;

        double u0 = (startParam != null) ? toAngleRadians(startParam) : 0.0;
        double u1 = (endParam != null) ? toAngleRadians(endParam) : (2.0 * Math.PI);

        Vec3 p0 = evalCircle(cs, r, u0);
        Vec3 p1 = evalCircle(cs, r, u1);

        return new CircleArc(cs, r, p0, p1, u0, u1);
    }

    /**
     * The given points are stored as the arc ends; the angles are used only for tangent
     * directions.
     */
    private static CircleArc buildCircleArcFromBasisAndEndpoints(STEPEntity circleBasis, Vec3 pStart, Vec3 pEnd, Double uStartMaybe, Double uEndMaybe, Map<String, STEPEntity> entities) {
        CoordinateSystem cs = getCircleCS(circleBasis, entities);
        if (cs == null) return null;

        double r = safeDouble(circleBasis.getParameter(2));
        if (r <= 0.0) return null;

        double u0Rad, u1Rad;

        if (uStartMaybe != null && uEndMaybe != null) {
            u0Rad = toAngleRadians(uStartMaybe);
            u1Rad = toAngleRadians(uEndMaybe);
        } else {
            // Compute from points in circle local (project to disc plane)
            u0Rad = angleFromPoint(cs, pStart);
            // atan2 yields angles in the range -pi to pi, which is enough here because only the
            // tangent direction at each end is needed.
            u1Rad = angleFromPoint(cs, pEnd);
        }

        return new CircleArc(cs, r, pStart, pEnd, u0Rad, u1Rad);
    }

    /**
     * Parameter 1 of a CIRCLE is the reference to its placement entity; a non-reference or a
     * dangling reference gives null.
     */
    private static CoordinateSystem getCircleCS(STEPEntity circle, Map<String, STEPEntity> entities) {
        Object posRefObj = circle.getParameter(1);
        if (!(posRefObj instanceof String)) return null;
        STEPEntity posEnt = entities.get((String) posRefObj);
        if (posEnt == null) return null;
        return STEPImporterUtils.extractCoordinateSystem(posEnt, entities);
    }

    /**
     * Returns NaN rather than throwing, so callers see invalid input through comparisons on the
     * value.
     */
    private static double safeDouble(Object o) {
        if (o instanceof String) {
            try {
                return Double.parseDouble(((String) o).trim());
            } catch (Exception ignore) {
                return Double.NaN;
            }
        }
        if (o instanceof Number) return ((Number) o).doubleValue();
        return Double.NaN;
    }

    private static double toAngleRadians(double u) {
        // If looks like degrees, convert
        if (Math.abs(u) > 2.0 * Math.PI * 1.5) return Math.toRadians(u);
        // Otherwise assume radians
        return u;
    }

    /**
     * Standard circle point O + r cos(u) X + r sin(u) Y in the frame's plane.
     */
    private static Vec3 evalCircle(CoordinateSystem cs, double r, double uRad) {
        Vec3 O = cs.getOrigin();
        Vec3 X = cs.getUpDirection();
        Vec3 Y = cs.getZDirection().cross(X);
        return O.plus(X.times(r * Math.cos(uRad))).plus(Y.times(r * Math.sin(uRad)));
    }

    private static Vec3 evalCircleTangent(CoordinateSystem cs, double uRad) {
        Vec3 X = cs.getUpDirection();
        Vec3 Y = cs.getZDirection().cross(X);
        // The derivative of evalCircle's direction with respect to u, normalized; it points in the
        // direction of increasing angle.
        Vec3 t = X.times(-Math.sin(uRad)).plus(Y.times(Math.cos(uRad)));
        return t.getNormal();
    }

    /**
     * Projects the point onto the circle plane by dotting with the in-plane axes, so any offset
     * along Z is ignored.
     */
    private static double angleFromPoint(CoordinateSystem cs, Vec3 pWorld) {
        Vec3 O = cs.getOrigin();
        Vec3 X = cs.getUpDirection();
        Vec3 Y = cs.getZDirection().cross(X);
        Vec3 rel = pWorld.minus(O);
        double x = rel.dot(X);
        double y = rel.dot(Y);
        return Math.atan2(y, x);
    }

    /**
     * Both tangents follow increasing angle, and each line passes through its own endpoint, so
     * their intersection is the bend corner whatever the arc's direction.
     */
    private static Vec3 intersectTangents(CircleArc arc) {
        if (arc == null) return null;
        Vec3 t0 = evalCircleTangent(arc.cs, arc.uStartRad);
        Vec3 t1 = evalCircleTangent(arc.cs, arc.uEndRad);
        return intersectCoplanarLinesInPlane(arc.start, t0, arc.end, t1, arc.cs.getOrigin(), arc.cs.getUpDirection(), arc.cs.getZDirection().cross(arc.cs.getUpDirection()));
    }

    // Intersect lines: (p1 + t*d1) with (p2 + u*d2), all near plane (O, X, Y) where Z=cross(X,Y)
    private static Vec3 intersectCoplanarLinesInPlane(Vec3 p1, Vec3 d1, Vec3 p2, Vec3 d2, Vec3 O, Vec3 X, Vec3 Y) {
        // project to 2D plane coords
        Vec3 r1 = p1.minus(O);
        // Both points and directions are reduced to 2D coordinates in the circle plane, so the 2x2
        // system below is solved by Cramer's rule.
        Vec3 r2 = p2.minus(O);

        double p1x = r1.dot(X), p1y = r1.dot(Y);
        double p2x = r2.dot(X), p2y = r2.dot(Y);

        double d1x = d1.dot(X), d1y = d1.dot(Y);
        double d2x = d2.dot(X), d2y = d2.dot(Y);

        // Solve p1 + t*d1 = p2 + u*d2 in 2D
        double rhsx = (p2x - p1x);
        double rhsy = (p2y - p1y);

        // Determinant of the system t*d1 - u*d2 = p2 - p1. Near-parallel tangents, as at 0 or 180
        // degrees of turn, fall below EPS and give null.
        double det = d2x * d1y - d1x * d2y;
        if (Math.abs(det) < EPS) return null;

        double t = (d2x * rhsy - rhsx * d2y) / det;

        // Only t is needed; the corner is rebuilt in 3D from p1 and d1. Quarter-circle example: p1
        // (1,0), d1 (0,1), p2 (0,1), d2 (-1,0) give det -1, t 1 and corner (1,1).
        return p1.plus(d1.times(t));
    }

    // ========================================================================
    // Basic evaluator (CIRCLE / ELLIPSE / LINE)
    // ========================================================================

    private static Vec3 evalCurvePoint(STEPEntity curve, double param, Map<String, STEPEntity> entities) {
        // Used only to turn a trim parameter into a point; returns null for curve types it does
        // not handle.
        if (curve == null) return null;
        curve = STEPImporterUtils.resolveUnderlyingCurve(curve, entities);
        String t = curve.getType();

        if (CIRCLE.equals(t)) {
            CoordinateSystem cs = getCircleCS(curve, entities);
            double r = safeDouble(curve.getParameter(2));
            // Circle parameters go through the same degree-or-radian test as arc angles.
            return evalCircle(cs, r, toAngleRadians(param));
        }

        if (ELLIPSE.equals(t)) {
            // ELLIPSE('', #coordSys, semiA, semiB)
            Object posRefObj = curve.getParameter(1);
            if (!(posRefObj instanceof String)) return null;
            CoordinateSystem cs = STEPImporterUtils.extractCoordinateSystem(entities.get((String) posRefObj), entities);
            double a = safeDouble(curve.getParameter(2));
            double b = safeDouble(curve.getParameter(3));
            double u = toAngleRadians(param);
            Vec3 O = cs.getOrigin();
            Vec3 X = cs.getUpDirection();
            Vec3 Y = cs.getZDirection().cross(X);
            // Same frame convention as evalCircle, with semi-axis a along the up direction and b
            // along Z cross up.
            return O.plus(X.times(a * Math.cos(u))).plus(Y.times(b * Math.sin(u)));
        }

        if (LINE.equals(t)) {
            Object pntRefObj = curve.getParameter(1);
            Object vecRefObj = curve.getParameter(2);
            if (!(pntRefObj instanceof String) || !(vecRefObj instanceof String)) return null;
            Vec3 origin = STEPImporterUtils.extractCartesianPoint(entities.get((String) pntRefObj));
            Vec3 v = STEPImporterUtils.extractVector(entities.get((String) vecRefObj), entities);
            if (origin == null || v == null) return null;
            // LINE parametric infinite: origin + param*vector (no trim info here)
            return origin.plus(v.times(param));
        }

        // Other curve types are not evaluated
        return null;
    }
}
