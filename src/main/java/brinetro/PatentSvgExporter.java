/*
 * Exports the current 3D view as a layered SVG line drawing in a patent style, together with a PNG
 * snapshot of the viewport. export validates the scene, view, project directory and license, asks
 * for a shading mode, and starts a daemon worker that writes the PNG and then the SVG into a
 * timestamped pair of files under the project folder. For each visible object, its preview mesh is
 * projected through a per-object copy of the camera and only front-facing triangles are kept.
 * Outline and silhouette edges are derived from those triangles, plus hatch, contour, reflection
 * or panel-stroke lines depending on the mode. A depth buffer built from every object's front
 * faces then removes hidden shading lines and splits edges into visible runs, and the layers are
 * written with the farthest object first. The camera and the view's render settings are only read
 * or changed on the event thread.
 */
package brinetro;

import brinetro.math.Mat4;
import brinetro.math.Vec2;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.ui.ProgressDialog;
import brinetro.view.PatentVectorLineShading;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Exports a patent-style SVG using the current rendered edge-line settings.
 */
public class PatentSvgExporter {
	/**
	 * Fill for the full-size paper rectangle, which is written before every other layer so it sits
	 * beneath them.
	 */
	private static final String SVG_BACKGROUND = "#fcfcfa";
	private static final String SVG_FACE = "#fbfbfa";
	private static final String SVG_EDGE = "#242426";
	private static final String SVG_FEATURE = "#5c5c60";
	/**
	 * Stroke colour for every shading line; it is set once on the shading group and is also stored
	 * on the line records built by the hatch, contour, reflection and panel-stroke builders.
	 */
	private static final String SVG_HATCH = "#78787c";
	private static final double FEATURE_COS_THRESHOLD = 0.92;
	private static final double SMOOTH_SILHOUETTE_COS_THRESHOLD = 0.992;
	/**
	 * Distance in screen pixels between neighbouring hatch lines, measured along the hatch normal
	 * in collectHatches.
	 */
	private static final double HATCH_SPACING = 7.0;
	/**
	 * Depth tolerance in view units: a sample or face pixel still counts as visible when it is at
	 * most this much farther than the nearest depth stored for that pixel, so lines lying on the
	 * surface that wrote that depth are not lost to rounding.
	 */
	private static final double DEPTH_EPSILON = 0.002;

	/**
	 * Source of the scene, the viewer canvas and the account used for the license check.
	 */
	private final ADSWindow window;

	public PatentSvgExporter(ADSWindow window) {
		this.window = window;
	}

	/**
	 * Everything up to the shading dialog runs on the caller's thread. Every early return happens
	 * before the progress dialog is opened, so those paths leave nothing to close.
	 */
	public void export() {
		Scene scene = window.getScene();
		ViewerCanvas view = window.getView();
		if(scene == null || view == null) {
			showError("Scene not loaded.");
			return;
		}
		// Output files are placed under the scene directory, so a scene without one cannot be
		// exported.
		if(scene.getDirectory() == null) {
			showError("Save or load a Project before exporting SVG.");
			return;
		}
		if(!requireGenOrUnlockedLicense())
			return;
		// The view's current pixel size becomes the SVG canvas and every raster buffer size; a
		// collapsed view still gives a 1x1 canvas instead of zero-length arrays.
		Rectangle bounds = view.getBounds();
		final int width = Math.max(1, bounds.width);
		final int height = Math.max(1, bounds.height);
		// A negative value means the shading dialog was cancelled or closed.
		final int shadingMode = chooseShadingMode(view);
		if(shadingMode < 0)
			return;
		final ProgressDialog progress = new ProgressDialog("Exporting SVG");
		progress.start();
		progress.setProgress(1);
		Thread worker = new Thread(new Runnable() {
			public void run() {
				exportInBackground(scene, view, width, height, shadingMode, progress);
			}
		}, "PatentSvgExporter");
		// Daemon, so an export that is still running does not keep the JVM alive after the
		// application exits.
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Passes only when the account's license index is 3 or 4. For any other index it shows an
	 * information dialog, opens the account form and returns false, and export then stops.
	 */
	private boolean requireGenOrUnlockedLicense() {
		Account account = new Account(window);
		int currLicense = account.getLicenseIndex();
		if(currLicense != 3 && currLicense != 4) {
			ImageIcon iconImage = new ImageIcon(getClass().getResource("/brinetro/Icons/favicon-32x32.png"));
			String infoMessage = "This feature requires one of the following product licenses: " + "Design Automation 1, Unlimited.";
			JOptionPane.showMessageDialog(null, infoMessage, "Account License: ", JOptionPane.INFORMATION_MESSAGE, iconImage);
			account.displayForm();
			return false;
		}
		return true;
	}

	/**
	 * Steps run in a fixed order: prepare the camera, collect per-object lines, sort, build the
	 * depth buffer, cull hidden lines, then write the layers. The depth buffer can only be built
	 * after every object is collected, because one object's lines can be hidden by another
	 * object's faces.
	 */
	private void writeSvg(Scene scene, ViewerCanvas view, File svgFile, String viewportName, boolean wroteViewport, int width, int height, int shadingMode, ProgressDialog progress) throws Exception {
		progress.setProgress(38);
		// The shared view camera is prepared and copied on the event thread, where painting uses it.
		final Camera[] cameraHolder = new Camera[1];
		Runnable cameraTask = new Runnable() {
			public void run() {
				view.prepareCameraForRendering();
				cameraHolder[0] = view.getCamera().duplicate();
			}
		};
		if(SwingUtilities.isEventDispatchThread())
			cameraTask.run();
		else
			SwingUtilities.invokeAndWait(cameraTask);
		// This copy is the base camera; collectObjects duplicates it again for each object, so the
		// view's own camera is never given an object transform.
		Camera camera = cameraHolder[0];
		ArrayList<SvgObject> objects = collectObjects(scene, camera, shadingMode, progress, width, height, view);
		// Descending average view depth puts the farthest object first, so nearer objects come
		// later within each layer.
		objects.sort(Comparator.comparingDouble(o -> -o.depth));
		progress.setProgress(68);
		// Depth buffer and line culling use the same width x height pixel grid as the projected
		// coordinates.
		double[] depthBuffer = buildDepthBuffer(objects, width, height);
		progress.setProgress(78);
		filterVisibleObjectLines(objects, depthBuffer, width, height);
		progress.setProgress(86);
		// PrintWriter does not throw on write failures; they only surface through checkError,
		// which is consulted after close.
		PrintWriter out = new PrintWriter(svgFile, "UTF-8");
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:inkscape=\"http://www.inkscape.org/namespaces/inkscape\" width=\"" + width + "\" height=\"" + height + "\" viewBox=\"0 0 " + width + " " + height + "\">");
		out.println("  <title>" + xml(scene.getName()) + " patent viewport export</title>");
		out.println("  <rect class=\"paper\" x=\"0\" y=\"0\" width=\"100%\" height=\"100%\" fill=\"" + SVG_BACKGROUND + "\"/>");
		// The reference layer links the PNG by file name alone, so it resolves while both files
		// stay in the same folder. When the snapshot failed, this layer is left out.
		if(wroteViewport) {
			out.println("  <g id=\"reference-image\" inkscape:groupmode=\"layer\" inkscape:label=\"Reference Image\" opacity=\"0.28\">");
			out.println("    <image x=\"0\" y=\"0\" width=\"" + width + "\" height=\"" + height + "\" href=\"" + xml(viewportName) + "\" xlink:href=\"" + xml(viewportName) + "\"/>");
			out.println("  </g>");
		}
		// A thickness below 1 is raised to 1 before scaling. With thickness 1, edges are 1.15 wide
		// and shading is max(0.45, 0.6325), about 0.63.
		double edgeStrokeWidth = Math.max(1, view.getPatentEdgeLineThickness()) * 1.15;
		if(shadingMode != 0) {
			double shadingStrokeWidth = Math.max(0.45, edgeStrokeWidth * 0.55);
			// Shading lines are written without their own stroke attribute, so they take colour
			// and width from this group.
			out.println("  <g id=\"shading-lines\" inkscape:groupmode=\"layer\" inkscape:label=\"Shading Lines\" fill=\"none\" stroke=\"" + SVG_HATCH + "\" stroke-width=\"" + String.format(Locale.US, "%.2f", shadingStrokeWidth) + "\" stroke-linecap=\"round\" stroke-linejoin=\"round\" opacity=\"0.72\">");
			for(SvgObject object : objects)
				writeObjectShading(out, object);
			out.println("  </g>");
		}
		// Edge lines each carry their own stroke colour, so this group sets only the width and the
		// line caps.
		out.println("  <g id=\"current-view-edges\" inkscape:groupmode=\"layer\" inkscape:label=\"Current View Edges\" fill=\"none\" stroke-width=\"" + String.format(Locale.US, "%.2f", edgeStrokeWidth) + "\" stroke-linecap=\"round\" stroke-linejoin=\"round\">");
		for(SvgObject object : objects)
			writeObjectEdges(out, object);
		out.println("  </g>");
		out.println("</svg>");
		out.close();
		if(out.checkError())
			throw new Exception("Unable to write " + svgFile.getAbsolutePath());
		progress.setProgress(94);
	}

