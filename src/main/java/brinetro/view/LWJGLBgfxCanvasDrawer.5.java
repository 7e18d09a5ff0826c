package brinetro.view;
import brinetro.Camera;
import brinetro.ViewerCanvas;
import brinetro.math.Mat4;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lwjgl.bgfx.BGFX;
import org.lwjgl.bgfx.BGFXCaps;
import org.lwjgl.bgfx.BGFXInit;
import org.lwjgl.bgfx.BGFXVertexLayout;

public class LWJGLBgfxCanvasDrawer implements CanvasDrawer, ExperimentalGpuCanvasDrawer {
  /**
   * Cleared whenever the render thread exits or cannot get a native surface.
   */
  private static final AtomicBoolean sharedWindowStarted =
      new AtomicBoolean(false);
  /**
   * The CPU halo is on unless the property is "true". The other switches are off unless their
   * property is "true".
   */
  private static final boolean ENABLE_CPU_HALO_FALLBACK =
      !Boolean.getBoolean("ads.lwjgl.disableCpuHalo");
  private static final boolean ENABLE_RETAINED_CPU_HALO =
      Boolean.getBoolean("ads.lwjgl.retainedCpuHalo");
  private static final boolean USE_GPU_SCENE_PROJECTION =
      Boolean.getBoolean("ads.lwjgl.gpuProjection");
  private static final boolean USE_RETAINED_MESHES =
      Boolean.getBoolean("ads.lwjgl.retainedMeshes");
  private static final boolean USE_RETAINED_CAMERA_FAST_PATH =
      Boolean.getBoolean("ads.lwjgl.retainedCameraFastPath");
  private static final CopyOnWriteArrayList<EmbeddedBgfxCanvas>
      registeredCanvases = new CopyOnWriteArrayList<EmbeddedBgfxCanvas>();
  private static volatile boolean renderShutdownRequested;
  private static volatile long registeredCanvasesEmptyNanos;

  private final ViewerCanvas view;

