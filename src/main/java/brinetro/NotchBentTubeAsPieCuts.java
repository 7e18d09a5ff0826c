package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;
import brinetro.object.ToolPath;

import java.util.Vector;

/**
 * Makes a bent round tube from a straight one with pie cuts: each bend is split into N equal
 * wedges (N by the bend angle), and each wedge is cut out as two rings of the tube at the planes
 * through the bend axis that bound it. The tube is marked PIE_CUT_TUBE.
 */
public class NotchBentTubeAsPieCuts {
	/** Points of each of the two rings of a wedge. */
	public static final int RING_POINTS = 34;

	public NotchBentTubeAsPieCuts() {
	}

	/** Number of wedges for a bend of the given deflection in degrees. */
	public static int getCutCount(double degrees) {
		degrees -= 1e-6; // a bend on a bucket limit (18, 54, 72) measures a hair over it
		return (degrees <= 18.0 ? 2 : degrees <= 38.0 ? 4 : degrees <= 54.0 ? 6 : degrees <= 72.0 ? 8 : 10);
	}

	/**
	 * Replaces the pie cuts of the tube by new ones: per bend b (from 1) N ToolPaths, "Start Pie Cut
	 * b_i" for the first half and "End Pie Cut b_i" for the rest, of type NOTCH_FEATURE_PIE_CUT.
	 */
	public void addCuts(ADSWindow window, ObjectInfo tube, UndoRecord undo) {
		if (!(tube.getObject() instanceof ArcObject))
			return;
		ArcObject arc = (ArcObject) tube.getObject();
		Scene scene = window.getScene();
		for (ObjectInfo c : tube.getChildren())
			if (c.getType() == ObjectType.NOTCH_FEATURE_PIE_CUT && scene.indexOf(c) >= 0)
				window.removeObject(scene.indexOf(c), undo);
		Vec3 p[] = NotchIntersections.worldVerts(tube);
		double r = arc.getBendRadius(), ro = arc.getTubeDiameter() / 2.0;
		for (int i = 1; i + 1 < p.length; i++) {
			Vec3 d1 = p[i].minus(p[i - 1]), d2 = p[i + 1].minus(p[i]);
			if (d1.length() < 1e-9 || d2.length() < 1e-9)
				continue;
			d1.normalize();
			d2.normalize();
			double turn = Math.acos(Math.max(-1.0, Math.min(1.0, d1.dot(d2))));
			Vec3 axis = d1.cross(d2);
			if (turn < 1e-6 || axis.length() < 1e-12)
				continue;
			axis.normalize();
			double s = r * Math.tan(turn / 2.0);
			Vec3 t1 = p[i].minus(d1.times(s)), inward = axis.cross(d1), centre = t1.plus(inward.times(r));
			int n = getCutCount(Math.toDegrees(turn));
			for (int j = 0; j < n; j++) {
				double a0 = turn * j / n, a1 = turn * (j + 1) / n;
				Vec3 pts[] = new Vec3[2 * RING_POINTS];
				System.arraycopy(ring(centre, t1, d1, axis, a0, ro), 0, pts, 0, RING_POINTS);
				System.arraycopy(ring(centre, t1, d1, axis, a1, ro), 0, pts, RING_POINTS, RING_POINTS);
				ToolPath tp = new ToolPath(pts, new float[pts.length], 0, false);
				ObjectInfo info = new ObjectInfo(tp, new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy()), (j < n / 2 ? "Start" : "End") + " Pie Cut " + i + "_" + j);
				info.setType(ObjectType.NOTCH_FEATURE_PIE_CUT);
				window.addObjectFast(info, undo);
				tube.addChild(info, tube.getChildren().length);
				info.setParent(tube);
			}
		}
		tube.setType(ObjectType.PIE_CUT_TUBE);
		window.updateTree();
		window.updateImage();
	}

	/** The tube's ring at angle a along a bend arc starting at t1 with direction d, turning about axis through centre. */
	static Vec3[] ring(Vec3 centre, Vec3 t1, Vec3 d, Vec3 axis, double a, double radius) {
		Vec3 c = centre.plus(rotate(t1.minus(centre), axis, a)), dir = rotate(d, axis, a);
		Vec3 u = axis, v = dir.cross(u).getNormal(), pts[] = new Vec3[RING_POINTS];
		for (int k = 0; k < RING_POINTS; k++) {
			double th = 2.0 * Math.PI * k / RING_POINTS;
			pts[k] = c.plus(u.times(radius * Math.cos(th))).plus(v.times(radius * Math.sin(th)));
		}
		return pts;
	}

	/** v turned by angle a about the unit axis (right hand). */
	static Vec3 rotate(Vec3 v, Vec3 axis, double a) {
		return v.times(Math.cos(a)).plus(axis.cross(v).times(Math.sin(a))).plus(axis.times(axis.dot(v) * (1.0 - Math.cos(a))));
	}

	/** Pie cuts on every selected bent arc tube, with undo. */
	public void addCutsToSelection(ADSWindow window) {
		UndoRecord undo = new UndoRecord(window, false);
		for (ObjectInfo info : new Vector<ObjectInfo>(window.getSelectedObjects()))
			if (info.getObject() instanceof ArcObject && ((ArcObject) info.getObject()).getVertexPositions().length > 2)
				addCuts(window, info, undo);
	}
}
