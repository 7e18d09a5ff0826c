package brinetro.view;

import brinetro.ViewerCanvas;

import buoy.event.WidgetEvent;

/**
 * Sent by a ViewerCanvas to its event links when its view settings change (camera, projection,
 * orientation, render mode, grid, axes ...).
 */
public class ViewChangedEvent extends WidgetEvent {

	public ViewChangedEvent(ViewerCanvas view) {
		super(view);
	}
}
