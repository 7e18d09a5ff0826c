package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec2;
import brinetro.math.Vec3;
import brinetro.object.Cylinder;
import brinetro.object.MeshVertex;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.translators.step.model.GeometricEdge;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * CylindricalSurfaceImporter with support for several cylinder and cone types
 */
public class CylindricalSurfaceImporter
{
	/**
	 * Shared tolerance for radius comparisons, the axial levels of cone edges, frustum end
	 * classification and hole containment tests.
	 */
	private static final double EPSILON = 1e-9;
	/**
	 * Used both as a bound on 1 - |dot| for axis parallelism and as a radian tolerance for merging
	 * edge angles. 1 - cos θ < 1e-6 holds for θ below about 0.081 degrees.
	 */
	private static final double ANGULAR_TOLERANCE                = 1e-6;
	/**
	 * Segment counts divide arc length by ten times this value, so each segment covers about 0.01
	 * of arc. A radius-1 full circle asks for 628 segments before the cap applies.
	 */
	private static final double MESH_TOLERANCE                   = 1e-3;
	private static final double MIN_RADIUS                       = 1e-6;
	/** Enable detailed debug output for cylinder analysis when true. */
	private static final boolean DEBUG_CYLINDER_ANALYSIS = false;
	private static void debugCylinder(String msg) {
		if (DEBUG_CYLINDER_ANALYSIS) {
			System.out.println(msg);
		}
	}
	/**
	 * Floor on side-mesh segments, so even very small radii keep an octagonal cross-section.
	 */
	private static final int    MIN_SEGMENTS                     = 8;
	/**
	 * Cap on segments. A full circle reaches it once the radius passes about 0.573, since
	 * 2π·0.573/0.01 ≈ 360.
	 */
	private static final int    MAX_SEGMENTS                     = 360;
	/**
	 * Per-direction cap for the hole grid in createCylindricalSideMeshWithHoles. Hole edge lines
	 * are added on top of the capped counts.
	 */
	private static final int    MAX_GRID_SEGMENTS                = 128;
	/**
	 * Classifies the shell, then builds geometry for the recognised pattern. Returns null when the
	 * shell has no face list, no type could be assigned, or the pattern has no builder.
	 */
	public static ObjectInfo handleCylindricalSurface(STEPEntity shellEntity,
		Map<String, STEPEntity> entities, String name) {
		// Analyze all faces in the shell
		CylindricalAnalysisResult analysis = analyzeCylindricalShell(shellEntity, entities);
		// analysis is null when the shell has no face list or determineOverallType left the type
		// unset, for example for a mostly planar shell.
		if (analysis == null) return null;
        // Strict open-shell validation: if caller passed OPEN_SHELL and planar faces are present,
        // do NOT synthesise caps or a full cylinder.
        if ("OPEN_SHELL".equals(shellEntity.getType()) && analysis.planarFaceCount > 0) {
            return null;
        }

		// Process based on discovered pattern
		switch (analysis.type) {
			case COMPLETE_SOLID:
				return handleCompleteSolidCylinder(analysis, name);
				
			case HOLLOW_WITH_HOLES:
				return handleHollowWithHoles(analysis, entities, name);
				
			case HOLLOW:
				return handleHollowCylinder(analysis, name);
				
			case PARTIAL:
				return handlePartialCylinder(analysis, name);
				
			case CSG_PRIMITIVE:
				return handleCSGPrimitive(analysis, name);
				
			case SWEPT_SURFACE:
				return handleSweptCylinder(analysis, name);
				
			case TRIMMED:
				return handleTrimmedCylinder(analysis, name);
				
			case OFFSET:
				return handleOffsetCylinder(analysis, name);
				
			case COMPOSITE:
				return handleCompositeCylinder(analysis, name);
				
			default:
				// Unknown pattern
				return null;
		}
	}

	/**
	 * Returns null unless the position is an AXIS1_PLACEMENT and both height and radius are
	 * strictly positive.
	 */
	public static ObjectInfo handleRightCircularCylinder(STEPEntity cylinderEntity,
		Map<String, STEPEntity> entities, String name) {
		// Position, height and radius are parameters 1..3, after the name
		Object positionRef = cylinderEntity.getParameter(1);
		Object heightObj = cylinderEntity.getParameter(2);
		Object radiusObj = cylinderEntity.getParameter(3);
		
		if (!(positionRef instanceof String)) return null;
		
		STEPEntity positionEntity = entities.get((String)positionRef);
		if (positionEntity == null || !"AXIS1_PLACEMENT".equals(positionEntity.getType())) {
			return null;
		}
		
		// Double.parseDouble throws NullPointerException for a missing value and
		// NumberFormatException for non-numeric text, and the cast throws ClassCastException for a
		// non-String value. Malformed entities therefore raise an exception instead of returning
		// null.
		double height = Double.parseDouble((String)heightObj);
		double radius = Double.parseDouble((String)radiusObj);
		
		if (height <= 0 || radius <= 0) return null;
		
		// Extract the coordinate system from the placement entity
		CoordinateSystem coords = STEPImporterUtils.extractAxis1Placement(positionEntity, entities);
		
		// A taper of 1.0 keeps the top radius equal to the base radius, matching the top/base
		// ratio used for the cones below.
		Cylinder cylinder = new Cylinder(height, radius, radius, 1.0);
		return new ObjectInfo(cylinder, coords, name);
	}
	
	/**
	 * Handle RIGHT_CIRCULAR_CONE CSG primitive
	 */
	public static ObjectInfo handleRightCircularCone(STEPEntity coneEntity,
		Map<String, STEPEntity> entities, String name)
	{
		// Position, height, radius and semi-angle are parameters 1..4, after the name
		Object positionRef = coneEntity.getParameter(1);
		Object heightObj = coneEntity.getParameter(2);
		Object radiusObj = coneEntity.getParameter(3);
		Object semiAngleObj = coneEntity.getParameter(4);
		
		if (!(positionRef instanceof String)) return null;
		
		STEPEntity positionEntity = entities.get((String)positionRef);
		if (positionEntity == null || !"AXIS1_PLACEMENT".equals(positionEntity.getType())) {
			return null;
		}
		
		double height = Double.parseDouble((String)heightObj);
		double radius = Double.parseDouble((String)radiusObj);
		double semiAngle = Double.parseDouble((String)semiAngleObj);
		
		// A zero base radius is accepted here. The taper then becomes 0.
		if (height <= 0 || radius < 0) return null;
		
		// Extract the coordinate system from the placement entity
		CoordinateSystem coords = STEPImporterUtils.extractAxis1Placement(positionEntity, entities);
		
		// Calculate top radius based on semi-angle
		double topRadius = Math.max(0, radius - height * Math.tan(semiAngle));
		// taper is the top radius over the base radius. Example: radius 5, height 10 and
		// semi-angle 0.2 rad give tan 0.2027, a top radius of 5 - 2.027 = 2.973 and a taper of
		// 0.595. Once height·tan(semiAngle) reaches the radius, the top clamps to 0 and the cone
		// closes to a point.
		double taper = (radius > 0) ? topRadius / radius : 0;

		Cylinder cone = new Cylinder(height, radius, radius, taper);
		return new ObjectInfo(cone, coords, name);
	}
	
	/**
	 * Handle SURFACE_OF_REVOLUTION entities
	 */
	public static ObjectInfo handleSurfaceOfRevolution(STEPEntity faceEntity,
		STEPEntity surfaceEntity, Map<String, STEPEntity> entities, String name)
	{
		// SURFACE_OF_REVOLUTION('name', swept_curve, axis_position)
		Object curveRef = surfaceEntity.getParameter(1);
		Object axisRef = surfaceEntity.getParameter(2);
		
		if (!(curveRef instanceof String) || !(axisRef instanceof String)) {
			return null;
		}
		
		STEPEntity curveEntity = entities.get((String)curveRef);
		STEPEntity axisEntity = entities.get((String)axisRef);
		
		if (curveEntity == null || axisEntity == null) {
			return null;
		}

		// Analyze the swept curve type
		if ("LINE".equals(curveEntity.getType())) {
			// Straight line creates cylinder or cone
			return handleLineRevolution(curveEntity, axisEntity, faceEntity, entities, name);
		}
		
		// Other curve types are not handled here
		return null;
	}
	
	/**
	 * Handle RECTANGULAR_TRIMMED_SURFACE entities
	 */
	public static ObjectInfo handleRectangularTrimmedSurface(STEPEntity trimmedEntity,
		Map<String, STEPEntity> entities, String name)
	{
		// RECTANGULAR_TRIMMED_SURFACE(surface, u1, u2, v1, v2, sense)
		Object surfaceRef = trimmedEntity.getParameter(0);
		Object u1Obj = trimmedEntity.getParameter(1);
		Object u2Obj = trimmedEntity.getParameter(2);
		Object v1Obj = trimmedEntity.getParameter(3);
		Object v2Obj = trimmedEntity.getParameter(4);
		
		if (!(surfaceRef instanceof String)) return null;
		
		STEPEntity surfaceEntity = entities.get((String)surfaceRef);
		if (surfaceEntity == null) return null;
		
		double u1 = Double.parseDouble((String)u1Obj);
		double u2 = Double.parseDouble((String)u2Obj);
		double v1 = Double.parseDouble((String)v1Obj);
		double v2 = Double.parseDouble((String)v2Obj);
		
		// u1 and u2 are used directly as angles in radians, and v1 and v2 as axial positions. See
		// createTrimmedCylinder and createTrimmedCone.
		if ("CYLINDRICAL_SURFACE".equals(surfaceEntity.getType())) {
			// Create trimmed cylindrical surface
			return createTrimmedCylinder(surfaceEntity, u1, u2, v1, v2, entities, name);
		}
		
		if ("CONICAL_SURFACE".equals(surfaceEntity.getType())) {
			// Create trimmed conical surface
			return createTrimmedCone(surfaceEntity, u1, u2, v1, v2, entities, name);
		}
		
		return null;
	}


	/**
 * Handle CURVE_BOUNDED_SURFACE entities
 */
public static ObjectInfo handleCurveBoundedSurface(STEPEntity boundedEntity,
	Map<String, STEPEntity> entities, String name)
{
	// CURVE_BOUNDED_SURFACE(basis_surface, boundaries, implicit_outer)
	Object surfaceRef = boundedEntity.getParameter(0);
	Object boundariesObj = boundedEntity.getParameter(1);
	
	if (!(surfaceRef instanceof String)) return null;
	
	STEPEntity surfaceEntity = entities.get((String)surfaceRef);
	if (surfaceEntity == null) return null;
	
	// Extract boundary curves
	List<BoundaryCurve> boundaries = extractBoundaryCurves(boundariesObj, entities);
	
	// Create appropriate cylindrical/conical surface bounded by curves
	if ("CYLINDRICAL_SURFACE".equals(surfaceEntity.getType()) ||
		"CONICAL_SURFACE".equals(surfaceEntity.getType())) {
		return createCurveBoundedCylinder(surfaceEntity, boundaries, entities, name);
	}
	
	return null;
}

/**
 * Handle OFFSET_SURFACE entities
 */
public static ObjectInfo handleOffsetSurface(STEPEntity offsetEntity,
	Map<String, STEPEntity> entities, String name)
{
	// Parameters: basis_surface, distance
	Object surfaceRef = offsetEntity.getParameter(0);
	Object distanceObj = offsetEntity.getParameter(1);
	
	if (!(surfaceRef instanceof String)) return null;
	
	STEPEntity basisSurface = entities.get((String)surfaceRef);
	if (basisSurface == null) return null;
	
	double distance = Double.parseDouble((String)distanceObj);
	
	if (Math.abs(distance) < 1e-6) return null; // No offset
	
	// Create offset cylindrical surface
	if ("CYLINDRICAL_SURFACE".equals(basisSurface.getType())) {
		return createOffsetCylinder(basisSurface, distance, entities, name);
	}
	
	if ("CONICAL_SURFACE".equals(basisSurface.getType())) {
		return createOffsetCone(basisSurface, distance, entities, name);
	}
	
	return null;
}

/**
 * Handle B_SPLINE_SURFACE_WITH_KNOTS that represent cylindrical surfaces
 */
public static ObjectInfo handleAnalyticBSplineSurface(STEPEntity surfaceEntity,
	Map<String, STEPEntity> entities, String name)
{
	// Check if this B-spline is actually a cylindrical surface
	List<Object> bsplineParams = surfaceEntity.getParametersForType("B_SPLINE_SURFACE");
	// At least six entries are needed because the surface form sits at index 5 of the
	// B_SPLINE_SURFACE parameters.
	if (bsplineParams == null || bsplineParams.size() < 6) return null;

	Object surfaceFormObj = bsplineParams.get(5);
	if (!(surfaceFormObj instanceof String)) return null;
	// Enumeration values arrive with their surrounding dots, so ".CYLINDRICAL_SURF." becomes
	// "CYLINDRICAL_SURF".
	String surfaceForm = ((String)surfaceFormObj).replace(".", "");
	
	if ("CYLINDRICAL_SURF".equals(surfaceForm)) {
		// Try to recognize the cylindrical nature
		return recognizeCylindricalBSpline(surfaceEntity, entities, name);
	}
	
	if ("CONICAL_SURF".equals(surfaceForm)) {
		// Try to recognize the conical nature
		return recognizeConicalBSpline(surfaceEntity, entities, name);
	}
	
	return null;
}

/**
 * Handle degenerate toroidal surfaces that have cylindrical nature
 */
public static ObjectInfo handleDegenerateToroidalSurface(STEPEntity torusEntity,
	Map<String, STEPEntity> entities, String name)
{
	// TOROIDAL_SURFACE with special parameters can represent cylinders
	Object positionRef = torusEntity.getParameter(1);
	Object majorRadiusObj = torusEntity.getParameter(2);
	Object minorRadiusObj = torusEntity.getParameter(3);
	Object selectOuterObj = torusEntity.getParameter(4);
	
	if (!(positionRef instanceof String)) return null;
	
	double majorRadius = Double.parseDouble((String)majorRadiusObj);
	double minorRadius = Double.parseDouble((String)minorRadiusObj);
	// Only the exact text ".T." selects the outer side. ".F.", any other text or a missing value
	// all give false.
	boolean selectOuter = ".T.".equals((String)selectOuterObj);
	
	// Check if this is a degenerate case that represents a cylinder
	if (majorRadius >= minorRadius) return null; // Not degenerate
	
	STEPEntity positionEntity = entities.get((String)positionRef);
	CoordinateSystem coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);
	
