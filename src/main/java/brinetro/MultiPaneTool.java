package brinetro;

import brinetro.ui.EditingTool;
import brinetro.ui.EditingWindow;

import javax.swing.SwingUtilities;

/**
 * Shows all four views of the window. Choosing the tool in the palette acts at once.
 */
public class MultiPaneTool extends EditingTool {

	public MultiPaneTool(EditingWindow window) {
		super(window);
	}

	@Override
	public String getToolTipText() {
		return "Multiple Panes";
	}

	@Override
	public void activate() {
		super.activate();
		int shown = 0;
		for (ViewerCanvas v : theWindow.getAllViews())
			if (SwingUtilities.getWindowAncestor(v.getComponent()) != null)
				shown++;
		if (shown == 1)
			theWindow.toggleViewsCommand();
	}
}
