// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import buoy.internal.WidgetContainerPanel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * Draws a border around one widget.
 */
public class BOutline extends WidgetContainer {
	private Widget content;

	public BOutline(Widget content, Border border) {
		component = new WidgetContainerPanel(this);
		getComponent().setLayout(new BorderLayout());
		getComponent().setOpaque(false);
		getComponent().setBorder(border);
		setContent(content);
	}

	/** Surround widget with size pixels of empty space. */
	public static BOutline createEmptyBorder(Widget widget, int size) {
		return new BOutline(widget, BorderFactory.createEmptyBorder(size, size, size, size));
	}

	/** Surround widget with a raised or lowered bevel. */
	public static BOutline createBevelBorder(Widget widget, boolean raised) {
		return new BOutline(widget, BorderFactory.createBevelBorder(raised ? BevelBorder.RAISED : BevelBorder.LOWERED));
	}

	@Override
	public JPanel getComponent() {
		return (JPanel) component;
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
		getComponent().add(widget.getComponent(), BorderLayout.CENTER);
		setAsParent(widget);
		invalidateSize();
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
		getComponent().remove(widget.getComponent());
		removeAsParent(widget);
		content = null;
		invalidateSize();
	}

	@Override
	public void removeAll() {
		if (content != null)
			remove(content);
	}
}
