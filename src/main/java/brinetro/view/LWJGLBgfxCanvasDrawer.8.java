package brinetro.view;
import brinetro.view.nativeview.MacNativeGpuViewHost;
import com.sun.jna.Pointer;

import java.awt.Canvas;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import org.lwjgl.system.JNI;
import org.lwjgl.system.jawt.JAWT;
import org.lwjgl.system.jawt.JAWTDrawingSurface;
import org.lwjgl.system.jawt.JAWTDrawingSurfaceInfo;
import org.lwjgl.system.jawt.JAWTFunctions;
import org.lwjgl.system.jawt.JAWTWin32DrawingSurfaceInfo;
import org.lwjgl.system.jawt.JAWTX11DrawingSurfaceInfo;
import org.lwjgl.system.macosx.ObjCRuntime;

public class LWJGLBgfxCanvasDrawer implements CanvasDrawer, ExperimentalGpuCanvasDrawer {
    /**
     * macOS layer handles are written only after a successful attach. They are volatile because
     * setup runs across the caller, AppKit main and event dispatch threads.
     */
    private static volatile long sharedMacMetalLayer;
    private static volatile long sharedMacRootSurfaceLayer;
    private static volatile long sharedMacSurfaceLayers;

    private static volatile long lastNativeSurfaceLogTime;
    private static volatile String lastNativeSurfaceFailure = "";
    private static volatile String lastMacLayerLog = "";

    /**
     * Builds a view host without JAWT, passing 0 as the parent handle. The host's layer becomes
     * the surface, and 0 means no host is available.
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

    private static NativeSurface getMacHiddenNativeViewSurface(Canvas canvas, int version) {
        // Unlike getNativeSurface, this method always releases the JAWT handles before returning.
        // The hidden view host created from the platform info is what the returned surface keeps.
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
            // Only the error bit fails the lock; other status bits are accepted.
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

    private static NativeSurface getMacNativeViewSurface(Canvas canvas, int version) {
        // All JAWT handles are released before returning, even on success. The returned surface
        // holds only the view host's layer and the host itself, which releaseNativeSurface
        // destroys.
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
     * Returns the native window handle bgfx renders into, or null on any failure. Failures are
     * logged through the rate limiter.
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

            long platformInfo = drawingSurfaceInfo.platformInfo();
            // On macOS, the version's CALayer bit picks between the Cocoa view path and the
            // embedded CAMetalLayer path.
            if (isMac()) {
                if (!isMacCalayerJAWTVersion(version)) {
                    // Without the CALAYER flag the platform info starts with the Cocoa view reference.
                    long nsView = macCocoaViewRef(platformInfo);
                    if (nsView != 0L) {
                        logMacNativeSurface(jawtVersionName(version), platformInfo, nsView, canvas);
                        // Ownership of the JAWT handles moves into the surface. Nulling the locals
                        // below keeps the finally block from unlocking and freeing them while the
                        // Cocoa view is still in use. releaseNativeSurface frees them later.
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
                // Under the CALayer version the platform info is the JAWT surface-layers object,
                // which the Metal layer is attached to.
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
            if (isWindows()) {
                // The HWND is copied out as a plain long before the finally block frees the
                // surface info, so the returned surface owns no JAWT resources.
                JAWTWin32DrawingSurfaceInfo win32 = JAWTWin32DrawingSurfaceInfo.create(platformInfo);
                return new NativeSurface(win32.hwnd(), 0L);
            }
            if (isLinux()) {
                // The drawable and display are copied out before the surface info is freed. This
                // is the only path that sets the second NativeSurface value.
                JAWTX11DrawingSurfaceInfo x11 = JAWTX11DrawingSurfaceInfo.create(platformInfo);
                return new NativeSurface(x11.drawable(), x11.display());
            }
            logNativeSurfaceFailure("unsupported OS for native surface");
        } catch (Throwable throwable) {
            System.out.println("LWJGL bgfx JAWT native surface lookup failed: " + throwable);
            throwable.printStackTrace();
            return null;
        } finally {
            // This runs on every exit except the macOS success paths. Surface info is freed first,
            // then the surface is unlocked, then the drawing surface is freed, and the JAWT struct
            // is freed last. drawingSurface is never null here when drawingSurfaceInfo is set,
            // because the info is only fetched after the surface exists.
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
        // Reached only for an unsupported OS. The finally block has already released the JAWT
        // handles.
        return null;
    }

    // The high bit of the JAWT version requests the CALayer-based surface on macOS.
    private static boolean isMacCalayerJAWTVersion(int version) {
        return (version & 0x80000000) != 0;
    }

    /**
     * Reads one 64-bit pointer at the start of the platform info. A zero address or a failed read
     * yields 0.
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
     * Prints only when the version, platform info or view differs from the last logged one, so
     * repeated lookups of the same view stay quiet.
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

    private static String jawtVersionName(int version) {
        return version + (isMacCalayerJAWTVersion(version) ? "+CALAYER" : "");
    }

    private static void releaseNativeSurface(NativeSurface nativeSurface) {
        if (nativeSurface == null) {
            return;
        }
        if (nativeSurface.macViewHost != null) {
            nativeSurface.macViewHost.destroy();
        }
        // Only macOS surfaces from getNativeSurface keep JAWT handles, so other surfaces need
        // nothing beyond destroying the view host. The release runs synchronously on the event
        // dispatch thread. It runs inline when already on the EDT, because invokeAndWait throws if
        // called from that thread. awt.free always runs, even if an earlier free fails.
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
     * Rate limits repeated failures. A new message prints at once. The same message prints again
     * only after more than 1000 ms; for example, repeats at 0, 500 and 1200 ms print at 0 and
     * 1200.
     */
    private static void logNativeSurfaceFailure(String message) {
        long now = System.currentTimeMillis();
        if (!message.equals(lastNativeSurfaceFailure) || now - lastNativeSurfaceLogTime > 1000L) {
            System.out.println("LWJGL bgfx native surface attempt: " + message);
            lastNativeSurfaceFailure = message;
            lastNativeSurfaceLogTime = now;
        }
    }

