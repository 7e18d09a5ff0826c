/*
 * Registers JSON as a Translator named "JSON (.json)" that reports both import and export as
 * supported. importFile hands the parent frame and scene to JSONImporter.importFile, and
 * exportFile hands them to JSONExporter.exportFile.
 */
package brinetro.translators;

import brinetro.Scene;
import brinetro.Translator;

import buoy.widget.BFrame;

/**
 * Imports/exports scene geometry as JSON.
 */
public class JSONTranslator implements Translator
{
  @Override
  public String getName()
  {
    return "JSON (.json)";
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
    JSONImporter.importFile(parent, theScene);
  }

  @Override
  public void exportFile(BFrame parent, Scene theScene)
  {
    JSONExporter.exportFile(parent, theScene);
  }
}
