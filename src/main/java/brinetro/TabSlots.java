/*
 * Cuts slot paths into a tube where a tab selected on another tube's mesh passes through it.
 * generateSlotInternal takes the mesh vertices with their selection distances and forms tab
 * outlines from them. It moves those outlines onto the inner and outer walls of the tab's parent
 * tube, then intersects their segments with triangle meshes of each other enabled ArcObject's
 * cylinders. The hits are pushed out to that tube's outer radius, ordered into a closed loop and
 * written as a ToolPath child, or swapped into an overlapping notch child. generateSlots follows
 * an older route that runs a CSG operation and chains short result edges through boolenOp,
 * getNextPoint and followConnectedPoint. Every route passes its loops to the add*FromPoints
 * helpers, which attach or replace the curve and mirror it through MirrorCurve.
 */
package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.CSGModeller;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.Cylinder;
import brinetro.object.Mesh;
import brinetro.object.MeshVertex;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;
import brinetro.object.ToolPath;
import brinetro.object.TriangleMesh;
import brinetro.texture.Texture;

import java.util.Vector;

/**
 * The class keeps a reference to the window, not to its scene, so each call reads the scene
 * objects that are current at the time of the call.
 */
public class TabSlots {
    /**
     * The constructor sets window and theWindow to the same value, and generateSlots sets both
     * again. window guards every scene read and view refresh, while theWindow is read only by
     * boolenOp to reach the scene and its default texture.
     */
    private ADSWindow window = null;
    private ADSWindow theWindow = null;
    /**
     * Assigned only in generateSlots, from the window passed to it.
     */
    private Scene scene = null;

    public TabSlots(ADSWindow window) {
        this.window = window;
        this.theWindow = window;
    }

     /**
      * Holds one edge of the CSG result mesh as two copied vertex positions. Every later match
      * against other edges and points uses Vec3.equals, so endpoints only connect when their
      * coordinates are exactly equal.
      */
     class EdgeStruct  {
         public EdgeStruct(int id, Vec3 vec1, Vec3 vec2) {
            this.objectID = id;
            this.vec1 = vec1;
            this.vec2 = vec2;
         }
         public int objectID = -1;
         public Vec3 vec1 = null;
         public Vec3 vec2 = null;
         public Vector<Vec3> intermediates;
     }

    /**
     * Uses the older intersection routine, keeps hits whose x is not exactly zero, and orders them
     * with VecUtils before the path is built.
     */
    public ObjectInfo generateSlot(ObjectInfo objInfo, Vec3[] vert, int[] selectDist, UndoRecord undo) {
        return generateSlotInternal(objInfo, vert, selectDist, undo, false);
    }

    /**
     * Uses Intersect2.getIntersection2, keeps only finite hits, and rebuilds the slot outline on
     * the tube surface through buildCurvedTabSurfaceSlot, falling back to
     * buildRectangularSurfaceSlot.
     */
    public ObjectInfo generateSlotImproved(ObjectInfo objInfo, Vec3[] vert, int[] selectDist, UndoRecord undo) {
        return generateSlotInternal(objInfo, vert, selectDist, undo, true);
    }