    private static long createMacEmbeddedMetalLayer(long surfaceLayers, Canvas canvas, int version) {
        try {
            long objcMsgSend = ObjCRuntime.getLibrary().getFunctionAddress("objc_msgSend");
            long caMetalLayer = ObjCRuntime.objc_getClass("CAMetalLayer");
            if (objcMsgSend == 0L || caMetalLayer == 0L || surfaceLayers == 0L) {
                return 0L;
            }

            // The windowLayer selector is sent to the surface-layers object only for logging the
            // parent layer.
            long windowLayer = ObjCRuntime.sel_registerName("windowLayer");
            long parentLayer = windowLayer == 0L ? 0L : JNI.invokePPP(surfaceLayers, windowLayer, objcMsgSend);
            long layerSel = ObjCRuntime.sel_registerName("layer");
            long retainSel = ObjCRuntime.sel_registerName("retain");
            long setOpaqueSel = ObjCRuntime.sel_registerName("setOpaque:");
            long setNeedsDisplaySel = ObjCRuntime.sel_registerName("setNeedsDisplay");

            // [CAMetalLayer layer] returns an autoreleased instance. The retain keeps it alive
            // past the current autorelease pool, and the release below balances it when attaching
            // fails.
            long metalLayer = JNI.invokePPP(caMetalLayer, layerSel, objcMsgSend);
            if (metalLayer == 0L) {
                return 0L;
            }
            JNI.invokePPP(metalLayer, retainSel, objcMsgSend);
            configureMacMetalLayerGeometry(metalLayer, canvas);
            if (setOpaqueSel != 0L) {
                JNI.invokePPV(metalLayer, setOpaqueSel, true, objcMsgSend);
            }
            // The layer is only recorded in sharedMacMetalLayer and returned once it is attached
            // under the JAWT surface layers. On any failure the caller gets 0.
            long rootLayer = attachMacLayerWithJoglBridge(surfaceLayers, metalLayer, canvas);
            if (rootLayer == 0L) {
                long releaseSel = ObjCRuntime.sel_registerName("release");
                JNI.invokePPV(metalLayer, releaseSel, objcMsgSend);
                return 0L;
            }
            if (setNeedsDisplaySel != 0L) {
                JNI.invokePPV(metalLayer, setNeedsDisplaySel, objcMsgSend);
            }
            // parentLayer and currentLayer are read only for the setup log. They do not affect the
            // result.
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

    private static long attachMacLayerWithJoglBridge(long surfaceLayers, long metalLayer, Canvas canvas) {
        if (surfaceLayers == 0L || metalLayer == 0L || canvas == null || !isMac()) {
            return 0L;
        }

        // A one-element array carries the root layer out of the main-thread runnable; 0 means
        // nothing was attached.
        AtomicReference<long[]> ids = new AtomicReference<>(new long[] {0L});
        AtomicReference<Throwable> error = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);

        try {
            Class<?> osxUtil = Class.forName("jogamp.nativewindow.macosx.OSXUtil");
            Method initSingleton = osxUtil.getMethod("initSingleton");
            // initSingleton is called before any other OSXUtil method is used.
            initSingleton.invoke(null);
            Method runOnMainThread = osxUtil.getMethod("RunOnMainThread", boolean.class, boolean.class, Runnable.class);
            Runnable run = () -> {
                try {
                    float backingScale = macCanvasScale(canvas);
                    // Sizes are clamped to at least 1, so a canvas that is not laid out yet (0x0)
                    // still gets a 1x1 root and sublayer.
                    int width = Math.max(1, canvas.getWidth());
                    int height = Math.max(1, canvas.getHeight());
                    Method createCALayer = osxUtil.getMethod("CreateCALayer", int.class, int.class, float.class);
                    Method addCASublayer = osxUtil.getMethod("AddCASublayer", long.class, long.class, int.class, int.class, int.class, int.class, float.class, int.class);
                    Method fixCALayerLayout = osxUtil.getMethod("FixCALayerLayout", long.class, long.class, boolean.class, int.class, int.class, int.class, int.class, int.class);
                    Method setCALayerPixelScale = osxUtil.getMethod("SetCALayerPixelScale", long.class, long.class, float.class);
                    Class<?> macJawtWindow = Class.forName("jogamp.nativewindow.jawt.macosx.MacOSXJAWTWindow");
                    // This member is not public, so setAccessible is needed before invoke.
                    Method setRootLayer = macJawtWindow.getDeclaredMethod("SetJAWTRootSurfaceLayer0", long.class, long.class);
                    setRootLayer.setAccessible(true);

                    // The order matters. A root layer is created, installed as the JAWT root
                    // surface layer, then the Metal layer is added as a sublayer, given the
                    // backing scale, and laid out with the same quirk flags.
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
            // The layer work must run on the AppKit main thread. The result and any error cross
            // back through the latch and AtomicReferences. Waiting is capped at 1500 ms, and a
            // timeout returns 0 to the caller.
            runOnMainThread.invoke(null, false, true, run);
            boolean completed = latch.await(1500L, TimeUnit.MILLISECONDS);
            if (!completed) {
                System.out.println("LWJGL bgfx JOGL CALayer bridge timed out waiting for AppKit attach.");
                return 0L;
            }
            // An error thrown on the main thread is rethrown here so that the catch below logs it
            // through unwrapInvocation.
            if (error.get() != null) {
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
            // Reflective calls wrap the real failure in InvocationTargetException, which is
            // unwrapped before logging.
            Throwable cause = unwrapInvocation(throwable);
            System.out.println("LWJGL bgfx JOGL CALayer bridge failed: " + cause);
            cause.printStackTrace();
            return 0L;
        }
    }

    /**
     * Follows nested InvocationTargetException targets until it reaches a different type or a null
     * target. A throwable that is not wrapped comes back unchanged.
     */
    private static Throwable unwrapInvocation(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof InvocationTargetException && ((InvocationTargetException) current).getTargetException() != null) {
            current = ((InvocationTargetException) current).getTargetException();
        }
        return current;
    }

    /**
     * Returns the JOGL CALayer quirk flags. If JOGL is absent or the call fails, it returns 0,
     * meaning no quirks.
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
     * Returns the backing scale from the default transform's X scale, for example 2.0 on a Retina
     * display. A null canvas, a canvas without a graphics configuration, or a non-positive scale
     * yields 1.0.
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

}
