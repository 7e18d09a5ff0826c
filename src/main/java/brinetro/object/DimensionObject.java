/*
 * Adds no state or geometry to NullObject: reading defers wholly to the base constructor, and
 * duplicate fills a fresh instance through copyObject.
 */
package brinetro.object;

import brinetro.Scene;

import java.io.DataInputStream;
import java.io.IOException;

/** A dimension annotation; drawn as a marker. */
public class DimensionObject extends NullObject {
	public DimensionObject() {
	}

	public DimensionObject(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
	}

	public Object3D duplicate() {
		DimensionObject obj = new DimensionObject();
		obj.copyObject(this);
		return obj;
	}
}
