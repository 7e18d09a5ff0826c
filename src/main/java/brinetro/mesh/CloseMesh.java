/*
 * Closes holes in a triangle mesh by adding a centre vertex and a fan of triangles around a ring
 * of boundary vertices. The mesh editor entry point either caps the user's point selection
 * directly or, with fewer than three points selected, finds boundary vertices itself and hands
 * each connected group to closeOpening. Every capping path follows the same order: average the
 * ring, order it by walking mesh edges, build a new face table, call setShape, then resize the
 * face and vertex parameter arrays to match the new counts. A second editor routine removes one
 * vertex and re-fills its neighbour ring with a fan. A small helper adds a curve object through
 * given points.
 */
package brinetro.mesh;

import brinetro.ADSWindow;
import brinetro.LayoutModeling;
import brinetro.MeshEditorWindow;
import brinetro.Scene;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.MeshVertex;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.texture.FaceParameterValue;
import brinetro.texture.ParameterValue;
import brinetro.texture.VertexParameterValue;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * All methods are static and share no fields. Each one reads the vertex, edge and face arrays from
 * the mesh when it starts, so a shape set by setShape in one call is seen by the next call but not
 * by arrays already read.
 */
public class CloseMesh {
    /**
     * Finds boundary vertices, groups those linked by edges, and closes each group with
     * closeOpening. The edge and face arrays are read once here and reused after closeOpening
     * reshapes the mesh. Old vertex indices stay valid because closeOpening only appends a vertex
     * at the end. Returns the mesh for the caller to store.
     */
    public static TriangleMesh closeTriangleMesh(TriangleMesh triangleMesh) {
        Vec3[] vertexPositions = triangleMesh.getVertexPositions();
        MeshVertex[] verts = triangleMesh.getVertices();
        // Holds a copy of each vertex position r, at the same index as its vertex. Membership
        // below is tested on these copies with Vector.contains.
        Vector<Vec3> worldVerts = new Vector<Vec3>();
        for (int v=0; v<verts.length; v++) {
            Vec3 vert = new Vec3(verts[v].r);
            worldVerts.addElement(vert);
        }
        TriangleMesh.Edge[] edges = triangleMesh.getEdges();
        TriangleMesh.Face[] faces = triangleMesh.getFaces();

        Vector<Vec3> edgePoints = new Vector<Vec3>();
        Vector<Integer> edgePointIndexes = new Vector<Integer>();
        // Pairs every face with every other face, so the cost grows with the square of the face
        // count. A side counts as shared when another face holds both of its end vertices.
        // Example: in faces (0,1,2) and (1,3,2), side B of the first face (1-2) is shared, and
        // sides A (0-1) and C (2-0) are not.
        for (int f=0; f<faces.length; f++) {
            TriangleMesh.Face currFace = faces[f];
            boolean sideA = false;
            boolean sideB = false;
            boolean sideC = false;
            for (int i=0; i<faces.length; i++) {
                if (i != f) {
                    TriangleMesh.Face compareFace = faces[i];
                    // Side A is v1-v2, side B is v2-v3 and side C is v3-v1. Vertex order inside
                    // the other face does not matter, so a shared side is found whichever way
                    // either face winds.
                    if ((currFace.v1 == compareFace.v1 || currFace.v1 == compareFace.v2 || currFace.v1 == compareFace.v3) &&
                            (currFace.v2 == compareFace.v1 || currFace.v2 == compareFace.v2 || currFace.v2 == compareFace.v3)) {
                        sideA = true;
                    }
                    if ((currFace.v2 == compareFace.v1 || currFace.v2 == compareFace.v2 || currFace.v2 == compareFace.v3) &&
                            (currFace.v3 == compareFace.v1 || currFace.v3 == compareFace.v2 || currFace.v3 == compareFace.v3)) {
                        sideB = true;
                    }
                    if ((currFace.v3 == compareFace.v1 || currFace.v3 == compareFace.v2 || currFace.v3 == compareFace.v3) &&
                            (currFace.v1 == compareFace.v1 || currFace.v1 == compareFace.v2 || currFace.v1 == compareFace.v3)) {
                        sideC = true;
                    }
                }
            }
            // A side no other face shares lies on a boundary, so both of its end vertices are
            // recorded. In the two-face example, the first face adds 0, 1 and 2, and the second
            // face adds only 3, because the rest are already present.
            if (sideA == false) {
                Vec3 point = worldVerts.elementAt(currFace.v1);
                // edgePoints and edgePointIndexes are always appended together, so entry i of one
                // matches entry i of the other.
                if (edgePoints.contains(point) == false) {
                    edgePoints.addElement(point);
                    edgePointIndexes.addElement(currFace.v1);
                }
                point = worldVerts.elementAt(currFace.v2);
                if (edgePoints.contains(point) == false) {
                    edgePoints.addElement(point);
                    edgePointIndexes.addElement(currFace.v2);
                }
            }
            if (sideB == false) {
                Vec3 point = worldVerts.elementAt(currFace.v2);
                if (edgePoints.contains(point) == false) {
                    edgePoints.addElement(point);
                    edgePointIndexes.addElement(currFace.v2);
                }
                point = worldVerts.elementAt(currFace.v3);
                if (edgePoints.contains(point) == false) {
                    edgePoints.addElement(point);
                    edgePointIndexes.addElement(currFace.v3);
                }
            }
            if (sideC == false) {
                Vec3 point = worldVerts.elementAt(currFace.v3);
                if (edgePoints.contains(point) == false) {
                    edgePoints.addElement(point);
                    edgePointIndexes.addElement(currFace.v3);
                }
                point = worldVerts.elementAt(currFace.v1);
                if (edgePoints.contains(point) == false) {
                    edgePoints.addElement(point);
                    edgePointIndexes.addElement(currFace.v1);
                }
            }
        }

        // processedEdgePoints marks boundary vertices already placed in a group. openEdgeGroup
        // gathers the group being built. workingEdgeIndex stays -1 while no group is in progress.
        Vector<Integer> processedEdgePoints = new Vector<Integer>();
        Vector<Integer> openEdgeGroup = new Vector<Integer>();
        int workingEdgeIndex = -1;  // Keeps track of last checked, connected edge.
        for (int i=0; i<edgePointIndexes.size(); i++) {
            int currEdgeIndex = edgePointIndexes.elementAt(i);
            int connectedIndex = -1;
            // Scans every edge for one joining the current boundary vertex to another boundary
            // vertex not yet processed. If several edges qualify, the last one in the edge array
            // wins.
            for (int e=0; e<edges.length; e++) {
                TriangleMesh.Edge currEdge = edges[e];
                if (currEdge.v1 == currEdgeIndex) {
                    if (edgePointIndexes.contains(currEdge.v2) && processedEdgePoints.contains(currEdge.v2) == false) {
                        connectedIndex = currEdge.v2;
                    }
                } else if (currEdge.v2 == currEdgeIndex) {
                    if (edgePointIndexes.contains(currEdge.v1) && processedEdgePoints.contains(currEdge.v1) == false) {
                        connectedIndex = currEdge.v1;
                    }
                }
            }
            // No unprocessed boundary neighbour exists here. If a group is in progress, it is
            // capped and the state is reset so the next boundary vertex starts a new group. A dead
            // end while no group is open is skipped.
            if (connectedIndex == -1) {  // This point is a dead end
                if (workingEdgeIndex != -1) {  // Away from disconnect.
                    // Process and close hole.
                    triangleMesh = closeOpening(triangleMesh, openEdgeGroup);

                    // Reset solution group.
                    openEdgeGroup.clear();
                    workingEdgeIndex = -1;
                }
            }
            // Both ends of the link join the group unless already processed. Because the add to
            // processedEdgePoints is unconditional, an index can appear there more than once,
            // which only affects contains tests and never changes their answer.
            if (connectedIndex != -1) {
                workingEdgeIndex = connectedIndex;
                if (processedEdgePoints.contains(currEdgeIndex) == false)
                    openEdgeGroup.addElement(currEdgeIndex);
                processedEdgePoints.addElement(currEdgeIndex);
                if (processedEdgePoints.contains(connectedIndex) == false)
                    openEdgeGroup.addElement(connectedIndex);
                processedEdgePoints.addElement(connectedIndex);
            }
        }

        // Returns the mesh as last set by closeOpening, or the input unchanged when no group was
        // closed. The editor caller compares vertex counts before and after this call to tell the
        // two apart.
        return triangleMesh;
    }

