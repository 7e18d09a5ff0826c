package brinetro.object;

import brinetro.Scene;

import java.io.DataInputStream;
import java.io.IOException;

/** A text label placed in the scene; drawn as a marker. */
public class LabelObject extends NullObject {
	public LabelObject() {
	}

	public LabelObject(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
	}

	public Object3D duplicate() {
		LabelObject obj = new LabelObject();
		obj.copyObject(this);
		return obj;
	}
}
