/*
 * Imports a STEP Part 21 file into a scene. It reads "#id=content;" records, parses them into
 * entities, warns about references to ids that are not in the file, and then turns the items of
 * each shape representation into scene objects under a folder named after the file. importFile
 * shows a file chooser and an options dialog, then runs importSTEP on a background thread with a
 * progress dialog. importSTEP stores the current file and options in thread-locals, which the
 * helper importers read through the package-private getters, and clears them when it finishes. For
 * each representation, objects are retyped, smoothed, coloured, moved by their assembly placements
 * and filed into a folder tree built from slash-separated names; an object whose parent path is
 * not there yet is attached on a later pass. Progress moves through 5–50 while reading, 50–55
 * while parsing, 60–95 while converting, then 98 and 100.
 */
package brinetro.translators.step.importer;

import brinetro.ADSWindow;
import brinetro.BrineTro;
import brinetro.Scene;
import brinetro.TriMeshSimplifier;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.Folder;
import brinetro.object.MeshVertex;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.STEPBRepObject;
import brinetro.object.ToolPath;
import brinetro.object.TriangleMesh;
import brinetro.translators.step.model.STEPEntity;
import brinetro.translators.step.model.SweptDiskSolid;
import brinetro.ui.ComponentsDialog;
import brinetro.ui.ProgressDialog;
import brinetro.ui.Translate;
import brinetro.ui.ValueField;

import buoy.widget.BCheckBox;
import buoy.widget.BComboBox;
import buoy.widget.BFileChooser;
import buoy.widget.BFrame;
import buoy.widget.BStandardDialog;
import buoy.widget.Widget;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * STEPImporter: main class that coordinates the import process
 * 
 * This class uses the modular importer classes to handle different aspects
 * of STEP file import:
 * - CylindricalSurfaceImporter: Handles cylindrical, conical and other analytic surfaces.
 * - TessellatedShapeImporter: Handles triangulated objects.
 * - BSplineSurfaceImporter: Handles B-spline surfaces.
 * - ManifoldSolidBRepImporter: Handles B-Rep solids, shells and CSG primitives.
 * - CurveImporter: Handles curves (circles, lines, splines, etc.).
 */
public class STEPImporter {

	private static final boolean CREATE_DEBUG_BREP_DUPLICATES = true;
	// Simple switch for validation + defensive healing.
	private static final boolean ENABLE_VALIDATION = true;
	private static final boolean ENABLE_HEALING = true;

	// Tiny tolerance for repeated points and zero-length edges.
	private static final double TOLERANCE = 1e-6;
	/*
	 * STEP path metadata uses slash-separated folder names.
	 *
	 * Example:
	 * Bogie/Axle Brg/Bearing/RepName
	 *
	 * Folder/material/object names must therefore not contain this separator,
	 * otherwise they would be misread as a real folder path.
	 */
	private static final String FOLDER_PATH_SEPARATOR = "/";
	/**
	 * Defaults for the dialog's tolerance and ratio fields and for createDefaultImportOptions. The
	 * absolute tolerance is used as given; the ratio is multiplied by a mesh's bounding-box
	 * diagonal, so 0.001 on a mesh with a diagonal of 500 gives a tolerance of 0.5.
	 */
	private static final double DEFAULT_IMPORT_SIMPLIFY_TOLERANCE = 0.01;
	private static final double DEFAULT_IMPORT_SIMPLIFY_RATIO = 0.001;
	/**
	 * A mesh with fewer faces than this is left as it is, even when simplification is switched on.
	 */
	private static final int MIN_FACES_FOR_IMPORT_SIMPLIFICATION = 1000;
	/*
	 * Per-thread state of the running import: the source file and the
	 * import-time detail controls read by the helper importers.
	 */
	private static final ThreadLocal<File> CURRENT_STEP_FILE = new ThreadLocal<File>();
	/**
	 * Both thread-locals are set only while importSTEP runs on this thread and are removed in its
	 * finally block; at any other time the getters below see null and fall back to their defaults.
	 */
	private static final ThreadLocal<STEPImportOptions> CURRENT_IMPORT_OPTIONS = new ThreadLocal<STEPImportOptions>();
	/**
	 * These values are the positions of "Mesh", "BRep" and "Both" in the options combo box,
	 * because the dialog stores the selected index directly as importTarget.
	 */
	private static final int IMPORT_TARGET_MESH = 0;
	private static final int IMPORT_TARGET_BREP = 1;
	private static final int IMPORT_TARGET_BOTH = 2;
	/**
	 * These values are the positions of "Absolute" and "Relative" in the simplify-mode combo box,
	 * which the dialog stores by index in the same way.
	 */
	private static final int SIMPLIFY_MODE_ABSOLUTE = 0;
	private static final int SIMPLIFY_MODE_RELATIVE = 1;

	/**
	 * The private constructor means the class is never instantiated; every member is static.
	 */
	private STEPImporter() {
	}

	/**
	 * Returns null when no import is running on the calling thread, for example when a helper is
	 * used on its own.
	 */
	static File getCurrentStepFile() {
		return CURRENT_STEP_FILE.get();
	}

	/**
	 * True only during an import whose options turn reduction on and give a positive face cap; the
	 * default options leave reduction off, so this is false for them.
	 */
	static boolean shouldReduceDetailDuringImport() {
		STEPImportOptions options = CURRENT_IMPORT_OPTIONS.get();
		return options != null && options.reduceDetailDuringImport && options.maxFacesPerMesh > 0;
	}

	/**
	 * Returns -1 when no options are set for this thread, so callers must treat any value of zero
	 * or less as "no cap".
	 */
	static int getMaxFacesPerImportedMesh() {
		STEPImportOptions options = CURRENT_IMPORT_OPTIONS.get();
		return options == null ? -1 : options.maxFacesPerMesh;
	}

	/**
	 * Returns the same list object when reduction is off or the list already fits the cap.
	 * Otherwise it builds a new list of exactly maxItems entries taken at evenly spaced source
	 * indices. For example, 10 items with a cap of 4 give step 2.5 and indices 0, 2, 5 and 7.
	 */
	static <T> List<T> sampleListForReducedImport(List<T> items) {
		if (items == null || !shouldReduceDetailDuringImport())
			return items;

		int maxItems = getMaxFacesPerImportedMesh();
		if (maxItems <= 0 || items.size() <= maxItems)
			return items;

		/*
		 * Sample evenly so the reduced list still covers the whole input.
		 */
		ArrayList<T> sampled = new ArrayList<T>(maxItems);
		// Here the list size is greater than maxItems, so step is above 1, and the chosen indices
		// are distinct and strictly increasing.
		double step = items.size() / (double) maxItems;
		for (int i = 0; i < maxItems; i++) {
			int srcIndex = (int) Math.floor(i * step);
			// The clamp keeps a rounded product from reaching items.size(), which would make get
			// throw.
			srcIndex = Math.min(srcIndex, items.size() - 1);
			sampled.add(items.get(srcIndex));
		}
		return sampled;
	}

	/**
	 * Holds the choices from the dialog and cannot be changed after construction. importTarget and
	 * simplifyMode hold combo-box indices compared against the constants above, and
	 * maxFacesPerMesh is the cap used when reduction is on.
	 */
	private static final class STEPImportOptions {
		final int importTarget;
		final int simplifyMode;
		final boolean simplifyMeshes;
		final double simplifyTolerance;
		final double simplifyRatio;
		final boolean reduceDetailDuringImport;
		final int maxFacesPerMesh;
		STEPImportOptions(int importTarget, int simplifyMode, boolean simplifyMeshes, double simplifyTolerance,
						  double simplifyRatio, boolean reduceDetailDuringImport, int maxFacesPerMesh) {
			this.importTarget = importTarget;
			this.simplifyMode = simplifyMode;
			this.simplifyMeshes = simplifyMeshes;
			this.simplifyTolerance = simplifyTolerance;
			this.simplifyRatio = simplifyRatio;
			this.reduceDetailDuringImport = reduceDetailDuringImport;
			this.maxFacesPerMesh = maxFacesPerMesh;
		}
	}

	/**
	 * The defaults are mesh import (native objects, as the options dialog preselects), with no
	 * simplification and no reduction. The 200000 cap applies only once reduction is enabled.
	 */
	private static STEPImportOptions createDefaultImportOptions() {
		// The relative mode, tolerance and ratio given here only matter if simplifyMeshes is true,
		// and it is false in these defaults.
		return new STEPImportOptions(IMPORT_TARGET_MESH, SIMPLIFY_MODE_RELATIVE, false,
			DEFAULT_IMPORT_SIMPLIFY_TOLERANCE, DEFAULT_IMPORT_SIMPLIFY_RATIO, false, 200000);
	}

	/**
	 * Main entry point to import a STEP file into the specified scene.
	 * Shows file chooser and progress dialog.
	 *
	 * @param parent Parent frame for dialogs
	 * @param theScene Scene to import into
	 */
	public static void importFile(BFrame parent, Scene theScene) {
		BFileChooser bFileChooser = new BFileChooser(BFileChooser.OPEN_FILE, Translate.text("STEPImporter.chooseFile"));

		// The chooser is sized to the screen minus 400 pixels in each direction, so it stays
		// inside the screen.
		Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
		int width = (int) screenDimension.getWidth() - 400;
		int height = (int) screenDimension.getHeight() - 400;
		bFileChooser.getComponent().setPreferredSize(new Dimension(width, height));
		// The chooser opens in the directory used last; that directory is updated from the
		// chooser's own directory after a file is picked.
		if (BrineTro.getCurrentDirectory() != null)
			bFileChooser.setDirectory(new File(BrineTro.getCurrentDirectory()));
		// Cancelling the chooser returns before any parsing, so the scene is not touched.
		if (!bFileChooser.showDialog(parent))
			return;

		File stepFile = bFileChooser.getSelectedFile();
		BrineTro.setCurrentDirectory(bFileChooser.getDirectory().getAbsolutePath());

		/*
		 * STEP import path:
		 *
		 * 1. Read and parse the whole STEP Part 21 entity graph.
		 * 2. Validate entity references.
		 * 3. Convert supported entities into ADS objects and refresh the scene.
		 *
		 * The options dialog decides what the file becomes (Mesh, BRep or Both); Cancel imports nothing.
		 */
		STEPImportOptions options = showImportOptions(parent);
		// A null result means the options dialog was cancelled, and nothing is imported.
		if (options == null)
			return;
		importSTEPWithProgress(stepFile, theScene, parent, options);
	}

	/**
	 * The import runs on its own thread named "STEPImport", so the calling UI thread is not
	 * blocked while a large file is parsed. Marking it as a daemon means it does not keep the JVM
	 * running on exit.
	 */
	private static void importSTEPWithProgress(final File stepFile, final Scene theScene, final BFrame parent, final STEPImportOptions options) {
		Thread importThread = new Thread(() -> {
			ProgressDialog progressDialog = new ProgressDialog("Importing STEP");
			progressDialog.start();
			progressDialog.setProgress(1);

			try {
				importSTEP(stepFile, theScene, progressDialog, options);
				progressDialog.setProgress(100);

				// Refresh the UI once, after the scene/object graph is complete.
				if (parent instanceof ADSWindow) {
					// This code runs off the event thread, so the window refresh is queued with
					// invokeLater and runs after the scene graph has been built.
					final ADSWindow window = (ADSWindow) parent;
					SwingUtilities.invokeLater(() -> {
						window.rebuildItemList();
						window.updateTree();
						window.updateImage();
						window.frameCurrentViewWithCamera();
					});
				}
			} finally {
				// Closing in finally removes the progress dialog whether the import ends normally
				// or with an error that escapes importSTEP.
				progressDialog.close();
			}
		}, "STEPImport");
		importThread.setDaemon(true);
		importThread.start();
	}

	/**
	 * Main entry point to import a STEP file into the specified scene
	 *
	 * @param stepFile The STEP file to import
	 * @param theScene The scene to import into
	 */
	public static void importSTEP(File stepFile, Scene theScene) {
		// Convenience overload with no progress dialog and the default options: mesh import, no
		// simplification and no reduction.
		importSTEP(stepFile, theScene, null, createDefaultImportOptions());
	}

