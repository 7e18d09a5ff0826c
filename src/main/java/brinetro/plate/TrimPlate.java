package brinetro.plate;

import brinetro.ADSWindow;
import brinetro.Scene;
import brinetro.UndoRecord;
import brinetro.math.BoundingBox;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.ui.ProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Trims a plate (a closed plate curve) where round tubes pass through it: the plate keeps only the
 * part of its face outside every tube's outer diameter. A tube crossing the edge cuts the outline,
 * a tube passing through the inside leaves a "Hole" curve under the plate, and a tube cutting the
 * plate in two leaves the smaller pieces as new plates beside it.
 */
public class TrimPlate {
	/** Grid cells across the longer side of the plate. */
	private static final int GRID = 240;

	/**
	 * Trims plate by the visible arc tubes whose bounds reach it, as one undoable step.
	 * objectBounds caches the world bounds of the tubes between calls.
	 */
	public static void trimArcObjectMulti(ADSWindow window, ObjectInfo plate, HashMap<ObjectInfo, BoundingBox> objectBounds, ProgressDialog progress) {
		Scene scene = window.getScene();
		if (!(plate.getObject() instanceof Curve) || !((Curve) plate.getObject()).isClosed())
			return;
		Curve curve = (Curve) plate.getObject();
		Vec3 v[] = curve.getVertexPositions();
		if (v.length < 3)
			return;
		// The plate's plane in its local coordinates: centre o, normal n (Newell), in-plane axes u, w.
		Vec3 o = new Vec3(), n = new Vec3();
		for (int i = 0; i < v.length; i++) {
			Vec3 a = v[i], b = v[(i + 1) % v.length];
			n.add(new Vec3((a.y - b.y) * (a.z + b.z), (a.z - b.z) * (a.x + b.x), (a.x - b.x) * (a.y + b.y)));
			o.add(a);
		}
		o.scale(1.0 / v.length);
		if (n.length() == 0.0)
			return;
		n.normalize();
		Vec3 u = v[1].minus(v[0]);
		u = u.minus(n.times(u.dot(n)));
		if (u.length() == 0.0)
			return;
		u.normalize();
		Vec3 w = n.cross(u);
		double poly[][] = new double[v.length][];
		for (int i = 0; i < v.length; i++)
			poly[i] = new double[] {v[i].minus(o).dot(u), v[i].minus(o).dot(w)};

		// The tubes near the plate, as centre lines in plate coordinates.
		Mat4 toLocal = plate.getCoords().toLocal();
		BoundingBox plateBounds = plate.getTranslatedBounds();
		List<Vec3[]> lines = new ArrayList<>();
		List<Double> radii = new ArrayList<>();
		for (ObjectInfo info : new ArrayList<>(scene.getObjects())) {
			if (info == plate || !info.isVisible() || !(info.getObject() instanceof ArcObject))
				continue;
			ArcObject arc = (ArcObject) info.getObject();
			double r = arc.getTubeDiameter() / 2.0;
			if (r <= 0.0)
				continue;
			BoundingBox b = objectBounds.get(info);
			if (b == null) {
				b = info.getTranslatedBounds();
				objectBounds.put(info, b);
			}
			BoundingBox near = new BoundingBox(plateBounds.minx - r, plateBounds.maxx + r, plateBounds.miny - r, plateBounds.maxy + r,
					plateBounds.minz - r, plateBounds.maxz + r);
			if (!b.intersects(near))
				continue;
			List<Vec3> line = new ArrayList<>();
			for (Vec3 p : arc.getCenterlinePoints(info))
				line.add(toLocal.times(p));
			lines.add(line.toArray(new Vec3[0]));
			radii.add(r);
		}
		if (lines.isEmpty())
			return;

		// Signed field on a grid: negative where the plate keeps material.
		double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, miny = Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
		for (double p[] : poly) {
			minx = Math.min(minx, p[0]);
			maxx = Math.max(maxx, p[0]);
			miny = Math.min(miny, p[1]);
			maxy = Math.max(maxy, p[1]);
		}
		double cell = Math.max(maxx - minx, maxy - miny) / GRID;
		minx -= 2 * cell;
		miny -= 2 * cell;
		int nx = (int) Math.ceil((maxx - minx) / cell) + 3, ny = (int) Math.ceil((maxy - miny) / cell) + 3;
		double f[][] = new double[nx][ny];
		boolean cut = false;
		for (int i = 0; i < nx; i++) {
			if (progress != null)
				progress.setProgress(90.0 * i / nx);
			for (int j = 0; j < ny; j++) {
				double x = minx + i * cell, y = miny + j * cell;
				double inside = polygonDistance(poly, x, y);
				Vec3 p = o.plus(u.times(x)).plus(w.times(y));
				double tube = -Double.MAX_VALUE;
				for (int k = 0; k < lines.size(); k++)
					tube = Math.max(tube, radii.get(k) - lineDistance(lines.get(k), p));
				if (inside < 0.0 && tube > 0.0)
					cut = true;
				f[i][j] = Math.max(inside, tube);
			}
		}
		if (!cut)
			return;
		List<List<double[]>> loops = contours(f, minx, miny, cell);
		for (int i = 0; i < loops.size(); i++)
			loops.set(i, simplify(loops.get(i), cell * 0.25));
		loops.removeIf(l -> l.size() < 3);
		if (loops.isEmpty())
			return;
		// The largest loop stays the plate; loops inside it are holes, the others separate pieces.
		List<double[]> outer = loops.get(0);
		for (List<double[]> l : loops)
			if (Math.abs(area(l)) > Math.abs(area(outer)))
				outer = l;
		// Larger loops first, so a loop's container is placed before it.
		loops.sort((a, b) -> Double.compare(Math.abs(area(b)), Math.abs(area(a))));
		IdentityHashMap<List<double[]>, ObjectInfo> placed = new IdentityHashMap<>();
		placed.put(outer, plate);
		UndoRecord undo = new UndoRecord(window, false, UndoRecord.COPY_OBJECT, new Object[] {curve, curve.duplicate()});
		window.setUndoRecord(undo);
		Vec3 shape[] = toPlate(outer, o, u, w);
		Curve trimmed = new Curve(shape, new float[shape.length], curve.getSmoothingMethod(), true);
		trimmed.setPlateMaterialThickness(curve.getPlateMaterialThickness());
		trimmed.setTexture(curve.getTexture(), curve.getTextureMapping());
		curve.copyObject(trimmed);
		plate.clearCachedMeshes();
		for (List<double[]> l : loops) {
			if (l == outer)
				continue;
			List<double[]> container = null;
			for (List<double[]> k : loops)
				if (k != l && Math.abs(area(k)) > Math.abs(area(l)) && polygonDistance(k.toArray(new double[0][]), l.get(0)[0], l.get(0)[1]) < 0.0)
					container = k;
			boolean hole = container != null;
			Vec3 p[] = toPlate(l, o, u, w);
			Curve c = new Curve(p, new float[p.length], curve.getSmoothingMethod(), true);
			c.setPlateMaterialThickness(curve.getPlateMaterialThickness());
			if (!hole)
				c.setTexture(curve.getTexture(), curve.getTextureMapping());
			ObjectInfo info = new ObjectInfo(c, plate.getCoords().duplicate(), hole ? "Hole" : plate.getName() + " Piece");
			placed.put(l, info);
			ObjectInfo parent = (hole ? placed.get(container) : plate.getParent());
			if (parent != null) {
				parent.addChild(info, parent.getChildren().length);
				info.setParent(parent);
			}
			window.addObject(info, undo);
		}
		if (progress != null)
			progress.setProgress(100.0);
		window.updateImage();
	}

