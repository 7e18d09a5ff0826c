/*
 * Draws a view's scene on the CPU into an off-screen image, then copies that image to the screen
 * on each repaint. A repaint runs paint, which prepares the camera and calls beginFrame to reset
 * the background and depth buffer; the view then draws through this object's methods, adds its
 * overlays, and the image is copied out. Mesh triangles write colour and a depth key into pixels
 * and depth. Lines, boxes and text marks are tested against those keys but never write them.
 * Java2D overlay drawing through g lands in the same pixel array, so drawing order decides what
 * ends up on top.
 */
package brinetro.view;

import brinetro.Camera;
import brinetro.RenderingMesh;
import brinetro.RenderingTriangle;
import brinetro.ViewerCanvas;
import brinetro.WireframeMesh;
import brinetro.math.Mat4;
import brinetro.math.RGBColor;
import brinetro.math.Vec2;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;

import buoy.event.RepaintEvent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * CPU renderer for a ViewerCanvas. Each repaint of the view clears an off-screen image and a
 * depth buffer, lets the view draw its content through this drawer, and copies the image to the
 * screen. Meshes are rasterised with a depth buffer and lit by a light along the line of sight;
 * 3D lines are depth tested against the meshes; flat overlay drawing uses Java2D on the image.
 */
public class SoftwareCanvasDrawer implements CanvasDrawer {

	/**
	 * Background in dark mode, unless the view asks for a white background, which takes precedence
	 * in beginFrame.
	 */
	private static final Color DARK_BACKGROUND = new Color(42, 42, 42);
	private static final Color BORDER_COLOR = new Color(154, 154, 154);
	private static final Color FOCUS_BORDER_COLOR = new Color(100, 149, 237);

	protected final ViewerCanvas view;
	private BufferedImage image;
	private Graphics2D g;
	/**
	 * The image's own int raster, one 0xRRGGBB entry per pixel in row-major order; writing here
	 * changes the image directly, and drawing through g changes this array.
	 */
	private int[] pixels;
	/**
	 * One depthKey per pixel, indexed like pixels; reset to positive infinity every frame so the
	 * first surface drawn at a pixel always passes. Only opaque triangles write it.
	 */
	private float[] depth;
	/**
	 * Current buffer size, each at least 1; rasterisers clip against these rather than the view
	 * bounds.
	 */
	private int width, height;
	private Image template;
	private boolean dark;
	/**
	 * Size used by the four-argument drawString; it is multiplied by uiScale when the font is
	 * built.
	 */
	private int fontSize = 12;
	/**
	 * Background style 0 to 3, kept in range by both setters.
	 */
	private int gradient;
	/**
	 * Multiplies stroke widths and font sizes.
	 */
	private double uiScale = 1.0;
	/**
	 * Start time of the current one-second window for the frame-rate count. It starts at 0, so the
	 * first paint closes a window at once and reports 0.
	 */
	private long fpsStart;
	private int fpsFrames;

	/** Creates a drawer for a view; it paints the view whenever the view is the drawer's and is repainted. */
	public SoftwareCanvasDrawer(ViewerCanvas view) {
		this.view = view;
		// The buoy event link finds the handler by the name "paint", so that method must stay
		// public with a RepaintEvent parameter.
		view.addEventLink(RepaintEvent.class, this, "paint");
	}

	/**
	 * Paints the view: camera, scene image, overlays, then the image onto the event's graphics.
	 * Does nothing when the view currently uses another drawer.
	 */
	public void paint(RepaintEvent ev) {
		// A view can have several drawers linked to it; only the current one paints, so the others
		// return here.
		if (view.getDrawer() != this)
			return;
		// The camera must be ready before any drawing call, because every render method reads its
		// matrices.
		view.prepareCameraForRendering();
		Rectangle b = view.getBounds();
		// This must come before updateImage: it clears the background and the depth buffer, and
		// stale depth values from the previous frame would hide new geometry.
		beginFrame(b.width, b.height);
		view.updateImage();
		// A clean snapshot skips every overlay and the tool drawing, but the scene image is still
		// copied out.
		if (!view.isPatentExportCleanSnapshot()) {
			view.drawPreOverlay();
			if (view.getCurrentTool() != null)
				view.getCurrentTool().drawOverlay(view);
			view.drawAuxilaryOverlayCPU();
		}
		ev.getGraphics().drawImage(image, 0, 0, null);
		// Frame rate, for example 45 frames over 1500 ms: round(45 * 1000 / 1500) = 30. After that
		// the window restarts.
		long now = System.currentTimeMillis();
		fpsFrames++;
		if (now - fpsStart >= 1000) {
			view.fps = (int) Math.round(fpsFrames * 1000.0 / (now - fpsStart));
			fpsStart = now;
			fpsFrames = 0;
		}
	}

