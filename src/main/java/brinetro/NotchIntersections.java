package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;
import brinetro.object.SquareTube;
import brinetro.object.ToolPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Notch (cope) profiles for round tubes: end rings, the saddle curve where a tube end meets another
 * tube, merging and perforating notches, and tabs with slots. Every profile is a ToolPath child of
 * the cut tube with the identity coordinate system, so its vertices are world positions.
 */
public class NotchIntersections {
	/** Points of a ring or cope before tabs; the other tube is taken as a prism with this many sides. */
	public static final int POINTS = 32;
	static final int OUTER = 0, INNER = 1, ANGLED = 2;

	private Scene scene;
	private ADSWindow window;
	private boolean blocking;

	public NotchIntersections(Scene scene, ADSWindow window) {
		this.scene = scene;
		this.window = window;
	}

	/** True: the notch calls finish before they return. False: called on the Swing thread they run later on it. */
	public void setBlocking(boolean blocking) {
		this.blocking = blocking;
	}

	// ---- geometry ----

	/** The vertices of a tube in world coordinates. */
	static Vec3[] worldVerts(ObjectInfo info) {
		Vec3 v[] = ((Curve) info.getObject()).getVertexPositions();
		for (int i = 0; i < v.length; i++)
			v[i] = info.getCoords().fromLocal().times(v[i]);
		return v;
	}

	/** Two unit vectors square to d: the first is d × z (d × x when d is along z). */
	static Vec3[] frame(Vec3 d) {
		Vec3 a = d.cross(new Vec3(0, 0, 1));
		if (a.length() < 1e-9)
			a = d.cross(new Vec3(1, 0, 0));
		a.normalize();
		return new Vec3[] {a, d.cross(a).getNormal()};
	}

	/** The tube end point of end 0 (start) or 1 (end) and the direction from the tube body out through it. */
	static Vec3[] end(Vec3 v[], int end) {
		Vec3 p = (end == 0 ? v[0] : v[v.length - 1]), q = (end == 0 ? v[1] : v[v.length - 2]);
		return new Vec3[] {new Vec3(p), p.minus(q).getNormal()};
	}

	/** Outer and inner radius of a round or square tube (half the larger side for square tubes). */
	static double[] radii(ObjectInfo info) {
		double od, wall;
		if (info.getObject() instanceof ArcObject) {
			od = ((ArcObject) info.getObject()).getTubeDiameter();
			wall = ((ArcObject) info.getObject()).getTubeWall();
		}
		else {
			SquareTube s = (SquareTube) info.getObject();
			od = Math.max(s.getTubeWidth(), s.getTubeHeight());
			wall = s.getTubeWall();
		}
		double r = od / 2.0;
		return new double[] {r, (wall > 0.0 && wall < r ? r - wall : r)};
	}

	/**
	 * The straight run of the other tube nearest to p that passes within reach of p, as {start,
	 * end}, or null. The runs end at the tangent points of the bends.
	 */
	static Vec3[] nearestSection(ObjectInfo other, Vec3 p, double reach) {
		ArcObject arc = (ArcObject) other.getObject();
		Vec3 v[] = worldVerts(other);
		Vector<Double> s = arc.getArcSegmentStraightOffsets(false, false), len = arc.getArcSegmentLength(false, false);
		Vec3 best[] = null;
		double bestDist = reach;
		for (int i = 0; i + 1 < v.length; i++) {
			Vec3 dir = v[i + 1].minus(v[i]);
			if (dir.length() < 1e-9)
				continue;
			dir.normalize();
			Vec3 a = v[i].plus(dir.times(len.elementAt(3 * i) + s.elementAt(i))), b = v[i + 1].minus(dir.times(len.elementAt(3 * i + 2) + s.elementAt(i + 1)));
			double dist = p.distance(Intersect2.closestPointToLineSegment(a, b, p));
			if (dist <= bestDist) {
				bestDist = dist;
				best = new Vec3[] {a, b};
			}
		}
		return best;
	}

