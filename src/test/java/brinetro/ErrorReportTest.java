/*
 * Starts a local HTTP receiver that stores each posted report as a file in a temporary directory.
 * The error and troubleshoot URLs are pointed at it through system properties before any test
 * runs. Each test triggers a report, polls for its dialog and for the stored file, and closes the
 * "Success" confirmation.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An uncaught exception is logged and shown, its report is sent; the troubleshoot report is sent. */
class ErrorReportTest {

	@TempDir
	static Path received;
	static HttpServer receiver;

	@BeforeAll
	static void startReceiver() throws Exception {
		// Port 0 lets the system pick a free port, read back from the server's address.
		receiver = ReportReceiver.start(0, received.toFile());
		String base = "http://127.0.0.1:" + receiver.getAddress().getPort();
		System.setProperty("ads.error.url", base + "/error.php");
		System.setProperty("ads.troubleshoot.url", base + "/troubleshoot.php");
	}

	@AfterAll
	static void stopReceiver() {
		receiver.stop(0);
	}

	/**
	 * Polls up to 100 times at 50 ms, 5 s in all, for a showing window of the type; returns null
	 * if none appears.
	 */
	static <T> T find(Class<T> type) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			Thread.sleep(50);
		}
		return null;
	}

	/**
	 * Depth-first search for the first button with exactly this text.
	 */
	static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * Returns the contents of the first received file whose name contains name, or an empty string
	 * after 5 s, so the checks that follow fail.
	 */
	static String waitForReport(String name) throws Exception {
		for (int i = 0; i < 100; i++) {
			File[] files = received.toFile().listFiles((d, n) -> n.contains(name));
			if (files != null && files.length > 0)
				return Files.readString(files[0].toPath());
			Thread.sleep(50);
		}
		return "";
	}

	/** Closes the confirmation the program shows once a report is sent. */
	static void dismissSuccess() throws Exception {
		// Sleeps after each sweep of the open windows; fails after 100 sweeps, about 5 s.
		for (int i = 0; i < 100; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof javax.swing.JDialog && w.isShowing() && "Success".equals(((javax.swing.JDialog) w).getTitle())) {
					SwingUtilities.invokeAndWait(w::dispose);
					return;
				}
		throw new AssertionError("the program confirms that the report was sent");
	}

	@Test
	void uncaughtExceptionIsLoggedShownAndReported() throws Exception {
		// The handler is called directly on the test thread, with no thread actually dying.
		new ErrorHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("tube wall thicker than radius"));
		String log = Files.readString(Path.of(Settings.getSettingsPath(), "ads.log"));
		assertTrue(log.contains("tube wall thicker than radius"));
		ErrorDialog dialog = find(ErrorDialog.class);
		assertNotNull(dialog, "the error dialog is shown");
		SwingUtilities.invokeAndWait(() -> button(dialog.getContentPane(), "Send Error Report").doClick());
		String report = waitForReport("error");
		// The report must carry both the message and this machine's hardware id.
		assertTrue(report.contains("tube wall thicker than radius") && report.contains(HardwareId.getHardwareId()));
		dismissSuccess();
		SwingUtilities.invokeAndWait(dialog::close);
	}

	@Test
	void troubleshootReportIsSent() throws Exception {
		ADSWindow window = StartTest.openWindow(Scene.createDefault());
		SwingUtilities.invokeLater(() -> new Troubleshoot(window));
		Troubleshoot dialog = find(Troubleshoot.class);
		assertNotNull(dialog);
		// The upload runs on its own thread, so the test thread stays free to close the
		// confirmation it shows; the thread is joined afterwards.
		Thread upload = new Thread(dialog::uploadData);
		upload.start();
		dismissSuccess();
		upload.join();
		// The stored body is URL-decoded as UTF-8 before it is searched.
		String report = java.net.URLDecoder.decode(waitForReport("troubleshoot"), "UTF-8");
		assertTrue(report.contains("Settings path: " + Settings.getSettingsPath()));
		SwingUtilities.invokeAndWait(dialog::close);
		BrineTro.closeWindow(window);
	}
}
