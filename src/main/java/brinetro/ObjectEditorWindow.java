package brinetro;

import brinetro.math.BoundingBox;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.ui.ComponentsDialog;
import brinetro.ui.EditingTool;
import brinetro.ui.EditingWindow;
import brinetro.ui.RoundedBorder;
import brinetro.ui.ToolPalette;
import brinetro.ui.ValueField;

import buoy.event.KeyPressedEvent;
import buoy.event.WindowClosingEvent;
import buoy.widget.BCheckBox;
import buoy.widget.BFrame;
import buoy.widget.BLabel;
import buoy.widget.BMenu;
import buoy.widget.BMenuBar;
import buoy.widget.BMenuItem;
import buoy.widget.BorderContainer;
import buoy.widget.ColumnContainer;
import buoy.widget.FormContainer;
import buoy.widget.LayoutInfo;
import buoy.widget.RowContainer;
import buoy.widget.Widget;
import buoy.widget.WidgetContainer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.LinkedList;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;

/**
 * Base of the windows that edit one object. The window works on a copy of the object (objInfo): OK
 * copies the copy back into the scene object, recording the old state in the parent window's undo,
 * and Cancel drops it. initialize() builds the menu bar and the four views (from createViewerCanvas);
 * the subclass then lays them out with its tools and footer. Edits inside the window have their own
 * undo stack.
 */
public class ObjectEditorWindow extends BFrame implements EditingWindow {
	protected EditingWindow parentWindow;
	/** The object as it is in the scene; only OK changes it. */
	protected ObjectInfo oldInfo;
	/** The edited copy (same id and placement as the scene object). */
	protected ObjectInfo objInfo;
	protected ToolPalette tools;
	protected ViewerCanvas theView[];
	protected int currentView, numViewsShown = 1;
	protected EditingTool defaultTool;
	protected BLabel helpText;
	protected BMenuBar menubar;
	protected FormContainer viewsContainer;
	/** Run after OK. */
	protected Runnable onClose;
	private BorderContainer viewPanels[];
	private final LinkedList<UndoRecord> undoStack = new LinkedList<>(), redoStack = new LinkedList<>();
	private boolean modified;

	public ObjectEditorWindow(EditingWindow parent, String title, ObjectInfo info) {
		super(title);
		parentWindow = parent;
		oldInfo = info;
		objInfo = info.duplicate();
		addEventLink(WindowClosingEvent.class, this, "closeWindow");
	}

