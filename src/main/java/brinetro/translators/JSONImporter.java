/*
 * Lets the user pick a JSON file and turns each entry of its "objects" array into a new scene
 * object. importJSON makes three passes over the entries: it builds each object with its placement
 * and records it under the id the file gives, then links parents and adds each object to the
 * scene, then points attachment references at the ids the new objects carry. importFile wraps this
 * in a file dialog, shows failures in a message box and refreshes the window only when the caller
 * is an ADSWindow.
 */
package brinetro.translators;

import brinetro.ADSWindow;
import brinetro.BrineTro;
import brinetro.Scene;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Attachment;
import brinetro.object.Curve;
import brinetro.object.Folder;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;
import brinetro.object.SplineMesh;
import brinetro.object.ToolPath;
import brinetro.object.TriangleMesh;

import buoy.widget.BFileChooser;
import buoy.widget.BFrame;
import buoy.widget.BStandardDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a file written by JSONExporter ("ads-arcobjects-json-v2") back into scene objects: tubes,
 * attachments, tool paths, curves, triangle and spline meshes and folders, with their placement,
 * visibility and parent links. Object ids in the file are mapped to the new objects' ids.
 */
public class JSONImporter {
	private JSONImporter() {
	}

	public static void importFile(BFrame parent, Scene theScene) {
		BFileChooser chooser = new BFileChooser(BFileChooser.OPEN_FILE, "Import JSON");
		if (BrineTro.getCurrentDirectory() != null)
			chooser.setDirectory(new File(BrineTro.getCurrentDirectory()));
		if (!chooser.showDialog(parent))
			return;
		// The directory is remembered before the import runs, so it is kept even when the import
		// fails.
		BrineTro.setCurrentDirectory(chooser.getDirectory().getAbsolutePath());
		try {
			importJSON(chooser.getSelectedFile(), theScene);
		} catch (IOException | RuntimeException ex) {
			new BStandardDialog("", new String[] {"Error importing JSON:", String.valueOf(ex.getMessage())}, BStandardDialog.ERROR).showMessageDialog(parent);
			return;
		}
		// For a frame that is not an ADSWindow the scene still changes, but nothing is marked
		// modified or redrawn.
		if (parent instanceof ADSWindow) {
			ADSWindow win = (ADSWindow) parent;
			win.setModified();
			win.rebuildItemList();
			win.updateImage();
		}
	}

	/** Adds the file's objects to the scene and returns them in file order. */
	public static List<ObjectInfo> importJSON(File file, Scene scene) throws IOException {
		JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		JSONArray objects = root.getJSONArray("objects");
		// created and sources stay parallel: index i of one belongs to index i of the other in the
		// later passes.
		Map<Integer, ObjectInfo> byOldId = new HashMap<>();
		List<ObjectInfo> created = new ArrayList<>();
		List<JSONObject> sources = new ArrayList<>();
		for (int i = 0; i < objects.length(); i++) {
			JSONObject o = objects.getJSONObject(i);
			Object3D obj = createObject(o);
			// An entry with an unknown objectType is dropped, so it gets no id mapping and
			// children or attachments naming it find nothing.
			if (obj == null)
				continue;
			CoordinateSystem coords = new CoordinateSystem();
			if (o.has("origin"))
				coords.setOrigin(vec(o.getJSONObject("origin")));
			if (o.has("orientation")) {
				Vec3 r = vec(o.getJSONObject("orientation"));
				coords.setOrientation(r.x, r.y, r.z);
			}
			ObjectInfo info = new ObjectInfo(obj, coords, o.optString("name", ""));
			info.setVisible(o.optBoolean("visible", true));
			if (o.optBoolean("pieCut", false))
				info.setType(ObjectType.PIE_CUT_TUBE);
			// A repeated id replaces the earlier entry in the map, so parents and attachments
			// naming it resolve to the later object.
			byOldId.put(o.getInt("id"), info);
			created.add(info);
			sources.add(o);
		}
		for (int i = 0; i < created.size(); i++) {
			ObjectInfo info = created.get(i);
			JSONObject o = sources.get(i);
			// A null, missing or unknown parentId leaves the object at the top level; parents
			// later in the file already exist from the first pass, so forward references work.
			ObjectInfo parent = o.isNull("parentId") ? null : byOldId.get(o.optInt("parentId", -1));
			if (parent != null) {
				parent.addChild(info, parent.getChildren().length);
				info.setParent(parent);
			}
			scene.addObject(info, null);
		}
		// Attachments refer to other objects by id; point them at the ids the objects have now.
		for (int i = 0; i < created.size(); i++) {
			if (!(created.get(i).getObject() instanceof Attachment))
				continue;
			Attachment a = (Attachment) created.get(i).getObject();
			JSONObject o = sources.get(i);
			ObjectInfo anchor = byOldId.get(o.optInt("anchorObjectId", -1));
			ObjectInfo target = byOldId.get(o.optInt("attachedToObjectId", -1));
			// An id with no imported object is kept as the file gave it, and -1 when the key is
			// absent.
			a.setAnchorObjectId(anchor == null ? o.optInt("anchorObjectId", -1) : anchor.getId());
			a.setAttachedToObjectId(target == null ? o.optInt("attachedToObjectId", -1) : target.getId());
			a.setScene(scene);
			a.setObjectInfo(created.get(i));
		}
		return created;
	}

