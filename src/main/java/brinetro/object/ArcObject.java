package brinetro.object;

import brinetro.MachineSettingsDialog;
import brinetro.Property;
import brinetro.RoundTubeToMesh;
import brinetro.Scene;
import brinetro.ViewerCanvas;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.Vector;

/**
 * A round tube: its control vertices form the centre-line polyline, every inner vertex is bent with
 * the same centre-line bend radius, and the tube has an outer diameter and a wall (0 = solid). The
 * drawn centre line follows the bends as arcs; smoothness plays no part in the geometry.
 */
public class ArcObject extends Curve {
	/** Largest angle step used to sample a bend arc. */
	private static final double ARC_STEP = Math.PI / 24.0;

	protected double tubeDiameter = 1.75, tubeWall = 0.095, bendRadius = 6.0, minBendSpan;
	private Scene scene;
	/** Draw and convert with fewer sides. */
	public boolean lowPoly;
	public String name;

	public ArcObject(Vec3 v[], float smoothness[], int smoothingMethod, boolean closed) {
		super(v, smoothness, smoothingMethod, closed);
	}

	public ArcObject(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
		if (in.readShort() != 0)
			throw new InvalidObjectException("");
		tubeDiameter = in.readDouble();
		tubeWall = in.readDouble();
		bendRadius = in.readDouble();
		minBendSpan = in.readDouble();
		lowPoly = in.readBoolean();
		scene = theScene;
	}

