package brinetro.translators.step.importer;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.MeshVertex;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.STEPBRepObject;
import brinetro.object.Sphere;
import brinetro.object.TriangleMesh;
import brinetro.translators.step.model.LoopEdge;
import brinetro.translators.step.model.STEPEntity;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static-only helpers that turn STEP shell entities into scene objects or B-rep objects.
 * Each checkForX method scans only the faces left after STEPImporter.sampleListForReducedImport,
 * so in a reduced import a matching face that was sampled out is never seen.
 * The face-bound helpers turn STEP face bounds into vertex-index loops and triangulate faces with
 * holes; vertexList and vertexIndexMap are shared across calls and grow as vertices are added.
 */
public class ManifoldSolidBRepImporter {

    /**
     * No instance can be created from outside; every member of the class is static.
     */
    private ManifoldSolidBRepImporter() {
    }

    /**
     * Checks the entity type, resolves the outer shell reference and passes the solid on as the
     * manifest entity to createObjectFromShell. Every failure here throws
     * IllegalArgumentException, unlike the B-rep variant below, which returns null for a bad or
     * missing shell reference.
     */
    public static ObjectInfo createObjectFromManifoldSolidBrep(STEPEntity itemEntity, Map<String, STEPEntity> entities, String name, CoordinateSystem coords) {
        if (!"MANIFOLD_SOLID_BREP".equals(itemEntity.getType())) {
            throw new IllegalArgumentException("Expected MANIFOLD_SOLID_BREP entity");
        }

        // Parameter 0 of MANIFOLD_SOLID_BREP is its name and parameter 1 its outer shell, which
        // must be an entity reference string.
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
     * Same resolution as createObjectFromManifoldSolidBrep, but only a wrong entity type throws; a
     * non-reference or unknown outer shell returns null, so callers must be ready for a null B-rep
     * object.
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
     * Builds a single-shell STEPBRepObject with one BRepFace per ADVANCED_FACE reference in the
     * shell's parameter 1 list. Non-string references, missing entities and other face kinds are
     * skipped, faces for which buildBRepFace returns null are dropped, and a shell left with no
     * faces gives null. A null manifestEntity is allowed and records an empty step_manifest_id.
     * Any other entity than the two shell types, or a null shell, also returns null rather than
     * throwing.
     */
    public static STEPBRepObject createBRepObjectFromShell(STEPEntity manifestEntity,
                                                           STEPEntity shellEntity,
                                                           Map<String, STEPEntity> entities,
                                                           String name,
                                                           CoordinateSystem coords) {
        if (shellEntity == null || (!"CLOSED_SHELL".equals(shellEntity.getType()) && !"OPEN_SHELL".equals(shellEntity.getType()))) {
            return null;
        }
        // Start time for the elapsed-milliseconds figure in the closing progress log.
        long shellStartMs = System.currentTimeMillis();

        STEPBRepObject brepObject = new STEPBRepObject();
        brepObject.setSourceProductName(name);
        // The source path is recorded only when the importer reports a current file; otherwise the
        // object has no source file set here.
        File stepFile = STEPImporter.getCurrentStepFile();
        if (stepFile != null) {
            brepObject.setSourceFile(stepFile.getAbsolutePath());
        }
        // Metadata records the manifest id, the shell id and the shell type as plain strings.
        brepObject.getMetadata().put("step_manifest_id", manifestEntity == null ? "" : manifestEntity.getId());
        brepObject.getMetadata().put("step_shell_id", shellEntity.getId());
        brepObject.getMetadata().put("step_shell_type", shellEntity.getType());

        STEPBRepObject.BRepShell shell = new STEPBRepObject.BRepShell();
        // The closed flag follows the shell type alone; an OPEN_SHELL gives false.
        shell.setClosed("CLOSED_SHELL".equals(shellEntity.getType()));

        List<Object> faceRefs = shellEntity.getListParameter(1);
        // totalFaces counts every list entry, including non-reference entries the loop skips, so
        // the logged denominator can exceed the number of faces processed.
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
                // Counts string references before the entity is looked up, so missing or
                // non-advanced faces still advance the progress count.
                processedFaces++;
                // Logs the first face, the last one and every 50th; with 120 reference entries
                // that is faces 1, 50, 100 and 120.
                if (processedFaces == 1 || processedFaces == totalFaces || processedFaces % 50 == 0) {
                    STEPImportLogger.progress("createBRepObjectFromShell",
                        "shell %s face %d / %d",
                        shellEntity.getId(),
                        processedFaces,
                        totalFaces);
                }
                STEPEntity faceEntity = entities.get((String) faceRefObj);
                // Only ADVANCED_FACE entries become B-rep faces; every other face kind is skipped
                // without a log line.
                if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) {
                    continue;
                }
                // buildBRepFace returns null only when the face has no resolvable surface entity,
                // so nearly every advanced face adds a BRepFace.
                STEPBRepObject.BRepFace face = buildBRepFace(faceEntity, entities, coords);
                if (face != null) {
                    shell.getFaces().add(face);
                }
            }
        }
        // A shell that yields no faces gives null instead of an empty object with no shells.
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
     * Recomputes the display tessellation of an edited NURBS face without any STEP entities: first
     * the mesh trimmed by the loops, then the untrimmed exact mesh clipped to the loops, and last
     * the unclipped exact mesh. It returns null for a null patch or when every builder fails.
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
        // A null face entity only blanks the face id in the filter's log line. The filter returns
        // its input unchanged when it cannot clip or removes nothing, so filtered is then the same
        // mesh as exact.
        STEPBRepObject.MeshBackedPatch filtered = filterDisplayPatchToFaceLoops(null, exact, loops);
        return filtered != null ? filtered : exact;
    }

    /**
     * Ordered recogniser chain: each step returns as soon as it yields an object, so an earlier
     * recogniser wins over a later one for a shell that would match both. Any entity type other
     * than CLOSED_SHELL or OPEN_SHELL throws IllegalArgumentException.
     */
    public static ObjectInfo createObjectFromShell(STEPEntity manifestEntity, STEPEntity shellEntity, Map<String, STEPEntity> entities, String name, CoordinateSystem coords) {
        if (!"CLOSED_SHELL".equals(shellEntity.getType()) && !"OPEN_SHELL".equals(shellEntity.getType())) {
            throw new IllegalArgumentException("Expected CLOSED_SHELL or OPEN_SHELL entity");
        }

        // Tube recognition runs before the reduced-detail check, so it is tried in reduced-detail
        // mode as well.
        ObjectInfo arcTube = TubeBRepArcObjectImporter.tryImportTubeAsArcObject(shellEntity, entities, name, coords);
        if (arcTube != null) {
            STEPImportLogger.log("createObjectFromShell", "Shell %s imported as ArcObject tube (parametric B-rep recognition)",
                    shellEntity.getId());
            return arcTube;
        }

        // In reduced-detail mode every analytic recogniser below is skipped and the faces go
        // straight to the general mesh builder.
        if (STEPImporter.shouldReduceDetailDuringImport()) {
            STEPImportLogger.log("createObjectFromShell", "Reduced-detail import enabled, bypassing analytic shell recognition for %s",
                    shellEntity.getId());
            return createGeneralMeshFromShell(shellEntity, entities, name, coords);
        }

        File stepFile = STEPImporter.getCurrentStepFile();
        // The external trimesh importer is tried for toroidal shells only when it is enabled and a
        // current file is known; it is given the STEP file and not this shell, and a null result
        // falls through to the recognisers below.
        if (ExternalTriMeshImporter.isEnabled() && stepFile != null && shellIsToroidal(shellEntity, entities)) {
            STEPImportLogger.log("createObjectFromShell", "Shell %s detected as toroidal, using external trimesh fallback", shellEntity.getId());
            ObjectInfo triInfo = ExternalTriMeshImporter.importStepAsTriangulatedMesh(stepFile, name, coords);
            if (triInfo != null) {
                return triInfo;
            }
        }

        // Cube, sphere and torus checks run for closed shells only; open shells start at the
        // complex surface checks.
        if ("CLOSED_SHELL".equals(shellEntity.getType())) {
            if (isCubicalShape(shellEntity, entities)) {
                // The cube handler receives the manifest entity, not the shell, so for a shell
                // reached without a manifest it gets null.
                return CubicalSurfaceImporter.handleCubicalSurface(manifestEntity, entities, name);
            }

            // A null sphere result moves on to the torus check rather than ending the chain.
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

        // B-spline handling comes before the cylindrical handler, so a shell whose B-spline face
        // is accepted never reaches cylinder recognition.
        ObjectInfo bsplineInfo = checkForBSplineCylinders(shellEntity, entities, name, coords);
        if (bsplineInfo != null) {
            return bsplineInfo;
        }

        // Cylindrical recognition is given the whole shell rather than a single face.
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

        // Every recogniser returned null, so all face triangulations are merged into one general
        // mesh.
        return createGeneralMeshFromShell(shellEntity, entities, name, coords);
    }

    /**
     * Builds one BRepFace: its loops, a stored surface patch and optionally a separate display
     * tessellation. The stored patch is the importer's face mesh for analytic surfaces, or
     * createSurfacePatch output for spline and bounded surfaces with the importer mesh as second
     * choice, ending with a fan over the loop vertices. The display patch is then chosen among the
     * importer mesh, a loop-trimmed NURBS mesh, an exact NURBS mesh clipped to the loops and a
     * loop triangulation, using the face-count and bounds tests below. Returns null only when the
     * face has no surface entity.
     */
    private static STEPBRepObject.BRepFace buildBRepFace(STEPEntity faceEntity, Map<String, STEPEntity> entities, CoordinateSystem coords) {
        STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
        if (surfaceEntity == null) {
            return null;
        }

        // loopVertices collects the vertices of every loop that extractFaceLoops keeps; their
        // bounds are the reference box for every display-patch ratio test. With no loops the box
        // is all zeros, each extent is then clamped to 1e-6, and any display mesh with real size
        // fails the fit tests.
        ArrayList<Vec3> loopVertices = new ArrayList<>();
        ArrayList<STEPBRepObject.BRepLoop> loops = extractFaceLoops(faceEntity, entities, loopVertices);
        BoundingBox loopBounds = computeBounds(loopVertices);

        STEPBRepObject.BRepFace face = new STEPBRepObject.BRepFace();
        face.setName(faceEntity.getId());
        face.getLoops().clear();
        face.getLoops().addAll(loops);

        // Spline, rational and bounded surfaces prefer the parsed surface patch over the importer
        // mesh.
        boolean preferSurfacePatch = shouldPreferSurfacePatch(surfaceEntity);
        // The importer mesh is built for every face, whether or not it ends up as the stored
        // patch.
        STEPBRepObject.MeshBackedPatch displayPatch = createFaceRenderPatchFromImporter(faceEntity, entities, coords);
        // Stored patch order: importer mesh (non-preferred surfaces only), parsed surface patch,
        // importer mesh (preferred surfaces only), then a triangle fan over the loop vertices.
        STEPBRepObject.SurfacePatch patch = preferSurfacePatch ? null : displayPatch;
        if (patch == null) {
            patch = createSurfacePatch(surfaceEntity, entities, coords, loopBounds);
        }
        if (patch == null && preferSurfacePatch) {
            patch = displayPatch;
        }
        if (patch == null) {
            // The fan needs at least three loop vertices, so a face with fewer keeps a null stored
            // patch.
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
        // The importer mesh is clipped to the face loops by default; the trimmed NURBS route below
        // clears this flag because its mesh is built already trimmed.
        boolean displayPatchNeedsLoopFilter = displayPatch != null;
        // Copies of the importer mesh and its filter flag, kept so later fallbacks can return to
        // them after displayPatch has been replaced.
        STEPBRepObject.MeshBackedPatch importerDisplayPatch = displayPatch;
        STEPBRepObject.MeshBackedPatch trimmedNurbsDisplayPatch = null;
        STEPBRepObject.MeshBackedPatch filteredExactNurbsDisplayPatch = null;
        boolean importerDisplayPatchNeedsLoopFilter = displayPatchNeedsLoopFilter;
        // Total edges over all loops; several density thresholds scale with it, such as max(96,
        // loopEdgeCount).
        int loopEdgeCount = countLoopEdges(loops);
        // For a NURBS stored patch the loop-trimmed mesh becomes the display candidate, and the
        // exact mesh clipped to the loops replaces it only when
        // shouldPreferExactFilteredDisplayPatchOverTrimmed accepts.
        if (patch instanceof STEPBRepObject.NurbsPatch) {
            trimmedNurbsDisplayPatch = createTrimmedNurbsDisplayPatch(
                    (STEPBRepObject.NurbsPatch) patch, loops);
            if (trimmedNurbsDisplayPatch != null) {
                displayPatch = trimmedNurbsDisplayPatch;
                displayPatchFromTrimmedNurbs = true;
                forceDisplayPatchForFace = true;
                displayPatchNeedsLoopFilter = false;
                // The exact untrimmed mesh and its clipped version are kept so the comparisons
                // further down can still choose them.
                exactNurbsDisplayCandidate = createExactNurbsDisplayPatch((STEPBRepObject.NurbsPatch) patch);
                filteredExactNurbsDisplayPatch = filterDisplayPatchToFaceLoops(faceEntity,
                    exactNurbsDisplayCandidate, loops);
                if (shouldPreferExactFilteredDisplayPatchOverTrimmed(exactNurbsDisplayCandidate,
                        filteredExactNurbsDisplayPatch, trimmedNurbsDisplayPatch,
                        loopBounds, loopEdgeCount)) {
                    // The clipped exact mesh wins; it is already clipped, so it skips the second
                    // filter pass and the trimmed flags are cleared.
                    displayPatch = filteredExactNurbsDisplayPatch;
                    allowBroadNurbsDisplayPatch = true;
                    displayPatchFromTrimmedNurbs = false;
                    forceDisplayPatchForFace = false;
                    preferredExactFilteredDisplayPatch = true;
                    displayPatchNeedsLoopFilter = false;
                }
            } else {
                // No trimmed mesh could be built, so the importer mesh returns with its original
                // filter flag.
                displayPatch = importerDisplayPatch;
                displayPatchNeedsLoopFilter = importerDisplayPatchNeedsLoopFilter;
            }
        }

        // Strip-like NURBS with no display candidate get a direct triangulation of the loop
        // polygons.
        if (displayPatch == null && patch instanceof STEPBRepObject.NurbsPatch
            && isStripLikeNurbsPatch((STEPBRepObject.NurbsPatch) patch)) {
            displayPatch = createLoopTriangulatedPatch(loops);
            displayPatchNeedsLoopFilter = false;
        }
        // Non-strip NURBS with no display candidate use the exact untrimmed mesh, which the filter
        // below then clips to the loops.
        if (displayPatch == null && patch instanceof STEPBRepObject.NurbsPatch
            && !isStripLikeNurbsPatch((STEPBRepObject.NurbsPatch) patch)) {
            exactNurbsDisplayCandidate = createExactNurbsDisplayPatch((STEPBRepObject.NurbsPatch) patch);
            displayPatch = exactNurbsDisplayCandidate;
            displayPatchNeedsLoopFilter = true;
        }
        // Single filter pass for whichever candidate still needs clipping; candidates already
        // trimmed or clipped pass through unchanged.
        STEPBRepObject.MeshBackedPatch filteredDisplayPatch = displayPatchNeedsLoopFilter
            ? filterDisplayPatchToFaceLoops(faceEntity, displayPatch, loops)
            : displayPatch;
        // When the clipped exact mesh already won, its filter flag was cleared, so
        // filteredDisplayPatch is that same mesh.
        if (preferredExactFilteredDisplayPatch) {
            displayPatch = filteredDisplayPatch;
        } else if (exactNurbsDisplayCandidate != null) {
            // Without a trimmed mesh the exact candidate was clipped in the single pass above, so
            // that result is the clipped exact mesh to judge.
            if (filteredExactNurbsDisplayPatch == null && !displayPatchFromTrimmedNurbs) {
                filteredExactNurbsDisplayPatch = filteredDisplayPatch;
            }
            allowBroadNurbsDisplayPatch = shouldUseFilteredExactNurbsDisplayPatch(
                    exactNurbsDisplayCandidate,
                    filteredExactNurbsDisplayPatch,
                    loopBounds);
            // The clipped exact mesh passed shouldUseFilteredExactNurbsDisplayPatch's kept-ratio,
            // bounds and density tests.
            if (allowBroadNurbsDisplayPatch) {
                displayPatch = filteredExactNurbsDisplayPatch;
                displayPatchNeedsLoopFilter = false;
            } else if (displayPatchFromTrimmedNurbs
                    && shouldKeepTrimmedDisplayPatchAsFallback((STEPBRepObject.NurbsPatch) patch,
                        trimmedNurbsDisplayPatch, loopBounds, loopEdgeCount)) {
                // The trimmed mesh stays when the patch is strip-like, or when it has a reasonable
                // triangle count and fits within 3% of the loop box.
                displayPatch = trimmedNurbsDisplayPatch;
                displayPatchNeedsLoopFilter = false;
            } else {
                // Last mesh-based option: the importer mesh, clipped to the loops if it still
                // needs it.
                STEPBRepObject.MeshBackedPatch importerFallback = importerDisplayPatchNeedsLoopFilter
                        ? filterDisplayPatchToFaceLoops(faceEntity, importerDisplayPatch, loops)
                        : importerDisplayPatch;
                // Usable means at least 20 triangles within 5% of the loop box on every axis; the
                // discard test adds the 20% limit.
                if (isRecoveredDisplayPatchUsable(importerFallback, loopBounds)
                        && !shouldDiscardDisplayPatch(importerFallback, loopBounds)) {
                    int importerFallbackFaceCount = importerFallback.getFaceCount();
                    // The importer mesh is taken only when dense enough; e.g. 40 loop edges need
                    // 96 triangles and 150 loop edges need 150.
                    if (importerFallbackFaceCount >= Math.max(96, loopEdgeCount)) {
                        displayPatch = importerFallback;
                        displayPatchFromTrimmedNurbs = false;
                    } else if (displayPatchFromTrimmedNurbs && filteredDisplayPatch != null) {
                        // The trimmed mesh never went through the filter, so filteredDisplayPatch
                        // here is the trimmed mesh itself.
                        displayPatch = filteredDisplayPatch;
                    } else {
                        // Otherwise the display mesh is rebuilt from the loop polygons alone.
                        displayPatch = createLoopTriangulatedPatch(loops);
                    }
                } else {
                    if (displayPatchFromTrimmedNurbs && filteredDisplayPatch != null) {
                        displayPatch = filteredDisplayPatch;
                    } else {
                        displayPatch = createLoopTriangulatedPatch(loops);
                    }
                }
                // Whatever this fallback chose is stored on the face even where
                // shouldUseDisplayPatchForFace would reject it.
                forceDisplayPatchForFace = true;
                displayPatchNeedsLoopFilter = false;
            }
        } else {
            // No exact candidate: non-NURBS patches, NURBS with only the importer mesh, or
            // strip-like NURBS with a loop triangulation take the single-pass result.
            displayPatch = filteredDisplayPatch;
        }
        // Runs whenever the trimmed flag is still set, passing the current display mesh as the
        // trimmed candidate; a non-null result replaces it and is always stored.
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

        // For spline and bounded surfaces, a display mesh more than 20% larger than the loop box
        // on any axis is swapped for the loop-vertex fan.
        if (preferSurfacePatch && shouldDiscardDisplayPatch(displayPatch, loopBounds)) {
            displayPatch = createMeshFallbackPatch(loopVertices);
        }
        // Logging only; a NURBS face with no display mesh keeps displayPatch null.
        if (displayPatch == null && patch instanceof STEPBRepObject.NurbsPatch) {
            logExactNurbsDisplayCandidate(faceEntity, (STEPBRepObject.NurbsPatch) patch, loopBounds, surfaceEntity);
        }

        // The stored patch is set even when null, for faces where every patch builder failed.
        face.setPatch(patch);
        // The original surface geometry stays in patch; the display tessellation
        // is stored separately instead of replacing it.
        if (forceDisplayPatchForFace || allowBroadNurbsDisplayPatch
            || shouldUseDisplayPatchForFace(patch, displayPatch)) {
            // Stored when forced, when the clipped exact mesh was accepted, or when
            // shouldUseDisplayPatchForFace allows it; in every other case the face's display patch
            // is left unset here.
            face.setDisplayPatch(displayPatch);
        }
        logFaceDecision(faceEntity, surfaceEntity, patch, displayPatch,
                displayPatchFromTrimmedNurbs, recoveredDisplayPatchFromExact,
                allowBroadNurbsDisplayPatch, forceDisplayPatchForFace, loops);
        return face;
    }

    /**
     * Logs the display choice for faces worth inspecting. The source label checks the flags in
     * order: recovered, trimmed, exact-filtered, mesh-backed stored patch, then plain display. A
     * face is logged when a forcing or broad flag is set, when it has no display mesh or fewer
     * than 100 display triangles, or when a NURBS patch shows a display mesh not flagged as
     * trimmed; otherwise nothing is written.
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
     * Classifies a control grid as strip-like: very long in one direction and short in the other,
     * or nearly flat in one. Examples, all cubic: 4x24 controls pass the 6x rule (24 >= 4*6); 6x60
     * passes the 10x rule; 4x20 passes the last rule; 8x40 passes none because its smaller count 8
     * exceeds 6. A null patch is not strip-like.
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
        // Any axis with at most two controls or degree at most one counts as a strip immediately.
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


	/**
	 * Default rule for storing a display mesh when no forcing flag is set: never beside a
	 * mesh-backed stored patch, only for strip-like NURBS, and always for any other patch type
	 * such as an analytic patch.
	 */
	private static boolean shouldUseDisplayPatchForFace(STEPBRepObject.SurfacePatch patch,
			STEPBRepObject.MeshBackedPatch displayPatch) {
		if (displayPatch == null) {
			return false;
		}
		if (patch instanceof STEPBRepObject.MeshBackedPatch) {
			// A mesh-backed patch is used as it is.
			return false;
		}
		if (patch instanceof STEPBRepObject.NurbsPatch) {
			return isStripLikeNurbsPatch((STEPBRepObject.NurbsPatch) patch);
		}
		return true;
	}

	/**
	 * Accepts the clipped exact NURBS mesh when it is not a heavy cut, keeps at least 2% of the
	 * original triangles, fits within 5% of the loop box on every axis and is dense enough. Dense
	 * enough means nothing was removed, or at least 80 triangles with 5% kept, or at least max(32,
	 * original/40). Example: 3000 original and 60 kept passes the 2% test, misses 80, and needs
	 * max(32, 75) = 75, so it is rejected.
	 */
	private static boolean shouldUseFilteredExactNurbsDisplayPatch(STEPBRepObject.MeshBackedPatch originalPatch,
			STEPBRepObject.MeshBackedPatch filteredPatch, BoundingBox loopBounds) {
		if (originalPatch == null || filteredPatch == null || loopBounds == null) {
			return false;
		}
		// A loop edge count of 0 makes the heavy-cut threshold max(256, original/25).
		if (isSuspiciousHeavyCutFilteredPatch(originalPatch, filteredPatch, 0)) {
			return false;
		}
		int originalFaceCount = originalPatch.getFaceCount();
		int filteredFaceCount = filteredPatch.getFaceCount();
		if (originalFaceCount <= 0 || filteredFaceCount <= 0) {
			return false;
		}
		double keptRatio = (double) filteredFaceCount / (double) originalFaceCount;
		if (keptRatio < 0.02) {
			return false;
		}
		BoundingBox filteredBounds = filteredPatch.getBounds();
		if (filteredBounds == null) {
			return false;
		}
		// Loop extents are clamped to 1e-6, so on an axis where the loops have no extent the
		// clipped mesh must be flat too, at most 1.05e-6 thick.
		double loopDx = Math.max(1.0e-6, loopBounds.maxx - loopBounds.minx);
		double loopDy = Math.max(1.0e-6, loopBounds.maxy - loopBounds.miny);
		double loopDz = Math.max(1.0e-6, loopBounds.maxz - loopBounds.minz);
		double filteredDx = filteredBounds.maxx - filteredBounds.minx;
		double filteredDy = filteredBounds.maxy - filteredBounds.miny;
		double filteredDz = filteredBounds.maxz - filteredBounds.minz;
		boolean bounded = filteredDx <= loopDx * 1.05
				&& filteredDy <= loopDy * 1.05
				&& filteredDz <= loopDz * 1.05;
		if (!bounded) {
			return false;
		}
		// A clip that removed nothing is always accepted once it fits the box.
		if (filteredFaceCount >= originalFaceCount) {
			return true;
		}
		if (filteredFaceCount >= 80 && keptRatio >= 0.05) {
			return true;
		}
		return filteredFaceCount >= Math.max(
				32,
				originalFaceCount / 40);
	}

	/**
	 * Decides whether the clipped exact mesh should replace the loop-trimmed mesh. Three shortcut
	 * rules favour a clipped mesh much denser than a sparse trimmed mesh that stays within 20%
	 * (15% for the 8x rule) of the loop box. Otherwise the clipped mesh must be usable, keep at
	 * least 35% of the exact triangles and have at least max(96, loopEdgeCount) triangles. Every
	 * ratio is an extent over the matching loop extent, maximised over the three axes.
	 */
	private static boolean shouldPreferExactFilteredDisplayPatchOverTrimmed(STEPBRepObject.MeshBackedPatch originalExactPatch,
			STEPBRepObject.MeshBackedPatch filteredExactPatch, STEPBRepObject.MeshBackedPatch trimmedPatch,
			BoundingBox loopBounds, int loopEdgeCount) {
		if (originalExactPatch == null || filteredExactPatch == null || trimmedPatch == null || loopBounds == null) {
			return false;
		}
		int originalFaceCount = originalExactPatch.getFaceCount();
		int filteredFaceCount = filteredExactPatch.getFaceCount();
		int trimmedFaceCount = trimmedPatch.getFaceCount();
		if (originalFaceCount <= 0 || filteredFaceCount <= 0 || trimmedFaceCount <= 0) {
			return false;
		}
		// A heavy cut of a dense exact mesh is never preferred over the trimmed mesh.
		if (isSuspiciousHeavyCutFilteredPatch(originalExactPatch, filteredExactPatch, loopEdgeCount)) {
			return false;
		}
		BoundingBox trimmedBounds = trimmedPatch.getBounds();
		BoundingBox filteredBounds = filteredExactPatch.getBounds();
		if (trimmedBounds == null || filteredBounds == null) {
			return false;
		}
		double loopDx = Math.max(1.0e-6, loopBounds.maxx - loopBounds.minx);
		double loopDy = Math.max(1.0e-6, loopBounds.maxy - loopBounds.miny);
		double loopDz = Math.max(1.0e-6, loopBounds.maxz - loopBounds.minz);
		double trimmedMaxRatio = Math.max(
				boundsRatio(trimmedBounds.maxx - trimmedBounds.minx, loopDx),
				Math.max(
						boundsRatio(trimmedBounds.maxy - trimmedBounds.miny, loopDy),
						boundsRatio(trimmedBounds.maxz - trimmedBounds.minz, loopDz)));
		double filteredMaxRatio = Math.max(
				boundsRatio(filteredBounds.maxx - filteredBounds.minx, loopDx),
				Math.max(
						boundsRatio(filteredBounds.maxy - filteredBounds.miny, loopDy),
						boundsRatio(filteredBounds.maxz - filteredBounds.minz, loopDz)));
		// Example with 40 loop edges: a trimmed mesh of at most 64 triangles loses to a clipped
		// mesh of at least 160 triangles within 1.2 of the loop box.
		int sparseTrimThreshold = Math.max(64, loopEdgeCount);
		int minDenseFilteredFaces = Math.max(160, loopEdgeCount * 2);
		if (trimmedFaceCount <= sparseTrimThreshold
				&& filteredFaceCount >= minDenseFilteredFaces
				&& filteredMaxRatio <= 1.2) {
			return true;
		}
		// Example with 40 loop edges: trimmed 100 and clipped 400 (at least four times as many and
		// at least 192) within 1.2 also favours the clipped mesh.
		if (trimmedFaceCount * 4 <= filteredFaceCount
				&& filteredFaceCount >= Math.max(192, loopEdgeCount * 2)
				&& filteredMaxRatio <= 1.2) {
			return true;
		}
		// Example: trimmed 200 and clipped 1600 within 1.15 of the loop box wins whatever the loop
		// edge count.
		if (trimmedFaceCount * 8 <= filteredFaceCount
				&& filteredMaxRatio <= 1.15) {
			return true;
		}
		// Past the shortcuts the clipped mesh must be usable: at least 20 triangles within 5% of
		// the loop box on every axis.
		if (!isRecoveredDisplayPatchUsable(filteredExactPatch, loopBounds)) {
			return false;
		}
		double keptRatio = (double) filteredFaceCount / (double) originalFaceCount;
		if (keptRatio < 0.35) {
			return false;
		}
		int minUsefulFaces = Math.max(
				96,
				loopEdgeCount);
		// Example: with 150 loop edges at least 150 clipped triangles are needed; with 40 edges at
		// least 96.
		if (filteredFaceCount < minUsefulFaces) {
			return false;
		}
		// A clipped mesh with at least 45% of the trimmed triangle count is accepted, e.g. 500
		// against 1000 trimmed.
		if (filteredFaceCount >= trimmedFaceCount * 0.45) {
			return true;
		}
		if (filteredFaceCount >= trimmedFaceCount * 0.60) {
			return true;
		}
		// Otherwise the clipped mesh is accepted only if its worst ratio is at most 1.02 and no
		// more than 0.02 above the trimmed mesh's worst ratio.
		return filteredMaxRatio <= Math.min(
				1.02,
				trimmedMaxRatio + 0.02);
	}

	/**
	 * Keeps the trimmed mesh when the clipped exact mesh was rejected. Strip-like patches always
	 * keep it; otherwise the trimmed mesh must be usable, have between max(32, edges/2) and
	 * max(4000, edges*32) triangles, and stay within 3% of the loop box on every axis. Example
	 * with 200 loop edges: 100 to 6400 triangles.
	 */
	private static boolean shouldKeepTrimmedDisplayPatchAsFallback(STEPBRepObject.NurbsPatch patch,
			STEPBRepObject.MeshBackedPatch trimmedPatch, BoundingBox loopBounds, int loopEdgeCount) {
		if (patch == null || trimmedPatch == null || loopBounds == null) {
			return false;
		}
		if (isStripLikeNurbsPatch(patch)) {
			return true;
		}
		if (!isRecoveredDisplayPatchUsable(trimmedPatch, loopBounds)) {
			return false;
		}
		int trimmedFaceCount = trimmedPatch.getFaceCount();
		if (trimmedFaceCount <= 0) {
			return false;
		}
		BoundingBox trimmedBounds = trimmedPatch.getBounds();
		if (trimmedBounds == null) {
			return false;
		}
		double loopDx = Math.max(1.0e-6, loopBounds.maxx - loopBounds.minx);
		double loopDy = Math.max(1.0e-6, loopBounds.maxy - loopBounds.miny);
		double loopDz = Math.max(1.0e-6, loopBounds.maxz - loopBounds.minz);
		double trimmedRx = boundsRatio(trimmedBounds.maxx - trimmedBounds.minx, loopDx);
		double trimmedRy = boundsRatio(trimmedBounds.maxy - trimmedBounds.miny, loopDy);
		double trimmedRz = boundsRatio(trimmedBounds.maxz - trimmedBounds.minz, loopDz);
		double trimmedMaxRatio = Math.max(trimmedRx, Math.max(trimmedRy, trimmedRz));
		int denseTrimThreshold = Math.max(
				4000,
				loopEdgeCount * 32);
		if (trimmedFaceCount > denseTrimThreshold) {
			return false;
		}
		// Too few triangles suggests a bad clip; a mesh with enough triangles that stays
		// within the loop bounds is kept.
		int sparseTrimThreshold = Math.max(
				32,
				loopEdgeCount / 2);
		if (trimmedFaceCount < sparseTrimThreshold) {
			return false;
		}
		return trimmedMaxRatio <= 1.03;
	}

	/**
	 * Flags a clip that removed at least 45% of the triangles yet still left many: kept ratio at
	 * most 0.55 and kept count at least max(256, 8 * loop edges, original/25). Example: 10000
	 * original, 20 loop edges, 5000 kept gives ratio 0.5 and threshold max(256, 160, 400) = 400,
	 * so it is flagged. Null or empty meshes are never flagged.
	 */
	private static boolean isSuspiciousHeavyCutFilteredPatch(STEPBRepObject.MeshBackedPatch originalPatch,
			STEPBRepObject.MeshBackedPatch filteredPatch, int loopEdgeCount) {
		if (originalPatch == null || filteredPatch == null) {
			return false;
		}
		int originalFaceCount = originalPatch.getFaceCount();
		int filteredFaceCount = filteredPatch.getFaceCount();
		if (originalFaceCount <= 0 || filteredFaceCount <= 0) {
			return false;
		}
		double keptRatio = (double) filteredFaceCount / (double) originalFaceCount;
		int denseThreshold = Math.max(
				256,
				Math.max(loopEdgeCount * 8,
						originalFaceCount / 25));
		return keptRatio <= 0.55
				&& filteredFaceCount >= denseThreshold;
	}

	/**
	 * Logs the control grid, degrees and per-axis ratios of NURBS bounds to loop bounds for a
	 * NURBS face left without a display mesh. Missing bounds become zero extents, and boundsRatio
	 * then gives 0 rather than failing.
	 */
	private static void logExactNurbsDisplayCandidate(STEPEntity faceEntity, STEPBRepObject.NurbsPatch patch,
			BoundingBox loopBounds, STEPEntity surfaceEntity) {
		BoundingBox patchBounds = patch == null ? null : patch.getBounds();
		double rx = boundsRatio(
				patchBounds == null ? 0.0 : patchBounds.maxx - patchBounds.minx,
				loopBounds == null ? 0.0 : loopBounds.maxx - loopBounds.minx);
		double ry = boundsRatio(
				patchBounds == null ? 0.0 : patchBounds.maxy - patchBounds.miny,
				loopBounds == null ? 0.0 : loopBounds.maxy - loopBounds.miny);
		double rz = boundsRatio(
				patchBounds == null ? 0.0 : patchBounds.maxz - patchBounds.minz,
				loopBounds == null ? 0.0 : loopBounds.maxz - loopBounds.minz);
		STEPImportLogger.progress(
				"exactNurbsDisplay",
				"face %s surface=%s cp=%dx%d deg=%dx%d ratios=%.3f,%.3f,%.3f stripLike=%s",
				faceEntity == null ? "" : faceEntity.getId(),
				surfaceEntity == null ? "" : surfaceEntity.getType(),
				patch.getUControlCount(),
				patch.getVControlCount(),
				patch.getUDegree(),
				patch.getVDegree(),
				rx,
				ry,
				rz,
				isStripLikeNurbsPatch(patch));
	}

	/**
	 * Absolute extent over absolute reference, with the reference floored at 1e-9 so a zero-width
	 * reference gives a large finite ratio instead of infinity or NaN. Example: extent 2.4 over
	 * reference 2.0 gives 1.2.
	 */
	private static double boundsRatio(double extent, double referenceExtent) {
		double denom = Math.max(1.0e-9, Math.abs(referenceExtent));
		return Math.abs(extent) / denom;
	}

	/**
	 * True when the display mesh is more than 20% wider than the loop box on any axis, e.g. width
	 * 13 against a loop width of 10. Missing patch, loop box or display bounds give false, so the
	 * mesh is kept.
	 */
	private static boolean shouldDiscardDisplayPatch(STEPBRepObject.MeshBackedPatch displayPatch, BoundingBox loopBounds) {
		if (displayPatch == null || loopBounds == null) {
			return false;
		}
		BoundingBox displayBounds = displayPatch.getBounds();
		if (displayBounds == null) {
			return false;
		}
		double loopDx = Math.max(1.0e-6, loopBounds.maxx - loopBounds.minx);
		double loopDy = Math.max(1.0e-6, loopBounds.maxy - loopBounds.miny);
		double loopDz = Math.max(1.0e-6, loopBounds.maxz - loopBounds.minz);
		double displayDx = displayBounds.maxx - displayBounds.minx;
		double displayDy = displayBounds.maxy - displayBounds.miny;
		double displayDz = displayBounds.maxz - displayBounds.minz;
		return displayDx > loopDx * 1.2
				|| displayDy > loopDy * 1.2
				|| displayDz > loopDz * 1.2;
	}

	/**
	 * Second opinion on a trimmed NURBS display mesh. It rebuilds the exact mesh, clips it to the
	 * loops and returns the clipped mesh when that is usable and
	 * shouldReplaceTrimmedDisplayPatchWithRecovered agrees. When the clipped mesh is unusable or
	 * not better, the importer mesh is offered through chooseImporterDisplayPatchFallback, whose
	 * null result tells the caller to keep its current mesh.
	 */
	private static STEPBRepObject.MeshBackedPatch recoverTrimmedNurbsDisplayPatch(STEPEntity faceEntity,
			STEPBRepObject.NurbsPatch patch,
			STEPBRepObject.MeshBackedPatch trimmedDisplayPatch,
			STEPBRepObject.MeshBackedPatch importerDisplayPatch,
			BoundingBox loopBounds, List<STEPBRepObject.BRepLoop> loops, int loopEdgeCount) {
		if (patch == null || trimmedDisplayPatch == null || loopBounds == null || loops == null || loops.isEmpty()) {
			return null;
		}
		STEPBRepObject.MeshBackedPatch exactDisplayPatch = createExactNurbsDisplayPatch(patch);
		STEPBRepObject.MeshBackedPatch filteredExactDisplayPatch = filterDisplayPatchToFaceLoops(faceEntity, exactDisplayPatch, loops);
		if (!isRecoveredDisplayPatchUsable(filteredExactDisplayPatch, loopBounds)) {
			return chooseImporterDisplayPatchFallback(importerDisplayPatch, loopBounds, loopEdgeCount);
		}
		BoundingBox trimmedBounds = trimmedDisplayPatch.getBounds();
		BoundingBox filteredBounds = filteredExactDisplayPatch.getBounds();
		if (!shouldReplaceTrimmedDisplayPatchWithRecovered(
				trimmedDisplayPatch,
				trimmedBounds,
				filteredExactDisplayPatch,
				filteredBounds,
				loopBounds,
				loopEdgeCount)) {
			return chooseImporterDisplayPatchFallback(importerDisplayPatch, loopBounds, loopEdgeCount);
		}
		// A heavy cut prefers the importer mesh when that passes its checks; otherwise the clipped
		// exact mesh is still returned.
		if (isSuspiciousHeavyCutFilteredPatch(exactDisplayPatch, filteredExactDisplayPatch, loopEdgeCount)) {
			STEPBRepObject.MeshBackedPatch importerFallback = chooseImporterDisplayPatchFallback(
					importerDisplayPatch,
					loopBounds,
					loopEdgeCount);
			if (importerFallback != null) {
				return importerFallback;
			}
		}
		// Logging only; these ratios use raw loop extents without the 1e-6 clamp applied in the
		// decision methods.
		if (trimmedBounds != null && filteredBounds != null) {
			STEPImportLogger.progress(
					"recoverTrimmedNurbsDisplayPatch",
					"face %s trimmedFaces=%d filteredFaces=%d trimmedRatios=%.3f,%.3f,%.3f filteredRatios=%.3f,%.3f,%.3f",
					faceEntity == null ? "" : faceEntity.getId(),
					trimmedDisplayPatch.getFaceCount(),
					filteredExactDisplayPatch.getFaceCount(),
					boundsRatio(trimmedBounds.maxx - trimmedBounds.minx, loopBounds.maxx - loopBounds.minx),
					boundsRatio(trimmedBounds.maxy - trimmedBounds.miny, loopBounds.maxy - loopBounds.miny),
					boundsRatio(trimmedBounds.maxz - trimmedBounds.minz, loopBounds.maxz - loopBounds.minz),
					boundsRatio(filteredBounds.maxx - filteredBounds.minx, loopBounds.maxx - loopBounds.minx),
					boundsRatio(filteredBounds.maxy - filteredBounds.miny, loopBounds.maxy - loopBounds.miny),
					boundsRatio(filteredBounds.maxz - filteredBounds.minz, loopBounds.maxz - loopBounds.minz));
		}
		return filteredExactDisplayPatch;
	}

	/**
	 * Returns the importer mesh only if it is usable (within 5% of the loop box), not over the 20%
	 * discard limit, and has at least max(96, loopEdgeCount) triangles; otherwise null.
	 */
	private static STEPBRepObject.MeshBackedPatch chooseImporterDisplayPatchFallback(
			STEPBRepObject.MeshBackedPatch importerDisplayPatch,
			BoundingBox loopBounds,
			int loopEdgeCount) {
		if (importerDisplayPatch == null || loopBounds == null) {
			return null;
		}
		int minFaces = Math.max(
				96,
				loopEdgeCount);
		if (!isRecoveredDisplayPatchUsable(importerDisplayPatch, loopBounds)
				|| shouldDiscardDisplayPatch(importerDisplayPatch, loopBounds)
				|| importerDisplayPatch.getFaceCount() < minFaces) {
			return null;
		}
		return importerDisplayPatch;
	}

	/**
	 * Compares trimmed and recovered meshes by their worst axis ratio to the loop box and by
	 * triangle counts. A severe trimmed overrun favours the recovered mesh if it keeps at least
	 * 12% of the trimmed count and either fits within 1.1 or improves the worst ratio by at least
	 * 0.05. Otherwise an oversize rule, two density rules and a final sparse-trimmed rule are
	 * tried in that order.
	 */
	private static boolean shouldReplaceTrimmedDisplayPatchWithRecovered(STEPBRepObject.MeshBackedPatch trimmedDisplayPatch,
			BoundingBox trimmedBounds,
			STEPBRepObject.MeshBackedPatch recoveredDisplayPatch,
			BoundingBox recoveredBounds,
			BoundingBox loopBounds,
			int loopEdgeCount) {
		if (trimmedDisplayPatch == null || trimmedBounds == null || recoveredDisplayPatch == null || recoveredBounds == null || loopBounds == null) {
			return false;
		}
		double loopDx = Math.max(1.0e-6, loopBounds.maxx - loopBounds.minx);
		double loopDy = Math.max(1.0e-6, loopBounds.maxy - loopBounds.miny);
		double loopDz = Math.max(1.0e-6, loopBounds.maxz - loopBounds.minz);
		double trimmedRx = boundsRatio(trimmedBounds.maxx - trimmedBounds.minx, loopDx);
		double trimmedRy = boundsRatio(trimmedBounds.maxy - trimmedBounds.miny, loopDy);
		double trimmedRz = boundsRatio(trimmedBounds.maxz - trimmedBounds.minz, loopDz);
		double recoveredRx = boundsRatio(recoveredBounds.maxx - recoveredBounds.minx, loopDx);
		double recoveredRy = boundsRatio(recoveredBounds.maxy - recoveredBounds.miny, loopDy);
		double recoveredRz = boundsRatio(recoveredBounds.maxz - recoveredBounds.minz, loopDz);
		double trimmedMaxRatio = Math.max(trimmedRx, Math.max(trimmedRy, trimmedRz));
		double recoveredMaxRatio = Math.max(recoveredRx, Math.max(recoveredRy, recoveredRz));
		int trimmedFaceCount = trimmedDisplayPatch.getFaceCount();
		int recoveredFaceCount = recoveredDisplayPatch.getFaceCount();
		if (trimmedFaceCount <= 0 || recoveredFaceCount <= 0) {
			return false;
		}
		int severelyOversizedAxes = 0;
		if (trimmedRx > 1.25) {
			severelyOversizedAxes++;
		}
		if (trimmedRy > 1.25) {
			severelyOversizedAxes++;
		}
		if (trimmedRz > 1.25) {
			severelyOversizedAxes++;
		}
		// Example: trimmed ratios 1.3, 1.28 and 1.0 put two axes over 1.25, a severe overrun even
		// though the worst ratio 1.3 is below 1.35.
		boolean severeTrimmedOverrun = trimmedMaxRatio > 1.35 || severelyOversizedAxes >= 2;
		double retainedFaceRatio = (double) recoveredFaceCount / (double) trimmedFaceCount;
		double recoveredImprovement = trimmedMaxRatio - recoveredMaxRatio;
		if (severeTrimmedOverrun) {
			if (retainedFaceRatio < 0.12) {
				return false;
			}
			if (recoveredMaxRatio <= 1.1
					|| recoveredImprovement >= 0.05) {
				return true;
			}
			return false;
		}
		int minExpectedTrimmedFaces = Math.max(
				48,
				loopEdgeCount);
		boolean recoveredFitsLoopsTightly = recoveredMaxRatio <= 1.08;
		boolean trimmedLooksOversized = trimmedMaxRatio >= 1.12;
		// Example with 30 loop edges: trimmed worst ratio 1.15, recovered 1.05 (improvement 0.10)
		// and 120 recovered triangles, at least max(96, 48), replaces the trimmed mesh.
		if (trimmedLooksOversized
				&& recoveredFitsLoopsTightly
				&& recoveredImprovement >= 0.04
				&& recoveredFaceCount >= Math.max(96, minExpectedTrimmedFaces)) {
			return true;
		}
		// Sparse means fewer than max(48, loop edges) trimmed triangles, or a recovered mesh at
		// least twice as dense, or 1.5 times as dense while the trimmed mesh overruns the loop box
		// by 8%.
		boolean trimmedLooksSparse = trimmedFaceCount < minExpectedTrimmedFaces
				|| retainedFaceRatio >= 2.0
				|| (trimmedMaxRatio >= 1.08
				&& retainedFaceRatio >= 1.5);
		// Same sparse-versus-dense shortcuts as in
		// shouldPreferExactFilteredDisplayPatchOverTrimmed, applied here to the recovered mesh.
		if (trimmedFaceCount <= Math.max(64, loopEdgeCount)
				&& recoveredFaceCount >= Math.max(
				160,
				loopEdgeCount * 2)
				&& recoveredMaxRatio <= 1.2) {
			return true;
		}
		if (trimmedFaceCount * 4 <= recoveredFaceCount
				&& recoveredFaceCount >= Math.max(
					192,
					loopEdgeCount * 2)
				&& recoveredMaxRatio <= 1.2) {
			return true;
		}
		if (!trimmedLooksSparse) {
			return false;
		}
		// A sparse trimmed mesh is replaced only by a recovered mesh with at least max(96, 2 *
		// trimmed) triangles that fits within 1.08 and is no worse than the trimmed ratio plus
		// 0.02.
		if (recoveredFaceCount < Math.max(96, trimmedFaceCount * 2)) {
			return false;
		}
		return recoveredMaxRatio <= 1.08
				&& recoveredMaxRatio <= trimmedMaxRatio + 0.02;
	}


// MESH-BACKED CURVED PATCHES

    private static boolean isRecoveredDisplayPatchUsable(STEPBRepObject.MeshBackedPatch displayPatch, BoundingBox loopBounds) {
        // A display mesh is usable when it has at least 20 triangles and fits within 5% of the
        // loop box on every axis; null, empty or boundless meshes are not usable.
        if (displayPatch == null || loopBounds == null || displayPatch.getFaceCount() <= 0) return false;
        BoundingBox db = displayPatch.getBounds();
        if (db == null) return false;

        double loopDx = Math.max(1e-6, loopBounds.maxx - loopBounds.minx);
        double loopDy = Math.max(1e-6, loopBounds.maxy - loopBounds.miny);
        double loopDz = Math.max(1e-6, loopBounds.maxz - loopBounds.minz);
        double dispDx = db.maxx - db.minx;
        double dispDy = db.maxy - db.miny;
        double dispDz = db.maxz - db.minz;

        boolean boundsFit =
            dispDx <= loopDx * 1.05 &&
            dispDy <= loopDy * 1.05 &&
            dispDz <= loopDz * 1.05;
        boolean denseEnough = displayPatch.getFaceCount() >= 20;
        return boundsFit && denseEnough;
    }

    /**
     * Clips a display mesh to the face region: the first outer loop minus every other loop, all
     * projected onto the plane of the outer loop. Each triangle is kept, dropped or recursively
     * split and clipped, and the result is a new mesh with three new vertices per triangle. The
     * input is returned unchanged when there are no loops, no outer loop of three points, a
     * degenerate normal, or when clipping keeps nothing or the same number of triangles.
     */
    private static STEPBRepObject.MeshBackedPatch filterDisplayPatchToFaceLoops(STEPEntity faceEntity,
                                                                                STEPBRepObject.MeshBackedPatch displayPatch,
                                                                                List<STEPBRepObject.BRepLoop> loops) {
        if (displayPatch == null || loops == null || loops.isEmpty()) return displayPatch;

        List<Vec3> outer = null;
        List<List<Vec3>> holes = new ArrayList<List<Vec3>>();
        for (STEPBRepObject.BRepLoop loop : loops) {
            List<Vec3> pts = extractLoopPoints(loop);
            // Loops with fewer than three start points cannot bound an area and are ignored;
            // non-outer loops and any outer loop after the first are treated as holes.
            if (pts.size() < 3) continue;
            if (loop.isOuter() && outer == null) outer = pts;
            else holes.add(pts);
        }
        if (outer == null) return displayPatch;

        // The clip is planar: a curved face is projected onto the plane of its outer loop, so each
        // point is judged only by its 2D projection.
        Vec3 n = STEPImporterUtils.calculatePolygonNormal(outer);
        if (n.length() < 1e-9) return displayPatch;
        Vec3[] axes = STEPImporterUtils.buildPlaneAxes(n);
        Vec3 origin = outer.get(0);
        // Boundary tolerance is 0.25% of the larger projected span of the outer loop, at least
        // 1e-6; a 40 by 10 loop gives 0.1.
        double boundaryTol = computeProjectedLoopBoundaryTolerance(outer, origin, axes[0], axes[1]);

        ProjectedLoop2D projectedOuter = projectLoopTo2D(outer, origin, axes[0], axes[1]);
        ArrayList<ProjectedLoop2D> projectedHoles = new ArrayList<ProjectedLoop2D>(holes.size());
        for (List<Vec3> hole : holes) projectedHoles.add(projectLoopTo2D(hole, origin, axes[0], axes[1]));

        List<Vec3> verts = displayPatch.getTessellatedVertices();
        List<int[]> faces = displayPatch.getTessellatedFaces();
        ProjectedFaceRegion projectedRegion = new ProjectedFaceRegion(projectedOuter, projectedHoles, boundaryTol);
        // Depth bounds the recursive splitting on large meshes; see
        // chooseTriangleClipSubdivisionDepth.
        int subdivisionDepth = chooseTriangleClipSubdivisionDepth(faces.size(), outer.size(), holes.size());
        ArrayList<Vec3> clippedVertices = new ArrayList<Vec3>(Math.max(verts.size(), faces.size() * 2));
        ArrayList<int[]> clippedFaces = new ArrayList<int[]>(faces.size());
        for (int[] face : faces) {
            // Only the first three indices of each face are used; faces with fewer are skipped.
            if (face == null || face.length < 3) continue;
            ProjectedVertex v0 = new ProjectedVertex(verts.get(face[0]), origin, axes[0], axes[1]);
            ProjectedVertex v1 = new ProjectedVertex(verts.get(face[1]), origin, axes[0], axes[1]);
            ProjectedVertex v2 = new ProjectedVertex(verts.get(face[2]), origin, axes[0], axes[1]);
            appendTriangleClippedToRegion(v0, v1, v2, projectedRegion, subdivisionDepth, clippedVertices, clippedFaces);
        }

        // Nothing kept, or nothing removed by count: the original mesh is returned, so the result
        // is never an empty patch.
        if (clippedFaces.isEmpty() || clippedFaces.size() == faces.size()) {
            logFilterDecision(faceEntity, outer, holes, faces.size(), clippedFaces.size());
            return displayPatch;
        }
        STEPBRepObject.MeshBackedPatch filtered = createMeshBackedPatch(clippedVertices, clippedFaces);
        if (filtered == null) return displayPatch;
        logFilterDecision(faceEntity, outer, holes, faces.size(), clippedFaces.size());
        return filtered;
    }

    /**
     * Recursive clip of one triangle. Fully inside with no boundary contact it is copied; fully
     * outside with no contact it is dropped. Otherwise it is split into four by edge midpoints
     * until depth reaches 0, then clipped exactly by emitLeafTriangleClipped with one more
     * refinement allowed. Depth 4 can yield up to 256 leaves per input triangle.
     */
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
        // The boundary test matters because a triangle can have all three corners inside while
        // still overlapping a hole or a concave notch of the outer loop.
        boolean crossesBoundary = triangleIntersectsProjectedRegionBoundary(v0, v1, v2, region);

        if (inside == 3 && !crossesBoundary) {
            addTriangle(outVertices, outFaces, v0.point, v1.point, v2.point);
            return;
        }
        if (inside == 0 && !crossesBoundary) return;
        if (depth <= 0) {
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

    /**
     * Clips a leaf triangle by walking its edges: inside corners are kept and each edge changing
     * side adds its nearest boundary crossing, giving three or four points emitted as one or two
     * triangles. With all corners outside, or too few crossings found, it refines once more when
     * budget remains and a midpoint or centroid is inside while edges touch the boundary; failing
     * that, such a triangle is kept whole and any other is dropped.
     */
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

        // All corners inside: the leaf is emitted whole even if an edge grazes the boundary.
        if (insideCount == 3) {
            addTriangle(outVertices, outFaces, v0.point, v1.point, v2.point);
            return;
        }

        if (insideCount == 0) {
            if (shouldRefineAmbiguousLeaf(v0, v1, v2, edgeCrossing, interiorSamples, refineBudget)) {
                refineLeafTriangle(v0, v1, v2, region, refineBudget - 1, outVertices, outFaces);
                return;
            }
            if (interiorSamples > 0 && edgeCrossing) {
                addTriangle(outVertices, outFaces, v0.point, v1.point, v2.point);
            }
            return;
        }

        // Example: v0 inside with v1 and v2 outside gives v0, the crossing on v0-v1, then the
        // crossing on v2-v0: three points and one triangle. Two corners inside give four points.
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
        // A crossing can be missed when it lies within the parameter tolerance of a corner,
        // leaving fewer than three points.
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
        // At most two edges change side, so clipped holds at most four points; they are fanned
        // from the first point.
        addTriangle(outVertices, outFaces, clipped.get(0).point, clipped.get(1).point, clipped.get(2).point);
        addTriangle(outVertices, outFaces, clipped.get(0).point, clipped.get(2).point, clipped.get(3).point);
    }

    /**
     * Refines only when budget remains, edges touch the boundary and a midpoint or centroid sample
     * is inside; a twice-area below 1e-10 stops refinement of slivers.
     */
    private static boolean shouldRefineAmbiguousLeaf(ProjectedVertex v0,
                                                     ProjectedVertex v1,
                                                     ProjectedVertex v2,
                                                     boolean edgeCrossing,
                                                     int interiorSamples,
                                                     int refineBudget) {
        if (refineBudget <= 0 || !edgeCrossing || interiorSamples <= 0) return false;
        double twiceArea = Math.abs(orientation2D(v0.x, v0.y, v1.x, v1.y, v2.x, v2.y));
        return twiceArea > 1.0e-10;
    }

    /**
     * Splits into four by edge midpoints and clips each child; the caller already decremented the
     * budget, so the children refine at most that many more times.
     */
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

    /**
     * Depth by mesh size: 20000 or more triangles gives 2 (up to 16 leaves each); 8000 or more, an
     * outer loop of 120 or more points, or any hole gives 3 (up to 64); otherwise 4 (up to 256).
     */
    private static int chooseTriangleClipSubdivisionDepth(int faceCount, int outerPointCount, int holeCount) {
        if (faceCount >= 20000) return 2;
        if (faceCount >= 8000 || outerPointCount >= 120 || holeCount > 0) return 3;
        return 4;
    }

    /**
     * Counts samples inside the region, boundary tolerance included; null samples are skipped.
     */
    private static int countInteriorProjectedSamples(ProjectedFaceRegion region, ProjectedVertex... samples) {
        if (region == null || samples == null) return 0;
        int count = 0;
        for (ProjectedVertex sample : samples) {
            if (sample == null) continue;
            if (isPointInsideProjectedRegion(sample.x, sample.y, region)) count++;
        }
        return count;
    }

    /**
     * Inside means inside or within tolerance of the outer loop, and neither inside nor within
     * tolerance of any hole. So points near the outer edge count as inside while points near a
     * hole edge count as outside.
     */
    private static boolean isPointInsideProjectedRegion(double px, double py, ProjectedFaceRegion region) {
        if (region == null || region.outer == null) return false;
        if (!isPointInsideProjectedLoopOrNearBoundary(px, py, region.outer, region.tolerance)) return false;
        for (ProjectedLoop2D hole : region.holes) {
            if (isPointInsideProjectedLoop(px, py, hole) ||
                distanceToProjectedLoop(px, py, hole) <= region.tolerance) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if any triangle edge touches the outer loop or any hole loop within the region
     * tolerance.
     */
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

    /**
     * Finds the crossing closest to the edge start among the outer loop and all holes.
     * parameterAlongSegment maps a null candidate to positive infinity, and the null check then
     * skips it.
     */
    private static ProjectedVertex intersectEdgeWithProjectedRegionBoundary(ProjectedVertex start,
                                                                            ProjectedVertex end,
                                                                            ProjectedFaceRegion region) {
        ProjectedVertex nearest = intersectEdgeWithProjectedLoopBoundary(start, end, region.outer, region.tolerance);
        double nearestT = parameterAlongSegment(start, end, nearest);
        for (ProjectedLoop2D hole : region.holes) {
            ProjectedVertex candidate = intersectEdgeWithProjectedLoopBoundary(start, end, hole, region.tolerance);
            double t = parameterAlongSegment(start, end, candidate);
            if (candidate == null) continue;
            if (nearest == null || t < nearestT) {
                nearest = candidate;
                nearestT = t;
            }
        }
        return nearest;
    }

    /**
     * Returns the interior crossing closest to start. Crossings within tolerance/edgeLength of
     * either end in parameter space are ignored, so a corner lying on the boundary is not a
     * crossing. Example: edge length 10 and tolerance 0.1 keep only t strictly between 0.01 and
     * 0.99.
     */
    private static ProjectedVertex intersectEdgeWithProjectedLoopBoundary(ProjectedVertex start,
                                                                          ProjectedVertex end,
                                                                          ProjectedLoop2D loop,
                                                                          double tolerance) {
        if (start == null || end == null || loop == null || loop.size() < 2) return null;
        ProjectedVertex bestPoint = null;
        double bestT = Double.POSITIVE_INFINITY;
        double edgeLength = Math.hypot(end.x - start.x, end.y - start.y);
        double paramTolerance = edgeLength > 0.0 ? tolerance / edgeLength : tolerance;
        // j trails i, so the first step pairs the last point with the first and the loop is closed
        // without repeating a point.
        for (int i = 0, j = loop.size() - 1; i < loop.size(); j = i++) {
            double[] seg = segmentIntersection2D(start.x, start.y, end.x, end.y,
                                                 loop.xs[j], loop.ys[j],
                                                 loop.xs[i], loop.ys[i],
                                                 tolerance);
            if (seg == null) continue;
            double t = seg[0];
            if (t <= paramTolerance || t >= 1.0 - paramTolerance) continue;
            if (t < bestT) {
                bestT = t;
                bestPoint = interpolate(start, end, t);
            }
        }
        return bestPoint;
    }

    /**
     * Solves a + t*(b-a) = c + u*(d-c) with 2D cross products. Returns {t, x, y} when both
     * parameters lie within [-eps, 1+eps], and null when the segments are near parallel or the hit
     * lies outside either one. The parallel test compares eps with the raw cross product r x s,
     * whose size scales with the product of the two segment lengths.
     */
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
        if (Math.abs(denom) <= eps) return null;
        double t = (qpx * sY - qpy * sX) / denom;
        double u = (qpx * rY - qpy * rX) / denom;
        if (t < -eps || t > 1.0 + eps || u < -eps || u > 1.0 + eps) return null;
        return new double[] { t, ax + t * rX, ay + t * rY };
    }

    /**
     * Fraction of the segment length at which the point projects onto it: 0 at start, 1 at end.
     * Null inputs or a degenerate segment give positive infinity, which sorts last.
     */
    private static double parameterAlongSegment(ProjectedVertex start, ProjectedVertex end, ProjectedVertex point) {
        if (start == null || end == null || point == null) return Double.POSITIVE_INFINITY;
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double len2 = dx * dx + dy * dy;
        if (len2 <= 1.0e-18) return Double.POSITIVE_INFINITY;
        return ((point.x - start.x) * dx + (point.y - start.y) * dy) / len2;
    }

    /**
     * Averages the 3D point and its 2D projection together; projection is affine, so the pair
     * stays consistent without reprojecting.
     */
    private static ProjectedVertex midpoint(ProjectedVertex a, ProjectedVertex b) {
        return new ProjectedVertex(a.point.plus(b.point).times(0.5), (a.x + b.x) * 0.5, (a.y + b.y) * 0.5);
    }

    /**
     * Centroid of three projected vertices, averaged in 3D and 2D alike.
     */
    private static ProjectedVertex centroid(ProjectedVertex a, ProjectedVertex b, ProjectedVertex c) {
        return new ProjectedVertex(a.point.plus(b.point).plus(c.point).times(1.0 / 3.0),
                                   (a.x + b.x + c.x) / 3.0,
                                   (a.y + b.y + c.y) / 3.0);
    }

    /**
     * Linear blend at t of both the 3D point and its projected coordinates; t = 0 gives a, t = 1
     * gives b.
     */
    private static ProjectedVertex interpolate(ProjectedVertex a, ProjectedVertex b, double t) {
        return new ProjectedVertex(a.point.plus(b.point.minus(a.point).times(t)),
                                   a.x + (b.x - a.x) * t,
                                   a.y + (b.y - a.y) * t);
    }

    /**
     * Appends three new vertices and one face on them, so output triangles never share vertex
     * indices.
     */
    private static void addTriangle(List<Vec3> vertices, List<int[]> faces, Vec3 a, Vec3 b, Vec3 c) {
        int base = vertices.size();
        vertices.add(new Vec3(a));
        vertices.add(new Vec3(b));
        vertices.add(new Vec3(c));
        faces.add(new int[] { base, base + 1, base + 2 });
    }

    /**
     * Wraps the lists in a MeshBackedPatch; fewer than three vertices or no faces gives null.
     */
    private static STEPBRepObject.MeshBackedPatch createMeshBackedPatch(List<Vec3> vertices, List<int[]> faces) {
        if (vertices == null || faces == null || vertices.size() < 3 || faces.isEmpty()) return null;
        STEPBRepObject.MeshBackedPatch patch = new STEPBRepObject.MeshBackedPatch();
        patch.setTessellation(vertices, faces);
        return patch;
    }

    /**
     * Logs a clip when nothing or everything was kept, under 10% or over 90% kept, or the input
     * had 5000 or more triangles; an empty input logs nothing.
     */
    private static void logFilterDecision(STEPEntity faceEntity,
                                          List<Vec3> outer,
                                          List<List<Vec3>> holes,
                                          int originalFaceCount,
                                          int keptFaceCount) {
        if (originalFaceCount <= 0) return;
        double ratio = (double) keptFaceCount / (double) originalFaceCount;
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

    /**
     * Rebuilds a mesh from only the vertices its faces reference, renumbered in first-use order.
     * Example: faces {5,7,9} and {7,9,2} become {0,1,2} and {1,2,3} over vertices 5, 7, 9, 2.
     * Returns null when fewer than three vertices or no faces remain.
     */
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
     * A loop as parallel x and y arrays in the projection plane; size is 0 for null arrays.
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
     * Outer loop, holes and the single boundary tolerance that every inside and crossing test
     * uses.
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
     * A 3D point with its 2D coordinates in the projection frame; the 2D pair is what gets tested
     * and the 3D point is what gets emitted.
     */
    private static final class ProjectedVertex {
        final Vec3 point;
        final double x;
        final double y;

        /**
         * Projects the point as its offset from origin dotted with each plane axis.
         */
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
     * Takes each edge's start point in order; extractFaceLoops chains edge i to edge i+1, so these
     * starts are the loop's vertices. Null edges or starts are skipped.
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

    /**
     * Empty input gives an empty loop, which the inside test treats as containing nothing.
     */
    private static ProjectedLoop2D projectLoopTo2D(List<Vec3> loop, Vec3 origin, Vec3 xAxis, Vec3 yAxis) {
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

    /**
     * Even-odd ray cast: toggles for each edge crossing a horizontal ray to the right of the
     * point. The (ay > py) != (by > py) test counts a vertex lying on the ray for only one of its
     * two edges.
     */
    private static boolean isPointInsideProjectedLoop(double px, double py, ProjectedLoop2D loop) {
        if (loop == null || loop.size() < 3) {
            return false;
        }

        boolean inside = false;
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
     * Inside, or within tolerance of any loop edge including the closing one.
     */
    private static boolean isPointInsideProjectedLoopOrNearBoundary(double px, double py, ProjectedLoop2D loop, double tolerance) {
        return isPointInsideProjectedLoop(px, py, loop) ||
                distanceToProjectedLoop(px, py, loop) <= tolerance;
    }

    /**
     * Minimum distance from the point to any loop edge, the closing edge included; fewer than two
     * points give infinity.
     */
    private static double distanceToProjectedLoop(double px, double py, ProjectedLoop2D loop) {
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
     * Same even-odd test as isPointInsideProjectedLoop, but it projects the point and each 3D loop
     * vertex during the walk.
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

    /**
     * 3D variant of the inside-or-near test; both parts project through the same origin and axes.
     */
    private static boolean isPointInsideLoopOrNearBoundary(Vec3 point, List<Vec3> loop,
                                                           Vec3 origin, Vec3 xAxis, Vec3 yAxis,
                                                           double tolerance) {
        return isPointInsideLoop(point, loop, origin, xAxis, yAxis) ||
                distanceToProjectedLoop(point, loop, origin, xAxis, yAxis) <= tolerance;
    }

    /**
     * Tolerance for boundary tests: 0.25% of the larger projected extent of the loop, never below
     * 1e-6; an empty loop gives 0. Example: extents 200 by 80 give 0.5.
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

    /**
     * 3D variant of distanceToProjectedLoop that projects the point and each loop vertex first.
     */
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

    /**
     * Clamps the projection parameter to [0, 1] so points beyond an end measure to that endpoint;
     * a segment shorter than 1e-9 is treated as a point.
     */
    private static double distanceToSegment2D(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double len2 = dx * dx + dy * dy;
        if (len2 <= 1.0e-18) {
            double sx = px - ax;
            double sy = py - ay;
            return Math.sqrt(sx * sx + sy * sy);
        }

        double t = ((px - ax) * dx + (py - ay) * dy) / len2;
        t = Math.max(0.0, Math.min(1.0, t));
        double cx = ax + t * dx;
        double cy = ay + t * dy;
        double sx = px - cx;
        double sy = py - cy;
        return Math.sqrt(sx * sx + sy * sy);
    }

    /**
     * 3D variant: projects the triangle and the loop into the plane, then tests all three triangle
     * edges against every loop edge.
     */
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

    /**
     * True when any of the three triangle edges meets any loop edge, the closing edge included.
     */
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

    /**
     * A proper crossing needs each segment's endpoints strictly on opposite sides of the other,
     * beyond plus or minus tolerance. Otherwise a touch is accepted when an endpoint is
     * near-collinear and inside the other segment's box grown by tolerance. The tolerance serves
     * both as an area bound (orientation) and as a distance (box).
     */
    private static boolean segmentsIntersect2D(double ax, double ay, double bx, double by,
                                               double cx, double cy, double dx, double dy,
                                               double tolerance) {
        double o1 = orientation2D(ax, ay, bx, by, cx, cy);
        double o2 = orientation2D(ax, ay, bx, by, dx, dy);
        double o3 = orientation2D(cx, cy, dx, dy, ax, ay);
        double o4 = orientation2D(cx, cy, dx, dy, bx, by);

        if (((o1 > tolerance && o2 < -tolerance) || (o1 < -tolerance && o2 > tolerance)) &&
            ((o3 > tolerance && o4 < -tolerance) || (o3 < -tolerance && o4 > tolerance))) {
            return true;
        }

        return (Math.abs(o1) <= tolerance && pointOnSegment2D(cx, cy, ax, ay, bx, by, tolerance)) ||
               (Math.abs(o2) <= tolerance && pointOnSegment2D(dx, dy, ax, ay, bx, by, tolerance)) ||
               (Math.abs(o3) <= tolerance && pointOnSegment2D(ax, ay, cx, cy, dx, dy, tolerance)) ||
               (Math.abs(o4) <= tolerance && pointOnSegment2D(bx, by, cx, cy, dx, dy, tolerance));
    }

    /**
     * Twice the signed area of a, b, c: positive when c lies left of a->b, negative when right,
     * zero when collinear.
     */
    private static double orientation2D(double ax, double ay, double bx, double by, double cx, double cy) {
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    }

    /**
     * Bounding-box test only; callers pair it with a collinearity check.
     */
    private static boolean pointOnSegment2D(double px, double py, double ax, double ay, double bx, double by, double tolerance) {
        return px >= Math.min(ax, bx) - tolerance && px <= Math.max(ax, bx) + tolerance &&
               py >= Math.min(ay, by) - tolerance && py <= Math.max(ay, by) + tolerance;
    }

    /**
     * True for any B-spline entity, checked across all types so complex entities match, and for
     * curve-bounded, rectangular-trimmed or generic bounded surfaces, checked on the primary type
     * only.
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
     * Number of non-null loops flagged outer; a null list counts 0.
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

    /**
     * Total edges over all loops; null loops or edge lists add nothing.
     */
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
     * Short text summary of a patch for logs: mesh counts, NURBS grid and degrees, a fixed label
     * for analytic patches, or the class name.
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
        // Reuses the regular face tessellation. A face that comes back as another object (a whole
        // sphere comes back as a Sphere) is tessellated and placed by its coordinates; a null result
        // or an object with no triangle mesh yields null.
        ObjectInfo faceInfo = processAdvancedFace(faceEntity, entities, coords, "BRepFace");
        if (faceInfo == null || faceInfo.getObject().canConvertToTriangleMesh() == Object3D.CANT_CONVERT) {
            return null;
        }

        // A TriangleMesh result is used with its vertex positions as stored; only converted
        // objects get their coords' fromLocal transform applied.
        TriangleMesh mesh = faceInfo.getObject() instanceof TriangleMesh ? (TriangleMesh) faceInfo.getObject() : null;
        if (mesh == null) {
            mesh = faceInfo.getObject().convertToTriangleMesh(0.01);
            for (MeshVertex vertex : mesh.getVertices()) {
                vertex.r = faceInfo.getCoords().fromLocal().times(vertex.r);
            }
        }
        MeshVertex[] meshVertices = mesh.getVertices();
        TriangleMesh.Face[] meshFaces = mesh.getFaces();
        // Fewer than three vertices or no faces gives null rather than an empty patch.
        if (meshVertices == null || meshVertices.length < 3 || meshFaces == null || meshFaces.length == 0) {
            return null;
        }

        ArrayList<Vec3> vertices = new ArrayList<>(meshVertices.length);
        for (MeshVertex vertex : meshVertices) {
            vertices.add(new Vec3(vertex.r));
        }
        ArrayList<int[]> faces = new ArrayList<>(meshFaces.length);
        for (TriangleMesh.Face meshFace : meshFaces) {
            // Only the three corner indices of each face are carried over.
            faces.add(new int[]{meshFace.getVertex(0), meshFace.getVertex(1), meshFace.getVertex(2)});
        }
        STEPBRepObject.MeshBackedPatch patch = new STEPBRepObject.MeshBackedPatch();
        patch.setTessellation(vertices, faces);
        return patch;
    }

    /**
     * Builds a NURBS mesh trimmed by the face loops in BSplineSurfaceImporter. Samples per
     * direction are 8 per control point clamped to 32..220: 3 controls give 32, 10 give 80, 40
     * give 220. Loops with fewer than three points are dropped together with their outer flags, so
     * the two lists stay aligned.
     */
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
            if (points.size() < 3) {
                continue;
            }
            loopPoints.add(points);
            outerFlags.add(loop.isOuter());
        }

        if (loopPoints.isEmpty()) {
            return null;
        }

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

    /**
     * Untrimmed NURBS mesh with no loops passed, sampled at 6 per control point clamped to
     * 28..180: 4 controls give 28, 10 give 60, 50 give 180. The lower sample cap than the trimmed
     * mesh keeps this candidate cheaper.
     */
    private static STEPBRepObject.MeshBackedPatch createExactNurbsDisplayPatch(STEPBRepObject.NurbsPatch patch) {
        if (patch == null) {
            return null;
        }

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
        return createMeshBackedPatch(mesh);
    }

    /**
     * Moves a TriangleMesh's positions and corner indices into a MeshBackedPatch; a null mesh,
     * fewer than three vertices or no faces gives null.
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


    /**
     * Supertype names matched through getAllTypes in createSurfacePatch.
     */
    private static final String BOUNDED_SURFACE = "BOUNDED_SURFACE";
    private static final String SWEPT_SURFACE = "SWEPT_SURFACE";

    /**
     * Returns 1 when the list starts with a non-numeric entry followed by two numeric degrees and
     * a list, else 0. Example: ('face', 3, 3, (...)) gives 1; (3, 3, (...), ...) gives 0.
     */
    private static int detectBSplineBaseOffset(List<Object> params) {
        if (params == null || params.isEmpty()) {
            return 0;
        }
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
     * In a full parameter list of 12 or more entries the knot data sits after the name and the
     * seven inherited B-spline surface attributes: u multiplicities, v multiplicities, u knots and
     * v knots as four consecutive lists. Otherwise offset 0 is used and the lists are read from
     * the start.
     */
    private static int detectBSplineKnotOffset(List<Object> params) {
        if (params == null || params.isEmpty()) {
            return 0;
        }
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
     * Accepts anything whose trimmed text parses as a double; null gives false.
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
     * Turns each face bound into a BRepLoop of straight edges between consecutive loop vertices,
     * closing back to the first. Each bound gets its own vertex list and dedup map, so indices are
     * local to the bound, and its vertices are then appended to allVertices. Bounds yielding fewer
     * than two indices, such as a single-vertex VERTEX_LOOP, are skipped, and ensureOuterLoop then
     * marks the largest loop when none is flagged outer.
     */
    private static ArrayList<STEPBRepObject.BRepLoop> extractFaceLoops(STEPEntity faceEntity, Map<String, STEPEntity> entities, List<Vec3> allVertices) {
        ArrayList<STEPBRepObject.BRepLoop> loops = new ArrayList<>();
        ArrayList<Integer> loopSizes = new ArrayList<>();
        
        List<Object> bounds = faceEntity.getListParameter(1);
        if (bounds == null) return loops;

        for (Object boundRefObj : bounds) {
            if (!(boundRefObj instanceof String)) continue;

            STEPEntity boundEntity = entities.get((String) boundRefObj);
            if (boundEntity == null) continue;

            ArrayList<Vec3> vertexList = new ArrayList<>();
            HashMap<String, Integer> vertexIndexMap = new HashMap<>();
            
            List<Integer> loopIndices = processFaceBoundToLoop(boundEntity, entities, vertexList, vertexIndexMap);
            if (loopIndices != null && loopIndices.size() >= 2) {
                STEPBRepObject.BRepLoop loop = new STEPBRepObject.BRepLoop();
                // A loop is outer only when its bound entity lists FACE_OUTER_BOUND among its
                // types.
                loop.setOuter(boundEntity.getAllTypes().contains("FACE_OUTER_BOUND")); // Check for outer bound
                
                for (int i = 0; i < loopIndices.size(); i++) {
                    Vec3 start = vertexList.get(loopIndices.get(i));
                    // The modulo closes the loop: the last edge runs from the final vertex back to
                    // the first. With two indices this makes a pair of opposite edges.
                    Vec3 end = vertexList.get(loopIndices.get((i + 1) % loopIndices.size()));
                    
                    STEPBRepObject.BRepEdge edge = new STEPBRepObject.BRepEdge();
                    edge.setStart(start);
                    edge.setEnd(end);
                    // Every edge is recorded as a line; the sampled curve points carry the curve's
                    // shape.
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

    /**
     * If no loop is outer, flags the one with the most vertices, taking the first on ties; missing
     * sizes count as 0. Example: sizes 4, 12, 12 mark the second loop.
     */
    private static void ensureOuterLoop(List<STEPBRepObject.BRepLoop> loops, List<Integer> loopSizes) {
        if (loops == null || loops.isEmpty()) {
            return;
        }

        for (STEPBRepObject.BRepLoop loop : loops) {
            if (loop != null && loop.isOuter()) {
                return;
            }
        }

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

    /**
     * B-spline entities become NURBS patches; the listed analytic, swept, trimmed, offset and
     * composite types become AnalyticPatch records; anything else gives null, and buildBRepFace
     * falls back to a mesh.
     */
    private static STEPBRepObject.SurfacePatch createSurfacePatch(STEPEntity surfaceEntity,
                                                                  Map<String, STEPEntity> entities,
                                                                  CoordinateSystem coords,
                                                                  BoundingBox loopBounds) {
        List<String> allTypes = surfaceEntity.getAllTypes();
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

        return null;
    }

    /**
     * An AnalyticPatch stores the type name, placement frame, loop bounds and every numeric string
     * parameter in order; references and nested lists are left out.
     */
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

    /**
     * Reads degrees and control grid from the B_SPLINE_SURFACE parameters, knots from
     * B_SPLINE_SURFACE_WITH_KNOTS and weights from RATIONAL_B_SPLINE_SURFACE, so simple and
     * complex entities both work. Unparsable degrees or an empty grid give null; missing knots or
     * weights leave those fields unset.
     */
    private static STEPBRepObject.NurbsPatch createNurbsPatch(STEPEntity surfaceEntity,
                                                              Map<String, STEPEntity> entities,
                                                              BoundingBox loopBounds) {
        List<Object> bSplineSurfaceParams = getBSplineSurfaceParameters(surfaceEntity);
        int baseOffset = detectBSplineBaseOffset(bSplineSurfaceParams);
        // With base offset k: degrees at k and k+1, control grid at k+2.
        if (bSplineSurfaceParams == null || bSplineSurfaceParams.size() < baseOffset + 3) {
            return null;
        }

        Object controlPointsObj = bSplineSurfaceParams.get(baseOffset + 2);
        if (!(controlPointsObj instanceof List)) {
            return null;
        }

        int uDegree;
        int vDegree;
        try {
            uDegree = Integer.parseInt(bSplineSurfaceParams.get(baseOffset).toString().trim());
            vDegree = Integer.parseInt(bSplineSurfaceParams.get(baseOffset + 1).toString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }

        // Outer lists become u and their entries v: controlPoints.length is the u count and
        // controlPoints[0].length the v count for knots and weights.
        Vec3[][] controlPoints = extractControlPoints((List<Object>) controlPointsObj, entities);
        if (controlPoints.length == 0) {
            return null;
        }

        STEPBRepObject.NurbsPatch patch = new STEPBRepObject.NurbsPatch();
        patch.setControlPoints(controlPoints);
        patch.setUDegree(uDegree);
        patch.setVDegree(vDegree);
        // Bounds come from the face loops when given, otherwise from all control points.
        patch.setBounds(loopBounds != null ? loopBounds : computeBounds(flattenControlPoints(controlPoints)));

        List<Object> knotParams = getBSplineWithKnotsParameters(surfaceEntity);
        int knotOffset = detectBSplineKnotOffset(knotParams);
        if (knotParams != null && knotParams.size() >= knotOffset + 4) {
            // maxKnotCount caps expansion, so multiplicities exceeding controls + degree + 1 give
            // an empty knot array.
            patch.setUKnots(expandKnots(knotParams.get(knotOffset + 2), knotParams.get(knotOffset),
                    maxKnotCount(controlPoints.length, uDegree)));
            patch.setVKnots(expandKnots(knotParams.get(knotOffset + 3), knotParams.get(knotOffset + 1),
                    maxKnotCount(controlPoints[0].length, vDegree)));
        }

        // Weights are read only for rational entities, and only when their grid matches the
        // control grid.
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

    /**
     * Looks for B_SPLINE_SURFACE parameters inside a complex entity first, then falls back to the
     * whole list for simple B-spline entities; other types give null.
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
     * Same lookup for the knot-specific parameters; only a simple B_SPLINE_SURFACE_WITH_KNOTS
     * entity falls back to its whole list.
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
     * Uses parameter 1 as the placement reference when there are at least two parameters; without
     * a resolvable reference it returns a duplicate of the fallback, or a default frame when the
     * fallback is null.
     */
    private static CoordinateSystem extractSurfaceCoordinateSystem(STEPEntity surfaceEntity,
                                                                   Map<String, STEPEntity> entities,
                                                                   CoordinateSystem fallback) {
        Object positionRef = null;
        if (surfaceEntity.getParameters() != null && surfaceEntity.getParameters().size() > 1) {
            positionRef = surfaceEntity.getParameter(1);
        }
        if (positionRef instanceof String) {
            STEPEntity axisPlacement = entities.get((String) positionRef);
            if (axisPlacement != null) {
                return STEPImporterUtils.extractCoordinateSystem(axisPlacement, entities);
            }
        }
        return fallback == null ? new CoordinateSystem() : fallback.duplicate();
    }

    /**
     * Collects numeric string parameters in order; non-numeric strings such as references fail to
     * parse and are skipped, and lists are ignored.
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
     * Builds a possibly ragged grid: unresolvable points are dropped and empty rows omitted, so
     * rows can differ in length.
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
     * Knot vector length bound: controls + degree + 1, with the degree clamped to 0..controls-1.
     * Example: 5 controls at degree 3 give 9; 2 controls at degree 3 clamp to 1 and give 4.
     */
    private static int maxKnotCount(int controlCount, int degree) {
        int effectiveDegree = Math.max(0, Math.min(degree, controlCount - 1));
        return controlCount + effectiveDegree + 1;
    }

    /**
     * Unbounded form of the three-argument expansion.
     */
    private static double[] expandKnots(Object knotValuesObj, Object multiplicitiesObj) {
        return expandKnots(knotValuesObj, multiplicitiesObj, Integer.MAX_VALUE);
    }

    /**
     * Repeats each knot value by its multiplicity; knots (0, 1) with multiplicities (4, 4) give
     * 0,0,0,0,1,1,1,1. Unparsable pairs are skipped, extra entries in the longer list are ignored,
     * negative multiplicities add nothing, and exceeding maxCount returns an empty array.
     */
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
            // The long sum avoids int overflow for huge multiplicities.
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

    /**
     * Row-major list of all control points.
     */
    private static List<Vec3> flattenControlPoints(Vec3[][] controlPoints) {
        ArrayList<Vec3> points = new ArrayList<>();
        for (Vec3[] row : controlPoints) {
            Collections.addAll(points, row);
        }
        return points;
    }

    /**
     * Weights are the first RATIONAL_B_SPLINE_SURFACE parameter, a list of rows that must match
     * the control grid exactly; any size mismatch or unparsable weight returns null, and no
     * weights are set.
     */
    private static double[][] extractWeightsGrid(STEPEntity surfaceEntity,
                                                 int expectedUCount,
                                                 int expectedVCount) {
        List<Object> rationalParams = surfaceEntity.getParametersForType("RATIONAL_B_SPLINE_SURFACE");
        if (rationalParams == null || rationalParams.isEmpty() || !(rationalParams.get(0) instanceof List)) {
            return null;
        }

        List<Object> weightRows = (List<Object>) rationalParams.get(0);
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

    /**
     * Axis-aligned box of the points; empty input gives a zero-size box at the origin.
     */
    private static BoundingBox computeBounds(List<Vec3> points) {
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

    /**
     * Triangle fan from the first point: n points give n-2 triangles, e.g. points 0..4 give
     * (0,1,2), (0,2,3), (0,3,4). The given list itself becomes the vertex list.
     */
    private static STEPBRepObject.MeshBackedPatch createMeshFallbackPatch(List<Vec3> points) {
        if (points == null || points.size() < 3) {
            return null;
        }

        STEPBRepObject.MeshBackedPatch patch = new STEPBRepObject.MeshBackedPatch();
        ArrayList<int[]> faces = new ArrayList<>();
        for (int i = 1; i < points.size() - 1; i++) {
            faces.add(new int[]{0, i, i + 1});
        }
        patch.setTessellation(points, faces);
        return patch;
    }

    /**
     * Triangulates the first outer loop with every other loop as a hole through STEPImporterUtils,
     * using the outer loop's normal. Each loop's points are appended once into one vertex list;
     * null when there is no outer loop of three points or no triangle results.
     */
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
                vertices.add(new Vec3(point));
            }

            if (loop.isOuter() && outerLoop == null) {
                outerLoop = loopIndices;
            } else {
                holeLoops.add(loopIndices);
            }
        }

        if (outerLoop == null || outerLoop.size() < 3) {
            return null;
        }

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

    /**
     * Maps indices back to points, here for the outer loop's normal.
     */
    private static List<Vec3> idxToPoints(List<Integer> indices, List<Vec3> vertices) {
        ArrayList<Vec3> points = new ArrayList<>(indices.size());
        for (Integer index : indices) {
            points.add(vertices.get(index));
        }
        return points;
    }

    /**
     * Returns null without inspecting the shell, so the chain always continues with the offset
     * check.
     */
    private static ObjectInfo checkForCSGPrimitives(STEPEntity shellEntity, Map<String, STEPEntity> entities, 
                                                   String productName, CoordinateSystem coords) {
        return null;
    }

    /**
     * The first sampled face on an OFFSET_SURFACE decides: its handler result, null included, ends
     * the scan.
     */
    private static ObjectInfo checkForOffsetSurfaces(STEPEntity shellEntity, Map<String, STEPEntity> entities, 
                                                    String productName, CoordinateSystem coords) {
        List<Object> faceRefs = shellEntity.getListParameter(1);
        faceRefs = STEPImporter.sampleListForReducedImport(faceRefs);
        
        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;
            
            STEPEntity faceEntity = entities.get((String) faceRefObj);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;
            
            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity == null) continue;
            
            if ("OFFSET_SURFACE".equals(surfaceEntity.getType())) {
                return CylindricalSurfaceImporter.handleOffsetSurface(surfaceEntity, entities, productName);
            }
        }
        
        return null;
    }

    /**
     * Unlike the offset check, a null result from either handler moves on to the next face. Both
     * tests use all types, so a complex entity carrying both tries both handlers.
     */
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

            // A revolution face that neither the revolution nor the toroidal handler accepts lets
            // the scan continue with later faces.
            if ("SURFACE_OF_REVOLUTION".equals(surfaceEntity.getType())) {
                ObjectInfo info = CylindricalSurfaceImporter.handleSurfaceOfRevolution(faceEntity, surfaceEntity, entities, name);
                if (info != null) return info;
                // Fall back to the toroidal handler
                info = ToroidalSurfaceImporter.handleToroidalSurface(faceEntity, surfaceEntity, entities, name);
                if (info != null) return info;
            }
            // An extrusion face rejected by its handler also continues the scan.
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

            // The first composite face decides: its handler result, null included, ends the scan.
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
            // Only entities carrying B_SPLINE_SURFACE_WITH_KNOTS are tried; the analytic handler
            // is asked first, then the general B-spline importer.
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

            // The first degenerate toroidal face ends the scan with the handler's result.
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

            // The first spherical face decides; a null handler result returns null instead of
            // trying later faces, and the chain then moves on to the torus check.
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

            // Degenerate toroidal surfaces carry their own type name, so they are left for
            // checkForDegenerateToroidal later in the chain.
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
        // A non-reference value or an unknown id leaves no surface to dispatch on.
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
        List<String> allTypes = surfaceEntity.getAllTypes();

        // Primary-type tests come first; from the trimmed-surface check on, getAllTypes is used so
        // complex entities also match.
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
        if ("TOROIDAL_SURFACE".equals(surfaceType) || "DEGENERATE_TOROIDAL_SURFACE".equals(surfaceType)) {
            // Degenerate tori go to the cylindrical importer with the surface only; ordinary tori
            // go to the toroidal importer with the face as well.
            if ("DEGENERATE_TOROIDAL_SURFACE".equals(surfaceType)) {
                return CylindricalSurfaceImporter.handleDegenerateToroidalSurface(surfaceEntity, entities, name);
            }
            return ToroidalSurfaceImporter.handleToroidalSurface(faceEntity, surfaceEntity, entities, name);
        }

        // SURFACE_OF_REVOLUTION / SURFACE_OF_LINEAR_EXTRUSION dispatch
        if ("SURFACE_OF_REVOLUTION".equals(surfaceType)) {
            // The revolution handler is tried before the toroidal handler; only a null first
            // result reaches the second.
            ObjectInfo info = CylindricalSurfaceImporter.handleSurfaceOfRevolution(faceEntity, surfaceEntity, entities, name);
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
        // A plain B_SPLINE_SURFACE without knot or rational parts reaches processGeneralFace and
        // is triangulated from its bounds.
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
            // Planes get their plane normal passed to the triangulation; every remaining type also
            // ends in processPlanarFace via processGeneralFace.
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
        // Parameter 1 of the cylinder is its axis placement; a non-string or non-numeric radius in
        // parameter 2 throws before this point.
        STEPEntity posEnt = entities.get((String) posRefObj);
        CoordinateSystem cylCS = STEPImporterUtils.extractCoordinateSystem(posEnt, entities);

        STEPImportLogger.log("handleCylindricalFace", "face %s radius %.3f cyl-origin %s input %s",
                faceEntity.getId(), radius, cylCS.getOrigin(), coords.getOrigin());

        // Generate the mesh
        TriangleMesh patch = CylindricalSurfaceImporter.createCylindricalSurfacePatch(faceEntity, radius, cylCS, entities);
        if (patch != null) {
            STEPImportLogger.log("handleCylindricalFace", "returning with cylinder coordinate system");
            // Returned with the cylinder's frame rather than the coords argument, which is only
            // logged.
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
        // Parsing still throws for a non-string or non-numeric parameter, so such faces fail
        // rather than returning null.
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
        // Outer and inner bounds share one vertex list and dedup map here, so the outer loop and
        // holes index a single vertex array, unlike extractFaceLoops.
        List<Vec3> vertexList = new ArrayList<>();
        List<int[]> faceIndexList = new ArrayList<>();
        Map<String, Integer> vertexIndexMap = new HashMap<>();

        // Get face bounds (outer bound + inner bounds/holes)
        List<Object> boundRefs = faceEntity.getListParameter(1);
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

            // A bound whose types include FACE_OUTER_BOUND is outer even if FACE_BOUND is also
            // listed; when several are outer the last one wins.
            for (String boundType : boundTypes) {
                if ("FACE_OUTER_BOUND".equals(boundType)) {
                    isOuterBound = true;
                }
                if ("FACE_BOUND".equals(boundType)) {
                    isFaceBound = true;
                }
            }

            if (isOuterBound) {
                outerBound = faceBoundEntity;
            } else if (isFaceBound) {
                innerBounds.add(faceBoundEntity);
            }
        }

        // If no FACE_OUTER_BOUND found, use the face bound with the most edges as outer
        if (outerBound == null && !innerBounds.isEmpty()) {
            // Ties keep the earlier bound; edge counts 8, 16, 16 pick the second bound.
            outerBound = innerBounds.get(0);
            int maxVerts = getBoundVertexCount(outerBound, entities);
            for (STEPEntity b : innerBounds) {
                int vCnt = getBoundVertexCount(b, entities);
                if (vCnt > maxVerts) {
                    maxVerts = vCnt;
                    outerBound = b;
                }
            }
            innerBounds.remove(outerBound);
        }

        // Extract plane coordinate system for face normal
        CoordinateSystem planeCS = null;
        // Only a PLANE supplies a normal from its placement; for other surfaces planeNormal stays
        // null.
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
            // Empty hole loops are dropped, while a one-vertex VERTEX_LOOP hole is still passed
            // on.
            if (holeLoop != null && !holeLoop.isEmpty()) {
                holeLoopIndices.add(holeLoop);
            }
        }

        // Triangulate with outer boundary and holes (subtracting inner loops)
        if (outerLoopIndices != null && outerLoopIndices.size() >= 3) {
            // Fewer than three outer indices produce no triangles, and the method then returns
            // null below.
            Vec3 planeNormal = (planeCS != null) ? planeCS.getZDirection() : null;
            STEPImporterUtils.triangulatePolygonWithHoles(outerLoopIndices, holeLoopIndices,
                vertexList, faceIndexList, planeNormal);
        }

        if (vertexList.isEmpty() || faceIndexList.isEmpty()) {
            return null;
        }

        // Apply import-only face cap
        faceIndexList = applyImportFaceCap(faceIndexList);

        // Create mesh with actual geometry
        Vec3[] vertexArray = vertexList.toArray(new Vec3[0]);
        // The face cap can drop faces but never vertices, so the vertex array is built from the
        // full list.
        int[][] faceArray = faceIndexList.toArray(new int[0][]);
        TriangleMesh mesh = new TriangleMesh(vertexArray, faceArray);

        // The mesh is returned in the caller's coords, not the plane frame.
        return new ObjectInfo(mesh, coords, name);
    }

    /**
     * Returns the number of edges in a FACE_BOUND's EDGE_LOOP.
     */
    private static int getBoundVertexCount(STEPEntity faceBoundEntity, Map<String, STEPEntity> entities) {
        // Counts edge references without resolving them; a VERTEX_LOOP, a missing loop or a
        // non-reference counts 0.
        if (faceBoundEntity == null) return 0;
        Object loopRefObj = faceBoundEntity.getParameter(1);
        if (!(loopRefObj instanceof String)) return 0;
        STEPEntity loopEntity = entities.get((String) loopRefObj);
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
        // Merges all sampled faces into one mesh. Before that it may hand the STEP file to the
        // external mesher when a planar face has holes or an edge is a B-spline or ellipse, and an
        // open shell with a single face goes straight to processAdvancedFace. A null or empty
        // sampled face list gives null.
        faceRefs = STEPImporter.sampleListForReducedImport(faceRefs);
        if (faceRefs == null || faceRefs.isEmpty()) {
            return null;
        }

        File stepFile = STEPImporter.getCurrentStepFile();
        // These shell scans read the shell's full face list, not the sampled one.
        if (ExternalTriMeshImporter.isEnabled() && stepFile != null &&
            (shellHasPlanarFaceWithInnerLoops(shellEntity, entities)
            || shellHasSplineOrEllipseEdges(shellEntity, entities))) {
            STEPImportLogger.log("createGeneralMeshFromShell", "Using external trimesh fallback for shell %s", shellEntity.getId());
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
        // A single-face open shell returns whatever processAdvancedFace yields, which may be a
        // non-mesh object such as a Sphere.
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
        // One cylindrical or conical face switches every face into preserve mode: no face vertices
        // are mapped into the shell frame, and cylindrical or conical faces are built in their
        // surface frame.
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
                // Every face writes into the same vertex list and dedup map, so coincident
                // vertices found by addVertex collapse across faces.
                processFaceIntoGlobalMesh(faceEntity, entities, allVertices, allFaceIndices,
                                          globalVertexIndexMap, coords, hasCylindricalSurfaces);
            }
        }

        // Null when no face produced triangles.
        if (allVertices.isEmpty() || allFaceIndices.isEmpty()) {
            return null;
        }

        // Apply import-only face cap
        allFaceIndices = applyImportFaceCap(allFaceIndices);

        // Create mesh with all the vertex data
        Vec3[] vertexArray = allVertices.toArray(new Vec3[0]);
        int[][] faceArray = allFaceIndices.toArray(new int[0][]);

        // One mesh for the whole shell, in the shell's coords.
        TriangleMesh mesh = new TriangleMesh(vertexArray, faceArray);
        return new ObjectInfo(mesh, coords, name);
    }

    
    /**
     * Dispatches a CSG primitive by type. TORUS prefers the external mesher when it is enabled and
     * a file is known, then falls back to handleCSGTorus; unknown types give null.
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
            if (ExternalTriMeshImporter.isEnabled() && stepFile != null) {
                STEPImportLogger.log("processCSGPrimitive", "CSG TORUS %s using external trimesh fallback", primitiveEntity.getId());
                ObjectInfo triInfo = ExternalTriMeshImporter.importStepAsTriangulatedMesh(stepFile, name, coords);
                if (triInfo != null) return triInfo;
            }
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
     * Applies only in reduced-detail mode with a positive limit, keeping maxFaces faces taken at
     * even strides. Example: 10000 faces with a cap of 4000 give step 2.5 and keep indices 0, 2,
     * 5, 7, 10 and so on. With no cap the same list is returned.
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
        double step = ((double) faceIndices.size()) / ((double) maxFaces);
        for (int i = 0; i < maxFaces; i++) {
            int srcIndex = Math.min((int) Math.floor(i * step), faceIndices.size() - 1);
            reducedFaces.add(faceIndices.get(srcIndex));
        }
        return reducedFaces;
    }
    
    /**
     * Length parse failures throw; only a non-reference position returns null.
     */
    private static ObjectInfo handleCSGBlock(STEPEntity blockEntity, Map<String, STEPEntity> entities, String name) {
        // CSG BLOCK parameters are (name, position, x, y, z). The position is an entity reference,
        // and the three lengths arrive as numeric text.
        Object positionRef = blockEntity.getParameter(1);
        Object xLengthObj = blockEntity.getParameter(2);
        Object yLengthObj = blockEntity.getParameter(3);
        Object zLengthObj = blockEntity.getParameter(4);
        
        if (!(positionRef instanceof String)) return null;
        
        double xLength = Double.parseDouble((String) xLengthObj);
        double yLength = Double.parseDouble((String) yLengthObj);
        double zLength = Double.parseDouble((String) zLengthObj);
        
        STEPEntity positionEntity = entities.get((String) positionRef);
        CoordinateSystem coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);
        // The position is the block's corner; the cube is centred on its origin.
        coords.setOrigin(coords.fromLocal().times(new Vec3(xLength / 2, yLength / 2, zLength / 2)));
        
        // Example: lengths 2, 4, 6 move the origin to local point (1, 2, 3) of the placement
        // frame, the block's centre.
        Cube cube = new Cube(xLength, yLength, zLength);
        return new ObjectInfo(cube, coords, name);
    }

    /**
     * Only the centre comes from the file; the frame is built from fixed (0,0,1) and (0,1,0)
     * directions, so the sphere is axis-aligned. A non-numeric radius throws, and an unresolvable
     * centre gives null.
     */
    private static ObjectInfo handleCSGSphere(STEPEntity sphereEntity, Map<String, STEPEntity> entities, String name) {
        // SPHERE(name, radius, centre), the centre a CARTESIAN_POINT.
        Object positionRef = sphereEntity.getParameter(2);
        Object radiusObj = sphereEntity.getParameter(1);
        
        if (!(positionRef instanceof String)) return null;
        
        double radius = Double.parseDouble((String) radiusObj);
        
        Vec3 centre = STEPImporterUtils.extractCartesianPoint(entities.get((String) positionRef));
        if (centre == null) return null;
        CoordinateSystem coords = new CoordinateSystem(centre, new Vec3(0, 0, 1), new Vec3(0, 1, 0));
        
        // A Sphere with all three radii equal to the STEP radius.
        Sphere sphere = new Sphere(radius, radius, radius);

        return new ObjectInfo(sphere, coords, name);
    }

    private static ObjectInfo handleCSGTorus(STEPEntity torusEntity, Map<String, STEPEntity> entities, String name) {
        // TORUS(name, position, major_radius, minor_radius)
        Object positionRef = torusEntity.getParameter(1);
        Object majorRadiusObj = torusEntity.getParameter(2);
        Object minorRadiusObj = torusEntity.getParameter(3);

        // Parsing and placement lookup still run, so bad numeric parameters throw rather than
        // return null.
        if (!(positionRef instanceof String)) return null;

        double majorRadius = Double.parseDouble((String) majorRadiusObj);
        double minorRadius = Double.parseDouble((String) minorRadiusObj);

        STEPEntity positionEntity = entities.get((String) positionRef);
        CoordinateSystem coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);

        // The parameters are parsed, but no torus object is built
        return null;

    }
    
    /**
     * True when the sampled face list has exactly six ADVANCED_FACEs, each with one bound and a
     * PLANE surface; any other entry rejects. Only topology and surface types are checked, with no
     * angle or length test, so any six-face planar shell without holes passes.
     */
    private static boolean isCubicalShape(STEPEntity shellEntity, Map<String, STEPEntity> entities) {
        List<Object> faceRefs = shellEntity.getListParameter(1);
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
        // Counts surface types over the full face list. Any conical face together with at least
        // two planar faces sends the whole shell to the conical handler; otherwise the first
        // linear-extrusion face goes to its handler. With neither, null lets the chain continue.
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
            // Returns the extrusion handler's result for the first extrusion face, null included.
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
     * Triangulates one face through processAdvancedFace and merges it into the shared vertex list
     * through STEPImporterUtils.addVertex and globalVertexIndexMap, then remaps its face indices
     * to global ones. Only TriangleMesh results are merged; any other object, such as a Sphere,
     * adds nothing. The same lists and map must be passed for every face of the shell.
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
                // Faces are read through their v1, v2 and v3 fields.
                faceFaces[i] = new int[] { meshFaces[i].v1, meshFaces[i].v2, meshFaces[i].v3 };
            }

            Map<Integer, Integer> localToGlobalMap = new HashMap<Integer, Integer>();
            for (int i = 0; i < meshVertices.length; i++) {
                Vec3 vertex = meshVertices[i].r;
                Vec3 originalVertex = vertex;

                // Transform from face coordinate system to shell coordinate system
                if (!preserveSurfaceCoordinates && !faceCoords.equals(shellCoords)) {
                    System.out.println("    Transforming vertex from face to shell coordinates");
                    // Converts from the face frame through world space into the shell frame;
                    // preserve mode skips this, leaving vertices as processAdvancedFace returned
                    // them.
                    vertex = shellCoords.fromLocal().times(faceCoords.toLocal().times(vertex));
                }

                if (i < 5 || i == meshVertices.length - 1) { // Log first 5 and last vertex
                    System.out.println("    Vertex " + i + ": original=" + originalVertex + ", final=" + vertex);
                }

                int globalIndex = STEPImporterUtils.addVertex(vertex, globalVertices, globalVertexIndexMap);
                localToGlobalMap.put(i, globalIndex);
            }

            for (int[] face : faceFaces) {
                int[] globalFace = new int[face.length];
                for (int i = 0; i < face.length; i++) {
                    // Every local index is mapped, since each vertex was added in the loop above.
                    globalFace[i] = localToGlobalMap.get(face[i]);
                }
                globalFaceIndices.add(globalFace);
            }
        }
    }

    /**
     * Walks face, bound, EDGE_LOOP, ORIENTED_EDGE, EDGE_CURVE and then the curve after
     * resolveUnderlyingCurve, stopping at the first B-spline or ellipse. A broken link anywhere in
     * that chain skips only that item.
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

                    // Parameter 3 of ORIENTED_EDGE holds the EDGE_CURVE reference, as in
                    // buildSampledLoopFromEdgeLoop.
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
     * True when any PLANE face has more than one bound, i.e. at least one hole besides its outer
     * bound.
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
     * True on the first toroidal or degenerate toroidal face, or on a surface of revolution whose
     * profile is a CIRCLE; other revolved profiles do not count.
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
     * Resolves ADVANCED_FACE parameter 2 to its surface. Unrecognised surface types only print a
     * warning and are still returned, so callers see every resolvable surface.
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
        
        if (!isValidSurface) {
            System.err.println("Warning: ADVANCED_FACE contains non-standard surface type: " + surfaceType);
        }
        
        return surfaceEntity;
    }
    
    // === SURFACE TYPE HELPER METHODS ===
    
    private static boolean isElementarySurface(String type) {
        // Primary type names only; complex entities with another primary type are not matched
        // here.
        return "PLANE".equals(type) || 
               "CYLINDRICAL_SURFACE".equals(type) || 
               "CONICAL_SURFACE".equals(type) || 
               "SPHERICAL_SURFACE".equals(type) || 
               "TOROIDAL_SURFACE".equals(type) ||
               "DEGENERATE_TOROIDAL_SURFACE".equals(type);
    }
    
    /**
     * Checked across all types so complex B-spline entities match.
     */
    private static boolean isBSplineSurface(List<String> types) {
        return types.contains("B_SPLINE_SURFACE_WITH_KNOTS") ||
               types.contains("RATIONAL_B_SPLINE_SURFACE") ||
               types.contains("B_SPLINE_SURFACE");
    }
    
    /**
     * Revolution and extrusion are matched on the primary type, the SWEPT_SURFACE supertype across
     * all types.
     */
    private static boolean isSweptSurface(String type, List<String> types) {
        return "SURFACE_OF_LINEAR_EXTRUSION".equals(type) ||
               "SURFACE_OF_REVOLUTION".equals(type) ||
               types.contains("SWEPT_SURFACE");
    }
    
    /**
     * All three bounded forms are matched across all types.
     */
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
        // Parameter 1 of a face bound is its loop reference; the orientation flag in parameter 2
        // is not read, so loop winding is not adjusted here.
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
            // Three sampled indices are enough to bound an area; fewer, as when no edge curve
            // could be sampled, fall back to ordering the oriented edges.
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
                // The ordered loop can be short or open when edges do not chain; callers check its
                // size.
                return orderEdgesToFormLoop(loopEdges);
            }
            return null;
        }
        
        // Try VERTEX_LOOP
        if ("VERTEX_LOOP".equals(loopEntity.getType())) {
            // A VERTEX_LOOP yields a single index, which callers requiring two or three indices
            // drop.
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
        // Samples each edge curve with 32 passed to sampleEdgeCurve, reverses the samples when the
        // edge's orientation flag is false, and appends their indices. Consecutive equal indices
        // are collapsed, so where addVertex returns the same index for an edge end and the next
        // edge start only one is kept, and a last index equal to the first is dropped, leaving an
        // open list that callers close.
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

            List<Vec3> samples = STEPImporterUtils.sampleEdgeCurve(edgeCurve, entities, 32);
            if (samples == null || samples.isEmpty()) {
                continue;
            }

            boolean forward = true;
            // Parameter 4 is the orientation flag; an unparsable value keeps the forward
            // direction.
            Object flagValue = orientedEdge.getParameter(4);
            if (flagValue instanceof String) {
                try {
                    forward = STEPImporterUtils.parseLogicalValue((String) flagValue);
                } catch (IllegalArgumentException ex) {
                    forward = true;
                }
            }
            if (!forward) {
                Collections.reverse(samples);
            }

            for (Vec3 p : samples) {
                int idx = STEPImporterUtils.addVertex(p, vertexList, vertexIndexMap);
                if (loopIndices.isEmpty() || !loopIndices.get(loopIndices.size() - 1).equals(idx)) {
                    loopIndices.add(idx);
                }
            }
        }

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
        // Without holes this is a fan from the first index: five indices give (0,1,2), (0,2,3),
        // (0,3,4) in loop positions.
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

        // A plane frame, when given, supplies both the normal and the sorting axis; otherwise both
        // come from the outer loop.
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
            if (hole.size() < 3) continue;
            // 選 min X 的頂點作為錨點
            double minU = Double.MAX_VALUE;
            int leftmostIdx = 0;
            for (int i = 0; i < hole.size(); i++) {
                Vec3 p = vertices.get(hole.get(i));
                // u is the raw dot product with xAxis, measured from the world origin; only its
                // order matters for anchors and sorting.
                double u = p.dot(xAxis);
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
                    // Score adds the distance and 100 times the absolute cosine between the link
                    // and xAxis, so links across xAxis are favoured unless much longer. Example:
                    // distance 2 straight along xAxis scores 102, while distance 5 at right angles
                    // scores 5.
                    double score = dist + angle * 100.0; 

                    if (score < bestScore) {
                        bestScore = score;
                        bestVertex = polyVertex;
                        bestInsertPos = i + 1; // 在 i 後面插入
                    }
                }
            }

            // 退化處理：如果找不到，退化為直接找最近點
            if (bestVertex == -1) {
                // bestScore is still Double.MAX_VALUE here, so this picks the plain nearest vertex
                // without a visibility test.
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
            // Inserting [P, hole..., P] right after P's own slot places a duplicate P beside the
            // original; sanitizePolygon removes it, leaving P, h0 ... hk, P in the merged outline.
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
        /**
         * hole is the index list, leftmostIdx the position of its minimum-u vertex, and minX that
         * u value, used as the sort key.
         */
        List<Integer> hole;
        int leftmostIdx;
        double minX;

        HoleInfo(List<Integer> hole, int leftmostIdx, double minX) {
            this.hole = hole;
            this.leftmostIdx = leftmostIdx;
            this.minX = minX;
        }
    }

    /**
     * Maps an index list to its points for the normal and winding helpers.
     */
    private static List<Vec3> idxToPts(List<Integer> idx, List<Vec3> verts) {
        List<Vec3> pts = new ArrayList<>(idx.size());
        for (Integer i : idx) pts.add(verts.get(i));
        return pts;
    }

    /**
     * Returns [outerV, hole loop from its anchor, outerV], reversing the hole when its winding
     * matches the outer polygon's about the normal. Example: outer and hole both CCW, hole
     * [a,b,c,d] anchored at c becomes [d,c,b,a], rotated to [c,b,a,d].
     */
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
        Collections.rotate(holeLoop, -rot);

        // build: [outerV, rotated hole loop starting at the anchor..., outerV]
        List<Integer> path = new ArrayList<>(holeLoop.size() + 2);
        path.add(outerV);
        path.addAll(holeLoop);
        path.add(outerV);
        return path;
    }

    private static void sanitizePolygon(List<Integer> poly) {
        // 去除完全重複的索引 (處理 collapse 後的重疊點)
        for (int i = poly.size() - 1; i > 0; i--) {
            // Scans from the end so removals do not shift indices still to be checked; only
            // adjacent duplicates go, e.g. [1,2,2,3,1] becomes [1,2,3] once the first-last check
            // has run.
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
        if (polygon.size() < 3) {
            return;
        }

        List<Integer> workingPolygon = new ArrayList<>(polygon);
        Vec3 normal = planeNormal;
        if (normal == null) {
            normal = STEPImporterUtils.calculatePolygonNormal(idxToPts(workingPolygon, vertices));
        }
        // Winding is computed once about the normal; isEar uses it to tell convex corners from
        // reflex ones.
        boolean ccw = STEPImporterUtils.isCounterClockwise(idxToPts(workingPolygon, vertices), normal);

        // Each pass removes exactly one vertex, ear or not, so n vertices always give n-2
        // triangles and the loop ends.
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
        // Both vectors start at p0, so the cross product's sign along the normal gives the turn
        // p0->p1->p2, which must agree with the polygon's winding.
        Vec3 v12 = p2.minus(p0);
        Vec3 cross = v01.cross(v12);
        
        // 計算與平面法線的內積，判斷此角是否為凸角
        double orientation = cross.dot(normal);
        
        // 如果方向不一致 (即「凹角」)，則這個角不可能是 Ear
        if (Math.abs(orientation) < 1e-10) return false; // 共線，跳過
        if (ccwPoly ? (orientation < 0) : (orientation > 0)) {
            return false;
        }

        // Check no other vertices inside triangle
        for (int idx : polygon) {
            if (idx == v0 || idx == v1 || idx == v2) continue;

            Vec3 p = vertices.get(idx);
            if (pointInTriangle(p, p0, p1, p2)) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * Barycentric test with dot products in 3D, counting boundary points as inside. Example: a =
     * (0,0,0), b = (1,0,0), c = (0,1,0) and p = (0.25,0.25,0) give u = 0.25 and v = 0.25, so p is
     * inside.
     */
    private static boolean pointInTriangle(Vec3 p, Vec3 a, Vec3 b, Vec3 c) {
        Vec3 v0 = c.minus(a);
        Vec3 v1 = b.minus(a);
        Vec3 v2 = p.minus(a);
        
        double dot00 = v0.dot(v0);
        double dot01 = v0.dot(v1);
        double dot02 = v0.dot(v2);
        double dot11 = v1.dot(v1);
        double dot12 = v1.dot(v2);
        
        double invDenom = 1.0 / (dot00 * dot11 - dot01 * dot01);
        double u = (dot11 * dot02 - dot01 * dot12) * invDenom;
        double v = (dot00 * dot12 - dot01 * dot02) * invDenom;
        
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
        // Visible means the link crosses no edge of the current polygon or of any hole, ignoring
        // edges that touch either endpoint; whether the link lies inside the polygon is not
        // tested.
        Vec3 p1 = vertices.get(v1);
        Vec3 p2 = vertices.get(v2);
        
        // Check against polygon edges
        for (int i = 0; i < polygon.size(); ++i) {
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
    
    /**
     * Solves p1 + t1*(p2-p1) = p3 + t2*(p4-p3) using cross products taken along the normal, an
     * intersection within the plane. d2 = 0 means parallel and counts as no crossing; both ranges
     * include 0 and 1.
     */
    private static boolean segmentsIntersect(Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4, Vec3 normal) {
        double d1 = crossProduct2D(p3.minus(p1), p4.minus(p3), normal);
        double d2 = crossProduct2D(p2.minus(p1), p4.minus(p3), normal);
        double d3 = crossProduct2D(p1.minus(p3), p2.minus(p1), normal);
        double d4 = crossProduct2D(p4.minus(p3), p2.minus(p1), normal);
        
        if (d2 == 0) return false;
        
        double t1 = d1 / d2;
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
        Map<Integer, List<LoopEdge>> endIndexMap = new HashMap<>();
        
        // Edges are indexed by start and end vertex so the walk can find the edge leaving each
        // vertex.
        for (LoopEdge edge : loopEdges) {
            startIndexMap.computeIfAbsent(edge.getStartIndex(), k -> new ArrayList<>()).add(edge);
            endIndexMap.computeIfAbsent(edge.getEndIndex(), k -> new ArrayList<>()).add(edge);
        }
        
        List<Integer> loopVertexIndices = new ArrayList<>();
        
        if (loopEdges.isEmpty()) {
            return loopVertexIndices;
        }
        
        // Start with the first edge
        LoopEdge startingEdge = loopEdges.get(0);
        // The starting edge adds both endpoints, each later edge only its end. Example: edges
        // 0->1, 2->0, 1->2 give 0, 1, 2, 0, so a closed chain ends by repeating the start index.
        loopVertexIndices.add(startingEdge.getStartIndex());
        loopVertexIndices.add(startingEdge.getEndIndex());
        
        // Remove the starting edge from maps
        removeEdgeFromMaps(startingEdge, startIndexMap, endIndexMap);
        
        int currentIndex = startingEdge.getEndIndex();
        
        while (true) {
            // The walk stops at a vertex with no unused outgoing edge; reversed or disconnected
            // edges are left out of the loop.
            List<LoopEdge> nextEdges = startIndexMap.get(currentIndex);
            
            if (nextEdges == null || nextEdges.isEmpty()) {
                // No more connected edges
                break;
            }
            
            // When several unused edges leave the same vertex, the one added first is taken.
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
        // Empty buckets are removed, so a later lookup returns null and the walk stops.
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
        // Only a VERTEX_POINT is accepted; callers needing three indices, such as the planar
        // triangulation, get no triangles from this single-index loop.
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
