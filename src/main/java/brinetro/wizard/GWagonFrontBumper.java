/*
 * Builds a fixed tube-frame model on a background thread. Five tube arcs and three mirror planes
 * are created from hard-coded coordinates and added to the window under one shared UndoRecord.
 * After that they are linked into a parent/child hierarchy, and the view, object tree and camera
 * are refreshed. The order matters: objects must be added before they are linked, and the refresh
 * runs last.
 */
package brinetro.wizard;

import brinetro.ADSWindow;
import brinetro.UndoRecord;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.ObjectInfo;

public class GWagonFrontBumper {

    /**
     * Returns as soon as the thread starts. The caller gets no completion signal and no error
     * back; the objects appear once the worker finishes.
     */
    public static void generate(ADSWindow window) {

        Thread worker = new Thread(() -> {

            Throwable error = null;

            try {

                // Every addObject call below records into this single undo record.
                UndoRecord undo = new UndoRecord(window, false);

            // Each smoothness array has one entry per control point: 7 here, 4 for the vertical
            // arcs, 2 for mirror planes. All entries are 0.
            float[] smoothness_0 = new float[7];
            for (int i = 0; i < 7; i++) smoothness_0[i] = 0.0f;

            // The seven control points run from x≈-697 through x=0 to x≈698.
            ArcObject arc_4 = new ArcObject(new Vec3[]{new Vec3(-697.18119614910140000,-12.03337072653300000,131.03116682773630000), new Vec3(-643.69805184858650000,-10.80011156065731400,279.71395644739596000), new Vec3(-300.48381601522823000,-10.80011156065732000,340.13657892414230000), new Vec3(0.00000000000000000,-10.80011156065732000,348.91965140375180000), new Vec3(304.49560336492950000,-10.80011156065732000,339.62919654274185000), new Vec3(659.03665633458230000,-10.80011156065731400,273.84504868152490000), new Vec3(698.26161689367260000,-10.80011156065730700,126.01189194425933000)}, smoothness_0, 0, false);
            // Each of the five arcs repeats these same tube diameter, wall and bend radius values,
            // so a change in size must be made in every block.
            arc_4.setTubeDiameter(38.085);
            arc_4.setTubeWall(2.4120500000000002);
            arc_4.setBendRadius(114.255);
            // The arc is tied to the window's scene before it is added.
            arc_4.setScene(window.getScene());

            ObjectInfo info_4 = new ObjectInfo(arc_4, new CoordinateSystem(), "Arc Tube Mid");

            window.addObject(info_4, undo);





            float[] smoothness_1 = new float[7];
            for (int i = 0; i < 7; i++) smoothness_1[i] = 0.0f;

            // The points are symmetric about x=0. The first and last, second and sixth, and third
            // and fifth pairs share y and z with x negated.
            ArcObject arc_5 = new ArcObject(new Vec3[]{new Vec3(-646.62207873966780000,-10.754844837852147,251.76517933875598000), new Vec3(-631.18861439871280000,284.73602956880296000,204.61901875268902000), new Vec3(-302.86179894192910000,290.48594602459210000,239.94313258678030000), new Vec3(0.00000000000000000,290.50157562421794000,239.93896005147678000), new Vec3(302.86179894192910000,290.48594602459210000,239.94313258678030000), new Vec3(631.18861439871280000,284.73602956880296000,204.61901875268902000), new Vec3(646.62207873966780000,-10.754844837852147,251.76517933875598000)}, smoothness_1, 0, false);
            arc_5.setTubeDiameter(38.085);
            arc_5.setTubeWall(2.4120500000000002);
            arc_5.setBendRadius(114.255);
            arc_5.setScene(window.getScene());

            ObjectInfo info_5 = new ObjectInfo(arc_5, new CoordinateSystem(), "Arc Tube Top");

            window.addObject(info_5, undo);





            float[] smoothness_2 = new float[2];
            for (int i = 0; i < 2; i++) smoothness_2[i] = 0.0f;

            // This plane's two points sit near the middle of the top arc at y≈291. It is parented
            // under that arc below.
            MirrorPlaneObject mirror_plane_15 = new MirrorPlaneObject(new Vec3[]{new Vec3(-17.51848590817535700,291.04845515196840000,235.79512442518850000), new Vec3(14.65176107606276000,291.04845515196840000,235.79512442518850000)}, smoothness_2, 0, false);

            ObjectInfo info_15 = new ObjectInfo(mirror_plane_15, new CoordinateSystem(), "Mirror Plane 1");

            window.addObject(info_15, undo);





            float[] smoothness_3 = new float[7];
            for (int i = 0; i < 7; i++) smoothness_3[i] = 0.0f;

            // Like the top arc, these points mirror about x=0, dipping to y≈-212.5 in the middle.
            ArcObject arc_6 = new ArcObject(new Vec3[]{new Vec3(-690.27123012084500000,-11.916778209377325,148.27835739502890000), new Vec3(-576.99003575983910000,-116.17949669967383000,299.54649696990120000), new Vec3(-298.70955347221990000,-212.52003412073915,284.27345189012860000), new Vec3(0.00000000000000000,-212.52003412073915,283.43201652823510000), new Vec3(298.70955347221990000,-212.52003412073915,284.27345189012860000), new Vec3(576.99003575983910000,-116.17949669967383000,299.54649696990120000), new Vec3(690.27123012084500000,-11.916778209377325,148.27835739502890000)}, smoothness_3, 0, false);
            arc_6.setTubeDiameter(38.085);
            arc_6.setTubeWall(2.4120500000000002);
            arc_6.setBendRadius(114.255);
            arc_6.setScene(window.getScene());

            ObjectInfo info_6 = new ObjectInfo(arc_6, new CoordinateSystem(), "Arc Tube Bot");

            window.addObject(info_6, undo);





            float[] smoothness_4 = new float[2];
            for (int i = 0; i < 2; i++) smoothness_4[i] = 0.0f;

            // The two points lie near the bottom arc's middle at y≈-211. This plane is parented
            // under the bottom arc below.
            MirrorPlaneObject mirror_plane_16 = new MirrorPlaneObject(new Vec3[]{new Vec3(-28.69087825777061300,-210.77210206772912,282.48920055291870000), new Vec3(31.91245572092405800,-212.08956584987476000,282.48920055291870000)}, smoothness_4, 0, false);

            ObjectInfo info_16 = new ObjectInfo(mirror_plane_16, new CoordinateSystem(), "Mirror Plane 2");

            window.addObject(info_16, undo);





            float[] smoothness_5 = new float[4];
            for (int i = 0; i < 4; i++) smoothness_5[i] = 0.0f;

            // All four points share x≈299.94, so this arc stays in one constant-x plane. It runs
            // from the bottom arc's height (y≈-210) up to the top arc's height (y≈290.6).
            ArcObject arc_7 = new ArcObject(new Vec3[]{new Vec3(299.93791015581660000,-210.43480654061570000,284.36528366342000000), new Vec3(299.93791015581660000,-71.31187596607961000,358.80897075729670000), new Vec3(299.93791015581660000,123.56738639664971000,343.58047107067140000), new Vec3(299.93791015581660000,290.56845553018303000,239.28513900128166000)}, smoothness_5, 0, false);
            arc_7.setTubeDiameter(38.085);
            arc_7.setTubeWall(2.4120500000000002);
            arc_7.setBendRadius(114.255);
            arc_7.setScene(window.getScene());

            ObjectInfo info_7 = new ObjectInfo(arc_7, new CoordinateSystem(), "Arc Tube Vert");

            window.addObject(info_7, undo);





            float[] smoothness_6 = new float[2];
            for (int i = 0; i < 2; i++) smoothness_6[i] = 0.0f;

            // Both points have x≈0.84, close to the x=0 centerline the other arcs mirror about.
            MirrorPlaneObject mirror_plane_11 = new MirrorPlaneObject(new Vec3[]{new Vec3(0.84143536189357730,-169.87633046676603000,315.67285266764500000), new Vec3(0.84143536189357730,-196.08912430577445000,317.48492792117420000)}, smoothness_6, 0, false);

            ObjectInfo info_11 = new ObjectInfo(mirror_plane_11, new CoordinateSystem(), "Mirror Plane 13");

            window.addObject(info_11, undo);





            float[] smoothness_7 = new float[4];
            for (int i = 0; i < 4; i++) smoothness_7[i] = 0.0f;

            // Same y and z as arc_7, but at x≈-298.26 on the opposite side, which is not exactly
            // the negation of 299.94.
            ArcObject arc_12 = new ArcObject(new Vec3[]{new Vec3(-298.25503943202950000,-210.43480654061570000,284.36528366342000000), new Vec3(-298.25503943202950000,-71.31187596607961000,358.80897075729670000), new Vec3(-298.25503943202950000,123.56738639664971000,343.58047107067140000), new Vec3(-298.25503943202950000,290.56845553018303000,239.28513900128166000)}, smoothness_7, 0, false);
            arc_12.setTubeDiameter(38.085);
            arc_12.setTubeWall(2.4120500000000002);
            arc_12.setBendRadius(114.255);
            arc_12.setScene(window.getScene());

            ObjectInfo info_12 = new ObjectInfo(arc_12, new CoordinateSystem(), "MIRROR Arc Tube 35");

            window.addObject(info_12, undo);

                // Each link is set from both sides with addChild and setParent. After these four
                // lines, info_12 sits two levels below info_7, through info_11.
                info_5.addChild(info_15, 0);    info_15.setParent(info_5);
                info_6.addChild(info_16, 0);    info_16.setParent(info_6);
                info_7.addChild(info_11, 0);    info_11.setParent(info_7);
                info_11.addChild(info_12,0);    info_12.setParent(info_11);
                
                // The redraw, the tree refresh that shows the new hierarchy and the camera fit to
                // the new geometry all run after every object is linked.
                window.updateImage();
                window.updateTree();
                window.frameCurrentViewWithCamera();

            } catch (Throwable t) {
                // A failure skips the remaining steps and only prints the stack trace. Objects
                // already added stay in the window.
                error = t;
                t.printStackTrace();
            }

        }, "Create-Worker");

        worker.start();
    }
}
