package brinetro.object;

import brinetro.ADSWindow;
import brinetro.Scene;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;

/**
 * Ties the start or end of one curve (the attached object) to a point on another (the anchor):
 * anchorOffsetDistance along segment anchorSegment of the anchor's centre line. Placed at that point
 * and kept under the anchor in the tree; reloadAttachmentLocation moves it, and the attached end,
 * back onto the anchor after the anchor moved. Drawn as a small diamond.
 */
public class Attachment extends Curve {
	private static final double SIZE = 0.25;
	public boolean enabled = true;
	private int anchorObjectId = -1, anchorSegment, anchorMode, attachedToObjectId = -1;
	private double anchorOffsetDistance;
	private boolean anchorOrientationReverse, attachedToStart, attachedToEnd, editingMode;
	private ADSWindow window;
	private Scene scene;
	private ObjectInfo info;

	public Attachment() {
		super(new Vec3[] {new Vec3(SIZE, 0, 0), new Vec3(0, SIZE, 0), new Vec3(-SIZE, 0, 0), new Vec3(0, -SIZE, 0)}, new float[4], NO_SMOOTHING, true);
	}

	public Attachment(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
		if (in.readShort() != 0)
			throw new InvalidObjectException("");
		anchorObjectId = in.readInt();
		anchorSegment = in.readInt();
		anchorMode = in.readInt();
		attachedToObjectId = in.readInt();
		anchorOffsetDistance = in.readDouble();
		anchorOrientationReverse = in.readBoolean();
		attachedToStart = in.readBoolean();
		attachedToEnd = in.readBoolean();
		enabled = in.readBoolean();
		scene = theScene;
	}

	/** After the curve data: short 0, then the anchor and attached-object fields. */
	public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
		super.writeToFile(out, theScene);
		out.writeShort(0);
		out.writeInt(anchorObjectId);
		out.writeInt(anchorSegment);
		out.writeInt(anchorMode);
		out.writeInt(attachedToObjectId);
		out.writeDouble(anchorOffsetDistance);
		out.writeBoolean(anchorOrientationReverse);
		out.writeBoolean(attachedToStart);
		out.writeBoolean(attachedToEnd);
		out.writeBoolean(enabled);
	}

	public Object3D duplicate() {
		Attachment a = new Attachment();
		a.copyObject(this);
		return a;
	}

	public void copyObject(Object3D obj) {
		super.copyObject(obj);
		if (obj instanceof Attachment) {
			Attachment a = (Attachment) obj;
			anchorObjectId = a.anchorObjectId;
			anchorSegment = a.anchorSegment;
			anchorMode = a.anchorMode;
			attachedToObjectId = a.attachedToObjectId;
			anchorOffsetDistance = a.anchorOffsetDistance;
			anchorOrientationReverse = a.anchorOrientationReverse;
			attachedToStart = a.attachedToStart;
			attachedToEnd = a.attachedToEnd;
			enabled = a.enabled;
			window = a.window;
			scene = a.scene;
		}
	}

	public void setADSWindow(ADSWindow window) {
		this.window = window;
	}

	public void setScene(Scene scene) {
		this.scene = scene;
	}

	public void setObjectInfo(ObjectInfo info) {
		this.info = info;
	}

	public int getAnchorObjectId() {
		return anchorObjectId;
	}

	public void setAnchorObjectId(int id) {
		anchorObjectId = id;
	}

	public int getAnchorSegment() {
		return anchorSegment;
	}

	public void setAnchorSegment(int segment) {
		anchorSegment = segment;
	}

	public double getAnchorOffsetDistance() {
		return anchorOffsetDistance;
	}

	public void setAnchorOffsetDistance(double d) {
		anchorOffsetDistance = d;
	}

	public int getAnchorMode() {
		return anchorMode;
	}

	public boolean getAnchorOrientationReverse() {
		return anchorOrientationReverse;
	}

	public int getAttachedToObjectId() {
		return attachedToObjectId;
	}

	public void setAttachedToObjectId(int id) {
		attachedToObjectId = id;
	}

	public void setAttachedToStart() {
		attachedToStart = true;
	}

	public void setAttachedToEnd() {
		attachedToEnd = true;
	}

	/** The attached vertex: 0 for the start, the last index for the end, -1 if neither or unknown. */
	public int getAttachedToIndex() {
		if (attachedToStart)
			return 0;
		ObjectInfo o = (scene == null ? null : scene.getObjectById(attachedToObjectId));
		if (attachedToEnd && o != null && o.getObject() instanceof Curve)
			return ((Curve) o.getObject()).getVertices().length - 1;
		return -1;
	}

	/** Whether the start (start = true) or the end of the attached object is held. */
	public boolean getAttachedToIndexEnd(boolean start) {
		return (start ? attachedToStart : attachedToEnd);
	}

	public void setEditingMode(boolean editing) {
		editingMode = editing;
	}

	/**
	 * Puts the attachment (and the attached end of the attached curve) on the anchor's segment at the
	 * offset distance, in world coordinates. Does nothing when disabled or without an anchor curve.
	 */
	public void reloadAttachmentLocation() {
		if (!enabled || scene == null)
			return;
		ObjectInfo anchor = scene.getObjectById(anchorObjectId);
		if (anchor == null || !(anchor.getObject() instanceof Curve))
			return;
		Vec3 v[] = ((Curve) anchor.getObject()).getVertexPositions();
		if (v.length < 2)
			return;
		int seg = Math.max(0, Math.min(anchorSegment, v.length - 2));
		Mat4 m = anchor.getCoords().fromLocal();
		Vec3 a = m.times(v[seg]), b = m.times(v[seg + 1]);
		if (anchorOrientationReverse) {
			Vec3 t = a;
			a = b;
			b = t;
		}
		Vec3 point = a.plus(b.minus(a).getNormal().times(anchorOffsetDistance));
		if (info != null) {
			CoordinateSystem cs = info.getCoords().duplicate();
			cs.setOrigin(point);
			info.setCoords(cs);
		}
		ObjectInfo attached = scene.getObjectById(attachedToObjectId);
		if (attached != null && attached.getObject() instanceof Curve && (attachedToStart || attachedToEnd)) {
			Curve c = (Curve) attached.getObject();
			Vec3 cv[] = c.getVertexPositions();
			Vec3 local = attached.getCoords().toLocal().times(point);
			if (attachedToStart)
				cv[0] = local;
			if (attachedToEnd)
				cv[cv.length - 1] = local;
			c.setVertexPositions(cv);
			attached.clearCachedMeshes();
		}
		if (window != null && !editingMode)
			window.updateImage();
	}
}
