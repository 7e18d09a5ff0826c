package brinetro.view;
import brinetro.Camera;
import brinetro.Scene;
import brinetro.ViewerCanvas;
import brinetro.math.Mat4;
import brinetro.object.ObjectInfo;

import java.awt.Canvas;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.lwjgl.bgfx.BGFX;
import org.lwjgl.bgfx.BGFXVertexLayout;

public class LWJGLBgfxCanvasDrawer implements CanvasDrawer, ExperimentalGpuCanvasDrawer {
    private final EmbeddedBgfxCanvas bgfxCanvas;

    private static class CameraSnapshot {
        final Mat4 worldToView;
        final boolean perspective;
        final float scale;
        final float clipDistance;
        final long signature;

        CameraSnapshot(Camera camera) {
            this.worldToView = copyMat4(camera.getWorldToView());
            this.perspective = camera.isPerspective();
            this.scale = (float) camera.getScale();
            this.clipDistance = (float) camera.getClipDistance();

            // FNV-1a 64-bit offset basis
            long h = 0xcbf29ce484222325L;
            h = hashMat4(h, worldToView);
            h = mixHash(h, perspective ? 1 : 0);
            // floatToIntBits compares bit patterns, so 0.0 and -0.0 give different signatures.
            h = mixHash(h, Float.floatToIntBits(scale));
            h = mixHash(h, Float.floatToIntBits(clipDistance));
            signature = h;
        }

    }

    private static class SceneVertexBuffers {
        final short[] buffers;
        final int[] counts;
        final int vertexCount;
        final boolean complete;

        /**
         * Without an explicit flag, a result counts as complete exactly when it holds vertices.
         */
        SceneVertexBuffers(short[] buffers, int[] counts, int vertexCount) {
            this(buffers, counts, vertexCount, vertexCount > 0);
        }

        SceneVertexBuffers(short[] buffers, int[] counts, int vertexCount, boolean complete) {
            this.buffers = buffers != null ? buffers : new short[0];
            this.counts = counts != null ? counts : new int[0];
            this.vertexCount = vertexCount;
            this.complete = complete;
        }

        /**
         * Marked incomplete with zero vertices, so the retry loop treats it as a failed try.
         */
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

    /**
     * Sizes are clamped to at least 1 so a zero-sized canvas never asks for a zero-sized
     * framebuffer. The x and y offsets are not clamped.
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
     * Uses four floats per vertex, so leftover floats are hashed but not counted. For example, 10
     * floats give 2 vertices. The array is stored as passed, so changing it later leaves the
     * signature stale.
     */
    private static class OverlaySnapshot {
        final float[] vertices;
        final int vertexCount;
        final long signature;

        private OverlaySnapshot(float[] vertices) {
            this.vertices = vertices == null ? new float[0] : vertices;
            this.vertexCount = this.vertices.length / 4;
            long h = hashVertices(this.vertices);
            h = mixHash(h, this.vertexCount);
            this.signature = h;
        }

        /**
         * This single shared instance is returned for every empty overlay.
         */
        private static final OverlaySnapshot EMPTY = new OverlaySnapshot(new float[0]);

        static OverlaySnapshot empty() {
            return EMPTY;
        }

        static OverlaySnapshot fromVertices(float[] vertices) {
            return new OverlaySnapshot(vertices);
        }
    }

    /**
     * Captures on the event thread and blocks the caller until it finishes. Failures are logged
     * and not rethrown. Non-bgfx, hidden or zero-sized canvases are skipped.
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
            // SwingUtilities.invokeAndWait throws an Error when called on the event thread, so
            // that case runs the capture directly.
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

    private static boolean isRenderableCanvas(Canvas canvas) {
        return canvas != null
                && canvas.isDisplayable()
                && canvas.isShowing()
                && canvas.getWidth() > 0
                && canvas.getHeight() > 0;
    }

    /**
     * Matches by identity and returns null when no target holds the canvas.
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
     * Returns null when the canvas, surface or native handle is missing. If the framebuffer cannot
     * be created, the surface is released, so the caller must not reuse it.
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
     * Returns true only when the backbuffer size changed and the framebuffer was rebuilt. The
     * surface is updated on every call, before the sizes are compared.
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
        // The old framebuffer is destroyed before the new one is made, so its handle does not
        // leak. In between, the handle is invalid.
        if (target.frameBuffer != BGFX.BGFX_INVALID_HANDLE) {
            BGFX.bgfx_destroy_frame_buffer(target.frameBuffer);
            target.frameBuffer = BGFX.BGFX_INVALID_HANDLE;
        }
        target.frameBuffer = BGFX.bgfx_create_frame_buffer_from_nwh(target.surface.nativeWindowHandle,
                viewport.backbufferWidth,
                viewport.backbufferHeight,
                66,
                90);
        // On failure the target still records the new size and keeps an invalid framebuffer, so
        // the create is not tried again until the size changes.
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
        // After a rebuild the target is marked dirty and its idle counters reset, so the next
        // frames redraw at the new size.
        target.canvas.markRenderDirty();
        target.idle = false;
        target.stableCaptureCount = 0;
        return true;
    }

    /**
     * Each 64-bit snapshot signature goes in as two 32-bit halves, low half first. A null snapshot
     * adds 0 and 0, the same as a snapshot whose signature is 0. Canvas size, backbuffer size,
     * background, focus and selection offsets are also mixed in, so a change to any of them ends
     * the idle state.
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
        // Starts from the same offset basis as CameraSnapshot.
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
     * A target becomes idle after four calls in a row with an unchanged signature. Forced dirt or
     * any change resets the count. For example, a change followed by four equal signatures goes
     * idle on the fourth. The last signature is stored on every call.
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
     * Returns 0 for a null canvas, a null scene or any exception, and these cases cannot be told
     * apart. Object order and identity both count, so replacing an object with an equal one still
     * changes the result.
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
     * Returns null for a non-bgfx canvas or when the capture throws or is interrupted.
     */
    private static CameraSnapshot captureCameraSnapshotForCanvas(Canvas canvas) {
        if (!(canvas instanceof EmbeddedBgfxCanvas)) {
            return null;
        }
        EmbeddedBgfxCanvas bgfxCanvas = (EmbeddedBgfxCanvas) canvas;
        // The AtomicReference carries the result out of the lambda and makes it visible to the
        // calling thread.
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
     * The buffer is rebuilt only when it is missing or the canvas size, clamped to at least 1, has
     * changed.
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
     * The buffer is keyed on gradient mode and flat color, not on size. Its vertex count is the
     * float count divided by four.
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
     * Keeps the halo framebuffer at the backbuffer size and drops it when halos are unavailable.
     * If creation fails, the halo framebuffer stays invalid and the next call tries again.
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

        // The true flag hands both textures to the framebuffer, so destroying the framebuffer also
        // frees them; that is why destroyGpuHaloTarget destroys only the framebuffer.
        short frameBuffer = BGFX.bgfx_create_frame_buffer_from_handles(new short[]{colorTexture, depthTexture}, true);
        if (frameBuffer == BGFX.BGFX_INVALID_HANDLE) {
            // The framebuffer never took ownership of the textures, so they must be destroyed by
            // hand here.
            BGFX.bgfx_destroy_texture(colorTexture);
            BGFX.bgfx_destroy_texture(depthTexture);
            System.out.println("LWJGL bgfx GPU halo framebuffer create failed: viewId=" + target.viewId
                    + " size=" + target.width + "x" + target.height);
            return;
        }

        target.haloFrameBuffer = frameBuffer;
        // The halo textures are read back from attachments 0 and 1, in the order they were passed
        // in.
        target.haloColorTexture = BGFX.bgfx_get_texture(frameBuffer, 0);
        target.haloDepthTexture = BGFX.bgfx_get_texture(frameBuffer, 1);
        target.haloWidth = target.width;
        target.haloHeight = target.height;
    }

