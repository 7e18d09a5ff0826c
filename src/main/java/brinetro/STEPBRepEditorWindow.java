/*
 * Edits a duplicate of a STEP boundary-representation object in a private scene, and copies the
 * duplicate back onto the source object only when OK is pressed. On construction and after every
 * edit, buildEditorPrimitives flattens the preview's shells into three lists that callers address
 * by index: merged vertices, deduplicated edges and per-face loop polylines. The select methods
 * reset all the selection fields together, then refresh the inspector panel, print diagnostics to
 * standard output and redraw. Moving a vertex rewrites matching edge endpoints and samples, then
 * rebuilds or deforms each touching face's display patch. Moving a NURBS control point rewrites
 * that patch and rebuilds its display patch. Geometry is stored in the preview's local space, and
 * localToWorld and worldToLocal convert it at the boundary with world-space callers.
 */
package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.STEPBRepObject;
import brinetro.object.STEPBRepObject.AnalyticPatch;
import brinetro.object.STEPBRepObject.BRepEdge;
import brinetro.object.STEPBRepObject.BRepFace;
import brinetro.object.STEPBRepObject.BRepLoop;
import brinetro.object.STEPBRepObject.BRepShell;
import brinetro.object.STEPBRepObject.MeshBackedPatch;
import brinetro.object.STEPBRepObject.NurbsPatch;
import brinetro.object.STEPBRepObject.SurfacePatch;
import brinetro.translators.step.importer.ManifoldSolidBRepImporter;
import brinetro.translators.step.importer.STEPImporterUtils;
import brinetro.ui.EditingTool;
import brinetro.ui.EditingWindow;
import brinetro.ui.RoundedBorder;
import brinetro.ui.ToolPalette;
import brinetro.ui.Translate;
import brinetro.ui.UIUtilities;

