package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.MeshVertex;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;
import brinetro.object.TriangleMesh;
import brinetro.translators.step.model.STEPEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifoldSolidBRepImporter {
    
    /**
     * Dispatches on the CSG primitive's entity type and returns null for any type not listed. The
     * coords argument is used only by the torus fallback; every other handler takes its placement
     * from the primitive's own position parameter.
     */
    public static ObjectInfo processCSGPrimitive(STEPEntity primitiveEntity, Map<String, STEPEntity> entities,
                                                String name, CoordinateSystem coords) {
        String type = primitiveEntity.getType();
        
        if ("RIGHT_CIRCULAR_CYLINDER".equals(type)) {
            return CylindricalSurfaceImporter.handleRightCircularCylinder(primitiveEntity, entities, name);
        } else if ("RIGHT_CIRCULAR_CONE".equals(type)) {
            return CylindricalSurfaceImporter.handleRightCircularCone(primitiveEntity, entities, name);
        } else if ("TORUS".equals(type)) {
            // For torus, delegate to external mesh importer if enabled, otherwise handle internally
            File stepFile = STEPImporter.getCurrentStepFile();
            // The fallback needs both the external importer switched on and a current STEP file.
            // It is given the whole file, not this entity, so the mesh it returns is whatever that
            // importer makes of the file.
            if (ExternalTriMeshImporter.isEnabled() && stepFile != null) {
                STEPImportLogger.log("processCSGPrimitive", "CSG TORUS %s using external trimesh fallback", primitiveEntity.getId());
                ObjectInfo triInfo = ExternalTriMeshImporter.importStepAsTriangulatedMesh(stepFile, name, coords);
                // A null result from the external importer falls through to the internal torus
                // handler.
                if (triInfo != null) return triInfo;
            }
            // handleCSGTorus below always returns null, so a torus yields an object only through
            // the external path.
            return handleCSGTorus(primitiveEntity, entities, name);
        } else if ("BLOCK".equals(type)) {
            return handleCSGBlock(primitiveEntity, entities, name);
        } else if ("SPHERE".equals(type)) {
            return handleCSGSphere(primitiveEntity, entities, name);
        } else if ("TORUS".equals(type)) {
            return handleCSGTorus(primitiveEntity, entities, name);
        }
        
        // Unknown primitive type
        return null;
    }

    /**
     * Thins a face list to at most getMaxFacesPerImportedMesh() entries by even sampling, keeping
     * the original order. It returns the same list instance when reduced-detail import is off, the
     * cap is zero or negative, the list is null, or the list already fits. The kept arrays are
     * shared with the input, not copied.
     */
    private static List<int[]> applyImportFaceCap(List<int[]> faceIndices) {
        if (!STEPImporter.shouldReduceDetailDuringImport()) {
            return faceIndices;
        }
        int maxFaces = STEPImporter.getMaxFacesPerImportedMesh();
        if (maxFaces <= 0 || faceIndices == null || faceIndices.size() <= maxFaces) {
            return faceIndices;
        }

        ArrayList<int[]> reducedFaces = new ArrayList<int[]>(maxFaces);
        // The stride between kept faces. For example, 10 faces with a cap of 4 give a step of 2.5,
        // so source indices 0, 2, 5 and 7 are kept.
        double step = ((double) faceIndices.size()) / ((double) maxFaces);
        for (int i = 0; i < maxFaces; i++) {
            // The floor of i * step is always below size for i < maxFaces, so the min only bounds
            // the index against floating-point rounding at the last sample.
            int srcIndex = Math.min((int) Math.floor(i * step), faceIndices.size() - 1);
            reducedFaces.add(faceIndices.get(srcIndex));
        }
        return reducedFaces;
    }
    
    private static ObjectInfo handleCSGBlock(STEPEntity blockEntity, Map<String, STEPEntity> entities, String name) {
        // CSG BLOCK parameters are (position, x, y, z). The position is an entity reference, and
        // the three lengths arrive as numeric text.
        Object positionRef = blockEntity.getParameter(0);
        Object xLengthObj = blockEntity.getParameter(1);
        Object yLengthObj = blockEntity.getParameter(2);
        Object zLengthObj = blockEntity.getParameter(3);
        
        if (!(positionRef instanceof String)) return null;
        
        // A non-String length throws ClassCastException, and text that is not a number throws
        // NumberFormatException. Only a non-String position returns null.
        double xLength = Double.parseDouble((String) xLengthObj);
        double yLength = Double.parseDouble((String) yLengthObj);
        double zLength = Double.parseDouble((String) zLengthObj);
        
        STEPEntity positionEntity = entities.get((String) positionRef);
        CoordinateSystem coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);
        
        Cube cube = new Cube(xLength, yLength, zLength);
        return new ObjectInfo(cube, coords, name);
    }

    private static ObjectInfo handleCSGSphere(STEPEntity sphereEntity, Map<String, STEPEntity> entities, String name) {
        Object positionRef = sphereEntity.getParameter(0);
        Object radiusObj = sphereEntity.getParameter(1);
        
        if (!(positionRef instanceof String)) return null;
        
        double radius = Double.parseDouble((String) radiusObj);
        
        STEPEntity positionEntity = entities.get((String) positionRef);
        CoordinateSystem coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);
        
        // The same radius is passed for all three arguments.
        Sphere sphere = new Sphere(radius, radius, radius);

        return new ObjectInfo(sphere, coords, name);
    }

    private static ObjectInfo handleCSGTorus(STEPEntity torusEntity, Map<String, STEPEntity> entities, String name) {
        Object positionRef = torusEntity.getParameter(0);
        Object majorRadiusObj = torusEntity.getParameter(1);
        Object minorRadiusObj = torusEntity.getParameter(2);

        if (!(positionRef instanceof String)) return null;

        double majorRadius = Double.parseDouble((String) majorRadiusObj);
        double minorRadius = Double.parseDouble((String) minorRadiusObj);

        STEPEntity positionEntity = entities.get((String) positionRef);
        CoordinateSystem coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);

        // The parameters are parsed, but no torus object is built
        return null;

    }
    
    /**
     * Accepts only a shell of exactly six ADVANCED_FACEs, each with a single bound and a PLANE
     * surface, and returns false at the first face that fails. Angles and parallelism are not
     * checked, so any six-faced solid with planar faces passes.
     */
    private static boolean isCubicalShape(STEPEntity shellEntity, Map<String, STEPEntity> entities) {
        List<Object> faceRefs = shellEntity.getListParameter(1);
        // The count of six is taken after sampling, so under reduced-detail import it applies to
        // the sampled list.
        faceRefs = STEPImporter.sampleListForReducedImport(faceRefs);
        
        // A cube must have exactly 6 faces
        if (faceRefs == null || faceRefs.size() != 6) {
            return false;
        }
        
        int planeCount = 0;
        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) return false;
            STEPEntity faceEntity = entities.get((String) faceRefObj);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) {
                return false;
            }
            
            // Each face must have exactly 1 bound (no holes)
            List<Object> boundRefs = faceEntity.getListParameter(1);
            // More than one bound means the face has inner loops (holes).
            if (boundRefs == null || boundRefs.size() != 1) {
                return false;
            }
            
            Object surfaceRefObj = faceEntity.getParameter(2);
            if (!(surfaceRefObj instanceof String)) return false;
            STEPEntity surfaceEntity = entities.get((String) surfaceRefObj);
            if (surfaceEntity == null || !"PLANE".equals(surfaceEntity.getType())) {
                return false;
            }
            planeCount++;
        }
        
        // All 6 faces must be planes
        return planeCount == 6;
    }
    
    /**
     * Check if this shell is part of a complex shape that should be handled specially
     * (e.g., tapered elliptical drum)
     */
    private static ObjectInfo checkForComplexTaperedShape(STEPEntity shellEntity, Map<String, STEPEntity> entities, String name) {
        // Expects the shell's face list at parameter 1 to be present. The for-each below does not
        // check it for null.
        List<Object> faceRefs = shellEntity.getListParameter(1);
        
        // Look for characteristics of the complex tapered shape:
        // 1. CONICAL_SURFACE faces
        // 2. PLANE capping faces  
        // 3. SURFACE_OF_LINEAR_EXTRUSION faces
        
        boolean hasConicalSurface = false;
        int hasPlanarCaps = 0;
        boolean hasEllipticalExtrusion = false;
        
        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;
            STEPEntity faceEntity = entities.get((String) faceRefObj);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;
            
            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity == null) continue;
            
            String surfaceType = surfaceEntity.getType();
            if ("CONICAL_SURFACE".equals(surfaceType)) {
                hasConicalSurface = true;
            } else if ("PLANE".equals(surfaceType)) {
                hasPlanarCaps++;
            } else if ("SURFACE_OF_LINEAR_EXTRUSION".equals(surfaceType)) {
                hasEllipticalExtrusion = true;
            }
        }
        
        // If we have a conical surface (tapered cylinder body) with planar caps 
        if (hasConicalSurface && hasPlanarCaps >= 2) {
            // Use the conical surface as the main body and caps
            return CylindricalSurfaceImporter.handleConicalSurface(shellEntity, entities, name);
        }
        
        // Otherwise, with a linear extrusion face, hand the first such face to the extrusion handler
        if (hasEllipticalExtrusion) {
            // The extrusion handler receives the first extrusion face in the shell's list order,
            // not the shell itself.
            for (Object faceRefObj : faceRefs) {
                STEPEntity faceEntity = entities.get((String) faceRefObj);
                if (faceEntity != null) {
                    STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
                    if (surfaceEntity != null && "SURFACE_OF_LINEAR_EXTRUSION".equals(surfaceEntity.getType())) {
                        return CylindricalSurfaceImporter.handleSurfaceOfLinearExtrusion(faceEntity, surfaceEntity, entities, name);
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Meshes one ADVANCED_FACE and appends it to the shared shell mesh. Vertices are added first,
     * because the face triangles are then rewritten from local vertex positions to the global
     * indices those vertices received.
     */
    private static void processFaceIntoGlobalMesh(STEPEntity faceEntity, Map<String, STEPEntity> entities,
                                                  List<Vec3> globalVertices, List<int[]> globalFaceIndices,
                                                  Map<String, Integer> globalVertexIndexMap, CoordinateSystem shellCoords,
                                                  boolean preserveSurfaceCoordinates) {
        STEPImportLogger.log("processFace", "face %s shell origin %s preserve %s", 
                faceEntity.getId(), shellCoords.getOrigin(), preserveSurfaceCoordinates);
        CoordinateSystem faceCoords = shellCoords;

        // Extract face coordinate system from surface reference if preserving coordinates
        if (preserveSurfaceCoordinates) {
            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity != null) {
                String surfaceType = surfaceEntity.getType();
                System.out.println("    Surface type: " + surfaceType);
                if ("CYLINDRICAL_SURFACE".equals(surfaceType) || "CONICAL_SURFACE".equals(surfaceType)) {
                    Object posRefObj = surfaceEntity.getParameter(1);
                    if (posRefObj instanceof String) {
                        STEPEntity posEnt = entities.get((String) posRefObj);
                        if (posEnt != null) {
                            CoordinateSystem surfaceCoords = STEPImporterUtils.extractCoordinateSystem(posEnt, entities);
                            if (surfaceCoords != null) {
                                faceCoords = surfaceCoords;
                                System.out.println("    Using surface coordinate system - Origin: " + surfaceCoords.getOrigin() +
                                                 ", Z-axis: " + surfaceCoords.getZDirection() + 
                                                 ", X-axis: " + surfaceCoords.getXDirection());
                            }
                        }
                    }
                }
            }
        }

        ObjectInfo faceInfo = processAdvancedFace(faceEntity, entities, faceCoords, "temp");
        if (faceInfo != null && faceInfo.getObject() instanceof TriangleMesh) {
            TriangleMesh faceMesh = (TriangleMesh) faceInfo.getObject();
            MeshVertex[] meshVertices = faceMesh.getVertices();
            TriangleMesh.Face[] meshFaces = faceMesh.getFaces();

            System.out.println("    Face mesh has " + meshVertices.length + " vertices");
            System.out.println("    Face coordinate system: " + faceInfo.getCoords().getOrigin());

            int[][] faceFaces = new int[meshFaces.length][3];

            for (int i = 0; i < meshFaces.length; i++) {
                faceFaces[i] = new int[] { meshFaces[i].v1, meshFaces[i].v2, meshFaces[i].v3 };
            }

            Map<Integer, Integer> localToGlobalMap = new HashMap<Integer, Integer>();
            for (int i = 0; i < meshVertices.length; i++) {
                Vec3 vertex = meshVertices[i].r;
                Vec3 originalVertex = vertex;

                // Transform from face coordinate system to shell coordinate system
                if (!preserveSurfaceCoordinates && !faceCoords.equals(shellCoords)) {
                    System.out.println("    Transforming vertex from face to shell coordinates");
                    vertex = shellCoords.fromLocal().times(faceCoords.toLocal().times(vertex));
                }

                if (i < 5 || i == meshVertices.length - 1) { // Log first 5 and last vertex
                    System.out.println("    Vertex " + i + ": original=" + originalVertex + ", final=" + vertex);
                }

                // addVertex may hand back an existing global index, so vertices shared between
                // faces can merge into one entry.
                int globalIndex = STEPImporterUtils.addVertex(vertex, globalVertices, globalVertexIndexMap);
                localToGlobalMap.put(i, globalIndex);
            }

            for (int[] face : faceFaces) {
                int[] globalFace = new int[face.length];
                for (int i = 0; i < face.length; i++) {
                    // Every local index a triangle uses must be in the map. An index outside the
                    // face's vertex array gives null here and fails on unboxing.
                    globalFace[i] = localToGlobalMap.get(face[i]);
                }
                globalFaceIndices.add(globalFace);
            }
        }
    }

    /**
     * Walks face, FACE_BOUND, EDGE_LOOP, ORIENTED_EDGE, EDGE_CURVE and then the curve, skipping
     * any link that is missing or of the wrong type. It returns true at the first B-spline or
     * ellipse edge.
     */
    private static boolean shellHasSplineOrEllipseEdges(STEPEntity shellEntity, Map<String, STEPEntity> entities) {
        List<Object> faceRefs = shellEntity.getListParameter(1);
        if (faceRefs == null) return false;

        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;
            STEPEntity faceEntity = entities.get((String) faceRefObj);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;

            List<Object> boundRefs = faceEntity.getListParameter(1);
            if (boundRefs == null) continue;

            for (Object boundRefObj : boundRefs) {
                if (!(boundRefObj instanceof String)) continue;
                STEPEntity faceBound = entities.get((String) boundRefObj);
                if (faceBound == null) continue;

                Object loopRefObj = faceBound.getParameter(1);
                if (!(loopRefObj instanceof String)) continue;
                STEPEntity loopEntity = entities.get((String) loopRefObj);
                if (loopEntity == null || !"EDGE_LOOP".equals(loopEntity.getType())) continue;

                List<Object> edgeRefs = loopEntity.getListParameter(1);
                if (edgeRefs == null) continue;

                for (Object edgeRefObj : edgeRefs) {
                    if (!(edgeRefObj instanceof String)) continue;
                    STEPEntity orientedEdge = entities.get((String) edgeRefObj);
                    if (orientedEdge == null || !"ORIENTED_EDGE".equals(orientedEdge.getType())) continue;

                    // ORIENTED_EDGE parameters are (name, edge_start, edge_end, edge_element,
                    // orientation), so index 3 is the underlying EDGE_CURVE.
                    Object edgeCurveRefObj = orientedEdge.getParameter(3);
                    if (!(edgeCurveRefObj instanceof String)) continue;
                    STEPEntity edgeCurve = entities.get((String) edgeCurveRefObj);
                    if (edgeCurve == null || !"EDGE_CURVE".equals(edgeCurve.getType())) continue;

                    // EDGE_CURVE params: (name, start_vertex, end_vertex, edge_geometry, same_sense)
                    Object curveRefObj = edgeCurve.getParameter(3);
                    if (!(curveRefObj instanceof String)) continue;
                    STEPEntity curve = entities.get((String) curveRefObj);
                    curve = STEPImporterUtils.resolveUnderlyingCurve(curve, entities);
                    if (curve == null) continue;

                    String cType = curve.getType();
                    List<String> allTypes = curve.getAllTypes();

                    // Check for B-spline and ellipse curves
                    boolean isBSpline = "B_SPLINE_CURVE_WITH_KNOTS".equals(cType) || allTypes.contains("B_SPLINE_CURVE_WITH_KNOTS");
                    boolean isEllipse = "ELLIPSE".equals(cType);

                    if (isBSpline || isEllipse) {
                        STEPImportLogger.log("shellHasSplineOrEllipseEdges",
                                "detected complex curve %s (%s) on face %s",
                                curve.getId(), cType, faceEntity.getId());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only planar faces count. A face with more than one bound has at least one inner loop besides
     * its outer loop.
     */
    private static boolean shellHasPlanarFaceWithInnerLoops(STEPEntity shellEntity, Map<String, STEPEntity> entities) {
        List<Object> faceRefs = shellEntity.getListParameter(1);
        if (faceRefs == null) {
            return false;
        }

        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) {
                continue;
            }
            STEPEntity faceEntity = entities.get((String) faceRefObj);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) {
                continue;
            }

            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity == null || !"PLANE".equals(surfaceEntity.getType())) {
                continue;
            }

            List<Object> boundRefs = faceEntity.getListParameter(1);
            if (boundRefs != null && boundRefs.size() > 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts a surface of revolution as toroidal only when its swept curve is a CIRCLE. Any one
     * such face marks the whole shell.
     */
    private static boolean shellIsToroidal(STEPEntity shellEntity, Map<String, STEPEntity> entities) {
        List<Object> faceRefs = shellEntity.getListParameter(1);
        if (faceRefs == null) return false;

        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;
            STEPEntity faceEntity = entities.get((String) faceRefObj);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;

            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity == null) continue;

            String st = surfaceEntity.getType();
            if ("TOROIDAL_SURFACE".equals(st) || "DEGENERATE_TOROIDAL_SURFACE".equals(st)) {
                return true;
            }
            if ("SURFACE_OF_REVOLUTION".equals(st)) {
                // swept_curve at param index 1
                Object curveRefObj = surfaceEntity.getParameter(1);
                if (curveRefObj instanceof String) {
                    STEPEntity curveEnt = entities.get((String) curveRefObj);
                    if (curveEnt != null && "CIRCLE".equals(curveEnt.getType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * ADVANCED_FACE parameters are (name, bounds, face_geometry, same_sense), so the surface is at
     * index 2.
     */
    private static STEPEntity getSurfaceEntity(STEPEntity faceEntity, Map<String, STEPEntity> entities) {
        // Ensure we're working with an ADVANCED_FACE
        if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) {
            return null;
        }
        
        Object surfaceRefObj = faceEntity.getParameter(2);
        if (!(surfaceRefObj instanceof String)) return null;
        String surfaceRef = (String) surfaceRefObj;
        STEPEntity surfaceEntity = entities.get(surfaceRef);
        
        if (surfaceEntity == null) {
            return null;
        }
        
        String surfaceType = surfaceEntity.getType();
        List<String> allTypes = surfaceEntity.getAllTypes();
        
        // Check if this surface type is supported or expected
        boolean isValidSurface = isElementarySurface(surfaceType) ||
                                isBSplineSurface(allTypes) ||
                                isSweptSurface(surfaceType, allTypes) ||
                                isBoundedSurface(surfaceType, allTypes) ||
                                isOffsetSurface(allTypes) ||
                                isCompositeSurface(surfaceType);
        
        // An unrecognised surface type is still returned. The classification below only decides
        // whether a warning is printed.
        if (!isValidSurface) {
            System.err.println("Warning: ADVANCED_FACE contains non-standard surface type: " + surfaceType);
        }
        
        return surfaceEntity;
    }
    
    // === SURFACE TYPE HELPER METHODS ===
    
    private static boolean isElementarySurface(String type) {
        return "PLANE".equals(type) || 
               "CYLINDRICAL_SURFACE".equals(type) || 
               "CONICAL_SURFACE".equals(type) || 
               "SPHERICAL_SURFACE".equals(type) || 
               "TOROIDAL_SURFACE".equals(type) ||
               "DEGENERATE_TOROIDAL_SURFACE".equals(type);
    }
    
    private static boolean isBSplineSurface(List<String> types) {
        return types.contains("B_SPLINE_SURFACE_WITH_KNOTS") ||
               types.contains("RATIONAL_B_SPLINE_SURFACE") ||
               types.contains("B_SPLINE_SURFACE");
    }
    
    private static boolean isSweptSurface(String type, List<String> types) {
        return "SURFACE_OF_LINEAR_EXTRUSION".equals(type) ||
               "SURFACE_OF_REVOLUTION".equals(type) ||
               types.contains("SWEPT_SURFACE");
    }
    
    private static boolean isBoundedSurface(String type, List<String> types) {
        return types.contains("RECTANGULAR_TRIMMED_SURFACE") ||
               types.contains("CURVE_BOUNDED_SURFACE") ||
               types.contains("BOUNDED_SURFACE");
    }
    
    private static boolean isOffsetSurface(List<String> types) {
        return types.contains("OFFSET_SURFACE");
    }
    
    private static boolean isCompositeSurface(String type) {
        return "RECTANGULAR_COMPOSITE_SURFACE".equals(type);
    }
}
