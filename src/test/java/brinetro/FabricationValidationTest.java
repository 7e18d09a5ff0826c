/*
 * Checks the fabrication warnings and the price estimate for a bent tube, and the stock price of a
 * solid bar. The first test overwrites ads.properties in the settings path with a bend price, then
 * restores or deletes it in finally. It adds a notch curve under the tube between runs and builds
 * a new FabricationValidation for each query, so every run sees the current scene. The second test
 * fills a row vector directly from PhysicalMaterial for one bar.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Warnings and price rows for the visible tubes, with a price from ads.properties. */
class FabricationValidationTest {

	@Test
	void tubeGivesWarningsAndPriceRows() throws Exception {
		Scene scene = Scene.createDefault();
		scene.setUnits(3);
		ADSWindow window = StartTest.openWindow(scene);
		File f = new File(Settings.getSettingsPath(), "ads.properties");
		// Keeps the existing file bytes, or null if there is no file, so finally can put the
		// settings back exactly.
		byte[] before = f.exists() ? Files.readAllBytes(f.toPath()) : null;
		try {
			// Replaces the whole file, so the bend price is the only setting present during the
			// test.
			Files.write(f.toPath(), "ads.manufacture_bend_price=12.5\n".getBytes());
			CoordinateSystem cs = new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy());
			// Two 40-long legs meet at one right-angle corner of radius 2; the bend check is
			// expected to reject this radius for a 1.75 tube.
			ArcObject arc = new ArcObject(new Vec3[] {new Vec3(), new Vec3(40, 0, 0), new Vec3(40, 40, 0)}, new float[3], 0, false);
			arc.setTubeDiameter(1.75);
			arc.setTubeWall(0.065);
			arc.setBendRadius(2.0);
			arc.setScene(scene);
			ObjectInfo tube = new ObjectInfo(arc, cs, "Tube");
			window.addObject(tube, null);

			// With no notch children, the tube gets exactly one notch error.
			Vector<?> notch = new FabricationValidation(window).getNotchErrors();
			assertEquals(1, notch.size());
			assertTrue(notch.get(0).toString().contains("must have notches"));
			Vector<?> bend = new FabricationValidation(window).getBendErrors();
			assertEquals(1, bend.size(), bend.toString());
			assertTrue(bend.get(0).toString().contains("bend radius is not supported"));

			// A plain two-point curve named like a notch, linked to the tube both ways before it
			// is added to the window.
			ObjectInfo ring = new ObjectInfo(new Curve(new Vec3[] {new Vec3(), new Vec3(0, 12, 0)}, new float[2], 0, false), cs.duplicate(), "Notch 0 2");
			tube.addChild(ring, 0);
			ring.setParent(tube);
			window.addObject(ring, null);
			// There is still one error, because a single notch covers only one end.
			assertEquals(1, new FabricationValidation(window).getNotchErrors().size(), "one notch does not cover both ends");
			Vector<Vector<String>> rows = new FabricationValidation(window).getPriceEstimate();
			assertEquals(4, rows.size(), rows.toString());
			assertTrue(rows.get(0).get(0).startsWith("Mild Steel"));
			// The material quantity is the tube length divided by 12.
			assertEquals(arc.getLength() / 12, Double.parseDouble(rows.get(0).get(1)), 1e-9);
			assertEquals("Tube Notching CNC Plasma", rows.get(1).get(0));
			// The notching row has quantity 1 at a cost of 9.0.
			assertEquals(1.0, Double.parseDouble(rows.get(1).get(1)), 1e-9);
			assertEquals(9.0, Double.parseDouble(rows.get(1).get(3)), 1e-9);
			assertEquals("1", rows.get(2).get(1));
			// The bend row uses the 12.5 price written to ads.properties above.
			assertEquals(12.5, Double.parseDouble(rows.get(2).get(3)), 1e-9);
			assertEquals(14.0, Double.parseDouble(rows.get(3).get(3)), 1e-9);
		} finally {
			// If there was no settings file before, the one written here is removed instead of
			// restored.
			if (before == null)
				f.delete();
			else
				Files.write(f.toPath(), before);
			window.dispose();
		}
	}

	@Test
	void stockPriceFollowsWeight() throws Exception {
		Scene scene = Scene.createDefault();
		ADSWindow window = StartTest.openWindow(scene);
		ArcObject arc = new ArcObject(new Vec3[] {new Vec3(), new Vec3(24, 0, 0)}, new float[2], 0, false);
		arc.setTubeDiameter(2.0);
		// A wall of 0 makes the bar solid, which the weight comment below assumes.
		arc.setTubeWall(0.0);
		ObjectInfo bar = new ObjectInfo(arc, new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy()), "Bar");
		Vector<Vector<String>> rows = new Vector<>();
		new PhysicalMaterial(window, window, scene).getMaterialPrice(rows, bar, 1.0);
		// a 2" solid steel bar weighs 0.284 * pi lb per inch, 1.5 $/lb, two feet
		assertEquals(2.0, Double.parseDouble(rows.get(0).get(1)), 1e-9);
		// The bar has an area of π square inches, times 0.284 gives about 0.892 lb per inch; then
		// ×12 ×1.5 ×2 gives about 32.12.
		assertEquals(0.284 * Math.PI * 12 * 1.5 * 2, Double.parseDouble(rows.get(0).get(3)), 1e-6);
		window.dispose();
	}
}
