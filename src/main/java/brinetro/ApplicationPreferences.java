package brinetro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program's preferences, kept in ads.properties in the settings folder.
 */
public class ApplicationPreferences {

	private final Properties props = new Properties();

	public ApplicationPreferences() {
		File f = getFile();
		if (f != null && f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				props.load(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static File getFile() {
		String dir = Settings.getSettingsPath();
		return dir == null ? null : new File(dir, "ads.properties");
	}

	private double getDouble(String key, double def) {
		try {
			return Double.parseDouble(props.getProperty(key, Double.toString(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The surface tolerance used for meshes drawn in the views. */
	public double getInteractiveSurfaceError() {
		return getDouble("ads.interactive_surface_error", 0.05);
	}

	public double getStructuralAnalysisDefaultMaterialStrengthPsi() {
		return getDouble("ads.structural_analysis.material_strength_psi", 36000);
	}

	public void setStructuralAnalysisDefaultMaterialStrengthPsi(double psi) {
		props.setProperty("ads.structural_analysis.material_strength_psi", Double.toString(psi));
	}

	/** The renderer for small previews (texture previews, camera previews of the robot arm). */
	public Renderer getTexturePreviewRenderer() {
		return new Renderer();
	}

	/** Whether the dark theme is chosen. */
	public boolean getDarkTheme() {
		return Boolean.parseBoolean(props.getProperty("ads.theme.dark", "false"));
	}

	public void setDarkTheme(boolean dark) {
		props.setProperty("ads.theme.dark", Boolean.toString(dark));
	}

	/** Writes the preferences back, keeping the other keys that ads.properties holds. */
	public void savePreferences() {
		File f = getFile();
		if (f == null)
			return;
		Properties all = new Properties();
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				all.load(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		all.putAll(props);
		try (OutputStream out = new FileOutputStream(f)) {
			all.store(out, "BrineTro preferences");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
