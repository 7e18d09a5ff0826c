package brinetro.ui;

import brinetro.Scene;
import brinetro.UndoRecord;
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
}
