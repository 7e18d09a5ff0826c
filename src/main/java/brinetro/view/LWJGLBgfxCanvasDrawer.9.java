package brinetro.view;
import brinetro.Camera;
import brinetro.math.Mat4;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.awt.Canvas;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.lwjgl.system.JNI;
import org.lwjgl.system.macosx.ObjCRuntime;

public class LWJGLBgfxCanvasDrawer implements CanvasDrawer, ExperimentalGpuCanvasDrawer {

    /**
     * Mirrors the CoreGraphics point with double fields. getFieldOrder must list the fields in
     * native order, or JNA lays the struct out wrong.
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

        /**
         * ByValue makes JNA pass the struct inline as a message argument or return value instead
         * of as a pointer.
         */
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

    public static class CGRect extends Structure {
        public CGPoint.ByValue origin;
        public CGSize.ByValue size;

        /**
         * Nested fields are created up front so JNA never sees a null member when it sizes or
         * writes the struct.
         */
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

    /**
     * Native layer pointers shared by all drawers; 0 means none is held. They are volatile so a
     * write on one thread is seen by others.
     */
    private static volatile long sharedMacMetalLayer;
    private static volatile long sharedMacRootSurfaceLayer;
    private static volatile long sharedMacSurfaceLayers;
    private static volatile String lastMacLayerLog = "";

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

            // Each query is skipped, reading as 0, when its selector did not register.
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
            // In the log, -1 means the selector was unavailable; otherwise the value is 1 or 0.
            int sourceFramebufferOnly = framebufferOnlySelector == 0L
                    ? -1
                    : JNI.invokePPI(sourceLayer, framebufferOnlySelector, objcMsgSend) != 0 ? 1 : 0;

            // The target layer takes the source's device and pixel format, so both render with the
            // same Metal device and format. A zero result leaves the target as it was.
            if (sourceDevice != 0L && setDeviceSelector != 0L) {
                JNI.invokePPPV(metalLayer, setDeviceSelector, sourceDevice, objcMsgSend);
            }
            if (sourcePixelFormat != 0 && setPixelFormatSelector != 0L) {
                JNI.invokePPV(metalLayer, setPixelFormatSelector, sourcePixelFormat, objcMsgSend);
            }
            // framebufferOnly is forced on regardless of the source layer's value.
            if (setFramebufferOnlySelector != 0L) {
                JNI.invokePPV(metalLayer, setFramebufferOnlySelector, true, objcMsgSend);
            }