	/** Sizes the image and depth buffer to the view and fills in the background. */
	private void beginFrame(int w, int h) {
		// A BufferedImage rejects zero sizes, so a view that has not been laid out yet still gets
		// a 1x1 buffer.
		w = Math.max(1, w);
		h = Math.max(1, h);
		// Buffers are reallocated only when the size changes. pixels must be fetched again from
		// each new raster, and the old graphics is disposed first.
		if (image == null || w != width || h != height) {
			if (g != null)
				g.dispose();
			width = w;
			height = h;
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
			depth = new float[w * h];
			g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		// This runs on every frame, including frames that reuse the buffers.
		Arrays.fill(depth, Float.POSITIVE_INFINITY);
		// The base colour comes from the white export background first, then dark mode, then the
		// view's default.
		Color base = view.isPatentExportWhiteBackground() ? Color.WHITE : dark ? DARK_BACKGROUND : ViewerCanvas.backgroundColor;
		// Gradients apply only in light mode without a white background. Mode 2 is cyclic and
		// repeats every h/2, so it runs grey to white to grey down the view.
		if (gradient == 0 || dark || view.isPatentExportWhiteBackground())
			g.setColor(base);
		else if (gradient == 1)
			g.setPaint(new GradientPaint(0, 0, new Color(243, 243, 255), 0, h, new Color(230, 230, 255)));
		else if (gradient == 2)
			g.setPaint(new GradientPaint(0, 0, new Color(242, 242, 242), 0, h / 2f, Color.WHITE, true));
		else
			g.setPaint(new GradientPaint(0, 0, new Color(127, 171, 186), 0, h, new Color(234, 234, 226)));
		// setColor also sets the paint, so this fill uses whichever of the two was set last.
		g.fillRect(0, 0, w, h);
		// The template is centred: a 400x300 template in an 800x600 view is drawn at (200,150). A
		// larger template gets negative offsets and is cropped evenly on both sides.
		if (template != null && !view.isPatentExportCleanSnapshot()) {
			int iw = template.getWidth(null), ih = template.getHeight(null);
			g.drawImage(template, (w - iw) / 2, (h - ih) / 2, null);
		}
		// The default stroke is restored because every overlay call shares g.
		g.setStroke(new BasicStroke(1f));
	}

	/** True when drawing is possible (inside a frame). */
	private boolean ready() {
		// g exists once the first beginFrame has run; before the first paint, every drawing call
		// returns without doing anything.
		return g != null;
	}

	/** Depth buffer value for a view depth: grows with distance and is linear in screen space. */
	private static float depthKey(Camera cam, double z) {
		// Perspective uses -1/z, which is linear in screen space, so it can be interpolated across
		// triangles and lines. For example z = 2 gives -0.5 and z = 4 gives -0.25, so a larger key
		// is farther away.
		return (float) (cam.isPerspective() ? -1.0 / z : z);
	}

	private static boolean visible(float key, float buffered) {
		// A relative tolerance of 0.1% lets lines lying on a surface show through it. At buffered
		// = -0.5 the slack is 1e-3 * 1.5 = 0.0015, so keys up to -0.4985 pass. An empty pixel
		// (infinity) accepts any finite key.
		return key <= buffered + 1e-3f * (Math.abs(buffered) + 1f);
	}

	@Override
	public void setDarkMode(boolean dark) {
		this.dark = dark;
	}

	@Override
	public void setTemplateImage(Image im) {
		template = im;
	}

	@Override
	public void drawDraggedShape(Shape shape) {
		if (!ready() || shape == null)
			return;
		g.setColor(ViewerCanvas.lineColor);
		// Dashed rubber band, 4 pixels on and 4 off, with its width scaled by uiScale.
		g.setStroke(new BasicStroke((float) uiScale, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {4f, 4f}, 0f));
		g.draw(shape);
		g.setStroke(new BasicStroke(1f));
	}

	@Override
	public void drawBorder() {
		if (!ready())
			return;
		boolean focus = view.getDrawFocus();
		g.setColor(focus ? FOCUS_BORDER_COLOR : BORDER_COLOR);
		g.setStroke(new BasicStroke(focus ? 2f : 1f));
		// The rectangle is width-1 by height-1 so the right and bottom edges fall inside the
		// image.
		g.drawRect(0, 0, width - 1, height - 1);
		g.setStroke(new BasicStroke(1f));
	}

	@Override
	public void drawHRule(int y, Color color) {
		drawLine(new Point(0, y), new Point(width, y), color);
	}

	@Override
	public void drawVRule(int x, Color color) {
		drawLine(new Point(x, 0), new Point(x, height), color);
	}

	@Override
	public void drawBox(int x, int y, int w, int h, Color color) {
		if (!ready())
			return;
		g.setColor(color);
		// A box of zero width or height still covers one pixel.
		g.fillRect(x, y, Math.max(1, w), Math.max(1, h));
	}

	@Override
	public void drawBoxes(List<Rectangle> box, Color color) {
		for (Rectangle r : box)
			drawBox(r.x, r.y, r.width, r.height, color);
	}

	@Override
	public void renderBox(int x, int y, int w, int h, double z, Color color) {
		Camera cam = view.getCamera();
		// With perspective, a box in front of the near plane is dropped. An orthographic camera
		// never drops one.
		if (!ready() || (cam.isPerspective() && z < cam.getClipDistance()))
			return;
		float key = depthKey(cam, z);
		int rgb = color.getRGB();
		// The loop is clipped to the image and every pixel gets the same key; depth is only read,
		// so later meshes can still cover the box.
		for (int j = Math.max(0, y); j < Math.min(height, y + Math.max(1, h)); j++)
			for (int i = Math.max(0, x); i < Math.min(width, x + Math.max(1, w)); i++)
				if (visible(key, depth[j * width + i]))
					pixels[j * width + i] = rgb;
	}

	@Override
	public void renderBoxes(List<Rectangle> box, List<Double> depths, Color color) {
		// depths is paired with box by index and must be at least as long.
		for (int i = 0; i < box.size(); i++) {
			Rectangle r = box.get(i);
			renderBox(r.x, r.y, r.width, r.height, depths.get(i), color);
		}
	}

	@Override
	public void drawLine(Point p1, Point p2, Color color) {
		drawLine(p1, p2, color, 1f);
	}

	@Override
	public void drawLine(Point p1, Point p2, Color color, float thickness) {
		if (!ready() || p1 == null || p2 == null)
			return;
		g.setColor(color);
		// Round caps and joins, width scaled: thickness 2 at scale 1.5 gives a 3-pixel line.
		g.setStroke(new BasicStroke((float) (thickness * uiScale), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.drawLine(p1.x, p1.y, p2.x, p2.y);
		g.setStroke(new BasicStroke(1f));
	}

	@Override
	public void renderLine(Vec3 p1, Vec3 p2, Camera cam, Color color) {
		Mat4 toView = cam.getObjectToView();
		drawViewLine(cam, toView.times(p1), toView.times(p2), color.getRGB());
	}

	@Override
	public void renderLine(Vec2 p1, double zf1, Vec2 p2, double zf2, Camera cam, Color color) {
		// This overload drops the whole line if either end is in front of the near plane; the Vec3
		// overload clips the line instead.
		if (!ready() || (cam.isPerspective() && (zf1 < cam.getClipDistance() || zf2 < cam.getClipDistance())))
			return;
		rasterLine(p1.x, p1.y, depthKey(cam, zf1), p2.x, p2.y, depthKey(cam, zf2), color.getRGB());
	}

	/** Draws a line given in view space, clipped to the near plane of a perspective camera. */
	private void drawViewLine(Camera cam, Vec3 a, Vec3 b, int rgb) {
		if (!ready())
			return;
		if (cam.isPerspective()) {
			double clip = cam.getClipDistance();
			// Clipping moves the near end to the plane. With a.z = 0.5, b.z = 2.5 and clip = 1, a
			// moves (1 - 0.5) / 2 = 0.25 of the way toward b. Exactly one end is inside, so the
			// denominator is not zero.
			if (a.z < clip && b.z < clip)
				return;
			if (a.z < clip)
				a = a.plus(b.minus(a).times((clip - a.z) / (b.z - a.z)));
			else if (b.z < clip)
				b = b.plus(a.minus(b).times((clip - b.z) / (a.z - b.z)));
		}
		Mat4 toScreen = cam.getViewToScreen();
		Vec2 sa = toScreen.timesXY(a), sb = toScreen.timesXY(b);
		// Depth keys are taken from the clipped z values.
		rasterLine(sa.x, sa.y, depthKey(cam, a.z), sb.x, sb.y, depthKey(cam, b.z), rgb);
	}

	/** One pixel wide depth-tested line; it does not write depth, so later surfaces may cover it. */
	private void rasterLine(double x0, double y0, float k0, double x1, double y1, float k1, int rgb) {
		double dx = x1 - x0, dy = y1 - y0;
		// One sample per pixel along the longer axis: (0,0) to (10,3) gives n = 10, which means 11
		// samples.
		int n = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)));
		// Liang-Barsky clipping against [0,width-1] x [0,height-1]. The clipped line is short
		// enough that the recursive call takes the plain walk.
		if (n > 4 * (width + height)) {
			// Clip very long lines to the view rectangle first so the walk stays short.
			double t0 = 0.0, t1 = 1.0;
			double[] p = {-dx, dx, -dy, dy}, q = {x0, width - 1 - x0, y0, height - 1 - y0};
			for (int i = 0; i < 4; i++) {
				// A line parallel to this edge that lies outside it never enters the view.
				if (p[i] == 0.0) {
					if (q[i] < 0.0)
						return;
				}
				else if (p[i] < 0.0)
					t0 = Math.max(t0, q[i] / p[i]);
				else
					t1 = Math.min(t1, q[i] / p[i]);
			}
			if (t0 > t1)
				return;
			// Keys are interpolated linearly in t, which matches their linearity in screen space.
			float ka = k0 + (float) t0 * (k1 - k0), kb = k0 + (float) t1 * (k1 - k0);
			rasterLine(x0 + t0 * dx, y0 + t0 * dy, ka, x0 + t1 * dx, y0 + t1 * dy, kb, rgb);
			return;
		}
		for (int i = 0; i <= n; i++) {
			// When n is 0, the line is a single sample at the start point.
			double t = n == 0 ? 0.0 : (double) i / n;
			int x = (int) Math.floor(x0 + t * dx), y = (int) Math.floor(y0 + t * dy);
			if (x < 0 || y < 0 || x >= width || y >= height)
				continue;
			int idx = y * width + x;
			// Samples are depth tested with the tolerance, but depth is never written.
			if (visible(k0 + (float) t * (k1 - k0), depth[idx]))
				pixels[idx] = rgb;
		}
	}

