/*
 * Turns a projected mesh into short 2D shading strokes by tracing lines of constant facing value
 * across the screen. panelStrokes first rasterizes each visible, unclipped triangle into three
 * screen-sized buffers: coverage mask, facing scalar and depth. It also collects one scored seed
 * per triangle and keeps only the seeds whose screen centroid sits inside the covered region.
 * Seeds are then ordered round-robin over a 6 by 4 grid laid on the two longest axes of the
 * visible object-space bounding box. Each seed that still has free space around it gets up to
 * three nearby iso-lines, traced by marching squares, joined into chains, smoothed and filtered.
 * Surviving chains become depth-carrying Stroke segments, and the seed's surroundings are marked
 * occupied so that later seeds keep their distance.
 */
package brinetro.view;

import brinetro.Camera;
import brinetro.RenderingMesh;
import brinetro.RenderingTriangle;
import brinetro.ViewerCanvas;
import brinetro.math.Mat4;
import brinetro.math.Vec2;
import brinetro.math.Vec3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds no state: every method is static, and all working buffers are allocated afresh on each
 * panelStrokes call.
 */
public class PatentVectorLineShading {

  /**
   * One output segment in screen pixels, carrying at each end the depth interpolated from the
   * depth buffer at the marching-squares crossing.
   */
  public static final class Stroke {
    public Vec2 a;
    public Vec2 b;
    public double za;
    public double zb;
    Stroke(Vec2 a, Vec2 b, double za, double zb) { this.a = new Vec2(a); this.b = new Vec2(b); this.za = za; this.zb = zb; }
  }

  /**
   * A seed from one visible triangle: center is its screen centroid, length sets the search radius
   * and filter scales, scalar is the middle iso-level, objectCenter places it in the region grid,
   * and selected is a scratch flag used only inside orderByObjectRegion.
   */
  private static final class Candidate {
    Vec2 center;
    Vec2 dir;
    double score;
    double length;
    double scalar;
    Vec3 objectCenter;
    boolean selected;
  }

  /**
   * A polyline whose two lists are parallel: depths at index i belongs to points at index i, and
   * both append and smooth keep the counts equal.
   */
  private static final class Chain {
    ArrayList<Vec2> points = new ArrayList<Vec2>();
    ArrayList<Double> depths = new ArrayList<Double>();
  }

  /**
   * A two-point piece from one marching-squares cell; addHit also uses it to carry a single
   * crossing, with a equal to b and depthA equal to depthB.
   */
  private static final class Segment {
    Vec2 a;
    Vec2 b;
    double depthA;
    double depthB;
    Segment(Vec2 a, Vec2 b, double depthA, double depthB) { this.a = a; this.b = b; this.depthA = depthA; this.depthB = depthB; }
  }

