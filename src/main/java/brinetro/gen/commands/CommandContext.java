package brinetro.gen.commands;

import brinetro.ADSWindow;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import javax.swing.SwingUtilities;

/**
 * What a command runs against: the window, and a way to marshal scene work onto the UI thread.
 */
public class CommandContext {
	private final ADSWindow window;

	public CommandContext(ADSWindow window) {
		this.window = window;
	}

	public ADSWindow getWindow() {
		return window;
	}

	/** Runs the call on the event thread (directly when already there) and returns its result or throws its exception. */
	@SuppressWarnings("unchecked")
	public <T> T callOnUiThread(Callable<T> call) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			return call.call();
		Object[] result = new Object[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result[0] = call.call();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException && t.getCause() instanceof Exception)
				t = t.getCause();
			if (t instanceof Exception)
				throw (Exception) t;
			throw new RuntimeException(t);
		}
		return (T) result[0];
	}
}
