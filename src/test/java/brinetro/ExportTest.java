/*
 * Builds small scenes in a temporary directory, opens a window on each, drives the tube notch,
 * tube bend and plate exporters, and reads back the files they write. The first test puts a notch
 * ring and a bend marker under a bent tube. It then checks the unrolled notch positions that come
 * back, plus the G-code text and PDFs written under a folder named after the scene. The second
 * test calls the unrolling directly on a straight tube with a saddle cope and an end cut, and
 * checks the extents against hand-worked geometry. Each windowed test disposes its window on the
 * event thread in a finally block.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.object.ToolPath;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tube notch and bend G-code and PDFs, plate G-code, and the unrolling they rest on. */
class ExportTest {
	/**
	 * JUnit gives each test a fresh temporary directory, and the scenes point their directory here
	 * so every export lands under it.
	 */
	@TempDir
	Path dir;

	/**
	 * Builds an open arc tube through the given vertices with wall 0.095 and bend radius 6, links
	 * it to the scene and adds it. The bend radius sets how much straight length each corner loses
	 * in the expected figures below.
	 */
	private static ObjectInfo tube(Scene scene, Vec3 v[], double od, CoordinateSystem cs, String name) {
		ArcObject arc = new ArcObject(v, new float[v.length], 0, false);
		arc.setTubeDiameter(od);
		arc.setTubeWall(0.095);
		arc.setBendRadius(6.0);
		arc.setScene(scene);
		ObjectInfo info = new ObjectInfo(arc, cs, name);
		scene.addObject(info, null);
		return info;
	}

	/** A notch curve in world coordinates under the tube. */
	private static ObjectInfo notch(Scene scene, ObjectInfo tube, Vec3 pts[], boolean closed, String name) {
		// Identity coordinates make the notch points world coordinates, and the curve is linked
		// both ways (child list and parent) before it is added to the scene.
		ObjectInfo info = new ObjectInfo(new ToolPath(pts, new float[pts.length], 0, closed), new CoordinateSystem(), name);
		tube.addChild(info, tube.getChildren().length);
		info.setParent(tube);
		scene.addObject(info, null);
		return info;
	}

	/**
	 * Returns n points evenly spaced on a circle of radius r about c, in the plane of a and b,
	 * starting on the a axis. With a and b square to a tube leg and r equal to its radius, this
	 * makes a square end cut.
	 */
	private static Vec3[] ring(Vec3 c, Vec3 a, Vec3 b, double r, int n) {
		Vec3 p[] = new Vec3[n];
		for (int i = 0; i < n; i++)
			p[i] = c.plus(a.times(r * Math.cos(2 * Math.PI * i / n))).plus(b.times(r * Math.sin(2 * Math.PI * i / n)));
		return p;
	}

	/**
	 * Average unrolled x of a notch, which places it along the tube; an empty notch gives 0.
	 */
	private static double mean(ExportTubeNotchGCode.UnrolledNotch n) {
		return n.points.stream().mapToDouble(p -> p.x).average().orElse(0);
	}

	@Test
	void tubeExportsWriteGCodeAndPdfs() throws Exception {
		Scene scene = Scene.createDefault();
		// Legs are 14, 20 and 24 long with two right-angle corners. With bend radius 6, each
		// corner takes 6 off both of its legs and adds a 3π arc, so the total is 58 - 24 + 6π = 34
		// + 6π, as the header check below expects.
		Vec3 u[] = {new Vec3(-10, 10, 0), new Vec3(-10, -4, 0), new Vec3(10, -4, 0), new Vec3(10, 20, 0)};
		// The coordinate system only shifts by (1.5, 0, -5), so the first vertex lands at world
		// (-8.5, 10, -5), where the ring is centred.
		ObjectInfo t = tube(scene, u, 1.75, new CoordinateSystem(new Vec3(1.5, 0, -5), Vec3.vz(), Vec3.vy()), "RoundTubeBend_1");
		// Radius 0.875 is half the 1.75 diameter. The ring lies in the x-z plane across the first
		// leg, which runs along -y, so it unrolls to x = 0.
		notch(scene, t, ring(new Vec3(-8.5, 10, -5), new Vec3(1, 0, 0), new Vec3(0, 0, 1), 0.875, 32), true, "Notch 0 32");
		// Three points 8 along the first leg (y from 10 down to 2), at z = -5 + 0.875 on the tube
		// surface, forming an open marker curve.
		notch(scene, t, new Vec3[] {new Vec3(-8.6, 2, -4.125), new Vec3(-8.5, 2, -4.125), new Vec3(-8.4, 2, -4.125)}, false, "Bend Marker 1");
		scene.setName("Export_Test.ads");
		scene.setDirectory(dir.toString());
		ADSWindow w = StartTest.openWindow(scene);
		try {
			// The result is keyed by tube; the checks expect the end ring first and the marker
			// second.
			HashMap<ObjectInfo, Vector<ExportTubeNotchGCode.UnrolledNotch>> out = new ExportTubeNotchGCode(w).exportArcTubeGCode(5.5, true, -1, null);
			Vector<ExportTubeNotchGCode.UnrolledNotch> notches = out.get(t);
			assertEquals(2, notches.size());
			Vector<Double> len = ((ArcObject) t.getObject()).getArcSegmentLength(true, false);
			assertEquals(0.0, mean(notches.get(0)), 1e-6);
			// The marker is expected at the sum of the first two segment lengths the arc reports.
			assertEquals(len.get(0) + len.get(1), mean(notches.get(1)), 0.01);
			File parts = new File(dir.toFile(), "Export_Test/tubenotches/parts/RoundTubeBend_1.gcode");
			String g = Files.readString(parts.toPath());
			assertTrue(g.contains("; File Name: Export_Test.ads"));
			// ExportTubeNotchGCode.num formats the expected length, so the string match uses the
			// exporter's own number format.
			assertTrue(g.contains("; Total Length: " + ExportTubeNotchGCode.num(34 + 6 * Math.PI)), g);

			// The bend export runs from the constructor and its file is read on the next line.
			new ExportTubeBendGCode(w, true);
			String b = Files.readString(new File(dir.toFile(), "Export_Test/tubebends/parts/RoundTubeBend_1.gcode").toPath());
			// Y8 is the straight feed before each bend: 14 - 6 on the first leg, and 20 - 12 on
			// the middle leg, which sits between two corners; C90 is the right-angle corner.
			assertTrue(b.contains("G1 Y8.0000 B0.0000 C90.0000\n; Bend 2\nG1 Y8.0000 B0.0000 C90.0000"), b);
			// The last leg feeds 24 - 6 = 18 before the program end M30.
			assertTrue(b.contains("G1 Y18.0000\nM30"), b);

			for (File pdf : new File[] {w.exportArcTubeNotchPDF(), w.exportArcTubeBendPDF()})
				try (PDDocument doc = Loader.loadPDF(pdf)) {
					// Each PDF is expected two folders below the one named after the scene.
					assertTrue(pdf.getParentFile().getParentFile().getName().equals("Export_Test"));
					assertTrue(doc.getNumberOfPages() >= 1);
				}
		} finally {
			// Disposes on the event thread and waits, so the window is gone before the next test
			// runs.
			SwingUtilities.invokeAndWait(w::dispose);
		}
	}

