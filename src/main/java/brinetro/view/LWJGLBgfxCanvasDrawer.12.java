package brinetro.view;

import brinetro.Camera;
import brinetro.math.Mat4;

public class LWJGLBgfxCanvasDrawer implements CanvasDrawer, ExperimentalGpuCanvasDrawer {

    /**
     * Captures the camera state used for drawing. The signature covers the matrix, the projection
     * mode, the scale and the clip distance, so equal inputs give equal signatures.
     */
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
            long hash = 0xcbf29ce484222325L;
            hash = hashMat4(hash, worldToView);
            hash = mixHash(hash, perspective ? 1 : 0);
            // Hashes exact float bit patterns, so 0.0 and -0.0 give different signatures.
            hash = mixHash(hash, Float.floatToIntBits(scale));
            hash = mixHash(hash, Float.floatToIntBits(clipDistance));
            this.signature = hash;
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

    private static ProjectionDepthRange retainedDepthRangeForCamera(RetainedSceneSnapshot snapshot, CameraSnapshot camera) {
        if (snapshot == null || snapshot.drawCount <= 0 || camera == null || camera.worldToView == null) {
            return null;
        }
        float minZ = Float.POSITIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        long signature = snapshot.signature;
        // The 64-bit camera signature is mixed as its low 32 bits, then its high 32 bits, so both
        // halves affect the key.
        signature = mixHash(signature, (int) camera.signature);
        signature = mixHash(signature, (int) (camera.signature >>> 32));
        for (int i = 0; i < snapshot.draws.length; i++) {
            RetainedMeshDraw draw = snapshot.draws[i];
            if (draw == null || draw.geometry == null || draw.objectToWorld == null) {
                continue;
            }
            Mat4 objectToView = camera.worldToView.times(draw.objectToWorld);
            float[] range = RetainedMeshDraw.transformedZRange(draw.geometry, objectToView);
            minZ = Math.min(minZ, range[0]);
            maxZ = Math.max(maxZ, range[1]);
        }
        // Falls back to [0,1] when no draw contributed, which leaves both bounds infinite, or when
        // the range is empty or inverted. This keeps later divisions by the span finite.
        if (!Float.isFinite(minZ) || !Float.isFinite(maxZ) || maxZ <= minZ) {
            minZ = 0.0f;
            maxZ = 1.0f;
        }
        // The final range is part of the key, so a changed depth range always changes the
        // signature.
        signature = mixHash(signature, Float.floatToIntBits(minZ));
        signature = mixHash(signature, Float.floatToIntBits(maxZ));
        return new ProjectionDepthRange(minZ, maxZ, signature);
    }

    /**
     * Keeps depth strictly inside (0,1), and non-finite input goes to 0.5. For example, 1.2
     * becomes 0.9999.
     */
    private static float clampDepth(float z) {
        if (!Float.isFinite(z)) {
            return 0.5f;
        }
        if (z < 0.0001f) {
            return 0.0001f;
        }
        if (z > 0.9999f) {
            return 0.9999f;
        }
        return z;
    }

    /**
     * Pushes each vertex of each triangle offset pixels away from that triangle's screen-space
     * centroid. Vertices are 4 floats (x, y, z, colour), so a triangle is 12 floats. A trailing
     * partial triangle is left as is, and a negative offset counts as 0.
     */
    private static float[] projectSelectionOutlineVertices(SceneSnapshot snapshot, int canvasWidth, int canvasHeight, float pixelOffset) {
        float[] out = projectSceneVertices(snapshot, canvasWidth, canvasHeight);
        float width = Math.max(1.0f, canvasWidth);
        float height = Math.max(1.0f, canvasHeight);
        float offset = Math.max(0.0f, pixelOffset);
        for (int i = 0; i + 11 < out.length; i += 12) {
            float sx1 = ndcToScreenX(out[i], width);
            float sy1 = ndcToScreenY(out[i + 1], height);
            float sx2 = ndcToScreenX(out[i + 4], width);
            float sy2 = ndcToScreenY(out[i + 5], height);
            float sx3 = ndcToScreenX(out[i + 8], width);
            float sy3 = ndcToScreenY(out[i + 9], height);
            float cx = (sx1 + sx2 + sx3) / 3.0f;
            float cy = (sy1 + sy2 + sy3) / 3.0f;
            expandProjectedVertex(out, i, sx1, sy1, cx, cy, width, height, offset);
            expandProjectedVertex(out, i + 4, sx2, sy2, cx, cy, width, height, offset);
            expandProjectedVertex(out, i + 8, sx3, sy3, cx, cy, width, height, offset);
        }
        return out;
    }