	@Override
	public void renderDouble(double number, Vec3 location, double scale, double pixelWidth, Camera theCamera) {
		// The default locale formats the number, so 2.5 becomes "2.500", or "2,500" where the
		// comma is the decimal separator.
		renderString(String.format("%.3f", number), location, scale, pixelWidth, theCamera);
	}

	/** Text at a 3D location; the font grows with pixelWidth from 8 to 14 points. */
	@Override
	public void renderString(String text, Vec3 location, double scale, double pixelWidth, Camera theCamera) {
		if (!ready() || text == null || location == null)
			return;
		Vec3 v = theCamera.getObjectToView().times(location);
		if (theCamera.isPerspective() && v.z < theCamera.getClipDistance())
			return;
		Vec2 p = theCamera.getViewToScreen().timesXY(v);
		// Examples: pixelWidth 60 gives size 10, 30 gives 5 and is raised to 8, and 120 gives 20
		// and is capped at 14. drawString then multiplies the size by uiScale.
		int size = (int) Math.max(8, Math.min(14, Math.round(pixelWidth / 6.0)));
		int y = (int) p.y;
		// The point is the baseline of the first line, and each further line goes 1.5 sizes lower,
		// so size 10 gives 15 pixels.
		for (String line : text.split("\n")) {
			drawString(line, (int) p.x, y, size, dark ? Color.WHITE : Color.BLACK);
			y += (int) (size * 1.5);
		}
	}

