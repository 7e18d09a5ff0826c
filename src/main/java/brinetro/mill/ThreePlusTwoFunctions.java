package brinetro.mill;

import brinetro.ADSWindow;
import brinetro.UndoRecord;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.MeshVertex;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.RoboticArm;
import brinetro.object.ToolPath;
import brinetro.object.TriangleMesh;
import brinetro.ui.ProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

/**
 * 3+2 machining: the rotary axes are held at fixed angles (B tilts the tool away from the vertical
 * Y axis, C turns that tilt about Y) and the surface is machined with the three linear axes. The
 * finishing pass drops the tool along its axis onto the surface on a grid of parallel rows, one
 * stepover apart, and keeps the first surface point it meets; the tool point is that point moved
 * off along the surface normal by the bit radius plus the stock offset.
 */
public class ThreePlusTwoFunctions {
	/** Sample spacing along a row, in stepovers, for detail Low, Medium and High. */
	private static final double[] ROW_SPACING = {4.0, 2.0, 1.0};
	/** Cells per side of the grid that sorts the triangles for the ray casts. */
	private static final int BINS = 64;

	/**
	 * @param window the window whose scene is machined
	 * @param routerCfg router settings; ads.export_mill_5axis_bed_width and _bed_depth bound the
	 *            machined area (centred on the origin)
	 * @param bit bit settings; ads.export_mill_5axis_bit_diameter gives the bit radius
	 * @param c C angle in degrees (turn of the tilt about Y)
	 * @param b B angle in degrees (tilt of the tool from the Y axis)
	 * @param stepover distance between rows
	 * @param detail 0 Low, 1 Medium, 2 High: the sample spacing along a row (ROW_SPACING)
	 * @param stockOffset material left (positive) or cut through (negative) beyond the surface
	 * @param display show a line along the tool axis through the middle of the pass
	 * @param addToolPath add the pass to the scene as a ToolPath
	 * @param restMachining keep only the points that no point of scanned already cut (within the bit radius)
	 * @param useSelection machine the selected objects rather than the whole scene
	 * @param threads threads that cast the rows
	 * @param scanned points of an earlier pass (for rest machining)
	 * @param toolNumber the bit number, named in the ToolPath
	 * @param zigZag run every other row backwards so the path does not return between rows
	 * @param progress shows the share of rows done (may be null)
	 * @param compact leave out points that lie on a straight line between their neighbours
	 * @return the pass in machining order (empty when there is nothing to machine)
	 */
	public Vector<SurfacePointContainer> calculateFinishingRoutingPassWithBC(ADSWindow window, Properties routerCfg, Properties bit, double c,
			double b, double stepover, int detail, double stockOffset, boolean display, boolean addToolPath, boolean restMachining,
			boolean useSelection, int threads, Vector<SurfacePointContainer> scanned, int toolNumber, boolean zigZag, ProgressDialog progress,
			boolean compact) {
		Vector<SurfacePointContainer> result = new Vector<>();
		double radius = 0.5 * number(bit, "ads.export_mill_5axis_bit_diameter", 0.25);
		double bedWidth = number(routerCfg, "ads.export_mill_5axis_bed_width", Double.MAX_VALUE);
		double bedDepth = number(routerCfg, "ads.export_mill_5axis_bed_depth", Double.MAX_VALUE);
		if (stepover <= 0.0)
			return result;

		// Tool axis and the two directions across it (u along a row, v from row to row).
		double br = Math.toRadians(b), cr = Math.toRadians(c);
		Vec3 axis = new Vec3(Math.sin(br) * Math.cos(cr), Math.cos(br), Math.sin(br) * Math.sin(cr));
		Vec3 u = axis.cross(Math.abs(axis.z) < 0.9 ? Vec3.vz() : new Vec3(1, 0, 0)).getNormal();
		Vec3 v = axis.cross(u).getNormal();

		List<Vec3[]> tris = collectTriangles(window, useSelection);
		if (tris.isEmpty())
			return result;

		// Triangles in the (u, v) plane of the tool, sorted into grid cells.
		double minU = Double.MAX_VALUE, maxU = -Double.MAX_VALUE, minV = Double.MAX_VALUE, maxV = -Double.MAX_VALUE;
		for (Vec3[] t : tris)
			for (Vec3 p : t) {
				minU = Math.min(minU, p.dot(u));
				maxU = Math.max(maxU, p.dot(u));
				minV = Math.min(minV, p.dot(v));
				maxV = Math.max(maxV, p.dot(v));
			}
		final double u0 = minU, v0 = minV, cellU = Math.max(1e-9, (maxU - minU) / BINS), cellV = Math.max(1e-9, (maxV - minV) / BINS);
		List<List<Vec3[]>> cells = new ArrayList<>();
		for (int i = 0; i < BINS * BINS; i++)
			cells.add(new ArrayList<>());
		for (Vec3[] t : tris) {
			double tu0 = Math.min(t[0].dot(u), Math.min(t[1].dot(u), t[2].dot(u))), tu1 = Math.max(t[0].dot(u), Math.max(t[1].dot(u), t[2].dot(u)));
			double tv0 = Math.min(t[0].dot(v), Math.min(t[1].dot(v), t[2].dot(v))), tv1 = Math.max(t[0].dot(v), Math.max(t[1].dot(v), t[2].dot(v)));
			for (int i = bin(tu0, u0, cellU); i <= bin(tu1, u0, cellU); i++)
				for (int j = bin(tv0, v0, cellV); j <= bin(tv1, v0, cellV); j++)
					cells.get(i * BINS + j).add(t);
		}

		// One row per stepover across v, cast on the worker threads.
		double along = stepover * ROW_SPACING[Math.max(0, Math.min(2, detail))];
		int rows = (int) Math.floor((maxV - minV) / stepover) + 1, cols = (int) Math.floor((maxU - minU) / along) + 1;
		ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, threads));
		List<Future<List<SurfacePointContainer>>> futures = new ArrayList<>();
		for (int r = 0; r < rows; r++) {
			final double vv = minV + r * stepover;
			final boolean backwards = zigZag && r % 2 == 1;
			futures.add(pool.submit(() -> {
				List<SurfacePointContainer> row = new ArrayList<>();
				for (int k = 0; k < cols; k++) {
					double uu = u0 + (backwards ? cols - 1 - k : k) * along;
					SurfacePointContainer p = drop(cells.get(bin(uu, u0, cellU) * BINS + bin(vv, v0, cellV)), axis, u.times(uu).plus(v.times(vv)), radius + stockOffset);
					if (p != null && Math.abs(p.point.x) <= bedWidth / 2 && Math.abs(p.point.z) <= bedDepth / 2)
						row.add(p);
				}
				return row;
			}));
		}
		try {
			for (int r = 0; r < rows; r++) {
				List<SurfacePointContainer> row = futures.get(r).get();
				if (restMachining && scanned != null && !scanned.isEmpty())
					row.removeIf(p -> isCut(p, scanned, radius));
				result.addAll(compact ? compactRow(row) : row);
				if (progress != null)
					progress.setProgress(100.0 * (r + 1) / rows);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			pool.shutdownNow();
		}
		if (result.isEmpty() || window == null)
			return result;

		if (addToolPath || display) {
			List<ObjectInfo> add = new ArrayList<>();
			if (addToolPath) {
				Vec3[] pts = new Vec3[result.size()];
				for (int i = 0; i < pts.length; i++)
					pts[i] = new Vec3(result.get(i).toolPoint);
				add.add(new ObjectInfo(new ToolPath(pts, new float[pts.length], 0, false), new CoordinateSystem(), "Finishing B" + b + " C" + c + " T" + toolNumber));
			}
			if (display) {
				Vec3 mid = new Vec3(result.get(result.size() / 2).toolPoint);
				add.add(new ObjectInfo(new Curve(new Vec3[] {mid, mid.plus(axis.times(10.0 * Math.max(radius, stepover)))}, new float[2], 0, false), new CoordinateSystem(), "Tool Axis B" + b + " C" + c));
			}
			Runnable r = () -> {
				UndoRecord undo = new UndoRecord(window, false);
				for (ObjectInfo info : add)
					window.addObject(info, undo);
				window.updateTree();
				window.updateImage();
			};
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				try {
					SwingUtilities.invokeAndWait(r);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
		}
		return result;
	}

	private static double number(Properties p, String key, double def) {
		try {
			return p == null || p.getProperty(key) == null ? def : Double.parseDouble(p.getProperty(key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static int bin(double x, double x0, double cell) {
		return Math.max(0, Math.min(BINS - 1, (int) ((x - x0) / cell)));
	}

	/** The triangles (world coordinates) of the visible surfaces to machine: meshes and solids, not curves, tool paths or arms. */
	private static List<Vec3[]> collectTriangles(ADSWindow window, boolean useSelection) {
		List<Vec3[]> tris = new ArrayList<>();
		List<ObjectInfo> objects = new ArrayList<>(useSelection ? window.getSelectedObjects() : window.getScene().getObjects());
		for (ObjectInfo info : objects) {
			Object3D obj = info.getObject();
			if (!info.isVisible() || obj instanceof Curve || obj instanceof RoboticArm || obj.canConvertToTriangleMesh() == Object3D.CANT_CONVERT)
				continue;
			TriangleMesh mesh = (obj instanceof TriangleMesh ? (TriangleMesh) obj : obj.convertToTriangleMesh(Object3D.INTERACTIVE_TOLERANCE));
			if (mesh == null)
				continue;
			Mat4 toWorld = info.getCoords().fromLocal();
			MeshVertex vert[] = mesh.getVertices();
			Vec3 world[] = new Vec3[vert.length];
			for (int i = 0; i < vert.length; i++)
				world[i] = toWorld.times(vert[i].r);
			for (TriangleMesh.Face f : mesh.getFaces())
				tris.add(new Vec3[] {world[f.v1], world[f.v2], world[f.v3]});
		}
		return tris;
	}

	/**
	 * Drops the tool along -axis through the point at the given (u, v) position and returns the
	 * first surface point it meets, or null when it meets none. Where faces meet at that point (an
	 * edge on the silhouette), the face rising highest toward the tool is kept: a face folded away
	 * below it would turn the normal into the material.
	 */
	private static SurfacePointContainer drop(List<Vec3[]> tris, Vec3 axis, Vec3 across, double offset) {
		double best = -Double.MAX_VALUE, bestUp = 0;
		Vec3 hit = null, normal = null;
		for (Vec3[] t : tris) {
			// Solve across + s*axis = t0 + a*(t1-t0) + c*(t2-t0) for the height s along the axis.
			Vec3 e1 = t[1].minus(t[0]), e2 = t[2].minus(t[0]);
			Vec3 n = e1.cross(e2);
			double den = n.dot(axis);
			if (Math.abs(den) < 1e-12)
				continue;
			double s = n.dot(t[0].minus(across)) / den;
			Vec3 p = across.plus(axis.times(s));
			Vec3 w = p.minus(t[0]);
			double d11 = e1.dot(e1), d12 = e1.dot(e2), d22 = e2.dot(e2), w1 = w.dot(e1), w2 = w.dot(e2), det = d11 * d22 - d12 * d12;
			double a = (d22 * w1 - d12 * w2) / det, c = (d11 * w2 - d12 * w1) / det;
			double up = t[0].plus(t[1]).plus(t[2]).dot(axis);
			if (a < -1e-9 || c < -1e-9 || a + c > 1 + 1e-9 || s < best - 1e-9 || s <= best + 1e-9 && up <= bestUp)
				continue;
			best = s;
			bestUp = up;
			hit = p;
			normal = (den < 0 ? n.times(-1.0) : n).getNormal();
		}
		return hit == null ? null : new SurfacePointContainer(hit, normal, axis, hit.plus(normal.times(offset)));
	}

	private static boolean isCut(SurfacePointContainer p, List<SurfacePointContainer> done, double radius) {
		for (SurfacePointContainer q : done)
			if (q.point.distance(p.point) <= radius)
				return true;
		return false;
	}

	/** The row without the points that lie on the straight line between their neighbours. */
	private static List<SurfacePointContainer> compactRow(List<SurfacePointContainer> row) {
		List<SurfacePointContainer> out = new ArrayList<>();
		int last = 0;
		for (int i = 0; i < row.size(); i++) {
			if (i > 0 && i < row.size() - 1) {
				Vec3 a = row.get(last).toolPoint, z = row.get(i + 1).toolPoint;
				Vec3 d = z.minus(a);
				double len = d.length();
				boolean straight = len > 0;
				for (int j = last + 1; j <= i && straight; j++)
					straight = row.get(j).toolPoint.minus(a).cross(d).length() / len < 1e-4;
				if (straight)
					continue;
			}
			last = i;
			out.add(row.get(i));
		}
		return out;
	}
}
