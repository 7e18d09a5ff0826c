package brinetro.ui;

/**
 * Told when the user chooses another tool in a tool palette.
 */
public interface ToolPaletteChange {

	void toolChanged(EditingTool tool);
}
