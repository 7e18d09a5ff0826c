/*
 * Tests that build scenes out of tube ArcObjects, open them in an ADSWindow, pick export or
 * analysis menu items and then check the files written under dir/<scene name without .ads>/, or
 * the message shown afterwards. Menu clicks and button clicks are queued on the event thread, so
 * each dialog they open is found by polling Window.getWindows() through await, and message reads
 * and closes result boxes. Every test disposes all windows at the end, so later tests do not pick
 * up leftover dialogs. The Docker run uses the script under stubs/bin through the ads.docker
 * property, and the ccx test is skipped unless ccx is on PATH.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import brinetro.fea.ExportCalculixPrompt;
import brinetro.fea.ExportOpenFOAMDialog;
import brinetro.fea.ExportRadiossPrompt;
import brinetro.fea.ImpactObjectAnalysis;
import brinetro.fea.StructuralAnalysis;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.CrashBoxImpactor;
import brinetro.object.CrashTestObject;
import brinetro.object.ObjectInfo;
import brinetro.ui.AdvancedOpenFOAMExportDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OpenRadioss decks and the Docker run, CalculiX decks, the OpenFOAM case, impact analysis. */
class AnalysisTest {
	@TempDir
	Path dir;

	/**
	 * Adds a straight two-point tube with outside diameter od and wall thickness wall, placed at
	 * identity coordinates, and returns it.
	 */
	private static ObjectInfo tube(Scene scene, Vec3 a, Vec3 b, double od, double wall, String name) {
		ArcObject arc = new ArcObject(new Vec3[] {a, b}, new float[2], 0, false);
		arc.setTubeDiameter(od);
		arc.setTubeWall(wall);
		ObjectInfo info = new ObjectInfo(arc, new CoordinateSystem(), name);
		scene.addObject(info, null);
		return info;
	}

	/** A saved scene "frame.ads": a post standing on y = 0 and a rail meeting its top, in mm. */
	private ADSWindow frame() throws Exception {
		Scene scene = Scene.createDefault();
		scene.setName("frame.ads");
		scene.setDirectory(dir.toString());
		scene.setScale(1.0);
		// Both tubes are 25 across with a 2 wall, which the CalculiX PIPE section shows as radius
		// 12.5 and thickness 2.
		tube(scene, new Vec3(200, 0, 0), new Vec3(200, 200, 0), 25, 2, "Post");
		tube(scene, new Vec3(0, 200, 0), new Vec3(200, 200, 0), 25, 2, "Rail");
		return window(scene);
	}

	/**
	 * Builds the window on the event thread; the one-element array carries it back out of the
	 * lambda.
	 */
	private static ADSWindow window(Scene scene) throws Exception {
		ADSWindow[] w = new ADSWindow[1];
		SwingUtilities.invokeAndWait(() -> w[0] = new ADSWindow(scene));
		return w[0];
	}

	/**
	 * Clicks every item with that text, but only later on the event thread, so this returns before
	 * the action runs and callers must await the dialog.
	 */
	private static void menu(ADSWindow w, String text) {
		for (JMenuItem item : find(w.getComponent().getJMenuBar(), JMenuItem.class, i -> text.equals(i.getText())))
			SwingUtilities.invokeLater(item::doClick);
	}

	/**
	 * Unlike AiTest.find, this checks c itself, collects all matches rather than the first, and
	 * also descends into a JMenu's getMenuComponents, where its items sit in the popup instead of
	 * among its children.
	 */
	private static <T extends Component> List<T> find(Component c, Class<T> type, Predicate<T> test) {
		List<T> out = new ArrayList<>();
		if (type.isInstance(c) && test.test(type.cast(c)))
			out.add(type.cast(c));
		if (c instanceof javax.swing.JMenu)
			for (Component k : ((javax.swing.JMenu) c).getMenuComponents())
				out.addAll(find(k, type, test));
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				out.addAll(find(k, type, test));
		return out;
	}

