package brinetro.translators.step.importer;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.STEPBRepObject;
import brinetro.translators.step.model.STEPEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static-only helpers that turn STEP shell entities into scene objects or B-rep objects.
 */
public class ManifoldSolidBRepImporter {

    private ManifoldSolidBRepImporter() {
    }

    /**
     * Parameter 1 of MANIFOLD_SOLID_BREP is the outer shell reference. Any failure to resolve it
     * throws instead of returning null.
     */
    public static ObjectInfo createObjectFromManifoldSolidBrep(STEPEntity itemEntity, Map<String, STEPEntity> entities, String name, CoordinateSystem coords) {
        if (!"MANIFOLD_SOLID_BREP".equals(itemEntity.getType())) {
            throw new IllegalArgumentException("Expected MANIFOLD_SOLID_BREP entity");
        }

        Object outerShellRefObj = itemEntity.getParameter(1);
        if (!(outerShellRefObj instanceof String)) {
            throw new IllegalArgumentException("MANIFOLD_SOLID_BREP outer shell reference is invalid");
        }

        String outerShellRef = (String) outerShellRefObj;
        STEPEntity outerShellEntity = entities.get(outerShellRef);
        if (outerShellEntity == null) {
            throw new IllegalArgumentException("Outer shell entity not found");
        }

        return createObjectFromShell(itemEntity, outerShellEntity, entities, name, coords);
    }

    /**
     * Throws only on a wrong entity type. An invalid or unresolved outer shell reference returns
     * null.
     */
    public static STEPBRepObject createBRepObjectFromManifoldSolidBrep(STEPEntity itemEntity,
                                                                       Map<String, STEPEntity> entities,
                                                                       String name,
                                                                       CoordinateSystem coords) {
        if (!"MANIFOLD_SOLID_BREP".equals(itemEntity.getType())) {
            throw new IllegalArgumentException("Expected MANIFOLD_SOLID_BREP entity");
        }
        Object outerShellRefObj = itemEntity.getParameter(1);
        if (!(outerShellRefObj instanceof String)) {
            return null;
        }
        STEPEntity outerShellEntity = entities.get((String) outerShellRefObj);
        if (outerShellEntity == null) {
            return null;
        }
        return createBRepObjectFromShell(itemEntity, outerShellEntity, entities, name, coords);
    }

