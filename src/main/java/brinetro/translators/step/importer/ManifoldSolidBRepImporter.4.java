package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.MeshVertex;
import brinetro.object.ObjectInfo;
import brinetro.object.STEPBRepObject;
import brinetro.object.TriangleMesh;
import brinetro.translators.step.model.STEPEntity;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ManifoldSolidBRepImporter {

    /**
     * Caches a point's plane coordinates so the triangle-versus-loop tests do not recompute
     * point.minus(origin) for every loop edge. The coordinates are true lengths only when xAxis
     * and yAxis are unit length and orthogonal.
     */
    private static final class ProjectedVertex {
        final Vec3 point;
        final double x;
        final double y;

        ProjectedVertex(Vec3 point, Vec3 origin, Vec3 xAxis, Vec3 yAxis) {
            this(point, point.minus(origin).dot(xAxis), point.minus(origin).dot(yAxis));
        }

        ProjectedVertex(Vec3 point, double x, double y) {
            this.point = point;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Parallel arrays that must have equal length. size() reads only xs and treats a null xs as an
     * empty loop.
     */
    private static final class ProjectedLoop2D {
        final double[] xs;
        final double[] ys;

        ProjectedLoop2D(double[] xs, double[] ys) {
            this.xs = xs;
            this.ys = ys;
        }

        int size() {
            return xs == null ? 0 : xs.length;
        }
    }

    /**
     * Builds the loop polygon from each edge's start point only. The closing side runs from the
     * last start back to the first. Null edges and edges with no start are skipped, so the polygon
     * can lose corners.
     */
    private static List<Vec3> extractLoopPoints(STEPBRepObject.BRepLoop loop) {
        ArrayList<Vec3> points = new ArrayList<>();
        if (loop == null || loop.getEdges() == null) {
            return points;
        }

        for (STEPBRepObject.BRepEdge edge : loop.getEdges()) {
            if (edge != null && edge.getStart() != null) {
                points.add(edge.getStart());
            }
        }
        return points;
    }

    private static ProjectedLoop2D projectLoopTo2D(List<Vec3> loop, Vec3 origin, Vec3 xAxis, Vec3 yAxis) {
        // Empty arrays give size 0, so the inside tests return false and the distance tests return
        // infinity.
        if (loop == null || loop.isEmpty()) {
            return new ProjectedLoop2D(new double[0], new double[0]);
        }

        double[] xs = new double[loop.size()];
        double[] ys = new double[loop.size()];
        for (int i = 0; i < loop.size(); i++) {
            Vec3 point = loop.get(i);
            xs[i] = point.minus(origin).dot(xAxis);
            ys[i] = point.minus(origin).dot(yAxis);
        }
        return new ProjectedLoop2D(xs, ys);
    }

    private static boolean isPointInsideProjectedLoop(double px, double py, ProjectedLoop2D loop) {
        // Fewer than three points enclose no area. Such loops can still match through the
        // near-boundary distance test.
        if (loop == null || loop.size() < 3) {
            return false;
        }

        boolean inside = false;
        // Even-odd ray cast toward +x, with j trailing i so that (last, first) closes the loop.
        // The half-open test (ay > py) != (by > py) counts a vertex at exactly py once, not twice.
        // It also excludes horizontal edges, so the division is reached only when by != ay.
        for (int i = 0, j = loop.size() - 1; i < loop.size(); j = i++) {
            double ax = loop.xs[i];
            double ay = loop.ys[i];
            double bx = loop.xs[j];
            double by = loop.ys[j];
            boolean intersects = ((ay > py) != (by > py)) &&
                    (px < (bx - ax) * (py - ay) / ((by - ay) == 0.0 ? 1.0e-12 : (by - ay)) + ax);
            if (intersects) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Points on the edge or just outside it count as inside, which absorbs rounding in the
     * projected coordinates.
     */
    private static boolean isPointInsideProjectedLoopOrNearBoundary(double px, double py, ProjectedLoop2D loop, double tolerance) {
        return isPointInsideProjectedLoop(px, py, loop) ||
                distanceToProjectedLoop(px, py, loop) <= tolerance;
    }

    private static double distanceToProjectedLoop(double px, double py, ProjectedLoop2D loop) {
        // At least one segment is needed. Returning infinity makes every "<= tolerance" comparison
        // false.
        if (loop == null || loop.size() < 2) {
            return Double.POSITIVE_INFINITY;
        }

        double best = Double.POSITIVE_INFINITY;
        for (int i = 0, j = loop.size() - 1; i < loop.size(); j = i++) {
            best = Math.min(best, distanceToSegment2D(px, py, loop.xs[j], loop.ys[j], loop.xs[i], loop.ys[i]));
        }
        return best;
    }

    /**
     * Same even-odd test as the ProjectedLoop2D overload, but it projects every loop point again
     * on each call.
     */
    private static boolean isPointInsideLoop(Vec3 point, List<Vec3> loop, Vec3 origin, Vec3 xAxis, Vec3 yAxis) {
        if (loop == null || loop.size() < 3) {
            return false;
        }

        double px = point.minus(origin).dot(xAxis);
        double py = point.minus(origin).dot(yAxis);
        boolean inside = false;

        for (int i = 0, j = loop.size() - 1; i < loop.size(); j = i++) {
            Vec3 a = loop.get(i);
            Vec3 b = loop.get(j);
            double ax = a.minus(origin).dot(xAxis);
            double ay = a.minus(origin).dot(yAxis);
            double bx = b.minus(origin).dot(xAxis);
            double by = b.minus(origin).dot(yAxis);

            boolean intersects = ((ay > py) != (by > py)) &&
                    (px < (bx - ax) * (py - ay) / ((by - ay) == 0.0 ? 1.0e-12 : (by - ay)) + ax);
            if (intersects) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static boolean isPointInsideLoopOrNearBoundary(Vec3 point, List<Vec3> loop,
                                                           Vec3 origin, Vec3 xAxis, Vec3 yAxis,
                                                           double tolerance) {
        return isPointInsideLoop(point, loop, origin, xAxis, yAxis) ||
                distanceToProjectedLoop(point, loop, origin, xAxis, yAxis) <= tolerance;
    }

    /**
     * Tolerance is 0.25% of the larger side of the projected bounding box, with a floor of 1e-6.
     * For example, a loop spanning 40 x 10 gives 0.1. An empty loop gives 0.0, so only exact hits
     * count.
     */
    private static double computeProjectedLoopBoundaryTolerance(List<Vec3> loop, Vec3 origin, Vec3 xAxis, Vec3 yAxis) {
        if (loop == null || loop.isEmpty()) {
            return 0.0;
        }

        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (Vec3 point : loop) {
            double px = point.minus(origin).dot(xAxis);
            double py = point.minus(origin).dot(yAxis);
            minX = Math.min(minX, px);
            minY = Math.min(minY, py);
            maxX = Math.max(maxX, px);
            maxY = Math.max(maxY, py);
        }

        double span = Math.max(maxX - minX, maxY - minY);
        return Math.max(1.0e-6, span * 0.0025);
    }

    private static double distanceToProjectedLoop(Vec3 point, List<Vec3> loop, Vec3 origin, Vec3 xAxis, Vec3 yAxis) {
        if (loop == null || loop.size() < 2) {
            return Double.POSITIVE_INFINITY;
        }

        double px = point.minus(origin).dot(xAxis);
        double py = point.minus(origin).dot(yAxis);
        double best = Double.POSITIVE_INFINITY;

        for (int i = 0, j = loop.size() - 1; i < loop.size(); j = i++) {
            Vec3 a = loop.get(i);
            Vec3 b = loop.get(j);
            double ax = a.minus(origin).dot(xAxis);
            double ay = a.minus(origin).dot(yAxis);
            double bx = b.minus(origin).dot(xAxis);
            double by = b.minus(origin).dot(yAxis);
            best = Math.min(best, distanceToSegment2D(px, py, ax, ay, bx, by));
        }
        return best;
    }

    private static double distanceToSegment2D(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double len2 = dx * dx + dy * dy;
        // A zero-length segment is treated as a point, which avoids dividing by len2.
        if (len2 <= 1.0e-18) {
            double sx = px - ax;
            double sy = py - ay;
            return Math.sqrt(sx * sx + sy * sy);
        }

        // t is the projection parameter along a->b. Clamping it to [0,1] keeps the closest point
        // on the segment. Example: a=(0,0), b=(2,0), p=(3,1) gives t=1.5, clamped to 1, so the
        // closest point is (2,0) at distance 1.
        double t = ((px - ax) * dx + (py - ay) * dy) / len2;
        t = Math.max(0.0, Math.min(1.0, t));
        double cx = ax + t * dx;
        double cy = ay + t * dy;
        double sx = px - cx;
        double sy = py - cy;
        return Math.sqrt(sx * sx + sy * sy);
    }

    private static boolean triangleIntersectsProjectedLoopBoundary(Vec3 v0, Vec3 v1, Vec3 v2,
                                                                   List<Vec3> loop,
                                                                   Vec3 origin, Vec3 xAxis, Vec3 yAxis,
                                                                   double tolerance) {
        if (loop == null || loop.size() < 2) {
            return false;
        }

        double x0 = v0.minus(origin).dot(xAxis);
        double y0 = v0.minus(origin).dot(yAxis);
        double x1 = v1.minus(origin).dot(xAxis);
        double y1 = v1.minus(origin).dot(yAxis);
        double x2 = v2.minus(origin).dot(xAxis);
        double y2 = v2.minus(origin).dot(yAxis);

        // Every triangle edge is tested against every loop edge, and the first hit ends the
        // search. Edge direction does not matter to segmentsIntersect2D.
        for (int i = 0, j = loop.size() - 1; i < loop.size(); j = i++) {
            Vec3 a = loop.get(i);
            Vec3 b = loop.get(j);
            double ax = a.minus(origin).dot(xAxis);
            double ay = a.minus(origin).dot(yAxis);
            double bx = b.minus(origin).dot(xAxis);
            double by = b.minus(origin).dot(yAxis);
            if (segmentsIntersect2D(x0, y0, x1, y1, ax, ay, bx, by, tolerance) ||
                segmentsIntersect2D(x1, y1, x2, y2, ax, ay, bx, by, tolerance) ||
                segmentsIntersect2D(x2, y2, x0, y0, ax, ay, bx, by, tolerance)) {
                return true;
            }
        }
        return false;
    }

    private static boolean triangleIntersectsProjectedLoopBoundary(ProjectedVertex v0, ProjectedVertex v1, ProjectedVertex v2,
                                                                   ProjectedLoop2D loop, double tolerance) {
        if (loop == null || loop.size() < 2) {
            return false;
        }

        for (int i = 0, j = loop.size() - 1; i < loop.size(); j = i++) {
            double ax = loop.xs[j];
            double ay = loop.ys[j];
            double bx = loop.xs[i];
            double by = loop.ys[i];
            if (segmentsIntersect2D(v0.x, v0.y, v1.x, v1.y, ax, ay, bx, by, tolerance) ||
                segmentsIntersect2D(v1.x, v1.y, v2.x, v2.y, ax, ay, bx, by, tolerance) ||
                segmentsIntersect2D(v2.x, v2.y, v0.x, v0.y, ax, ay, bx, by, tolerance)) {
                return true;
            }
        }
        return false;
    }

    private static boolean segmentsIntersect2D(double ax, double ay, double bx, double by,
                                               double cx, double cy, double dx, double dy,
                                               double tolerance) {
        // Each o value is twice the signed area of the triangle and its sign gives the side. Here
        // tolerance is compared against an area-scaled value, while pointOnSegment2D uses the same
        // number as a length.
        double o1 = orientation2D(ax, ay, bx, by, cx, cy);
        double o2 = orientation2D(ax, ay, bx, by, dx, dy);
        double o3 = orientation2D(cx, cy, dx, dy, ax, ay);
        double o4 = orientation2D(cx, cy, dx, dy, bx, by);

        // Proper crossing: each segment's endpoints lie on opposite sides of the other, each
        // beyond tolerance.
        if (((o1 > tolerance && o2 < -tolerance) || (o1 < -tolerance && o2 > tolerance)) &&
            ((o3 > tolerance && o4 < -tolerance) || (o3 < -tolerance && o4 > tolerance))) {
            return true;
        }

        // Touching or collinear cases. pointOnSegment2D only checks the padded bounding box, which
        // is enough once the orientation is near zero.
        return (Math.abs(o1) <= tolerance && pointOnSegment2D(cx, cy, ax, ay, bx, by, tolerance)) ||
               (Math.abs(o2) <= tolerance && pointOnSegment2D(dx, dy, ax, ay, bx, by, tolerance)) ||
               (Math.abs(o3) <= tolerance && pointOnSegment2D(ax, ay, cx, cy, dx, dy, tolerance)) ||
               (Math.abs(o4) <= tolerance && pointOnSegment2D(bx, by, cx, cy, dx, dy, tolerance));
    }

    private static double orientation2D(double ax, double ay, double bx, double by, double cx, double cy) {
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    }

    private static boolean pointOnSegment2D(double px, double py, double ax, double ay, double bx, double by, double tolerance) {
        return px >= Math.min(ax, bx) - tolerance && px <= Math.max(ax, bx) + tolerance &&
               py >= Math.min(ay, by) - tolerance && py <= Math.max(ay, by) + tolerance;
    }

    /**
     * Spline types are matched against every type of a complex entity. The bounded-surface types
     * are matched only against the primary type.
     */
    private static boolean shouldPreferSurfacePatch(STEPEntity surfaceEntity) {
        if (surfaceEntity == null) {
            return false;
        }

        List<String> allTypes = surfaceEntity.getAllTypes();
        return allTypes.contains("B_SPLINE_SURFACE_WITH_KNOTS") ||
                allTypes.contains("RATIONAL_B_SPLINE_SURFACE") ||
                allTypes.contains("B_SPLINE_SURFACE") ||
                "CURVE_BOUNDED_SURFACE".equals(surfaceEntity.getType()) ||
                "RECTANGULAR_TRIMMED_SURFACE".equals(surfaceEntity.getType()) ||
                "BOUNDED_SURFACE".equals(surfaceEntity.getType());
    }

    /**
     * Null lists and null entries count as zero.
     */
    private static int countOuterLoops(List<STEPBRepObject.BRepLoop> loops) {
        int count = 0;
        if (loops == null) {
            return 0;
        }
        for (STEPBRepObject.BRepLoop loop : loops) {
            if (loop != null && loop.isOuter()) {
                count++;
            }
        }
        return count;
    }

    private static int countLoopEdges(List<STEPBRepObject.BRepLoop> loops) {
        int count = 0;
        if (loops == null) {
            return 0;
        }
        for (STEPBRepObject.BRepLoop loop : loops) {
            if (loop != null && loop.getEdges() != null) {
                count += loop.getEdges().size();
            }
        }
        return count;
    }

    /**
     * Short summary for diagnostics. Unrecognized patch kinds report their simple class name.
     */
    private static String describePatch(STEPBRepObject.SurfacePatch patch) {
        if (patch == null) {
            return "none";
        }

        if (patch instanceof STEPBRepObject.MeshBackedPatch) {
            STEPBRepObject.MeshBackedPatch meshPatch = (STEPBRepObject.MeshBackedPatch) patch;
            return "verts=" + meshPatch.getVertexCount() + " tris=" + meshPatch.getFaceCount();
        }
        if (patch instanceof STEPBRepObject.NurbsPatch) {
            STEPBRepObject.NurbsPatch nurbsPatch = (STEPBRepObject.NurbsPatch) patch;
            return "cp=" + nurbsPatch.getUControlCount() + "x" + nurbsPatch.getVControlCount() +
                    " deg=" + nurbsPatch.getUDegree() + "x" + nurbsPatch.getVDegree() +
                    " rational=" + nurbsPatch.isRational();
        }
        if (patch instanceof STEPBRepObject.AnalyticPatch) {
            return "bounds";
        }
        return patch.getClass().getSimpleName();
    }

    private static STEPBRepObject.MeshBackedPatch createFaceRenderPatchFromImporter(STEPEntity faceEntity,
                                                                                    Map<String, STEPEntity> entities,
                                                                                    CoordinateSystem coords) {
        // Reuses the regular face tessellation. A null result or any object other than a
        // TriangleMesh yields null.
        ObjectInfo faceInfo = processAdvancedFace(faceEntity, entities, coords, "BRepFace");
        if (faceInfo == null || !(faceInfo.getObject() instanceof TriangleMesh)) {
            return null;
        }

        TriangleMesh mesh = (TriangleMesh) faceInfo.getObject();
        MeshVertex[] meshVertices = mesh.getVertices();
        TriangleMesh.Face[] meshFaces = mesh.getFaces();
        // At least three vertices and one face are needed to form a patch.
        if (meshVertices == null || meshVertices.length < 3 || meshFaces == null || meshFaces.length == 0) {
            return null;
        }

        ArrayList<Vec3> vertices = new ArrayList<>(meshVertices.length);
        for (MeshVertex vertex : meshVertices) {
            vertices.add(new Vec3(vertex.r));
        }
        ArrayList<int[]> faces = new ArrayList<>(meshFaces.length);
        for (TriangleMesh.Face meshFace : meshFaces) {
            // Only the first three indices of each face are kept. They stay valid because vertices
            // keep the mesh's order.
            faces.add(new int[]{meshFace.getVertex(0), meshFace.getVertex(1), meshFace.getVertex(2)});
        }
        STEPBRepObject.MeshBackedPatch patch = new STEPBRepObject.MeshBackedPatch();
        patch.setTessellation(vertices, faces);
        return patch;
    }

    private static STEPBRepObject.MeshBackedPatch createTrimmedNurbsDisplayPatch(
            STEPBRepObject.NurbsPatch patch,
            List<STEPBRepObject.BRepLoop> loops) {
        if (patch == null || loops == null || loops.isEmpty()) {
            return null;
        }

        List<List<Vec3>> loopPoints = new ArrayList<>();
        List<Boolean> outerFlags = new ArrayList<>();
        for (STEPBRepObject.BRepLoop loop : loops) {
            List<Vec3> points = extractLoopPoints(loop);
            // Loops with fewer than three points cannot be trimmed against and are dropped.
            // outerFlags is appended in the same step, so it stays index-aligned with loopPoints.
            if (points.size() < 3) {
                continue;
            }
            loopPoints.add(points);
            outerFlags.add(loop.isOuter());
        }

        if (loopPoints.isEmpty()) {
            return null;
        }

        // Eight samples per control point, clamped to 32..220. For example, 3 control points give
        // 32, 10 give 80, and 40 give 220.
        int numEvalPointsU = Math.max(32, Math.min(220, patch.getUControlCount() * 8));
        int numEvalPointsV = Math.max(32, Math.min(220, patch.getVControlCount() * 8));
        TriangleMesh mesh = BSplineSurfaceImporter.buildTrimmedSurfaceMesh(
                patch.getControlPointsCopy(),
                patch.getWeightsCopy(),
                patch.getUKnotsCopy(),
                patch.getVKnotsCopy(),
                patch.getUDegree(),
                patch.getVDegree(),
                patch.isRational(),
                loopPoints,
                outerFlags,
                numEvalPointsU,
                numEvalPointsV);
        if (mesh == null) {
            return null;
        }

        MeshVertex[] meshVertices = mesh.getVertices();
        TriangleMesh.Face[] meshFaces = mesh.getFaces();
        if (meshVertices == null || meshFaces == null || meshVertices.length < 3 || meshFaces.length == 0) {
            return null;
        }

        ArrayList<Vec3> vertices = new ArrayList<>(meshVertices.length);
        for (MeshVertex vertex : meshVertices) {
            vertices.add(new Vec3(vertex.r));
        }
        ArrayList<int[]> faces = new ArrayList<>(meshFaces.length);
        for (TriangleMesh.Face meshFace : meshFaces) {
            faces.add(new int[]{meshFace.getVertex(0), meshFace.getVertex(1), meshFace.getVertex(2)});
        }

        STEPBRepObject.MeshBackedPatch meshPatch = new STEPBRepObject.MeshBackedPatch();
        meshPatch.setTessellation(vertices, faces);
        return meshPatch;
    }

    private static STEPBRepObject.MeshBackedPatch createExactNurbsDisplayPatch(STEPBRepObject.NurbsPatch patch) {
        if (patch == null) {
            return null;
        }

        // Six samples per control point, clamped to 28..180. For example, 10 control points give
        // 60 and 40 give 180.
        int numEvalPointsU = Math.max(28, Math.min(180, patch.getUControlCount() * 6));
        int numEvalPointsV = Math.max(28, Math.min(180, patch.getVControlCount() * 6));
        TriangleMesh mesh = BSplineSurfaceImporter.buildSurfaceMesh(
                patch.getControlPointsCopy(),
                patch.getWeightsCopy(),
                patch.getUKnotsCopy(),
                patch.getVKnotsCopy(),
                patch.getUDegree(),
                patch.getVDegree(),
                patch.isRational(),
                numEvalPointsU,
                numEvalPointsV);
        // createMeshBackedPatch returns null for a null or degenerate mesh.
        return createMeshBackedPatch(mesh);
    }

    /**
     * Converts a TriangleMesh into a MeshBackedPatch with one position per mesh vertex and one
     * index triple per face.
     */
    private static STEPBRepObject.MeshBackedPatch createMeshBackedPatch(TriangleMesh mesh) {
        if (mesh == null) {
            return null;
        }

        MeshVertex[] meshVertices = mesh.getVertices();
        TriangleMesh.Face[] meshFaces = mesh.getFaces();
        if (meshVertices == null || meshFaces == null || meshVertices.length < 3 || meshFaces.length == 0) {
            return null;
        }

        ArrayList<Vec3> vertices = new ArrayList<>(meshVertices.length);
        for (MeshVertex vertex : meshVertices) {
            vertices.add(new Vec3(vertex.r));
        }
        ArrayList<int[]> faces = new ArrayList<>(meshFaces.length);
        for (TriangleMesh.Face meshFace : meshFaces) {
            faces.add(new int[]{meshFace.getVertex(0), meshFace.getVertex(1), meshFace.getVertex(2)});
        }

        STEPBRepObject.MeshBackedPatch meshPatch = new STEPBRepObject.MeshBackedPatch();
        meshPatch.setTessellation(vertices, faces);
        return meshPatch;
    }

}