	/**
	 * Polls every 50 ms up to 1200 times, about 60 seconds, for a showing window of that type that
	 * passes test. On timeout the assertion lists every window's class, dialog title and showing
	 * flag.
	 */
	private static <T extends Window> T await(Class<T> type, Predicate<T> test) throws Exception {
		for (int i = 0; i < 1200; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w)))
					return type.cast(w);
			Thread.sleep(50);
		}
		StringBuilder all = new StringBuilder();
		for (Window w : Window.getWindows())
			all.append(w.getClass().getSimpleName()).append(w instanceof JDialog ? " " + ((JDialog) w).getTitle() : "").append(w.isShowing()).append("; ");
		throw new AssertionError("no " + type.getSimpleName() + " among " + all);
	}

	/**
	 * Takes the first button with exactly that text, and throws if there is none; the click is
	 * queued on the event thread.
	 */
	private static void click(Container c, String text) {
		AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText())).get(0);
		SwingUtilities.invokeLater(b::doClick);
	}

	/** The text of the message box titled title, which is then closed. */
	private static String message(String title) throws Exception {
		// Requires a JOptionPane inside the dialog, so a dialog that only shares the title is not
		// taken for the message.
		JDialog d = await(JDialog.class, x -> title.equals(x.getTitle()) && !find(x, JOptionPane.class, o -> true).isEmpty());
		String text = String.valueOf(find(d, JOptionPane.class, x -> true).get(0).getMessage());
		SwingUtilities.invokeLater(d::dispose);
		return text;
	}

	private static String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}

	@Test
	void radiossDecksRunInTheDockerStandIn() throws Exception {
		// ads.docker names the docker executable the export runs; here it is the script under
		// stubs/bin.
		System.setProperty("ads.docker", new File("stubs/bin/docker").getAbsolutePath());
		ADSWindow w = frame();
		menu(w, "Export to OpenRadioss...");
		ExportRadiossPrompt p = await(ExportRadiossPrompt.class, x -> true);
		// The prompt's fields are set directly rather than through its widgets.
		p.runWithDocker = true;
		p.dockerThreads = 2;
		click(p, "Export");
		assertTrue(message("Success").contains("completed successfully"));
		File out = new File(dir.toFile(), "frame/openradioss");
		String starter = read(new File(out, "frame_0000.rad"));
		assertTrue(starter.contains("/BEGIN\nframe\n"));
		for (String block : new String[] {"/NODE", "/PROP/BEAM/1", "/PART/2", "/BEAM/1", "/BEAM/2", "/GRNOD/NODE/1", "/BCS/1", "/FUNCT/101", "/CLOAD/1"})
			assertTrue(starter.contains("\n" + block + "\n"), block);
		assertTrue(read(new File(out, "frame_0001.rad")).contains("/RUN/frame/1"));
		assertTrue(read(new File(out, "frame_0000.out")).contains("NORMAL TERMINATION"));
		assertTrue(read(new File(out, "frameA001.vtk")).contains("LINES 2 6"));

		// The post and rail share the corner node; E is written in GPa (kg/mm/ms).
		String[] post = starter.split("\n/BEAM/1\n")[1].split("\n")[0].trim().split("\\s+");
		String[] rail = starter.split("\n/BEAM/2\n")[1].split("\n")[0].trim().split("\\s+");
		assertEquals(post[2], rail[2]);
		assertTrue(starter.contains("              210.00             0.30000\n"));
		// The anchor is the post's foot alone, not an orientation node below the frame.
		assertEquals(post[1], starter.split("Anchor_Nodes\n")[1].split("\n")[0].trim());
		SwingUtilities.invokeAndWait(() -> { for (Window x : Window.getWindows()) x.dispose(); });
	}

	/** A post ending on the side of a top rail (listed first), on two legs: the rail is split at the joint and shares the post's end node, and only beam ends are held or loaded. */
	@Test
	void radiossTeeJointSharesThePostEndNode() throws Exception {
		// Pass 0 uses anchorType 0 with forceDirectionType 1, and pass 1 swaps them, so both
		// anchor types are covered, each with a different force direction.
		for (int anchor = 0; anchor <= 1; anchor++) {
			Scene scene = Scene.createDefault();
			scene.setName("tee" + anchor + ".ads");
			scene.setDirectory(dir.toString());
			scene.setScale(1.0);
			// Top spans x from -20 to 20 at y = 30, Post ends at its middle (0, 30, 0), and Left
			// and Right are legs under its ends; all four are 1.75 across with a 0.12 wall.
			tube(scene, new Vec3(-20, 30, 0), new Vec3(20, 30, 0), 1.75, 0.12, "Top");
			tube(scene, new Vec3(0, 10, 0), new Vec3(0, 30, 0), 1.75, 0.12, "Post");
			tube(scene, new Vec3(-20, 0, 0), new Vec3(-20, 30, 0), 1.75, 0.12, "Left");
			tube(scene, new Vec3(20, 0, 0), new Vec3(20, 30, 0), 1.75, 0.12, "Right");
			ADSWindow w = window(scene);
			menu(w, "Export to OpenRadioss...");
			ExportRadiossPrompt p = await(ExportRadiossPrompt.class, x -> true);
			p.anchorType = anchor;
			p.forceDirectionType = 1 - anchor;
			click(p, "Export");
			File engine = new File(dir.toFile(), "tee" + anchor + "/openradioss/tee" + anchor + "_0001.rad");
			// Waits up to 10 seconds (200 times 50 ms) for the engine deck to appear before
			// reading the starter deck. The success message is left open and is disposed at the
			// end.
			for (int i = 0; i < 200 && !engine.isFile(); i++)
				Thread.sleep(50);
			String starter = read(new File(dir.toFile(), "tee" + anchor + "/openradioss/tee" + anchor + "_0000.rad"));
			// Beam lines are: element, node 1, node 2, orientation node; the joint at (0, 30, 0) ends the post and splits the top.
			Matcher joint = Pattern.compile("\n\\s*(\\d+)\\s+0\\.0+\\s+30\\.0+\\s+0\\.0+\n").matcher(starter);
			assertTrue(joint.find(), starter);
			List<String> ends = new ArrayList<>();
			for (int part = 1; part <= 4; part++) {
				// Part n's beam lines run from the /BEAM/n header to the next line that starts
				// with / or #.
				String[] beams = starter.split("\n/BEAM/" + part + "\n")[1].split("\n[/#]")[0].split("\n");
				// Collects fields 1 and 2, the two end nodes, of every beam line.
				Stream.of(beams).forEach(l -> ends.addAll(List.of(l.trim().split("\\s+")).subList(1, 3)));
				// Parts follow the scene order Top, Post, Left, Right. The joint node must end 2
				// beams of Top (the two halves of the split), 1 beam of Post and none of the legs.
				assertEquals(part == 1 ? 2 : part == 2 ? 1 : 0, Stream.of(beams).filter(l -> List.of(l.trim().split("\\s+")).subList(1, 3).contains(joint.group(1))).count(), starter);
			}
			// Each node listed in the anchor and force groups, up to the first blank line, must be
			// an end node of some beam.
			for (String group : new String[] {"Anchor_Nodes\n", "Force_Nodes\n"})
				for (String node : starter.split(group)[1].split("\n\n")[0].trim().split("\\s+"))
					assertTrue(ends.contains(node), group + node + "\n" + starter);
		}
		SwingUtilities.invokeAndWait(() -> { for (Window x : Window.getWindows()) x.dispose(); });
	}

	@Test
	void calculixHybridWritesBeamAndBrickDecks() throws Exception {
		ADSWindow w = frame();
		menu(w, "Export to CalculiX...");
		ExportCalculixPrompt p = await(ExportCalculixPrompt.class, x -> true);
		// The first combo box of the prompt selects the model type, set on the event thread.
		SwingUtilities.invokeAndWait(() -> find(p, JComboBox.class, x -> true).get(0).setSelectedIndex(ExportCalculixPrompt.MODEL_HYBRID));
		click(p, "Export");
		assertTrue(message("Export to CalculiX").startsWith("Wrote"));
		File out = new File(dir.toFile(), "frame/CalculiX");
		String beam = read(new File(out, "frame_beam.inp"));
		assertTrue(beam.contains("*ELEMENT, TYPE=B32R") && beam.contains("SECTION=PIPE\n12.5000, 2.00000\n"));
		assertTrue(read(new File(out, "frame_solid.inp")).contains("*ELEMENT, TYPE=C3D8, ELSET=TUBES"));
		SwingUtilities.invokeAndWait(() -> { for (Window x : Window.getWindows()) x.dispose(); });
	}

	/** The beam and brick decks of the frame with a front post solve in ccx (when installed); the front post's foot is fixed, not loaded. */
	@Test
	void calculixDecksSolveInCcx() throws Exception {
		// Skips the test, rather than failing it, when no directory on PATH holds an executable
		// ccx.
		assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator)).anyMatch(d -> new File(d, "ccx").canExecute()));
		ADSWindow w = frame();
		// A third tube standing from (0, 0, 0) to (0, 200, 0), where the rail starts, makes the
		// frame a portal with two posts.
		tube(w.getScene(), new Vec3(0, 0, 0), new Vec3(0, 200, 0), 25, 2, "Front Post");
		menu(w, "Export to CalculiX...");
		ExportCalculixPrompt p = await(ExportCalculixPrompt.class, x -> true);
		SwingUtilities.invokeAndWait(() -> find(p, JComboBox.class, x -> true).get(0).setSelectedIndex(ExportCalculixPrompt.MODEL_HYBRID));
		click(p, "Export");
		assertTrue(message("Export to CalculiX").startsWith("Wrote"));
		File out = new File(dir.toFile(), "frame/CalculiX");
		assertTrue(read(new File(out, "frame_solid.inp")).contains("*TIE, NAME=T2ON1"));
		for (String deck : new String[] {"frame_beam", "frame_solid"}) {
			String inp = read(new File(out, deck + ".inp"));
			// FIXED and LOADED node ids are split on commas and whitespace; each set ends at the
			// next line that starts with *.
			List<String> fixed = List.of(inp.split("NSET=FIXED\n")[1].split("\n\\*")[0].split(",?\\s+"));
			for (String n : inp.split("NSET=LOADED\n")[1].split("\n\\*")[0].split(",?\\s+"))
				assertFalse(fixed.contains(n), deck + " loads fixed node " + n);
			Process ccx = new ProcessBuilder("ccx", "-i", deck).directory(out).redirectErrorStream(true).start();
			// Reads the merged output to its end before waitFor, so a full output pipe cannot
			// stall ccx.
			String log = new String(ccx.getInputStream().readAllBytes());
			assertTrue(ccx.waitFor(30, TimeUnit.SECONDS));
			assertFalse(log.contains("*ERROR"), log);
			// The portal sways a few mm along -X; a loose tube would fly off.
			String[] u = read(new File(out, deck + ".dat")).split("time\\s+\\S+\\s+")[1].trim().split("\\s+");
			double ux = 0;
			for (int i = 1; i < u.length; i += 4)
				ux = Math.min(ux, Double.parseDouble(u[i]));
			assertTrue(ux < -0.5 && ux > -50, deck + " ux " + ux);
		}
		SwingUtilities.invokeAndWait(() -> { for (Window x : Window.getWindows()) x.dispose(); });
	}

	/** The brick deck of a tube bent twice: its rings sit on the tube wall, untwisted, and every brick has a positive Jacobian at its corners. */
	@Test
	void calculixBricksFollowABentTube() throws Exception {
		Scene scene = Scene.createDefault();
		scene.setName("bent.ads");
		scene.setDirectory(dir.toString());
		scene.setScale(1.0);
		// The centreline runs along x to (200, 0, 300), then along y, then up z to 500, with both
		// corners bent at radius 50.
		ArcObject arc = new ArcObject(new Vec3[] {new Vec3(0, 0, 300), new Vec3(200, 0, 300), new Vec3(200, 200, 300), new Vec3(200, 200, 500)}, new float[4], 0, false);
		arc.setTubeDiameter(25);
		arc.setTubeWall(2);
		arc.setBendRadius(50);
		scene.addObject(new ObjectInfo(arc, new CoordinateSystem(), "Tube"), null);
		ADSWindow w = window(scene);
		menu(w, "Export to CalculiX...");
		ExportCalculixPrompt p = await(ExportCalculixPrompt.class, x -> true);
		SwingUtilities.invokeAndWait(() -> find(p, JComboBox.class, x -> true).get(0).setSelectedIndex(ExportCalculixPrompt.MODEL_SOLID));
		click(p, "Export");
		assertTrue(message("Export to CalculiX").startsWith("Wrote"));
		// Splitting on "\n*" leaves each block starting with its keyword without the asterisk.
		// Node lines become id to point, and C3D8 lines become their 8 node ids.
		java.util.Map<Integer, Vec3> nodes = new java.util.HashMap<>();
		List<int[]> bricks = new ArrayList<>();
		String[] blocks = read(new File(dir.toFile(), "bent/CalculiX/bent_solid.inp")).split("\n\\*");
		for (String block : blocks)
			for (String line : block.split("\n"))
				if (line.matches("\\d+, .*")) {
					String[] s = line.split(",\\s*");
					if (block.startsWith("NODE, NSET=NALL"))
						nodes.put(Integer.parseInt(s[0]), new Vec3(Double.parseDouble(s[1]), Double.parseDouble(s[2]), Double.parseDouble(s[3])));
					else if (block.startsWith("ELEMENT, TYPE=C3D8"))
						bricks.add(Stream.of(s).skip(1).mapToInt(Integer::parseInt).toArray());
				}
		List<Vec3> line = arc.getCenterlinePoints(null);
		// Each node's distance to the nearest centreline segment must lie between the inner radius
		// 12.5 - 2 = 10.5 and the outer radius 12.5, with 0.3 of slack on each side.
		for (Vec3 n : nodes.values()) {
			double d = Double.MAX_VALUE;
			for (int i = 1; i < line.size(); i++)
				d = Math.min(d, n.distance(Intersect2.closestPointToLineSegment(line.get(i - 1), line.get(i), n)));
			assertTrue(d > 10.2 && d < 12.8, n + " lies " + d + " off the centre line");
		}
		assertTrue(bricks.size() > 1000);
		// f is 0 for corners 0 to 3 and 4 for corners 4 to 7. a and b point to the corner's
		// neighbours on its own face, and z points to the matching corner on the other face. For k
		// = 5: f = 4, a goes to c[6], b to c[4] and z to c[1]. The triple product must be positive
		// on the first face and negative on the second, where the winding reverses. Edges under 10
		// rule out twisted bricks whose edges cut across the tube.
		for (int[] c : bricks)
			for (int k = 0; k < 8; k++) {
				int f = k / 4 * 4;
				Vec3 o = nodes.get(c[k]), a = nodes.get(c[f + (k + 1) % 4]).minus(o), b = nodes.get(c[f + (k + 3) % 4]).minus(o), z = nodes.get(c[(k + 4) % 8]).minus(o);
				assertTrue(a.cross(b).dot(z) * (f == 0 ? 1 : -1) > 0, "brick " + java.util.Arrays.toString(c) + " corner " + k);
				assertTrue(a.length() < 10 && b.length() < 10, "twisted brick " + java.util.Arrays.toString(c));
			}
		SwingUtilities.invokeAndWait(() -> { for (Window x : Window.getWindows()) x.dispose(); });
	}

	@Test
	void openFoamCaseTakesTheAdvancedValuesAndKeepsThem() throws Exception {
		ADSWindow w = frame();
		menu(w, "Export to OpenFOAM...");
		ExportOpenFOAMDialog d = await(ExportOpenFOAMDialog.class, x -> true);
		click(d, "Advanced...");
		AdvancedOpenFOAMExportDialog adv = await(AdvancedOpenFOAMExportDialog.class, x -> true);
		SwingUtilities.invokeAndWait(() -> {
			// The fields are found by the text they show, 500 and 20. The new values 750 and 32
			// must appear as endTime and as the first cell count in blockMeshDict.
			find(adv, JTextField.class, x -> x.getText().equals("500")).get(0).setText("750");
			find(adv, JTextField.class, x -> x.getText().equals("20")).get(0).setText("32");
		});
		click(adv, "Export");
		// Gives the advanced dialog's Export time to run before the main Export is clicked.
		Thread.sleep(300);
		click(d, "Export");
		assertTrue(message("Export to OpenFOAM").startsWith("Wrote"));
		File c = new File(dir.toFile(), "frame/OpenFOAM");
		assertTrue(read(new File(c, "system/controlDict")).contains("endTime         750;"));
		assertTrue(read(new File(c, "system/blockMeshDict")).contains("(0 1 2 3 4 5 6 7) (32 8 8)"));
		// These values come from settings this test does not change.
		assertTrue(read(new File(c, "system/snappyHexMeshDict")).contains("locationInMesh (12.0001 3.0001 5.0005);"));
		assertTrue(read(new File(c, "system/decomposeParDict")).contains("numberOfSubdomains 2;"));
		assertTrue(read(new File(c, "constant/triSurface/car.stl")).contains("facet normal"));

		// The next export opens the advanced settings with these values.
		menu(w, "Export to OpenFOAM...");
		// x != d and x != adv make await skip the first dialogs and find the newly opened ones.
		ExportOpenFOAMDialog d2 = await(ExportOpenFOAMDialog.class, x -> x != d);
		click(d2, "Advanced...");
		AdvancedOpenFOAMExportDialog adv2 = await(AdvancedOpenFOAMExportDialog.class, x -> x != adv);
		AtomicBoolean kept = new AtomicBoolean();
		SwingUtilities.invokeAndWait(() -> kept.set(!find(adv2, JTextField.class, x -> x.getText().equals("750")).isEmpty()));
		assertTrue(kept.get());
		SwingUtilities.invokeAndWait(() -> { for (Window x : Window.getWindows()) x.dispose(); });
	}

	/** A 1000 mm tube held at x = 0 by the crash test marker, a box impactor coming down at x = 800. */
	private ADSWindow crashScene(Vec3 direction) throws Exception {
		Scene scene = Scene.createDefault();
		scene.setScale(1.0);
		// A tube 1000 long, 50 across with a 3 wall. Properties 5, 6 and 7 take the direction's x,
		// y and z, and properties 3 and 4 take 100 and 5.0, the values the peak force check below
		// uses.
		tube(scene, new Vec3(0, 0, 0), new Vec3(1000, 0, 0), 50, 3, "Beam");
		scene.addObject(new ObjectInfo(new CrashTestObject(), new CoordinateSystem(), "Crash Test"), null);
		CrashBoxImpactor box = new CrashBoxImpactor(100, 100, 100);
		box.setPropertyValue(3, 100.0);
		box.setPropertyValue(4, 5.0);
		box.setPropertyValue(6, direction.y);
		box.setPropertyValue(5, direction.x);
		box.setPropertyValue(7, direction.z);
		CoordinateSystem at = new CoordinateSystem();
		at.setOrigin(new Vec3(800, 300, 0));
		scene.addObject(new ObjectInfo(box, at, "Box"), null);
		return window(scene);
	}

	@Test
	void impactRunReportsTheSpringPeakForce() throws Exception {
		ADSWindow w = crashScene(new Vec3(0, -1, 0));
		menu(w, "Impact Analysis (Selected Object)");
		String report = message("Impact Analysis");
		Matcher m = Pattern.compile("peak force ([0-9.]+) N").matcher(report);
		assertTrue(m.find(), report);
		// An undamped mass on the cantilever spring k = 3EI/L^3 peaks at F = v sqrt(k m).
		double inertia = Math.PI / 64 * (Math.pow(50, 4) - Math.pow(44, 4)), k = 3 * 200000 * inertia / Math.pow(800, 3);
		assertEquals(5.0 * Math.sqrt(k * 1000 * 100), Double.parseDouble(m.group(1)), 0.02 * 5.0 * Math.sqrt(k * 1000 * 100));
		assertTrue(report.contains("Peak stress"));
		SwingUtilities.invokeAndWait(() -> { for (Window x : Window.getWindows()) x.dispose(); });
	}

	@Test
	void impactorMovingAwayMisses() throws Exception {
		ADSWindow w = crashScene(new Vec3(0, 1, 0));
		boolean[] hit = new boolean[1];
		// Calls simulate directly on the event thread. The box starts at y = 300 and moves along
		// +y, away from the tube at y = 0, so it must report no hit, but a message box is still
		// shown.
		SwingUtilities.invokeAndWait(() -> hit[0] = new ImpactObjectAnalysis(new StructuralAnalysis(w)).simulate(null));
		assertFalse(hit[0]);
		assertNotNull(message("Impact Analysis"));
		SwingUtilities.invokeAndWait(() -> { for (Window x : Window.getWindows()) x.dispose(); });
	}
}
