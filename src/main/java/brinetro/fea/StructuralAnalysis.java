package brinetro.fea;

import brinetro.ADSWindow;
import brinetro.ApplicationPreferences;
import brinetro.BrineTro;
import brinetro.Scene;
import brinetro.math.BoundingBox;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.CrashBoxImpactor;
import brinetro.object.CrashCylinderImpactor;
import brinetro.object.CrashTestObject;
import brinetro.object.Mesh;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;

import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Impact analysis of a crash scene. This is a plain stand-in for an explicit impact solver: the
 * structure is not meshed into elements. Each moving impactor (CrashBoxImpactor,
 * CrashCylinderImpactor) is followed along its direction to the first vertex of the target mesh it
 * sweeps over; the structure there acts as a steel cantilever spring (k = 3EI/L^3) held at the mesh
 * vertex nearest the CrashTestObject, with L the distance between the two and I from the tube
 * section (arc tubes) or from the two smallest bounding sizes (other meshes). The impactor mass
 * and spring are stepped explicitly through the crash test's stages over its duration, and the
 * peak force, deflection and bending stress (F L c / I) are reported against the default material
 * strength of the preferences.
 */
public class StructuralAnalysis {

	private static final double STEEL_E_MPA = 200000.0;
	private static final double PSI_TO_MPA = 0.00689476;

	private final ADSWindow window;

	public StructuralAnalysis(ADSWindow window) {
		this.window = window;
	}

