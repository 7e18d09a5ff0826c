package brinetro.object;

import brinetro.RenderingMesh;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.texture.Texture;
import brinetro.texture.TextureMapping;

import java.util.Vector;

/**
 * One entry of a scene: an Object3D placed by a coordinate system, with its name, id, visibility,
 * type and its links to parent and children (callers link both sides: child.setParent(p) and
 * p.addChild(child, index)).
 */
public class ObjectInfo {
	private static int idCounter = 1;

	public boolean selected, parentSelected;
	private Object3D object;
	private CoordinateSystem coords, layoutCoords;
	private String name;
	private int id, type, displayModeOverride, export = 1, physicalMaterialId, replicateId = -1;
	private boolean visible = true, layoutView, childrenHiddenWhenHidden, replicateEnabled = true;
	private long modifiedTime;
	private ObjectInfo parent;
	private ObjectInfo children[] = new ObjectInfo[0];

	/** A new entry with a fresh id; the layout placement starts as a copy of coords. */
	public ObjectInfo(Object3D object, CoordinateSystem coords, String name) {
		this.object = object;
		this.coords = coords;
		this.name = name;
		layoutCoords = coords.duplicate();
		id = nextId();
		modifiedTime = System.currentTimeMillis();
	}

	/** A copy with a duplicated object and coordinates, the same id and parent, and no children. */
	public ObjectInfo duplicate() {
		return duplicate(object.duplicate());
	}

	/** A copy of this entry (same id, placement, flags and parent, no children) around obj. */
	public ObjectInfo duplicate(Object3D obj) {
		ObjectInfo info = new ObjectInfo(obj, coords.duplicate(), name);
		info.id = id;
		info.layoutCoords = layoutCoords.duplicate();
		info.layoutView = layoutView;
		info.visible = visible;
		info.childrenHiddenWhenHidden = childrenHiddenWhenHidden;
		info.type = type;
		info.displayModeOverride = displayModeOverride;
		info.export = export;
		info.physicalMaterialId = physicalMaterialId;
		info.replicateId = replicateId;
		info.replicateEnabled = replicateEnabled;
		info.modifiedTime = modifiedTime;
		info.parent = parent;
		return info;
	}

	public Object3D getObject() {
		return object;
	}

	public void setObject(Object3D object) {
		this.object = object;
	}

	public CoordinateSystem getCoords() {
		return coords;
	}

	public void setCoords(CoordinateSystem coords) {
		this.coords = coords;
	}

	/** The placement used in the flat layout view. */
	public CoordinateSystem getLayoutCoords() {
		return layoutCoords;
	}

	public void setLayoutCoords(CoordinateSystem layoutCoords) {
		this.layoutCoords = layoutCoords;
	}

	public boolean getLayoutView() {
		return layoutView;
	}

	public void setLayoutView(boolean layoutView) {
		this.layoutView = layoutView;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	/** A fresh id, larger than every id given out or set so far. */
	public static int nextId() {
		return idCounter++;
	}

	/** Sets the id (the scene renumbers duplicates); later new ids are larger. */
	public void setId(int id) {
		this.id = id;
		idCounter = Math.max(idCounter, id + 1);
	}

	/** One of the ObjectType constants, 0 for an ordinary object. */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** True when some ancestor is hidden. */
	public boolean isHiddenByParent() {
		for (ObjectInfo p = parent; p != null; p = p.parent)
			if (!p.visible)
				return true;
		return false;
	}

	public boolean isChildrenHiddenWhenHidden() {
		return childrenHiddenWhenHidden;
	}

	public void setChildrenHiddenWhenHidden(boolean hidden) {
		childrenHiddenWhenHidden = hidden;
	}

	public int getDisplayModeOverride() {
		return displayModeOverride;
	}

	public int getExport() {
		return export;
	}

	public int getPhysicalMaterialId() {
		return physicalMaterialId;
	}

	public int getReplicateId() {
		return replicateId;
	}

	public void setReplicateId(int replicateId) {
		this.replicateId = replicateId;
	}

	public void setReplicateEnabled(boolean enabled) {
		replicateEnabled = enabled;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long time) {
		modifiedTime = time;
	}

	public ObjectInfo getParent() {
		return parent;
	}

	public void setParent(ObjectInfo parent) {
		this.parent = parent;
	}

	/** All ancestors, nearest first. */
	public Vector<ObjectInfo> getParents() {
		Vector<ObjectInfo> v = new Vector<ObjectInfo>();
		for (ObjectInfo p = parent; p != null; p = p.parent)
			v.addElement(p);
		return v;
	}

	public ObjectInfo[] getChildren() {
		return children;
	}

	/** Inserts child at position index of the child list (0 = first, getChildren().length = last). */
	public void addChild(ObjectInfo child, int index) {
		ObjectInfo c[] = new ObjectInfo[children.length + 1];
		index = Math.max(0, Math.min(index, children.length));
		System.arraycopy(children, 0, c, 0, index);
		c[index] = child;
		System.arraycopy(children, index, c, index + 1, children.length - index);
		children = c;
	}

	public void removeChild(ObjectInfo child) {
		for (int i = 0; i < children.length; i++)
			if (children[i] == child) {
				ObjectInfo c[] = new ObjectInfo[children.length - 1];
				System.arraycopy(children, 0, c, 0, i);
				System.arraycopy(children, i + 1, c, i, c.length - i);
				children = c;
				return;
			}
	}

	/** A new list of all descendants of root (not root itself), depth first. */
	public Vector<ObjectInfo> getDescendantChildren(ObjectInfo root) {
		Vector<ObjectInfo> v = new Vector<ObjectInfo>();
		for (ObjectInfo child : root.children) {
			v.addElement(child);
			v.addAll(getDescendantChildren(child));
		}
		return v;
	}

	/** Bounds in the object's local coordinates. */
	public BoundingBox getBounds() {
		return object.getBounds();
	}

	/** Bounds in world coordinates. */
	public BoundingBox getTranslatedBounds() {
		return object.getBounds().transformAndOutset(coords.fromLocal());
	}

	/** The object as currently posed; objects here carry no distortion, so it is the object itself. */
	public Object3D getDistortedObject(double tol) {
		return object;
	}

	/** The object's surface mesh at interactive tolerance (null for objects without a surface). */
	public RenderingMesh getPreviewMesh() {
		return object.getRenderingMesh(Object3D.INTERACTIVE_TOLERANCE, true, this);
	}

	public void clearCachedMeshes() {
		object.clearCachedMeshes();
	}

	public void setTexture(Texture tex, TextureMapping map) {
		object.setTexture(tex, map);
	}
}
