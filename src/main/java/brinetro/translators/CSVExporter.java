/*
 * Holds a static scene-export method and a method that takes an ADSWindow, both with empty bodies.
 */
package brinetro.translators;

import brinetro.ADSWindow;
import brinetro.Scene;

import buoy.widget.BFrame;

public class CSVExporter
{
    public static void exportFile(BFrame parent, Scene theScene)
  {
  }

  public void exportObjectCSV(ADSWindow window)
  {
  }
}
