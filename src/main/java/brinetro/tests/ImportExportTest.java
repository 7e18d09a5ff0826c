/*
 * Runs a save, STEP export and STEP re-import round trip in a fresh test window and records the
 * outcome of each stage as child results under one parent TestResult. A cube inside a folder, a
 * sphere, a curve and a notched arc tube are built first, then the scene is saved as an .ads file
 * and exported to STEP. The STEP file is imported back into the same scene, and each imported copy
 * is looked up by name under the import folder. Its position and size are then compared with the
 * source objects within a 0.01 tolerance. Any failed stage clears the parent's passed flag, and
 * the text buffer gets a short line for most stages.
 */
package brinetro.tests;

import brinetro.ADSWindow;
import brinetro.BrineTro;
import brinetro.NotchIntersections;
import brinetro.Scene;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.Folder;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;
import brinetro.translators.step.exporter.STEPExporter;
import brinetro.translators.step.importer.STEPImporter;

import java.io.File;
import java.util.Vector;

public class ImportExportTest {

    private static final boolean KEEP_WINDOW_OPEN_FOR_INSPECTION = true;

    /**
     * Returns the parent result, which starts as passed and is only ever set to failed by a check
     * below. The try/finally makes sure the window-close policy also applies on the early returns
     * and on any exception thrown by the scene, export or import calls.
     */
    public TestResult run(Tests tests, String path, StringBuilder text) throws Exception {
        TestResult importExportTest = new TestResult("Import Export Test", true);

        ADSWindow fr = tests.newWindow();
        Scene theScene = fr.getScene();

        try {

            ObjectInfo sourceFolder = tests.addFolderToScene(fr, "Folder Objects");

            // The cube is required, so a missing cube or cube object ends the test at once with a
            // failed result. The later checks read its coordinates and dimensions.
            ObjectInfo cube = tests.addCubeToScene(fr, new Vec3(-3, 0, 0), 2.0, "Cube_1");
            if (cube == null || cube.getObject() == null) {
                importExportTest.addChild(new TestResult("Import Export Test: Cube creation.", false));
                importExportTest.setPassed(false);
                text.append("Import Export Test: Failed (cube not created)\n");
                return importExportTest;
            } else {
                importExportTest.addChild(new TestResult("Import Export Test: Cube creation.", true));
            }
            // Both links are set by hand, child into folder and folder as parent. The STEP lookup
            // further down expects the imported cube under a folder named "Folder Objects", not at
            // the top level.
            sourceFolder.addChild(cube, 0);
            cube.setParent(sourceFolder);

            ObjectInfo sphereInfo = tests.addSphereToScene(fr, new Vec3(0, 4, -2), 1.0, "Sphere_1");

            // No result is recorded for the sphere or the curve at creation. The sphere is only
            // checked after import, and the curve is not checked at all.
            tests.addCurve(fr, new Vec3(1, -5, 5), new Vec3(0, 0, 0), 2.0, "Curve_1");

            // Four corner points of the bent tube path. The vertex check after import compares
            // against this same array, so editing it changes both the source and the expected
            // values.
            Vec3[] arcTubeVerts = new Vec3[]{new Vec3(-10, 10, 0), new Vec3(-10, -4, 0), new Vec3(10, -4, 0), new Vec3(10, 20, 0),};
            ObjectInfo arc = tests.addArcTubeToScene(fr, arcTubeVerts, 1.75, 0.095, "RoundTubeBend_1");
            if (arc == null || arc.getObject() == null) {
                importExportTest.addChild(new TestResult("Round Tube Bend Test: Arc Object Creation.", false));
                importExportTest.setPassed(false);
                return importExportTest;
            } else {
                importExportTest.addChild(new TestResult("Round Tube Bend Test: Arc Object Creation.", true));
            }
            // The arc's placement is set before it is selected and notched, so the notch step
            // works on the arc at its final origin (1.5, 0, -5). The imported arc origin is later
            // compared with arcCS rather than with arc.getCoords().
            CoordinateSystem arcCS = new CoordinateSystem();
            arcCS.setOrigin(new Vec3(1.5, 0, -5));
            arcCS.setOrientation(0, 0, 10);
            arc.setCoords(arcCS);
            // The arc is selected before the notch call, which receives only the scene and a flag.
            // The window's selection is what ties that call to the arc.
            fr.setSelection(arc);
            NotchIntersections notch = new NotchIntersections(theScene, fr);
            notch.notchEndsFronSelection(theScene, false);

            // Keeps a reference to the source notch so its vertices and origin can be compared
            // with the imported copy. If several children share this name, the last one wins. If
            // none matches, the notch comparison further down is skipped.
            ObjectInfo sourceArcNotchEnd = null;
            ObjectInfo[] sourecArcChildren = arc.getChildren();
            for(int i = 0; i < sourecArcChildren.length; ++i) {
                ObjectInfo currChild = sourecArcChildren[i];
                if(currChild.getName().equals("Notch 0 32")) {
                    sourceArcNotchEnd = currChild;
                }
            }

            // Refreshes the window after the objects are added. The same four calls run again
            // after the import.
            fr.frameCurrentViewWithCamera();
            fr.updateTree();
            fr.updateImage();
            fr.rebuildItemList();

            // With path "/tmp", for example, the directory becomes /tmp/import_export_test. It is
            // created if it does not already exist.
            String testDirPath = path + System.getProperty("file.separator") + "import_export_test";
            File testDir = new File(testDirPath);
            if (!testDir.exists()) {
                testDir.mkdirs();
            }

            String sceneBaseName = "Import_Export_Test";
            // The save is expected to write <testDir>/Import_Export_Test.ads, built from this name
            // and directory. The existence check below tests exactly that path.
            theScene.setName(sceneBaseName + ".ads");
            theScene.setDirectory(testDirPath);
            fr.setTitle(sceneBaseName);

            BrineTro.saveScene(theScene, fr);

            // Only the file's existence is checked, not its contents. clearModified runs only when
            // the file is found.
            final File adsFile = new File(testDir, sceneBaseName + ".ads");
            if (adsFile.exists()) {
                importExportTest.addChild(new TestResult("Import Export Test: Save ADS file.", true));
                text.append("Import Export Test: ADS save success\n");
                fr.clearModified();
            } else {
                importExportTest.addChild(new TestResult("Import Export Test: Save ADS file.", false));
                importExportTest.setPassed(false);
                text.append("Import Export Test: ADS save failed\n");
            }

            // The STEP file goes one level deeper, for example
            // /tmp/import_export_test/Import_Export_Test/step/Import_Export_Test.step.
            final File stepDir = new File(testDir, sceneBaseName + System.getProperty("file.separator") + "step");
            if(!stepDir.exists()) {
                stepDir.mkdirs();
            }
            final File stepFile = new File(stepDir, sceneBaseName + ".step");
            STEPExporter.exportFileHeadless(theScene, stepFile, true, 0.01, true);
            if(stepFile.exists()) {
                importExportTest.addChild(new TestResult("Import Export Test: STEP export.", true));
                text.append("Import Export Test: STEP export success\n");
            } else {
                importExportTest.addChild(new TestResult("Import Export Test: STEP export.", false));
                importExportTest.setPassed(false);
                text.append("Import Export Test: STEP export failed\n");
            }

            // The count is taken before the import. The import counts as successful only if the
            // scene holds strictly more objects afterwards. Importing is skipped, and recorded as
            // failed, when the export left no file.
            final int objectCountBeforeImport = theScene.getNumObjects();
            if(stepFile.exists()) {
                STEPImporter.importSTEP(stepFile, theScene);
                final int objectCountAfterImport = theScene.getNumObjects();
                if (objectCountAfterImport > objectCountBeforeImport) {
                    importExportTest.addChild(new TestResult("Import Export Test: STEP import.", true));
                    text.append("Import Export Test: STEP import success\n");
                } else {
                    importExportTest.addChild(new TestResult("Import Export Test: STEP import.", false));
                    importExportTest.setPassed(false);
                    text.append("Import Export Test: STEP import failed (no new objects)\n");
                }
            } else {
                importExportTest.addChild(new TestResult("Import Export Test: STEP import.", false));
                importExportTest.setPassed(false);
                text.append("Import Export Test: STEP import failed (STEP file missing)\n");
            }

            fr.frameCurrentViewWithCamera();
            fr.updateTree();
            fr.updateImage();
            fr.rebuildItemList();

            // Looks for a top-level Folder whose name equals the STEP file name written above. If
            // more than one matches, the last one is used. A null folder fails the test, and every
            // per-object check then reports its object as not found.
            final Vector<ObjectInfo> sceneObjects = fr.getScene().getObjects();
            ObjectInfo stepImportFolder = null;
            ObjectInfo stepImportedCubeInfo = null;
            ObjectInfo stepImportedSphereInfo = null;
            ObjectInfo stepImportedArcInfo = null;
            ObjectInfo stepImportedArcEndNotchOneInfo = null;
            for(int i = 0; i < sceneObjects.size(); ++i) {
                final ObjectInfo currInfo = sceneObjects.elementAt(i);
                if(currInfo.getName().equals("Import_Export_Test.step") && currInfo.getObject() instanceof Folder) {
                    stepImportFolder = currInfo;
                }
            }

            if(stepImportFolder != null) {
                ObjectInfo[] stepChildren = stepImportFolder.getChildren();
                for(int i = 0; i < stepChildren.length; ++i) {
                    ObjectInfo currChild = stepChildren[i];
                    // The cube is searched only inside a "Folder Objects" child, which mirrors the
                    // source layout. The sphere and arc are searched as direct children of the
                    // import folder.
                    if(currChild.getName().equals("Folder Objects")) {
                        ObjectInfo folder = currChild;
                        ObjectInfo[] stepFolderChildren = currChild.getChildren();
                        for(int j = 0; j < stepFolderChildren.length; ++j) {
                            ObjectInfo currFolderChild = stepFolderChildren[j];
                            if(currFolderChild.getName().equals("Cube_1")) {
                                stepImportedCubeInfo = currFolderChild;
                            }
                        }
                    }

                    if(currChild.getName().equals("Sphere_1")) {
                        stepImportedSphereInfo = currChild;
                    }

                    if(currChild.getName().equals("RoundTubeBend_1")) {
                        stepImportedArcInfo = currChild;
                        final ObjectInfo[] arcChildren = currChild.getChildren();
                        for(int j = 0; j < arcChildren.length; ++j) {
                            final ObjectInfo currArcChild = arcChildren[j];
                            if(currArcChild.getName().equals("Notch 0 32")) {
                                stepImportedArcEndNotchOneInfo = currArcChild;
                            }
                        }
                    }
                }
            } else {
                importExportTest.addChild(new TestResult("Import Export Test: STEP import objects not found.", false));
                importExportTest.setPassed(false);
            }

            // Each value is compared with the live source cube, so the check covers origin x/y/z
            // and width/height/depth. All six must lie within 0.01 for the cube to pass.
            if(stepImportedCubeInfo != null && stepImportedCubeInfo.getObject() instanceof Cube) {
                Cube importedStepCube = ((Cube) stepImportedCubeInfo.getObject());
                if(isClose(cube.getCoords().getOrigin().x, stepImportedCubeInfo.getCoords().getOrigin().x, 0.01)
                    && isClose(cube.getCoords().getOrigin().y, stepImportedCubeInfo.getCoords().getOrigin().y, 0.01)
                    && isClose(cube.getCoords().getOrigin().z, stepImportedCubeInfo.getCoords().getOrigin().z, 0.01)
                    && isClose(((Cube) cube.getObject()).getWidth(), importedStepCube.getWidth(), 0.01)
                    && isClose(((Cube) cube.getObject()).getHeight(), importedStepCube.getHeight(), 0.01)
                    && isClose(((Cube) cube.getObject()).getDepth(), importedStepCube.getDepth(), 0.01)) {
                    importExportTest.addChild(new TestResult("Import Export Test: STEP imported cube is correct size and location.", true));
                } else {
                    importExportTest.addChild(new TestResult("Import Export Test: STEP imported cube not correct size or location.", false));
                    importExportTest.setPassed(false);
                }
            } else {
                importExportTest.addChild(new TestResult("Import Export Test: STEP import cube not found.", false));
                importExportTest.setPassed(false);
            }

            // Same six-value comparison as the cube, using the source sphere's info captured when
            // it was added.
            if(stepImportedSphereInfo != null && stepImportedSphereInfo.getObject() instanceof Sphere) {
                Sphere importedStepSphere = ((Sphere) stepImportedSphereInfo.getObject());
                if(isClose(sphereInfo.getCoords().getOrigin().x, stepImportedSphereInfo.getCoords().getOrigin().x, 0.01)
                        && isClose(sphereInfo.getCoords().getOrigin().y, stepImportedSphereInfo.getCoords().getOrigin().y, 0.01)
                        && isClose(sphereInfo.getCoords().getOrigin().z, stepImportedSphereInfo.getCoords().getOrigin().z, 0.01)
                        && isClose(((Sphere) sphereInfo.getObject()).getWidth(), importedStepSphere.getWidth(), 0.01)
                        && isClose(((Sphere) sphereInfo.getObject()).getHeight(), importedStepSphere.getHeight(), 0.01)
                        && isClose(((Sphere) sphereInfo.getObject()).getDepth(), importedStepSphere.getDepth(), 0.01)) {
                    importExportTest.addChild(new TestResult("Import Export Test: STEP imported sphere is correct size and location.", true));
                } else {
                    importExportTest.addChild(new TestResult("Import Export Test: STEP imported sphere not correct size or location.", false));
                    importExportTest.setPassed(false);
                }
            } else {
                importExportTest.addChild(new TestResult("Import Export Test: STEP import sphere not found.", false));
                importExportTest.setPassed(false);
            }

            // Vertices are compared index by index, only up to the shorter of the two arrays. A
            // length mismatch by itself does not clear arcMatches.
            if(stepImportedArcInfo != null && stepImportedArcInfo.getObject() instanceof ArcObject) {
                ArcObject importedStepArc = (ArcObject) stepImportedArcInfo.getObject();
                boolean arcMatches = true;
                Vec3[] importedVerts = importedStepArc.getVertexPositions();
                for(int i = 0; i < importedVerts.length && i < arcTubeVerts.length; ++i) {
                    if(!isClose(importedVerts[i].x, arcTubeVerts[i].x, 0.01) || !isClose(importedVerts[i].y, arcTubeVerts[i].y, 0.01) || !isClose(importedVerts[i].z, arcTubeVerts[i].z, 0.01)) {
                        arcMatches = false;
                    }
                }
                if(!isClose(stepImportedArcInfo.getCoords().getOrigin().x, arcCS.getOrigin().x, 0.01) || !isClose(stepImportedArcInfo.getCoords().getOrigin().y, arcCS.getOrigin().y, 0.01) || !isClose(stepImportedArcInfo.getCoords().getOrigin().z, arcCS.getOrigin().z, 0.01)) {
                    arcMatches = false;
                }
                if(arcMatches) {
                    importExportTest.addChild(new TestResult("Import Export Test: STEP import Arc Object geometry is correct.", true));
                } else {
                    importExportTest.addChild(new TestResult("Import Export Test: STEP import Arc Object geometry is wrong.", false));
                    importExportTest.setPassed(false);
                }
            } else {
                importExportTest.addChild(new TestResult("Imported Export Test: STEP import Arc Object not found.", false));
                importExportTest.setPassed(false);
            }

            // Runs only when both the source and the imported notch exist and hold Curve objects.
            // Otherwise no child result is added for the notch and the parent's status is left
            // unchanged.
            if(stepImportedArcEndNotchOneInfo != null && stepImportedArcEndNotchOneInfo.getObject() instanceof Curve &&
                sourceArcNotchEnd != null && sourceArcNotchEnd.getObject() instanceof Curve) {
                Curve sourceNotch = (Curve) sourceArcNotchEnd.getObject();
                Curve importedNotch = (Curve) stepImportedArcEndNotchOneInfo.getObject();
                boolean curveMatches = true;
                Vec3[] importedVerts = importedNotch.getVertexPositions();
                Vec3[] sourceVerts = sourceNotch.getVertexPositions();
                // Uses the same shorter-length vertex loop and 0.01 per-axis origin tolerance as
                // the arc check.
                for(int i = 0; i < importedVerts.length && i < sourceVerts.length; ++i) {
                    if(!isClose(importedVerts[i].x, sourceVerts[i].x, 0.01) || !isClose(importedVerts[i].y, sourceVerts[i].y, 0.01) || !isClose(importedVerts[i].z, sourceVerts[i].z, 0.01)) {
                        curveMatches = false;
                    }
                }
                if(!isClose(stepImportedArcEndNotchOneInfo.getCoords().getOrigin().x, sourceArcNotchEnd.getCoords().getOrigin().x, 0.01) ||
                    !isClose(stepImportedArcEndNotchOneInfo.getCoords().getOrigin().y, sourceArcNotchEnd.getCoords().getOrigin().y, 0.01) ||
                    !isClose(stepImportedArcEndNotchOneInfo.getCoords().getOrigin().z, sourceArcNotchEnd.getCoords().getOrigin().z, 0.01)) {
                    curveMatches = false;
                }
                if(curveMatches) {
                    importExportTest.addChild(new TestResult("Import Export Test: STEP import Arc Object Notch geometry is correct.", true));
                } else {
                    importExportTest.addChild(new TestResult("Import Export Test: STEP import Arc Object Notch geometry is wrong.", false));
                    importExportTest.setPassed(false);
                }
            }

            fr.clearModified();

        } finally {
            // Closes the window only when the Tests instance asks for it. Otherwise the window
            // stays open with both the source and imported objects.
            if (tests.shouldForceCloseTestWindows()) {
                BrineTro.closeWindow(fr);
            }
        }

        return importExportTest;
    }

    /**
     * True when |a − b| ≤ |tol|, so the sign of tol does not matter. For example, isClose(1.5,
     * 1.505, 0.01) gives 0.005 ≤ 0.01, which is true, while isClose(1.5, 1.52, 0.01) gives 0.02,
     * which is false.
     */
    public boolean isClose(double a, double b, double tol) {
        return Math.abs(a - b) <= Math.abs(tol);
    }
}
