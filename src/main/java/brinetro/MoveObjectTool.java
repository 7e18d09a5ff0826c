package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.ui.EditingWindow;

import buoy.event.WidgetMouseEvent;

import java.awt.Point;

/**
 * Selects objects by clicking them and moves the selected objects by dragging one of them (or a
 * part of one); the objects follow the pointer in the plane of the view through the point pressed.
 * Constraint children limit the move. A drag that starts off the selected objects turns the view.
 */
public class MoveObjectTool extends ObjectTransformTool {

	private double depth;

	/**
	 * @param window the window whose selected objects are moved
	 * @param mainWindow the main window (not used by the tool)
	 * @param selectOnClick whether a click in a view selects the object under the pointer
	 */
	public MoveObjectTool(EditingWindow window, ADSWindow mainWindow, boolean selectOnClick) {
		super(window, selectOnClick);
	}

	@Override
	public String getToolTipText() {
		return "Move Object";
	}

	/** A drag moves the selection when it starts on a selected object or on a part of one. */
	@Override
	protected boolean takesDrag(WidgetMouseEvent e, ViewerCanvas view) {
		if (targets.length == 0 || !(view instanceof SceneViewer))
			return false;
		int index = ((SceneViewer) view).findObjectAt(e.getPoint());
		for (ObjectInfo info = index < 0 ? null : theWindow.getScene().getObject(index); info != null; info = info.getParent())
			if (info.selected) {
				depth = view.getCamera().getWorldToView().timesZ(info.getCoords().getOrigin());
				return true;
			}
		return false;
	}

	@Override
	protected void dragTo(Point p, ViewerCanvas view) {
		Camera cam = view.getCamera();
		Vec3 delta = cam.convertScreenToWorld(p, depth, false).minus(cam.convertScreenToWorld(clickPoint, depth, false));
		for (ObjectInfo info : targets) {
			CoordinateSystem c = startCoords.get(info).duplicate();
			c.setOrigin(c.getOrigin().plus(delta));
			place(info, c, true);
		}
	}
}
