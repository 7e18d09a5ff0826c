package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.MeshVertex;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.ToolPath;

import java.awt.Color;
import java.util.Collections;
import java.util.Vector;

/**
 * Draws a kerf-compensated outline for tool paths and caches the computed points on the ToolPath,
 * so later repaints skip the geometry work.
 */
public class Kerf {

    public Vector<Vec3> getCompensatedCurve(ObjectInfo obj, ViewerCanvas canvas, Vec3 viewDir) {
        Vector<Vec3> curve = new Vector<>();

        
        return curve;
    }

    /**
     * Draws the kerf outline for a ToolPath. A cached offset is drawn as it is. Otherwise the
     * offset is computed from the scene kerf size, cached, then drawn. Nothing is drawn for
     * non-ToolPath objects, a zero kerf size, a path without a parent, or a machine tool selection
     * other than 0.
     */
    public void renderObject(ObjectInfo obj, ViewerCanvas canvas, Vec3 viewDir) {
        Color color = new Color(0.9921875f, 0.609375f, 0.5469388f);

        Color offsetColor = new Color(0.0f, 1.0f * 255.0f / 256.0f, 0.0f);

        Object3D ob = obj.getObject();

        if (!(ob instanceof ToolPath))
            return;

        ToolPath tp = (ToolPath) ob;

        // The cache wins over the current kerf size; reload clears it so a changed size takes
        // effect.
        if(tp.getCachedKerfOffset()!=null){
            renderKerfToolPath(canvas, tp.getCachedKerfOffset(), color, tp.isClosed());
            return;
        }

        Vector<Vec3> kerfPoints = new Vector<>();

        Scene scene = canvas.getScene();

        // A zero kerf size draws nothing and caches nothing.
        if(scene.getKerfSize()==0)
            return;
        
        ObjectInfo sceneInfo = null;

        // Matching by id finds the scene's own ObjectInfo, which carries the parent link; if ids
        // repeat, the last match wins.
        Vector<ObjectInfo> sceneObjects = scene.getObjects();
        for (int i = 0; i < sceneObjects.size(); i++) {
            ObjectInfo currInfo = sceneObjects.elementAt(i);
            if (currInfo.getId() == obj.getId()) {
                sceneInfo = currInfo;
            }
        }

        if (sceneInfo == null || sceneInfo.getParent() == null)
            return;

        canvas.getCamera();

        Vec3 objCenter = sceneInfo.getTranslatedBounds().getCenter();

        Vec3 closestSegmentCenter = null;

        double closestSegmentCenterDistance = 99999;

        boolean objectIsCircumfrance = false;

        Vec3 arcEndPoint = null;
        Vec3 arcEndPoint2 = null;

        boolean outset = true;

        ObjectInfo parentInfo = sceneInfo.getParent();
        Object3D parentObj = parentInfo.getObject();

        // Against an arc parent, this decides whether the path sits on the tube wall (a notch) or
        // is a standalone loop. Any other parent leaves objectIsCircumfrance false and takes the
        // inset branch.
        if (parentObj instanceof ArcObject) {
            ArcObject arcObj = (ArcObject) parentObj;

            CoordinateSystem c = parentInfo.getCoords().duplicate();

            Mat4 localToWorld = c.duplicate().fromLocal();

            Vec3[] verts = arcObj.getVertexPositions();

            // Vertices are moved into world space in place, so distances are compared against the
            // world-space bounds center.
            for (int v = 0; v < verts.length; v++) {
                Vec3 vec = verts[v];
                localToWorld.transform(vec);
                verts[v] = vec;
            }

            int closestSegment = -1;
            double closestDist = 99999;

            for (int i = 1; i < verts.length; i++) {
                Vec3 a = new Vec3(verts[i - 1]);
                Vec3 b = new Vec3(verts[i]);

                Vec3 mid = new Vec3(a.midPoint(b));

                double currDist = objCenter.distance(mid);

                // -----------------------
                // CLOSEST SEGMENT
                // -----------------------
                if (currDist < closestDist) {
                    closestDist = currDist;
                    closestSegment = i;
                }

                // -----------------------
                // CLOSEST POINT ON SEGMENT TO THE OBJECT
                // closest-point on a line segment
                // -----------------------
                Vec3 closest = Intersect2.closestPointToLineSegment(a, b, objCenter);

                double closestSegDist = closest.distance(objCenter);
                // Only segments closer than one tube diameter count, and the nearest one wins.
                // E.g. with diameter 2, a center 0.15 from a segment counts and is also under 2/10
                // = 0.2, so the path is treated as a notch.
                if (closestSegDist < closestSegmentCenterDistance && closestSegDist < arcObj.getTubeDiameter()) {
                    closestSegmentCenterDistance = closestSegDist;
                    closestSegmentCenter = closest;

                    if (closestSegDist < (arcObj.getTubeDiameter() / 10f))
                        objectIsCircumfrance = true;

                    double aDist = verts[i - 1].distance(closest);
                    double bDist = verts[i].distance(closest);

                    // arcEndPoint is the segment end nearer the closest point, so the direction
                    // from a1 to a2 points from the nearer end toward the farther end.
                    if (aDist < bDist) {
                        arcEndPoint = new Vec3(verts[i - 1]);
                        arcEndPoint2 = new Vec3(verts[i]);
                    } else {
                        arcEndPoint = new Vec3(verts[i]);
                        arcEndPoint2 = new Vec3(verts[i - 1]);
                    }
                }
            }
            ObjectInfo[] siblings = parentInfo.getChildren();
            Vector<ObjectInfo> siblingInfos = new Vector<>();

            for(int i=0; i<siblings.length; i++){
                siblingInfos.addElement(siblings[i]);
            }
        }

        boolean isCircumfranceNotch = false;

        if(obj.getObject() instanceof ToolPath){

            ToolPath kerfTarget = (ToolPath)obj.getObject();

            Vec3[] verts = kerfTarget.getVertexPositions();

            CoordinateSystem objCoords = obj.getCoords().duplicate();

            objCoords.duplicate().toLocal();

            // This is half the kerf width with a negative sign. E.g. kerf 0.2 gives -0.1, the
            // value both branches below use.
            double kerfSize = -.5 * scene.getKerfSize();

            int selection = kerfTarget.getMachineToolSelection();

            if(selection!=0)
                return; // only tool selection 0 gets a kerf offset

            // A standalone loop is offset perpendicular to its edges within its best-fit plane.
            if(objectIsCircumfrance == false){
                verts = insetClosedLoopKerf3D(verts, kerfSize);

                Collections.addAll(kerfPoints, verts);

                kerfTarget.setCachedKerfOffset(kerfPoints);
                renderKerfToolPath(canvas, kerfTarget.getCachedKerfOffset(), color, kerfTarget.isClosed());
            }

            // A notch on the tube is shifted as a whole along the closest arc segment rather than
            // inset. arcEndPoint is non-null here because objectIsCircumfrance is only set
            // together with it.
            if (objectIsCircumfrance) {
                // shift the notch along the direction of the closest arc segment
                Vec3 a1a = new Vec3(arcEndPoint);
                Vec3 a2a = new Vec3(arcEndPoint2);

                Vec3 a1 = new Vec3(a1a);
                Vec3 a2 = new Vec3(a2a);


                Vec3 segmentNormal = new Vec3(a2);
                segmentNormal.subtract(a1);
                segmentNormal.normalize();

                Vec3 segmentShiftVector = new Vec3(segmentNormal);

                // Because kerfSize is negative, the shift points from a2 back toward a1, the
                // segment end nearest the notch. E.g. kerf 0.2 moves every vertex 0.1.
                segmentShiftVector = segmentShiftVector.times(kerfSize);

                verts = shiftNotchKerf3D(verts, segmentShiftVector);

                Collections.addAll(kerfPoints, verts);

                kerfTarget.setCachedKerfOffset(kerfPoints);
                renderKerfToolPath(canvas, kerfTarget.getCachedKerfOffset(), color, kerfTarget.isClosed());
            }
        }
    }

