package brinetro;

import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Attachment;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.ui.ComponentsDialog;
import brinetro.ui.EditingWindow;
import brinetro.ui.ValueField;

import buoy.widget.RowContainer;
import buoy.widget.Widget;

import java.util.ArrayList;

/**
 * Editor of a curve or tube centre line. Besides moving vertices in the views, the footer bar's
 * point tools act on the selected end vertex (the start when both ends are selected): make the end
 * segment vertical (y), horizontal (x) or along the depth (z) keeping its length, extend the curve by
 * one segment, give the end segment a length, snap the end onto another curve or onto a tube's outer
 * surface; and on two selected vertices, set their distance. Positions are compared in world
 * coordinates.
 */
public class CurveEditorWindow extends MeshEditorWindow {
	private final CurveEditorFooterBar footer;
	private final ArrayList<Attachment> attachments = new ArrayList<>();

	public CurveEditorWindow(EditingWindow parent, String title, ObjectInfo info, Runnable onClose) {
		super(parent, title, info);
		this.onClose = onClose;
		initialize();
		footer = new CurveEditorFooterBar(this);
		layoutWindow(footer);
		footer.reloadControls();
		for (ViewerCanvas v : theView)
			v.frameBox(objInfo.getTranslatedBounds());
	}

	@Override
	protected ViewerCanvas createViewerCanvas(int index, RowContainer controls) {
		return new CurveViewer(index, this, controls);
	}

	@Override
	protected void selectionChanged() {
		super.selectionChanged();
		if (footer != null)
			footer.reloadControls();
	}

	private Curve curve() {
		return (Curve) objInfo.getObject();
	}

	/** The selected end vertex (the start if both are selected), or -1. */
	private int selectedEnd() {
		if (selected.length < 2)
			return -1;
		return selected[0] ? 0 : selected[selected.length - 1] ? selected.length - 1 : -1;
	}

	private int neighbour(int end) {
		return end == 0 ? 1 : end - 1;
	}

	/** Moves vertex index to the world position p, recording the old shape for undo. */
	private void setWorldPoint(int index, Vec3 p) {
		recordUndo();
		Vec3 v[] = curve().getVertexPositions();
		v[index] = toLocal().times(p);
		curve().setVertexPositions(v);
		objInfo.clearCachedMeshes();
		selectionChanged();
	}

	public void verticalPoint() {
		alignEnd(new Vec3(0.0, 1.0, 0.0));
	}

	public void horizontalPoint() {
		alignEnd(new Vec3(1.0, 0.0, 0.0));
	}

	public void depthPoint() {
		alignEnd(new Vec3(0.0, 0.0, 1.0));
	}

	/** Turns the end segment onto the world axis (on the side it already points to), keeping its length. */
	private void alignEnd(Vec3 axis) {
		int end = selectedEnd();
		if (end < 0)
			return;
		Vec3 w[] = worldPositions(), base = w[neighbour(end)], d = w[end].minus(base);
		double len = d.length();
		if (len == 0.0)
			return;
		setWorldPoint(end, base.plus(axis.times(d.dot(axis) < 0.0 ? -len : len)));
	}

	/** Adds a vertex beyond the selected end, continuing the end segment with the same length; it becomes the selected end. */
	public void extendCurve() {
		int end = selectedEnd();
		if (end < 0)
			return;
		recordUndo();
		Vec3 v[] = curve().getVertexPositions(), nv[] = new Vec3[v.length + 1];
		Vec3 p = v[end].plus(v[end].minus(v[neighbour(end)]));
		float s[] = curve().getSmoothness(), ns[] = new float[v.length + 1];
		int offset = (end == 0 ? 1 : 0);
		for (int i = 0; i < v.length; i++) {
			nv[i + offset] = v[i];
			ns[i + offset] = s[i];
		}
		nv[end == 0 ? 0 : v.length] = p;
		ns[end == 0 ? 0 : v.length] = s[end];
		curve().setVertexPositions(nv);
		System.arraycopy(ns, 0, curve().getSmoothness(), 0, ns.length);
		objInfo.clearCachedMeshes();
		selected = new boolean[nv.length];
		selected[end == 0 ? 0 : v.length] = true;
		selectionChanged();
	}

	/** Gives the segment at the selected end the given length by moving the end along it. */
	public void setLength(double length) {
		int end = selectedEnd();
		if (end < 0 || length <= 0.0)
			return;
		Vec3 w[] = worldPositions(), base = w[neighbour(end)], d = w[end].minus(base);
		if (d.length() == 0.0)
			return;
		setWorldPoint(end, base.plus(d.getNormal().times(length)));
	}

