/*
 * A vertex shader that gives a mesh light grey, view-dependent shading. Each vertex's grey level
 * comes from how squarely its normal faces the viewing direction. The texture spec it reports is
 * plain white diffuse with no highlight or emission.
 */
package brinetro.view;

import brinetro.RenderingMesh;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.object.Object3D;
import brinetro.texture.TextureSpec;

public class PatentShader implements VertexShader {

    private final RenderingMesh mesh;
    private final Vec3 viewDir;
    private final RGBColor baseColor;

    public PatentShader(RenderingMesh mesh, Object3D object, double time, Vec3 viewDir) {
        this.mesh = mesh;
        // A new Vec3 is built from viewDir and then normalised. With unit-length normals, the dot
        // product below is the cosine of the angle between them.
        this.viewDir = new Vec3(viewDir);
        this.viewDir.normalize();
        baseColor = new RGBColor(1.0f, 1.0f, 1.0f);
        TextureSpec spec = new TextureSpec();
        object.getTexture().getAverageSpec(spec, time, object.getAverageParameterValues());
    }

    @Override
    public void getColor(int face, int vertex, RGBColor color) {
        int normIndex;
        // Vertex 0 uses the triangle's n1 and vertex 1 uses n2. Any other value falls to n3.
        switch (vertex) {
            case 0:
                normIndex = mesh.triangle[face].n1;
                break;
            case 1:
                normIndex = mesh.triangle[face].n2;
                break;
            default:
                normIndex = mesh.triangle[face].n3;
        }
        Vec3 n = mesh.norm[normIndex];
        // The absolute value gives back-facing normals the same shade as front-facing ones.
        double ndotv = Math.abs(n.dot(viewDir));
        // Shade ranges from 0.82 (normal edge-on to the view) to 0.98 (facing it). For example,
        // ndotv = 0.5 gives 0.82 + 0.08 = 0.90.
        float shade = (float) (0.82 + 0.16 * ndotv);
        color.setRGB(shade, shade, shade);
    }

    @Override
    public boolean isUniformFace(int face) {
        // Every face reports as non-uniform because the colour changes per vertex with each
        // normal.
        return false;
    }

    @Override
    public boolean isUniformTexture() {
        return false;
    }

    @Override
    public void getTextureSpec(TextureSpec spec) {
        // The reported texture is white diffuse with highlight and emission set to black.
        spec.diffuse.copy(baseColor);
        spec.hilight.setRGB(0f, 0f, 0f);
        spec.emissive.setRGB(0f, 0f, 0f);
    }
}