    /**
     * Caps one ring of vertex indices. It appends their average as a new vertex, orders the ring
     * by walking mesh edges, adds one triangle per ring step to that vertex, and extends the
     * parameter arrays. Groups of two or fewer indices leave the mesh untouched. The same mesh
     * object is returned after setShape.
     */
    public static TriangleMesh closeOpening(TriangleMesh triangleMesh, Vector<Integer> openEdgeGroup) {
        Vec3[] vertexPositions = triangleMesh.getVertexPositions();
        MeshVertex[] verts = triangleMesh.getVertices();
        Vector<Vec3> worldVerts = new Vector<Vec3>();
        for (int v=0; v<verts.length; v++) {
            Vec3 vert = new Vec3(verts[v].r);
            worldVerts.addElement(vert);
        }
        TriangleMesh.Edge[] edges = triangleMesh.getEdges();
        TriangleMesh.Face[] faces = triangleMesh.getFaces();

        Vector<Integer> selectedInd = new Vector<Integer>();
        // Sums the group's positions, and the sum is divided after the size check. Example: a
        // square ring at (0,0,0), (2,0,0), (2,2,0) and (0,2,0) sums to (4,4,0) and averages to
        // (1,1,0).
        Vec3 centerPoint = new Vec3();
        for (int i=0; i<openEdgeGroup.size(); i++) {
            int index = openEdgeGroup.elementAt(i);
            selectedInd.addElement(index);
            centerPoint.add(vertexPositions[index]);
        }

        if (openEdgeGroup.size() > 2) {
            // Create a point for cap center
            centerPoint.divideBy(openEdgeGroup.size());
            // The cap vertex goes at index verts.length, after every existing vertex. Old face
            // indices therefore stay valid, and the new faces name the centre by verts.length.
            TriangleMesh.Vertex newVertex = triangleMesh.new Vertex(centerPoint);

            // The cast needs getVertices to return an array whose runtime type is
            // TriangleMesh.Vertex[]; any other array type throws ClassCastException.
            TriangleMesh.Vertex[] v = (TriangleMesh.Vertex[])triangleMesh.getVertices();
            TriangleMesh.Vertex[] newVerts = new TriangleMesh.Vertex[verts.length + 1];
            for (int i = 0; i < verts.length; i++) {
                newVerts[i] = v[i];
            }
            newVerts[verts.length] = newVertex;

            // Create smooth triangles between selection edge, and center point.
            Vector<Vec3> processedSelectionPoints = new Vector<Vec3>();
            Vector<Integer> processedSelectedIndexes = new Vector<Integer>();
            // The walk starts at the first group index. Each pass scans all edges, and whenever an
            // edge leads from the current vertex to an unvisited group vertex, the walk moves
            // there at once, so one pass can advance several steps. It stops after a pass that
            // finds nothing, or after 99 passes. Example: ring edges 0-1, 1-2, 2-3 and 3-0
            // starting at 0 give an order beginning 0, 1.
            int currIndex = openEdgeGroup.elementAt(0);
            boolean done = false;
            int limit = 99;
            while(done == false && limit > 0) {
                limit--;
                Vec3 currPoint = worldVerts.elementAt(currIndex);
                // Only the first pass adds here. Later passes start on a vertex the previous step
                // already recorded.
                if (processedSelectionPoints.contains(currPoint) == false) {
                    processedSelectionPoints.addElement(currPoint);
                    processedSelectedIndexes.addElement(currIndex);
                }
                int found = 0;
                for (int e=0; e<edges.length; e++) {
                    TriangleMesh.Edge currEdge = edges[e];
                    int nextIndex = -1;
                    if (currEdge.v1 == currIndex) {
                        if (selectedInd.contains(currEdge.v2)) {
                            nextIndex = currEdge.v2;
                        }
                    } else if (currEdge.v2 == currIndex) {
                        if (selectedInd.contains(currEdge.v1)) {
                            nextIndex = currEdge.v1;
                        }
                    }
                    // nextIndex stays -1 when the edge does not touch the current vertex or its
                    // other end is outside the group.
                    if (nextIndex > -1) {
                        Vec3 nextVec = worldVerts.elementAt(nextIndex);
                        if (processedSelectionPoints.contains(nextVec) == false) {
                            currIndex = nextIndex;
                            currPoint = worldVerts.elementAt(currIndex);
                            processedSelectionPoints.addElement(currPoint);
                            processedSelectedIndexes.addElement(currIndex);
                            found++;
                        }
                    }
                }
                if (found == 0)
                    done = true;
            }

            for (int i=1; i<processedSelectionPoints.size(); i++) {
                Vec3 pA = processedSelectionPoints.elementAt(i-1);
                Vec3 vec = processedSelectionPoints.elementAt(i);


            }

            // Holds the old faces followed by one fan triangle per consecutive ring pair and one
            // closing triangle, so n ring points add n rows. Example: 10 faces and a ring a,b,c,d
            // give 14 rows. Rows 10 to 12 are (a,b,centre), (b,c,centre) and (c,d,centre), and row
            // 13 is (d,a,centre). The winding of every new triangle follows the walk direction.
            int[][] updatedFaces = new int[faces.length + processedSelectionPoints.size()][3];
            for (int i=0; i<faces.length; i++) {
                TriangleMesh.Face face = faces[i];
                updatedFaces[i][0] = face.v1;
                updatedFaces[i][1] = face.v2;
                updatedFaces[i][2] = face.v3;
            }
            for (int i=1; i<processedSelectedIndexes.size(); i++) {
                int pA = (int)(processedSelectedIndexes.elementAt(i-1));
                int pB = (int)(processedSelectedIndexes.elementAt(i));
                int newPointIndex = faces.length;
                updatedFaces[faces.length + i - 1][0] = pA;
                updatedFaces[faces.length + i - 1][1] = pB;
                updatedFaces[faces.length + i - 1][2] = verts.length;
            }

            // Add geometry connecting first and last point in selection edge.
            int pA = (int)(processedSelectedIndexes.elementAt(processedSelectedIndexes.size()-1));
            int pB = (int)(processedSelectedIndexes.elementAt(0));
            int newPointIndex = faces.length;
            // The closing triangle fills the last row and joins the last walked vertex back to the
            // first.
            updatedFaces[faces.length + processedSelectedIndexes.size() - 1][0] = pA;
            updatedFaces[faces.length + processedSelectedIndexes.size() - 1][1] = pB;
            updatedFaces[faces.length + processedSelectedIndexes.size() - 1][2] = verts.length;

            // setShape receives the enlarged vertex array and the new face rows. The edge array
            // read at the start of this method is not read again afterwards.
            triangleMesh.setShape(newVerts, updatedFaces);

            // Update parameter values as needed to add the new faces.
            ParameterValue[] paramValue = triangleMesh.getParameterValues();
            // The loop is skipped when the mesh has no parameter values.
            for (int i=0; paramValue != null && i<paramValue.length; i++) {
                ParameterValue pv = paramValue[i];
                if (pv instanceof FaceParameterValue) {
                    FaceParameterValue fpv = (FaceParameterValue)pv;
                    double[] oldValue = fpv.getValue();
                    // Each face parameter array grows by the walk length n. The first n-1 new
                    // slots repeat the last old value and the final slot keeps the default 0.
                    // Each vertex parameter array gains one slot for the centre vertex.
                    double[] newValue = new double[oldValue.length + processedSelectedIndexes.size()];
                    // Copy old value.
                    for (int j=0; j<oldValue.length; j++) {
                        newValue[j] = oldValue[j];
                    }
                    for (int j=0; j<processedSelectedIndexes.size()-1; j++) {
                        // Reading oldValue[oldValue.length-1] requires the old face array to be
                        // non-empty.
                        newValue[oldValue.length + j] = oldValue[oldValue.length-1];
                    }
                    fpv.setValue(newValue);
                }
                // Example: a vertex array [0.2, 0.5, 0.9] becomes [0.2, 0.5, 0.9, 0.9], so the
                // centre vertex takes the last old vertex's value.
                if (pv instanceof VertexParameterValue) {
                    VertexParameterValue vpv  = (VertexParameterValue)pv;
                    double[] oldValue = vpv.getValue();
                    double[] newValue = new double[oldValue.length + 1];
                    // Copy old value.
                    for (int j=0; j<oldValue.length; j++) {
                        newValue[j] = oldValue[j];
                    }
                    newValue[oldValue.length] = oldValue[oldValue.length-1];
                    vpv.setValue(newValue);
                }
            }

        }
        return triangleMesh;
    }

