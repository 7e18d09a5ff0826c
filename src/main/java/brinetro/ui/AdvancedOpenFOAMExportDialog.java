/*
 * Collects OpenFOAM case and meshing settings in a tabbed modal dialog, validates them, and
 * publishes them as string key/value pairs in the static advancedValues map. A constructor builds
 * the widgets through initComponents. The JDialog constructor then fills every field by calling
 * setDefaultValues and then loadValues, which prefers values from a caller-supplied map of earlier
 * settings. Pressing Export parses every field and applies range and ordering checks; only if all
 * pass does it clear advancedValues, write one entry per setting and dispose the dialog, while any
 * failure shows a warning and keeps the dialog open. Default refills the fields with built-in
 * values, Cancel closes without writing, and the static loadDefaultsIfEmpty gives other code the
 * same defaults without opening the dialog. The same key names and default strings appear in
 * exportButtonActionPerformed, loadValues, setDefaultValues and loadDefaultsIfEmpty, so a change
 * to one must be made in all four.
 */
package brinetro.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

/**
 * Modal Swing dialog whose widget fields are all assigned inside initComponents. No method that
 * reads or writes a widget may run before initComponents returns, which is why both constructors
 * call it before anything else that touches a field.
 */
public class AdvancedOpenFOAMExportDialog extends javax.swing.JDialog {
    /**
     * Class-wide logger. Export logs the collected map at INFO, and main logs a failed
     * look-and-feel switch at SEVERE.
     */
    private static final Logger logger = Logger.getLogger(AdvancedOpenFOAMExportDialog.class.getName());
    /**
     * Result map shared by every instance of the dialog and by outside callers; keys such as
     * START_TIME or NX map to the text of the matching field. Both constructors clear it and a
     * successful Export refills it, while Cancel and a window close leave it as the constructor
     * left it. After a cancelled dialog it therefore stays empty until loadDefaultsIfEmpty or a
     * later Export fills it.
     */
    public static Map<String, String> advancedValues = new HashMap<>();
    /**
     * Private copy of the caller's earlier values, read only by loadValues. It is null when the
     * Frame constructor built the dialog, and that constructor never calls loadValues, so nothing
     * dereferences the null.
     */
    private final Map<String, String> previousAdvancedValues;
 
    /**
     * Tab panels, one per group of settings. Each gets its own GroupLayout in initComponents and
     * is then added to jTabbedPane3 in the order Simulation, Geometry, Snapping, Mesh, Layers,
     * jPanel1 and Features, which is the order of the tabs on screen.
     */
    private javax.swing.JPanel Features;
    private javax.swing.JPanel Geometry;
    private javax.swing.JPanel Layers;
    private javax.swing.JPanel Mesh;
    private javax.swing.JPanel Simulation;
    private javax.swing.JPanel Snapping;
    /**
     * Write-format pair. Both buttons belong to writeFormatGroup, so at most one is selected at a
     * time. Export writes ascii only when this button is selected and binary otherwise.
     */
    private javax.swing.JRadioButton asciiRadioButton;
    private javax.swing.JRadioButton binaryRadioButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JTextField cellsBetweenLevels;
    private javax.swing.JLabel cellsBetweenLevelsLabel;
    private javax.swing.JButton defaultButton;
    /**
     * Time step of the run. Export requires it to parse as a double strictly greater than zero and
     * stores it under DELTA_T.
     */
    private javax.swing.JTextField deltaT;
    private javax.swing.JLabel deltaTLabel;
    private javax.swing.JTextField edgeLevel;
    private javax.swing.JLabel edgeLevelLabel;
    private javax.swing.JTextField endTime;
    private javax.swing.JLabel endTimeLabel;
    private javax.swing.JTextField expansionRatio;
    private javax.swing.JLabel expansionRatioLabel;
    /**
     * Groups explicitFeatureTrue with explicitFeatureFalse so that choosing one clears the other.
     * Export reads only the True button, so a group with neither button selected is exported as
     * false.
     */
    private javax.swing.ButtonGroup explicitFeature;
    private javax.swing.JRadioButton explicitFeatureFalse;
    private javax.swing.JLabel explicitFeatureLabel;
    private javax.swing.JRadioButton explicitFeatureTrue;
    private javax.swing.JButton exportButton;
    private javax.swing.JTextField featureAngle;
    private javax.swing.JLabel featureAngleLabel;
    private javax.swing.JTextField featureSnapIter;
    private javax.swing.JLabel featureSnapIterLabel;
    private javax.swing.JTextField finalThickness;
    private javax.swing.JLabel finalThicknessLabel;
    /**
     * Geometry name, exported as GEOM_NAME. It is the only text besides patchGroup that Export
     * requires to be nonblank after trimming.
     */
    private javax.swing.JTextField geoName;
    private javax.swing.JLabel geoNameLabel;
    /**
     * Groups implicitFeatureTrue with implicitFeatureFalse. As with the explicit pair, only the
     * True button decides the exported IMPLICIT_FEATURE value.
     */
    private javax.swing.ButtonGroup implicitFeature;
    private javax.swing.JRadioButton implicitFeatureFalse;
    private javax.swing.JLabel implicitFeatureLabel;
    private javax.swing.JRadioButton implicitFeatureTrue;
    private javax.swing.JTextField includedAngle;
    private javax.swing.JLabel includedAngleLabel;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel34;
    private javax.swing.JLabel jLabel36;
    /**
     * Panel shown as the Layers - II tab; it holds the iteration, smoothing and medial-axis
     * settings.
     */
    private javax.swing.JPanel jPanel1;
    /**
     * Holds the seven settings panels. The content-pane layout fixes its height at exactly 518
     * pixels and places the button row below it.
     */
    private javax.swing.JTabbedPane jTabbedPane3;
    private javax.swing.JTextField layerFeatureAngle;
    private javax.swing.JLabel layerFeatureAngleLabel;
    private javax.swing.JTextField layerRelaxIter;
    private javax.swing.JLabel layerRelaxIterLabel;
    /**
     * Location point, exported as LX, LY and LZ. Export checks only that each value parses as a
     * double; it applies no range check and does not test the point against the refinement box.
     */
    private javax.swing.JTextField locX;
    private javax.swing.JLabel locXLabel;
    private javax.swing.JTextField locY;
    private javax.swing.JLabel locYLabel;
    private javax.swing.JTextField locZ;
    private javax.swing.JLabel locZLabel;
    private javax.swing.JLabel locationInMeshLabel;
    /**
     * Exported as MAX_FACE_RATIO. Export requires a parseable double but checks no range, unlike
     * the ratios minFaceWeight and maxUnbalance.
     */
    private javax.swing.JTextField maxFaceRatio;
    private javax.swing.JLabel maxFaceRatioLabel;
    private javax.swing.JTextField maxGlobalCells;
    private javax.swing.JLabel maxGlobalCellsLabel;
    private javax.swing.JTextField maxLocalCells;
    private javax.swing.JLabel maxLocalCellsLabel;
    private javax.swing.JTextField maxThickMedial;
    private javax.swing.JLabel maxThickMedialLabel;
    /**
     * Exported as MAX_UNBALANCE. Export accepts any double in the closed range 0 to 1, both ends
     * included.
     */
    private javax.swing.JTextField maxUnbalance;
    private javax.swing.JLabel maxUnbalanceLabel;
    /**
     * Exported as MIN_FACE_WEIGHT. Export requires a value above 0 and at most 1, so 0 is rejected
     * and 1 is accepted.
     */
    private javax.swing.JTextField minFaceWeight;
    private javax.swing.JLabel minFaceWeightLabel;
    private javax.swing.JTextField minMedialAngle;
    private javax.swing.JLabel minMedialAngleLabel;
    private javax.swing.JTextField minRefinementCells;
    private javax.swing.JLabel minRefinementCellsLabel;
    private javax.swing.JTextField minThickness;
    private javax.swing.JLabel minThicknessLabel;
    private javax.swing.JLabel multiRegionFeatureLabel;
    private javax.swing.JTextField nBuffer;
    private javax.swing.JLabel nBufferLabel;
    private javax.swing.JTextField nGrow;
    private javax.swing.JLabel nGrowLabel;
    private javax.swing.JTextField nLayerIter;
    private javax.swing.JLabel nLayerIterLabel;
    private javax.swing.JTextField nSmoothNorm;
    private javax.swing.JLabel nSmoothNormLael;
    private javax.swing.JTextField nSmoothSurf;
    private javax.swing.JLabel nSmoothSurfLabel;
    private javax.swing.JTextField nSmoothThick;
    private javax.swing.JLabel nSmoothThickLabel;
    /**
     * Background cell counts along X, Y and Z, exported as NX, NY and NZ. Each must parse as an
     * int greater than zero, so 0, a negative number or a decimal such as 2.5 blocks Export.
     */
    private javax.swing.JTextField numOfCellsX;
    private javax.swing.JLabel numOfCellsXLabel;
    private javax.swing.JTextField numOfCellsY;
    private javax.swing.JLabel numOfCellsYLabel;
    private javax.swing.JTextField numOfCellsZ;
    private javax.swing.JLabel numOfCellsZLabel;
    /**
     * Exported under the key NUM_SUBDOMAINS rather than under a name matching this field. It must
     * parse as an int of at least 1.
     */
    private javax.swing.JTextField numOfParallelProcessors;
    private javax.swing.JLabel numOfParallelProcessorsLabel;
    private javax.swing.JTextField numOfSurfaceLayers;
    private javax.swing.JLabel numOfSurfaceLayersLabel;
    private javax.swing.JLabel numofCells;
    /**
     * Boundary patch group name, exported as PATCH_GROUP. It must be nonblank after trimming, but
     * the exported value is the untrimmed text.
     */
    private javax.swing.JTextField patchGroup;
    private javax.swing.JLabel patchGroupLabel;
    /**
     * Refinement box corners. Export requires each max to be strictly greater than the min on the
     * same axis and stores them as RMINX through RMAXZ.
     */
    private javax.swing.JTextField rMaxX;
    private javax.swing.JLabel rMaxXLabel;
    private javax.swing.JTextField rMaxY;
    private javax.swing.JLabel rMaxYLabel;
    private javax.swing.JTextField rMaxZ;
    private javax.swing.JLabel rMaxZLabel;
    private javax.swing.JTextField rMinX;
    private javax.swing.JLabel rMinXLabel;
    private javax.swing.JTextField rMinY;
    private javax.swing.JLabel rMinYLabel;
    private javax.swing.JTextField rMinZ;
    private javax.swing.JLabel rMinZLabel;
    private javax.swing.JLabel refinementBoxLabel;
    /**
     * Refinement and edge levels. Export checks only that they parse as ints and stores them as
     * REFINEMENT_REGION_LEVEL and EDGE_LEVEL.
     */
    private javax.swing.JTextField refinementRegionLevel;
    private javax.swing.JLabel refinementRegionLevelLabel;
    private javax.swing.JTextField slipFeatureAngle;
    private javax.swing.JLabel slipFeatureAngleLabel;
    private javax.swing.JTextField smoothPatch;
    private javax.swing.JLabel smoothPatchLabel;
    private javax.swing.JTextField snapRelaxIter;
    private javax.swing.JLabel snapRelaxIterLabel;
    private javax.swing.JTextField snapSolveIter;
    private javax.swing.JLabel snapSolveIterLabel;
    private javax.swing.JTextField snapTolerance;
    private javax.swing.JLabel snapToleranceLabel;
    /**
     * Groups snappingTrue with snappingFalse. Export writes the pair under the key
     * MULTI_REGION_FEATURE, and the key name does not match the group's name.
     */
    private javax.swing.ButtonGroup snapping;
    private javax.swing.JRadioButton snappingFalse;
    private javax.swing.JRadioButton snappingTrue;
    /**
     * Start time, exported as START_TIME. Export requires it to be at least 0 and strictly below
     * endTime.
     */
    private javax.swing.JTextField startTime;
    private javax.swing.JLabel startTimeLabel;
    /**
     * Makes the ascii and binary buttons mutually exclusive: selecting one deselects the other,
     * and calling setSelected(false) on the selected button does not clear the group.
     */
    private javax.swing.ButtonGroup writeFormatGroup;
    private javax.swing.JLabel writeFormatLabel;
    private javax.swing.JTextField writeInterval;
    private javax.swing.JLabel writeIntervalLabel;
     
