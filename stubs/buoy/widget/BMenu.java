// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JMenu;

/**
 * A menu in a menu bar or another menu, holding menu items, submenus and separators.
 */
public class BMenu extends WidgetContainer {
	private final ArrayList<Widget> items = new ArrayList<Widget>();

	public BMenu(String text) {
		component = new JMenu(text);
	}

	@Override
	public JMenu getComponent() {
		return (JMenu) component;
	}

	/** Append a BMenuItem, BCheckBoxMenuItem or BMenu. */
	public void add(Widget item) {
		if (item.getParent() != null)
			item.getParent().remove(item);
		items.add(item);
		getComponent().add(item.getComponent());
		setAsParent(item);
	}

	public void addSeparator() {
		getComponent().addSeparator();
	}

	@Override
	public int getChildCount() {
		return items.size();
	}

	public Widget getChild(int index) {
		return items.get(index);
	}

	@Override
	public Collection<Widget> getChildren() {
		return new ArrayList<Widget>(items);
	}

	@Override
	public void remove(Widget item) {
		if (items.remove(item)) {
			getComponent().remove(item.getComponent());
			removeAsParent(item);
		}
	}

	/** Remove every item and separator. */
	@Override
	public void removeAll() {
		getComponent().removeAll();
		for (Widget item : items)
			removeAsParent(item);
		items.clear();
	}
}
