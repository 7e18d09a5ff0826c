package brinetro.translators.step.exporter;

import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes a triangle mesh as a TESSELLATED_SHAPE_REPRESENTATION holding a TESSELLATED_SHELL with one
 * TRIANGULATED_FACE over a COORDINATES_LIST. Vertices are written in world space and the
 * representation has no placement item, so a reader places it with the identity.
 */
class TessellatedShapeExporter {
	private TessellatedShapeExporter() {
	}

	/** Returns the TESSELLATED_SHELL id, or -1 for a mesh without faces. */
	static int writeMesh(TriangleMesh mesh, ObjectInfo info, PrintWriter out, AtomicInteger entityId, int geoContextId) {
		if (mesh == null || mesh.getFaceCount() == 0)
			return -1;
		STEPWriter w = new STEPWriter(out, entityId);
		String name = info.getName() == null ? "Mesh" : info.getName();
		STEPExporterUtils.writeProductDefinition(out, entityId, STEPWriter.esc(name), "TriangleMesh");
		int rep = entityId.getAndIncrement();
		Mat4 toWorld = info.getCoords().fromLocal();
		Vec3[] v = mesh.getVertexPositions();
		StringBuilder pts = new StringBuilder("(");
		for (int i = 0; i < v.length; i++) {
			Vec3 p = toWorld.times(v[i]);
			pts.append(i > 0 ? "," : "").append('(').append(STEPWriter.num(p.x)).append(',').append(STEPWriter.num(p.y)).append(',').append(STEPWriter.num(p.z)).append(')');
		}
		int coords = w.add("COORDINATES_LIST(''," + v.length + "," + pts.append(')') + ")");
		StringBuilder tris = new StringBuilder("(");
		TriangleMesh.Face[] f = mesh.getFaces();
		for (int i = 0; i < f.length; i++)
			tris.append(i > 0 ? "," : "").append('(').append(f[i].v1 + 1).append(',').append(f[i].v2 + 1).append(',').append(f[i].v3 + 1).append(')');
		int face = w.add("TRIANGULATED_FACE(''," + "#" + coords + "," + v.length + ",(),$,()," + tris.append(')') + ")");
		int shell = w.add("TESSELLATED_SHELL('" + STEPWriter.esc(name) + "',(#" + face + "),$)");
		out.println("#" + rep + "=TESSELLATED_SHAPE_REPRESENTATION('" + STEPWriter.esc(name) + "',(#" + shell + "),#" + geoContextId + ");");
		return shell;
	}
}