	/**
	 * Runs on the worker thread. Any exception, including one thrown by writeSvg, reaches the
	 * catch block, which closes the progress dialog and reports the error on the event thread, so
	 * the progress dialog is not left open.
	 */
	private void exportInBackground(Scene scene, ViewerCanvas view, int width, int height, int shadingMode, ProgressDialog progress) {
		try {
			progress.setProgress(5);
			String projectName = baseName(scene.getName());
			// Files go to <scene directory>/<scene name without extension>/svg, and that folder is
			// created when it is missing.
			File svgDir = new File(new File(scene.getDirectory(), projectName), "svg");
			if(!svgDir.exists() && !svgDir.mkdirs())
				throw new Exception("Unable to create " + svgDir.getAbsolutePath());

			// One timestamp names both the PNG and the SVG, which pairs the two files of an
			// export.
			String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			File viewportFile = new File(svgDir, projectName + "_viewport_" + stamp + ".png");
			progress.setProgress(10);
			// The snapshot is painted at twice the view size, but the SVG places it at the view
			// size. A false result only removes the reference layer.
			boolean wroteViewport = writeViewportImage(view, viewportFile, width, height, width * 2, height * 2, shadingMode, progress);

			File svgFile = new File(svgDir, projectName + "_patent_" + stamp + ".svg");
			writeSvg(scene, view, svgFile, viewportFile.getName(), wroteViewport, width, height, shadingMode, progress);
			progress.setProgress(100);
			progress.close();
			// Dialogs are shown through invokeLater because this code runs off the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(null, "SVG export complete:\n" + svgFile.getAbsolutePath(), "Complete", JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}
		catch(Exception ex) {
			ex.printStackTrace();
			progress.close();
			// An exception without a message falls back to its toString, so the dialog never shows
			// an empty reason.
			final String message = "SVG export failed: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage());
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					showError(message);
				}
			});
		}
	}

	/**
	 * Turns each visible scene object that has a usable preview mesh into an SvgObject. Null
	 * infos, hidden objects, objects hidden by a parent, and meshes that are missing, empty or
	 * throw while being built are skipped without a message.
	 */
	private ArrayList<SvgObject> collectObjects(Scene scene, Camera baseCamera, int shadingMode, ProgressDialog progress, int width, int height, ViewerCanvas view) {
		ArrayList<SvgObject> objects = new ArrayList<SvgObject>();
		Vector<ObjectInfo> infos = scene.getObjects();
		HashMap<String, Integer> idCounts = new HashMap<String, Integer>();
		for(ObjectInfo info : infos) {
			if(infos.size() > 0)
				progress.setProgress(40.0+25.0*objects.size()/infos.size());
			if(info == null || !info.isVisible() || info.isHiddenByParent())
				continue;
			RenderingMesh mesh = null;
			try {
				mesh = info.getPreviewMesh();
			}
			catch(Throwable th) {
				mesh = null;
			}
			if(mesh == null || mesh.triangle == null || mesh.triangle.length == 0)
				continue;
			// Each object gets its own camera copy carrying its local-to-world transform, so
			// projecting one object never changes the base camera shared by the others.
			Camera camera = baseCamera.duplicate();
			camera.setObjectTransform(info.getCoords().fromLocal());
			SvgObject object = buildObject(info, mesh, camera, shadingMode, width, height, view);
			if(object != null) {
				// Repeated ids get a counter suffix: three objects whose names map to the id box
				// become box, box-2 and box-3, which keeps SVG group ids distinct.
				int count = idCounts.containsKey(object.id) ? idCounts.get(object.id)+1 : 1;
				idCounts.put(object.id, count);
				if(count > 1)
					object.id = object.id+"-"+count;
				objects.add(object);
			}
		}
		return objects;
	}

	/**
	 * Projects every vertex once, to screen x,y and to view depth z, and then classifies each
	 * triangle. A triangle is dropped only when all three vertices are nearer than the clip
	 * distance; otherwise it is visible, and it is front-facing when its screen signed area is
	 * zero or negative. Only front triangles become faces and count toward the object's average
	 * depth. Returns null when no front triangle remains, which leaves the object out of the
	 * export.
	 */
	private SvgObject buildObject(ObjectInfo info, RenderingMesh mesh, Camera camera, int shadingMode, int width, int height, ViewerCanvas view) {
		Vec2[] pos = new Vec2[mesh.vert.length];
		double[] z = new double[mesh.vert.length];
		Mat4 toScreen = camera.getObjectToScreen();
		Mat4 toView = camera.getObjectToView();
		double clip = camera.getClipDistance();
		for(int i = 0; i < mesh.vert.length; i++) {
			pos[i] = toScreen.timesXY(mesh.vert[i]);
			z[i] = toView.timesZ(mesh.vert[i]);
		}
		boolean[] visible = new boolean[mesh.triangle.length];
		boolean[] front = new boolean[mesh.triangle.length];
		ArrayList<SvgFace> faces = new ArrayList<SvgFace>();
		double depthSum = 0.0;
		int depthCount = 0;
		for(int i = 0; i < mesh.triangle.length; i++) {
			RenderingTriangle tri = mesh.triangle[i];
			// Partly clipped triangles stay visible, so their edges can still be classified;
			// collectLines later drops any edge that touches a clipped vertex.
			if(z[tri.v1] < clip && z[tri.v2] < clip && z[tri.v3] < clip)
				continue;
			double area = area(pos[tri.v1], pos[tri.v2], pos[tri.v3]);
			visible[i] = true;
			front[i] = area <= 0;
			if(front[i]) {
				faces.add(new SvgFace(pos[tri.v1], pos[tri.v2], pos[tri.v3], z[tri.v1], z[tri.v2], z[tri.v3]));
				depthSum += z[tri.v1]+z[tri.v2]+z[tri.v3];
				depthCount += 3;
			}
		}
		if(faces.isEmpty())
			return null;
		SvgObject object = new SvgObject();
		object.name = info.getName();
		object.id = id(object.name);
		// Mean view depth over all vertices of the front faces; sorting in writeSvg uses it.
		object.depth = depthCount == 0 ? 0.0 : depthSum/depthCount;
		object.faces = faces;
		object.lines = collectLines(mesh, pos, z, clip, visible, front);
		// The hash of the final id sets the hatch phase, so objects with different ids tend to get
		// offset hatch grids.
		object.hatches = collectShading(mesh, camera, pos, z, clip, visible, front, faces, object.id.hashCode(), shadingMode, width, height, view);
		return object;
	}

	/**
	 * Builds an edge table from every visible triangle, front or back. Two kinds of edge are kept:
	 * edges used by only one visible triangle (open mesh borders, or borders next to clipped
	 * triangles) and edges whose two triangles face opposite ways, which trace the silhouette.
	 * Edges between two triangles facing the same way are not drawn.
	 */
	private ArrayList<SvgLine> collectLines(RenderingMesh mesh, Vec2[] pos, double[] z, double clip, boolean[] visible, boolean[] front) {
		HashMap<Long, EdgeInfo> edges = new HashMap<Long, EdgeInfo>();
		for(int i = 0; i < mesh.triangle.length; i++) {
			if(!visible[i])
				continue;
			RenderingTriangle tri = mesh.triangle[i];
			addEdge(edges, tri.v1, tri.v2, i);
			addEdge(edges, tri.v2, tri.v3, i);
			addEdge(edges, tri.v3, tri.v1, i);
		}
		ArrayList<SvgLine> lines = new ArrayList<SvgLine>();
		// HashMap iteration order is unspecified, so the order of edge lines in the SVG is not
		// fixed.
		for(EdgeInfo edge : edges.values()) {
			String stroke = null;
			if(edge.faceB == -1)
				stroke = SVG_EDGE;
			else if(visible[edge.faceA] && visible[edge.faceB] && front[edge.faceA] != front[edge.faceB])
				stroke = SVG_EDGE;
			// An edge with either endpoint nearer than the clip distance is dropped whole, not cut
			// at the clip plane.
			if(stroke == null || z[edge.v1] < clip || z[edge.v2] < clip)
				continue;
			lines.add(new SvgLine(pos[edge.v1], pos[edge.v2], stroke, z[edge.v1], z[edge.v2]));
		}
		return lines;
	}

	/**
	 * Mode 0 gives no shading; modes 6 and 7 both use panel strokes; mode 3 uses reflection lines.
	 * Each other mode (1, 2, 4, 5) gets hatching, and mode 2 adds surface contours on top of it.
	 */
	private ArrayList<SvgLine> collectShading(RenderingMesh mesh, Camera camera, Vec2[] pos, double[] z, double clip, boolean[] visible, boolean[] front, ArrayList<SvgFace> faces, int seed, int shadingMode, int width, int height, ViewerCanvas view) {
		if(shadingMode == 0)
			return new ArrayList<SvgLine>();
		if(shadingMode == 6 || shadingMode == 7)
			return collectPanelStrokeLines(mesh, camera, pos, z, clip, visible, front, width, height, view);
		if(shadingMode == 3)
			return collectReflectionLines(mesh, camera, pos, z, clip, visible);
		ArrayList<SvgLine> lines = collectHatches(faces, seed);
		if(shadingMode == 2)
			lines.addAll(collectSurfaceContourLines(mesh, camera, pos, z, clip, visible, front));
		return lines;
	}

	/**
	 * Draws iso-lines of the facing value, the absolute cosine between a vertex's view-space
	 * normal and the direction from that vertex to the eye, across smooth front triangles. Levels
	 * start at 0.18 and step by 0.105 while below 0.92, giving eight levels: 0.18, 0.285, and so
	 * on up to 0.915. A triangle whose facing values span less than 0.08 gets no lines, and pieces
	 * shorter than 6 pixels are discarded.
	 */
	private ArrayList<SvgLine> collectSurfaceContourLines(RenderingMesh mesh, Camera camera, Vec2[] pos, double[] z, double clip, boolean[] visible, boolean[] front) {
		Vec3[] viewNormals = buildPatentViewNormals(mesh, camera.getObjectToView());
		Vec3[] viewVertices = buildPatentViewVertices(mesh, camera.getObjectToView());
		RenderingTriangle[] triangles = mesh.triangle;
		ArrayList<SvgLine> lines = new ArrayList<SvgLine>();
		for(int i = 0; i < triangles.length; i++) {
			if(!visible[i] || !front[i])
				continue;
			RenderingTriangle tri = triangles[i];
			// Triangles whose vertex normals all match their face normal are skipped, which keeps
			// contours off flat panels.
			if(!patentIsSmoothTriangle(mesh, tri))
				continue;
			double f1 = patentFacingValue(viewNormals[tri.n1], viewVertices[tri.v1]);
			double f2 = patentFacingValue(viewNormals[tri.n2], viewVertices[tri.v2]);
			double f3 = patentFacingValue(viewNormals[tri.n3], viewVertices[tri.v3]);
			double minFacing = Math.min(f1, Math.min(f2, f3));
			double maxFacing = Math.max(f1, Math.max(f2, f3));
			if(maxFacing-minFacing < 0.08)
				continue;
			for(double level = 0.18; level < 0.92; level += 0.105) {
				// A level is traced only when it lies strictly between the triangle's smallest and
				// largest facing value, so it crosses two edges.
				if(level <= minFacing || level >= maxFacing)
					continue;
				SvgLine line = buildScalarLine(pos[tri.v1], pos[tri.v2], pos[tri.v3], z[tri.v1], z[tri.v2], z[tri.v3], f1, f2, f3, level, clip);
				if(line != null && line.a.distance(line.b) >= 6.0)
					lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Computes a reflection value for each vertex from object-space normals and the object-space
	 * view direction. Active triangles are grouped into edge-connected patches with union-find,
	 * and each patch gets its own evenly spaced levels between its smallest and largest value.
	 * Every level is then traced through each triangle of its patch.
	 */
	private ArrayList<SvgLine> collectReflectionLines(RenderingMesh mesh, Camera camera, Vec2[] pos, double[] z, double clip, boolean[] visible) {
		Vec3 viewDir = patentObjectViewDirection(camera);
		RenderingTriangle[] triangles = mesh.triangle;
		boolean[] active = new boolean[triangles.length];
		double[] g1ByTriangle = new double[triangles.length];
		double[] g2ByTriangle = new double[triangles.length];
		double[] g3ByTriangle = new double[triangles.length];
		// NaN marks triangles that never become active; every later loop skips inactive triangles,
		// so these entries are not read.
		Arrays.fill(g1ByTriangle, Double.NaN);
		Arrays.fill(g2ByTriangle, Double.NaN);
		Arrays.fill(g3ByTriangle, Double.NaN);
		for(int i = 0; i < triangles.length; i++) {
			if(!visible[i])
				continue;
			RenderingTriangle tri = triangles[i];
			Vec3 n1 = mesh.norm[tri.n1];
			Vec3 n2 = mesh.norm[tri.n2];
			Vec3 n3 = mesh.norm[tri.n3];
			// A triangle missing any vertex normal stays inactive; it joins no patch and gets no
			// lines.
			if(n1 == null || n2 == null || n3 == null)
				continue;
			g1ByTriangle[i] = patentZebraGradientValue(n1, viewDir);
			g2ByTriangle[i] = patentZebraGradientValue(n2, viewDir);
			g3ByTriangle[i] = patentZebraGradientValue(n3, viewDir);
			active[i] = true;
		}
		// Parents are built once over active triangles; later find calls compress paths as they
		// go.
		int[] parents = patentBuildReflectionPatchParents(triangles, active);
		HashMap<Integer, PatentReflectionPatch> patches = new HashMap<Integer, PatentReflectionPatch>();
		for(int i = 0; i < triangles.length; i++) {
			if(!active[i])
				continue;
			int root = patentFindReflectionPatchParent(parents, i);
			Integer key = Integer.valueOf(root);
			PatentReflectionPatch patch = patches.get(key);
			if(patch == null) {
				patch = new PatentReflectionPatch();
				patches.put(key, patch);
			}
			RenderingTriangle tri = triangles[i];
			patch.include(pos[tri.v1], pos[tri.v2], pos[tri.v3], g1ByTriangle[i], g2ByTriangle[i], g3ByTriangle[i]);
		}
		for(PatentReflectionPatch patch : patches.values())
			patch.levels = patentHighDynamicReflectionLevels(patch.minGradient, patch.maxGradient, patch.span());

		ArrayList<SvgLine> lines = new ArrayList<SvgLine>();
		for(int i = 0; i < triangles.length; i++) {
			if(!active[i])
				continue;
			RenderingTriangle tri = triangles[i];
			PatentReflectionPatch patch = patches.get(Integer.valueOf(patentFindReflectionPatchParent(parents, i)));
			if(patch == null || patch.levels == null || patch.levels.length == 0)
				continue;
			double g1 = g1ByTriangle[i];
			double g2 = g2ByTriangle[i];
			double g3 = g3ByTriangle[i];
			double triMin = Math.min(g1, Math.min(g2, g3));
			double triMax = Math.max(g1, Math.max(g2, g3));
			// A triangle with the same value at all three vertices cannot be crossed by any level.
			if(triMax <= triMin)
				continue;
			for(int li = 0; li < patch.levels.length; li++) {
				double level = patch.levels[li];
				if(level <= triMin || level >= triMax)
					continue;
				SvgLine line = buildScalarLine(pos[tri.v1], pos[tri.v2], pos[tri.v3], z[tri.v1], z[tri.v2], z[tri.v3], g1, g2, g3, level, clip);
				// Pieces shorter than half a pixel are dropped.
				if(line != null && line.a.distance(line.b) >= 0.5)
					lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Restricts the mask to triangles that are both visible and front-facing and passes the work
	 * to PatentVectorLineShading. Each stroke it returns becomes a hatch-coloured line that keeps
	 * the stroke's end depths for the later visibility test.
	 */
	private ArrayList<SvgLine> collectPanelStrokeLines(RenderingMesh mesh, Camera camera, Vec2[] pos, double[] z, double clip, boolean[] visible, boolean[] front, int width, int height, ViewerCanvas view) {
		boolean[] faceVisible = new boolean[visible.length];
		for(int i = 0; i < faceVisible.length; i++)
			faceVisible[i] = visible[i] && front[i];
		ArrayList<PatentVectorLineShading.Stroke> strokes = PatentVectorLineShading.panelStrokes(mesh, camera, pos, z, clip, faceVisible, width, height, view);
		ArrayList<SvgLine> lines = new ArrayList<SvgLine>();
		for(PatentVectorLineShading.Stroke stroke : strokes)
			lines.add(new SvgLine(stroke.a, stroke.b, SVG_HATCH, stroke.za, stroke.zb));
		return lines;
	}

	/**
	 * Raster panel strokes. Front triangles are rasterized into per-pixel coverage, facing-value
	 * and depth buffers, and each triangle becomes a stroke candidate scored by curvature and
	 * facing change. Picks are spread over a grid of object regions, and for each pick short
	 * iso-contours of the facing field are traced near its centre, limited by a spacing grid and
	 * by the view's density, size, bend, edge and companion settings.
	 */
	private ArrayList<SvgLine> collectPanelStrokeLinesLegacy(RenderingMesh mesh, Camera camera, Vec2[] pos, double[] z, double clip, boolean[] visible, boolean[] front, int width, int height, ViewerCanvas view) {
		RenderingTriangle[] triangles = mesh.triangle;
		Vec3[] viewNormals = buildPatentViewNormals(mesh, camera.getObjectToView());
		Vec3[] viewVertices = buildPatentViewVertices(mesh, camera.getObjectToView());
		boolean[] objectMask = new boolean[width*height];
		double[] scalar = new double[width*height];
		double[] scalarDepth = new double[width*height];
		Arrays.fill(scalar, Double.NaN);
		Arrays.fill(scalarDepth, Double.POSITIVE_INFINITY);
		ArrayList<PanelStrokeCandidate> candidates = new ArrayList<PanelStrokeCandidate>();
		double projectedSpan = projectedVisibleSpan(pos, visible, front, triangles);
		double[] objectBounds = panelStrokeVisibleObjectBounds(mesh, visible, front, triangles);
		// The larger the object's projected span, the deeper inside the silhouette a candidate
		// centre must lie; see panelStrokeCenterInteriorRadius.
		int centerRadius = panelStrokeCenterInteriorRadius(projectedSpan);
		for(int i = 0; i < triangles.length; i++) {
			if(!visible[i] || !front[i])
				continue;
			RenderingTriangle tri = triangles[i];
			if(z[tri.v1] < clip || z[tri.v2] < clip || z[tri.v3] < clip)
				continue;
			Vec2 p1 = pos[tri.v1];
			Vec2 p2 = pos[tri.v2];
			Vec2 p3 = pos[tri.v3];
			// Half the absolute cross product is the triangle's screen area in square pixels;
			// slivers under 0.12 are skipped.
			double area = Math.abs(area(p1, p2, p3))*0.5;
			if(area < 0.12)
				continue;
			Vec3 n1 = mesh.norm[tri.n1];
			Vec3 n2 = mesh.norm[tri.n2];
			Vec3 n3 = mesh.norm[tri.n3];
			if(n1 == null || n2 == null || n3 == null)
				continue;
			double f1 = patentFacingValue(viewNormals[tri.n1], viewVertices[tri.v1]);
			double f2 = patentFacingValue(viewNormals[tri.n2], viewVertices[tri.v2]);
			double f3 = patentFacingValue(viewNormals[tri.n3], viewVertices[tri.v3]);
			// Rasterizing before the interior test means the mask checked next holds this triangle
			// and every earlier one, but not triangles later in the mesh.
			rasterPanelStrokeScalarTriangle(p1, p2, p3, z[tri.v1], z[tri.v2], z[tri.v3], f1, f2, f3, objectMask, scalar, scalarDepth, width, height);
			Vec2 center = p1.plus(p2).plus(p3).times(1.0/3.0);
			if(!panelStrokeInteriorPoint(center, objectMask, width, height, centerRadius))
				continue;
			boolean smoothTriangle = patentIsSmoothTriangle(mesh, tri);
			// Smooth triangles score by the largest spread between vertex normals, 1 minus the
			// smallest dot product; flat ones get a small fixed value so they can still be picked.
			double curvature = smoothTriangle ? (1.0-Math.min(n1.dot(n2), Math.min(n2.dot(n3), n3.dot(n1)))) : 0.00035;
			double facingRange = Math.max(f1, Math.max(f2, f3))-Math.min(f1, Math.min(f2, f3));
			Vec3 objectCenter = mesh.vert[tri.v1].plus(mesh.vert[tri.v2]).plus(mesh.vert[tri.v3]).times(1.0/3.0);
			Vec2 dir = smoothTriangle
					? patentStandardShadeSurfaceDirection(mesh, tri, objectCenter, camera)
					: null;
			// Fall back to the screen-space gradient of the facing value.
			if(dir == null)
				dir = patentStandardShadeDirection(p1, p2, p3, f1, f2, f3);
			if(dir == null)
				continue;
			double longestEdge = Math.max(p1.distance(p2), Math.max(p2.distance(p3), p3.distance(p1)));
			PanelStrokeCandidate candidate = new PanelStrokeCandidate();
			candidate.center = center;
			candidate.dir = dir;
			// Length is 4.5 times the longest screen edge, clamped to 28..82; a longest edge of 10
			// pixels gives 45.
			candidate.length = Math.max(28.0, Math.min(82.0, longestEdge*4.5));
			candidate.scalar = (f1+f2+f3)/3.0;
			candidate.objectCenter = objectCenter;
			// Example: curvature 0.02, facing range 0.1 and a smooth triangle score 0.02 * 1.8 *
			// 1.15 = 0.0414. The 1.15 and 0.85 factors favour smooth triangles.
			candidate.score = Math.max(0.001, curvature)*(1.0+facingRange*8.0)*(smoothTriangle ? 1.15 : 0.85);
			candidates.add(candidate);
		}
		// Highest score first; region ordering picks the best in each cell, and candidates that
		// get no region slot keep this order.
		Collections.sort(candidates, new Comparator<PanelStrokeCandidate>() {
			public int compare(PanelStrokeCandidate a, PanelStrokeCandidate b) {
				return Double.compare(b.score, a.score);
			}
		});
		boolean[] occupied = new boolean[width*height];
		// Density is 1 without a view or when the setting is NaN or not positive, then clamped to
		// 0.25..4.
		double density = view == null ? 1.0 : view.getPatentShadeLineDensity();
		if(Double.isNaN(density) || density <= 0.0)
			density = 1.0;
		density = Math.max(0.25, Math.min(4.0, density));
		// For a 1200x800 view at density 1: 960000/18000 gives 53 base groups, spacing is
		// round(34/1) = 34 pixels, at most 53 groups are drawn and 3 are picked per region per
		// pass. At density 4, spacing drops to 17 and the group cap reaches 120.
		int baseMaxGroups = Math.max(10, Math.min(60, (width*height)/18000));
		int spacing = Math.max(14, (int)Math.round(34.0/Math.sqrt(density)));
		int maxGroups = Math.max(6, Math.min(120, (int)Math.round(baseMaxGroups*density)));
		int perRegionLimit = Math.max(1, Math.min(8, (int)Math.ceil(3.0*density)));
		// A grid of 6 columns by 4 rows over the object's two longest axes.
		ArrayList<PanelStrokeCandidate> ordered = orderPanelStrokeCandidatesByObjectRegion(candidates, objectBounds, 6, 4, perRegionLimit);
		ArrayList<SvgLine> lines = new ArrayList<SvgLine>();
		// Each filter is read from the view, or 0 without one, and clamped to 0..1.
		double sizeFilter = panelStrokeUnitFilter(view == null ? 0.0 : view.getPatentShadeLineSizeFilter());
		double bendFilter = panelStrokeUnitFilter(view == null ? 0.0 : view.getPatentShadeLineBendFilter());
		double edgeFilter = panelStrokeUnitFilter(view == null ? 0.0 : view.getPatentShadeLineEdgeFilter());
		double companionFilter = panelStrokeUnitFilter(view == null ? 0.0 : view.getPatentShadeLineCompanionFilter());
		int drawn = 0;
		for(int i = 0; i < ordered.size() && drawn < maxGroups; i++) {
			PanelStrokeCandidate candidate = ordered.get(i);
			// A candidate is skipped when any pixel in the square of half-size spacing around its
			// centre is already claimed by an earlier group.
			if(!panelStrokeHasSpacing(candidate, occupied, width, height, spacing))
				continue;
			ArrayList<PanelStrokeChain> chains = panelStrokeContourGroup(candidate, objectMask, scalar, scalarDepth, width, height, sizeFilter, bendFilter, edgeFilter, companionFilter);
			if(chains.isEmpty())
				continue;
			for(PanelStrokeChain chain : chains)
				addPanelStrokeChainLines(lines, chain);
			// Space is claimed only after a group is actually drawn, so candidates that yield no
			// chain block nothing.
			markPanelStrokeSpacing(candidate, occupied, width, height, spacing);
			drawn++;
		}
		return lines;
	}

	/**
	 * Fills each pixel whose centre lies inside the triangle, interpolating depth and scalar with
	 * barycentric weights. A pixel keeps the smaller depth, so where triangles overlap the nearer
	 * one wins whatever the order. Dividing by the signed area makes the weights positive inside
	 * for either winding, and triangles with near-zero area are skipped.
	 */
	private void rasterPanelStrokeScalarTriangle(Vec2 p1, Vec2 p2, Vec2 p3, double z1, double z2, double z3, double s1, double s2, double s3, boolean[] objectMask, double[] scalar, double[] scalarDepth, int width, int height) {
		int minX = Math.max(0, (int)Math.floor(Math.min(p1.x, Math.min(p2.x, p3.x))));
		int maxX = Math.min(width-1, (int)Math.ceil(Math.max(p1.x, Math.max(p2.x, p3.x))));
		int minY = Math.max(0, (int)Math.floor(Math.min(p1.y, Math.min(p2.y, p3.y))));
		int maxY = Math.min(height-1, (int)Math.ceil(Math.max(p1.y, Math.max(p2.y, p3.y))));
		double triArea = area(p1, p2, p3);
		if(Math.abs(triArea) < 1.0e-8)
			return;
		double invArea = 1.0/triArea;
		for(int y = minY; y <= maxY; y++) {
			double py = y+0.5;
			for(int x = minX; x <= maxX; x++) {
				double px = x+0.5;
				double w1 = ((p2.x-px)*(p3.y-py)-(p2.y-py)*(p3.x-px))*invArea;
				double w2 = ((p3.x-px)*(p1.y-py)-(p3.y-py)*(p1.x-px))*invArea;
				double w3 = 1.0-w1-w2;
				// The small negative tolerance lets pixel centres lying exactly on an edge count
				// as inside.
				if(w1 < -1.0e-6 || w2 < -1.0e-6 || w3 < -1.0e-6)
					continue;
				int index = y*width+x;
				double depth = w1*z1+w2*z2+w3*z3;
				// Equal depth does not reject, so a later triangle at the same depth replaces the
				// stored scalar.
				if(depth > scalarDepth[index])
					continue;
				objectMask[index] = true;
				scalar[index] = w1*s1+w2*s2+w3*s3;
				scalarDepth[index] = depth;
			}
		}
	}

	/**
	 * Traces three neighbouring levels, the candidate's mean facing value and 0.03 either side, to
	 * form a small bundle of parallel strokes; each level adds at most one chain. When the
	 * companion filter is above 0.01, only chains with enough parallel neighbours survive.
	 */
	private ArrayList<PanelStrokeChain> panelStrokeContourGroup(PanelStrokeCandidate candidate, boolean[] objectMask, double[] scalar, double[] scalarDepth, int width, int height, double sizeFilter, double bendFilter, double edgeFilter, double companionFilter) {
		double levelStep = 0.03;
		ArrayList<PanelStrokeChain> chains = new ArrayList<PanelStrokeChain>();
		for(int i = -1; i <= 1; i++) {
			PanelStrokeChain chain = findPanelStrokeContour(candidate, objectMask, scalar, scalarDepth, width, height, candidate.scalar+i*levelStep, sizeFilter, bendFilter, edgeFilter);
			if(chain != null)
				chains.add(chain);
		}
		if(companionFilter > 0.01)
			chains = filterPanelStrokeCompanions(chains, candidate, companionFilter);
		return chains;
	}

	private PanelStrokeChain findPanelStrokeContour(PanelStrokeCandidate candidate, boolean[] objectMask, double[] scalar, double[] scalarDepth, int width, int height, double level, double sizeFilter, double bendFilter, double edgeFilter) {
		// A candidate length of 45 gives a search radius of ceil(33.75) = 34 pixels. The window's
		// upper bounds stop at width-2 and height-2 because each cell also reads the pixel to its
		// right and the pixel below.
		int radius = (int)Math.ceil(Math.max(22.0, candidate.length*0.75));
		int minX = Math.max(0, (int)Math.floor(candidate.center.x-radius));
		int maxX = Math.min(width-2, (int)Math.ceil(candidate.center.x+radius));
		int minY = Math.max(0, (int)Math.floor(candidate.center.y-radius));
		int maxY = Math.min(height-2, (int)Math.ceil(candidate.center.y+radius));
		ArrayList<PanelStrokeSegment> segments = new ArrayList<PanelStrokeSegment>();
		for(int y = minY; y <= maxY; y++) {
			int row = y*width;
			for(int x = minX; x <= maxX; x++) {
				int i00 = row+x;
				int i10 = i00+1;
				int i01 = i00+width;
				int i11 = i01+1;
				if(!panelStrokeCellUsable(i00, i10, i01, i11, objectMask, scalar))
					continue;
				// Marching squares: each 2x2 pixel cell contributes the parts of the level line
				// that cross it.
				collectPanelStrokeCellSegments(segments, x, y, level, scalar[i00], scalar[i10], scalar[i01], scalar[i11], scalarDepth[i00], scalarDepth[i10], scalarDepth[i01], scalarDepth[i11]);
			}
		}
		if(segments.isEmpty())
			return null;
		// Segment endpoints within 4 pixels are joined into chains.
		ArrayList<PanelStrokeChain> chains = buildPanelStrokeChains(segments, 4.0);
		PanelStrokeChain best = null;
		double bestScore = Double.POSITIVE_INFINITY;
		for(PanelStrokeChain chain : chains) {
			smoothPanelStrokeChain(chain);
			if(!panelStrokeChainPassesCleanup(chain, candidate, objectMask, width, height, sizeFilter, bendFilter, edgeFilter))
				continue;
			double distance = panelStrokeChainDistance(chain, candidate.center);
			// Chains whose closest point is farther than 0.7 of the search radius are treated as
			// belonging to another area and ignored.
			if(distance > radius*0.70)
				continue;
			// Lower is better, and length up to 60 pixels earns a bonus. A chain 10 pixels away
			// and 60 long scores 10 - 4.8 = 5.2, beating one 6 pixels away and 8 long at 6 - 0.64
			// = 5.36.
			double score = distance-Math.min(60.0, chainLength(chain))*0.08;
			if(score < bestScore) {
				bestScore = score;
				best = chain;
			}
		}
		return best;
	}

	/**
	 * All four corners must be covered by the object and have a scalar; otherwise the cell would
	 * mix in pixels outside the silhouette.
	 */
	private boolean panelStrokeCellUsable(int i00, int i10, int i01, int i11, boolean[] objectMask, double[] scalar) {
		return objectMask[i00] && objectMask[i10] && objectMask[i01] && objectMask[i11] && !Double.isNaN(scalar[i00]) && !Double.isNaN(scalar[i10]) && !Double.isNaN(scalar[i01]) && !Double.isNaN(scalar[i11]);
	}

	/**
	 * Checks the cell's four sides in a fixed loop (along y, along x+1, along y+1, along x) and
	 * records where the level crosses each. Two crossings make one segment. Four crossings, the
	 * saddle case, are paired first with second and third with fourth in that order. Any other
	 * count adds nothing.
	 */
	private void collectPanelStrokeCellSegments(ArrayList<PanelStrokeSegment> segments, int x, int y, double level, double s00, double s10, double s01, double s11, double z00, double z10, double z01, double z11) {
		ArrayList<PanelStrokePoint> hits = new ArrayList<PanelStrokePoint>(4);
		addPanelStrokeEdgeHit(hits, x, y, x+1, y, z00, z10, s00, s10, level);
		addPanelStrokeEdgeHit(hits, x+1, y, x+1, y+1, z10, z11, s10, s11, level);
		addPanelStrokeEdgeHit(hits, x+1, y+1, x, y+1, z11, z01, s11, s01, level);
		addPanelStrokeEdgeHit(hits, x, y+1, x, y, z01, z00, s01, s00, level);
		if(hits.size() == 2)
			segments.add(new PanelStrokeSegment(hits.get(0), hits.get(1)));
		else if(hits.size() == 4) {
			segments.add(new PanelStrokeSegment(hits.get(0), hits.get(1)));
			segments.add(new PanelStrokeSegment(hits.get(2), hits.get(3)));
		}
	}

	/**
	 * Linear interpolation along one cell side: with s1 = 0.4, s2 = 0.6 and level 0.45, d1 =
	 * -0.05, d2 = 0.15, and t = 0.05/0.2 = 0.25 of the way from the first corner. Depth is
	 * interpolated with the same t.
	 */
	private void addPanelStrokeEdgeHit(ArrayList<PanelStrokePoint> hits, double x1, double y1, double x2, double y2, double z1, double z2, double s1, double s2, double level) {
		double d1 = s1-level;
		double d2 = s2-level;
		// Both corners on the same side of the level, or both exactly on it (d1 == d2), give no
		// crossing.
		if((d1 < 0 && d2 < 0) || (d1 > 0 && d2 > 0) || d1 == d2)
			return;
		double t = d1/(d1-d2);
		if(t < 0 || t > 1)
			return;
		hits.add(new PanelStrokePoint(new Vec2(x1+(x2-x1)*t, y1+(y2-y1)*t), z1+(z2-z1)*t));
	}

	/**
	 * Starts with one two-point chain per segment, then repeatedly joins the first pair of chains
	 * whose endpoints lie within joinDistance. The scan restarts after each join and stops when a
	 * full pass joins nothing. Depths travel in a parallel list with the points.
	 */
	private ArrayList<PanelStrokeChain> buildPanelStrokeChains(ArrayList<PanelStrokeSegment> segments, double joinDistance) {
		ArrayList<PanelStrokeChain> chains = new ArrayList<PanelStrokeChain>();
		double join2 = joinDistance*joinDistance;
		for(PanelStrokeSegment segment : segments) {
			PanelStrokeChain chain = new PanelStrokeChain();
			chain.points.add(segment.a.p);
			chain.depths.add(Double.valueOf(segment.a.z));
			chain.points.add(segment.b.p);
			chain.depths.add(Double.valueOf(segment.b.z));
			chains.add(chain);
		}
		boolean merged;
		do {
			merged = false;
			for(int i = 0; i < chains.size() && !merged; i++) {
				for(int j = i+1; j < chains.size(); j++) {
					if(tryMergePanelStrokeChains(chains.get(i), chains.get(j), join2)) {
						chains.remove(j);
						merged = true;
						break;
					}
				}
			}
		} while(merged);
		return chains;
	}

	/**
	 * The four endpoint pairings are tried in a fixed order and the first match wins; b is always
	 * absorbed into a, so the caller must remove b afterwards.
	 */
	private boolean tryMergePanelStrokeChains(PanelStrokeChain a, PanelStrokeChain b, double join2) {
		Vec2 aStart = a.points.get(0);
		Vec2 aEnd = a.points.get(a.points.size()-1);
		Vec2 bStart = b.points.get(0);
		Vec2 bEnd = b.points.get(b.points.size()-1);
		if(aEnd.distance2(bStart) <= join2) {
			appendPanelStrokeChain(a, b, false, false);
			return true;
		}
		if(aEnd.distance2(bEnd) <= join2) {
			appendPanelStrokeChain(a, b, true, false);
			return true;
		}
		if(aStart.distance2(bEnd) <= join2) {
			appendPanelStrokeChain(a, b, false, true);
			return true;
		}
		if(aStart.distance2(bStart) <= join2) {
			appendPanelStrokeChain(a, b, true, true);
			return true;
		}
		return false;
	}

	/**
	 * Copies source, reversed when asked, onto one end of target and skips the source point that
	 * coincides with target's end: its first point when appending, its last when prepending.
	 * Example: prepending [p0, p1, p2] to [q0, q1] gives [p0, p1, q0, q1], with p2 taken to sit at
	 * q0.
	 */
	private void appendPanelStrokeChain(PanelStrokeChain target, PanelStrokeChain source, boolean reverseSource, boolean prepend) {
		ArrayList<Vec2> pts = new ArrayList<Vec2>();
		ArrayList<Double> depths = new ArrayList<Double>();
		for(int i = 0; i < source.points.size(); i++) {
			int index = reverseSource ? source.points.size()-1-i : i;
			pts.add(source.points.get(index));
			depths.add(source.depths.get(index));
		}
		if(prepend) {
			for(int i = pts.size()-2; i >= 0; i--) {
				target.points.add(0, pts.get(i));
				target.depths.add(0, depths.get(i));
			}
		}
		else {
			for(int i = 1; i < pts.size(); i++) {
				target.points.add(pts.get(i));
				target.depths.add(depths.get(i));
			}
		}
	}

	/**
	 * Two passes of 1-2-1 weighted averaging move interior points while the endpoints stay fixed.
	 * The point count never changes, so the parallel depth list still matches by index; depths are
	 * not smoothed.
	 */
	private void smoothPanelStrokeChain(PanelStrokeChain chain) {
		if(chain.points.size() < 3)
			return;
		for(int pass = 0; pass < 2; pass++) {
			ArrayList<Vec2> smoothed = new ArrayList<Vec2>(chain.points.size());
			smoothed.add(new Vec2(chain.points.get(0)));
			for(int i = 1; i < chain.points.size()-1; i++) {
				Vec2 prev = chain.points.get(i-1);
				Vec2 cur = chain.points.get(i);
				Vec2 next = chain.points.get(i+1);
				smoothed.add(new Vec2((prev.x+2.0*cur.x+next.x)*0.25, (prev.y+2.0*cur.y+next.y)*0.25));
			}
			smoothed.add(new Vec2(chain.points.get(chain.points.size()-1)));
			chain.points = smoothed;
		}
	}

	/**
	 * Rejects chains that are too short, too winding, turning too much or too close to the
	 * silhouette. Minimum length is 8 plus sizeFilter times the candidate length * 0.32 clamped to
	 * 8..34; sizeFilter 0.5 with length 45 gives 8 + 0.5 * 14.4 = 15.2 pixels.
	 */
	private boolean panelStrokeChainPassesCleanup(PanelStrokeChain chain, PanelStrokeCandidate candidate, boolean[] objectMask, int width, int height, double sizeFilter, double bendFilter, double edgeFilter) {
		if(chain.points.size() < 3)
			return false;
		double length = chainLength(chain);
		double minLength = 8.0+sizeFilter*Math.min(34.0, Math.max(8.0, candidate.length*0.32));
		if(length < minLength)
			return false;
		Vec2 first = chain.points.get(0);
		Vec2 last = chain.points.get(chain.points.size()-1);
		double endpointDistance = first.distance(last);
		// A chain whose ends meet has no endpoint distance, so the winding ratio is not tested for
		// it. The allowed ratio of length to endpoint distance falls from 3.2 at bendFilter 0 to
		// 1.6 at bendFilter 1.
		if(endpointDistance > 1.0e-6) {
			double tortuosity = length/endpointDistance;
			double maxTortuosity = 3.2-bendFilter*1.6;
			if(tortuosity > maxTortuosity)
				return false;
		}
		double turn = panelStrokeTotalTurn(chain);
		// The total turn limit falls from 2.4 pi at bendFilter 0 to 1.15 pi at bendFilter 1.
		double maxTurn = Math.PI*(2.4-bendFilter*1.25);
		if(turn > maxTurn)
			return false;
		// Clearance in pixels is round(edgeFilter * 6); at 0 the clearance check is skipped.
		int edgePadding = (int)Math.round(edgeFilter*6.0);
		return edgePadding <= 0 || panelStrokeChainHasEdgeClearance(chain, objectMask, width, height, edgePadding);
	}

	/**
	 * Adds up the absolute angle between successive segment directions; zero-length segments are
	 * skipped and the dot product is clamped so acos never gets a value outside -1..1.
	 */
	private double panelStrokeTotalTurn(PanelStrokeChain chain) {
		double turn = 0.0;
		Vec2 previous = null;
		for(int i = 0; i < chain.points.size()-1; i++) {
			Vec2 delta = chain.points.get(i+1).minus(chain.points.get(i));
			double len = delta.length();
			if(len < 1.0e-6)
				continue;
			Vec2 dir = delta.times(1.0/len);
			if(previous != null) {
				double dot = Math.max(-1.0, Math.min(1.0, previous.dot(dir)));
				turn += Math.acos(dot);
			}
			previous = dir;
		}
		return turn;
	}

	private boolean panelStrokeChainHasEdgeClearance(PanelStrokeChain chain, boolean[] objectMask, int width, int height, int edgePadding) {
		// Checks roughly a dozen evenly spaced points, plus the last point, which the stride might
		// miss.
		int step = Math.max(1, chain.points.size()/12);
		for(int i = 0; i < chain.points.size(); i += step) {
			if(!panelStrokeInteriorPoint(chain.points.get(i), objectMask, width, height, edgePadding))
				return false;
		}
		return panelStrokeInteriorPoint(chain.points.get(chain.points.size()-1), objectMask, width, height, edgePadding);
	}

	private double panelStrokeChainDistance(PanelStrokeChain chain, Vec2 center) {
		double best = Double.POSITIVE_INFINITY;
		for(Vec2 p : chain.points)
			best = Math.min(best, p.distance(center));
		return best;
	}

	private double chainLength(PanelStrokeChain chain) {
		double length = 0.0;
		for(int i = 0; i < chain.points.size()-1; i++)
			length += chain.points.get(i).distance(chain.points.get(i+1));
		return length;
	}

	/**
	 * Keeps only chains that have enough parallel, nearby partners within the same group. With
	 * fewer than two chains nothing can qualify, so the result is empty and the group is skipped.
	 */
	private ArrayList<PanelStrokeChain> filterPanelStrokeCompanions(ArrayList<PanelStrokeChain> chains, PanelStrokeCandidate candidate, double companionFilter) {
		ArrayList<PanelStrokeChain> filtered = new ArrayList<PanelStrokeChain>();
		if(chains.size() < 2)
			return filtered;
		for(int i = 0; i < chains.size(); i++) {
			int companions = 0;
			for(int j = 0; j < chains.size(); j++) {
				if(i != j && panelStrokeChainsAreCompanions(chains.get(i), chains.get(j), candidate, companionFilter))
					companions++;
			}
			// A filter above 0.72 requires two partners; the group has at most three chains, so
			// then all three must be mutual partners.
			int required = companionFilter > 0.72 ? 2 : 1;
			if(companions >= required)
				filtered.add(chains.get(i));
		}
		return filtered;
	}

	private boolean panelStrokeChainsAreCompanions(PanelStrokeChain a, PanelStrokeChain b, PanelStrokeCandidate candidate, double companionFilter) {
		Vec2 dirA = panelStrokeChainDirection(a);
		Vec2 dirB = panelStrokeChainDirection(b);
		if(dirA == null || dirB == null)
			return false;
		// Partners must be close to parallel and near each other. With filter 0.5 the directions
		// need |dot| >= 0.725, and a candidate of length 45 allows max(10, 45 * 0.6) = 27 pixels
		// between them.
		double minParallel = 0.55+companionFilter*0.35;
		if(Math.abs(dirA.dot(dirB)) < minParallel)
			return false;
		double maxDistance = Math.max(10.0, candidate.length*(0.75-companionFilter*0.30));
		return panelStrokeChainDistanceBetween(a, b) <= maxDistance;
	}

	/**
	 * Direction runs from first to last point, so a closed chain has none and cannot pair with any
	 * chain.
	 */
	private Vec2 panelStrokeChainDirection(PanelStrokeChain chain) {
		if(chain.points.size() < 2)
			return null;
		Vec2 dir = chain.points.get(chain.points.size()-1).minus(chain.points.get(0));
		double len = dir.length();
		if(len < 1.0e-6)
			return null;
		return dir.times(1.0/len);
	}

	/**
	 * Closest distance between points sampled about eight per chain, which bounds the cost for
	 * long chains.
	 */
	private double panelStrokeChainDistanceBetween(PanelStrokeChain a, PanelStrokeChain b) {
		double best = Double.POSITIVE_INFINITY;
		int stepA = Math.max(1, a.points.size()/8);
		int stepB = Math.max(1, b.points.size()/8);
		for(int i = 0; i < a.points.size(); i += stepA) {
			for(int j = 0; j < b.points.size(); j += stepB)
				best = Math.min(best, a.points.get(i).distance(b.points.get(j)));
		}
		return best;
	}

	private void addPanelStrokeChainLines(ArrayList<SvgLine> lines, PanelStrokeChain chain) {
		for(int i = 0; i < chain.points.size()-1; i++) {
			Vec2 a = chain.points.get(i);
			Vec2 b = chain.points.get(i+1);
			if(a.distance(b) < 0.5)
				continue;
			// The depth index is clamped to the last entry so a shorter depth list cannot be
			// overrun.
			lines.add(new SvgLine(a, b, SVG_HATCH, chain.depths.get(i).doubleValue(), chain.depths.get(Math.min(i+1, chain.depths.size()-1)).doubleValue()));
		}
	}

	private boolean panelStrokeInteriorPoint(Vec2 p, boolean[] objectMask, int width, int height, int radius) {
		return panelStrokeInteriorPoint((int)Math.round(p.x), (int)Math.round(p.y), objectMask, width, height, radius);
	}

	/**
	 * True only when the pixel and every pixel in the disc of the given radius around it lie
	 * inside the image and inside the object mask; a disc crossing the image border fails.
	 */
	private boolean panelStrokeInteriorPoint(int x, int y, boolean[] objectMask, int width, int height, int radius) {
		if(x < 0 || y < 0 || x >= width || y >= height)
			return false;
		if(!objectMask[y*width+x])
			return false;
		int r = Math.max(0, radius);
		for(int dy = -r; dy <= r; dy++) {
			int yy = y+dy;
			if(yy < 0 || yy >= height)
				return false;
			for(int dx = -r; dx <= r; dx++) {
				if(dx*dx+dy*dy > r*r)
					continue;
				int xx = x+dx;
				if(xx < 0 || xx >= width || !objectMask[yy*width+xx])
					return false;
			}
		}
		return true;
	}

	/**
	 * Square neighbourhood of half-size spacing, clipped to the image; it is kept in step with
	 * markPanelStrokeSpacing.
	 */
	private boolean panelStrokeHasSpacing(PanelStrokeCandidate candidate, boolean[] occupied, int width, int height, int spacing) {
		int minX = Math.max(0, (int)Math.floor(candidate.center.x-spacing));
		int maxX = Math.min(width-1, (int)Math.ceil(candidate.center.x+spacing));
		int minY = Math.max(0, (int)Math.floor(candidate.center.y-spacing));
		int maxY = Math.min(height-1, (int)Math.ceil(candidate.center.y+spacing));
		for(int y = minY; y <= maxY; y++) {
			for(int x = minX; x <= maxX; x++) {
				if(occupied[y*width+x])
					return false;
			}
		}
		return true;
	}

	private void markPanelStrokeSpacing(PanelStrokeCandidate candidate, boolean[] occupied, int width, int height, int spacing) {
		int minX = Math.max(0, (int)Math.floor(candidate.center.x-spacing));
		int maxX = Math.min(width-1, (int)Math.ceil(candidate.center.x+spacing));
		int minY = Math.max(0, (int)Math.floor(candidate.center.y-spacing));
		int maxY = Math.min(height-1, (int)Math.ceil(candidate.center.y+spacing));
		for(int y = minY; y <= maxY; y++) {
			for(int x = minX; x <= maxX; x++)
				occupied[y*width+x] = true;
		}
	}

	/**
	 * Interior radius by projected span in pixels: under 320 gives 1, under 620 gives 3, otherwise
	 * 5.
	 */
	private int panelStrokeCenterInteriorRadius(double projectedSpan) {
		if(projectedSpan < 320)
			return 1;
		if(projectedSpan < 620)
			return 3;
		return 5;
	}

	/**
	 * NaN becomes 0, and every other value is clamped to 0..1.
	 */
	private double panelStrokeUnitFilter(double value) {
		if(Double.isNaN(value))
			return 0.0;
		return Math.max(0.0, Math.min(1.0, value));
	}

	/**
	 * Larger side of the screen bounding box of visible front triangles, never less than 1; with
	 * no such triangle it returns 1.
	 */
	private double projectedVisibleSpan(Vec2[] pos, boolean[] visible, boolean[] front, RenderingTriangle[] triangles) {
		double minX = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		for(int i = 0; i < triangles.length; i++) {
			if(!visible[i] || !front[i])
				continue;
			RenderingTriangle tri = triangles[i];
			minX = Math.min(minX, Math.min(pos[tri.v1].x, Math.min(pos[tri.v2].x, pos[tri.v3].x)));
			maxX = Math.max(maxX, Math.max(pos[tri.v1].x, Math.max(pos[tri.v2].x, pos[tri.v3].x)));
			minY = Math.min(minY, Math.min(pos[tri.v1].y, Math.min(pos[tri.v2].y, pos[tri.v3].y)));
			maxY = Math.max(maxY, Math.max(pos[tri.v1].y, Math.max(pos[tri.v2].y, pos[tri.v3].y)));
		}
		if(!Double.isFinite(minX) || !Double.isFinite(minY))
			return 1.0;
		return Math.max(1.0, Math.max(maxX-minX, maxY-minY));
	}

	/**
	 * Object-space box of visible front triangles in the layout minX, maxX, minY, maxY, minZ, maxZ
	 * that the axis helpers index by axis*2. Without any such triangle a unit box is returned.
	 */
	private double[] panelStrokeVisibleObjectBounds(RenderingMesh mesh, boolean[] visible, boolean[] front, RenderingTriangle[] triangles) {
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		double maxZ = Double.NEGATIVE_INFINITY;
		for(int i = 0; i < triangles.length; i++) {
			if(!visible[i] || !front[i])
				continue;
			RenderingTriangle tri = triangles[i];
			Vec3 a = mesh.vert[tri.v1];
			Vec3 b = mesh.vert[tri.v2];
			Vec3 c = mesh.vert[tri.v3];
			minX = Math.min(minX, Math.min(a.x, Math.min(b.x, c.x)));
			minY = Math.min(minY, Math.min(a.y, Math.min(b.y, c.y)));
			minZ = Math.min(minZ, Math.min(a.z, Math.min(b.z, c.z)));
			maxX = Math.max(maxX, Math.max(a.x, Math.max(b.x, c.x)));
			maxY = Math.max(maxY, Math.max(a.y, Math.max(b.y, c.y)));
			maxZ = Math.max(maxZ, Math.max(a.z, Math.max(b.z, c.z)));
		}
		if(!Double.isFinite(minX))
			return new double[] { 0.0, 1.0, 0.0, 1.0, 0.0, 1.0 };
		return new double[] { minX, maxX, minY, maxY, minZ, maxZ };
	}

	/**
	 * Lays a columns x rows grid over the object's longest and second-longest axes. Each pass
	 * takes the best unpicked candidate from every cell, for up to perRegionLimit passes, so high
	 * scores in one area cannot use up the group budget. Candidates not picked follow in their
	 * incoming order, and the selected flags are cleared before returning.
	 */
	private ArrayList<PanelStrokeCandidate> orderPanelStrokeCandidatesByObjectRegion(ArrayList<PanelStrokeCandidate> candidates, double[] objectBounds, int regionColumns, int regionRows, int perRegionLimit) {
		ArrayList<PanelStrokeCandidate> ordered = new ArrayList<PanelStrokeCandidate>();
		int columns = Math.max(1, regionColumns);
		int rows = Math.max(1, regionRows);
		int limit = Math.max(1, perRegionLimit);
		int axisA = panelStrokePrimaryAxis(objectBounds, -1);
		int axisB = panelStrokePrimaryAxis(objectBounds, axisA);
		double minA = panelStrokeAxisMin(objectBounds, axisA);
		double minB = panelStrokeAxisMin(objectBounds, axisB);
		double spanA = Math.max(1.0e-9, panelStrokeAxisMax(objectBounds, axisA)-minA);
		double spanB = Math.max(1.0e-9, panelStrokeAxisMax(objectBounds, axisB)-minB);
		for(int pass = 0; pass < limit; pass++) {
			for(int row = 0; row < rows; row++) {
				for(int column = 0; column < columns; column++) {
					PanelStrokeCandidate best = null;
					for(PanelStrokeCandidate candidate : candidates) {
						if(candidate.selected)
							continue;
						// Cell index from the candidate's object-space centre: with axis minimum
						// 0, span 10, value 7.3 and 6 columns, floor(4.38) = 4; values on the
						// upper bound are clamped into the last cell.
						int cx = Math.max(0, Math.min(columns-1, (int)Math.floor(((panelStrokeAxisValue(candidate.objectCenter, axisA)-minA)/spanA)*columns)));
						int cy = Math.max(0, Math.min(rows-1, (int)Math.floor(((panelStrokeAxisValue(candidate.objectCenter, axisB)-minB)/spanB)*rows)));
						if(cx != column || cy != row)
							continue;
						if(best == null || candidate.score > best.score)
							best = candidate;
					}
					if(best != null) {
						best.selected = true;
						ordered.add(best);
					}
				}
			}
		}
		for(PanelStrokeCandidate candidate : candidates) {
			if(!candidate.selected)
				ordered.add(candidate);
			candidate.selected = false;
		}
		return ordered;
	}

	/**
	 * Axis with the largest span, skipping excludeAxis; strict comparison means ties go to the
	 * lower axis index.
	 */
	private int panelStrokePrimaryAxis(double[] bounds, int excludeAxis) {
		int bestAxis = -1;
		double bestSpan = -1.0;
		for(int axis = 0; axis < 3; axis++) {
			if(axis == excludeAxis)
				continue;
			double span = panelStrokeAxisMax(bounds, axis)-panelStrokeAxisMin(bounds, axis);
			if(span > bestSpan) {
				bestSpan = span;
				bestAxis = axis;
			}
		}
		return Math.max(0, bestAxis);
	}

	private double panelStrokeAxisMin(double[] bounds, int axis) {
		return bounds[axis*2];
	}

	private double panelStrokeAxisMax(double[] bounds, int axis) {
		return bounds[axis*2+1];
	}

	private double panelStrokeAxisValue(Vec3 p, int axis) {
		return axis == 0 ? p.x : (axis == 1 ? p.y : p.z);
	}

	/**
	 * Returns a screen direction for a stroke running across the surface's bend. It picks the
	 * triangle edge whose end normals differ most (the v1 to v2 edge by default) and crosses it
	 * with the face normal to get a tangent perpendicular to that edge. It then projects a segment
	 * through the centre along that tangent. Returns null on missing normals, degenerate vectors,
	 * or when the projected segment is shorter than one pixel.
	 */
	private Vec2 patentStandardShadeSurfaceDirection(RenderingMesh mesh, RenderingTriangle tri, Vec3 center, Camera camera) {
		Vec3 n1 = mesh.norm[tri.n1];
		Vec3 n2 = mesh.norm[tri.n2];
		Vec3 n3 = mesh.norm[tri.n3];
		if(n1 == null || n2 == null || n3 == null)
			return null;
		double d12 = 1.0-n1.dot(n2);
		double d23 = 1.0-n2.dot(n3);
		double d31 = 1.0-n3.dot(n1);
		Vec3 curvatureDir = mesh.vert[tri.v2].minus(mesh.vert[tri.v1]);
		if(d23 > d12 && d23 >= d31)
			curvatureDir = mesh.vert[tri.v3].minus(mesh.vert[tri.v2]);
		else if(d31 > d12 && d31 > d23)
			curvatureDir = mesh.vert[tri.v1].minus(mesh.vert[tri.v3]);
		if(curvatureDir.length() < 1.0e-9)
			return null;
		curvatureDir.normalize();
		Vec3 normal = mesh.faceNorm[tri.index];
		if(normal == null || normal.length() < 1.0e-9) {
			// Without a usable face normal, the sum of the vertex normals stands in.
			normal = n1.plus(n2).plus(n3);
			if(normal.length() < 1.0e-9)
				return null;
			normal.normalize();
		}
		Vec3 lineDir = normal.cross(curvatureDir);
		if(lineDir.length() < 1.0e-9)
			return null;
		lineDir.normalize();
		double scale = Math.max(mesh.vert[tri.v1].distance(mesh.vert[tri.v2]), Math.max(mesh.vert[tri.v2].distance(mesh.vert[tri.v3]), mesh.vert[tri.v3].distance(mesh.vert[tri.v1])));
		if(scale < 1.0e-9)
			scale = 1.0;
		// The projected segment spans three times the longest edge on each side of the centre.
		scale *= 3.0;
		Vec2 a = camera.getObjectToScreen().timesXY(center.minus(lineDir.times(scale)));
		Vec2 b = camera.getObjectToScreen().timesXY(center.plus(lineDir.times(scale)));
		Vec2 dir = b.minus(a);
		double len = dir.length();
		if(len < 1.0)
			return null;
		return dir.times(1.0/len);
	}

	/**
	 * Solves for the screen-space gradient of the scalar over the triangle and returns the unit
	 * vector perpendicular to it, the direction along which the scalar stays constant. If the
	 * triangle is degenerate or the gradient is nearly zero, the longest edge's direction is used,
	 * and null is returned when that edge is shorter than one pixel.
	 */
	private Vec2 patentStandardShadeDirection(Vec2 p1, Vec2 p2, Vec2 p3, double s1, double s2, double s3) {
		double det = (p2.x-p1.x)*(p3.y-p1.y)-(p3.x-p1.x)*(p2.y-p1.y);
		if(Math.abs(det) > 1.0e-6) {
			double ds2 = s2-s1;
			double ds3 = s3-s1;
			double gradX = (ds2*(p3.y-p1.y)-ds3*(p2.y-p1.y))/det;
			double gradY = ((p2.x-p1.x)*ds3-(p3.x-p1.x)*ds2)/det;
			double gradLen = Math.sqrt(gradX*gradX+gradY*gradY);
			if(gradLen > 1.0e-5)
				return new Vec2(-gradY/gradLen, gradX/gradLen);
		}
		Vec2 a = p2.minus(p1);
		Vec2 b = p3.minus(p2);
		Vec2 c = p1.minus(p3);
		Vec2 longest = a;
		if(b.length2() > longest.length2())
			longest = b;
		if(c.length2() > longest.length2())
			longest = c;
		double len = longest.length();
		if(len < 1.0)
			return null;
		return longest.times(1.0/len);
	}

	/**
	 * Greedily attaches each line to the first chain it fits, then merges chains until no pair
	 * fits, smooths them, drops chains shorter than minLength, and writes the rest back as
	 * segments. Every segment of a chain gets that chain's average midpoint depth.
	 */
	private ArrayList<SvgLine> mergeShadingLines(ArrayList<SvgLine> lines, double joinDistance, double directionDotThreshold, double minLength) {
		ArrayList<SvgChain> chains = new ArrayList<SvgChain>();
		for(int i = 0; i < lines.size(); i++) {
			SvgLine line = lines.get(i);
			boolean attached = false;
			for(int j = 0; j < chains.size(); j++) {
				if(attachToChain(chains.get(j), line, joinDistance, directionDotThreshold)) {
					attached = true;
					break;
				}
			}
			if(!attached)
				chains.add(new SvgChain(line));
		}
		boolean mergedAny;
		do {
			mergedAny = false;
			for(int i = 0; i < chains.size() && !mergedAny; i++) {
				for(int j = i+1; j < chains.size(); j++) {
					if(mergeChains(chains.get(i), chains.get(j), joinDistance, directionDotThreshold)) {
						chains.remove(j);
						mergedAny = true;
						break;
					}
				}
			}
		} while(mergedAny);
		ArrayList<SvgLine> merged = new ArrayList<SvgLine>();
		for(int i = 0; i < chains.size(); i++) {
			SvgChain chain = chains.get(i);
			smoothChain(chain);
			if(chainLength(chain) < minLength)
				continue;
			double depth = chain.depth();
			for(int j = 0; j < chain.points.size()-1; j++) {
				Vec2 a = chain.points.get(j);
				Vec2 b = chain.points.get(j+1);
				if(a.distance(b) >= 0.5)
					merged.add(new SvgLine(a, b, SVG_HATCH, depth, depth));
			}
		}
		return merged;
	}

	/**
	 * A line joins a chain end when it lies within joinDistance of that end and runs roughly along
	 * the chain's end direction. The line's other endpoint becomes the chain's new end, so the
	 * touching endpoint is not duplicated.
	 */
	private boolean attachToChain(SvgChain chain, SvgLine line, double joinDistance, double directionDotThreshold) {
		Vec2 start = chain.points.get(0);
		Vec2 next = chain.points.get(Math.min(1, chain.points.size()-1));
		Vec2 end = chain.points.get(chain.points.size()-1);
		Vec2 prev = chain.points.get(Math.max(chain.points.size()-2, 0));
		if(canJoin(next.minus(start), line.b.minus(line.a), directionDotThreshold) && start.distance(line.b) <= joinDistance) {
			chain.points.add(0, new Vec2(line.a));
			chain.addDepth(line);
			return true;
		}
		if(canJoin(next.minus(start), line.a.minus(line.b), directionDotThreshold) && start.distance(line.a) <= joinDistance) {
			chain.points.add(0, new Vec2(line.b));
			chain.addDepth(line);
			return true;
		}
		if(canJoin(end.minus(prev), line.a.minus(line.b), directionDotThreshold) && end.distance(line.a) <= joinDistance) {
			chain.points.add(new Vec2(line.b));
			chain.addDepth(line);
			return true;
		}
		if(canJoin(end.minus(prev), line.b.minus(line.a), directionDotThreshold) && end.distance(line.b) <= joinDistance) {
			chain.points.add(new Vec2(line.a));
			chain.addDepth(line);
			return true;
		}
		return false;
	}

	/**
	 * Four end pairings are tried in order. Where b must be reversed, its points are inserted one
	 * at a time at the front or added from its far end. The shared endpoint of b is skipped in
	 * each case, and depth totals are combined.
	 */
	private boolean mergeChains(SvgChain a, SvgChain b, double joinDistance, double directionDotThreshold) {
		Vec2 aStart = a.points.get(0);
		Vec2 aNext = a.points.get(Math.min(1, a.points.size()-1));
		Vec2 aEnd = a.points.get(a.points.size()-1);
		Vec2 aPrev = a.points.get(Math.max(a.points.size()-2, 0));
		Vec2 bStart = b.points.get(0);
		Vec2 bNext = b.points.get(Math.min(1, b.points.size()-1));
		Vec2 bEnd = b.points.get(b.points.size()-1);
		Vec2 bPrev = b.points.get(Math.max(b.points.size()-2, 0));
		if(aEnd.distance(bStart) <= joinDistance && canJoin(aEnd.minus(aPrev), bNext.minus(bStart), directionDotThreshold)) {
			for(int i = 1; i < b.points.size(); i++)
				a.points.add(new Vec2(b.points.get(i)));
			a.addDepth(b);
			return true;
		}
		if(aStart.distance(bEnd) <= joinDistance && canJoin(aNext.minus(aStart), bEnd.minus(bPrev), directionDotThreshold)) {
			for(int i = b.points.size()-2; i >= 0; i--)
				a.points.add(0, new Vec2(b.points.get(i)));
			a.addDepth(b);
			return true;
		}
		if(aStart.distance(bStart) <= joinDistance && canJoin(aNext.minus(aStart), bStart.minus(bNext), directionDotThreshold)) {
			for(int i = 1; i < b.points.size(); i++)
				a.points.add(0, new Vec2(b.points.get(i)));
			a.addDepth(b);
			return true;
		}
		if(aEnd.distance(bEnd) <= joinDistance && canJoin(aEnd.minus(aPrev), bPrev.minus(bEnd), directionDotThreshold)) {
			for(int i = b.points.size()-2; i >= 0; i--)
				a.points.add(new Vec2(b.points.get(i)));
			a.addDepth(b);
			return true;
		}
		return false;
	}

	/**
	 * Only the undirected angle matters, because |dot| lets opposite directions join; vectors
	 * shorter than 0.001 never join. The vectors passed in are normalized in place.
	 */
	private boolean canJoin(Vec2 d1, Vec2 d2, double directionDotThreshold) {
		if(d1.length2() < 1.0e-6 || d2.length2() < 1.0e-6)
			return false;
		d1.normalize();
		d2.normalize();
		return Math.abs(d1.dot(d2)) >= directionDotThreshold;
	}

	/**
	 * Same two-pass 1-2-1 smoothing as smoothPanelStrokeChain, with fixed endpoints.
	 */
	private void smoothChain(SvgChain chain) {
		if(chain.points.size() < 3)
			return;
		for(int pass = 0; pass < 2; pass++) {
			ArrayList<Vec2> smoothed = new ArrayList<Vec2>(chain.points.size());
			smoothed.add(new Vec2(chain.points.get(0)));
			for(int i = 1; i < chain.points.size()-1; i++) {
				Vec2 prev = chain.points.get(i-1);
				Vec2 cur = chain.points.get(i);
				Vec2 next = chain.points.get(i+1);
				smoothed.add(new Vec2((prev.x+2.0*cur.x+next.x)*0.25, (prev.y+2.0*cur.y+next.y)*0.25));
			}
			smoothed.add(new Vec2(chain.points.get(chain.points.size()-1)));
			chain.points = smoothed;
		}
	}

	private double chainLength(SvgChain chain) {
		double length = 0.0;
		for(int i = 0; i < chain.points.size()-1; i++)
			length += chain.points.get(i).distance(chain.points.get(i+1));
		return length;
	}

	/**
	 * Polyline under construction in mergeShadingLines; depth is the average of the midpoint
	 * depths of every line it absorbed.
	 */
	private static final class SvgChain {
		ArrayList<Vec2> points = new ArrayList<Vec2>();
		double depthSum;
		int depthCount;

		SvgChain(SvgLine line) {
			points.add(new Vec2(line.a));
			points.add(new Vec2(line.b));
			addDepth(line);
		}

		void addDepth(SvgLine line) {
			depthSum += (line.za+line.zb)*0.5;
			depthCount++;
		}

		void addDepth(SvgChain chain) {
			depthSum += chain.depthSum;
			depthCount += chain.depthCount;
		}

		double depth() {
			return depthCount == 0 ? 0.0 : depthSum/depthCount;
		}
	}

	/**
	 * Draws parallel hatch lines across each front face at HATCH_SPACING intervals along a fixed
	 * slanted direction. Offsets are aligned to a grid shifted by phase = |seed % 5|, a value from
	 * 0 to 4. For example, min 23.4 with phase 3 starts at floor(20.4/7) * 7 + 3 = 17, then 24,
	 * 31, and so on. Offsets that miss the face give fewer than two hits and no line; segments of
	 * 3 pixels or less are dropped.
	 */
	private ArrayList<SvgLine> collectHatches(ArrayList<SvgFace> faces, int seed) {
		ArrayList<SvgLine> hatches = new ArrayList<SvgLine>();
		double phase = Math.abs(seed%5);
		Vec2 dir = new Vec2(1.0, -0.72);
		double len = Math.sqrt(dir.x*dir.x+dir.y*dir.y);
		dir.x /= len;
		dir.y /= len;
		Vec2 normal = new Vec2(-dir.y, dir.x);
		for(SvgFace face : faces) {
			double min = Math.min(project(face.a, normal), Math.min(project(face.b, normal), project(face.c, normal)));
			double max = Math.max(project(face.a, normal), Math.max(project(face.b, normal), project(face.c, normal)));
			double start = Math.floor((min-phase)/HATCH_SPACING)*HATCH_SPACING+phase;
			for(double d = start; d <= max; d += HATCH_SPACING) {
				ArrayList<Vec2> hits = new ArrayList<Vec2>(3);
				addHatchHit(hits, face.a, face.b, normal, d);
				addHatchHit(hits, face.b, face.c, normal, d);
				addHatchHit(hits, face.c, face.a, normal, d);
				if(hits.size() >= 2) {
					Vec2 p1 = hits.get(0);
					Vec2 p2 = hits.get(1);
					if(p1.distance(p2) > 3.0)
						hatches.add(new SvgLine(p1, p2, SVG_HATCH, face.depth, face.depth));
				}
			}
		}
		return hatches;
	}

	/**
	 * Writes each front face of the object as a polygon inside a group whose id comes from the
	 * object's id.
	 */
	private void writeObjectFaces(PrintWriter out, SvgObject object) {
		out.println("    <g id=\"object-" + xml(object.id) + "\" data-name=\"" + xml(object.name) + "\">");
		for(SvgFace face : object.faces)
			out.println("      <polygon points=\"" + pts(face.a, face.b, face.c) + "\"/>");
		out.println("    </g>");
	}

	private void writeObjectShading(PrintWriter out, SvgObject object) {
		out.println("    <g id=\"shading-" + xml(object.id) + "\" data-name=\"" + xml(object.name) + "\">");
		// Stroke is passed as null so each line inherits the shading group's stroke.
		for(SvgLine line : object.hatches)
			out.println("      " + line(line, null));
		out.println("    </g>");
	}

	private void writeObjectEdges(PrintWriter out, SvgObject object) {
		out.println("    <g id=\"edges-" + xml(object.id) + "\" data-name=\"" + xml(object.name) + "\">");
		for(SvgLine line : object.lines)
			out.println("      " + line(line, line.stroke));
		out.println("    </g>");
	}

	/**
	 * Shows a combo box preselected with the view's current shading mode, or None when that mode
	 * is not listed. Returns -1 on cancel or close, otherwise the chosen mode; labels and mode
	 * numbers share indices.
	 */
	private int chooseShadingMode(ViewerCanvas view) {
		String[] labels = new String[] { "None", "Hatching", "Surface Contours", "Reflection Lines", "Standard Shading", "Curvature Shading", "Panel Strokes", "Panel Stroke Debug" };
		int[] modes = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
		int current = view.getPatentShadingMode();
		int selected = 0;
		for(int i = 0; i < modes.length; i++)
			if(modes[i] == current)
				selected = i;
		JComboBox<String> combo = new JComboBox<String>(labels);
		combo.setSelectedIndex(selected);
		int result = JOptionPane.showConfirmDialog(null, combo, "Patent SVG Shading", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if(result != JOptionPane.OK_OPTION)
			return -1;
		return modes[Math.max(0, combo.getSelectedIndex())];
	}

	/**
	 * Per-pixel nearest view depth over every object's front faces; POSITIVE_INFINITY marks pixels
	 * with no geometry.
	 */
	private double[] buildDepthBuffer(ArrayList<SvgObject> objects, int width, int height) {
		double[] depth = new double[width*height];
		Arrays.fill(depth, Double.POSITIVE_INFINITY);
		for(SvgObject object : objects) {
			for(SvgFace face : object.faces)
				rasterDepth(face, depth, width, height);
		}
		return depth;
	}

	/**
	 * Barycentric rasterization over pixel centres that keeps the smallest depth per pixel.
	 * Degenerate faces are skipped, and the box is clipped to the image so off-screen faces write
	 * nothing.
	 */
	private void rasterDepth(SvgFace face, double[] depth, int width, int height) {
		int minX = Math.max(0, (int)Math.floor(Math.min(face.a.x, Math.min(face.b.x, face.c.x))));
		int maxX = Math.min(width-1, (int)Math.ceil(Math.max(face.a.x, Math.max(face.b.x, face.c.x))));
		int minY = Math.max(0, (int)Math.floor(Math.min(face.a.y, Math.min(face.b.y, face.c.y))));
		int maxY = Math.min(height-1, (int)Math.ceil(Math.max(face.a.y, Math.max(face.b.y, face.c.y))));
		double denom = (face.b.y-face.c.y)*(face.a.x-face.c.x)+(face.c.x-face.b.x)*(face.a.y-face.c.y);
		if(Math.abs(denom) < 1.0e-9)
			return;
		for(int y = minY; y <= maxY; y++) {
			double py = y+0.5;
			for(int x = minX; x <= maxX; x++) {
				double px = x+0.5;
				double w1 = ((face.b.y-face.c.y)*(px-face.c.x)+(face.c.x-face.b.x)*(py-face.c.y))/denom;
				double w2 = ((face.c.y-face.a.y)*(px-face.c.x)+(face.a.x-face.c.x)*(py-face.c.y))/denom;
				double w3 = 1.0-w1-w2;
				if(w1 < -1.0e-6 || w2 < -1.0e-6 || w3 < -1.0e-6)
					continue;
				double z = w1*face.za+w2*face.zb+w3*face.zc;
				int index = y*width+x;
				if(z < depth[index])
					depth[index] = z;
			}
		}
	}

	/**
	 * Hatches are kept or dropped whole by a majority of depth samples, while edge lines are split
	 * into their visible runs.
	 */
	private void filterVisibleObjectLines(ArrayList<SvgObject> objects, double[] depth, int width, int height) {
		for(SvgObject object : objects) {
			object.hatches = filterVisibleLines(object.hatches, depth, width, height);
			boolean[] mask = buildVisibleObjectMask(object, depth, width, height);
			object.lines = filterVisibleBoundaryLines(object.lines, depth, mask, width, height);
		}
	}

	private boolean[] buildVisibleObjectMask(SvgObject object, double[] depth, int width, int height) {
		boolean[] mask = new boolean[width*height];
		for(SvgFace face : object.faces)
			rasterObjectMask(face, depth, mask, width, height);
		return mask;
	}

	/**
	 * Marks pixels where this face lies within DEPTH_EPSILON of the nearest depth, giving the part
	 * of the object that is not hidden by others.
	 */
	private void rasterObjectMask(SvgFace face, double[] depth, boolean[] mask, int width, int height) {
		int minX = Math.max(0, (int)Math.floor(Math.min(face.a.x, Math.min(face.b.x, face.c.x))));
		int maxX = Math.min(width-1, (int)Math.ceil(Math.max(face.a.x, Math.max(face.b.x, face.c.x))));
		int minY = Math.max(0, (int)Math.floor(Math.min(face.a.y, Math.min(face.b.y, face.c.y))));
		int maxY = Math.min(height-1, (int)Math.ceil(Math.max(face.a.y, Math.max(face.b.y, face.c.y))));
		double denom = (face.b.y-face.c.y)*(face.a.x-face.c.x)+(face.c.x-face.b.x)*(face.a.y-face.c.y);
		if(Math.abs(denom) < 1.0e-9)
			return;
		for(int y = minY; y <= maxY; y++) {
			double py = y+0.5;
			for(int x = minX; x <= maxX; x++) {
				double px = x+0.5;
				double w1 = ((face.b.y-face.c.y)*(px-face.c.x)+(face.c.x-face.b.x)*(py-face.c.y))/denom;
				double w2 = ((face.c.y-face.a.y)*(px-face.c.x)+(face.a.x-face.c.x)*(py-face.c.y))/denom;
				double w3 = 1.0-w1-w2;
				if(w1 < -1.0e-6 || w2 < -1.0e-6 || w3 < -1.0e-6)
					continue;
				double z = w1*face.za+w2*face.zb+w3*face.zc;
				int index = y*width+x;
				if(z <= depth[index]+DEPTH_EPSILON)
					mask[index] = true;
			}
		}
	}

	private ArrayList<SvgLine> filterVisibleBoundaryLines(ArrayList<SvgLine> lines, double[] depth, boolean[] mask, int width, int height) {
		ArrayList<SvgLine> visible = new ArrayList<SvgLine>();
		for(SvgLine line : lines) {
			visible.addAll(visibleBoundarySegments(line, depth, mask, width, height));
		}
		return visible;
	}

	/**
	 * Samples the line about every 3 pixels and keeps runs of consecutive visible samples as
	 * separate segments, so a partly hidden edge keeps its visible pieces. A 10-pixel line gets
	 * ceil(3.33) = 4 intervals, at t = 0, 0.25, 0.5, 0.75 and 1. Runs shorter than 0.75 pixels are
	 * dropped.
	 */
	private ArrayList<SvgLine> visibleBoundarySegments(SvgLine line, double[] depth, boolean[] mask, int width, int height) {
		ArrayList<SvgLine> segments = new ArrayList<SvgLine>();
		double dx = line.b.x-line.a.x;
		double dy = line.b.y-line.a.y;
		double len = Math.sqrt(dx*dx+dy*dy);
		if(len < 1.0e-6)
			return segments;
		int samples = Math.max(2, (int)Math.ceil(len/3.0));
		Vec2 runStart = null;
		Vec2 runEnd = null;
		double runStartZ = 0.0;
		double runEndZ = 0.0;
		for(int i = 0; i <= samples; i++) {
			double t = (double)i/samples;
			double x = line.a.x+dx*t;
			double y = line.a.y+dy*t;
			double z = line.za+(line.zb-line.za)*t;
			// Each sample is judged by the depth buffer alone, through isLineSampleVisible.
			boolean keep = isLineSampleVisible(x, y, z, depth, width, height);
			if(keep) {
				Vec2 p = new Vec2(x, y);
				if(runStart == null) {
					runStart = p;
					runStartZ = z;
				}
				runEnd = p;
				runEndZ = z;
			}
			else if(runStart != null) {
				if(runStart.distance(runEnd) >= 0.75)
					segments.add(new SvgLine(runStart, runEnd, line.stroke, runStartZ, runEndZ));
				runStart = null;
				runEnd = null;
			}
		}
		if(runStart != null && runStart.distance(runEnd) >= 0.75)
			segments.add(new SvgLine(runStart, runEnd, line.stroke, runStartZ, runEndZ));
		return segments;
	}

	/**
	 * Probes 2 pixels to each side of sample points along the line's normal. A sample where
	 * exactly one side is inside the mask votes boundary, samples with neither side inside are
	 * ignored, and the line counts as a boundary when at least half of the counted samples vote
	 * so.
	 */
	private boolean isBoundaryLine(SvgLine line, boolean[] mask, int width, int height) {
		double dx = line.b.x-line.a.x;
		double dy = line.b.y-line.a.y;
		double len = Math.sqrt(dx*dx+dy*dy);
		if(len < 1.0e-6)
			return false;
		double nx = -dy/len;
		double ny = dx/len;
		int samples = Math.max(2, (int)Math.ceil(len/14.0));
		int boundaryVotes = 0;
		int validVotes = 0;
		for(int i = 0; i <= samples; i++) {
			double t = (double)i/samples;
			double x = line.a.x+dx*t;
			double y = line.a.y+dy*t;
			boolean left = maskAt(mask, width, height, x+nx*2.0, y+ny*2.0);
			boolean right = maskAt(mask, width, height, x-nx*2.0, y-ny*2.0);
			if(left || right) {
				validVotes++;
				if(left != right)
					boundaryVotes++;
			}
		}
		return boundaryVotes >= Math.max(1, validVotes/2);
	}

	/**
	 * Single-sample form of the side test in isBoundaryLine.
	 */
	private boolean isBoundarySample(SvgLine line, double x, double y, boolean[] mask, int width, int height) {
		double dx = line.b.x-line.a.x;
		double dy = line.b.y-line.a.y;
		double len = Math.sqrt(dx*dx+dy*dy);
		if(len < 1.0e-6)
			return false;
		double nx = -dy/len;
		double ny = dx/len;
		boolean left = maskAt(mask, width, height, x+nx*2.0, y+ny*2.0);
		boolean right = maskAt(mask, width, height, x-nx*2.0, y-ny*2.0);
		return left != right;
	}

	/**
	 * Rounds to the nearest pixel; points outside the image read as not in the mask.
	 */
	private boolean maskAt(boolean[] mask, int width, int height, double x, double y) {
		int ix = (int)Math.round(x);
		int iy = (int)Math.round(y);
		if(ix < 0 || ix >= width || iy < 0 || iy >= height)
			return false;
		return mask[iy*width+ix];
	}

	private ArrayList<SvgLine> filterVisibleLines(ArrayList<SvgLine> lines, double[] depth, int width, int height) {
		ArrayList<SvgLine> visible = new ArrayList<SvgLine>();
		for(SvgLine line : lines) {
			if(isLineVisible(line, depth, width, height))
				visible.add(line);
		}
		return visible;
	}

	/**
	 * Samples about every 12 pixels, and at least two intervals. The line is visible when at least
	 * half of the samples pass; a 30-pixel line has 3 intervals, so 4 samples, and needs 2 of
	 * them.
	 */
	private boolean isLineVisible(SvgLine line, double[] depth, int width, int height) {
		int samples = Math.max(2, (int)Math.ceil(line.a.distance(line.b)/12.0));
		int visible = 0;
		for(int i = 0; i <= samples; i++) {
			double t = (double)i/samples;
			double x = line.a.x+(line.b.x-line.a.x)*t;
			double y = line.a.y+(line.b.y-line.a.y)*t;
			double z = line.za+(line.zb-line.za)*t;
			int ix = (int)Math.round(x);
			int iy = (int)Math.round(y);
			if(lineDepthVisible(ix, iy, z, depth, width, height))
				visible++;
		}
		return visible >= Math.max(1, (samples+1)/2);
	}

	private boolean isLineSampleVisible(double x, double y, double z, double[] depth, int width, int height) {
		return lineDepthVisible((int)Math.round(x), (int)Math.round(y), z, depth, width, height);
	}

	/**
	 * Off-image samples are hidden; pixels with no geometry, or where the sample is within
	 * DEPTH_EPSILON of the nearest depth, are visible.
	 */
	private boolean lineDepthVisible(int ix, int iy, double z, double[] depth, int width, int height) {
		if(ix < 0 || ix >= width || iy < 0 || iy >= height)
			return false;
		double sceneZ = depth[iy*width+ix];
		return Double.isInfinite(sceneZ) || z <= sceneZ+DEPTH_EPSILON;
	}

	/**
	 * Paints the viewer component into an ARGB image on the event thread, with the export
	 * background and snapshot flags, the chosen shading mode and render mode 7. The finally block
	 * restores the previous values after painting. Returns false when painting did not finish or
	 * any step throws, and the caller then omits the reference layer.
	 */
	private boolean writeViewportImage(ViewerCanvas view, File file, int displayWidth, int displayHeight, int imageWidth, int imageHeight, int shadingMode, ProgressDialog progress) {
		final boolean[] painted = new boolean[] { false };
		final int oldMode = view.getRenderMode();
		final int oldShadingMode = view.getPatentShadingMode();
		try {
			progress.setProgress(14);
			final BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
			Runnable paintTask = new Runnable() {
				public void run() {
					boolean oldWhiteBackground = view.isPatentExportWhiteBackground();
					boolean oldCleanSnapshot = view.isPatentExportCleanSnapshot();
					try {
						view.setPatentExportWhiteBackground(true);
						view.setPatentExportCleanSnapshot(true);
						view.setPatentShadingMode(shadingMode);
						view.setRenderMode(7);
						Graphics2D g = image.createGraphics();
						// Scaling maps view coordinates onto the larger image, so 2x dimensions
						// give a 2x sharper snapshot.
						g.scale((double)imageWidth/displayWidth, (double)imageHeight/displayHeight);
						Component component = view.getComponent();
						component.paintAll(g);
						g.dispose();
						painted[0] = true;
					}
					finally {
						view.setPatentExportWhiteBackground(oldWhiteBackground);
						view.setPatentExportCleanSnapshot(oldCleanSnapshot);
						view.setPatentShadingMode(oldShadingMode);
						view.setRenderMode(oldMode);
					}
				}
			};
			if(SwingUtilities.isEventDispatchThread())
				paintTask.run();
			else
				SwingUtilities.invokeAndWait(paintTask);
			progress.setProgress(28);
			if(!painted[0])
				return false;
			ImageIO.write(image, "png", file);
			progress.setProgress(34);
		}
		catch(Throwable ex) {
			// On failure the view is reset again, with both export flags set to false; errors
			// during this reset are ignored so the method still returns false.
			try {
				Runnable restoreTask = new Runnable() {
					public void run() {
						view.setPatentExportWhiteBackground(false);
						view.setPatentExportCleanSnapshot(false);
						view.setPatentShadingMode(oldShadingMode);
						view.setRenderMode(oldMode);
					}
				};
				if(SwingUtilities.isEventDispatchThread())
					restoreTask.run();
				else
					SwingUtilities.invokeAndWait(restoreTask);
			}
			catch(Throwable ignore) {
			}
			return false;
		}
		return true;
	}

	/**
	 * Records which visible triangles use an undirected edge, keyed by packing the smaller vertex
	 * index into the high 32 bits and the larger into the low 32, so edge 7-3 and edge 3-7 share
	 * the key (3 << 32) | 7. Only the first two triangles are stored; a third triangle on the same
	 * edge is not recorded.
	 */
	private void addEdge(HashMap<Long, EdgeInfo> edges, int a, int b, int faceIndex) {
		int min = Math.min(a, b);
		int max = Math.max(a, b);
		long key = (((long)min) << 32) | (max & 0xffffffffL);
		EdgeInfo edge = edges.get(key);
		if(edge == null) {
			edge = new EdgeInfo();
			edge.v1 = min;
			edge.v2 = max;
			edge.faceA = faceIndex;
			edges.put(key, edge);
		}
		else if(edge.faceB == -1)
			edge.faceB = faceIndex;
	}

	/**
	 * Crossing of one face edge with the hatch line at offset d along the normal, by linear
	 * interpolation; a vertex lying on the line can be reported by both of its edges, and the
	 * caller uses the first two hits.
	 */
	private void addHatchHit(ArrayList<Vec2> hits, Vec2 a, Vec2 b, Vec2 normal, double d) {
		double da = project(a, normal)-d;
		double db = project(b, normal)-d;
		if(da < 0 && db < 0)
			return;
		if(da > 0 && db > 0)
			return;
		if(da == db)
			return;
		double t = da/(da-db);
		if(t < 0 || t > 1)
			return;
		hits.add(new Vec2(a.x+(b.x-a.x)*t, a.y+(b.y-a.y)*t));
	}

	/**
	 * Segment where the scalar equals level inside the triangle, or null with fewer than two
	 * distinct crossings. End depths are raised just past the clip distance so the result is never
	 * treated as clipped.
	 */
	private SvgLine buildScalarLine(Vec2 p1, Vec2 p2, Vec2 p3, double z1, double z2, double z3, double s1, double s2, double s3, double level, double clip) {
		ArrayList<Vec2> hits = new ArrayList<Vec2>(2);
		ArrayList<Double> depths = new ArrayList<Double>(2);
		addScalarIntersection(hits, depths, p1, p2, z1, z2, s1, s2, level);
		addScalarIntersection(hits, depths, p2, p3, z2, z3, s2, s3, level);
		addScalarIntersection(hits, depths, p3, p1, z3, z1, s3, s1, level);
		if(hits.size() < 2 || depths.size() < 2)
			return null;
		double za = Math.max(depths.get(0).doubleValue(), clip+0.0001);
		double zb = Math.max(depths.get(1).doubleValue(), clip+0.0001);
		return new SvgLine(hits.get(0), hits.get(1), SVG_HATCH, za, zb);
	}

	private void addScalarIntersection(ArrayList<Vec2> hits, ArrayList<Double> depths, Vec2 a, Vec2 b, double za, double zb, double va, double vb, double target) {
		double da = va-target;
		double db = vb-target;
		if((da < 0 && db < 0) || (da > 0 && db > 0))
			return;
		double denom = da-db;
		// With equal values at both ends the crossing is placed at a.
		double t = Math.abs(denom) < 1.0e-9 ? 0.0 : da/denom;
		if(t < 0 || t > 1)
			return;
		double x = a.x+(b.x-a.x)*t;
		double y = a.y+(b.y-a.y)*t;
		// Hits within half a pixel of an earlier one are dropped, so a crossing exactly at a
		// vertex is not counted twice.
		for(int i = 0; i < hits.size(); i++) {
			Vec2 h = hits.get(i);
			if(Math.abs(h.x-x) < 0.5 && Math.abs(h.y-y) < 0.5)
				return;
		}
		hits.add(new Vec2(x, y));
		depths.add(Double.valueOf(za+(zb-za)*t));
	}

	/**
	 * Union-find over active triangles: each triangle starts as its own root, and triangles
	 * sharing an edge are joined, so each connected surface patch ends with one root.
	 */
	private int[] patentBuildReflectionPatchParents(RenderingTriangle[] triangles, boolean[] active) {
		int[] parents = new int[triangles.length];
		for(int i = 0; i < parents.length; i++)
			parents[i] = i;
		HashMap<Long, Integer> edges = new HashMap<Long, Integer>();
		for(int i = 0; i < triangles.length; i++) {
			if(!active[i])
				continue;
			RenderingTriangle tri = triangles[i];
			patentUnionReflectionPatchEdge(edges, parents, tri.v1, tri.v2, i);
			patentUnionReflectionPatchEdge(edges, parents, tri.v2, tri.v3, i);
			patentUnionReflectionPatchEdge(edges, parents, tri.v3, tri.v1, i);
		}
		return parents;
	}

	/**
	 * The first triangle to use an edge is remembered; each later triangle on the same edge is
	 * joined to it.
	 */
	private void patentUnionReflectionPatchEdge(HashMap<Long, Integer> edges, int[] parents, int a, int b, int triangleIndex) {
		int min = Math.min(a, b);
		int max = Math.max(a, b);
		long key = (((long)min) << 32) | (max & 0xffffffffL);
		Integer previous = edges.get(Long.valueOf(key));
		if(previous == null) {
			edges.put(Long.valueOf(key), Integer.valueOf(triangleIndex));
			return;
		}
		patentUnionReflectionPatchParent(parents, previous.intValue(), triangleIndex);
	}

	/**
	 * Recursive find with path compression, so repeated lookups become direct parent reads.
	 */
	private int patentFindReflectionPatchParent(int[] parents, int i) {
		int p = parents[i];
		if(p != i)
			parents[i] = patentFindReflectionPatchParent(parents, p);
		return parents[i];
	}

	private void patentUnionReflectionPatchParent(int[] parents, int a, int b) {
		int rootA = patentFindReflectionPatchParent(parents, a);
		int rootB = patentFindReflectionPatchParent(parents, b);
		if(rootA != rootB)
			parents[rootB] = rootA;
	}

	/**
	 * Evenly spaced interior levels between the patch's extremes, without the extremes themselves.
	 * Span under 180 gives 4 levels, under 420 gives 6, otherwise 9; for min 0.2, max 0.8 and span
	 * 300 the levels are 0.2 + 0.6 * k/7 for k = 1..6, starting at about 0.286. A zero range gives
	 * none.
	 */
	private double[] patentHighDynamicReflectionLevels(double minGradient, double maxGradient, double projectedSpan) {
		double range = maxGradient-minGradient;
		if(range <= 1.0e-9)
			return new double[0];
		int count;
		if(projectedSpan < 180)
			count = 4;
		else if(projectedSpan < 420)
			count = 6;
		else
			count = 9;
		double[] levels = new double[count];
		for(int i = 0; i < count; i++) {
			double t = (i+1.0)/(count+1.0);
			levels[i] = minGradient+range*t;
		}
		return levels;
	}

	/**
	 * Reflects the incident direction (the negated view direction) about the normal and maps the
	 * reflection's y component from -1..1 to 0..1. Example: normal (0,1,0) with view direction
	 * (0,0,1) reflects to (0,0,1), so y = 0 gives 0.5. Missing inputs give 0.5.
	 */
	private double patentZebraGradientValue(Vec3 normal, Vec3 viewDir) {
		if(normal == null || viewDir == null)
			return 0.5;
		Vec3 n = new Vec3(normal);
		n.normalize();
		Vec3 incident = new Vec3(viewDir);
		incident.scale(-1.0);
		double dotIN = incident.dot(n);
		Vec3 reflection = n.times(2.0*dotIN);
		reflection.subtract(incident);
		reflection.normalize();
		double t = 0.5*(reflection.y+1.0);
		if(t < 0.0)
			return 0.0;
		if(t > 1.0)
			return 1.0;
		return t;
	}

	private Vec3 patentObjectViewDirection(Camera camera) {
		Mat4 toView = camera.getObjectToView();
		// The third row of the object-to-view matrix is the object-space direction along which
		// view depth grows; a zero row falls back to the z axis.
		Vec3 viewDir = new Vec3(toView.m31, toView.m32, toView.m33);
		if(viewDir.length() < 1.0e-9)
			return Vec3.vz();
		viewDir.normalize();
		return viewDir;
	}

	/**
	 * Null normals stay null so index lookups by normal index remain aligned.
	 */
	private Vec3[] buildPatentViewNormals(RenderingMesh mesh, Mat4 toView) {
		Vec3[] viewNormals = new Vec3[mesh.norm.length];
		for(int i = 0; i < mesh.norm.length; i++) {
			Vec3 n = mesh.norm[i];
			if(n == null) {
				viewNormals[i] = null;
				continue;
			}
			Vec3 transformed = toView.timesDirection(n);
			transformed.normalize();
			viewNormals[i] = transformed;
		}
		return viewNormals;
	}

	private Vec3[] buildPatentViewVertices(RenderingMesh mesh, Mat4 toView) {
		Vec3[] viewVertices = new Vec3[mesh.vert.length];
		for(int i = 0; i < mesh.vert.length; i++)
			viewVertices[i] = toView.times(mesh.vert[i]);
		return viewVertices;
	}

	/**
	 * Smooth means at least one vertex normal leans away from the face normal, or the vertex
	 * normals disagree with each other; a flat-shaded triangle with three identical normals equal
	 * to the face normal is not smooth.
	 */
	private boolean patentIsSmoothTriangle(RenderingMesh mesh, RenderingTriangle tri) {
		Vec3 face = mesh.faceNorm[tri.index];
		Vec3 n1 = mesh.norm[tri.n1];
		Vec3 n2 = mesh.norm[tri.n2];
		Vec3 n3 = mesh.norm[tri.n3];
		if(face == null || n1 == null || n2 == null || n3 == null)
			return false;
		return face.dot(n1) < 0.9992
				|| face.dot(n2) < 0.9992
				|| face.dot(n3) < 0.9992
				|| n1.dot(n2) < 0.9994
				|| n2.dot(n3) < 0.9994
				|| n3.dot(n1) < 0.9994;
	}

	private double patentFacingValue(Vec3 viewNormal, Vec3 viewVertex) {
		return Math.abs(patentSilhouetteValue(viewNormal, viewVertex));
	}

	/**
	 * Cosine between the view-space normal and the direction from the vertex to the eye at the
	 * view origin; missing data gives 1, and a vertex at the eye uses -normal.z.
	 */
	private double patentSilhouetteValue(Vec3 viewNormal, Vec3 viewVertex) {
		if(viewNormal == null || viewVertex == null)
			return 1.0;
		Vec3 toCamera = new Vec3(-viewVertex.x, -viewVertex.y, -viewVertex.z);
		double length = toCamera.length();
		if(length <= 1.0e-9)
			return -viewNormal.z;
		toCamera.scale(1.0/length);
		return viewNormal.dot(toCamera);
	}

	/**
	 * A null stroke writes no stroke attribute, so the line inherits its group's colour.
	 */
	private String line(SvgLine line, String stroke) {
		String style = stroke == null ? "" : " stroke=\"" + stroke + "\"";
		return "<line x1=\"" + f(line.a.x) + "\" y1=\"" + f(line.a.y) + "\" x2=\"" + f(line.b.x) + "\" y2=\"" + f(line.b.y) + "\"" + style + "/>";
	}

	private String pts(Vec2... pts) {
		StringBuilder b = new StringBuilder();
		for(int i = 0; i < pts.length; i++) {
			if(i > 0)
				b.append(' ');
			b.append(f(pts[i].x)).append(',').append(f(pts[i].y));
		}
		return b.toString();
	}

	/**
	 * Cross product of b-a and c-a, which is twice the signed triangle area; its sign gives the
	 * winding on screen.
	 */
	private double area(Vec2 a, Vec2 b, Vec2 c) {
		return (b.x-a.x)*(c.y-a.y)-(b.y-a.y)*(c.x-a.x);
	}

	private double avg(double a, double b, double c) {
		return (a+b+c)/3.0;
	}

	private double project(Vec2 p, Vec2 dir) {
		return p.x*dir.x+p.y*dir.y;
	}

	/**
	 * Locale.US keeps a decimal point in coordinates whatever the default locale is.
	 */
	private String f(double v) {
		return String.format(Locale.US, "%.3f", v);
	}

	private String xml(String value) {
		if(value == null)
			return "";
		// & is replaced first so the entities added afterwards are not escaped again: "a<b & c"
		// becomes "a&lt;b &amp; c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Turns a name into an SVG-safe id: " 3D Part #1" becomes 3d-part-1 and then, because it does
	 * not start with a letter, object-3d-part-1. Null or empty names become object.
	 */
	private String id(String value) {
		String text = value == null ? "object" : value.trim().toLowerCase(Locale.US);
		text = text.replaceAll("[^a-z0-9._-]+", "-");
		if(text.length() == 0)
			text = "object";
		if(!Character.isLetter(text.charAt(0)))
			text = "object-"+text;
		return text;
	}

	/**
	 * Strips the last extension; a name whose only dot is the first character is kept as it is,
	 * and null or empty becomes Untitled.
	 */
	private String baseName(String value) {
		String name = value == null || value.length() == 0 ? "Untitled" : value;
		int dot = name.lastIndexOf('.');
		if(dot > 0)
			name = name.substring(0, dot);
		return name;
	}

	private void showError(String message) {
		// This sets the option-pane minimum size globally through UIManager, so it also affects
		// later option dialogs.
		UIManager.put("OptionPane.minimumSize", new Dimension(300, 100));
		ImageIcon iconImage = new ImageIcon(getClass().getResource("/brinetro/Icons/favicon-32x32.png"));
		JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE, iconImage);
	}

	/**
	 * Everything exported for one object: screen faces with depths, hatch and shading lines, and
	 * edge lines; depth is the mean view depth used for ordering.
	 */
	private static final class SvgObject {
		String id;
		String name;
		double depth;
		ArrayList<SvgFace> faces;
		ArrayList<SvgLine> hatches;
		ArrayList<SvgLine> lines;
	}

	/**
	 * Screen-space front triangle with per-vertex view depth; the points are copied, and depth is
	 * the vertex mean used for hatch lines.
	 */
	private static final class SvgFace {
		Vec2 a;
		Vec2 b;
		Vec2 c;
		double za;
		double zb;
		double zc;
		double depth;

		SvgFace(Vec2 a, Vec2 b, Vec2 c, double za, double zb, double zc) {
			this.a = new Vec2(a);
			this.b = new Vec2(b);
			this.c = new Vec2(c);
			this.za = za;
			this.zb = zb;
			this.zc = zc;
			this.depth = (za+zb+zc)/3.0;
		}
	}

	/**
	 * Screen segment with per-end view depth for visibility tests; the endpoints are copied, and
	 * stroke is null for lines that inherit the group colour.
	 */
	private static final class SvgLine {
		Vec2 a;
		Vec2 b;
		String stroke;
		double za;
		double zb;

		SvgLine(Vec2 a, Vec2 b, String stroke) {
			this(a, b, stroke, 0.0, 0.0);
		}

		SvgLine(Vec2 a, Vec2 b, String stroke, double za, double zb) {
			this.a = new Vec2(a);
			this.b = new Vec2(b);
			this.stroke = stroke;
			this.za = za;
			this.zb = zb;
		}
	}

	/**
	 * Undirected mesh edge with the first two visible triangles that use it; -1 means no triangle
	 * in that slot.
	 */
	private static final class EdgeInfo {
		int v1;
		int v2;
		int faceA = -1;
		int faceB = -1;
	}

	/**
	 * Panel-stroke seed: screen centre, stroke direction, score, search length, mean facing value
	 * and object-space centre; selected is only set while orderPanelStrokeCandidatesByObjectRegion
	 * runs.
	 */
	private static final class PanelStrokeCandidate {
		Vec2 center;
		Vec2 dir;
		double score;
		double length;
		double scalar;
		Vec3 objectCenter;
		boolean selected;
	}

	private static final class PanelStrokePoint {
		Vec2 p;
		double z;

		PanelStrokePoint(Vec2 p, double z) {
			this.p = p;
			this.z = z;
		}
	}

	private static final class PanelStrokeSegment {
		PanelStrokePoint a;
		PanelStrokePoint b;

		PanelStrokeSegment(PanelStrokePoint a, PanelStrokePoint b) {
			this.a = a;
			this.b = b;
		}
	}

	/**
	 * Polyline whose depths list holds one view depth per point at the same index.
	 */
	private static final class PanelStrokeChain {
		ArrayList<Vec2> points = new ArrayList<Vec2>();
		ArrayList<Double> depths = new ArrayList<Double>();
	}

	/**
	 * Accumulates the value range and screen bounding box of one reflection patch; span is the
	 * larger side of that box and levels is filled after every triangle has been included.
	 */
	private static final class PatentReflectionPatch {
		double minGradient = Double.POSITIVE_INFINITY;
		double maxGradient = Double.NEGATIVE_INFINITY;
		double minX = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		double[] levels;

		void include(Vec2 p1, Vec2 p2, Vec2 p3, double g1, double g2, double g3) {
			minGradient = Math.min(minGradient, Math.min(g1, Math.min(g2, g3)));
			maxGradient = Math.max(maxGradient, Math.max(g1, Math.max(g2, g3)));
			minX = Math.min(minX, Math.min(p1.x, Math.min(p2.x, p3.x)));
			maxX = Math.max(maxX, Math.max(p1.x, Math.max(p2.x, p3.x)));
			minY = Math.min(minY, Math.min(p1.y, Math.min(p2.y, p3.y)));
			maxY = Math.max(maxY, Math.max(p1.y, Math.max(p2.y, p3.y)));
		}

		double span() {
			return Math.max(maxX-minX, maxY-minY);
		}
	}
}
