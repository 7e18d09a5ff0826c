/*
 * Keeps chosen world position components and, optionally, the orientation of a parent object
 * fixed, and draws an editor marker for that lock. A caller passes apply the coordinates from
 * before a move (original) and the proposed coordinates (candidate), and apply overwrites the
 * locked parts of the candidate in place. renderObject makes the constraint's own coordinates
 * follow its parent each time it draws. The seven lock and marker fields are shared by the
 * property table, the binary format, copying and drawing, in one fixed order.
 */
package brinetro.object;

import brinetro.Property;
import brinetro.Scene;
import brinetro.ViewerCanvas;
import brinetro.WireframeMesh;
import brinetro.animation.Keyframe;
import brinetro.animation.NullKeyframe;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec2;
import brinetro.math.Vec3;

import java.awt.Color;
import java.awt.Point;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;

/**
 * Constraint object that locks position components and orientation of the object it is parented to.
 */
public class Constraint extends Object3D {

    /**
     * When false, apply leaves the candidate untouched and the marker is drawn grey instead of
     * orange.
     */
    private boolean enabled = true;
    private boolean lockPosition = true;
    /**
     * The per-axis flags take effect only while lockPosition is true.
     */
    private boolean lockX = true;
    private boolean lockY = true;
    private boolean lockZ = true;
    private boolean lockOrientation = false;
    /**
     * Half-width of the screen marker in pixels; renderObject never draws it smaller than 3.
     */
    private double markerSize = 8.0;

    /**
     * Fixed box of ±0.25 per axis that encloses the ±0.2 axis cross; setSize ignores resizing, so
     * these bounds never change.
     */
    private static final BoundingBox BOUNDS = new BoundingBox(-0.25, 0.25, -0.25, 0.25, -0.25, 0.25);
    private static final WireframeMesh WIRE;

    static {
        Vec3[] vert = new Vec3[] {
            new Vec3(-0.2, 0.0, 0.0),
            new Vec3(0.2, 0.0, 0.0),
            new Vec3(0.0, -0.2, 0.0),
            new Vec3(0.0, 0.2, 0.0),
            new Vec3(0.0, 0.0, -0.2),
            new Vec3(0.0, 0.0, 0.2)
        };
        // Three segments pair vertex 0 with 1, 2 with 3 and 4 with 5, giving one 0.4-long line
        // along each axis.
        WIRE = new WireframeMesh(vert, new int[]{0, 2, 4}, new int[]{1, 3, 5});
    }

    /**
     * Entry order is the index used by getPropertyValue and setPropertyValue: 0 Enabled through 5
     * Lock Orientation, then 6 Marker Size.
     */
    private static final Property[] PROPERTIES = new Property[] {
        new Property("Enabled", true),
        new Property("Lock Position", true),
        new Property("Lock X", true),
        new Property("Lock Y", true),
        new Property("Lock Z", true),
        new Property("Lock Orientation", false),
        new Property("Marker Size", 3.0, 32.0, 8.0),
    };

    public Constraint() {
    }

    public Constraint(DataInputStream in, Scene theScene) throws IOException, InvalidObjectException {
        super(in, theScene);
        // Reads the fields after the superclass data, in exactly the order writeToFile writes
        // them; any version other than 0 is rejected.
        short version = in.readShort();

        if (version != 0)
            throw new InvalidObjectException("");

        this.enabled = in.readBoolean();
        this.lockPosition = in.readBoolean();
        this.lockX = in.readBoolean();
        this.lockY = in.readBoolean();
        this.lockZ = in.readBoolean();
        this.lockOrientation = in.readBoolean();
        this.markerSize = in.readDouble();
    }

