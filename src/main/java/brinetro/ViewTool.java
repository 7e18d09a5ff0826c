package brinetro;

import brinetro.ui.EditingWindow;

import buoy.event.WidgetMouseEvent;

import java.awt.Point;

/**
 * Zooms the view by dragging in it: dragging up magnifies, dragging down shrinks (1% per pixel,
 * compounded).
 */
public class ViewTool extends brinetro.ui.EditingTool {

	private Point last;

	/**
	 * @param window the window whose views the tool works in
	 * @param mainWindow the main window (not used by the tool)
	 */
	public ViewTool(EditingWindow window, ADSWindow mainWindow) {
		super(window);
	}

	@Override
	public String getToolTipText() {
		return "Zoom View";
	}

	@Override
	public void mousePressed(WidgetMouseEvent e, ViewerCanvas view) {
		last = e.getPoint();
	}

	@Override
	public void mouseDragged(WidgetMouseEvent e, ViewerCanvas view) {
		Point p = e.getPoint();
		view.setScale(view.getScale() * Math.pow(1.01, last.y - p.y));
		last = p;
	}
}
