package brinetro;

import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Printable wrap templates: for each notch of each visible arc tube a page with the notch unrolled
 * at full size (across the page = once around the tube, up the page = along it), to cut out, wrap
 * round the tube and trace. Written to <scene dir>/<scene name>/tubenotches/<scene name>.pdf.
 */
public class ExportTubeNotchPDF {
	private static final float MARGIN = 36;
	private final ADSWindow window;

	public ExportTubeNotchPDF(ADSWindow window) {
		this.window = window;
	}

	/** Writes the PDF and returns it, or null when the scene is not saved or it could not be written. */
	public File exportArcTubeNotchPDF() {
		File dir = ExportTubeNotchGCode.partsFolder(window, "tubenotches", false);
		if (dir == null)
			return null;
		Scene scene = window.getScene();
		File f = new File(dir.getParentFile(), ExportTubeNotchGCode.exportFolder(scene).getName() + ".pdf");
		float ptPerUnit = (float) (72.0 * window.scaleSettings.getInchScaleValue());
		String unit = window.scaleSettings.getSymbol();
		try (PDDocument doc = new PDDocument()) {
			for (ObjectInfo info : ExportTubeNotchGCode.tubes(scene, -1)) {
				ArcObject arc = (ArcObject) info.getObject();
				double width = Math.PI * arc.getTubeDiameter();
				for (ExportTubeNotchGCode.UnrolledNotch n : ExportTubeNotchGCode.unrollNotches(info, new ExportTubeNotchGCode.TubePath(info, arc), width, 0.0))
					page(doc, scene, info, n, width, ptPerUnit, unit);
			}
			if (doc.getNumberOfPages() == 0) {
				PDPage page = new PDPage(PDRectangle.LETTER);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					ExportTubeBendPDF.text(cs, 50, 740, 12, "No tube notches in " + scene.getName());
				}
			}
			doc.save(f);
		}
		catch (IOException e) {
			JOptionPane.showMessageDialog(window.getComponent(), "Could not write the PDF: " + e.getMessage(), "Export Tube Notch PDF", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return f;
	}

	/**
	 * One template page: a frame once around the tube wide, starting at the notch's lowest point
	 * around, and from a little before to a little after the notch along the tube. Shrunk (and marked
	 * so) only when it does not fit on a letter page either way round.
	 */
	private void page(PDDocument doc, Scene scene, ObjectInfo tube, ExportTubeNotchGCode.UnrolledNotch n, double width, float ptPerUnit, String unit) throws IOException {
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Vec3 p : n.points) {
			minX = Math.min(minX, p.x);
			maxX = Math.max(maxX, p.x);
			minY = Math.min(minY, p.y);
			maxY = Math.max(maxY, p.y);
		}
		double pad = Math.max(width / 8.0, (maxX - minX) * 0.1);
		double frameW = Math.max(width, maxY - minY), frameH = maxX - minX + 2.0 * pad;
		float w = (float) frameW * ptPerUnit, h = (float) frameH * ptPerUnit;
		PDRectangle size = PDRectangle.LETTER;
		if (w > size.getWidth() - 2 * MARGIN && w <= size.getHeight() - 2 * MARGIN)
			size = new PDRectangle(size.getHeight(), size.getWidth());
		float scale = Math.min(1f, Math.min((size.getWidth() - 2 * MARGIN) / w, (size.getHeight() - 2 * MARGIN - 70) / h));
		PDPage page = new PDPage(size);
		doc.addPage(page);
		try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
			float top = size.getHeight() - MARGIN;
			ExportTubeBendPDF.text(cs, MARGIN, top - 12, 12, "Tube " + tube.getName() + ", notch " + n.notch.getName() + " (" + scene.getName() + ")");
			ExportTubeBendPDF.text(cs, MARGIN, top - 28, 9, "From " + ExportTubeNotchGCode.num(minX) + " to " + ExportTubeNotchGCode.num(maxX) + " " + unit
					+ " along the tube. Cut out the frame, wrap it round the tube so its side edges meet, and trace the line.");
			ExportTubeBendPDF.text(cs, MARGIN, top - 42, 9, scale < 1f ? "Scale " + ExportTubeNotchGCode.num(scale) + ": NOT full size, too large for the page."
					: "Full size: print at 100%. The bar below is 1 inch long.");
			cs.moveTo(MARGIN, top - 54);
			cs.lineTo(MARGIN + 72 * scale, top - 54);
			cs.stroke();
			float x0 = MARGIN, y0 = MARGIN, s = ptPerUnit * scale;
			cs.addRect(x0, y0, w * scale, h * scale);
			cs.stroke();
			for (int l = 0; l < n.loops.size(); l++) {
				int start = n.loops.elementAt(l), end = (l + 1 < n.loops.size() ? n.loops.elementAt(l + 1) : n.points.size());
				for (int i = start; i < end; i++) {
					Vec3 p = n.points.elementAt(i);
					float px = x0 + (float) (p.y - minY) * s, py = y0 + (float) (p.x - minX + pad) * s;
					if (i == start)
						cs.moveTo(px, py);
					else
						cs.lineTo(px, py);
				}
				if (n.closed && end - start > 2 && Math.abs(n.points.elementAt(end - 1).y - n.points.elementAt(start).y) < width / 2.0)
					cs.closePath();
				cs.stroke();
			}
		}
	}
}
