package brinetro;

import brinetro.ui.EditingTool;
import brinetro.ui.EditingWindow;

/**
 * Makes the current view show the scene in perspective. Choosing the tool in the palette acts at once.
 */
public class PerspectiveViewTool extends EditingTool {

	public PerspectiveViewTool(EditingWindow window) {
		super(window);
	}

	@Override
	public String getToolTipText() {
		return "Perspective View";
	}

	@Override
	public void activate() {
		super.activate();
		theWindow.getView().adjustCamera(true);
		theWindow.updateImage();
	}
}
