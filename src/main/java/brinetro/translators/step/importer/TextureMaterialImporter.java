/*
 * Turns STEP presentation styles into UniformTexture materials on imported objects, with
 * applyMaterialProperties as the entry point. It takes a shape entity id and the parsed entity map
 * keyed by id. It first tries per-face materials: getFaceMaterials walks shells down to faces and
 * resolves each face's STYLED_ITEM through findStyledItem and extractMaterialInfo. Failing that,
 * it uses a style found from the shape itself, or, for a TriangleMesh, a colour gathered from its
 * faces. Style resolution recurses on entity type from SURFACE_STYLE_USAGE down to COLOUR_RGB,
 * reading fixed parameter positions. All methods are static and keep nothing between calls, so the
 * Scene and the ObjectInfo are the only things changed.
 */
package brinetro.translators.step.importer;

import brinetro.Scene;
import brinetro.math.RGBColor;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.texture.TextureMapping;
import brinetro.texture.UniformTexture;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TextureMaterialImporter {

    /**
     * Inner class to hold STEP material information
     */
    private static class STEPMaterialInfo {
        /**
         * Colour read from the COLOUR_RGB reached through the style chain;
         * extractColorFromStyledItem returns only this field.
         */
        public RGBColor diffuseColor;
        public RGBColor specularColor;
        /**
         * Fraction read from SURFACE_STYLE_RENDERING parameter 2; applyMaterialProperties turns
         * 0.25 into a transparent colour of 0.75 on each channel.
         */
        public float transparency;
        /**
         * Specular exponent read from parameter 8 of a rendering style; it drives both specularity
         * and roughness of the texture.
         */
        public float shininess;
        /**
         * Id of the colour entity, not of the style, so textures are named after the colour they
         * use.
         */
        public String entityId;
        public STEPEntity sourceEntity;

        /**
         * Starts with black specular, zero transparency and zero shininess; only the rendering
         * path overwrites them, so a fill-area colour yields a matte, opaque material.
         */
        public STEPMaterialInfo(RGBColor diffuseColor, String entityId, STEPEntity sourceEntity) {
            this.diffuseColor = diffuseColor;
            this.specularColor = new RGBColor(0.0f, 0.0f, 0.0f);
            this.transparency = 0.0f;
            this.shininess = 0.0f;
            this.entityId = entityId;
            this.sourceEntity = sourceEntity;
        }
    }

    /**
     * Apply material properties to an object
     */
    public static void applyMaterialProperties(ObjectInfo info, String shapeEntityId,
            Map<String, STEPEntity> entities, Scene theScene) {
        // Unknown ids end the call with the object's texture untouched.
        STEPEntity shapeEntity = entities.get(shapeEntityId);
        if (shapeEntity == null) {
            return;
        }

        // Try to get materials for individual faces first
        Map<String, STEPMaterialInfo> faceMaterials = getFaceMaterials(shapeEntity, entities);

        // Keys are face entity ids. A non-empty map ends the call after applyFaceMaterials, so the
        // whole-shape style below is read only when no face carries a resolvable style.
        if (!faceMaterials.isEmpty()) {
            // Apply per-face materials if we have them
            applyFaceMaterials(info, faceMaterials, theScene);
            return;
        }

        // Fall back to a style for the whole shape
        String styledItemRef = findStyledItem(shapeEntityId, entities);

        // If no direct style found but we have a TriangleMesh, try surface colors
        if (styledItemRef == null && info.getObject() instanceof TriangleMesh) {
            // Collects one colour per ADVANCED_FACE reachable from the shape, each found by its
            // own styled-item search.
            Map<String, RGBColor> faceColors = findFaceColors(shapeEntity, entities);
            if (!faceColors.isEmpty()) {
                // Just take the first color found
                RGBColor color = faceColors.values().iterator().next();
                // Goes through applyUniformColor, so the texture is shared with other objects of
                // the same colour. faceColors is a HashMap, so with several colours the one used
                // does not follow face order.
                applyUniformColor(info, color, theScene);
                return;
            }
        }

        // Without a style and without a usable face colour, the object keeps its existing texture.
        if (styledItemRef == null) {
            return;
        }

        // Extract material properties from the style
        STEPMaterialInfo materialInfo = extractMaterialInfo(styledItemRef, entities);
        // Null when the styled item's style list is not a List, or when no entry resolves to a
        // COLOUR_RGB-based style.
        if (materialInfo != null) {
            // Create a uniform texture with specified properties
            UniformTexture texture = new UniformTexture();
            texture.diffuseColor = materialInfo.diffuseColor;
            texture.specularColor = materialInfo.specularColor;
            // Transparency t maps to grey 1 - t on every channel; t = 0.25 gives (0.75, 0.75,
            // 0.75), and t = 0 gives white.
            texture.transparentColor = new RGBColor(
                    1.0f - materialInfo.transparency,
                    1.0f - materialInfo.transparency,
                    1.0f - materialInfo.transparency);
            texture.shininess = materialInfo.shininess;
            // Any positive exponent turns full specularity on; beyond this, the exponent's size
            // affects only roughness and the shininess field.
            texture.specularity = materialInfo.shininess > 0.0f ? 1.0f : 0.0f;
            // Roughness falls linearly with the exponent over 0..100: shininess 30 gives 0.7, and
            // shininess 0 gives 1.0.
            texture.roughness = 1.0f - (materialInfo.shininess / 100.0f);
            // Named after the colour entity id. Unlike applyUniformColor, no search for an
            // existing texture is made, so each call adds a new one to the scene.
            texture.setName("Material_" + materialInfo.entityId);

            // Add texture to scene
            theScene.addTexture(texture);

            // Get the appropriate mapping for this object type and set it up
            TextureMapping mapping = texture.getDefaultMapping(info.getObject());
            // The mapping is asked of the texture for the object's actual geometry, then texture
            // and mapping are set together.
            info.setTexture(texture, mapping);
        }
    }

    /**
     * Apply a uniform color to an object
     */
    public static void applyUniformColor(ObjectInfo info, RGBColor color, Scene scene) {
        // Create a uniform texture with the specified color
        UniformTexture texture = new UniformTexture();
        texture.diffuseColor = color;
        // Fixed low specular and high roughness give a matte look whatever the source; the white
        // transparent colour matches what applyMaterialProperties produces for zero transparency.
        texture.specularColor = new RGBColor(0.1f, 0.1f, 0.1f);
        texture.transparentColor = new RGBColor(1.0f, 1.0f, 1.0f);
        texture.shininess = 0.2f;
        texture.specularity = 0.1f;
        texture.roughness = 0.8f;
        // The name encodes the three components and is the key the loop below uses to share one
        // texture among all objects with an equal colour.
        texture.setName("Color_" + color.getRed() + "_" + color.getGreen() + "_" + color.getBlue());

        // Check if we already have an identical texture
        boolean found = false;
        // Linear scan over the scene's textures by name; the first match replaces the new texture,
        // which is then dropped without being added.
        for (int i = 0; i < scene.getNumTextures(); i++) {
            if (scene.getTexture(i).getName().equals(texture.getName())) {
                texture = (UniformTexture) scene.getTexture(i);
                found = true;
                break;
            }
        }

        // Only a name not yet in the scene is added, so repeated calls keep one texture per
        // distinct colour name.
        if (!found) {
            // Add texture to scene
            scene.addTexture(texture);
        }

        // Get the appropriate mapping for this object type and set it up
        TextureMapping mapping = texture.getDefaultMapping(info.getObject());
        info.setTexture(texture, mapping);
    }

    /**
     * Find color information in a STEP entity
     */
    private static Map<String, RGBColor> findFaceColors(STEPEntity shapeEntity, Map<String, STEPEntity> entities) {
        // Maps face id to its colour; faces with no styled item or no resolvable colour are left
        // out, so the map can be empty.
        Map<String, RGBColor> faceColors = new HashMap<>();

        // Look for faces in the shape
        Set<String> faceRefs = new HashSet<>();
        // A fresh visited set per call keeps shared sub-entities from being walked twice and stops
        // reference cycles.
        collectFaceReferences(shapeEntity, entities, faceRefs, new HashSet<>());

        // For each face, look for color information
        for (String faceRef : faceRefs) {
            // Each face gets its own findStyledItem search, which may match a STYLED_ITEM on the
            // face or on anything the face refers to.
            String styledItemRef = findStyledItem(faceRef, entities);
            if (styledItemRef != null) {
                // Try to extract RGB color
                RGBColor color = extractColorFromStyledItem(entities.get(styledItemRef), entities);
                if (color != null) {
                    faceColors.put(faceRef, color);
                }
            }
        }

        return faceColors;
    }

    /**
     * Recursively collect face references from a STEP entity
     */
    private static void collectFaceReferences(STEPEntity entity, Map<String, STEPEntity> entities,
            Set<String> faceRefs, Set<String> visited) {
        // Null covers references with no entity in the map; the visited check stops cycles and
        // repeated subgraphs.
        if (entity == null || visited.contains(entity.getId())) {
            return;
        }

        visited.add(entity.getId());

        // An ADVANCED_FACE is a leaf: it is recorded, and its own references such as bounds and
        // surface are not followed.
        if ("ADVANCED_FACE".equals(entity.getType())) {
            faceRefs.add(entity.getId());
            return;
        }

        // Recursively check parameters for face references
        for (Object param : entity.getParameters()) {
            // Only strings starting with '#' count as references, so names and enumeration values
            // are skipped.
            if (param instanceof String && ((String) param).startsWith("#")) {
                String refId = (String) param;
                STEPEntity refEntity = entities.get(refId);
                collectFaceReferences(refEntity, entities, faceRefs, visited);
            } else if (param instanceof List) {
                // Lists are searched one level deep; strings inside nested lists are not followed.
                for (Object item : (List<?>) param) {
                    if (item instanceof String && ((String) item).startsWith("#")) {
                        String refId = (String) item;
                        STEPEntity refEntity = entities.get(refId);
                        collectFaceReferences(refEntity, entities, faceRefs, visited);
                    }
                }
            }
        }
    }

    /**
     * Find the FILL_AREA_STYLE_COLOUR entity
     */
    public static String findFillAreaStyleColour(STEPEntity surfaceStyleEntity, Map<String, STEPEntity> entities) {
        // SURFACE_STYLE_USAGE(.BOTH.,#7163);
        if (surfaceStyleEntity.getType().equals("SURFACE_STYLE_USAGE")) {
            // Follow the side style reference (parameter 1)
            Object sideStyleRefObj = surfaceStyleEntity.getParameter(1);
            // SURFACE_STYLE_USAGE parameter 1 is the side style; a non-string value there ends the
            // search with null.
            if (sideStyleRefObj instanceof String) {
                String sideStyleRef = (String) sideStyleRefObj;
                STEPEntity sideStyleEntity = entities.get(sideStyleRef);

                if (sideStyleEntity != null) {
                    // SURFACE_SIDE_STYLE('',(#7164));
                    return findFillAreaStyleColour(sideStyleEntity, entities);
                }
            }
        }
        // SURFACE_SIDE_STYLE('',(#6812));
        else if (surfaceStyleEntity.getType().equals("SURFACE_SIDE_STYLE")) {
            // The side style's parameter 1 may be a list or a single reference; a single value is
            // wrapped so both forms go through one loop.
            Object stylesObj = surfaceStyleEntity.getParameter(1);
            List<Object> styleRefs;
            if (stylesObj instanceof List) {
                styleRefs = (List<Object>) stylesObj;
            } else {
                styleRefs = Collections.singletonList(stylesObj);
            }
            for (Object styleRefObj : styleRefs) {
                if (styleRefObj instanceof String) {
                    String styleRef = (String) styleRefObj;
                    STEPEntity styleEntity = entities.get(styleRef);
                    if (styleEntity != null) {
                        // Returns whatever the first child present in the map yields, null
                        // included, so later children are not tried.
                        return findFillAreaStyleColour(styleEntity, entities);
                    }
                }
            }
        }
        // SURFACE_STYLE_FILL_AREA(#2323);
        else if (surfaceStyleEntity.getType().equals("SURFACE_STYLE_FILL_AREA")) {
            // Parameter 0 is the fill area style; its parameter 1 lists the fill styles, and only
            // a FILL_AREA_STYLE_COLOUR among them is accepted.
            Object fillAreaStyleRefObj = surfaceStyleEntity.getParameter(0);
            if (fillAreaStyleRefObj instanceof String) {
                String fillAreaStyleRef = (String) fillAreaStyleRefObj;
                STEPEntity fillAreaStyleEntity = entities.get(fillAreaStyleRef);
                if (fillAreaStyleEntity != null) {
                    // Get parameters
                    Object stylesObj = fillAreaStyleEntity.getParameter(1);
                    List<Object> styleRefs;
                    if (stylesObj instanceof List) {
                        styleRefs = (List<Object>) stylesObj;
                    } else {
                        styleRefs = Collections.singletonList(stylesObj);
                    }
                    for (Object styleRefObj : styleRefs) {
                        if (styleRefObj instanceof String) {
                            String styleRef = (String) styleRefObj;
                            STEPEntity styleEntity = entities.get(styleRef);
                            if (styleEntity != null) {
                                if (styleEntity.getType().equals("FILL_AREA_STYLE_COLOUR")) {
                                    // Returns the id of the FILL_AREA_STYLE_COLOUR itself, not of
                                    // its colour, after following USAGE, then SIDE_STYLE, then
                                    // FILL_AREA in that order.
                                    return styleEntity.getId();
                                }
                            }
                        }
                    }
                }
            }
        }
        // Any other type, missing reference or unmatched child gives null.
        return null;
    }

    /**
     * Placeholder for per-face materials; does nothing beyond the TriangleMesh check
     */
    private static void applyFaceMaterials(ObjectInfo info, Map<String, STEPMaterialInfo> faceMaterials,
            Scene theScene) {
        // Check if the object is a TriangleMesh (to handle face-specific materials)
        if (!(info.getObject() instanceof TriangleMesh)) {
            // For a TriangleMesh the method also returns without setting a texture, so when face
            // materials exist, applyMaterialProperties leaves the object's texture as it was.
            return;
        }
    }

    /**
     * Extract material information from a STEP styled item
     */
    private static STEPMaterialInfo extractMaterialInfo(String styledItemRef, Map<String, STEPEntity> entities) {
        STEPEntity styledItem = entities.get(styledItemRef);
        if (styledItem == null) {
            return null;
        }

        // STYLED_ITEM parameter 1 holds the styles; here it must be a List, whereas
        // extractColorFromStyledItem also accepts a single reference.
        Object styleRefObj = styledItem.getParameter(1);
        if (!(styleRefObj instanceof List)) {
            return null;
        }

        List<Object> styleRefs = (List<Object>) styleRefObj;
        // An empty style list gives null without any search.
        if (styleRefs.isEmpty()) {
            return null;
        }

        // Check if this style is a direct material style or a surface style
        // If it's SURFACE_STYLE_USAGE or SURFACE_SIDE_STYLE, look deeper
        for (Object styleRefObjItem : styleRefs) {
            if (!(styleRefObjItem instanceof String)) {
                continue;
            }
            String styleRef = (String) styleRefObjItem;
            STEPEntity style = entities.get(styleRef);
            if (style == null) {
                continue;
            }

            // The first style that resolves to material info wins; later styles in the list are
            // ignored.
            STEPMaterialInfo materialInfo = extractMaterialInfoFromStyle(style, entities);
            if (materialInfo != null) {
                return materialInfo;
            }
        }

        // If we found no usable material info, return null
        return null;
    }

    /**
     * Recurses down the presentation chain by entity type until a COLOUR_RGB-backed style is
     * reached, returning null for any other type. Example: SURFACE_STYLE_USAGE to
     * SURFACE_SIDE_STYLE to SURFACE_STYLE_FILL_AREA to FILL_AREA_STYLE_COLOUR to COLOUR_RGB yields
     * a matte material with that colour.
     */
    public static STEPMaterialInfo extractMaterialInfoFromStyle(STEPEntity styleEntity,
            Map<String, STEPEntity> entities) {
        String type = styleEntity.getType();

        if (type.equals("SURFACE_STYLE_USAGE")) {
            // Follow the side style reference (parameter 1)
            Object sideStyleRefObj = styleEntity.getParameter(1);
            if (sideStyleRefObj instanceof String) {
                String sideStyleRef = (String) sideStyleRefObj;
                STEPEntity sideStyleEntity = entities.get(sideStyleRef);

                if (sideStyleEntity != null) {
                    // The usage's side style is followed only when it is a single reference
                    // present in the map.
                    return extractMaterialInfoFromStyle(sideStyleEntity, entities);
                }
            }
        } else if (type.equals("SURFACE_SIDE_STYLE")) {
            Object stylesObj = styleEntity.getParameter(1);
            List<Object> styleRefs = stylesObj instanceof List ? (List<Object>) stylesObj
                    : Collections.singletonList(stylesObj);

            // Unlike findFillAreaStyleColour, a child that yields null does not stop the loop; the
            // next child is tried.
            for (Object styleRefObj : styleRefs) {
                if (styleRefObj instanceof String) {
                    String styleRef = (String) styleRefObj;
                    STEPEntity childStyleEntity = entities.get(styleRef);

                    if (childStyleEntity != null) {
                        STEPMaterialInfo materialInfo = extractMaterialInfoFromStyle(childStyleEntity, entities);
                        if (materialInfo != null) {
                            return materialInfo;
                        }
                    }
                }
            }
        } else if (type.equals("SURFACE_STYLE_FILL_AREA")) {
            // Extract color from fill area style
            Object fillAreaStyleRefObj = styleEntity.getParameter(0);
            if (fillAreaStyleRefObj instanceof String) {
                String fillAreaStyleRef = (String) fillAreaStyleRefObj;
                STEPEntity fillAreaStyleEntity = entities.get(fillAreaStyleRef);
                if (fillAreaStyleEntity != null) {
                    // Get parameters
                    Object stylesObj = fillAreaStyleEntity.getParameter(1);
                    List<Object> styleRefs;
                    if (stylesObj instanceof List) {
                        styleRefs = (List<Object>) stylesObj;
                    } else {
                        styleRefs = Collections.singletonList(stylesObj);
                    }
                    for (Object styleRefObjItem : styleRefs) {
                        if (styleRefObjItem instanceof String) {
                            String styleRef = (String) styleRefObjItem;
                            STEPEntity styleEntityChild = entities.get(styleRef);
                            if (styleEntityChild != null) {
                                if (styleEntityChild.getType().equals("FILL_AREA_STYLE_COLOUR")) {
                                    // The first FILL_AREA_STYLE_COLOUR or SURFACE_STYLE_RENDERING
                                    // child decides the result, even if it yields null; children
                                    // of other types are skipped.
                                    return extractMaterialInfoFromFillAreaStyleColour(styleEntityChild, entities);
                                } else if (styleEntityChild.getType().equals("SURFACE_STYLE_RENDERING")) {
                                    return extractMaterialInfoFromSurfaceStyleRendering(styleEntityChild, entities);
                                }
                            }
                        }
                    }
                }
            }
        } else if (type.equals("SURFACE_STYLE_RENDERING")) {
            // A rendering style can also be reached directly, as an entry of a side style.
            return extractMaterialInfoFromSurfaceStyleRendering(styleEntity, entities);
        }

        return null;
    }

    /**
     * Returns only the diffuse colour of the first style that resolves; specular, transparency and
     * shininess are dropped. Gives null for null input, a non-STYLED_ITEM, or when no style
     * resolves.
     */
    public static RGBColor extractColorFromStyledItem(STEPEntity styledItem, Map<String, STEPEntity> entities) {
        if (styledItem == null || !"STYLED_ITEM".equals(styledItem.getType())) {
            return null;
        }

        Object stylesObj = styledItem.getParameter(1);
        // A single reference is wrapped in a one-element list; a null parameter becomes a list
        // holding null, which the loop skips.
        List<Object> styleRefs = stylesObj instanceof List ? (List<Object>) stylesObj
                : Collections.singletonList(stylesObj);

        for (Object styleRef : styleRefs) {
            if (!(styleRef instanceof String))
                continue;

            STEPEntity styleEntity = entities.get((String) styleRef);
            if (styleEntity != null) {
                STEPMaterialInfo info = extractMaterialInfoFromStyle(styleEntity, entities);
                if (info != null && info.diffuseColor != null) {
                    return info.diffuseColor;
                }
            }
        }

        return null;
    }

    /**
     * Extract material information from a SURFACE_STYLE_RENDERING
     */
    private static STEPMaterialInfo extractMaterialInfoFromSurfaceStyleRendering(STEPEntity renderingEntity,
            Map<String, STEPEntity> entities) {
        // Parameters used from SURFACE_STYLE_RENDERING:
        // 1: colour reference
        // 2: transparency
        // 7: specular colour reference
        // 8: specular highlight reference

        // Get the surface colour reference (parameter 1)
        Object surfaceColourRefObj = renderingEntity.getParameter(1);

        // Parameter 1 must be a reference string; anything else gives null.
        if (!(surfaceColourRefObj instanceof String)) {
            return null;
        }

        String surfaceColourRef = (String) surfaceColourRefObj;
        STEPEntity surfaceColourEntity = entities.get(surfaceColourRef);

        if (surfaceColourEntity == null) {
            return null;
        }

        // Only COLOUR_RGB entities are handled
        RGBColor diffuseColor = null;

        // COLOUR_RGB parameter 0, the name, is skipped, and parameters 1 to 3 are read as red,
        // green and blue. These parses are unguarded, so a non-numeric component throws
        // NumberFormatException and a non-string one throws ClassCastException out of the import.
        if (surfaceColourEntity.getType().equals("COLOUR_RGB")) {
            float r = Float.parseFloat((String) surfaceColourEntity.getParameter(1)); // Parameter 1: red value
            float g = Float.parseFloat((String) surfaceColourEntity.getParameter(2)); // Parameter 2: green value
            float b = Float.parseFloat((String) surfaceColourEntity.getParameter(3)); // Parameter 3: blue value
            diffuseColor = new RGBColor(r, g, b);

            // Get transparency (parameter 2)
            float transparency = 0.0f;
            // Parameter 2 is read as a fraction; a missing, non-string or unparsable value leaves
            // 0, that is, opaque.
            Object transparencyObj = renderingEntity.getParameter(2);
            if (transparencyObj instanceof String) {
                try {
                    transparency = Float.parseFloat((String) transparencyObj);
                } catch (NumberFormatException e) {
                    transparency = 0.0f;
                }
            }

            // Get specular color if present (parameter 7)
            RGBColor specularColor = new RGBColor(0.0f, 0.0f, 0.0f);
            // The specular colour stays black unless parameter 7 refers to a COLOUR_RGB.
            Object specularColourRefObj = renderingEntity.getParameter(7);
            if (specularColourRefObj instanceof String) {
                STEPEntity specularColourEntity = entities.get((String) specularColourRefObj);
                if (specularColourEntity != null && specularColourEntity.getType().equals("COLOUR_RGB")) {
                    float sr = Float.parseFloat((String) specularColourEntity.getParameter(1));
                    float sg = Float.parseFloat((String) specularColourEntity.getParameter(2));
                    float sb = Float.parseFloat((String) specularColourEntity.getParameter(3));
                    specularColor = new RGBColor(sr, sg, sb);
                }
            }

            // Get shininess if present (parameter 8)
            float shininess = 0.0f;
            // SPECULAR_EXPONENT and PARAMETER_VALUE both give their parameter 0 as the exponent.
            // Any other type leaves shininess 0, which later means specularity 0 and roughness 1.
            Object specularHighlightObj = renderingEntity.getParameter(8);
            if (specularHighlightObj instanceof String) {
                STEPEntity specularHighlightEntity = entities.get((String) specularHighlightObj);
                if (specularHighlightEntity != null) {
                    String type = specularHighlightEntity.getType();
                    if (type.equals("SPECULAR_EXPONENT")) {
                        shininess = Float.parseFloat((String) specularHighlightEntity.getParameter(0));
                    } else if (type.equals("PARAMETER_VALUE")) {
                        shininess = Float.parseFloat((String) specularHighlightEntity.getParameter(0));
                    }
                }
            }

            // Create the material info
            STEPMaterialInfo materialInfo = new STEPMaterialInfo(diffuseColor, surfaceColourEntity.getId(),
                    surfaceColourEntity);
            // Keyed by the colour entity's id, so two renderings sharing one COLOUR_RGB produce
            // textures with the same name.
            materialInfo.transparency = transparency;
            materialInfo.specularColor = specularColor;
            materialInfo.shininess = shininess;

            return materialInfo;
        }

        // Any colour entity type other than COLOUR_RGB gives null.
        return null;
    }

    /**
     * Find a styled item entity that references an entity or one it refers to
     */
    private static String findStyledItem(String entityId, Map<String, STEPEntity> entities) {
        // The visited set is shared across the whole recursive search, so each id is examined at
        // most once per call.
        Set<String> visited = new HashSet<>();
        return findStyledItemRecursive(entityId, entities, visited);
    }

    private static String findStyledItemRecursive(String entityId, Map<String, STEPEntity> entities, Set<String> visited) {
        if (visited.contains(entityId)) {
            return null;
        }
        visited.add(entityId);

        // Find all STYLED_ITEMs and check if they reference our entity
        for (STEPEntity entity : entities.values()) {
            // STYLED_ITEM parameter 2 is the styled target; only an exact string match with the id
            // counts.
            if (entity.getType().equals("STYLED_ITEM")) {
                Object itemRefObj = entity.getParameter(2);

                if (itemRefObj instanceof String) {
                    String itemRef = (String) itemRefObj;

                    // Check if this style directly references our entity
                    if (itemRef.equals(entityId)) {
                        // A direct match on this id is preferred over anything reachable through
                        // its parameters.
                        return entity.getId();
                    }
                }
            }
        }

        // If not found, try the same search with related entities
        STEPEntity currentEntity = entities.get(entityId);
        // The search goes depth-first in parameter order, so the result is the first match on that
        // path, not necessarily the nearest one. Each visited id costs a full pass over all
        // entities.
        if (currentEntity != null) {
            for (int i = 0; i < currentEntity.getParameters().size(); i++) {
                Object param = currentEntity.getParameter(i);
                // Every string parameter is tried, not only '#' references; a string with no
                // entity in the map has no parameters to follow.
                if (param instanceof String) {
                    String refId = (String) param;
                    String result = findStyledItemRecursive(refId, entities, visited);
                    if (result != null) {
                        return result;
                    }
                } else if (param instanceof List) {
                    // Lists are searched one level deep, as in collectFaceReferences.
                    for (Object item : (List<?>) param) {
                        if (item instanceof String) {
                            String refId = (String) item;
                            String result = findStyledItemRecursive(refId, entities, visited);
                            if (result != null) {
                                return result;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Get material information for individual faces of a shape
     */
    private static Map<String, STEPMaterialInfo> getFaceMaterials(STEPEntity shapeEntity,
            Map<String, STEPEntity> entities) {
        // Maps face id to material; faces with no styled item or no resolvable material are
        // omitted.
        Map<String, STEPMaterialInfo> faceMaterials = new HashMap<>();

        // For MANIFOLD_SOLID_BREP, get the CLOSED_SHELL first
        List<String> faceRefs = new ArrayList<>();

        // Each supported shape type leads to a shell whose parameter 1 is the face list; any other
        // type leaves faceRefs empty, so the result is empty.
        if (shapeEntity.getType().equals("MANIFOLD_SOLID_BREP")) {
            // Parameter 1 is cast straight to String, so a non-string shell parameter throws
            // ClassCastException.
            String shellRef = (String) shapeEntity.getParameter(1);
            STEPEntity shellEntity = entities.get(shellRef);

            if (shellEntity != null && shellEntity.getType().equals("CLOSED_SHELL")) {
                List<Object> faceList = shellEntity.getListParameter(1);
                if (faceList != null) {
                    for (Object faceRefObj : faceList) {
                        if (faceRefObj instanceof String) {
                            faceRefs.add((String) faceRefObj);
                        }
                    }
                }
            }
        }
        // For ADVANCED_BREP_SHAPE_REPRESENTATION, first get the MANIFOLD_SOLID_BREP
        else if (shapeEntity.getType().equals("ADVANCED_BREP_SHAPE_REPRESENTATION")) {
            // This level only delegates: items that are MANIFOLD_SOLID_BREPs are processed
            // recursively and merged, and faceRefs stays empty here. A face id found under two
            // solids keeps the later solid's material.
            List<Object> items = shapeEntity.getListParameter(1);
            if (items != null) {
                for (Object itemRefObj : items) {
                    if (itemRefObj instanceof String) {
                        String itemRef = (String) itemRefObj;
                        STEPEntity itemEntity = entities.get(itemRef);

                        if (itemEntity != null && itemEntity.getType().equals("MANIFOLD_SOLID_BREP")) {
                            // Process face materials from this inner BREP
                            faceMaterials.putAll(getFaceMaterials(itemEntity, entities));
                        }
                    }
                }
            }
        } else if (shapeEntity.getType().equals("FACETED_BREP")) {
            String shellRef = (String) shapeEntity.getParameter(1);
            STEPEntity shellEntity = entities.get(shellRef);

            // A faceted solid may sit on an open or a closed shell, unlike MANIFOLD_SOLID_BREP,
            // which accepts only CLOSED_SHELL here.
            if (shellEntity != null && (shellEntity.getType().equals("CLOSED_SHELL") || shellEntity.getType().equals("OPEN_SHELL"))) {
                List<Object> faceList = shellEntity.getListParameter(1);
                if (faceList != null) {
                    for (Object faceRefObj : faceList) {
                        if (faceRefObj instanceof String) {
                            faceRefs.add((String) faceRefObj);
                        }
                    }
                }
            }
        } else if (shapeEntity.getType().equals("SHELL_BASED_SURFACE_MODEL")) {
            // A surface model lists several shells; faces from all of them are gathered into one
            // list.
            List<Object> shells = shapeEntity.getListParameter(1);
            if (shells != null) {
                for (Object shellRefObj : shells) {
                    if (shellRefObj instanceof String) {
                        STEPEntity shellEntity = entities.get((String) shellRefObj);
                        if (shellEntity != null && ("OPEN_SHELL".equals(shellEntity.getType()) ||
                                "CLOSED_SHELL".equals(shellEntity.getType()))) {

                            // Now we can extract the face_list (parameter index is 1 for both shell types)
                            List<Object> faceList = shellEntity.getListParameter(1);
                            if (faceList != null) {
                                for (Object faceRefObj : faceList) {
                                    if (faceRefObj instanceof String) {
                                        faceRefs.add((String) faceRefObj);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Now process each face reference
        for (String faceRef : faceRefs) {
            // Find styled item for this face
            String styledItemRef = findStyledItem(faceRef, entities);
            // Faces without a styled item are skipped; because findStyledItem follows references,
            // a style on a face's bounds or surface can also match.
            if (styledItemRef == null)
                continue;

            // Extract material info from styled item
            STEPMaterialInfo materialInfo = extractMaterialInfo(styledItemRef, entities);
            if (materialInfo != null) {
                faceMaterials.put(faceRef, materialInfo);
            }
        }

        return faceMaterials;
    }

    /**
     * Extract material information from a FILL_AREA_STYLE_COLOUR
     */
    private static STEPMaterialInfo extractMaterialInfoFromFillAreaStyleColour(STEPEntity fillAreaStyleColourEntity,
            Map<String, STEPEntity> entities) {
        // Parameter 1: colour reference

        Object fillColourRefObj = fillAreaStyleColourEntity.getParameter(1);
        // FILL_AREA_STYLE_COLOUR parameter 1 is the colour reference; parameter 0 is not read.
        if (!(fillColourRefObj instanceof String)) {
            return null;
        }

        String fillColourRef = (String) fillColourRefObj;
        STEPEntity colourEntity = entities.get(fillColourRef);

        if (colourEntity == null) {
            return null;
        }

        // Only COLOUR_RGB entities are handled
        if (colourEntity.getType().equals("COLOUR_RGB")) {
            // Extract RGB values from parameters 1-3
            float r = Float.parseFloat((String) colourEntity.getParameter(1));
            float g = Float.parseFloat((String) colourEntity.getParameter(2));
            float b = Float.parseFloat((String) colourEntity.getParameter(3));

            // Only the diffuse colour is set, so the material keeps the constructor's black
            // specular, zero transparency and zero shininess; in applyMaterialProperties that
            // means specularity 0 and roughness 1.
            RGBColor diffuseColor = new RGBColor(r, g, b);

            return new STEPMaterialInfo(diffuseColor, colourEntity.getId(), colourEntity);
        }

        // Other colour entity types give null.
        return null;
    }

}
