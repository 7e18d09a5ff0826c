/*
 * Static helpers that run the Constraint objects found among a scene object's children against a
 * tentative transform, and report whether enabled constraints exist. applyConstraints passes the
 * same candidate coordinates first to the constraints under the moving object, then to those under
 * each ancestor, nearest first. Later constraints therefore see whatever earlier ones left in
 * those coordinates.
 */
package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.object.Constraint;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;

/**
 * Helper for applying Constraint children to a moving ObjectInfo.
 */
public class ConstraintManager {
    /**
     * Applies constraints found as children of {@code info} and of each of its ancestors.
     *
     * @param info the moving part
     * @param originalCoords coordinates before transform
     * @param candidateCoords tentative coordinates after transform
     */
    public static void applyConstraints(ObjectInfo info, CoordinateSystem originalCoords, CoordinateSystem candidateCoords) {
        if (info == null || originalCoords == null || candidateCoords == null) {
            return;
        }

        // A Constraint object being moved starts from its parent's coordinates, which replaces the
        // tentative transform before any constraint runs.
        if (info.getObject() instanceof Constraint && info.getParent() != null) {
            candidateCoords.copyCoords(info.getParent().getCoords());
        }

        applyConstraintsFrom(info, info, originalCoords, candidateCoords);

        ObjectInfo parent = info.getParent();
        // Walks up to the root, so constraints on farther ancestors run after nearer ones on the
        // same candidateCoords.
        while (parent != null) {
            applyConstraintsFrom(parent, info, originalCoords, candidateCoords);
            parent = parent.getParent();
        }
    }

    private static void applyConstraintsFrom(ObjectInfo constrainedRoot, ObjectInfo movingInfo, CoordinateSystem originalCoords, CoordinateSystem candidateCoords) {
        if (constrainedRoot == null || movingInfo == null) {
            return;
        }

        ObjectInfo[] children = constrainedRoot.getChildren();
        // Calls apply on every Constraint child in child order, whether or not it is enabled.
        for (int i = 0; i < children.length; i++) {
            Object3D obj = children[i].getObject();
            if (obj instanceof Constraint) {
                ((Constraint)obj).apply(movingInfo, originalCoords, candidateCoords);
            }
        }
    }

    /**
     * Looks only at direct children and their isEnabled flag.
     */
    public static boolean hasEnabledConstraints(ObjectInfo info) {
        if (info == null) {
            return false;
        }

        ObjectInfo[] children = info.getChildren();
        for (int i = 0; i < children.length; i++) {
            Object3D obj = children[i].getObject();
            if ((obj instanceof Constraint) && ((Constraint)obj).isEnabled()) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasInheritedEnabledConstraints(ObjectInfo info) {
        if (info == null) {
            return false;
        }

        // Starts with info itself, so its own constraints count as well as those of every
        // ancestor.
        ObjectInfo parent = info;
        while (parent != null) {
            if (hasEnabledConstraints(parent)) {
                return true;
            }
            parent = parent.getParent();
        }

        return false;
    }
}
