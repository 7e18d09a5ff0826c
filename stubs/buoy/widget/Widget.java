// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import buoy.event.KeyPressedEvent;
import buoy.event.KeyReleasedEvent;
import buoy.event.MouseClickedEvent;
import buoy.event.MouseDraggedEvent;
import buoy.event.MouseEnteredEvent;
import buoy.event.MouseExitedEvent;
import buoy.event.MouseMovedEvent;
import buoy.event.MousePressedEvent;
import buoy.event.MouseReleasedEvent;
import buoy.event.MouseScrolledEvent;
import buoy.event.ToolTipEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

/**
 * A user interface element wrapping one Swing component. Other objects receive its events through
 * event links: addEventLink(eventClass, target, methodName) makes every event that is an instance of
 * eventClass call the named method of target (found on the target's class or a superclass, any access),
 * with the event as argument when such an overload exists, otherwise with no argument. The Swing
 * listeners that produce an event type are added when the first link for it is added.
 */
public abstract class Widget {
	static final int MOUSE = 1, MOTION = 2, WHEEL = 4, KEY = 8, TIP = 16, OWN = 32;

	protected Component component;
	WidgetContainer parent;
	private final ArrayList<Link> links = new ArrayList<Link>();
	private int listening;
	private Relay relay;

	/** The Swing component this widget wraps. */
	public Component getComponent() {
		return component;
	}

	/** The container holding this widget, or null. */
	public WidgetContainer getParent() {
		return parent;
	}

	public Dimension getPreferredSize() {
		return component.getPreferredSize();
	}

	public Dimension getMinimumSize() {
		return component.getMinimumSize();
	}

	public Dimension getMaximumSize() {
		return component.getMaximumSize();
	}

	/** Call when the widget's size requirements changed, so its containers lay out again. */
	public void invalidateSize() {
		component.invalidate();
		if (component instanceof JComponent)
			((JComponent) component).revalidate();
	}

	public boolean isVisible() {
		return component.isVisible();
	}

	public void setVisible(boolean visible) {
		component.setVisible(visible);
	}

	public boolean isEnabled() {
		return component.isEnabled();
	}

	public void setEnabled(boolean enabled) {
		component.setEnabled(enabled);
	}

	public Color getBackground() {
		return component.getBackground();
	}

	public void setBackground(Color color) {
		component.setBackground(color);
	}

	/** Position and size, relative to the parent component (screen for windows). */
	public Rectangle getBounds() {
		return component.getBounds();
	}

	public String getName() {
		return component.getName();
	}

	public void setName(String name) {
		component.setName(name);
	}

	public void repaint() {
		component.repaint();
	}

	public void requestFocus() {
		component.requestFocus();
	}

	/** Link events of eventType to target.processEvent. */
	public void addEventLink(Class<?> eventType, Object target) {
		addEventLink(eventType, target, "processEvent");
	}

	/** Link events of eventType (and its subclasses) to the named method of target. */
	public void addEventLink(Class<?> eventType, Object target, String method) {
		links.add(new Link(eventType, target, findMethod(target.getClass(), method, eventType)));
		listenFor(eventType);
	}

	/** Send an event to every link whose event class it is an instance of. */
	public void dispatchEvent(Object event) {
		for (Link link : new ArrayList<Link>(links))
			if (link.type.isInstance(event))
				link.invoke(event);
	}

	/**
	 * Add the Swing listeners producing events of the given type, once per group. Subclasses add their
	 * own event types (group OWN).
	 */
	void listenFor(Class<?> type) {
		if (relay == null)
			relay = new Relay();
		if (start(MOUSE, type, MousePressedEvent.class, MouseReleasedEvent.class, MouseClickedEvent.class, MouseEnteredEvent.class, MouseExitedEvent.class))
			component.addMouseListener(relay);
		if (start(MOTION, type, MouseMovedEvent.class, MouseDraggedEvent.class))
			component.addMouseMotionListener(relay);
		if (start(WHEEL, type, MouseScrolledEvent.class))
			component.addMouseWheelListener(relay);
		if (start(KEY, type, KeyPressedEvent.class, KeyReleasedEvent.class))
			component.addKeyListener(relay);
		if (start(TIP, type, ToolTipEvent.class)) {
			ToolTipTimer tips = new ToolTipTimer();
			component.addMouseListener(tips);
			component.addMouseMotionListener(tips);
		}
	}

