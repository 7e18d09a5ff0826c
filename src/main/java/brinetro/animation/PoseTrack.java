package brinetro.animation;

/** The named numeric values describing an object's pose, with their current values and {min, max} ranges. */
public class PoseTrack {
	public String names[] = new String[0];
	public double values[] = new double[0];
	public double ranges[][] = new double[0][];

	public void setGraphableValues(String names[], double values[], double ranges[][]) {
		this.names = names;
		this.values = values;
		this.ranges = ranges;
	}
}
