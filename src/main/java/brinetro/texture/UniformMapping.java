package brinetro.texture;

import brinetro.object.Object3D;

/** Mapping for a uniform texture: every point of the object gets the same values. */
public class UniformMapping extends TextureMapping {
	public UniformMapping(Object3D obj, Texture tex) {
		super(obj, tex);
	}

	public TextureMapping duplicate(Object3D obj, Texture tex) {
		return new UniformMapping(obj, tex);
	}
}
