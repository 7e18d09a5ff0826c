package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;

import java.awt.Dimension;
import java.awt.Point;

/**
 * The viewpoint of a view: where the camera sits, how it projects onto the screen, and the
 * transforms between object, world, view and screen space.
 * View space has the camera at the origin looking along +z (so z is the depth), x to the right
 * and y up. Screen space is in pixels with the origin at the top left and y down. The camera's
 * coordinate system has its Z direction along the line of sight and its up direction towards the
 * top of the screen.
 */
public class Camera {

	private CoordinateSystem coords;
	private boolean perspective;
	private double scale = 100.0;
	private double clipDistance = 0.1;
	private double distToScreen = 20.0;
	private double gridSnap;
	private Dimension size;
	private Mat4 objectToWorld = Mat4.identity();
	private Mat4 worldToView, viewToWorld, viewToScreen, worldToScreen, objectToView, objectToScreen;

	public Camera() {
		coords = new CoordinateSystem(new Vec3(0.0, 0.0, distToScreen), new Vec3(0.0, 0.0, -1.0), Vec3.vy());
		updateTransforms();
	}

	/** Returns an independent copy of this camera. */
	public Camera duplicate() {
		Camera c = new Camera();
		c.coords = coords.duplicate();
		c.perspective = perspective;
		c.scale = scale;
		c.clipDistance = clipDistance;
		c.distToScreen = distToScreen;
		c.gridSnap = gridSnap;
		c.size = size == null ? null : new Dimension(size);
		c.objectToWorld = objectToWorld;
		c.updateTransforms();
		return c;
	}

	/** The position and orientation of the camera in world space (the live object). */
	public CoordinateSystem getCameraCoordinates() {
		return coords;
	}

	public void setCameraCoordinates(CoordinateSystem cs) {
		coords = cs;
		updateTransforms();
	}

	/** Sets the object to world transform of the object about to be drawn. */
	public void setObjectTransform(Mat4 m) {
		objectToWorld = m;
		objectToView = worldToView.times(m);
		objectToScreen = viewToScreen.times(objectToView);
	}

	public boolean isPerspective() {
		return perspective;
	}

	public void setPerspective(boolean p) {
		perspective = p;
		updateTransforms();
	}

	/** Pixels per unit (for a perspective view, at getDistToScreen() from the eye). */
	public double getScale() {
		return scale;
	}

	public void setScale(double s) {
		scale = s;
		updateTransforms();
	}

	/** The view depth at which a perspective view has the scale of a parallel one (the distance to the point the view looks at). */
	public double getDistToScreen() {
		return distToScreen;
	}

	public void setDistToScreen(double d) {
		distToScreen = d;
		updateTransforms();
	}

	/** Points nearer to the eye than this (in view depth) are not drawn by a perspective view. */
	public double getClipDistance() {
		return clipDistance;
	}

	/** The size of the view in pixels, or null before it is known. */
	public Dimension getSize() {
		return size;
	}

	public void setSize(int width, int height) {
		if (size != null && size.width == width && size.height == height)
			return;
		size = new Dimension(width, height);
		updateTransforms();
	}

	/** Grid step that convertScreenToWorld snaps to when asked (0 = none). */
	public void setGrid(double snapSpacing) {
		gridSnap = snapSpacing;
	}

	public Mat4 getObjectToWorld() {
		return objectToWorld;
	}

	public Mat4 getObjectToView() {
		return objectToView;
	}

	public Mat4 getObjectToScreen() {
		return objectToScreen;
	}

	public Mat4 getWorldToView() {
		return worldToView;
	}

	public Mat4 getViewToWorld() {
		return viewToWorld;
	}

	public Mat4 getWorldToScreen() {
		return worldToScreen;
	}

	public Mat4 getViewToScreen() {
		return viewToScreen;
	}

	/**
	 * The world point under a screen point at the given view depth, optionally rounded to the
	 * grid.
	 */
	public Vec3 convertScreenToWorld(Point p, double depth, boolean snapToGrid) {
		double w = size == null ? 0.0 : size.width, h = size == null ? 0.0 : size.height;
		double k = perspective ? scale * distToScreen / depth : scale;
		Vec3 v = viewToWorld.times(new Vec3((p.x - w / 2.0) / k, (h / 2.0 - p.y) / k, depth));
		if (snapToGrid && gridSnap > 0.0) {
			v.x = Math.round(v.x / gridSnap) * gridSnap;
			v.y = Math.round(v.y / gridSnap) * gridSnap;
			v.z = Math.round(v.z / gridSnap) * gridSnap;
		}
		return v;
	}

	private void updateTransforms() {
		Vec3 o = coords.getOrigin();
		Vec3 f = coords.getZDirection().getNormal();
		Vec3 r = f.cross(coords.getUpDirection()).getNormal();
		Vec3 u = r.cross(f);
		worldToView = new Mat4(r.x, r.y, r.z, -r.dot(o), u.x, u.y, u.z, -u.dot(o), f.x, f.y, f.z, -f.dot(o), 0, 0, 0, 1);
		viewToWorld = new Mat4(r.x, u.x, f.x, o.x, r.y, u.y, f.y, o.y, r.z, u.z, f.z, o.z, 0, 0, 0, 1);
		double cx = size == null ? 0.0 : size.width / 2.0, cy = size == null ? 0.0 : size.height / 2.0;
		if (perspective) {
			double k = scale * distToScreen;
			viewToScreen = new Mat4(k, 0, cx, 0, 0, -k, cy, 0, 0, 0, 1, 0, 0, 0, 1, 0);
		}
		else
			viewToScreen = new Mat4(scale, 0, 0, cx, 0, -scale, 0, cy, 0, 0, 1, 0, 0, 0, 0, 1);
		worldToScreen = viewToScreen.times(worldToView);
		setObjectTransform(objectToWorld);
	}
}
