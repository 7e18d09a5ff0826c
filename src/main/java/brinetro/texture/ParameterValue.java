package brinetro.texture;

/** The values of one texture parameter over an object. */
public interface ParameterValue {
	ParameterValue duplicate();

	/** The mean of all values. */
	double getAverageValue();
}
