package brinetro.ui;

import brinetro.Scene;
import brinetro.UndoRecord;
import brinetro.ViewerCanvas;
import buoy.widget.BFrame;

/**
 * A window that edits a scene or an object: the main window and the object editors.
 * Undo records and object editors talk to their window through this type.
 */
public interface EditingWindow {

	/** The frame that holds the window. */
	BFrame getFrame();

	/** The scene this window edits (an editor returns the scene of the window it was opened from). */
	Scene getScene();

	/** Redraws the window's views. */
	void updateImage();

	/** Records an operation so that it can be undone. */
	void setUndoRecord(UndoRecord undo);

	/** The view the user worked in last. */
	ViewerCanvas getView();

	/** All the window's views, shown or not. */
	ViewerCanvas[] getAllViews();

	/** Switches between showing one view and showing four. */
	void toggleViewsCommand();

	/** Brings the window's menus up to date with its state. */
	default void updateMenus() {
	}
}
