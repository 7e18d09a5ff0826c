/*
 * Writes an open bent tube, given as a polyline of vertex positions and a bend radius, as a STEP
 * manifold solid B-rep. writeArcObject moves the vertices to world coordinates. buildDirectrix
 * turns the polyline into straight segments joined by filleted arcs. buildTubeSections places a
 * cross-section frame at every segment junction and carries a reference direction forward from
 * frame to frame. One full circle edge per radius is then written at each frame, each segment adds
 * an outer and an optional inner cylindrical or toroidal face between its two frame circles, and
 * two planar caps close the ends before all faces are collected into a closed shell. Every entity
 * number is taken from the shared AtomicInteger, so numbers follow the order in which entities are
 * printed.
 */
package brinetro.translators.step.exporter;

import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Exports an ArcObject to STEP using B-Rep primitives only:
 * - outer + optional inner TOROIDAL_SURFACE on arc bends
 * - outer + optional inner CYLINDRICAL_SURFACE on straights
 * - circular planar end caps
 */
public class ArcObjectExporter {

    /**
     * General length tolerance, used to guard normalization of vectors that may be near zero.
     */
    private static final double EPS = 1e-9;
    /**
     * Straights shorter than this are dropped, and a fillet offset at or below it makes the whole
     * path fail.
     */
    private static final double MIN_SEG_LEN = 1e-7;
    /**
     * Turns of this angle in radians or less count as straight, so no arc is built for them.
     */
    private static final double MIN_BEND_SWEEP = 1e-8;
    private static final double TWO_PI = Math.PI * 2.0;
    private static final double RADIUS_EPS = 1e-9;

    /**
     * Only static methods are used, so no instances are created.
     */
    private ArcObjectExporter() {}

    /**
     * Segments are stored in path order and are contiguous: each segment ends where the next
     * begins. endParam adds line lengths and arc sweeps in radians, while centerlineLength adds
     * only bendR times sweep for each arc.
     */
    private static final class DirectrixData {
        final List<PathSeg> segments = new ArrayList<>();
        double endParam = 0.0;
        boolean closed = false;
        double centerlineLength = 0.0;
    }

    /**
     * Start and end are world-space points. The tangents are unit travel directions that orient
     * the section frames.
     */
    private static abstract class PathSeg {
        final Vec3 start;
        final Vec3 end;
        final double paramLen;
        PathSeg(Vec3 start, Vec3 end, double paramLen) {
            this.start = start;
            this.end = end;
            this.paramLen = paramLen;
        }
        abstract Vec3 startTangent();
        abstract Vec3 endTangent();
    }

    private static final class LineSeg extends PathSeg {
        LineSeg(Vec3 start, Vec3 end, double len) { super(start, end, len); }
        @Override Vec3 startTangent() {
            Vec3 d = end.minus(start);
            // A degenerate line falls back to +Z so that callers always receive a usable
            // direction.
            return d.length() > EPS ? d.getNormal() : new Vec3(0, 0, 1);
        }
        @Override Vec3 endTangent() { return startTangent(); }
    }

    /**
     * A circular arc about center in the plane normal to axis. It starts at center plus radius
     * times xDir and turns by sweep radians toward yDir, which is axis × xDir.
     */
    private static final class ArcSeg extends PathSeg {
        final Vec3 center;   // arc center
        final Vec3 axis;     // normal axis
        final Vec3 xDir;     // start direction (radial)
        final double radius;
        /**
         * Also passed to the base class as paramLen, so an arc's parameter length is its angle and
         * not its arc length.
         */
        final double sweep;  // [0..PI]

        ArcSeg(Vec3 start, Vec3 end, Vec3 center, Vec3 axis, Vec3 xDir, double radius, double sweep) {
            super(start, end, sweep);
            this.center = center;
            this.axis = axis;
            this.xDir = xDir;
            this.radius = radius;
            this.sweep = sweep;
        }

        /**
         * axis × xDir is the travel direction at the arc start.
         */
        private Vec3 yDir() {
            Vec3 y = axis.cross(xDir);
            return y.length() > EPS ? y.getNormal() : new Vec3(0, 0, 1);
        }

        @Override
        Vec3 startTangent() { return yDir(); }

        @Override
        Vec3 endTangent() {
            Vec3 y = yDir();
            // Rotates the start radial by sweep within the arc plane. For sweep π/2 this gives
            // yDir, and the end tangent axis × yDir is then -xDir.
            Vec3 radialEnd = xDir.times(Math.cos(sweep)).plus(y.times(Math.sin(sweep)));
            if (radialEnd.length() < EPS) return startTangent();
            radialEnd = radialEnd.getNormal();
            Vec3 tEnd = axis.cross(radialEnd);
            return tEnd.length() > EPS ? tEnd.getNormal() : startTangent();
        }
    }

    /**
     * Pairs a CARTESIAN_POINT id with the VERTEX_POINT built on it. The position is kept so that
     * later seam lines and circles can be placed through it.
     */
    private static final class VertexRef {
        final int cartesianPointId;
        final int vertexPointId;
        final Vec3 pos;
        VertexRef(int pId, int vId, Vec3 pos) { this.cartesianPointId = pId; this.vertexPointId = vId; this.pos = pos; }
    }

