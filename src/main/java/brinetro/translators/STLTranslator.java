/*
 * Registers a Translator named "Stereolithography (.stl)" that reports both import and export as
 * supported. importFile passes the parent frame and scene to STLImporter.importFile, and
 * exportFile passes them to STLExporter.exportFile.
 */
package brinetro.translators;

import brinetro.Scene;
import brinetro.Translator;

import buoy.widget.BFrame;

public class STLTranslator implements Translator
{
    @Override
    public String getName()
    {
        return "Stereolithography (.stl)";
    }

    @Override
    public boolean canImport()
    {
        return true;
    }

    @Override
    public boolean canExport()
    {
        return true;
    }

    @Override
    public void importFile(BFrame parent, Scene theScene)
    {
        STLImporter.importFile(parent, theScene);
    }

    @Override
    public void exportFile(BFrame parent, Scene theScene)
    {
        STLExporter.exportFile(parent, theScene);
    }
}
