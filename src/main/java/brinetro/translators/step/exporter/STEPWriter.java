package brinetro.translators.step.exporter;

import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;

import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** Writes the small topology and geometry entities the exporters share, one record per line. */
class STEPWriter {
	final PrintWriter out;
	final AtomicInteger ids;

	STEPWriter(PrintWriter out, AtomicInteger ids) {
		this.out = out;
		this.ids = ids;
	}

	static String num(double v) {
		return String.format(Locale.US, "%.9f", v);
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("'", "''");
	}

	static String refs(List<Integer> list) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < list.size(); i++)
			sb.append(i > 0 ? "," : "").append('#').append(list.get(i));
		return sb.append(')').toString();
	}

	/** Writes "#id=body;" with a fresh id and returns the id. */
	int add(String body) {
		int id = ids.getAndIncrement();
		out.println("#" + id + "=" + body + ";");
		return id;
	}

	int point(Vec3 p) {
		return add("CARTESIAN_POINT('',(" + num(p.x) + "," + num(p.y) + "," + num(p.z) + "))");
	}

	int direction(Vec3 d) {
		Vec3 n = d.getNormal();
		return add("DIRECTION('',(" + num(n.x) + "," + num(n.y) + "," + num(n.z) + "))");
	}

	/** AXIS2_PLACEMENT_3D at origin with axis z and reference direction x (x is made perpendicular to z). */
	int placement(Vec3 origin, Vec3 z, Vec3 x) {
		Vec3 zn = z.getNormal();
		Vec3 xn = x.minus(zn.times(zn.dot(x)));
		if (xn.length() < 1e-9)
			xn = Math.abs(zn.x) < 0.9 ? new Vec3(1, 0, 0).minus(zn.times(zn.x)) : new Vec3(0, 1, 0).minus(zn.times(zn.y));
		int p = point(origin), dz = direction(zn), dx = direction(xn);
		return add("AXIS2_PLACEMENT_3D('',#" + p + ",#" + dz + ",#" + dx + ")");
	}

	int vertex(Vec3 p) {
		return add("VERTEX_POINT('',#" + point(p) + ")");
	}

	/** EDGE_CURVE on a LINE from vertex v1 at p1 to vertex v2 at p2. */
	int lineEdge(int v1, Vec3 p1, int v2, Vec3 p2) {
		Vec3 d = p2.minus(p1);
		int dir = direction(d);
		int vec = add("VECTOR('',#" + dir + "," + num(d.length()) + ")");
		int line = add("LINE('',#" + point(p1) + ",#" + vec + ")");
		return add("EDGE_CURVE('',#" + v1 + ",#" + v2 + ",#" + line + ",.T.)");
	}

	/** A closed EDGE_CURVE on a full CIRCLE that starts and ends at vertex v (which lies at centre + x * r). */
	int circleEdge(int v, Vec3 centre, Vec3 axis, Vec3 x, double r) {
		int circle = add("CIRCLE('',#" + placement(centre, axis, x) + "," + num(r) + ")");
		return add("EDGE_CURVE('',#" + v + ",#" + v + ",#" + circle + ",.T.)");
	}

	int orientedEdge(int edge, boolean forward) {
		return add("ORIENTED_EDGE('',*,*,#" + edge + "," + (forward ? ".T." : ".F.") + ")");
	}

	/** A bound of the given type (FACE_BOUND or FACE_OUTER_BOUND) over an EDGE_LOOP of oriented edges. */
	int bound(String type, List<Integer> orientedEdges) {
		int loop = add("EDGE_LOOP(''," + refs(orientedEdges) + ")");
		return add(type + "(''," + "#" + loop + ",.T.)");
	}

	int face(List<Integer> bounds, int surface, boolean sameSense) {
		return add("ADVANCED_FACE(''," + refs(bounds) + ",#" + surface + "," + (sameSense ? ".T." : ".F.") + ")");
	}

	/**
	 * Writes the product definition, the advanced B-rep representation (placement = info coords),
	 * then builds the faces through body, closes them in a CLOSED_SHELL and MANIFOLD_SOLID_BREP and
	 * prints the representation. Returns the MANIFOLD_SOLID_BREP id.
	 */
	int solid(ObjectInfo info, String objectType, int geoContextId, java.util.function.Supplier<List<Integer>> body) {
		String name = info.getName() == null ? objectType : info.getName();
		STEPExporterUtils.writeProductDefinition(out, ids, esc(name), objectType);
		String rep = STEPExporterUtils.writeAdvancedBrepShapeRepresentation(out, ids, info);
		int shell = add("CLOSED_SHELL(''," + refs(body.get()) + ")");
		int brep = add("MANIFOLD_SOLID_BREP('" + esc(name) + "',#" + shell + ")");
		out.print(rep.replace("$MANIFOLD_SOLID_BREP-ID$", String.valueOf(brep)).replace("#$GEOMETRIC_REPRESENTATION_CONTEXT-ID$", "#" + geoContextId));
		return brep;
	}
}
