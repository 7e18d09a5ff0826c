package brinetro;

import brinetro.view.CanvasDrawer;
import brinetro.view.SoftwareCanvasDrawer;

import buoy.event.RepaintEvent;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/**
 * Renders a view off screen as a clean patent drawing: patent render mode (7) with panel-stroke
 * shading, white background, no template, grid, axes or overlays. The view's settings are put
 * back afterwards.
 */
public class CurrentViewPngExporter {

	/** The software drawer used for views whose own drawer paints on the GPU. */
	private static final Map<ViewerCanvas, SoftwareCanvasDrawer> softwareDrawers = new WeakHashMap<>();

	private CurrentViewPngExporter() {
	}

	/**
	 * Paints the view at its display size (dispW x dispH) through its drawer, scaled to an image
	 * of imgW x imgH. May be called from any thread; the painting runs on the event thread. A view
	 * whose drawer does not paint on the CPU is painted by a software drawer for the capture.
	 */
	public static BufferedImage captureCleanViewportImage(ViewerCanvas view, int dispW, int dispH, int imgW, int imgH) throws Exception {
		BufferedImage image = new BufferedImage(Math.max(1, imgW), Math.max(1, imgH), BufferedImage.TYPE_INT_ARGB);
		Runnable paint = () -> {
			int mode = view.getRenderMode(), shading = view.getPatentShadingMode();
			boolean white = view.isPatentExportWhiteBackground(), clean = view.isPatentExportCleanSnapshot();
			CanvasDrawer drawer = view.getDrawer();
			Graphics2D g = image.createGraphics();
			try {
				if (!(drawer instanceof SoftwareCanvasDrawer))
					view.setDrawer(softwareDrawers.computeIfAbsent(view, SoftwareCanvasDrawer::new));
				view.setRenderMode(ViewerCanvas.RENDER_PATENT);
				view.setPatentShadingMode(6);
				view.setPatentExportWhiteBackground(true);
				view.setPatentExportCleanSnapshot(true);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.scale((double) imgW / Math.max(1, dispW), (double) imgH / Math.max(1, dispH));
				((SoftwareCanvasDrawer) view.getDrawer()).paint(new RepaintEvent(view, g));
			} finally {
				g.dispose();
				view.setPatentExportWhiteBackground(white);
				view.setPatentExportCleanSnapshot(clean);
				view.setPatentShadingMode(shading);
				view.setRenderMode(mode);
				if (view.getDrawer() != drawer)
					view.setDrawer(drawer);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			paint.run();
		else
			SwingUtilities.invokeAndWait(paint);
		return image;
	}
}