    /**
     * A closed circle edge that starts and ends at seamVertex. One is written per section per
     * radius and shared by both neighbouring side faces and by the cap.
     */
    private static final class CircleEdge {
        final VertexRef seamVertex;
        final int circleId;
        final int edgeCurveId;
        CircleEdge(VertexRef seamVertex, int circleId, int edgeCurveId) {
            this.seamVertex = seamVertex; this.circleId = circleId; this.edgeCurveId = edgeCurveId;
        }
    }

    /**
     * A cross-section frame at a segment junction. writeArcObject fills outer and inner after
     * building the frame, and inner stays null for a solid rod.
     */
    private static final class TubeSection {
        final Vec3 center;
        final Vec3 tangent;
        final Vec3 refDir; // must be ⟂ tangent
        CircleEdge outer;
        CircleEdge inner;
        TubeSection(Vec3 center, Vec3 tangent, Vec3 refDir) {
            this.center = center; this.tangent = tangent; this.refDir = refDir;
        }
    }

    // =========================================================================
    // Public API
    // =========================================================================

    public static int writeArcObject(
        ArcObject arc,
        ObjectInfo info,
        PrintWriter out,
        AtomicInteger entityId,
        int geoContextId
    ) {
        // Returns the MANIFOLD_SOLID_BREP id, or -1. Every early return up to the section check
        // happens before anything is printed.
        if (arc == null || info == null) return -1;
        if (arc.isClosed()) return -1; // this exporter is for open tubes
        CoordinateSystem coords = info.getCoords();
        String productName = arc.name != null ? arc.name : "ArcTube";

        // Example: diameter 20 and wall 2 give outerR 10 and innerR 8. A wall of 10 or more gives
        // innerR at most 0, which becomes 0.
        double outerR = arc.getTubeDiameter() * 0.5;
        if (!(outerR > RADIUS_EPS)) return -1;
        double innerR;
        double wall = arc.getTubeWall();
        innerR = outerR - wall;
        // innerR 0 means a solid rod with no bore faces and full-disc caps. A negative wall would
        // push innerR above outerR, and the next line also sets that case to 0.
        if (!(innerR > RADIUS_EPS)) innerR = 0.0;
        if (innerR >= outerR) innerR = 0.0;

        DirectrixData directrix = buildDirectrix(arc, coords);
        if (directrix == null || directrix.segments.isEmpty()) return -1;
        List<TubeSection> sections = buildTubeSections(directrix);
        // n segments need n+1 sections, because sections i and i+1 bound segment i.
        if (sections == null || sections.size() != directrix.segments.size() + 1) return -1;

        // Single quotes are doubled because STEP string literals are delimited by single quotes.
        STEPExporterUtils.writeProductDefinition(out, entityId, productName.replace("'", "''"), arc.getClass().getSimpleName());
        // Holds text with placeholders that can only be filled once the brep id exists, so it is
        // printed after the brep below.
        String advancedBrepShapeRepresentationData = STEPExporterUtils.writeAdvancedBrepShapeRepresentation(out, entityId, info);

        // All circles are written first so that each junction circle is one shared edge between
        // the faces on either side of it, and between a side face and a cap at the ends.
        for (TubeSection s : sections) {
            s.outer = writeFullCircleEdge(out, entityId, s.center, s.tangent, s.refDir, outerR);
            if (innerR > 0.0) {
                s.inner = writeFullCircleEdge(out, entityId, s.center, s.tangent, s.refDir, innerR);
            }
        }

        // Face order is the outer then the inner face for each segment, followed by the start cap
        // and the end cap.
        List<Integer> faceIds = new ArrayList<>();
        for (int i = 0; i < directrix.segments.size(); i++) {
            PathSeg seg = directrix.segments.get(i);
            TubeSection a = sections.get(i);
            TubeSection b = sections.get(i + 1);

            if (seg instanceof LineSeg) {
                // The outer face uses sameSense true and the bore face uses false. The bore face
                // normal therefore points toward the axis, which is out of the tube material.
                faceIds.add(writeCylindricalSideFace(out, entityId, a, b, outerR, true, false));
                if (innerR > 0.0) {
                    faceIds.add(writeCylindricalSideFace(out, entityId, a, b, innerR, false, true));
                }
            } else if (seg instanceof ArcSeg) {
                ArcSeg arcSeg = (ArcSeg) seg;
                faceIds.add(writeToroidalSideFace(out, entityId, arcSeg, a, b, outerR, true, false));
                if (innerR > 0.0) {
                    faceIds.add(writeToroidalSideFace(out, entityId, arcSeg, a, b, innerR, false, true));
                }
            } else {
                // buildDirectrix adds only LineSeg and ArcSeg, so this branch needs another
                // segment type to be reached.
                return -1;
            }
        }

        // Open ends => end caps.
        TubeSection s0 = sections.get(0);
        // The start cap normal opposes the first tangent and the end cap normal follows the last
        // tangent, so both face out of the solid.
        TubeSection sN = sections.get(sections.size() - 1);
        faceIds.add(writeEndCap(out, entityId, s0, s0.tangent.times(-1.0))); // start cap
        faceIds.add(writeEndCap(out, entityId, sN, sN.tangent));              // end cap

        int shellId = createClosedShell(faceIds, out, entityId);
        int brepId = entityId.getAndIncrement();
        out.printf(Locale.US, "#%d=MANIFOLD_SOLID_BREP('%s',#%d);%n", brepId, productName.replace("'", "''"), shellId);
        // Fills the deferred representation text with the new brep id and the caller's geometric
        // context id.
        out.print(advancedBrepShapeRepresentationData
            .replace("$MANIFOLD_SOLID_BREP-ID$", String.valueOf(brepId))
            .replace("#$GEOMETRIC_REPRESENTATION_CONTEXT-ID$", "#" + geoContextId));

        return brepId;
    }