	/**
	 * The thread-locals are set before any parsing because helpers reached from
	 * processSTEPEntities read them. Each failure is reported in an error dialog and is not
	 * rethrown, so a caller cannot tell a failed import from a successful one. The finally block
	 * removes both values, so a reused thread carries no stale file or options.
	 */
	public static void importSTEP(File stepFile, Scene theScene, ProgressDialog progressDialog, STEPImportOptions options) {
		CURRENT_STEP_FILE.set(stepFile);
		CURRENT_IMPORT_OPTIONS.set(options);
		try {
			STEPImportLogger.progress("importSTEP", "Starting import for %s", stepFile.getName());
			STEPImportLogger.log("importSTEP", "starting import for %s", stepFile.getName());

			setProgress(progressDialog, 5);
			// Parsing covers the progress range 5–55; the calls around it fix the start and end
			// points.
			Map<String, STEPEntity> entities = parseSTEPFile(stepFile, progressDialog);

			STEPImportLogger.progress("importSTEP", "Parsed %d STEP entities", entities.size());
			setProgress(progressDialog, 55);

			// Validate entity references
			STEPImportLogger.progress("importSTEP", "Validating STEP entity references");
			// Validation only prints warnings to stderr; the import continues even when references
			// are missing.
			validateSTEPEntities(entities);
			setProgress(progressDialog, 60);

			// Convert STEP entities to ADS objects
			STEPImportLogger.progress("importSTEP", "Creating scene objects from parsed entities");
			// Conversion covers roughly 60–98; the final 100 is set here after conversion returns.
			processSTEPEntities(entities, theScene, stepFile.getName(), progressDialog, options);
			setProgress(progressDialog, 100);
			STEPImportLogger.progress("importSTEP", "Finished import for %s", stepFile.getName());
			STEPImportLogger.log("importSTEP", "finished import for %s", stepFile.getName());

		} catch (IOException e) {
			// An IOException comes from opening or reading the file, so it gets its own message
			// and no stack trace.
			showErrorDialog("An error occurred while reading the STEP file: " + e.getMessage());
		} catch (Exception e) {
			// Any other exception, such as a runtime error inside a helper importer, is shown with
			// its message and its stack trace is printed.
			showErrorDialog("An error occurred while importing the STEP file: " + e.getMessage());
			e.printStackTrace();
		} finally {
			CURRENT_IMPORT_OPTIONS.remove();
			CURRENT_STEP_FILE.remove();
		}
	}

	/**
	 * Parse the STEP file and return a map of entity ID to STEPEntity
	 */
	private static Map<String, STEPEntity> parseSTEPFile(File stepFile, ProgressDialog progressDialog) throws IOException {
		// Read all STEP entities
		Map<String, String> rawEntities = new HashMap<>();
		// The floor of 1 avoids division by zero in the progress formula when the file is empty.
		long totalBytes = Math.max(1L, stepFile.length());
		long processedBytes = 0L;

		// FileReader decodes the file with the platform's default charset.
		try (BufferedReader reader = new BufferedReader(new FileReader(stepFile))) {
			String line;
			StringBuilder currentEntity = new StringBuilder();
			int lineNum = 0;

			while ((line = reader.readLine()) != null) {
				lineNum++;
				// Lines are trimmed and blank lines are skipped, so processedBytes is an estimate:
				// the trimmed length plus one for the line break.
				line = line.trim();
				if (line.isEmpty()) continue;
				processedBytes += line.length() + 1L;
				// Maps the fraction read onto 5–50. Halfway through a file gives 5 + 22 = 27, and
				// the min keeps the value at 50 or below even if the estimate runs past the real
				// size.
				int parseProgress = 5 + (int) Math.min(45L, (processedBytes * 45L) / totalBytes);
				setProgress(progressDialog, parseProgress);
				// Lines are joined with no separator, so a record split over several lines is put
				// back together directly, and a token broken at a line end is joined with no
				// space.
				currentEntity.append(line);
				// A record ends only when a trimmed line ends with ';'. Text on the same line
				// after an earlier ';' stays part of the same string.
				if (line.endsWith(";")) {
					String entityStr = currentEntity.toString();
					// Completed statements that do not start with '#', such as header and section
					// lines, are dropped here.
					if (entityStr.startsWith("#")) {
						int equalIndex = entityStr.indexOf('=');
						// The id is the text before the first '=' and the content is what follows
						// it, minus the final ';'. For example,
						// "#12=CARTESIAN_POINT('',(0.,0.,0.));" gives id "#12" and content
						// "CARTESIAN_POINT('',(0.,0.,0.))".
						if (equalIndex > 0) {
							String id = entityStr.substring(0, equalIndex).trim();
							String content = entityStr.substring(equalIndex + 1, entityStr.length() - 1).trim();
							// If an id appears twice, the later record replaces the earlier one.
							rawEntities.put(id, content);
						}
					}
					currentEntity = new StringBuilder();
				}
			}
		}
		STEPImportLogger.progress("parseSTEPFile", "Read %d raw STEP records from %s", rawEntities.size(), stepFile.getName());

		// Create properly parsed STEPEntity objects
		Map<String, STEPEntity> parsedEntities = new HashMap<>();
		// The floor of 1 keeps the progress division safe when there are no records; the loop body
		// does not run in that case.
		final int rawCount = Math.max(1, rawEntities.size());
		int rawIndex = 0;
		// Records are parsed in HashMap iteration order, not file order; nothing here depends on
		// that order.
		for (Map.Entry<String, String> entry : rawEntities.entrySet()) {
			String id = entry.getKey();
			String content = entry.getValue();
			STEPEntity entity = STEPEntity.parse(id, content);
			parsedEntities.put(id, entity);
			rawIndex++;
			// Logs the first record, the last record and every 10000th, so huge files do not flood
			// the log.
			if (rawIndex == 1 || rawIndex == rawCount || rawIndex % 10000 == 0)
				STEPImportLogger.progress("parseSTEPFile", "Parsed %d / %d entity records", rawIndex, rawCount);
			// Maps parse progress onto 50–55. For example, record 500 of 1000 gives 50 + 2 = 52.
			int entityParseProgress = 50 + (int) ((rawIndex * 5.0) / rawCount);
			setProgress(progressDialog, entityParseProgress);
		}
		return parsedEntities;
	}

	/**
	 * Warn about references to entities that are missing from the file
	 */
	private static void validateSTEPEntities(Map<String, STEPEntity> entities) {
		// Every string parameter that starts with '#' is collected, including those in nested
		// lists. A Set is used so that each missing id is reported once, however many entities
		// refer to it.
		Set<String> referencedIds = new HashSet<>();
		for (STEPEntity entity : entities.values())
			collectReferencedIds(entity, referencedIds);

		for (String refId : referencedIds) {
			if (!entities.containsKey(refId))
				System.err.println("Warning: Missing reference to entity " + refId);
		}
	}

	/**
	 * Convert the parsed entities into scene objects placed under one folder
	 * named after the imported file.
	 */
	private static void processSTEPEntities(Map<String, STEPEntity> entities, Scene theScene, String fileName,
											ProgressDialog progressDialog, STEPImportOptions options) {
		// The logger flag is read once into a local, so every debug branch in this import sees the
		// same value.
		boolean DBG = STEPImportLogger.ENABLED;
		// The root folder is named after the file. It is added to the scene only at the end, and
		// only if something was attached to it.
		ObjectInfo parentObject = new ObjectInfo(new Folder(), new CoordinateSystem(), fileName);
		// These three lookups are built once, before any representation is converted, because the
		// folder logic and the item importers consult them for every object.
		Set<String> knownRepresentationPaths = collectRepresentationPaths(entities);
		Map<String, String> representationDescriptions = buildRepresentationDescriptionMap(entities);
		Map<String, String> representationObjectTypes = buildRepresentationObjectTypeMap(entities);
		// Maps a full slash path, or a plain name, to the object already attached under it. A
		// later path whose prefix names a representation uses this to find that representation's
		// object as its parent.
		Map<String, ObjectInfo> objectPathMap = new HashMap<>();
		// Keeps deferred objects in the order they failed, together with their full original name.
		// The name is written back before each retry, so the path is always parsed from the full
		// name.
		LinkedHashMap<ObjectInfo, String> pendingAttachments = new LinkedHashMap<>();

		// Assembly placements keyed by shape representation id, one for each use of the representation
		Map<String, List<CoordinateSystem>> shapeTransformations = buildShapeTransformationMap(entities);
		if (DBG) {
			STEPImportLogger.log("processSTEPEntities", "assembly transformations:");
			for (Map.Entry<String, List<CoordinateSystem>> e : shapeTransformations.entrySet()) {
				for (CoordinateSystem cs : e.getValue())
					STEPImportLogger.log("processSTEPEntities", "rep %s origin %s Z %s X %s", e.getKey(), cs.getOrigin(),
						cs.getZDirection(), cs.getUpDirection());
			}
		}

		// Collect colors from presentation entities
		Map<String, RGBColor> entityColorMap = new HashMap<>();
		// Only these two presentation types are scanned for styled items. Colours are keyed by the
		// styled item's target entity id, which createObjectsFromShapeRepresentation later matches
		// against item ids.
		for (STEPEntity ent : entities.values()) {
			String t = ent.getType();
			if (!"MECHANICAL_DESIGN_GEOMETRIC_PRESENTATION_REPRESENTATION".equals(t) &&
				!"PRESENTATION_REPRESENTATION".equals(t))
				continue;
			extractColorsFromPresentation(ent, entities, entityColorMap);
		}
		// The colours are stored as scene metadata before any object is created, because
		// createObjectsFromShapeRepresentation reads them back from the scene rather than through
		// a parameter.
		theScene.setMetadata("STEP_ENTITY_COLORS", entityColorMap);

		// A first counting pass gives the total needed for the "n / total" messages and the
		// progress fraction.
		int totalRepresentations = 0;
		for (STEPEntity rep : entities.values()) {
			if (isShapeRepresentation(rep.getType()))
				totalRepresentations++;
		}
		STEPImportLogger.progress("processSTEPEntities", "Found %d shape representations to process", totalRepresentations);

		int processedRepresentations = 0;
		// Representation work covers progress 60–95. For example, the 10th of 40 representations
		// gives 60 + (10 × 35 / 40) = 68.
		int progressRange = 35;
		for (STEPEntity rep : entities.values()) {
			String repType = rep.getType();
			if (!isShapeRepresentation(repType))
				continue;
			processedRepresentations++;
			if (processedRepresentations == 1 || processedRepresentations == totalRepresentations ||
				processedRepresentations % 25 == 0)
				STEPImportLogger.progress("processSTEPEntities", "Processing representation %d / %d (%s)",
					processedRepresentations, totalRepresentations, rep.getId());
			int processProgress = 60 + (int) ((double) processedRepresentations * progressRange / Math.max(1, totalRepresentations));
			setProgress(progressDialog, processProgress);
			if (DBG)
				STEPImportLogger.log("processSTEPEntities", "representation %s (%s)", rep.getId(), repType);

			// Items are built in the representation's own frame; the assembly placement is applied
			// further down.
			List<ObjectInfo> objects = createObjectsFromShapeRepresentation(rep, entities, theScene,
				representationObjectTypes, representationDescriptions);
			STEPImportLogger.progress("processSTEPEntities", "Representation %s produced %d scene objects", rep.getId(), objects.size());

			List<CoordinateSystem> placements = shapeTransformations.get(rep.getId());
			// A list in the map always has at least one entry, because buildShapeTransformationMap
			// adds an element to every list it creates, so get(0) cannot fail.
			CoordinateSystem firstPlacement = placements == null ? null : placements.get(0);
			if (firstPlacement != null && DBG)
				STEPImportLogger.log("processSTEPEntities", "placement origin %s", firstPlacement.getOrigin());
			// A representation used several times is imported once per use: the objects take the
			// first placement, and every further placement gets a copy of them, placed and attached
			// the same way.
			Map<ObjectInfo, CoordinateSystem> copyPlacements = new LinkedHashMap<>();
			// Each placement after the first makes a copy of every object. With 3 placements and 2
			// objects, the list ends with 2 originals followed by 4 copies.
			for (int i = 1; placements != null && i < placements.size(); i++)
				for (ObjectInfo obj : objects)
					copyPlacements.put(obj.duplicate(), placements.get(i));
			objects.addAll(copyPlacements.keySet());

			for (ObjectInfo obj : objects) {
				// Only the copies are keys in copyPlacements, so the originals fall back to the
				// first placement. A representation with no assembly placement leaves placement
				// null, and its objects keep their own frame.
				CoordinateSystem placement = copyPlacements.getOrDefault(obj, firstPlacement);
				if (DBG)
					STEPImportLogger.log("processSTEPEntities", "obj %s before %s", obj.getName(), obj.getCoords().getOrigin());
				// Simplification runs before the placement is applied and uses the mesh's own
				// bounds, so the relative tolerance does not depend on where the object ends up.
				// Each copy is simplified on its own.
				if (options != null && options.simplifyMeshes)
					simplifyImportedMeshesDeep(obj, options);
				if (placement != null) {
					// Move the object from the representation's frame into the assembly frame
					CoordinateSystem local = obj.getCoords();
					// The object's origin and its Z and up axes are pushed through the placement's
					// local-to-world matrix. This composes the placement with the frame the
					// importer already gave the object, rather than replacing it.
					CoordinateSystem placed = new CoordinateSystem(
						placement.fromLocal().times(local.getOrigin()),
						placement.fromLocal().timesDirection(local.getZDirection()),
						placement.fromLocal().timesDirection(local.getUpDirection()));
					obj.setCoords(placed);
				}
				if (DBG)
					STEPImportLogger.log("processSTEPEntities", "after %s", obj.getCoords().getOrigin());
				// This block only writes diagnostics to the log; it does not change the mesh.
				if (obj.getObject() instanceof TriangleMesh) {
					TriangleMesh mesh = (TriangleMesh) obj.getObject();
					MeshVertex[] vertices = mesh.getVertices();
					if (vertices.length > 0) {
						STEPImportLogger.log("processSTEPEntities", "first vertex global %s", vertices[0].r);
						if (vertices.length > 1)
							STEPImportLogger.log("processSTEPEntities", "last vertex global %s", vertices[vertices.length - 1].r);
					}
				}

				// The false argument forbids plain synthetic folders for paths that name a real
				// representation, so an object whose representation parent has not been imported
				// yet is deferred.
				boolean attached = addObjectToFolderHierarchy(parentObject, obj, theScene, knownRepresentationPaths,
					objectPathMap, false);
				STEPImportLogger.progress("processSTEPEntities", "Attach object %s type=%s attached=%s parentChildren=%d",
					obj.getName(), obj.getObject() == null ? "null" : obj.getObject().getClass().getSimpleName(),
					Boolean.valueOf(attached), parentObject.getChildren().length);
				if (!attached)
					pendingAttachments.put(obj, obj.getName());
			}
		}

		// Retry deferred objects while their parent paths keep appearing
		boolean progress = true;
		while (!pendingAttachments.isEmpty() && progress) {
			progress = false;
			List<ObjectInfo> resolved = new ArrayList<>();
			for (Map.Entry<ObjectInfo, String> entry : pendingAttachments.entrySet()) {
				ObjectInfo obj = entry.getKey();
				// Restores the full path name; a successful attach renames the object to its leaf
				// segment.
				obj.setName(entry.getValue());
				if (addObjectToFolderHierarchy(parentObject, obj, theScene, knownRepresentationPaths, objectPathMap, false)) {
					resolved.add(obj);
					progress = true;
				}
			}
			// Resolved entries are removed after the loop, because removing them while iterating
			// the map would throw ConcurrentModificationException.
			for (ObjectInfo obj : resolved)
				pendingAttachments.remove(obj);
		}

		// Whatever is still unresolved is attached with synthetic folders allowed
		for (Map.Entry<ObjectInfo, String> entry : pendingAttachments.entrySet()) {
			ObjectInfo obj = entry.getKey();
			obj.setName(entry.getValue());
			addObjectToFolderHierarchy(parentObject, obj, theScene, knownRepresentationPaths, objectPathMap, true);
		}
		STEPImportLogger.progress("processSTEPEntities", "Top-level import folder children=%d pending=%d",
			parentObject.getChildren().length, pendingAttachments.size());

		// An import that produced nothing adds no empty folder to the scene.
		if (parentObject.getChildren().length > 0)
			theScene.addObject(parentObject, null);
		setProgress(progressDialog, 98);
	}

