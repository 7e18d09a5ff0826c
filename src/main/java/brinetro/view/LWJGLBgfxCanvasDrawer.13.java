package brinetro.view;
import brinetro.math.Mat4;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

import org.lwjgl.bgfx.BGFX;

public class LWJGLBgfxCanvasDrawer implements CanvasDrawer, ExperimentalGpuCanvasDrawer {
    private static volatile String lastSceneSnapshotLog = "";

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
     * Each 8-bit channel is blended separately. amount is clamped to 0..1, so every result stays
     * within 0..255 and cannot spill into the next channel. Example: 0 to 255 at 0.5 rounds 127.5
     * up to 128.
     */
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
     * NDC -1..1 maps to 0..width. For example, x = 0 with width 800 gives 400.
     */
    private static float ndcToScreenX(float x, float width) {
        return (x * 0.5f + 0.5f) * width;
    }

    /**
     * Screen y grows downward, so NDC y is flipped: y = 1 gives 0, y = -1 gives height.
     */
    private static float ndcToScreenY(float y, float height) {
        return (0.5f - y * 0.5f) * height;
    }

    /**
     * Inverse of ndcToScreenX; width must be nonzero.
     */
    private static float screenToNdcX(float x, float width) {
        return x / width * 2.0f - 1.0f;
    }

    /**
     * Inverse of ndcToScreenY; height must be nonzero.
     */
    private static float screenToNdcY(float y, float height) {
        return 1.0f - y / height * 2.0f;
    }

