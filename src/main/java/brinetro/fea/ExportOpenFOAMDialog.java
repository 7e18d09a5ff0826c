/*
 * A modal dialog that writes a meshing-ready OpenFOAM case from the current scene. One static map
 * of advanced settings is shared by every instance. The first instance fills it from the defaults
 * of AdvancedOpenFOAMExportDialog. Advanced replaces it from that dialog's static advancedValues.
 * Export passes the chosen folder to writeCase, which writes the STL and then each system
 * dictionary through dict.
 */
package brinetro.fea;

import brinetro.ADSWindow;
import brinetro.Scene;
import brinetro.translators.STLExporter;
import brinetro.ui.AdvancedOpenFOAMExportDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Exports the scene as an OpenFOAM case for a snappyHexMesh + simpleFoam run: the visible objects
 * as an STL surface in constant/triSurface, and the system dictionaries filled from the settings of
 * AdvancedOpenFOAMExportDialog (the last values chosen, defaults at first). The case folder
 * defaults to OpenFOAM/ in the scene's project folder.
 */
public class ExportOpenFOAMDialog extends JDialog {

	/** The advanced values of the last Advanced dialog closed with Export, kept for the next one. */
	private static final Map<String, String> lastValues = new HashMap<>();

	private final ADSWindow window;
	/**
	 * Holds the case folder path. export reads it trimmed; it starts blank for an unsaved scene,
	 * so export then refuses.
	 */
	private final JTextField folderField;