    /**
     * vert and selectDist are read by the same index j, so vert needs at least selectDist.length
     * entries. An entry of 0 marks a selected vertex, 1 marks a direct neighbour, and any other
     * value ignores the vertex. The result is the ToolPath from the last slot made over all
     * scanned arcs. It is null when window is null or no arc produced a loop.
     */
    private ObjectInfo generateSlotInternal(ObjectInfo objInfo, Vec3[] vert, int[] selectDist, UndoRecord undo,
                                            boolean improvedSlots) {
        ObjectInfo slotInfo = null;
        LayoutModeling layout = new LayoutModeling();
        if ( window != null ) {
            // cs comes from the tab object's coordinates, and its fromLocal matrix converts every
            // mesh-local vertex into scene space before any comparison is made.
            CoordinateSystem cs = layout.getCoords(objInfo.duplicate());
            Vector sceneObjects = window.getScene().getObjects();
            for(int sceneIndex = 0; sceneIndex < sceneObjects.size(); sceneIndex++){
                ObjectInfo oi = (ObjectInfo) sceneObjects.elementAt(sceneIndex);
                Object co = oi.getObject();
                boolean enabled = layout.isObjectEnabled(oi);
                // The tab's own parent arc is skipped because the tab sits on it. That parent is
                // cast to ArcObject further down, so the tab object must have an ArcObject parent.
                if ( enabled && (co instanceof ArcObject) && objInfo.getParent() != oi) {
                    ArcObject compareArc = (ArcObject) co;
                    ObjectInfo parentArcInfo = objInfo.getParent();
                    // Half the tube diameter is used as a margin on each segment box, so a
                    // selected point just outside the cylinder's bounds still counts as touching
                    // it.
                    double compareArcRadius = compareArc.getTubeDiameter() / 2;
                    Vector<Vec3> tabPoints = new Vector<Vec3>();
                    Vector<ObjectInfo> compareCyls = compareArc.getTubeGeometry(oi);
                    Vector<Vec3> adjacentSelection = new Vector<Vec3>();
                    boolean selectionInBounds = false;
                    ObjectInfo intersectingOI = null;
                    // Each selected vertex is tested against every segment box, and the last box
                    // that contains any selected vertex becomes intersectingOI.
                    for(int j=0; j< selectDist.length; j++) {
                        if ( selectDist[j] == 0 ) {
                            Vec3 point = new Vec3(vert[j]);
                            Mat4 mat4 = cs.fromLocal();
                            mat4.transform(point);
                            for(int cyl=0; cyl< compareCyls.size(); cyl++) {
                                ObjectInfo compareSegmentOI = compareCyls.elementAt(cyl);
                                BoundingBox compareBounds = compareSegmentOI.getTranslatedBounds();
                                compareBounds.expandMargin(compareArcRadius);
                                if ( compareBounds.contains(point) ) {
                                    selectionInBounds = true;
                                    intersectingOI = compareSegmentOI;
                                }
                            }
                        }
                        if ( selectDist[j] == 0 || selectDist[j] == 1 ) {
                            // selected points and their direct neighbours make up the tab outline
                            Vec3 point = new Vec3(vert[j]);
                            Mat4 mat4 = cs.fromLocal();
                            mat4.transform(point);
                            // tabPoints keeps vertex index order. The base and top points below
                            // are picked by position in this list, so changing the order changes
                            // the tab shape.
                            tabPoints.addElement(point);
                            if (selectDist[j] == 1) adjacentSelection.addElement(point);
                        }
                    }
                    // selectionInBounds can only be true after a selected vertex was also added to
                    // tabPoints, so the list is non-empty here and elementAt(0) cannot fail.
                    if (selectionInBounds && intersectingOI != null) {
                        // The base is the midpoint of the first and last tab points, and the top
                        // is the point at index size/2. For five points, the base lies between
                        // points 0 and 4 and the top is point 2.
                        Vec3 midTabBase = new Vec3(tabPoints.elementAt(0).midPoint(tabPoints.elementAt(tabPoints.size() -1)));
                        Vec3 midTabTop = new Vec3(tabPoints.elementAt(tabPoints.size() / 2));
                        // The line from the top through the base is extended to 1.5 times its
                        // length, measured from the top. With the top at (0,0,0) and the base at
                        // (0,2,0), the new base is (0,3,0).
                        Vec3 stretch = new Vec3(midTabBase);
                        stretch.subtract(midTabTop);
                        stretch = stretch.times(1.5);
                        stretch.add(midTabTop);
                        midTabBase = stretch;
                        // These two points are added only to the outer outline, which gives it one
                        // more segment running along the centre of the tab.
                        Vector<Vec3> midEdge = new Vector<Vec3>();
                        midEdge.addElement(midTabBase);
                        midEdge.addElement(midTabTop);

                        // The centroid of the tab points is used to pick the nearest segment on
                        // both arcs and to project points onto them.
                        Vec3 tabPointsCenter = new Vec3();
                        for(int i=0; i < tabPoints.size(); i++) {
                            Vec3 p = tabPoints.elementAt(i);
                            tabPointsCenter.add(p);
                        }
                        if ( tabPoints.size() > 0 ) tabPointsCenter.divideBy(tabPoints.size());
                        Vec3 closestParentArcPoint = new Vec3();

                        CoordinateSystem parentCS = layout.getCoords(parentArcInfo.duplicate());
                        ArcObject parentArc =(ArcObject) parentArcInfo.getObject();
                        Vec3[] parentArcPoints = parentArc.getVertexPositions();
                        double closestSegmentDistance = -1;
                        Vec3 closestSegStart = null;
                        Vec3 closestSegEnd = null;
                        // Picks the parent arc segment whose midpoint lies closest to the tab
                        // centroid. The -1 sentinel stays when the arc has fewer than two
                        // vertices, and then no slot is built.
                        for( int i=1; i<parentArcPoints.length; i++) {
                            Vec3 segStart = new Vec3(parentArcPoints[i-1]);
                            Vec3 segEnd = new Vec3(parentArcPoints[i]);
                            Mat4 parentMat4 = parentCS.fromLocal();
                            parentMat4.transform(segStart);
                            parentMat4.transform(segEnd);
                            Vec3 segCenter = segStart.midPoint(segEnd);

                            double segToTabDist = tabPointsCenter.distance(segCenter);
                            if ( closestSegmentDistance == -1 || segToTabDist < closestSegmentDistance ) {
                                closestSegmentDistance = segToTabDist;
                                closestSegStart = new Vec3(segStart);
                                closestSegEnd = new Vec3(segEnd);
                            }
                        }
                        if ( closestSegmentDistance != -1 ) {
                            // Intersect2.closestPoint gives the foot of the centroid on that
                            // segment, which serves as the local tube axis point for the radial
                            // moves below.
                            closestParentArcPoint = Intersect2.closestPoint(closestSegStart, closestSegEnd,tabPointsCenter);
                            double tabCenterDist = tabPointsCenter.distance(closestParentArcPoint);
                            // The outer target is the tube's outer radius, and the inner target is
                            // that radius minus the wall thickness.
                            double outerTargetDist = parentArc.getTubeDiameter() / 2;
                            double innerTargetDist = parentArc.getTubeDiameter() / 2 - parentArc.getTubeWall();

                            Vector<Vec3> innerTabPoints = new Vector<Vec3>();
                            Vector<Vec3> outerTabPoints = new Vector<Vec3>();
                            // Separate copies are made so that moving the inner outline does not
                            // also move the outer one, since both lists would otherwise share the
                            // same Vec3 objects.
                            for(int i=0; i<tabPoints.size(); i++) {
                                innerTabPoints.addElement(new Vec3(tabPoints.elementAt(i)));
                                outerTabPoints.addElement(new Vec3(tabPoints.elementAt(i)));
                            }
                            outerTabPoints.addAll(midEdge);

                            double innerTargetDelta = tabCenterDist - innerTargetDist;
                            Vec3 innerTranslation = new Vec3(closestParentArcPoint);
                            innerTranslation.subtract(tabPointsCenter);
                            innerTranslation.scale(innerTargetDelta / tabCenterDist);
                            // Each point is moved along the line to its own closest axis point
                            // until its distance equals innerTargetDist. A point 10 from the axis
                            // with an inner radius of 4 has a delta of 6, so it moves 6/10 of the
                            // way toward the axis and ends 4 away. A point that lies exactly on
                            // the axis gives a zero divisor and a non-finite scale.
                            for(int i=0; i<innerTabPoints.size(); i++) {
                                Vec3 p = innerTabPoints.elementAt(i);
                                closestParentArcPoint = Intersect2.closestPoint(closestSegStart, closestSegEnd,p);
                                double pointCenterDist = p.distance(closestParentArcPoint);
                                innerTargetDelta = pointCenterDist - innerTargetDist;
                                innerTranslation = new Vec3(closestParentArcPoint);
                                innerTranslation.subtract(p);
                                innerTranslation.scale(innerTargetDelta / pointCenterDist);
                                p.add(innerTranslation);
                                innerTabPoints.setElementAt(p,i);
                            }

                            closestParentArcPoint = Intersect2.closestPoint(closestSegStart, closestSegEnd,tabPointsCenter);
                            double outerTargetDelta = outerTargetDist - tabCenterDist;
                            Vec3 outerTranslation = new Vec3(closestParentArcPoint);
                            outerTranslation.subtract(tabPointsCenter);
                            outerTranslation.scale(outerTargetDelta / tabCenterDist);
                            // Each point is placed on the outer radius. The delta is outer minus
                            // current distance, and subtracting the axis-ward vector pushes the
                            // point outward. A point 3 from the axis with an outer radius of 5
                            // moves 2 away from the axis. A point beyond 5 has a negative delta
                            // and moves inward.
                            for(int i=0; i<outerTabPoints.size(); i++) {
                                Vec3 p = outerTabPoints.elementAt(i);
                                closestParentArcPoint = Intersect2.closestPoint(closestSegStart, closestSegEnd,p);
                                double pointCenterDist = p.distance(closestParentArcPoint);
                                outerTargetDelta = outerTargetDist - pointCenterDist;
                                outerTranslation = new Vec3(closestParentArcPoint);
                                outerTranslation.subtract(p);
                                outerTranslation.scale(outerTargetDelta / pointCenterDist);
                                p.subtract(outerTranslation);
                                outerTabPoints.setElementAt(p,i);
                            }
                            // Both outlines are passed to VecUtils.stretch with the unit direction
                            // of the chosen parent segment, using 0.02 for the inner outline and
                            // 0.01 for the outer one.
                            VecUtils.stretch(innerTabPoints, 0.02, new Vec3(closestSegStart).minus(closestSegEnd).getNormal());
                            VecUtils.stretch(outerTabPoints, 0.01, new Vec3(closestSegStart).minus(closestSegEnd).getNormal());


                            // These vertices stay in the other arc's local space. They are
                            // converted with intersectCS only after enough hits have been found.
                            Vec3[] intersectArcPoints = compareArc.getVertexPositions();
                            double outerIntersectDist = compareArc.getTubeDiameter() / 2;
                            double innerIntersectDist = compareArc.getTubeDiameter() / 2 - compareArc.getTubeWall();

                            Vector<Vec3> slotPoints = new Vector<Vec3>();
                            // getTubeGeometry is called with true here and with false further
                            // down, and hits from both sets go into the same slotPoints list. Only
                            // Cylinder entries are meshed, at a tolerance of 0.05, and every other
                            // entry is skipped.
                            Vector<ObjectInfo> intersectGeometryOuter = compareArc.getTubeGeometry(oi, true);
                            for(int g=0; g<intersectGeometryOuter.size(); g++) {
                                ObjectInfo intersectGeometry = intersectGeometryOuter.elementAt(g);
                                if (intersectGeometry.getObject() instanceof Cylinder) {
                                    Cylinder cyl = (Cylinder) intersectGeometry.getObject();
                                    TriangleMesh intersectTriangleMesh = cyl.convertToTriangleMesh(0.05);
                                    CoordinateSystem meshCS = layout.getCoords(intersectGeometry.duplicate());
                                    Mat4 meshMat4 = meshCS.fromLocal();
                                    // The mesh vertices are moved into scene space so they match
                                    // the tab outlines, which are already in scene space.
                                    Vec3[] tmVerts = intersectTriangleMesh.getVertexPositions();
                                    for (int v=0; v< tmVerts.length; v++) {
                                        Vec3 currVec = new Vec3(tmVerts[v]);
                                        meshMat4.transform(currVec);
                                        tmVerts[v] = currVec;
                                    }
                                    TriangleMesh.Face[] faces = intersectTriangleMesh.getFaces();
                                    for (int f=0; f< faces.length; f++) {
                                        Vec3 a = new Vec3(tmVerts[faces[f].v1]);
                                        Vec3 b = new Vec3(tmVerts[faces[f].v2]);
                                        Vec3 c = new Vec3(tmVerts[faces[f].v3]);
                                        // Each consecutive pair of outline points forms one
                                        // segment that is tested against the triangle. No segment
                                        // is formed from the last point back to the first.
                                        for(int ln = 1; ln<outerTabPoints.size(); ln++) {
                                            Vec3 outerLn1 = outerTabPoints.elementAt(ln - 1);
                                            Vec3 outerLn2 = outerTabPoints.elementAt(ln);
                                            Vec3 intPoint = getTabSurfaceIntersection(outerLn1, outerLn2, a, b, c, improvedSlots);
                                            // The filter depends on the mode. The classic mode
                                            // rejects null hits and hits with x exactly 0, and the
                                            // improved mode rejects null and non-finite hits.
                                            if (isUsableSlotIntersection(intPoint, improvedSlots)) {
                                                slotPoints.addElement(intPoint);
                                            }
                                        }
                                        for(int ln = 1; ln<innerTabPoints.size(); ln++) {
                                            Vec3 outerLn1 = innerTabPoints.elementAt(ln - 1);
                                            Vec3 outerLn2 = innerTabPoints.elementAt(ln);
                                            Vec3 intPoint = getTabSurfaceIntersection(outerLn1, outerLn2, a, b, c, improvedSlots);
                                            if (isUsableSlotIntersection(intPoint, improvedSlots)) {
                                                slotPoints.addElement(intPoint);
                                            }
                                        }
                                    }
                                }
                            }
                            // This block repeats the outer pass for the geometry set returned with
                            // false, adding its hits to the same list.
                            Vector<ObjectInfo> intersectGeometryInner = compareArc.getTubeGeometry(oi, false);
                            for(int g = 0; g < intersectGeometryInner.size(); g++) {
                                ObjectInfo intersectGeometry = intersectGeometryInner.elementAt(g);
                                if (intersectGeometry.getObject() instanceof Cylinder) {
                                    Cylinder cyl = (Cylinder) intersectGeometry.getObject();
                                    TriangleMesh intersectTriangleMesh = cyl.convertToTriangleMesh(0.05);
                                    CoordinateSystem meshCS = layout.getCoords(intersectGeometry.duplicate());
                                    Mat4 meshMat4 = meshCS.fromLocal();
                                    Vec3[] tmVerts = intersectTriangleMesh.getVertexPositions();
                                    for (int v=0; v< tmVerts.length; v++) {
                                        Vec3 currVec = new Vec3(tmVerts[v]);
                                        meshMat4.transform(currVec);
                                        tmVerts[v] = currVec;
                                    }
                                    TriangleMesh.Face[] faces = intersectTriangleMesh.getFaces();
                                    for (int f=0; f< faces.length; f++) {
                                        Vec3 a = new Vec3(tmVerts[faces[f].v1]);
                                        Vec3 b = new Vec3(tmVerts[faces[f].v2]);
                                        Vec3 c = new Vec3(tmVerts[faces[f].v3]);
                                        for(int ln = 1; ln<outerTabPoints.size(); ln++) {
                                            Vec3 outerLn1 = outerTabPoints.elementAt(ln - 1);
                                            Vec3 outerLn2 = outerTabPoints.elementAt(ln);
                                            Vec3 intPoint = getTabSurfaceIntersection(outerLn1, outerLn2, a, b, c, improvedSlots);
                                            if (isUsableSlotIntersection(intPoint, improvedSlots)) {
                                                slotPoints.addElement(intPoint);
                                            }
                                        }
                                        for(int ln = 1; ln<innerTabPoints.size(); ln++) {
                                            Vec3 outerLn1 = innerTabPoints.elementAt(ln - 1);
                                            Vec3 outerLn2 = innerTabPoints.elementAt(ln);
                                            Vec3 intPoint = getTabSurfaceIntersection(outerLn1, outerLn2, a, b, c, improvedSlots);
                                            if (isUsableSlotIntersection(intPoint, improvedSlots)) {
                                                slotPoints.addElement(intPoint);
                                            }
                                        }
                                    }
                                }
                            }

                            // At least three hits are needed before a loop is attempted. The
                            // improved path then requires four points after it rebuilds the loop.
                            if (slotPoints.size() > 2) {
                                CoordinateSystem intersectCS = layout.getCoords(oi.duplicate());
                                double closestIntersectSegmentDistance = -1;
                                Vec3 closestIntersectSegStart = null;
                                Vec3 closestIntersectSegEnd = null;
                                // Picks the other arc's segment nearest the tab centroid in scene
                                // space, using the same midpoint rule as the parent search.
                                for( int i=1; i<intersectArcPoints.length; i++) {
                                    Vec3 segStart = new Vec3(intersectArcPoints[i-1]);
                                    Vec3 segEnd = new Vec3(intersectArcPoints[i]);
                                    Mat4 intersectMat4 = intersectCS.fromLocal();
                                    intersectMat4.transform(segStart);
                                    intersectMat4.transform(segEnd);
                                    Vec3 segCenter = segStart.midPoint(segEnd);

                                    double segToTabDist = tabPointsCenter.distance(segCenter);
                                    if (closestIntersectSegmentDistance == -1 || segToTabDist < closestIntersectSegmentDistance ) {
                                        closestIntersectSegmentDistance = segToTabDist;
                                        closestIntersectSegStart = new Vec3(segStart);
                                        closestIntersectSegEnd = new Vec3(segEnd);
                                    }
                                }

                                // Each hit is pushed radially to the other tube's outer radius.
                                // The scale is outer over current distance, and the offset grows
                                // by scale-1. A hit 4 from the axis with a radius of 5 gets a
                                // scale of 1.25 and moves a further 0.25 of its offset. The Vec3
                                // objects in slotPoints are changed in place.
                                for (int i=0; i<slotPoints.size(); i++) {
                                    Vec3 point = slotPoints.elementAt(i);
                                    Vec3 closestIntersectArcPoint = Intersect2.closestPoint(closestIntersectSegStart, closestIntersectSegEnd, point);
                                    double pointToOuterFaceDist = closestIntersectArcPoint.distance(point);
                                    double scale = outerIntersectDist / pointToOuterFaceDist;
                                    Vec3 projectNormal = new Vec3(point);
                                    projectNormal.subtract(closestIntersectArcPoint);
                                    projectNormal.scale(scale - 1);
                                    point.add(projectNormal);
                                }
                                // Both rebuilt outlines are computed first. The curved one is used
                                // unless it has fewer than four points, in which case the
                                // rectangular one is used. If that one is also too small, continue
                                // moves on to the next scene object without making a slot.
                                if (improvedSlots) {
                                    Vector<Vec3> repairedSlotPoints = buildRectangularSurfaceSlot(slotPoints,
                                            closestIntersectSegStart, closestIntersectSegEnd, outerIntersectDist);
                                    slotPoints = buildCurvedTabSurfaceSlot(slotPoints, closestIntersectSegStart,
                                            closestIntersectSegEnd, outerIntersectDist);
                                    if (slotPoints.size() < 4) {
                                        slotPoints = repairedSlotPoints;
                                    }
                                    if (slotPoints.size() < 4) {
                                        continue;
                                    }
                                } else {
                                    slotPoints = VecUtils.orderPointCloudForContinousPerimeter(slotPoints);
                                }
                                // The loop's bounds, enlarged by expandPercentage(1.05), decide
                                // which existing notch child overlaps this slot.
                                BoundingBox tabBB = VecUtils.getPointsBounds(slotPoints);
                                tabBB.expandPercentage(1.05);

                                ObjectInfo replaceNotch = null;
                                // Only Curve children tagged NOTCH_FEATURE are candidates. When
                                // several overlap, the last one in child order is replaced.
                                ObjectInfo[] children = oi.getChildren();
                                for(int c=0; c<children.length; c++) {
                                    ObjectInfo childOI = children[c];
                                    Object obj = childOI.getObject();
                                    if (obj instanceof Curve && childOI.getType() == ObjectType.NOTCH_FEATURE) {
                                        BoundingBox compareBounds = childOI.getTranslatedBounds();
                                        BoundingBox newBounds = tabBB;
                                        if ( compareBounds.intersects(newBounds) ) {
                                            replaceNotch = childOI;
                                        }
                                    }
                                }
                                // The slot is written as a closed ToolPath under the other arc,
                                // using id 0, tool 0 and the " Slot" name suffix. Each arc that
                                // yields a slot overwrites slotInfo.
                                slotInfo = addToolPathFromPoints(slotPoints, oi, 0, true, replaceNotch, " Slot", 0, undo);
                            }
                        }
                    }
                }
            }
            // The view and tree are refreshed once, after every scene object has been scanned.
            if ( window != null ) {
                window.updateImage();
                window.updateTree();
            }
        }
        return slotInfo;
    }