	@Override
	public void renderWireframe(WireframeMesh mesh, Camera cam, Color color) {
		if (!ready() || mesh == null)
			return;
		Mat4 toView = cam.getObjectToView();
		// Each vertex is transformed once and shared by its edges. Each edge is then clipped to
		// the near plane on its own.
		Vec3[] v = new Vec3[mesh.vert.length];
		for (int i = 0; i < v.length; i++)
			v[i] = toView.times(mesh.vert[i]);
		int rgb = color.getRGB();
		// Only as many edges as the shorter of from and to are drawn.
		for (int i = 0; i < Math.min(mesh.from.length, mesh.to.length); i++)
			drawViewLine(cam, v[mesh.from[i]], v[mesh.to[i]], rgb);
	}

	@Override
	public void renderMesh(RenderingMesh mesh, VertexShader shader, Camera cam, boolean closed, boolean[] hideFace) {
		// Patent mode has its own path. Flat and wireframe modes get per-face light, and the other
		// modes smooth light.
		int mode = view.getRenderMode();
		if (mode == ViewerCanvas.RENDER_PATENT) {
			renderPatentMesh(mesh, shader, cam, hideFace);
			return;
		}
		fillMesh(mesh, shader, cam, hideFace, mode != ViewerCanvas.RENDER_FLAT && mode != ViewerCanvas.RENDER_WIREFRAME, 1f, Double.NaN);
	}

