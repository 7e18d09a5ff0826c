package brinetro.ui;

import brinetro.ViewerCanvas;

import buoy.event.MouseClickedEvent;
import buoy.event.WidgetMouseEvent;

/**
 * A tool of a tool palette. It has a button in the palette; while it is a view's current tool, the
 * view passes its mouse presses, drags and releases to it, and lets it draw over the view.
 */
public abstract class EditingTool {

	protected EditingWindow theWindow;
	protected ToolButton button;

	public EditingTool(EditingWindow window) {
		theWindow = window;
		button = new DefaultToolButton(this);
	}

	/** The window whose objects or views the tool works on. */
	public EditingWindow getWindow() {
		return theWindow;
	}

	public ToolButton getButton() {
		return button;
	}

	/** Called when the tool is chosen in its palette. */
	public void activate() {
		button.setSelected(true);
	}

	/** Called when another tool is chosen in place of this one. */
	public void deactivate() {
		button.setSelected(false);
	}

	/** The tool's name, shown as its tool tip. */
	public String getToolTipText() {
		return null;
	}

	/** The name of the tool's icon (see ThemeManager.getIcon). */
	public String getIconName() {
		return null;
	}

	public void iconSingleClicked(MouseClickedEvent e) {
	}

	public void iconDoubleClicked() {
	}

	/** Draws what the tool shows over a view (nothing by default). */
	public void drawOverlay(ViewerCanvas view) {
	}

	public void mousePressed(WidgetMouseEvent e, ViewerCanvas view) {
	}

	public void mouseDragged(WidgetMouseEvent e, ViewerCanvas view) {
	}

	public void mouseReleased(WidgetMouseEvent e, ViewerCanvas view) {
	}
}