    // =========================================================================
    // Directrix construction
    // =========================================================================

    private static double clamp(double v, double lo, double hi) {
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }

    /**
     * Returns a unit vector perpendicular to t. t is crossed with +Z unless it lies within about
     * 26° of the Z axis (|z| ≥ 0.9), and then with +X instead. Example: for t=(0,0,1), X × t gives
     * (0,-1,0).
     */
    private static Vec3 pickPerpendicular(Vec3 t) {
        Vec3 tn = (t != null && !(t.length() < EPS)) ? t.getNormal() : new Vec3(0, 0, 1);
        Vec3 ref;
        if (Math.abs(tn.z) < 0.9) ref = new Vec3(0, 0, 1).cross(tn);
        else ref = new Vec3(1, 0, 0).cross(tn);
        if (ref.length() < EPS) ref = new Vec3(0, 1, 0).cross(tn);
        return ref.length() > EPS ? ref.getNormal() : new Vec3(1, 0, 0);
    }

    /**
     * Rotates v about the axis by the right-hand rule using Rodrigues' formula. Example:
     * v=(1,0,0), axis Z and angle π/2 leave only term2 = Z × X = (0,1,0).
     */
    private static Vec3 rotateAroundAxis(Vec3 v, Vec3 axisUnit, double angleRad) {
        Vec3 a = (axisUnit != null && !(axisUnit.length() < EPS)) ? axisUnit.getNormal() : new Vec3(0, 0, 1);
        Vec3 vv = new Vec3(v);
        double c = Math.cos(angleRad);
        double s = Math.sin(angleRad);
        Vec3 term1 = vv.times(c);
        Vec3 term2 = a.cross(vv).times(s);
        Vec3 term3 = a.times(a.dot(vv) * (1.0 - c));
        return term1.plus(term2).plus(term3);
    }

    /**
     * Removes from ref its component along the tangent, then normalizes the result. Example: ref
     * (1,0,1) with tangent (0,0,1) gives (1,0,0). A null ref, or a ref parallel to the tangent,
     * falls back to pickPerpendicular.
     */
    private static Vec3 sanitizeRefDir(Vec3 ref, Vec3 tangent) {
        Vec3 t = (tangent != null && !(tangent.length() < EPS)) ? tangent.getNormal() : new Vec3(0, 0, 1);
        Vec3 r = (ref == null) ? pickPerpendicular(t) : new Vec3(ref);
        r = r.minus(t.times(t.dot(r)));
        if (r.length() < EPS) r = pickPerpendicular(t);
        return r.getNormal();
    }

    /**
     * Builds one frame at the path start and one at the end of each segment. The reference
     * direction of each frame places the seam vertices of its circles.
     */
    private static List<TubeSection> buildTubeSections(DirectrixData directrix) {
        if (directrix == null || directrix.segments.isEmpty()) return null;
        List<TubeSection> sections = new ArrayList<>();

        PathSeg first = directrix.segments.get(0);
        Vec3 p0 = first.start;
        Vec3 t0 = first.startTangent();
        Vec3 r0 = null;

        // Use the radial direction of the first arc, if any, as the initial reference direction.
        ArcSeg firstArc = null;
        // After a leading straight, the first arc's xDir is perpendicular to the start tangent.
        // Using it keeps the seam in the bend plane.
        for (PathSeg s : directrix.segments) {
            if (s instanceof ArcSeg) { firstArc = (ArcSeg) s; break; }
        }
        if (firstArc != null && firstArc.xDir != null && firstArc.xDir.length() > EPS) {
            r0 = sanitizeRefDir(firstArc.xDir, t0);
        }
        if (r0 == null) r0 = sanitizeRefDir(pickPerpendicular(t0), t0);

        sections.add(new TubeSection(p0, t0.getNormal(), r0));

        // The reference is transported along the path. Straights keep it unchanged, and arcs
        // rotate it about the arc axis by the same sweep that turns the tangent, so consecutive
        // seam vertices line up without twist.
        Vec3 curRef = r0;
        for (int i = 0; i < directrix.segments.size(); i++) {
            PathSeg seg = directrix.segments.get(i);
            Vec3 tEnd = seg.endTangent();

            if (seg instanceof ArcSeg) {
                ArcSeg a = (ArcSeg) seg;
                curRef = rotateAroundAxis(curRef, a.axis, a.sweep);
            }
            // Re-projection onto the new tangent's normal plane removes rounding drift before the
            // reference is stored.
            curRef = sanitizeRefDir(curRef, tEnd);

            sections.add(new TubeSection(seg.end, tEnd.getNormal(), curRef));
        }
        return sections;
    }

