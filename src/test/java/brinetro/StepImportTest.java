/*
 * Tests the STEP importer on text built in code: a box written by boxFile is imported either
 * directly through STEPImporter or by driving File > Import STEP... and its dialogs, and checked
 * by object type and translated bounds. importThroughFileMenu, waitFor and search work from the
 * test thread, pressing Swing controls through invokeLater or invokeAndWait and polling the
 * showing dialogs every 50 ms for up to 200 rounds. The other tests call single parts directly:
 * the entity parser, edge sampling, trimmed spline meshing and the handling of a degenerate torus,
 * each fed with entities parsed from record strings.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.Cylinder;
import brinetro.object.Folder;
import brinetro.object.ObjectInfo;
import brinetro.object.STEPBRepObject;
import brinetro.translators.step.importer.CylindricalSurfaceImporter;
import brinetro.translators.step.importer.STEPImporter;
import brinetro.translators.step.importer.STEPImporterUtils;
import brinetro.translators.step.model.STEPEntity;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** A STEP box imports as a cube or as a B-rep object, which saves, loads and opens in its editor, whose menus show texts, not keys;
 * a box placed twice in an assembly imports once at each placement. */
class StepImportTest {

	/**
	 * An AP214 file with one MANIFOLD_SOLID_BREP box from (1,2,3) to (3,6,9), records in the usual layout: the
	 * representation's placement (at (100,50,0)) is one of its items and does not move the other items.
	 */
	static File boxFile() throws Exception {
		List<String> d = new ArrayList<>();
		d.add("#1=(GEOMETRIC_REPRESENTATION_CONTEXT(3)\nGLOBAL_UNIT_ASSIGNED_CONTEXT((#2))\nREPRESENTATION_CONTEXT('Context #1','3D'));");
		d.add("#2=(LENGTH_UNIT()NAMED_UNIT(*)SI_UNIT(.MILLI.,.METRE.));");
		d.add("#3=CARTESIAN_POINT('',(100.,50.,0.));");
		d.add("#4=DIRECTION('',(0.,0.,1.));");
		d.add("#5=DIRECTION('',(1.,0.,0.));");
		d.add("#6=AXIS2_PLACEMENT_3D('',#3,#4,#5);");
		// Generated records start at #100, so they never clash with the fixed #1–#9, nor with
		// #50–#62 added by the assembly test.
		int id = 100;
		int[] vtx = new int[8];
		for (int i = 0; i < 8; i++) {
			// The bits of i pick the corner: bit 0 gives x 1 or 3, bit 1 gives y 2 or 6, bit 2
			// gives z 3 or 9; i = 5 (binary 101) is (3, 2, 9). Shift binds tighter than &, so i >>
			// 1 & 1 is bit 1.
			d.add("#" + id + "=CARTESIAN_POINT('',(" + (1 + 2 * (i & 1)) + ".," + (2 + 4 * (i >> 1 & 1)) + ".," + (3 + 6 * (i >> 2)) + ".));");
			d.add("#" + (id + 1) + "=VERTEX_POINT('',#" + id + ");");
			// vtx keeps the VERTEX_POINT id; its CARTESIAN_POINT is always that id minus one,
			// which the LINE and the face placements use.
			vtx[i] = id + 1;
			id += 2;
		}
		// Each face lists four vertex indices and the normal at the same index: face 0 is {0, 2,
		// 3, 1}, all at z = 3, with normal (0, 0, -1).
		int[][] faces = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
		double[][] normals = {{0, 0, -1}, {0, 0, 1}, {0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {1, 0, 0}};
		// Edges are keyed "min-max", so an edge shared by two faces is written once: 24 face sides
		// give 12 edges.
		Map<String, Integer> edges = new LinkedHashMap<>();
		StringBuilder faceRefs = new StringBuilder();
		for (int f = 0; f < 6; f++) {
			StringBuilder oriented = new StringBuilder();
			for (int k = 0; k < 4; k++) {
				int a = faces[f][k], b = faces[f][(k + 1) % 4];
				String key = Math.min(a, b) + "-" + Math.max(a, b);
				if (!edges.containsKey(key)) {
					// A new edge takes four ids: LINE, VECTOR, DIRECTION and an EDGE_CURVE running
					// from the lower to the higher vertex index.
					d.add("#" + id + "=LINE('',#" + (vtx[a] - 1) + ",#" + (id + 1) + ");");
					d.add("#" + (id + 1) + "=VECTOR('',#" + (id + 2) + ",1.);");
					d.add("#" + (id + 2) + "=DIRECTION('',(1.,0.,0.));");
					d.add("#" + (id + 3) + "=EDGE_CURVE('',#" + vtx[Math.min(a, b)] + ",#" + vtx[Math.max(a, b)] + ",#" + id + ",.T.);");
					edges.put(key, id + 3);
					id += 4;
				}
				// .T. when the face walks the edge from the lower to the higher index, as its
				// curve runs: for face 0, side 0→2 is .T. and side 3→1 is .F.
				d.add("#" + id + "=ORIENTED_EDGE('',*,*,#" + edges.get(key) + "," + (a < b ? ".T." : ".F.") + ");");
				oriented.append(k > 0 ? "," : "").append("#").append(id++);
			}
			double[] n = normals[f];
			// Each face takes six ids: loop, outer bound, normal, a placement at its first vertex
			// with no reference direction ($), plane and advanced face.
			d.add("#" + id + "=EDGE_LOOP('',(" + oriented + "));");
			d.add("#" + (id + 1) + "=FACE_OUTER_BOUND('',#" + id + ",.T.);");
			d.add("#" + (id + 2) + "=DIRECTION('',(" + n[0] + "," + n[1] + "," + n[2] + "));");
			d.add("#" + (id + 3) + "=AXIS2_PLACEMENT_3D('',#" + (vtx[faces[f][0]] - 1) + ",#" + (id + 2) + ",$);");
			d.add("#" + (id + 4) + "=PLANE('',#" + (id + 3) + ");");
			d.add("#" + (id + 5) + "=ADVANCED_FACE('',(#" + (id + 1) + "),#" + (id + 4) + ",.T.);");
			faceRefs.append(f > 0 ? "," : "").append("#").append(id + 5);
			id += 6;
		}
		// Shell, solid and representation use the fixed ids 7–9 although they are written last;
		// they refer to ids written earlier in the list.
		d.add("#7=CLOSED_SHELL('',(" + faceRefs + "));");
		d.add("#8=MANIFOLD_SOLID_BREP('Box',#7);");
		d.add("#9=ADVANCED_BREP_SHAPE_REPRESENTATION('Box',(#6,#8),#1);");
		File f = File.createTempFile("box", ".step");
		f.deleteOnExit();
		// The header and DATA section wrap the records in the Part 21 layout, one record per line.
		Files.writeString(f.toPath(), "ISO-10303-21;\nHEADER;\nFILE_DESCRIPTION(('box'),'2;1');\nFILE_NAME('box.step','',(''),(''),'','','');\n"
				+ "FILE_SCHEMA(('AUTOMOTIVE_DESIGN { 1 0 10303 214 1 1 1 1 }'));\nENDSEC;\nDATA;\n" + String.join("\n", d) + "\nENDSEC;\nEND-ISO-10303-21;\n");
		return f;
	}

	/**
	 * Returns the first object whose geometry is of the type, or null.
	 */
	static ObjectInfo find(Scene scene, Class<?> type) {
		for (ObjectInfo info : scene.getObjects())
			if (type.isInstance(info.getObject()))
				return info;
		return null;
	}

	/** Runs File > Import STEP... in the window on file, answers the options dialog with kind and waits for the import. */
	static void importThroughFileMenu(ADSWindow w, File file, String kind) throws Exception {
		// The File menu is menu 0; the item is clicked with invokeLater so the test thread is free
		// to find the file chooser it opens.
		JMenu menu = w.getComponent().getJMenuBar().getMenu(0);
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i) != null && "Import STEP...".equals(menu.getItem(i).getText()))
				SwingUtilities.invokeLater(menu.getItem(i)::doClick);
		JFileChooser chooser = waitFor(JFileChooser.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// The options dialog is found by its combo box whose first item is "Mesh"; kind must be
		// one of its items, and the dialog's default button then confirms.
		JComboBox<?> target = waitFor(JComboBox.class, c -> "Mesh".equals(c.getItemAt(0)));
		SwingUtilities.invokeAndWait(() -> {
			target.setSelectedItem(kind);
			((JDialog) SwingUtilities.getWindowAncestor(target)).getRootPane().getDefaultButton().doClick();
		});
		// The importer puts its objects under a folder named after the file, so that folder's
		// appearance marks the end: up to 200 polls of 50 ms.
		for (int i = 0; i < 200 && find(w.getScene(), Folder.class, file.getName()) == null; i++)
			Thread.sleep(50);
		assertTrue(find(w.getScene(), Folder.class, file.getName()) != null, "import finished");
	}

