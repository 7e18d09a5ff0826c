package brinetro;

/**
 * Unit conversion for a window's scene: how many inches one model unit is, read from the scene's units code
 * (0 mm, 1 cm, 2 meters, 3 inches, 4 feet) and its scale, and the unit's symbol for labels.
 */
public class ScaleSettings {

	private static final double[] INCHES_PER_UNIT = {1.0 / 25.4, 1.0 / 2.54, 100.0 / 2.54, 1.0, 12.0};
	private static final String[] SYMBOLS = {"mm", "cm", "m", "in", "ft"};

	private final ADSWindow window;

	public ScaleSettings(ADSWindow window) {
		this.window = window;
	}

	private int units() {
		int u = window.getScene().getUnits();
		return u < 0 || u >= SYMBOLS.length ? 3 : u;
	}

	/** Inches per unit of the scene's units code; exports multiply this by the scene scale. */
	public double getExportScaleValue() {
		return INCHES_PER_UNIT[units()];
	}

	/** Inches per model unit: the units code's inches times the scene scale. */
	public double getInchScaleValue() {
		return getExportScaleValue() * window.getScene().getScale();
	}

	public String getSymbol() {
		return SYMBOLS[units()];
	}
}