    /**
     * Mesh editor command. Only a TriangleMesh in point selection mode (mode 0) is handled. With
     * more than two selected points it caps them. Otherwise it tries automatic hole closing
     * through closeTriangleMesh(TriangleMesh), and it stores the result back in the edited object.
     */
    public static void closeTriangleMesh(ADSWindow window, MeshEditorWindow editorWindow) {
        LayoutModeling layout = new LayoutModeling();
        int pointsUpdated = 0;
        ObjectInfo currObject = editorWindow.getObject();
        Object3D obj = currObject.getObject();
        if (!(obj instanceof TriangleMesh)) {

        }
        else {
            TriangleMesh triangleMesh = (TriangleMesh) obj;

            int selectionMode = editorWindow.getSelectionMode();
            if (selectionMode != 0) {
                // The icon is loaded as a resource through TrimMesh.class. The minimum size is put
                // into UIManager globally, so it also applies to later option panes.
                ImageIcon iconImage = new ImageIcon(TrimMesh.class.getResource("/brinetro/Icons/favicon-32x32.png"));
                UIManager.put("OptionPane.minimumSize",(new Dimension(400,80)));
                JOptionPane.showMessageDialog(null, "Only Point Selection is supported.", "Note", JOptionPane.INFORMATION_MESSAGE, iconImage);
                return;
            }
            boolean[] selection = editorWindow.getSelection();

            // Finds the scene object with the same id as the edited object. If several match, the
            // last one wins, and the variable stays null when none does.
            ObjectInfo realCurrObject = null;
            Scene scene = window.getScene();
            Vector<ObjectInfo> sceneObjects = scene.getObjects();
            for (int j=0; j<sceneObjects.size(); j++) {
                ObjectInfo compareInfo = sceneObjects.elementAt(j);
                if (compareInfo.getId() == currObject.getId()) {
                    realCurrObject = compareInfo;
                }
            }
            CoordinateSystem cs = layout.getCoords(realCurrObject);
            cs.duplicate().fromLocal();
            cs.duplicate().toLocal();

            Vec3[] vertexPositions = triangleMesh.getVertexPositions();
            MeshVertex[] verts = triangleMesh.getVertices();
            Vector<Vec3> worldVerts = new Vector<Vec3>();
            for (int v=0; v<verts.length; v++) {
                Vec3 vert = new Vec3(verts[v].r);
                worldVerts.addElement(vert);
            }
            TriangleMesh.Edge[] edges = triangleMesh.getEdges();
            TriangleMesh.Face[] faces = triangleMesh.getFaces();


            // Find average position for all selected points.
            Vector<Vec3> selectedPoints = new Vector<Vec3>();
            Vector<Integer> selectedInd = new Vector<Integer>();
            Vec3 centerPoint = new Vec3();
            // In point mode the selection array is indexed by vertex. Each selected index adds its
            // position to the running sum and its index to selectedInd, in ascending order.
            for (int i=0; i<selection.length; i++) {
                if (selection[i] == true) {
                    selectedInd.addElement(i);
                    selectedPoints.addElement(worldVerts.elementAt(i));
                    centerPoint.add(worldVerts.elementAt(i));
                }
            }

            // A cap needs at least three points. An empty or one- or two-point selection falls
            // through to automatic hole closing.
            if (selectedPoints.size() > 2) {
                // Create a point for cap center
                centerPoint.divideBy(selectedPoints.size());
                // The centre vertex takes index verts.length, which the new faces below rely on.
                TriangleMesh.Vertex newVertex = triangleMesh.new Vertex(centerPoint);

                TriangleMesh.Vertex[] v = (TriangleMesh.Vertex[])triangleMesh.getVertices();
                TriangleMesh.Vertex[] newVerts = new TriangleMesh.Vertex[verts.length + 1];
                for (int i = 0; i < verts.length; i++) {
                    newVerts[i] = v[i];
                }
                newVerts[verts.length] = newVertex;

                // Create smooth triangles between selection edge, and center point.
                Vector<Vec3> processedSelectionPoints = new Vector<Vec3>();
                Vector<Integer> processedSelectedIndexes = new Vector<Integer>();
                // Because the selection is scanned in ascending order, the walk starts at the
                // lowest selected vertex index. It follows the same edge-walking rules as in
                // closeOpening.
                int currIndex = selectedInd.elementAt(0);
                boolean done = false;
                int limit = 99;
                while(done == false && limit > 0) {
                    limit--;
                    Vec3 currPoint = worldVerts.elementAt(currIndex);
                    if (processedSelectionPoints.contains(currPoint) == false) {
                        processedSelectionPoints.addElement(currPoint);
                        processedSelectedIndexes.addElement(currIndex);
                    }
                    int found = 0;
                    for (int e=0; e<edges.length; e++) {
                        TriangleMesh.Edge currEdge = edges[e];
                        int nextIndex = -1;
                        if (currEdge.v1 == currIndex) {
                            if (selectedInd.contains(currEdge.v2)) {
                                nextIndex = currEdge.v2;
                            }
                        } else if (currEdge.v2 == currIndex) {
                            if (selectedInd.contains(currEdge.v1)) {
                                nextIndex = currEdge.v1;
                            }
                        }
                        if (nextIndex > -1) {
                            Vec3 nextVec = worldVerts.elementAt(nextIndex);
                            if (processedSelectionPoints.contains(nextVec) == false) {
                                currIndex = nextIndex;
                                currPoint = worldVerts.elementAt(currIndex);
                                processedSelectionPoints.addElement(currPoint);
                                processedSelectedIndexes.addElement(currIndex);
                                found++;
                            }
                        }
                    }
                    if (found == 0)
                        done = true;
                }

                for (int i=1; i<processedSelectionPoints.size(); i++) {
                    Vec3 pA = processedSelectionPoints.elementAt(i-1);
                    Vec3 vec = processedSelectionPoints.elementAt(i);


                }

                // Same row layout as in closeOpening: old faces first, then n fan rows for an
                // n-point walk, with the closing row last.
                int[][] updatedFaces = new int[faces.length + processedSelectionPoints.size()][3];
                for (int i=0; i<faces.length; i++) {
                    TriangleMesh.Face face = faces[i];
                    updatedFaces[i][0] = face.v1;
                    updatedFaces[i][1] = face.v2;
                    updatedFaces[i][2] = face.v3;
                }
                for (int i=1; i<processedSelectedIndexes.size(); i++) {
                    int pA = (int)(processedSelectedIndexes.elementAt(i-1));
                    int pB = (int)(processedSelectedIndexes.elementAt(i));
                    int newPointIndex = faces.length;
                    updatedFaces[faces.length + i - 1][0] = pA;
                    updatedFaces[faces.length + i - 1][1] = pB;
                    updatedFaces[faces.length + i - 1][2] = verts.length;
                }

                // Add geometry connecting first and last point in selection edge.
                int pA = (int)(processedSelectedIndexes.elementAt(processedSelectedIndexes.size()-1));
                int pB = (int)(processedSelectedIndexes.elementAt(0));
                int newPointIndex = faces.length;
                updatedFaces[faces.length + processedSelectedIndexes.size() - 1][0] = pA;
                updatedFaces[faces.length + processedSelectedIndexes.size() - 1][1] = pB;
                updatedFaces[faces.length + processedSelectedIndexes.size() - 1][2] = verts.length;

                // The editor receives the new mesh and redraws before the parameter arrays are
                // resized below.
                triangleMesh.setShape(newVerts, updatedFaces);
                editorWindow.setMesh(triangleMesh);
                editorWindow.updateImage();

                // Update parameter values as needed to add the new faces.
                ParameterValue[] paramValue = triangleMesh.getParameterValues();
                for (int i=0; i<paramValue.length; i++) {
                    ParameterValue pv = paramValue[i];
                    if (pv instanceof FaceParameterValue) {
                        FaceParameterValue fpv = (FaceParameterValue)pv;
                        double[] oldValue = fpv.getValue();
                        // Example: with 10 old faces and a 4-point walk, the array grows to 14.
                        // Rows 10 to 12 copy oldValue[9], and row 13 keeps the default 0.0.
                        double[] newValue = new double[oldValue.length + processedSelectedIndexes.size()];
                        // Copy old value.
                        for (int j=0; j<oldValue.length; j++) {
                            newValue[j] = oldValue[j];
                        }
                        for (int j=0; j<processedSelectedIndexes.size()-1; j++) {
                            newValue[oldValue.length + j] = oldValue[oldValue.length-1];
                        }
                        fpv.setValue(newValue);
                    }
                    if (pv instanceof VertexParameterValue) {
                        VertexParameterValue vpv  = (VertexParameterValue)pv;
                        double[] oldValue = vpv.getValue();
                        double[] newValue = new double[oldValue.length + 1];
                        // Copy old value.
                        for (int j=0; j<oldValue.length; j++) {
                            newValue[j] = oldValue[j];
                        }
                        // The centre vertex takes the last old vertex's value, so the old array
                        // must not be empty.
                        newValue[oldValue.length] = oldValue[oldValue.length-1];
                        vpv.setValue(newValue);
                    }
                }

                // The mesh is stored back in the object, and its cached meshes are cleared so
                // later rendering rebuilds from the new shape before the view repaints.
                currObject.setObject(triangleMesh);
                currObject.clearCachedMeshes();
                editorWindow.getView().repaint();
            } else {
                System.out.println("No selection. Trying to auto close holes. ");

                // Each closed group appends exactly one vertex, so comparing vertex counts before
                // and after tells whether any group was closed.
                int prePointCount = triangleMesh.getVertexPositions().length;

                triangleMesh = closeTriangleMesh(triangleMesh);

                int postPointCount = triangleMesh.getVertexPositions().length;

                // An unchanged count means no group of three or more boundary vertices was found,
                // and the object is left as it was.
                if (prePointCount >= postPointCount) {
                    ImageIcon iconImage = new ImageIcon(TrimMesh.class.getResource("/brinetro/Icons/favicon-32x32.png"));
                    UIManager.put("OptionPane.minimumSize",(new Dimension(400,80)));
                    JOptionPane.showMessageDialog(null, "Couldn't close mesh.", "Error", JOptionPane.INFORMATION_MESSAGE, iconImage);
                    return;
                }

                // Same update order as the selection branch: editor mesh, editor image, stored
                // object, cache clear, repaint.
                editorWindow.setMesh(triangleMesh);
                editorWindow.updateImage();
                currObject.setObject(triangleMesh);
                currObject.clearCachedMeshes();
                editorWindow.getView().repaint();

            }
        }
    }

