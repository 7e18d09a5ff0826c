/*
 * Builds a toolbar button that sets the viewer's arc-tube render mode flag to false. The button's
 * icon shows a red marker while that flag is false. A listener on the view's change events
 * repaints the button, so the marker follows mode changes made anywhere.
 */
package brinetro.view;

import brinetro.ViewerCanvas;
import brinetro.ui.ThemeManager;
import brinetro.ui.Translate;

import buoy.event.CommandEvent;
import buoy.widget.BButton;
import buoy.widget.Widget;

import javax.swing.BorderFactory;
import javax.swing.Icon;

/**
 * ViewerArcTubeSolidButtonControl provides a control button to switch the arc tube render mode to solid.
 */
public class ViewerArcTubeSolidButtonControl implements ViewerControl {

    @Override
    public Widget createWidget(ViewerCanvas view) {
        // Passing false ties the marker to the false state of the arc-tube flag, the same value
        // this button sets when clicked.
        Icon frontIcon = new ActiveArcTubeRenderModeIcon(ThemeManager.getIcon("arc_tube_solid_42"), view, false);
        BButton envButton = new BButton(frontIcon);
        envButton.getComponent().setToolTipText("Arc Tube Solid View");
        envButton.getComponent().setOpaque(true);
        envButton.getComponent().setFocusPainted(false);
        envButton.getComponent().setRolloverEnabled(false);
        envButton.getComponent().setContentAreaFilled(false);
        envButton.getComponent().setBorder(BorderFactory.createEmptyBorder(1, 2, 0, 2));


        envButton.addEventLink(CommandEvent.class, new Object() {

            void processEvent() {
                // The click only changes the flag on the view; the button's repaint comes through
                // the ViewChangedEvent listener below.
                view.setArcTubeRenderMode(false);
            }
        });

        view.addEventLink(ViewChangedEvent.class, new Object() {

            void processEvent() {
                // The icon reads the mode only when painted, so without this repaint the marker
                // would stay stale after the mode changes.
                envButton.getComponent().repaint();
            }

        });
        return envButton;
    }

    @Override
    public String getName() {
        return Translate.text("Arc Tube Solid View");
    }
}
