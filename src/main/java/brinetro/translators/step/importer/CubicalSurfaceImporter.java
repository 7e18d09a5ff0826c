/*
 * Turns a STEP solid whose closed shell has exactly six planar advanced faces into an axis-aligned
 * Cube centred on the bounding box of the shell's vertices. handleCubicalSurface goes through each
 * face, its first bound, the edge loop and the edge curves. processVertex resolves each vertex
 * reference to a Cartesian position. Positions go into one map shared across all faces, so a
 * corner used by several faces is stored once. Mismatches in the checked entity types or parameter
 * shapes return null.
 */
package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CubicalSurfaceImporter {

	/**
	 * Not instantiable; the class holds only static helpers.
	 */
	private CubicalSurfaceImporter() {
	}

	/**
	 * Returns null unless the structure matches; otherwise sizes come from vertex extents, e.g.
	 * vertices spanning (0,0,0) to (2,4,6) give dimensions (2,4,6) and centre (1,2,3).
	 */
	public static ObjectInfo handleCubicalSurface(
			STEPEntity manifestSolidBrepEntity,
			Map<String, STEPEntity> entities,
			String name) {

		// Parameter 1 of the solid entity is expected to reference the shell.
		Object shellRef = manifestSolidBrepEntity.getParameter(1);
		if (!(shellRef instanceof String)) {
			return null;
		}

		STEPEntity closedShellEntity = entities.get((String) shellRef);
		if (closedShellEntity == null || !"CLOSED_SHELL".equals(closedShellEntity.getType())) {
			return null;
		}

		Object facesObj = closedShellEntity.getParameter(1);
		if (!(facesObj instanceof List)) {
			return null;
		}

		@SuppressWarnings("unchecked")
		List<String> faceRefs = (List<String>) facesObj;

		// Any six-faced closed shell passes this check; the result depends only on the vertex
		// bounding box, not on the faces being square or perpendicular.
		if (faceRefs.size() != 6) {
			return null;
		}

		// Keyed by vertex reference, so the same vertex reached from several edges or faces is
		// resolved only once.
		Map<String, Vec3> vertexPositions = new HashMap<>();
		List<Vec3> faceNormals = new ArrayList<>();

		for (String faceRef : faceRefs) {
			STEPEntity advancedFaceEntity = entities.get(faceRef);
			if (!"ADVANCED_FACE".equals(advancedFaceEntity.getType())) {
				return null;
			}

			Object boundsObj = advancedFaceEntity.getParameter(1);
			if (!(boundsObj instanceof List)) {
				return null;
			}

			@SuppressWarnings("unchecked")
			List<String> boundRefs = (List<String>) boundsObj;
			if (boundRefs.isEmpty()) {
				return null;
			}

			Object surfaceRef = advancedFaceEntity.getParameter(2);
			if (!(surfaceRef instanceof String)) {
				return null;
			}

			STEPEntity planeEntity = entities.get((String) surfaceRef);
			if (!"PLANE".equals(planeEntity.getType())) {
				return null;
			}

			// Only the first bound of each face is read; any further bounds are ignored. A
			// FACE_OUTER_BOUND is a FACE_BOUND too.
			STEPEntity faceBoundEntity = entities.get(boundRefs.get(0));
			// The regex accepts both FACE_BOUND and FACE_OUTER_BOUND.
			if (!faceBoundEntity.getType().matches("FACE_(OUTER_)?BOUND")) {
				return null;
			}

			Object edgeLoopRef = faceBoundEntity.getParameter(1);
			if (!(edgeLoopRef instanceof String)) {
				return null;
			}

			STEPEntity edgeLoopEntity = entities.get((String) edgeLoopRef);
			if (!"EDGE_LOOP".equals(edgeLoopEntity.getType())) {
				return null;
			}

			Object edgeListObj = edgeLoopEntity.getParameter(1);
			if (!(edgeListObj instanceof List)) {
				return null;
			}

			@SuppressWarnings("unchecked")
			List<String> orientedEdgeRefs = (List<String>) edgeListObj;

			// Edges of an unexpected type are skipped with continue, not rejected, so a face can
			// contribute only part of its vertices.
			for (String orientedEdgeRef : orientedEdgeRefs) {
				STEPEntity orientedEdgeEntity = entities.get(orientedEdgeRef);
				if (!"ORIENTED_EDGE".equals(orientedEdgeEntity.getType())) {
					continue;
				}

				// Parameter 3 of an ORIENTED_EDGE is taken as its edge curve reference.
				Object edgeCurveRef = orientedEdgeEntity.getParameter(3);
				if (!(edgeCurveRef instanceof String)) {
					continue;
				}

				STEPEntity edgeCurveEntity = entities.get((String) edgeCurveRef);
				if (!"EDGE_CURVE".equals(edgeCurveEntity.getType())) {
					continue;
				}

				String startVertexRef = (String) edgeCurveEntity.getParameter(1);
				String endVertexRef = (String) edgeCurveEntity.getParameter(2);

				processVertex(startVertexRef, entities, vertexPositions);
				processVertex(endVertexRef, entities, vertexPositions);
			}

			// A plane whose placement is not an AXIS2_PLACEMENT_3D still counts as a face; it just
			// adds no normal.
			Object placementRef = planeEntity.getParameter(1);
			if (placementRef instanceof String) {
				STEPEntity axis2PlacementEntity = entities.get((String) placementRef);
				if ("AXIS2_PLACEMENT_3D".equals(axis2PlacementEntity.getType())) {
					CoordinateSystem planeCoords = STEPImporterUtils.extractCoordinateSystem(axis2PlacementEntity, entities);
					faceNormals.add(planeCoords.getZDirection());
				}
			}
		}

		// Without at least one point the min and max sentinels below would stay in place and give
		// meaningless dimensions.
		if (vertexPositions.isEmpty()) {
			return null;
		}

		// The extreme starting values make sure the first point replaces both corners on every
		// axis.
		Vec3 minPoint = new Vec3(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		Vec3 maxPoint = new Vec3(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);

		for (Vec3 point : vertexPositions.values()) {
			minPoint.x = Math.min(minPoint.x, point.x);
			minPoint.y = Math.min(minPoint.y, point.y);
			minPoint.z = Math.min(minPoint.z, point.z);

			maxPoint.x = Math.max(maxPoint.x, point.x);
			maxPoint.y = Math.max(maxPoint.y, point.y);
			maxPoint.z = Math.max(maxPoint.z, point.z);
		}

		Vec3 dimensions = maxPoint.minus(minPoint);

		// Compute center (world-space bounding center)
		Vec3 center = minPoint.plus(dimensions.times(0.5));

		Vec3 centreForPlacement = new Vec3(center);

		// Build a coordinate system at the bounding center.
		CoordinateSystem coords = new CoordinateSystem(centreForPlacement,
			new Vec3(0, 0, 1),
			new Vec3(0, 1, 0));
		// Keep axes canonical while anchoring at computed center.
		coords.setOrigin(centreForPlacement);

		// Create cube object from bounding sizes
		Cube cubeObject = new Cube(dimensions.x, dimensions.y, dimensions.z);

		STEPImportLogger.log("CubicalSurfaceImporter",
			"faces %d center %s dims %s origin %s",
			faceRefs.size(),
			center,
			dimensions,
			coords.getOrigin());

		return new ObjectInfo(cubeObject, coords, name);
	}

	private static void processVertex(String vertexRef, Map<String, STEPEntity> entities, Map<String, Vec3> vertexPositions) {
		// Positions already resolved through another edge are not read again.
		if (vertexPositions.containsKey(vertexRef)) {
			return;
		}

		STEPEntity vertexPointEntity = entities.get(vertexRef);
		if (!"VERTEX_POINT".equals(vertexPointEntity.getType())) {
			return;
		}

		Object cartesianPointRef = vertexPointEntity.getParameter(1);
		if (!(cartesianPointRef instanceof String)) {
			return;
		}

		STEPEntity cartesianPointEntity = entities.get((String) cartesianPointRef);
		if (!"CARTESIAN_POINT".equals(cartesianPointEntity.getType())) {
			return;
		}

		Object coordsObj = cartesianPointEntity.getParameter(1);
		if (coordsObj instanceof List) {
			@SuppressWarnings("unchecked")
			List<String> coords = (List<String>) coordsObj;
			// Points without exactly three coordinates are silently dropped; Double.parseDouble
			// throws NumberFormatException if a coordinate string is not numeric.
			if (coords.size() == 3) {
				Vec3 position = new Vec3(
					Double.parseDouble(coords.get(0)),
					Double.parseDouble(coords.get(1)),
					Double.parseDouble(coords.get(2))
				);
				vertexPositions.put(vertexRef, position);
			}
		}
	}

}
