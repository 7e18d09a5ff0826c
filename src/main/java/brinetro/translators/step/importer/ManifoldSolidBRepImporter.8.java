package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.translators.step.model.LoopEdge;
import brinetro.translators.step.model.STEPEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that turn STEP face bounds into vertex-index loops and triangulate faces with
 * holes. vertexList and vertexIndexMap are shared across calls and grow as vertices are added.
 */
public class ManifoldSolidBRepImporter {
    
    /**
     * Processes a FACE_BOUND entity to extract vertex indices.
     * <p>
     * This method looks up the FACE_BOUND's bound (EDGE_LOOP or VERTEX_LOOP)
     * and converts it to a list of vertex indices. An EDGE_LOOP is first sampled
     * along its edge curves; if that gives fewer than 3 indices, its oriented
     * edges are ordered into a loop instead.
     * 
     * @param faceBoundEntity the FACE_BOUND entity
     * @param entities map of all STEP entities
     * @param vertexList list of vertices (modified)
     * @param vertexIndexMap vertex index map (modified)
     * @return list of vertex indices, or null if processing failed
     */
    private static List<Integer> processFaceBoundToLoop(
        STEPEntity faceBoundEntity,
        Map<String, STEPEntity> entities,
        List<Vec3> vertexList,
        Map<String, Integer> vertexIndexMap
    ) {
        // Parameter 1 of FACE_BOUND is the bound reference
        Object boundRefObj = faceBoundEntity.getParameter(1);
        // The bound must be an entity reference string. Anything else means the face bound is
        // skipped.
        if (!(boundRefObj instanceof String)) {
            return null;
        }
        
        String boundRef = (String) boundRefObj;
        STEPEntity loopEntity = entities.get(boundRef);
        if (loopEntity == null) {
            return null;
        }
        
        // Try EDGE_LOOP first
        if ("EDGE_LOOP".equals(loopEntity.getType())) {
            List<Integer> sampledLoop =
                buildSampledLoopFromEdgeLoop(loopEntity, entities, vertexList, vertexIndexMap);
            // A sampled loop with fewer than 3 indices cannot make a face, so the oriented edges
            // are tried instead.
            if (sampledLoop != null && sampledLoop.size() >= 3) {
                return sampledLoop;
            }

            // Fallback: order the oriented edges into a loop.
            List<Object> edgeRefs = loopEntity.getListParameter(1);
            if (edgeRefs != null && !edgeRefs.isEmpty()) {
                List<LoopEdge> loopEdges = new ArrayList<>();
                for (Object edgeRefObj : edgeRefs) {
                    if (!(edgeRefObj instanceof String)) {
                        continue;
                    }
                    String edgeRef = (String) edgeRefObj;
                    STEPEntity edgeEntity = entities.get(edgeRef);
                    if (edgeEntity == null || !"ORIENTED_EDGE".equals(edgeEntity.getType())) {
                        continue;
                    }
                    LoopEdge loopEdge = STEPImporterUtils.processOrientedEdge(
                        edgeEntity, entities, vertexList, vertexIndexMap);
                    if (loopEdge != null) {
                        loopEdges.add(loopEdge);
                    }
                }
                // This may return an empty list rather than null when no oriented edge resolved.
                return orderEdgesToFormLoop(loopEdges);
            }
            return null;
        }
        
        // Try VERTEX_LOOP
        if ("VERTEX_LOOP".equals(loopEntity.getType())) {
            return processVertexLoopToIndices(loopEntity, entities, vertexList, vertexIndexMap);
        }
        
        return null;
    }

