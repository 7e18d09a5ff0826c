/*
 * Generates single-stroke lettering from a built-in table of normalized glyph polylines and keeps
 * the result both as a cached list of separate strokes and as the one open vertex list inherited
 * from ToolPath. Layout settings (height, tracking, alignment, rotation) shape the flat strokes.
 * When the resolved placement is a round tube under an ArcObject parent, the flat strokes are
 * wrapped around the tube: x plus station runs along the arc's centerline, y turns into an angle
 * around it and z adds to the radius. Placement helpers search for a spot that avoids sibling text
 * on the same arc and turn a drag vector into station and angle changes. The strokes can be split
 * into separate ToolPaths for export, and the layout is saved as a versioned block after the
 * superclass data. Any change to layout must be followed by regenerateFlatPreview so the cached
 * strokes and the inherited vertices stay in step.
 */
package brinetro.object;

import brinetro.Camera;
import brinetro.Property;
import brinetro.Scene;
import brinetro.ViewerCanvas;
import brinetro.WireframeMesh;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.ui.EditingWindow;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.Vector;

import javax.swing.JOptionPane;

/** Parametric text object whose strokes are exported as tool paths. */
public class TextToolPath extends ToolPath {
  /**
   * Placement mode codes. Each value is an index into PLACEMENT_NAMES, so the two must stay in the
   * same order. AUTO is turned into a concrete mode by resolvePlacementMode.
   */
  public static final int PLACEMENT_AUTO = 0;
  public static final int PLACEMENT_FLAT = 1;
  public static final int PLACEMENT_ROUND_TUBE = 2;
  public static final int PLACEMENT_SQUARE_TUBE = 3;
  public static final int PLACEMENT_PLATE = 4;

  /**
   * Alignment codes, used as indexes into ALIGN_NAMES and read by buildFlatStrokes to shift the
   * whole line.
   */
  public static final int ALIGN_LEFT = 0;
  public static final int ALIGN_CENTER = 1;
  public static final int ALIGN_RIGHT = 2;

  /**
   * Cut style codes, used as indexes into CUT_STYLE_NAMES for the property sheet and saved to
   * file.
   */
  public static final int CUT_ENGRAVE = 0;
  public static final int CUT_OUTLINE = 1;
  public static final int CUT_STENCIL = 2;

  /**
   * Setters pass values through normalizeText, so null or empty input becomes "TEXT".
   */
  private String text = "TEXT";
  private double textHeight = 0.5;
  private double tracking = 0.15;
  /**
   * Distance along the arc centerline that is added to each flat x during round-tube mapping. Flat
   * layout does not read it.
   */
  private double station = 0.0;
  /**
   * Angle in degrees around the tube, applied in round-tube mapping and in placement rectangles.
   */
  private double surfaceOffset = 0.0;
  /**
   * Rotation in degrees about the flat origin. It is applied after alignment in buildFlatStrokes,
   * and a non-zero value stops autoPlaceOnArcObject from acting.
   */
  private double rotation = 0.0;
  private int alignment = ALIGN_LEFT;
  private int placementMode = PLACEMENT_AUTO;
  private int cutStyle = CUT_ENGRAVE;
  private int targetSurface = 0;
  /**
   * When true and explicitStrokePoints is non-empty, regenerateFlatPreview uses that single
   * polyline in place of glyph strokes.
   */
  private boolean explicitStroke = false;
  private Vec3 explicitStrokePoints[] = null;
  /**
   * Flat strokes kept apart per stroke. getFlatStrokes rebuilds them when null and hands out
   * copies only.
   */
  private transient Vector<Vec3[]> cachedFlatStrokes;
  /**
   * Tube-mapped strokes set by setGeneratedPreviewGeometry so getWireframeMesh can keep stroke
   * breaks. renderObject clears it before each draw.
   */
  private transient Vec3[][] previewStrokeOverride;

  /**
   * Display names whose positions match the PLACEMENT_ constants. indexOf turns a chosen name back
   * into its code.
   */
  private static final String PLACEMENT_NAMES[] = new String[] {
    "Auto From Parent", "Flat Scene", "Round Tube", "Square Tube", "Plate"
  };
  private static final String ALIGN_NAMES[] = new String[] {"Left", "Center", "Right"};
  private static final String CUT_STYLE_NAMES[] = new String[] {"Engrave", "Outline", "Stencil"};

  /**
   * Order defines the index used by the switch cases in getPropertyValue and setPropertyValue, so
   * entries can't be reordered alone.
   */
  private static final Property PROPERTIES[] = new Property[] {
    new Property("Text", "TEXT"),
    new Property("Text Height", 0.001, 1000.0, 0.5),
    new Property("Tracking", -100.0, 100.0, 0.15),
    new Property("Station", -1.0e6, 1.0e6, 0.0),
    new Property("Surface Offset", -1.0e6, 1.0e6, 0.0),
    new Property("Rotation", -360.0, 360.0, 0.0),
    new Property("Alignment", ALIGN_NAMES, ALIGN_NAMES[ALIGN_LEFT]),
    new Property("Placement", PLACEMENT_NAMES, PLACEMENT_NAMES[PLACEMENT_AUTO]),
    new Property("Cut Style", CUT_STYLE_NAMES, CUT_STYLE_NAMES[CUT_ENGRAVE]),
    new Property("Target Surface", -1000, 1000, 0)
  };

  public TextToolPath() {
    this("TEXT");
  }

  /**
   * The superclass needs a vertex list at construction, so it gets a two-point placeholder.
   * regenerateFlatPreview then replaces it with the glyph points.
   */
  public TextToolPath(String text) {
    super(defaultPoints(), defaultSmoothness(), 0, false);
    this.text = normalizeText(text);
    regenerateFlatPreview();
    machineType = 0;
  }

  /**
   * copyStroke turns a null or empty stroke into the two default points, and smoothnessFor sizes
   * to match. The explicit branch of regenerateFlatPreview therefore always finds a non-empty
   * array.
   */
  public TextToolPath(String text, Vec3 stroke[]) {
    super(copyStroke(stroke), smoothnessFor(stroke), 0, false);
    this.text = normalizeText(text);
    explicitStroke = true;
    explicitStrokePoints = copyStroke(stroke);
    regenerateFlatPreview();
    machineType = 0;
  }

  /**
   * text keeps its "TEXT" default and explicitStroke stays false. regenerateFlatPreview therefore
   * replaces the vertices passed in with the glyph points for "TEXT".
   */
  public TextToolPath(Vec3 v[], float smoothness[], int smoothingMethod, boolean isClosed) {
    super(v, smoothness, smoothingMethod, isClosed);
    regenerateFlatPreview();
    machineType = 0;
  }

  private static Vec3[] defaultPoints() {
    return new Vec3[] {new Vec3(0.0, 0.0, 0.0), new Vec3(1.0, 0.0, 0.0)};
  }

  private static float[] defaultSmoothness() {
    return new float[] {1.0f, 1.0f};
  }

