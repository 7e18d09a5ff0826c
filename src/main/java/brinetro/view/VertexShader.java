package brinetro.view;

import brinetro.math.RGBColor;
import brinetro.texture.TextureSpec;

/** 
 * VertexShader is implemented by classes which calculate the color for each vertex
 * of a RenderingMesh.
 */
public interface VertexShader {
    
    public void getColor(int face, int vertex, RGBColor color);
    
    public boolean isUniformFace(int face);
    
    public boolean isUniformTexture();
    
    public void getTextureSpec(TextureSpec spec);

    /**
     * Off by default, and implementations override it to turn zebra shading on.
     */
    public default boolean useZebraShading() {
        return false;
    }
} // End VertexShader interface
