package brinetro;

import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.object.TextToolPath;
import brinetro.object.ToolPath;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Plasma table G-code for flat plates (closed curves with a material thickness): per plate a file
 * in <scene dir>/<scene name>/platecuts/parts with its layout placement laid flat, scribed paths and
 * text first, then inner cuts, then the outline; tool 0 loops offset by half the kerf away from the part.
 */
public class ExportPolyTableGCode {

	/** One path to cut or scribe, in table coordinates (x, y). */
	static class Cut {
		String name;
		int tool;
		boolean closed;
		double speed;
		double pts[][];
	}

	public ExportPolyTableGCode() {
	}

	/** Exports the selected plates (all visible plates when none is selected) with no dialogs. */
	public void exportGroupGCodeHeadless(ADSWindow window) {
		export(window, true);
	}

	/** As exportGroupGCodeHeadless, telling the user what was written or what went wrong. */
	public void exportGroupGCode(ADSWindow window) {
		export(window, false);
	}

	private void export(ADSWindow window, boolean headless) {
		Scene scene = window.getScene();
		Vector<ObjectInfo> plates = new Vector<ObjectInfo>();
		for (ObjectInfo info : window.getSelectedObjects())
			if (isPlate(info))
				plates.add(info);
		if (plates.size() == 0)
			for (ObjectInfo info : scene.getObjects())
				if (isPlate(info) && info.isVisible() && !info.isHiddenByParent())
					plates.add(info);
		if (plates.size() == 0) {
			if (!headless)
				JOptionPane.showMessageDialog(window.getComponent(), "There is no plate (a closed curve with a material thickness) to export.", "Export Plate G-code", JOptionPane.ERROR_MESSAGE);
			return;
		}
		File dir = ExportTubeNotchGCode.partsFolder(window, "platecuts", headless);
		if (dir == null)
			return;
		try {
			for (ObjectInfo plate : plates)
				write(new File(dir, plate.getName() + ".gcode"), scene, plate);
		}
		catch (IOException e) {
			if (headless)
				e.printStackTrace();
			else
				JOptionPane.showMessageDialog(window.getComponent(), "Could not write the G-code: " + e.getMessage(), "Export Plate G-code", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (!headless)
			JOptionPane.showMessageDialog(window.getComponent(), "Wrote " + plates.size() + " plate file(s) to\n" + dir.getAbsolutePath(), "Export Plate G-code", JOptionPane.INFORMATION_MESSAGE);
	}

	static boolean isPlate(ObjectInfo info) {
		return info.getObject() instanceof Curve && !(info.getObject() instanceof ArcObject) && ((Curve) info.getObject()).isClosed()
				&& ((Curve) info.getObject()).getPlateMaterialThickness() > 0.0;
	}

	/** World points of a curve placed by its layout coordinates (the flattened placement). */
	private static Vec3[] layoutPoints(ObjectInfo info, Vec3 v[]) {
		Vec3 out[] = new Vec3[v.length];
		for (int i = 0; i < v.length; i++)
			out[i] = (info.getLayoutCoords() != null ? info.getLayoutCoords() : info.getCoords()).fromLocal().times(v[i]);
		return out;
	}

	/**
	 * The plate's cuts on the table: the plane of its outline seen from above (from its +y side),
	 * moved so the outline's lowest corner is at 0, 0.
	 */
	static Vector<Cut> cuts(ObjectInfo plate, double kerf) {
		Curve c = (Curve) plate.getObject();
		Vec3 outline[] = layoutPoints(plate, c.getVertexPositions());
		Vec3 n = new Vec3();
		for (int i = 0; i < outline.length; i++) {
			Vec3 a = outline[i], b = outline[(i + 1) % outline.length];
			n.add(new Vec3((a.y - b.y) * (a.z + b.z), (a.z - b.z) * (a.x + b.x), (a.x - b.x) * (a.y + b.y)));
		}
		n = (n.length() > 0.0 ? n.getNormal() : new Vec3(0, 1, 0));
		if (n.y < 0.0 || (n.y == 0.0 && n.z < 0.0))
			n = n.times(-1.0);
		Vec3 u = (Math.abs(n.x) < 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1));
		u = u.minus(n.times(u.dot(n))).getNormal();
		Vec3 v = n.cross(u);
		Vector<Cut> cuts = new Vector<Cut>();
		for (ObjectInfo child : plate.getChildren()) {
			if (!(child.getObject() instanceof Curve) || child.getObject() instanceof ArcObject || !child.isVisible())
				continue;
			Curve cc = (Curve) child.getObject();
			Vector<Curve> strokes = new Vector<Curve>();
			if (cc instanceof TextToolPath)
				strokes.addAll(((TextToolPath) cc).createExportStrokeToolPaths(child));
			else
				strokes.add(cc);
			for (Curve s : strokes)
				cuts.add(cut(child.getName(), s, layoutPoints(child, s.getVertexPositions()), u, v, kerf, false));
		}
		cuts.sort((a, b) -> Integer.compare(a.tool == 0 ? 1 : 0, b.tool == 0 ? 1 : 0));
		Cut out = cut(plate.getName(), c, outline, u, v, kerf, true);
		cuts.add(out);
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		for (double p[] : out.pts) {
			minX = Math.min(minX, p[0]);
			minY = Math.min(minY, p[1]);
		}
		for (Cut k : cuts)
			for (double p[] : k.pts) {
				p[0] -= minX;
				p[1] -= minY;
			}
		return cuts;
	}

	private static Cut cut(String name, Curve c, Vec3 pts[], Vec3 u, Vec3 v, double kerf, boolean outer) {
		Cut k = new Cut();
		k.name = name;
		k.tool = (c instanceof ToolPath ? ((ToolPath) c).getMachineToolSelection() : 0);
		k.speed = (c instanceof ToolPath ? ((ToolPath) c).getMachineSpeed() : 0.0);
		k.closed = c.isClosed();
		k.pts = new double[pts.length][];
		for (int i = 0; i < pts.length; i++)
			k.pts[i] = new double[] {pts[i].dot(u), pts[i].dot(v)};
		if (k.tool == 0 && k.closed && kerf > 0.0 && pts.length > 2)
			k.pts = offset(k.pts, outer ? kerf / 2.0 : -kerf / 2.0);
		return k;
	}

	/** A closed polygon with each edge moved d outward (inward when d < 0), corners mitred. */
	static double[][] offset(double p[][], double d) {
		int n = p.length;
		double area = 0.0;
		for (int i = 0; i < n; i++)
			area += p[i][0] * p[(i + 1) % n][1] - p[(i + 1) % n][0] * p[i][1];
		double side = (area > 0.0 ? d : -d), out[][] = new double[n][];
		for (int i = 0; i < n; i++) {
			double a[] = p[(i + n - 1) % n], b[] = p[i], c[] = p[(i + 1) % n];
			double n1[] = normal(a, b), n2[] = normal(b, c), m[] = {n1[0] + n2[0], n1[1] + n2[1]};
			double dot = m[0] * n1[0] + m[1] * n1[1];
			double f = (Math.abs(dot) > 1e-9 ? side / dot : side);
			out[i] = new double[] {b[0] + m[0] * f, b[1] + m[1] * f};
		}
		return out;
	}

	/** Unit right-hand normal of the edge a→b (outward for a counter-clockwise polygon). */
	private static double[] normal(double a[], double b[]) {
		double dx = b[0] - a[0], dy = b[1] - a[1], l = Math.hypot(dx, dy);
		return (l > 0.0 ? new double[] {dy / l, -dx / l} : new double[] {0.0, 0.0});
	}

	private static void write(File f, Scene scene, ObjectInfo plate) throws IOException {
		Vector<Cut> cuts = cuts(plate, scene.getKerfSize());
		double w = 0.0, h = 0.0;
		for (double p[] : cuts.lastElement().pts) {
			w = Math.max(w, p[0]);
			h = Math.max(h, p[1]);
		}
		try (PrintWriter out = new PrintWriter(f, "UTF-8")) {
			out.println("; File Name: " + scene.getName());
			out.println("; Part: " + plate.getName());
			out.println("; Material Thickness: " + ExportTubeNotchGCode.num(((Curve) plate.getObject()).getPlateMaterialThickness()));
			out.println("; Size: " + ExportTubeNotchGCode.num(w) + " x " + ExportTubeNotchGCode.num(h));
			out.println("; Kerf: " + ExportTubeNotchGCode.num(scene.getKerfSize()));
			out.println("G90");
			for (Cut k : cuts) {
				if (k.pts.length == 0)
					continue;
				out.println("; Cut: " + k.name + " (T" + (k.tool + 1) + " " + MachineSettingsDialog.getToolDisplayLabel(MachineSettingsDialog.CATEGORY_CNC_PLASMA_TABLE, k.tool) + ")");
				out.println("T" + (k.tool + 1));
				out.println("G0 X" + ExportTubeNotchGCode.num(k.pts[0][0]) + " Y" + ExportTubeNotchGCode.num(k.pts[0][1]));
				out.println("M3");
				for (int i = 1; i <= k.pts.length; i++) {
					if (i == k.pts.length && !k.closed)
						break;
					double p[] = k.pts[i % k.pts.length];
					out.println("G1 X" + ExportTubeNotchGCode.num(p[0]) + " Y" + ExportTubeNotchGCode.num(p[1]) + (i == 1 && k.speed > 0.0 ? " F" + ExportTubeNotchGCode.num(k.speed) : ""));
				}
				out.println("M5");
			}
			out.println("M30");
			if (out.checkError())
				throw new IOException("Error writing " + f.getName());
		}
	}
}
