package brinetro.material;

import brinetro.object.Object3D;

/** Says how a material is laid into a particular object. */
public abstract class MaterialMapping {
	protected Object3D object;
	protected Material material;

	protected MaterialMapping(Object3D object, Material material) {
		this.object = object;
		this.material = material;
	}

	public Material getMaterial() {
		return material;
	}

	/** The same mapping for another object and material. */
	public abstract MaterialMapping duplicate(Object3D obj, Material mat);
}
