package brinetro.translators.step.importer;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.translators.step.model.STEPEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each checkForX method scans only the faces left after STEPImporter.sampleListForReducedImport,
 * so in a reduced import a matching face that was sampled out is never seen.
 */
public class ManifoldSolidBRepImporter {

    /**
     * Checks shell faces for surfaces of revolution or extrusion.
     */
    private static ObjectInfo checkForSweptSurfaces(STEPEntity shellEntity, Map<String, STEPEntity> entities, String name, CoordinateSystem coords) {
        List<Object> faceRefs = shellEntity.getListParameter(1);
        faceRefs = STEPImporter.sampleListForReducedImport(faceRefs);
        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;
            STEPEntity faceEntity = entities.get((String) faceRefObj);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;

            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity == null) continue;

            // Any face with a swept surface is tried here. If both of its handlers return null,
            // the scan moves on to the next face instead of stopping.
            if ("SURFACE_OF_REVOLUTION".equals(surfaceEntity.getType())) {
                ObjectInfo info = CylindricalSurfaceImporter.handleSurfaceOfRevolution(faceEntity, surfaceEntity, entities, name);
                if (info != null) return info;
                // Fall back to the toroidal handler
                info = ToroidalSurfaceImporter.handleToroidalSurface(faceEntity, surfaceEntity, entities, name);
                if (info != null) return info;
            }
            if ("SURFACE_OF_LINEAR_EXTRUSION".equals(surfaceEntity.getType())) {
                ObjectInfo info = CylindricalSurfaceImporter.handleSurfaceOfLinearExtrusion(faceEntity, surfaceEntity, entities, name);
                if (info != null) return info;
            }
        }
        return null;
    }

    /**
     * Composite surface check: if the shell's face references a
     * RECTANGULAR_COMPOSITE_SURFACE, delegate to CylindricalSurfaceImporter.
     */
    private static ObjectInfo checkForCompositeSurfaces(STEPEntity shellEntity, Map<String, STEPEntity> entities, String name, CoordinateSystem coords) {
        List<Object> faceRefs = shellEntity.getListParameter(1);
        faceRefs = STEPImporter.sampleListForReducedImport(faceRefs);
        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;
            STEPEntity faceEntity = entities.get((String) faceRefObj);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;

            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity == null) continue;

            // Unlike the swept and B-spline checks, this returns the handler's result even when it
            // is null. The first composite face therefore ends the scan.
            if ("RECTANGULAR_COMPOSITE_SURFACE".equals(surfaceEntity.getType())) {
                return CylindricalSurfaceImporter.handleCompositeSurface(surfaceEntity, entities, name);
            }
        }
        return null;
    }

    /**
     * Checks shell faces for B-spline surfaces.
     * Tries the analytic B-spline path first, then the general B-spline importer.
     */
    private static ObjectInfo checkForBSplineCylinders(STEPEntity shellEntity, Map<String, STEPEntity> entities, String name, CoordinateSystem coords) {
        List<Object> faceRefs = shellEntity.getListParameter(1);
        faceRefs = STEPImporter.sampleListForReducedImport(faceRefs);
        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;
            STEPEntity faceEntity = entities.get((String) faceRefObj);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;

            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity == null) continue;

            List<String> allTypes = surfaceEntity.getAllTypes();
            // This tests every type of a complex entity, not just its primary type, so a B-spline
            // listed alongside other types still matches. Both importers are tried before moving
            // to the next face.
            if (allTypes.contains("B_SPLINE_SURFACE_WITH_KNOTS")) {
                ObjectInfo info = CylindricalSurfaceImporter.handleAnalyticBSplineSurface(surfaceEntity, entities, name);
                if (info != null) return info;
                info = BSplineSurfaceImporter.handleBSplineSurface(faceEntity, surfaceEntity, entities, name, coords);
                if (info != null) return info;
            }
        }
        return null;
    }

    /**
     * Degenerate toroidal handler: if the shell's face references a
     * DEGENERATE_TOROIDAL_SURFACE, delegate to CylindricalSurfaceImporter.
     */
    private static ObjectInfo checkForDegenerateToroidal(STEPEntity shellEntity, Map<String, STEPEntity> entities, String name, CoordinateSystem coords) {
        List<Object> faceRefs = shellEntity.getListParameter(1);
        faceRefs = STEPImporter.sampleListForReducedImport(faceRefs);
        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;
            STEPEntity faceEntity = entities.get((String) faceRefObj);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;

            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity == null) continue;

            // Like the composite check, the first matching face ends the scan, even if the handler
            // yields null.
            if ("DEGENERATE_TOROIDAL_SURFACE".equals(surfaceEntity.getType())) {
                return CylindricalSurfaceImporter.handleDegenerateToroidalSurface(surfaceEntity, entities, name);
            }
        }
        return null;
    }

    /**
     * Spherical shape check: if the shell's face references a
     * SPHERICAL_SURFACE, generate a sphere patch from that surface.
     */
    private static ObjectInfo checkForSphericalShape(STEPEntity shellEntity, Map<String, STEPEntity> entities,
                                                 String name) {
        List<Object> faceRefs = shellEntity.getListParameter(1);
        faceRefs = STEPImporter.sampleListForReducedImport(faceRefs);
        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;
            STEPEntity faceEntity = entities.get((String) faceRefObj);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;

            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity == null) continue;

            // The first spherical face decides the result, and later faces are not tried when it
            // yields null.
            if ("SPHERICAL_SURFACE".equals(surfaceEntity.getType())) {
                return SphericalSurfaceImporter.handleSphericalSurface(faceEntity, surfaceEntity, entities, name);
            }
        }
        return null;
    }

    /**
     * Torus shape check: if the shell's face references a TOROIDAL_SURFACE
     * (not degenerate), generate a torus patch.
     */
    private static ObjectInfo checkForToroidalShape(STEPEntity shellEntity, Map<String, STEPEntity> entities,
                                                 String name) {
        List<Object> faceRefs = shellEntity.getListParameter(1);
        faceRefs = STEPImporter.sampleListForReducedImport(faceRefs);
        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;
            STEPEntity faceEntity = entities.get((String) faceRefObj);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;

            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity == null) continue;

            if ("TOROIDAL_SURFACE".equals(surfaceEntity.getType()) && !"DEGENERATE_TOROIDAL_SURFACE".equals(surfaceEntity.getType())) {
                return ToroidalSurfaceImporter.handleToroidalSurface(faceEntity, surfaceEntity, entities, name);
            }
        }
        return null;
    }

    /**
     * Processes an ADVANCED_FACE entity by dispatching to the handler for the
     * type of its attached surface. Planes and unrecognised surface types are
     * triangulated from their face bounds.
     */
    private static ObjectInfo processAdvancedFace(STEPEntity faceEntity, Map<String, STEPEntity> entities,
                                                     CoordinateSystem coords, String name) {
        // Get surface reference
        Object surfaceRefObj = faceEntity.getParameter(2);
        // A face whose parameter 2 is not a reference, or points to an entity not in the map,
        // produces no object.
        if (!(surfaceRefObj instanceof String)) {
            return null;
        }

        String surfaceRef = (String) surfaceRefObj;
        STEPEntity surfaceEntity = entities.get(surfaceRef);
        if (surfaceEntity == null) {
            return null;
        }

        // Dispatch to the appropriate processing function based on surface type
        String surfaceType = surfaceEntity.getType();
        // getType() gives only the primary type. The allTypes checks below also catch complex
        // entities that carry the name among several types. Order matters: trimmed, curve-bounded
        // and offset surfaces are tested before B-splines, and PLANE only after all of them.
        List<String> allTypes = surfaceEntity.getAllTypes();

        if ("SPHERICAL_SURFACE".equals(surfaceType)) {
            return SphericalSurfaceImporter.handleSphericalSurface(faceEntity, surfaceEntity, entities, name);
        }

        if ("CYLINDRICAL_SURFACE".equals(surfaceType)) {
            return handleCylindricalFace(faceEntity, surfaceEntity, entities, coords, name);
        }

        if ("CONICAL_SURFACE".equals(surfaceType)) {
            return handleConicalFace(faceEntity, surfaceEntity, entities, coords, name);
        }

        // TOROIDAL_SURFACE / DEGENERATE_TOROIDAL_SURFACE dispatch
        if ("TOROIDAL_SURFACE".equals(surfaceType)) {
            if ("DEGENERATE_TOROIDAL_SURFACE".equals(surfaceType)) {
                return CylindricalSurfaceImporter.handleDegenerateToroidalSurface(surfaceEntity, entities, name);
            }
            return ToroidalSurfaceImporter.handleToroidalSurface(faceEntity, surfaceEntity, entities, name);
        }

        // SURFACE_OF_REVOLUTION / SURFACE_OF_LINEAR_EXTRUSION dispatch
        if ("SURFACE_OF_REVOLUTION".equals(surfaceType)) {
            ObjectInfo info = CylindricalSurfaceImporter.handleSurfaceOfRevolution(faceEntity, surfaceEntity, entities, name);
            // If the revolution handler cannot build a patch, the toroidal handler gets a try. Its
            // result is returned as is, including null.
            if (info != null) return info;
            return ToroidalSurfaceImporter.handleToroidalSurface(faceEntity, surfaceEntity, entities, name);
        }
        if ("SURFACE_OF_LINEAR_EXTRUSION".equals(surfaceType)) {
            return CylindricalSurfaceImporter.handleSurfaceOfLinearExtrusion(faceEntity, surfaceEntity, entities, name);
        }

        // RECTANGULAR_TRIMMED_SURFACE / CURVE_BOUNDED_SURFACE dispatch
        if (allTypes.contains("RECTANGULAR_TRIMMED_SURFACE")) {
            return CylindricalSurfaceImporter.handleRectangularTrimmedSurface(surfaceEntity, entities, name);
        }
        if (allTypes.contains("CURVE_BOUNDED_SURFACE")) {
            return CylindricalSurfaceImporter.handleCurveBoundedSurface(surfaceEntity, entities, name);
        }

        // OFFSET_SURFACE / B-spline / RBS / composite surface dispatch
        if (allTypes.contains("OFFSET_SURFACE")) {
            return CylindricalSurfaceImporter.handleOffsetSurface(surfaceEntity, entities, name);
        }
        // The analytic handler runs first. The general BSplineSurfaceImporter is used only when it
        // returns null, and it is the only handler here that receives coords.
        if (allTypes.contains("B_SPLINE_SURFACE_WITH_KNOTS") || allTypes.contains("RATIONAL_B_SPLINE_SURFACE")) {
            // Try the analytic path first
            ObjectInfo info = CylindricalSurfaceImporter.handleAnalyticBSplineSurface(surfaceEntity, entities, name);
            if (info != null) return info;
            // Fall back to the general B-spline importer
            return BSplineSurfaceImporter.handleBSplineSurface(faceEntity, surfaceEntity, entities, name, coords);
        }
        if ("RECTANGULAR_COMPOSITE_SURFACE".equals(surfaceType)) {
            return CylindricalSurfaceImporter.handleCompositeSurface(surfaceEntity, entities, name);
        }

        // Check if it's a plane
        if ("PLANE".equals(surfaceType)) {
            // Anything not matched above, including PLANE, is triangulated from its face bounds by
            // processPlanarFace.
            return processPlanarFace(faceEntity, surfaceEntity, entities, coords, name);
        }

        // For other surface types, use generic processing
        return processGeneralFace(faceEntity, surfaceEntity, entities, coords, name);
    }

    /**
     * Processes a face on a cylindrical surface.
     * Creates ObjectInfo with cylinder coordinate system.
     */
    private static ObjectInfo handleCylindricalFace(STEPEntity faceEntity, STEPEntity surfaceEntity,
                                                       Map<String, STEPEntity> entities,
                                                       CoordinateSystem coords, String name) {
        // Extract cylinder properties
        double radius = Math.abs(Double.parseDouble((String) surfaceEntity.getParameter(2)));

        // Get position from cylinder
        Object posRefObj = surfaceEntity.getParameter(1);
        // The patch is placed in the cylinder's own position system, cylCS. The incoming coords
        // are only logged, not applied.
        STEPEntity posEnt = entities.get((String) posRefObj);
        CoordinateSystem cylCS = STEPImporterUtils.extractCoordinateSystem(posEnt, entities);

        STEPImportLogger.log("handleCylindricalFace", "face %s radius %.3f cyl-origin %s input %s",
                faceEntity.getId(), radius, cylCS.getOrigin(), coords.getOrigin());

        // Generate the mesh
        TriangleMesh patch = CylindricalSurfaceImporter.createCylindricalSurfacePatch(faceEntity, radius, cylCS, entities);
        if (patch != null) {
            STEPImportLogger.log("handleCylindricalFace", "returning with cylinder coordinate system");
            return new ObjectInfo(patch, cylCS, name);
        }
        return null;
    }

    /**
     * Processes a face on a conical surface.
     * The cone parameters are parsed, but no patch is generated; always returns null.
     */
    private static ObjectInfo handleConicalFace(STEPEntity faceEntity, STEPEntity surfaceEntity,
                                                 Map<String, STEPEntity> entities,
                                                 CoordinateSystem coords, String name) {
        // Parse cone radius and semi-angle
        Double.parseDouble((String) surfaceEntity.getParameter(2));
        // A non-numeric radius or semi-angle throws NumberFormatException out of this method.
        // Otherwise the parsed values are discarded.
        Double.parseDouble((String) surfaceEntity.getParameter(3));

        // Resolve position of the cone
        Object posRefObj = surfaceEntity.getParameter(1);
        STEPEntity posEnt = entities.get((String) posRefObj);
        STEPImporterUtils.extractCoordinateSystem(posEnt, entities);

        return null;
    }

    /**
     * Processes a planar face.
     * Triangulates the outer bound minus its holes and creates ObjectInfo with the given coordinate system.
     */
    private static ObjectInfo processPlanarFace(STEPEntity faceEntity, STEPEntity surfaceEntity,
                                                  Map<String, STEPEntity> entities,
                                                  CoordinateSystem coords, String name) {
        List<Vec3> vertexList = new ArrayList<>();
        List<int[]> faceIndexList = new ArrayList<>();
        // These three structures are shared by the outer loop and every hole loop, so all loops
        // index into the same vertexList passed to the triangulator.
        Map<String, Integer> vertexIndexMap = new HashMap<>();

        // Get face bounds (outer bound + inner bounds/holes)
        List<Object> boundRefs = faceEntity.getListParameter(1);
        // A face without bounds yields null.
        if (boundRefs == null || boundRefs.isEmpty()) {
            return null;
        }

        // Distinguish between FACE_OUTER_BOUND and FACE_BOUND
        STEPEntity outerBound = null;
        List<STEPEntity> innerBounds = new ArrayList<>();

        for (Object boundRefObj : boundRefs) {
            if (!(boundRefObj instanceof String)) continue;

            String boundRef = (String) boundRefObj;
            STEPEntity faceBoundEntity = entities.get(boundRef);
            if (faceBoundEntity == null) continue;

            List<String> boundTypes = faceBoundEntity.getAllTypes();
            boolean isOuterBound = false;
            boolean isFaceBound = false;

            for (String boundType : boundTypes) {
                if ("FACE_OUTER_BOUND".equals(boundType)) {
                    isOuterBound = true;
                }
                if ("FACE_BOUND".equals(boundType)) {
                    isFaceBound = true;
                }
            }

            // A bound carrying both FACE_OUTER_BOUND and FACE_BOUND counts as outer. If several
            // outer bounds exist, the last one wins, and the earlier ones are neither triangulated
            // nor treated as holes.
            if (isOuterBound) {
                outerBound = faceBoundEntity;
            } else if (isFaceBound) {
                innerBounds.add(faceBoundEntity);
            }
        }

        // If no FACE_OUTER_BOUND found, use the face bound with the most edges as outer
        if (outerBound == null && !innerBounds.isEmpty()) {
            // Strict ">" keeps the earliest of equal counts. For example, bounds with 4, 12 and 12
            // edges pick the first 12-edge bound, and the other two remain holes.
            outerBound = innerBounds.get(0);
            int maxVerts = getBoundVertexCount(outerBound, entities);
            for (STEPEntity b : innerBounds) {
                int vCnt = getBoundVertexCount(b, entities);
                if (vCnt > maxVerts) {
                    maxVerts = vCnt;
                    outerBound = b;
                }
            }
            // Removes the chosen bound so it is not also subtracted as a hole.
            innerBounds.remove(outerBound);
        }

        // Extract plane coordinate system for face normal
        CoordinateSystem planeCS = null;
        // Only PLANE surfaces supply a normal. General faces routed here pass a null normal to the
        // triangulator.
        if (surfaceEntity != null && "PLANE".equals(surfaceEntity.getType())) {
            Object posRefObj = surfaceEntity.getParameter(1);
            if (posRefObj instanceof String) {
                STEPEntity posEnt = entities.get((String) posRefObj);
                if (posEnt != null) {
                    planeCS = STEPImporterUtils.extractCoordinateSystem(posEnt, entities);
                }
            }
        }

        // Extract vertices from outer bound
        List<Integer> outerLoopIndices = null;
        if (outerBound != null) {
            outerLoopIndices = processFaceBoundToLoop(outerBound, entities, vertexList, vertexIndexMap);
        }

        // Extract vertices from inner bounds (holes)
        List<List<Integer>> holeLoopIndices = new ArrayList<>();
        for (STEPEntity innerBound : innerBounds) {
            List<Integer> holeLoop = processFaceBoundToLoop(innerBound, entities, vertexList, vertexIndexMap);
            // Empty or null hole loops are dropped, so they never reach triangulation.
            if (holeLoop != null && !holeLoop.isEmpty()) {
                holeLoopIndices.add(holeLoop);
            }
        }

        // Triangulate with outer boundary and holes (subtracting inner loops)
        if (outerLoopIndices != null && outerLoopIndices.size() >= 3) {
            Vec3 planeNormal = (planeCS != null) ? planeCS.getZDirection() : null;
            STEPImporterUtils.triangulatePolygonWithHoles(outerLoopIndices, holeLoopIndices,
                vertexList, faceIndexList, planeNormal);
        }

        // Checked before the face cap, so the cap is never applied to an empty list.
        if (vertexList.isEmpty() || faceIndexList.isEmpty()) {
            return null;
        }

        // Apply import-only face cap
        faceIndexList = applyImportFaceCap(faceIndexList);

        // Create mesh with actual geometry
        Vec3[] vertexArray = vertexList.toArray(new Vec3[0]);
        int[][] faceArray = faceIndexList.toArray(new int[0][]);
        TriangleMesh mesh = new TriangleMesh(vertexArray, faceArray);

        // The planar mesh uses the caller's coords, not the plane's position system. planeCS is
        // used only for its normal.
        return new ObjectInfo(mesh, coords, name);
    }

    /**
     * Returns the number of edges in a FACE_BOUND's EDGE_LOOP.
     */
    private static int getBoundVertexCount(STEPEntity faceBoundEntity, Map<String, STEPEntity> entities) {
        if (faceBoundEntity == null) return 0;
        Object loopRefObj = faceBoundEntity.getParameter(1);
        if (!(loopRefObj instanceof String)) return 0;
        STEPEntity loopEntity = entities.get((String) loopRefObj);
        // Bounds that are not EDGE_LOOPs, or that cannot be resolved, count as 0 edges, so they
        // only win when every candidate is 0 and they come first.
        if (loopEntity == null || !"EDGE_LOOP".equals(loopEntity.getType())) return 0;
        List<Object> edgeRefs = loopEntity.getListParameter(1);
        return edgeRefs != null ? edgeRefs.size() : 0;
    }

    /**
     * Processes a face on a generic (non-planar) surface.
     * Uses the standard topology-bound triangulation.
     */
    private static ObjectInfo processGeneralFace(STEPEntity faceEntity, STEPEntity surfaceEntity,
                                                   Map<String, STEPEntity> entities,
                                                   CoordinateSystem coords, String name) {
        // For general surfaces, use the planar face processing
        // which triangulates the face bounds with their holes
        return processPlanarFace(faceEntity, surfaceEntity, entities, coords, name);
    }

    /**
     * Creates a mesh from all faces in the shell.
     */
    private static ObjectInfo createGeneralMeshFromShell(STEPEntity shellEntity, Map<String, STEPEntity> entities,
                                                           String name, CoordinateSystem coords) {
        // Get the face references from the shell
        List<Object> faceRefs = shellEntity.getListParameter(1);
        faceRefs = STEPImporter.sampleListForReducedImport(faceRefs);
        if (faceRefs == null || faceRefs.isEmpty()) {
            return null;
        }

        // The external fallback needs both the enabled flag and a current file. These are checked
        // before the two shell scans, so the scans are skipped when either is missing.
        File stepFile = STEPImporter.getCurrentStepFile();
        if (ExternalTriMeshImporter.isEnabled() && stepFile != null &&
            (shellHasPlanarFaceWithInnerLoops(shellEntity, entities)
            || shellHasSplineOrEllipseEdges(shellEntity, entities))) {
            STEPImportLogger.log("createGeneralMeshFromShell", "Using external trimesh fallback for shell %s", shellEntity.getId());
            // This converts the whole STEP file, not just this shell. A null result falls through
            // to per-face meshing below.
            ObjectInfo info = ExternalTriMeshImporter.importStepAsTriangulatedMesh(stepFile, name, coords);
            if (info != null) {
                return info;
            }
        }

        List<Vec3> allVertices = new ArrayList<>();
        List<int[]> allFaceIndices = new ArrayList<>();
        Map<String, Integer> globalVertexIndexMap = new HashMap<>();

        // ── Open shell with a single face ────────────────────────────────────
        // Route directly to processAdvancedFace so the surface-type
        // handlers build the mesh.
        // ────────────────────────────────────────────────────────────────────
        boolean isOpenShell = "OPEN_SHELL".equals(shellEntity.getType());
        // A lone face in an open shell returns whatever its surface handler gives, including null.
        // It skips the global mesh path and the face cap below.
        if (isOpenShell && faceRefs.size() == 1) {
            String faceRef = (String) faceRefs.get(0);
            STEPEntity faceEntity = entities.get(faceRef);
            if (faceEntity != null && "ADVANCED_FACE".equals(faceEntity.getType())) {
                // Route through analytic surface handlers
                return processAdvancedFace(faceEntity, entities, coords, name);
            }
        }

        // Pre-scan faces to decide whether this shell contains cylindrical or conical surfaces.
        STEPImportLogger.log("processShellFaces", "shell type %s face count %d origin %s",
                shellEntity.getType(), faceRefs.size(), coords.getOrigin());
        boolean hasCylindricalSurfaces = false;

        // First pass: check for cylindrical surfaces
        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;

            STEPEntity faceEntity = entities.get((String) faceRefObj);
            if (faceEntity == null) continue;

            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity != null &&
                ("CYLINDRICAL_SURFACE".equals(surfaceEntity.getType()) ||
                 "CONICAL_SURFACE".equals(surfaceEntity.getType()))) {
                hasCylindricalSurfaces = true;
                break;
            }
        }

        STEPImportLogger.log("processShellFaces", "contains cylindrical surfaces %s", hasCylindricalSurfaces);

        // Second pass: process all faces
        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;

            String faceRef = (String) faceRefObj;
            STEPEntity faceEntity = entities.get(faceRef);
            if (faceEntity == null) continue;

            if ("ADVANCED_FACE".equals(faceEntity.getType())) {
                // All faces share allVertices and globalVertexIndexMap, so indices stay valid
                // across the combined mesh. Non-ADVANCED_FACE entries are skipped.
                processFaceIntoGlobalMesh(faceEntity, entities, allVertices, allFaceIndices,
                                          globalVertexIndexMap, coords, hasCylindricalSurfaces);
            }
        }

        if (allVertices.isEmpty() || allFaceIndices.isEmpty()) {
            return null;
        }

        // Apply import-only face cap
        allFaceIndices = applyImportFaceCap(allFaceIndices);

        // Create mesh with all the vertex data
        Vec3[] vertexArray = allVertices.toArray(new Vec3[0]);
        int[][] faceArray = allFaceIndices.toArray(new int[0][]);

        TriangleMesh mesh = new TriangleMesh(vertexArray, faceArray);
        return new ObjectInfo(mesh, coords, name);
    }

}
