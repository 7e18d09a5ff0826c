package brinetro;

import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.ui.EditingWindow;

import java.awt.Point;
import java.util.HashMap;

/**
 * Scales the selected objects by dragging in a view: dragging right or up makes them larger, left or
 * down smaller (1% per pixel, compounded). Each object keeps its proportions and its position. With
 * nothing selected a drag turns the view.
 */
public class ScaleObjectTool extends ObjectTransformTool {

	private final HashMap<ObjectInfo, Vec3> startSize = new HashMap<>();

	public ScaleObjectTool(EditingWindow window) {
		super(window, true);
	}

	@Override
	public String getToolTipText() {
		return "Scale Object";
	}

	@Override
	protected void recordUndo(UndoRecord undo) {
		startSize.clear();
		for (ObjectInfo info : targets) {
			undo.addCommand(UndoRecord.COPY_OBJECT, new Object[] {info.getObject(), info.getObject().duplicate()});
			startSize.put(info, info.getObject().getBounds().getSize());
		}
	}

	@Override
	protected void dragTo(Point p, ViewerCanvas view) {
		double f = Math.pow(1.01, (p.x - clickPoint.x) - (p.y - clickPoint.y));
		for (ObjectInfo info : targets) {
			Vec3 s = startSize.get(info);
			info.getObject().setSize(s.x * f, s.y * f, s.z * f);
			theWindow.getScene().objectModified(info.getObject());
		}
	}
}
