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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Attempts to reconstruct a tube solid defined in STEP as:
 * - Cylindrical section faces sharing a minor radius, and
 * - A toroidal bend torus with that same minor radius.
 *
 * If successful, creates a centerline ArcObject whose points approximate the
 * tube bends (corner points from line intersections), sets bend radius,
 * tube diameter and wall thickness, and returns an ObjectInfo.
 *
 * This importer is conservative: it only succeeds when geometry matches the
 * expected pattern. Otherwise returns null so other handlers can build a
 * generic shape.
 */
public final class TubeBRepArcObjectImporter {
    private TubeBRepArcObjectImporter() {}

    // --- Entity type constants (preserve original casing) ---
    private static final String ADVANCED_FACE = "ADVANCED_FACE";
    private static final String CYLINDRICAL_SURFACE = "CYLINDRICAL_SURFACE";
    private static final String TOROIDAL_SURFACE = "TOROIDAL_SURFACE";
    private static final String PLANE = "PLANE";
    private static final String FACE_OUTER_BOUND = "FACE_OUTER_BOUND";
    private static final String FACE_BOUND = "FACE_BOUND";
    private static final String EDGE_LOOP = "EDGE_LOOP";
    private static final String ORIENTED_EDGE = "ORIENTED_EDGE";
    private static final String EDGE_CURVE = "EDGE_CURVE";
    private static final String CIRCLE = "CIRCLE";

    // --- Tolerances ---
    private static final double EPS = 1e-9;
    private static final double KEY_EPS = 1e-6; // position keying
    private static final double RAD_REL_TOL = 1e-4; // radii clustering
    private static final double RAD_ABS_TOL = 1e-6;
    private static final double MAJOR_REL_TOL = 1e-4; // bend radius clustering
    private static final double LINE_CLOSE_TOL = 1e-4;