  /**
   * pos and z are indexed by mesh vertex, faceVisible by triangle index; view supplies density and
   * filter strengths, defaulting to density 1 and filters 0 when it is null.
   */
  public static ArrayList<Stroke> panelStrokes(RenderingMesh mesh, Camera camera, Vec2[] pos, double[] z, double clip,
                                               boolean[] faceVisible, int width, int height, ViewerCanvas view) {
    ArrayList<Stroke> result = new ArrayList<Stroke>();
    // Missing inputs or a canvas of one pixel or less in either direction yield an empty list.
    if (mesh == null || camera == null || pos == null || z == null || faceVisible == null || width <= 1 || height <= 1)
      return result;

    RenderingTriangle[] triangle = mesh.triangle;
    Vec3[] normals = buildViewNormals(mesh, camera.getObjectToView());
    Vec3[] points = buildViewVertices(mesh, camera.getObjectToView());
    // All three buffers are row-major with index y*width+x; NaN in scalar and +infinity in
    // scalarDepth mark uncovered pixels, so the first triangle to cover a pixel always passes the
    // depth test.
    boolean[] objectMask = new boolean[width * height];
    double[] scalar = new double[width * height];
    double[] scalarDepth = new double[width * height];
    Arrays.fill(scalar, Double.NaN);
    Arrays.fill(scalarDepth, Double.POSITIVE_INFINITY);
    ArrayList<Candidate> candidates = new ArrayList<Candidate>();
    double projectedSpan = projectedVisibleSpan(pos, faceVisible, triangle);
    double[] objectBounds = visibleObjectBounds(mesh, faceVisible, triangle);
    // Larger projected objects demand a wider covered disc around each seed center before it is
    // kept.
    int centerRadius = centerInteriorRadius(projectedSpan);

    for (int i = 0; i < triangle.length; i++) {
      if (!faceVisible[i])
        continue;
      RenderingTriangle tri = triangle[i];
      // A single vertex in front of the clip depth drops the whole triangle; it is not clipped.
      if (z[tri.v1] < clip || z[tri.v2] < clip || z[tri.v3] < clip)
        continue;
      Vec2 a = pos[tri.v1];
      Vec2 b = pos[tri.v2];
      Vec2 c = pos[tri.v3];
      // area returns twice the signed area, so the absolute value times 0.5 is the area in square
      // pixels; slivers under 0.12 add neither coverage nor a seed.
      double area2d = Math.abs(area(a, b, c)) * 0.5;
      if (area2d < 0.12)
        continue;
      Vec3 na = mesh.norm[tri.n1];
      Vec3 nb = mesh.norm[tri.n2];
      Vec3 nc = mesh.norm[tri.n3];
      if (na == null || nb == null || nc == null)
        continue;
      // Facing values run from 0 when the surface is edge-on to 1 when it faces the view origin
      // head-on.
      double sa = facingValue(normals[tri.n1], points[tri.v1]);
      double sb = facingValue(normals[tri.n2], points[tri.v2]);
      double sc = facingValue(normals[tri.n3], points[tri.v3]);
      // The interior test runs after this loop, once every triangle has been rasterized into the mask.
      rasterScalarTriangle(a, b, c, z[tri.v1], z[tri.v2], z[tri.v3], sa, sb, sc, objectMask, scalar, scalarDepth, width, height);

      Vec2 center = a.plus(b).plus(c).times(1.0 / 3.0);

      boolean smooth = isSmoothTriangle(mesh, tri);
      // Curvature is one minus the smallest pairwise dot of the vertex normals; flat triangles get
      // a fixed small value so they can still be ranked.
      double curvature = smooth ? 1.0 - Math.min(na.dot(nb), Math.min(nb.dot(nc), nc.dot(na))) : 0.00035;
      double lightingBand = Math.max(sa, Math.max(sb, sc)) - Math.min(sa, Math.min(sb, sc));
      Vec3 objectCentroid = mesh.vert[tri.v1].plus(mesh.vert[tri.v2]).plus(mesh.vert[tri.v3]).times(1.0 / 3.0);
      // Smooth triangles try a direction from surface curvature first, and flat ones or failures
      // fall back to the shading gradient. A triangle with neither is dropped here, after its
      // coverage has already been rasterized.
      Vec2 dir = smooth ? surfaceDirection(mesh, tri, objectCentroid, camera) : null;
      if (dir == null)
        dir = shadeDirection(a, b, c, sa, sb, sc);
      if (dir == null)
        continue;
      double edgeLength = Math.max(a.distance(b), Math.max(b.distance(c), c.distance(a)));

      Candidate candidate = new Candidate();
      candidate.center = center;
      candidate.dir = dir;
      // Example: a longest screen edge of 10 px gives 45; 5 px gives 22.5, which is raised to 28;
      // 20 px gives 90, which is capped at 82.
      candidate.length = Math.max(28.0, Math.min(82.0, edgeLength * 4.5));
      candidate.scalar = (sa + sb + sc) / 3.0;
      candidate.objectCenter = objectCentroid;
      // Example: a smooth triangle with curvature 0.02 and lighting band 0.1 scores 0.02 * 1.8 *
      // 1.15 = 0.0414; a flat one with no band scores 0.00035 * 0.85 = 0.0002975.
      candidate.score = Math.max(0.001, curvature) * (1.0 + lightingBand * 8.0) * (smooth ? 1.15 : 0.85);
      candidates.add(candidate);
    }
    ArrayList<Candidate> interior = new ArrayList<Candidate>();
    for (Candidate candidate : candidates)
      if (interiorPoint(candidate.center, objectMask, width, height, centerRadius))
        interior.add(candidate);
    candidates = interior;
    // Highest score first; orderByObjectRegion keeps this order both within each grid cell and
    // among the leftover candidates.
    Collections.sort(candidates, new Comparator<Candidate>() {
      public int compare(Candidate a, Candidate b) { return Double.compare(b.score, a.score); }
    });

    double shadeLineDensity = view == null ? 1.0 : view.getPatentShadeLineDensity();
    // A NaN, zero or negative density falls back to 1, and the result is then clamped to [0.25,
    // 4].
    if (Double.isNaN(shadeLineDensity) || shadeLineDensity <= 0.0)
      shadeLineDensity = 1.0;
    shadeLineDensity = Math.max(0.25, Math.min(4.0, shadeLineDensity));
    // Example: density 1 gives 34 px, density 4 gives 17 and density 0.25 gives 68.
    int minimumSpacing = Math.max(14, (int) Math.round(34.0 / Math.sqrt(shadeLineDensity)));
    // Uses integer division by 18000: an 800x600 canvas gives 26, while 1920x1080 gives 115, which
    // is capped at 60.
    int targetContours = Math.max(10, Math.min(60, width * height / 18000));
    // Caps how many seeds may produce contours; at density 1 an 800x600 canvas allows 26.
    int maximumContours = Math.max(6, Math.min(120, (int) Math.round(targetContours * shadeLineDensity)));
    // Seeds taken per grid cell in each round-robin pass: density 1 gives 3, 0.25 gives 1, and 4
    // gives 12, capped at 8.
    int perRegionContours = Math.max(1, Math.min(8, (int) Math.ceil(3.0 * shadeLineDensity)));
    final int cellX = 6;
    final int cellY = 4;
    ArrayList<Candidate> ordered = orderByObjectRegion(candidates, objectBounds, cellX, cellY, perRegionContours);
    boolean[] occupied = new boolean[width * height];
    // Filter strengths are clamped to [0, 1]. At 0 the minimum length stays 8 px, edge clearance
    // and companion filtering are skipped, and the bend limits are at their loosest.
    double sizeFilter = unit(view == null ? 0.0 : view.getPatentShadeLineSizeFilter());
    double bendFilter = unit(view == null ? 0.0 : view.getPatentShadeLineBendFilter());
    double edgeFilter = unit(view == null ? 0.0 : view.getPatentShadeLineEdgeFilter());
    double companionFilter = unit(view == null ? 0.0 : view.getPatentShadeLineCompanionFilter());
    int contourCount = 0;
    for (int i = 0; i < ordered.size() && contourCount < maximumContours; i++) {
      Candidate candidate = ordered.get(i);
      // A seed whose spacing square touches an earlier accepted seed's square is skipped. A seed
      // that yields no contour leaves no mark and does not count toward maximumContours.
      if (!hasSpacing(candidate, occupied, width, height, minimumSpacing))
        continue;
      ArrayList<Chain> contours = contourGroup(candidate, objectMask, scalar, scalarDepth, width, height,
                                               sizeFilter, bendFilter, edgeFilter, companionFilter);
      if (contours.isEmpty())
        continue;
      for (Chain chain : contours)
        addChain(result, chain);
      markSpacing(candidate, occupied, width, height, minimumSpacing);
      contourCount++;
    }
    return result;
  }

