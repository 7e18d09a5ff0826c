package brinetro.view;
import brinetro.BrineTro;
import brinetro.view.nativeview.MacNativeGpuViewHost;

import java.awt.Canvas;
import java.awt.geom.AffineTransform;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.lwjgl.bgfx.BGFX;
import org.lwjgl.bgfx.BGFXVertexLayout;

public class LWJGLBgfxCanvasDrawer implements CanvasDrawer, ExperimentalGpuCanvasDrawer {
	/**
	 * When set, vertices go up untransformed; otherwise they are projected on the CPU before
	 * upload.
	 */
	private static final boolean USE_GPU_SCENE_PROJECTION = Boolean.getBoolean("ads.lwjgl.gpuProjection");
	/**
	 * Volatile so the polling loops on other threads see a shutdown request.
	 */
	private static volatile boolean renderShutdownRequested;

	private static class SceneVertexBuffers {
		final short[] buffers;
		final int[] counts;
		final int vertexCount;
		final boolean complete;

		SceneVertexBuffers(short[] buffers, int[] counts, int vertexCount) {
			// A buffer set is treated as complete only if it holds at least one vertex.
			this(buffers, counts, vertexCount, vertexCount > 0);
		}

		SceneVertexBuffers(short[] buffers, int[] counts, int vertexCount, boolean complete) {
			this.buffers = buffers == null ? new short[0] : buffers;
			this.counts = counts == null ? new int[0] : counts;
			this.vertexCount = vertexCount;
			this.complete = complete;
		}