	/**
	 * Patent render mode: the faces in the shader's colours (a PatentShader's greys) times the
	 * textured exposure, black outlines (borders, silhouettes and creases over 30 degrees, as thick
	 * as the view's patent edge lines), and with patent shading 6 or 7 the panel strokes of
	 * PatentVectorLineShading.
	 */
	private void renderPatentMesh(RenderingMesh mesh, VertexShader shader, Camera cam, boolean[] hideFace) {
		if (!ready() || mesh == null || mesh.vert == null || mesh.triangle == null)
			return;
		// Faces are filled first with the fixed exposure so they write depth; the outlines and
		// strokes drawn after are tested against it.
		fillMesh(mesh, shader, cam, hideFace, false, 1f, view.getTexturedExposure());
		Mat4 toScreen = cam.getObjectToScreen(), toView = cam.getObjectToView();
		double clip = cam.getClipDistance();
		Vec2[] pos = new Vec2[mesh.vert.length];
		double[] z = new double[mesh.vert.length];
		for (int i = 0; i < pos.length; i++) {
			pos[i] = toScreen.timesXY(mesh.vert[i]);
			// Screen positions and view depths are computed once per vertex; the edges and strokes
			// below reuse them.
			z[i] = toView.timesZ(mesh.vert[i]);
		}
		int n = mesh.triangle.length;
		boolean[] visible = new boolean[n], front = new boolean[n];
		java.util.HashMap<Long, int[]> edges = new java.util.HashMap<>();
		for (int i = 0; i < n; i++) {
			RenderingTriangle t = mesh.triangle[i];
			// A face is left out when it is hidden or when all three vertices are in front of the
			// near plane. Partly clipped faces still count.
			if ((hideFace != null && i < hideFace.length && hideFace[i]) || (z[t.v1] < clip && z[t.v2] < clip && z[t.v3] < clip))
				continue;
			Vec2 a = pos[t.v1], b = pos[t.v2], c = pos[t.v3];
			visible[i] = true;
			// Screen-space winding decides facing: a non-positive signed area counts as front, and
			// that includes degenerate faces.
			front[i] = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x) <= 0;
			int[] v = {t.v1, t.v2, t.v3};
			for (int k = 0; k < 3; k++) {
				int p = Math.min(v[k], v[(k + 1) % 3]), q = Math.max(v[k], v[(k + 1) % 3]);
				// The key puts the smaller index in the high 32 bits and the larger in the low
				// bits, so edge (7,3) and edge (3,7) share key (3<<32)|7. Slot 2 holds the first
				// face and slot 3 the second; a third face overwrites slot 3.
				int[] e = edges.computeIfAbsent(((long) p << 32) | q, key -> new int[] {p, q, -1, -1});
				e[e[2] < 0 ? 2 : 3] = i;
			}
		}
		int thick = Math.max(1, view.getPatentEdgeLineThickness());
		for (int[] e : edges.values()) {
			// An edge is drawn if it borders only one face or lies on a silhouette, where one face
			// is front and the other back.
			boolean draw = e[3] < 0 || front[e[2]] != front[e[3]];
			if (!draw && mesh.faceNorm != null && mesh.faceNorm[e[2]] != null && mesh.faceNorm[e[3]] != null)
				draw = mesh.faceNorm[e[2]].dot(mesh.faceNorm[e[3]]) < Math.cos(Math.toRadians(30.0));
			// An edge is skipped unless at least one of its faces is front-facing, and also when
			// either end is in front of the near plane; outlines are not clipped.
			if (!draw || (!front[e[2]] && (e[3] < 0 || !front[e[3]])) || z[e[0]] < clip || z[e[1]] < clip)
				continue;
			// Thickness comes from repeating the line shifted in x: thick 3 uses offsets -1, 0 and
			// 1, and thick 2 uses -0.5 and 0.5.
			for (int d = 0; d < thick; d++) {
				double o = d - (thick - 1) / 2.0;
				rasterLine(pos[e[0]].x + o, pos[e[0]].y, depthKey(cam, z[e[0]]), pos[e[1]].x + o, pos[e[1]].y, depthKey(cam, z[e[1]]), 0xff000000);
			}
		}
		int shading = view.getPatentShadingMode();
		if (shading != 6 && shading != 7)
			return;
		// Strokes are confined to faces that were kept and face the front.
		boolean[] faceVisible = new boolean[n];
		for (int i = 0; i < n; i++)
			faceVisible[i] = visible[i] && front[i];
		for (PatentVectorLineShading.Stroke st : PatentVectorLineShading.panelStrokes(mesh, cam, pos, z, clip, faceVisible, width, height, view))
			rasterLine(st.a.x, st.a.y, depthKey(cam, st.za), st.b.x, st.b.y, depthKey(cam, st.zb), 0xff000000);
	}

	@Override
	public void renderMeshTransparent(RenderingMesh mesh, VertexShader shader, Camera cam, Vec3 viewDir, boolean[] hideFace) {
		// The transparent variants blend at 45% with per-face light. Red 200 over an existing 100
		// gives 200 * 0.45 + 100 * 0.55 = 145.
		fillMesh(mesh, shader, cam, hideFace, false, 0.45f, Double.NaN);
	}

	@Override
	public void renderMeshTransparent2(RenderingMesh mesh, VertexShader shader, Camera cam, Vec3 viewDir, boolean[] hideFace, boolean closed) {
		fillMesh(mesh, shader, cam, hideFace, false, 0.45f, Double.NaN);
	}

	/**
	 * Rasterises every triangle of a mesh. Colour comes from the shader, lit by a light along the
	 * line of sight: from the face normal, or for smooth shading from the vertex normals. An alpha
	 * below 1 blends the faces over what is there without hiding what is drawn later. A fixed light
	 * (not NaN) replaces the lighting: the shader's colours are scaled by it alone.
	 */
	private void fillMesh(RenderingMesh mesh, VertexShader shader, Camera cam, boolean[] hideFace, boolean smooth, float alpha, double fixedLight) {
		if (!ready() || mesh == null || mesh.vert == null || mesh.triangle == null)
			return;
		Mat4 toView = cam.getObjectToView();
		Vec3[] v = new Vec3[mesh.vert.length];
		for (int i = 0; i < v.length; i++)
			v[i] = toView.times(mesh.vert[i]);
		// Smooth light needs vertex normals; without them every vertex uses the face value.
		smooth &= mesh.norm != null;
		RGBColor c = new RGBColor();
		float[][] col = new float[3][3];
		for (int i = 0; i < mesh.triangle.length; i++) {
			RenderingTriangle t = mesh.triangle[i];
			if (hideFace != null && i < hideFace.length && hideFace[i])
				continue;
			Vec3 a = v[t.v1], b = v[t.v2], d = v[t.v3];
			Vec3 n = b.minus(a).cross(d.minus(a));
			double len = n.length();
			// Light is 0.25 + 0.75 |cos|, where cos is the view-space normal's z share, so back
			// faces are lit like front ones. A face turned 60 degrees gets 0.625, and a zero-area
			// face gets 0.25.
			double flat = !Double.isNaN(fixedLight) ? fixedLight : len > 0.0 ? 0.25 + 0.75 * Math.abs(n.z / len) : 0.25;
			int[] nIndex = {t.n1, t.n2, t.n3};
			for (int k = 0; k < 3; k++) {
				// A colour is always fetched for the first corner. For a uniform face the later
				// corners reuse it, and without a shader every corner is grey 0.7.
				if (k == 0 || shader == null || !shader.isUniformFace(i)) {
					if (shader == null)
						c.setRGB(0.7f, 0.7f, 0.7f);
					else
						shader.getColor(i, k, c);
				}
				double light = flat;
				// Normal indices outside the array, or null normals, fall back to the face light.
				if (smooth && nIndex[k] >= 0 && nIndex[k] < mesh.norm.length && mesh.norm[nIndex[k]] != null) {
					Vec3 vn = toView.timesDirection(mesh.norm[nIndex[k]]);
					double nl = vn.length();
					light = nl > 0.0 ? 0.25 + 0.75 * Math.abs(vn.z / nl) : flat;
				}
				col[k][0] = (float) (c.getRed() * light);
				col[k][1] = (float) (c.getGreen() * light);
				col[k][2] = (float) (c.getBlue() * light);
			}
			// col is reused for every triangle; it is used up before the next triangle overwrites
			// it.
			fillViewTriangle(cam, new Vec3[] {a, b, d}, col, alpha);
		}
	}

	/** Clips a view-space triangle to the near plane (perspective only) and rasterises it. */
	private void fillViewTriangle(Camera cam, Vec3[] p, float[][] col, float alpha) {
		if (cam.isPerspective()) {
			double clip = cam.getClipDistance();
			// Sutherland-Hodgman against the near plane. Two vertices inside give a quad, one
			// inside gives a triangle, none gives nothing. With z values 0.5, 2 and 3 at clip 1,
			// the crossings fall at f = 1/3 and f = 0.8, and the quad is fanned into two
			// triangles.
			if (p[0].z < clip || p[1].z < clip || p[2].z < clip) {
				Vec3[] poly = new Vec3[4];
				float[][] pc = new float[4][];
				int n = 0;
				for (int i = 0; i < 3; i++) {
					int j = (i + 1) % 3;
					boolean inI = p[i].z >= clip, inJ = p[j].z >= clip;
					if (inI) {
						poly[n] = p[i];
						pc[n++] = col[i];
					}
					if (inI != inJ) {
						double f = (clip - p[i].z) / (p[j].z - p[i].z);
						poly[n] = p[i].plus(p[j].minus(p[i]).times(f));
						// Colours at a crossing are interpolated linearly in view space, using the
						// same f as the position.
						pc[n++] = new float[] {lerp(col[i][0], col[j][0], f), lerp(col[i][1], col[j][1], f), lerp(col[i][2], col[j][2], f)};
					}
				}
				for (int i = 2; i < n; i++)
					rasterViewTriangle(cam, new Vec3[] {poly[0], poly[i - 1], poly[i]}, new float[][] {pc[0], pc[i - 1], pc[i]}, alpha);
				return;
			}
		}
		// Orthographic triangles are never clipped.
		rasterViewTriangle(cam, p, col, alpha);
	}

	/** Rasterises a view-space triangle that lies on or beyond the near plane. */
	private void rasterViewTriangle(Camera cam, Vec3[] p, float[][] col, float alpha) {
		Mat4 toScreen = cam.getViewToScreen();
		Vec2 s0 = toScreen.timesXY(p[0]), s1 = toScreen.timesXY(p[1]), s2 = toScreen.timesXY(p[2]);
		rasterTriangle(s0.x, s0.y, depthKey(cam, p[0].z), s1.x, s1.y, depthKey(cam, p[1].z), s2.x, s2.y, depthKey(cam, p[2].z), col, alpha);
	}

	private static float lerp(float a, float b, double f) {
		return (float) (a + (b - a) * f);
	}

	/** Fills a screen triangle, interpolating depth and colour, with a depth test. */
	private void rasterTriangle(double x0, double y0, float k0, double x1, double y1, float k1, double x2, double y2, float k2, float[][] col, float alpha) {
		// This is twice the signed area. Dividing the weights by it makes them positive inside for
		// either winding, so both windings fill.
		double area = (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
		if (Math.abs(area) < 1e-12)
			return;
		// The bounding box is clipped to the image, so off-screen parts cost nothing.
		int minX = Math.max(0, (int) Math.floor(Math.min(x0, Math.min(x1, x2))));
		int maxX = Math.min(width - 1, (int) Math.ceil(Math.max(x0, Math.max(x1, x2))));
		int minY = Math.max(0, (int) Math.floor(Math.min(y0, Math.min(y1, y2))));
		int maxY = Math.min(height - 1, (int) Math.ceil(Math.max(y0, Math.max(y1, y2))));
		for (int y = minY; y <= maxY; y++) {
			// Coverage and weights are sampled at pixel centres.
			double py = y + 0.5;
			for (int x = minX; x <= maxX; x++) {
				double px = x + 0.5;
				double w0 = ((x1 - px) * (y2 - py) - (y1 - py) * (x2 - px)) / area;
				double w1 = ((x2 - px) * (y0 - py) - (y2 - py) * (x0 - px)) / area;
				double w2 = 1.0 - w0 - w1;
				if (w0 < 0.0 || w1 < 0.0 || w2 < 0.0)
					continue;
				int idx = y * width + x;
				float k = (float) (w0 * k0 + w1 * k1 + w2 * k2);
				// A strictly nearer key is needed, so a triangle at equal depth does not overwrite
				// one drawn earlier.
				if (k >= depth[idx])
					continue;
				int r = channel(w0 * col[0][0] + w1 * col[1][0] + w2 * col[2][0]);
				int gr = channel(w0 * col[0][1] + w1 * col[1][1] + w2 * col[2][1]);
				int b = channel(w0 * col[0][2] + w1 * col[1][2] + w2 * col[2][2]);
				// Transparent faces blend over the current pixel and leave depth alone, so the
				// result depends on drawing order. Opaque faces record their key.
				if (alpha < 1f) {
					int old = pixels[idx];
					r = (int) (r * alpha + ((old >> 16) & 255) * (1f - alpha));
					gr = (int) (gr * alpha + ((old >> 8) & 255) * (1f - alpha));
					b = (int) (b * alpha + (old & 255) * (1f - alpha));
				}
				else
					depth[idx] = k;
				// Packed as 0xRRGGBB to match TYPE_INT_RGB.
				pixels[idx] = (r << 16) | (gr << 8) | b;
			}
		}
	}

	private static int channel(double v) {
		// Maps 0..1 to 0..255 with clamping: 0.5 gives round(127.5) = 128, and 1.2 gives 255.
		return (int) Math.max(0, Math.min(255, Math.round(v * 255.0)));
	}

	@Override
	public void drawString(String text, int x, int y, Color color) {
		drawString(text, x, y, fontSize, color);
	}

	@Override
	public void drawString(String text, int x, int y, int size, Color color) {
		if (!ready() || text == null)
			return;
		// A font is built on each call, scaled by uiScale: size 12 at scale 1.25 gives 15 points.
		// The y argument is the text baseline.
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, (int) Math.round(size * uiScale)));
		g.setColor(color);
		g.drawString(text, x, y);
	}

	@Override
	public void setFontSize(int size) {
		fontSize = size;
	}

	@Override
	public void drawImage(Image image, int x, int y) {
		// Drawn at natural size, with no depth test.
		if (ready() && image != null)
			g.drawImage(image, x, y, null);
	}

	/** Draws the image on the parallelogram through p1 (top left), p2 (top right) and p4 (bottom left). */
	@Override
	public void renderImage(Image image, Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4, Camera camera) {
		if (!ready() || image == null)
			return;
		Mat4 toView = camera.getObjectToView();
		Vec3 a = toView.times(p1), b = toView.times(p2), d = toView.times(p4);
		double clip = camera.getClipDistance();
		// The whole image is dropped if any of the three corners used is in front of the near
		// plane.
		if (camera.isPerspective() && (a.z < clip || b.z < clip || d.z < clip))
			return;
		Mat4 toScreen = camera.getViewToScreen();
		Vec2 sa = toScreen.timesXY(a), sb = toScreen.timesXY(b), sd = toScreen.timesXY(d);
		int iw = image.getWidth(null), ih = image.getHeight(null);
		if (iw <= 0 || ih <= 0)
			return;
		// The affine map sends image (0,0) to sa, (iw,0) to sb and (0,ih) to sd. With iw = 100, sa
		// = (10,10) and sb = (210,10), x is scaled by 2. There is no foreshortening and no depth
		// test.
		AffineTransform at = new AffineTransform((sb.x - sa.x) / iw, (sb.y - sa.y) / iw, (sd.x - sa.x) / ih, (sd.y - sa.y) / ih, sa.x, sa.y);
		g.drawImage(image, at, null);
	}

	@Override
	public void drawShape(Shape shape, Color color) {
		if (!ready() || shape == null)
			return;
		g.setColor(color);
		g.draw(shape);
	}

	@Override
	public void fillShape(Shape shape, Color color) {
		if (!ready() || shape == null)
			return;
		g.setColor(color);
		g.fill(shape);
	}

	/** Drops any cached copy of the image so the next draw uses its new pixels. */
	@Override
	public void imageChanged(Image image) {
		// Image.flush releases cached data, so the next draw rebuilds it from the image's current
		// pixels.
		if (image != null)
			image.flush();
	}

	@Override
	public void setScale(double scale) {
		uiScale = scale;
	}

	@Override
	public void toggleBackgroundGradient() {
		// Cycles through 0, 1, 2, 3 and back to 0.
		gradient = (gradient + 1) % 4;
	}

	@Override
	public void setBackgroundGradient(int mode) {
		// Out-of-range modes are clamped: 5 becomes 3 and -1 becomes 0.
		gradient = Math.max(0, Math.min(3, mode));
	}

	/** Draws the object's own wireframe: the shape these object kinds give to the view. */
	private void renderObjectWireframe(ObjectInfo obj, Camera cam) {
		if (obj == null || obj.getObject() == null)
			return;
		// Selected objects use the highlight colour. Edges go through depth-tested lines, so
		// surfaces hide them.
		renderWireframe(obj.getObject().getWireframeMesh(), cam, obj.selected ? ViewerCanvas.highlightColor : ViewerCanvas.lineColor);
	}

	@Override
	public void renderDimensionLinearObject(ObjectInfo obj, Camera theCamera) {
		renderObjectWireframe(obj, theCamera);
	}

	@Override
	public void renderDimensionObject(ObjectInfo obj, Camera theCamera) {
		renderObjectWireframe(obj, theCamera);
	}

	@Override
	public void renderLabelObject(ObjectInfo obj, Camera theCamera) {
		renderObjectWireframe(obj, theCamera);
	}

	@Override
	public void renderPointJoinObject(ObjectInfo obj, Camera theCamera) {
		renderObjectWireframe(obj, theCamera);
	}

	@Override
	public void renderArcObject(ObjectInfo obj, Camera theCamera) {
		renderObjectWireframe(obj, theCamera);
	}

	@Override
	public void renderForceObject(ObjectInfo obj, Camera theCamera) {
		renderObjectWireframe(obj, theCamera);
	}

	@Override
	public void renderMirrorPlaneObject(ObjectInfo obj, Camera theCamera) {
		renderObjectWireframe(obj, theCamera);
	}

	@Override
	public void renderFluidPoint(ObjectInfo obj, Camera theCamera) {
		renderObjectWireframe(obj, theCamera);
	}

	/** Marks each point (Vec3 elements, in object space) of a result set with a small box. */
	@Override
	public void renderCFDResults(Camera theCamera, Vector values) {
		if (!ready() || values == null)
			return;
		// Entries that are not Vec3 are skipped. Each point gets a 3x3 box centred on it, depth
		// tested at the point's view z.
		for (Object o : values) {
			if (!(o instanceof Vec3))
				continue;
			Vec3 v = theCamera.getObjectToView().times((Vec3) o);
			if (theCamera.isPerspective() && v.z < theCamera.getClipDistance())
				continue;
			Vec2 s = theCamera.getViewToScreen().timesXY(v);
			renderBox((int) s.x - 1, (int) s.y - 1, 3, 3, v.z, ViewerCanvas.lineColor);
		}
	}
}
