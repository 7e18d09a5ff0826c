package brinetro.view;

import brinetro.ADSWindow;
import brinetro.Camera;
import brinetro.CurveViewer;
import brinetro.RenderingMesh;
import brinetro.ViewerCanvas;
import brinetro.math.Mat4;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.ui.EditingTool;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class LWJGLBgfxCanvasDrawer implements CanvasDrawer, ExperimentalGpuCanvasDrawer {
    /**
     * Read once at class load, e.g. -Dads.lwjgl.retainedMeshes=true.
     */
    private static final boolean USE_RETAINED_MESHES = Boolean.getBoolean("ads.lwjgl.retainedMeshes");
    private final ViewerCanvas view;
    private static final int[] CAPTURE_COLORS_ABGR = {
        -24486,
        -10565121,
        -8133769,
        -11930,
        -3697942,
        -28757
    };
    private static final Color CURVE_HANDLE_MARKER_COLOR = new Color(86, 139, 230, 230);

    private static class OverlaySnapshot {
        final float[] vertices;
        final int vertexCount;
        final long signature;
        private static final OverlaySnapshot EMPTY = new OverlaySnapshot(new float[0]);

        private OverlaySnapshot(float[] vertices) {
            this.vertices = vertices == null ? new float[0] : vertices;
            // Each vertex is four floats (x, y, depth, color), as written by appendOverlayVertex.
            // A trailing partial vertex is dropped by the integer division.
            this.vertexCount = this.vertices.length / 4;
            long h = hashVertices(this.vertices);
            // The vertex count is mixed into the signature, so snapshots with equal hashes but
            // different lengths still differ.
            h = mixHash(h, vertexCount);
            this.signature = h;
        }

        static OverlaySnapshot empty() {
            return EMPTY;
        }

        static OverlaySnapshot fromVertices(float[] vertices) {
            return new OverlaySnapshot(vertices);
        }
    }

    private FloatList capturedVertices;
    private FloatList capturedTransparentVertices;
    private FloatList capturedSelectionVertices;
    private FloatList capturedFillVertices;
    private ArrayList<RetainedMeshDraw> retainedMeshDraws;
    private int capturedTriangles;
    private int capturedTransparentTriangles;
    private int capturedSelectionTriangles;
    private int capturedLines;
    private int capturedFillTriangles;
    private int capturedMeshCount;
    private boolean capturedPerspective;
    private float capturedScale;
    private float capturedClipDistance;
    private boolean captureActive;
    private volatile float latestSelectionPixelOffset = 6.0f;
    private volatile float latestSelectionGapPixelOffset = 3.0f;

    /**
     * Rasterizes text with Java2D and captures it as one-pixel-high quads. It does nothing when
     * capture is inactive, the fill list is null, the string is null or empty, or the color is
     * null.
     */
    private void captureAntialiasedText(String s, int x, int y, int h, Color color) {
        if (!captureActive || capturedFillVertices == null || s == null || s.length() == 0 || color == null) return;
        Rectangle bounds0 = view.getBounds();
        int vw = Math.max(1, bounds0.width);
        int vh = Math.max(1, bounds0.height);
        // Font size is at least 1 point.
        Font font = new Font("Helvetica", Font.PLAIN, Math.max(1, h));
        int padding = 2;
        GlyphVector glyphs;
        Rectangle bounds;
        // The 1x1 image only supplies a FontRenderContext with the same hints as the drawing pass,
        // so the measured pixel bounds match what is drawn.
        BufferedImage tmp = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D tmpGraphics = tmp.createGraphics();
        try {
            configureTextGraphics(tmpGraphics, font);
            FontRenderContext frc = tmpGraphics.getFontRenderContext();
            glyphs = font.createGlyphVector(frc, s);
            bounds = glyphs.getPixelBounds(frc, 0, 0);
        } finally {
            tmpGraphics.dispose();
        }
        // Whitespace-only strings have empty pixel bounds and emit nothing.
        if (bounds.width <= 0 || bounds.height <= 0) return;

        int imageWidth = bounds.width + padding * 2;
        int imageHeight = bounds.height + padding * 2;
        BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            configureTextGraphics(graphics, font);
            graphics.setColor(color);
            // Shifts the glyphs so their pixel bounds start at (padding, padding) in the image.
            graphics.drawGlyphVector(glyphs, padding - bounds.x, padding - bounds.y);
        } finally {
            graphics.dispose();
        }

        // Screen position of image pixel (0,0), the inverse of the shift used when drawing.
        int originX = x + bounds.x - padding;
        int originY = y + bounds.y - padding;
        int red = color.getRed();
        int green = color.getGreen();
        int blue = color.getBlue();
        int baseAlpha = color.getAlpha();
        // Emit each row of the rasterized text as runs of equal quantized alpha, one quad per run
        for (int py = 0; py < imageHeight; py++) {
            int sy = originY + py;
            if (sy < 0 || sy >= vh) continue;
            int px = 0;
            while (px < imageWidth) {
                int sx = originX + px;
                // Every pixel further along this row is off-screen to the right.
                if (sx >= vw) break;
                int alpha = quantizedTextAlpha((image.getRGB(px, py) >>> 24) & 0xff, baseAlpha);
                if (alpha <= 0) {
                    px++;
                    continue;
                }
                int runStart = px++;
                while (px < imageWidth && originX + px < vw) {
                    int nextAlpha = quantizedTextAlpha((image.getRGB(px, py) >>> 24) & 0xff, baseAlpha);
                    if (nextAlpha != alpha) break;
                    px++;
                }
                // Clips runs that start left of the viewport.
                int runX0 = Math.max(0, originX + runStart);
                int runX1 = Math.min(vw, originX + px);
                if (runX1 > runX0) {
                    // Packs the color with red in the low byte and alpha in the high byte, the
                    // same ABGR order as toBgfxAbgr, then carries the bits through the vertex's
                    // float color slot.
                    int argb = alpha << 24 | blue << 16 | green << 8 | red;
                    appendScreenQuad(capturedFillVertices, runX0, sy, runX1, sy + 1, vw, vh, Float.intBitsToFloat(argb), 0.975f);
                    capturedFillTriangles += 2;
                }
            }
        }
    }

    private static void configureTextGraphics(Graphics2D graphics, Font font) {
        graphics.setFont(font);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    // Rounds alpha to a multiple of 8 so neighbouring pixels merge into longer runs
    private static int quantizedTextAlpha(int coverageAlpha, int colorAlpha) {
        // Scales glyph coverage by the color's own alpha. Coverage 128 with color alpha 255 gives
        // 128, and with alpha 128 gives 64.
        int alpha = coverageAlpha * colorAlpha / 255;
        if (alpha <= 0) return 0;
        // Rounds to the nearest multiple of 8, capped at 255. For example, 13 becomes 16, 3
        // becomes 0 and is skipped as transparent, and 253 becomes 256 and is clamped to 255.
        return Math.min(255, ((alpha + 4) / 8) * 8);
    }

    private boolean shouldCaptureTextOverlay() {
        ADSWindow canvasWindow = view.getWindow();
        if (canvasWindow != null) {
            // A canvas window's toggle wins over the tool's window. With no window found, text is
            // captured.
            return canvasWindow.H_KEY_TOGGLE;
        }
        EditingTool tool = view.getCurrentTool();
        if (tool != null && tool.getWindow() instanceof ADSWindow) {
            ADSWindow toolWindow = (ADSWindow) tool.getWindow();
            return toolWindow.H_KEY_TOGGLE;
        }
        return true;
    }

    private void captureShapeOutline(Shape shape, Color color) {
        if (!captureActive || shape == null || color == null) return;
        Rectangle bounds0 = view.getBounds();
        int vw = Math.max(1, bounds0.width);
        int vh = Math.max(1, bounds0.height);
        // A flattened iterator yields only MOVETO, LINETO and CLOSE, so curve segments never reach
        // the default case.
        PathIterator it = shape.getPathIterator(null, 0.75);
        double[] cs = new double[6];
        float sx = 0f, sy = 0f;
        float px = 0f, py = 0f;
        // Stops once the shared capturedLines counter reaches 100000, so one large shape cannot
        // grow the capture without bound.
        while (!it.isDone() && capturedLines < 100000) {
            int type = it.currentSegment(cs);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    // Keeps the subpath start so SEG_CLOSE can draw the closing edge.
                    sx = px = (float) cs[0];
                    sy = py = (float) cs[1];
                    break;
                case PathIterator.SEG_LINETO:
                    appendOverlayLine(px, py, (float) cs[0], (float) cs[1], vw, vh, color);
                    px = (float) cs[0];
                    py = (float) cs[1];
                    break;
                case PathIterator.SEG_CLOSE:
                    appendOverlayLine(px, py, sx, sy, vw, vh, color);
                    px = sx;
                    py = sy;
                    break;
                default:
                    break;
            }
            it.next();
        }
    }

    private OverlaySnapshot shapeOutlineSnapshot(Shape shape, Color color) {
        if (shape == null || color == null) return OverlaySnapshot.empty();
        Rectangle bounds0 = view.getBounds();
        int vw = Math.max(1, bounds0.width);
        int vh = Math.max(1, bounds0.height);
        FloatList vertices = new FloatList(128);
        appendShapeOutline(vertices, shape, color, vw, vh, 100000);
        // An empty outline returns the shared EMPTY snapshot.
        return vertices.size() == 0 ? OverlaySnapshot.empty() : OverlaySnapshot.fromVertices(vertices.toArray());
    }

    private static void appendShapeOutline(FloatList vertices, Shape shape, Color color, int vw, int vh, int maxLines) {
        if (vertices == null || shape == null || color == null) return;
        PathIterator it = shape.getPathIterator(null, 0.75);
        double[] cs = new double[6];
        float sx = 0f, sy = 0f;
        float px = 0f, py = 0f;
        // Unlike captureShapeOutline, the limit here counts only lines from this call.
        int lines = 0;
        while (!it.isDone() && lines < maxLines) {
            int type = it.currentSegment(cs);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    sx = px = (float) cs[0];
                    sy = py = (float) cs[1];
                    break;
                case PathIterator.SEG_LINETO:
                    appendOverlayLine(vertices, px, py, (float) cs[0], (float) cs[1], vw, vh, color);
                    px = (float) cs[0];
                    py = (float) cs[1];
                    lines++;
                    break;
                case PathIterator.SEG_CLOSE:
                    appendOverlayLine(vertices, px, py, sx, sy, vw, vh, color);
                    px = sx;
                    py = sy;
                    lines++;
                    break;
                default:
                    break;
            }
            it.next();
        }
    }

    private void captureFilledShape(Shape shape, Color color) {
        if (!captureActive || shape == null || color == null || capturedFillVertices == null) return;
        Rectangle bounds0 = view.getBounds();
        int vw = Math.max(1, bounds0.width);
        int vh = Math.max(1, bounds0.height);
        PathIterator it = shape.getPathIterator(null, 0.75);
        double[] cs = new double[6];
        ArrayList<float[]> contour = new ArrayList<>();
        int argb = toBgfxAbgr(color);
        while (!it.isDone()) {
            int type = it.currentSegment(cs);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    // A new subpath flushes the previous one, which may have been left unclosed.
                    appendFilledContour(contour, vw, vh, argb);
                    contour.clear();
                    contour.add(new float[] { (float) cs[0], (float) cs[1] });
                    break;
                case PathIterator.SEG_LINETO:
                    contour.add(new float[] { (float) cs[0], (float) cs[1] });
                    break;
                case PathIterator.SEG_CLOSE:
                    appendFilledContour(contour, vw, vh, argb);
                    contour.clear();
                    break;
                default:
                    break;
            }
            it.next();
        }
        // Flushes a trailing contour that had no SEG_CLOSE. After a close the list is already
        // empty, so this emits nothing.
        appendFilledContour(contour, vw, vh, argb);
    }

    private void captureScreenBox(int x, int y, int w, int h, Color color) {
        if (!captureActive || capturedFillVertices == null || color == null) return;
        Rectangle bounds0 = view.getBounds();
        int vw = Math.max(1, bounds0.width);
        int vh = Math.max(1, bounds0.height);
        int x0 = Math.max(0, x);
        int y0 = Math.max(0, y);
        // A zero or negative size still covers one pixel. The box is clipped to the viewport and
        // dropped if nothing remains.
        int x1 = Math.min(vw, x + Math.max(1, w));
        int y1 = Math.min(vh, y + Math.max(1, h));
        if (x1 <= x0 || y1 <= y0) return;
        // Boxes sit at depth 0.976, text quads at 0.975 and overlay vertices at 0.965, which keeps
        // these layers at distinct depths.
        appendScreenQuad(capturedFillVertices, x0, y0, x1, y1, vw, vh, Float.intBitsToFloat(toBgfxAbgr(color)), 0.976f);
        capturedFillTriangles += 2;
    }

    private void captureCurveHandleMarker(int x, int y, int w, int h, Color handleColor) {
        // Only 5x5 handles in a CurveViewer get the box and brackets. Other sizes draw nothing
        // here.
        if (!captureActive || !(view instanceof CurveViewer) || w != 5 || h != 5) return;
        captureScreenBox(x, y, w, h, handleColor);
        Rectangle bounds0 = view.getBounds();
        int vw = Math.max(1, bounds0.width);
        int vh = Math.max(1, bounds0.height);
        int left = x;
        int right = x + w;
        // For the 5x5 handle, top is y - 3 and bottom is y + 5, so the brackets span 8 pixels
        // vertically and 5 horizontally.
        int top = y - h / 2 - 1;
        int bottom = y + h;
        int tick = 5;
        // Corner brackets around the handle box
        appendOverlayLine(left, top, left + tick, top, vw, vh, CURVE_HANDLE_MARKER_COLOR);
        appendOverlayLine(left, top, left, top + tick, vw, vh, CURVE_HANDLE_MARKER_COLOR);
        appendOverlayLine(right, top, right - tick, top, vw, vh, CURVE_HANDLE_MARKER_COLOR);
        appendOverlayLine(right, top, right, top + tick, vw, vh, CURVE_HANDLE_MARKER_COLOR);
        appendOverlayLine(left, bottom, left + tick, bottom, vw, vh, CURVE_HANDLE_MARKER_COLOR);
        appendOverlayLine(left, bottom, left, bottom - tick, vw, vh, CURVE_HANDLE_MARKER_COLOR);
        appendOverlayLine(right, bottom, right - tick, bottom, vw, vh, CURVE_HANDLE_MARKER_COLOR);
        appendOverlayLine(right, bottom, right, bottom - tick, vw, vh, CURVE_HANDLE_MARKER_COLOR);
    }

    // Triangle fan from the contour's centroid
    private void appendFilledContour(List<float[]> points, int vw, int vh, int argb) {
        if (points == null || points.size() < 3 || capturedFillVertices == null) return;
        float cx = 0f, cy = 0f;
        for (int i = 0; i < points.size(); i++) {
            cx += points.get(i)[0];
            cy += points.get(i)[1];
        }
        cx /= points.size();
        cy /= points.size();
        float colorFloat = Float.intBitsToFloat(argb);
        for (int i = 0; i < points.size(); i++) {
            float[] p1 = points.get(i);
            float[] p2 = points.get((i + 1) % points.size());
            appendOverlayVertex(capturedFillVertices, cx, cy, vw, vh, colorFloat);
            appendOverlayVertex(capturedFillVertices, p1[0], p1[1], vw, vh, colorFloat);
            appendOverlayVertex(capturedFillVertices, p2[0], p2[1], vw, vh, colorFloat);
            capturedFillTriangles++;
        }
    }

    private static void appendOverlayVertex(FloatList vertices, float screenX, float screenY, int vw, int vh, float colorFloat) {
        vertices.add(screenToNdcX(screenX, vw));
        vertices.add(screenToNdcY(screenY, vh));
        vertices.add(0.965f);
        vertices.add(colorFloat);
    }

    public void drawSelectionHighlightForMeshes(List<RenderingMesh> meshes, List<Mat4> objectToWorld, Camera cam, int offsetPx, int thicknessPx, Color color) {
        if (!captureActive || meshes == null || meshes.isEmpty() || cam == null || color == null) return;
        latestSelectionGapPixelOffset = Math.max(0.0f, offsetPx);
        // The outer edge stays at least one pixel beyond the gap. Offset 3 with thickness 2 gives
        // gap 3 and outer 5, and with thickness 0 gives outer 4.
        latestSelectionPixelOffset = Math.max(latestSelectionGapPixelOffset + 1.0f, offsetPx + thicknessPx);
        capturedPerspective = cam.isPerspective();
        capturedScale = (float) cam.getScale();
        capturedClipDistance = (float) cam.getClipDistance();
        int outlineColor = toBgfxAbgr(color);
        Mat4 worldToView = cam.getWorldToView();
        for (int i = 0; i < meshes.size(); i++) {
            RenderingMesh mesh = meshes.get(i);
            if (mesh == null || mesh.vert == null || mesh.triangle == null) continue;
            // Falls back to the camera's transform when the list is null, shorter than meshes, or
            // holds null at this index.
            Mat4 objectTransform = objectToWorld != null && i < objectToWorld.size() && objectToWorld.get(i) != null
                ? objectToWorld.get(i)
                : cam.getObjectToWorld();
            Mat4 objectToView = worldToView.times(objectTransform);
            // Selection triangles accumulate across all meshes into one list. With no shader,
            // every vertex gets the outline color.
            capturedSelectionTriangles = captureMeshToList(mesh, objectToView, null, capturedSelectionVertices, outlineColor, capturedSelectionTriangles);
        }
    }

    private void captureMesh(RenderingMesh mesh, VertexShader shader, Camera cam, boolean[] hideFace) {
        if (!captureActive || mesh == null || mesh.vert == null || mesh.triangle == null || cam == null) return;
        capturedPerspective = cam.isPerspective();
        capturedScale = (float) cam.getScale();
        capturedClipDistance = (float) cam.getClipDistance();
        Mat4 objectToView = cam.getObjectToView();
        // Cycles the palette per captured mesh, so the seventh mesh uses entry 0 again. The
        // counter advances even when the mesh goes down the retained path.
        int fallbackColor = CAPTURE_COLORS_ABGR[(capturedMeshCount++) % CAPTURE_COLORS_ABGR.length];
        if (captureRetainedMesh(mesh, shader, cam, objectToView, fallbackColor, hideFace)) return;
        capturedTriangles = captureMeshToList(mesh, objectToView, hideFace, capturedVertices, shader, fallbackColor, capturedTriangles);
    }

    private boolean captureRetainedMesh(RenderingMesh mesh, VertexShader shader, Camera cam, Mat4 objectToView, int fallbackColor, boolean[] hideFace) {
        // Used only when the ads.lwjgl.retainedMeshes system property is true. Any hideFace array
        // forces the immediate path, where hidden faces are skipped per triangle.
        if (!USE_RETAINED_MESHES || retainedMeshDraws == null || mesh == null || objectToView == null || cam == null || hideFace != null) return false;
        RetainedMeshGeometry geometry = retainedGeometryFor(mesh, shader, fallbackColor);
        if (geometry == null || geometry.vertexCount <= 0) return false;
        retainedMeshDraws.add(new RetainedMeshDraw(geometry, objectToView, cam.getViewToWorld()));
        return true;
    }

    private void captureTransparentMesh(RenderingMesh mesh, VertexShader shader, Camera cam, Vec3 viewDir, boolean[] hideFace) {
        if (!captureActive || mesh == null || mesh.vert == null || mesh.triangle == null || cam == null) return;
        capturedPerspective = cam.isPerspective();
        capturedScale = (float) cam.getScale();
        capturedClipDistance = (float) cam.getClipDistance();
        Mat4 objectToView = cam.getObjectToView();
        // Transparent meshes without shader colors use a pale blue with alpha 115.
        int fallbackColor = toBgfxAbgr(new Color(160, 190, 220, 115));
        capturedTransparentTriangles = captureTransparentMeshToList(mesh, objectToView, hideFace, capturedTransparentVertices, shader, viewDir, fallbackColor, capturedTransparentTriangles);
    }

    private int captureMeshToList(RenderingMesh mesh, Mat4 objectToView, boolean[] hideFace, FloatList vertices, int color, int triangleCount) {
        return captureMeshToList(mesh, objectToView, hideFace, vertices, null, color, triangleCount);
    }

    private int captureMeshToList(RenderingMesh mesh, Mat4 objectToView, boolean[] hideFace, FloatList vertices, VertexShader shader, int fallbackColor, int triangleCount) {
        if (mesh == null || objectToView == null || vertices == null) return triangleCount;
        if (shouldStreamMeshDirect(mesh)) {
            return captureMeshDirectToList(mesh, objectToView, hideFace, vertices, shader, fallbackColor, triangleCount);
        }
        CapturedMeshGeometry geometry = capturedGeometryFor(mesh);
        // Meshes without cached geometry, or with none that has triangles, are streamed directly
        // instead.
        if (geometry == null || geometry.triangleCount == 0) {
            return captureMeshDirectToList(mesh, objectToView, hideFace, vertices, shader, fallbackColor, triangleCount);
        }
        RGBColor c = new RGBColor();
        for (int i = 0; i < geometry.triangleCount; i++) {
            int face = geometry.faceIndex[i];
            // Face indices outside hideFace are treated as visible.
            if (hideFace != null && face >= 0 && face < hideFace.length && hideFace[face]) continue;
            int color0 = fallbackColor;
            int color1 = fallbackColor;
            int color2 = fallbackColor;
            if (shader != null) {
                color0 = colorForFaceVertex(shader, face, 0, c, fallbackColor);
                // A uniform face reuses the first vertex color and skips two shader calls.
                if (isUniformFace(shader, face)) {
                    color1 = color0;
                    color2 = color0;
                } else {
                    color1 = colorForFaceVertex(shader, face, 1, c, fallbackColor);
                    color2 = colorForFaceVertex(shader, face, 2, c, fallbackColor);
                }
            }
            // Cached positions hold 9 floats per triangle: three vertices of x, y, z.
            appendCapturedTriangle(vertices, objectToView, geometry.positions, i * 9, color0, color1, color2);
            triangleCount++;
        }
        return triangleCount;
    }
}
