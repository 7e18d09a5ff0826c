// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import buoy.event.ValueChangedEvent;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JSplitPane;

/**
 * Two children separated by a divider the user can drag: HORIZONTAL puts them side by side, VERTICAL
 * one above the other. Sends a ValueChangedEvent when the divider moves, except by setDividerLocation
 * and its first placement.
 */
public class BSplitPane extends WidgetContainer {
	public static final int HORIZONTAL = JSplitPane.HORIZONTAL_SPLIT;
	public static final int VERTICAL = JSplitPane.VERTICAL_SPLIT;

	private final Widget[] child = new Widget[2];
	private boolean setting;

	public BSplitPane(int orientation) {
		component = new JSplitPane(orientation);
	}

	public BSplitPane(int orientation, Widget first, Widget second) {
		this(orientation);
		add(first, 0);
		add(second, 1);
	}

	@Override
	public JSplitPane getComponent() {
		return (JSplitPane) component;
	}

	/** Put widget in pane 0 (left or top) or 1 (right or bottom), replacing the one there. */
	public void add(Widget widget, int index) {
		if (child[index] != null)
			remove(child[index]);
		if (widget.getParent() != null)
			widget.getParent().remove(widget);
		child[index] = widget;
		if (index == 0)
			getComponent().setLeftComponent(widget.getComponent());
		else
			getComponent().setRightComponent(widget.getComponent());
		setAsParent(widget);
	}

	public Widget getChild(int index) {
		return child[index];
	}

	@Override
	public int getChildCount() {
		return (child[0] == null ? 0 : 1)+(child[1] == null ? 0 : 1);
	}

	@Override
	public Collection<Widget> getChildren() {
		ArrayList<Widget> list = new ArrayList<Widget>();
		for (Widget w : child)
			if (w != null)
				list.add(w);
		return list;
	}

	@Override
	public void remove(Widget widget) {
		for (int i = 0; i < 2; i++)
			if (child[i] == widget) {
				getComponent().remove(widget.getComponent());
				child[i] = null;
				removeAsParent(widget);
			}
	}

	@Override
	public void removeAll() {
		for (int i = 0; i < 2; i++)
			if (child[i] != null)
				remove(child[i]);
	}

	public int getDividerLocation() {
		return getComponent().getDividerLocation();
	}

	/** Pixels from the left or top edge. */
	public void setDividerLocation(int location) {
		setting = true;
		try {
			getComponent().setDividerLocation(location);
		} finally {
			setting = false;
		}
	}

	public void setContinuousLayout(boolean continuous) {
		getComponent().setContinuousLayout(continuous);
	}

	public void setOneTouchExpandable(boolean expandable) {
		getComponent().setOneTouchExpandable(expandable);
	}

	/** Share of extra space given to the first child (0..1). */
	public void setResizeWeight(double weight) {
		getComponent().setResizeWeight(weight);
	}

	@Override
	void listenFor(Class<?> type) {
		super.listenFor(type);
		if (start(OWN, type, ValueChangedEvent.class))
			getComponent().addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> {
				if (!setting && !Integer.valueOf(-1).equals(e.getOldValue()))
					dispatchEvent(new ValueChangedEvent(this));
			});
	}
}
