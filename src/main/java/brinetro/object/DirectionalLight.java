/*
 * The only behaviour this light adds to Light is a fixed arrow wireframe and its own duplication.
 * The stream constructor reads everything through Light.
 */
package brinetro.object;

import brinetro.Scene;
import brinetro.WireframeMesh;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.IOException;

/** Light arriving from one direction, the +Z axis of its coordinate system; drawn as an arrow along +Z. */
public class DirectionalLight extends Light {
	/**
	 * The shaft runs from z -0.25 to the tip at 0.25 (index 1). Four head lines run from the tip
	 * back to z 0.12, offset by ±0.08 in x and y. This one mesh is shared by every instance.
	 */
	private static final WireframeMesh WIRE = new WireframeMesh(new Vec3[] {new Vec3(0.0, 0.0, -0.25), new Vec3(0.0, 0.0, 0.25),
			new Vec3(-0.08, 0.0, 0.12), new Vec3(0.08, 0.0, 0.12), new Vec3(0.0, -0.08, 0.12), new Vec3(0.0, 0.08, 0.12)},
			new int[] {0, 1, 1, 1, 1}, new int[] {1, 2, 3, 4, 5});

	public DirectionalLight(RGBColor color, float intensity) {
		super(color, intensity);
	}

	public DirectionalLight(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
	}

	/**
	 * The copy has a new colour object with the same channels and the same intensity.
	 */
	public Object3D duplicate() {
		return new DirectionalLight(new RGBColor(color.getRed(), color.getGreen(), color.getBlue()), intensity);
	}

	public WireframeMesh getWireframeMesh() {
		return WIRE;
	}
}
