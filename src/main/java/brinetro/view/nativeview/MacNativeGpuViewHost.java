package brinetro.view.nativeview;

import brinetro.view.LWJGLBgfxCanvasDrawer;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.awt.Canvas;

import org.lwjgl.system.JNI;
import org.lwjgl.system.macosx.ObjCRuntime;

/**
 * macOS only: a CAMetalLayer the GPU drawer renders into, set as the layer of a canvas's JAWT
 * surface (parentPlatformInfo, the surface-layers object) or kept hidden when there is no parent.
 * On other systems no host is made and loadFailure() says why.
 */
public final class MacNativeGpuViewHost {

	private static volatile String failure;
	private final long surfaceLayers;
	private long layer;

	private MacNativeGpuViewHost(long surfaceLayers, long layer) {
		this.surfaceLayers = surfaceLayers;
		this.layer = layer;
	}

	/** A host whose layer is shown in the canvas; null when none can be made (see loadFailure()). */
	public static MacNativeGpuViewHost create(long parentPlatformInfo, Canvas canvas) {
		MacNativeGpuViewHost host = make(parentPlatformInfo, false);
		if (host != null)
			host.update(canvas);
		return host;
	}

	/** A host whose layer is hidden; null when none can be made. */
	public static MacNativeGpuViewHost createHidden(long parentPlatformInfo) {
		return make(parentPlatformInfo, true);
	}

	/** Why the last host could not be made, or null. */
	public static String loadFailure() {
		return failure;
	}

	private static MacNativeGpuViewHost make(long parent, boolean hidden) {
		if (!System.getProperty("os.name", "").toLowerCase().startsWith("mac")) {
			failure = "native GPU view host is supported on macOS only";
			return null;
		}
		try {
			long send = ObjCRuntime.getLibrary().getFunctionAddress("objc_msgSend");
			long layer = JNI.invokePPP(ObjCRuntime.objc_getClass("CAMetalLayer"), ObjCRuntime.sel_registerName("layer"), send);
			if (layer == 0L) {
				failure = "CAMetalLayer could not be created";
				return null;
			}
			JNI.invokePPP(layer, ObjCRuntime.sel_registerName("retain"), send);
			JNI.invokePPV(layer, ObjCRuntime.sel_registerName("setHidden:"), hidden, send);
			if (parent != 0L)
				JNI.invokePPPV(parent, ObjCRuntime.sel_registerName("setLayer:"), layer, send);
			failure = null;
			return new MacNativeGpuViewHost(parent, layer);
		} catch (Throwable t) {
			failure = t.toString();
			return null;
		}
	}

	/** The CAMetalLayer (0 once destroyed). */
	public long layerHandle() {
		return layer;
	}

	/** Sizes the layer to the canvas: frame in points, drawable in pixels. */
	public void update(Canvas canvas) {
		if (layer == 0L || canvas == null)
			return;
		double w = Math.max(1, canvas.getWidth()), h = Math.max(1, canvas.getHeight()), scale = 1.0;
		if (canvas.getGraphicsConfiguration() != null)
			scale = Math.max(1.0, canvas.getGraphicsConfiguration().getDefaultTransform().getScaleX());
		Function send = NativeLibrary.getInstance("objc").getFunction("objc_msgSend");
		Pointer p = new Pointer(layer);
		send.invoke(Void.class, new Object[] {p, new Pointer(ObjCRuntime.sel_registerName("setFrame:")), new LWJGLBgfxCanvasDrawer.CGRect.ByValue(0, 0, w, h)});
		send.invoke(Void.class, new Object[] {p, new Pointer(ObjCRuntime.sel_registerName("setContentsScale:")), scale});
		send.invoke(Void.class, new Object[] {p, new Pointer(ObjCRuntime.sel_registerName("setDrawableSize:")), new LWJGLBgfxCanvasDrawer.CGSize.ByValue(w * scale, h * scale)});
	}

	/** Takes the layer off the canvas and releases it. */
	public void destroy() {
		if (layer == 0L)
			return;
		long send = ObjCRuntime.getLibrary().getFunctionAddress("objc_msgSend");
		if (surfaceLayers != 0L)
			JNI.invokePPPV(surfaceLayers, ObjCRuntime.sel_registerName("setLayer:"), 0L, send);
		JNI.invokePPV(layer, ObjCRuntime.sel_registerName("release"), send);
		layer = 0L;
	}
}
