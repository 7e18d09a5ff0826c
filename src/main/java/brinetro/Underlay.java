/*
 * Drapes one selected open spline mesh under the visible scene geometry, keeping each control
 * vertex a chosen distance below the highest surface at its x/z position.
 * underlaySelectedSplineMesh asks for the distance and starts a worker thread. That thread builds
 * a grid index of world-space triangles from the other objects and projects the vertices of a
 * duplicate mesh. It then fills heights where no surface lies below, and lowers vertices wherever
 * points sampled across a quad still rise above the allowed height. If that does not settle, the
 * grid is subdivided once before the duplicate is copied back with an undo record.
 * isUnderlayEligible and isHorizontalSquareShape limit the command to meshes whose top-view
 * outline is close to a right-angled rectangle.
 */
package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.MeshVertex;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.object.TriangleMesh;
import brinetro.ui.ProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Underlay
{
	/**
	 * Tolerance passed both to getDistortedObject and to convertToTriangleMesh when scene objects
	 * are turned into triangles.
	 */
	private static final double TRIANGLE_TOLERANCE = 0.05;
	private static final double SUBDIVISION_TOLERANCE = 0.25;
	/**
	 * Extra length added below the lowest and above the highest covering triangle, so the vertical
	 * probe segment fully crosses every candidate face.
	 */
	private static final double SAMPLE_MARGIN = 1.0;
	/**
	 * Starting value for lastSurfaceOffset, shown in the prompt until the user accepts another
	 * distance.
	 */
	private static final double DEFAULT_SURFACE_OFFSET = 0.25;
	/**
	 * Overshoots at or below this height difference are ignored, so points lying exactly at the
	 * allowed height do not trigger another pass.
	 */
	private static final double OVERSHOOT_EPSILON = 0.0001;

	/**
	 * With the value 1, the main loop projects at most twice and subdivides at most once between
	 * the two projections.
	 */
	private static final int MAX_SUBDIVISION_PASSES = 1;
	private static final int MAX_RELAXATION_PASSES = 8;
	/**
	 * Blending runs max(width, height) times this many sweeps, e.g. 4 for a 5x3 grid gives 20
	 * sweeps.
	 */
	private static final int BLEND_ITERATION_MULTIPLIER = 4;
	/**
	 * Drops are scaled past the measured overshoot so one relaxation pass tends to clear a sample
	 * rather than just reach it.
	 */
	private static final double OVERSHOOT_PUSH_SCALE = 1.15;

	/**
	 * The triangle index divides the scene's x/z bounds into this many columns along each axis,
	 * 24x24 cells in all.
	 */
	private static final int GRID_DIVISIONS = 24;
	/**
	 * Fractions along an edge or across a quad used to detect overshoot in every quad.
	 */
	private static final double COARSE_QUAD_SAMPLE_UV[] = {0.25, 0.50, 0.75};
	/**
	 * Finer fractions sampled only in quads the coarse samples found overshooting, adding more
	 * drop requests there.
	 */
	private static final double DENSE_QUAD_SAMPLE_UV[] = {0.125, 0.25, 0.375, 0.5, 0.625, 0.75, 0.875};

	/**
	 * Static, so the last accepted distance is offered again by later prompts from any Underlay
	 * instance in the same run.
	 */
	private static double lastSurfaceOffset = DEFAULT_SURFACE_OFFSET;

	private final ADSWindow window;

	public Underlay(ADSWindow window)
	{
		this.window = window;
	}

	/**
	 * Gates the command: exactly one selected object, which must be an open SplineMesh whose
	 * outline passes isHorizontalSquareShape.
	 */
	public static boolean isUnderlayEligible(ADSWindow window)
	{
		Scene scene;
		int selection[];
		ObjectInfo selectedInfo;
		SplineMesh splineMesh;
		Underlay underlay;

		scene = window.getScene();
		selection = window.getSelectedIndices();
		if (selection.length != 1)
			return false;
		selectedInfo = (ObjectInfo) scene.getObject(selection[0]);
		if (!(selectedInfo.getObject() instanceof SplineMesh))
			return false;
		splineMesh = (SplineMesh) selectedInfo.getObject();
		if (splineMesh.isClosed())
			return false;
		underlay = new Underlay(window);
		if (!underlay.isHorizontalSquareShape())
			return false;
		return true;
	}

	/**
	 * The corner indices assume row-major control vertices, u within a row and v across rows. For
	 * width 4 and height 3 (12 vertices) the corners read are 0, 3, 11 and 8. The corners are
	 * flattened to y = 0, and opposite sides must match within a fortieth of the shorter of the
	 * first two sides. For sides of 10 and 8 that allows a mismatch of 0.2. The angle
	 * Vec3.getAngle reports for the first three corners must lie between 87 and 93.
	 */
	public boolean isHorizontalSquareShape()
	{
		Scene scene;
		int selection[];
		ObjectInfo selectedInfo;
		SplineMesh splineMesh;
		Vec3 verts[];
		Mat4 localToWorld;
		Vec3 flatStart;
		Vec3 flatRight;
		Vec3 flatEnd;
		Vec3 flatLeft;
		int width;
		int height;
		double lenA;
		double lenB;
		double lenC;
		double lenD;
		double oppositeA;
		double oppositeB;
		double acceptableRange;
		double angleA;

		scene = window.getScene();
		selection = window.getSelectedIndices();
		if (selection.length != 1)
			return false;
		selectedInfo = (ObjectInfo) scene.getObject(selection[0]);
		if (!(selectedInfo.getObject() instanceof SplineMesh))
			return false;
		splineMesh = (SplineMesh) selectedInfo.getObject();
		if (splineMesh.isClosed())
			return false;
		verts = splineMesh.getVertexPositions();
		// Fewer than four vertices cannot supply four distinct corners.
		if ((verts == null) || (verts.length < 4))
			return false;
		width = splineMesh.getUSize();
		height = splineMesh.getVSize();
		if ((width < 2) || (height < 2))
			return false;
		localToWorld = selectedInfo.getCoords().duplicate().fromLocal();
		flatStart = flattenToTopView(transformPoint(verts[0], localToWorld));
		flatRight = flattenToTopView(transformPoint(verts[width - 1], localToWorld));
		flatEnd = flattenToTopView(transformPoint(verts[verts.length - 1], localToWorld));
		flatLeft = flattenToTopView(transformPoint(verts[(height - 1) * width], localToWorld));
		lenA = horizontalDistance(flatStart, flatRight);
		lenB = horizontalDistance(flatRight, flatEnd);
		lenC = horizontalDistance(flatEnd, flatLeft);
		lenD = horizontalDistance(flatLeft, flatStart);
		// A zero-length side means two corners share an x/z position, which rules out a rectangle.
		if ((lenA == 0.0) || (lenB == 0.0) || (lenC == 0.0) || (lenD == 0.0))
			return false;
		oppositeA = Math.abs(lenA - lenC);
		oppositeB = Math.abs(lenB - lenD);
		acceptableRange = Math.min(lenA, lenB) / 40.0;
		if ((oppositeA > acceptableRange) || (oppositeB > acceptableRange))
			return false;
		angleA = Vec3.getAngle(flatStart, flatRight, flatEnd);
		if ((angleA < 87.0) || (angleA > 93.0))
			return false;
		return true;
	}

	/**
	 * Drops the height so only the top-view footprint is compared.
	 */
	private Vec3 flattenToTopView(Vec3 vert)
	{
		return new Vec3(vert.x, 0.0, vert.z);
	}

	private double horizontalDistance(Vec3 a, Vec3 b)
	{
		double dx;
		double dz;

		dx = a.x - b.x;
		dz = a.z - b.z;
		return Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * Runs on the caller's thread only long enough to prompt and open the progress dialog. The
	 * mesh work runs on a new thread, and the finally block closes the dialog even when the work
	 * returns early or throws.
	 */
	public void underlaySelectedSplineMesh()
	{
		Double surfaceOffset;
		ProgressDialog progressDialog;
		final ProgressDialog progressDialogFinal;
		final double surfaceOffsetFinal;

		surfaceOffset = promptSurfaceOffset();
		if (surfaceOffset == null)
			return;
		progressDialog = new ProgressDialog("Underlay");
		progressDialog.setProgress(1);
		progressDialog.start();
		progressDialogFinal = progressDialog;
		surfaceOffsetFinal = surfaceOffset.doubleValue();
		new Thread()
		{
			public void run()
			{
				try
				{
					runUnderlaySelectedSplineMesh(progressDialogFinal, surfaceOffsetFinal);
				}
				finally
				{
					progressDialogFinal.close();
				}
			}
		}.start();
	}

	/**
	 * Returns null when the user cancels or enters text that is not a number or is negative. A
	 * negative value is routed into the same catch by throwing NumberFormatException, so both
	 * cases give the same error. Only an accepted value updates lastSurfaceOffset.
	 */
	private Double promptSurfaceOffset()
	{
		JPanel panel;
		JPanel textPanel;
		JPanel inputPanel;
		JTextField field;
		int result;
		double value;

		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		textPanel = new JPanel();
		textPanel.add(new JLabel("Enter the distance to place the underlay below the scene objects."));
		panel.add(textPanel);
		inputPanel = new JPanel();
		inputPanel.add(new JLabel("Distance"));
		field = new JTextField(Double.toString(lastSurfaceOffset), 10);
		inputPanel.add(field);
		panel.add(inputPanel);
		result = JOptionPane.showConfirmDialog(null, panel, "Underlay", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result != JOptionPane.OK_OPTION)
			return null;
		try
		{
			value = Double.parseDouble(field.getText().trim());
			if (value < 0.0)
				throw new NumberFormatException();
			lastSurfaceOffset = value;
			return Double.valueOf(value);
		}
		catch (NumberFormatException ex)
		{
			Sound.playSound("deny.wav");
			JOptionPane.showMessageDialog(null, "Enter a non-negative numeric underlay distance.", "Error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	/**
	 * The selection is checked again here because it may have changed since the prompt. All edits
	 * go to workingMesh, a duplicate, so every early return leaves the scene object untouched. The
	 * undo record is built before any change and pairs the live mesh with a copy of its prior
	 * state.
	 */
	private void runUnderlaySelectedSplineMesh(ProgressDialog progressDialog, double surfaceOffset)
	{
		Scene scene;
		int selection[];
		ObjectInfo selectedInfo;
		SplineMesh splineMesh;
		TriangleSpatialIndex spatialIndex;
		UndoRecord undo;
		SplineMesh workingMesh;
		boolean correctedOvershoot;

		scene = window.getScene();
		selection = window.getSelectedIndices();
		progressDialog.setProgress(10);
		if (selection.length != 1)
		{
			Sound.playSound("deny.wav");
			JOptionPane.showMessageDialog(null, "Select one SplineMesh to underlay.", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		selectedInfo = (ObjectInfo) scene.getObject(selection[0]);
		if (!(selectedInfo.getObject() instanceof SplineMesh))
		{
			Sound.playSound("deny.wav");
			JOptionPane.showMessageDialog(null, "The selected object must be a SplineMesh.", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		splineMesh = (SplineMesh) selectedInfo.getObject();
		if ((splineMesh.getVertexPositions() == null) || (splineMesh.getVertexPositions().length == 0))
			return;
		// The mesh being underlaid is excluded so it cannot count as a surface under itself.
		spatialIndex = collectWorldTriangles(scene, selectedInfo);
		progressDialog.setProgress(25);
		if (spatialIndex.triangles.isEmpty())
		{
			Sound.playSound("deny.wav");
			JOptionPane.showMessageDialog(null, "No surface meshes were found in the scene to build the underlay from.", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		undo = new UndoRecord(window, false, 0, new Object[] {splineMesh, splineMesh.duplicate()});
		workingMesh = (SplineMesh) splineMesh.duplicate();
		// Each pass projects from scratch and then runs up to eight relaxation passes.
		// relaxFaceOvershoot returns false when it finds no overshoot, which ends the whole loop.
		// If all eight passes still find overshoot, the first pass subdivides the spans involved
		// and the second pass projects the refined grid again.
		for (int pass = 0; pass <= MAX_SUBDIVISION_PASSES; pass++)
		{
			projectMeshVerticesBelowScene(workingMesh, selectedInfo, spatialIndex, surfaceOffset);
			progressDialog.setProgress(40 + pass * 20);
			correctedOvershoot = false;
			for (int relaxPass = 0; relaxPass < MAX_RELAXATION_PASSES; relaxPass++)
			{
				if (!relaxFaceOvershoot(workingMesh, selectedInfo, spatialIndex, surfaceOffset))
				{
					correctedOvershoot = true;
					break;
				}
			}
			if (correctedOvershoot)
				break;
			// Refinement only happens before the last pass, so the final mesh is never left
			// subdivided without being projected again.
			if (pass < MAX_SUBDIVISION_PASSES)
			{
				OvershootRefinement refinement = detectOvershootRefinement(workingMesh, selectedInfo, spatialIndex, surfaceOffset);
				if (!refinement.hasRefinement())
					break;
				workingMesh = refineMeshAtOvershoot(workingMesh, refinement);
			}
		}
		progressDialog.setProgress(90);
		// Copying into the original object keeps its identity, so the scene and the undo record
		// still point at the same mesh.
		splineMesh.copyObject(workingMesh);
		selectedInfo.clearCachedMeshes();
		scene.objectModified(splineMesh);
		window.setUndoRecord(undo);
		window.updateImage();
		progressDialog.setProgress(100);
	}

	/**
	 * Each vertex keeps its world x and z and only gets a new world y, the highest surface height
	 * minus the offset. Vertices with nothing below keep their current height until blended.
	 * Results go back through the inverse transform, so objects that are rotated or scaled are
	 * handled in world space.
	 */
	private void projectMeshVerticesBelowScene(SplineMesh mesh, ObjectInfo selectedInfo, TriangleSpatialIndex spatialIndex, double surfaceOffset)
	{
		Vec3 localVerts[];
		int width;
		int height;
		Mat4 localToWorld;
		Mat4 worldToLocal;
		Vec3 worldVerts[];
		boolean supported[];
		Vec3 updatedVerts[];
		Vec3 worldPoint;
		Vec3 localPoint;
		Double highestSurfaceY;

		localVerts = mesh.getVertexPositions();
		width = mesh.getUSize();
		height = mesh.getVSize();
		localToWorld = selectedInfo.getCoords().duplicate().fromLocal();
		worldToLocal = selectedInfo.getCoords().duplicate().toLocal();
		worldVerts = new Vec3[localVerts.length];
		supported = new boolean[localVerts.length];
		updatedVerts = new Vec3[localVerts.length];
		for (int i = 0; i < localVerts.length; i++)
		{
			worldPoint = new Vec3(localVerts[i]);
			localToWorld.transform(worldPoint);
			highestSurfaceY = getHighestSurfaceY(worldPoint, spatialIndex);
			if (highestSurfaceY != null)
			{
				worldPoint.y = highestSurfaceY.doubleValue() - surfaceOffset;
				supported[i] = true;
			}
			worldVerts[i] = worldPoint;
		}
		blendUnsupportedVertexHeights(worldVerts, supported, width, height);
		for (int i = 0; i < worldVerts.length; i++)
		{
			worldPoint = worldVerts[i];
			localPoint = new Vec3(worldPoint);
			worldToLocal.transform(localPoint);
			updatedVerts[i] = localPoint;
		}
		mesh.setVertexPositions(updatedVerts);
	}

	// Vertices with no surface below them get their height by repeatedly averaging their grid neighbours.
	private void blendUnsupportedVertexHeights(Vec3 worldVerts[], boolean supported[], int width, int height)
	{
		boolean hasSupported;
		boolean hasUnsupported;

		hasSupported = false;
		hasUnsupported = false;
		for (int i = 0; i < supported.length; i++)
		{
			hasSupported |= supported[i];
			hasUnsupported |= !supported[i];
		}
		if (!hasSupported || !hasUnsupported)
			return;
		double currentY[] = new double[worldVerts.length];
		double nextY[] = new double[worldVerts.length];
		for (int i = 0; i < worldVerts.length; i++)
		{
			currentY[i] = worldVerts[i].y;
			nextY[i] = worldVerts[i].y;
		}
		// More sweeps for larger grids let supported heights spread across the whole mesh, e.g. a
		// 10x6 grid gets 40 sweeps.
		int iterations = Math.max(width, height) * BLEND_ITERATION_MULTIPLIER;
		for (int iteration = 0; iteration < iterations; iteration++)
		{
			for (int vy = 0; vy < height; vy++)
			{
				for (int ux = 0; ux < width; ux++)
				{
					int index = vy * width + ux;
					if (supported[index])
					{
						nextY[index] = currentY[index];
						continue;
					}
					double sum = 0.0;
					int count = 0;
					if (ux > 0)
					{
						sum += currentY[index - 1];
						count++;
					}
					if (ux < width - 1)
					{
						sum += currentY[index + 1];
						count++;
					}
					if (vy > 0)
					{
						sum += currentY[index - width];
						count++;
					}
					if (vy < height - 1)
					{
						sum += currentY[index + width];
						count++;
					}
					if (count > 0)
						nextY[index] = sum / count;
					else
						nextY[index] = currentY[index];
				}
			}
			for (int i = 0; i < currentY.length; i++)
				currentY[i] = nextY[i];
		}
		// Only unsupported vertices take blended values, so the projected heights stay exact.
		for (int i = 0; i < worldVerts.length; i++)
		{
			if (!supported[i])
				worldVerts[i].y = currentY[i];
		}
	}

	/**
	 * Returns true only when some sample overshoots, after lowering the mesh. Every overshooting
	 * sample asks for a drop on the corners it came from. Each vertex keeps only the largest drop
	 * requested, and the drops are applied together at the end. Because of this, the order in
	 * which quads are visited does not change the result, and vertices only ever move down. Quads
	 * are visited as a, b, c, d = (u, v), (u+1, v), (u+1, v+1), (u, v+1), matching the bilinear
	 * weights used below.
	 */
	private boolean relaxFaceOvershoot(SplineMesh mesh, ObjectInfo selectedInfo, TriangleSpatialIndex spatialIndex, double surfaceOffset)
	{
		Vec3 localVerts[];
		int width;
		int height;
		Mat4 localToWorld;
		Mat4 worldToLocal;
		Vec3 worldVerts[];
		double maxDrops[];
		boolean foundOvershoot;
		Vec3 updatedVerts[];
		Vec3 adjustedWorld;
		Vec3 adjustedLocal;
		int indexA;
		int indexB;
		int indexC;
		int indexD;
		Vec3 a;
		Vec3 b;
		Vec3 c;
		Vec3 d;
		boolean quadOvershoot;
		double t;
		double u;
		double v;

		localVerts = mesh.getVertexPositions();
		width = mesh.getUSize();
		height = mesh.getVSize();
		if ((localVerts == null) || (width < 2) || (height < 2))
			return false;
		localToWorld = selectedInfo.getCoords().duplicate().fromLocal();
		worldToLocal = selectedInfo.getCoords().duplicate().toLocal();
		worldVerts = new Vec3[localVerts.length];
		maxDrops = new double[localVerts.length];
		foundOvershoot = false;
		for (int i = 0; i < localVerts.length; i++)
			worldVerts[i] = transformPoint(localVerts[i], localToWorld);
		for (int vy = 0; vy < height - 1; vy++)
		{
			for (int ux = 0; ux < width - 1; ux++)
			{
				indexA = vy * width + ux;
				indexB = vy * width + ux + 1;
				indexC = (vy + 1) * width + ux + 1;
				indexD = (vy + 1) * width + ux;
				a = worldVerts[indexA];
				b = worldVerts[indexB];
				c = worldVerts[indexC];
				d = worldVerts[indexD];
				quadOvershoot = false;
				// Edge midpoints and the quad centre split the overshoot evenly between their two
				// or four corners.
				quadOvershoot |= applyOvershootDrop(averagePoints(a, b), spatialIndex, surfaceOffset, maxDrops, new int[] {indexA, indexB}, new double[] {0.5, 0.5});
				quadOvershoot |= applyOvershootDrop(averagePoints(b, c), spatialIndex, surfaceOffset, maxDrops, new int[] {indexB, indexC}, new double[] {0.5, 0.5});
				quadOvershoot |= applyOvershootDrop(averagePoints(c, d), spatialIndex, surfaceOffset, maxDrops, new int[] {indexC, indexD}, new double[] {0.5, 0.5});
				quadOvershoot |= applyOvershootDrop(averagePoints(d, a), spatialIndex, surfaceOffset, maxDrops, new int[] {indexD, indexA}, new double[] {0.5, 0.5});
				quadOvershoot |= applyOvershootDrop(averagePoints(a, b, c, d), spatialIndex, surfaceOffset, maxDrops, new int[] {indexA, indexB, indexC, indexD}, new double[] {0.25, 0.25, 0.25, 0.25});
				for (int uIndex = 0; uIndex < COARSE_QUAD_SAMPLE_UV.length; uIndex++)
				{
					t = COARSE_QUAD_SAMPLE_UV[uIndex];
					quadOvershoot |= applyOvershootDrop(interpolateEdge(a, b, t), spatialIndex, surfaceOffset, maxDrops, new int[] {indexA, indexB}, new double[] {1.0 - t, t});
					quadOvershoot |= applyOvershootDrop(interpolateEdge(b, c, t), spatialIndex, surfaceOffset, maxDrops, new int[] {indexB, indexC}, new double[] {1.0 - t, t});
					quadOvershoot |= applyOvershootDrop(interpolateEdge(c, d, t), spatialIndex, surfaceOffset, maxDrops, new int[] {indexC, indexD}, new double[] {1.0 - t, t});
					quadOvershoot |= applyOvershootDrop(interpolateEdge(d, a, t), spatialIndex, surfaceOffset, maxDrops, new int[] {indexD, indexA}, new double[] {1.0 - t, t});
				}
				for (int uIndex = 0; uIndex < COARSE_QUAD_SAMPLE_UV.length; uIndex++)
				{
					for (int vIndex = 0; vIndex < COARSE_QUAD_SAMPLE_UV.length; vIndex++)
					{
						u = COARSE_QUAD_SAMPLE_UV[uIndex];
						v = COARSE_QUAD_SAMPLE_UV[vIndex];
						// The weights are the bilinear factors interpolateQuad uses for that (u,
						// v). At u = v = 0.25 corner a gets 0.5625 and corner c gets 0.0625, so
						// the nearest corner takes most of the drop.
						quadOvershoot |= applyOvershootDrop(interpolateQuad(a, b, c, d, u, v), spatialIndex, surfaceOffset, maxDrops, new int[] {indexA, indexB, indexC, indexD}, new double[] {(1.0 - u) * (1.0 - v), u * (1.0 - v), u * v, (1.0 - u) * v});
					}
				}

				// Quads with no coarse overshoot are skipped. Dense samples are taken only where
				// overshoot was already found, and their results feed maxDrops without changing
				// foundOvershoot.
				if (!quadOvershoot)
					continue;
				foundOvershoot = true;
				for (int uIndex = 0; uIndex < DENSE_QUAD_SAMPLE_UV.length; uIndex++)
				{
					t = DENSE_QUAD_SAMPLE_UV[uIndex];
					applyOvershootDrop(interpolateEdge(a, b, t), spatialIndex, surfaceOffset, maxDrops, new int[] {indexA, indexB}, new double[] {1.0 - t, t});
					applyOvershootDrop(interpolateEdge(b, c, t), spatialIndex, surfaceOffset, maxDrops, new int[] {indexB, indexC}, new double[] {1.0 - t, t});
					applyOvershootDrop(interpolateEdge(c, d, t), spatialIndex, surfaceOffset, maxDrops, new int[] {indexC, indexD}, new double[] {1.0 - t, t});
					applyOvershootDrop(interpolateEdge(d, a, t), spatialIndex, surfaceOffset, maxDrops, new int[] {indexD, indexA}, new double[] {1.0 - t, t});
				}
				for (int uIndex = 0; uIndex < DENSE_QUAD_SAMPLE_UV.length; uIndex++)
				{
					for (int vIndex = 0; vIndex < DENSE_QUAD_SAMPLE_UV.length; vIndex++)
					{
						u = DENSE_QUAD_SAMPLE_UV[uIndex];
						v = DENSE_QUAD_SAMPLE_UV[vIndex];
						applyOvershootDrop(interpolateQuad(a, b, c, d, u, v), spatialIndex, surfaceOffset, maxDrops, new int[] {indexA, indexB, indexC, indexD}, new double[] {(1.0 - u) * (1.0 - v), u * (1.0 - v), u * v, (1.0 - u) * v});
					}
				}
			}
		}
		if (!foundOvershoot)
			return false;
		updatedVerts = new Vec3[worldVerts.length];
		for (int i = 0; i < worldVerts.length; i++)
		{
			adjustedWorld = new Vec3(worldVerts[i]);
			adjustedWorld.y -= maxDrops[i];
			adjustedLocal = new Vec3(adjustedWorld);
			worldToLocal.transform(adjustedLocal);
			updatedVerts[i] = adjustedLocal;
		}
		mesh.setVertexPositions(updatedVerts);
		return true;
	}

	/**
	 * Flags every column span ux and row span vy containing a quad that still overshoots, so a
	 * whole strip is split, not just one quad. In a 3x3 grid, an overshooting quad at (1, 0) sets
	 * splitU[1] and splitV[0], and refinement then gives a 4x4 grid.
	 */
	private OvershootRefinement detectOvershootRefinement(SplineMesh mesh, ObjectInfo selectedInfo, TriangleSpatialIndex spatialIndex, double surfaceOffset)
	{
		Vec3 localVerts[];
		int width;
		int height;
		OvershootRefinement refinement;
		Mat4 localToWorld;
		Vec3 worldVerts[];
		int indexA;
		int indexB;
		int indexC;
		int indexD;

		localVerts = mesh.getVertexPositions();
		width = mesh.getUSize();
		height = mesh.getVSize();
		refinement = new OvershootRefinement(width, height);
		if ((localVerts == null) || (width < 2) || (height < 2))
			return refinement;
		localToWorld = selectedInfo.getCoords().duplicate().fromLocal();
		worldVerts = new Vec3[localVerts.length];
		for (int i = 0; i < localVerts.length; i++)
			worldVerts[i] = transformPoint(localVerts[i], localToWorld);
		for (int vy = 0; vy < height - 1; vy++)
		{
			for (int ux = 0; ux < width - 1; ux++)
			{
				indexA = vy * width + ux;
				indexB = vy * width + ux + 1;
				indexC = (vy + 1) * width + ux + 1;
				indexD = (vy + 1) * width + ux;
				if (quadOvershoots(worldVerts[indexA], worldVerts[indexB], worldVerts[indexC], worldVerts[indexD], spatialIndex, surfaceOffset))
				{
					refinement.splitU[ux] = true;
					refinement.splitV[vy] = true;
				}
			}
		}
		return refinement;
	}

	/**
	 * Uses the same coarse sample pattern as relaxFaceOvershoot but stops at the first sample
	 * above OVERSHOOT_EPSILON and changes nothing.
	 */
	private boolean quadOvershoots(Vec3 a, Vec3 b, Vec3 c, Vec3 d, TriangleSpatialIndex spatialIndex, double surfaceOffset)
	{
		double t;
		double u;
		double v;

		if (getOvershootAmount(averagePoints(a, b), spatialIndex, surfaceOffset) > OVERSHOOT_EPSILON)
			return true;
		if (getOvershootAmount(averagePoints(b, c), spatialIndex, surfaceOffset) > OVERSHOOT_EPSILON)
			return true;
		if (getOvershootAmount(averagePoints(c, d), spatialIndex, surfaceOffset) > OVERSHOOT_EPSILON)
			return true;
		if (getOvershootAmount(averagePoints(d, a), spatialIndex, surfaceOffset) > OVERSHOOT_EPSILON)
			return true;
		if (getOvershootAmount(averagePoints(a, b, c, d), spatialIndex, surfaceOffset) > OVERSHOOT_EPSILON)
			return true;
		for (int uIndex = 0; uIndex < COARSE_QUAD_SAMPLE_UV.length; uIndex++)
		{
			t = COARSE_QUAD_SAMPLE_UV[uIndex];
			if (getOvershootAmount(interpolateEdge(a, b, t), spatialIndex, surfaceOffset) > OVERSHOOT_EPSILON)
				return true;
			if (getOvershootAmount(interpolateEdge(b, c, t), spatialIndex, surfaceOffset) > OVERSHOOT_EPSILON)
				return true;
			if (getOvershootAmount(interpolateEdge(c, d, t), spatialIndex, surfaceOffset) > OVERSHOOT_EPSILON)
				return true;
			if (getOvershootAmount(interpolateEdge(d, a, t), spatialIndex, surfaceOffset) > OVERSHOOT_EPSILON)
				return true;
		}
		for (int uIndex = 0; uIndex < COARSE_QUAD_SAMPLE_UV.length; uIndex++)
		{
			for (int vIndex = 0; vIndex < COARSE_QUAD_SAMPLE_UV.length; vIndex++)
			{
				u = COARSE_QUAD_SAMPLE_UV[uIndex];
				v = COARSE_QUAD_SAMPLE_UV[vIndex];
				if (getOvershootAmount(interpolateQuad(a, b, c, d, u, v), spatialIndex, surfaceOffset) > OVERSHOOT_EPSILON)
					return true;
			}
		}
		return false;
	}

	/**
	 * New control vertices come from straight-line interpolation of the old control vertices, not
	 * from evaluating the smooth surface, so existing vertices keep their exact positions. The
	 * grid is built as [u][v], the order rebuild is given here, and the smoothing method and
	 * closed flags are copied from the old mesh.
	 */
	private SplineMesh refineMeshAtOvershoot(SplineMesh mesh, OvershootRefinement refinement)
	{
		Vec3 oldVerts[];
		int oldWidth;
		int oldHeight;
		double uSamples[];
		double vSamples[];
		Vec3 refinedGrid[][];
		float refinedUSmoothness[];
		float refinedVSmoothness[];
		SplineMesh refinedMesh;

		oldVerts = mesh.getVertexPositions();
		oldWidth = mesh.getUSize();
		oldHeight = mesh.getVSize();
		uSamples = buildRefinedSamplePositions(oldWidth, refinement.splitU);
		vSamples = buildRefinedSamplePositions(oldHeight, refinement.splitV);
		refinedGrid = new Vec3[uSamples.length][vSamples.length];
		for (int newU = 0; newU < uSamples.length; newU++)
		{
			for (int newV = 0; newV < vSamples.length; newV++)
				refinedGrid[newU][newV] = sampleMeshGrid(oldVerts, oldWidth, oldHeight, uSamples[newU], vSamples[newV]);
		}
		refinedUSmoothness = refineSmoothness(mesh.getUSmoothness(), refinement.splitU);
		refinedVSmoothness = refineSmoothness(mesh.getVSmoothness(), refinement.splitV);
		refinedMesh = (SplineMesh) mesh.duplicate();
		refinedMesh.rebuild(refinedGrid, refinedUSmoothness, refinedVSmoothness, mesh.getSmoothingMethod(), mesh.isUClosed(), mesh.isVClosed());
		return refinedMesh;
	}

	/**
	 * Lists the old integer positions in order and inserts a half step after each flagged span.
	 * For count 4 and flags {false, true, false} the result is 0, 1, 1.5, 2, 3.
	 */
	private double[] buildRefinedSamplePositions(int count, boolean splitFlags[])
	{
		ArrayList<Double> samples;
		double values[];

		samples = new ArrayList<Double>(count + splitFlags.length);
		for (int i = 0; i < count; i++)
		{
			samples.add(Double.valueOf(i));
			// The bound check matters because there is one flag per span, one fewer than the
			// number of positions.
			if ((i < splitFlags.length) && splitFlags[i])
				samples.add(Double.valueOf(i + 0.5));
		}
		values = new double[samples.size()];
		for (int i = 0; i < samples.size(); i++)
			values[i] = samples.get(i).doubleValue();
		return values;
	}

	/**
	 * Inserts one value after each flagged span, the average of the smoothness on either side. For
	 * {1, 0.5, 0} with the middle span split this gives {1, 0.5, 0.25, 0}. The min clamp keeps the
	 * last index in range.
	 */
	private float[] refineSmoothness(float smoothness[], boolean splitFlags[])
	{
		ArrayList<Float> values;
		float left;
		float right;
		float result[];

		values = new ArrayList<Float>(smoothness.length + splitFlags.length);
		for (int i = 0; i < smoothness.length; i++)
		{
			values.add(Float.valueOf(smoothness[i]));
			if ((i < splitFlags.length) && splitFlags[i])
			{
				left = smoothness[i];
				right = smoothness[Math.min(i + 1, smoothness.length - 1)];
				values.add(Float.valueOf((left + right) * 0.5f));
			}
		}
		result = new float[values.size()];
		for (int i = 0; i < values.size(); i++)
			result[i] = values.get(i).floatValue();
		return result;
	}

	/**
	 * Positions are clamped into the grid. At the last column, for example uPos = 3 when the width
	 * is 4, u0 and u1 are both 3 and tu is 0. The degenerate cases then fall back to a single
	 * vertex or to one edge, so a quad is never built from repeated corners.
	 */
	private Vec3 sampleMeshGrid(Vec3 verts[], int width, int height, double uPos, double vPos)
	{
		int u0;
		int v0;
		int u1;
		int v1;
		double tu;
		double tv;
		Vec3 a;
		Vec3 b;
		Vec3 c;
		Vec3 d;

		u0 = Math.max(0, Math.min(width - 1, (int) Math.floor(uPos)));
		v0 = Math.max(0, Math.min(height - 1, (int) Math.floor(vPos)));
		u1 = Math.max(0, Math.min(width - 1, u0 + 1));
		v1 = Math.max(0, Math.min(height - 1, v0 + 1));
		tu = Math.max(0.0, Math.min(1.0, uPos - u0));
		tv = Math.max(0.0, Math.min(1.0, vPos - v0));
		a = verts[v0 * width + u0];
		b = verts[v0 * width + u1];
		c = verts[v1 * width + u1];
		d = verts[v1 * width + u0];
		if (u0 == u1 && v0 == v1)
			return new Vec3(a);
		if (u0 == u1)
			return interpolateEdge(a, d, tv);
		if (v0 == v1)
			return interpolateEdge(a, b, tu);
		return interpolateQuad(a, b, c, d, tu, tv);
	}

	/**
	 * Holds one split flag per span between adjacent columns (splitU) or rows (splitV). A grid of
	 * width 1 gets an empty array, not a negative size.
	 */
	private static final class OvershootRefinement
	{
		final boolean splitU[];
		final boolean splitV[];

		OvershootRefinement(int width, int height)
		{
			splitU = new boolean[Math.max(0, width - 1)];
			splitV = new boolean[Math.max(0, height - 1)];
		}

		boolean hasRefinement()
		{
			for (int i = 0; i < splitU.length; i++)
			{
				if (splitU[i])
					return true;
			}
			for (int i = 0; i < splitV.length; i++)
			{
				if (splitV[i])
					return true;
			}
			return false;
		}
	}

	/**
	 * A weight below 0.15 is raised to 0.15 so far corners still move. An overshoot of 0.2 at an
	 * edge midpoint asks each end for 0.2 * 0.5 * 1.15 = 0.115. A sample with weight 0.0625 asks
	 * for 0.2 * 0.15 * 1.15 = 0.0345. Only the largest request per vertex is kept; requests are
	 * not summed.
	 */
	private boolean applyOvershootDrop(Vec3 samplePoint, TriangleSpatialIndex spatialIndex, double surfaceOffset, double maxDrops[], int affectedIndices[], double weights[])
	{
		double overshootAmount;
		double weightedDrop;

		overshootAmount = getOvershootAmount(samplePoint, spatialIndex, surfaceOffset);
		if (overshootAmount <= OVERSHOOT_EPSILON)
			return false;
		for (int i = 0; i < affectedIndices.length; i++)
		{
			int index = affectedIndices[i];
			weightedDrop = overshootAmount * Math.max(weights[i], 0.15) * OVERSHOOT_PUSH_SCALE;
			if (weightedDrop > maxDrops[index])
				maxDrops[index] = weightedDrop;
		}
		return true;
	}

	/**
	 * Positive when the point is above the allowed height (surface minus offset). When no surface
	 * lies below, the result is 0, so such points never count as overshooting.
	 */
	private double getOvershootAmount(Vec3 samplePoint, TriangleSpatialIndex spatialIndex, double surfaceOffset)
	{
		Double highestSurfaceY;
		double allowedY;

		highestSurfaceY = getHighestSurfaceY(samplePoint, spatialIndex);
		if (highestSurfaceY == null)
			return 0.0;
		allowedY = highestSurfaceY.doubleValue() - surfaceOffset;
		return samplePoint.y - allowedY;
	}

	private Vec3 transformPoint(Vec3 point, Mat4 transform)
	{
		Vec3 result = new Vec3(point);
		transform.transform(result);
		return result;
	}

	private Vec3 averagePoints(Vec3 a, Vec3 b)
	{
		return new Vec3((a.x + b.x) / 2.0, (a.y + b.y) / 2.0, (a.z + b.z) / 2.0);
	}

	private Vec3 averagePoints(Vec3 a, Vec3 b, Vec3 c, Vec3 d)
	{
		return new Vec3((a.x + b.x + c.x + d.x) / 4.0, (a.y + b.y + c.y + d.y) / 4.0, (a.z + b.z + c.z + d.z) / 4.0);
	}

	private Vec3 interpolateEdge(Vec3 a, Vec3 b, double t)
	{
		return new Vec3(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
	}

	/**
	 * Moves a toward b and d toward c by u, then blends the two results by v. So (0,0) is a, (1,0)
	 * is b, (1,1) is c and (0,1) is d.
	 */
	private Vec3 interpolateQuad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double u, double v)
	{
		Vec3 top = interpolateEdge(a, b, u);
		Vec3 bottom = interpolateEdge(d, c, u);
		return interpolateEdge(top, bottom, v);
	}

	/**
	 * Skips the excluded object, invisible objects, objects hidden by a parent and objects that
	 * cannot become triangle meshes. Vertex positions are copied before being moved to world
	 * space, so the scene's meshes are not altered. Each face becomes a WorldTriangle with its own
	 * bounding box.
	 */
	private TriangleSpatialIndex collectWorldTriangles(Scene scene, ObjectInfo excludedInfo)
	{
		List<WorldTriangle> triangles;
		ObjectInfo info;
		Object3D object;
		Object3D distorted;
		TriangleMesh triangleMesh;
		Mat4 objectToWorld;
		MeshVertex vertices[];
		TriangleMesh.Face faces[];
		TriangleMesh.Face face;
		Vec3 a;
		Vec3 b;
		Vec3 c;

		triangles = new ArrayList<WorldTriangle>();
		for (int i = 0; i < scene.getNumObjects(); i++)
		{
			info = (ObjectInfo) scene.getObject(i);
			if (info == null || info == excludedInfo || !info.isVisible() || info.isHiddenByParent())
				continue;
			object = info.getObject();
			if (object == null || object.canConvertToTriangleMesh() == 0)
				continue;
			// The distorted object is used so any distortion applied to the object also shapes the
			// surface.
			distorted = info.getDistortedObject(TRIANGLE_TOLERANCE);
			if (distorted instanceof TriangleMesh)
				triangleMesh = (TriangleMesh) distorted;
			else
				triangleMesh = distorted.convertToTriangleMesh(TRIANGLE_TOLERANCE);
			if (triangleMesh == null)
				continue;
			objectToWorld = info.getCoords().duplicate().fromLocal();
			vertices = triangleMesh.getVertices();
			faces = triangleMesh.getFaces();
			for (int faceIndex = 0; faceIndex < faces.length; faceIndex++)
			{
				face = faces[faceIndex];
				a = new Vec3(vertices[face.v1].r);
				b = new Vec3(vertices[face.v2].r);
				c = new Vec3(vertices[face.v3].r);
				objectToWorld.transform(a);
				objectToWorld.transform(b);
				objectToWorld.transform(c);
				triangles.add(new WorldTriangle(a, b, c));
			}
		}
		return new TriangleSpatialIndex(triangles, GRID_DIVISIONS);
	}

	/**
	 * Only triangles in the point's grid cell are tested, then filtered to those whose top-view
	 * footprint contains the point. Returns null when none do. Otherwise it returns the highest y
	 * among the hits Intersect2 reports for a vertical segment through the point.
	 */
	private Double getHighestSurfaceY(Vec3 worldPoint, TriangleSpatialIndex spatialIndex)
	{
		List<WorldTriangle> triangles;
		double startY;
		double endY;
		Double highestY;
		WorldTriangle triangle;
		Vec3 sampleStart;
		Vec3 sampleEnd;
		Vec3 hit;

		triangles = spatialIndex.getCandidateTriangles(worldPoint.x, worldPoint.z);
		if (triangles.isEmpty())
			return null;
		startY = Double.MAX_VALUE;
		endY = -Double.MAX_VALUE;
		highestY = null;
		for (int i = 0; i < triangles.size(); i++)
		{
			triangle = (WorldTriangle) triangles.get(i);
			if (!triangle.containsXZ(worldPoint.x, worldPoint.z))
				continue;
			if (triangle.maxY > endY)
				endY = triangle.maxY;
			if (triangle.minY < startY)
				startY = triangle.minY;
		}
		// Both bounds stay at their start values only when no triangle contains the point, so this
		// is the no-surface case.
		if (startY == Double.MAX_VALUE || endY == -Double.MAX_VALUE)
			return null;
		// Cast a vertical segment spanning all covering triangles and keep the highest hit.
		sampleStart = new Vec3(worldPoint.x, startY - SAMPLE_MARGIN, worldPoint.z);
		sampleEnd = new Vec3(worldPoint.x, endY + SAMPLE_MARGIN, worldPoint.z);
		for (int i = 0; i < triangles.size(); i++)
		{
			triangle = (WorldTriangle) triangles.get(i);
			if (!triangle.containsXZ(worldPoint.x, worldPoint.z))
				continue;
			hit = Intersect2.getIntersection(sampleStart, sampleEnd, triangle.a, triangle.b, triangle.c);
			if (hit == null)
				continue;
			if (highestY == null || hit.y > highestY.doubleValue())
				highestY = Double.valueOf(hit.y);
		}
		return highestY;
	}

	/**
	 * Each triangle is added to every cell its x/z bounding box overlaps, so the single cell
	 * holding a query point lists every triangle that could contain it. A triangle may appear in
	 * several buckets.
	 */
	private static class TriangleSpatialIndex
	{
		final List<WorldTriangle> triangles;
		final BoundingBox bounds;
		final int divisions;
		final double cellWidth;
		final double cellDepth;
		final HashMap<Long, ArrayList<WorldTriangle>> buckets = new HashMap<Long, ArrayList<WorldTriangle>>();

		TriangleSpatialIndex(List<WorldTriangle> triangles, int divisions)
		{
			WorldTriangle triangle;
			int minCellX;
			int maxCellX;
			int minCellZ;
			int maxCellZ;
			long key;
			ArrayList<WorldTriangle> bucket;
			double minX;
			double maxX;
			double minY;
			double maxY;
			double minZ;
			double maxZ;

			this.triangles = triangles;
			this.divisions = Math.max(1, divisions);
			// With no triangles the index keeps a unit box and no buckets, so every query returns
			// an empty list.
			if (triangles.isEmpty())
			{
				bounds = new BoundingBox(0.0, 1.0, 0.0, 1.0, 0.0, 1.0);
				cellWidth = 1.0;
				cellDepth = 1.0;
				return;
			}
			minX = Double.MAX_VALUE;
			maxX = -Double.MAX_VALUE;
			minY = Double.MAX_VALUE;
			maxY = -Double.MAX_VALUE;
			minZ = Double.MAX_VALUE;
			maxZ = -Double.MAX_VALUE;
			for (int i = 0; i < triangles.size(); i++)
			{
				triangle = triangles.get(i);
				minX = Math.min(minX, triangle.minX);
				maxX = Math.max(maxX, triangle.maxX);
				minY = Math.min(minY, triangle.minY);
				maxY = Math.max(maxY, triangle.maxY);
				minZ = Math.min(minZ, triangle.minZ);
				maxZ = Math.max(maxZ, triangle.maxZ);
			}
			bounds = new BoundingBox(minX, maxX, minY, maxY, minZ, maxZ);
			// The floor of 1e-6 prevents division by zero when all triangles share one x or one z,
			// such as a vertical wall aligned to an axis.
			cellWidth = Math.max((bounds.maxx - bounds.minx) / this.divisions, 1e-6);
			cellDepth = Math.max((bounds.maxz - bounds.minz) / this.divisions, 1e-6);
			for (int i = 0; i < triangles.size(); i++)
			{
				triangle = triangles.get(i);
				minCellX = getCellX(triangle.minX);
				maxCellX = getCellX(triangle.maxX);
				minCellZ = getCellZ(triangle.minZ);
				maxCellZ = getCellZ(triangle.maxZ);
				for (int cellX = minCellX; cellX <= maxCellX; cellX++)
				{
					for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++)
					{
						key = getBucketKey(cellX, cellZ);
						bucket = buckets.get(key);
						if (bucket == null)
						{
							bucket = new ArrayList<WorldTriangle>();
							buckets.put(key, bucket);
						}
						bucket.add(triangle);
					}
				}
			}
		}

		List<WorldTriangle> getCandidateTriangles(double x, double z)
		{
			ArrayList<WorldTriangle> bucket = buckets.get(getBucketKey(getCellX(x), getCellZ(z)));
			if (bucket == null)
				return Collections.emptyList();
			return bucket;
		}

		/**
		 * Values outside the bounds clamp to the edge cells. With minx 0, 24 divisions and
		 * cellWidth 2, x = 47.9 maps to cell 23 and x = 48 also maps to 23 rather than 24.
		 */
		private int getCellX(double x)
		{
			int cell = (int) ((x - bounds.minx) / cellWidth);
			if (cell < 0)
				return 0;
			if (cell >= divisions)
				return divisions - 1;
			return cell;
		}

		private int getCellZ(double z)
		{
			int cell = (int) ((z - bounds.minz) / cellDepth);
			if (cell < 0)
				return 0;
			if (cell >= divisions)
				return divisions - 1;
			return cell;
		}

		/**
		 * cellX fills the high 32 bits and cellZ the low 32 bits. Masking cellZ stops sign
		 * extension from overwriting cellX.
		 */
		private long getBucketKey(int cellX, int cellZ)
		{
			return (((long) cellX) << 32) | (cellZ & 0xffffffffL);
		}
	}

	private static class WorldTriangle
	{
		final Vec3 a;
		final Vec3 b;
		final Vec3 c;
		final double minX;
		final double maxX;
		final double minZ;
		final double maxZ;
		final double minY;
		final double maxY;

		WorldTriangle(Vec3 a, Vec3 b, Vec3 c)
		{
			this.a = a;
			this.b = b;
			this.c = c;
			minX = Math.min(a.x, Math.min(b.x, c.x));
			maxX = Math.max(a.x, Math.max(b.x, c.x));
			minZ = Math.min(a.z, Math.min(b.z, c.z));
			maxZ = Math.max(a.z, Math.max(b.z, c.z));
			minY = Math.min(a.y, Math.min(b.y, c.y));
			maxY = Math.max(a.y, Math.max(b.y, c.y));
		}

		/**
		 * The bounding-box test cheaply rejects most points before the barycentric test runs.
		 */
		boolean containsXZ(double x, double z)
		{
			if (x < minX || x > maxX || z < minZ || z > maxZ)
				return false;
			return pointInXZTriangle(x, z, a, b, c);
		}

		/**
		 * Computes barycentric coordinates in the x/z plane. A triangle seen edge-on from above,
		 * like a vertical face, has a near-zero denominator and never contains a point, so walls
		 * add no surface height. The small epsilon counts points on an edge or vertex as inside,
		 * so neighbouring faces leave no gaps.
		 */
		private boolean pointInXZTriangle(double x, double z, Vec3 p1, Vec3 p2, Vec3 p3)
		{
			double denominator = (p2.z - p3.z) * (p1.x - p3.x) + (p3.x - p2.x) * (p1.z - p3.z);
			if (Math.abs(denominator) < 1e-9)
				return false;
			double alpha = ((p2.z - p3.z) * (x - p3.x) + (p3.x - p2.x) * (z - p3.z)) / denominator;
			double beta = ((p3.z - p1.z) * (x - p3.x) + (p1.x - p3.x) * (z - p3.z)) / denominator;
			double gamma = 1.0 - alpha - beta;
			double epsilon = 1e-9;
			return alpha >= -epsilon && beta >= -epsilon && gamma >= -epsilon;
		}
	}
}