    /**
     * Rebuilds the hits as a loop on the tube surface. The frame is the unit axis, a radial
     * direction from the axis to the hit centroid, and tangent = axis × radial. The points are
     * projected to the radius, sorted by angle in the tangent/axis plane, and cleaned up. An empty
     * result comes back for a null or zero-length axis, a radius ≤ 0, fewer than four distinct
     * points, or no usable radial direction.
     */
    private Vector<Vec3> buildCurvedTabSurfaceSlot(Vector<Vec3> points, Vec3 axisStart, Vec3 axisEnd, double surfaceRadius) {
        Vector<Vec3> result = new Vector<Vec3>();
        if (axisStart == null || axisEnd == null || surfaceRadius <= 0) return result;

        Vec3 axis = axisEnd.minus(axisStart);
        if (axis.length() < 0.0000001) return result;
        axis.normalize();

        // The merge distance is 0.1% of the radius, with a floor of 1e-6. A radius of 5 gives
        // 0.005.
        Vector<Vec3> uniquePoints = collectUniqueSlotPoints(points, Math.max(surfaceRadius * 0.001, 0.000001));
        if (uniquePoints.size() < 4) return result;

        Vec3 center = getPointCenter(uniquePoints);
        Vec3 axisCenter = Intersect2.closestPoint(axisStart, axisEnd, center);
        Vec3 radial = center.minus(axisCenter);
        // If the centroid lies on the axis, the first point that lies off the axis supplies the
        // radial direction instead.
        if (radial.length() < 0.0000001) radial = findRadialDirection(uniquePoints, axisStart, axisEnd);
        if (radial.length() < 0.0000001) return result;
        radial.normalize();

        Vec3 tangent = axis.cross(radial);
        if (tangent.length() < 0.0000001) return result;
        tangent.normalize();

        Vector<Vec3> projectedPoints = new Vector<Vec3>();
        for(int i=0; i<uniquePoints.size(); i++) {
            projectedPoints.addElement(projectToTubeSurface(uniquePoints.elementAt(i), axisStart, axisEnd, surfaceRadius, radial));
        }
        // The centroid is recomputed from the projected points so that angles are measured around
        // the loop as it sits on the surface.
        center = getPointCenter(projectedPoints);

        Vector<Double> angles = new Vector<Double>();
        for(int i=0; i<projectedPoints.size(); i++) {
            Vec3 delta = projectedPoints.elementAt(i).minus(center);
            // atan2(axis part, tangent part) falls in -π..π. Inserting each point in ascending
            // angle order walks the points once around the centroid.
            double angle = Math.atan2(delta.dot(axis), delta.dot(tangent));
            insertSlotPointByAngle(result, angles, projectedPoints.elementAt(i), angle);
        }

        double tolerance = Math.max(surfaceRadius * 0.001, 0.000001);
        result = removeAdjacentDuplicateSlotPoints(result, tolerance);
        // A point counts as an inside corner when it is more than 0.5% of the radius closer in
        // than a neighbour, with the merge tolerance as the minimum.
        return removeInsideCornerPairs(result, center, axis, tangent, Math.max(surfaceRadius * 0.005, tolerance));
    }

