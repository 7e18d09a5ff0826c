package brinetro;

/** A per-object value a texture depends on; type 1, 2 and 3 mean the vertex x, y and z coordinate. */
public class TextureParameter {
	public String name;
	public int type;
	public double defaultVal;

	public TextureParameter(String name, int type, double defaultVal) {
		this.name = name;
		this.type = type;
		this.defaultVal = defaultVal;
	}
}
