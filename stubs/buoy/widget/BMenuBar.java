// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JMenuBar;

/**
 * The menu bar of a BFrame (BFrame.setMenuBar).
 */
public class BMenuBar extends WidgetContainer {
	private final ArrayList<BMenu> menus = new ArrayList<BMenu>();

	public BMenuBar() {
		component = new JMenuBar();
	}

	@Override
	public JMenuBar getComponent() {
		return (JMenuBar) component;
	}

	public void add(BMenu menu) {
		if (menu.getParent() != null)
			menu.getParent().remove(menu);
		menus.add(menu);
		getComponent().add(menu.getComponent());
		setAsParent(menu);
		invalidateSize();
	}

	@Override
	public int getChildCount() {
		return menus.size();
	}

	public BMenu getChild(int index) {
		return menus.get(index);
	}

	@Override
	public Collection<Widget> getChildren() {
		return new ArrayList<Widget>(menus);
	}

	@Override
	public void remove(Widget menu) {
		if (menus.remove(menu)) {
			getComponent().remove(menu.getComponent());
			removeAsParent(menu);
			invalidateSize();
		}
	}

	@Override
	public void removeAll() {
		getComponent().removeAll();
		for (BMenu menu : menus)
			removeAsParent(menu);
		menus.clear();
		invalidateSize();
	}
}
