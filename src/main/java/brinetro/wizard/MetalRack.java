/*
 * Builds one fixed model in the window from hard-coded coordinates: five ArcObject tube paths,
 * four MirrorPlaneObjects and forty-six Curve outlines, 55 objects in all. The single generate
 * method starts a worker thread that adds every object to the window with one shared UndoRecord,
 * links child curves to their tubes only after every object exists, and then refreshes the 3D
 * view, the object tree and the camera. Each block fills a smoothness array and a point array of
 * equal length, builds the geometry, wraps it in an ObjectInfo with a new CoordinateSystem and a
 * name, and adds it. Many parts come in pairs, placed either by reflecting x about roughly 1.383
 * or by shifting x by 21.5.
 */
package brinetro.wizard;

import brinetro.ADSWindow;
import brinetro.UndoRecord;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.ObjectInfo;

/**
 * Holds no state; its only member is the static generate method, so callers never need an
 * instance.
 */
public class MetalRack {

    /**
     * Returns as soon as the worker thread has been started, so the objects appear in the window
     * some time after the call, and nothing reports completion or failure back to the caller. The
     * window passed in is captured by the lambda and used for every add, scene lookup and refresh,
     * so it has to stay usable until the thread finishes. Calling generate twice starts two
     * independent workers, and each adds its own full set of 55 objects.
     */
    public static void generate(ADSWindow window) {
        // The whole build is one straight sequence inside a single try block, so a failure at any
        // step skips every step after it, including the parent linking and the view refresh at the
        // end.
        Thread worker = new Thread(() -> {
            Throwable error = null;
            try {
                // One UndoRecord is created before anything is added, and the same instance is
                // passed to each of the 55 addObject calls. The addChild and setParent calls at
                // the end and the three refresh calls do not receive it.
                UndoRecord undo = new UndoRecord(window, false);

                // Declared outside its brace block so the linking code at the end can still reach
                // it; the braces keep smoothness, points and arcObject local, which lets every
                // following block reuse those three names without clashing.
                ObjectInfo backTube;
                {
                    // A new float array already holds 0.0f in every slot, so after this loop every
                    // entry is still zero. The array is sized to the point count, four here, and
                    // every block in the method keeps the smoothness length equal to the point
                    // length.
                    float[] smoothness = new float[4];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    // Four corners of an open path lying in the z = 0 plane: up the left side from
                    // y ≈ 0 to y = 19 at x ≈ -9.367, across the top to x ≈ 12.133, and back down
                    // to y ≈ 0. The two sides are 12.1329 - (-9.3671) = 21.5 apart, the same x
                    // distance used below to shift the right-hand slot and notch outlines from
                    // their left-hand counterparts.
                    Vec3[] points = new Vec3[4];
                    points[0] = new Vec3(-9.367095038567028, 1.3200329824769597e-06, 0.0);
                    points[1] = new Vec3(-9.367092443883347, 19.0000037065415, 0.0);
                    points[2] = new Vec3(12.132907933665514, 18.999999963979135, 0.0);
                    points[3] = new Vec3(12.13290773464212, 2.6332751268398624e-07, 0.0);

                    // The smoothness and point arrays go in together, followed by 0 and false; all
                    // five ArcObject blocks pass those same last two arguments, while every Curve
                    // block passes 0 and true instead.
                    ArcObject arcObject = new ArcObject(points, smoothness, 0, false);

                    // Diameter 1.75 and wall 0.065 are set identically on all five tubes. Half the
                    // diameter is 0.875 and 0.875 - 0.065 = 0.81; both of these radii recur below,
                    // in the 0.81 notch circles and in the back markers that run from z = -0.81 to
                    // z = -0.875.
                    arcObject.setTubeDiameter(1.75);
                    arcObject.setTubeWall(0.065);
                    // The back tube and both arms use 6.0 here, while the two straight supports
                    // use 0.1441.
                    arcObject.setBendRadius(6.0);
                    // Only the five ArcObjects receive the window's scene before being wrapped;
                    // the curves and mirror planes in this method are added without any setScene
                    // call.
                    arcObject.setScene(window.getScene());

                    // Every object gets its own new no-argument CoordinateSystem, so all placement
                    // in this method lives in the point coordinates themselves. Names are not
                    // unique: four objects are named Marker Start 1, and Notch 0 32, Notch slot 0
                    // 12 and Mirror Plane 1 each appear twice, so code that looks objects up by
                    // name would find more than one.
                    backTube = new ObjectInfo(arcObject, new CoordinateSystem(), "Arc Tube Back");
                    // Added before any parent link exists; the back tube becomes a parent only in
                    // the linking section at the end, which needs all of its 18 children to have
                    // been built first.
                    window.addObject(backTube, undo);
                }

                // Kept in scope for the linking section, where it receives 12 child outlines and
                // markers.
                ObjectInfo upperArm;
                {
                    float[] smoothness = new float[5];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[5];
                    // Five points forming a symmetric arch. The end points at x ≈ -9.367 and x ≈
                    // 12.133 sit at y ≈ 11.398, z ≈ 0.03, on the back tube's two legs; points 1
                    // and 3 rise to z ≈ 15.13, and point 2 sits at x = 1.3829119, exactly halfway,
                    // since (-9.3671739 + 12.1329978) / 2 = 1.3829119. Points 0 and 4, and points
                    // 1 and 3, share y and z, so the arch is mirror-symmetric about that x.
                    points[0] = new Vec3(-9.367173890933092, 11.397833055755736, 0.03078394447038857);
                    points[1] = new Vec3(-9.367173890933133, 11.1580988153558, 15.134120697261576);
                    points[2] = new Vec3(1.382911937338299, 16.76204379323234, 19.763450307196145);
                    points[3] = new Vec3(12.132997765609728, 11.1580988153558, 15.134120697261576);
                    points[4] = new Vec3(12.132997765609689, 11.397833055755736, 0.03078394447038857);

                    ArcObject arcObject = new ArcObject(points, smoothness, 0, false);

                    arcObject.setTubeDiameter(1.75);
                    arcObject.setTubeWall(0.065);
                    arcObject.setBendRadius(6.0);
                    arcObject.setScene(window.getScene());

                    upperArm = new ObjectInfo(arcObject, new CoordinateSystem(), "Arc Tube Upper Arm");
                    window.addObject(upperArm, undo);
                }

                {
                    // Not stored in a named variable, so no parent link is ever made for this
                    // mirror plane and it stays outside the hierarchy built at the end.
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // Two points 1.4926 apart, mostly along x, at y ≈ 16.70 and z ≈ 19.48; their
                    // midpoint x is (0.6293 + 2.1219) / 2 ≈ 1.376, close to the upper arm's middle
                    // point at (1.383, 16.76, 19.76).
                    points[0] = new Vec3(0.6292792273191032, 16.70092521341597, 19.484691102181905);
                    points[1] = new Vec3(2.1218660221063517, 16.697172954041758, 19.484691102181905);

                    // Built with the same (points, smoothness, 0, false) argument pattern as the
                    // tubes, but no tube setters or setScene call are applied to it.
                    MirrorPlaneObject mirrorPlaneObject = new MirrorPlaneObject(points, smoothness, 0, false);

                    ObjectInfo newObj = new ObjectInfo(mirrorPlaneObject, new CoordinateSystem(), "Mirror Plane 1");
                    window.addObject(newObj, undo);
                }

                // Kept in scope for the linking section, where it receives 15 children: slot
                // outlines, notch outlines, markers and a mirror plane.
                ObjectInfo lowerArm;
                {
                    float[] smoothness = new float[5];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[5];
                    // Another symmetric arch, lower and taller than the upper arm: the ends sit at
                    // y ≈ 1.264, z ≈ 0.06 on the back tube's legs, points 1 and 3 reach z ≈ 18.40,
                    // and point 2 peaks at y ≈ 9.85, z ≈ 23.14. Its middle x is (-9.3671739 +
                    // 12.1331262) / 2 = 1.3829762, the reflection centre used by this arm's copied
                    // slots, notches and markers.
                    points[0] = new Vec3(-9.367173890933092, 1.263628678114955, 0.06149189898121055);
                    points[1] = new Vec3(-9.367057387709467, 0.9104737767653865, 18.40416469091825);
                    points[2] = new Vec3(1.3829761772781386, 9.851598473637845, 23.143005634001028);
                    points[3] = new Vec3(12.133009742265743, 0.9104737767653865, 18.40416469091825);
                    points[4] = new Vec3(12.133126245489368, 1.263628678114955, 0.06149189898121055);

                    ArcObject arcObject = new ArcObject(points, smoothness, 0, false);

                    arcObject.setTubeDiameter(1.75);
                    arcObject.setTubeWall(0.065);
                    arcObject.setBendRadius(6.0);
                    arcObject.setScene(window.getScene());

                    lowerArm = new ObjectInfo(arcObject, new CoordinateSystem(), "Arc Tube Lower Arm");
                    window.addObject(lowerArm, undo);
                }

                // Kept in scope so it can become the parent of the two notch outlines at its ends.
                ObjectInfo support;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // A straight two-point path along y at x ≈ -9.367 and z ≈ 3.0, running from y
                    // ≈ 11.243 down to y ≈ 1.286, about 9.957 long. That places it between the
                    // heights where the upper arm (y ≈ 11.398) and lower arm (y ≈ 1.264) meet the
                    // back tube's left leg.
                    points[0] = new Vec3(-9.367092355006744, 11.242813234409153, 2.9999999945460507);
                    points[1] = new Vec3(-9.367090987746737, 1.28590147439912, 2.9999999945460507);

                    ArcObject arcObject = new ArcObject(points, smoothness, 0, false);

                    arcObject.setTubeDiameter(1.75);
                    arcObject.setTubeWall(0.065);
                    // Bend radius 0.1441 instead of the 6.0 used on the back tube and arms; with
                    // only two points this path has no interior corner.
                    arcObject.setBendRadius(0.1441);
                    arcObject.setScene(window.getScene());

                    support = new ObjectInfo(arcObject, new CoordinateSystem(), "Arc Tube Support");
                    window.addObject(support, undo);
                }

                // Kept in scope because it becomes the parent of mirrorSupport, its only child.
                ObjectInfo supportMirrorPlane;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // Both points share x = 1.3828969 and z ≈ -2.446 and differ only in y (8.907
                    // versus 6.612, 2.295 apart), so the segment runs along y at the x midpoint
                    // between the back tube's legs.
                    points[0] = new Vec3(1.3828969461721896, 8.906892831515467, -2.446167270433218);
                    points[1] = new Vec3(1.3828969461721896, 6.611843930785054, -2.446167270433218);

                    MirrorPlaneObject mirrorPlaneObject = new MirrorPlaneObject(points, smoothness, 0, false);

                    supportMirrorPlane = new ObjectInfo(mirrorPlaneObject, new CoordinateSystem(), "Mirror Plane 2");
                    window.addObject(supportMirrorPlane, undo);
                }

                // Kept in scope so it can be linked under supportMirrorPlane.
                ObjectInfo mirrorSupport;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // The support path with x reflected about the mirror plane's x: 2 × 1.3828969
                    // - (-9.3670924) = 12.1328862. Both of its y values are 0.264 lower than the
                    // support's (11.2428 becomes 10.9788, 1.2859 becomes 1.0219), while z stays at
                    // 3.0.
                    points[0] = new Vec3(12.132886247351124, 10.978825074050004, 2.9999999945460507);
                    points[1] = new Vec3(12.132884880091117, 1.0219133140399703, 2.9999999945460507);

                    ArcObject arcObject = new ArcObject(points, smoothness, 0, false);

                    arcObject.setTubeDiameter(1.75);
                    arcObject.setTubeWall(0.065);
                    arcObject.setBendRadius(0.1441);
                    arcObject.setScene(window.getScene());

                    mirrorSupport = new ObjectInfo(arcObject, new CoordinateSystem(), "MIRROR Arc Tube Support");
                    window.addObject(mirrorSupport, undo);
                }

                // Kept in scope so it can be linked under the back tube.
                ObjectInfo backEndNotch;
                {
                    float[] smoothness = new float[32];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[32];
                    // 32 points on a circle of radius 0.81 in the plane y ≈ 0.118, centred at x ≈
                    // -9.367, z ≈ 0, which is the back tube's first point. x spans -10.177 to
                    // -8.557, that is -9.367 ± 0.81, and z spans -0.81 to +0.81; a quarter turn
                    // takes 8 points, so the points step 360 / 32 = 11.25 degrees, reaching z =
                    // -0.81 at index 7 and z = +0.81 at index 23.
                    points[0] = new Vec3(-10.161532695885306, 0.11812445530844252, -0.1579502164484677);
                    points[1] = new Vec3(-10.115440559599124, 0.11812292950519167, -0.3099010967523635);
                    points[2] = new Vec3(-10.04058992461668, 0.11812151889284829, -0.4499401537886638);
                    points[3] = new Vec3(-9.939857258863633, 0.11812027768045232, -0.5726857651302719);
                    points[4] = new Vec3(-9.81711366219334, 0.11811925356709997, -0.6734208857698614);
                    points[5] = new Vec3(-9.677076102190439, 0.11811848590889364, -0.7482743215141595);
                    points[6] = new Vec3(-9.525126143751873, 0.1181180042065081, -0.794369496805803);
                    points[7] = new Vec3(-9.36710313856592, 0.11811782697149477, -0.8099349999088066);
                    points[8] = new Vec3(-9.20907982210155, 0.11811796101489604, -0.794372657268156);
                    points[9] = new Vec3(-9.057128941789996, 0.11811840118550089, -0.7482805209840696);
                    points[10] = new Vec3(-8.917089884746593, 0.11811913056779678, -0.6734298860051768);
                    points[11] = new Vec3(-8.79434427339871, 0.11812012113203364, -0.5726972202569967);
                    points[12] = new Vec3(-8.693609152753918, 0.11812133481138178, -0.4499536235927022);
                    points[13] = new Vec3(-8.618755717005687, 0.11812272496482658, -0.30991606359670026);
                    points[14] = new Vec3(-8.572660541711532, 0.11812423816954899, -0.15796610516566856);
                    points[15] = new Vec3(-8.557095038607534, 0.11812581627393927, 5.69000124071209e-05);
                    points[16] = new Vec3(-8.572657381248748, 0.11812739863233292, 0.158080216468855);
                    points[17] = new Vec3(-8.61874951753493, 0.11812892443558377, 0.3100310967727506);
                    points[18] = new Vec3(-8.693600152517373, 0.11813033504792715, 0.45007015380905085);
                    points[19] = new Vec3(-8.794332818270421, 0.11813157626032313, 0.5728157651506591);
                    points[20] = new Vec3(-8.917076414940714, 0.11813260037367547, 0.6735508857902486);
                    points[21] = new Vec3(-9.057113974943615, 0.1181333680318818, 0.7484043215345465);
                    points[22] = new Vec3(-9.209063933382179, 0.11813384973426734, 0.7944994968261903);
                    points[23] = new Vec3(-9.367086938568134, 0.11813402696928067, 0.8100649999291938);
                    points[24] = new Vec3(-9.525110255032503, 0.1181338929258794, 0.7945026572885432);
                    points[25] = new Vec3(-9.677061135344058, 0.11813345275527455, 0.7484105210044567);
                    points[26] = new Vec3(-9.81710019238746, 0.11813272337297866, 0.6735598860255642);
                    points[27] = new Vec3(-9.939845803735341, 0.1181317328087418, 0.572827220277384);
                    points[28] = new Vec3(-10.040580924380135, 0.11813051912939367, 0.4500836236130894);
                    points[29] = new Vec3(-10.115434360128367, 0.11812912897594886, 0.31004606361708786);
                    points[30] = new Vec3(-10.161529535422522, 0.11812761577122645, 0.15809610518605585);
                    points[31] = new Vec3(-10.17709503852652, 0.11812603766683617, 7.310000798007358e-05);

                    // Every one of the 46 Curve blocks builds its outline with 0 and true as the
                    // last two arguments.
                    Curve curve = new Curve(points, smoothness, 0, true);

                    backEndNotch = new ObjectInfo(curve, new CoordinateSystem(), "Notch 0 32 End 1");
                    window.addObject(backEndNotch, undo);
                }

                // Kept in scope so it can be linked under the support.
                ObjectInfo supportNotchUpper;
                {
                    float[] smoothness = new float[38];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[38];
                    // 38 points around x ≈ -9.367 spanning x from -10.169 to -8.566 and z from
                    // about 2.19 to 3.875, centred near z ≈ 3.03. y varies between about 10.48 and
                    // 11.01 along the loop, so the outline is not flat; it sits at the support's
                    // upper end, y ≈ 11.24, z = 3.0.
                    points[0] = new Vec3(-8.693606407514274, 10.793627121559506, 3.4500639108943822);
                    points[1] = new Vec3(-8.748415637135768, 10.72411698079863, 3.6187984281694017);
                    points[2] = new Vec3(-8.881003112869774, 10.613531132363148, 3.727598969168024);
                    points[3] = new Vec3(-9.032273858957046, 10.531355005198442, 3.808447132039596);
                    points[4] = new Vec3(-9.196414625459052, 10.480746633550824, 3.8582327412594886);
                    points[5] = new Vec3(-9.281766100114691, 10.701143113835707, 3.8666365479529503);
                    points[6] = new Vec3(-9.36711757477033, 10.780650766455594, 3.875040354646412);
                    points[7] = new Vec3(-9.452461219378874, 10.70113128985669, 3.866633963080524);
                    points[8] = new Vec3(-9.537804863987418, 10.480722985592791, 3.858227571514636);
                    points[9] = new Vec3(-9.70194834455501, 10.531305582100421, 3.808433906495211);
                    points[10] = new Vec3(-9.853223497813584, 10.613454231409285, 3.7275745350393414);
                    points[11] = new Vec3(-9.98581690445905, 10.724008781050532, 3.618756837413361);
                    points[12] = new Vec3(-10.040587179351277, 10.793439310201151, 3.450050439206702);
                    points[13] = new Vec3(-10.138483903256002, 10.9447677819002, 3.2340374552811695);
                    points[14] = new Vec3(-10.161529977486644, 10.989101934640722, 3.1580624584630606);
                    points[15] = new Vec3(-10.168538453215161, 11.003355457827551, 3.0868970769944792);
                    points[16] = new Vec3(-10.168536873330897, 11.006139937180372, 2.9131832837443437);
                    points[17] = new Vec3(-10.161526817718133, 10.994167344511942, 2.8420161874510237);
                    points[18] = new Vec3(-10.138479224317294, 10.952268566276697, 2.766040789240226);
                    points[19] = new Vec3(-10.040578181092652, 10.807870246816982, 2.550026806024312);
                    points[20] = new Vec3(-9.939843046376058, 10.705397669494676, 2.4272821846223858);
                    points[21] = new Vec3(-9.81709742283784, 10.616625997189008, 2.326548631147908);
                    points[22] = new Vec3(-9.677058356471584, 10.54873567030696, 2.2516973172588375);
                    points[23] = new Vec3(-9.525107470290278, 10.505991275079147, 2.205604753526815);
                    points[24] = new Vec3(-9.4461125225303, 10.686191687182987, 2.1978251514650626);
                    points[25] = new Vec3(-9.367117574770322, 10.778336581996204, 2.19004554940331);
                    points[26] = new Vec3(-9.28808936170699, 10.6862052091553, 2.197826731832108);
                    points[27] = new Vec3(-9.209061148643661, 10.506018319023774, 2.2056079142609057);
                    points[28] = new Vec3(-9.05711119607965, 10.548797684211115, 2.251703517351443);
                    points[29] = new Vec3(-8.917073645404924, 10.616726862653717, 2.326557632395571);
                    points[30] = new Vec3(-8.794330060931381, 10.70554523699696, 2.427293641229488);
                    points[31] = new Vec3(-8.693597409258668, 10.808079989811015, 2.5500402779313043);
                    points[32] = new Vec3(-8.595700725977018, 10.952584333559855, 2.766056220184998);
                    points[33] = new Vec3(-8.572654663589116, 10.99449359178458, 2.84203207943722);
                    points[34] = new Vec3(-8.565706206993358, 11.006364771370315, 2.912588311620153);
                    points[35] = new Vec3(-8.565707786876803, 11.003554824387463, 3.0875208007715815);
                    points[36] = new Vec3(-8.572657823356009, 10.989416357373898, 3.1580783503310057);
                    points[37] = new Vec3(-8.595705404913321, 10.94506603957937, 3.234052886050849);

                    // Unlike the 32-point circles, this outline has 38 points, and the smoothness
                    // array above is sized to match.
                    Curve curve = new Curve(points, smoothness, 0, true);

                    supportNotchUpper = new ObjectInfo(curve, new CoordinateSystem(), "Notch 0 34");
                    window.addObject(supportNotchUpper, undo);
                }

                // Kept in scope so it can be linked under the support alongside the upper notch.
                ObjectInfo supportNotchLower;
                {
                    float[] smoothness = new float[36];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[36];
                    // 36 points at the support's lower end: x spans -10.177 to -8.557, which is
                    // -9.367 ± 0.81, z runs from about 2.125 to 3.81, centred near 2.97, and y
                    // varies between about 1.556 and 2.097 rather than lying in one plane.
                    points[0] = new Vec3(-9.367099198391593, 1.8706602657226152, 3.809958267408115);
                    points[1] = new Vec3(-9.28808753910505, 1.8629822525284025, 3.802177019307205);
                    points[2] = new Vec3(-9.209075879818508, 2.07628753451613, 3.7943957712062946);
                    points[3] = new Vec3(-9.057124993613655, 2.0333716937297974, 3.748303205759815);
                    points[4] = new Vec3(-8.917085927211431, 1.9652194420206353, 3.6734518892514916);
                    points[5] = new Vec3(-8.794340303625365, 1.8760992868427584, 3.572718332292194);
                    points[6] = new Vec3(-8.69360516884935, 1.7731940327037952, 3.4499737065634983);
                    points[7] = new Vec3(-8.595704125520788, 1.6280389283547498, 3.2339597157797337);
                    points[8] = new Vec3(-8.572656532088233, 1.5859091371865084, 3.1579843152588047);
                    points[9] = new Vec3(-8.5570910249339, 1.5564177622462507, 2.9999610151512415);
                    points[10] = new Vec3(-8.572653372187972, 1.5900151701369158, 2.841938034653007);
                    points[11] = new Vec3(-8.595699446386998, 1.6341190815085527, 2.7659630355324785);
                    points[12] = new Vec3(-8.693596170215566, 1.7848928953824652, 2.5499500460603675);
                    points[13] = new Vec3(-8.748481639142984, 1.8539671196526182, 2.3811491050211857);
                    points[14] = new Vec3(-8.881080723303649, 1.9642035869109928, 2.2723613346905944);
                    points[15] = new Vec3(-9.032360095292127, 2.0461143888602624, 2.1915286225238217);
                    points[16] = new Vec3(-9.196506173681344, 2.0965517002679874, 2.1417603256933115);
                    points[17] = new Vec3(-9.281794262539236, 1.874515168896115, 2.1333594061565204);
                    points[18] = new Vec3(-9.36708235139713, 1.8830216799242365, 2.1249584866197293);
                    points[19] = new Vec3(-9.452434450171113, 1.87451417664243, 2.133363987848008);
                    points[20] = new Vec3(-9.537786548945096, 2.096549715760617, 2.1417694890762866);
                    points[21] = new Vec3(-9.701931011493262, 2.046123596137514, 2.1915598727806014);
                    points[22] = new Vec3(-9.853207759399481, 1.964226347301778, 2.2724162212310475);
                    points[23] = new Vec3(-9.985803312079106, 1.8540082364524535, 2.3812312703314604);
                    points[24] = new Vec3(-10.040576942107593, 1.785105847687904, 2.5499365783803247);
                    points[25] = new Vec3(-10.13847794481427, 1.6344367835486224, 2.765947610922397);
                    points[26] = new Vec3(-10.16152552640382, 1.5903212796945692, 2.841922148990378);
                    points[27] = new Vec3(-10.17709102493117, 1.5569877581625704, 2.9999448208489836);
                    points[28] = new Vec3(-10.161528686302443, 1.5862034222328383, 3.157968429477931);
                    points[29] = new Vec3(-10.138482623945638, 1.6283391208324993, 3.2339442909945557);
                    points[30] = new Vec3(-10.040585940738373, 1.7733850534256823, 3.4499602386641306);
                    points[31] = new Vec3(-9.939853289107308, 1.8762231059913654, 3.5727068783989604);
                    points[32] = new Vec3(-9.817109704668788, 1.9652965906958881, 3.673442889783971);
                    points[33] = new Vec3(-9.677072154019667, 2.0334121861126286, 3.748297006692286);
                    points[34] = new Vec3(-9.525122201470012, 2.0762961107284816, 3.794392610828406);
                    points[35] = new Vec3(-9.446110699930802, 1.8629865406345785, 3.8021754391182605);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    supportNotchLower = new ObjectInfo(curve, new CoordinateSystem(), "Notch 0 32");
                    window.addObject(supportNotchLower, undo);
                }

                // Kept in scope so it can be linked under the lower arm.
                ObjectInfo lowerSlot1;
                {
                    float[] smoothness = new float[6];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[6];
                    // A six-point outline 0.341 wide in x, from -9.538 to -9.197 and centred on
                    // -9.367, with y ≈ 2.10 to 2.11. Points 0 to 2 run in +x at z ≈ 2.13, and
                    // points 3 to 5 come back in -x at z ≈ 2.20, so the loop has two rows about
                    // 0.07 apart.
                    points[0] = new Vec3(-9.537914236903907, 2.096763509152878, 2.1364275966471538);
                    points[1] = new Vec3(-9.367210916732986, 2.113585035712504, 2.1243701015337497);
                    points[2] = new Vec3(-9.196506173681344, 2.096777957126012, 2.136427596647155);
                    points[3] = new Vec3(-9.196506173681346, 2.0964346250032113, 2.20760127066225);
                    points[4] = new Vec3(-9.367210916732986, 2.113241703589703, 2.195543775548845);
                    points[5] = new Vec3(-9.537914236903907, 2.096420177030077, 2.207601270662249);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    lowerSlot1 = new ObjectInfo(curve, new CoordinateSystem(), "Notch slot 0 12");
                    window.addObject(lowerSlot1, undo);
                }

                // Kept in scope so it can be linked under the lower arm.
                ObjectInfo lowerSlot1Copy;
                {
                    float[] smoothness = new float[6];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[6];
                    // lowerSlot1 with x reflected about the lower arm's middle x: 2 × 1.382976 -
                    // (-9.537914) = 12.303866, which is point 0 here; y and z are copied
                    // unchanged, so each point keeps its index but now sits at the arm's other
                    // end.
                    points[0] = new Vec3(12.303866591460183, 2.096763509152878, 2.1364275966471538);
                    points[1] = new Vec3(12.133163271289263, 2.113585035712504, 2.1243701015337497);
                    points[2] = new Vec3(11.96245852823762, 2.096777957126012, 2.136427596647155);
                    points[3] = new Vec3(11.962458528237622, 2.0964346250032113, 2.20760127066225);
                    points[4] = new Vec3(12.133163271289263, 2.113241703589703, 2.195543775548845);
                    points[5] = new Vec3(12.303866591460183, 2.096420177030077, 2.207601270662249);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    lowerSlot1Copy = new ObjectInfo(curve, new CoordinateSystem(), "Notch slot 0 12 REPLICATED 61");
                    window.addObject(lowerSlot1Copy, undo);
                }

                // Kept in scope so it can be linked under the lower arm.
                ObjectInfo lowerSlot2;
                {
                    float[] smoothness = new float[6];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[6];
                    // Same 0.341 width and x centre as lowerSlot1, but at z ≈ 3.786 to 3.878 and y
                    // ≈ 2.075 to 2.092, near the top of supportNotchLower, which reaches z ≈ 3.81.
                    points[0] = new Vec3(-9.196506173681344, 2.0748403936356046, 3.8780319280206736);
                    points[1] = new Vec3(-9.36721091673299, 2.0916474722220983, 3.878031928020673);
                    points[2] = new Vec3(-9.53791423690391, 2.074825945662473, 3.878031928020675);
                    points[3] = new Vec3(-9.537914236903909, 2.0751438786462835, 3.7860665647472063);
                    points[4] = new Vec3(-9.367210916732992, 2.091965405205909, 3.7860665647472045);
                    points[5] = new Vec3(-9.19650617368134, 2.0751583266194147, 3.7860665647472063);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    lowerSlot2 = new ObjectInfo(curve, new CoordinateSystem(), "Notch slot 0 12");
                    window.addObject(lowerSlot2, undo);
                }

                // Kept in scope so it can be linked under the lower arm.
                ObjectInfo lowerSlot2Copy;
                {
                    float[] smoothness = new float[6];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[6];
                    // lowerSlot2 reflected the same way as the first copy: 2 × 1.382976 -
                    // (-9.196506) = 11.962458 for point 0, with y and z unchanged.
                    points[0] = new Vec3(11.96245852823762, 2.0748403936356046, 3.8780319280206736);
                    points[1] = new Vec3(12.133163271289266, 2.0916474722220983, 3.878031928020673);
                    points[2] = new Vec3(12.303866591460187, 2.074825945662473, 3.878031928020675);
                    points[3] = new Vec3(12.303866591460185, 2.0751438786462835, 3.7860665647472063);
                    points[4] = new Vec3(12.133163271289268, 2.091965405205909, 3.7860665647472045);
                    points[5] = new Vec3(11.962458528237617, 2.0751583266194147, 3.7860665647472063);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    lowerSlot2Copy = new ObjectInfo(curve, new CoordinateSystem(), "Notch slot 0 12 REPLICATED 63");
                    window.addObject(lowerSlot2Copy, undo);
                }

                // Holds the same two points and the same name, Marker Start 3, as
                // lowerMarkerStart3 further down, and both are linked under the lower arm.
                ObjectInfo lowerFirstMarkerStart3;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // The two points are 0.065 apart, √(0.0418² + 0.0498² + 0.0010²) ≈ 0.065, the
                    // same length as the tube wall value; every marker segment in this method has
                    // that length.
                    points[0] = new Vec3(9.37474452018825, 4.258030601634843, 19.86167959875692);
                    points[1] = new Vec3(9.416553865228538, 4.307790628961172, 19.86263790339793);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    lowerFirstMarkerStart3 = new ObjectInfo(curve, new CoordinateSystem(), "Marker Start 3");
                    window.addObject(lowerFirstMarkerStart3, undo);
                }

