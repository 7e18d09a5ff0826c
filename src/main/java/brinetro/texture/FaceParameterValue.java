/*
 * Stores one double per face and reports their mean; the constructor and setValue keep the
 * caller's array, while duplicate clones it so the copy can change independently.
 */
package brinetro.texture;

/** A texture parameter with one value per face. */
public class FaceParameterValue implements ParameterValue {
	private double value[];

	public FaceParameterValue(double value[]) {
		this.value = value;
	}

	public double[] getValue() {
		return value;
	}

	public void setValue(double value[]) {
		this.value = value;
	}

	public ParameterValue duplicate() {
		return new FaceParameterValue(value.clone());
	}

	public double getAverageValue() {
		return mean(value);
	}

	/**
	 * Also used by VertexParameterValue; an empty array gives 0.0 instead of dividing by zero.
	 */
	static double mean(double v[]) {
		double sum = 0.0;
		for (double d : v)
			sum += d;
		return (v.length == 0 ? 0.0 : sum / v.length);
	}
}
