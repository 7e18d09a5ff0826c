package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.view.CanvasDrawer;
import brinetro.view.SoftwareCanvasDrawer;
import brinetro.view.VertexShader;
import brinetro.view.ViewChangedEvent;

import buoy.widget.CustomWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Ellipse2D;

import javax.swing.SwingUtilities;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/**
 * Base class of the 3D views. It holds the camera and the view settings (render mode,
 * orientation, projection, scale, grid, axes, template image, lighting and patent export
 * options), and a CanvasDrawer that paints the view (a SoftwareCanvasDrawer unless another one
 * is set). Its drawing methods hand over to the drawer. Changing a view setting sends a
 * ViewChangedEvent to the view's event links and repaints it.
 * The camera looks at a centre point (getDistToScreen() along its line of sight); orientation
 * 0..5 looks at it from the front (+z), back, left (-x), right, top (+y) or bottom, 6 is any
 * other direction.
 */
public abstract class ViewerCanvas extends CustomWidget {

	public static final int RENDER_WIREFRAME = 0, RENDER_FLAT = 1, RENDER_SMOOTH = 2, RENDER_TEXTURED = 3, RENDER_TRANSPARENT = 4, RENDER_PATENT = 7;

	public static Color backgroundColor = new Color(236, 239, 243);
	public static Color lineColor = new Color(40, 40, 40);
	public static Color highlightColor = new Color(255, 128, 0);
	public static Color gridColor = new Color(205, 210, 218);
	public static Color xAxisColor = new Color(220, 40, 40), yAxisColor = new Color(40, 170, 40), zAxisColor = new Color(50, 80, 230);

	/** Frames drawn per second, measured by the drawer (0 until known). */
	public int fps;

	protected Camera theCamera = new Camera();
	protected Point clickPoint, dragPoint;
	protected ADSWindow window;
	protected Scene theScene;

	private CanvasDrawer drawer;
	private Component drawerSurface;
	private int renderMode = RENDER_FLAT, orientation;
	private boolean showAxes, showGrid, snapToGrid, drawFocus, templateShown, arcTubeRenderMode = true;
	private double gridSpacing = 1.0;
	private int gridSubdivisions = 10;
	private Image templateImage;
	private double texturedExposure = 1.0, texturedShadowDetail = 0.5, studioAmbient = 0.3, studioHighlight = 0.5, studioWrap = 0.5;
	private boolean texturedHdr, studioLighting;
	private int patentShadingMode, patentEdgeLineThickness = 1;
	private boolean patentWhiteBackground, patentCleanSnapshot;
	private double patentLineDensity = 1.0, patentSizeFilter, patentBendFilter, patentEdgeFilter, patentCompanionFilter;
	private static Boolean openGLAvailable;

	protected ViewerCanvas() {
		setPreferredSize(new Dimension(400, 300));
		drawer = new SoftwareCanvasDrawer(this);
		setOrientation(0);
	}

	/**
	 * True when an OpenGL context can be created on this machine: tries once to make a hidden 1x1
	 * GLFW window with a current GL context. Not tried on macOS, where GLFW must own the main thread.
	 */
	public static synchronized boolean isOpenGLAvailable() {
		if (openGLAvailable == null) {
			openGLAvailable = false;
			if (!System.getProperty("os.name", "").toLowerCase().startsWith("mac")) {
				try {
					if (GLFW.glfwInit()) {
						try {
							GLFW.glfwDefaultWindowHints();
							GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
							long win = GLFW.glfwCreateWindow(1, 1, "", 0L, 0L);
							if (win != 0L) {
								try {
									GLFW.glfwMakeContextCurrent(win);
									GL.createCapabilities();
									openGLAvailable = true;
								} finally {
									GLFW.glfwMakeContextCurrent(0L);
									GLFW.glfwDestroyWindow(win);
								}
							}
						} finally {
							GLFW.glfwTerminate();
						}
					}
				} catch (Throwable t) {
					openGLAvailable = false;
				}
			}
		}
		return openGLAvailable;
	}

	// ---- drawer ----

	public CanvasDrawer getDrawer() {
		return drawer;
	}

