/*
 * Reads an STL file chosen by the user and adds it to the scene as one mesh. importFile asks for a
 * file, remembers its directory and passes it to readSTL. With an ADSWindow parent the object goes
 * in through the window with an undo record and the view is refreshed; with any other parent it is
 * added to the scene directly. readSTL reads the file as binary when the header's triangle count
 * matches the file size exactly, and otherwise as ASCII. It then merges corners by their exact
 * coordinates into shared vertices.
 */
package brinetro.translators;

import brinetro.ADSWindow;
import brinetro.BrineTro;
import brinetro.Scene;
import brinetro.UndoRecord;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;

import buoy.widget.BFileChooser;
import buoy.widget.BFrame;
import buoy.widget.BStandardDialog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an ASCII or binary STL file into one triangle mesh: corners at the same position become one
 * vertex, and degenerate triangles are dropped. The mesh is added to the scene at the origin.
 */
public class STLImporter {
	private STLImporter() {
	}

	public static void importFile(BFrame parent, Scene theScene) {
		BFileChooser chooser = new BFileChooser(BFileChooser.OPEN_FILE, "Import STL");
		if (BrineTro.getCurrentDirectory() != null)
			chooser.setDirectory(new File(BrineTro.getCurrentDirectory()));
		if (!chooser.showDialog(parent))
			return;
		File file = chooser.getSelectedFile();
		BrineTro.setCurrentDirectory(chooser.getDirectory().getAbsolutePath());
		try {
			ObjectInfo info = readSTL(file);
			if (parent instanceof ADSWindow) {
				ADSWindow win = (ADSWindow) parent;
				// The UndoRecord lets the window undo the addition, and rebuildItemList shows the
				// new object in the object list.
				win.addObject(info, new UndoRecord(win, false));
				win.rebuildItemList();
				win.updateImage();
			} else
				theScene.addObject(info, null);
		} catch (IOException | RuntimeException ex) {
			// Any IOException or RuntimeException, including a NumberFormatException from a bad
			// ASCII number, ends as this error dialog rather than propagating.
			new BStandardDialog("", new String[] {"Error importing STL:", String.valueOf(ex.getMessage())}, BStandardDialog.ERROR).showMessageDialog(parent);
		}
	}

	/** Reads the file into a new object named after it. */
	public static ObjectInfo readSTL(File file) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		List<Vec3> corners = new ArrayList<>();
		ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		// The triangle count is an unsigned 32-bit little-endian int that follows the 80-byte
		// header; a file shorter than 84 bytes gets -1 and is read as ASCII.
		long count = data.length >= 84 ? buf.getInt(80) & 0xffffffffL : -1;
		// The count is a long, so 50 * count cannot overflow. Each record is 50 bytes; for
		// example, two triangles need 84 + 100 = 184 bytes.
		if (count >= 0 && 84 + 50 * count == data.length) {
			for (int t = 0; t < count; t++)
				for (int k = 0; k < 3; k++) {
					// Corners start after the 12-byte normal of each record, so triangle t = 1,
					// corner k = 2 starts at 84 + 50 + 12 + 24 = 170.
					int at = 84 + 50 * t + 12 + 12 * k;
					corners.add(new Vec3(buf.getFloat(at), buf.getFloat(at + 4), buf.getFloat(at + 8)));
				}
		} else {
			// Only trimmed lines of exactly four words starting with "vertex" (any case) are kept,
			// so facet, loop and normal lines are skipped.
			for (String line : new String(data, StandardCharsets.US_ASCII).split("\\R")) {
				String[] w = line.trim().split("\\s+");
				if (w.length == 4 && w[0].equalsIgnoreCase("vertex"))
					corners.add(new Vec3(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])));
			}
			// Every three vertex lines make one triangle, so a leftover corner means the file is
			// malformed.
			if (corners.size() % 3 != 0)
				throw new IOException("The file is not a valid STL file.");
		}
		Map<String, Integer> index = new HashMap<>();
		List<Vec3> verts = new ArrayList<>();
		List<int[]> faces = new ArrayList<>();
		for (int i = 0; i < corners.size(); i += 3) {
			int[] f = new int[3];
			for (int k = 0; k < 3; k++) {
				Vec3 p = corners.get(i + k);
				// The key is the exact decimal text of the doubles, so nearby points stay
				// separate, and 0.0 and -0.0 give different keys.
				String key = p.x + "," + p.y + "," + p.z;
				Integer idx = index.get(key);
				if (idx == null) {
					idx = verts.size();
					index.put(key, idx);
					verts.add(p);
				}
				f[k] = idx;
			}
			// A triangle with two corners on the same vertex has no area and is dropped.
			if (f[0] != f[1] && f[1] != f[2] && f[0] != f[2])
				faces.add(f);
		}
		// This is also reached by a file with no vertex lines at all.
		if (faces.isEmpty())
			throw new IOException("The file contains no triangles.");
		// A trailing ".stl" is removed regardless of case, so "Part.STL" becomes "Part".
		String name = file.getName().replaceFirst("(?i)\\.stl$", "");
		TriangleMesh mesh = new TriangleMesh(verts.toArray(new Vec3[0]), faces.toArray(new int[0][]));
		return new ObjectInfo(mesh, new CoordinateSystem(), name);
	}
}
