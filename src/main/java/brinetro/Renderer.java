package brinetro;

import brinetro.image.ComplexImage;
import brinetro.math.CoordinateSystem;
import brinetro.view.SoftwareCanvasDrawer;

import buoy.event.RepaintEvent;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Renders a scene into an image as seen from a camera placed in the scene: an off-screen
 * SceneViewer of the image size, looking along the Z direction of the camera's coordinates with a
 * perspective of FIELD_OF_VIEW degrees (vertical), painted by its SoftwareCanvasDrawer: shaded,
 * tubes as solids, without the cameras and lights.
 */
public class Renderer {
	public static final double FIELD_OF_VIEW = 60.0;

	public ComplexImage renderScene(Scene scene, int width, int height, CoordinateSystem coords) {
		SceneViewer view = new SceneViewer(0, null, scene, null, null);
		view.statusBar = null;
		view.showCamerasAndLights = false;
		view.setArcTubeRenderMode(false);
		view.getComponent().setSize(width, height);
		Camera cam = view.getCamera();
		cam.setCameraCoordinates(coords.duplicate());
		cam.setPerspective(true);
		cam.setScale(0.5 * height / (cam.getDistToScreen() * Math.tan(Math.toRadians(FIELD_OF_VIEW / 2.0))));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		((SoftwareCanvasDrawer) view.getDrawer()).paint(new RepaintEvent(view, g));
		g.dispose();
		return new ComplexImage(image);
	}
}