  /**
   * The text constructor builds a preview with default layout, so the layout is copied and the
   * preview rebuilt a second time. When this object holds tube-mapped preview strokes, the copy
   * gets them too and its vertices are reset from this object's, because that rebuild left them
   * flat.
   */
  public Object3D duplicate() {
    TextToolPath result = new TextToolPath(this.text);
    result.copyTextLayoutFrom(this);
    result.copyTextureAndMaterial(this);
    result.machineToolSelection = machineToolSelection;
    result.machineB = machineB;
    result.machineC = machineC;
    result.bcLength = bcLength;
    result.cutterLength = cutterLength;
    result.machineSpeed = machineSpeed;
    result.tcp = tcp;
    result.workCoordinate = workCoordinate;
    result.machineType = machineType;
    result.regenerateFlatPreview();
    if (this.previewStrokeOverride != null) {
      result.previewStrokeOverride = copyStrokes(this.previewStrokeOverride);
      result.setVertexPositions(getVertexPositions());
    }
    return result;
  }

  /**
   * The superclass copies the base path state first. Text layout is copied and rebuilt only when
   * the source is also a TextToolPath, and other sources leave the current layout as it was.
   */
  public void copyObject(Object3D obj) {
    super.copyObject(obj);
    if (obj instanceof TextToolPath) {
      copyTextLayoutFrom((TextToolPath) obj);
      regenerateFlatPreview();
    }
  }

  /**
   * Goes through copyStroke, so a null explicitStrokePoints on the source becomes the two default
   * points here. explicitStroke alone still decides whether they are used.
   */
  private void copyTextLayoutFrom(TextToolPath source) {
    text = source.text;
    textHeight = source.textHeight;
    tracking = source.tracking;
    station = source.station;
    surfaceOffset = source.surfaceOffset;
    rotation = source.rotation;
    alignment = source.alignment;
    placementMode = source.placementMode;
    cutStyle = source.cutStyle;
    targetSurface = source.targetSurface;
    explicitStroke = source.explicitStroke;
    explicitStrokePoints = copyStroke(source.explicitStrokePoints);
  }

  public String getText() {
    return text;
  }

  /**
   * Flat strokes depend on the text, so the preview is rebuilt right away.
   */
  public void setText(String value) {
    text = normalizeText(value);
    regenerateFlatPreview();
  }

  /**
   * Cancelling the dialog (null) or leaving the text unchanged does nothing. Otherwise the
   * object's cached meshes are cleared so the viewer rebuilds them, and then the callback runs.
   * Entering an empty string gives "TEXT" through normalizeText.
   */
  public void edit(EditingWindow parent, ObjectInfo info, Runnable cb) {
    String newText = JOptionPane.showInputDialog(null, "Text:", getText());
    if (newText == null || newText.equals(getText())) return;
    setText(newText);
    if (info != null) info.clearCachedMeshes();
    if (cb != null) cb.run();
  }

  public double getTextHeight() {
    return textHeight;
  }

  public double getStation() {
    return station;
  }

  /**
   * No rebuild here because flat strokes don't read station. Tube previews pick up the new value
   * the next time refreshArcObjectPreview or renderObject runs. The same holds for
   * setSurfaceOffset.
   */
  public void setStation(double value) {
    station = value;
  }

  public double getSurfaceOffset() {
    return surfaceOffset;
  }

  public void setSurfaceOffset(double value) {
    surfaceOffset = value;
  }

  /**
   * Works only under an ArcObject parent and only while station, surfaceOffset and rotation are
   * all still zero, so text that has already been placed is left where it is. Candidate spots are
   * rectangles in station and degree space, padded so that neighbours keep a gap. Example: "TEXT"
   * at height 0.5 on a tube of radius 1 gives width 1.584, station padding 0.25, angle padding
   * about 10.03 degrees and a 28.65 degree span, so the angle step is about 56.7 degrees.
   */
  public void autoPlaceOnArcObject(ObjectInfo textInfo, ObjectInfo parentInfo) {
    if (textInfo == null || parentInfo == null || !(parentInfo.getObject() instanceof ArcObject)) return;
    if (!isDefaultArcPlacement()) return;
    ArcObject arc = (ArcObject) parentInfo.getObject();
    double radius = arc.getTubeDiameter() * 0.5;
    if (radius <= 0.0) return;

    // Bounds arrive as minX, maxX, minY, maxY in flat text units.
    double[] thisBounds = getFlatTextBounds(this);
    double width = Math.max(textHeight, thisBounds[1] - thisBounds[0]);
    double stationPadding = Math.max(textHeight * 0.5, width * 0.15);
    double anglePadding = Math.toDegrees(Math.max(textHeight * 0.35,
      (thisBounds[3] - thisBounds[2]) * 0.25) / radius);
    // The step is at least 20 degrees and covers the text's own span plus both paddings and 8 more
    // degrees, so that neighbouring candidates don't overlap.
    double angleStep = Math.max(20.0, getAngleSpan(thisBounds, radius) + anglePadding * 2.0 + 8.0);
    Vector<PlacementRect> occupied = new Vector<PlacementRect>();
    // Each other TextToolPath child counts as taken space at its current station and offset,
    // whatever its own layout. It is padded by the same rules, and this arc's radius is used for
    // it.
    ObjectInfo siblings[] = parentInfo.getChildren();
    for (int i = 0; i < siblings.length; i++) {
      ObjectInfo sibling = siblings[i];
      if (sibling == null || sibling == textInfo) continue;
      if (!(sibling.getObject() instanceof TextToolPath)) continue;
      TextToolPath siblingText = (TextToolPath) sibling.getObject();
      double[] siblingBounds = getFlatTextBounds(siblingText);
      double siblingWidth = Math.max(siblingText.textHeight,
        siblingBounds[1] - siblingBounds[0]);
      double siblingPadStation = Math.max(siblingText.textHeight * 0.5, siblingWidth * 0.15);
      double siblingPadAngle = Math.toDegrees(Math.max(siblingText.textHeight * 0.35,
        (siblingBounds[3] - siblingBounds[2]) * 0.25) / radius);
      occupied.addElement(createPlacementRect(siblingText.station, siblingText.surfaceOffset,
        siblingBounds, siblingPadStation, siblingPadAngle, radius));
    }

    // Tries up to 12 stations times 12 angles, row by row, so station 0 and the smallest angles
    // are taken first. If all 144 spots are taken, station and offset stay at zero and the preview
    // is still refreshed.
    for (int row = 0; row < 12; row++) {
      // Rows only move forward from station 0. sampleCenterline would clamp any negative distance
      // to the start of the arc.
      double candidateStation = row * (width + stationPadding);
      for (int i = 0; i < 12; i++) {
        double candidateAngle = angleCandidate(i, angleStep);
        PlacementRect candidate = createPlacementRect(candidateStation, candidateAngle,
          thisBounds, stationPadding, anglePadding, radius);
        if (!overlapsAny(candidate, occupied)) {
          station = candidateStation;
          surfaceOffset = candidateAngle;
          refreshArcObjectPreview(textInfo);
          return;
        }
      }
    }
    refreshArcObjectPreview(textInfo);
  }

  /**
   * Uses a 1e-9 tolerance so that values near zero from arithmetic still count as unplaced.
   */
  private boolean isDefaultArcPlacement() {
    return Math.abs(station) < 1.0e-9
      && Math.abs(surfaceOffset) < 1.0e-9
      && Math.abs(rotation) < 1.0e-9;
  }

  private static boolean overlapsAny(PlacementRect candidate, Vector<PlacementRect> occupied) {
    for (int i = 0; i < occupied.size(); i++) {
      if (candidate.overlaps((PlacementRect) occupied.elementAt(i))) return true;
    }
    return false;
  }