    /**
     * Builds a full loop from an EDGE_LOOP by sampling the actual EDGE_CURVE
     * geometry of each oriented edge.
     */
    private static List<Integer> buildSampledLoopFromEdgeLoop(
        STEPEntity loopEntity,
        Map<String, STEPEntity> entities,
        List<Vec3> vertexList,
        Map<String, Integer> vertexIndexMap
    ) {
        List<Object> edgeRefs = loopEntity.getListParameter(1);
        if (edgeRefs == null || edgeRefs.isEmpty()) {
            return null;
        }

        List<Integer> loopIndices = new ArrayList<>();
        for (Object edgeRefObj : edgeRefs) {
            if (!(edgeRefObj instanceof String)) {
                continue;
            }
            STEPEntity orientedEdge = entities.get((String) edgeRefObj);
            if (orientedEdge == null || !"ORIENTED_EDGE".equals(orientedEdge.getType())) {
                continue;
            }
            Object edgeCurveRefObj = orientedEdge.getParameter(3);
            if (!(edgeCurveRefObj instanceof String)) {
                continue;
            }
            STEPEntity edgeCurve = entities.get((String) edgeCurveRefObj);
            if (edgeCurve == null || !"EDGE_CURVE".equals(edgeCurve.getType())) {
                continue;
            }

            // Each edge curve is sampled at 32 points, so curved edges add many vertices to
            // vertexList.
            List<Vec3> samples = STEPImporterUtils.sampleEdgeCurve(edgeCurve, entities, 32);
            if (samples == null || samples.isEmpty()) {
                continue;
            }

            boolean forward = true;
            Object flagValue = orientedEdge.getParameter(4);
            if (flagValue instanceof String) {
                try {
                    forward = STEPImporterUtils.parseLogicalValue((String) flagValue);
                } catch (IllegalArgumentException ex) {
                    // An unreadable orientation flag is treated as forward, as is a missing one.
                    forward = true;
                }
            }
            if (!forward) {
                // Samples run from the curve's start, so reversing them makes a backwards-used
                // edge follow the loop direction.
                Collections.reverse(samples);
            }

            for (Vec3 p : samples) {
                int idx = STEPImporterUtils.addVertex(p, vertexList, vertexIndexMap);
                // Adjacent edges share an endpoint, and addVertex maps it to the same index, so
                // consecutive repeats are dropped. For example, edge A ending at 7 and edge B
                // starting at 7 keep a single 7.
                if (loopIndices.isEmpty() || !loopIndices.get(loopIndices.size() - 1).equals(idx)) {
                    loopIndices.add(idx);
                }
            }
        }

        // The last sample of the final edge usually repeats the first point. The loop is stored
        // open, with the closing edge implied.
        if (loopIndices.size() > 1 && loopIndices.get(0).equals(loopIndices.get(loopIndices.size() - 1))) {
            loopIndices.remove(loopIndices.size() - 1);
        }
        return loopIndices.isEmpty() ? null : loopIndices;
    }
    

    
    /**
     * Triangulates a polygon with holes by bridging each hole into the outer polygon.
     * <p>
     * <strong>Algorithm:</strong>
     * <ol>
     *   <li>Take the plane normal and x axis from {@code planeCS}, or derive them
     *       from the outer loop.</li>
     *   <li>For each hole, find its anchor vertex (min u) and record
     *       {@code minX = min(u over hole)}.</li>
     *   <li>Sort holes by {@code minX} ascending.</li>
     *   <li>For each hole, select the best visible point of the growing polygon as
     *       the insertion point, falling back to the nearest point.</li>
     *   <li>Insert the hole as a sub-polygon into the growing outer polygon and
     *       collapse the bridge.</li>
     * </ol>
     *
     * @param outerLoop outer loop vertex indices
     * @param holes list of hole loops vertex indices
     * @param vertices vertex list
     * @param faceIndices output triangle indices
     * @param planeCS coordinate system of the face plane, or null
     */
    private static void triangulatePolygonWithHoles(
        List<Integer> outerLoop,
        List<List<Integer>> holes,
        List<Vec3> vertices,
        List<int[]> faceIndices,
        CoordinateSystem planeCS
    ) {
        // Fan from vertex 0: (0,1,2),(0,2,3),... giving n-2 triangles, which stay inside the face
        // only when every fan triangle does, as in a convex loop. Fewer than 3 vertices add
        // nothing.
        if (holes.isEmpty()) {
            // No holes, simple triangulation
            for (int i = 1; i < outerLoop.size() - 1; ++i) {
                int v0 = outerLoop.get(0);
                int v1 = outerLoop.get(i);
                int v2 = outerLoop.get(i + 1);
                faceIndices.add(new int[]{v0, v1, v2});
            }
            return;
        }

        // The normal and xAxis define the plane's u direction, which is used both to pick hole
        // anchors and to score bridges.
        Vec3 normal =
            (planeCS != null) ? planeCS.getZDirection()
                              : STEPImporterUtils.calculatePolygonNormal(idxToPts(outerLoop, vertices));
        Vec3 xAxis;
        if (planeCS != null) {
            xAxis = planeCS.getXDirection();
        } else {
            Vec3[] axes = STEPImporterUtils.buildPlaneAxes(normal);
            xAxis = axes[0];
        }

        // Build helper struct to sort holes
        List<HoleInfo> sortedHoles = new ArrayList<>();
        for (List<Integer> hole : holes) {
            // Holes with fewer than 3 vertices are not bridged.
            if (hole.size() < 3) continue;
            // 選 min X 的頂點作為錨點
            double minU = Double.MAX_VALUE;
            int leftmostIdx = 0;
            for (int i = 0; i < hole.size(); i++) {
                Vec3 p = vertices.get(hole.get(i));
                double u = p.dot(xAxis);
                // The strict comparison keeps the first vertex when several share the minimum u.
                if (u < minU) {
                    minU = u;
                    leftmostIdx = i;
                }
            }
            sortedHoles.add(new HoleInfo(hole, leftmostIdx, minU));
        }

        // Sort holes by minX in ascending order (leftmost anchor first).
        sortedHoles.sort((a, b) -> Double.compare(a.minX, b.minX));

        // Current merged polygon starts as outer loop
        List<Integer> combinedPolygon = new ArrayList<>(outerLoop);

        // Holes are merged in ascending minX order. Holes merged earlier are already part of
        // combinedPolygon when later holes test visibility and choose their bridge point.
        for (HoleInfo holeInfo : sortedHoles) {
            List<Integer> hole = holeInfo.hole;
            int holeStartIdx = holeInfo.leftmostIdx;
            int holeVertex = hole.get(holeStartIdx);
            Vec3 holePoint = vertices.get(holeVertex);

            // 1. 投影選點：找出現有 combinedPolygon 中，離錨點近且方向偏離 xAxis 少的可見點
            int bestVertex = -1;
            int bestInsertPos = -1;
            double bestScore = Double.MAX_VALUE;

            for (int i = 0; i < combinedPolygon.size(); i++) {
                int polyVertex = combinedPolygon.get(i);
                Vec3 polyPoint = vertices.get(polyVertex);

                // 檢查連線是否被多邊形或孔洞的邊阻擋
                if (isVisible(holeVertex, polyVertex, combinedPolygon, holes, vertices, normal)) {
                    double dist = holePoint.distance(polyPoint);
                    // 計算與 xAxis 方向角度
                    Vec3 dir = polyPoint.minus(holePoint).getNormal();
                    double angle = Math.abs(dir.dot(xAxis));
                    // The score is distance plus 100 times the absolute cosine between the bridge
                    // direction and xAxis, so it favours bridges perpendicular to xAxis: a point 2
                    // away along xAxis scores 102, a point 5 away perpendicular to it scores 5.
                    double score = dist + angle * 100.0; 

                    if (score < bestScore) {
                        bestScore = score;
                        bestVertex = polyVertex;
                        // Insert after position i so the bridge follows polyVertex. That gives
                        // polyVertex, polyVertex, hole..., polyVertex, next, and sanitizePolygon
                        // later removes the adjacent repeat.
                        bestInsertPos = i + 1; // 在 i 後面插入
                    }
                }
            }

            // 退化處理：如果找不到，退化為直接找最近點
            if (bestVertex == -1) {
                for (int i = 0; i < combinedPolygon.size(); i++) {
                    double dist = holePoint.distance(vertices.get(combinedPolygon.get(i)));
                    if (dist < bestScore) {
                        bestScore = dist;
                        bestVertex = combinedPolygon.get(i);
                        bestInsertPos = i + 1;
                    }
                }
            }

            // 2. 建立外部與內部環的閉合「鬆緊帶」 (Collapse Bridge Trick)
            List<Integer> bridge = buildBridge(bestVertex, hole, holeStartIdx, combinedPolygon, vertices, normal);
            combinedPolygon.addAll(bestInsertPos, bridge);
        }

        // 3. 消除孔洞合併後產生的重複邊/點
        sanitizePolygon(combinedPolygon);

        // 4. 統一送去 Ear-Clipping 切三角形
        earClippingTriangulation(combinedPolygon, vertices, faceIndices, normal);
    }

