package brinetro.object;

import brinetro.Scene;

import java.io.DataInputStream;
import java.io.IOException;

/** A bolt marker: a cylinder (shank) that a tab plate is built around. */
public class Bolt extends Cylinder {
	public Bolt(double length, double diameter) {
		super(length, diameter / 2.0, diameter / 2.0, 1.0);
	}

	public Bolt(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
	}

	public Object3D duplicate() {
		Bolt b = new Bolt(getY(), getX());
		b.copyObject(this);
		return b;
	}
}
