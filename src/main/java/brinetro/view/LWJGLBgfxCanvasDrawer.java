/*
 * Renders a viewer through bgfx by replaying the view's normal painting as vertex capture instead
 * of pixels. A paint pass, started from the render thread and run on the Swing event thread,
 * routes the view's mesh, line, text, box and shape calls through this drawer while captureActive
 * is set; each call appends x, y, z and a packed color to one of several float lists, and
 * publishSceneCapture turns them into immutable snapshots held in volatile fields. One daemon
 * thread shared by all canvases owns the bgfx context, attaches a render target to each visible
 * canvas's native handle from JAWT or a macOS view host, and rebuilds a GPU buffer only when the
 * signature of its inputs changes. Each frame it submits the background, opaque and transparent
 * scene, depth-tested lines, a GPU or CPU halo, the selection ring, fills, overlay lines and
 * borders, and it lets targets go idle once their inputs stop changing. Outside a capture every
 * call goes to an embedded software drawer.
 */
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
import brinetro.ADSWindow;
import brinetro.CurveViewer;
import brinetro.math.Mat4;
import brinetro.math.RGBColor;
import brinetro.ui.EditingTool;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.PathIterator;
import java.util.List;
import brinetro.RenderingTriangle;
import brinetro.WireframeMesh;
import brinetro.object.ObjectInfo;
import java.awt.Image;
import java.awt.Point;
import java.util.StringTokenizer;
import java.util.Vector;
import brinetro.Scene;
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Locale;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import org.lwjgl.bgfx.BGFX;
import org.lwjgl.bgfx.BGFXCaps;
import org.lwjgl.bgfx.BGFXInit;
import org.lwjgl.bgfx.BGFXVertexLayout;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.SwingUtilities;
import brinetro.BrineTro;
import brinetro.view.nativeview.MacNativeGpuViewHost;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.Iterator;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.lwjgl.system.JNI;
import org.lwjgl.system.jawt.JAWT;
import org.lwjgl.system.jawt.JAWTDrawingSurface;
import org.lwjgl.system.jawt.JAWTDrawingSurfaceInfo;
import org.lwjgl.system.jawt.JAWTFunctions;
import org.lwjgl.system.jawt.JAWTWin32DrawingSurfaceInfo;
import org.lwjgl.system.jawt.JAWTX11DrawingSurfaceInfo;
import org.lwjgl.system.macosx.ObjCRuntime;
import com.sun.jna.Function;
import com.sun.jna.Structure;
import java.util.IdentityHashMap;
import java.nio.ByteOrder;
import java.io.IOException;
import java.io.InputStream;

/**
 * GPU drawer: captures what the view draws (meshes, lines, text, shapes) into vertex lists and
 * renders them with bgfx into a canvas shown over the view, on one shared render thread.
 */
public class LWJGLBgfxCanvasDrawer implements CanvasDrawer, ExperimentalGpuCanvasDrawer {
    /**
     * The viewer whose camera, scene, current tool and drawing steps feed every capture; the
     * render thread reaches it only through EmbeddedBgfxCanvas accessors and event-thread calls.
     */
    private final ViewerCanvas view;
    /**
     * Software drawer with two roles: calls made while captureActive is false are forwarded to it
     * so the view still paints normally, and during a capture its paintForCapture runs the view's
     * drawing steps, whose draw calls come back to this class.
     */
    private final GuardedSoftwareCaptureDrawer captureDrawer;
    /**
     * AWT canvas returned by getGLCanvas; the shared render thread attaches a bgfx frame buffer to
     * its native surface and reads this drawer's snapshots through it.
     */
    private final EmbeddedBgfxCanvas bgfxCanvas;

    /**
     * Per-capture vertex lists, four floats per vertex: x, y, z and a packed ABGR color stored as
     * float bits. Scene, transparent and selection lists hold view-space positions; line and fill
     * lists hold NDC; the depth-line list holds screen x and y with view-space z, projected later
     * once the scene depth range is known.
     */
    private FloatList capturedVertices;
    private FloatList capturedTransparentVertices;
    private FloatList capturedSelectionVertices;
    private FloatList capturedDepthLineVertices;
    private FloatList capturedLineVertices;
    private FloatList capturedFillVertices;
    /**
     * Draws that reuse cached per-mesh geometry instead of copying triangles. The list is
     * allocated and cleared only when retained meshes are enabled, so otherwise it stays null and
     * fromDraws yields the empty retained snapshot.
     */
    private ArrayList<RetainedMeshDraw> retainedMeshDraws;
    /**
     * Lazily created 1x1 image whose Graphics is carried by the synthetic RepaintEvent; the
     * capture path records vertices, so its pixels play no part in the result.
     */
    private BufferedImage captureImage;
    /**
     * Counters reset by beginSceneCapture. capturedLines is shared by every line kind and stops
     * further line capture once it reaches MAX_CAPTURE_LINES; the triangle counters only
     * accumulate totals.
     */
    private int capturedTriangles;
    private int capturedTransparentTriangles;
    private int capturedSelectionTriangles;
    private int capturedLines;
    private int capturedFillTriangles;
    /**
     * Counts the meshes captured in this pass and picks the next CAPTURE_COLORS_ABGR entry, so
     * fallback colors restart from the first entry on every capture.
     */
    private int capturedMeshCount;
    /**
     * Camera projection parameters copied into the published scene snapshots. beginSceneCapture
     * seeds them from the view's camera, and each captured mesh overwrites them with its own
     * camera's values, so the last mesh drawn decides them.
     */
    private boolean capturedPerspective;
    private float capturedScale;
    private float capturedClipDistance;
    /**
     * True only between beginSceneCapture and publishSceneCapture. While set, draw calls append
     * vertices and skip the software drawer; while clear, the capture helpers return at once and
     * calls go to the software drawer.
     */
    private boolean captureActive;
    /**
     * Latest published snapshots, written on the event thread by publishSceneCapture and read by
     * the render thread. Each field is swapped to a whole new snapshot, and volatile makes the new
     * reference and its final fields visible to the reader.
     */
    private volatile SceneSnapshot latestSceneSnapshot = SceneSnapshot.empty();
    private volatile RetainedSceneSnapshot latestRetainedSceneSnapshot = RetainedSceneSnapshot.empty();
    private volatile SceneSnapshot latestTransparentSnapshot = SceneSnapshot.empty();
    private volatile SceneSnapshot latestSelectionSnapshot = SceneSnapshot.empty();
    private volatile OverlaySnapshot latestDepthLineSnapshot = OverlaySnapshot.empty();
    private volatile OverlaySnapshot latestLineSnapshot = OverlaySnapshot.empty();
    private volatile OverlaySnapshot latestFillSnapshot = OverlaySnapshot.empty();
    /**
     * Outline of the shape being dragged, set by drawDraggedShape outside the capture pass; the
     * render thread draws it once and then resets it to empty through clearDraggedLineSnapshot.
     */
    private volatile OverlaySnapshot latestDraggedLineSnapshot = OverlaySnapshot.empty();
    /**
     * Outer and inner radii, in pixels, of the selection ring. The defaults 6 and 3 make the ring
     * cover pixels 4 to 6 pixels out from the selected silhouette; drawSelectionHighlightForMeshes
     * replaces both.
     */
    private volatile float latestSelectionPixelOffset = 6.0f;
    private volatile float latestSelectionGapPixelOffset = 3.0f;
    /**
     * Background mode 0 to 3, read by the render thread to build the background quad: 0 uses the
     * viewer's flat background color, and 1 to 3 select fixed gradients.
     */
    private volatile int backgroundGradient = DEFAULT_BACKGROUND_GRADIENT;
    /**
     * Rate measured by the render loop. The three display fields below are refreshed from it at
     * most once per second by setBgfxFrameFps, so the shown text does not flicker.
     */
    private volatile double latestBgfxFrameFps;
    private volatile int latestBgfxDisplayFps;
    private volatile String latestBgfxDisplayFpsText = "";
    private volatile long latestBgfxDisplayFpsNanos;
    /**
     * Font size used by the four-argument drawString; setFontSize keeps it at least 1.
     */
    private int currentFontSize = 11;

    /**
     * Set only while paintForCapture runs inside capturePaint. While it is set, lines and shapes
     * lying wholly inside the software CPU-icon region are dropped, and text starting with "FPS "
     * is replaced by the bgfx rate.
     */
    private boolean replacingSoftwareCpuIcon;
    /**
     * Software drawer subclass that ignores ordinary repaints and hands the synthetic repaint sent
     * by captureEmbeddedScene to capturePaint on the enclosing drawer.
     */
    private class GuardedSoftwareCaptureDrawer extends SoftwareCanvasDrawer
    {
        /**
         * Set by captureEmbeddedScene only around its dispatchEvent call; paint checks it to tell
         * the synthetic capture repaint from any other.
         */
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
            // Outside a capture dispatch the event is dropped, so this drawer never paints the
            // view through the software path on its own; the GPU canvas shows the image instead.
            if (!captureDispatchActive)
            {
                return;
            }
            // capturePaint opens the capture, calls paintForCapture and publishes the snapshots.
            LWJGLBgfxCanvasDrawer.this.capturePaint(ev);
        }