    /**
     * Draws consecutive points as line segments, plus a closing segment from last to first when
     * closed. Fewer than two points draw nothing.
     */
    public void renderKerfToolPath(ViewerCanvas canvas, Vector<Vec3> points, Color color, boolean closed){
        Camera theCamera = canvas.getCamera();

        for (int i = 1; i < points.size(); i++) {
            Vec3 a = new Vec3(points.elementAt(i - 1));
            Vec3 b = new Vec3(points.elementAt(i));

            canvas.renderLine(a, b, theCamera, color);
        }
        if(closed && points.size()>1){
            Vec3 a = new Vec3(points.elementAt(points.size()-1));
            Vec3 b = new Vec3(points.elementAt(0));
            canvas.renderLine(a, b, theCamera, color);
        }
    }

    /**
     * Returns new translated copies; the input array and its Vec3s are not modified.
     */
    public Vec3[] shiftNotchKerf3D(Vec3[] verts, Vec3 segmentShiftVector) {
        int n = verts.length;
        Vec3[] out = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // Clone the point
            Vec3 v = new Vec3(verts[i]);
            // Shift by the given offset
            v.add(segmentShiftVector);
            out[i] = v;
        }
        return out;
    }

    /**
     * insetClosedLoopKerf3D
     *
     * Offsets a *planar* closed loop of 3D points by `insetDist`.
     *
     * @param verts       The 3D points of the closed loop (assumed ~planar).
     * @param insetDist   The kerf/offset distance.
     * @return            A new array of 3D points that form the offset loop.
     *
     * Steps:
     *   1) Compute a best-fit plane for the loop.
     *   2) Create a 2D coordinate basis (U, V) in that plane, with normal N.
     *   3) Project each 3D point onto (U, V) => (ux[i], uy[i]).
     *   4) Offset the polygon in 2D (with miter handling) => (qx[i], qy[i]).
     *   5) Reconstruct 3D points from the offset 2D coords => final loop.
     */
    public Vec3[] insetClosedLoopKerf3D(Vec3[] verts, double insetDist) {
        // Fewer than three points give no plane and no corners, so copies are returned unchanged.
        int n = verts.length;
        if (n < 3) {
            // Degenerate polygon
            Vec3[] copy = new Vec3[n];
            for (int i = 0; i < n; i++) {
                copy[i] = new Vec3(verts[i]);
            }
            return copy;
        }

        // 1) Compute best-fit plane => centroid and normal
        // Then build basis (U, V).
        PlaneBasis basis = bestFitPlane(verts);
        Vec3 centroid = basis.centroid;
        Vec3 U        = basis.U;  // basis vector #1
        Vec3 V        = basis.V;  // basis vector #2

        // 2) Project 3D verts into U–V plane => local (ux, uy)
        //    local_x = (p - centroid) dot U
        //    local_y = (p - centroid) dot V
        double[] ux = new double[n];
        double[] uy = new double[n];

        for (int i = 0; i < n; i++) {
            // vector from centroid to this point
            double rx = verts[i].x - centroid.x;
            double ry = verts[i].y - centroid.y;
            double rz = verts[i].z - centroid.z;

            // dot with U, V
            double dx = rx*U.x + ry*U.y + rz*U.z;
            double dy = rx*V.x + ry*V.y + rz*V.z;

            ux[i] = dx;
            uy[i] = dy;
        }

        // 3) Offset polygon in 2D with a mitered corner approach
        double[] ox = new double[n];
        double[] oy = new double[n];
        // ox and oy must have length n; offsetPolygon2D writes every index.
        offsetPolygon2D(ux, uy, insetDist, ox, oy);

        // 4) Convert offset 2D loop back to 3D:
        //    p' = centroid + ux'*U + uy'*V
        Vec3[] out = new Vec3[n];
        // Only the U and V components are kept, so the result lies exactly on the fit plane and
        // any off-plane deviation of the input is dropped.
        for (int i = 0; i < n; i++) {
            double px = centroid.x + ox[i]*U.x + oy[i]*V.x;
            double py = centroid.y + ox[i]*U.y + oy[i]*V.y;
            double pz = centroid.z + ox[i]*U.z + oy[i]*V.z;
            out[i] = new Vec3(px, py, pz);
        }

        return out;
    }

    /**
     * offsetPolygon2D
     *
     * Offsets a planar polygon given in 2D coordinates (px[i], py[i]).
     * Writes result into (qx[i], qy[i]), using mitered corners.
     */
    private void offsetPolygon2D(double[] px, double[] py, double insetDist,
                                 double[] qx, double[] qy) {
        // Vertices form a closed loop: indices wrap, so the last vertex connects to the first.
        int n = px.length;

        // 1) Determine orientation. 
        //    Shoelace sum to detect if loop is CCW or CW in 2D.
        double area2 = 0.0;
        for (int i = 0; i < n; i++) {
            int j = (i+1) % n;
            // The shoelace sum is twice the signed area. E.g. the unit square
            // (0,0),(1,0),(1,1),(0,1) gives +2, so it is CCW.
            area2 += px[i]*py[j] - px[j]*py[i];
        }
        boolean isCCW = (area2 > 0.0); 
        // if CCW => positive area; if CW => negative.

        // Flip sign for CCW loops so both orientations offset the same way:
        double d = insetDist;
        // Left-hand edge normals point inward on a CCW loop and outward on a CW one. Negating d
        // for CCW means a positive insetDist grows the loop and a negative one shrinks it,
        // whichever way the loop winds; renderObject passes a negative value.
        if (isCCW) {
            d = -d;
        }

        // 2) Offset each vertex with miter
        for (int i = 0; i < n; i++) {
            int iPrev = (i - 1 + n) % n;
            int iNext = (i + 1) % n;

            double Ax = px[iPrev], Ay = py[iPrev];
            double Bx = px[i],     By = py[i];
            double Cx = px[iNext], Cy = py[iNext];

            double ux = Bx - Ax, uy = By - Ay;
            double vx = Cx - Bx, vy = Cy - By;

            double uLen = Math.sqrt(ux*ux + uy*uy);
            // Repeated points give a zero-length edge. The tiny length avoids division by zero and
            // leaves that direction at zero.
            if (uLen == 0.0) uLen = 1e-9;
            ux /= uLen; uy /= uLen;

            double vLen = Math.sqrt(vx*vx + vy*vy);
            if (vLen == 0.0) vLen = 1e-9;
            vx /= vLen; vy /= vLen;

            // edge normals (edge direction rotated 90° CCW)
            double nx1 = -uy, ny1 =  ux;
            double nx2 = -vy, ny2 =  vx;

            // shifted lines
            double L1x0 = Bx + nx1 * d, L1y0 = By + ny1 * d;
            double L2x0 = Bx + nx2 * d, L2y0 = By + ny2 * d;

            // miter intersection
            double denom = ux*vy - uy*vx;
            double outX, outY;
            // Straight-through or reversing corners have no single miter point, so the vertex
            // moves along the averaged normal by d.
            if (Math.abs(denom) < 1e-9) {
                // near-parallel => average normals
                double bxn = nx1 + nx2;
                double byn = ny1 + ny2;
                double blen = Math.sqrt(bxn*bxn + byn*byn);
                if (blen < 1e-9) blen = 1e-9;
                bxn /= blen; byn /= blen;
                outX = Bx + bxn * d;
                outY = By + byn * d;
            } else {
                double rx = L2x0 - L1x0;
                double ry = L2y0 - L1y0;
                // t solves L1 + t*u = L2 + s*v, the point where both shifted edge lines meet.
                double t  = (rx*vy - ry*vx) / denom;
                // Sharp corners produce long miters. E.g. at a 90 degree corner with d = 1, the
                // vertex moves about 1.414.
                outX = L1x0 + t*ux;
                outY = L1y0 + t*uy;
            }
            qx[i] = outX;
            qy[i] = outY;
        }
    }

    /**
     * PlaneBasis
     *   - centroid of the loop
     *   - plane normal N
     *   - basis vectors U and V
     */
    private static class PlaneBasis {
        /**
         * Set once in the constructor. As built by bestFitPlane, U, V and N are unit length and
         * mutually perpendicular.
         */
        Vec3 centroid;
        Vec3 N;
        Vec3 U;
        Vec3 V;

        PlaneBasis(Vec3 c, Vec3 n, Vec3 u, Vec3 v) {
            centroid = c;
            N = n;
            U = u;
            V = v;
        }
    }

    /**
     * Finds a best-fit plane for a set of 3D vertices using the covariance
     * matrix + smallest eigenvector.
     * 
     @param verts  Array of 3D points
     @return       PlaneBasis with centroid, normal, and 2 in-plane basis vectors
     */
    private PlaneBasis bestFitPlane(Vec3[] verts) {
        // n must be above zero; the only caller passes at least three points.
        int n = verts.length;

        // 1) Compute centroid
        double cx = 0, cy = 0, cz = 0;
        for (int i = 0; i < n; i++) {
            cx += verts[i].x; 
            cy += verts[i].y; 
            cz += verts[i].z;
        }
        cx /= n;  
        cy /= n;  
        cz /= n;
        Vec3 centroid = new Vec3(cx, cy, cz);

        // 2) Compute 3x3 covariance
        double cxx=0, cxy=0, cxz=0;
        double cyy=0, cyz=0, czz=0;
        // The sums are not divided by n; scaling the matrix does not change its eigenvectors.
        for (int i = 0; i < n; i++) {
            double rx = verts[i].x - cx;
            double ry = verts[i].y - cy;
            double rz = verts[i].z - cz;
            cxx += rx * rx;
            cxy += rx * ry;
            cxz += rx * rz;
            cyy += ry * ry;
            cyz += ry * rz;
            czz += rz * rz;
        }

        // 3) The eigenvector of the smallest eigenvalue is the plane normal
        Vec3 normal = smallestEigenvectorSymmetric(cxx, cxy, cxz, cyy, cyz, czz);
        // Make sure it's unit length:
        double nLen = Math.sqrt(normal.x*normal.x + normal.y*normal.y + normal.z*normal.z);
        if (nLen < 1e-12) nLen = 1e-12;
        normal = new Vec3(normal.x/nLen, normal.y/nLen, normal.z/nLen);

        // 4) Build an orthonormal basis (U, V). Start from any vector
        //    not parallel to N.
        Vec3 tmp = Math.abs(normal.x) < 0.9 ? new Vec3(1,0,0) : new Vec3(0,1,0);
        // U = tmp x N
        Vec3 U = tmp.cross(normal);
        double uLen = Math.sqrt(U.x*U.x + U.y*U.y + U.z*U.z);
        if (uLen < 1e-12) uLen = 1e-12;
        U = new Vec3(U.x/uLen, U.y/uLen, U.z/uLen);

        // V = N x U
        Vec3 V = normal.cross(U);
        double vLen = Math.sqrt(V.x*V.x + V.y*V.y + V.z*V.z);
        if (vLen < 1e-12) vLen = 1e-12;
        V = new Vec3(V.x/vLen, V.y/vLen, V.z/vLen);

        return new PlaneBasis(centroid, normal, U, V);
    }

    /**
     * Finds the eigenvector associated with the smallest eigenvalue 
     * of the *symmetric* 3x3 matrix:
     *    [ cxx  cxy  cxz ]
     *    [ cxy  cyy  cyz ]
     *    [ cxz  cyz  czz ]
     *
     * Uses a fixed number of Jacobi rotations.
     */
    private Vec3 smallestEigenvectorSymmetric(double cxx, double cxy, double cxz,
                                              double cyy, double cyz, double czz) 
    {
        double[][] m = {
            {cxx, cxy, cxz},
            {cxy, cyy, cyz},
            {cxz, cyz, czz}
        };

        // Initialize eigenvectors as identity
        double[][] v = {
            {1,0,0},
            {0,1,0},
            {0,0,1}
        };

        // A small number of Jacobi sweeps
        for (int iter=0; iter < 20; iter++) {
            // find largest off-diagonal
            int p=0, q=1;
            double maxVal = Math.abs(m[0][1]);
            if (Math.abs(m[0][2]) > maxVal) { maxVal = Math.abs(m[0][2]); p=0; q=2; }
            if (Math.abs(m[1][2]) > maxVal) { maxVal = Math.abs(m[1][2]); p=1; q=2; }

            if (maxVal < 1e-12) {
                break;  // nearly diagonal
            }

            // compute rotation
            double mpq = m[p][q];
            double mpp = m[p][p];
            double mqq = m[q][q];

            // atan2 stays defined when mpp equals mqq, where the angle becomes 45 degrees.
            double theta = 0.5 * Math.atan2(2.0*mpq, (mpp - mqq));
            double ct = Math.cos(theta);
            double st = Math.sin(theta);

            // rotate columns p and q
            for (int k=0; k<3; k++) {
                double mkp = m[k][p];
                double mkq = m[k][q];
                m[k][p] = ct*mkp + st*mkq;
                m[k][q] = -st*mkp + ct*mkq;
            }
            // rotate rows p and q
            for (int k=0; k<3; k++) {
                double mpk = m[p][k];
                double mqk = m[q][k];
                m[p][k] = ct*mpk + st*mqk;
                m[q][k] = -st*mpk + ct*mqk;
            }

            // now accumulate into eigenvectors
            for (int k=0; k<3; k++) {
                double vkp = v[k][p];
                double vkq = v[k][q];
                v[k][p] = ct*vkp + st*vkq;
                v[k][q] = -st*vkp + ct*vkq;
            }
        }

        // find smallest eigenvalue in m's diagonal
        double lambda0 = m[0][0];
        double lambda1 = m[1][1];
        double lambda2 = m[2][2];

        // figure out which is smallest
        int smallest = 0;
        double minLam = lambda0;
        if (lambda1 < minLam) { minLam = lambda1; smallest = 1; }
        // Ties keep the lower index.
        if (lambda2 < minLam) { smallest = 2; }

        // the smallest eigenvector is column "smallest" of v
        Vec3 eig = new Vec3(v[0][smallest], v[1][smallest], v[2][smallest]);
        return eig;
    }

    public MeshVertex[] getOffsetMesh(){

        return null;
    }

    /**
     * Clears every ToolPath's cached kerf offset so the next render recomputes it, or, with a zero
     * kerf size, draws none.
     */
    public static void reload(ADSWindow window){
        Scene scene = window.getScene();

        Vector<ObjectInfo> sceneObjects = scene.getObjects();
        for (int i = 0; i < sceneObjects.size(); i++) {
            ObjectInfo currInfo = sceneObjects.elementAt(i);
            Object3D obj = currInfo.getObject();

            if (obj instanceof ToolPath){
				ToolPath tp = (ToolPath) obj;
                if (tp.getCachedKerfOffset() != null) {
                    tp.setCachedKerfOffset(null);
				}
            }
        }
    }
}
