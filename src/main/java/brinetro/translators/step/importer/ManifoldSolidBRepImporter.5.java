package brinetro.translators.step.importer;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.STEPBRepObject;
import brinetro.translators.step.model.STEPEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifoldSolidBRepImporter {

    private static final String BOUNDED_SURFACE = "BOUNDED_SURFACE";
    private static final String SWEPT_SURFACE = "SWEPT_SURFACE";

    private static int detectBSplineBaseOffset(List<Object> params) {
        if (params == null || params.isEmpty()) {
            return 0;
        }
        // A leading non-numeric entry followed by two numbers and a list is taken as a name in
        // front of the u degree, v degree and control point grid, so every index shifts by one.
        if (params.size() >= 4
                && !looksNumeric(params.get(0))
                && looksNumeric(params.get(1))
                && looksNumeric(params.get(2))
                && params.get(3) instanceof List) {
            return 1;
        }
        return 0;
    }

    private static int detectBSplineKnotOffset(List<Object> params) {
        if (params == null || params.isEmpty()) {
            return 0;
        }
        // The knot lists come in the order u multiplicities, v multiplicities, u knot values, v
        // knot values. Four lists at baseOffset + 7 mark the whole parameter list of the entity.
        // Otherwise they are taken to start at index 0, as in the parameters of the WITH_KNOTS
        // subtype alone.
        if (params.size() >= 12) {
            int baseOffset = detectBSplineBaseOffset(params);
            int index = baseOffset + 7;
            if (params.size() >= index + 4
                    && params.get(index) instanceof List
                    && params.get(index + 1) instanceof List
                    && params.get(index + 2) instanceof List
                    && params.get(index + 3) instanceof List) {
                return index;
            }
        }
        return 0;
    }

    /**
     * "NaN" and "Infinity" count as numeric because Double.parseDouble accepts them, while
     * references such as "#12" do not.
     */
    private static boolean looksNumeric(Object value) {
        if (value == null) {
            return false;
        }
        try {
            Double.parseDouble(value.toString().trim());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private static ArrayList<STEPBRepObject.BRepLoop> extractFaceLoops(STEPEntity faceEntity, Map<String, STEPEntity> entities, List<Vec3> allVertices) {
        ArrayList<STEPBRepObject.BRepLoop> loops = new ArrayList<>();
        ArrayList<Integer> loopSizes = new ArrayList<>();
        
        List<Object> bounds = faceEntity.getListParameter(1);
        if (bounds == null) return loops;

        for (Object boundRefObj : bounds) {
            if (!(boundRefObj instanceof String)) continue;

            STEPEntity boundEntity = entities.get((String) boundRefObj);
            if (boundEntity == null) continue;

            // Vertex indices are local to this bound. The list is appended to allVertices only
            // once the loop is kept.
            ArrayList<Vec3> vertexList = new ArrayList<>();
            HashMap<String, Integer> vertexIndexMap = new HashMap<>();
            
            List<Integer> loopIndices = processFaceBoundToLoop(boundEntity, entities, vertexList, vertexIndexMap);
            // Bounds that resolve to fewer than two vertices are dropped. loopSizes stays parallel
            // to loops.
            if (loopIndices != null && loopIndices.size() >= 2) {
                STEPBRepObject.BRepLoop loop = new STEPBRepObject.BRepLoop();
                // Only bounds typed FACE_OUTER_BOUND start as outer. ensureOuterLoop picks one
                // when none is.
                loop.setOuter(boundEntity.getAllTypes().contains("FACE_OUTER_BOUND")); // Check for outer bound
                
                for (int i = 0; i < loopIndices.size(); i++) {
                    Vec3 start = vertexList.get(loopIndices.get(i));
                    // The modulo closes the loop with an edge from the last vertex back to the
                    // first.
                    Vec3 end = vertexList.get(loopIndices.get((i + 1) % loopIndices.size()));
                    
                    STEPBRepObject.BRepEdge edge = new STEPBRepObject.BRepEdge();
                    edge.setStart(start);
                    edge.setEnd(end);
                    // Every edge is recorded as a straight segment between its end vertices.
                    edge.setGeometryType("LINE");
                    loop.getEdges().add(edge);
                }
                loops.add(loop);
                loopSizes.add(loopIndices.size());
                allVertices.addAll(vertexList);
            }
        }
        
        ensureOuterLoop(loops, loopSizes);
        return loops;
    }

    private static void ensureOuterLoop(List<STEPBRepObject.BRepLoop> loops, List<Integer> loopSizes) {
        if (loops == null || loops.isEmpty()) {
            return;
        }

        for (STEPBRepObject.BRepLoop loop : loops) {
            if (loop != null && loop.isOuter()) {
                return;
            }
        }

        // With no outer loop, the one with the most vertices becomes outer. The strict comparison
        // keeps the earliest on ties, and a loop without a recorded size counts as 0.
        int bestIndex = 0;
        int bestSize = -1;
        for (int i = 0; i < loops.size(); i++) {
            int size = loopSizes != null && i < loopSizes.size() ? loopSizes.get(i) : 0;
            if (size > bestSize) {
                bestSize = size;
                bestIndex = i;
            }
        }
        loops.get(bestIndex).setOuter(true);
    }

    private static STEPBRepObject.SurfacePatch createSurfacePatch(STEPEntity surfaceEntity,
                                                                  Map<String, STEPEntity> entities,
                                                                  CoordinateSystem coords,
                                                                  BoundingBox loopBounds) {
        List<String> allTypes = surfaceEntity.getAllTypes();
        // The B-spline check uses all types, so a complex entity with any B-spline part becomes a
        // NURBS patch before its primary type is looked at.
        if (allTypes.contains("B_SPLINE_SURFACE_WITH_KNOTS")
                || allTypes.contains("RATIONAL_B_SPLINE_SURFACE")
                || allTypes.contains("B_SPLINE_SURFACE")) {
            return createNurbsPatch(surfaceEntity, entities, loopBounds);
        }

        if ("PLANE".equals(surfaceEntity.getType())
                || "CYLINDRICAL_SURFACE".equals(surfaceEntity.getType())
                || "CONICAL_SURFACE".equals(surfaceEntity.getType())
                || "SPHERICAL_SURFACE".equals(surfaceEntity.getType())
                || "TOROIDAL_SURFACE".equals(surfaceEntity.getType())
                || "DEGENERATE_TOROIDAL_SURFACE".equals(surfaceEntity.getType())
                || "SURFACE_OF_LINEAR_EXTRUSION".equals(surfaceEntity.getType())
                || "SURFACE_OF_REVOLUTION".equals(surfaceEntity.getType())
                || "RECTANGULAR_TRIMMED_SURFACE".equals(surfaceEntity.getType())
                || "CURVE_BOUNDED_SURFACE".equals(surfaceEntity.getType())
                || allTypes.contains("OFFSET_SURFACE")
                || "RECTANGULAR_COMPOSITE_SURFACE".equals(surfaceEntity.getType())
                || allTypes.contains(BOUNDED_SURFACE)
                || allTypes.contains(SWEPT_SURFACE)) {
            return createAnalyticPatch(surfaceEntity, entities, coords, loopBounds);
        }

        // Surface types not listed here give no patch.
        return null;
    }

    private static STEPBRepObject.AnalyticPatch createAnalyticPatch(STEPEntity surfaceEntity,
                                                                    Map<String, STEPEntity> entities,
                                                                    CoordinateSystem coords,
                                                                    BoundingBox loopBounds) {
        STEPBRepObject.AnalyticPatch patch = new STEPBRepObject.AnalyticPatch();
        patch.setAnalyticType(surfaceEntity.getType());
        patch.setCoordinateSystem(extractSurfaceCoordinateSystem(surfaceEntity, entities, coords));
        patch.setBounds(loopBounds);
        patch.setParameters(extractAnalyticParameters(surfaceEntity));
        return patch;
    }

    private static STEPBRepObject.NurbsPatch createNurbsPatch(STEPEntity surfaceEntity,
                                                              Map<String, STEPEntity> entities,
                                                              BoundingBox loopBounds) {
        List<Object> bSplineSurfaceParams = getBSplineSurfaceParameters(surfaceEntity);
        int baseOffset = detectBSplineBaseOffset(bSplineSurfaceParams);
        // The degrees and the control point grid must be present after any leading name.
        if (bSplineSurfaceParams == null || bSplineSurfaceParams.size() < baseOffset + 3) {
            return null;
        }

        Object controlPointsObj = bSplineSurfaceParams.get(baseOffset + 2);
        if (!(controlPointsObj instanceof List)) {
            return null;
        }

        int uDegree;
        int vDegree;
        // Degrees must be plain integers, so a value such as "3.0" rejects the whole surface.
        try {
            uDegree = Integer.parseInt(bSplineSurfaceParams.get(baseOffset).toString().trim());
            vDegree = Integer.parseInt(bSplineSurfaceParams.get(baseOffset + 1).toString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }

        Vec3[][] controlPoints = extractControlPoints((List<Object>) controlPointsObj, entities);
        if (controlPoints.length == 0) {
            return null;
        }

        STEPBRepObject.NurbsPatch patch = new STEPBRepObject.NurbsPatch();
        patch.setControlPoints(controlPoints);
        patch.setUDegree(uDegree);
        patch.setVDegree(vDegree);
        // The face loop bounds win, and the control point hull is used only when there are none.
        patch.setBounds(loopBounds != null ? loopBounds : computeBounds(flattenControlPoints(controlPoints)));

        List<Object> knotParams = getBSplineWithKnotsParameters(surfaceEntity);
        int knotOffset = detectBSplineKnotOffset(knotParams);
        if (knotParams != null && knotParams.size() >= knotOffset + 4) {
            // Knot values sit at knotOffset + 2 and + 3 and their multiplicities at knotOffset and
            // + 1. Example: values (0, 1) with multiplicities (4, 4) expand to eight knots, which
            // fits the cap of 8 for 4 points of degree 3.
            patch.setUKnots(expandKnots(knotParams.get(knotOffset + 2), knotParams.get(knotOffset),
                    maxKnotCount(controlPoints.length, uDegree)));
            patch.setVKnots(expandKnots(knotParams.get(knotOffset + 3), knotParams.get(knotOffset + 1),
                    maxKnotCount(controlPoints[0].length, vDegree)));
        }

        // Weights are set only when a full grid matching the control points parses, so a bad grid
        // leaves the patch unweighted.
        if (surfaceEntity.getAllTypes().contains("RATIONAL_B_SPLINE_SURFACE")) {
            double[][] weights = extractWeightsGrid(
                    surfaceEntity,
                    controlPoints.length,
                    controlPoints[0].length);
            if (weights != null) {
                patch.setWeights(weights);
            }
        }

        return patch;
    }

    private static List<Object> getBSplineSurfaceParameters(STEPEntity surfaceEntity) {
        // The parameters of the B_SPLINE_SURFACE part of a complex entity come first. A simple
        // B-spline entity falls back to its own full list.
        List<Object> params = surfaceEntity.getParametersForType("B_SPLINE_SURFACE");
        if (params != null) {
            return params;
        }
        String type = surfaceEntity.getType();
        if ("B_SPLINE_SURFACE".equals(type)
                || "B_SPLINE_SURFACE_WITH_KNOTS".equals(type)
                || "RATIONAL_B_SPLINE_SURFACE".equals(type)) {
            return surfaceEntity.getParameters();
        }
        return null;
    }

    private static List<Object> getBSplineWithKnotsParameters(STEPEntity surfaceEntity) {
        List<Object> params = surfaceEntity.getParametersForType("B_SPLINE_SURFACE_WITH_KNOTS");
        if (params != null) {
            return params;
        }
        if ("B_SPLINE_SURFACE_WITH_KNOTS".equals(surfaceEntity.getType())) {
            return surfaceEntity.getParameters();
        }
        return null;
    }

    private static CoordinateSystem extractSurfaceCoordinateSystem(STEPEntity surfaceEntity,
                                                                   Map<String, STEPEntity> entities,
                                                                   CoordinateSystem fallback) {
        Object positionRef = null;
        // Parameter 1 is read as a reference to the surface placement.
        if (surfaceEntity.getParameters() != null && surfaceEntity.getParameters().size() > 1) {
            positionRef = surfaceEntity.getParameter(1);
        }
        if (positionRef instanceof String) {
            STEPEntity axisPlacement = entities.get((String) positionRef);
            if (axisPlacement != null) {
                return STEPImporterUtils.extractCoordinateSystem(axisPlacement, entities);
            }
        }
        // Without a resolvable placement, a duplicate of the caller's system is used, or a default
        // system when none is given.
        return fallback == null ? new CoordinateSystem() : fallback.duplicate();
    }

    /**
     * Keeps only string parameters that parse as numbers, in their original order. References,
     * lists and names are skipped. Example: ("'n'", "#5", "2.5") gives {2.5}.
     */
    private static double[] extractAnalyticParameters(STEPEntity surfaceEntity) {
        ArrayList<Double> values = new ArrayList<>();
        for (Object param : surfaceEntity.getParameters()) {
            if (param instanceof String) {
                try {
                    values.add(Double.valueOf(((String) param).trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }

        double[] params = new double[values.size()];
        for (int i = 0; i < values.size(); i++) {
            params[i] = values.get(i);
        }
        return params;
    }

    /**
     * Non-list rows, unresolvable points and empty rows are skipped, so the result can have fewer
     * rows than the input and rows of differing length.
     */
    private static Vec3[][] extractControlPoints(List<Object> rows, Map<String, STEPEntity> entities) {
        ArrayList<Vec3[]> controlRows = new ArrayList<>();
        for (Object rowObj : rows) {
            if (!(rowObj instanceof List)) {
                continue;
            }

            List<Object> row = (List<Object>) rowObj;
            ArrayList<Vec3> points = new ArrayList<>(row.size());
            for (Object pointRefObj : row) {
                if (!(pointRefObj instanceof String)) {
                    continue;
                }
                STEPEntity pointEntity = entities.get((String) pointRefObj);
                Vec3 point = STEPImporterUtils.extractCartesianPoint(pointEntity);
                if (point != null) {
                    points.add(point);
                }
            }
            if (!points.isEmpty()) {
                controlRows.add(points.toArray(new Vec3[0]));
            }
        }
        return controlRows.toArray(new Vec3[0][]);
    }

    /**
     * Upper bound on expanded knots for one direction: control count plus degree plus one, with
     * the degree clamped to [0, controlCount - 1]. Example: 4 points of degree 3 give 8, and
     * degree 5 on 4 points is clamped to 3, so also 8.
     */
    private static int maxKnotCount(int controlCount, int degree) {
        int effectiveDegree = Math.max(0, Math.min(degree, controlCount - 1));
        return controlCount + effectiveDegree + 1;
    }

    private static double[] expandKnots(Object knotValuesObj, Object multiplicitiesObj) {
        return expandKnots(knotValuesObj, multiplicitiesObj, Integer.MAX_VALUE);
    }

    private static double[] expandKnots(Object knotValuesObj, Object multiplicitiesObj, int maxCount) {
        if (!(knotValuesObj instanceof List) || !(multiplicitiesObj instanceof List)) {
            return new double[0];
        }

        List<Object> knotValues = (List<Object>) knotValuesObj;
        List<Object> multiplicities = (List<Object>) multiplicitiesObj;
        ArrayList<Double> expanded = new ArrayList<>();
        int count = Math.min(knotValues.size(), multiplicities.size());
        for (int i = 0; i < count; i++) {
            double knot;
            int mult;
            try {
                knot = Double.parseDouble(knotValues.get(i).toString().trim());
                mult = Integer.parseInt(multiplicities.get(i).toString().trim());
            } catch (NumberFormatException ex) {
                continue;
            }
            // The sum is taken as a long so that a huge multiplicity cannot overflow int. Going
            // over maxCount discards every knot and returns an empty array rather than a truncated
            // one.
            if ((long) expanded.size() + Math.max(0, mult) > maxCount) {
                return new double[0];
            }
            for (int j = 0; j < mult; j++) {
                expanded.add(knot);
            }
        }

        double[] result = new double[expanded.size()];
        for (int i = 0; i < expanded.size(); i++) {
            result[i] = expanded.get(i);
        }
        return result;
    }

    private static List<Vec3> flattenControlPoints(Vec3[][] controlPoints) {
        ArrayList<Vec3> points = new ArrayList<>();
        for (Vec3[] row : controlPoints) {
            Collections.addAll(points, row);
        }
        return points;
    }

    private static double[][] extractWeightsGrid(STEPEntity surfaceEntity,
                                                 int expectedUCount,
                                                 int expectedVCount) {
        List<Object> rationalParams = surfaceEntity.getParametersForType("RATIONAL_B_SPLINE_SURFACE");
        if (rationalParams == null || rationalParams.isEmpty() || !(rationalParams.get(0) instanceof List)) {
            return null;
        }

        List<Object> weightRows = (List<Object>) rationalParams.get(0);
        // The weight grid must match the control grid exactly. Any size mismatch or unparseable
        // entry drops all weights.
        if (weightRows.size() != expectedUCount) {
            return null;
        }

        double[][] weights = new double[expectedUCount][expectedVCount];
        for (int u = 0; u < expectedUCount; u++) {
            Object rowObj = weightRows.get(u);
            if (!(rowObj instanceof List)) {
                return null;
            }
            List<Object> row = (List<Object>) rowObj;
            if (row.size() != expectedVCount) {
                return null;
            }
            for (int v = 0; v < expectedVCount; v++) {
                try {
                    weights[u][v] = Double.parseDouble(row.get(v).toString().trim());
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
        }
        return weights;
    }

    private static BoundingBox computeBounds(List<Vec3> points) {
        // No points gives a zero-size box at the origin.
        if (points == null || points.isEmpty()) {
            return new BoundingBox(0, 0, 0, 0, 0, 0);
        }

        Vec3 first = points.get(0);
        BoundingBox bounds = new BoundingBox(first.x, first.x, first.y, first.y, first.z, first.z);
        for (int i = 1; i < points.size(); i++) {
            Vec3 point = points.get(i);
            bounds = new BoundingBox(
                    Math.min(bounds.minx, point.x), Math.max(bounds.maxx, point.x),
                    Math.min(bounds.miny, point.y), Math.max(bounds.maxy, point.y),
                    Math.min(bounds.minz, point.z), Math.max(bounds.maxz, point.z));
        }
        return bounds;
    }

    private static STEPBRepObject.MeshBackedPatch createMeshFallbackPatch(List<Vec3> points) {
        if (points == null || points.size() < 3) {
            return null;
        }

        STEPBRepObject.MeshBackedPatch patch = new STEPBRepObject.MeshBackedPatch();
        ArrayList<int[]> faces = new ArrayList<>();
        // Fan from vertex 0, giving n - 2 triangles. Example: 5 points give (0,1,2), (0,2,3),
        // (0,3,4). This only covers the polygon when it is convex.
        for (int i = 1; i < points.size() - 1; i++) {
            faces.add(new int[]{0, i, i + 1});
        }
        patch.setTessellation(points, faces);
        return patch;
    }

    private static STEPBRepObject.MeshBackedPatch createLoopTriangulatedPatch(List<STEPBRepObject.BRepLoop> loops) {
        if (loops == null || loops.isEmpty()) {
            return null;
        }

        ArrayList<Vec3> vertices = new ArrayList<>();
        ArrayList<Integer> outerLoop = null;
        ArrayList<List<Integer>> holeLoops = new ArrayList<>();

        for (STEPBRepObject.BRepLoop loop : loops) {
            List<Vec3> loopPoints = extractLoopPoints(loop);
            if (loopPoints.size() < 3) {
                continue;
            }

            ArrayList<Integer> loopIndices = new ArrayList<>(loopPoints.size());
            for (Vec3 point : loopPoints) {
                loopIndices.add(vertices.size());
                // Points are copied so the mesh holds its own vertices, not the loop's.
                vertices.add(new Vec3(point));
            }

            // Only the first outer loop is used. Any later outer loop is treated as a hole.
            if (loop.isOuter() && outerLoop == null) {
                outerLoop = loopIndices;
            } else {
                holeLoops.add(loopIndices);
            }
        }

        if (outerLoop == null || outerLoop.size() < 3) {
            return null;
        }

        // The triangulation orientation comes from the outer loop only.
        Vec3 normal = STEPImporterUtils.calculatePolygonNormal(idxToPoints(outerLoop, vertices));
        ArrayList<int[]> faces = new ArrayList<>();
        STEPImporterUtils.triangulatePolygonWithHoles(outerLoop, holeLoops, vertices, faces, normal);
        if (faces.isEmpty()) {
            return null;
        }

        STEPBRepObject.MeshBackedPatch patch = new STEPBRepObject.MeshBackedPatch();
        patch.setTessellation(vertices, faces);
        return patch;
    }

    private static List<Vec3> idxToPoints(List<Integer> indices, List<Vec3> vertices) {
        ArrayList<Vec3> points = new ArrayList<>(indices.size());
        for (Integer index : indices) {
            points.add(vertices.get(index));
        }
        return points;
    }

    private static ObjectInfo checkForCSGPrimitives(STEPEntity shellEntity, Map<String, STEPEntity> entities, 
                                                   String productName, CoordinateSystem coords) {
        return null;
    }

    private static ObjectInfo checkForOffsetSurfaces(STEPEntity shellEntity, Map<String, STEPEntity> entities, 
                                                    String productName, CoordinateSystem coords) {
        List<Object> faceRefs = shellEntity.getListParameter(1);
        // Only the sampled subset of faces is searched. The first offset surface found decides the
        // result.
        faceRefs = STEPImporter.sampleListForReducedImport(faceRefs);
        
        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;
            
            STEPEntity faceEntity = entities.get((String) faceRefObj);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;
            
            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity == null) continue;
            
            // Only the primary type is compared here, unlike createSurfacePatch, which checks all
            // types.
            if ("OFFSET_SURFACE".equals(surfaceEntity.getType())) {
                return CylindricalSurfaceImporter.handleOffsetSurface(surfaceEntity, entities, productName);
            }
        }
        
        return null;
    }

    private static ObjectInfo checkForTrimmedSurfaces(STEPEntity shellEntity, Map<String, STEPEntity> entities, 
                                                     String productName, CoordinateSystem coords) {
        List<Object> faceRefs = shellEntity.getListParameter(1);
        faceRefs = STEPImporter.sampleListForReducedImport(faceRefs);
        
        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;
            
            STEPEntity faceEntity = entities.get((String) faceRefObj);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;
            
            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity == null) continue;
            
            List<String> allTypes = surfaceEntity.getAllTypes();
            
            // Rectangular trimming is tried first. A null result falls through to the
            // curve-bounded check and then to the next face.
            if (allTypes.contains("RECTANGULAR_TRIMMED_SURFACE")) {
                ObjectInfo result = CylindricalSurfaceImporter.handleRectangularTrimmedSurface(surfaceEntity, entities, productName);
                if (result != null) return result;
            }
            
            if (allTypes.contains("CURVE_BOUNDED_SURFACE")) {
                ObjectInfo result = CylindricalSurfaceImporter.handleCurveBoundedSurface(surfaceEntity, entities, productName);
                if (result != null) return result;
            }
        }
        
        return null;
    }
}
