/*
 * Builds a toolbar button that hides the whole scene in a mesh viewer and then repaints the view.
 * It is the opposite of the show-scene button, with the same styling and a fixed tooltip.
 */
package brinetro.view;

import brinetro.MeshViewer;
import brinetro.ViewerCanvas;
import brinetro.ui.ThemeManager;

import buoy.event.CommandEvent;
import buoy.widget.BButton;
import buoy.widget.Widget;

import javax.swing.BorderFactory;
import javax.swing.Icon;

/**
 * HideSceneButtonControl provides a button for hiding the scene.
 */
public class HideSceneButtonControl implements ViewerControl {
    
    @Override
    public Widget createWidget(ViewerCanvas view) {
        Icon frontIcon = ThemeManager.getIcon("hide_scene_42");
        BButton envButton = new BButton(frontIcon);
        envButton.getComponent().setToolTipText("Hide Entire Scene");
        // The button is opaque, but its content area, focus ring and rollover are not painted, so
        // only the icon is drawn.
        envButton.getComponent().setOpaque(true);
        envButton.getComponent().setFocusPainted(false);
        envButton.getComponent().setRolloverEnabled(false);
        envButton.getComponent().setContentAreaFilled(false);
        // The empty border is 1 pixel on top, 2 on each side and 0 at the bottom.
        envButton.getComponent().setBorder(BorderFactory.createEmptyBorder(1, 2, 0, 2));
        envButton.addEventLink(CommandEvent.class, new Object() {

            void processEvent() {
                // Only a MeshViewer has scene visibility, so clicks in any other kind of
                // ViewerCanvas do nothing.
                if (view instanceof MeshViewer) {
                    MeshViewer mv = (MeshViewer) view;
                    mv.setSceneVisible(false);
                    // Repaint the view.
                    view.repaint();
                }

            }
        });
        // The ViewChangedEvent handler has an empty body, so this button's look does not change
        // with the view.
        view.addEventLink(ViewChangedEvent.class, new Object() {

            void processEvent() {
            }
        });
        return envButton;
    }

    @Override
    public String getName() {
        // Uses the same text as the button's tooltip.
        return "Hide Entire Scene";
    }
    
} // End HideSceneButtonControl class
