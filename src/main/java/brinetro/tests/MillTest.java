/*
 * Builds a rippled surface in a new test window, sets an angled camera view, and runs a 3+2
 * finishing tool-path calculation over the scene. The surface is sampled from a damped radial sine
 * wave, fitted as a spline mesh and turned into a triangle mesh before being added. The test
 * passes only when the finishing calculation returns a non-empty list of surface points. The
 * window is closed in a finally block when the Tests instance requests it.
 */
package brinetro.tests;

import brinetro.ADSWindow;
import brinetro.BrineTro;
import brinetro.Scene;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.mill.SurfacePointContainer;
import brinetro.mill.ThreePlusTwoFunctions;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.object.TriangleMesh;
import brinetro.ui.ProgressDialog;

import java.util.Properties;
import java.util.Vector;

public class MillTest {

    private static final boolean KEEP_WINDOW_OPEN_FOR_INSPECTION = true;

    public TestResult run(Tests tests, String path, StringBuilder text) throws Exception {
        TestResult millTest = new TestResult("Mill Test", true);

        ADSWindow fr = tests.newWindow();
        Scene theScene = fr.getScene();

        try {
            // A null scene ends the test immediately, but the finally block still applies the
            // window-close policy.
            if (theScene == null) {
                millTest.addChild(new TestResult("Mill Test: Scene initialization.", false));
                millTest.setPassed(false);
                text.append("Mill Test: Failed (scene was null)\n");
                return millTest;
            }

            millTest.addChild(new TestResult("Mill Test: Scaffold initialized.", true));
            text.append("Mill Test: Scaffold initialized\n");

            ObjectInfo rippleMeshInfo = createRippleSplineMesh();
            theScene.addObject(rippleMeshInfo, null);

            millTest.addChild(new TestResult("Mill Test: Added 24x24 ripple spline mesh.", true));
            text.append("Mill Test: Added 24x24 ripple spline mesh\n");

            fr.updateTree();
            fr.updateImage();
            fr.rebuildItemList();

            // isometric view
            final boolean wasPerspective = fr.getView().isPerspective();
            // The camera's coordinates are duplicated, re-oriented to (-35, 35, 0) and set back on
            // the camera. The perspective flag read just before is then reapplied, so the
            // projection mode does not change.
            final CoordinateSystem viewCoords = fr.getView().getCamera().getCameraCoordinates().duplicate();
            viewCoords.setOrientation(-35, 35, 0);
            fr.getView().getCamera().setCameraCoordinates(viewCoords);
            fr.getView().setPerspective(wasPerspective);
            fr.frameCurrentViewWithCamera();
            fr.getView().setScale(19.0);
            fr.getView().repaint();

            final Vector<SurfacePointContainer> finishingToolPath = runFinishingThreePlusTwoPass(fr);
            // A null or empty result both count as failure. The text line prints 0 points in the
            // null case instead of dereferencing it.
            final boolean finishingPassSucceeded = finishingToolPath != null && finishingToolPath.size() > 0;
            millTest.addChild(new TestResult("Mill Test: Added 3+2 finishing pass.", finishingPassSucceeded));
            text.append("Mill Test: Added 3+2 finishing pass points=").append(finishingToolPath == null ? 0 : finishingToolPath.size()).append('\n');
            if (!finishingPassSucceeded) {
                millTest.setPassed(false);
            }
        } finally {
            if (tests.shouldForceCloseTestWindows()) {
                BrineTro.closeWindow(fr);
            }

        }


        return millTest;
    }

