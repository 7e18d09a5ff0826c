package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;

import java.util.ArrayList;
import java.util.List;

/**
 * Projects the selected curve straight down onto the visible objects below and above it and adds
 * the traced contour as a new curve ("Contour Trace"): each point along the curve is moved to the
 * highest surface at its x, z position. Points with no surface there are left out.
 */
public class ContourTrace {
	/** Points per curve length across the scene. */
	private static final int SAMPLES = 200;

	private final ADSWindow window;

	public ContourTrace(ADSWindow window) {
		this.window = window;
	}

	/** Adds the contour of the first selected curve; returns it, or null if nothing was traced. */
	public ObjectInfo trace() {
		Scene scene = window.getScene();
		int sel[] = window.getSelectedIndices();
		if (sel.length == 0 || !(scene.getObject(sel[0]).getObject() instanceof Curve))
			return null;
		ObjectInfo source = scene.getObject(sel[0]);
		Curve curve = (Curve) source.getObject();
		Mat4 toWorld = source.getCoords().fromLocal();
		Vec3 v[] = curve.getVertexPositions();
		for (int i = 0; i < v.length; i++)
			v[i] = toWorld.times(v[i]);
		// Surfaces: every visible object that is not a curve, as world triangles.
		List<Vec3[]> triangles = new ArrayList<>();
		BoundingBox all = null;
		for (ObjectInfo info : new ArrayList<>(scene.getObjects())) {
			Object3D obj = info.getObject();
			if (info == source || obj instanceof Curve || !info.isVisible() || info.isHiddenByParent()
					|| obj.canConvertToTriangleMesh() == Object3D.CANT_CONVERT)
				continue;
			TriangleMesh mesh = obj.convertToTriangleMesh(0.05);
			if (mesh == null)
				continue;
			Mat4 m = info.getCoords().fromLocal();
			Vec3 p[] = mesh.getVertexPositions();
			for (int i = 0; i < p.length; i++)
				p[i] = m.times(p[i]);
			for (TriangleMesh.Face f : mesh.getFaces())
				triangles.add(new Vec3[] {p[f.v1], p[f.v2], p[f.v3]});
			all = (all == null ? info.getTranslatedBounds() : all.merge(info.getTranslatedBounds()));
		}
		if (all == null || v.length == 0)
			return null;
		double length = 0.0;
		int n = (curve.isClosed() ? v.length : v.length - 1);
		for (int i = 0; i < n; i++)
			length += v[i].distance(v[(i + 1) % v.length]);
		double step = Math.max(length, 1e-9) / SAMPLES;
		List<Vec3> traced = new ArrayList<>();
		for (int i = 0; i <= n; i++) {
			Vec3 a = v[i % v.length];
			if (i == n) {
				if (!curve.isClosed())
					addHit(traced, a, triangles, all);
				break;
			}
			Vec3 b = v[(i + 1) % v.length];
			int k = Math.max(1, (int) Math.ceil(a.distance(b) / step));
			for (int j = 0; j < k; j++)
				addHit(traced, a.plus(b.minus(a).times((double) j / k)), triangles, all);
		}
		if (traced.size() < 2)
			return null;
		Vec3 pts[] = traced.toArray(new Vec3[0]);
		ObjectInfo info = new ObjectInfo(new Curve(pts, new float[pts.length], Curve.NO_SMOOTHING, curve.isClosed()), new brinetro.math.CoordinateSystem(), "Contour Trace");
		window.addObject(info, new UndoRecord(window, false));
		window.setSelection(info);
		window.updateImage();
		return info;
	}

	/** Adds the highest surface point straight above or below p, if there is one. */
	private static void addHit(List<Vec3> out, Vec3 p, List<Vec3[]> triangles, BoundingBox all) {
		Vec3 top = new Vec3(p.x, all.maxy + 1.0, p.z), bottom = new Vec3(p.x, all.miny - 1.0, p.z);
		Vec3 best = null;
		for (Vec3 t[] : triangles) {
			if (p.x < Math.min(t[0].x, Math.min(t[1].x, t[2].x)) || p.x > Math.max(t[0].x, Math.max(t[1].x, t[2].x))
					|| p.z < Math.min(t[0].z, Math.min(t[1].z, t[2].z)) || p.z > Math.max(t[0].z, Math.max(t[1].z, t[2].z)))
				continue;
			Vec3 hit = Intersect2.getIntersection(top, bottom, t[0], t[1], t[2]);
			if (hit != null && (best == null || hit.y > best.y))
				best = hit;
		}
		if (best != null)
			out.add(best);
	}
}