	/**
	 * A null dialog is allowed, which is how the overload without progress runs.
	 */
	private static void setProgress(ProgressDialog progressDialog, int progress) {
		if (progressDialog != null)
			progressDialog.setProgress(progress);
	}

	/**
	 * Returns null when the user cancels. The max-faces field is rounded to the nearest int, and
	 * the other choices are stored as entered, with combo indices matching the IMPORT_TARGET and
	 * SIMPLIFY_MODE constants.
	 */
	private static STEPImportOptions showImportOptions(BFrame parent) {
		BComboBox importTargetChoice = new BComboBox(new String[] { "Mesh", "BRep", "Both" });
		importTargetChoice.setSelectedIndex(IMPORT_TARGET_MESH);

		BCheckBox simplifyMeshesBox = new BCheckBox("", false);
		BCheckBox reduceDetailDuringImportBox = new BCheckBox("", false);
		BComboBox simplifyModeChoice = new BComboBox(new String[] { "Absolute", "Relative" });
		simplifyModeChoice.setSelectedIndex(SIMPLIFY_MODE_RELATIVE);
		ValueField simplifyToleranceField = new ValueField(DEFAULT_IMPORT_SIMPLIFY_TOLERANCE, 1, 5);
		ValueField simplifyRatioField = new ValueField(DEFAULT_IMPORT_SIMPLIFY_RATIO, 1, 5);
		ValueField maxFacesPerMeshField = new ValueField(200000.0f, 7, 7);

		// Widgets and labels are paired by position, so the two arrays must stay in the same
		// order.
		ComponentsDialog dialog = new ComponentsDialog(parent, "STEP Import Options",
			new Widget[] { importTargetChoice, reduceDetailDuringImportBox, maxFacesPerMeshField, simplifyMeshesBox,
				simplifyModeChoice, simplifyToleranceField, simplifyRatioField },
			new String[] { "Import As", "Reduce Detail During Import", "Max Faces Per Mesh", "Simplify Imported Meshes", "Simplify Mode", "Absolute Tolerance", "Relative Ratio" });
		if (!dialog.clickedOk())
			return null;

		return new STEPImportOptions(importTargetChoice.getSelectedIndex(),
			simplifyModeChoice.getSelectedIndex(), simplifyMeshesBox.getState(),
			simplifyToleranceField.getValue(), simplifyRatioField.getValue(),
			reduceDetailDuringImportBox.getState(), (int) Math.round(maxFacesPerMeshField.getValue()));
	}

	/**
	 * Null options, meaning no import is running on this thread, count as mesh import.
	 */
	private static boolean shouldCreateMeshObjects(STEPImportOptions options) {
		return options == null || options.importTarget == IMPORT_TARGET_MESH || options.importTarget == IMPORT_TARGET_BOTH;
	}

	/**
	 * Unlike mesh import, BRep objects need options that ask for them explicitly; null gives
	 * false.
	 */
	private static boolean shouldCreateBRepObjects(STEPImportOptions options) {
		return options != null && (options.importTarget == IMPORT_TARGET_BREP || options.importTarget == IMPORT_TARGET_BOTH);
	}

	/**
	 * These six types are exactly the ones createStandaloneBRepObject can convert. In a BRep-only
	 * import they produce no mesh object, while other item types still go through the mesh path.
	 */
	private static boolean isRawBRepRepresentationItem(STEPEntity itemEntity) {
		if (itemEntity == null)
			return false;
		String type = itemEntity.getType();
		return "MANIFOLD_SOLID_BREP".equals(type) || "FACETED_BREP".equals(type) ||
			"BREP_WITH_VOIDS".equals(type) || "SHELL_BASED_SURFACE_MODEL".equals(type) ||
			"CLOSED_SHELL".equals(type) || "OPEN_SHELL".equals(type);
	}

	/**
	 * Walks the object tree depth-first and simplifies each large TriangleMesh in place. A
	 * non-positive tolerance returns from this call at once.
	 */
	private static void simplifyImportedMeshesDeep(ObjectInfo info, STEPImportOptions options) {
		if (info == null || options == null)
			return;

		Object object = info.getObject();
		if (object instanceof TriangleMesh) {
			TriangleMesh mesh = (TriangleMesh) object;
			if (mesh.getFaceCount() >= MIN_FACES_FOR_IMPORT_SIMPLIFICATION) {
				double effectiveTolerance = computeEffectiveSimplifyTolerance(mesh, options);
				if (effectiveTolerance <= 0.0)
					return;
				// Every edge is marked as selected, so no part of the mesh is excluded from
				// simplification.
				boolean[] selection = new boolean[mesh.getEdges().length];
				Arrays.fill(selection, true);
				new TriMeshSimplifier(mesh, selection, effectiveTolerance, null);
			}
		}

		ObjectInfo[] children = info.getChildren();
		if (children != null) {
			for (ObjectInfo child : children)
				simplifyImportedMeshesDeep(child, options);
		}
	}

	/**
	 * In absolute mode the entered tolerance is returned as it is. In relative mode the ratio is
	 * multiplied by the bounding-box diagonal: a size of (3, 4, 0) gives a diagonal of 5, and a
	 * ratio of 0.001 gives 0.005. A zero result tells the caller not to simplify.
	 */
	private static double computeEffectiveSimplifyTolerance(TriangleMesh mesh, STEPImportOptions options) {
		if (mesh == null || options == null)
			return 0.0;
		if (options.simplifyMode == SIMPLIFY_MODE_ABSOLUTE)
			return options.simplifyTolerance;

		BoundingBox bounds = mesh.getBounds();
		if (bounds == null)
			return 0.0;
		Vec3 size = bounds.getSize();
		double diagonal = size.length();
		if (diagonal <= 0.0)
			diagonal = Math.max(size.x, Math.max(size.y, size.z));
		if (diagonal <= 0.0)
			return 0.0;
		return options.simplifyRatio * diagonal;
	}

	/**
	 * Collect the trimmed names of all named shape representations. These are
	 * the tree paths that real imported objects will occupy.
	 */
	private static Set<String> collectRepresentationPaths(Map<String, STEPEntity> entities) {
		// Names are trimmed, and empty names and "Unnamed" are skipped; "Unnamed" is the
		// placeholder createObjectsFromShapeRepresentation gives to unnamed representations, so it
		// is never treated as a path.
		Set<String> names = new HashSet<>();
		for (STEPEntity rep : entities.values()) {
			if (!isShapeRepresentation(rep.getType()))
				continue;
			String name = rep.getName();
			if (name == null)
				continue;
			name = name.trim();
			if (name.isEmpty() || "Unnamed".equals(name))
				continue;
			names.add(name);
		}
		return names;
	}