  /**
   * The signature starts from the 64-bit FNV offset basis and covers the matrix, mode, scale and
   * clip distance.
   */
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
      // Raw bit patterns are hashed, so 0.0 and -0.0 give different signatures.
      hash = mixHash(hash, Float.floatToIntBits(scale));
      hash = mixHash(hash, Float.floatToIntBits(clipDistance));
      signature = hash;
    }
  }

  /**
   * buffers and counts are parallel arrays indexed together. Null arrays become empty ones.
   * complete defaults to having at least one vertex.
   */
  private static class SceneVertexBuffers {
    final short[] buffers;
    final int[] counts;
    final int vertexCount;
    final boolean complete;

    SceneVertexBuffers(short[] buffers, int[] counts, int vertexCount) {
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
   * Sizes are clamped to at least 1, so aspect ratios never divide by zero. x and y are not
   * clamped.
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
   * Vertices are packed as 4 floats each. For example, 12 floats give 3 vertices, and a 10-float
   * array gives 2, with the trailing 2 floats ignored.
   */
  private static class OverlaySnapshot {
    final float[] vertices;
    final int vertexCount;
    final long signature;

    private OverlaySnapshot(float[] vertices) {
      this.vertices = vertices == null ? new float[0] : vertices;
      this.vertexCount = this.vertices.length / 4;
      long hash = hashVertices(this.vertices);
      hash = mixHash(hash, vertexCount);
      this.signature = hash;
    }

    /**
     * A single shared empty instance, so every empty overlay carries the same signature.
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
   * A single render thread drives every registered canvas through one bgfx context created on the
   * first canvas's surface. Each canvas gets a RenderTarget with two view ids.
   */
  private static void runEmbeddedCanvases(EmbeddedBgfxCanvas initialCanvas) {
    System.out.println("LWJGL bgfx embedded render thread entered.");

    // Without a surface, the started flag is cleared so that a later call can start the thread
    // again.
    NativeSurface initSurface = waitForInitNativeSurface(initialCanvas);
    if (initSurface == null) {
      System.out.println("LWJGL bgfx embedded native surface unavailable. displayable="
          + initialCanvas.isDisplayable() + " showing=" + initialCanvas.isShowing()
          + " size=" + initialCanvas.getWidth() + "x" + initialCanvas.getHeight());
      sharedWindowStarted.set(false);
      return;
    }

    boolean bgfxInitialized = false;
    short program = BGFX.BGFX_INVALID_HANDLE;
    short haloProgram = BGFX.BGFX_INVALID_HANDLE;
    short haloColorSampler = BGFX.BGFX_INVALID_HANDLE;
    short haloDepthSampler = BGFX.BGFX_INVALID_HANDLE;
    short haloParamsUniform = BGFX.BGFX_INVALID_HANDLE;
    BGFXVertexLayout layout = null;
    ArrayList<RenderTarget> targets = new ArrayList<>();

    try {
      Viewport viewport = viewportForCanvas(initialCanvas);
      // On macOS bgfx starts with a 1x1 backbuffer. Every canvas draws into its own target
      // frameBuffer, set per view below.
      int initialBackbufferWidth = isMac() ? 1 : viewport.backbufferWidth;
      int initialBackbufferHeight = isMac() ? 1 : viewport.backbufferHeight;

      // The struct is freed whether or not bgfx_init succeeds or throws.
      BGFXInit init = BGFXInit.calloc();
      try {
        BGFX.bgfx_init_ctor(init);
        init.type(preferredRendererType());
        init.platformData(platform -> {
          platform.nwh(initSurface.nativeWindowHandle);
          platform.type(BGFX.BGFX_NATIVE_WINDOW_HANDLE_TYPE_DEFAULT);
          if (initSurface.nativeDisplayHandle != 0) {
            platform.ndt(initSurface.nativeDisplayHandle);
          }
        });
        init.resolution(resolution -> {
          resolution.width(initialBackbufferWidth);
          resolution.height(initialBackbufferHeight);
          resolution.reset(BGFX.BGFX_RESET_VSYNC);
        });

        bgfxInitialized = BGFX.bgfx_init(init);
      } finally {
        init.free();
      }

      // Returning here still runs the finally block. bgfxInitialized is false, so bgfx_shutdown is
      // skipped.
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

      // Each vertex is 3 position floats plus 4 normalized colour bytes, 16 bytes in all. That
      // matches the 4 floats per vertex assumed by every length / 4 below.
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

      program = createProgram(rendererType);
      haloProgram = createOptionalProgram(rendererType, "vs_halo", "fs_halo");
      boolean gpuHaloAvailable = haloProgram != BGFX.BGFX_INVALID_HANDLE;
      if (gpuHaloAvailable) {
        haloColorSampler = BGFX.bgfx_create_uniform("s_color", BGFX.BGFX_UNIFORM_TYPE_SAMPLER, 1);
        haloDepthSampler = BGFX.bgfx_create_uniform("s_depth", BGFX.BGFX_UNIFORM_TYPE_SAMPLER, 1);
        haloParamsUniform = BGFX.bgfx_create_uniform(
            "u_haloParams", BGFX.BGFX_UNIFORM_TYPE_VEC4, 1);
        // If any halo uniform is missing, the GPU halo is disabled for the whole thread. Handles
        // that were created are still destroyed in finally.
        if (haloColorSampler == BGFX.BGFX_INVALID_HANDLE
            || haloDepthSampler == BGFX.BGFX_INVALID_HANDLE
            || haloParamsUniform == BGFX.BGFX_INVALID_HANDLE) {
          gpuHaloAvailable = false;
          System.out.println("LWJGL bgfx GPU halo uniforms unavailable; using fallback halo.");
        } else {
          System.out.println("LWJGL bgfx GPU halo enabled.");
        }
      }

      BGFXCaps caps = BGFX.bgfx_get_caps();
      // This selects a -1..1 or a 0..1 clip-space depth range for the projection builders.
      boolean homogeneousDepth = caps != null && caps.homogeneousDepth();

      // These start values are overwritten with identity before every target is drawn. The arrays
      // are reused as scratch space.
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
      // Opaque geometry writes colour and depth.
      long sceneState = BGFX.BGFX_STATE_WRITE_RGB |
          BGFX.BGFX_STATE_WRITE_A |
          BGFX.BGFX_STATE_WRITE_Z |
          BGFX.BGFX_STATE_DEPTH_TEST_LEQUAL |
          BGFX.BGFX_STATE_MSAA;
      // Transparent geometry blends without writing depth, so transparent surfaces never hide each
      // other's colour.
      long transparentState = BGFX.BGFX_STATE_WRITE_RGB |
          BGFX.BGFX_STATE_WRITE_A |
          BGFX.BGFX_STATE_DEPTH_TEST_LEQUAL |
          BGFX.BGFX_STATE_BLEND_ALPHA |
          BGFX.BGFX_STATE_MSAA;
      // A second, depth-only pass over the same buffers (line 742) then lets transparent surfaces
      // hide the depth lines drawn after them.
      long transparentDepthState = BGFX.BGFX_STATE_WRITE_Z |
          BGFX.BGFX_STATE_DEPTH_TEST_LEQUAL |
          BGFX.BGFX_STATE_MSAA;
      long depthLineState = BGFX.BGFX_STATE_WRITE_RGB |
          BGFX.BGFX_STATE_WRITE_A |
          BGFX.BGFX_STATE_DEPTH_TEST_LEQUAL |
          BGFX.BGFX_STATE_PT_LINES |
          BGFX.BGFX_STATE_LINEAA;
      // Overlay state has no depth test or depth write, so overlays always draw on top.
      long selectionState = BGFX.BGFX_STATE_WRITE_RGB |
          BGFX.BGFX_STATE_WRITE_A |
          BGFX.BGFX_STATE_BLEND_ALPHA |
          BGFX.BGFX_STATE_MSAA;
      // The background writes no depth, so the 1.0 depth clear survives for the scene.
      long backgroundState = BGFX.BGFX_STATE_WRITE_RGB |
          BGFX.BGFX_STATE_WRITE_A;

      RenderTarget initialTarget = createRenderTarget(
          initialCanvas, waitForNativeSurface(initialCanvas), nextViewId);
      nextViewId += 2;
      if (initialTarget != null) {
        targets.add(initialTarget);
      }

      // The loop keeps running after shutdown is requested until every target has been removed.
      while (!renderShutdownRequested || !targets.isEmpty()) {
        // The loop walks backwards so that remove(i) does not skip the next target.
        for (int i = targets.size() - 1; i >= 0; i--) {
          RenderTarget target = targets.get(i);
          if (!isRenderableCanvas(target.canvas) || !registeredCanvases.contains(target.canvas)) {
            destroyRenderTarget(target);
            targets.remove(i);
          }
        }

        // Each pass walks a snapshot of the copy-on-write list, so a canvas registered mid-pass is
        // picked up on the next loop. View ids are never handed back: they grow by two for each
        // creation attempt, even a failed one or a target later destroyed. The 255 limit therefore
        // allows 128 attempts (ids 0 to 255) over the thread's lifetime.
        for (EmbeddedBgfxCanvas canvas : registeredCanvases) {
          // Each target takes two view ids; bgfx view ids end at 255.
          if (isRenderableCanvas(canvas) && findRenderTarget(targets, canvas) == null
              && nextViewId + 2 - 1 <= 255) {
            RenderTarget target = createRenderTarget(
                canvas, waitForNativeSurface(canvas), nextViewId++);
            nextViewId++;
            if (target != null) {
              targets.add(target);
            }
          }
        }

        // With no targets, the loop sleeps 16 ms per pass. Once no canvas has been registered for
        // 3 s (3,000,000,000 ns), shutdown is requested and the loop condition ends the thread. A
        // zero timestamp means the timer has not started.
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

        for (final RenderTarget target : targets) {
          boolean resized = updateRenderTarget(target);
          if (target.frameBuffer == BGFX.BGFX_INVALID_HANDLE) {
            continue;
          }
          ensureGpuHaloTarget(target, gpuHaloAvailable);

          boolean dirty = target.canvas.consumeRenderDirty();
          long sceneVisibilitySignature = sceneVisibilitySignature(target.canvas);
          // A visibility change forces a capture and restarts idle tracking.
          if (sceneVisibilitySignature != target.lastSceneVisibilitySignature) {
            dirty = true;
            target.idle = false;
            target.stableCaptureCount = 0;
          }
          // An idle target is still recaptured at least every 750 ms. A zero timestamp means it
          // was never captured.
          boolean idlePollDue = target.lastCaptureNanos == 0L
              || frameTime - target.lastCaptureNanos >= 750_000_000L;
          if (!dirty && !resized && target.idle && !idlePollDue) {
            continue;
          }

          CameraSnapshot cameraSnapshot = captureCameraSnapshotForCanvas(target.canvas);
          // The fast path skips scene capture and reuses the retained draws with the current
          // camera. It needs both system properties, retained draws already uploaded, an unchanged
          // visibility signature, a camera and no resize.
          boolean canUseRetainedCameraFastPath = USE_RETAINED_CAMERA_FAST_PATH
              && USE_RETAINED_MESHES
              && target.renderedRetainedSnapshot.drawCount > 0
              && sceneVisibilitySignature == target.lastSceneVisibilitySignature
              && cameraSnapshot != null
              && !resized;
          if (!canUseRetainedCameraFastPath) {
            captureSceneForCanvas(target.canvas, target.canvas.getWidth(), target.canvas.getHeight());
            target.lastCaptureNanos = frameTime;
            target.lastSceneVisibilitySignature = sceneVisibilitySignature;
            // The camera is read again after the capture, so the projection matches the camera
            // state seen by that capture.
            cameraSnapshot = captureCameraSnapshotForCanvas(target.canvas);
          } else {
            // Camera-only frame: the scene is not captured again and the
            // last scene visibility signature is kept.
            target.lastCaptureNanos = frameTime;
          }
          final SceneSnapshot snapshot = target.canvas.sceneSnapshot();
          final RetainedSceneSnapshot retainedSnapshot = target.canvas.retainedSceneSnapshot();
          final SceneSnapshot transparentSnapshot = target.canvas.transparentSnapshot();
          final SceneSnapshot selectionSnapshot = target.canvas.selectionSnapshot();
          final OverlaySnapshot depthLineSnapshot = target.canvas.depthLineSnapshot();
          final OverlaySnapshot lineSnapshot = target.canvas.lineSnapshot();
          final OverlaySnapshot fillSnapshot = target.canvas.fillSnapshot();
          final OverlaySnapshot draggedLineSnapshot = target.canvas.draggedLineSnapshot();
          final boolean textOverlayEnabled = target.canvas.textOverlayEnabled();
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
          // A layer whose signature differs from its uploaded one counts as a change, so the
          // target is not treated as idle until that upload has happened.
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
          // A target is skipped only if it was idle, is still idle, and updateIdleState reported
          // no change.
          if (wasIdle && !changed && target.idle) {
            continue;
          }
          renderedAnyTarget = true;
          // This counts rendered targets, not bgfx frames. For example, two targets each drawn 60
          // times in one second report 120.
          fpsWindowRenderedTargets++;

          boolean hasScene = snapshot.vertexCount > 0;
          boolean hasRetainedScene = retainedSnapshot.drawCount > 0;
          boolean hasTransparent = transparentSnapshot.vertexCount > 0;
          ProjectionDepthRange sceneDepthRange = projectionDepthRange(
              snapshot, retainedSnapshot, transparentSnapshot);
          if (cameraSnapshot != null && hasRetainedScene) {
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

          // The scene is re-uploaded when either the snapshot or the depth range changes. If the
          // upload yields no vertices, the old buffers and signatures are kept so the next frame
          // tries again, and only the new handles are destroyed. An incomplete upload that still
          // has vertices is accepted and only logged.
          if (snapshot.signature != target.renderedSceneSignature
              || sceneDepthRange.signature != target.renderedSceneDepthRangeSignature) {
            SceneVertexBuffers sceneBuffers = SceneVertexBuffers.empty();
            boolean sceneUploadOk = true;
            if (hasScene) {
              sceneBuffers = createSceneVertexBuffers(
                  snapshot, target.canvas.getWidth(), target.canvas.getHeight(), layout,
                  sceneDepthRange);
              sceneUploadOk = sceneBuffers.vertexCount > 0;
              if (!sceneUploadOk || !sceneBuffers.complete) {
                logSceneUploadFailure(target, snapshot, sceneBuffers);
              }
            }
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
            sweepRetainedVertexBuffers(target, retainedSnapshot);
            target.renderedRetainedSnapshot = retainedSnapshot;
            target.renderedRetainedSignature = retainedSnapshot.signature;
          }

          // Unlike the opaque scene, the transparent buffers are always replaced, even when the
          // new set is empty or incomplete.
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
          boolean allowRetainedCpuHalo = ENABLE_RETAINED_CPU_HALO && hasRetainedScene;
          long haloSourceSignature = haloSourceSignature(
              snapshot,
              allowRetainedCpuHalo ? retainedSnapshot : RetainedSceneSnapshot.empty());
          boolean hasCpuHaloSource = hasScene || allowRetainedCpuHalo;
          boolean haloBufferStale = haloSourceSignature != target.renderedHaloSignature
              || haloCanvasWidth != target.haloCanvasWidth
              || haloCanvasHeight != target.haloCanvasHeight;
          if (haloBufferStale) {
            if (target.haloVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
              BGFX.bgfx_destroy_vertex_buffer(target.haloVertexBuffer);
              target.haloVertexBuffer = BGFX.BGFX_INVALID_HANDLE;
            }
            target.haloVertexCount = 0;
            // The CPU halo is built only when the GPU halo is unavailable, the fallback is
            // enabled, there is a source, and the source has at most 20,000 triangles. Otherwise
            // no halo buffer exists. Its signature is still recorded below, so it is not retried
            // until the source or canvas size changes.
            if (ENABLE_CPU_HALO_FALLBACK && !gpuHaloAvailable && hasCpuHaloSource
                && cpuHaloTriangleCount(
                    snapshot,
                    allowRetainedCpuHalo ? retainedSnapshot : RetainedSceneSnapshot.empty())
                    <= 20_000) {
              // The plain scene takes precedence over the retained scene as the halo source.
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
            target.renderedHaloSnapshot = snapshot;
            target.renderedHaloSignature = haloSourceSignature;
            target.haloCanvasWidth = haloCanvasWidth;
            target.haloCanvasHeight = haloCanvasHeight;
          }

          int selectionCanvasWidth = target.canvas.getWidth();
          int selectionCanvasHeight = target.canvas.getHeight();
          int selectionBackgroundMode = target.canvas.backgroundGradient();
          int selectionBackgroundColor = toBgfxAbgr(ViewerCanvas.backgroundColor);
          float selectionPixelOffset = target.canvas.selectionPixelOffset();
          float selectionGapPixelOffset = target.canvas.selectionGapPixelOffset();
          // Any of these changes rebuilds the ring. The float fields compare with !=, so a NaN
          // offset makes the buffer stale on every frame.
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

          // Depth lines are projected into the same depth range as the scene, so they are rebuilt
          // when the scene, the transparent layer, the range or the canvas size changes.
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

          float[] model = new float[16];
          identity(model);
          identity(view);
          identity(projection);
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
          // With a GPU halo, the scene is drawn into the halo framebuffer on haloViewId, and
          // overlayViewId composites into the canvas framebuffer. Without it, both ids equal
          // viewId, so the clear and rect set here also cover the overlays.
          int sceneViewId = gpuHaloAvailable && target.haloFrameBuffer != BGFX.BGFX_INVALID_HANDLE
              ? target.haloViewId : target.viewId;
          int overlayViewId = target.viewId;
          BGFX.bgfx_set_view_frame_buffer(
              sceneViewId,
              gpuHaloAvailable && target.haloFrameBuffer != BGFX.BGFX_INVALID_HANDLE
                  ? target.haloFrameBuffer : target.frameBuffer);
          BGFX.bgfx_set_view_clear(
              sceneViewId,
              BGFX.BGFX_CLEAR_COLOR | BGFX.BGFX_CLEAR_DEPTH,
              0xf0f0f0ff,
              1.0f,
              0);
          // Sequential mode keeps submission order: background, opaque, transparent colour,
          // transparent depth, then depth lines. The two transparent passes must stay in that
          // order.
          BGFX.bgfx_set_view_mode(sceneViewId, BGFX.BGFX_VIEW_SEQUENTIAL);
          BGFX.bgfx_set_view_rect(sceneViewId, 0, 0, target.width, target.height);
          // Touch makes the view clear even when nothing is submitted to it.
          BGFX.bgfx_touch(sceneViewId);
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
              // With a camera snapshot, objectToView is rebuilt from the current camera. This lets
              // the retained fast path follow camera moves without recapturing the scene.
              Mat4 retainedObjectToView = cameraSnapshot == null
                  ? draw.objectToView
                  : cameraSnapshot.worldToView.times(draw.objectToWorld);
              objectToBgfxMatrix(retainedObjectToView, model);
              BGFX.bgfx_set_transform(model);
              BGFX.bgfx_set_vertex_buffer(0, vertexBuffer, 0, draw.geometry.vertexCount);
              BGFX.bgfx_set_state(sceneState, 0);
              BGFX.bgfx_submit(sceneViewId, program, 0, BGFX.BGFX_DISCARD_ALL);
            }
          }
          // After the retained draws, the model matrix returns to identity. Unless GPU projection
          // is enabled, the projection also returns to identity for the pre-built scene buffers
          // that follow.
          if (hasRetainedScene || USE_GPU_SCENE_PROJECTION) {
            identity(model);
            if (!USE_GPU_SCENE_PROJECTION) {
              identity(projection);
              BGFX.bgfx_set_view_transform(sceneViewId, view, projection);
            }
          }
          BGFX.bgfx_set_transform(model);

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

          if (hasDepthLines && target.depthLineVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
            BGFX.bgfx_set_vertex_buffer(0, target.depthLineVertexBuffer, 0, target.depthLineVertexCount);
            BGFX.bgfx_set_state(depthLineState, 0);
            BGFX.bgfx_submit(sceneViewId, program, 0, BGFX.BGFX_DISCARD_ALL);
          }

          if (gpuHaloAvailable && target.haloFrameBuffer != BGFX.BGFX_INVALID_HANDLE
              && target.haloColorTexture != BGFX.BGFX_INVALID_HANDLE
              && target.haloDepthTexture != BGFX.BGFX_INVALID_HANDLE) {
            BGFX.bgfx_set_view_frame_buffer(overlayViewId, target.frameBuffer);
            BGFX.bgfx_set_view_clear(
                overlayViewId, BGFX.BGFX_CLEAR_COLOR | BGFX.BGFX_CLEAR_DEPTH, 0x000000ff, 1.0f, 0);
            BGFX.bgfx_set_view_mode(overlayViewId, BGFX.BGFX_VIEW_SEQUENTIAL);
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
            // No clear or touch is set here. In this case overlayViewId is the scene view already
            // cleared above.
            BGFX.bgfx_set_view_frame_buffer(overlayViewId, target.frameBuffer);
          }

          // The identity matrices pass overlay vertex positions through unchanged.
          if (!gpuHaloAvailable && hasCpuHaloSource && target.haloVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
            float[] overlayIdentity = new float[16];
            identity(overlayIdentity);
            BGFX.bgfx_set_view_transform(overlayViewId, overlayIdentity, overlayIdentity);
            BGFX.bgfx_set_transform(overlayIdentity);
            BGFX.bgfx_set_vertex_buffer(0, target.haloVertexBuffer, 0, target.haloVertexCount);
            BGFX.bgfx_set_state(selectionState, 0);
            BGFX.bgfx_submit(overlayViewId, program, 0, BGFX.BGFX_DISCARD_ALL);
          }

          if (hasSelection && target.selectionVertexBuffer != BGFX.BGFX_INVALID_HANDLE) {
            float[] overlayIdentity = new float[16];
            identity(overlayIdentity);
            BGFX.bgfx_set_view_transform(overlayViewId, overlayIdentity, overlayIdentity);
            BGFX.bgfx_set_transform(overlayIdentity);
            BGFX.bgfx_set_vertex_buffer(0, target.selectionVertexBuffer, 0, target.selectionVertexCount);
            BGFX.bgfx_set_state(selectionState, 0);
            BGFX.bgfx_submit(overlayViewId, program, 0, BGFX.BGFX_DISCARD_ALL);
          }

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
            // Plain and dragged lines use the line state without a depth test, so they draw over
            // everything.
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
            // The exact snapshot just drawn is passed back to be cleared.
            target.canvas.clearDraggedLineSnapshot(draggedLineSnapshot);
          }

          updateViewBorderBuffer(target, layout);
          renderViewBorder(program, target.borderVertexBuffer, overlayViewId);
          if (target.canvas.drawFocus()) {
            updateFocusBorderBuffer(target, layout);
            renderFocusBorder(program, target.focusBorderVertexBuffer, overlayViewId);
          }
        }

        // If no target drew, bgfx_frame is skipped and the thread sleeps 20 ms.
        if (!renderedAnyTarget) {
          Thread.sleep(20L);
          continue;
        }

        // One bgfx_frame call submits all targets drawn in this pass.
        BGFX.bgfx_frame(false);

        long fpsNow = System.nanoTime();
        long fpsElapsed = fpsNow - fpsWindowStartNanos;
        if (fpsElapsed >= 1_000_000_000L) {
          // Example: 90 target renders over 1.5 s (1.5e9 ns) gives 90 * 1e9 / 1.5e9 = 60.
          measuredFrameFps = fpsWindowRenderedTargets * 1_000_000_000.0 / fpsElapsed;
          fpsWindowRenderedTargets = 0;
          fpsWindowStartNanos = fpsNow;
        }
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
    } catch (Throwable t) {
      System.out.println("LWJGL bgfx render loop failed: " + t);
      t.printStackTrace();
    } finally {
      // GPU resources and targets are destroyed before bgfx_shutdown. The surface is released
      // after it.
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

      // The flags are reset last, so a new start sees no pending shutdown.
      renderShutdownRequested = false;
      sharedWindowStarted.set(false);
      System.out.println("LWJGL bgfx embedded canvas stopped.");
    }
  }
}
