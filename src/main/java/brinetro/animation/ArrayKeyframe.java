package brinetro.animation;

/** A pose given as an array of numbers (e.g. joint angles). */
public class ArrayKeyframe implements Keyframe {
	public double val[];

	public ArrayKeyframe(double val[]) {
		this.val = val;
	}
}