	/**
	 * ads_object_type is stored on the STEP PRODUCT_DEFINITION owned by the
	 * shape-definition relationship. Build a quick lookup keyed by the target
	 * SHAPE_REPRESENTATION id so object import can coerce generic shapes.
	 */
	private static Map<String, String> buildRepresentationObjectTypeMap(Map<String, STEPEntity> entities) {
		// Follows SHAPE_DEFINITION_REPRESENTATION (parameter 0 is the product definition shape,
		// parameter 1 the representation), then PRODUCT_DEFINITION_SHAPE parameter 2, then the
		// PRODUCT_DEFINITION description. Any broken or wrongly typed link skips that entry. If
		// several entries target the same representation, the one iterated last wins.
		Map<String, String> repTypeMap = new HashMap<>();
		for (STEPEntity entity : entities.values()) {
			if (!"SHAPE_DEFINITION_REPRESENTATION".equals(entity.getType()))
				continue;
			Object pdsRef = entity.getParameter(0);
			Object repRef = entity.getParameter(1);
			if (!(pdsRef instanceof String) || !(repRef instanceof String))
				continue;
			STEPEntity pdsEntity = entities.get((String) pdsRef);
			if (pdsEntity == null || !"PRODUCT_DEFINITION_SHAPE".equals(pdsEntity.getType()))
				continue;
			Object pdRef = pdsEntity.getParameter(2);
			if (!(pdRef instanceof String))
				continue;
			STEPEntity pdEntity = entities.get((String) pdRef);
			if (pdEntity == null || !"PRODUCT_DEFINITION".equals(pdEntity.getType()))
				continue;
			Object descriptionObj = pdEntity.getParameter(1);
			if (!(descriptionObj instanceof String))
				continue;
			// For example, the description
			// "ads_object_type=ToolPath;ads_curve_smoothing=approximating" puts "ToolPath" in the
			// map.
			String objectType = extractDescriptionAttribute((String) descriptionObj, "ads_object_type");
			if (objectType != null && !objectType.isBlank())
				repTypeMap.put((String) repRef, objectType);
		}
		return repTypeMap;
	}

	/**
	 * ADS importer metadata such as ads_object_type/ads_curve_smoothing
	 * lives in the PRODUCT_DEFINITION description.
	 * Cache that through the representation chain so importer-created objects can
	 * consume the values without depending on
	 * ShapeRepresentation names.
	 */
	private static Map<String, String> buildRepresentationDescriptionMap(Map<String, STEPEntity> entities) {
		// Follows the same chain as the object-type map but keeps the whole trimmed description,
		// so any attribute can be extracted from it later.
		Map<String, String> repDescriptionMap = new HashMap<>();
		for (STEPEntity entity : entities.values()) {
			if (!"SHAPE_DEFINITION_REPRESENTATION".equals(entity.getType()))
				continue;
			Object pdsRef = entity.getParameter(0);
			Object repRef = entity.getParameter(1);
			if (!(pdsRef instanceof String) || !(repRef instanceof String))
				continue;
			STEPEntity pdsEntity = entities.get((String) pdsRef);
			if (pdsEntity == null || !"PRODUCT_DEFINITION_SHAPE".equals(pdsEntity.getType()))
				continue;
			Object pdRef = pdsEntity.getParameter(2);
			if (!(pdRef instanceof String))
				continue;
			STEPEntity pdEntity = entities.get((String) pdRef);
			if (pdEntity == null || !"PRODUCT_DEFINITION".equals(pdEntity.getType()))
				continue;
			Object descriptionObj = pdEntity.getParameter(1);
			if (!(descriptionObj instanceof String))
				continue;
			String description = ((String) descriptionObj).trim();
			if (!description.isEmpty())
				repDescriptionMap.put((String) repRef, description);
		}
		return repDescriptionMap;
	}

	/**
	 * Returns the value for key in a "k=v;k=v" or "k=v,k=v" description, or null if the key is
	 * absent. Surrounding quotes are removed, then tokens split on ';' or ',' are checked, and the
	 * first token that starts with "key=" wins. For example, "'ads_curve_smoothing=approximating'"
	 * gives "approximating".
	 */
	private static String extractDescriptionAttribute(String description, String key) {
		if (description == null)
			return null;
		if (key == null || key.isBlank())
			return null;
		String normalized = description.trim();
		// The length check stops a lone "'" from being cut to an empty string by mistake. Because
		// startsWith and endsWith are both true for it, only the length test excludes it.
		if (normalized.startsWith("'") && normalized.endsWith("'") && normalized.length() >= 2)
			normalized = normalized.substring(1, normalized.length() - 1);
		String keyPrefix = key + "=";
		String[] tokens = normalized.split("[;,]");
		for (String token : tokens) {
			if (token == null)
				continue;
			String trimmed = token.trim();
			if (trimmed.startsWith("'"))
				trimmed = trimmed.substring(1).trim();
			if (trimmed.endsWith("'"))
				trimmed = trimmed.substring(0, trimmed.length() - 1).trim();
			if (trimmed.startsWith(keyPrefix)) {
				String value = trimmed.substring(keyPrefix.length()).trim();
				if (value.startsWith("'") && value.endsWith("'") && value.length() >= 2)
					value = value.substring(1, value.length() - 1).trim();
				return value;
			}
		}
		// Fallback for a key that is not at the start of a token. It takes the text after "key="
		// up to the first ';', or if there is none, up to the first ','.
		int idx = normalized.indexOf(keyPrefix);
		if (idx >= 0) {
			String value = normalized.substring(idx + keyPrefix.length()).trim();
			int end = value.indexOf(';');
			if (end < 0)
				end = value.indexOf(',');
			if (end >= 0)
				value = value.substring(0, end).trim();
			if (value.startsWith("'") && value.endsWith("'") && value.length() >= 2)
				value = value.substring(1, value.length() - 1).trim();
			return value;
		}
		return null;
	}

	/**
	 * Only ToolPath coercion exists. It applies when the value is "ToolPath" in any case, or ends
	 * with ".ToolPath" exactly, and the object is a Curve that is not already a ToolPath. Vertex
	 * positions, smoothness, smoothing method, the closed flag, texture and material are carried
	 * over, and the same ObjectInfo is returned with the new object.
	 */
	private static ObjectInfo coerceImportedObjectType(ObjectInfo info, String objectType) {
		if (info == null || objectType == null || objectType.isBlank())
			return info;

		if (("ToolPath".equalsIgnoreCase(objectType) || objectType.endsWith(".ToolPath")) &&
			info.getObject() instanceof Curve &&
			!(info.getObject() instanceof ToolPath)) {
			Curve curve = (Curve) info.getObject();
			ToolPath toolPath = new ToolPath(curve.getVertexPositions(), curve.getSmoothness(), curve.getSmoothingMethod(), curve.isClosed());
			toolPath.copyTextureAndMaterial(curve);
			info.setObject(toolPath);
		}
		return info;
	}

	/**
	 * Applies the same object type to the whole subtree, so every Curve under a group is converted
	 * in place; the returned info is the one passed in.
	 */
	private static ObjectInfo coerceImportedObjectTypeDeep(ObjectInfo info, String objectType) {
		if (info == null)
			return null;
		info = coerceImportedObjectType(info, objectType);
		ObjectInfo[] children = info.getChildren();
		if (children != null) {
			for (ObjectInfo child : children)
				coerceImportedObjectTypeDeep(child, objectType);
		}
		return info;
	}

	/**
	 * Apply the smoothing method named in the description metadata to a curve
	 */
	private static ObjectInfo applyImportedCurveSmoothing(ObjectInfo info, String smoothingValue) {
		if (info == null || smoothingValue == null || smoothingValue.isBlank())
			return info;
		if (!(info.getObject() instanceof Curve))
			return info;
		int smoothingMethod = parseCurveSmoothingMethod(smoothingValue);
		if (smoothingMethod < 0)
			return info;
		((Curve) info.getObject()).setSmoothingMethod(smoothingMethod);
		return info;
	}

	private static ObjectInfo applyImportedCurveSmoothingDeep(ObjectInfo info, String smoothingValue) {
		if (info == null)
			return null;
		info = applyImportedCurveSmoothing(info, smoothingValue);
		ObjectInfo[] children = info.getChildren();
		if (children != null) {
			for (ObjectInfo child : children)
				applyImportedCurveSmoothingDeep(child, smoothingValue);
		}
		return info;
	}

	/**
	 * Any integer text is returned as given. The names "none" or "no_smoothing", "interpolating"
	 * and "approximating" match in any case, and anything else gives -1. For example,
	 * "Approximating" gives Curve.APPROXIMATING, "2" gives 2, and "smooth" gives -1.
	 */
	private static int parseCurveSmoothingMethod(String value) {
		if (value == null)
			return -1;
		String trimmed = value.trim();
		if (trimmed.isEmpty())
			return -1;
		try {
			return Integer.parseInt(trimmed);
		} catch (NumberFormatException ignore) {
			if ("none".equalsIgnoreCase(trimmed) || "no_smoothing".equalsIgnoreCase(trimmed))
				return Curve.NO_SMOOTHING;
			if ("interpolating".equalsIgnoreCase(trimmed))
				return Curve.INTERPOLATING;
			if ("approximating".equalsIgnoreCase(trimmed))
				return Curve.APPROXIMATING;
			return -1;
		}
	}

	/**
	 * Create a stable tree path from the STEP/ADS object name.
	 *
	 * STEP names may contain lightweight folder paths, e.g.
	 * Bogie/Axle Brg/Bearing/RepName. The last segment is the object name;
	 * every previous segment is a folder. Missing folders are created under the
	 * current import folder. Paths already represented by STEP shape names are
	 * left to child import/attach logic to avoid duplicate trees.
	 */
	private static boolean addObjectToFolderHierarchy(ObjectInfo rootFolder,
													  ObjectInfo importedObject,
													  Scene scene,
													  Set<String> knownRepresentationPaths,
													  Map<String, ObjectInfo> objectPathMap,
													  boolean allowSyntheticForMissingObjectPath) {
		// Null arguments return false, which the caller treats the same as a deferred attachment.
		if (rootFolder == null || importedObject == null || scene == null)
			return false;

		String rawName = importedObject.getName();
		// A name with no separator is attached directly under the root. It is recorded in
		// objectPathMap, except blank names and "Unnamed", so that a later path such as
		// "Name/leaf" can find it as a parent.
		if (rawName == null || rawName.isBlank() || rawName.indexOf(FOLDER_PATH_SEPARATOR) < 0) {
			scene.addObject(importedObject, null);
			setParentPreserveWorldCoords(importedObject, rootFolder);
			if (rawName != null && !rawName.isBlank() && !"Unnamed".equals(rawName))
				objectPathMap.put(rawName, importedObject);
			return true;
		}

		// String.split drops trailing empty strings, so "A/" gives ["A"] and "/" gives an empty
		// array. Both take the branch below and keep their original name.
		String[] pathParts = rawName.split(FOLDER_PATH_SEPARATOR);
		if (pathParts.length <= 1) {
			scene.addObject(importedObject, null);
			setParentPreserveWorldCoords(importedObject, rootFolder);
			return true;
		}

		ObjectInfo parent = rootFolder;
		StringBuilder prefixBuilder = new StringBuilder();
		/*
		 * Create/find every intermediate folder. Important: if this leaf already
		 * exists as a representation folder, do not create a plain synthetic folder
		 * with that same name while looking for a parent.
		 */
		for (int i = 0; i < pathParts.length - 1; i++) {
			// Empty segments, as in "A//B/leaf" or a leading "/", are skipped, and the prefix is
			// built only from trimmed non-empty segments. For example, " A / /B/leaf" checks the
			// prefixes "A" and "A/B".
			String folderName = pathParts[i] == null ? "" : pathParts[i].trim();
			if (folderName.isEmpty())
				continue;
			if (prefixBuilder.length() > 0)
				prefixBuilder.append(FOLDER_PATH_SEPARATOR);
			prefixBuilder.append(folderName);
			String prefixPath = prefixBuilder.toString();

			// An existing child with the same name is reused, whether it is a folder or an
			// imported object.
			ObjectInfo existing = findChildByName(parent, folderName);
			if (existing != null) {
				parent = existing;
				continue;
			}

			// When the prefix names a representation, that representation's object becomes the
			// parent. If that object has not been attached yet, the call fails so it can be
			// retried, unless synthetic folders are allowed.
			if (knownRepresentationPaths.contains(prefixPath)) {
				ObjectInfo knownParent = objectPathMap.get(prefixPath);
				if (knownParent == null) {
					if (!allowSyntheticForMissingObjectPath)
						return false;
					parent = findOrCreateChildFolder(parent, folderName, scene);
					continue;
				}
				// Only an object with no parent yet is moved under the current parent; one already
				// placed elsewhere stays where it is but still becomes the parent of what follows.
				if (knownParent.getParent() == null)
					setParentPreserveWorldCoords(knownParent, parent);
				parent = knownParent;
				continue;
			}

			if (!allowSyntheticForMissingObjectPath && knownRepresentationPaths.contains(prefixPath))
				return false;
			// A segment that names no representation becomes a plain folder, or reuses one with
			// the same name.
			parent = findOrCreateChildFolder(parent, folderName, scene);
		}

		// The object is renamed to its last segment, but it is recorded under the full raw path,
		// so a later "A/B/leaf/part" can find it through the prefix "A/B/leaf".
		String leafName = pathParts[pathParts.length - 1].trim();
		if (!leafName.isEmpty())
			importedObject.setName(leafName);
		scene.addObject(importedObject, null);
		setParentPreserveWorldCoords(importedObject, parent);
		objectPathMap.put(rawName, importedObject);
		return true;
	}

