/*
 * Holds one double per vertex; duplicate clones the array, and the mean comes from
 * FaceParameterValue.mean, which gives 0.0 for an empty array.
 */
package brinetro.texture;

/** A texture parameter with one value per vertex. */
public class VertexParameterValue implements ParameterValue {
	private double value[];

	public VertexParameterValue(double value[]) {
		this.value = value;
	}

	public double[] getValue() {
		return value;
	}

	public void setValue(double value[]) {
		this.value = value;
	}

	public ParameterValue duplicate() {
		return new VertexParameterValue(value.clone());
	}

	public double getAverageValue() {
		return FaceParameterValue.mean(value);
	}
}