    /**
     * Analyze a CLOSED_SHELL for a tube bend and, if found, create a curve
     * ArcObject approximating the tube centerline, carrying the tube diameter,
     * wall thickness and bend radius.
     * Returns ObjectInfo or null if no Tube Bend detected.
     */
    public static ObjectInfo tryImportTubeAsArcObject(
            STEPEntity shellEntity, Map<String, STEPEntity> entities, String name, CoordinateSystem coords) {
        if (shellEntity == null || entities == null) return null;
        // Attribute 1 of the shell is its face list.
        List<?> faceRefs = shellEntity.getListParameter(1);
        if (faceRefs == null || faceRefs.isEmpty()) return null;

        boolean hasTorus = false;
        boolean hasCyl = false;
        List<FaceSurf> cylFaces = new ArrayList<>();
        List<FaceSurf> torFaces = new ArrayList<>();
        List<Double> minorRadii = new ArrayList<>();

        // Collect faces
        for (Object fr : faceRefs) {
            if (!(fr instanceof String)) continue;
            STEPEntity face = entities.get((String) fr);
            // ADVANCED_FACE attributes are name, bounds, geometry and same_sense, so index 2 is
            // the surface.
            if (face == null || !ADVANCED_FACE.equals(face.getType())) continue;
            STEPEntity surf = getSurfaceEntity(face, entities);
            if (surf == null) continue;
            String st = surf.getType();
            if (CYLINDRICAL_SURFACE.equals(st)) {
                // A CYLINDRICAL_SURFACE holds name, position and radius.
                Double r = parseDouble(surf.getParameter(2)); // radius
                if (r != null && r > 0) {
                    hasCyl = true;
                    minorRadii.add(Math.abs(r));
                    cylFaces.add(new FaceSurf(face, surf, Math.abs(r), Double.NaN));
                }
            } else if (TOROIDAL_SURFACE.equals(st)) {
                // A TOROIDAL_SURFACE holds name, position, major radius and minor radius.
                Double major = parseDouble(surf.getParameter(2));
                Double minor = parseDouble(surf.getParameter(3));
                if (major != null && minor != null && major > 0 && minor > 0) {
                    hasTorus = true;
                    minorRadii.add(Math.abs(minor));
                    torFaces.add(new FaceSurf(face, surf, Math.abs(minor), major));
                }
            }
        }

        if (!hasTorus || !hasCyl) {
            // No tube pattern
            return null;
        }

        // Cluster minor radii of all cylinders and tori. We expect exactly one outer radius for the tube.
        if (minorRadii.isEmpty()) return null;
        List<Double> radii = clusterRadii(minorRadii, RAD_REL_TOL, RAD_ABS_TOL);
        // One cluster is the outer surface; a second may be the bore. A third distinct minor
        // radius does not fit a tube and rejects it.
        if (radii.size() > 2) return null; // permit up to 2 clusters in case of inner/outer
        // Choose the largest cluster as outer radius; store inner if present (unused for centerline)
        double rOuter = radii.get(radii.size() - 1);
        Double rInner = (radii.size() == 2) ? radii.get(0) : null;

        // 3) Cluster torus major radii (bend radius), accept exactly one cluster
        List<Double> bendMajors = new ArrayList<>();
        for (FaceSurf t : torFaces) {
            // Tori whose minor radius is the bore radius are skipped, so only the outer torus
            // supplies the bend radius.
            if (closeRelAbs(t.minorRadius, rOuter)) bendMajors.add(t.majorRadius);
        }
        if (bendMajors.isEmpty()) return null;
        List<Double> bendClusters = clusterRadii(bendMajors, MAJOR_REL_TOL, RAD_ABS_TOL);
        // The ArcObject holds a single bend radius, so tubes with bends of differing radii are
        // rejected.
        if (bendClusters.size() != 1) return null;
        double bendRadius = bendClusters.get(0);

        // 4) Build centerline graph: nodes are circle centers; edges are straight lines (cylinders) or arcs (tori)
        Graph g = new Graph();

        // Add straight-line edges from cylindrical faces with outer radius
        for (FaceSurf c : cylFaces) {
            if (!closeRelAbs(c.minorRadius, rOuter)) continue; // ignore inner-cluster cylinders
            SectionPair ends = extractOuterSectionPair(c.face, entities, rOuter);
            if (ends == null) continue;
            g.addEdge(ends.a, ends.b, ArcOrLine.LINE, Double.NaN);
        }

        // Add arc edges from torus faces with outer radius
        for (FaceSurf t : torFaces) {
            if (!closeRelAbs(t.minorRadius, rOuter)) continue;
            SectionPair ends = extractOuterSectionPair(t.face, entities, rOuter);
            if (ends == null) continue;
            g.addEdge(ends.a, ends.b, ArcOrLine.ARC, bendRadius);
        }

        // Sanity: at least one arc present and graph must be a simple path (degree <=2)
        if (g.edges.isEmpty()) return null;
        if (!g.hasArc()) return null;
        if (!g.isSimplePath()) return null;

        // Traverse path from an endpoint to produce ordered vertices and edges
        OrderedPath path = g.traversePath();
        if (path == null || path.nodes.size() < 2) return null;

        // Build control points: path endpoints plus, for each ARC edge, the intersection of its end tangents.
        List<Vec3> ctrl = new ArrayList<>();
        // start with start endpoint
        ctrl.add(new Vec3(path.nodes.get(0).center));
        for (int i = 0; i < path.edges.size(); i++) {
            GraphEdge e = path.edges.get(i);
            if (e.type == ArcOrLine.ARC) {
                // Intersection of adjacent line tangents near this bend
                Vec3 corner = intersectLinesClosestMidpoint(e.a.center, e.a.getTangent(), e.b.center, e.b.getTangent());
                // Parallel end tangents, as in a U-bend, make the intersection return null, and
                // that bend then adds no control point. A corner within 1e-6 of the previous point
                // is skipped so no duplicate points are produced.
                if (corner != null && (ctrl.isEmpty() || ctrl.get(ctrl.size()-1).distance(corner) > 1e-6)) {
                    ctrl.add(corner);
                }
            }
        }
        // A closed loop has as many edges as nodes; its closing bend leads back to the start point.
        boolean closed = path.edges.size() == path.nodes.size();
        // end with final endpoint
        Vec3 end = path.nodes.get(path.nodes.size() - 1).center;
        // For an open path, the end point is added only if the last corner does not already coincide with it.
        if (!closed && ctrl.get(ctrl.size()-1).distance(end) > 1e-6) ctrl.add(new Vec3(end));

        if (ctrl.size() < 2) return null;

        // 5) Transform points from STEP world to object-local coordinates using provided coords
        CoordinateSystem objectCoords = (coords != null) ? coords : new CoordinateSystem();
        Vec3[] v = ctrl.toArray(new Vec3[0]);
        for (int i = 0; i < v.length; i++) {
            Vec3 p = v[i];
            // Points go to the local frame of objectCoords, the same frame given to the
            // ObjectInfo.
            Vec3 q = objectCoords.toLocal().times(p);
            v[i] = q;
        }

        // 6) Build ArcObject
        float[] smooth = new float[v.length];
        for (int i = 0; i < smooth.length; i++) smooth[i] = 1f;
        ArcObject arc = new ArcObject(v, smooth, 2, closed);
        arc.setBendRadius(bendRadius);
        // For example, outer 10 and inner 8 give diameter 20 and wall 2. Without a smaller bore
        // cluster, the wall is 0.
        arc.setTubeDiameter(2.0 * rOuter); // radius converted to diameter
        if (rInner != null && rInner > 0 && rInner < rOuter) {
            arc.setTubeWall(rOuter - rInner);
        } else {
            arc.setTubeWall(0.0);
        }
        // Default the minimum bend span when none is set
        if (arc.getMinBendSpan() <= 0) {
            arc.setMinBendSpan(0.095);
        }

        STEPImportLogger.log("TubeBRepArcObjectImporter", "Imported tube as ArcObject: outerR=%.6f innerR=%s bendR=%.6f ctrlPts=%d",
          rOuter,
          rInner == null ? "n/a" : String.format("%.6f", rInner),
          bendRadius,
          v.length
        );
        return new ObjectInfo(arc, objectCoords, name);
    }

