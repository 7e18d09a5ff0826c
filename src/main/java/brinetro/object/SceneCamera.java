package brinetro.object;

import brinetro.Renderer;
import brinetro.Scene;
import brinetro.WireframeMesh;
import brinetro.image.ComplexImage;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;

/** A camera placed in the scene, looking along its +Z axis; drawn as a small view pyramid. */
public class SceneCamera extends Object3D {
	private static final WireframeMesh WIRE = new WireframeMesh(new Vec3[] {new Vec3(0.0, 0.0, 0.0),
			new Vec3(-0.2, -0.15, 0.4), new Vec3(0.2, -0.15, 0.4), new Vec3(0.2, 0.15, 0.4), new Vec3(-0.2, 0.15, 0.4), new Vec3(0.0, 0.25, 0.4)},
			new int[] {0, 0, 0, 0, 1, 2, 3, 4, 3, 5}, new int[] {1, 2, 3, 4, 2, 3, 4, 1, 5, 4});

	public SceneCamera() {
	}

	public SceneCamera(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
		if (in.readShort() != 0)
			throw new InvalidObjectException("");
	}

	/** After the base data: short 0. */
	public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
		super.writeToFile(out, theScene);
		out.writeShort(0);
	}

	public Object3D duplicate() {
		return new SceneCamera();
	}

	public void copyObject(Object3D obj) {
	}

	public BoundingBox getBounds() {
		return new BoundingBox(-0.2, 0.2, -0.15, 0.25, 0.0, 0.4);
	}

	public void setSize(double xsize, double ysize, double zsize) {
	}

	public boolean canSetTexture() {
		return false;
	}

	public WireframeMesh getWireframeMesh() {
		return WIRE;
	}

	/** The scene as this camera sees it from coords (its position in the scene), width x height pixels. */
	public ComplexImage renderScene(Scene scene, int width, int height, Renderer renderer, CoordinateSystem coords) {
		return renderer.renderScene(scene, width, height, coords);
	}
}
