package brinetro;

import brinetro.dialogs.ChooseRendererDialog;
import brinetro.ui.ThemeManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the program and keeps its open windows: the look and feel, the splash, the error handler, the
 * renderer choice, then a main window on a new scene or on the .ads file given as argument.
 */
public class BrineTro {

	/** True while a scene is being written. */
	public static volatile boolean saveInProgress;

	private static final ArrayList<ADSWindow> windows = new ArrayList<>();
	private static ApplicationPreferences preferences;
	private static String currentDirectory;
	private static Properties build;
	private static int rendererChoice;
	/** Reads a SpaceMouse, when one is attached, for the window shown last. */
	private static SpaceMouse spaceMouse;

	public static void main(String[] args) throws Exception {
		LookAndFeelBoot.installLookAndFeel();
		if (getPreferences().getDarkTheme())
			ThemeManager.setDarkMode(true);
		Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler());
		spaceMouse = new SpaceMouse();
		Splash[] splash = new Splash[1];
		SwingUtilities.invokeAndWait(() -> splash[0] = new Splash());
		Scene scene = Scene.createDefault();
		if (args.length > 0) {
			File f = new File(args[0]).getAbsoluteFile();
			Scene read = openLocked(f);
			if (read != null)
				scene = read;
		}
		Scene first = scene;
		ADSWindow[] window = new ADSWindow[1];
		SwingUtilities.invokeAndWait(() -> window[0] = new ADSWindow(first));
		SwingUtilities.invokeAndWait(() -> splash[0].close());
		rendererChoice = new ChooseRendererDialog(window[0]).showDialog();
		SwingUtilities.invokeAndWait(() -> {
			for (ViewerCanvas v : window[0].getAllViews())
				v.useRenderer(rendererChoice);
		});
		SwingUtilities.invokeLater(() -> showWindow(window[0]));
	}

	private static Scene readScene(File f) {
		try {
			Scene scene = new Scene(f);
			setCurrentDirectory(f.getParent());
			RecentFiles.addRecentFile(f);
			return scene;
		} catch (Exception e) {
			Logger.log(e);
			JOptionPane.showMessageDialog(null, "Cannot open " + f.getName() + ":\n" + e.getMessage(), "Open",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	private static void showWindow(ADSWindow window) {
		if (spaceMouse != null)
			spaceMouse.setADSWindow(window);
		window.getComponent().setVisible(true);
		window.frameCurrentViewWithCamera();
		new Backup(window).fileLoaded();
	}

	/** Opens a window on a scene. */
	public static ADSWindow newWindow(Scene scene) {
		ADSWindow window = new ADSWindow(scene);
		showWindow(window);
		return window;
	}

	/** Opens a scene file in a new window, unless it is locked by another session and the user declines. */
	public static void openScene(File f) {
		Scene scene = openLocked(f);
		if (scene != null)
			newWindow(scene);
	}

	/** Locks and reads a scene file: null when the user declines a locked file or it can't be read (the lock it took is then removed). */
	private static Scene openLocked(File f) {
		File lock = new File(f.getParent(), "." + f.getName() + ".lock");
		boolean lockedBefore = lock.exists();
		if (!FileLockManager.openFile(f))
			return null;
		Scene scene = readScene(f);
		if (scene == null && !lockedBefore)
			lock.delete();
		return scene;
	}

	/** Writes the scene to its directory and name, and returns once it is written. */
	public static void saveScene(Scene scene, ADSWindow window) {
		saveInProgress = true;
		try {
			File f = new File(scene.getDirectory(), scene.getName());
			scene.writeToFile(f);
			RecentFiles.addRecentFile(f);
			window.clearModified();
			// the capture paints the frame, which only the event thread may do
			if (SwingUtilities.isEventDispatchThread())
				new Thumbnail(window).capture();
			else
				SwingUtilities.invokeAndWait(() -> new Thumbnail(window).capture());
		} catch (Exception e) {
			Logger.log(e);
			JOptionPane.showMessageDialog(window.getComponent(), "Cannot save " + scene.getName() + ":\n" + e.getMessage(),
					"Save", JOptionPane.ERROR_MESSAGE);
		} finally {
			saveInProgress = false;
		}
	}

	static synchronized void addWindow(ADSWindow window) {
		windows.add(window);
	}

	public static synchronized void removeWindow(ADSWindow window) {
		windows.remove(window);
	}

	public static synchronized int getWindowOpen() {
		return windows.size();
	}

	/** Closes a window without asking to save it. */
	public static void closeWindow(ADSWindow window) {
		removeWindow(window);
		window.dispose();
		FileLockManager.closeFile(window);
	}

	/** Closes every window, each asking to save its scene when it is modified. */
	public static void quit() {
		ArrayList<ADSWindow> list;
		synchronized (BrineTro.class) {
			list = new ArrayList<>(windows);
		}
		for (ADSWindow w : list)
			w.closeCommand();
	}

	/** The renderer chosen at start: 0 software, 1 OpenGL, 2 GPU. */
	public static int getRendererChoice() {
		return rendererChoice;
	}

	public static synchronized ApplicationPreferences getPreferences() {
		if (preferences == null)
			preferences = new ApplicationPreferences();
		return preferences;
	}

	private static String buildValue(String key) {
		if (build == null) {
			build = new Properties();
			try (InputStream in = BrineTro.class.getResourceAsStream("/brinetro/build.properties")) {
				if (in != null)
					build.load(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return build.getProperty(key, "");
	}

	/** The version, as digits and dots. */
	public static String getVersion() {
		return buildValue("version");
	}

	/** The date of the build, as YYMMDD. */
	public static String getBuildDate() {
		return buildValue("date");
	}

	public static boolean isMacOS() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	/** Whether the program runs as an ahead-of-time compiled native image. */
	public static boolean isNativeImage() {
		return System.getProperty("org.graalvm.nativeimage.imagecode") != null;
	}

	public static String getCurrentDirectory() {
		return currentDirectory;
	}

	public static void setCurrentDirectory(String dir) {
		currentDirectory = dir;
	}
}
