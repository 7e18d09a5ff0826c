/*
 * Draws B-rep editing overlays on top of the normal scene render and lets the user pick and drag
 * those primitives with the mouse. The overlays are outlines of highlighted faces, every edge and
 * vertex, the control net of the selected face's NURBS patch and the active trim loops. All
 * geometry and selection state come from the owning editor window, and every selection change or
 * move is sent back through it. A press tests control points, then vertices, then edges, then
 * faces, and only while the current tool is a MoveObjectTool. Vertex and control-point drags begin
 * on press, move nothing until the pointer has moved 2 pixels, and finish on release. A press on
 * empty space with something selected clears the selection on release, unless the pointer moved in
 * between.
 */
package brinetro;

import brinetro.math.Vec3;

import buoy.event.WidgetMouseEvent;
import buoy.widget.RowContainer;

import java.awt.Color;
import java.util.List;

public class STEPBRepViewer extends SceneViewer {
    private final STEPBRepEditorWindow editorWindow;
    /**
     * Set when a press hit nothing while a selection existed. A drag of 2 or more pixels cancels
     * it, and otherwise the release clears the selection.
     */
    private boolean pendingClearSelection;
    private java.awt.Point pendingClearPoint;
    private boolean draggingVertex;
    /**
     * Stays false until the pointer moves at least 2 pixels from clickPoint, so a plain click on a
     * vertex selects it without moving it.
     */
    private boolean vertexDragCommitted;
    private boolean draggingControlPoint;
    /**
     * Plays the same role as vertexDragCommitted for control-point drags.
     */
    private boolean controlPointDragCommitted;
    /**
     * True when the press was used for picking, so drag and release events are kept from the base
     * viewer's tool handling.
     */
    private boolean handledPrimitivePress;
    private int dragVertexIndex;
    private int dragControlU;
    private int dragControlV;
    /**
     * View-space depth of the picked point, used to turn mouse positions back into world points on
     * a plane parallel to the screen.
     */
    private double dragDepth;

    public STEPBRepViewer(int position, ADSWindow window, Scene scene, RowContainer controls, STEPBRepEditorWindow parent) {
        super(position, window, scene, controls, parent);
        this.editorWindow = parent;
        // -1 marks that no vertex or control point is being dragged.
        dragVertexIndex = -1;
        dragControlU = -1;
        dragControlV = -1;
    }

    @Override
    public synchronized void updateImage() {
        // The base image is rendered first so the overlays are drawn on top of it.
        super.updateImage();
        drawBRepPrimitives();
    }

