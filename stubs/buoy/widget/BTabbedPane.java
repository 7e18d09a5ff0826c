// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JTabbedPane;

/**
 * Shows one of its children at a time, chosen by a row of named tabs.
 */
public class BTabbedPane extends WidgetContainer {
	private final ArrayList<Widget> tabs = new ArrayList<Widget>();

	public BTabbedPane() {
		component = new JTabbedPane();
	}

	@Override
	public JTabbedPane getComponent() {
		return (JTabbedPane) component;
	}

	/** Append a tab showing widget under the given name. */
	public void add(Widget widget, String name) {
		if (widget.getParent() != null)
			widget.getParent().remove(widget);
		tabs.add(widget);
		getComponent().addTab(name, widget.getComponent());
		setAsParent(widget);
	}

	@Override
	public int getChildCount() {
		return tabs.size();
	}

	@Override
	public Collection<Widget> getChildren() {
		return new ArrayList<Widget>(tabs);
	}

	@Override
	public void remove(Widget widget) {
		if (tabs.remove(widget)) {
			getComponent().remove(widget.getComponent());
			removeAsParent(widget);
		}
	}

	@Override
	public void removeAll() {
		getComponent().removeAll();
		for (Widget widget : tabs)
			removeAsParent(widget);
		tabs.clear();
	}
}