	// Create cylinder based on selected surface side
	return createDegenerateTorus(torusEntity, entities, majorRadius, minorRadius, selectOuter, coords, name);
	}
	
	/**
	 * Handle COMPOSITE_SURFACE entities that contain cylindrical patches
	 */
	public static ObjectInfo handleCompositeSurface(STEPEntity compositeEntity,
		Map<String, STEPEntity> entities, String name)
	{
		// COMPOSITE_SURFACE(name, segments)
		Object segmentsObj = compositeEntity.getParameter(1);
		if (!(segmentsObj instanceof List)) return null;
		
		// The segments are a list of rows, each a list of SURFACE_PATCH references
		List<Object> segmentRefs = new ArrayList<Object>();
		for (Object row : (List<?>)segmentsObj) {
			if (row instanceof List) segmentRefs.addAll((List<?>)row);
			else segmentRefs.add(row);
		}
		
		// Process each segment looking for cylindrical surfaces
		List<TriangleMesh> meshes = new ArrayList<TriangleMesh>();
		
		for (Object segmentRef : segmentRefs) {
			if (!(segmentRef instanceof String)) continue;
			
			STEPEntity segmentEntity = entities.get((String)segmentRef);
			if (segmentEntity == null) continue;
			
			// Process segment if it's cylindrical
			ObjectInfo segmentInfo = processCompositeSegment(segmentEntity, entities);
			// Only segments whose builder produced a TriangleMesh are merged. Segments that
			// produced parametric shapes are dropped.
			if (segmentInfo != null && segmentInfo.getObject() instanceof TriangleMesh) {
				meshes.add((TriangleMesh)segmentInfo.getObject());
			}
		}
		
		if (meshes.isEmpty()) return null;
		
		// Combine all cylindrical patches
		TriangleMesh combined = combineMeshes(meshes.toArray(new TriangleMesh[0]));
		// combineMeshes merges coincident vertices, so adjacent patches share the vertices along
		// their common seam.
		return new ObjectInfo(combined, new CoordinateSystem(), name);
	}

	/**
	 * Collect the surface data of every ADVANCED_FACE in the shell and classify the shell
	 */
	private static CylindricalAnalysisResult analyzeCylindricalShell(STEPEntity shellEntity,
		Map<String, STEPEntity> entities) {
		// Parameter 1 of the shell is its face list. Parameter 0 is the name.
		List<Object> faceRefs = shellEntity.getListParameter(1);
		if (faceRefs == null) return null;

		debugCylinder("DEBUG: analyzeCylindricalShell - Shell type: " + shellEntity.getType() +
			", Face count: " + faceRefs.size());

		CylindricalAnalysisResult result = new CylindricalAnalysisResult();
		result.shellEntity = shellEntity;
		result.entities = entities;

		for (Object faceRefObj : faceRefs) {
			// Non-reference entries, and faces that are not ADVANCED_FACE, are skipped and do not
			// affect the classification.
			if (!(faceRefObj instanceof String)) continue;

			STEPEntity faceEntity = entities.get((String)faceRefObj);
			if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;

			STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
			if (surfaceEntity == null) continue;

			// Every face is classified, including faces whose extra bounds are counted as holes
			// below.
			analyzeSurfaceType(surfaceEntity, faceEntity, entities, result);

			// Every bound after the first one is a hole
			List<Object> bounds = faceEntity.getListParameter(1);
			// Holes are counted from the number of bounds only, not from their FACE_BOUND or
			// FACE_OUTER_BOUND types. Example: a face with three bounds adds 2 to holesCount.
			if (bounds != null && bounds.size() > 1) {
				result.hasHoles = true;
				result.holesCount += bounds.size() - 1;
				// The contains check keeps facesWithHoles free of repeats when the shell lists the
				// same face twice.
				if (!result.facesWithHoles.contains(faceEntity)) {
					result.facesWithHoles.add(faceEntity);
				}
			}
		}

		determineOverallType(result);
		// A shell whose type stayed null is reported as null, so handleCylindricalSurface returns
		// without building anything.
		return result.type != null ? result : null;
	}

	/**
	 * Records one face's surface in result. Exact type names are tested first; the allTypes tests
	 * catch complex entities. A complex entity whose primary type is CYLINDRICAL_SURFACE is
	 * therefore never recorded as trimmed, offset or B-spline.
	 */
	private static void analyzeSurfaceType(STEPEntity surfaceEntity, STEPEntity faceEntity,
		Map<String, STEPEntity> entities, CylindricalAnalysisResult result) {
		String surfaceType = surfaceEntity.getType();
		List<String> allTypes = surfaceEntity.getAllTypes();

		if ("CYLINDRICAL_SURFACE".equals(surfaceType)) {
			CylindricalFaceData faceData = extractCylindricalFaceData(faceEntity, surfaceEntity, entities);
			// extractCylindricalFaceData returns null when the surface placement is missing, and
			// such faces add nothing to the counts.
			if (faceData != null) {
				debugCylinder("  Added cylindrical face data for face " + faceEntity.getId() + ":");
				debugCylinder("    - Radius: " + faceData.radius);
				debugCylinder("    - Height: " + faceData.height);
				debugCylinder("    - MinZ: " + faceData.minZ);
				debugCylinder("    - IsPartial: " + faceData.isPartial);
				debugCylinder("    - MinAngle: " + faceData.minAngle + ", MaxAngle: " + faceData.maxAngle);
				debugCylinder("    - Coords origin: " + faceData.coords.getOrigin());
				debugCylinder("    - Coords Z-axis: " + faceData.coords.getZDirection());
				result.cylindricalFaces.add(faceData);
			}
		} else if ("CONICAL_SURFACE".equals(surfaceType)) {
			ConicalFaceData faceData = extractConicalFaceData(faceEntity, surfaceEntity, entities);
			if (faceData != null) {
				result.conicalFaces.add(faceData);
			}
		} else if ("PLANE".equals(surfaceType)) {
			// Planes only raise the count. Their geometry is not read.
			result.planarFaceCount++;
		} else if ("RIGHT_CIRCULAR_CYLINDER".equals(surfaceType)) {
			result.hasCSGCylinder = true;
			// A later CSG surface replaces an earlier one, so only the last one is kept.
			result.csgEntity = surfaceEntity;
		} else if ("RIGHT_CIRCULAR_CONE".equals(surfaceType)) {
			result.hasCSGCone = true;
			result.csgEntity = surfaceEntity;
		} else if ("SURFACE_OF_REVOLUTION".equals(surfaceType)) {
			result.hasRevolutionSurface = true;
			result.revolutionSurfaces.add(surfaceEntity);
			result.revolutionFaces.add(faceEntity);
		} else if ("SURFACE_OF_LINEAR_EXTRUSION".equals(surfaceType)) {
			result.hasExtrusionSurface = true;
			result.extrusionSurfaces.add(surfaceEntity);
		} else if (allTypes.contains("RECTANGULAR_TRIMMED_SURFACE")) {
			result.hasTrimmedSurface = true;
			result.trimmedSurfaces.add(surfaceEntity);
		} else if (allTypes.contains("OFFSET_SURFACE")) {
			result.hasOffsetSurface = true;
			result.offsetSurfaces.add(surfaceEntity);
		} else if (allTypes.contains("B_SPLINE_SURFACE_WITH_KNOTS")) {
			String form = getBSplineSurfaceForm(surfaceEntity);
			// B-spline surfaces with any other form are ignored entirely.
			if ("CYLINDRICAL_SURF".equals(form) || "CONICAL_SURF".equals(form)) {
				result.hasBSplineCylinder = true;
				result.bsplineSurfaces.add(surfaceEntity);
			}
		}
	}

	/**
	 * Sets result.type from the collected counts and flags. The order of the checks is the
	 * precedence, so reordering them changes the classification. type stays null when nothing
	 * matches.
	 */
	private static void determineOverallType(CylindricalAnalysisResult result) {
		debugCylinder("DEBUG: determineOverallType - cylindricalFaces: " + result.cylindricalFaces.size() +
			", conicalFaces: " + result.conicalFaces.size() + ", planarFaceCount: " + result.planarFaceCount);

		// Mostly planar shells are not treated as cylinders
		if (result.planarFaceCount > 2 && result.cylindricalFaces.size() <= 2) {
			// Example: a box with one rounded edge has six planes and one cylindrical face, so it
			// is rejected here.
			result.type = null;
			return;
		}

		// A lone cylindrical face without planes never becomes COMPLETE_SOLID. Without holes, or
		// when it spans only part of the circle, it is PARTIAL.
		if (result.cylindricalFaces.size() == 1 && result.planarFaceCount == 0) {
			CylindricalFaceData face = result.cylindricalFaces.get(0);
			debugCylinder("DEBUG: Single cylindrical face detected - isPartial: " + face.isPartial +
				", minAngle: " + face.minAngle + ", maxAngle: " + face.maxAngle +
				", angle span: " + (face.maxAngle - face.minAngle));
			if (result.hasHoles && !face.isPartial) {
				result.type = CylinderType.HOLLOW_WITH_HOLES;
			} else {
				result.type = CylinderType.PARTIAL;
			}
			return;
		}

		if (result.conicalFaces.size() == 1 && result.planarFaceCount == 0) {
			result.type = CylinderType.PARTIAL;
			return;
		}

		if (result.conicalFaces.size() == 2 && result.planarFaceCount == 0) {
			result.type = CylinderType.HOLLOW;
		}

		// The flag checks outrank the face counts, so a single CSG or offset surface decides the
		// type even when cylindrical faces are present.
		if (result.hasCSGCylinder || result.hasCSGCone) {
			result.type = CylinderType.CSG_PRIMITIVE;
		} else if (result.hasOffsetSurface) {
			result.type = CylinderType.OFFSET;
		} else if (result.hasTrimmedSurface) {
			result.type = CylinderType.TRIMMED;
		} else if (result.hasRevolutionSurface || result.hasExtrusionSurface) {
			result.type = CylinderType.SWEPT_SURFACE;
		} else if (result.cylindricalFaces.size() == 2) {
			CylindricalFaceData face1 = result.cylindricalFaces.get(0);
			CylindricalFaceData face2 = result.cylindricalFaces.get(1);

			double radiusDiff = Math.abs(face1.radius - face2.radius);
			// The radius tolerance is relative (0.1%). Radii 10 and 10.005 differ by 0.005 < 0.01
			// and count as equal. A first radius of 0 never matches.
			boolean sameRadius = radiusDiff < face1.radius * 0.001;

			Vec3 axis1 = face1.coords.getZDirection();
			Vec3 axis2 = face2.coords.getZDirection();
			double axisDot = Math.abs(axis1.dot(axis2));
			// Taking |dot| lets opposite axis directions count as coaxial. Only the direction is
			// compared here, not where the axis lies.
			boolean coaxial = Math.abs(axisDot - 1.0) < ANGULAR_TOLERANCE;

			// Two halves of the same cylinder closed by two caps form a solid
			if (sameRadius && coaxial && result.planarFaceCount == 2) {
				result.type = CylinderType.COMPLETE_SOLID;
			} else {
				result.type = CylinderType.HOLLOW;
			}
		} else if (result.cylindricalFaces.size() == 1) {
			// A single cylindrical face reaches this point only with one or two planes, because
			// the plane-free case returned earlier.
			CylindricalFaceData face = result.cylindricalFaces.get(0);
			result.type = face.isPartial ? CylinderType.PARTIAL : CylinderType.COMPLETE_SOLID;
		} else if (!result.conicalFaces.isEmpty()) {
			result.type = CylinderType.COMPLETE_SOLID;
		} else if (result.hasBSplineCylinder) {
			result.type = CylinderType.COMPLETE_SOLID;
		}
	}
	
	
	/**
	 * Enumeration of recognized cylinder types
	 */
	private enum CylinderType {
		COMPLETE_SOLID,      // Full cylinder or cone
		HOLLOW,              // Two nested cylindrical surfaces
		PARTIAL,             // Single cylindrical patch (quarter, half, etc.)
		CSG_PRIMITIVE,       // RIGHT_CIRCULAR_CYLINDER or RIGHT_CIRCULAR_CONE
		SWEPT_SURFACE,       // SURFACE_OF_REVOLUTION or SURFACE_OF_LINEAR_EXTRUSION
		TRIMMED,             // RECTANGULAR_TRIMMED_SURFACE
		OFFSET,              // OFFSET_SURFACE
		COMPOSITE,           // COMPOSITE_SURFACE
		HOLLOW_WITH_HOLES    // Cylindrical surface with holes in it
	}

	/**
	 * Analysis result for all cylindrical surface types
	 */
	private static class CylindricalAnalysisResult {
		CylinderType type;
		STEPEntity shellEntity;
		Map<String, STEPEntity> entities;
		List<CylindricalFaceData> cylindricalFaces = new ArrayList<CylindricalFaceData>();
		List<ConicalFaceData> conicalFaces = new ArrayList<ConicalFaceData>();
		int planarFaceCount = 0;

		boolean hasCSGCylinder = false;
		boolean hasCSGCone = false;
		boolean hasRevolutionSurface = false;
		boolean hasExtrusionSurface = false;
		boolean hasTrimmedSurface = false;
		boolean hasOffsetSurface = false;
		boolean hasBSplineCylinder = false;

		STEPEntity csgEntity;  
		List<STEPEntity> revolutionSurfaces = new ArrayList<STEPEntity>();
		List<STEPEntity> revolutionFaces = new ArrayList<STEPEntity>();
		List<STEPEntity> extrusionSurfaces = new ArrayList<STEPEntity>();
		List<STEPEntity> trimmedSurfaces = new ArrayList<STEPEntity>();
		List<STEPEntity> offsetSurfaces = new ArrayList<STEPEntity>();
		List<STEPEntity> bsplineSurfaces = new ArrayList<STEPEntity>();

		// Hole information
		boolean hasHoles = false;
		int holesCount = 0;
		List<STEPEntity> facesWithHoles = new ArrayList<STEPEntity>();
	}

	/* Data holders for new cylinder types */

	private static class ConicalFaceData extends CylindricalFaceData {
		double apexRadius;
		double semiAngle;
		boolean hasApexVertex = false;  // Whether there's a vertex at the tip
		boolean apexAtTop = true;       // If apex vertex, is it at top (true) or bottom (false)
		double bottomRadius = -1;
		double topRadius = -1;
		// height is inherited from CylindricalFaceData
	}

	private static class CylinderRecognitionResult {
		double radius;
		double height;
		CoordinateSystem coords;
	}

	private static class BoundaryCurve {
		// Boundary curve representation
	}

	/**
	 * Only the first face is used. Cylindrical faces take precedence over conical ones.
	 */
	private static ObjectInfo handlePartialCylinder(CylindricalAnalysisResult analysis, String name) {
		if (!analysis.cylindricalFaces.isEmpty()) {
			CylindricalFaceData face = analysis.cylindricalFaces.get(0);
			
			// DEBUG: Log the bounds from STEP file
			System.out.println("\n=== HANDLE PARTIAL CYLINDER DEBUG ===");
			System.out.println("Surface name: " + name);
			System.out.println("Original STEP coordinate system:");
			System.out.println("  - Origin: " + face.coords.getOrigin());
			System.out.println("  - Z-axis: " + face.coords.getZDirection());
			System.out.println("  - X-axis: " + face.coords.getXDirection());
			System.out.println("Bounds from STEP file:");
			System.out.println("  - minZ: " + face.minZ);
			System.out.println("  - maxZ: " + (face.minZ + face.height));
			System.out.println("  - height: " + face.height);
			System.out.println("  - radius: " + face.radius);
			
			CoordinateSystem adjustedCoords = face.coords.duplicate();
			// centerOffset is the perpendicular part of the mean edge sample, so the origin moves
			// off the axis toward the middle of the face's edges.
			adjustedCoords.setOrigin(adjustedCoords.getOrigin().plus(face.centerOffset));

			// Check if cylinder axis is along Y
			boolean cylinderAxisIsY = Math.abs(face.coords.getZDirection().y) > 0.99 && 
									 Math.abs(face.coords.getZDirection().x) < 0.01 &&
									 Math.abs(face.coords.getZDirection().z) < 0.01;

			double zOffset;                          // axial offset passed to createPartialCylinderMesh

			// For axes along world ±Y, analyzeFaceBounds may take minZ from world Z coordinates.
			// The shift is therefore applied along world Z, not along the cylinder axis.
			if (cylinderAxisIsY && Math.abs(face.minZ) > 1e-9) {
				// Move the origin along world Z by minZ
				Vec3 worldOffset = new Vec3(0, 0, face.minZ);
				adjustedCoords.setOrigin(adjustedCoords.getOrigin().plus(worldOffset));

				// The mesh then starts at 0 and spans the height
				zOffset = 0.0;
				System.out.println("Adjusted coordinate system for Y-axis cylinder:");
				System.out.println("  - New origin: " + adjustedCoords.getOrigin());
			} else {
				// Use the axial position along the cylinder's own axis
				zOffset = face.minZ;
			}

			// Caps need at least two planes, while radial walls need only one. A face with exactly
			// one plane gets walls but no caps.
			TriangleMesh mesh = createPartialCylinderMesh(
				face.radius,
				face.height,
				face.minAngle,
				face.maxAngle,
				adjustedCoords,
				zOffset,
				analysis.planarFaceCount >= 2,        // include caps only when planes exist
				analysis.planarFaceCount > 0          // include walls only if planes exist
			);

			return new ObjectInfo(mesh, adjustedCoords, name);
		}

		
		// Handle single conical face
		if (!analysis.conicalFaces.isEmpty()) {
			ConicalFaceData face = analysis.conicalFaces.get(0);
			
			// Calculate radii
			double r0 = face.bottomRadius > 0 ? face.bottomRadius : face.apexRadius;
			// Each end radius falls back to the surface parameters when no circle was measured.
			// Example: apex radius 2, height 10 and semi-angle 0.1 rad give r1 = 2 + 10·0.1003 =
			// 3.003.
			double r1 = face.topRadius > 0 ? face.topRadius : 
					   face.apexRadius + face.height * Math.tan(face.semiAngle);
			
			// Create conical side surface for the partial face
			if (face.isPartial) {
					// The cone pieces are built in local coordinates with the axis along Y and are
					// placed by face.coords on the ObjectInfo.
					TriangleMesh coneSurface = createPartialConicalSideMesh(r0, r1, face.height, 
																		  face.minAngle, face.maxAngle);
					
					// Close the sector with planar walls at both ends
					TriangleMesh wall1 = createConicalRadialWall(r0, r1, face.height, face.minAngle);
					TriangleMesh wall2 = createConicalRadialWall(r0, r1, face.height, face.maxAngle);
					TriangleMesh combined = combineMeshes(coneSurface, wall1, wall2);
					
					return new ObjectInfo(combined, face.coords, name);
				
			} else {
				// Full conical side
				boolean outward = !face.sameSense;
				TriangleMesh side = createConicalSideMesh(r0, r1, face.height, outward);
				return new ObjectInfo(side, face.coords, name);
			}
		}
		
		return null;
	}

	/**
	 * Builds a full-turn wall from the first cylindrical face, with openings for its inner bounds.
	 */
	private static ObjectInfo handleHollowWithHoles(CylindricalAnalysisResult analysis, 
		Map<String, STEPEntity> entities, String name) {
		// If we have a single cylindrical face with holes
		if (analysis.cylindricalFaces.isEmpty()) return null;
		
		CylindricalFaceData face = analysis.cylindricalFaces.get(0);
		
		// Apply centering like in handleCompleteSolidCylinder
		CoordinateSystem adjustedCoords = face.coords.duplicate();
		adjustedCoords.setOrigin(adjustedCoords.getOrigin().plus(face.centerOffset));
		// After origin is established, shift so that the cylinder is centred vertically
		double centreOffset = face.minZ + 0.5 * face.height;
		// The origin moves to the middle of the axial extent. Example: minZ -5 and height 20 give
		// an offset of 5 along the axis.
		if (Math.abs(centreOffset) > 1e-9) {
			Vec3 adjustedOrigin = adjustedCoords.getOrigin()
									   .plus(adjustedCoords.getZDirection().times(centreOffset));
			adjustedCoords.setOrigin(adjustedOrigin);
		}
		
		// First, collect hole information to pass to the mesh creation
		List<BoundsAnalysis> holeBounds = new ArrayList<>();
		// Bound 0 of each face is its outer rim, so inner bounds start at index 1.
		for (STEPEntity holeFace : analysis.facesWithHoles) {
			List<Object> boundRefs = holeFace.getListParameter(1);
			if (boundRefs != null && boundRefs.size() > 1) {
				for (int i = 1; i < boundRefs.size(); i++) {
					Object br = boundRefs.get(i);
					if (!(br instanceof String)) continue;
					STEPEntity boundEnt = entities.get((String) br);
					if (boundEnt != null) {
						// Bounds with zero height, such as loops whose edge ends all lie at one
						// axial level, and bounds with no usable edges are dropped.
						BoundsAnalysis hb = analyzeHoleBound(boundEnt, entities, adjustedCoords);
						// Relaxed check for hole analysis
						if (hb != null && hb.height > 0) { 
							holeBounds.add(hb);
						}
					}
				}
			}
		}
		
		// Create the main cylinder mesh, now aware of the holes
		TriangleMesh mesh;
		// The angle/z boxes give a grid mesh. The polygon pass below replaces it whenever any hole
		// outline is found.
		if (holeBounds.isEmpty()) {
			// No holes, create mesh as before
			mesh = createCylindricalSideMesh(face.radius, face.height, true, MESH_TOLERANCE, 0, 2 * Math.PI, face.minZ - centreOffset, adjustedCoords);
		} else {
			// Create mesh with holes
			mesh = createCylindricalSideMeshWithHoles(face.radius, face.height, face.minZ - centreOffset, 0, 2 * Math.PI, adjustedCoords, holeBounds, entities);
		}
		
		// Process hole geometries to create boundaries for removal
		List<HoleBoundary> holes = new ArrayList<>();
		// --- collect hole polygons  (NO surface sampling) ------------------------------
		for (STEPEntity faceEnt : analysis.facesWithHoles) {
			List<Object> boundRefs = faceEnt.getListParameter(1);
			if (boundRefs == null || boundRefs.size() < 2) continue;

			// start with i = 1; bound 0 is the outer rim
			for (int i = 1; i < boundRefs.size(); i++) {
				Object br = boundRefs.get(i);
				if (!(br instanceof String)) continue;
				STEPEntity boundEntity = entities.get((String) br);
				if (boundEntity == null) continue;

				Object loopRefObj = boundEntity.getParameter(1);
				if (!(loopRefObj instanceof String)) continue;
				STEPEntity loopEnt = entities.get((String) loopRefObj);
				if (loopEnt == null || !"EDGE_LOOP".equals(loopEnt.getType())) continue;

				List<Object> edges = loopEnt.getListParameter(1);
				if (edges == null) continue;

				List<GeometricEdge> geomEdges = new ArrayList<>();
				for (Object eRef : edges) {
					if (!(eRef instanceof String)) continue;
					STEPEntity oe = entities.get((String) eRef);
					if (oe == null || !"ORIENTED_EDGE".equals(oe.getType())) continue;
					GeometricEdge g = STEPImporterUtils.processOrientedEdge(oe, entities);
					if (g != null) geomEdges.add(g);
				}
				// The edges are chained into one ordered loop of points.
				List<Vec3> ordered = STEPImporterUtils.orderGeometricEdgesToFormLoop(geomEdges);
				// A loop needs at least three points to form a polygon. Any accepted loop causes
				// the mesh to be rebuilt by createCylindricalMeshWithHoles.
				if (ordered.size() > 2) {
					HoleBoundary hb = new HoleBoundary();
					hb.orderedVertices = ordered;      // keep as later cut boundary
					holes.add(hb);
				}
			}
		}        
		// ---------------------------------------------------------------------------

		if (!holes.isEmpty()) {
			// Pass angle range to support partial
			mesh = createCylindricalMeshWithHoles(face.radius, face.height, face.minZ - centreOffset,
												adjustedCoords, holes, 0, 2 * Math.PI);
		}
		
		return new ObjectInfo(mesh, new CoordinateSystem(), name);
	}	

	private static TriangleMesh createPartialCylinderMesh(double radius, double height,
		double startAngle, double endAngle,
		CoordinateSystem coords, double zOffset,
		boolean includeCaps) {
		// Caps and radial walls are both controlled by includeCaps
		return createPartialCylinderMesh(radius, height, startAngle, endAngle,
										 coords, zOffset, includeCaps, includeCaps);
	}

	/**
	 * The pieces are joined by combineMeshes, which merges coincident vertices so that edges
	 * shared by the surface, caps and walls use one vertex.
	 */
	private static TriangleMesh createPartialCylinderMesh(double radius, double height,
		double startAngle, double endAngle,
		CoordinateSystem coords, double zOffset,
		boolean includeEndCaps,
		boolean includeRadialWalls) {
		// DEBUG: Log the zOffset being used
		System.out.println("  Creating partial cylinder mesh with zOffset: " + zOffset);
		
		List<TriangleMesh> meshes = new ArrayList<TriangleMesh>();

		// Create curved surface with zOffset
		TriangleMesh surface = createCylindricalSideMesh(radius, height, true, MESH_TOLERANCE,
														  startAngle, endAngle, zOffset, null);
		meshes.add(surface);

		if (includeEndCaps) {
			// caps are planar and must NOT use cylinder-array helpers
			meshes.add(createPartialCircularCap(radius, zOffset + height, startAngle, endAngle, true));
			meshes.add(createPartialCircularCap(radius, zOffset,           startAngle, endAngle, false));
		}

		if (includeRadialWalls) {
			// radial walls are planar and must NOT use cylinder-array helpers
			meshes.add(createRadialWall(radius, height, startAngle, zOffset));
			meshes.add(createRadialWall(radius, height, endAngle, zOffset));
		}

		return combineMeshes(meshes.toArray(new TriangleMesh[0]));
	}
	
	/**
	 * Full-turn side mesh in local coordinates, starting at z = 0.
	 */
	private static TriangleMesh createCylindricalSideMesh(double radius, double height, boolean outward, double tolerance) {
		return createCylindricalSideMesh(radius, height, outward, tolerance, 0, 2 * Math.PI, 0);
	}
	
	// Overloaded version for partial cylinders
	private static TriangleMesh createCylindricalSideMesh(double radius, double height, boolean outward, double tolerance, 
														 double startAngle, double endAngle, double zOffset) {
		return createCylindricalSideMesh(radius, height, outward, tolerance, startAngle, endAngle, zOffset, null);
	}

	// Overloaded version with coordinate system support
	private static TriangleMesh createCylindricalSideMesh(double radius, double height, boolean outward, double tolerance, 
														 double startAngle, double endAngle, double zOffset,
														 CoordinateSystem coords) {
		// Only one wrap is applied. Start 3π/2 and end π/2 give a span of π, and equal start and
		// end give a full turn.
		double span = endAngle - startAngle;
		if (span <= 0) span += 2 * Math.PI; // Handle wraparound
		
		// Adaptive segmentation using ten times the tolerance
		int segments = Math.max(MIN_SEGMENTS, (int)(radius * span / (tolerance * 10)));
		// Example: radius 0.05 over a full turn gives 0.314/0.01 = 31 segments. Radius 1 gives
		// 628, which is capped to 360.
		segments = Math.min(segments, MAX_SEGMENTS);
		
		List<Vec3> verts = new ArrayList<Vec3>();
		List<int[]> faces = new ArrayList<int[]>();
		
		// Define the coordinate system for this cylinder
		Vec3 origin = new Vec3(0,0,0);
		Vec3 xAxis = new Vec3(1,0,0);
		Vec3 yAxis = new Vec3(0,1,0);
		Vec3 zAxis = new Vec3(0,0,1);
		
		// yAxis = Z × X completes a right-handed frame, so increasing angle runs counterclockwise
		// seen from +Z. With coords null, the frame is the world axes.
		if (coords != null) {
			origin = coords.getOrigin();
			zAxis = coords.getZDirection();
			xAxis = coords.getXDirection();
			yAxis = zAxis.cross(xAxis);
		}
		
		// DEBUG: Log zOffset application
		System.out.println("    createCylindricalSideMesh - zOffset: " + zOffset + ", height: " + height);
		
		// segments + 1 columns are written. For a full turn the first and last columns coincide
		// and stay separate unless the mesh passes through combineMeshes.
		for (int i = 0; i <= segments; i++) {
			double a = startAngle + span * ((double)i / (double)segments);
			double c = Math.cos(a);
			double s = Math.sin(a);
			
			// Calculate positions in the transformed coordinate system
			Vec3 bottom = origin
				.plus(xAxis.times(radius * c))
				.plus(yAxis.times(radius * s))
				.plus(zAxis.times(zOffset));
			Vec3 top = bottom.plus(zAxis.times(height));
			
			verts.add(bottom);
			verts.add(top);
		}

		for (int i = 0; i < segments; i++) {
			// Column i stores its bottom vertex at 2i and its top vertex at 2i + 1.
			int b0 = i * 2;
			int t0 = b0 + 1;
			int b1 = b0 + 2;
			int t1 = b1 + 1;
			
			// b0, b1, t0 gives a normal pointing away from the axis: at angle 0, a +Y step crossed
			// with a +Z step gives +X. The else branch reverses this.
			if (outward) {
				faces.add(new int[]{b0, b1, t0});
				faces.add(new int[]{b1, t1, t0});
			} else {
				faces.add(new int[]{b0, t0, b1});
				faces.add(new int[]{b1, t0, t1});
			}
		}
		
		return new TriangleMesh(verts.toArray(new Vec3[0]), faces.toArray(new int[0][]));
	}


	/**
	 * Flat sector fan at height zPos around the local Z axis. Vertex 0 is the centre, and arc
	 * point i is vertex i + 1.
	 */
	private static TriangleMesh createPartialCircularCap(double radius, double zPos,
														 double startAngle, double endAngle,
														 boolean isTop) {
		List<Vec3> vertices = new ArrayList<>();
		List<int[]> faces = new ArrayList<>();

		// Center point
		vertices.add(new Vec3(0, 0, zPos));
		int centerIdx = 0;

		// Arc points
		int segments = Math.max(16, (int)((endAngle - startAngle) * radius / 0.01));
		// One segment per 0.01 of arc length, with at least 16. Example: a quarter turn of radius
		// 1 gives 157 segments.
		segments = Math.min(segments, MAX_SEGMENTS);
		for (int i = 0; i <= segments; i++) {
			double angle = startAngle + (endAngle - startAngle) * i / segments;
			double x = radius * Math.cos(angle);
			double y = radius * Math.sin(angle);
			vertices.add(new Vec3(x, y, zPos));
		}

		// Create triangular fan
		for (int i = 0; i < segments; i++) {
			// Top caps wind counterclockwise seen from +Z and bottom caps clockwise, so the two
			// cap normals face away from each other.
			if (isTop) {
				faces.add(new int[]{centerIdx, i + 1, i + 2});
			} else {
				faces.add(new int[]{centerIdx, i + 2, i + 1});
			}
		}

		return new TriangleMesh(vertices.toArray(new Vec3[0]), faces.toArray(new int[0][]));
	}
	/**
	 * Create a planar wall connecting the axis to the arc.
	 * This is a planar quad of two triangles, not a cylinder grid.
	 */
	private static TriangleMesh createRadialWall(double radius, double height,
		double angle, double zOffset) {
		List<Vec3> vertices = new ArrayList<>();
		List<int[]> faces   = new ArrayList<>();
		
		double x = radius * Math.cos(angle);
		double y = radius * Math.sin(angle);
		
		// SPECIAL HANDLING FOR Y-AXIS CYLINDERS
		// Walls share the local frame of the side and caps, whose axis is always Z
		boolean needsYAxisAdjustment = false;
		
		if (needsYAxisAdjustment) {
			// For Y-axis cylinders, the wall should be vertical at x=y=0
			// using Y coordinate range instead
			vertices.add(new Vec3(0, zOffset, 0));                              // bottom-left
			vertices.add(new Vec3(x, zOffset, y));                              // bottom-right
			vertices.add(new Vec3(x, zOffset + height, y));                     // top-right
			vertices.add(new Vec3(0, zOffset + height, 0));                     // top-left
		} else {
			// Normal Z-axis cylinder
			vertices.add(new Vec3(0, 0,     zOffset));           // bottom-left
			vertices.add(new Vec3(x, y,     zOffset));           // bottom-right
			vertices.add(new Vec3(x, y,     zOffset + height));  // top-right
			vertices.add(new Vec3(0, 0,     zOffset + height));  // top-left
		}
			
			faces.add(new int[]{0,1,2});
			faces.add(new int[]{0,2,3});

			return new TriangleMesh(vertices.toArray(new Vec3[0]), faces.toArray(new int[0][]));
		}

	/**
	 * Returns the index of the vertex with the same (x, y), adding it if new.
	 */
	private static int addPlanarVertex(Vec3 point,
		List<Vec3> vertices,
		Map<String,Integer> vertexIndexMap,
		List<Integer> loopIndices) {
		// The key ignores z, so points with equal x and y share one index whatever their z.
		// Callers store (theta, z) in x and y and keep z at 0. Values equal to nine decimals
		// merge: theta 1.0000000001 and 1.0 share one vertex.
		String key = String.format("%.9f,%.9f", point.x, point.y);  // 2-D key

		// The vertex is appended only on first sight. Later hits return the stored index, so hole
		// loops and the outer loop share any coincident corner.
		int index = vertexIndexMap.computeIfAbsent(key, k -> {
			vertices.add(point);
			return vertices.size() - 1;
		});

		// Skip immediate duplicates in the outline ring
		if (loopIndices != null &&
			(loopIndices.isEmpty() || !loopIndices.get(loopIndices.size() - 1).equals(index))) {
			// Only the previous entry is compared, so a loop that ends on its first point keeps
			// both ends.
			loopIndices.add(index);
		}

		return index;
	}
	

	/**
	 * Unwraps the cylinder into a (theta, z) rectangle, triangulates it together with the hole
	 * outlines, and wraps the result back onto the cylinder.
	 */
	private static TriangleMesh createCylindricalMeshWithHoles(double radius, double height,
		double zOffset, CoordinateSystem cylCoords,
		List<HoleBoundary> holes,
		double minAngle, double maxAngle) {
		// Build a 2D representation of the unwrapped cylindrical face first.
		List<Vec3> planarVertices = new ArrayList<>();
		Map<String, Integer> vertexMap = new HashMap<>();
		List<int[]> faceIdx2D = new ArrayList<>(); // For the 2D triangles

		// 1. Define the outer rectangular boundary of the unwrapped cylinder.
		List<Integer> outerLoop = new ArrayList<>();
		// helper method to add 2D points (represented as Vec3)
		addPlanarVertex(new Vec3(minAngle, zOffset, 0), planarVertices, vertexMap, 
			outerLoop);	
		// The corners run counterclockwise in the (theta, z) plane: (min, bottom), (max, bottom),
		// (max, top), (min, top).
		addPlanarVertex(new Vec3(maxAngle, zOffset, 0), planarVertices, vertexMap, 
			outerLoop);
		addPlanarVertex(new Vec3(maxAngle, zOffset + height, 0), planarVertices, 
			vertexMap, outerLoop);
		addPlanarVertex(new Vec3(minAngle, zOffset + height, 0), planarVertices, 
			vertexMap, outerLoop);

		// 2. Project each hole's 3D vertices into the 2D (theta, z) space.
		List<List<Integer>> holeLoops = new ArrayList<>();
		for (HoleBoundary hb : holes) {
			if (hb.orderedVertices.isEmpty()) continue;
			List<Integer> loop = new ArrayList<>();
			List<Vec3> projected = new ArrayList<>(); // keep original order
			for (Vec3 p3d : hb.orderedVertices) {
				Vec3 pLocal = cylCoords.toLocal().times(p3d);
				// atan2 gives theta in (-π, π], measured from the X direction of cylCoords.
				double theta = Math.atan2(pLocal.y, pLocal.x);
				if (theta < minAngle) theta += 2 * Math.PI;
				double z = pLocal.z;
				projected.add(new Vec3(theta, z, 0));
			}
			// Holes are wound clockwise
			if (STEPImporterUtils.isCounterClockwise(projected, new Vec3(0, 0, 1))) {
				Collections.reverse(projected);
			}
			for (Vec3 p2d : projected) addPlanarVertex(p2d, planarVertices, vertexMap, loop);
			holeLoops.add(loop);
		}

		// 3. Triangulate the 2D face
		STEPImporterUtils.triangulatePolygonWithHoles(outerLoop, holeLoops, planarVertices,
													  faceIdx2D, new Vec3(0, 0, 1));

		// 4. Wrap the 2D mesh back into 3D
		Vec3[] finalVerts = new Vec3[planarVertices.size()];
		for(int i=0; i < planarVertices.size(); i++) {
			Vec3 p = planarVertices.get(i); // p.x is theta, p.y is z
			double theta = p.x;
			double z = p.y;
			double x = radius * Math.cos(theta);
			double y = radius * Math.sin(theta);
			// Create point in local space, then transform to world space
			Vec3 local = new Vec3(x, y, z);
			// Points are built in the cylinder's local frame and mapped by fromLocal, so the
			// returned mesh is in world coordinates.
			finalVerts[i] = cylCoords.fromLocal().times(local);
		}

		return new TriangleMesh(finalVerts, faceIdx2D.toArray(new int[0][]));
	}
	

	/**
	 * Holds an ordered polygon (list of Vec3) that describes one inner hole
	 */
	private static class HoleBoundary {
		List<Vec3> orderedVertices;           // Ordered polygon in world space
	}

	
	/** Build a hollow cylinder from two coaxial walls and annular caps */
	private static ObjectInfo createHollowCylinder(CylindricalSurfaceData outer,
												  CylindricalSurfaceData inner,
												  String name) {
		double tolerance = MESH_TOLERANCE; // Define tolerance locally
		
		// coords is outer.coords itself, not a copy, so setOrigin below also moves the outer
		// face's coordinate system.
		CoordinateSystem coords = outer.coords;
		double height;
		
		// Validate and normalize the data
		if (!validateCoaxialCylinders(outer, inner)) {
			return null;
		}
		
		double innerHeight = inner.height;
		double heightDiff    = Math.abs(outer.height - inner.height);
		height   = outer.height;
		Vec3 innerOrigin = inner.coords.getOrigin();
		Vec3 outerOrigin = outer.coords.getOrigin();

		// When the heights differ, use the smaller one
		if (heightDiff> 1e-9) {
			// The shorter wall sets the height, and both walls and both rings use it.
			height  = Math.min(outer.height, inner.height);
		}
		
		// Axial offset of the inner surface relative to the outer one
		double zOffset = innerOrigin.minus(outerOrigin)
							  .dot(outer.coords.getZDirection());
		
		// Negative offsets clamp to 0. An inner origin 3 below the outer one leaves the origin in
		// place; 3 above moves it 3 along the axis.
		if (Math.abs(zOffset) > 1e-9) {
			// Move the origin along the axis towards the inner origin (never below the outer one)
			Vec3 alignedOrigin = outerOrigin.plus(outer.coords
								  .getZDirection().times(Math.max(0, zOffset)));
   
			coords.setOrigin(alignedOrigin);
		}

		// Determine orientation from face sense
		boolean outerOutward = !((CylindricalFaceData)outer).sameSense;
		boolean innerOutward    = !((CylindricalFaceData)inner).sameSense;
		
		// Generate the cylindrical walls starting at Z=0 in the given coordinate system
		TriangleMesh outerWall = createCylindricalSideMesh(outer.radius, height, 
														   outerOutward, tolerance, 0, 2 * Math.PI, 0, coords);
		TriangleMesh innerWall = createCylindricalSideMesh(inner.radius, height, 
														   innerOutward, tolerance, 0, 2 * Math.PI, 0, coords);

		// Generate top ring (annular)
		TriangleMesh topRing    = createAnnularRing(inner.radius, outer.radius, height, true, tolerance, coords);
		// Generate bottom ring (annular)
		TriangleMesh bottomRing = createAnnularRing(inner.radius, outer.radius, 0, false, tolerance, coords);
		
		// Combine all components
		TriangleMesh combined = combineMeshes(outerWall, innerWall, topRing, bottomRing);
		
		// Walls and rings are already placed in world space through coords, so the object gets an
		// identity coordinate system.
		return new ObjectInfo(combined, new CoordinateSystem(), name);
	}
	
	/**
	 * Flat ring between the two radii at yPosition along the Z axis of coords. The angular frame
	 * takes getUpDirection as its first axis.
	 */
	private static TriangleMesh createAnnularRing(double innerRadius, double outerRadius, double yPosition, boolean isTop, double tolerance, CoordinateSystem coords) {
		// Example: an outer radius of 2 gives 2π·2/0.01 = 1256 segments, which is capped to 360.
		// The floor is 16.
		int segments = Math.max(16, (int)(2 * Math.PI * outerRadius / (tolerance * 10)));
		segments = Math.min(segments, 360);
		
		List<Vec3> vertices = new ArrayList<Vec3>();
		List<int[]> faces = new ArrayList<int[]>();
		
		// Define coordinate system axes for local ring
		Vec3 origin = new Vec3(0,0,0);
		Vec3 xAxis = new Vec3(1,0,0);
		Vec3 yAxis = new Vec3(0,1,0);
		Vec3 zAxis = new Vec3(0,0,1);
		
		if (coords != null) {
			origin = coords.getOrigin();
			zAxis = coords.getZDirection();
			xAxis = coords.getUpDirection();
			yAxis = zAxis.cross(xAxis);
		}
		
		// Ring center is determined by yPosition along the transformed local Z-axis
		Vec3 ringCenter = origin.plus(zAxis.times(yPosition));

		// Generate vertices
		for (int i = 0; i < segments; i++) {
			double angle = 2 * Math.PI * i / segments;
			double cos = Math.cos(angle), sin = Math.sin(angle);
			
			// Calculate positions in the transformed coordinate system
			Vec3 innerPoint = ringCenter.plus(xAxis.times(innerRadius * cos)).plus(yAxis.times(innerRadius * sin));
			Vec3 outerPoint = ringCenter.plus(xAxis.times(outerRadius * cos)).plus(yAxis.times(outerRadius * sin));
			
			vertices.add(innerPoint);  // Inner vertex
			vertices.add(outerPoint);  // Outer vertex
		}
		
		// Generate triangular faces
		for (int i = 0; i < segments; i++) {
			// The modulo joins the last segment back to vertex 0, so, unlike the side meshes, the
			// ring has no duplicated seam.
			int nextI = (i + 1) % segments;
			int innerCurr = i * 2, outerCurr = i * 2 + 1;
			int innerNext = nextI * 2, outerNext = nextI * 2 + 1;
			
			if (isTop) {
				// Top ring - normal faces +Z
				faces.add(new int[]{innerCurr, outerCurr, outerNext});
				faces.add(new int[]{innerCurr, outerNext, innerNext});
			} else {
				// Bottom ring - normal faces -Z
				faces.add(new int[]{innerCurr, outerNext, outerCurr});
				faces.add(new int[]{innerCurr, innerNext, outerNext});
			}
		}
		
		return new TriangleMesh(vertices.toArray(new Vec3[0]), faces.toArray(new int[0][]));
	}
	
	
	private static boolean validateCoaxialCylinders(CylindricalSurfaceData outer, CylindricalSurfaceData inner) {
		// Check radius relationship
		if (inner.radius >= outer.radius - EPSILON) return false;
		
		// Check heights are similar (allow some tolerance)
		if (Math.abs(outer.height - inner.height) > outer.height * 0.1) {
			// Heights differ significantly - might still be valid
		}
		
		// Verify coaxial alignment
		Vec3 outerAxis = outer.coords.getZDirection();
		Vec3 innerAxis = inner.coords.getZDirection();
		
		// Check if axes are aligned (parallel or anti-parallel)
		double axisDot = Math.abs(outerAxis.dot(innerAxis));
		// Axes pointing in opposite directions pass, because the absolute dot product is compared.
		if (Math.abs(axisDot - 1.0) > ANGULAR_TOLERANCE) return false;
		
		// Check if centers are coaxial
		Vec3 centerDiff = inner.coords.getOrigin().minus(outer.coords.getOrigin());
		Vec3 centerProj = outerAxis.times(centerDiff.dot(outerAxis));
		Vec3 perpComponent = centerDiff.minus(centerProj);
		// Example: an outer radius of 20 lets the inner axis sit up to 0.2 off the outer axis.
		if (perpComponent.length() > outer.radius * 0.01) return false; // 1% tolerance
		
		return true;
	}
	
	/**
	 * Concatenates the meshes, shifting each mesh's face indices by the vertex count of the meshes
	 * before it, then merges coincident vertices. Null and vertex-less meshes are skipped.
	 * Example: with meshes of 4 and 6 vertices, index 0 of the second mesh becomes 4.
	 */
	private static TriangleMesh combineMeshes(TriangleMesh... meshes) {
		List<Vec3> allVertices = new ArrayList<Vec3>();
		List<int[]> allFaces = new ArrayList<int[]>();
		int vertexOffset = 0;
		
		for (TriangleMesh mesh : meshes) {
			if (mesh == null) continue;
			
			// Get vertices - MeshVertex has Vec3 r field
			MeshVertex[] meshVertices = mesh.getVertices();
			if (meshVertices == null || meshVertices.length == 0) continue;
			
			// Convert MeshVertex[] to Vec3[]
			Vec3[] vertices = new Vec3[meshVertices.length];
			for (int i = 0; i < meshVertices.length; i++) {
				if (meshVertices[i] != null && meshVertices[i].r != null) {
					vertices[i] = meshVertices[i].r;
					allVertices.add(vertices[i]);
				} else {
					// Handle null vertex gracefully
					vertices[i] = new Vec3(0, 0, 0);
				}
			}
			
			// Get faces - TriangleMesh.Face has v1, v2, v3 indices
			TriangleMesh.Face[] meshFaces = mesh.getFaces();
			
			for (TriangleMesh.Face face : meshFaces) {
				// Offset indices by the number of vertices already added
				allFaces.add(new int[]{
					face.v1 + vertexOffset,
					face.v2 + vertexOffset,
					face.v3 + vertexOffset
				});
			}
			
			vertexOffset += vertices.length;
		}
		
		// Merging after concatenation is what joins seams between separately built pieces, such as
		// a wall edge and a cap edge.
		Vec3[] finalVertices = allVertices.toArray(new Vec3[0]);
		int[][] finalFaces = allFaces.toArray(new int[0][]);
		
		// Create optimized mesh with duplicate vertex removal
		OptimizedMeshData optimized = removeDuplicateVertices(finalVertices, finalFaces);
		
		return new TriangleMesh(optimized.vertices, optimized.faces);
	}
	
