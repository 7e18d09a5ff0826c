package brinetro;

import buoy.widget.BFrame;

/** A file format the scene can be imported from or exported to, reached from the File menu. */
public interface Translator {
	String getName();

	boolean canImport();

	boolean canExport();

	void importFile(BFrame parent, Scene theScene);

	void exportFile(BFrame parent, Scene theScene);
}
