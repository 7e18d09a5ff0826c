// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.internal;

import buoy.widget.Widget;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * The JPanel of a panel-based widget. Sizes not set on the panel itself are asked from the widget, so
 * a widget subclass overriding getPreferredSize, getMinimumSize or getMaximumSize is seen by Swing
 * layouts. A widget that does not override them answers from the panel, which then uses its layout.
 */
public class WidgetPanel extends JPanel {
	private final Widget widget;
	private boolean asking;

	public WidgetPanel(Widget widget, LayoutManager layout) {
		super(layout);
		this.widget = widget;
	}

	public Widget getWidget() {
		return widget;
	}

	@Override
	public Dimension getPreferredSize() {
		return isPreferredSizeSet() ? super.getPreferredSize() : ask(0);
	}

	@Override
	public Dimension getMinimumSize() {
		return isMinimumSizeSet() ? super.getMinimumSize() : ask(1);
	}

	@Override
	public Dimension getMaximumSize() {
		return isMaximumSizeSet() ? super.getMaximumSize() : ask(2);
	}

	/** kind 0 preferred, 1 minimum, 2 maximum; a nested question while asking the widget goes to Swing. */
	private Dimension ask(int kind) {
		if (asking)
			return kind == 0 ? super.getPreferredSize() : kind == 1 ? super.getMinimumSize() : super.getMaximumSize();
		asking = true;
		try {
			return kind == 0 ? widget.getPreferredSize() : kind == 1 ? widget.getMinimumSize() : widget.getMaximumSize();
		} finally {
			asking = false;
		}
	}
}
