/*
 * Asks for the whole scene or only the selection and for a surface accuracy, then picks a file and
 * writes an ASCII STL. writeSTL meshes each chosen visible object at that tolerance, moves its
 * vertices into world space through the coordinate systems of the object and every ancestor, and
 * writes one facet per triangle. The returned count lets the caller tell the user when nothing was
 * written.
 */
package brinetro.translators;

import brinetro.BrineTro;
import brinetro.Scene;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.ui.ComponentsDialog;
import brinetro.ui.ValueField;

import buoy.widget.BComboBox;
import buoy.widget.BFileChooser;
import buoy.widget.BFrame;
import buoy.widget.BStandardDialog;
import buoy.widget.Widget;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Writes the visible objects that can become triangle meshes (the whole scene or the selection) to
 * one ASCII STL file, every triangle in world coordinates.
 */
public class STLExporter {
	private STLExporter() {
	}

	public static void exportFile(BFrame parent, Scene theScene) {
		BComboBox choice = new BComboBox(new String[] {"Export Whole Scene", "Export Selected Objects Only"});
		ValueField tolerance = new ValueField(0.01, ValueField.POSITIVE);
		ComponentsDialog dlg = new ComponentsDialog(parent, "Export to STL", new Widget[] {choice, tolerance}, new String[] {"", "Surface Accuracy"});
		if (!dlg.clickedOk())
			return;
		BFileChooser chooser = new BFileChooser(BFileChooser.SAVE_FILE, "Export to STL");
		// A trailing ".ads" is removed in any letter case, so "Frame.ADS" suggests "Frame.stl".
		String name = theScene.getName() == null ? "Untitled" : theScene.getName().replaceFirst("(?i)\\.ads$", "");
		if (BrineTro.getCurrentDirectory() != null)
			chooser.setDirectory(new File(BrineTro.getCurrentDirectory()));
		chooser.setSelectedFile(new File(name + ".stl"));
		if (!chooser.showDialog(parent))
			return;
		File file = chooser.getSelectedFile();
		BrineTro.setCurrentDirectory(chooser.getDirectory().getAbsolutePath());
		try {
			// Index 1 is the second choice, "Export Selected Objects Only".
			int n = writeSTL(theScene, file, choice.getSelectedIndex() == 1, tolerance.getValue());
			if (n == 0)
				new BStandardDialog("", "No objects could be written as triangles.", BStandardDialog.INFORMATION).showMessageDialog(parent);
		} catch (IOException ex) {
			new BStandardDialog("", new String[] {"Error exporting STL:", String.valueOf(ex.getMessage())}, BStandardDialog.ERROR).showMessageDialog(parent);
		}
	}

	/** Writes the file and returns the number of triangles written. */
	public static int writeSTL(Scene scene, File file, boolean selectedOnly, double tol) throws IOException {
		int count = 0;
		try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)))) {
			// The solid name is the file name without ".stl" and with spaces made underscores, so
			// "my part.stl" gives "my_part".
			String solid = file.getName().replaceFirst("(?i)\\.stl$", "").replace(' ', '_');
			out.println("solid " + solid);
			for (ObjectInfo info : scene.getObjects()) {
				Object3D obj = info.getObject();
				if ((selectedOnly && !info.selected) || !info.isVisible() || obj.canConvertToTriangleMesh() == Object3D.CANT_CONVERT)
					continue;
				TriangleMesh mesh = obj.convertToTriangleMesh(tol);
				if (mesh == null)
					continue;
				Mat4 toWorld = Mat4.identity();
				// Each step multiplies on the left, so for object O, parent P and grandparent G
				// the result is G·P·O, applying O's own transform to a point first.
				for (ObjectInfo n = info; n != null; n = n.getParent())
					toWorld = n.getCoords().fromLocal().times(toWorld);
				Vec3[] v = mesh.getVertexPositions();
				for (int i = 0; i < v.length; i++)
					v[i] = toWorld.times(v[i]);
				for (TriangleMesh.Face f : mesh.getFaces()) {
					Vec3 a = v[f.v1], b = v[f.v2], c = v[f.v3];
					// The normal follows from vertex order, (b − a) × (c − a); a degenerate
					// triangle keeps the zero vector.
					Vec3 normal = b.minus(a).cross(c.minus(a));
					if (normal.length() > 0)
						normal.normalize();
					// Locale.US keeps a dot as decimal separator whatever the system locale is.
					out.println(String.format(Locale.US, "  facet normal %e %e %e", normal.x, normal.y, normal.z));
					out.println("    outer loop");
					for (Vec3 p : new Vec3[] {a, b, c})
						out.println(String.format(Locale.US, "      vertex %e %e %e", p.x, p.y, p.z));
					out.println("    endloop");
					out.println("  endfacet");
					count++;
				}
			}
			out.println("endsolid " + solid);
			// PrintWriter does not throw on write errors, so checkError is what turns a failed
			// write into an IOException.
			if (out.checkError())
				throw new IOException("Could not write " + file.getName());
		}
		return count;
	}
}
