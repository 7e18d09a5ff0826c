package brinetro.math;

/**
 * A colour with float red, green and blue components, normally 0 to 1.
 */
public class RGBColor {
	private float red, green, blue;

	/** Black. */
	public RGBColor() {
	}

	public RGBColor(float red, float green, float blue) {
		setRGB(red, green, blue);
	}

	public void setRGB(float red, float green, float blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	/** Makes this colour equal to c. */
	public void copy(RGBColor c) {
		setRGB(c.red, c.green, c.blue);
	}

	/** Multiplies every component by s. */
	public void scale(float s) {
		red *= s;
		green *= s;
		blue *= s;
	}

	public float getRed() {
		return red;
	}

	public float getGreen() {
		return green;
	}

	public float getBlue() {
		return blue;
	}

	/** The colour packed as 0xRRGGBB (components clamped to 0..1), as used by java.awt.Color(int). */
	public int getRGB() {
		return (channel(red) << 16) | (channel(green) << 8) | channel(blue);
	}

	private static int channel(float f) {
		return Math.round(Math.max(0f, Math.min(1f, f)) * 255f);
	}
}
