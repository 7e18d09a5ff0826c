package brinetro.object;

import brinetro.math.Vec3;

/** One vertex of a Mesh: its position r plus the skeleton joint it is bound to (-1 = none) and the binding weight. */
public class MeshVertex {
	public Vec3 r;
	public int ikJoint = -1;
	public double ikWeight = 1.0;

	public MeshVertex(Vec3 r) {
		this.r = r;
	}

	/** A copy of v with its own position vector. */
	public MeshVertex(MeshVertex v) {
		r = new Vec3(v.r);
		ikJoint = v.ikJoint;
		ikWeight = v.ikWeight;
	}
}
