/*
 * Builds a row of buttons, one per entry of NAMES, where the loop index serves as the render mode
 * number, the icon key and the tool tip index, so NAMES must stay in render mode order. Clicking a
 * button sets that mode on the view. Every ViewChangedEvent from the view repaints every button,
 * so each ActiveRenderModeIcon can redraw against the view's current state.
 */
package brinetro.view;

import brinetro.ViewerCanvas;
import brinetro.ui.ThemeManager;

import buoy.event.CommandEvent;
import buoy.widget.BButton;
import buoy.widget.RowContainer;
import buoy.widget.Widget;

import javax.swing.BorderFactory;

/**
 * ViewerRenderModeButtonControl provides one button per render mode (wireframe, shaded, smooth, textured,
 * transparent); the button of the view's current mode carries the active dot.
 */
public class ViewerRenderModeButtonControl implements ViewerControl {

	private static final String[] NAMES = {"Wireframe", "Shaded", "Smooth", "Textured", "Transparent"};

	@Override
	public Widget createWidget(ViewerCanvas view) {
		RowContainer row = new RowContainer();
		for (int i = 0; i < NAMES.length; i++) {
			// The anonymous listener below captures mode; the loop variable i itself cannot be
			// captured because it changes on each pass.
			int mode = i;
			BButton button = new BButton(new ActiveRenderModeIcon(ThemeManager.getIcon("render_mode_" + i + "_42"), view, mode));
			button.getComponent().setToolTipText(NAMES[i] + " View");
			button.getComponent().setContentAreaFilled(false);
			button.getComponent().setFocusPainted(false);
			button.getComponent().setBorder(BorderFactory.createEmptyBorder(1, 2, 0, 2));
			button.addEventLink(CommandEvent.class, new Object() {

				void processEvent() {
					view.setRenderMode(mode);
				}
			});
			// Each button listens to the view's changes, so a mode switch made anywhere, not only
			// through these buttons, refreshes the icons.
			view.addEventLink(ViewChangedEvent.class, new Object() {

				void processEvent() {
					button.getComponent().repaint();
				}
			});
			row.add(button);
		}
		return row;
	}

	@Override
	public String getName() {
		return "Render Mode";
	}
}
