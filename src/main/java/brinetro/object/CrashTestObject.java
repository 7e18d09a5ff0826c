/*
 * Holds the shared settings of a crash test: an enabled flag, a stage count and a duration,
 * carried by a null object in the scene. The property table and the setters both keep the count at
 * 1 or more and the duration at 0.01 seconds or more. Saving writes the null object's data first
 * and then these three fields, and loading reads them back in that order.
 */
package brinetro.object;

import brinetro.Property;
import brinetro.Scene;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;

/**
 * Scene marker that stores the common settings of a crash test.
 */
public class CrashTestObject extends NullObject {

    private static final short VERSION = 0;
    /**
     * Stage Count is a double here but stored as an int, so property access converts both ways.
     */
    private static final Property[] PROPERTIES = new Property[] {
        new Property("Enabled", true),
        new Property("Stage Count", 1.0, 1000.0, 80.0),
        new Property("Duration (s)", 0.01, 60.0, 1.0)
    };

    private boolean enabled = true;
    /**
     * Kept at 1 or more by every setter; the file value is taken as read.
     */
    private int stageCount = 80;
    private double durationSeconds = 1.0;

    public CrashTestObject() {
    }

    public CrashTestObject(DataInputStream in, Scene theScene) throws IOException, InvalidObjectException {
        super(in, theScene);
        short version = in.readShort();

        if (version != 0)
            throw new InvalidObjectException("");

        enabled = in.readBoolean();
        // Fields are read in the same order writeToFile writes them: boolean, int, double.
        stageCount = in.readInt();
        durationSeconds = in.readDouble();
    }

    @Override
    public Object3D duplicate() {
        // Only the three settings are carried over to the fresh object.
        CrashTestObject copy = new CrashTestObject();
        copy.enabled = enabled;
        copy.stageCount = stageCount;
        copy.durationSeconds = durationSeconds;
        return copy;
    }

    @Override
    public void copyObject(Object3D obj) {
        // The cast requires obj to be a CrashTestObject.
        CrashTestObject other = (CrashTestObject) obj;
        this.enabled = other.enabled;
        this.stageCount = other.stageCount;
        this.durationSeconds = other.durationSeconds;
    }

    @Override
    public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
        super.writeToFile(out, theScene);
        out.writeShort(VERSION);
        out.writeBoolean(enabled);
        out.writeInt(stageCount);
        out.writeDouble(durationSeconds);
    }

    @Override
    public Property[] getProperties() {
        return PROPERTIES.clone();
    }

    @Override
    public Object getPropertyValue(int index) {
        switch (index) {
            case 0: return enabled;
            // Boxed as a double to match the numeric property type.
            case 1: return (double) stageCount;
            case 2: return durationSeconds;
            default: return null;
        }
    }

    @Override
    public void setPropertyValue(int index, Object value) {
        switch (index) {
            case 0: enabled = (Boolean) value; break;
            // Rounds to the nearest whole stage and applies only the lower bound: 12.6 gives 13
            // and 0.4 gives 1. A non-Double value throws ClassCastException.
            case 1: stageCount = Math.max(1, (int) Math.round((Double) value)); break;
            // Only the lower bound of 0.01 is applied here; the property's upper limit of 60 is
            // not enforced.
            case 2: durationSeconds = Math.max(0.01, (Double) value); break;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getStageCount() {
        return stageCount;
    }

    public void setStageCount(int stageCount) {
        // Zero or negative counts become 1.
        this.stageCount = Math.max(1, stageCount);
    }

    public double getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(double durationSeconds) {
        // Values below 0.01 seconds, including zero and negatives, become 0.01.
        this.durationSeconds = Math.max(0.01, durationSeconds);
    }
}