        /**
         * Runs the view's drawing steps in the order the captured lists will keep: camera
         * preparation, the scene image, the pre-overlay, the current tool's overlay and then the
         * auxiliary overlay. Anything these steps draw through this drawer is recorded because
         * captureActive is set.
         */
        void paintForCapture(RepaintEvent ev)
        {
            // The camera is prepared before updateImage so the matrices read by mesh capture
            // belong to this pass.
            view.prepareCameraForRendering();
            view.updateImage();
            view.drawPreOverlay();
            // A tool is optional; without one only the view's own overlays are captured.
            if (view.getCurrentTool() != null)
            {
                view.getCurrentTool().drawOverlay(view);
            }
            view.drawAuxilaryOverlayCPU();
        }
    }

    /**
     * Immutable list of screen-space vertices for lines and fills, with a signature the render
     * thread compares to decide whether to rebuild the GPU buffer.
     */
    private static class OverlaySnapshot
    {
        final float[] vertices;
        final int vertexCount;
        final long signature;

        /**
         * Shared empty instance; its signature is constant, so repeated empty captures never
         * trigger a buffer rebuild.
         */
        private static final OverlaySnapshot EMPTY = new OverlaySnapshot(new float[0]);

        private OverlaySnapshot(float[] vertices)
        {
            // A null array becomes empty. vertexCount is the float count divided by four, so one
            // line of two vertices, eight floats, gives 2.
            this.vertices = vertices == null ? new float[0] : vertices;
            this.vertexCount = this.vertices.length / 4;
            // The signature hashes the bits of every float and then the count, so a change in any
            // position or packed color changes it.
            long hash = hashVertices(this.vertices);
            hash = mixHash(hash, this.vertexCount);
            this.signature = hash;
        }

        static OverlaySnapshot empty()
        {
            return EMPTY;
        }

        /**
         * Takes the array without copying; callers pass fresh arrays from FloatList.toArray.
         */
        static OverlaySnapshot fromVertices(float[] vertices)
        {
            return new OverlaySnapshot(vertices);
        }
    }

    /**
     * Ensures that at most one render thread runs. launchSharedCanvas sets it with compareAndSet;
     * it is cleared when the thread finds no init surface and when the render loop's finally block
     * ends.
     */
    private static final AtomicBoolean sharedWindowStarted = new AtomicBoolean(false);
    private static final short INVALID_HANDLE = (short) -1;
    /**
     * Upper bound on lines captured in one pass, counted across depth lines, overlay lines and
     * shape outlines; calls beyond it are ignored.
     */
    private static final int MAX_CAPTURE_LINES = 100_000;
    private static final int MAX_CACHED_MESH_TRIANGLES = 50_000;
    private static final int SCENE_VERTEX_BUFFER_CHUNK_VERTICES = 60_000 * 4;
    private static final int HALO_MAX_TRIANGLES = 20_000;
    /**
     * Each flag reads a system property once, at class load; Boolean.getBoolean is true only when
     * the property equals "true", ignoring case. The CPU halo is on unless
     * ads.lwjgl.disableCpuHalo is set, while the four flags below are off unless their property is
     * set.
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
    /**
     * Fallback mesh colors in ABGR, cycled one per captured mesh when no shader color is
     * available; the seventh mesh reuses the first entry.
     */
    private static final int[] CAPTURE_COLORS_ABGR = {
        0xffffa05a,
        0xff5ec9ff,
        0xff83e377,
        0xffffd166,
        0xffc792ea,
        0xffff8fab,
    };
    /**
     * Canvases that want rendering. Copy-on-write lets the render thread iterate while the event
     * thread adds and removes entries.
     */
    private static final CopyOnWriteArrayList<EmbeddedBgfxCanvas> registeredCanvases = new CopyOnWriteArrayList<EmbeddedBgfxCanvas>();
    /**
     * Per-mesh geometry caches shared by all drawers. Weak keys let a mesh and its entry be
     * collected, and the synchronized wrapper covers calls from different threads. An entry is
     * reused only while its mesh still holds the same vert and triangle arrays.
     */
    private static final Map<RenderingMesh, CapturedMeshGeometry> capturedGeometryCache = Collections.synchronizedMap(new WeakHashMap<RenderingMesh, CapturedMeshGeometry>());
    private static final Map<RenderingMesh, RetainedMeshGeometry> retainedGeometryCache = Collections.synchronizedMap(new WeakHashMap<RenderingMesh, RetainedMeshGeometry>());
    /**
     * Set by the render loop after the canvas list has stayed empty for three seconds, and cleared
     * by requestSharedCanvasLaunch, which cancels a pending shutdown when a canvas appears.
     */
    private static volatile boolean renderShutdownRequested;
    /**
     * Native macOS layer pointers recorded during Metal layer setup, so releaseSharedMacMetalLayer
     * can detach and release them when the render thread stops; zero means nothing to release.
     */
    private static volatile long sharedMacMetalLayer;
    private static volatile long sharedMacRootSurfaceLayer;
    private static volatile long sharedMacSurfaceLayers;
    /**
     * Time and text of the last native surface failure log, used to print a repeated message at
     * most once per second.
     */
    private static volatile long lastNativeSurfaceLogTime;
    /**
     * Time the canvas list became empty, or 0 while it is not being timed; the render loop
     * compares it against a three-second grace period.
     */
    private static volatile long registeredCanvasesEmptyNanos;
    private static volatile String lastNativeSurfaceFailure = "";
    /**
     * Last logged keys for scene and mac layer diagnostics, so identical messages are not printed
     * again.
     */
    private static volatile String lastSceneSnapshotLog = "";
    private static volatile String lastMacLayerLog = "";
    /**
     * Per-thread direct little-endian buffer reused for vertex uploads; it only grows, and
     * bgfx_copy copies out of it, so it can be reused for the next upload at once.
     */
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

    /**
     * Creates the software capture drawer and the GPU canvas. The canvas ignores AWT repaint
     * because its content comes from bgfx, and the background set here replaces the transparent
     * one from the canvas constructor.
     */
    public LWJGLBgfxCanvasDrawer(ViewerCanvas view)
    {
        this.view = view;
        captureDrawer = new GuardedSoftwareCaptureDrawer(view);
        System.out.println("LWJGL bgfx renderer selected.");
        bgfxCanvas = new EmbeddedBgfxCanvas();
        bgfxCanvas.setBackground(new Color(20, 48, 64));
        bgfxCanvas.setIgnoreRepaint(true);
    }

    /**
     * The component the view must place on screen for GPU output; render-thread attachment starts
     * once it becomes showing.
     */
    public Component getGLCanvas()
    {
        return bgfxCanvas;
    }

    /**
     * Dark mode is passed to the software drawer for its own painting, the canvas background
     * changes, and markRenderDirty makes the render thread capture and redraw promptly.
     */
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
        bgfxCanvas.markRenderDirty();
    }

    /**
     * Runs on the event thread inside the synthetic repaint. It opens the capture, runs the view's
     * paint steps with CPU-icon replacement on, adds the FPS badge and GPU-only drawing, and
     * publishes in finally, so a throwing paint step still leaves captureActive false and the
     * snapshots consistent.
     */
    private void capturePaint(RepaintEvent ev)
    {
        beginSceneCapture();
        try
        {
            // Icon replacement covers only the view's own paint steps; it is turned off before the
            // badge so the FPS text drawn below is not filtered out.
            replacingSoftwareCpuIcon = true;
            captureDrawer.paintForCapture(ev);
            replacingSoftwareCpuIcon = false;
            // The badge needs focus, an ADSWindow with its H toggle on and a known rate from the
            // view or from bgfx.
            if (shouldDrawRendererBadge())
            {
                drawLwjglFpsOverlayIfNeeded();
                // Only reached inside a capture, so anything drawGPU draws through this drawer is
                // recorded like the rest.
                view.drawGPU();
            }
        }
        finally
        {
            // Cleared again in case paintForCapture threw before the reset above.
            replacingSoftwareCpuIcon = false;
            publishSceneCapture();
        }
    }

    /**
     * Records the mesh when capturing; outside a capture captureMesh returns at once and the
     * software drawer renders it. closed is used only by the software path.
     */
    @Override
    public void renderMesh(RenderingMesh mesh, VertexShader shader, Camera cam, boolean closed, boolean[] hideFace)
    {
        captureMesh(mesh, shader, cam, hideFace);
        if (!captureActive)
        {
            captureDrawer.renderMesh(mesh, shader, cam, closed, hideFace);
        }
    }

    /**
     * Same split as renderMesh for transparent meshes; viewDir orders and shades the faces in the
     * capture.
     */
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

    /**
     * Variant that also passes closed to the software drawer; its capture is identical to
     * renderMeshTransparent.
     */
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

    /**
     * Resets every list and counter for a new pass. Scene lists track bounds and a sampled hash,
     * overlay lists do not; reusableFloatList keeps a list only when its tracking mode matches, so
     * backing arrays survive from pass to pass.
     */
    private void beginSceneCapture()
    {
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
        // Defaults for passes that capture no mesh; mesh captures overwrite them with their own
        // camera's values.
        capturedPerspective = view.getCamera().isPerspective();
        capturedScale = (float) view.getCamera().getScale();
        capturedClipDistance = (float) view.getCamera().getClipDistance();
        // Set last, so no capture helper records into lists that are still being reset.
        captureActive = true;
    }

    /**
     * Turns the capture lists into snapshots and swaps them into the volatile fields the render
     * thread reads. Scene lists become SceneSnapshots carrying the camera parameters; overlay
     * lists are copied into OverlaySnapshots.
     */
    private void publishSceneCapture()
    {
        // Cleared first, so any drawing after this point goes back to the software drawer.
        captureActive = false;
        // An empty list publishes the shared EMPTY snapshot, whose constant signature lets the
        // render thread see no change and skip rebuilding.
        if (capturedVertices != null && capturedVertices.size() != 0)
        {
            // toSceneSnapshot yields the empty snapshot when fewer than three finite vertices were
            // tracked.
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
        // Always published; fromDraws returns the empty snapshot for a null or empty list, which
        // is the case whenever retained meshes are disabled.
        latestRetainedSceneSnapshot = RetainedSceneSnapshot.fromDraws(retainedMeshDraws, capturedPerspective,
                capturedScale, capturedClipDistance);
    }

    /**
     * Reuses an existing list when its tracking mode matches, resetting its size, bounds and hash;
     * otherwise allocates a new list of the given capacity.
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

    /**
     * Captures a 3D segment as a depth-tested line. Non-finite endpoints drop it. In perspective
     * the segment is clipped against the near clip distance in view z, then both ends are
     * projected to the screen and stored with their view z.
     */
    private void captureRenderLine(Vec3 p1, Vec3 p2, Camera cam, Color color)
    {
        if (captureActive && p1 != null && p2 != null && cam != null && color != null)
        {
            if (Double.isFinite(p1.x) && Double.isFinite(p1.y) && Double.isFinite(p1.z) && Double.isFinite(p2.x)
                    && Double.isFinite(p2.y) && Double.isFinite(p2.z))
            {
                Vec3 a = p1;
                Vec3 b = p2;
                if (cam.isPerspective())
                {
                    // View-space z of each end, used only for clipping here and recomputed after
                    // any clip below.
                    double z1 = cam.getObjectToView().timesZ(a);
                    double z2 = cam.getObjectToView().timesZ(b);
                    if (!Double.isFinite(z1) || !Double.isFinite(z2))
                    {
                        return;
                    }
                    // Clip the segment against the near clipping plane.
                    double clip = cam.getClipDistance();
                    // Both ends in front of the clip plane means nothing is visible, so the
                    // segment is dropped.
                    if (z1 < clip)
                    {
                        if (z2 < clip)
                        {
                            return;
                        }
                        // Fraction of the way from a to b at which view z reaches the clip
                        // distance. With z1 0.5, z2 2.5 and clip 1, f is 0.25 and a moves a
                        // quarter of the way toward b.
                        double f = (clip - z1) / (z2 - z1);
                        a = new Vec3(a.x + f * (b.x - a.x), a.y + f * (b.y - a.y), a.z + f * (b.z - a.z));
                    }
                    else if (z2 < clip)
                    {
                        // Mirror case: b lies in front of the plane and is moved toward a by the
                        // same rule.
                        double f = (clip - z2) / (z1 - z2);
                        b = new Vec3(b.x + f * (a.x - b.x), b.y + f * (a.y - b.y), b.z + f * (a.z - b.z));
                    }
                }
                // Screen positions and view depths of the possibly clipped ends;
                // captureDepthScreenLine stores depth unprojected so it can be mapped with the
                // scene's depth range later.
                Vec2 s1 = cam.getObjectToScreen().timesXY(a);
                Vec2 s2 = cam.getObjectToScreen().timesXY(b);
                double z1 = cam.getObjectToView().timesZ(a);
                double z2 = cam.getObjectToView().timesZ(b);
                captureDepthScreenLine(s1, z1, s2, z2, cam, color);
                return;
            }
            return;
        }
    }

    /**
     * Shared filter for screen-space lines. It requires an active capture, non-null arguments,
     * room under MAX_CAPTURE_LINES and finite coordinates and depths, and it rejects lines that
     * cannot reach the viewport.
     */
    private boolean validScreenLine(Vec2 p1, double zf1, Vec2 p2, double zf2, Camera cam, Color color)
    {
        if (captureActive && p1 != null && p2 != null && cam != null && color != null && capturedLines < MAX_CAPTURE_LINES)
        {
            if (Double.isFinite(p1.x) && Double.isFinite(p1.y) && Double.isFinite(p2.x) && Double.isFinite(p2.y)
                    && Double.isFinite(zf1) && Double.isFinite(zf2))
            {
                Dimension size = cam.getSize();
                // The viewport size comes from the camera, or from the view bounds when the camera
                // has none, with each side at least 1.
                int width = size == null ? Math.max(1, view.getBounds().width) : Math.max(1, size.width);
                int height = size == null ? Math.max(1, view.getBounds().height) : Math.max(1, size.height);
                // Truncation to int is enough because these values serve only the coarse outside
                // test.
                int x1 = (int) p1.x;
                int y1 = (int) p1.y;
                int x2 = (int) p2.x;
                int y2 = (int) p2.y;
                // Reject lines lying entirely outside the viewport.
                if (x1 < 0 && x2 < 0 || y1 < 0 && y2 < 0 || x1 >= width && x2 >= width || y1 >= height && y2 >= height)
                {
                    return false;
                }
                // In perspective, both depths in front of the clip distance means the line is
                // hidden; orthographic views skip this test.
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

    /**
     * Stores a validated line as screen x and y with raw view depth; projectDepthLineVertices
     * converts it later with the current scene depth range, and it is drawn with the depth test.
     */
    private void captureDepthScreenLine(Vec2 p1, double zf1, Vec2 p2, double zf2, Camera cam, Color color)
    {
        if (capturedDepthLineVertices != null && validScreenLine(p1, zf1, p2, zf2, cam, color))
        {
            capturedDepthLineVertices.add((float) p1.x);
            capturedDepthLineVertices.add((float) p1.y);
            capturedDepthLineVertices.add((float) zf1);
            // The packed color's int bits ride in a float slot and are written back as raw bits at
            // upload, so no bits are lost.
            capturedDepthLineVertices.add(Float.intBitsToFloat(toBgfxAbgr(color)));
            capturedDepthLineVertices.add((float) p2.x);
            capturedDepthLineVertices.add((float) p2.y);
            capturedDepthLineVertices.add((float) zf2);
            capturedDepthLineVertices.add(Float.intBitsToFloat(toBgfxAbgr(color)));
            // One count per line, shared with overlay lines toward MAX_CAPTURE_LINES.
            capturedLines++;
            return;
        }
    }

    /**
     * Stores a validated line directly in NDC for the overlay pass, which draws without a depth
     * test. The depth arguments are checked for finiteness but not stored.
     */
    private void captureScreenLine(Vec2 p1, double zf1, Vec2 p2, double zf2, Camera cam, Color color)
    {
        if (capturedLineVertices != null && validScreenLine(p1, zf1, p2, zf2, cam, color))
        {
            // Same viewport size rule as validScreenLine, needed here to turn screen pixels into
            // NDC.
            Dimension size = cam.getSize();
            int width = size == null ? Math.max(1, view.getBounds().width) : Math.max(1, size.width);
            int height = size == null ? Math.max(1, view.getBounds().height) : Math.max(1, size.height);
            appendOverlayLine(capturedLineVertices, (float) p1.x, (float) p1.y, (float) p2.x, (float) p2.y, width, height, color);
            capturedLines++;
            return;
        }
    }

    /**
     * Instance overload used by outlines and curve markers; it checks the capture state and the
     * shared line cap before appending to capturedLineVertices.
     */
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
     * Appends two NDC vertices at fixed depth 0.96 sharing one packed color. No bounds test is
     * made, so parts outside the viewport are left to GPU clipping.
     */
    private static void appendOverlayLine(FloatList vertices, float x1, float y1, float x2, float y2, int width,
            int height, Color color)
    {
        if (vertices != null && color != null)
        {
            if (Float.isFinite(x1) && Float.isFinite(y1) && Float.isFinite(x2) && Float.isFinite(y2))
            {
                // Packed once and reused for both ends.
                float packedColor = Float.intBitsToFloat(toBgfxAbgr(color));
                vertices.add(screenToNdcX(x1, width));
                vertices.add(screenToNdcY(y1, height));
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

    /**
     * Rasterizes anti-aliased text with Java2D and turns each row of coverage into one-pixel-high
     * quads in the fill list, merging neighbours whose quantized alpha matches. Empty text, a null
     * color or an inactive capture records nothing.
     */
    private void captureAntialiasedText(String s, int x, int y, int h, Color color) {
        if (!captureActive || capturedFillVertices == null || s == null || s.length() == 0 || color == null) return;
        Rectangle bounds0 = view.getBounds();
        int vw = Math.max(1, bounds0.width);
        int vh = Math.max(1, bounds0.height);
        // Helvetica at the requested pixel height, at least 1; the same font measures and draws,
        // so bounds and glyphs agree.
        Font font = new Font("Helvetica", Font.PLAIN, Math.max(1, h));
        int padding = 2;
        GlyphVector glyphs;
        Rectangle bounds;
        // A 1x1 image only supplies a FontRenderContext with the same hints as the drawing pass,
        // so the measured pixel bounds match what is drawn.
        BufferedImage tmp = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D tmpGraphics = tmp.createGraphics();
        try {
            configureTextGraphics(tmpGraphics, font);
            FontRenderContext frc = tmpGraphics.getFontRenderContext();
            glyphs = font.createGlyphVector(frc, s);
            // Pixel bounds are relative to the baseline origin, so bounds.y is usually negative
            // for glyphs above the baseline.
            bounds = glyphs.getPixelBounds(frc, 0, 0);
        } finally {
            tmpGraphics.dispose();
        }
        // Whitespace-only text has empty bounds and produces nothing.
        if (bounds.width <= 0 || bounds.height <= 0) return;

        // Two pixels of padding on every side keep anti-aliased edges from being cut off.
        int imageWidth = bounds.width + padding * 2;
        int imageHeight = bounds.height + padding * 2;
        BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            configureTextGraphics(graphics, font);
            graphics.setColor(color);
            // Shifts the glyphs so the top-left of their pixel bounds lands at (padding, padding)
            // in the image.
            graphics.drawGlyphVector(glyphs, padding - bounds.x, padding - bounds.y);
        } finally {
            graphics.dispose();
        }

        // Screen position of image pixel (0, 0). With bounds (0, -9, 20, 11), padding 2 and text
        // at (100, 50), the image is 24 by 15 and its origin sits at (98, 39).
        int originX = x + bounds.x - padding;
        int originY = y + bounds.y - padding;
        // The color channels are reused for every run; only alpha varies with coverage.
        int red = color.getRed();
        int green = color.getGreen();
        int blue = color.getBlue();
        int baseAlpha = color.getAlpha();
        // Emit each row of the rasterized text as runs of equal quantized alpha, one quad per run
        for (int py = 0; py < imageHeight; py++) {
            int sy = originY + py;
            // Rows above or below the view are skipped, with height taken from the view bounds.
            if (sy < 0 || sy >= vh) continue;
            int px = 0;
            while (px < imageWidth) {
                int sx = originX + px;
                // Pixels past the right edge end the row; pixels left of the view are still
                // scanned and clamped when emitting.
                if (sx >= vw) break;
                int alpha = quantizedTextAlpha((image.getRGB(px, py) >>> 24) & 0xff, baseAlpha);
                // Fully transparent pixels start no run.
                if (alpha <= 0) {
                    px++;
                    continue;
                }
                // A run extends while the quantized alpha stays equal and the pixels stay left of
                // the right edge.
                int runStart = px++;
                while (px < imageWidth && originX + px < vw) {
                    int nextAlpha = quantizedTextAlpha((image.getRGB(px, py) >>> 24) & 0xff, baseAlpha);
                    if (nextAlpha != alpha) break;
                    px++;
                }
                // Clamps the run to the view; a run wholly left of the view ends up empty and is
                // skipped.
                int runX0 = Math.max(0, originX + runStart);
                int runX1 = Math.min(vw, originX + px);
                if (runX1 > runX0) {
                    // Packed in the same ABGR order as toBgfxAbgr: alpha in the top byte, red in
                    // the lowest.
                    int argb = alpha << 24 | blue << 16 | green << 8 | red;
                    // Depth 0.975; fills are drawn without a depth test, so their order within the
                    // fill list decides layering.
                    appendScreenQuad(capturedFillVertices, runX0, sy, runX1, sy + 1, vw, vh, Float.intBitsToFloat(argb), 0.975f);
                    // Each run adds two triangles.
                    capturedFillTriangles += 2;
                }
            }
        }
    }

    /**
     * Text anti-aliasing, shape anti-aliasing and fractional metrics make the measuring and
     * drawing contexts match and give soft coverage to quantize.
     */
    private static void configureTextGraphics(Graphics2D graphics, Font font) {
        graphics.setFont(font);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    // Rounds alpha to a multiple of 8 so neighbouring pixels merge into longer runs
    private static int quantizedTextAlpha(int coverageAlpha, int colorAlpha) {
        // Coverage is scaled by the color's alpha before rounding. Coverage 200 at full alpha
        // gives 200, which stays 200; coverage 130 gives (134 / 8) * 8 = 128. Anything below 1
        // after scaling counts as empty.
        int alpha = coverageAlpha * colorAlpha / 255;
        if (alpha <= 0) return 0;
        return Math.min(255, ((alpha + 4) / 8) * 8);
    }

    /**
     * Text is captured only when the H toggle of the view's ADSWindow is on; a view without a
     * window uses the current tool's window, and text is captured when neither is known.
     */
    private boolean shouldCaptureTextOverlay() {
        ADSWindow canvasWindow = view.getWindow();
        if (canvasWindow != null) {
            return canvasWindow.H_KEY_TOGGLE;
        }
        EditingTool tool = view.getCurrentTool();
        if (tool != null && tool.getWindow() instanceof ADSWindow) {
            ADSWindow toolWindow = (ADSWindow) tool.getWindow();
            return toolWindow.H_KEY_TOGGLE;
        }
        return true;
    }

    /**
     * Flattens the shape into line segments and appends them to the overlay line list in view
     * pixels, stopping when the shared line cap is reached.
     */
    private void captureShapeOutline(Shape shape, Color color) {
        if (!captureActive || shape == null || color == null) return;
        Rectangle bounds0 = view.getBounds();
        int vw = Math.max(1, bounds0.width);
        int vh = Math.max(1, bounds0.height);
        // Flatness 0.75 turns curves into line runs within three quarters of a pixel, so only the
        // move, line and close cases occur.
        PathIterator it = shape.getPathIterator(null, 0.75);
        double[] cs = new double[6];
        // Start of the current subpath (sx, sy) and the pen (px, py); a close draws back to the
        // start.
        float sx = 0f, sy = 0f;
        float px = 0f, py = 0f;
        while (!it.isDone() && capturedLines < 100000) {
            int type = it.currentSegment(cs);
            switch (type) {
                case PathIterator.SEG_MOVETO:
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

    /**
     * Builds a standalone outline snapshot for the dragged shape, independent of captureActive, so
     * it can be set between captures. The empty snapshot comes back when nothing was emitted.
     */
    private OverlaySnapshot shapeOutlineSnapshot(Shape shape, Color color) {
        if (shape == null || color == null) return OverlaySnapshot.empty();
        Rectangle bounds0 = view.getBounds();
        int vw = Math.max(1, bounds0.width);
        int vh = Math.max(1, bounds0.height);
        FloatList vertices = new FloatList(128);
        appendShapeOutline(vertices, shape, color, vw, vh, 100000);
        return vertices.size() == 0 ? OverlaySnapshot.empty() : OverlaySnapshot.fromVertices(vertices.toArray());
    }

    /**
     * Static twin of captureShapeOutline that writes into a caller-owned list and counts against
     * its own line cap instead of the shared capture counter.
     */
    private static void appendShapeOutline(FloatList vertices, Shape shape, Color color, int vw, int vh, int maxLines) {
        if (vertices == null || shape == null || color == null) return;
        PathIterator it = shape.getPathIterator(null, 0.75);
        double[] cs = new double[6];
        float sx = 0f, sy = 0f;
        float px = 0f, py = 0f;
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

    /**
     * Fills a shape by splitting its flattened path into contours and fanning each contour from
     * its vertex average. Contours are flushed on every move, on every close and once after the
     * loop for a final unclosed subpath.
     */
    private void captureFilledShape(Shape shape, Color color) {
        if (!captureActive || shape == null || color == null || capturedFillVertices == null) return;
        Rectangle bounds0 = view.getBounds();
        int vw = Math.max(1, bounds0.width);
        int vh = Math.max(1, bounds0.height);
        PathIterator it = shape.getPathIterator(null, 0.75);
        double[] cs = new double[6];
        ArrayList<float[]> contour = new ArrayList<>();
        // Packed once; every triangle of the shape shares this color.
        int argb = toBgfxAbgr(color);
        while (!it.isDone()) {
            int type = it.currentSegment(cs);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    // Flushes the previous contour before starting a new one; contours of fewer
                    // than three points are discarded by appendFilledContour.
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
        appendFilledContour(contour, vw, vh, argb);
    }

    /**
     * Captures an axis-aligned box as two triangles in the fill list, clipped to the view. Width
     * and height below 1 are raised to 1, so a zero-size box still covers one pixel.
     */
    private void captureScreenBox(int x, int y, int w, int h, Color color) {
        if (!captureActive || capturedFillVertices == null || color == null) return;
        Rectangle bounds0 = view.getBounds();
        int vw = Math.max(1, bounds0.width);
        int vh = Math.max(1, bounds0.height);
        int x0 = Math.max(0, x);
        int y0 = Math.max(0, y);
        int x1 = Math.min(vw, x + Math.max(1, w));
        int y1 = Math.min(vh, y + Math.max(1, h));
        // A box wholly outside the view leaves nothing.
        if (x1 <= x0 || y1 <= y0) return;
        // Depth 0.976, a fixed overlay depth like those of text and lines.
        appendScreenQuad(capturedFillVertices, x0, y0, x1, y1, vw, vh, Float.intBitsToFloat(toBgfxAbgr(color)), 0.976f);
        capturedFillTriangles += 2;
    }

    /**
     * Draws a marker only for 5 by 5 handle boxes in curve viewers: the filled box plus eight
     * short bracket strokes at its corners. Other renderBox calls record nothing here.
     */
    private void captureCurveHandleMarker(int x, int y, int w, int h, Color handleColor) {
        if (!captureActive || !(view instanceof CurveViewer) || w != 5 || h != 5) return;
        captureScreenBox(x, y, w, h, handleColor);
        Rectangle bounds0 = view.getBounds();
        int vw = Math.max(1, bounds0.width);
        int vh = Math.max(1, bounds0.height);
        int left = x;
        int right = x + w;
        // The top edge sits above the box's own top. For x 100 and y 50: left 100, right 105, top
        // 47, bottom 55, with 5-pixel strokes from each corner.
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

    /**
     * Converts one screen point to NDC and appends it at depth 0.965 with the packed color.
     */
    private static void appendOverlayVertex(FloatList vertices, float screenX, float screenY, int vw, int vh, float colorFloat) {
        vertices.add(screenToNdcX(screenX, vw));
        vertices.add(screenToNdcY(screenY, vh));
        vertices.add(0.965f);
        vertices.add(colorFloat);
    }

    /**
     * Captures the selected meshes in a flat outline color into the selection list, which the
     * render thread rasterizes into a ring around their silhouette. It also records the ring radii
     * and the camera parameters for this pass.
     */
    public void drawSelectionHighlightForMeshes(List<RenderingMesh> meshes, List<Mat4> objectToWorld, Camera cam, int offsetPx, int thicknessPx, Color color) {
        if (!captureActive || meshes == null || meshes.isEmpty() || cam == null || color == null) return;
        // The inner radius is the offset, at least 0; the outer is offset plus thickness but
        // always at least one pixel beyond the inner. Offset 3 and thickness 2 give 3 and 5;
        // thickness 0 still gives 3 and 4.
        latestSelectionGapPixelOffset = Math.max(0.0f, offsetPx);
        latestSelectionPixelOffset = Math.max(latestSelectionGapPixelOffset + 1.0f, offsetPx + thicknessPx);
        capturedPerspective = cam.isPerspective();
        capturedScale = (float) cam.getScale();
        capturedClipDistance = (float) cam.getClipDistance();
        int outlineColor = toBgfxAbgr(color);
        Mat4 worldToView = cam.getWorldToView();
        for (int i = 0; i < meshes.size(); i++) {
            RenderingMesh mesh = meshes.get(i);
            if (mesh == null || mesh.vert == null || mesh.triangle == null) continue;
            // Uses the per-mesh transform when the list has a non-null entry at this index,
            // otherwise the camera's current object-to-world.
            Mat4 objectTransform = objectToWorld != null && i < objectToWorld.size() && objectToWorld.get(i) != null
                ? objectToWorld.get(i)
                : cam.getObjectToWorld();
            // World-to-view times object-to-world gives the object-to-view matrix that
            // appendCapturedVertex applies.
            Mat4 objectToView = worldToView.times(objectTransform);
            // With no shader every vertex gets the outline color; the running triangle count is
            // threaded through the call.
            capturedSelectionTriangles = captureMeshToList(mesh, objectToView, null, capturedSelectionVertices, outlineColor, capturedSelectionTriangles);
        }
    }

    /**
     * Captures an opaque mesh into view space. It records the camera's projection parameters,
     * takes the next fallback color and either appends a retained draw or copies the triangles
     * into the scene list.
     */
    private void captureMesh(RenderingMesh mesh, VertexShader shader, Camera cam, boolean[] hideFace) {
        if (!captureActive || mesh == null || mesh.vert == null || mesh.triangle == null || cam == null) return;
        capturedPerspective = cam.isPerspective();
        capturedScale = (float) cam.getScale();
        capturedClipDistance = (float) cam.getClipDistance();
        Mat4 objectToView = cam.getObjectToView();
        // Cycles through six colors, so the seventh mesh in a pass reuses the first.
        int fallbackColor = CAPTURE_COLORS_ABGR[(capturedMeshCount++) % CAPTURE_COLORS_ABGR.length];
        // A retained draw replaces the per-frame copy; when it is not taken, the triangles are
        // copied below.
        if (captureRetainedMesh(mesh, shader, cam, objectToView, fallbackColor, hideFace)) return;
        capturedTriangles = captureMeshToList(mesh, objectToView, hideFace, capturedVertices, shader, fallbackColor, capturedTriangles);
    }

    /**
     * Retained meshes require the feature flag, a draw list for this pass and no hidden faces,
     * because cached geometry holds every face. A missing or empty geometry returns false so the
     * caller copies the triangles instead.
     */
    private boolean captureRetainedMesh(RenderingMesh mesh, VertexShader shader, Camera cam, Mat4 objectToView, int fallbackColor, boolean[] hideFace) {
        if (!USE_RETAINED_MESHES || retainedMeshDraws == null || mesh == null || objectToView == null || cam == null || hideFace != null) return false;
        RetainedMeshGeometry geometry = retainedGeometryFor(mesh, shader, fallbackColor);
        if (geometry == null || geometry.vertexCount <= 0) return false;
        // Stores both object-to-view and view-to-world, so the render thread can recompute
        // object-to-view for a newer camera on the fast path.
        retainedMeshDraws.add(new RetainedMeshDraw(geometry, objectToView, cam.getViewToWorld()));
        return true;
    }

    /**
     * Captures a transparent mesh with a light blue fallback of alpha 115; colors, face order and
     * shading are handled by captureTransparentMeshToList.
     */
    private void captureTransparentMesh(RenderingMesh mesh, VertexShader shader, Camera cam, Vec3 viewDir, boolean[] hideFace) {
        if (!captureActive || mesh == null || mesh.vert == null || mesh.triangle == null || cam == null) return;
        capturedPerspective = cam.isPerspective();
        capturedScale = (float) cam.getScale();
        capturedClipDistance = (float) cam.getClipDistance();
        Mat4 objectToView = cam.getObjectToView();
        int fallbackColor = toBgfxAbgr(new Color(160, 190, 220, 115));
        capturedTransparentTriangles = captureTransparentMeshToList(mesh, objectToView, hideFace, capturedTransparentVertices, shader, viewDir, fallbackColor, capturedTransparentTriangles);
    }

    /**
     * Overload without a shader, so every vertex takes the given color.
     */
    private int captureMeshToList(RenderingMesh mesh, Mat4 objectToView, boolean[] hideFace, FloatList vertices, int color, int triangleCount) {
        return captureMeshToList(mesh, objectToView, hideFace, vertices, null, color, triangleCount);
    }

    /**
     * Copies a mesh's triangles into a vertex list and returns the updated triangle count. Large
     * meshes and meshes with no cached geometry are read straight from the mesh; the others use
     * cached float positions.
     */
    private int captureMeshToList(RenderingMesh mesh, Mat4 objectToView, boolean[] hideFace, FloatList vertices, VertexShader shader, int fallbackColor, int triangleCount) {
        if (mesh == null || objectToView == null || vertices == null) return triangleCount;
        // Meshes over 50,000 triangles bypass the cache instead of building a second full copy.
        if (shouldStreamMeshDirect(mesh)) {
            return captureMeshDirectToList(mesh, objectToView, hideFace, vertices, shader, fallbackColor, triangleCount);
        }
        CapturedMeshGeometry geometry = capturedGeometryFor(mesh);
        if (geometry == null || geometry.triangleCount == 0) {
            // A null geometry means the cache build ran out of memory; a zero count means no valid
            // triangle, which the direct path then skips just the same.
            return captureMeshDirectToList(mesh, objectToView, hideFace, vertices, shader, fallbackColor, triangleCount);
        }
        // One scratch color reused for every shader query on this mesh.
        RGBColor c = new RGBColor();
        for (int i = 0; i < geometry.triangleCount; i++) {
            int face = geometry.faceIndex[i];
            // faceIndex maps the compacted triangle back to its original face number, which is
            // what hideFace and the shader are indexed by.
            if (hideFace != null && face >= 0 && face < hideFace.length && hideFace[face]) continue;
            int color0 = fallbackColor;
            int color1 = fallbackColor;
            int color2 = fallbackColor;
            if (shader != null) {
                color0 = colorForFaceVertex(shader, face, 0, c, fallbackColor);
                // Uniform faces query the shader once and copy that color to all three corners.
                if (isUniformFace(shader, face)) {
                    color1 = color0;
                    color2 = color0;
                } else {
                    color1 = colorForFaceVertex(shader, face, 1, c, fallbackColor);
                    color2 = colorForFaceVertex(shader, face, 2, c, fallbackColor);
                }
            }
            // Nine floats per cached triangle, three per vertex.
            appendCapturedTriangle(vertices, objectToView, geometry.positions, i * 9, color0, color1, color2);
            triangleCount++;
        }
        return triangleCount;
    }

    /**
     * Reads triangles straight from the mesh, skipping null triangles, out-of-range indices,
     * hidden faces and null vertices. The face number i indexes both hideFace and the shader.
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

        RGBColor shaderColor = new RGBColor();
        for (int i = 0; i < mesh.triangle.length; i++) {
            RenderingTriangle tri = mesh.triangle[i];
            // A hideFace array shorter than the triangle array leaves the remaining faces visible.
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
     * Copies a transparent mesh in two passes with one color per face: faces whose normal points
     * against viewDir go first, then the rest, so each face's place in the list depends on its
     * facing.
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
                // A missing or short normal array, or a null viewDir, gives dot 0, which places
                // the face in the second pass.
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
                // One shaded color per face, taken from vertex 0 of the shader.
                int color = transparentColorForFace(shader, i, shaderColor, fallbackColor, dot);
                appendCapturedTriangle(vertices, objectToView, v1, v2, v3, color, color, color);
                triangleCount++;
            }
        }
        return triangleCount;
    }

    /**
     * Above 50,000 triangles a mesh is streamed directly instead of being cached.
     */
    private static boolean shouldStreamMeshDirect(RenderingMesh mesh) {
        return mesh != null && mesh.triangle != null && mesh.triangle.length > 50000;
    }

    /**
     * Returns cached geometry when its mesh still holds the same vert and triangle arrays, and
     * rebuilds it otherwise. A rebuild that runs out of memory returns null and the caller reads
     * the mesh directly.
     */
    private CapturedMeshGeometry capturedGeometryFor(RenderingMesh mesh) {
        if (mesh == null) {
            return null;
        }
        CapturedMeshGeometry cached = capturedGeometryCache.get(mesh);
        // matches compares array identity, not contents.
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
        // Only geometry of at most 50,000 triangles is stored; a larger build is still used for
        // this call.
        if (geometry != null && geometry.triangleCount <= 50000) {
            capturedGeometryCache.put(mesh, geometry);
        }
        return geometry;
    }

    /**
     * Returns or builds the retained geometry for a mesh, with shader colors baked in at build
     * time. A failure of any kind returns null, so the caller falls back to copying triangles.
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
        // Empty geometry is not cached, so the next capture tries again.
        if (geometry != null && geometry.vertexCount > 0) {
            retainedGeometryCache.put(mesh, geometry);
        }
        return geometry;
    }

    /**
     * A null shader, or one that throws, counts as uniform, which means one color query per face.
     */
    private static boolean isUniformFace(VertexShader shader, int face) {
        try {
            return shader == null || shader.isUniformFace(face);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Asks the shader for one corner's color, applies textured tone mapping and packs it with full
     * alpha. An exception from the shader gives the fallback color instead of ending the capture.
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

    /**
     * Transparent faces use the shader's vertex-0 color, darkened by how squarely the face points
     * along the view direction, with alpha 0.45, which packs to 115.
     */
    private int transparentColorForFace(VertexShader shader, int face, RGBColor color, int fallbackColor, double dot) {
        if (shader == null || color == null) {
            return fallbackColor;
        }
        try {
            shader.getColor(face, 0, color);
            applyTexturedTone(color);
            // Shade is 1 - 0.8 * |dot| with |dot| capped at 1, floored at 0.2. A face at dot 0
            // keeps full color, dot 0.5 gives 0.6, and a face straight on gives 0.2.
            float shade = (float) (1.0 - 0.8 * Math.min(1.0, Math.abs(dot)));
            color.scale(Math.max(0.2f, shade));
            return toBgfxAbgr(color, 0.45f);
        } catch (Throwable t) {
            return fallbackColor;
        }
    }

    /**
     * Applies the view's exposure and optional HDR curve to a shader color, channel by channel,
     * only in render mode 3.
     */
    private void applyTexturedTone(RGBColor color) {
        // Tone mapping applies only in render mode 3.
        if (color == null || view.getRenderMode() != 3) {
            return;
        }
        double exposure = view.getTexturedExposure();
        boolean hdrEnabled = view.isTexturedHdrEnabled();
        double shadowDetail = view.getTexturedShadowDetail();
        // Exposure 1 without HDR leaves colors unchanged, because the exposure curve is then the
        // identity, so the work is skipped.
        if (Math.abs(exposure - 1.0) < 1.0e-6 && !hdrEnabled) {
            return;
        }
        color.setRGB(
                applyToneToChannel(color.getRed(), exposure, hdrEnabled, shadowDetail),
                applyToneToChannel(color.getGreen(), exposure, hdrEnabled, shadowDetail),
                applyToneToChannel(color.getBlue(), exposure, hdrEnabled, shadowDetail));
    }

    /**
     * Clamps the channel to [0, 1], applies exposure, then HDR when enabled; the result stays in
     * [0, 1].
     */
    private static float applyToneToChannel(float value, double exposure, boolean hdrEnabled, double shadowDetail) {
        double c = Math.max(0.0, Math.min(1.0, value));
        c = applyExposureCurve(c, exposure);
        if (hdrEnabled) {
            c = applyHdrToneCurve(c, shadowDetail);
        }
        return (float) c;
    }

    /**
     * Exposure above 1 brightens with 1 - (1 - c)^e, below 1 darkens with c^(1/e). At c 0.5,
     * exposure 2 gives 0.75 and exposure 0.5 gives 0.25. The result is clamped to [0, 1].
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
     * Lifts shadows, compresses highlights and adds contrast around 0.5, all scaled by
     * shadowDetail clamped to [0, 1]. At detail 0 the curve is the identity. At detail 1, c 0.25
     * lifts to about 0.41, maps to about 0.33 and ends near 0.30 after contrast 1.18.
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
     * Appends the three vertices stored at positions[offset] to positions[offset + 8] with their
     * corner colors.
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

    /**
     * Same as above, for vertices taken straight from the mesh.
     */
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
     * Multiplies by the full 4x4 matrix, rows m11 to m44, and divides by w, so the result lands in
     * view space. A w of zero yields non-finite values, which addSceneVertex drops for tracking
     * lists.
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
     * Packs an AWT color as alpha, blue, green, red from high byte to low, so opaque red (255, 0,
     * 0, 255) becomes 0xff0000ff. Written little-endian this gives the byte order R, G, B, A that
     * the layout's color attribute reads.
     */
    private static int toBgfxAbgr(Color color) {
        return color.getAlpha() << 24
                | color.getBlue() << 16
                | color.getGreen() << 8
                | color.getRed();
    }

    /**
     * Same packing from float channels; the alpha argument overrides the color's own.
     */
    private static int toBgfxAbgr(RGBColor color, float alpha) {
        int a = colorChannelToByte(alpha);
        int r = colorChannelToByte(color.getRed());
        int g = colorChannelToByte(color.getGreen());
        int b = colorChannelToByte(color.getBlue());
        return a << 24 | b << 16 | g << 8 | r;
    }

    /**
     * Clamps to [0, 1] and rounds to a byte, so 0.5 becomes 128.
     */
    private static int colorChannelToByte(float value) {
        float clipped = Math.max(0f, Math.min(1f, value));
        return Math.round(clipped * 255f) & 0xff;
    }

    /**
     * Sends a synthetic repaint event to the view with the capture flag raised, so the guarded
     * drawer routes it to capturePaint. The flag is lowered and the Graphics disposed in finally,
     * so later repaints stay ignored even after a failure. Called on the event thread through
     * captureSceneForCanvas.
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

    @Override
    public void setTemplateImage(Image im) {
        captureDrawer.setTemplateImage(im);
    }

    /**
     * Turns the drag outline into a standalone snapshot at any time, not only during capture; the
     * render thread draws it once and then clears it.
     */
    @Override
    public void drawDraggedShape(Shape shape) {
        latestDraggedLineSnapshot = shapeOutlineSnapshot(shape, ViewerCanvas.lineColor);
    }

    /**
     * The GPU pass draws its own border, so during a capture nothing is recorded and the software
     * border is skipped.
     */
    @Override
    public void drawBorder() {
        if (captureActive) {
            return;
        }
        captureDrawer.drawBorder();
    }

    /**
     * Rules are drawn only by the software path; during a capture they are neither recorded nor
     * drawn.
     */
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

    /**
     * Records the box while capturing; outside a capture the helper returns and the software
     * drawer draws it.
     */
    @Override
    public void drawBox(int x, int y, int width, int height, Color color) {
        captureScreenBox(x, y, width, height, color);
        if (!captureActive) {
            captureDrawer.drawBox(x, y, width, height, color);
        }
    }

    /**
     * Each non-null rectangle becomes a fill quad during a capture.
     */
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

    /**
     * During a capture only the curve handle marker is recorded; other depth boxes are left out of
     * the GPU image.
     */
    @Override
    public void renderBox(int x, int y, int width, int height, double depth, Color color) {
        captureCurveHandleMarker(x, y, width, height, color);
        if (!captureActive) {
            captureDrawer.renderBox(x, y, width, height, depth, color);
        }
    }

    /**
     * Depth box lists are drawn only by the software path.
     */
    @Override
    public void renderBoxes(List<Rectangle> box, List<Double> depth, Color color) {
        if (!captureActive) {
            captureDrawer.renderBoxes(box, depth, color);
        }
    }

    /**
     * Two-dimensional lines are recorded as overlay lines with a placeholder depth of 1; lines
     * inside the CPU-icon region are dropped during the capture paint.
     */
    @Override
    public void drawLine(Point p1, Point p2, Color color) {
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

    /**
     * Thickness is honoured only by the software path; captured lines are drawn at the GPU's line
     * width.
     */
    @Override
    public void drawLine(Point p1, Point p2, Color color, float thickness) {
        if (shouldSkipCapturedSoftwareCpuIconLine(p1, p2)) {
            return;
        }
        if (captureActive && p1 != null && p2 != null) {
            captureScreenLine(new Vec2(p1.x, p1.y), 1.0, new Vec2(p2.x, p2.y), 1.0, view.getCamera(), color);
        }
        if (!captureActive) {
            captureDrawer.drawLine(p1, p2, color, thickness);
        }
    }

    /**
     * Records a clipped, depth-tested 3D line during a capture, otherwise forwards it to the
     * software drawer.
     */
    @Override
    public void renderLine(Vec3 p1, Vec3 p2, Camera cam, Color color) {
        captureRenderLine(p1, p2, cam, color);
        if (!captureActive) {
            captureDrawer.renderLine(p1, p2, cam, color);
        }
    }

    /**
     * A line already projected to the screen, with its depths, stored for the depth-tested pass.
     */
    @Override
    public void renderLine(Vec2 p1, double zf1, Vec2 p2, double zf2, Camera cam, Color color) {
        captureDepthScreenLine(p1, zf1, p2, zf2, cam, color);
        if (!captureActive) {
            captureDrawer.renderLine(p1, zf1, p2, zf2, cam, color);
        }
    }

    /**
     * During a capture, numbers are drawn as text at the projected location only when pixelWidth
     * exceeds 16; smaller labels are not drawn, because the software path is bypassed while
     * capturing.
     */
    @Override
    public void renderDouble(double number, Vec3 location, double scale, double pixelWidth, Camera theCamera) {
        if (captureActive && pixelWidth > 16.0 && location != null && theCamera != null) {
            Vec2 p = theCamera.getObjectToScreen().timesXY(location);
            // Three decimals in the default locale, black, at a size chosen from pixelWidth.
            drawString(String.format("%.3f", number), (int) p.x, (int) p.y,
                    labelFontSizeForPixelWidth(pixelWidth), Color.BLACK);
            return;
        }
        if (!captureActive) {
            captureDrawer.renderDouble(number, location, scale, pixelWidth, theCamera);
        }
    }

    /**
     * Multi-line labels are split on newlines and stacked downward, and need pixelWidth above 21.
     * Starting 2 pixels above the projected point, each next line moves down by 1.5 times the font
     * size, so size 11 gives offsets -2, 14 and 30.
     */
    @Override
    public void renderString(String text, Vec3 location, double scale, double pixelWidth, Camera theCamera) {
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
     * Steps the label size up with pixelWidth and caps it at 14. Widths up to 20 give 8, 45 gives
     * 11, and anything above 70 gives 14, because the cap cuts the larger steps.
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

    /**
     * Captures each wireframe edge whose indices are in range as a clipped 3D line; edge arrays of
     * unequal length use the shorter.
     */
    @Override
    public void renderWireframe(WireframeMesh mesh, Camera cam, Color color) {
        if (captureActive && mesh != null && mesh.vert != null && mesh.from != null && mesh.to != null) {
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

    /**
     * Dimension, label, join, arc, fluid, CFD, force and mirror objects are drawn only by the
     * software path and never appear in the captured GPU image.
     */
    @Override
    public void renderDimensionLinearObject(ObjectInfo obj, Camera theCamera) {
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

	/**
	 * Copy of the camera state the render thread needs: world-to-view, projection kind, scale and
	 * clip distance, with a signature mixing all of them.
	 */
	private static class CameraSnapshot {
		final Mat4 worldToView;
		final boolean perspective;
		final float scale;
		final float clipDistance;
		final long signature;

		CameraSnapshot(Camera camera) {
			// Copied so later camera changes on the event thread cannot alter this snapshot.
			worldToView = copyMat4(camera.getWorldToView());
			perspective = camera.isPerspective();
			scale = (float) camera.getScale();
			clipDistance = (float) camera.getClipDistance();

			// Starts from the 64-bit FNV offset basis, as every signature in this class does.
			long hash = 0xcbf29ce484222325L;
			hash = hashMat4(hash, worldToView);
			hash = mixHash(hash, perspective ? 1 : 0);
			hash = mixHash(hash, Float.floatToIntBits(scale));
			hash = mixHash(hash, Float.floatToIntBits(clipDistance));
			signature = hash;
		}
	}

	/**
	 * Text first passes through rendererOverlayText so the CPU FPS text can be swapped for the
	 * bgfx rate; it is captured only when the text overlay toggle allows, and drawn by the
	 * software path only outside a capture.
	 */
	@Override
	public void drawString(String text, int x, int y, Color color) {
		String displayText = rendererOverlayText(text);
		if (shouldCaptureTextOverlay()) {
			captureAntialiasedText(displayText, x, y, currentFontSize, color);
		}
		if (!captureActive) {
			captureDrawer.drawString(displayText, x, y, color);
		}
	}

	@Override
	public void drawString(String text, int x, int y, int size, Color color) {
		String displayText = rendererOverlayText(text);
		if (shouldCaptureTextOverlay()) {
			captureAntialiasedText(displayText, x, y, size, color);
		}
		if (!captureActive) {
			captureDrawer.drawString(displayText, x, y, size, color);
		}
	}

	/**
	 * Keeps the captured text size at least 1; the software drawer gets the raw size, and only
	 * outside a capture.
	 */
	@Override
	public void setFontSize(int size) {
		currentFontSize = Math.max(1, size);
		if (!captureActive) {
			captureDrawer.setFontSize(size);
		}
	}

	/**
	 * Images are drawn only by the software path; captured frames carry no image content.
	 */
	@Override
	public void drawImage(Image image, int x, int y) {
		if (!captureActive) {
			captureDrawer.drawImage(image, x, y);
		}
	}

	@Override
	public void renderImage(Image image, Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4, Camera camera) {
		if (!captureActive) {
			captureDrawer.renderImage(image, p1, p2, p3, p4, camera);
		}
	}

	/**
	 * Shapes inside the CPU-icon region are dropped while the icon is being replaced; other shapes
	 * are captured as outlines.
	 */
	@Override
	public void drawShape(Shape shape, Color color) {
		if (shouldSkipCapturedSoftwareCpuIconShape(shape)) {
			return;
		}
		captureShapeOutline(shape, color);
		if (!captureActive) {
			captureDrawer.drawShape(shape, color);
		}
	}

	/**
	 * A line is dropped only when both of its ends fall inside the icon region.
	 */
	private boolean shouldSkipCapturedSoftwareCpuIconLine(Point p1, Point p2) {
		return replacingSoftwareCpuIcon
			&& p1 != null && p2 != null
			&& isInsideSoftwareCpuIconRegion(p1.x, p1.y)
			&& isInsideSoftwareCpuIconRegion(p2.x, p2.y);
	}

	/**
	 * Uses the shape's integer bounds; both corners must fall inside the icon region.
	 */
	private boolean shouldSkipCapturedSoftwareCpuIconShape(Shape shape) {
		return replacingSoftwareCpuIcon
			&& shape != null
			&& isInsideSoftwareCpuIconRegion(shape.getBounds());
	}

	/**
	 * Every condition must hold: focus, an ADSWindow with its H toggle on, and a positive rate
	 * from the view or from bgfx.
	 */
	private boolean shouldDrawRendererBadge() {
		return view.getDrawFocus()
			&& view.getWindow() instanceof ADSWindow
			&& view.getWindow().H_KEY_TOGGLE
			&& (view.fps > 0 || latestBgfxFrameFps > 0);
	}

	/**
	 * Adds the bgfx rate beside the icon only when the view reports no rate of its own, at the
	 * text position plus (22, 20), size 10, gray.
	 */
	private void drawLwjglFpsOverlayIfNeeded() {
		if (view.fps > 0) {
			return;
		}

		String fpsText = latestBgfxDisplayFpsText;
		if (fpsText == null || fpsText.length() == 0) {
			return;
		}

		int x = view.getTextPosX() + 22;
		int y = view.getTextPosY() + 20;
		drawString("FPS " + fpsText, x, y, 10, new Color(180, 180, 180));
	}

	/**
	 * Applies only during the view's own paint steps; any other text, or an empty bgfx rate,
	 * passes unchanged.
	 */
	private String rendererOverlayText(String text) {
		if (replacingSoftwareCpuIcon
			&& text != null
			&& text.startsWith("FPS ")) {
			String bgfxFps = latestBgfxDisplayFpsText;
			if (bgfxFps != null && bgfxFps.length() > 0) {
				return "FPS " + bgfxFps;
			}
		}
		return text;
	}

	/**
	 * Non-finite or non-positive rates give an empty string. Below 1 two decimals are shown, below
	 * 10 one, otherwise a rounded integer: 0.5 gives "0.50", 7.4 gives "7.4" and 59.6 gives "60".
	 * Locale.US keeps the decimal point a dot.
	 */
	private static String formatFps(double fps) {
		if (!Double.isFinite(fps) || fps <= 0) {
			return "";
		}
		if (fps < 1.0) {
			return String.format(Locale.US, "%.2f", fps);
		}
		if (fps < 10.0) {
			return String.format(Locale.US, "%.1f", fps);
		}
		return Integer.toString((int) Math.round(fps));
	}

	/**
	 * True when both the top-left and the bottom-right corner lie in the icon region.
	 */
	private boolean isInsideSoftwareCpuIconRegion(Rectangle bounds) {
		return bounds != null
			&& isInsideSoftwareCpuIconRegion(bounds.x, bounds.y)
			&& isInsideSoftwareCpuIconRegion(bounds.x + bounds.width, bounds.y + bounds.height);
	}

	/**
	 * A 33 by 31 pixel box, inclusive at both ends, anchored at the view's text position: with
	 * text position (10, 10) it covers x 2 to 34 and y 12 to 42.
	 */
	private boolean isInsideSoftwareCpuIconRegion(int x, int y) {
		int left = view.getTextPosX() - 8;
		int top = view.getTextPosY() + 2;
		int right = left + 32;
		int bottom = top + 30;
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	/**
	 * Filled shapes become centroid fans in the fill list during a capture.
	 */
	@Override
	public void fillShape(Shape shape, Color color) {
		captureFilledShape(shape, color);
		if (!captureActive) {
			captureDrawer.fillShape(shape, color);
		}
	}

	@Override
	public void imageChanged(Image image) {
		captureDrawer.imageChanged(image);
	}

	@Override
	public void setScale(double scale) {
		captureDrawer.setScale(scale);
	}

	/**
	 * Cycles the GPU background through 0, 1, 2, 3 and back to 0, after passing the toggle to the
	 * software drawer.
	 */
	@Override
	public void toggleBackgroundGradient() {
		captureDrawer.toggleBackgroundGradient();
		backgroundGradient++;
		if (backgroundGradient >= 4) backgroundGradient = 0;
		bgfxCanvas.markRenderDirty();
	}

	/**
	 * Out-of-range modes are clamped to 0 to 3 before both drawers store them.
	 */
	@Override
	public void setBackgroundGradient(int mode) {
		int clamped = Math.max(0, Math.min(3, mode));
		captureDrawer.setBackgroundGradient(clamped);
		backgroundGradient = clamped;
		bgfxCanvas.markRenderDirty();
	}

	@Override
	public void renderForceObject(ObjectInfo obj, Camera theCamera) {
		if (!captureActive) {
			captureDrawer.renderForceObject(obj, theCamera);
		}
	}

	@Override
	public void renderMirrorPlaneObject(ObjectInfo obj, Camera theCamera) {
		if (!captureActive) {
			captureDrawer.renderMirrorPlaneObject(obj, theCamera);
		}
	}

	/**
	 * AWT canvas that hosts bgfx output. It never paints through AWT: every paint or repaint only
	 * marks it dirty for the render thread, and visibility changes register or unregister it with
	 * the shared loop.
	 */
	private class EmbeddedBgfxCanvas extends Canvas {
		/**
		 * Starts dirty so the first render-thread pass captures at once.
		 */
		private final AtomicBoolean renderDirty = new AtomicBoolean(true);

		EmbeddedBgfxCanvas() {
			setIgnoreRepaint(true);
			// Replaced by the enclosing constructor's color right after construction.
			setBackground(new Color(0, 0, 0, 0));
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					markRenderDirty();
					if (isShowing() && getWidth() > 0 && getHeight() > 0) {
						requestSharedCanvasLaunch(EmbeddedBgfxCanvas.this);
					} else {
						unregisterSharedCanvas(EmbeddedBgfxCanvas.this);
					}
				}

				@Override
				public void componentShown(ComponentEvent e) {
					markRenderDirty();
					requestSharedCanvasLaunch(EmbeddedBgfxCanvas.this);
				}

				@Override
				public void componentHidden(ComponentEvent e) {
					unregisterSharedCanvas(EmbeddedBgfxCanvas.this);
				}
			});
		}

		/**
		 * Once the peer exists the native surface can be found, so the canvas registers itself
		 * here.
		 */
		@Override
		public void addNotify() {
			super.addNotify();
			markRenderDirty();
			requestSharedCanvasLaunch(this);
		}

		/**
		 * Unregisters before the peer goes away, so the render loop stops using the canvas.
		 */
		@Override
		public void removeNotify() {
			unregisterSharedCanvas(this);
			super.removeNotify();
		}

		@Override
		public void repaint() {
			markRenderDirty();
			super.repaint();
		}

		@Override
		public void repaint(long tm, int x, int y, int width, int height) {
			markRenderDirty();
			super.repaint(tm, x, y, width, height);
		}

		/**
		 * Overrides AWT painting so the canvas is never cleared or drawn by AWT on top of the bgfx
		 * output.
		 */
		@Override
		public void update(Graphics graphics) {
			markRenderDirty();
		}

		@Override
		public void paint(Graphics graphics) {
			markRenderDirty();
		}

		void markRenderDirty() {
			renderDirty.set(true);
		}

		/**
		 * Reads and clears the flag in one step, so a repaint that arrives during a frame is kept
		 * for the next one.
		 */
		boolean consumeRenderDirty() {
			return renderDirty.getAndSet(false);
		}

		void captureForBgfx(int width, int height) {
			captureEmbeddedScene(width, height);
		}

		SceneSnapshot sceneSnapshot() {
			return latestSceneSnapshot;
		}

		RetainedSceneSnapshot retainedSceneSnapshot() {
			return latestRetainedSceneSnapshot;
		}

		SceneSnapshot transparentSnapshot() {
			return latestTransparentSnapshot;
		}

		SceneSnapshot selectionSnapshot() {
			return latestSelectionSnapshot;
		}

		OverlaySnapshot lineSnapshot() {
			return latestLineSnapshot;
		}

		OverlaySnapshot depthLineSnapshot() {
			return latestDepthLineSnapshot;
		}

		OverlaySnapshot fillSnapshot() {
			return latestFillSnapshot;
		}

		boolean textOverlayEnabled() {
			return shouldCaptureTextOverlay();
		}

		OverlaySnapshot draggedLineSnapshot() {
			return latestDraggedLineSnapshot;
		}

		Scene ownerScene() {
			return view.getScene();
		}

		/**
		 * Runs on the event thread through captureCameraSnapshotForCanvas; null when the view has
		 * no camera.
		 */
		CameraSnapshot cameraSnapshot() {
			Camera camera = view.getCamera();
			if (camera == null) {
				return null;
			}
			return new CameraSnapshot(camera);
		}

		/**
		 * Clears only when the published snapshot is still the one just drawn, so a newer drag
		 * outline set in the meantime survives.
		 */
		void clearDraggedLineSnapshot(OverlaySnapshot snapshot) {
			if (snapshot != null && latestDraggedLineSnapshot == snapshot) {
				latestDraggedLineSnapshot = OverlaySnapshot.empty();
			}
		}

		float selectionPixelOffset() {
			return latestSelectionPixelOffset;
		}

		float selectionGapPixelOffset() {
			return latestSelectionGapPixelOffset;
		}

		int backgroundGradient() {
			return backgroundGradient;
		}

		boolean drawFocus() {
			return view.getDrawFocus();
		}

		/**
		 * Ignores invalid rates. The display value changes on the first valid call and then at
		 * most once per second; with calls every 0.2 s the text changes on every fifth call.
		 */
		void setBgfxFrameFps(double fps) {
			if (!Double.isFinite(fps) || fps <= 0) {
				return;
			}
			latestBgfxFrameFps = fps;
			long now = System.nanoTime();
			if (latestBgfxDisplayFps == 0
				|| now - latestBgfxDisplayFpsNanos >= 1_000_000_000L) {
				latestBgfxDisplayFps = Math.max(1, (int) Math.round(fps));
				latestBgfxDisplayFpsText = formatFps(fps);
				latestBgfxDisplayFpsNanos = now;
			}
		}
	}

	/**
	 * Registers a canvas that is displayable, showing and non-empty, cancels any pending shutdown
	 * and starts the render thread if none is running. Called from the event thread on add, show
	 * and resize.
	 */
	private static void requestSharedCanvasLaunch(EmbeddedBgfxCanvas canvas) {
		if (canvas == null
			|| !canvas.isDisplayable()
			|| !canvas.isShowing()
			|| canvas.getWidth() <= 0
			|| canvas.getHeight() <= 0) {
			return;
		}
		if (!registeredCanvases.contains(canvas)) {
			registeredCanvases.add(canvas);
		}
		// A canvas that just (re)appeared cancels any pending shutdown of the
		// shared render thread.
		renderShutdownRequested = false;
		registeredCanvasesEmptyNanos = 0L;
		launchSharedCanvas(canvas);
	}

	/**
	 * When the last canvas leaves, starts the three-second grace timer unless it is already
	 * running.
	 */
	private static void unregisterSharedCanvas(EmbeddedBgfxCanvas canvas) {
		registeredCanvases.remove(canvas);
		if (registeredCanvases.isEmpty() && registeredCanvasesEmptyNanos == 0L) {
			registeredCanvasesEmptyNanos = System.nanoTime();
		}
	}

	/**
	 * Starts the daemon render thread only on the false-to-true change of sharedWindowStarted; a
	 * request while a thread runs only logs.
	 */
	private static void launchSharedCanvas(EmbeddedBgfxCanvas initialCanvas) {
		if (!sharedWindowStarted.compareAndSet(false, true)) {
			System.out.println("LWJGL bgfx canvas already running.");
			return;
		}
		renderShutdownRequested = false;
		System.out.println("LWJGL bgfx embedded canvas thread starting.");
		Thread renderThread = new Thread(() -> runEmbeddedCanvases(initialCanvas), "ads-lwjgl-bgfx");
		renderThread.setDaemon(true);
		renderThread.start();
	}

  /**
   * GPU vertex buffers for one scene snapshot, split into chunks, with each chunk's vertex count,
   * the total uploaded and whether every chunk made it.
   */
  private static class SceneVertexBuffers {
    final short[] buffers;
    final int[] counts;
    final int vertexCount;
    final boolean complete;

    SceneVertexBuffers(short[] buffers, int[] counts, int vertexCount) {
      // The short form treats any upload that has vertices as complete.
      this(buffers, counts, vertexCount, vertexCount > 0);
    }

    SceneVertexBuffers(short[] buffers, int[] counts, int vertexCount,
        boolean complete) {
      this.buffers = buffers == null ? new short[0] : buffers;
      this.counts = counts == null ? new int[0] : counts;
      this.vertexCount = vertexCount;
      this.complete = complete;
    }

    static SceneVertexBuffers empty() {
      return new SceneVertexBuffers(new short[0], new int[0], 0, false);
    }
  }

  /**
   * Depth bounds used to map view z into NDC depth, with a signature so buffers built with one
   * range are rebuilt when it changes.
   */
  private static class ProjectionDepthRange {
    final float minZ;
    final float maxZ;
    final long signature;

    ProjectionDepthRange(float minZ, float maxZ, long signature) {
      this.minZ = minZ;
      this.maxZ = maxZ;
      this.signature = signature;
    }
  }

  /**
   * Viewport and backbuffer sizes in device pixels; every dimension is at least 1.
   */
  private static class Viewport {
    final int x;
    final int y;
    final int width;
    final int height;
    final int backbufferWidth;
    final int backbufferHeight;

    Viewport(int x, int y, int width, int height, int backbufferWidth, int backbufferHeight) {
      this.x = x;
      this.y = y;
      this.width = Math.max(1, width);
      this.height = Math.max(1, height);
      this.backbufferWidth = Math.max(1, backbufferWidth);
      this.backbufferHeight = Math.max(1, backbufferHeight);
    }
  }

  /**
   * Body of the shared render thread. It creates the bgfx context on a native surface, then loops:
   * detach gone canvases, attach new ones, and for each target capture when needed, rebuild only
   * the GPU buffers whose inputs changed, and submit background, scene, transparent, depth-line,
   * halo, selection, fill, line and border passes. It ends once no canvas has been registered for
   * three seconds, frees every bgfx resource and relaunches if a canvas arrived meanwhile.
   */
  private static void runEmbeddedCanvases(EmbeddedBgfxCanvas initialCanvas) {
    System.out.println("LWJGL bgfx embedded render thread entered.");

    // On macOS the context is created on a separate hidden view surface; elsewhere on the first
    // canvas's own surface.
    NativeSurface initSurface = waitForInitNativeSurface(initialCanvas);
    if (initSurface == null) {
      System.out.println("LWJGL bgfx embedded native surface unavailable. displayable="
          + initialCanvas.isDisplayable() + " showing=" + initialCanvas.isShowing()
          + " size=" + initialCanvas.getWidth() + "x" + initialCanvas.getHeight());
      // Clearing the flag lets a later registration start a new thread.
      sharedWindowStarted.set(false);
      return;
    }

    boolean bgfxInitialized = false;
    boolean loopEnded = false;
    short program = BGFX.BGFX_INVALID_HANDLE;
    short haloProgram = BGFX.BGFX_INVALID_HANDLE;
    short haloColorSampler = BGFX.BGFX_INVALID_HANDLE;
    short haloDepthSampler = BGFX.BGFX_INVALID_HANDLE;
    short haloParamsUniform = BGFX.BGFX_INVALID_HANDLE;
    BGFXVertexLayout layout = null;
    ArrayList<RenderTarget> targets = new ArrayList<>();

    try {
      Viewport viewport = viewportForCanvas(initialCanvas);
      // On macOS bgfx starts with a 1x1 backbuffer on the hidden surface; each canvas then gets
      // its own frame buffer at its real size.
      int initialBackbufferWidth = isMac() ? 1 : viewport.backbufferWidth;
      int initialBackbufferHeight = isMac() ? 1 : viewport.backbufferHeight;

      // The init struct is native memory, freed in finally whether init succeeds or not.
      BGFXInit init = BGFXInit.calloc();
      try {
        BGFX.bgfx_init_ctor(init);
        init.type(preferredRendererType());
        init.platformData(platform -> {
          platform.nwh(initSurface.nativeWindowHandle);
          platform.type(BGFX.BGFX_NATIVE_WINDOW_HANDLE_TYPE_DEFAULT);
          // A display handle is passed only when the surface provides one, which is the X11
          // display on Linux.
          if (initSurface.nativeDisplayHandle != 0) {
            platform.ndt(initSurface.nativeDisplayHandle);
          }
        });
        init.resolution(resolution -> {
          resolution.width(initialBackbufferWidth);
          resolution.height(initialBackbufferHeight);
          // The main backbuffer syncs to the display.
          resolution.reset(BGFX.BGFX_RESET_VSYNC);
        });

        // bgfxInitialized also tells the outer finally whether bgfx_shutdown is needed.
        bgfxInitialized = BGFX.bgfx_init(init);
      } finally {
        init.free();
      }

      if (!bgfxInitialized) {
        System.out.println("LWJGL bgfx init failed.");
        return;
      }

      int rendererType = BGFX.bgfx_get_renderer_type();
      System.out.println(
          "LWJGL bgfx initialized with renderer: " + rendererName(rendererType)
              + " nwh=" + initSurface.nativeWindowHandle
              + " ndt=" + initSurface.nativeDisplayHandle
              + " canvas=" + initialCanvas.getWidth() + "x" + initialCanvas.getHeight()
              + " viewport=0,0 " + viewport.width + "x" + viewport.height
              + " backbuffer=" + initialBackbufferWidth + "x" + initialBackbufferHeight
              + (isMac() && initSurface.nativeWindowHandle != 0
                  ? " layer=" + macLayerGeometryDescription(new Pointer(initSurface.nativeWindowHandle),
                  NativeLibrary.getInstance("objc").getFunction("objc_msgSend"))
                  : ""));
      BGFX.bgfx_set_debug(BGFX.BGFX_DEBUG_NONE);

      // Sixteen bytes per vertex, three floats of position and four normalized bytes of color,
      // matching the four-float lists with packed color bits.
      layout = BGFXVertexLayout.calloc();
      BGFX.bgfx_vertex_layout_begin(layout, rendererType);
      BGFX.bgfx_vertex_layout_add(
          layout,
          BGFX.BGFX_ATTRIB_POSITION,
          3,
          BGFX.BGFX_ATTRIB_TYPE_FLOAT,
          false,
          false);
      BGFX.bgfx_vertex_layout_add(
          layout,
          BGFX.BGFX_ATTRIB_COLOR0,
          4,
          BGFX.BGFX_ATTRIB_TYPE_UINT8,
          true,
          false);
      BGFX.bgfx_vertex_layout_end(layout);

      // The main program draws everything; a missing main shader throws, which ends the thread
      // through the outer catch.
      program = createProgram(rendererType);
      // The halo program is optional; when it or one of its uniforms is missing, the loop falls
      // back to the CPU halo path when that is enabled.
      haloProgram = createOptionalProgram(rendererType, "vs_halo", "fs_halo");
      boolean gpuHaloAvailable = haloProgram != BGFX.BGFX_INVALID_HANDLE;
      if (gpuHaloAvailable) {
        haloColorSampler = BGFX.bgfx_create_uniform("s_color", BGFX.BGFX_UNIFORM_TYPE_SAMPLER, 1);
        haloDepthSampler = BGFX.bgfx_create_uniform("s_depth", BGFX.BGFX_UNIFORM_TYPE_SAMPLER, 1);
        haloParamsUniform = BGFX.bgfx_create_uniform(
            "u_haloParams", BGFX.BGFX_UNIFORM_TYPE_VEC4, 1);
        if (haloColorSampler == BGFX.BGFX_INVALID_HANDLE
            || haloDepthSampler == BGFX.BGFX_INVALID_HANDLE
            || haloParamsUniform == BGFX.BGFX_INVALID_HANDLE) {
          gpuHaloAvailable = false;
          System.out.println("LWJGL bgfx GPU halo uniforms unavailable; using fallback halo.");
        } else {
          System.out.println("LWJGL bgfx GPU halo enabled.");
        }
      }

      // Homogeneous depth means the backend's clip depth spans -1 to 1 instead of 0 to 1;
      // projection matrices built here pick their z terms from it.
      BGFXCaps caps = BGFX.bgfx_get_caps();
      boolean homogeneousDepth = caps != null && caps.homogeneousDepth();

      // Initial view and projection: a camera at z -6 looking at the origin with a 60 degree field
      // of view.
      float[] view = new float[16];
      float[] projection = new float[16];
      lookAt(view, 0.0f, 0.0f, -6.0f, 0.0f, 0.0f, 0.0f);
      perspective(
          projection,
          60.0f,
          viewport.width / (float) viewport.height,
          0.1f,
          100.0f,
          homogeneousDepth);

      long startTime = System.nanoTime();
      long fpsWindowStartNanos = startTime;
      int fpsWindowRenderedTargets = 0;
      double measuredFrameFps = 0.0;
      boolean loggedFirstFrame = false;
      int nextViewId = 0;
      // Opaque scene: color and depth writes, less-or-equal depth test and MSAA.
      long sceneState = BGFX.BGFX_STATE_WRITE_RGB |
          BGFX.BGFX_STATE_WRITE_A |
          BGFX.BGFX_STATE_WRITE_Z |
          BGFX.BGFX_STATE_DEPTH_TEST_LEQUAL |
          BGFX.BGFX_STATE_MSAA;
      // Transparent color pass: alpha blended and depth tested, without depth writes.
      long transparentState = BGFX.BGFX_STATE_WRITE_RGB |
          BGFX.BGFX_STATE_WRITE_A |
          BGFX.BGFX_STATE_DEPTH_TEST_LEQUAL |
          BGFX.BGFX_STATE_BLEND_ALPHA |
          BGFX.BGFX_STATE_MSAA;
      // Depth-only pass for transparent geometry, run after its color pass.
      long transparentDepthState = BGFX.BGFX_STATE_WRITE_Z |
          BGFX.BGFX_STATE_DEPTH_TEST_LEQUAL |
          BGFX.BGFX_STATE_MSAA;
      // Depth-tested anti-aliased lines; overlay lines reuse this state with the depth test
      // removed.
      long depthLineState = BGFX.BGFX_STATE_WRITE_RGB |
          BGFX.BGFX_STATE_WRITE_A |
          BGFX.BGFX_STATE_DEPTH_TEST_LEQUAL |
          BGFX.BGFX_STATE_PT_LINES |
          BGFX.BGFX_STATE_LINEAA;
      // Blended triangles without a depth test, used for the halo, the selection ring and fills.
      long selectionState = BGFX.BGFX_STATE_WRITE_RGB |
          BGFX.BGFX_STATE_WRITE_A |
          BGFX.BGFX_STATE_BLEND_ALPHA |
          BGFX.BGFX_STATE_MSAA;
      // The background writes color only, so it never blocks later geometry in the depth buffer.
      long backgroundState = BGFX.BGFX_STATE_WRITE_RGB |
          BGFX.BGFX_STATE_WRITE_A;

      // The first target uses view ids 0 and 1. On macOS its surface is a second native view,
      // distinct from the hidden init surface.
      RenderTarget initialTarget = createRenderTarget(
          initialCanvas, waitForNativeSurface(initialCanvas), nextViewId);
      nextViewId += 2;
      if (initialTarget != null) {
        targets.add(initialTarget);
      }

      // Runs until shutdown is requested and every target is gone.
      while (!renderShutdownRequested || !targets.isEmpty()) {
        // Walks backwards so removal by index skips nothing; a target goes when its canvas is
        // hidden, empty or no longer registered.
        for (int i = targets.size() - 1; i >= 0; i--) {
          RenderTarget target = targets.get(i);
          if (!isRenderableCanvas(target.canvas) || !registeredCanvases.contains(target.canvas)) {
            destroyRenderTarget(target);
            targets.remove(i);
          }
        }

        for (EmbeddedBgfxCanvas canvas : registeredCanvases) {
          // Each target takes two view ids; bgfx view ids end at 255.
          if (isRenderableCanvas(canvas) && findRenderTarget(targets, canvas) == null
              && nextViewId + 2 - 1 <= 255) {
            // waitForNativeSurface may block for a few seconds; the id pair is used up even when
            // no target can be created.
            RenderTarget target = createRenderTarget(
                canvas, waitForNativeSurface(canvas), nextViewId++);
            nextViewId++;
            if (target != null) {
              targets.add(target);
            }
          }
        }

        // With nothing to draw, the shutdown timer runs only while no canvas is registered, and
        // three seconds of that ends the loop.
        if (targets.isEmpty()) {
          if (registeredCanvases.isEmpty()) {
            long emptySince = registeredCanvasesEmptyNanos;
            if (emptySince == 0L) {
              registeredCanvasesEmptyNanos = System.nanoTime();
            } else if (System.nanoTime() - emptySince >= 3_000_000_000L) {
              renderShutdownRequested = true;
            }
          }
          Thread.sleep(16L);
          continue;
        }

        long frameTime = System.nanoTime();
        float time = (frameTime - startTime) / 1_000_000_000.0f;
        boolean renderedAnyTarget = false;

        // Per-target work for this frame. Targets skipped as idle submit nothing, and bgfx_frame
        // runs only when at least one target submitted.
        for (final RenderTarget target : targets) {
          // Resizes the frame buffer when the canvas's device-pixel size changed; a failed resize
          // leaves no frame buffer and the target is skipped below.
          boolean resized = updateRenderTarget(target);
          if (target.frameBuffer == BGFX.BGFX_INVALID_HANDLE) {
            continue;
          }
          // Keeps the offscreen halo frame buffer at the target's size, or removes it when the GPU
          // halo is unavailable.
          ensureGpuHaloTarget(target, gpuHaloAvailable);

          boolean dirty = target.canvas.consumeRenderDirty();
          // A change in any object's visibility, selection, type, modification time or transform
          // forces a capture and leaves idle mode.
          long sceneVisibilitySignature = sceneVisibilitySignature(target.canvas);
          if (sceneVisibilitySignature != target.lastSceneVisibilitySignature) {
            dirty = true;
            target.idle = false;
            target.stableCaptureCount = 0;
          }
          // Idle targets are still recaptured every 750 ms, so changes that arrive without a
          // repaint are picked up.
          boolean idlePollDue = target.lastCaptureNanos == 0L
              || frameTime - target.lastCaptureNanos >= 750_000_000L;
          // Nothing changed and no poll is due, so this target stays as last drawn.
          if (!dirty && !resized && target.idle && !idlePollDue) {
            continue;
          }

          CameraSnapshot cameraSnapshot = captureCameraSnapshotForCanvas(target.canvas);
          // The fast path redraws retained meshes with a fresh camera and skips the event-thread
          // capture. It needs both retained flags, retained draws already drawn, unchanged
          // visibility, a camera and no resize.
          boolean canUseRetainedCameraFastPath = USE_RETAINED_CAMERA_FAST_PATH
              && USE_RETAINED_MESHES
              && target.renderedRetainedSnapshot.drawCount > 0
              && sceneVisibilitySignature == target.lastSceneVisibilitySignature
              && cameraSnapshot != null
              && !resized;
          if (!canUseRetainedCameraFastPath) {
            // Blocks until the event thread has painted the view into the capture lists.
            captureSceneForCanvas(target.canvas, target.canvas.getWidth(), target.canvas.getHeight());
            target.lastCaptureNanos = frameTime;
            target.lastSceneVisibilitySignature = sceneVisibilitySignature;
            // Taken again after the capture so the camera matches what was just captured.
            cameraSnapshot = captureCameraSnapshotForCanvas(target.canvas);
          } else {
            // Camera-only frame: the scene is not captured again and the
            // last scene visibility signature is kept.
            target.lastCaptureNanos = frameTime;
          }
          // Snapshots are read once into locals, so every decision in this frame uses the same
          // set.
          final SceneSnapshot snapshot = target.canvas.sceneSnapshot();
          final RetainedSceneSnapshot retainedSnapshot = target.canvas.retainedSceneSnapshot();
          final SceneSnapshot transparentSnapshot = target.canvas.transparentSnapshot();
          final SceneSnapshot selectionSnapshot = target.canvas.selectionSnapshot();
          final OverlaySnapshot depthLineSnapshot = target.canvas.depthLineSnapshot();
          final OverlaySnapshot lineSnapshot = target.canvas.lineSnapshot();
          final OverlaySnapshot fillSnapshot = target.canvas.fillSnapshot();
          final OverlaySnapshot draggedLineSnapshot = target.canvas.draggedLineSnapshot();
          final boolean textOverlayEnabled = target.canvas.textOverlayEnabled();
          // Hash of every input to the frame; equal values over consecutive passes drive the
          // target into idle mode.
          long latestCaptureSignature = captureSignature(
              target,
              snapshot,
              retainedSnapshot,
              transparentSnapshot,
              selectionSnapshot,
              depthLineSnapshot,
              lineSnapshot,
              fillSnapshot,
              draggedLineSnapshot,
              textOverlayEnabled);
          // True while any snapshot differs from what is on the GPU, so idle mode is not entered
          // before the buffers catch up.
          boolean pendingGpuUpdate = snapshot.signature != target.renderedSceneSignature
              || retainedSnapshot.signature != target.renderedRetainedSignature
              || transparentSnapshot.signature != target.renderedTransparentSignature
              || selectionSnapshot.signature != target.renderedSelectionSignature
              || depthLineSnapshot.signature != target.renderedDepthLineSignature
              || lineSnapshot.signature != target.renderedLineSignature
              || fillSnapshot.signature != target.renderedFillSignature
              || draggedLineSnapshot.signature != target.renderedDraggedLineSignature
              || textOverlayEnabled != target.renderedTextOverlayEnabled;
          boolean wasIdle = target.idle;
          boolean changed = updateIdleState(
              target,
              latestCaptureSignature,
              dirty || resized || pendingGpuUpdate);
          // An idle target whose inputs did not change is skipped without submitting.
          if (wasIdle && !changed && target.idle) {
            continue;
          }
          renderedAnyTarget = true;
          fpsWindowRenderedTargets++;

          // Each pass below runs only when its snapshot holds vertices.
          boolean hasScene = snapshot.vertexCount > 0;
          boolean hasRetainedScene = retainedSnapshot.drawCount > 0;
          boolean hasTransparent = transparentSnapshot.vertexCount > 0;
          // One depth range covers opaque, retained and transparent geometry, so all three share
          // one z mapping.
          ProjectionDepthRange sceneDepthRange = projectionDepthRange(
              snapshot, retainedSnapshot, transparentSnapshot);
          if (cameraSnapshot != null && hasRetainedScene) {
            // When a camera snapshot exists, retained draws are re-ranged under its world-to-view
            // matrix, which may differ from the capture's.
            sceneDepthRange = projectionDepthRange(
                snapshot,
                retainedDepthRangeForCamera(retainedSnapshot, cameraSnapshot),
                transparentSnapshot);
          }
          boolean hasSelection = selectionSnapshot.vertexCount > 0;
          boolean hasDepthLines = depthLineSnapshot.vertexCount > 0;
          boolean hasLines = lineSnapshot.vertexCount > 0;
          boolean hasFills = fillSnapshot.vertexCount > 0;
          boolean hasDraggedLines = draggedLineSnapshot.vertexCount > 0;

          // CPU-projected scene buffers depend on both the snapshot and the depth range, so a
          // change in either triggers an upload.
          if (snapshot.signature != target.renderedSceneSignature
              || sceneDepthRange.signature != target.renderedSceneDepthRangeSignature) {
            SceneVertexBuffers sceneBuffers = SceneVertexBuffers.empty();
            boolean sceneUploadOk = true;
            if (hasScene) {
              sceneBuffers = createSceneVertexBuffers(
                  snapshot, target.canvas.getWidth(), target.canvas.getHeight(), layout,
                  sceneDepthRange);
              sceneUploadOk = sceneBuffers.vertexCount > 0;
              // A partial upload is kept and drawn but logged; a failed one is logged too.
              if (!sceneUploadOk || !sceneBuffers.complete) {
                logSceneUploadFailure(target, snapshot, sceneBuffers);
              }
            }
            // On success the old buffers are freed and replaced; on failure the new ones are freed
            // and the previous scene stays on screen, with its signatures unchanged, so the upload
            // is tried again on the next pass.
            if (sceneUploadOk) {
              destroyVertexBuffers(target.sceneVertexBuffers);
              target.sceneVertexBuffers = sceneBuffers.buffers;
              target.sceneVertexCounts = sceneBuffers.counts;
              target.renderedSnapshot = snapshot;
              target.renderedSceneSignature = snapshot.signature;
              target.renderedSceneDepthRangeSignature = sceneDepthRange.signature;
            } else {
              destroyVertexBuffers(sceneBuffers.buffers);
            }
          }
          if (retainedSnapshot.signature != target.renderedRetainedSignature) {
            // Frees this target's retained buffers whose geometry no draw in the new snapshot
            // uses; buffers still in use are kept.
            sweepRetainedVertexBuffers(target, retainedSnapshot);
            target.renderedRetainedSnapshot = retainedSnapshot;
            target.renderedRetainedSignature = retainedSnapshot.signature;
          }

          // Transparent buffers are always replaced, even by an incomplete or empty upload.
          if (transparentSnapshot.signature != target.renderedTransparentSignature
              || sceneDepthRange.signature != target.renderedTransparentDepthRangeSignature) {
            SceneVertexBuffers transparentBuffers = SceneVertexBuffers.empty();
            if (hasTransparent) {
              transparentBuffers = createSceneVertexBuffers(
                  transparentSnapshot, target.canvas.getWidth(), target.canvas.getHeight(), layout,
                  sceneDepthRange);
              if (!transparentBuffers.complete) {
                logSceneUploadFailure(target, transparentSnapshot, transparentBuffers);
              }
            }
            destroyVertexBuffers(target.transparentVertexBuffers);
            target.transparentVertexBuffers = transparentBuffers.buffers;
            target.transparentVertexCounts = transparentBuffers.counts;
            target.renderedTransparentSnapshot = transparentSnapshot;
            target.renderedTransparentSignature = transparentSnapshot.signature;
            target.renderedTransparentDepthRangeSignature = sceneDepthRange.signature;
          }

          int haloCanvasWidth = target.canvas.getWidth();
          int haloCanvasHeight = target.canvas.getHeight();
          // Retained meshes feed the CPU halo only when the retained halo property is set.
          boolean allowRetainedCpuHalo = ENABLE_RETAINED_CPU_HALO && hasRetainedScene;
          long haloSourceSignature = haloSourceSignature(
              snapshot,
              allowRetainedCpuHalo ? retainedSnapshot : RetainedSceneSnapshot.empty());
          boolean hasCpuHaloSource = hasScene || allowRetainedCpuHalo;
          // The CPU halo buffer depends on its source snapshots and the canvas size.
          boolean haloBufferStale = haloSourceSignature != target.renderedHaloSignature
              || haloCanvasWidth != target.haloCanvasWidth
              || haloCanvasHeight != target.haloCanvasHeight;
          if (haloBufferStale) {
            if (target.haloVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
              BGFX.bgfx_destroy_vertex_buffer(target.haloVertexBuffer);
              target.haloVertexBuffer = BGFX.BGFX_INVALID_HANDLE;
            }
            target.haloVertexCount = 0;
            // The CPU halo is built only when the GPU halo is unavailable, the fallback is enabled
            // and the source has at most 20,000 triangles.
            if (ENABLE_CPU_HALO_FALLBACK && !gpuHaloAvailable && hasCpuHaloSource
                && cpuHaloTriangleCount(
                    snapshot,
                    allowRetainedCpuHalo ? retainedSnapshot : RetainedSceneSnapshot.empty())
                    <= 20_000) {
              // Plain scene triangles take priority; retained ones are used only when there is no
              // plain scene.
              float[] haloVertices = hasScene
                  ? projectSceneHaloVertices(snapshot, haloCanvasWidth, haloCanvasHeight)
                  : projectRetainedSceneHaloVertices(
                      retainedSnapshot, sceneDepthRange, haloCanvasWidth, haloCanvasHeight);
              if (haloVertices.length > 0) {
                target.haloVertexBuffer = BGFX.bgfx_create_vertex_buffer(
                    BGFX.bgfx_copy(vertexBufferBytes(haloVertices)),
                    layout,
                    BGFX.BGFX_BUFFER_NONE);
                target.haloVertexCount = haloVertices.length / 4;
              }
            }
            // Recorded even when no halo was built, so the same inputs are not retried every
            // frame.
            target.renderedHaloSnapshot = snapshot;
            target.renderedHaloSignature = haloSourceSignature;
            target.haloCanvasWidth = haloCanvasWidth;
            target.haloCanvasHeight = haloCanvasHeight;
          }

          int selectionCanvasWidth = target.canvas.getWidth();
          int selectionCanvasHeight = target.canvas.getHeight();
          // The background mode and color join the snapshot, canvas size and ring radii in the
          // staleness test for the selection buffer.
          int selectionBackgroundMode = target.canvas.backgroundGradient();
          int selectionBackgroundColor = toBgfxAbgr(ViewerCanvas.backgroundColor);
          float selectionPixelOffset = target.canvas.selectionPixelOffset();
          float selectionGapPixelOffset = target.canvas.selectionGapPixelOffset();
          boolean selectionBufferStale = selectionSnapshot.signature
              != target.renderedSelectionSignature
              || selectionCanvasWidth != target.selectionCanvasWidth
              || selectionCanvasHeight != target.selectionCanvasHeight
              || selectionBackgroundMode != target.selectionBackgroundGradientMode
              || selectionBackgroundColor != target.selectionBackgroundFlatColor
              || selectionPixelOffset != target.selectionPixelOffset
              || selectionGapPixelOffset != target.selectionGapPixelOffset;
          if (selectionBufferStale) {
            if (target.selectionVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
              BGFX.bgfx_destroy_vertex_buffer(target.selectionVertexBuffer);
              target.selectionVertexBuffer = BGFX.BGFX_INVALID_HANDLE;
            }
            target.selectionVertexCount = 0;
            if (target.selectionGapVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
              BGFX.bgfx_destroy_vertex_buffer(target.selectionGapVertexBuffer);
              target.selectionGapVertexBuffer = BGFX.BGFX_INVALID_HANDLE;
            }
            // The ring is rasterized on the CPU at canvas resolution and uploaded as run quads.
            if (hasSelection) {
              float[] ringVertices = projectSelectionRingVertices(
                  selectionSnapshot, selectionCanvasWidth, selectionCanvasHeight,
                  selectionGapPixelOffset, selectionPixelOffset);
              if (ringVertices.length > 0) {
                target.selectionVertexBuffer = BGFX.bgfx_create_vertex_buffer(
                    BGFX.bgfx_copy(vertexBufferBytes(ringVertices)),
                    layout,
                    BGFX.BGFX_BUFFER_NONE);
                target.selectionVertexCount = ringVertices.length / 4;
              }
            }
            target.renderedSelectionSnapshot = selectionSnapshot;
            target.renderedSelectionSignature = selectionSnapshot.signature;
            target.selectionCanvasWidth = selectionCanvasWidth;
            target.selectionCanvasHeight = selectionCanvasHeight;
            target.selectionBackgroundGradientMode = selectionBackgroundMode;
            target.selectionBackgroundFlatColor = selectionBackgroundColor;
            target.selectionPixelOffset = selectionPixelOffset;
            target.selectionGapPixelOffset = selectionGapPixelOffset;
          }

          // The overlay line buffer is rebuilt when its snapshot changes or when the text toggle
          // flips.
          if (lineSnapshot.signature != target.renderedLineSignature
              || textOverlayEnabled != target.renderedTextOverlayEnabled) {
            if (target.lineVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
              BGFX.bgfx_destroy_vertex_buffer(target.lineVertexBuffer);
              target.lineVertexBuffer = BGFX.BGFX_INVALID_HANDLE;
            }
            if (hasLines) {
              target.lineVertexBuffer = BGFX.bgfx_create_vertex_buffer(
                  BGFX.bgfx_copy(vertexBufferBytes(lineSnapshot.vertices)),
                  layout,
                  BGFX.BGFX_BUFFER_NONE);
            }
            target.renderedLineSnapshot = lineSnapshot;
            target.renderedLineSignature = lineSnapshot.signature;
            target.renderedTextOverlayEnabled = textOverlayEnabled;
          }

          // Depth lines are projected on the CPU with the scene depth range and canvas size, so a
          // change in any of these, or in the scene or transparent snapshot, rebuilds them.
          if (depthLineSnapshot.signature != target.renderedDepthLineSignature
              || snapshot.signature != target.renderedDepthLineSceneSignature
              || transparentSnapshot.signature != target.renderedDepthLineTransparentSignature
              || sceneDepthRange.signature != target.renderedDepthLineDepthRangeSignature
              || target.canvas.getWidth() != target.depthLineCanvasWidth
              || target.canvas.getHeight() != target.depthLineCanvasHeight) {
            if (target.depthLineVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
              BGFX.bgfx_destroy_vertex_buffer(target.depthLineVertexBuffer);
              target.depthLineVertexBuffer = BGFX.BGFX_INVALID_HANDLE;
            }
            target.depthLineVertexCount = 0;
            if (hasDepthLines) {
              float[] depthLineVertices = projectDepthLineVertices(
                  depthLineSnapshot, sceneDepthRange, target.canvas.getWidth(), target.canvas.getHeight());
              if (depthLineVertices.length > 0) {
                target.depthLineVertexBuffer = BGFX.bgfx_create_vertex_buffer(
                    BGFX.bgfx_copy(vertexBufferBytes(depthLineVertices)),
                    layout,
                    BGFX.BGFX_BUFFER_NONE);
                target.depthLineVertexCount = depthLineVertices.length / 4;
              }
            }
            target.renderedDepthLineSnapshot = depthLineSnapshot;
            target.renderedDepthLineSignature = depthLineSnapshot.signature;
            target.renderedDepthLineSceneSignature = snapshot.signature;
            target.renderedDepthLineTransparentSignature = transparentSnapshot.signature;
            target.renderedDepthLineDepthRangeSignature = sceneDepthRange.signature;
            target.depthLineCanvasWidth = target.canvas.getWidth();
            target.depthLineCanvasHeight = target.canvas.getHeight();
          }

          // Fill vertices are already in NDC and upload unchanged.
          if (fillSnapshot.signature != target.renderedFillSignature) {
            if (target.fillVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
              BGFX.bgfx_destroy_vertex_buffer(target.fillVertexBuffer);
              target.fillVertexBuffer = BGFX.BGFX_INVALID_HANDLE;
            }
            if (hasFills) {
              target.fillVertexBuffer = BGFX.bgfx_create_vertex_buffer(
                  BGFX.bgfx_copy(vertexBufferBytes(fillSnapshot.vertices)),
                  layout,
                  BGFX.BGFX_BUFFER_NONE);
            }
            target.renderedFillSnapshot = fillSnapshot;
            target.renderedFillSignature = fillSnapshot.signature;
          }

          // Uploaded whenever a new drag outline arrives; it is cleared after its single draw
          // below.
          if (draggedLineSnapshot.signature != target.renderedDraggedLineSignature) {
            if (target.draggedLineVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
              BGFX.bgfx_destroy_vertex_buffer(target.draggedLineVertexBuffer);
              target.draggedLineVertexBuffer = BGFX.BGFX_INVALID_HANDLE;
            }
            if (hasDraggedLines) {
              target.draggedLineVertexBuffer = BGFX.bgfx_create_vertex_buffer(
                  BGFX.bgfx_copy(vertexBufferBytes(draggedLineSnapshot.vertices)),
                  layout,
                  BGFX.BGFX_BUFFER_NONE);
            }
            target.renderedDraggedLineSnapshot = draggedLineSnapshot;
            target.renderedDraggedLineSignature = draggedLineSnapshot.signature;
          }

          // Model matrix for this target, reset to identity before any draw uses it.
          float[] model = new float[16];
          identity(model);
          identity(view);
          identity(projection);
          // Retained meshes are transformed on the GPU, so the projection is built from the camera
          // snapshot when there is one, otherwise from the retained snapshot's own parameters.
          if (hasRetainedScene) {
            boolean projectionPerspective = cameraSnapshot == null
                ? retainedSnapshot.perspective : cameraSnapshot.perspective;
            float projectionScale = cameraSnapshot == null
                ? retainedSnapshot.scale : cameraSnapshot.scale;
            float projectionClip = cameraSnapshot == null
                ? retainedSnapshot.clipDistance : cameraSnapshot.clipDistance;
            adsProjection(
                projection,
                projectionPerspective,
                projectionScale,
                projectionClip,
                sceneDepthRange,
                target.canvas.getWidth(),
                target.canvas.getHeight(),
                homogeneousDepth);
          } else if (USE_GPU_SCENE_PROJECTION) {
            // With GPU projection the raw view-space scene is uploaded and projected here, using
            // the opaque snapshot or, without one, the transparent snapshot.
            SceneSnapshot projectionSnapshot = hasScene ? snapshot : transparentSnapshot;
            if (projectionSnapshot.vertexCount > 0) {
              adsProjection(
                  projection,
                  projectionSnapshot,
                  sceneDepthRange,
                  target.canvas.getWidth(),
                  target.canvas.getHeight(),
                  homogeneousDepth);
            }
          }
          // With a GPU halo the scene renders into the offscreen halo frame buffer under viewId +
          // 1; otherwise it renders straight into the canvas frame buffer under viewId, sharing
          // that view with the overlay.
          int sceneViewId = gpuHaloAvailable && target.haloFrameBuffer != BGFX.BGFX_INVALID_HANDLE
              ? target.haloViewId : target.viewId;
          int overlayViewId = target.viewId;
          BGFX.bgfx_set_view_frame_buffer(
              sceneViewId,
              gpuHaloAvailable && target.haloFrameBuffer != BGFX.BGFX_INVALID_HANDLE
                  ? target.haloFrameBuffer : target.frameBuffer);
          // Clears color and depth each frame; the background quad then covers the clear color.
          BGFX.bgfx_set_view_clear(
              sceneViewId,
              BGFX.BGFX_CLEAR_COLOR | BGFX.BGFX_CLEAR_DEPTH,
              0xf0f0f0ff,
              1.0f,
              0);
          // Sequential mode keeps draws in submission order, which the transparent and overlay
          // passes rely on.
          BGFX.bgfx_set_view_mode(sceneViewId, BGFX.BGFX_VIEW_MODE_SEQUENTIAL);
          BGFX.bgfx_set_view_rect(sceneViewId, 0, 0, target.width, target.height);
          // Touching the view makes it clear even when nothing is submitted to it.
          BGFX.bgfx_touch(sceneViewId);
          // Rebuilds the background quad only when the mode or flat color changed.
          updateBackgroundBuffer(target, layout);
          renderGradientBackground(
              program,
              target.backgroundVertexBuffer,
              target.backgroundVertexCount,
              backgroundState,
              sceneViewId);
          BGFX.bgfx_set_view_transform(sceneViewId, view, projection);
          if (hasRetainedScene) {
            for (int i = 0; i < retainedSnapshot.draws.length; i++) {
              RetainedMeshDraw draw = retainedSnapshot.draws[i];
              if (draw == null || draw.geometry == null || draw.geometry.vertexCount <= 0) {
                continue;
              }
              short vertexBuffer = retainedVertexBuffer(target, draw.geometry, layout);
              if (vertexBuffer == BGFX.BGFX_INVALID_HANDLE) {
                continue;
              }
              // The fast path recomputes object-to-view as the snapshot camera's world-to-view
              // times the stored object-to-world.
              Mat4 retainedObjectToView = cameraSnapshot == null
                  ? draw.objectToView
                  : cameraSnapshot.worldToView.times(draw.objectToWorld);
              // Transposes the row-major matrix into the column-major layout bgfx reads.
              objectToBgfxMatrix(retainedObjectToView, model);
              BGFX.bgfx_set_transform(model);
              BGFX.bgfx_set_vertex_buffer(0, vertexBuffer, 0, draw.geometry.vertexCount);
              BGFX.bgfx_set_state(sceneState, 0);
              BGFX.bgfx_submit(sceneViewId, program, 0, BGFX.BGFX_DISCARD_ALL);
            }
          }
          // After retained draws the model returns to identity, and the projection too unless the
          // GPU projects the plain scene.
          if (hasRetainedScene || USE_GPU_SCENE_PROJECTION) {
            identity(model);
            if (!USE_GPU_SCENE_PROJECTION) {
              identity(projection);
              BGFX.bgfx_set_view_transform(sceneViewId, view, projection);
            }
          }
          BGFX.bgfx_set_transform(model);

          // Opaque scene chunks in order; an empty or invalid chunk is skipped.
          if (hasScene && target.sceneVertexBuffers.length > 0) {
            for (int i = 0; i < target.sceneVertexBuffers.length; i++) {
              short vertexBuffer = target.sceneVertexBuffers[i];
              int vertexCount = target.sceneVertexCounts[i];
              if (vertexBuffer != BGFX.BGFX_INVALID_HANDLE && vertexCount > 0) {
                BGFX.bgfx_set_vertex_buffer(0, vertexBuffer, 0, vertexCount);
                BGFX.bgfx_set_state(sceneState, 0);
                BGFX.bgfx_submit(sceneViewId, program, 0, BGFX.BGFX_DISCARD_ALL);
              }
            }
          }

          // Transparent geometry is drawn twice: first blended without depth writes, then
          // depth-only, so later depth-tested lines respect it.
          if (hasTransparent && target.transparentVertexBuffers.length > 0) {
            for (int i = 0; i < target.transparentVertexBuffers.length; i++) {
              short vertexBuffer = target.transparentVertexBuffers[i];
              int vertexCount = target.transparentVertexCounts[i];
              if (vertexBuffer != BGFX.BGFX_INVALID_HANDLE && vertexCount > 0) {
                BGFX.bgfx_set_vertex_buffer(0, vertexBuffer, 0, vertexCount);
                BGFX.bgfx_set_state(transparentState, 0);
                BGFX.bgfx_submit(sceneViewId, program, 0, BGFX.BGFX_DISCARD_ALL);
              }
            }
            for (int i = 0; i < target.transparentVertexBuffers.length; i++) {
              short vertexBuffer = target.transparentVertexBuffers[i];
              int vertexCount = target.transparentVertexCounts[i];
              if (vertexBuffer != BGFX.BGFX_INVALID_HANDLE && vertexCount > 0) {
                BGFX.bgfx_set_vertex_buffer(0, vertexBuffer, 0, vertexCount);
                BGFX.bgfx_set_state(transparentDepthState, 0);
                BGFX.bgfx_submit(sceneViewId, program, 0, BGFX.BGFX_DISCARD_ALL);
              }
            }
          }

          // Depth-tested lines come after all scene geometry so the scene can hide them.
          if (hasDepthLines && target.depthLineVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
            BGFX.bgfx_set_vertex_buffer(0, target.depthLineVertexBuffer, 0, target.depthLineVertexCount);
            BGFX.bgfx_set_state(depthLineState, 0);
            BGFX.bgfx_submit(sceneViewId, program, 0, BGFX.BGFX_DISCARD_ALL);
          }

          if (gpuHaloAvailable && target.haloFrameBuffer != BGFX.BGFX_INVALID_HANDLE
              && target.haloColorTexture != BGFX.BGFX_INVALID_HANDLE
              && target.haloDepthTexture != BGFX.BGFX_INVALID_HANDLE) {
            // The overlay view targets the canvas frame buffer, clears it and composites the
            // offscreen scene through the halo program.
            BGFX.bgfx_set_view_frame_buffer(overlayViewId, target.frameBuffer);
            BGFX.bgfx_set_view_clear(
                overlayViewId, BGFX.BGFX_CLEAR_COLOR | BGFX.BGFX_CLEAR_DEPTH, 0x000000ff, 1.0f, 0);
            BGFX.bgfx_set_view_mode(overlayViewId, BGFX.BGFX_VIEW_MODE_SEQUENTIAL);
            BGFX.bgfx_set_view_rect(overlayViewId, 0, 0, target.width, target.height);
            BGFX.bgfx_touch(overlayViewId);
            renderGpuHaloComposite(
                haloProgram,
                haloColorSampler,
                haloDepthSampler,
                haloParamsUniform,
                target,
                selectionState,
                overlayViewId);
          } else {
            // Without a GPU halo the overlay view shares the frame buffer the scene already drew
            // into.
            BGFX.bgfx_set_view_frame_buffer(overlayViewId, target.frameBuffer);
          }

          // The CPU halo is drawn only when the GPU halo is absent and its buffer was built.
          if (!gpuHaloAvailable && hasCpuHaloSource && target.haloVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
            float[] overlayIdentity = new float[16];
            identity(overlayIdentity);
            BGFX.bgfx_set_view_transform(overlayViewId, overlayIdentity, overlayIdentity);
            BGFX.bgfx_set_transform(overlayIdentity);
            BGFX.bgfx_set_vertex_buffer(0, target.haloVertexBuffer, 0, target.haloVertexCount);
            BGFX.bgfx_set_state(selectionState, 0);
            BGFX.bgfx_submit(overlayViewId, program, 0, BGFX.BGFX_DISCARD_ALL);
          }

          // Overlays are already in NDC, so every view and model transform is identity.
          if (hasSelection && target.selectionVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
            float[] overlayIdentity = new float[16];
            identity(overlayIdentity);
            BGFX.bgfx_set_view_transform(overlayViewId, overlayIdentity, overlayIdentity);
            BGFX.bgfx_set_transform(overlayIdentity);
            BGFX.bgfx_set_vertex_buffer(0, target.selectionVertexBuffer, 0, target.selectionVertexCount);
            BGFX.bgfx_set_state(selectionState, 0);
            BGFX.bgfx_submit(overlayViewId, program, 0, BGFX.BGFX_DISCARD_ALL);
          }

          // Fills use fillSnapshot's vertex count, since the buffer holds exactly its vertices.
          if (hasFills && target.fillVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
            float[] overlayIdentity = new float[16];
            identity(overlayIdentity);
            BGFX.bgfx_set_view_transform(overlayViewId, overlayIdentity, overlayIdentity);
            BGFX.bgfx_set_transform(overlayIdentity);
            BGFX.bgfx_set_vertex_buffer(0, target.fillVertexBuffer, 0, fillSnapshot.vertexCount);
            BGFX.bgfx_set_state(selectionState, 0);
            BGFX.bgfx_submit(overlayViewId, program, 0, BGFX.BGFX_DISCARD_ALL);
          }

          if (hasLines && target.lineVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
            float[] overlayIdentity = new float[16];
            identity(overlayIdentity);
            BGFX.bgfx_set_view_transform(overlayViewId, overlayIdentity, overlayIdentity);
            BGFX.bgfx_set_transform(overlayIdentity);
            BGFX.bgfx_set_vertex_buffer(0, target.lineVertexBuffer, 0, lineSnapshot.vertexCount);
            // Overlay lines ignore depth, so they always show above the scene.
            BGFX.bgfx_set_state(depthLineState & ~BGFX.BGFX_STATE_DEPTH_TEST_LEQUAL, 0);
            BGFX.bgfx_submit(overlayViewId, program, 0, BGFX.BGFX_DISCARD_ALL);
          }

          if (hasDraggedLines && target.draggedLineVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
            float[] overlayIdentity = new float[16];
            identity(overlayIdentity);
            BGFX.bgfx_set_view_transform(overlayViewId, overlayIdentity, overlayIdentity);
            BGFX.bgfx_set_transform(overlayIdentity);
            BGFX.bgfx_set_vertex_buffer(0, target.draggedLineVertexBuffer, 0, draggedLineSnapshot.vertexCount);
            BGFX.bgfx_set_state(depthLineState & ~BGFX.BGFX_STATE_DEPTH_TEST_LEQUAL, 0);
            BGFX.bgfx_submit(overlayViewId, program, 0, BGFX.BGFX_DISCARD_ALL);
            // Cleared after its one draw; a newer outline set in the meantime is kept by the
            // identity check inside.
            target.canvas.clearDraggedLineSnapshot(draggedLineSnapshot);
          }

          // Border band buffers are rebuilt only on a canvas size change; the focus border is
          // drawn only while the view has focus.
          updateViewBorderBuffer(target, layout);
          renderViewBorder(program, target.borderVertexBuffer, overlayViewId);
          if (target.canvas.drawFocus()) {
            updateFocusBorderBuffer(target, layout);
            renderFocusBorder(program, target.focusBorderVertexBuffer, overlayViewId);
          }
        }

        // Nothing was submitted, so bgfx_frame is not called and the loop sleeps.
        if (!renderedAnyTarget) {
          Thread.sleep(20L);
          continue;
        }

        // Submits every target's commands at once.
        BGFX.bgfx_frame(false);

        long fpsNow = System.nanoTime();
        long fpsElapsed = fpsNow - fpsWindowStartNanos;
        if (fpsElapsed >= 1_000_000_000L) {
          // Counts target renders per second across all targets, so two targets each drawn 30
          // times in a second give 60.
          measuredFrameFps = fpsWindowRenderedTargets * 1_000_000_000.0 / fpsElapsed;
          fpsWindowRenderedTargets = 0;
          fpsWindowStartNanos = fpsNow;
        }
        // Once a rate exists it goes to every target's canvas; setBgfxFrameFps throttles its
        // display.
        if (measuredFrameFps > 0.0) {
          for (RenderTarget target : targets) {
            target.canvas.setBgfxFrameFps(measuredFrameFps);
          }
        }

        if (!loggedFirstFrame) {
          System.out.println("LWJGL bgfx first frame submitted.");
          loggedFirstFrame = true;
        }
      }
      // Set only on a normal exit; the relaunch below is skipped after an exception.
      loopEnded = true;
    } catch (Throwable t) {
      System.out.println("LWJGL bgfx render loop failed: " + t);
      t.printStackTrace();
    } finally {
      if (program != BGFX.BGFX_INVALID_HANDLE) {
        BGFX.bgfx_destroy_program(program);
      }
      if (haloProgram != BGFX.BGFX_INVALID_HANDLE) {
        BGFX.bgfx_destroy_program(haloProgram);
      }
      if (haloColorSampler != BGFX.BGFX_INVALID_HANDLE) {
        BGFX.bgfx_destroy_uniform(haloColorSampler);
      }
      if (haloDepthSampler != BGFX.BGFX_INVALID_HANDLE) {
        BGFX.bgfx_destroy_uniform(haloDepthSampler);
      }
      if (haloParamsUniform != BGFX.BGFX_INVALID_HANDLE) {
        BGFX.bgfx_destroy_uniform(haloParamsUniform);
      }
      if (layout != null) {
        layout.free();
      }

      for (RenderTarget target : targets) {
        destroyRenderTarget(target);
      }

      if (bgfxInitialized) {
        BGFX.bgfx_shutdown();
        System.out.println("LWJGL bgfx shutdown.");
      }

      releaseNativeSurface(initSurface);
      releaseSharedMacMetalLayer();

      renderShutdownRequested = false;
      sharedWindowStarted.set(false);
      System.out.println("LWJGL bgfx embedded canvas stopped.");
      // A canvas registered while the loop was ending was refused a launch; start it now.
      if (loopEnded) {
        for (EmbeddedBgfxCanvas canvas : registeredCanvases) {
          if (isRenderableCanvas(canvas)) {
            launchSharedCanvas(canvas);
            break;
          }
        }
      }
    }
  }

    /**
     * Runs a capture for one canvas on the event thread, blocking the render thread until the
     * paint finishes; a failure is logged instead of ending the loop.
     */
    private static void captureSceneForCanvas(Canvas canvas, int width, int height) {
        if (!(canvas instanceof EmbeddedBgfxCanvas)) {
            return;
        }
        if (!isRenderableCanvas(canvas) || width <= 0 || height <= 0) {
            return;
        }
        EmbeddedBgfxCanvas bgfxCanvas = (EmbeddedBgfxCanvas) canvas;
        Runnable capture = () -> bgfxCanvas.captureForBgfx(width, height);
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                capture.run();
            } else {
                SwingUtilities.invokeAndWait(capture);
            }
        } catch (Throwable t) {
            System.out.println("LWJGL bgfx scene capture failed: " + t);
            t.printStackTrace();
        }
    }

    /**
     * Renderable means displayable, showing and with both sides positive.
     */
    private static boolean isRenderableCanvas(Canvas canvas) {
        return canvas != null
                && canvas.isDisplayable()
                && canvas.isShowing()
                && canvas.getWidth() > 0
                && canvas.getHeight() > 0;
    }

    /**
     * Linear search by canvas identity.
     */
    private static RenderTarget findRenderTarget(List<RenderTarget> targets, EmbeddedBgfxCanvas canvas) {
        for (RenderTarget target : targets) {
            if (target.canvas == canvas) {
                return target;
            }
        }
        return null;
    }

    /**
     * Creates a bgfx frame buffer on the canvas's native handle at its device-pixel size, with the
     * two format arguments passed unchanged. On failure the surface is released and null returned.
     */
    private static RenderTarget createRenderTarget(EmbeddedBgfxCanvas canvas, NativeSurface surface, int viewId) {
        if (canvas == null || surface == null || surface.nativeWindowHandle == 0L) {
            return null;
        }
        Viewport viewport = viewportForCanvas(canvas);
        short frameBuffer = BGFX.bgfx_create_frame_buffer_from_nwh(surface.nativeWindowHandle,
                viewport.backbufferWidth,
                viewport.backbufferHeight,
                66,
                90);
        if (frameBuffer == BGFX.BGFX_INVALID_HANDLE) {
            System.out.println("LWJGL bgfx native framebuffer create failed for view "
                    + viewId + " nwh=" + surface.nativeWindowHandle
                    + " size=" + viewport.backbufferWidth + "x" + viewport.backbufferHeight);
            releaseNativeSurface(surface);
            return null;
        }
        RenderTarget target = new RenderTarget(canvas, surface, frameBuffer, viewId, viewport.backbufferWidth, viewport.backbufferHeight);
        System.out.println("LWJGL bgfx render target attached: viewId=" + viewId
                + " nwh=" + surface.nativeWindowHandle
                + " size=" + target.width + "x" + target.height
                + " canvas=" + canvas.getWidth() + "x" + canvas.getHeight());
        return target;
    }

    /**
     * Refreshes the macOS view host geometry and, when the device-pixel size changed, recreates
     * the frame buffer, marks the canvas dirty and leaves idle mode. Returns true only on a size
     * change.
     */
    private static boolean updateRenderTarget(RenderTarget target) {
        if (target == null || target.canvas == null || target.surface == null) {
            return false;
        }
        target.surface.update(target.canvas);
        Viewport viewport = viewportForCanvas(target.canvas);
        if (viewport.backbufferWidth == target.width && viewport.backbufferHeight == target.height) {
            return false;
        }
        if (target.frameBuffer != BGFX.BGFX_INVALID_HANDLE) {
            BGFX.bgfx_destroy_frame_buffer(target.frameBuffer);
            target.frameBuffer = BGFX.BGFX_INVALID_HANDLE;
        }
        target.frameBuffer = BGFX.bgfx_create_frame_buffer_from_nwh(target.surface.nativeWindowHandle,
                viewport.backbufferWidth,
                viewport.backbufferHeight,
                66,
                90);
        if (target.frameBuffer == BGFX.BGFX_INVALID_HANDLE) {
            System.out.println("LWJGL bgfx native framebuffer resize failed for view "
                    + target.viewId + " nwh=" + target.surface.nativeWindowHandle
                    + " size=" + viewport.backbufferWidth + "x" + viewport.backbufferHeight);
        }
        target.width = viewport.backbufferWidth;
        target.height = viewport.backbufferHeight;
        System.out.println("LWJGL bgfx render target resized: viewId=" + target.viewId
                + " size=" + target.width + "x" + target.height
                + " canvas=" + target.canvas.getWidth() + "x" + target.canvas.getHeight());
        target.canvas.markRenderDirty();
        target.idle = false;
        target.stableCaptureCount = 0;
        return true;
    }

    /**
     * Combines every snapshot signature, split into low and high 32-bit halves, with the canvas
     * and backbuffer sizes, background, focus state and ring radii. Null arguments contribute 0.
     */
    private static long captureSignature(RenderTarget target, SceneSnapshot sceneSnapshot,
                                         RetainedSceneSnapshot retainedSnapshot,
                                         SceneSnapshot transparentSnapshot,
                                         SceneSnapshot selectionSnapshot,
                                         OverlaySnapshot depthLineSnapshot,
                                         OverlaySnapshot lineSnapshot,
                                         OverlaySnapshot fillSnapshot,
                                         OverlaySnapshot draggedLineSnapshot,
                                         boolean textOverlayEnabled) {
        long h = 0xcbf29ce484222325L;
        h = mixHash(h, sceneSnapshot == null ? 0 : (int) sceneSnapshot.signature);
        h = mixHash(h, sceneSnapshot == null ? 0 : (int) (sceneSnapshot.signature >>> 32));
        h = mixHash(h, retainedSnapshot == null ? 0 : (int) retainedSnapshot.signature);
        h = mixHash(h, retainedSnapshot == null ? 0 : (int) (retainedSnapshot.signature >>> 32));
        h = mixHash(h, transparentSnapshot == null ? 0 : (int) transparentSnapshot.signature);
        h = mixHash(h, transparentSnapshot == null ? 0 : (int) (transparentSnapshot.signature >>> 32));
        h = mixHash(h, selectionSnapshot == null ? 0 : (int) selectionSnapshot.signature);
        h = mixHash(h, selectionSnapshot == null ? 0 : (int) (selectionSnapshot.signature >>> 32));
        h = mixHash(h, depthLineSnapshot == null ? 0 : (int) depthLineSnapshot.signature);
        h = mixHash(h, depthLineSnapshot == null ? 0 : (int) (depthLineSnapshot.signature >>> 32));
        h = mixHash(h, lineSnapshot == null ? 0 : (int) lineSnapshot.signature);
        h = mixHash(h, lineSnapshot == null ? 0 : (int) (lineSnapshot.signature >>> 32));
        h = mixHash(h, fillSnapshot == null ? 0 : (int) fillSnapshot.signature);
        h = mixHash(h, fillSnapshot == null ? 0 : (int) (fillSnapshot.signature >>> 32));
        h = mixHash(h, draggedLineSnapshot == null ? 0 : (int) draggedLineSnapshot.signature);
        h = mixHash(h, draggedLineSnapshot == null ? 0 : (int) (draggedLineSnapshot.signature >>> 32));
        h = mixHash(h, textOverlayEnabled ? 1 : 0);
        h = mixHash(h, target == null || target.canvas == null ? 0 : target.canvas.getWidth());
        h = mixHash(h, target == null || target.canvas == null ? 0 : target.canvas.getHeight());
        h = mixHash(h, target == null ? 0 : target.width);
        h = mixHash(h, target == null ? 0 : target.height);
        h = mixHash(h, target == null || target.canvas == null ? 0 : target.canvas.backgroundGradient());
        h = mixHash(h, toBgfxAbgr(ViewerCanvas.backgroundColor));
        h = mixHash(h, target == null || target.canvas == null ? 0 : (target.canvas.drawFocus() ? 1 : 0));
        h = mixHash(h, target == null || target.canvas == null ? 0 : Float.floatToIntBits(target.canvas.selectionPixelOffset()));
        h = mixHash(h, target == null || target.canvas == null ? 0 : Float.floatToIntBits(target.canvas.selectionGapPixelOffset()));
        return h;
    }

    /**
     * Any change resets the counter and keeps the target active. Four consecutive unchanged passes
     * set idle: passes 1 to 3 raise the counter to 3 and pass 4 reaches 4. The signature is stored
     * for the next comparison.
     */
    private static boolean updateIdleState(RenderTarget target, long captureSignature, boolean forcedDirty) {
        boolean changed = forcedDirty || captureSignature != target.lastCaptureSignature;
        if (changed) {
            target.stableCaptureCount = 0;
            target.idle = false;
        } else if (target.stableCaptureCount < 4) {
            target.stableCaptureCount++;
            if (target.stableCaptureCount >= 4) {
                target.idle = true;
            }
        } else {
            target.idle = true;
        }
        target.lastCaptureSignature = captureSignature;
        return changed;
    }

    /**
     * Hashes each scene object's identity and display-related state, including both halves of its
     * modification time and its local transform. Any exception gives 0.
     */
    private static long sceneVisibilitySignature(EmbeddedBgfxCanvas canvas) {
        if (canvas == null) {
            return 0L;
        }
        try {
            Scene scene = canvas.ownerScene();
            if (scene == null) {
                return 0L;
            }
            long h = 0xcbf29ce484222325L;
            int objectCount = scene.getNumObjects();
            h = mixHash(h, objectCount);
            for (int i = 0; i < objectCount; i++) {
                ObjectInfo obj = scene.getObject(i);
                h = mixHash(h, System.identityHashCode(obj));
                if (obj != null) {
                    h = mixHash(h, obj.isVisible() ? 1 : 0);
                    h = mixHash(h, obj.selected ? 1 : 0);
                    h = mixHash(h, obj.parentSelected ? 1 : 0);
                    h = mixHash(h, obj.isHiddenByParent() ? 1 : 0);
                    h = mixHash(h, obj.isChildrenHiddenWhenHidden() ? 1 : 0);
                    h = mixHash(h, obj.getExport());
                    h = mixHash(h, obj.getDisplayModeOverride());
                    h = mixHash(h, obj.getType());
                    h = mixHash(h, obj.getPhysicalMaterialId());
                    h = mixHash(h, (int) obj.getModifiedTime());
                    h = mixHash(h, (int) (obj.getModifiedTime() >>> 32));
                    h = hashMat4(h, obj.getCoords().fromLocal());
                }
            }
            return h;
        } catch (Throwable t) {
            return 0L;
        }
    }


    /**
     * Builds the camera snapshot on the event thread, blocking until done; failures and non-bgfx
     * canvases give null.
     */
    private static CameraSnapshot captureCameraSnapshotForCanvas(Canvas canvas) {
        if (!(canvas instanceof EmbeddedBgfxCanvas)) {
            return null;
        }
        EmbeddedBgfxCanvas bgfxCanvas = (EmbeddedBgfxCanvas) canvas;
        AtomicReference<CameraSnapshot> snapshot = new AtomicReference<>();
        Runnable capture = () -> snapshot.set(bgfxCanvas.cameraSnapshot());
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                capture.run();
            } else {
                SwingUtilities.invokeAndWait(capture);
            }
        } catch (Throwable t) {
            return null;
        }
        return snapshot.get();
    }

    /**
     * Rebuilds the 1-pixel view border only when the canvas size changed; the color constant is
     * passed unchanged.
     */
    private static void updateViewBorderBuffer(RenderTarget target, BGFXVertexLayout layout) {
        if (target == null || target.canvas == null || layout == null) {
            return;
        }
        int canvasWidth = Math.max(1, target.canvas.getWidth());
        int canvasHeight = Math.max(1, target.canvas.getHeight());
        if (target.borderVertexBuffer != BGFX.BGFX_INVALID_HANDLE
                && target.borderCanvasWidth == canvasWidth
                && target.borderCanvasHeight == canvasHeight) {
            return;
        }
        if (target.borderVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
            BGFX.bgfx_destroy_vertex_buffer(target.borderVertexBuffer);
            target.borderVertexBuffer = BGFX.BGFX_INVALID_HANDLE;
        }
        target.borderVertexBuffer = BGFX.bgfx_create_vertex_buffer(
                BGFX.bgfx_copy(vertexBufferBytes(borderBandVertices(-6645094,
                        canvasWidth, canvasHeight, 0.0f, 1.0f))), layout, 0);
        target.borderCanvasWidth = canvasWidth;
        target.borderCanvasHeight = canvasHeight;
    }

    /**
     * Same for the focus border: 2 pixels thick and 1 pixel in from the edge.
     */
    private static void updateFocusBorderBuffer(RenderTarget target, BGFXVertexLayout layout) {
        if (target == null || target.canvas == null || layout == null) {
            return;
        }
        int canvasWidth = Math.max(1, target.canvas.getWidth());
        int canvasHeight = Math.max(1, target.canvas.getHeight());
        if (target.focusBorderVertexBuffer != BGFX.BGFX_INVALID_HANDLE
                && target.focusBorderCanvasWidth == canvasWidth
                && target.focusBorderCanvasHeight == canvasHeight) {
            return;
        }
        if (target.focusBorderVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
            BGFX.bgfx_destroy_vertex_buffer(target.focusBorderVertexBuffer);
            target.focusBorderVertexBuffer = BGFX.BGFX_INVALID_HANDLE;
        }
        target.focusBorderVertexBuffer = BGFX.bgfx_create_vertex_buffer(
                BGFX.bgfx_copy(vertexBufferBytes(borderBandVertices(-1206940,
                        canvasWidth, canvasHeight, 1.0f, 2.0f))), layout, 0);
        target.focusBorderCanvasWidth = canvasWidth;
        target.focusBorderCanvasHeight = canvasHeight;
    }

    /**
     * Rebuilds the background quad only when the gradient mode or flat color changed; its vertices
     * are in NDC.
     */
    private static void updateBackgroundBuffer(RenderTarget target, BGFXVertexLayout layout) {
        if (target == null || target.canvas == null || layout == null) {
            return;
        }
        int mode = target.canvas.backgroundGradient();
        int flatColor = toBgfxAbgr(ViewerCanvas.backgroundColor);
        if (target.backgroundVertexBuffer != BGFX.BGFX_INVALID_HANDLE
                && target.backgroundGradientMode == mode
                && target.backgroundFlatColor == flatColor) {
            return;
        }
        if (target.backgroundVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
            BGFX.bgfx_destroy_vertex_buffer(target.backgroundVertexBuffer);
            target.backgroundVertexBuffer = BGFX.BGFX_INVALID_HANDLE;
        }
        float[] vertices = backgroundVertices(mode, flatColor);
        target.backgroundVertexBuffer = BGFX.bgfx_create_vertex_buffer(
                BGFX.bgfx_copy(vertexBufferBytes(vertices)),
                layout,
                0);
        target.backgroundVertexCount = vertices.length / 4;
        target.backgroundGradientMode = mode;
        target.backgroundFlatColor = flatColor;
    }

    /**
     * Creates or resizes the offscreen color and depth textures and their frame buffer, passing
     * the formats and flags unchanged. On any failure the partial resources are freed and the halo
     * frame buffer stays invalid, so the loop renders without it.
     */
    private static void ensureGpuHaloTarget(RenderTarget target, boolean gpuHaloAvailable) {
        if (target == null) {
            return;
        }
        if (!gpuHaloAvailable) {
            destroyGpuHaloTarget(target);
            return;
        }
        if (target.haloFrameBuffer != BGFX.BGFX_INVALID_HANDLE
                && target.haloWidth == target.width
                && target.haloHeight == target.height) {
            return;
        }
        destroyGpuHaloTarget(target);

        long samplerFlags = 330L;
        short colorTexture = BGFX.bgfx_create_texture_2d(target.width, target.height, false, 1,
                66,
                0x1000000000L | samplerFlags,
                null);
        short depthTexture = BGFX.bgfx_create_texture_2d(target.width, target.height, false, 1,
                90,
                0x1000000000L | samplerFlags,
                null);
        if (colorTexture == BGFX.BGFX_INVALID_HANDLE || depthTexture == BGFX.BGFX_INVALID_HANDLE) {
            if (colorTexture != BGFX.BGFX_INVALID_HANDLE) {
                BGFX.bgfx_destroy_texture(colorTexture);
            }
            if (depthTexture != BGFX.BGFX_INVALID_HANDLE) {
                BGFX.bgfx_destroy_texture(depthTexture);
            }
            System.out.println("LWJGL bgfx GPU halo texture create failed: viewId=" + target.viewId
                    + " size=" + target.width + "x" + target.height);
            return;
        }

        // The last argument makes bgfx destroy both textures together with the frame buffer.
        short frameBuffer = BGFX.bgfx_create_frame_buffer_from_handles(new short[]{colorTexture, depthTexture}, true);
        if (frameBuffer == BGFX.BGFX_INVALID_HANDLE) {
            BGFX.bgfx_destroy_texture(colorTexture);
            BGFX.bgfx_destroy_texture(depthTexture);
            System.out.println("LWJGL bgfx GPU halo framebuffer create failed: viewId=" + target.viewId
                    + " size=" + target.width + "x" + target.height);
            return;
        }

        target.haloFrameBuffer = frameBuffer;
        target.haloColorTexture = BGFX.bgfx_get_texture(frameBuffer, 0);
        target.haloDepthTexture = BGFX.bgfx_get_texture(frameBuffer, 1);
        target.haloWidth = target.width;
        target.haloHeight = target.height;
    }

    /**
     * Destroying the frame buffer releases its textures, so only their handles are cleared here.
     */
    private static void destroyGpuHaloTarget(RenderTarget target) {
        if (target == null || target.haloFrameBuffer == BGFX.BGFX_INVALID_HANDLE) {
            return;
        }
        BGFX.bgfx_destroy_frame_buffer(target.haloFrameBuffer);
        target.haloFrameBuffer = BGFX.BGFX_INVALID_HANDLE;
        target.haloColorTexture = BGFX.BGFX_INVALID_HANDLE;
        target.haloDepthTexture = BGFX.BGFX_INVALID_HANDLE;
        target.haloWidth = 0;
        target.haloHeight = 0;
    }

    /**
     * Draws the full-screen background quad through the halo program, which samples the offscreen
     * color and depth. The first two parameters are the inverse texel size, e.g. 1/800 and 1/600
     * for an 800 by 600 target.
     */
    private static void renderGpuHaloComposite(short haloProgram, short colorSampler, short depthSampler,
                                               short paramsUniform,
                                               RenderTarget target, long state, int viewId) {
        if (haloProgram == BGFX.BGFX_INVALID_HANDLE
                || colorSampler == BGFX.BGFX_INVALID_HANDLE
                || depthSampler == BGFX.BGFX_INVALID_HANDLE
                || paramsUniform == BGFX.BGFX_INVALID_HANDLE
                || target == null
                || target.backgroundVertexBuffer == BGFX.BGFX_INVALID_HANDLE
                || target.haloColorTexture == BGFX.BGFX_INVALID_HANDLE
                || target.haloDepthTexture == BGFX.BGFX_INVALID_HANDLE) {
            return;
        }
        float[] identity = new float[16];
        identity(identity);
        float invWidth = 1.0f / Math.max(1, target.width);
        float invHeight = 1.0f / Math.max(1, target.height);
        float[] params = new float[]{
                invWidth,
                invHeight,
                8.0f,
                0.055f
        };
        int samplerFlags = 330;
        BGFX.bgfx_set_view_transform(viewId, identity, identity);
        BGFX.bgfx_set_transform(identity);
        BGFX.bgfx_set_uniform(paramsUniform, params, 1);
        BGFX.bgfx_set_texture(0, colorSampler, target.haloColorTexture, samplerFlags);
        BGFX.bgfx_set_texture(1, depthSampler, target.haloDepthTexture, samplerFlags);
        BGFX.bgfx_set_vertex_buffer(0, target.backgroundVertexBuffer, 0, target.backgroundVertexCount);
        BGFX.bgfx_set_state(state, 0);
        BGFX.bgfx_submit(viewId, haloProgram, 0, BGFX.BGFX_DISCARD_ALL);
    }

    /**
     * Uploads a scene snapshot in chunks, trying smaller chunk sizes until an attempt uploads
     * anything or reports complete.
     */
    private static SceneVertexBuffers createSceneVertexBuffers(SceneSnapshot snapshot, int canvasWidth, int canvasHeight, BGFXVertexLayout layout, ProjectionDepthRange depthRange) {
        if (snapshot == null || snapshot.vertices == null || snapshot.vertices.length < 12 || layout == null) {
            return SceneVertexBuffers.empty();
        }
        // Retry with smaller chunk sizes until one attempt yields usable buffers
        int[] chunkSizes = {240_000, Math.max(120_000, 120_000), 60_000, 30_000, 12_000};
        // An attempt that uploads at least one chunk is accepted even if incomplete; an attempt
        // that uploads nothing moves on to the next size.
        for (int i = 0; i < chunkSizes.length; ++i) {
            SceneVertexBuffers buffers = createSceneVertexBuffers(snapshot, canvasWidth, canvasHeight, layout, depthRange, chunkSizes[i], i > 0);
            if (buffers.vertexCount > 0 || buffers.complete) {
                return buffers;
            }
        }
        return SceneVertexBuffers.empty();
    }

	/**
	 * Splits the snapshot into chunks of at most requestedChunkVertices, rounded down to a
	 * multiple of 3 so no triangle spans two buffers. 500,000 vertices at 240,000 give chunks of
	 * 240,000, 240,000 and 20,000.
	 */
	private static SceneVertexBuffers createSceneVertexBuffers(
			SceneSnapshot snapshot,
			int canvasWidth,
			int canvasHeight,
			BGFXVertexLayout layout,
			ProjectionDepthRange depthRange,
			int requestedChunkVertices,
			boolean retry) {
		int totalVertices = snapshot.vertexCount;
		int maxChunkVertices = Math.max(3, requestedChunkVertices);
		maxChunkVertices -= maxChunkVertices % 3;
		if (maxChunkVertices <= 0) {
			maxChunkVertices = 3;
		}
		int maxChunks = (totalVertices + maxChunkVertices - 1) / maxChunkVertices;
		short[] buffers = new short[maxChunks];
		int[] counts = new int[maxChunks];
		Arrays.fill(buffers, (short) -1);
		int chunkCount = 0;

		try {
			for (int firstVertex = 0; firstVertex < totalVertices; firstVertex += maxChunkVertices) {
				int vertexCount = Math.min(maxChunkVertices, totalVertices - firstVertex);
				// GPU projection uploads raw view-space vertices; otherwise each chunk is
				// projected to NDC on the CPU.
				ByteBuffer chunkBytes = USE_GPU_SCENE_PROJECTION
						? rawSceneVertexChunkBytes(snapshot, firstVertex, vertexCount)
						: projectedSceneVertexChunkBytes(snapshot, firstVertex, vertexCount, canvasWidth, canvasHeight, depthRange);
				short buffer = BGFX.bgfx_create_vertex_buffer(BGFX.bgfx_copy(chunkBytes), layout, 0);
				// A failed chunk ends the attempt: earlier chunks are kept as an incomplete
				// result, or the result is empty when there are none.
				if (buffer == -1) {
					System.out.println("LWJGL bgfx scene vertex buffer chunk create failed: vertices="
							+ vertexCount + " firstVertex=" + firstVertex
							+ (retry ? " retryChunk=" + maxChunkVertices : ""));
					if (chunkCount > 0) {
						return compactSceneVertexBuffers(buffers, counts, chunkCount, false);
					}
					destroyVertexBuffers(buffers);
					return SceneVertexBuffers.empty();
				}
				buffers[chunkCount] = buffer;
				counts[chunkCount] = vertexCount;
				chunkCount++;
			}
		} catch (OutOfMemoryError err) {
			System.out.println("LWJGL bgfx scene vertex buffer upload ran out of memory: triangles="
					+ snapshot.triangleCount + " chunk=" + maxChunkVertices);
			if (chunkCount > 0) {
				return compactSceneVertexBuffers(buffers, counts, chunkCount, false);
			}
			destroyVertexBuffers(buffers);
			return SceneVertexBuffers.empty();
		} catch (Throwable t) {
			System.out.println("LWJGL bgfx scene vertex buffer upload failed: chunk=" + maxChunkVertices + " " + t);
			if (chunkCount > 0) {
				return compactSceneVertexBuffers(buffers, counts, chunkCount, false);
			}
			destroyVertexBuffers(buffers);
			return SceneVertexBuffers.empty();
		}

		// Every chunk made it, so no compaction is needed.
		if (chunkCount == buffers.length) {
			return new SceneVertexBuffers(buffers, counts, totalVertices, true);
		}
		return compactSceneVertexBuffers(buffers, counts, chunkCount, true);
	}

	/**
	 * Trims the arrays to the chunks actually uploaded and sums their counts.
	 */
	private static SceneVertexBuffers compactSceneVertexBuffers(short[] buffers, int[] counts, int chunkCount, boolean complete) {
		short[] compactBuffers = new short[chunkCount];
		int[] compactCounts = new int[chunkCount];
		System.arraycopy(buffers, 0, compactBuffers, 0, chunkCount);
		System.arraycopy(counts, 0, compactCounts, 0, chunkCount);
		int uploadedVertices = 0;
		for (int i = 0; i < chunkCount; i++) {
			uploadedVertices += compactCounts[i];
		}
		return new SceneVertexBuffers(compactBuffers, compactCounts, uploadedVertices, complete);
	}

	/**
	 * Writes x, y, z as floats and the color slot's raw int bits into the shared scratch buffer,
	 * ready for bgfx_copy.
	 */
	private static ByteBuffer rawSceneVertexChunkBytes(SceneSnapshot snapshot, int firstVertex, int vertexCount) {
		ByteBuffer out = reusableVertexUploadBuffer(vertexCount * 4 * 4);
		float[] in = snapshot.vertices;
		int inOffset = firstVertex * 4;
		for (int vertex = 0; vertex < vertexCount; vertex++) {
			int src = inOffset + vertex * 4;
			out.putFloat(in[src]);
			out.putFloat(in[src + 1]);
			out.putFloat(in[src + 2]);
			out.putInt(Float.floatToRawIntBits(in[src + 3]));
		}
		out.flip();
		return out;
	}

	/**
	 * Projects view-space vertices to NDC: perspective divides x and y by |z|, at least 0.0001,
	 * then scales by 2 * scale / size with x flipped, and depth maps the range to 0.4..0.6 around
	 * its center. E.g. x 1, z 5, scale 100 and width 800 give -2 * 0.2 * 100 / 800 = -0.05.
	 */
	private static ByteBuffer projectedSceneVertexChunkBytes(
			SceneSnapshot snapshot,
			int firstVertex,
			int vertexCount,
			int canvasWidth,
			int canvasHeight,
			ProjectionDepthRange depthRange) {
		ByteBuffer out = reusableVertexUploadBuffer(vertexCount * 4 * 4);
		float[] in = snapshot.vertices;
		float width = Math.max(1f, canvasWidth);
		float height = Math.max(1f, canvasHeight);
		float scale = Math.max(0.0001f, snapshot.scale);
		// Without an explicit range the snapshot's own bounds are used.
		ProjectionDepthRange range = depthRange == null ? projectionDepthRange(snapshot, null) : depthRange;
		float rangeZ = Math.max(0.0001f, range.maxZ - range.minZ);
		float centerZ = 0.5f * (range.minZ + range.maxZ);
		int inOffset = firstVertex * 4;

		for (int vertex = 0; vertex < vertexCount; vertex++) {
			int src = inOffset + vertex * 4;
			float x = in[src];
			float y = in[src + 1];
			float z = in[src + 2];

			if (snapshot.perspective) {
				float depth = Math.max(0.0001f, Math.abs(z));
				x /= depth;
				y /= depth;
			}

			out.putFloat(-2f * x * scale / width);
			out.putFloat(2f * y * scale / height);
			out.putFloat(0.5f + ((z - centerZ) / rangeZ) * 0.2f);
			out.putInt(Float.floatToRawIntBits(in[src + 3]));
		}
		out.flip();
		return out;
	}

	private static float[] projectSceneVertexChunk(
			SceneSnapshot snapshot,
			int firstVertex,
			int vertexCount,
			int canvasWidth,
			int canvasHeight,
			ProjectionDepthRange depthRange) {
		float[] in = snapshot.vertices;
		float[] out = new float[vertexCount * 4];
		float width = Math.max(1f, canvasWidth);
		float height = Math.max(1f, canvasHeight);
		float scale = Math.max(0.0001f, snapshot.scale);
		ProjectionDepthRange range = depthRange == null ? projectionDepthRange(snapshot, null) : depthRange;
		float rangeZ = Math.max(0.0001f, range.maxZ - range.minZ);
		float centerZ = 0.5f * (range.minZ + range.maxZ);
		int inOffset = firstVertex * 4;

		for (int vertex = 0; vertex < vertexCount; vertex++) {
			int src = inOffset + vertex * 4;
			int dst = vertex * 4;
			float x = in[src];
			float y = in[src + 1];
			float z = in[src + 2];

			if (snapshot.perspective) {
				float depth = Math.max(0.0001f, Math.abs(z));
				x /= depth;
				y /= depth;
			}

			out[dst] = -2f * x * scale / width;
			out[dst + 1] = 2f * y * scale / height;
			out[dst + 2] = 0.5f + ((z - centerZ) / rangeZ) * 0.2f;
			out[dst + 3] = in[src + 3];
		}

		return out;
	}

	/**
	 * Returns this target's buffer for a geometry, creating and caching it on first use; a failure
	 * returns -1 and is not cached, so the next frame tries again.
	 */
	private static short retainedVertexBuffer(
			RenderTarget target,
			RetainedMeshGeometry geometry,
			BGFXVertexLayout layout) {
		if (target == null || geometry == null || geometry.vertices == null || geometry.vertexCount <= 0 || layout == null) {
			return -1;
		}
		Short cached = target.retainedVertexBuffers.get(geometry);
		if (cached != null && cached.shortValue() != -1) {
			return cached;
		}
		short buffer = BGFX.bgfx_create_vertex_buffer(BGFX.bgfx_copy(vertexBufferBytes(geometry.vertices)), layout, 0);
		if (buffer == -1) {
			System.out.println("LWJGL bgfx retained mesh vertex buffer create failed: vertices="
					+ geometry.vertexCount);
			return -1;
		}
		target.retainedVertexBuffers.put(geometry, buffer);
		return buffer;
	}

	/**
	 * Frees the buffers whose geometry no draw in the given snapshot uses, removing them through
	 * the iterator.
	 */
	private static void sweepRetainedVertexBuffers(RenderTarget target, RetainedSceneSnapshot snapshot) {
		if (target == null || target.retainedVertexBuffers.isEmpty()) {
			return;
		}
		Iterator<Map.Entry<RetainedMeshGeometry, Short>> iterator = target.retainedVertexBuffers.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<RetainedMeshGeometry, Short> entry = iterator.next();
			if (snapshot != null && snapshot.uses(entry.getKey())) {
				continue;
			}
			short buffer = entry.getValue() == null ? (short) -1 : entry.getValue().shortValue();
			if (buffer != -1) {
				BGFX.bgfx_destroy_vertex_buffer(buffer);
			}
			iterator.remove();
		}
	}

	/**
	 * Frees every cached retained buffer of the target and clears the map.
	 */
	private static void destroyRetainedVertexBuffers(RenderTarget target) {
		if (target == null || target.retainedVertexBuffers.isEmpty()) {
			return;
		}
		for (Short buffer : target.retainedVertexBuffers.values()) {
			if (buffer != null && buffer.shortValue() != -1) {
				BGFX.bgfx_destroy_vertex_buffer(buffer);
			}
		}
		target.retainedVertexBuffers.clear();
	}

	/**
	 * Frees every valid handle in the array, skipping -1 entries.
	 */
	private static void destroyVertexBuffers(short[] buffers) {
		if (buffers == null) {
			return;
		}
		for (short buffer : buffers) {
			if (buffer != -1) {
				BGFX.bgfx_destroy_vertex_buffer(buffer);
			}
		}
	}

	/**
	 * Logs a failed or partial scene upload, at most once per 5 seconds for the same snapshot.
	 */
	private static void logSceneUploadFailure(RenderTarget target, SceneSnapshot snapshot, SceneVertexBuffers buffers) {
		if (target == null || snapshot == null) {
			return;
		}
		long now = System.currentTimeMillis();
		if (target.lastSceneUploadFailureSignature == snapshot.signature
				&& now - target.lastSceneUploadFailureLogTime < 5000L) {
			return;
		}
		target.lastSceneUploadFailureSignature = snapshot.signature;
		target.lastSceneUploadFailureLogTime = now;
		System.out.println("LWJGL bgfx scene upload failed: viewId=" + target.viewId
				+ " triangles=" + snapshot.triangleCount
				+ " vertices=" + snapshot.vertexCount
				+ " uploadedVertices=" + (buffers == null ? 0 : buffers.vertexCount)
				+ " complete=" + (buffers != null && buffers.complete)
				+ " canvas=" + target.canvas.getWidth() + "x" + target.canvas.getHeight());
	}

	/**
	 * Frees every GPU resource the target owns, resets its arrays to empty and then releases its
	 * native surface.
	 */
	private static void destroyRenderTarget(RenderTarget target) {
		if (target == null) {
			return;
		}
		destroyVertexBuffers(target.sceneVertexBuffers);
		target.sceneVertexBuffers = new short[0];
		target.sceneVertexCounts = new int[0];
		destroyRetainedVertexBuffers(target);
		destroyVertexBuffers(target.transparentVertexBuffers);
		target.transparentVertexBuffers = new short[0];
		target.transparentVertexCounts = new int[0];
		destroyGpuHaloTarget(target);
		if (target.selectionVertexBuffer != -1) {
			BGFX.bgfx_destroy_vertex_buffer(target.selectionVertexBuffer);
			target.selectionVertexBuffer = -1;
		}
		target.selectionVertexCount = 0;
		if (target.selectionGapVertexBuffer != -1) {
			BGFX.bgfx_destroy_vertex_buffer(target.selectionGapVertexBuffer);
			target.selectionGapVertexBuffer = -1;
		}
		if (target.haloVertexBuffer != -1) {
			BGFX.bgfx_destroy_vertex_buffer(target.haloVertexBuffer);
			target.haloVertexBuffer = -1;
		}
		target.haloVertexCount = 0;
		if (target.lineVertexBuffer != -1) {
			BGFX.bgfx_destroy_vertex_buffer(target.lineVertexBuffer);
			target.lineVertexBuffer = -1;
		}
		if (target.depthLineVertexBuffer != -1) {
			BGFX.bgfx_destroy_vertex_buffer(target.depthLineVertexBuffer);
			target.depthLineVertexBuffer = -1;
		}
		if (target.fillVertexBuffer != -1) {
			BGFX.bgfx_destroy_vertex_buffer(target.fillVertexBuffer);
			target.fillVertexBuffer = -1;
		}
		if (target.draggedLineVertexBuffer != -1) {
			BGFX.bgfx_destroy_vertex_buffer(target.draggedLineVertexBuffer);
			target.draggedLineVertexBuffer = -1;
		}
		if (target.borderVertexBuffer != -1) {
			BGFX.bgfx_destroy_vertex_buffer(target.borderVertexBuffer);
			target.borderVertexBuffer = -1;
		}
		if (target.focusBorderVertexBuffer != -1) {
			BGFX.bgfx_destroy_vertex_buffer(target.focusBorderVertexBuffer);
			target.focusBorderVertexBuffer = -1;
		}
		if (target.backgroundVertexBuffer != -1) {
			BGFX.bgfx_destroy_vertex_buffer(target.backgroundVertexBuffer);
			target.backgroundVertexBuffer = -1;
		}
		if (target.frameBuffer != -1) {
			BGFX.bgfx_destroy_frame_buffer(target.frameBuffer);
			target.frameBuffer = -1;
		}
		releaseNativeSurface(target.surface);
		System.out.println("LWJGL bgfx render target detached: viewId=" + target.viewId);
	}

	/**
	 * Off macOS, sizes are the canvas's logical size. On macOS they are multiplied by the
	 * display's default transform scale, so a 400 by 300 canvas at scale 2 gets an 800 by 600
	 * backbuffer. A lookup failure falls back to the logical size.
	 */
	private static Viewport viewportForCanvas(Canvas canvas) {
		int canvasWidth = Math.max(1, canvas.getWidth());
		int canvasHeight = Math.max(1, canvas.getHeight());
		if (!isMac()) {
			return new Viewport(0, 0, canvasWidth, canvasHeight, canvasWidth, canvasHeight);
		}

		try {
			double scaleX = 1.0;
			double scaleY = 1.0;
			if (canvas.getGraphicsConfiguration() != null) {
				AffineTransform transform = canvas.getGraphicsConfiguration().getDefaultTransform();
				scaleX = transform.getScaleX();
				scaleY = transform.getScaleY();
			}
			if (scaleX <= 0D) {
				scaleX = 1D;
			}
			if (scaleY <= 0D) {
				// A non-positive vertical scale takes the horizontal one.
				scaleY = scaleX;
			}

			int scaledWidth = scaledInt(canvasWidth, scaleX);
			int scaledHeight = scaledInt(canvasHeight, scaleY);
			return new Viewport(0, 0, scaledWidth, scaledHeight, scaledWidth, scaledHeight);
		} catch (Throwable t) {
			System.out.println("LWJGL bgfx viewport lookup failed: " + t);
			return new Viewport(0, 0, canvasWidth, canvasHeight, canvasWidth, canvasHeight);
		}
	}

	/**
	 * Rounds to the nearest pixel, with a minimum of 1.
	 */
	private static int scaledInt(int value, double scale) {
		return Math.max(1, (int) Math.round(value * scale));
	}

	private static int scaledCoordinate(int value, double scale) {
		return Math.max(0, (int) Math.round(value * scale));
	}

	/**
	 * Polls every 25 ms for a usable native handle, for up to 1.8 s on macOS and 5 s elsewhere,
	 * stopping early on shutdown or interrupt. Returns null when none appears.
	 */
	private static NativeSurface waitForNativeSurface(Canvas canvas) {
		long deadline = System.currentTimeMillis() + (isMac() ? 1800L : 5000L);
		while (System.currentTimeMillis() < deadline && canvas != null && !renderShutdownRequested) {
			if (isRenderableCanvas(canvas)) {
				NativeSurface surface = getNativeSurfaceOnAppropriateThread(canvas);
				if (surface != null && surface.nativeWindowHandle != 0L) {
					return surface;
				}
			}
			try {
				Thread.sleep(25L);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return null;
	}

	/**
	 * On macOS the init surface is a hidden native view host; other systems use the normal surface
	 * lookup.
	 */
	private static NativeSurface waitForInitNativeSurface(Canvas canvas) {
		if (!isMac()) {
			return waitForNativeSurface(canvas);
		}

		long deadline = System.currentTimeMillis() + 1800L;
		while (System.currentTimeMillis() < deadline && canvas != null && !renderShutdownRequested) {
			if (isRenderableCanvas(canvas)) {
				NativeSurface surface = getMacHiddenNativeViewSurface(canvas);
				if (surface != null && surface.nativeWindowHandle != 0L) {
					return surface;
				}
			}
			try {
				Thread.sleep(25L);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return null;
	}

	/**
	 * On macOS the lookup runs on the calling thread; elsewhere it runs on the event thread,
	 * blocking until done.
	 */
	private static NativeSurface getNativeSurfaceOnAppropriateThread(Canvas canvas) {
		if (isMac()) {
			return getNativeSurface(canvas);
		}

		if (SwingUtilities.isEventDispatchThread()) {
			return getNativeSurface(canvas);
		}

		AtomicReference<NativeSurface> surface = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> surface.set(getNativeSurface(canvas)));
		} catch (Throwable t) {
			System.out.println("LWJGL bgfx EDT native surface lookup failed: " + t);
			t.printStackTrace();
		}
		return surface.get();
	}

	/**
	 * On macOS only native view hosts are tried, with a separate path for native-image builds;
	 * other systems go through JAWT with a fixed version.
	 */
	private static NativeSurface getNativeSurface(Canvas canvas) {
		if (isMac()) {
			if (BrineTro.isNativeImage()) {
				NativeSurface nativeViewSurface = getMacNativeImageNativeViewSurface(canvas);
				if (nativeViewSurface != null && nativeViewSurface.nativeWindowHandle != 0L) {
					return nativeViewSurface;
				}
				return null;
			}
			NativeSurface nativeViewSurface = getMacNativeViewSurface(canvas);
			if (nativeViewSurface != null && nativeViewSurface.nativeWindowHandle != 0L) {
				return nativeViewSurface;
			}
			return null;
		}

		return getNativeSurface(canvas, 589824);
	}

	/**
	 * Tries each listed JAWT version in turn and returns the first surface that has a handle.
	 */
	private static NativeSurface getMacNativeViewSurface(Canvas canvas) {
		if (BrineTro.isNativeImage()) {
			return getMacNativeImageNativeViewSurface(canvas);
		}

		// Surface versions, tried in order until one yields a window handle.
		int versions[] = new int[] {
				-2147418108,
				-2147418105,
				-2146893824
		};

		for (int i = 0; i < versions.length; i++) {
			NativeSurface surface = getMacNativeViewSurface(canvas, versions[i]);
			if (surface != null && surface.nativeWindowHandle != 0L) {
				return surface;
			}
		}

		return null;
	}

	/**
	 * Hidden counterpart of getMacNativeViewSurface, used only to create the bgfx context.
	 */
	private static NativeSurface getMacHiddenNativeViewSurface(Canvas canvas) {
		if (BrineTro.isNativeImage()) {
			return getMacNativeImageHiddenNativeViewSurface();
		}

		// Surface versions, tried in order until one yields a window handle.
		int versions[] = new int[] {
				-2147418108,
				-2147418105,
				-2146893824
		};

		for (int i = 0; i < versions.length; i++) {
			NativeSurface surface = getMacHiddenNativeViewSurface(canvas, versions[i]);
			if (surface != null && surface.nativeWindowHandle != 0L) {
				return surface;
			}
		}

		return null;
	}

	/**
	 * In a native-image build the hidden host is created without a JAWT parent.
	 */
	private static NativeSurface getMacNativeImageHiddenNativeViewSurface() {
		try {
			MacNativeGpuViewHost host = MacNativeGpuViewHost.createHidden(0L);
			if (host == null || host.layerHandle() == 0L) {
				String loadFailure = MacNativeGpuViewHost.loadFailure();
				logNativeSurfaceFailure("native-image hidden native mac view host unavailable"
						+ (loadFailure == null ? "" : ": " + loadFailure));
				return null;
			}
			return new NativeSurface(host.layerHandle(), 0L, host);
		} catch (Throwable t) {
			System.out.println("LWJGL bgfx native-image hidden native mac view surface lookup failed: " + t);
			t.printStackTrace();
			return null;
		}
	}

    /**
     * Native-image host attached to the canvas without JAWT.
     */
    private static NativeSurface getMacNativeImageNativeViewSurface(Canvas canvas) {
        try {
            MacNativeGpuViewHost host = MacNativeGpuViewHost.create(0L, canvas);
            if (host == null || host.layerHandle() == 0L) {
                String message = MacNativeGpuViewHost.loadFailure();
                logNativeSurfaceFailure("native-image native mac view host unavailable"
                        + (message == null ? "" : ": " + message));
                return null;
            }
            return new NativeSurface(host.layerHandle(), 0L, host);
        } catch (Throwable throwable) {
            System.out.println("LWJGL bgfx native-image native mac view surface lookup failed: " + throwable);
            throwable.printStackTrace();
            return null;
        }
    }

    /**
     * Locks the canvas's drawing surface through JAWT to read its platform info, then creates a
     * hidden native view host from it. The JAWT objects are unlocked and freed in finally, so only
     * the host outlives the call.
     */
    private static NativeSurface getMacHiddenNativeViewSurface(Canvas canvas, int version) {
        JAWT awt = JAWT.calloc();
        JAWTDrawingSurface drawingSurface = null;
        JAWTDrawingSurfaceInfo drawingSurfaceInfo = null;
        boolean locked = false;
        try {
            awt.version(version);
            if (!JAWTFunctions.JAWT_GetAWT(awt)) {
                logNativeSurfaceFailure("JAWT_GetAWT returned false for hidden native mac view version " + version);
                return null;
            }
            drawingSurface = JAWTFunctions.JAWT_GetDrawingSurface(canvas, awt.GetDrawingSurface());
            if (drawingSurface == null) {
                logNativeSurfaceFailure("JAWT_GetDrawingSurface returned null for hidden native mac view version " + version);
                return null;
            }
            int lockStatus = JAWTFunctions.JAWT_DrawingSurface_Lock(drawingSurface, drawingSurface.Lock());
            if ((lockStatus & JAWTFunctions.JAWT_LOCK_ERROR) != 0) {
                logNativeSurfaceFailure("JAWT_DrawingSurface_Lock failed for hidden native mac view version "
                        + version + " lock=" + lockStatus);
                return null;
            }
            locked = true;

            drawingSurfaceInfo = JAWTFunctions.JAWT_DrawingSurface_GetDrawingSurfaceInfo(
                    drawingSurface, drawingSurface.GetDrawingSurfaceInfo());
            if (drawingSurfaceInfo == null || drawingSurfaceInfo.platformInfo() == 0L) {
                logNativeSurfaceFailure("JAWT surface info missing for hidden native mac view version " + version);
                return null;
            }

            MacNativeGpuViewHost host = MacNativeGpuViewHost.createHidden(drawingSurfaceInfo.platformInfo());
            if (host == null || host.layerHandle() == 0L) {
                String message = MacNativeGpuViewHost.loadFailure();
                logNativeSurfaceFailure("hidden native mac view host unavailable" + (message == null ? "" : ": " + message));
                return null;
            }
            return new NativeSurface(host.layerHandle(), 0L, host);
        } catch (Throwable throwable) {
            System.out.println("LWJGL bgfx hidden native mac view surface lookup failed: " + throwable);
            throwable.printStackTrace();
            return null;
        } finally {
            if (drawingSurfaceInfo != null) {
                JAWTFunctions.JAWT_DrawingSurface_FreeDrawingSurfaceInfo(
                        drawingSurfaceInfo, drawingSurface.FreeDrawingSurfaceInfo());
            }
            if (drawingSurface != null && awt != null) {
                if (locked) {
                    JAWTFunctions.JAWT_DrawingSurface_Unlock(drawingSurface, drawingSurface.Unlock());
                }
                JAWTFunctions.JAWT_FreeDrawingSurface(drawingSurface, awt.FreeDrawingSurface());
            }
            if (awt != null) {
                awt.free();
            }
        }
    }

    /**
     * Same JAWT steps, creating a visible native view host for the canvas; the host's layer handle
     * becomes the bgfx window handle.
     */
    private static NativeSurface getMacNativeViewSurface(Canvas canvas, int version) {
        JAWT awt = JAWT.calloc();
        JAWTDrawingSurface drawingSurface = null;
        JAWTDrawingSurfaceInfo drawingSurfaceInfo = null;
        boolean locked = false;
        try {
            awt.version(version);
            if (!JAWTFunctions.JAWT_GetAWT(awt)) {
                logNativeSurfaceFailure("JAWT_GetAWT returned false for native mac view version " + version);
                return null;
            }
            drawingSurface = JAWTFunctions.JAWT_GetDrawingSurface(canvas, awt.GetDrawingSurface());
            if (drawingSurface == null) {
                logNativeSurfaceFailure("JAWT_GetDrawingSurface returned null for native mac view version " + version);
                return null;
            }
            int lockStatus = JAWTFunctions.JAWT_DrawingSurface_Lock(drawingSurface, drawingSurface.Lock());
            if ((lockStatus & JAWTFunctions.JAWT_LOCK_ERROR) != 0) {
                logNativeSurfaceFailure("JAWT_DrawingSurface_Lock failed for native mac view version "
                        + version + " lock=" + lockStatus);
                return null;
            }
            locked = true;

            drawingSurfaceInfo = JAWTFunctions.JAWT_DrawingSurface_GetDrawingSurfaceInfo(
                    drawingSurface, drawingSurface.GetDrawingSurfaceInfo());
            if (drawingSurfaceInfo == null || drawingSurfaceInfo.platformInfo() == 0L) {
                logNativeSurfaceFailure("JAWT surface info missing for native mac view version " + version);
                return null;
            }

            MacNativeGpuViewHost viewHost = MacNativeGpuViewHost.create(drawingSurfaceInfo.platformInfo(), canvas);
            if (viewHost == null || viewHost.layerHandle() == 0L) {
                String message = MacNativeGpuViewHost.loadFailure();
                logNativeSurfaceFailure("native mac view host unavailable"
                        + (message == null ? "" : ": " + message));
                return null;
            }
            return new NativeSurface(viewHost.layerHandle(), 0L, viewHost);
        } catch (Throwable throwable) {
            System.out.println("LWJGL bgfx native mac view surface lookup failed: " + throwable);
            throwable.printStackTrace();
            return null;
        } finally {
            if (drawingSurfaceInfo != null) {
                JAWTFunctions.JAWT_DrawingSurface_FreeDrawingSurfaceInfo(
                        drawingSurfaceInfo, drawingSurface.FreeDrawingSurfaceInfo());
            }
            if (drawingSurface != null && awt != null) {
                if (locked) {
                    JAWTFunctions.JAWT_DrawingSurface_Unlock(drawingSurface, drawingSurface.Unlock());
                }
                JAWTFunctions.JAWT_FreeDrawingSurface(drawingSurface, awt.FreeDrawingSurface());
            }
            if (awt != null) {
                awt.free();
            }
        }
    }

    /**
     * JAWT lookup for every system. It returns the HWND on Windows and the drawable and display on
     * Linux; on macOS it returns a Cocoa view or a new CAMetalLayer and keeps the JAWT objects
     * alive inside the returned surface.
     */
    private static NativeSurface getNativeSurface(Canvas canvas, int version) {
        JAWT awt = JAWT.calloc();
        JAWTDrawingSurface drawingSurface = null;
        JAWTDrawingSurfaceInfo drawingSurfaceInfo = null;
        boolean locked = false;
        try {
            awt.version(version);
            if (!JAWTFunctions.JAWT_GetAWT(awt)) {
                logNativeSurfaceFailure("JAWT_GetAWT returned false for version " + version);
                return null;
            }

            drawingSurface = JAWTFunctions.JAWT_GetDrawingSurface(canvas, awt.GetDrawingSurface());
            if (drawingSurface == null) {
                logNativeSurfaceFailure("JAWT_GetDrawingSurface returned null for version " + version);
                return null;
            }

            int lockStatus = JAWTFunctions.JAWT_DrawingSurface_Lock(drawingSurface, drawingSurface.Lock());
            if ((lockStatus & JAWTFunctions.JAWT_LOCK_ERROR) != 0) {
                logNativeSurfaceFailure("JAWT_DrawingSurface_Lock failed for version " + version + " lock=" + lockStatus);
                return null;
            }
            locked = true;

            drawingSurfaceInfo = JAWTFunctions.JAWT_DrawingSurface_GetDrawingSurfaceInfo(
                    drawingSurface,
                    drawingSurface.GetDrawingSurfaceInfo());
            if (drawingSurfaceInfo == null || drawingSurfaceInfo.platformInfo() == 0L) {
                logNativeSurfaceFailure("JAWT surface info missing for version " + version
                        + " surfaceInfo=" + drawingSurfaceInfo
                        + " platformInfo=" + (drawingSurfaceInfo == null ? 0L : drawingSurfaceInfo.platformInfo()));
                return null;
            }

            // The layout of the platform info depends on the system, so it is read through the
            // matching JAWT structure below.
            long platformInfo = drawingSurfaceInfo.platformInfo();
            if (isMac()) {
                if (!isMacCalayerJAWTVersion(version)) {
                    // Without the CALAYER flag the platform info starts with the Cocoa view reference.
                    long nsView = macCocoaViewRef(platformInfo);
                    if (nsView != 0L) {
                        logMacNativeSurface(jawtVersionName(version), platformInfo, nsView, canvas);
                        // Ownership of the JAWT objects moves to the surface; nulling the locals
                        // stops finally from freeing them, and releaseNativeSurface frees them
                        // later.
                        NativeSurface surface = new NativeSurface(nsView, 0L, awt, drawingSurface, drawingSurfaceInfo, locked);
                        awt = null;
                        drawingSurface = null;
                        drawingSurfaceInfo = null;
                        locked = false;
                        return surface;
                    }
                    logNativeSurfaceFailure("macOS Cocoa view lookup returned 0"
                            + " for platformInfo=" + platformInfo + " version=" + version);
                    return null;
                }
                long layer = createMacEmbeddedMetalLayer(platformInfo, canvas, version);
                if (layer == 0L) {
                    logNativeSurfaceFailure("CAMetalLayer setup returned 0"
                            + " for platformInfo=" + platformInfo + " version=" + version);
                    return null;
                }
                NativeSurface surface = new NativeSurface(layer, 0L, awt, drawingSurface, drawingSurfaceInfo, locked);
                awt = null;
                drawingSurface = null;
                drawingSurfaceInfo = null;
                locked = false;
                return surface;
            }
            // On Windows and Linux the JAWT objects are freed in finally; only the handles are
            // kept.
            if (isWindows()) {
                JAWTWin32DrawingSurfaceInfo win32 = JAWTWin32DrawingSurfaceInfo.create(platformInfo);
                return new NativeSurface(win32.hwnd(), 0L);
            }
            if (isLinux()) {
                JAWTX11DrawingSurfaceInfo x11 = JAWTX11DrawingSurfaceInfo.create(platformInfo);
                return new NativeSurface(x11.drawable(), x11.display());
            }
            // Unsupported systems fall through and return null after cleanup.
            logNativeSurfaceFailure("unsupported OS for native surface");
        } catch (Throwable throwable) {
            System.out.println("LWJGL bgfx JAWT native surface lookup failed: " + throwable);
            throwable.printStackTrace();
            return null;
        } finally {
            if (drawingSurfaceInfo != null) {
                JAWTFunctions.JAWT_DrawingSurface_FreeDrawingSurfaceInfo(
                        drawingSurfaceInfo,
                        drawingSurface.FreeDrawingSurfaceInfo());
            }
            if (drawingSurface != null && awt != null) {
                if (locked) {
                    JAWTFunctions.JAWT_DrawingSurface_Unlock(drawingSurface, drawingSurface.Unlock());
                }
                JAWTFunctions.JAWT_FreeDrawingSurface(drawingSurface, awt.FreeDrawingSurface());
            }
            if (awt != null) {
                awt.free();
            }
        }
        return null;
    }

    // The high bit of the JAWT version requests the CALayer-based surface on macOS.
    private static boolean isMacCalayerJAWTVersion(int version) {
        return (version & 0x80000000) != 0;
    }

    /**
     * Reads the first pointer-sized value at the platform info address; a zero address or a failed
     * read gives 0.
     */
    private static long macCocoaViewRef(long platformInfo) {
        if (platformInfo == 0L) {
            return 0L;
        }
        try {
            return new Pointer(platformInfo).getLong(0L);
        } catch (Throwable throwable) {
            System.out.println("LWJGL bgfx macOS Cocoa view lookup failed: " + throwable);
            return 0L;
        }
    }

    /**
     * Logs a mac surface only when its version, platform info or view differs from the last one
     * logged.
     */
    private static void logMacNativeSurface(String versionName, long platformInfo, long nsView, Canvas canvas) {
        String key = versionName + ':' + platformInfo + ':' + nsView;
        if (key.equals(lastMacLayerLog)) {
            return;
        }
        lastMacLayerLog = key;
        System.out.println("LWJGL bgfx mac native surface: jawtVersion=" + versionName
                + " platformInfo=" + platformInfo
                + " nwh=" + nsView
                + " canvas=" + canvas.getWidth() + "x" + canvas.getHeight());
    }

    /**
     * Appends "+CALAYER" when the high bit is set.
     */
    private static String jawtVersionName(int version) {
        return version + (isMacCalayerJAWTVersion(version) ? "+CALAYER" : "");
    }

    /**
     * Destroys the mac view host if there is one and then, on macOS, frees retained JAWT objects
     * on the event thread, blocking until done. Surfaces without retained JAWT objects need
     * nothing more.
     */
    private static void releaseNativeSurface(NativeSurface nativeSurface) {
        if (nativeSurface == null) {
            return;
        }
        if (nativeSurface.macViewHost != null) {
            nativeSurface.macViewHost.destroy();
        }
        if (nativeSurface.awt != null && isMac()) {
            Runnable release = () -> {
                try {
                    if (nativeSurface.surfaceInfo != null && nativeSurface.drawingSurface != null) {
                        JAWTFunctions.JAWT_DrawingSurface_FreeDrawingSurfaceInfo(
                                nativeSurface.surfaceInfo,
                                nativeSurface.drawingSurface.FreeDrawingSurfaceInfo());
                    }
                    if (nativeSurface.drawingSurface != null) {
                        if (nativeSurface.locked) {
                            JAWTFunctions.JAWT_DrawingSurface_Unlock(
                                    nativeSurface.drawingSurface,
                                    nativeSurface.drawingSurface.Unlock());
                        }
                        JAWTFunctions.JAWT_FreeDrawingSurface(
                                nativeSurface.drawingSurface,
                                nativeSurface.awt.FreeDrawingSurface());
                    }
                } catch (Throwable throwable) {
                    System.out.println("LWJGL bgfx native surface release failed: " + throwable);
                } finally {
                    nativeSurface.awt.free();
                }
            };
            try {
                if (SwingUtilities.isEventDispatchThread()) {
                    release.run();
                } else {
                    SwingUtilities.invokeAndWait(release);
                }
            } catch (Throwable throwable) {
                System.out.println("LWJGL bgfx EDT native surface release failed: " + throwable);
            }
            return;
        }
    }

    /**
     * Prints a message when it differs from the last one or when more than a second has passed.
     */
    private static void logNativeSurfaceFailure(String message) {
        long now = System.currentTimeMillis();
        if (!message.equals(lastNativeSurfaceFailure) || now - lastNativeSurfaceLogTime > 1000L) {
            System.out.println("LWJGL bgfx native surface attempt: " + message);
            lastNativeSurfaceFailure = message;
            lastNativeSurfaceLogTime = now;
        }
    }

    /**
     * Creates and retains a CAMetalLayer through the Objective-C runtime, sizes it to the canvas,
     * attaches it under a new root layer through JOGL's bridge and records it for release. If the
     * attach fails the layer is released and 0 returned.
     */
    private static long createMacEmbeddedMetalLayer(long surfaceLayers, Canvas canvas, int version) {
        try {
            long objcMsgSend = ObjCRuntime.getLibrary().getFunctionAddress("objc_msgSend");
            long caMetalLayer = ObjCRuntime.objc_getClass("CAMetalLayer");
            if (objcMsgSend == 0L || caMetalLayer == 0L || surfaceLayers == 0L) {
                return 0L;
            }

            long windowLayer = ObjCRuntime.sel_registerName("windowLayer");
            // The window layer is read only for the log line.
            long parentLayer = windowLayer == 0L ? 0L : JNI.invokePPP(surfaceLayers, windowLayer, objcMsgSend);
            long layerSel = ObjCRuntime.sel_registerName("layer");
            long retainSel = ObjCRuntime.sel_registerName("retain");
            long setOpaqueSel = ObjCRuntime.sel_registerName("setOpaque:");
            long setNeedsDisplaySel = ObjCRuntime.sel_registerName("setNeedsDisplay");

            // The class method "layer" returns an autoreleased layer, so it is retained here for
            // the lifetime of the render thread.
            long metalLayer = JNI.invokePPP(caMetalLayer, layerSel, objcMsgSend);
            if (metalLayer == 0L) {
                return 0L;
            }
            JNI.invokePPP(metalLayer, retainSel, objcMsgSend);
            configureMacMetalLayerGeometry(metalLayer, canvas);
            if (setOpaqueSel != 0L) {
                JNI.invokePPV(metalLayer, setOpaqueSel, true, objcMsgSend);
            }
            // The attach itself runs on the AppKit main thread inside the bridge.
            long rootLayer = attachMacLayerWithJoglBridge(surfaceLayers, metalLayer, canvas);
            if (rootLayer == 0L) {
                long releaseSel = ObjCRuntime.sel_registerName("release");
                JNI.invokePPV(metalLayer, releaseSel, objcMsgSend);
                return 0L;
            }
            if (setNeedsDisplaySel != 0L) {
                JNI.invokePPV(metalLayer, setNeedsDisplaySel, objcMsgSend);
            }
            long currentLayer = layerSel == 0L ? 0L : JNI.invokePPP(surfaceLayers, layerSel, objcMsgSend);
            logMacLayerSetup(version, surfaceLayers, metalLayer, currentLayer, parentLayer, canvas);
            sharedMacMetalLayer = metalLayer;
            return metalLayer;
        } catch (Throwable throwable) {
            System.out.println("LWJGL bgfx CAMetalLayer setup failed: " + throwable);
            throwable.printStackTrace();
            return 0L;
        }
    }

    /**
     * Uses JOGL's OSXUtil through reflection to create a root CALayer, set it as the JAWT surface
     * root and add the Metal layer as a sublayer, all on the AppKit main thread. Waits up to 1.5
     * s; a timeout or any reflection failure returns 0.
     */
    private static long attachMacLayerWithJoglBridge(long surfaceLayers, long metalLayer, Canvas canvas) {
        if (surfaceLayers == 0L || metalLayer == 0L || canvas == null || !isMac()) {
            return 0L;
        }

        AtomicReference<long[]> ids = new AtomicReference<>(new long[] {0L});
        AtomicReference<Throwable> error = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);

        try {
            Class<?> osxUtil = Class.forName("jogamp.nativewindow.macosx.OSXUtil");
            Method initSingleton = osxUtil.getMethod("initSingleton");
            initSingleton.invoke(null);
            Method runOnMainThread = osxUtil.getMethod("RunOnMainThread", boolean.class, boolean.class, Runnable.class);
            // Runs on the main thread; errors are stored and the latch is always released, so the
            // caller never waits past its timeout.
            Runnable run = () -> {
                try {
                    float backingScale = macCanvasScale(canvas);
                    int width = Math.max(1, canvas.getWidth());
                    int height = Math.max(1, canvas.getHeight());
                    Method createCALayer = osxUtil.getMethod("CreateCALayer", int.class, int.class, float.class);
                    Method addCASublayer = osxUtil.getMethod("AddCASublayer", long.class, long.class, int.class, int.class, int.class, int.class, float.class, int.class);
                    Method fixCALayerLayout = osxUtil.getMethod("FixCALayerLayout", long.class, long.class, boolean.class, int.class, int.class, int.class, int.class, int.class);
                    Method setCALayerPixelScale = osxUtil.getMethod("SetCALayerPixelScale", long.class, long.class, float.class);
                    Class<?> macJawtWindow = Class.forName("jogamp.nativewindow.jawt.macosx.MacOSXJAWTWindow");
                    Method setRootLayer = macJawtWindow.getDeclaredMethod("SetJAWTRootSurfaceLayer0", long.class, long.class);
                    setRootLayer.setAccessible(true);

                    long rootLayer = (Long) createCALayer.invoke(null, width, height, backingScale);
                    if (rootLayer == 0L) {
                        throw new IllegalStateException("OSXUtil.CreateCALayer returned 0");
                    }
                    setRootLayer.invoke(null, surfaceLayers, rootLayer);
                    int flags = macJoglCalayerQuirks();
                    addCASublayer.invoke(null, rootLayer, metalLayer, 0, 0, width, height, backingScale, flags);
                    setCALayerPixelScale.invoke(null, rootLayer, metalLayer, backingScale);
                    fixCALayerLayout.invoke(null, rootLayer, metalLayer, true, 0, 0, width, height, flags);
                    ids.set(new long[] {rootLayer});
                } catch (Throwable throwable) {
                    error.set(throwable);
                } finally {
                    latch.countDown();
                }
            };
            // The two boolean arguments are passed through to OSXUtil.RunOnMainThread.
            runOnMainThread.invoke(null, false, true, run);
            boolean completed = latch.await(1500L, TimeUnit.MILLISECONDS);
            if (!completed) {
                System.out.println("LWJGL bgfx JOGL CALayer bridge timed out waiting for AppKit attach.");
                return 0L;
            }
            if (error.get() != null) {
                // A failure on the main thread is rethrown here and logged by the catch below.
                throw error.get();
            }
            long rootLayer = ids.get()[0];
            if (rootLayer != 0L) {
                sharedMacRootSurfaceLayer = rootLayer;
                sharedMacSurfaceLayers = surfaceLayers;
                System.out.println("LWJGL bgfx JOGL CALayer bridge attached: rootLayer=" + rootLayer
                        + " metalLayer=" + metalLayer + " surfaceLayers=" + surfaceLayers
                        + " canvas=" + canvas.getWidth() + "x" + canvas.getHeight());
            }
            return rootLayer;
        } catch (Throwable throwable) {
            Throwable cause = unwrapInvocation(throwable);
            System.out.println("LWJGL bgfx JOGL CALayer bridge failed: " + cause);
            cause.printStackTrace();
            return 0L;
        }
    }

    /**
     * Follows InvocationTargetException chains down to the first non-reflective cause.
     */
    private static Throwable unwrapInvocation(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof InvocationTargetException && ((InvocationTargetException) current).getTargetException() != null) {
            current = ((InvocationTargetException) current).getTargetException();
        }
        return current;
    }

    /**
     * Asks JOGL for its CALayer quirk flags, or 0 when JOGL is not available.
     */
    private static int macJoglCalayerQuirks() {
        try {
            Class<?> jawtUtil = Class.forName("jogamp.nativewindow.jawt.JAWTUtil");
            Method getOSXCALayerQuirks = jawtUtil.getMethod("getOSXCALayerQuirks");
            return (Integer) getOSXCALayerQuirks.invoke(null);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Horizontal backing scale of the canvas's display, with 1 for a missing or non-positive
     * value.
     */
    private static float macCanvasScale(Canvas canvas) {
        double scale = 1.0;
        if (canvas != null && canvas.getGraphicsConfiguration() != null) {
            scale = canvas.getGraphicsConfiguration().getDefaultTransform().getScaleX();
        }
        if (scale <= 0.0) {
            scale = 1.0;
        }
        return (float) scale;
    }

    /**
     * JNA mirrors of the Core Graphics structs passed by value to objc_msgSend; getFieldOrder
     * fixes the memory layout, which must match the native struct.
     */
    public static class CGPoint extends Structure {
        public double x;
        public double y;

        public CGPoint() {
            super();
        }

        public CGPoint(double x, double y) {
            super();
            this.x = x;
            this.y = y;
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("x", "y");
        }

        public static class ByValue extends CGPoint implements Structure.ByValue {
            public ByValue() {
                super();
            }

            public ByValue(double x, double y) {
                super(x, y);
            }
        }
    }

    public static class CGSize extends Structure {
        public double width;
        public double height;

        public CGSize() {
            super();
        }

        public CGSize(double width, double height) {
            super();
            this.width = width;
            this.height = height;
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("width", "height");
        }

        public static class ByValue extends CGSize implements Structure.ByValue {
            public ByValue() {
                super();
            }

            public ByValue(double width, double height) {
                super(width, height);
            }
        }
    }

    /**
     * A rectangle as an origin plus a size, each embedded by value.
     */
    public static class CGRect extends Structure {
        public CGPoint.ByValue origin;
        public CGSize.ByValue size;

        public CGRect() {
            super();
            origin = new CGPoint.ByValue();
            size = new CGSize.ByValue();
        }

        public CGRect(double x, double y, double width, double height) {
            super();
            origin = new CGPoint.ByValue(x, y);
            size = new CGSize.ByValue(width, height);
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("origin", "size");
        }

        public static class ByValue extends CGRect implements Structure.ByValue {
            public ByValue() {
                super();
            }

            public ByValue(double x, double y, double width, double height) {
                super(x, y, width, height);
            }
        }
    }

    private static void configureMacMetalLayerDevice(long metalLayer, long sourceLayer, long objcMsgSend) {
        if (metalLayer == 0L || sourceLayer == 0L || objcMsgSend == 0L || !isMac()) {
            return;
        }
        try {
            long deviceSelector = ObjCRuntime.sel_registerName("device");
            long setDeviceSelector = ObjCRuntime.sel_registerName("setDevice:");
            long pixelFormatSelector = ObjCRuntime.sel_registerName("pixelFormat");
            long setPixelFormatSelector = ObjCRuntime.sel_registerName("setPixelFormat:");
            long framebufferOnlySelector = ObjCRuntime.sel_registerName("framebufferOnly");
            long setFramebufferOnlySelector = ObjCRuntime.sel_registerName("setFramebufferOnly:");

            long sourceDevice = deviceSelector == 0L
                    ? 0L
                    : JNI.invokePPP(sourceLayer, deviceSelector, objcMsgSend);
            long targetDeviceBefore = deviceSelector == 0L
                    ? 0L
                    : JNI.invokePPP(metalLayer, deviceSelector, objcMsgSend);
            int sourcePixelFormat = pixelFormatSelector == 0L
                    ? 0
                    : JNI.invokePPI(sourceLayer, pixelFormatSelector, objcMsgSend);
            int targetPixelFormatBefore = pixelFormatSelector == 0L
                    ? 0
                    : JNI.invokePPI(metalLayer, pixelFormatSelector, objcMsgSend);
            int sourceFramebufferOnly = framebufferOnlySelector == 0L
                    ? -1
                    : JNI.invokePPI(sourceLayer, framebufferOnlySelector, objcMsgSend) != 0 ? 1 : 0;

            if (sourceDevice != 0L && setDeviceSelector != 0L) {
                JNI.invokePPPV(metalLayer, setDeviceSelector, sourceDevice, objcMsgSend);
            }
            if (sourcePixelFormat != 0 && setPixelFormatSelector != 0L) {
                JNI.invokePPV(metalLayer, setPixelFormatSelector, sourcePixelFormat, objcMsgSend);
            }
            if (setFramebufferOnlySelector != 0L) {
                JNI.invokePPV(metalLayer, setFramebufferOnlySelector, true, objcMsgSend);
            }

            long targetDeviceAfter = deviceSelector == 0L
                    ? 0L
                    : JNI.invokePPP(metalLayer, deviceSelector, objcMsgSend);
            int targetPixelFormatAfter = pixelFormatSelector == 0L
                    ? 0
                    : JNI.invokePPI(metalLayer, pixelFormatSelector, objcMsgSend);
            int targetFramebufferOnlyAfter = framebufferOnlySelector == 0L
                    ? -1
                    : JNI.invokePPI(metalLayer, framebufferOnlySelector, objcMsgSend) != 0 ? 1 : 0;
            System.out.println("LWJGL bgfx CAMetalLayer device: sourceDevice=" + sourceDevice
                    + " targetDeviceBefore=" + targetDeviceBefore
                    + " targetDeviceAfter=" + targetDeviceAfter
                    + " sourcePixelFormat=" + sourcePixelFormat
                    + " targetPixelFormatBefore=" + targetPixelFormatBefore
                    + " targetPixelFormatAfter=" + targetPixelFormatAfter
                    + " sourceFramebufferOnly=" + sourceFramebufferOnly
                    + " targetFramebufferOnlyAfter=" + targetFramebufferOnlyAfter);
        } catch (Throwable t) {
            System.out.println("LWJGL bgfx CAMetalLayer device setup failed: " + t);
            t.printStackTrace();
        }
    }

    /**
     * Sets the Metal layer's frame and bounds in points, anchor and position at the origin,
     * drawable size in pixels and contents scale, then makes it visible, clipped and opaque. A 400
     * by 300 canvas at scale 2 gets an 800 by 600 drawable.
     */
    private static void configureMacMetalLayerGeometry(long metalLayer, Canvas canvas) {
        if (metalLayer == 0L || canvas == null || !isMac()) {
            return;
        }
        try {
            double width = Math.max(1.0, canvas.getWidth());
            double height = Math.max(1.0, canvas.getHeight());
            double scale = 1.0;
            if (canvas.getGraphicsConfiguration() != null) {
                scale = canvas.getGraphicsConfiguration().getDefaultTransform().getScaleX();
            }
            if (scale <= 0.0) {
                scale = 1.0;
            }

            Function objcMsgSend = NativeLibrary.getInstance("objc").getFunction("objc_msgSend");
            Pointer layer = new Pointer(metalLayer);
            Pointer setFrame = new Pointer(ObjCRuntime.sel_registerName("setFrame:"));
            Pointer setBounds = new Pointer(ObjCRuntime.sel_registerName("setBounds:"));
            Pointer setAnchorPoint = new Pointer(ObjCRuntime.sel_registerName("setAnchorPoint:"));
            Pointer setPosition = new Pointer(ObjCRuntime.sel_registerName("setPosition:"));
            Pointer setDrawableSize = new Pointer(ObjCRuntime.sel_registerName("setDrawableSize:"));
            Pointer setContentsScale = new Pointer(ObjCRuntime.sel_registerName("setContentsScale:"));
            Pointer setZPosition = new Pointer(ObjCRuntime.sel_registerName("setZPosition:"));

            CGRect.ByValue rect = new CGRect.ByValue(0.0, 0.0, width, height);
            CGPoint.ByValue origin = new CGPoint.ByValue(0.0, 0.0);
            // The drawable size is in pixels, the frame in points.
            CGSize.ByValue drawableSize = new CGSize.ByValue(width * scale, height * scale);

            objcMsgSend.invoke(Void.class, new Object[]{layer, setFrame, rect});
            objcMsgSend.invoke(Void.class, new Object[]{layer, setBounds, rect});
            objcMsgSend.invoke(Void.class, new Object[]{layer, setAnchorPoint, origin});
            objcMsgSend.invoke(Void.class, new Object[]{layer, setPosition, origin});
            objcMsgSend.invoke(Void.class, new Object[]{layer, setDrawableSize, drawableSize});
            objcMsgSend.invoke(Void.class, new Object[]{layer, setContentsScale, scale});
            // A high z position keeps this layer above its sibling layers.
            objcMsgSend.invoke(Void.class, new Object[]{layer, setZPosition, 1000.0});

            long objc = ObjCRuntime.getLibrary().getFunctionAddress("objc_msgSend");
            long setHiddenSelector = ObjCRuntime.sel_registerName("setHidden:");
            long setMasksToBoundsSelector = ObjCRuntime.sel_registerName("setMasksToBounds:");
            long setNeedsDisplayOnBoundsChangeSelector = ObjCRuntime.sel_registerName("setNeedsDisplayOnBoundsChange:");
            long setOpacitySelector = ObjCRuntime.sel_registerName("setOpacity:");
            if (setHiddenSelector != 0L) {
                JNI.invokePPV(metalLayer, setHiddenSelector, false, objc);
            }
            if (setMasksToBoundsSelector != 0L) {
                JNI.invokePPV(metalLayer, setMasksToBoundsSelector, true, objc);
            }
            if (setNeedsDisplayOnBoundsChangeSelector != 0L) {
                JNI.invokePPV(metalLayer, setNeedsDisplayOnBoundsChangeSelector, true, objc);
            }
            if (setOpacitySelector != 0L) {
                JNI.invokePPV(metalLayer, setOpacitySelector, 1.0f, objc);
            }

            System.out.println("LWJGL bgfx CAMetalLayer geometry: requested=" + width + "x" + height
                    + " scale=" + scale
                    + " " + macLayerGeometryDescription(layer, objcMsgSend));
        } catch (Throwable t) {
            System.out.println("LWJGL bgfx CAMetalLayer geometry setup failed: " + t);
            t.printStackTrace();
        }
    }

    /**
     * Reads back bounds, drawable size and the hidden flag for logging; any failure is reported in
     * the returned text.
     */
    private static String macLayerGeometryDescription(Pointer layer, Function objcMsgSend) {
        try {
            Pointer boundsSelector = new Pointer(ObjCRuntime.sel_registerName("bounds"));
            Pointer drawableSizeSelector = new Pointer(ObjCRuntime.sel_registerName("drawableSize"));
            Pointer hiddenSelector = new Pointer(ObjCRuntime.sel_registerName("isHidden"));
            CGRect.ByValue bounds = (CGRect.ByValue) objcMsgSend.invoke(CGRect.ByValue.class, new Object[]{layer, boundsSelector});
            CGSize.ByValue drawableSize = (CGSize.ByValue) objcMsgSend.invoke(CGSize.ByValue.class, new Object[]{layer, drawableSizeSelector});
            Boolean hidden = (Boolean) objcMsgSend.invoke(Boolean.class, new Object[]{layer, hiddenSelector});
            return "bounds=" + bounds.size.width + "x" + bounds.size.height
                    + " drawableSize=" + drawableSize.width + "x" + drawableSize.height
                    + " hidden=" + hidden;
        } catch (Throwable t) {
            return "geometryReadFailed=" + t;
        }
    }

    /**
     * Logs only when the combination of pointers differs from the last one logged.
     */
    private static void logMacLayerSetup(int jawtVersion, long surfaceLayers, long metalLayer,
                                         long attachedLayer, long windowLayer, Canvas canvas) {
        String key = jawtVersion + ":" + surfaceLayers + ":" + metalLayer + ":" + attachedLayer + ":" + windowLayer;
        if (key.equals(lastMacLayerLog)) {
            return;
        }
        lastMacLayerLog = key;
        System.out.println("LWJGL bgfx mac layer setup: jawtVersion=" + jawtVersion
                + " surfaceLayers=" + surfaceLayers + "(" + objcClassName(surfaceLayers) + ")"
                + " metalLayer=" + metalLayer + "(" + objcClassName(metalLayer) + ")"
                + " attachedLayer=" + attachedLayer + "(" + objcClassName(attachedLayer) + ")"
                + " windowLayer=" + windowLayer + "(" + objcClassName(windowLayer) + ")"
                + " canvas=" + canvas.getWidth() + "x" + canvas.getHeight());
    }

    /**
     * Class name of an Objective-C object for logs: "nil" for 0 or off macOS, "?" when the lookup
     * fails.
     */
    private static String objcClassName(long object) {
        if (object == 0L || !isMac()) {
            return "nil";
        }
        try {
            return ObjCRuntime.object_getClassName(object);
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * Detaches the JOGL bridge layers and then releases the retain taken in
     * createMacEmbeddedMetalLayer. The recorded pointer is always cleared.
     */
    private static void releaseSharedMacMetalLayer() {
        long metalLayer = sharedMacMetalLayer;
        if (metalLayer == 0L || !isMac()) {
            return;
        }
        try {
            releaseMacJoglBridge(metalLayer);
            long objcMsgSend = ObjCRuntime.getLibrary().getFunctionAddress("objc_msgSend");
            long releaseSelector = ObjCRuntime.sel_registerName("release");
            if (objcMsgSend != 0L && releaseSelector != 0L) {
                JNI.invokePPV(metalLayer, releaseSelector, objcMsgSend);
            }
        } catch (Throwable t) {
            System.out.println("LWJGL bgfx CAMetalLayer release failed: " + t);
        } finally {
            sharedMacMetalLayer = 0L;
        }
    }

    /**
     * Removes the Metal sublayer, unsets the root layer and destroys it on the main thread,
     * waiting up to 750 ms. The recorded pointers are cleared in every case.
     */
    private static void releaseMacJoglBridge(long metalLayer) {
        long rootLayer = sharedMacRootSurfaceLayer;
        long surfaceLayers = sharedMacSurfaceLayers;
        if (rootLayer == 0L) {
            return;
        }

        Throwable[] failure = new Throwable[1];
        CountDownLatch latch = new CountDownLatch(1);
        try {
            Class<?> osxUtil = Class.forName("jogamp.nativewindow.macosx.OSXUtil");
                Method runOnMainThread = osxUtil.getMethod("RunOnMainThread", boolean.class, boolean.class, Runnable.class);
                Runnable release = () -> {
                    try {
                        Method removeSublayer = osxUtil.getMethod("RemoveCASublayer", long.class, long.class, boolean.class);
                        Method destroyLayer = osxUtil.getMethod("DestroyCALayer", long.class);
                        Class<?> jawtWindow = Class.forName("jogamp.nativewindow.jawt.macosx.MacOSXJAWTWindow");
                        Method unsetRootLayer = jawtWindow.getDeclaredMethod("UnsetJAWTRootSurfaceLayer0", long.class, long.class);
                        unsetRootLayer.setAccessible(true);
                        if (metalLayer != 0L) {
                            removeSublayer.invoke(null, rootLayer, metalLayer, false);
                        }
                        if (surfaceLayers != 0L) {
                            unsetRootLayer.invoke(null, surfaceLayers, rootLayer);
                        }
                        destroyLayer.invoke(null, rootLayer);
                    } catch (Throwable t) {
                        failure[0] = t;
                    } finally {
                        latch.countDown();
                    }
                };
            runOnMainThread.invoke(null, false, true, release);
            if (latch.await(750L, TimeUnit.MILLISECONDS) && failure[0] != null) {
                throw failure[0];
            }
        } catch (Throwable t) {
            System.out.println("LWJGL bgfx JOGL CALayer bridge release failed: " + t);
        } finally {
            sharedMacRootSurfaceLayer = 0L;
            sharedMacSurfaceLayers = 0L;
        }
    }

    /**
     * The OS checks read os.name case-insensitively on every call.
     */
    private static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win");
    }

    private static boolean isLinux() {
        return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("linux");
    }

    // bgfx renderer type ids; the fallback lets bgfx choose.
    private static int preferredRendererType() {
        // 5, 2 and 9 are the ids that rendererName reports as Metal, Direct3D 11 and Vulkan.
        if (isMac()) {
            return 5;
        }
        if (isWindows()) {
            return 2;
        }
        if (isLinux()) {
            return 9;
        }
        return 10;
    }

    /**
     * Per-canvas GPU state owned by the render thread. Handle fields use -1 for none. The rendered
     * fields remember what each buffer was built from, and each frame compares them with the
     * latest snapshots to rebuild only what changed.
     */
    private static class RenderTarget {
        final EmbeddedBgfxCanvas canvas;
        final NativeSurface surface;
        final int viewId;
        /**
         * Always viewId + 1; used for the offscreen scene while the GPU halo is active.
         */
        final int haloViewId;
        short frameBuffer;
        short haloFrameBuffer = -1;
        short haloColorTexture = -1;
        short haloDepthTexture = -1;
        short[] sceneVertexBuffers = new short[0];
        int[] sceneVertexCounts = new int[0];
        /**
         * Keyed by geometry identity, so two equal but distinct geometries get separate buffers.
         */
        final IdentityHashMap<RetainedMeshGeometry, Short> retainedVertexBuffers = new IdentityHashMap<>();
        short[] transparentVertexBuffers = new short[0];
        int[] transparentVertexCounts = new int[0];
        short haloVertexBuffer = -1;
        short selectionVertexBuffer = -1;
        short selectionGapVertexBuffer = -1;
        short depthLineVertexBuffer = -1;
        short lineVertexBuffer = -1;
        short fillVertexBuffer = -1;
        short draggedLineVertexBuffer = -1;
        short borderVertexBuffer = -1;
        short focusBorderVertexBuffer = -1;
        short backgroundVertexBuffer = -1;
        int width;
        int height;
        int haloWidth;
        int haloHeight;
        int borderCanvasWidth;
        int borderCanvasHeight;
        int focusBorderCanvasWidth;
        int focusBorderCanvasHeight;
        /**
         * -1 forces the first background and selection builds, since no real mode equals it.
         */
        int backgroundGradientMode = -1;
        int backgroundFlatColor;
        int backgroundVertexCount;
        int haloVertexCount;
        int haloCanvasWidth;
        int haloCanvasHeight;
        int selectionVertexCount;
        int selectionCanvasWidth;
        int selectionCanvasHeight;
        int depthLineVertexCount;
        int depthLineCanvasWidth;
        int depthLineCanvasHeight;
        int selectionBackgroundGradientMode = -1;
        int selectionBackgroundFlatColor;
        float selectionPixelOffset;
        float selectionGapPixelOffset;
        SceneSnapshot renderedSnapshot = SceneSnapshot.empty();
        RetainedSceneSnapshot renderedRetainedSnapshot = RetainedSceneSnapshot.empty();
        SceneSnapshot renderedTransparentSnapshot = SceneSnapshot.empty();
        SceneSnapshot renderedHaloSnapshot = SceneSnapshot.empty();
        SceneSnapshot renderedSelectionSnapshot = SceneSnapshot.empty();
        OverlaySnapshot renderedDepthLineSnapshot = OverlaySnapshot.empty();
        OverlaySnapshot renderedLineSnapshot = OverlaySnapshot.empty();
        OverlaySnapshot renderedFillSnapshot = OverlaySnapshot.empty();
        OverlaySnapshot renderedDraggedLineSnapshot = OverlaySnapshot.empty();
        boolean renderedTextOverlayEnabled;
        long renderedSceneSignature = SceneSnapshot.empty().signature;
        long renderedSceneDepthRangeSignature;
        long renderedRetainedSignature = RetainedSceneSnapshot.empty().signature;
        long renderedTransparentSignature = SceneSnapshot.empty().signature;
        long renderedTransparentDepthRangeSignature;
        long renderedHaloSignature = SceneSnapshot.empty().signature;
        long renderedSelectionSignature = SceneSnapshot.empty().signature;
        long renderedDepthLineSignature = OverlaySnapshot.empty().signature;
        long renderedDepthLineSceneSignature = SceneSnapshot.empty().signature;
        long renderedDepthLineTransparentSignature = SceneSnapshot.empty().signature;
        long renderedDepthLineDepthRangeSignature;
        long renderedLineSignature = OverlaySnapshot.empty().signature;
        long renderedFillSignature = OverlaySnapshot.empty().signature;
        long renderedDraggedLineSignature = OverlaySnapshot.empty().signature;
        /**
         * Idle tracking: time of the last capture, last combined signature, last scene visibility
         * hash and the number of unchanged passes.
         */
        long lastCaptureNanos;
        long lastCaptureSignature;
        long lastSceneVisibilitySignature;
        int stableCaptureCount;
        boolean idle;
        /**
         * Last failure logged and when, for the five-second log throttle.
         */
        long lastSceneUploadFailureSignature;
        long lastSceneUploadFailureLogTime;

        RenderTarget(EmbeddedBgfxCanvas canvas, NativeSurface surface, short frameBuffer, int viewId, int width, int height) {
            this.canvas = canvas;
            this.surface = surface;
            this.frameBuffer = frameBuffer;
            this.viewId = viewId;
            this.haloViewId = viewId + 1;
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
        }
    }

    /**
     * FNV-style hash over the bit pattern of every float, starting from the offset basis; a null
     * array gives the basis.
     */
    private static long hashVertices(float[] vertices) {
        long hash = 0xcbf29ce484222325L;
        if (vertices == null) {
            return hash;
        }
        for (int i = 0; i < vertices.length; i++) {
            hash = mixHash(hash, Float.floatToIntBits(vertices[i]));
        }
        return hash;
    }

    // FNV-1a style step: xor the value in, then multiply by the 64-bit FNV prime
    private static long mixHash(long hash, int value) {
        hash ^= value;
        return hash * 0x100000001b3L;
    }

    /**
     * Mixes each matrix element's Double.hashCode in row order; a null matrix mixes a single 0.
     */
    private static long hashMat4(long hash, Mat4 m) {
        if (m == null) {
            return mixHash(hash, 0);
        }
        hash = mixHash(hash, Double.hashCode(m.m11));
        hash = mixHash(hash, Double.hashCode(m.m12));
        hash = mixHash(hash, Double.hashCode(m.m13));
        hash = mixHash(hash, Double.hashCode(m.m14));
        hash = mixHash(hash, Double.hashCode(m.m21));
        hash = mixHash(hash, Double.hashCode(m.m22));
        hash = mixHash(hash, Double.hashCode(m.m23));
        hash = mixHash(hash, Double.hashCode(m.m24));
        hash = mixHash(hash, Double.hashCode(m.m31));
        hash = mixHash(hash, Double.hashCode(m.m32));
        hash = mixHash(hash, Double.hashCode(m.m33));
        hash = mixHash(hash, Double.hashCode(m.m34));
        hash = mixHash(hash, Double.hashCode(m.m41));
        hash = mixHash(hash, Double.hashCode(m.m42));
        hash = mixHash(hash, Double.hashCode(m.m43));
        hash = mixHash(hash, Double.hashCode(m.m44));
        return hash;
    }

    /**
     * Copies a matrix element by element, treating null as identity.
     */
    private static Mat4 copyMat4(Mat4 m) {
        if (m == null) {
            return Mat4.identity();
        }
        return new Mat4(m.m11, m.m12, m.m13, m.m14,
                m.m21, m.m22, m.m23, m.m24,
                m.m31, m.m32, m.m33, m.m34,
                m.m41, m.m42, m.m43, m.m44);
    }

    /**
     * Float copy of a mesh's valid triangles, nine floats each, with each triangle's original face
     * number; cached per mesh while its arrays stay the same objects.
     */
    private static class CapturedMeshGeometry {
        final RenderingMesh mesh;
        final Vec3[] sourceVertices;
        final RenderingTriangle[] sourceTriangles;
        final float[] positions;
        final int[] faceIndex;
        final int triangleCount;

        private CapturedMeshGeometry(RenderingMesh mesh, float[] positions, int[] faceIndex, int triangleCount) {
            this.mesh = mesh;
            this.sourceVertices = mesh == null ? null : mesh.vert;
            this.sourceTriangles = mesh == null ? null : mesh.triangle;
            this.positions = positions;
            this.faceIndex = faceIndex;
            this.triangleCount = triangleCount;
        }

        boolean matches(RenderingMesh mesh) {
            return this.mesh == mesh && mesh != null
                    && sourceVertices == mesh.vert
                    && sourceTriangles == mesh.triangle;
        }

        /**
         * Skips null triangles, out-of-range indices and null vertices, then trims the arrays to
         * the triangles kept. A mesh with none gives an empty geometry rather than null.
         */
        static CapturedMeshGeometry from(RenderingMesh mesh) {
            if (mesh == null || mesh.vert == null || mesh.triangle == null) {
                return null;
            }
            int triangleCapacity = mesh.triangle.length;
            float[] positions = new float[triangleCapacity * 9];
            int[] faceIndex = new int[triangleCapacity];
            int count = 0;
            for (int i = 0; i < mesh.triangle.length; i++) {
                RenderingTriangle tri = mesh.triangle[i];
                if (tri == null
                        || tri.v1 < 0 || tri.v2 < 0 || tri.v3 < 0
                        || tri.v1 >= mesh.vert.length
                        || tri.v2 >= mesh.vert.length
                        || tri.v3 >= mesh.vert.length) {
                    continue;
                }
                Vec3 v1 = mesh.vert[tri.v1];
                Vec3 v2 = mesh.vert[tri.v2];
                Vec3 v3 = mesh.vert[tri.v3];
                if (v1 == null || v2 == null || v3 == null) {
                    continue;
                }
                int offset = count * 9;
                positions[offset] = (float) v1.x;
                positions[offset + 1] = (float) v1.y;
                positions[offset + 2] = (float) v1.z;
                positions[offset + 3] = (float) v2.x;
                positions[offset + 4] = (float) v2.y;
                positions[offset + 5] = (float) v2.z;
                positions[offset + 6] = (float) v3.x;
                positions[offset + 7] = (float) v3.y;
                positions[offset + 8] = (float) v3.z;
                faceIndex[count] = i;
                count++;
            }
            if (count == 0) {
                return new CapturedMeshGeometry(mesh, new float[0], new int[0], 0);
            }
            if (count < triangleCapacity) {
                positions = Arrays.copyOf(positions, count * 9);
                faceIndex = Arrays.copyOf(faceIndex, count);
            }
            return new CapturedMeshGeometry(mesh, positions, faceIndex, count);
        }
    }

    /**
     * Vertex list for one mesh with shader colors baked in, its object-space bounds and a
     * signature over positions, colors and bounds; uploaded once per target and redrawn with
     * per-draw matrices.
     */
    private static class RetainedMeshGeometry {
        final RenderingMesh mesh;
        final Vec3[] sourceVertices;
        final RenderingTriangle[] sourceTriangles;
        final float[] vertices;
        final int vertexCount;
        final float minX;
        final float minY;
        final float minZ;
        final float maxX;
        final float maxY;
        final float maxZ;
        final long signature;

        private RetainedMeshGeometry(RenderingMesh mesh, float[] vertices, int vertexCount,
                                     float minX, float minY, float minZ,
                                     float maxX, float maxY, float maxZ,
                                     long vertexHash) {
            this.mesh = mesh;
            this.sourceVertices = mesh == null ? null : mesh.vert;
            this.sourceTriangles = mesh == null ? null : mesh.triangle;
            this.vertices = vertices == null ? new float[0] : vertices;
            this.vertexCount = vertexCount;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            long hash = vertexHash;
            hash = mixHash(hash, vertexCount);
            hash = mixHash(hash, Float.floatToIntBits(minX));
            hash = mixHash(hash, Float.floatToIntBits(minY));
            hash = mixHash(hash, Float.floatToIntBits(minZ));
            hash = mixHash(hash, Float.floatToIntBits(maxX));
            hash = mixHash(hash, Float.floatToIntBits(maxY));
            hash = mixHash(hash, Float.floatToIntBits(maxZ));
            this.signature = hash;
        }

        boolean matches(RenderingMesh mesh) {
            return this.mesh == mesh && mesh != null
                    && sourceVertices == mesh.vert
                    && sourceTriangles == mesh.triangle;
        }

        /**
         * Builds three vertices per valid triangle with their corner colors, tracks the bounds and
         * hashes every position and color. It uses the owner to reach colorForFaceVertex and its
         * tone mapping.
         */
        static RetainedMeshGeometry from(RenderingMesh mesh, VertexShader shader, int fallbackColor,
                                         LWJGLBgfxCanvasDrawer owner) {
            if (mesh == null || mesh.vert == null || mesh.triangle == null || owner == null) {
                return null;
            }

            int vertexCapacity = mesh.triangle.length * 3;
            // Each vertex is x, y, z and the packed color stored as float bits
            float[] vertices = new float[vertexCapacity * 4];
            int vertexCount = 0;
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float minZ = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            float maxZ = Float.NEGATIVE_INFINITY;
            long hash = 0xcbf29ce484222325L;
            RGBColor shaderColor = new RGBColor();

            for (int i = 0; i < mesh.triangle.length; i++) {
                RenderingTriangle tri = mesh.triangle[i];
                if (tri == null
                        || tri.v1 < 0 || tri.v2 < 0 || tri.v3 < 0
                        || tri.v1 >= mesh.vert.length
                        || tri.v2 >= mesh.vert.length
                        || tri.v3 >= mesh.vert.length) {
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
                    color0 = owner.colorForFaceVertex(shader, i, 0, shaderColor, fallbackColor);
                    if (isUniformFace(shader, i)) {
                        color1 = color0;
                        color2 = color0;
                    } else {
                        color1 = owner.colorForFaceVertex(shader, i, 1, shaderColor, fallbackColor);
                        color2 = owner.colorForFaceVertex(shader, i, 2, shaderColor, fallbackColor);
                    }
                }

                int offset = vertexCount * 4;
                appendRetainedVertex(vertices, offset, v1, color0);
                appendRetainedVertex(vertices, offset + 4, v2, color1);
                appendRetainedVertex(vertices, offset + 8, v3, color2);
                vertexCount += 3;

                minX = Math.min(minX, (float) Math.min(v1.x, Math.min(v2.x, v3.x)));
                minY = Math.min(minY, (float) Math.min(v1.y, Math.min(v2.y, v3.y)));
                minZ = Math.min(minZ, (float) Math.min(v1.z, Math.min(v2.z, v3.z)));
                maxX = Math.max(maxX, (float) Math.max(v1.x, Math.max(v2.x, v3.x)));
                maxY = Math.max(maxY, (float) Math.max(v1.y, Math.max(v2.y, v3.y)));
                maxZ = Math.max(maxZ, (float) Math.max(v1.z, Math.max(v2.z, v3.z)));

                hash = mixHash(hash, Float.floatToRawIntBits((float) v1.x));
                hash = mixHash(hash, Float.floatToRawIntBits((float) v1.y));
                hash = mixHash(hash, Float.floatToRawIntBits((float) v1.z));
                hash = mixHash(hash, color0);
                hash = mixHash(hash, Float.floatToRawIntBits((float) v2.x));
                hash = mixHash(hash, Float.floatToRawIntBits((float) v2.y));
                hash = mixHash(hash, Float.floatToRawIntBits((float) v2.z));
                hash = mixHash(hash, color1);
                hash = mixHash(hash, Float.floatToRawIntBits((float) v3.x));
                hash = mixHash(hash, Float.floatToRawIntBits((float) v3.y));
                hash = mixHash(hash, Float.floatToRawIntBits((float) v3.z));
                hash = mixHash(hash, color2);
            }

            // No valid triangle gives an empty geometry, which the caller treats as not retained.
            if (vertexCount == 0) {
                return new RetainedMeshGeometry(mesh, new float[0], 0,
                        0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, hash);
            }
            if (vertexCount < vertexCapacity) {
                vertices = Arrays.copyOf(vertices, vertexCount * 4);
            }
            return new RetainedMeshGeometry(mesh, vertices, vertexCount,
                    minX, minY, minZ, maxX, maxY, maxZ, hash);
        }

        /**
         * Stores x, y, z and the packed color as float bits at the given offset.
         */
        private static void appendRetainedVertex(float[] vertices, int offset, Vec3 vertex, int color) {
            vertices[offset] = (float) vertex.x;
            vertices[offset + 1] = (float) vertex.y;
            vertices[offset + 2] = (float) vertex.z;
            vertices[offset + 3] = Float.intBitsToFloat(color);
        }
    }

    /**
     * One retained mesh draw: its geometry, copied object-to-view and object-to-world matrices,
     * its depth range in view space and a signature of all of them.
     */
    private static class RetainedMeshDraw {
        final RetainedMeshGeometry geometry;
        final Mat4 objectToView;
        final Mat4 objectToWorld;
        final float minZ;
        final float maxZ;
        final long signature;

        RetainedMeshDraw(RetainedMeshGeometry geometry, Mat4 objectToView, Mat4 viewToWorld) {
            this.geometry = geometry;
            this.objectToView = copyMat4(objectToView);
            // Object-to-world is view-to-world times object-to-view; without view-to-world the
            // object-to-view copy stands in.
            this.objectToWorld = viewToWorld == null
                    ? copyMat4(objectToView)
                    : copyMat4(viewToWorld.times(objectToView));
            float[] range = transformedZRange(geometry, this.objectToView);
            this.minZ = range[0];
            this.maxZ = range[1];

            long hash = geometry == null ? 0xcbf29ce484222325L : geometry.signature;
            hash = hashMat4(hash, this.objectToView);
            hash = hashMat4(hash, this.objectToWorld);
            hash = mixHash(hash, Float.floatToIntBits(minZ));
            hash = mixHash(hash, Float.floatToIntBits(maxZ));
            this.signature = hash;
        }

        /**
         * Same copy rule as the outer copyMat4.
         */
        private static Mat4 copyMat4(Mat4 m) {
            if (m == null) {
                return Mat4.identity();
            }
            return new Mat4(m.m11, m.m12, m.m13, m.m14,
                    m.m21, m.m22, m.m23, m.m24,
                    m.m31, m.m32, m.m33, m.m34,
                    m.m41, m.m42, m.m43, m.m44);
        }

        // Projects the eight corners of the geometry's bounding box and returns the resulting depth range
        private static float[] transformedZRange(RetainedMeshGeometry geometry, Mat4 transform) {
            // Empty or missing input gives the range 0 to 1.
            if (geometry == null || transform == null || geometry.vertexCount <= 0) {
                return new float[]{0.0f, 1.0f};
            }
            float minZ = Float.POSITIVE_INFINITY;
            float maxZ = Float.NEGATIVE_INFINITY;
            float[] xs = new float[]{geometry.minX, geometry.maxX};
            float[] ys = new float[]{geometry.minY, geometry.maxY};
            float[] zs = new float[]{geometry.minZ, geometry.maxZ};
            for (int xi = 0; xi < xs.length; xi++) {
                for (int yi = 0; yi < ys.length; yi++) {
                    for (int zi = 0; zi < zs.length; zi++) {
                        double z = transformedZ(transform, xs[xi], ys[yi], zs[zi]);
                        if (Double.isFinite(z)) {
                            minZ = Math.min(minZ, (float) z);
                            maxZ = Math.max(maxZ, (float) z);
                        }
                    }
                }
            }
            // A degenerate or non-finite range becomes 0 to 1 so later divisions stay finite.
            if (!Float.isFinite(minZ) || !Float.isFinite(maxZ) || maxZ <= minZ) {
                minZ = 0.0f;
                maxZ = 1.0f;
            }
            return new float[]{minZ, maxZ};
        }

        /**
         * Transformed z divided by w, with any |w| below 1e-12 pushed to 1e-12 keeping its sign,
         * so the division never hits zero.
         */
        private static double transformedZ(Mat4 m, float x, float y, float z) {
            double w = m.m41 * x + m.m42 * y + m.m43 * z + m.m44;
            if (Math.abs(w) < 1e-12) {
                w = w < 0.0 ? -1e-12 : 1e-12;
            }
            return (m.m31 * x + m.m32 * y + m.m33 * z + m.m34) / w;
        }
    }

    /**
     * Immutable list of retained draws for one capture, with total vertices, a combined depth
     * range, the camera's projection parameters and a signature.
     */
    private static class RetainedSceneSnapshot {
        final RetainedMeshDraw[] draws;
        final int drawCount;
        final int vertexCount;
        final float minZ;
        final float maxZ;
        final boolean perspective;
        final float scale;
        final float clipDistance;
        final long signature;
        /**
         * Defaults match SceneSnapshot.EMPTY: perspective, scale 100, clip 1.
         */
        private static final RetainedSceneSnapshot EMPTY =
                new RetainedSceneSnapshot(new RetainedMeshDraw[0], true, 100.0f, 1.0f);

        private RetainedSceneSnapshot(RetainedMeshDraw[] draws, boolean perspective, float scale,
                                      float clipDistance) {
            this.draws = draws == null ? new RetainedMeshDraw[0] : draws;
            this.drawCount = this.draws.length;
            this.perspective = perspective;
            this.scale = scale;
            this.clipDistance = clipDistance;
            int vertices = 0;
            float min = Float.POSITIVE_INFINITY;
            float max = Float.NEGATIVE_INFINITY;
            long hash = 0xcbf29ce484222325L;
            for (int i = 0; i < this.draws.length; i++) {
                RetainedMeshDraw draw = this.draws[i];
                if (draw == null || draw.geometry == null || draw.geometry.vertexCount <= 0) {
                    continue;
                }
                vertices += draw.geometry.vertexCount;
                min = Math.min(min, draw.minZ);
                max = Math.max(max, draw.maxZ);
                hash = mixHash(hash, (int) draw.signature);
                hash = mixHash(hash, (int) (draw.signature >>> 32));
            }
            // Falls back to 0 to 1 when no draw contributed a valid range.
            if (!Float.isFinite(min) || !Float.isFinite(max) || max <= min) {
                min = 0.0f;
                max = 1.0f;
            }
            this.vertexCount = vertices;
            this.minZ = min;
            this.maxZ = max;
            hash = mixHash(hash, drawCount);
            hash = mixHash(hash, vertexCount);
            hash = mixHash(hash, Float.floatToIntBits(minZ));
            hash = mixHash(hash, Float.floatToIntBits(maxZ));
            hash = mixHash(hash, perspective ? 1 : 0);
            hash = mixHash(hash, Float.floatToIntBits(scale));
            hash = mixHash(hash, Float.floatToIntBits(clipDistance));
            this.signature = hash;
        }

        static RetainedSceneSnapshot empty() {
            return EMPTY;
        }

        /**
         * Keeps only draws with non-empty geometry; no such draw yields the shared empty snapshot.
         */
        static RetainedSceneSnapshot fromDraws(List<RetainedMeshDraw> draws, boolean perspective,
                                               float scale, float clipDistance) {
            if (draws == null || draws.isEmpty()) {
                return EMPTY;
            }
            ArrayList<RetainedMeshDraw> valid = new ArrayList<RetainedMeshDraw>(draws.size());
            for (int i = 0; i < draws.size(); i++) {
                RetainedMeshDraw draw = draws.get(i);
                if (draw != null && draw.geometry != null && draw.geometry.vertexCount > 0) {
                    valid.add(draw);
                }
            }
            if (valid.isEmpty()) {
                return EMPTY;
            }
            return new RetainedSceneSnapshot(valid.toArray(new RetainedMeshDraw[valid.size()]),
                    perspective, scale, clipDistance);
        }

        /**
         * True when any draw uses exactly this geometry object.
         */
        boolean uses(RetainedMeshGeometry geometry) {
            if (geometry == null) {
                return false;
            }
            for (int i = 0; i < draws.length; i++) {
                RetainedMeshDraw draw = draws[i];
                if (draw != null && draw.geometry == geometry) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Display names for renderer ids in the logs; unknown ids print their number.
     */
    private static String rendererName(int rendererType) {
        switch (rendererType) {
            case 0: return "Noop";
            case 2: return "Direct3D 11";
            case 3: return "Direct3D 12";
            case 5: return "Metal";
            case 8: return "OpenGL";
            case 7: return "OpenGL ES";
            case 9: return "Vulkan";
            default: return "type " + rendererType;
        }
    }

    /**
     * Serializes four-float vertices to little-endian bytes, writing the color slot as raw int
     * bits so the packed ABGR reaches the color attribute unchanged. Expects a length that is a
     * multiple of 4.
     */
    private static ByteBuffer vertexBufferBytes(float[] vertices) {
        int byteCount = vertices.length * Float.BYTES;
        ByteBuffer buffer = reusableVertexUploadBuffer(byteCount);
        for (int i = 0; i < vertices.length; i += 4) {
            buffer.putFloat(vertices[i]);
            buffer.putFloat(vertices[i + 1]);
            buffer.putFloat(vertices[i + 2]);
            buffer.putInt(Float.floatToRawIntBits(vertices[i + 3]));
        }
        buffer.flip();
        return buffer;
    }

    /**
     * Reuses this thread's direct buffer when it is large enough, otherwise allocates a bigger
     * one; the position is reset and the limit set to the requested size.
     */
    private static ByteBuffer reusableVertexUploadBuffer(int byteCount) {
        ByteBuffer buffer = vertexUploadScratch.get();
        if (buffer == null || buffer.capacity() < byteCount) {
            buffer = ByteBuffer.allocateDirect(byteCount).order(ByteOrder.LITTLE_ENDIAN);
            vertexUploadScratch.set(buffer);
        }
        buffer.clear();
        buffer.limit(byteCount);
        return buffer;
    }

    /**
     * Draws the background quad with identity transforms; does nothing without a program, a buffer
     * or vertices.
     */
    private static void renderGradientBackground(short program,
                                                 short gradientVertexBuffer,
                                                 int vertexCount,
                                                 long state,
                                                 int viewId) {
        if (program == -1 || gradientVertexBuffer == -1
                || vertexCount <= 0) {
            return;
        }

        float[] identity = new float[16];
        identity(identity);
        BGFX.bgfx_set_view_transform(viewId, identity, identity);
        BGFX.bgfx_set_transform(identity);
        BGFX.bgfx_set_vertex_buffer(0, gradientVertexBuffer, 0, vertexCount);
        BGFX.bgfx_set_state(state, 0);
        BGFX.bgfx_submit(viewId, program, 0, BGFX.BGFX_DISCARD_ALL);
    }

    /**
     * Draws the 24-vertex border band with color writes only.
     */
    private static void renderViewBorder(short program, short borderVertexBuffer, int viewId) {
        if (program == -1 || borderVertexBuffer == -1) {
            return;
        }

        float[] identity = new float[16];
        identity(identity);
        BGFX.bgfx_set_view_transform(viewId, identity, identity);
        BGFX.bgfx_set_transform(identity);
        BGFX.bgfx_set_vertex_buffer(0, borderVertexBuffer, 0, 24);
        BGFX.bgfx_set_state(BGFX.BGFX_STATE_WRITE_RGB | BGFX.BGFX_STATE_WRITE_A, 0);
        BGFX.bgfx_submit(viewId, program, 0, BGFX.BGFX_DISCARD_ALL);
    }

    /**
     * Same draw for the focus band.
     */
    private static void renderFocusBorder(short program, short borderVertexBuffer, int viewId) {
        if (program == -1 || borderVertexBuffer == -1) {
            return;
        }

        float[] identity = new float[16];
        identity(identity);
        BGFX.bgfx_set_view_transform(viewId, identity, identity);
        BGFX.bgfx_set_transform(identity);
        BGFX.bgfx_set_vertex_buffer(0, borderVertexBuffer, 0, 24);
        BGFX.bgfx_set_state(BGFX.BGFX_STATE_WRITE_RGB | BGFX.BGFX_STATE_WRITE_A, 0);
        BGFX.bgfx_submit(viewId, program, 0, BGFX.BGFX_DISCARD_ALL);
    }

    private static float[] borderVertices(int colorAbgr, float inset) {
        float left = -1f + inset;
        float right = 1f - inset;
        float bottom = -1f + inset;
        float top = 1f - inset;
        float z = 0.95f;
        float color = Float.intBitsToFloat(colorAbgr);
        return new float[] {
                left, bottom, z, color,
                right, bottom, z, color,
                right, bottom, z, color,
                right, top, z, color,
                right, top, z, color,
                left, top, z, color,
                left, top, z, color,
                left, bottom, z, color
        };
    }

    /**
     * Modes 1 to 3 are fixed gradients given with the top color first; 0 and any other value give
     * a flat quad in the viewer's background color.
     */
    private static float[] backgroundVertices(int mode, int flatColorAbgr) {
        switch (mode) {
            case 1:
                return verticalGradientVertices(0xfffff3f3, 0xffffe6e6);
            case 2:
                return splitVerticalGradientVertices(0xfff2f2f2, 0xffffffff, 0xfff6f6f6);
            case 3:
                return verticalGradientVertices(0xffbaab7f, 0xffe2eaea);
            default:
                return verticalGradientVertices(flatColorAbgr, flatColorAbgr);
        }
    }

    /**
     * Two triangles covering NDC -1 to 1 at z 0, bottom vertices in one color and top vertices in
     * the other, so the GPU interpolates a vertical gradient.
     */
    private static float[] verticalGradientVertices(int topColorAbgr, int bottomColorAbgr) {
        float topColor = Float.intBitsToFloat(topColorAbgr);
        float bottomColor = Float.intBitsToFloat(bottomColorAbgr);
        return new float[] {
                -1f, -1f, 0f, bottomColor,
                1f, -1f, 0f, bottomColor,
                -1f, 1f, 0f, topColor,
                1f, -1f, 0f, bottomColor,
                1f, 1f, 0f, topColor,
                -1f, 1f, 0f, topColor
        };
    }

    /**
     * Four triangles: the lower half blends bottom to middle and the upper half middle to top,
     * split at NDC y 0.
     */
    private static float[] splitVerticalGradientVertices(int topColorAbgr, int middleColorAbgr, int bottomColorAbgr) {
        float topColor = Float.intBitsToFloat(topColorAbgr);
        float middleColor = Float.intBitsToFloat(middleColorAbgr);
        float bottomColor = Float.intBitsToFloat(bottomColorAbgr);
        return new float[] {
                -1f, -1f, 0f, bottomColor,
                1f, -1f, 0f, bottomColor,
                -1f, 0f, 0f, middleColor,
                1f, -1f, 0f, bottomColor,
                1f, 0f, 0f, middleColor,
                -1f, 0f, 0f, middleColor,
                -1f, 0f, 0f, middleColor,
                1f, 0f, 0f, middleColor,
                -1f, 1f, 0f, topColor,
                1f, 0f, 0f, middleColor,
                1f, 1f, 0f, topColor,
                -1f, 1f, 0f, topColor
        };
    }

    /**
     * Four bands of two triangles each, 24 vertices at depth 0.97. Pixel inset and thickness turn
     * into NDC at 2 / size per pixel, so on a 400-pixel-wide canvas 1 pixel is 0.005 in x. The
     * inner edges are clamped so bands never cross.
     */
    private static float[] borderBandVertices(int colorAbgr,
                                              int canvasWidth,
                                              int canvasHeight,
                                              float pixelInset,
                                              float pixelThickness) {
        float xInset = Math.max(0f, pixelInset) * 2f / Math.max(1f, canvasWidth);
        float yInset = Math.max(0f, pixelInset) * 2f / Math.max(1f, canvasHeight);
        float xThickness = Math.max(1f, pixelThickness) * 2f / Math.max(1f, canvasWidth);
        float yThickness = Math.max(1f, pixelThickness) * 2f / Math.max(1f, canvasHeight);

        float left = -1f + xInset;
        float right = 1f - xInset;
        float bottom = -1f + yInset;
        float top = 1f - yInset;
        float innerLeft = Math.min(right, left + xThickness);
        float innerRight = Math.max(left, right - xThickness);
        float innerBottom = Math.min(top, bottom + yThickness);
        float innerTop = Math.max(bottom, top - yThickness);
        float z = 0.97f;
        float color = Float.intBitsToFloat(colorAbgr);

        return new float[] {
                // Bottom.
                left, bottom, z, color, right, bottom, z, color, left, innerBottom, z, color,
                right, bottom, z, color, right, innerBottom, z, color, left, innerBottom, z, color,
                // Top.
                left, innerTop, z, color, right, innerTop, z, color, left, top, z, color,
                right, innerTop, z, color, right, top, z, color, left, top, z, color,
                // Left.
                left, innerBottom, z, color, innerLeft, innerBottom, z, color, left, innerTop, z, color,
                innerLeft, innerBottom, z, color, innerLeft, innerTop, z, color, left, innerTop, z, color,
                // Right.
                innerRight, innerBottom, z, color, right, innerBottom, z, color, innerRight, innerTop, z, color,
                right, innerBottom, z, color, right, innerTop, z, color, innerRight, innerTop, z, color
        };
    }

    private static float[] fitSceneVertices(SceneSnapshot snapshot) {
        float[] in = snapshot.vertices;
        float[] out = new float[in.length];
        float centerX = 0.5f * (snapshot.minX + snapshot.maxX);
        float centerY = 0.5f * (snapshot.minY + snapshot.maxY);
        float centerZ = 0.5f * (snapshot.minZ + snapshot.maxZ);
        float rangeX = Math.max(0.0001f, snapshot.maxX - snapshot.minX);
        float rangeY = Math.max(0.0001f, snapshot.maxY - snapshot.minY);
        float rangeZ = Math.max(0.0001f, snapshot.maxZ - snapshot.minZ);
        float scale = 1.55f / Math.max(rangeX, rangeY);

        for (int i = 0; i + 3 < in.length; i += 4) {
            out[i] = (in[i] - centerX) * scale;
            out[i + 1] = (in[i + 1] - centerY) * scale;
            out[i + 2] = 0.5f + ((in[i + 2] - centerZ) / rangeZ) * 0.20f;
            out[i + 3] = in[i + 3];
        }
        return out;
    }

    /**
     * Whole-snapshot form of the CPU projection used for scene chunks; it gives the selection and
     * halo rasterizers the same mapping as the drawn scene.
     */
    private static float[] projectSceneVertices(SceneSnapshot snapshot, int canvasWidth, int canvasHeight) {
        float[] in = snapshot.vertices;
        float[] out = new float[in.length];
        float width = Math.max(1f, canvasWidth);
        float height = Math.max(1f, canvasHeight);
        float scale = Math.max(0.0001f, snapshot.scale);
        float rangeZ = Math.max(0.0001f, snapshot.maxZ - snapshot.minZ);
        float centerZ = 0.5f * (snapshot.minZ + snapshot.maxZ);
        for (int i = 0; i + 3 < in.length; i += 4) {
            float x = in[i];
            float y = in[i + 1];
            float z = in[i + 2];
            if (snapshot.perspective) {
                float depth = Math.max(0.0001f, Math.abs(z));
                x /= depth;
                y /= depth;
            }
            out[i] = -2f * x * scale / width;
            out[i + 1] = 2f * y * scale / height;
            out[i + 2] = 0.5f + ((z - centerZ) / rangeZ) * 0.20f;
            out[i + 3] = in[i + 3];
        }
        return out;
    }

    /**
     * Converts captured depth lines from screen pixels to NDC and maps view z with the scene depth
     * range, falling back to the lines' own z range and then to 0 to 1. Depth is scaled by 0.9999
     * so a line at the same depth as a surface lies slightly nearer and passes the less-or-equal
     * test; the range center maps to 0.49995.
     */
    private static float[] projectDepthLineVertices(OverlaySnapshot lineSnapshot,
                                                    ProjectionDepthRange depthRange,
                                                    int canvasWidth,
                                                    int canvasHeight) {
        if (lineSnapshot == null || lineSnapshot.vertices == null || lineSnapshot.vertices.length < 8) {
            return new float[0];
        }
        float[] in = lineSnapshot.vertices;
        float[] out = new float[in.length];
        float width = Math.max(1f, canvasWidth);
        float height = Math.max(1f, canvasHeight);
        float minZ = depthRange == null ? Float.POSITIVE_INFINITY : depthRange.minZ;
        float maxZ = depthRange == null ? Float.NEGATIVE_INFINITY : depthRange.maxZ;
        if (!Float.isFinite(minZ) || !Float.isFinite(maxZ) || maxZ <= minZ) {
            for (int i = 0; i + 3 < in.length; i += 4) {
                float z = in[i + 2];
                if (Float.isFinite(z)) {
                    minZ = Math.min(minZ, z);
                    maxZ = Math.max(maxZ, z);
                }
            }
        }
        if (!Float.isFinite(minZ) || !Float.isFinite(maxZ) || maxZ <= minZ) {
            minZ = 0f;
            maxZ = 1f;
        }
        float rangeZ = Math.max(0.0001f, maxZ - minZ);
        float centerZ = 0.5f * (minZ + maxZ);
        for (int i = 0; i + 3 < in.length; i += 4) {
            out[i] = screenToNdcX(in[i], width);
            out[i + 1] = screenToNdcY(in[i + 1], height);
            out[i + 2] = clampDepth((0.5f + ((in[i + 2] - centerZ) / rangeZ) * 0.20f) * 0.9999f);
            out[i + 3] = in[i + 3];
        }
        return out;
    }

    /**
     * Range from the opaque and transparent snapshots only.
     */
    private static ProjectionDepthRange projectionDepthRange(SceneSnapshot sceneSnapshot,
                                                             SceneSnapshot transparentSnapshot) {
        return projectionDepthRange(sceneSnapshot, (ProjectionDepthRange) null, transparentSnapshot);
    }

    /**
     * Wraps the retained snapshot's range and signature when it has draws.
     */
    private static ProjectionDepthRange projectionDepthRange(SceneSnapshot sceneSnapshot,
                                                             RetainedSceneSnapshot retainedSnapshot,
                                                             SceneSnapshot transparentSnapshot) {
        ProjectionDepthRange retainedDepthRange = null;
        if (retainedSnapshot != null && retainedSnapshot.drawCount > 0) {
            retainedDepthRange = new ProjectionDepthRange(retainedSnapshot.minZ, retainedSnapshot.maxZ,
                    retainedSnapshot.signature);
        }

        return projectionDepthRange(sceneSnapshot, retainedDepthRange, transparentSnapshot);
    }

    /**
     * Union of the z bounds of every non-empty input, with a signature over the inputs' signatures
     * and the final bounds; no input gives 0 to 1. Opaque z 2 to 8 with transparent z 5 to 12
     * gives 2 to 12.
     */
    private static ProjectionDepthRange projectionDepthRange(SceneSnapshot sceneSnapshot,
                                                             ProjectionDepthRange retainedDepthRange,
                                                             SceneSnapshot transparentSnapshot) {
        float minZ = Float.POSITIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        long signature = 0xcbf29ce484222325L;
        if (sceneSnapshot != null && sceneSnapshot.vertexCount > 0) {
            minZ = Math.min(minZ, sceneSnapshot.minZ);
            maxZ = Math.max(maxZ, sceneSnapshot.maxZ);
            signature = mixHash(signature, (int) sceneSnapshot.signature);
            signature = mixHash(signature, (int) (sceneSnapshot.signature >>> 32));
        }
        if (retainedDepthRange != null) {
            minZ = Math.min(minZ, retainedDepthRange.minZ);
            maxZ = Math.max(maxZ, retainedDepthRange.maxZ);
            signature = mixHash(signature, (int) retainedDepthRange.signature);
            signature = mixHash(signature, (int) (retainedDepthRange.signature >>> 32));
        }
        if (transparentSnapshot != null && transparentSnapshot.vertexCount > 0) {
            minZ = Math.min(minZ, transparentSnapshot.minZ);
            maxZ = Math.max(maxZ, transparentSnapshot.maxZ);
            signature = mixHash(signature, (int) transparentSnapshot.signature);
            signature = mixHash(signature, (int) (transparentSnapshot.signature >>> 32));
        }
        if (!Float.isFinite(minZ) || !Float.isFinite(maxZ) || maxZ <= minZ) {
            minZ = 0f;
            maxZ = 1f;
        }
        signature = mixHash(signature, Float.floatToIntBits(minZ));
        signature = mixHash(signature, Float.floatToIntBits(maxZ));
        return new ProjectionDepthRange(minZ, maxZ, signature);
    }

    /**
     * A native window or layer handle for bgfx, plus whatever must stay alive with it: retained
     * JAWT objects on the Cocoa view and Metal layer paths, or a macOS native view host.
     */
    private static class NativeSurface {
        final long nativeWindowHandle;
        final long nativeDisplayHandle;
        final JAWT awt;
        final JAWTDrawingSurface drawingSurface;
        final JAWTDrawingSurfaceInfo surfaceInfo;
        final boolean locked;
        final MacNativeGpuViewHost macViewHost;

        NativeSurface(long nativeWindowHandle, long nativeDisplayHandle) {
            this(nativeWindowHandle, nativeDisplayHandle, null, null, null, false, null);
        }

        NativeSurface(long nativeWindowHandle, long nativeDisplayHandle, MacNativeGpuViewHost macViewHost) {
            this(nativeWindowHandle, nativeDisplayHandle, null, null, null, false, macViewHost);
        }

        NativeSurface(long nativeWindowHandle,
                      long nativeDisplayHandle,
                      JAWT awt,
                      JAWTDrawingSurface drawingSurface,
                      JAWTDrawingSurfaceInfo surfaceInfo,
                      boolean locked) {
            this(nativeWindowHandle, nativeDisplayHandle, awt, drawingSurface, surfaceInfo, locked, null);
        }

        NativeSurface(long nativeWindowHandle,
                      long nativeDisplayHandle,
                      JAWT awt,
                      JAWTDrawingSurface drawingSurface,
                      JAWTDrawingSurfaceInfo surfaceInfo,
                      boolean locked,
                      MacNativeGpuViewHost macViewHost) {
            this.nativeWindowHandle = nativeWindowHandle;
            this.nativeDisplayHandle = nativeDisplayHandle;
            this.awt = awt;
            this.drawingSurface = drawingSurface;
            this.surfaceInfo = surfaceInfo;
            this.locked = locked;
            this.macViewHost = macViewHost;
        }

        /**
         * Keeps the mac view host's geometry in step with the canvas; other surfaces need nothing
         * here.
         */
        void update(Canvas canvas) {
            if (macViewHost != null) {
                macViewHost.update(canvas);
            }
        }
    }

    /**
     * Recomputes the retained depth range under a newer camera by transforming each draw's bounds
     * with worldToView times objectToWorld; the signature mixes the snapshot and camera signatures
     * with the resulting bounds.
     */
    private static ProjectionDepthRange retainedDepthRangeForCamera(RetainedSceneSnapshot snapshot, CameraSnapshot camera) {
        if (snapshot == null || snapshot.drawCount <= 0 || camera == null || camera.worldToView == null) {
            return null;
        }
        float minZ = Float.POSITIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        long signature = snapshot.signature;
        signature = mixHash(signature, (int) camera.signature);
        signature = mixHash(signature, (int) (camera.signature >>> 32));
        for (int i = 0; i < snapshot.draws.length; i++) {
            RetainedMeshDraw draw = snapshot.draws[i];
            if (draw == null || draw.geometry == null || draw.objectToWorld == null) {
                continue;
            }
            Mat4 objectToView = camera.worldToView.times(draw.objectToWorld);
            float[] range = RetainedMeshDraw.transformedZRange(draw.geometry, objectToView);
            minZ = Math.min(minZ, range[0]);
            maxZ = Math.max(maxZ, range[1]);
        }
        if (!Float.isFinite(minZ) || !Float.isFinite(maxZ) || maxZ <= minZ) {
            minZ = 0.0f;
            maxZ = 1.0f;
        }
        signature = mixHash(signature, Float.floatToIntBits(minZ));
        signature = mixHash(signature, Float.floatToIntBits(maxZ));
        return new ProjectionDepthRange(minZ, maxZ, signature);
    }

    /**
     * Keeps depth strictly inside 0 to 1, mapping non-finite values to 0.5.
     */
    private static float clampDepth(float z) {
        if (!Float.isFinite(z)) {
            return 0.5f;
        }
        if (z < 0.0001f) {
            return 0.0001f;
        }
        if (z > 0.9999f) {
            return 0.9999f;
        }
        return z;
    }

    private static float[] projectSelectionOutlineVertices(SceneSnapshot snapshot, int canvasWidth, int canvasHeight, float pixelOffset) {
        float[] out = projectSceneVertices(snapshot, canvasWidth, canvasHeight);
        float width = Math.max(1.0f, canvasWidth);
        float height = Math.max(1.0f, canvasHeight);
        float offset = Math.max(0.0f, pixelOffset);
        for (int i = 0; i + 11 < out.length; i += 12) {
            float sx1 = ndcToScreenX(out[i], width);
            float sy1 = ndcToScreenY(out[i + 1], height);
            float sx2 = ndcToScreenX(out[i + 4], width);
            float sy2 = ndcToScreenY(out[i + 5], height);
            float sx3 = ndcToScreenX(out[i + 8], width);
            float sy3 = ndcToScreenY(out[i + 9], height);
            float cx = (sx1 + sx2 + sx3) / 3.0f;
            float cy = (sy1 + sy2 + sy3) / 3.0f;
            expandProjectedVertex(out, i, sx1, sy1, cx, cy, width, height, offset);
            expandProjectedVertex(out, i + 4, sx2, sy2, cx, cy, width, height, offset);
            expandProjectedVertex(out, i + 8, sx3, sy3, cx, cy, width, height, offset);
        }
        return out;
    }

    /**
     * Builds the selection ring: rasterize the selected triangles into a mask, dilate it by the
     * outer and inner radii, and emit one quad per horizontal run that lies inside the outer
     * dilation but outside the inner one. Radii 3 and 6 give a band 4 to 6 pixels from the
     * silhouette.
     */
    private static float[] projectSelectionRingVertices(
            SceneSnapshot snapshot,
            int canvasWidth,
            int canvasHeight,
            float innerPixelOffset,
            float outerPixelOffset) {
        if (snapshot == null || snapshot.vertexCount <= 0 || canvasWidth <= 0 || canvasHeight <= 0) {
            return new float[0];
        }
        int width = Math.max(1, canvasWidth);
        int height = Math.max(1, canvasHeight);
        int innerRadius = Math.max(0, Math.round(innerPixelOffset));
        // The outer radius is at least one more than the inner, so the band is at least one pixel
        // wide.
        int outerRadius = Math.max(innerRadius + 1, Math.round(outerPixelOffset));
        boolean[] mask = rasterizeSelectionMask(snapshot, width, height);
        if (mask == null) {
            return new float[0];
        }
        boolean[] outer = dilateChebyshev(mask, width, height, outerRadius);
        boolean[] inner = innerRadius <= 0 ? mask : dilateChebyshev(mask, width, height, innerRadius);
        FloatList vertices = new FloatList(4096);
        // The ring takes the first vertex's color, which drawSelectionHighlightForMeshes sets to
        // the outline color on every vertex.
        float color = snapshot.vertices.length >= 4
                ? snapshot.vertices[3]
                : Float.intBitsToFloat(0xdccc9664);
        // Emit one quad per horizontal run of pixels inside the outer dilation but outside the inner one.
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int x = 0;
            while (x < width) {
                while (x < width && (!outer[row + x] || inner[row + x])) {
                    x++;
                }
                int start = x;
                while (x < width && outer[row + x] && !inner[row + x]) {
                    x++;
                }
                if (start < x) {
                    appendScreenQuad(vertices, start, y, x, y + 1, width, height, color);
                }
            }
        }
        return vertices.toArray();
    }

    /**
     * CPU halo: rasterize the scene's coverage, blur it twice with a 9 by 9 box through separable
     * passes, and emit runs of equal alpha outside the covered pixels as black quads carrying that
     * alpha.
     */
    private static float[] projectSceneHaloVertices(SceneSnapshot snapshot, int canvasWidth, int canvasHeight) {
        if (snapshot == null || snapshot.vertexCount <= 0 || canvasWidth <= 0 || canvasHeight <= 0) {
            return new float[0];
        }
        int width = Math.max(1, canvasWidth);
        int height = Math.max(1, canvasHeight);
        boolean[] mask = rasterizeSelectionMask(snapshot, width, height);
        if (mask == null) {
            return new float[0];
        }
        int[] horizontalBlur = new int[width * height];
        int[] verticalBlur = new int[width * height];
        // Radius 4 gives a 9-pixel kernel with an area of 81.
        int radius = Math.max(1, 4);
        int kernel = radius * 2 + 1;
        int kernelArea = kernel * kernel;
        blurMaskHorizontally(mask, horizontalBlur, width, height, radius);
        blurBufferVertically(horizontalBlur, verticalBlur, width, height, radius);
        // The first blur sums 255 per covered pixel, up to 255 * 81; dividing by 81 brings it back
        // to 0 to 255 before the second blur, which again sums up to 255 * 81.
        normalizeBlur(verticalBlur, horizontalBlur, kernelArea);
        blurBufferHorizontally(horizontalBlur, verticalBlur, width, height, radius);
        blurBufferVertically(verticalBlur, horizontalBlur, width, height, radius);
        FloatList vertices = new FloatList(8192);
        // The exponent 1 / 1.5 brightens weak halo values before scaling.
        float invSoftness = 1.0f / Math.max(0.25f, 1.5f);
        // Emit one quad per horizontal run of pixels sharing the same halo alpha.
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int x = 0;
            while (x < width) {
                int alpha = haloAlphaForPixel(mask, horizontalBlur, row + x, kernelArea, invSoftness);
                while (x < width && alpha <= 0) {
                    x++;
                    if (x < width) {
                        alpha = haloAlphaForPixel(mask, horizontalBlur, row + x, kernelArea, invSoftness);
                    }
                }
                if (x >= width) {
                    break;
                }
                int start = x;
                int runAlpha = alpha;
                while (x < width && haloAlphaForPixel(mask, horizontalBlur, row + x, kernelArea, invSoftness) == runAlpha) {
                    x++;
                }
                // The color bits hold alpha only, so the halo is black with varying alpha.
                appendScreenQuad(vertices, start, y, x, y + 1, width, height, Float.intBitsToFloat(runAlpha << 24), 0.965f);
            }
        }
        return vertices.toArray();
    }

    /**
     * Projects retained draws on the CPU into the same space as the plain scene and hands the
     * result to the halo builder; its second projection, orthographic at scale 1, then reproduces
     * the plain path's mapping.
     */
    private static float[] projectRetainedSceneHaloVertices(
            RetainedSceneSnapshot snapshot,
            ProjectionDepthRange depthRange,
            int canvasWidth,
            int canvasHeight) {
        if (snapshot == null || snapshot.drawCount <= 0 || canvasWidth <= 0 || canvasHeight <= 0) {
            return new float[0];
        }
        FloatList projected = new FloatList(Math.min(65536, Math.max(4096, snapshot.vertexCount * 4)), true);
        float width = Math.max(1.0f, canvasWidth);
        float height = Math.max(1.0f, canvasHeight);
        float scale = Math.max(0.0001f, snapshot.scale);
        ProjectionDepthRange range = depthRange == null
                ? new ProjectionDepthRange(snapshot.minZ, snapshot.maxZ, snapshot.signature)
                : depthRange;
        float rangeZ = Math.max(0.0001f, range.maxZ - range.minZ);
        float centerZ = 0.5f * (range.minZ + range.maxZ);
        for (int i = 0; i < snapshot.draws.length; i++) {
            RetainedMeshDraw draw = snapshot.draws[i];
            if (draw == null || draw.geometry == null || draw.objectToView == null || draw.geometry.vertices == null) {
                continue;
            }
            float[] in = draw.geometry.vertices;
            Mat4 t = draw.objectToView;
            for (int vertex = 0; vertex + 3 < in.length; vertex += 4) {
                float x = in[vertex];
                float y = in[vertex + 1];
                float z = in[vertex + 2];
                // Same homogeneous transform and w guard as transformedZ.
                double w = t.m41 * x + t.m42 * y + t.m43 * z + t.m44;
                if (Math.abs(w) < 1.0e-12) {
                    w = w < 0.0 ? -1.0e-12 : 1.0e-12;
                }
                float viewX = (float) ((t.m11 * x + t.m12 * y + t.m13 * z + t.m14) / w);
                float viewY = (float) ((t.m21 * x + t.m22 * y + t.m23 * z + t.m24) / w);
                float viewZ = (float) ((t.m31 * x + t.m32 * y + t.m33 * z + t.m34) / w);
                if (snapshot.perspective) {
                    float depth = Math.max(0.0001f, Math.abs(viewZ));
                    viewX /= depth;
                    viewY /= depth;
                }
                projected.addSceneVertex(
                        viewX * scale,
                        viewY * scale,
                        0.5f + ((viewZ - centerZ) / rangeZ) * 0.20f,
                        in[vertex + 3]);
            }
        }
        SceneSnapshot projectedSnapshot = projected.toSceneSnapshot(false, 1.0f, snapshot.clipDistance);
        return projectSceneHaloVertices(projectedSnapshot, canvasWidth, canvasHeight);
    }

    /**
     * Signature over the sources the CPU halo is built from; empty sources do not contribute.
     */
    private static long haloSourceSignature(SceneSnapshot sceneSnapshot, RetainedSceneSnapshot retainedSnapshot) {
        long hash = 0xcbf29ce484222325L;
        if (sceneSnapshot != null && sceneSnapshot.vertexCount > 0) {
            hash = mixHash(hash, (int) sceneSnapshot.signature);
            hash = mixHash(hash, (int) (sceneSnapshot.signature >>> 32));
        }
        if (retainedSnapshot != null && retainedSnapshot.drawCount > 0) {
            hash = mixHash(hash, (int) retainedSnapshot.signature);
            hash = mixHash(hash, (int) (retainedSnapshot.signature >>> 32));
        }
        return hash;
    }

    /**
     * Triangle total across the sources, compared with the 20,000 limit.
     */
    private static int cpuHaloTriangleCount(SceneSnapshot sceneSnapshot, RetainedSceneSnapshot retainedSnapshot) {
        int triangles = 0;
        if (sceneSnapshot != null && sceneSnapshot.vertexCount > 0) {
            triangles += sceneSnapshot.triangleCount;
        }
        if (retainedSnapshot != null && retainedSnapshot.vertexCount > 0) {
            triangles += retainedSnapshot.vertexCount / 3;
        }
        return triangles;
    }

    /**
     * Covered pixels get no halo. Otherwise the blurred coverage becomes 0 to 1, is raised to
     * invSoftness, scaled by 0.05 and capped at 0.35, then turned into a byte; full surrounding
     * coverage gives 0.05 * 255, rounded to 13.
     */
    private static int haloAlphaForPixel(boolean[] mask, int[] blurredMask, int index, int kernelArea, float invSoftness) {
        if (mask[index]) {
            return 0;
        }
        float halo = blurredMask[index] / (255.0f * kernelArea);
        if (halo <= 0.0001f) {
            return 0;
        }
        halo = (float) Math.pow(halo, invSoftness);
        int alpha = Math.round(Math.min(0.35f, halo * 0.05f) * 255.0f);
        return alpha <= 0 ? 0 : Math.min(255, alpha);
    }

    /**
     * Sliding-window sum of 255 per covered pixel over x - radius to x + radius, with edge pixels
     * repeated past the borders.
     */
    private static void blurMaskHorizontally(boolean[] mask, int[] out, int width, int height, int radius) {
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int sum = 0;
            for (int dx = -radius; dx <= radius; dx++) {
                int xx = Math.max(0, Math.min(width - 1, dx));
                if (mask[row + xx]) {
                    sum += 255;
                }
            }
            for (int x = 0; x < width; x++) {
                out[row + x] = sum;
                int remove = Math.max(0, x - radius);
                int add = Math.min(width - 1, x + radius + 1);
                if (mask[row + add]) {
                    sum += 255;
                }
                if (mask[row + remove]) {
                    sum -= 255;
                }
            }
        }
    }

    /**
     * Same sliding window over integer values.
     */
    private static void blurBufferHorizontally(int[] in, int[] out, int width, int height, int radius) {
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int sum = 0;
            for (int dx = -radius; dx <= radius; dx++) {
                int xx = Math.max(0, Math.min(width - 1, dx));
                sum += in[row + xx];
            }
            for (int x = 0; x < width; x++) {
                out[row + x] = sum;
                int remove = Math.max(0, x - radius);
                int add = Math.min(width - 1, x + radius + 1);
                sum += in[row + add] - in[row + remove];
            }
        }
    }

    /**
     * Vertical sliding window, column by column, with the same edge repetition.
     */
    private static void blurBufferVertically(int[] in, int[] out, int width, int height, int radius) {
        for (int x = 0; x < width; x++) {
            int sum = 0;
            for (int dy = -radius; dy <= radius; dy++) {
                int yy = Math.max(0, Math.min(height - 1, dy));
                sum += in[yy * width + x];
            }
            for (int y = 0; y < height; y++) {
                out[y * width + x] = sum;
                int remove = Math.max(0, y - radius);
                int add = Math.min(height - 1, y + radius + 1);
                sum += in[add * width + x] - in[remove * width + x];
            }
        }
    }

    /**
     * Integer division by the kernel area, clamped to 0 to 255.
     */
    private static void normalizeBlur(int[] in, int[] out, int divisor) {
        divisor = Math.max(1, divisor);
        for (int i = 0; i < in.length; i++) {
            int value = in[i] / divisor;
            out[i] = Math.max(0, Math.min(255, value));
        }
    }

    /**
     * Projects the snapshot with the scene mapping, converts to pixels and marks pixel centers
     * inside each triangle, accepting either winding with a small tolerance. Degenerate and
     * non-finite triangles are skipped; null comes back when no pixel is covered.
     */
    private static boolean[] rasterizeSelectionMask(SceneSnapshot snapshot, int width, int height) {
        float[] projected = projectSceneVertices(snapshot, width, height);
        boolean[] mask = new boolean[width * height];
        boolean any = false;
        for (int i = 0; i + 11 < projected.length; i += 12) {
            float x1 = ndcToScreenX(projected[i], width);
            float y1 = ndcToScreenY(projected[i + 1], height);
            float x2 = ndcToScreenX(projected[i + 4], width);
            float y2 = ndcToScreenY(projected[i + 5], height);
            float x3 = ndcToScreenX(projected[i + 8], width);
            float y3 = ndcToScreenY(projected[i + 9], height);
            if (!Float.isFinite(x1) || !Float.isFinite(y1) || !Float.isFinite(x2) || !Float.isFinite(y2)
                    || !Float.isFinite(x3) || !Float.isFinite(y3)) {
                continue;
            }
            float area = edgeValue(x1, y1, x2, y2, x3, y3);
            // A near-zero area means a degenerate triangle with no interior.
            if (Math.abs(area) < 0.0001f) {
                continue;
            }
            int minX = Math.max(0, (int) Math.floor(Math.min(x1, Math.min(x2, x3))));
            int maxX = Math.min(width - 1, (int) Math.ceil(Math.max(x1, Math.max(x2, x3))));
            int minY = Math.max(0, (int) Math.floor(Math.min(y1, Math.min(y2, y3))));
            int maxY = Math.min(height - 1, (int) Math.ceil(Math.max(y1, Math.max(y2, y3))));
            if (minX > maxX || minY > maxY) {
                continue;
            }
            boolean positive = area > 0.0f;
            for (int y = minY; y <= maxY; y++) {
                float py = y + 0.5f;
                int row = y * width;
                for (int x = minX; x <= maxX; x++) {
                    float px = x + 0.5f;
                    float e1 = edgeValue(x1, y1, x2, y2, px, py);
                    float e2 = edgeValue(x2, y2, x3, y3, px, py);
                    float e3 = edgeValue(x3, y3, x1, y1, px, py);
                    if ((positive && e1 >= -0.0001f && e2 >= -0.0001f && e3 >= -0.0001f)
                            || (!positive && e1 <= 0.0001f && e2 <= 0.0001f && e3 <= 0.0001f)) {
                        mask[row + x] = true;
                        any = true;
                    }
                }
            }
        }
        return any ? mask : null;
    }

    /**
     * Marks every pixel within radius in x and in y of a set pixel, using a horizontal then a
     * vertical sliding count. Radius 0 returns the input unchanged.
     */
    private static boolean[] dilateChebyshev(boolean[] mask, int width, int height, int radius) {
        if (mask == null || radius <= 0) {
            return mask;
        }
        boolean[] horizontal = new boolean[mask.length];
        boolean[] output = new boolean[mask.length];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int count = 0;
            for (int x = 0; x <= radius && x < width; x++) {
                if (mask[row + x]) {
                    count++;
                }
            }
            for (int x = 0; x < width; x++) {
                horizontal[row + x] = count > 0;
                int remove = x - radius;
                int add = x + radius + 1;
                if (remove >= 0 && mask[row + remove]) {
                    count--;
                }
                if (add < width && mask[row + add]) {
                    count++;
                }
            }
        }
        for (int x = 0; x < width; x++) {
            int count = 0;
            for (int y = 0; y <= radius && y < height; y++) {
                if (horizontal[y * width + x]) {
                    count++;
                }
            }
            for (int y = 0; y < height; y++) {
                output[y * width + x] = count > 0;
                int remove = y - radius;
                int add = y + radius + 1;
                if (remove >= 0 && horizontal[remove * width + x]) {
                    count--;
                }
                if (add < height && horizontal[add * width + x]) {
                    count++;
                }
            }
        }
        return output;
    }

    /**
     * Twice the signed area of the triangle a, b, p; its sign tells which side of edge ab the
     * point lies on.
     */
    private static float edgeValue(float ax, float ay, float bx, float by, float px, float py) {
        return (px - ax) * (by - ay) - (py - ay) * (bx - ax);
    }

    /**
     * Uses the default overlay depth 0.97.
     */
    private static void appendScreenQuad(
            FloatList vertices,
            int left,
            int top,
            int right,
            int bottom,
            int canvasWidth,
            int canvasHeight,
            float color) {
        appendScreenQuad(vertices, left, top, right, bottom, canvasWidth, canvasHeight, color, 0.97f);
    }

    /**
     * Two triangles covering the pixel rectangle from (left, top) to (right, bottom) in NDC;
     * screen y grows downward while NDC y grows upward.
     */
    private static void appendScreenQuad(
            FloatList vertices,
            int left,
            int top,
            int right,
            int bottom,
            int canvasWidth,
            int canvasHeight,
            float color,
            float z) {
        float x0 = screenToNdcX(left, canvasWidth);
        float x1 = screenToNdcX(right, canvasWidth);
        float y0 = screenToNdcY(top, canvasHeight);
        float y1 = screenToNdcY(bottom, canvasHeight);
        appendRawVertex(vertices, x0, y1, z, color);
        appendRawVertex(vertices, x1, y1, z, color);
        appendRawVertex(vertices, x0, y0, z, color);
        appendRawVertex(vertices, x1, y1, z, color);
        appendRawVertex(vertices, x1, y0, z, color);
        appendRawVertex(vertices, x0, y0, z, color);
    }

    private static void appendRawVertex(FloatList vertices, float x, float y, float z, float color) {
        vertices.add(x);
        vertices.add(y);
        vertices.add(z);
        vertices.add(color);
    }

    private static float[] projectSelectionGapVertices(
            SceneSnapshot snapshot,
            int canvasWidth,
            int canvasHeight,
            float pixelOffset,
            int backgroundMode,
            int flatColorAbgr) {
        float[] out = projectSelectionOutlineVertices(snapshot, canvasWidth, canvasHeight, pixelOffset);
        for (int i = 0; i + 3 < out.length; i += 4) {
            out[i + 3] = Float.intBitsToFloat(backgroundColorForNdcY(out[i + 1], backgroundMode, flatColorAbgr));
        }
        return out;
    }

    private static void expandProjectedVertex(
            float[] vertices,
            int index,
            float sx,
            float sy,
            float cx,
            float cy,
            float width,
            float height,
            float offset) {
        float dx = sx - cx;
        float dy = sy - cy;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.0001f) {
            return;
        }
        float expandedX = sx + dx / len * offset;
        float expandedY = sy + dy / len * offset;
        vertices[index] = screenToNdcX(expandedX, width);
        vertices[index + 1] = screenToNdcY(expandedY, height);
    }

    private static int backgroundColorForNdcY(float ndcY, int mode, int flatColorAbgr) {
        switch (mode) {
            case 1:
                return interpolateAbgr(0xffffe6e6, 0xfffff3f3, normalizeNdcY(ndcY));
            case 2:
                if (ndcY < 0.0f) {
                    return interpolateAbgr(0xfff6f6f6, 0xffffffff, normalizeNdcY(ndcY) * 2.0f);
                }
                return interpolateAbgr(0xffffffff, 0xfff2f2f2, (normalizeNdcY(ndcY) - 0.5f) * 2.0f);
            case 3:
                return interpolateAbgr(0xffe2eaea, 0xffbaab7f, normalizeNdcY(ndcY));
            case 0:
            default:
                return flatColorAbgr;
        }
    }

    private static float normalizeNdcY(float ndcY) {
        return clamp01(ndcY * 0.5f + 0.5f);
    }

    private static int interpolateAbgr(int bottomColorAbgr, int topColorAbgr, float amount) {
        float t = clamp01(amount);
        int a = interpolateChannel(bottomColorAbgr >>> 24 & 0xFF, topColorAbgr >>> 24 & 0xFF, t);
        int b = interpolateChannel(bottomColorAbgr >>> 16 & 0xFF, topColorAbgr >>> 16 & 0xFF, t);
        int g = interpolateChannel(bottomColorAbgr >>> 8 & 0xFF, topColorAbgr >>> 8 & 0xFF, t);
        int r = interpolateChannel(bottomColorAbgr & 0xFF, topColorAbgr & 0xFF, t);
        return a << 24 | b << 16 | g << 8 | r;
    }

    private static int interpolateChannel(int bottom, int top, float amount) {
        return Math.round(bottom + (top - bottom) * amount);
    }

    private static float clamp01(float value) {
        if (value < 0.0f) {
            return 0.0f;
        }
        if (value > 1.0f) {
            return 1.0f;
        }
        return value;
    }

    /**
     * Inverse of screenToNdcX: NDC -1 maps to pixel 0 and 1 to width.
     */
    private static float ndcToScreenX(float x, float width) {
        return (x * 0.5f + 0.5f) * width;
    }

    /**
     * NDC y 1 maps to the top row, 0.
     */
    private static float ndcToScreenY(float y, float height) {
        return (0.5f - y * 0.5f) * height;
    }

    /**
     * Pixel 0 maps to -1 and width to 1; 200 on an 800-pixel canvas gives -0.5.
     */
    private static float screenToNdcX(float x, float width) {
        return x / width * 2.0f - 1.0f;
    }

    /**
     * Flips y, so row 0 is NDC 1 and row height is NDC -1.
     */
    private static float screenToNdcY(float y, float height) {
        return 1.0f - y / height * 2.0f;
    }

    private static void logSceneSnapshot(SceneSnapshot snapshot) {
        String key = snapshot.triangleCount + ":" + formatBounds(snapshot.minX, snapshot.maxX) + ":"
                + formatBounds(snapshot.minY, snapshot.maxY) + ":" + formatBounds(snapshot.minZ, snapshot.maxZ);
        if (!key.equals(lastSceneSnapshotLog)) {
            System.out.println("LWJGL bgfx scene snapshot: " + snapshot.triangleCount + " triangles, view-space x "
                    + formatBounds(snapshot.minX, snapshot.maxX) + " y " + formatBounds(snapshot.minY, snapshot.maxY)
                    + " z " + formatBounds(snapshot.minZ, snapshot.maxZ));
            lastSceneSnapshotLog = key;
        }
    }

    private static String formatBounds(float min, float max) {
        return String.format(Locale.ROOT, "%.3f..%.3f", Float.valueOf(min), Float.valueOf(max));
    }

    private static void adsProjection(float[] m, SceneSnapshot snapshot, int width, int height, boolean homogeneousDepth) {
        adsProjection(m, snapshot, null, width, height, homogeneousDepth);
    }

    /**
     * Uses the snapshot's own projection parameters.
     */
    private static void adsProjection(float[] m, SceneSnapshot snapshot, ProjectionDepthRange depthRange, int width,
            int height, boolean homogeneousDepth) {
        adsProjection(m, snapshot.perspective, snapshot.scale, snapshot.clipDistance, depthRange, width, height,
                homogeneousDepth);
    }

    /**
     * Builds a projection in bgfx's column-major layout that matches the CPU scene projection: x
     * and y scaled by 2 * scale / size with x flipped, and in perspective w taken from view z.
     * Perspective near is the clip distance, orthographic near sits 1000 below the range, and far
     * extends past the range by at least 100; clip 0.1 with z 2 to 12 gives near 0.1 and far 112.
     */
    private static void adsProjection(float[] m, boolean perspective, float scale, float clipDistance,
            ProjectionDepthRange depthRange, int width, int height, boolean homogeneousDepth) {
        for (int i = 0; i < 16; i++) {
            m[i] = 0.0f;
        }
        float minZ = depthRange == null ? 0.0f : depthRange.minZ;
        float maxZ = depthRange == null ? 1.0f : depthRange.maxZ;
        float near = perspective ? Math.max(0.01f, clipDistance) : Math.max(0.01f, minZ - 1000.0f);
        float far = Math.max(near + 1.0f, maxZ + Math.max(100.0f, Math.abs(maxZ - minZ) * 2.0f));
        scale = Math.max(0.0001f, scale);
        float w = Math.max(1.0f, width);
        float h = Math.max(1.0f, height);
        if (perspective) {
            m[0] = -2.0f * scale / w;
            m[5] = 2.0f * scale / h;
            m[11] = 1.0f;
        } else {
            m[0] = -2.0f * scale / w;
            m[5] = 2.0f * scale / h;
            m[15] = 1.0f;
        }
        // Homogeneous depth maps near to far onto -1 to 1, otherwise onto 0 to 1.
        if (homogeneousDepth) {
            m[10] = (far + near) / (far - near);
            m[14] = -(2.0f * far * near) / (far - near);
        } else {
            m[10] = far / (far - near);
            m[14] = -(far * near) / (far - near);
        }
    }

    /**
     * Transposes the row-major Mat4 into the column-major float layout bgfx expects; m14, m24 and
     * m34 land in out[12] to out[14].
     */
    private static void objectToBgfxMatrix(Mat4 source, float[] out) {
        if (source == null || out == null || out.length < 16) {
            return;
        }
        out[0] = (float) source.m11;
        out[1] = (float) source.m21;
        out[2] = (float) source.m31;
        out[3] = (float) source.m41;
        out[4] = (float) source.m12;
        out[5] = (float) source.m22;
        out[6] = (float) source.m32;
        out[7] = (float) source.m42;
        out[8] = (float) source.m13;
        out[9] = (float) source.m23;
        out[10] = (float) source.m33;
        out[11] = (float) source.m43;
        out[12] = (float) source.m14;
        out[13] = (float) source.m24;
        out[14] = (float) source.m34;
        out[15] = (float) source.m44;
    }

    /**
     * Loads the main vertex and fragment shaders; the last argument lets the program own and
     * destroy them. A missing resource throws.
     */
    private static short createProgram(int rendererType) throws IOException {
        short vertexShader = loadShader(rendererType, "vs_cubes");
        short fragmentShader = loadShader(rendererType, "fs_cubes");
        return BGFX.bgfx_create_program(vertexShader, fragmentShader, true);
    }

    /**
     * Returns -1 instead of throwing when a shader resource is missing, freeing a shader that was
     * already loaded.
     */
    private static short createOptionalProgram(int rendererType, String vertexName, String fragmentName) {
        short vertexShader = -1;
        short fragmentShader = -1;
        try {
            vertexShader = loadShader(rendererType, vertexName);
            fragmentShader = loadShader(rendererType, fragmentName);
            return BGFX.bgfx_create_program(vertexShader, fragmentShader, true);
        } catch (IOException ex) {
            if (vertexShader != -1) {
                BGFX.bgfx_destroy_shader(vertexShader);
            }
            if (fragmentShader != -1) {
                BGFX.bgfx_destroy_shader(fragmentShader);
            }
            System.out.println("LWJGL bgfx optional shader unavailable: " + vertexName + "/" + fragmentName + " ("
                    + ex.getMessage() + ")");
            return -1;
        }
    }

    /**
     * Reads the compiled shader from the classpath directory for the renderer; bgfx_copy copies
     * the bytes, so the direct buffer is not needed afterwards.
     */
    private static short loadShader(int rendererType, String name) throws IOException {
        String path = "/brinetro/view/bgfx/shaders/" + shaderDirectory(rendererType) + "/" + name + ".bin";
        try (InputStream in = LWJGLBgfxCanvasDrawer.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("Missing bgfx shader resource: " + path);
            }
            byte[] bytes = in.readAllBytes();
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
            buffer.put(bytes);
            buffer.flip();
            return BGFX.bgfx_create_shader(BGFX.bgfx_copy(buffer));
        }
    }

    // Maps a bgfx renderer type id to the directory of its compiled shaders.
    private static String shaderDirectory(int rendererType) {
        // Ids 2 and 3, which rendererName calls Direct3D 11 and 12, share the dx11 directory; ids
        // not listed fall back to glsl.
        return switch (rendererType) {
            case 2, 3 -> "dx11";
            case 5 -> "metal";
            case 7 -> "essl";
            case 9 -> "spirv";
            default -> "glsl";
        };
    }

    /**
     * Sets a 4 by 4 identity matrix.
     */
    private static void identity(float[] m) {
        for (int i = 0; i < 16; i++) {
            m[i] = 0.0f;
        }
        m[0] = 1.0f;
        m[5] = 1.0f;
        m[10] = 1.0f;
        m[15] = 1.0f;
    }

    private static void rotateXY(float[] m, float ax, float ay) {
        float sx = (float) Math.sin(ax);
        float cx = (float) Math.cos(ax);
        float sy = (float) Math.sin(ay);
        float cy = (float) Math.cos(ay);
        m[0] = cy;
        m[1] = sx * sy;
        m[2] = -cx * sy;
        m[3] = 0.0f;
        m[4] = 0.0f;
        m[5] = cx;
        m[6] = sx;
        m[7] = 0.0f;
        m[8] = sy;
        m[9] = -sx * cy;
        m[10] = cx * cy;
        m[11] = 0.0f;
        m[12] = 0.0f;
        m[13] = 0.0f;
        m[14] = 0.0f;
        m[15] = 1.0f;
    }

    /**
     * Perspective with w taken from z, choosing its depth terms from homogeneousDepth as
     * adsProjection does.
     */
    private static void perspective(float[] m, float fovyDegrees, float aspect, float near, float far,
            boolean homogeneousDepth) {
        for (int i = 0; i < 16; i++) {
            m[i] = 0.0f;
        }
        float f = 1.0f / (float) Math.tan(Math.toRadians(fovyDegrees) * 0.5);
        m[0] = f / aspect;
        m[5] = f;
        m[11] = 1.0f;
        if (homogeneousDepth) {
            m[10] = (far + near) / (far - near);
            m[14] = -(2.0f * far * near) / (far - near);
        } else {
            m[10] = far / (far - near);
            m[14] = -(far * near) / (far - near);
        }
    }

    /**
     * Left-handed look-at with up along +y: forward, side and up vectors form the basis, and m[12]
     * to m[14] hold their negated dot products with the eye.
     */
    private static void lookAt(float[] m, float eyeX, float eyeY, float eyeZ, float atX, float atY, float atZ) {
        float fx = atX - eyeX;
        float fy = atY - eyeY;
        float fz = atZ - eyeZ;
        float fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx /= fl;
        fy /= fl;
        fz /= fl;
        float upX = 0.0f;
        float upY = 1.0f;
        float upZ = 0.0f;
        float sx = upY * fz - upZ * fy;
        float sy = upZ * fx - upX * fz;
        float sz = upX * fy - upY * fx;
        float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        sx /= sl;
        sy /= sl;
        sz /= sl;
        float ux = fy * sz - fz * sy;
        float uy = fz * sx - fx * sz;
        float uz = fx * sy - fy * sx;
        identity(m);
        m[0] = sx;
        m[1] = ux;
        m[2] = fx;
        m[4] = sy;
        m[5] = uy;
        m[6] = fy;
        m[8] = sz;
        m[9] = uz;
        m[10] = fz;
        m[12] = -(sx * eyeX + sy * eyeY + sz * eyeZ);
        m[13] = -(ux * eyeX + uy * eyeY + uz * eyeZ);
        m[14] = -(fx * eyeX + fy * eyeY + fz * eyeZ);
    }

    /**
     * Growable float array for vertex capture. In tracking mode it also keeps the bounds, the
     * number of finite vertices and a hash of sampled vertices, which together give the scene
     * snapshot's signature without rehashing every float.
     */
    private static class FloatList {
        private float[] data;
        private int size;
        private final boolean trackSceneVertices;
        private int trackedVertexCount;
        private float minX = Float.POSITIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY;
        private float minZ = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;
        private float maxZ = Float.NEGATIVE_INFINITY;
        private long trackedVertexHash = 0xcbf29ce484222325L;

        FloatList(int initialCapacity) {
            this(initialCapacity, false);
        }

        FloatList(int initialCapacity, boolean trackSceneVertices) {
            this.data = new float[initialCapacity];
            this.trackSceneVertices = trackSceneVertices;
        }

        boolean trackSceneVertices() {
            return this.trackSceneVertices;
        }

        /**
         * Keeps the backing array, so the next capture reuses its capacity.
         */
        void reset() {
            this.size = 0;
            this.trackedVertexCount = 0;
            this.minX = Float.POSITIVE_INFINITY;
            this.minY = Float.POSITIVE_INFINITY;
            this.minZ = Float.POSITIVE_INFINITY;
            this.maxX = Float.NEGATIVE_INFINITY;
            this.maxY = Float.NEGATIVE_INFINITY;
            this.maxZ = Float.NEGATIVE_INFINITY;
            this.trackedVertexHash = 0xcbf29ce484222325L;
        }

        void add(float value) {
            ensureCapacity(this.size + 1);
            this.data[this.size++] = value;
        }

        /**
         * Tracking lists reject vertices with non-finite coordinates; non-tracking lists accept
         * any value.
         */
        void addSceneVertex(float x, float y, float z, float color) {
            if (this.trackSceneVertices && (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z))) {
                return;
            }
            ensureCapacity(this.size + 4);
            this.data[this.size++] = x;
            this.data[this.size++] = y;
            this.data[this.size++] = z;
            this.data[this.size++] = color;
            if (this.trackSceneVertices) {
                this.minX = Math.min(this.minX, x);
                this.minY = Math.min(this.minY, y);
                this.minZ = Math.min(this.minZ, z);
                this.maxX = Math.max(this.maxX, x);
                this.maxY = Math.max(this.maxY, y);
                this.maxZ = Math.max(this.maxZ, z);
                this.trackedVertexCount++;
                // Hashes each of the first 256 vertices and every 64th one after that, so vertex
                // 320 is hashed and 300 is not. The count and bounds enter the signature as well.
                if (shouldSampleSceneVertex(this.trackedVertexCount)) {
                    this.trackedVertexHash = mixHash(this.trackedVertexHash, Float.floatToIntBits(x));
                    this.trackedVertexHash = mixHash(this.trackedVertexHash, Float.floatToIntBits(y));
                    this.trackedVertexHash = mixHash(this.trackedVertexHash, Float.floatToIntBits(z));
                    this.trackedVertexHash = mixHash(this.trackedVertexHash, Float.floatToIntBits(color));
                }
            }
        }

        /**
         * Doubles until large enough or jumps straight to the requirement: 512 needing 513 becomes
         * 1024, and an empty array needing 4 becomes 4.
         */
        private void ensureCapacity(int required) {
            if (required <= this.data.length) {
                return;
            }
            int newLength = this.data.length;
            while (newLength < required) {
                newLength = Math.max(required, newLength * 2);
            }
            float[] expanded = new float[newLength];
            System.arraycopy(this.data, 0, expanded, 0, this.size);
            this.data = expanded;
        }

        private static boolean shouldSampleSceneVertex(int vertexCount) {
            return vertexCount <= 256 || (vertexCount & 63) == 0;
        }

        int size() {
            return this.size;
        }

        /**
         * Returns a trimmed copy, so later appends never alter a published snapshot.
         */
        float[] toArray() {
            float[] copy = new float[this.size];
            System.arraycopy(this.data, 0, copy, 0, this.size);
            return copy;
        }

        /**
         * Non-tracking lists compute bounds by scanning; tracking lists reuse their tracked values
         * and sampled hash, and fewer than three tracked vertices yield the empty snapshot.
         */
        SceneSnapshot toSceneSnapshot(boolean perspective, float scale, float clipDistance) {
            if (!this.trackSceneVertices) {
                return SceneSnapshot.fromVertices(toArray(), perspective, scale, clipDistance);
            }
            if (this.trackedVertexCount < 3) {
                return SceneSnapshot.empty();
            }
            return new SceneSnapshot(toArray(), this.trackedVertexCount, this.minX, this.minY, this.minZ, this.maxX,
                    this.maxY, this.maxZ, perspective, scale, clipDistance, this.trackedVertexHash);
        }
    }

    /**
     * Immutable scene vertex list with bounds, projection parameters and a signature that the
     * render thread compares with its uploaded state.
     */
    private static class SceneSnapshot {
        final float[] vertices;
        final int vertexCount;
        final int triangleCount;
        final float minX;
        final float minY;
        final float minZ;
        final float maxX;
        final float maxY;
        final float maxZ;
        final boolean perspective;
        final float scale;
        final float clipDistance;
        final long signature;
        /**
         * Shared empty snapshot; its fixed signature is what every target starts with.
         */
        private static final SceneSnapshot EMPTY = new SceneSnapshot(new float[0], 0, 0f, 0f, 0f, 0f, 0f, 0f, true,
                100f, 1f);

        private SceneSnapshot(float[] vertices, int vertexCount, float minX, float minY, float minZ, float maxX,
                float maxY, float maxZ, boolean perspective, float scale, float clipDistance) {
            this(vertices, vertexCount, minX, minY, minZ, maxX, maxY, maxZ, perspective, scale, clipDistance,
                    hashVertices(vertices));
        }

        private SceneSnapshot(float[] vertices, int vertexCount, float minX, float minY, float minZ, float maxX,
                float maxY, float maxZ, boolean perspective, float scale, float clipDistance, long vertexHash) {
            this.vertices = vertices;
            this.vertexCount = vertexCount;
            // The triangle count is vertices divided by three, dropping any remainder.
            this.triangleCount = vertexCount / 3;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            this.perspective = perspective;
            this.scale = scale;
            this.clipDistance = clipDistance;
            // The vertex hash is extended with the count, the bounds and the projection
            // parameters.
            long hash = vertexHash;
            hash = mixHash(hash, vertexCount);
            hash = mixHash(hash, Float.floatToIntBits(minX));
            hash = mixHash(hash, Float.floatToIntBits(minY));
            hash = mixHash(hash, Float.floatToIntBits(minZ));
            hash = mixHash(hash, Float.floatToIntBits(maxX));
            hash = mixHash(hash, Float.floatToIntBits(maxY));
            hash = mixHash(hash, Float.floatToIntBits(maxZ));
            hash = mixHash(hash, perspective ? 1 : 0);
            hash = mixHash(hash, Float.floatToIntBits(scale));
            hash = mixHash(hash, Float.floatToIntBits(clipDistance));
            this.signature = hash;
        }

        static SceneSnapshot empty() {
            return EMPTY;
        }

        /**
         * Drops vertices with non-finite coordinates, compacting only when some were dropped;
         * fewer than three valid vertices give EMPTY.
         */
        static SceneSnapshot fromVertices(float[] vertices, boolean perspective, float scale, float clipDistance) {
            if (vertices == null || vertices.length < 12) {
                return EMPTY;
            }
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float minZ = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            float maxZ = Float.NEGATIVE_INFINITY;
            int validVertexFloats = 0;
            for (int i = 0; i + 3 < vertices.length; i += 4) {
                float x = vertices[i];
                float y = vertices[i + 1];
                float z = vertices[i + 2];
                if (Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z)) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                    maxZ = Math.max(maxZ, z);
                    validVertexFloats += 4;
                }
            }
            if (validVertexFloats < 12) {
                return EMPTY;
            }
            if (validVertexFloats != vertices.length) {
                float[] compact = new float[validVertexFloats];
                int out = 0;
                for (int i = 0; i + 3 < vertices.length; i += 4) {
                    float x = vertices[i];
                    float y = vertices[i + 1];
                    float z = vertices[i + 2];
                    if (Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z)) {
                        compact[out++] = vertices[i];
                        compact[out++] = vertices[i + 1];
                        compact[out++] = vertices[i + 2];
                        compact[out++] = vertices[i + 3];
                    }
                }
                vertices = compact;
            }
            return new SceneSnapshot(vertices, vertices.length / 4, minX, minY, minZ, maxX, maxY, maxZ, perspective,
                    scale, clipDistance);
        }
    }
}