	/** Builds the menu bar (Edit, View, OK and Cancel) and the views; call once from the subclass constructor. */
	protected void initialize() {
		menubar = new BMenuBar();
		setMenuBar(menubar);
		BMenu edit = new BMenu("Edit");
		edit.add(menuItem("Undo", "undoCommand", KeyEvent.VK_Z));
		edit.add(menuItem("Redo", "redoCommand", KeyEvent.VK_Y));
		menubar.add(edit);
		Preferences prefs = Preferences.userNodeForPackage(ObjectEditorWindow.class);
		theView = new ViewerCanvas[4];
		viewPanels = new BorderContainer[4];
		for (int i = 0; i < 4; i++) {
			RowContainer controls = new RowContainer();
			theView[i] = createViewerCanvas(i, controls);
			theView[i].useRenderer(BrineTro.getRendererChoice());
			theView[i].setRenderMode(prefs.getInt("editorRenderMode", ViewerCanvas.RENDER_FLAT));
			final int index = i;
			theView[i].getComponent().addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					currentView = index;
				}
			});
			viewPanels[i] = new BorderContainer();
			viewPanels[i].add(controls, BorderContainer.NORTH);
			viewPanels[i].add(theView[i], BorderContainer.CENTER);
		}
		theView[0].setOrientation(0);
		theView[1].setOrientation(2);
		theView[2].setOrientation(4);
		theView[3].setOrientation(6);
		theView[3].setPerspective(true);
		currentView = 3;
		numViewsShown = prefs.getInt("editorViews", 1);
		viewsContainer = new FormContainer(new double[] {1, 1}, new double[] {1, 1});
		viewsContainer.setDefaultLayout(new LayoutInfo(LayoutInfo.CENTER, LayoutInfo.BOTH, null, null));
		layoutViews();
	}

	private BMenuItem menuItem(String label, String method, int key) {
		BMenuItem item = new BMenuItem(label);
		item.addEventLink(buoy.event.CommandEvent.class, this, method);
		if (key != 0)
			item.getComponent().setAccelerator(KeyStroke.getKeyStroke(key, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		return item;
	}

	/** The view shown at index; by default a view of the scene the object belongs to. */
	protected ViewerCanvas createViewerCanvas(int index, RowContainer controls) {
		return new SceneViewer(index, getADSWindow(), getScene(), controls, this);
	}

	private void layoutViews() {
		viewsContainer.removeAll();
		if (numViewsShown == 1)
			viewsContainer.add(viewPanels[currentView], 0, 0, 2, 2);
		else
			for (int i = 0; i < 4; i++)
				viewsContainer.add(viewPanels[i], i % 2, i / 2);
		viewsContainer.getComponent().revalidate();
		viewsContainer.getComponent().repaint();
	}

	/**
	 * Lays out the window as the mesh and curve editors use it: the tool palette (if any) at the left,
	 * the views, and below them the footer bar and the help line; the View menu and OK / Cancel in the
	 * menu bar.
	 */
	protected void layoutWindow(Widget footer) {
		BorderContainer content = new BorderContainer();
		if (tools != null)
			content.add(tools, BorderContainer.WEST);
		content.add(viewsContainer, BorderContainer.CENTER);
		ColumnContainer south = new ColumnContainer();
		south.setDefaultLayout(new LayoutInfo(LayoutInfo.CENTER, LayoutInfo.HORIZONTAL, null, null));
		if (footer != null)
			south.add(footer);
		south.add(helpText = new BLabel(" "));
		content.add(south, BorderContainer.SOUTH);
		setContent(content);
		BMenu view = new BMenu("View");
		view.add(menuItem("One View / Four Views", "toggleViewsCommand", 0));
		view.add(menuItem("Grid...", "setGridCommand", 0));
		view.add(menuItem("Show / Hide Coordinate Axes", "showAxesCommand", 0));
		view.add(menuItem("Show / Hide Template", "showTemplateCommand", 0));
		view.add(menuItem("Set Template Image...", "setTemplateCommand", 0));
		view.add(menuItem("Frame With Camera", "frameCurrentViewWithCamera", 0));
		menubar.add(view);
		addOkCancel();
		recursivelyAddListeners(this);
		getComponent().setSize(1100, 800);
		getComponent().setLocationByPlatform(true);
	}

	protected BMenuItem menuItem(String label, String method) {
		return menuItem(label, method, 0);
	}

	/** Puts OK and Cancel at the right end of the menu bar. */
	protected void addOkCancel() {
		JMenuBar bar = menubar.getComponent();
		bar.add(Box.createHorizontalGlue());
		JButton ok = new JButton(new AbstractAction("    OK    ") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				doOk();
			}
		});
		ok.setBorder(new RoundedBorder(4, new Color(0.26f, 0.50f, 0.94f)));
		ok.setContentAreaFilled(false);
		JButton cancel = new JButton(new AbstractAction(" Cancel ") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				doCancel();
			}
		});
		cancel.setBorder(new RoundedBorder(4, new Color(0.70f, 0.70f, 0.70f)));
		cancel.setContentAreaFilled(false);
		bar.add(ok, BorderLayout.EAST);
		bar.add(cancel, BorderLayout.EAST);
	}

	/** Sends key presses anywhere in the window to keyPressed. */
	public void recursivelyAddListeners(Widget w) {
		w.addEventLink(KeyPressedEvent.class, this, "keyPressed");
		if (w instanceof WidgetContainer)
			for (Widget child : ((WidgetContainer) w).getChildren())
				recursivelyAddListeners(child);
	}

	/** Keys go to the tool palette (tool shortcuts). */
	protected void keyPressed(KeyPressedEvent e) {
		if (tools != null)
			tools.keyPressed(e);
	}

	// ---- OK / Cancel ----

	/**
	 * Copies the edited object into the scene object, records the previous state in the parent's
	 * undo, closes the window and runs the close callback.
	 */
	protected void doOk() {
		Object3D original = oldInfo.getObject();
		UndoRecord undo = new UndoRecord(parentWindow, false, UndoRecord.COPY_OBJECT, new Object[] {original, original.duplicate()});
		original.copyObject(objInfo.getObject());
		oldInfo.clearCachedMeshes();
		parentWindow.getScene().objectModified(original);
		parentWindow.setUndoRecord(undo);
		dispose();
		if (onClose != null)
			onClose.run();
		parentWindow.updateImage();
		parentWindow.updateMenus();
	}

	/** Closes the window and drops the edit. */
	protected void doCancel() {
		dispose();
	}

	/** The window's close box: asks first when the object was modified. */
	protected void closeWindow() {
		if (!modified) {
			doCancel();
			return;
		}
		int choice = new CloseDialog(null).getChoice();
		if (choice == 0)
			doOk();
		else if (choice == 1)
			doCancel();
	}

	// ---- undo ----

	public void setUndoRecord(UndoRecord undo) {
		undoStack.push(undo);
		redoStack.clear();
		setModified();
	}

	public void undoCommand() {
		if (!undoStack.isEmpty()) {
			redoStack.push(undoStack.pop().execute());
			undoApplied();
		}
	}

	public void redoCommand() {
		if (!redoStack.isEmpty()) {
			undoStack.push(redoStack.pop().execute());
			undoApplied();
		}
	}

	/** After an undo or redo changed the edited object. */
	protected void undoApplied() {
		objInfo.clearCachedMeshes();
		setModified();
		updateImage();
	}

	public void setModified() {
		modified = true;
	}

	public boolean isModified() {
		return modified;
	}

	// ---- window ----

	public BFrame getFrame() {
		return this;
	}

	/** The scene of the window the editor was opened from. */
	public Scene getScene() {
		return parentWindow.getScene();
	}

	/** The main window this editor was opened from (through other editors), or null. */
	public ADSWindow getADSWindow() {
		if (parentWindow instanceof ADSWindow)
			return (ADSWindow) parentWindow;
		if (parentWindow instanceof ObjectEditorWindow)
			return ((ObjectEditorWindow) parentWindow).getADSWindow();
		return null;
	}

	/** The edited copy of the object. */
	public ObjectInfo getObject() {
		return objInfo;
	}

	public ViewerCanvas getView() {
		return theView[currentView];
	}

	public ViewerCanvas[] getAllViews() {
		return theView.clone();
	}

	public ToolPalette getToolPalette() {
		return tools;
	}

	/** A tool chosen in the palette becomes every view's tool. */
	protected void toolChanged(EditingTool tool) {
		for (ViewerCanvas v : theView)
			v.setTool(tool);
	}

	public void setHelpText(String text) {
		if (helpText != null)
			helpText.setText(text == null || text.isEmpty() ? " " : text);
	}

	public void updateImage() {
		if (theView != null)
			for (ViewerCanvas v : theView)
				v.repaint();
	}

	public void updateMenus() {
	}

	/** Remembers the render mode of the current view and the number of views for the next editor. */
	public void savePreferences() {
		Preferences prefs = Preferences.userNodeForPackage(ObjectEditorWindow.class);
		prefs.putInt("editorRenderMode", getView().getRenderMode());
		prefs.putInt("editorViews", numViewsShown);
	}

	// ---- view menu ----

	public void toggleViewsCommand() {
		numViewsShown = (numViewsShown == 1 ? 4 : 1);
		layoutViews();
		savePreferences();
		updateMenus();
	}

	/** Asks for the grid spacing, subdivisions, and whether it is shown and snapped to, for every view. */
	public void setGridCommand() {
		ValueField spacing = new ValueField(1.0, ValueField.POSITIVE), subdiv = new ValueField(10, ValueField.POSITIVE + ValueField.INTEGER);
		BCheckBox show = new BCheckBox("Show Grid", true), snap = new BCheckBox("Snap to Grid", false);
		ComponentsDialog dlg = new ComponentsDialog(this, "Grid", new Widget[] {spacing, subdiv, show, snap}, new String[] {"Spacing", "Subdivisions", "", ""});
		if (!dlg.clickedOk())
			return;
		for (ViewerCanvas v : theView)
			v.setGrid(spacing.getValue(), (int) subdiv.getValue(), show.getState(), snap.getState());
		updateImage();
	}

	public void showAxesCommand() {
		boolean show = !getView().getShowAxes();
		for (ViewerCanvas v : theView)
			v.setShowAxes(show);
		updateMenus();
	}

	public void showTemplateCommand() {
		getView().setShowTemplate(!getView().getTemplateShown());
		updateMenus();
	}

	/** Loads an image file as the current view's template and shows it. */
	public void setTemplateCommand() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Template Image");
		if (chooser.showOpenDialog(getComponent()) != JFileChooser.APPROVE_OPTION)
			return;
		File f = chooser.getSelectedFile();
		try {
			getView().setTemplateImage(ImageIO.read(f));
			getView().setShowTemplate(true);
		} catch (Exception e) {
			new buoy.widget.BStandardDialog("", "Cannot read " + f.getName(), buoy.widget.BStandardDialog.ERROR).showMessageDialog(this);
		}
		updateMenus();
	}

	/** Fits the edited object into the current view. */
	public void frameCurrentViewWithCamera() {
		BoundingBox bounds = objInfo.getTranslatedBounds();
		getView().frameBox(bounds);
		updateImage();
	}
}