  /**
   * Traces the seed's own iso-level plus levels 0.03 below and above it, keeping at most one chain
   * per level, so a group holds up to three lines. With companionFilter above 0.01, lines lacking
   * nearby parallel partners are then dropped.
   */
  private static ArrayList<Chain> contourGroup(Candidate candidate, boolean[] objectMask, double[] scalar, double[] scalarDepth,
                                              int width, int height, double sizeFilter, double bendFilter,
                                              double edgeFilter, double companionFilter) {
    ArrayList<Chain> chains = new ArrayList<Chain>();
    for (int i = -1; i <= 1; i++) {
      Chain contour = findContour(candidate, objectMask, scalar, scalarDepth, width, height,
                                  candidate.scalar + i * 0.03, sizeFilter, bendFilter, edgeFilter);
      if (contour != null)
        chains.add(contour);
    }
    return companionFilter > 0.01 ? filterCompanions(chains, candidate, companionFilter) : chains;
  }

  /**
   * Runs marching squares over a square window around the seed and returns the accepted chain with
   * the lowest score, or null.
   */
  private static Chain findContour(Candidate candidate, boolean[] objectMask, double[] scalar, double[] scalarDepth,
                                  int width, int height, double level, double sizeFilter, double bendFilter,
                                  double edgeFilter) {
    // Example: length 45 gives a radius of ceil(33.75) = 34; the 22 px floor widens the window for
    // short seeds.
    int radius = (int) Math.ceil(Math.max(22.0, candidate.length * 0.75));
    int minX = Math.max(0, (int) Math.floor(candidate.center.x - radius));
    // The upper bounds stop at width-2 and height-2 because each cell also reads the pixels to the
    // right of and below its corner.
    int maxX = Math.min(width - 2, (int) Math.ceil(candidate.center.x + radius));
    int minY = Math.max(0, (int) Math.floor(candidate.center.y - radius));
    int maxY = Math.min(height - 2, (int) Math.ceil(candidate.center.y + radius));
    ArrayList<Segment> segments = new ArrayList<Segment>();
    for (int y = minY; y <= maxY; y++) {
      int row = y * width;
      for (int x = minX; x <= maxX; x++) {
        int i00 = row + x;
        int i10 = i00 + 1;
        int i01 = i00 + width;
        int i11 = i01 + 1;
        // A cell is traced only when all four corners are covered, so contours end at silhouettes
        // and uncovered pixels.
        if (!objectMask[i00] || !objectMask[i10] || !objectMask[i01] || !objectMask[i11])
          continue;
        if (Double.isNaN(scalar[i00]) || Double.isNaN(scalar[i10]) || Double.isNaN(scalar[i01]) || Double.isNaN(scalar[i11]))
          continue;
        collectCellSegments(segments, x, y, level, scalar[i00], scalar[i10], scalar[i01], scalar[i11],
                           scalarDepth[i00], scalarDepth[i10], scalarDepth[i01], scalarDepth[i11]);
      }
    }
    if (segments.isEmpty())
      return null;
    // Segment ends within 4 px of each other are joined into one chain.
    ArrayList<Chain> chains = buildChains(segments, 4.0);
    Chain best = null;
    double bestScore = Double.POSITIVE_INFINITY;
    for (Chain chain : chains) {
      // Smoothing comes before the cleanup checks, so length, bend and clearance are measured on
      // the smoothed line.
      smooth(chain);
      if (!passesCleanup(chain, candidate, objectMask, width, height, sizeFilter, bendFilter, edgeFilter))
        continue;
      double distance = chainDistance(chain, candidate.center);
      // Example: with radius 34, some vertex of the chain must come within 23.8 px of the seed
      // center.
      if (distance > radius * 0.7)
        continue;
      // Lower is better, and length up to 60 px earns up to 4.8 px of credit. Example: a 60 px
      // chain 8 px away scores 3.2 and beats a 10 px chain 5 px away, which scores 4.2; on equal
      // scores the earlier chain stays.
      double score = distance - Math.min(60.0, length(chain)) * 0.08;
      if (score < bestScore) {
        bestScore = score;
        best = chain;
      }
    }
    return best;
  }

  /**
   * Scan-converts one screen triangle over its clamped bounding box, sampling at pixel centres
   * with barycentric weights. It writes coverage, the interpolated facing value and depth wherever
   * the interpolated z is not greater than the stored one.
   */
  private static void rasterScalarTriangle(Vec2 a, Vec2 b, Vec2 c,
                                           double za, double zb, double zc,
                                           double sa, double sb, double sc,
                                           boolean[] objectMask, double[] scalar, double[] scalarDepth, int width, int height) {
    int minX = Math.max(0, (int) Math.floor(Math.min(a.x, Math.min(b.x, c.x))));
    int maxX = Math.min(width - 1, (int) Math.ceil(Math.max(a.x, Math.max(b.x, c.x))));
    int minY = Math.max(0, (int) Math.floor(Math.min(a.y, Math.min(b.y, c.y))));
    int maxY = Math.min(height - 1, (int) Math.ceil(Math.max(a.y, Math.max(b.y, c.y))));
    double area = area(a, b, c);
    // Degenerate triangles are skipped; dividing by the signed area makes the weights positive
    // inside for either winding.
    if (Math.abs(area) < 1.0e-8)
      return;
    double denominator = 1.0 / area;
    for (int y = minY; y <= maxY; y++) {
      for (int x = minX; x <= maxX; x++) {
        double px = x + 0.5;
        double py = y + 0.5;
        // w0 is the weight of a: the signed area of b, c and the pixel centre divided by the whole
        // area, so it is 1 at a and 0 on edge bc; w1 does the same for b.
        double w0 = ((b.x - px) * (c.y - py) - (b.y - py) * (c.x - px)) * denominator;
        double w1 = ((c.x - px) * (a.y - py) - (c.y - py) * (a.x - px)) * denominator;
        double w2 = 1.0 - w0 - w1;
        // The small tolerance keeps pixel centres that lie exactly on a shared edge, so
        // neighbouring triangles leave no gaps between them.
        if (w0 < -1.0e-6 || w1 < -1.0e-6 || w2 < -1.0e-6)
          continue;
        int index = y * width + x;
        double z = w0 * za + w1 * zb + w2 * zc;
        // Smaller z wins; on a tie the later triangle overwrites the pixel.
        if (z <= scalarDepth[index]) {
          objectMask[index] = true;
          scalar[index] = w0 * sa + w1 * sb + w2 * sc;
          scalarDepth[index] = z;
        }
      }
    }
  }