    /**
     * Returns null for a null or non-shell entity, or when no ADVANCED_FACE produced a face. The
     * result always holds exactly one shell.
     */
    public static STEPBRepObject createBRepObjectFromShell(STEPEntity manifestEntity,
                                                           STEPEntity shellEntity,
                                                           Map<String, STEPEntity> entities,
                                                           String name,
                                                           CoordinateSystem coords) {
        if (shellEntity == null || (!"CLOSED_SHELL".equals(shellEntity.getType()) && !"OPEN_SHELL".equals(shellEntity.getType()))) {
            return null;
        }
        long shellStartMs = System.currentTimeMillis();

        STEPBRepObject brepObject = new STEPBRepObject();
        brepObject.setSourceProductName(name);
        File stepFile = STEPImporter.getCurrentStepFile();
        if (stepFile != null) {
            brepObject.setSourceFile(stepFile.getAbsolutePath());
        }
        // A missing manifest entity is recorded as an empty id so the metadata key is always
        // present.
        brepObject.getMetadata().put("step_manifest_id", manifestEntity == null ? "" : manifestEntity.getId());
        brepObject.getMetadata().put("step_shell_id", shellEntity.getId());
        brepObject.getMetadata().put("step_shell_type", shellEntity.getType());

        STEPBRepObject.BRepShell shell = new STEPBRepObject.BRepShell();
        shell.setClosed("CLOSED_SHELL".equals(shellEntity.getType()));

        List<Object> faceRefs = shellEntity.getListParameter(1);
        // totalFaces counts every list entry, but processedFaces counts only string references. So
        // the last "face N / M" line can stop below M.
        int totalFaces = faceRefs == null ? 0 : faceRefs.size();
        STEPImportLogger.progress("createBRepObjectFromShell",
            "shell %s type=%s faces=%d manifest=%s start",
            shellEntity.getId(),
            shellEntity.getType(),
            totalFaces,
            manifestEntity == null ? "" : manifestEntity.getId());
        if (faceRefs != null) {
            int processedFaces = 0;
            for (Object faceRefObj : faceRefs) {
                if (!(faceRefObj instanceof String)) {
                    continue;
                }
                processedFaces++;
                // Logs the first face, the last face and every 50th. With 120 faces that is 1, 50,
                // 100 and 120.
                if (processedFaces == 1 || processedFaces == totalFaces || processedFaces % 50 == 0) {
                    STEPImportLogger.progress("createBRepObjectFromShell",
                        "shell %s face %d / %d",
                        shellEntity.getId(),
                        processedFaces,
                        totalFaces);
                }
                STEPEntity faceEntity = entities.get((String) faceRefObj);
                // Faces are counted for progress before this check, so skipped non-ADVANCED_FACE
                // entries still advance the counter.
                if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) {
                    continue;
                }
                STEPBRepObject.BRepFace face = buildBRepFace(faceEntity, entities, coords);
                if (face != null) {
                    shell.getFaces().add(face);
                }
            }
        }
        // A shell with no usable faces yields null rather than an empty B-rep object.
        if (shell.getFaces().isEmpty()) {
            return null;
        }
        ArrayList<STEPBRepObject.BRepShell> shells = new ArrayList<>(1);
        shells.add(shell);
        brepObject.setShells(shells);
        STEPImportLogger.progress("createBRepObjectFromShell",
            "shell %s done facesAdded=%d elapsed=%d ms",
            shellEntity.getId(),
            shell.getFaces().size(),
            (System.currentTimeMillis() - shellStartMs));
        return brepObject;
    }

    /**
     * Tries a loop-trimmed tessellation first. If that fails, it clips the exact tessellation to
     * the loops with no face entity, and returns the unclipped exact patch if clipping yields
     * nothing.
     */
    public static STEPBRepObject.MeshBackedPatch rebuildEditedNurbsFaceDisplayPatch(STEPBRepObject.NurbsPatch patch,
                                                                                    List<STEPBRepObject.BRepLoop> loops) {
        if (patch == null) {
            return null;
        }
        STEPBRepObject.MeshBackedPatch trimmed = createTrimmedNurbsDisplayPatch(patch, loops);
        if (trimmed != null) {
            return trimmed;
        }
        STEPBRepObject.MeshBackedPatch exact = createExactNurbsDisplayPatch(patch);
        STEPBRepObject.MeshBackedPatch filtered = filterDisplayPatchToFaceLoops(null, exact, loops);
        return filtered != null ? filtered : exact;
    }

    /**
     * Recognizers run in a fixed order and the first non-null result wins, so reordering changes
     * which object type a shell becomes. Unlike createBRepObjectFromShell, a null shellEntity is
     * not checked, and a wrong type throws.
     */
    public static ObjectInfo createObjectFromShell(STEPEntity manifestEntity, STEPEntity shellEntity, Map<String, STEPEntity> entities, String name, CoordinateSystem coords) {
        if (!"CLOSED_SHELL".equals(shellEntity.getType()) && !"OPEN_SHELL".equals(shellEntity.getType())) {
            throw new IllegalArgumentException("Expected CLOSED_SHELL or OPEN_SHELL entity");
        }

        // Tube recognition runs even before the reduced-detail check, so tubes become arc objects
        // in both modes.
        ObjectInfo arcTube = TubeBRepArcObjectImporter.tryImportTubeAsArcObject(shellEntity, entities, name, coords);
        if (arcTube != null) {
            STEPImportLogger.log("createObjectFromShell", "Shell %s imported as ArcObject tube (parametric B-rep recognition)",
                    shellEntity.getId());
            return arcTube;
        }

        // Reduced-detail mode skips every analytic recognizer below and meshes the shell directly.
        if (STEPImporter.shouldReduceDetailDuringImport()) {
            STEPImportLogger.log("createObjectFromShell", "Reduced-detail import enabled, bypassing analytic shell recognition for %s",
                    shellEntity.getId());
            return createGeneralMeshFromShell(shellEntity, entities, name, coords);
        }

        File stepFile = STEPImporter.getCurrentStepFile();
        // The external trimesh path is given the whole STEP file rather than this shell. When it
        // returns null, import continues with the recognizers below.
        if (ExternalTriMeshImporter.isEnabled() && stepFile != null && shellIsToroidal(shellEntity, entities)) {
            STEPImportLogger.log("createObjectFromShell", "Shell %s detected as toroidal, using external trimesh fallback", shellEntity.getId());
            ObjectInfo triInfo = ExternalTriMeshImporter.importStepAsTriangulatedMesh(stepFile, name, coords);
            if (triInfo != null) {
                return triInfo;
            }
        }

        // Cube, sphere and torus recognition apply only to closed shells. Open shells go straight
        // to the complex-surface checks.
        if ("CLOSED_SHELL".equals(shellEntity.getType())) {
            if (isCubicalShape(shellEntity, entities)) {
                return CubicalSurfaceImporter.handleCubicalSurface(manifestEntity, entities, name);
            }

            ObjectInfo sphereInfo = checkForSphericalShape(shellEntity, entities, name);
            if (sphereInfo != null) {
                return sphereInfo;
            }

            ObjectInfo torusInfo = checkForToroidalShape(shellEntity, entities, name);
            if (torusInfo != null) {
                return torusInfo;
            }
        }

        // COMPLEX SURFACE SHAPES BEGIN HERE
        ObjectInfo csgInfo = checkForCSGPrimitives(shellEntity, entities, name, coords);
        if (csgInfo != null) {
            return csgInfo;
        }

        ObjectInfo offsetInfo = checkForOffsetSurfaces(shellEntity, entities, name, coords);
        if (offsetInfo != null) {
            return offsetInfo;
        }

        ObjectInfo trimmedInfo = checkForTrimmedSurfaces(shellEntity, entities, name, coords);
        if (trimmedInfo != null) {
            return trimmedInfo;
        }

        ObjectInfo sweptInfo = checkForSweptSurfaces(shellEntity, entities, name, coords);
        if (sweptInfo != null) {
            return sweptInfo;
        }

        ObjectInfo compositeInfo = checkForCompositeSurfaces(shellEntity, entities, name, coords);
        if (compositeInfo != null) {
            return compositeInfo;
        }

        ObjectInfo bsplineInfo = checkForBSplineCylinders(shellEntity, entities, name, coords);
        if (bsplineInfo != null) {
            return bsplineInfo;
        }

        ObjectInfo cylindricalInfo = CylindricalSurfaceImporter.handleCylindricalSurface(shellEntity, entities, name);
        if (cylindricalInfo != null) {
            return cylindricalInfo;
        }

        ObjectInfo taperedInfo = checkForComplexTaperedShape(shellEntity, entities, name);
        if (taperedInfo != null) {
            return taperedInfo;
        }

        ObjectInfo degenerateInfo = checkForDegenerateToroidal(shellEntity, entities, name, coords);
        if (degenerateInfo != null) {
            return degenerateInfo;
        }

        return createGeneralMeshFromShell(shellEntity, entities, name, coords);
    }

    /**
     * Builds one B-rep face, or returns null when the face has no resolvable surface. The stored
     * patch and the display patch are chosen separately, and the display patch is picked through a
     * fixed order of fallbacks.
     */
    private static STEPBRepObject.BRepFace buildBRepFace(STEPEntity faceEntity, Map<String, STEPEntity> entities, CoordinateSystem coords) {
        STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
        if (surfaceEntity == null) {
            return null;
        }

        ArrayList<Vec3> loopVertices = new ArrayList<>();
        ArrayList<STEPBRepObject.BRepLoop> loops = extractFaceLoops(faceEntity, entities, loopVertices);
        BoundingBox loopBounds = computeBounds(loopVertices);

        STEPBRepObject.BRepFace face = new STEPBRepObject.BRepFace();
        face.setName(faceEntity.getId());
        face.getLoops().clear();
        face.getLoops().addAll(loops);

        boolean preferSurfacePatch = shouldPreferSurfacePatch(surfaceEntity);
        STEPBRepObject.MeshBackedPatch displayPatch = createFaceRenderPatchFromImporter(faceEntity, entities, coords);
        // By default the importer's display mesh also serves as the stored patch. When the surface
        // patch is preferred, the analytic patch comes first and the display mesh is used only if
        // that fails. A mesh built from the loop vertices is the last resort.
        STEPBRepObject.SurfacePatch patch = preferSurfacePatch ? null : displayPatch;
        if (patch == null) {
            patch = createSurfacePatch(surfaceEntity, entities, coords, loopBounds);
        }
        if (patch == null && preferSurfacePatch) {
            patch = displayPatch;
        }
        if (patch == null) {
            patch = createMeshFallbackPatch(loopVertices);
        }
        STEPBRepObject.MeshBackedPatch exactNurbsDisplayCandidate = null;
        boolean displayPatchFromTrimmedNurbs = false;
        boolean forceDisplayPatchForFace = false;

        // Display patch filtering is kept separate from the surface patch, so the display
        // triangulation can be clipped to the face boundary without changing the stored patch.
        boolean allowBroadNurbsDisplayPatch = false;
        boolean recoveredDisplayPatchFromExact = false;
        boolean preferredExactFilteredDisplayPatch = false;
        boolean displayPatchNeedsLoopFilter = displayPatch != null;
        // The importer's patch and its filter flag are saved here, because the NURBS branches
        // below overwrite displayPatch and the fallbacks need to restore it.
        STEPBRepObject.MeshBackedPatch importerDisplayPatch = displayPatch;
        STEPBRepObject.MeshBackedPatch trimmedNurbsDisplayPatch = null;
        STEPBRepObject.MeshBackedPatch filteredExactNurbsDisplayPatch = null;
        boolean importerDisplayPatchNeedsLoopFilter = displayPatchNeedsLoopFilter;
        int loopEdgeCount = countLoopEdges(loops);
        // For NURBS faces, a trimmed tessellation wins by default. The loop-filtered exact
        // tessellation replaces it only when shouldPreferExactFilteredDisplayPatchOverTrimmed says
        // so, and that choice then bypasses the later selection.
        if (patch instanceof STEPBRepObject.NurbsPatch) {
            trimmedNurbsDisplayPatch = createTrimmedNurbsDisplayPatch(
                    (STEPBRepObject.NurbsPatch) patch, loops);
            if (trimmedNurbsDisplayPatch != null) {
                displayPatch = trimmedNurbsDisplayPatch;
                displayPatchFromTrimmedNurbs = true;
                forceDisplayPatchForFace = true;
                displayPatchNeedsLoopFilter = false;
                exactNurbsDisplayCandidate = createExactNurbsDisplayPatch((STEPBRepObject.NurbsPatch) patch);
                filteredExactNurbsDisplayPatch = filterDisplayPatchToFaceLoops(faceEntity,
                    exactNurbsDisplayCandidate, loops);
                if (shouldPreferExactFilteredDisplayPatchOverTrimmed(exactNurbsDisplayCandidate,
                        filteredExactNurbsDisplayPatch, trimmedNurbsDisplayPatch,
                        loopBounds, loopEdgeCount)) {
                    displayPatch = filteredExactNurbsDisplayPatch;
                    allowBroadNurbsDisplayPatch = true;
                    displayPatchFromTrimmedNurbs = false;
                    forceDisplayPatchForFace = false;
                    preferredExactFilteredDisplayPatch = true;
                    displayPatchNeedsLoopFilter = false;
                }
            } else {
                displayPatch = importerDisplayPatch;
                displayPatchNeedsLoopFilter = importerDisplayPatchNeedsLoopFilter;
            }
        }

        // Strip-like NURBS with no display patch are triangulated straight from the loops, so no
        // loop filter is applied.
        if (displayPatch == null && patch instanceof STEPBRepObject.NurbsPatch
            && isStripLikeNurbsPatch((STEPBRepObject.NurbsPatch) patch)) {
            displayPatch = createLoopTriangulatedPatch(loops);
            displayPatchNeedsLoopFilter = false;
        }
        // Other NURBS faces fall back to the full exact tessellation, which must then be clipped
        // to the face loops.
        if (displayPatch == null && patch instanceof STEPBRepObject.NurbsPatch
            && !isStripLikeNurbsPatch((STEPBRepObject.NurbsPatch) patch)) {
            exactNurbsDisplayCandidate = createExactNurbsDisplayPatch((STEPBRepObject.NurbsPatch) patch);
            displayPatch = exactNurbsDisplayCandidate;
            displayPatchNeedsLoopFilter = true;
        }
        // The loop filter runs at most once here. Patches that are already trimmed skip it.
        STEPBRepObject.MeshBackedPatch filteredDisplayPatch = displayPatchNeedsLoopFilter
            ? filterDisplayPatchToFaceLoops(faceEntity, displayPatch, loops)
            : displayPatch;
        if (preferredExactFilteredDisplayPatch) {
            displayPatch = filteredDisplayPatch;
        } else if (exactNurbsDisplayCandidate != null) {
            allowBroadNurbsDisplayPatch = shouldUseFilteredExactNurbsDisplayPatch(
                    exactNurbsDisplayCandidate,
                    filteredExactNurbsDisplayPatch,
                    loopBounds);
            if (allowBroadNurbsDisplayPatch) {
                displayPatch = filteredExactNurbsDisplayPatch;
                displayPatchNeedsLoopFilter = false;
            } else if (displayPatchFromTrimmedNurbs
                    && shouldKeepTrimmedDisplayPatchAsFallback((STEPBRepObject.NurbsPatch) patch,
                        trimmedNurbsDisplayPatch, loopBounds, loopEdgeCount)) {
                displayPatch = trimmedNurbsDisplayPatch;
                displayPatchNeedsLoopFilter = false;
            } else {
                STEPBRepObject.MeshBackedPatch importerFallback = importerDisplayPatchNeedsLoopFilter
                        ? filterDisplayPatchToFaceLoops(faceEntity, importerDisplayPatch, loops)
                        : importerDisplayPatch;
                if (isRecoveredDisplayPatchUsable(importerFallback, loopBounds)
                        && !shouldDiscardDisplayPatch(importerFallback, loopBounds)) {
                    int importerFallbackFaceCount = importerFallback.getFaceCount();
                    // The importer mesh is kept only if it is dense enough for the boundary: at
                    // least 96 triangles, or one per loop edge if that is more. For example, 40
                    // edges need 96 triangles and 150 edges need 150.
                    if (importerFallbackFaceCount >= Math.max(96, loopEdgeCount)) {
                        displayPatch = importerFallback;
                        displayPatchFromTrimmedNurbs = false;
                    } else if (displayPatchFromTrimmedNurbs && filteredDisplayPatch != null) {
                        displayPatch = filteredDisplayPatch;
                    } else {
                        displayPatch = createLoopTriangulatedPatch(loops);
                    }
                } else {
                    if (displayPatchFromTrimmedNurbs && filteredDisplayPatch != null) {
                        displayPatch = filteredDisplayPatch;
                    } else {
                        displayPatch = createLoopTriangulatedPatch(loops);
                    }
                }
                // Every fallback branch forces the chosen patch onto the face, even when
                // shouldUseDisplayPatchForFace would reject it.
                forceDisplayPatchForFace = true;
                displayPatchNeedsLoopFilter = false;
            }
        } else {
            displayPatch = filteredDisplayPatch;
        }
        // Recovery is tried only when the display patch came from the trimmed NURBS path. A
        // non-null result replaces whatever was selected above.
        if (displayPatchFromTrimmedNurbs && patch instanceof STEPBRepObject.NurbsPatch) {
            STEPBRepObject.MeshBackedPatch recoveredDisplayPatch = recoverTrimmedNurbsDisplayPatch(
                    faceEntity,
                    (STEPBRepObject.NurbsPatch) patch,
                    displayPatch,
                    importerDisplayPatch,
                    loopBounds,
                    loops,
                    loopEdgeCount);
            if (recoveredDisplayPatch != null) {
                displayPatch = recoveredDisplayPatch;
                forceDisplayPatchForFace = true;
                recoveredDisplayPatchFromExact = true;
            }
        }

        // For faces that prefer the surface patch, a display patch rejected for these loop bounds
        // is replaced by the loop-vertex mesh rather than left in place.
        if (preferSurfacePatch && shouldDiscardDisplayPatch(displayPatch, loopBounds)) {
            displayPatch = createMeshFallbackPatch(loopVertices);
        }
        if (displayPatch == null && patch instanceof STEPBRepObject.NurbsPatch) {
            logExactNurbsDisplayCandidate(faceEntity, (STEPBRepObject.NurbsPatch) patch, loopBounds, surfaceEntity);
        }

        face.setPatch(patch);
        // The original surface geometry stays in patch; the display tessellation
        // is stored separately instead of replacing it.
        if (forceDisplayPatchForFace || allowBroadNurbsDisplayPatch
            || shouldUseDisplayPatchForFace(patch, displayPatch)) {
            face.setDisplayPatch(displayPatch);
        }
        logFaceDecision(faceEntity, surfaceEntity, patch, displayPatch,
                displayPatchFromTrimmedNurbs, recoveredDisplayPatchFromExact,
                allowBroadNurbsDisplayPatch, forceDisplayPatchForFace, loops);
        return face;
    }

    /**
     * Logs only faces whose display choice is unusual. The source label checks recovered, then
     * trimmed, then exact-filtered, then mesh-patch, in that order.
     */
    private static void logFaceDecision(STEPEntity faceEntity,
                                        STEPEntity surfaceEntity,
                                        STEPBRepObject.SurfacePatch patch,
                                        STEPBRepObject.MeshBackedPatch displayPatch,
                                        boolean displayPatchFromTrimmedNurbs,
                                        boolean recoveredDisplayPatchFromExact,
                                        boolean allowBroadNurbsDisplayPatch,
                                        boolean forceDisplayPatchForFace,
                                        List<STEPBRepObject.BRepLoop> loops) {
        String displaySource = "none";
        if (displayPatch != null) {
            if (recoveredDisplayPatchFromExact) {
                displaySource = "recovered-exact";
            } else if (displayPatchFromTrimmedNurbs) {
                displaySource = "trimmed";
            } else if (allowBroadNurbsDisplayPatch) {
                displaySource = "exact-filtered";
            } else if (patch instanceof STEPBRepObject.MeshBackedPatch) {
                displaySource = "mesh-patch";
            } else {
                displaySource = "display";
            }
        }
        // A face counts as suspicious if its display patch was forced or broad, is missing, has
        // fewer than 100 triangles, or is a NURBS face not shown through its trimmed tessellation.
        boolean suspicious = allowBroadNurbsDisplayPatch
                || forceDisplayPatchForFace
                || displayPatch == null
                || (displayPatch != null && displayPatch.getFaceCount() < 100)
                || (patch instanceof STEPBRepObject.NurbsPatch
                    && !displayPatchFromTrimmedNurbs && displayPatch != null);
        if (!suspicious) {
            return;
        }
        STEPImportLogger.progress("buildBRepFace",
            "face %s surface=%s edges=%d patch=%s display=%s displayTris=%s",
            faceEntity.getId(),
            surfaceEntity.getType(),
                countLoopEdges(loops),
            patch == null ? "null" : patch.getClass().getSimpleName(),
            displaySource,
            displayPatch == null ? "-" : Integer.toString(displayPatch.getFaceCount()));
    }

    /**
     * Heuristic for long, thin NURBS patches. Returns false on null, and true when either
     * direction has at most 2 control points or degree 1 or lower. Examples: 3x18 is a strip (18
     * >= 3*6); 5x50 is a strip (50 >= 5*10); a 4x20 cubic is a strip only through the last rule,
     * since 20 < 24 and 20 < 40.
     */
    private static boolean isStripLikeNurbsPatch(STEPBRepObject.NurbsPatch patch) {
        if (patch == null) {
            return false;
        }
        int uCount = patch.getUControlCount();
        int vCount = patch.getVControlCount();
        int uDegree = patch.getUDegree();
        int vDegree = patch.getVDegree();
        int minCount = Math.min(uCount, vCount);
        int maxCount = Math.max(uCount, vCount);
        int minDegree = Math.min(uDegree, vDegree);
        if (uCount <= 2 || vCount <= 2 || uDegree <= 1 || vDegree <= 1) {
            return true;
        }
        if (minCount <= 4 && maxCount >= minCount * 6) {
            return true;
        }
        if (minCount <= 6 && maxCount >= minCount * 10) {
            return true;
        }
        return minCount <= 4 && minDegree <= 3 && maxCount >= 20;
    }

}
