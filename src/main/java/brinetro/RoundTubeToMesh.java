/*
 * Turns an arc object with a round tube cross-section into a triangle mesh. getTubeGeometry
 * samples the centerline of a copy of the arc and maps those points into the object's local space.
 * It then sweeps a ring of vertices along them, using a frame that is carried from point to point.
 * Neighbouring rings are stitched into quads, and each quad is split into two triangles. The ends
 * are closed with annular quads when the tube is hollow, or with triangle fans when it is solid,
 * and the private helpers act only on the vectors passed to them.
 */
package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;
import brinetro.object.TriangleMesh;

import java.util.Vector;

/**
 * Converts a simple round tube / pie-cut tube arc into an explicit triangle mesh.
 * The mesh uses the original object coordinate system.
 */
public class RoundTubeToMesh {

    /**
     * Build a triangle-mesh representation of a simple round-tube arc.
     * @param roundTubeInfo The ObjectInfo wrapping an ArcObject with a circular tube cross-section
     * @return An ObjectInfo wrapping a TriangleMesh, or null if conversion fails
     */
    public ObjectInfo getTubeGeometry(ObjectInfo roundTubeInfo) {
        if (roundTubeInfo == null || roundTubeInfo.getObject() == null)
            return null;
        
        if (!(roundTubeInfo.getObject() instanceof ArcObject))
            return null;
        
        ArcObject arc = (ArcObject) roundTubeInfo.getObject();
        ArcObject meshArc = (ArcObject) arc.duplicate();
        boolean pieCutTube = roundTubeInfo.getType() == ObjectType.PIE_CUT_TUBE;
        // The arc is copied and the copy gets its bend radius set, so the input arc is never
        // modified. Pie-cut tubes and other tubes read the radius with different flags.
        meshArc.setBendRadius(pieCutTube ? arc.getBendRadius(false, false)
                : arc.getBendRadius(true, false));
        
        // Get the coordinate system (or create a default identity one)
        CoordinateSystem coords = roundTubeInfo.getCoords() == null ? new CoordinateSystem() : roundTubeInfo.getCoords().duplicate();
        // The centerline is sampled through a wrapper that carries a copy of the input's
        // coordinates and type. The returned points are treated as world-space and mapped back to
        // local space below.
        ObjectInfo evalInfo = new ObjectInfo(meshArc, coords.duplicate(), roundTubeInfo.getName());
        evalInfo.setType(roundTubeInfo.getType());
        Vector<Vec3> worldPath = meshArc.getCenterlinePoints(evalInfo);
        if (worldPath == null || worldPath.size() < 2)
            return null;
        
        Mat4 worldToLocal = coords.duplicate().toLocal();
        // The merge tolerance scales with the diameter but has a floor. A diameter of 10 gives
        // 1e-4, while a diameter of 0.01 gives 1e-7, which is raised to 1e-6. Merging coincident
        // samples keeps tangents from being zero.
        Vector<Vec3> path = compactPathToLocal(worldPath, worldToLocal, Math.max(1e-6, meshArc.getTubeDiameter() * 1e-5));
        if (path.size() < 2)
            return null;

        double outerRadius = meshArc.getTubeDiameter() / 2.0;
        double wall = meshArc.getTubeWall();
        double innerRadius = outerRadius - wall;
        // The tube is treated as solid unless both the wall and the remaining bore are positive. A
        // diameter of 2 with a wall of 1 leaves an inner radius of 0, so the tube is solid.
        boolean hollow = wall > 1e-6 && innerRadius > 1e-6;
        int sides = meshArc.lowPoly ? 10 : 24;

        Vector<Vec3> vertices = new Vector<Vec3>();
        Vector<int[]> faces = new Vector<int[]>();
        // These tables map ring i and side s to a vertex index, so the face loops can stitch
        // neighbouring rings.
        int[][] outerIndex = new int[path.size()][sides];
        int[][] innerIndex = hollow ? new int[path.size()][sides] : null;
        Vec3 prevNormal = null;

        for (int i = 0; i < path.size(); i++) {
            Vec3 tangent = getTangent(path, i);
            tangent.normalize();
            // The previous ring's normal is carried forward to limit twist along the path. The
            // binormal and the recomputed normal then make the frame orthonormal.
            Vec3 normal = buildFrameNormal(tangent, prevNormal);
            normal.normalize();
            Vec3 binormal = tangent.cross(normal);
            if (binormal.length() < 1e-10)
                binormal = perpendicularTo(tangent);
            binormal.normalize();
            normal = binormal.cross(tangent);
            normal.normalize();
            prevNormal = new Vec3(normal);

            Vec3 center = path.elementAt(i);
            for (int s = 0; s < sides; s++) {
                double angle = 2.0 * Math.PI * s / sides;
                double c = Math.cos(angle);
                double sine = Math.sin(angle);
                // The radial direction is a unit vector in the plane of the ring. For example, s=6
                // of 24 sides gives an angle of pi/2, so the radial equals the binormal.
                Vec3 radial = normal.times(c).plus(binormal.times(sine));
                Vec3 outer = center.plus(radial.times(outerRadius));
                outerIndex[i][s] = appendVertex(vertices, outer);
                if (hollow) {
                    Vec3 inner = center.plus(radial.times(innerRadius));
                    innerIndex[i][s] = appendVertex(vertices, inner);
                }
            }
        }

        for (int r = 0; r < path.size() - 1; r++) {
            for (int s = 0; s < sides; s++) {
                int sn = (s + 1) % sides;
                int a = outerIndex[r][s];
                int b = outerIndex[r + 1][s];
                int c = outerIndex[r + 1][sn];
                int d = outerIndex[r][sn];
                appendQuad(faces, a, b, c, d);
                // Inner quads run in the reverse side order from outer quads, so their faces point
                // into the bore.
                if (hollow) {
                    int ia = innerIndex[r][s];
                    int ib = innerIndex[r][sn];
                    int ic = innerIndex[r + 1][sn];
                    int id = innerIndex[r + 1][s];
                    appendQuad(faces, ia, ib, ic, id);
                }
            }
        }

        // Each hollow end is closed with an annulus of quads between the outer and inner rings.
        // The start and end are wound in opposite orders.
        if (hollow) {
            int r0 = 0;
            int r1 = path.size() - 1;
            for (int s = 0; s < sides; s++) {
                int sn = (s + 1) % sides;
                appendQuad(faces, outerIndex[r0][s], outerIndex[r0][sn], innerIndex[r0][sn], innerIndex[r0][s]);
                appendQuad(faces, outerIndex[r1][s], innerIndex[r1][s], innerIndex[r1][sn], outerIndex[r1][sn]);
            }
        } else {
            // The cap rings are new vertices copied from the end ring positions, so cap faces do
            // not share vertices with the side wall.
            int[] startCapRing = new int[sides];
            int[] endCapRing = new int[sides];
            for (int s = 0; s < sides; s++) {
                startCapRing[s] = appendVertex(vertices, new Vec3(vertices.elementAt(outerIndex[0][s])));
                endCapRing[s] = appendVertex(vertices, new Vec3(vertices.elementAt(outerIndex[path.size() - 1][s])));
            }
            int startCenter = appendVertex(vertices, new Vec3(path.elementAt(0)));
            int endCenter = appendVertex(vertices, new Vec3(path.elementAt(path.size() - 1)));
            for (int s = 0; s < sides; s++) {
                int sn = (s + 1) % sides;
                // The start fan and the end fan are wound in opposite directions because they face
                // opposite ways along the path.
                faces.addElement(new int[] {startCenter, startCapRing[sn], startCapRing[s]});
                faces.addElement(new int[] {endCenter, endCapRing[s], endCapRing[sn]});
            }
        }

        Vec3[] vArr = new Vec3[vertices.size()];
        int[][] fArr = new int[faces.size()][3];
        for (int i = 0; i < vertices.size(); i++)
            vArr[i] = vertices.elementAt(i);
        for (int i = 0; i < faces.size(); i++)
            fArr[i] = faces.elementAt(i);
        TriangleMesh tri = new TriangleMesh(vArr, fArr);
        tri.copyTextureAndMaterial(meshArc);
        // optimizeMesh returns a new mesh, which must be reassigned before the orientation fix and
        // the 50-degree autosmoothing.
        tri = TriangleMesh.optimizeMesh(tri);
        tri.makeRightSideOut();
        tri.setSmoothingMethod(1);
        tri.autosmoothMeshEdges(Math.toRadians(50));

        ObjectInfo result = new ObjectInfo(tri, coords.duplicate(), roundTubeInfo.getName() + "-Mesh");
        result.setType(roundTubeInfo.getType());
        return result;
    }

