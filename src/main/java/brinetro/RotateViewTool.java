package brinetro;

import brinetro.ui.EditingWindow;

import buoy.event.WidgetMouseEvent;

import java.awt.Point;

/**
 * Turns the view about its centre by dragging in it: sideways about the vertical axis, up and down
 * about the view's horizontal axis (0.01 radian per pixel).
 */
public class RotateViewTool extends brinetro.ui.EditingTool {

	private Point last;

	/**
	 * @param window the window whose views the tool works in
	 * @param mainWindow the main window (not used by the tool)
	 */
	public RotateViewTool(EditingWindow window, ADSWindow mainWindow) {
		super(window);
	}

	@Override
	public String getToolTipText() {
		return "Rotate View";
	}

	@Override
	public void mousePressed(WidgetMouseEvent e, ViewerCanvas view) {
		last = e.getPoint();
	}

	@Override
	public void mouseDragged(WidgetMouseEvent e, ViewerCanvas view) {
		Point p = e.getPoint();
		view.orbitView(-0.01 * (p.x - last.x), -0.01 * (p.y - last.y));
		last = p;
	}
}
