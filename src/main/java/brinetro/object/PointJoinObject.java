package brinetro.object;

import brinetro.Scene;

import java.io.DataInputStream;
import java.io.IOException;

/** A point where objects are joined; drawn as a marker. */
public class PointJoinObject extends NullObject {
	public PointJoinObject() {
	}

	public PointJoinObject(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
	}

	public Object3D duplicate() {
		PointJoinObject obj = new PointJoinObject();
		obj.copyObject(this);
		return obj;
	}
}