    /**
     * Keeps points and angles parallel and sorted by ascending angle. The comparison is strict, so
     * a new point with the same angle as an existing one goes after it. The scan is linear, so
     * building n points costs O(n²).
     */
    private void insertSlotPointByAngle(Vector<Vec3> points, Vector<Double> angles, Vec3 point, double angle) {
        int insertIndex = angles.size();
        for(int i=0; i<angles.size(); i++) {
            if (angle < angles.elementAt(i).doubleValue()) {
                insertIndex = i;
                break;
            }
        }
        points.insertElementAt(point, insertIndex);
        angles.insertElementAt(Double.valueOf(angle), insertIndex);
    }

    /**
     * Only consecutive points within tolerance are merged, keeping the first of each run. The list
     * is then treated as closed, so a last point within tolerance of the first is dropped as well.
     * Points that are close but not adjacent are kept.
     */
    private Vector<Vec3> removeAdjacentDuplicateSlotPoints(Vector<Vec3> points, double tolerance) {
        Vector<Vec3> result = new Vector<Vec3>();
        for(int i=0; i<points.size(); i++) {
            Vec3 point = points.elementAt(i);
            if (result.size() == 0 || point.distance(result.elementAt(result.size() - 1)) > tolerance) {
                result.addElement(point);
            }
        }
        if (result.size() > 1 && result.elementAt(0).distance(result.elementAt(result.size() - 1)) <= tolerance) {
            result.removeElementAt(result.size() - 1);
        }
        return result;
    }

    /**
     * Removes one point per pass when a neighbour lies within 12° of it, seen from the centre, and
     * the point is closer in than that neighbour by more than the tolerance. After each removal
     * the scan restarts from index 0. Neighbours wrap around the ends of the list. The loop ends
     * when a pass removes nothing or only four points remain.
     */
    private Vector<Vec3> removeInsideCornerPairs(Vector<Vec3> points, Vec3 center, Vec3 axis, Vec3 tangent, double tolerance) {
        Vector<Vec3> result = new Vector<Vec3>();
        for(int i=0; i<points.size(); i++) result.addElement(points.elementAt(i));

        boolean changed = true;
        double angleTolerance = Math.toRadians(12.0);
        while(changed && result.size() > 4) {
            changed = false;
            for(int i=0; i<result.size() && !changed; i++) {
                Vec3 curr = result.elementAt(i);
                Vec3 prev = result.elementAt((i - 1 + result.size()) % result.size());
                Vec3 next = result.elementAt((i + 1) % result.size());
                double currAngle = getSlotLocalAngle(curr, center, axis, tangent);
                double currRadius = getSlotLocalRadius(curr, center, axis, tangent);
                double prevAngle = getSlotLocalAngle(prev, center, axis, tangent);
                double nextAngle = getSlotLocalAngle(next, center, axis, tangent);
                double prevRadius = getSlotLocalRadius(prev, center, axis, tangent);
                double nextRadius = getSlotLocalRadius(next, center, axis, tangent);
                // With a tolerance of 0.025, a current point at 0.10 rad and radius 2 next to a
                // previous point at 0.05 rad and radius 3 gives 0.05 < 0.209 and 2.025 < 3, so the
                // current point is removed.
                boolean insidePrev = angularDistance(currAngle, prevAngle) < angleTolerance && currRadius + tolerance < prevRadius;
                boolean insideNext = angularDistance(currAngle, nextAngle) < angleTolerance && currRadius + tolerance < nextRadius;
                if (insidePrev || insideNext) {
                    result.removeElementAt(i);
                    changed = true;
                }
            }
        }
        return result;
    }

    /**
     * Uses the same atan2(axis, tangent) convention as the sort in buildCurvedTabSurfaceSlot, so
     * angles from both places can be compared.
     */
    private double getSlotLocalAngle(Vec3 point, Vec3 center, Vec3 axis, Vec3 tangent) {
        Vec3 delta = point.minus(center);
        return Math.atan2(delta.dot(axis), delta.dot(tangent));
    }

    /**
     * This is the distance from the centre within the tangent/axis plane, with the radial
     * component of the offset left out.
     */
    private double getSlotLocalRadius(Vec3 point, Vec3 center, Vec3 axis, Vec3 tangent) {
        Vec3 delta = point.minus(center);
        double axisDistance = delta.dot(axis);
        double tangentDistance = delta.dot(tangent);
        return Math.sqrt(axisDistance * axisDistance + tangentDistance * tangentDistance);
    }

    /**
     * Returns the smaller angle between a and b, in 0..π. For 3.0 and -3.0 the raw difference of
     * 6.0 is greater than π, so the result is 2π-6.0 ≈ 0.283.
     */
    private double angularDistance(double a, double b) {
        double diff = Math.abs(a - b);
        while(diff > 2 * Math.PI) diff -= 2 * Math.PI;
        if (diff > Math.PI) diff = 2 * Math.PI - diff;
        return diff;
    }

    /**
     * The flag chooses between the two Intersect2 routines, and both take the same segment and
     * triangle arguments.
     */
    private Vec3 getTabSurfaceIntersection(Vec3 start, Vec3 end, Vec3 a, Vec3 b, Vec3 c, boolean improvedSlots) {
        if (improvedSlots) return Intersect2.getIntersection2(start, end, a, b, c);
        return Intersect2.getIntersection(start, end, a, b, c);
    }

    /**
     * The classic mode treats an x of exactly 0 as no hit, so a real hit lying on the x = 0 plane
     * is also discarded.
     */
    private boolean isUsableSlotIntersection(Vec3 point, boolean improvedSlots) {
        if (point == null) return false;
        if (improvedSlots) return isFinite(point);
        return point.x != 0;
    }

    /**
     * Null counts as not finite, so collectUniqueSlotPoints skips null entries along with NaN and
     * infinite ones.
     */
    private boolean isFinite(Vec3 point) {
        return point != null && !Double.isNaN(point.x) && !Double.isInfinite(point.x)
                && !Double.isNaN(point.y) && !Double.isInfinite(point.y)
                && !Double.isNaN(point.z) && !Double.isInfinite(point.z);
    }

    /**
     * Builds a rectangle on the tube surface from the bounds of the distinct points, measured
     * along the axis and the tangent from their centroid. This needs three distinct points and
     * non-degenerate spans. The four edges run from (min,min) to (max,min) to (max,max) to
     * (min,max) and back to (min,min). Each edge is subdivided, and every sample is projected to
     * the radius.
     */
    private Vector<Vec3> buildRectangularSurfaceSlot(Vector<Vec3> points, Vec3 axisStart, Vec3 axisEnd, double surfaceRadius) {
        Vector<Vec3> result = new Vector<Vec3>();
        if (axisStart == null || axisEnd == null || surfaceRadius <= 0) return result;

        Vec3 axis = axisEnd.minus(axisStart);
        if (axis.length() < 0.0000001) return result;
        axis.normalize();

        Vector<Vec3> uniquePoints = collectUniqueSlotPoints(points, Math.max(surfaceRadius * 0.001, 0.000001));
        if (uniquePoints.size() < 3) return result;

        Vec3 center = getPointCenter(uniquePoints);
        Vec3 axisCenter = Intersect2.closestPoint(axisStart, axisEnd, center);
        Vec3 radial = center.minus(axisCenter);
        if (radial.length() < 0.0000001) radial = findRadialDirection(uniquePoints, axisStart, axisEnd);
        if (radial.length() < 0.0000001) return result;
        radial.normalize();

        Vec3 tangent = axis.cross(radial);
        if (tangent.length() < 0.0000001) return result;
        tangent.normalize();

        double minAxis = Double.POSITIVE_INFINITY;
        double maxAxis = Double.NEGATIVE_INFINITY;
        double minTangent = Double.POSITIVE_INFINITY;
        double maxTangent = Double.NEGATIVE_INFINITY;
        for(int i=0; i<uniquePoints.size(); i++) {
            Vec3 delta = uniquePoints.elementAt(i).minus(center);
            double axisDistance = delta.dot(axis);
            double tangentDistance = delta.dot(tangent);
            minAxis = Math.min(minAxis, axisDistance);
            maxAxis = Math.max(maxAxis, axisDistance);
            minTangent = Math.min(minTangent, tangentDistance);
            maxTangent = Math.max(maxTangent, tangentDistance);
        }

        // A span under 0.1% of the radius, with a floor of 1e-6, in either direction means the
        // hits are collinear or repeated, so the result is returned empty.
        double minSpan = Math.max(surfaceRadius * 0.001, 0.000001);
        if (maxAxis - minAxis < minSpan || maxTangent - minTangent < minSpan) return result;

        // Axis edges run along the tube, and tangent edges wrap around it. Tangent edges get the
        // curved flag, which gives them at least four samples.
        int axisSteps = getSurfaceSlotEdgeSteps(maxAxis - minAxis, surfaceRadius, false);
        int tangentSteps = getSurfaceSlotEdgeSteps(maxTangent - minTangent, surfaceRadius, true);

        // Only the first edge includes its start point. Each later edge skips its first point,
        // which is the previous edge's last point.
        addProjectedSurfaceEdge(result, center, axis, tangent, axisStart, axisEnd, surfaceRadius,
                minAxis, minTangent, maxAxis, minTangent, axisSteps, true, radial);
        addProjectedSurfaceEdge(result, center, axis, tangent, axisStart, axisEnd, surfaceRadius,
                maxAxis, minTangent, maxAxis, maxTangent, tangentSteps, false, radial);
        addProjectedSurfaceEdge(result, center, axis, tangent, axisStart, axisEnd, surfaceRadius,
                maxAxis, maxTangent, minAxis, maxTangent, axisSteps, false, radial);
        addProjectedSurfaceEdge(result, center, axis, tangent, axisStart, axisEnd, surfaceRadius,
                minAxis, maxTangent, minAxis, minTangent, tangentSteps, false, radial);

        return result;
    }

