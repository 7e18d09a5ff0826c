/*
 * Cylindrical crash impactor that adds mass, speed, a direction vector and enabled/fixed flags to
 * a cylinder, and builds an arrow mesh for drawing. The property table exposes radii as half the
 * cylinder's X and Z sizes and converts them back when set. Direction is saved and loaded but has
 * no property entry, so it changes only through a file. The arrow is built fresh from the current
 * sizes on each call.
 */
package brinetro.object;

import brinetro.Property;
import brinetro.Scene;
import brinetro.WireframeMesh;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;

/**
 * Cylindrical impactor that carries mass, velocity and direction for a crash test.
 */
public class CrashCylinderImpactor extends Cylinder {

    private static final short VERSION = 0;
    /**
     * Index order here drives getPropertyValue and setPropertyValue: 0 and 1 radii, 2 ratio, 3
     * height, 4 mass, 5 velocity, 6 Enabled, 7 Fixed.
     */
    private static final Property[] PROPERTIES = new Property[] {
        new Property("Bottom Radius X", 0.0, Double.MAX_VALUE, 1.0),
        new Property("Bottom Radius Z", 0.0, Double.MAX_VALUE, 1.0),
        new Property("Radius Ratio", 0.0, 1.0, 1.0),
        new Property("Height", 0.0, Double.MAX_VALUE, 1.0),
        new Property("Mass (kg)", 0.0, Double.MAX_VALUE, 100.0),
        new Property("Velocity", 0.0, Double.MAX_VALUE, 10.0),
        new Property("Enabled", true),
        new Property("Fixed", false)
    };

    private double massKg = 100.0;
    private double velocity = 10.0;
    private Vec3 direction = new Vec3(1.0, 0.0, 0.0);
    private boolean enabled = true;
    private boolean fixed = false;

    public CrashCylinderImpactor(double height, double xradius, double yradius, double ratio) {
        super(height, xradius, yradius, ratio);
    }

    public CrashCylinderImpactor(DataInputStream in, Scene theScene) throws IOException, InvalidObjectException {
        super(in, theScene);
        short version = in.readShort();

        if (version != 0)
            throw new InvalidObjectException("");

        massKg = in.readDouble();
        velocity = in.readDouble();
        // The stored components are normalized again after reading, and a near-zero vector becomes
        // +X.
        direction = new Vec3(in.readDouble(), in.readDouble(), in.readDouble());
        normalizeDirection();
        enabled = in.readBoolean();
        fixed = in.readBoolean();
    }

    @Override
    public Object3D duplicate() {
        // getX and getZ are full widths, so they are halved into the radii the constructor takes;
        // getY is passed as the height.
        CrashCylinderImpactor copy = new CrashCylinderImpactor(getY(), getX() / 2.0, getZ() / 2.0, getRatio());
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
        // The cast requires obj to be a CrashCylinderImpactor; the cylinder data is copied by
        // super first.
        CrashCylinderImpactor other = (CrashCylinderImpactor) obj;
        this.massKg = other.massKg;
        this.velocity = other.velocity;
        this.direction = new Vec3(other.direction);
        this.enabled = other.enabled;
        this.fixed = other.fixed;
    }

    @Override
    public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
        super.writeToFile(out, theScene);
        // Layout after the cylinder data: short version, mass, velocity, direction x, y, z as
        // doubles, then enabled and fixed.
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
        switch (index) {
            // Radii are half the sizes: an X size of 2.0 reports a radius of 1.0.
            case 0: return getX() / 2.0;
            case 1: return getZ() / 2.0;
            case 2: return getRatio();
            case 3: return getY();
            case 4: return massKg;
            case 5: return velocity;
            case 6: return enabled;
            case 7: return fixed;
            default: return null;
        }
    }

    @Override
    public void setPropertyValue(int index, Object value) {
        // Values are cast directly, so indices 0 to 5 need a Double and 6 or 7 a Boolean; radius
        // edits are doubled back into sizes, so a radius of 0.5 sets a size of 1.0.
        switch (index) {
            case 0: setSize((Double) value * 2.0, getY(), getZ()); break;
            case 1: setSize(getX(), getY(), (Double) value * 2.0); break;
            case 2: setRatio((Double) value); break;
            case 3: setSize(getX(), (Double) value, getZ()); break;
            case 4: massKg = Math.max(0.0, (Double) value); break;
            case 5: velocity = Math.max(0.0, (Double) value); break;
            case 6: enabled = (Boolean) value; break;
            case 7: fixed = (Boolean) value; break;
        }
    }

    public double getMassKg() {
        return massKg;
    }

    public void setMassKg(double massKg) {
        // Negative mass is raised to 0.
        this.massKg = Math.max(0.0, massKg);
    }

    public double getVelocity() {
        return velocity;
    }

    public void setVelocity(double velocity) {
        // Negative speed is raised to 0.
        this.velocity = Math.max(0.0, velocity);
    }

    public Vec3 getDirection() {
        return new Vec3(direction);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFixed() {
        return fixed;
    }

    /**
     * Builds an object-space arrow wireframe that lies beyond the -Z side and points toward it.
     */
    public WireframeMesh getDirectionMarkerMesh() {
        // Each half-size has a floor of 0.001, so the arrow keeps some extent when the cylinder
        // has zero size.
        double rx = Math.max(getX() * 0.5, 0.001);
        double ry = Math.max(getY() * 0.5, 0.001);
        double rz = Math.max(getZ() * 0.5, 0.001);
        // With Z size 2 (rz = 1): gap 0.08, tail -1.95, head base -1.28, tip -1.08, extra point
        // -1.55; with Z size 0.2 (rz = 0.1) the floors give gap 0.03, tail -0.35, head base -0.2,
        // tip -0.13.
        double gap = Math.max(Math.min(rz * 0.08, 0.08), 0.03);
        double tailZ = -rz - Math.max(rz * 0.95, 0.25);
        double headBaseZ = -rz - Math.max(rz * 0.28, 0.1);
        double tipZ = -rz - gap;
        Vec3[] vert = new Vec3[7];
        // Edges: tail to tip for the shaft, tip to each of the four head corners, and tail to the
        // extra point on the shaft.
        int[] from = {0, 1, 1, 1, 1, 0};
        int[] to = {1, 2, 3, 4, 5, 6};

        vert[0] = new Vec3(0.0, 0.0, tailZ);
        vert[1] = new Vec3(0.0, 0.0, tipZ);
        // The head corners sit 22% of the X half-size to each side and 18% of the Y half-size up
        // and down.
        vert[2] = new Vec3(-rx * 0.22, ry * 0.18, headBaseZ);
        vert[3] = new Vec3(rx * 0.22, ry * 0.18, headBaseZ);
        vert[4] = new Vec3(-rx * 0.22, -ry * 0.18, headBaseZ);
        vert[5] = new Vec3(rx * 0.22, -ry * 0.18, headBaseZ);
        vert[6] = new Vec3(0.0, 0.0, -rz - Math.max(rz * 0.55, 0.16));
        return new WireframeMesh(vert, from, to);
    }

    private void normalizeDirection() {
        // Vectors shorter than 1e-9 cannot be normalized reliably, so they reset to +X.
        if (direction.length() < 1e-9)
            direction.set(1.0, 0.0, 0.0);
        else
            direction.normalize();
    }
}