  /**
   * Finds where the level crosses the four cell edges, walked top, right, bottom, left, and joins
   * the crossings pairwise into segments.
   */
  private static void collectCellSegments(ArrayList<Segment> segments, int x, int y, double level,
                                          double s00, double s10, double s01, double s11,
                                          double z00, double z10, double z01, double z11) {
    ArrayList<Segment> hits = new ArrayList<Segment>(4);
    addHit(hits, x, y, x + 1, y, z00, z10, s00, s10, level);
    addHit(hits, x + 1, y, x + 1, y + 1, z10, z11, s10, s11, level);
    addHit(hits, x + 1, y + 1, x, y + 1, z11, z01, s11, s01, level);
    addHit(hits, x, y + 1, x, y, z01, z00, s01, s00, level);
    // Two crossings make one segment. Four, a saddle cell, pair top with right and bottom with
    // left. Any other count adds nothing.
    if (hits.size() == 2) {
      segments.add(new Segment(hits.get(0).a, hits.get(1).a, hits.get(0).depthA, hits.get(1).depthA));
    } else if (hits.size() == 4) {
      segments.add(new Segment(hits.get(0).a, hits.get(1).a, hits.get(0).depthA, hits.get(1).depthA));
      segments.add(new Segment(hits.get(2).a, hits.get(3).a, hits.get(2).depthA, hits.get(3).depthA));
    }
  }

  /**
   * Adds the point where the linearly interpolated value meets level along one edge, with depth
   * interpolated by the same fraction.
   */
  private static void addHit(ArrayList<Segment> hits, double x1, double y1, double x2, double y2,
                             double depth1, double depth2,
                             double s1, double s2, double level) {
    double da = s1 - level;
    double db = s2 - level;
    // Nothing is added when both ends lie strictly on one side or the differences are equal; the
    // equal case covers both ends sitting exactly on the level and keeps the division below from
    // hitting zero.
    if ((da < 0.0 && db < 0.0) || (da > 0.0 && db > 0.0) || da == db)
      return;
    // Example: s1 = 0.4, s2 = 0.6 and level 0.5 give da = -0.1, db = 0.1 and t = 0.5, the midpoint
    // of the edge.
    double t = da / (da - db);
    if (t < 0.0 || t > 1.0)
      return;
    Vec2 point = new Vec2(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t);
    double depth = depth1 + (depth2 - depth1) * t;
    hits.add(new Segment(point, point, depth, depth));
  }

  /**
   * Starts with one two-point chain per segment, then repeatedly merges any pair whose ends lie
   * within joinDistance. The scan restarts after each merge and stops after a full pass merges
   * nothing.
   */
  private static ArrayList<Chain> buildChains(ArrayList<Segment> segments, double joinDistance) {
    ArrayList<Chain> chains = new ArrayList<Chain>();
    double join2 = joinDistance * joinDistance;
    for (Segment segment : segments) {
      Chain chain = new Chain();
      chain.points.add(segment.a);
      chain.depths.add(Double.valueOf(segment.depthA));
      chain.points.add(segment.b);
      chain.depths.add(Double.valueOf(segment.depthB));
      chains.add(chain);
    }
    boolean merged;
    do {
      merged = false;
      for (int i = 0; i < chains.size() && !merged; i++) {
        for (int j = i + 1; j < chains.size(); j++) {
          if (tryMerge(chains.get(i), chains.get(j), join2)) {
            chains.remove(j);
            merged = true;
            break;
          }
        }
      }
    } while (merged);
    return chains;
  }

  /**
   * Tests the four end pairings in a fixed order and folds b into a using the first pairing that
   * is close enough; the caller then removes b.
   */
  private static boolean tryMerge(Chain a, Chain b, double join2) {
    Vec2 as = a.points.get(0);
    Vec2 ae = a.points.get(a.points.size() - 1);
    Vec2 bs = b.points.get(0);
    Vec2 be = b.points.get(b.points.size() - 1);
    if (ae.distance2(bs) <= join2) { append(a, b, false, false); return true; }
    if (ae.distance2(be) <= join2) { append(a, b, true, false); return true; }
    if (as.distance2(be) <= join2) { append(a, b, false, true); return true; }
    if (as.distance2(bs) <= join2) { append(a, b, true, true); return true; }
    return false;
  }

  /**
   * Copies source, reversed if asked, onto the end or the front of target, dropping the source
   * point that touched target so the meeting point appears once. Depths stay aligned with points.
   * Example: appending [p, q, r] whose p lies near target's end adds only q and r.
   */
  private static void append(Chain target, Chain source, boolean reverse, boolean prepend) {
    ArrayList<Vec2> pts = new ArrayList<Vec2>();
    ArrayList<Double> depths = new ArrayList<Double>();
    for (int i = 0; i < source.points.size(); i++) {
      int index = reverse ? source.points.size() - 1 - i : i;
      pts.add(source.points.get(index));
      depths.add(source.depths.get(index));
    }
    if (prepend) {
      for (int i = pts.size() - 2; i >= 0; i--) {
        target.points.add(0, pts.get(i));
        target.depths.add(0, depths.get(i));
      }
    } else {
      for (int i = 1; i < pts.size(); i++) {
        target.points.add(pts.get(i));
        target.depths.add(depths.get(i));
      }
    }
  }

