package brinetro.translators.step.importer;

import brinetro.math.BoundingBox;
import brinetro.object.STEPBRepObject;
import brinetro.translators.step.model.STEPEntity;
import java.util.List;

public class ManifoldSolidBRepImporter {

	private static boolean shouldUseDisplayPatchForFace(STEPBRepObject.SurfacePatch patch,
			STEPBRepObject.MeshBackedPatch displayPatch) {
		if (displayPatch == null) {
			return false;
		}
		// Of the patch types tested here, only a strip-like NURBS patch takes the display mesh.
		// Any other type takes it whenever one exists.
		if (patch instanceof STEPBRepObject.MeshBackedPatch) {
			// A mesh-backed patch is used as it is.
			return false;
		}
		if (patch instanceof STEPBRepObject.NurbsPatch) {
			return isStripLikeNurbsPatch((STEPBRepObject.NurbsPatch) patch);
		}
		return true;
	}

	private static boolean shouldUseFilteredExactNurbsDisplayPatch(STEPBRepObject.MeshBackedPatch originalPatch,
			STEPBRepObject.MeshBackedPatch filteredPatch, BoundingBox loopBounds) {
		if (originalPatch == null || filteredPatch == null || loopBounds == null) {
			return false;
		}
		// Passing 0 loop edges here drops that term, so the density threshold is just max(256,
		// originalFaceCount / 25).
		if (isSuspiciousHeavyCutFilteredPatch(originalPatch, filteredPatch, 0)) {
			return false;
		}
		int originalFaceCount = originalPatch.getFaceCount();
		int filteredFaceCount = filteredPatch.getFaceCount();
		if (originalFaceCount <= 0 || filteredFaceCount <= 0) {
			return false;
		}
		// For example, 100 faces kept out of 4000 gives 0.025, which passes this gate. It then
		// needs at least max(32, 100) = 100 faces at the last test, and it has exactly that.
		double keptRatio = (double) filteredFaceCount / (double) originalFaceCount;
		if (keptRatio < 0.02) {
			return false;
		}
		BoundingBox filteredBounds = filteredPatch.getBounds();
		if (filteredBounds == null) {
			return false;
		}
		// The 1.0e-6 floor keeps a loop that is flat along one axis from having zero extent. The
		// patch is then allowed only about 1.05e-6 of thickness on that axis.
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
		// A count that did not drop means filtering removed nothing, so the bounds check above is
		// enough.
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
		int sparseTrimThreshold = Math.max(64, loopEdgeCount);
		int minDenseFilteredFaces = Math.max(160, loopEdgeCount * 2);
		if (trimmedFaceCount <= sparseTrimThreshold
				&& filteredFaceCount >= minDenseFilteredFaces
				&& filteredMaxRatio <= 1.2) {
			return true;
		}
		if (trimmedFaceCount * 4 <= filteredFaceCount
				&& filteredFaceCount >= Math.max(192, loopEdgeCount * 2)
				&& filteredMaxRatio <= 1.2) {
			return true;
		}
		if (trimmedFaceCount * 8 <= filteredFaceCount
				&& filteredMaxRatio <= 1.15) {
			return true;
		}
		// The three accepts above skip this usability check. Everything below also requires it.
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
		if (filteredFaceCount < minUsefulFaces) {
			return false;
		}
		if (filteredFaceCount >= trimmedFaceCount * 0.45) {
			return true;
		}
		if (filteredFaceCount >= trimmedFaceCount * 0.60) {
			return true;
		}
		return filteredMaxRatio <= Math.min(
				1.02,
				trimmedMaxRatio + 0.02);
	}

