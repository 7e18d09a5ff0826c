package brinetro.object;

import brinetro.Property;
import brinetro.RenderingMesh;
import brinetro.Scene;
import brinetro.ViewerCanvas;
import brinetro.WireframeMesh;
import brinetro.animation.Keyframe;
import brinetro.animation.NullKeyframe;
import brinetro.animation.PoseTrack;
import brinetro.material.Material;
import brinetro.material.MaterialMapping;
import brinetro.math.BoundingBox;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.texture.FaceParameterValue;
import brinetro.texture.FaceVertexParameterValue;
import brinetro.texture.ParameterValue;
import brinetro.texture.Texture;
import brinetro.texture.TextureMapping;
import brinetro.texture.TextureSpec;
import brinetro.texture.UniformTexture;
import brinetro.texture.VertexParameterValue;
import brinetro.ui.EditingWindow;
import brinetro.view.VertexShader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;

/**
 * Base class of every kind of scene object: geometry in its own local coordinates plus texture and
 * material. Placement, name and hierarchy live in the ObjectInfo that holds it.
 */
public abstract class Object3D {
	/** Return values of canConvertToTriangleMesh. */
	public static final int CANT_CONVERT = 0, EXACTLY = 1, APPROXIMATELY = 2;
	/** Surface tolerance of the meshes drawn in the interactive views. */
	public static final double INTERACTIVE_TOLERANCE = 0.05;

	protected Texture theTexture;
	protected TextureMapping theMapping;
	protected Material theMaterial;
	protected MaterialMapping matMapping;
	protected ParameterValue paramValue[] = new ParameterValue[0];
	private RenderingMesh cachedRenderingMesh;

	public Object3D() {
	}

	/**
	 * Reads the base data written by writeToFile: a short version (0), the texture index in the
	 * scene (-1 for none), then the texture parameter values.
	 */
	public Object3D(DataInputStream in, Scene theScene) throws IOException {
		if (in.readShort() != 0)
			throw new InvalidObjectException("");
		int tex = in.readInt();
		if (tex >= 0 && tex < theScene.getNumTextures()) {
			theTexture = theScene.getTexture(tex);
			theMapping = theTexture.getDefaultMapping(this);
		}
		paramValue = new ParameterValue[in.readInt()];
		for (int i = 0; i < paramValue.length; i++) {
			int kind = in.readByte();
			double v[][] = new double[in.readInt()][];
			for (int j = 0; j < v.length; j++) {
				v[j] = new double[in.readInt()];
				for (int k = 0; k < v[j].length; k++)
					v[j][k] = in.readDouble();
			}
			paramValue[i] = (kind == 0 ? new VertexParameterValue(v[0]) : kind == 1 ? new FaceParameterValue(v[0]) : new FaceVertexParameterValue(v));
		}
	}

