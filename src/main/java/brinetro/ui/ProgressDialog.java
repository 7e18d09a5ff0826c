package brinetro.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A small window with a progress bar (0 to 100) for long jobs. Its methods may be called from any
 * thread; the window itself is changed on the event thread.
 */
public class ProgressDialog {
	private final String title;
	private JDialog dialog;
	private JProgressBar bar;
	private volatile boolean running;
	private volatile int progress;

	public ProgressDialog(String title) {
		this.title = title;
	}

	/** Shows the window at 0%. */
	public void start() {
		running = true;
		progress = 0;
		onEdt(() -> {
			if (!running)
				return;
			dialog = new JDialog((java.awt.Frame) null, title, false);
			bar = new JProgressBar(0, 100);
			bar.setStringPainted(true);
			JLabel label = new JLabel(title);
			label.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
			dialog.getContentPane().add(label, BorderLayout.NORTH);
			dialog.getContentPane().add(bar, BorderLayout.CENTER);
			dialog.setSize(320, 90);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
		});
	}

	/** Sets the percentage done (clamped to 0..100). */
	public void setProgress(double percent) {
		progress = (int) Math.round(Math.max(0.0, Math.min(100.0, percent)));
		onEdt(() -> {
			if (bar != null)
				bar.setValue(progress);
		});
	}

	public int getProgress() {
		return progress;
	}

	/** True between start and close. */
	public boolean isRunning() {
		return running;
	}

	/** Hides and disposes the window. */
	public void close() {
		running = false;
		onEdt(() -> {
			if (dialog != null)
				dialog.dispose();
			dialog = null;
			bar = null;
		});
	}

	private static void onEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
