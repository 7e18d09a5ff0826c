package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.object.ObjectInfo;
import java.io.File;

/**
 * Hook for tessellating a whole STEP file with an outside tool. No such tool is configured, so it is
 * disabled and the importer's own meshing is used.
 */
final class ExternalTriMeshImporter {
	private ExternalTriMeshImporter() {
	}

	static boolean isEnabled() {
		return false;
	}

	static ObjectInfo importStepAsTriangulatedMesh(File stepFile, String name, CoordinateSystem coords) {
		return null;
	}
}
