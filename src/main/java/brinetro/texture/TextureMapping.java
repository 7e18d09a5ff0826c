package brinetro.texture;

import brinetro.object.Object3D;

/** Says how a texture is laid onto a particular object. */
public abstract class TextureMapping {
	protected Object3D object;
	protected Texture texture;

	protected TextureMapping(Object3D object, Texture texture) {
		this.object = object;
		this.texture = texture;
	}

	public Texture getTexture() {
		return texture;
	}

	public Object3D getObject() {
		return object;
	}

	/** The same mapping for another object and texture. */
	public abstract TextureMapping duplicate(Object3D obj, Texture tex);
}
