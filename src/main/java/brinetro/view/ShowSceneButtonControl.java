/*
 * Builds a toolbar button that makes the whole scene visible again in a mesh viewer and then
 * repaints the view. It mirrors the hide-scene button, with the same icon styling and border.
 */
package brinetro.view;

import brinetro.MeshViewer;
import brinetro.ViewerCanvas;
import brinetro.ui.ThemeManager;
import brinetro.ui.Translate;

import buoy.event.CommandEvent;
import buoy.widget.BButton;
import buoy.widget.Widget;

import javax.swing.BorderFactory;
import javax.swing.Icon;

/**
 * ShowSceneButtonControl provides a button for showing the scene.
 */
public class ShowSceneButtonControl implements ViewerControl {
    
    @Override
    public Widget createWidget(ViewerCanvas view) {
        Icon frontIcon = ThemeManager.getIcon("show_scene_42");
        BButton envButton = new BButton(frontIcon);
        envButton.getComponent().setToolTipText("Show Entire Scene");
        // The button is opaque, but its content area, focus ring and rollover are not painted, so
        // only the icon appears.
        envButton.getComponent().setOpaque(true);
        envButton.getComponent().setFocusPainted(false);
        envButton.getComponent().setRolloverEnabled(false);
        envButton.getComponent().setContentAreaFilled(false);
        envButton.getComponent().setBorder(BorderFactory.createEmptyBorder(1, 2, 0, 2));
        envButton.addEventLink(CommandEvent.class, new Object() {

            void processEvent() {
                // Views that are not MeshViewer instances have no scene visibility setting, so the
                // click has no effect there.
                if (view instanceof MeshViewer) {
                    MeshViewer mv = (MeshViewer) view;
                    mv.setSceneVisible(true);
                    // Repaint the view.
                    view.repaint();
                }

            }
        });
        // The handler for view changes has an empty body, so the button does not redraw when the
        // view changes.
        view.addEventLink(ViewChangedEvent.class, new Object() {

            void processEvent() {
            }
        });
        return envButton;
    }

    /**
     * The name comes from the translation table, not from the tooltip text.
     */
    @Override
    public String getName() {
        return Translate.text("Solid Front");
    }
    
} // End ShowSceneButtonControl class
