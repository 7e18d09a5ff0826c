package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.DirectionalLight;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.SceneCamera;
import brinetro.object.TriangleMesh;
import brinetro.texture.Texture;
import brinetro.texture.UniformTexture;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * A scene: the ordered list of objects, the selection (object indices), the textures, grid/units
 * settings, free metadata and the file it was saved to, plus reading and writing .ads files.
 *
 * <p>The .ads file is binary, written with a DataOutputStream:
 * <pre>
 * int    0x41445331 ("ADS1")
 * short  version (1)
 * int    units, double scale, double gridSpacing, int gridSubdivisions,
 * bool   showGrid, bool snapToGrid, double kerfSize
 * int    texture count, then per texture: record
 * int    object count, then per object in scene order:
 *          int id, UTF name, coords (CoordinateSystem.writeToFile),
 *          bool hasLayoutCoords [+ layout coords], bool layoutView, bool visible,
 *          bool childrenHiddenWhenHidden, int type, int replicateId,
 *          int child count + the children's scene indices (in child order),
 *          record for the Object3D
 * record = UTF class name, int byte length, the bytes written by obj.writeToFile(out, scene);
 *          read back with the class's (DataInputStream, Scene) constructor on a stream that ends
 *          at the record's end.
 * </pre>
 * Objects refer to textures by their index in this scene ({@link #getTextureIndex}). Metadata is
 * not saved.
 */
public class Scene {
	private static final int MAGIC = 0x41445331;
	private static final short VERSION = 1;

	private Vector<ObjectInfo> objects = new Vector<ObjectInfo>();
	private Vector<Texture> textures = new Vector<Texture>();
	private HashMap<String, Object> metadata = new HashMap<String, Object>();
	private int[] selection = new int[0];
	private Vec3 selectionCenter;
	private String name, directory;
	private int units = 3, gridSubdivisions = 10;
	private double scale = 1.0, gridSpacing = 1.0, kerfSize = 0.0;
	private boolean showGrid, snapToGrid;

	/** Creates a scene with no objects and a single default texture. */
	public Scene() {
		UniformTexture tex = new UniformTexture();
		tex.setName("Default Texture");
		textures.add(tex);
	}

	/** A new scene holding a camera "Camera 1" at z=20 looking down -z and a light "Light 1" (indices 0 and 1). */
	public static Scene createDefault() {
		Scene scene = new Scene();
		CoordinateSystem coords = new CoordinateSystem(new Vec3(0, 0, 20), new Vec3(0, 0, -1), Vec3.vy());
		scene.addObject(new ObjectInfo(new SceneCamera(), coords, "Camera 1"), null);
		scene.addObject(new ObjectInfo(new DirectionalLight(new RGBColor(1.0f, 1.0f, 1.0f), 0.8f), coords.duplicate(), "Light 1"), null);
		return scene;
	}

	/** Reads a scene written by {@link #writeToFile(File)}; name and directory come from the file. */
	public Scene(File f) throws IOException {
		name = f.getName();
		directory = f.getAbsoluteFile().getParent();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
			if (in.readInt() != MAGIC)
				throw new InvalidObjectException("Not a scene file: " + f);
			short version = in.readShort();
			if (version != VERSION)
				throw new InvalidObjectException("Unsupported scene file version: " + version);
			units = in.readInt();
			scale = in.readDouble();
			gridSpacing = in.readDouble();
			gridSubdivisions = in.readInt();
			showGrid = in.readBoolean();
			snapToGrid = in.readBoolean();
			kerfSize = in.readDouble();
			int n = in.readInt();
			for (int i = 0; i < n; i++)
				textures.add((Texture) readRecord(in));
			n = in.readInt();
			int[][] children = new int[n][];
			for (int i = 0; i < n; i++) {
				int id = in.readInt();
				String objName = in.readUTF();
				CoordinateSystem coords = new CoordinateSystem(in);
				CoordinateSystem layout = in.readBoolean() ? new CoordinateSystem(in) : null;
				boolean layoutView = in.readBoolean(), visible = in.readBoolean(), hideChildren = in.readBoolean();
				int type = in.readInt(), replicateId = in.readInt();
				children[i] = new int[in.readInt()];
				for (int j = 0; j < children[i].length; j++)
					children[i][j] = in.readInt();
				ObjectInfo info = new ObjectInfo((Object3D) readRecord(in), coords, objName);
				info.setId(id);
				if (layout != null)
					info.setLayoutCoords(layout);
				info.setLayoutView(layoutView);
				info.setVisible(visible);
				info.setChildrenHiddenWhenHidden(hideChildren);
				info.setType(type);
				info.setReplicateId(replicateId);
				objects.add(info);
			}
			for (int i = 0; i < n; i++) {
				ObjectInfo p = objects.get(i);
				for (int c : children[i]) {
					ObjectInfo child = objects.get(c);
					child.setParent(p);
					p.addChild(child, p.getChildren().length);
				}
			}
		}
	}

	/** Reads a class name and a length-prefixed record, and builds the object from the record's bytes. */
	private Object readRecord(DataInputStream in) throws IOException {
		String cls = in.readUTF();
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		try {
			return Class.forName(cls).getConstructor(DataInputStream.class, Scene.class)
					.newInstance(new DataInputStream(new ByteArrayInputStream(data)), this);
		} catch (InvocationTargetException ex) {
			if (ex.getCause() instanceof IOException)
				throw (IOException) ex.getCause();
			throw new IOException("Cannot read " + cls, ex.getCause());
		} catch (ReflectiveOperationException ex) {
			throw new IOException("Cannot read " + cls, ex);
		}
	}

	/** Writes the scene to a file in the format described in the class comment. */
	public void writeToFile(File f) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
			out.writeInt(MAGIC);
			out.writeShort(VERSION);
			out.writeInt(units);
			out.writeDouble(scale);
			out.writeDouble(gridSpacing);
			out.writeInt(gridSubdivisions);
			out.writeBoolean(showGrid);
			out.writeBoolean(snapToGrid);
			out.writeDouble(kerfSize);
			out.writeInt(textures.size());
			for (Texture t : textures) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				t.writeToFile(new DataOutputStream(bytes), this);
				writeRecord(out, t, bytes);
			}
			out.writeInt(objects.size());
			for (ObjectInfo info : objects) {
				out.writeInt(info.getId());
				out.writeUTF(info.getName() == null ? "" : info.getName());
				info.getCoords().writeToFile(out);
				out.writeBoolean(info.getLayoutCoords() != null);
				if (info.getLayoutCoords() != null)
					info.getLayoutCoords().writeToFile(out);
				out.writeBoolean(info.getLayoutView());
				out.writeBoolean(info.isVisible());
				out.writeBoolean(info.isChildrenHiddenWhenHidden());
				out.writeInt(info.getType());
				out.writeInt(info.getReplicateId());
				Vector<Integer> kids = new Vector<Integer>();
				for (ObjectInfo child : info.getChildren())
					if (indexOf(child) >= 0)
						kids.add(indexOf(child));
				out.writeInt(kids.size());
				for (int k : kids)
					out.writeInt(k);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				info.getObject().writeToFile(new DataOutputStream(bytes), this);
				writeRecord(out, info.getObject(), bytes);
			}
		}
	}

	private static void writeRecord(DataOutputStream out, Object o, ByteArrayOutputStream bytes) throws IOException {
		out.writeUTF(o.getClass().getName());
		out.writeInt(bytes.size());
		bytes.writeTo(out);
	}

	/**
	 * Writes &lt;directory&gt;/&lt;name without .ads&gt;.dxf: the edges of every visible curve and triangle
	 * mesh as LINE entities in world coordinates.
	 */
	public void exportDXF() throws IOException {
		String base = name.toLowerCase(Locale.ROOT).endsWith(".ads") ? name.substring(0, name.length() - 4) : name;
		try (PrintWriter out = new PrintWriter(new File(directory, base + ".dxf"), "US-ASCII")) {
			out.print("0\nSECTION\n2\nENTITIES\n");
			for (ObjectInfo info : objects) {
				if (!info.isVisible() || info.isHiddenByParent())
					continue;
				Mat4 m = info.getCoords().fromLocal();
				Object3D obj = info.getObject();
				if (obj instanceof Curve) {
					Curve c = (Curve) obj;
					Vec3[] v = c.getVertexPositions();
					int n = c.isClosed() ? v.length : v.length - 1;
					for (int i = 0; i < n; i++)
						dxfLine(out, m.times(v[i]), m.times(v[(i + 1) % v.length]));
				} else if (obj instanceof TriangleMesh) {
					TriangleMesh mesh = (TriangleMesh) obj;
					Vec3[] v = mesh.getVertexPositions();
					for (TriangleMesh.Edge e : mesh.getEdges())
						dxfLine(out, m.times(v[e.v1]), m.times(v[e.v2]));
				}
			}
			out.print("0\nENDSEC\n0\nEOF\n");
			if (out.checkError())
				throw new IOException("Error writing " + base + ".dxf");
		}
	}

	private static void dxfLine(PrintWriter out, Vec3 a, Vec3 b) {
		out.print("0\nLINE\n8\n0\n");
		out.printf(Locale.ROOT, "10\n%.6f\n20\n%.6f\n30\n%.6f\n11\n%.6f\n21\n%.6f\n31\n%.6f\n", a.x, a.y, a.z, b.x, b.y, b.z);
	}

	/** Appends an object. The undo record is not used at this level. */
	public void addObject(ObjectInfo info, UndoRecord undo) {
		addObject(info, objects.size(), undo);
	}

	/** Appends an object (same as {@link #addObject(ObjectInfo, UndoRecord)}). */
	public void addObjectI(ObjectInfo info, UndoRecord undo) {
		addObject(info, objects.size(), undo);
	}

	/** Inserts an object at the given index; an id already used in the scene is replaced with a fresh one. */
	public void addObject(ObjectInfo info, int index, UndoRecord undo) {
		if (getObjectById(info.getId()) != null)
			info.setId(ObjectInfo.nextId());
		objects.insertElementAt(info, index);
		for (int i = 0; i < selection.length; i++)
			if (selection[i] >= index)
				selection[i]++;
		selectionCenter = null;
	}

	/** Removes the object at the index. Parent/child links are left as they are: callers unlink them. */
	public void removeObject(int index) {
		objects.remove(index).selected = false;
		Vector<Integer> sel = new Vector<Integer>();
		for (int i : selection)
			if (i != index)
				sel.add(i > index ? i - 1 : i);
		setSelection(toArray(sel));
	}

	/** Removes an object if it is in the scene. */
	public void removeObjectInfo(ObjectInfo info) {
		int i = indexOf(info);
		if (i >= 0)
			removeObject(i);
	}

	/** Scene index of the object, or -1. */
	public int indexOf(ObjectInfo info) {
		for (int i = 0; i < objects.size(); i++)
			if (objects.get(i) == info)
				return i;
		return -1;
	}

	public int getNumObjects() {
		return objects.size();
	}

	public ObjectInfo getObject(int i) {
		return objects.get(i);
	}

	/** The live object list, in scene order. */
	public Vector<ObjectInfo> getObjects() {
		return objects;
	}

	/** The object with this id, or null. */
	public ObjectInfo getObjectById(int id) {
		for (ObjectInfo info : objects)
			if (info.getId() == id)
				return info;
		return null;
	}

	/** Clears the cached meshes of every ObjectInfo holding the object after it was edited in place. */
	public void objectModified(Object3D obj) {
		for (ObjectInfo info : objects)
			if (info.getObject() == obj)
				info.clearCachedMeshes();
		selectionCenter = null;
	}

	/** Adds a texture at the end of the list (once). */
	public void addTexture(Texture t) {
		if (getTextureIndex(t) < 0)
			textures.add(t);
	}

	public int getNumTextures() {
		return textures.size();
	}

	public Texture getTexture(int i) {
		return textures.get(i);
	}

	/** Index of the texture in this scene, or -1. */
	public int getTextureIndex(Texture t) {
		for (int i = 0; i < textures.size(); i++)
			if (textures.get(i) == t)
				return i;
		return -1;
	}

	/** The first texture, created with the scene. */
	public Texture getDefaultTexture() {
		return textures.get(0);
	}

	/** Selected object indices (a copy). */
	public int[] getSelection() {
		return selection.clone();
	}

	/** Selects the given indices only, and updates the objects' selected/parentSelected flags. */
	public void setSelection(int[] which) {
		selection = which.clone();
		selectionCenter = null;
		for (ObjectInfo info : objects)
			info.selected = false;
		for (int i : selection)
			objects.get(i).selected = true;
		for (ObjectInfo info : objects) {
			info.parentSelected = false;
			for (ObjectInfo p = info.getParent(); p != null && !info.parentSelected; p = p.getParent())
				info.parentSelected = p.selected;
		}
	}

	/** Selects only this index; -1 clears the selection. */
	public void setSelection(int which) {
		setSelection(which < 0 ? new int[0] : new int[] {which});
	}

	public void addToSelection(int which) {
		for (int i : selection)
			if (i == which)
				return;
		int[] sel = java.util.Arrays.copyOf(selection, selection.length + 1);
		sel[selection.length] = which;
		setSelection(sel);
	}

	public void deselect(int which) {
		Vector<Integer> sel = new Vector<Integer>();
		for (int i : selection)
			if (i != which)
				sel.add(i);
		setSelection(toArray(sel));
	}

	public void clearSelection() {
		setSelection(new int[0]);
	}

	private static int[] toArray(Vector<Integer> v) {
		int[] a = new int[v.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = v.get(i);
		return a;
	}

	/** Centre of the world bounds of the selected objects (the origin when nothing is selected), cached. */
	public Vec3 getSelectionCenter() {
		if (selectionCenter == null) {
			BoundingBox box = null;
			for (int i : selection) {
				BoundingBox b = objects.get(i).getTranslatedBounds();
				box = box == null ? b : box.merge(b);
			}
			selectionCenter = box == null ? new Vec3() : box.getCenter();
		}
		return new Vec3(selectionCenter);
	}

	public void clearSelectionCenter() {
		selectionCenter = null;
	}

	public Object getMetadata(String key) {
		return metadata.get(key);
	}

	public void setMetadata(String key, Object value) {
		metadata.put(key, value);
	}

	/** File name including ".ads", or null when never saved. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Folder of the scene file, or null when never saved. */
	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/** Units code: 0 mm, 1 cm, 2 meters, 3 inches, 4 feet. */
	public int getUnits() {
		return units;
	}

	public void setUnits(int units) {
		this.units = units;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public double getGridSpacing() {
		return gridSpacing;
	}

	public void setGridSpacing(double spacing) {
		gridSpacing = spacing;
	}

	public int getGridSubdivisions() {
		return gridSubdivisions;
	}

	public void setGridSubdivisions(int subdivisions) {
		gridSubdivisions = subdivisions;
	}

	public boolean getShowGrid() {
		return showGrid;
	}

	public void setShowGrid(boolean show) {
		showGrid = show;
	}

	public boolean getSnapToGrid() {
		return snapToGrid;
	}

	public void setSnapToGrid(boolean snap) {
		snapToGrid = snap;
	}

	/** Cutting kerf width; 0 means none. */
	public double getKerfSize() {
		return kerfSize;
	}

	public void setKerfSize(double kerf) {
		kerfSize = kerf;
	}

	/** At most three decimals, no trailing zeros: 2.34567 gives "2.346", 5.0 gives "5". */
	public String roundThree(double x) {
		DecimalFormat df = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.ROOT));
		df.setMaximumFractionDigits(3);
		return df.format(x);
	}
}
