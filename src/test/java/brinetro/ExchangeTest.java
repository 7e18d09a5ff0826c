/*
 * Round trips scenes through the exchange formats. STL files are written and read back, or read
 * from hand-built binary bytes. JSON is exported from the File menu and then imported. STEP output
 * is checked for record syntax, references, parenthesis balance, entity kinds, colour and
 * consistent edge use in the tube shell. It is imported back both headlessly and through the File
 * menu as B-rep. Results are compared by name, kind, bounding-box centre and size.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Cube;
import brinetro.object.Cylinder;
import brinetro.object.Folder;
import brinetro.object.ObjectInfo;
import brinetro.object.STEPBRepObject;
import brinetro.object.Sphere;
import brinetro.object.TriangleMesh;
import brinetro.texture.UniformTexture;
import brinetro.translators.JSONImporter;
import brinetro.translators.STLExporter;
import brinetro.translators.STLImporter;
import brinetro.translators.step.exporter.STEPExporter;
import brinetro.translators.step.importer.STEPImporter;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** STEP export (and import back), STL and JSON round trips. */
class ExchangeTest {
	@TempDir
	Path dir;

	/**
	 * Places the object at (x,y,z) with z as direction and y as up.
	 */
	private static ObjectInfo at(Object o, double x, double y, double z, String name) {
		return new ObjectInfo((brinetro.object.Object3D) o, new CoordinateSystem(new Vec3(x, y, z), Vec3.vz(), Vec3.vy()), name);
	}

	/** A cube, a sphere, a cylinder, an arc tube and a mesh, each at its own place. */
	private static Scene scene() {
		// The box gets a red uniform texture so its colour can be found in the STEP output.
		Scene s = new Scene();
		Cube box = new Cube(2, 4, 6);
		UniformTexture red = new UniformTexture();
		red.diffuseColor = new RGBColor(1, 0, 0);
		box.setTexture(red, red.getDefaultMapping(box));
		s.addObject(at(box, 10, 0, 0, "Box"), null);
		s.addObject(at(new Sphere(3, 3, 3), 0, 10, 0, "Ball"), null);
		s.addObject(at(new Cylinder(8, 2, 2, 1), 0, 0, 10, "Post"), null);
		ArcObject arc = new ArcObject(new Vec3[] {new Vec3(0, 0, 0), new Vec3(20, 0, 0), new Vec3(20, 20, 0)}, new float[3], 0, false);
		arc.setTubeDiameter(2);
		arc.setTubeWall(0.2);
		arc.setBendRadius(5);
		s.addObject(at(arc, -10, -10, 0, "Tube"), null);
		s.addObject(at(new Cube(1, 2, 3).convertToTriangleMesh(0.01), -5, 5, 5, "Mesh"), null);
		return s;
	}

	private static void assertVec(Vec3 expected, Vec3 actual, double tol) {
		assertEquals(expected.x, actual.x, tol);
		assertEquals(expected.y, actual.y, tol);
		assertEquals(expected.z, actual.z, tol);
	}

	@Test
	void stlExportThenImportKeepsTheTrianglesAndBounds() throws Exception {
		Scene s = new Scene();
		ObjectInfo cube = at(new Cube(2, 4, 6).convertToTriangleMesh(0.01), 5, 0, 0, "Cube");
		// Rotating 90 deg about z swaps the x and y sizes, so the 2 x 4 x 6 box reads back as 4 x
		// 2 x 6.
		cube.getCoords().setOrientation(0, 0, 90);
		s.addObject(cube, null);
		File f = dir.resolve("cube.stl").toFile();
		// A box writes 12 triangles; on import, shared corners merge into 8 vertices.
		assertEquals(12, STLExporter.writeSTL(s, f, false, 0.01));
		ObjectInfo back = STLImporter.readSTL(f);
		TriangleMesh mesh = assertInstanceOf(TriangleMesh.class, back.getObject());
		assertEquals(12, mesh.getFaceCount());
		assertEquals(8, mesh.getVertices().length);
		BoundingBox b = back.getTranslatedBounds();
		assertVec(new Vec3(5, 0, 0), b.getCenter(), 1e-6);
		assertVec(new Vec3(4, 2, 6), b.getSize(), 1e-6);
	}

