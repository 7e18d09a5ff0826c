/*
 * Snaps the selected end of a curve open in a curve editor onto the nearest segment of another
 * curve in the scene. It can also record that join as an Attachment object parented to the curve
 * it snapped to. Plain curves snap only to other plain curves and ArcObjects only to other
 * ArcObjects; the two branches of snapCurveToCurveAttachment are otherwise identical. Each branch
 * moves the end point into world space and searches every segment of every eligible curve. It then
 * writes the winning point back into the curve's local space and creates an attachment or reuses
 * one found by getExistingAttachment. addLineToScene separately builds a curve from a list of
 * points and adds it to a scene.
 */
package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Attachment;
import brinetro.object.Curve;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;

import java.util.Vector;

public class SnapCurve
{
    /**
     * Snaps without creating an attachment and discards the returned value.
     */
    public void snapCurveToCurve(CurveEditorWindow editorWindow, boolean startSelectedPoints[])
    {
        snapCurveToCurveAttachment(editorWindow, startSelectedPoints, false);
    }


    /**
     * Returns the Attachment created or reused, or null when attach is false, there is no ADS
     * window, nothing was found to snap to, both ends are selected, or the object is not a curve.
     * startSelectedPoints holds one flag per vertex, and only its first and last entries are read.
     */
    public Attachment snapCurveToCurveAttachment(CurveEditorWindow editorWindow, boolean startSelectedPoints[], boolean attach)
    {
        LayoutModeling layout = new LayoutModeling();
        Attachment result = null;

        ObjectInfo info = editorWindow.getObject();
        Scene theScene = editorWindow.getScene();

        // ArcObject is excluded here because the second branch below handles it.
        if (info.getObject() instanceof Curve && (!(info.getObject() instanceof ArcObject)))
        {
            Curve curve = (Curve)info.getObject();
            Vec3 verts[] = curve.getVertexPositions();

            // Only the first and last flags matter; when neither is set, the start vertex is the
            // one snapped.
            boolean startSelected = startSelectedPoints[0];
            boolean endSelected = startSelectedPoints[startSelectedPoints.length-1];

            if (startSelected && endSelected)
            {
                System.out.println("Error: Can only attach one end at a time.");
                return null;
            }

            Vector<ObjectInfo> sceneObjects = theScene.getObjects();

            // On entry, this is the wrong one, need to find one thats not a duplicate
            ObjectInfo acutalSourceInfo = null;
			// When several scene entries share the id, the last one found is used.
			for (int i = 0; i < sceneObjects.size(); i++)
            {
                ObjectInfo currInfo = sceneObjects.elementAt(i);
                if (currInfo.getId() == info.getId())
                    acutalSourceInfo = currInfo;
            }

            // The source transform comes from a duplicate of that scene entry; fromLocal maps
            // curve vertices to world space and toLocal maps the snapped point back.
            CoordinateSystem sourceCS = layout.getCoords(acutalSourceInfo.duplicate());
            Mat4 sourceMat4 = sourceCS.duplicate().fromLocal();
            Mat4 sourceMat4To = sourceCS.duplicate().toLocal();

            // The end vertex and its neighbour define the line used in the search, so verts must
            // hold at least two points.
            Vec3 startPointA = new Vec3(verts[0]);
            Vec3 startPointB = new Vec3(verts[1]);

            if (endSelected)
            {
                startPointA = new Vec3(verts[verts.length-1]);
                startPointB = new Vec3(verts[verts.length-2]);
            }

            sourceMat4.transform(startPointA);
            sourceMat4.transform(startPointB);

            Vec3 closestLinePoint = null;
            int closestObjectId = -1;
            ObjectInfo anchorInfo = null;
            int anchorSegment = 0;
            double anchorOffsetDistance = 0;
            double closestLineDistance = 999999; // Really big number that something would be closer to...

            for (int i = 0; i < sceneObjects.size(); i++)
            {
                ObjectInfo currInfo = sceneObjects.elementAt(i);
                Object currObj = currInfo.getObject();

                // Skips the curve being edited and every ArcObject.
                if ((currInfo.getId() != info.getId()) && (currObj instanceof Curve) && (!(currObj instanceof ArcObject)))
                {
                    Curve currCurve = (Curve) currObj;
                    Vec3 currVerts[] = currCurve.getVertexPositions();

                    CoordinateSystem compareCS = layout.getCoords(currInfo.duplicate());
                    Mat4 compareMat4 = compareCS.duplicate().fromLocal();

                    // Each j tests the segment from vertex j-1 to vertex j, moved into world space
                    // so that all curves are compared in one frame.
                    for (int j=1; j<currVerts.length; j++)
                    {
                        Vec3 compareA = new Vec3(currVerts[j-1]);
                        Vec3 compareB = new Vec3(currVerts[j]);

                        compareMat4.transform(compareA);
                        compareMat4.transform(compareB);

                        // Intersect2.closestPoint gives a candidate point from this segment and
                        // the line through the end vertex and its neighbour; its distance to the
                        // end vertex decides the winner.
                        Vec3 closePt = Intersect2.closestPoint(compareA, compareB, startPointA, startPointB);

                        double dist = closePt.distance(startPointA);
                        // Strict less-than keeps the first segment found when two are equally
                        // close.
                        if (dist < closestLineDistance)
                        {
                            closestLineDistance = dist;
                            closestLinePoint = closePt;
                            closestObjectId = currInfo.getId();
                            anchorInfo = currInfo;
                            anchorSegment = j-1;
                            // The offset is the world-space distance from the segment's first
                            // vertex to the snap point: for a segment from (0,0,0) to (4,0,0) and
                            // a snap point at (1,0,0), anchorSegment is j-1 and the offset is 1.
                            anchorOffsetDistance = compareA.distance(closePt);
                        }
                    }
                }
            }

            // Null means no candidate came closer than the starting distance, so the curve is left
            // unchanged and result stays null.
            if (closestLinePoint != null)
            {
                Vec3 newPoint = new Vec3(closestLinePoint);
                // The snap point is in world space; toLocal brings it back into the curve's own
                // coordinates before it replaces the end vertex.
                sourceMat4To.transform(newPoint);

                if (endSelected)

                    verts[verts.length - 1] = newPoint;
                else
                    verts[0] = newPoint;

                // The undo record is built before setVertexPositions, pairing the curve with a
                // duplicate taken at that point.
                editorWindow.setUndoRecord(new UndoRecord(editorWindow, false, 0,
                        new Object[]{curve, curve.duplicate()}));

                curve.setVertexPositions(verts);
                // Cleared so the curve is drawn from its new vertices.
                info.clearCachedMeshes();

                if (attach)
                {
                    ADSWindow adsWindow = editorWindow.getADSWindow();

                    if (adsWindow != null)
                    {
                        // Looks for an attachment that already joins this end of the source curve
                        // to the same anchor segment, so repeated snaps update it instead of
                        // adding another.
                        ObjectInfo attachmentInfo = getExistingAttachment(theScene, closestObjectId, anchorSegment, acutalSourceInfo.getId(), startSelected);

                        if (attachmentInfo == null)
                        {
                            Attachment attachmentObj = new Attachment();

                            attachmentObj.setADSWindow(adsWindow);
                            attachmentObj.setScene(adsWindow.getScene());

                            attachmentObj.setAnchorObjectId(closestObjectId);
                            attachmentObj.setAnchorSegment(anchorSegment);
                            attachmentObj.setAnchorOffsetDistance(anchorOffsetDistance);
                            attachmentObj.setAttachedToObjectId(acutalSourceInfo.getId());

                            if (startSelected)
                                attachmentObj.setAttachedToStart();

                            if (endSelected)
                                attachmentObj.setAttachedToEnd();

                            CoordinateSystem attachmentCS = new CoordinateSystem();

                            // The attachment's coordinate system holds only an origin, placed at
                            // the world-space snap point.
                            attachmentCS.setOrigin(new Vec3(closestLinePoint));

                            attachmentInfo = new ObjectInfo(attachmentObj, attachmentCS, "Attachment");

                            attachmentObj.setEditingMode(true);

                            result = attachmentObj;

                            // Added to the scene, then linked to the anchor curve as both child
                            // and parent, and the ADS window's image and tree are refreshed.
                            theScene.addObject(attachmentInfo, null);
                            anchorInfo.addChild(attachmentInfo, 0);
                            attachmentInfo.setParent(anchorInfo);
                            adsWindow.updateImage();
                            adsWindow.updateTree();
                        }
                        else
                        {
                            // The anchor id and segment already match, so this path refreshes only
                            // the position, offset and end flags.
                            Attachment attachmentObj = (Attachment) attachmentInfo.getObject();

                            attachmentObj.setEditingMode(true);
                            result = attachmentObj;

                            // Update Coordinate System
                            CoordinateSystem attachmentCS = new CoordinateSystem();
                            attachmentCS.setOrigin(new Vec3(closestLinePoint));
                            attachmentInfo.setCoords(attachmentCS);

                            attachmentObj.setAnchorOffsetDistance(anchorOffsetDistance);

                            if (startSelected)
                                attachmentObj.setAttachedToStart();

                            if (endSelected)
                                attachmentObj.setAttachedToEnd();

                            // Called after the offset and end flags change.
                            attachmentObj.reloadAttachmentLocation();
                            attachmentInfo.clearCachedMeshes();

                            adsWindow.updateImage();
                        }
                    }
                }

                // The editor redraws only when a snap was made.
                editorWindow.updateImage();
            }
        }

        // Same steps as the branch above, but for an ArcObject source.
        if (info.getObject() instanceof ArcObject)
        {
            ArcObject curve = (ArcObject)info.getObject();
            Vec3 verts[] = curve.getVertexPositions();

            boolean startSelected = startSelectedPoints[0];
            boolean endSelected = startSelectedPoints[startSelectedPoints.length-1];

            if (startSelected && endSelected)
            {
                System.out.println("Error: Can only attach one end at a time.");
                return null;
            }

            Vector<ObjectInfo> sceneObjects = theScene.getObjects();

            // On entry, this is the wrong one, need to find one that's not a duplicate
            ObjectInfo acutalSourceInfo = null;
            for (int i = 0; i < sceneObjects.size(); i++)
            {
                ObjectInfo currInfo = sceneObjects.elementAt(i);
                if (currInfo.getId() == info.getId())
                    acutalSourceInfo = currInfo;
            }

            CoordinateSystem sourceCS = layout.getCoords(acutalSourceInfo.duplicate());
            Mat4 sourceMat4 = sourceCS.duplicate().fromLocal();
            Mat4 sourceMat4To = sourceCS.duplicate().toLocal();

            Vec3 startPointA = new Vec3(verts[0]);
            Vec3 startPointB = new Vec3(verts[1]);

            if (endSelected)
            {
                startPointA = new Vec3(verts[verts.length-1]);
                startPointB = new Vec3(verts[verts.length-2]);
            }

            sourceMat4.transform(startPointA);
            sourceMat4.transform(startPointB);

            Vec3 closestLinePoint = null;
            int closestObjectId = -1;
            ObjectInfo anchorInfo = null;
            int anchorSegment = 0;
            double anchorOffsetDistance = 0;
            double closestLineDistance = 999999; // Really big number that something would be closer to...

            for (int i = 0; i < sceneObjects.size(); i++)
            {
                ObjectInfo currInfo = sceneObjects.elementAt(i);
                Object currObj = currInfo.getObject();

                // Unlike the plain-curve branch, the candidates here are only the ArcObjects other
                // than the source.
                if ((currInfo.getId() != info.getId()) && (currObj instanceof ArcObject))
                {
                    ArcObject currArc = (ArcObject) currObj;
                    Vec3 currVerts[] = currArc.getVertexPositions();

                    CoordinateSystem compareCS = layout.getCoords(currInfo.duplicate());
                    Mat4 compareMat4 = compareCS.duplicate().fromLocal();

                    for (int j=1; j<currVerts.length; j++)
                    {
                        Vec3 compareA = new Vec3(currVerts[j-1]);
                        Vec3 compareB = new Vec3(currVerts[j]);

                        compareMat4.transform(compareA);
                        compareMat4.transform(compareB);

                        Vec3 closePt = Intersect2.closestPoint(compareA, compareB, startPointA, startPointB);

                        double dist = closePt.distance(startPointA);
                        if (dist < closestLineDistance)
                        {
                            closestLineDistance = dist;
                            closestLinePoint = closePt;
                            closestObjectId = currInfo.getId();
                            anchorInfo = currInfo;
                            anchorSegment = j-1;
                            anchorOffsetDistance = compareA.distance(closePt);
                        }
                    }
                }
            }

            if (closestLinePoint != null)
            {
                Vec3 newPoint = new Vec3(closestLinePoint);
                sourceMat4To.transform(newPoint);

                if (endSelected)

                    verts[verts.length - 1] = newPoint;
                else
                    verts[0] = newPoint;

                editorWindow.setUndoRecord(new UndoRecord(editorWindow, false, 0,
                        new Object[]{curve, curve.duplicate()}));

                curve.setVertexPositions(verts);
                info.clearCachedMeshes();

                if (attach)
                {
                    ADSWindow adsWindow = editorWindow.getADSWindow();

                    if (adsWindow != null)
                    {
                        ObjectInfo attachmentInfo = getExistingAttachment(theScene, closestObjectId, anchorSegment, acutalSourceInfo.getId(), startSelected);

                        if (attachmentInfo == null)
                        {
                            Attachment attachmentObj = new Attachment();

                            attachmentObj.setADSWindow(adsWindow);
                            attachmentObj.setScene(adsWindow.getScene());

                            attachmentObj.setAnchorObjectId(closestObjectId);
                            attachmentObj.setAnchorSegment(anchorSegment);
                            attachmentObj.setAnchorOffsetDistance(anchorOffsetDistance);
                            attachmentObj.setAttachedToObjectId(acutalSourceInfo.getId());

                            if (startSelected)
                                attachmentObj.setAttachedToStart();

                            if (endSelected)
                                attachmentObj.setAttachedToEnd();

                            CoordinateSystem attachmentCS = new CoordinateSystem();

                            attachmentCS.setOrigin(new Vec3(closestLinePoint));

                            attachmentInfo = new ObjectInfo(attachmentObj, attachmentCS, "Attachment");

                            attachmentObj.setEditingMode(true);

                            result = attachmentObj;

                            theScene.addObject(attachmentInfo, null);
                            anchorInfo.addChild(attachmentInfo, 0);
                            attachmentInfo.setParent(anchorInfo);
                            adsWindow.updateImage();
                            adsWindow.updateTree();
                        }
                        else
                        {
                            Attachment attachmentObj = (Attachment) attachmentInfo.getObject();

                            attachmentObj.setEditingMode(true);
                            result = attachmentObj;

                            // Update Coordinate System
                            CoordinateSystem attachmentCS = new CoordinateSystem();
                            attachmentCS.setOrigin(new Vec3(closestLinePoint));
                            attachmentInfo.setCoords(attachmentCS);

                            attachmentObj.setAnchorOffsetDistance(anchorOffsetDistance);

                            if (startSelected)
                                attachmentObj.setAttachedToStart();

                            if (endSelected)
                                attachmentObj.setAttachedToEnd();

                            attachmentObj.reloadAttachmentLocation();
                            attachmentInfo.clearCachedMeshes();

                            adsWindow.updateImage();
                        }
                    }
                }

                editorWindow.updateImage();
            }
        }

        // Null unless an attachment was created or reused.
        return result;
    }