    private static DirectrixData buildDirectrix(ArcObject arc, CoordinateSystem coords) {
        Vec3[] local = arc.getVertexPositions();
        if (local == null || local.length < 2) return null;

        Vec3[] p = new Vec3[local.length];
        Mat4 toWorld = coords.fromLocal();
        // The geometry is built in world space, so every vertex goes through the object's
        // fromLocal matrix.
        for (int i = 0; i < local.length; i++) p[i] = toWorld.times(local[i]);

        DirectrixData out = new DirectrixData();
        out.closed = arc.isClosed();
        if (out.closed) return null; // not for closed torus

        double bendR = arc.getBendRadius();
        // Without a usable bend radius the path is a plain polyline. Legs of MIN_SEG_LEN or less
        // are skipped.
        if (!(bendR > RADIUS_EPS)) {
            // no arcs => straight polyline
            for (int i = 0; i < p.length - 1; i++) {
                double len = p[i].distance(p[i + 1]);
                if (len > MIN_SEG_LEN) {
                    out.segments.add(new LineSeg(p[i], p[i + 1], len));
                    out.endParam += len;
                }
            }
            return out.endParam > 0.0 ? out : null;
        }

        Vec3 curr = p[0];
        // Each interior vertex B is filleted between its neighbours A and C. curr tracks where the
        // previous fillet ended, starting at the first vertex.
        for (int i = 1; i <= p.length - 2; i++) {
            Vec3 A = p[i - 1];
            Vec3 B = p[i];
            Vec3 C = p[i + 1];

            Vec3 BA = A.minus(B);
            Vec3 BC = C.minus(B);
            double lenBA = BA.length();
            double lenBC = BC.length();
            // Coincident neighbouring vertices reject the whole path rather than being skipped.
            if (!(lenBA > EPS) || !(lenBC > EPS)) return null;

            Vec3 dirBA = BA.times(1.0 / lenBA);
            Vec3 dirBC = BC.times(1.0 / lenBC);

            double dot = dirBA.dot(dirBC);
            if (Double.isNaN(dot)) return null;
            if (dot > 1.0) dot = 1.0;
            if (dot < -1.0) dot = -1.0;

            double interior = Math.acos(dot);               // [0..PI]
            // A straight-through vertex has dot -1, interior π and turn 0. A right-angle corner
            // gives a turn of π/2.
            double sweep = Math.PI - interior;              // turn angle
            if (sweep <= MIN_BEND_SWEEP) continue;          // almost straight

            // The distance from the corner to each tangent point is R·tan(turn/2). Example: R=10
            // and a 90° turn give 10, while a 60° turn gives about 5.774. The fillet must fit
            // inside both legs, or the path fails.
            double shift = bendR * Math.tan(sweep * 0.5);
            double maxShift = Math.min(lenBA, lenBC);
            if (!(shift > MIN_SEG_LEN) || shift >= maxShift) return null;

            Vec3 dirToA = BA.getNormal();
            Vec3 dirToC = BC.getNormal();
            Vec3 aPoint = B.plus(dirToA.times(shift));
            Vec3 cPoint = B.plus(dirToC.times(shift));

            // dirToA points from B back toward A, so this is how far the previous fillet's end
            // lies before this fillet's start. Example: A=(0,0,0), B=(20,0,0) and shift 10 put
            // aPoint at (10,0,0), so with curr=A the length is 10.
            double straightLen = curr.minus(aPoint).dot(dirToA);
            // Signed length along the leg. A negative value means the previous arc ends beyond
            // this arc's start, and this test rejects that as well as NaN.
            if (!(straightLen >= -MIN_SEG_LEN)) return null;
            if (straightLen > MIN_SEG_LEN) {
                out.segments.add(new LineSeg(curr, aPoint, straightLen));
                out.endParam += straightLen;
            }

            // buildArcSeg checks that a true arc of radius bendR joins the two tangent points. If
            // it cannot confirm this, the path fails.
            ArcSeg arcSeg = buildArcSeg(A, B, C, aPoint, cPoint, bendR);
            if (arcSeg == null) return null;

            out.segments.add(arcSeg);
            out.centerlineLength += bendR * arcSeg.sweep;
            out.endParam += arcSeg.paramLen;
            // The next straight begins where this fillet leaves the corner.
            curr = cPoint;
        }

        // The final straight runs from the last fillet exit, or from the first vertex if no fillet
        // was built, to the last vertex.
        Vec3 end = p[p.length - 1];
        double lastLen = curr.distance(end);
        if (lastLen > MIN_SEG_LEN) {
            out.segments.add(new LineSeg(curr, end, lastLen));
            out.endParam += lastLen;
        }

        return (out.endParam > 0.0 && !out.segments.isEmpty()) ? out : null;
    }