    private ObjectInfo createRippleSplineMesh() {
        // Samples a 24×24 grid over a 48×48 square centred on the origin. x = (u/23 − 0.5)·48 runs
        // from −24 at u=0 to 24 at u=23, about 2.087 apart, and z is built the same way from v.
        final int uSize = 24, vSize = 24;
        final double width = 48.0, depth = 48.0;
        final double amplitude = 3.0;
        final double wavelength = 12.0;
        final double damping = 0.018;

        Vec3[][] points = new Vec3[uSize][vSize];
        float[] usmoothness = new float[uSize];
        float[] vsmoothness = new float[vSize];

        for (int u = 0; u < uSize; u++) {
            usmoothness[u] = 1.0f;
            double x = ((double) u / (double) (uSize - 1) - 0.5) * width;
            for (int v = 0; v < vSize; v++) {
                // vsmoothness has one entry per v, so it is filled only on the first u pass.
                if (u == 0) vsmoothness[v] = 1.0f;
                double z = ((double) v / (double) (vSize - 1) - 0.5) * depth;
                double radius = Math.sqrt(x * x + z * z);
                // The height is a radial sine with a 12-unit wavelength, scaled by 3 and decayed
                // by exp(−0.018·r). At r=3, for example, sin(π/2)=1 and exp(−0.054)≈0.947, giving
                // y≈2.84. The corners sit at r≈33.94.
                double y = amplitude * Math.sin((radius / wavelength) * Math.PI * 2.0) * Math.exp(-radius * damping);
                points[u][v] = new Vec3(x, y, z);
            }
        }

        SplineMesh rippleMesh = new SplineMesh(points, usmoothness, vsmoothness, 3, false, false);
        double smoothness = 0.05;
        // The spline is converted to triangles with 0.05 passed as the smoothness argument. The
        // returned ObjectInfo uses a default coordinate system, so the surface stays centred where
        // it was sampled.
        TriangleMesh tm = rippleMesh.convertToTriangleMesh(smoothness);
        return new ObjectInfo(tm, new CoordinateSystem(), "Ripple Surface");
    }


    private Vector<SurfacePointContainer> runFinishingThreePlusTwoPass(ADSWindow window) {

        // Machine and bit settings are passed as string properties under these exact keys. The
        // values set the bed, housing and collet sizes and the bit dimensions used by the
        // calculation.
        Properties routerConfigProps = new Properties();
        routerConfigProps.setProperty("ads.export_mill_5axis_bed_width", "100");
        routerConfigProps.setProperty("ads.export_mill_5axis_bed_depth", "100");
        routerConfigProps.setProperty("ads.export_mill_5axis_bed_height", "100");
        routerConfigProps.setProperty("ads.export_mill_5axis_collet_distance", "7.5");
        routerConfigProps.setProperty("ads.export_mill_5axis_router_housing_diameter", "6");
        routerConfigProps.setProperty("ads.export_mill_5axis_router_rear_length", "6");
        routerConfigProps.setProperty("ads.export_mill_5axis_collete_diameter", "2");

        Properties bitProps = new Properties();
        bitProps.setProperty("ads.export_mill_5axis_bit_cuttip_to_collete_length", "7");
        bitProps.setProperty("ads.export_mill_5axis_bit_diameter", "0.25");
        bitProps.setProperty("ads.export_mill_5axis_bit_cutting_length", "1.5");

        final ThreePlusTwoFunctions threePlusTwo = new ThreePlusTwoFunctions();
        final ProgressDialog progressDialog = new ProgressDialog("MillTest 3+2 Finishing");
        // An empty vector is handed to the calculation along with the window, both property sets
        // and the processor count. The result returned by the call is what the test evaluates.
        final Vector<SurfacePointContainer> scannedSurfacePoints = new Vector<>();
        try {
            return threePlusTwo.calculateFinishingRoutingPassWithBC(
                window,
                routerConfigProps,
                bitProps,
                0.0,
                0.0,
                0.15,
                0,
                0.0,
                true,
                true,
                false,
                false,
                Runtime.getRuntime().availableProcessors(),
                scannedSurfacePoints,
                1,
                true,
                progressDialog,
                false);
        } finally {
            // The progress dialog is closed whether the calculation returns or throws.
            progressDialog.close();
        }
    }
}
