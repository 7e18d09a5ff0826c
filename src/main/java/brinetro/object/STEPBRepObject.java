/*
 * Holds an editable boundary representation as a tree of shells, faces, edge loops and edges, and
 * turns it into triangle meshes for display and into a versioned binary stream for saving.
 * Rendering, wireframe and conversion requests all go through convertToTriangleMesh. It gathers
 * each face's patch tessellation (the display patch when set, otherwise the main patch) into one
 * vertex list with offset indices, and caches the result per tolerance next to a lazily computed
 * bounding box. Both caches are transient and are dropped by invalidateCaches after loading,
 * resizing and shell replacement. Reading mirrors writing level by level: each nested type's
 * stream constructor takes the file version so older layouts still load, and readPatch picks the
 * patch subclass from a leading type number.
 */
package brinetro.object;

import brinetro.ADSWindow;
import brinetro.RenderingMesh;
import brinetro.STEPBRepEditorWindow;
import brinetro.Scene;
import brinetro.WireframeMesh;
import brinetro.animation.Keyframe;
import brinetro.animation.NullKeyframe;
import brinetro.material.Material;
import brinetro.material.MaterialMapping;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.texture.Texture;
import brinetro.texture.TextureMapping;
import brinetro.translators.step.importer.BSplineSurfaceImporter;
import brinetro.ui.EditingWindow;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STEP-imported editable boundary representation (BRep) object.
 *
 * The object holds a list of shells, each made of BRepFaces. Each BRepFace owns a surface patch,
 * an optional display patch used for rendering, and a list of edge loops. Edges are stored as
 * endpoint pairs with a geometry type and sampled points.
 */
public class STEPBRepObject extends Object3D {

    /**
     * Highest stream version understood here, and the only layout writeToFile produces. readBody
     * accepts 0 through 3. Version 0 adds a render mesh that is skipped. Versions below 2 lack the
     * display-patch flag on faces. Versions below 3 lack the edge geometry type and sample list.
     */
    private static final int FILE_VERSION = 3;

    private ArrayList<BRepShell> shells;
    private HashMap<String, String> metadata;
    private String sourceFile;
    private String sourceProductName;

    /**
     * Mesh from the last tessellation, kept private: callers only ever receive duplicates of it.
     * It is not saved, so it is rebuilt on first use after loading.
     */
    private transient TriangleMesh cachedRenderMesh;
    /**
     * Tolerance the cached mesh was built with. The value -1.0 means no cache, since
     * convertToTriangleMesh only ever stores tolerances above zero.
     */
    private transient double cachedRenderTolerance;
    /**
     * Union of all shell bounds, filled lazily by getBounds and cleared together with the mesh.
     */
    private transient BoundingBox cachedBounds;

    public STEPBRepObject() {
        shells = new ArrayList<BRepShell>();
        metadata = new HashMap<String, String>();
        // Sentinel set up front, so the first convertToTriangleMesh call cannot match an unset
        // tolerance.
        cachedRenderTolerance = -1.0;
    }

    public STEPBRepObject(DataInputStream in, Scene theScene) throws IOException, InvalidObjectException {
        // Object3D reads its own fields first, then readBody reads the block that writeToFile
        // appends after super.writeToFile, so the two must keep the same order.
        super(in, theScene);
        readBody(in);
    }

    public Object3D duplicate() {
        // copyObject does all the work, so the new object shares no shells, faces, loops or
        // patches with this one.
        STEPBRepObject copy = new STEPBRepObject();
        copy.copyObject(this);
        return copy;
    }

    public void copyObject(Object3D obj) {
        // The cast assumes obj is a STEPBRepObject; any other Object3D raises ClassCastException.
        // Shells are duplicated one by one and metadata is copied into a new map, so later edits
        // to either object do not reach the other. The copy's caches start empty.
        STEPBRepObject src = (STEPBRepObject) obj;
        shells = new ArrayList<BRepShell>(src.shells.size());
        for (BRepShell shell : src.shells) {
            shells.add(shell.duplicate());
        }
        metadata = new HashMap<String, String>(src.metadata);
        sourceFile = src.sourceFile;
        sourceProductName = src.sourceProductName;
        cachedRenderMesh = null;
        cachedBounds = null;
        cachedRenderTolerance = -1.0;
        copyTextureAndMaterial(obj);
    }

    public BoundingBox getBounds() {
        // Computed once and reused until invalidateCaches runs. The returned box is the cached
        // instance itself, not a copy.
        if (cachedBounds == null) {
            cachedBounds = computeBounds();
        }
        return cachedBounds;
    }

    public void setSize(double xsize, double ysize, double zsize) {
        BoundingBox bounds = getBounds();
        Vec3 size = bounds.getSize();
        // Each factor maps the current size to the requested one, e.g. a model 2 units wide asked
        // for xsize 4 gives sx = 4 / 2 = 2. An axis thinner than 1e-9 keeps factor 1, which avoids
        // dividing by zero for flat parts. Every coordinate is multiplied by its factor, so
        // scaling is about the origin, not about the box centre.
        double sx = Math.abs(size.x) < 1.0e-9 ? 1.0 : xsize / size.x;
        double sy = Math.abs(size.y) < 1.0e-9 ? 1.0 : ysize / size.y;
        double sz = Math.abs(size.z) < 1.0e-9 ? 1.0 : zsize / size.z;
        for (BRepShell shell : shells) {
            shell.scale(sx, sy, sz);
        }
        // The cached mesh and bounds describe the unscaled geometry, so both are dropped.
        invalidateCaches();
    }

    public int canConvertToTriangleMesh() {
        return 2;
    }

    public TriangleMesh convertToTriangleMesh(double tol) {
        // A zero or negative tolerance becomes 0.1, so the cache key is always positive and never
        // equals the -1.0 sentinel.
        double tolerance = tol <= 0.0 ? 0.1 : tol;
        // Reuse only a mesh built at the same tolerance, to within 1e-9. The cached mesh is
        // duplicated before appearance is set, so the caller can change its copy without touching
        // the cache. Texture and material come from the object's current settings, not from those
        // present when the mesh was cached.
        if (cachedRenderMesh != null && Math.abs(cachedRenderTolerance - tolerance) < 1.0e-9) {
            TriangleMesh cachedCopy = (TriangleMesh) cachedRenderMesh.duplicate();
            applyAppearanceToMesh(cachedCopy);
            return cachedCopy;
        }

        ArrayList<Vec3> vertices = new ArrayList<Vec3>();
        ArrayList<int[]> faceList = new ArrayList<int[]>();
        // Each shell appends its faces' vertices and index triples to these shared lists. Indices
        // are offset by the vertex count present before each patch, so they stay valid in the
        // combined mesh.
        for (BRepShell shell : shells) {
            shell.appendTessellation(vertices, faceList, tolerance);
        }

        TriangleMesh mesh;
        // With no geometry, createEmptyTriangleMesh supplies one tiny triangle, so callers always
        // get a usable TriangleMesh instead of one built from empty arrays.
        if (vertices.isEmpty() || faceList.isEmpty()) {
            mesh = createEmptyTriangleMesh();
        }
        else {
            mesh = new TriangleMesh(vertices.toArray(new Vec3[0]), faceList.toArray(new int[0][]));
        }
        applyAppearanceToMesh(mesh);
        // The original is kept as the cache and a duplicate is handed out, for the same reason as
        // the cache-hit path above.
        cachedRenderMesh = mesh;
        cachedRenderTolerance = tolerance;
        return (TriangleMesh) mesh.duplicate();
    }

