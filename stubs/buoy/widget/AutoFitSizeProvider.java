// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

/**
 * Implemented by widgets that know the height they should get when a split pane fits a pane to its
 * content (BThreeSplitPane.fitPaneToPreferredSize), which may differ from their preferred height.
 */
public interface AutoFitSizeProvider {

	int getAutoFitPreferredHeight();
}