	/** Waits for a showing dialog holding a component of the type that passes the test. */
	static <T> T waitFor(Class<T> type, Predicate<T> test) throws Exception {
		// Only showing JDialogs are searched, for 200 rounds 50 ms apart, before the assertion
		// error.
		for (int i = 0; i < 200; i++) {
			for (Window win : Window.getWindows())
				if (win instanceof JDialog && win.isShowing()) {
					T found = search(win, type, test);
					if (found != null)
						return found;
				}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with a " + type.getSimpleName());
	}

	/**
	 * Depth-first, the component itself before its children; the first match wins.
	 */
	private static <T> T search(Component c, Class<T> type, Predicate<T> test) {
		if (type.isInstance(c) && test.test(type.cast(c)))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = search(child, type, test);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Fails on a menu text that is still a bundle key such as "menu.view" or "wireframeDisplay". */
	static void assertNoRawKeys(MenuElement m) {
		if (m instanceof JMenuItem)
			assertFalse(((JMenuItem) m).getText().matches("\\S*([a-z][A-Z]|\\w\\.\\w)\\S*"), ((JMenuItem) m).getText());
		for (MenuElement e : m.getSubElements())
			assertNoRawKeys(e);
	}

	static ObjectInfo find(Scene scene, Class<?> type, String name) {
		for (ObjectInfo info : scene.getObjects())
			if (type.isInstance(info.getObject()) && name.equals(info.getName()))
				return info;
		return null;
	}

	static void assertBox(ObjectInfo info, Vec3 min, Vec3 max, double tol) {
		// Translated bounds are in scene coordinates; each corner must lie within tol of the
		// expected point by Euclidean distance.
		BoundingBox b = info.getTranslatedBounds();
		assertTrue(new Vec3(b.minx, b.miny, b.minz).distance(min) < tol, "min " + new Vec3(b.minx, b.miny, b.minz));
		assertTrue(new Vec3(b.maxx, b.maxy, b.maxz).distance(max) < tol, "max " + new Vec3(b.maxx, b.maxy, b.maxz));
	}

	@Test
	void boxImportsAsCubeByDefaultAndAsBRepWhenTheImportDialogAsks() throws Exception {
		File file = boxFile();
		Scene scene = new Scene();
		// Imported with no options the box becomes a Cube, inside a folder named after the file.
		STEPImporter.importSTEP(file, scene);
		ObjectInfo cube = find(scene, Cube.class);
		assertTrue(cube != null && cube.getParent() != null && cube.getParent().getObject() instanceof Folder);
		assertEquals(file.getName(), cube.getParent().getName());
		assertBox(cube, new Vec3(1, 2, 3), new Vec3(3, 6, 9), 1e-9);

		ADSWindow w = StartTest.openWindow(new Scene());
		importThroughFileMenu(w, file, "BRep");
		ObjectInfo brep = find(w.getScene(), STEPBRepObject.class);
		// With "BRep" chosen no cube is made; the first shell keeps all six faces, and its bounds
		// are checked to a looser 1e-6.
		assertEquals(null, find(w.getScene(), Cube.class));
		assertEquals(6, ((STEPBRepObject) brep.getObject()).getShells().get(0).getFaces().size());
		assertBox(brep, new Vec3(1, 2, 3), new Vec3(3, 6, 9), 1e-6);
		BrineTro.closeWindow(w);
	}

	@Test
	void trimmedSplineFaceWithoutOuterFlagsTakesItsLargestLoopAsTheBoundary() {
		// A bilinear patch over the square 0..10 with clamped knots {0, 0, 1, 1}. The hole, a
		// diamond with diagonals of 2, has area 2, the boundary square 8 × 8 = 64, so 62 remains;
		// the hole is passed first, so the boundary must be chosen by size, not by order.
		Vec3[][] grid = {{new Vec3(0, 0, 0), new Vec3(0, 10, 0)}, {new Vec3(10, 0, 0), new Vec3(10, 10, 0)}};
		double[] knots = {0, 0, 1, 1};
		List<Vec3> hole = List.of(new Vec3(5, 4, 0), new Vec3(6, 5, 0), new Vec3(5, 6, 0), new Vec3(4, 5, 0));
		List<Vec3> boundary = List.of(new Vec3(1, 1, 0), new Vec3(9, 1, 0), new Vec3(9, 9, 0), new Vec3(1, 9, 0));
		brinetro.object.TriangleMesh mesh = brinetro.translators.step.importer.BSplineSurfaceImporter.buildTrimmedSurfaceMesh(
				grid, null, knots, knots, 1, 1, false, List.of(hole, boundary), null, 8, 8);
		double area = 0;
		Vec3[] v = mesh.getVertexPositions();
		for (brinetro.object.TriangleMesh.Face f : mesh.getFaces())
			area += v[f.v2].minus(v[f.v1]).cross(v[f.v3].minus(v[f.v1])).length() / 2;
		assertEquals(64 - 2, area, 1e-6, "the face is the large square less the hole");
	}

	@Test
	void bRepObjectSavesLoadsAndOpensItsEditorFromTheFileMenuWindow() throws Exception {
		// The scene comes from an import through the menu; the importer's window is closed, but
		// its scene is still written to the .ads file.
		ADSWindow importer = StartTest.openWindow(Scene.createDefault());
		importThroughFileMenu(importer, boxFile(), "BRep");
		Scene scene = importer.getScene();
		BrineTro.closeWindow(importer);
		File ads = File.createTempFile("brep", ".ads");
		ads.deleteOnExit();
		scene.writeToFile(ads);
		Scene loaded = new Scene(ads);
		ObjectInfo info = find(loaded, STEPBRepObject.class);
		assertEquals(6, ((STEPBRepObject) info.getObject()).getShells().get(0).getFaces().size());
		// The box's top face is at y = 6, as boxFile writes it.
		assertEquals(6, info.getTranslatedBounds().maxy, 1e-6);

		ADSWindow w = StartTest.openWindow(loaded);
		// The B-rep is selected before the edit command, so the command opens its editor.
		ObjectEditorTest.edt(() -> {
			w.setSelection(info);
			w.editObjectCommand();
			return null;
		});
		boolean open = false;
		// Every visible frame whose title begins "BRep '" counts as the editor; its menus are
		// checked and it is then disposed.
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && f.getTitle().startsWith("BRep '")) {
				open = true;
				assertNoRawKeys(((JFrame) f).getJMenuBar());
				f.dispose();
			}
		assertTrue(open, "Edit Object opens the B-rep editor");
		BrineTro.closeWindow(w);
	}

	@Test
	void arcEdgeIsSampledFromItsStartToItsEndAlongTheCurve() {
		Map<String, STEPEntity> ents = new LinkedHashMap<>();
		// A circle of radius 10 about the origin in the xy plane, with edges #10 and #11 both from
		// (10,0,0) to (0,-10,0), differing only in their sense flag.
		for (String[] r : new String[][] {{"#1", "CARTESIAN_POINT('',(0.,0.,0.))"}, {"#2", "DIRECTION('',(0.,0.,1.))"},
				{"#3", "DIRECTION('',(1.,0.,0.))"}, {"#4", "AXIS2_PLACEMENT_3D('',#1,#2,#3)"}, {"#5", "CIRCLE('',#4,10.)"},
				{"#6", "CARTESIAN_POINT('',(10.,0.,0.))"}, {"#7", "VERTEX_POINT('',#6)"}, {"#8", "CARTESIAN_POINT('',(0.,-10.,0.))"},
				{"#9", "VERTEX_POINT('',#8)"}, {"#10", "EDGE_CURVE('',#7,#9,#5,.T.)"}, {"#11", "EDGE_CURVE('',#7,#9,#5,.F.)"}})
			ents.put(r[0], STEPEntity.parse(r[0], r[1]));
		// With the curve's sense the edge takes the 270 degree arc through (-10,0,0); against it, the 90 degree arc.
		List<Vec3> with = STEPImporterUtils.sampleEdgeCurve(ents.get("#10"), ents, 64);
		List<Vec3> against = STEPImporterUtils.sampleEdgeCurve(ents.get("#11"), ents, 64);
		// Whatever the sense, the samples must start at the edge's start vertex and end at its end
		// vertex.
		for (List<Vec3> pts : List.of(with, against)) {
			assertTrue(pts.get(0).distance(new Vec3(10, 0, 0)) < 1e-6, "start " + pts.get(0));
			assertTrue(pts.get(pts.size() - 1).distance(new Vec3(0, -10, 0)) < 1e-6, "end " + pts.get(pts.size() - 1));
		}
		assertTrue(with.stream().anyMatch(p -> p.x < -9.9));
		// Against the sense, every sample stays in the quarter where x ≥ 0 and y ≤ 0.
		assertTrue(against.stream().allMatch(p -> p.x > -1e-6 && p.y < 1e-6));
	}

	@Test
	void degenerateToroidalSurfaceBecomesACylinderAsTallAsItsFace() {
		// Major radius 2 < minor radius 10: a cylinder of radius 12, whose face runs from z = 0 to z = 30 along the
		// axis between two full circles joined by a seam line.
		Map<String, STEPEntity> ents = new LinkedHashMap<>();
		// The loop runs along the bottom circle, up the seam, back along the top circle and down
		// the seam.
		for (String[] r : new String[][] {{"#1", "CARTESIAN_POINT('',(0.,0.,0.))"}, {"#2", "DIRECTION('',(0.,0.,1.))"},
				{"#3", "DIRECTION('',(1.,0.,0.))"}, {"#4", "AXIS2_PLACEMENT_3D('',#1,#2,#3)"},
				{"#5", "DEGENERATE_TOROIDAL_SURFACE('',#4,2.,10.,.T.)"}, {"#6", "CARTESIAN_POINT('',(0.,0.,30.))"},
				{"#7", "AXIS2_PLACEMENT_3D('',#6,#2,#3)"}, {"#8", "CIRCLE('',#4,12.)"}, {"#9", "CIRCLE('',#7,12.)"},
				{"#10", "CARTESIAN_POINT('',(12.,0.,0.))"}, {"#11", "VERTEX_POINT('',#10)"}, {"#12", "CARTESIAN_POINT('',(12.,0.,30.))"},
				{"#13", "VERTEX_POINT('',#12)"}, {"#14", "VECTOR('',#2,1.)"}, {"#15", "LINE('',#10,#14)"},
				{"#16", "EDGE_CURVE('',#11,#11,#8,.T.)"}, {"#17", "EDGE_CURVE('',#13,#13,#9,.T.)"}, {"#18", "EDGE_CURVE('',#11,#13,#15,.T.)"},
				{"#19", "ORIENTED_EDGE('',*,*,#16,.T.)"}, {"#20", "ORIENTED_EDGE('',*,*,#18,.T.)"}, {"#21", "ORIENTED_EDGE('',*,*,#17,.F.)"},
				{"#22", "ORIENTED_EDGE('',*,*,#18,.F.)"}, {"#23", "EDGE_LOOP('',(#19,#20,#21,#22))"}, {"#24", "FACE_OUTER_BOUND('',#23,.T.)"},
				{"#25", "ADVANCED_FACE('',(#24),#5,.T.)"}})
			ents.put(r[0], STEPEntity.parse(r[0], r[1]));
		ObjectInfo info = CylindricalSurfaceImporter.handleDegenerateToroidalSurface(ents.get("#5"), ents, "torus");
		Cylinder cylinder = (Cylinder) info.getObject();
		// The height along the axis is 30, from z = 0 to z = 30; 24 is twice the radius 12 = 2 +
		// 10.
		assertEquals(30, cylinder.getY(), 1e-9);
		assertEquals(24, cylinder.getX(), 1e-9);
	}

	@Test
	void entityParserReadsNestedListsStringsAndComplexInstances() {
		// The doubled quote in 'it''s' reads as it's; the name is parameter 0, $ stays "$", nested
		// lists become nested lists, a typed value is kept as text, and an index past the end
		// gives null.
		STEPEntity e = STEPEntity.parse("#5", "B_SPLINE_CURVE_WITH_KNOTS('it''s',3,(#1,#2),.UNSPECIFIED.,.F.,$,((1,2),(3.E-1,*)),PARAMETER_VALUE(0.5))");
		assertEquals("#5", e.getId());
		assertEquals("B_SPLINE_CURVE_WITH_KNOTS", e.getType());
		assertEquals("it's", e.getName());
		assertEquals("3", e.getParameter(1));
		assertEquals(List.of("#1", "#2"), e.getListParameter(2));
		assertEquals(".F.", e.getParameter(4));
		assertEquals("$", e.getParameter(5));
		assertEquals(List.of(List.of("1", "2"), List.of("3.E-1", "*")), e.getParameter(6));
		assertEquals("PARAMETER_VALUE(0.5)", e.getParameter(7));
		assertNull(e.getParameter(8));

		// A complex instance: its first part is its type, the name comes first, then the parts in order.
		STEPEntity c = STEPEntity.parse("#9", "(BOUNDED_CURVE()B_SPLINE_CURVE(2,(#3,#4,#5),.UNSPECIFIED.,.F.,.F.)\n"
				+ "B_SPLINE_CURVE_WITH_KNOTS((3,3),(0.,1.),.UNSPECIFIED.) CURVE() RATIONAL_B_SPLINE_CURVE((1.,0.5,1.)) REPRESENTATION_ITEM('arc'))");
		assertEquals("BOUNDED_CURVE", c.getType());
		assertTrue(c.getAllTypes().containsAll(List.of("B_SPLINE_CURVE_WITH_KNOTS", "RATIONAL_B_SPLINE_CURVE", "REPRESENTATION_ITEM")));
		assertEquals("arc", c.getName());
		// Parameters run on across the parts after the name: B_SPLINE_CURVE fills indexes 1–5, so
		// index 6 is the first list of B_SPLINE_CURVE_WITH_KNOTS, (3,3).
		assertEquals("2", c.getParameter(1));
		assertEquals(List.of("3", "3"), c.getListParameter(6));
		// A part's own parameters can be looked up by its type; a type the entity lacks gives
		// null.
		assertEquals(List.of(List.of("1.", "0.5", "1.")), c.getParametersForType("RATIONAL_B_SPLINE_CURVE"));
		assertNull(c.getParametersForType("LINE"));
	}

	@Test
	void componentUsedTwiceInAnAssemblyImportsOnceAtEachPlacement() throws Exception {
		// The box representation #9 is placed twice in the assembly #56: at (10,0,0) and at (0,20,0).
		String use = "#%d=ITEM_DEFINED_TRANSFORMATION('','',#51,#%d);\n#%d=(REPRESENTATION_RELATIONSHIP('','',#9,#56)"
				+ "REPRESENTATION_RELATIONSHIP_WITH_TRANSFORMATION(#%d)SHAPE_REPRESENTATION_RELATIONSHIP());\n"
				+ "#%d=CONTEXT_DEPENDENT_SHAPE_REPRESENTATION(#%d,$);\n";
		String assembly = "#50=CARTESIAN_POINT('',(0.,0.,0.));\n#51=AXIS2_PLACEMENT_3D('',#50,#4,#5);\n"
				+ "#52=CARTESIAN_POINT('',(10.,0.,0.));\n#53=AXIS2_PLACEMENT_3D('',#52,#4,#5);\n"
				+ "#54=CARTESIAN_POINT('',(0.,20.,0.));\n#55=AXIS2_PLACEMENT_3D('',#54,#4,#5);\n"
				+ "#56=SHAPE_REPRESENTATION('Assembly',(#51,#53,#55),#1);\n"
				+ String.format(use, 57, 53, 58, 57, 59, 58) + String.format(use, 60, 55, 61, 60, 62, 61);
		File file = File.createTempFile("assembly", ".step");
		file.deleteOnExit();
		// Only the DATA section's closing ENDSEC is followed by END-, since the header's is
		// followed by DATA, so the assembly records go just before it.
		Files.writeString(file.toPath(), Files.readString(boxFile().toPath()).replace("\nENDSEC;\nEND-", "\n" + assembly + "ENDSEC;\nEND-"));
		Scene scene = new Scene();
		STEPImporter.importSTEP(file, scene);
		List<ObjectInfo> cubes = new ArrayList<>();
		for (ObjectInfo info : scene.getObjects())
			if (info.getObject() instanceof Cube)
				cubes.add(info);
		assertEquals(2, cubes.size());
		// Sorted by minx, highest first, so the copy moved along x (minx 11) comes before the one
		// moved along y (minx 1).
		cubes.sort((p, q) -> Double.compare(q.getTranslatedBounds().minx, p.getTranslatedBounds().minx));
		// Box (1,2,3)–(3,6,9) moved by +10 in x gives (11,2,3)–(13,6,9), and by +20 in y gives
		// (1,22,3)–(3,26,9); only these two cubes exist.
		assertBox(cubes.get(0), new Vec3(11, 2, 3), new Vec3(13, 6, 9), 1e-9);
		assertBox(cubes.get(1), new Vec3(1, 22, 3), new Vec3(3, 26, 9), 1e-9);
	}
}