/**
 * Keys vertices by coordinates rounded to a 1e-6 grid. The first vertex seen in a cell is kept and
 * later ones map to its index. Example: x = 1.0000004 rounds to 1.000000. Points closer than 1e-6
 * stay apart when they round to different cells, as 1.0000004 and 1.0000006 do.
 */
private static OptimizedMeshData removeDuplicateVertices(Vec3[] vertices, int[][] faces) {
	Map<String, Integer> uniqueVertexMap = new HashMap<String, Integer>();
	List<Vec3> uniqueVertices = new ArrayList<Vec3>();
	int[] indexMap = new int[vertices.length];
	
	// Merge tolerance for near-identical points
	final double MERGE_EPSILON = 1e-6;
	
	// Find unique vertices with coordinate rounding to handle floating-point precision
	for (int i = 0; i < vertices.length; i++) {
		// Round coordinates to MERGE_EPSILON precision to catch near-identical points
		String key = String.format("%.9f,%.9f,%.9f", 
			Math.round(vertices[i].x / MERGE_EPSILON) * MERGE_EPSILON,
			Math.round(vertices[i].y / MERGE_EPSILON) * MERGE_EPSILON,
			Math.round(vertices[i].z / MERGE_EPSILON) * MERGE_EPSILON);
		
		Integer existingIndex = uniqueVertexMap.get(key);
		if (existingIndex != null) {
			indexMap[i] = existingIndex;
		} else {
			int newIndex = uniqueVertices.size();
			uniqueVertices.add(vertices[i]);
			uniqueVertexMap.put(key, newIndex);
			indexMap[i] = newIndex;
		}
	}
	
	// Update face indices
	int[][] updatedFaces = new int[faces.length][3];
	for (int i = 0; i < faces.length; i++) {
		// Faces are remapped, not removed, so a triangle whose corners merged keeps its repeated
		// indices.
		updatedFaces[i][0] = indexMap[faces[i][0]];
		updatedFaces[i][1] = indexMap[faces[i][1]];
		updatedFaces[i][2] = indexMap[faces[i][2]];
	}
	
	return new OptimizedMeshData(uniqueVertices.toArray(new Vec3[0]), updatedFaces);
}
	
	private static class OptimizedMeshData {
		Vec3[] vertices;
		int[][] faces;
		
		OptimizedMeshData(Vec3[] vertices, int[][] faces) {
			this.vertices = vertices;
			this.faces = faces;
		}
	}
	
	// =================================================================
	// DATA STRUCTURES AND UTILITY CLASSES
	// =================================================================
	
	private static class CylindricalSurfaceData {
		/**
		 * height is measured along the Z direction of coords.
		 */
		double radius, height;
		CoordinateSystem coords;
		// Whether the original STEP surface points outward
		boolean sameSense = true;
		
		CylindricalSurfaceData(double radius, double height, CoordinateSystem coords) {
			this.radius = radius; this.height = height; this.coords = coords;
		}
		
		CylindricalSurfaceData() { }
	}
	
	private static class CylindricalFaceData extends CylindricalSurfaceData {
		/**
		 * Angles are in radians, measured from the X direction toward Z × X. The defaults describe
		 * a full turn.
		 */
		double minAngle = 0, maxAngle = 2 * Math.PI;
		boolean isPartial = false;
		double minZ = 0;                 // lowest axial position from STEP
		Vec3  centerOffset = new Vec3(0, 0, 0);   // radial offset of the face centre from the axis
		
		CylindricalFaceData() { super(0, 0, new CoordinateSystem()); }
	}
	
	private static class BoundsAnalysis {
		/**
		 * Axial values are measured along the Z direction from the origin of the coordinate system
		 * that was passed in.
		 */
		double height, minZ, maxZ, minAngle, maxAngle;
		boolean isPartial;
		// radial offset of the face centre from the axis
		Vec3 centerOffset;
	}
	
		
	/**
	 * Reads the radius and placement from parameters 2 and 1 of the surface, and the axial and
	 * angular extent from the face's edges. Returns null when the placement reference is missing.
	 */
	private static CylindricalFaceData extractCylindricalFaceData(STEPEntity faceEntity, 
		STEPEntity surfaceEntity, Map<String, STEPEntity> entities) {
		CylindricalFaceData data = new CylindricalFaceData();
		data.radius = 0; // Initialize with default
		data.height = 0; // Initialize with default
		data.coords = new CoordinateSystem(); // Initialize with default
		
		// Extract radius
		Object radiusObj = surfaceEntity.getParameter(2);
		// The radius is parsed before the placement check, so a bad radius throws even when the
		// placement is also missing.
		data.radius = Double.parseDouble((String)radiusObj);
		
		// Extract coordinate system
		Object positionRefObj = surfaceEntity.getParameter(1);
		if (!(positionRefObj instanceof String)) {
			return null;
		}
		String positionRef = (String)positionRefObj;
		STEPEntity positionEntity = entities.get(positionRef);
		if (positionEntity == null) {
			return null;
		}
		data.coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);
		
		// Analyze face bounds with the complete coordinate system
		BoundsAnalysis boundsAnalysis = analyzeFaceBounds(faceEntity, entities, data.coords);
		data.height = boundsAnalysis.height;
		data.minAngle = boundsAnalysis.minAngle;
		data.maxAngle = boundsAnalysis.maxAngle;
		data.isPartial = boundsAnalysis.isPartial;
		data.minZ = boundsAnalysis.minZ;
		data.centerOffset = boundsAnalysis.centerOffset;
		
		// DEBUG: Log the bounds analysis results
		debugCylinder("DEBUG: BoundsAnalysis for face #" + faceEntity.getId() + 
			" - height: " + boundsAnalysis.height + 
			", isPartial: " + boundsAnalysis.isPartial + 
			", minAngle: " + boundsAnalysis.minAngle + 
			", maxAngle: " + boundsAnalysis.maxAngle +
			", minZ: " + boundsAnalysis.minZ + 
			", maxZ: " + boundsAnalysis.maxZ);
		
			Object senseObj = faceEntity.getParameter(3);
			if (senseObj instanceof String) {
				String s = ((String)senseObj).trim().toUpperCase();
				// Only ".F." clears sameSense. ".T.", other text and a missing value leave it
				// true.
				data.sameSense = !".F.".equals(s);   // treat anything except .F. (incl. .T.) as outward
			}

		return data;
	}

	/**
	 * Returns null for semi-angles outside the open range (0, π/2). A negative apex radius is
	 * clamped to 0.
	 */
	private static ConicalFaceData extractConicalFaceData(STEPEntity faceEntity,
		STEPEntity surfaceEntity, Map<String, STEPEntity> entities) {
		ConicalFaceData data = new ConicalFaceData();
		data.apexRadius = Double.parseDouble((String)surfaceEntity.getParameter(2));
		data.semiAngle = Double.parseDouble((String)surfaceEntity.getParameter(3));

		if (data.apexRadius < 0) data.apexRadius = 0;
		if (data.semiAngle <= 0 || data.semiAngle >= Math.PI / 2) return null;

		STEPEntity positionEntity = entities.get((String)surfaceEntity.getParameter(1));
		data.coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);

		BoundsAnalysis bounds = analyzeFaceBounds(faceEntity, entities, data.coords);
		data.height = bounds.height;
		data.minZ = bounds.minZ;
		data.isPartial = bounds.isPartial;
		data.minAngle = bounds.minAngle;
		data.maxAngle = bounds.maxAngle;

		// Take the radii of the closed circular edges at the lowest and highest axial positions
		Vec3 origin = data.coords.getOrigin();
		Vec3 axis = data.coords.getZDirection();
		double minZ = Double.POSITIVE_INFINITY;
		double maxZ = Double.NEGATIVE_INFINITY;
		// Only closed CIRCLE edges, where the start vertex reference equals the end one, count.
		// The lowest and highest circles give the bottom and top radii.
		double rMin = -1, rMax = -1;

		List<Object> boundRefs = faceEntity.getListParameter(1);
		if (boundRefs != null) {
			for (Object br : boundRefs) {
				STEPEntity faceBound = entities.get((String)br);
				if (faceBound == null) continue;

				STEPEntity loop = entities.get((String)faceBound.getParameter(1));
				if (loop == null || !"EDGE_LOOP".equals(loop.getType())) continue;

				List<Object> edgeRefs = loop.getListParameter(1);
				if (edgeRefs == null) continue;

				for (Object er : edgeRefs) {
					STEPEntity oe = entities.get((String)er);
					if (oe == null || !"ORIENTED_EDGE".equals(oe.getType())) continue;

					STEPEntity ec = entities.get((String)oe.getParameter(3));
					if (ec == null || !"EDGE_CURVE".equals(ec.getType())
						|| !((String)ec.getParameter(1)).equals(ec.getParameter(2))) continue;

					STEPEntity curve = entities.get((String)ec.getParameter(3));
					if (curve == null || !"CIRCLE".equals(curve.getType())) continue;

					double r = Double.parseDouble((String)curve.getParameter(2));
					STEPEntity pos = entities.get((String)curve.getParameter(1));
					CoordinateSystem ccs = STEPImporterUtils.extractCoordinateSystem(pos, entities);
					double z = ccs.getOrigin().minus(origin).dot(axis);

					// The strict comparisons with EPSILON keep the first circle found at a given
					// level. A single circle sets both rMin and rMax, so bottomRadius equals
					// topRadius; handleCompleteSolidCylinder treats that as a cone closing to an
					// apex.
					if (z < minZ - EPSILON) {
						minZ = z;
						rMin = r;
					}
					if (z > maxZ + EPSILON) {
						maxZ = z;
						rMax = r;
					}
				}
			}
			// Both radii stay at -1 unless both ends were found with positive radii.
			if (rMin > 0 && rMax > 0) {
				data.bottomRadius = rMin;
				data.topRadius = rMax;
			}
		}

		analyzeConeGeometry(faceEntity, entities, data);
		return data;
	}

	/**
	 * Look for an apex vertex on the cone face and record whether it is at the top
	 */
	private static void analyzeConeGeometry(STEPEntity faceEntity, Map<String, STEPEntity> entities,
		ConicalFaceData data) {
		List<Vec3> vertices = new ArrayList<Vec3>();
		List<Object> boundRefs = faceEntity.getListParameter(1);

		for (Object boundRefObj : boundRefs) {
			if (!(boundRefObj instanceof String)) continue;

			STEPEntity faceBoundEntity = entities.get((String)boundRefObj);
			if (faceBoundEntity == null) continue;

			Object loopRefObj = faceBoundEntity.getParameter(1);
			if (!(loopRefObj instanceof String)) continue;

			STEPEntity loopEntity = entities.get((String)loopRefObj);
			if (loopEntity == null || !"EDGE_LOOP".equals(loopEntity.getType())) continue;

			List<Object> edgeRefs = loopEntity.getListParameter(1);
			if (edgeRefs == null) continue;

			for (Object edgeRefObj : edgeRefs) {
				if (!(edgeRefObj instanceof String)) continue;

				STEPEntity orientedEdgeEntity = entities.get((String)edgeRefObj);
				if (orientedEdgeEntity == null) continue;

				GeometricEdge edge = STEPImporterUtils.processOrientedEdge(orientedEdgeEntity, entities);
				if (edge != null) {
					vertices.add(edge.getStartPoint());
					vertices.add(edge.getEndPoint());
				}
			}
		}

		if (vertices.isEmpty()) return;

		// A point shared by more than two edge ends is taken as the apex
		Map<String, Integer> vertexCounts = new HashMap<String, Integer>();
		Vec3 apexCandidate = null;
		for (Vec3 v : vertices) {
			// End points that print alike to six decimals count as one point.
			String key = String.format("%.6f,%.6f,%.6f", v.x, v.y, v.z);
			vertexCounts.put(key, vertexCounts.getOrDefault(key, 0) + 1);
			// The last point to pass two hits wins, so with several qualifying points the
			// candidate depends on edge order.
			if (vertexCounts.get(key) > 2) {
				apexCandidate = v;
			}
		}

		if (apexCandidate != null) {
			Vec3 localApex = data.coords.toLocal().times(apexCandidate);
			double apexZ = localApex.z;
			// The apex is at the top when its local z lies above the middle of the face's axial
			// extent.
			data.apexAtTop = apexZ > data.minZ + data.height / 2;
			data.hasApexVertex = true;
		}
	}
	
	/**
	 * Measures the outer bound in the given frame. The axial range comes from circle centres and
	 * line end points, and the angular range from line end points only. Bounds after the first are
	 * skipped unless typed FACE_OUTER_BOUND.
	 */
	private static BoundsAnalysis analyzeFaceBounds(STEPEntity faceEntity, Map<String, STEPEntity> entities, CoordinateSystem coords) {
		BoundsAnalysis analysis = new BoundsAnalysis();
		analysis.minZ = Double.POSITIVE_INFINITY;
		analysis.maxZ = Double.NEGATIVE_INFINITY;
		analysis.minAngle = Double.POSITIVE_INFINITY;
		analysis.maxAngle = Double.NEGATIVE_INFINITY;
		
		Vec3 origin = coords.getOrigin();
		Vec3 zAxis = coords.getZDirection();
		Vec3 xAxis = coords.getXDirection();
		Vec3 yAxis = zAxis.cross(xAxis);
		
		debugCylinder("  analyzeFaceBounds for face " + faceEntity.getId());
		debugCylinder("    Coordinate system origin: " + origin);
		debugCylinder("    Z-axis: " + zAxis);
		
		List<Object> boundRefs = faceEntity.getListParameter(1);
		if (boundRefs == null) {
			boundRefs = new ArrayList<Object>();
		}
		// A face with no bounds returns with height 0, a null centerOffset, and the ±infinity
		// starting values.
		if (boundRefs.isEmpty()) return analysis;
		
		boolean hasCircularEdge = false;
		boolean hasVerticalEdge = false;
		List<Double> angles = new ArrayList<Double>();
		List<Double> circularEdgeZPositions = new ArrayList<Double>();
		
		// Sample points used for the centre offset
		List<Vec3> samplePoints = new ArrayList<Vec3>();
		
		for (int boundIndex = 0; boundIndex < boundRefs.size(); boundIndex++) {
			Object boundRefObj = boundRefs.get(boundIndex);
			if (!(boundRefObj instanceof String)) continue;
			String boundRef = (String)boundRefObj;

			STEPEntity faceBoundEntity = entities.get(boundRef);
			if (faceBoundEntity == null) continue;
			
			// Determine if this is an outer bound (first bound is always outer)
			// For holes, use ONLY FACE_OUTER_BOUND for partial detection, NOT FACE_BOUND
			boolean isOuterBound = false;
			
			// Bound 0 is treated as outer whatever its type.
			if (boundIndex == 0) {
				// First bound is always outer
				isOuterBound = true;
			} else if ("FACE_OUTER_BOUND".equals(faceBoundEntity.getType())) {
				// Explicitly marked as outer bound
				isOuterBound = true;
			} else if ("FACE_BOUND".equals(faceBoundEntity.getType())) {
				// This is an inner bound (hole) - ONLY use for hole detection
				isOuterBound = false;
			}
			
			// Process edges only for outer bounds when determining partial cylinder
			if (!isOuterBound && boundIndex > 0) {
				debugCylinder("DEBUG: Skipping inner bound (hole) #" + boundIndex + " for partial detection");
				continue;
			}
			
			Object loopRefObj = faceBoundEntity.getParameter(1);
			if (!(loopRefObj instanceof String)) continue;
			String loopRef = (String)loopRefObj;

			STEPEntity loopEntity = entities.get(loopRef);
			if (loopEntity == null || !"EDGE_LOOP".equals(loopEntity.getType())) {
				continue;
			}
			
			List<Object> edgeRefs = loopEntity.getListParameter(1);
			if (edgeRefs == null) continue;
			
			for (Object edgeRefObj : edgeRefs) {
				if (!(edgeRefObj instanceof String)) continue;
				String edgeRef = (String)edgeRefObj;

				STEPEntity orientedEdgeEntity = entities.get(edgeRef);
				if (orientedEdgeEntity == null || !"ORIENTED_EDGE".equals(orientedEdgeEntity.getType())) continue;
				
				Object edgeCurveRefObj = orientedEdgeEntity.getParameter(3);
				if (!(edgeCurveRefObj instanceof String)) continue;
				String edgeCurveRef = (String)edgeCurveRefObj;

				STEPEntity edgeCurveEntity = entities.get(edgeCurveRef);
				if (edgeCurveEntity == null || !"EDGE_CURVE".equals(edgeCurveEntity.getType())) continue;
				
				// Check if this is a circular edge (start and end vertices are same)
				String startVertexRef = (String)edgeCurveEntity.getParameter(1);
				String endVertexRef = (String)edgeCurveEntity.getParameter(2);
				// A closed edge is how a full circle is told apart from an arc. Circle arcs and
				// curve types other than LINE contribute nothing below.
				boolean isCircularEdge = startVertexRef.equals(endVertexRef);
				
				Object curveRefObj = edgeCurveEntity.getParameter(3);
				if (!(curveRefObj instanceof String)) continue;
				String curveRef = (String)curveRefObj;

				STEPEntity curveEntity = entities.get(curveRef);
				curveEntity = STEPImporterUtils.resolveUnderlyingCurve(curveEntity, entities);

				if (curveEntity == null) continue;
				
				String curveType = curveEntity.getType();
				
				if ("CIRCLE".equals(curveType) && isCircularEdge) {
					hasCircularEdge = true;
					// CIRCLE(name, position, radius)
					String circlePosRef = (String)curveEntity.getParameter(1);
					debugCylinder("DEBUG: Found circular edge at  " + circlePosRef);
					STEPEntity circlePosEntity = entities.get(circlePosRef);
					// Use full coordinate system extraction to get correct circle position
					CoordinateSystem circleCoords = STEPImporterUtils.extractCoordinateSystem(circlePosEntity, entities);
					Vec3 circleOrigin = circleCoords.getOrigin();
					
					// Circle centres also feed the centre-offset sample, which keeps a full
					// cylinder's offset near zero.
					samplePoints.add(circleOrigin);
					
					debugCylinder("      Circle origin in STEP: " + circleOrigin);
					
					// Calculate Z position of circle center along the cylinder axis
					double z = circleCoords.getOrigin().minus(origin).dot(zAxis);
					
					// Check if cylinder axis is along Y and circle is at origin
					boolean cylinderAxisIsY = Math.abs(zAxis.y) > 0.99 && 
											 Math.abs(zAxis.x) < 0.01 &&
											 Math.abs(zAxis.z) < 0.01;
					
					// For an axis along world ±Y, a circle whose centre projects to 0 on the axis
					// takes its world Z instead.
					if (cylinderAxisIsY && Math.abs(z) < 1e-9 && Math.abs(circleOrigin.z) > 1e-9) {
						// For Y-axis cylinders with circles at origin, use world Z coordinate
						debugCylinder("      Cylinder axis is Y, using world Z for circle position");
						z = circleOrigin.z;
					}
					
					debugCylinder("      Computed Z position: " + z);
					analysis.minZ = Math.min(analysis.minZ, z);
					analysis.maxZ = Math.max(analysis.maxZ, z);
					circularEdgeZPositions.add(z);
					
				} else if ("LINE".equals(curveType)) {
					// Get actual vertex positions for this line
					STEPEntity startVertex = entities.get(startVertexRef);
					STEPEntity endVertex = entities.get(endVertexRef);
					
					Vec3 startPt = getVertexPointCoordinates(startVertex, entities);
					Vec3 endPt = getVertexPointCoordinates(endVertex, entities);
					
					// Track sample points for center calculation
					if (startPt != null) samplePoints.add(startPt);
					if (endPt != null) samplePoints.add(endPt);
					
					if (startPt != null && endPt != null) {
						debugCylinder("      Vertex positions - Start: " + startPt + ", End: " + endPt);
						debugCylinder("      Cylinder origin: " + origin + ", Z-axis: " + zAxis);
						
						// Calculate Z positions in cylinder's local coordinate system
						double z1 = startPt.minus(origin).dot(zAxis);
						double z2 = endPt.minus(origin).dot(zAxis);
						
						// Check if cylinder axis is along Y and vertices are at origin
						boolean cylinderAxisIsY = Math.abs(zAxis.y) > 0.99 && 
												 Math.abs(zAxis.x) < 0.01 &&
												 Math.abs(zAxis.z) < 0.01;
						
						if (cylinderAxisIsY && Math.abs(z1) < 1e-9 && Math.abs(z2) < 1e-9) {
							// For Y-axis cylinders with vertices at origin, use world Z coordinates
							debugCylinder("      Cylinder axis is Y, using world Z coordinates for positioning");
							z1 = startPt.z;
							z2 = endPt.z;
						}
						
						debugCylinder("      Computed Z positions: z1=" + z1 + ", z2=" + z2);
						analysis.minZ = Math.min(analysis.minZ, Math.min(z1, z2));
						analysis.maxZ = Math.max(analysis.maxZ, Math.max(z1, z2));
					
					// Check if this line is vertical (parallel to cylinder axis)
					Vec3 edgeDir = endPt.minus(startPt).getNormal();
					// 0.99 accepts lines within about 8.1 degrees of the axis as vertical.
					double verticalAlignment = Math.abs(edgeDir.dot(zAxis));
					
					if (verticalAlignment > 0.99) {
						// This is a vertical edge - mark that we found one
						hasVerticalEdge = true;
						// Get the angle of this vertical edge (use midpoint)
						Vec3 midPt = startPt.plus(endPt).times(0.5);
						Vec3 toMid = midPt.minus(origin);
						Vec3 projected = toMid.minus(zAxis.times(toMid.dot(zAxis)));
						double angle = Math.atan2(projected.dot(yAxis), projected.dot(xAxis));
						angles.add(angle);
						debugCylinder("DEBUG: Found vertical edge at angle: " + angle);
					} else {
						// Non-vertical edge - still collect the angles of both end points
						Vec3 proj1 = startPt.minus(origin).minus(zAxis.times(startPt.minus(origin).dot(zAxis)));
						Vec3 proj2 = endPt.minus(origin).minus(zAxis.times(endPt.minus(origin).dot(zAxis)));
						double angle1 = Math.atan2(proj1.dot(yAxis), proj1.dot(xAxis));
						double angle2 = Math.atan2(proj2.dot(yAxis), proj2.dot(xAxis));
						
						angles.add(angle1);
						angles.add(angle2);
					
						}
					}
				}
			}
		}
		
		// Calculate center offset from sample points
		if (!samplePoints.isEmpty()) {
			// centerOffset is the perpendicular part of the mean sample point relative to the
			// axis.
			Vec3 center = computeCenter(samplePoints);
			
			// Project center onto cylinder's coordinate system
			Vec3 vecToCenter = center.minus(origin);
			Vec3 projected = vecToCenter.minus(zAxis.times(vecToCenter.dot(zAxis)));
			
			analysis.centerOffset = projected;
		} else {
			analysis.centerOffset = new Vec3(0, 0, 0);
		}
		
		// Calculate height
		analysis.height = analysis.maxZ - analysis.minZ;
		
		// The height is -infinity when no edge contributed, since maxZ and minZ still hold their
		// starting values. This fails any height > 0 check.
		debugCylinder("    Initial height calculation: maxZ=" + analysis.maxZ + 
					  " - minZ=" + analysis.minZ + " = " + analysis.height);
		
		// If we found circular edges and have valid Z positions, they define the bounds
		if (hasCircularEdge && circularEdgeZPositions.size() >= 2 && analysis.height < 1e-9) {
			// Applies only when the edges gave no axial extent, so it cannot change a height above
			// 1e-9.
			double minCircleZ = Collections.min(circularEdgeZPositions);
			double maxCircleZ = Collections.max(circularEdgeZPositions);
			analysis.height = maxCircleZ - minCircleZ;
			analysis.minZ = minCircleZ;
			analysis.maxZ = maxCircleZ;
			debugCylinder("    Adjusted from circular edges: minZ=" + minCircleZ + 
						  ", maxZ=" + maxCircleZ + ", height=" + analysis.height);
		}
		
		System.out.println("DEBUG: Edge analysis complete - hasCircularEdge: "
			+ hasCircularEdge + ", hasVerticalEdge: " + hasVerticalEdge + ", angle count: " + angles.size());
		
			// Determine if it's a partial cylinder
			if (hasVerticalEdge && angles.size() >= 2) {
				// PARTIAL CYLINDER CASE: has vertical edge(s)
				// Need to find the angular span from collected angles
				List<Double> unique = new ArrayList<Double>();
				for (Double angleRef : angles) {
					double a = angleRef;
					boolean dup = false;
					for (Double uniqueRef : unique) {
						double u = uniqueRef;
						// Angles within 1e-6 rad count as one, so a vertical edge listed twice
						// adds one angle.
						if (Math.abs(a-u) < ANGULAR_TOLERANCE) {
							dup = true;
							break;
						}
					}
					if (!dup) unique.add(a);
				}

				// Vertical edges all at one angle give no span, so the face is taken as a full
				// turn.
				if (unique.size() < 2) {
					// Fall back to full cylinder
					analysis.isPartial = false;
					analysis.minAngle = 0;
					analysis.maxAngle = 2 * Math.PI;
				} else {
					// Wrap example: angles -3.0 and 3.0 span 6.0 > π, so the arc runs from 3.0 to
					// -3.0 + 2π = 3.283, the short way through π.
					Collections.sort(unique);
					double minAngle = unique.get(0);
					double maxAngle = unique.get(unique.size() - 1);

					// Handle angle wrap-around
					if (maxAngle - minAngle > Math.PI) {
						double temp = minAngle;
						minAngle = maxAngle;
						maxAngle  = temp + 2 * Math.PI;
					}

					analysis.isPartial = true;
					analysis.minAngle = minAngle;
					analysis.maxAngle = maxAngle;
				}
			} else if (hasCircularEdge && !hasVerticalEdge) {
				// Full cylinder with circular ends but no partial vertical edges
				analysis.isPartial = false;
				analysis.minAngle = 0;
				analysis.maxAngle = 2 * Math.PI;
			} else if (angles.size() >= 2) {
				// Fallback: angles were collected but no vertical edge was flagged
				Collections.sort(angles);
				// Reached when only non-vertical lines supplied angles. The same wrap rule
				// applies.
				double minAngle = angles.get(0);
				double maxAngle = angles.get(angles.size() - 1);

				// Handle angle wrap-around
				if (maxAngle - minAngle > Math.PI) {
					double temp = minAngle;
					minAngle = maxAngle;
					maxAngle  = temp + 2 * Math.PI;
				}

				analysis.isPartial = true;
				analysis.minAngle = minAngle;
				analysis.maxAngle = maxAngle;
			}
			
		return analysis;
	}
	
	private static STEPEntity getSurfaceEntity(STEPEntity faceEntity, Map<String, STEPEntity> entities) {
		Object surfaceRefObj = faceEntity.getParameter(2);
		if (!(surfaceRefObj instanceof String)) return null;
		String surfaceRef = (String)surfaceRefObj;
		return entities.get(surfaceRef);
	}

	/**
	 * Resolves a VERTEX_POINT to its point through parameter 1. Returns null for other vertex
	 * types.
	 */
	private static Vec3 getVertexPointCoordinates(STEPEntity vertexEntity, Map<String, STEPEntity> entities) {
		if (vertexEntity == null || !"VERTEX_POINT".equals(vertexEntity.getType())) return null;
		Object pointRefObj = vertexEntity.getParameter(1);
		if (!(pointRefObj instanceof String)) return null;
		String pointRef = (String)pointRefObj;
		STEPEntity pointEntity = entities.get(pointRef);
		return STEPImporterUtils.extractCartesianPoint(pointEntity);
	}

	private static Vec3 computeCenter(List<Vec3> points) {
		double sumX = 0, sumY = 0, sumZ = 0;
		for (Vec3 point : points) {
			sumX += point.x;
			sumY += point.y;
			sumZ += point.z;
		}
		int count = points.size();
		// An empty list divides 0 by 0 and yields NaN components. Every caller checks that at
		// least one point is present first.
		return new Vec3(sumX / count, sumY / count, sumZ / count);
	}
	
	
	// Helper method to analyze hole bounds
	private static BoundsAnalysis analyzeHoleBound(STEPEntity boundEntity, Map<String, STEPEntity> entities, CoordinateSystem coords) {
		// Bounding box of one inner bound in (angle, z), taken from its edges' end points. Early
		// returns leave the height at 0, and a loop without usable edges gives a height of
		// -infinity. Both fail the callers' height > 0 checks.
		BoundsAnalysis analysis = new BoundsAnalysis();
		analysis.minZ = Double.POSITIVE_INFINITY; analysis.maxZ = Double.NEGATIVE_INFINITY;
		analysis.minAngle = Double.POSITIVE_INFINITY; analysis.maxAngle = Double.NEGATIVE_INFINITY;
		Vec3 origin = coords.getOrigin();
		Vec3 zAxis  = coords.getZDirection();
		Vec3 xAxis  = coords.getXDirection();
		Vec3 yAxis  = zAxis.cross(xAxis);

		Object loopRefObj = boundEntity.getParameter(1);
		if (!(loopRefObj instanceof String)) return analysis;
		STEPEntity loopEntity = entities.get((String)loopRefObj);
		if (loopEntity == null || !"EDGE_LOOP".equals(loopEntity.getType())) return analysis;

		List<Object> edgeRefs = loopEntity.getListParameter(1);
		if (edgeRefs == null) return analysis;

		for (Object ref : edgeRefs) {
			if (!(ref instanceof String)) continue;
			STEPEntity oe = entities.get((String)ref);
			if (oe == null || !"ORIENTED_EDGE".equals(oe.getType())) continue;

			// use helper that evaluates full curve
			GeometricEdge g = STEPImporterUtils.processOrientedEdge(oe, entities);
			if (g == null) continue;

			Vec3[] pts = { g.getStartPoint(), g.getEndPoint() };
			for (Vec3 p : pts) {
				double z = p.minus(origin).dot(zAxis);
				Vec3 proj = p.minus(origin).minus(zAxis.times(z));
				double angle = Math.atan2(proj.dot(yAxis), proj.dot(xAxis));
				// Angles are kept in [0, 2π) here, whereas analyzeFaceBounds keeps atan2's (-π,
				// π].
				if (angle < 0) angle += 2*Math.PI;

				analysis.minZ = Math.min(analysis.minZ, z);
				analysis.maxZ = Math.max(analysis.maxZ, z);
				if (analysis.minAngle == Double.POSITIVE_INFINITY) {
					analysis.minAngle = angle; analysis.maxAngle = angle;
				} else {
					if (angle < analysis.minAngle) analysis.minAngle = angle;
					if (angle > analysis.maxAngle) analysis.maxAngle = angle;
				}
			}
		}
		// Wrap example: end points at 0.1 and 6.2 rad span 6.1 > π, so the hole runs from 6.2 to
		// 0.1 + 2π = 6.383, crossing angle 0.
		if (analysis.maxAngle - analysis.minAngle > Math.PI) {
			double t = analysis.minAngle; analysis.minAngle = analysis.maxAngle; analysis.maxAngle = t + 2*Math.PI;
		}
		// A bound whose end points all lie at one axial level gets height 0, and callers drop it.
		analysis.height = analysis.maxZ - analysis.minZ;
		return analysis;
	}

	
	// Removes the triangles whose centroid lies inside any hole
	private static TriangleMesh removeHoleTriangles(TriangleMesh mesh, List<BoundsAnalysis> holes, CoordinateSystem coords) {
		MeshVertex[] vertices = mesh.getVertices();
		TriangleMesh.Face[] faces = mesh.getFaces();
		List<int[]> newFaces = new ArrayList<int[]>();
		Vec3 origin = coords.getOrigin();
		Vec3 zAxis = coords.getZDirection();
		Vec3 xAxis = coords.getXDirection();
		Vec3 yAxis = zAxis.cross(xAxis);

		for (TriangleMesh.Face f : faces) {
			// vertices give us the position, not faces
			Vec3 p1 = vertices[f.v1].r;
			Vec3 p2 = vertices[f.v2].r;
			Vec3 p3 = vertices[f.v3].r;
			Vec3 c = p1.plus(p2).plus(p3).times(1.0/3.0);
			Vec3 rel = c.minus(origin);
			double z = rel.dot(zAxis);
			Vec3 proj = rel.minus(zAxis.times(z));
			double a = Math.atan2(proj.dot(yAxis), proj.dot(xAxis));
			if (a < 0) a += 2 * Math.PI;
			boolean inside = false;

			for (BoundsAnalysis hb : holes) {
				double minA = hb.minAngle;
				double maxA = hb.maxAngle;
				double ang  = a;

				if (maxA - minA > Math.PI) { // wrap-around case
					if (ang < minA) ang += 2 * Math.PI;
					maxA += 2 * Math.PI;
				}

				if (ang >= minA - EPSILON && ang <= maxA + EPSILON &&
					z >= hb.minZ - EPSILON && z <= hb.maxZ + EPSILON) {
					inside = true;
					break;
				}
			}

			if (!inside) {
				// f already has indices, just use them
				newFaces.add(new int[]{f.v1, f.v2, f.v3});
			}
		}

		int[][] fArray = newFaces.toArray(new int[0][]);

		Vec3[] verts = new Vec3[vertices.length];
		for(int i=0; i<vertices.length; ++i) verts[i] = vertices[i].r;

		return new TriangleMesh(verts, fArray);
	}
	
	// =================================================================
	// HELPER METHODS FOR FINDING SURFACE BOUNDS
	// =================================================================

	/**
	 * Find the bounds of the first ADVANCED_FACE that uses the given surface
	 */
	private static BoundsAnalysis findSurfaceBounds(STEPEntity surfaceEntity, Map<String, STEPEntity> entities) {
		// To find bounds, we need to search the entity map for faces that use this surface
		if (surfaceEntity == null || entities == null) return null;
		
		// Initialize bounds
		BoundsAnalysis result = new BoundsAnalysis();
		result.minZ = Double.POSITIVE_INFINITY;
		result.maxZ = Double.NEGATIVE_INFINITY;
		result.minAngle = 0;
		result.maxAngle = 2 * Math.PI;
		result.height = 100.0; // Default fallback
		result.isPartial = false;
		
		boolean foundValidBounds = false;
		
		// Search through all entities to find faces that reference this surface
		for (STEPEntity e : entities.values()) {
			// Scans every entity in the map, so the cost grows with the file size. Returns the
			// first face on this surface with a positive height, otherwise null.
			if (!"ADVANCED_FACE".equals(e.getType())) continue;
			
			// Check if this face uses our surface
			Object ref = e.getParameter(2);
			// Faces are matched by comparing their surface reference with surfaceEntity.getId().
			if (!(ref instanceof String) || !ref.equals(surfaceEntity.getId())) continue;
			
			// Found a face using this surface - analyze it
			CoordinateSystem cs = new CoordinateSystem(); // Default coordinate system
			Object posRef = surfaceEntity.getParameter(1);
			if (posRef instanceof String) {
				STEPEntity posEnt = entities.get((String)posRef);
				if (posEnt != null) {
					cs = STEPImporterUtils.extractCoordinateSystem(posEnt, entities);
				}
			}
			
			BoundsAnalysis bounds = analyzeFaceBounds(e, entities, cs);
			if (bounds != null && bounds.height > 0) {
				foundValidBounds = true;
				return bounds; // Return the first valid bounds found
			}
		}
		
		return foundValidBounds ? result : null;
	}

	// =================================================================
