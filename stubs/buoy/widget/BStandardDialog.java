// Stand-in for the buoy widget library (not served by any registry): a small Swing-backed replacement.
package buoy.widget;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A standard modal message or option dialog. The message is a String or a String[] (one line each);
 * the style (ERROR, INFORMATION, WARNING, QUESTION, PLAIN) picks the icon. It may be shown from any
 * thread: the dialog itself runs on the event thread.
 */
public class BStandardDialog {
	public static final int PLAIN = JOptionPane.PLAIN_MESSAGE;
	public static final int ERROR = JOptionPane.ERROR_MESSAGE;
	public static final int INFORMATION = JOptionPane.INFORMATION_MESSAGE;
	public static final int WARNING = JOptionPane.WARNING_MESSAGE;
	public static final int QUESTION = JOptionPane.QUESTION_MESSAGE;

	private final String title;
	private final Object message;
	private final int style;

	public BStandardDialog(String title, Object message, int style) {
		this.title = title;
		this.message = message;
		this.style = style;
	}

	/** Show the message with an OK button; parent (may be null) is the widget it is centered on. */
	public void showMessageDialog(Widget parent) {
		onEventThread(() -> JOptionPane.showMessageDialog(owner(parent), message, title, style));
	}

	/**
	 * Show the message with one button per option; returns the index of the chosen option, or -1 if the
	 * dialog was closed.
	 */
	public int showOptionDialog(Widget parent, Object[] options, Object defaultOption) {
		int[] choice = new int[1];
		onEventThread(() -> choice[0] = JOptionPane.showOptionDialog(owner(parent), message, title, JOptionPane.DEFAULT_OPTION, style, null, options, defaultOption));
		return choice[0];
	}

	private static Component owner(Widget parent) {
		return (parent == null ? null : parent.getComponent());
	}

	private static void onEventThread(Runnable task) {
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(task);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ex) {
			throw new RuntimeException(ex.getCause());
		}
	}
}
