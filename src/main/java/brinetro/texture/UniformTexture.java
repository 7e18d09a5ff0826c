/*
 * A texture whose colours and surface values are the same over the whole object. It reads and
 * writes these as a fixed sequence of fields in one order, hands out a UniformMapping as its
 * default mapping, and fills an averaged spec straight from its fields.
 */
package brinetro.texture;

import brinetro.Scene;
import brinetro.math.RGBColor;
import brinetro.object.Object3D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;

/** A texture with the same colours and surface properties everywhere. */
public class UniformTexture extends Texture {
	public RGBColor diffuseColor, specularColor, transparentColor;
	public float shininess, specularity, roughness, transparency;

	/**
	 * Defaults are light grey diffuse, white specular and transparent colours and roughness 0.2;
	 * shininess, specularity and transparency stay 0.
	 */
	public UniformTexture() {
		name = "Uniform Texture";
		diffuseColor = new RGBColor(0.8f, 0.8f, 0.8f);
		specularColor = new RGBColor(1.0f, 1.0f, 1.0f);
		transparentColor = new RGBColor(1.0f, 1.0f, 1.0f);
		roughness = 0.2f;
	}

	public UniformTexture(DataInputStream in, Scene theScene) throws IOException {
		// The leading short must be 0, the value writeToFile writes; anything else aborts with
		// InvalidObjectException before any other field is read.
		if (in.readShort() != 0)
			throw new InvalidObjectException("");
		name = in.readUTF();
		diffuseColor = readColor(in);
		specularColor = readColor(in);
		transparentColor = readColor(in);
		shininess = in.readFloat();
		specularity = in.readFloat();
		roughness = in.readFloat();
		transparency = in.readFloat();
	}

	/** Writes short 0, name, diffuse, specular and transparent colours (3 floats each), shininess, specularity, roughness, transparency. */
	public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
		out.writeShort(0);
		out.writeUTF(name == null ? "" : name);
		writeColor(out, diffuseColor);
		writeColor(out, specularColor);
		writeColor(out, transparentColor);
		out.writeFloat(shininess);
		out.writeFloat(specularity);
		out.writeFloat(roughness);
		out.writeFloat(transparency);
	}

	public TextureMapping getDefaultMapping(Object3D obj) {
		return new UniformMapping(obj, this);
	}

	/** Diffuse colour as is, highlight = specular colour times specularity, no emission. */
	public void getAverageSpec(TextureSpec spec, double time, double param[]) {
		spec.diffuse.copy(diffuseColor);
		spec.hilight.copy(specularColor);
		// Example: white specular (1, 1, 1) with specularity 0.5 gives highlight (0.5, 0.5, 0.5);
		// time and param are not used.
		spec.hilight.scale(specularity);
		spec.emissive.setRGB(0.0f, 0.0f, 0.0f);
	}

	private static RGBColor readColor(DataInputStream in) throws IOException {
		return new RGBColor(in.readFloat(), in.readFloat(), in.readFloat());
	}

	private static void writeColor(DataOutputStream out, RGBColor c) throws IOException {
		out.writeFloat(c.getRed());
		out.writeFloat(c.getGreen());
		out.writeFloat(c.getBlue());
	}
}