// FRUSTUM SUPPORT METHODS
// =================================================================

	// Data holder for frustum bounds
	private static class FrustumBounds {
	double height;
	double topRadius, bottomRadius;
	double distanceToBottom; // Distance from apex to bottom surface
	
	FrustumBounds(double height, double topRadius, double bottomRadius, double distanceToBottom) {
		this.height = height;
		this.topRadius = topRadius;
		this.bottomRadius = bottomRadius;
		this.distanceToBottom = distanceToBottom;
		}

	}

	// Cone handler that supports frustums
	public static ObjectInfo handleConicalSurface(STEPEntity shellEntity, 
		Map<String, STEPEntity> entities, String name) {
		// Check if this shell contains conical surfaces
		if (!isConicalShell(shellEntity, entities)) {
			return null;
		}

		// Extract cone parameters
		double apexRadius = Double.NaN; // R parameter - radius at the apex
		double semiAngle = Double.NaN;  // Angle parameter (in radians)
		double height = Double.NaN;     // Height of the frustum
		CoordinateSystem coords = null;
		Vec3 apexPosition = null;
		
		// isConicalShell has already required exactly one conical face. The first conical face
		// with usable frustum bounds builds the shape.
		List<Object> faceRefs = shellEntity.getListParameter(1);
		for (Object faceRefObj : faceRefs) {
			if (!(faceRefObj instanceof String)) continue;
			String faceRef = (String)faceRefObj;

			STEPEntity faceEntity = entities.get(faceRef);
			if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;
			
			STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
			if (surfaceEntity == null || !"CONICAL_SURFACE".equals(surfaceEntity.getType())) continue;
			
			// Extract parameters
			Object radiusObj = surfaceEntity.getParameter(2);
			apexRadius = Double.parseDouble((String)radiusObj);
			
			Object semiAngleObj = surfaceEntity.getParameter(3);
			semiAngle = Double.parseDouble((String)semiAngleObj);
			
			// Extract coordinate system and apex position
			Object positionRefObj = surfaceEntity.getParameter(1);
			String positionRef = (String)positionRefObj;
			STEPEntity positionEntity = entities.get(positionRef);
			coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);
			apexPosition = coords.getOrigin();
			
			// Analyze face bounds to extract frustum parameters (including distance to bottom)
			FrustumBounds bounds = extractFrustumBounds(faceEntity, entities, coords, semiAngle, apexRadius);
			if (bounds != null) {
				height = bounds.height;
				double bottomRadius = bounds.bottomRadius;
				double topRadius = bounds.topRadius;
				
				// Create a proper CoordinateSystem for the shape constructor
				Vec3 bottomCenter = apexPosition.plus(coords.getZDirection().times(bounds.distanceToBottom));
				// The new origin is the bottom circle centre. With minProj 2 and maxProj 12, the
				// shape starts 2 along the axis from the placement origin and is 10 tall.
				coords = new CoordinateSystem(bottomCenter, coords.getUpDirection(), coords.getZDirection());
				
				// Calculate taper ratio
				double taper = topRadius / bottomRadius;
				
				// Create cylinder/cone shape with taper
				Cylinder cone = new Cylinder(height, bottomRadius, bottomRadius, taper);
				return new ObjectInfo(cone, coords, name);
			}
		}
		
		return null;
	}

	// Extract frustum parameters from face bounds (returns height, radii, and distance to bottom from apex)
	private static FrustumBounds extractFrustumBounds(STEPEntity faceEntity, 
		Map<String, STEPEntity> entities, CoordinateSystem coords, double semiAngle, double apexRadius) {
		
		List<Object> boundRefs = faceEntity.getListParameter(1);
		if (boundRefs == null || boundRefs.isEmpty()) return null;
		
		// Each edge adds both of its end points, so one edge lying at an extreme level already
		// gives two entries there.
		List<Vec3> edgePoints = new ArrayList<Vec3>();
		
		// Collect all points from the face bounds
		for (Object boundRefObj : boundRefs) {
			if (!(boundRefObj instanceof String)) continue;
			String boundRef = (String)boundRefObj;
			
			STEPEntity faceBoundEntity = entities.get(boundRef);
			if (faceBoundEntity == null) continue;
			
			Object loopRefObj = faceBoundEntity.getParameter(1);
			if (!(loopRefObj instanceof String)) continue;
			String loopRef = (String)loopRefObj;
			
			STEPEntity loopEntity = entities.get(loopRef);
			if (loopEntity == null || !"EDGE_LOOP".equals(loopEntity.getType())) continue;
			
			List<Object> edgeRefs = loopEntity.getListParameter(1);
			if (edgeRefs == null) continue;
			
			for (Object edgeRefObj : edgeRefs) {
				if (!(edgeRefObj instanceof String)) continue;
				String edgeRef = (String)edgeRefObj;
				
				STEPEntity edgeEntity = entities.get(edgeRef);
				if (edgeEntity == null) continue;
				
				// Process oriented edge to get GeometricEdge object
				GeometricEdge edge = STEPImporterUtils.processOrientedEdge(edgeEntity, entities);
				if (edge != null) {
					edgePoints.add(edge.getStartPoint());
					edgePoints.add(edge.getEndPoint());
				}
			}
		}
		
		if (edgePoints.isEmpty()) return null;
		
		// Find min and max extents along the axis
		Vec3 apex = coords.getOrigin(); // Cone apex position
		Vec3 axis = coords.getZDirection();
		
		// Axial positions are measured from the placement origin along its Z direction.
		double minProj = Double.POSITIVE_INFINITY;
		double maxProj = Double.NEGATIVE_INFINITY;
		List<Double> topRadii = new ArrayList<Double>();
		List<Double> bottomRadii = new ArrayList<Double>();
		
		// First pass: find the axial extent
		for (Vec3 point : edgePoints) {
			Vec3 toPoint = point.minus(apex);
			double axialDist = toPoint.dot(axis);
			minProj = Math.min(minProj, axialDist);
			maxProj = Math.max(maxProj, axialDist);
		}
		
		// Second pass: classify points as top or bottom based on their progress along the axis
		for (Vec3 point : edgePoints) {
			Vec3 toPoint = point.minus(apex);
			double axialDist = toPoint.dot(axis);
			
			// Calculate expected radius at this axial position for a cone
			double expectedRadius = Math.abs(apexRadius + axialDist * Math.tan(semiAngle));
			
			// Find radial distance from axis
			Vec3 axialPoint = apex.plus(axis.times(axialDist));
			// Points off the cone by more than 1% of the expected radius are ignored. Example:
			// apex radius 5, semi-angle 0.1 and axial distance 10 give 6.003, so radial distances
			// from 5.943 to 6.063 are accepted.
			double radialDist = point.distance(axialPoint);
			
			// Check if this point fits the cone equation (with tolerance)
			if (Math.abs(radialDist - expectedRadius) > expectedRadius * 0.01) continue;
			
			// Classify based on position along axis
			// Points at maxProj are top circle, points at minProj are bottom circle
			if (Math.abs(axialDist - maxProj) < EPSILON) {
				// Points count as top or bottom only at the extreme levels, within 1e-9.
				// Intermediate points are ignored.
				topRadii.add(radialDist);
			} else if (Math.abs(axialDist - minProj) < EPSILON) {
				bottomRadii.add(radialDist);
			}
		}
		
		// Calculate average radii and height
		if (topRadii.size() >= 2 && bottomRadii.size() >= 2) {
			// We have points on both top and bottom
			double topRadius = topRadii.stream().mapToDouble(Double::doubleValue).average().orElse(0);
			// Each end radius is the average of the accepted points at that end. Fewer than two
			// points at either end gives null.
			double bottomRadius = bottomRadii.stream().mapToDouble(Double::doubleValue).average().orElse(0);
			double height = maxProj - minProj;
			// minProj is the distance from apex to bottom surface (along axis)
			return new FrustumBounds(height, topRadius, bottomRadius, minProj);
		}
		
		return null;
	}

	// Check if shell is a conical surface with one conical face
	private static boolean isConicalShell(STEPEntity shellEntity, Map<String, STEPEntity> entities) {
		// Counts conical ADVANCED_FACEs only. Planes and other faces do not affect the result.
		List<Object> faceRefs = shellEntity.getListParameter(1);
		
		int conicalFaceCount = 0;
		
		for (Object faceRefObj : faceRefs) {
			if (!(faceRefObj instanceof String)) continue;
			String faceRef = (String)faceRefObj;

			STEPEntity faceEntity = entities.get(faceRef);
			if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;
			
			STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
			if (surfaceEntity == null || !"CONICAL_SURFACE".equals(surfaceEntity.getType())) continue;
			
			conicalFaceCount++;
		}
		
		// Only a single conical face (frustum case) is accepted
		return conicalFaceCount == 1;
	}
	
	/**
	 * Handle SURFACE_OF_LINEAR_EXTRUSION entities
	 */
	public static ObjectInfo handleSurfaceOfLinearExtrusion(STEPEntity faceEntity,
		STEPEntity surfaceEntity, Map<String, STEPEntity> entities, String name) {

		// swept curve (parameter #1) is a reference string
		Object sweptCurveRefObj = surfaceEntity.getParameter(1);
		// Builds a Cylinder from a straight extrusion of an ELLIPSE or CIRCLE profile. Other
		// profile curves yield null.
		if (!(sweptCurveRefObj instanceof String)) return null;
		String sweptCurveRef = (String)sweptCurveRefObj;
		STEPEntity sweptCurveEntity = entities.get(sweptCurveRef);
		if (sweptCurveEntity == null) return null;

		// extrusion direction is a VECTOR entity id
		Object extrusionDirectionRefObj = surfaceEntity.getParameter(2);
		if (!(extrusionDirectionRefObj instanceof String)) return null;
		String extrusionDirectionRef = (String)extrusionDirectionRefObj;
		STEPEntity extrusionDirectionEntity = entities.get(extrusionDirectionRef);
		if (extrusionDirectionEntity == null || !"VECTOR".equals(extrusionDirectionEntity.getType()))
			return null;

		// direction vector -> DIRECTION entity id
		Object directionRefObj = extrusionDirectionEntity.getParameter(1);
		if (!(directionRefObj instanceof String)) return null;
		String directionRef = (String)directionRefObj;
		STEPEntity directionEntity = entities.get(directionRef);
		if (directionEntity == null || !"DIRECTION".equals(directionEntity.getType())) return null;

		// DIRECTION -> list of ratios (as strings)
		List<Object> directionRatios = directionEntity.getListParameter(1);
		if (directionRatios == null || directionRatios.size() != 3) return null;

		double dx = Double.parseDouble((String)directionRatios.get(0));
		double dy = Double.parseDouble((String)directionRatios.get(1));
		double dz = Double.parseDouble((String)directionRatios.get(2));
		// Normalised so that projections of face points onto it are lengths along the extrusion.
		Vec3 extrusionDirection = new Vec3(dx, dy, dz).getNormal();
		
		// For linear extrusion, create a cylinder
		if ("ELLIPSE".equals(sweptCurveEntity.getType())) {
			// ELLIPSE ( name , position, radius1, radius2 )
			Object positionRefObj = sweptCurveEntity.getParameter(1);
			if (!(positionRefObj instanceof String)) return null;
			String positionRef = (String)positionRefObj;
			STEPEntity positionEntity = entities.get(positionRef);
			CoordinateSystem coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);
			Object radiusXObj = sweptCurveEntity.getParameter(2);
			Object radiusYObj = sweptCurveEntity.getParameter(3);
			double radiusX = Double.parseDouble((String)radiusXObj);
			double radiusY = Double.parseDouble((String)radiusYObj);

			// Derive the extrusion height from the face vertices
			double height = Double.NaN;
			if (faceEntity != null) {
				// Example: edge ends projecting to 3 and 18 along the direction give a height of
				// 15.
				height = computeExtrusionHeight(faceEntity, entities, extrusionDirection);
			}
			if (Double.isNaN(height)) {
				// Fallback to VECTOR magnitude if present
				Object magnitudeObj = extrusionDirectionEntity.getParameter(2);
				// Without face edges, the VECTOR magnitude in parameter 2 is used, and then 100.
				if (magnitudeObj != null) {
					height = Double.parseDouble((String)magnitudeObj);
				} else {
					height = 100.0; // ultimate fallback
				}
			}

			if (height <= 0 || radiusX <= 0 || radiusY <= 0) return null;

		Cylinder cylinder = new Cylinder(height, radiusX, radiusY, 1.0); // Regular cylinder
		cylinder.setLowPoly(false); // Ensure high-detail mesh
		cylinder.clearCachedMeshes(); // Force regeneration
			// Put the extrusion direction into the coordinate system
			coords.setOrientation(extrusionDirection,                   // Z-axis
								  coords.getUpDirection());             // keep "up" comp.
			ObjectInfo info = new ObjectInfo(cylinder, coords, name);
			return info;
		}
		
		if ("CIRCLE".equals(sweptCurveEntity.getType())) {
			// The circle is the straight-extruded profile - always a cylinder
			Object positionRefObj = sweptCurveEntity.getParameter(1);
			if (!(positionRefObj instanceof String)) return null;
			STEPEntity positionEntity = entities.get((String)positionRefObj);
			CoordinateSystem coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);

			Object radiusObj = sweptCurveEntity.getParameter(2);
			double radius = Double.parseDouble((String)radiusObj);

			double height = faceEntity != null ? computeExtrusionHeight(faceEntity, entities, extrusionDirection) : Double.NaN;
			if (Double.isNaN(height)) {
				Object magnitudeObj = extrusionDirectionEntity.getParameter(2);
				// Same order as the ellipse case: face extent, then VECTOR magnitude, then 100.
				height = magnitudeObj != null ? Double.parseDouble((String)magnitudeObj) : 100.0;
			}

			if (height <= 0 || radius <= 0) return null;

			Cylinder cylinder = new Cylinder(height, radius, radius, 1.0);
			coords.setOrientation(extrusionDirection, coords.getUpDirection());
			return new ObjectInfo(cylinder, coords, name);
		}
		
		return null;
	}

	/**
	 * Extent of the face's edge end points along the extrusion direction, or NaN if none
	 */
	private static double computeExtrusionHeight(STEPEntity faceEntity, Map<String, STEPEntity> entities,
		Vec3 extrusionDirection) {
		// Absolute positions are projected, and only their difference is returned, so the origin
		// does not matter. Returns NaN when no edge resolves.
		if (faceEntity == null) return Double.NaN;

		List<Object> boundRefs = faceEntity.getListParameter(1);
		if (boundRefs == null || boundRefs.isEmpty()) return Double.NaN;

		double minProj = Double.POSITIVE_INFINITY;
		double maxProj = Double.NEGATIVE_INFINITY;

		for (Object boundRefObj : boundRefs) {
			if (!(boundRefObj instanceof String)) continue;
			String boundRef = (String)boundRefObj;

			STEPEntity faceBoundEntity = entities.get(boundRef);
			if (faceBoundEntity == null) continue;

			Object loopRefObj = faceBoundEntity.getParameter(1);
			if (!(loopRefObj instanceof String)) continue;
			String loopRef = (String)loopRefObj;

			STEPEntity loopEntity = entities.get(loopRef);
			if (loopEntity == null) continue;

			List<Object> edgeRefs = loopEntity.getListParameter(1);
			if (edgeRefs == null) continue;

			for (Object edgeRefObj : edgeRefs) {
				if (!(edgeRefObj instanceof String)) continue;
				String edgeRef = (String)edgeRefObj;

				STEPEntity edgeEntity = entities.get(edgeRef);
				if (edgeEntity == null) continue;

				GeometricEdge loopEdge = STEPImporterUtils.processOrientedEdge(edgeEntity, entities);
				if (loopEdge == null) continue;

				Vec3 start = loopEdge.getStartPoint();
				Vec3 end = loopEdge.getEndPoint();
				double startProj = start.dot(extrusionDirection);
				double endProj = end.dot(extrusionDirection);
				minProj = Math.min(minProj, Math.min(startProj, endProj));
				maxProj = Math.max(maxProj, Math.max(startProj, endProj));
			}
		}

		if (minProj != Double.POSITIVE_INFINITY && maxProj != Double.NEGATIVE_INFINITY) {
			return maxProj - minProj;
		}
		return Double.NaN;
	}

	/**
	 * Handle RECTANGULAR_TRIMMED_SURFACE entities
	 */
	private static ObjectInfo handleTrimmedCylinder(CylindricalAnalysisResult analysis, String name) {
		// Handle rectangular trimmed surfaces
		if (analysis.trimmedSurfaces.isEmpty()) return null;
		
		STEPEntity trimmedSurface = analysis.trimmedSurfaces.get(0);
		return handleRectangularTrimmedSurface(trimmedSurface, analysis.entities, name);
	}

	/**
	 * Handle OFFSET_SURFACE entities
	 */
	private static ObjectInfo handleOffsetCylinder(CylindricalAnalysisResult analysis, String name) {
		// Handle offset surfaces
		if (analysis.offsetSurfaces.isEmpty()) return null;
		
		STEPEntity offsetSurface = analysis.offsetSurfaces.get(0);
		return handleOffsetSurface(offsetSurface, analysis.entities, name);
	}

	
	/**
	 * Handle COMPOSITE_SURFACE entities
	 */
	private static ObjectInfo handleCompositeCylinder(CylindricalAnalysisResult analysis, String name) {
		// Composite cylinders are not converted
		return null;
	}

	/**
	 * Handle CSG primitives (RIGHT_CIRCULAR_CYLINDER / RIGHT_CIRCULAR_CONE)
	 */
	private static ObjectInfo handleCSGPrimitive(CylindricalAnalysisResult analysis, String name) {
		// csgEntity holds the last CSG surface recorded by analyzeSurfaceType.
		if (analysis.csgEntity == null) return null;

		String type = analysis.csgEntity.getType();
		if ("RIGHT_CIRCULAR_CYLINDER".equals(type)) {
			return handleRightCircularCylinder(analysis.csgEntity, analysis.entities, name);
		}
		if ("RIGHT_CIRCULAR_CONE".equals(type)) {
			return handleRightCircularCone(analysis.csgEntity, analysis.entities, name);
		}
		return null;
	}

	/**
	 * Handle swept surfaces (revolution first, then linear extrusion)
	 */
	private static ObjectInfo handleSweptCylinder(CylindricalAnalysisResult analysis, String name) {
		if (!analysis.revolutionSurfaces.isEmpty()) {
			STEPEntity revSurface = analysis.revolutionSurfaces.get(0);
			return handleSurfaceOfRevolution(analysis.revolutionFaces.get(0), revSurface, analysis.entities, name);
		}
		if (!analysis.extrusionSurfaces.isEmpty()) {
			STEPEntity extSurface = analysis.extrusionSurfaces.get(0);
			return handleSurfaceOfLinearExtrusion(null, extSurface, analysis.entities, name);
		}
		return null;
	}

	/**
	 * Create trimmed cylindrical surface
	 */
	private static ObjectInfo createTrimmedCylinder(STEPEntity cylinderSurface,
		double u1, double u2, double v1, double v2,
		Map<String, STEPEntity> entities, String name) {

		// Parameter 2 of the surface is the radius and parameter 1 the placement.
		double radius = Double.parseDouble((String)cylinderSurface.getParameter(2));
		STEPEntity positionEntity = entities.get((String)cylinderSurface.getParameter(1));
		CoordinateSystem coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);

		double startAngle = u1;
		double endAngle = u2;
		// The v bounds may come in either order. v1 = 10 and v2 = -5 give height 15, with the
		// origin moved -5 along the axis.
		double height = Math.abs(v2 - v1);
		double minV = Math.min(v1, v2);

		// Move the origin to the lower V bound
		Vec3 adjustedOrigin = coords.getOrigin().plus(coords.getZDirection().times(minV));
		coords.setOrigin(adjustedOrigin);

		// Only a span of 2π within 1e-6 counts as a full circle. Any other span, including one
		// over 2π, builds a mesh.
		boolean isFullCircle = Math.abs(endAngle - startAngle - 2 * Math.PI) < ANGULAR_TOLERANCE;
		if (isFullCircle) {
			Cylinder cylinder = new Cylinder(height, radius, radius, 1.0);
			return new ObjectInfo(cylinder, coords, name);
		}

		// The mesh starts at local z = 0 because the origin already sits at the lower v bound.
		// Caps and walls are included.
		TriangleMesh mesh = createPartialCylinderMesh(radius, height, startAngle, endAngle, coords, 0.0, true);
		return new ObjectInfo(mesh, coords, name);
	}

	/**
	 * Create trimmed conical surface
	 */
	private static ObjectInfo createTrimmedCone(STEPEntity coneSurface, 
		double u1, double u2, double v1, double v2,
		Map<String, STEPEntity> entities, String name) {
		
		double apexRadius = Double.parseDouble((String)coneSurface.getParameter(2));
		double semiAngle = Double.parseDouble((String)coneSurface.getParameter(3));
		
		STEPEntity positionEntity = entities.get((String)coneSurface.getParameter(1));
		CoordinateSystem coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);
		
		// Calculate trimmed dimensions
		double r1 = apexRadius + v1 * Math.tan(semiAngle);
		// The radius grows linearly with v. Example: apex radius 2, semi-angle 0.5 (tan 0.5463)
		// and v from 0 to 10 give r1 = 2 and r2 = 7.463, a taper of 3.73.
		double r2 = apexRadius + v2 * Math.tan(semiAngle);
		double height = Math.abs(v2 - v1);
		
		// An end within 1e-9 of zero radius makes a pointed cone, based on the larger end radius.
		if (Math.abs(r1) < EPSILON || Math.abs(r2) < EPSILON) {
			// Pure cone with apex
			double baseRadius = Math.max(r1, r2);
			Cylinder cone = new Cylinder(height, baseRadius, baseRadius, 0.0);
			return new ObjectInfo(cone, coords, name);
		}
		
		// Frustum
		double taper = r2 / r1;
		Cylinder frustum = new Cylinder(height, r1, r1, taper);
		return new ObjectInfo(frustum, coords, name);
	}
	/**
	 * Handle Surface of Revolution from a Line (can create Cylinder or Cone).
	 */
	private static ObjectInfo handleLineRevolution(STEPEntity lineEntity, STEPEntity axisEntity, STEPEntity faceEntity, Map<String, STEPEntity> entities, String name) {
		// The radius is the perpendicular distance from the line's point to the axis. The line
		// direction decides between cylinder and cone.
		Vec3 linePoint = STEPImporterUtils.extractCartesianPoint(entities.get((String)lineEntity.getParameter(1)));
		Vec3 lineDir = STEPImporterUtils.extractVector(entities.get((String)lineEntity.getParameter(2)), entities);
		
		CoordinateSystem axisCoords = STEPImporterUtils.extractAxis1Placement(axisEntity, entities);
		Vec3 axisPoint = axisCoords.getOrigin();
		Vec3 axisDir = axisCoords.getZDirection();

		// Calculate radius at the line's start point (perpendicular distance to axis)
		Vec3 toLine = linePoint.minus(axisPoint);
		Vec3 perpComponent = toLine.minus(axisDir.times(toLine.dot(axisDir)));
		double radius = perpComponent.length();

		double alignment = Math.abs(lineDir.dot(axisDir));
		
		// 0.999 accepts lines within about 2.6 degrees of the axis as parallel.
		if (alignment > 0.999) { // Line is parallel to axis -> CYLINDER
			BoundsAnalysis bounds = analyzeFaceBounds(faceEntity, entities, axisCoords);
			Cylinder cylinder = new Cylinder(bounds.height, radius, radius, 1.0);
			return new ObjectInfo(cylinder, axisCoords, name);
		} else { // Line is angled -> CONE
			// semiAngle is the angle between the line and the axis.
			double semiAngle = Math.acos(alignment);
			BoundsAnalysis bounds = analyzeFaceBounds(faceEntity, entities, axisCoords);
			return createConeFromRevolution(radius, semiAngle, bounds, axisCoords, name);
		}
	}

	/**
	 * Build a cone or frustum whose radius shrinks along the height by the semi-angle
	 */
	private static ObjectInfo createConeFromRevolution(double baseRadius, double semiAngle,
		BoundsAnalysis bounds, CoordinateSystem coords, String name) {
		// The radius shrinks toward the top. Example: base 4, height 10 and semi-angle 0.2 (tan
		// 0.2027) give a top of 1.973 and a taper of 0.493. Steeper angles clamp the top at 0.
		double topRadius = Math.max(0, baseRadius - bounds.height * Math.tan(semiAngle));
		double taper = baseRadius > 0 ? topRadius / baseRadius : 0.0;
		Cylinder cone = new Cylinder(bounds.height, baseRadius, baseRadius, taper);
		return new ObjectInfo(cone, coords, name);
	}
	/**
	 * Create offset cylindrical surface
	 */
	private static ObjectInfo createOffsetCylinder(
		STEPEntity basisSurface, double distance,
		Map<String, STEPEntity> entities, String name)
	{
		double baseRadius = Double.parseDouble(
			(String)basisSurface.getParameter(2));
		// Example: basis radius 10 with distance -2 gives 8. A result at or below 1e-6 yields
		// null.
		double newRadius = baseRadius + distance;
		
		if (newRadius <= 1e-6) {
			// Degenerate case
			return null;
		}
		
		// Get the coordinate system from the basis surface
		STEPEntity positionEntity = entities.get((String)basisSurface.getParameter(1));
		if (positionEntity == null) return null;
		CoordinateSystem coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);
		if (coords == null) coords = new CoordinateSystem();
		
		// Default height unless the face bounds give one
		double height = 50.0;
		// The height comes from the first face on this surface with a positive height; otherwise
		// it stays 50.
		BoundsAnalysis b = findSurfaceBounds(basisSurface, entities);
		if (b != null && b.height > EPSILON) height = b.height;

		Cylinder cyl = new Cylinder(height, newRadius, newRadius, 1.0);
		return new ObjectInfo(cyl, coords, name);
	}
	/**
 * Recognize cylindrical nature of B-spline surface
 */
	private static ObjectInfo recognizeCylindricalBSpline(STEPEntity surfaceEntity,
	Map<String, STEPEntity> entities, String name)
	{
		List<List<Vec3>> controlPoints = extractBSplineControlPoints(surfaceEntity, entities);
		if (controlPoints == null || controlPoints.size() < 2) return null;
		
		// Every control-point row needs at least 3 points to describe a circle
		for (List<Vec3> row : controlPoints) {
			if (row.size() < 3) return null;
		}

		// Try to recognize cylinder parameters
		CylinderRecognitionResult result = recognizeCylinderFromControlPoints(controlPoints);
		if (result == null) return null;

		Cylinder cylinder = new Cylinder(result.height, result.radius, result.radius, 1.0);
		return new ObjectInfo(cylinder, result.coords, name);
	}
	/**
	 * Handle degenerate toroidal surfaces
	 */
	private static ObjectInfo createDegenerateTorus(STEPEntity torusEntity, Map<String, STEPEntity> entities,
		double majorRadius, double minorRadius, boolean selectOuter,
		CoordinateSystem coords, String name)
	{
		// Determine effective radius
		double effectiveRadius = selectOuter ? minorRadius + majorRadius : minorRadius - majorRadius;
		
		// Try to determine height from context
		double height = 100.0; // Default
		BoundsAnalysis bounds = findSurfaceBounds(torusEntity, entities);
		if (bounds != null && bounds.height > 0) {
			height = bounds.height;
		}

		Cylinder cylinder = new Cylinder(height, effectiveRadius, effectiveRadius, 1.0);
		return new ObjectInfo(cylinder, coords, name);
	}

	/**
	 * Helper method to create offset cone surface
	 */
	private static ObjectInfo createOffsetCone(
		STEPEntity basisSurface, double distance,
		Map<String, STEPEntity> entities, String name)
	{
		double apexRadius = Double.parseDouble((String)basisSurface.getParameter(2));
		double semiAngle = Double.parseDouble((String)basisSurface.getParameter(3));
		STEPEntity positionEntity = entities.get((String)basisSurface.getParameter(1));
		CoordinateSystem coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);
		
		// Adjust parameters based on offset
		double offsetFactor = distance / Math.cos(semiAngle);
		double height = 100.0; // default unless the face bounds give one
		BoundsAnalysis bounds = findSurfaceBounds(basisSurface, entities);
		if (bounds != null && bounds.height > 0) height = bounds.height;

		// Both radii gain distance / cos(semiAngle): distance 1 at semi-angle 0.5 (cos 0.8776)
		// adds 1.139. The base is the wider end, height·tan(semiAngle) beyond the top.
		double baseRadius = apexRadius + height * Math.tan(semiAngle) + offsetFactor;
		double topRadius  = apexRadius + offsetFactor;
		// Returns null only when both ends vanish. A single negative end is clamped to 0 below.
		if (baseRadius <= 1e-6 && topRadius <= 1e-6) return null;

		// safeguards
		baseRadius = Math.max(0, baseRadius);
		topRadius  = Math.max(0, topRadius);

		double taper = baseRadius > 0 ? topRadius / baseRadius : 0.0;
		Cylinder cone = new Cylinder(height, baseRadius, baseRadius, taper);
		return new ObjectInfo(cone, coords, name);
	}

	
	/**
 * Recognize conical nature of B-spline surface
 */