	@Test
	void binarySTLIsReadAndSharedCornersBecomeOneVertex() throws Exception {
		// Binary STL layout: an 80-byte header, the triangle count at byte 80, then 50 bytes per
		// triangle (12 for the normal, 36 for three vertices, 2 for the attribute). Two triangles
		// need 84 + 100 bytes.
		java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(84 + 100).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		buf.putInt(80, 2);
		float tri[][] = {{0, 0, 0, 1, 0, 0, 0, 1, 0}, {1, 0, 0, 1, 1, 0, 0, 1, 0}};
		for (int t = 0; t < 2; t++)
			for (int k = 0; k < 9; k++)
				buf.putFloat(84 + 50 * t + 12 + 4 * k, tri[t][k]);
		File f = dir.resolve("quad.stl").toFile();
		Files.write(f.toPath(), buf.array());
		TriangleMesh mesh = (TriangleMesh) STLImporter.readSTL(f).getObject();
		assertEquals(2, mesh.getFaceCount());
		// The two triangles share (1,0,0) and (0,1,0), so 6 corners become 4 vertices.
		assertEquals(4, mesh.getVertices().length);
	}

	@Test
	void jsonExportFromTheFileMenuThenImportKeepsKindsNamesPositionsAndSizes() throws Exception {
		Scene s = scene();
		// The directory and scene name decide the output path, dir/Frame/json/Frame.json.
		s.setDirectory(dir.toString());
		s.setName("Frame.ads");
		ADSWindow window = StartTest.openWindow(s);
		JMenuItem export = menuItem(window, "Export JSON...");
		// invokeLater because the command shows a modal message, which closeDialog then disposes.
		SwingUtilities.invokeLater(export::doClick);
		closeDialog();
		window.dispose();
		Scene t = new Scene();
		List<ObjectInfo> back = JSONImporter.importJSON(dir.resolve("Frame/json/Frame.json").toFile(), t);
		// The JSON format carries tubes, curves, meshes and folders; cubes, spheres and cylinders are not part of it.
		assertEquals(2, back.size());
		ArcObject arc = assertInstanceOf(ArcObject.class, back.get(0).getObject());
		assertEquals("Tube", back.get(0).getName());
		assertVec(new Vec3(-10, -10, 0), back.get(0).getCoords().getOrigin(), 1e-9);
		assertEquals(2.0, arc.getTubeDiameter(), 1e-9);
		assertEquals(0.2, arc.getTubeWall(), 1e-9);
		assertEquals(5.0, arc.getBendRadius(), 1e-9);
		assertVec(new Vec3(20, 20, 0), arc.getVertexPositions()[2], 1e-9);
		assertInstanceOf(TriangleMesh.class, back.get(1).getObject());
		assertEquals("Mesh", back.get(1).getName());
		assertVec(new Vec3(-5, 5, 5), back.get(1).getTranslatedBounds().getCenter(), 1e-9);
		assertVec(new Vec3(1, 2, 3), back.get(1).getTranslatedBounds().getSize(), 1e-9);
		assertEquals(2, t.getNumObjects());
	}

