/*
 * Builds a triangle mesh object from a STEP tessellated shell entity and the map of all parsed
 * entities keyed by id. createObjectFromTessellatedShell takes the shared coordinate list from the
 * shell's first face only, resolves every face's triangles, strips or fans against it as 0-based
 * index triples, and appends one colour per triple to a parallel list. Colours come from a chain
 * of private lookups: a STYLED_ITEM pointing at the face, then a style assignment, a surface
 * style, a fill-area colour and finally a COLOUR_RGB entity. After the vertices are moved into the
 * given coordinate system, an optional face cap thins the index and colour lists together, so both
 * must stay the same length and order until the mesh is built.
 */
package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TessellatedShapeImporter {
    
    private TessellatedShapeImporter() {
        // Utility class with only static methods - prevent instantiation
    }

    /**
     * Returns null if the sampled face list is null or empty, the first reference is not a String
     * naming an entity whose type contains TRIANGULATED_FACE, that face's parameter 1 does not
     * name a COORDINATES_LIST, or no vertices or triangles result. Otherwise it returns a
     * TriangleMesh wrapped in an ObjectInfo with an identity coordinate system.
     */
    public static ObjectInfo createObjectFromTessellatedShell(STEPEntity shellEntity, Map<String, STEPEntity> entities, 
            CoordinateSystem coords, String name) {
        
        List<Vec3> vertices = new ArrayList<>();
        List<int[]> faceIndices = new ArrayList<>();
        List<RGBColor> faceColors = new ArrayList<>();
        
        // Get face references from the shell
        List<Object> faceRefs = shellEntity.getListParameter(1);

        // Optionally sample face references for reduced-detail imports
        faceRefs = STEPImporter.sampleListForReducedImport(faceRefs);

        // The check runs on the sampled list, so a null or empty result from sampling also ends
        // the import here.
        if (faceRefs == null || faceRefs.isEmpty()) {
            return null;
        }
        
        // Get the first face to access the coordinates list
        Object firstFaceRefObj = faceRefs.get(0);
        if (!(firstFaceRefObj instanceof String)) {
            return null;
        }
        String firstFaceRef = (String) firstFaceRefObj;

        STEPEntity firstFaceEntity = entities.get(firstFaceRef);

        // The contains test also accepts COMPLEX_TRIANGULATED_FACE, whose parameter 1 is read as
        // the coordinate list in the same way.
        if (firstFaceEntity == null || !firstFaceEntity.getType().contains("TRIANGULATED_FACE")) {
            return null;
        }
        
        // Get coordinates from the first face
        Object coordListRefObj = firstFaceEntity.getParameter(1);
        if (!(coordListRefObj instanceof String)) {
            return null;
        }
        String coordListRef = (String) coordListRefObj;

        STEPEntity coordListEntity = entities.get(coordListRef);

        if (coordListEntity == null || !coordListEntity.getType().equals("COORDINATES_LIST")) {
            return null;
        }
        
        // Get coordinate array
        List<Object> coordinates = coordListEntity.getListParameter(2);
        if (coordinates == null) {
            return null;
        }
        
        // Convert coordinates to vertices
        for (Object coordObj : coordinates) {
            // Entries that are not three-value lists are skipped without adding a vertex.
            if (coordObj instanceof List) {
                List<Object> coordValues = (List<Object>) coordObj;

                if (coordValues.size() == 3) {
                    // Each component must be a String holding a number; otherwise a
                    // ClassCastException or NumberFormatException propagates out of this method.
                    double x = Double.parseDouble((String) coordValues.get(0));
                    double y = Double.parseDouble((String) coordValues.get(1));
                    double z = Double.parseDouble((String) coordValues.get(2));

                    // Convert to Vec3 - this needs to be transformed by the coordinate system
                    Vec3 vertex = new Vec3(x, y, z);
                    vertices.add(vertex);
                }
            }
        }
        
        // Process each face
        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) {
                continue;
            }
            String faceRef = (String) faceRefObj;

            STEPEntity faceEntity = entities.get(faceRef);
            
            if (faceEntity == null) {
                continue;
            }
            
            // Try to extract color information
            RGBColor faceColor = extractFaceColor(faceEntity, entities);
            
            // Faces of any type other than the two matched below add no triangles, although a
            // colour lookup has already been run for them.
            if (faceEntity.getType().equals("TRIANGULATED_FACE")) {
                // Get triangle indices (1-based in STEP, convert to 0-based)
                List<Object> triangleIndicesList = faceEntity.getListParameter(6);
                // Triangle index lists are read from parameter 6 and may be sampled down before
                // use.
                triangleIndicesList = STEPImporter.sampleListForReducedImport(triangleIndicesList);
                if (triangleIndicesList != null && !triangleIndicesList.isEmpty()) {
                    for (Object triObj : triangleIndicesList) {
                        if (triObj instanceof List) {
                            List<Object> indices = (List<Object>) triObj;

                            if (indices.size() == 3) {
                                // STEP indices start at 1, so the triple "1","2","3" becomes
                                // {0,1,2}; the indices are not checked against the vertex count.
                                int v1 = Integer.parseInt((String) indices.get(0)) - 1;
                                int v2 = Integer.parseInt((String) indices.get(1)) - 1;
                                int v3 = Integer.parseInt((String) indices.get(2)) - 1;

                                faceIndices.add(new int[]{v1, v2, v3});
                                // A triangle whose face has no style colour gets a neutral grey of
                                // 0.8 per channel; adding one colour per triangle keeps faceColors
                                // aligned with faceIndices.
                                faceColors.add(faceColor != null ? faceColor : new RGBColor(0.8f, 0.8f, 0.8f));
                            }
                        }
                    }
                }
            } else if (faceEntity.getType().equals("COMPLEX_TRIANGULATED_FACE")) {
                // Process triangle strips
                List<Object> triangleStripList = faceEntity.getListParameter(6);
                // Strips come from parameter 6 and fans from parameter 7; both are sampled
                // independently and can together add triangles for one face.
                triangleStripList = STEPImporter.sampleListForReducedImport(triangleStripList);
                if (triangleStripList != null && !triangleStripList.isEmpty()) {
                    processTriangleStrips(triangleStripList, faceIndices, faceColor, faceColors);
                }
                
                // Process triangle fans  
                List<Object> triangleFanList = faceEntity.getListParameter(7);
                triangleFanList = STEPImporter.sampleListForReducedImport(triangleFanList);
                if (triangleFanList != null && !triangleFanList.isEmpty()) {
                    processTriangleFans(triangleFanList, faceIndices, faceColor, faceColors);
                }
            }
        }
        
        // Apply coordinate system transformation if provided
        if (coords != null) {
            // Vertices are changed in place through set, so the list entries themselves hold
            // world-space positions afterwards.
            for (Vec3 vertex : vertices) {
                vertex.set(coords.fromLocal().times(vertex));
            }
        }
        
        // This check runs after the transform, and only an empty vertex list or an empty triangle
        // list causes a null result.
        if (vertices.isEmpty() || faceIndices.isEmpty()) {
            return null;
        }

        // Enforce import-level cap if requested
        applyImportFaceCap(faceIndices, faceColors);
        
        // Convert to arrays
        Vec3[] vertexArray = vertices.toArray(new Vec3[0]);
        // The cap has already shortened faceIndices if it applied, so the arrays reflect the
        // reduced triangle set.
        int[][] faceArray = faceIndices.toArray(new int[0][]);
        
        // Create TriangleMesh
        TriangleMesh mesh = new TriangleMesh(vertexArray, faceArray);
        // The mesh takes the shell entity's own name, while the name argument goes to the
        // ObjectInfo.
        mesh.name = shellEntity.getName();
        
        // Apply face colors
        for (int ind = 0; ind < mesh.getFaceCount(); ind++) {
            // Colours are indexed by mesh face number, which lines up with faceColors as long as
            // the mesh keeps the given face order.
            mesh.getFaces()[ind].setFaceColor(faceColors.get(ind));
        }
        
        // The placement is already applied to the vertices, so the object keeps identity coordinates.
        ObjectInfo info = new ObjectInfo(mesh, new CoordinateSystem(), name);
        return info;
    }

    /**
     * Does nothing unless reduced-detail import is on, the configured maximum is positive and the
     * face count exceeds it.
     */
    private static void applyImportFaceCap(List<int[]> faceIndices, List<RGBColor> faceColors) {
        // Only apply cap if requested
        if (!STEPImporter.shouldReduceDetailDuringImport()) return;
        int maxFaces = STEPImporter.getMaxFacesPerImportedMesh();
        if (maxFaces <= 0) return;
        if (faceIndices.size() <= maxFaces) return;

        // Simple uniform decimation: pick every nth face
        List<int[]> reducedFaces = new ArrayList<>(maxFaces);
        List<RGBColor> reducedColors = new ArrayList<>(maxFaces);
        // With 1000 faces and a cap of 300 the step is about 3.333, so picks are faces 0, 3, 6 and
        // so on up to floor(299 * 3.333) = 996.
        double step = (double) faceIndices.size() / (double) maxFaces;
        for (int i = 0; i < maxFaces; i++) {
            // The min keeps floating-point rounding from ever producing an index equal to the list
            // size.
            int srcIndex = (int) Math.min(Math.floor(i * step), faceIndices.size() - 1);
            reducedFaces.add(faceIndices.get(srcIndex));
            // Colours are taken at the same source index so each kept face keeps its own colour.
            if (srcIndex < faceColors.size()) {
                reducedColors.add(faceColors.get(srcIndex));
            }
        }

        // The caller's lists are cleared and refilled rather than replaced, because the caller
        // keeps using those same list objects.
        faceIndices.clear();
        faceIndices.addAll(reducedFaces);
        faceColors.clear();
        faceColors.addAll(reducedColors);
    }
    
    /**
     * A strip of n indices yields n - 2 triangles, each sharing an edge with the previous one.
     */
    private static void processTriangleStrips(List<Object> triangleStripList, List<int[]> faceIndices, 
                                            RGBColor faceColor, List<RGBColor> faceColors) {
        for (Object stripObj : triangleStripList) {
            if (stripObj instanceof List) {
                List<Object> stripIndicesObj = (List<Object>) stripObj;
                List<Integer> stripIndices = new ArrayList<>();
                
                for (Object indexObj : stripIndicesObj) {
                    // Indices must be numeric Strings; anything else throws rather than being
                    // skipped.
                    int index = Integer.parseInt((String) indexObj) - 1; // Convert to 0-based
                    stripIndices.add(index);
                }
                
                // Convert triangle strip to individual triangles
                for (int i = 0; i < stripIndices.size() - 2; i++) {
                    // For strips shorter than three indices the loop bound is zero or negative, so
                    // no triangles are added.
                    int v1 = stripIndices.get(i);
                    int v2 = stripIndices.get(i + 1);  
                    int v3 = stripIndices.get(i + 2);
                    
                    // Alternate winding order for proper face orientation
                    if (i % 2 == 0) {
                        // For the strip 1,2,3,4 (0-based 0,1,2,3) this gives {0,1,2} and then
                        // {1,3,2}; swapping the last two vertices on odd steps keeps all triangles
                        // facing the same way.
                        faceIndices.add(new int[]{v1, v2, v3});
                    } else {
                        faceIndices.add(new int[]{v1, v3, v2});
                    }
                    
                    faceColors.add(faceColor != null ? faceColor : new RGBColor(0.8f, 0.8f, 0.8f));
                }
            }
        }
    }
    
    /**
     * A fan of n indices yields n - 2 triangles that all share the first vertex.
     */
    private static void processTriangleFans(List<Object> triangleFanList, List<int[]> faceIndices, 
                                          RGBColor faceColor, List<RGBColor> faceColors) {
        for (Object fanObj : triangleFanList) {
            if (fanObj instanceof List) {
                List<Object> fanIndicesObj = (List<Object>) fanObj;
                List<Integer> fanIndices = new ArrayList<>();
                
                for (Object indexObj : fanIndicesObj) {
                    int index = Integer.parseInt((String) indexObj) - 1; // Convert to 0-based
                    fanIndices.add(index);
                }
                
                // Fans of fewer than three indices are skipped because they form no triangle.
                if (fanIndices.size() < 3) {
                    continue;
                }
                
                // Convert triangle fan to individual triangles
                int firstIndex = fanIndices.get(0);
                for (int i = 1; i < fanIndices.size() - 1; i++) {
                    int v1 = firstIndex;
                    int v2 = fanIndices.get(i);
                    // For the fan 1,2,3,4 (0-based 0,1,2,3) this gives {0,1,2} and then {0,2,3}.
                    int v3 = fanIndices.get(i + 1);
                    
                    faceIndices.add(new int[]{v1, v2, v3});
                    faceColors.add(faceColor != null ? faceColor : new RGBColor(0.8f, 0.8f, 0.8f));
                }
            }
        }
    }

    /**
     * Scans every entity for each face, so the cost grows with faces times entities; the first
     * STYLED_ITEM whose parameter 2 equals the face id wins, in the map's iteration order.
     */
    private static RGBColor extractFaceColor(STEPEntity faceEntity, Map<String, STEPEntity> entities) {
        // Look for STYLED_ITEM that references this face
        for (STEPEntity entity : entities.values()) {
            if (entity.getType().equals("STYLED_ITEM")) {
                // Check if this styled item references our face
                // The item reference is typically the 3rd parameter in our parsed structure
                Object itemRefObj = entity.getParameter(2);
                if (itemRefObj instanceof String) {
                    String itemRef = (String) itemRefObj;

                    if (itemRef.equals(faceEntity.getId())) {
                        return extractColorFromStyledItem(entity, entities);
                    }
                }
            }
        }
        return null; // No color found
    }

    /**
     * Tries each style reference in turn and returns the first colour found, or null if none
     * yields one.
     */
    private static RGBColor extractColorFromStyledItem(STEPEntity styledItem, Map<String, STEPEntity> entities) {
        List<Object> styleRefs = getStyleReferences(styledItem);
        
        for (Object styleRef : styleRefs) {
            RGBColor color = processStyleReference(styleRef, entities);
            if (color != null) {
                return color;
            }
        }
        
        return null;
    }

    private static List<Object> getStyleReferences(STEPEntity styledItem) {
        Object stylesObj = styledItem.getParameter(1);
        // A single non-list value is wrapped as a one-element list, possibly holding null, which
        // processStyleReference then rejects.
        return (stylesObj instanceof List) ? (List<Object>) stylesObj : Collections.singletonList(stylesObj);
    }

    /**
     * Only String references to PRESENTATION_STYLE_ASSIGNMENT entities are followed; anything else
     * gives null.
     */
    private static RGBColor processStyleReference(Object styleRefObj, Map<String, STEPEntity> entities) {
        if (!(styleRefObj instanceof String)) {
            return null;
        }
        
        STEPEntity styleEntity = entities.get((String) styleRefObj);
        if (!isValidStyleAssignment(styleEntity)) {
            return null;
        }
        
        return processSurfaceStyles(styleEntity, entities);
    }

    private static boolean isValidStyleAssignment(STEPEntity styleEntity) {
        return styleEntity != null && styleEntity.getType().equals("PRESENTATION_STYLE_ASSIGNMENT");
    }

    /**
     * Returns the first colour found among the assignment's surface style references, skipping
     * non-String entries.
     */
    private static RGBColor processSurfaceStyles(STEPEntity styleEntity, Map<String, STEPEntity> entities) {
        List<Object> surfaceStyleRefs = getSurfaceStyleReferences(styleEntity);
        
        for (Object surfaceStyleRef : surfaceStyleRefs) {
            if (!(surfaceStyleRef instanceof String)) {
                continue;
            }
            
            STEPEntity surfaceStyleEntity = entities.get((String) surfaceStyleRef);
            
            RGBColor color = processColorFromSurfaceStyle(surfaceStyleEntity, entities);
            if (color != null) {
                return color;
            }
        }
        
        return null;
    }

    private static List<Object> getSurfaceStyleReferences(STEPEntity styleEntity) {
        // The surface style references sit in parameter 0 of the style assignment and are wrapped
        // like the styles list when not a list.
        Object surfaceStylesObj = styleEntity.getParameter(0);
        return (surfaceStylesObj instanceof List) ? (List<Object>) surfaceStylesObj : Collections.singletonList(surfaceStylesObj);
    }

    private static RGBColor processColorFromSurfaceStyle(STEPEntity surfaceStyleEntity, Map<String, STEPEntity> entities) {
        if (surfaceStyleEntity == null) {
            return null;
        }
        
        // The search through the surface style for a fill-area colour reference is done by
        // TextureMaterialImporter.
        String colorStyleRef = TextureMaterialImporter.findFillAreaStyleColour(surfaceStyleEntity, entities);
        if (colorStyleRef == null) {
            return null;
        }
        
        STEPEntity colorStyleEntity = entities.get(colorStyleRef);
        return extractRGBFromColorStyle(colorStyleEntity, entities);
    }

    private static RGBColor extractRGBFromColorStyle(STEPEntity colorStyleEntity, Map<String, STEPEntity> entities) {
        if (colorStyleEntity == null) {
            return null;
        }
        
        // Parameter 1 of the colour style entity must name the colour entity; any other value ends
        // the lookup with null.
        Object colorRefObj = colorStyleEntity.getParameter(1);
        if (!(colorRefObj instanceof String)) {
            return null;
        }
        
        STEPEntity colorEntity = entities.get((String) colorRefObj);
        return extractRGBValues(colorEntity);
    }

    private static RGBColor extractRGBValues(STEPEntity colorEntity) {
        // Only COLOUR_RGB is read, taking its parameters 1 to 3 as red, green and blue; other
        // colour types give null and fall back to grey.
        if (colorEntity != null && colorEntity.getType().equals("COLOUR_RGB")) {
            float r = Float.parseFloat((String) colorEntity.getParameter(1));
            float g = Float.parseFloat((String) colorEntity.getParameter(2));
            float b = Float.parseFloat((String) colorEntity.getParameter(3));
            return new RGBColor(r, g, b);
        }
        return null;
    }
}
