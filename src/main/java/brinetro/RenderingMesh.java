package brinetro;

import brinetro.math.Vec3;
import brinetro.texture.ParameterValue;

/** A triangle mesh ready for drawing: vertices, normals, per-triangle face normals and texture parameter values. */
public class RenderingMesh {
	public Vec3 vert[], norm[], faceNorm[];
	public RenderingTriangle triangle[];
	public ParameterValue param[];

	/** Numbers the triangles in order and computes their unit face normals (null for a degenerate triangle). */
	public RenderingMesh(Vec3 vert[], Vec3 norm[], RenderingTriangle triangle[]) {
		this.vert = vert;
		this.norm = norm;
		this.triangle = triangle;
		faceNorm = new Vec3[triangle.length];
		for (int i = 0; i < triangle.length; i++) {
			RenderingTriangle t = triangle[i];
			t.index = i;
			Vec3 n = vert[t.v2].minus(vert[t.v1]).cross(vert[t.v3].minus(vert[t.v1]));
			double len = n.length();
			faceNorm[i] = (len > 0.0 ? n.times(1.0 / len) : null);
		}
	}

	public void setParameters(ParameterValue param[]) {
		this.param = param;
	}
}