		static SceneVertexBuffers empty() {
			return new SceneVertexBuffers(new short[0], new int[0], 0, false);
		}

	}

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
			// Sizes are clamped to at least 1 so later divisions by them stay finite.
			this.width = Math.max(1, width);
			this.height = Math.max(1, height);
			this.backbufferWidth = Math.max(1, backbufferWidth);
			this.backbufferHeight = Math.max(1, backbufferHeight);
		}
	}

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
		// Round the chunk size down to a multiple of 3 so no chunk splits a triangle. A request of
		// 1000 gives 999, and the Math.max keeps it at least 3.
		maxChunkVertices -= maxChunkVertices % 3;
		if (maxChunkVertices <= 0) {
			maxChunkVertices = 3;
		}
		// Ceiling division: 10000 vertices in chunks of 999 needs 11 chunks. With zero vertices no
		// chunk is made, and the result below is marked complete with a vertex count of 0.
		int maxChunks = (totalVertices + maxChunkVertices - 1) / maxChunkVertices;
		short[] buffers = new short[maxChunks];
		int[] counts = new int[maxChunks];
		// Unused slots stay -1, bgfx's invalid handle, so destroyVertexBuffers skips them during
		// cleanup.
		Arrays.fill(buffers, (short) -1);
		int chunkCount = 0;

		try {
			for (int firstVertex = 0; firstVertex < totalVertices; firstVertex += maxChunkVertices) {
				int vertexCount = Math.min(maxChunkVertices, totalVertices - firstVertex);
				ByteBuffer chunkBytes = USE_GPU_SCENE_PROJECTION
						? rawSceneVertexChunkBytes(snapshot, firstVertex, vertexCount)
						: projectedSceneVertexChunkBytes(snapshot, firstVertex, vertexCount, canvasWidth, canvasHeight, depthRange);
				// bgfx_copy takes its own copy of the bytes, so the shared upload buffer can be
				// refilled for the next chunk before bgfx consumes this one.
				short buffer = BGFX.bgfx_create_vertex_buffer(BGFX.bgfx_copy(chunkBytes), layout, 0);
				if (buffer == -1) {
					System.out.println("LWJGL bgfx scene vertex buffer chunk create failed: vertices="
							+ vertexCount + " firstVertex=" + firstVertex
							+ (retry ? " retryChunk=" + maxChunkVertices : ""));
					// A failure after some chunks keeps what was uploaded but marks it incomplete.
					// Callers must check complete, not just the buffer count.
					if (chunkCount > 0) {
						return compactSceneVertexBuffers(buffers, counts, chunkCount, false);
					}
					// Nothing was created yet, so this only walks the -1 slots.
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

		if (chunkCount == buffers.length) {
			return new SceneVertexBuffers(buffers, counts, totalVertices, true);
		}
		return compactSceneVertexBuffers(buffers, counts, chunkCount, true);
	}

	/**
	 * This trims the arrays to the chunks actually created and recounts vertices. Counts [999,
	 * 999] give uploadedVertices 1998.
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

	private static ByteBuffer rawSceneVertexChunkBytes(SceneSnapshot snapshot, int firstVertex, int vertexCount) {
		// 16 bytes per vertex: three floats plus one 32-bit value.
		ByteBuffer out = reusableVertexUploadBuffer(vertexCount * 4 * 4);
		float[] in = snapshot.vertices;
		int inOffset = firstVertex * 4;
		for (int vertex = 0; vertex < vertexCount; vertex++) {
			int src = inOffset + vertex * 4;
			out.putFloat(in[src]);
			out.putFloat(in[src + 1]);
			out.putFloat(in[src + 2]);
			// The fourth value is passed as raw bits. floatToRawIntBits keeps the exact pattern,
			// even one that reads as NaN, where floatToIntBits would collapse it.
			out.putInt(Float.floatToRawIntBits(in[src + 3]));
		}
		// flip sets the limit to the bytes written and rewinds to 0 for the upload.
		out.flip();
		return out;
	}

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
		ProjectionDepthRange range = depthRange == null ? projectionDepthRange(snapshot, null) : depthRange;
		// The clamp keeps a flat scene, where minZ equals maxZ, from dividing by zero.
		float rangeZ = Math.max(0.0001f, range.maxZ - range.minZ);
		float centerZ = 0.5f * (range.minZ + range.maxZ);
		int inOffset = firstVertex * 4;

		for (int vertex = 0; vertex < vertexCount; vertex++) {
			int src = inOffset + vertex * 4;
			float x = in[src];
			float y = in[src + 1];
			float z = in[src + 2];

			if (snapshot.perspective) {
				// The perspective divide uses |z| clamped away from zero, so vertices at z=0 don't
				// produce infinities.
				float depth = Math.max(0.0001f, Math.abs(z));
				x /= depth;
				y /= depth;
			}

			// X is negated; both axes map to clip space. With width 800, scale 1 and x=200 the
			// output is -0.5.
			out.putFloat(-2f * x * scale / width);
			out.putFloat(2f * y * scale / height);
			// Depth is squeezed into a 0.4 to 0.6 band around 0.5. With a range of 10..30, z=30
			// gives 0.5 + (10/20)*0.2 = 0.6.
			out.putFloat(0.5f + ((z - centerZ) / rangeZ) * 0.2f);
			out.putInt(Float.floatToRawIntBits(in[src + 3]));
		}
		out.flip();
		return out;
	}

	/**
	 * This uses the same math as projectedSceneVertexChunkBytes but returns floats. Both must
	 * change together or the two paths will disagree.
	 */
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

	private static short retainedVertexBuffer(
			RenderTarget target,
			RetainedMeshGeometry geometry,
			BGFXVertexLayout layout) {
		if (target == null || geometry == null || geometry.vertices == null || geometry.vertexCount <= 0 || layout == null) {
			return -1;
		}
		// A cached -1 is never returned. A failed create is not stored, so it is retried on the
		// next call.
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
	 * Destroys the buffers for geometry the snapshot no longer uses; a null snapshot drops them
	 * all. Removal goes through the iterator so the map can be changed mid-walk.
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

	private static void logSceneUploadFailure(RenderTarget target, SceneSnapshot snapshot, SceneVertexBuffers buffers) {
		if (target == null || snapshot == null) {
			return;
		}
		long now = System.currentTimeMillis();
		// Repeats of the same failing snapshot are logged at most once every 5 seconds.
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
	 * Each handle is reset to -1 after it is destroyed, so a second call destroys nothing twice.
	 * The native surface is released last, after every GPU resource tied to it.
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
	 * Off macOS the viewport is the canvas's logical size. On macOS it is scaled by the display
	 * transform, so an 800x600 canvas at scale 2 gives 1600x1200.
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
			// A missing Y scale falls back to the X scale rather than to 1.
			if (scaleY <= 0D) {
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

	private static int scaledInt(int value, double scale) {
		return Math.max(1, (int) Math.round(value * scale));
	}

	/**
	 * Unlike scaledInt, this allows 0, because coordinates may sit at the origin while sizes must
	 * stay at least 1.
	 */
	private static int scaledCoordinate(int value, double scale) {
		return Math.max(0, (int) Math.round(value * scale));
	}

	/**
	 * Polls every 25 ms until the deadline: 1.8 s on macOS, 5 s elsewhere. It gives up early on
	 * shutdown or interrupt and then returns null, after restoring the interrupt flag.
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
	 * Off macOS a call from another thread is run on the event dispatch thread, and invokeAndWait
	 * blocks until it finishes. Any failure is logged and yields null.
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

	private static NativeSurface getMacNativeImageHiddenNativeViewSurface() {
		try {
			// The hidden host has no parent (0L). Its layer handle serves as the window handle,
			// and the host is kept in the surface so it can be released later.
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

}