    public RenderingMesh getRenderingMesh(double tol, boolean interactive, ObjectInfo info) {
        // The same tol drives both the cache lookup and the mesh's own rendering conversion.
        TriangleMesh mesh = convertToTriangleMesh(tol);
        return mesh.getRenderingMesh(tol, interactive, info);
    }

    public WireframeMesh getWireframeMesh() {
        // A fixed tolerance of 0.1 equals the default for a non-positive tol, so wireframe
        // requests and default conversions share one cached mesh.
        return convertToTriangleMesh(0.1).getWireframeMesh();
    }

    public boolean isClosed() {
        // Reports open whatever each shell's own closed flag says.
        return false;
    }

    public boolean isEditable() {
        return true;
    }

    public void edit(EditingWindow parent, ObjectInfo info, Runnable cb) {
        // Opens the editor. When the parent is an ADSWindow, its current view's coordinate system,
        // scale and perspective setting are copied into the editor's camera. The frame command
        // runs after that copy in either case.
        STEPBRepEditorWindow ed = new STEPBRepEditorWindow(parent, "BRep '"+info.getName()+"'", info, cb);
        ed.setVisible(true);

        if (parent instanceof ADSWindow) {
            ADSWindow layout = (ADSWindow) parent;
            CoordinateSystem viewCS = layout.getCurrentViewCoords().duplicate();
            double scale = layout.getCurrentViewScale();
            boolean perspective = layout.isCurrentViewPerspective();
            ed.setCamera(viewCS, scale, perspective);
        }

        ed.frameWithCameraCommand();
    }

    public Keyframe getPoseKeyframe() {
        // The object has no animatable pose: the keyframe carries nothing, and applyPoseKeyframe
        // ignores whatever it is given.
        return new NullKeyframe();
    }

    public void applyPoseKeyframe(Keyframe k) {
    }

