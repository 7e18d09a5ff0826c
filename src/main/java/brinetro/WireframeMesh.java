package brinetro;

import brinetro.math.Vec3;

/** A set of line segments for wireframe drawing: edge i joins vert[from[i]] and vert[to[i]]. */
public class WireframeMesh {
	public Vec3 vert[];
	public int from[], to[];

	public WireframeMesh(Vec3 vert[], int from[], int to[]) {
		this.vert = vert;
		this.from = from;
		this.to = to;
	}
}
