package brinetro.view;

import brinetro.ADSWindow;
import brinetro.Camera;
import brinetro.Scene;
import brinetro.ViewerCanvas;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class LWJGLBgfxCanvasDrawer implements CanvasDrawer, ExperimentalGpuCanvasDrawer {
	private static final AtomicBoolean sharedWindowStarted = new AtomicBoolean(false);
	private static final CopyOnWriteArrayList<EmbeddedBgfxCanvas> registeredCanvases = new CopyOnWriteArrayList<>();
	private static volatile boolean renderShutdownRequested;
	private static volatile long registeredCanvasesEmptyNanos;

	private final ViewerCanvas view;
	private final GuardedSoftwareCaptureDrawer captureDrawer;
	private final EmbeddedBgfxCanvas bgfxCanvas;
	private boolean captureActive;
	private volatile SceneSnapshot latestSceneSnapshot = SceneSnapshot.empty();
	private volatile RetainedSceneSnapshot latestRetainedSceneSnapshot = RetainedSceneSnapshot.empty();
	private volatile SceneSnapshot latestTransparentSnapshot = SceneSnapshot.empty();
	private volatile SceneSnapshot latestSelectionSnapshot = SceneSnapshot.empty();
	private volatile OverlaySnapshot latestDepthLineSnapshot = OverlaySnapshot.empty();
	private volatile OverlaySnapshot latestLineSnapshot = OverlaySnapshot.empty();
	private volatile OverlaySnapshot latestFillSnapshot = OverlaySnapshot.empty();
	private volatile OverlaySnapshot latestDraggedLineSnapshot = OverlaySnapshot.empty();
	private volatile float latestSelectionPixelOffset = 6f;
	private volatile float latestSelectionGapPixelOffset = 3f;
	private volatile int backgroundGradient = 2;
	private volatile double latestBgfxFrameFps;
	private volatile int latestBgfxDisplayFps;
	private volatile String latestBgfxDisplayFpsText = "";
	private volatile long latestBgfxDisplayFpsNanos;
	private int currentFontSize = 11;
	private boolean replacingSoftwareCpuIcon;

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

			long hash = 0xcbf29ce484222325L;
			hash = hashMat4(hash, worldToView);
			hash = mixHash(hash, perspective ? 1 : 0);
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
		 * One shared empty instance, which keeps the identity check in clearDraggedLineSnapshot
		 * meaningful.
		 */
		private static final OverlaySnapshot EMPTY = new OverlaySnapshot(new float[0]);

		private OverlaySnapshot(float[] vertices) {
			this.vertices = vertices != null ? vertices : new float[0];
			// Four floats per vertex; leftover floats are ignored, so 10 floats give 2 vertices. A
			// null array becomes an empty one.
			vertexCount = this.vertices.length / 4;
			long hash = hashVertices(this.vertices);
			hash = mixHash(hash, vertexCount);
			signature = hash;
		}

		static OverlaySnapshot empty() {
			return EMPTY;
		}

		static OverlaySnapshot fromVertices(float[] vertices) {
			return new OverlaySnapshot(vertices);
		}
	}

	@Override
	public void drawString(String text, int x, int y, Color color) {
		String displayText = rendererOverlayText(text);
		if (shouldCaptureTextOverlay()) {
			captureAntialiasedText(displayText, x, y, currentFontSize, color);
		}
		// Software drawing happens only outside a capture; during a capture the text goes only to
		// the overlay.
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

	@Override
	public void setFontSize(int size) {
		// The captured size is kept at 1 or more, but the software drawer receives the size
		// unchanged.
		currentFontSize = Math.max(1, size);
		if (!captureActive) {
			captureDrawer.setFontSize(size);
		}
	}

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

	@Override
	public void drawShape(Shape shape, Color color) {
		// Shapes wholly inside the CPU icon area are dropped from both paths while the icon is
		// being replaced.
		if (shouldSkipCapturedSoftwareCpuIconShape(shape)) {
			return;
		}
		captureShapeOutline(shape, color);
		if (!captureActive) {
			captureDrawer.drawShape(shape, color);
		}
	}

	private boolean shouldSkipCapturedSoftwareCpuIconLine(Point p1, Point p2) {
		return replacingSoftwareCpuIcon
			&& p1 != null && p2 != null
			&& isInsideSoftwareCpuIconRegion(p1.x, p1.y)
			&& isInsideSoftwareCpuIconRegion(p2.x, p2.y);
	}

	private boolean shouldSkipCapturedSoftwareCpuIconShape(Shape shape) {
		return replacingSoftwareCpuIcon
			&& shape != null
			&& isInsideSoftwareCpuIconRegion(shape.getBounds());
	}

	private boolean shouldDrawRendererBadge() {
		return view.getDrawFocus()
			&& view.getWindow() instanceof ADSWindow
			&& view.getWindow().H_KEY_TOGGLE
			&& (view.fps > 0 || latestBgfxFrameFps > 0);
	}

	private void drawLwjglFpsOverlayIfNeeded() {
		// A software FPS value takes precedence; this label is drawn only when the software side
		// reports none.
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
	 * While the CPU icon is replaced, the software FPS label shows the bgfx rate; the original
	 * text stays until a bgfx figure exists.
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
	 * Locale.US keeps '.' as the separator. For example 0.456 gives "0.46", 7.24 gives "7.2", 59.6
	 * gives "60", and non-finite or non-positive input gives "".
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
	 * Both corners must lie inside; the far corner is x + width, y + height.
	 */
	private boolean isInsideSoftwareCpuIconRegion(Rectangle bounds) {
		return bounds != null
			&& isInsideSoftwareCpuIconRegion(bounds.x, bounds.y)
			&& isInsideSoftwareCpuIconRegion(bounds.x + bounds.width, bounds.y + bounds.height);
	}

	private boolean isInsideSoftwareCpuIconRegion(int x, int y) {
		// The region is inclusive; with the text position at (100, 50) it spans x 92..124 and y
		// 52..82.
		int left = view.getTextPosX() - 8;
		int top = view.getTextPosY() + 2;
		int right = left + 32;
		int bottom = top + 30;
		return x >= left && x <= right && y >= top && y <= bottom;
	}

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

	@Override
	public void toggleBackgroundGradient() {
		captureDrawer.toggleBackgroundGradient();
		// Cycles through 0..3, so 3 wraps to 0.
		backgroundGradient++;
		if (backgroundGradient >= 4) backgroundGradient = 0;
		bgfxCanvas.markRenderDirty();
	}

	@Override
	public void setBackgroundGradient(int mode) {
		// Out-of-range modes are clamped, so 7 becomes 3 and -1 becomes 0.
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

	private class EmbeddedBgfxCanvas extends Canvas {
		private final AtomicBoolean renderDirty = new AtomicBoolean(true);

		EmbeddedBgfxCanvas() {
			// AWT painting never draws here; update and paint only mark the canvas dirty for the
			// render thread.
			setIgnoreRepaint(true);
			setBackground(new Color(0, 0, 0, 0));
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					markRenderDirty();
					// A canvas that shrinks to zero size or stops showing leaves the shared list.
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

		@Override
		public void addNotify() {
			super.addNotify();
			markRenderDirty();
			requestSharedCanvasLaunch(this);
		}

		@Override
		public void removeNotify() {
			// Unregisters before super.removeNotify(), so the render thread drops this canvas
			// while its native peer still exists.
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

		boolean consumeRenderDirty() {
			// getAndSet clears and reports in one step, so a mark set by another thread between a
			// separate read and clear cannot be lost.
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

		CameraSnapshot cameraSnapshot() {
			Camera camera = view.getCamera();
			if (camera == null) {
				return null;
			}
			return new CameraSnapshot(camera);
		}

		void clearDraggedLineSnapshot(OverlaySnapshot snapshot) {
			// Clears only if the snapshot is still the one passed in, compared by identity; a
			// newer dragged-line snapshot published meanwhile is kept.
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

		void setBgfxFrameFps(double fps) {
			// Non-finite or non-positive rates are ignored, so the last good value stays.
			if (!Double.isFinite(fps) || fps <= 0) {
				return;
			}
			latestBgfxFrameFps = fps;
			long now = System.nanoTime();
			// The displayed figure changes at most once per second, except the first value, which
			// is taken at once. latestBgfxFrameFps above is updated on every call.
			if (latestBgfxDisplayFps == 0
				|| now - latestBgfxDisplayFpsNanos >= 1_000_000_000L) {
				// Kept at least 1 so that 0 still means "never set"; for example 0.4 rounds to 0
				// and is stored as 1.
				latestBgfxDisplayFps = Math.max(1, (int) Math.round(fps));
				latestBgfxDisplayFpsText = formatFps(fps);
				latestBgfxDisplayFpsNanos = now;
			}
		}
	}

	private static void requestSharedCanvasLaunch(EmbeddedBgfxCanvas canvas) {
		// Only a displayable, showing canvas with a non-zero size is registered.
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

	private static void unregisterSharedCanvas(EmbeddedBgfxCanvas canvas) {
		registeredCanvases.remove(canvas);
		// The timestamp is taken only when the list first becomes empty; 0 means no empty period
		// is being timed.
		if (registeredCanvases.isEmpty() && registeredCanvasesEmptyNanos == 0L) {
			registeredCanvasesEmptyNanos = System.nanoTime();
		}
	}

	private static void launchSharedCanvas(EmbeddedBgfxCanvas initialCanvas) {
		// Only the first caller starts the shared thread; later canvases are picked up from
		// registeredCanvases. Daemon status keeps it from holding the JVM open.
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
}