private static ObjectInfo recognizeConicalBSpline(STEPEntity surfaceEntity,
	Map<String, STEPEntity> entities, String name)
{
	List<List<Vec3>> controlPoints = extractBSplineControlPoints(surfaceEntity, entities);
	if (controlPoints == null || controlPoints.isEmpty()) return null;
	
	// Analyze control points to detect conical structure
	ConeRecognitionResult result = recognizeConeFromControlPoints(controlPoints);
	if (result == null) return null;

	// avoid divide-by-zero
	double taper = result.baseRadius > 0 ? result.topRadius / result.baseRadius : 0.0;
	Cylinder cone = new Cylinder(result.height, result.baseRadius, result.baseRadius, taper);
	return new ObjectInfo(cone, result.coords, name);
}
/**
 * Recognize cone geometry from B-spline control points
 * @return ConeRecognitionResult with cone parameters or null if not a cone
 */
	private static ConeRecognitionResult recognizeConeFromControlPoints(List<List<Vec3>> controlPoints) {
	// Rows with three or more points are candidate circles, and rows that fail the circle test are
	// skipped. At least two circles must remain.
	if (controlPoints.size() < 2) return null;
	
	// First, find all circular arcs in the control points
	List<CircleAnalysis> circles = new ArrayList<>();
	
	for (List<Vec3> row : controlPoints) {
		if (row.size() < 3) continue; // Need at least 3 points for circle
		
		CircleAnalysis circle = analyzeCircle(row);
		if (circle != null) {
			circles.add(circle);
		}
	}
	
	if (circles.size() < 2) return null; // Need at least 2 circles for a cone
	
	// Sort circles by Z position
	circles.sort((first, second) -> Double.compare(first.center.z, second.center.z));
	
	// Check if radius varies linearly with height (cone characteristic)
	boolean isConical = checkLinearRadiusProgression(circles);
	if (!isConical) return null;
	
	// Extract cone parameters
	CircleAnalysis bottom = circles.get(0);
	CircleAnalysis top = circles.get(circles.size() - 1);
	
	double height = top.center.z - bottom.center.z;
	if (height < EPSILON) return null;
	
	// Calculate axis direction (from bottom to top center)
	Vec3 axis = top.center.minus(bottom.center).getNormal();
	
	// Check if all centers lie on the same axis
	for (CircleAnalysis circle : circles) {
		Vec3 toCircle = circle.center.minus(bottom.center);
		double axialDist = toCircle.dot(axis);
		Vec3 axialPoint = bottom.center.plus(axis.times(axialDist));
		double deviation = circle.center.distance(axialPoint);
		
		// Every centre must lie within 1e-6 of the line through the two end centres.
		if (deviation > 1e-6) return null; // Not coaxial - probably not a cone
	}
	
	// Build result
	ConeRecognitionResult result = new ConeRecognitionResult();
	result.baseRadius = bottom.radius;
	result.topRadius = top.radius;
	result.height = height;
	// Use the first point's direction for x-axis
	Vec3 xAxis = bottom.points.get(0).minus(bottom.center).getNormal();
	// The first control point of the bottom row fixes the X direction, so the angular origin
	// follows the data.
	result.coords = new CoordinateSystem(bottom.center, axis, xAxis);
	
	return result;
}