    /**
     * Keeps the first of any points within tolerance of one already kept, and compares each point
     * against all kept points, so the cost is O(n²). The kept points are new Vec3 copies, so later
     * changes do not touch the caller's list.
     */
    private Vector<Vec3> collectUniqueSlotPoints(Vector<Vec3> points, double tolerance) {
        Vector<Vec3> uniquePoints = new Vector<Vec3>();
        for(int i=0; i<points.size(); i++) {
            Vec3 point = points.elementAt(i);
            if (!isFinite(point)) continue;
            boolean duplicate = false;
            for(int j=0; j<uniquePoints.size() && !duplicate; j++) {
                if (point.distance(uniquePoints.elementAt(j)) <= tolerance) duplicate = true;
            }
            if (!duplicate) uniquePoints.addElement(new Vec3(point));
        }
        return uniquePoints;
    }

    /**
     * An empty list gives the zero vector, and the division is skipped so there is no division by
     * zero.
     */
    private Vec3 getPointCenter(Vector<Vec3> points) {
        Vec3 center = new Vec3();
        for(int i=0; i<points.size(); i++) center.add(points.elementAt(i));
        if (points.size() > 0) center.divideBy(points.size());
        return center;
    }

    /**
     * Returns the offset of the first point that lies more than 1e-7 off the axis, or the zero
     * vector when every point is on it. Callers test the length before normalizing.
     */
    private Vec3 findRadialDirection(Vector<Vec3> points, Vec3 axisStart, Vec3 axisEnd) {
        for(int i=0; i<points.size(); i++) {
            Vec3 axisPoint = Intersect2.closestPoint(axisStart, axisEnd, points.elementAt(i));
            Vec3 radial = points.elementAt(i).minus(axisPoint);
            if (radial.length() > 0.0000001) return radial;
        }
        return new Vec3();
    }

    /**
     * The target step length is 12% of the radius, with a floor of 0.002. For a radius of 5 the
     * step is 0.6, so a span of 2 needs ceil(3.33) = 4 steps, and a span of 20 would need 34 but
     * is capped at 24. The step count is at least 1, or at least 4 for curved edges.
     */
    private int getSurfaceSlotEdgeSteps(double span, double surfaceRadius, boolean curvedEdge) {
        double targetStep = Math.max(surfaceRadius * 0.12, 0.002);
        int steps = (int) Math.ceil(Math.abs(span) / targetStep);
        steps = Math.max(steps, 1);
        if (curvedEdge) steps = Math.max(steps, 4);
        return Math.min(steps, 24);
    }

    /**
     * Interpolates linearly from A to B in axis/tangent offsets around the centre, then projects
     * each sample onto the tube. This adds steps+1 points when includeStart is true and steps
     * points otherwise.
     */
    private void addProjectedSurfaceEdge(Vector<Vec3> result, Vec3 center, Vec3 axis, Vec3 tangent,
                                         Vec3 axisStart, Vec3 axisEnd, double surfaceRadius,
                                         double axisDistanceA, double tangentDistanceA,
                                         double axisDistanceB, double tangentDistanceB,
                                         int steps, boolean includeStart, Vec3 fallbackRadial) {
        // t runs from 0 or 1/steps up to exactly 1, so the end point B is always added.
        int start = includeStart ? 0 : 1;
        for(int i=start; i<=steps; i++) {
            double t = (double) i / (double) steps;
            double axisDistance = axisDistanceA + (axisDistanceB - axisDistanceA) * t;
            double tangentDistance = tangentDistanceA + (tangentDistanceB - tangentDistanceA) * t;
            Vec3 point = center.plus(axis.times(axisDistance));
            point.add(tangent.times(tangentDistance));
            result.addElement(projectToTubeSurface(point, axisStart, axisEnd, surfaceRadius, fallbackRadial));
        }
    }

    /**
     * Moves the point along its radial line from the nearest axis point until it sits at
     * surfaceRadius. A point on the axis uses the fallback direction instead. If that is also zero
     * length, an unchanged copy of the point is returned.
     */
    private Vec3 projectToTubeSurface(Vec3 point, Vec3 axisStart, Vec3 axisEnd, double surfaceRadius, Vec3 fallbackRadial) {
        Vec3 axisPoint = Intersect2.closestPoint(axisStart, axisEnd, point);
        Vec3 radial = point.minus(axisPoint);
        if (radial.length() < 0.0000001) radial = new Vec3(fallbackRadial);
        if (radial.length() < 0.0000001) return new Vec3(point);
        radial.normalize();
        return axisPoint.plus(radial.times(surfaceRadius));
    }