    // ---------- Helpers and data types ----------
    private static class FaceSurf {
        final STEPEntity face;
        final STEPEntity surface;
        final double minorRadius; // cylinder radius or torus minor
        final double majorRadius; // torus major (NaN for cylinders)
        FaceSurf(STEPEntity f, STEPEntity s, double minor, double major) {
            this.face = f; this.surface = s; this.minorRadius = minor; this.majorRadius = major;
        }
    }

    private static STEPEntity getSurfaceEntity(STEPEntity face, Map<String, STEPEntity> entities) {
        Object ref = face.getParameter(2); // surface reference
        if (!(ref instanceof String)) return null;
        return entities.get((String) ref);
    }

    private static Double parseDouble(Object o) {
        if (o == null) return null;
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof String) {
            String s = ((String) o).trim();
            // "$" is the STEP marker for an unset value.
            if (s.isEmpty() || "$".equals(s)) return null;
            try { return Double.parseDouble(s); } catch (NumberFormatException ignore) { return null; }
        }
        return null;
    }

    /**
     * The tolerance is relative with an absolute floor. For 5 and 5.0004 it is 0.00050004, so they
     * match. Below a radius of about 0.01, the 1e-6 floor dominates.
     */
    private static boolean closeRelAbs(double a, double b) {
        double diff = Math.abs(a - b);
        double tol = Math.max(RAD_ABS_TOL, RAD_REL_TOL * Math.max(Math.abs(a), Math.abs(b)));
        return diff <= tol;
    }

    private static List<Double> clusterRadii(List<Double> vals, double relTol, double absTol) {
        if (vals == null || vals.isEmpty()) return Collections.emptyList();
        List<Double> v = new ArrayList<>();
        for (Double d : vals) if (d != null && d > 0) v.add(Math.abs(d));
        if (v.isEmpty()) return Collections.emptyList();
        Collections.sort(v);
        List<Double> out = new ArrayList<>();
        for (Double d : v) {
            double r = d;
            if (out.isEmpty()) { out.add(r); continue; }
            double last = out.get(out.size() - 1);
            // Each value is compared with the first (smallest) value of the current cluster, not
            // the previous value, so a chain of small steps cannot drift. With relTol 1e-4, the
            // values 10.0 and 10.0005 merge (tol about 0.001), but 10.0012 starts a new cluster
            // because its difference from 10.0 is 0.0012.
            double tol = Math.max(absTol, relTol * Math.max(last, r));
            if (Math.abs(r - last) > tol) {
                out.add(r);
            } // else merge into existing cluster (keep last)
        }
        return out;
    }

    // Center and axis of a circle section.
    private static class SectionInfo {
        final Vec3 center;
        final Vec3 axis;
        SectionInfo(Vec3 c, Vec3 a) { this.center = c; this.axis = a; }
    }

    private static class SectionPair {
        final Node a;
        final Node b;
        SectionPair(Node a, Node b) { this.a = a; this.b = b; }
    }

    private static SectionPair extractOuterSectionPair(STEPEntity face,
                                                       Map<String, STEPEntity> entities,
                                                       double outerRadius) {
        // Collect distinct circle sections by center key, accumulate axes at that center
        Map<String, AxisAccumulator> clusters = new LinkedHashMap<>();
        // Traverse bounds
        List<?> boundRefs = face.getListParameter(1);
        if (boundRefs == null) return null;
        for (Object br : boundRefs) {
            if (!(br instanceof String)) continue;
            STEPEntity fb = entities.get((String) br);
            if (fb == null) continue;
            Object loopRef = fb.getParameter(1);
            if (!(loopRef instanceof String)) continue;
            STEPEntity loop = entities.get((String) loopRef);
            if (loop == null || !EDGE_LOOP.equals(loop.getType())) continue;
            List<?> edgeRefs = loop.getListParameter(1);
            if (edgeRefs == null) continue;
            for (Object er : edgeRefs) {
                if (!(er instanceof String)) continue;
                STEPEntity oe = entities.get((String) er);
                if (oe == null || !ORIENTED_EDGE.equals(oe.getType())) continue;
                // ORIENTED_EDGE attribute 3 is the edge element.
                Object ecRef = oe.getParameter(3); // EDGE_CURVE
                if (!(ecRef instanceof String)) continue;
                STEPEntity ec = entities.get((String) ecRef);
                if (ec == null || !EDGE_CURVE.equals(ec.getType())) continue;
                // EDGE_CURVE attribute 3 is its geometry curve.
                Object curveRef = ec.getParameter(3);
                if (!(curveRef instanceof String)) continue;
                STEPEntity curve = entities.get((String) curveRef);
                // Resolve to the underlying basis curve
                curve = STEPImporterUtils.resolveUnderlyingCurve(curve, entities);
                if (curve != null && CIRCLE.equals(curve.getType())) {
                    // A CIRCLE holds name, position and radius.
                    Double r = parseDouble(curve.getParameter(2));
                    if (r == null) continue;
                    r = Math.abs(r);
                    // Only circles of the outer radius count, so bore circles on the same face
                    // never become sections.
                    if (!closeRelAbs(r, outerRadius)) continue; // only section cylinders/torus
                    Object posRef = curve.getParameter(1);
                    if (!(posRef instanceof String)) continue;
                    STEPEntity posEnt = entities.get((String) posRef);
                    if (posEnt == null) continue;
                    CoordinateSystem cs = STEPImporterUtils.extractCoordinateSystem(posEnt, entities);
                    Vec3 c = cs.getOrigin();
                    Vec3 axis = cs.getZDirection();
                    if (axis == null || axis.length() < EPS) continue;
                    // Key by rounded center
                    String key = key(c);
                    clusters
                      .computeIfAbsent(key, k -> new AxisAccumulator(c))
                      .add(axis);
                }
            }
        }
        // At least two distinct section centers are needed to define an edge.
        if (clusters.size() < 2) return null;
        // Choose the two most distant centers
        List<AxisAccumulator> secs = new ArrayList<>(clusters.values());
        // Only the farthest pair of centers is kept: the two end sections of a cylinder, or the
        // two ends of a torus arc. Any other section circles on the face are ignored.
        int bestI = 0, bestJ = 1; double bestD = -1.0;
        for (int i = 0; i < secs.size(); i++) {
            for (int j = i + 1; j < secs.size(); j++) {
                double d = secs.get(i).center.distance(secs.get(j).center);
                if (d > bestD) { bestD = d; bestI = i; bestJ = j; }
            }
        }
        AxisAccumulator s0 = secs.get(bestI);
        AxisAccumulator s1 = secs.get(bestJ);
        if (bestD < 1e-8) return null; // too close (degenerate)
        // For a circle bounding a cylinder or torus section, its axis is the centerline direction
        // at that center, so it serves as the node's tangent. Its sign is arbitrary.
        Node n0 = new Node(s0.center); n0.addTangent(s0.axis());
        Node n1 = new Node(s1.center); n1.addTangent(s1.axis());
        return new SectionPair(n0, n1);
    }

    private static String key(Vec3 p) {
        // Centers are snapped to a 1e-6 grid so that section circles shared by neighbouring faces
        // get the same key. For example, 0.0000004 snaps to 0.000000. Two points 1e-9 apart can
        // still straddle a rounding boundary (0.0000004999 and 0.0000005001) and get different
        // keys. The "%.6f" format must keep matching KEY_EPS.
        double sx = Math.round(p.x / KEY_EPS) * KEY_EPS;
        double sy = Math.round(p.y / KEY_EPS) * KEY_EPS;
        double sz = Math.round(p.z / KEY_EPS) * KEY_EPS;
        return String.format("%.6f,%.6f,%.6f", sx, sy, sz);
    }

    private static class AxisAccumulator {
        final Vec3 center; // center of the first circle found at this key
        Vec3 sum; // sum of (normalized) axes
        int n;
        AxisAccumulator(Vec3 center) { this.center = new Vec3(center); }
        void add(Vec3 axis) {
            Vec3 a = axis.getNormal();
            if (sum == null) { sum = a; }
            else {
                // align to same hemisphere to avoid cancelation
                if (sum.dot(a) < 0) { a = a.times(-1.0); }
                sum = sum.plus(a);
            }
            n++;
        }
        Vec3 axis() {
            if (sum == null) return new Vec3(0,0,1);
            return sum.getNormal();
        }
    }

    // --- Graph structures ---
    private enum ArcOrLine { LINE, ARC }

    private static class Node {
        final Vec3 center;
        Vec3 tanSum;    // sum of section axis directions at this node (for tangent averaging)
        int tanCount;   // number of tangents added
        Node(Vec3 c) { this.center = new Vec3(c); }
        void addTangent(Vec3 t) {
            if (t == null || t.length() < EPS) return;
            Vec3 a = t.getNormal();
            if (tanSum == null) tanSum = a; else {
                if (tanSum.dot(a) < 0) a = a.times(-1.0);
                tanSum = tanSum.plus(a);
            }
            tanCount++;
        }
        Vec3 getTangent() { return tanSum == null ? new Vec3(0,0,1) : tanSum.getNormal(); }
        String key() { return TubeBRepArcObjectImporter.key(center); }
    }

    private static class GraphEdge {
        final Node a; final Node b; final ArcOrLine type; final double bendRadius;
        GraphEdge(Node a, Node b, ArcOrLine t, double r) { this.a = a; this.b = b; this.type = t; this.bendRadius = r; }
        /**
         * This assumes n is one of the edge's two nodes. Any other node returns a.
         */
        Node other(Node n) { return (n == a) ? b : a; }
    }

    private static class Graph {
        final Map<String, Node> nodes = new LinkedHashMap<>();
        final List<GraphEdge> edges = new ArrayList<>();
        final Map<Node, List<GraphEdge>> adj = new HashMap<>();
        final Set<String> edgeKeys = new HashSet<>();

        void addEdge(Node na, Node nb, ArcOrLine type, double bendRadius) {
            // Nodes are merged by rounded center. This is the only thing that connects a
            // cylinder's end to the adjoining torus end, and the axes from both faces are averaged
            // there.
            Node a = getOrCreate(na);
            Node b = getOrCreate(nb);
            if (a.center.distance(b.center) < 1e-8) return; // degenerate
            String k = edgeKey(a, b, type);
            // A face split into pieces, for example two half-cylinders bounded by the same end
            // circles, yields the same edge twice. Dropping the repeat keeps both end nodes at
            // degree 2 or less.
            if (edgeKeys.contains(k)) return; // dedupe
            edgeKeys.add(k);
            GraphEdge e = new GraphEdge(a, b, type, bendRadius);
            edges.add(e);
            adj.computeIfAbsent(a, x -> new ArrayList<>()).add(e);
            adj.computeIfAbsent(b, x -> new ArrayList<>()).add(e);
        }

        private Node getOrCreate(Node n) {
            String k = n.key();
            Node existing = nodes.get(k);
            // A repeated center adds its tangent to the existing node instead of creating a second
            // node.
            if (existing != null) { existing.addTangent(n.getTangent()); return existing; }
            Node created = new Node(n.center);
            created.addTangent(n.getTangent());
            nodes.put(k, created);
            return created;
        }

        private String edgeKey(Node a, Node b, ArcOrLine type) {
            String ka = a.key();
            String kb = b.key();
            if (ka.compareTo(kb) > 0) { String t = ka; ka = kb; kb = t; }
            // The node keys are sorted so that A-B and B-A give the same key. The type is
            // included, so a LINE and an ARC between the same two centers count as separate edges.
            return ka + "|" + kb + "|" + type;
        }

        boolean hasArc() {
            for (GraphEdge e : edges) if (e.type == ArcOrLine.ARC) return true;
            return false;
        }

        boolean isSimplePath() {
            // Exactly two nodes of degree 1 (ends) and the rest degree 2 for a proper polyline
            int deg1 = 0;
            for (Node n : nodes.values()) {
                int d = adj.getOrDefault(n, Collections.emptyList()).size();
                if (d > 2) return false;
                if (d == 1) deg1++;
            }
            // A node of degree above 2 means a branch and rejects the shape. Two degree-1 nodes
            // mean an open tube; zero means a closed loop.
            return deg1 == 2 || deg1 == 0; // allow 0 for closed loops
        }

        OrderedPath traversePath() {
            if (nodes.isEmpty() || edges.isEmpty()) return null;
            // Start at an endpoint if any
            Node start = null;
            for (Node n : nodes.values()) {
                // The endpoint met first in face order becomes the start, so the centerline
                // keeps the direction the faces were written in.
                if (adj.getOrDefault(n, Collections.emptyList()).size() == 1) { start = n; break; }
            }
            // A closed loop has no endpoint, so an arbitrary node starts it.
            if (start == null) start = nodes.values().iterator().next();
            List<Node> orderedNodes = new ArrayList<>();
            List<GraphEdge> orderedEdges = new ArrayList<>();
            Node prev = null;
            Node cur = start;
            Set<String> visitedEdges = new HashSet<>();
            while (cur != null) {
                orderedNodes.add(cur);
                List<GraphEdge> edgesHere = adj.getOrDefault(cur, Collections.emptyList());
                GraphEdge nextEdge = null;
                for (GraphEdge e : edgesHere) {
                    String k = edgeKey(e.a, e.b, e.type);
                    if (visitedEdges.contains(k)) continue;
                    Node other = e.other(cur);
                    if (prev == null || other != prev) { nextEdge = e; break; }
                }
                if (nextEdge == null) break;
                visitedEdges.add(edgeKey(nextEdge.a, nextEdge.b, nextEdge.type));
                orderedEdges.add(nextEdge);
                Node next = nextEdge.other(cur);
                prev = cur;
                cur = next;
                // If we've returned to start, it's a closed loop; stop
                if (cur == start) break;
            }
            if (orderedNodes.size() < 2) return null;
            return new OrderedPath(orderedNodes, orderedEdges);
        }
    }

    private static class OrderedPath {
        final List<Node> nodes; final List<GraphEdge> edges;
        OrderedPath(List<Node> n, List<GraphEdge> e) { this.nodes = n; this.edges = e; }
    }

    private static Vec3 intersectLinesClosestMidpoint(Vec3 p1, Vec3 d1, Vec3 p2, Vec3 d2) {
        if (p1 == null || p2 == null || d1 == null || d2 == null) return null;
        Vec3 u = d1.getNormal();
        Vec3 v = d2.getNormal();
        Vec3 w0 = p1.minus(p2);
        double a = u.dot(u);
        double b = u.dot(v);
        double c = v.dot(v);
        double d = u.dot(w0);
        double e = v.dot(w0);
        // Because u and v are unit vectors, a = c = 1 and denom = sin² of the angle between the
        // lines. Below 1e-12 (an angle under about 1e-6 rad), the lines are treated as parallel.
        double denom = a * c - b * b;
        if (Math.abs(denom) < 1e-12) {
            return null; // parallel or nearly; non-standard tube topology
        }
        // These are the closest-point parameters of two lines p1 + s·u and p2 + t·v.
        double s = (b * e - c * d) / denom; // param along u
        double t = (a * e - b * d) / denom; // param along v
        Vec3 c1 = p1.plus(u.times(s));
        Vec3 c2 = p2.plus(v.times(t));
        c1.distance(c2);
        // For skew lines, the midpoint of the closest-approach segment is used. For coplanar lines
        // it is the exact intersection.
        return c1.plus(c2).times(0.5);
    }
}
