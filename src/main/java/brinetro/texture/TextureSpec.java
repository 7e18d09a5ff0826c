package brinetro.texture;

import brinetro.math.RGBColor;

/** Surface properties at one point: diffuse, highlight and emissive colour. */
public class TextureSpec {
	public RGBColor diffuse = new RGBColor(), hilight = new RGBColor(), emissive = new RGBColor();
}
