/*
 * Declares a static exportFile method that takes a parent frame and a scene; its body is empty.
 */
package brinetro.translators;

import brinetro.Scene;

import buoy.widget.BFrame;

public class RFactor2Exporter
{
  public static void exportFile(BFrame parent, Scene theScene)
  {
  }
}
