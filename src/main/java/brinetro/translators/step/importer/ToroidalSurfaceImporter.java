/*
 * Builds a triangle-mesh approximation of a torus from a STEP surface entity, returning null when
 * the entity is not one it can read. The single static method first derives a coordinate system, a
 * major radius and a minor radius from either a TOROIDAL_SURFACE or a SURFACE_OF_REVOLUTION of a
 * CIRCLE. It then samples a parametric grid, places each sample in world space and joins
 * neighbouring samples into triangles.
 */
package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ToroidalSurfaceImporter {
    /**
     * Samples around the main axis (u); with V_STEPS this gives 64 × 32 = 2048 vertices.
     */
    private static final int U_STEPS = 64;
    /**
     * Samples around the tube cross-section (v).
     */
    private static final int V_STEPS = 32;

    private ToroidalSurfaceImporter() {}

    public static ObjectInfo handleToroidalSurface(STEPEntity faceEntity, STEPEntity surfaceEntity, Map<String, STEPEntity> entities, String name) {
        String type = surfaceEntity.getType();
        CoordinateSystem cs;
        double majorR, minorR;
        Vec3 shift = new Vec3(0, 0, 0);
        if ("TOROIDAL_SURFACE".equals(type)) {
            // TOROIDAL_SURFACE(name, position, major_radius, minor_radius)
            Object posRef = surfaceEntity.getParameter(1);
            if (!(posRef instanceof String)) return null;
            STEPEntity posEnt = entities.get((String)posRef);
            cs = STEPImporterUtils.extractCoordinateSystem(posEnt, entities);
            // A parameter that is not a String throws ClassCastException, and a non-numeric one
            // throws NumberFormatException, rather than returning null.
            majorR = Double.parseDouble((String) surfaceEntity.getParameter(2));
            minorR = Double.parseDouble((String) surfaceEntity.getParameter(3));
        } else if ("SURFACE_OF_REVOLUTION".equals(type)) {
            // SURFACE_OF_REVOLUTION(name, curve, axis)
            Object curveRef = surfaceEntity.getParameter(1);
            Object axisRef = surfaceEntity.getParameter(2);
            if (!(curveRef instanceof String) || !(axisRef instanceof String)) return null;
            STEPEntity curveEnt = entities.get((String)curveRef);
            if (curveEnt == null || !"CIRCLE".equals(curveEnt.getType())) return null;
            // Get axis placement and direction
            STEPEntity axisEnt = entities.get((String)axisRef);
            cs = STEPImporterUtils.extractCoordinateSystem(axisEnt, entities);
            // For toroidal, directrix circle radius is minor radius
            minorR = Double.parseDouble((String) curveEnt.getParameter(2));
            // Major radius: distance from the directrix circle centre to the axis line
            Object posRef = curveEnt.getParameter(1);
            STEPEntity posEnt = entities.get((String)posRef);
            CoordinateSystem circleCS = STEPImporterUtils.extractCoordinateSystem(posEnt, entities);
            Vec3 centre = circleCS.getOrigin();
            // axis line: point cs.getOrigin() and direction cs.getZDirection()
            Vec3 axisOri = cs.getOrigin();
            Vec3 axisDir = cs.getZDirection();
            // subtract the projection onto the axis to get the perpendicular offset
            Vec3 proj = axisDir.times(centre.minus(axisOri).dot(axisDir));
            majorR = centre.minus(axisOri.plus(proj)).length();
            // The torus is generated centred on the axis origin, so this offset along the axis
            // lifts it to the height of the directrix circle, (0,0,2) in the example above.
            shift = proj;
        } else {
            return null;
        }

        // A degenerate torus yields no mesh rather than a collapsed one.
        if (majorR <= 0 || minorR <= 0) return null;

        // Build local vertices
        List<Vec3> verts = new ArrayList<>(U_STEPS * V_STEPS);
        for (int i = 0; i < U_STEPS; i++) {
            // Dividing by U_STEPS - 1 makes i = 63 land exactly on 2π, so the last ring coincides
            // with the first and the seam closes without wrap-around indexing.
            double u = (2.0 * Math.PI * i) / (U_STEPS - 1);
            double cosU = Math.cos(u);
            double sinU = Math.sin(u);
            for (int j = 0; j < V_STEPS; j++) {
                double v = (2.0 * Math.PI * j) / (V_STEPS - 1);
                double cosV = Math.cos(v);
                double sinV = Math.sin(v);
                // local-space position in toroidal coordinates
                double x = (majorR + minorR * cosV) * cosU;
                double y = (majorR + minorR * cosV) * sinU;
                double z = minorR * sinV;
                Vec3 p = new Vec3(x, y, z);
                // transform local to world
                verts.add(cs.fromLocal().times(p).plus(shift));
            }
        }

        // Triangulate grid
        List<int[]> faces = new ArrayList<>();
        for (int i = 0; i < U_STEPS - 1; i++) {
            for (int j = 0; j < V_STEPS - 1; j++) {
                // Vertex (i, j) is stored at i * V_STEPS + j, so (1, 0) is index 32; the loop
                // stops one short in each direction, giving 63 × 31 × 2 = 3906 triangles.
                int v00 = i * V_STEPS + j;
                int v10 = (i + 1) * V_STEPS + j;
                int v11 = (i + 1) * V_STEPS + (j + 1);
                int v01 = i * V_STEPS + (j + 1);
                faces.add(new int[] {v00, v10, v11});
                faces.add(new int[] {v00, v11, v01});
            }
        }

        TriangleMesh mesh = new TriangleMesh(verts.toArray(new Vec3[0]), faces.toArray(new int[0][]));
        // The vertices are already placed by cs, so the object keeps identity coordinates.
        return new ObjectInfo(mesh, new CoordinateSystem(), name);
    }
}