    private void drawBRepPrimitives() {
        if (editorWindow == null) {
            return;
        }

        Color edgeColor = new Color(0.10f, 0.55f, 0.95f, 0.95f);
        Color selectedEdgeColor = new Color(1.00f, 0.45f, 0.10f, 1f);
        Color vertexFill = new Color(1.00f, 0.70f, 0.10f, 0.95f);
        Color vertexStroke = new Color(0.95f, 0.45f, 0.05f, 1f);
        Color selectedVertexFill = new Color(0.15f, 0.95f, 0.65f, 0.95f);
        Color selectedVertexStroke = new Color(0.00f, 0.65f, 0.45f, 1f);
        Color faceLoopColor = new Color(1.00f, 0.90f, 0.20f, 1f);
        Color controlNetColor = new Color(0.15f, 0.95f, 0.65f, 1f);
        Color controlPointFill = new Color(0.15f, 0.95f, 0.65f, 0.95f);
        Color controlPointStroke = new Color(0.00f, 0.60f, 0.35f, 1f);
        Color trimLineColor = new Color(1.0f, 0.08f, 0.08f, 1f);
        Color trimPointFill = new Color(1.0f, 0.12f, 0.12f, 1f);
        Color trimPointStroke = new Color(0.55f, 0.0f, 0.0f, 1f);

        // Only highlighted faces get their loops outlined. The modulo index joins the last point
        // back to the first, so a 4-point loop draws 0-1, 1-2, 2-3 and 3-0.
        for (STEPBRepEditorWindow.BRepEditorFace face : editorWindow.getEditorFaces()) {
            if (!editorWindow.isFaceHighlighted(face.index)) {
                continue;
            }
            for (int loopIndex = 0; loopIndex < face.loops.size(); loopIndex++) {
                List<Vec3> loop = editorWindow.getFaceLoopWorldVertices(face, loopIndex);
                for (int i = 0; i < loop.size(); i++) {
                    drawOverlayLine(loop.get(i), loop.get((i + 1) % loop.size()), faceLoopColor, 1.5f);
                }
            }
        }

        for (int i = 0; i < editorWindow.getEditorEdges().size(); i++) {
            Vec3 start = editorWindow.getEdgeWorldStart(i);
            Vec3 end = editorWindow.getEdgeWorldEnd(i);
            // The selected edge is drawn orange at width 2.0, and every other edge is drawn blue
            // at width 1.5.
            drawOverlayLine(start, end, editorWindow.getSelectionKind() == STEPBRepEditorWindow.SelectionKind.EDGE
                    && editorWindow.getSelectedEdgeIndex() == i ? selectedEdgeColor : edgeColor,
                    editorWindow.getSelectionKind() == STEPBRepEditorWindow.SelectionKind.EDGE
                            && editorWindow.getSelectedEdgeIndex() == i ? 2.0f : 1.5f);
        }

        for (int i = 0; i < editorWindow.getEditorVertices().size(); i++) {
            Vec3 worldPosition = editorWindow.getVertexWorldPosition(i);
            // The world position is projected to screen space and rounded to whole pixels. A
            // selected vertex gets radius 5 and the others radius 4.
            brinetro.math.Vec2 screen = theCamera.getWorldToScreen().timesXY(worldPosition);
            int x = (int) Math.round(screen.x);
            int y = (int) Math.round(screen.y);
            boolean selected = editorWindow.getSelectionKind() == STEPBRepEditorWindow.SelectionKind.VERTEX
                    && editorWindow.getSelectedVertexIndex() == i;
            fillCircle(x, y, selected ? 5 : 4, selected ? selectedVertexFill : vertexFill);
            drawCircle(x, y, selected ? 5 : 4, selected ? selectedVertexStroke : vertexStroke);
        }

        if (editorWindow.selectedFaceHasNurbsPatch()) {
            Vec3[][] controlPoints = editorWindow.getSelectedFaceControlPointsWorld();
            for (int u = 0; u < controlPoints.length; u++) {
                for (int v = 0; v < controlPoints[u].length; v++) {
                    // The bounds check on the next row lets rows of different lengths be drawn
                    // without going past the end of a shorter row.
                    if (u + 1 < controlPoints.length && v < controlPoints[u + 1].length) {
                        drawOverlayLine(controlPoints[u][v], controlPoints[u + 1][v], controlNetColor, 1.25f);
                    }
                    if (v + 1 < controlPoints[u].length) {
                        drawOverlayLine(controlPoints[u][v], controlPoints[u][v + 1], controlNetColor, 1.25f);
                    }
                }
            }

            for (int u = 0; u < controlPoints.length; u++) {
                for (int v = 0; v < controlPoints[u].length; v++) {
                    brinetro.math.Vec2 screen = theCamera.getWorldToScreen().timesXY(controlPoints[u][v]);
                    int x = (int) Math.round(screen.x);
                    int y = (int) Math.round(screen.y);
                    // A selected control point reuses the selected-vertex colours at radius 5, and
                    // the others are drawn at radius 3.
                    boolean selected = editorWindow.getSelectionKind() == STEPBRepEditorWindow.SelectionKind.CONTROL_POINT
                            && editorWindow.getSelectedControlU() == u
                            && editorWindow.getSelectedControlV() == v;
                    fillCircle(x, y, selected ? 5 : 3, selected ? selectedVertexFill : controlPointFill);
                    drawCircle(x, y, selected ? 5 : 3, selected ? selectedVertexStroke : controlPointStroke);
                }
            }
        }

        // Trim loops are drawn as closed red polylines of width 3.5, with a 5-pixel dot at each
        // point.
        java.util.List<java.util.List<Vec3>> trimLoops = editorWindow.getActiveTrimLoopsWorld();
        if (!trimLoops.isEmpty()) {
            for (java.util.List<Vec3> loop : trimLoops) {
                for (int i = 0; i < loop.size(); i++) {
                    Vec3 a = loop.get(i);
                    Vec3 b = loop.get((i + 1) % loop.size());
                    drawOverlayLine(a, b, trimLineColor, 3.5f);
                }
                for (Vec3 point : loop) {
                    brinetro.math.Vec2 screen = theCamera.getWorldToScreen().timesXY(point);
                    int x = (int) Math.round(screen.x);
                    int y = (int) Math.round(screen.y);
                    fillCircle(x, y, 5, trimPointFill);
                    drawCircle(x, y, 5, trimPointStroke);
                }
            }
        }
    }

