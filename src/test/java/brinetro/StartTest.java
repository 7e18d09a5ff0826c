/*
 * Holds helpers that other tests share and two tests of the main window. openWindow builds and
 * shows an ADSWindow on the event thread, paint renders a view's component into an RGB image on
 * that thread, and countColor counts exact colour matches. The window test paints an empty
 * wireframe view as a baseline, adds a cube and expects more line-coloured pixels and three rows
 * in the object tree.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.ObjectInfo;
import brinetro.ui.ThemeManager;

import com.formdev.flatlaf.FlatLaf;

import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The main window opens on a scene, lists its objects and its views draw them; the theme switches. */
class StartTest {

	static ADSWindow openWindow(Scene scene) throws Exception {
		// A one-element array lets the lambda hand back the window it creates.
		ADSWindow[] w = new ADSWindow[1];
		SwingUtilities.invokeAndWait(() -> {
			w[0] = new ADSWindow(scene);
			w[0].getComponent().setVisible(true);
		});
		// The empty task runs after every event queued while the window was shown, since the queue
		// is first in, first out.
		SwingUtilities.invokeAndWait(() -> {});
		return w[0];
	}

	static BufferedImage paint(ViewerCanvas view) throws Exception {
		Component c = view.getComponent();
		// The image takes the component's current size; BufferedImage throws
		// IllegalArgumentException for a zero width or height.
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> c.paint(img.getGraphics()));
		return img;
	}

	/**
	 * Alpha is masked off on both sides, so only the RGB values must be equal.
	 */
	static int countColor(BufferedImage img, int rgb) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xffffff) == (rgb & 0xffffff))
					n++;
		return n;
	}

	@Test
	void windowListsTheSceneAndItsViewsDrawIt() throws Exception {
		ADSWindow window = openWindow(Scene.createDefault());
		ViewerCanvas view = window.getAllViews()[0];
		// Wireframe mode draws the edges in the line colour; empty is the count before any object
		// is added.
		window.setViewRenderMode(view, ViewerCanvas.RENDER_WIREFRAME);
		int empty = countColor(paint(view), ViewerCanvas.lineColor.getRGB());
		SwingUtilities.invokeAndWait(() -> window.addObject(new ObjectInfo(new Cube(2, 2, 2), new CoordinateSystem(new Vec3(), Vec3.vz(), Vec3.vy()), "Cube 1"), null));
		SwingUtilities.invokeAndWait(() -> window.frameCurrentViewWithCamera());
		SwingUtilities.invokeAndWait(() -> {});
		// At least 51 more line-coloured pixels are needed than in the empty view.
		assertTrue(countColor(paint(view), ViewerCanvas.lineColor.getRGB()) > empty + 50, "the cube's edges are drawn");
		JTree tree = (JTree) window.getItemList();
		assertEquals(3, tree.getRowCount(), "camera, light and cube are listed");
		BrineTro.closeWindow(window);
	}

	@Test
	void darkThemeSwitchesTheLookAndFeel() {
		// The look and feel is installed before the dark mode is switched on and off.
		LookAndFeelBoot.installLookAndFeel();
		ThemeManager.setDarkMode(true);
		assertTrue(FlatLaf.isLafDark());
		ThemeManager.setDarkMode(false);
		assertTrue(!FlatLaf.isLafDark());
	}
}
