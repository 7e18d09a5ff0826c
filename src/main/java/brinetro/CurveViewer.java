package brinetro;

import buoy.widget.RowContainer;

/** The view of the curve editor: a MeshViewer showing the curve, its control polygon and its vertices. */
public class CurveViewer extends MeshViewer {

	public CurveViewer(int position, CurveEditorWindow editor, RowContainer controls) {
		super(position, editor, controls);
	}
}