    /**
     * Tries both orientations of the bend normal. For each it derives the centre from the start
     * and from the end, and the turn angle, endpoint and end tangent must all match within
     * tolerance. The passing candidate with the lowest combined error is returned, or null if none
     * passes.
     */
    private static ArcSeg buildArcSeg(Vec3 A, Vec3 B, Vec3 C, Vec3 start, Vec3 end, double radius) {
        if (!(radius > RADIUS_EPS)) return null;

        Vec3 tIn = B.minus(A);
        Vec3 tOut = C.minus(B);
        if (tIn.length() <= EPS || tOut.length() <= EPS) return null;

        tIn = tIn.getNormal();
        tOut = tOut.getNormal();

        Vec3 n = tIn.cross(tOut);
        if (!(n.length() > EPS)) return null; // collinear => no arc
        n = n.getNormal();

        double dot = tIn.dot(tOut);
        if (dot > 1.0) dot = 1.0;
        else if (dot < -1.0) dot = -1.0;
        double expectedSweep = Math.acos(dot);
        if (!(expectedSweep > MIN_BEND_SWEEP)) return null;

        final double posTol = Math.max(1e-6, radius * 1e-6);
        final double centerTol = Math.max(1e-6, radius * 1e-6);
        final double sweepTol = Math.max(1e-7, expectedSweep * 1e-6);
        final double minAlign = 0.999999;

        ArcSeg best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        double bestCenterMismatch = Double.POSITIVE_INFINITY;
        double bestEndMismatch = Double.POSITIVE_INFINITY;

        for (int s = 0; s < 2; s++) {
            Vec3 axis = (s == 0) ? n : n.times(-1.0);

            // With axis tIn × tOut, xDir points from the turn side back toward the start, so yDir
            // equals tIn. The opposite orientation places its two centres on different sides and
            // fails the centre check.
            Vec3 xDir = tIn.cross(axis);   // radial direction from center toward arc start
            if (xDir.length() <= EPS) continue;
            xDir = xDir.getNormal();

            Vec3 yDir = axis.cross(xDir);  // points along increasing sweep
            if (yDir.length() <= EPS) continue;
            yDir = yDir.getNormal();

            // Worked example: A=(0,0,0), B=(20,0,0), C=(20,20,0), R=10 and start (10,0,0) give
            // xDir -Y and center0 (10,10,0).
            Vec3 center0 = start.minus(xDir.times(radius));

            // Continuing the example: rEnd is +X, so center1 = (20,10,0) − 10·X = (10,10,0), which
            // matches center0.
            Vec3 rEnd = tOut.cross(axis);
            if (rEnd.length() <= EPS) continue;
            rEnd = rEnd.getNormal();
            Vec3 center1 = end.minus(rEnd.times(radius));
            double cMismatch = center0.distance(center1);
            if (cMismatch > centerTol) continue;

            Vec3 rel = end.minus(center0);
            // Here rel=(10,0,0) and yDir=X, so u = atan2(10,0) = π/2, which equals the expected
            // turn.
            double u = Math.atan2(rel.dot(yDir), rel.dot(xDir)); // local sweep
            if (u < 0.0) u += TWO_PI;
            // The upper bound lets u exceed π by only about 1e-8, since a fillet turn never
            // exceeds π.
            if (u <= MIN_BEND_SWEEP || u > 3.141592663589793) continue; // slightly above PI

            double sweepErr = Math.abs(u - expectedSweep);
            if (sweepErr > sweepTol) continue;

            Vec3 endEval = center0.plus(xDir.times(radius * Math.cos(u)))
                .plus(yDir.times(radius * Math.sin(u)));
            double posErr = endEval.distance(end);
            if (posErr > posTol) continue;

            Vec3 tEnd = xDir.times(-Math.sin(u)).plus(yDir.times(Math.cos(u)));
            if (tEnd.length() <= EPS) continue;
            tEnd = tEnd.getNormal();
            double align = tEnd.dot(tOut);
            if (align < minAlign) continue;

            // Angle errors are scaled by the radius so that every term is a length and the terms
            // can be added.
            double score = posErr + cMismatch + sweepErr * radius + (1.0 - align) * radius;
            if (score < bestScore) {
                bestScore = score;
                best = new ArcSeg(start, end, center0, axis, xDir, radius, u);
            }
        }

        return best;
    }


    // =========================================================================
    // STEP helpers
    // =========================================================================

