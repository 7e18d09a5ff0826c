/*
 * Colours the exported shapes. Each entry maps an object to the shape id its exporter returned.
 * Entries with no texture or a negative id get no style. For the rest, the texture's average
 * diffuse colour is wrapped in a chain of style records that ends in a STYLED_ITEM pointing at the
 * shape. All styled items are then gathered into one presentation record tied to the geometric
 * context.
 */
package brinetro.translators.step.exporter;

import brinetro.math.RGBColor;
import brinetro.object.ObjectInfo;
import brinetro.texture.Texture;
import brinetro.texture.TextureSpec;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes each exported object's texture colour as a STYLED_ITEM on its shape (surface style fill
 * area with a COLOUR_RGB), gathered in one MECHANICAL_DESIGN_GEOMETRIC_PRESENTATION_REPRESENTATION.
 */
class TextureMaterialExporter {
	private TextureMaterialExporter() {
	}

	static void writeMaterialRepresentations(PrintWriter out, AtomicInteger entityId, Map<ObjectInfo, Integer> objectToShapeId, int geoContextId) {
		STEPWriter w = new STEPWriter(out, entityId);
		List<Integer> styled = new ArrayList<>();
		for (Map.Entry<ObjectInfo, Integer> e : objectToShapeId.entrySet()) {
			Texture tex = e.getKey().getObject().getTexture();
			// Exporters return -1 when they write nothing, such as a mesh without faces, so there
			// is no shape to style.
			if (tex == null || e.getValue() < 0)
				continue;
			TextureSpec spec = new TextureSpec();
			// Only the diffuse colour of the averaged spec is used.
			tex.getAverageSpec(spec, 0.0, null);
			RGBColor c = spec.diffuse;
			int colour = w.add("COLOUR_RGB('" + STEPWriter.esc(tex.getName()) + "'," + STEPWriter.num(c.getRed()) + "," + STEPWriter.num(c.getGreen()) + "," + STEPWriter.num(c.getBlue()) + ")");
			int fillColour = w.add("FILL_AREA_STYLE_COLOUR('',#" + colour + ")");
			int fill = w.add("FILL_AREA_STYLE('',(#" + fillColour + "))");
			int fillArea = w.add("SURFACE_STYLE_FILL_AREA(#" + fill + ")");
			int side = w.add("SURFACE_SIDE_STYLE('',(#" + fillArea + "))");
			// .BOTH. applies the fill to both sides of each surface.
			int usage = w.add("SURFACE_STYLE_USAGE(.BOTH.,#" + side + ")");
			int assignment = w.add("PRESENTATION_STYLE_ASSIGNMENT((#" + usage + "))");
			// The styled items are written in the map's iteration order.
			styled.add(w.add("STYLED_ITEM('color',(#" + assignment + "),#" + e.getValue() + ")"));
		}
		// When no object was styled, no presentation record is written.
		if (!styled.isEmpty())
			w.add("MECHANICAL_DESIGN_GEOMETRIC_PRESENTATION_REPRESENTATION(''," + STEPWriter.refs(styled) + ",#" + geoContextId + ")");
	}
}