    private static void destroyGpuHaloTarget(RenderTarget target) {
        if (target == null || target.haloFrameBuffer == BGFX.BGFX_INVALID_HANDLE) {
            return;
        }
        BGFX.bgfx_destroy_frame_buffer(target.haloFrameBuffer);
        target.haloFrameBuffer = BGFX.BGFX_INVALID_HANDLE;
        // These handles came from the framebuffer's own attachments and were freed with it, so
        // they are only cleared here, not destroyed.
        target.haloColorTexture = BGFX.BGFX_INVALID_HANDLE;
        target.haloDepthTexture = BGFX.BGFX_INVALID_HANDLE;
        target.haloWidth = 0;
        target.haloHeight = 0;
    }

    /**
     * Does nothing if any program, sampler, uniform, texture or background buffer handle is
     * invalid. It draws with the background vertex buffer's geometry.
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
        // These are the inverse backbuffer sizes; a width of 1920 gives about 0.000521.
        float invWidth = 1.0f / Math.max(1, target.width);
        float invHeight = 1.0f / Math.max(1, target.height);
        float[] params = new float[]{
                invWidth,
                invHeight,
                8.0f,
                0.055f
        };
        int samplerFlags = 330;
        // Identity view and model transforms make the vertex positions be used exactly as stored.
        BGFX.bgfx_set_view_transform(viewId, identity, identity);
        BGFX.bgfx_set_transform(identity);
        BGFX.bgfx_set_uniform(paramsUniform, params, 1);
        BGFX.bgfx_set_texture(0, colorSampler, target.haloColorTexture, samplerFlags);
        BGFX.bgfx_set_texture(1, depthSampler, target.haloDepthTexture, samplerFlags);
        BGFX.bgfx_set_vertex_buffer(0, target.backgroundVertexBuffer, 0, target.backgroundVertexCount);
        BGFX.bgfx_set_state(state, 0);
        // BGFX_DISCARD_ALL clears the bound state after submit, so later draws start fresh.
        BGFX.bgfx_submit(viewId, haloProgram, 0, BGFX.BGFX_DISCARD_ALL);
    }

    /**
     * Snapshots with fewer than 12 floats yield empty buffers. Otherwise, smaller chunk sizes are
     * tried in turn, and every try after the first is flagged as a retry.
     */
    private static SceneVertexBuffers createSceneVertexBuffers(SceneSnapshot snapshot, int canvasWidth, int canvasHeight, BGFXVertexLayout layout, ProjectionDepthRange depthRange) {
        if (snapshot == null || snapshot.vertices == null || snapshot.vertices.length < 12 || layout == null) {
            return SceneVertexBuffers.empty();
        }
        // Retry with smaller chunk sizes until one attempt yields usable buffers
        int[] chunkSizes = {240_000, Math.max(120_000, 120_000), 60_000, 30_000, 12_000};
        for (int i = 0; i < chunkSizes.length; ++i) {
            SceneVertexBuffers buffers = createSceneVertexBuffers(snapshot, canvasWidth, canvasHeight, layout, depthRange, chunkSizes[i], i > 0);
            // A result that has vertices is accepted even when it is not complete. Only a try with
            // no vertices and no completion moves on to a smaller chunk size.
            if (buffers.vertexCount > 0 || buffers.complete) {
                return buffers;
            }
        }
        return SceneVertexBuffers.empty();
    }

}
