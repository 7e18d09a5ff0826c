/*
 * Builds a window holding a 2×2×2 cube, paints one of its views into an offscreen image and counts
 * the pixels that differ from the view's background and grid colours. The patent capture and SVG
 * export are driven through their dialogs from the test thread, while every change to the window
 * runs on the Swing event thread through invokeAndWait, so it has finished before the test reads
 * the view. windowWithCube keeps the window in a field, so close() can first dispose every open
 * JDialog and then close the window, even after an assertion has failed.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Cube;
import brinetro.object.ObjectInfo;
import brinetro.view.LWJGLGlfwCanvasDrawer;
import brinetro.view.SoftwareCanvasDrawer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** The drawers draw the views, the patent capture writes PNGs, the patent SVG export stops at its licence check. */
class RenderTest {

	/**
	 * Set by windowWithCube, or directly by a test; close() reads it after each test and skips it
	 * when no window was opened.
	 */
	private ADSWindow window;

	/**
	 * With a non-null dir the scene gets a name and a directory, which the patent outputs use:
	 * "Cube Part.ads" in dir leads to the folder dir/Cube_Part that the patent tests check.
	 */
	private ADSWindow windowWithCube(File dir) throws Exception {
		Scene scene = Scene.createDefault();
		if (dir != null) {
			scene.setName("Cube Part.ads");
			scene.setDirectory(dir.getAbsolutePath());
		}
		window = StartTest.openWindow(scene);
		// The cube sits at the origin with its z axis along vz and its y axis along vy; the
		// framing call that follows fits the view to it.
		SwingUtilities.invokeAndWait(() -> window.addObject(new ObjectInfo(new Cube(2, 2, 2), new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy()), "Cube 1"), null));
		SwingUtilities.invokeAndWait(() -> window.frameCurrentViewWithCamera());
		return window;
	}

	@AfterEach
	void close() throws Exception {
		// Dialogs go first, so none that a test left showing stays open while the next test
		// searches for its own.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog)
					w.dispose();
		});
		if (window != null)
			BrineTro.closeWindow(window);
	}

	/** Pixels of the view (painted by its drawer) that are neither background nor grey border: the cube's faces. */
	private static int shadedPixels(BufferedImage img) {
		// The loops run from 1 to size - 2, so the outer one-pixel ring where the border is
		// painted is skipped: a 200×150 image has 198×148 = 29304 pixels examined.
		int n = 0;
		for (int y = 1; y < img.getHeight() - 1; y++)
			for (int x = 1; x < img.getWidth() - 1; x++) {
				// Masking with 0xffffff drops the alpha byte, so only the RGB values are compared
				// with the two colours.
				int rgb = img.getRGB(x, y) & 0xffffff;
				if (rgb != (ViewerCanvas.backgroundColor.getRGB() & 0xffffff) && rgb != (ViewerCanvas.gridColor.getRGB() & 0xffffff))
					n++;
			}
		return n;
	}

	@Test
	void softwareDrawerDrawsTheCube() throws Exception {
		ViewerCanvas view = windowWithCube(null).getAllViews()[3];
		assertEquals(SoftwareCanvasDrawer.class, view.getDrawer().getClass(), "software is the default drawer");
		assertTrue(shadedPixels(StartTest.paint(view)) > 1000, "the cube's faces are drawn");
	}

	@Test
	void softwareDrawerDrawsSolidTubesPassingTheCamera() throws Exception {
		window = StartTest.openWindow(Scene.createDefault());
		for (int i = 0; i < 3; i++) {
			// Each tube runs from x = -30 to the origin and then up to z = 60, shifted to y = -4,
			// 0 and 4 for i = 0, 1 and 2.
			ArcObject arc = new ArcObject(new Vec3[] {new Vec3(-30, 4 * i - 4, 0), new Vec3(0, 4 * i - 4, 0), new Vec3(0, 4 * i - 4, 60)}, new float[3], 0, false);
			SwingUtilities.invokeAndWait(() -> window.addObject(new ObjectInfo(arc, new CoordinateSystem(), "Tube"), null));
		}
		ViewerCanvas view = window.getAllViews()[3];
		SwingUtilities.invokeAndWait(() -> view.setArcTubeRenderMode(false));
		assertTrue(shadedPixels(StartTest.paint(view)) > 1000, "the tubes are drawn");
	}

	@Test
	void openGLChoiceSetsTheGlfwDrawerAndItDraws() throws Exception {
		// Where OpenGL is unavailable the test is skipped rather than failed.
		Assumptions.assumeTrue(ViewerCanvas.isOpenGLAvailable());
		ADSWindow w = windowWithCube(null);
		SwingUtilities.invokeAndWait(() -> {
			for (ViewerCanvas v : w.getAllViews())
				v.useRenderer(1);
		});
		ViewerCanvas view = w.getAllViews()[3];
		assertTrue(view.getDrawer() instanceof LWJGLGlfwCanvasDrawer);
		// The image is painted through the drawer's own paint with a RepaintEvent on the image's
		// Graphics, not through the component as StartTest.paint does.
		BufferedImage img = new BufferedImage(view.getBounds().width, view.getBounds().height, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> ((LWJGLGlfwCanvasDrawer) view.getDrawer()).paint(new buoy.event.RepaintEvent(view, img.createGraphics())));
		assertTrue(shadedPixels(img) > 1000, "the drawer draws the cube");
	}

	@Test
	void patentCaptureWritesPngsOfTheChosenViews() throws Exception {
		File dir = Files.createTempDirectory("patent").toFile();
		ADSWindow w = windowWithCube(dir);
		// invokeLater leaves the test thread free to find the dialog and press its buttons while
		// showDialog runs on the event thread.
		SwingUtilities.invokeLater(() -> new PatentDrawingCaptureDialog(w).showDialog());
		JDialog d = MachineSettingsTest.waitForDialog("Patent Drawing Capture");
		SwingUtilities.invokeAndWait(() -> {
			// Only Front and Perspective stay ticked and every other box is cleared, so exactly
			// two PNGs are expected.
			for (JCheckBox box : find(d, JCheckBox.class))
				box.setSelected(box.getText().equals("Front") || box.getText().equals("Perspective"));
			for (AbstractButton b : find(d, AbstractButton.class))
				if ("OK".equals(b.getText()))
					b.doClick();
		});
		MachineSettingsTest.waitForDialog("Complete");
		File[] png = new File(dir, "Cube_Part/patent").listFiles();
		assertEquals(2, png.length);
		for (File f : png) {
			// Scene name with an underscore, the lower-case view name, then groups of 8 and 6
			// digits.
			assertTrue(f.getName().matches("Cube_Part_(front|perspective)_\\d{8}_\\d{6}\\.png"), f.getName());
			BufferedImage img = javax.imageio.ImageIO.read(f);
			// The packed 24-bit value is compared, so red decides first: 0x3fffff counts as dark,
			// 0x400000 does not.
			int black = 0;
			for (int y = 0; y < img.getHeight(); y++)
				for (int x = 0; x < img.getWidth(); x++)
					if ((img.getRGB(x, y) & 0xffffff) < 0x404040)
						black++;
			assertTrue(black > 200, "outlines are drawn in " + f.getName());
		}
		assertEquals(ViewerCanvas.RENDER_FLAT, w.getView().getRenderMode(), "the view is restored after the capture");
	}

	@Test
	void patentSvgExportStopsAtTheLicenceCheck() throws Exception {
		File dir = Files.createTempDirectory("patent").toFile();
		ADSWindow w = windowWithCube(dir);
		// The export is started on the event thread; the test then dismisses the licence dialog
		// and the account dialog in turn and checks that no output folder was made.
		SwingUtilities.invokeLater(() -> new PatentSvgExporter(w).export());
		JDialog licence = MachineSettingsTest.waitForDialog("Account License: ");
		SwingUtilities.invokeAndWait(licence::dispose);
		JDialog account = MachineSettingsTest.waitForDialog("Account");
		SwingUtilities.invokeAndWait(account::dispose);
		assertTrue(!new File(dir, "Cube_Part").exists(), "nothing is exported");
	}

	/** The rules of the patent render mode: the view's own render mode is back after a capture, and the image is white around the model. */
	@Test
	void cleanCaptureIsWhiteAndLeavesTheViewAsItWas() throws Exception {
		ViewerCanvas view = windowWithCube(null).getAllViews()[3];
		SwingUtilities.invokeAndWait(() -> view.setShowAxes(true));
		// The output size is twice the view's size, as the width assertion checks; pixel (2,2)
		// must be white even with the axes switched on.
		BufferedImage img = CurrentViewPngExporter.captureCleanViewportImage(view, view.getBounds().width, view.getBounds().height, 2 * view.getBounds().width, 2 * view.getBounds().height);
		assertEquals(2 * view.getBounds().width, img.getWidth());
		assertEquals(0xffffff, img.getRGB(2, 2) & 0xffffff, "no border, grid or background colour");
		assertEquals(ViewerCanvas.RENDER_FLAT, view.getRenderMode());
		assertTrue(!view.isPatentExportCleanSnapshot() && !view.isPatentExportWhiteBackground() && view.getPatentShadingMode() == 0);
	}

	/**
	 * Depth-first over all nested containers; a component that matches and is also a Container is
	 * added and then searched as well.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> out = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				out.add(type.cast(k));
			if (k instanceof Container)
				out.addAll(find((Container) k, type));
		}
		return out;
	}
}