	/**
	 * Curves are attached with their local coordinates unchanged. Any other object has its frame
	 * recomputed, so that its world position is the same before and after reparenting. The child's
	 * world frame is taken from its current parent chain before setParent changes that chain.
	 */
	private static void setParentPreserveWorldCoords(ObjectInfo child, ObjectInfo parent) {
		if (child == null || parent == null)
			return;

		if (child.getObject() instanceof Curve) {
			parent.addChild(child, Integer.MAX_VALUE);
			child.setParent(parent);
			return;
		}

		CoordinateSystem childWorld = computeWorldCoords(child);
		CoordinateSystem parentWorld = computeWorldCoords(parent);
		Mat4 parentToLocal = parentWorld.toLocal();
		CoordinateSystem childLocal = new CoordinateSystem(
			parentToLocal.times(childWorld.getOrigin()),
			parentToLocal.timesDirection(childWorld.getZDirection()),
			parentToLocal.timesDirection(childWorld.getUpDirection()));
		child.setCoords(childLocal);
		parent.addChild(child, Integer.MAX_VALUE);
		child.setParent(parent);
	}

	/**
	 * Returns the world frame of an object by combining its own coordinates with those of every
	 * ancestor. A null info gives the identity frame, and a node with null coords counts as
	 * identity.
	 */
	private static CoordinateSystem computeWorldCoords(ObjectInfo info) {
		if (info == null)
			return new CoordinateSystem();

		ArrayList<ObjectInfo> chain = new ArrayList<ObjectInfo>();
		for (ObjectInfo n = info; n != null; n = n.getParent())
			chain.add(n);

		Mat4 world = Mat4.identity();
		// The matrices are multiplied from the root down, so world = root.fromLocal × … ×
		// node.fromLocal.
		for (int i = chain.size() - 1; i >= 0; i--) {
			CoordinateSystem cs = chain.get(i).getCoords();
			if (cs != null)
				world = world.times(cs.fromLocal());
		}

		// The origin and the unit X and Z points are transformed, and their differences from the
		// origin give the world axes. Normalizing removes any scale in the matrices.
		Vec3 o = new Vec3(0.0, 0.0, 0.0);
		world.transform(o);
		Vec3 xP = new Vec3(1.0, 0.0, 0.0);
		world.transform(xP);
		Vec3 zP = new Vec3(0.0, 0.0, 1.0);
		world.transform(zP);

		Vec3 x = xP.minus(o).getNormal();
		Vec3 z = zP.minus(o).getNormal();
		// The up axis is rebuilt as z × x and normalized, so the returned frame has perpendicular
		// axes even if the transformed X and Z were slightly skewed.
		Vec3 y = z.cross(x).getNormal();
		x = y.cross(z).getNormal();
		return new CoordinateSystem(o, z, y);
	}

	/**
	 * Returns the first child whose name matches exactly, or null.
	 */
	private static ObjectInfo findChildByName(ObjectInfo parent, String name) {
		if (parent == null || name == null)
			return null;
		for (ObjectInfo child : parent.getChildren())
			if (child != null && name.equals(child.getName()))
				return child;
		return null;
	}

	/**
	 * Reuses a child with the same name. Otherwise it creates a folder with identity coordinates,
	 * adds it to the scene and links it to the parent in both directions; with a null parent the
	 * folder stays at the scene's top level.
	 */
	private static ObjectInfo findOrCreateChildFolder(ObjectInfo parent, String folderName, Scene scene) {
		ObjectInfo existing = null;
		if (parent != null) {
			for (ObjectInfo child : parent.getChildren())
				if (child != null && folderName.equals(child.getName())) {
					existing = child;
					break;
				}
		}
		if (existing != null)
			return existing;

		ObjectInfo folderInfo = new ObjectInfo(new Folder(), new CoordinateSystem(), folderName);
		scene.addObject(folderInfo, null);
		if (parent != null) {
			parent.addChild(folderInfo, Integer.MAX_VALUE);
			folderInfo.setParent(parent);
		}
		return folderInfo;
	}

	/**
	 * Build a map of shape representation IDs to their assembly transformations, one for each use
	 */
	private static Map<String, List<CoordinateSystem>> buildShapeTransformationMap(Map<String, STEPEntity> entities) {
		// For each CONTEXT_DEPENDENT_SHAPE_REPRESENTATION, parameter 0 leads to the relationship.
		// Its REPRESENTATION_RELATIONSHIP_WITH_TRANSFORMATION part leads to an
		// ITEM_DEFINED_TRANSFORMATION, and its REPRESENTATION_RELATIONSHIP part names, at position
		// 2, the representation being placed. A representation used by several such entities
		// collects several placements, in the order the map iterates.
		Map<String, List<CoordinateSystem>> transformMap = new HashMap<>();

		for (STEPEntity entity : entities.values()) {
			if ("CONTEXT_DEPENDENT_SHAPE_REPRESENTATION".equals(entity.getType())) {

				// Get the representation relationship
				Object repRelRef = entity.getParameter(0);
				if (!(repRelRef instanceof String))
					continue;

				STEPEntity repRel = entities.get((String) repRelRef);
				if (repRel == null)
					continue;

				// Check if this relationship has a transformation
				List<Object> transformParams = repRel.getParametersForType("REPRESENTATION_RELATIONSHIP_WITH_TRANSFORMATION");
				if (transformParams == null || transformParams.isEmpty())
					continue;

				Object transformRef = transformParams.get(0);
				if (!(transformRef instanceof String))
					continue;

				STEPEntity transform = entities.get((String) transformRef);
				if (transform == null || !"ITEM_DEFINED_TRANSFORMATION".equals(transform.getType()))
					continue;

				// Get the shape representation ID from the relationship
				// REPRESENTATION_RELATIONSHIP(name, description, rep1, rep2)
				List<Object> repRelParams = repRel.getParametersForType("REPRESENTATION_RELATIONSHIP");
				// The relationship needs name, description, rep1 and rep2; one with fewer
				// parameters is skipped.
				if (repRelParams == null || repRelParams.size() < 4)
					continue;

				Object shapeRef = repRelParams.get(2); // rep1 - the referenced shape
				if (!(shapeRef instanceof String))
					continue;

				// Extract the transformation from the two axis placements
				Object fromRef = transform.getParameter(2);
				Object toRef = transform.getParameter(3);

				if (fromRef instanceof String && toRef instanceof String) {
					STEPEntity fromAxis = entities.get((String) fromRef);
					STEPEntity toAxis = entities.get((String) toRef);

					// Both placements must exist and be AXIS2_PLACEMENT_3D, but only the second
					// one, parameter 3 of the transformation, becomes the stored coordinate
					// system.
					if (fromAxis != null && toAxis != null &&
						"AXIS2_PLACEMENT_3D".equals(fromAxis.getType()) &&
						"AXIS2_PLACEMENT_3D".equals(toAxis.getType())) {

						CoordinateSystem targetCS = STEPImporterUtils.extractCoordinateSystem(toAxis, entities);
						transformMap.computeIfAbsent((String) shapeRef, k -> new ArrayList<>()).add(targetCS);
						STEPImportLogger.log("buildShapeTransformationMap", "shapeRef %s -> origin %s", shapeRef, targetCS.getOrigin());
					}
				}
			}
		}

		return transformMap;
	}

	/**
	 * Extract colors from presentation entities (MDGPR or PR)
	 */
	private static void extractColorsFromPresentation(STEPEntity presentationEntity, Map<String, STEPEntity> entities, Map<String, RGBColor> colorMap) {
		// Get the styled items list from parameter 1
		List<Object> items = presentationEntity.getListParameter(1);
		if (items == null) {
			return;
		}

		for (Object itemRef : items) {
			if (!(itemRef instanceof String)) {
				continue;
			}

			STEPEntity itemEntity = entities.get((String) itemRef);
			if (itemEntity == null || !"STYLED_ITEM".equals(itemEntity.getType())) {
				continue;
			}

			// STYLED_ITEM(name, styles, item)
			// Parameter 2 is the target geometry
			Object targetRef = itemEntity.getParameter(2);
			if (!(targetRef instanceof String)) {
				continue;
			}

			// Extract color from the styled item
			RGBColor color = TextureMaterialImporter.extractColorFromStyledItem(itemEntity, entities);

			if (color != null) {
				colorMap.put((String) targetRef, color);
			}
		}
	}

	/**
	 * Check if the entity type is a shape representation
	 */
	private static boolean isShapeRepresentation(String type) {
		// Used for counting, converting, collecting paths and resolving mapped items, so a type
		// added here is picked up by all of them.
		return "ADVANCED_BREP_SHAPE_REPRESENTATION".equals(type) ||
			"MANIFOLD_SURFACE_SHAPE_REPRESENTATION".equals(type) ||
			"FACETED_BREP_SHAPE_REPRESENTATION".equals(type) ||
			"EDGE_BASED_WIREFRAME_SHAPE_REPRESENTATION".equals(type) ||
			"GEOMETRICALLY_BOUNDED_SURFACE_SHAPE_REPRESENTATION".equals(type) ||
			"GEOMETRICALLY_BOUNDED_WIREFRAME_SHAPE_REPRESENTATION".equals(type) ||
			"TESSELLATED_SHAPE_REPRESENTATION".equals(type) ||
			"CSG_SHAPE_REPRESENTATION".equals(type) ||
			"SHAPE_REPRESENTATION".equals(type);
	}

	/**
	 * Attach the current Scene to every ArcObject contained in an imported
	 * hierarchy that does not have one yet. Imported curves are created
	 * directly rather than through Scene insertion, so they start without a scene.
	 */
	private static void attachSceneToArcObjects(ObjectInfo info, Scene scene) {
		// Walks the whole subtree and sets the scene only on ArcObjects that have none; one that
		// already has a scene keeps it.
		if (info == null || scene == null)
			return;

		Object object = info.getObject();
		if (object instanceof ArcObject) {
			ArcObject arc = (ArcObject) object;
			if (arc.getScene() == null)
				arc.setScene(scene);
		}

		ObjectInfo[] children = info.getChildren();
		if (children != null) {
			for (ObjectInfo child : children)
				attachSceneToArcObjects(child, scene);
		}
	}