	/**
	 * Makes the view paint through d. A drawer with a public getGLCanvas() method (a GPU drawer)
	 * has that component shown over the view; mouse events on it reach the view as if made on it.
	 */
	public void setDrawer(CanvasDrawer d) {
		drawer = d;
		if (drawerSurface != null)
			getComponent().remove(drawerSurface);
		drawerSurface = null;
		try {
			drawerSurface = (Component) d.getClass().getMethod("getGLCanvas").invoke(d);
		} catch (ReflectiveOperationException ex) {
			// a drawer without a component of its own paints the view itself
		}
		if (drawerSurface != null) {
			MouseAdapter forward = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					redispatch(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					redispatch(e);
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					redispatch(e);
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					redispatch(e);
				}

				@Override
				public void mouseMoved(MouseEvent e) {
					redispatch(e);
				}

				@Override
				public void mouseWheelMoved(MouseWheelEvent e) {
					redispatch(e);
				}
			};
			drawerSurface.addMouseListener(forward);
			drawerSurface.addMouseMotionListener(forward);
			drawerSurface.addMouseWheelListener(forward);
			getComponent().add(drawerSurface, BorderLayout.CENTER);
		}
		getComponent().revalidate();
		repaint();
	}

	/**
	 * Sets the drawer of a ChooseRendererDialog choice: 1 OpenGL (LWJGLGlfwCanvasDrawer, when
	 * isOpenGLAvailable()), 2 GPU (LWJGLBgfxCanvasDrawer, where its embedded bridge is supported),
	 * otherwise the software drawer.
	 */
	public void useRenderer(int choice) {
		if (choice == 1 && isOpenGLAvailable())
			setDrawer(new brinetro.view.LWJGLGlfwCanvasDrawer(this));
		else if (choice == 2 && brinetro.view.LWJGLEmbeddedBridgeSupport.isSupported())
			setDrawer(new brinetro.view.LWJGLBgfxCanvasDrawer(this));
		else if (drawer.getClass() != SoftwareCanvasDrawer.class)
			setDrawer(new SoftwareCanvasDrawer(this));
	}

	private void redispatch(MouseEvent e) {
		getComponent().dispatchEvent(SwingUtilities.convertMouseEvent(drawerSurface, e, getComponent()));
	}

	// ---- painting steps (called by the drawer) ----

	/** Gives the camera the current size of the view. */
	public void prepareCameraForRendering() {
		Rectangle b = getBounds();
		theCamera.setSize(Math.max(1, b.width), Math.max(1, b.height));
		theCamera.setObjectTransform(Mat4.identity());
	}

	/** Draws the content of the view; the base view draws the grid and the axes. */
	public void updateImage() {
		drawGrid();
		drawAxes();
	}

	/** Overlay drawn after the content: the border of the view. */
	public void drawPreOverlay() {
		drawer.drawBorder();
	}

	/** Overlay drawn last by a CPU drawer; none in the base view. */
	public void drawAuxilaryOverlayCPU() {
	}

	/** Overlay drawn only by GPU drawers; none in the base view. */
	public void drawGPU() {
	}

	/** Draws the grid lines of the plane that faces the view (XZ in top, bottom and free views). */
	protected void drawGrid() {
		if (!showGrid || gridSpacing <= 0.0 || patentCleanSnapshot)
			return;
		theCamera.setObjectTransform(Mat4.identity());
		int axis = orientation < 2 ? 2 : orientation < 4 ? 0 : 1;
		double step = gridSpacing;
		while (step * theCamera.getScale() < 6.0)
			step *= 10.0;
		Rectangle b = getBounds();
		double reach = Math.max(b.width, b.height) / theCamera.getScale();
		if (theCamera.isPerspective())
			reach *= 1.5;
		int n = (int) Math.min(500, Math.ceil(reach / step));
		Vec3 c = viewCenter();
		double cu = Math.round((axis == 0 ? c.y : c.x) / step) * step, cv = Math.round((axis == 2 ? c.y : c.z) / step) * step;
		for (int i = -n; i <= n; i++) {
			double u = cu + i * step, v = cv + i * step;
			double u0 = cu - n * step, u1 = cu + n * step, v0 = cv - n * step, v1 = cv + n * step;
			renderLine(gridPoint(axis, u, v0), gridPoint(axis, u, v1), theCamera, gridColor);
			renderLine(gridPoint(axis, u0, v), gridPoint(axis, u1, v), theCamera, gridColor);
		}
	}

	/** A point of the grid plane through the origin perpendicular to the given axis (0 x, 1 y, 2 z). */
	private static Vec3 gridPoint(int axis, double u, double v) {
		return axis == 0 ? new Vec3(0.0, u, v) : axis == 1 ? new Vec3(u, 0.0, v) : new Vec3(u, v, 0.0);
	}

	/** Draws the X, Y and Z axes from the origin, 60 pixels long at the view centre. */
	protected void drawAxes() {
		if (!showAxes || patentCleanSnapshot)
			return;
		theCamera.setObjectTransform(Mat4.identity());
		double len = 60.0 / theCamera.getScale();
		Vec3 o = new Vec3();
		Vec3[] ends = {new Vec3(len, 0.0, 0.0), new Vec3(0.0, len, 0.0), new Vec3(0.0, 0.0, len)};
		Color[] colors = {xAxisColor, yAxisColor, zAxisColor};
		String[] names = {"X", "Y", "Z"};
		for (int i = 0; i < 3; i++) {
			renderLine(o, ends[i], theCamera, colors[i]);
			Vec3 v = theCamera.getWorldToView().times(ends[i]);
			if (!theCamera.isPerspective() || v.z > theCamera.getClipDistance()) {
				brinetro.math.Vec2 s = theCamera.getViewToScreen().timesXY(v);
				drawString(names[i], (int) s.x + 3, (int) s.y - 3, colors[i]);
			}
		}
	}

	// ---- drawing (through the drawer) ----

	public void renderWireframe(WireframeMesh mesh, Camera cam, Color color) {
		drawer.renderWireframe(mesh, cam, color);
	}

	public void renderMesh(RenderingMesh mesh, VertexShader shader, Camera cam, boolean closed, boolean[] hideFace) {
		drawer.renderMesh(mesh, shader, cam, closed, hideFace);
	}

	public void renderMeshTransparent(RenderingMesh mesh, VertexShader shader, Camera cam, Vec3 viewDir, boolean[] hideFace) {
		drawer.renderMeshTransparent(mesh, shader, cam, viewDir, hideFace);
	}

	public void renderLine(Vec3 p1, Vec3 p2, Camera cam, Color color) {
		drawer.renderLine(p1, p2, cam, color);
	}

	public void renderString(String text, Vec3 location, double scale, double pixelWidth, Camera cam) {
		drawer.renderString(text, location, scale, pixelWidth, cam);
	}

	public void drawLine(Point p1, Point p2, Color color) {
		drawer.drawLine(p1, p2, color);
	}

	public void drawLine(Point p1, Point p2, Color color, float thickness) {
		drawer.drawLine(p1, p2, color, thickness);
	}

	public void drawString(String text, int x, int y, Color color) {
		drawer.drawString(text, x, y, color);
	}

	public void fillCircle(int x, int y, int radius, Color color) {
		drawer.fillShape(new Ellipse2D.Double(x - radius, y - radius, 2 * radius, 2 * radius), color);
	}

	public void drawCircle(int x, int y, int radius, Color color) {
		drawer.drawShape(new Ellipse2D.Double(x - radius, y - radius, 2 * radius, 2 * radius), color);
	}

	// ---- camera and projection ----

	public Camera getCamera() {
		return theCamera;
	}

	public Scene getScene() {
		return theScene;
	}

	public ADSWindow getWindow() {
		return window;
	}

	public boolean isPerspective() {
		return theCamera.isPerspective();
	}

	public void setPerspective(boolean perspective) {
		theCamera.setPerspective(perspective);
		viewChanged();
	}

	/** Sets the projection and keeps the camera aimed at the view centre from its distance. */
	public void adjustCamera(boolean perspective) {
		CoordinateSystem cs = theCamera.getCameraCoordinates();
		placeCamera(viewCenter(), cs.getZDirection(), cs.getUpDirection(), theCamera.getDistToScreen());
		setPerspective(perspective);
	}

	/** Pixels per unit at the view centre. */
	public double getScale() {
		return theCamera.getScale();
	}

	public void setScale(double scale) {
		theCamera.setScale(scale);
		viewChanged();
	}

	public int getOrientation() {
		return orientation;
	}

	/** Looks at the view centre from the front, back, left, right, top or bottom (0..5); 6 keeps the camera. */
	public void setOrientation(int o) {
		orientation = o;
		double d = theCamera.getDistToScreen();
		Vec3 c = viewCenter();
		switch (o) {
			case 0: placeCamera(c, new Vec3(0, 0, -1), Vec3.vy(), d); break;
			case 1: placeCamera(c, new Vec3(0, 0, 1), Vec3.vy(), d); break;
			case 2: placeCamera(c, new Vec3(1, 0, 0), Vec3.vy(), d); break;
			case 3: placeCamera(c, new Vec3(-1, 0, 0), Vec3.vy(), d); break;
			case 4: placeCamera(c, new Vec3(0, -1, 0), new Vec3(0, 0, -1), d); break;
			case 5: placeCamera(c, new Vec3(0, 1, 0), new Vec3(0, 0, 1), d); break;
			default: break;
		}
		viewChanged();
	}

	/** The point the camera looks at: getDistToScreen() in front of it. */
	protected Vec3 viewCenter() {
		CoordinateSystem cs = theCamera.getCameraCoordinates();
		return cs.getOrigin().plus(cs.getZDirection().times(theCamera.getDistToScreen()));
	}

	/** Puts the camera distance d from the point c, looking along dir towards it. */
	protected void placeCamera(Vec3 c, Vec3 dir, Vec3 up, double d) {
		Vec3 look = dir.getNormal();
		theCamera.setCameraCoordinates(new CoordinateSystem(c.minus(look.times(d)), look, up));
		theCamera.setDistToScreen(d);
	}

	/** Aims the camera at the centre of the box and sets the scale so the whole box fits the view. */
	public void frameBox(BoundingBox box) {
		double radius = Math.max(1e-6, box.getSize().length() / 2.0);
		Rectangle b = getBounds();
		int w = b.width > 0 ? b.width : getComponent().getPreferredSize().width;
		int h = b.height > 0 ? b.height : getComponent().getPreferredSize().height;
		CoordinateSystem cs = theCamera.getCameraCoordinates();
		placeCamera(box.getCenter(), cs.getZDirection(), cs.getUpDirection(), Math.max(3.0 * radius, 20.0 * theCamera.getClipDistance()));
		theCamera.setScale(0.45 * Math.min(w, h) / radius);
		viewChanged();
	}

	// ---- view settings ----

	public int getRenderMode() {
		return renderMode;
	}

	public void setRenderMode(int mode) {
		renderMode = mode;
		viewChanged();
	}

	/** True when arc tubes are drawn as tubes, false when drawn solid. */
	public boolean getArcTubeRenderMode() {
		return arcTubeRenderMode;
	}

	public void setArcTubeRenderMode(boolean mode) {
		arcTubeRenderMode = mode;
		viewChanged();
	}

	/** Sets the grid line spacing, the snap subdivisions per line, whether it is shown and whether points snap to it. */
	public void setGrid(double spacing, int subdivisions, boolean show, boolean snap) {
		gridSpacing = spacing;
		gridSubdivisions = Math.max(1, subdivisions);
		showGrid = show;
		snapToGrid = snap;
		theCamera.setGrid(snap ? spacing / gridSubdivisions : 0.0);
		viewChanged();
	}

	public boolean getShowAxes() {
		return showAxes;
	}

	public void setShowAxes(boolean show) {
		showAxes = show;
		viewChanged();
	}

	public Image getTemplateImage() {
		return templateImage;
	}

	public void setTemplateImage(Image im) {
		templateImage = im;
		drawer.setTemplateImage(templateShown ? im : null);
		viewChanged();
	}

	public boolean getTemplateShown() {
		return templateShown;
	}

	public void setShowTemplate(boolean show) {
		templateShown = show;
		drawer.setTemplateImage(show ? templateImage : null);
		viewChanged();
	}

	/** True while the view has the keyboard focus highlight. */
	public boolean getDrawFocus() {
		return drawFocus;
	}

	public void setDrawFocus(boolean focus) {
		drawFocus = focus;
		repaint();
	}

	/** Where the view's own overlay text starts. */
	public int getTextPosX() {
		return 10;
	}

	public int getTextPosY() {
		return 5;
	}

	/** Sends a ViewChangedEvent and repaints. */
	protected void viewChanged() {
		dispatchEvent(new ViewChangedEvent(this));
		repaint();
	}

	// ---- textured lighting ----

	public double getTexturedExposure() {
		return texturedExposure;
	}

	public void setTexturedExposure(double v) {
		texturedExposure = v;
		repaint();
	}

	public boolean isTexturedHdrEnabled() {
		return texturedHdr;
	}

	public double getTexturedShadowDetail() {
		return texturedShadowDetail;
	}

	public boolean isTexturedStudioLightingEnabled() {
		return studioLighting;
	}

	public void setTexturedStudioLightingEnabled(boolean v) {
		studioLighting = v;
		repaint();
	}

	public double getTexturedStudioAmbient() {
		return studioAmbient;
	}

	public void setTexturedStudioAmbient(double v) {
		studioAmbient = v;
		repaint();
	}

	public double getTexturedStudioHighlight() {
		return studioHighlight;
	}

	public void setTexturedStudioHighlight(double v) {
		studioHighlight = v;
		repaint();
	}

	public double getTexturedStudioWrap() {
		return studioWrap;
	}

	public void setTexturedStudioWrap(double v) {
		studioWrap = v;
		repaint();
	}

	// ---- patent export ----

	/** 0 none, 1 hatching, 2 surface contours, 3 reflection lines, 4 standard, 5 curvature, 6 panel strokes, 7 panel stroke debug. */
	public int getPatentShadingMode() {
		return patentShadingMode;
	}

	public void setPatentShadingMode(int mode) {
		patentShadingMode = mode;
	}

	public boolean isPatentExportWhiteBackground() {
		return patentWhiteBackground;
	}

	public void setPatentExportWhiteBackground(boolean v) {
		patentWhiteBackground = v;
	}

	public boolean isPatentExportCleanSnapshot() {
		return patentCleanSnapshot;
	}

	public void setPatentExportCleanSnapshot(boolean v) {
		patentCleanSnapshot = v;
	}

	public int getPatentEdgeLineThickness() {
		return patentEdgeLineThickness;
	}

	public double getPatentShadeLineDensity() {
		return patentLineDensity;
	}

	public double getPatentShadeLineSizeFilter() {
		return patentSizeFilter;
	}

	public double getPatentShadeLineBendFilter() {
		return patentBendFilter;
	}

	public double getPatentShadeLineEdgeFilter() {
		return patentEdgeFilter;
	}

	public double getPatentShadeLineCompanionFilter() {
		return patentCompanionFilter;
	}

	// ---- editing tools and navigation ----

	private brinetro.ui.EditingTool currentTool, metaTool, altTool;
	/** The tool handling the mouse button held down now, or null. */
	protected brinetro.ui.EditingTool activeTool;

	public brinetro.ui.EditingTool getCurrentTool() {
		return currentTool;
	}

	/** Sets the tool that handles left-button presses in this view. */
	public void setTool(brinetro.ui.EditingTool tool) {
		currentTool = tool;
		repaint();
	}

	/** Sets the tool that handles right- and middle-button presses, and presses with Ctrl or Meta held. */
	public void setMetaTool(brinetro.ui.EditingTool tool) {
		metaTool = tool;
	}

	/** Sets the tool that handles presses with Alt held. */
	public void setAltTool(brinetro.ui.EditingTool tool) {
		altTool = tool;
	}

	/** The tool a mouse press goes to: meta tool, alt tool or current tool (null when that one is not set). */
	protected brinetro.ui.EditingTool toolFor(buoy.event.WidgetMouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1 || e.isControlDown() || e.isMetaDown())
			return metaTool;
		if (e.isAltDown())
			return altTool;
		return currentTool;
	}

	/** Turns the camera about the view centre: yaw about the world Y axis, then pitch about the view's horizontal axis (radians). */
	public void orbitView(double yaw, double pitch) {
		CoordinateSystem cs = theCamera.getCameraCoordinates();
		Vec3 look = cs.getZDirection(), up = cs.getUpDirection(), right = look.cross(up);
		Mat4 r = Mat4.axisRotation(Vec3.vy(), yaw).times(Mat4.axisRotation(right, pitch));
		placeCamera(viewCenter(), r.timesDirection(look), r.timesDirection(up), theCamera.getDistToScreen());
		setOrientation(6);
	}

	/** Turns the camera about its line of sight (radians). */
	public void rollView(double angle) {
		CoordinateSystem cs = theCamera.getCameraCoordinates();
		Vec3 look = cs.getZDirection();
		placeCamera(viewCenter(), look, Mat4.axisRotation(look, angle).timesDirection(cs.getUpDirection()), theCamera.getDistToScreen());
		setOrientation(6);
	}

	/** Slides the scene on the screen by dx, dy pixels (the camera moves the other way). */
	public void panView(double dx, double dy) {
		CoordinateSystem cs = theCamera.getCameraCoordinates();
		Vec3 look = cs.getZDirection(), up = cs.getUpDirection(), right = look.cross(up);
		double s = theCamera.getScale();
		Vec3 c = viewCenter().plus(right.getNormal().times(-dx / s)).plus(up.getNormal().times(dy / s));
		placeCamera(c, look, up, theCamera.getDistToScreen());
		viewChanged();
	}
}
