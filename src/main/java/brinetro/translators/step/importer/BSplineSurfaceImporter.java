/*
 * Turns B-spline surfaces into triangle meshes, taking the data either from STEP entities or from
 * raw control-point, weight and knot arrays. The untrimmed paths sample the surface on a regular
 * (u, v) grid, using a knot-span search and Cox–de Boor basis values. They then join neighbouring
 * samples into two triangles per grid cell. The trimmed path samples a grid only to seed point
 * inversion: each non-null 3D trim-loop point is mapped to (u, v) by taking the nearest sample and
 * then refining with damped Gauss–Newton steps. The mapped loops are then cleaned, oriented,
 * bridged into one polygon, ear-clipped in the parameter plane and lifted back onto the surface.
 * No state outlives a call; the nested types only carry per-call sample and hole data.
 */
package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public class BSplineSurfaceImporter {

    private BSplineSurfaceImporter() {
    }

    /**
     * Samples numEvalPointsU × numEvalPointsV surface points and returns the grid mesh, or null
     * for empty input. The knot arrays must already be expanded, holding count + degree + 1
     * entries per direction, because evaluation reads knots[degree] and knots[length - degree - 1]
     * as the parameter range. Weights are used only when isRational is set and weightsGrid is
     * non-null; otherwise every control point gets weight 1.
     */
    public static TriangleMesh buildSurfaceMesh(Vec3[][] controlPointGrid, double[][] weightsGrid, double[] uKnotsArray,
                                                double[] vKnotsArray, int uDegree, int vDegree, boolean isRational,
                                                int numEvalPointsU, int numEvalPointsV) {
        // Only the first row is tested for emptiness, and the evaluators use
        // controlPointGrid[0].length as the V count for every row.
        if (controlPointGrid == null || controlPointGrid.length == 0 || controlPointGrid[0].length == 0
                || uKnotsArray == null || vKnotsArray == null) {
            return null;
        }

        // The lists are indexed [u][v] to match the shape the STEP path builds, so both paths
        // share the same evaluators. They hold the same Vec3 references as the array.
        List<List<Vec3>> controlPoints = new ArrayList<>(controlPointGrid.length);
        for (int u = 0; u < controlPointGrid.length; u++) {
            List<Vec3> row = new ArrayList<>(controlPointGrid[u].length);
            for (int v = 0; v < controlPointGrid[u].length; v++) {
                row.add(controlPointGrid[u][v]);
            }
            controlPoints.add(row);
        }

        // A null weights list makes every evaluator use weight 1, so a non-rational surface needs
        // no weight grid at all.
        List<List<Double>> weightsData = null;
        if (isRational && weightsGrid != null) {
            weightsData = new ArrayList<>(weightsGrid.length);
            for (int u = 0; u < weightsGrid.length; u++) {
                List<Double> row = new ArrayList<>(weightsGrid[u].length);
                for (int v = 0; v < weightsGrid[u].length; v++) {
                    row.add(Double.valueOf(weightsGrid[u][v]));
                }
                weightsData.add(row);
            }
        }

        List<Vec3> surfacePoints = evaluateBSplineSurface(controlPoints, weightsData, uKnotsArray, vKnotsArray,
                uDegree, vDegree, isRational, numEvalPointsU, numEvalPointsV);
        // A fresh default CoordinateSystem and a fixed name are passed only because the grid
        // mesher wraps its result in an ObjectInfo; the mesh is unwrapped again on the next line.
        ObjectInfo info = createMeshFromSurfacePoints(surfacePoints, "BRep Surface", new CoordinateSystem(),
                numEvalPointsU, numEvalPointsV);
        return info != null && info.getObject() instanceof TriangleMesh ? (TriangleMesh) info.getObject() : null;
    }

    /**
     * Maps each 3D trim loop into the surface's (u, v) plane and picks one loop as the outer
     * boundary, treating the rest as holes. The region is then triangulated in uv and each vertex
     * is evaluated on the surface. The sample counts only control how finely the inversion is
     * seeded; the mesh vertices are exactly the surface points at the loop's uv positions, with no
     * interior points. Null is returned for empty input, when no loop keeps three distinct uv
     * points, or when triangulation gives no faces.
     */
    public static TriangleMesh buildTrimmedSurfaceMesh(Vec3[][] controlPointGrid, double[][] weightsGrid,
                                                       double[] uKnotsArray, double[] vKnotsArray,
                                                       int uDegree, int vDegree, boolean isRational,
                                                       List<List<Vec3>> trimLoops3d,
                                                       List<Boolean> loopOuterFlags,
                                                       int numEvalPointsU, int numEvalPointsV) {
        if (controlPointGrid == null || controlPointGrid.length == 0 || controlPointGrid[0].length == 0
                || uKnotsArray == null || vKnotsArray == null
                || trimLoops3d == null || trimLoops3d.isEmpty()) {
            return null;
        }

        List<List<Vec3>> controlPoints = new ArrayList<>(controlPointGrid.length);
        for (int u = 0; u < controlPointGrid.length; u++) {
            List<Vec3> row = new ArrayList<>(controlPointGrid[u].length);
            for (int v = 0; v < controlPointGrid[u].length; v++) {
                row.add(controlPointGrid[u][v]);
            }
            controlPoints.add(row);
        }

        List<List<Double>> weightsData = null;
        if (isRational && weightsGrid != null) {
            weightsData = new ArrayList<>(weightsGrid.length);
            for (int u = 0; u < weightsGrid.length; u++) {
                List<Double> row = new ArrayList<>(weightsGrid[u].length);
                for (int v = 0; v < weightsGrid[u].length; v++) {
                    row.add(Double.valueOf(weightsGrid[u][v]));
                }
                weightsData.add(row);
            }
        }

        // Each sample keeps its u and v beside its 3D point, so the nearest sample gives a
        // starting parameter pair for inverting a trim point.
        SampledSurfaceGrid sampledGrid = evaluateBSplineSurfaceGrid(controlPoints, weightsData, uKnotsArray,
                vKnotsArray, uDegree, vDegree, isRational, numEvalPointsU, numEvalPointsV);
        if (sampledGrid == null || sampledGrid.points.isEmpty()) {
            return null;
        }

        // Indices into trimLoopsUv differ from indices into trimLoops3d once a loop is dropped, so
        // outerLoopIndex always refers to the kept list.
        List<List<double[]>> trimLoopsUv = new ArrayList<>();
        int outerLoopIndex = -1;
        boolean outerFlagged = false;
        double largestArea = -1.0;
        for (int i = 0; i < trimLoops3d.size(); i++) {
            List<double[]> mappedLoop = mapLoopToSurfaceUV(trimLoops3d.get(i), sampledGrid, controlPoints, weightsData,
                    uKnotsArray, vKnotsArray, uDegree, vDegree, isRational);
            // A loop with fewer than three distinct uv points cannot enclose area, so it is
            // dropped together with any outer flag it had.
            if (mappedLoop.size() < 3) {
                continue;
            }
            trimLoopsUv.add(mappedLoop);
            // A null flag list, or one shorter than the loops, counts as not outer for the loops
            // it does not cover.
            boolean markedOuter = loopOuterFlags != null && i < loopOuterFlags.size()
                    && loopOuterFlags.get(i).booleanValue();
            if (markedOuter) {
                outerLoopIndex = trimLoopsUv.size() - 1;
                outerFlagged = true;
            }

            // Example with no flags: kept loops with absolute areas 0.2, 0.9 and 0.5 end with
            // outerLoopIndex 1; if the third loop were flagged, the index would be 2 whatever the
            // areas.
            double area = Math.abs(computeSignedArea(mappedLoop));
            if (area > largestArea) {
                largestArea = area;
                // Until a loop is flagged outer, the largest kept loop is the outer one. A flagged
                // loop always replaces it, and among several flagged loops the last one wins.
                if (!outerFlagged) {
                    outerLoopIndex = trimLoopsUv.size() - 1;
                }
            }
        }

        // Because largestArea starts at -1, the first kept loop always sets outerLoopIndex, so
        // this returns null only when no loop survived mapping.
        if (trimLoopsUv.isEmpty() || outerLoopIndex < 0 || outerLoopIndex >= trimLoopsUv.size()) {
            return null;
        }

        List<double[]> outerLoop = trimLoopsUv.get(outerLoopIndex);
        List<List<double[]>> holeLoops = new ArrayList<>();
        // Every kept loop except the chosen outer one becomes a hole, whatever its flag or
        // position.
        for (int i = 0; i < trimLoopsUv.size(); i++) {
            if (i != outerLoopIndex) {
                holeLoops.add(trimLoopsUv.get(i));
            }
        }

        return triangulateTrimLoopsInUv(outerLoop, holeLoops, controlPoints, weightsData, uKnotsArray, vKnotsArray,
                uDegree, vDegree, isRational);
    }


    /**
     * Reads the B_SPLINE_SURFACE and B_SPLINE_SURFACE_WITH_KNOTS parameter groups of the surface
     * entity and resolves its control points through the entity map, moved into coords. It expands
     * the knots, samples the surface and returns the grid mesh wrapped with the given name and
     * coords. A missing group or list gives null. A degree or knot count that does not match the
     * control point counts throws IllegalArgumentException, and a non-numeric parameter string
     * throws NumberFormatException.
     */
    public static ObjectInfo handleBSplineSurface(STEPEntity faceEntity, STEPEntity surfaceEntity,
                                           Map<String, STEPEntity> entities, String name, CoordinateSystem coords) {

        // Get B_SPLINE_SURFACE parameters
        // B_SPLINE_SURFACE(u_degree, v_degree, control_points_list, surface_form, u_closed, v_closed, self_intersect)
        List<Object> bSplineSurfaceParams = surfaceEntity.getParametersForType("B_SPLINE_SURFACE");
        if (bSplineSurfaceParams == null) return null;

        // Parameters arrive as strings, so a malformed degree fails here with
        // NumberFormatException.
        int uDegree = Integer.parseInt((String) bSplineSurfaceParams.get(0));
        int vDegree = Integer.parseInt((String) bSplineSurfaceParams.get(1));

        // Control points list (list of lists of entity references)
        List<Object> controlPointsListParam = bSplineSurfaceParams.get(2) instanceof List ?
                (List<Object>) bSplineSurfaceParams.get(2) : null;
        if (controlPointsListParam == null) return null;

        // Get B_SPLINE_SURFACE_WITH_KNOTS parameters
        // B_SPLINE_SURFACE_WITH_KNOTS(u_multiplicities, v_multiplicities, u_knots, v_knots, knot_spec)
        List<Object> bSplineSurfaceWithKnotsParams = surfaceEntity.getParametersForType("B_SPLINE_SURFACE_WITH_KNOTS");
        if (bSplineSurfaceWithKnotsParams == null) return null;


        // Only the first four entries are read; the fifth (knot_spec) plays no part in the
        // evaluation.
        List<Object> uMultiplicitiesParam = bSplineSurfaceWithKnotsParams.get(0) instanceof List ?
                (List<Object>) bSplineSurfaceWithKnotsParams.get(0) : null;
        List<Object> vMultiplicitiesParam = bSplineSurfaceWithKnotsParams.get(1) instanceof List ?
                (List<Object>) bSplineSurfaceWithKnotsParams.get(1) : null;
        List<Object> uKnotsParam = bSplineSurfaceWithKnotsParams.get(2) instanceof List ?
                (List<Object>) bSplineSurfaceWithKnotsParams.get(2) : null;
        List<Object> vKnotsParam = bSplineSurfaceWithKnotsParams.get(3) instanceof List ?
                (List<Object>) bSplineSurfaceWithKnotsParams.get(3) : null;

        if (uMultiplicitiesParam == null || vMultiplicitiesParam == null || uKnotsParam == null || vKnotsParam == null) {
            return null;
        }

        // Check for rational B-spline
        boolean isRational = surfaceEntity.getAllTypes().contains("RATIONAL_B_SPLINE_SURFACE");

        // Get weights data if rational
        List<List<Double>> weightsData = null;
        if (isRational) {
            // RATIONAL_B_SPLINE_SURFACE(weights_data)
            List<Object> rationalParams = surfaceEntity.getParametersForType("RATIONAL_B_SPLINE_SURFACE");
            if (rationalParams != null && rationalParams.size() > 0) {
                Object weightsDataParamObj = rationalParams.get(0);
                weightsData = processWeightsData(weightsDataParamObj);
            }
        }

        // Process control points
        List<List<Vec3>> controlPoints = processControlPoints(controlPointsListParam, entities, coords);
        // Unresolvable references are skipped while points are collected, so the counts below are
        // those of the resolved points, not the declared ones.
        if (controlPoints == null || controlPoints.isEmpty()) return null;

        // Validate degrees and knot vector lengths against the control point counts
        int nCtrlPtsU = controlPoints.size();
        // The V count is taken from the first row; later rows are assumed to be at least this long
        // when indexed.
        int nCtrlPtsV = controlPoints.get(0).size();
        if (uDegree < 0 || uDegree >= nCtrlPtsU) {
            throw new IllegalArgumentException("Invalid U degree");
        }
        if (vDegree < 0 || vDegree >= nCtrlPtsV) {
            throw new IllegalArgumentException("Invalid V degree");
        }
        // Example: 4 control points in U with degree 3 need 4 + 3 + 1 = 8 knots; distinct knots
        // (0, 1) with multiplicities (4, 4) give 8 and pass.
        if (countKnots(uKnotsParam, uMultiplicitiesParam) != (long) nCtrlPtsU + uDegree + 1) {
            throw new IllegalArgumentException("Invalid U knot vector length");
        }
        if (countKnots(vKnotsParam, vMultiplicitiesParam) != (long) nCtrlPtsV + vDegree + 1) {
            throw new IllegalArgumentException("Invalid V knot vector length");
        }

        // Generate full knot vectors
        double[] uKnotsArray = generateFullKnotVector(uKnotsParam, uMultiplicitiesParam);
        double[] vKnotsArray = generateFullKnotVector(vKnotsParam, vMultiplicitiesParam);

        // Number of evaluation points
        int numEvalPointsU = Math.max(10, uDegree * 3);
        int numEvalPointsV = Math.max(10, vDegree * 3);

        // Evaluate the surface
        List<Vec3> surfacePoints = evaluateBSplineSurface(
                controlPoints, weightsData,
                uKnotsArray, vKnotsArray,
                uDegree, vDegree, isRational,
                numEvalPointsU, numEvalPointsV
        );

        // Create a mesh from the surface points
        ObjectInfo info = createMeshFromSurfacePoints(surfacePoints, name, coords, numEvalPointsU, numEvalPointsV);
        return info;
    }

    /**
     * Sums the multiplicities over the knot list's length, so the multiplicity list must be at
     * least that long. Negative values count as zero, and the long total keeps the comparison
     * against count + degree + 1 from wrapping.
     */
    private static long countKnots(List<Object> knotsParam, List<Object> multiplicitiesParam) {
        long total = 0;
        for (int i = 0; i < knotsParam.size(); i++) {
            int mult = Integer.parseInt((String) multiplicitiesParam.get(i));
            total += Math.max(0, mult);
        }
        return total;
    }

    /**
     * A zero or negative multiplicity adds no copies, which matches how countKnots counts it.
     */
    private static double[] generateFullKnotVector(List<Object> knotsParam, List<Object> multiplicitiesParam) {
        List<Double> knotVector = new ArrayList<>();

        for (int i = 0; i < knotsParam.size(); i++) {
            double knot = Double.parseDouble((String) knotsParam.get(i));
            int mult = Integer.parseInt((String) multiplicitiesParam.get(i));

            // Add the knot value 'mult' times
            for (int j = 0; j < mult; j++) {
                knotVector.add(knot);
            }
        }

        return knotVector.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /**
     * Prefers the named parameter group of a complex entity. It falls back to the entity's own
     * parameter list when its single type is one of the three B-spline types, and otherwise
     * returns null.
     */
    private static List<Object> getBSplineSurfaceParameters(STEPEntity surfaceEntity) {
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

    /**
     * Same lookup as above for the knot group: the named group first, then the entity's own list
     * when its type is exactly the knot type.
     */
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

    /**
     * Example: [label, "3", "2", [..]] gives 1 because the label does not parse as a number, while
     * ["3", "2", [..], ...] gives 0 because its first entry does.
     */
    private static int detectBSplineBaseOffset(List<Object> params) {
        if (params == null || params.isEmpty()) {
            return 0;
        }

        // A leading non-numeric value followed by the two degrees and the control point list
        // means the B-spline fields are shifted by one slot; otherwise the offset is 0.
        if (params.size() >= 4
                && !looksNumeric(params.get(0))
                && looksNumeric(params.get(1))
                && looksNumeric(params.get(2))
                && params.get(3) instanceof List) {
            return 1;
        }

        return 0;
    }

    /**
     * Expects the four knot lists right after the seven surface fields: two degrees, the control
     * list, the form and three flags. With base offset 1 the candidate is 8, which needs at least
     * 12 entries. A result of 0 means no such block was found.
     */
    private static int detectBSplineKnotOffset(List<Object> params) {
        if (params == null || params.isEmpty()) {
            return 0;
        }

        if (params.size() >= 12) {
            int baseOffset = detectBSplineBaseOffset(params);
            int candidate = baseOffset + 7;
            if (params.size() >= candidate + 4
                    && params.get(candidate) instanceof List
                    && params.get(candidate + 1) instanceof List
                    && params.get(candidate + 2) instanceof List
                    && params.get(candidate + 3) instanceof List) {
                return candidate;
            }
        }


        return 0;
    }

    /**
     * Uses toString, so both numeric objects and numeric strings pass; null and unparseable text
     * give false.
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

    /**
     * Returns the control points row by row in file order, each moved through coords.fromLocal
     * when coords is non-null. Entries that are not lists are skipped without counting as rows. A
     * reference is skipped when it does not resolve to a CARTESIAN_POINT with at least three
     * coordinates, so a resolved row can be shorter than its declared length.
     */
    private static List<List<Vec3>> processControlPoints(List<Object> controlPointsListParam,
                                                         Map<String, STEPEntity> entities,
                                                         CoordinateSystem coords) {
        List<List<Vec3>> controlPoints = new ArrayList<>();
        int numControlPointsV = -1;

        for (Object rowObj : controlPointsListParam) {
            if (!(rowObj instanceof List)) continue;

            List<Object> rowList = (List<Object>) rowObj;
            // The equal-length rule compares raw reference counts, before any reference is dropped
            // below.
            if (numControlPointsV == -1) {
                numControlPointsV = rowList.size();
            } else if (numControlPointsV != rowList.size()) {
                throw new IllegalArgumentException("Inconsistent number of control points in V direction");
            }

            List<Vec3> rowPoints = new ArrayList<>();

            for (Object pointRefObj : rowList) {
                if (!(pointRefObj instanceof String)) continue;

                String pointRef = (String) pointRefObj;
                STEPEntity pointEntity = entities.get(pointRef);
                if (pointEntity == null || !"CARTESIAN_POINT".equals(pointEntity.getType())) continue;

                // The coordinate list is read from parameter index 1 of the point entity, and only
                // its first three values are used.
                List<Object> coordinateList = pointEntity.getListParameter(1);
                if (coordinateList == null || coordinateList.size() < 3) continue;

                double x = Double.parseDouble((String) coordinateList.get(0));
                double y = Double.parseDouble((String) coordinateList.get(1));
                double z = Double.parseDouble((String) coordinateList.get(2));

                Vec3 point = new Vec3(x, y, z);
                if (coords != null) {
                    point = coords.fromLocal().times(point);
                }
                rowPoints.add(point);
            }

            controlPoints.add(rowPoints);
        }

        return controlPoints;
    }

    /**
     * Builds the weight grid in the same row order as the control points. Non-list rows and
     * non-string entries are skipped, and no row length is compared with the control point rows.
     */
    private static List<List<Double>> processWeightsData(Object weightsDataParamObj) {
        if (!(weightsDataParamObj instanceof List)) return null;

        List<Object> weightsDataParam = (List<Object>) weightsDataParamObj;
        List<List<Double>> weightsData = new ArrayList<>();

        for (Object rowObj : weightsDataParam) {
            if (!(rowObj instanceof List)) continue;

            List<Object> rowList = (List<Object>) rowObj;
            List<Double> rowWeights = new ArrayList<>();

            for (Object weightObj : rowList) {
                if (!(weightObj instanceof String)) continue;

                double weight = Double.parseDouble((String) weightObj);
                rowWeights.add(weight);
            }

            weightsData.add(rowWeights);
        }

        return weightsData;
    }

    /**
     * Returns points in u-major order, at index ui × numEvalPointsV + vi, which is the layout
     * createMeshFromSurfacePoints connects. Each point sums the (uDegree + 1)(vDegree + 1) control
     * points whose basis is nonzero there. For rational surfaces the weighted sum is divided by
     * the sum of weighted basis values.
     */
    private static List<Vec3> evaluateBSplineSurface(
            List<List<Vec3>> controlPoints,
            List<List<Double>> weightsData,
            double[] uKnotsArray,
            double[] vKnotsArray,
            int uDegree,
            int vDegree,
            boolean isRational,
            int numEvalPointsU,
            int numEvalPointsV
    ) {
        int nCtrlPtsU = controlPoints.size();
        int nCtrlPtsV = controlPoints.get(0).size();

        List<Vec3> surfacePoints = new ArrayList<>();

        // Define parameter range
        double uStart = uKnotsArray[uDegree];
        double uEnd = uKnotsArray[uKnotsArray.length - uDegree - 1];
        double vStart = vKnotsArray[vDegree];
        double vEnd = vKnotsArray[vKnotsArray.length - vDegree - 1];

        for (int ui = 0; ui < numEvalPointsU; ui++) {
            // Both ends are sampled: ui = 0 gives uStart and ui = numEvalPointsU - 1 gives uEnd.
            // Ten samples over [0, 1] are spaced 1/9 apart.
            double u = uStart + (double) ui / (numEvalPointsU - 1) * (uEnd - uStart);
            // Only the control points from span - degree up to span have nonzero basis here, so
            // the U basis is computed once per row and reused across all V samples.
            int spanU = findSpan(nCtrlPtsU - 1, uDegree, u, uKnotsArray);
            double[] Nu = computeBasisFunctions(spanU, u, uDegree, uKnotsArray);

            for (int vi = 0; vi < numEvalPointsV; vi++) {
                double v = vStart + (double) vi / (numEvalPointsV - 1) * (vEnd - vStart);
                int spanV = findSpan(nCtrlPtsV - 1, vDegree, v, vKnotsArray);
                double[] Nv = computeBasisFunctions(spanV, v, vDegree, vKnotsArray);

                // Surface point
                Vec3 numerator = new Vec3(0, 0, 0);
                double denominator = 0.0;

                for (int l = 0; l <= vDegree; l++) {
                    double Nv_l = Nv[l];
                    // Maps basis entry l to its control point; with spanV 3 and degree 2, l = 0,
                    // 1, 2 gives indices 1, 2, 3.
                    int indexV = spanV - vDegree + l;

                    for (int k = 0; k <= uDegree; k++) {
                        double Nu_k = Nu[k];
                        int indexU = spanU - uDegree + k;

                        Vec3 Pkl = controlPoints.get(indexU).get(indexV);
                        double weight = 1.0;
                        if (isRational && weightsData != null) {
                            weight = weightsData.get(indexU).get(indexV);
                        }

                        double basis = Nu_k * Nv_l * weight;
                        numerator = numerator.plus(Pkl.times(basis));
                        denominator += basis;
                    }
                }

                Vec3 S;
                // For a non-rational surface the basis values sum to 1 inside the range, so the
                // plain sum is already the point. A rational sum whose denominator is exactly zero
                // is left undivided.
                if (isRational && denominator != 0) {
                    S = numerator.times(1.0 / denominator);
                } else {
                    S = numerator;
                }

                surfacePoints.add(S);
            }
        }

        return surfacePoints;

    }

    /**
     * Samples exactly like evaluateBSplineSurface but stores each point's u and v beside it. It
     * also sets a boundary tolerance of three steps in the coarser direction. Example: u in [0, 1]
     * and v in [0, 2] with 10 samples each give steps 1/9 and 2/9, so the tolerance is 3 × 2/9 =
     * 2/3.
     */
    private static SampledSurfaceGrid evaluateBSplineSurfaceGrid(
            List<List<Vec3>> controlPoints,
            List<List<Double>> weightsData,
            double[] uKnotsArray,
            double[] vKnotsArray,
            int uDegree,
            int vDegree,
            boolean isRational,
            int numEvalPointsU,
            int numEvalPointsV
    ) {
        int nCtrlPtsU = controlPoints.size();
        int nCtrlPtsV = controlPoints.get(0).size();

        SampledSurfaceGrid grid = new SampledSurfaceGrid(numEvalPointsU * numEvalPointsV);
        double uStart = uKnotsArray[uDegree];
        double uEnd = uKnotsArray[uKnotsArray.length - uDegree - 1];
        double vStart = vKnotsArray[vDegree];
        double vEnd = vKnotsArray[vKnotsArray.length - vDegree - 1];
        grid.boundaryTolerance = Math.max(
                Math.abs(uEnd - uStart) / Math.max(1, numEvalPointsU - 1),
                Math.abs(vEnd - vStart) / Math.max(1, numEvalPointsV - 1)
        ) * 3.0;

        for (int ui = 0; ui < numEvalPointsU; ui++) {
            double u = uStart + (double) ui / (numEvalPointsU - 1) * (uEnd - uStart);
            int spanU = findSpan(nCtrlPtsU - 1, uDegree, u, uKnotsArray);
            double[] Nu = computeBasisFunctions(spanU, u, uDegree, uKnotsArray);

            for (int vi = 0; vi < numEvalPointsV; vi++) {
                double v = vStart + (double) vi / (numEvalPointsV - 1) * (vEnd - vStart);
                int spanV = findSpan(nCtrlPtsV - 1, vDegree, v, vKnotsArray);
                double[] Nv = computeBasisFunctions(spanV, v, vDegree, vKnotsArray);

                Vec3 numerator = new Vec3(0, 0, 0);
                double denominator = 0.0;

                for (int l = 0; l <= vDegree; l++) {
                    double Nv_l = Nv[l];
                    int indexV = spanV - vDegree + l;

                    for (int k = 0; k <= uDegree; k++) {
                        double Nu_k = Nu[k];
                        int indexU = spanU - uDegree + k;

                        Vec3 Pkl = controlPoints.get(indexU).get(indexV);
                        double weight = 1.0;
                        if (isRational && weightsData != null) {
                            weight = weightsData.get(indexU).get(indexV);
                        }

                        double basis = Nu_k * Nv_l * weight;
                        numerator = numerator.plus(Pkl.times(basis));
                        denominator += basis;
                    }
                }

                // Same rational division as the untrimmed sampler, so both paths place samples
                // identically for the same input.
                Vec3 point = isRational && denominator != 0
                        ? numerator.times(1.0 / denominator)
                        : numerator;
                grid.points.add(point);
                grid.us.add(Double.valueOf(u));
                grid.vs.add(Double.valueOf(v));
            }
        }

        return grid;
    }

    /**
     * Evaluates one point at (u, v). findSpan maps parameters at or beyond the range ends to the
     * first or last span, and the refinement callers clamp u and v into the range before calling.
     */
    private static Vec3 evaluateBSplineSurfacePoint(
            List<List<Vec3>> controlPoints,
            List<List<Double>> weightsData,
            double[] uKnotsArray,
            double[] vKnotsArray,
            int uDegree,
            int vDegree,
            boolean isRational,
            double u,
            double v
    ) {
        int nCtrlPtsU = controlPoints.size();
        int nCtrlPtsV = controlPoints.get(0).size();

        int spanU = findSpan(nCtrlPtsU - 1, uDegree, u, uKnotsArray);
        int spanV = findSpan(nCtrlPtsV - 1, vDegree, v, vKnotsArray);
        double[] Nu = computeBasisFunctions(spanU, u, uDegree, uKnotsArray);
        double[] Nv = computeBasisFunctions(spanV, v, vDegree, vKnotsArray);

        Vec3 numerator = new Vec3(0, 0, 0);
        double denominator = 0.0;

        for (int l = 0; l <= vDegree; l++) {
            double Nv_l = Nv[l];
            int indexV = spanV - vDegree + l;

            for (int k = 0; k <= uDegree; k++) {
                double Nu_k = Nu[k];
                int indexU = spanU - uDegree + k;

                Vec3 point = controlPoints.get(indexU).get(indexV);
                double weight = 1.0;
                if (isRational && weightsData != null) {
                    weight = weightsData.get(indexU).get(indexV);
                }

                double basis = Nu_k * Nv_l * weight;
                numerator = numerator.plus(point.times(basis));
                denominator += basis;
            }
        }

        return isRational && denominator != 0 ? numerator.times(1.0 / denominator) : numerator;
    }

    /**
     * Inverts each non-null loop point in order, passing the last accepted uv as a continuity
     * hint. Points that fail to invert or land within 1e-9 of the previous uv are dropped, and one
     * closing point equal to the first is removed. Example: a loop A, B, C, A maps to uvA, uvB,
     * uvC. Null input or an empty grid gives an empty list.
     */
    private static List<double[]> mapLoopToSurfaceUV(List<Vec3> loop3d,
                                                     SampledSurfaceGrid sampledGrid,
                                                     List<List<Vec3>> controlPoints,
                                                     List<List<Double>> weightsData,
                                                     double[] uKnotsArray,
                                                     double[] vKnotsArray,
                                                     int uDegree,
                                                     int vDegree,
                                                     boolean isRational) {
        ArrayList<double[]> mapped = new ArrayList<>();
        if (loop3d == null || sampledGrid == null || sampledGrid.points.isEmpty()) {
            return mapped;
        }

        // The range is passed down so every refined parameter is clamped into it.
        double uStart = uKnotsArray[uDegree];
        double uEnd = uKnotsArray[uKnotsArray.length - uDegree - 1];
        double vStart = vKnotsArray[vDegree];
        double vEnd = vKnotsArray[vKnotsArray.length - vDegree - 1];

        double[] previousUv = null;

        for (Vec3 point : loop3d) {
            if (point == null) {
                continue;
            }

            double[] uv = invertUvForPoint(point, sampledGrid, previousUv, controlPoints, weightsData, uKnotsArray,
                    vKnotsArray, uDegree, vDegree, isRational, uStart, uEnd, vStart, vEnd);
            if (uv != null && (mapped.isEmpty() || !sameUv(mapped.get(mapped.size() - 1), uv))) {
                mapped.add(uv);
                previousUv = uv;
            }
        }

        if (mapped.size() >= 2 && sameUv(mapped.get(0), mapped.get(mapped.size() - 1))) {
            mapped.remove(mapped.size() - 1);
        }

        return mapped;
    }

    /**
     * Refines two candidates: one starting from the globally nearest grid sample, and one starting
     * from the previous loop point's uv. The continuous candidate wins unless its squared error is
     * more than 5% worse, which keeps consecutive points on one branch where several parameter
     * pairs reach nearly the same 3D point. Example: a global error of 1.0e-6 keeps a continuous
     * error of 1.04e-6 but not 1.06e-6.
     */
    private static double[] invertUvForPoint(Vec3 targetPoint,
                                             SampledSurfaceGrid sampledGrid,
                                             double[] previousUv,
                                             List<List<Vec3>> controlPoints,
                                             List<List<Double>> weightsData,
                                             double[] uKnotsArray,
                                             double[] vKnotsArray,
                                             int uDegree,
                                             int vDegree,
                                             boolean isRational,
                                             double uStart,
                                             double uEnd,
                                             double vStart,
                                             double vEnd) {
        // The global search returns -1 only for an empty grid.
        int bestIndex = findClosestSampleIndexGlobal(targetPoint, sampledGrid);
        if (bestIndex < 0) {
            return null;
        }

        double[] bestUv = refineUvForPoint(targetPoint, sampledGrid.us.get(bestIndex), sampledGrid.vs.get(bestIndex),
                controlPoints, weightsData, uKnotsArray, vKnotsArray, uDegree, vDegree, isRational,
                uStart, uEnd, vStart, vEnd);
        double bestDist2 = distanceSquared(evaluateBSplineSurfacePoint(controlPoints, weightsData, uKnotsArray,
                vKnotsArray, uDegree, vDegree, isRational, bestUv[0], bestUv[1]), targetPoint);

        if (previousUv != null) {
            double[] continuousUv = refineUvForPoint(targetPoint, previousUv[0], previousUv[1], controlPoints,
                    weightsData, uKnotsArray, vKnotsArray, uDegree, vDegree, isRational,
                    uStart, uEnd, vStart, vEnd);
            double continuousDist2 = distanceSquared(evaluateBSplineSurfacePoint(controlPoints, weightsData,
                    uKnotsArray, vKnotsArray, uDegree, vDegree, isRational,
                    continuousUv[0], continuousUv[1]), targetPoint);
            if (continuousDist2 <= bestDist2 * 1.05) {
                return continuousUv;
            }
        }

        return bestUv;
    }

    /**
     * Searches only samples whose uv lies near the previous uv, widening the window from 8 to 20
     * to 50 steps, never narrower than 5% of the span, and finally to the whole grid. Example:
     * with stepU 0.01 and span 1, the first window is max(0.08, 0.05) = 0.08 in u. Without a
     * previous uv it falls back to the global search.
     */
    private static int findClosestSampleIndex(Vec3 point,
                                              SampledSurfaceGrid sampledGrid,
                                              double[] previousUv,
                                              double uStart,
                                              double uEnd,
                                              double vStart,
                                              double vEnd,
                                              double stepU,
                                              double stepV) {
        if (sampledGrid == null || sampledGrid.points.isEmpty()) {
            return -1;
        }

        if (previousUv == null) {
            return findClosestSampleIndexGlobal(point, sampledGrid);
        }

        double uSpan = Math.max(1e-9, Math.abs(uEnd - uStart));
        double vSpan = Math.max(1e-9, Math.abs(vEnd - vStart));
        double[] windowScales = new double[]{8.0, 20.0, 50.0, Double.POSITIVE_INFINITY};

        for (double windowScale : windowScales) {
            double maxDu = Double.isInfinite(windowScale) ? Double.POSITIVE_INFINITY
                    : Math.max(stepU * windowScale, uSpan * 0.05);
            double maxDv = Double.isInfinite(windowScale) ? Double.POSITIVE_INFINITY
                    : Math.max(stepV * windowScale, vSpan * 0.05);
            int bestIndex = -1;
            double bestScore = Double.POSITIVE_INFINITY;

            for (int i = 0; i < sampledGrid.points.size(); i++) {
                double sampleU = sampledGrid.us.get(i);
                double sampleV = sampledGrid.vs.get(i);
                double du = Math.abs(sampleU - previousUv[0]);
                double dv = Math.abs(sampleV - previousUv[1]);
                if (du > maxDu || dv > maxDv) {
                    continue;
                }

                Vec3 sample = sampledGrid.points.get(i);
                double dx = sample.x - point.x;
                double dy = sample.y - point.y;
                double dz = sample.z - point.z;
                double dist2 = dx * dx + dy * dy + dz * dz;
                // Penalises uv distance from the previous point relative to the span. With du half
                // the span and dv 0 the penalty is 0.25, so the score is dist2 × 1.0625.
                double continuityPenalty = (du / uSpan) * (du / uSpan) + (dv / vSpan) * (dv / vSpan);
                double score = dist2 + dist2 * continuityPenalty * 0.25;
                if (score < bestScore) {
                    bestScore = score;
                    bestIndex = i;
                }
            }

            if (bestIndex >= 0) {
                return bestIndex;
            }
        }

        return findClosestSampleIndexGlobal(point, sampledGrid);
    }

    private static int findClosestSampleIndexGlobal(Vec3 point,
                                                    SampledSurfaceGrid sampledGrid) {
        int bestIndex = -1;
        double bestDist2 = Double.POSITIVE_INFINITY;
        for (int i = 0; i < sampledGrid.points.size(); i++) {
            Vec3 sample = sampledGrid.points.get(i);
            double dx = sample.x - point.x;
            double dy = sample.y - point.y;
            double dz = sample.z - point.z;
            double dist2 = dx * dx + dy * dy + dz * dz;
            if (dist2 < bestDist2) {
                bestDist2 = dist2;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Minimises |target - S(u, v)|² with damped Gauss–Newton steps over at most 24 iterations.
     * Derivatives come from central differences, and each step is solved from 2×2 normal equations
     * and then backtracked. Damping is halved after a successful step, down to 1e-9, and
     * quadrupled after a failed one, up to 1. Every trial is clamped to the range, so the result
     * always lies inside it.
     */
    private static double[] refineUvForPoint(Vec3 targetPoint,
                                             double initialU,
                                             double initialV,
                                             List<List<Vec3>> controlPoints,
                                             List<List<Double>> weightsData,
                                             double[] uKnotsArray,
                                             double[] vKnotsArray,
                                             int uDegree,
                                             int vDegree,
                                             boolean isRational,
                                             double uStart,
                                             double uEnd,
                                             double vStart,
                                             double vEnd) {
        double u = clamp(initialU, uStart, uEnd);
        double v = clamp(initialV, vStart, vEnd);

        double uSpan = Math.max(1e-9, Math.abs(uEnd - uStart));
        double vSpan = Math.max(1e-9, Math.abs(vEnd - vStart));
        double lambda = 1e-6;

        for (int iter = 0; iter < 24; iter++) {
            Vec3 surfacePoint = evaluateBSplineSurfacePoint(controlPoints, weightsData, uKnotsArray, vKnotsArray,
                    uDegree, vDegree, isRational, u, v);
            Vec3 residual = targetPoint.minus(surfacePoint);
            double residualDist2 = residual.dot(residual);
            // Stops once the point is within 1e-9 of the target, since the test uses the squared
            // distance 1e-18.
            if (residualDist2 <= 1e-18) {
                break;
            }

            // The difference step is 1e-5 of the span, at least 1e-8. Near a range end, clamping
            // makes the difference one-sided, so dividing by the actual uPlus - uMinus below keeps
            // the derivative scaled correctly.
            double duStep = Math.max(uSpan * 1e-5, 1e-8);
            double dvStep = Math.max(vSpan * 1e-5, 1e-8);
            double uMinus = clamp(u - duStep, uStart, uEnd);
            double uPlus = clamp(u + duStep, uStart, uEnd);
            double vMinus = clamp(v - dvStep, vStart, vEnd);
            double vPlus = clamp(v + dvStep, vStart, vEnd);
            // A zero-width range in either direction leaves no usable derivative, so refinement
            // stops at the clamped start.
            if (Math.abs(uPlus - uMinus) < 1e-12 || Math.abs(vPlus - vMinus) < 1e-12) {
                break;
            }

            Vec3 su = evaluateBSplineSurfacePoint(controlPoints, weightsData, uKnotsArray, vKnotsArray,
                    uDegree, vDegree, isRational, uPlus, v)
                    .minus(evaluateBSplineSurfacePoint(controlPoints, weightsData, uKnotsArray, vKnotsArray,
                            uDegree, vDegree, isRational, uMinus, v))
                    .times(1.0 / (uPlus - uMinus));
            Vec3 sv = evaluateBSplineSurfacePoint(controlPoints, weightsData, uKnotsArray, vKnotsArray,
                    uDegree, vDegree, isRational, u, vPlus)
                    .minus(evaluateBSplineSurfacePoint(controlPoints, weightsData, uKnotsArray, vKnotsArray,
                            uDegree, vDegree, isRational, u, vMinus))
                    .times(1.0 / (vPlus - vMinus));

            // Builds (JᵀJ + λI)Δ = Jᵀr with J = [su sv] and r the residual; λ keeps the system
            // solvable when su and sv are nearly parallel.
            double a11 = su.dot(su) + lambda;
            double a12 = su.dot(sv);
            double a22 = sv.dot(sv) + lambda;
            double b1 = su.dot(residual);
            double b2 = sv.dot(residual);
            double det = a11 * a22 - a12 * a12;
            if (Math.abs(det) < 1e-18) {
                break;
            }

            // Solves the 2×2 system by Cramer's rule.
            double deltaU = (b1 * a22 - b2 * a12) / det;
            double deltaV = (a11 * b2 - a12 * b1) / det;
            boolean improved = false;
            // Tries the full step and then halves it down to 1/16: five trials at scales 1, 0.5,
            // 0.25, 0.125 and 0.0625.
            for (double scale = 1.0; scale >= 0.0625; scale *= 0.5) {
                double candidateU = clamp(u + deltaU * scale, uStart, uEnd);
                double candidateV = clamp(v + deltaV * scale, vStart, vEnd);
                double candidateDist2 = distanceSquared(evaluateBSplineSurfacePoint(controlPoints, weightsData,
                        uKnotsArray, vKnotsArray, uDegree, vDegree, isRational, candidateU, candidateV), targetPoint);
                // Only a strict decrease is accepted, with a 1e-18 margin, so ties cannot make the
                // loop wander.
                if (candidateDist2 + 1e-18 < residualDist2) {
                    u = candidateU;
                    v = candidateV;
                    lambda = Math.max(1e-9, lambda * 0.5);
                    improved = true;
                    break;
                }
            }

            if (!improved) {
                lambda = Math.min(1.0, lambda * 4.0);
                // When no trial improved and the step itself is negligible relative to the span,
                // the point is treated as converged. Otherwise the larger damping shortens the
                // next step.
                if (Math.abs(deltaU) < 1e-9 * uSpan && Math.abs(deltaV) < 1e-9 * vSpan) {
                    break;
                }
            }
        }

        return new double[]{u, v};
    }

    /**
     * Compares each component with an absolute tolerance of 1e-9, whatever the size of the
     * parameter range.
     */
    private static boolean sameUv(double[] a, double[] b) {
        return Math.abs(a[0] - b[0]) < 1e-9 && Math.abs(a[1] - b[1]) < 1e-9;
    }

    private static double distanceSquared(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        double dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Shoelace formula with the closing edge wrapped by the modulo, so loops need not repeat their
     * first point. The square (0,0), (1,0), (1,1), (0,1) gives 1; the reversed order gives -1.
     */
    private static double computeSignedArea(List<double[]> loop) {
        double area = 0.0;
        for (int i = 0; i < loop.size(); i++) {
            double[] a = loop.get(i);
            double[] b = loop.get((i + 1) % loop.size());
            area += a[0] * b[1] - b[0] * a[1];
        }
        return area * 0.5;
    }

    /**
     * Orients the outer loop counter-clockwise and the holes clockwise, then turns every loop
     * vertex into a mesh vertex evaluated on the surface. The uv and mesh vertex lists are filled
     * in lockstep, so face indices refer to both. Holes left with fewer than three points after
     * cleaning are dropped, and null is returned when the outer loop is too small or no face
     * results.
     */
    private static TriangleMesh triangulateTrimLoopsInUv(List<double[]> outerLoop,
                                                         List<List<double[]>> holeLoops,
                                                         List<List<Vec3>> controlPoints,
                                                         List<List<Double>> weightsData,
                                                         double[] uKnotsArray,
                                                         double[] vKnotsArray,
                                                         int uDegree,
                                                         int vDegree,
                                                         boolean isRational) {
        List<double[]> normalizedOuter = sanitizeUvLoop(outerLoop);
        if (normalizedOuter.size() < 3) {
            return null;
        }
        if (computeSignedArea(normalizedOuter) < 0.0) {
            Collections.reverse(normalizedOuter);
        }

        List<List<double[]>> normalizedHoles = new ArrayList<>();
        for (List<double[]> hole : holeLoops) {
            List<double[]> sanitizedHole = sanitizeUvLoop(hole);
            if (sanitizedHole.size() < 3) {
                continue;
            }
            // A hole of exactly zero area is kept as it is, without reversal.
            if (computeSignedArea(sanitizedHole) > 0.0) {
                Collections.reverse(sanitizedHole);
            }
            normalizedHoles.add(sanitizedHole);
        }

        ArrayList<double[]> uvVertices = new ArrayList<>();
        ArrayList<Vec3> meshVertices = new ArrayList<>();
        List<Integer> outerIndices = appendUvLoopVertices(normalizedOuter, uvVertices, meshVertices, controlPoints,
                weightsData, uKnotsArray, vKnotsArray, uDegree, vDegree, isRational);

        List<List<Integer>> holeIndices = new ArrayList<>();
        for (List<double[]> hole : normalizedHoles) {
            holeIndices.add(appendUvLoopVertices(hole, uvVertices, meshVertices, controlPoints, weightsData,
                    uKnotsArray, vKnotsArray, uDegree, vDegree, isRational));
        }

        ArrayList<int[]> faces = new ArrayList<>();
        triangulateUvPolygonWithHoles(outerIndices, holeIndices, uvVertices, faces);
        if (faces.isEmpty()) {
            return null;
        }

        return new TriangleMesh(meshVertices.toArray(new Vec3[0]), faces.toArray(new int[0][]));
    }

    /**
     * Copies the points into new arrays, dropping null or short entries, consecutive duplicates
     * and trailing points equal to the first. It then removes every vertex within 1e-9 of the
     * segment joining its neighbours: (0,0), (0.5,0), (1,0), (1,1) loses (0.5,0). The result can
     * fall below three points, which callers check.
     */
    private static List<double[]> sanitizeUvLoop(List<double[]> loop) {
        ArrayList<double[]> sanitized = new ArrayList<>();
        if (loop == null) {
            return sanitized;
        }

        for (double[] uv : loop) {
            if (uv == null || uv.length < 2) {
                continue;
            }
            if (sanitized.isEmpty() || !sameUvPoint(sanitized.get(sanitized.size() - 1), uv)) {
                sanitized.add(new double[]{uv[0], uv[1]});
            }
        }

        while (sanitized.size() > 1 && sameUvPoint(sanitized.get(0), sanitized.get(sanitized.size() - 1))) {
            sanitized.remove(sanitized.size() - 1);
        }

        if (sanitized.size() < 3) {
            return sanitized;
        }

        // The collinearity test reads neighbours from the list before compaction, so each vertex
        // is judged against its original neighbours.
        ArrayList<double[]> compacted = new ArrayList<>();
        for (int i = 0; i < sanitized.size(); i++) {
            double[] prev = sanitized.get((i - 1 + sanitized.size()) % sanitized.size());
            double[] curr = sanitized.get(i);
            double[] next = sanitized.get((i + 1) % sanitized.size());
            if (distanceToSegment(curr, prev, next) <= 1e-9) {
                continue;
            }
            compacted.add(curr);
        }
        return compacted;
    }

    /**
     * Same tolerance rule as sameUv, used for the triangulation loops.
     */
    private static boolean sameUvPoint(double[] a, double[] b) {
        return Math.abs(a[0] - b[0]) < 1e-9 && Math.abs(a[1] - b[1]) < 1e-9;
    }

    /**
     * Gives each loop point a new index, counting from the current list size. With five vertices
     * already stored, a three-point loop gets [5, 6, 7]. Equal uv points in different loops still
     * get separate vertices.
     */
    private static List<Integer> appendUvLoopVertices(List<double[]> loop,
                                                      List<double[]> uvVertices,
                                                      List<Vec3> meshVertices,
                                                      List<List<Vec3>> controlPoints,
                                                      List<List<Double>> weightsData,
                                                      double[] uKnotsArray,
                                                      double[] vKnotsArray,
                                                      int uDegree,
                                                      int vDegree,
                                                      boolean isRational) {
        ArrayList<Integer> indices = new ArrayList<>(loop.size());
        for (double[] uv : loop) {
            indices.add(Integer.valueOf(uvVertices.size()));
            uvVertices.add(new double[]{uv[0], uv[1]});
            meshVertices.add(evaluateBSplineSurfacePoint(controlPoints, weightsData, uKnotsArray, vKnotsArray,
                    uDegree, vDegree, isRational, uv[0], uv[1]));
        }
        return indices;
    }

    /**
     * Merges every hole into the outer loop with a bridge, then ear-clips the single resulting
     * polygon, appending triangles to faceIndices. Holes are handled in order of their smallest u.
     * Each hole's leftmost vertex is joined to the nearest vertex of the current combined polygon
     * whose connecting segment crosses no edge of that polygon or of the holes still unmerged.
     */
    private static void triangulateUvPolygonWithHoles(List<Integer> outerLoop,
                                                      List<List<Integer>> holes,
                                                      List<double[]> uvVertices,
                                                      List<int[]> faceIndices) {
        if (outerLoop.size() < 3) {
            return;
        }

        if (holes.isEmpty()) {
            earClippingTriangulationUv(outerLoop, uvVertices, faceIndices);
            return;
        }

        List<HoleInfoUv> sortedHoles = new ArrayList<>();
        for (List<Integer> hole : holes) {
            if (hole.size() < 3) {
                continue;
            }
            double minU = Double.MAX_VALUE;
            // leftmostIdx is a position within the hole list, not a vertex index; on equal u the
            // first position is kept.
            int leftmostIdx = 0;
            for (int i = 0; i < hole.size(); i++) {
                double[] uv = uvVertices.get(hole.get(i).intValue());
                if (uv[0] < minU) {
                    minU = uv[0];
                    leftmostIdx = i;
                }
            }
            sortedHoles.add(new HoleInfoUv(hole, leftmostIdx, minU));
        }
        Collections.sort(sortedHoles, (a, b) -> Double.compare(a.minU, b.minU));

        List<Integer> combinedPolygon = new ArrayList<>(outerLoop);
        List<List<Integer>> remainingHoles = new ArrayList<>();
        for (HoleInfoUv holeInfo : sortedHoles) {
            remainingHoles.add(holeInfo.hole);
        }

        for (HoleInfoUv holeInfo : sortedHoles) {
            List<Integer> hole = holeInfo.hole;
            // The current hole is removed from the blocking set; holes merged earlier already
            // count through the combined polygon's edges.
            remainingHoles.remove(hole);

            int holeVertex = hole.get(holeInfo.leftmostIdx).intValue();
            double[] holePoint = uvVertices.get(holeVertex);
            int bestVertex = -1;
            int bestInsertPos = -1;
            double bestScore = Double.POSITIVE_INFINITY;

            for (int i = 0; i < combinedPolygon.size(); i++) {
                int polyVertex = combinedPolygon.get(i).intValue();
                double[] polyPoint = uvVertices.get(polyVertex);
                // The score is the squared uv distance. The bridge goes in right after the chosen
                // vertex's position.
                if (isVisibleUv(holeVertex, polyVertex, combinedPolygon, remainingHoles, uvVertices)) {
                    double dx = polyPoint[0] - holePoint[0];
                    double dy = polyPoint[1] - holePoint[1];
                    double score = dx * dx + dy * dy;
                    if (score < bestScore) {
                        bestScore = score;
                        bestVertex = polyVertex;
                        bestInsertPos = i + 1;
                    }
                }
            }

            // When no vertex passes the visibility test, the nearest vertex by distance alone is
            // used.
            if (bestVertex < 0) {
                for (int i = 0; i < combinedPolygon.size(); i++) {
                    int polyVertex = combinedPolygon.get(i).intValue();
                    double[] polyPoint = uvVertices.get(polyVertex);
                    double dx = polyPoint[0] - holePoint[0];
                    double dy = polyPoint[1] - holePoint[1];
                    double score = dx * dx + dy * dy;
                    if (score < bestScore) {
                        bestScore = score;
                        bestVertex = polyVertex;
                        bestInsertPos = i + 1;
                    }
                }
            }

            if (bestVertex >= 0 && bestInsertPos >= 0) {
                // Inserting after position i repeats the chosen vertex. For example, [a,b,c] with
                // a bridge from b to hole [x,y,z] becomes [a,b,b,x,y,z,x,b,c], and the cleanup turns
                // it into [a,b,x,y,z,x,b,c].
                combinedPolygon.addAll(bestInsertPos, buildBridgeUv(bestVertex, hole, holeInfo.leftmostIdx, uvVertices));
                // Only adjacent repeats are removed. The bridge vertex and the hole's start vertex
                // each still appear twice, once for each side of the zero-width bridge.
                sanitizePolygonIndices(combinedPolygon);
            }
        }

        earClippingTriangulationUv(combinedPolygon, uvVertices, faceIndices);
    }

    /**
     * Returns the path: outer vertex, the hole loop starting and ending at its given vertex, then
     * the outer vertex again. The hole is walked clockwise whatever its stored orientation.
     */
    private static List<Integer> buildBridgeUv(int outerVertex,
                                               List<Integer> hole,
                                               int holeStartIdx,
                                               List<double[]> uvVertices) {
        List<Integer> holeLoop = new ArrayList<>(hole);
        // Reversing before the start vertex is located keeps the rotation index valid for the
        // reversed list.
        if (computeSignedArea(indicesToUvLoop(holeLoop, uvVertices)) > 0.0) {
            Collections.reverse(holeLoop);
        }

        int startVertex = hole.get(holeStartIdx).intValue();
        int rotation = holeLoop.indexOf(startVertex);
        // Rotating by minus the start's position moves the start to the front; [x, y, z] with
        // start y becomes [y, z, x].
        Collections.rotate(holeLoop, -rotation);

        List<Integer> path = new ArrayList<>(holeLoop.size() + 3);
        path.add(Integer.valueOf(outerVertex));
        path.addAll(holeLoop);
        // Repeating the hole's first vertex closes the walk around the hole, so the path returns
        // along the bridge; the path holds the hole's size plus three entries.
        path.add(holeLoop.get(0));
        path.add(Integer.valueOf(outerVertex));
        return path;
    }

    /**
     * Removes adjacent equal indices in place, walking backwards so a removal never shifts an
     * entry still to be checked. It then drops one last entry that equals the first.
     */
    private static void sanitizePolygonIndices(List<Integer> polygon) {
        for (int i = polygon.size() - 1; i > 0; i--) {
            if (polygon.get(i).equals(polygon.get(i - 1))) {
                polygon.remove(i);
            }
        }
        if (polygon.size() > 1 && polygon.get(0).equals(polygon.get(polygon.size() - 1))) {
            polygon.remove(polygon.size() - 1);
        }
    }

    /**
     * Clips one vertex per pass until three remain, so n ≥ 3 vertices always give exactly n - 2
     * triangles. An ear must turn the same way as the whole polygon and contain no other vertex.
     * When no ear is found, the triangle at positions 0, 1, 2 is emitted anyway and vertex 1
     * removed, so the loop always ends. Triangles keep the polygon's winding.
     */
    private static void earClippingTriangulationUv(List<Integer> polygon,
                                                   List<double[]> uvVertices,
                                                   List<int[]> faceIndices) {
        if (polygon.size() < 3) {
            return;
        }

        List<Integer> workingPolygon = new ArrayList<>(polygon);
        // The whole polygon's winding decides which turn direction an ear must have; zero area
        // counts as counter-clockwise.
        boolean ccw = computeSignedArea(indicesToUvLoop(workingPolygon, uvVertices)) >= 0.0;

        while (workingPolygon.size() > 3) {
            boolean earFound = false;
            for (int i = 0; i < workingPolygon.size(); i++) {
                int prev = (i - 1 + workingPolygon.size()) % workingPolygon.size();
                int next = (i + 1) % workingPolygon.size();
                int v0 = workingPolygon.get(prev).intValue();
                int v1 = workingPolygon.get(i).intValue();
                int v2 = workingPolygon.get(next).intValue();
                if (isEarUv(v0, v1, v2, workingPolygon, uvVertices, ccw)) {
                    faceIndices.add(new int[]{v0, v1, v2});
                    workingPolygon.remove(i);
                    earFound = true;
                    break;
                }
            }
            if (!earFound) {
                int v0 = workingPolygon.get(0).intValue();
                int v1 = workingPolygon.get(1).intValue();
                int v2 = workingPolygon.get(2).intValue();
                faceIndices.add(new int[]{v0, v1, v2});
                workingPolygon.remove(1);
            }
        }

        if (workingPolygon.size() == 3) {
            faceIndices.add(new int[]{workingPolygon.get(0).intValue(),
                    workingPolygon.get(1).intValue(), workingPolygon.get(2).intValue()});
        }
    }

    /**
     * Rejects corners that are nearly degenerate, where |cross| < 1e-12, and corners that turn
     * against the polygon's winding. It also rejects a triangle containing or touching any other
     * polygon vertex. The corners are skipped by index, so bridge duplicates sharing a corner's
     * index do not block it.
     */
    private static boolean isEarUv(int v0, int v1, int v2, List<Integer> polygon,
                                   List<double[]> uvVertices, boolean ccwPolygon) {
        double[] p0 = uvVertices.get(v0);
        double[] p1 = uvVertices.get(v1);
        double[] p2 = uvVertices.get(v2);

        double orient = cross2d(p0, p1, p2);
        if (Math.abs(orient) < 1e-12) {
            return false;
        }
        if (ccwPolygon) {
            if (orient < 0.0) return false;
        } else {
            if (orient > 0.0) return false;
        }

        for (int v : polygon) {
            if (v == v0 || v == v1 || v == v2) {
                continue;
            }
            if (pointInTriangleUv(uvVertices.get(v), p0, p1, p2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts points on or within 1e-12 of an edge as inside and works for either winding, since it
     * only asks that no two edge tests disagree in sign. A degenerate triangle therefore reports
     * every point as inside.
     */
    private static boolean pointInTriangleUv(double[] p, double[] a, double[] b, double[] c) {
        double c1 = cross2d(a, b, p);
        double c2 = cross2d(b, c, p);
        double c3 = cross2d(c, a, p);
        boolean hasNeg = c1 < -1e-12 || c2 < -1e-12 || c3 < -1e-12;
        boolean hasPos = c1 > 1e-12 || c2 > 1e-12 || c3 > 1e-12;
        return !(hasNeg && hasPos);
    }

    /**
     * Treats the segment as visible when it properly crosses no edge of the polygon or of the
     * listed holes. Edges that share an endpoint index with the segment are skipped, and touching
     * or collinear contact does not block it.
     */
    private static boolean isVisibleUv(int v1, int v2, List<Integer> polygon,
                                       List<List<Integer>> holes, List<double[]> uvVertices) {
        double[] p1 = uvVertices.get(v1);
        double[] p2 = uvVertices.get(v2);

        for (int i = 0; i < polygon.size(); i++) {
            int e1 = polygon.get(i).intValue();
            int e2 = polygon.get((i + 1) % polygon.size()).intValue();
            if (e1 == v1 || e1 == v2 || e2 == v1 || e2 == v2) {
                continue;
            }
            if (segmentsIntersectUv(p1, p2, uvVertices.get(e1), uvVertices.get(e2))) {
                return false;
            }
        }

        for (List<Integer> hole : holes) {
            for (int i = 0; i < hole.size(); i++) {
                int e1 = hole.get(i).intValue();
                int e2 = hole.get((i + 1) % hole.size()).intValue();
                if (e1 == v1 || e1 == v2 || e2 == v1 || e2 == v2) {
                    continue;
                }
                if (segmentsIntersectUv(p1, p2, uvVertices.get(e1), uvVertices.get(e2))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reports only proper crossings, where each segment's ends lie strictly on opposite sides of
     * the other's line beyond 1e-12. (0,0)-(2,2) against (0,2)-(2,0) is true; (0,0)-(1,1) against
     * (1,1)-(2,0) is false because they only share an endpoint.
     */
    private static boolean segmentsIntersectUv(double[] a, double[] b, double[] c, double[] d) {
        double o1 = cross2d(a, b, c);
        double o2 = cross2d(a, b, d);
        double o3 = cross2d(c, d, a);
        double o4 = cross2d(c, d, b);
        double eps = 1e-12;
        return ((o1 > eps && o2 < -eps) || (o1 < -eps && o2 > eps))
                && ((o3 > eps && o4 < -eps) || (o3 < -eps && o4 > eps));
    }

    /**
     * Gives the z component of (b - a) × (c - a); it is positive when a, b, c turn
     * counter-clockwise, so (0,0), (1,0), (0,1) gives 1.
     */
    private static double cross2d(double[] a, double[] b, double[] c) {
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }

    /**
     * The returned list holds the stored uv arrays themselves, so callers must not modify them.
     */
    private static List<double[]> indicesToUvLoop(List<Integer> indices, List<double[]> uvVertices) {
        ArrayList<double[]> loop = new ArrayList<>(indices.size());
        for (Integer index : indices) {
            loop.add(uvVertices.get(index.intValue()));
        }
        return loop;
    }

    /**
     * Receives a triangle of grid sample indices and adds it only when its centroid and at least
     * two corners are inside, or within tolerance of, the outer loop. It is also rejected when a
     * hole contains or nearly touches its centroid or two or more corners. Since the near-boundary
     * test counts as inside, triangles hugging a hole edge are dropped while those hugging the
     * outer edge are kept.
     */
    private static void maybeAddTrimmedTriangle(List<int[]> keptFaces, int[] tri,
                                                SampledSurfaceGrid sampledGrid,
                                                List<double[]> outerLoop,
                                                List<List<double[]>> holeLoops,
                                                double boundaryTolerance) {
        double[] uv0 = uvAt(sampledGrid, tri[0]);
        double[] uv1 = uvAt(sampledGrid, tri[1]);
        double[] uv2 = uvAt(sampledGrid, tri[2]);
        double[] centroid = new double[] {
                (uv0[0] + uv1[0] + uv2[0]) / 3.0,
                (uv0[1] + uv1[1] + uv2[1]) / 3.0
        };

        boolean in0 = isPointInsideLoopOrNearBoundary(uv0, outerLoop, boundaryTolerance);
        boolean in1 = isPointInsideLoopOrNearBoundary(uv1, outerLoop, boundaryTolerance);
        boolean in2 = isPointInsideLoopOrNearBoundary(uv2, outerLoop, boundaryTolerance);
        boolean inCentroid = isPointInsideLoopOrNearBoundary(centroid, outerLoop, boundaryTolerance);

        int insideCount = (in0 ? 1 : 0) + (in1 ? 1 : 0) + (in2 ? 1 : 0);
        if (!inCentroid || insideCount < 2) {
            return;
        }

        for (List<double[]> holeLoop : holeLoops) {
            int holeHits = 0;
            if (isPointInsideLoopOrNearBoundary(uv0, holeLoop, boundaryTolerance)) holeHits++;
            if (isPointInsideLoopOrNearBoundary(uv1, holeLoop, boundaryTolerance)) holeHits++;
            if (isPointInsideLoopOrNearBoundary(uv2, holeLoop, boundaryTolerance)) holeHits++;
            if (isPointInsideLoopOrNearBoundary(centroid, holeLoop, boundaryTolerance)) holeHits++;

            // A centroid inside the hole already counts as one hit, so this test rejects on the
            // centroid alone or on two corners.
            if (holeHits >= 2 || isPointInsideLoopOrNearBoundary(centroid, holeLoop, boundaryTolerance)) {
                return;
            }
        }

        keptFaces.add(tri);
    }

    /**
     * The index refers to a grid sample, and the pair is read from the parallel u and v lists.
     */
    private static double[] uvAt(SampledSurfaceGrid sampledGrid, int index) {
        return new double[] {sampledGrid.us.get(index).doubleValue(), sampledGrid.vs.get(index).doubleValue()};
    }

    /**
     * Points on or just outside the boundary count as inside, because the ray test alone can go
     * either way there.
     */
    private static boolean isPointInsideLoopOrNearBoundary(double[] point, List<double[]> loop, double tolerance) {
        return isPointInsideLoop(point, loop) || distanceToLoop(point, loop) <= tolerance;
    }

    /**
     * Even–odd ray cast in the +u direction. An edge counts when its ends straddle the line
     * through the point, with the strict > making a vertex exactly on that line count once.
     * Example: (0.5, 0.5) in the unit square crosses only the edge at u = 1, so it is inside.
     */
    private static boolean isPointInsideLoop(double[] point, List<double[]> loop) {
        boolean inside = false;
        double px = point[0];
        double py = point[1];

        for (int i = 0, j = loop.size() - 1; i < loop.size(); j = i++) {
            double[] a = loop.get(i);
            double[] b = loop.get(j);
            boolean intersects = ((a[1] > py) != (b[1] > py))
                    && (px < (b[0] - a[0]) * (py - a[1]) / ((b[1] - a[1]) == 0 ? 1e-12 : (b[1] - a[1])) + a[0]);
            if (intersects) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Includes the closing edge from the last point back to the first; an empty loop gives
     * positive infinity.
     */
    private static double distanceToLoop(double[] point, List<double[]> loop) {
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < loop.size(); i++) {
            double[] a = loop.get(i);
            double[] b = loop.get((i + 1) % loop.size());
            best = Math.min(best, distanceToSegment(point, a, b));
        }
        return best;
    }

    /**
     * Projects p onto the segment with t clamped to [0, 1], and treats a segment shorter than 1e-6
     * as its start point. Example: p = (2, 1), a = (0, 0), b = (1, 0) gives t = 2, clamped to 1,
     * and distance 1.
     */
    private static double distanceToSegment(double[] p, double[] a, double[] b) {
        double abx = b[0] - a[0];
        double aby = b[1] - a[1];
        double apx = p[0] - a[0];
        double apy = p[1] - a[1];
        double abLen2 = abx * abx + aby * aby;
        double t = abLen2 <= 1e-12 ? 0.0 : (apx * abx + apy * aby) / abLen2;
        t = Math.max(0.0, Math.min(1.0, t));
        double dx = a[0] + t * abx - p[0];
        double dy = a[1] + t * aby - p[1];
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Keeps only the sample points the faces use, numbered in first-use order. Faces [4, 7, 9] and
     * [7, 9, 12] become vertices p4, p7, p9, p12 and faces [0, 1, 2] and [1, 2, 3]. Null is
     * returned when there are no faces.
     */
    private static TriangleMesh createTriangleMesh(List<Vec3> sampledPoints, List<int[]> keptFaces) {
        ArrayList<Vec3> vertices = new ArrayList<>();
        ArrayList<int[]> faces = new ArrayList<>();
        HashMap<Integer, Integer> remap = new HashMap<>();

        for (int[] face : keptFaces) {
            int[] mappedFace = new int[3];
            for (int i = 0; i < 3; i++) {
                Integer mappedIndex = remap.get(Integer.valueOf(face[i]));
                if (mappedIndex == null) {
                    mappedIndex = Integer.valueOf(vertices.size());
                    remap.put(Integer.valueOf(face[i]), mappedIndex);
                    vertices.add(sampledPoints.get(face[i]));
                }
                mappedFace[i] = mappedIndex.intValue();
            }
            faces.add(mappedFace);
        }

        if (vertices.isEmpty() || faces.isEmpty()) {
            return null;
        }

        return new TriangleMesh(vertices.toArray(new Vec3[0]), faces.toArray(new int[0][]));
    }

    /**
     * Carries one hole's vertex index list together with the position and u value of its leftmost
     * vertex, so holes can be sorted and bridged.
     */
    private static final class HoleInfoUv {
        private final List<Integer> hole;
        private final int leftmostIdx;
        private final double minU;

        private HoleInfoUv(List<Integer> hole, int leftmostIdx, double minU) {
            this.hole = hole;
            this.leftmostIdx = leftmostIdx;
            this.minU = minU;
        }
    }

    /**
     * Three parallel lists of equal length, where index i gives a sample point and its (u, v).
     * They are filled in u-major order together with the tolerance derived from the sample
     * spacing.
     */
    private static final class SampledSurfaceGrid {
        private final List<Vec3> points;
        private final List<Double> us;
        private final List<Double> vs;
        private double boundaryTolerance;

        private SampledSurfaceGrid(int capacity) {
            this.points = new ArrayList<>(capacity);
            this.us = new ArrayList<>(capacity);
            this.vs = new ArrayList<>(capacity);
        }

        private double getBoundaryTolerance() {
            return boundaryTolerance;
        }
    }


    /**
     * Connects samples laid out u-major, with vertex (i, j) at i × numEvalPointsV + j, splitting
     * each cell along the diagonal v0–v2. With numEvalPointsV 10, cell (0, 0) gives triangles (0,
     * 10, 11) and (0, 11, 1). surfacePoints must hold numEvalPointsU × numEvalPointsV entries in
     * that order.
     */
    private static ObjectInfo createMeshFromSurfacePoints(List<Vec3> surfacePoints, String name,
                                                          CoordinateSystem coords, int numEvalPointsU,
                                                          int numEvalPointsV) {
        // Create faces by connecting the surface points
        List<int[]> faceIndices = new ArrayList<>();

        for (int i = 0; i < numEvalPointsU - 1; i++) {
            for (int j = 0; j < numEvalPointsV - 1; j++) {
                int v0 = i * numEvalPointsV + j;
                int v1 = (i + 1) * numEvalPointsV + j;
                int v2 = (i + 1) * numEvalPointsV + (j + 1);
                int v3 = i * numEvalPointsV + (j + 1);

                // Two triangles per quad
                faceIndices.add(new int[]{v0, v1, v2});
                faceIndices.add(new int[]{v0, v2, v3});
            }
        }

        // Fewer than two samples in either direction leaves no cells, so the result is null.
        if (surfacePoints.isEmpty() || faceIndices.isEmpty()) return null;

        Vec3[] vertexArray = surfacePoints.toArray(new Vec3[0]);
        int[][] faceArray = faceIndices.toArray(new int[0][]);

        TriangleMesh mesh = new TriangleMesh(vertexArray, faceArray);
        return new ObjectInfo(mesh, coords, name);
    }

    /**
     * Finds the span i in [p, n] with U[i] ≤ u < U[i+1] by binary search, where n is the last
     * control point index. A u at or past U[n+1] returns n, so the range end falls into the last
     * real span. Example: for [0, 0, 0, 0.5, 1, 1, 1], p = 2, n = 3, u = 0.25 gives mid 3 then 2,
     * returning 2, and u = 1 returns 3.
     */
    private static int findSpan(int n, int p, double u, double[] U) {
        if (u >= U[n + 1]) return n;
        if (u <= U[p]) return p;

        int low = p;
        int high = n + 1;
        int mid = (low + high) / 2;

        while (u < U[mid] || u >= U[mid + 1]) {
            if (u < U[mid]) {
                high = mid;
            } else {
                low = mid;
            }
            mid = (low + high) / 2;
        }

        return mid;
    }

    /**
     * Computes the p + 1 nonzero basis values for control points i - p to i with the triangular
     * Cox–de Boor recurrence; they sum to 1 for u in the span. Example: for knots [0, 0, 0, 0.5,
     * 1, 1, 1], i = 2, u = 0.25 and p = 2, the result is [0.25, 0.625, 0.125].
     */
    private static double[] computeBasisFunctions(int i, double u, int p, double[] U) {
        double[] N = new double[p + 1];
        double[] left = new double[p + 1];
        double[] right = new double[p + 1];

        N[0] = 1.0;

        for (int j = 1; j <= p; j++) {
            left[j] = u - U[i + 1 - j];
            right[j] = U[i + j] - u;
            double saved = 0.0;

            for (int r = 0; r < j; r++) {
                // Each denominator is the length of a knot interval spanning span i, so it is
                // positive whenever that span is non-empty.
                double temp = N[r] / (right[r + 1] + left[j - r]);
                N[r] = saved + right[r + 1] * temp;
                saved = left[j - r] * temp;
            }

            N[j] = saved;
        }

        return N;
    }
}
