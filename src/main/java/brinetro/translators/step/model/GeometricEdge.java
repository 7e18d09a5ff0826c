package brinetro.translators.step.model;

import brinetro.math.Vec3;

/**
 * An edge of a STEP shell given by the positions of its two end vertices.
 */
public class GeometricEdge {
	private final Vec3 startPoint;
	private final Vec3 endPoint;

	public GeometricEdge(Vec3 startPoint, Vec3 endPoint) {
		this.startPoint = startPoint;
		this.endPoint = endPoint;
	}

	public Vec3 getStartPoint() {
		return startPoint;
	}

	public Vec3 getEndPoint() {
		return endPoint;
	}
}
