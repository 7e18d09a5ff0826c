package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Mesh;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;

import java.util.ArrayList;
import java.util.List;

/**
 * Aligns the selected object to the closest other visible object: it is moved so that its vertex
 * nearest to that object lands on that object's nearest vertex. One undoable step.
 */
public class SpatialAlignment {
	private final ADSWindow window;

	public SpatialAlignment(ADSWindow window) {
		this.window = window;
	}

	/** Moves the first selected object; does nothing when nothing is selected or no other object has vertices. */
	public void start() {
		Scene scene = window.getScene();
		int sel[] = window.getSelectedIndices();
		if (sel.length == 0)
			return;
		ObjectInfo moving = scene.getObject(sel[0]);
		List<Vec3> from = worldVertices(moving);
		if (from.isEmpty())
			return;
		BoundingBox box = moving.getTranslatedBounds();
		Vec3 bestFrom = null, bestTo = null;
		double best = Double.MAX_VALUE;
		for (ObjectInfo info : new ArrayList<>(scene.getObjects())) {
			if (info == moving || !info.isVisible() || info.isHiddenByParent() || info.getParents().contains(moving)
					|| moving.getParents().contains(info) || boxDistance(box, info.getTranslatedBounds()) > best)
				continue;
			for (Vec3 q : worldVertices(info))
				for (Vec3 p : from) {
					double d = p.distance(q);
					if (d < best) {
						best = d;
						bestFrom = p;
						bestTo = q;
					}
				}
		}
		if (bestFrom == null)
			return;
		UndoRecord undo = new UndoRecord(window, false);
		Vec3 shift = bestTo.minus(bestFrom);
		for (ObjectInfo info : withChildren(moving)) {
			undo.addCommand(UndoRecord.COPY_COORDS, new Object[] {info.getCoords(), info.getCoords().duplicate()});
			info.getCoords().setOrigin(info.getCoords().getOrigin().plus(shift));
			info.clearCachedMeshes();
		}
		window.setUndoRecord(undo);
		window.updateImage();
	}

	private static List<ObjectInfo> withChildren(ObjectInfo info) {
		List<ObjectInfo> list = new ArrayList<>();
		list.add(info);
		list.addAll(info.getDescendantChildren(info));
		return list;
	}

	/** The object's vertices (of its triangle mesh when it is not a mesh) in world coordinates. */
	static List<Vec3> worldVertices(ObjectInfo info) {
		Object3D obj = info.getObject();
		Vec3 v[] = null;
		if (obj instanceof Mesh)
			v = ((Mesh) obj).getVertexPositions();
		else if (obj.canConvertToTriangleMesh() != Object3D.CANT_CONVERT) {
			TriangleMesh mesh = obj.convertToTriangleMesh(0.05);
			if (mesh != null)
				v = mesh.getVertexPositions();
		}
		List<Vec3> list = new ArrayList<>();
		if (v == null)
			return list;
		Mat4 m = info.getCoords().fromLocal();
		for (Vec3 p : v)
			list.add(m.times(p));
		return list;
	}

	/** The gap between two boxes (0 when they touch or overlap). */
	private static double boxDistance(BoundingBox a, BoundingBox b) {
		double dx = Math.max(0.0, Math.max(a.minx - b.maxx, b.minx - a.maxx));
		double dy = Math.max(0.0, Math.max(a.miny - b.maxy, b.miny - a.maxy));
		double dz = Math.max(0.0, Math.max(a.minz - b.maxz, b.minz - a.maxz));
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}
