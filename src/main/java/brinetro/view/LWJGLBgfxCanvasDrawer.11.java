package brinetro.view;
import brinetro.view.nativeview.MacNativeGpuViewHost;
import com.sun.jna.Structure;

import java.awt.Canvas;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.lwjgl.bgfx.BGFX;
import org.lwjgl.system.jawt.JAWT;
import org.lwjgl.system.jawt.JAWTDrawingSurface;
import org.lwjgl.system.jawt.JAWTDrawingSurfaceInfo;

public class LWJGLBgfxCanvasDrawer implements CanvasDrawer, ExperimentalGpuCanvasDrawer {
    /**
     * This is one growable direct buffer per thread. Each call on a thread overwrites the buffer
     * returned by the previous call, so the caller must finish uploading before building the next
     * vertex set.
     */
    private static final ThreadLocal<ByteBuffer> vertexUploadScratch = new ThreadLocal<>();

    private static String rendererName(int rendererType) {
        switch (rendererType) {
            case 0: return "Noop";
            case 2: return "Direct3D 11";
            case 3: return "Direct3D 12";
            case 5: return "Metal";
            case 8: return "OpenGL";
            case 7: return "OpenGL ES";
            case 9: return "Vulkan";
            // Types not listed fall back to their number.
            default: return "type " + rendererType;
        }
    }

    private static ByteBuffer vertexBufferBytes(float[] vertices) {
        int byteCount = vertices.length * Float.BYTES;
        ByteBuffer buffer = reusableVertexUploadBuffer(byteCount);
        // Vertices are x, y, z, colour. The length must be a multiple of 4, or vertices[i + 3]
        // throws.
        for (int i = 0; i < vertices.length; i += 4) {
            buffer.putFloat(vertices[i]);
            buffer.putFloat(vertices[i + 1]);
            buffer.putFloat(vertices[i + 2]);
            // The colour slot carries a packed ABGR int stored in a float. floatToRawIntBits is
            // required because fully opaque colours (0xff...) have every exponent bit set and so
            // read as NaN. floatToIntBits would collapse them to the canonical NaN and change the
            // colour.
            buffer.putInt(Float.floatToRawIntBits(vertices[i + 3]));
        }
        buffer.flip();
        return buffer;
    }

    private static ByteBuffer reusableVertexUploadBuffer(int byteCount) {
        ByteBuffer buffer = vertexUploadScratch.get();
        if (buffer == null || buffer.capacity() < byteCount) {
            // The buffer only ever grows and is never shrunk. It is little-endian so floats and
            // packed colours upload in native GPU byte order.
            buffer = ByteBuffer.allocateDirect(byteCount).order(ByteOrder.LITTLE_ENDIAN);
            vertexUploadScratch.set(buffer);
        }
        // clear() then limit(byteCount) leaves position 0 and limit at exactly the bytes needed,
        // even when a larger earlier buffer is reused.
        buffer.clear();
        buffer.limit(byteCount);
        return buffer;
    }

    private static void renderGradientBackground(short program,
                                                 short gradientVertexBuffer,
                                                 int vertexCount,
                                                 long state,
                                                 int viewId) {
        // -1 is the short form of bgfx's invalid handle 0xffff. Drawing is skipped until the
        // program and buffer exist.
        if (program == -1 || gradientVertexBuffer == -1
                || vertexCount <= 0) {
            return;
        }

        // Background and border vertices are already in clip space, so view, projection and model
        // transforms are all identity.
        float[] identity = new float[16];
        identity(identity);
        BGFX.bgfx_set_view_transform(viewId, identity, identity);
        BGFX.bgfx_set_transform(identity);
        BGFX.bgfx_set_vertex_buffer(0, gradientVertexBuffer, 0, vertexCount);
        BGFX.bgfx_set_state(state, 0);
        // DISCARD_ALL clears the bound buffer, transform and state after submit, so the next draw
        // in this view starts from nothing.
        BGFX.bgfx_submit(viewId, program, 0, BGFX.BGFX_DISCARD_ALL);
    }

