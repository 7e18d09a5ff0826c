package brinetro.object;

import brinetro.ADSWindow;
import brinetro.Property;
import brinetro.Scene;
import brinetro.WireframeMesh;
import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;

/**
 * A linear dimension between two points A and B (local coordinates). Each end can be connected to
 * a scene object (by id) with a connect mode: NONE leaves the point free, ORIGIN puts it on the
 * object's origin, CENTER on the centre of the object's world bounds. A target distance (>= 0 =
 * active), axis targets and angles (< 0 = unused) are what the constraint solver drives towards;
 * an anchored end's object stays put.
 */
public class DimensionLinearObject extends Object3D {
	public static final int NONE = 0, ORIGIN = 1, CENTER = 2;
	private Vec3 a, b;
	private int aConnectObjectId = -1, bConnectObjectId = -1, aConnectMode, bConnectMode;
	private double targetDistance = -1.0, targetX, targetY, targetZ, angle = -1.0, angleX, angleY, angleZ;
	private boolean anchorA, anchorB;
	private ADSWindow window;
	private ObjectInfo info;
	private WireframeMesh cachedWire;

	public DimensionLinearObject(Vec3 a, Vec3 b) {
		this.a = new Vec3(a);
		this.b = new Vec3(b);
	}

	public DimensionLinearObject(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
		if (in.readShort() != 0)
			throw new InvalidObjectException("");
		a = new Vec3(in);
		b = new Vec3(in);
		aConnectObjectId = in.readInt();
		bConnectObjectId = in.readInt();
		aConnectMode = in.readInt();
		bConnectMode = in.readInt();
		double d[] = new double[8];
		for (int i = 0; i < d.length; i++)
			d[i] = in.readDouble();
		targetDistance = d[0];
		targetX = d[1];
		targetY = d[2];
		targetZ = d[3];
		angle = d[4];
		angleX = d[5];
		angleY = d[6];
		angleZ = d[7];
		anchorA = in.readBoolean();
		anchorB = in.readBoolean();
	}

