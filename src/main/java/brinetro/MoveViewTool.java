package brinetro;

import brinetro.ui.EditingWindow;

import buoy.event.WidgetMouseEvent;

import java.awt.Point;

/**
 * Pans the view by dragging in it: the scene follows the pointer.
 */
public class MoveViewTool extends brinetro.ui.EditingTool {

	private Point last;

	/**
	 * @param window the window whose views the tool works in
	 * @param mainWindow the main window (not used by the tool)
	 */
	public MoveViewTool(EditingWindow window, ADSWindow mainWindow) {
		super(window);
	}

	@Override
	public String getToolTipText() {
		return "Move View";
	}

	@Override
	public void mousePressed(WidgetMouseEvent e, ViewerCanvas view) {
		last = e.getPoint();
	}

	@Override
	public void mouseDragged(WidgetMouseEvent e, ViewerCanvas view) {
		Point p = e.getPoint();
		view.panView(p.x - last.x, p.y - last.y);
		last = p;
	}
}