	/** Asks for the distance between the two selected vertices and sets it. */
	public void setPointDistance() {
		int sel[] = selectedIndices();
		if (sel.length != 2)
			return;
		Vec3 w[] = worldPositions();
		ValueField field = new ValueField(w[sel[0]].distance(w[sel[1]]), ValueField.POSITIVE, 10);
		ComponentsDialog dlg = new ComponentsDialog(this, "Distance between the selected points", new Widget[] {field}, new String[] {"Distance"});
		if (dlg.clickedOk())
			setPointDistance(field.getValue());
	}

	/**
	 * Moves one of the two selected vertices along the line joining them so they are the given
	 * distance apart: the later one, unless only the earlier one is an end of the curve.
	 */
	public void setPointDistance(double distance) {
		int sel[] = selectedIndices();
		if (sel.length != 2 || distance <= 0.0)
			return;
		int fixed = sel[0], moving = sel[1];
		if (sel[0] == 0 && sel[1] != selected.length - 1) {
			fixed = sel[1];
			moving = sel[0];
		}
		Vec3 w[] = worldPositions(), d = w[moving].minus(w[fixed]);
		if (d.length() == 0.0)
			return;
		setWorldPoint(moving, w[fixed].plus(d.getNormal().times(distance)));
	}

	/**
	 * Moves the selected end onto the outer surface of the nearest tube: where the line of the end
	 * segment meets the tube's outer cylinder, or, if it does not, straight out from the tube's centre
	 * line to its outer radius.
	 */
	public void snapToOD() {
		int end = selectedEnd();
		if (end < 0)
			return;
		Vec3 w[] = worldPositions(), p = w[end], base = w[neighbour(end)];
		LayoutModeling layout = new LayoutModeling();
		Vec3 best = null;
		double bestDist = Double.MAX_VALUE;
		for (ObjectInfo info : getScene().getObjects()) {
			if (info.getId() == objInfo.getId() || !(info.getObject() instanceof ArcObject) || !info.isVisible())
				continue;
			ArcObject tube = (ArcObject) info.getObject();
			double r = tube.getTubeDiameter() / 2.0;
			Mat4 m = layout.getCoords(info).fromLocal();
			Vec3 c[] = tube.getVertexPositions();
			for (Vec3 q : c)
				m.transform(q);
			for (int i = 1; i < c.length; i++) {
				Vec3 hit = lineCylinder(base, p, c[i - 1], c[i], r);
				if (hit == null) {
					Vec3 axisPoint = Intersect2.closestPointToLineSegment(c[i - 1], c[i], p), out = p.minus(axisPoint);
					if (out.length() == 0.0)
						continue;
					hit = axisPoint.plus(out.getNormal().times(r));
				}
				if (hit.distance(p) < bestDist) {
					bestDist = hit.distance(p);
					best = hit;
				}
			}
		}
		if (best != null)
			setWorldPoint(end, best);
	}

	/**
	 * Where the line from a through b meets the cylinder of radius r around the segment c0-c1 (within
	 * the segment's length), the crossing nearest b; null if there is none.
	 */
	private static Vec3 lineCylinder(Vec3 a, Vec3 b, Vec3 c0, Vec3 c1, double r) {
		Vec3 axis = c1.minus(c0);
		double axisLen = axis.length();
		if (axisLen == 0.0)
			return null;
		axis = axis.times(1.0 / axisLen);
		Vec3 d = b.minus(a), o = a.minus(c0);
		Vec3 dp = d.minus(axis.times(d.dot(axis))), op = o.minus(axis.times(o.dot(axis)));
		double qa = dp.dot(dp), qb = 2.0 * dp.dot(op), qc = op.dot(op) - r * r, disc = qb * qb - 4.0 * qa * qc;
		if (qa < 1e-12 || disc < 0.0)
			return null;
		Vec3 best = null;
		for (double t : new double[] {(-qb - Math.sqrt(disc)) / (2.0 * qa), (-qb + Math.sqrt(disc)) / (2.0 * qa)}) {
			Vec3 q = a.plus(d.times(t));
			double along = q.minus(c0).dot(axis);
			if (along >= 0.0 && along <= axisLen && (best == null || q.distance(b) < best.distance(b)))
				best = q;
		}
		return best;
	}

	/** Keeps an attachment made while editing; it leaves its editing state when the editor closes. */
	public void addEditorAttachment(Attachment attachment) {
		if (attachment != null && !attachments.contains(attachment))
			attachments.add(attachment);
	}

	private void releaseAttachments() {
		for (Attachment a : attachments)
			a.setEditingMode(false);
		attachments.clear();
	}

	@Override
	protected void doOk() {
		super.doOk();
		releaseAttachments();
	}

	@Override
	protected void doCancel() {
		super.doCancel();
		releaseAttachments();
	}
}
