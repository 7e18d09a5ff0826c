// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import buoy.event.ToolTipEvent;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * A tool tip: processEvent(ToolTipEvent) shows it just below the event's point on the event's widget.
 * At most one is shown at a time; hide() removes it.
 */
public class BToolTip extends Widget {
	private static Popup shown;

	public BToolTip(String text) {
		JToolTip tip = new JToolTip();
		tip.setTipText(text);
		component = tip;
	}

	@Override
	public JToolTip getComponent() {
		return (JToolTip) component;
	}

	/** Show this tool tip for the event (replacing any shown one). */
	public void processEvent(ToolTipEvent event) {
		hide();
		Component owner = event.getWidget().getComponent();
		Point p = event.getPoint();
		SwingUtilities.convertPointToScreen(p, owner);
		shown = PopupFactory.getSharedInstance().getPopup(owner, component, p.x, p.y+20);
		shown.show();
	}

	/** Hide the tool tip currently shown, if any. */
	public static void hide() {
		if (shown != null) {
			shown.hide();
			shown = null;
		}
	}
}