    /**
     * Builds the dialog without filling any values. previousAdvancedValues stays null and neither
     * setDefaultValues nor loadValues runs, so text fields start empty and no radio button is
     * selected until the user presses Default. main uses this form.
     */
    public AdvancedOpenFOAMExportDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        this.previousAdvancedValues = null;
        // Clears the shared result map so a result left by an earlier dialog cannot be read as
        // this dialog's output; the map stays empty unless Export succeeds.
        advancedValues.clear();
        // Must run before any other call that touches a widget, because this is where every widget
        // field is assigned.
        initComponents();
        // Runs after pack inside initComponents, so centring on the screen uses the final packed
        // size of the dialog.
        setLocationRelativeTo(null);
    }
    /**
     * Builds the dialog on top of another dialog and pre-fills every field, first with defaults
     * and then with any values from previousValues. Passing the map a caller saved from an earlier
     * Export restores that session. For example, a map holding only NX=40 shows 40 in the X cell
     * count and defaults in every other field.
     */
    public AdvancedOpenFOAMExportDialog(JDialog parent, boolean modal, Map<String, String> previousValues) {
        super(parent, modal);
        // Copies the caller's map so later changes to it do not alter what loadValues reads. A
        // null argument becomes an empty map, so every lookup in loadValues falls back to its
        // default instead of failing.
        this.previousAdvancedValues = previousValues != null ? new HashMap<>(previousValues) : new HashMap<>();
        advancedValues.clear();
        initComponents();
        // Centres over the parent dialog and uses the size set by pack, because initComponents has
        // already run.
        setLocationRelativeTo(parent);
        // Only this constructor sets a window title; a dialog from the Frame constructor has none.
        setTitle("Advanced OpenFOAM Export");
        // Runs before loadValues so that each radio group already has a selection. loadValues
        // calls setSelected(false) on grouped buttons, which Swing ignores for the button that is
        // already selected. An unrecognised stored value, for example WRITE_FORMAT=hex, therefore
        // leaves the default choice of binary in place.
        setDefaultValues();
        // Overwrites every text field set just above, so the defaults matter only for keys missing
        // from the map and for the radio groups described above.
        loadValues();
    }
    
    /**
     * Creates every widget, sets label texts and preferred sizes, and wires the action listeners.
     * It then lays out each tab panel with its own GroupLayout, adds the panels as tabs, lays out
     * the content pane with the tabs and button row, and finally packs the dialog. Each panel's
     * layout is set before the panel is added as a tab, and the order of the addTab calls fixes
     * the tab order the user sees.
     */
    private void initComponents() {
        // The button groups are created first because the radio buttons are added to them further
        // down, right after the buttons themselves are created.
        writeFormatGroup = new javax.swing.ButtonGroup ();
        implicitFeature = new javax.swing.ButtonGroup ();
        explicitFeature = new javax.swing.ButtonGroup ();
        snapping = new javax.swing.ButtonGroup ();
        jTabbedPane3 = new javax.swing.JTabbedPane ();
        Simulation = new javax.swing.JPanel ();
        startTimeLabel = new javax.swing.JLabel ();
        endTimeLabel = new javax.swing.JLabel ();
        deltaTLabel = new javax.swing.JLabel ();
        writeIntervalLabel = new javax.swing.JLabel ();
        writeFormatLabel = new javax.swing.JLabel ();
        startTime = new javax.swing.JTextField ();
        endTime = new javax.swing.JTextField ();
        deltaT = new javax.swing.JTextField ();
        writeInterval = new javax.swing.JTextField ();
        // Format buttons start unselected; a selection exists only after setDefaultValues,
        // loadValues or a user click.
        asciiRadioButton = new javax.swing.JRadioButton ();
        binaryRadioButton = new javax.swing.JRadioButton ();
        Geometry = new javax.swing.JPanel ();
        jLabel12 = new javax.swing.JLabel ();
        geoNameLabel = new javax.swing.JLabel ();
        refinementBoxLabel = new javax.swing.JLabel ();
        rMinXLabel = new javax.swing.JLabel ();
        rMinYLabel = new javax.swing.JLabel ();
        rMinZLabel = new javax.swing.JLabel ();
        rMaxXLabel = new javax.swing.JLabel ();
        rMaxYLabel = new javax.swing.JLabel ();
        rMaxZLabel = new javax.swing.JLabel ();
        geoName = new javax.swing.JTextField ();
        rMinX = new javax.swing.JTextField ();
        rMinY = new javax.swing.JTextField ();
        rMinZ = new javax.swing.JTextField ();
        rMaxX = new javax.swing.JTextField ();
        rMaxY = new javax.swing.JTextField ();
        rMaxZ = new javax.swing.JTextField ();
        Snapping = new javax.swing.JPanel ();
        smoothPatchLabel = new javax.swing.JLabel ();
        snapToleranceLabel = new javax.swing.JLabel ();
        snapSolveIterLabel = new javax.swing.JLabel ();
        snapRelaxIterLabel = new javax.swing.JLabel ();
        featureSnapIterLabel = new javax.swing.JLabel ();
        implicitFeatureLabel = new javax.swing.JLabel ();
        explicitFeatureLabel = new javax.swing.JLabel ();
        multiRegionFeatureLabel = new javax.swing.JLabel ();
        smoothPatch = new javax.swing.JTextField ();
        snapTolerance = new javax.swing.JTextField ();
        snapSolveIter = new javax.swing.JTextField ();
        snapRelaxIter = new javax.swing.JTextField ();
        featureSnapIter = new javax.swing.JTextField ();
        implicitFeatureTrue = new javax.swing.JRadioButton ();
        implicitFeatureFalse = new javax.swing.JRadioButton ();
        explicitFeatureTrue = new javax.swing.JRadioButton ();
        explicitFeatureFalse = new javax.swing.JRadioButton ();
        snappingTrue = new javax.swing.JRadioButton ();
        snappingFalse = new javax.swing.JRadioButton ();
        Mesh = new javax.swing.JPanel ();
        numofCells = new javax.swing.JLabel ();
        numOfCellsXLabel = new javax.swing.JLabel ();
        numOfCellsYLabel = new javax.swing.JLabel ();
        numOfCellsZLabel = new javax.swing.JLabel ();
        numOfParallelProcessorsLabel = new javax.swing.JLabel ();
        minFaceWeightLabel = new javax.swing.JLabel ();
        numOfCellsX = new javax.swing.JTextField ();
        numOfCellsY = new javax.swing.JTextField ();
        numOfParallelProcessors = new javax.swing.JTextField ();
        minFaceWeight = new javax.swing.JTextField ();
        numOfCellsZ = new javax.swing.JTextField ();
        maxLocalCellsLabel = new javax.swing.JLabel ();
        maxGlobalCellsLabel = new javax.swing.JLabel ();
        minRefinementCellsLabel = new javax.swing.JLabel ();
        maxUnbalanceLabel = new javax.swing.JLabel ();
        cellsBetweenLevelsLabel = new javax.swing.JLabel ();
        jLabel34 = new javax.swing.JLabel ();
        jLabel36 = new javax.swing.JLabel ();
        maxLocalCells = new javax.swing.JTextField ();
        maxGlobalCells = new javax.swing.JTextField ();
        minRefinementCells = new javax.swing.JTextField ();
        maxUnbalance = new javax.swing.JTextField ();
        cellsBetweenLevels = new javax.swing.JTextField ();
        Layers = new javax.swing.JPanel ();
        numOfSurfaceLayersLabel = new javax.swing.JLabel ();
        expansionRatioLabel = new javax.swing.JLabel ();
        finalThicknessLabel = new javax.swing.JLabel ();
        minThicknessLabel = new javax.swing.JLabel ();
        nGrowLabel = new javax.swing.JLabel ();
        layerFeatureAngleLabel = new javax.swing.JLabel ();
        slipFeatureAngleLabel = new javax.swing.JLabel ();
        numOfSurfaceLayers = new javax.swing.JTextField ();
        expansionRatio = new javax.swing.JTextField ();
        finalThickness = new javax.swing.JTextField ();
        minThickness = new javax.swing.JTextField ();
        nGrow = new javax.swing.JTextField ();
        layerFeatureAngle = new javax.swing.JTextField ();
        slipFeatureAngle = new javax.swing.JTextField ();
        jPanel1 = new javax.swing.JPanel ();
        nLayerIterLabel = new javax.swing.JLabel ();
        layerRelaxIterLabel = new javax.swing.JLabel ();
        nSmoothSurfLabel = new javax.swing.JLabel ();
        nSmoothNormLael = new javax.swing.JLabel ();
        nSmoothThickLabel = new javax.swing.JLabel ();
        maxFaceRatioLabel = new javax.swing.JLabel ();
        maxThickMedialLabel = new javax.swing.JLabel ();
        minMedialAngleLabel = new javax.swing.JLabel ();
        nBufferLabel = new javax.swing.JLabel ();
        layerRelaxIter = new javax.swing.JTextField ();
        nSmoothSurf = new javax.swing.JTextField ();
        nSmoothNorm = new javax.swing.JTextField ();
        nSmoothThick = new javax.swing.JTextField ();
        maxFaceRatio = new javax.swing.JTextField ();
        maxThickMedial = new javax.swing.JTextField ();
        minMedialAngle = new javax.swing.JTextField ();
        nBuffer = new javax.swing.JTextField ();
        nLayerIter = new javax.swing.JTextField ();
        Features = new javax.swing.JPanel ();
        locationInMeshLabel = new javax.swing.JLabel ();
        locXLabel = new javax.swing.JLabel ();
        locYLabel = new javax.swing.JLabel ();
        locZLabel = new javax.swing.JLabel ();
        patchGroupLabel = new javax.swing.JLabel ();
        refinementRegionLevelLabel = new javax.swing.JLabel ();
        edgeLevelLabel = new javax.swing.JLabel ();
        featureAngleLabel = new javax.swing.JLabel ();
        includedAngleLabel = new javax.swing.JLabel ();
        locX = new javax.swing.JTextField ();
        locY = new javax.swing.JTextField ();
        locZ = new javax.swing.JTextField ();
        patchGroup = new javax.swing.JTextField ();
        refinementRegionLevel = new javax.swing.JTextField ();
        edgeLevel = new javax.swing.JTextField ();
        featureAngle = new javax.swing.JTextField ();
        includedAngle = new javax.swing.JTextField ();
        // Action buttons are created last and placed in the content-pane layout below the tabbed
        // pane, not inside any tab.
        defaultButton = new javax.swing.JButton ();
        exportButton = new javax.swing.JButton ();
        cancelButton = new javax.swing.JButton ();

        // Closing with the title-bar button only disposes the dialog. That has the same effect on
        // advancedValues as Cancel: the map stays as the constructor left it, which is cleared.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // Simulation tab: four time fields plus the write-format pair.
        startTimeLabel.setText("Start Time :");

        endTimeLabel.setText("End Time :");

        deltaTLabel.setText("Delta T :");

        writeIntervalLabel.setText("Write Interval :");

        writeFormatLabel.setText("Write Format :");

        // Every text field in the dialog gets the same preferred size of 70 by 30. The layouts add
        // fields with PREFERRED_SIZE as both minimum and maximum, so fields keep that size and
        // only the gaps stretch when the dialog is resized.
        startTime.setPreferredSize(new java.awt.Dimension(70, 30));

        endTime.setPreferredSize(new java.awt.Dimension(70, 30));

        deltaT.setPreferredSize(new java.awt.Dimension(70, 30));

        writeInterval.setPreferredSize(new java.awt.Dimension(70, 30));

        // Membership in writeFormatGroup is what makes ascii and binary exclusive; a button left
        // out of the group could be selected together with the other one.
        writeFormatGroup.add(asciiRadioButton);

        asciiRadioButton.setText("Ascii");
        asciiRadioButton.addActionListener(new java.awt.event.ActionListener () {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                asciiRadioButtonActionPerformed(evt);
            }
        });

        writeFormatGroup.add(binaryRadioButton);

        binaryRadioButton.setText("Binary");

        // Each panel gets its own GroupLayout instance, and that same instance must be passed to
        // setLayout and used to build both of its groups.
        GroupLayout SimulationLayout = new GroupLayout (Simulation);
        Simulation.setLayout(SimulationLayout);
        // Horizontally the Simulation tab has a 94-pixel left margin and a 64-pixel right margin.
        // Each row pairs a label with a fixed-width field across a stretchable gap, and the rows
        // are TRAILING-aligned so the fields line up in one right column. The format row keeps at
        // least 102 pixels before Ascii and a fixed 79 pixels between Ascii and Binary.
        SimulationLayout.setHorizontalGroup(
            SimulationLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(SimulationLayout.createSequentialGroup()
                .addGap(94, 94, 94)
                .addGroup(SimulationLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, SimulationLayout.createSequentialGroup()
                        .addComponent(deltaTLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(deltaT, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, SimulationLayout.createSequentialGroup()
                        .addComponent(endTimeLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(endTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, SimulationLayout.createSequentialGroup()
                        .addComponent(startTimeLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(startTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, SimulationLayout.createSequentialGroup()
                        .addGroup(SimulationLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(SimulationLayout.createSequentialGroup()
                                .addComponent(writeIntervalLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addGroup(SimulationLayout.createSequentialGroup()
                                .addComponent(writeFormatLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 102, Short.MAX_VALUE)
                                .addComponent(asciiRadioButton)
                                .addGap(79, 79, 79)))
                        .addGroup(SimulationLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(binaryRadioButton)
                            .addComponent(writeInterval, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                .addGap(64, 64, 64))
        );
        // Vertically the first row starts 47 pixels from the top, with 18-pixel gaps between rows
        // and 24 before the format row. Each row is baseline-aligned so the label text and the
        // field text share a line. The closing container gap of at least 217 pixels takes up the
        // remaining height.
        SimulationLayout.setVerticalGroup(
            SimulationLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(SimulationLayout.createSequentialGroup()
                .addGap(47, 47, 47)
                .addGroup(SimulationLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(startTimeLabel)
                    .addComponent(startTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(SimulationLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(endTimeLabel)
                    .addComponent(endTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(SimulationLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(deltaTLabel)
                    .addComponent(deltaT, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(SimulationLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(writeIntervalLabel)
                    .addComponent(writeInterval, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(24, 24, 24)
                .addGroup(SimulationLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(writeFormatLabel)
                    .addComponent(asciiRadioButton)
                    .addComponent(binaryRadioButton))
                .addContainerGap(217, Short.MAX_VALUE))
        );
        // First tab. The title is display text only; nothing in this class looks up a tab by its
        // title.
        jTabbedPane3.addTab("Simulation", Simulation);

        // Geometry tab: the geometry name and the six coordinates of the refinement box, whose
        // min/max pairs Export requires to be strictly ordered.
        geoNameLabel.setText("Geometry Name :");

        refinementBoxLabel.setText("Refinement Box :");

        rMinXLabel.setText("Min X :");

        rMinYLabel.setText("Min Y :");

        rMinZLabel.setText("Min Z :");

        rMaxXLabel.setText("Max X :");

        rMaxYLabel.setText("Max Y :");

        rMaxZLabel.setText("Max Z :");

        geoName.setPreferredSize(new java.awt.Dimension(70, 30));

        rMinX.setPreferredSize(new java.awt.Dimension(70, 30));

        rMinY.setPreferredSize(new java.awt.Dimension(70, 30));

        rMinZ.setPreferredSize(new java.awt.Dimension(70, 30));

        rMaxX.setPreferredSize(new java.awt.Dimension(70, 30));

        rMaxY.setPreferredSize(new java.awt.Dimension(70, 30));

        rMaxZ.setPreferredSize(new java.awt.Dimension(70, 30));

        GroupLayout GeometryLayout = new GroupLayout (Geometry);
        Geometry.setLayout(GeometryLayout);
        // Horizontally the name row is indented 65 pixels and the coordinate rows 150 pixels, with
        // a 128-pixel right margin. The rMinY and rMinZ fields sit in their own right-aligned
        // branch, separate from their labels, while the Max rows pair each label with its field
        // across a stretchable gap.
        GeometryLayout.setHorizontalGroup(
            GeometryLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, GeometryLayout.createSequentialGroup()
                .addGroup(GeometryLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.LEADING, GeometryLayout.createSequentialGroup()
                        .addGap(65, 65, 65)
                        .addGroup(GeometryLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel12)
                            .addComponent(refinementBoxLabel)
                            .addGroup(GeometryLayout.createSequentialGroup()
                                .addComponent(geoNameLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(geoName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                    .addGroup(GroupLayout.Alignment.LEADING, GeometryLayout.createSequentialGroup()
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(GeometryLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(rMinY, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(rMinZ, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addGroup(GroupLayout.Alignment.LEADING, GeometryLayout.createSequentialGroup()
                        .addGap(150, 150, 150)
                        .addGroup(GeometryLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GeometryLayout.createSequentialGroup()
                                .addComponent(rMaxXLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(rMaxX, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(GeometryLayout.createSequentialGroup()
                                .addComponent(rMinXLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(rMinX, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(GeometryLayout.createSequentialGroup()
                                .addComponent(rMaxYLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(rMaxY, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(GeometryLayout.createSequentialGroup()
                                .addGroup(GeometryLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(rMinZLabel)
                                    .addComponent(rMinYLabel))
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(GeometryLayout.createSequentialGroup()
                                .addComponent(rMaxZLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(rMaxZ, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))))
                .addGap(128, 128, 128))
        );
        // Vertically a 34-pixel top gap is followed by the name row and the box heading. Nested
        // parallel groups then place the Max X and Max Y rows against the stack of Min rows
        // instead of strictly below it, and Max Z follows 21 pixels after that block. Rows must be
        // reordered in this group and the horizontal group together.
        GeometryLayout.setVerticalGroup(
            GeometryLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GeometryLayout.createSequentialGroup()
                .addGap(34, 34, 34)
                .addComponent(jLabel12)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(GeometryLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(geoNameLabel)
                    .addComponent(geoName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(refinementBoxLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(GeometryLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(GeometryLayout.createSequentialGroup()
                        .addGroup(GeometryLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(GeometryLayout.createSequentialGroup()
                                .addGroup(GeometryLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(rMinXLabel)
                                    .addComponent(rMinX, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addGroup(GeometryLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(rMinY, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(rMinYLabel))
                                .addGap(18, 18, 18)
                                .addGroup(GeometryLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(rMinZ, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(rMinZLabel))
                                .addGap(48, 48, 48))
                            .addGroup(GeometryLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(rMaxX, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(rMaxXLabel)))
                        .addGap(51, 51, 51))
                    .addGroup(GeometryLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(rMaxY, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(rMaxYLabel)))
                .addGap(21, 21, 21)
                .addGroup(GeometryLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(rMaxZLabel)
                    .addComponent(rMaxZ, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Second tab.
        jTabbedPane3.addTab("Geometry", Geometry);

        // Snapping tab: five numeric fields and three true/false pairs.
        smoothPatchLabel.setText("Smooth Patch :");

        snapToleranceLabel.setText("Snap Tolerance :");

        snapSolveIterLabel.setText("Number of Solve Iterations :");

        snapRelaxIterLabel.setText("Number of Relax Iterations :");

        featureSnapIterLabel.setText("Edge Feature Snap Iterations :");

        implicitFeatureLabel.setText("Implicit Feature Detection :");

        explicitFeatureLabel.setText("Explicit Feature Detection :");

        multiRegionFeatureLabel.setText("Snapping Across Regions :");

        // Of the five Snapping fields, snapTolerance must be a decimal number and the four
        // iteration fields must be ints; Export checks their format but not their range.
        smoothPatch.setPreferredSize(new java.awt.Dimension(70, 30));

        snapTolerance.setPreferredSize(new java.awt.Dimension(70, 30));

        snapSolveIter.setPreferredSize(new java.awt.Dimension(70, 30));

        snapRelaxIter.setPreferredSize(new java.awt.Dimension(70, 30));

        featureSnapIter.setPreferredSize(new java.awt.Dimension(70, 30));

        // Each true/false pair shares a group, so selecting False clears True. The exported value
        // depends only on whether True is selected.
        implicitFeature.add(implicitFeatureTrue);

        implicitFeatureTrue.setText("True");

        implicitFeature.add(implicitFeatureFalse);

        implicitFeatureFalse.setText("False");

        explicitFeature.add(explicitFeatureTrue);

        explicitFeatureTrue.setText("True");

        explicitFeature.add(explicitFeatureFalse);

        explicitFeatureFalse.setText("False");

        snapping.add(snappingTrue);

        snappingTrue.setText("True");

        snapping.add(snappingFalse);

        snappingFalse.setText("False");

        GroupLayout SnappingLayout = new GroupLayout (Snapping);
        Snapping.setLayout(SnappingLayout);
        // Horizontally the labels form one left column after a 43-pixel margin, the True buttons
        // form a middle column, and a right column holds the text fields and the False buttons.
        // The label column is at least 74 pixels from the True column, the True column is a fixed
        // 72 pixels from the right column, and the right margin is 58 pixels.
        SnappingLayout.setHorizontalGroup(
            SnappingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(SnappingLayout.createSequentialGroup()
                .addGap(43, 43, 43)
                .addGroup(SnappingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(multiRegionFeatureLabel)
                    .addGroup(SnappingLayout.createSequentialGroup()
                        .addGap(1, 1, 1)
                        .addGroup(SnappingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(snapRelaxIterLabel)
                            .addComponent(featureSnapIterLabel)
                            .addComponent(snapSolveIterLabel)
                            .addComponent(snapToleranceLabel)
                            .addComponent(smoothPatchLabel)
                            .addComponent(implicitFeatureLabel)))
                    .addGroup(GroupLayout.Alignment.TRAILING, SnappingLayout.createSequentialGroup()
                        .addComponent(explicitFeatureLabel)
                        .addGap(20, 20, 20)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 74, Short.MAX_VALUE)
                .addGroup(SnappingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(explicitFeatureTrue, GroupLayout.Alignment.TRAILING)
                    .addComponent(snappingTrue, GroupLayout.Alignment.TRAILING)
                    .addComponent(implicitFeatureTrue, GroupLayout.Alignment.TRAILING))
                .addGap(72, 72, 72)
                .addGroup(SnappingLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(snappingFalse)
                    .addComponent(implicitFeatureFalse)
                    .addGroup(SnappingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(smoothPatch, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(snapTolerance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(snapSolveIter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(snapRelaxIter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(featureSnapIter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(explicitFeatureFalse))
                .addGap(58, 58, 58))
        );
        // Vertically the first row starts 40 pixels from the top and eight rows follow with gaps
        // between 23 and 35 pixels. The snapSolveIter row aligns its label and field by leading
        // edge; every other row aligns by baseline.
        SnappingLayout.setVerticalGroup(
            SnappingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(SnappingLayout.createSequentialGroup()
                .addGap(40, 40, 40)
                .addGroup(SnappingLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(smoothPatchLabel)
                    .addComponent(smoothPatch, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(23, 23, 23)
                .addGroup(SnappingLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(snapToleranceLabel)
                    .addComponent(snapTolerance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(26, 26, 26)
                .addGroup(SnappingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(snapSolveIterLabel)
                    .addComponent(snapSolveIter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(24, 24, 24)
                .addGroup(SnappingLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(snapRelaxIterLabel)
                    .addComponent(snapRelaxIter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(26, 26, 26)
                .addGroup(SnappingLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(featureSnapIterLabel)
                    .addComponent(featureSnapIter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(35, 35, 35)
                .addGroup(SnappingLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(implicitFeatureLabel)
                    .addComponent(implicitFeatureTrue)
                    .addComponent(implicitFeatureFalse))
                .addGap(32, 32, 32)
                .addGroup(SnappingLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(explicitFeatureLabel)
                    .addComponent(explicitFeatureTrue)
                    .addComponent(explicitFeatureFalse))
                .addGap(34, 34, 34)
                .addGroup(SnappingLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(multiRegionFeatureLabel)
                    .addComponent(snappingTrue)
                    .addComponent(snappingFalse))
                .addContainerGap(30, Short.MAX_VALUE))
        );
        // Third tab.
        jTabbedPane3.addTab("Snapping", Snapping);

        // Mesh tab: background cell counts, parallel decomposition and the refinement cell limits.
        numofCells.setText("Number Of Cells :");

        numOfCellsXLabel.setText("X :");

        numOfCellsYLabel.setText("Y :");

        numOfCellsZLabel.setText("Z :");

        numOfParallelProcessorsLabel.setText("Number of Parallel Processors :");

        minFaceWeightLabel.setText("Minimum Face Weight :");

        numOfCellsX.setToolTipText("");
        numOfCellsX.setPreferredSize(new java.awt.Dimension(70, 30));

        numOfCellsY.setPreferredSize(new java.awt.Dimension(70, 30));

        numOfParallelProcessors.setPreferredSize(new java.awt.Dimension(70, 30));

        minFaceWeight.setPreferredSize(new java.awt.Dimension(70, 30));

        numOfCellsZ.setPreferredSize(new java.awt.Dimension(70, 30));

        // Labels for the cell limits; Export checks the two maxima against each other as well as
        // each against zero.
        maxLocalCellsLabel.setText("Max Cells Per Processor :");

        maxGlobalCellsLabel.setText("Total Max Cells in Mesh :");

        minRefinementCellsLabel.setText("Min cells Before Stopping Refinement :");

        maxUnbalanceLabel.setText("Allowed Processor Imbalance :");

        cellsBetweenLevelsLabel.setText("Buffer Layers Between Refinement Levels :");

        // Default text is 1000000, half of the maxGlobalCells default, so the defaults meet the
        // rule that the per-processor limit does not exceed the total.
        maxLocalCells.setPreferredSize(new java.awt.Dimension(70, 30));
        maxLocalCells.addActionListener(new java.awt.event.ActionListener () {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                maxLocalCellsActionPerformed(evt);
            }
        });

        maxGlobalCells.setPreferredSize(new java.awt.Dimension(70, 30));

        minRefinementCells.setPreferredSize(new java.awt.Dimension(70, 30));

        maxUnbalance.setPreferredSize(new java.awt.Dimension(70, 30));

        cellsBetweenLevels.setPreferredSize(new java.awt.Dimension(70, 30));

        GroupLayout MeshLayout = new GroupLayout (Mesh);
        Mesh.setLayout(MeshLayout);
        // Horizontally the Mesh tab has a 45-pixel left margin. The X and Y cell fields share one
        // row with fixed gaps of 27, 40 and 34 pixels, and the Z field sits in the same right
        // column as the processor and face-weight fields. Each limit row pairs its label with a
        // right-aligned field, and the rows end 42 pixels from the right edge.
        MeshLayout.setHorizontalGroup(
            MeshLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(MeshLayout.createSequentialGroup()
                .addGap(45, 45, 45)
                .addGroup(MeshLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(MeshLayout.createSequentialGroup()
                        .addComponent(jLabel36)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, MeshLayout.createSequentialGroup()
                        .addGroup(MeshLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(MeshLayout.createSequentialGroup()
                                .addComponent(jLabel34)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(MeshLayout.createSequentialGroup()
                                .addComponent(cellsBetweenLevelsLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(cellsBetweenLevels, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(MeshLayout.createSequentialGroup()
                                .addComponent(maxUnbalanceLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(maxUnbalance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(MeshLayout.createSequentialGroup()
                                .addComponent(minRefinementCellsLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(minRefinementCells, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(MeshLayout.createSequentialGroup()
                                .addComponent(maxGlobalCellsLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(maxGlobalCells, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(MeshLayout.createSequentialGroup()
                                .addComponent(maxLocalCellsLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(maxLocalCells, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(MeshLayout.createSequentialGroup()
                                .addGroup(MeshLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(MeshLayout.createSequentialGroup()
                                        .addGap(24, 24, 24)
                                        .addComponent(numOfCellsXLabel)
                                        .addGap(27, 27, 27)
                                        .addComponent(numOfCellsX, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addGap(40, 40, 40)
                                        .addComponent(numOfCellsYLabel)
                                        .addGap(34, 34, 34)
                                        .addComponent(numOfCellsY, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(numOfCellsZLabel))
                                    .addGroup(MeshLayout.createSequentialGroup()
                                        .addGroup(MeshLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(numOfParallelProcessorsLabel)
                                            .addComponent(numofCells)
                                            .addComponent(minFaceWeightLabel))
                                        .addGap(0, 0, Short.MAX_VALUE)))
                                .addGap(18, 18, 18)
                                .addGroup(MeshLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(numOfCellsZ, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(numOfParallelProcessors, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(minFaceWeight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                        .addGap(42, 42, 42))))
        );
        // Vertically the heading is 29 pixels from the top and the rows follow 18 pixels apart.
        // All three cell-count labels and fields share one baseline-aligned row. The limit rows
        // from maxGlobalCells down are aligned by leading edge instead of baseline.
        MeshLayout.setVerticalGroup(
            MeshLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(MeshLayout.createSequentialGroup()
                .addGap(29, 29, 29)
                .addComponent(numofCells)
                .addGap(18, 18, 18)
                .addGroup(MeshLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(numOfCellsXLabel)
                    .addComponent(numOfCellsX, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(numOfCellsYLabel)
                    .addComponent(numOfCellsY, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(numOfCellsZLabel)
                    .addComponent(numOfCellsZ, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(MeshLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(numOfParallelProcessorsLabel)
                    .addComponent(numOfParallelProcessors, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(MeshLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(minFaceWeightLabel)
                    .addComponent(minFaceWeight, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(MeshLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(maxLocalCellsLabel)
                    .addComponent(maxLocalCells, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(MeshLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(maxGlobalCellsLabel)
                    .addComponent(maxGlobalCells, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(MeshLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(minRefinementCellsLabel)
                    .addComponent(minRefinementCells, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(MeshLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(maxUnbalanceLabel)
                    .addComponent(maxUnbalance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(MeshLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cellsBetweenLevelsLabel)
                    .addComponent(cellsBetweenLevels, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jLabel34)
                .addGap(96, 96, 96)
                .addComponent(jLabel36)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Fourth tab.
        jTabbedPane3.addTab("Mesh", Mesh);

        numOfSurfaceLayersLabel.setText("Number of Surface Layers :");

        expansionRatioLabel.setText("Expansion Ratio of Layers :");

        finalThicknessLabel.setText("Final Cell Thickness :");

        minThicknessLabel.setText("Minimum Layer Thickness :");

        nGrowLabel.setText("Number of Connected Faces to grow :");

        layerFeatureAngleLabel.setText("Max Surface Angle for Layer Extrusion :");

        slipFeatureAngleLabel.setText("Slip Feature Angle :");

        // Of these fields, numOfSurfaceLayers and nGrow must parse as ints, and the other five as
        // doubles.
        numOfSurfaceLayers.setPreferredSize(new java.awt.Dimension(70, 30));

        expansionRatio.setPreferredSize(new java.awt.Dimension(70, 30));

        finalThickness.setPreferredSize(new java.awt.Dimension(70, 30));

        minThickness.setPreferredSize(new java.awt.Dimension(70, 30));

        nGrow.setPreferredSize(new java.awt.Dimension(70, 30));

        layerFeatureAngle.setPreferredSize(new java.awt.Dimension(70, 30));

        slipFeatureAngle.setPreferredSize(new java.awt.Dimension(70, 30));

        GroupLayout LayersLayout = new GroupLayout (Layers);
        Layers.setLayout(LayersLayout);
        LayersLayout.setHorizontalGroup(
            LayersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(LayersLayout.createSequentialGroup()
                .addGap(39, 39, 39)
                .addGroup(LayersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(numOfSurfaceLayersLabel)
                    .addComponent(slipFeatureAngleLabel)
                    .addComponent(expansionRatioLabel)
                    .addComponent(finalThicknessLabel)
                    .addComponent(minThicknessLabel)
                    .addComponent(nGrowLabel)
                    .addComponent(layerFeatureAngleLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(LayersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(numOfSurfaceLayers, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(expansionRatio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(nGrow, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(layerFeatureAngle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(slipFeatureAngle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(finalThickness, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(minThickness, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(67, 67, 67))
        );
        // Vertically the first row is 19 pixels from the top and the gaps between rows range from
        // 25 to 39 pixels. The first five rows align label and field by bottom edge (TRAILING) and
        // the two angle rows align by baseline.
        LayersLayout.setVerticalGroup(
            LayersLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(LayersLayout.createSequentialGroup()
                .addGap(19, 19, 19)
                .addGroup(LayersLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(numOfSurfaceLayers, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(numOfSurfaceLayersLabel))
                .addGap(27, 27, 27)
                .addGroup(LayersLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(expansionRatio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(expansionRatioLabel))
                .addGap(25, 25, 25)
                .addGroup(LayersLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(finalThickness, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(finalThicknessLabel))
                .addGap(28, 28, 28)
                .addGroup(LayersLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(minThickness, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(minThicknessLabel))
                .addGap(32, 32, 32)
                .addGroup(LayersLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(nGrow, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(nGrowLabel))
                .addGap(39, 39, 39)
                .addGroup(LayersLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(layerFeatureAngle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(layerFeatureAngleLabel))
                .addGap(31, 31, 31)
                .addGroup(LayersLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(slipFeatureAngle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(slipFeatureAngleLabel))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Fifth tab.
        jTabbedPane3.addTab("Layers - I", Layers);

        // Layers - II tab, built on jPanel1: relaxation and smoothing iteration counts, face
        // ratio, medial-axis settings and layer iterations.
        nLayerIterLabel.setText("Max Layer Growth Iterations :");

        layerRelaxIterLabel.setText("Relaxation Iterations :");

        nSmoothSurfLabel.setText("Smooth iterations for surface normals :");

        nSmoothNormLael.setText("Smooth iterations for mesh directions :");

        nSmoothThickLabel.setText("Smooth layer thickness :");

        maxFaceRatioLabel.setText("Max Face Ratio :");

        maxThickMedialLabel.setText("Medial Axis Ratio :");

        minMedialAngleLabel.setText("Min Angle for Medial Axis :");

        nBufferLabel.setText("Buffer Cells for No Extrusion :");

        // Every count field on this tab must be an int of at least 0; maxFaceRatio, maxThickMedial
        // and minMedialAngle must be doubles, and only minMedialAngle has a range check.
        layerRelaxIter.setPreferredSize(new java.awt.Dimension(70, 30));

        nSmoothSurf.setPreferredSize(new java.awt.Dimension(70, 30));

        nSmoothNorm.setPreferredSize(new java.awt.Dimension(70, 30));

        nSmoothThick.setPreferredSize(new java.awt.Dimension(70, 30));

        maxFaceRatio.setPreferredSize(new java.awt.Dimension(70, 30));

        maxThickMedial.setPreferredSize(new java.awt.Dimension(70, 30));

        minMedialAngle.setPreferredSize(new java.awt.Dimension(70, 30));

        nBuffer.setPreferredSize(new java.awt.Dimension(70, 30));
        nBuffer.addActionListener(new java.awt.event.ActionListener () {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nBufferActionPerformed(evt);
            }
        });

        nLayerIter.setPreferredSize(new java.awt.Dimension(70, 30));
        nLayerIter.addActionListener(new java.awt.event.ActionListener () {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nLayerIterActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout (jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally the top three rows pair labels with fields across a stretchable gap and end
        // 40 pixels from the right. The thickness row uses a fixed 240-pixel gap and the five
        // lower rows a fixed 211-pixel gap, so those field columns stay in place when the dialog
        // widens.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(48, 48, 48)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(layerRelaxIterLabel)
                                    .addComponent(nSmoothSurfLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(nSmoothSurf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(layerRelaxIter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(nSmoothNormLael)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(nSmoothNorm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addGap(40, 40, 40))
                    .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                                .addComponent(nSmoothThickLabel)
                                .addGap(240, 240, 240)
                                .addComponent(nSmoothThick, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(maxThickMedialLabel)
                                    .addComponent(maxFaceRatioLabel)
                                    .addComponent(minMedialAngleLabel)
                                    .addComponent(nBufferLabel)
                                    .addComponent(nLayerIterLabel))
                                .addGap(211, 211, 211)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(maxThickMedial, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(maxFaceRatio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(minMedialAngle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(nBuffer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(nLayerIter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                        .addGap(0, 40, Short.MAX_VALUE))))
        );
        // Vertically the first row is 31 pixels from the top, with 18-pixel gaps between rows and
        // 30 before the medial-angle row. The nBuffer label and field sit in a parallel group in
        // which the label drops 32 pixels and the field follows a related gap, so their positions
        // are set separately rather than by baseline.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(31, 31, 31)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(layerRelaxIterLabel)
                    .addComponent(layerRelaxIter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nSmoothSurfLabel)
                    .addComponent(nSmoothSurf, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nSmoothNorm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(nSmoothNormLael))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nSmoothThick, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(nSmoothThickLabel))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(maxFaceRatio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(maxFaceRatioLabel))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(maxThickMedial, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(maxThickMedialLabel))
                .addGap(30, 30, 30)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(minMedialAngle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(minMedialAngleLabel))
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(32, 32, 32)
                        .addComponent(nBufferLabel)
                        .addGap(13, 13, 13))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(nBuffer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addGap(17, 17, 17)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nLayerIterLabel)
                    .addComponent(nLayerIter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(13, Short.MAX_VALUE))
        );
        // Sixth tab.
        jTabbedPane3.addTab("Layers - II", jPanel1);

        // Features tab: location point, patch group name, refinement levels and the two angle
        // thresholds.
        locationInMeshLabel.setText("Location In Mesh :");

        locXLabel.setText("X :");

        locYLabel.setText("Y :");

        locZLabel.setText("Z :");

        patchGroupLabel.setText("Group Name for Boundary Patches :");

        refinementRegionLevelLabel.setText("Refinement Region Level :");

        edgeLevelLabel.setText("Edge Refinement Level :");

        featureAngleLabel.setText("Angle Threshold for Feature Resolution :");

        includedAngleLabel.setText("Angle Threshold to detect feature Edges :");

        locX.setPreferredSize(new java.awt.Dimension(70, 30));

        locY.setPreferredSize(new java.awt.Dimension(70, 30));

        locZ.setPreferredSize(new java.awt.Dimension(70, 30));

        patchGroup.setPreferredSize(new java.awt.Dimension(70, 30));

        refinementRegionLevel.setPreferredSize(new java.awt.Dimension(70, 30));

        edgeLevel.setPreferredSize(new java.awt.Dimension(70, 30));

        featureAngle.setPreferredSize(new java.awt.Dimension(70, 30));

        includedAngle.setPreferredSize(new java.awt.Dimension(70, 30));

        GroupLayout FeaturesLayout = new GroupLayout (Features);
        Features.setLayout(FeaturesLayout);
        // Horizontally the location rows are indented 95 pixels and the remaining rows 72 pixels,
        // with a 56-pixel right margin. The patchGroup field is placed in the right column of the
        // location block, while its label sits in the 72-pixel block beside the location heading.
        FeaturesLayout.setHorizontalGroup(
            FeaturesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(FeaturesLayout.createSequentialGroup()
                .addGroup(FeaturesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(FeaturesLayout.createSequentialGroup()
                        .addGap(95, 95, 95)
                        .addGroup(FeaturesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(FeaturesLayout.createSequentialGroup()
                                .addComponent(locXLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(locX, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(GroupLayout.Alignment.TRAILING, FeaturesLayout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addComponent(patchGroup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(FeaturesLayout.createSequentialGroup()
                                .addComponent(locZLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(locZ, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(FeaturesLayout.createSequentialGroup()
                                .addComponent(locYLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(locY, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                    .addGroup(FeaturesLayout.createSequentialGroup()
                        .addGap(72, 72, 72)
                        .addGroup(FeaturesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, FeaturesLayout.createSequentialGroup()
                                .addComponent(includedAngleLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(includedAngle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(FeaturesLayout.createSequentialGroup()
                                .addGroup(FeaturesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(refinementRegionLevelLabel)
                                    .addComponent(edgeLevelLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(FeaturesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(edgeLevel, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(refinementRegionLevel, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                            .addGroup(FeaturesLayout.createSequentialGroup()
                                .addComponent(featureAngleLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(featureAngle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(FeaturesLayout.createSequentialGroup()
                                .addGroup(FeaturesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(patchGroupLabel)
                                    .addComponent(locationInMeshLabel))
                                .addGap(0, 0, Short.MAX_VALUE)))))
                .addGap(56, 56, 56))
        );
        // Vertically the heading is 31 pixels from the top and the rows follow 18 pixels apart,
        // with 22 pixels before the patch group row. An unrelated-size gap comes before the two
        // angle rows, which align label and field by bottom edge.
        FeaturesLayout.setVerticalGroup(
            FeaturesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(FeaturesLayout.createSequentialGroup()
                .addGap(31, 31, 31)
                .addComponent(locationInMeshLabel)
                .addGap(18, 18, 18)
                .addGroup(FeaturesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(locXLabel)
                    .addComponent(locX, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(FeaturesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(locYLabel)
                    .addComponent(locY, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(FeaturesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(locZLabel)
                    .addComponent(locZ, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(22, 22, 22)
                .addGroup(FeaturesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(patchGroupLabel)
                    .addComponent(patchGroup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(FeaturesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(refinementRegionLevelLabel)
                    .addComponent(refinementRegionLevel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(FeaturesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(edgeLevelLabel)
                    .addComponent(edgeLevel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(FeaturesLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(featureAngle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(featureAngleLabel))
                .addGap(18, 18, 18)
                .addGroup(FeaturesLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(includedAngle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(includedAngleLabel))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Seventh and last tab.
        jTabbedPane3.addTab("Features", Features);

        defaultButton.setText("Default");
        // Each button forwards to its handler below: Default refills the fields, Export validates
        // and publishes the values, and Cancel closes the dialog.
        defaultButton.addActionListener(new java.awt.event.ActionListener () {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                defaultButtonActionPerformed(evt);
            }
        });

        exportButton.setText("Export");
        exportButton.addActionListener(new java.awt.event.ActionListener () {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exportButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener () {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout (getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally the tabbed pane spans the dialog between standard container gaps. The
        // button row has a 59-pixel left margin and a 106-pixel gap between Default and Export,
        // then a stretchable gap before Cancel and a 53-pixel right margin, so Cancel stays at the
        // right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jTabbedPane3)
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addGap(59, 59, 59)
                .addComponent(defaultButton)
                .addGap(106, 106, 106)
                .addComponent(exportButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(cancelButton)
                .addGap(53, 53, 53))
        );
        // Vertically the tabbed pane is held at exactly 518 pixels, since its minimum and maximum
        // equal its preferred size. The buttons follow 18 pixels lower on a shared baseline, and a
        // trailing gap that prefers 15 pixels may grow.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jTabbedPane3, GroupLayout.PREFERRED_SIZE, 518, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(defaultButton)
                    .addComponent(exportButton)
                    .addComponent(cancelButton))
                .addGap(0, 15, Short.MAX_VALUE))
        );

        // Sizes the dialog to the preferred sizes of everything above. It must come after all
        // layouts are set and before any call that depends on the window size, such as centring in
        // the constructors.
        pack();
    }

    private void maxLocalCellsActionPerformed(java.awt.event.ActionEvent evt) {
       
    }

    private void nLayerIterActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void nBufferActionPerformed(java.awt.event.ActionEvent evt) {}

    /**
     * Overwrites every field and radio group with the built-in defaults. advancedValues is not
     * touched until Export succeeds.
     */
    private void defaultButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setDefaultValues();
    }

    /**
     * Closes without writing anything, so advancedValues keeps the empty state set by the
     * constructor.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Hiding ends the wait of a caller blocked in setVisible(true) on this modal dialog;
        // dispose then releases the window's resources.
        setVisible(false);
        dispose();
    }

    private void asciiRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {

    }

    /**
     * Validates every field in three stages: all numbers are parsed first, then ranges and
     * relations are checked, then the two names must be nonblank. Only when every check passes
     * does it replace the contents of advancedValues and close. Any failure throws before
     * advancedValues.clear(), so a rejected attempt changes neither the map nor any field, and the
     * dialog stays open for correction.
     */
    private void exportButtonActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // Each field is trimmed before parsing, so " 5 " is accepted, and parseDouble also
            // accepts forms such as 5e2, which gives 500.0. An empty field throws
            // NumberFormatException, which goes to the first catch block and shows the
            // numeric-input warning.
            double startTime_ = Double.parseDouble(startTime.getText ().trim());
            double endTime_ = Double.parseDouble(endTime.getText ().trim());
            double deltaT_ = Double.parseDouble(deltaT.getText ().trim());
            double writeInterval_ = Double.parseDouble(writeInterval.getText ().trim());
            
            // Box corners are kept as locals so the later check can compare each min with its max.
            double rMinX_ = Double.parseDouble(rMinX.getText ().trim());
            double rMinY_ = Double.parseDouble(rMinY.getText ().trim());
            double rMinZ_ = Double.parseDouble(rMinZ.getText ().trim());
            double rMaxX_ = Double.parseDouble(rMaxX.getText ().trim());
            double rMaxY_ = Double.parseDouble(rMaxY.getText ().trim());
            double rMaxZ_ = Double.parseDouble(rMaxZ.getText ().trim());
                      
            // Parsed only to validate the number format
            Integer.parseInt(smoothPatch.getText ().trim());
            Double.parseDouble(snapTolerance.getText ().trim());
            Integer.parseInt(snapSolveIter.getText ().trim());
            Integer.parseInt(snapRelaxIter.getText ().trim());
            Integer.parseInt(featureSnapIter.getText ().trim());
             
            // Integer.parseInt rejects decimals and values outside the int range. Entering 2.5 or
            // 3000000000 in a count field therefore shows the numeric-input warning rather than a
            // range message.
            int numOfCellsX_ = Integer.parseInt(numOfCellsX.getText ().trim());
            int numOfCellsY_ = Integer.parseInt(numOfCellsY.getText ().trim());
            int  numOfCellsZ_ = Integer.parseInt(numOfCellsZ.getText ().trim());
            int number0fParallelprocessors = Integer.parseInt(numOfParallelProcessors.getText ().trim());
            // Ratios and limits that take part in later checks are kept in locals; fields that are
            // only checked for format are parsed and their results discarded.
            double minFaceWeight_ = Double.parseDouble(minFaceWeight.getText ().trim());
            int maxLocalCells_ = Integer.parseInt(maxLocalCells.getText ().trim());
            int maxGlobalCells_ = Integer.parseInt(maxGlobalCells.getText ().trim());
            int minRefinementsCells_ = Integer.parseInt(minRefinementCells.getText ().trim());
            double maxUnbalance_ = Double.parseDouble(maxUnbalance.getText ().trim());
            int cellsBetweenLevels_ = Integer.parseInt(cellsBetweenLevels.getText ().trim());
            
            // Layer count and growth settings; the count and nGrow must be ints, and the ratio and
            // thicknesses doubles.
            int numOfSurfaceLayers_ = Integer.parseInt(numOfSurfaceLayers.getText ().trim());
            double expansionRatio_ = Double.parseDouble(expansionRatio.getText ().trim());
            double finalThickness_ = Double.parseDouble(finalThickness.getText ().trim());
            double minThickness_ = Double.parseDouble(minThickness.getText ().trim());
            int nGrow_ = Integer.parseInt(nGrow.getText ().trim());
            double layerFeatureAngle_ = Double.parseDouble(layerFeatureAngle.getText ().trim());
            double  slipFeatureAngle_ = Double.parseDouble(slipFeatureAngle.getText ().trim());
            
            // Layer iteration counts, each an int, checked together against zero further down.
            int layerRelaxIter_ = Integer.parseInt(layerRelaxIter.getText ().trim());
            int nSmoothSurf_ = Integer.parseInt(nSmoothSurf.getText ().trim());
            int nSmoothNorm_ = Integer.parseInt(nSmoothNorm.getText ().trim());
            int nSmoothThick_ = Integer.parseInt(nSmoothThick.getText ().trim());
            // The two medial and face ratios must be decimal numbers, but no range check below
            // applies to them; their defaults are 0.5 and 0.25.
            Double.parseDouble(maxFaceRatio.getText ().trim());
            Double.parseDouble(maxThickMedial.getText ().trim());
            double minMedialAngle_ = Double.parseDouble(minMedialAngle.getText ().trim());
            int nBuffer_ = Integer.parseInt(nBuffer.getText ().trim());
            int nLayerIter_ = Integer.parseInt(nLayerIter.getText ().trim());
            
            // The location coordinates and the two refinement levels are likewise checked only for
            // number format.
            Double.parseDouble(locX.getText ().trim());
            Double.parseDouble(locY.getText ().trim());
            Double.parseDouble(locZ.getText ().trim());
            Integer.parseInt(refinementRegionLevel.getText ().trim());
            Integer.parseInt(edgeLevel.getText ().trim());
            // The two angle thresholds are kept for the angle range check below.
            double featureAngle_ = Double.parseDouble(featureAngle.getText ().trim());
            double includedAngle_ = Double.parseDouble(includedAngle.getText ().trim());
            
             if (numOfCellsX_ <= 0 || numOfCellsY_ <= 0 || numOfCellsZ_ <= 0) {
            // Range checks start only after every field has parsed, so a non-numeric entry
            // anywhere is reported before any range problem. The checks run in a fixed order, and
            // only the message of the first one that fails is shown.
            throw new IllegalArgumentException("Cell counts must be > 0.");
        }
        if (number0fParallelprocessors <= 0) {
            // The processor count must be at least 1; the default is 2.
            throw new IllegalArgumentException("Number of parallel processors must be > 0.");
        }
        if (maxLocalCells_ <= 0 || maxGlobalCells_ <= 0) {
            // Both cell limits must be strictly positive before their relative order is checked
            // further down.
            throw new IllegalArgumentException("Max cell limits must be > 0.");
        }
        if (minRefinementsCells_ < 0 || cellsBetweenLevels_ < 0) {
            // Refinement counts may be zero, unlike the cell, processor and limit values above,
            // which must be strictly positive.
            throw new IllegalArgumentException("Refinement values must be \u00e2\u2030\u00a5 0.");
        }
        if (numOfSurfaceLayers_ < 0 || nGrow_ < 0) {
            // A layer count of 0 and an nGrow of 0 both pass this check.
            throw new IllegalArgumentException("Layer counts must be \u00e2\u2030\u00a5 0.");
        }
        if (layerRelaxIter_ < 0 || nSmoothSurf_ < 0 || nSmoothNorm_ < 0 || nSmoothThick_ < 0 || nBuffer_ < 0 || nLayerIter_ < 0) {
            // All six layer iteration counts accept zero. Their defaults are 15, 3, 10, 15, 0 and
            // 50, and the 0 for nBuffer is the case that depends on zero being allowed.
            throw new IllegalArgumentException("Iteration counts must be \u00e2\u2030\u00a5 0.");
        }

        // Logical relations
        if (maxLocalCells_ > maxGlobalCells_) {
            // The defaults pass, since 1000000 is not above 2000000; raising the per-processor
            // limit to 3000000 while the total stays at 2000000 fails here.
            throw new IllegalArgumentException("Max local cells cannot exceed max global cells.");
        }
        if (startTime_ < 0 || endTime_ <= startTime_ || deltaT_ <= 0 || writeInterval_ <= 0) {
            // The default times 0, 500, 1 and 100 pass. An end time equal to the start time, for
            // example both 0, fails because the end must be strictly greater, and a negative start
            // fails even if the end is larger.
            throw new IllegalArgumentException("Times must satisfy: startTime \u00e2\u2030\u00a5 0, endTime > startTime, deltaT > 0, writeInterval > 0.");
        }

        // Angle ranges
        if (featureAngle_ < 0 || featureAngle_ > 90 ||
            includedAngle_ < 0 || includedAngle_ > 180 ||
            layerFeatureAngle_ < 0 || layerFeatureAngle_ > 90 ||
            slipFeatureAngle_ < 0 || slipFeatureAngle_ > 90 ||
            minMedialAngle_ < 0 || minMedialAngle_ > 180) {
            // All bounds are inclusive: 0 and 90 pass for the feature, layer and slip angles, and
            // 0 and 180 for the included and minimum medial angles. The defaults 60, 60, 30, 120
            // and 70 are all inside their ranges, while a feature angle of 90.5 fails.
            throw new IllegalArgumentException("Angles out of range. Allowed: feature/layer/slip \u00e2\u02c6\u02c6 [0,90], included/minMedial \u00e2\u02c6\u02c6 [0,180].");
        }

        // Coordinates
        if (rMaxX_ <= rMinX_ || rMaxY_ <= rMinY_ || rMaxZ_ <= rMinZ_) {
            // Each axis needs its max strictly above its min. The default box, from -1 to 16, -2
            // to 4 and 0 to 6, passes, while equal values such as Min Z = Max Z = 0 fail.
            throw new IllegalArgumentException("Max coordinates must be greater than min coordinates.");
        }

        // Ratios
        if (minFaceWeight_ <= 0 || minFaceWeight_ > 1) {
            // The face weight excludes zero but allows 1; the default 0.02 passes and 0 fails.
            throw new IllegalArgumentException("Min Face Weight must be in (0,1].");
        }
        if (maxUnbalance_ < 0 || maxUnbalance_ > 1) {
            // Unbalance allows both ends, so 0 and 1 pass and 1.01 fails; the default is 0.10.
            throw new IllegalArgumentException("Max Unbalance must be in [0,1].");
        }

        if (expansionRatio_ <= 0) {
            // Only zero and negative ratios are rejected; the default is 1.2.
            throw new IllegalArgumentException("Expansion Ratio must be > 0.");
        }
        if (finalThickness_ <= 0 || minThickness_ <= 0) {
            // Both thicknesses must be strictly positive; the defaults are 0.12 and 0.05.
            throw new IllegalArgumentException("Layer thicknesses must be > 0.");
        }

        // Nonblank text
        if (geoName.getText ().trim().isEmpty()) {
            // Blank means empty after trimming, so a name made only of spaces is rejected, even
            // though the value stored below is the untrimmed text.
            throw new IllegalArgumentException("Geometry Name cannot be blank.");
        }
        if (patchGroup.getText ().trim().isEmpty()) {
            // Second and last text check; once it passes, every check in the method has passed.
            throw new IllegalArgumentException("Patch Group cannot be blank.");
        }

            
            // Reached only when every check has passed. Clearing first makes the map hold exactly
            // the keys written below, even if other code had added entries since the constructor
            // cleared it.
            advancedValues.clear();
            
            
             // Values are stored as the raw field text, neither parsed nor trimmed, so consumers
             // receive exactly what was typed, for example "500" rather than 500.0.
             advancedValues.put("START_TIME", startTime.getText ());
            advancedValues.put("END_TIME", endTime.getText ());
            advancedValues.put("DELTA_T", deltaT.getText ());
            advancedValues.put("WRITE_INTERVAL", writeInterval.getText ());
            // Writes ascii only when that button is selected and binary otherwise, which also
            // covers a group with no selection.
            advancedValues.put("WRITE_FORMAT", asciiRadioButton.isSelected() ? "ascii" : "binary");
            
            // Geometry and box entries; the box values were already checked to be strictly ordered
            // on each axis.
            advancedValues.put("GEOM_NAME",  geoName.getText ());
            advancedValues.put("RMINX", rMinX.getText ());
            advancedValues.put("RMINY", rMinY.getText ());
            advancedValues.put("RMINZ", rMinZ.getText ());
            advancedValues.put("RMAXX", rMaxX.getText ());
            advancedValues.put("RMAXY", rMaxY.getText ());
            advancedValues.put("RMAXZ", rMaxZ.getText ());

            // Snapping entries. The three boolean keys below are written as the lower-case strings
            // true or false, which is also what loadValues compares against.
            advancedValues.put("SMOOTH_PATCH", smoothPatch.getText ());
            advancedValues.put("SNAP_TOLERANCE", snapTolerance.getText ());
            advancedValues.put("SNAP_SOLVE_ITER", snapSolveIter.getText ());
            advancedValues.put("SNAP_RELAX_ITER", snapRelaxIter.getText ());
            advancedValues.put("FEATURE_SNAP_ITER", featureSnapIter.getText ());
            // Only the True button is consulted. A group with neither button selected, as in a
            // dialog built by the Frame constructor before Default is pressed, is exported as
            // false.
            advancedValues.put("IMPLICIT_FEATURE", implicitFeatureTrue.isSelected() ? "true" : "false");
            advancedValues.put("EXPLICIT_FEATURE", explicitFeatureTrue.isSelected() ? "true" : "false");
            advancedValues.put("MULTI_REGION_FEATURE", snappingTrue.isSelected() ? "true" : "false");
            
            // Key names differ from field names here, as with NX and NUM_SUBDOMAINS. loadValues
            // and loadDefaultsIfEmpty use the same keys, so a rename must be repeated in all three
            // places.
            advancedValues.put("NX", numOfCellsX.getText ());
            advancedValues.put("NY", numOfCellsY.getText ());
            advancedValues.put("NZ", numOfCellsZ.getText ());
            advancedValues.put("NUM_SUBDOMAINS", numOfParallelProcessors.getText ());
            advancedValues.put("MIN_FACE_WEIGHT", minFaceWeight.getText ());
            advancedValues.put("MAX_LOCAL_CELLS", maxLocalCells.getText ());
            advancedValues.put("MAX_GLOBAL_CELLS", maxGlobalCells.getText ());
            advancedValues.put("MIN_REFINEMENT_CELLS", minRefinementCells.getText ());
            advancedValues.put("MAX_UNBALANCE", maxUnbalance.getText ());
            advancedValues.put("CELLS_BETWEEN_LEVELS", cellsBetweenLevels.getText ());
            
            // Entries from both Layers tabs. Together with the rest they make up the same 54 keys
            // that loadValues reads and loadDefaultsIfEmpty fills.
            advancedValues.put("N_SURFACE_LAYERS", numOfSurfaceLayers.getText ());
            advancedValues.put("EXPANSION_RATIO", expansionRatio.getText ());
            advancedValues.put("FINAL_LAYER_THICKNESS", finalThickness.getText ());
            advancedValues.put("MIN_THICKNESS", minThickness.getText ());
            advancedValues.put("N_GROW", nGrow.getText ());
            advancedValues.put("LAYER_FEATURE_ANGLE", layerFeatureAngle.getText ());
            advancedValues.put("SLIP_FEATURE_ANGLE", slipFeatureAngle.getText ());
            advancedValues.put("LAYER_RELAX_ITER", layerRelaxIter.getText ());
            advancedValues.put("N_SMOOTH_SURF", nSmoothSurf.getText ());
            advancedValues.put("N_SMOOTH_NORM", nSmoothNorm.getText ());
            advancedValues.put("N_SMOOTH_THICK", nSmoothThick.getText ());
            advancedValues.put("MAX_FACE_RATIO", maxFaceRatio.getText ());
            advancedValues.put("MAX_THICK_MEDIAL", maxThickMedial.getText ());
            advancedValues.put("MIN_MEDIAL_ANGLE", minMedialAngle.getText ());
            advancedValues.put("N_BUFFER", nBuffer.getText ());
            advancedValues.put("N_LAYER_ITER", nLayerIter.getText ());

            // Entries from the Features tab, the last of the seven tabs.
            advancedValues.put("LX", locX.getText ());
            advancedValues.put("LY", locY.getText ());
            advancedValues.put("LZ", locZ.getText ());
            advancedValues.put("PATCH_GROUP", patchGroup.getText ());
            advancedValues.put("REFINEMENT_REGION_LEVEL", refinementRegionLevel.getText ());
            advancedValues.put("EDGE_LEVEL", edgeLevel.getText ());
            advancedValues.put("FEATURE_ANGLE", featureAngle.getText ());
            advancedValues.put("INCLUDED_ANGLE", includedAngle.getText ());
            
            // The lambda form builds the log string only when INFO is enabled for this logger.
            logger.info (() -> "Collected advanced placeholder values: " + advancedValues);
            // The dialog closes only after the map is complete, so a caller returning from a modal
            // setVisible(true) always sees the full result.
            setVisible(false);
            dispose();
        } catch (NumberFormatException ex) {
            // Handle non-numeric input
            JOptionPane.showMessageDialog(this,
                    "Please enter valid numeric values in all fields.",
                    "Invalid Input",
                    JOptionPane.WARNING_MESSAGE);
        }catch (IllegalArgumentException ex) {
        // NumberFormatException extends IllegalArgumentException, so it has to be caught first.
        // This branch therefore handles only the explicit range and blank checks and shows the
        // message each check supplied.
        JOptionPane.showMessageDialog(this,
                ex.getMessage(),
                "Invalid Range",
                JOptionPane.WARNING_MESSAGE);
    }
    }

    /**
     * Launcher for viewing the dialog on its own. It tries to switch to the Nimbus look and feel,
     * then builds and shows the dialog on the event thread with a throwaway JFrame as parent, and
     * exits the JVM when the window is closed.
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        try {
            // Switches only if a look and feel named Nimbus is installed; otherwise the loop ends
            // and the current look and feel stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ReflectiveOperationException | javax.swing.UnsupportedLookAndFeelException ex) {
            // A failed switch is logged, and the dialog still opens with the current look and
            // feel.
            logger.log (Level.SEVERE, null, ex);
        }

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Uses the Frame constructor, so the fields start empty and advancedValues is
                // cleared; pressing Default fills the fields.
                AdvancedOpenFOAMExportDialog dialog = new AdvancedOpenFOAMExportDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    // windowClosing fires for the title-bar close button but not for Export or
                    // Cancel, which call dispose directly.
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                // For a modal dialog this call does not return until the dialog is hidden, while
                // Swing keeps dispatching events in the meantime.
                dialog.setVisible(true);
            }
        });
    }

   /**
    * Writes the built-in default into every text field and selects binary and each True button.
    * These strings must match the fallbacks in loadValues and the entries in loadDefaultsIfEmpty.
    * Every one of them passes Export's checks, so pressing Default and then Export always
    * succeeds.
    */
   private void setDefaultValues() {
        startTime.setText ("0");
        endTime.setText ("500");
        deltaT.setText ("1");
        writeInterval.setText ("100");
        // Selecting binary through its group deselects ascii, so no call on ascii is needed; the
        // same holds for the three True buttons below.
        binaryRadioButton.setSelected(true);
        geoName.setText ("car");
        // The default box runs from -1 to 16 in X, -2 to 4 in Y and 0 to 6 in Z, so each max is
        // above its min as Export requires.
        rMinX.setText ("-1.0");
        rMinY.setText ("-2.0");
        rMinZ.setText ("0.0");
        rMaxX.setText ("16.0");
        rMaxY.setText ("4.0");
        rMaxZ.setText ("6.0");
        smoothPatch.setText ("5");
        snapTolerance.setText ("2.0");
        snapSolveIter.setText ("100");
        snapRelaxIter.setText ("8");
        featureSnapIter.setText ("10");
        implicitFeatureTrue.setSelected(true);
        explicitFeatureTrue.setSelected(true);
        snappingTrue.setSelected(true);
        // Default cell counts 20, 8 and 8 are all positive, and the processor count 2 passes the
        // at-least-1 rule.
        numOfCellsX.setText ("20");
        numOfCellsY.setText ("8");
        numOfCellsZ.setText ("8");
        numOfParallelProcessors.setText ("2");
        minFaceWeight.setText ("0.02");
        // 1000000 per processor against 2000000 in total keeps the local limit at or below the
        // global one.
        maxLocalCells.setText ("1000000");
        maxGlobalCells.setText ("2000000");
        minRefinementCells.setText ("10");
        maxUnbalance.setText ("0.10");
        cellsBetweenLevels.setText ("2");
        numOfSurfaceLayers.setText ("2");
        expansionRatio.setText ("1.2");
        finalThickness.setText ("0.12");
        minThickness.setText ("0.05");
        nGrow.setText ("1");
        layerFeatureAngle.setText ("60");
        slipFeatureAngle.setText ("30");
        layerRelaxIter.setText ("15");
        nSmoothSurf.setText ("3");
        nSmoothNorm.setText ("10");
        nSmoothThick.setText ("15");
        maxFaceRatio.setText ("0.5");
        maxThickMedial.setText ("0.25");
        minMedialAngle.setText ("70");
        // Zero is the one default that relies on the iteration check allowing zero.
        nBuffer.setText ("0");
        nLayerIter.setText ("50");
        // The default point (12.0001, 3.0001, 5.0005) lies inside the default box, although Export
        // does not test this.
        locX.setText ("12.0001");
        locY.setText ("3.0001");
        locZ.setText ("5.0005");
        patchGroup.setText ("carGroup");
        refinementRegionLevel.setText ("2");
        edgeLevel.setText ("2");
        featureAngle.setText ("60");
        includedAngle.setText ("120");

    }
     /**
      * Fills every field from previousAdvancedValues and falls back, key by key, to the same
      * default that setDefaultValues uses, so a partial map works. It needs a non-null
      * previousAdvancedValues, which only the JDialog constructor guarantees. Values are copied as
      * text without validation, so bad stored text shows up only when Export parses it.
      */
     private void loadValues() {
        startTime.setText (previousAdvancedValues.getOrDefault ("START_TIME", "0"));
        endTime.setText (previousAdvancedValues.getOrDefault ("END_TIME", "500"));
        deltaT.setText (previousAdvancedValues.getOrDefault ("DELTA_T", "1"));
         writeInterval.setText(previousAdvancedValues.getOrDefault("WRITE_INTERVAL", "100"));
        // Only the exact lower-case strings binary and ascii select a button.
        String writeFormat = previousAdvancedValues.getOrDefault("WRITE_FORMAT", "binary");
        // For an unrecognised value both calls pass false, which Swing ignores for a grouped
        // button that is already selected, so the binary choice made by setDefaultValues remains.
        // For ascii, this call is ignored and the next one moves the selection to ascii.
        binaryRadioButton.setSelected("binary".equals(writeFormat));
        asciiRadioButton.setSelected("ascii".equals(writeFormat));
        
        // Box values are copied as stored; an unordered pair stays in the fields until Export
        // rejects it.
        geoName.setText (previousAdvancedValues.getOrDefault ("GEOM_NAME",  "car"));
        rMinX.setText (previousAdvancedValues.getOrDefault ("RMINX", "-1.0"));
        rMinY.setText (previousAdvancedValues.getOrDefault ("RMINY",  "-2.0"));
        rMinZ.setText (previousAdvancedValues.getOrDefault ("RMINZ",  "0.0"));
         rMaxX.setText(previousAdvancedValues.getOrDefault("RMAXX", "16.0"));
        rMaxY.setText(previousAdvancedValues.getOrDefault("RMAXY", "4.0"));
        rMaxZ.setText(previousAdvancedValues.getOrDefault("RMAXZ", "6.0"));
        
       // Snapping text fields follow the same pattern of the stored value or the matching
       // setDefaultValues default.
       smoothPatch.setText(previousAdvancedValues.getOrDefault("SMOOTH_PATCH", "5"));
        snapTolerance.setText(previousAdvancedValues.getOrDefault("SNAP_TOLERANCE", "2.0"));
        snapSolveIter.setText(previousAdvancedValues.getOrDefault("SNAP_SOLVE_ITER", "100"));
        snapRelaxIter.setText(previousAdvancedValues.getOrDefault("SNAP_RELAX_ITER", "8"));
        featureSnapIter.setText(previousAdvancedValues.getOrDefault("FEATURE_SNAP_ITER", "10"));
        // Each pair reads its key twice with the same fallback. The value true selects True and
        // false selects False; any other text leaves the True default chosen by setDefaultValues.
        implicitFeatureTrue.setSelected("true".equals(previousAdvancedValues.getOrDefault("IMPLICIT_FEATURE", "true")));
        implicitFeatureFalse.setSelected("false".equals(previousAdvancedValues.getOrDefault("IMPLICIT_FEATURE", "true")));
        explicitFeatureTrue.setSelected("true".equals(previousAdvancedValues.getOrDefault("EXPLICIT_FEATURE", "true")));
        explicitFeatureFalse.setSelected("false".equals(previousAdvancedValues.getOrDefault("EXPLICIT_FEATURE", "true")));
        snappingTrue.setSelected("true".equals(previousAdvancedValues.getOrDefault("MULTI_REGION_FEATURE", "true")));
        snappingFalse.setSelected("false".equals(previousAdvancedValues.getOrDefault("MULTI_REGION_FEATURE", "true")));
        
        // Mesh settings; the keys here must match the ones Export writes, including NUM_SUBDOMAINS
        // for the processor count.
        numOfCellsX.setText(previousAdvancedValues.getOrDefault("NX", "20"));
        numOfCellsY.setText(previousAdvancedValues.getOrDefault("NY", "8"));
        numOfCellsZ.setText(previousAdvancedValues.getOrDefault("NZ", "8"));
        numOfParallelProcessors.setText(previousAdvancedValues.getOrDefault("NUM_SUBDOMAINS", "2"));
        minFaceWeight.setText(previousAdvancedValues.getOrDefault("MIN_FACE_WEIGHT", "0.02"));
        maxLocalCells.setText(previousAdvancedValues.getOrDefault("MAX_LOCAL_CELLS", "1000000"));
        maxGlobalCells.setText(previousAdvancedValues.getOrDefault("MAX_GLOBAL_CELLS", "2000000"));
        minRefinementCells.setText(previousAdvancedValues.getOrDefault("MIN_REFINEMENT_CELLS", "10"));
        maxUnbalance.setText(previousAdvancedValues.getOrDefault("MAX_UNBALANCE", "0.10"));
        cellsBetweenLevels.setText(previousAdvancedValues.getOrDefault("CELLS_BETWEEN_LEVELS", "2"));
        
        // Layer settings from both Layers tabs; the fallbacks repeat the strings in
        // setDefaultValues.
        numOfSurfaceLayers.setText(previousAdvancedValues.getOrDefault("N_SURFACE_LAYERS", "2"));
        expansionRatio.setText(previousAdvancedValues.getOrDefault("EXPANSION_RATIO", "1.2"));
        finalThickness.setText(previousAdvancedValues.getOrDefault("FINAL_LAYER_THICKNESS", "0.12"));
        minThickness.setText(previousAdvancedValues.getOrDefault("MIN_THICKNESS", "0.05"));
        nGrow.setText(previousAdvancedValues.getOrDefault("N_GROW", "1"));
        layerFeatureAngle.setText(previousAdvancedValues.getOrDefault("LAYER_FEATURE_ANGLE", "60"));
        slipFeatureAngle.setText(previousAdvancedValues.getOrDefault("SLIP_FEATURE_ANGLE", "30"));
        layerRelaxIter.setText(previousAdvancedValues.getOrDefault("LAYER_RELAX_ITER", "15"));
        nSmoothSurf.setText(previousAdvancedValues.getOrDefault("N_SMOOTH_SURF", "3"));
        nSmoothNorm.setText(previousAdvancedValues.getOrDefault("N_SMOOTH_NORM", "10"));
        nSmoothThick.setText(previousAdvancedValues.getOrDefault("N_SMOOTH_THICK", "15"));
        maxFaceRatio.setText(previousAdvancedValues.getOrDefault("MAX_FACE_RATIO", "0.5"));
        maxThickMedial.setText(previousAdvancedValues.getOrDefault("MAX_THICK_MEDIAL", "0.25"));
        minMedialAngle.setText(previousAdvancedValues.getOrDefault("MIN_MEDIAL_ANGLE", "70"));
        nBuffer.setText(previousAdvancedValues.getOrDefault("N_BUFFER", "0"));
        nLayerIter.setText(previousAdvancedValues.getOrDefault("N_LAYER_ITER", "50"));
        
                 // Features settings, loaded last; each fallback must match the entry under the
                 // same key in loadDefaultsIfEmpty.
                 locX.setText(previousAdvancedValues.getOrDefault("LX", "12.0001"));
        locY.setText(previousAdvancedValues.getOrDefault("LY", "3.0001"));
        locZ.setText(previousAdvancedValues.getOrDefault("LZ", "5.0005"));
        patchGroup.setText(previousAdvancedValues.getOrDefault("PATCH_GROUP", "carGroup"));
        refinementRegionLevel.setText(previousAdvancedValues.getOrDefault("REFINEMENT_REGION_LEVEL", "2"));
        edgeLevel.setText(previousAdvancedValues.getOrDefault("EDGE_LEVEL", "2"));
        featureAngle.setText(previousAdvancedValues.getOrDefault("FEATURE_ANGLE", "60"));
        includedAngle.setText(previousAdvancedValues.getOrDefault("INCLUDED_ANGLE", "120"));
    }
    /**
     * Gives code that never opened the dialog, or whose dialog was cancelled, a complete default
     * set. It fills advancedValues only when the map is empty and otherwise returns at once, so
     * the result of an earlier successful Export is never overwritten.
     */
    public static void loadDefaultsIfEmpty () {
        // A partly filled map is returned unchanged rather than completed, so the check is all or
        // nothing and entries are never merged.
        if (!advancedValues.isEmpty()) return;

        // The same 54 keys and default strings as setDefaultValues and the fallbacks in
        // loadValues; all of them pass Export's checks.
        advancedValues.put("START_TIME", "0");
        advancedValues.put("END_TIME", "500");
        advancedValues.put("DELTA_T", "1");
        advancedValues.put("WRITE_INTERVAL", "100");
        // binary here matches the binaryRadioButton selection made by setDefaultValues.
        advancedValues.put("WRITE_FORMAT", "binary");
        advancedValues.put("GEOM_NAME", "car");
        advancedValues.put("RMINX", "-1.0");
        advancedValues.put("RMINY", "-2.0");
        advancedValues.put("RMINZ", "0.0");
        advancedValues.put("RMAXX", "16.0");
        advancedValues.put("RMAXY", "4.0");
        advancedValues.put("RMAXZ", "6.0");
        advancedValues.put("SMOOTH_PATCH", "5");
        advancedValues.put("SNAP_TOLERANCE", "2.0");
        advancedValues.put("SNAP_SOLVE_ITER", "100");
        advancedValues.put("SNAP_RELAX_ITER", "8");
        advancedValues.put("FEATURE_SNAP_ITER", "10");
        // The three feature flags default to the string true, matching the True buttons that
        // setDefaultValues selects.
        advancedValues.put("IMPLICIT_FEATURE", "true");
        advancedValues.put("EXPLICIT_FEATURE", "true");
        advancedValues.put("MULTI_REGION_FEATURE", "true");
        advancedValues.put("NX", "20");
        advancedValues.put("NY", "8");
        advancedValues.put("NZ", "8");
        advancedValues.put("NUM_SUBDOMAINS", "2");
        advancedValues.put("MIN_FACE_WEIGHT", "0.02");
        advancedValues.put("MAX_LOCAL_CELLS", "1000000");
        advancedValues.put("MAX_GLOBAL_CELLS", "2000000");
        advancedValues.put("MIN_REFINEMENT_CELLS", "10");
        advancedValues.put("MAX_UNBALANCE", "0.10");
        advancedValues.put("CELLS_BETWEEN_LEVELS", "2");
        advancedValues.put("N_SURFACE_LAYERS", "2");
        advancedValues.put("EXPANSION_RATIO", "1.2");
        advancedValues.put("FINAL_LAYER_THICKNESS", "0.12");
        advancedValues.put("MIN_THICKNESS", "0.05");
        advancedValues.put("N_GROW", "1");
        advancedValues.put("LAYER_FEATURE_ANGLE", "60");
        advancedValues.put("SLIP_FEATURE_ANGLE", "30");
        advancedValues.put("LAYER_RELAX_ITER", "15");
        advancedValues.put("N_SMOOTH_SURF", "3");
        advancedValues.put("N_SMOOTH_NORM", "10");
        advancedValues.put("N_SMOOTH_THICK", "15");
        advancedValues.put("MAX_FACE_RATIO", "0.5");
        advancedValues.put("MAX_THICK_MEDIAL", "0.25");
        advancedValues.put("MIN_MEDIAL_ANGLE", "70");
        advancedValues.put("N_BUFFER", "0");
        advancedValues.put("N_LAYER_ITER", "50");
         advancedValues.put("LX", "12.0001");
        advancedValues.put("LY", "3.0001");
        advancedValues.put("LZ", "5.0005");
        advancedValues.put("PATCH_GROUP", "carGroup");
        advancedValues.put("REFINEMENT_REGION_LEVEL", "2");
        advancedValues.put("EDGE_LEVEL", "2");
        advancedValues.put("FEATURE_ANGLE", "60");
        advancedValues.put("INCLUDED_ANGLE", "120");
        
    }
}
