/*
 * Base of the light objects, holding a colour and an intensity and no geometry. After the Object3D
 * data it reads and writes a version short that must be 0, then red, green, blue and intensity as
 * floats, in the same order both ways. Its bounds are a fixed small cube, setSize does nothing,
 * and it takes no texture.
 */
package brinetro.object;

import brinetro.Scene;
import brinetro.math.BoundingBox;
import brinetro.math.RGBColor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;

/** Base class of the lights: a colour and an intensity. Lights have no surface and no size. */
public abstract class Light extends Object3D {
	protected RGBColor color;
	protected float intensity;

	protected Light(RGBColor color, float intensity) {
		this.color = color;
		this.intensity = intensity;
	}

	protected Light(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
		if (in.readShort() != 0)
			throw new InvalidObjectException("");
		// Java evaluates the arguments left to right, so the three floats are read as red, green,
		// blue, which is the order writeToFile uses.
		color = new RGBColor(in.readFloat(), in.readFloat(), in.readFloat());
		intensity = in.readFloat();
	}

	/** After the base data: short 0, red, green, blue, intensity. */
	public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
		super.writeToFile(out, theScene);
		out.writeShort(0);
		out.writeFloat(color.getRed());
		out.writeFloat(color.getGreen());
		out.writeFloat(color.getBlue());
		out.writeFloat(intensity);
	}

	public void copyObject(Object3D obj) {
		Light l = (Light) obj;
		// A new RGBColor, because RGBColor is mutable and the copy must not share its colour with
		// the source.
		color = new RGBColor(l.color.getRed(), l.color.getGreen(), l.color.getBlue());
		intensity = l.intensity;
	}

	public BoundingBox getBounds() {
		// A fixed cube 0.5 units on a side, centred on the origin; setSize below leaves it as it
		// is.
		return new BoundingBox(-0.25, 0.25, -0.25, 0.25, -0.25, 0.25);
	}

	public void setSize(double xsize, double ysize, double zsize) {
	}

	public boolean canSetTexture() {
		return false;
	}
}