    // -------------------------------------------------------------------------
    // Helper classes & functions for Bridge Approach
    // -------------------------------------------------------------------------

    private static class HoleInfo {
        List<Integer> hole;
        int leftmostIdx;
        /**
         * minX holds the minimum u along the chosen xAxis, not a world x coordinate.
         */
        double minX;

        HoleInfo(List<Integer> hole, int leftmostIdx, double minX) {
            this.hole = hole;
            this.leftmostIdx = leftmostIdx;
            this.minX = minX;
        }
    }

    private static List<Vec3> idxToPts(List<Integer> idx, List<Vec3> verts) {
        List<Vec3> pts = new ArrayList<>(idx.size());
        for (Integer i : idx) pts.add(verts.get(i));
        return pts;
    }

    private static List<Integer> buildBridge(
        int outerV, List<Integer> hole, int holeStartIdx,
        List<Integer> outerPoly, List<Vec3> vertices, Vec3 normal) {

        // 確保 normal 存在
        if (normal == null) {
            normal = STEPImporterUtils.calculatePolygonNormal(idxToPts(outerPoly, vertices));
        }

        // 外環和內環的繞向必須相反
        boolean outerCCW = STEPImporterUtils.isCounterClockwise(idxToPts(outerPoly, vertices), normal);
        boolean holeCCW  = STEPImporterUtils.isCounterClockwise(idxToPts(hole, vertices), normal);

        List<Integer> holeLoop = new ArrayList<>(hole);
        // 若繞向相同，反轉孔洞
        if (outerCCW == holeCCW) {
            Collections.reverse(holeLoop);
        }

        // 將孔洞陣列旋轉，使錨點頂點位於開頭
        int rot = holeLoop.indexOf(hole.get(holeStartIdx));
        // Rotating by -rot puts the anchor first. For hole [4,5,6] with the anchor 5, the loop
        // becomes [5,6,4], or [5,4,6] when it has been reversed.
        Collections.rotate(holeLoop, -rot);

        // build: [outerV, rotated hole loop starting at the anchor..., outerV]
        List<Integer> path = new ArrayList<>(holeLoop.size() + 2);
        // The result is [outerV, anchor, ..., last hole vertex, outerV]. The anchor appears once,
        // so the path runs from the last hole vertex straight back to outerV.
        path.add(outerV);
        path.addAll(holeLoop);
        path.add(outerV);
        return path;
    }

