package brinetro.view;

import brinetro.ViewerCanvas;

import buoy.widget.Widget;

/**
 * A control that can be shown in the control row of a view (a button that changes how the view
 * displays the scene, for example).
 */
public interface ViewerControl {

	/** Creates the widget that controls the given view. */
	Widget createWidget(ViewerCanvas view);

	/** The name of the control, for menus and tool tips. */
	String getName();
}
