/*
 * Checks the basic geometry: a coordinate system's fromLocal and toLocal matrices undo each other
 * and place the local origin at the system's origin. Orientation angles read back reproduce the
 * same axes, and rotation and the cross product follow the right-hand rule.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;

import org.junit.jupiter.api.Test;

/** The placement rules every job rests on: matrices and coordinate systems. */
class MathTest {

	@Test
	void coordinateSystemMapsToWorldAndBack() {
		CoordinateSystem cs = new CoordinateSystem(new Vec3(3, -2, 5), new Vec3(1, 1, 0), new Vec3(0, 0, 1));
		Vec3 p = new Vec3(0.5, 2, -7);
		Vec3 back = cs.toLocal().times(cs.fromLocal().times(p));
		assertEquals(0, back.distance(p), 1e-12);
		assertEquals(0, cs.fromLocal().times(new Vec3()).distance(new Vec3(3, -2, 5)), 1e-12);
	}

	@Test
	void orientationAnglesRoundTrip() {
		CoordinateSystem cs = new CoordinateSystem();
		cs.setOrientation(25, -40, 70);
		double[] a = cs.getRotationAngles();
		CoordinateSystem again = new CoordinateSystem();
		again.setOrientation(a[0], a[1], a[2]);
		// The axes are compared instead of the angle triples, because different triples can
		// describe the same orientation.
		assertEquals(0, cs.getZDirection().distance(again.getZDirection()), 1e-9);
		assertEquals(0, cs.getUpDirection().distance(again.getUpDirection()), 1e-9);
	}

	@Test
	void rotationsAreRightHanded() {
		// A quarter turn about z takes the x axis to the y axis.
		assertEquals(0, Mat4.zrotation(Math.PI / 2).times(new Vec3(1, 0, 0)).distance(new Vec3(0, 1, 0)), 1e-12);
		assertEquals(0, new Vec3(1, 0, 0).cross(new Vec3(0, 1, 0)).distance(new Vec3(0, 0, 1)), 1e-12);
	}
}