	/**
	 * Tube A has radius 1 and runs along x from 0 to 10.
	 */
	@Test
	void unrolledCopeOfEqualTubesSpansOneRadius() {
		Scene scene = Scene.createDefault();
		ObjectInfo t = tube(scene, new Vec3[] {new Vec3(0, 0, 0), new Vec3(10, 0, 0)}, 2.0, new CoordinateSystem(), "A");
		// Tube A (r 1) meets a tube of radius 1 along y through x = 10: x = 10 - sqrt(1 - sin^2).
		Vec3 cope[] = new Vec3[32];
		for (int i = 0; i < 32; i++) {
			double a = 2 * Math.PI * i / 32;
			// Each cope point sits at x = 10 - |cos a|. It reaches x = 9 at a = 0 and π and x = 10
			// at a = π/2, a depth of one radius.
			cope[i] = new Vec3(10 - Math.sqrt(1 - Math.pow(Math.sin(a), 2)), Math.cos(a), Math.sin(a));
		}
		notch(scene, t, cope, true, "Cope");
		// A cut half a unit behind the first end: the stock, and x, start there.
		notch(scene, t, ring(new Vec3(-0.5, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1), 1.0, 32), true, "End");
		ArcObject arc = (ArcObject) t.getObject();
		// The 2π argument equals the circumference of this radius-1 tube.
		Vector<ExportTubeNotchGCode.UnrolledNotch> all = ExportTubeNotchGCode.unrollNotches(t, new ExportTubeNotchGCode.TubePath(t, arc), 2 * Math.PI, 0.0);
		// The end cut at x = -0.5 unrolls to x = 0, so x is measured from it.
		assertEquals(0.0, mean(all.get(0)), 1e-9);
		ExportTubeNotchGCode.UnrolledNotch n = all.get(1);
		double minX = n.points.stream().mapToDouble(p -> p.x).min().getAsDouble(), maxX = n.points.stream().mapToDouble(p -> p.x).max().getAsDouble();
		double minY = n.points.stream().mapToDouble(p -> p.y).min().getAsDouble(), maxY = n.points.stream().mapToDouble(p -> p.y).max().getAsDouble();
		// The deepest cope point at tube x = 9 becomes 9 + 0.5 = 9.5 once x starts at the end cut.
		assertEquals(9.5, minX, 1e-9);
		assertEquals(1.0, maxX - minX, 1e-9);
		// 32 samples spaced 2π/32 apart cover 31 steps, one step short of closing the circle.
		assertEquals(2 * Math.PI * 31 / 32, maxY - minY, 1e-9);
	}

	@Test
	void plateGCodeIsTheOutlineGrownByHalfTheKerf() throws Exception {
		Scene scene = Scene.createDefault();
		// A kerf of 0.1 grows each side by half of it, 0.05, so the ±1.15 square (2.3 wide)
		// reports 2.3 + 0.1 = 2.4.
		scene.setKerfSize(0.1);
		Curve c = new Curve(new Vec3[] {new Vec3(-1.15, -1.15, 0), new Vec3(-1.15, 1.15, 0), new Vec3(1.15, 1.15, 0), new Vec3(1.15, -1.15, 0)}, new float[4], 0, true);
		c.setPlateMaterialThickness(0.25);
		ObjectInfo plate = new ObjectInfo(c, new CoordinateSystem(new Vec3(0, 1.2, 0), Vec3.vz(), Vec3.vy()), "plate");
		scene.addObject(plate, null);
		scene.setName("Plate_Test.ads");
		scene.setDirectory(dir.toString());
		ADSWindow w = StartTest.openWindow(scene);
		try {
			// The selection is set on the event thread and waited on before the export below runs
			// on it.
			SwingUtilities.invokeAndWait(() -> w.setSelection(plate));
			new ExportPolyTableGCode().exportGroupGCodeHeadless(w);
			String g = Files.readString(new File(dir.toFile(), "Plate_Test/platecuts/parts/plate.gcode").toPath());
			assertTrue(g.contains("; Size: 2.4000 x 2.4000"), g);
			assertTrue(g.contains("; Material Thickness: 0.2500"), g);
		} finally {
			SwingUtilities.invokeAndWait(w::dispose);
		}
	}
}
