package brinetro;

/** Describes one editable property of an object: a number in a range, a boolean, a text, or a choice among strings. */
public class Property {
	public static final int DOUBLE = 0, BOOLEAN = 1, STRING = 2, ENUMERATION = 3;

	public final String name;
	public final int type;
	public final double min, max;
	public final String allowedValues[];
	public final Object defaultValue;

	public Property(String name, double min, double max, double defaultValue) {
		this(name, DOUBLE, min, max, null, defaultValue);
	}

	public Property(String name, boolean defaultValue) {
		this(name, BOOLEAN, 0.0, 0.0, null, defaultValue);
	}

	public Property(String name, String defaultValue) {
		this(name, STRING, 0.0, 0.0, null, defaultValue);
	}

	public Property(String name, String allowedValues[], String defaultValue) {
		this(name, ENUMERATION, 0.0, 0.0, allowedValues, defaultValue);
	}

	private Property(String name, int type, double min, double max, String allowedValues[], Object defaultValue) {
		this.name = name;
		this.type = type;
		this.min = min;
		this.max = max;
		this.allowedValues = allowedValues;
		this.defaultValue = defaultValue;
	}
}