  /**
   * Works on the copies from getFlatStrokes. Text without any glyph strokes, such as only spaces,
   * leaves the extremes infinite and gets a square of textHeight from the origin instead.
   */
  private static double[] getFlatTextBounds(TextToolPath text) {
    Vector<Vec3[]> strokes = text.getFlatStrokes();
    double minX = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < strokes.size(); i++) {
      Vec3 stroke[] = strokes.elementAt(i);
      if (stroke == null) continue;
      for (int j = 0; j < stroke.length; j++) {
        Vec3 point = stroke[j];
        if (point.x < minX) minX = point.x;
        if (point.x > maxX) maxX = point.x;
        if (point.y < minY) minY = point.y;
        if (point.y > maxY) maxY = point.y;
      }
    }
    if (minX == Double.POSITIVE_INFINITY || maxX == Double.NEGATIVE_INFINITY
        || minY == Double.POSITIVE_INFINITY || maxY == Double.NEGATIVE_INFINITY) {
      return new double[] {0.0, text.textHeight, 0.0, text.textHeight};
    }
    return new double[] {minX, maxX, minY, maxY};
  }

  /**
   * Acts only when placement resolves to a round tube. The rebuild first resets the vertices to
   * flat. They are then overwritten with the tube mapping, or left flat if the mapping returns
   * null (no ArcObject parent, no radius, or too short a centerline).
   */
  public void refreshArcObjectPreview(ObjectInfo textInfo) {
    if (textInfo == null) return;
    if (resolvePlacementMode(textInfo) != PLACEMENT_ROUND_TUBE) return;
    regenerateFlatPreview();
    Vec3 mappedStrokes[][] = getRoundTubeStrokeVertexPositions(textInfo);
    if (mappedStrokes != null) {
      setGeneratedPreviewGeometry(textInfo, mappedStrokes);
    }
  }

  /**
   * baseStation and baseSurfaceOffset are the values at drag start, and the new values are always
   * base plus delta, so repeated calls with a growing total drag do not add up. The local frame is
   * sampled at the centre of the flat text bounds.
   */
  public void slideOnArcObject(ObjectInfo textInfo, double baseStation, double baseSurfaceOffset, Vec3 worldDrag) {
    if (textInfo == null || worldDrag == null) return;
    if (textInfo.getParent() == null || !(textInfo.getParent().getObject() instanceof ArcObject)) return;
    ArcObject arc = (ArcObject) textInfo.getParent().getObject();
    double radius = arc.getTubeDiameter() * 0.5;
    if (radius <= 0.0) return;
    Vector<Vec3> centerline = arc.getCenterlinePoints(textInfo.getParent());
    if (centerline == null || centerline.size() < 2) return;

    double bounds[] = getFlatTextBounds(this);
    double centerX = (bounds[0] + bounds[1]) * 0.5;
    double centerY = (bounds[2] + bounds[3]) * 0.5;
    CenterlineSample sample = sampleCenterline(centerline, baseStation + centerX);
    // Same angle formula as the tube mapping, so the frame matches the surface under the text
    // centre. Adding pi/2 gives the direction in which the radial vector moves as the angle grows.
    double angle = Math.toRadians(baseSurfaceOffset) - centerY / radius;
    Vec3 circumferential = radialDirection(sample.tangent, angle + Math.PI * 0.5);
    double stationDelta = worldDrag.dot(sample.tangent);
    // Arc length divided by radius gives radians. Example: on a tube of radius 0.5, a drag of 0.1
    // along the circumferential direction adds 0.2 rad, about 11.46 degrees.
    double angleDelta = worldDrag.dot(circumferential) / radius;
    station = baseStation + stationDelta;
    surfaceOffset = baseSurfaceOffset + Math.toDegrees(angleDelta);
    refreshArcObjectPreview(textInfo);
  }

  /**
   * The station range is the flat x extent shifted by station. The angle range follows the mapping
   * angle, surfaceOffset minus y over radius in degrees, so the top of the text gives the smaller
   * angle. The swap keeps min no greater than max for any sign of the inputs.
   */
  private static PlacementRect createPlacementRect(double station, double surfaceOffset,
                                                   double flatBounds[], double stationPadding,
                                                   double anglePadding, double radius) {
    double minStation = station + flatBounds[0] - stationPadding;
    double maxStation = station + flatBounds[1] + stationPadding;
    double minAngle = surfaceOffset - Math.toDegrees(flatBounds[3] / radius) - anglePadding;
    double maxAngle = surfaceOffset - Math.toDegrees(flatBounds[2] / radius) + anglePadding;
    if (minAngle > maxAngle) {
      double tmp = minAngle;
      minAngle = maxAngle;
      maxAngle = tmp;
    }
    return new PlacementRect(minStation, maxStation, minAngle, maxAngle);
  }

  /**
   * Angle in degrees covered by the text height when wrapped on the given radius. Example: height
   * 0.5 on radius 1 covers about 28.65 degrees.
   */
  private static double getAngleSpan(double flatBounds[], double radius) {
    return Math.abs(Math.toDegrees((flatBounds[3] - flatBounds[2]) / radius));
  }

  /**
   * Spreads out from zero on alternating sides. Indexes 0, 1, 2, 3, 4 give 0, +step, -step, +2
   * step and -2 step, and index 11 gives +6 step.
   */
  private static double angleCandidate(int index, double step) {
    if (index == 0) return 0.0;
    int ring = (index + 1) / 2;
    double value = ring * step;
    return (index % 2 == 1) ? value : -value;
  }

  /**
   * Box aligned to the axes in station and degree space, used only for the overlap tests in
   * auto-placement.
   */
  private static class PlacementRect {
    double minStation;
    double maxStation;
    double minAngle;
    double maxAngle;

    PlacementRect(double minStation, double maxStation, double minAngle, double maxAngle) {
      this.minStation = minStation;
      this.maxStation = maxStation;
      this.minAngle = minAngle;
      this.maxAngle = maxAngle;
    }

    /**
     * Strict comparisons, so rectangles that only share an edge do not count as overlapping.
     */
    boolean overlaps(PlacementRect other) {
      return minStation < other.maxStation && maxStation > other.minStation
        && minAngle < other.maxAngle && maxAngle > other.minAngle;
    }
  }

  public double getAdvance() {
    return getAdvance(textHeight, tracking);
  }

  /**
   * Per-character pitch is 0.72 of the height plus tracking times the height. Example: height 0.5
   * and tracking 0.15 give 0.5 * 0.87 = 0.435.
   */
  public static double getAdvance(double height, double tracking) {
    return height * (0.72 + tracking);
  }

  public int getPlacementMode() {
    return placementMode;
  }

  /**
   * An explicit mode always wins. AUTO picks a mode from the parent type, and a parent Curve
   * counts as a plate only when it is closed and has a positive plate thickness. A missing info,
   * parent or parent object gives FLAT.
   */
  public int resolvePlacementMode(ObjectInfo info) {
    if (placementMode != PLACEMENT_AUTO) return placementMode;
    if (info == null || info.getParent() == null || info.getParent().getObject() == null)
      return PLACEMENT_FLAT;
    Object3D parent = info.getParent().getObject();
    if (parent instanceof ArcObject) return PLACEMENT_ROUND_TUBE;
    if (parent instanceof SquareTube) return PLACEMENT_SQUARE_TUBE;
    if (parent instanceof Curve) {
      Curve parentCurve = (Curve) parent;
      if (parentCurve.isClosed() && parentCurve.getPlateMaterialThickness() > 0.0)
        return PLACEMENT_PLATE;
    }
    return PLACEMENT_FLAT;
  }

  /** Returns copies of the flat strokes before any 3D placement is applied. */
  public Vector<Vec3[]> getFlatStrokes() {
    // Rebuilds when the cache is null. Each point is copied, so callers can change the result
    // without touching the cache.
    if (cachedFlatStrokes == null) regenerateFlatPreview();
    Vector<Vec3[]> copy = new Vector<Vec3[]>();
    for (int i = 0; i < cachedFlatStrokes.size(); i++) {
      Vec3 stroke[] = cachedFlatStrokes.elementAt(i);
      Vec3 strokeCopy[] = new Vec3[stroke.length];
      for (int j = 0; j < stroke.length; j++) strokeCopy[j] = new Vec3(stroke[j]);
      copy.addElement(strokeCopy);
    }
    return copy;
  }

  /** Returns CAM strokes in their resolved placement mode. Round-tube placement bends them around an ArcObject. */
  public Vec3[][] getStrokeVertexPositions(ObjectInfo info) {
    // Round-tube mode falls back to flat strokes when the mapping returns null. Every other mode,
    // square tube and plate included, gets the flat strokes.
    int resolvedPlacement = resolvePlacementMode(info);
    if (resolvedPlacement == PLACEMENT_ROUND_TUBE) {
      Vec3 tubeStrokes[][] = getRoundTubeStrokeVertexPositions(info);
      if (tubeStrokes != null) return tubeStrokes;
    }
    Vector<Vec3[]> strokes = getFlatStrokes();
    Vec3 result[][] = new Vec3[strokes.size()][];
    for (int i = 0; i < strokes.size(); i++) result[i] = (Vec3[]) strokes.elementAt(i);
    return result;
  }

  /**
   * Each flat point x plus station is sampled on the centerline. The point then moves out from the
   * sample by radius plus z, along a direction whose angle is surfaceOffset (in radians) minus y
   * over radius. Example: radius 0.5, offset 0 and y = 0.25 give -0.5 rad, about -28.6 degrees.
   * The result is taken to world coordinates and then brought into the text's local frame.
   */
  private Vec3[][] getRoundTubeStrokeVertexPositions(ObjectInfo info) {
    if (info == null || info.getParent() == null || !(info.getParent().getObject() instanceof ArcObject))
      return null;
    ArcObject arc = (ArcObject) info.getParent().getObject();
    double radius = arc.getTubeDiameter() * 0.5;
    if (radius <= 0.0) return null;
    Vector<Vec3> centerline = arc.getCenterlinePoints(info.getParent());
    if (centerline == null || centerline.size() < 2) return null;
    Mat4 worldToText = info.getCoords().duplicate().toLocal();
    Vector<Vec3[]> flatStrokes = getFlatStrokes();
    Vec3 result[][] = new Vec3[flatStrokes.size()][];
    double angleOffset = Math.toRadians(surfaceOffset);
    for (int i = 0; i < flatStrokes.size(); i++) {
      Vec3 flatStroke[] = (Vec3[]) flatStrokes.elementAt(i);
      result[i] = new Vec3[flatStroke.length];
      for (int j = 0; j < flatStroke.length; j++) {
        Vec3 flat = flatStroke[j];
        CenterlineSample sample = sampleCenterline(centerline, station + flat.x);
        Vec3 radial = radialDirection(sample.tangent, angleOffset - flat.y / radius);
        Vec3 mapped = sample.point.plus(radial.times(radius + flat.z));
        // Map the point into the text object's local frame.
        worldToText.transform(mapped);
        result[i][j] = mapped;
      }
    }
    return result;
  }

  /**
   * Walks the polyline adding up segment lengths and interpolates linearly inside the segment that
   * reaches the distance. Example: points (0,0,0), (2,0,0), (2,2,0) and distance 3 give t = 0.5 on
   * the second segment, so the point is (2,1,0) with tangent (0,1,0). Negative distances clamp to
   * the start, and segments of 1e-9 length or less are skipped.
   */
  private static CenterlineSample sampleCenterline(Vector<Vec3> centerline, double distance) {
    if (centerline == null || centerline.size() == 0) {
      return new CenterlineSample(new Vec3(), new Vec3(1.0, 0.0, 0.0));
    }
    if (centerline.size() == 1) {
      return new CenterlineSample(new Vec3((Vec3) centerline.elementAt(0)), new Vec3(1.0, 0.0, 0.0));
    }
    double clamped = Math.max(0.0, distance);
    double travelled = 0.0;
    for (int i = 1; i < centerline.size(); i++) {
      Vec3 a = (Vec3) centerline.elementAt(i - 1);
      Vec3 b = (Vec3) centerline.elementAt(i);
      double length = a.distance(b);
      if (length <= 1.0e-9) continue;
      if (travelled + length >= clamped) {
        double t = (clamped - travelled) / length;
        Vec3 tangent = b.minus(a);
        tangent.normalize();
        return new CenterlineSample(a.plus(b.minus(a).times(t)), tangent);
      }
      travelled += length;
    }
    // The distance runs past the end, so the sample stays at the last point with the direction of
    // the last segment, or +X if that segment has zero length.
    Vec3 last = (Vec3) centerline.elementAt(centerline.size() - 1);
    Vec3 previous = (Vec3) centerline.elementAt(centerline.size() - 2);
    Vec3 tangent = last.minus(previous);
    if (tangent.length() <= 1.0e-9) tangent = new Vec3(1.0, 0.0, 0.0);
    else tangent.normalize();
    return new CenterlineSample(new Vec3(last), tangent);
  }

  /**
   * Builds two unit normals at right angles to the tangent by removing the tangent part of a
   * reference axis, then crossing. The result is cos(angle) times the first normal plus sin(angle)
   * times the second. Angle zero follows world Y projected off the tangent, or world Z once the
   * tangent's dot with Y goes above 0.95.
   */
  private static Vec3 radialDirection(Vec3 tangent, double angle) {
    Vec3 t = new Vec3(tangent);
    if (t.length() <= 1.0e-9) t = new Vec3(1.0, 0.0, 0.0);
    else t.normalize();
    Vec3 reference = new Vec3(0.0, 1.0, 0.0);
    if (Math.abs(t.dot(reference)) > 0.95) reference = new Vec3(0.0, 0.0, 1.0);
    Vec3 normalA = reference.minus(t.times(reference.dot(t)));
    if (normalA.length() <= 1.0e-9) normalA = new Vec3(1.0, 0.0, 0.0);
    else normalA.normalize();
    Vec3 normalB = t.cross(normalA);
    if (normalB.length() <= 1.0e-9) normalB = new Vec3(0.0, 0.0, 1.0);
    else normalB.normalize();
    return normalA.times(Math.cos(angle)).plus(normalB.times(Math.sin(angle)));
  }

  /**
   * Centerline position at a given distance together with the unit direction of the segment it
   * lies on.
   */
  private static class CenterlineSample {
    Vec3 point;
    Vec3 tangent;

    CenterlineSample(Vec3 point, Vec3 tangent) {
      this.point = point;
      this.tangent = tangent;
    }
  }

  /** Creates one ToolPath per stroke, carrying over this path's machine settings. */
  public Vector<ToolPath> createExportStrokeToolPaths(ObjectInfo info) {
    // Strokes with fewer than two points are skipped, because copyStroke would otherwise pad them
    // with the default points. Each stroke becomes an open ToolPath with smoothness 1 at every
    // vertex and smoothing method 0. Machine settings are copied across, except the tool
    // selection, which is set to 1. Coordinates are those of getStrokeVertexPositions, so tube
    // strokes are in the text's local frame.
    Vector<ToolPath> result = new Vector<ToolPath>();
    Vec3 strokes[][] = getStrokeVertexPositions(info);
    for (int i = 0; i < strokes.length; i++) {
      Vec3 stroke[] = strokes[i];
      if (stroke == null || stroke.length < 2) continue;
      float smoothness[] = smoothnessFor(stroke);
      ToolPath strokePath = new ToolPath(copyStroke(stroke), smoothness, 0, false);
      strokePath.copyTextureAndMaterial(this);
      strokePath.setMachineType(getMachineType());
      strokePath.setMachineToolSelection(1);
      strokePath.setMachineB(getMachineB());
      strokePath.setMachineC(getMachineC());
      strokePath.setBcLength(getBcLength());
      strokePath.setCutterLength(getCutterLength());
      strokePath.setMachineSpeed(getMachineSpeed());
      strokePath.setTCP(getTCP());
      strokePath.setWorkCoordinate(getWorkCoordinate());
      result.addElement(strokePath);
    }
    return result;
  }

  /**
   * The flat preview is rebuilt and the override cleared on every draw, so station or offset
   * changes made without a refresh show up here. In tube mode the mapped strokes are drawn as
   * separate lines. If nothing gets drawn, the inherited path is drawn instead.
   */
  public void renderObject(ObjectInfo obj, ViewerCanvas canvas, Vec3 viewDir) {
    regenerateFlatPreview();
    previewStrokeOverride = null;
    if (resolvePlacementMode(obj) == PLACEMENT_ROUND_TUBE) {
      Vec3 mappedStrokes[][] = getRoundTubeStrokeVertexPositions(obj);
      if (mappedStrokes != null) {
        setGeneratedPreviewGeometry(obj, mappedStrokes);
        if (renderMappedStrokes(obj, canvas, mappedStrokes)) return;
      }
    }
    super.renderObject(obj, canvas, viewDir);
    // The label is drawn only for objects at the top level of the scene, centred on the path
    // bounds.
    if (obj != null && obj.getParent() == null) {
      Camera theCamera = canvas.getCamera();
      Vec3 labelLocation = getBounds().getCenter();
      canvas.renderString(text, labelLocation, textHeight, textHeight * 18.0, theCamera);
    }
  }

  /**
   * Keeps a per-stroke copy for getWireframeMesh and also flattens all points into the inherited
   * vertex list, padded to two points when too few exist. Clearing the cached meshes makes the
   * viewer rebuild from the new data.
   */
  private void setGeneratedPreviewGeometry(ObjectInfo obj, Vec3 strokes[][]) {
    previewStrokeOverride = copyStrokes(strokes);
    Vector<Vec3> preview = new Vector<Vec3>();
    for (int i = 0; i < strokes.length; i++) {
      Vec3 stroke[] = strokes[i];
      if (stroke == null) continue;
      for (int j = 0; j < stroke.length; j++) preview.addElement(new Vec3(stroke[j]));
    }
    if (preview.size() < 2) {
      preview.addElement(new Vec3(0.0, 0.0, 0.0));
      preview.addElement(new Vec3(textHeight, 0.0, 0.0));
    }
    setVertexPositions(preview);
    if (obj != null) obj.clearCachedMeshes();
  }

  /**
   * Returns false when the object is hidden or no segment was drawn, so renderObject falls back to
   * the inherited drawing. Each pair of neighbouring points becomes one line, and every stroke
   * starts fresh so no line joins two letters.
   */
  private boolean renderMappedStrokes(ObjectInfo obj, ViewerCanvas canvas, Vec3 strokes[][]) {
    if (obj == null || !obj.isVisible()) return false;
    if (strokes == null || strokes.length == 0) return false;
    Camera theCamera = canvas.getCamera();
    Color lineColor = new Color(244, 86, 25);
    boolean rendered = false;
    for (int i = 0; i < strokes.length; i++) {
      Vec3 stroke[] = strokes[i];
      if (stroke == null || stroke.length < 2) continue;
      for (int j = 1; j < stroke.length; j++) {
        Vec3 a = new Vec3(stroke[j - 1]);
        Vec3 b = new Vec3(stroke[j]);
        canvas.renderLine(a, b, theCamera, lineColor);
        rendered = true;
      }
    }
    return rendered;
  }

  /**
   * Reuses the inherited cachedWire when present. Edges link only points within one stroke, unlike
   * the flat vertex list, which chains every stroke. Example: strokes of 3 and 2 points give 5
   * vertices and the edges 0-1, 1-2 and 3-4. With no vertices at all the inherited mesh is used.
   */
  public WireframeMesh getWireframeMesh() {
    if (cachedWire != null) return cachedWire;
    Vector<Vec3[]> strokes = previewStrokeOverride == null ? getFlatStrokes()
      : vectorFromStrokes(previewStrokeOverride);
    int vertexCount = 0;
    int edgeCount = 0;
    for (int i = 0; i < strokes.size(); i++) {
      Vec3 stroke[] = strokes.elementAt(i);
      if (stroke == null) continue;
      vertexCount += stroke.length;
      if (stroke.length > 1) edgeCount += stroke.length - 1;
    }
    if (vertexCount == 0) return super.getWireframeMesh();
    Vec3 vertices[] = new Vec3[vertexCount];
    int[] from = new int[edgeCount];
    int[] to = new int[edgeCount];
    int vertexIndex = 0;
    int edgeIndex = 0;
    for (int i = 0; i < strokes.size(); i++) {
      Vec3 stroke[] = strokes.elementAt(i);
      if (stroke == null || stroke.length == 0) continue;
      int strokeStart = vertexIndex;
      for (int j = 0; j < stroke.length; j++) vertices[vertexIndex++] = new Vec3(stroke[j]);
      for (int j = 1; j < stroke.length; j++) {
        from[edgeIndex] = strokeStart + j - 1;
        to[edgeIndex] = strokeStart + j;
        edgeIndex++;
      }
    }
    cachedSubdividedVertices = vertices;
    cachedWire = new WireframeMesh(vertices, from, to);
    return cachedWire;
  }

  /**
   * A null entry comes back as the two default points, because copyStroke handles it that way.
   */
  private static Vec3[][] copyStrokes(Vec3 strokes[][]) {
    if (strokes == null) return null;
    Vec3 copy[][] = new Vec3[strokes.length][];
    for (int i = 0; i < strokes.length; i++) copy[i] = copyStroke(strokes[i]);
    return copy;
  }

  private static Vector<Vec3[]> vectorFromStrokes(Vec3 strokes[][]) {
    Vector<Vec3[]> result = new Vector<Vec3[]>();
    if (strokes == null) return result;
    for (int i = 0; i < strokes.length; i++) result.addElement(copyStroke(strokes[i]));
    return result;
  }

  /**
   * Returns a clone of the shared array so callers cannot reorder it. The Property objects inside
   * are shared, since array clone copies only one level.
   */
  public Property[] getProperties() {
    return (Property[]) PROPERTIES.clone();
  }

  /**
   * Indexes follow the order of PROPERTIES. Enumerated fields come back as display names, not as
   * codes.
   */
  public Object getPropertyValue(int index) {
    switch (index) {
      case 0: return text;
      case 1: return textHeight;
      case 2: return tracking;
      case 3: return station;
      case 4: return surfaceOffset;
      case 5: return rotation;
      case 6: return ALIGN_NAMES[alignment];
      case 7: return PLACEMENT_NAMES[placementMode];
      case 8: return CUT_STYLE_NAMES[cutStyle];
      case 9: return targetSurface;
      default: return null;
    }
  }

  /**
   * Numbers and names that can't be parsed keep the current value. A value that is not a String
   * for index 0 makes the cast throw ClassCastException, and null becomes "TEXT". The preview is
   * rebuilt for every index, even ones flat layout does not read.
   */
  public void setPropertyValue(int index, Object value) {
    switch (index) {
      case 0: text = normalizeText((String) value); break;
      case 1: textHeight = positiveDouble(value, textHeight); break;
      case 2: tracking = doubleValue(value, tracking); break;
      case 3: station = doubleValue(value, station); break;
      case 4: surfaceOffset = doubleValue(value, surfaceOffset); break;
      case 5: rotation = doubleValue(value, rotation); break;
      case 6: alignment = indexOf(ALIGN_NAMES, value, alignment); break;
      case 7: placementMode = indexOf(PLACEMENT_NAMES, value, placementMode); break;
      case 8: cutStyle = indexOf(CUT_STYLE_NAMES, value, cutStyle); break;
      case 9: targetSurface = intValue(value, targetSurface); break;
    }
    regenerateFlatPreview();
  }

  private static String normalizeText(String value) {
    return value == null || value.length() == 0 ? "TEXT" : value;
  }

  /**
   * Numbers are taken directly. Anything else goes through its string form, so null turns into
   * "null", fails to parse and returns the fallback.
   */
  private static double doubleValue(Object value, double fallback) {
    if (value instanceof Number) return ((Number) value).doubleValue();
    try {
      return Double.parseDouble(String.valueOf(value));
    }
    catch (Exception ex) {
      return fallback;
    }
  }

  /**
   * Zero and negative values are rejected. Example: "-2" keeps the current height.
   */
  private static double positiveDouble(Object value, double fallback) {
    double d = doubleValue(value, fallback);
    return d > 0.0 ? d : fallback;
  }

  /**
   * Numbers are cut down by intValue, so 3.9 gives 3. Strings with a decimal part fail to parse
   * and return the fallback.
   */
  private static int intValue(Object value, int fallback) {
    if (value instanceof Number) return ((Number) value).intValue();
    try {
      return Integer.parseInt(String.valueOf(value));
    }
    catch (Exception ex) {
      return fallback;
    }
  }

  /**
   * Exact, case-sensitive match against the display names. Anything else keeps the fallback.
   */
  private static int indexOf(String values[], Object value, int fallback) {
    String text = String.valueOf(value);
    for (int i = 0; i < values.length; i++) if (values[i].equals(text)) return i;
    return fallback;
  }

  /**
   * An explicit stroke becomes the single cached stroke and the vertex list. Otherwise the glyph
   * strokes are chained end to start into one open vertex list, with two points along x added when
   * the text has no glyph strokes, such as only spaces.
   */
  private void regenerateFlatPreview() {
    if (explicitStroke && explicitStrokePoints != null && explicitStrokePoints.length > 0) {
      cachedFlatStrokes = new Vector<Vec3[]>();
      cachedFlatStrokes.addElement(copyStroke(explicitStrokePoints));
      setVertexPositions(copyStroke(explicitStrokePoints));
      setClosed(false);
      return;
    }
    cachedFlatStrokes = buildFlatStrokes();
    Vector<Vec3> preview = new Vector<Vec3>();
    for (int i = 0; i < cachedFlatStrokes.size(); i++) {
      Vec3 stroke[] = (Vec3[]) cachedFlatStrokes.elementAt(i);
      for (int j = 0; j < stroke.length; j++) preview.addElement(new Vec3(stroke[j]));
    }
    if (preview.size() < 2) {
      preview.addElement(new Vec3(0.0, 0.0, 0.0));
      preview.addElement(new Vec3(textHeight, 0.0, 0.0));
    }
    setVertexPositions(preview);
    setClosed(false);
  }

  /**
   * The total width counts every advance but drops the trailing tracking. Example: "TEXT" at
   * height 0.5 and tracking 0.15 gives 4 * 0.435 - 0.075 = 1.665, so centre alignment shifts by
   * -0.8325. Spaces advance without adding strokes.
   */
  private Vector<Vec3[]> buildFlatStrokes() {
    Vector<Vec3[]> strokes = new Vector<Vec3[]>();
    double x = 0.0;
    double advance = getAdvance(textHeight, tracking);
    double totalWidth = Math.max(0.0, text.length() * advance - tracking * textHeight);
    double alignOffset = 0.0;
    if (alignment == ALIGN_CENTER) alignOffset = -totalWidth * 0.5;
    else if (alignment == ALIGN_RIGHT) alignOffset = -totalWidth;
    double angle = Math.toRadians(rotation);
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      double glyph[][] = glyphPolylines(c);
      for (int s = 0; s < glyph.length; s++) {
        strokes.addElement(makePolyline(glyph[s], x + alignOffset, cos, sin));
      }
      x += advance;
    }
    return strokes;
  }

  /**
   * Never returns an empty array, because null or empty input becomes the two default points.
   */
  private static Vec3[] copyStroke(Vec3 stroke[]) {
    if (stroke == null || stroke.length == 0) return defaultPoints();
    Vec3 copy[] = new Vec3[stroke.length];
    for (int i = 0; i < stroke.length; i++) copy[i] = new Vec3(stroke[i]);
    return copy;
  }

  /**
   * Length matches what copyStroke would return, 2 for null or empty input, with every entry set
   * to 1.
   */
  private static float[] smoothnessFor(Vec3 stroke[]) {
    int length = stroke == null || stroke.length == 0 ? 2 : stroke.length;
    float smoothness[] = new float[length];
    for (int i = 0; i < smoothness.length; i++) smoothness[i] = 1.0f;
    return smoothness;
  }

  /**
   * Glyph x is scaled by 0.62 times the height and y by the height, then rotated about the flat
   * origin. Example: the first stroke of 'T' at height 0.5 runs from (xOffset + 0.0155, 0.5) to
   * (xOffset + 0.2945, 0.5) before rotation. An odd trailing number is ignored, and a single pair
   * is repeated so the stroke still has two points.
   */
  private Vec3[] makePolyline(double points[], double xOffset, double cos, double sin) {
    double w = textHeight * 0.62;
    double h = textHeight;
    int count = Math.max(2, points.length / 2);
    Vec3 stroke[] = new Vec3[count];
    for (int i = 0; i < count; i++) {
      int index = Math.min(i * 2, points.length - 2);
      Vec3 point = new Vec3(xOffset + points[index] * w, points[index + 1] * h, 0.0);
      stroke[i] = rotate(point, cos, sin);
    }
    return stroke;
  }

  /**
   * Standard rotation about the Z axis. z passes through unchanged.
   */
  private Vec3 rotate(Vec3 p, double cos, double sin) {
    return new Vec3(p.x * cos - p.y * sin, p.x * sin + p.y * cos, p.z);
  }

  /**
   * Short helper so the glyph table can list coordinate pairs inline.
   */
  private static double[] p(double... coords) {
    return coords;
  }

  /**
   * Each glyph is a list of strokes, and each stroke is a flat list of x, y pairs in units of
   * glyph width and height. Values below 0 or above 1 let parts reach beyond the baseline or the
   * cap line. Characters not in the table get the same closed ring as 'O'.
   */
  private double[][] glyphPolylines(char c) {
    switch (c) {
      case ' ': return new double[0][];
      case '!': return new double[][]{p(.5,1,.5,.22),p(.45,0,.55,0)};
      case '"': return new double[][]{p(.34,1,.28,.72),p(.68,1,.62,.72)};
      case '#': return new double[][]{p(.32,0,.42,1),p(.68,0,.78,1),p(.12,.64,.90,.64),p(.08,.34,.86,.34)};
      case '$': return new double[][]{p(.86,.82,.66,1,.26,.94,.12,.7,.32,.54,.74,.44,.90,.2,.66,0,.26,.08,.10,.26),p(.5,1.08,.5,-.10)};
      case '%': return new double[][]{p(.10,0,.90,1),p(.25,.96,.42,.86,.34,.68,.16,.74,.25,.96),p(.75,.32,.92,.22,.84,.04,.66,.10,.75,.32)};
      case '&': return new double[][]{p(.84,0,.24,.66,.32,.94,.62,.98,.78,.76,.58,.48,.14,.22,.30,0,.62,.08,.94,.34),p(.58,.48,.96,0)};
      case '\'': return new double[][]{p(.50,1,.42,.72)};
      case '(': return new double[][]{p(.70,1.04,.42,.78,.30,.50,.42,.22,.70,-.04)};
      case ')': return new double[][]{p(.30,1.04,.58,.78,.70,.50,.58,.22,.30,-.04)};
      case '*': return new double[][]{p(.5,.20,.5,.86),p(.22,.70,.78,.36),p(.22,.36,.78,.70)};
      case '+': return new double[][]{p(.5,.18,.5,.82),p(.18,.5,.82,.5)};
      case ',': return new double[][]{p(.55,.04,.42,-.20)};
      case '-': return new double[][]{p(.18,.5,.82,.5)};
      case '.': return new double[][]{p(.45,0,.55,0)};
      case '/': return new double[][]{p(.08,0,.92,1)};
      case '0': return new double[][]{p(.5,1,.85,.88,1,.5,.85,.12,.5,0,.15,.12,0,.5,.15,.88,.5,1),p(.28,.25,.72,.75)};
      case '1': return new double[][]{p(.32,.78,.55,1,.55,0),p(.34,0,.78,0)};
      case '2': return new double[][]{p(.12,.78,.32,1,.78,1,.98,.78,.08,0,1.0,0)};
      case '3': return new double[][]{p(.08,1,.92,1,.56,.54,.92,0,.08,0),p(.38,.54,.72,.54)};
      case '4': return new double[][]{p(.82,0,.82,1),p(.12,1,.12,.48,1,.48)};
      case '5': return new double[][]{p(.95,1,.15,1,.08,.55,.72,.55,.95,.35,.82,.10,.50,0,.12,.12)};
      case '6': return new double[][]{p(.88,.88,.55,1,.18,.72,.08,.28,.28,.04,.72,.04,.95,.28,.76,.52,.12,.52)};
      case '7': return new double[][]{p(.08,1,.98,1,.36,0)};
      case '8': return new double[][]{p(.50,1,.86,.84,.70,.56,.50,.50,.30,.56,.14,.84,.50,1),p(.50,.50,.88,.32,.76,.08,.50,0,.24,.08,.12,.32,.50,.50)};
      case '9': return new double[][]{p(.88,.48,.24,.48,.05,.72,.28,.96,.72,.96,.95,.72,.82,.18,.52,0,.16,.12)};
      case ':': return new double[][]{p(.45,.68,.55,.68),p(.45,.20,.55,.20)};
      case ';': return new double[][]{p(.45,.68,.55,.68),p(.55,.04,.42,-.20)};
      case '=': return new double[][]{p(.18,.62,.82,.62),p(.18,.34,.82,.34)};
      case '?': return new double[][]{p(.16,.78,.34,1,.70,.96,.88,.74,.76,.52,.52,.40,.52,.24),p(.47,0,.57,0)};
      case '@': return new double[][]{p(.82,.16,.58,.02,.20,.12,.06,.42,.18,.78,.50,.96,.84,.78,.94,.44,.82,.24,.58,.22,.44,.38,.50,.58,.76,.58,.76,.26)};
      case 'A': return new double[][]{p(.05,0,.5,1,.95,0),p(.25,.44,.75,.44)};
      case 'B': return new double[][]{p(.08,0,.08,1,.66,1,.92,.78,.72,.55,.08,.55),p(.08,.55,.76,.55,.98,.28,.72,0,.08,0)};
      case 'C': return new double[][]{p(.95,.82,.72,1,.22,1,.05,.72,.05,.28,.22,0,.72,0,.95,.18)};
      case 'D': return new double[][]{p(.08,0,.08,1,.62,1,.95,.72,.95,.28,.62,0,.08,0)};
      case 'E': return new double[][]{p(.92,1,.08,1,.08,0,.92,0),p(.08,.52,.72,.52)};
      case 'F': return new double[][]{p(.08,0,.08,1,.92,1),p(.08,.52,.72,.52)};
      case 'G': return new double[][]{p(.95,.82,.72,1,.22,1,.05,.72,.05,.28,.22,0,.75,0,.95,.22,.95,.45,.58,.45)};
      case 'H': return new double[][]{p(.08,0,.08,1),p(.92,0,.92,1),p(.08,.5,.92,.5)};
      case 'I': return new double[][]{p(.2,1,.8,1),p(.5,1,.5,0),p(.2,0,.8,0)};
      case 'J': return new double[][]{p(.18,.20,.34,0,.68,0,.84,.22,.84,1),p(.45,1,1.0,1)};
      case 'K': return new double[][]{p(.08,0,.08,1),p(.92,1,.08,.48,.92,0)};
      case 'L': return new double[][]{p(.08,1,.08,0,.92,0)};
      case 'M': return new double[][]{p(.06,0,.06,1,.50,.42,.94,1,.94,0)};
      case 'N': return new double[][]{p(.08,0,.08,1,.92,0,.92,1)};
      case 'O': return new double[][]{p(.5,1,.85,.88,1,.5,.85,.12,.5,0,.15,.12,0,.5,.15,.88,.5,1)};
      case 'P': return new double[][]{p(.08,0,.08,1,.70,1,.95,.76,.72,.52,.08,.52)};
      case 'Q': return new double[][]{p(.5,1,.85,.88,1,.5,.85,.12,.5,0,.15,.12,0,.5,.15,.88,.5,1),p(.60,.24,.98,0)};
      case 'R': return new double[][]{p(.08,0,.08,1,.70,1,.95,.76,.72,.52,.08,.52),p(.46,.52,.95,0)};
      case 'S': return new double[][]{p(.92,.86,.72,1,.22,1,.06,.74,.22,.54,.76,.46,.94,.22,.72,0,.20,0,.04,.14)};
      case 'T': return new double[][]{p(.05,1,.95,1),p(.5,1,.5,0)};
      case 'U': return new double[][]{p(.08,1,.08,.22,.28,0,.72,0,.92,.22,.92,1)};
      case 'V': return new double[][]{p(.05,1,.5,0,.95,1)};
      case 'W': return new double[][]{p(.04,1,.22,0,.50,.55,.78,0,.96,1)};
      case 'X': return new double[][]{p(.08,1,.92,0),p(.92,1,.08,0)};
      case 'Y': return new double[][]{p(.06,1,.50,.52,.94,1),p(.50,.52,.50,0)};
      case 'Z': return new double[][]{p(.08,1,.92,1,.08,0,.92,0)};
      case '[': return new double[][]{p(.72,1,.34,1,.34,0,.72,0)};
      case '\\': return new double[][]{p(.08,1,.92,0)};
      case ']': return new double[][]{p(.28,1,.66,1,.66,0,.28,0)};
      case '_': return new double[][]{p(.08,0,.92,0)};
      case 'a': return new double[][]{p(.82,0,.82,.64,.54,.78,.22,.70,.08,.42,.22,.14,.55,.08,.82,.26),p(.82,.42,.28,.42)};
      case 'b': return new double[][]{p(.10,1,.10,0),p(.10,.58,.38,.76,.78,.66,.92,.36,.76,.08,.36,0,.10,.18)};
      case 'c': return new double[][]{p(.88,.58,.66,.76,.28,.70,.08,.42,.18,.16,.52,.06,.86,.22)};
      case 'd': return new double[][]{p(.90,1,.90,0),p(.90,.58,.62,.76,.22,.66,.08,.36,.24,.08,.62,0,.90,.18)};
      case 'e': return new double[][]{p(.12,.38,.90,.38,.76,.66,.44,.76,.16,.58,.10,.30,.30,.08,.66,.08,.90,.24)};
      case 'f': return new double[][]{p(.76,1,.52,1,.38,.82,.38,0),p(.18,.62,.72,.62)};
      case 'g': return new double[][]{p(.88,.70,.88,-.18,.62,-.34,.22,-.26),p(.88,.56,.58,.74,.22,.64,.08,.34,.24,.06,.62,.02,.88,.22)};
      case 'h': return new double[][]{p(.10,1,.10,0),p(.10,.52,.40,.74,.78,.66,.90,.38,.90,0)};
      case 'i': return new double[][]{p(.48,.70,.48,0),p(.44,.96,.56,.96)};
      case 'j': return new double[][]{p(.62,.70,.62,-.16,.44,-.32,.18,-.26),p(.58,.96,.70,.96)};
      case 'k': return new double[][]{p(.10,1,.10,0),p(.84,.72,.10,.34,.86,0)};
      case 'l': return new double[][]{p(.44,1,.44,.14,.58,0)};
      case 'm': return new double[][]{p(.08,0,.08,.70,.32,.52,.50,.70,.68,.52,.92,.70,.92,0)};
      case 'n': return new double[][]{p(.10,0,.10,.70,.40,.72,.78,.62,.90,.36,.90,0)};
      case 'o': return new double[][]{p(.50,.76,.82,.64,.94,.38,.82,.12,.50,0,.18,.12,.06,.38,.18,.64,.50,.76)};
      case 'p': return new double[][]{p(.10,-.30,.10,.70),p(.10,.56,.38,.76,.78,.66,.92,.36,.76,.08,.36,0,.10,.18)};
      case 'q': return new double[][]{p(.90,-.30,.90,.70),p(.90,.56,.62,.76,.22,.66,.08,.36,.24,.08,.62,0,.90,.18)};
      case 'r': return new double[][]{p(.12,0,.12,.70,.42,.72,.78,.58)};
      case 's': return new double[][]{p(.86,.62,.58,.76,.22,.68,.12,.50,.32,.38,.72,.32,.88,.16,.62,0,.22,.08,.08,.22)};
      case 't': return new double[][]{p(.46,1,.46,.18,.62,0,.82,.08),p(.18,.64,.78,.64)};
      case 'u': return new double[][]{p(.10,.70,.10,.22,.28,.02,.62,0,.90,.22,.90,.70),p(.90,.70,.90,0)};
      case 'v': return new double[][]{p(.08,.70,.50,0,.92,.70)};
      case 'w': return new double[][]{p(.04,.70,.24,0,.50,.40,.76,0,.96,.70)};
      case 'x': return new double[][]{p(.12,.70,.88,0),p(.88,.70,.12,0)};
      case 'y': return new double[][]{p(.08,.70,.48,0),p(.92,.70,.48,0,.28,-.30)};
      case 'z': return new double[][]{p(.12,.70,.88,.70,.12,0,.88,0)};
      default: return new double[][]{p(.50,1,.85,.88,1,.50,.85,.12,.50,0,.15,.12,0,.50,.15,.88,.50,1)};
    }
  }

  /**
   * Reads fields in exactly the order writeToFile writes them after the superclass data. Versions
   * below 1 are rejected. Version 1 data has no explicit stroke section, so explicitStroke stays
   * false and the glyph strokes are rebuilt.
   */
  public TextToolPath(DataInputStream in, Scene theScene) throws IOException, InvalidObjectException {
    super(in, theScene);
    short version = in.readShort();
    if (version < 1) throw new InvalidObjectException("");
    text = in.readUTF();
    textHeight = in.readDouble();
    tracking = in.readDouble();
    station = in.readDouble();
    surfaceOffset = in.readDouble();
    rotation = in.readDouble();
    alignment = in.readInt();
    placementMode = in.readInt();
    cutStyle = in.readInt();
    targetSurface = in.readInt();
    if (version >= 2) {
      explicitStroke = in.readBoolean();
      if (explicitStroke) {
        int count = in.readInt();
        explicitStrokePoints = new Vec3[count];
        for (int i = 0; i < count; i++) explicitStrokePoints[i] = new Vec3(in);
      }
    }
    regenerateFlatPreview();
  }

  /**
   * Always writes version 2. Because of copyStroke, a null explicitStrokePoints is written as the
   * two default points, so the count always matches the points that follow.
   */
  public void writeToFile(DataOutputStream out, Scene theScene) throws IOException {
    super.writeToFile(out, theScene);
    out.writeShort(2);
    out.writeUTF(text);
    out.writeDouble(textHeight);
    out.writeDouble(tracking);
    out.writeDouble(station);
    out.writeDouble(surfaceOffset);
    out.writeDouble(rotation);
    out.writeInt(alignment);
    out.writeInt(placementMode);
    out.writeInt(cutStyle);
    out.writeInt(targetSurface);
    out.writeBoolean(explicitStroke);
    if (explicitStroke) {
      Vec3 stroke[] = copyStroke(explicitStrokePoints);
      out.writeInt(stroke.length);
      for (int i = 0; i < stroke.length; i++) stroke[i].writeToFile(out);
    }
  }
}
