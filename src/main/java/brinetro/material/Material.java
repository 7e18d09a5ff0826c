package brinetro.material;

import brinetro.object.Object3D;

/** Base class of the volume materials (the inside of a solid) an object can carry. */
public abstract class Material {
	protected String name = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public abstract MaterialMapping getDefaultMapping(Object3D obj);
}