	private static Object3D createObject(JSONObject o) {
		String type = o.optString("objectType", "");
		switch (type) {
		case "round_tube": {
			Vec3[] v = vertices(o);
			// Tubes get smoothness 1 at every vertex, no smoothing and an open curve; diameter,
			// wall and bend radius fall back to the ArcObject's own values when absent.
			ArcObject arc = new ArcObject(v, ones(v.length), Curve.NO_SMOOTHING, false);
			arc.setTubeDiameter(o.optDouble("tubeDiameter", arc.getTubeDiameter()));
			arc.setTubeWall(o.optDouble("tubeWall", arc.getTubeWall()));
			arc.setBendRadius(o.optDouble("bendRadius", arc.getBendRadius()));
			return arc;
		}
		case "attachment": {
			Attachment a = new Attachment();
			a.setVertexPositions(vertices(o));
			a.setSmoothingMethod(o.optInt("smoothingMethod", Curve.NO_SMOOTHING));
			a.setAnchorSegment(o.optInt("anchorSegment", 0));
			a.setAnchorOffsetDistance(o.optDouble("anchorOffsetDistance", 0.0));
			a.enabled = o.optBoolean("enabled", true);
			// 0 attaches to the start and any positive value to the end; -1 or a missing key
			// leaves the attachment as the constructor set it.
			int index = o.optInt("attachedToIndex", -1);
			if (index == 0)
				a.setAttachedToStart();
			else if (index > 0)
				a.setAttachedToEnd();
			return a;
		}
		case "tool_path":
		case "curve": {
			Vec3[] v = vertices(o);
			int smoothing = o.optInt("smoothingMethod", Curve.NO_SMOOTHING);
			boolean closed = o.optBoolean("closed", false);
			return type.equals("curve") ? new Curve(v, ones(v.length), smoothing, closed) : new ToolPath(v, ones(v.length), smoothing, closed);
		}
		case "triangle_mesh": {
			JSONArray f = o.getJSONArray("faces");
			int[][] faces = new int[f.length()][];
			for (int i = 0; i < faces.length; i++) {
				JSONArray t = f.getJSONArray(i);
				// Only the first three indices of each face are read; a row with fewer than three
				// throws.
				faces[i] = new int[] {t.getInt(0), t.getInt(1), t.getInt(2)};
			}
			TriangleMesh mesh = new TriangleMesh(vertices(o), faces);
			mesh.setSmoothingMethod(o.optInt("smoothingMethod", mesh.getSmoothingMethod()));
			return mesh;
		}
		case "spline_mesh": {
			int us = o.getInt("uSize"), vs = o.getInt("vSize");
			Vec3[] flat = vertices(o);
			Vec3[][] grid = new Vec3[us][vs];
			// The exporter writes the mesh's vertex list, which runs over u fastest.
			for (int u = 0; u < us; u++)
				for (int v = 0; v < vs; v++)
					grid[u][v] = flat[u + us * v];
			return new SplineMesh(grid, floats(o.getJSONArray("uSmoothness")), floats(o.getJSONArray("vSmoothness")),
					o.optInt("smoothingMethod", 0), o.optBoolean("uClosed", false), o.optBoolean("vClosed", false));
		}
		case "folder":
			return new Folder();
		default:
			return null;
		}
	}

	private static Vec3 vec(JSONObject v) {
		return new Vec3(v.getDouble("x"), v.getDouble("y"), v.getDouble("z"));
	}

	private static Vec3[] vertices(JSONObject o) {
		JSONArray a = o.getJSONArray("vertices");
		Vec3[] v = new Vec3[a.length()];
		for (int i = 0; i < v.length; i++)
			v[i] = vec(a.getJSONObject(i));
		return v;
	}

	private static float[] ones(int n) {
		float[] s = new float[n];
		java.util.Arrays.fill(s, 1.0f);
		return s;
	}

	private static float[] floats(JSONArray a) {
		float[] s = new float[a.length()];
		for (int i = 0; i < s.length; i++)
			s[i] = (float) a.getDouble(i);
		return s;
	}
}