	/**
	 * Create objects from a STEP shape representation
	 */
	private static List<ObjectInfo> createObjectsFromShapeRepresentation(STEPEntity entity,
																		 Map<String, STEPEntity> entities,
																		 Scene scene,
																		 Map<String, String> representationObjectTypes,
																		 Map<String, String> representationDescriptions) {
		// For each item, the mesh path runs unless the item is a raw B-Rep type and mesh import is
		// off; the BRep path runs when BRep import is requested. With "Both", a raw B-Rep item
		// gives two objects. Items that are neither raw B-Rep types nor handled by the dispatcher
		// give no object.
		List<ObjectInfo> objectList = new ArrayList<>();

		// Get representation name
		String name = entity.getName();
		// "Unnamed" is also the placeholder that collectRepresentationPaths and
		// addObjectToFolderHierarchy check for.
		if (name == null || name.isBlank()) {
			name = "Unnamed";
		}
		STEPImportLogger.log("createObjectsFromShapeRepresentation", "rep %s name %s", entity.getId(), name);

		// Extract coordinate system from the shape representation
		CoordinateSystem coords = extractShapeCoordinateSystem(entity, entities);

		// Get the list of shape representation items
		List<Object> items = entity.getListParameter(1); // items list
		if (items != null) {
			int itemIndex = 0;
			for (Object itemRefObj : items) {
				if (itemRefObj instanceof String) {
					// The index counts only entries that are references, so the logged "item n"
					// can differ from the list position.
					itemIndex++;
					String itemRef = (String) itemRefObj;
					STEPEntity itemEntity = entities.get(itemRef);
					if (itemEntity != null) {
						// Read from the thread-local for each item, so a call outside importSTEP
						// builds meshes only.
						STEPImportOptions options = CURRENT_IMPORT_OPTIONS.get();
						boolean createMesh = shouldCreateMeshObjects(options);
						boolean createBRep = shouldCreateBRepObjects(options);
						/*
						 * Raw B-Rep source entities are not imported as normal
						 * mesh objects unless mesh import is requested.  For a
						 * B-Rep-only import, only the topological ADS object below
						 * is created.
						 */
						boolean isRawBRepItem = isRawBRepRepresentationItem(itemEntity);

						STEPImportLogger.progress("createObjectsFromShapeRepresentation", "rep %s item %d / %d %s type=%s mesh=%s brep=%s",
							entity.getId(), itemIndex, items.size(), itemEntity.getId(), itemEntity.getType(),
							Boolean.valueOf(createMesh || !isRawBRepItem), Boolean.valueOf(createBRep));

						if (createMesh || !isRawBRepItem) {
							long meshStart = System.currentTimeMillis();
							ObjectInfo info = processShapeRepresentationItem(itemEntity, entities, coords, name, scene);
							if (info != null) {
								// Description and object type are looked up by the
								// representation's id, not the item's, so every item of a
								// representation gets the same metadata.
								String description = representationDescriptions == null ? null : representationDescriptions.get(entity.getId());
								String smoothingValue = extractDescriptionAttribute(description, "ads_curve_smoothing");
								String objectType = representationObjectTypes == null ? null : representationObjectTypes.get(entity.getId());
								// Type coercion runs before smoothing, and both run over the whole
								// subtree of the imported item.
								info = coerceImportedObjectTypeDeep(info, objectType);
								info = applyImportedCurveSmoothingDeep(info, smoothingValue);
								// The representation name replaces whatever name the item importer
								// chose, so the folder path written in that name decides where the
								// object goes.
								if (name != null && !name.isBlank())
									info.setName(name);
								attachSceneToArcObjects(info, scene);
								// Apply texture3D and material properties when available
								TextureMaterialImporter.applyMaterialProperties(info, itemEntity.getId(), entities, scene);

								// Look for color metadata from presentation entities
								@SuppressWarnings("unchecked")
								Map<String, RGBColor> colorMap = (Map<String, RGBColor>) scene.getMetadata("STEP_ENTITY_COLORS");
								if (colorMap != null) {
									applyEntityColors(info, itemEntity.getId(), colorMap, scene);
								}
								objectList.add(info);
								STEPImportLogger.progress("createObjectsFromShapeRepresentation", "rep %s item %s mesh object done in %d ms",
									entity.getId(), itemEntity.getId(), System.currentTimeMillis() - meshStart);
								STEPImportLogger.log("createObjectsFromShapeRepresentation", "added %s from %s", info.getName(), itemEntity.getId());
							}
						}

						if (createBRep) {
							long brepStart = System.currentTimeMillis();
							// Passing createMesh as suffixDebugName adds " [BRep]" only when mesh
							// objects are also made, so the two objects from one item can be told
							// apart.
							ObjectInfo brepInfo = createStandaloneBRepObject(itemEntity, entities, coords, scene, name, createMesh);
							if (brepInfo != null) {
								objectList.add(brepInfo);
								STEPImportLogger.progress("createObjectsFromShapeRepresentation", "rep %s item %s brep object done in %d ms",
									entity.getId(), itemEntity.getId(), System.currentTimeMillis() - brepStart);
							}
						}
					}
				}
			}
		}


		return objectList;
	}

	/**
	 * Chooses the shell by type: MANIFOLD_SOLID_BREP is converted whole; FACETED_BREP and
	 * BREP_WITH_VOIDS use the outer shell in parameter 0; SHELL_BASED_SURFACE_MODEL uses the first
	 * shell in its list; a bare shell is its own source. Any other type returns null.
	 */
	private static ObjectInfo createStandaloneBRepObject(STEPEntity itemEntity,
														 Map<String, STEPEntity> entities,
														 CoordinateSystem coords,
														 Scene scene,
														 String name,
														 boolean suffixDebugName) {
		STEPBRepObject brepObject = null;
		String type = itemEntity.getType();

		if ("MANIFOLD_SOLID_BREP".equals(type)) {
			brepObject = ManifoldSolidBRepImporter.createBRepObjectFromManifoldSolidBrep(itemEntity, entities, name, coords);
		} else if ("FACETED_BREP".equals(type)) {
			Object outerShellRef = itemEntity.getParameter(0);
			if (outerShellRef instanceof String)
				brepObject = ManifoldSolidBRepImporter.createBRepObjectFromShell(itemEntity, entities.get((String) outerShellRef), entities, name, coords);
		} else if ("BREP_WITH_VOIDS".equals(type)) {
			Object outerShellRef = itemEntity.getParameter(0);
			if (outerShellRef instanceof String)
				brepObject = ManifoldSolidBRepImporter.createBRepObjectFromShell(itemEntity, entities.get((String) outerShellRef), entities, name, coords);
		} else if ("SHELL_BASED_SURFACE_MODEL".equals(type)) {
			Object shellRefObj = null;
			List<Object> shells = itemEntity.getListParameter(1);
			if (shells != null && !shells.isEmpty())
				shellRefObj = shells.get(0);
			if (shellRefObj instanceof String)
				brepObject = ManifoldSolidBRepImporter.createBRepObjectFromShell(itemEntity, entities.get((String) shellRefObj), entities, name, coords);
		} else if ("CLOSED_SHELL".equals(type) || "OPEN_SHELL".equals(type)) {
			brepObject = ManifoldSolidBRepImporter.createBRepObjectFromShell(itemEntity, itemEntity, entities, name, coords);
		}

		if (brepObject == null)
			return null;

		// A blank representation name falls back to "Imported STEP", so the object is never left
		// without a name.
		String objectName = name;
		if (objectName == null || objectName.isBlank())
			objectName = "Imported STEP";
		if (suffixDebugName)
			objectName = appendLeafSuffix(objectName, " [BRep]");

		// The faces are built in the representation's coordinates, where the placement is not applied
		// to them, so the object keeps identity coordinates (the placement must not be applied twice).
		ObjectInfo info = new ObjectInfo(brepObject, new CoordinateSystem(), objectName);
		return info;
	}

	/**
	 * Create a duplicate imported object and turn its geometry into a
	 * STEPBRepObject. The visible mesh object remains unchanged; the duplicate is
	 * only a diagnostic topology overlay.
	 */
	private static ObjectInfo createDebugBRepDuplicate(STEPEntity itemEntity,
													   Map<String, STEPEntity> entities,
													   CoordinateSystem coords,
													   ObjectInfo sourceInfo,
													   String representationName) {
		// Builds topology from the STEP item first and falls back to converting the meshes already
		// imported under sourceInfo. The result is named after the representation when it has a
		// name, otherwise after the source, with " [BRep]" appended.
		if (sourceInfo == null)
			return null;

		ObjectInfo debugInfo = createDebugBRepDuplicateFromStepEntity(itemEntity, entities, coords, sourceInfo);
		if (debugInfo == null)
			debugInfo = createDebugBRepDuplicateRecursive(sourceInfo);
		if (debugInfo == null)
			return null;

		String name = sourceInfo.getName();
		if (representationName != null && !representationName.isBlank())
			name = representationName;
		debugInfo.setName(appendLeafSuffix(name, " [BRep]"));
		return debugInfo;
	}
	/**
	 * Handles the same types as createStandaloneBRepObject except SHELL_BASED_SURFACE_MODEL, which
	 * returns null here so the mesh-based fallback is used. The result is a duplicate of the
	 * source info carrying the new B-Rep object, with the source's texture and material copied
	 * onto it.
	 */
	private static ObjectInfo createDebugBRepDuplicateFromStepEntity(STEPEntity itemEntity,
																	 Map<String, STEPEntity> entities,
																	 CoordinateSystem coords,
																	 ObjectInfo sourceInfo) {
		if (itemEntity == null || sourceInfo == null)
			return null;

		STEPBRepObject brepObject = null;
		String type = itemEntity.getType();
		if ("MANIFOLD_SOLID_BREP".equals(type)) {
			brepObject = ManifoldSolidBRepImporter.createBRepObjectFromManifoldSolidBrep(itemEntity, entities, sourceInfo.getName(), coords);
		} else if ("FACETED_BREP".equals(type)) {
			Object outerShellRef = itemEntity.getParameter(0);
			if (outerShellRef instanceof String) {
				STEPEntity shellEntity = entities.get((String) outerShellRef);
				brepObject = ManifoldSolidBRepImporter.createBRepObjectFromShell(itemEntity, shellEntity, entities, sourceInfo.getName(), coords);
			}
		} else if ("BREP_WITH_VOIDS".equals(type)) {
			Object outerShellRef = itemEntity.getParameter(0);
			if (outerShellRef instanceof String) {
				STEPEntity shellEntity = entities.get((String) outerShellRef);
				brepObject = ManifoldSolidBRepImporter.createBRepObjectFromShell(itemEntity, shellEntity, entities, sourceInfo.getName(), coords);
			}
		} else if ("CLOSED_SHELL".equals(type) || "OPEN_SHELL".equals(type)) {
			brepObject = ManifoldSolidBRepImporter.createBRepObjectFromShell(itemEntity, itemEntity, entities, sourceInfo.getName(), coords);
		}

		if (brepObject == null)
			return null;

		ObjectInfo debugInfo = sourceInfo.duplicate(brepObject);
		brepObject.copyTextureAndMaterial(sourceInfo.getObject());
		return debugInfo;
	}

	/**
	 * TriangleMesh nodes become mesh-backed B-Rep objects and folders are copied; any other object
	 * type returns null and is left out together with its whole subtree. A folder with no
	 * converted children is also dropped, so empty branches do not appear.
	 */
	private static ObjectInfo createDebugBRepDuplicateRecursive(ObjectInfo sourceInfo) {
		if (sourceInfo == null || sourceInfo.getObject() == null)
			return null;

		Object3D sourceObject = sourceInfo.getObject();
		Object3D debugObject = null;
		if (sourceObject instanceof TriangleMesh) {
			debugObject = createMeshBackedBRepObject((TriangleMesh) sourceObject, sourceInfo.getName());
		} else if (sourceObject instanceof Folder) {
			debugObject = new Folder();
		} else {
			return null;
		}

		ObjectInfo debugInfo = sourceInfo.duplicate(debugObject);
		if (debugObject instanceof STEPBRepObject)
			((STEPBRepObject) debugObject).copyTextureAndMaterial(sourceObject);

		ObjectInfo[] sourceChildren = sourceInfo.getChildren();
		if (sourceChildren != null) {
			for (ObjectInfo child : sourceChildren) {
				ObjectInfo debugChild = createDebugBRepDuplicateRecursive(child);
				// Passing the current child count as the position puts each converted child after
				// those already added, keeping the source order.
				if (debugChild != null)
					debugInfo.addChild(debugChild, debugInfo.getChildren().length);
			}
		}

		if (debugObject instanceof Folder && debugInfo.getChildren().length == 0)
			return null;
		return debugInfo;
	}