	/** After the curve data: short 0, diameter, wall, bend radius, minimum bend span, low poly. */
	public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
		super.writeToFile(out, theScene);
		out.writeShort(0);
		out.writeDouble(tubeDiameter);
		out.writeDouble(tubeWall);
		out.writeDouble(bendRadius);
		out.writeDouble(minBendSpan);
		out.writeBoolean(lowPoly);
	}

	public Object3D duplicate() {
		ArcObject a = new ArcObject(getVertexPositions(), smoothness, smoothingMethod, closed);
		a.copyObject(this);
		return a;
	}

	public void copyObject(Object3D obj) {
		super.copyObject(obj);
		if (obj instanceof ArcObject) {
			ArcObject a = (ArcObject) obj;
			tubeDiameter = a.tubeDiameter;
			tubeWall = a.tubeWall;
			bendRadius = a.bendRadius;
			minBendSpan = a.minBendSpan;
			lowPoly = a.lowPoly;
			scene = a.scene;
		}
	}

	public Scene getScene() {
		return scene;
	}

	public void setScene(Scene scene) {
		this.scene = scene;
	}

	public double getTubeDiameter() {
		return tubeDiameter;
	}

	public void setTubeDiameter(double d) {
		tubeDiameter = d;
		clearCachedMeshes();
	}

	public double getTubeWall() {
		return tubeWall;
	}

	public void setTubeWall(double w) {
		tubeWall = w;
		clearCachedMeshes();
	}

	public double getBendRadius() {
		return bendRadius;
	}

	public void setBendRadius(double r) {
		bendRadius = r;
		clearCachedMeshes();
	}

	public Property[] getProperties() {
		return new Property[] {new Property("Outer Diameter", 0.0, Double.MAX_VALUE, 1.75), new Property("Wall", 0.0, Double.MAX_VALUE, 0.095),
				new Property("Bend Radius", 0.0, Double.MAX_VALUE, 6.0)};
	}

	public Object getPropertyValue(int index) {
		return new double[] {getTubeDiameter(), getTubeWall(), getBendRadius()}[index];
	}

	public void setPropertyValue(int index, Object value) {
		double d = (Double) value;
		if (index == 0)
			setTubeDiameter(d);
		else if (index == 1)
			setTubeWall(d);
		else
			setBendRadius(d);
	}

	/**
	 * The bend radius, with comp plus the radial growth of the first tube bender tool in the machine
	 * settings (0 when it is not set).
	 */
	public double getBendRadius(boolean comp, boolean b2) {
		if (!comp)
			return bendRadius;
		try {
			return bendRadius + Double.parseDouble(MachineSettingsDialog.getToolParameter(MachineSettingsDialog.CATEGORY_TUBE_BENDER, 0, "radial_growth").trim());
		}
		catch (NumberFormatException e) {
			return bendRadius;
		}
	}

	public double getMinBendSpan() {
		return minBendSpan;
	}

	public void setMinBendSpan(double span) {
		minBendSpan = span;
	}

	/** True when every straight run between two bends is at least the minimum bend span. */
	public boolean getMinBendSpanOk() {
		Vector<Double> len = getArcSegmentLength(false, false);
		for (int i = 1; i < len.size(); i += 3)
			if (len.elementAt(i) < minBendSpan)
				return false;
		return true;
	}

	public void setSmoothness(float s[]) {
		smoothness = s.clone();
		clearCachedMeshes();
	}

	/** The turn (π − interior angle) at each vertex; 0 at the ends and where a leg has no length. */
	static double[] turns(Vec3 p[]) {
		double t[] = new double[p.length];
		for (int i = 1; i < p.length - 1; i++) {
			Vec3 a = p[i - 1].minus(p[i]), c = p[i + 1].minus(p[i]);
			if (a.length() > 0.0 && c.length() > 0.0)
				t[i] = Math.PI - Math.acos(Math.max(-1.0, Math.min(1.0, a.getNormal().dot(c.getNormal()))));
		}
		return t;
	}

	/** Distance from each vertex to the tangent points of its bend, r·tan(turn/2). */
	static double[] shifts(Vec3 p[], double r) {
		double t[] = turns(p), s[] = new double[p.length];
		for (int i = 0; i < p.length; i++)
			s[i] = (r > 0.0 ? r * Math.tan(t[i] / 2.0) : 0.0);
		return s;
	}

	/**
	 * The centre line through p with a fillet of radius r at each inner vertex, as pieces in path
	 * order: straight runs (2 points) and arcs (sampled at most every 7.5 degrees). A fillet that does
	 * not fit in its legs (half a leg shared with another bend) leaves a sharp corner.
	 */
	static Vector<Vec3[]> pathPieces(Vec3 p[], double r) {
		Vector<Vec3[]> out = new Vector<Vec3[]>();
		if (p.length == 0)
			return out;
		double t[] = turns(p), s[] = shifts(p, r);
		Vec3 cur = p[0];
		for (int i = 1; i < p.length - 1; i++) {
			double prev = p[i].distance(p[i - 1]) * (i > 1 ? 0.5 : 1.0), next = p[i].distance(p[i + 1]) * (i < p.length - 2 ? 0.5 : 1.0);
			if (t[i] < 1e-6 || s[i] <= 0.0 || s[i] >= prev || s[i] >= next) {
				if (cur.distance(p[i]) > 0.0)
					out.add(new Vec3[] {new Vec3(cur), new Vec3(p[i])});
				cur = p[i];
				continue;
			}
			Vec3 t1 = p[i].plus(p[i - 1].minus(p[i]).getNormal().times(s[i])), t2 = p[i].plus(p[i + 1].minus(p[i]).getNormal().times(s[i]));
			if (cur.distance(t1) > 0.0)
				out.add(new Vec3[] {new Vec3(cur), t1});
			Vec3 bis = t1.plus(t2).times(0.5).minus(p[i]).getNormal();
			Vec3 centre = p[i].plus(bis.times(Math.sqrt(r * r + s[i] * s[i])));
			Vec3 v1 = t1.minus(centre), v2 = t2.minus(centre);
			int n = Math.max(2, (int) Math.ceil(t[i] / ARC_STEP));
			double sin = Math.sin(t[i]);
			Vec3 arc[] = new Vec3[n + 1];
			for (int k = 0; k <= n; k++) {
				double f = (double) k / n;
				arc[k] = centre.plus(v1.times(Math.sin((1.0 - f) * t[i]) / sin)).plus(v2.times(Math.sin(f * t[i]) / sin));
			}
			out.add(arc);
			cur = t2;
		}
		if (p.length > 1 && cur.distance(p[p.length - 1]) > 0.0)
			out.add(new Vec3[] {new Vec3(cur), new Vec3(p[p.length - 1])});
		return out;
	}

	/** The pieces of pathPieces joined into one point sequence. */
	static Vec3[] filletPath(Vec3 p[], double r) {
		Vector<Vec3> out = new Vector<Vec3>();
		if (p.length > 0)
			out.add(new Vec3(p[0]));
		for (Vec3 piece[] : pathPieces(p, r))
			for (int k = 1; k < piece.length; k++)
				out.add(piece[k]);
		if (p.length == 1 || (p.length > 1 && out.size() == 1))
			out.add(new Vec3(p[p.length - 1]));
		return out.toArray(new Vec3[0]);
	}

	/** The local centre line with its bends: what is drawn, measured and bounded. */
	protected Vec3[] getSubdividedVertices() {
		if (cachedSubdividedVertices == null)
			cachedSubdividedVertices = filletPath(getVertexPositions(), bendRadius);
		return cachedSubdividedVertices;
	}

	/**
	 * Length of the centre line: the straight runs plus r·θ for each bend. Each step of a bend arc is
	 * a chord of the bend circle, whose arc is 2r·asin(chord / 2r).
	 */
	public double getLength() {
		double len = 0.0;
		for (Vec3 piece[] : pathPieces(getVertexPositions(), bendRadius))
			for (int k = 1; k < piece.length; k++)
				len += piece.length == 2 ? piece[k].distance(piece[k - 1]) : 2.0 * bendRadius * Math.asin(piece[k].distance(piece[k - 1]) / (2.0 * bendRadius));
		return len;
	}

	/** The centre line with its bend arcs in world coordinates (info's coordinates). */
	public Vector<Vec3> getCenterlinePoints(ObjectInfo info) {
		Mat4 m = (info == null || info.getCoords() == null ? Mat4.identity() : info.getCoords().fromLocal());
		Vector<Vec3> v = new Vector<Vec3>();
		for (Vec3 p : getSubdividedVertices())
			v.add(m.times(p));
		return v;
	}

	/** Interior angle in radians at each inner vertex (π = straight, π/2 = a right-angle bend). */
	public Vector<Double> getSegmentBendAngles() {
		double t[] = turns(getVertexPositions());
		Vector<Double> v = new Vector<Double>();
		for (int i = 1; i < t.length - 1; i++)
			v.add(Math.PI - t[i]);
		return v;
	}

	/**
	 * Three lengths per segment (vertex i to i+1), with the bend radius getBendRadius(comp, b2): half
	 * the arc of the bend at its start, the straight run between the tangent points, half the arc of
	 * the bend at its end (0 at the tube ends). With the straight offsets of its two vertices they add
	 * up to the segment's length, so a half arc plus its vertex's offset is the distance from the
	 * vertex to the tangent point.
	 */
	public Vector<Double> getArcSegmentLength(boolean comp, boolean b2) {
		Vec3 p[] = getVertexPositions();
		double r = getBendRadius(comp, b2), t[] = turns(p), s[] = shifts(p, r);
		Vector<Double> v = new Vector<Double>();
		for (int i = 0; i < p.length - 1; i++) {
			v.add(r > 0.0 ? r * t[i] / 2.0 : 0.0);
			v.add(p[i].distance(p[i + 1]) - s[i] - s[i + 1]);
			v.add(r > 0.0 ? r * t[i + 1] / 2.0 : 0.0);
		}
		return v;
	}

	/**
	 * Per vertex, what each leg at the vertex runs past half the bend arc: the distance from the
	 * vertex to the tangent point, r·tan(turn/2), less the half arc r·turn/2 (0 at the ends).
	 */
	public Vector<Double> getArcSegmentStraightOffsets(boolean comp, boolean b2) {
		double r = getBendRadius(comp, b2), t[] = turns(getVertexPositions()), s[] = shifts(getVertexPositions(), r);
		Vector<Double> v = new Vector<Double>();
		for (int i = 0; i < s.length; i++)
			v.add(r > 0.0 ? s[i] - r * t[i] / 2.0 : 0.0);
		return v;
	}

	/**
	 * Per segment, in degrees: 90 plus the turn about the segment's direction from the plane of
	 * the bend at its start to the plane of the bend at its end, in 0..360. A segment without a bend
	 * at either end has no turn (90), so a flat tube bent one way gives 90 everywhere.
	 */
	public Vector<Double> getSegmentRotationAngles(ObjectInfo info) {
		Mat4 m = (info == null || info.getCoords() == null ? Mat4.identity() : info.getCoords().fromLocal());
		Vec3 p[] = getVertexPositions();
		for (int i = 0; i < p.length; i++)
			p[i] = m.times(p[i]);
		Vector<Double> v = new Vector<Double>();
		for (int i = 0; i < p.length - 1; i++) {
			double angle = 0.0;
			if (i > 0 && i < p.length - 2) {
				Vec3 d = p[i + 1].minus(p[i]).getNormal();
				Vec3 n1 = p[i].minus(p[i - 1]).cross(d), n2 = d.cross(p[i + 2].minus(p[i + 1]));
				if (n1.length() > 1e-9 && n2.length() > 1e-9)
					angle = Math.toDegrees(Math.atan2(n1.getNormal().cross(n2.getNormal()).dot(d), n1.getNormal().dot(n2.getNormal())));
			}
			angle += 90.0;
			v.add(angle < 0.0 ? angle + 360.0 : angle >= 360.0 ? angle - 360.0 : angle);
		}
		return v;
	}

	public Vector<ObjectInfo> getTubeGeometry(ObjectInfo info) {
		return getTubeGeometry(info, true);
	}

	/**
	 * The tube as world-placed sections in path order: each straight run a Cylinder along its
	 * direction (outer or inner radius), each bend a TriangleMesh ring sweep in world coordinates.
	 */
	public Vector<ObjectInfo> getTubeGeometry(ObjectInfo info, boolean outer) {
		double radius = (outer || tubeWall <= 0.0 ? tubeDiameter / 2.0 : tubeDiameter / 2.0 - tubeWall);
		Mat4 m = (info == null || info.getCoords() == null ? Mat4.identity() : info.getCoords().fromLocal());
		Vector<ObjectInfo> out = new Vector<ObjectInfo>();
		for (Vec3 piece[] : pathPieces(getVertexPositions(), bendRadius)) {
			for (int k = 0; k < piece.length; k++)
				piece[k] = m.times(piece[k]);
			if (piece.length == 2) {
				Vec3 d = piece[1].minus(piece[0]), up = d.getNormal();
				Vec3 z = (Math.abs(up.x) < 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).cross(up).getNormal();
				out.add(new ObjectInfo(new Cylinder(d.length(), radius, radius, 1.0), new CoordinateSystem(piece[0].midPoint(piece[1]), z, up), "Section " + out.size()));
			}
			else
				out.add(new ObjectInfo(sweep(piece, circle(radius, lowPoly ? 10 : 24), null), new CoordinateSystem(), "Section " + out.size()));
		}
		return out;
	}

	/** n points of a circle of radius r, as (x, y) pairs of a section. */
	static double[][] circle(double r, int n) {
		double c[][] = new double[n][];
		for (int k = 0; k < n; k++)
			c[k] = new double[] {r * Math.cos(2.0 * Math.PI * k / n), r * Math.sin(2.0 * Math.PI * k / n)};
		return c;
	}

	/**
	 * Sweeps a closed section (x, y pairs in a frame carried along path without twisting) along
	 * path. With an inner section of the same point count the result is a hollow tube with ring-shaped
	 * end faces, otherwise a solid with fan caps.
	 */
	static TriangleMesh sweep(Vec3 path[], double outer[][], double inner[][]) {
		int n = outer.length, rings = (inner == null ? 1 : 2), per = n * rings;
		Vec3 v[] = new Vec3[path.length * per + (inner == null ? 2 : 0)];
		Vec3 normal = null;
		for (int i = 0; i < path.length; i++) {
			Vec3 t = path[Math.min(i + 1, path.length - 1)].minus(path[Math.max(i - 1, 0)]).getNormal();
			Vec3 ref = (normal != null ? normal : Math.abs(t.x) < 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0));
			normal = ref.minus(t.times(ref.dot(t))).getNormal();
			Vec3 bi = t.cross(normal);
			for (int k = 0; k < per; k++) {
				double q[] = (k < n ? outer[k] : inner[k - n]);
				v[i * per + k] = path[i].plus(normal.times(q[0])).plus(bi.times(q[1]));
			}
		}
		int s = path.length * per, e = s + 1, last = (path.length - 1) * per;
		if (inner == null) {
			v[s] = new Vec3(path[0]);
			v[e] = new Vec3(path[path.length - 1]);
		}
		Vector<int[]> f = new Vector<int[]>();
		for (int i = 0; i < path.length - 1; i++)
			for (int k = 0; k < n; k++) {
				int a = i * per + k, b = i * per + (k + 1) % n;
				f.add(new int[] {a, b, b + per});
				f.add(new int[] {a, b + per, a + per});
				if (inner != null) {
					f.add(new int[] {a + n, a + n + per, b + n + per});
					f.add(new int[] {a + n, b + n + per, b + n});
				}
			}
		for (int k = 0; k < n; k++) {
			int k1 = (k + 1) % n;
			if (inner == null) {
				f.add(new int[] {s, k1, k});
				f.add(new int[] {e, last + k, last + k1});
			}
			else {
				f.add(new int[] {k, n + k1, k1});
				f.add(new int[] {k, n + k, n + k1});
				f.add(new int[] {last + k, last + k1, last + n + k1});
				f.add(new int[] {last + k, last + n + k1, last + n + k});
			}
		}
		return new TriangleMesh(v, f.toArray(new int[0][]));
	}

	/** The centre-line bounds grown by the tube radius. */
	public BoundingBox getBounds() {
		BoundingBox b = super.getBounds();
		b.expandMargin(tubeDiameter / 2.0);
		return b;
	}

	/** Scales the centre line so the tube's bounds get the given size (the diameter is kept). */
	public void setSize(double xsize, double ysize, double zsize) {
		super.setSize(xsize - tubeDiameter, ysize - tubeDiameter, zsize - tubeDiameter);
	}

	public int canConvertToTriangleMesh() {
		return (tubeDiameter > 0.0 && vertex.length > 1 ? APPROXIMATELY : CANT_CONVERT);
	}

	/** The tube surface in local coordinates, built by RoundTubeToMesh. */
	public TriangleMesh convertToTriangleMesh(double tol) {
		ObjectInfo mesh = new RoundTubeToMesh().getTubeGeometry(new ObjectInfo(this, new CoordinateSystem(), name == null ? "" : name));
		return (mesh == null ? null : (TriangleMesh) mesh.getObject());
	}

	/** Drawn as the solid tube, or as its centre line in wireframe mode or when the view shows tubes as lines. */
	public void renderObject(ObjectInfo obj, ViewerCanvas canvas, Vec3 viewDir) {
		if (canvas.getArcTubeRenderMode() && canvas.getRenderMode() != ViewerCanvas.RENDER_WIREFRAME) {
			canvas.renderWireframe(getWireframeMesh(), canvas.getCamera(), obj.selected ? ViewerCanvas.highlightColor : ViewerCanvas.lineColor);
			return;
		}
		super.renderObject(obj, canvas, viewDir);
	}
}