	private static Vec3[] toPlate(List<double[]> loop, Vec3 o, Vec3 u, Vec3 w) {
		Vec3 p[] = new Vec3[loop.size()];
		for (int i = 0; i < p.length; i++)
			p[i] = o.plus(u.times(loop.get(i)[0])).plus(w.times(loop.get(i)[1]));
		return p;
	}

	/** Distance from (x, y) to the polygon's edges, negative inside it. */
	static double polygonDistance(double poly[][], double x, double y) {
		double best = Double.MAX_VALUE;
		boolean inside = false;
		for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
			double ax = poly[j][0], ay = poly[j][1], bx = poly[i][0], by = poly[i][1];
			if ((by > y) != (ay > y) && x < (ax - bx) * (y - by) / (ay - by) + bx)
				inside = !inside;
			double dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
			double t = (len2 == 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, ((x - ax) * dx + (y - ay) * dy) / len2)));
			best = Math.min(best, Math.hypot(x - ax - t * dx, y - ay - t * dy));
		}
		return inside ? -best : best;
	}

	/** Distance from p to the polyline. */
	private static double lineDistance(Vec3 line[], Vec3 p) {
		double best = (line.length == 1 ? line[0].distance(p) : Double.MAX_VALUE);
		for (int i = 1; i < line.length; i++) {
			Vec3 a = line[i - 1], d = line[i].minus(a);
			double len2 = d.length2(), t = (len2 == 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, p.minus(a).dot(d) / len2)));
			best = Math.min(best, a.plus(d.times(t)).distance(p));
		}
		return best;
	}

	/** The closed zero lines of the field (marching squares), each as a list of points. */
	private static List<List<double[]>> contours(double f[][], double minx, double miny, double cell) {
		int nx = f.length, ny = f[0].length;
		// Each segment joins two crossed grid edges, keyed by edge id; each edge is crossed at most once.
		HashMap<Long, long[]> links = new HashMap<>();
		HashMap<Long, double[]> points = new HashMap<>();
		for (int i = 0; i < nx - 1; i++)
			for (int j = 0; j < ny - 1; j++) {
				long e[] = new long[4];
				int count = 0;
				// edges: bottom, right, top, left of cell (i, j)
				int c[][] = {{i, j, i + 1, j}, {i + 1, j, i + 1, j + 1}, {i, j + 1, i + 1, j + 1}, {i, j, i, j + 1}};
				for (int k = 0; k < 4; k++) {
					double a = f[c[k][0]][c[k][1]], b = f[c[k][2]][c[k][3]];
					if ((a < 0.0) != (b < 0.0)) {
						long id = edgeId(c[k], ny);
						double t = a / (a - b);
						points.put(id, new double[] {minx + (c[k][0] + t * (c[k][2] - c[k][0])) * cell, miny + (c[k][1] + t * (c[k][3] - c[k][1])) * cell});
						e[count++] = id;
					}
				}
				if (count == 2)
					link(links, e[0], e[1]);
				else if (count == 4) {
					// saddle: keep the material corners apart (pair each crossing with the one beside it)
					boolean centre = (f[i][j] + f[i + 1][j] + f[i][j + 1] + f[i + 1][j + 1]) < 0.0;
					boolean first = (f[i][j] < 0.0) == centre;
					link(links, e[0], first ? e[1] : e[3]);
					link(links, e[2], first ? e[3] : e[1]);
				}
			}
		List<List<double[]>> loops = new ArrayList<>();
		while (!links.isEmpty()) {
			long start = links.keySet().iterator().next(), prev = -1, cur = start;
			List<double[]> loop = new ArrayList<>();
			while (true) {
				long l[] = links.remove(cur);
				if (l == null)
					break;
				loop.add(points.get(cur));
				long next = (l[0] != prev ? l[0] : l[1]);
				prev = cur;
				cur = next;
				if (cur == start)
					break;
			}
			loops.add(loop);
		}
		return loops;
	}

	private static long edgeId(int c[], int ny) {
		return ((long) (c[0] * ny + c[1]) << 1) | (c[0] == c[2] ? 1 : 0);
	}

	private static void link(HashMap<Long, long[]> links, long a, long b) {
		links.computeIfAbsent(a, k -> new long[] {-1, -1})[links.get(a)[0] < 0 ? 0 : 1] = b;
		links.computeIfAbsent(b, k -> new long[] {-1, -1})[links.get(b)[0] < 0 ? 0 : 1] = a;
	}

	/** The loop with points closer than tol to the line through their neighbours' kept points removed (Douglas-Peucker). */
	private static List<double[]> simplify(List<double[]> loop, double tol) {
		if (loop.size() < 4)
			return loop;
		int far = 0;
		for (int i = 1; i < loop.size(); i++)
			if (Math.hypot(loop.get(i)[0] - loop.get(0)[0], loop.get(i)[1] - loop.get(0)[1]) > Math.hypot(loop.get(far)[0] - loop.get(0)[0], loop.get(far)[1] - loop.get(0)[1]))
				far = i;
		List<double[]> a = new ArrayList<>(loop.subList(0, far + 1)), b = new ArrayList<>(loop.subList(far, loop.size()));
		b.add(loop.get(0));
		List<double[]> out = new ArrayList<>();
		out.add(loop.get(0));
		reduce(a, 0, a.size() - 1, tol, out);
		out.add(loop.get(far));
		reduce(b, 0, b.size() - 1, tol, out);
		return out;
	}

	/** Adds the kept points strictly between s and e. */
	private static void reduce(List<double[]> p, int s, int e, double tol, List<double[]> out) {
		double ax = p.get(s)[0], ay = p.get(s)[1], dx = p.get(e)[0] - ax, dy = p.get(e)[1] - ay, len = Math.hypot(dx, dy);
		int best = -1;
		double dist = tol;
		for (int i = s + 1; i < e; i++) {
			double d = (len == 0.0 ? Math.hypot(p.get(i)[0] - ax, p.get(i)[1] - ay) : Math.abs((p.get(i)[0] - ax) * dy - (p.get(i)[1] - ay) * dx) / len);
			if (d > dist) {
				dist = d;
				best = i;
			}
		}
		if (best < 0)
			return;
		reduce(p, s, best, tol, out);
		out.add(p.get(best));
		reduce(p, best, e, tol, out);
	}

	private static double area(List<double[]> l) {
		double a = 0.0;
		for (int i = 0, j = l.size() - 1; i < l.size(); j = i++)
			a += l.get(j)[0] * l.get(i)[1] - l.get(i)[0] * l.get(j)[1];
		return a / 2.0;
	}
}