	/** After the base data: short 0, A, B, connect ids and modes, targets and angles, anchor flags. */
	public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
		super.writeToFile(out, theScene);
		out.writeShort(0);
		a.writeToFile(out);
		b.writeToFile(out);
		out.writeInt(aConnectObjectId);
		out.writeInt(bConnectObjectId);
		out.writeInt(aConnectMode);
		out.writeInt(bConnectMode);
		for (double d : new double[] {targetDistance, targetX, targetY, targetZ, angle, angleX, angleY, angleZ})
			out.writeDouble(d);
		out.writeBoolean(anchorA);
		out.writeBoolean(anchorB);
	}

	public Object3D duplicate() {
		DimensionLinearObject d = new DimensionLinearObject(a, b);
		d.copyObject(this);
		return d;
	}

	public void copyObject(Object3D obj) {
		DimensionLinearObject d = (DimensionLinearObject) obj;
		a = new Vec3(d.a);
		b = new Vec3(d.b);
		aConnectObjectId = d.aConnectObjectId;
		bConnectObjectId = d.bConnectObjectId;
		aConnectMode = d.aConnectMode;
		bConnectMode = d.bConnectMode;
		targetDistance = d.targetDistance;
		targetX = d.targetX;
		targetY = d.targetY;
		targetZ = d.targetZ;
		angle = d.angle;
		angleX = d.angleX;
		angleY = d.angleY;
		angleZ = d.angleZ;
		anchorA = d.anchorA;
		anchorB = d.anchorB;
		copyTextureAndMaterial(d);
		clearCachedMesh();
	}

	public BoundingBox getBounds() {
		return new BoundingBox(a, b);
	}

	/** Scales both points about the origin so the bounds get the given size (flat axes stay). */
	public void setSize(double xsize, double ysize, double zsize) {
		Vec3 s = getBounds().getSize();
		double sx = (s.x == 0.0 ? 1.0 : xsize / s.x), sy = (s.y == 0.0 ? 1.0 : ysize / s.y), sz = (s.z == 0.0 ? 1.0 : zsize / s.z);
		a = new Vec3(a.x * sx, a.y * sy, a.z * sz);
		b = new Vec3(b.x * sx, b.y * sy, b.z * sz);
		clearCachedMesh();
	}

	/** The line from A to B. */
	public WireframeMesh getWireframeMesh() {
		if (cachedWire == null)
			cachedWire = new WireframeMesh(new Vec3[] {new Vec3(a), new Vec3(b)}, new int[] {0}, new int[] {1});
		return cachedWire;
	}

	public void clearCachedMesh() {
		cachedWire = null;
		clearCachedMeshes();
	}

	public void setWindow(ADSWindow window) {
		this.window = window;
	}

	public void setObjectInfo(ObjectInfo info) {
		this.info = info;
	}

	public int getAConnectObjectId() {
		return aConnectObjectId;
	}

	public int getBConnectObjectId() {
		return bConnectObjectId;
	}

	/** Connects end A to the object with this id (-1 for none). */
	public void setAConnectObjectId(int id) {
		aConnectObjectId = id;
	}

	public void setBConnectObjectId(int id) {
		bConnectObjectId = id;
	}

	public int getAConnectMode() {
		return aConnectMode;
	}

	public int getBConnectMode() {
		return bConnectMode;
	}

	/** Sets the mode of end A and moves A onto its target point, if it has one. */
	public void setAConnectMode(int mode) {
		aConnectMode = mode;
		Vec3 t = (info == null ? null : getTargetAPoint(info));
		if (t != null) {
			a = info.getCoords().toLocal().times(t);
			clearCachedMesh();
		}
	}

	public void setBConnectMode(int mode) {
		bConnectMode = mode;
		Vec3 t = (info == null ? null : getTargetBPoint(info));
		if (t != null) {
			b = info.getCoords().toLocal().times(t);
			clearCachedMesh();
		}
	}

	/** Where end A belongs in world coordinates by its connection, or null when it is free. */
	public Vec3 getTargetAPoint(ObjectInfo info) {
		return target(aConnectObjectId, aConnectMode);
	}

	public Vec3 getTargetBPoint(ObjectInfo info) {
		return target(bConnectObjectId, bConnectMode);
	}

	private Vec3 target(int id, int mode) {
		ObjectInfo o = (window == null || mode == NONE ? null : window.getScene().getObjectById(id));
		if (o == null)
			return null;
		return (mode == ORIGIN ? o.getCoords().getOrigin() : o.getTranslatedBounds().getCenter());
	}

	public Vec3 getTranslatedAPoint(ObjectInfo info) {
		return info.getCoords().fromLocal().times(a);
	}

	public Vec3 getTranslatedBPoint(ObjectInfo info) {
		return info.getCoords().fromLocal().times(b);
	}

	/**
	 * The unit direction from B to A in world coordinates: the constraint solver moves A by minus this times
	 * (distance - target) / 6 and B by plus it, so a dimension longer than its target pulls its ends together.
	 */
	public Vec3 getTranslatedDimensionNormal(ObjectInfo info) {
		return getTranslatedAPoint(info).minus(getTranslatedBPoint(info)).getNormal();
	}

	/** The current distance between A and B. */
	public double getPointDistance() {
		return a.distance(b);
	}

	public double getTargetDistance() {
		return targetDistance;
	}

	public void setTargetDistance(double d) {
		targetDistance = d;
	}

	/** The target distance (-1 for none), the X/Y/Z offset, the angle (-1 for none) and its X/Y/Z rotations, and the anchor flags, as the properties pane shows them. */
	public Property[] getProperties() {
		double max = Double.MAX_VALUE;
		return new Property[] {new Property("Target Distance", -1.0, max, -1.0), new Property("Target X", -max, max, 0.0), new Property("Target Y", -max, max, 0.0),
				new Property("Target Z", -max, max, 0.0), new Property("Angle", -1.0, 360.0, -1.0), new Property("Angle X", -360.0, 360.0, 0.0),
				new Property("Angle Y", -360.0, 360.0, 0.0), new Property("Angle Z", -360.0, 360.0, 0.0), new Property("Anchor A", false), new Property("Anchor B", false)};
	}

	public Object getPropertyValue(int index) {
		return (index < 8 ? (Object) new double[] {targetDistance, targetX, targetY, targetZ, angle, angleX, angleY, angleZ}[index] : index == 8 ? anchorA : anchorB);
	}

	public void setPropertyValue(int index, Object value) {
		double d = (index < 8 ? (Double) value : 0.0);
		switch (index) {
		case 0: targetDistance = d; break;
		case 1: targetX = d; break;
		case 2: targetY = d; break;
		case 3: targetZ = d; break;
		case 4: angle = d; break;
		case 5: angleX = d; break;
		case 6: angleY = d; break;
		case 7: angleZ = d; break;
		case 8: anchorA = (Boolean) value; break;
		default: anchorB = (Boolean) value;
		}
	}

	public double getTargetXDistance() {
		return targetX;
	}

	public double getTargetYDistance() {
		return targetY;
	}

	public double getTargetZDistance() {
		return targetZ;
	}

	public double getAngle() {
		return angle;
	}

	public double getAngleX() {
		return angleX;
	}

	public double getAngleY() {
		return angleY;
	}

	public double getAngleZ() {
		return angleZ;
	}

	public boolean isAnchorToConnectedA() {
		return anchorA;
	}

	public boolean isAnchorToConnectedB() {
		return anchorB;
	}
}
