/*
 * Holds a ragged array with one row per face and one entry per corner of that face; duplicate
 * copies every row, and the average weights each corner equally.
 */
package brinetro.texture;

/** A texture parameter with one value per corner of each face, indexed [face][corner]. */
public class FaceVertexParameterValue implements ParameterValue {
	private double value[][];

	public FaceVertexParameterValue(double value[][]) {
		this.value = value;
	}

	public int getFaceCount() {
		return value.length;
	}

	public int getFaceVertexCount(int face) {
		return value[face].length;
	}

	public double getValue(int face, int vertex) {
		return value[face][vertex];
	}

	public double[][] getValue() {
		return value;
	}

	public ParameterValue duplicate() {
		double copy[][] = new double[value.length][];
		for (int i = 0; i < value.length; i++)
			copy[i] = value[i].clone();
		return new FaceVertexParameterValue(copy);
	}

	/**
	 * Faces with more corners count more: rows [1, 2, 3] and [5] give sum 11 over count 4, so
	 * 2.75, not the mean of face means 3.5.
	 */
	public double getAverageValue() {
		double sum = 0.0;
		int count = 0;
		for (double face[] : value) {
			for (double d : face)
				sum += d;
			count += face.length;
		}
		// With no faces, or only empty rows, the result is 0.0.
		return (count == 0 ? 0.0 : sum / count);
	}
}
