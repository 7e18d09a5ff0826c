// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import java.util.Collection;

/**
 * A widget holding other widgets. Subclasses keep the child list, add the child components to their
 * own component and mark themselves as parent with setAsParent.
 */
public abstract class WidgetContainer extends Widget {

	public abstract int getChildCount();

	/** The children, in order (a copy). */
	public abstract Collection<Widget> getChildren();

	public abstract void remove(Widget widget);

	public abstract void removeAll();

	/** Position the children inside the container's current bounds now. */
	public void layoutChildren() {
		layoutNow(component);
	}

	protected void setAsParent(Widget widget) {
		widget.parent = this;
	}

	protected void removeAsParent(Widget widget) {
		widget.parent = null;
	}
}