    @Override
    protected void mousePressed(WidgetMouseEvent e) {
        // Reset on every press, so a flag left over from an earlier gesture cannot block the base
        // viewer.
        handledPrimitivePress = false;
        if (shouldHandlePrimitiveSelection()) {
            java.awt.Point point = e.getPoint();
            // Control points are tested first, within 8 pixels, so they win over vertices or edges
            // lying under them on screen.
            int[] controlHit = findControlPointHit(point, 8d);
            if (controlHit != null) {
                handledPrimitivePress = true;
                // clickPoint and dragPoint are the fields inherited from the base viewer. Setting
                // them here makes the 2-pixel drag threshold measure from this press.
                clickPoint = point;
                dragPoint = point;
                editorWindow.selectControlPoint(controlHit[0], controlHit[1]);
                beginControlPointDrag(point, controlHit[0], controlHit[1]);
                return;
            }
            int vertexIndex = findVertexHit(point, 8d);
            if (vertexIndex >= 0) {
                handledPrimitivePress = true;
                clickPoint = point;
                dragPoint = point;
                editorWindow.selectVertex(vertexIndex);
                // This repeats the same tool test that allowed picking, so with the current test
                // the drag always starts.
                if (shouldHandleVertexDrag()) {
                    beginVertexDrag(point, vertexIndex);
                }
                return;
            }
            // Edges use a tighter 6-pixel radius than points, so a click near a vertex still picks
            // the vertex.
            int edgeIndex = findEdgeHit(point, 6d);
            if (edgeIndex >= 0) {
                handledPrimitivePress = true;
                clickPoint = point;
                dragPoint = point;
                editorWindow.selectEdge(edgeIndex);
                return;
            }
            // The result is the smallest face on screen that contains the point, and faces are
            // tried only after every point and edge test has missed.
            int faceIndex = findFaceHit(point);
            if (faceIndex >= 0) {
                handledPrimitivePress = true;
                clickPoint = point;
                dragPoint = point;
                System.out.println("[BREP-EDITOR] Face hit " + faceIndex);
                editorWindow.selectFace(faceIndex);
                return;
            }
            // The clear is deferred to release, so a press that turns into a camera drag keeps the
            // selection.
            if (editorWindow.getSelectionKind() != STEPBRepEditorWindow.SelectionKind.NONE) {
                pendingClearSelection = true;
                pendingClearPoint = point;
            }
        }

        // Presses not used for picking, including the pending-clear case, still go to the base
        // viewer so its tool behaviour works as usual.
        super.mousePressed(e);
    }