	private static boolean shouldKeepTrimmedDisplayPatchAsFallback(STEPBRepObject.NurbsPatch patch,
			STEPBRepObject.MeshBackedPatch trimmedPatch, BoundingBox loopBounds, int loopEdgeCount) {
		if (patch == null || trimmedPatch == null || loopBounds == null) {
			return false;
		}
		// A strip-like NURBS patch keeps its trimmed mesh before any usability, count or bounds
		// check.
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
		// With 200 loop edges the dense limit is 6400 faces. More triangles than that rejects the
		// trimmed mesh as a fallback.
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
	 * Flags a filtered mesh that kept at most 55% of the original faces yet still has many faces
	 * left. With 10000 original faces and 20 loop edges the threshold is max(256, 160, 400) = 400,
	 * so keeping 5000 faces (ratio 0.5) counts as suspicious.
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

	private static double boundsRatio(double extent, double referenceExtent) {
		// The 1.0e-9 floor avoids division by zero. An extent of 12 against a reference of 10
		// gives 1.2, and signs are ignored.
		double denom = Math.max(1.0e-9, Math.abs(referenceExtent));
		return Math.abs(extent) / denom;
	}

	/**
	 * Returns true when the display mesh exceeds the loop bounds by more than 20% on any axis.
	 * Missing inputs return false, so the patch is not discarded.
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
		// An unusable filtered exact mesh goes straight to the importer fallback, which may be
		// null.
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
		// This runs only after replacement was approved. The importer patch wins only if it passes
		// its own checks; otherwise the suspicious filtered patch is still returned.
		if (isSuspiciousHeavyCutFilteredPatch(exactDisplayPatch, filteredExactDisplayPatch, loopEdgeCount)) {
			STEPBRepObject.MeshBackedPatch importerFallback = chooseImporterDisplayPatchFallback(
					importerDisplayPatch,
					loopBounds,
					loopEdgeCount);
			if (importerFallback != null) {
				return importerFallback;
			}
		}
		if (trimmedBounds != null && filteredBounds != null) {
			// Raw loop extents are passed here rather than the clamped ones, so a flat axis is
			// divided by 1.0e-9 instead of 1.0e-6.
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
	 * Returns null unless the importer mesh is usable, within 1.2 times the loop bounds, and has
	 * at least max(96, loopEdgeCount) faces.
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
		// Severe means one axis above 1.35, or two axes above 1.25. Ratios of 1.3, 1.3 and 1.0 are
		// severe even though none passes 1.35.
		boolean severeTrimmedOverrun = trimmedMaxRatio > 1.35 || severelyOversizedAxes >= 2;
		double retainedFaceRatio = (double) recoveredFaceCount / (double) trimmedFaceCount;
		// A positive value means the recovered mesh fits the loop bounds more tightly than the
		// trimmed one.
		double recoveredImprovement = trimmedMaxRatio - recoveredMaxRatio;
		if (severeTrimmedOverrun) {
			// Even a far better fit is refused when the recovered mesh keeps under 12% of the
			// trimmed face count.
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
		if (trimmedLooksOversized
				&& recoveredFitsLoopsTightly
				&& recoveredImprovement >= 0.04
				&& recoveredFaceCount >= Math.max(96, minExpectedTrimmedFaces)) {
			return true;
		}
		// This is computed here but only read after the two early accepts below, which do not
		// depend on it.
		boolean trimmedLooksSparse = trimmedFaceCount < minExpectedTrimmedFaces
				|| retainedFaceRatio >= 2.0
				|| (trimmedMaxRatio >= 1.08
				&& retainedFaceRatio >= 1.5);
		// These two accepts use the same face-count and 1.2 ratio limits as the first two tests in
		// shouldPreferExactFilteredDisplayPatchOverTrimmed.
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
		// A sparse trimmed mesh is replaced only by one with at least double its faces, never
		// fewer than 96. The replacement must also fit within 1.08 and be no looser than the
		// trimmed mesh plus 0.02.
		if (recoveredFaceCount < Math.max(96, trimmedFaceCount * 2)) {
			return false;
		}
		return recoveredMaxRatio <= 1.08
				&& recoveredMaxRatio <= trimmedMaxRatio + 0.02;
	}

}