    /**
     * Older route that takes a list of Integer vertex indices and turns them into selection
     * distances. For every enabled ArcObject other than the parent that a selected vertex touches,
     * it builds a box around the tab and hands that box with the touched segment to boolenOp.
     * Nothing is returned, and slots are added as a side effect.
     */
    public void generateSlots(ADSWindow window, ObjectInfo objInfo, Vector tabPointIndex, UndoRecord undo) {
        System.out.println("DEPRICATED: TabSlots.generateSlots() ");
        this.window = window;
        this.theWindow = window;
        // Both window fields are replaced with the window argument, so later calls on this
        // instance, including boolenOp, use this window.
        scene = window.getScene();
        LayoutModeling layout = new LayoutModeling();
        CoordinateSystem cs = layout.getCoords(objInfo.duplicate());
        Mesh mesh = (Mesh) objInfo.getObject();
        Vec3[] vert = mesh.getVertexPositions();
        for(int i=0; i<vert.length; i++) {
            Vec3 point = new Vec3(vert[i]);
            Mat4 mat4 = cs.fromLocal();
            mat4.transform(point);
        }
        int[] selectDist = new int[vert.length];
        // -1 marks an unselected vertex, and the loop below sets 0 or 1.
        for(int i=0; i<vert.length; i++) selectDist[i] = -1;
        // selected tab points get 0, their direct neighbours 1
        for(int i=0; i<vert.length; i++) {
            boolean contains = false;
            for(int j=0; j<tabPointIndex.size(); j++) {
                // Each entry must be an Integer, otherwise the cast throws. Scanning the whole
                // list for every vertex costs vertices × indices comparisons.
                int val = (Integer) tabPointIndex.elementAt(j);
                if (val == i) contains = true;
            }
            if ( contains ) {
                selectDist[i] = 0;
                // Only an unset neighbour is marked 1. A neighbour that is listed itself still
                // becomes 0 when its own turn comes, because the 0 is written unconditionally.
                if ( i < vert.length - 1 && selectDist[i + 1] == -1 ) selectDist[i + 1] = 1;
                if ( i > 0 && selectDist[i - 1] == -1 ) selectDist[i - 1] = 1;
            }
        }
        if ( scene != null ) {
            Vector sceneObjects = scene.getObjects();
            for(int sceneIndex = 0; sceneIndex < sceneObjects.size(); sceneIndex++){
                ObjectInfo oi = (ObjectInfo) sceneObjects.elementAt(sceneIndex);
                Object co = oi.getObject();
                boolean enabled = layout.isObjectEnabled(oi);
                if ( enabled && (co instanceof ArcObject) && objInfo.getParent() != oi) {
                    ArcObject compareArc = (ArcObject) co;
                    Vector<Vec3> tabPoints = new Vector<Vec3>();
                    Vector<ObjectInfo> compareCyls = compareArc.getTubeGeometry(oi);
                    Vector<Vec3> adjacentSelection = new Vector<Vec3>();
                    boolean selectionInBounds = false;
                    ObjectInfo intersectingOI = null;
                    for(int j=0; j< selectDist.length; j++) {
                        if ( selectDist[j] == 0 ) {
                            Vec3 point = new Vec3(vert[j]);
                            Mat4 mat4 = cs.fromLocal();
                            mat4.transform(point);
                            for(int cyl=0; cyl< compareCyls.size(); cyl++) {
                                ObjectInfo compareSegmentOI = compareCyls.elementAt(cyl);
                                BoundingBox compareBounds = compareSegmentOI.getTranslatedBounds();
                                // Unlike generateSlotInternal, the segment bounds are used here
                                // without the radius margin.
                                if ( compareBounds.contains(point) ) {
                                    selectionInBounds = true;
                                    intersectingOI = compareSegmentOI;
                                }
                            }
                        }
                        if ( selectDist[j] == 0 || selectDist[j] == 1 ) {
                            Vec3 point = new Vec3(vert[j]);
                            Mat4 mat4 = cs.fromLocal();
                            mat4.transform(point);
                            tabPoints.addElement(point);
                            if (selectDist[j] == 1) adjacentSelection.addElement(point);
                        }
                    }
                    if (selectionInBounds && intersectingOI != null) {
                        // The min fields start at 9 and the max fields at -9. Each tab point can
                        // only lower a min or raise a max.
                        BoundingBox tabBB = new BoundingBox(9, -9, 9, -9, 9, -9);
                        tabBB.minx = 9;
                        tabBB.maxx = -9;
                        tabBB.miny = 9;
                        tabBB.maxy = -9;
                        tabBB.minz = 9;
                        tabBB.maxz = -9;
                        for(int tabP=0; tabP<tabPoints.size(); tabP++) {
                            Vec3 tabVec = tabPoints.elementAt(tabP);
                            if ( tabVec.x < tabBB.minx ) tabBB.minx = tabVec.x;
                            if ( tabVec.x > tabBB.maxx ) tabBB.maxx = tabVec.x;
                            if ( tabVec.y < tabBB.miny ) tabBB.miny = tabVec.y;
                            if ( tabVec.y > tabBB.maxy ) tabBB.maxy = tabVec.y;
                            if ( tabVec.z < tabBB.minz ) tabBB.minz = tabVec.z;
                            if ( tabVec.z > tabBB.maxz ) tabBB.maxz = tabVec.z;
                        }
                        // The box is enlarged by 7% in each dimension and placed with its origin
                        // at the centre of the tab bounds.
                        double cubeScaleFactor = 1.07;
                        Cube tabCube = new Cube((tabBB.maxx - tabBB.minx) * cubeScaleFactor,
                                (tabBB.maxy - tabBB.miny) * cubeScaleFactor,
                                (tabBB.maxz - tabBB.minz) * cubeScaleFactor);
                        CoordinateSystem tabCubeCS = new CoordinateSystem();
                        Vec3 centre = tabBB.getCenter();
                        tabCubeCS.setOrigin(centre);
                        ObjectInfo tabCubeOI = new ObjectInfo(tabCube, tabCubeCS, "Tab Cube DEBUG");

                        Vec3 adjacentOrigin = null;
                        // The midpoint of the first two neighbour points, in list order, is where
                        // the tab continues beyond the selection.
                        if ( adjacentSelection.size() >= 2 ) {
                            Vec3 aVec1 = adjacentSelection.elementAt(0);
                            Vec3 aVec2 = adjacentSelection.elementAt(1);
                            adjacentOrigin = new Vec3((aVec1.x + aVec2.x) / 2, (aVec1.y + aVec2.y) / 2,
                                    (aVec1.z + aVec2.z) / 2);
                        }
                        if ( adjacentOrigin != null ) {
                            // grow the tab cube towards the neighbouring points
                            adjacentOrigin.distance(centre);
                            // Each extension is the absolute difference per axis between that
                            // midpoint and the box centre. The box grows by that amount and its
                            // origin moves halfway. With the centre at x = 0 and the midpoint at x
                            // = 2, the width grows by 2 and the origin moves to x = 1.
                            double extendX = Math.max(adjacentOrigin.x, centre.x) - Math.min(adjacentOrigin.x, centre.x);
                            double extendY = Math.max(adjacentOrigin.y, centre.y) - Math.min(adjacentOrigin.y, centre.y);
                            double extendZ = Math.max(adjacentOrigin.z, centre.z) - Math.min(adjacentOrigin.z, centre.z);
                            Cube extendTabCube = new Cube((tabBB.maxx - tabBB.minx) * cubeScaleFactor,
                                    (tabBB.maxy - tabBB.miny) * cubeScaleFactor,
                                    (tabBB.maxz - tabBB.minz) * cubeScaleFactor);
                            CoordinateSystem extendedTabCubeCS = new CoordinateSystem();
                            extendedTabCubeCS.setOrigin(adjacentOrigin);
                            new ObjectInfo(extendTabCube, extendedTabCubeCS, "Tab Cube EXTENDED");
                            BoundingBox b = tabCube.getBounds();
                            tabCube.setSize(b.maxx - b.minx + extendX, b.maxy - b.miny + extendY,
                                    b.maxz - b.minz + extendZ);
                            Vec3 newTabCentre = new Vec3((centre.x + adjacentOrigin.x) / 2,
                                    (centre.y + adjacentOrigin.y) / 2, (centre.z + adjacentOrigin.z) / 2);
                            tabCubeCS.setOrigin(newTabCentre);
                        }

                        // Here any Curve child counts, with no type check. The last one whose
                        // bounds meet the box is replaced.
                        ObjectInfo replaceNotch = null;
                        ObjectInfo[] children = oi.getChildren();
                        for(int c=0; c<children.length; c++) {
                            ObjectInfo childOI = children[c];
                            Object obj = childOI.getObject();
                            if (obj instanceof Curve) {
                                BoundingBox compareBounds = childOI.getTranslatedBounds();
                                // tabCubeOI shares tabCubeCS, so the bounds reflect the origin
                                // that was moved for the neighbour extension.
                                BoundingBox newBounds = tabCubeOI.getTranslatedBounds();
                                if ( compareBounds.intersects(newBounds) ) {
                                    replaceNotch = childOI;
                                }
                            }
                        }
                        // The touched cylinder segment and the tab box are combined, and the
                        // resulting edge loops become paths under the other arc.
                        boolenOp(intersectingOI, tabCubeOI, oi, replaceNotch, undo);
                    }
                }
            }
            if ( window != null ) {
                window.updateImage();
                window.updateTree();
            }
        }
    }

    /**
     * Combines two objects with CSGModeller, keeps short result edges that do not share a vertex
     * position with either input, and chains them into loops. Loops with more than three points,
     * and with some point inside each object's bounds, become closed ToolPaths under parent. The
     * surface error preference sets the tessellation of both inputs.
     */
    public void boolenOp(ObjectInfo a, ObjectInfo b, ObjectInfo parent, ObjectInfo replaceNotch, UndoRecord undo) {
        ObjectInfo slotInfo = null;
        double tol = BrineTro.getPreferences().getInteractiveSurfaceError();
        Scene scene = theWindow.getScene();
        Texture texture = scene.getDefaultTexture();
        TriangleMesh mesh1 = a.getObject().convertToTriangleMesh(tol);
        TriangleMesh mesh2 = b.getObject().convertToTriangleMesh(tol);
        CSGModeller modeller = new CSGModeller(mesh1, mesh2, a.getCoords(), b.getCoords());
        // Operation code 2 is passed as is to CSGModeller.getMesh.
        int operation = 2;
        TriangleMesh trimesh = modeller.getMesh(operation, texture);
        trimesh.setTexture(texture, texture.getDefaultMapping(trimesh));
        // This coordinate system sits at the origin. It is used to wrap the result mesh for the
        // bounds query below.
        CoordinateSystem coords =new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy());
        ObjectInfo boolOI = new ObjectInfo(trimesh, coords, "Intersection");