	/**
	 * Where the line p0 + t·d first enters the straight run a-b of radius r, taken as a prism of
	 * POINTS sides, coming from the negative side of t; NaN when it misses or hits beyond the run.
	 */
	static double entry(Vec3 p0, Vec3 d, Vec3 a, Vec3 b, double r) {
		Vec3 axis = b.minus(a);
		double len = axis.length();
		axis.normalize();
		Vec3 f[] = frame(axis);
		Vec3 q = p0.minus(a);
		double qx = q.dot(f[0]), qy = q.dot(f[1]), ex = d.dot(f[0]), ey = d.dot(f[1]);
		double h = r * Math.cos(Math.PI / POINTS), tIn = Double.NEGATIVE_INFINITY, tOut = Double.POSITIVE_INFINITY;
		for (int k = 0; k < POINTS; k++) {
			double phi = (2 * k + 1) * Math.PI / POINTS, nx = Math.cos(phi), ny = Math.sin(phi);
			double num = h - (qx * nx + qy * ny), den = ex * nx + ey * ny;
			if (Math.abs(den) < 1e-12) {
				if (num < 0.0)
					return Double.NaN;
			}
			else if (den > 0.0)
				tOut = Math.min(tOut, num / den);
			else
				tIn = Math.max(tIn, num / den);
		}
		if (tIn > tOut || tIn == Double.NEGATIVE_INFINITY)
			return Double.NaN;
		double along = p0.plus(d.times(tIn)).minus(a).dot(axis);
		return (along < -1e-9 || along > len + 1e-9 ? Double.NaN : tIn);
	}

	/**
	 * The cope of a tube end (point e, outward direction d, radii ro and ri) on the straight run a-b
	 * of radius r: POINTS lines along the tube, around its outer (OUTER) or inner (INNER) wall, or
	 * (ANGLED) the outer wall within 45 degrees of the side facing the acute angle between the tubes
	 * and the inner wall elsewhere, each stopped where it first meets the other tube. A line that
	 * misses keeps the end plane. Null when the tubes are parallel.
	 */
	static Vec3[] cope(Vec3 e, Vec3 d, double ro, double ri, Vec3 a, Vec3 b, double r, int mode) {
		Vec3 dO = b.minus(a).getNormal();
		double c = dO.dot(d);
		if (Math.abs(c) > 0.999)
			return null;
		Vec3 acute = null;
		if (Math.abs(c) > 1e-6)
			acute = dO.minus(d.times(c)).getNormal().times(c > 0.0 ? -1.0 : 1.0);
		Vec3 f[] = frame(d), pts[] = new Vec3[POINTS];
		for (int k = 0; k < POINTS; k++) {
			double th = 2.0 * Math.PI * k / POINTS;
			Vec3 radial = f[0].times(Math.cos(th)).plus(f[1].times(Math.sin(th)));
			boolean outer = (mode == OUTER || (mode == ANGLED && acute != null && radial.dot(acute) >= Math.cos(Math.PI / 4.0) - 1e-4));
			Vec3 p0 = e.plus(radial.times(outer ? ro : ri));
			double t = entry(p0, d, a, b, r);
			pts[k] = (Double.isNaN(t) ? p0 : p0.plus(d.times(t)));
		}
		return pts;
	}

	/** A ring of n points of radius r around p, square to d. */
	static Vec3[] ring(Vec3 p, Vec3 d, double r, int n) {
		Vec3 f[] = frame(d), pts[] = new Vec3[n];
		for (int k = 0; k < n; k++) {
			double th = 2.0 * Math.PI * k / n;
			pts[k] = p.plus(f[0].times(r * Math.cos(th))).plus(f[1].times(r * Math.sin(th)));
		}
		return pts;
	}

	/** A closed outline of n points around a w × h rectangle centred on p, square to d. */
	static Vec3[] rectangle(Vec3 p, Vec3 d, double w, double h, int n) {
		Vec3 f[] = frame(d), pts[] = new Vec3[n];
		double per = 2.0 * (w + h);
		for (int k = 0; k < n; k++) {
			double s = per * k / n, x, y;
			if (s < w) { x = -w / 2 + s; y = -h / 2; }
			else if (s < w + h) { x = w / 2; y = -h / 2 + s - w; }
			else if (s < 2 * w + h) { x = w / 2 - (s - w - h); y = h / 2; }
			else { x = -w / 2; y = h / 2 - (s - 2 * w - h); }
			pts[k] = p.plus(f[0].times(x)).plus(f[1].times(y));
		}
		return pts;
	}