    @Override
    public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
        super.writeToFile(out, theScene);
        // Layout after the superclass data: short version 0, six booleans in field order, then the
        // marker size as a double.
        out.writeShort(0);
        out.writeBoolean(enabled);
        out.writeBoolean(lockPosition);
        out.writeBoolean(lockX);
        out.writeBoolean(lockY);
        out.writeBoolean(lockZ);
        out.writeBoolean(lockOrientation);
        out.writeDouble(markerSize);
    }

    @Override
    public Object3D duplicate() {
        Constraint c = new Constraint();
        c.copyObject(this);
        return c;
    }

    @Override
    public void copyObject(Object3D obj) {
        // The cast throws ClassCastException unless obj is a Constraint.
        Constraint c = (Constraint) obj;
        this.enabled = c.enabled;
        this.lockPosition = c.lockPosition;
        this.lockX = c.lockX;
        this.lockY = c.lockY;
        this.lockZ = c.lockZ;
        this.lockOrientation = c.lockOrientation;
        this.markerSize = c.markerSize;
        copyTextureAndMaterial(obj);
    }

    @Override
    public BoundingBox getBounds() {
        return BOUNDS;
    }

    @Override
    public void setSize(double xsize, double ysize, double zsize) {
    }

    @Override
    public boolean canSetTexture() {
        return false;
    }

    @Override
    public WireframeMesh getWireframeMesh() {
        return WIRE;
    }

    @Override
    public Property[] getProperties() {
        // Hands out a copy of the array, so a caller who replaces entries does not alter the
        // shared table.
        return PROPERTIES.clone();
    }

    @Override
    public Object getPropertyValue(int index) {
        switch (index) {
            case 0: return enabled;
            case 1: return lockPosition;
            case 2: return lockX;
            case 3: return lockY;
            case 4: return lockZ;
            case 5: return lockOrientation;
            case 6: return markerSize;
            default: return null;
        }
    }

    @Override
    public void setPropertyValue(int index, Object value) {
        // Indices 0 to 5 accept only a Boolean and 6 only a Number; any other index or value type
        // is ignored without error, and the marker size is stored without clamping.
        if (index >= 0 && index <= 5 && value instanceof Boolean) {
            boolean b = (Boolean) value;
            if (index == 0) enabled = b;
            else if (index == 1) lockPosition = b;
            else if (index == 2) lockX = b;
            else if (index == 3) lockY = b;
            else if (index == 4) lockZ = b;
            else lockOrientation = b;
        }
        else if (index == 6 && value instanceof Number) {
            markerSize = ((Number) value).doubleValue();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Copies the locked position components and, if locked, the orientation from the original
     * coordinates into the candidate coordinates.
     */
    public void apply(ObjectInfo constrainedInfo, CoordinateSystem originalCoords, CoordinateSystem candidateCoords) {
        // A disabled constraint or a missing coordinate system leaves the candidate as it is.
        if (!enabled || originalCoords == null || candidateCoords == null)
            return;

        if (lockPosition) {
            Vec3 original = originalCoords.getOrigin();
            Vec3 current = candidateCoords.getOrigin();

            // Each axis is chosen on its own; with original (1, 2, 3), candidate (4, 5, 6) and
            // only lockY off, the new origin is (1, 5, 3).
            candidateCoords.setOrigin(new Vec3(
                lockX ? original.x : current.x,
                lockY ? original.y : current.y,
                lockZ ? original.z : current.z
            ));
        }

        // Orientation is restored from the original's Z and up directions, after the origin step,
        // so the two locks act independently.
        if (lockOrientation)
            candidateCoords.setOrientation(originalCoords.getZDirection(), originalCoords.getUpDirection());
    }

    @Override
    public void renderObject(ObjectInfo obj, ViewerCanvas canvas, Vec3 viewDir) {
        if (obj == null || canvas == null || !obj.isVisible())
            return;

        ObjectInfo constrained = obj.getParent();

        // Snaps the constraint onto its parent before any other drawing, even when it is not
        // selected.
        if (constrained != null)
            obj.getCoords().copyCoords(constrained.getCoords());

        if (!obj.selected)
            return;

        // The marker sits at the parent's origin, or at the constraint's own origin when it has no
        // parent.
        Vec3 markerLocation = constrained == null ? obj.getCoords().getOrigin() : constrained.getCoords().getOrigin();
        Vec2 screen = canvas.getCamera().getWorldToScreen().timesXY(markerLocation);

        if (screen == null)
            return;

        int x = (int) Math.round(screen.x);
        int y = (int) Math.round(screen.y);
        // markerSize 8.0 gives r = 8; anything below 3 is raised to 3.
        int r = (int) Math.max(3.0, Math.round(markerSize));
        Color color = enabled ? new Color(235, 150, 40) : new Color(145, 145, 145);

        canvas.drawLine(new Point(x - r, y), new Point(x + r, y), color, 2.0f);
        canvas.drawLine(new Point(x, y - r), new Point(x, y + r), color, 2.0f);
        // The two diagonals are inset 2 pixels at each end, so they stay inside the horizontal and
        // vertical strokes.
        canvas.drawLine(new Point(x - r + 2, y - r + 2), new Point(x + r - 2, y + r - 2), color, 2.0f);
        canvas.drawLine(new Point(x - r + 2, y + r - 2), new Point(x + r - 2, y - r + 2), color, 2.0f);

        if (lockOrientation) {
            // For r = 8, s = 4: a bracket 8 pixels wide, its bar 4 pixels beyond the upper end of
            // the vertical stroke and its legs running back to that end.
            int s = Math.max(2, r / 2);
            canvas.drawLine(new Point(x - s, y - r - 4), new Point(x + s, y - r - 4), color, 2.0f);
            canvas.drawLine(new Point(x - s, y - r - 4), new Point(x - s, y - r), color, 2.0f);
            canvas.drawLine(new Point(x + s, y - r - 4), new Point(x + s, y - r), color, 2.0f);
        }
    }

    @Override
    public Keyframe getPoseKeyframe() {
        // The constraint carries no animatable pose, so it returns an empty keyframe and
        // applyPoseKeyframe does nothing.
        return new NullKeyframe();
    }

    @Override
    public void applyPoseKeyframe(Keyframe k) {
    }
}