    private static int createAxisPlacement3D(PrintWriter out, AtomicInteger entityId, Vec3 origin, Vec3 zDir, Vec3 xDir) {
        // Builds a right-handed orthonormal frame. z is normalized, x is made perpendicular to z
        // with fallbacks, y = z × x, and x is rebuilt as y × z. Each call prints four entities:
        // the point, two directions and the placement.
        if (origin == null) origin = new Vec3(0, 0, 0);
        Vec3 z = (zDir != null && !(zDir.length() < EPS)) ? zDir.getNormal() : new Vec3(0, 0, 1);
        Vec3 x = xDir;
        if (x != null && x.length() >= EPS) {
            x = x.minus(z.times(z.dot(x)));
            if (x.length() < EPS) x = null;
            else x = x.getNormal();
        }
        if (x == null) {
            // (-z.y, z.x, 0) is perpendicular to z and lies in the XY plane. It degenerates only
            // when z is nearly ±Z, which the first branch handles.
            if (Math.abs(z.z) > 0.999) x = new Vec3(1, 0, 0);
            else x = new Vec3(-z.y, z.x, 0).getNormal();
        }
        Vec3 y = z.cross(x);
        if (y.length() < EPS) {
            x = (Math.abs(z.z) > 0.999) ? new Vec3(1, 0, 0) : new Vec3(-z.y, z.x, 0).getNormal();
            y = z.cross(x);
        }
        y = y.getNormal();
        x = y.cross(z).getNormal();

        int locationId = createCartesianPoint(out, entityId, origin);
        int zDirId = createDirection(out, entityId, z);
        int refDirId = createDirection(out, entityId, x);

        int axisId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=AXIS2_PLACEMENT_3D('',#%d,#%d,#%d);%n",
            axisId, locationId, zDirId, refDirId);
        return axisId;
    }

