package brinetro.view;
import brinetro.Camera;
import brinetro.RenderingMesh;
import brinetro.RenderingTriangle;
import brinetro.ViewerCanvas;
import brinetro.WireframeMesh;
import brinetro.math.Mat4;
import brinetro.math.RGBColor;
import brinetro.math.Vec2;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;

import buoy.event.RepaintEvent;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Experimental LWJGL/bgfx canvas bridge that keeps Swing 2D UI painting on the
 * software drawer while moving supported viewport scene content into bgfx.
 */
public class LWJGLBgfxCanvasDrawer implements CanvasDrawer, ExperimentalGpuCanvasDrawer {
    /**
     * Shared by all drawers. Weak keys let an entry go once its mesh is no longer reachable, and
     * the synchronized wrapper guards each single get or put.
     */
    private static final Map<RenderingMesh, CapturedMeshGeometry> capturedGeometryCache =
            Collections.synchronizedMap(new WeakHashMap<RenderingMesh, CapturedMeshGeometry>());
    private static final Map<RenderingMesh, RetainedMeshGeometry> retainedGeometryCache =
            Collections.synchronizedMap(new WeakHashMap<RenderingMesh, RetainedMeshGeometry>());

    private final ViewerCanvas view;
    private final GuardedSoftwareCaptureDrawer captureDrawer;
    private BufferedImage captureImage;
    private boolean captureActive;
    /**
     * Volatile so a snapshot replaced on one thread is seen by a reader on another. Only the
     * latest dragged shape is kept.
     */
    private volatile OverlaySnapshot latestDraggedLineSnapshot = OverlaySnapshot.empty();

    /**
     * Appends per-vertex-colored triangles and returns triangleCount plus the number added. Null
     * or out-of-range triangles, null vertices and faces flagged in hideFace are skipped. Faces
     * beyond the end of hideFace are drawn.
     */
    private int captureMeshDirectToList(RenderingMesh mesh,
                                        Mat4 objectToView,
                                        boolean[] hideFace,
                                        FloatList vertices,
                                        VertexShader shader,
                                        int fallbackColor,
                                        int triangleCount) {
        if (mesh == null || mesh.vert == null || mesh.triangle == null || objectToView == null || vertices == null) {
            return triangleCount;
        }

        // One scratch color is reused for every shader lookup in this mesh.
        RGBColor shaderColor = new RGBColor();
        for (int i = 0; i < mesh.triangle.length; i++) {
            RenderingTriangle tri = mesh.triangle[i];
            if (tri == null || tri.v1 < 0 || tri.v2 < 0 || tri.v3 < 0
                    || tri.v1 >= mesh.vert.length || tri.v2 >= mesh.vert.length || tri.v3 >= mesh.vert.length
                    || (hideFace != null && i < hideFace.length && hideFace[i])) {
                continue;
            }
            Vec3 v1 = mesh.vert[tri.v1];
            Vec3 v2 = mesh.vert[tri.v2];
            Vec3 v3 = mesh.vert[tri.v3];
            if (v1 == null || v2 == null || v3 == null) {
                continue;
            }
            int color0 = fallbackColor;
            int color1 = fallbackColor;
            int color2 = fallbackColor;
            if (shader != null) {
                color0 = colorForFaceVertex(shader, i, 0, shaderColor, fallbackColor);
                // A uniform face needs only one shader lookup. A shader that throws here is
                // treated as uniform.
                if (isUniformFace(shader, i)) {
                    color1 = color0;
                    color2 = color0;
                } else {
                    color1 = colorForFaceVertex(shader, i, 1, shaderColor, fallbackColor);
                    color2 = colorForFaceVertex(shader, i, 2, shaderColor, fallbackColor);
                }
            }
            appendCapturedTriangle(vertices, objectToView, v1, v2, v3, color0, color1, color2);
            triangleCount++;
        }
        return triangleCount;
    }