	@Test
	void stepExportWritesAValidPart21FileThatImportsBack() throws Exception {
		File f = STEPExporter.exportFileHeadless(scene(), dir.resolve("scene.step").toFile(), true, 0.01, true);
		String text = Files.readString(f.toPath());
		assertTrue(text.startsWith("ISO-10303-21;\nHEADER;"));
		assertTrue(text.trim().endsWith("ENDSEC;\nEND-ISO-10303-21;"));
		// Only the records between "DATA;" and the last "ENDSEC;" are parsed.
		String data = text.substring(text.indexOf("DATA;") + 5, text.lastIndexOf("ENDSEC;"));
		Set<String> defined = new HashSet<>(), used = new HashSet<>();
		// Records are split at a semicolon that ends a line. Each must have the form "#n = body"
		// and define its id only once.
		for (String rec : data.trim().split(";\\s*\\n")) {
			Matcher m = Pattern.compile("^(#\\d+)\\s*=\\s*(.*)$", Pattern.DOTALL).matcher(rec.trim());
			assertTrue(m.matches(), rec);
			assertTrue(defined.add(m.group(1)), "duplicate " + m.group(1));
			// String literals are blanked so that parentheses or ids inside names are not counted.
			String body = m.group(2).replaceAll("'[^']*'", "''");
			assertEquals(body.chars().filter(c -> c == '(').count(), body.chars().filter(c -> c == ')').count(), rec);
			Matcher r = Pattern.compile("#\\d+").matcher(body);
			while (r.find())
				used.add(r.group());
		}
		// Every id referenced anywhere must be defined.
		assertTrue(defined.containsAll(used), "dangling references");
		for (String kind : new String[] {"SPHERICAL_SURFACE", "CYLINDRICAL_SURFACE", "TOROIDAL_SURFACE", "PLANE", "TESSELLATED_SHAPE_REPRESENTATION", "STYLED_ITEM"})
			assertTrue(text.contains(kind + "("), kind);
		assertTrue(text.contains(",1.000000000,0.000000000,0.000000000);"), "the red box colour");

		Scene t = new Scene();
		STEPImporter.importSTEP(f, t);
		List<ObjectInfo> shapes = shapes(t);
		assertEquals(5, shapes.size());
		check(shapes, Cube.class, "Box", new Vec3(10, 0, 0), new Vec3(2, 4, 6), 1e-6);
		check(shapes, Sphere.class, "Ball", new Vec3(0, 10, 0), new Vec3(6, 6, 6), 1e-6);
		check(shapes, Cylinder.class, "Post", new Vec3(0, 0, 10), new Vec3(4, 8, 4), 1e-6);
		// Tube points 0..20 shifted by (-10,-10) span -10..10, plus the radius 1 each side: 22 x
		// 22 x 2 centred at the origin.
		ObjectInfo tube = check(shapes, ArcObject.class, "Tube", new Vec3(0, 0, 0), new Vec3(22, 22, 2), 1e-6);
		assertVec(new Vec3(-10, -10, 0), tube.getCoords().getOrigin(), 1e-6);
		assertEquals(2.0, ((ArcObject) tube.getObject()).getTubeDiameter(), 1e-6);
		check(shapes, TriangleMesh.class, "Mesh", new Vec3(-5, 5, 5), new Vec3(1, 2, 3), 1e-6);
	}

	@Test
	void stepExportedTubeShellUsesEveryEdgeOnceInEachSense() throws Exception {
		Scene s = new Scene();
		ArcObject arc = new ArcObject(new Vec3[] {new Vec3(0, 0, 0), new Vec3(20, 0, 0), new Vec3(20, 20, 0)}, new float[3], 0, false);
		arc.setTubeDiameter(2);
		arc.setTubeWall(0.2);
		arc.setBendRadius(5);
		s.addObject(at(arc, -10, -10, 0, "Tube"), null);
		String text = Files.readString(STEPExporter.exportFileHeadless(s, dir.resolve("tube.step").toFile(), true, 0.01, false).toPath());
		java.util.Map<String, String> body = new java.util.HashMap<>();
		// Maps each entity id to its body text.
		Matcher m = Pattern.compile("(#\\d+)\\s*=\\s*([^;]*);").matcher(text);
		while (m.find())
			body.put(m.group(1), m.group(2));
		java.util.Map<String, Integer> sense = new java.util.HashMap<>();
		// For each face, each bound in its list is read with its orientation, and each edge in the
		// bound's loop is read with its own sense. An edge scores +1 when its sense matches the
		// bound's orientation and -1 otherwise. A total of 0 for every edge means each edge is
		// used once in each direction across the shell.
		for (String face : body.values())
			if (face.startsWith("ADVANCED_FACE("))
				for (String bound : face.substring(face.indexOf('('), face.indexOf(')')).split("[(,]"))
					if (bound.startsWith("#")) {
						Matcher b = Pattern.compile("\\(''\\s*,\\s*(#\\d+)\\s*,\\s*\\.([TF])\\.\\)").matcher(body.get(bound));
						assertTrue(b.find(), bound);
						Matcher oe = Pattern.compile("#\\d+").matcher(body.get(b.group(1)));
						while (oe.find()) {
							Matcher e = Pattern.compile("(#\\d+),\\.([TF])\\.").matcher(body.get(oe.group()));
							assertTrue(e.find(), oe.group());
							sense.merge(e.group(1), e.group(2).equals(b.group(2)) ? 1 : -1, Integer::sum);
						}
					}
		assertTrue(!sense.isEmpty());
		sense.forEach((edge, sum) -> assertEquals(0, sum, edge));
	}

