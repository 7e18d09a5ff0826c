// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Shows its content widget through a scrollable viewport. Each scroll bar is shown always, as needed
 * or never. With setForceWidth/setForceHeight the content is sized to the viewport in that direction
 * instead of its preferred size; setAllowVerticalScrollWithoutScrollbar lets the mouse wheel scroll
 * vertically while the vertical bar is hidden.
 */
public class BScrollPane extends WidgetContainer {
	public static final int SCROLLBAR_AS_NEEDED = 0, SCROLLBAR_ALWAYS = 1, SCROLLBAR_NEVER = 2;
	private static final int[] H_POLICY = {JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER};
	private static final int[] V_POLICY = {JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.VERTICAL_SCROLLBAR_NEVER};

	private final View view = new View();
	private Widget content;
	private boolean forceWidth, forceHeight, wheelWithoutBar, wheelListening;
	private BScrollBar vBar;

	public BScrollPane(Widget content) {
		this(content, SCROLLBAR_AS_NEEDED, SCROLLBAR_AS_NEEDED);
	}

	/** Policies are SCROLLBAR_AS_NEEDED, SCROLLBAR_ALWAYS or SCROLLBAR_NEVER. */
	public BScrollPane(Widget content, int horizontalPolicy, int verticalPolicy) {
		component = new JScrollPane(view, V_POLICY[verticalPolicy], H_POLICY[horizontalPolicy]);
		setContent(content);
	}

	@Override
	public JScrollPane getComponent() {
		return (JScrollPane) component;
	}

	public Widget getContent() {
		return content;
	}

	public void setContent(Widget widget) {
		if (content != null)
			remove(content);
		if (widget == null)
			return;
		if (widget.getParent() != null)
			widget.getParent().remove(widget);
		content = widget;
		view.add(widget.getComponent(), BorderLayout.CENTER);
		setAsParent(widget);
		invalidateSize();
	}

	public BScrollBar getVerticalScrollBar() {
		if (vBar == null)
			vBar = new BScrollBar(getComponent().getVerticalScrollBar());
		return vBar;
	}

	/** Make the content exactly as wide as the viewport. */
	public void setForceWidth(boolean force) {
		forceWidth = force;
		refreshLayout();
	}

	/** Make the content exactly as tall as the viewport. */
	public void setForceHeight(boolean force) {
		forceHeight = force;
		refreshLayout();
	}

	public void setAllowVerticalScrollWithoutScrollbar(boolean allow) {
		wheelWithoutBar = allow;
		if (!allow || wheelListening)
			return;
		wheelListening = true;
		getComponent().addMouseWheelListener(e -> {
			JScrollBar bar = getComponent().getVerticalScrollBar();
			if (!wheelWithoutBar || bar.isVisible() || e.isConsumed())
				return;
			bar.setValue(bar.getValue()+e.getUnitsToScroll()*bar.getUnitIncrement(e.getWheelRotation()));
			e.consume();
		});
	}

	/** Take a new preferred size of the content into account and lay out again. */
	public void refreshLayout() {
		view.invalidate();
		getComponent().getViewport().invalidate();
		layoutChildren();
		getComponent().repaint();
	}

	@Override
	public int getChildCount() {
		return (content == null ? 0 : 1);
	}

	@Override
	public Collection<Widget> getChildren() {
		ArrayList<Widget> list = new ArrayList<Widget>();
		if (content != null)
			list.add(content);
		return list;
	}

	@Override
	public void remove(Widget widget) {
		if (widget != content)
			return;
		view.remove(widget.getComponent());
		removeAsParent(widget);
		content = null;
		invalidateSize();
	}

	@Override
	public void removeAll() {
		if (content != null)
			remove(content);
	}

	/** The viewport's view: holds the content and tells the viewport which directions it tracks. */
	private class View extends JPanel implements Scrollable {
		View() {
			super(new BorderLayout());
			setOpaque(false);
		}

		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
			return 16;
		}

		public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
			return (orientation == SwingConstants.VERTICAL ? visible.height : visible.width);
		}

		public boolean getScrollableTracksViewportWidth() {
			return forceWidth;
		}

		public boolean getScrollableTracksViewportHeight() {
			return forceHeight;
		}
	}
}