    /**
     * Builds a ring of quads between two square dilations of the selection mask. The outer radius
     * is kept at least one more than the inner one, so the ring is at least a pixel wide. For
     * example, inner 1.4 and outer 1.2 round to radii 1 and 2.
     */
    private static float[] projectSelectionRingVertices(
            SceneSnapshot snapshot,
            int canvasWidth,
            int canvasHeight,
            float innerPixelOffset,
            float outerPixelOffset) {
        if (snapshot == null || snapshot.vertexCount <= 0 || canvasWidth <= 0 || canvasHeight <= 0) {
            return new float[0];
        }
        int width = Math.max(1, canvasWidth);
        int height = Math.max(1, canvasHeight);
        int innerRadius = Math.max(0, Math.round(innerPixelOffset));
        int outerRadius = Math.max(innerRadius + 1, Math.round(outerPixelOffset));
        boolean[] mask = rasterizeSelectionMask(snapshot, width, height);
        if (mask == null) {
            return new float[0];
        }
        boolean[] outer = dilateChebyshev(mask, width, height, outerRadius);
        // Radius 0 reuses the mask itself. dilateChebyshev also returns its input unchanged for
        // that case.
        boolean[] inner = innerRadius <= 0 ? mask : dilateChebyshev(mask, width, height, innerRadius);
        FloatList vertices = new FloatList(4096);
        // The ring takes its colour from the first vertex's colour slot. The constant is used only
        // when there is no full vertex.
        float color = snapshot.vertices.length >= 4
                ? snapshot.vertices[3]
                : Float.intBitsToFloat(0xdccc9664);
        // Emit one quad per horizontal run of pixels inside the outer dilation but outside the inner one.
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int x = 0;
            while (x < width) {
                // Skips pixels outside the ring, then extends over the run inside it. Each run
                // becomes one quad a pixel tall.
                while (x < width && (!outer[row + x] || inner[row + x])) {
                    x++;
                }
                int start = x;
                while (x < width && outer[row + x] && !inner[row + x]) {
                    x++;
                }
                if (start < x) {
                    appendScreenQuad(vertices, start, y, x, y + 1, width, height, color);
                }
            }
        }
        return vertices.toArray();
    }

    /**
     * Draws a soft shadow around the selection. It makes a 9x9 box blur twice, ping-ponging
     * between two buffers. The first pass sums 0/255 samples, up to 255*81 = 20655. normalizeBlur
     * brings that back to 0..255. The second pass sums again, so horizontalBlur ends up holding
     * values up to 20655. This order decides which buffer holds the final result.
     */
    private static float[] projectSceneHaloVertices(SceneSnapshot snapshot, int canvasWidth, int canvasHeight) {
        if (snapshot == null || snapshot.vertexCount <= 0 || canvasWidth <= 0 || canvasHeight <= 0) {
            return new float[0];
        }
        int width = Math.max(1, canvasWidth);
        int height = Math.max(1, canvasHeight);
        boolean[] mask = rasterizeSelectionMask(snapshot, width, height);
        if (mask == null) {
            return new float[0];
        }
        int[] horizontalBlur = new int[width * height];
        int[] verticalBlur = new int[width * height];
        int radius = Math.max(1, 4);
        int kernel = radius * 2 + 1;
        int kernelArea = kernel * kernel;
        blurMaskHorizontally(mask, horizontalBlur, width, height, radius);
        blurBufferVertically(horizontalBlur, verticalBlur, width, height, radius);
        normalizeBlur(verticalBlur, horizontalBlur, kernelArea);
        blurBufferHorizontally(horizontalBlur, verticalBlur, width, height, radius);
        blurBufferVertically(verticalBlur, horizontalBlur, width, height, radius);
        FloatList vertices = new FloatList(8192);
        float invSoftness = 1.0f / Math.max(0.25f, 1.5f);
        // Emit one quad per horizontal run of pixels sharing the same halo alpha.
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int x = 0;
            while (x < width) {
                int alpha = haloAlphaForPixel(mask, horizontalBlur, row + x, kernelArea, invSoftness);
                // Skips pixels with zero alpha. The inner loop below then extends the run while
                // the alpha stays equal.
                while (x < width && alpha <= 0) {
                    x++;
                    if (x < width) {
                        alpha = haloAlphaForPixel(mask, horizontalBlur, row + x, kernelArea, invSoftness);
                    }
                }
                if (x >= width) {
                    break;
                }
                int start = x;
                int runAlpha = alpha;
                while (x < width && haloAlphaForPixel(mask, horizontalBlur, row + x, kernelArea, invSoftness) == runAlpha) {
                    x++;
                }
                // The run's alpha goes in the top byte and the other channels stay zero. The quad
                // uses depth 0.965 rather than the 0.97 default.
                appendScreenQuad(vertices, start, y, x, y + 1, width, height, Float.intBitsToFloat(runAlpha << 24), 0.965f);
            }
        }
        return vertices.toArray();
    }

    /**
     * Projects retained draws on the CPU into a flat snapshot and reuses the immediate halo path.
     * Scale and the perspective divide are applied here, not in toSceneSnapshot.
     */
    private static float[] projectRetainedSceneHaloVertices(
            RetainedSceneSnapshot snapshot,
            ProjectionDepthRange depthRange,
            int canvasWidth,
            int canvasHeight) {
        if (snapshot == null || snapshot.drawCount <= 0 || canvasWidth <= 0 || canvasHeight <= 0) {
            return new float[0];
        }
        FloatList projected = new FloatList(Math.min(65536, Math.max(4096, snapshot.vertexCount * 4)), true);
        float width = Math.max(1.0f, canvasWidth);
        float height = Math.max(1.0f, canvasHeight);
        float scale = Math.max(0.0001f, snapshot.scale);
        ProjectionDepthRange range = depthRange == null
                ? new ProjectionDepthRange(snapshot.minZ, snapshot.maxZ, snapshot.signature)
                : depthRange;
        // Maps the depth range into 0.4..0.6 around 0.5. For example, with minZ -10 and maxZ -2,
        // centerZ is -6 and rangeZ is 8, so viewZ -2 maps to 0.6. The 0.0001 floor stops a
        // division by zero when the range collapses.
        float rangeZ = Math.max(0.0001f, range.maxZ - range.minZ);
        float centerZ = 0.5f * (range.minZ + range.maxZ);
        for (int i = 0; i < snapshot.draws.length; i++) {
            RetainedMeshDraw draw = snapshot.draws[i];
            if (draw == null || draw.geometry == null || draw.objectToView == null || draw.geometry.vertices == null) {
                continue;
            }
            float[] in = draw.geometry.vertices;
            Mat4 t = draw.objectToView;
            for (int vertex = 0; vertex + 3 < in.length; vertex += 4) {
                float x = in[vertex];
                float y = in[vertex + 1];
                float z = in[vertex + 2];
                double w = t.m41 * x + t.m42 * y + t.m43 * z + t.m44;
                // Nudges a near-zero w away from zero but keeps its sign, so the divide stays
                // finite and does not flip the vertex.
                if (Math.abs(w) < 1.0e-12) {
                    w = w < 0.0 ? -1.0e-12 : 1.0e-12;
                }
                float viewX = (float) ((t.m11 * x + t.m12 * y + t.m13 * z + t.m14) / w);
                float viewY = (float) ((t.m21 * x + t.m22 * y + t.m23 * z + t.m24) / w);
                float viewZ = (float) ((t.m31 * x + t.m32 * y + t.m33 * z + t.m34) / w);
                // The divisor uses |viewZ| with a floor, so points behind or at the eye do not
                // flip or blow up.
                if (snapshot.perspective) {
                    float depth = Math.max(0.0001f, Math.abs(viewZ));
                    viewX /= depth;
                    viewY /= depth;
                }
                projected.addSceneVertex(
                        viewX * -2.0f * scale / width,
                        viewY * 2.0f * scale / height,
                        0.5f + ((viewZ - centerZ) / rangeZ) * 0.20f,
                        in[vertex + 3]);
            }
        }
        SceneSnapshot projectedSnapshot = projected.toSceneSnapshot(false, 1.0f, snapshot.clipDistance);
        return projectSceneHaloVertices(projectedSnapshot, canvasWidth, canvasHeight);
    }

    /**
     * A source that is null or empty adds nothing, so two empty sources give the FNV offset basis.
     */
    private static long haloSourceSignature(SceneSnapshot sceneSnapshot, RetainedSceneSnapshot retainedSnapshot) {
        long hash = 0xcbf29ce484222325L;
        if (sceneSnapshot != null && sceneSnapshot.vertexCount > 0) {
            hash = mixHash(hash, (int) sceneSnapshot.signature);
            hash = mixHash(hash, (int) (sceneSnapshot.signature >>> 32));
        }
        if (retainedSnapshot != null && retainedSnapshot.drawCount > 0) {
            hash = mixHash(hash, (int) retainedSnapshot.signature);
            hash = mixHash(hash, (int) (retainedSnapshot.signature >>> 32));
        }
        return hash;
    }

    private static int cpuHaloTriangleCount(SceneSnapshot sceneSnapshot, RetainedSceneSnapshot retainedSnapshot) {
        int triangles = 0;
        if (sceneSnapshot != null && sceneSnapshot.vertexCount > 0) {
            triangles += sceneSnapshot.triangleCount;
        }
        if (retainedSnapshot != null && retainedSnapshot.vertexCount > 0) {
            // Retained geometry is counted as three vertices per triangle.
            triangles += retainedSnapshot.vertexCount / 3;
        }
        return triangles;
    }

    /**
     * Pixels inside the mask get no halo. Coverage is scaled to 0..1 and raised to 1/1.5 so that
     * faint edges get stronger. For example, 0.1 becomes about 0.215, then 0.215*0.05*255 rounds
     * to alpha 3. Full coverage gives 13.
     */
    private static int haloAlphaForPixel(boolean[] mask, int[] blurredMask, int index, int kernelArea, float invSoftness) {
        if (mask[index]) {
            return 0;
        }
        float halo = blurredMask[index] / (255.0f * kernelArea);
        if (halo <= 0.0001f) {
            return 0;
        }
        halo = (float) Math.pow(halo, invSoftness);
        int alpha = Math.round(Math.min(0.35f, halo * 0.05f) * 255.0f);
        return alpha <= 0 ? 0 : Math.min(255, alpha);
    }

    /**
     * Sliding box sum over 2*radius+1 samples, with edge pixels repeated past the borders. Each
     * covered pixel adds 255.
     */
    private static void blurMaskHorizontally(boolean[] mask, int[] out, int width, int height, int radius) {
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int sum = 0;
            for (int dx = -radius; dx <= radius; dx++) {
                int xx = Math.max(0, Math.min(width - 1, dx));
                if (mask[row + xx]) {
                    sum += 255;
                }
            }
            for (int x = 0; x < width; x++) {
                out[row + x] = sum;
                int remove = Math.max(0, x - radius);
                int add = Math.min(width - 1, x + radius + 1);
                if (mask[row + add]) {
                    sum += 255;
                }
                if (mask[row + remove]) {
                    sum -= 255;
                }
            }
        }
    }

    private static void blurBufferHorizontally(int[] in, int[] out, int width, int height, int radius) {
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int sum = 0;
            for (int dx = -radius; dx <= radius; dx++) {
                int xx = Math.max(0, Math.min(width - 1, dx));
                sum += in[row + xx];
            }
            for (int x = 0; x < width; x++) {
                out[row + x] = sum;
                int remove = Math.max(0, x - radius);
                int add = Math.min(width - 1, x + radius + 1);
                sum += in[row + add] - in[row + remove];
            }
        }
    }

    private static void blurBufferVertically(int[] in, int[] out, int width, int height, int radius) {
        for (int x = 0; x < width; x++) {
            int sum = 0;
            for (int dy = -radius; dy <= radius; dy++) {
                int yy = Math.max(0, Math.min(height - 1, dy));
                sum += in[yy * width + x];
            }
            for (int y = 0; y < height; y++) {
                out[y * width + x] = sum;
                int remove = Math.max(0, y - radius);
                int add = Math.min(height - 1, y + radius + 1);
                sum += in[add * width + x] - in[remove * width + x];
            }
        }
    }

    /**
     * Integer division truncates, and the result is clamped to 0..255.
     */
    private static void normalizeBlur(int[] in, int[] out, int divisor) {
        divisor = Math.max(1, divisor);
        for (int i = 0; i < in.length; i++) {
            int value = in[i] / divisor;
            out[i] = Math.max(0, Math.min(255, value));
        }
    }

    /**
     * Marks the pixels whose centres fall inside any projected triangle. The sign test accepts
     * either winding, and a 0.0001 tolerance counts pixels lying on an edge. Non-finite and
     * near-zero-area triangles are skipped. Returns null when nothing is covered, and callers
     * treat null as no output.
     */
    private static boolean[] rasterizeSelectionMask(SceneSnapshot snapshot, int width, int height) {
        float[] projected = projectSceneVertices(snapshot, width, height);
        boolean[] mask = new boolean[width * height];
        boolean any = false;
        for (int i = 0; i + 11 < projected.length; i += 12) {
            float x1 = ndcToScreenX(projected[i], width);
            float y1 = ndcToScreenY(projected[i + 1], height);
            float x2 = ndcToScreenX(projected[i + 4], width);
            float y2 = ndcToScreenY(projected[i + 5], height);
            float x3 = ndcToScreenX(projected[i + 8], width);
            float y3 = ndcToScreenY(projected[i + 9], height);
            if (!Float.isFinite(x1) || !Float.isFinite(y1) || !Float.isFinite(x2) || !Float.isFinite(y2)
                    || !Float.isFinite(x3) || !Float.isFinite(y3)) {
                continue;
            }
            float area = edgeValue(x1, y1, x2, y2, x3, y3);
            if (Math.abs(area) < 0.0001f) {
                continue;
            }
            // The bounding box is clamped to the canvas, so triangles that lie fully off-screen
            // are skipped below.
            int minX = Math.max(0, (int) Math.floor(Math.min(x1, Math.min(x2, x3))));
            int maxX = Math.min(width - 1, (int) Math.ceil(Math.max(x1, Math.max(x2, x3))));
            int minY = Math.max(0, (int) Math.floor(Math.min(y1, Math.min(y2, y3))));
            int maxY = Math.min(height - 1, (int) Math.ceil(Math.max(y1, Math.max(y2, y3))));
            if (minX > maxX || minY > maxY) {
                continue;
            }
            boolean positive = area > 0.0f;
            for (int y = minY; y <= maxY; y++) {
                float py = y + 0.5f;
                int row = y * width;
                for (int x = minX; x <= maxX; x++) {
                    float px = x + 0.5f;
                    float e1 = edgeValue(x1, y1, x2, y2, px, py);
                    float e2 = edgeValue(x2, y2, x3, y3, px, py);
                    float e3 = edgeValue(x3, y3, x1, y1, px, py);
                    if ((positive && e1 >= -0.0001f && e2 >= -0.0001f && e3 >= -0.0001f)
                            || (!positive && e1 <= 0.0001f && e2 <= 0.0001f && e3 <= 0.0001f)) {
                        mask[row + x] = true;
                        any = true;
                    }
                }
            }
        }
        return any ? mask : null;
    }

    /**
     * Square dilation done as two separable running-count passes. A pixel is set if any mask pixel
     * lies within radius in both x and y. Pixels outside the canvas count as empty. Radius 0 or
     * below returns the same array, not a copy.
     */
    private static boolean[] dilateChebyshev(boolean[] mask, int width, int height, int radius) {
        if (mask == null || radius <= 0) {
            return mask;
        }
        boolean[] horizontal = new boolean[mask.length];
        boolean[] output = new boolean[mask.length];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int count = 0;
            for (int x = 0; x <= radius && x < width; x++) {
                if (mask[row + x]) {
                    count++;
                }
            }
            for (int x = 0; x < width; x++) {
                horizontal[row + x] = count > 0;
                int remove = x - radius;
                int add = x + radius + 1;
                if (remove >= 0 && mask[row + remove]) {
                    count--;
                }
                if (add < width && mask[row + add]) {
                    count++;
                }
            }
        }
        for (int x = 0; x < width; x++) {
            int count = 0;
            for (int y = 0; y <= radius && y < height; y++) {
                if (horizontal[y * width + x]) {
                    count++;
                }
            }
            for (int y = 0; y < height; y++) {
                output[y * width + x] = count > 0;
                int remove = y - radius;
                int add = y + radius + 1;
                if (remove >= 0 && horizontal[remove * width + x]) {
                    count--;
                }
                if (add < height && horizontal[add * width + x]) {
                    count++;
                }
            }
        }
        return output;
    }

    /**
     * 2D cross product whose sign tells which side of a to b the point lies on. For a triangle's
     * own third vertex it gives twice the signed area.
     */
    private static float edgeValue(float ax, float ay, float bx, float by, float px, float py) {
        return (px - ax) * (by - ay) - (py - ay) * (bx - ax);
    }

    private static void appendScreenQuad(
            FloatList vertices,
            int left,
            int top,
            int right,
            int bottom,
            int canvasWidth,
            int canvasHeight,
            float color) {
        appendScreenQuad(vertices, left, top, right, bottom, canvasWidth, canvasHeight, color, 0.97f);
    }

    private static void appendScreenQuad(
            FloatList vertices,
            int left,
            int top,
            int right,
            int bottom,
            int canvasWidth,
            int canvasHeight,
            float color,
            float z) {
        float x0 = screenToNdcX(left, canvasWidth);
        float x1 = screenToNdcX(right, canvasWidth);
        float y0 = screenToNdcY(top, canvasHeight);
        float y1 = screenToNdcY(bottom, canvasHeight);
        // Two triangles share the x1,y1 to x0,y0 diagonal. That makes 6 vertices, or 24 floats,
        // per quad.
        appendRawVertex(vertices, x0, y1, z, color);
        appendRawVertex(vertices, x1, y1, z, color);
        appendRawVertex(vertices, x0, y0, z, color);
        appendRawVertex(vertices, x1, y1, z, color);
        appendRawVertex(vertices, x1, y0, z, color);
        appendRawVertex(vertices, x0, y0, z, color);
    }

    private static void appendRawVertex(FloatList vertices, float x, float y, float z, float color) {
        vertices.add(x);
        vertices.add(y);
        vertices.add(z);
        vertices.add(color);
    }

    /**
     * Uses the same grown triangles, but paints each vertex with the background colour at its NDC
     * y, so the gap blends into the background.
     */
    private static float[] projectSelectionGapVertices(
            SceneSnapshot snapshot,
            int canvasWidth,
            int canvasHeight,
            float pixelOffset,
            int backgroundMode,
            int flatColorAbgr) {
        float[] out = projectSelectionOutlineVertices(snapshot, canvasWidth, canvasHeight, pixelOffset);
        for (int i = 0; i + 3 < out.length; i += 4) {
            out[i + 3] = Float.intBitsToFloat(backgroundColorForNdcY(out[i + 1], backgroundMode, flatColorAbgr));
        }
        return out;
    }

    private static void expandProjectedVertex(
            float[] vertices,
            int index,
            float sx,
            float sy,
            float cx,
            float cy,
            float width,
            float height,
            float offset) {
        float dx = sx - cx;
        float dy = sy - cy;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A vertex that sits on the centroid is left in place, which avoids dividing by zero.
        if (len < 0.0001f) {
            return;
        }
        float expandedX = sx + dx / len * offset;
        float expandedY = sy + dy / len * offset;
        vertices[index] = screenToNdcX(expandedX, width);
        vertices[index + 1] = screenToNdcY(expandedY, height);
    }

    /**
     * Mode 2 uses two ramps that meet at white at ndcY 0. Mode 0 and any unknown mode return the
     * flat colour.
     */
    private static int backgroundColorForNdcY(float ndcY, int mode, int flatColorAbgr) {
        switch (mode) {
            case 1:
                return interpolateAbgr(0xffffe6e6, 0xfffff3f3, normalizeNdcY(ndcY));
            case 2:
                if (ndcY < 0.0f) {
                    return interpolateAbgr(0xfff6f6f6, 0xffffffff, normalizeNdcY(ndcY) * 2.0f);
                }
                return interpolateAbgr(0xffffffff, 0xfff2f2f2, (normalizeNdcY(ndcY) - 0.5f) * 2.0f);
            case 3:
                return interpolateAbgr(0xffe2eaea, 0xffbaab7f, normalizeNdcY(ndcY));
            case 0:
            default:
                return flatColorAbgr;
        }
    }

    /**
     * Maps NDC y from -1..1 onto 0..1. For example, 0.5 becomes 0.75.
     */
    private static float normalizeNdcY(float ndcY) {
        return clamp01(ndcY * 0.5f + 0.5f);
    }

}