	@Test
	void stepImportFromTheFileMenuAsBRepKeepsPositionsAndSizes() throws Exception {
		File f = STEPExporter.exportFileHeadless(scene(), dir.resolve("scene.step").toFile(), true, 0.01, true);
		ADSWindow window = StartTest.openWindow(new Scene());
		// The exported file is imported through the File menu with the BRep choice.
		StepImportTest.importThroughFileMenu(window, f, "BRep");
		List<ObjectInfo> shapes = shapes(window.getScene());
		BrineTro.closeWindow(window);
		assertEquals(5, shapes.size());
		check(shapes, STEPBRepObject.class, "Box", new Vec3(10, 0, 0), new Vec3(2, 4, 6), 1e-6);
		// The sphere's B-rep is drawn from its tessellation.
		check(shapes, STEPBRepObject.class, "Ball", new Vec3(0, 10, 0), new Vec3(6, 6, 6), 0.05);
		check(shapes, STEPBRepObject.class, "Post", new Vec3(0, 0, 10), new Vec3(4, 8, 4), 1e-6);
		// The tube's true extent: 20 along x from its open end, then round the bend 20 along y, 1 beyond each axis.
		check(shapes, STEPBRepObject.class, "Tube", new Vec3(0.5, -0.5, 0), new Vec3(21, 21, 2), 1e-6);
		check(shapes, TriangleMesh.class, "Mesh", new Vec3(-5, 5, 5), new Vec3(1, 2, 3), 1e-6);
	}

	/**
	 * Drops Folder objects so only shapes are counted.
	 */
	private static List<ObjectInfo> shapes(Scene scene) {
		List<ObjectInfo> shapes = new ArrayList<>();
		for (ObjectInfo info : scene.getObjects())
			if (!(info.getObject() instanceof Folder))
				shapes.add(info);
		return shapes;
	}

	private static ObjectInfo check(List<ObjectInfo> shapes, Class<?> kind, String name, Vec3 centre, Vec3 size, double tol) {
		// If several objects share the name, the last one wins; the kind, centre and size of its
		// translated bounds are checked.
		ObjectInfo found = null;
		for (ObjectInfo info : shapes)
			if (name.equals(info.getName()))
				found = info;
		assertNotNull(found, name);
		assertInstanceOf(kind, found.getObject(), name);
		assertVec(centre, found.getTranslatedBounds().getCenter(), tol);
		assertVec(size, found.getTranslatedBounds().getSize(), tol);
		return found;
	}

	private static JMenuItem menuItem(ADSWindow window, String text) throws Exception {
		JMenuItem[] found = new JMenuItem[1];
		SwingUtilities.invokeAndWait(() -> {
			// Menu 0 is taken as the File menu; null items, such as separators, are skipped.
			JMenu file = window.getComponent().getJMenuBar().getMenu(0);
			for (int i = 0; i < file.getItemCount(); i++)
				if (file.getItem(i) != null && text.equals(file.getItem(i).getText()))
					found[0] = file.getItem(i);
		});
		assertNotNull(found[0], text);
		return found[0];
	}

	/** Waits for the modal message the command shows and closes it. */
	private static void closeDialog() throws Exception {
		// Disposes the first showing JDialog, polling up to 100 times at 100 ms.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					SwingUtilities.invokeAndWait(w::dispose);
					return;
				}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}
}
