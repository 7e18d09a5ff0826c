package brinetro.translators.step.importer;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;
import brinetro.object.STEPBRepObject;
import brinetro.translators.step.model.STEPEntity;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ManifoldSolidBRepImporter {

// MESH-BACKED CURVED PATCHES

    private static boolean isRecoveredDisplayPatchUsable(STEPBRepObject.MeshBackedPatch displayPatch, BoundingBox loopBounds) {
        if (displayPatch == null || loopBounds == null || displayPatch.getFaceCount() <= 0) return false;
        BoundingBox db = displayPatch.getBounds();
        if (db == null) return false;

        // Loop extents are floored at 1e-6 so a zero extent still allows some slack. For a loop
        // flat along an axis, the patch must then be flat along that axis within about 1.05e-6.
        double loopDx = Math.max(1e-6, loopBounds.maxx - loopBounds.minx);
        double loopDy = Math.max(1e-6, loopBounds.maxy - loopBounds.miny);
        double loopDz = Math.max(1e-6, loopBounds.maxz - loopBounds.minz);
        double dispDx = db.maxx - db.minx;
        double dispDy = db.maxy - db.miny;
        double dispDz = db.maxz - db.minz;

        // Each patch extent may exceed the loop extent by 5%. A loop 10 wide accepts a patch up to
        // 10.5 wide.
        boolean boundsFit =
            dispDx <= loopDx * 1.05 &&
            dispDy <= loopDy * 1.05 &&
            dispDz <= loopDz * 1.05;
        // Patches with fewer than 20 triangles are treated as too coarse to use.
        boolean denseEnough = displayPatch.getFaceCount() >= 20;
        return boundsFit && denseEnough;
    }

    private static STEPBRepObject.MeshBackedPatch filterDisplayPatchToFaceLoops(STEPEntity faceEntity,
                                                                                STEPBRepObject.MeshBackedPatch displayPatch,
                                                                                List<STEPBRepObject.BRepLoop> loops) {
        if (displayPatch == null || loops == null || loops.isEmpty()) return displayPatch;

        List<Vec3> outer = null;
        List<List<Vec3>> holes = new ArrayList<List<Vec3>>();
        for (STEPBRepObject.BRepLoop loop : loops) {
            List<Vec3> pts = extractLoopPoints(loop);
            if (pts.size() < 3) continue;
            // Only the first outer loop with at least three points becomes the outer boundary.
            // Every later loop becomes a hole, whatever its outer flag. Loops with fewer than
            // three points are ignored.
            if (loop.isOuter() && outer == null) outer = pts;
            else holes.add(pts);
        }
        if (outer == null) return displayPatch;

        Vec3 n = STEPImporterUtils.calculatePolygonNormal(outer);
        // A degenerate outer loop gives no usable plane, so the patch is returned unfiltered.
        if (n.length() < 1e-9) return displayPatch;
        Vec3[] axes = STEPImporterUtils.buildPlaneAxes(n);
        // Outer loop and holes share one origin and one pair of axes, so their 2D coordinates are
        // comparable.
        Vec3 origin = outer.get(0);
        double boundaryTol = computeProjectedLoopBoundaryTolerance(outer, origin, axes[0], axes[1]);

        ProjectedLoop2D projectedOuter = projectLoopTo2D(outer, origin, axes[0], axes[1]);
        ArrayList<ProjectedLoop2D> projectedHoles = new ArrayList<ProjectedLoop2D>(holes.size());
        for (List<Vec3> hole : holes) projectedHoles.add(projectLoopTo2D(hole, origin, axes[0], axes[1]));

        List<Vec3> verts = displayPatch.getTessellatedVertices();
        List<int[]> faces = displayPatch.getTessellatedFaces();
        ProjectedFaceRegion projectedRegion = new ProjectedFaceRegion(projectedOuter, projectedHoles, boundaryTol);
        // Each level quarters a triangle, so one straddling input triangle can end in up to
        // 4^depth leaves. That is 256 at depth 4 and 16 at depth 2.
        int subdivisionDepth = chooseTriangleClipSubdivisionDepth(faces.size(), outer.size(), holes.size());
        ArrayList<Vec3> clippedVertices = new ArrayList<Vec3>(Math.max(verts.size(), faces.size() * 2));
        ArrayList<int[]> clippedFaces = new ArrayList<int[]>(faces.size());
        for (int[] face : faces) {
            // Only the first three indices of a face are read, and faces with fewer than three are
            // skipped.
            if (face == null || face.length < 3) continue;
            ProjectedVertex v0 = new ProjectedVertex(verts.get(face[0]), origin, axes[0], axes[1]);
            ProjectedVertex v1 = new ProjectedVertex(verts.get(face[1]), origin, axes[0], axes[1]);
            ProjectedVertex v2 = new ProjectedVertex(verts.get(face[2]), origin, axes[0], axes[1]);
            appendTriangleClippedToRegion(v0, v1, v2, projectedRegion, subdivisionDepth, clippedVertices, clippedFaces);
        }

        // An empty result keeps the unfiltered patch rather than hiding the face. An unchanged
        // triangle count is read as nothing removed. Both outcomes are still passed to the log.
        if (clippedFaces.isEmpty() || clippedFaces.size() == faces.size()) {
            logFilterDecision(faceEntity, outer, holes, faces.size(), clippedFaces.size());
            return displayPatch;
        }
        STEPBRepObject.MeshBackedPatch filtered = createMeshBackedPatch(clippedVertices, clippedFaces);
        if (filtered == null) return displayPatch;
        logFilterDecision(faceEntity, outer, holes, faces.size(), clippedFaces.size());
        return filtered;
    }

    private static void appendTriangleClippedToRegion(ProjectedVertex v0,
                                                      ProjectedVertex v1,
                                                      ProjectedVertex v2,
                                                      ProjectedFaceRegion region,
                                                      int depth,
                                                      List<Vec3> outVertices,
                                                      List<int[]> outFaces) {
        boolean i0 = isPointInsideProjectedRegion(v0.x, v0.y, region);
        boolean i1 = isPointInsideProjectedRegion(v1.x, v1.y, region);
        boolean i2 = isPointInsideProjectedRegion(v2.x, v2.y, region);
        int inside = (i0 ? 1 : 0) + (i1 ? 1 : 0) + (i2 ? 1 : 0);
        boolean crossesBoundary = triangleIntersectsProjectedRegionBoundary(v0, v1, v2, region);

        // A triangle is kept or dropped without splitting only when no region boundary crosses it.
        // Otherwise it is split into four by edge midpoints until depth runs out.
        if (inside == 3 && !crossesBoundary) {
            addTriangle(outVertices, outFaces, v0.point, v1.point, v2.point);
            return;
        }
        if (inside == 0 && !crossesBoundary) return;
        if (depth <= 0) {
            // At depth 0 the leaf clipper gets a budget of 1, so each leaf can be split once more
            // but its children cannot.
            emitLeafTriangleClipped(v0, v1, v2, region, 1, outVertices, outFaces);
            return;
        }

        ProjectedVertex m01 = midpoint(v0, v1);
        ProjectedVertex m12 = midpoint(v1, v2);
        ProjectedVertex m20 = midpoint(v2, v0);
        appendTriangleClippedToRegion(v0, m01, m20, region, depth - 1, outVertices, outFaces);
        appendTriangleClippedToRegion(m01, v1, m12, region, depth - 1, outVertices, outFaces);
        appendTriangleClippedToRegion(m20, m12, v2, region, depth - 1, outVertices, outFaces);
        appendTriangleClippedToRegion(m01, m12, m20, region, depth - 1, outVertices, outFaces);
    }

    private static void emitLeafTriangleClipped(ProjectedVertex v0,
                                                ProjectedVertex v1,
                                                ProjectedVertex v2,
                                                ProjectedFaceRegion region,
                                                int refineBudget,
                                                List<Vec3> outVertices,
                                                List<int[]> outFaces) {
        boolean in0 = isPointInsideProjectedRegion(v0.x, v0.y, region);
        boolean in1 = isPointInsideProjectedRegion(v1.x, v1.y, region);
        boolean in2 = isPointInsideProjectedRegion(v2.x, v2.y, region);

        ProjectedVertex m01 = midpoint(v0, v1);
        ProjectedVertex m12 = midpoint(v1, v2);
        ProjectedVertex m20 = midpoint(v2, v0);
        ProjectedVertex centroid = centroid(v0, v1, v2);
        boolean edgeCrossing = triangleIntersectsProjectedRegionBoundary(v0, v1, v2, region);
        int interiorSamples = countInteriorProjectedSamples(region, m01, m12, m20, centroid);
        int insideCount = (in0 ? 1 : 0) + (in1 ? 1 : 0) + (in2 ? 1 : 0);

        if (insideCount == 3) {
            addTriangle(outVertices, outFaces, v0.point, v1.point, v2.point);
            return;
        }

        if (insideCount == 0) {
            if (shouldRefineAmbiguousLeaf(v0, v1, v2, edgeCrossing, interiorSamples, refineBudget)) {
                refineLeafTriangle(v0, v1, v2, region, refineBudget - 1, outVertices, outFaces);
                return;
            }
            // With no vertex inside, the triangle is kept whole only if the boundary crosses it
            // and a midpoint or the centroid is inside.
            if (interiorSamples > 0 && edgeCrossing) {
                addTriangle(outVertices, outFaces, v0.point, v1.point, v2.point);
            }
            return;
        }

        ProjectedVertex[] verts = new ProjectedVertex[] { v0, v1, v2 };
        boolean[] inside = new boolean[] { in0, in1, in2 };
        ArrayList<ProjectedVertex> clipped = new ArrayList<ProjectedVertex>(4);
        for (int i = 0; i < 3; i++) {
            int j = (i + 1) % 3;
            ProjectedVertex a = verts[i];
            ProjectedVertex b = verts[j];
            boolean ia = inside[i];
            boolean ib = inside[j];
            if (ia) clipped.add(a);
            if (ia != ib) {
                ProjectedVertex intersection = intersectEdgeWithProjectedRegionBoundary(a, b, region);
                if (intersection != null) clipped.add(intersection);
            }
        }
        // Fewer than three points means a crossing was dropped near an edge end. Such a leaf gets
        // one more split if budget allows. Otherwise it is kept whole only when the boundary
        // crosses it and a sample point is inside.
        if (clipped.size() < 3) {
            if (shouldRefineAmbiguousLeaf(v0, v1, v2, edgeCrossing, interiorSamples, refineBudget)) {
                refineLeafTriangle(v0, v1, v2, region, refineBudget - 1, outVertices, outFaces);
                return;
            }
            if (interiorSamples > 0 && edgeCrossing) {
                addTriangle(outVertices, outFaces, v0.point, v1.point, v2.point);
            }
            return;
        }
        if (clipped.size() == 3) {
            addTriangle(outVertices, outFaces, clipped.get(0).point,
                                                    clipped.get(1).point,
                                                    clipped.get(2).point);
            return;
        }
        // The clipped points come in edge-walk order. For example, with v0 and v1 inside they are
        // v0, v1, the crossing on v1-v2, then the crossing on v2-v0. A fan from the first point
        // splits that quad into two triangles.
        addTriangle(outVertices, outFaces, clipped.get(0).point, clipped.get(1).point, clipped.get(2).point);
        addTriangle(outVertices, outFaces, clipped.get(0).point, clipped.get(2).point, clipped.get(3).point);
    }

    private static boolean shouldRefineAmbiguousLeaf(ProjectedVertex v0,
                                                     ProjectedVertex v1,
                                                     ProjectedVertex v2,
                                                     boolean edgeCrossing,
                                                     int interiorSamples,
                                                     int refineBudget) {
        // Refinement needs budget left, a boundary crossing and at least one interior sample. The
        // 1e-10 floor on the orientation value stops further splitting of slivers.
        if (refineBudget <= 0 || !edgeCrossing || interiorSamples <= 0) return false;
        double twiceArea = Math.abs(orientation2D(v0.x, v0.y, v1.x, v1.y, v2.x, v2.y));
        return twiceArea > 1.0e-10;
    }

    private static void refineLeafTriangle(ProjectedVertex v0,
                                           ProjectedVertex v1,
                                           ProjectedVertex v2,
                                           ProjectedFaceRegion region,
                                           int refineBudget,
                                           List<Vec3> outVertices,
                                           List<int[]> outFaces) {
        ProjectedVertex m01 = midpoint(v0, v1);
        ProjectedVertex m12 = midpoint(v1, v2);
        ProjectedVertex m20 = midpoint(v2, v0);
        emitLeafTriangleClipped(v0, m01, m20, region, refineBudget, outVertices, outFaces);
        emitLeafTriangleClipped(m01, v1, m12, region, refineBudget, outVertices, outFaces);
        emitLeafTriangleClipped(m20, m12, v2, region, refineBudget, outVertices, outFaces);
        emitLeafTriangleClipped(m01, m12, m20, region, refineBudget, outVertices, outFaces);
    }

    private static int chooseTriangleClipSubdivisionDepth(int faceCount, int outerPointCount, int holeCount) {
        // Large meshes, long outer loops and faces with holes get shallower subdivision to bound
        // the work.
        if (faceCount >= 20000) return 2;
        if (faceCount >= 8000 || outerPointCount >= 120 || holeCount > 0) return 3;
        return 4;
    }

    private static int countInteriorProjectedSamples(ProjectedFaceRegion region, ProjectedVertex... samples) {
        if (region == null || samples == null) return 0;
        int count = 0;
        for (ProjectedVertex sample : samples) {
            if (sample == null) continue;
            if (isPointInsideProjectedRegion(sample.x, sample.y, region)) count++;
        }
        return count;
    }

    private static boolean isPointInsideProjectedRegion(double px, double py, ProjectedFaceRegion region) {
        if (region == null || region.outer == null) return false;
        // Points on or within tolerance of the outer boundary count as inside, but points on or
        // within tolerance of a hole boundary count as outside. The kept area therefore reaches
        // the outer loop and stays back from holes.
        if (!isPointInsideProjectedLoopOrNearBoundary(px, py, region.outer, region.tolerance)) return false;
        for (ProjectedLoop2D hole : region.holes) {
            if (isPointInsideProjectedLoop(px, py, hole) ||
                distanceToProjectedLoop(px, py, hole) <= region.tolerance) {
                return false;
            }
        }
        return true;
    }

    private static boolean triangleIntersectsProjectedRegionBoundary(ProjectedVertex v0,
                                                                     ProjectedVertex v1,
                                                                     ProjectedVertex v2,
                                                                     ProjectedFaceRegion region) {
        if (triangleIntersectsProjectedLoopBoundary(v0, v1, v2, region.outer, region.tolerance)) return true;
        for (ProjectedLoop2D hole : region.holes) {
            if (triangleIntersectsProjectedLoopBoundary(v0, v1, v2, hole, region.tolerance)) return true;
        }
        return false;
    }

    private static ProjectedVertex intersectEdgeWithProjectedRegionBoundary(ProjectedVertex start,
                                                                            ProjectedVertex end,
                                                                            ProjectedFaceRegion region) {
        ProjectedVertex nearest = intersectEdgeWithProjectedLoopBoundary(start, end, region.outer, region.tolerance);
        double nearestT = parameterAlongSegment(start, end, nearest);
        for (ProjectedLoop2D hole : region.holes) {
            ProjectedVertex candidate = intersectEdgeWithProjectedLoopBoundary(start, end, hole, region.tolerance);
            double t = parameterAlongSegment(start, end, candidate);
            if (candidate == null) continue;
            // Of the outer and hole crossings, the one nearest the edge start wins. A null
            // candidate has an infinite parameter and never replaces a real hit.
            if (nearest == null || t < nearestT) {
                nearest = candidate;
                nearestT = t;
            }
        }
        return nearest;
    }

    private static ProjectedVertex intersectEdgeWithProjectedLoopBoundary(ProjectedVertex start,
                                                                          ProjectedVertex end,
                                                                          ProjectedLoop2D loop,
                                                                          double tolerance) {
        if (start == null || end == null || loop == null || loop.size() < 2) return null;
        ProjectedVertex bestPoint = null;
        double bestT = Double.POSITIVE_INFINITY;
        // j trails i, so the closing edge from the last point back to the first is tested too.
        for (int i = 0, j = loop.size() - 1; i < loop.size(); j = i++) {
            double[] seg = segmentIntersection2D(start.x, start.y, end.x, end.y,
                                                 loop.xs[j], loop.ys[j],
                                                 loop.xs[i], loop.ys[i],
                                                 tolerance);
            if (seg == null) continue;
            double t = seg[0];
            // Crossings within tolerance of either end of the edge are skipped. A vertex lying on
            // the boundary then yields no intersection, and the leaf may fall back to the
            // keep-whole-or-drop rule.
            if (t <= tolerance || t >= 1.0 - tolerance) continue;
            if (t < bestT) {
                bestT = t;
                bestPoint = interpolate(start, end, t);
            }
        }
        return bestPoint;
    }

    private static double[] segmentIntersection2D(double ax, double ay, double bx, double by,
                                                  double cx, double cy, double dx, double dy,
                                                  double eps) {
        double rX = bx - ax;
        double rY = by - ay;
        double sX = dx - cx;
        double sY = dy - cy;
        double denom = rX * sY - rY * sX;
        double qpx = cx - ax;
        double qpy = cy - ay;
        // Near-parallel and collinear segments return null. eps is compared to the raw cross
        // product, which scales with both segment lengths: with r = (2,0) and s = (0,3) the cross
        // product is 6.
        if (Math.abs(denom) <= eps) return null;
        double t = (qpx * sY - qpy * sX) / denom;
        double u = (qpx * rY - qpy * rX) / denom;
        if (t < -eps || t > 1.0 + eps || u < -eps || u > 1.0 + eps) return null;
        // Returns t along the first segment followed by the hit point. Both t and u may overrun
        // [0,1] by eps.
        return new double[] { t, ax + t * rX, ay + t * rY };
    }

    private static double parameterAlongSegment(ProjectedVertex start, ProjectedVertex end, ProjectedVertex point) {
        if (start == null || end == null || point == null) return Double.POSITIVE_INFINITY;
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double len2 = dx * dx + dy * dy;
        // A degenerate segment gives infinity, so it never wins a nearest-hit comparison.
        if (len2 <= 1.0e-18) return Double.POSITIVE_INFINITY;
        return ((point.x - start.x) * dx + (point.y - start.y) * dy) / len2;
    }

    private static ProjectedVertex midpoint(ProjectedVertex a, ProjectedVertex b) {
        return new ProjectedVertex(a.point.plus(b.point).times(0.5), (a.x + b.x) * 0.5, (a.y + b.y) * 0.5);
    }

    private static ProjectedVertex centroid(ProjectedVertex a, ProjectedVertex b, ProjectedVertex c) {
        return new ProjectedVertex(a.point.plus(b.point).plus(c.point).times(1.0 / 3.0),
                                   (a.x + b.x + c.x) / 3.0,
                                   (a.y + b.y + c.y) / 3.0);
    }

    /**
     * The 3D point is interpolated linearly, so new vertices lie on the chord between their
     * parents, not on the curved surface. The 2D coordinates are interpolated the same way and
     * stay consistent with the projection.
     */
    private static ProjectedVertex interpolate(ProjectedVertex a, ProjectedVertex b, double t) {
        return new ProjectedVertex(a.point.plus(b.point.minus(a.point).times(t)),
                                   a.x + (b.x - a.x) * t,
                                   a.y + (b.y - a.y) * t);
    }

    private static void addTriangle(List<Vec3> vertices, List<int[]> faces, Vec3 a, Vec3 b, Vec3 c) {
        // Each triangle gets three fresh vertex copies, so output vertices are never shared and
        // the indices are base, base+1 and base+2.
        int base = vertices.size();
        vertices.add(new Vec3(a));
        vertices.add(new Vec3(b));
        vertices.add(new Vec3(c));
        faces.add(new int[] { base, base + 1, base + 2 });
    }

    private static STEPBRepObject.MeshBackedPatch createMeshBackedPatch(List<Vec3> vertices, List<int[]> faces) {
        // Fewer than three vertices or no faces gives null, and the caller then keeps the original
        // patch.
        if (vertices == null || faces == null || vertices.size() < 3 || faces.isEmpty()) return null;
        STEPBRepObject.MeshBackedPatch patch = new STEPBRepObject.MeshBackedPatch();
        patch.setTessellation(vertices, faces);
        return patch;
    }

    private static void logFilterDecision(STEPEntity faceEntity,
                                          List<Vec3> outer,
                                          List<List<Vec3>> holes,
                                          int originalFaceCount,
                                          int keptFaceCount) {
        if (originalFaceCount <= 0) return;
        double ratio = (double) keptFaceCount / (double) originalFaceCount;
        // Only unusual outcomes are logged: nothing kept, count unchanged, under 10% or over 90%
        // kept, or at least 5000 input triangles. Clipping can split triangles, so the kept count
        // may exceed the input and the ratio may exceed 1.
        boolean suspicious =
            keptFaceCount == 0 ||
            keptFaceCount == originalFaceCount ||
            ratio < 0.10 ||
            ratio > 0.90 ||
            originalFaceCount >= 5000;
        if (!suspicious) return;
        STEPImportLogger.progress("filterDisplayPatchToFaceLoops",
            "face %s outerPts=%d holes=%d tris=%d kept=%d filtered=%d",
            faceEntity == null ? "" : faceEntity.getId(),
            outer.size(),
            holes.size(),
            originalFaceCount,
            keptFaceCount,
            originalFaceCount - keptFaceCount);
    }

    private static STEPBRepObject.MeshBackedPatch compactMeshBackedPatch(List<Vec3> vertices, List<int[]> faces) {
        if (vertices == null || faces == null || faces.isEmpty()) return null;
        LinkedHashMap<Integer, Integer> remap = new LinkedHashMap<Integer, Integer>();
        ArrayList<Vec3> compactVertices = new ArrayList<Vec3>();
        ArrayList<int[]> compactFaces = new ArrayList<int[]>(faces.size());
        for (int[] face : faces) {
            if (face == null || face.length < 3) continue;
            int[] compactFace = new int[3];
            for (int i = 0; i < 3; i++) {
                Integer mapped = remap.get(face[i]);
                if (mapped == null) {
                    mapped = Integer.valueOf(compactVertices.size());
                    remap.put(Integer.valueOf(face[i]), mapped);
                    compactVertices.add(new Vec3(vertices.get(face[i])));
                }
                compactFace[i] = mapped.intValue();
            }
            compactFaces.add(compactFace);
        }
        if (compactVertices.size() < 3 || compactFaces.isEmpty()) return null;
        STEPBRepObject.MeshBackedPatch patch = new STEPBRepObject.MeshBackedPatch();
        patch.setTessellation(compactVertices, compactFaces);
        return patch;
    }

    /**
     * Parallel coordinate arrays. Size is taken from xs alone, so ys must be at least as long.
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
     * One tolerance serves the outer and hole boundaries alike.
     */
    private static final class ProjectedFaceRegion {
        final ProjectedLoop2D outer;
        final List<ProjectedLoop2D> holes;
        final double tolerance;

        ProjectedFaceRegion(ProjectedLoop2D outer, List<ProjectedLoop2D> holes, double tolerance) {
            this.outer = outer;
            this.holes = holes;
            this.tolerance = tolerance;
        }
    }

    /**
     * Pairs a 3D point with its coordinates in the projection plane, measured from the origin
     * along the two axes. Inside tests use x and y, while output triangles use point.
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
}