    public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
        super.writeToFile(out, theScene);
        // After the Object3D block come: the version as a short, source file and product name, the
        // metadata count and key/value pairs, then the shell count and each shell. readBody reads
        // the same fields back in this order.
        out.writeShort(FILE_VERSION);
        // Null is saved as "", which readBody turns back into null through emptyToNull.
        out.writeUTF(sourceFile == null ? "" : sourceFile);
        out.writeUTF(sourceProductName == null ? "" : sourceProductName);
        out.writeInt(metadata.size());
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            // Null keys or values are saved as "". readBody keeps metadata strings exactly as
            // read, so these come back as empty strings, not null.
            out.writeUTF(entry.getKey() == null ? "" : entry.getKey());
            out.writeUTF(entry.getValue() == null ? "" : entry.getValue());
        }
        out.writeInt(shells.size());
        for (BRepShell shell : shells) {
            shell.writeToFile(out);
        }
    }

    public List<BRepShell> getShells() {
        // Returns the live list. After changing shells or their faces through it, callers must
        // call invalidateCaches, because the cached mesh and bounds are not refreshed otherwise.
        return shells;
    }

    public void setShells(List<BRepShell> newShells) {
        // Stores duplicates of the given shells, so the caller's list and shells stay separate
        // from this object. Null leaves the object with no shells.
        shells = new ArrayList<BRepShell>();
        if (newShells != null) {
            for (BRepShell shell : newShells) {
                shells.add(shell.duplicate());
            }
        }
        invalidateCaches();
    }

    public Map<String, String> getMetadata() {
        // Live map. Metadata plays no part in bounds or tessellation, so changing it needs no
        // cache reset.
        return metadata;
    }

    public void setMetadata(Map<String, String> values) {
        // Entries are copied into a fresh map; null leaves the map empty.
        metadata = new HashMap<String, String>();
        if (values != null) {
            metadata.putAll(values);
        }
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    public String getSourceProductName() {
        return sourceProductName;
    }

    public void setSourceProductName(String sourceProductName) {
        this.sourceProductName = sourceProductName;
    }

    public void invalidateCaches() {
        cachedRenderMesh = null;
        cachedBounds = null;
        cachedRenderTolerance = -1.0;
    }

    private void readBody(DataInputStream in) throws IOException, InvalidObjectException {
        // Read as a short to match writeShort. A negative value, or one above FILE_VERSION, throws
        // before anything else is read.
        int version = in.readShort();
        if (version < 0 || version > FILE_VERSION) {
            throw new InvalidObjectException("Unsupported STEPBRepObject version: "+version);
        }

        // Empty strings saved for null fields become null again.
        sourceFile = emptyToNull(in.readUTF());
        sourceProductName = emptyToNull(in.readUTF());

        // Version 0 stored a render mesh, which is skipped
        if (version == 0) {
            // Only version 0 streams hold this block. The stored vertices and index triples are
            // read and discarded purely to reach the fields after them.
            int renderVertexCount = in.readInt();
            for (int i = 0; i < renderVertexCount; i++) {
                new Vec3(in);
            }
            int renderFaceCount = in.readInt();
            for (int i = 0; i < renderFaceCount; i++) {
                in.readInt();
                in.readInt();
                in.readInt();
            }
        }

        // Counts go through readCount, so a negative count throws rather than silently reading
        // nothing.
        int metadataCount = readCount(in);
        metadata = new HashMap<String, String>();
        for (int i = 0; i < metadataCount; i++) {
            metadata.put(in.readUTF(), in.readUTF());
        }

        int shellCount = readCount(in);
        shells = new ArrayList<BRepShell>();
        for (int i = 0; i < shellCount; i++) {
            // The version is passed down so faces and edges know which optional fields the stream
            // holds.
            shells.add(new BRepShell(in, version));
        }

        // Clears any cache state and sets the tolerance sentinel, which the stream constructor
        // would otherwise leave at 0.0.
        invalidateCaches();
    }

    private BoundingBox computeBounds() {
        BoundingBox bounds = null;
        // Shells that return null, such as a shell with no faces, are skipped. The first box found
        // is copied, so the later extend calls act on a new box and not on the one a shell
        // returned. With no boxes at all, a zero-size box at the origin is returned, so getBounds
        // never yields null.
        for (BRepShell shell : shells) {
            BoundingBox shellBounds = shell.getBounds();
            if (shellBounds == null) {
                continue;
            }
            if (bounds == null) {
                bounds = new BoundingBox(shellBounds.minx, shellBounds.maxx, shellBounds.miny, shellBounds.maxy, shellBounds.minz, shellBounds.maxz);
            }
            else {
                bounds.extend(shellBounds);
            }
        }
        if (bounds == null) {
            bounds = new BoundingBox(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        }
        return bounds;
    }

    private TriangleMesh createEmptyTriangleMesh() {
        // One triangle 0.001 units on a side, lying in the XY plane at the origin.
        Vec3[] verts = new Vec3[] {
            new Vec3(0.0, 0.0, 0.0),
            new Vec3(0.001, 0.0, 0.0),
            new Vec3(0.0, 0.001, 0.0)
        };
        int[][] faces = new int[][] {
            {0, 1, 2}
        };
        return new TriangleMesh(verts, faces);
    }

    private void applyAppearanceToMesh(TriangleMesh mesh) {
        // Each mapping is duplicated for the target mesh. Without a mapping, the texture or
        // material supplies its default mapping for that mesh. A missing texture leaves the mesh's
        // texture as it was, while a missing material explicitly clears the mesh's material.
        if (mesh == null) {
            return;
        }

        Texture texture = getTexture();
        TextureMapping textureMapping = getTextureMapping();
        if (texture != null) {
            if (textureMapping != null) {
                mesh.setTexture(texture, textureMapping.duplicate(mesh, texture));
            }
            else {
                mesh.setTexture(texture, texture.getDefaultMapping(mesh));
            }
        }

        Material material = getMaterial();
        MaterialMapping materialMapping = getMaterialMapping();
        if (material != null) {
            if (materialMapping != null) {
                mesh.setMaterial(material, materialMapping.duplicate(mesh, material));
            }
            else {
                mesh.setMaterial(material, material.getDefaultMapping(mesh));
            }
        }
        else {
            mesh.setMaterial(null, null);
        }
    }

    private static String emptyToNull(String value) {
        // Turns "" back into null. It pairs with the writers that save null strings as "".
        return value == null || value.length() == 0 ? null : value;
    }

    /**
     * Group of faces with a closed flag. Its stream form is the flag, the face count and then each
     * face.
     */
    public static final class BRepShell {
        private ArrayList<BRepFace> faces;
        private boolean closed;

        public BRepShell() {
            faces = new ArrayList<BRepFace>();
        }

        public BRepShell(DataInputStream in, int version) throws IOException, InvalidObjectException {
            closed = in.readBoolean();
            // Faces are read in the same order writeToFile emits them, each with the file version.
            int faceCount = readCount(in);
            faces = new ArrayList<BRepFace>();
            for (int i = 0; i < faceCount; i++) {
                faces.add(new BRepFace(in, version));
            }
        }

        public BRepShell duplicate() {
            BRepShell copy = new BRepShell();
            copy.closed = closed;
            for (BRepFace face : faces) {
                copy.faces.add(face.duplicate());
            }
            return copy;
        }

        public BoundingBox getBounds() {
            // Union of the face boxes, built the same way as computeBounds. It is null when the
            // shell has no faces, and computeBounds skips that case.
            BoundingBox bounds = null;
            for (BRepFace face : faces) {
                BoundingBox faceBounds = face.getBounds();
                if (faceBounds == null) {
                    continue;
                }
                if (bounds == null) {
                    bounds = new BoundingBox(faceBounds.minx, faceBounds.maxx, faceBounds.miny, faceBounds.maxy, faceBounds.minz, faceBounds.maxz);
                }
                else {
                    bounds.extend(faceBounds);
                }
            }
            return bounds;
        }

        public void scale(double sx, double sy, double sz) {
            for (BRepFace face : faces) {
                face.scale(sx, sy, sz);
            }
        }

        public void appendTessellation(List<Vec3> vertices, List<int[]> outFaces, double tol) {
            // Faces append in list order, each offsetting its indices by the vertices already
            // present.
            for (BRepFace face : faces) {
                face.appendTessellation(vertices, outFaces, tol);
            }
        }

        public void writeToFile(DataOutputStream out) throws IOException {
            out.writeBoolean(closed);
            out.writeInt(faces.size());
            for (BRepFace face : faces) {
                face.writeToFile(out);
            }
        }

        public List<BRepFace> getFaces() {
            return faces;
        }

        public boolean isClosed() {
            return closed;
        }

        public void setClosed(boolean closed) {
            this.closed = closed;
        }
    }

    /**
     * A face's patch is never null: the default constructor creates an empty MeshBackedPatch and
     * setPatch replaces null with one, and duplicate, scale and writeToFile rely on that.
     * displayPatch is optional; when set, it replaces patch for bounds and tessellation.
     */
    public static final class BRepFace {
        private SurfacePatch patch;
        private SurfacePatch displayPatch;
        private ArrayList<BRepLoop> loops;
        private String name;

        public BRepFace() {
            patch = new MeshBackedPatch();
            displayPatch = null;
            loops = new ArrayList<BRepLoop>();
        }

        public BRepFace(DataInputStream in, int version) throws IOException, InvalidObjectException {
            // Empty names saved for null become null again.
            name = emptyToNull(in.readUTF());
            patch = readPatch(in);
            // Only streams from version 2 on carry the flag. For older streams, &&
            // short-circuiting means no boolean is read, and the face has no display patch.
            displayPatch = version >= 2 && in.readBoolean() ? readPatch(in) : null;
            int loopCount = readCount(in);
            loops = new ArrayList<BRepLoop>();
            for (int i = 0; i < loopCount; i++) {
                loops.add(new BRepLoop(in, version));
            }
        }

        public BRepFace duplicate() {
            BRepFace copy = new BRepFace();
            copy.name = name;
            copy.patch = patch.duplicate();
            copy.displayPatch = displayPatch == null ? null : displayPatch.duplicate();
            // The new face starts with an empty loop list, and clear keeps it empty before the
            // copied loops are added.
            copy.loops.clear();
            for (BRepLoop loop : loops) {
                copy.loops.add(loop.duplicate());
            }
            return copy;
        }

        public BoundingBox getBounds() {
            // Uses the display patch's box when one is set, and otherwise the main patch's box.
            SurfacePatch renderPatch = getRenderPatch();
            return renderPatch == null ? patch.getBounds() : renderPatch.getBounds();
        }

        public void scale(double sx, double sy, double sz) {
            // Both patches and all loops are scaled, so geometry stays consistent whichever patch
            // is shown.
            patch.scale(sx, sy, sz);
            if (displayPatch != null) {
                displayPatch.scale(sx, sy, sz);
            }
            for (BRepLoop loop : loops) {
                loop.scale(sx, sy, sz);
            }
        }

        public void appendTessellation(List<Vec3> vertices, List<int[]> outFaces, double tol) {
            // Loops are not used here: only the chosen patch feeds the mesh.
            SurfacePatch renderPatch = getRenderPatch();
            if (renderPatch != null) {
                renderPatch.appendTessellation(vertices, outFaces, tol);
            }
            else {
                patch.appendTessellation(vertices, outFaces, tol);
            }
        }

        public void writeToFile(DataOutputStream out) throws IOException {
            // Face stream layout: the name ("" for null), the main patch, a presence flag followed
            // by the display patch when there is one, the loop count and each loop.
            out.writeUTF(name == null ? "" : name);
            writePatch(out, patch);
            out.writeBoolean(displayPatch != null);
            if (displayPatch != null) {
                writePatch(out, displayPatch);
            }
            out.writeInt(loops.size());
            for (BRepLoop loop : loops) {
                loop.writeToFile(out);
            }
        }

        public SurfacePatch getPatch() {
            return patch;
        }

        public void setPatch(SurfacePatch patch) {
            // Null becomes an empty mesh patch, so the face always has a main patch.
            this.patch = patch == null ? new MeshBackedPatch() : patch;
        }

        public SurfacePatch getDisplayPatch() {
            return displayPatch;
        }

        public void setDisplayPatch(SurfacePatch displayPatch) {
            this.displayPatch = displayPatch;
        }

        private SurfacePatch getRenderPatch() {
            // Returns the display patch or null; callers fall back to patch when it is null.
            return displayPatch;
        }

        public List<BRepLoop> getLoops() {
            return loops;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Ordered edges with an outer flag. Loops are copied, scaled and saved, but here they do not
     * feed bounds or tessellation.
     */
    public static final class BRepLoop {
        private ArrayList<BRepEdge> edges;
        private boolean outer;

        public BRepLoop() {
            edges = new ArrayList<BRepEdge>();
        }

        public BRepLoop(DataInputStream in, int version) throws IOException {
            outer = in.readBoolean();
            // The version is only used further down, by the edges.
            int edgeCount = readCount(in);
            edges = new ArrayList<BRepEdge>();
            for (int i = 0; i < edgeCount; i++) {
                edges.add(new BRepEdge(in, version));
            }
        }

        public BRepLoop duplicate() {
            BRepLoop copy = new BRepLoop();
            copy.outer = outer;
            for (BRepEdge edge : edges) {
                copy.edges.add(edge.duplicate());
            }
            return copy;
        }

        public void scale(double sx, double sy, double sz) {
            for (BRepEdge edge : edges) {
                edge.scale(sx, sy, sz);
            }
        }

        public void writeToFile(DataOutputStream out) throws IOException {
            out.writeBoolean(outer);
            out.writeInt(edges.size());
            for (BRepEdge edge : edges) {
                edge.writeToFile(out);
            }
        }

        public List<BRepEdge> getEdges() {
            return edges;
        }

        public boolean isOuter() {
            return outer;
        }

        public void setOuter(boolean outer) {
            this.outer = outer;
        }
    }

    /**
     * Edge between two points, with a geometry type and a polyline of sample points. Every
     * constructed or loaded edge holds at least two samples; when none are given, they are its
     * start and end.
     */
    public static final class BRepEdge {
        public static final String GEOMETRY_LINE = "LINE";

        private Vec3 start;
        private Vec3 end;
        private String geometryType;
        private ArrayList<Vec3> sampledPoints;

        public BRepEdge() {
            start = new Vec3();
            end = new Vec3();
            geometryType = GEOMETRY_LINE;
            sampledPoints = new ArrayList<Vec3>();
            sampledPoints.add(new Vec3(start));
            sampledPoints.add(new Vec3(end));
        }

        public BRepEdge(DataInputStream in, int version) throws IOException {
            start = new Vec3(in);
            end = new Vec3(in);
            // Versions before 3 store only endpoints, so the type becomes LINE. An empty type read
            // from a newer stream also becomes LINE.
            geometryType = version >= 3 ? emptyToNull(in.readUTF()) : GEOMETRY_LINE;
            if (geometryType == null) {
                geometryType = GEOMETRY_LINE;
            }
            sampledPoints = new ArrayList<Vec3>();
            // Only version 3 streams hold samples. A version 3 edge saved with sampleCount 0 still
            // ends up with [start, end] through the check below.
            if (version >= 3) {
                int sampleCount = in.readInt();
                for (int i = 0; i < sampleCount; i++) {
                    sampledPoints.add(new Vec3(in));
                }
            }
            if (sampledPoints.isEmpty()) {
                sampledPoints.add(new Vec3(start));
                sampledPoints.add(new Vec3(end));
            }
        }

        public BRepEdge duplicate() {
            // The Vec3s are copied and none are shared, so scaling the copy leaves the original
            // unchanged.
            BRepEdge copy = new BRepEdge();
            copy.start = new Vec3(start);
            copy.end = new Vec3(end);
            copy.geometryType = geometryType;
            copy.sampledPoints.clear();
            for (Vec3 point : sampledPoints) {
                copy.sampledPoints.add(new Vec3(point));
            }
            return copy;
        }

        public void scale(double sx, double sy, double sz) {
            // New Vec3 objects are built instead of changing the held ones, so a Vec3 obtained
            // earlier through getStart keeps its old values.
            start = new Vec3(start.x * sx, start.y * sy, start.z * sz);
            end = new Vec3(end.x * sx, end.y * sy, end.z * sz);
            for (int i = 0; i < sampledPoints.size(); i++) {
                Vec3 point = sampledPoints.get(i);
                sampledPoints.set(i, new Vec3(point.x * sx, point.y * sy, point.z * sz));
            }
        }

        public void writeToFile(DataOutputStream out) throws IOException {
            start.writeToFile(out);
            end.writeToFile(out);
            out.writeUTF(geometryType == null ? "" : geometryType);
            out.writeInt(sampledPoints.size());
            for (Vec3 point : sampledPoints) {
                point.writeToFile(out);
            }
        }

        public Vec3 getStart() {
            // Returns the held instance, not a copy, unlike getSampledPoints.
            return start;
        }

        public void setStart(Vec3 start) {
            // Stores a copy, with null becoming the origin. Samples are then resynced: a default
            // two-point list follows the new endpoint, while a longer sampled curve keeps its
            // points.
            this.start = start == null ? new Vec3() : new Vec3(start);
            syncDefaultSampledPoints();
        }

        public Vec3 getEnd() {
            return end;
        }

        public void setEnd(Vec3 end) {
            this.end = end == null ? new Vec3() : new Vec3(end);
            syncDefaultSampledPoints();
        }

        public String getGeometryType() {
            return geometryType;
        }

        public void setGeometryType(String geometryType) {
            this.geometryType = geometryType == null ? GEOMETRY_LINE : geometryType;
        }

        public List<Vec3> getSampledPoints() {
            // Deep copy, so callers cannot change the stored samples through the result.
            ArrayList<Vec3> copy = new ArrayList<Vec3>(sampledPoints.size());
            for (Vec3 point : sampledPoints) {
                copy.add(new Vec3(point));
            }
            return copy;
        }

        public void setSampledPoints(List<Vec3> sampledPoints) {
            // Copies the given points. A null or empty list falls back to the endpoint pair,
            // keeping the two-sample minimum.
            this.sampledPoints = new ArrayList<Vec3>();
            if (sampledPoints != null) {
                for (Vec3 point : sampledPoints) {
                    this.sampledPoints.add(new Vec3(point));
                }
            }
            if (this.sampledPoints.isEmpty()) {
                syncDefaultSampledPoints();
            }
        }

        private void syncDefaultSampledPoints() {
            // A list of two or fewer points is treated as the default endpoint pair and rebuilt
            // from start and end; three or more points are left alone. Example: samples [A, B]
            // followed by setEnd(C) gives [start, C], while a five-point list stays unchanged.
            if (sampledPoints == null) {
                sampledPoints = new ArrayList<Vec3>();
            }
            if (sampledPoints.size() <= 2) {
                sampledPoints.clear();
                sampledPoints.add(new Vec3(start));
                sampledPoints.add(new Vec3(end));
            }
        }
    }

    /**
     * Base for face geometry. Every patch carries its type number, a coordinate system and a
     * bounding box. writeToFile emits the type first so readPatch can choose the subclass, and
     * subclasses append their own fields after the common ones.
     */
    public abstract static class SurfacePatch {
        private final int patchType;
        protected CoordinateSystem coords;
        protected BoundingBox bounds;

        protected SurfacePatch(int patchType) {
            this.patchType = patchType;
            coords = new CoordinateSystem();
            // A new patch starts with a default coordinate system and a zero-size box at the
            // origin, so neither field is ever null.
            bounds = new BoundingBox(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        }

        /**
         * readPatch has already consumed the type number, so reading starts at the coordinate
         * system. The bounds follow as six doubles in minx, maxx, miny, maxy, minz, maxz order,
         * matching writeToFile.
         */
        protected SurfacePatch(int patchType, DataInputStream in) throws IOException {
            this.patchType = patchType;
            coords = new CoordinateSystem(in);
            bounds = new BoundingBox(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
        }

        public abstract SurfacePatch duplicate();
        public abstract void appendTessellation(List<Vec3> vertices, List<int[]> faces, double tol);
        public abstract void scale(double sx, double sy, double sz);

        public void writeToFile(DataOutputStream out) throws IOException {
            out.writeInt(patchType);
            coords.writeToFile(out);
            out.writeDouble(bounds.minx);
            out.writeDouble(bounds.maxx);
            out.writeDouble(bounds.miny);
            out.writeDouble(bounds.maxy);
            out.writeDouble(bounds.minz);
            out.writeDouble(bounds.maxz);
        }

        public int getPatchType() {
            return patchType;
        }

        public BoundingBox getBounds() {
            // Returns the held box, not a copy.
            return bounds;
        }

        public CoordinateSystem getCoordinateSystem() {
            return coords;
        }

        public void setCoordinateSystem(CoordinateSystem coords) {
            // Stores a duplicate; null becomes a default coordinate system.
            this.coords = coords == null ? new CoordinateSystem() : coords.duplicate();
        }

        public void setBounds(BoundingBox bounds) {
            // Stores a copy; null becomes a zero-size box at the origin.
            this.bounds = bounds == null
                ? new BoundingBox(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
                : new BoundingBox(bounds.minx, bounds.maxx, bounds.miny, bounds.maxy, bounds.minz, bounds.maxz);
        }
    }

    /**
     * Patch type 0: a stored triangle list. Indices in tessellatedFaces point into
     * tessellatedVertices, and each face must have exactly three entries, because duplicate,
     * appendTessellation and writeToFile read face[0] to face[2].
     */
    public static final class MeshBackedPatch extends SurfacePatch {
        private ArrayList<Vec3> tessellatedVertices;
        private ArrayList<int[]> tessellatedFaces;

        public MeshBackedPatch() {
            super(0);
            tessellatedVertices = new ArrayList<Vec3>();
            tessellatedFaces = new ArrayList<int[]>();
        }

        public MeshBackedPatch(DataInputStream in) throws IOException {
            super(0, in);
            int vertCount = readCount(in);
            tessellatedVertices = new ArrayList<Vec3>();
            for (int i = 0; i < vertCount; i++) {
                tessellatedVertices.add(new Vec3(in));
            }
            int faceCount = readCount(in);
            tessellatedFaces = new ArrayList<int[]>();
            for (int i = 0; i < faceCount; i++) {
                // Each face is three ints. The indices are not checked against the vertex count.
                tessellatedFaces.add(new int[] {in.readInt(), in.readInt(), in.readInt()});
            }
        }

        public SurfacePatch duplicate() {
            MeshBackedPatch copy = new MeshBackedPatch();
            copy.coords = coords.duplicate();
            copy.bounds = new BoundingBox(bounds.minx, bounds.maxx, bounds.miny, bounds.maxy, bounds.minz, bounds.maxz);
            for (Vec3 vertex : tessellatedVertices) {
                copy.tessellatedVertices.add(new Vec3(vertex));
            }
            for (int[] face : tessellatedFaces) {
                copy.tessellatedFaces.add(new int[] {face[0], face[1], face[2]});
            }
            return copy;
        }

        public void appendTessellation(List<Vec3> vertices, List<int[]> faces, double tol) {
            // Example: with 10 vertices already in the output, face {0, 1, 2} is appended as {10,
            // 11, 12}. tol is unused because the triangles are fixed.
            int base = vertices.size();
            for (Vec3 vertex : tessellatedVertices) {
                vertices.add(new Vec3(vertex));
            }
            for (int[] face : tessellatedFaces) {
                faces.add(new int[] {base + face[0], base + face[1], base + face[2]});
            }
        }

        public void scale(double sx, double sy, double sz) {
            for (int i = 0; i < tessellatedVertices.size(); i++) {
                Vec3 v = tessellatedVertices.get(i);
                tessellatedVertices.set(i, new Vec3(v.x * sx, v.y * sy, v.z * sz));
            }
            // The bounds go through scaleBounds, which keeps min below max even for negative
            // factors.
            bounds = scaleBounds(bounds, sx, sy, sz);
        }

        public void writeToFile(DataOutputStream out) throws IOException {
            super.writeToFile(out);
            out.writeInt(tessellatedVertices.size());
            for (Vec3 vertex : tessellatedVertices) {
                vertex.writeToFile(out);
            }
            out.writeInt(tessellatedFaces.size());
            for (int[] face : tessellatedFaces) {
                out.writeInt(face[0]);
                out.writeInt(face[1]);
                out.writeInt(face[2]);
            }
        }

        public void setTessellation(List<Vec3> vertices, List<int[]> faces) {
            // Vertices and faces are copied, and the bounds are then refit to the new vertices,
            // giving a zero-size box at the origin when there are none.
            tessellatedVertices = new ArrayList<Vec3>();
            tessellatedFaces = new ArrayList<int[]>();
            if (vertices != null) {
                for (Vec3 vertex : vertices) {
                    tessellatedVertices.add(new Vec3(vertex));
                }
            }
            if (faces != null) {
                for (int[] face : faces) {
                    tessellatedFaces.add(new int[] {face[0], face[1], face[2]});
                }
            }
            recomputeBounds();
        }

        public int getVertexCount() {
            return tessellatedVertices.size();
        }

        public int getFaceCount() {
            return tessellatedFaces.size();
        }

        public List<Vec3> getTessellatedVertices() {
            // Deep copies, so callers cannot change the stored mesh through the returned lists.
            ArrayList<Vec3> copy = new ArrayList<Vec3>(tessellatedVertices.size());
            for (Vec3 vertex : tessellatedVertices) {
                copy.add(new Vec3(vertex));
            }
            return copy;
        }

        public List<int[]> getTessellatedFaces() {
            ArrayList<int[]> copy = new ArrayList<int[]>(tessellatedFaces.size());
            for (int[] face : tessellatedFaces) {
                copy.add(new int[] {face[0], face[1], face[2]});
            }
            return copy;
        }

        private void recomputeBounds() {
            // Tight box around the stored vertices, built one point at a time through
            // extendBounds.
            BoundingBox newBounds = null;
            for (Vec3 vertex : tessellatedVertices) {
                if (newBounds == null) {
                    newBounds = new BoundingBox(vertex.x, vertex.x, vertex.y, vertex.y, vertex.z, vertex.z);
                }
                else {
                    newBounds = extendBounds(newBounds, vertex);
                }
            }
            if (newBounds == null) {
                newBounds = new BoundingBox(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
            }
            bounds = newBounds;
        }
    }

    /**
     * Patch type 1: a named surface kind with a parameter array. Tessellation uses neither; it
     * draws the twelve-triangle box of the patch bounds. Scaling changes only those bounds.
     */
    public static final class AnalyticPatch extends SurfacePatch {
        private String analyticType;
        private double[] parameters;

        public AnalyticPatch() {
            super(1);
            analyticType = "UNSPECIFIED";
            parameters = new double[0];
        }

        public AnalyticPatch(DataInputStream in) throws IOException {
            super(1, in);
            // The type string is kept as read, so an empty string stays "" rather than becoming
            // UNSPECIFIED.
            analyticType = in.readUTF();
            parameters = readDoubleArray(in);
        }

        public SurfacePatch duplicate() {
            AnalyticPatch copy = new AnalyticPatch();
            copy.coords = coords.duplicate();
            copy.bounds = new BoundingBox(bounds.minx, bounds.maxx, bounds.miny, bounds.maxy, bounds.minz, bounds.maxz);
            copy.analyticType = analyticType;
            copy.parameters = parameters.clone();
            return copy;
        }

        public void appendTessellation(List<Vec3> vertices, List<int[]> faces, double tol) {
            // The eight bounds corners and twelve box triangles are routed through a temporary
            // MeshBackedPatch, so index offsetting works exactly as for stored meshes.
            MeshBackedPatch fallback = new MeshBackedPatch();
            fallback.bounds = new BoundingBox(bounds.minx, bounds.maxx, bounds.miny, bounds.maxy, bounds.minz, bounds.maxz);
            fallback.setTessellation(toVec3List(createBoundsVertices(bounds)), createBoundsFaces());
            fallback.appendTessellation(vertices, faces, tol);
        }

        public void scale(double sx, double sy, double sz) {
            bounds = scaleBounds(bounds, sx, sy, sz);
        }

        public void writeToFile(DataOutputStream out) throws IOException {
            super.writeToFile(out);
            out.writeUTF(analyticType == null ? "" : analyticType);
            out.writeInt(parameters.length);
            for (double value : parameters) {
                out.writeDouble(value);
            }
        }

        public void setAnalyticType(String analyticType) {
            this.analyticType = analyticType == null ? "UNSPECIFIED" : analyticType;
        }

        public void setParameters(double[] parameters) {
            this.parameters = parameters == null ? new double[0] : parameters.clone();
        }
    }

    /**
     * Patch type 2: a B-spline surface. controlPoints and weights are indexed [u][v] and share one
     * shape; knots, degrees and the rational flag complete the definition. Tessellation hands
     * these to BSplineSurfaceImporter.buildSurfaceMesh and falls back to the bounds box when data
     * is missing or that call returns null.
     */
    public static final class NurbsPatch extends SurfacePatch {
        private Vec3[][] controlPoints;
        private double[][] weights;
        private double[] uKnots;
        private double[] vKnots;
        private int uDegree;
        private int vDegree;
        private boolean rational;

        public NurbsPatch() {
            super(2);
            controlPoints = new Vec3[0][0];
            weights = new double[0][0];
            uKnots = new double[0];
            vKnots = new double[0];
            uDegree = 0;
            vDegree = 0;
            rational = false;
        }

        public NurbsPatch(DataInputStream in) throws IOException {
            super(2, in);
            // Stream layout: uCount, vCount, the uCount by vCount points row by row, the same
            // number of weights, the two knot arrays each with a length prefix, the two degrees
            // and the rational flag.
            int uCount = readCount(in);
            int vCount = readCount(in);
            ArrayList<Vec3[]> pointRows = new ArrayList<Vec3[]>();
            for (int u = 0; u < uCount; u++) {
                ArrayList<Vec3> row = new ArrayList<Vec3>();
                for (int v = 0; v < vCount; v++) {
                    row.add(new Vec3(in));
                }
                pointRows.add(row.toArray(new Vec3[0]));
            }
            controlPoints = pointRows.toArray(new Vec3[0][]);
            ArrayList<double[]> weightRows = new ArrayList<double[]>();
            for (int u = 0; u < uCount; u++) {
                weightRows.add(readDoubles(in, vCount));
            }
            weights = weightRows.toArray(new double[0][]);
            uKnots = readDoubleArray(in);
            vKnots = readDoubleArray(in);
            uDegree = in.readInt();
            vDegree = in.readInt();
            rational = in.readBoolean();
        }

        public SurfacePatch duplicate() {
            NurbsPatch copy = new NurbsPatch();
            copy.coords = coords.duplicate();
            copy.bounds = new BoundingBox(bounds.minx, bounds.maxx, bounds.miny, bounds.maxy, bounds.minz, bounds.maxz);
            copy.controlPoints = new Vec3[controlPoints.length][];
            copy.weights = new double[weights.length][];
            for (int u = 0; u < weights.length; u++) {
                copy.weights[u] = weights[u].clone();
            }
            for (int u = 0; u < controlPoints.length; u++) {
                copy.controlPoints[u] = new Vec3[controlPoints[u].length];
                for (int v = 0; v < controlPoints[u].length; v++) {
                    copy.controlPoints[u][v] = new Vec3(controlPoints[u][v]);
                }
            }
            copy.uKnots = uKnots.clone();
            copy.vKnots = vKnots.clone();
            copy.uDegree = uDegree;
            copy.vDegree = vDegree;
            copy.rational = rational;
            return copy;
        }

        public void appendTessellation(List<Vec3> vertices, List<int[]> faces, double tol) {
            // With an empty grid, empty knots or a negative degree there is nothing to evaluate,
            // so the patch is drawn as its bounds box. A default-constructed NurbsPatch always
            // takes this path.
            if (controlPoints.length == 0 || controlPoints[0].length == 0 ||
                uKnots.length == 0 || vKnots.length == 0 || uDegree < 0 || vDegree < 0) {
                MeshBackedPatch fallback = new MeshBackedPatch();
                fallback.bounds = new BoundingBox(bounds.minx, bounds.maxx, bounds.miny, bounds.maxy, bounds.minz, bounds.maxz);
                fallback.setTessellation(toVec3List(createBoundsVertices(bounds)), createBoundsFaces());
                fallback.appendTessellation(vertices, faces, tol);
                return;
            }

            // Three samples per control point along each direction, clamped to the range 12 to 64.
            // For example, 3 points give 9, raised to 12; 5 give 15; 30 give 90, capped at 64. tol
            // does not affect the count.
            int uSamples = Math.max(12, Math.min(64, controlPoints.length * 3));
            int vSamples = Math.max(12, Math.min(64, controlPoints[0].length * 3));
            TriangleMesh mesh = BSplineSurfaceImporter.buildSurfaceMesh(
                controlPoints, weights, uKnots, vKnots, uDegree, vDegree, rational, uSamples, vSamples);
            if (mesh == null) {
                MeshBackedPatch fallback = new MeshBackedPatch();
                fallback.bounds = new BoundingBox(bounds.minx, bounds.maxx, bounds.miny, bounds.maxy, bounds.minz, bounds.maxz);
                fallback.setTessellation(toVec3List(createBoundsVertices(bounds)), createBoundsFaces());
                fallback.appendTessellation(vertices, faces, tol);
                return;
            }

            // Vertex positions are copied and face indices offset by the output's prior vertex
            // count, as in MeshBackedPatch.
            int base = vertices.size();
            MeshVertex[] meshVerts = mesh.getVertices();
            for (MeshVertex meshVertex : meshVerts) {
                vertices.add(new Vec3(meshVertex.r));
            }
            TriangleMesh.Face[] meshFaces = mesh.getFaces();
            for (TriangleMesh.Face face : meshFaces) {
                faces.add(new int[] {
                    base + face.getVertex(0),
                    base + face.getVertex(1),
                    base + face.getVertex(2)
                });
            }
        }

        public void scale(double sx, double sy, double sz) {
            for (int u = 0; u < controlPoints.length; u++) {
                for (int v = 0; v < controlPoints[u].length; v++) {
                    Vec3 p = controlPoints[u][v];
                    controlPoints[u][v] = new Vec3(p.x * sx, p.y * sy, p.z * sz);
                }
            }
            // Control points and bounds are scaled, while knots, weights and degrees stay
            // unchanged.
            bounds = scaleBounds(bounds, sx, sy, sz);
        }

        public void writeToFile(DataOutputStream out) throws IOException {
            super.writeToFile(out);
            out.writeInt(controlPoints.length);
            // vCount is taken from the first row. For the file to read back, every point row and
            // every weight row must have that length, because the reader expects exactly uCount
            // times vCount of each.
            out.writeInt(controlPoints.length == 0 ? 0 : controlPoints[0].length);
            for (int u = 0; u < controlPoints.length; u++) {
                for (int v = 0; v < controlPoints[u].length; v++) {
                    controlPoints[u][v].writeToFile(out);
                }
            }
            for (int u = 0; u < weights.length; u++) {
                for (int v = 0; v < weights[u].length; v++) {
                    out.writeDouble(weights[u][v]);
                }
            }
            writeDoubleArray(out, uKnots);
            writeDoubleArray(out, vKnots);
            out.writeInt(uDegree);
            out.writeInt(vDegree);
            out.writeBoolean(rational);
        }

        public void setControlPoints(Vec3[][] controlPoints) {
            // Copies the grid, with null entries becoming the origin, and resets every weight to
            // 1.0. Unlike setControlPointsPreserveWeights, the rational flag and bounds are left
            // as they were.
            if (controlPoints == null) {
                this.controlPoints = new Vec3[0][0];
                this.weights = new double[0][0];
                return;
            }
            this.controlPoints = new Vec3[controlPoints.length][];
            this.weights = new double[controlPoints.length][];
            for (int u = 0; u < controlPoints.length; u++) {
                this.controlPoints[u] = new Vec3[controlPoints[u].length];
                this.weights[u] = new double[controlPoints[u].length];
                for (int v = 0; v < controlPoints[u].length; v++) {
                    this.controlPoints[u][v] = controlPoints[u][v] == null ? new Vec3() : new Vec3(controlPoints[u][v]);
                    this.weights[u][v] = 1.0;
                }
            }
        }

        public void setControlPointsPreserveWeights(Vec3[][] controlPoints) {
            if (controlPoints == null) {
                this.controlPoints = new Vec3[0][0];
                this.weights = new double[0][0];
                this.rational = false;
                recomputeBoundsFromControlPoints();
                return;
            }

            // True when the new grid has the same row count and first-row length as both the old
            // points and the old weights. Example: old 4 by 5 weighted grid and new 4 by 5 grid
            // keep the weights array; a new 4 by 6 grid gets all weights 1.0 and rational cleared.
            // Only first rows are compared.
            boolean dimensionsMatch =
                this.controlPoints.length == controlPoints.length &&
                (controlPoints.length == 0 ||
                 (this.controlPoints[0].length == controlPoints[0].length &&
                  this.weights.length == controlPoints.length &&
                  this.weights[0].length == controlPoints[0].length));

            this.controlPoints = new Vec3[controlPoints.length][];
            // On a match, the existing weights array object is reused as is.
            double[][] newWeights = dimensionsMatch ? this.weights : new double[controlPoints.length][];

            for (int u = 0; u < controlPoints.length; u++) {
                this.controlPoints[u] = new Vec3[controlPoints[u].length];
                if (!dimensionsMatch) {
                    newWeights[u] = new double[controlPoints[u].length];
                }
                for (int v = 0; v < controlPoints[u].length; v++) {
                    this.controlPoints[u][v] = controlPoints[u][v] == null ? new Vec3() : new Vec3(controlPoints[u][v]);
                    if (!dimensionsMatch) {
                        newWeights[u][v] = 1.0;
                    }
                }
            }

            this.weights = newWeights;
            if (!dimensionsMatch) {
                this.rational = false;
            }
            // The bounds become the box around the new control points.
            recomputeBoundsFromControlPoints();
        }

        /**
         * Rows are cloned, and each must be non-null. Any non-null array marks the patch rational,
         * even if every weight is 1.0; null clears both the weights and the flag.
         */
        public void setWeights(double[][] weights) {
            if (weights == null) {
                this.weights = new double[0][0];
                this.rational = false;
                return;
            }
            this.weights = new double[weights.length][];
            for (int u = 0; u < weights.length; u++) {
                this.weights[u] = weights[u].clone();
            }
            this.rational = true;
        }

        public void setUKnots(double[] uKnots) {
            this.uKnots = uKnots == null ? new double[0] : uKnots.clone();
        }

        public void setVKnots(double[] vKnots) {
            this.vKnots = vKnots == null ? new double[0] : vKnots.clone();
        }

        public void setUDegree(int uDegree) {
            this.uDegree = uDegree;
        }

        public void setVDegree(int vDegree) {
            this.vDegree = vDegree;
        }

        public int getUControlCount() {
            return controlPoints.length;
        }

        public int getVControlCount() {
            // The v count is read from the first row only.
            return controlPoints.length == 0 ? 0 : controlPoints[0].length;
        }

        public int getUDegree() {
            return uDegree;
        }

        public int getVDegree() {
            return vDegree;
        }

        public boolean isRational() {
            return rational;
        }

        public Vec3[][] getControlPointsCopy() {
            Vec3[][] copy = new Vec3[controlPoints.length][];
            for (int u = 0; u < controlPoints.length; u++) {
                copy[u] = new Vec3[controlPoints[u].length];
                for (int v = 0; v < controlPoints[u].length; v++) {
                    copy[u][v] = new Vec3(controlPoints[u][v]);
                }
            }
            return copy;
        }

        public double[][] getWeightsCopy() {
            double[][] copy = new double[weights.length][];
            for (int u = 0; u < weights.length; u++) {
                copy[u] = weights[u].clone();
            }
            return copy;
        }

        public double[] getUKnotsCopy() {
            return uKnots.clone();
        }

        public double[] getVKnotsCopy() {
            return vKnots.clone();
        }

        private void recomputeBoundsFromControlPoints() {
            // Null points are skipped, and an empty grid yields a zero-size box at the origin.
            BoundingBox newBounds = null;
            for (int u = 0; u < controlPoints.length; u++) {
                for (int v = 0; v < controlPoints[u].length; v++) {
                    Vec3 point = controlPoints[u][v];
                    if (point == null) {
                        continue;
                    }
                    if (newBounds == null) {
                        newBounds = new BoundingBox(point.x, point.x, point.y, point.y, point.z, point.z);
                    }
                    else {
                        newBounds = extendBounds(newBounds, point);
                    }
                }
            }
            bounds = newBounds == null ? new BoundingBox(0.0, 0.0, 0.0, 0.0, 0.0, 0.0) : newBounds;
        }
    }

    /** Patch type 0 is mesh backed, 1 is analytic, 2 is NURBS. */
    private static SurfacePatch readPatch(DataInputStream in) throws IOException, InvalidObjectException {
        // The type int written first by SurfacePatch.writeToFile picks the subclass. Any other
        // value throws, which aborts loading the whole object.
        int patchType = in.readInt();
        if (patchType == 0) {
            return new MeshBackedPatch(in);
        }
        if (patchType == 1) {
            return new AnalyticPatch(in);
        }
        if (patchType == 2) {
            return new NurbsPatch(in);
        }
        throw new InvalidObjectException("Unknown STEPBRepObject patch type: "+patchType);
    }

    private static void writePatch(DataOutputStream out, SurfacePatch patch) throws IOException {
        // The patch writes its own type number first, so none is written here.
        patch.writeToFile(out);
    }

    private static BoundingBox scaleBounds(BoundingBox bounds, double sx, double sy, double sz) {
        // All eight corners are scaled and a new box is fitted around them, so a negative factor
        // still gives min below max. Example: x range 1..3 with sx = -2 puts corners at -2 and -6,
        // so the new range is -6..-2.
        Vec3[] corners = createBoundsVertices(bounds);
        BoundingBox scaled = null;
        for (Vec3 corner : corners) {
            Vec3 p = new Vec3(corner.x * sx, corner.y * sy, corner.z * sz);
            if (scaled == null) {
                scaled = new BoundingBox(p.x, p.x, p.y, p.y, p.z, p.z);
            }
            else {
                scaled = extendBounds(scaled, p);
            }
        }
        return scaled == null ? new BoundingBox(0.0, 0.0, 0.0, 0.0, 0.0, 0.0) : scaled;
    }

    private static BoundingBox extendBounds(BoundingBox bounds, Vec3 point) {
        // Returns a new box that also covers point, leaving the input box unchanged.
        return new BoundingBox(
            Math.min(bounds.minx, point.x),
            Math.max(bounds.maxx, point.x),
            Math.min(bounds.miny, point.y),
            Math.max(bounds.maxy, point.y),
            Math.min(bounds.minz, point.z),
            Math.max(bounds.maxz, point.z));
    }

    private static Vec3[] createBoundsVertices(BoundingBox bounds) {
        // Corners 0 to 3 lie at minz, going (minx, miny), (maxx, miny), (maxx, maxy), (minx,
        // maxy); corners 4 to 7 repeat that order at maxz. createBoundsFaces depends on this
        // order.
        return new Vec3[] {
            new Vec3(bounds.minx, bounds.miny, bounds.minz),
            new Vec3(bounds.maxx, bounds.miny, bounds.minz),
            new Vec3(bounds.maxx, bounds.maxy, bounds.minz),
            new Vec3(bounds.minx, bounds.maxy, bounds.minz),
            new Vec3(bounds.minx, bounds.miny, bounds.maxz),
            new Vec3(bounds.maxx, bounds.miny, bounds.maxz),
            new Vec3(bounds.maxx, bounds.maxy, bounds.maxz),
            new Vec3(bounds.minx, bounds.maxy, bounds.maxz)
        };
    }

    private static List<int[]> createBoundsFaces() {
        // Two triangles per box side, twelve in all: first the minz side (0 to 3) and the maxz
        // side (4 to 7), then the miny, maxx, maxy and minx sides. Example: {0, 1, 5} and {0, 5,
        // 4} span the four corners with y = miny.
        ArrayList<int[]> faces = new ArrayList<int[]>();
        faces.add(new int[] {0, 1, 2});
        faces.add(new int[] {0, 2, 3});
        faces.add(new int[] {4, 5, 6});
        faces.add(new int[] {4, 6, 7});
        faces.add(new int[] {0, 1, 5});
        faces.add(new int[] {0, 5, 4});
        faces.add(new int[] {1, 2, 6});
        faces.add(new int[] {1, 6, 5});
        faces.add(new int[] {2, 3, 7});
        faces.add(new int[] {2, 7, 6});
        faces.add(new int[] {3, 0, 4});
        faces.add(new int[] {3, 4, 7});
        return faces;
    }

    private static List<Vec3> toVec3List(Vec3[] vertices) {
        // The Vec3s are not copied here; setTessellation makes its own copies.
        ArrayList<Vec3> list = new ArrayList<Vec3>(vertices.length);
        for (Vec3 vertex : vertices) {
            list.add(vertex);
        }
        return list;
    }

    private static void writeDoubleArray(DataOutputStream out, double[] values) throws IOException {
        // Length prefix, then the values; readDoubleArray reverses this.
        out.writeInt(values.length);
        for (double value : values) {
            out.writeDouble(value);
        }
    }

    private static double[] readDoubleArray(DataInputStream in) throws IOException {
        // The length prefix goes through readCount, so a negative length throws.
        return readDoubles(in, readCount(in));
    }

    private static double[] readDoubles(DataInputStream in, int count) throws IOException {
        // Reads exactly count doubles. A stream that ends early makes DataInputStream throw
        // EOFException.
        ArrayList<Double> list = new ArrayList<Double>();
        for (int i = 0; i < count; i++) {
            list.add(in.readDouble());
        }
        double[] values = new double[list.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = list.get(i);
        }
        return values;
    }

    private static int readCount(DataInputStream in) throws IOException {
        int count = in.readInt();
        // A negative count throws InvalidObjectException, an IOException subclass, so callers that
        // declare only IOException can still raise it. A zero count is allowed and yields empty
        // lists.
        if (count < 0) {
            throw new InvalidObjectException("Invalid STEPBRepObject element count: "+count);
        }
        return count;
    }
}
