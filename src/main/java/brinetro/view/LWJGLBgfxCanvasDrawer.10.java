package brinetro.view;

import brinetro.RenderingMesh;
import brinetro.RenderingTriangle;
import brinetro.math.Mat4;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LWJGLBgfxCanvasDrawer implements CanvasDrawer, ExperimentalGpuCanvasDrawer {

    private static class SceneVertexBuffers {
        final short[] buffers;
        final int[] counts;
        final int vertexCount;
        final boolean complete;

        SceneVertexBuffers(short[] buffers, int[] counts, int vertexCount) {
            // A buffer set counts as complete only when it holds at least one vertex. Null arrays
            // are replaced with empty ones.
            this(buffers, counts, vertexCount, vertexCount > 0);
        }

        SceneVertexBuffers(short[] buffers, int[] counts, int vertexCount, boolean complete) {
            this.buffers = buffers == null ? new short[0] : buffers;
            this.counts = counts == null ? new int[0] : counts;
            this.vertexCount = vertexCount;
            this.complete = complete;
        }

        /**
         * The empty set is explicitly marked incomplete.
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
     * Starts from the FNV-1a 64-bit offset basis. A null array returns that basis unchanged, the
     * same as an empty array.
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
     * Each element is reduced to 32 bits with Double.hashCode before mixing. A null matrix mixes a
     * single 0, so it hashes differently from an identity matrix.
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
     * A null matrix is replaced by the identity.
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

        /**
         * Compares the mesh and its vert and triangle arrays by identity only. Editing vertices
         * inside the same arrays is not seen as a change; only replacing an array is.
         */
        boolean matches(RenderingMesh mesh) {
            return this.mesh == mesh && mesh != null
                    && sourceVertices == mesh.vert
                    && sourceTriangles == mesh.triangle;
        }

        static CapturedMeshGeometry from(RenderingMesh mesh) {
            if (mesh == null || mesh.vert == null || mesh.triangle == null) {
                return null;
            }
            int triangleCapacity = mesh.triangle.length;
            // Nine floats per triangle (three xyz vertices). For example, 10 triangles reserve 90
            // floats before skipped ones are trimmed.
            float[] positions = new float[triangleCapacity * 9];
            int[] faceIndex = new int[triangleCapacity];
            int count = 0;
            for (int i = 0; i < mesh.triangle.length; i++) {
                RenderingTriangle tri = mesh.triangle[i];
                // Triangles with a null entry or an index outside mesh.vert are dropped instead of
                // throwing. The same happens when a referenced vertex is null.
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
                // Records which source triangle each packed triangle came from, since skipped
                // triangles shift later ones down.
                faceIndex[count] = i;
                count++;
            }
            if (count == 0) {
                // A mesh with no usable triangles gives an empty capture, not null. Null is
                // returned only for a null mesh or null arrays.
                return new CapturedMeshGeometry(mesh, new float[0], new int[0], 0);
            }
            if (count < triangleCapacity) {
                positions = Arrays.copyOf(positions, count * 9);
                faceIndex = Arrays.copyOf(faceIndex, count);
            }
            return new CapturedMeshGeometry(mesh, positions, faceIndex, count);
        }
    }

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
            // The signature folds in the vertex count and the bounds on top of the vertex hash.
            // Two geometries with the same vertex data but different counts still differ.
            hash = mixHash(hash, vertexCount);
            hash = mixHash(hash, Float.floatToIntBits(minX));
            hash = mixHash(hash, Float.floatToIntBits(minY));
            hash = mixHash(hash, Float.floatToIntBits(minZ));
            hash = mixHash(hash, Float.floatToIntBits(maxX));
            hash = mixHash(hash, Float.floatToIntBits(maxY));
            hash = mixHash(hash, Float.floatToIntBits(maxZ));
            this.signature = hash;
        }

        /**
         * Matches by array identity, like the captured form. Colors or positions changed in place
         * inside the same arrays keep an old match.
         */
        boolean matches(RenderingMesh mesh) {
            return this.mesh == mesh && mesh != null
                    && sourceVertices == mesh.vert
                    && sourceTriangles == mesh.triangle;
        }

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
                    // For a uniform face the first vertex color is reused, so the shader is asked
                    // once per face instead of three times.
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

                // The raw float bits of the cast values are hashed along with each color, so a
                // change in position precision or color alters the signature.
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

            if (vertexCount == 0) {
                // An empty geometry stores zero bounds rather than the infinite start values, so
                // the bounds and the signature stay finite.
                return new RetainedMeshGeometry(mesh, new float[0], 0,
                        0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, hash);
            }
            if (vertexCount < vertexCapacity) {
                vertices = Arrays.copyOf(vertices, vertexCount * 4);
            }
            return new RetainedMeshGeometry(mesh, vertices, vertexCount,
                    minX, minY, minZ, maxX, maxY, maxZ, hash);
        }

        private static void appendRetainedVertex(float[] vertices, int offset, Vec3 vertex, int color) {
            vertices[offset] = (float) vertex.x;
            vertices[offset + 1] = (float) vertex.y;
            vertices[offset + 2] = (float) vertex.z;
            vertices[offset + 3] = Float.intBitsToFloat(color);
        }
    }

    private static class RetainedMeshDraw {
        final RetainedMeshGeometry geometry;
        final Mat4 objectToView;
        final Mat4 objectToWorld;
        final float minZ;
        final float maxZ;
        final long signature;

        RetainedMeshDraw(RetainedMeshGeometry geometry, Mat4 objectToView, Mat4 viewToWorld) {
            this.geometry = geometry;
            // Matrices are copied here so later changes to the caller's Mat4 leave this draw and
            // its signature unchanged. A null matrix becomes the identity.
            this.objectToView = copyMat4(objectToView);
            // With no view-to-world matrix, the world matrix is taken to be the object-to-view
            // matrix itself. Otherwise it is viewToWorld times objectToView.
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
            // If no corner gave a finite depth, or the range is flat (for example a planar mesh
            // seen edge-on), this falls back to 0..1 so callers never get an empty or inverted
            // range.
            if (!Float.isFinite(minZ) || !Float.isFinite(maxZ) || maxZ <= minZ) {
                minZ = 0.0f;
                maxZ = 1.0f;
            }
            return new float[]{minZ, maxZ};
        }

        private static double transformedZ(Mat4 m, float x, float y, float z) {
            double w = m.m41 * x + m.m42 * y + m.m43 * z + m.m44;
            // A near-zero w is pushed out to 1e-12 with its sign kept, so the divide never yields
            // infinity. A w of exactly 0.0 becomes +1e-12.
            if (Math.abs(w) < 1e-12) {
                w = w < 0.0 ? -1e-12 : 1e-12;
            }
            // Rows three and four of the matrix act on (x, y, z, 1) to give depth and w, so this
            // returns the depth after the perspective divide.
            return (m.m31 * x + m.m32 * y + m.m33 * z + m.m34) / w;
        }
    }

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
         * Shared empty instance. Its depth range falls back to 0..1, so its signature is fixed.
         */
        private static final RetainedSceneSnapshot EMPTY =
                new RetainedSceneSnapshot(new RetainedMeshDraw[0], true, 100.0f, 1.0f);

        private RetainedSceneSnapshot(RetainedMeshDraw[] draws, boolean perspective, float scale,
                                      float clipDistance) {
            this.draws = draws == null ? new RetainedMeshDraw[0] : draws;
            // drawCount is the array length, including any null or empty draws that the loop below
            // skips. fromDraws filters those first, so there it equals the number of counted
            // draws.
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
                // mixHash takes an int, so the 64-bit draw signature is folded in as its low half
                // and then its high half.
                hash = mixHash(hash, (int) draw.signature);
                hash = mixHash(hash, (int) (draw.signature >>> 32));
            }
            // When no draw contributes, the snapshot depth range falls back to 0..1.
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

        static RetainedSceneSnapshot fromDraws(List<RetainedMeshDraw> draws, boolean perspective,
                                               float scale, float clipDistance) {
            // Any empty or all-invalid input returns the shared EMPTY snapshot, which ignores the
            // given perspective, scale and clipDistance.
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
         * Checks by identity whether any draw references this exact geometry object.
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

}