  /**
   * Runs two passes of a 1-2-1 weighted average over the interior points. The ends stay fixed and
   * the point count is unchanged, so depths still line up by index even though they are not
   * smoothed.
   */
  private static void smooth(Chain chain) {
    if (chain.points.size() < 3)
      return;
    for (int pass = 0; pass < 2; pass++) {
      ArrayList<Vec2> out = new ArrayList<Vec2>(chain.points.size());
      out.add(new Vec2(chain.points.get(0)));
      for (int i = 1; i < chain.points.size() - 1; i++) {
        Vec2 p = chain.points.get(i - 1);
        Vec2 c = chain.points.get(i);
        Vec2 n = chain.points.get(i + 1);
        out.add(new Vec2((p.x + 2.0 * c.x + n.x) * 0.25, (p.y + 2.0 * c.y + n.y) * 0.25));
      }
      out.add(new Vec2(chain.points.get(chain.points.size() - 1)));
      chain.points = out;
    }
  }

  private static boolean passesCleanup(Chain chain, Candidate candidate, boolean[] objectMask, int width, int height,
                                       double sizeFilter, double bendFilter, double edgeFilter) {
    if (chain.points.size() < 3)
      return false;
    double chainLength = length(chain);
    // Example: with length 45 and sizeFilter 1 the minimum is 8 + 14.4 = 22.4 px; at sizeFilter 0
    // it is 8 px.
    double minimumLength = 8.0 + sizeFilter * Math.min(34.0, Math.max(8.0, candidate.length * 0.32));
    if (chainLength < minimumLength)
      return false;
    double chord = chain.points.get(0).distance(chain.points.get(chain.points.size() - 1));
    // At bendFilter 0 the arc may be up to 3.2 times its chord, at 1 only 1.6 times; chains with a
    // near-zero chord skip this test.
    double maximumLengthToChord = 3.2 - bendFilter * 1.6;
    if (chord > 1.0e-6 && chainLength / chord > maximumLengthToChord)
      return false;
    // The limit on summed turning is 2.4π at bendFilter 0 and 1.15π at 1.
    double maximumTotalTurn = Math.PI * (2.4 - bendFilter * 1.25);
    if (totalTurn(chain) > maximumTotalTurn)
      return false;
    // Example: edgeFilter 0.5 rounds to 3, requiring a covered disc of radius 3 around each
    // sampled point.
    int minimumEdgeDistance = (int) Math.round(edgeFilter * 6.0);
    if (minimumEdgeDistance > 0 && !hasEdgeClearance(chain, objectMask, width, height, minimumEdgeDistance))
      return false;
    return true;
  }

  /**
   * Keeps the chains that have enough parallel neighbours in the group: one, or two when
   * companionFilter exceeds 0.72. A group of fewer than two chains comes back empty, so a lone
   * line is dropped.
   */
  private static ArrayList<Chain> filterCompanions(ArrayList<Chain> chains, Candidate candidate, double companionFilter) {
    ArrayList<Chain> filtered = new ArrayList<Chain>();
    if (chains.size() < 2)
      return filtered;
    for (int i = 0; i < chains.size(); i++) {
      int companions = 0;
      for (int j = 0; j < chains.size(); j++) {
        if (i == j)
          continue;
        if (areCompanions(chains.get(i), chains.get(j), candidate, companionFilter))
          companions++;
      }
      if (companions >= (companionFilter > 0.72 ? 2 : 1))
        filtered.add(chains.get(i));
    }
    return filtered;
  }

  /**
   * Compares end-to-end directions, ignoring sign, and the gap between the nearest sampled points.
   * Example: companionFilter 1 needs |cos| of at least 0.9 and, with length 45, a gap of at most
   * 20.25 px; the gap limit never drops below 10 px.
   */
  private static boolean areCompanions(Chain a, Chain b, Candidate candidate, double companionFilter) {
    Vec2 da = chainDirection(a);
    Vec2 db = chainDirection(b);
    if (da == null || db == null)
      return false;
    double parallel = Math.abs(da.dot(db));
    if (parallel < 0.55 + companionFilter * 0.35)
      return false;
    double distance = chainDistanceBetween(a, b);
    double maximumDistance = Math.max(10.0, candidate.length * (0.75 - companionFilter * 0.3));
    return distance <= maximumDistance;
  }

  /**
   * Emits each consecutive point pair as a Stroke, skipping pieces shorter than half a pixel.
   */
  private static void addChain(ArrayList<Stroke> result, Chain chain) {
    for (int i = 0; i < chain.points.size() - 1; i++) {
      if (chain.points.get(i).distance(chain.points.get(i + 1)) >= 0.5)
        result.add(new Stroke(chain.points.get(i), chain.points.get(i + 1), chain.depths.get(i).doubleValue(),
                              chain.depths.get(Math.min(i + 1, chain.depths.size() - 1)).doubleValue()));
    }
  }

  private static boolean interiorPoint(Vec2 p, boolean[] objectMask, int width, int height, int interiorRadius) {
    // Rounds to the nearest pixel before testing.
    return interiorPoint((int) Math.round(p.x), (int) Math.round(p.y), objectMask, width, height, interiorRadius);
  }

  /**
   * True when the pixel and every pixel in the disc of the given radius around it are on screen
   * and covered. Radius 0 tests the pixel alone, and a disc reaching past the canvas fails.
   */
  private static boolean interiorPoint(int x, int y, boolean[] objectMask, int width, int height, int interiorRadius) {
    if (x < 0 || y < 0 || x >= width || y >= height || !objectMask[y * width + x])
      return false;
    int radius = Math.max(0, interiorRadius);
    for (int dy = -radius; dy <= radius; dy++) {
      int yy = y + dy;
      if (yy < 0 || yy >= height)
        return false;
      for (int dx = -radius; dx <= radius; dx++) {
        if (dx * dx + dy * dy > radius * radius)
          continue;
        int xx = x + dx;
        if (xx < 0 || xx >= width || !objectMask[yy * width + xx])
          return false;
      }
    }
    return true;
  }

