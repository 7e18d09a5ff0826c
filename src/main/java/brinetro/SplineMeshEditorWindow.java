package brinetro;

import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.ui.EditingWindow;

/**
 * Editor of a spline mesh (a grid of control vertices, index u + v*usize). The footer bar's commands
 * work on the selected vertices: trim removes the fully selected rows and columns, extend adds a row
 * or column beyond a fully selected open edge of the grid, and equalize spaces runs of selected
 * vertices evenly along their rows and columns.
 */
public class SplineMeshEditorWindow extends MeshEditorWindow {
	/** The edited copy of the object (the same as getObject()). */
	ObjectInfo info;

	public SplineMeshEditorWindow(EditingWindow parent, String title, ObjectInfo info, Runnable onClose) {
		super(parent, title, info);
		this.info = objInfo;
		this.onClose = onClose;
		initialize();
		layoutWindow(new SplineMeshEditorFooterBar(this));
		for (ViewerCanvas v : theView)
			v.frameBox(objInfo.getTranslatedBounds());
	}

	private SplineMesh mesh() {
		return (SplineMesh) objInfo.getObject();
	}

	private boolean sel(int i, int j) {
		return selected[i + j * mesh().getUSize()];
	}

	private boolean columnSelected(int i) {
		for (int j = 0; j < mesh().getVSize(); j++)
			if (!sel(i, j))
				return false;
		return true;
	}

	private boolean rowSelected(int j) {
		for (int i = 0; i < mesh().getUSize(); i++)
			if (!sel(i, j))
				return false;
		return true;
	}

	/** Rebuilds the mesh from the kept columns (u) and rows (v) and the given selection flags (indexed [u][v]). */
	private void rebuild(Vec3 grid[][], float us[], float vs[], boolean sel[][]) {
		SplineMesh m = mesh();
		m.rebuild(grid, us, vs, m.getSmoothingMethod(), m.isUClosed(), m.isVClosed());
		selected = new boolean[grid.length * grid[0].length];
		for (int i = 0; i < grid.length; i++)
			for (int j = 0; j < grid[0].length; j++)
				selected[i + j * grid.length] = sel[i][j];
		setMesh(m);
	}

	/** Removes the columns and rows whose vertices are all selected, as long as two of each remain. */
	public void trimMesh() {
		SplineMesh m = mesh();
		int nu = m.getUSize(), nv = m.getVSize();
		java.util.ArrayList<Integer> cols = new java.util.ArrayList<>(), rows = new java.util.ArrayList<>();
		for (int i = 0; i < nu; i++)
			if (!columnSelected(i))
				cols.add(i);
		for (int j = 0; j < nv; j++)
			if (!rowSelected(j))
				rows.add(j);
		if ((cols.size() == nu && rows.size() == nv) || cols.size() < 2 || rows.size() < 2)
			return;
		recordUndo();
		Vec3 v[] = m.getVertexPositions(), grid[][] = new Vec3[cols.size()][rows.size()];
		float us[] = new float[cols.size()], vs[] = new float[rows.size()];
		for (int a = 0; a < cols.size(); a++) {
			us[a] = m.getUSmoothness()[cols.get(a)];
			for (int b = 0; b < rows.size(); b++)
				grid[a][b] = v[cols.get(a) + rows.get(b) * nu];
		}
		for (int b = 0; b < rows.size(); b++)
			vs[b] = m.getVSmoothness()[rows.get(b)];
		rebuild(grid, us, vs, new boolean[cols.size()][rows.size()]);
	}

	/**
	 * Adds a column or row beyond the first open edge of the grid whose vertices are all selected,
	 * continuing the last spacing; the new edge becomes the selection.
	 */
	public void selectionExtend() {
		SplineMesh m = mesh();
		int nu = m.getUSize(), nv = m.getVSize();
		Vec3 v[] = m.getVertexPositions();
		for (int side = 0; side < 4; side++) {
			boolean alongU = side < 2, atEnd = side % 2 == 1;
			if ((alongU ? m.isUClosed() || nu < 2 : m.isVClosed() || nv < 2))
				continue;
			int edge = atEnd ? (alongU ? nu : nv) - 1 : 0, inner = atEnd ? edge - 1 : 1;
			if (!(alongU ? columnSelected(edge) : rowSelected(edge)))
				continue;
			recordUndo();
			int gu = nu + (alongU ? 1 : 0), gv = nv + (alongU ? 0 : 1), shift = atEnd ? 0 : 1;
			Vec3 grid[][] = new Vec3[gu][gv];
			boolean sel[][] = new boolean[gu][gv];
			for (int i = 0; i < nu; i++)
				for (int j = 0; j < nv; j++)
					grid[i + (alongU ? shift : 0)][j + (alongU ? 0 : shift)] = v[i + j * nu];
			int newIndex = atEnd ? (alongU ? nu : nv) : 0;
			for (int k = 0; k < (alongU ? nv : nu); k++) {
				Vec3 e = alongU ? v[edge + k * nu] : v[k + edge * nu], in = alongU ? v[inner + k * nu] : v[k + inner * nu];
				Vec3 p = e.plus(e.minus(in));
				if (alongU) {
					grid[newIndex][k] = p;
					sel[newIndex][k] = true;
				}
				else {
					grid[k][newIndex] = p;
					sel[k][newIndex] = true;
				}
			}
			float us[] = extend(m.getUSmoothness(), alongU, atEnd), vs[] = extend(m.getVSmoothness(), !alongU, atEnd);
			rebuild(grid, us, vs, sel);
			return;
		}
	}

	private static float[] extend(float s[], boolean grow, boolean atEnd) {
		if (!grow)
			return s.clone();
		float n[] = new float[s.length + 1];
		System.arraycopy(s, 0, n, atEnd ? 0 : 1, s.length);
		n[atEnd ? s.length : 0] = s[atEnd ? s.length - 1 : 0];
		return n;
	}

	/** Spaces each run of three or more selected vertices evenly along its row, then along its column (run ends stay). */
	public void equalizeSelectionCommand() {
		SplineMesh m = mesh();
		int nu = m.getUSize(), nv = m.getVSize();
		Vec3 v[] = m.getVertexPositions();
		boolean changed = false;
		for (int pass = 0; pass < 2; pass++) {
			int lines = pass == 0 ? nv : nu, len = pass == 0 ? nu : nv;
			for (int l = 0; l < lines; l++) {
				int start = -1;
				for (int k = 0; k <= len; k++) {
					boolean on = k < len && (pass == 0 ? sel(k, l) : sel(l, k));
					if (on && start < 0)
						start = k;
					if (!on && start >= 0) {
						if (k - start >= 3) {
							Vec3 path[] = new Vec3[k - start];
							for (int t = 0; t < path.length; t++)
								path[t] = v[pass == 0 ? start + t + l * nu : l + (start + t) * nu];
							Vec3 spaced[] = respace(path);
							for (int t = 0; t < path.length; t++)
								v[pass == 0 ? start + t + l * nu : l + (start + t) * nu] = spaced[t];
							changed = true;
						}
						start = -1;
					}
				}
			}
		}
		if (!changed)
			return;
		recordUndo();
		m.setVertexPositions(v);
		setMesh(m);
	}
}
