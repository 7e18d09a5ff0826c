package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.Mat4;
import brinetro.math.Vec2;
import brinetro.math.Vec3;
import brinetro.object.Folder;
import brinetro.object.Light;
import brinetro.object.ObjectInfo;
import brinetro.object.SceneCamera;
import brinetro.ui.EditingWindow;

import buoy.event.MouseDraggedEvent;
import buoy.event.MousePressedEvent;
import buoy.event.MouseReleasedEvent;
import buoy.event.MouseScrolledEvent;
import buoy.event.WidgetMouseEvent;
import buoy.widget.RowContainer;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * A view of a whole scene. It draws every visible object with the object's own renderObject,
 * then the grid, axes and the status line. Mouse presses go to the view's editing tools (see
 * ViewerCanvas.toolFor); with no tool for a press, a left drag turns the view about its centre,
 * a right or middle drag pans it, and a left click selects the object under the pointer (or clears
 * the selection when there is none). The wheel zooms.
 */
public class SceneViewer extends ViewerCanvas {

	/** The line of text drawn at the bottom left of the view. */
	public StatusBar statusBar = new StatusBar();
	/** False leaves out the cameras and lights, as in the image a camera in the scene takes. */
	public boolean showCamerasAndLights = true;

	protected RowContainer controls;
	protected EditingWindow parentWindow;
	private int dragButton;

	/**
	 * @param position the index of the view in its window
	 * @param controls the row of controls shown with the view
	 * @param parent the window the view belongs to
	 */
	public SceneViewer(int position, ADSWindow window, Scene scene, RowContainer controls, EditingWindow parent) {
		this.window = window;
		this.theScene = scene;
		this.controls = controls;
		this.parentWindow = parent;
		addEventLink(MousePressedEvent.class, this, "mousePressed");
		addEventLink(MouseDraggedEvent.class, this, "mouseDragged");
		addEventLink(MouseReleasedEvent.class, this, "mouseReleased");
		addEventLink(MouseScrolledEvent.class, this, "mouseScrolled");
	}

	/** True for objects the view draws and picks: visible, not under a hidden parent, not folders. */
	private static boolean shown(ObjectInfo info) {
		return info.isVisible() && !info.isHiddenByParent() && !(info.getObject() instanceof Folder);
	}

	@Override
	public void updateImage() {
		drawGrid();
		Vec3 viewDir = theCamera.getCameraCoordinates().getZDirection();
		for (ObjectInfo info : theScene.getObjects().toArray(new ObjectInfo[0])) {
			if (!shown(info) || (!showCamerasAndLights && (info.getObject() instanceof SceneCamera || info.getObject() instanceof Light)))
				continue;
			theCamera.setObjectTransform(info.getCoords().fromLocal());
			info.getObject().renderObject(info, this, info.getCoords().toLocal().timesDirection(viewDir));
		}
		theCamera.setObjectTransform(Mat4.identity());
		drawAxes();
		if (statusBar != null && !isPatentExportCleanSnapshot())
			statusBar.render(this);
	}

	protected void mousePressed(WidgetMouseEvent e) {
		clickPoint = e.getPoint();
		dragPoint = clickPoint;
		dragButton = e.getButton();
		activeTool = toolFor(e);
		if (activeTool != null)
			activeTool.mousePressed(e, this);
	}

	protected void mouseDragged(WidgetMouseEvent e) {
		if (activeTool != null) {
			activeTool.mouseDragged(e, this);
			return;
		}
		if (dragPoint == null)
			return;
		Point p = e.getPoint();
		int dx = p.x - dragPoint.x, dy = p.y - dragPoint.y;
		dragPoint = p;
		if (dragButton == MouseEvent.BUTTON1)
			orbitView(-0.01 * dx, -0.01 * dy);
		else
			panView(dx, dy);
	}

	protected void mouseReleased(WidgetMouseEvent e) {
		if (activeTool != null) {
			activeTool.mouseReleased(e, this);
			activeTool = null;
			clickPoint = null;
			dragPoint = null;
			return;
		}
		Point p = e.getPoint();
		if (clickPoint != null && dragButton == MouseEvent.BUTTON1 && Math.abs(p.x - clickPoint.x) < 3 && Math.abs(p.y - clickPoint.y) < 3)
			selectAt(p);
		clickPoint = null;
		dragPoint = null;
	}

	protected void mouseScrolled(MouseScrolledEvent e) {
		setScale(getScale() * Math.pow(1.1, -e.getPreciseWheelRotation()));
	}

	/** Selects the object findObjectAt gives, or clears the selection when there is none. */
	public void selectAt(Point p) {
		if (window == null)
			return;
		int pick = findObjectAt(p);
		if (pick >= 0)
			window.setSelection(pick);
		else
			window.clearSelection();
	}

	/**
	 * The scene index of the object with a wireframe edge nearest the point (within 6 pixels);
	 * failing that, of the object with the smallest screen bounds around the point; failing that, -1.
	 */
	public int findObjectAt(Point p) {
		prepareCameraForRendering();
		int nearest = -1, boxed = -1;
		double bestDist = 6.0, bestArea = Double.MAX_VALUE;
		Vector<ObjectInfo> objects = theScene.getObjects();
		for (int i = 0; i < objects.size(); i++) {
			ObjectInfo info = objects.get(i);
			if (!shown(info) || (!showCamerasAndLights && (info.getObject() instanceof SceneCamera || info.getObject() instanceof Light)))
				continue;
			theCamera.setObjectTransform(info.getCoords().fromLocal());
			WireframeMesh wire = info.getObject().getWireframeMesh();
			if (wire != null) {
				Vec2[] s = new Vec2[wire.vert.length];
				for (int j = 0; j < s.length; j++)
					s[j] = project(wire.vert[j]);
				for (int j = 0; j < Math.min(wire.from.length, wire.to.length); j++) {
					Vec2 a = s[wire.from[j]], b = s[wire.to[j]];
					if (a == null || b == null)
						continue;
					double d = segmentDistance(p, a, b);
					if (d < bestDist) {
						bestDist = d;
						nearest = i;
					}
				}
			}
			BoundingBox bb = info.getBounds();
			if (bb == null)
				continue;
			double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
			for (Vec3 c : bb.getCorners()) {
				Vec2 s = project(c);
				if (s == null)
					continue;
				minx = Math.min(minx, s.x);
				maxx = Math.max(maxx, s.x);
				miny = Math.min(miny, s.y);
				maxy = Math.max(maxy, s.y);
			}
			double area = (maxx - minx) * (maxy - miny);
			if (p.x >= minx && p.x <= maxx && p.y >= miny && p.y <= maxy && area < bestArea) {
				bestArea = area;
				boxed = i;
			}
		}
		theCamera.setObjectTransform(Mat4.identity());
		return nearest >= 0 ? nearest : boxed;
	}

	/** Screen position of an object-space point, or null when it is behind a perspective camera. */
	private Vec2 project(Vec3 v) {
		Vec3 view = theCamera.getObjectToView().times(v);
		if (theCamera.isPerspective() && view.z < theCamera.getClipDistance())
			return null;
		return theCamera.getViewToScreen().timesXY(view);
	}

	private static double segmentDistance(Point p, Vec2 a, Vec2 b) {
		double vx = b.x - a.x, vy = b.y - a.y, len2 = vx * vx + vy * vy;
		double t = len2 < 1e-12 ? 0.0 : Math.max(0.0, Math.min(1.0, ((p.x - a.x) * vx + (p.y - a.y) * vy) / len2));
		return Math.hypot(p.x - (a.x + t * vx), p.y - (a.y + t * vy));
	}
}
