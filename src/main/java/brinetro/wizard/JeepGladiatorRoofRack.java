/*
 * Builds a fixed set of tube pieces and one mirror plane in the window's scene, each from
 * hard-coded 3D points, and then refreshes the view. The single method `generate` starts a
 * background thread and returns at once. On that thread, each block in turn fills a point array
 * and a same-length zero float array, builds one object from them, wraps it in an `ObjectInfo`
 * with its own new `CoordinateSystem` and a name, and passes it to `window.addObject`. All
 * additions share one `UndoRecord` created at the start. After the last block, the image, the
 * object tree and the camera framing are updated once.
 */
package brinetro.wizard;

import brinetro.ADSWindow;
import brinetro.UndoRecord;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.ObjectInfo;

/**
 * Holds no state: every value the pieces need is written inline in `generate`, so changing the
 * rack means editing the coordinates, sizes or names in the matching block.
 */
public class JeepGladiatorRoofRack {
    /**
     * Returns as soon as the worker thread is started, so a caller can't assume any object exists
     * when this call comes back. Each call starts a new thread and adds a full new set of objects;
     * calling twice gives two overlapping copies.
     */
    public static void generate( ADSWindow window )
    {
        // Everything inside the lambda runs on the thread named "Create-Worker", including every
        // `window` call. Nothing here joins or waits on that thread.
        Thread worker = new Thread(() -> {
            try {
                // A single record is created once and passed to every `addObject` below, so all
                // pieces of this run are logged into the same record rather than one record each.
                UndoRecord undo = new UndoRecord(window, false);
                {
                    // The float array always has the same length as the point array built just
                    // after it (2 here, 3 or 7 in later blocks). Java already fills a new float
                    // array with zeros, so after the loop every entry is 0.
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    // The two points share x and z and differ only in y (0.8141 against 0.7796).
                    // That gives a line parallel to the y axis at x ≈ 0, which is the x value
                    // where the left and right pieces below meet or are reflected.
                    vecs[0] = new Vec3(-1.1331927152983623e-05,0.8140635351154595,0.6527058296580018);
                    vecs[1] = new Vec3(-1.1331927150900735e-05,0.7796017458424257,0.6527058296580018);
                    // The only object in the list built as a `MirrorPlaneObject`; every later
                    // block builds an `ArcObject` from the same kind of inputs.
                    MirrorPlaneObject object = new MirrorPlaneObject(vecs, arr, 0, false);
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "Mirror Plane 1" );
                    // Unlike the `ArcObject` blocks, this one sets no tube sizes and does not call
                    // `setScene` before adding.
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    // x is about -0.739 at both ends and y is about 0.811, so this is a straight
                    // run along z from 0.532 to -0.825. Its positive-x twin is the block named
                    // without the "MIRROR " prefix further down, with the same y and z values.
                    vecs[0] = new Vec3(-0.7390495391054359,0.810906389547227,0.5316953899821425);
                    vecs[1] = new Vec3(-0.7390495391054261,0.810906389546888,-0.8252564518222332);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    // Most pieces use this diameter together with a wall of 0.00165 and a bend
                    // radius of 0.152. The exceptions are a thicker 0.00305 wall on one crossbar,
                    // a 0.0444 diameter with zero wall on several others, and a 0.1524 bend radius
                    // on the two three-point rear pieces.
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    // Each `ArcObject` is given the window's scene, fetched again with
                    // `getScene()` in every block, before it is handed to `addObject`.
                    object.setScene(window.getScene());
                    // Names are plain labels and are not unique in this list. The same string
                    // appears on several pieces, so code that looks objects up by name would find
                    // more than one match.
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "MIRROR Left_Side_1.75\" Upper_095" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    // A short upright: x and z stay fixed while y rises from 0.6589 to 0.8105, a
                    // height of about 0.1516. It links the lower rail level near y = 0.659 to the
                    // upper rail level near y = 0.810.
                    vecs[0] = new Vec3(-0.7421983584222337,0.6589033275178577,0.4767923637794798);
                    vecs[1] = new Vec3(-0.7421983584190327,0.8104564498579696,0.4767923637733174);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "MIRROR Left_Vert_Spar_1_1.75\"" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    // A lower side rail at y ≈ 0.6586 running along z from -0.823 to 0.536. The
                    // block at the same y and z with x = +0.739 is its twin.
                    vecs[0] = new Vec3(-0.7390332381261718,0.6586055738220706,-0.8234011330067768);
                    vecs[1] = new Vec3(-0.7390332388985886,0.658605573823821,0.5361893322860597);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "MIRROR rear_side_spar_1_1.75\" xxx" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    // A crossbar spanning x from +0.7338 to -0.7337, about 1.467 long, at y 0.6586
                    // and z 0.4174. It crosses x = 0, so it is built whole and has no mirrored
                    // copy.
                    vecs[0] = new Vec3(0.7337501665232438,0.658605537579317,0.41738792846303285);
                    vecs[1] = new Vec3(-0.7336887437160273,0.6586055375810673,0.41738792923544965);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    // This crossbar alone uses a wall of 0.00305, about 1.85 times the 0.00165
                    // used by most pieces.
                    object.setTubeWall(0.00304799835408084);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "front_roof_spar_1_1.75\"" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    // An upright at x ≈ -0.739 and z ≈ -1.8948, rising in y from 0.6591 to 0.8101.
                    // Its +x twin, with the same y and z pairs, is the block named
                    // "Left_Vert_Spar_1_1.75\"_326".
                    vecs[0] = new Vec3(-0.7391398135654162,0.6591050311613049,-1.8947922336831322);
                    vecs[1] = new Vec3(-0.7391398135622151,0.810052448421426,-1.8947922336626593);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "MIRROR Left_Vert_Spar_1_1.75\"_326" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    vecs[0] = new Vec3(0.733647333435593,0.6586055403090321,-0.7510101428491467);
                    vecs[1] = new Vec3(-0.7335859106283765,0.6586055403107824,-0.7510101420767299);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    // This crossbar and the other 0.0444-diameter pieces pass a wall of exactly
                    // 0.0, where most pieces pass a positive wall.
                    object.setTubeDiameter(0.0444);
                    object.setTubeWall(0.0);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "rear_roof_spar_3_1.75\"" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    // A second front crossbar at z ≈ -0.2430, about 0.66 behind the one at z
                    // 0.4174, with the same x span and y.
                    vecs[0] = new Vec3(0.7337501665232438,0.6586055389951531,-0.24301448152985028);
                    vecs[1] = new Vec3(-0.7336887437160273,0.6586055389969034,-0.24301448075743348);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.0444);
                    object.setTubeWall(0.0);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "front_roof_spar_2_1.75\"" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    // This lower rail segment runs from z -2.2656 to -2.0112, a length of about
                    // 0.254. Two later blocks use the same x and y and the same name, with z
                    // ranges -1.9435 to -0.8876 and -2.2656 to -1.2097, so the segments overlap
                    // along z.
                    vecs[0] = new Vec3(-0.7390214255242478,0.6586055621851152,-2.265623202741222);
                    vecs[1] = new Vec3(-0.7390214262966646,0.6586055621868656,-2.011228895291063);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.0444);
                    object.setTubeWall(0.0);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "MIRROR rear_side_spar_1_1.75\" xxx" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    // The same segment as the block above with x changed from -0.7390214 to
                    // +0.7390268; y and z are copied exactly.
                    vecs[0] = new Vec3(0.7390268214615459,0.6586055621851152,-2.265623202741222);
                    vecs[1] = new Vec3(0.7390268222339627,0.6586055621868656,-2.011228895291063);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.0444);
                    object.setTubeWall(0.0);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "rear_side_spar_1_1.75\" xxx" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    // An upper-level rail at y ≈ 0.8109 covering z -1.9465 to -0.8858. With the
                    // front upper rail, which ends at z -0.8253, this covers the upper level along
                    // most of the x = -0.739 side.
                    vecs[0] = new Vec3(-0.739052313598005,0.8109063902630795,-1.9465212722362668);
                    vecs[1] = new Vec3(-0.7390523143704218,0.8109063902648299,-0.8857880287747202);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "MIRROR rear_side_spar_1_1.75\" y" );
                    window.addObject( info, undo );
                }
                {
                    // Three points instead of two, so the float array is also sized 3 to keep the
                    // two arrays the same length.
                    float[] arr = new float[3];
                    for( int i = 0; i<3; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[3];
                    // The path starts near x = 0, runs along x to 0.739 at fixed y 0.6076 and z
                    // -0.7511, then drops in y by about 0.596 (to 0.0111) while z moves only 0.052
                    // (to -0.8033). The whole piece lies on the +x side and no negative-x twin
                    // appears in this list.
                    vecs[0] = new Vec3(0.0001200380174092297,0.6076104278636439,-0.7510934626826995);
                    vecs[1] = new Vec3(0.7390268210360069,0.6076104278636439,-0.7510934626826995);
                    vecs[2] = new Vec3(0.7390268261897484,0.011136082056885155,-0.8032740390560715);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "rear_side_spar_1_1.75\"" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[3];
                    for( int i = 0; i<3; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[3];
                    // Another three-point piece at x ≈ -0.739. It runs along z from -2.0115 to
                    // -2.2575 at y ≈ 0.811, then drops in y to 0.0250 while z moves to -2.3256. It
                    // is one of only two pieces with a bend radius of 0.1524 instead of 0.152.
                    vecs[0] = new Vec3(-0.7390518142512466,0.8109062007317487,-2.0114705349907602);
                    vecs[1] = new Vec3(-0.7390518142518301,0.8109087760289037,-2.2575396602918745);
                    vecs[2] = new Vec3(-0.7390517986127064,0.025018312245391916,-2.3255575000785145);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.1524);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "MIRROR Rear_Left_Side_1.75\"" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    // This range, -1.9435 to -0.8876 in z, overlaps the segment built just below,
                    // which runs -2.2656 to -1.2097, on the same line at x ≈ -0.739, y ≈ 0.6586.
                    vecs[0] = new Vec3(-0.7390214255242478,0.6586055621851152,-1.9435147424208536);
                    vecs[1] = new Vec3(-0.7390214262966646,0.6586055621868656,-0.887583354906698);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "MIRROR rear_side_spar_1_1.75\" xxx" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    vecs[0] = new Vec3(-0.7390214255242478,0.6586055621851152,-2.2656232027412226);
                    vecs[1] = new Vec3(-0.7390214262966646,0.6586055621868656,-1.2096918152270668);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    // This copy of the rail uses the 0.0444 diameter and zero wall, while the
                    // overlapping segment above uses the 0.04445 diameter and 0.00165 wall.
                    object.setTubeDiameter(0.0444);
                    object.setTubeWall(0.0);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "MIRROR rear_side_spar_1_1.75\" xxx" );
                    window.addObject( info, undo );
                }
                {
                    // The longest path in the list, with seven points and a float array sized to
                    // match.
                    float[] arr = new float[7];
                    for( int i = 0; i<7; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[7];
                    // All seven points share y 0.6586, so the path lies in one horizontal plane.
                    // It goes from the +x side (x 0.739, z 0.589) forward to z 1.136, across
                    // through x 0.0003, and back on the -x side to x -0.738, z 0.589. The first
                    // and last points, and the second and sixth, differ only in the sign of x,
                    // give or take about 0.0007.
                    vecs[0] = new Vec3(0.7390268726588678,0.658605535438845,0.5885017555951775);
                    vecs[1] = new Vec3(0.7390241554255937,0.6586055354380448,0.7189747709668848);
                    vecs[2] = new Vec3(0.6404771268996415,0.6586055354372445,1.136309791725655);
                    vecs[3] = new Vec3(0.0003415666889257929,0.6586055354389949,1.1363097924980718);
                    vecs[4] = new Vec3(-0.6397939935217899,0.6586055354372445,1.136309791725655);
                    vecs[5] = new Vec3(-0.7383410220477421,0.6586055354380448,0.7189747709668848);
                    vecs[6] = new Vec3(-0.7383437392810162,0.658605535438845,0.5885017555951775);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "front_roof_1.75\"" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    vecs[0] = new Vec3(0.73902681576116,0.6586055738220706,-0.8234011330067768);
                    vecs[1] = new Vec3(0.7390268165335768,0.658605573823821,0.5361893322860597);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "rear_side_spar_1_1.75\" xxx" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    vecs[0] = new Vec3(0.7390268589531303,0.8109063902630795,-1.9465212722362668);
                    vecs[1] = new Vec3(0.739026859725547,0.8109063902648299,-0.8857880287747202);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "rear_side_spar_1_1.75\" y" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    vecs[0] = new Vec3(0.7390268249124248,0.810906389547227,0.5316953899821425);
                    vecs[1] = new Vec3(0.739026824912415,0.810906389546888,-0.8252564518222332);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "Left_Side_1.75\" Upper_095" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[3];
                    for( int i = 0; i<3; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[3];
                    // A three-point piece that starts outside the others (x 0.833, y -0.065, z
                    // 1.504), climbs to the upper level at y 0.811 and z 0.867, then runs along z
                    // to 0.593, meeting the upper rail's end near z 0.532. No negative-x twin
                    // appears in this list.
                    vecs[0] = new Vec3(0.8326138330990855,-0.06535791031905203,1.5035828718415525);
                    vecs[1] = new Vec3(0.7390268647896164,0.8109081048967106,0.8670802195883813);
                    vecs[2] = new Vec3(0.7390268649332893,0.810907656020797,0.592610575153053);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "Left_A_Side_1.75\" Upper_095" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    // The first of four uprights at x ≈ 0.742 spaced evenly along z. Traced from
                    // their bases: -0.0057 to -0.4884 is 0.4826, -0.4884 to -0.9709 is 0.4825, and
                    // -0.9709 to -1.4535 is 0.4826. Each rises about 0.1528 in y.
                    vecs[0] = new Vec3(0.7421148399200859,0.6587246065548473,-0.005747584259116811);
                    vecs[1] = new Vec3(0.7421148400229323,0.8114763033543939,-0.005747584108771964);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "Left_Vert_Spar_1_1.75\"" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    // The second upright in the evenly spaced row; its name repeats the one used
                    // by the block above.
                    vecs[0] = new Vec3(0.7422226748892805,0.6584581744971179,-0.4883507776745437);
                    vecs[1] = new Vec3(0.7422226748860794,0.8112098712966644,-0.4883507840991441);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "Left_Vert_Spar_1_1.75\"" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    // The third upright in the row, about 0.4825 further along -z.
                    vecs[0] = new Vec3(0.7420841694886607,0.658263796556729,-0.9708858393543911);
                    vecs[1] = new Vec3(0.7420841694854596,0.8110154933562754,-0.9708858457789915);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "Left_Vert_Spar_1_1.75\"_324" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    vecs[0] = new Vec3(0.7420476418075526,0.6580572477881468,-1.4535227549692218);
                    vecs[1] = new Vec3(0.7420476418043516,0.8108089445876933,-1.4535227613938222);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "Left_Vert_Spar_1_1.75\"_325" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    vecs[0] = new Vec3(0.7390268248544681,0.6591050311613049,-1.8947922336831322);
                    vecs[1] = new Vec3(0.739026824851267,0.810052448421426,-1.8947922336626593);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "Left_Vert_Spar_1_1.75\"_326" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    vecs[0] = new Vec3(0.7390268241163194,0.6589033275178577,0.4767923637794798);
                    vecs[1] = new Vec3(0.7390268241131184,0.8104564498579696,0.4767923637733174);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "Left_Vert_Spar_1_1.75\"" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    vecs[0] = new Vec3(0.7390268214615459,0.6586055621851152,-1.9435147424208536);
                    vecs[1] = new Vec3(0.7390268222339627,0.6586055621868656,-0.887583354906698);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "rear_side_spar_1_1.75\" xxx" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[3];
                    for( int i = 0; i<3; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[3];
                    vecs[0] = new Vec3(0.0001200380174092297,0.6077127665359559,-1.1264407130726648);
                    vecs[1] = new Vec3(0.7390267650484735,0.6077128887058801,-1.1264406893883925);
                    vecs[2] = new Vec3(0.739026903273437,0.011136082056885155,-1.34352511561088);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "rear_side_spar_1_1.75\"" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    // A rear crossbar at z -2.2234 whose ends sit at x ±0.7188, about 0.02 inside
                    // the ±0.739 rails, where the front crossbars reach about ±0.734.
                    vecs[0] = new Vec3(0.718859367297213,0.6586055412234328,-2.223381882692351);
                    vecs[1] = new Vec3(-0.7187979444899966,0.6586055412251832,-2.2233818819199342);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.0444);
                    object.setTubeWall(0.0);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "rear_roof_spar_3_1.75\"_095" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    // Crossbars in this stretch sit at z -1.1264, -1.4916, -1.8567 and -2.2234.
                    // The first three are about 0.365 apart, and the last gap is about 0.367.
                    vecs[0] = new Vec3(0.7290590822222038,0.6586055394971005,-1.1263992603811999);
                    vecs[1] = new Vec3(-0.7289976594149874,0.6586055394988509,-1.126399259608783);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.0444);
                    object.setTubeWall(0.0);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "rear_roof_spar_3_1.75\"" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    // Uses the same ±0.7188 x span as the crossbar at z -2.2234, while its
                    // neighbours at -1.1264 and -1.4916 span ±0.729.
                    vecs[0] = new Vec3(0.718859367297213,0.6586055397728962,-1.8566780706100636);
                    vecs[1] = new Vec3(-0.7187979444899966,0.6586055397746465,-1.8566780698376468);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.0444);
                    object.setTubeWall(0.0);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "rear_roof_spar_3_1.75\"_095" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[2];
                    for( int i = 0; i<2; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[2];
                    vecs[0] = new Vec3(0.7290590822222038,0.6586055394971005,-1.491553913071974);
                    vecs[1] = new Vec3(-0.7289976594149874,0.6586055394988509,-1.4915539122995571);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.0444);
                    object.setTubeWall(0.0);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "rear_roof_spar_3_1.75\"" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[3];
                    for( int i = 0; i<3; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[3];
                    vecs[0] = new Vec3(0.7390268244523099,0.8109062007317487,-2.0114705349907602);
                    vecs[1] = new Vec3(0.7390268244528935,0.8109087760289037,-2.2575396602918745);
                    vecs[2] = new Vec3(0.7390268088137698,0.025018312245391916,-2.3255575000785145);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.1524);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "Rear_Left_Side_1.75\"" );
                    window.addObject( info, undo );
                }
                {
                    float[] arr = new float[3];
                    for( int i = 0; i<3; i++ )
                        arr[i] = 0;
                    Vec3[] vecs = new Vec3[3];
                    // The third drop piece of the 184/432 shape, at z ≈ -1.8566. It starts at x
                    // 0.0012 rather than 0.0001 and ends at y 0.0121, z -2.0734.
                    vecs[0] = new Vec3(0.0012161467807435544,0.6077789942803004,-1.8565922813640823);
                    vecs[1] = new Vec3(0.7390268242052109,0.6077789946363085,-1.8565922813866358);
                    vecs[2] = new Vec3(0.7390268167965564,0.01207921490469982,-2.073446642289084);
                    ArcObject object = new ArcObject(vecs, arr, 0, false);
                    object.setTubeDiameter(0.04444997599701225);
                    object.setTubeWall(0.0016509991084604552);
                    object.setBendRadius(0.152);
                    object.setScene(window.getScene());
                    ObjectInfo info = new ObjectInfo( object, new CoordinateSystem(), "rear_side_spar_1_1.75\"" );
                    window.addObject( info, undo );
                }
                // Runs once, after all additions, so the image and tree are rebuilt a single time
                // for the whole batch instead of once per object.
                window.updateImage();
                window.updateTree();
                // Framing comes last so the camera takes in every piece just added.
                window.frameCurrentViewWithCamera();

            }
            catch( Throwable t )
            {
                // Any `Throwable` from any block, including errors as well as exceptions, ends the
                // worker and is only printed. Objects already passed to `addObject` before the
                // failure are not removed here, and the refresh calls above are skipped.
                t.printStackTrace();
            }
        }, "Create-Worker" );
        // The thread is started only after its body and name are fully set up, and `generate`
        // returns right after this.
        worker.start();
    }
}
