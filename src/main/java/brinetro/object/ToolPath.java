/*
 * Holds a curve that a machine follows, together with its machine settings, which travel with the
 * curve data through stream reading, writing and copying. The stream constructor and writeToFile
 * handle the same fields in the same order after a zero version short, so a new field has to be
 * added to both at the same place. The kerf outline is not computed here: other code stores it
 * through setCachedKerfOffset, and clearing the cached meshes discards it until it is set again.
 */
package brinetro.object;

import brinetro.Scene;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.Vector;

/**
 * A curve a machine follows: cut outlines, notches, slots and engraved strokes. Besides the curve
 * it keeps the machine settings of the path (machine type, tool, B/C axes, lengths, speed, TCP, work
 * coordinate) and a cache of its kerf-compensated outline.
 */
public class ToolPath extends Curve {
	protected int machineType, machineToolSelection, workCoordinate;
	protected double machineB, machineC, bcLength, cutterLength, machineSpeed;
	protected boolean tcp;
	/**
	 * Null until set from outside, and again after clearCachedMeshes; neither the stream nor
	 * copyObject carries it, so a path that was read or duplicated starts without one.
	 */
	private Vector<Vec3> cachedKerfOffset;

	public ToolPath(Vec3 v[], float smoothness[], int smoothingMethod, boolean closed) {
		super(v, smoothness, smoothingMethod, closed);
	}

	public ToolPath(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
		// Any version short other than 0 rejects the stream before the machine fields are read,
		// because only the version 0 layout is handled.
		if (in.readShort() != 0)
			throw new InvalidObjectException("");
		// This order must match writeToFile exactly: three ints, then five doubles, then the TCP
		// flag.
		machineType = in.readInt();
		machineToolSelection = in.readInt();
		workCoordinate = in.readInt();
		machineB = in.readDouble();
		machineC = in.readDouble();
		bcLength = in.readDouble();
		cutterLength = in.readDouble();
		machineSpeed = in.readDouble();
		tcp = in.readBoolean();
	}

	/** After the curve data: short 0, then the machine fields. */
	public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
		super.writeToFile(out, theScene);
		out.writeShort(0);
		out.writeInt(machineType);
		out.writeInt(machineToolSelection);
		out.writeInt(workCoordinate);
		out.writeDouble(machineB);
		out.writeDouble(machineC);
		out.writeDouble(bcLength);
		out.writeDouble(cutterLength);
		out.writeDouble(machineSpeed);
		out.writeBoolean(tcp);
	}

	public Object3D duplicate() {
		// The vertex constructor leaves the machine fields at their defaults; copyObject then
		// fills them in from this path.
		ToolPath t = new ToolPath(getVertexPositions(), smoothness, smoothingMethod, closed);
		t.copyObject(this);
		return t;
	}

	public void copyObject(Object3D obj) {
		super.copyObject(obj);
		// When the source is another kind of curve, only its curve data is copied and the machine
		// fields keep their current values.
		if (obj instanceof ToolPath) {
			ToolPath t = (ToolPath) obj;
			machineType = t.machineType;
			machineToolSelection = t.machineToolSelection;
			workCoordinate = t.workCoordinate;
			machineB = t.machineB;
			machineC = t.machineC;
			bcLength = t.bcLength;
			cutterLength = t.cutterLength;
			machineSpeed = t.machineSpeed;
			tcp = t.tcp;
		}
	}

	/** Also drops the cached kerf outline. */
	public void clearCachedMeshes() {
		super.clearCachedMeshes();
		cachedKerfOffset = null;
	}

	public Vector<Vec3> getCachedKerfOffset() {
		return cachedKerfOffset;
	}

	public void setCachedKerfOffset(Vector<Vec3> offset) {
		cachedKerfOffset = offset;
	}

	public int getMachineType() {
		return machineType;
	}

	public void setMachineType(int type) {
		machineType = type;
	}

	public int getMachineToolSelection() {
		return machineToolSelection;
	}

	public void setMachineToolSelection(int tool) {
		machineToolSelection = tool;
	}

	public double getMachineB() {
		return machineB;
	}

	public void setMachineB(double b) {
		machineB = b;
	}

	public double getMachineC() {
		return machineC;
	}

	public void setMachineC(double c) {
		machineC = c;
	}

	public double getBcLength() {
		return bcLength;
	}

	public void setBcLength(double length) {
		bcLength = length;
	}

	public double getCutterLength() {
		return cutterLength;
	}

	public void setCutterLength(double length) {
		cutterLength = length;
	}

	public double getMachineSpeed() {
		return machineSpeed;
	}

	public void setMachineSpeed(double speed) {
		machineSpeed = speed;
	}

	public boolean getTCP() {
		return tcp;
	}

	public void setTCP(boolean tcp) {
		this.tcp = tcp;
	}

	public int getWorkCoordinate() {
		return workCoordinate;
	}

	public void setWorkCoordinate(int workCoordinate) {
		this.workCoordinate = workCoordinate;
	}

	/** Draws the path, then its kerf-compensated outline. */
	@Override
	public void renderObject(ObjectInfo obj, brinetro.ViewerCanvas canvas, Vec3 viewDir) {
		super.renderObject(obj, canvas, viewDir);
		// A new Kerf renderer is created on each draw and paints over the path the superclass has
		// just drawn.
		new brinetro.Kerf().renderObject(obj, canvas, viewDir);
	}
}
