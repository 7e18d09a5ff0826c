package brinetro;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of recently opened or saved scene files, newest first, kept in recent_files.txt in the settings
 * folder.
 */
public class RecentFiles {

	private static final int MAX_FILES = 10;

	private static File getFile() {
		String dir = Settings.getSettingsPath();
		return dir == null ? null : new File(dir, "recent_files.txt");
	}

	/** The recent files that still exist, newest first. */
	public static List<String> getRecentFiles() {
		List<String> list = new ArrayList<>();
		File f = getFile();
		if (f != null && f.isFile()) {
			try {
				for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
					if (!line.isBlank() && new File(line).isFile() && !list.contains(line))
						list.add(line);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/** Puts a file at the head of the list. */
	public static void addRecentFile(File file) {
		List<String> list = getRecentFiles();
		String path = file.getAbsolutePath();
		list.remove(path);
		list.add(0, path);
		while (list.size() > MAX_FILES)
			list.remove(list.size() - 1);
		File f = getFile();
		if (f == null)
			return;
		try {
			Files.write(f.toPath(), list, StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
