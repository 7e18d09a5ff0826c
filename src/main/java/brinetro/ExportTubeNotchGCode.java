package brinetro;

import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Attachment;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;
import brinetro.object.TextToolPath;
import brinetro.object.ToolPath;
import brinetro.ui.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Tube notcher G-code: the notch curves under each arc tube, unrolled onto the tube surface (X =
 * distance along the centre line with the bender-compensated bend lengths, Y = distance around the
 * tube), one file per tube in <scene dir>/<scene name>/tubenotches/parts.
 */
public class ExportTubeNotchGCode {

	/** A notch curve unrolled onto its tube: x along the centre line, y around the surface, z 0. */
	public static class UnrolledNotch {
		public ObjectInfo notch;
		public Vector<Vec3> points = new Vector<Vec3>();
		int tool;
		boolean closed;
		double speed;
		/** Indices in points where a new closed loop starts (pie cuts hold two loops). */
		Vector<Integer> loops = new Vector<Integer>();

		double meanX() {
			double x = 0.0;
			for (Vec3 p : points)
				x += p.x;
			return (points.size() == 0 ? 0.0 : x / points.size());
		}
	}

	private final ADSWindow window;

	public ExportTubeNotchGCode(ADSWindow window) {
		this.window = window;
	}

	/**
	 * Writes one G-code file per visible arc tube (only the tube with object id tubeId unless it is
	 * -1). unrollWidth is the length one turn around the tube unrolls to (π·OD of the tube when it
	 * is 0 or less). Returns each tube's unrolled notches in cutting order (increasing mean x).
	 * Without headless, errors and the result are shown in dialogs.
	 */
	public HashMap<ObjectInfo, Vector<UnrolledNotch>> exportArcTubeGCode(double unrollWidth, boolean headless, int tubeId, ProgressDialog progress) {
		HashMap<ObjectInfo, Vector<UnrolledNotch>> result = new HashMap<ObjectInfo, Vector<UnrolledNotch>>();
		Scene scene = window.getScene();
		File dir = partsFolder(window, "tubenotches", headless);
		if (dir == null)
			return result;
		Vector<ObjectInfo> tubes = tubes(scene, tubeId);
		try {
			for (int i = 0; i < tubes.size(); i++) {
				ObjectInfo info = tubes.elementAt(i);
				ArcObject arc = (ArcObject) info.getObject();
				double width = (unrollWidth > 0.0 ? unrollWidth : Math.PI * arc.getTubeDiameter());
				TubePath path = new TubePath(info, arc);
				Vector<UnrolledNotch> notches = unrollNotches(info, path, width, scene.getKerfSize());
				result.put(info, notches);
				writeGCode(new File(dir, info.getName() + ".gcode"), scene, info, arc, path, width, notches);
				if (progress != null)
					progress.setProgress(100.0 * (i + 1) / tubes.size());
			}
		}
		catch (IOException e) {
			if (!headless)
				JOptionPane.showMessageDialog(window.getComponent(), "Could not write the G-code: " + e.getMessage(), "Export Tube Notch G-code", JOptionPane.ERROR_MESSAGE);
			else
				e.printStackTrace();
			return result;
		}
		if (!headless)
			JOptionPane.showMessageDialog(window.getComponent(), "Wrote " + tubes.size() + " tube file(s) to\n" + dir.getAbsolutePath(), "Export Tube Notch G-code", JOptionPane.INFORMATION_MESSAGE);
		return result;
	}