    /**
     * Each point is copied before it is transformed, so the caller's list is left unchanged. The
     * first point is always kept, and later points are kept only if they lie farther than epsilon
     * from the last kept point. With epsilon 1e-4, points at 0, 0.00005 and 1 become the two
     * points 0 and 1.
     */
    private Vector<Vec3> compactPathToLocal(Vector<Vec3> worldPath, Mat4 worldToLocal, double epsilon) {
        Vector<Vec3> out = new Vector<Vec3>();
        for (int i = 0; i < worldPath.size(); i++) {
            Vec3 p = new Vec3(worldPath.elementAt(i));
            worldToLocal.transform(p);
            if (out.size() == 0 || p.distance(out.lastElement()) > epsilon)
                out.addElement(p);
        }
        return out;
    }

    /**
     * Interior tangents use a central difference and the ends use one-sided differences. The
     * caller guarantees at least two points.
     */
    private Vec3 getTangent(Vector<Vec3> path, int i) {
        if (i == 0)
            return path.elementAt(1).minus(path.elementAt(0));
        if (i == path.size() - 1)
            return path.elementAt(i).minus(path.elementAt(i - 1));
        return path.elementAt(i + 1).minus(path.elementAt(i - 1));
    }

    /**
     * The result is not normalized. The previous normal, projected off the tangent, is preferred;
     * otherwise the Y axis is projected, then the X axis, then any perpendicular.
     */
    private Vec3 buildFrameNormal(Vec3 tangent, Vec3 prevNormal) {
        if (prevNormal != null) {
            Vec3 projected = prevNormal.minus(tangent.times(prevNormal.dot(tangent)));
            if (projected.length() > 1e-10)
                return projected;
        }
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 n = up.minus(tangent.times(up.dot(tangent)));
        if (n.length() < 1e-10) {
            Vec3 alt = new Vec3(1.0, 0.0, 0.0);
            n = alt.minus(tangent.times(alt.dot(tangent)));
        }
        if (n.length() < 1e-10)
            n = perpendicularTo(tangent);
        return n;
    }

    /**
     * The X axis is crossed unless the x component is large (0.8 or more), in which case the Y
     * axis is used, with Z as a last resort. The result is not normalized.
     */
    private Vec3 perpendicularTo(Vec3 v) {
        Vec3 axis = Math.abs(v.x) < 0.8 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 p = v.cross(axis);
        if (p.length() < 1e-10)
            p = v.cross(new Vec3(0.0, 0.0, 1.0));
        return p;
    }

    private int appendVertex(Vector<Vec3> verts, Vec3 p) {
        verts.addElement(p);
        return verts.size() - 1;
    }

    /**
     * The quad is split along the a–c diagonal, and both triangles keep the quad's winding order.
     */
    private void appendQuad(Vector<int[]> faces, int a, int b, int c, int d) {
        faces.addElement(new int[] {a, b, c});
        faces.addElement(new int[] {a, c, d});
    }
}
