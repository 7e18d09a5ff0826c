package brinetro.texture;

import brinetro.Scene;
import brinetro.TextureParameter;
import brinetro.object.Object3D;

import java.io.DataOutputStream;
import java.io.IOException;

/** Base class of the surface appearances an object can carry. */
public abstract class Texture {
	protected String name = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The parameters whose per-object values this texture reads; none by default. */
	public TextureParameter[] getParameters() {
		return new TextureParameter[0];
	}

	public abstract TextureMapping getDefaultMapping(Object3D obj);

	/** Fills spec with the surface properties averaged over the object, given its averaged parameter values. */
	public abstract void getAverageSpec(TextureSpec spec, double time, double param[]);

	/** Writes the texture's data; each subclass reads it back in its (DataInputStream, Scene) constructor. */
	public abstract void writeToFile(DataOutputStream out, Scene theScene) throws IOException;
}