	/**
	 * <scene dir>/<scene name without .ads>/<kind>/parts, created if missing; null (after a message
	 * unless headless) when the scene has not been saved yet.
	 */
	static File partsFolder(ADSWindow window, String kind, boolean headless) {
		File base = exportFolder(window.getScene());
		if (base == null) {
			if (!headless)
				JOptionPane.showMessageDialog(window.getComponent(), "Save the scene before exporting.", "Export", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		File dir = new File(base, kind + File.separator + "parts");
		dir.mkdirs();
		return dir;
	}

	/** <scene dir>/<scene name without .ads>, or null when the scene has no file yet. */
	static File exportFolder(Scene scene) {
		String name = scene.getName(), dir = scene.getDirectory();
		if (name == null || dir == null)
			return null;
		if (name.toLowerCase().endsWith(".ads"))
			name = name.substring(0, name.length() - 4);
		return new File(dir, name);
	}

	/** The visible arc tubes of the scene in scene order (only the one with id tubeId unless it is -1). */
	static Vector<ObjectInfo> tubes(Scene scene, int tubeId) {
		Vector<ObjectInfo> v = new Vector<ObjectInfo>();
		for (ObjectInfo info : scene.getObjects())
			if (info.getObject() instanceof ArcObject && info.isVisible() && !info.isHiddenByParent() && (tubeId == -1 || info.getId() == tubeId))
				v.add(info);
		return v;
	}

	/**
	 * The visible curve children of the tube (notches, markers, slots, text strokes) unrolled, sorted
	 * by mean x. Tool 0 paths are moved kerf/2 along the tube toward its nearer end, as the view
	 * draws them. x is measured from the start of the stock: the tube's first end, or the earliest
	 * cut when a notch reaches back past that end.
	 */
	static Vector<UnrolledNotch> unrollNotches(ObjectInfo tube, TubePath path, double width, double kerf) {
		Vector<UnrolledNotch> out = new Vector<UnrolledNotch>();
		for (ObjectInfo child : tube.getChildren()) {
			if (!(child.getObject() instanceof Curve) || child.getObject() instanceof ArcObject || child.getObject() instanceof Attachment || !child.isVisible())
				continue;
			Curve c = (Curve) child.getObject();
			Vector<Curve> strokes = new Vector<Curve>();
			if (c instanceof TextToolPath)
				strokes.addAll(((TextToolPath) c).createExportStrokeToolPaths(child));
			else
				strokes.add(c);
			for (Curve s : strokes) {
				UnrolledNotch n = new UnrolledNotch();
				n.notch = child;
				n.tool = (s instanceof ToolPath ? ((ToolPath) s).getMachineToolSelection() : 0);
				n.speed = (s instanceof ToolPath ? ((ToolPath) s).getMachineSpeed() : 0.0);
				n.closed = s.isClosed();
				Vec3 v[] = s.getVertexPositions();
				for (int i = 0; i < v.length; i++)
					v[i] = child.getCoords().fromLocal().times(v[i]);
				// A pie cut holds its two faces as two loops of equal size.
				int loops = (child.getType() == ObjectType.NOTCH_FEATURE_PIE_CUT && v.length % 2 == 0 ? 2 : 1);
				for (int l = 0; l < loops; l++) {
					n.loops.add(n.points.size());
					double prev = Double.NaN;
					for (int i = l * v.length / loops; i < (l + 1) * v.length / loops; i++) {
						double p[] = path.unroll(v[i]);
						if (!Double.isNaN(prev))
							p[1] += 2.0 * Math.PI * Math.rint((prev - p[1]) / (2.0 * Math.PI));
						prev = p[1];
						n.points.add(new Vec3(p[0], p[1] * width / (2.0 * Math.PI), 0.0));
					}
				}
				if (loops == 2)
					n.closed = true;
				if (n.tool == 0 && kerf > 0.0 && n.points.size() > 0) {
					double shift = (n.meanX() < path.total / 2.0 ? -kerf / 2.0 : kerf / 2.0);
					for (Vec3 p : n.points)
						p.x += shift;
				}
				if (n.points.size() > 0)
					out.add(n);
			}
		}
		double min = 0.0;
		for (UnrolledNotch n : out)
			for (Vec3 p : n.points)
				min = Math.min(min, p.x);
		path.before = -min;
		for (UnrolledNotch n : out)
			for (Vec3 p : n.points)
				p.x -= min;
		out.sort((a, b) -> Double.compare(a.meanX(), b.meanX()));
		return out;
	}

	/** The length of tube stock: the compensated centre line, or further if a notch reaches past its end. */
	static double totalLength(TubePath path, Vector<UnrolledNotch> notches) {
		double max = path.total + path.before;
		for (UnrolledNotch n : notches)
			for (Vec3 p : n.points)
				max = Math.max(max, p.x);
		return max;
	}

	static String num(double d) {
		return String.format(Locale.US, "%.4f", d);
	}

	private void writeGCode(File f, Scene scene, ObjectInfo info, ArcObject arc, TubePath path, double width, Vector<UnrolledNotch> notches) throws IOException {
		try (PrintWriter out = new PrintWriter(f, "UTF-8")) {
			out.println("; File Name: " + scene.getName());
			out.println("; Part: " + info.getName());
			out.println("; Total Length: " + num(totalLength(path, notches)));
			out.println("; Tube Diameter: " + num(arc.getTubeDiameter()));
			out.println("; Tube Wall: " + num(arc.getTubeWall()));
			out.println("; Unrolled Width: " + num(width));
			out.println("; Kerf: " + num(scene.getKerfSize()));
			if (info.getType() == ObjectType.PIE_CUT_TUBE)
				out.println("; Pie Cut Export Model: neutral-axis-v2");
			out.println("; X = distance along the tube, Y = distance around the tube");
			out.println("G90");
			for (UnrolledNotch n : notches) {
				out.println("; Notch: " + n.notch.getName() + " (T" + (n.tool + 1) + " " + MachineSettingsDialog.getToolDisplayLabel(MachineSettingsDialog.CATEGORY_TUBE_NOTCHER, n.tool) + ")");
				out.println("T" + (n.tool + 1));
				for (int l = 0; l < n.loops.size(); l++) {
					int start = n.loops.elementAt(l), end = (l + 1 < n.loops.size() ? n.loops.elementAt(l + 1) : n.points.size());
					Vec3 first = n.points.elementAt(start);
					out.println("G0 X" + num(first.x) + " Y" + num(first.y));
					out.println("M3");
					for (int i = start + 1; i < end; i++) {
						Vec3 p = n.points.elementAt(i);
						out.println("G1 X" + num(p.x) + " Y" + num(p.y) + (i == start + 1 && n.speed > 0.0 ? " F" + num(n.speed) : ""));
					}
					if (n.closed && end - start > 2) {
						// Back to the start, one turn on if the loop went round the tube.
						Vec3 last = n.points.elementAt(end - 1);
						double turn = width * Math.rint((last.y - first.y) / width);
						out.println("G1 X" + num(first.x) + " Y" + num(first.y + turn));
					}
					out.println("M5");
				}
			}
			out.println("M30");
			if (out.checkError())
				throw new IOException("Error writing " + f.getName());
		}
	}

	/**
	 * A tube's centre line in world coordinates as straight runs and bend arcs, with a normal carried
	 * along it without twist (starting toward the inside of the first bend) to measure angles around
	 * the tube. Lengths along it use the compensated bend radius, positions the drawn one.
	 */
	static class TubePath {
		final Vector<Vec3[]> ends = new Vector<Vec3[]>(); // per piece: start, end (straight) or start, end, centre (arc)
		final Vector<double[]> len = new Vector<double[]>(); // per piece: station at start, compensated length, turn
		final Vector<Vec3> normal = new Vector<Vec3>(), axis = new Vector<Vec3>();
		double total;
		/** Stock before the first end, when a notch reaches back past it (set by unrollNotches). */
		double before;

		TubePath(ObjectInfo info, ArcObject arc) {
			Vec3 p[] = arc.getVertexPositions();
			for (int i = 0; i < p.length; i++)
				p[i] = info.getCoords().fromLocal().times(p[i]);
			double r = arc.getBendRadius(), rc = arc.getBendRadius(true, false);
			int n = p.length;
			double t[] = new double[n], s[] = new double[n], sc[] = new double[n];
			for (int i = 1; i < n - 1; i++) {
				Vec3 a = p[i - 1].minus(p[i]), c = p[i + 1].minus(p[i]);
				if (a.length() > 0.0 && c.length() > 0.0)
					t[i] = Math.PI - Math.acos(Math.max(-1.0, Math.min(1.0, a.getNormal().dot(c.getNormal()))));
				s[i] = (r > 0.0 ? r * Math.tan(t[i] / 2.0) : 0.0);
				sc[i] = (rc > 0.0 ? rc * Math.tan(t[i] / 2.0) : 0.0);
			}
			Vec3 nrm = null;
			for (int i = 0; i < n - 1; i++) {
				Vec3 d = p[i + 1].minus(p[i]).getNormal();
				add(new Vec3[] {p[i].plus(d.times(s[i])), p[i + 1].minus(d.times(s[i + 1]))}, p[i].distance(p[i + 1]) - sc[i] - sc[i + 1], 0.0, null);
				if (i + 1 < n - 1 && t[i + 1] > 1e-6 && r > 0.0) {
					Vec3 d2 = p[i + 2].minus(p[i + 1]).getNormal(), t1 = p[i + 1].minus(d.times(s[i + 1])), t2 = p[i + 1].plus(d2.times(s[i + 1]));
					Vec3 centre = p[i + 1].plus(t1.plus(t2).times(0.5).minus(p[i + 1]).getNormal().times(Math.sqrt(r * r + s[i + 1] * s[i + 1])));
					add(new Vec3[] {t1, t2, centre}, rc * t[i + 1], t[i + 1], d.cross(d2).getNormal());
					if (nrm == null)
						nrm = centre.minus(t1).getNormal();
				}
			}
			if (nrm == null && n > 1) {
				Vec3 d = p[1].minus(p[0]).getNormal(), ref = (Math.abs(d.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1));
				nrm = ref.minus(d.times(ref.dot(d))).getNormal();
			}
			for (int k = 0; k < ends.size(); k++) {
				normal.add(nrm);
				if (axis.elementAt(k) != null)
					nrm = rotate(nrm, axis.elementAt(k), len.elementAt(k)[2]);
			}
		}

		private void add(Vec3 e[], double length, double turn, Vec3 ax) {
			ends.add(e);
			len.add(new double[] {total, length, turn});
			axis.add(ax);
			total += length;
		}

		static Vec3 rotate(Vec3 v, Vec3 a, double angle) {
			return v.times(Math.cos(angle)).plus(a.cross(v).times(Math.sin(angle))).plus(a.times(a.dot(v) * (1.0 - Math.cos(angle))));
		}

		/** {station along the tube, angle around it in radians} of a world point on or near the tube. */
		double[] unroll(Vec3 q) {
			double best = Double.MAX_VALUE, station = 0.0, angle = 0.0;
			for (int k = 0; k < ends.size(); k++) {
				Vec3 e[] = ends.elementAt(k), ax = axis.elementAt(k), onLine, tangent, nrm;
				double l[] = len.elementAt(k), f;
				if (ax == null) {
					Vec3 d = e[1].minus(e[0]);
					double dl = d.length();
					tangent = (dl > 0.0 ? d.times(1.0 / dl) : new Vec3(1, 0, 0));
					f = (dl > 0.0 ? q.minus(e[0]).dot(tangent) / dl : 0.0);
					if (k > 0)
						f = Math.max(f, 0.0);
					if (k < ends.size() - 1)
						f = Math.min(f, 1.0);
					onLine = e[0].plus(d.times(f));
					nrm = normal.elementAt(k);
				}
				else {
					Vec3 v1 = e[0].minus(e[2]), w = q.minus(e[2]);
					w = w.minus(ax.times(ax.dot(w)));
					double phi = Math.max(0.0, Math.min(l[2], Math.atan2(v1.cross(w).dot(ax), v1.dot(w))));
					f = phi / l[2];
					onLine = e[2].plus(rotate(v1, ax, phi));
					tangent = ax.cross(onLine.minus(e[2])).getNormal();
					nrm = rotate(normal.elementAt(k), ax, phi);
				}
				double dist = q.distance(onLine);
				if (dist < best - 1e-9) {
					best = dist;
					station = l[0] + f * l[1];
					Vec3 radial = q.minus(onLine);
					angle = Math.atan2(radial.dot(tangent.cross(nrm)), radial.dot(nrm));
				}
			}
			return new double[] {station, angle};
		}
	}
}