    /**
     * Removes the vertex deleteIndex and fills the gap with a fan over its edge neighbours,
     * anchored at the first vertex of the walked ring. A notice is printed first. The vertex must
     * have at least three edge neighbours, or nothing changes. Vertex indices above deleteIndex
     * shift down by one in both the faces and the vertex parameter arrays.
     */
    public static void closeTriangleMeshNonAdd(ADSWindow window, MeshEditorWindow editorWindow, int deleteIndex) {
        LayoutModeling layout = new LayoutModeling();
        System.out.println("DEPRICATED");

        int pointsUpdated = 0;
        ObjectInfo currObject = editorWindow.getObject();
        Object3D obj = currObject.getObject();
        if (!(obj instanceof TriangleMesh)) {

        }
        else {
            TriangleMesh triangleMesh = (TriangleMesh) obj;
            TriangleMesh.Edge[] edges = triangleMesh.getEdges();
            TriangleMesh.Face[] faces = triangleMesh.getFaces();

            // Each edge touching deleteIndex adds its other end, so neighbours appear in edge
            // array order.
            Vector<Integer> edgeIndices = new Vector<Integer>();
            for (int i=0; i<edges.length; i++) {
                TriangleMesh.Edge currEdge = edges[i];
                if (currEdge.v1 == deleteIndex)
                    edgeIndices.addElement(currEdge.v2);
                if (currEdge.v2 == deleteIndex)
                    edgeIndices.addElement(currEdge.v1);
            }

            // Fewer than three neighbours cannot form a fan, so the method returns with the mesh
            // unchanged.
            if (edgeIndices.size() < 3) {
                System.out.println("Error: Unable to simplify single point.");
                return;
            }

            ObjectInfo realCurrObject = null;
            Scene scene = window.getScene();
            Vector<ObjectInfo> sceneObjects = scene.getObjects();
            for (int j=0; j<sceneObjects.size(); j++) {
                ObjectInfo compareInfo = sceneObjects.elementAt(j);
                if (compareInfo.getId() == currObject.getId()) {
                    realCurrObject = compareInfo;
                }
            }
            CoordinateSystem cs = layout.getCoords(realCurrObject);
            cs.duplicate().fromLocal();
            cs.duplicate().toLocal();

            Vec3[] vertexPositions = triangleMesh.getVertexPositions();
            MeshVertex[] verts = triangleMesh.getVertices();
            Vector<Vec3> worldVerts = new Vector<Vec3>();
            for (int v=0; v<verts.length; v++) {
                Vec3 vert = new Vec3(verts[v].r);
                worldVerts.addElement(vert);
            }
            for (int i=0; i<verts.length; i++) {
            }


            // Find average position for all neighbouring points.
            Vector<Vec3> selectedPoints = new Vector<Vec3>();
            Vector<Integer> selectedInd = new Vector<Integer>();
            Vec3 centerPoint = new Vec3();
            for (int i=0; i<edgeIndices.size(); i++) {
                int index = edgeIndices.elementAt(i);
                selectedInd.addElement(index);
                selectedPoints.addElement(worldVerts.elementAt(index));
                centerPoint.add(worldVerts.elementAt(index));
            }

            // After the check above, this test always passes, because selectedPoints has one entry
            // per neighbour.
            if (selectedPoints.size() > 2) {
                centerPoint.divideBy(selectedPoints.size());
                TriangleMesh.Vertex[] v = (TriangleMesh.Vertex[])triangleMesh.getVertices();

                // Walk the ring of neighbouring points in edge order.
                Vector<Vec3> processedSelectionPoints = new Vector<Vec3>();
                Vector<Integer> processedSelectedIndexes = new Vector<Integer>();
                // The ring walk starts at the first neighbour in edge order and uses the same
                // rules as closeOpening.
                int currIndex = selectedInd.elementAt(0);
                boolean done = false;
                int limit = 99;
                while(done == false && limit > 0) {
                    limit--;
                    Vec3 currPoint = worldVerts.elementAt(currIndex);
                    if (processedSelectionPoints.contains(currPoint) == false) {
                        processedSelectionPoints.addElement(currPoint);
                        processedSelectedIndexes.addElement(currIndex);
                    }
                    int found = 0;
                    for (int e=0; e<edges.length; e++) {
                        TriangleMesh.Edge currEdge = edges[e];
                        int nextIndex = -1;
                        if (currEdge.v1 == currIndex) {
                            if (selectedInd.contains(currEdge.v2)) {
                                nextIndex = currEdge.v2;
                            }
                        } else if (currEdge.v2 == currIndex) {
                            if (selectedInd.contains(currEdge.v1)) {
                                nextIndex = currEdge.v1;
                            }
                        }
                        if (nextIndex > -1) {
                            Vec3 nextVec = worldVerts.elementAt(nextIndex);
                            if (processedSelectionPoints.contains(nextVec) == false) {
                                currIndex = nextIndex;
                                currPoint = worldVerts.elementAt(currIndex);
                                processedSelectionPoints.addElement(currPoint);
                                processedSelectedIndexes.addElement(currIndex);
                                found++;
                            }
                        }
                    }
                    if (found == 0)
                        done = true;
                }

                // Orientation test. The ring normal comes from its first, middle and last
                // vertices. It is compared with each existing face that holds the first and second
                // ring vertices once each, and an angle above 90 between the two normals sets
                // flip2. Example: for a 5-point ring, pA is ring[0], pB is ring[1], pMid is
                // ring[2] and pEnd is ring[4].
                boolean flip2 = false;
                if (processedSelectedIndexes.size() > 2) {
                    int pA = processedSelectedIndexes.elementAt(0);
                    int pB = processedSelectedIndexes.elementAt(1);
                    int pMid = processedSelectedIndexes.elementAt(processedSelectedIndexes.size()/2);
                    int pEnd = processedSelectedIndexes.elementAt(processedSelectedIndexes.size()-1);
                    Vec3 edgeNormal = Vec3.getFaceNormal(v[pA].r, v[pMid].r, v[pEnd].r);

                    int aFaceIndex, bFaceIndex;
                    int aMatchingVertCount, bMatchingVertCount;
                    for (int j=0; j<faces.length; j++) {
                        TriangleMesh.Face face = faces[j];
                        aFaceIndex = -1; bFaceIndex = -1;
                        aMatchingVertCount = 0; bMatchingVertCount = 0;
                        if (face.v1 == pA) {
                            aMatchingVertCount++;
                            aFaceIndex = 1;
                        }
                        if (face.v1 == pB) {
                            bMatchingVertCount++;
                            bFaceIndex = 1;
                        }
                        if (face.v2 == pA) {
                            aMatchingVertCount++;
                            aFaceIndex = 2;
                        }
                        if (face.v2 == pB) {
                            bMatchingVertCount++;
                            bFaceIndex = 2;
                        }
                        if (face.v3 == pA) {
                            aMatchingVertCount++;
                            aFaceIndex = 3;
                        }
                        if (face.v3 == pB) {
                            bMatchingVertCount++;
                            bFaceIndex = 3;
                        }
                        if (aMatchingVertCount == 1 && bMatchingVertCount == 1) {
                            Vec3 faceNormal = Vec3.getFaceNormal(v[face.v1].r, v[face.v2].r, v[face.v3].r);
                            double normalAngle = Vec3.getAngle(edgeNormal, new Vec3(), faceNormal);
                            if (normalAngle > 90) {
                                flip2 = true;
                            }
                        }
                    }
                }

                // Reversing both lists and then rotating them right by one keeps the first vertex
                // at the front while reversing the walk direction. This flips the winding of every
                // fan triangle. Example: [a,b,c,d,e] reverses to [e,d,c,b,a] and rotates to
                // [a,e,d,c,b].
                if (flip2) {
                    System.out.println("Flipping alteration edge order to maintain face continuity. ");
                    // Shift internal ordered points list;
                    Collections.reverse(processedSelectionPoints);
                    Collections.reverse(processedSelectedIndexes);
                    int lastIndex = processedSelectedIndexes.lastElement();
                    for (int i=processedSelectedIndexes.size()-1; i>0; i--) {
                        processedSelectedIndexes.set(i, processedSelectedIndexes.get(i-1));
                    }
                    processedSelectedIndexes.set(0, lastIndex);
                    Vec3 lastPoint = processedSelectionPoints.lastElement();
                    for (int i=processedSelectionPoints.size()-1; i>0; i--) {
                        processedSelectionPoints.set(i, processedSelectionPoints.get(i-1));
                    }
                    processedSelectionPoints.set(0, lastPoint);
                }

                // Add triangle faces for each segment
                int selectedVert = processedSelectedIndexes.elementAt(0);
                int[][] updatedFaces = new int[faces.length + processedSelectionPoints.size() - 2][3];
                for (int i=0; i<faces.length; i++) {
                    TriangleMesh.Face face = faces[i];
                    updatedFaces[i][0] = face.v1;
                    updatedFaces[i][1] = face.v2;
                    updatedFaces[i][2] = face.v3;
                }
                for (int i=2; i<processedSelectedIndexes.size(); i++) {
                    int pA = (int)(processedSelectedIndexes.elementAt(i-1));
                    int pB = (int)(processedSelectedIndexes.elementAt(i));
                    int insertIndex = faces.length + i-1 - 1;

                    updatedFaces[insertIndex][0] = pA;
                    updatedFaces[insertIndex][1] = pB;
                    updatedFaces[insertIndex][2] = selectedVert;
                }

                // Test simplified mesh
                TriangleMesh.Vertex[] newVerts = new TriangleMesh.Vertex[verts.length - 1];
                for (int i=0; i<v.length; i++) {
                    if (i < deleteIndex)
                        newVerts[i] = v[i];
                    else if (i > deleteIndex)
                        newVerts[i-1] = v[i-0];
                }

                // Sized for keeping every face and adding n-2 fan faces, where n is the ring
                // length, then trimmed to the rows written. Example: 20 faces with 5 at the
                // deleted vertex and a 5-point ring give 15 kept plus 3 new, so 18 rows.
                int[][] updatedFaces2 = new int[faces.length + processedSelectionPoints.size() - 2][3];
                // Counts the rows written so far, first kept faces and then fan faces.
                int insertIndex = 0;
                for (int i=0; i<faces.length; i++) {
                    TriangleMesh.Face face = faces[i];

                    int v1 = face.v1;
                    int v2 = face.v2;
                    int v3 = face.v3;
                    boolean skip = false;
                    // Any face that uses deleteIndex is dropped. Indices above it are lowered by
                    // one to match the shortened vertex array.
                    if (v1 > deleteIndex)
                        v1--;
                    else if (v1 == deleteIndex)
                        skip = true;
                    if (v2 > deleteIndex)
                        v2--;
                    else if (v2 == deleteIndex)
                        skip = true;
                    if (v3 > deleteIndex)
                        v3--;
                    else if (v3 == deleteIndex)
                        skip = true;

                    if (skip == false) {
                        updatedFaces2[insertIndex][0] = v1;
                        updatedFaces2[insertIndex][1] = v2;
                        updatedFaces2[insertIndex][2] = v3;
                        insertIndex++;
                    }
                }
                // Fan rows are read from updatedFaces and only need the index shift. Example: with
                // deleteIndex 4, ring vertex 7 becomes 6 and vertex 2 stays 2.
                for (int i=0; i<processedSelectionPoints.size()-2; i++) {
                    int[] face = updatedFaces[i+faces.length];
                    int v1 = face[0];
                    int v2 = face[1];
                    int v3 = face[2];
                if (v1 > deleteIndex)
                    v1--;
                if (v2 > deleteIndex)
                    v2--;
                if (v3 > deleteIndex)
                    v3--;
                    // Fan faces go straight after the kept faces.
                    updatedFaces2[insertIndex][0] = v1;
                    updatedFaces2[insertIndex][1] = v2;
                    updatedFaces2[insertIndex][2] = v3;
                    insertIndex++;
                }
                updatedFaces2 = Arrays.copyOf(updatedFaces2, insertIndex);

                // The mesh now has one vertex fewer, and its face table is made of the kept faces
                // followed by the fan faces.
                triangleMesh.setShape(newVerts, updatedFaces2);
                editorWindow.setMesh(triangleMesh);
                editorWindow.updateImage();

                // Update parameter values as needed to add the new faces.
                ParameterValue[] paramValue = triangleMesh.getParameterValues();
                for (int i=0; i<paramValue.length; i++) {
                    ParameterValue pv = paramValue[i];
                    if (pv instanceof FaceParameterValue) {
                        FaceParameterValue fpv = (FaceParameterValue)pv;
                        double[] oldValue = fpv.getValue();
                        // The array is sized to the new face count. The same drop test as the face
                        // loop decides which faces are kept, so kept values stay aligned with
                        // their faces. Example: with 20 faces, 5 dropped and 3 fan faces, k
                        // reaches 15 and slots 15 to 17 take oldValue[19].
                        double[] newValue = new double[updatedFaces2.length];
                        // Copy old values of kept faces.
                        int k = 0;
                        for (int j=0; j<faces.length; j++) {
                            if (faces[j].v1 != deleteIndex && faces[j].v2 != deleteIndex && faces[j].v3 != deleteIndex)
                                newValue[k++] = oldValue[j];
                        }
                        for (int j=k; j<newValue.length; j++) {
                            newValue[j] = oldValue[oldValue.length-1];
                        }
                        fpv.setValue(newValue);
                    }
                    if (pv instanceof VertexParameterValue) {
                        VertexParameterValue vpv  = (VertexParameterValue)pv;
                        double[] oldValue = vpv.getValue();
                        // The vertex values shrink by one with the same shift as the vertex array,
                        // so each remaining vertex keeps its own value.
                        double[] newValue = new double[oldValue.length - 1];
                        // Copy old value, skipping the deleted vertex.
                        for (int j=0; j<oldValue.length; j++) {
                            if (j < deleteIndex)
                                newValue[j] = oldValue[j];
                            else if (j > deleteIndex)
                                newValue[j-1] = oldValue[j];
                        }
                        vpv.setValue(newValue);
                    }
                }

                // The stored object takes the edited mesh and its cached meshes are cleared before
                // the view repaints.
                currObject.setObject(triangleMesh);
                currObject.clearCachedMeshes();
                editorWindow.getView().repaint();
            }
        }
    }

    // Add curve object through the given points.
    public static void addCurve(ADSWindow window, Vector<Vec3> points) {
        // Each point gets smoothness 0. The array holds references to the caller's Vec3 objects.
        Vec3[] pointArray = new Vec3[points.size()];
        float[] smooths = new float[points.size()];
        for (int i=0; i<points.size(); i++) {
            smooths[i] = 0.0f;
            Vec3 p = points.elementAt(i);
            pointArray[i] = p;
        }
        Curve curve = new Curve(pointArray, smooths, 0, false);
        // The curve is placed with a default CoordinateSystem under the name "DEBUG". It is added
        // to the window with a null second argument, and the window image is then redrawn.
        ObjectInfo info = new ObjectInfo(curve, new CoordinateSystem(), "DEBUG");
        window.addObject(info, null);
        window.updateImage();
    }
}