                // Holds the same two points and the same name, Marker End 3, as lowerMarkerEnd3
                // further down.
                ObjectInfo lowerFirstMarkerEnd3;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    points[0] = new Vec3(12.654047102788134, 1.6172528568292723, 13.913341065062058);
                    points[1] = new Vec3(12.695856447828422, 1.6670128841556018, 13.91429936970307);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    lowerFirstMarkerEnd3 = new ObjectInfo(curve, new CoordinateSystem(), "Marker End 3");
                    window.addObject(lowerFirstMarkerEnd3, undo);
                }

                // Kept in scope so it can be linked under the upper arm.
                ObjectInfo upperSlot2;
                {
                    float[] smoothness = new float[6];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[6];
                    // Six points 0.341 wide in x around -9.367, at y ≈ 10.49 to 10.51 and z from
                    // 2.118 to 2.214, just below the lower z edge of supportNotchUpper at about
                    // 2.19; although it lies along the support, it is linked under the upper arm.
                    points[0] = new Vec3(-9.537822688280148, 10.507501354697808, 2.1183239233149975);
                    points[1] = new Vec3(-9.367117574770322, 10.490697298900269, 2.1183239233150015);
                    points[2] = new Vec3(-9.196414625459047, 10.507523331003139, 2.118323923315001);
                    points[3] = new Vec3(-9.196414625459045, 10.50713130253675, 2.2139321990926764);
                    points[4] = new Vec3(-9.367117574770322, 10.490305270433883, 2.2139321990926755);
                    points[5] = new Vec3(-9.537822688280151, 10.507109326231422, 2.2139321990926724);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    upperSlot2 = new ObjectInfo(curve, new CoordinateSystem(), "Notch slot 0 2");
                    window.addObject(upperSlot2, undo);
                }

                // Kept in scope so it can be linked under the upper arm.
                ObjectInfo upperSlot3;
                {
                    float[] smoothness = new float[6];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[6];
                    // Same x span as upperSlot2 but at z ≈ 3.793 to 3.876, matching the top of
                    // supportNotchUpper at about 3.875, so the two slot outlines bracket that
                    // notch in z.
                    points[0] = new Vec3(-9.196414625459052, 10.48089100743131, 3.7928868871514543);
                    points[1] = new Vec3(-9.367117574770326, 10.46406497532844, 3.7928868871514534);
                    points[2] = new Vec3(-9.537822688280155, 10.480869031125982, 3.792886887151454);
                    points[3] = new Vec3(-9.537822688280157, 10.480445517700137, 3.8756288020560223);
                    points[4] = new Vec3(-9.367117574770328, 10.463641461902599, 3.8756288020560277);
                    points[5] = new Vec3(-9.196414625459052, 10.48046749400547, 3.8756288020560263);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    upperSlot3 = new ObjectInfo(curve, new CoordinateSystem(), "Notch slot 0 3");
                    window.addObject(upperSlot3, undo);
                }

                // Kept in scope so it can be linked under the back tube.
                ObjectInfo backNotch100;
                {
                    float[] smoothness = new float[32];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[32];
                    // A 32-point circle of radius 0.81 around x = 12.1329, z = 0 in the plane y ≈
                    // 0.118, which is the back tube's last point; x spans 11.3229 to 12.9429. It
                    // starts at minimum x and reaches z = +0.81 first, at index 8, while
                    // backEndNotch starts near minimum x and reaches z = -0.81 first.
                    points[0] = new Vec3(11.322907734682621, 0.1181248788306012, -7.310000323703156e-05);
                    points[1] = new Vec3(11.338470077323635, 0.11812329843442194, 0.15795021645325);
                    points[2] = new Vec3(11.384562213609627, 0.11812177844280848, 0.30990109675726196);
                    points[3] = new Vec3(11.459412848591894, 0.11812037726818327, 0.44994015379375113);
                    points[4] = new Vec3(11.560145514344788, 0.11811914875690478, 0.5726857651356132);
                    points[5] = new Vec3(11.682889111014955, 0.11811814011996903, 0.6734208857755123);
                    points[6] = new Vec3(11.822926671017763, 0.11811739011872925, 0.7482743215201634);
                    points[7] = new Vec3(11.97487662945627, 0.11811692757531413, 0.7943694968121902);
                    points[8] = new Vec3(12.132899634642207, 0.11811677026500535, 0.8099349999155921);
                    points[9] = new Vec3(12.290922951106596, 0.11811692423315025, 0.7943726572753401);
                    points[10] = new Vec3(12.442873831418211, 0.11811738356284097, 0.7482805209916369);
                    points[11] = new Vec3(12.58291288846171, 0.1181181306022935, 0.6734298860130973);
                    points[12] = new Vec3(12.705658499809719, 0.11811913664320096, 0.5726972202652267);
                    points[13] = new Vec3(12.806393620454669, 0.11812036302397567, 0.44995362360118624);
                    points[14] = new Vec3(12.881247056203076, 0.11812176261549213, 0.309916063605373);
                    points[15] = new Vec3(12.927342231497423, 0.11812328163223386, 0.15796610517445758);
                    points[16] = new Vec3(12.94290773460162, 0.1181248616992382, -5.690000357884883e-05);
                    points[17] = new Vec3(12.927345391960607, 0.11812644209541746, -0.15808021646006598);
                    points[18] = new Vec3(12.881253255674615, 0.11812796208703093, -0.31003109676407775);
                    points[19] = new Vec3(12.806402620692348, 0.11812936326165614, -0.4500701538005668);
                    points[20] = new Vec3(12.705669954939454, 0.11813059177293463, -0.572815765142429);
                    points[21] = new Vec3(12.582926358269287, 0.11813160040987038, -0.6735508857823281);
                    points[22] = new Vec3(12.44288879826648, 0.11813235041111016, -0.748404321526979);
                    points[23] = new Vec3(12.290938839827971, 0.11813281295452528, -0.7944994968190061);
                    points[24] = new Vec3(12.132915834642034, 0.11813297026483406, -0.810064999922408);
                    points[25] = new Vec3(11.974892518177645, 0.11813281629668916, -0.7945026572821561);
                    points[26] = new Vec3(11.82294163786603, 0.11813235696699843, -0.7484105209984526);
                    points[27] = new Vec3(11.682902580822532, 0.11813160992754591, -0.6735598860199132);
                    points[28] = new Vec3(11.560156969474523, 0.11813060388663844, -0.5728272202720427);
                    points[29] = new Vec3(11.459421848829573, 0.11812937750586373, -0.4500836236080021);
                    points[30] = new Vec3(11.384568413081166, 0.11812797791434727, -0.3100460636121893);
                    points[31] = new Vec3(11.338473237786818, 0.11812645889760555, -0.15809610518127357);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    backNotch100 = new ObjectInfo(curve, new CoordinateSystem(), "Notch 1 32 100");
                    window.addObject(backNotch100, undo);
                }

                // Kept in scope so it can be linked under the upper arm.
                ObjectInfo upperNotchLeft;
                {
                    float[] smoothness = new float[36];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[36];
                    // 36 points around x ≈ -9.367 with x from -10.177 to -8.557, that is ± 0.81, y
                    // from 10.51 to 12.19 and z from 0.33 to 0.86. The two x extremes, indices 0
                    // and 18, share y ≈ 11.393, close to the upper arm's first point at y ≈
                    // 11.398.
                    points[0] = new Vec3(-10.177173889326689, 11.393044203957572, 0.3292689292159814);
                    points[1] = new Vec3(-10.161600014254955, 11.234501395368397, 0.3608146249532842);
                    points[2] = new Vec3(-10.138548401519106, 11.157833526549211, 0.4039409079926588);
                    points[3] = new Vec3(-10.040635934011505, 10.93945040619029, 0.5519008660171938);
                    points[4] = new Vec3(-9.985805814167092, 10.769626555818235, 0.618711924481298);
                    points[5] = new Vec3(-9.853210261447858, 10.659093169278371, 0.7275291810970401);
                    points[6] = new Vec3(-9.701933513512245, 10.576961336238924, 0.8083871698387162);
                    points[7] = new Vec3(-9.537789050946028, 10.52639047488455, 0.8581785635132952);
                    points[8] = new Vec3(-9.452453917381838, 10.517856670116288, 0.62095134822934);
                    points[9] = new Vec3(-9.36711878381765, 10.509322865348025, 0.6293553491146358);
                    points[10] = new Vec3(-9.281767297538757, 10.51786913620937, 0.6209513561642698);
                    points[11] = new Vec3(-9.196415811259861, 10.526415407070715, 0.8581785793831549);
                    points[12] = new Vec3(-9.03227497594169, 10.577014809170244, 0.8083918388636675);
                    points[13] = new Vec3(-8.881004118113104, 10.659176530689052, 0.7275417818661225);
                    points[14] = new Vec3(-8.748416492006884, 10.76974309293567, 0.6187385688113185);
                    points[15] = new Vec3(-8.693655164752734, 10.939533237762532, 0.5520275830476962);
                    points[16] = new Vec3(-8.595769906118012, 11.157926808753516, 0.404186202739913);
                    points[17] = new Vec3(-8.572727863152807, 11.234597329014562, 0.3610757883495488);
                    points[18] = new Vec3(-8.55717389253949, 11.393137741077538, 0.3298045971045642);
                    points[19] = new Vec3(-8.572747767611228, 11.550682919267906, 0.361109947770597);
                    points[20] = new Vec3(-8.595799380347074, 11.625981698148237, 0.4042367855077984);
                    points[21] = new Vec3(-8.693711847854678, 11.839669430970986, 0.5520878014409618);
                    points[22] = new Vec3(-8.794453471260082, 11.960765678795113, 0.6565091349806789);
                    points[23] = new Vec3(-8.917204419208202, 12.060070113808152, 0.7468778046811888);
                    points[24] = new Vec3(-9.057247441608919, 12.133826348466187, 0.8159519225895808);
                    points[25] = new Vec3(-9.209200763648415, 12.179226251238433, 0.8594214105001521);
                    points[26] = new Vec3(-9.28814269345316, 12.186873886439528, 0.6215660164857857);
                    points[27] = new Vec3(-9.367084623257908, 12.194521521640631, 0.6034607640051909);
                    points[28] = new Vec3(-9.446165853972829, 12.186864125401328, 0.6215538924076329);
                    points[29] = new Vec3(-9.525247084687749, 12.179206729162033, 0.8593971623438464);
                    points[30] = new Vec3(-9.677194600810877, 12.133788508883775, 0.8158757340481896);
                    points[31] = new Vec3(-9.817228194915028, 12.06001549311744, 0.7467474222548907);
                    points[32] = new Vec3(-9.939966454510483, 11.96069655168462, 0.6563185034320576);
                    points[33] = new Vec3(-10.040692617113454, 11.839588796795248, 0.5518226477007051);
                    points[34] = new Vec3(-10.138577875748183, 11.625890170283796, 0.40388096676751495);
                    points[35] = new Vec3(-10.1616199187134, 11.550588170357905, 0.3607741456036262);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    upperNotchLeft = new ObjectInfo(curve, new CoordinateSystem(), "Notch 0 32 Left 1");
                    window.addObject(upperNotchLeft, undo);
                }

                // Kept in scope so it can be linked under the back tube.
                ObjectInfo backSlot4;
                {
                    float[] smoothness = new float[4];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[4];
                    // Four points spanning x from -9.544 to -9.184, about 0.36, y from 12.173 to
                    // 12.262, about 0.09, at z ≈ 0.87, just inside the 0.875 half-diameter; it
                    // lies above the upper arm's end at y ≈ 11.398 on the left leg.
                    points[0] = new Vec3(-9.18385677867019, 12.262425886199768, 0.876522110196056);
                    points[1] = new Vec3(-9.183973910713975, 12.172773575882285, 0.8748426396810793);
                    points[2] = new Vec3(-9.543984883608628, 12.172772538587214, 0.8711361242330615);
                    points[3] = new Vec3(-9.543984883608623, 12.262426410772338, 0.8760925064666508);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    backSlot4 = new ObjectInfo(curve, new CoordinateSystem(), "Notch 0 32 slot 4");
                    window.addObject(backSlot4, undo);
                }

                ObjectInfo backSlot3;
                {
                    float[] smoothness = new float[4];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[4];
                    // backSlot4 moved down in y by 12.262426 - 10.596841 = 1.665585 with x and z
                    // unchanged, so this slot lies below the upper arm's end where backSlot4 lies
                    // above it.
                    points[0] = new Vec3(-9.18385677867019, 10.596840868869805, 0.876522110196056);
                    points[1] = new Vec3(-9.183973910713975, 10.507188558552322, 0.8748426396810793);
                    points[2] = new Vec3(-9.543984883608628, 10.50718752125725, 0.8711361242330615);
                    points[3] = new Vec3(-9.543984883608623, 10.596841393442375, 0.8760925064666508);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    backSlot3 = new ObjectInfo(curve, new CoordinateSystem(), "Notch 0 32 slot 3");
                    window.addObject(backSlot3, undo);
                }

                // Kept in scope so it can be linked under the back tube.
                ObjectInfo backSlot10;
                {
                    float[] smoothness = new float[4];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[4];
                    // backSlot3 shifted +21.5 in x, not reflected: -9.18385678 + 21.5 =
                    // 12.31614322, and the x order of the points is kept, so it sits on the back
                    // tube's right leg.
                    points[0] = new Vec3(12.31614322132981, 10.596840868869805, 0.876522110196056);
                    points[1] = new Vec3(12.316026089286025, 10.507188558552322, 0.8748426396810793);
                    points[2] = new Vec3(11.956015116391372, 10.50718752125725, 0.8711361242330615);
                    points[3] = new Vec3(11.956015116391377, 10.596841393442375, 0.8760925064666508);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    backSlot10 = new ObjectInfo(curve, new CoordinateSystem(), "Notch 0 32 slot 10");
                    window.addObject(backSlot10, undo);
                }

                // Kept in scope so it can be linked under the back tube.
                ObjectInfo backSlot9;
                {
                    float[] smoothness = new float[4];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[4];
                    // backSlot4 shifted +21.5 in x with y and z unchanged, giving the right-leg
                    // slot above the upper arm's end.
                    points[0] = new Vec3(12.31614322132981, 12.262425886199768, 0.876522110196056);
                    points[1] = new Vec3(12.316026089286025, 12.172773575882285, 0.8748426396810793);
                    points[2] = new Vec3(11.956015116391372, 12.172772538587214, 0.8711361242330615);
                    points[3] = new Vec3(11.956015116391377, 12.262426410772338, 0.8760925064666508);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    backSlot9 = new ObjectInfo(curve, new CoordinateSystem(), "Notch 0 32 slot 9");
                    window.addObject(backSlot9, undo);
                }

                // Kept in scope so it can be linked under the lower arm.
                ObjectInfo lowerNotch;
                {
                    float[] smoothness = new float[36];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[36];
                    // upperNotchLeft moved down in y by 11.393044 - 1.288298 = 10.104746 with the
                    // same x values, so it rings the lower arm's end at y ≈ 1.264 instead. Its z
                    // values match upperNotchLeft's at every index except 27, which is 0.6293 here
                    // against 0.6035 there.
                    points[0] = new Vec3(-10.177173889326689, 1.2882983835631805, 0.3292689292159814);
                    points[1] = new Vec3(-10.161600014254955, 1.1297555749740056, 0.3608146249532842);
                    points[2] = new Vec3(-10.138548401519106, 1.0530877061548196, 0.4039409079926588);
                    points[3] = new Vec3(-10.040635934011505, 0.8347045857958975, 0.5519008660171938);
                    points[4] = new Vec3(-9.985805814167092, 0.6648807354238429, 0.618711924481298);
                    points[5] = new Vec3(-9.853210261447858, 0.5543473488839794, 0.7275291810970401);
                    points[6] = new Vec3(-9.701933513512245, 0.4722155158445318, 0.8083871698387162);
                    points[7] = new Vec3(-9.537789050946028, 0.42164465449015864, 0.8581785635132952);
                    points[8] = new Vec3(-9.452453917381838, 0.41311084972189605, 0.62095134822934);
                    points[9] = new Vec3(-9.36711878381765, 0.40457704495363345, 0.6293553491146358);
                    points[10] = new Vec3(-9.281767297538757, 0.4131233158149783, 0.6209513561642698);
                    points[11] = new Vec3(-9.196415811259861, 0.42166958667632315, 0.8581785793831549);
                    points[12] = new Vec3(-9.03227497594169, 0.472268988775852, 0.8083918388636675);
                    points[13] = new Vec3(-8.881004118113104, 0.5544307102946604, 0.7275417818661225);
                    points[14] = new Vec3(-8.748416492006884, 0.664997272541278, 0.6187385688113185);
                    points[15] = new Vec3(-8.693655164752734, 0.8347874173681404, 0.5520275830476962);
                    points[16] = new Vec3(-8.595769906118012, 1.0531809883591237, 0.404186202739913);
                    points[17] = new Vec3(-8.572727863152807, 1.1298515086201704, 0.3610757883495488);
                    points[18] = new Vec3(-8.55717389253949, 1.2883919206831465, 0.3298045971045642);
                    points[19] = new Vec3(-8.572747767611228, 1.4459370988735145, 0.361109947770597);
                    points[20] = new Vec3(-8.595799380347074, 1.5212358777538455, 0.4042367855077984);
                    points[21] = new Vec3(-8.693711847854678, 1.734923610576594, 0.5520878014409618);
                    points[22] = new Vec3(-8.794453471260082, 1.856019858400721, 0.6565091349806789);
                    points[23] = new Vec3(-8.917204419208202, 1.95532429341376, 0.7468778046811888);
                    points[24] = new Vec3(-9.057247441608919, 2.0290805280717947, 0.8159519225895808);
                    points[25] = new Vec3(-9.209200763648415, 2.0744804308440408, 0.8594214105001521);
                    points[26] = new Vec3(-9.28814269345316, 2.0821280660451364, 0.6215660164857857);
                    points[27] = new Vec3(-9.367084623257908, 2.0897757012462392, 0.6293418386406704);
                    points[28] = new Vec3(-9.446165853972829, 2.0821183050069365, 0.6215538924076329);
                    points[29] = new Vec3(-9.525247084687749, 2.074460908767641, 0.8593971623438464);
                    points[30] = new Vec3(-9.677194600810877, 2.0290426884893833, 0.8158757340481896);
                    points[31] = new Vec3(-9.817228194915028, 1.9552696727230483, 0.7467474222548907);
                    points[32] = new Vec3(-9.939966454510483, 1.8559507312902284, 0.6563185034320576);
                    points[33] = new Vec3(-10.040692617113454, 1.7348429764008557, 0.5518226477007051);
                    points[34] = new Vec3(-10.138577875748183, 1.5211443498894042, 0.40388096676751495);
                    points[35] = new Vec3(-10.1616199187134, 1.4458423499635131, 0.3607741456036262);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    lowerNotch = new ObjectInfo(curve, new CoordinateSystem(), "Notch 0 32");
                    window.addObject(lowerNotch, undo);
                }

                // Kept in scope so it can be linked under the lower arm.
                ObjectInfo lowerNotchCopy;
                {
                    float[] smoothness = new float[36];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[36];
                    // lowerNotch with x reflected about 1.382976: 2 × 1.382976 + 10.177174 =
                    // 12.943126 for point 0, with y and z unchanged, placing it at the lower arm's
                    // right end.
                    points[0] = new Vec3(12.943126243882965, 1.2882983835631805, 0.3292689292159814);
                    points[1] = new Vec3(12.92755236881123, 1.1297555749740056, 0.3608146249532842);
                    points[2] = new Vec3(12.904500756075382, 1.0530877061548196, 0.4039409079926588);
                    points[3] = new Vec3(12.80658828856778, 0.8347045857958975, 0.5519008660171938);
                    points[4] = new Vec3(12.751758168723368, 0.6648807354238429, 0.618711924481298);
                    points[5] = new Vec3(12.619162616004134, 0.5543473488839794, 0.7275291810970401);
                    points[6] = new Vec3(12.467885868068521, 0.4722155158445318, 0.8083871698387162);
                    points[7] = new Vec3(12.303741405502304, 0.42164465449015864, 0.8581785635132952);
                    points[8] = new Vec3(12.218406271938115, 0.41311084972189605, 0.62095134822934);
                    points[9] = new Vec3(12.133071138373927, 0.40457704495363345, 0.6293553491146358);
                    points[10] = new Vec3(12.047719652095033, 0.4131233158149783, 0.6209513561642698);
                    points[11] = new Vec3(11.962368165816137, 0.42166958667632315, 0.8581785793831549);
                    points[12] = new Vec3(11.798227330497966, 0.472268988775852, 0.8083918388636675);
                    points[13] = new Vec3(11.64695647266938, 0.5544307102946604, 0.7275417818661225);
                    points[14] = new Vec3(11.51436884656316, 0.664997272541278, 0.6187385688113185);
                    points[15] = new Vec3(11.45960751930901, 0.8347874173681404, 0.5520275830476962);
                    points[16] = new Vec3(11.361722260674288, 1.0531809883591237, 0.404186202739913);
                    points[17] = new Vec3(11.338680217709083, 1.1298515086201704, 0.3610757883495488);
                    points[18] = new Vec3(11.323126247095766, 1.2883919206831465, 0.3298045971045642);
                    points[19] = new Vec3(11.338700122167504, 1.4459370988735145, 0.361109947770597);
                    points[20] = new Vec3(11.36175173490335, 1.5212358777538455, 0.4042367855077984);
                    points[21] = new Vec3(11.459664202410954, 1.734923610576594, 0.5520878014409618);
                    points[22] = new Vec3(11.560405825816359, 1.856019858400721, 0.6565091349806789);
                    points[23] = new Vec3(11.683156773764479, 1.95532429341376, 0.7468778046811888);
                    points[24] = new Vec3(11.823199796165195, 2.0290805280717947, 0.8159519225895808);
                    points[25] = new Vec3(11.975153118204691, 2.0744804308440408, 0.8594214105001521);
                    points[26] = new Vec3(12.054095048009437, 2.0821280660451364, 0.6215660164857857);
                    points[27] = new Vec3(12.133036977814184, 2.0897757012462392, 0.6293418386406704);
                    points[28] = new Vec3(12.212118208529105, 2.0821183050069365, 0.6215538924076329);
                    points[29] = new Vec3(12.291199439244025, 2.074460908767641, 0.8593971623438464);
                    points[30] = new Vec3(12.443146955367153, 2.0290426884893833, 0.8158757340481896);
                    points[31] = new Vec3(12.583180549471304, 1.9552696727230483, 0.7467474222548907);
                    points[32] = new Vec3(12.705918809066759, 1.8559507312902284, 0.6563185034320576);
                    points[33] = new Vec3(12.80664497166973, 1.7348429764008557, 0.5518226477007051);
                    points[34] = new Vec3(12.90453023030446, 1.5211443498894042, 0.40388096676751495);
                    points[35] = new Vec3(12.927572273269677, 1.4458423499635131, 0.3607741456036262);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    lowerNotchCopy = new ObjectInfo(curve, new CoordinateSystem(), "Notch 0 32 REPLICATED 113");
                    window.addObject(lowerNotchCopy, undo);
                }

                // Kept in scope so it can be linked under the back tube.
                ObjectInfo backSlot1;
                {
                    float[] smoothness = new float[4];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[4];
                    // Same x and z as backSlot4 but at y ≈ 0.371 to 0.461, below the lower arm's
                    // end at y ≈ 1.264 on the left leg.
                    points[0] = new Vec3(-9.18385677867019, 0.46096252994045983, 0.876522110196056);
                    points[1] = new Vec3(-9.183973910713975, 0.37131021962297694, 0.8748426396810793);
                    points[2] = new Vec3(-9.543984883608628, 0.3713091823279058, 0.8711361242330615);
                    points[3] = new Vec3(-9.543984883608623, 0.4609630545130301, 0.8760925064666508);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    backSlot1 = new ObjectInfo(curve, new CoordinateSystem(), "Notch 0 32 slot 1");
                    window.addObject(backSlot1, undo);
                }

                // Kept in scope so it can be linked under the back tube.
                ObjectInfo backSlot2;
                {
                    float[] smoothness = new float[4];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[4];
                    // Same x and z again at y ≈ 2.048 to 2.138, above the lower arm's end, so
                    // backSlot1 and backSlot2 bracket it in y.
                    points[0] = new Vec3(-9.18385677867019, 2.1379324547782446, 0.876522110196056);
                    points[1] = new Vec3(-9.183973910713975, 2.0482801444607617, 0.8748426396810793);
                    points[2] = new Vec3(-9.543984883608628, 2.0482791071656905, 0.8711361242330615);
                    points[3] = new Vec3(-9.543984883608623, 2.137932979350815, 0.8760925064666508);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    backSlot2 = new ObjectInfo(curve, new CoordinateSystem(), "Notch 0 32 slot 2");
                    window.addObject(backSlot2, undo);
                }

                // Kept in scope so it can be linked under the back tube.
                ObjectInfo backSlot12;
                {
                    float[] smoothness = new float[4];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[4];
                    // backSlot1 shifted +21.5 in x, for the right leg below the lower arm's end.
                    points[0] = new Vec3(12.31614322132981, 0.46096252994045983, 0.876522110196056);
                    points[1] = new Vec3(12.316026089286025, 0.37131021962297694, 0.8748426396810793);
                    points[2] = new Vec3(11.956015116391372, 0.3713091823279058, 0.8711361242330615);
                    points[3] = new Vec3(11.956015116391377, 0.4609630545130301, 0.8760925064666508);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    backSlot12 = new ObjectInfo(curve, new CoordinateSystem(), "Notch 0 32 slot 12");
                    window.addObject(backSlot12, undo);
                }

                // Kept in scope so it can be linked under the back tube.
                ObjectInfo backSlot11;
                {
                    float[] smoothness = new float[4];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[4];
                    // backSlot2 shifted +21.5 in x, for the right leg above the lower arm's end.
                    points[0] = new Vec3(12.31614322132981, 2.1379324547782446, 0.876522110196056);
                    points[1] = new Vec3(12.316026089286025, 2.0482801444607617, 0.8748426396810793);
                    points[2] = new Vec3(11.956015116391372, 2.0482791071656905, 0.8711361242330615);
                    points[3] = new Vec3(11.956015116391377, 2.137932979350815, 0.8760925064666508);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    backSlot11 = new ObjectInfo(curve, new CoordinateSystem(), "Notch 0 32 slot 11");
                    window.addObject(backSlot11, undo);
                }

                // Kept in scope so it can be linked under the upper arm.
                ObjectInfo upperNotchRight;
                {
                    float[] smoothness = new float[36];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[36];
                    // upperNotchLeft shifted +21.5 in x: -10.177173889 + 21.5 = 11.322826111 for
                    // point 0. y changes by only about 3e-15 and z is identical, and because it is
                    // a shift rather than a reflection the point order is the same as the left
                    // notch's.
                    points[0] = new Vec3(11.322826110673311, 11.393044203957569, 0.3292689292159814);
                    points[1] = new Vec3(11.338399985745045, 11.234501395368394, 0.3608146249532842);
                    points[2] = new Vec3(11.361451598480894, 11.157833526549208, 0.4039409079926588);
                    points[3] = new Vec3(11.459364065988495, 10.939450406190286, 0.5519008660171938);
                    points[4] = new Vec3(11.514194185832908, 10.769626555818231, 0.618711924481298);
                    points[5] = new Vec3(11.646789738552142, 10.659093169278368, 0.7275291810970401);
                    points[6] = new Vec3(11.798066486487755, 10.57696133623892, 0.8083871698387162);
                    points[7] = new Vec3(11.962210949053972, 10.526390474884547, 0.8581785635132952);
                    points[8] = new Vec3(12.047546082618162, 10.517856670116284, 0.62095134822934);
                    points[9] = new Vec3(12.13288121618235, 10.509322865348022, 0.6293553491146358);
                    points[10] = new Vec3(12.218232702461243, 10.517869136209367, 0.6209513561642698);
                    points[11] = new Vec3(12.303584188740139, 10.526415407070711, 0.8581785793831549);
                    points[12] = new Vec3(12.46772502405831, 10.57701480917024, 0.8083918388636675);
                    points[13] = new Vec3(12.618995881886896, 10.659176530689049, 0.7275417818661225);
                    points[14] = new Vec3(12.751583507993116, 10.769743092935666, 0.6187385688113185);
                    points[15] = new Vec3(12.806344835247266, 10.939533237762529, 0.5520275830476962);
                    points[16] = new Vec3(12.904230093881988, 11.157926808753512, 0.404186202739913);
                    points[17] = new Vec3(12.927272136847193, 11.234597329014559, 0.3610757883495488);
                    points[18] = new Vec3(12.94282610746051, 11.393137741077535, 0.3298045971045642);
                    points[19] = new Vec3(12.927252232388772, 11.550682919267903, 0.361109947770597);
                    points[20] = new Vec3(12.904200619652926, 11.625981698148234, 0.4042367855077984);
                    points[21] = new Vec3(12.806288152145322, 11.839669430970982, 0.5520878014409618);
                    points[22] = new Vec3(12.705546528739918, 11.96076567879511, 0.6565091349806789);
                    points[23] = new Vec3(12.582795580791798, 12.060070113808148, 0.7468778046811888);
                    points[24] = new Vec3(12.442752558391081, 12.133826348466183, 0.8159519225895808);
                    points[25] = new Vec3(12.290799236351585, 12.179226251238429, 0.8594214105001521);
                    points[26] = new Vec3(12.21185730654684, 12.186873886439525, 0.6215660164857857);
                    points[27] = new Vec3(12.132915376742092, 12.194521521640628, 0.6034607640051909);
                    points[28] = new Vec3(12.053834146027171, 12.186864125401325, 0.6215538924076329);
                    points[29] = new Vec3(11.974752915312251, 12.17920672916203, 0.8593971623438464);
                    points[30] = new Vec3(11.822805399189123, 12.133788508883772, 0.8158757340481896);
                    points[31] = new Vec3(11.682771805084972, 12.060015493117437, 0.7467474222548907);
                    points[32] = new Vec3(11.560033545489517, 11.960696551684617, 0.6563185034320576);
                    points[33] = new Vec3(11.459307382886546, 11.839588796795244, 0.5518226477007051);
                    points[34] = new Vec3(11.361422124251817, 11.625890170283792, 0.40388096676751495);
                    points[35] = new Vec3(11.3383800812866, 11.550588170357901, 0.3607741456036262);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    upperNotchRight = new ObjectInfo(curve, new CoordinateSystem(), "Notch 0 32 Right");
                    window.addObject(upperNotchRight, undo);
                }

                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // Both points share x = 2.743262 and z ≈ 0 and differ only in y, 0.05525
                    // against 0.06485, so the segment is 0.0096 long and runs along y.
                    points[0] = new Vec3(2.743262495871366, 0.05524851407981704, 1.4993109642702507e-08);
                    points[1] = new Vec3(2.743262495871366, 0.06484851407981704, 1.4993109642702507e-08);

                    MirrorPlaneObject mirrorPlaneObject = new MirrorPlaneObject(points, smoothness, 0, false);

                    ObjectInfo newObj = new ObjectInfo(mirrorPlaneObject, new CoordinateSystem(), "Mirror Plane");
                    window.addObject(newObj, undo);
                }

                // Kept in scope so it can be linked under the back tube.
                ObjectInfo backMarkerStart1;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // A segment along z from -0.81 to -0.875, 0.065 long, spanning the inner
                    // radius 0.81 and the outer radius 0.875. It sits at (-9.367, 12.7996) on the
                    // back tube's left leg, 19 - 12.7996 = 6.2004 below the top-left corner at
                    // (-9.367, 19).
                    points[0] = new Vec3(-9.367093290624151, 12.799603473962172, -0.81);
                    points[1] = new Vec3(-9.367093290624151, 12.799603473962172, -0.875);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    backMarkerStart1 = new ObjectInfo(curve, new CoordinateSystem(), "Marker Start 1");
                    window.addObject(backMarkerStart1, undo);
                }

                // Kept in scope so it can be linked under the back tube.
                ObjectInfo backMarkerEnd1;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // Same z span, on the top run at x = -3.1667, which is -3.1667 - (-9.3671) =
                    // 6.2004 to the right of the top-left corner, so both markers of this pair sit
                    // 6.2004 from that corner.
                    points[0] = new Vec3(-3.1666922113040563, 19.000002627221306, -0.81);
                    points[1] = new Vec3(-3.1666922113040563, 19.000002627221306, -0.875);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    backMarkerEnd1 = new ObjectInfo(curve, new CoordinateSystem(), "Marker End 1");
                    window.addObject(backMarkerEnd1, undo);
                }

                // Kept in scope so it can be linked under the back tube.
                ObjectInfo backMarkerStart2;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // On the top run at x = 5.9325, which is 12.1329 - 5.9325 = 6.2004 left of the
                    // top-right corner; (-3.1667 + 5.9325) / 2 ≈ 1.3829, so it mirrors Marker End
                    // 1 about the middle x.
                    points[0] = new Vec3(5.932508948037013, 19.00000104329911, -0.81);
                    points[1] = new Vec3(5.932508948037013, 19.00000104329911, -0.875);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    backMarkerStart2 = new ObjectInfo(curve, new CoordinateSystem(), "Marker Start 2");
                    window.addObject(backMarkerStart2, undo);
                }

                // Kept in scope so it can be linked under the back tube.
                ObjectInfo backMarkerEnd2;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // On the right leg at y = 12.7996, 6.2004 below the top-right corner,
                    // mirroring Marker Start 1.
                    points[0] = new Vec3(12.132907868716858, 12.799600978350536, -0.81);
                    points[1] = new Vec3(12.132907868716858, 12.799600978350536, -0.875);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    backMarkerEnd2 = new ObjectInfo(curve, new CoordinateSystem(), "Marker End 2");
                    window.addObject(backMarkerEnd2, undo);
                }

                // Kept in scope so it can be linked under the upper arm.
                ObjectInfo upperMarkerStart1;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // Two points 0.065 apart, √(0.0304² + 0.0575² + 0.0009²) ≈ 0.065, at x ≈
                    // -9.745, y ≈ 11.94, z ≈ 10.84, on the first leg of the upper arm.
                    points[0] = new Vec3(-9.745407543832277, 11.942571707540548, 10.842850192215534);
                    points[1] = new Vec3(-9.775759627089617, 12.000042733906938, 10.843762425921003);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    upperMarkerStart1 = new ObjectInfo(curve, new CoordinateSystem(), "Marker Start 1");
                    window.addObject(upperMarkerStart1, undo);
                }

                // Kept in scope so it can be linked under the upper arm.
                ObjectInfo upperMarkerEnd1;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // At x ≈ -6.181, y ≈ 13.73, z ≈ 16.68; it pairs with Marker Start 3 at x ≈
                    // 8.946 across the arm's middle, since (-6.1806 + 8.9465) / 2 ≈ 1.3829.
                    points[0] = new Vec3(-6.1806383356774734, 13.732565616896867, 16.6805917784948);
                    points[1] = new Vec3(-6.210990418934813, 13.790036643263257, 16.68150401220027);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    upperMarkerEnd1 = new ObjectInfo(curve, new CoordinateSystem(), "Marker End 1");
                    window.addObject(upperMarkerEnd1, undo);
                }

                // Kept in scope so it can be linked under the upper arm.
                ObjectInfo upperMarkerStart2;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // Both points share x = -2.0901; the segment runs in y and z, √(0.0414² +
                    // 0.0501²) ≈ 0.065, near the top of the upper arm at z ≈ 17.6.
                    points[0] = new Vec3(-2.0901302547582725, 15.46744394902408, 17.64336773074319);
                    points[1] = new Vec3(-2.0901302547582725, 15.508841156752927, 17.593255145574844);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    upperMarkerStart2 = new ObjectInfo(curve, new CoordinateSystem(), "Marker Start 2");
                    window.addObject(upperMarkerStart2, undo);
                }

                // Kept in scope so it can be linked under the upper arm.
                ObjectInfo upperMarkerEnd2;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // Same y and z as Marker Start 2 with x = 4.8560; (-2.0901 + 4.8560) / 2 =
                    // 1.38291, so the pair is symmetric about the upper arm's middle x and 6.946
                    // apart.
                    points[0] = new Vec3(4.8559541294348705, 15.46744394902408, 17.64336773074319);
                    points[1] = new Vec3(4.8559541294348705, 15.508841156752927, 17.593255145574844);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    upperMarkerEnd2 = new ObjectInfo(curve, new CoordinateSystem(), "Marker End 2");
                    window.addObject(upperMarkerEnd2, undo);
                }

                // Kept in scope so it can be linked under the upper arm.
                ObjectInfo upperMarkerStart3;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // Marker End 1 reflected in x with the same y and z; the x step between its
                    // two points is +0.0304 where Marker End 1's is -0.0304.
                    points[0] = new Vec3(8.94646221035407, 13.732565616896865, 16.6805917784948);
                    points[1] = new Vec3(8.97681429361141, 13.790036643263255, 16.68150401220027);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    upperMarkerStart3 = new ObjectInfo(curve, new CoordinateSystem(), "Marker Start 3");
                    window.addObject(upperMarkerStart3, undo);
                }

                // Kept in scope so it can be linked under the upper arm.
                ObjectInfo upperMarkerEnd3;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // Marker Start 1 reflected in x: (-9.745408 + 12.511231) / 2 = 1.382912, the
                    // upper arm's middle x, with y and z unchanged.
                    points[0] = new Vec3(12.511231418508874, 11.942571707540548, 10.842850192215534);
                    points[1] = new Vec3(12.541583501766214, 12.000042733906938, 10.843762425921003);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    upperMarkerEnd3 = new ObjectInfo(curve, new CoordinateSystem(), "Marker End 3");
                    window.addObject(upperMarkerEnd3, undo);
                }

                // Kept in scope so it can be linked under the lower arm.
                ObjectInfo lowerMarkerStart1;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // At x ≈ -9.888, y ≈ 1.617, z ≈ 13.91 on the lower arm's first leg; it pairs
                    // with Marker End 3 at x ≈ 12.654 since (-9.888095 + 12.654047) / 2 =
                    // 1.382976, the lower arm's middle x.
                    points[0] = new Vec3(-9.888094748231858, 1.6172528568292721, 13.913341065062058);
                    points[1] = new Vec3(-9.929904093272146, 1.6670128841556016, 13.91429936970307);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    lowerMarkerStart1 = new ObjectInfo(curve, new CoordinateSystem(), "Marker Start 1");
                    window.addObject(lowerMarkerStart1, undo);
                }

                // Kept in scope so it can be linked under the lower arm.
                ObjectInfo lowerMarkerEnd1;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // At x ≈ -6.609, y ≈ 4.26, z ≈ 19.86; Marker Start 3 at x ≈ 9.375 shares its y
                    // and z, and (-6.6088 + 9.3747) / 2 ≈ 1.3830.
                    points[0] = new Vec3(-6.608792165631972, 4.258030601634844, 19.86167959875692);
                    points[1] = new Vec3(-6.650601510672262, 4.307790628961174, 19.86263790339793);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    lowerMarkerEnd1 = new ObjectInfo(curve, new CoordinateSystem(), "Marker End 1");
                    window.addObject(lowerMarkerEnd1, undo);
                }

                // Kept in scope so it can be linked under the lower arm.
                ObjectInfo lowerMarkerStart2;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // Both points share x = -2.8669, and the segment runs in y and z, √(0.0304² +
                    // 0.0574²) ≈ 0.065, near the lower arm's top at z ≈ 20.5.
                    points[0] = new Vec3(-2.8669211815345754, 6.696152277008935, 20.553868910071838);
                    points[1] = new Vec3(-2.8669211815345754, 6.726591588342, 20.496436790786817);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    lowerMarkerStart2 = new ObjectInfo(curve, new CoordinateSystem(), "Marker Start 2");
                    window.addObject(lowerMarkerStart2, undo);
                }

                // Kept in scope so it can be linked under the lower arm.
                ObjectInfo lowerMarkerEnd2;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // Same y and z as Marker Start 2 at x = 5.6329; (-2.8669 + 5.6329) / 2 =
                    // 1.3830, so the pair straddles the lower arm's middle.
                    points[0] = new Vec3(5.632873536090852, 6.696152277008934, 20.553868910071838);
                    points[1] = new Vec3(5.632873536090852, 6.726591588341999, 20.496436790786817);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    lowerMarkerEnd2 = new ObjectInfo(curve, new CoordinateSystem(), "Marker End 2");
                    window.addObject(lowerMarkerEnd2, undo);
                }

                // Kept in scope so it can be linked under the lower arm.
                ObjectInfo lowerMarkerStart3;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // Same coordinates and name as lowerFirstMarkerStart3, so the lower arm ends
                    // up with two identical Marker Start 3 segments.
                    points[0] = new Vec3(9.37474452018825, 4.258030601634843, 19.86167959875692);
                    points[1] = new Vec3(9.416553865228538, 4.307790628961172, 19.86263790339793);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    lowerMarkerStart3 = new ObjectInfo(curve, new CoordinateSystem(), "Marker Start 3");
                    window.addObject(lowerMarkerStart3, undo);
                }

                // Kept in scope so it can be linked under the lower arm.
                ObjectInfo lowerMarkerEnd3;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // Same coordinates and name as lowerFirstMarkerEnd3; Marker Start 1 mirrors it
                    // about x ≈ 1.382976.
                    points[0] = new Vec3(12.654047102788134, 1.6172528568292723, 13.913341065062058);
                    points[1] = new Vec3(12.695856447828422, 1.6670128841556018, 13.91429936970307);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    lowerMarkerEnd3 = new ObjectInfo(curve, new CoordinateSystem(), "Marker End 3");
                    window.addObject(lowerMarkerEnd3, undo);
                }

                // Kept in scope so it can be linked under the upper arm.
                ObjectInfo upperNotchLeftCopy;
                {
                    float[] smoothness = new float[36];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[36];
                    // upperNotchLeft with x reflected about the upper arm's middle: 2 × 1.382912 +
                    // 10.177174 = 12.942998 for point 0, with y and z unchanged, so it surrounds x
                    // ≈ 12.133 at the arm's right end alongside upperNotchRight.
                    points[0] = new Vec3(12.942997764003287, 11.393044203957572, 0.3292689292159814);
                    points[1] = new Vec3(12.927423888931553, 11.234501395368397, 0.3608146249532842);
                    points[2] = new Vec3(12.904372276195705, 11.157833526549211, 0.4039409079926588);
                    points[3] = new Vec3(12.806459808688103, 10.93945040619029, 0.5519008660171938);
                    points[4] = new Vec3(12.75162968884369, 10.769626555818235, 0.618711924481298);
                    points[5] = new Vec3(12.619034136124457, 10.659093169278371, 0.7275291810970401);
                    points[6] = new Vec3(12.467757388188843, 10.576961336238924, 0.8083871698387162);
                    points[7] = new Vec3(12.303612925622627, 10.52639047488455, 0.8581785635132952);
                    points[8] = new Vec3(12.218277792058437, 10.517856670116288, 0.62095134822934);
                    points[9] = new Vec3(12.13294265849425, 10.509322865348025, 0.6293553491146358);
                    points[10] = new Vec3(12.047591172215355, 10.51786913620937, 0.6209513561642698);
                    points[11] = new Vec3(11.96223968593646, 10.526415407070715, 0.8581785793831549);
                    points[12] = new Vec3(11.798098850618288, 10.577014809170244, 0.8083918388636675);
                    points[13] = new Vec3(11.646827992789703, 10.659176530689052, 0.7275417818661225);
                    points[14] = new Vec3(11.514240366683483, 10.76974309293567, 0.6187385688113185);
                    points[15] = new Vec3(11.459479039429333, 10.939533237762532, 0.5520275830476962);
                    points[16] = new Vec3(11.36159378079461, 11.157926808753516, 0.404186202739913);
                    points[17] = new Vec3(11.338551737829405, 11.234597329014562, 0.3610757883495488);
                    points[18] = new Vec3(11.322997767216089, 11.393137741077538, 0.3298045971045642);
                    points[19] = new Vec3(11.338571642287826, 11.550682919267906, 0.361109947770597);
                    points[20] = new Vec3(11.361623255023673, 11.625981698148237, 0.4042367855077984);
                    points[21] = new Vec3(11.459535722531276, 11.839669430970986, 0.5520878014409618);
                    points[22] = new Vec3(11.560277345936681, 11.960765678795113, 0.6565091349806789);
                    points[23] = new Vec3(11.683028293884801, 12.060070113808152, 0.7468778046811888);
                    points[24] = new Vec3(11.823071316285517, 12.133826348466187, 0.8159519225895808);
                    points[25] = new Vec3(11.975024638325014, 12.179226251238433, 0.8594214105001521);
                    points[26] = new Vec3(12.05396656812976, 12.186873886439528, 0.6215660164857857);
                    points[27] = new Vec3(12.132908497934507, 12.194521521640631, 0.6034607640051909);
                    points[28] = new Vec3(12.211989728649428, 12.186864125401328, 0.6215538924076329);
                    points[29] = new Vec3(12.291070959364347, 12.179206729162033, 0.8593971623438464);
                    points[30] = new Vec3(12.443018475487476, 12.133788508883775, 0.8158757340481896);
                    points[31] = new Vec3(12.583052069591627, 12.06001549311744, 0.7467474222548907);
                    points[32] = new Vec3(12.705790329187082, 11.96069655168462, 0.6563185034320576);
                    points[33] = new Vec3(12.806516491790052, 11.839588796795248, 0.5518226477007051);
                    points[34] = new Vec3(12.904401750424782, 11.625890170283796, 0.40388096676751495);
                    points[35] = new Vec3(12.92744379339, 11.550588170357905, 0.3607741456036262);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    upperNotchLeftCopy = new ObjectInfo(curve, new CoordinateSystem(), "Notch 0 32 Left 1 REPLICATED 90");
                    window.addObject(upperNotchLeftCopy, undo);
                }

                // Kept in scope so it can be linked under the upper arm.
                ObjectInfo upperNotchRightCopy;
                {
                    float[] smoothness = new float[36];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[36];
                    // upperNotchRight with x reflected about 1.382912: 2 × 1.382912 - 11.322826 =
                    // -8.557002 for point 0, so this outline surrounds x ≈ -9.367 at the arm's
                    // left end, next to upperNotchLeft.
                    points[0] = new Vec3(-8.557002235996713, 11.393044203957569, 0.3292689292159814);
                    points[1] = new Vec3(-8.572576111068447, 11.234501395368394, 0.3608146249532842);
                    points[2] = new Vec3(-8.595627723804295, 11.157833526549208, 0.4039409079926588);
                    points[3] = new Vec3(-8.693540191311897, 10.939450406190286, 0.5519008660171938);
                    points[4] = new Vec3(-8.74837031115631, 10.769626555818231, 0.618711924481298);
                    points[5] = new Vec3(-8.880965863875543, 10.659093169278368, 0.7275291810970401);
                    points[6] = new Vec3(-9.032242611811157, 10.57696133623892, 0.8083871698387162);
                    points[7] = new Vec3(-9.196387074377373, 10.526390474884547, 0.8581785635132952);
                    points[8] = new Vec3(-9.281722207941563, 10.517856670116284, 0.62095134822934);
                    points[9] = new Vec3(-9.36705734150575, 10.509322865348022, 0.6293553491146358);
                    points[10] = new Vec3(-9.452408827784645, 10.517869136209367, 0.6209513561642698);
                    points[11] = new Vec3(-9.53776031406354, 10.526415407070711, 0.8581785793831549);
                    points[12] = new Vec3(-9.701901149381712, 10.57701480917024, 0.8083918388636675);
                    points[13] = new Vec3(-9.853172007210297, 10.659176530689049, 0.7275417818661225);
                    points[14] = new Vec3(-9.985759633316517, 10.769743092935666, 0.6187385688113185);
                    points[15] = new Vec3(-10.040520960570667, 10.939533237762529, 0.5520275830476962);
                    points[16] = new Vec3(-10.13840621920539, 11.157926808753512, 0.404186202739913);
                    points[17] = new Vec3(-10.161448262170595, 11.234597329014559, 0.3610757883495488);
                    points[18] = new Vec3(-10.177002232783911, 11.393137741077535, 0.3298045971045642);
                    points[19] = new Vec3(-10.161428357712174, 11.550682919267903, 0.361109947770597);
                    points[20] = new Vec3(-10.138376744976327, 11.625981698148234, 0.4042367855077984);
                    points[21] = new Vec3(-10.040464277468724, 11.839669430970982, 0.5520878014409618);
                    points[22] = new Vec3(-9.939722654063319, 11.96076567879511, 0.6565091349806789);
                    points[23] = new Vec3(-9.816971706115199, 12.060070113808148, 0.7468778046811888);
                    points[24] = new Vec3(-9.676928683714483, 12.133826348466183, 0.8159519225895808);
                    points[25] = new Vec3(-9.524975361674986, 12.179226251238429, 0.8594214105001521);
                    points[26] = new Vec3(-9.44603343187024, 12.186873886439525, 0.6215660164857857);
                    points[27] = new Vec3(-9.367091502065493, 12.194521521640628, 0.6034607640051909);
                    points[28] = new Vec3(-9.288010271350572, 12.186864125401325, 0.6215538924076329);
                    points[29] = new Vec3(-9.208929040635653, 12.17920672916203, 0.8593971623438464);
                    points[30] = new Vec3(-9.056981524512524, 12.133788508883772, 0.8158757340481896);
                    points[31] = new Vec3(-8.916947930408373, 12.060015493117437, 0.7467474222548907);
                    points[32] = new Vec3(-8.794209670812918, 11.960696551684617, 0.6563185034320576);
                    points[33] = new Vec3(-8.693483508209948, 11.839588796795244, 0.5518226477007051);
                    points[34] = new Vec3(-8.595598249575218, 11.625890170283792, 0.40388096676751495);
                    points[35] = new Vec3(-8.57255620661, 11.550588170357901, 0.3607741456036262);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    upperNotchRightCopy = new ObjectInfo(curve, new CoordinateSystem(), "Notch 0 32 Right REPLICATED 125");
                    window.addObject(upperNotchRightCopy, undo);
                }

                // Kept in scope so it can be linked under the back tube.
                ObjectInfo backMarkerStart1Shape;
                {
                    float[] smoothness = new float[12];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[12];
                    // 12 points in the plane z = -0.875 spanning x from -9.574 to -9.160 and y
                    // from 12.372 to 12.800. The outline passes through Marker Start 1's outer
                    // point (-9.367093, 12.799603) twice, at indices 1 and 10.
                    points[0] = new Vec3(-9.440009957290817, 12.799603483919839, -0.875);
                    points[1] = new Vec3(-9.367093290624151, 12.799603473962172, -0.875);
                    points[2] = new Vec3(-9.574176652038101, 12.593978502241946, -0.875);
                    points[3] = new Vec3(-9.498343329060742, 12.51814515855264, -0.875);
                    points[4] = new Vec3(-9.440009987562123, 12.577936817253175, -0.875);
                    points[5] = new Vec3(-9.440010015642741, 12.372311817253175, -0.875);
                    points[6] = new Vec3(-9.294176682309411, 12.372311797337844, -0.875);
                    points[7] = new Vec3(-9.29417665422879, 12.577936797337841, -0.875);
                    points[8] = new Vec3(-9.235843329060744, 12.518145122705041, -0.875);
                    points[9] = new Vec3(-9.160009985371438, 12.593978445682401, -0.875);
                    points[10] = new Vec3(-9.367093290624151, 12.799603473962172, -0.875);
                    points[11] = new Vec3(-9.294176623957485, 12.799603464004505, -0.875);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    backMarkerStart1Shape = new ObjectInfo(curve, new CoordinateSystem(), "Marker Start 1");
                    window.addObject(backMarkerStart1Shape, undo);
                }

                // Kept in scope so it can be linked under the back tube.
                ObjectInfo backMarkerEnd1Shape;
                {
                    float[] smoothness = new float[6];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[6];
                    // Six points at z = -0.875 passing through Marker End 1's outer point
                    // (-3.166692, 19.000003) at indices 1 and 4; the others sit 0.0802 away from
                    // it in y, and in x in the -x direction only.
                    points[0] = new Vec3(-3.166692197341978, 19.080210960554638, -0.875);
                    points[1] = new Vec3(-3.1666922113040563, 19.000002627221306, -0.875);
                    points[2] = new Vec3(-3.24690053067531, 19.080210974516717, -0.875);
                    points[3] = new Vec3(-3.246900558599467, 18.91979430785005, -0.875);
                    points[4] = new Vec3(-3.1666922113040563, 19.000002627221306, -0.875);
                    points[5] = new Vec3(-3.1666922252661345, 18.919794293887975, -0.875);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    backMarkerEnd1Shape = new ObjectInfo(curve, new CoordinateSystem(), "Marker End 1");
                    window.addObject(backMarkerEnd1Shape, undo);
                }

                // Kept in scope so it can be linked under the back tube.
                ObjectInfo backMarkerStart2Shape;
                {
                    float[] smoothness = new float[12];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[12];
                    // Marker Start 1's shape turned a quarter turn clockwise about its marker
                    // point, so an offset (dx, dy) becomes (dy, -dx). For point 2, the offset
                    // (-0.2071, -0.2056) from (-9.3671, 12.7996) becomes (-0.2056, +0.2071) from
                    // (5.9325, 19.0).
                    points[0] = new Vec3(5.932508960729812, 19.072917709965775, -0.875);
                    points[1] = new Vec3(5.932508948037013, 19.00000104329911, -0.875);
                    points[2] = new Vec3(5.726883984084564, 19.207084412426134, -0.875);
                    points[3] = new Vec3(5.651050637550721, 19.13125109229331, -0.875);
                    points[4] = new Vec3(5.710842294063148, 19.072917748551884, -0.875);
                    points[5] = new Vec3(5.505217294063151, 19.072917784345577, -0.875);
                    points[6] = new Vec3(5.505217268677554, 18.927084451012245, -0.875);
                    points[7] = new Vec3(5.710842268677551, 18.927084415218552, -0.875);
                    points[8] = new Vec3(5.651050591856646, 18.868751092293316, -0.875);
                    points[9] = new Vec3(5.726883911989468, 18.79291774575947, -0.875);
                    points[10] = new Vec3(5.932508948037013, 19.00000104329911, -0.875);
                    points[11] = new Vec3(5.932508935344214, 18.927084376632447, -0.875);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    backMarkerStart2Shape = new ObjectInfo(curve, new CoordinateSystem(), "Marker Start 2");
                    window.addObject(backMarkerStart2Shape, undo);
                }

                // Kept in scope so it can be linked under the back tube.
                ObjectInfo backMarkerEnd2Shape;
                {
                    float[] smoothness = new float[6];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[6];
                    // Marker End 1's shape with the same quarter-turn rule: point 0's offset (0,
                    // +0.0802) from its marker becomes (+0.0802, 0) from (12.1329, 12.7996).
                    points[0] = new Vec3(12.213116202050191, 12.79960097751036, -0.875);
                    points[1] = new Vec3(12.132907868716858, 12.799600978350536, -0.875);
                    points[2] = new Vec3(12.213116202890367, 12.879809310843694, -0.875);
                    points[3] = new Vec3(12.0526995362237, 12.879809312524046, -0.875);
                    points[4] = new Vec3(12.132907868716858, 12.799600978350536, -0.875);
                    points[5] = new Vec3(12.052699535383525, 12.799600979190712, -0.875);

                    Curve curve = new Curve(points, smoothness, 0, true);

                    backMarkerEnd2Shape = new ObjectInfo(curve, new CoordinateSystem(), "Marker End 2");
                    window.addObject(backMarkerEnd2Shape, undo);
                }

                // Named Mirror Plane 1 like the unnamed block after the upper arm, but this one is
                // kept in scope and linked under the lower arm.
                ObjectInfo lowerMirrorPlane;
                {
                    float[] smoothness = new float[2];
                    for (int i = 0; i < smoothness.length; i++) {
                        smoothness[i] = 0.0f;
                    }

                    Vec3[] points = new Vec3[2];
                    // Two points at z = 23.0677 with y ≈ 10.04 and 9.92; their midpoint x is
                    // (0.5691 + 2.2067) / 2 ≈ 1.3879, beside the lower arm's top point at (1.383,
                    // 9.85, 23.14).
                    points[0] = new Vec3(0.5691467902538818, 10.039114529393432, 23.067742849913046);
                    points[1] = new Vec3(2.206731641986641, 9.922144182841091, 23.067742849913046);

                    MirrorPlaneObject mirrorPlaneObject = new MirrorPlaneObject(points, smoothness, 0, false);

                    lowerMirrorPlane = new ObjectInfo(mirrorPlaneObject, new CoordinateSystem(), "Mirror Plane 1");
                    window.addObject(lowerMirrorPlane, undo);
                }

                // Each link is made from both sides, with the parent's addChild followed by the
                // child's setParent, and every call passes 0 as the index. The links come only
                // after all 55 addObject calls so both ends already exist. There are 48 links: the
                // back tube gets 18 children, the lower arm 15, the upper arm 12, the support 2
                // and supportMirrorPlane 1.
                supportMirrorPlane.addChild(mirrorSupport, 0);
                mirrorSupport.setParent(supportMirrorPlane);
                // The back tube's two end circles and its eight leg slots are linked in the order
                // they were built, interleaved with the arm links.
                backTube.addChild(backEndNotch, 0);
                backEndNotch.setParent(backTube);
                // The support is the parent of its two end outlines only; the slot outlines that
                // sit along it go under the arms instead.
                support.addChild(supportNotchUpper, 0);
                supportNotchUpper.setParent(support);
                support.addChild(supportNotchLower, 0);
                supportNotchLower.setParent(support);
                // The two lower slot outlines and their reflected copies all go under the lower
                // arm.
                lowerArm.addChild(lowerSlot1, 0);
                lowerSlot1.setParent(lowerArm);
                lowerArm.addChild(lowerSlot1Copy, 0);
                lowerSlot1Copy.setParent(lowerArm);
                lowerArm.addChild(lowerSlot2, 0);
                lowerSlot2.setParent(lowerArm);
                lowerArm.addChild(lowerSlot2Copy, 0);
                lowerSlot2Copy.setParent(lowerArm);
                // These two marker segments carry the same points and names as lowerMarkerStart3
                // and lowerMarkerEnd3, which are linked under the same arm further down.
                lowerArm.addChild(lowerFirstMarkerStart3, 0);
                lowerFirstMarkerStart3.setParent(lowerArm);
                lowerArm.addChild(lowerFirstMarkerEnd3, 0);
                lowerFirstMarkerEnd3.setParent(lowerArm);
                // Both slot outlines lying along the support at z ≈ 2.1 and z ≈ 3.8 are parented
                // to the upper arm.
                upperArm.addChild(upperSlot2, 0);
                upperSlot2.setParent(upperArm);
                upperArm.addChild(upperSlot3, 0);
                upperSlot3.setParent(upperArm);
                backTube.addChild(backNotch100, 0);
                backNotch100.setParent(backTube);
                upperArm.addChild(upperNotchLeft, 0);
                upperNotchLeft.setParent(upperArm);
                backTube.addChild(backSlot4, 0);
                backSlot4.setParent(backTube);
                backTube.addChild(backSlot3, 0);
                backSlot3.setParent(backTube);
                backTube.addChild(backSlot10, 0);
                backSlot10.setParent(backTube);
                backTube.addChild(backSlot9, 0);
                backSlot9.setParent(backTube);
                // The lower notch and its reflection both go under the lower arm.
                lowerArm.addChild(lowerNotch, 0);
                lowerNotch.setParent(lowerArm);
                lowerArm.addChild(lowerNotchCopy, 0);
                lowerNotchCopy.setParent(lowerArm);
                backTube.addChild(backSlot1, 0);
                backSlot1.setParent(backTube);
                backTube.addChild(backSlot2, 0);
                backSlot2.setParent(backTube);
                backTube.addChild(backSlot12, 0);
                backSlot12.setParent(backTube);
                backTube.addChild(backSlot11, 0);
                backSlot11.setParent(backTube);
                // The shifted right notch joins the left notch under the upper arm; their
                // reflected copies follow later.
                upperArm.addChild(upperNotchRight, 0);
                upperNotchRight.setParent(upperArm);
                // The four back marker segments at z from -0.81 to -0.875 go under the back tube.
                backTube.addChild(backMarkerStart1, 0);
                backMarkerStart1.setParent(backTube);
                backTube.addChild(backMarkerEnd1, 0);
                backMarkerEnd1.setParent(backTube);
                backTube.addChild(backMarkerStart2, 0);
                backMarkerStart2.setParent(backTube);
                backTube.addChild(backMarkerEnd2, 0);
                backMarkerEnd2.setParent(backTube);
                // All six upper marker segments go under the upper arm, in start-then-end order
                // for each pair.
                upperArm.addChild(upperMarkerStart1, 0);
                upperMarkerStart1.setParent(upperArm);
                upperArm.addChild(upperMarkerEnd1, 0);
                upperMarkerEnd1.setParent(upperArm);
                upperArm.addChild(upperMarkerStart2, 0);
                upperMarkerStart2.setParent(upperArm);
                upperArm.addChild(upperMarkerEnd2, 0);
                upperMarkerEnd2.setParent(upperArm);
                upperArm.addChild(upperMarkerStart3, 0);
                upperMarkerStart3.setParent(upperArm);
                upperArm.addChild(upperMarkerEnd3, 0);
                upperMarkerEnd3.setParent(upperArm);
                // All six lower marker segments go under the lower arm, giving it two Marker Start
                // 3 and two Marker End 3 children.
                lowerArm.addChild(lowerMarkerStart1, 0);
                lowerMarkerStart1.setParent(lowerArm);
                lowerArm.addChild(lowerMarkerEnd1, 0);
                lowerMarkerEnd1.setParent(lowerArm);
                lowerArm.addChild(lowerMarkerStart2, 0);
                lowerMarkerStart2.setParent(lowerArm);
                lowerArm.addChild(lowerMarkerEnd2, 0);
                lowerMarkerEnd2.setParent(lowerArm);
                lowerArm.addChild(lowerMarkerStart3, 0);
                lowerMarkerStart3.setParent(lowerArm);
                lowerArm.addChild(lowerMarkerEnd3, 0);
                lowerMarkerEnd3.setParent(lowerArm);
                upperArm.addChild(upperNotchLeftCopy, 0);
                upperNotchLeftCopy.setParent(upperArm);
                upperArm.addChild(upperNotchRightCopy, 0);
                upperNotchRightCopy.setParent(upperArm);
                // The four marker shapes at z = -0.875 follow their marker segments under the back
                // tube.
                backTube.addChild(backMarkerStart1Shape, 0);
                backMarkerStart1Shape.setParent(backTube);
                backTube.addChild(backMarkerEnd1Shape, 0);
                backMarkerEnd1Shape.setParent(backTube);
                backTube.addChild(backMarkerStart2Shape, 0);
                backMarkerStart2Shape.setParent(backTube);
                backTube.addChild(backMarkerEnd2Shape, 0);
                backMarkerEnd2Shape.setParent(backTube);
                // The last link puts the second Mirror Plane 1 under the lower arm; the other two
                // mirror planes built without a variable remain unlinked.
                lowerArm.addChild(lowerMirrorPlane, 0);
                lowerMirrorPlane.setParent(lowerArm);

                // Update 3D view after placing the objects
                window.updateImage();

                // Update the tree
                window.updateTree();

                // Set the camera to view the object
                window.frameCurrentViewWithCamera();
            } catch (Throwable ex) {
                // Catches any Throwable, Errors included, and only prints its stack trace, so the
                // worker ends quietly. Objects added before the failure stay in the window, and
                // the linking and the three refresh calls after the failing step do not run.
                error = ex;
                ex.printStackTrace();
            }
        }, "Create-Worker");

        // Starting the thread is the last thing generate does; none of the building happens on the
        // caller's thread.
        worker.start();
    }
}