    @Override
    protected void mouseDragged(WidgetMouseEvent e) {
        if (pendingClearSelection && pendingClearPoint != null) {
            java.awt.Point point = e.getPoint();
            // Moving 2 or more pixels on either axis cancels the clear. For example, a press at
            // (100,100) dragged to (101,102) cancels it because dy is 2.
            if (Math.abs(point.x - pendingClearPoint.x) >= 2 || Math.abs(point.y - pendingClearPoint.y) >= 2) {
                pendingClearSelection = false;
                pendingClearPoint = null;
            }
        }
        // The index must still match the selection, so if the selection changed during the drag,
        // the vertex is no longer moved.
        if (draggingVertex && dragVertexIndex == editorWindow.getSelectedVertexIndex()) {
            java.awt.Point point = e.getPoint();
            if (!vertexDragCommitted) {
                // Before commit, motion of less than 2 pixels on both axes is ignored.
                if (clickPoint == null || (Math.abs(point.x - clickPoint.x) < 2 && Math.abs(point.y - clickPoint.y) < 2)) {
                    return;
                }
                vertexDragCommitted = true;
            }
            // The new mouse point is unprojected at the saved depth, so the vertex keeps its
            // distance from the camera.
            editorWindow.moveSelectedVertexTo(theCamera.convertScreenToWorld(e.getPoint(), dragDepth, false));
            return;
        }
        if (draggingControlPoint && dragControlU == editorWindow.getSelectedControlU() && dragControlV == editorWindow.getSelectedControlV()) {
            java.awt.Point point = e.getPoint();
            if (!controlPointDragCommitted) {
                if (clickPoint == null || (Math.abs(point.x - clickPoint.x) < 2 && Math.abs(point.y - clickPoint.y) < 2)) {
                    return;
                }
                controlPointDragCommitted = true;
            }
            editorWindow.moveSelectedControlPointTo(theCamera.convertScreenToWorld(e.getPoint(), dragDepth, false));
            return;
        }
        // Taken together, these two checks stop every drag that follows a picking press from
        // reaching the base viewer.
        if (handledPrimitivePress && clickPoint == null) {
            return;
        }
        if (handledPrimitivePress && clickPoint != null) {
            return;
        }
        super.mouseDragged(e);
    }

    @Override
    protected void mouseReleased(WidgetMouseEvent e) {
        if (draggingVertex) {
            // The last mouse position is applied on release so that final motion is not lost.
            if (vertexDragCommitted && dragVertexIndex == editorWindow.getSelectedVertexIndex()) {
                editorWindow.moveSelectedVertexTo(theCamera.convertScreenToWorld(e.getPoint(), dragDepth, false));
            }
            endVertexDrag();
            return;
        }
        if (draggingControlPoint) {
            if (controlPointDragCommitted && dragControlU == editorWindow.getSelectedControlU() && dragControlV == editorWindow.getSelectedControlV()) {
                editorWindow.moveSelectedControlPointTo(theCamera.convertScreenToWorld(e.getPoint(), dragDepth, false));
            }
            endControlPointDrag();
            return;
        }
        // If the clear is still pending here, the pointer stayed within 2 pixels of the press.
        if (pendingClearSelection) {
            pendingClearSelection = false;
            pendingClearPoint = null;
            handledPrimitivePress = false;
            editorWindow.clearPrimitiveSelection();
            return;
        }
        if (handledPrimitivePress) {
            handledPrimitivePress = false;
            // Cleared so the next press starts without an old click point.
            clickPoint = null;
            dragPoint = null;
            return;
        }
        super.mouseReleased(e);
    }

    private boolean shouldHandlePrimitiveSelection() {
        return getCurrentTool() instanceof MoveObjectTool;
    }

    private boolean shouldHandleVertexDrag() {
        return getCurrentTool() instanceof MoveObjectTool;
    }

    private void beginVertexDrag(java.awt.Point point, int vertexIndex) {
        Vec3 vertexPosition = editorWindow.getSelectedVertexWorldPosition();
        // With no position, no drag state is set. The press stays marked as handled, so release
        // only resets it.
        if (vertexPosition == null) {
            return;
        }
        draggingVertex = true;
        vertexDragCommitted = false;
        dragVertexIndex = vertexIndex;
        // timesZ gives the point's depth in view space, which convertScreenToWorld needs later.
        dragDepth = theCamera.getWorldToView().timesZ(vertexPosition);
        clickPoint = point;
        dragPoint = point;
    }

    private void endVertexDrag() {
        draggingVertex = false;
        vertexDragCommitted = false;
        handledPrimitivePress = false;
        // -1 restores the no-drag marker.
        dragVertexIndex = -1;
    }

    private void beginControlPointDrag(java.awt.Point point, int u, int v) {
        Vec3 controlPosition = editorWindow.getSelectedControlPointWorldPosition();
        if (controlPosition == null) {
            return;
        }
        draggingControlPoint = true;
        controlPointDragCommitted = false;
        dragControlU = u;
        dragControlV = v;
        dragDepth = theCamera.getWorldToView().timesZ(controlPosition);
        clickPoint = point;
        dragPoint = point;
    }

    private void endControlPointDrag() {
        draggingControlPoint = false;
        controlPointDragCommitted = false;
        handledPrimitivePress = false;
        dragControlU = -1;
        dragControlV = -1;
    }