    /**
     * Walking backwards lets removal happen without shifting unvisited entries. Only adjacent
     * repeats go, for example [3,3,7,9,3] becomes [3,7,9].
     */
    private static void sanitizePolygon(List<Integer> poly) {
        // 去除完全重複的索引 (處理 collapse 後的重疊點)
        for (int i = poly.size() - 1; i > 0; i--) {
            if (poly.get(i).equals(poly.get(i - 1))) {
                poly.remove(i);
            }
        }
        // 確保首尾不重複
        if (poly.size() > 1 && poly.get(0).equals(poly.get(poly.size() - 1))) {
            poly.remove(poly.size() - 1);
        }
    }


    
    /**
     * Ear-clipping triangulation of a single polygon.
     * <p>
     * <strong>Algorithm:</strong> Iteratively finds and clips "ears" (convex corners
     * whose interior contains no other polygon vertices).
     *
     * @param polygon vertex indices
     * @param vertices vertex list
     * @param faceIndices output
     * @param planeNormal surface normal of the polygon plane (for projecting 2D)
     */
    private static void earClippingTriangulation(
        List<Integer> polygon,
        List<Vec3> vertices,
        List<int[]> faceIndices,
        Vec3 planeNormal
    ) {
        // Fewer than 3 indices produce no triangles.
        if (polygon.size() < 3) {
            return;
        }

        List<Integer> workingPolygon = new ArrayList<>(polygon);
        Vec3 normal = planeNormal;
        if (normal == null) {
            normal = STEPImporterUtils.calculatePolygonNormal(idxToPts(workingPolygon, vertices));
        }
        // Winding is computed once for the whole loop and used for every ear test.
        boolean ccw = STEPImporterUtils.isCounterClockwise(idxToPts(workingPolygon, vertices), normal);

        // Each pass removes exactly one vertex, so n vertices give n-2 triangles.
        while (workingPolygon.size() > 3) {
            boolean earFound = false;

            // Find an ear
            for (int i = 0; i < workingPolygon.size(); ++i) {
                int prev = (i - 1 + workingPolygon.size()) % workingPolygon.size();
                int next = (i + 1) % workingPolygon.size();

                int v0 = workingPolygon.get(prev);
                int v1 = workingPolygon.get(i);
                int v2 = workingPolygon.get(next);

                // Check if this is an ear (convex corner with no interior vertices)
                if (isEar(v0, v1, v2, workingPolygon, vertices, ccw, normal)) {
                    faceIndices.add(new int[]{v0, v1, v2});
                    workingPolygon.remove(i);
                    earFound = true;
                    break;
                }
            }

            // If no ear found, clip the first three vertices anyway (fallback)
            if (!earFound) {
                int v0 = workingPolygon.get(0);
                int v1 = workingPolygon.get(1);
                int v2 = workingPolygon.get(2);
                faceIndices.add(new int[]{v0, v1, v2});
                workingPolygon.remove(1);
            }
        }

        // Final triangle
        if (workingPolygon.size() == 3) {
            faceIndices.add(new int[]{
                workingPolygon.get(0),
                workingPolygon.get(1),
                workingPolygon.get(2)
            });
        }
    }
    