    /**
     * Locale.US keeps a period as the decimal separator whatever the default locale is, and nine
     * decimals fix the coordinate precision written.
     */
    private static int createCartesianPoint(PrintWriter out, AtomicInteger entityId, Vec3 position) {
        int pointId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=CARTESIAN_POINT('',(%.9f,%.9f,%.9f));%n",
            pointId, position.x, position.y, position.z);
        return pointId;
    }

    private static int createDirection(PrintWriter out, AtomicInteger entityId, Vec3 direction) {
        // Every direction is normalized before printing, so callers may pass unnormalized vectors.
        Vec3 normal = direction.getNormal();
        int directionId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=DIRECTION('',(%.9f,%.9f,%.9f));%n",
            directionId, normal.x, normal.y, normal.z);
        return directionId;
    }

    private static VertexRef createVertexPointRef(PrintWriter out, AtomicInteger entityId, Vec3 position) {
        int pId = createCartesianPoint(out, entityId, position);
        int vId = entityId.getAndIncrement();
        out.printf(Locale.US, "#%d=VERTEX_POINT('',#%d);%n", vId, pId);
        return new VertexRef(pId, vId, position);
    }

    /**
     * Writes a circle in the plane normal to the section tangent and one vertex at centre plus
     * radius times the reference direction. The edge starts and ends at that vertex. Because the
     * inner and outer circles share the reference, their seam vertices lie on the same radial ray.
     */
    private static CircleEdge writeFullCircleEdge(
        PrintWriter out,
        AtomicInteger entityId,
        Vec3 center,
        Vec3 axis,
        Vec3 refDir,
        double radius
    ) {
        Vec3 z = (axis != null && !(axis.length() < EPS)) ? axis.getNormal() : new Vec3(0, 0, 1);
        Vec3 x = sanitizeRefDir(refDir, z);

        int axId = createAxisPlacement3D(out, entityId, center, z, x);
        int circleId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=CIRCLE('',#%d,%.9f);%n",
            circleId, axId, radius);

        Vec3 seamPos = center.plus(x.times(radius));
        VertexRef seamV = createVertexPointRef(out, entityId, seamPos);
        int edgeCurveId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=EDGE_CURVE('',#%d,#%d,#%d,.T.);%n",
            edgeCurveId, seamV.vertexPointId, seamV.vertexPointId, circleId);

        return new CircleEdge(seamV, circleId, edgeCurveId);
    }

    /**
     * The asterisks leave the edge's start and end vertices to be derived from the referenced edge
     * curve.
     */
    private static int createOrientedEdge(PrintWriter out, AtomicInteger entityId, int edgeCurveId, boolean orientation) {
        int oeId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=ORIENTED_EDGE('',*,*,#%d,.%s.);%n",
            oeId, edgeCurveId, orientation ? "T" : "F");
        return oeId;
    }

    private static int createEdgeLoop(PrintWriter out, AtomicInteger entityId, List<Integer> orientedEdges) {
        int edgeLoopId = entityId.getAndIncrement();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < orientedEdges.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append("#").append(orientedEdges.get(i));
        }
        out.printf(Locale.US,
            "#%d=EDGE_LOOP('',(%s));%n",
            edgeLoopId, sb.toString());
        return edgeLoopId;
    }

    /**
     * The shell lists face ids in the order collected by writeArcObject.
     */
    private static int createClosedShell(List<Integer> faceIds, PrintWriter out, AtomicInteger entityId) {
        int shellId = entityId.getAndIncrement();
        StringBuilder facesStr = new StringBuilder();
        for (int i = 0; i < faceIds.size(); i++) {
            if (i > 0) facesStr.append(",");
            facesStr.append("#").append(faceIds.get(i));
        }
        out.printf(Locale.US,
            "#%d=CLOSED_SHELL('',(%s));%n",
            shellId, facesStr.toString());
        return shellId;
    }

    /**
     * Uses the tangent and reference of section a for the cylinder. Section b's circle lies on the
     * same cylinder only because the segment is straight and the reference is carried over
     * unchanged.
     */
    private static int writeCylindricalSideFace(
        PrintWriter out,
        AtomicInteger entityId,
        TubeSection a,
        TubeSection b,
        double radius,
        boolean sameSense,
        boolean isInner
    ) {
        Vec3 axis = a.tangent.getNormal();
        Vec3 ref = sanitizeRefDir(a.refDir, axis);

        int surfAxId = createAxisPlacement3D(out, entityId, a.center, axis, ref);
        int cylSurfId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=CYLINDRICAL_SURFACE('',#%d,%.9f);%n",
            cylSurfId, surfAxId, radius);

        // A side is written only when its circles exist. For bore faces that means innerR was
        // positive when the circles were written.
        CircleEdge c0 = isInner ? a.inner : a.outer;
        CircleEdge c1 = isInner ? b.inner : b.outer;
        if (c0 == null || c1 == null) return -1;

        // Seam line connects the seam vertices of the two section circles
        int seamLineOriginId = createCartesianPoint(out, entityId, c0.seamVertex.pos);
        int seamDirId = createDirection(out, entityId, axis);
        // A unit magnitude makes the line parameter equal to distance along the seam.
        int seamVecId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=VECTOR('',#%d,1.0);%n",
            seamVecId, seamDirId);
        int seamLineId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=LINE('',#%d,#%d);%n",
            seamLineId, seamLineOriginId, seamVecId);
        int seamEdgeCurveId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=EDGE_CURVE('',#%d,#%d,#%d,.T.);%n",
            seamEdgeCurveId, c0.seamVertex.vertexPointId, c1.seamVertex.vertexPointId, seamLineId);

        // The loop follows the usual periodic-surface pattern: the start circle forward, up the
        // seam, the end circle backward, and down the seam. The same seam edge is used in both
        // senses.
        int oeSeamFwd = createOrientedEdge(out, entityId, seamEdgeCurveId, true);
        int oeSeamRev = createOrientedEdge(out, entityId, seamEdgeCurveId, false);
        int oeStartCircle = createOrientedEdge(out, entityId, c0.edgeCurveId, true);
        // Both circles turn the same way about the tangent, so closing a single loop needs the far
        // one reversed.
        int oeEndCircle = createOrientedEdge(out, entityId, c1.edgeCurveId, false);

        List<Integer> loopEdges = new ArrayList<>();
        loopEdges.add(oeStartCircle);
        loopEdges.add(oeSeamFwd);
        loopEdges.add(oeEndCircle);
        loopEdges.add(oeSeamRev);

        int edgeLoopId = createEdgeLoop(out, entityId, loopEdges);
        int faceBoundId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=FACE_BOUND('',#%d,.%s.);%n",
            faceBoundId, edgeLoopId, sameSense ? "T" : "F");

        int faceId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=ADVANCED_FACE('',(#%d),#%d,.%s.);%n",
            faceId, faceBoundId, cylSurfId, sameSense ? "T" : "F");

        return faceId;
    }

    /**
     * The torus shares the arc's centre, axis and start radial. Its major radius is the bend
     * radius and its minor radius is the tube radius.
     */
    private static int writeToroidalSideFace(
        PrintWriter out,
        AtomicInteger entityId,
        ArcSeg seg,
        TubeSection a,
        TubeSection b,
        double minorRadius,
        boolean sameSense,
        boolean isInner
    ) {
        Vec3 axis = seg.axis.getNormal();
        Vec3 xMajor = seg.xDir.getNormal();
        int torAxId = createAxisPlacement3D(out, entityId, seg.center, axis, xMajor);

        int torSurfId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=TOROIDAL_SURFACE('',#%d,%.9f,%.9f);%n",
            torSurfId, torAxId, seg.radius, minorRadius);

        CircleEdge c0 = isInner ? a.inner : a.outer;
        CircleEdge c1 = isInner ? b.inner : b.outer;
        if (c0 == null || c1 == null) return -1;

        // Seam is a circle about the torus axis through both seam vertices.
        Vec3 p0 = c0.seamVertex.pos;
        Vec3 p1 = c1.seamVertex.pos;

        // Projects the seam vertex onto the torus axis. The seam circle is then centred there with
        // radius equal to the vertex's distance from the axis. Example: centre (10,10,0), axis Z
        // and p0=(10,-2,0) give radius 12, which is bend radius 10 plus tube radius 2.
        Vec3 w0 = p0.minus(seg.center);
        double offset = w0.dot(axis);
        Vec3 seamCircleCenter = seg.center.plus(axis.times(offset));
        Vec3 r0 = p0.minus(seamCircleCenter);
        double seamCircleR = r0.length();
        if (!(seamCircleR > RADIUS_EPS)) return -1;

        Vec3 seamRefDir = sanitizeRefDir(r0, axis);
        if (seamRefDir.length() < EPS) seamRefDir = xMajor;
        Vec3 axisCircle = axis;
        Vec3 yCircle = axisCircle.cross(seamRefDir);
        if (yCircle.length() < EPS) yCircle = axis.cross(xMajor);
        yCircle = yCircle.getNormal();

        Vec3 r1 = p1.minus(seamCircleCenter);
        r1 = r1.minus(axis.times(axis.dot(r1))); // ensure planar
        // u is the angle from p0 to p1 about the axis. If it exceeds about π, the circle axis is
        // flipped so that the edge's positive direction runs from p0 to p1 the short way.
        double u = Math.atan2(r1.dot(yCircle), r1.dot(seamRefDir));
        if (u < 0.0) u += TWO_PI;
        if (u > 3.141592663589793) { // slightly above PI
            axisCircle = axis.times(-1.0);
            yCircle = axisCircle.cross(seamRefDir).getNormal();
        }

        int seamAxId = createAxisPlacement3D(out, entityId, seamCircleCenter, axisCircle, seamRefDir);
        int seamCircleId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=CIRCLE('',#%d,%.9f);%n",
            seamCircleId, seamAxId, seamCircleR);

        int seamEdgeCurveId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=EDGE_CURVE('',#%d,#%d,#%d,.T.);%n",
            seamEdgeCurveId, c0.seamVertex.vertexPointId, c1.seamVertex.vertexPointId, seamCircleId);

        int oeSeamFwd = createOrientedEdge(out, entityId, seamEdgeCurveId, true);
        int oeSeamRev = createOrientedEdge(out, entityId, seamEdgeCurveId, false);
        int oeStartCircle = createOrientedEdge(out, entityId, c0.edgeCurveId, true);
        int oeEndCircle = createOrientedEdge(out, entityId, c1.edgeCurveId, false);

        List<Integer> loopEdges = new ArrayList<>();
        loopEdges.add(oeStartCircle);
        loopEdges.add(oeSeamFwd);
        loopEdges.add(oeEndCircle);
        loopEdges.add(oeSeamRev);

        int edgeLoopId = createEdgeLoop(out, entityId, loopEdges);
        int faceBoundId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=FACE_BOUND('',#%d,.%s.);%n",
            faceBoundId, edgeLoopId, sameSense ? "T" : "F");

        int faceId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=ADVANCED_FACE('',(#%d),#%d,.%s.);%n",
            faceId, faceBoundId, torSurfId, sameSense ? "T" : "F");

        return faceId;
    }

    /**
     * The cap plane normal is the given outward direction. The outer circle forms the outer bound,
     * and the inner circle, when present, cuts a hole.
     */
    private static int writeEndCap(
        PrintWriter out,
        AtomicInteger entityId,
        TubeSection sec,
        Vec3 outwardNormal
    ) {
        // A missing or zero outward normal falls back to the section tangent, which makes the cap
        // face along the tube direction.
        Vec3 n = (outwardNormal != null && !(outwardNormal.length() < EPS)) ? outwardNormal.getNormal() : sec.tangent;
        Vec3 ref = sanitizeRefDir(sec.refDir, n);
        int axId = createAxisPlacement3D(out, entityId, sec.center, n, ref);

        int planeId = entityId.getAndIncrement();
        out.printf(Locale.US, "#%d=PLANE('',#%d);%n", planeId, axId);

        // The section circles run about the section tangent, so a cap facing against the
        // tangent uses them in the opposite sense.
        boolean alongTangent = n.dot(sec.tangent) > 0.0;
        int oeOuter = createOrientedEdge(out, entityId, sec.outer.edgeCurveId, alongTangent);
        List<Integer> outerLoopEdges = new ArrayList<>();
        outerLoopEdges.add(oeOuter);
        int outerLoopId = createEdgeLoop(out, entityId, outerLoopEdges);
        int faceOuterBoundId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=FACE_OUTER_BOUND('',#%d,.T.);%n",
            faceOuterBoundId, outerLoopId);

        List<Integer> bounds = new ArrayList<>();
        bounds.add(faceOuterBoundId);

        // Only tubes with a positive inner radius have a bore circle, so a solid rod gets a full
        // disc.
        if (sec.inner != null) {
            // The hole loop uses the inner circle in the sense opposite to the outer circle, so it
            // runs opposite to the outer loop about the cap normal.
            int oeInner = createOrientedEdge(out, entityId, sec.inner.edgeCurveId, !alongTangent);
            List<Integer> innerLoopEdges = new ArrayList<>();
            innerLoopEdges.add(oeInner);
            int innerLoopId = createEdgeLoop(out, entityId, innerLoopEdges);
            int faceBoundInnerId = entityId.getAndIncrement();
            out.printf(Locale.US,
                "#%d=FACE_BOUND('',#%d,.T.);%n",
                faceBoundInnerId, innerLoopId);
            bounds.add(faceBoundInnerId);
        }

        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bounds.size(); i++) {
            if (i > 0) b.append(",");
            b.append("#").append(bounds.get(i));
        }
        // The plane's normal was built from the outward normal, so the face uses it as is.
        int faceId = entityId.getAndIncrement();
        out.printf(Locale.US,
            "#%d=ADVANCED_FACE('',(%s),#%d,.T.);%n",
            faceId, b.toString(), planeId);

        return faceId;
    }
}
