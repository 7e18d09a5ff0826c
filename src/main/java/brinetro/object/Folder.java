package brinetro.object;

import brinetro.Property;
import brinetro.Scene;
import brinetro.WireframeMesh;
import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;

/**
 * A grouping node for the objects under it, with an action: a plain FOLDER, an OFFSET folder
 * (its children drive offset copies) or a SUBTRACT folder (its children are cut from their
 * neighbours). It has no geometry and draws nothing.
 */
public class Folder extends Object3D {
	public static final int FOLDER = 0, OFFSET = 1, SUBTRACT = 2;
	private static final WireframeMesh EMPTY = new WireframeMesh(new Vec3[0], new int[0], new int[0]);
	private int action = FOLDER;

	public Folder() {
	}

	public Folder(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
		if (in.readShort() != 0)
			throw new InvalidObjectException("");
		action = in.readInt();
	}

	/** After the base data: short 0, action. */
	public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
		super.writeToFile(out, theScene);
		out.writeShort(0);
		out.writeInt(action);
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public Property[] getProperties() {
		return new Property[] {new Property("Action", new String[] {"Folder", "Offset", "Subtract"}, "Folder")};
	}

	/** The action by name, as the properties pane shows it. */
	public Object getPropertyValue(int index) {
		return getProperties()[0].allowedValues[action];
	}

	public void setPropertyValue(int index, Object value) {
		setAction(java.util.Arrays.asList(getProperties()[0].allowedValues).indexOf(value));
	}

	public Object3D duplicate() {
		Folder f = new Folder();
		f.copyObject(this);
		return f;
	}

	public void copyObject(Object3D obj) {
		action = ((Folder) obj).action;
		copyTextureAndMaterial(obj);
	}

	public BoundingBox getBounds() {
		return new BoundingBox(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
	}

	public void setSize(double xsize, double ysize, double zsize) {
	}

	public WireframeMesh getWireframeMesh() {
		return EMPTY;
	}
}
