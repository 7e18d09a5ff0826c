package brinetro.object;

import brinetro.Scene;

import java.io.DataInputStream;
import java.io.IOException;

/** A combination of the objects under it into one solid; drawn as a marker. */
public class Union extends NullObject {
	public Union() {
	}

	public Union(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
	}

	public Object3D duplicate() {
		Union obj = new Union();
		obj.copyObject(this);
		return obj;
	}
}
