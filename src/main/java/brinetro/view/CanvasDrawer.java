package brinetro.view;

import brinetro.Camera;
import brinetro.RenderingMesh;
import brinetro.WireframeMesh;
import brinetro.math.Vec2;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.List;
import java.util.Vector;

/**
 * Draws the content of a ViewerCanvas. A view hands every drawing call to its drawer, which may
 * rasterise on the CPU (SoftwareCanvasDrawer) or on a GPU. Screen positions are pixels from the
 * top left; 3D positions are in the object space of the camera's current object transform; a
 * depth ("zf") is the view-space distance along the line of sight.
 */
public interface CanvasDrawer {

	void setDarkMode(boolean dark);

	/** Image drawn behind the scene, or null for none. */
	void setTemplateImage(Image im);

	/** Outline of a shape being dragged out with the mouse (selection rubber band). */
	void drawDraggedShape(Shape shape);

	/** Frame around the view, highlighted while the view has the focus. */
	void drawBorder();

	void drawHRule(int y, Color color);

	void drawVRule(int x, Color color);

	void drawBox(int x, int y, int width, int height, Color color);

	void drawBoxes(List<Rectangle> box, Color color);

	/** Filled box at a view depth, hidden by nearer surfaces. */
	void renderBox(int x, int y, int width, int height, double depth, Color color);

	void renderBoxes(List<Rectangle> box, List<Double> depth, Color color);

	void drawLine(Point p1, Point p2, Color color);

	void drawLine(Point p1, Point p2, Color color, float thickness);

	/** Line between two points, hidden by nearer surfaces. */
	void renderLine(Vec3 p1, Vec3 p2, Camera cam, Color color);

	/** Line between two screen points with view depths, hidden by nearer surfaces. */
	void renderLine(Vec2 p1, double zf1, Vec2 p2, double zf2, Camera cam, Color color);

	void renderDouble(double number, Vec3 location, double scale, double pixelWidth, Camera theCamera);

	void renderString(String text, Vec3 location, double scale, double pixelWidth, Camera theCamera);

	void renderWireframe(WireframeMesh mesh, Camera cam, Color color);

	/** Opaque shaded mesh; hideFace (may be null) marks faces to leave out. */
	void renderMesh(RenderingMesh mesh, VertexShader shader, Camera cam, boolean closed, boolean[] hideFace);

	void renderMeshTransparent(RenderingMesh mesh, VertexShader shader, Camera cam, Vec3 viewDir, boolean[] hideFace);

	void renderMeshTransparent2(RenderingMesh mesh, VertexShader shader, Camera cam, Vec3 viewDir, boolean[] hideFace, boolean closed);

	void drawString(String text, int x, int y, Color color);

	void drawString(String text, int x, int y, int size, Color color);

	void setFontSize(int size);

	void drawImage(Image image, int x, int y);

	/** Image mapped onto the quadrilateral p1 p2 p3 p4 (top left, top right, bottom right, bottom left). */
	void renderImage(Image image, Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4, Camera camera);

	void drawShape(Shape shape, Color color);

	void fillShape(Shape shape, Color color);

	/** Tells the drawer that the pixels of an image it draws have changed. */
	void imageChanged(Image image);

	/** Interface scale factor (1 = 100%) for line widths and text. */
	void setScale(double scale);

	void toggleBackgroundGradient();

	/** Background style: 0 flat, 1..3 gradients. */
	void setBackgroundGradient(int mode);

	void renderDimensionLinearObject(ObjectInfo obj, Camera theCamera);

	void renderDimensionObject(ObjectInfo obj, Camera theCamera);

	void renderLabelObject(ObjectInfo obj, Camera theCamera);

	void renderPointJoinObject(ObjectInfo obj, Camera theCamera);

	void renderArcObject(ObjectInfo obj, Camera theCamera);

	void renderForceObject(ObjectInfo obj, Camera theCamera);

	void renderMirrorPlaneObject(ObjectInfo obj, Camera theCamera);

	void renderFluidPoint(ObjectInfo obj, Camera theCamera);

	void renderCFDResults(Camera theCamera, Vector values);
}