/**
 * Analyze if a set of 3D points form a circle
 */
private static CircleAnalysis analyzeCircle(List<Vec3> points) {
	// The centre is the mean of the points. Every point must lie within 1% of the average radius;
	// at radius 10 that is within 0.1.
	if (points.size() < 3) return null;
	
	// Centre taken as the average of the points
	Vec3 center = computeCenter(points);
	
	// Calculate average radius
	double totalRadius = 0;
	for (Vec3 point : points) {
		totalRadius += point.distance(center);
	}
	double avgRadius = totalRadius / points.size();
	
	// Check radius consistency (all points should be equidistant)
	double maxDeviation = 0;
	for (Vec3 point : points) {
		double radius = point.distance(center);
		maxDeviation = Math.max(maxDeviation, Math.abs(radius - avgRadius));
	}
	
	// If deviation is too large, not a circle
	if (maxDeviation > avgRadius * 0.01) return null; // 1% tolerance
	
	// Verify the points are coplanar
	if (!arePointsCoplanar(points, 0.01)) return null;
	
	CircleAnalysis analysis = new CircleAnalysis();
	analysis.center = center;
	analysis.radius = avgRadius;
	analysis.points = points;
	
	return analysis;
}

/**
 * Check if all points lie in the same plane
 */
private static boolean arePointsCoplanar(List<Vec3> points, double tolerance) {
	// Fewer than four points always pass. The first three points define the plane, and the
	// tolerance is an absolute distance.
	if (points.size() < 4) return true; // 3 points always coplanar
	
	// Use first three points to define plane
	Vec3 p1 = points.get(0);
	Vec3 p2 = points.get(1);
	Vec3 p3 = points.get(2);
	
	Vec3 v1 = p2.minus(p1);
	Vec3 v2 = p3.minus(p1);
	Vec3 normal = v1.cross(v2).getNormal();
	
	// Check all other points
	for (int i = 3; i < points.size(); i++) {
		Vec3 p = points.get(i);
		Vec3 v = p.minus(p1);
		double distance = Math.abs(v.dot(normal));
		
		if (distance > tolerance) return false;
	}
	
	return true;
}

