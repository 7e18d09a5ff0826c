// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.event;

import buoy.widget.Widget;

import java.awt.Graphics2D;

/**
 * Sent when a CustomWidget must paint itself; the receiver draws into getGraphics().
 */
public class RepaintEvent extends WidgetEvent {
	private final Graphics2D graphics;

	public RepaintEvent(Widget widget, Graphics2D graphics) {
		super(widget);
		this.graphics = graphics;
	}

	public Graphics2D getGraphics() {
		return graphics;
	}
}
