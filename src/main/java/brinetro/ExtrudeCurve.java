package brinetro;

import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.MeshVertex;
import brinetro.object.TriangleMesh;

/**
 * Static helpers that turn a polygonal Curve into a closed, capped prism TriangleMesh.
 */
public final class ExtrudeCurve {
    private ExtrudeCurve() {
        // Utility class - no instances
    }

    /**
     * Simple extrusion mode that tries to guess the extrusion axis from the curve,
     * then forwards to the axis-based version.
     */
    public static TriangleMesh extrudeCurveToSolid(Curve curve, double distance) {
        if (curve == null) {
            throw new IllegalArgumentException("curve == null");
        }

        MeshVertex[] verts = curve.getVertices();
        // One vertex cannot form a wall, so null is returned instead of throwing.
        if (verts == null || verts.length < 2) {
            return null;
        }

        // A two-point curve gives a zero normal here, so it is always extruded along +Y.
        Vec3 normal = estimateCurveNormal(verts);
        if (normal.x == 0.0 && normal.y == 0.0 && normal.z == 0.0) {
            // Fallback axis
            normal = new Vec3(0.0, 1.0, 0.0);
        }

        normal.normalize();
        return extrudeCurveToSolid(curve, normal, distance);
    }

    /**
     * Extrudes a curve along a specific axis to create a closed 3D solid.
     *
     * @param curve   the input polygonal curve
     * @param axisDir the extrusion axis (e.g. (1,0,0) or (0,1,0)); will be normalized
     * @param distance total extrusion length along axisDir (+/-)
     * @return a closed TriangleMesh representing the extruded curve, or null on failure
     */
    public static TriangleMesh extrudeCurveToSolid(Curve curve, Vec3 axisDir, double distance) {
        if (curve == null) {
            throw new IllegalArgumentException("curve == null");
        }
        if (axisDir == null) {
            throw new IllegalArgumentException("axisDir == null");
        }

        MeshVertex[] vert = curve.getVertices();
        if (vert == null || vert.length < 2) {
            return null;
        }

        // ----------------------------------------------------------------
        // 1) Normalize the axis direction
        // ----------------------------------------------------------------
        Vec3 dir = new Vec3(axisDir);
        if (dir.length() == 0.0) {
            dir = new Vec3(0.0, 1.0, 0.0);
        }
        dir.normalize();

        // The solid is centred on the curve. Distance 4 puts the bottom ring 2 units below and the
        // top ring 2 above along dir. A negative distance swaps the two rings.
        double half = distance * 0.5;
        Vec3 offsetBottom = dir.times(-half);
        Vec3 offsetTop = dir.times(half);

        int n = vert.length;

        // ----------------------------------------------------------------
        // 2) Build top and bottom rings along the extrusion axis
        //    Each curve point is translated by -half and +half along dir.
        // ----------------------------------------------------------------
        Vec3[] bottomRing = new Vec3[n];
        Vec3[] topRing = new Vec3[n];

        for (int i = 0; i < n; i++) {
            Vec3 base = new Vec3(vert[i].r); // base on curve plane
            Vec3 b = new Vec3(base);
            b.add(offsetBottom);
            bottomRing[i] = b;

            Vec3 t = new Vec3(base);
            t.add(offsetTop);
            topRing[i] = t;
        }

        // ----------------------------------------------------------------
        // 3) Compute centers of top and bottom caps
        // ----------------------------------------------------------------
        Vec3 bottomCenter = new Vec3();
        Vec3 topCenter    = new Vec3();
        for (int i = 0; i < n; i++) {
            bottomCenter.add(bottomRing[i]);
            topCenter.add(topRing[i]);
        }
        // Divides by n to get each ring's centroid; for n = 4 the sums are scaled by 0.25. The cap
        // fans are only correct when every ring point is visible from this centroid, as with
        // convex outlines.
        bottomCenter.scale(1.0 / n);
        topCenter.scale(1.0 / n);

        // ----------------------------------------------------------------
        // 4) Build vertex array:
        //    [0..n-1]      = bottom ring
        //    [n..2n-1]     = top ring
        //    [2n]          = bottom center
        //    [2n+1]        = top center
        // ----------------------------------------------------------------
        Vec3[] vArr = new Vec3[2 * n + 2];
        for (int i = 0; i < n; i++) {
            vArr[i]      = bottomRing[i];
            vArr[n + i]  = topRing[i];
        }
        int iBottomCenter = 2 * n;
        int iTopCenter    = 2 * n + 1;
        vArr[iBottomCenter] = bottomCenter;
        vArr[iTopCenter]    = topCenter;

        // ----------------------------------------------------------------
        // 5) Build triangle list:
        //
        //  - Side faces: quad per edge -> 2 triangles each
        //  - Bottom cap: fan from bottomCenter
        //  - Top cap:    fan from topCenter
        // ----------------------------------------------------------------
        int sideTris  = 2 * n;   // 2 triangles per edge
        int bottomTris = n;      // n triangles in bottom cap
        int topTris    = n;      // n in top cap
        // The mesh holds 4n triangles in total; n = 4 gives 8 side triangles plus 4 per cap, 16 in
        // all.
        int[][] tri = new int[sideTris + bottomTris + topTris][3];

        int f = 0;

        // Side walls
        for (int i = 0; i < n; i++) {
            // The modulo joins the last vertex back to vertex 0, so the curve is always treated as
            // closed.
            int iNext = (i + 1) % n;

            int bi   = i;
            int biN  = iNext;
            int ti   = n + i;
            int tiN  = n + iNext;

            // bi -> biN -> tiN, then bi -> tiN -> ti
            tri[f][0] = bi;
            tri[f][1] = biN;
            tri[f][2] = tiN;
            f++;

            tri[f][0] = bi;
            tri[f][1] = tiN;
            tri[f][2] = ti;
            f++;
        }

        // Bottom cap: fan using bottomCenter
        for (int i = 0; i < n; i++) {
            int iNext = (i + 1) % n;
            // Winds (center, next, i), the reverse of the top cap's (center, i, next), so the two
            // caps face opposite ways.
            tri[f][0] = iBottomCenter;
            tri[f][1] = iNext;
            tri[f][2] = i;
            f++;
        }

        // Top cap: fan using topCenter
        for (int i = 0; i < n; i++) {
            int iNext = (i + 1) % n;
            int ti   = n + i;
            int tiN  = n + iNext;
            tri[f][0] = iTopCenter;
            tri[f][1] = ti;
            tri[f][2] = tiN;
            f++;
        }

        // ----------------------------------------------------------------
        // 6) Construct the TriangleMesh and fix its orientation.
        // ----------------------------------------------------------------
        TriangleMesh trimesh = new TriangleMesh(vArr, tri);

        trimesh.makeRightSideOut();
        return trimesh;
    }

    /**
     * Compute a planar normal from the curve by summing the cross products of
     * the fan triangles (v0, vi, v(i+1)). Returns a zero vector for fewer than
     * three vertices or a degenerate curve.
     */
    private static Vec3 estimateCurveNormal(MeshVertex[] vert) {
        Vec3 normal = new Vec3(0.0, 0.0, 0.0);

        // At least three points are needed for one fan triangle.
        if (vert.length < 3) {
            return normal;
        }

        // Pick first vertex as base and build triangles (v0, vi, v(i+1))
        Vec3 origin = new Vec3(vert[0].r);
        for (int i = 1; i < vert.length - 1; i++) {
            Vec3 e1 = new Vec3(vert[i].r);

            Vec3 e2 = new Vec3(vert[i + 1].r);
            e1.subtract(origin);
            e2.subtract(origin);

            // For a planar polygon the summed fan cross products equal twice its area vector, so
            // concave outlines still give the right side. Collinear points sum to zero.
            Vec3 n = e1.cross(e2);
            normal.add(n);
        }

        if (normal.length() > 0.0) {
            normal.normalize();
        }

        return normal;
    }
}
