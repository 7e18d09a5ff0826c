package brinetro.object;

import brinetro.math.Vec3;

/** An object defined by a list of vertices whose positions can be read and replaced. */
public interface Mesh {
	MeshVertex[] getVertices();

	/** Copies of the vertex positions. */
	Vec3[] getVertexPositions();

	void setVertexPositions(Vec3 v[]);
}