	/**
	 * Runs every enabled impactor against preferredMeshObj (or, when null, the first visible arc tube
	 * or mesh of the scene) through the crash test's stages. Returns true when at least one impactor
	 * hits, after showing the report; false with a message otherwise.
	 */
	public boolean runCombinedImpactStages(ObjectInfo preferredMeshObj) {
		Scene scene = window.getScene();
		double scale = scene.getScale() > 0 ? scene.getScale() : 1.0;
		CrashTestObject test = null;
		ObjectInfo testInfo = null, target = preferredMeshObj;
		Vector<ObjectInfo> impactors = new Vector<>();
		for (ObjectInfo info : scene.getObjects()) {
			Object3D obj = info.getObject();
			if (obj instanceof CrashTestObject && ((CrashTestObject) obj).isEnabled() && test == null) {
				test = (CrashTestObject) obj;
				testInfo = info;
			}
			else if ((obj instanceof CrashBoxImpactor && ((CrashBoxImpactor) obj).isEnabled() && !((CrashBoxImpactor) obj).isFixed())
					|| (obj instanceof CrashCylinderImpactor && ((CrashCylinderImpactor) obj).isEnabled() && !((CrashCylinderImpactor) obj).isFixed()))
				impactors.add(info);
			else if (target == null && info.isVisible() && obj instanceof Mesh && info.getType() != 500)
				target = info;
		}
		if (test == null || impactors.isEmpty() || target == null || !(target.getObject() instanceof Mesh)) {
			message("The scene needs an enabled crash test object, a moving impactor and a mesh or tube to hit.", JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// World vertices of the target, in mm.
		Vector<Vec3> verts = new Vector<>();
		if (target.getObject() instanceof ArcObject) {
			// The centre line, with points at most one tube diameter apart.
			ArcObject arc = (ArcObject) target.getObject();
			Vector<Vec3> line = arc.getCenterlinePoints(target);
			double step = Math.max(arc.getTubeDiameter(), 1e-3);
			for (int i = 0; i < line.size(); i++) {
				verts.add(line.get(i));
				int n = (i + 1 < line.size() ? (int) Math.ceil(line.get(i).distance(line.get(i + 1)) / step) : 0);
				for (int j = 1; j < n; j++)
					verts.add(line.get(i).plus(line.get(i + 1).minus(line.get(i)).times(j / (double) n)));
			}
		}
		else {
			Mat4 m = target.getCoords().fromLocal();
			for (Vec3 v : ((Mesh) target.getObject()).getVertexPositions())
				verts.add(m.times(v));
		}
		for (Vec3 v : verts)
			v.scale(scale);
		Vec3 support = nearest(verts, testInfo.getCoords().getOrigin().times(scale));

		// Section: second moment I (mm^4) and outer fibre distance c (mm).
		double inertia, fibre;
		if (target.getObject() instanceof ArcObject) {
			ArcObject arc = (ArcObject) target.getObject();
			double od = arc.getTubeDiameter() * scale, id = Math.max(0.0, od - 2.0 * arc.getTubeWall() * scale);
			inertia = Math.PI / 64.0 * (Math.pow(od, 4) - Math.pow(id, 4));
			fibre = od / 2.0;
		}
		else {
			Vec3 s = target.getObject().getBounds().getSize();
			double[] d = {s.x * scale, s.y * scale, s.z * scale};
			java.util.Arrays.sort(d);
			double b = Math.max(d[0], 1e-3), h = Math.max(d[1], 1e-3);
			inertia = b * h * h * h / 12.0;
			fibre = h / 2.0;
		}

		int stages = Math.max(1, test.getStageCount());
		double stageDt = test.getDurationSeconds() / stages;
		double[] stageForce = new double[stages];
		StringBuilder report = new StringBuilder("Target: " + target.getName() + ", " + stages + " stages over "
				+ test.getDurationSeconds() + " s\n\n");
		double peakStress = 0.0;
		int hits = 0;
		for (ObjectInfo info : impactors) {
			Object3D obj = info.getObject();
			boolean box = obj instanceof CrashBoxImpactor;
			double mass = box ? ((CrashBoxImpactor) obj).getMassKg() : ((CrashCylinderImpactor) obj).getMassKg();
			double speed = box ? ((CrashBoxImpactor) obj).getVelocity() : ((CrashCylinderImpactor) obj).getVelocity();
			Mat4 m = info.getCoords().fromLocal();
			Vec3 dir = m.timesDirection(box ? ((CrashBoxImpactor) obj).getDirection() : ((CrashCylinderImpactor) obj).getDirection());
			dir.normalize();
			BoundingBox b = obj.getBounds();
			Vec3 centre = m.times(b.getCenter()).times(scale), half = b.getSize().times(0.5 * scale);
			double reach = Math.max(half.x, Math.max(half.y, half.z));
			double front = Math.abs(half.x * dir.x) + Math.abs(half.y * dir.y) + Math.abs(half.z * dir.z);

			// First target vertex in the swept path.
			Vec3 contact = null;
			double along = Double.MAX_VALUE;
			for (Vec3 v : verts) {
				Vec3 rel = v.minus(centre);
				double t = rel.dot(dir);
				double off = rel.minus(dir.times(t)).length();
				// Of points equally far ahead, the one nearest the impactor's axis.
				if (t > 0 && off <= reach && t + 1e-6 * off < along) {
					along = t + 1e-6 * off;
					contact = v;
				}
			}
			if (contact == null || mass <= 0 || speed <= 0) {
				report.append(info.getName()).append(": misses the target\n");
				continue;
			}
			double gap = Math.max(0.0, along - front);
			double lever = Math.max(1.0, contact.distance(support));
			double k = 3.0 * STEEL_E_MPA * inertia / Math.pow(lever, 3);  // N/mm

			// Explicit steps: x and gap in mm, v in mm/s, force in N, mass in kg.
			double omega = Math.sqrt(k * 1000.0 / mass);
			int sub = (int) Math.ceil(stageDt / (0.02 * 2.0 * Math.PI / omega));
			double dt = stageDt / Math.max(1, sub), x = 0.0, v = speed * 1000.0, peakF = 0.0, peakD = 0.0;
			for (int s = 0; s < stages; s++) {
				double stagePeak = 0.0;
				for (int i = 0; i < sub; i++) {
					double f = k * Math.max(0.0, x - gap);
					v -= f / mass * 1000.0 * dt;
					x += v * dt;
					stagePeak = Math.max(stagePeak, f);
					peakD = Math.max(peakD, x - gap);
				}
				stageForce[s] += stagePeak;
				peakF = Math.max(peakF, stagePeak);
			}
			if (peakF <= 0) {
				report.append(info.getName()).append(": does not reach the target within the test duration\n");
				continue;
			}
			hits++;
			double stress = peakF * lever * fibre / inertia;
			peakStress = Math.max(peakStress, stress);
			report.append(String.format("%s: %.1f kg at %.2f m/s, contact after %.1f mm, lever %.1f mm\n"
					+ "   peak force %.1f N, deflection %.2f mm, bending stress %.1f MPa\n",
					info.getName(), mass, speed, gap, lever, peakF, Math.max(0.0, peakD), stress));
		}
		if (hits == 0) {
			message(report + "\nNo impactor reaches the target.", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		double combined = 0.0;
		for (double f : stageForce)
			combined = Math.max(combined, f);
		ApplicationPreferences prefs = BrineTro.getPreferences();
		double strength = (prefs != null ? prefs.getStructuralAnalysisDefaultMaterialStrengthPsi() : 36000.0) * PSI_TO_MPA;
		report.append(String.format("\nCombined peak stage force %.1f N\nPeak stress %.1f MPa against strength %.1f MPa: %s",
				combined, peakStress, strength, peakStress <= strength
						? String.format("holds (safety factor %.2f)", strength / peakStress) : "yields"));
		message(report.toString(), JOptionPane.INFORMATION_MESSAGE);
		return true;
	}

	private static Vec3 nearest(Vector<Vec3> verts, Vec3 p) {
		Vec3 best = verts.firstElement();
		for (Vec3 v : verts)
			if (v.distance(p) < best.distance(p))
				best = v;
		return best;
	}

	/** Shows the report without holding up the caller. */
	private void message(String text, int type) {
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(window.getComponent(), text, "Impact Analysis", type));
	}
}