    private int findVertexHit(java.awt.Point point, double pixelRadius) {
        int bestIndex = -1;
        // Squared distances are compared to avoid a square root. With radius 8 the limit is 64, so
        // a vertex offset by (3,4) pixels at distance squared 25 is hit.
        double bestDist2 = pixelRadius * pixelRadius;
        for (int i = 0; i < editorWindow.getEditorVertices().size(); i++) {
            Vec3 position = editorWindow.getVertexWorldPosition(i);
            brinetro.math.Vec2 screen = theCamera.getWorldToScreen().timesXY(position);
            double dx = point.x - screen.x;
            double dy = point.y - screen.y;
            double dist2 = dx * dx + dy * dy;
            // Using <= means that of two vertices at the same distance, the later index wins.
            if (dist2 <= bestDist2) {
                bestDist2 = dist2;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Returns {u, v} of the nearest control point within the radius, or null if there is no patch
     * or nothing is close enough.
     */
    private int[] findControlPointHit(java.awt.Point point, double pixelRadius) {
        if (!editorWindow.selectedFaceHasNurbsPatch()) {
            return null;
        }
        Vec3[][] controlPoints = editorWindow.getSelectedFaceControlPointsWorld();
        int[] best = null;
        double bestDist2 = pixelRadius * pixelRadius;
        for (int u = 0; u < controlPoints.length; u++) {
            for (int v = 0; v < controlPoints[u].length; v++) {
                brinetro.math.Vec2 screen = theCamera.getWorldToScreen().timesXY(controlPoints[u][v]);
                double dx = point.x - screen.x;
                double dy = point.y - screen.y;
                double dist2 = dx * dx + dy * dy;
                if (dist2 <= bestDist2) {
                    bestDist2 = dist2;
                    best = new int[] { u, v };
                }
            }
        }
        return best;
    }

    private int findEdgeHit(java.awt.Point point, double pixelRadius) {
        int bestIndex = -1;
        // The limit is in plain pixels because pointSegmentDistance returns a real distance, not a
        // squared one.
        double bestDist = pixelRadius;
        for (int i = 0; i < editorWindow.getEditorEdges().size(); i++) {
            Vec3 start = editorWindow.getEdgeWorldStart(i);
            Vec3 end = editorWindow.getEdgeWorldEnd(i);
            brinetro.math.Vec2 a = theCamera.getWorldToScreen().timesXY(start);
            brinetro.math.Vec2 b = theCamera.getWorldToScreen().timesXY(end);
            double dist = pointSegmentDistance(point.x, point.y, a.x, a.y, b.x, b.y);
            if (dist <= bestDist) {
                bestDist = dist;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Returns the pixel distance from p to the closest point on segment a-b. t is the projection
     * of p onto the segment direction, clamped to [0,1]. For a=(0,0), b=(10,0) and p=(15,3), t is
     * 1.5 and is clamped to 1, so the closest point is (10,0) and the distance is hypot(5,3),
     * about 5.83.
     */
    private double pointSegmentDistance(double px, double py, double ax, double ay, double bx, double by) {
        double vx = bx - ax;
        double vy = by - ay;
        double wx = px - ax;
        double wy = py - ay;
        double len2 = vx * vx + vy * vy;
        // A segment of near-zero length is treated as the single point a, which also avoids
        // dividing by zero.
        if (len2 <= 1e-12) {
            return Math.hypot(px - ax, py - ay);
        }
        double t = (wx * vx + wy * vy) / len2;
        if (t < 0.0) {
            t = 0.0;
        }
        else if (t > 1.0) {
            t = 1.0;
        }
        double cx = ax + t * vx;
        double cy = ay + t * vy;
        return Math.hypot(px - cx, py - cy);
    }

    private int findFaceHit(java.awt.Point point) {
        int bestIndex = -1;
        // The smallest projected outer area wins, so a small face lying inside a larger one on
        // screen is picked over the larger face.
        double bestArea = Double.MAX_VALUE;
        for (STEPBRepEditorWindow.BRepEditorFace face : editorWindow.getEditorFaces()) {
            if (!pointInFace(point, face)) {
                continue;
            }
            double area = projectedOuterArea(face);
            if (area < bestArea) {
                bestArea = area;
                bestIndex = face.index;
            }
        }
        return bestIndex;
    }

    /**
     * A point is in the face when it lies inside at least one outer loop and inside no inner loop.
     * outerFlags is indexed in parallel with loops.
     */
    private boolean pointInFace(java.awt.Point point, STEPBRepEditorWindow.BRepEditorFace face) {
        boolean insideOuter = false;
        for (int i = 0; i < face.loops.size(); i++) {
            java.util.ArrayList<java.awt.Point> polygon = projectLoop(face.loops.get(i));
            // Loops of fewer than 3 projected points cannot enclose anything and are skipped.
            if (polygon.size() < 3) {
                continue;
            }
            boolean contains = pointInPolygon(point, polygon);
            if (face.outerFlags.get(i).booleanValue()) {
                if (contains) {
                    insideOuter = true;
                }
            }
            else if (contains) {
                // Inner loops are holes, so a point inside any of them rejects the whole face at
                // once.
                return false;
            }
        }
        return insideOuter;
    }

    /**
     * Returns the smallest absolute area among the face's outer loops, or Double.MAX_VALUE if it
     * has none with 3 or more points.
     */
    private double projectedOuterArea(STEPBRepEditorWindow.BRepEditorFace face) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i < face.loops.size(); i++) {
            if (!face.outerFlags.get(i).booleanValue()) {
                continue;
            }
            java.util.ArrayList<java.awt.Point> polygon = projectLoop(face.loops.get(i));
            if (polygon.size() < 3) {
                continue;
            }
            double area = Math.abs(signedPolygonArea(polygon));
            if (area < best) {
                best = area;
            }
        }
        return best;
    }

    private java.util.ArrayList<java.awt.Point> projectLoop(List<Vec3> loop) {
        java.util.ArrayList<java.awt.Point> polygon = new java.util.ArrayList<java.awt.Point>(loop.size());
        for (Vec3 point : loop) {
            // Loop points are stored in local coordinates, so each one is converted to world space
            // before it is projected and rounded to a pixel.
            brinetro.math.Vec2 screen = theCamera.getWorldToScreen().timesXY(editorWindow.localToWorld(point));
            polygon.add(new java.awt.Point((int) Math.round(screen.x), (int) Math.round(screen.y)));
        }
        return polygon;
    }

    /**
     * Even-odd ray test that casts a ray to the right of the point and flips inside at each edge
     * the ray crosses.
     */
    private boolean pointInPolygon(java.awt.Point point, List<java.awt.Point> polygon) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            java.awt.Point pi = polygon.get(i);
            java.awt.Point pj = polygon.get(j);
            // An edge counts only if it straddles point.y. That check, evaluated first, also
            // ensures pi.y differs from pj.y before the division.
            if (((pi.y > point.y) != (pj.y > point.y))
                    && (point.x < (double) (pj.x - pi.x) * (point.y - pi.y) / (double) (pj.y - pi.y) + pi.x)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Shoelace formula, whose sign depends on the loop's winding, so callers take the absolute
     * value. The square (0,0), (10,0), (10,10), (0,10) gives 200 * 0.5 = 100.
     */
    private double signedPolygonArea(List<java.awt.Point> polygon) {
        double area = 0.0;
        for (int i = 0; i < polygon.size(); i++) {
            java.awt.Point a = polygon.get(i);
            java.awt.Point b = polygon.get((i + 1) % polygon.size());
            area += (double) a.x * (double) b.y - (double) b.x * (double) a.y;
        }
        return area * 0.5;
    }

    private void drawOverlayLine(Vec3 start, Vec3 end, Color color, float thickness) {
        // Lines with a missing endpoint are skipped instead of drawn.
        if (start == null || end == null) {
            return;
        }
        brinetro.math.Vec2 a = theCamera.getWorldToScreen().timesXY(start);
        brinetro.math.Vec2 b = theCamera.getWorldToScreen().timesXY(end);
        drawLine(new java.awt.Point((int) Math.round(a.x), (int) Math.round(a.y)),
                new java.awt.Point((int) Math.round(b.x), (int) Math.round(b.y)),
                color,
                thickness);
    }
}