            // Values are read back after setting only for the log line.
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
            // Any failure is logged and swallowed, so setup errors never reach the caller.
            System.out.println("LWJGL bgfx CAMetalLayer device setup failed: " + t);
            t.printStackTrace();
        }
    }

    private static void configureMacMetalLayerGeometry(long metalLayer, Canvas canvas) {
        if (metalLayer == 0L || canvas == null || !isMac()) {
            return;
        }
        try {
            // Clamped to at least one point so the layer and drawable never get a zero size.
            double width = Math.max(1.0, canvas.getWidth());
            double height = Math.max(1.0, canvas.getHeight());
            // Scale is the backing pixel ratio. A missing graphics configuration or a non-positive
            // value falls back to 1.
            double scale = 1.0;
            if (canvas.getGraphicsConfiguration() != null) {
                scale = canvas.getGraphicsConfiguration().getDefaultTransform().getScaleX();
            }
            if (scale <= 0.0) {
                scale = 1.0;
            }

            // JNA's objc_msgSend is used here because struct arguments are passed by value. The
            // LWJGL JNI calls further down handle only pointer and primitive arguments.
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
            // Drawable size is in pixels, while frame and bounds are in points. For example, an
            // 800x600 canvas at scale 2.0 gets an 800x600 frame and a 1600x1200 drawable.
            CGSize.ByValue drawableSize = new CGSize.ByValue(width * scale, height * scale);

            objcMsgSend.invoke(Void.class, new Object[]{layer, setFrame, rect});
            objcMsgSend.invoke(Void.class, new Object[]{layer, setBounds, rect});
            // Anchor and position both at (0,0) pin the layer's origin to the superlayer's origin.
            objcMsgSend.invoke(Void.class, new Object[]{layer, setAnchorPoint, origin});
            objcMsgSend.invoke(Void.class, new Object[]{layer, setPosition, origin});
            objcMsgSend.invoke(Void.class, new Object[]{layer, setDrawableSize, drawableSize});
            objcMsgSend.invoke(Void.class, new Object[]{layer, setContentsScale, scale});
            // A large z position keeps this layer above sibling layers.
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
                // Opacity is passed as a float to match the CALayer property type.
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

    private static String macLayerGeometryDescription(Pointer layer, Function objcMsgSend) {
        try {
            Pointer boundsSelector = new Pointer(ObjCRuntime.sel_registerName("bounds"));
            Pointer drawableSizeSelector = new Pointer(ObjCRuntime.sel_registerName("drawableSize"));
            Pointer hiddenSelector = new Pointer(ObjCRuntime.sel_registerName("isHidden"));
            // Read-only diagnostics; failures come back as text instead of an exception.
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

    private static void logMacLayerSetup(int jawtVersion, long surfaceLayers, long metalLayer,
                                         long attachedLayer, long windowLayer, Canvas canvas) {
        // Keyed by the JAWT version and native pointers, so an identical setup is logged once and
        // a change in any pointer logs again. The canvas must be non-null.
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

    private static String objcClassName(long object) {
        // Returns "nil" for a null pointer or when not on macOS, and "?" when the runtime lookup
        // throws.
        if (object == 0L || !isMac()) {
            return "nil";
        }
        try {
            return ObjCRuntime.object_getClassName(object);
        } catch (Throwable t) {
            return "?";
        }
    }

    private static void releaseSharedMacMetalLayer() {
        long metalLayer = sharedMacMetalLayer;
        if (metalLayer == 0L || !isMac()) {
            return;
        }
        try {
            // The JOGL bridge is torn down before the final release, so the layer is detached from
            // its root first.
            releaseMacJoglBridge(metalLayer);
            long objcMsgSend = ObjCRuntime.getLibrary().getFunctionAddress("objc_msgSend");
            long releaseSelector = ObjCRuntime.sel_registerName("release");
            if (objcMsgSend != 0L && releaseSelector != 0L) {
                JNI.invokePPV(metalLayer, releaseSelector, objcMsgSend);
            }
        } catch (Throwable t) {
            System.out.println("LWJGL bgfx CAMetalLayer release failed: " + t);
        } finally {
            // Cleared even when release throws, so a later call returns early rather than
            // releasing the same layer again.
            sharedMacMetalLayer = 0L;
        }
    }

    private static void releaseMacJoglBridge(long metalLayer) {
        long rootLayer = sharedMacRootSurfaceLayer;
        long surfaceLayers = sharedMacSurfaceLayers;
        if (rootLayer == 0L) {
            return;
        }

        // The one-element array carries a Throwable out of the main-thread lambda back to this
        // thread.
        Throwable[] failure = new Throwable[1];
        CountDownLatch latch = new CountDownLatch(1);
        try {
            Class<?> osxUtil = Class.forName("jogamp.nativewindow.macosx.OSXUtil");
                Method runOnMainThread = osxUtil.getMethod("RunOnMainThread", boolean.class, boolean.class, Runnable.class);
                // Runs on the main thread through JOGL's helper. It uses the rootLayer and
                // surfaceLayers values read into locals above, so clearing the shared fields in
                // the finally block cannot change what it removes.
                Runnable release = () -> {
                    try {
                        Method removeSublayer = osxUtil.getMethod("RemoveCASublayer", long.class, long.class, boolean.class);
                        Method destroyLayer = osxUtil.getMethod("DestroyCALayer", long.class);
                        Class<?> jawtWindow = Class.forName("jogamp.nativewindow.jawt.macosx.MacOSXJAWTWindow");
                        Method unsetRootLayer = jawtWindow.getDeclaredMethod("UnsetJAWTRootSurfaceLayer0", long.class, long.class);
                        unsetRootLayer.setAccessible(true);
                        if (metalLayer != 0L) {
                            // Teardown order is: detach the Metal sublayer, unset the root surface
                            // layer, then destroy the root layer.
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
            // If the main thread does not finish within 750 ms, the wait gives up silently. A
            // failure is rethrown only when the latch was counted down, and the shared fields are
            // cleared either way.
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

    private static boolean isMac() {
        // Lowercased with Locale.ROOT so the check does not depend on the default locale's case
        // rules.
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

    private static class CameraSnapshot {
        final Mat4 worldToView;
        final boolean perspective;
        final float scale;
        final float clipDistance;
        final long signature;

        CameraSnapshot(Camera camera) {
            worldToView = copyMat4(camera.getWorldToView());
            perspective = camera.isPerspective();
            scale = (float) camera.getScale();
            clipDistance = (float) camera.getClipDistance();
            // The signature folds the matrix, the projection flag and the raw bits of scale and
            // clip distance into one value. Equal inputs give equal signatures, but different
            // inputs can still collide.
            long hash = 0xcbf29ce484222325L;
            hash = hashMat4(hash, worldToView);
            hash = mixHash(hash, perspective ? 1 : 0);
            // floatToIntBits compares exact bit patterns, so 0.0 and -0.0 give different
            // signatures.
            hash = mixHash(hash, Float.floatToIntBits(scale));
            hash = mixHash(hash, Float.floatToIntBits(clipDistance));
            signature = hash;
        }
    }

    private static class OverlaySnapshot {
        final float[] vertices;
        final int vertexCount;
        final long signature;

        /**
         * Shared empty instance; its signature seeds the rendered-state fields of RenderTarget.
         */
        private static final OverlaySnapshot EMPTY = new OverlaySnapshot(new float[0]);

        private OverlaySnapshot(float[] vertices) {
            // Null is treated as no vertices.
            this.vertices = vertices == null ? new float[0] : vertices;
            // Four floats make one vertex and any trailing remainder is dropped; for example, 10
            // floats give 2 vertices.
            this.vertexCount = this.vertices.length / 4;
            long hash = hashVertices(this.vertices);
            hash = mixHash(hash, this.vertexCount);
            signature = hash;
        }

        static OverlaySnapshot empty() {
            return EMPTY;
        }

        static OverlaySnapshot fromVertices(float[] vertices) {
            return new OverlaySnapshot(vertices);
        }
    }

    /**
     * Per-canvas bgfx state: handles, sizes and the signatures of what was last drawn.
     */
    private static class RenderTarget {
        final EmbeddedBgfxCanvas canvas;
        final NativeSurface surface;
        final int viewId;
        final int haloViewId;
        short frameBuffer;
        /**
         * -1 marks a handle that has not been created.
         */
        short haloFrameBuffer = -1;
        short haloColorTexture = -1;
        short haloDepthTexture = -1;
        short[] sceneVertexBuffers = new short[0];
        int[] sceneVertexCounts = new int[0];
        /**
         * Keyed by identity, so two equal but distinct geometries get separate buffers.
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
        /**
         * These start at the empty snapshots' signatures, matching the empty rendered snapshots
         * above.
         */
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
        long lastCaptureNanos;
        long lastCaptureSignature;
        long lastSceneVisibilitySignature;
        int stableCaptureCount;
        boolean idle;
        long lastSceneUploadFailureSignature;
        long lastSceneUploadFailureLogTime;

        RenderTarget(EmbeddedBgfxCanvas canvas, NativeSurface surface, short frameBuffer, int viewId, int width, int height) {
            this.canvas = canvas;
            this.surface = surface;
            this.frameBuffer = frameBuffer;
            this.viewId = viewId;
            // The halo pass uses the next view id, so each target occupies two consecutive ids.
            this.haloViewId = viewId + 1;
            // Sizes are clamped to at least 1.
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
        }
    }
}
