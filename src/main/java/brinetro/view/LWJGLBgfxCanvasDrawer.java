package brinetro.view;
import brinetro.Camera;
import brinetro.RenderingMesh;
import brinetro.ViewerCanvas;
import brinetro.math.Vec2;
import brinetro.math.Vec3;

import buoy.event.RepaintEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class LWJGLBgfxCanvasDrawer implements CanvasDrawer, ExperimentalGpuCanvasDrawer {
    private final ViewerCanvas view;
    private final GuardedSoftwareCaptureDrawer captureDrawer;
    private final EmbeddedBgfxCanvas bgfxCanvas;

    private FloatList capturedVertices;
    private FloatList capturedTransparentVertices;
    private FloatList capturedSelectionVertices;
    private FloatList capturedDepthLineVertices;
    private FloatList capturedLineVertices;
    private FloatList capturedFillVertices;
    private ArrayList<RetainedMeshDraw> retainedMeshDraws;
    private BufferedImage captureImage;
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
    /**
     * Volatile so that a reader on another thread sees a snapshot reference as soon as
     * publishSceneCapture assigns it.
     */
    private volatile SceneSnapshot latestSceneSnapshot = SceneSnapshot.empty();
    private volatile RetainedSceneSnapshot latestRetainedSceneSnapshot = RetainedSceneSnapshot.empty();
    private volatile SceneSnapshot latestTransparentSnapshot = SceneSnapshot.empty();
    private volatile SceneSnapshot latestSelectionSnapshot = SceneSnapshot.empty();
    private volatile OverlaySnapshot latestDepthLineSnapshot = OverlaySnapshot.empty();
    private volatile OverlaySnapshot latestLineSnapshot = OverlaySnapshot.empty();
    private volatile OverlaySnapshot latestFillSnapshot = OverlaySnapshot.empty();
    private volatile OverlaySnapshot latestDraggedLineSnapshot = OverlaySnapshot.empty();
    private volatile float latestSelectionPixelOffset = 6.0f;
    private volatile float latestSelectionGapPixelOffset = 3.0f;
    private volatile int backgroundGradient = DEFAULT_BACKGROUND_GRADIENT;
    private volatile double latestBgfxFrameFps;
    private volatile int latestBgfxDisplayFps;
    private volatile String latestBgfxDisplayFpsText = "";
    private volatile long latestBgfxDisplayFpsNanos;
    private int currentFontSize = 11;

    private boolean replacingSoftwareCpuIcon;
    /**
     * Paints only while capture dispatch is switched on. An ordinary paint routed here draws
     * nothing, so the software drawer never competes with the bgfx canvas for output.
     */
    private class GuardedSoftwareCaptureDrawer extends SoftwareCanvasDrawer
    {
        private boolean captureDispatchActive;

        GuardedSoftwareCaptureDrawer(ViewerCanvas view)
        {
            super(view);
        }

        void setCaptureDispatchActive(boolean active)
        {
            captureDispatchActive = active;
        }

        @Override
        public void paint(RepaintEvent ev)
        {
            if (!captureDispatchActive)
            {
                return;
            }
            // Sends the paint through this drawer so that the mesh and line calls land in the
            // capture lists and not on a software image.
            LWJGLBgfxCanvasDrawer.this.capturePaint(ev);
        }

        /**
         * Runs the software paint sequence in its usual order: camera, image, pre-overlay, tool
         * overlay, auxiliary overlay. Each step may call back into renderMesh or the line capture
         * methods.
         */
        void paintForCapture(RepaintEvent ev)
        {
            view.prepareCameraForRendering();
            view.updateImage();
            view.drawPreOverlay();
            if (view.getCurrentTool() != null)
            {
                view.getCurrentTool().drawOverlay(view);
            }
            view.drawAuxilaryOverlayCPU();
        }
    }

    /**
     * Immutable overlay geometry. It holds 4 floats per vertex: x, y, z, and the ABGR colour bits
     * stored as a float. For example, 8 floats make 2 vertices, which is one line. A trailing
     * partial vertex is dropped by the integer division.
     */
    private static class OverlaySnapshot
    {
        final float[] vertices;
        final int vertexCount;
        final long signature;

        private static final OverlaySnapshot EMPTY = new OverlaySnapshot(new float[0]);

        private OverlaySnapshot(float[] vertices)
        {
            // A null array is treated as no vertices, so vertexCount and signature are always
            // defined.
            this.vertices = vertices == null ? new float[0] : vertices;
            this.vertexCount = this.vertices.length / 4;
            long hash = hashVertices(this.vertices);
            // Mixing in the count gives the signature a value that also depends on how many
            // vertices there are.
            hash = mixHash(hash, this.vertexCount);
            this.signature = hash;
        }

        static OverlaySnapshot empty()
        {
            return EMPTY;
        }

        static OverlaySnapshot fromVertices(float[] vertices)
        {
            return new OverlaySnapshot(vertices);
        }
    }

    private static final AtomicBoolean sharedWindowStarted = new AtomicBoolean(false);
    /**
     * bgfx marks an invalid handle with all bits set; (short) -1 is 0xFFFF.
     */
    private static final short INVALID_HANDLE = (short) -1;
    private static final int MAX_CAPTURE_LINES = 100_000;
    private static final int MAX_CACHED_MESH_TRIANGLES = 50_000;
    private static final int SCENE_VERTEX_BUFFER_CHUNK_VERTICES = 60_000 * 4;
    private static final int HALO_MAX_TRIANGLES = 20_000;
    /**
     * These flags are read once, at class load, from -D system properties. The CPU halo fallback
     * is on unless its property is set to true; every other flag is off unless set.
     */
    private static final boolean ENABLE_CPU_HALO_FALLBACK = !Boolean.getBoolean("ads.lwjgl.disableCpuHalo");
    private static final boolean ENABLE_RETAINED_CPU_HALO = Boolean.getBoolean("ads.lwjgl.retainedCpuHalo");
    private static final boolean USE_GPU_SCENE_PROJECTION = Boolean.getBoolean("ads.lwjgl.gpuProjection");
    private static final boolean USE_RETAINED_MESHES = Boolean.getBoolean("ads.lwjgl.retainedMeshes");
    private static final boolean USE_RETAINED_CAMERA_FAST_PATH = Boolean.getBoolean("ads.lwjgl.retainedCameraFastPath");
    private static final int VIEW_IDS_PER_TARGET = 2;
    private static final int MAX_BGFX_VIEW_ID = 255;
    private static final boolean DIAGNOSTIC_USE_AWT_WINDOW_METAL_LAYER = false;
    private static final boolean DIAGNOSTIC_ADD_CUSTOM_LAYER_TO_WINDOW_LAYER = false;
    private static final boolean USE_AWT_WINDOW_LAYER_VIEWPORT_ON_MAC = false;
    private static final boolean USE_NATIVE_MAC_VIEW_HOST = true;
    private static final boolean FALLBACK_TO_AWT_MAC_LAYER_HOST = false;
    private static final int[] CAPTURE_COLORS_ABGR = {
        0xffffa05a,
        0xff5ec9ff,
        0xff83e377,
        0xffffd166,
        0xffc792ea,
        0xffff8fab,
    };
    private static final CopyOnWriteArrayList<EmbeddedBgfxCanvas> registeredCanvases = new CopyOnWriteArrayList<EmbeddedBgfxCanvas>();
    /**
     * Weak keys let an entry go once its mesh is no longer reachable. The synchronized wrapper
     * allows access from several threads, but iterating still needs an explicit lock on the map.
     */
    private static final Map<RenderingMesh, CapturedMeshGeometry> capturedGeometryCache = Collections.synchronizedMap(new WeakHashMap<RenderingMesh, CapturedMeshGeometry>());
    private static final Map<RenderingMesh, RetainedMeshGeometry> retainedGeometryCache = Collections.synchronizedMap(new WeakHashMap<RenderingMesh, RetainedMeshGeometry>());
    private static volatile boolean renderShutdownRequested;
    private static volatile long sharedMacMetalLayer;
    private static volatile long sharedMacRootSurfaceLayer;
    private static volatile long sharedMacSurfaceLayers;
    private static volatile long lastNativeSurfaceLogTime;
    private static volatile long registeredCanvasesEmptyNanos;
    private static volatile String lastNativeSurfaceFailure = "";
    private static volatile String lastSceneSnapshotLog = "";
    private static volatile String lastMacLayerLog = "";
    private static final ThreadLocal<ByteBuffer> vertexUploadScratch = new ThreadLocal<ByteBuffer>();
    private static final int DEFAULT_BACKGROUND_GRADIENT = 2;
    private static final int BORDER_COLOR_ABGR = 0xff9a9a9a;
    private static final int FOCUS_BORDER_COLOR_ABGR = 0xffed9564;
    private static final int HALO_RADIUS_PX = 4;
    private static final float HALO_STRENGTH = 0.05f;
    private static final float HALO_SOFTNESS = 1.5f;
    private static final int STABLE_CAPTURE_COUNT_BEFORE_IDLE = 4;
    private static final long IDLE_CAPTURE_POLL_NANOS = 750_000_000L;
    private static final long IDLE_SLEEP_MILLIS = 20;
    private static final long CANVAS_REBUILD_SHUTDOWN_GRACE_NANOS = 3_000_000_000L;
    private static final long FPS_DISPLAY_UPDATE_NANOS = 1_000_000_000L;
    private static final Color CURVE_HANDLE_MARKER_COLOR = new Color(86, 139, 230, 230);

    public LWJGLBgfxCanvasDrawer(ViewerCanvas view)
    {
        this.view = view;
        captureDrawer = new GuardedSoftwareCaptureDrawer(view);
        System.out.println("LWJGL bgfx renderer selected.");
        bgfxCanvas = new EmbeddedBgfxCanvas();
        bgfxCanvas.setBackground(new Color(20, 48, 64));
        // AWT repaint requests are ignored; the canvas is drawn by its own rendering.
        bgfxCanvas.setIgnoreRepaint(true);
    }

    public Component getGLCanvas()
    {
        return bgfxCanvas;
    }

    @Override
    public void setDarkMode(boolean dm)
    {
        captureDrawer.setDarkMode(dm);
        if (dm)
        {
            bgfxCanvas.setBackground(new Color(42, 42, 42));
        }
        else
        {
            bgfxCanvas.setBackground(new Color(20, 48, 64));
        }
        // Without marking the canvas dirty, the new background would not show until some other
        // change triggers a render.
        bgfxCanvas.markRenderDirty();
    }

    private void capturePaint(RepaintEvent ev)
    {
        // Capture is always paired with publish in the finally block. If painting throws,
        // captureActive is still cleared and the snapshots still replace the previous frame's.
        beginSceneCapture();
        try
        {
            // The flag is true only while the software paint runs. It is cleared again before the
            // badge and GPU overlay are drawn.
            replacingSoftwareCpuIcon = true;
            captureDrawer.paintForCapture(ev);
            replacingSoftwareCpuIcon = false;
            if (shouldDrawRendererBadge())
            {
                drawLwjglFpsOverlayIfNeeded();
                view.drawGPU();
            }
        }
        finally
        {
            replacingSoftwareCpuIcon = false;
            publishSceneCapture();
        }
    }

    @Override
    public void renderMesh(RenderingMesh mesh, VertexShader shader, Camera cam, boolean closed, boolean[] hideFace)
    {
        // The mesh is offered to capture first. The software drawer renders it only when no
        // capture is active, so a mesh is never drawn twice in one frame.
        captureMesh(mesh, shader, cam, hideFace);
        if (!captureActive)
        {
            captureDrawer.renderMesh(mesh, shader, cam, closed, hideFace);
        }
    }

    @Override
    public void renderMeshTransparent(RenderingMesh mesh, VertexShader shader, Camera cam, Vec3 viewDir,
            boolean[] hideFace)
    {
        captureTransparentMesh(mesh, shader, cam, viewDir, hideFace);
        if (!captureActive)
        {
            captureDrawer.renderMeshTransparent(mesh, shader, cam, viewDir, hideFace);
        }
    }

    @Override
    public void renderMeshTransparent2(RenderingMesh mesh, VertexShader shader, Camera cam, Vec3 viewDir,
            boolean[] hideFace, boolean closed)
    {
        captureTransparentMesh(mesh, shader, cam, viewDir, hideFace);
        if (!captureActive)
        {
            captureDrawer.renderMeshTransparent2(mesh, shader, cam, viewDir, hideFace, closed);
        }
    }

    private void beginSceneCapture()
    {
        // Scene lists track scene vertices and overlay lists do not. reusableFloatList swaps in a
        // new list when this flag differs, so each list keeps the kind it was made with.
        capturedVertices = reusableFloatList(capturedVertices, 4096, true);
        capturedTransparentVertices = reusableFloatList(capturedTransparentVertices, 512, true);
        capturedSelectionVertices = reusableFloatList(capturedSelectionVertices, 512, true);
        capturedDepthLineVertices = reusableFloatList(capturedDepthLineVertices, 512, false);
        capturedLineVertices = reusableFloatList(capturedLineVertices, 512, false);
        capturedFillVertices = reusableFloatList(capturedFillVertices, 512, false);
        if (USE_RETAINED_MESHES)
        {
            if (retainedMeshDraws == null)
            {
                retainedMeshDraws = new ArrayList<RetainedMeshDraw>();
            }
            else
            {
                retainedMeshDraws.clear();
            }
        }
        capturedTriangles = 0;
        capturedTransparentTriangles = 0;
        capturedSelectionTriangles = 0;
        capturedLines = 0;
        capturedFillTriangles = 0;
        capturedMeshCount = 0;
        // The camera state is sampled once at the start and stamped on every snapshot in
        // publishSceneCapture. A camera change during the paint does not split the frame.
        capturedPerspective = view.getCamera().isPerspective();
        capturedScale = (float) view.getCamera().getScale();
        capturedClipDistance = (float) view.getCamera().getClipDistance();
        captureActive = true;
    }

    private void publishSceneCapture()
    {
        // Cleared first so that any late capture call appends nothing to lists that are being
        // published.
        captureActive = false;
        // An empty or absent list publishes the shared empty snapshot, not a new zero-length one.
        if (capturedVertices != null && capturedVertices.size() != 0)
        {
            latestSceneSnapshot = capturedVertices.toSceneSnapshot(capturedPerspective, capturedScale,
                    capturedClipDistance);
        }
        else
        {
            latestSceneSnapshot = SceneSnapshot.empty();
        }
        if (capturedTransparentVertices != null && capturedTransparentVertices.size() != 0)
        {
            latestTransparentSnapshot = capturedTransparentVertices.toSceneSnapshot(capturedPerspective, capturedScale,
                    capturedClipDistance);
        }
        else
        {
            latestTransparentSnapshot = SceneSnapshot.empty();
        }
        if (capturedSelectionVertices != null && capturedSelectionVertices.size() != 0)
        {
            latestSelectionSnapshot = capturedSelectionVertices.toSceneSnapshot(capturedPerspective, capturedScale,
                    capturedClipDistance);
        }
        else
        {
            latestSelectionSnapshot = SceneSnapshot.empty();
        }
        if (capturedDepthLineVertices != null && capturedDepthLineVertices.size() != 0)
        {
            latestDepthLineSnapshot = OverlaySnapshot.fromVertices(capturedDepthLineVertices.toArray());
        }
        else
        {
            latestDepthLineSnapshot = OverlaySnapshot.empty();
        }
        if (capturedLineVertices != null && capturedLineVertices.size() != 0)
        {
            latestLineSnapshot = OverlaySnapshot.fromVertices(capturedLineVertices.toArray());
        }
        else
        {
            latestLineSnapshot = OverlaySnapshot.empty();
        }
        if (capturedFillVertices != null && capturedFillVertices.size() != 0)
        {
            latestFillSnapshot = OverlaySnapshot.fromVertices(capturedFillVertices.toArray());
        }
        else
        {
            latestFillSnapshot = OverlaySnapshot.empty();
        }
        latestRetainedSceneSnapshot = RetainedSceneSnapshot.fromDraws(retainedMeshDraws, capturedPerspective,
                capturedScale, capturedClipDistance);
    }

    /**
     * The list is reset and kept only when its tracking mode matches. initialCapacity matters only
     * when a new list is built.
     */
    private static FloatList reusableFloatList(FloatList list, int initialCapacity, boolean trackSceneVertices)
    {
        if (list != null && list.trackSceneVertices() == trackSceneVertices)
        {
            list.reset();
            return list;
        }
        return new FloatList(initialCapacity, trackSceneVertices);
    }

    private void captureRenderLine(Vec3 p1, Vec3 p2, Camera cam, Color color)
    {
        if (captureActive && p1 != null && p2 != null && cam != null && color != null)
        {
            // A single non-finite coordinate would corrupt the projected line, so the whole
            // segment is dropped.
            if (Double.isFinite(p1.x) && Double.isFinite(p1.y) && Double.isFinite(p1.z) && Double.isFinite(p2.x)
                    && Double.isFinite(p2.y) && Double.isFinite(p2.z))
            {
                Vec3 a = p1;
                Vec3 b = p2;
                // Near-plane clipping is done only for perspective cameras; orthographic segments
                // pass through unclipped.
                if (cam.isPerspective())
                {
                    double z1 = cam.getObjectToView().timesZ(a);
                    double z2 = cam.getObjectToView().timesZ(b);
                    if (!Double.isFinite(z1) || !Double.isFinite(z2))
                    {
                        return;
                    }
                    // Clip the segment against the near clipping plane.
                    double clip = cam.getClipDistance();
                    if (z1 < clip)
                    {
                        // Both ends lie nearer than the clip distance, so nothing of the line is
                        // visible.
                        if (z2 < clip)
                        {
                            return;
                        }
                        // f is the fraction of the way from a to b at which z equals clip. For
                        // example, z1 = 0.5, z2 = 2.5 and clip = 1 give f = 0.25, so a moves a
                        // quarter of the way toward b.
                        double f = (clip - z1) / (z2 - z1);
                        a = new Vec3(a.x + f * (b.x - a.x), a.y + f * (b.y - a.y), a.z + f * (b.z - a.z));
                    }
                    else if (z2 < clip)
                    {
                        double f = (clip - z2) / (z1 - z2);
                        b = new Vec3(b.x + f * (a.x - b.x), b.y + f * (a.y - b.y), b.z + f * (a.z - b.z));
                    }
                }
                Vec2 s1 = cam.getObjectToScreen().timesXY(a);
                Vec2 s2 = cam.getObjectToScreen().timesXY(b);
                // Depth is recomputed after clipping, so a clipped endpoint carries the clip-plane
                // z.
                double z1 = cam.getObjectToView().timesZ(a);
                double z2 = cam.getObjectToView().timesZ(b);
                captureDepthScreenLine(s1, z1, s2, z2, cam, color);
                return;
            }
            return;
        }
    }

    private boolean validScreenLine(Vec2 p1, double zf1, Vec2 p2, double zf2, Camera cam, Color color)
    {
        // Once MAX_CAPTURE_LINES lines have been captured, every further line is rejected for the
        // rest of the frame.
        if (captureActive && p1 != null && p2 != null && cam != null && color != null && capturedLines < MAX_CAPTURE_LINES)
        {
            if (Double.isFinite(p1.x) && Double.isFinite(p1.y) && Double.isFinite(p2.x) && Double.isFinite(p2.y)
                    && Double.isFinite(zf1) && Double.isFinite(zf2))
            {
                Dimension size = cam.getSize();
                // The camera size is preferred, with the view bounds as the fallback. The minimum
                // of 1 keeps the later NDC division away from zero.
                int width = size == null ? Math.max(1, view.getBounds().width) : Math.max(1, size.width);
                int height = size == null ? Math.max(1, view.getBounds().height) : Math.max(1, size.height);
                int x1 = (int) p1.x;
                int y1 = (int) p1.y;
                int x2 = (int) p2.x;
                int y2 = (int) p2.y;
                // Reject lines lying entirely outside the viewport.
                if (x1 < 0 && x2 < 0 || y1 < 0 && y2 < 0 || x1 >= width && x2 >= width || y1 >= height && y2 >= height)
                {
                    return false;
                }
                // A line is culled only when both depths are in front of the near plane; a line
                // with one end behind it is kept.
                if (cam.isPerspective() && zf1 < cam.getClipDistance() && zf2 < cam.getClipDistance())
                {
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private void captureDepthScreenLine(Vec2 p1, double zf1, Vec2 p2, double zf2, Camera cam, Color color)
    {
        if (capturedDepthLineVertices != null && validScreenLine(p1, zf1, p2, zf2, cam, color))
        {
            // Depth lines stay in screen pixels with view-space z. This differs from overlay
            // lines, which are converted to NDC.
            capturedDepthLineVertices.add((float) p1.x);
            capturedDepthLineVertices.add((float) p1.y);
            capturedDepthLineVertices.add((float) zf1);
            // The ABGR colour is carried as raw int bits inside a float slot, so it must be read
            // back with floatToRawIntBits, not converted numerically.
            capturedDepthLineVertices.add(Float.intBitsToFloat(toBgfxAbgr(color)));
            capturedDepthLineVertices.add((float) p2.x);
            capturedDepthLineVertices.add((float) p2.y);
            capturedDepthLineVertices.add((float) zf2);
            capturedDepthLineVertices.add(Float.intBitsToFloat(toBgfxAbgr(color)));
            capturedLines++;
            return;
        }
    }

    private void captureScreenLine(Vec2 p1, double zf1, Vec2 p2, double zf2, Camera cam, Color color)
    {
        if (capturedLineVertices != null && validScreenLine(p1, zf1, p2, zf2, cam, color))
        {
            Dimension size = cam.getSize();
            int width = size == null ? Math.max(1, view.getBounds().width) : Math.max(1, size.width);
            int height = size == null ? Math.max(1, view.getBounds().height) : Math.max(1, size.height);
            // The viewport size is resolved in the same way as in validScreenLine, so the NDC
            // conversion uses the size that the cull test used.
            appendOverlayLine((float) p1.x, (float) p1.y, (float) p2.x, (float) p2.y, width, height, color);
            capturedLines++;
            return;
        }
    }

    private void appendOverlayLine(float x1, float y1, float x2, float y2, int width, int height, Color color)
    {
        if (captureActive && capturedLineVertices != null && capturedLines < MAX_CAPTURE_LINES && color != null)
        {
            if (Float.isFinite(x1) && Float.isFinite(y1) && Float.isFinite(x2) && Float.isFinite(y2))
            {
                appendOverlayLine(capturedLineVertices, x1, y1, x2, y2, width, height, color);
                capturedLines++;
                return;
            }
            return;
        }
    }

    /**
     * Writes one line as two 4-float vertices in NDC. Non-finite endpoints leave the list
     * unchanged.
     */
    private static void appendOverlayLine(FloatList vertices, float x1, float y1, float x2, float y2, int width,
            int height, Color color)
    {
        if (vertices != null && color != null)
        {
            if (Float.isFinite(x1) && Float.isFinite(y1) && Float.isFinite(x2) && Float.isFinite(y2))
            {
                float packedColor = Float.intBitsToFloat(toBgfxAbgr(color));
                vertices.add(screenToNdcX(x1, width));
                vertices.add(screenToNdcY(y1, height));
                // Every overlay vertex gets the same fixed depth of 0.96 rather than a per-point
                // depth.
                vertices.add(0.96f);
                vertices.add(packedColor);
                vertices.add(screenToNdcX(x2, width));
                vertices.add(screenToNdcY(y2, height));
                vertices.add(0.96f);
                vertices.add(packedColor);
                return;
            }
            return;
        }
    }

}
