package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.ui.EditingTool;
import brinetro.ui.EditingWindow;

import buoy.event.WidgetMouseEvent;

import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Base of the tools that move, turn or scale the selected objects of the window's scene by dragging
 * in a view. A drag the tool does not take turns the view instead, and a click (a press and release
 * less than 3 pixels apart) selects the object under the pointer. Each drag that changes objects
 * makes one undo record. Children move along with the selected objects they belong to.
 */
abstract class ObjectTransformTool extends EditingTool {

	private final boolean selectOnClick;
	protected Point clickPoint;
	private Point lastPoint;
	private boolean navigating, dragged;
	/** The selected objects that have no selected ancestor. */
	protected ObjectInfo[] targets;
	/** The coordinates of the targets and all their descendants when the drag began. */
	protected final LinkedHashMap<ObjectInfo, CoordinateSystem> startCoords = new LinkedHashMap<>();
	private UndoRecord undo;

	protected ObjectTransformTool(EditingWindow window, boolean selectOnClick) {
		super(window);
		this.selectOnClick = selectOnClick;
	}

	/** True when a drag from this press changes the targets; otherwise it turns the view. */
	protected boolean takesDrag(WidgetMouseEvent e, ViewerCanvas view) {
		return targets.length > 0;
	}

	/** Places the targets for the pointer at p (the drag started at clickPoint). */
	protected abstract void dragTo(Point p, ViewerCanvas view);

	/** Adds to the undo record what puts the targets back as they were at the start of the drag. */
	protected void recordUndo(UndoRecord undo) {
		for (ObjectInfo info : startCoords.keySet())
			undo.addCommand(UndoRecord.COPY_COORDS, new Object[] {info.getCoords(), startCoords.get(info)});
	}

	@Override
	public void mousePressed(WidgetMouseEvent e, ViewerCanvas view) {
		view.prepareCameraForRendering();
		clickPoint = lastPoint = e.getPoint();
		dragged = false;
		undo = null;
		Scene scene = theWindow.getScene();
		ArrayList<ObjectInfo> list = new ArrayList<>();
		for (int i : scene.getSelection()) {
			ObjectInfo info = scene.getObject(i);
			boolean ancestorSelected = false;
			for (ObjectInfo p = info.getParent(); p != null; p = p.getParent())
				ancestorSelected |= p.selected;
			if (!ancestorSelected)
				list.add(info);
		}
		targets = list.toArray(new ObjectInfo[0]);
		startCoords.clear();
		for (ObjectInfo info : targets) {
			startCoords.put(info, info.getCoords().duplicate());
			for (ObjectInfo child : info.getDescendantChildren(info))
				startCoords.put(child, child.getCoords().duplicate());
		}
		navigating = !takesDrag(e, view);
	}

	@Override
	public void mouseDragged(WidgetMouseEvent e, ViewerCanvas view) {
		Point p = e.getPoint();
		if (!dragged && Math.abs(p.x - clickPoint.x) < 3 && Math.abs(p.y - clickPoint.y) < 3)
			return;
		dragged = true;
		if (navigating)
			view.orbitView(-0.01 * (p.x - lastPoint.x), -0.01 * (p.y - lastPoint.y));
		else {
			if (undo == null) {
				undo = new UndoRecord(theWindow, false);
				recordUndo(undo);
			}
			dragTo(p, view);
			showStatus(view, targets.length > 0 ? targets[0] : null);
			theWindow.updateImage();
		}
		lastPoint = p;
	}

	@Override
	public void mouseReleased(WidgetMouseEvent e, ViewerCanvas view) {
		if (!dragged && selectOnClick && view instanceof SceneViewer)
			((SceneViewer) view).selectAt(e.getPoint());
		if (undo != null)
			theWindow.setUndoRecord(undo);
		showStatus(view, null);
		undo = null;
		targets = new ObjectInfo[0];
		startCoords.clear();
	}

	/** Shows the placement of the object being moved on the view's status line, or clears the line. */
	private static void showStatus(ViewerCanvas view, ObjectInfo info) {
		if (!(view instanceof SceneViewer) || ((SceneViewer) view).statusBar == null)
			return;
		String text = null;
		if (info != null) {
			Vec3 o = info.getCoords().getOrigin();
			double a[] = info.getCoords().getRotationAngles();
			text = String.format("%s  position %.3f, %.3f, %.3f  rotation %.1f, %.1f, %.1f", info.getName(), o.x, o.y, o.z, a[0], a[1], a[2]);
		}
		((SceneViewer) view).statusBar.text = text;
	}

	/**
	 * Gives a target the candidate coordinates, first limited by the Constraint children of it and
	 * its ancestors when constrain is set, and moves its descendants by the same change.
	 */
	protected void place(ObjectInfo info, CoordinateSystem candidate, boolean constrain) {
		CoordinateSystem start = startCoords.get(info);
		if (constrain)
			ConstraintManager.applyConstraints(info, start, candidate);
		info.getCoords().copyCoords(candidate);
		Mat4 change = candidate.fromLocal().times(start.toLocal());
		for (ObjectInfo child : info.getDescendantChildren(info)) {
			CoordinateSystem c = startCoords.get(child);
			child.getCoords().copyCoords(new CoordinateSystem(change.times(c.getOrigin()), change.timesDirection(c.getZDirection()),
					change.timesDirection(c.getUpDirection())));
		}
	}
}
