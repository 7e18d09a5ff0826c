/*
 * Lays out a bend sheet PDF with one or more letter pages per visible arc tube, built from the row
 * table that ExportTubeBendGCode gives for that tube. Pages are opened inside the row loop, and
 * each one starts with a title, the tube sizes, the stock length and a column header, so a long
 * table spills onto further pages that repeat the header. The file goes into the tubebends folder
 * beside its parts folder, and a write error is reported in a dialog.
 */
package brinetro;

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
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Bend sheet PDF: per visible arc tube a page with its size, the stock length and a table of the
 * bends (feed, rotation, bend angle, arc length) as the bend G-code gives them, written to
 * <scene dir>/<scene name>/tubebends/<scene name>.pdf.
 */
public class ExportTubeBendPDF {
	private static final PDType1Font FONT = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
	private final ADSWindow window;

	public ExportTubeBendPDF(ADSWindow window) {
		this.window = window;
	}

	/** Writes the PDF and returns it, or null when the scene is not saved or it could not be written. */
	public File exportArcTubeBendPDF() {
		File dir = ExportTubeNotchGCode.partsFolder(window, "tubebends", false);
		if (dir == null)
			return null;
		Scene scene = window.getScene();
		// partsFolder returns .../tubebends/parts, so its parent is the tubebends folder.
		// exportFolder cannot be null here because partsFolder already succeeded, and its name is
		// the scene name without .ads.
		File f = new File(dir.getParentFile(), ExportTubeNotchGCode.exportFolder(scene).getName() + ".pdf");
		String unit = window.scaleSettings.getSymbol();
		try (PDDocument doc = new PDDocument()) {
			Vector<ObjectInfo> tubes = ExportTubeNotchGCode.tubes(scene, -1);
			for (ObjectInfo info : tubes) {
				ArcObject arc = (ArcObject) info.getObject();
				double rows[][] = ExportTubeBendGCode.bendTable(info, arc);
				PDPageContentStream cs = null;
				float y = 0;
				for (int i = 0; i < rows.length; i++) {
					// A page opens for the first row and whenever the cursor drops below 60
					// points. The header leaves the first row at y 642, and rows step down 16, so
					// a page holds rows at 642 down to 66 (37 rows) before the next row starts a
					// new page.
					if (cs == null || y < 60) {
						if (cs != null)
							cs.close();
						PDPage page = new PDPage(PDRectangle.LETTER);
						doc.addPage(page);
						cs = new PDPageContentStream(doc, page);
						y = 740;
						text(cs, 50, y, 16, "Bend sheet: " + info.getName());
						text(cs, 50, y -= 20, 10, "Scene: " + scene.getName());
						text(cs, 50, y -= 14, 10, "Diameter " + ExportTubeNotchGCode.num(arc.getTubeDiameter()) + " " + unit + ", wall " + ExportTubeNotchGCode.num(arc.getTubeWall())
								+ " " + unit + ", bend radius " + ExportTubeNotchGCode.num(arc.getBendRadius(true, false)) + " " + unit);
						// The last table row is the feed-out rather than a bend, hence rows.length
						// - 1.
						text(cs, 50, y -= 14, 10, "Stock length " + ExportTubeNotchGCode.num(ExportTubeBendGCode.stockLength(rows)) + " " + unit + ", " + (rows.length - 1) + " bend(s)");
						y -= 30;
						String head[] = {"Bend", "Feed (" + unit + ")", "Rotation (deg)", "Bend angle (deg)", "Arc length (" + unit + ")"};
						// Columns sit 105 points apart from x 50 (50, 155, 260, 365, 470), above a
						// rule drawn to x 560.
						for (int c = 0; c < head.length; c++)
							text(cs, 50 + 105 * c, y, 10, head[c]);
						cs.moveTo(50, y - 5);
						cs.lineTo(560, y - 5);
						cs.stroke();
						y -= 20;
					}
					boolean last = (i == rows.length - 1);
					// The final row shows only its feed from column 0. The other rows show columns
					// 0 to 3 as feed, rotation, bend angle and arc length, numbered from 1.
					String cells[] = last ? new String[] {"Feed out", ExportTubeNotchGCode.num(rows[i][0])}
							: new String[] {"" + (i + 1), ExportTubeNotchGCode.num(rows[i][0]), ExportTubeNotchGCode.num(rows[i][1]), ExportTubeNotchGCode.num(rows[i][2]), ExportTubeNotchGCode.num(rows[i][3])};
					for (int c = 0; c < cells.length; c++)
						text(cs, 50 + 105 * c, y, 10, cells[c]);
					y -= 16;
				}
				cs.close();
			}
			// With no tubes, a single notice page is added so the saved file has a page.
			if (doc.getNumberOfPages() == 0) {
				PDPage page = new PDPage(PDRectangle.LETTER);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					text(cs, 50, 740, 12, "No tubes in " + scene.getName());
				}
			}
			doc.save(f);
		}
		catch (IOException e) {
			JOptionPane.showMessageDialog(window.getComponent(), "Could not write the PDF: " + e.getMessage(), "Export Tube Bend PDF", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return f;
	}

	/** One line of Helvetica text at (x, y), characters the font cannot show replaced by '?'. */
	static void text(PDPageContentStream cs, float x, float y, float size, String s) throws IOException {
		cs.beginText();
		cs.setFont(FONT, size);
		cs.newLineAtOffset(x, y);
		// Anything outside printable ASCII (0x20 to 0x7E) becomes '?', so showText only gets
		// characters the standard Helvetica font can encode.
		cs.showText(s.replaceAll("[^\\x20-\\x7e]", "?"));
		cs.endText();
	}
}
