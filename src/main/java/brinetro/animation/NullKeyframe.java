package brinetro.animation;

/** The pose of an object that has no posable state. */
public class NullKeyframe implements Keyframe {
}