    /**
     * Checks if a corner is an "ear" (can be clipped).
     * <p>
     * A corner is an ear if:
     * 1. It's a non-degenerate convex corner. 2. No other polygon vertex lies inside its triangle.
     * </p>
     *
     * @param v0 previous vertex
     * @param v1 current vertex (corner)
     * @param v2 next vertex
     * @param polygon all polygon vertices
     * @param vertices vertex list
     * @param ccwPoly polygon winding direction
     * @param normal surface normal
     * @return true if corner is an ear
     */
    private static boolean isEar(
        int v0, int v1, int v2,
        List<Integer> polygon,
        List<Vec3> vertices,
        boolean ccwPoly,
        Vec3 normal
    ) {
        Vec3 p0 = vertices.get(v0);
        Vec3 p1 = vertices.get(v1);
        Vec3 p2 = vertices.get(v2);

        // --- 3D 空間中的凸性檢測 ---
        Vec3 v01 = p1.minus(p0);
        Vec3 v12 = p2.minus(p0);
        // v12 is p2 - p0, so this is (p1-p0) x (p2-p0). That has the same sign as the turn at p1.
        Vec3 cross = v01.cross(v12);
        
        // 計算與平面法線的內積，判斷此角是否為凸角
        double orientation = cross.dot(normal);
        
        // 如果方向不一致 (即「凹角」)，則這個角不可能是 Ear
        if (Math.abs(orientation) < 1e-10) return false; // 共線，跳過
        // The corner must turn the same way as the whole polygon. A reflex corner flips the sign
        // of the normal component.
        if (ccwPoly ? (orientation < 0) : (orientation > 0)) {
            return false;
        }

        // Check no other vertices inside triangle
        for (int idx : polygon) {
            // The skip is by index, so the repeated bridge indices are ignored. A distinct index
            // at the same position is still tested and, because the boundary counts as inside, it
            // blocks this ear.
            if (idx == v0 || idx == v1 || idx == v2) continue;

            Vec3 p = vertices.get(idx);
            if (pointInTriangle(p, p0, p1, p2)) {
                return false;
            }
        }

        return true;
    }
    
