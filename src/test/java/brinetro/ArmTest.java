/*
 * Drives the application window to add a robotic arm, pose it, save and reload it, render a scene
 * through a camera, run the arm simulation along a tool path, and compute five-axis finishing
 * passes with ThreePlusTwoFunctions. Each windowed test opens its own window on a default scene
 * and disposes it at the end. Work that runs on a background thread is awaited by joining threads
 * by name. An empty invokeAndWait then lets queued Swing events finish before the test reads the
 * scene.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.animation.ArrayKeyframe;
import brinetro.arms.ArmControlDialog;
import brinetro.arms.ArmSimulation;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.mill.SurfacePointContainer;
import brinetro.mill.ThreePlusTwoFunctions;
import brinetro.object.ArcObject;
import brinetro.object.Cube;
import brinetro.object.ObjectInfo;
import brinetro.object.RoboticArm;
import brinetro.object.SceneCamera;
import brinetro.object.SplineMesh;
import brinetro.object.ToolPath;
import brinetro.ui.ProgressDialog;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The robotic arm, arm simulation and five-axis finishing, run through the window. */
class ArmTest {

	/**
	 * Runs on the event thread and waits for it, disposing every JDialog that is open, not only
	 * the one a command just showed.
	 */
	static void closeDialogs() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof javax.swing.JDialog)
					w.dispose();
		});
	}

	/**
	 * The one-element array carries the lambda's result out of the event thread; dialogs the
	 * command leaves open are closed before returning.
	 */
	static ObjectInfo roboticArm(ADSWindow window) throws Exception {
		ObjectInfo[] info = new ObjectInfo[1];
		SwingUtilities.invokeAndWait(() -> info[0] = window.addRoboticArmCommand());
		closeDialogs();
		return info[0];
	}

	@Test
	void armPosePutsTheTipWhereTheJointAnglesSay() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		ObjectInfo info = roboticArm(window);
		RoboticArm arm = (RoboticArm) info.getObject();
		// Shoulder 90 deg lays the arm along -x: base 4 high, links 20 + 20 + 4 + tool 4 = 48 long.
		arm.applyPoseKeyframe(new ArrayKeyframe(new double[] {0, Math.PI / 2, 0, 0, 0, 0}));
		// Bounds of the posed arm; with the shoulder at 90 deg the whole length lies along -x, so
		// minx is -48.
		BoundingBox b = arm.getBounds();
		assertEquals(-48.0, b.minx, 1e-6);
		// Elbow -90 deg turns the forearm back up from the elbow at (-20, 4): tip at y = 4 + 20 + 4 + 4.
		arm.applyPoseKeyframe(new ArrayKeyframe(new double[] {0, Math.PI / 2, -Math.PI / 2, 0, 0, 0}));
		assertEquals(32.0, arm.getBounds().maxy, 1e-6);
		// A pose outside the joint limits is clamped (elbow limit 150 deg).
		arm.applyPoseKeyframe(new ArrayKeyframe(new double[] {0, 0, Math.PI, 0, 0, 0}));
		// The keyframe read back holds the clamped value: index 2 (elbow) asked for pi, 180 deg,
		// and is held at 150 deg.
		assertEquals(Math.toRadians(150), ((ArrayKeyframe) arm.getPoseKeyframe()).val[2], 1e-9);
		window.dispose();
	}

	@Test
	void roboticArmSavesAndLoads() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		RoboticArm arm = (RoboticArm) roboticArm(window).getObject();
		// Property index 3 gets a value that differs from its default, so the reload check below
		// tests that the value was saved.
		arm.setPropertyValue(3, 12.5);
		arm.applyPoseKeyframe(new ArrayKeyframe(new double[] {0.1, 0.2, 0.3, 0.4, 0.5, 0.6}));
		// The scene is written to a temporary .ads file and read back with new Scene(f), without a
		// window.
		File f = Files.createTempFile("arm", ".ads").toFile();
		window.getScene().writeToFile(f);
		RoboticArm loaded = null;
		// Keeps the last RoboticArm in the loaded scene; if none is found, loaded stays null and
		// the next line throws.
		for (ObjectInfo info : new Scene(f).getObjects())
			if (info.getObject() instanceof RoboticArm)
				loaded = (RoboticArm) info.getObject();
		assertEquals(12.5, (Double) loaded.getPropertyValue(3), 1e-12);
		assertArrayEquals(new double[] {0.1, 0.2, 0.3, 0.4, 0.5, 0.6}, ((ArrayKeyframe) loaded.getPoseKeyframe()).val, 1e-12);
		window.dispose();
	}

	@Test
	void cameraRendersTheSceneInFront() {
		// A plain Scene with no window, so rendering is tested without the UI.
		Scene scene = new Scene();
		scene.addObject(new ObjectInfo(new Cube(2, 2, 2), new CoordinateSystem(), "Cube"), null);
		// A two-point arc from (-3,-3,0) to (3,-3,0), below the cube, with zero smoothness for
		// both points.
		scene.addObject(new ObjectInfo(new ArcObject(new Vec3[] {new Vec3(-3, -3, 0), new Vec3(3, -3, 0)}, new float[2], 0, false), new CoordinateSystem(), "Tube"), null);
		// Looking along -z at the cube from 10 away: the cube covers the middle, not the corner.
		CoordinateSystem cs = new CoordinateSystem(new Vec3(0, 0, 10), new Vec3(0, 0, -1), Vec3.vy());
		// Renders 120 x 80; pixel (3,3) in the corner serves as the background colour for the
		// checks that follow.
		BufferedImage img = (BufferedImage) new SceneCamera().renderScene(scene, 120, 80, new ApplicationPreferences().getTexturePreviewRenderer(), cs).getImage();
		assertEquals(120, img.getWidth());
		// The centre pixel differs from the corner, so the cube was drawn.
		assertNotEquals(img.getRGB(3, 3), img.getRGB(60, 40));
		// The tube (1.75 across, centre line at y 61) is drawn solid, not as a line.
		assertNotEquals(img.getRGB(3, 3), img.getRGB(60, 58));
		assertNotEquals(img.getRGB(3, 3), img.getRGB(60, 64));
		// Looking away from it, all inside the view's 1-px border is background: the camera's own icon is left out.
		cs = new CoordinateSystem(new Vec3(0, 0, 10), new Vec3(0, 0, 1), Vec3.vy());
		// The camera object sits exactly at the viewpoint, so the render must leave out its own
		// icon.
		scene.addObject(new ObjectInfo(new SceneCamera(), cs.duplicate(), "Arm Camera"), null);
		img = (BufferedImage) new SceneCamera().renderScene(scene, 120, 80, new Renderer(), cs).getImage();
		// Loops over x 1..118 and y 1..78, skipping only the outermost pixel ring.
		for (int x = 1; x < 119; x++)
			for (int y = 1; y < 79; y++)
				assertEquals(img.getRGB(3, 3), img.getRGB(x, y));
	}

	@Test
	void simulationFollowsAToolPathAndCloseRemovesTheArm() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		// Object count before the simulation, used to check what the simulation adds and what
		// close removes.
		int before = window.getScene().getNumObjects();
		ArmSimulation[] sim = new ArmSimulation[1];
		SwingUtilities.invokeAndWait(() -> sim[0] = window.armSimulationCommand());
		// Starting the simulation adds ten objects to the scene.
		assertEquals(before + 10, window.getScene().getNumObjects());
		// A straight 4-long tool path along x at y 25, z 18; the tip should end at (4,25,18).
		ObjectInfo path = new ObjectInfo(new ToolPath(new Vec3[] {new Vec3(0, 25, 18), new Vec3(4, 25, 18)}, new float[2], 0, false), new CoordinateSystem(), "Path");
		// Add, select and follow happen in one event-thread task, so followToolPath sees the new
		// path as the selection.
		SwingUtilities.invokeAndWait(() -> {
			window.addObject(path, null);
			window.setSelection(path);
			sim[0].followToolPath();
		});
		// The follow runs on a thread named "ArmToolPathFollow"; each such thread is joined for up
		// to 30 s. If it has already ended, nothing is joined.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if ("ArmToolPathFollow".equals(t.getName()))
				t.join(30000);
		// Empty task: returns only after events queued by the follow thread have run.
		SwingUtilities.invokeAndWait(() -> {});
		// The welding tip cylinder (4 long) ends at the tool tip.
		Vec3 tip = sim[0].weldingTipInfo.getCoords().fromLocal().times(new Vec3(0, 2, 0));
		assertTrue(tip.distance(new Vec3(4, 25, 18)) < 0.5, "tip at " + tip);
		// Clicks Close on each displayable ArmControlDialog, found by searching its component
		// tree.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof ArmControlDialog && w.isDisplayable())
					closeButton((ArmControlDialog) w).doClick();
		});
		SwingUtilities.invokeAndWait(() -> {});
		// Only the added tool path remains: closing removed all ten simulation objects.
		assertEquals(before + 1, window.getScene().getNumObjects());
		window.dispose();
	}

	/**
	 * Depth-first search of the container tree; returns the first JButton with the text "Close",
	 * or null if none.
	 */
	static javax.swing.JButton closeButton(java.awt.Container c) {
		for (java.awt.Component k : c.getComponents()) {
			if (k instanceof javax.swing.JButton && "Close".equals(((javax.swing.JButton) k).getText()))
				return (javax.swing.JButton) k;
			javax.swing.JButton b = (k instanceof java.awt.Container ? closeButton((java.awt.Container) k) : null);
			if (b != null)
				return b;
		}
		return null;
	}

	@Test
	void rippledSurfaceGivesAFinishingPass() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		// A 24 x 24 grid spanning -24..24 in x and z. Its height 3 sin(2 pi r / 12) e^(-0.018 r)
		// is a ripple of wavelength 12 that dies away with distance; at r = 3 the height is 3 x 1
		// x 0.947, about 2.84.
		Vec3[][] pts = new Vec3[24][24];
		float[] s = new float[24];
		for (int u = 0; u < 24; u++) {
			s[u] = 1.0f;
			for (int v = 0; v < 24; v++) {
				double x = (u / 23.0 - 0.5) * 48, z = (v / 23.0 - 0.5) * 48, r = Math.hypot(x, z);
				pts[u][v] = new Vec3(x, 3 * Math.sin(r / 12 * Math.PI * 2) * Math.exp(-r * 0.018), z);
			}
		}
		// SplineMesh with smoothing method 3, open in both directions, converted to a triangle
		// mesh with tolerance 0.05 before the pass is computed.
		window.addObject(new ObjectInfo(new SplineMesh(pts, s, s, 3, false, false).convertToTriangleMesh(0.05), new CoordinateSystem(), "Ripple Surface"), null);
		Properties bit = new Properties();
		// The bit diameter is passed through a Properties object under this key.
		bit.setProperty("ads.export_mill_5axis_bit_diameter", "0.25");
		Vector<SurfacePointContainer> pass = new ThreePlusTwoFunctions().calculateFinishingRoutingPassWithBC(window, new Properties(), bit, 0.0, 0.0, 0.15, 0, 0.0,
				true, true, false, false, 4, new Vector<>(), 1, true, new ProgressDialog("Finishing"), false);
		// The pass has points, and a ToolPath whose name starts with "Finishing" was added to the
		// window's scene.
		assertFalse(pass.isEmpty());
		assertTrue(window.getScene().getObjects().stream().anyMatch(i -> i.getObject() instanceof ToolPath && i.getName().startsWith("Finishing")));
		window.dispose();
	}

	@Test
	void tiltedPassOnAFlatTopKeepsTheBitRadiusAboveIt() {
		Scene scene = Scene.createDefault();
		ADSWindow[] w = new ADSWindow[1];
		try {
			// openWindow throws checked exceptions; the test method does not declare them, so they
			// are rethrown unchecked.
			w[0] = StartTest.openWindow(scene);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// A 10 x 2 x 10 slab with its top at y = 1; B 45 tilts the tool, the offset follows the normal (up).
		w[0].addObject(new ObjectInfo(new Cube(10, 2, 10), new CoordinateSystem(), "Slab"), null);
		Properties bit = new Properties();
		bit.setProperty("ads.export_mill_5axis_bit_diameter", "0.5");
		// Passes null for the first Properties and for the progress dialog.
		Vector<SurfacePointContainer> pass = new ThreePlusTwoFunctions().calculateFinishingRoutingPassWithBC(w[0], null, bit, 30.0, 45.0, 0.5, 2, 0.1,
				false, false, false, false, 2, new Vector<>(), 1, true, null, false);
		assertFalse(pass.isEmpty());
		int top = 0;
		// Only points whose normal is within 0.99 of straight up count as top-face points.
		for (SurfacePointContainer p : pass)
			if (p.normal.y > 0.99) {
				top++;
				// Tool point height is top 1 + bit radius 0.25 + 0.1 = 1.35, straight above the
				// surface along its normal.
				assertEquals(1.0 + 0.25 + 0.1, p.toolPoint.y, 1e-9);
				// The tool axis tilted 45 deg has y component cos 45 deg, about 0.7071.
				assertEquals(Math.cos(Math.toRadians(45)), p.toolDirection.y, 1e-9);
			}
		// More than 100 top-face points guards against a pass that only touches the edges.
		assertTrue(top > 100);
		// Rest machining after the same pass leaves nothing to cut; compacting a flat row leaves its ends.
		assertTrue(new ThreePlusTwoFunctions().calculateFinishingRoutingPassWithBC(w[0], null, bit, 30.0, 45.0, 0.5, 2, 0.1, false, false, true, false, 2,
				pass, 1, true, null, false).isEmpty());
		w[0].dispose();
	}

	/** A gentle dome (radius 500, 0.5 wide facets): compacting a row keeps the points its straight runs would cut under. */
	@Test
	void compactedRowFollowsAGentleDome() throws Exception {
		// 97 vertex pairs at x = -24..24 in 0.5 steps, each pair at z = -2 and z = 2, with height
		// y = -x^2/1000. At x = 24 that gives y = -0.576.
		Vec3[] vert = new Vec3[2 * 97];
		int[][] faces = new int[2 * 96][];
		for (int i = 0; i < 97; i++) {
			double x = -24 + 0.5 * i;
			vert[2 * i] = new Vec3(x, -x * x / 1000, -2);
			vert[2 * i + 1] = new Vec3(x, -x * x / 1000, 2);
			// Each 0.5-wide strip between pair i-1 and pair i is split into two triangles, at face
			// indexes 2i-2 and 2i-1.
			if (i > 0) {
				faces[2 * i - 2] = new int[] {2 * i - 2, 2 * i - 1, 2 * i};
				faces[2 * i - 1] = new int[] {2 * i - 1, 2 * i + 1, 2 * i};
			}
		}
		ADSWindow w = StartTest.openWindow(Scene.createDefault());
		w.addObject(new ObjectInfo(new brinetro.object.TriangleMesh(vert, faces), new CoordinateSystem(), "Dome"), null);
		Properties bit = new Properties();
		// The two calls differ only in the last argument, which turns compacting on.
		Vector<SurfacePointContainer> full = new ThreePlusTwoFunctions().calculateFinishingRoutingPassWithBC(w, null, bit, 0.0, 0.0, 0.15, 2, 0.0, false, false, false, false, 1, new Vector<>(), 1, false, null, false);
		Vector<SurfacePointContainer> compact = new ThreePlusTwoFunctions().calculateFinishingRoutingPassWithBC(w, null, bit, 0.0, 0.0, 0.15, 2, 0.0, false, false, false, false, 1, new Vector<>(), 1, false, null, true);
		assertTrue(compact.size() < full.size());
		// Every dropped tool point lies on the line between the kept ones around it in its row.
		for (SurfacePointContainer p : full)
			for (int k = 1; k < compact.size(); k++) {
				Vec3 a = compact.get(k - 1).toolPoint, b = compact.get(k).toolPoint;
				if (a.z == p.toolPoint.z && b.z == p.toolPoint.z && a.x <= p.toolPoint.x && p.toolPoint.x <= b.x)
					assertEquals(a.y + (b.y - a.y) * (p.toolPoint.x - a.x) / (b.x - a.x), p.toolPoint.y, 1e-3, p.toolPoint.toString());
			}
		w.dispose();
	}

	@Test
	void finishingPassOnARoundTubeMeshStaysOffItsSurface() throws Exception {
		// A 1.75 OD tube along z, meshed with Round Tube to Mesh; B 0 / C 0 drops the tool down y onto it.
		Scene scene = Scene.createDefault();
		// The tube runs along z from -5 to 5; its OD of 1.75 gives a 0.875 radius about the z
		// axis.
		ArcObject arc = new ArcObject(new Vec3[] {new Vec3(0, 0, -5), new Vec3(0, 0, 5)}, new float[2], 0, false);
		arc.setTubeDiameter(1.75);
		scene.addObject(new ObjectInfo(arc, new CoordinateSystem(), "Tube"), null);
		ADSWindow window = StartTest.openWindow(scene);
		SwingUtilities.invokeAndWait(() -> {
			// The tube is the last object added, so its index is getNumObjects() - 1.
			window.setSelection(scene.getNumObjects() - 1);
			window.roundTubeToMeshCommand();
		});
		// CAM -> Five Axis Finishing... with C 0 and B 0 (the first two fields); the bit is the 0.25 default.
		SwingUtilities.invokeLater(InAppTestsTest.find(window.getComponent().getJMenuBar(), JMenuItem.class, "Five Axis Finishing...")::doClick);
		JDialog d = MachineSettingsTest.waitForDialog("Five Axis Finishing Path Generation");
		SwingUtilities.invokeAndWait(() -> {
			// The first text field's parent holds the dialog's fields; the first two text fields
			// in that panel are set to 0.
			Component[] fields = InAppTestsTest.find(d.getContentPane(), JTextField.class, null).getParent().getComponents();
			Stream.of(fields).filter(k -> k instanceof JTextField).limit(2).forEach(k -> ((JTextField) k).setText("0"));
			InAppTestsTest.find(d.getContentPane(), AbstractButton.class, "OK").doClick();
		});
		ObjectInfo path = null;
		// Polls up to 600 times at 50 ms, 30 s in all, for a path named "Finishing B0.0 C0.0"; if
		// none appears, path stays null and the next line throws.
		for (int i = 0; i < 600 && path == null; i++, Thread.sleep(50))
			path = scene.getObjects().stream().filter(o -> o.getName().startsWith("Finishing B0.0 C0.0")).findFirst().orElse(null);
		Vec3[] pts = ((ToolPath) path.getObject()).getVertexPositions();
		assertTrue(pts.length > 100);
		// Each tool point keeps the bit radius off the tube: its 24 flats lie up to 0.875 (1 - cos 7.5 deg) inside the 0.875 circle.
		for (Vec3 p : pts)
			assertTrue(Math.hypot(p.x, p.y) - 0.875 > 0.125 - 0.875 * (1 - Math.cos(Math.PI / 24)) - 1e-9, p.toString());
		SwingUtilities.invokeAndWait(window::dispose);
	}
}