	/**
	 * Wraps a whole mesh as one shell with one face. The patch holds copies of the vertex
	 * positions and one index triple per triangle. The source file path is recorded only while an
	 * import is running on this thread; otherwise it is null.
	 */
	private static STEPBRepObject createMeshBackedBRepObject(TriangleMesh mesh, String sourceName) {
		STEPBRepObject brepObject = new STEPBRepObject();
		brepObject.setSourceProductName(sourceName);
		brepObject.setSourceFile(getCurrentStepFile() == null ? null : getCurrentStepFile().getAbsolutePath());
		brepObject.getMetadata().put("debug_origin", "STEPImporter mesh duplicate");

		STEPBRepObject.MeshBackedPatch patch = new STEPBRepObject.MeshBackedPatch();
		MeshVertex[] meshVertices = mesh.getVertices();
		ArrayList<Vec3> vertices = new ArrayList<Vec3>(meshVertices.length);
		for (MeshVertex vertex : meshVertices)
			vertices.add(new Vec3(vertex.r));

		ArrayList<int[]> faces = new ArrayList<int[]>();
		TriangleMesh.Face[] meshFaces = mesh.getFaces();
		for (TriangleMesh.Face face : meshFaces)
			faces.add(new int[] { face.getVertex(0), face.getVertex(1), face.getVertex(2) });
		patch.setTessellation(vertices, faces);

		STEPBRepObject.BRepFace brepFace = new STEPBRepObject.BRepFace();
		brepFace.setPatch(patch);
		STEPBRepObject.BRepShell shell = new STEPBRepObject.BRepShell();
		shell.getFaces().add(brepFace);
		ArrayList<STEPBRepObject.BRepShell> shells = new ArrayList<STEPBRepObject.BRepShell>();
		shells.add(shell);
		brepObject.setShells(shells);
		return brepObject;
	}

	/**
	 * Appends the suffix to the full string, so the folder prefix is kept: "Bogie/Bearing" becomes
	 * "Bogie/Bearing [BRep]". A blank path becomes "Imported STEP" plus the suffix.
	 */
	private static String appendLeafSuffix(String path, String suffix) {
		if (path == null || path.isBlank())
			return "Imported STEP" + suffix;
		int slash = path.lastIndexOf(FOLDER_PATH_SEPARATOR);
		if (slash < 0)
			return path + suffix;
		return path.substring(0, slash + 1) + path.substring(slash + 1) + suffix;
	}

	/**
	 * Process a single shape representation item
	 */
	private static ObjectInfo processShapeRepresentationItem(STEPEntity itemEntity,
															 Map<String, STEPEntity> entities,
															 CoordinateSystem coords,
															 String name,
															 Scene scene) {
		// Dispatches on the exact type name, trying the branches in order. AXIS2_PLACEMENT_3D
		// items and unknown types return null, and the caller drops them.
		String type = itemEntity.getType();
		STEPImportLogger.log("processShapeRepresentationItem", "item %s type %s", itemEntity.getId(), type);

		ObjectInfo info = null;

		if (type.equals("MANIFOLD_SOLID_BREP")) {
			info = ManifoldSolidBRepImporter.createObjectFromManifoldSolidBrep(itemEntity, entities, name, coords);
		} else if (type.equals("FACETED_BREP")) {
			info = processFacetedBrep(itemEntity, entities, name, coords);
		} else if (type.equals("BREP_WITH_VOIDS")) {
			info = processBrepWithVoids(itemEntity, entities, name, coords);
		} else if ("SWEPT_DISK_SOLID".equals(type)) {
			info = SweptDiskSolid.createObjectFromSweptDiskSolid(itemEntity, entities, name, coords);
		} else if (isCSGPrimitive(type)) {
			info = ManifoldSolidBRepImporter.processCSGPrimitive(itemEntity, entities, name, coords);
		} else if (isSurfaceEntity(type)) {
			info = processSurfaceEntity(itemEntity, entities, name, coords);
		} else if (type.equals("TESSELLATED_SHELL") || type.equals("TESSELLATED_SOLID") || type.equals("TESSELLATED_SURFACE_SET")) {
			info = TessellatedShapeImporter.createObjectFromTessellatedShell(itemEntity, entities, coords, name);
		} else if (type.equals("GEOMETRIC_CURVE_SET") || type.equals("GEOMETRIC_SET")) {
			// A geometric set sends each of its elements back through this method, so sets nested
			// inside sets are handled.
			info = processGeometricSet(itemEntity, entities, coords, name, scene);
		} else if (CurveImporter.isSupportedCurveType(type)) {
			info = CurveImporter.createObjectFromCurve(itemEntity, entities, name, null, null, coords);
		} else if (type.equals("COMPOSITE_CURVE") || type.equals("COMPOSITE_CURVE_SEGMENT")) {
			info = processCompositeCurve(itemEntity, entities, coords, name);
		} else if (type.equals("CLOSED_SHELL") || type.equals("OPEN_SHELL")) {
			info = ManifoldSolidBRepImporter.createObjectFromShell(null, itemEntity, entities, name, coords);
		} else if (type.equals("SHELL_BASED_SURFACE_MODEL")) {
			// Only the first shell in the list is imported, and only if it is a CLOSED_SHELL or an
			// OPEN_SHELL.
			List<Object> shells = itemEntity.getListParameter(1);
			if (shells != null && !shells.isEmpty()) {
				Object shellRef = shells.get(0);
				if (shellRef instanceof String) {
					STEPEntity shellEntity = entities.get((String) shellRef);
					if (shellEntity != null && ("CLOSED_SHELL".equals(shellEntity.getType()) || "OPEN_SHELL".equals(shellEntity.getType()))) {
						info = ManifoldSolidBRepImporter.createObjectFromShell(null, shellEntity, entities, name, coords);
					}
				}
			}
		} else if (type.equals("MAPPED_ITEM")) {
			// A mapped item goes back through createObjectsFromShapeRepresentation for the
			// representation it maps.
			info = processMappedItem(itemEntity, entities, coords, name, scene);
		} else if (type.equals("AXIS2_PLACEMENT_3D")) {
			info = null;
		}

		if (info != null) {
			STEPImportLogger.log("processShapeRepresentationItem", "created %s from %s", info.getName(), itemEntity.getId());
		}

		return info;
	}

	/**
	 * Check if the type is a CSG primitive
	 */
	private static boolean isCSGPrimitive(String type) {
		// These solid primitives are sent to ManifoldSolidBRepImporter.processCSGPrimitive.
		return "RIGHT_CIRCULAR_CYLINDER".equals(type) ||
			"RIGHT_CIRCULAR_CONE".equals(type) ||
			"BLOCK".equals(type) ||
			"SPHERE".equals(type) ||
			"TORUS".equals(type) ||
			"TETRAHEDRON".equals(type);
	}

	/**
	 * Check if the type is a surface entity
	 */
	private static boolean isSurfaceEntity(String type) {
		// Types listed here reach processSurfaceEntity; those without a matching branch there
		// return null.
		return "CYLINDRICAL_SURFACE".equals(type) ||
			"CONICAL_SURFACE".equals(type) ||
			"SPHERICAL_SURFACE".equals(type) ||
			"TOROIDAL_SURFACE".equals(type) ||
			"DEGENERATE_TOROIDAL_SURFACE".equals(type) ||
			"SURFACE_OF_REVOLUTION".equals(type) ||
			"SURFACE_OF_LINEAR_EXTRUSION".equals(type) ||
			"PLANE".equals(type) ||
			"BOUNDED_SURFACE".equals(type) ||
			"RECTANGULAR_TRIMMED_SURFACE".equals(type) ||
			"CURVE_BOUNDED_SURFACE".equals(type) ||
			"OFFSET_SURFACE".equals(type) ||
			"B_SPLINE_SURFACE".equals(type) ||
			"B_SPLINE_SURFACE_WITH_KNOTS".equals(type) ||
			"RATIONAL_B_SPLINE_SURFACE".equals(type) ||
			"RECTANGULAR_COMPOSITE_SURFACE".equals(type);
	}

	/**
	 * Process a surface entity
	 */
	private static ObjectInfo processSurfaceEntity(STEPEntity surfaceEntity, Map<String, STEPEntity> entities,
												   String name, CoordinateSystem coords) {
		String type = surfaceEntity.getType();

		// Toroidal surfaces first try ExternalTriMeshImporter on the whole STEP file. If it is
		// disabled, no file is set, or it returns null, control falls through to the branches
		// below; there only the degenerate form has a handler.
		if (("TOROIDAL_SURFACE".equals(type) || "DEGENERATE_TOROIDAL_SURFACE".equals(type))) {
			File stepFile = getCurrentStepFile();
			if (ExternalTriMeshImporter.isEnabled() && stepFile != null) {
				STEPImportLogger.log("processSurfaceEntity", "Surface %s is toroidal (%s), using external trimesh fallback",
					surfaceEntity.getId(), type);
				ObjectInfo triInfo = ExternalTriMeshImporter.importStepAsTriangulatedMesh(stepFile, name, coords);
				if (triInfo != null)
					return triInfo;
			}
		}

		// Standalone cylindrical and conical surfaces go to createSurfaceWithMinimalContext, which
		// returns null, so they produce no object.
		if ("CYLINDRICAL_SURFACE".equals(type) || "CONICAL_SURFACE".equals(type)) {
			// Standalone cylindrical/conical surfaces have no wireframe context
			return createSurfaceWithMinimalContext(surfaceEntity, entities, name, coords);
		} else if ("SURFACE_OF_REVOLUTION".equals(type)) {
			// Use CylindricalSurfaceImporter static method without wireframe
			return CylindricalSurfaceImporter.handleSurfaceOfRevolution(null, surfaceEntity, entities, name);
		} else if ("SURFACE_OF_LINEAR_EXTRUSION".equals(type)) {
			return CylindricalSurfaceImporter.handleSurfaceOfLinearExtrusion(null, surfaceEntity, entities, name);
		} else if ("RECTANGULAR_TRIMMED_SURFACE".equals(type)) {
			return CylindricalSurfaceImporter.handleRectangularTrimmedSurface(surfaceEntity, entities, name);
		} else if ("CURVE_BOUNDED_SURFACE".equals(type)) {
			return CylindricalSurfaceImporter.handleCurveBoundedSurface(surfaceEntity, entities, name);
		} else if ("OFFSET_SURFACE".equals(type)) {
			return CylindricalSurfaceImporter.handleOffsetSurface(surfaceEntity, entities, name);
		} else if (surfaceEntity.getAllTypes().contains("B_SPLINE_SURFACE_WITH_KNOTS")) {
			// Try an analytic import first; NURBS only if needed.
			ObjectInfo info = CylindricalSurfaceImporter.handleAnalyticBSplineSurface(surfaceEntity, entities, name);
			if (info != null)
				return info;
			return BSplineSurfaceImporter.handleBSplineSurface(null, surfaceEntity, entities, name, coords);
		} else if ("RECTANGULAR_COMPOSITE_SURFACE".equals(type)) {
			return CylindricalSurfaceImporter.handleCompositeSurface(surfaceEntity, entities, name);
		} else if ("DEGENERATE_TOROIDAL_SURFACE".equals(type)) {
			return CylindricalSurfaceImporter.handleDegenerateToroidalSurface(surfaceEntity, entities, name);
		}

		return null;
	}

	/**
	 * Process a faceted B-rep shape
	 */
	private static ObjectInfo processFacetedBrep(STEPEntity brepEntity, Map<String, STEPEntity> entities,
												 String name, CoordinateSystem coords) {
		// Parameter 0 is the outer shell; a missing reference or entity gives no object.
		Object outerShellRef = brepEntity.getParameter(0);
		if (!(outerShellRef instanceof String))
			return null;

		STEPEntity shellEntity = entities.get((String) outerShellRef);
		if (shellEntity == null)
			return null;

		// Process the shell
		return ManifoldSolidBRepImporter.createObjectFromShell(brepEntity, shellEntity, entities, name, coords);
	}

