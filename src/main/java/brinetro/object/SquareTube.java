package brinetro.object;

import brinetro.Property;
import brinetro.Scene;
import brinetro.ViewerCanvas;
import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;

/**
 * A rectangular tube along a centre-line polyline bent with one bend radius at each inner vertex,
 * like an ArcObject: outer size ("diameter"), section width and height, and a wall (0 = solid).
 */
public class SquareTube extends Curve {
	protected double tubeDiameter = 1.5, tubeWidth = 1.5, tubeHeight = 1.5, tubeWall = 0.12, bendRadius = 6.0;
	private Scene scene;

	public SquareTube(Vec3 v[], float smoothness[], int smoothingMethod, boolean closed) {
		super(v, smoothness, smoothingMethod, closed);
	}

	public SquareTube(DataInputStream in, Scene theScene) throws IOException {
		super(in, theScene);
		if (in.readShort() != 0)
			throw new InvalidObjectException("");
		tubeDiameter = in.readDouble();
		tubeWidth = in.readDouble();
		tubeHeight = in.readDouble();
		tubeWall = in.readDouble();
		bendRadius = in.readDouble();
		scene = theScene;
	}

	/** After the curve data: short 0, size, width, height, wall, bend radius. */
	public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
		super.writeToFile(out, theScene);
		out.writeShort(0);
		out.writeDouble(tubeDiameter);
		out.writeDouble(tubeWidth);
		out.writeDouble(tubeHeight);
		out.writeDouble(tubeWall);
		out.writeDouble(bendRadius);
	}

	public Object3D duplicate() {
		SquareTube t = new SquareTube(getVertexPositions(), smoothness, smoothingMethod, closed);
		t.copyObject(this);
		return t;
	}

	public void copyObject(Object3D obj) {
		super.copyObject(obj);
		if (obj instanceof SquareTube) {
			SquareTube t = (SquareTube) obj;
			tubeDiameter = t.tubeDiameter;
			tubeWidth = t.tubeWidth;
			tubeHeight = t.tubeHeight;
			tubeWall = t.tubeWall;
			bendRadius = t.bendRadius;
			scene = t.scene;
		}
	}

	public void setScene(Scene scene) {
		this.scene = scene;
	}

	public Scene getScene() {
		return scene;
	}

	public double getTubeDiameter() {
		return tubeDiameter;
	}

	public void setTubeDiameter(double d) {
		tubeDiameter = d;
		clearCachedMeshes();
	}

	public double getTubeWidth() {
		return tubeWidth;
	}

	public void setTubeWidth(double w) {
		tubeWidth = w;
		clearCachedMeshes();
	}

	public double getTubeHeight() {
		return tubeHeight;
	}

	public void setTubeHeight(double h) {
		tubeHeight = h;
		clearCachedMeshes();
	}

	public double getTubeWall() {
		return tubeWall;
	}

	public void setTubeWall(double w) {
		tubeWall = w;
		clearCachedMeshes();
	}

	public double getBendRadius() {
		return bendRadius;
	}

	public void setBendRadius(double r) {
		bendRadius = r;
		clearCachedMeshes();
	}

	public Property[] getProperties() {
		return new Property[] {new Property("Side", 0.0, Double.MAX_VALUE, 1.5), new Property("Wall", 0.0, Double.MAX_VALUE, 0.12),
				new Property("Bend Radius", 0.0, Double.MAX_VALUE, 6.0)};
	}

	public Object getPropertyValue(int index) {
		return new double[] {getTubeDiameter(), getTubeWall(), getBendRadius()}[index];
	}

	/** The side sets the size, width and height together. */
	public void setPropertyValue(int index, Object value) {
		double d = (Double) value;
		if (index == 0) {
			setTubeDiameter(d);
			setTubeWidth(d);
			setTubeHeight(d);
		}
		else if (index == 1)
			setTubeWall(d);
		else
			setBendRadius(d);
	}

	/** The local centre line with its bend arcs. */
	protected Vec3[] getSubdividedVertices() {
		if (cachedSubdividedVertices == null)
			cachedSubdividedVertices = ArcObject.filletPath(getVertexPositions(), bendRadius);
		return cachedSubdividedVertices;
	}

	/** The centre-line bounds grown by half the larger section side. */
	public BoundingBox getBounds() {
		BoundingBox b = super.getBounds();
		b.expandMargin(Math.max(tubeWidth, tubeHeight) / 2.0);
		return b;
	}

	public void setSize(double xsize, double ysize, double zsize) {
		double d = Math.max(tubeWidth, tubeHeight);
		super.setSize(xsize - d, ysize - d, zsize - d);
	}

	public int canConvertToTriangleMesh() {
		return (tubeWidth > 0.0 && tubeHeight > 0.0 && vertex.length > 1 ? APPROXIMATELY : CANT_CONVERT);
	}

	/** The rectangular section swept along the centre line, hollow when the wall leaves an opening. */
	public TriangleMesh convertToTriangleMesh(double tol) {
		double w = tubeWidth / 2.0, h = tubeHeight / 2.0, iw = w - tubeWall, ih = h - tubeWall;
		double outer[][] = {{w, h}, {-w, h}, {-w, -h}, {w, -h}};
		double inner[][] = (tubeWall > 0.0 && iw > 0.0 && ih > 0.0 ? new double[][] {{iw, ih}, {-iw, ih}, {-iw, -ih}, {iw, -ih}} : null);
		return ArcObject.sweep(getSubdividedVertices(), outer, inner);
	}

	/** Drawn like an arc tube: solid, or as its centre line when the view shows tubes as lines. */
	public void renderObject(ObjectInfo obj, ViewerCanvas canvas, Vec3 viewDir) {
		if (canvas.getArcTubeRenderMode() && canvas.getRenderMode() != ViewerCanvas.RENDER_WIREFRAME) {
			canvas.renderWireframe(getWireframeMesh(), canvas.getCamera(), obj.selected ? ViewerCanvas.highlightColor : ViewerCanvas.lineColor);
			return;
		}
		super.renderObject(obj, canvas, viewDir);
	}
}