    private static boolean pointInTriangle(Vec3 p, Vec3 a, Vec3 b, Vec3 c) {
        Vec3 v0 = c.minus(a);
        Vec3 v1 = b.minus(a);
        Vec3 v2 = p.minus(a);
        
        double dot00 = v0.dot(v0);
        double dot01 = v0.dot(v1);
        double dot02 = v0.dot(v2);
        double dot11 = v1.dot(v1);
        double dot12 = v1.dot(v2);
        
        // isEar rejects collinear corners before calling this, so the denominator is nonzero
        // there.
        double invDenom = 1.0 / (dot00 * dot11 - dot01 * dot01);
        double u = (dot11 * dot02 - dot01 * dot12) * invDenom;
        double v = (dot00 * dot12 - dot01 * dot02) * invDenom;
        
        // Barycentric test with the boundary included. Dot products stand in for a 2D projection,
        // so p is effectively projected onto the triangle's plane.
        return (u >= 0) && (v >= 0) && (u + v <= 1);
    }
    
    
    /**
     * Checks if a connection between two vertices is visible (doesn't cross any edges).
     *
     * @param v1 first vertex
     * @param v2 second vertex
     * @param polygon main polygon
     * @param holes list of holes
     * @param vertices vertex list
     * @param normal surface normal of the polygon plane (for projecting 3D to 2D)
     * @return true if visible
     */
    private static boolean isVisible(
        int v1, int v2,
        List<Integer> polygon,
        List<List<Integer>> holes,
        List<Vec3> vertices,
        Vec3 normal
    ) {
        Vec3 p1 = vertices.get(v1);
        Vec3 p2 = vertices.get(v2);
        
        // Check against polygon edges
        for (int i = 0; i < polygon.size(); ++i) {
            // Edges that share either endpoint with the connection are skipped, so touching at a
            // shared vertex is allowed.
            int j = (i + 1) % polygon.size();
            int e1 = polygon.get(i);
            int e2 = polygon.get(j);
            
            // Skip edges that share vertices with the connection
            if (e1 == v1 || e1 == v2 || e2 == v1 || e2 == v2) continue;
            
            Vec3 ep1 = vertices.get(e1);
            Vec3 ep2 = vertices.get(e2);
            
            if (segmentsIntersect(p1, p2, ep1, ep2, normal)) {
                return false;
            }
        }
        
        // Check against hole edges
        for (List<Integer> hole : holes) {
            for (int i = 0; i < hole.size(); ++i) {
                int j = (i + 1) % hole.size();
                int e1 = hole.get(i);
                int e2 = hole.get(j);
                
                // Skip edges that share vertices with the connection
                if (e1 == v1 || e1 == v2 || e2 == v1 || e2 == v2) continue;
                
                Vec3 ep1 = vertices.get(e1);
                Vec3 ep2 = vertices.get(e2);
                
                if (segmentsIntersect(p1, p2, ep1, ep2, normal)) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    private static boolean segmentsIntersect(Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4, Vec3 normal) {
        double d1 = crossProduct2D(p3.minus(p1), p4.minus(p3), normal);
        double d2 = crossProduct2D(p2.minus(p1), p4.minus(p3), normal);
        double d3 = crossProduct2D(p1.minus(p3), p2.minus(p1), normal);
        double d4 = crossProduct2D(p4.minus(p3), p2.minus(p1), normal);
        
        // Parallel or collinear segments, including overlapping ones, count as not intersecting.
        if (d2 == 0) return false;
        
        // t1 is the position of the crossing along p1->p2, with 0 at p1 and 1 at p2.
        double t1 = d1 / d2;
        // d4 equals -d2 because the cross product flips sign when its operands swap, so the d2
        // check also keeps this division nonzero.
        double t2 = d3 / d4;
        
        return (t1 >= 0 && t1 <= 1) && (t2 >= 0 && t2 <= 1);
    }
    
    /**
     * Computes 2D cross product of vectors projected onto a plane.
     * <p>
     * This method returns the component of the cross product of the
     * two vectors along the given plane normal.
     * </p>
     *
     * @param a first vector (3D)
     * @param b second vector (3D)
     * @param normal surface normal of the plane
     * @return component of the cross product along the normal
     */
    private static double crossProduct2D(Vec3 a, Vec3 b, Vec3 normal) {
        // 將 3D 外積投影到法線方向，作為 2D 外積
        Vec3 crossProduct = a.cross(b);
        // The sign depends on which way normal points. The magnitude scales with its length if it
        // is not a unit vector.
        return crossProduct.dot(normal);
    }
    
    /**
     * Process edges to determine if they form a complete loop (circle).
     * <p>
     * If there is a single circular edge, returns the full circular loop.
     * Otherwise, orders them into a sequential loop.
     * </p>
     *
     * @param loopEdges list of loop edges to process
     * @return list of vertex indices forming the loop
     */
    private static List<Integer> orderEdgesToFormLoop(List<LoopEdge> loopEdges) {
        // If there's only one edge and it's a circular edge, return its full circle
        if (loopEdges.size() == 1 && loopEdges.get(0) instanceof STEPImporterUtils.CircularLoopEdge) {
            // A single circular edge returns a copy of the whole circle's indices instead of its
            // start and end.
            STEPImporterUtils.CircularLoopEdge circularEdge = (STEPImporterUtils.CircularLoopEdge) loopEdges.get(0);
            // Always return the full circle for circular edges
            return new ArrayList<>(circularEdge.getCircleIndices());
        }
        
        // If there's only one edge and it's a circular edge, return its full circle
        if (loopEdges.size() == 1 && loopEdges.get(0) instanceof STEPImporterUtils.CircularLoopEdge) {
            STEPImporterUtils.CircularLoopEdge circularEdge = (STEPImporterUtils.CircularLoopEdge) loopEdges.get(0);
            return new ArrayList<>(circularEdge.getCircleIndices());
        }
        
        // If we have a mix of edges, check if any are circular edges
        boolean hasCircularEdge = false;
        for (LoopEdge edge : loopEdges) {
            if (edge instanceof STEPImporterUtils.CircularLoopEdge) {
                hasCircularEdge = true;
                break;
            }
        }
        
        // If there's only one circular edge, return the full circle
        if (hasCircularEdge && loopEdges.size() == 1) {
            for (LoopEdge edge : loopEdges) {
                if (edge instanceof STEPImporterUtils.CircularLoopEdge) {
                    STEPImporterUtils.CircularLoopEdge circularEdge = (STEPImporterUtils.CircularLoopEdge) edge;
                    return new ArrayList<>(circularEdge.getCircleIndices());
                }
            }
        }
        
        // For other cases, order edges into a sequential loop
        Map<Integer, List<LoopEdge>> startIndexMap = new HashMap<>();
        // Only startIndexMap drives the walk. endIndexMap is kept in step but is not read for
        // lookups.
        Map<Integer, List<LoopEdge>> endIndexMap = new HashMap<>();
        
        for (LoopEdge edge : loopEdges) {
            startIndexMap.computeIfAbsent(edge.getStartIndex(), k -> new ArrayList<>()).add(edge);
            endIndexMap.computeIfAbsent(edge.getEndIndex(), k -> new ArrayList<>()).add(edge);
        }
        
        List<Integer> loopVertexIndices = new ArrayList<>();
        
        // Empty input yields an empty list, not null.
        if (loopEdges.isEmpty()) {
            return loopVertexIndices;
        }
        
        // Start with the first edge
        LoopEdge startingEdge = loopEdges.get(0);
        // The first edge seeds both of its endpoints and fixes the walk's starting vertex.
        loopVertexIndices.add(startingEdge.getStartIndex());
        loopVertexIndices.add(startingEdge.getEndIndex());
        
        // Remove the starting edge from maps
        removeEdgeFromMaps(startingEdge, startIndexMap, endIndexMap);
        
        int currentIndex = startingEdge.getEndIndex();
        
        // Each step follows the first edge whose start is the current end and removes it, so the
        // walk ends. Edges whose direction does not match their neighbour are never reached. For
        // edges (1->2),(2->3),(3->1) the result is [1,2,3,1], with the start repeated at the end.
        while (true) {
            List<LoopEdge> nextEdges = startIndexMap.get(currentIndex);
            
            if (nextEdges == null || nextEdges.isEmpty()) {
                // No more connected edges
                break;
            }
            
            LoopEdge nextEdge = nextEdges.get(0);
            loopVertexIndices.add(nextEdge.getEndIndex());
            currentIndex = nextEdge.getEndIndex();
            
            removeEdgeFromMaps(nextEdge, startIndexMap, endIndexMap);
        }
        
        return loopVertexIndices;
    }
    
    /**
     * Remove an edge from the maps when processing.
     * 
     * @param edge Edge to remove
     * @param startIndexMap Map of edges by start index
     * @param endIndexMap Map of edges by end index
     */
    private static void removeEdgeFromMaps(LoopEdge edge, Map<Integer, List<LoopEdge>> startIndexMap,
                                          Map<Integer, List<LoopEdge>> endIndexMap) {
        // remove drops one matching entry. A key with no edges left is deleted so the walk sees it
        // as absent.
        List<LoopEdge> startEdges = startIndexMap.get(edge.getStartIndex());
        if (startEdges != null) {
            startEdges.remove(edge);
            if (startEdges.isEmpty()) {
                startIndexMap.remove(edge.getStartIndex());
            }
        }
        
        List<LoopEdge> endEdges = endIndexMap.get(edge.getEndIndex());
        if (endEdges != null) {
            endEdges.remove(edge);
            if (endEdges.isEmpty()) {
                endIndexMap.remove(edge.getEndIndex());
            }
        }
    }
    
    /**
     * Processes a VERTEX_LOOP entity to extract its vertex index.
     * <p>
     * Parameter 1 of VERTEX_LOOP is the vertex reference for the loop.
     * </p>
     *
     * @param vertexLoopEntity VERTEX_LOOP entity
     * @param entities Map of entity ID to STEPEntity
     * @param vertexList List of vertices (will be modified)
     * @param vertexIndexMap Map for vertex deduplication (will be modified)
     * @return List holding the single vertex index, or null if processing fails
     */
    private static List<Integer> processVertexLoopToIndices(
        STEPEntity vertexLoopEntity,
        Map<String, STEPEntity> entities,
        List<Vec3> vertexList,
        Map<String, Integer> vertexIndexMap
    ) {
        // Parameter 1 of VERTEX_LOOP is the vertex reference
        Object vertexRefObj = vertexLoopEntity.getParameter(1);
        // A VERTEX_LOOP yields a one-element list. The caller returns it unchanged even though it
        // is below triangle size.
        if (!(vertexRefObj instanceof String)) {
            return null;
        }
        
        // Get the vertex entity
        String vertexRef = (String) vertexRefObj;
        STEPEntity vertexEntity = entities.get(vertexRef);
        
        if (vertexEntity == null || !"VERTEX_POINT".equals(vertexEntity.getType())) {
            return null;
        }
        
        // Extract vertex position
        Vec3 point = STEPImporterUtils.getVertexPointCoordinates(vertexEntity, entities);
        if (point == null) {
            return null;
        }
        
        // Add vertex and get index
        int index = STEPImporterUtils.addVertex(point, vertexList, vertexIndexMap);
        
        // Return single index
        List<Integer> result = new ArrayList<>();
        result.add(index);
        return result;
    }
}
