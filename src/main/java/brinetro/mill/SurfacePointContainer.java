package brinetro.mill;

import brinetro.math.Vec3;

/**
 * One point of a machining pass: the point on the surface, the surface normal there (facing the
 * tool), the tool direction (from the tip towards the spindle), and the tool point, which is the
 * surface point moved off along the normal by the bit radius plus the stock offset.
 */
public class SurfacePointContainer {
	public final Vec3 point, normal, toolDirection, toolPoint;

	public SurfacePointContainer(Vec3 point, Vec3 normal, Vec3 toolDirection, Vec3 toolPoint) {
		this.point = point;
		this.normal = normal;
		this.toolDirection = toolDirection;
		this.toolPoint = toolPoint;
	}
}
