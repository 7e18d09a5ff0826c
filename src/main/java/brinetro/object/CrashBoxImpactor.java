/*
 * Box-shaped crash impactor that adds mass, speed, a unit travel direction and enabled/fixed flags
 * to a resizable cube. The property table joins the cube's three sizes to these fields by index.
 * Saving writes the cube data first and then these fields, and loading reads them back in that
 * order. Direction stays a unit vector after every read or edit, because each path ends with
 * normalizeDirection.
 */
package brinetro.object;

import brinetro.Property;
import brinetro.Scene;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;

/**
 * Box-shaped impactor that carries mass, velocity and direction for a crash test.
 */
public class CrashBoxImpactor extends Cube {

    private static final short VERSION = 0;
    /**
     * Index order here drives getPropertyValue and setPropertyValue: 0 to 2 sizes, 3 mass, 4
     * velocity, 5 to 7 direction components, 8 Enabled, 9 Fixed.
     */
    private static final Property[] PROPERTIES = new Property[] {
        new Property("Width", 0.0, Double.MAX_VALUE, 1.0),
        new Property("Height", 0.0, Double.MAX_VALUE, 1.0),
        new Property("Depth", 0.0, Double.MAX_VALUE, 1.0),
        new Property("Mass (kg)", 0.0, Double.MAX_VALUE, 100.0),
        new Property("Velocity", 0.0, Double.MAX_VALUE, 10.0),
        new Property("Dir X", -1.0, 1.0, 1.0),
        new Property("Dir Y", -1.0, 1.0, 0.0),
        new Property("Dir Z", -1.0, 1.0, 0.0),
        new Property("Enabled", true),
        new Property("Fixed", false)
    };

    private double massKg = 100.0;
    private double velocity = 10.0;
    /**
     * Kept at unit length; a near-zero vector falls back to +X.
     */
    private Vec3 direction = new Vec3(1.0, 0.0, 0.0);
    private boolean enabled = true;
    private boolean fixed = false;

    public CrashBoxImpactor(double xsize, double ysize, double zsize) {
        super(xsize, ysize, zsize);
    }

    public CrashBoxImpactor(DataInputStream in, Scene theScene) throws IOException, InvalidObjectException {
        super(in, theScene);
        short version = in.readShort();

        if (version != 0)
            throw new InvalidObjectException("");

        massKg = in.readDouble();
        velocity = in.readDouble();
        // The stored components are normalized again after reading, so a file holding (0, 3, 4)
        // yields (0, 0.6, 0.8).
        direction = new Vec3(in.readDouble(), in.readDouble(), in.readDouble());
        normalizeDirection();
        enabled = in.readBoolean();
        fixed = in.readBoolean();
    }

    @Override
    public Object3D duplicate() {
        // The copy is sized from the current bounds, and the impactor fields are then set directly
        // rather than through copyObject.
        Vec3 size = getBounds().getSize();
        CrashBoxImpactor copy = new CrashBoxImpactor(size.x, size.y, size.z);
        copy.copyTextureAndMaterial(this);
        copy.massKg = massKg;
        copy.velocity = velocity;
        copy.direction = new Vec3(direction);
        copy.enabled = enabled;
        copy.fixed = fixed;
        return copy;
    }

    @Override
    public void copyObject(Object3D obj) {
        super.copyObject(obj);
        // The cast requires obj to be a CrashBoxImpactor; the cube data is copied by super first.
        CrashBoxImpactor other = (CrashBoxImpactor) obj;
        this.massKg = other.massKg;
        this.velocity = other.velocity;
        this.direction = new Vec3(other.direction);
        this.enabled = other.enabled;
        this.fixed = other.fixed;
    }

    @Override
    public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
        super.writeToFile(out, theScene);
        // Layout after the cube data: short version, mass, velocity, direction x, y, z as doubles,
        // then enabled and fixed.
        out.writeShort(VERSION);
        out.writeDouble(massKg);
        out.writeDouble(velocity);
        out.writeDouble(direction.x);
        out.writeDouble(direction.y);
        out.writeDouble(direction.z);
        out.writeBoolean(enabled);
        out.writeBoolean(fixed);
    }

    @Override
    public Property[] getProperties() {
        return PROPERTIES.clone();
    }

    @Override
    public Object getPropertyValue(int index) {
        // Sizes are read from the current bounds, so they reflect any resizing done elsewhere.
        Vec3 size = getBounds().getSize();
        switch (index) {
            case 0: return size.x;
            case 1: return size.y;
            case 2: return size.z;
            case 3: return massKg;
            case 4: return velocity;
            case 5: return direction.x;
            case 6: return direction.y;
            case 7: return direction.z;
            case 8: return enabled;
            case 9: return fixed;
            default: return null;
        }
    }

    @Override
    public void setPropertyValue(int index, Object value) {
        Vec3 size = getBounds().getSize();
        // Values are cast directly, so index 0 to 7 needs a Double and 8 or 9 a Boolean, or a
        // ClassCastException follows.
        switch (index) {
            case 0: setSize((Double) value, size.y, size.z); break;
            case 1: setSize(size.x, (Double) value, size.z); break;
            case 2: setSize(size.x, size.y, (Double) value); break;
            case 3: massKg = Math.max(0.0, (Double) value); break;
            case 4: velocity = Math.max(0.0, (Double) value); break;
            // Changing one component renormalizes the whole vector: from (1, 0, 0), setting Dir Y
            // to 1 gives (0.7071, 0.7071, 0), and setting Dir X to 0 gives zero length, which
            // resets to (1, 0, 0).
            case 5: direction.x = (Double) value; normalizeDirection(); break;
            case 6: direction.y = (Double) value; normalizeDirection(); break;
            case 7: direction.z = (Double) value; normalizeDirection(); break;
            case 8: enabled = (Boolean) value; break;
            case 9: fixed = (Boolean) value; break;
        }
    }

    public double getMassKg() {
        return massKg;
    }

    public double getVelocity() {
        return velocity;
    }

    public Vec3 getDirection() {
        // Hands out a new vector, so callers cannot change the stored direction through it.
        return new Vec3(direction);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFixed() {
        return fixed;
    }

    private void normalizeDirection() {
        // Vectors shorter than 1e-9 cannot be normalized reliably, so they reset to +X.
        if (direction.length() < 1e-9)
            direction.set(1.0, 0.0, 0.0);
        else
            direction.normalize();
    }
}