/**
 * Check if radius varies linearly with height
 */
private static boolean checkLinearRadiusProgression(List<CircleAnalysis> circles) {
	if (circles.size() < 2) return false;
	
	// Calculate radius vs height slope
	double deltaR = 0;
	
	// The slopes are Δradius/Δz between neighbouring circles, and each must match the first within
	// max(0.01, 10% of it). Example: a first slope of 0.5 allows 0.45 to 0.55. Two circles always
	// pass.
	for (int i = 1; i < circles.size(); i++) {
		double currentDelta = (circles.get(i).radius - circles.get(i-1).radius) / 
							 (circles.get(i).center.z - circles.get(i-1).center.z);
		
		if (i == 1) {
			deltaR = currentDelta;
		} else {
			// Check if slope is consistent (with tolerance)
			double tolerance = Math.max(0.01, Math.abs(deltaR) * 0.1);
			if (Math.abs(currentDelta - deltaR) > tolerance) {
				return false;
			}
		}
	}
	
	return true;
}

/**
 * Results from cone recognition
 */
	private static class ConeRecognitionResult {
	double baseRadius;   // radius at bottom
	double topRadius;    // radius at top
	double height;       // axial length
	CoordinateSystem coords; // placed so that +Z axis goes from bottom to top
}

/**
 * Analysis result for a circular arc
 */
	private static class CircleAnalysis {
	Vec3 center;         // centre of the circle
	double radius;       // average radial distance
	List<Vec3> points;   // points that define the arc
}

/**
 * The form is read from index 5 with its dots stripped. Returns null when it is absent.
 */
