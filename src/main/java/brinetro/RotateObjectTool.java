package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.ui.EditingWindow;

import java.awt.Point;

/**
 * Turns the selected objects about the centre of their bounds by dragging in a view: a sideways
 * drag turns them about the view's vertical axis, an up or down drag about its horizontal axis
 * (one degree per 2 pixels). Constraint children limit the turn. With nothing selected a drag
 * turns the view.
 */
public class RotateObjectTool extends ObjectTransformTool {

	public RotateObjectTool(EditingWindow window) {
		super(window, true);
	}

	@Override
	public String getToolTipText() {
		return "Rotate Object";
	}

	@Override
	protected void dragTo(Point p, ViewerCanvas view) {
		BoundingBox box = null;
		for (ObjectInfo info : targets) {
			CoordinateSystem start = startCoords.get(info);
			BoundingBox b = info.getBounds().transformAndOutset(start.fromLocal());
			box = box == null ? b : box.merge(b);
		}
		Vec3 center = box.getCenter();
		CoordinateSystem cam = view.getCamera().getCameraCoordinates();
		Vec3 up = cam.getUpDirection(), right = cam.getZDirection().cross(up);
		Mat4 r = Mat4.axisRotation(up, Math.toRadians((p.x - clickPoint.x) * 0.5))
				.times(Mat4.axisRotation(right, Math.toRadians((p.y - clickPoint.y) * 0.5)));
		Mat4 m = Mat4.translation(center.x, center.y, center.z).times(r).times(Mat4.translation(-center.x, -center.y, -center.z));
		for (ObjectInfo info : targets) {
			CoordinateSystem s = startCoords.get(info);
			place(info, new CoordinateSystem(m.times(s.getOrigin()), m.timesDirection(s.getZDirection()), m.timesDirection(s.getUpDirection())), true);
		}
	}
}