  /**
   * Checks the square of half-size spacing around the center, clamped to the canvas, for any
   * occupied pixel. markSpacing marks the same square around each accepted seed, so a new seed is
   * rejected whenever the two squares overlap.
   */
  private static boolean hasSpacing(Candidate candidate, boolean[] occupied, int width, int height, int spacing) {
    int minX = Math.max(0, (int) Math.floor(candidate.center.x - spacing));
    int maxX = Math.min(width - 1, (int) Math.ceil(candidate.center.x + spacing));
    int minY = Math.max(0, (int) Math.floor(candidate.center.y - spacing));
    int maxY = Math.min(height - 1, (int) Math.ceil(candidate.center.y + spacing));
    for (int y = minY; y <= maxY; y++)
      for (int x = minX; x <= maxX; x++)
        if (occupied[y * width + x])
          return false;
    return true;
  }

  /**
   * Marks the seed's square so that later overlapping seeds fail hasSpacing.
   */
  private static void markSpacing(Candidate candidate, boolean[] occupied, int width, int height, int spacing) {
    int minX = Math.max(0, (int) Math.floor(candidate.center.x - spacing));
    int maxX = Math.min(width - 1, (int) Math.ceil(candidate.center.x + spacing));
    int minY = Math.max(0, (int) Math.floor(candidate.center.y - spacing));
    int maxY = Math.min(height - 1, (int) Math.ceil(candidate.center.y + spacing));
    for (int y = minY; y <= maxY; y++)
      for (int x = minX; x <= maxX; x++)
        occupied[y * width + x] = true;
  }

  private static boolean hasEdgeClearance(Chain chain, boolean[] objectMask, int width, int height, int distance) {
    // Samples about a dozen evenly stepped points plus the last one instead of every point; for
    // example, 30 points give a step of 2.
    int step = Math.max(1, chain.points.size() / 12);
    for (int i = 0; i < chain.points.size(); i += step)
      if (!interiorPoint(chain.points.get(i), objectMask, width, height, distance))
        return false;
    return interiorPoint(chain.points.get(chain.points.size() - 1), objectMask, width, height, distance);
  }

  /**
   * Sums the angles between successive unit step directions, skipping zero-length steps. The clamp
   * keeps acos defined when rounding pushes the dot product just past ±1.
   */
  private static double totalTurn(Chain chain) {
    double turn = 0.0;
    Vec2 prev = null;
    for (int i = 0; i < chain.points.size() - 1; i++) {
      Vec2 delta = chain.points.get(i + 1).minus(chain.points.get(i));
      double len = delta.length();
      if (len < 1.0e-6)
        continue;
      Vec2 dir = delta.times(1.0 / len);
      if (prev != null)
        turn += Math.acos(Math.max(-1.0, Math.min(1.0, prev.dot(dir))));
      prev = dir;
    }
    return turn;
  }

  private static double length(Chain chain) {
    double length = 0.0;
    for (int i = 0; i < chain.points.size() - 1; i++)
      length += chain.points.get(i).distance(chain.points.get(i + 1));
    return length;
  }

  /**
   * Measures to the nearest chain vertex, not to the segments between vertices.
   */
  private static double chainDistance(Chain chain, Vec2 center) {
    double best = Double.POSITIVE_INFINITY;
    for (Vec2 p : chain.points)
      best = Math.min(best, p.distance(center));
    return best;
  }

  /**
   * Unit vector from the first point to the last, or null when the chain ends where it started.
   */
  private static Vec2 chainDirection(Chain chain) {
    if (chain.points.size() < 2)
      return null;
    Vec2 dir = chain.points.get(chain.points.size() - 1).minus(chain.points.get(0));
    double len = dir.length();
    return len < 1.0e-6 ? null : dir.times(1.0 / len);
  }

  /**
   * Samples about eight points of each chain, so the result can exceed the true gap.
   */
  private static double chainDistanceBetween(Chain a, Chain b) {
    double best = Double.POSITIVE_INFINITY;
    int stepA = Math.max(1, a.points.size() / 8);
    int stepB = Math.max(1, b.points.size() / 8);
    for (int i = 0; i < a.points.size(); i += stepA)
      for (int j = 0; j < b.points.size(); j += stepB)
        best = Math.min(best, a.points.get(i).distance(b.points.get(j)));
    return best;
  }

  /**
   * Each pass visits all cellX*cellY cells and takes, per cell, the highest-scoring unchosen
   * candidate whose object-space centroid falls there. After perRegionContours passes the rest
   * follow in their incoming order, and every selected flag is cleared before returning.
   */
  private static ArrayList<Candidate> orderByObjectRegion(ArrayList<Candidate> candidates, double[] objectBounds,
                                                          int cellX, int cellY, int perRegionContours) {
    ArrayList<Candidate> ordered = new ArrayList<Candidate>();
    int axisA = primaryAxis(objectBounds, -1);
    int axisB = primaryAxis(objectBounds, axisA);
    double minA = axisMin(objectBounds, axisA);
    double minB = axisMin(objectBounds, axisB);
    double spanA = Math.max(1.0e-9, axisMax(objectBounds, axisA) - minA);
    double spanB = Math.max(1.0e-9, axisMax(objectBounds, axisB) - minB);
    for (int pass = 0; pass < perRegionContours; pass++) {
      for (int y = 0; y < cellY; y++) {
        for (int x = 0; x < cellX; x++) {
          Candidate best = null;
          for (Candidate candidate : candidates) {
            if (candidate.selected)
              continue;
            // Example: an axis from 0 with span 10 and a value of 7.5 gives floor(7.5 / 10 * 6) =
            // 4; the clamp places the maximum value in the last cell.
            int cx = Math.max(0, Math.min(cellX - 1, (int) Math.floor((axisValue(candidate.objectCenter, axisA) - minA) / spanA * cellX)));
            int cy = Math.max(0, Math.min(cellY - 1, (int) Math.floor((axisValue(candidate.objectCenter, axisB) - minB) / spanB * cellY)));
            if (cx != x || cy != y)
              continue;
            if (best == null || candidate.score > best.score)
              best = candidate;
          }
          if (best != null) {
            best.selected = true;
            ordered.add(best);
          }
        }
      }
    }
    for (Candidate candidate : candidates) {
      if (!candidate.selected)
        ordered.add(candidate);
      candidate.selected = false;
    }
    return ordered;
  }

