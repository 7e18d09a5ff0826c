package brinetro;

import brinetro.ui.EditingTool;
import brinetro.ui.EditingWindow;

/**
 * Makes the current view show the scene in parallel projection, without perspective. Choosing the tool in the palette acts at once.
 */
public class ParallelViewTool extends EditingTool {

	public ParallelViewTool(EditingWindow window) {
		super(window);
	}

	@Override
	public String getToolTipText() {
		return "Parallel Projection";
	}

	@Override
	public void activate() {
		super.activate();
		theWindow.getView().adjustCamera(false);
		theWindow.updateImage();
	}
}