	/** Writes the base data; subclasses call this first, then write a short version and their own fields. */
	public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
		out.writeShort(0);
		int tex = -1;
		for (int i = 0; theTexture != null && i < theScene.getNumTextures(); i++)
			if (theScene.getTexture(i) == theTexture)
				tex = i;
		out.writeInt(tex);
		out.writeInt(paramValue.length);
		for (ParameterValue pv : paramValue) {
			double v[][];
			if (pv instanceof VertexParameterValue) {
				out.writeByte(0);
				v = new double[][] {((VertexParameterValue) pv).getValue()};
			}
			else if (pv instanceof FaceParameterValue) {
				out.writeByte(1);
				v = new double[][] {((FaceParameterValue) pv).getValue()};
			}
			else {
				out.writeByte(2);
				v = ((FaceVertexParameterValue) pv).getValue();
			}
			out.writeInt(v.length);
			for (double row[] : v) {
				out.writeInt(row.length);
				for (double d : row)
					out.writeDouble(d);
			}
		}
	}

	/** A new, independent copy of this object. */
	public abstract Object3D duplicate();

	/** Makes this object a copy of obj (which is of the same class). */
	public abstract void copyObject(Object3D obj);

	/** The bounds in local coordinates. */
	public abstract BoundingBox getBounds();

	/** Resizes the object so that its bounds have the given size. */
	public abstract void setSize(double xsize, double ysize, double zsize);

	public abstract WireframeMesh getWireframeMesh();

	/** CANT_CONVERT, APPROXIMATELY or EXACTLY. */
	public int canConvertToTriangleMesh() {
		return CANT_CONVERT;
	}

	/** A triangle mesh of the object within tolerance tol, or null if it cannot be converted. */
	public TriangleMesh convertToTriangleMesh(double tol) {
		return null;
	}

	/** The mesh to draw the object's surface, or null for objects that are drawn as wireframes only. */
	public RenderingMesh getRenderingMesh(double tol, boolean interactive, ObjectInfo info) {
		if (interactive && cachedRenderingMesh != null)
			return cachedRenderingMesh;
		TriangleMesh mesh = (canConvertToTriangleMesh() == CANT_CONVERT ? null : convertToTriangleMesh(tol));
		RenderingMesh rm = (mesh == null ? null : mesh.getRenderingMesh(tol, interactive, info));
		if (interactive)
			cachedRenderingMesh = rm;
		return rm;
	}

	/** Drops the meshes cached for drawing; called after the geometry changed. */
	public void clearCachedMeshes() {
		cachedRenderingMesh = null;
	}

	public boolean isEditable() {
		return false;
	}

	/** Opens the editor of this object; cb runs when the edit is done. */
	public void edit(EditingWindow parent, ObjectInfo info, Runnable cb) {
	}

	/** Hook called after the scene containing the object was edited. */
	public void sceneChanged(ObjectInfo info, Scene scene) {
	}

	public Property[] getProperties() {
		return new Property[0];
	}

	public Object getPropertyValue(int index) {
		return null;
	}

	public void setPropertyValue(int index, Object value) {
	}

	public Keyframe getPoseKeyframe() {
		return new NullKeyframe();
	}

	public void applyPoseKeyframe(Keyframe k) {
	}

	public void configurePoseTrack(PoseTrack track) {
	}

	public boolean canSetTexture() {
		return true;
	}

	public void setTexture(Texture tex, TextureMapping map) {
		theTexture = tex;
		theMapping = map;
	}

	public Texture getTexture() {
		return theTexture;
	}

	public TextureMapping getTextureMapping() {
		return theMapping;
	}

	public void setMaterial(Material mat, MaterialMapping map) {
		theMaterial = mat;
		matMapping = map;
	}

	public Material getMaterial() {
		return theMaterial;
	}

	public MaterialMapping getMaterialMapping() {
		return matMapping;
	}

	/** Gives this object the texture, material and texture parameter values of obj (mappings are duplicated). */
	public void copyTextureAndMaterial(Object3D obj) {
		theTexture = obj.theTexture;
		theMapping = (obj.theMapping == null ? null : obj.theMapping.duplicate(this, obj.theTexture));
		theMaterial = obj.theMaterial;
		matMapping = (obj.matMapping == null ? null : obj.matMapping.duplicate(this, obj.theMaterial));
		paramValue = new ParameterValue[obj.paramValue.length];
		for (int i = 0; i < paramValue.length; i++)
			paramValue[i] = obj.paramValue[i].duplicate();
	}

	/** The mean value of each texture parameter over the object. */
	public double[] getAverageParameterValues() {
		double avg[] = new double[paramValue.length];
		for (int i = 0; i < avg.length; i++)
			avg[i] = paramValue[i].getAverageValue();
		return avg;
	}

	/**
	 * Draws the object on canvas, whose camera already holds the object's transform: a wireframe in
	 * wireframe mode or when the object has no surface, otherwise its rendering mesh in the colour of
	 * its uniform texture (grey without one); in the patent render mode shaded by a PatentShader.
	 */
	public void renderObject(ObjectInfo obj, ViewerCanvas canvas, Vec3 viewDir) {
		RenderingMesh mesh = null;
		if (canvas.getRenderMode() != ViewerCanvas.RENDER_WIREFRAME)
			mesh = getRenderingMesh(INTERACTIVE_TOLERANCE, true, obj);
		if (mesh == null) {
			canvas.renderWireframe(getWireframeMesh(), canvas.getCamera(), obj.selected ? ViewerCanvas.highlightColor : ViewerCanvas.lineColor);
			return;
		}
		RGBColor color = new RGBColor(0.7f, 0.7f, 0.7f);
		if (theTexture instanceof UniformTexture)
			color.copy(((UniformTexture) theTexture).diffuseColor);
		boolean patent = canvas.getRenderMode() == ViewerCanvas.RENDER_PATENT && mesh.norm != null && theTexture != null;
		canvas.renderMesh(mesh, patent ? new brinetro.view.PatentShader(mesh, this, 0.0, viewDir) : new FlatShader(color), canvas.getCamera(), false, null);
	}

	/** Shades every vertex with one colour. */
	private static class FlatShader implements VertexShader {
		private final RGBColor color;

		FlatShader(RGBColor color) {
			this.color = color;
		}

		public void getColor(int face, int vertex, RGBColor c) {
			c.copy(color);
		}

		public boolean isUniformFace(int face) {
			return true;
		}

		public boolean isUniformTexture() {
			return true;
		}

		public void getTextureSpec(TextureSpec spec) {
			spec.diffuse.copy(color);
			spec.hilight.setRGB(0.0f, 0.0f, 0.0f);
			spec.emissive.setRGB(0.0f, 0.0f, 0.0f);
		}
	}
}
