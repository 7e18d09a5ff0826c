package brinetro.fea;

import brinetro.ADSWindow;
import brinetro.Scene;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;
import brinetro.ui.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Exports the scene's arc tubes as CalculiX input decks (Abaqus .inp format), meshed by
 * ExportRadioss: B32R pipe beams, C3D8 bricks, or both for the hybrid model. Each deck is a static
 * step in N, mm, MPa: steel, the lowest (min Y) nodes fixed, 10 kN spread over the front (min X)
 * nodes that are not fixed along -X, the same supports and load as the OpenRadioss defaults. The
 * decks go into CalculiX/ in the scene's project folder. The beam elements are B32R because ccx
 * takes PIPE sections on B32R elements only; each gets a middle node halfway along it.
 */
public class ExportCalculix {

	private static final double FORCE_N = 10000.0;

	private final ADSWindow window;

	public ExportCalculix(ADSWindow window) {
		this.window = window;
	}

	/** Asks for the model type, then writes the decks on a worker thread and reports the files. */
	public void export() {
		Scene scene = window.getScene();
		if (scene.getName() == null) {
			JOptionPane.showMessageDialog(window.getComponent(), "Export only available for saved projects.");
			return;
		}
		ExportCalculixPrompt prompt = new ExportCalculixPrompt(window);
		if (prompt.choice != 0)
			return;
		int modelType = prompt.modelType;
		ProgressDialog progress = new ProgressDialog("Exporting");
		progress.start();
		new Thread(() -> {
			String text;
			try {
				List<File> files = write(modelType, progress);
				text = files.isEmpty() ? "No arc tubes to export." : "Wrote " + files;
			}
			catch (IOException e) {
				text = "Export failed: " + e.getMessage();
			}
			finally {
				progress.close();
			}
			String msg = text;
			window.updateImage();
			window.updateTree();
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(window.getComponent(), msg, "Export to CalculiX", JOptionPane.INFORMATION_MESSAGE));
		}).start();
	}

	private List<File> write(int modelType, ProgressDialog progress) throws IOException {
		Scene scene = window.getScene();
		String name = scene.getName().endsWith(".ads") ? scene.getName().substring(0, scene.getName().length() - 4) : scene.getName();
		File dir = new File(new File(scene.getDirectory(), name), "CalculiX");
		dir.mkdirs();
		List<File> files = new ArrayList<>();
		ExportRadioss mesher = new ExportRadioss(window);
		if (modelType != ExportCalculixPrompt.MODEL_SOLID) {
			mesher.getBeamArcGeometry(progress, 0, 0, FORCE_N, null, false);
			if (mesher.beamNodes != null)
				files.add(save(new File(dir, name + "_beam.inp"), beamDeck(mesher, name)));
		}
		if (modelType != ExportCalculixPrompt.MODEL_BEAM) {
			mesher.getSolidArcGeometry(progress);
			if (mesher.solidElements != null && !mesher.solidElements.isEmpty())
				files.add(save(new File(dir, name + "_solid.inp"), solidDeck(mesher, name, scene.getScale() > 0 ? scene.getScale() : 1.0)));
		}
		return files;
	}

	private static File save(File f, String text) throws IOException {
		Files.writeString(f.toPath(), text);
		return f;
	}

	/** B32R beams with PIPE sections, one element set per tube and beam orientation. */
	private String beamDeck(ExportRadioss m, String name) {
		TreeSet<Integer> used = new TreeSet<>();
		Map<String, List<ExportRadioss.BeamElementData>> sets = new LinkedHashMap<>();
		for (ExportRadioss.BeamElementData e : m.beamElements) {
			if (!m.isWrittenBeam(e))
				continue;
			used.add(e.node1);
			used.add(e.node2);
			Vec3 n = e.orientationVector;
			sets.computeIfAbsent(String.format("T%d_%.3f_%.3f_%.3f", e.partId, n.x, n.y, n.z), k -> new ArrayList<>()).add(e);
		}
		StringBuilder sb = header(name, "tube frame as B32R pipe beams");
		nodes(sb, m.beamNodes, used, m.beamScale);
		int setNo = 0, mid = m.beamNodes.size();
		StringBuilder sections = new StringBuilder(), middles = new StringBuilder("*NODE, NSET=NALL\n");
		for (List<ExportRadioss.BeamElementData> list : sets.values()) {
			ExportRadioss.BeamElementData first = list.get(0);
			String set = "T" + first.partId + "_" + (++setNo);
			sb.append("*ELEMENT, TYPE=B32R, ELSET=").append(set).append('\n');
			for (ExportRadioss.BeamElementData e : list) {
				Vec3 c = m.beamNodes.get(e.node1 - 1).plus(m.beamNodes.get(e.node2 - 1)).times(0.5 * m.beamScale);
				middles.append(++mid).append(", ").append(num(c.x)).append(", ").append(num(c.y)).append(", ").append(num(c.z)).append('\n');
				sb.append(e.id).append(", ").append(e.node1).append(", ").append(mid).append(", ").append(e.node2).append('\n');
			}
			double od = first.sourceArc.arc.getTubeDiameter() * m.beamScale, wall = first.sourceArc.arc.getTubeWall() * m.beamScale;
			Vec3 n = first.orientationVector;
			sections.append("*BEAM SECTION, ELSET=").append(set).append(", MATERIAL=STEEL, SECTION=PIPE\n")
					.append(num(od / 2.0)).append(", ").append(num(wall)).append('\n')
					.append(num(n.x)).append(", ").append(num(n.y)).append(", ").append(num(n.z)).append('\n');
		}
		sb.append(middles).append(sections);
		return finish(sb, ids(m.beamAnchors, used), ids(m.beamForces, used), 6);
	}

	/**
	 * C3D8 bricks from the tube wall rings, outer face first (face S1) with a positive volume, one
	 * element set per tube. Tubes are meshed apart, so each tube's nodes that lie on an earlier
	 * tube's outer face are tied to that face.
	 */
	private String solidDeck(ExportRadioss m, String name, double scale) {
		TreeSet<Integer> used = new TreeSet<>();
		Map<ObjectInfo, List<int[]>> tubes = new LinkedHashMap<>();
		Vector<Vec3> pos = new Vector<>();
		for (ExportRadioss.GeneratePoint p : m.solidPoints) {
			pos.setSize(Math.max(pos.size(), p.globalIndex));
			pos.set(p.globalIndex - 1, p.point);
		}
		for (ExportRadioss.C3D8Element e : m.solidElements) {
			if (!e.enabled)
				continue;
			// The mesher lists the outer quad, then the inner quad in reverse order.
			int[] c = new int[8];
			int[] order = {0, 1, 2, 3, 7, 6, 5, 4};
			for (int i = 0; i < 8; i++)
				c[i] = e.points.get(order[i]).globalIndex;
			Vec3 p1 = pos.get(c[0] - 1);
			if (pos.get(c[1] - 1).minus(p1).cross(pos.get(c[3] - 1).minus(p1)).dot(pos.get(c[4] - 1).minus(p1)) < 0)
				c = new int[] {c[0], c[3], c[2], c[1], c[4], c[7], c[6], c[5]};
			tubes.computeIfAbsent(e.info, k -> new ArrayList<>()).add(c);
			for (int id : c)
				used.add(id);
		}
		StringBuilder sb = header(name, "tube walls as C3D8 bricks");
		nodes(sb, pos, used, scale);
		sb.append("*ELEMENT, TYPE=C3D8, ELSET=TUBES\n");
		StringBuilder sets = new StringBuilder();
		int id = 0, t = 0;
		for (List<int[]> bricks : tubes.values()) {
			sets.append("*ELSET, ELSET=T").append(++t).append(", GENERATE\n").append(id + 1).append(", ").append(id + bricks.size()).append(", 1\n");
			for (int[] c : bricks) {
				sb.append(++id);
				for (int n : c)
					sb.append(", ").append(n);
				sb.append('\n');
			}
		}
		sb.append(sets).append("*SOLID SECTION, ELSET=TUBES, MATERIAL=STEEL\n");
		List<Integer> fixed = extreme(pos, used, true), loaded = extreme(pos, used, false);
		ties(sb, new ArrayList<>(tubes.entrySet()), pos, scale, fixed, loaded);
		return finish(sb, fixed, loaded, 3);
	}

	/**
	 * Ties the nodes of each tube lying within a ring spacing (three walls) of an earlier tube's outer
	 * face nodes to that face; a node is tied once, and supported or loaded nodes are left free.
	 */
	private static void ties(StringBuilder sb, List<Map.Entry<ObjectInfo, List<int[]>>> tubes, Vector<Vec3> pos, double scale, List<Integer> fixed, List<Integer> loaded) {
		TreeSet<Integer> taken = new TreeSet<>(fixed);
		taken.addAll(loaded);
		for (int b = 1; b < tubes.size(); b++) {
			TreeSet<Integer> slaveNodes = new TreeSet<>();
			for (int[] c : tubes.get(b).getValue())
				for (int n : c)
					slaveNodes.add(n);
			double tol = 3 * ((ArcObject) tubes.get(b).getKey().getObject()).getTubeWall();
			for (int a = 0; a < b; a++) {
				TreeSet<Integer> face = new TreeSet<>();
				for (int[] c : tubes.get(a).getValue())
					for (int i = 0; i < 4; i++)
						face.add(c[i]);
				List<Integer> tied = new ArrayList<>();
				for (int n : slaveNodes)
					if (!taken.contains(n))
						for (int f : face)
							if (pos.get(n - 1).distance(pos.get(f - 1)) < tol) {
								tied.add(n);
								break;
							}
				if (tied.isEmpty())
					continue;
				taken.addAll(tied);
				String tie = "T" + (b + 1) + "ON" + (a + 1);
				set(sb, tie, tied);
				sb.append("*SURFACE, NAME=S").append(tie).append(", TYPE=NODE\n").append(tie).append('\n');
				sb.append("*SURFACE, NAME=F").append(tie).append(", TYPE=ELEMENT\nT").append(a + 1).append(", S1\n");
				sb.append("*TIE, NAME=").append(tie).append(", POSITION TOLERANCE=").append(num(tol * scale)).append(", ADJUST=NO\nS").append(tie).append(", F").append(tie).append('\n');
			}
		}
	}

	private static StringBuilder header(String name, String what) {
		StringBuilder sb = new StringBuilder("** ").append(name).append(": ").append(what).append(", units N, mm, MPa\n");
		return sb.append("*HEADING\n").append(name).append('\n');
	}

	private static void nodes(StringBuilder sb, Vector<Vec3> nodes, TreeSet<Integer> used, double scale) {
		sb.append("*NODE, NSET=NALL\n");
		for (int id : used) {
			Vec3 p = nodes.get(id - 1);
			sb.append(id).append(", ").append(num(p.x * scale)).append(", ").append(num(p.y * scale)).append(", ").append(num(p.z * scale)).append('\n');
		}
	}

	/** Material, supports, and the static step loading the front nodes that are not fixed along -X. */
	private static String finish(StringBuilder sb, List<Integer> fixed, List<Integer> loaded, int dofs) {
		loaded.removeAll(fixed);
		sb.append("*MATERIAL, NAME=STEEL\n*ELASTIC\n210000., 0.3\n*DENSITY\n7.85E-09\n");
		set(sb, "FIXED", fixed);
		set(sb, "LOADED", loaded);
		sb.append("*BOUNDARY\nFIXED, 1, ").append(dofs).append('\n');
		sb.append("*STEP\n*STATIC\n");
		if (!loaded.isEmpty())
			sb.append("*CLOAD\nLOADED, 1, ").append(num(-FORCE_N / loaded.size())).append('\n');
		sb.append("*NODE FILE\nU\n*EL FILE\nS\n*NODE PRINT, NSET=LOADED\nU\n*END STEP\n");
		return sb.toString();
	}

	private static void set(StringBuilder sb, String name, List<Integer> ids) {
		sb.append("*NSET, NSET=").append(name).append('\n');
		for (int i = 0; i < ids.size(); i++)
			sb.append(ids.get(i)).append(i % 8 == 7 || i == ids.size() - 1 ? "\n" : ", ");
	}

	private static List<Integer> ids(Vector<Integer> ids, TreeSet<Integer> used) {
		List<Integer> out = new ArrayList<>();
		for (int id : ids)
			if (used.contains(id))
				out.add(id);
		return out;
	}

	/** Nodes within 1% of the span of the lowest Y (bottom) or the lowest X (front). */
	private static List<Integer> extreme(Vector<Vec3> pos, TreeSet<Integer> used, boolean bottom) {
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int id : used) {
			double v = bottom ? pos.get(id - 1).y : pos.get(id - 1).x;
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		List<Integer> out = new ArrayList<>();
		for (int id : used)
			if ((bottom ? pos.get(id - 1).y : pos.get(id - 1).x) <= min + Math.max(1e-6, 0.01 * (max - min)))
				out.add(id);
		return out;
	}

	private static String num(double v) {
		return String.format(java.util.Locale.ROOT, "%.6G", v);
	}
}