	public ExportOpenFOAMDialog(ADSWindow window) {
		super(window.getComponent(), "Export to OpenFOAM", true);
		this.window = window;
		Scene scene = window.getScene();
		// After its first fill this map stays non-empty, because advanced() only replaces it with
		// a non-empty copy. Clearing advancedValues first lets loadDefaultsIfEmpty start from an
		// empty map. Copying the result keeps later edits to advancedValues from reaching
		// lastValues.
		if (lastValues.isEmpty()) {
			AdvancedOpenFOAMExportDialog.advancedValues.clear();
			AdvancedOpenFOAMExportDialog.loadDefaultsIfEmpty();
			lastValues.putAll(AdvancedOpenFOAMExportDialog.advancedValues);
		}
		// Only one trailing ".ads" is removed. For example, "bridge.ads" in directory D gives the
		// default folder D/bridge/OpenFOAM.
		String name = scene.getName() == null ? "" : scene.getName().replaceFirst("\\.ads$", "");
		folderField = new JTextField(scene.getName() == null ? "" : new File(new File(scene.getDirectory(), name), "OpenFOAM").getPath(), 36);
		JPanel fields = new JPanel(new BorderLayout(6, 6));
		fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
		fields.add(new JLabel("Case folder:"), BorderLayout.WEST);
		fields.add(folderField, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton advanced = new JButton("Advanced...");
		advanced.addActionListener(e -> advanced());
		JButton export = new JButton("Export");
		export.addActionListener(e -> export());
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		buttons.add(advanced);
		buttons.add(cancel);
		buttons.add(export);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(window.getComponent());
	}

	/** Opens the advanced settings with the last values; Export there replaces them. */
	private void advanced() {
		// The check below runs once setVisible returns. A non-empty advancedValues replaces the
		// stored settings with a copy, while an empty one keeps the previous settings.
		new AdvancedOpenFOAMExportDialog(this, true, lastValues).setVisible(true);
		if (!AdvancedOpenFOAMExportDialog.advancedValues.isEmpty()) {
			lastValues.clear();
			lastValues.putAll(AdvancedOpenFOAMExportDialog.advancedValues);
		}
	}

	private void export() {
		// An unsaved scene and a blank folder get the same message. The constructor leaves the
		// field blank for an unsaved scene anyway.
		if (window.getScene().getName() == null || folderField.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(this, "Export only available for saved projects.");
			return;
		}
		File dir = new File(folderField.getText().trim());
		try {
			// The dialog is disposed only after the whole case is written. On an IOException it
			// stays open so the folder can be changed, and the success message is parented to the
			// main window because this dialog is gone.
			int triangles = writeCase(dir);
			dispose();
			JOptionPane.showMessageDialog(window.getComponent(), "Wrote the OpenFOAM case " + dir + " (" + triangles + " triangles).",
					"Export to OpenFOAM", JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this, "Export failed: " + ex.getMessage(), "Export to OpenFOAM", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Writes the case and returns the number of STL triangles. */
	private int writeCase(File dir) throws IOException {
		// Works on a trimmed copy, so lastValues keeps the text exactly as entered. A key missing
		// from the map comes back null and is concatenated as the text "null".
		Map<String, String> v = new HashMap<>();
		lastValues.forEach((k, x) -> v.put(k, x.trim()));
		// This name must match in every dictionary. It names the STL file, the extracted .eMesh
		// feature file, the snappy surface and refinement region, and the layer pattern "geom.*".
		String geom = v.get("GEOM_NAME");
		// The mkdirs results are not checked. If a folder cannot be made, the write in dict fails
		// with an IOException, which export reports.
		new File(dir, "system").mkdirs();
		new File(dir, "constant/triSurface").mkdirs();
		// Returns the triangle count that export shows in its success message.
		int triangles = STLExporter.writeSTL(window.getScene(), new File(dir, "constant/triSurface/" + geom + ".stl"), false, 0.01);

		// Runs simpleFoam from START_TIME to END_TIME in DELTA_T steps, writing results every
		// WRITE_INTERVAL steps.
		dict(dir, "controlDict", "application     simpleFoam;\nstartFrom       startTime;\nstartTime       " + v.get("START_TIME")
				+ ";\nstopAt          endTime;\nendTime         " + v.get("END_TIME") + ";\ndeltaT          " + v.get("DELTA_T")
				+ ";\nwriteControl    timeStep;\nwriteInterval   " + v.get("WRITE_INTERVAL") + ";\npurgeWrite      0;\nwriteFormat     "
				+ v.get("WRITE_FORMAT") + ";\nwritePrecision  6;\nwriteCompression off;\ntimeFormat      general;\ntimePrecision   6;\nrunTimeModifiable true;\n");

		// The block spans these corners. Vertices 0 to 3 go round the z-min face and 4 to 7 the
		// z-max face, so the boundary faces give the inlet at x-min, the outlet at x-max, the
		// lowerWall at z-min, the upperWall at z-max and frontAndBack at both y sides. The block
		// is divided into NX by NY by NZ cells with no grading.
		String x0 = v.get("RMINX"), y0 = v.get("RMINY"), z0 = v.get("RMINZ"), x1 = v.get("RMAXX"), y1 = v.get("RMAXY"), z1 = v.get("RMAXZ");
		dict(dir, "blockMeshDict", "convertToMeters 1;\n\nvertices\n(\n"
				+ "    (" + x0 + " " + y0 + " " + z0 + ")\n    (" + x1 + " " + y0 + " " + z0 + ")\n    (" + x1 + " " + y1 + " " + z0 + ")\n    (" + x0 + " " + y1 + " " + z0 + ")\n"
				+ "    (" + x0 + " " + y0 + " " + z1 + ")\n    (" + x1 + " " + y0 + " " + z1 + ")\n    (" + x1 + " " + y1 + " " + z1 + ")\n    (" + x0 + " " + y1 + " " + z1 + ")\n);\n\n"
				+ "blocks\n(\n    hex (0 1 2 3 4 5 6 7) (" + v.get("NX") + " " + v.get("NY") + " " + v.get("NZ") + ") simpleGrading (1 1 1)\n);\n\nedges\n(\n);\n\n"
				+ "boundary\n(\n    frontAndBack\n    {\n        type patch;\n        faces\n        (\n            (3 7 6 2)\n            (1 5 4 0)\n        );\n    }\n"
				+ "    inlet\n    {\n        type patch;\n        faces\n        (\n            (0 4 7 3)\n        );\n    }\n"
				+ "    outlet\n    {\n        type patch;\n        faces\n        (\n            (2 6 5 1)\n        );\n    }\n"
				+ "    lowerWall\n    {\n        type wall;\n        faces\n        (\n            (0 3 2 1)\n        );\n    }\n"
				+ "    upperWall\n    {\n        type patch;\n        faces\n        (\n            (4 5 6 7)\n        );\n    }\n);\n\nmergePatchPairs\n(\n);\n");

		// Edges whose faces meet at more than INCLUDED_ANGLE become features. snappyHexMesh reads
		// them back as geom.eMesh.
		dict(dir, "surfaceFeatureExtractDict", geom + ".stl\n{\n    extractionMethod    extractFromSurface;\n    extractFromSurfaceCoeffs\n    {\n"
				+ "        includedAngle   " + v.get("INCLUDED_ANGLE") + ";\n    }\n    writeObj            yes;\n}\n");

		// refinementBox reuses the block corners, so the refinement region covers the whole
		// background mesh. The surface uses REFINEMENT_REGION_LEVEL as both its minimum and
		// maximum level. meshQualityControls pulls in the meshQualityDict written next.
		dict(dir, "snappyHexMeshDict", "castellatedMesh true;\nsnap            true;\naddLayers       true;\n\n"
				+ "geometry\n{\n    " + geom + ".stl\n    {\n        type triSurfaceMesh;\n        name " + geom + ";\n    }\n"
				+ "    refinementBox\n    {\n        type searchableBox;\n        min (" + x0 + " " + y0 + " " + z0 + ");\n        max (" + x1 + " " + y1 + " " + z1 + ");\n    }\n}\n\n"
				+ "castellatedMeshControls\n{\n    maxLocalCells " + v.get("MAX_LOCAL_CELLS") + ";\n    maxGlobalCells " + v.get("MAX_GLOBAL_CELLS")
				+ ";\n    minRefinementCells " + v.get("MIN_REFINEMENT_CELLS") + ";\n    maxLoadUnbalance " + v.get("MAX_UNBALANCE")
				+ ";\n    nCellsBetweenLevels " + v.get("CELLS_BETWEEN_LEVELS") + ";\n"
				+ "    features\n    (\n        {\n            file \"" + geom + ".eMesh\";\n            level " + v.get("EDGE_LEVEL") + ";\n        }\n    );\n"
				+ "    refinementSurfaces\n    {\n        " + geom + "\n        {\n            level (" + v.get("REFINEMENT_REGION_LEVEL") + " " + v.get("REFINEMENT_REGION_LEVEL")
				+ ");\n            patchInfo\n            {\n                type wall;\n                inGroups (" + v.get("PATCH_GROUP") + ");\n            }\n        }\n    }\n"
				+ "    resolveFeatureAngle " + v.get("FEATURE_ANGLE") + ";\n"
				+ "    refinementRegions\n    {\n        refinementBox\n        {\n            mode inside;\n            levels ((1E15 " + v.get("REFINEMENT_REGION_LEVEL") + "));\n        }\n    }\n"
				+ "    locationInMesh (" + v.get("LX") + " " + v.get("LY") + " " + v.get("LZ") + ");\n    allowFreeStandingZoneFaces true;\n}\n\n"
				+ "snapControls\n{\n    nSmoothPatch " + v.get("SMOOTH_PATCH") + ";\n    tolerance " + v.get("SNAP_TOLERANCE") + ";\n    nSolveIter " + v.get("SNAP_SOLVE_ITER")
				+ ";\n    nRelaxIter " + v.get("SNAP_RELAX_ITER") + ";\n    nFeatureSnapIter " + v.get("FEATURE_SNAP_ITER") + ";\n    implicitFeatureSnap " + v.get("IMPLICIT_FEATURE")
				+ ";\n    explicitFeatureSnap " + v.get("EXPLICIT_FEATURE") + ";\n    multiRegionFeatureSnap " + v.get("MULTI_REGION_FEATURE") + ";\n}\n\n"
				+ "addLayersControls\n{\n    relativeSizes true;\n    layers\n    {\n        \"" + geom + ".*\"\n        {\n            nSurfaceLayers " + v.get("N_SURFACE_LAYERS")
				+ ";\n        }\n    }\n    expansionRatio " + v.get("EXPANSION_RATIO") + ";\n    finalLayerThickness " + v.get("FINAL_LAYER_THICKNESS")
				+ ";\n    minThickness " + v.get("MIN_THICKNESS") + ";\n    nGrow " + v.get("N_GROW") + ";\n    featureAngle " + v.get("LAYER_FEATURE_ANGLE")
				+ ";\n    slipFeatureAngle " + v.get("SLIP_FEATURE_ANGLE") + ";\n    nRelaxIter " + v.get("LAYER_RELAX_ITER") + ";\n    nSmoothSurfaceNormals " + v.get("N_SMOOTH_SURF")
				+ ";\n    nSmoothNormals " + v.get("N_SMOOTH_NORM") + ";\n    nSmoothThickness " + v.get("N_SMOOTH_THICK") + ";\n    maxFaceThicknessRatio " + v.get("MAX_FACE_RATIO")
				+ ";\n    maxThicknessToMedialRatio " + v.get("MAX_THICK_MEDIAL") + ";\n    minMedialAxisAngle " + v.get("MIN_MEDIAL_ANGLE")
				+ ";\n    nBufferCellsNoExtrude " + v.get("N_BUFFER") + ";\n    nLayerIter " + v.get("N_LAYER_ITER") + ";\n}\n\n"
				+ "meshQualityControls\n{\n    #include \"meshQualityDict\"\n}\n\nmergeTolerance 1e-6;\n");

		// Starts from the meshQualityDict.cfg found through OpenFOAM's #includeEtc and overrides
		// only minFaceWeight.
		dict(dir, "meshQualityDict", "#includeEtc \"caseDicts/mesh/generation/meshQualityDict.cfg\"\n\nminFaceWeight " + v.get("MIN_FACE_WEIGHT") + ";\n");
		// The scotch method splits the mesh into NUM_SUBDOMAINS parts without needing coefficients
		// for the subdomain layout.
		dict(dir, "decomposeParDict", "numberOfSubdomains " + v.get("NUM_SUBDOMAINS") + ";\n\nmethod          scotch;\n");
		// The meshing tools read these two as well; simpleFoam needs its fields set up beside them.
		dict(dir, "fvSchemes", "ddtSchemes\n{\n    default steadyState;\n}\n\ngradSchemes\n{\n    default Gauss linear;\n}\n\n"
				+ "divSchemes\n{\n    default none;\n}\n\nlaplacianSchemes\n{\n    default Gauss linear corrected;\n}\n\n"
				+ "interpolationSchemes\n{\n    default linear;\n}\n\nsnGradSchemes\n{\n    default corrected;\n}\n");
		// The solvers block is left empty. Only the SIMPLE corrector count is set.
		dict(dir, "fvSolution", "solvers\n{\n}\n\nSIMPLE\n{\n    nNonOrthogonalCorrectors 0;\n}\n");
		return triangles;
	}

	/**
	 * Every dictionary goes to dir/system/name. Files.writeString creates the file or truncates an
	 * existing one, and writes UTF-8.
	 */
	private static void dict(File dir, String name, String body) throws IOException {
		// The FoamFile header's object entry repeats the file name, as OpenFOAM expects for a
		// dictionary file.
		String head = "FoamFile\n{\n    version     2.0;\n    format      ascii;\n    class       dictionary;\n    object      " + name + ";\n}\n\n";
		Files.writeString(new File(dir, "system/" + name).toPath(), head + body);
	}
}
