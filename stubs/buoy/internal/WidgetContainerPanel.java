// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.internal;

import buoy.widget.WidgetContainer;

/**
 * The JPanel of a container widget. It starts without a layout manager: then the container places its
 * children itself in layoutChildren(), which Swing calls whenever the panel is laid out. Containers
 * that set a layout manager on it are laid out by that manager.
 */
public class WidgetContainerPanel extends WidgetPanel {
	private final WidgetContainer container;

	public WidgetContainerPanel(WidgetContainer container) {
		super(container, null);
		this.container = container;
	}

	@Override
	public void doLayout() {
		if (getLayout() == null)
			container.layoutChildren();
		else
			super.doLayout();
	}
}
