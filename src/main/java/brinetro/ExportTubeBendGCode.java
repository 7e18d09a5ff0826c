package brinetro;

import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Tube bender G-code: for each visible arc tube a file in <scene dir>/<scene name>/tubebends/parts
 * with, per bend, the feed (Y, the straight before it), the rotation of the tube (B, degrees) and
 * the bend angle (C, degrees), lengths with the bender's radial growth. The constructor exports.
 */
public class ExportTubeBendGCode {

	/** Exports; without headless, errors and the result are shown in dialogs. */
	public ExportTubeBendGCode(ADSWindow window, boolean headless) {
		Scene scene = window.getScene();
		File dir = ExportTubeNotchGCode.partsFolder(window, "tubebends", headless);
		if (dir == null)
			return;
		Vector<ObjectInfo> tubes = ExportTubeNotchGCode.tubes(scene, -1);
		try {
			for (ObjectInfo info : tubes)
				write(new File(dir, info.getName() + ".gcode"), scene, info);
		}
		catch (IOException e) {
			if (headless)
				e.printStackTrace();
			else
				JOptionPane.showMessageDialog(window.getComponent(), "Could not write the G-code: " + e.getMessage(), "Export Tube Bend G-code", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (!headless)
			JOptionPane.showMessageDialog(window.getComponent(), "Wrote " + tubes.size() + " tube file(s) to\n" + dir.getAbsolutePath(), "Export Tube Bend G-code", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Rows {feed, rotation, bend angle, bend arc length} per bend, then a last row {feed out, 0, 0, 0}.
	 * The rotation turns the tube from the plane of the previous bend to the plane of this one
	 * (-180..180, 0 for the first bend); the bend angle is the deflection, 180 minus the interior angle.
	 */
	static double[][] bendTable(ObjectInfo info, ArcObject arc) {
		Vector<Double> len = arc.getArcSegmentLength(true, false), angles = arc.getSegmentBendAngles(), rot = arc.getSegmentRotationAngles(info);
		int segs = len.size() / 3;
		double rows[][] = new double[Math.max(segs, 1)][];
		for (int i = 0; i < segs; i++) {
			double feed = len.elementAt(3 * i + 1);
			if (i == segs - 1) {
				rows[i] = new double[] {feed, 0.0, 0.0, 0.0};
				break;
			}
			double b = (i == 0 ? 0.0 : rot.elementAt(i) - 90.0);
			if (b > 180.0)
				b -= 360.0;
			rows[i] = new double[] {feed, b, 180.0 - Math.toDegrees(angles.elementAt(i)), len.elementAt(3 * i + 2) + len.elementAt(3 * i + 3)};
		}
		if (segs == 0)
			rows[0] = new double[] {0.0, 0.0, 0.0, 0.0};
		return rows;
	}

	/** Sum of the feeds and bend arcs: the length of stock the bent tube takes. */
	static double stockLength(double rows[][]) {
		double total = 0.0;
		for (double r[] : rows)
			total += r[0] + r[3];
		return total;
	}

	private static void write(File f, Scene scene, ObjectInfo info) throws IOException {
		ArcObject arc = (ArcObject) info.getObject();
		double rows[][] = bendTable(info, arc);
		try (PrintWriter out = new PrintWriter(f, "UTF-8")) {
			out.println("; File Name: " + scene.getName());
			out.println("; Part: " + info.getName());
			out.println("; Total Length: " + ExportTubeNotchGCode.num(stockLength(rows)));
			out.println("; Tube Diameter: " + ExportTubeNotchGCode.num(arc.getTubeDiameter()));
			out.println("; Tube Wall: " + ExportTubeNotchGCode.num(arc.getTubeWall()));
			out.println("; Bend Radius: " + ExportTubeNotchGCode.num(arc.getBendRadius()) + " (with radial growth " + ExportTubeNotchGCode.num(arc.getBendRadius(true, false)) + ")");
			out.println("; Bends: " + (rows.length - 1));
			out.println("; Y = feed, B = rotation (degrees), C = bend angle (degrees)");
			out.println("G90");
			for (int i = 0; i < rows.length - 1; i++) {
				out.println("; Bend " + (i + 1));
				out.println("G1 Y" + ExportTubeNotchGCode.num(rows[i][0]) + " B" + ExportTubeNotchGCode.num(rows[i][1]) + " C" + ExportTubeNotchGCode.num(rows[i][2]));
			}
			out.println("; Feed out");
			out.println("G1 Y" + ExportTubeNotchGCode.num(rows[rows.length - 1][0]));
			out.println("M30");
			if (out.checkError())
				throw new IOException("Error writing " + f.getName());
		}
	}
}
