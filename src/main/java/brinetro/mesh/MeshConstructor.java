/*
 * Builds a TriangleMesh for an object by walking its children and calling getVertices on any Curve
 * among them, then returns a fixed single-triangle mesh with a uniform texture applied.
 */
package brinetro.mesh;

import brinetro.ADSWindow;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.texture.TextureMapping;
import brinetro.texture.UniformMapping;
import brinetro.texture.UniformTexture;

public class MeshConstructor {
	
	private ADSWindow window;
	
	public TriangleMesh getMesh(ObjectInfo  info) {
		
		ObjectInfo[] children = info.getChildren();
		
		for(int i = 0; i < children.length; i++) {
			ObjectInfo currInfo = children[i];
			
			if(currInfo.getObject() instanceof Curve) {
				Curve currCurve = (Curve) currInfo.getObject();
				currCurve.getVertices();
				
			}
			
			
			
			
		}
		
		
		TriangleMesh mesh = null;
		
		//Now we build a awkward one-triangle
		
		Vec3[] vertices = new Vec3[3];
		vertices[0] = new Vec3();
		vertices[1] = new Vec3(1,0,0);
		vertices[2] = new Vec3(0,1,0);
		
		// One face whose three entries index the vertices array in order 0, 1, 2.
		int[][]	faces = new int[1][3];
		faces[0][0] = 0;
		faces[0][1] = 1;
		faces[0][2] = 2;
		
		mesh = new TriangleMesh(vertices, faces);
		
		UniformTexture texture = new UniformTexture();
		// The mapping is built from this mesh and texture, then passed back to the same mesh
		// through setTexture.
		TextureMapping mapping = new UniformMapping(mesh, texture);
		
		mesh.setTexture(texture, mapping);
		
		return mesh;
	}
}