        TriangleMesh.Edge[] objectEdges = trimesh.getEdges();
        MeshVertex[] objectVerts = trimesh.getVertices();
        Vector<EdgeStruct> shortEdges = new Vector<EdgeStruct>();
        int y=0;
        int n=0;
        BoundingBox bounds = boolOI.getTranslatedBounds();
        new Vec3(bounds.maxx - bounds.minx, bounds.maxy - bounds.miny, bounds.maxz - bounds.minz);
        double objectHeight = bounds.maxy - bounds.miny;
        double objectWidth = bounds.maxx - bounds.minx;
        double objectDepth = bounds.maxz - bounds.minz;
        Math.max(Math.max(objectHeight, objectWidth), objectDepth);
        double minEdgeDistance = 9999999;
        double maxEdgeDistance = 0;
        //  Get smallest and largest edge lengths
        for(int j=0; j<objectEdges.length; j++) {
            TriangleMesh.Edge objectEdge = objectEdges[j];
            Vec3 vec1 = new Vec3(objectVerts[objectEdge.v1].r);
            Vec3 vec2 = new Vec3(objectVerts[objectEdge.v2].r);
            EdgeStruct edgeStruct = new EdgeStruct(1, vec1, vec2);
            double distance = edgeStruct.vec1.distance(edgeStruct.vec2);
            if (distance < minEdgeDistance) minEdgeDistance = distance;
            if (distance > maxEdgeDistance) maxEdgeDistance = distance;
        }
        // keep short edges that don't touch the vertices of either source mesh
        for(int j=0; j<objectEdges.length; j++) {
            TriangleMesh.Edge objectEdge = objectEdges[j];
            Vec3 vec1 = new Vec3(objectVerts[objectEdge.v1].r);
            Vec3 vec2 = new Vec3(objectVerts[objectEdge.v2].r);
            EdgeStruct edgeStruct = new EdgeStruct(1, vec1, vec2);
            double distance = edgeStruct.vec1.distance(edgeStruct.vec2);
            // An edge is short when it is under 40% of the longest edge. With a longest edge of
            // 10, that means under 4.
            if ( distance < maxEdgeDistance / 2.5) {
                // Any edge whose endpoint exactly equals a transformed vertex of either input is
                // dropped, which leaves edges whose endpoints are new vertices of the result.
                if (edgeNotOnGeometryVerts(edgeStruct, mesh1, mesh2, a, b) ) {
                    shortEdges.addElement(edgeStruct);
                }
                y++;
            } else {
                n++;
            }
        }
        // getNextPoint picks an unused endpoint as a start point, and followConnectedPoint walks
        // from it into pointChain. The start point itself is neither appended nor marked used, so
        // the same start can come back. The loop ends when a start repeats, no unused endpoint
        // remains, or the counter passes the number of edges.
        Vector<Vec3> pointChain = new Vector<Vec3>();
        Vector<Vec3> usedPoints = new Vector<Vec3>();
        int count = 0;
        boolean allPointsUsed = false;
        Vec3 previousStartVec = null;
        Vec3 startVec = getNextPoint(shortEdges, pointChain, usedPoints);
        while ( startVec != null ) {
            followConnectedPoint(shortEdges, startVec, pointChain, usedPoints);
            if ( previousStartVec != null && previousStartVec.equals(startVec) ) {
                startVec = null;
                break;
            }
            // Only chains of four or more points are tested and cleared, and count is passed as
            // the id in the curve name.
            if ( pointChain.size() > 3) {
                if ( onePointInBothBounds(pointChain, a, b) ) {
                    slotInfo = addToolPathFromPoints(pointChain, parent, count, true, replaceNotch, 0, undo);
                }
                pointChain.clear();
            }
            previousStartVec = startVec;
            startVec = getNextPoint(shortEdges, pointChain, usedPoints);
            if ( count > shortEdges.size() ) startVec = null;
            count++;
        }
    }

    /**
     * Scans every edge and returns the last endpoint not yet in usedPoints. Within an edge, vec2
     * wins over vec1. It returns null once every endpoint is used. pointChain is not read.
     */
    public Vec3 getNextPoint(Vector<EdgeStruct> shortEdges, Vector<Vec3> pointChain, Vector<Vec3> usedPoints) {
        Vec3 point = null;
        for(int j=0; j<shortEdges.size(); j++) {
            EdgeStruct edge = shortEdges.elementAt(j);
            Vec3 e1 = edge.vec1;
            Vec3 e2 = edge.vec2;
            boolean aFound = false;
            boolean bFound = false;
            for(int i=0; i<usedPoints.size(); i++) {
                Vec3 p = usedPoints.elementAt(i);
                if ( p.equals(e1) ) aFound = true;
                if ( p.equals(e2) ) bFound = true;
            }
            if (!aFound) point = e1;
            if (!bFound) point = e2;
        }
        return point;
    }

    /**
     * Greedy walk that, at each point, follows the connected edge whose other end is nearest and
     * unused. It appends that end to both lists and recurses from it. The walk stops at a point
     * with no unused neighbour, and the recursion depth equals the number of points added.
     */
    public void followConnectedPoint(Vector<EdgeStruct> shortEdges, Vec3 referenceVec, Vector<Vec3> pointChain, Vector<Vec3> usedPoints) {
        Vector connectedEdgeIndexs = getConnectedEdgeIndexesFromPoint(shortEdges, referenceVec);
        double shortedDistance = 99999;
        Vec3 shortestConnectedPoint = null;
        for(int i=0; i<connectedEdgeIndexs.size(); i++) {
            int connectedEdgeIndex = (Integer) connectedEdgeIndexs.elementAt(i);
            // Indices come from getConnectedEdgeIndexesFromPoint, and each connected edge is
            // checked to see which of its ends matches the reference point.
            if ( connectedEdgeIndex != -1 ) {
                EdgeStruct connectedEdgeStruct = shortEdges.elementAt(connectedEdgeIndex);
                if ( referenceVec.equals(connectedEdgeStruct.vec1) ) {
                    double distance = referenceVec.distance(connectedEdgeStruct.vec2);
                    if (distance < shortedDistance && contains(usedPoints, connectedEdgeStruct.vec2)==false) {
                        shortedDistance = distance;
                        shortestConnectedPoint = connectedEdgeStruct.vec2;
                    }
                } else if ( referenceVec.equals(connectedEdgeStruct.vec2) ) {
                    double distance = referenceVec.distance(connectedEdgeStruct.vec1);
                    if (distance < shortedDistance && contains(usedPoints, connectedEdgeStruct.vec1)==false) {
                        shortedDistance = distance;
                        shortestConnectedPoint = connectedEdgeStruct.vec1;
                    }
                }
            }
        }
        if ( shortestConnectedPoint != null ) {
            pointChain.addElement(shortestConnectedPoint);
            usedPoints.addElement(shortestConnectedPoint);
            followConnectedPoint(shortEdges, shortestConnectedPoint, pointChain, usedPoints);
        }
    }

    /**
     * Returns true when some point lies in a's bounds and some point lies in b's bounds. These may
     * be two different points of the chain.
     */
    public boolean onePointInBothBounds(Vector<Vec3> pointChain, ObjectInfo a, ObjectInfo b) {
        boolean result = false;
        BoundingBox aBounds = a.getTranslatedBounds();
        BoundingBox bBounds = b.getTranslatedBounds();
        boolean aFound = false;
        boolean bFound = false;
        for(int i=0; i<pointChain.size(); i++) {
            Vec3 p = pointChain.elementAt(i);
            if ( aBounds.contains(p)) aFound = true;
            if ( bBounds.contains(p)) bFound = true;
        }
        if ( aFound && bFound) result = true;
        return result;
    }

    /**
     * Both input meshes are walked edge by edge. Each edge endpoint is moved into scene space with
     * the object's layout coordinates and compared by exact equality with both ends of the given
     * edge. The first match returns false, so any shared position rejects the edge.
     */
    public boolean edgeNotOnGeometryVerts(EdgeStruct edgeStruct, TriangleMesh mesh1, TriangleMesh mesh2, ObjectInfo a, ObjectInfo b) {
        boolean result = true;
        LayoutModeling layout = new LayoutModeling();
        Vec3 vec1 = edgeStruct.vec1;
        Vec3 vec2 = edgeStruct.vec2;
        TriangleMesh.Edge[] object1Edges = mesh1.getEdges();
        TriangleMesh.Edge[] object2Edges = mesh2.getEdges();
        MeshVertex[] object1Verts = mesh1.getVertices();

        CoordinateSystem objectCS = layout.getCoords(a);
        // fromLocal is taken from a duplicate, so the coordinates returned by LayoutModeling are
        // read but not changed.
        Mat4 mat4 = objectCS.duplicate().fromLocal();
        for(int j=0; j<object1Edges.length; j++) {
            TriangleMesh.Edge objectEdge = object1Edges[j];
            Vec3 comp1 = new Vec3(object1Verts[objectEdge.v1].r);
            Vec3 comp2 = new Vec3(object1Verts[objectEdge.v2].r);
            mat4.transform(comp1);
            mat4.transform(comp2);
            if ( vec1.equals(comp1) || vec1.equals(comp2) ||
                 vec2.equals(comp1) || vec2.equals(comp2) ) {
                result = false;
                return result;
            }
        }

        MeshVertex[] object2Verts = mesh2.getVertices();
        objectCS = layout.getCoords(b);
        mat4 = objectCS.duplicate().fromLocal();
        for(int j=0; j<object2Edges.length; j++) {
            TriangleMesh.Edge objectEdge = object2Edges[j];
            Vec3 comp1 = new Vec3(object2Verts[objectEdge.v1].r);
            Vec3 comp2 = new Vec3(object2Verts[objectEdge.v2].r);
            mat4.transform(comp1);
            mat4.transform(comp2);
            if ( vec1.equals(comp1) || vec1.equals(comp2) ||
                 vec2.equals(comp1) || vec2.equals(comp2) ) {
                result = false;
                return result;
            }
        }
        return result;
    }

    /**
     * Returns the indices of every edge with an endpoint exactly equal to referenceVec, in list
     * order, or an empty list when there are none.
     */
    public Vector getConnectedEdgeIndexesFromPoint(Vector<EdgeStruct> shortEdges, Vec3 referenceVec) {
        Vector<Integer> indexes = new Vector<Integer>();
        for(int i=0; i<shortEdges.size(); i++) {
            EdgeStruct currEdgeStruct = shortEdges.elementAt(i);
            if ( referenceVec.equals(currEdgeStruct.vec1) || referenceVec.equals(currEdgeStruct.vec2)) indexes.addElement(i);
        }
        return indexes;
    }

    /**
     * Linear search using Vec3.equals, so only exact coordinate matches count.
     */
    public boolean contains(Vector<Vec3> points, Vec3 point) {
        for(int i=0; i<points.size(); i++) {
            Vec3 curr = points.elementAt(i);
            if ( curr.equals(point)) return true;
        }
        return false;
    }

    /**
     * Copies the points into a new array and builds a Curve with an all-zero float array, 0 as the
     * third argument and the closed flag. With no notch to replace, a new child named "Notch slot
     * <id> <count>" is added to the parent, registered with the window under undo, and mirrored.
     * Otherwise the notch's object is swapped in place and its cached meshes are cleared so it
     * redraws.
     */
    public void addCurveFromPoints(Vector<Vec3> pointChain, ObjectInfo parentObjectInfo, int id, boolean closed,
                                   ObjectInfo replaceNotch, UndoRecord undo) {

        float[] s_ = new float[pointChain.size()];
        for(int i=0; i<pointChain.size(); i++) s_[i] = 0f;
        Vec3[] vertex = new Vec3[pointChain.size()];
        for(int i=0; i<pointChain.size(); i++) {
            Vec3 v = pointChain.elementAt(i);
            vertex[i] = new Vec3(v);
        }
        if (replaceNotch == null ) {
            Curve perferationCurve = new Curve(vertex, s_, 0, closed);
            CoordinateSystem coords = new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy());
            ObjectInfo perferationInfo = new ObjectInfo(perferationCurve, coords, "Notch slot " + id + " " + pointChain.size());
            perferationInfo.setParent(parentObjectInfo);
            parentObjectInfo.addChild(perferationInfo, parentObjectInfo.getChildren().length);
            if ( window != null ) {
                window.addObject(perferationInfo, undo);
                window.updateTree();
                MirrorCurve mirror = new MirrorCurve(window);
                mirror.setADSWindow(window);
                mirror.update(perferationInfo);
            }
        } else {
            Curve perferationCurve = new Curve(vertex, s_, 0, closed);
            replaceNotch.setObject(perferationCurve);
            replaceNotch.clearCachedMeshes();
            if ( window != null ) {
                MirrorCurve mirror = new MirrorCurve(window);
                mirror.setADSWindow(window);
                mirror.update(replaceNotch);
                window.updateImage();
                window.updateTree();
            }
        }
    }

    /**
     * Same flow as addCurveFromPoints, but it builds a ToolPath and sets the tool number on the
     * new path. It returns the new child or the replaced notch only when window is set. Without a
     * window it returns null, even though the parent or notch was changed.
     */
    public ObjectInfo addToolPathFromPoints(Vector<Vec3> pointChain, ObjectInfo parentObjectInfo, int id, boolean closed,
                                   ObjectInfo replaceNotch, int tool, UndoRecord undo) {
        ObjectInfo resultInfo = null;
        float[] s_ = new float[pointChain.size()];
        for(int i=0; i<pointChain.size(); i++) s_[i] = 0f;
        Vec3[] vertex = new Vec3[pointChain.size()];
        for(int i=0; i<pointChain.size(); i++) {
            Vec3 v = pointChain.elementAt(i);
            vertex[i] = new Vec3(v);
        }
        if (replaceNotch == null ) {
            ToolPath perferationCurve = new ToolPath(vertex, s_, 0, closed);
            perferationCurve.setMachineToolSelection(tool);
            CoordinateSystem coords = new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy());
            ObjectInfo perferationInfo = new ObjectInfo(perferationCurve, coords, "Notch slot " + id + " " + pointChain.size());
            perferationInfo.setParent(parentObjectInfo);
            parentObjectInfo.addChild(perferationInfo, parentObjectInfo.getChildren().length);
            if ( window != null ) {
                window.addObject(perferationInfo, undo);
                window.updateTree();
                MirrorCurve mirror = new MirrorCurve(window);
                mirror.setADSWindow(window);
                mirror.update(perferationInfo);
                resultInfo = perferationInfo;
            }
        } else {
            ToolPath perferationCurve = new ToolPath(vertex, s_, 0, closed);
            replaceNotch.setObject(perferationCurve);
            replaceNotch.clearCachedMeshes();
            if ( window != null ) {
                MirrorCurve mirror = new MirrorCurve(window);
                mirror.setADSWindow(window);
                mirror.update(replaceNotch);
                window.updateImage();
                window.updateTree();
                resultInfo = replaceNotch;
            }
        }
        return resultInfo;
    }

    /**
     * Named variant that appends name to the child's label and tags the new child NOTCH_FEATURE,
     * so later overlap searches can find it.
     */
    public void addCurveFromPoints(Vector<Vec3> pointChain, ObjectInfo parentObjectInfo, int id, boolean closed,
                                   ObjectInfo replaceNotch, String name, UndoRecord undo) {

        float[] s_ = new float[pointChain.size()];
        for(int i=0; i<pointChain.size(); i++) s_[i] = 0f;
        Vec3[] vertex = new Vec3[pointChain.size()];
        for(int i=0; i<pointChain.size(); i++) {
            Vec3 v = pointChain.elementAt(i);
            vertex[i] = new Vec3(v);
        }
        if (replaceNotch == null ) {
            Curve perferationCurve = new Curve(vertex, s_, 0, closed);
            CoordinateSystem coords = new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy());
            ObjectInfo perferationInfo = new ObjectInfo(perferationCurve, coords, "Notch slot " + id + " " + pointChain.size() + name);
            perferationInfo.setType(ObjectType.NOTCH_FEATURE);
            perferationInfo.setParent(parentObjectInfo);
            parentObjectInfo.addChild(perferationInfo, parentObjectInfo.getChildren().length);
            if ( window != null ) {
                window.addObject(perferationInfo, undo);
                window.updateTree();
                MirrorCurve mirror = new MirrorCurve(window);
                mirror.setADSWindow(window);
                mirror.update(perferationInfo);
            }
        } else {
            Curve perferationCurve = new Curve(vertex, s_, 0, closed);
            replaceNotch.setObject(perferationCurve);
            replaceNotch.clearCachedMeshes();
            if ( window != null ) {
                MirrorCurve mirror = new MirrorCurve(window);
                mirror.setADSWindow(window);
                mirror.update(replaceNotch);
                window.updateImage();
                window.updateTree();
            }
        }
    }

    /**
     * Named ToolPath variant used by generateSlotInternal. The NOTCH_FEATURE tag on a new child is
     * what that method's replacement search checks, together with the Curve test. The tool number
     * is set in both branches.
     */
    public ObjectInfo addToolPathFromPoints(Vector<Vec3> pointChain, ObjectInfo parentObjectInfo, int id, boolean closed,
                                   ObjectInfo replaceNotch, String name, int tool, UndoRecord undo) {
        ObjectInfo resultInfo = null;
        float[] s_ = new float[pointChain.size()];
        for(int i=0; i<pointChain.size(); i++) s_[i] = 0f;
        Vec3[] vertex = new Vec3[pointChain.size()];
        for(int i=0; i<pointChain.size(); i++) {
            Vec3 v = pointChain.elementAt(i);
            vertex[i] = new Vec3(v);
        }
        if (replaceNotch == null ) {
            ToolPath perferationCurve = new ToolPath(vertex, s_, 0, closed);
            perferationCurve.setMachineToolSelection(tool);
            CoordinateSystem coords = new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy());
            ObjectInfo perferationInfo = new ObjectInfo(perferationCurve, coords, "Notch slot " + id + " " + pointChain.size() + name);
            perferationInfo.setType(ObjectType.NOTCH_FEATURE);
            perferationInfo.setParent(parentObjectInfo);
            parentObjectInfo.addChild(perferationInfo, parentObjectInfo.getChildren().length);
            if ( window != null ) {
                window.addObject(perferationInfo, undo);
                window.updateTree();
                MirrorCurve mirror = new MirrorCurve(window);
                mirror.setADSWindow(window);
                mirror.update(perferationInfo);
                resultInfo = perferationInfo;
            }
        } else {
            ToolPath perferationCurve = new ToolPath(vertex, s_, 0, closed);
            // The tool number is set before the path is swapped into the existing notch, so the
            // replacement carries the requested tool.
            perferationCurve.setMachineToolSelection(tool);
            replaceNotch.setObject(perferationCurve);
            replaceNotch.clearCachedMeshes();
            if ( window != null ) {
                MirrorCurve mirror = new MirrorCurve(window);
                mirror.setADSWindow(window);
                mirror.update(replaceNotch);
                window.updateImage();
                window.updateTree();
                resultInfo = replaceNotch;
            }
        }
        return resultInfo;
    }

    /**
     * Always adds a new closed or open Curve child labelled with name alone and tagged
     * DEBUG_OBJECT. It never replaces replaceNotch, and it adds the child to the window with a
     * null undo record.
     */
    public void addCurveFromPointsDebug(Vector<Vec3> pointChain, ObjectInfo parentObjectInfo, int id, boolean closed,
                                   ObjectInfo replaceNotch, String name) {

        float[] s_ = new float[pointChain.size()];
        for(int i=0; i<pointChain.size(); i++) s_[i] = 0f;
        Vec3[] vertex = new Vec3[pointChain.size()];
        for(int i=0; i<pointChain.size(); i++) {
            Vec3 v = pointChain.elementAt(i);
            vertex[i] = new Vec3(v);
        }

        Curve perferationCurve = new Curve(vertex, s_, 0, closed);
        CoordinateSystem coords = new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy());
        ObjectInfo perferationInfo = new ObjectInfo(perferationCurve, coords, "" + name);
        perferationInfo.setType(ObjectType.DEBUG_OBJECT);
        perferationInfo.setParent(parentObjectInfo);
        parentObjectInfo.addChild(perferationInfo, parentObjectInfo.getChildren().length);
        if ( window != null ) {
            window.addObject(perferationInfo, null);
            window.updateTree();
            MirrorCurve mirror = new MirrorCurve(window);
            mirror.setADSWindow(window);
            mirror.update(perferationInfo);
        }
    }
}