    public int getCurvesNotConnected()
    {
        return 0;
    }


    /**
     * Builds a Curve from the points with a weight of zero for each vertex, gives it a new
     * CoordinateSystem, sets its name and visibility, adds it through addObjectI and returns its
     * ObjectInfo.
     */
    public ObjectInfo addLineToScene(Scene scene, Vector<Vec3> points, String name, boolean visible)
    {
        float[] weights = new float[points.size()];

        for (int i = 0; i < points.size(); i++)
            weights[i] = 0.0f;

        Vec3[] vertex = new Vec3[points.size()];
        // The array holds the same Vec3 objects as points, not copies of them.
        for (int i = 0; i < points.size(); i++)
            vertex[i] = points.elementAt(i);

        Curve theCurve = new Curve(vertex, weights, 0, false);
        CoordinateSystem coords = new CoordinateSystem();

        ObjectInfo info = new ObjectInfo(theCurve, coords, name);
        info.setVisible(visible);

        scene.addObjectI(info, null);

        return info;
    }


    public ObjectInfo addAttachmentToScene(ADSWindow adsWindow, int anchorInfoId, int segment, int offset)
    {
        return null;
    }


    /**
     * Returns the first Attachment in scene order whose anchor object id, anchor segment and
     * attached-to object id all match and for which getAttachedToIndexEnd(start) is true, or null
     * when none does.
     */
    public ObjectInfo getExistingAttachment(Scene scene, int anchorInfoId, int segment, int attachedtoObjectID, boolean start)
    {
        ObjectInfo existing = null;

        Vector<ObjectInfo> sceneObjects = scene.getObjects();

        ObjectInfo acutalSourceInfo = null;
        for (int i = 0; i < sceneObjects.size(); i++)
        {
            ObjectInfo currInfo = sceneObjects.elementAt(i);
            Object3D currObj = currInfo.getObject();

            if (currObj instanceof Attachment)
            {
                Attachment existingAttachmentObj = (Attachment) currObj;

                // The anchor offset is not compared, so a match may sit at a different point on
                // the same segment.
                if (existingAttachmentObj.getAnchorObjectId() == anchorInfoId && existingAttachmentObj.getAnchorSegment() == segment && existingAttachmentObj.getAttachedToObjectId() == attachedtoObjectID)
                    if (existingAttachmentObj.getAttachedToIndexEnd(start))
                    {
                        existing = currInfo;
                        return existing;
                    }
            }
        }

        return existing;
    }
}