	// ---- scene edits ----

	/** Adds a closed ToolPath notch of world points under parent. */
	ObjectInfo addNotch(ObjectInfo parent, Vec3 pts[], String name, int type, UndoRecord undo) {
		ToolPath path = new ToolPath(pts, new float[pts.length], 0, true);
		ObjectInfo info = new ObjectInfo(path, new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy()), name);
		info.setType(type);
		if (window != null)
			window.addObjectFast(info, undo);
		else
			scene.addObject(info, null);
		parent.addChild(info, parent.getChildren().length);
		info.setParent(parent);
		return info;
	}

	void remove(ObjectInfo info, UndoRecord undo) {
		int i = scene.indexOf(info);
		if (i < 0)
			return;
		if (window != null)
			window.removeObject(i, undo);
		else {
			if (info.getParent() != null)
				info.getParent().removeChild(info);
			scene.removeObject(i);
		}
	}

	static boolean isTube(ObjectInfo info) {
		return info != null && (info.getObject() instanceof ArcObject || info.getObject() instanceof SquareTube) && ((Curve) info.getObject()).getVertexPositions().length > 1;
	}

	/** The child notch at end i whose name starts with prefix, or null. */
	static ObjectInfo child(ObjectInfo tube, String prefix) {
		ObjectInfo found = null;
		for (ObjectInfo c : tube.getChildren())
			if (c.getName().equals(prefix))
				return c;
			else if (found == null && c.getName().startsWith(prefix))
				found = c;
		return found;
	}

	/** Which end of the tube (0 or 1) a notch lies at: the end nearer the mean of its points. */
	static int endOf(ObjectInfo tube, Vec3 pts[]) {
		Vec3 v[] = worldVerts(tube), m = new Vec3();
		for (Vec3 p : pts)
			m.add(p);
		m.divideBy(pts.length);
		return (m.distance(v[0]) <= m.distance(v[v.length - 1]) ? 0 : 1);
	}

	static Vec3[] notchPoints(ObjectInfo notch) {
		Vec3 v[] = ((Curve) notch.getObject()).getVertexPositions();
		for (int i = 0; i < v.length; i++)
			v[i] = notch.getCoords().fromLocal().times(v[i]);
		return v;
	}

	private void finish(UndoRecord undo) {
		if (window == null)
			return;
		window.updateTree();
		window.updateImage();
	}

	/** Runs work now when blocking or off the Swing thread, else later on the Swing thread. */
	private void run(Runnable work) {
		if (blocking || !SwingUtilities.isEventDispatchThread())
			work.run();
		else
			SwingUtilities.invokeLater(work);
	}

	// ---- end rings ----

	public void notchEnds(Scene scene, boolean outer, ObjectInfo tube, UndoRecord undo) {
		notchEnds(scene, outer, tube, undo, true, true);
	}

	/**
	 * Adds a ring notch "Notch <end> <points>" at each end of the tube, on its outer wall (outer) or
	 * inner wall. skipCoped leaves out an end that already has a cope; replace first removes an end
	 * ring that is already there, otherwise such an end is left as it is.
	 */
	public void notchEnds(Scene scene, boolean outer, ObjectInfo tube, UndoRecord undo, boolean skipCoped, boolean replace) {
		if (!isTube(tube))
			return;
		Vec3 v[] = worldVerts(tube);
		for (int i = 0; i < 2; i++) {
			if (skipCoped && hasCope(tube, i))
				continue;
			ObjectInfo old = child(tube, "Notch " + i + " " + POINTS);
			if (old != null && old.getName().equals("Notch " + i + " " + POINTS)) {
				if (!replace)
					continue;
				remove(old, undo);
			}
			Vec3 e[] = end(v, i), pts[];
			double r[] = radii(tube);
			if (tube.getObject() instanceof SquareTube) {
				SquareTube s = (SquareTube) tube.getObject();
				double shrink = (outer ? 0.0 : 2.0 * s.getTubeWall());
				pts = rectangle(e[0], e[1], s.getTubeWidth() - shrink, s.getTubeHeight() - shrink, POINTS);
			}
			else
				pts = ring(e[0], e[1], outer ? r[0] : r[1], POINTS);
			addNotch(tube, pts, "Notch " + i + " " + POINTS, ObjectType.NOTCH_FEATURE, undo);
		}
		finish(undo);
	}

	private static boolean hasCope(ObjectInfo tube, int end) {
		for (ObjectInfo c : tube.getChildren())
			if (c.getName().startsWith("Notch " + end + " ") && c.getName().contains("Cope"))
				return true;
		return false;
	}

	/** End rings on the outer or inner wall of every selected tube, with undo. */
	public void notchEndsFronSelection(Scene scene, boolean inner) {
		UndoRecord undo = (window != null ? new UndoRecord(window, false) : null);
		for (int i : scene.getSelection())
			notchEnds(scene, !inner, scene.getObject(i), undo);
	}

	// ---- copes ----

	/** The tubes a notch can meet: visible arc tubes other than tube. */
	private Vector<ObjectInfo> others(ObjectInfo tube) {
		Vector<ObjectInfo> v = new Vector<ObjectInfo>();
		for (int i = 0; i < scene.getNumObjects(); i++) {
			ObjectInfo o = scene.getObject(i);
			if (o != tube && o.isVisible() && o.getObject() instanceof ArcObject && ((ArcObject) o.getObject()).getTubeDiameter() > 0.0 && o.getObject() != tube.getObject())
				v.add(o);
		}
		return v;
	}

	/** The copes of each end of tube inside another tube (on each such tube), as {other, end, points} triples. */
	Vector<Object[]> copes(ObjectInfo tube, Vector<ObjectInfo> others, int mode) {
		Vector<Object[]> out = new Vector<Object[]>();
		if (!(tube.getObject() instanceof ArcObject))
			return out;
		Vec3 v[] = worldVerts(tube);
		double r[] = radii(tube);
		for (int i = 0; i < 2; i++) {
			Vec3 e[] = end(v, i);
			for (ObjectInfo o : others) {
				double ro = ((ArcObject) o.getObject()).getTubeDiameter() / 2.0;
				Vec3 sec[] = nearestSection(o, e[0], ro);
				if (sec == null)
					continue;
				Vec3 pts[] = cope(e[0], e[1], r[0], r[1], sec[0], sec[1], ro, mode);
				if (pts != null)
					out.add(new Object[] {o, i, pts});
			}
		}
		return out;
	}

	private void notchSelected(int mode, boolean merge) {
		Vector<ObjectInfo> tubes = new Vector<ObjectInfo>();
		for (int i : scene.getSelection())
			if (scene.getObject(i).getObject() instanceof ArcObject)
				tubes.add(scene.getObject(i));
		run(() -> {
			UndoRecord undo = (window != null ? new UndoRecord(window, false) : null);
			for (ObjectInfo tube : tubes)
				addCopes(tube, others(tube), mode, merge, undo);
			if (window != null)
				SwingUtilities.invokeLater(() -> finish(undo));
		});
	}

	/** Adds the copes of tube; with merge, the copes at one end become one. Replaces the end ring and the earlier copes of a coped end. */
	Vector<ObjectInfo> addCopes(ObjectInfo tube, Vector<ObjectInfo> others, int mode, boolean merge, UndoRecord undo) {
		Vector<ObjectInfo> added = new Vector<ObjectInfo>();
		Vector<Object[]> c = copes(tube, others, mode);
		for (int i = 0; i < 2; i++) {
			Vector<Vec3[]> atEnd = new Vector<Vec3[]>();
			Vector<String> names = new Vector<String>();
			for (Object[] o : c)
				if ((Integer) o[1] == i) {
					atEnd.add((Vec3[]) o[2]);
					names.add(((ObjectInfo) o[0]).getName());
				}
			if (atEnd.isEmpty())
				continue;
			ObjectInfo ring = child(tube, "Notch " + i + " " + POINTS);
			if (ring != null && ring.getName().equals("Notch " + i + " " + POINTS))
				remove(ring, undo);
			for (ObjectInfo old : tube.getChildren())
				if (old.getName().startsWith("Notch " + i + " ") && old.getName().contains("Cope"))
					remove(old, undo);
			if (merge && atEnd.size() > 1) {
				Vec3 m[] = atEnd.elementAt(0);
				for (int k = 1; k < atEnd.size(); k++)
					m = mergePoints(m, atEnd.elementAt(k), end(worldVerts(tube), i)[1]);
				added.add(addNotch(tube, m, "Notch " + i + " " + m.length + " Cope", ObjectType.NOTCH_FEATURE, undo));
			}
			else
				for (int k = 0; k < atEnd.size(); k++)
					added.add(addNotch(tube, atEnd.elementAt(k), "Notch " + i + " " + POINTS + " Cope " + names.elementAt(k), ObjectType.NOTCH_FEATURE, undo));
		}
		return added;
	}

	/** Point by point, the one of a and b nearer the tube body (smaller along the outward direction d). */
	static Vec3[] mergePoints(Vec3 a[], Vec3 b[], Vec3 d) {
		Vec3 m[] = new Vec3[a.length];
		for (int k = 0; k < a.length; k++)
			m[k] = new Vec3(b[k].dot(d) < a[k].dot(d) ? b[k] : a[k]);
		return m;
	}

	/**
	 * Copes the selected tubes where their ends meet other tubes: angled (outer wall on the acute
	 * side, inner wall elsewhere), else on the inner or the outer wall.
	 */
	public void notchSelectedIntersections(Scene scene, boolean angled, boolean inner) {
		notchSelected(angled ? ANGLED : inner ? INNER : OUTER, false);
	}

	/** Angled copes of the selected tubes, the copes at one end on several tubes merged into one. */
	public void notchSelectedIntersectionsMulti(Scene scene) {
		notchSelected(ANGLED, true);
	}

	/**
	 * With tube selected: angled copes of tube where it meets the scene's tubes. With other tubes
	 * selected: a hole in each where tube meets it (the cope of tube, which lies on their wall);
	 * tube need not be in the scene.
	 */
	public void notchIntersection(ADSWindow window, ObjectInfo tube) {
		UndoRecord undo = new UndoRecord(window, false);
		for (int i : scene.getSelection()) {
			ObjectInfo sel = scene.getObject(i);
			if (sel == tube)
				addCopes(tube, others(tube), ANGLED, true, undo);
			else if (sel.getObject() instanceof ArcObject) {
				Vector<ObjectInfo> one = new Vector<ObjectInfo>();
				one.add(sel);
				for (Object[] c : copes(tube, one, OUTER))
					addNotch(sel, (Vec3[]) c[2], "Notch Hole " + tube.getName(), ObjectType.NOTCH_FEATURE, undo);
			}
		}
		finish(undo);
	}

	// ---- merge and perforate ----

	/**
	 * Merges the selected notches of one tube end into one cope (point by point the cut nearer the
	 * tube body), replacing them. Returns the merged notch, or null when fewer than two notches of
	 * equal point count under one tube are selected.
	 */
	public ObjectInfo mergeIntersectingNotches() {
		Vector<ObjectInfo> notches = new Vector<ObjectInfo>();
		for (int i : scene.getSelection()) {
			ObjectInfo o = scene.getObject(i);
			if (o.getObject() instanceof Curve && !(o.getObject() instanceof ArcObject) && isTube(o.getParent()))
				notches.add(o);
		}
		if (notches.size() < 2)
			return null;
		ObjectInfo tube = notches.elementAt(0).getParent();
		Vec3 m[] = notchPoints(notches.elementAt(0));
		int end = endOf(tube, m);
		Vec3 d = end(worldVerts(tube), end)[1];
		for (int k = 1; k < notches.size(); k++) {
			Vec3 p[] = notchPoints(notches.elementAt(k));
			if (notches.elementAt(k).getParent() != tube || p.length != m.length)
				return null;
			m = mergePoints(m, p, d);
		}
		UndoRecord undo = new UndoRecord(window, false);
		for (ObjectInfo o : notches)
			remove(o, undo);
		ObjectInfo merged = addNotch(tube, m, "Notch " + end + " " + m.length + " Cope", ObjectType.NOTCH_FEATURE, undo);
		finish(undo);
		return merged;
	}

	/**
	 * Perforates the selected notch: replaces it by dashes separated by short uncut bridges that hold
	 * the part in place until it is broken out. Returns the dashes.
	 */
	public Vector<ObjectInfo> perforateNotch(int dashes) {
		Vector<ObjectInfo> out = new Vector<ObjectInfo>();
		UndoRecord undo = new UndoRecord(window, false);
		for (ObjectInfo o : window.getSelectedObjects()) {
			if (!(o.getObject() instanceof Curve) || o.getObject() instanceof ArcObject || !isTube(o.getParent()))
				continue;
			Vec3 p[] = notchPoints(o);
			double len = 0.0;
			for (int k = 0; k < p.length; k++)
				len += p[k].distance(p[(k + 1) % p.length]);
			double step = len / dashes, bridge = step * 0.2;
			ObjectInfo tube = o.getParent();
			String name = o.getName();
			int type = o.getType();
			remove(o, undo);
			for (int j = 0; j < dashes; j++) {
				Vector<Vec3> dash = new Vector<Vec3>();
				double from = j * step, to = from + step - bridge, s = 0.0;
				for (int k = 0; k < p.length; k++) {
					Vec3 a = p[k], b = p[(k + 1) % p.length];
					double l = a.distance(b);
					if (l > 0.0 && s + l > from && s < to) {
						dash.add(a.plus(b.minus(a).times(Math.max(0.0, from - s) / l)));
						if (s + l >= to)
							dash.add(a.plus(b.minus(a).times((to - s) / l)));
					}
					s += l;
				}
				if (dash.size() > 1) {
					ToolPath tp = new ToolPath(dash.toArray(new Vec3[0]), new float[dash.size()], 0, false);
					ObjectInfo info = new ObjectInfo(tp, new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy()), name + " Perforation " + j);
					info.setType(type);
					window.addObjectFast(info, undo);
					tube.addChild(info, tube.getChildren().length);
					info.setParent(tube);
					out.add(info);
				}
			}
		}
		finish(undo);
		return out;
	}

	// ---- tabs ----

	/** The tab width from <settings>/ads_tab_slot.properties (ads_tab_slot_width), or 0 when unset. */
	public static double getTabWidth() {
		Properties p = new Properties();
		File f = new File(Settings.getSettingsPath() + File.separator + "ads_tab_slot.properties");
		if (f.isFile())
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
				return Double.parseDouble(p.getProperty("ads_tab_slot_width", "0").trim());
			}
			catch (Exception e) {
			}
		return 0.0;
	}

	/**
	 * Adds tabs to the selected cope notches and a slot for each in the tube the tab reaches into.
	 * index ≥ 0 puts one tab at that vertex; −1 puts one at each of the two points of the cope in
	 * the plane of both tube axes. A tab is the vertex and a point each side of it (half the tab
	 * width away, or half way to the next vertex when no width is set), moved along the tube into
	 * the other tube by a sixth of that tube's diameter. The path is made to start just before its
	 * first tab.
	 * Returns the slots, those of one notch in order along the other tube.
	 */
	public Vector<ObjectInfo> addTabsToNotchImproved(Scene scene, int index) {
		Vector<ObjectInfo> slots = new Vector<ObjectInfo>();
		UndoRecord undo = (window != null ? new UndoRecord(window, false) : null);
		if (undo != null)
			window.setUndoRecord(undo);
		TabSlots tabSlots = new TabSlots(window);
		double width = getTabWidth();
		for (int si : scene.getSelection()) {
			ObjectInfo notch = scene.getObject(si);
			ObjectInfo tube = notch.getParent();
			if (!(notch.getObject() instanceof Curve) || notch.getObject() instanceof ArcObject || tube == null || !(tube.getObject() instanceof ArcObject))
				continue;
			Vec3 p[] = notchPoints(notch);
			int end = endOf(tube, p);
			Vec3 d = end(worldVerts(tube), end)[1], centre = new Vec3();
			for (Vec3 q : p)
				centre.add(q);
			centre.divideBy(p.length);
			ObjectInfo other = null;
			Vec3 sec[] = null;
			double best = Double.MAX_VALUE;
			for (ObjectInfo o : others(tube)) {
				Vec3 s[] = nearestSection(o, centre, Double.MAX_VALUE);
				double dist = (s == null ? best : Math.abs(centre.distance(Intersect2.closestPoint(s[0], s[1], centre)) - ((ArcObject) o.getObject()).getTubeDiameter() / 2.0));
				if (dist < best) {
					best = dist;
					other = o;
					sec = s;
				}
			}
			if (other == null)
				continue;
			Vec3 dO = sec[1].minus(sec[0]).getNormal();
			Vec3 shift = d.times(((ArcObject) other.getObject()).getTubeDiameter() / 6.0);
			Vector<Integer> at = new Vector<Integer>();
			if (index >= 0 && index < p.length)
				at.add(index);
			else {
				Vec3 side = dO.minus(d.times(dO.dot(d)));
				if (side.length() < 1e-9)
					continue;
				side.normalize();
				int lo = 0, hi = 0;
				for (int k = 0; k < p.length; k++) {
					Vec3 rk = p[k].minus(centre);
					rk.subtract(d.times(rk.dot(d)));
					if (rk.dot(side) > p[hi].minus(centre).minus(d.times(p[hi].minus(centre).dot(d))).dot(side))
						hi = k;
					if (rk.dot(side) < p[lo].minus(centre).minus(d.times(p[lo].minus(centre).dot(d))).dot(side))
						lo = k;
				}
				at.add(Math.min(lo, hi));
				if (lo != hi)
					at.add(Math.max(lo, hi));
			}
			// start the path at the point before the first tab, so that no tab wraps round its ends
			int first = (at.elementAt(0) + p.length - 1) % p.length;
			Vec3 rot[] = new Vec3[p.length];
			for (int k = 0; k < p.length; k++)
				rot[k] = p[(k + first) % p.length];
			p = rot;
			for (int k = 0; k < at.size(); k++)
				at.set(k, (at.elementAt(k) - first + p.length) % p.length);
			Vector<Vec3> pts = new Vector<Vec3>();
			Vector<Integer> dist = new Vector<Integer>();
			for (int k = 0; k < p.length; k++) {
				if (!at.contains(k)) {
					pts.add(p[k]);
					dist.add(at.contains((k + 1) % p.length) || at.contains((k + p.length - 1) % p.length) ? 1 : 2);
					continue;
				}
				Vec3 prev = p[(k + p.length - 1) % p.length], next = p[(k + 1) % p.length];
				pts.add(toward(p[k], prev, width).plus(shift));
				pts.add(p[k].plus(shift));
				pts.add(toward(p[k], next, width).plus(shift));
				dist.add(0);
				dist.add(0);
				dist.add(0);
			}
			Vec3 v[] = pts.toArray(new Vec3[0]);
			Curve c = (Curve) notch.getObject();
			if (undo != null)
				undo.addCommand(UndoRecord.COPY_OBJECT, new Object[] {c, c.duplicate()});
			Vec3 local[] = new Vec3[v.length];
			for (int k = 0; k < v.length; k++)
				local[k] = notch.getCoords().toLocal().times(v[k]);
			c.setVertexPositions(local);
			scene.objectModified(c);
			// one slot per tab: its three points selected, their neighbours marked 1; in order along the other tube
			Vector<ObjectInfo> made = new Vector<ObjectInfo>();
			for (int k = 0; k < dist.size(); k++) {
				if (dist.elementAt(k) != 0 || (k > 0 && dist.elementAt(k - 1) == 0))
					continue;
				int sel[] = new int[local.length];
				java.util.Arrays.fill(sel, 2);
				for (int j = k; j < k + 3; j++)
					sel[j] = 0;
				sel[(k + local.length - 1) % local.length] = 1;
				sel[(k + 3) % local.length] = 1;
				ObjectInfo slot = tabSlots.generateSlotImproved(notch, local, sel, undo);
				if (slot != null)
					made.add(slot);
			}
			made.sort((s1, s2) -> Double.compare(notchPoints(s1)[0].dot(dO), notchPoints(s2)[0].dot(dO)));
			slots.addAll(made);
		}
		finish(undo);
		return slots;
	}

	/** The point w/2 from p toward q, or half way when w is 0 (at most 90% of the way). */
	static Vec3 toward(Vec3 p, Vec3 q, double w) {
		double l = p.distance(q), f = (w > 0.0 && l > 0.0 ? Math.min(0.9, w / 2.0 / l) : 0.5);
		return p.plus(q.minus(p).times(f));
	}

	// ---- bend markers ----

	/**
	 * Marks where each bend of the selected arc tubes starts (the tangent point before the bend): on
	 * the outside of the bend, and with dual also on the inside. A pierce mark is a small closed
	 * circle cut through the wall (tool 0); an engrave mark is a short line round the tube (tool 1).
	 * Markers already there ("Bend Marker …") are replaced.
	 */
	public void addBendMarkers(ObjectInfo tube, boolean dual, boolean engrave, UndoRecord undo) {
		if (!(tube.getObject() instanceof ArcObject))
			return;
		for (ObjectInfo c : tube.getChildren())
			if (c.getName().startsWith("Bend Marker "))
				remove(c, undo);
		ArcObject arc = (ArcObject) tube.getObject();
		Vec3 p[] = worldVerts(tube);
		Vector<Double> s = arc.getArcSegmentStraightOffsets(false, false), len = arc.getArcSegmentLength(false, false);
		double ro = arc.getTubeDiameter() / 2.0, size = arc.getTubeDiameter() / 20.0;
		for (int i = 1; i + 1 < p.length; i++) {
			Vec3 d1 = p[i].minus(p[i - 1]).getNormal(), axis = d1.cross(p[i + 1].minus(p[i]));
			if (axis.length() < 1e-12)
				continue;
			axis.normalize();
			Vec3 t = p[i].minus(d1.times(len.elementAt(3 * i - 1) + s.elementAt(i))), inward = axis.cross(d1);
			for (int side = 0; side < (dual ? 2 : 1); side++) {
				Vec3 out = inward.times(side == 0 ? -1.0 : 1.0), pts[];
				if (engrave) {
					pts = new Vec3[5];
					double half = 2.0 * size / ro;
					for (int k = 0; k < 5; k++) {
						double a = -half + half * k / 2.0;
						pts[k] = t.plus(out.times(ro * Math.cos(a))).plus(axis.times(ro * Math.sin(a)));
					}
				}
				else {
					pts = new Vec3[8];
					for (int k = 0; k < 8; k++) {
						double a = 2.0 * Math.PI * k / 8;
						pts[k] = t.plus(out.times(ro)).plus(d1.times(size * Math.cos(a))).plus(axis.times(size * Math.sin(a)));
					}
				}
				ToolPath tp = new ToolPath(pts, new float[pts.length], 0, !engrave);
				tp.setMachineToolSelection(engrave ? 1 : 0);
				ObjectInfo info = new ObjectInfo(tp, new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy()), "Bend Marker " + i + (side == 0 ? " Outside" : " Inside"));
				info.setType(ObjectType.NOTCH_FEATURE);
				if (window != null)
					window.addObjectFast(info, undo);
				else
					scene.addObject(info, null);
				tube.addChild(info, tube.getChildren().length);
				info.setParent(tube);
			}
		}
		finish(undo);
	}
}