    /**
     * Prints only when the count or the rounded bounds change, so redrawing an unchanged scene
     * does not flood the output. The last key is static and shared by all instances.
     */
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
        // Locale.ROOT keeps the decimal point stable. Rounding to 3 places means tiny drifts do
        // not count as a change.
        return String.format(Locale.ROOT, "%.3f..%.3f", Float.valueOf(min), Float.valueOf(max));
    }

    private static void adsProjection(float[] m, SceneSnapshot snapshot, int width, int height, boolean homogeneousDepth) {
        adsProjection(m, snapshot, null, width, height, homogeneousDepth);
    }

    private static void adsProjection(float[] m, SceneSnapshot snapshot, ProjectionDepthRange depthRange, int width,
            int height, boolean homogeneousDepth) {
        adsProjection(m, snapshot.perspective, snapshot.scale, snapshot.clipDistance, depthRange, width, height,
                homogeneousDepth);
    }

    /**
     * Fills m with bgfx's projection layout: w' takes view z (m[11]) in perspective or stays 1
     * (m[15]) in ortho. Depth maps near..far to -1..1 when homogeneousDepth is true, else to 0..1.
     */
    private static void adsProjection(float[] m, boolean perspective, float scale, float clipDistance,
            ProjectionDepthRange depthRange, int width, int height, boolean homogeneousDepth) {
        for (int i = 0; i < 16; i++) {
            m[i] = 0.0f;
        }
        float minZ = depthRange == null ? 0.0f : depthRange.minZ;
        float maxZ = depthRange == null ? 1.0f : depthRange.maxZ;
        // Example with a null depthRange (minZ 0, maxZ 1): ortho gives near = max(0.01, -1000) =
        // 0.01 and far = max(1.01, 1 + max(100, 2)) = 101. Perspective instead takes clipDistance,
        // floored at 0.01.
        float near = perspective ? Math.max(0.01f, clipDistance) : Math.max(0.01f, minZ - 1000.0f);
        // far is always at least near + 1, so the depth divisions below never divide by zero.
        float far = Math.max(near + 1.0f, maxZ + Math.max(100.0f, Math.abs(maxZ - minZ) * 2.0f));
        scale = Math.max(0.0001f, scale);
        float w = Math.max(1.0f, width);
        float h = Math.max(1.0f, height);
        if (perspective) {
            // The negative x scale mirrors x, and it is the same for both modes.
            m[0] = -2.0f * scale / w;
            m[5] = 2.0f * scale / h;
            m[11] = 1.0f;
        } else {
            m[0] = -2.0f * scale / w;
            m[5] = 2.0f * scale / h;
            m[15] = 1.0f;
        }
        if (homogeneousDepth) {
            m[10] = (far + near) / (far - near);
            m[14] = -(2.0f * far * near) / (far - near);
        } else {
            m[10] = far / (far - near);
            m[14] = -(far * near) / (far - near);
        }
    }

    /**
     * Copies source column by column, so its m14, m24 and m34 land in out[12..14], the translation
     * slots lookAt also uses. A null source, a null out or a short out leaves out untouched.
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
     * With destroyShaders true, the program owns both shaders, and they are released with it.
     */
    private static short createProgram(int rendererType) throws IOException {
        short vertexShader = loadShader(rendererType, "vs_cubes");
        short fragmentShader = loadShader(rendererType, "fs_cubes");
        return BGFX.bgfx_create_program(vertexShader, fragmentShader, true);
    }

    /**
     * Returns -1 when either shader resource cannot be read. A shader that was already loaded is
     * destroyed first, so it is not leaked.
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
            // bgfx_copy takes its own copy, so the direct buffer need not outlive this call. A
            // missing resource becomes an IOException, not a null handle.
            return BGFX.bgfx_create_shader(BGFX.bgfx_copy(buffer));
        }
    }

    // Maps a bgfx renderer type id to the directory of its compiled shaders.
    private static String shaderDirectory(int rendererType) {
        return switch (rendererType) {
            case 2, 3 -> "dx11";
            case 5 -> "metal";
            case 7 -> "essl";
            case 9 -> "spirv";
            default -> "glsl";
        };
    }

    private static void identity(float[] m) {
        for (int i = 0; i < 16; i++) {
            m[i] = 0.0f;
        }
        m[0] = 1.0f;
        m[5] = 1.0f;
        m[10] = 1.0f;
        m[15] = 1.0f;
    }

    /**
     * Overwrites all 16 entries, so m needs no clearing. Angles are in radians.
     */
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

    private static void perspective(float[] m, float fovyDegrees, float aspect, float near, float far,
            boolean homogeneousDepth) {
        for (int i = 0; i < 16; i++) {
            m[i] = 0.0f;
        }
        // f is the cotangent of half the vertical field of view; 90 degrees gives f = 1. near must
        // differ from far.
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
     * Builds a view matrix with forward = at - eye and a fixed +Y up. eye equal to at, or a view
     * straight along Y, gives a zero length and NaN entries.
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
        /**
         * The same seed as reset(), so a new list and a reset list hash alike.
         */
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

        void addSceneVertex(float x, float y, float z, float color) {
            // Non-finite vertices are dropped only while tracking, so the bounds stay finite. An
            // untracked list stores them, and fromVertices filters them later.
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
                // Only the first 256 vertices and then every 64th (320, 384, ...) feed the hash.
                // Edits to other vertices beyond 256 leave the hash unchanged; only the count and
                // bounds can still reveal them.
                if (shouldSampleSceneVertex(this.trackedVertexCount)) {
                    this.trackedVertexHash = mixHash(this.trackedVertexHash, Float.floatToIntBits(x));
                    this.trackedVertexHash = mixHash(this.trackedVertexHash, Float.floatToIntBits(y));
                    this.trackedVertexHash = mixHash(this.trackedVertexHash, Float.floatToIntBits(z));
                    this.trackedVertexHash = mixHash(this.trackedVertexHash, Float.floatToIntBits(color));
                }
            }
        }

        private void ensureCapacity(int required) {
            if (required <= this.data.length) {
                return;
            }
            int newLength = this.data.length;
            while (newLength < required) {
                // Doubling keeps appends amortised constant. Taking the max with required covers
                // an empty array (0 * 2 = 0) and an int overflow in the doubling.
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

        float[] toArray() {
            float[] copy = new float[this.size];
            System.arraycopy(this.data, 0, copy, 0, this.size);
            return copy;
        }

        SceneSnapshot toSceneSnapshot(boolean perspective, float scale, float clipDistance) {
            if (!this.trackSceneVertices) {
                return SceneSnapshot.fromVertices(toArray(), perspective, scale, clipDistance);
            }
            // Fewer than 3 kept vertices cannot form a triangle.
            if (this.trackedVertexCount < 3) {
                return SceneSnapshot.empty();
            }
            return new SceneSnapshot(toArray(), this.trackedVertexCount, this.minX, this.minY, this.minZ, this.maxX,
                    this.maxY, this.maxZ, perspective, scale, clipDistance, this.trackedVertexHash);
        }
    }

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
            // Incomplete triangles are truncated, e.g. 7 vertices give 2 triangles.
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
            // The signature also mixes in the count, bounds and camera parameters, so the same
            // geometry under a different projection gives a different signature.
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

        static SceneSnapshot fromVertices(float[] vertices, boolean perspective, float scale, float clipDistance) {
            // Each vertex is 4 floats (x, y, z, color); 12 floats is three vertices, the minimum
            // for one triangle.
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
            // A trailing partial vertex also makes this test true, so compacting drops those
            // leftover floats as well.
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

    private static class OverlaySnapshot {
        final float[] vertices;
        final int vertexCount;
        final long signature;
        private static final OverlaySnapshot EMPTY = new OverlaySnapshot(new float[0]);

        private OverlaySnapshot(float[] vertices) {
            // A null input is treated as no vertices. The signature depends on content and count.
            this.vertices = vertices == null ? new float[0] : vertices;
            this.vertexCount = this.vertices.length / 4;
            long hash = hashVertices(this.vertices);
            hash = mixHash(hash, this.vertexCount);
            this.signature = hash;
        }

        static OverlaySnapshot empty() {
            return EMPTY;
        }

        static OverlaySnapshot fromVertices(float[] vertices) {
            return new OverlaySnapshot(vertices);
        }
    }

}