    /**
     * Appends one flat-colored triangle per visible face at 0.45 alpha. Front-facing faces (normal
     * against viewDir) go in pass 0, the rest in pass 1, so every face is appended exactly once.
     * Null inputs return the count unchanged.
     */
    private int captureTransparentMeshToList(RenderingMesh mesh,
                                             Mat4 objectToView,
                                             boolean[] hideFace,
                                             FloatList vertices,
                                             VertexShader shader,
                                             Vec3 viewDir,
                                             int fallbackColor,
                                             int triangleCount) {
        if (mesh == null || mesh.vert == null || mesh.triangle == null || objectToView == null || vertices == null) {
            return triangleCount;
        }

        RGBColor shaderColor = new RGBColor();
        // Two passes: faces whose normal points against the view direction first, then the rest.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < mesh.triangle.length; i++) {
                RenderingTriangle tri = mesh.triangle[i];
                if (tri == null || tri.v1 < 0 || tri.v2 < 0 || tri.v3 < 0
                        || tri.v1 >= mesh.vert.length || tri.v2 >= mesh.vert.length || tri.v3 >= mesh.vert.length
                        || (hideFace != null && i < hideFace.length && hideFace[i])) {
                    continue;
                }
                // A face without a normal, or a null viewDir, gives dot 0 and lands in the second
                // pass at full shade.
                Vec3 normal = mesh.faceNorm != null && i < mesh.faceNorm.length ? mesh.faceNorm[i] : null;
                double dot = normal == null || viewDir == null ? 0.0 : viewDir.dot(normal);
                if (pass == 0 && dot >= 0.0) {
                    continue;
                }
                if (pass == 1 && dot < 0.0) {
                    continue;
                }
                Vec3 v1 = mesh.vert[tri.v1];
                Vec3 v2 = mesh.vert[tri.v2];
                Vec3 v3 = mesh.vert[tri.v3];
                if (v1 == null || v2 == null || v3 == null) {
                    continue;
                }
                int color = transparentColorForFace(shader, i, shaderColor, fallbackColor, dot);
                appendCapturedTriangle(vertices, objectToView, v1, v2, v3, color, color, color);
                triangleCount++;
            }
        }
        return triangleCount;
    }

    /**
     * Meshes above 50000 triangles are streamed straight into the vertex list rather than held in
     * a cache entry.
     */
    private static boolean shouldStreamMeshDirect(RenderingMesh mesh) {
        return mesh != null && mesh.triangle != null && mesh.triangle.length > 50000;
    }

    /**
     * Cached geometry is reused only while matches(mesh) holds. Running out of memory returns null
     * and caches nothing. Geometry over 50000 triangles is returned but never cached, matching the
     * direct-streaming threshold.
     */
    private CapturedMeshGeometry capturedGeometryFor(RenderingMesh mesh) {
        if (mesh == null) {
            return null;
        }
        CapturedMeshGeometry cached = capturedGeometryCache.get(mesh);
        if (cached != null && cached.matches(mesh)) {
            return cached;
        }
        CapturedMeshGeometry geometry = null;
        try {
            geometry = CapturedMeshGeometry.from(mesh);
        } catch (OutOfMemoryError err) {
            System.out.println("LWJGL bgfx mesh cache skipped after memory pressure: triangles="
                    + mesh.triangle.length);
            return null;
        }
        if (geometry != null && geometry.triangleCount <= 50000) {
            capturedGeometryCache.put(mesh, geometry);
        }
        return geometry;
    }

    /**
     * The cache key is the mesh alone. A hit returns geometry built with the shader and fallback
     * color of whichever call built it, not the ones passed now. Any failure yields null. Geometry
     * with no vertices is returned but not cached, so it is rebuilt on the next call.
     */
    private RetainedMeshGeometry retainedGeometryFor(RenderingMesh mesh, VertexShader shader, int fallbackColor) {
        if (mesh == null || mesh.vert == null || mesh.triangle == null) {
            return null;
        }
        RetainedMeshGeometry cached = retainedGeometryCache.get(mesh);
        if (cached != null && cached.matches(mesh)) {
            return cached;
        }
        RetainedMeshGeometry geometry;
        try {
            geometry = RetainedMeshGeometry.from(mesh, shader, fallbackColor, this);
        } catch (OutOfMemoryError err) {
            System.out.println("LWJGL bgfx retained mesh cache skipped after memory pressure: triangles="
                    + mesh.triangle.length);
            return null;
        } catch (Throwable t) {
            return null;
        }
        if (geometry != null && geometry.vertexCount > 0) {
            retainedGeometryCache.put(mesh, geometry);
        }
        return geometry;
    }

    private static boolean isUniformFace(VertexShader shader, int face) {
        try {
            return shader == null || shader.isUniformFace(face);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Any exception from the shader falls back to fallbackColor, so one bad face cannot abort the
     * capture.
     */
    private int colorForFaceVertex(VertexShader shader, int face, int vertex, RGBColor color, int fallbackColor) {
        if (shader == null || color == null) {
            return fallbackColor;
        }
        try {
            shader.getColor(face, vertex, color);
            applyTexturedTone(color);
            return toBgfxAbgr(color, 1f);
        } catch (Throwable t) {
            return fallbackColor;
        }
    }

    private int transparentColorForFace(VertexShader shader, int face, RGBColor color, int fallbackColor, double dot) {
        if (shader == null || color == null) {
            return fallbackColor;
        }
        try {
            shader.getColor(face, 0, color);
            applyTexturedTone(color);
            // Shade falls with how edge-on or face-on the normal is relative to the view. For
            // example |dot| 0 gives 1.0, |dot| 0.5 gives 0.6, and |dot| 1 or more gives 0.2, which
            // the floor also guarantees.
            float shade = (float) (1.0 - 0.8 * Math.min(1.0, Math.abs(dot)));
            color.scale(Math.max(0.2f, shade));
            // An alpha of 0.45 packs to the byte round(114.75) = 115.
            return toBgfxAbgr(color, 0.45f);
        } catch (Throwable t) {
            return fallbackColor;
        }
    }

    private void applyTexturedTone(RGBColor color) {
        // Tone mapping applies only in render mode 3.
        if (color == null || view.getRenderMode() != 3) {
            return;
        }
        double exposure = view.getTexturedExposure();
        boolean hdrEnabled = view.isTexturedHdrEnabled();
        double shadowDetail = view.getTexturedShadowDetail();
        // Exposure 1 without HDR is the identity curve, so the per-channel work is skipped.
        if (Math.abs(exposure - 1.0) < 1.0e-6 && !hdrEnabled) {
            return;
        }
        color.setRGB(
                applyToneToChannel(color.getRed(), exposure, hdrEnabled, shadowDetail),
                applyToneToChannel(color.getGreen(), exposure, hdrEnabled, shadowDetail),
                applyToneToChannel(color.getBlue(), exposure, hdrEnabled, shadowDetail));
    }

    private static float applyToneToChannel(float value, double exposure, boolean hdrEnabled, double shadowDetail) {
        double c = Math.max(0.0, Math.min(1.0, value));
        c = applyExposureCurve(c, exposure);
        if (hdrEnabled) {
            c = applyHdrToneCurve(c, shadowDetail);
        }
        return (float) c;
    }

    /**
     * Exposure at or above 1 brightens as 1-(1-c)^e, so c=0.5 with e=2 gives 0.75. Below 1 it
     * darkens as c^(1/e), so c=0.5 with e=0.5 gives 0.25. Exposure 1 leaves c unchanged.
     */
    private static double applyExposureCurve(double c, double exposure) {
        double adjusted;
        if (exposure >= 1.0) {
            adjusted = 1.0 - Math.pow(1.0 - c, exposure);
        } else {
            adjusted = Math.pow(c, 1.0 / exposure);
        }
        if (adjusted < 0.0) {
            return 0.0;
        }
        if (adjusted > 1.0) {
            return 1.0;
        }
        return adjusted;
    }

    /**
     * HDR curve: lift shadows, compress, then stretch contrast about 0.5, clamped to [0,1]. With
     * shadowDetail 0 it is the identity. With shadowDetail 1, c=0.25 lifts to 0.4075, maps to
     * about 0.332 and ends near 0.302, while c=1 ends near 0.714.
     */
    private static double applyHdrToneCurve(double c, double shadowDetail) {
        shadowDetail = Math.max(0.0, Math.min(1.0, shadowDetail));
        double shadowLift = shadowDetail * 0.42;
        double lifted = c + (1.0 - c) * shadowLift * (1.0 - Math.sqrt(c));
        double compression = 1.0 + shadowDetail * 1.75;
        double mapped = lifted * (1.0 + lifted / compression) / (1.0 + lifted);
        double contrast = 1.0 + shadowDetail * 0.18;
        mapped = 0.5 + (mapped - 0.5) * contrast;
        if (mapped < 0.0) {
            return 0.0;
        }
        if (mapped > 1.0) {
            return 1.0;
        }
        return mapped;
    }

    /**
     * positions holds packed xyz triples. Nine floats are read starting at offset.
     */
    private void appendCapturedTriangle(FloatList vertices,
                                        Mat4 transform,
                                        float[] positions,
                                        int offset,
                                        int color0,
                                        int color1,
                                        int color2) {
        appendCapturedVertex(vertices, transform, positions[offset], positions[offset + 1], positions[offset + 2], color0);
        appendCapturedVertex(vertices, transform, positions[offset + 3], positions[offset + 4], positions[offset + 5], color1);
        appendCapturedVertex(vertices, transform, positions[offset + 6], positions[offset + 7], positions[offset + 8], color2);
    }

    private void appendCapturedTriangle(FloatList vertices,
                                        Mat4 transform,
                                        Vec3 v1,
                                        Vec3 v2,
                                        Vec3 v3,
                                        int color0,
                                        int color1,
                                        int color2) {
        appendCapturedVertex(vertices, transform, (float) v1.x, (float) v1.y, (float) v1.z, color0);
        appendCapturedVertex(vertices, transform, (float) v2.x, (float) v2.y, (float) v2.z, color1);
        appendCapturedVertex(vertices, transform, (float) v3.x, (float) v3.y, (float) v3.z, color2);
    }

    /**
     * A w of zero is not guarded, so such a vertex divides by zero.
     */
    private void appendCapturedVertex(FloatList vertices, Mat4 transform, float x, float y, float z, int color) {
        // Homogeneous transform with perspective divide; the packed color is stored as float bits.
        double w = transform.m41 * x + transform.m42 * y + transform.m43 * z + transform.m44;
        vertices.addSceneVertex(
                (float) ((transform.m11 * x + transform.m12 * y + transform.m13 * z + transform.m14) / w),
                (float) ((transform.m21 * x + transform.m22 * y + transform.m23 * z + transform.m24) / w),
                (float) ((transform.m31 * x + transform.m32 * y + transform.m33 * z + transform.m34) / w),
                Float.intBitsToFloat(color));
    }

    /**
     * bgfx ABGR packing has red in the low byte, so opaque red becomes 0xFF0000FF.
     */
    private static int toBgfxAbgr(Color color) {
        return color.getAlpha() << 24
                | color.getBlue() << 16
                | color.getGreen() << 8
                | color.getRed();
    }

    private static int toBgfxAbgr(RGBColor color, float alpha) {
        int a = colorChannelToByte(alpha);
        int r = colorChannelToByte(color.getRed());
        int g = colorChannelToByte(color.getGreen());
        int b = colorChannelToByte(color.getBlue());
        return a << 24 | b << 16 | g << 8 | r;
    }

    /**
     * Clamps to [0,1] before rounding, so 0.5 gives 128 and out-of-range values saturate at 0 or
     * 255.
     */
    private static int colorChannelToByte(float value) {
        float clipped = Math.max(0f, Math.min(1f, value));
        return Math.round(clipped * 255f) & 0xff;
    }

    /**
     * The 1x1 image is only a Graphics target for the repaint dispatch. The flag is cleared in
     * finally, so a throwing paint cannot leave the guarded drawer painting ordinary repaints.
     */
    private void captureEmbeddedScene(int width, int height) {
        if (captureImage == null) {
            captureImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        }
        Graphics2D captureGraphics = captureImage.createGraphics();
        try {
            captureDrawer.setCaptureDispatchActive(true);
            view.dispatchEvent(new RepaintEvent(view, captureGraphics));
        } finally {
            captureDrawer.setCaptureDispatchActive(false);
            captureGraphics.dispose();
        }
    }

    /**
     * Software drawer that ignores repaint events except during captureEmbeddedScene's own
     * dispatch.
     */
    private class GuardedSoftwareCaptureDrawer extends SoftwareCanvasDrawer {
        private boolean captureDispatchActive;

        GuardedSoftwareCaptureDrawer(ViewerCanvas view) {
            super(view);
        }

        void setCaptureDispatchActive(boolean active) {
            this.captureDispatchActive = active;
        }

        @Override
        public void paint(RepaintEvent ev) {
            if (!captureDispatchActive) {
                return;
            }
            capturePaint(ev);
        }

        /**
         * The camera is prepared before the image is updated. Overlays then draw in order:
         * pre-overlay, tool overlay, auxiliary overlay.
         */
        void paintForCapture(RepaintEvent ev) {
            view.prepareCameraForRendering();
            view.updateImage();
            view.drawPreOverlay();
            if (view.getCurrentTool() != null) {
                view.getCurrentTool().drawOverlay(view);
            }
            view.drawAuxilaryOverlayCPU();
        }
    }

    @Override
    public void setTemplateImage(Image im) {
        captureDrawer.setTemplateImage(im);
    }

    @Override
    public void drawDraggedShape(Shape shape) {
        latestDraggedLineSnapshot = shapeOutlineSnapshot(shape, ViewerCanvas.lineColor);
    }

    @Override
    public void drawBorder() {
        // While capturing, the border and rules are left out of the scene. Otherwise the software
        // drawer paints them.
        if (captureActive) {
            return;
        }
        captureDrawer.drawBorder();
    }

    @Override
    public void drawHRule(int y, Color color) {
        if (!captureActive) {
            captureDrawer.drawHRule(y, color);
        }
    }

    @Override
    public void drawVRule(int x, Color color) {
        if (!captureActive) {
            captureDrawer.drawVRule(x, color);
        }
    }

    @Override
    public void drawBox(int x, int y, int width, int height, Color color) {
        captureScreenBox(x, y, width, height, color);
        if (!captureActive) {
            captureDrawer.drawBox(x, y, width, height, color);
        }
    }

    @Override
    public void drawBoxes(List<Rectangle> box, Color color) {
        if (captureActive && box != null) {
            for (Rectangle rect : box) {
                if (rect != null) {
                    captureScreenBox(rect.x, rect.y, rect.width, rect.height, color);
                }
            }
        }
        if (!captureActive) {
            captureDrawer.drawBoxes(box, color);
        }
    }

    @Override
    public void renderBox(int x, int y, int width, int height, double depth, Color color) {
        captureCurveHandleMarker(x, y, width, height, color);
        if (!captureActive) {
            captureDrawer.renderBox(x, y, width, height, depth, color);
        }
    }

    @Override
    public void renderBoxes(List<Rectangle> box, List<Double> depth, Color color) {
        if (!captureActive) {
            captureDrawer.renderBoxes(box, depth, color);
        }
    }

    @Override
    public void drawLine(Point p1, Point p2, Color color) {
        // The icon-line check runs before the capture branch, so a skipped line is dropped in both
        // modes.
        if (shouldSkipCapturedSoftwareCpuIconLine(p1, p2)) {
            return;
        }
        if (captureActive && p1 != null && p2 != null) {
            captureScreenLine(new Vec2(p1.x, p1.y), 1.0, new Vec2(p2.x, p2.y), 1.0, view.getCamera(), color);
        }
        if (!captureActive) {
            captureDrawer.drawLine(p1, p2, color);
        }
    }

    @Override
    public void drawLine(Point p1, Point p2, Color color, float thickness) {
        if (shouldSkipCapturedSoftwareCpuIconLine(p1, p2)) {
            return;
        }
        // Thickness is ignored when capturing, and both ends get depth 1.0.
        if (captureActive && p1 != null && p2 != null) {
            captureScreenLine(new Vec2(p1.x, p1.y), 1.0, new Vec2(p2.x, p2.y), 1.0, view.getCamera(), color);
        }
        if (!captureActive) {
            captureDrawer.drawLine(p1, p2, color, thickness);
        }
    }

    @Override
    public void renderLine(Vec3 p1, Vec3 p2, Camera cam, Color color) {
        captureRenderLine(p1, p2, cam, color);
        if (!captureActive) {
            captureDrawer.renderLine(p1, p2, cam, color);
        }
    }

    @Override
    public void renderLine(Vec2 p1, double zf1, Vec2 p2, double zf2, Camera cam, Color color) {
        captureDepthScreenLine(p1, zf1, p2, zf2, cam, color);
        if (!captureActive) {
            captureDrawer.renderLine(p1, zf1, p2, zf2, cam, color);
        }
    }

    @Override
    public void renderDouble(double number, Vec3 location, double scale, double pixelWidth, Camera theCamera) {
        // Labels are captured only above 16 pixels of width. Narrower ones draw nothing while
        // capturing. Formatting uses the default locale's decimal separator.
        if (captureActive && pixelWidth > 16.0 && location != null && theCamera != null) {
            Vec2 p = theCamera.getObjectToScreen().timesXY(location);
            drawString(String.format("%.3f", number), (int) p.x, (int) p.y,
                    labelFontSizeForPixelWidth(pixelWidth), Color.BLACK);
            return;
        }
        if (!captureActive) {
            captureDrawer.renderDouble(number, location, scale, pixelWidth, theCamera);
        }
    }

    @Override
    public void renderString(String text, Vec3 location, double scale, double pixelWidth, Camera theCamera) {
        // Each newline-separated line is placed fontSize*1.5 pixels below the previous one, so
        // size 10 steps 15 pixels. Empty lines are dropped by the tokenizer.
        if (captureActive && text != null && pixelWidth > 21.0 && location != null && theCamera != null) {
            Vec2 p = theCamera.getObjectToScreen().timesXY(location);
            int fontSize = labelFontSizeForPixelWidth(pixelWidth);
            int yOffset = -2;
            StringTokenizer tokenizer = new StringTokenizer(text, "\n");
            while (tokenizer.hasMoreElements()) {
                drawString(tokenizer.nextToken(), (int) p.x, (int) p.y + yOffset, fontSize, Color.BLACK);
                yOffset += (int) (fontSize * 1.5f);
            }
            return;
        }
        if (!captureActive) {
            captureDrawer.renderString(text, location, scale, pixelWidth, theCamera);
        }
    }

    /**
     * Maps label width to a font size. Widths up to 20 get 8, and (20,25] drops to 4. The 20 and
     * 30 steps are cut back by the cap of 14, so 45 gives 11 and anything over 70 gives 14.
     */
    private static int labelFontSizeForPixelWidth(double pixelWidth) {
        int fontSize = 8;
        if (pixelWidth > 20.0) {
            fontSize = 4;
        }
        if (pixelWidth > 25.0) {
            fontSize = 5;
        }
        if (pixelWidth > 28.0) {
            fontSize = 6;
        }
        if (pixelWidth > 30.0) {
            fontSize = 7;
        }
        if (pixelWidth > 33.0) {
            fontSize = 8;
        }
        if (pixelWidth > 35.0) {
            fontSize = 9;
        }
        if (pixelWidth > 38.0) {
            fontSize = 10;
        }
        if (pixelWidth > 41.0) {
            fontSize = 11;
        }
        if (pixelWidth > 50.0) {
            fontSize = 12;
        }
        if (pixelWidth > 60.0) {
            fontSize = 13;
        }
        if (pixelWidth > 70.0) {
            fontSize = 14;
        }
        if (pixelWidth > 80.0) {
            fontSize = 20;
        }
        if (pixelWidth > 180.0) {
            fontSize = 30;
        }
        return Math.min(fontSize, 14);
    }

    @Override
    public void renderWireframe(WireframeMesh mesh, Camera cam, Color color) {
        if (captureActive && mesh != null && mesh.vert != null && mesh.from != null && mesh.to != null) {
            // Only the shorter of from/to is walked, and edges with out-of-range indices are
            // skipped.
            int count = Math.min(mesh.from.length, mesh.to.length);
            for (int i = 0; i < count; i++) {
                int from = mesh.from[i];
                int to = mesh.to[i];
                if (from >= 0 && to >= 0 && from < mesh.vert.length && to < mesh.vert.length) {
                    captureRenderLine(mesh.vert[from], mesh.vert[to], cam, color);
                }
            }
        }
        if (!captureActive) {
            captureDrawer.renderWireframe(mesh, cam, color);
        }
    }

    @Override
    public void renderDimensionLinearObject(ObjectInfo obj, Camera theCamera) {
        // Dimension, label, join, arc, fluid and CFD objects are not captured. They are drawn only
        // by the software drawer outside capture.
        if (!captureActive) {
            captureDrawer.renderDimensionLinearObject(obj, theCamera);
        }
    }

    @Override
    public void renderDimensionObject(ObjectInfo obj, Camera theCamera) {
        if (!captureActive) {
            captureDrawer.renderDimensionObject(obj, theCamera);
        }
    }

    @Override
    public void renderLabelObject(ObjectInfo obj, Camera theCamera) {
        if (!captureActive) {
            captureDrawer.renderLabelObject(obj, theCamera);
        }
    }

    @Override
    public void renderPointJoinObject(ObjectInfo obj, Camera theCamera) {
        if (!captureActive) {
            captureDrawer.renderPointJoinObject(obj, theCamera);
        }
    }

    @Override
    public void renderArcObject(ObjectInfo obj, Camera theCamera) {
        if (!captureActive) {
            captureDrawer.renderArcObject(obj, theCamera);
        }
    }

    @Override
    public void renderFluidPoint(ObjectInfo obj, Camera theCamera) {
        if (!captureActive) {
            captureDrawer.renderFluidPoint(obj, theCamera);
        }
    }

    @Override
    public void renderCFDResults(Camera theCamera, Vector values) {
        if (!captureActive) {
            captureDrawer.renderCFDResults(theCamera, values);
        }
    }
}