    private static void renderViewBorder(short program, short borderVertexBuffer, int viewId) {
        if (program == -1 || borderVertexBuffer == -1) {
            return;
        }

        float[] identity = new float[16];
        identity(identity);
        BGFX.bgfx_set_view_transform(viewId, identity, identity);
        BGFX.bgfx_set_transform(identity);
        // 24 vertices means four bands of two triangles each, the layout borderBandVertices
        // produces. The bound buffer must hold at least that many.
        BGFX.bgfx_set_vertex_buffer(0, borderVertexBuffer, 0, 24);
        BGFX.bgfx_set_state(BGFX.BGFX_STATE_WRITE_RGB | BGFX.BGFX_STATE_WRITE_A, 0);
        BGFX.bgfx_submit(viewId, program, 0, BGFX.BGFX_DISCARD_ALL);
    }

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

    /**
     * Eight vertices in pairs, each pair running along one edge of the inset rectangle.
     */
    private static float[] borderVertices(int colorAbgr, float inset) {
        float left = -1f + inset;
        float right = 1f - inset;
        float bottom = -1f + inset;
        float top = 1f - inset;
        float z = 0.95f;
        // The float only carries the colour's bit pattern. No arithmetic may touch it, or the
        // packed ABGR value is lost when it is uploaded raw.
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
     * Modes 1 to 3 use fixed colours. Any other mode fills with the flat colour.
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
     * Two triangles covering the whole clip square, with the top colour at y = 1.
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
     * Two quads meeting at y = 0, both using the middle colour along the seam.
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

    private static float[] borderBandVertices(int colorAbgr,
                                              int canvasWidth,
                                              int canvasHeight,
                                              float pixelInset,
                                              float pixelThickness) {
        // Converts pixels to clip units, where the full width spans 2. For example, a 2-pixel
        // inset on 800 pixels is 0.005. The inset is at least 0, the thickness at least 1 pixel,
        // and a zero-size canvas counts as 1.
        float xInset = Math.max(0f, pixelInset) * 2f / Math.max(1f, canvasWidth);
        float yInset = Math.max(0f, pixelInset) * 2f / Math.max(1f, canvasHeight);
        float xThickness = Math.max(1f, pixelThickness) * 2f / Math.max(1f, canvasWidth);
        float yThickness = Math.max(1f, pixelThickness) * 2f / Math.max(1f, canvasHeight);

        float left = -1f + xInset;
        float right = 1f - xInset;
        float bottom = -1f + yInset;
        float top = 1f - yInset;
        // Clamping stops the inner edges from crossing the outer ones when the band is thicker
        // than half the canvas.
        float innerLeft = Math.min(right, left + xThickness);
        float innerRight = Math.max(left, right - xThickness);
        float innerBottom = Math.min(top, bottom + yThickness);
        float innerTop = Math.max(bottom, top - yThickness);
        float z = 0.97f;
        float color = Float.intBitsToFloat(colorAbgr);

        // The side bands run only between innerBottom and innerTop, so corners are not covered
        // twice.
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

    /**
     * Centres the bounding box on the origin and scales the larger of the X/Y spans to 1.55 clip
     * units, leaving a margin inside the -1..1 square. For example, a span of 10 gives scale 0.155
     * and an extent of ±0.775. Z maps into 0.4..0.6.
     */
    private static float[] fitSceneVertices(SceneSnapshot snapshot) {
        float[] in = snapshot.vertices;
        float[] out = new float[in.length];
        float centerX = 0.5f * (snapshot.minX + snapshot.maxX);
        float centerY = 0.5f * (snapshot.minY + snapshot.maxY);
        float centerZ = 0.5f * (snapshot.minZ + snapshot.maxZ);
        // The 0.0001 floor stops flat or single-point models from dividing by zero.
        float rangeX = Math.max(0.0001f, snapshot.maxX - snapshot.minX);
        float rangeY = Math.max(0.0001f, snapshot.maxY - snapshot.minY);
        float rangeZ = Math.max(0.0001f, snapshot.maxZ - snapshot.minZ);
        float scale = 1.55f / Math.max(rangeX, rangeY);

        // A trailing partial vertex is skipped and stays zero in the output.
        for (int i = 0; i + 3 < in.length; i += 4) {
            out[i] = (in[i] - centerX) * scale;
            out[i + 1] = (in[i + 1] - centerY) * scale;
            out[i + 2] = 0.5f + ((in[i + 2] - centerZ) / rangeZ) * 0.20f;
            out[i + 3] = in[i + 3];
        }
        return out;
    }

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
                // The perspective divide uses |z| with a floor, so points at z = 0 or behind the
                // eye don't divide by zero or flip sign.
                float depth = Math.max(0.0001f, Math.abs(z));
                x /= depth;
                y /= depth;
            }
            // Converts pixels to clip space, with X mirrored. For example, x = 100 at scale 1 on
            // an 800-pixel width gives -0.25.
            out[i] = -2f * x * scale / width;
            out[i + 1] = 2f * y * scale / height;
            out[i + 2] = 0.5f + ((z - centerZ) / rangeZ) * 0.20f;
            out[i + 3] = in[i + 3];
        }
        return out;
    }

    private static float[] projectDepthLineVertices(OverlaySnapshot lineSnapshot,
                                                    ProjectionDepthRange depthRange,
                                                    int canvasWidth,
                                                    int canvasHeight) {
        // Fewer than 8 floats is less than one two-vertex line, so nothing is drawn.
        if (lineSnapshot == null || lineSnapshot.vertices == null || lineSnapshot.vertices.length < 8) {
            return new float[0];
        }
        float[] in = lineSnapshot.vertices;
        float[] out = new float[in.length];
        float width = Math.max(1f, canvasWidth);
        float height = Math.max(1f, canvasHeight);
        float minZ = depthRange == null ? Float.POSITIVE_INFINITY : depthRange.minZ;
        float maxZ = depthRange == null ? Float.NEGATIVE_INFINITY : depthRange.maxZ;
        // When the shared range is unusable, the lines' own finite z values are used instead, and
        // 0..1 is the last resort.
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
            // Multiplying by 0.9999 gives a line a slightly smaller depth than a surface at the
            // same z. For example, 0.5 becomes 0.49995.
            out[i + 2] = clampDepth((0.5f + ((in[i + 2] - centerZ) / rangeZ) * 0.20f) * 0.9999f);
            out[i + 3] = in[i + 3];
        }
        return out;
    }

    private static ProjectionDepthRange projectionDepthRange(SceneSnapshot sceneSnapshot,
                                                             SceneSnapshot transparentSnapshot) {
        // The cast picks the ProjectionDepthRange overload, since a bare null would be ambiguous.
        return projectionDepthRange(sceneSnapshot, (ProjectionDepthRange) null, transparentSnapshot);
    }

    private static ProjectionDepthRange projectionDepthRange(SceneSnapshot sceneSnapshot,
                                                             RetainedSceneSnapshot retainedSnapshot,
                                                             SceneSnapshot transparentSnapshot) {
        ProjectionDepthRange retainedDepthRange = null;
        // A retained snapshot with nothing drawn adds neither its range nor its signature.
        if (retainedSnapshot != null && retainedSnapshot.drawCount > 0) {
            retainedDepthRange = new ProjectionDepthRange(retainedSnapshot.minZ, retainedSnapshot.maxZ,
                    retainedSnapshot.signature);
        }

        return projectionDepthRange(sceneSnapshot, retainedDepthRange, transparentSnapshot);
    }

    /**
     * Merges the z ranges of every snapshot that has content into one shared range, so all passes
     * map depth the same way. The signature changes whenever any contributing signature or the
     * final range changes. Each 64-bit signature is mixed as its low half, then its high half.
     */
    private static ProjectionDepthRange projectionDepthRange(SceneSnapshot sceneSnapshot,
                                                             ProjectionDepthRange retainedDepthRange,
                                                             SceneSnapshot transparentSnapshot) {
        float minZ = Float.POSITIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        // This seed is the 64-bit FNV offset basis.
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
        // With no content, or a flat range, the fallback is 0..1, which keeps later divisions
        // finite.
        if (!Float.isFinite(minZ) || !Float.isFinite(maxZ) || maxZ <= minZ) {
            minZ = 0f;
            maxZ = 1f;
        }
        signature = mixHash(signature, Float.floatToIntBits(minZ));
        signature = mixHash(signature, Float.floatToIntBits(maxZ));
        return new ProjectionDepthRange(minZ, maxZ, signature);
    }

    /**
     * JNA mirror of the CoreGraphics point. getFieldOrder must match the native field order, two
     * doubles.
     */
    public static class CGPoint extends Structure {

        public double x, y;

        public CGPoint() {
            super();
        }

        public CGPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("x", "y");
        }

        /**
         * The ByValue variants let these structs be passed and embedded by value rather than by
         * pointer.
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

        public double width, height;

        public CGSize() {
            super();
        }

        public CGSize(double width, double height) {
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

        /**
         * ByValue fields embed origin and size inline, matching the native CGRect layout.
         */
        public CGPoint.ByValue origin;
        public CGSize.ByValue size;

        public CGRect() {
            super();
            origin = new CGPoint.ByValue();
            size = new CGSize.ByValue();
        }

        public CGRect(double x, double y, double width, double height) {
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

    private static class Viewport {
        final int x;
        final int y;
        final int width;
        final int height;
        final int backbufferWidth;
        final int backbufferHeight;

        /**
         * Sizes are clamped to at least 1 so later divisions by them stay finite. The x and y
         * offsets are kept as given.
         */
        Viewport(int x, int y, int width, int height, int backbufferWidth, int backbufferHeight) {
            this.x = x;
            this.y = y;
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
            this.backbufferWidth = Math.max(1, backbufferWidth);
            this.backbufferHeight = Math.max(1, backbufferHeight);
        }
    }

    private static class NativeSurface {
        final long nativeWindowHandle;
        final long nativeDisplayHandle;
        final JAWT awt;
        final JAWTDrawingSurface drawingSurface;
        final JAWTDrawingSurfaceInfo surfaceInfo;
        final boolean locked;
        final MacNativeGpuViewHost macViewHost;

        /**
         * Surfaces built without JAWT leave awt, drawingSurface and surfaceInfo null with locked
         * false. Callers must check locked before using them.
         */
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
         * This only does something for surfaces backed by a macOS native view host.
         */
        void update(Canvas canvas) {
            if (macViewHost != null) {
                macViewHost.update(canvas);
            }
        }
    }

    private static class OverlaySnapshot {
        final float[] vertices;
        final int vertexCount;
        final long signature;

        /**
         * A single empty instance is shared by all callers.
         */
        private static final OverlaySnapshot EMPTY = new OverlaySnapshot(new float[0]);

        /**
         * null becomes an empty array. vertexCount ignores a trailing partial vertex. The
         * signature covers both contents and count.
         */
        private OverlaySnapshot(float[] vertices) {
            this.vertices = vertices == null ? new float[0] : vertices;
            this.vertexCount = this.vertices.length / 4;
            long hash = hashVertices(this.vertices);
            hash = mixHash(hash, vertexCount);
            this.signature = hash;
        }

        static OverlaySnapshot empty() {
            return EMPTY;
        }

        static OverlaySnapshot fromVertices(float[] vertices) {
            return new OverlaySnapshot(vertices);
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

}