  /**
   * Returns the object-space box of the visible triangles as {minX, maxX, minY, maxY, minZ, maxZ},
   * the layout axisMin and axisMax read; with no visible triangle a unit box comes back.
   */
  private static double[] visibleObjectBounds(RenderingMesh mesh, boolean[] faceVisible, RenderingTriangle[] triangle) {
    double minX = Double.POSITIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double minZ = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    double maxZ = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < triangle.length; i++) {
      if (!faceVisible[i])
        continue;
      RenderingTriangle tri = triangle[i];
      Vec3 a = mesh.vert[tri.v1];
      Vec3 b = mesh.vert[tri.v2];
      Vec3 c = mesh.vert[tri.v3];
      minX = Math.min(minX, Math.min(a.x, Math.min(b.x, c.x)));
      minY = Math.min(minY, Math.min(a.y, Math.min(b.y, c.y)));
      minZ = Math.min(minZ, Math.min(a.z, Math.min(b.z, c.z)));
      maxX = Math.max(maxX, Math.max(a.x, Math.max(b.x, c.x)));
      maxY = Math.max(maxY, Math.max(a.y, Math.max(b.y, c.y)));
      maxZ = Math.max(maxZ, Math.max(a.z, Math.max(b.z, c.z)));
    }
    if (!Double.isFinite(minX))
      return new double[] { 0.0, 1.0, 0.0, 1.0, 0.0, 1.0 };
    return new double[] { minX, maxX, minY, maxY, minZ, maxZ };
  }

  /**
   * Returns the larger of the width and height of the visible triangles' screen box, at least 1,
   * and 1 when no triangle is visible.
   */
  private static double projectedVisibleSpan(Vec2[] pos, boolean[] faceVisible, RenderingTriangle[] triangle) {
    double minX = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < triangle.length; i++) {
      if (!faceVisible[i])
        continue;
      RenderingTriangle tri = triangle[i];
      minX = Math.min(minX, Math.min(pos[tri.v1].x, Math.min(pos[tri.v2].x, pos[tri.v3].x)));
      maxX = Math.max(maxX, Math.max(pos[tri.v1].x, Math.max(pos[tri.v2].x, pos[tri.v3].x)));
      minY = Math.min(minY, Math.min(pos[tri.v1].y, Math.min(pos[tri.v2].y, pos[tri.v3].y)));
      maxY = Math.max(maxY, Math.max(pos[tri.v1].y, Math.max(pos[tri.v2].y, pos[tri.v3].y)));
    }
    if (!Double.isFinite(minX))
      return 1.0;
    return Math.max(1.0, Math.max(maxX - minX, maxY - minY));
  }

  /**
   * Spans under 320 px need radius 1, under 620 px radius 3, and anything larger radius 5.
   */
  private static int centerInteriorRadius(double projectedSpan) {
    if (projectedSpan < 320.0)
      return 1;
    if (projectedSpan < 620.0)
      return 3;
    return 5;
  }

  /**
   * Index of the widest axis other than excluded; the strict comparison keeps the lower index on
   * ties, and -1 excludes none.
   */
  private static int primaryAxis(double[] objectBounds, int excluded) {
    int best = 0;
    double bestSpan = -1.0;
    for (int axis = 0; axis < 3; axis++) {
      if (axis == excluded)
        continue;
      if (axisMax(objectBounds, axis) - axisMin(objectBounds, axis) > bestSpan) {
        bestSpan = axisMax(objectBounds, axis) - axisMin(objectBounds, axis);
        best = axis;
      }
    }
    return best;
  }

  private static double axisMin(double[] objectBounds, int axis) {
    return objectBounds[axis * 2];
  }

  private static double axisMax(double[] objectBounds, int axis) {
    return objectBounds[axis * 2 + 1];
  }

  private static double axisValue(Vec3 point, int axis) {
    return axis == 0 ? point.x : axis == 1 ? point.y : point.z;
  }

  /**
   * NaN becomes 0; other values are clamped to [0, 1].
   */
  private static double unit(double value) {
    return Double.isNaN(value) ? 0.0 : Math.max(0.0, Math.min(1.0, value));
  }

  /**
   * Solves for the screen-space gradient of the facing value interpolated linearly across the
   * triangle and returns it turned by 90 degrees, the direction along which shading stays
   * constant. Without a usable gradient the longest edge's direction is used, and null is returned
   * if that edge is under one pixel.
   */
  private static Vec2 shadeDirection(Vec2 a, Vec2 b, Vec2 c, double sa, double sb, double sc) {
    double det = (b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y);
    if (Math.abs(det) > 1.0e-6) {
      double dsb = sb - sa;
      double dsc = sc - sa;
      double gx = (dsb * (c.y - a.y) - dsc * (b.y - a.y)) / det;
      double gy = ((b.x - a.x) * dsc - (c.x - a.x) * dsb) / det;
      double gl = Math.sqrt(gx * gx + gy * gy);
      if (gl > 1.0e-5)
        return new Vec2(-gy / gl, gx / gl);
    }
    Vec2 d1 = b.minus(a);
    Vec2 d2 = c.minus(b);
    Vec2 d3 = a.minus(c);
    Vec2 longest = d1;
    if (d2.length2() > longest.length2())
      longest = d2;
    if (d3.length2() > longest.length2())
      longest = d3;
    double len = longest.length();
    return len < 1.0 ? null : longest.times(1.0 / len);
  }

  /**
   * Smooth when any vertex normal departs from the face normal or from another vertex normal by
   * more than a tiny angle; a missing normal makes the triangle count as flat.
   */
  private static boolean isSmoothTriangle(RenderingMesh mesh, RenderingTriangle tri) {
    Vec3 faceNormal = mesh.faceNorm[tri.index];
    Vec3 na = mesh.norm[tri.n1];
    Vec3 nb = mesh.norm[tri.n2];
    Vec3 nc = mesh.norm[tri.n3];
    if (faceNormal == null || na == null || nb == null || nc == null)
      return false;
    return faceNormal.dot(na) < 0.9992 || faceNormal.dot(nb) < 0.9992 || faceNormal.dot(nc) < 0.9992 || na.dot(nb) < 0.9994 || nb.dot(nc) < 0.9994 || nc.dot(na) < 0.9994;
  }

  /**
   * Picks the edge whose end normals differ most and takes face normal cross edge as a direction
   * lying in the surface across that edge. It then projects a segment through the centroid to
   * screen and returns the segment's unit screen direction.
   */
  private static Vec2 surfaceDirection(RenderingMesh mesh, RenderingTriangle tri, Vec3 objectCentroid, Camera camera) {
    Vec3 na = mesh.norm[tri.n1];
    Vec3 nb = mesh.norm[tri.n2];
    Vec3 nc = mesh.norm[tri.n3];
    if (na == null || nb == null || nc == null)
      return null;
    double ab = 1.0 - na.dot(nb);
    double bc = 1.0 - nb.dot(nc);
    double ca = 1.0 - nc.dot(na);
    Vec3 curvatureEdge = mesh.vert[tri.v2].minus(mesh.vert[tri.v1]);
    // On ties edge v1-v2 wins over the others, and edge v2-v3 wins over v3-v1.
    if (bc > ab && bc >= ca)
      curvatureEdge = mesh.vert[tri.v3].minus(mesh.vert[tri.v2]);
    else if (ca > ab && ca > bc)
      curvatureEdge = mesh.vert[tri.v1].minus(mesh.vert[tri.v3]);
    if (curvatureEdge.length() < 1.0e-9)
      return null;
    curvatureEdge.normalize();

    Vec3 facetNormal = mesh.faceNorm[tri.index];
    // A missing or zero face normal falls back to the normalized sum of the vertex normals.
    if (facetNormal == null || facetNormal.length() < 1.0e-9) {
      facetNormal = na.plus(nb).plus(nc);
      if (facetNormal.length() < 1.0e-9)
        return null;
      facetNormal.normalize();
    }
    Vec3 surfaceDirection = facetNormal.cross(curvatureEdge);
    if (surfaceDirection.length() < 1.0e-9)
      return null;
    surfaceDirection.normalize();
    double triangleScale = Math.max(mesh.vert[tri.v1].distance(mesh.vert[tri.v2]),
                                    Math.max(mesh.vert[tri.v2].distance(mesh.vert[tri.v3]), mesh.vert[tri.v3].distance(mesh.vert[tri.v1])));
    if (triangleScale < 1.0e-9)
      triangleScale = 1.0;
    // The projected segment spans six times the longest edge in total; if it covers less than 1 px
    // on screen, null is returned.
    double lineLength = triangleScale * 3.0;
    Vec2 a = camera.getObjectToScreen().timesXY(objectCentroid.minus(surfaceDirection.times(lineLength)));
    Vec2 b = camera.getObjectToScreen().timesXY(objectCentroid.plus(surfaceDirection.times(lineLength)));
    Vec2 dir = b.minus(a);
    double len = dir.length();
    return len < 1.0 ? null : dir.times(1.0 / len);
  }

  /**
   * Returns the absolute cosine between the normal and the direction toward the view-space origin,
   * which is minus the point. A point at the origin falls back to the normal's z, and null inputs
   * count as fully facing (1).
   */
  private static double facingValue(Vec3 normal, Vec3 viewPoint) {
    if (normal == null || viewPoint == null)
      return 1.0;
    Vec3 toCamera = new Vec3(-viewPoint.x, -viewPoint.y, -viewPoint.z);
    double length = toCamera.length();
    // The negated test also sends a NaN length to the fallback.
    if (!(length > 1.0e-9))
      return Math.abs(-normal.z);
    toCamera.scale(1.0 / length);
    return Math.abs(normal.dot(toCamera));
  }

  /**
   * Normals are transformed as directions and renormalized; null entries stay null.
   */
  private static Vec3[] buildViewNormals(RenderingMesh mesh, Mat4 objectToView) {
    Vec3[] out = new Vec3[mesh.norm.length];
    for (int i = 0; i < mesh.norm.length; i++) {
      if (mesh.norm[i] == null)
        continue;
      out[i] = objectToView.timesDirection(mesh.norm[i]);
      out[i].normalize();
    }
    return out;
  }

  private static Vec3[] buildViewVertices(RenderingMesh mesh, Mat4 objectToView) {
    Vec3[] out = new Vec3[mesh.vert.length];
    for (int i = 0; i < mesh.vert.length; i++)
      out[i] = objectToView.times(mesh.vert[i]);
    return out;
  }

  /**
   * Twice the signed area, the cross product of b - a and c - a; its sign follows the winding.
   */
  private static double area(Vec2 a, Vec2 b, Vec2 c) {
    return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
  }
}
