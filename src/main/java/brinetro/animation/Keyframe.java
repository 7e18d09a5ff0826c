package brinetro.animation;

/** A saved pose of an object (see Object3D.getPoseKeyframe / applyPoseKeyframe). */
public interface Keyframe {
}