	/**
	 * Process a B-rep with voids
	 */
	private static ObjectInfo processBrepWithVoids(STEPEntity brepEntity, Map<String, STEPEntity> entities,
												   String name, CoordinateSystem coords) {
		// Get the outer shell (first parameter)
		Object outerShellRef = brepEntity.getParameter(0);
		Object voidShellsRef = brepEntity.getParameter(1);

		if (!(outerShellRef instanceof String))
			return null;

		// Process the outer shell first
		STEPEntity outerShell = entities.get((String) outerShellRef);
		// The shell entity is passed on as looked up, and a null object from the shell importer
		// ends the call with null.
		ObjectInfo outerObject = ManifoldSolidBRepImporter.createObjectFromShell(brepEntity, outerShell, entities, name, coords);
		if (outerObject == null)
			return null;

		// Void shells are not subtracted; only the outer shell is returned.
		if (voidShellsRef instanceof List) {
			List<?> voidShells = (List<?>) voidShellsRef;
		}

		return outerObject;
	}

	/**
	 * Process a geometric set
	 */
	private static ObjectInfo processGeometricSet(STEPEntity setEntity, Map<String, STEPEntity> entities,
												  CoordinateSystem coords, String name, Scene scene) {
		// Get the elements (parameter 1 is a LIST OF GEOMETRIC_SET_SELECT)
		List<Object> elements = setEntity.getListParameter(1);
		// Parameter 1 holds the element references; an empty set gives no object.
		if (elements == null || elements.isEmpty())
			return null;

		List<ObjectInfo> importedElements = new ArrayList<>();
		for (Object elemRefObj : elements) {
			if (!(elemRefObj instanceof String))
				continue;
			String elemRef = (String) elemRefObj;
			STEPEntity elemEntity = entities.get(elemRef);
			if (elemEntity == null)
				continue;
			// Every element goes through the same dispatcher with the set's frame and name.
			ObjectInfo info = processShapeRepresentationItem(elemEntity, entities, coords, name, scene);
			if (info != null)
				importedElements.add(info);
		}

		if (importedElements.isEmpty())
			return null;
		if (importedElements.size() == 1) {
			// Unwrap a single element instead of creating a group folder; it
			// takes the set's name unless that is unnamed.
			ObjectInfo single = importedElements.get(0);
			if (name != null && !name.isBlank() && !"Unnamed".equals(name))
				single.setName(name);
			return single;
		}

		// The group folder takes the set's frame, and each element is moved under it with its
		// world position kept.
		ObjectInfo group = new ObjectInfo(new Folder(), coords, name);
		for (ObjectInfo child : importedElements)
			setParentPreserveWorldCoords(child, group);
		return group;
	}

	/**
	 * Process a composite curve
	 */
	private static ObjectInfo processCompositeCurve(STEPEntity curveEntity, Map<String, STEPEntity> entities,
													CoordinateSystem coords, String name) {
		// Create a simple polyline from all segments
		// This is a simplified implementation

		List<Object> segments = curveEntity.getListParameter(1);
		if (segments == null || segments.isEmpty())
			return null;

		List<Vec3> allPoints = new ArrayList<>();

		// Vertices from each segment's parent curve (param 2) are appended in list order. Segments
		// whose parent curve is unsupported contribute nothing.
		for (Object segmentRef : segments) {
			if (!(segmentRef instanceof String))
				continue;

			STEPEntity segmentEntity = entities.get((String) segmentRef);
			if (segmentEntity == null)
				continue;

			// Get the parent curve (parameter 2)
			Object parentCurveRef = segmentEntity.getParameter(2);
			if (!(parentCurveRef instanceof String))
				continue;

			STEPEntity parentCurve = entities.get((String) parentCurveRef);
			if (parentCurve != null && CurveImporter.isSupportedCurveType(parentCurve.getType())) {
				// Create temporary object to get points
				ObjectInfo curveInfo = CurveImporter.createObjectFromCurve(parentCurve, entities, "temp", null, null, coords);
				if (curveInfo != null && curveInfo.getObject() instanceof Curve) {
					Curve curve = (Curve) curveInfo.getObject();
					MeshVertex[] vertices = curve.getVertices();
					for (MeshVertex v : vertices) {
						allPoints.add(v.r);
					}
				}
			}
		}

		// At least two points are needed. The result is one open, interpolating curve with every
		// smoothness value set to 1.0.
		if (allPoints.size() >= 2) {
			Vec3[] points = allPoints.toArray(new Vec3[0]);
			float[] smoothness = new float[points.length];
			Arrays.fill(smoothness, 1.0f);
			Curve compositeCurve = new Curve(points, smoothness, Curve.INTERPOLATING, false);
			return new ObjectInfo(compositeCurve, coords, name);
		}

		return null;
	}

	/**
	 * Process a mapped item (instance of repeated geometry)
	 */
	private static ObjectInfo processMappedItem(STEPEntity mappedItem, Map<String, STEPEntity> entities,
												CoordinateSystem coords, String name, Scene scene) {
		// Get the source representation map (parameter 0)
		Object sourceRef = mappedItem.getParameter(0);
		// Parameter 0 leads to the representation map, whose parameter 1 is the representation to
		// reuse; parameter 1 of the mapped item is the target placement.
		Object targetRef = mappedItem.getParameter(1); // Mapping target

		if (!(sourceRef instanceof String))
			return null;

		STEPEntity sourceEntity = entities.get((String) sourceRef);
		if (sourceEntity == null)
			return null;

		// Get the representation (parameter 1 of representation map)
		Object repRef = sourceEntity.getParameter(1);
		if (!(repRef instanceof String))
			return null;

		STEPEntity repEntity = entities.get((String) repRef);
		if (repEntity == null)
			return null;

		// Apply the mapping transformation
		CoordinateSystem mappedCoords = coords;
		if (targetRef instanceof String) {
			STEPEntity targetEntity = entities.get((String) targetRef);
			if (targetEntity != null) {
				// A resolvable target replaces the incoming frame rather than being combined with
				// it; without one, the incoming frame is used.
				mappedCoords = STEPImporterUtils.extractCoordinateSystem(targetEntity, entities);
			}
		}

		// Process the representation
		if (isShapeRepresentation(repEntity.getType())) {
			// Both lookups are rebuilt from every entity each time a mapped item is processed, so
			// files with many mapped items repeat this scan.
			Map<String, String> representationDescriptions = buildRepresentationDescriptionMap(entities);
			Map<String, String> representationObjectTypes = buildRepresentationObjectTypeMap(entities);
			List<ObjectInfo> objects = createObjectsFromShapeRepresentation(repEntity, entities, scene, representationObjectTypes, representationDescriptions);
			for (ObjectInfo obj : objects) {
				// Every object receives the same mapped frame, replacing the frame its importer
				// set.
				obj.setCoords(mappedCoords);
			}
			// One object is returned as it is; several are grouped under a folder with the mapped
			// frame; none gives null.
			if (objects.size() == 1) {
				return objects.get(0);
			} else if (objects.size() > 1) {
				ObjectInfo group = new ObjectInfo(new Folder(), mappedCoords, name);
				for (ObjectInfo obj : objects)
					setParentPreserveWorldCoords(obj, group);
				return group;
			}
		}

		return null;
	}

	/**
	 * Create a surface with minimal context for standalone surfaces
	 */
	private static ObjectInfo createSurfaceWithMinimalContext(STEPEntity surfaceEntity,
															  Map<String, STEPEntity> entities,
															  String name, CoordinateSystem coords) {
		// Standalone surfaces without boundary curves are not imported
		return null;
	}

	/**
	 * Extract coordinate system from a shape representation
	 */
	private static CoordinateSystem extractShapeCoordinateSystem(STEPEntity shapeRep, Map<String, STEPEntity> entities) {
		// SHAPE_REPRESENTATION has parameters:
		// 0: name
		// 1: items (list of AXIS2_PLACEMENT_3D or other)
		// 2: context_of_items (reference to geometric context)

		// First, look for AXIS2_PLACEMENT_3D in the items list (parameter 1)
		List<Object> items = shapeRep.getListParameter(1);
		// The first AXIS2_PLACEMENT_3D item with a non-null frame wins. Without one, every
		// remaining path in this method returns the identity frame.
		if (items != null) {
			for (Object itemRefObj : items) {
				if (itemRefObj instanceof String) {

					STEPEntity itemEntity = entities.get((String) itemRefObj);
					if (itemEntity != null && "AXIS2_PLACEMENT_3D".equals(itemEntity.getType())) {
						CoordinateSystem cs = STEPImporterUtils.extractCoordinateSystem(itemEntity, entities);

						if (cs != null) {
							return cs;
						}
					}
				}
			}
		}

		// Otherwise check the context reference (parameter 2)
		Object contextRef = shapeRep.getParameter(2);
		if (!(contextRef instanceof String))
			return new CoordinateSystem();

		STEPEntity contextEntity = entities.get((String) contextRef);
		if (contextEntity == null)
			return new CoordinateSystem();

		if (!"GEOMETRIC_REPRESENTATION_CONTEXT".equals(contextEntity.getType()) &&
			!contextEntity.getAllTypes().contains("GEOMETRIC_REPRESENTATION_CONTEXT"))
			return new CoordinateSystem();

		// A geometric context supplies no placement either; use the default
		return new CoordinateSystem();
	}

	/**
	 * Apply entity colors to the imported object
	 */
	private static void applyEntityColors(ObjectInfo info, String entityId, Map<String, RGBColor> colorMap, Scene scene) {
		// Check if we have a color for this entity
		RGBColor color = colorMap.get(entityId);

		// Only TriangleMesh objects receive the colour; curves and other object types keep their
		// material.
		if (color != null) {
			if (info.getObject() instanceof TriangleMesh) {
				// Add uniform color as texture map
				TextureMaterialImporter.applyUniformColor(info, color, scene);
			}
		}
	}

	/**
	 * Collect all entity IDs referenced from the entity's parameters
	 */
	private static void collectReferencedIds(STEPEntity entity, Set<String> referencedIds) {
		// Collects '#' references from the top-level parameters and hands nested lists to the
		// recursive helper.
		for (int i = 0; i < entity.getParameters().size(); i++) {
			Object param = entity.getParameter(i);
			if (param instanceof String) {
				String str = (String) param;
				if (str.startsWith("#")) {
					referencedIds.add(str);
				}
			} else if (param instanceof List) {
				collectReferencedIdsFromList((List<Object>) param, referencedIds);
			}
		}
	}

	/**
	 * Recursively collect entity IDs from nested lists
	 */
	private static void collectReferencedIdsFromList(List<Object> list, Set<String> referencedIds) {
		// Recurses through lists inside lists to any depth, adding each string that starts with
		// '#'.
		for (Object item : list) {
			if (item instanceof String) {
				String str = (String) item;
				if (str.startsWith("#")) {
					referencedIds.add(str);
				}
			} else if (item instanceof List) {
				collectReferencedIdsFromList((List<Object>) item, referencedIds);
			}
		}
	}

	/**
	 * Show error dialog
	 */
	private static void showErrorDialog(String message) {

		// The dialog has no parent frame and is shown from whichever thread reports the error.
		BStandardDialog dialog = new BStandardDialog("STEP Import Error", message, BStandardDialog.ERROR);
		dialog.showMessageDialog(null);
	}

	/**
	 * Import statistics
	 */
	public static class ImportStatistics {
		/**
		 * Plain public counters that start at zero; print writes each of them to standard output
		 * in a fixed order.
		 */
		public int totalEntities = 0;
		public int processedEntities = 0;
		public int cylindricalSurfaces = 0;
		public int conicalSurfaces = 0;
		public int csgPrimitives = 0;
		public int bsplineSurfaces = 0;
		public int tessellatedObjects = 0;
		public int errors = 0;
		public int warnings = 0;

		public void print() {
			System.out.println("STEP Import Statistics:");
			System.out.println("  Total entities: " + totalEntities);
			System.out.println("  Processed: " + processedEntities);
			System.out.println("  Cylindrical surfaces: " + cylindricalSurfaces);
			System.out.println("  Conical surfaces: " + conicalSurfaces);
			System.out.println("  CSG primitives: " + csgPrimitives);
			System.out.println("  B-spline surfaces: " + bsplineSurfaces);
			System.out.println("  Tessellated objects: " + tessellatedObjects);
			System.out.println("  Errors: " + errors);
			System.out.println("  Warnings: " + warnings);
		}
	}
}