private static String getBSplineSurfaceForm(STEPEntity surfaceEntity) {
	// The surface form is parameter 5 of B_SPLINE_SURFACE
	List<Object> params = surfaceEntity.getParametersForType("B_SPLINE_SURFACE");
	if (params != null && params.size() > 5) {
		Object formObj = params.get(5);
		if (formObj instanceof String) {
			return ((String)formObj).replace(".", "");
		}
	}
	return null;
}
	/**
	 * Parameter 2 is the control-point grid, given as a list of rows. References that do not
	 * resolve to a point are dropped, and empty rows are dropped, so rows can be shorter than
	 * declared.
	 */
	private static List<List<Vec3>> extractBSplineControlPoints(STEPEntity surfaceEntity, Map<String, STEPEntity> entities) {
		List<Object> params = surfaceEntity.getParametersForType("B_SPLINE_SURFACE");
		if (params == null || params.size() < 3) return null;
		
		Object controlPointsObj = params.get(2);
		if (!(controlPointsObj instanceof List)) return null;
		
		List<List<Vec3>> controlPoints = new ArrayList<List<Vec3>>();
		@SuppressWarnings("unchecked")
		List<Object> rows = (List<Object>)controlPointsObj;
		
		for (Object rowObj : rows) {
			if (!(rowObj instanceof List)) continue;
			List<Vec3> rowPoints = new ArrayList<Vec3>();
			@SuppressWarnings("unchecked")
			List<Object> pointRefs = (List<Object>)rowObj;
			for (Object pointRef : pointRefs) {
				if (!(pointRef instanceof String)) continue;
				STEPEntity pointEntity = entities.get((String)pointRef);
				Vec3 point = STEPImporterUtils.extractCartesianPoint(pointEntity);
				if (point != null) rowPoints.add(point);
			}
			if (!rowPoints.isEmpty()) controlPoints.add(rowPoints);
		}
		return controlPoints;
	}
	
	/**
	 * Every row must be a circle whose radius matches the first row within 1% and whose centre
	 * lies within 1e-9 of the axis. The height is the distance between the first points of the first and
	 * last rows.
	 */
	private static CylinderRecognitionResult recognizeCylinderFromControlPoints(List<List<Vec3>> controlPoints) {
		// Analyze control points to detect cylindrical structure
		if (controlPoints.size() < 2) return null;

		// Each control-point row is treated as one circle.

		// 1) Analyse the first row (a circle)
		CircleAnalysis firstCircle = analyzeCircle(controlPoints.get(0));
		if (firstCircle == null) return null;

		Vec3 centre  = firstCircle.center;      // centre of the first circle
		double radius = firstCircle.radius;     // radius of the cylinder

		// 2) Verify all other rows: same radius and centres on the axis
		Vec3 rowAxis = controlPoints.get(controlPoints.size() - 1).get(0).minus(controlPoints.get(0).get(0)).getNormal();
		for (int r = 1; r < controlPoints.size(); ++r) {
			CircleAnalysis c = analyzeCircle(controlPoints.get(r));
			if (c == null) return null;         // not circle -> not cylinder

			if (Math.abs(c.radius - radius) > radius * 0.01) return null; // radius differs by more than 1 %
			Vec3 drift = c.center.minus(centre);
			if (drift.minus(rowAxis.times(drift.dot(rowAxis))).length() > 1e-9) return null; // centre drift

		}

		// 3) Height = distance between bottom (row 0) and top (last row)
		Vec3 bottom = controlPoints.get(0).get(0);
		Vec3 top    = controlPoints.get(controlPoints.size() - 1).get(0);
		double height = top.minus(bottom).length();
		if (height < EPSILON) return null;

		// 4) Build result
		Vec3 axisDir = top.minus(bottom).getNormal();          // axis direction
		Vec3 xDir    = firstCircle.points.get(0).minus(centre).getNormal(); // first point direction as X
		CoordinateSystem cs = new CoordinateSystem(centre, axisDir, xDir);

		CylinderRecognitionResult result = new CylinderRecognitionResult();
		result.radius = radius;                                // radius
		result.height = height;                                // length
		result.coords = cs;
		return result;
	}

	/**
	 * Extract boundary curves from STEP entity
	 */
	private static List<BoundaryCurve> extractBoundaryCurves(Object boundariesObj,
		Map<String, STEPEntity> entities)
	{
		List<BoundaryCurve> curves = new ArrayList<BoundaryCurve>();
		
		if (!(boundariesObj instanceof List)) return curves;
		
		@SuppressWarnings("unchecked")
		List<Object> boundaryRefs = (List<Object>)boundariesObj;
		
		for (Object boundaryRef : boundaryRefs) {
			if (!(boundaryRef instanceof String)) continue;
			
			STEPEntity boundaryEntity = entities.get((String)boundaryRef);
			if (boundaryEntity == null) continue;
			
			BoundaryCurve curve = extractBoundaryCurve(boundaryEntity, entities);
			if (curve != null) {
				curves.add(curve);
			}
		}
		
		return curves;
	}

	/**
	 * Extract individual boundary curve
	 */
	private static BoundaryCurve extractBoundaryCurve(STEPEntity boundaryEntity,
		Map<String, STEPEntity> entities)
	{
		BoundaryCurve curve = new BoundaryCurve();
		
		// Simplified implementation - the curve geometry is not parsed
		return curve;
	}

	/**
	 * Create cylinder bounded by curves
	 */
	private static ObjectInfo createCurveBoundedCylinder(STEPEntity surfaceEntity,
		List<BoundaryCurve> boundaries,
		Map<String, STEPEntity> entities,
		String name) {
		// The boundary curves are not used; a fixed height is applied
		if ("CYLINDRICAL_SURFACE".equals(surfaceEntity.getType())) {
			double radius = Double.parseDouble((String)surfaceEntity.getParameter(2));
			Object posRef = surfaceEntity.getParameter(1);
			STEPEntity positionEntity = entities.get((String)posRef);
			CoordinateSystem coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);
			
			double height = 100.0; // Placeholder
			
			TriangleMesh mesh = createCylindricalSideMesh(radius, height, true, MESH_TOLERANCE);
			return new ObjectInfo(mesh, coords, name);
		}
		
		return null;
	}
	
	/**
	 * Process composite surface segment
	 */
	private static ObjectInfo processCompositeSegment(STEPEntity segmentEntity,
		Map<String, STEPEntity> entities) {
		String type = segmentEntity.getType();

		if ("SURFACE_PATCH".equals(type)) {
			// SURFACE_PATCH(parent_surface, u_sense, v_sense)
			Object parentSurfaceRef = segmentEntity.getParameter(0);
			if (parentSurfaceRef instanceof String) {
				STEPEntity parentSurface = entities.get((String)parentSurfaceRef);
				
				if (parentSurface != null && "CYLINDRICAL_SURFACE".equals(parentSurface.getType())) {
					return handleCylindricalPatch(segmentEntity, parentSurface, entities);
				}
			}
		}

		return null;
	}

	/**
	 * Handle cylindrical surface patch
	 */
	private static ObjectInfo handleCylindricalPatch(STEPEntity patchEntity,
		STEPEntity cylinderSurface, Map<String, STEPEntity> entities)
	{
		// Patch parameters are read but not used for the bounds
		Object u1Obj = patchEntity.getParameter(1);
		Object u2Obj = patchEntity.getParameter(2);
		
		double radius = Double.parseDouble((String)cylinderSurface.getParameter(2));
		STEPEntity positionEntity = entities.get((String)cylinderSurface.getParameter(1));
		CoordinateSystem coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);
		
		// Fixed angular and axial bounds
		double uMin =   0.0, uMax = 2*Math.PI;
		double vMin =   0.0, vMax = 100.0;
		
		TriangleMesh mesh = createCylindricalSideMesh(radius, vMax - vMin, true, MESH_TOLERANCE,
		uMin, uMax, vMin);
		return new ObjectInfo(mesh, coords, "patch");
	}

	/**
	 * Build the mesh of a cylindrical face, cutting out its inner bounds where possible
	 */
	public static TriangleMesh createCylindricalSurfacePatch(STEPEntity faceEntity, double radius,
		CoordinateSystem cylCoords, Map<String, STEPEntity> entities) {
		// A single bound goes to the outline triangulation. A null result from it, or more than
		// one bound, falls through to the bound-box approach.
		int boundCnt = 0;
		List<Object> bRefs = faceEntity.getListParameter(1);
		if (bRefs != null) boundCnt = bRefs.size();

		// A face with a single bound is triangulated from its outline
		TriangleMesh outlineMesh = boundCnt == 1
			? createOutlineDrivenCylindricalPatch(faceEntity, radius, cylCoords, entities) : null;
		if (outlineMesh != null) return outlineMesh;

		BoundsAnalysis outer = analyzeFaceBounds(faceEntity, entities, cylCoords);
		// Without a usable extent, the result is a full ring 100 tall in local coordinates;
		// cylCoords is not applied.
		if (outer == null || outer.height <= 0 || radius <= 0) {
			return createCylindricalSideMesh(radius, 100.0, true, MESH_TOLERANCE, 0, 2 * Math.PI, 0);
		}

		List<BoundsAnalysis> holeBounds = new ArrayList<BoundsAnalysis>();
		List<Object> boundRefs = faceEntity.getListParameter(1);
		if (boundRefs != null && boundRefs.size() > 1) {
			// Bound 0 is the outer rim. Later bounds become holes when they have a positive
			// height.
			for (int i = 1; i < boundRefs.size(); i++) {
				Object br = boundRefs.get(i);
				if (!(br instanceof String)) continue;
				STEPEntity bEnt = entities.get((String)br);
				if (bEnt == null) continue;
				BoundsAnalysis hb = analyzeHoleBound(bEnt, entities, cylCoords);
				if (hb != null && hb.height > 0) {
					holeBounds.add(hb);
				}
			}
		}

		// Without holes, the surface follows the outer bound's angular range.
		if (holeBounds.isEmpty()) {
			return createCylindricalSideMesh(radius, outer.height, true, MESH_TOLERANCE,
				outer.minAngle, outer.maxAngle, outer.minZ, cylCoords);
		}
		return createCylindricalSideMeshWithHoles(radius, outer.height, outer.minZ, outer.minAngle,
			outer.maxAngle, cylCoords, holeBounds, entities);
	}

	/**
	 * Triangulate the face outline in (theta, z) space and wrap it back onto the cylinder
	 */
	private static TriangleMesh createOutlineDrivenCylindricalPatch(STEPEntity face, double radius,
		CoordinateSystem cylCS, Map<String, STEPEntity> ents) {
		// Exactly one loop with three or more points is required, so holeIdx below stays empty.
		List<List<Vec2>> paramLoops = extractParamLoops(face, cylCS, ents);
		if (paramLoops == null || paramLoops.size() != 1 || paramLoops.get(0).size() < 3) return null;

		List<Vec3> paramVerts = new ArrayList<Vec3>();
		List<int[]> paramFaces = new ArrayList<int[]>();
		List<Integer> outerIdx = toVertexIdx(paramLoops.get(0), paramVerts);
		List<List<Integer>> holeIdx = new ArrayList<List<Integer>>();
		for (int i = 1; i < paramLoops.size(); i++) {
			holeIdx.add(toVertexIdx(paramLoops.get(i), paramVerts));
		}

		// Outlines narrower than a quarter turn are stitched as a strip instead of going through
		// the general triangulator.
		if (isThinPartialCylinder(paramLoops.get(0))) {
			triangulateAsStrip(outerIdx, paramVerts, paramFaces);
		} else {
			STEPImporterUtils.triangulatePolygonWithHoles(outerIdx, holeIdx, paramVerts, paramFaces,
				new Vec3(0, 0, 1));
		}

		Vec3 origin = cylCS.getOrigin();
		Vec3 zAxis = cylCS.getZDirection();
		Vec3 xAxis = cylCS.getXDirection();
		Vec3 yAxis = zAxis.cross(xAxis);

		Vec3[] verts3d = new Vec3[paramVerts.size()];
		for (int i = 0; i < paramVerts.size(); i++) {
			// Each parameter vertex stores theta in x and the axial z in y.
			double theta = paramVerts.get(i).x;
			double z = paramVerts.get(i).y;
			verts3d[i] = origin.plus(xAxis.times(radius * Math.cos(theta)))
				.plus(yAxis.times(radius * Math.sin(theta)))
				.plus(zAxis.times(z));
		}
		return new TriangleMesh(verts3d, paramFaces.toArray(new int[0][]));
	}

	/**
	 * True when the outline spans less than a quarter turn
	 */
	private static boolean isThinPartialCylinder(List<Vec2> loop) {
		// Only the theta span decides. Loops with fewer than four points are never thin. Example:
		// a span of 1.2 rad is thin; 1.6 rad is not.
		if (loop.size() < 4) return false;

		double minTheta = Double.MAX_VALUE;
		double maxTheta = -Double.MAX_VALUE;
		double minZ = Double.MAX_VALUE;
		double maxZ = -Double.MAX_VALUE;
		for (Vec2 v : loop) {
			minTheta = Math.min(minTheta, v.x);
			maxTheta = Math.max(maxTheta, v.x);
			minZ = Math.min(minZ, v.y);
			maxZ = Math.max(maxZ, v.y);
		}
		double thetaSpan = maxTheta - minTheta;
		double zSpan = maxZ - minZ;
		return thetaSpan < Math.PI / 2;
	}

	/**
	 * Triangulate the loop as a strip between its first and second halves
	 */
	private static void triangulateAsStrip(List<Integer> vertices, List<Vec3> paramVerts, List<int[]> faces) {
		// Pairs vertex i with vertex n - 1 - i, so the loop must run along one long side and back
		// along the other. Example, n = 6: quads (0,1,4,5) and (1,2,3,4). With odd n, the middle
		// vertex is left out of every triangle.
		if (vertices.size() < 4) return;

		if (vertices.size() == 4) {
			faces.add(new int[]{vertices.get(0), vertices.get(1), vertices.get(2)});
			faces.add(new int[]{vertices.get(0), vertices.get(2), vertices.get(3)});
			return;
		}

		int n = vertices.size();
		int halfN = n / 2;
		for (int i = 0; i < halfN - 1; i++) {
			int v0 = vertices.get(i);
			int v1 = vertices.get(i + 1);
			int v2 = vertices.get(n - 1 - i);
			int v3 = vertices.get(n - 2 - i);
			faces.add(new int[]{v0, v1, v3});
			faces.add(new int[]{v0, v3, v2});
		}
	}

	/**
	 * Appends without deduplication, so repeated points in a loop get separate indices.
	 */
	private static List<Integer> toVertexIdx(List<Vec2> vecs, List<Vec3> store) {
		List<Integer> idx = new ArrayList<Integer>(vecs.size());
		for (Vec2 v : vecs) {
			store.add(new Vec3(v.x, v.y, 0));
			idx.add(store.size() - 1);
		}
		return idx;
	}

	/**
	 * Sample every edge loop of the face and express it as (theta, z) on the cylinder
	 */
	private static List<List<Vec2>> extractParamLoops(STEPEntity face, CoordinateSystem cylCS,
		Map<String, STEPEntity> ents) {
		// Returns one (theta, z) loop per bound, with each edge sampled at 20 points.
		List<List<Vec2>> loops = new ArrayList<List<Vec2>>();
		if (face == null) return loops;

		Vec3 origin = cylCS.getOrigin();
		Vec3 zAxis = cylCS.getZDirection();
		Vec3 xAxis = cylCS.getXDirection();
		Vec3 yAxis = zAxis.cross(xAxis);

		List<Object> boundRefs = face.getListParameter(1);
		if (boundRefs == null) return loops;

		for (Object br : boundRefs) {
			STEPEntity fb = ents.get((String)br);
			if (fb == null) continue;

			STEPEntity loopEnt = ents.get((String)fb.getParameter(1));
			if (loopEnt == null || !"EDGE_LOOP".equals(loopEnt.getType())) continue;

			List<Object> edgeRefs = loopEnt.getListParameter(1);
			if (edgeRefs == null) continue;

			List<Vec2> thisLoop = new ArrayList<Vec2>();
			for (Object er : edgeRefs) {
				STEPEntity oe = ents.get((String)er);
				if (oe == null || !"ORIENTED_EDGE".equals(oe.getType())) continue;

				STEPEntity ec = ents.get((String)oe.getParameter(3));
				if (ec == null || !"EDGE_CURVE".equals(ec.getType())) continue;

				List<Vec3> samples = STEPImporterUtils.sampleEdgeCurve(ec, ents, 20);
				if (samples.isEmpty()) continue;

				// Reversed oriented edges are sampled backwards
				Object oFlag = oe.getParameter(4);
				// Samples are reversed only for the literal ".F."; any other value keeps the
				// curve's own direction.
				if (oFlag instanceof String && ".F.".equals(oFlag)) {
					Collections.reverse(samples);
				}

				for (Vec3 p : samples) {
					Vec3 rel = p.minus(origin);
					double z = rel.dot(zAxis);
					Vec3 r = rel.minus(zAxis.times(z));
					double theta = Math.atan2(r.dot(yAxis), r.dot(xAxis));
					thisLoop.add(new Vec2(theta, z));
				}
			}

			if (thisLoop.size() >= 2) {
				// Unwrap angles so the loop stays continuous around its first point
				double base = thisLoop.get(0).x;
				// Each angle is moved to within π of the first point's angle. Example: first 3.0,
				// later -3.1 becomes -3.1 + 2π = 3.183, so a loop crossing ±π stays continuous.
				for (int i = 1; i < thisLoop.size(); i++) {
					double theta = thisLoop.get(i).x;
					while (theta - base > Math.PI) theta -= 2 * Math.PI;
					while (theta - base < -Math.PI) theta += 2 * Math.PI;
					thisLoop.get(i).x = theta;
				}
			}
			// Loops with fewer than two points are still added, unchanged.
			loops.add(thisLoop);
		}
		return loops;
	}

	/**
	 * Build a grid mesh over the cylinder and leave out the cells inside the holes
	 */
	private static TriangleMesh createCylindricalSideMeshWithHoles(double radius, double height, double zOffset,
		double startAngle, double endAngle, CoordinateSystem cylCoords, List<BoundsAnalysis> holes,
		Map<String, STEPEntity> entities) {
		// Grid lines are the range ends, every hole edge and evenly spaced lines. TreeSet sorts
		// them and removes only exact duplicates.
		TreeSet<Double> angleSet = new TreeSet<Double>();
		TreeSet<Double> zSet = new TreeSet<Double>();
		angleSet.add(startAngle);
		angleSet.add(endAngle);
		zSet.add(zOffset);
		zSet.add(zOffset + height);

		// Grid lines along the hole edges
		for (BoundsAnalysis h : holes) {
			angleSet.add(normaliseAngle(h.minAngle, startAngle));
			angleSet.add(normaliseAngle(h.maxAngle, startAngle));
			// zOffset + (minZ - zOffset) equals the hole's minZ, so hole levels stay in the frame
			// of cylCoords.
			zSet.add(zOffset + (h.minZ - zOffset));
			zSet.add(zOffset + (h.maxZ - zOffset));
		}

		double span = endAngle - startAngle;
		if (span <= 0) span += 2 * Math.PI;

		// Example: radius 0.5 over a full turn asks for 314 segments and gets 128. The floor is 8.
		int aSeg = Math.max(MIN_SEGMENTS, Math.min(MAX_GRID_SEGMENTS, (int)(radius * span / 0.01)));
		for (int i = 1; i < aSeg; i++) {
			angleSet.add(startAngle + span * i / aSeg);
		}
		// Example: height 0.1 gives 20 levels. The floor is 4 and the cap is 128.
		int zSeg = Math.max(4, Math.min(MAX_GRID_SEGMENTS, (int)(height / 0.005)));
		for (int i = 1; i < zSeg; i++) {
			zSet.add(zOffset + height * i / zSeg);
		}

		List<Double> angles = new ArrayList<Double>(angleSet);
		List<Double> zLevels = new ArrayList<Double>(zSet);
		List<Vec3> verts = new ArrayList<Vec3>();
		Map<Long, Integer> indexGrid = new HashMap<Long, Integer>();

		Vec3 origin = cylCoords.getOrigin();
		Vec3 xAxis = cylCoords.getXDirection();
		Vec3 yAxis = cylCoords.getZDirection().cross(xAxis);
		Vec3 zAxis = cylCoords.getZDirection();

		int aCount = angles.size();
		int zCount = zLevels.size();
		for (int ia = 0; ia < aCount; ia++) {
			double ang = angles.get(ia);
			double cos = Math.cos(ang);
			double sin = Math.sin(ang);
			Vec3 baseDir = xAxis.times(cos).plus(yAxis.times(sin)).times(radius);
			for (int iz = 0; iz < zCount; iz++) {
				double z = zLevels.get(iz);
				Vec3 p = origin.plus(baseDir).plus(zAxis.times(z));
				verts.add(p);
				// The key packs the angle index into the high 32 bits and the level index into the
				// low bits. iz stays far below 2^31, so the two halves cannot collide.
				indexGrid.put(((long)ia << 32) | iz, verts.size() - 1);
			}
		}

		List<int[]> faces = new ArrayList<int[]>();
		for (int ia = 0; ia < aCount - 1; ia++) {
			for (int iz = 0; iz < zCount - 1; iz++) {
				double midAng = 0.5 * (angles.get(ia) + angles.get(ia + 1));
				double midZ = 0.5 * (zLevels.get(iz) + zLevels.get(iz + 1));
				// Cells are kept or dropped whole according to their midpoint. Hole edges are grid
				// lines, so each opening follows its hole's angle/z box.
				if (insideAnyHole(midAng, midZ, holes, startAngle)) continue;

				int v00 = indexGrid.get(((long)ia << 32) | iz);
				int v10 = indexGrid.get(((long)(ia + 1) << 32) | iz);
				int v01 = indexGrid.get(((long)ia << 32) | (iz + 1));
				int v11 = indexGrid.get(((long)(ia + 1) << 32) | (iz + 1));
				// Same winding as the outward side mesh: step in angle first, then up.
				faces.add(new int[]{v00, v10, v01});
				faces.add(new int[]{v10, v11, v01});
			}
		}

		return new TriangleMesh(verts.toArray(new Vec3[0]), faces.toArray(new int[0][]));
	}

	/**
	 * Bring the angle into [start, start + 2*PI)
	 */
	private static double normaliseAngle(double ang, double start) {
		// ang must be finite, because neither loop ends for an infinite value. Example with start
		// 0: -0.5 becomes 5.783 and 7.0 becomes 0.717.
		double twoPi = 2 * Math.PI;
		while (ang < start) ang += twoPi;
		while (ang >= start + twoPi) ang -= twoPi;
		return ang;
	}

	private static boolean insideAnyHole(double theta, double z, List<BoundsAnalysis> holes, double globalStart) {
		for (BoundsAnalysis h : holes) {
			double minA = normaliseAngle(h.minAngle, globalStart);
			double maxA = normaliseAngle(h.maxAngle, globalStart);
			double ang = normaliseAngle(theta, globalStart);
			// maxA below minA means the hole crosses globalStart. Example with start 0 and a hole
			// from 6.0 to 0.3: maxA becomes 6.583, and theta 0.1 becomes 6.383, which is inside.
			if (maxA < minA) maxA += 2 * Math.PI;
			if (ang < minA) ang += 2 * Math.PI;
			if (ang >= minA - EPSILON && ang <= maxA + EPSILON &&
				z >= h.minZ - EPSILON && z <= h.maxZ + EPSILON) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses the first cylindrical face, otherwise the first conical face. Returns null when both
	 * lists are empty.
	 */
	private static ObjectInfo handleCompleteSolidCylinder(CylindricalAnalysisResult analysis, String name) {
		if (!analysis.cylindricalFaces.isEmpty()) {
			CylindricalFaceData face = analysis.cylindricalFaces.get(0);
			
			// If height is 0 and we have caps, use a default height
			if (face.height < EPSILON && analysis.planarFaceCount >= 2) {
				// Only faces with two or more planes get this default height; the others keep
				// height 0.
				face.height = 100.0; // Default height
			}
			
			// Start with the original coordinate system
			CoordinateSystem adjustedCoords = face.coords.duplicate();

			// The x and z limits accept axes within about 0.8 degrees of world ±Y. The 0.99 limit
			// on y alone would allow about 8 degrees.
			boolean cylinderAxisIsY = Math.abs(face.coords.getZDirection().y) > 0.99 && 
									 Math.abs(face.coords.getZDirection().x) < 0.01 &&
									 Math.abs(face.coords.getZDirection().z) < 0.01;
			
			// The shift goes along world Z to the middle of the extent, by the same rule as in
			// handlePartialCylinder.
			if (cylinderAxisIsY && Math.abs(face.minZ) > 1e-9) {
				// For Y-axis cylinders, adjust in world coordinates
				Vec3 worldOffset = new Vec3(0, 0, face.minZ + 0.5 * face.height);
				Vec3 newOrigin = adjustedCoords.getOrigin().plus(worldOffset);
				adjustedCoords.setOrigin(newOrigin);
			}
			else {
				// shift origin to the middle of the face's axial extent
				double zOffset = face.minZ + 0.5 * face.height;      
				// Example: minZ 2 and height 10 move the origin 7 along the axis.
				if (Math.abs(zOffset) > 1e-9) {
					Vec3 off = adjustedCoords.getZDirection().times(zOffset);
					adjustedCoords.setOrigin(adjustedCoords.getOrigin().plus(off));   // centering
				}
			}
			
			// Create cylinder shape. A Cylinder's height runs along its local Y, so the surface
			// axis (the placement's Z) becomes the object's up direction.
			Cylinder cylinder = new Cylinder(face.height, face.radius, face.radius, 1.0);
			return new ObjectInfo(cylinder, new CoordinateSystem(adjustedCoords.getOrigin(), adjustedCoords.getUpDirection(), adjustedCoords.getZDirection()), name);
		}
		
		if (!analysis.conicalFaces.isEmpty()) {
			ConicalFaceData face = analysis.conicalFaces.get(0);

			double offset;

			/* ----------------------------------------------------------------
			 *  1) Derive bottom / top radius
			 * ---------------------------------------------------------------- */
			double bottomRadius, topRadius;

			// Radii measured from circular edges take precedence over values derived from the
			// semi-angle.
			if (face.bottomRadius > 0 && face.topRadius > 0) {
				/* Use the radii measured from the circular edges. */
				bottomRadius = face.bottomRadius;
				topRadius    = face.topRadius;

				/* Equal radii: treat as a cone with the apex at one end */
				if (Math.abs(topRadius - bottomRadius) < 1e-9) {
					// Equal end radii, as when only one circle was measured, are read as a cone
					// with an apex. The apex vertex picks the end when known; otherwise the top
					// closes.
					if (face.hasApexVertex) {
						if (face.apexAtTop) {
							topRadius    = 0.0;
						} else {
							bottomRadius = 0.0;
						}
					} else {

					topRadius    = 0.0;                                   // forced apex
					}
				}
			}
			else if (face.hasApexVertex && face.apexAtTop) {
			
				double semiRad = face.semiAngle;
				// Apex at the top
				bottomRadius = face.apexRadius + face.height * Math.tan(semiRad);
				topRadius = 0.0;
			}
			else if (face.hasApexVertex && !face.apexAtTop) {
				// Apex at the bottom
				bottomRadius = 0.0;
				double semiRad = face.semiAngle;
				topRadius = face.apexRadius + face.height * Math.tan(semiRad);
			}
			else {
				/* No apex vertex: start from the apex radius */
				bottomRadius = face.apexRadius;
				double semiRad = face.semiAngle;
				topRadius = face.apexRadius + face.height * Math.tan(semiRad);
			}


			/* ----------------------------------------------------------------
			 *  2) Create the coordinate system that the shape will use
			 * ---------------------------------------------------------------- */
			CoordinateSystem adjustedCoords = face.coords.duplicate();
			offset = face.minZ + 0.5 * face.height;
			if (Math.abs(offset) > 1e-9) {
				Vec3 centredOrigin = adjustedCoords.getOrigin()
								  .plus(adjustedCoords.getZDirection()
										  .times(offset));
				adjustedCoords.setOrigin(centredOrigin);  // centre
			}
			/* ----------------------------------------------------------------
			 *  3)  Taper ratio
			* ---------------------------------------------------------------- */
			double taper = bottomRadius > EPSILON ? topRadius / bottomRadius : 0.0;

			/* ----------------------------------------------------------------
			 *  4)  No planar faces -> side surface only
			 * ---------------------------------------------------------------- */
			if (analysis.planarFaceCount == 0) {
				// The side-only result is placed with face.coords, not the centred adjustedCoords,
				// and is built with its axis along local Y.
				boolean outward = !face.sameSense;
				TriangleMesh side = createConicalSideMesh(bottomRadius, topRadius,
														  face.height, outward);
				return new ObjectInfo(side, face.coords, name);
			}
			/* ----------------------------------------------------------------
			 *  5)  Cylinder/Cone with caps
			 * ---------------------------------------------------------------- */
			Cylinder solid = new Cylinder(face.height, bottomRadius, bottomRadius,
										  taper);
			return new ObjectInfo(solid, new CoordinateSystem(adjustedCoords.getOrigin(), adjustedCoords.getUpDirection(), adjustedCoords.getZDirection()), name);
		}
		
		
		return null;
	}

	/**
	 * The axis runs along local Y: the bottom ring is at y = 0 with radius r0 and the top at y =
	 * height with radius r1. Segments follow the larger radius; 0.5 gives 314.
	 */
	private static TriangleMesh createConicalSideMesh(double r0, double r1,
		double height, boolean outward) {
		// Determine number of segments from the larger radius
		double maxR = Math.max(r0, r1);
		int segments = Math.max(MIN_SEGMENTS,
			(int)(2 * Math.PI * maxR / (MESH_TOLERANCE * 10)));
		segments = Math.min(segments, MAX_SEGMENTS);

		List<Vec3>  verts = new ArrayList<Vec3>();
		List<int[]> faces = new ArrayList<int[]>();

		// segments + 1 columns repeat the first column at 2π.
		for (int i = 0; i <= segments; ++i) {
			double a = 2 * Math.PI * i / segments;
			double c = Math.cos(a), s = Math.sin(a);

			Vec3 bottom = new Vec3(r0 * c, 0,           r0 * s);
			Vec3 top    = new Vec3(r1 * c, height, r1 * s);
			verts.add(bottom);
			verts.add(top);
		}

		for (int i = 0; i < segments; ++i) {
			int b0 = 2 * i,  t0 = b0 + 1;
			int b1 = 2 * (i + 1), t1 = b1 + 1;
			/* Outward winding:
				Tri #1:  bottom0 -> bottom1 -> top0
				Tri #2:  bottom1 -> top1 -> top0 */
			if (outward) {
				faces.add(new int[]{ b0, b1,  t0 });
				faces.add(new int[]{ b1, t1, t0 });
			} else {
				/* Flip everything for an inward-facing cone.        */
				faces.add(new int[]{ b0,  t0, b1 });
				faces.add(new int[]{ b1, t0, t1 });
			}
		}
		return new TriangleMesh(
			verts.toArray(new Vec3[0]),
			faces.toArray(new int[0][]));
	}
	/**
	 * Build a partial conical side-surface with the given radii at the
	 * bottom (r0) and top (r1), spanning [startAngle, endAngle].
	 */
	private static TriangleMesh createPartialConicalSideMesh(double r0, double r1,
		double height,
		double startAngle,
		double endAngle) {
		// Determine segmentation
		double span = endAngle - startAngle;
		// Same single wrap as createCylindricalSideMesh. The winding is fixed to the first branch
		// of createConicalSideMesh.
		if (span <= 0) span += 2 * Math.PI;
		double maxR = Math.max(r0, r1);
		int segments = Math.max(MIN_SEGMENTS,
			(int)(maxR * span / (MESH_TOLERANCE * 10)));
		segments = Math.min(segments, MAX_SEGMENTS);

		List<Vec3>  verts = new ArrayList<Vec3>();
		List<int[]> faces = new ArrayList<int[]>();

		for (int i = 0; i <= segments; ++i) {
			double a = startAngle + span * i / segments;
			double c = Math.cos(a), s = Math.sin(a);

			Vec3 bottom = new Vec3(r0 * c, 0,           r0 * s);
			Vec3 top    = new Vec3(r1 * c, height, r1 * s);
			verts.add(bottom);
			verts.add(top);
		}

		for (int i = 0; i < segments; ++i) {
			int b0 = 2 * i,  t0 = b0 + 1;
			int b1 = 2 * (i + 1), t1 = b1 + 1;

			faces.add(new int[]{ b0, b1, t0 });
			faces.add(new int[]{ b1, t1, t0 });
			}

		return new TriangleMesh(
			verts.toArray(new Vec3[0]),
			faces.toArray(new int[0][]));
		}
	
	/**
	 * Uses the same Y-up layout as the conical side meshes, so the wall's outer edge lies on the
	 * cone at the given angle.
	 */
	private static TriangleMesh createConicalRadialWall(double r0, double r1,
		double height,
		double angle) {
		// Build a planar quadrilateral, two triangles, that runs from the axis
		// to the sloped wall at the chosen angle.
		List<Vec3> vertices = new ArrayList<Vec3>();
		List<int[]> faces = new ArrayList<int[]>();

		double x0 = r0 * Math.cos(angle);
		double z0 = r0 * Math.sin(angle);
		double x1 = r1 * Math.cos(angle);
		double z1 = r1 * Math.sin(angle);

		// Bottom-left (axis)
		vertices.add(new Vec3(0, 0,          0));
		// Bottom-right (cone wall)
		vertices.add(new Vec3(x0, 0,          z0));
		// Top-right (cone wall)
		vertices.add(new Vec3(x1, height,  z1));
		// Top-left (axis)
		vertices.add(new Vec3(0, height,  0));

		faces.add(new int[]{0, 1, 2});
		faces.add(new int[]{0, 2, 3});  

		return new TriangleMesh(
			vertices.toArray(new Vec3[0]),
			faces.toArray(new int[0][]));
		}

	private static ObjectInfo handleHollowCylinder(CylindricalAnalysisResult analysis, String name) {
		if (analysis.cylindricalFaces.size() < 2) return null;
		
		// With equal radii both picks resolve to the second face, and validateCoaxialCylinders
		// then rejects the pair.
		CylindricalFaceData outer = analysis.cylindricalFaces.get(0).radius > analysis.cylindricalFaces.get(1).radius ?
		analysis.cylindricalFaces.get(0) : analysis.cylindricalFaces.get(1);
		CylindricalFaceData inner = analysis.cylindricalFaces.get(0).radius < analysis.cylindricalFaces.get(1).radius ?
		analysis.cylindricalFaces.get(0) : analysis.cylindricalFaces.get(1);
		
		return createHollowCylinder(outer, inner, name);
	}


}
