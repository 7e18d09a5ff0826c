/*
 * A marker object with no geometry and no fields of its own, so its data in a file is just the
 * Object3D data followed by a version short of 0. Every instance draws the same static three-axis
 * cross, and the bounds match the cross's extent. LabelObject and PointJoinObject inherit all of
 * this and override only duplicate.
 */
package brinetro.object;

import brinetro.Scene;
import brinetro.WireframeMesh;
import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;

/** An object without geometry that only marks a position and orientation; drawn as a small three-axis cross. */
public class NullObject extends Object3D {
	private static final double SIZE = 0.25;
	/**
	 * Six endpoints at ±SIZE on each axis; the from/to arrays pair 0–1, 2–3 and 4–5, giving one
	 * segment per axis. Every instance shares it because it never changes.
	 */
	private static final WireframeMesh WIRE = new WireframeMesh(new Vec3[] {new Vec3(-SIZE, 0.0, 0.0), new Vec3(SIZE, 0.0, 0.0),
			new Vec3(0.0, -SIZE, 0.0), new Vec3(0.0, SIZE, 0.0), new Vec3(0.0, 0.0, -SIZE), new Vec3(0.0, 0.0, SIZE)}, new int[] {0, 2, 4}, new int[] {1, 3, 5});

	public NullObject() {
	}

	public NullObject(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
		// Any version other than 0 stops the read with InvalidObjectException.
		if (in.readShort() != 0)
			throw new InvalidObjectException("");
	}

	/** After the base data: short 0. */
	public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
		super.writeToFile(out, theScene);
		out.writeShort(0);
	}

	public Object3D duplicate() {
		NullObject obj = new NullObject();
		obj.copyObject(this);
		return obj;
	}

	public void copyObject(Object3D obj) {
		// Copies only texture, material and parameter values, because a marker has no geometry to
		// copy.
		copyTextureAndMaterial(obj);
	}

	public BoundingBox getBounds() {
		return new BoundingBox(-SIZE, SIZE, -SIZE, SIZE, -SIZE, SIZE);
	}

	/** A marker has no size. */
	public void setSize(double xsize, double ysize, double zsize) {
	}

	public WireframeMesh getWireframeMesh() {
		return WIRE;
	}
}
