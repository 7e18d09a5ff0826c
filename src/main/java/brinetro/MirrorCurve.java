package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.ObjectInfo;

import java.util.Vector;

/**
 * Keeps mirrored copies of curves (notches, slots) on mirrored tubes. A tube mirrored across a
 * MirrorPlaneObject is a child of that plane; a curve under the original tube gets a copy named
 * "<name> REPLICATED <id>" under the mirrored tube (replicate id = the curve's id), and the other
 * way round. Also hides and shows every mirror plane with what hangs below it.
 */
public class MirrorCurve {
	/** Largest distance between matching tube end points of a tube and its mirror. */
	private static final double TOL = 1e-3;
	private ADSWindow window;
	private boolean mirrorsShown = true;

	public MirrorCurve(ADSWindow window) {
		this.window = window;
	}

	public void setADSWindow(ADSWindow window) {
		this.window = window;
	}

	/** Creates or refreshes the mirrored copy of curveInfo on the tube that mirrors its parent. */
	public void update(ObjectInfo curveInfo) {
		if (curveInfo == null || !(curveInfo.getObject() instanceof Curve) || curveInfo.getParent() == null)
			return;
		ObjectInfo tube = curveInfo.getParent();
		for (ObjectInfo plane : window.getScene().getObjects()) {
			if (!(plane.getObject() instanceof MirrorPlaneObject))
				continue;
			Mat4 reflect = ((MirrorPlaneObject) plane.getObject()).getReflection(plane.getCoords().fromLocal());
			ObjectInfo partner = findPartner(tube, plane, reflect);
			if (partner != null) {
				replicate(curveInfo, partner, reflect);
				return;
			}
		}
	}

	/** The tube that is tube reflected across plane: a child of the plane, or the original of a child tube. */
	private ObjectInfo findPartner(ObjectInfo tube, ObjectInfo plane, Mat4 reflect) {
		Vector<ObjectInfo> candidates = new Vector<ObjectInfo>();
		if (tube.getParent() == plane) {
			for (ObjectInfo o : window.getScene().getObjects())
				if (o != tube && o.getObject() instanceof Curve && !(o.getObject() instanceof MirrorPlaneObject))
					candidates.add(o);
		}
		else
			for (ObjectInfo o : plane.getChildren())
				if (o != tube)
					candidates.add(o);
		Vec3 ends[] = worldEnds(tube);
		if (ends == null)
			return null;
		Vec3 a = reflect.times(ends[0]), b = reflect.times(ends[1]);
		for (ObjectInfo o : candidates) {
			Vec3 e[] = worldEnds(o);
			if (e != null && ((a.distance(e[0]) < TOL && b.distance(e[1]) < TOL) || (a.distance(e[1]) < TOL && b.distance(e[0]) < TOL)))
				return o;
		}
		return null;
	}

	private static Vec3[] worldEnds(ObjectInfo info) {
		if (!(info.getObject() instanceof Curve))
			return null;
		Vec3 v[] = ((Curve) info.getObject()).getVertexPositions();
		if (v.length < 2)
			return null;
		Mat4 m = info.getCoords().fromLocal();
		return new Vec3[] {m.times(v[0]), m.times(v[v.length - 1])};
	}

	/** Puts the reflected curve (world vertices, identity coordinates) under partner, replacing an earlier copy. */
	private void replicate(ObjectInfo curveInfo, ObjectInfo partner, Mat4 reflect) {
		Curve src = (Curve) curveInfo.getObject();
		Vec3 v[] = src.getVertexPositions();
		Mat4 toWorld = curveInfo.getCoords().fromLocal();
		for (int i = 0; i < v.length; i++)
			v[i] = reflect.times(toWorld.times(v[i]));
		for (ObjectInfo child : partner.getChildren())
			if (child.getReplicateId() == curveInfo.getId() && child.getObject() instanceof Curve) {
				child.setObject(src.duplicate());
				((Curve) child.getObject()).setVertexPositions(v);
				child.setCoords(new CoordinateSystem());
				child.clearCachedMeshes();
				window.updateImage();
				return;
			}
		Curve copy = (Curve) src.duplicate();
		copy.setVertexPositions(v);
		ObjectInfo info = new ObjectInfo(copy, new CoordinateSystem(), curveInfo.getName() + " REPLICATED " + curveInfo.getId());
		info.setType(curveInfo.getType());
		info.setReplicateId(curveInfo.getId());
		window.addObject(info, null);
		partner.addChild(info, 0);
		info.setParent(partner);
		window.rebuildItemList();
		window.updateImage();
	}

	/** Hides every mirror plane and everything below it, or shows them again. */
	public void toggle() {
		mirrorsShown = !mirrorsShown;
		for (ObjectInfo plane : window.getScene().getObjects())
			if (plane.getObject() instanceof MirrorPlaneObject) {
				plane.setVisible(mirrorsShown);
				for (ObjectInfo o : plane.getDescendantChildren(plane))
					o.setVisible(mirrorsShown);
			}
		window.updateImage();
	}
}
