package brinetro;

import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;
import brinetro.ui.EditingWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Tube stock materials (density and price per pound) chosen by an object's physical material id, and the price
 * row of a tube's stock. A price in ads.properties ("ads.material_price.&lt;key&gt;", per pound) replaces the default.
 */
public class PhysicalMaterial {

	private static final String[] NAMES = {"Mild Steel DOM", "4130 Chromoly", "6061 Aluminum", "304 Stainless"};
	private static final String[] KEYS = {"mild_steel", "chromoly", "aluminum", "stainless"};
	/** Pounds per cubic inch. */
	private static final double[] DENSITY = {0.284, 0.284, 0.0975, 0.289};
	private static final double[] DEFAULT_PRICE = {1.5, 4.0, 5.0, 4.5};

	private final ADSWindow window;
	private final Scene scene;
	private final double[] pricePerPound = DEFAULT_PRICE.clone();

	public PhysicalMaterial(ADSWindow window, EditingWindow parent, Scene scene) {
		this.window = window;
		this.scene = scene;
	}

	/** Reads the per-pound prices from ads.properties in the settings folder; missing or bad values keep the defaults. */
	public void loadMaterials() {
		File f = new File(Settings.getSettingsPath() + File.separator + "ads.properties");
		if (!f.exists())
			return;
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			prop.load(in);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		for (int i = 0; i < KEYS.length; i++)
			try {
				String v = prop.getProperty("ads.material_price." + KEYS[i]);
				if (v != null)
					pricePerPound[i] = Double.parseDouble(v.trim());
			} catch (NumberFormatException e) {
				// default stays
			}
	}

	/** Pounds per inch of a tube (wall 0 or at least the radius means a solid bar); sizes in inches. */
	private static double weightPerInch(int id, double diameter, double wall) {
		double inner = wall <= 0 || wall * 2 >= diameter ? 0 : diameter - 2 * wall;
		return DENSITY[index(id)] * Math.PI / 4 * (diameter * diameter - inner * inner);
	}

	/**
	 * Adds the stock row of a tube: label, length in feet, price per foot (weight times price per pound times
	 * markup), total, "0" and "'". Objects other than tubes add nothing.
	 */
	public void getMaterialPrice(Vector<Vector<String>> rows, ObjectInfo info, double markup) {
		if (!(info.getObject() instanceof ArcObject))
			return;
		ArcObject arc = (ArcObject) info.getObject();
		double toInches = scene.getScale() * new ScaleSettings(window).getExportScaleValue();
		double diameter = arc.getTubeDiameter() * toInches, wall = arc.getTubeWall() * toInches;
		double feet = arc.getLength() * toInches / 12.0;
		int id = info.getPhysicalMaterialId();
		double perFoot = weightPerInch(id, diameter, wall) * 12.0 * pricePerPound[index(id)] * markup;
		Vector<String> row = new Vector<>();
		row.addElement(NAMES[index(id)] + " " + scene.roundThree(diameter) + "\" x " + scene.roundThree(wall) + "\" " + info.getName());
		row.addElement("" + feet);
		row.addElement("" + perFoot);
		row.addElement("" + (feet * perFoot));
		row.addElement("0");
		row.addElement("'");
		rows.addElement(row);
	}

	private static int index(int id) {
		return id < 0 || id >= NAMES.length ? 0 : id;
	}
}