	/** True the first time a link needs the listener group: when type is, or is a superclass of, one of events. */
	boolean start(int group, Class<?> type, Class<?>... events) {
		if ((listening & group) != 0)
			return false;
		for (Class<?> event : events)
			if (type.isAssignableFrom(event)) {
				listening |= group;
				return true;
			}
		return false;
	}

	/** Lay out a container now if it has been realized, else at its next validation. */
	static void layoutNow(Component c) {
		c.invalidate();
		if (c.isDisplayable())
			c.validate();
		else if (c instanceof Container)
			((Container) c).doLayout();
	}

	/**
	 * Walks from cls up to Object; at each level a one-argument method accepting eventType wins over a
	 * no-argument one.
	 */
	private static Method findMethod(Class<?> cls, String name, Class<?> eventType) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			Method noArg = null;
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(name) || m.isBridge())
					continue;
				Class<?>[] params = m.getParameterTypes();
				if (params.length == 1 && params[0].isAssignableFrom(eventType)) {
					m.setAccessible(true);
					return m;
				}
				if (params.length == 0)
					noArg = m;
			}
			if (noArg != null) {
				noArg.setAccessible(true);
				return noArg;
			}
		}
		throw new IllegalArgumentException("No method " + name + "() or " + name + "(" + eventType.getSimpleName() + ") in " + cls.getName());
	}

	/** One event link. */
	private static class Link {
		final Class<?> type;
		final Object target;
		final Method method;

		Link(Class<?> type, Object target, Method method) {
			this.type = type;
			this.target = target;
			this.method = method;
		}

		void invoke(Object event) {
			try {
				if (method.getParameterCount() == 0)
					method.invoke(target);
				else
					method.invoke(target, event);
			} catch (InvocationTargetException ex) {
				Throwable cause = ex.getCause();
				if (cause instanceof RuntimeException)
					throw (RuntimeException) cause;
				if (cause instanceof Error)
					throw (Error) cause;
				throw new RuntimeException(cause);
			} catch (IllegalAccessException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	/** Turns Swing mouse and key events into buoy events. */
	private class Relay extends MouseAdapter implements KeyListener {
		@Override
		public void mousePressed(MouseEvent e) {
			dispatchEvent(new MousePressedEvent(Widget.this, e));
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			dispatchEvent(new MouseReleasedEvent(Widget.this, e));
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			dispatchEvent(new MouseClickedEvent(Widget.this, e));
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			dispatchEvent(new MouseEnteredEvent(Widget.this, e));
		}

		@Override
		public void mouseExited(MouseEvent e) {
			dispatchEvent(new MouseExitedEvent(Widget.this, e));
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			dispatchEvent(new MouseMovedEvent(Widget.this, e));
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			dispatchEvent(new MouseDraggedEvent(Widget.this, e));
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			dispatchEvent(new MouseScrolledEvent(Widget.this, e));
		}

		@Override
		public void keyPressed(KeyEvent e) {
			dispatchEvent(new KeyPressedEvent(Widget.this, e));
		}

		@Override
		public void keyReleased(KeyEvent e) {
			dispatchEvent(new KeyReleasedEvent(Widget.this, e));
		}

		@Override
		public void keyTyped(KeyEvent e) {
		}
	}

	/**
	 * Sends a ToolTipEvent when the mouse rests over the widget for the Swing tool tip delay; moving,
	 * pressing or leaving hides the shown BToolTip.
	 */
	private class ToolTipTimer extends MouseAdapter implements ActionListener {
		private final Timer timer = new Timer(ToolTipManager.sharedInstance().getInitialDelay(), this);
		private Point point;

		ToolTipTimer() {
			timer.setRepeats(false);
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			BToolTip.hide();
			point = e.getPoint();
			timer.restart();
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			mouseMoved(e);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			timer.stop();
			BToolTip.hide();
		}

		@Override
		public void mousePressed(MouseEvent e) {
			mouseExited(e);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			dispatchEvent(new ToolTipEvent(Widget.this, point));
		}
	}
}