import buoy.event.WidgetEvent;
import buoy.widget.BCheckBoxMenuItem;
import buoy.widget.BLabel;
import buoy.widget.BMenu;
import buoy.widget.BMenuItem;
import buoy.widget.BSplitPane;
import buoy.widget.ColumnContainer;
import buoy.widget.FormContainer;
import buoy.widget.LayoutInfo;
import buoy.widget.RowContainer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JSplitPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class STEPBRepEditorWindow extends ObjectEditorWindow
{
    /**
     * Tolerance used by samePosition, which compares squared distances, so two points match when
     * they are no more than 1e-8 apart.
     */
    private static final double VERTEX_MATCH_EPSILON = 1.0e-8;

    /**
     * Null whenever the parent is not an ADSWindow; it is handed to the viewers and to the view
     * and move tools as is.
     */
    private final ADSWindow window;
    /**
     * The object being edited; only doOk writes to it, by copying the preview over it.
     */
    private final STEPBRepObject oldObject;
    /**
     * Duplicate that receives every edit, so Cancel can simply discard it.
     */
    private final STEPBRepObject previewObject;
    /**
     * The caller's ObjectInfo; doOk clears its cached meshes after the copy so the parent redraws
     * the new shape.
     */
    private final ObjectInfo sourceInfo;
    /**
     * Wraps the preview with a new coordinate system rather than the source's, and its coordinates
     * drive every local/world conversion in this class.
     */
    private final ObjectInfo previewInfo;
    private final Scene theScene;
    private final Runnable onClose;
    /**
     * Rebuilt in place by buildEditorPrimitives, so an index into any of these three lists is
     * valid only until the next rebuild.
     */
    private final ArrayList<BRepEditorEdge> editorEdges;
    private final ArrayList<BRepEditorFace> editorFaces;
    private final ArrayList<BRepEditorVertex> editorVertices;

    /**
     * Flat index of the active face, counting faces shell by shell in the same order as
     * getFaceByFlatIndex; -1 when the object has no faces. It survives vertex, edge and
     * control-point selections, and control-point work always acts on this face.
     */
    private int activeFaceIndex;
    private SelectionKind selectionKind;
    /**
     * Written only by selectFace and selectControlPoint, so it can hold an old value while another
     * kind is selected; readers check selectionKind first.
     */
    private int selectedFaceIndex;
    private int selectedVertexIndex;
    private int selectedEdgeIndex;
    /**
     * Row and column of the selected control point in the active face's NURBS grid; -1 unless
     * selectionKind is CONTROL_POINT.
     */
    private int selectedControlU;
    private int selectedControlV;
    private ColumnContainer propertiesPanel;
    private BSplitPane viewsAndPropertiesSplit;
    private BMenuItem templateItem, axesItem, splitViewItem;
    private BCheckBoxMenuItem[] displayItem;
    private ToolPalette viewTools, perspectiveTools;

    /**
     * Says which of the selection index fields currently mean something; with NONE only the active
     * face can still be set.
     */
    enum SelectionKind
    {
        NONE,
        FACE,
        VERTEX,
        EDGE,
        CONTROL_POINT
    }

    /**
     * Builds the preview before any widgets: the duplicate becomes object 0 of the private scene,
     * is selected, and is flattened into editor primitives, so the first face can be made active
     * and the inspector has data when it is first filled. The window layout, tool palettes, menus
     * and OK/Cancel buttons follow, and the frame is finally sized to the full screen.
     */
    public STEPBRepEditorWindow(EditingWindow parent, String title, ObjectInfo info, Runnable onClose)
    {
        super(parent, title, info);
        window = parent instanceof ADSWindow ? (ADSWindow) parent : null;
        sourceInfo = info;
        oldObject = (STEPBRepObject) info.getObject();
        // Working on a copy means nothing reaches the source object until doOk.
        previewObject = (STEPBRepObject) oldObject.duplicate();
        theScene = new Scene();
        this.onClose = onClose;
        editorEdges = new ArrayList<BRepEditorEdge>();
        editorFaces = new ArrayList<BRepEditorFace>();
        editorVertices = new ArrayList<BRepEditorVertex>();
        activeFaceIndex = -1;
        selectionKind = SelectionKind.NONE;
        selectedFaceIndex = -1;
        selectedVertexIndex = -1;
        selectedEdgeIndex = -1;
        selectedControlU = -1;
        selectedControlV = -1;

        // The preview is the only object in the scene, which is why every selection method resets
        // the scene selection to index 0.
        previewInfo = new ObjectInfo(previewObject, new CoordinateSystem(), info.getName());
        theScene.addObject(previewInfo, null);
        theScene.setSelection(new int[] {0});
        // Must run before the active face is chosen, since that choice depends on editorFaces
        // being filled.
        buildEditorPrimitives();
        if (!editorFaces.isEmpty())
            activeFaceIndex = 0;

        // Construct the window.

        initialize();
        // Maximum window bounds exclude things like task bars; they set both the window bounds and
        // the split divider position below.
        Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Column 0 holds the tool palettes and column 1 the views/inspector split; the help label
        // on row 1 spans both columns.
        FormContainer content = new FormContainer(new double[] {0, 1}, new double[] {1, 0, 0});
        setContent(content);
        content.setDefaultLayout(new LayoutInfo(LayoutInfo.CENTER, LayoutInfo.BOTH, null, null));
        content.add(helpText = new BLabel("Read-only BRep preview"), 0, 1, 2, 1);
        FormContainer toolsContainer = new FormContainer(new double[] {1}, new double[] {1, 0});
        toolsContainer.setDefaultLayout(new LayoutInfo(LayoutInfo.NORTH, LayoutInfo.BOTH));
        toolsContainer.setBackground(new Color(0xE9, 0xE9, 0xE9));
        FormContainer bottomViewContainer = new FormContainer(new double[] {0, 1}, new double[] {0, 1, 0, 0});
        bottomViewContainer.setDefaultLayout(new LayoutInfo(LayoutInfo.SOUTH, LayoutInfo.BOTH, null, null));
        bottomViewContainer.setBackground(new Color(0xE9, 0xE9, 0xE9));
        // One column of five slots, matching the five object and view tools added further down.
        tools = new ToolPalette(1, 5);
        tools.setBackground(new Color(0xE9, 0xE9, 0xE9));
        toolsContainer.add(tools, 0, 0);
        viewTools = new ToolPalette(1, 1);
        viewTools.setPreferredSize(new Dimension(96, 96));
        viewTools.setMaximumSize(new Dimension(96, 96));
        viewTools.setBackground(new Color(0xE9, 0xE9, 0xE9));
        viewTools.addTool(new ViewTool(this, window));
        bottomViewContainer.add(viewTools, 0, 2);
        perspectiveTools = new ToolPalette(2, 2);
        perspectiveTools.setPreferredSize(new Dimension(96, 96));
        perspectiveTools.setBackground(new Color(0xE9, 0xE9, 0xE9));
        perspectiveTools.addTool(new ParallelViewTool(this));
        perspectiveTools.addTool(new PerspectiveViewTool(this));
        perspectiveTools.addTool(new SinglePaneTool(this));
        perspectiveTools.addTool(new MultiPaneTool(this));
        bottomViewContainer.add(perspectiveTools, 0, 3);
        toolsContainer.add(bottomViewContainer, 0, 1);
        content.add(toolsContainer, 0, 0);
        // Keeps the inspector at least 220 pixels wide whatever its labels need, so the split pane
        // cannot squeeze it below that.
        propertiesPanel = new ColumnContainer()
        {
            public Dimension getMinimumSize()
            {
                Dimension size = super.getMinimumSize();
                return new Dimension(220, size.height);
            }
        };
        propertiesPanel.setBackground(new Color(0xDC, 0xDC, 0xDC));
        propertiesPanel.getComponent().setPreferredSize(new Dimension(280, 100));
        propertiesPanel.getComponent().setBorder(new CompoundBorder(
            new MatteBorder(1, 1, 0, 0, new Color(0xB2, 0xB2, 0xB2)),
            new EmptyBorder(8, 10, 8, 10)
        ));

        // The move-view and rotate-view tools double as each viewer's meta and alt tools, so the
        // camera can be moved with modifier keys while another tool is selected.
        EditingTool metaTool, altTool;
        tools.addTool(defaultTool = new MoveObjectTool(this, window, true));
        tools.addTool(new RotateObjectTool(this));
        tools.addTool(new ScaleObjectTool(this));
        tools.addTool(metaTool = new MoveViewTool(this, window));
        tools.addTool(altTool = new RotateViewTool(this, window));
        tools.setDefaultTool(defaultTool);
        tools.setToolPaletteChange(this::toolChanged);
        tools.selectTool(defaultTool);
        for (ViewerCanvas viewCanvas : theView)
        {
            viewCanvas.setMetaTool(metaTool);
            viewCanvas.setAltTool(altTool);
        }
        // The glue pushes the OK and Cancel buttons to the right-hand end of the menu bar.
        JMenuBar jBar = menubar.getComponent();
        jBar.setOpaque(true);
        jBar.setBackground(new Color(0.97f, 0.97f, 0.97f));
        jBar.add(Box.createGlue());
        AbstractAction actionOk = new AbstractAction("    OK    ")
        {
            public void actionPerformed(ActionEvent evt)
            {
                doOk();
            }
        };
        final JButton okButton = new JButton(actionOk);
        okButton.setBackground(new Color(0.97f, 0.97f, 0.97f));
        okButton.setOpaque(true);
        okButton.setContentAreaFilled(false);
        okButton.setFocusPainted(false);
        okButton.setBorder(new RoundedBorder(4, new Color(0.26f, 0.50f, 0.94f)));
        jBar.add(okButton, BorderLayout.EAST);
        AbstractAction actionCancel = new AbstractAction(" Cancel ")
        {
            public void actionPerformed(ActionEvent evt)
            {
                doCancel();
            }
        };
        final JButton cancelButton = new JButton(actionCancel);
        cancelButton.setBackground(new Color(0.97f, 0.97f, 0.97f));
        cancelButton.setOpaque(true);
        cancelButton.setContentAreaFilled(false);
        cancelButton.setFocusPainted(false);
        cancelButton.setBorder(new RoundedBorder(4, new Color(0.70f, 0.70f, 0.70f)));
        jBar.add(cancelButton, BorderLayout.EAST);
        jBar.setBorder(BorderFactory.createEmptyBorder());
        jBar.setPreferredSize(new Dimension(1000, 30));
        UIUtilities.applyDefaultFont(content);
        UIUtilities.applyDefaultBackground(content);
        // createViewMenu reads theView and currentView, so it has to come after the views exist.
        createViewMenu();
        recursivelyAddListeners(this);
        // The divider starts 320 pixels from the screen's right edge, and a resize weight of 0.86
        // gives the views 86% of any later change in width.
        viewsAndPropertiesSplit = new BSplitPane(BSplitPane.HORIZONTAL, viewsContainer, propertiesPanel);
        viewsAndPropertiesSplit.setDividerLocation(screenBounds.width - 320);
        viewsAndPropertiesSplit.setContinuousLayout(true);
        viewsAndPropertiesSplit.setOneTouchExpandable(true);
        viewsAndPropertiesSplit.setResizeWeight(0.86);
        content.add(viewsAndPropertiesSplit, 1, 0);
        viewsAndPropertiesSplit.getComponent().setBorder(BorderFactory.createEmptyBorder());
        JSplitPane jSplit = viewsAndPropertiesSplit.getComponent();
        jSplit.setBorder(null);
        jSplit.setDividerSize(10);
        // The first real fill of the inspector; earlier calls return at once because
        // propertiesPanel was still null.
        reloadInspector();
        setBounds(screenBounds);
        tools.requestFocus();
        // Needs templateItem, splitViewItem, axesItem and displayItem, all created by
        // createViewMenu above.
        updateMenus();
        setVisible(true);
        // After the window is shown, its size is raised from the maximum window bounds to the full
        // screen size.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        JFrame jf = getComponent();
        jf.setSize(screenSize);
    }

    /**
     * Every view is a STEPBRepViewer drawing this window's private scene, not the parent's scene.
     */
    @Override
    protected ViewerCanvas createViewerCanvas(int index, RowContainer controls)
    {
        return new STEPBRepViewer(index, window, theScene, controls, this);
    }

    /**
     * The five display check boxes map to render modes 0 to 4 by array index; displayModeChanged
     * and updateMenus both depend on that mapping.
     */
    protected void createViewMenu()
    {
        BMenu viewMenu = Translate.menu("view");
        BMenu displayMenu = Translate.menu("displayMode");
        menubar.add(viewMenu);
        viewMenu.add(displayMenu);
        displayItem = new BCheckBoxMenuItem[5];
        ViewerCanvas view = theView[currentView];
        displayMenu.add(displayItem[0] = Translate.checkboxMenuItem("wireframeDisplay", this, "displayModeChanged", view.getRenderMode() == 0));
        displayMenu.add(displayItem[1] = Translate.checkboxMenuItem("shadedDisplay", this, "displayModeChanged", view.getRenderMode() == 1));
        displayMenu.add(displayItem[2] = Translate.checkboxMenuItem("smoothDisplay", this, "displayModeChanged", view.getRenderMode() == 2));
        displayMenu.add(displayItem[3] = Translate.checkboxMenuItem("texturedDisplay", this, "displayModeChanged", view.getRenderMode() == 3));
        displayMenu.add(displayItem[4] = Translate.checkboxMenuItem("transparentDisplay", this, "displayModeChanged", view.getRenderMode() == 4));
        viewMenu.add(splitViewItem = Translate.menuItem(numViewsShown == 1 ? "fourViews" : "oneView", this, "toggleViewsCommand"));
        viewMenu.add(Translate.menuItem("grid", this, "setGridCommand"));
        viewMenu.add(axesItem = Translate.menuItem(view.getShowAxes() ? "hideCoordinateAxes" : "showCoordinateAxes", this, "showAxesCommand"));
        viewMenu.add(templateItem = Translate.menuItem("showTemplate", this, "showTemplateCommand"));
        viewMenu.add(Translate.menuItem("setTemplate", this, "setTemplateCommand"));
    }

    /**
     * Brings the menu labels and check states back in line with the current view; exactly one
     * display box ends up checked when the render mode is between 0 and 4.
     */
    public void updateMenus()
    {
        ViewerCanvas view = getView();
        templateItem.setEnabled(view.getTemplateImage() != null);
        templateItem.setText(view.getTemplateShown() ? Translate.text("menu.hideTemplate") : Translate.text("menu.showTemplate"));
        splitViewItem.setText(numViewsShown == 1 ? Translate.text("menu.fourViews") : Translate.text("menu.oneView"));
        axesItem.setText(Translate.text(view.getShowAxes() ? "menu.hideCoordinateAxes" : "menu.showCoordinateAxes"));
        displayItem[0].setState(view.getRenderMode() == 0);
        displayItem[1].setState(view.getRenderMode() == 1);
        displayItem[2].setState(view.getRenderMode() == 2);
        displayItem[3].setState(view.getRenderMode() == 3);
        displayItem[4].setState(view.getRenderMode() == 4);
    }

    public Scene getScene()
    {
        return theScene;
    }

    /**
     * Copies the preview into the original object, drops the source's cached meshes, closes the
     * window, runs the caller's callback, and only then asks the parent window to redraw and
     * refresh its menus.
     */
    protected void doOk()
    {
        oldObject.copyObject(previewObject);
        if (sourceInfo != null)
            sourceInfo.clearCachedMeshes();
        dispose();
        if (onClose != null)
            onClose.run();
        if (parentWindow != null)
        {
            parentWindow.updateImage();
            parentWindow.updateMenus();
        }
    }

    /**
     * Discards the preview; the original object was never touched, so there is nothing to undo.
     */
    protected void doCancel()
    {
        dispose();
    }

    /**
     * Makes the five check boxes act like radio buttons: only the clicked item stays checked, and
     * its index becomes the current view's render mode, which is then saved with the preferences.
     */
    private void displayModeChanged(WidgetEvent ev)
    {
        Object source = ev.getWidget();
        for (int i = 0; i < displayItem.length; i++)
            displayItem[i].setState(source == displayItem[i]);
        if (source == displayItem[0])
            theView[currentView].setRenderMode(0);
        else if (source == displayItem[1])
            theView[currentView].setRenderMode(1);
        else if (source == displayItem[2])
            theView[currentView].setRenderMode(2);
        else if (source == displayItem[3])
            theView[currentView].setRenderMode(3);
        else if (source == displayItem[4])
            theView[currentView].setRenderMode(4);
        updateMenus();
        savePreferences();
    }

    /**
     * In the four-view layout the camera goes to the fourth view instead of the current one, and
     * that view is set to orientation 6; the scale is then applied to every view, including the
     * one that was just set.
     */
    public void setCamera(CoordinateSystem cs, double scale, boolean perspective)
    {
        ViewerCanvas viewerCanvas = getView(); // Controls which view to set
        ViewerCanvas[] views = getAllViews();
        if (numViewsShown == 4)
            viewerCanvas = views[3]; // in 4-up view, set the fourth view's camera
        if (viewerCanvas != null && cs != null)
        {
            Camera camera = viewerCanvas.getCamera();
            camera.setCameraCoordinates(cs);
            viewerCanvas.setScale(scale);
            viewerCanvas.setPerspective(perspective);
            viewerCanvas.setOrientation(6);
        }
        for (ViewerCanvas view : views)
            view.setScale(scale);
    }

    /**
     * With one view shown, only the current view is framed; otherwise every view is framed on the
     * same bounding box.
     */
    public void frameWithCameraCommand()
    {
        BoundingBox bounds = new BoundingBox(objInfo.getBounds());
        if (numViewsShown == 1)
            theView[currentView].frameBox(bounds);
        else
        {
            for (ViewerCanvas view : theView)
                view.frameBox(bounds);
        }
        updateImage();
    }

    /**
     * Perspective views adjust their camera instead of framing the box, which is only used for
     * parallel views.
     */
    public void frameCurrentViewWithCamera()
    {
        BoundingBox bounds = new BoundingBox(objInfo.getBounds());
        if (theView[currentView].isPerspective())
            theView[currentView].adjustCamera(true);
        else
            theView[currentView].frameBox(bounds);
        updateImage();
    }

    /**
     * Returns the live list, not a copy; its contents change whenever the primitives are rebuilt.
     */
    List<BRepEditorEdge> getEditorEdges()
    {
        return editorEdges;
    }

    List<BRepEditorFace> getEditorFaces()
    {
        return editorFaces;
    }

    /**
     * Null when no face is active or the index is out of range after a rebuild.
     */
    BRepEditorFace getActiveEditorFace()
    {
        if (activeFaceIndex >= 0 && activeFaceIndex < editorFaces.size())
            return editorFaces.get(activeFaceIndex);
        return null;
    }

    List<BRepEditorVertex> getEditorVertices()
    {
        return editorVertices;
    }

    SelectionKind getSelectionKind()
    {
        return selectionKind;
    }

    int getSelectedVertexIndex()
    {
        return selectedVertexIndex;
    }

    int getSelectedFaceIndex()
    {
        return selectedFaceIndex;
    }

    int getActiveFaceIndex()
    {
        return activeFaceIndex;
    }

    int getSelectedEdgeIndex()
    {
        return selectedEdgeIndex;
    }

    int getSelectedControlU()
    {
        return selectedControlU;
    }

    int getSelectedControlV()
    {
        return selectedControlV;
    }

    /**
     * Returns a copy in local coordinates, so callers cannot move the stored vertex by editing the
     * result.
     */
    Vec3 getSelectedVertexPosition()
    {
        if (selectionKind != SelectionKind.VERTEX || selectedVertexIndex < 0 || selectedVertexIndex >= editorVertices.size())
            return null;
        return new Vec3(editorVertices.get(selectedVertexIndex).position);
    }

    Vec3 getSelectedVertexWorldPosition()
    {
        if (selectionKind != SelectionKind.VERTEX || selectedVertexIndex < 0 || selectedVertexIndex >= editorVertices.size())
            return null;
        return localToWorld(editorVertices.get(selectedVertexIndex).position);
    }

    /**
     * The active face's bounding-box centre takes priority: whenever a face is active and found,
     * vertex, edge and control-point selections are ignored here. Only without an active face does
     * the centre come from the selected vertex, control point or edge. For an edge from (0,0,0) to
     * (2,4,0) the result is the midpoint (1,2,0), mapped to world space.
     */
    Vec3 getPrimitiveSelectionCenterWorld()
    {
        if (activeFaceIndex >= 0)
        {
            BRepFace face = getFaceByFlatIndex(activeFaceIndex);
            if (face != null)
            {
                BoundingBox bounds = face.getBounds();
                if (bounds != null)
                    return localToWorld(bounds.getCenter());
            }
        }
        if (selectionKind == SelectionKind.VERTEX)
            return getSelectedVertexWorldPosition();
        if (selectionKind == SelectionKind.CONTROL_POINT)
            return getSelectedControlPointWorldPosition();
        if (selectionKind == SelectionKind.EDGE && selectedEdgeIndex >= 0 && selectedEdgeIndex < editorEdges.size())
        {
            Vec3 start = getEdgeWorldStart(selectedEdgeIndex);
            Vec3 end = getEdgeWorldEnd(selectedEdgeIndex);
            if (start != null && end != null)
                return new Vec3((start.x + end.x) * 0.5, (start.y + end.y) * 0.5, (start.z + end.z) * 0.5);
        }
        return null;
    }

    /**
     * Makes the face both active and selected and clears every other primitive index, so the
     * inspector and viewers show face data only.
     */
    void selectFace(int index)
    {
        theScene.setSelection(new int[] {0});
        activeFaceIndex = index;
        selectionKind = SelectionKind.FACE;
        selectedFaceIndex = index;
        selectedVertexIndex = -1;
        selectedEdgeIndex = -1;
        selectedControlU = -1;
        selectedControlV = -1;
        reloadInspector();
        logCurrentSelectionDiagnostics();
        updateImage();
    }

    /**
     * The u and v values are stored without a range check; every reader checks them against the
     * active face's grid. The control point always belongs to the active face, which is copied
     * into selectedFaceIndex.
     */
    void selectControlPoint(int u, int v)
    {
        theScene.setSelection(new int[] {0});
        selectionKind = SelectionKind.CONTROL_POINT;
        selectedFaceIndex = activeFaceIndex;
        selectedVertexIndex = -1;
        selectedEdgeIndex = -1;
        selectedControlU = u;
        selectedControlV = v;
        reloadInspector();
        logCurrentSelectionDiagnostics();
        updateImage();
    }

    /**
     * Leaves the active face as it is, so isFaceHighlighted and getPrimitiveSelectionCenterWorld
     * still see that face.
     */
    void selectVertex(int index)
    {
        theScene.setSelection(new int[] {0});
        selectionKind = SelectionKind.VERTEX;
        selectedVertexIndex = index;
        selectedEdgeIndex = -1;
        selectedControlU = -1;
        selectedControlV = -1;
        reloadInspector();
        logCurrentSelectionDiagnostics();
        updateImage();
    }

    void selectEdge(int index)
    {
        theScene.setSelection(new int[] {0});
        selectionKind = SelectionKind.EDGE;
        selectedEdgeIndex = index;
        selectedVertexIndex = -1;
        selectedControlU = -1;
        selectedControlV = -1;
        reloadInspector();
        logCurrentSelectionDiagnostics();
        updateImage();
    }

    /**
     * Keeps the active face but drops the primitive selection; unlike the select methods it prints
     * no diagnostics.
     */
    void clearPrimitiveSelection()
    {
        theScene.setSelection(new int[] {0});
        selectionKind = SelectionKind.NONE;
        selectedVertexIndex = -1;
        selectedEdgeIndex = -1;
        selectedControlU = -1;
        selectedControlV = -1;
        reloadInspector();
        updateImage();
    }

    /**
     * Works on a copy of the control grid and writes it back while keeping the weights. Moves
     * shorter than 1e-9 (squared 1e-18) are ignored, which avoids a full rebuild for a drag that
     * has not really moved. The display patch is regenerated from the edited NURBS and the face's
     * trim loops; caches are then cleared and the primitives rebuilt before the inspector and
     * views read them.
     */
    void moveSelectedControlPointTo(Vec3 newPosition)
    {
        if (selectionKind != SelectionKind.CONTROL_POINT || newPosition == null)
            return;
        BRepFace face = getActiveFace();
        if (face == null || !(face.getPatch() instanceof NurbsPatch))
            return;

        NurbsPatch nurbsPatch = (NurbsPatch) face.getPatch();
        Vec3[][] controlPoints = nurbsPatch.getControlPointsCopy();
        if (selectedControlU < 0 || selectedControlU >= controlPoints.length
            || selectedControlV < 0 || selectedControlV >= controlPoints[selectedControlU].length)
            return;

        Vec3 localPosition = worldToLocal(newPosition);
        if (distanceSquared(controlPoints[selectedControlU][selectedControlV], localPosition) <= 1.0e-18)
            return;

        controlPoints[selectedControlU][selectedControlV] = new Vec3(localPosition);
        nurbsPatch.setControlPointsPreserveWeights(controlPoints);
        face.setDisplayPatch(ManifoldSolidBRepImporter.rebuildEditedNurbsFaceDisplayPatch(nurbsPatch, face.getLoops()));
        previewObject.invalidateCaches();
        previewInfo.clearCachedMeshes();
        buildEditorPrimitives();
        reloadInspector();
        updateImage();
    }

    /**
     * The edge references must be rewritten before the display meshes are updated, because
     * updateAffectedFaceDisplayMeshes finds the affected faces by the new position. After the
     * rebuild, vertex indices can shift or merge, so the selection is moved to whichever rebuilt
     * vertex lies nearest the target.
     */
    void moveSelectedVertexTo(Vec3 newPosition)
    {
        if (selectionKind != SelectionKind.VERTEX || selectedVertexIndex < 0 || selectedVertexIndex >= editorVertices.size() || newPosition == null)
            return;

        Vec3 newLocalPosition = worldToLocal(newPosition);
        Vec3 oldPosition = new Vec3(editorVertices.get(selectedVertexIndex).position);
        if (distanceSquared(oldPosition, newLocalPosition) <= 1.0e-18)
            return;

        updatePreviewVertexReferences(oldPosition, newLocalPosition);
        updateAffectedFaceDisplayMeshes(oldPosition, newLocalPosition);

        previewObject.invalidateCaches();
        previewInfo.clearCachedMeshes();
        buildEditorPrimitives();
        // Becomes -1 if the rebuild left no vertices.
        selectedVertexIndex = findNearestVertexIndex(newLocalPosition);
        selectedEdgeIndex = -1;
        reloadInspector();
        updateImage();
    }

    Vec3 getVertexWorldPosition(int index)
    {
        if (index < 0 || index >= editorVertices.size())
            return null;
        return localToWorld(editorVertices.get(index).position);
    }

    Vec3 getEdgeWorldStart(int index)
    {
        if (index < 0 || index >= editorEdges.size())
            return null;
        return localToWorld(editorEdges.get(index).start);
    }

    Vec3 getEdgeWorldEnd(int index)
    {
        if (index < 0 || index >= editorEdges.size())
            return null;
        return localToWorld(editorEdges.get(index).end);
    }

    /**
     * Returns an empty list for a null face or an out-of-range loop index, so callers can iterate
     * without checks.
     */
    List<Vec3> getFaceLoopWorldVertices(BRepEditorFace face, int loopIndex)
    {
        ArrayList<Vec3> vertices = new ArrayList<Vec3>();
        if (face == null || loopIndex < 0 || loopIndex >= face.loops.size())
            return vertices;
        for (Vec3 point : face.loops.get(loopIndex))
            vertices.add(localToWorld(point));
        return vertices;
    }

    /**
     * Reads the active face's BRep edges directly, not the editor polylines. Each loop is built
     * from edge samples, or from start and end points when an edge has none. A point is dropped
     * when it lies within 1e-8 (squared 1e-16) of the previous point, which is mapped back to
     * local space for the comparison, and a closing point equal to the first one is removed. Loops
     * that end up empty are left out.
     */
    List<List<Vec3>> getActiveTrimLoopsWorld()
    {
        ArrayList<List<Vec3>> loops = new ArrayList<List<Vec3>>();
        BRepFace face = getActiveFace();
        if (face == null)
            return loops;
        for (BRepLoop loop : face.getLoops())
        {
            ArrayList<Vec3> points = new ArrayList<Vec3>();
            for (BRepEdge edge : loop.getEdges())
            {
                List<Vec3> sampledPoints = edge.getSampledPoints();
                if (sampledPoints == null || sampledPoints.isEmpty())
                {
                    Vec3 start = edge.getStart();
                    Vec3 end = edge.getEnd();
                    if (points.isEmpty() || distanceSquared(worldToLocal(points.get(points.size() - 1)), start) > 1.0e-16)
                        points.add(localToWorld(start));
                    points.add(localToWorld(end));
                    continue;
                }
                for (Vec3 sampledPoint : sampledPoints)
                {
                    if (points.isEmpty() || distanceSquared(worldToLocal(points.get(points.size() - 1)), sampledPoint) > 1.0e-16)
                        points.add(localToWorld(sampledPoint));
                }
            }
            if (points.size() > 1)
            {
                Vec3 first = worldToLocal(points.get(0));
                Vec3 last = worldToLocal(points.get(points.size() - 1));
                if (distanceSquared(first, last) <= 1.0e-16)
                    points.remove(points.size() - 1);
            }
            if (!points.isEmpty())
                loops.add(points);
        }
        return loops;
    }

    /**
     * The active face is always highlighted; a selected vertex or edge also highlights every face
     * that uses it.
     */
    boolean isFaceHighlighted(int faceIndex)
    {
        if (faceIndex == activeFaceIndex)
            return true;
        if (selectionKind == SelectionKind.VERTEX && selectedVertexIndex >= 0 && selectedVertexIndex < editorVertices.size())
            return editorVertices.get(selectedVertexIndex).faceIndices.contains(faceIndex);
        if (selectionKind == SelectionKind.EDGE && selectedEdgeIndex >= 0 && selectedEdgeIndex < editorEdges.size())
            return editorEdges.get(selectedEdgeIndex).faceIndices.contains(faceIndex);
        return false;
    }

    /**
     * Face numbering follows the same shell-then-face walk as getFaceByFlatIndex, so face indices
     * match between the two. Vertices are merged by distance, and edges are keyed by their merged
     * endpoints, so an edge shared by two faces gives one entry that collects both face indices.
     * Because a vertex gets a face index for each edge touching it, faceIndices holds repeats; the
     * formatting helpers remove them. LinkedHashMap keeps first-seen order, so indices stay stable
     * while the topology is unchanged.
     */
    private void buildEditorPrimitives()
    {
        editorEdges.clear();
        editorFaces.clear();
        editorVertices.clear();
        Map<String, BRepEditorVertex> uniqueVertices = new LinkedHashMap<String, BRepEditorVertex>();
        Map<String, BRepEditorEdge> uniqueEdges = new LinkedHashMap<String, BRepEditorEdge>();
        int faceIndex = 0;
        for (BRepShell shell : previewObject.getShells())
        {
            for (BRepFace face : shell.getFaces())
            {
                BRepEditorFace editorFace = new BRepEditorFace(faceIndex);
                for (BRepLoop loop : face.getLoops())
                {
                    ArrayList<Vec3> loopVertices = new ArrayList<Vec3>();
                    for (BRepEdge edge : loop.getEdges())
                    {
                        BRepEditorVertex start = getOrCreateVertex(edge.getStart(), uniqueVertices);
                        BRepEditorVertex end = getOrCreateVertex(edge.getEnd(), uniqueVertices);
                        start.faceIndices.add(faceIndex);
                        end.faceIndices.add(faceIndex);
                        List<Vec3> sampledPoints = edge.getSampledPoints();
                        // With samples, every sample goes into the polyline except one closer than
                        // 1e-8 to the previous point; without samples only the start is added,
                        // because the next edge in the loop supplies this edge's end.
                        if (sampledPoints != null && !sampledPoints.isEmpty())
                        {
                            for (Vec3 sampledPoint : sampledPoints)
                            {
                                if (loopVertices.isEmpty()
                                    || distanceSquared(loopVertices.get(loopVertices.size() - 1), sampledPoint) > 1.0e-16)
                                    loopVertices.add(new Vec3(sampledPoint));
                            }
                        }
                        else if (loopVertices.isEmpty()
                            || distanceSquared(loopVertices.get(loopVertices.size() - 1), start.position) > 1.0e-16)
                            loopVertices.add(new Vec3(start.position));
                        // Two different edges joining the same pair of merged vertices get the
                        // same key, and the entry keeps the geometry type and samples of whichever
                        // edge came first.
                        String edgeKey = canonicalEdgeKey(start.position, end.position);
                        BRepEditorEdge editorEdge = uniqueEdges.get(edgeKey);
                        if (editorEdge == null)
                        {
                            editorEdge = new BRepEditorEdge(start.position, end.position, edge.getGeometryType(), edge.getSampledPoints());
                            uniqueEdges.put(edgeKey, editorEdge);
                        }
                        editorEdge.faceIndices.add(faceIndex);
                    }
                    // Empty loops add nothing to either list, so loops and outerFlags stay
                    // parallel.
                    if (!loopVertices.isEmpty())
                    {
                        // Drops a closing point that repeats the first one, leaving each loop
                        // polyline implicitly closed.
                        if (distanceSquared(loopVertices.get(0), loopVertices.get(loopVertices.size() - 1)) <= 1.0e-16)
                            loopVertices.remove(loopVertices.size() - 1);
                        editorFace.loops.add(loopVertices);
                        editorFace.outerFlags.add(Boolean.valueOf(loop.isOuter()));
                    }
                }
                editorFaces.add(editorFace);
                faceIndex++;
            }
        }
        editorVertices.addAll(uniqueVertices.values());
        editorEdges.addAll(uniqueEdges.values());
    }

    /**
     * The first existing vertex within the merge epsilon wins, so the result depends on insertion
     * order. Each call scans every vertex and recomputes the epsilon from the preview bounds,
     * making the whole build quadratic in the number of vertices. A new vertex stores a copy of
     * the position under its formatted key.
     */
    private BRepEditorVertex getOrCreateVertex(Vec3 position, Map<String, BRepEditorVertex> vertices)
    {
        double mergeEpsilon = getEditorVertexMergeEpsilon();
        for (BRepEditorVertex existing : vertices.values())
        {
            if (distanceSquared(existing.position, position) <= mergeEpsilon * mergeEpsilon)
                return existing;
        }
        String key = vertexKey(position);
        BRepEditorVertex vertex = vertices.get(key);
        if (vertex == null)
        {
            vertex = new BRepEditorVertex(position);
            vertices.put(key, vertex);
        }
        return vertex;
    }

    /**
     * The two vertex keys are ordered, so (a,b) and (b,a) give the same string; for example keys
     * "0..." and "1..." always produce "0...|1...".
     */
    private static String canonicalEdgeKey(Vec3 a, Vec3 b)
    {
        String ka = vertexKey(a);
        String kb = vertexKey(b);
        return ka.compareTo(kb) <= 0 ? ka + "|" + kb : kb + "|" + ka;
    }

    private static String vertexKey(Vec3 v)
    {
        return formatKey(v.x) + "," + formatKey(v.y) + "," + formatKey(v.z);
    }

    /**
     * Nine decimals with Locale.US, so the decimal separator is always a dot; 1.5 becomes
     * "1.500000000", and values that differ only below 1e-9 share a key.
     */
    private static String formatKey(double value)
    {
        return String.format(Locale.US, "%.9f", Double.valueOf(value));
    }

    /**
     * Rebuilds the panel from scratch on every call: a header, an active-face section, then a
     * section for the selected primitive. With no primitive selected it lays out and returns
     * early.
     */
    private void reloadInspector()
    {
        if (propertiesPanel == null)
            return;

        propertiesPanel.removeAll();
        propertiesPanel.add(new BLabel("BRep Selection"));
        propertiesPanel.add(new BLabel(""));

        if (activeFaceIndex >= 0)
        {
            BRepFace activeFace = getFaceByFlatIndex(activeFaceIndex);
            propertiesPanel.add(new BLabel("Active Face: " + activeFaceIndex));
            if (activeFace != null)
            {
                propertiesPanel.add(new BLabel("Patch: " + describePatch(activeFace.getPatch())));
                propertiesPanel.add(new BLabel("Display: " + describePatch(activeFace.getDisplayPatch())));
                addFaceGeometryDiagnostics(activeFace);
            }
            propertiesPanel.add(new BLabel(""));
        }

        if (selectionKind == SelectionKind.NONE)
        {
            propertiesPanel.add(new BLabel("Primitive: none"));
            propertiesPanel.add(new BLabel("Active face geometry is shown by default."));
            propertiesPanel.layoutChildren();
            propertiesPanel.repaint();
            return;
        }

        if (selectionKind == SelectionKind.FACE && selectedFaceIndex >= 0)
        {
            BRepFace face = getFaceByFlatIndex(selectedFaceIndex);
            propertiesPanel.add(new BLabel("Primitive: Face"));
            propertiesPanel.add(new BLabel("Index: " + selectedFaceIndex));
            if (face != null)
            {
                propertiesPanel.add(new BLabel("Patch: " + describePatch(face.getPatch())));
                propertiesPanel.add(new BLabel("Display: " + describePatch(face.getDisplayPatch())));
                addFaceGeometryDiagnostics(face);
            }
        }
        else if (selectionKind == SelectionKind.VERTEX && selectedVertexIndex >= 0 && selectedVertexIndex < editorVertices.size())
        {
            BRepEditorVertex vertex = editorVertices.get(selectedVertexIndex);
            propertiesPanel.add(new BLabel("Primitive: Vertex"));
            propertiesPanel.add(new BLabel("Index: " + selectedVertexIndex));
            propertiesPanel.add(new BLabel("Position: " + formatVec(vertex.position)));
            propertiesPanel.add(new BLabel("Nearby handles: " + countNearbyVertices(vertex.position)));
            propertiesPanel.add(new BLabel("Faces: " + formatFaceIndices(vertex.faceIndices)));
            addFacePatchDiagnostics(vertex.faceIndices);
        }
        else if (selectionKind == SelectionKind.EDGE && selectedEdgeIndex >= 0 && selectedEdgeIndex < editorEdges.size())
        {
            BRepEditorEdge edge = editorEdges.get(selectedEdgeIndex);
            propertiesPanel.add(new BLabel("Primitive: Edge"));
            propertiesPanel.add(new BLabel("Index: " + selectedEdgeIndex));
            propertiesPanel.add(new BLabel("Geometry: " + edge.geometryType));
            propertiesPanel.add(new BLabel("Start: " + formatVec(edge.start)));
            propertiesPanel.add(new BLabel("End: " + formatVec(edge.end)));
            // Never null, because the BRepEditorEdge constructor always creates the list.
            propertiesPanel.add(new BLabel("Samples: " + edge.sampledPoints.size()));
            propertiesPanel.add(new BLabel("Faces: " + formatFaceIndices(edge.faceIndices)));
            addFacePatchDiagnostics(edge.faceIndices);
        }
        else if (selectionKind == SelectionKind.CONTROL_POINT && selectedControlU >= 0 && selectedControlV >= 0)
        {
            propertiesPanel.add(new BLabel("Primitive: Control Point"));
            propertiesPanel.add(new BLabel("Face: " + activeFaceIndex));
            propertiesPanel.add(new BLabel("Index: (" + selectedControlU + ", " + selectedControlV + ")"));
            Vec3 world = getSelectedControlPointWorldPosition();
            if (world != null)
                propertiesPanel.add(new BLabel("Position: " + formatVec(world)));
        }

        propertiesPanel.layoutChildren();
        propertiesPanel.repaint();
    }

    /**
     * Prints the same facts the inspector shows, tagged "[BREP-EDITOR]", for face, vertex, edge
     * and control-point selections; it prints nothing for NONE.
     */
    private void logCurrentSelectionDiagnostics()
    {
        if (selectionKind == SelectionKind.FACE && selectedFaceIndex >= 0)
        {
            BRepFace face = getFaceByFlatIndex(selectedFaceIndex);
            if (face != null)
            {
                System.out.println("[BREP-EDITOR] Face " + selectedFaceIndex
                    + " patch=" + describePatch(face.getPatch())
                    + " display=" + describePatch(face.getDisplayPatch()));
                logFaceGeometryDiagnostics(face);
            }
            return;
        }
        if (selectionKind == SelectionKind.VERTEX && selectedVertexIndex >= 0 && selectedVertexIndex < editorVertices.size())
        {
            BRepEditorVertex vertex = editorVertices.get(selectedVertexIndex);
            System.out.println("[BREP-EDITOR] Vertex " + selectedVertexIndex
                + " position=" + formatVec(vertex.position)
                + " nearbyHandles=" + countNearbyVertices(vertex.position)
                + " faces=" + formatFaceIndices(vertex.faceIndices));
            logFacePatchDiagnostics(vertex.faceIndices);
            return;
        }
        if (selectionKind == SelectionKind.EDGE && selectedEdgeIndex >= 0 && selectedEdgeIndex < editorEdges.size())
        {
            BRepEditorEdge edge = editorEdges.get(selectedEdgeIndex);
            System.out.println("[BREP-EDITOR] Edge " + selectedEdgeIndex
                + " geometry=" + edge.geometryType
                + " start=" + formatVec(edge.start)
                + " end=" + formatVec(edge.end)
                + " faces=" + formatFaceIndices(edge.faceIndices));
            logFacePatchDiagnostics(edge.faceIndices);
            return;
        }
        if (selectionKind == SelectionKind.CONTROL_POINT && selectedControlU >= 0 && selectedControlV >= 0)
        {
            Vec3 world = getSelectedControlPointWorldPosition();
            System.out.println("[BREP-EDITOR] Control point face=" + activeFaceIndex
                + " uv=(" + selectedControlU + "," + selectedControlV + ")"
                + " position=" + (world == null ? "<null>" : formatVec(world)));
            logFaceGeometryDiagnostics(getActiveFace());
        }
    }

    /**
     * Prints each distinct face once, in ascending order, skipping indices that no longer resolve
     * to a face.
     */
    private void logFacePatchDiagnostics(List<Integer> faceIndices)
    {
        if (faceIndices == null || faceIndices.isEmpty())
            return;
        HashSet<Integer> unique = new HashSet<Integer>(faceIndices);
        ArrayList<Integer> sorted = new ArrayList<Integer>(unique);
        Collections.sort(sorted);
        for (Integer faceIndex : sorted)
        {
            BRepFace face = getFaceByFlatIndex(faceIndex.intValue());
            if (face == null)
                continue;
            System.out.println("[BREP-EDITOR] Face " + faceIndex.intValue()
                + " patch=" + describePatch(face.getPatch())
                + " display=" + describePatch(face.getDisplayPatch()));
        }
    }

    /**
     * Three decimals with Locale.US, so the separator is always a dot; (1,2.5,0) prints as
     * "(1.000, 2.500, 0.000)".
     */
    private String formatVec(Vec3 vec)
    {
        return String.format(Locale.US, "(%.3f, %.3f, %.3f)", Double.valueOf(vec.x), Double.valueOf(vec.y), Double.valueOf(vec.z));
    }

    /**
     * Removes repeats and sorts; for example [2, 0, 2] becomes "[0, 2]".
     */
    private String formatFaceIndices(List<Integer> faceIndices)
    {
        HashSet<Integer> unique = new HashSet<Integer>(faceIndices);
        ArrayList<Integer> sorted = new ArrayList<Integer>(unique);
        Collections.sort(sorted);
        return sorted.toString();
    }

    /**
     * Adds one inspector line per distinct face, in ascending order, skipping indices that no
     * longer resolve to a face.
     */
    private void addFacePatchDiagnostics(List<Integer> faceIndices)
    {
        if (faceIndices == null || faceIndices.isEmpty())
            return;
        HashSet<Integer> unique = new HashSet<Integer>(faceIndices);
        ArrayList<Integer> sorted = new ArrayList<Integer>(unique);
        Collections.sort(sorted);
        for (Integer faceIndex : sorted)
        {
            BRepFace face = getFaceByFlatIndex(faceIndex.intValue());
            if (face == null)
                continue;
            propertiesPanel.add(new BLabel("Face " + faceIndex + ": patch=" + describePatch(face.getPatch())
                + " display=" + describePatch(face.getDisplayPatch())));
        }
    }

    /**
     * Only NURBS patches add extra lines: the control grid size and the degrees in u and v.
     */
    private void addFaceGeometryDiagnostics(BRepFace face)
    {
        if (face == null)
            return;
        if (face.getPatch() instanceof NurbsPatch)
        {
            NurbsPatch patch = (NurbsPatch) face.getPatch();
            propertiesPanel.add(new BLabel("Controls: " + patch.getUControlCount() + " x " + patch.getVControlCount()));
            propertiesPanel.add(new BLabel("Degree: " + patch.getUDegree() + ", " + patch.getVDegree()));
        }
    }

    /**
     * Reports each loop's outer flag, edge count and total sample count, followed by the grid size
     * and degrees when the face's patch is NURBS.
     */
    private void logFaceGeometryDiagnostics(BRepFace face)
    {
        if (face == null)
            return;
        int loopCount = face.getLoops().size();
        System.out.println("[BREP-EDITOR] Face " + activeFaceIndex + " loops=" + loopCount);
        for (int i = 0; i < loopCount; i++)
        {
            BRepLoop loop = face.getLoops().get(i);
            int edgeCount = loop.getEdges().size();
            int sampleCount = 0;
            for (BRepEdge edge : loop.getEdges())
                sampleCount += edge.getSampledPoints().size();
            System.out.println("[BREP-EDITOR] Face " + activeFaceIndex + " loop " + i
                + " outer=" + loop.isOuter()
                + " edges=" + edgeCount
                + " sampledPoints=" + sampleCount);
        }
        if (face.getPatch() instanceof NurbsPatch)
        {
            NurbsPatch patch = (NurbsPatch) face.getPatch();
            System.out.println("[BREP-EDITOR] Face " + selectedFaceIndex
                + " nurbs controls=" + patch.getUControlCount() + "x" + patch.getVControlCount()
                + " degree=" + patch.getUDegree() + "," + patch.getVDegree());
        }
    }

    /**
     * Walks the shells in the same order as buildEditorPrimitives, so flat indices agree between
     * the two. For shells with 3 and 2 faces, index 4 is the second face of the second shell.
     * Indices past the end return null. The walk is linear in the number of faces.
     */
    private BRepFace getFaceByFlatIndex(int targetIndex)
    {
        if (targetIndex < 0)
            return null;
        int faceIndex = 0;
        for (BRepShell shell : previewObject.getShells())
        {
            for (BRepFace face : shell.getFaces())
            {
                if (faceIndex == targetIndex)
                    return face;
                faceIndex++;
            }
        }
        return null;
    }

    /**
     * MeshBackedPatch is tested first, so the mesh label wins over any other type a patch might
     * also have; an unrecognised patch shows its simple class name.
     */
    private String describePatch(SurfacePatch patch)
    {
        if (patch == null)
            return "none";
        if (patch instanceof MeshBackedPatch)
            return "mesh";
        if (patch instanceof NurbsPatch)
            return "nurbs";
        if (patch instanceof AnalyticPatch)
            return "analytic";
        return patch.getClass().getSimpleName();
    }

    /**
     * Uses twice the merge radius and counts the vertex itself, so the result is at least 1 when
     * the position is a stored vertex's position.
     */
    private int countNearbyVertices(Vec3 position)
    {
        double epsilon = getEditorVertexMergeEpsilon() * 2.0;
        double epsilon2 = epsilon * epsilon;
        int count = 0;
        for (BRepEditorVertex vertex : editorVertices)
        {
            if (distanceSquared(vertex.position, position) <= epsilon2)
                count++;
        }
        return count;
    }

    /**
     * Anything within the merge radius of the old position snaps exactly onto the new one,
     * including interior samples of curved edges. With a radius of 0.5, a sample 0.3 away from the
     * dragged vertex collapses onto it. The sample list is written back through setSampledPoints
     * only when something changed.
     */
    private void updatePreviewVertexReferences(Vec3 oldPosition, Vec3 newPosition)
    {
        double clusterRadius2 = getEditorVertexMergeEpsilon() * getEditorVertexMergeEpsilon();
        for (BRepShell shell : previewObject.getShells())
        {
            for (BRepFace face : shell.getFaces())
            {
                for (BRepLoop loop : face.getLoops())
                {
                    for (BRepEdge edge : loop.getEdges())
                    {
                        if (distanceSquared(edge.getStart(), oldPosition) <= clusterRadius2)
                            edge.setStart(newPosition);
                        if (distanceSquared(edge.getEnd(), oldPosition) <= clusterRadius2)
                            edge.setEnd(newPosition);
                        List<Vec3> sampledPoints = edge.getSampledPoints();
                        boolean sampledChanged = false;
                        for (int i = 0; i < sampledPoints.size(); i++)
                        {
                            if (distanceSquared(sampledPoints.get(i), oldPosition) <= clusterRadius2)
                            {
                                sampledPoints.set(i, new Vec3(newPosition));
                                sampledChanged = true;
                            }
                        }
                        if (sampledChanged)
                            edge.setSampledPoints(sampledPoints);
                    }
                }
            }
        }
    }

    /**
     * Faces are found by the new position, so this must run after updatePreviewVertexReferences. A
     * mesh display patch is retriangulated from the loops; if that fails, or the display patch is
     * another type, it is deformed instead. The underlying patch is deformed only when the face
     * has no display patch at all.
     */
    private void updateAffectedFaceDisplayMeshes(Vec3 oldPosition, Vec3 newPosition)
    {
        for (BRepShell shell : previewObject.getShells())
        {
            for (BRepFace face : shell.getFaces())
            {
                if (!faceUsesVertex(face, newPosition))
                    continue;
                boolean rebuiltDisplay = rebuildMeshDisplayPatchFromLoops(face);
                boolean updated = rebuiltDisplay
                    || updateSurfacePatchFromMovedVertex(face.getDisplayPatch(), face.getBounds(), oldPosition, newPosition);
                if (!updated && face.getDisplayPatch() == null)
                {
                    updateSurfacePatchFromMovedVertex(face.getPatch(), face.getBounds(), oldPosition, newPosition);
                }
            }
        }
    }

    /**
     * Only edge endpoints are tested, not samples, and only within the current merge radius.
     */
    private boolean faceUsesVertex(BRepFace face, Vec3 position)
    {
        if (face == null || position == null)
            return false;
        double clusterRadius2 = getEditorVertexMergeEpsilon() * getEditorVertexMergeEpsilon();
        for (BRepLoop loop : face.getLoops())
        {
            for (BRepEdge edge : loop.getEdges())
            {
                if (distanceSquared(edge.getStart(), position) <= clusterRadius2
                    || distanceSquared(edge.getEnd(), position) <= clusterRadius2)
                    return true;
            }
        }
        return false;
    }

    /**
     * Analytic and other patch types are left unchanged and report false.
     */
    private boolean updateSurfacePatchFromMovedVertex(SurfacePatch surfacePatch, BoundingBox faceBounds, Vec3 oldPosition, Vec3 newPosition)
    {
        if (surfacePatch instanceof MeshBackedPatch)
            return updateMeshPatchBoundaryVertex((MeshBackedPatch) surfacePatch, faceBounds, oldPosition, newPosition);
        if (surfacePatch instanceof NurbsPatch)
            return updateNurbsPatchBoundaryControlPoints((NurbsPatch) surfacePatch, faceBounds, oldPosition, newPosition);
        return false;
    }

    /**
     * First, every tessellation vertex within 1e-8 of the old position jumps straight to the new
     * one. If none matched, nearby vertices move by delta times a linear falloff weight. Example
     * with diagonal 10, nearest 0.5 and merge epsilon 0.5: radius is max(1.2, 0.875+0.5) = 1.375.
     * A vertex 0.5 away gets weight 0.636, raised to 0.9 because it lies within 1.0. A vertex 1.2
     * away keeps 0.127.
     */
    private boolean updateMeshPatchBoundaryVertex(MeshBackedPatch meshPatch, BoundingBox faceBounds, Vec3 oldPosition, Vec3 newPosition)
    {
        if (meshPatch == null || oldPosition == null || newPosition == null)
            return false;
        ArrayList<Vec3> vertices = new ArrayList<Vec3>(meshPatch.getTessellatedVertices());
        if (vertices.isEmpty())
            return false;
        final double EXACT_EPSILON2 = 1.0e-16;
        double diagonal = faceBounds == null ? 0.0 : faceBounds.getSize().length();
        Vec3 delta = newPosition.minus(oldPosition);
        boolean changed = false;
        boolean hadExactMatch = false;
        double nearestDistance2 = Double.MAX_VALUE;
        for (int i = 0; i < vertices.size(); i++)
        {
            Vec3 vertex = vertices.get(i);
            double distance2 = distanceSquared(vertex, oldPosition);
            if (distance2 < nearestDistance2)
                nearestDistance2 = distance2;
            if (distance2 <= EXACT_EPSILON2)
            {
                vertices.set(i, new Vec3(newPosition));
                changed = true;
                hadExactMatch = true;
            }
        }
        if (!hadExactMatch)
        {
            double nearestDistance = Math.sqrt(nearestDistance2);
            double influenceRadius = Math.max(
                Math.max(8.0e-8, diagonal * 0.12),
                nearestDistance * 1.75 + Math.max(getEditorVertexMergeEpsilon(), diagonal * 0.02));
            double influenceRadius2 = influenceRadius * influenceRadius;
            for (int i = 0; i < vertices.size(); i++)
            {
                Vec3 vertex = vertices.get(i);
                double distance2 = distanceSquared(vertex, oldPosition);
                if (distance2 > influenceRadius2)
                    continue;
                double distance = Math.sqrt(distance2);
                double weight = 1.0 - (distance / influenceRadius);
                if (weight <= 0.0)
                    continue;
                if (distance <= nearestDistance + Math.max(getEditorVertexMergeEpsilon(), diagonal * 0.01))
                    weight = Math.max(weight, 0.9);
                Vec3 updated = vertex.plus(delta.times(weight));
                vertices.set(i, updated);
                changed = true;
            }
        }
        // The triangle list is reused unchanged; only vertex positions move, so the mesh topology
        // is kept.
        if (changed)
            meshPatch.setTessellation(vertices, meshPatch.getTessellatedFaces());
        return changed;
    }

    /**
     * Applies only to mesh display patches, and returns false when triangulation fails so the
     * caller can fall back to deforming the existing mesh.
     */
    private boolean rebuildMeshDisplayPatchFromLoops(BRepFace face)
    {
        if (face == null || !(face.getDisplayPatch() instanceof MeshBackedPatch))
            return false;
        MeshBackedPatch rebuilt = createLoopTriangulatedPatch(face.getLoops());
        if (rebuilt == null)
            return false;
        face.setDisplayPatch(rebuilt);
        return true;
    }

    /**
     * Loops with fewer than three points are skipped. The first outer loop becomes the boundary,
     * and any other loop, including a second outer one, is treated as a hole. All loops share one
     * vertex list, each taking a contiguous index range. The normal comes from the boundary
     * polygon. Null means there was no usable boundary or no triangles were produced.
     */
    private MeshBackedPatch createLoopTriangulatedPatch(List<BRepLoop> loops)
    {
        if (loops == null || loops.isEmpty())
            return null;
        ArrayList<Vec3> vertices = new ArrayList<Vec3>();
        ArrayList<Integer> outerLoop = null;
        ArrayList<List<Integer>> holeLoops = new ArrayList<List<Integer>>();
        for (BRepLoop loop : loops)
        {
            ArrayList<Vec3> loopPoints = extractLoopPoints(loop);
            if (loopPoints.size() < 3)
                continue;
            ArrayList<Integer> loopIndices = new ArrayList<Integer>(loopPoints.size());
            for (Vec3 point : loopPoints)
            {
                loopIndices.add(Integer.valueOf(vertices.size()));
                vertices.add(new Vec3(point));
            }
            if (loop.isOuter() && outerLoop == null)
                outerLoop = loopIndices;
            else
                holeLoops.add(loopIndices);
        }
        if (outerLoop == null || outerLoop.size() < 3)
            return null;
        Vec3 normal = STEPImporterUtils.calculatePolygonNormal(indicesToPoints(outerLoop, vertices));
        ArrayList<int[]> faces = new ArrayList<int[]>();
        STEPImporterUtils.triangulatePolygonWithHoles(outerLoop, holeLoops, vertices, faces, normal);
        if (faces.isEmpty())
            return null;
        MeshBackedPatch patch = new MeshBackedPatch();
        patch.setTessellation(vertices, faces);
        return patch;
    }

    /**
     * Unlike buildEditorPrimitives, an edge without samples adds both its start and its end here,
     * so a loop of two unsampled edges still yields its points. Consecutive points closer than
     * 1e-8 are merged, and a repeated closing point is dropped.
     */
    private ArrayList<Vec3> extractLoopPoints(BRepLoop loop)
    {
        ArrayList<Vec3> points = new ArrayList<Vec3>();
        if (loop == null)
            return points;
        for (BRepEdge edge : loop.getEdges())
        {
            List<Vec3> sampledPoints = edge.getSampledPoints();
            if (sampledPoints != null && !sampledPoints.isEmpty())
            {
                for (Vec3 sampledPoint : sampledPoints)
                {
                    if (points.isEmpty() || distanceSquared(points.get(points.size() - 1), sampledPoint) > 1.0e-16)
                        points.add(new Vec3(sampledPoint));
                }
                continue;
            }
            if (points.isEmpty() || distanceSquared(points.get(points.size() - 1), edge.getStart()) > 1.0e-16)
                points.add(new Vec3(edge.getStart()));
            // The list cannot be empty here: either the start was just added or the last point
            // already equals it.
            if (distanceSquared(points.get(points.size() - 1), edge.getEnd()) > 1.0e-16)
                points.add(new Vec3(edge.getEnd()));
        }
        if (points.size() > 1 && distanceSquared(points.get(0), points.get(points.size() - 1)) <= 1.0e-16)
            points.remove(points.size() - 1);
        return points;
    }

    /**
     * Returns the stored Vec3 instances themselves, not copies.
     */
    private ArrayList<Vec3> indicesToPoints(List<Integer> indices, List<Vec3> vertices)
    {
        ArrayList<Vec3> points = new ArrayList<Vec3>(indices.size());
        for (Integer index : indices)
            points.add(vertices.get(index.intValue()));
        return points;
    }

    /**
     * Uses the same scheme as the mesh case, with wider radii and a 0.95 floor. Example with
     * diagonal 10, nearest control point 1 and merge epsilon 0.5: radius is max(1.5, 2+0.5) = 2.5.
     * A point 1 away gets weight 0.6, raised to 0.95 because it lies within 1.5. Weights are kept
     * when the grid is written back.
     */
    private boolean updateNurbsPatchBoundaryControlPoints(NurbsPatch nurbsPatch, BoundingBox faceBounds, Vec3 oldPosition, Vec3 newPosition)
    {
        if (nurbsPatch == null || oldPosition == null || newPosition == null)
            return false;
        Vec3[][] controlPoints = nurbsPatch.getControlPointsCopy();
        if (controlPoints.length == 0 || controlPoints[0].length == 0)
            return false;
        double diagonal = faceBounds == null ? 0.0 : faceBounds.getSize().length();
        final double EXACT_EPSILON2 = 1.0e-16;
        double nearestDistance2 = Double.MAX_VALUE;
        boolean hadExactMatch = false;
        boolean changed = false;
        Vec3 delta = newPosition.minus(oldPosition);
        for (int u = 0; u < controlPoints.length; u++)
        {
            for (int v = 0; v < controlPoints[u].length; v++)
            {
                Vec3 point = controlPoints[u][v];
                double distance2 = distanceSquared(point, oldPosition);
                if (distance2 < nearestDistance2)
                    nearestDistance2 = distance2;
                if (distance2 <= EXACT_EPSILON2)
                {
                    controlPoints[u][v] = new Vec3(newPosition);
                    hadExactMatch = true;
                    changed = true;
                }
            }
        }
        if (!hadExactMatch)
        {
            double nearestDistance = Math.sqrt(nearestDistance2);
            double influenceRadius = Math.max(
                Math.max(getEditorVertexMergeEpsilon(), diagonal * 0.15),
                nearestDistance * 2.0 + Math.max(getEditorVertexMergeEpsilon(), diagonal * 0.03));
            double influenceRadius2 = influenceRadius * influenceRadius;
            for (int u = 0; u < controlPoints.length; u++)
            {
                for (int v = 0; v < controlPoints[u].length; v++)
                {
                    Vec3 point = controlPoints[u][v];
                    double distance2 = distanceSquared(point, oldPosition);
                    if (distance2 > influenceRadius2)
                        continue;
                    double distance = Math.sqrt(distance2);
                    double weight = 1.0 - (distance / influenceRadius);
                    if (weight <= 0.0)
                        continue;
                    if (distance <= nearestDistance + Math.max(getEditorVertexMergeEpsilon(), diagonal * 0.01))
                        weight = Math.max(weight, 0.95);
                    controlPoints[u][v] = point.plus(delta.times(weight));
                    changed = true;
                }
            }
        }
        if (changed)
            nurbsPatch.setControlPointsPreserveWeights(controlPoints);
        return changed;
    }

    /**
     * Returns the first vertex at the minimum distance, or -1 when there are no vertices.
     */
    private int findNearestVertexIndex(Vec3 position)
    {
        int bestIndex = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < editorVertices.size(); i++)
        {
            double distance = distanceSquared(editorVertices.get(i).position, position);
            if (distance < bestDistance)
            {
                bestDistance = distance;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    private boolean samePosition(Vec3 a, Vec3 b)
    {
        return distanceSquared(a, b) <= VERTEX_MATCH_EPSILON * VERTEX_MATCH_EPSILON;
    }

    /**
     * No square root is taken; callers compare against squared tolerances, so 1e-16 means a
     * distance of 1e-8.
     */
    private double distanceSquared(Vec3 a, Vec3 b)
    {
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        double dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Never below 0.5 units; otherwise 0.05% of the preview's bounding-box diagonal, so a diagonal
     * of 2000 gives 1.0 and a diagonal of 100 gives 0.5. It is recomputed on every call, so it
     * follows changes to the bounds as edits are made.
     */
    private double getEditorVertexMergeEpsilon()
    {
        BoundingBox bounds = previewObject.getBounds();
        double diagonal = bounds == null ? 0.0 : bounds.getSize().length();
        return Math.max(0.5, diagonal * 0.0005);
    }

    /**
     * Maps preview-local points into world space using the preview ObjectInfo's coordinate system.
     */
    Vec3 localToWorld(Vec3 point)
    {
        Mat4 fromLocal = previewInfo.getCoords().fromLocal();
        return fromLocal.times(point);
    }

    Vec3 worldToLocal(Vec3 point)
    {
        Mat4 toLocal = previewInfo.getCoords().toLocal();
        return toLocal.times(point);
    }

    /**
     * Rebuilds the primitives, clamps the active face to the last face (or -1 when there are
     * none), and clears any selection whose index no longer resolves; clearPrimitiveSelection
     * already reloads the inspector, so the reload happens only in the else branch.
     */
    public void setModified()
    {
        previewObject.invalidateCaches();
        previewInfo.clearCachedMeshes();
        buildEditorPrimitives();
        if (activeFaceIndex >= editorFaces.size())
            activeFaceIndex = editorFaces.isEmpty() ? -1 : editorFaces.size() - 1;
        if (selectionKind == SelectionKind.FACE && (selectedFaceIndex < 0 || selectedFaceIndex >= editorFaces.size()))
            clearPrimitiveSelection();
        else if (selectionKind == SelectionKind.VERTEX && (selectedVertexIndex < 0 || selectedVertexIndex >= editorVertices.size()))
            clearPrimitiveSelection();
        else if (selectionKind == SelectionKind.EDGE && (selectedEdgeIndex < 0 || selectedEdgeIndex >= editorEdges.size()))
            clearPrimitiveSelection();
        else if (selectionKind == SelectionKind.CONTROL_POINT
                && !isSelectedControlPointValid())
            clearPrimitiveSelection();
        else
            reloadInspector();
        super.setModified();
    }

    /**
     * Tests the active face, not selectedFaceIndex, because that is the face whose control points
     * can be edited.
     */
    boolean selectedFaceHasNurbsPatch()
    {
        BRepFace face = getActiveFace();
        return face != null && face.getPatch() instanceof NurbsPatch;
    }

    /**
     * Null unless the selection kind is FACE.
     */
    BRepFace getSelectedFace()
    {
        return selectionKind == SelectionKind.FACE ? getFaceByFlatIndex(selectedFaceIndex) : null;
    }

    BRepFace getActiveFace()
    {
        return activeFaceIndex >= 0 ? getFaceByFlatIndex(activeFaceIndex) : null;
    }

    /**
     * Returns an empty 0×0 grid when the active face has no NURBS patch; otherwise a new jagged
     * array of world-space points, so callers cannot change the patch through it.
     */
    Vec3[][] getSelectedFaceControlPointsWorld()
    {
        BRepFace face = getActiveFace();
        if (face == null || !(face.getPatch() instanceof NurbsPatch))
            return new Vec3[0][0];
        Vec3[][] local = ((NurbsPatch) face.getPatch()).getControlPointsCopy();
        Vec3[][] world = new Vec3[local.length][];
        for (int u = 0; u < local.length; u++)
        {
            world[u] = new Vec3[local[u].length];
            for (int v = 0; v < local[u].length; v++)
                world[u][v] = localToWorld(local[u][v]);
        }
        return world;
    }

    Vec3 getSelectedControlPointWorldPosition()
    {
        BRepFace face = getActiveFace();
        if (face == null || !(face.getPatch() instanceof NurbsPatch))
            return null;
        Vec3[][] controlPoints = ((NurbsPatch) face.getPatch()).getControlPointsCopy();
        if (selectedControlU < 0 || selectedControlU >= controlPoints.length
            || selectedControlV < 0 || selectedControlV >= controlPoints[selectedControlU].length)
            return null;
        return localToWorld(controlPoints[selectedControlU][selectedControlV]);
    }

    /**
     * True only when the active face is NURBS and both stored indices fall inside its current
     * grid.
     */
    private boolean isSelectedControlPointValid()
    {
        BRepFace face = getActiveFace();
        if (face == null || !(face.getPatch() instanceof NurbsPatch))
            return false;
        Vec3[][] controlPoints = ((NurbsPatch) face.getPatch()).getControlPointsCopy();
        return selectedControlU >= 0 && selectedControlU < controlPoints.length
            && selectedControlV >= 0 && selectedControlV < controlPoints[selectedControlU].length;
    }

    /**
     * A merged BRep vertex: the position is copied on creation, and faceIndices may list the same
     * face several times.
     */
    static final class BRepEditorVertex
    {
        final Vec3 position;
        final ArrayList<Integer> faceIndices;

        BRepEditorVertex(Vec3 position)
        {
            this.position = new Vec3(position);
            this.faceIndices = new ArrayList<Integer>();
        }
    }

    /**
     * Samples are copied point by point, so later edits to the BRep edge do not change this entry
     * until the next rebuild; a missing geometry type is shown as "LINE".
     */
    static final class BRepEditorEdge
    {
        final Vec3 start;
        final Vec3 end;
        final String geometryType;
        final ArrayList<Vec3> sampledPoints;
        final ArrayList<Integer> faceIndices;

        BRepEditorEdge(Vec3 start, Vec3 end, String geometryType, List<Vec3> sampledPoints)
        {
            this.start = new Vec3(start);
            this.end = new Vec3(end);
            this.geometryType = geometryType == null ? "LINE" : geometryType;
            this.sampledPoints = new ArrayList<Vec3>();
            if (sampledPoints != null)
            {
                for (Vec3 point : sampledPoints)
                    this.sampledPoints.add(new Vec3(point));
            }
            this.faceIndices = new ArrayList<Integer>();
        }
    }

    /**
     * loops and outerFlags are parallel lists, and index is the face's flat index as used by
     * getFaceByFlatIndex.
     */
    static final class BRepEditorFace
    {
        final int index;
        final ArrayList<ArrayList<Vec3>> loops;
        final ArrayList<Boolean> outerFlags;

        BRepEditorFace(int index)
        {
            this.index = index;
            this.loops = new ArrayList<ArrayList<Vec3>>();
            this.outerFlags = new ArrayList<Boolean>();
        }
    }
}
