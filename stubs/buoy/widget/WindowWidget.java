// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import buoy.event.WindowClosingEvent;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.RootPaneContainer;
import javax.swing.WindowConstants;

/**
 * Base of BFrame and BDialog: a top-level window whose content is one widget. Once a WindowClosingEvent
 * is linked, closing the window only sends that event (the handler decides whether to dispose);
 * otherwise Swing's default close operation applies.
 */
public abstract class WindowWidget extends WidgetContainer {
	private Widget content;

	public Widget getContent() {
		return content;
	}

	/** Show widget as the whole content of the window (replacing the previous one). */
	public void setContent(Widget widget) {
		if (content != null)
			remove(content);
		if (widget == null)
			return;
		if (widget.getParent() != null)
			widget.getParent().remove(widget);
		content = widget;
		contentPane().add(widget.getComponent(), BorderLayout.CENTER);
		setAsParent(widget);
		contentPane().revalidate();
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
		contentPane().remove(widget.getComponent());
		removeAsParent(widget);
		content = null;
		contentPane().revalidate();
	}

	@Override
	public void removeAll() {
		if (content != null)
			remove(content);
	}

	/** Size the window to its content's preferred size. */
	public void pack() {
		((Window) component).pack();
	}

	public void dispose() {
		((Window) component).dispose();
	}

	public void setBounds(Rectangle bounds) {
		component.setBounds(bounds);
	}

	private JComponent contentPane() {
		Container pane = ((RootPaneContainer) component).getContentPane();
		return (JComponent) pane;
	}

	@Override
	void listenFor(Class<?> type) {
		super.listenFor(type);
		if (!start(OWN, type, WindowClosingEvent.class))
			return;
		if (component instanceof JFrame)
			((JFrame) component).setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		else if (component instanceof JDialog)
			((JDialog) component).setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		((Window) component).addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dispatchEvent(new WindowClosingEvent(WindowWidget.this));
			}
		});
	}
}
