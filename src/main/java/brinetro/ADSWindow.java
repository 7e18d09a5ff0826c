package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;
import brinetro.math.Vec3;
import brinetro.ui.EditingTool;
import brinetro.ui.EditingWindow;
import brinetro.ui.GroupedToolPalette;
import brinetro.ui.ThemeManager;
import brinetro.view.ViewerArcTubeSolidButtonControl;
import brinetro.view.ViewerRenderModeButtonControl;
import buoy.widget.BFrame;
import buoy.widget.BMenuItem;
import buoy.widget.BThreeSplitPane;
import buoy.widget.BWidget;
import buoy.widget.RowContainer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The main window: the object list beside the views of one scene, and the menus that edit it. Its methods may
 * be called from any thread; whatever touches Swing is passed to the event thread.
 */
public class ADSWindow extends BFrame implements EditingWindow {

	private static final String[] RENDER_MODE_NAMES = {"Wireframe", "Shaded", "Smooth", "Textured", "Transparent"};

	private final Scene theScene;
	private final SceneViewer[] theView = new SceneViewer[4];
	private final JPanel[] viewPanels = new JPanel[4];
	private final JPanel viewsPanel = new JPanel();
	private int currentView = 3;
	private int numViewsShown = 4;
	private final JTree itemTree = new JTree(new DefaultMutableTreeNode());
	private boolean updatingTree;
	private final LinkedList<UndoRecord> undoStack = new LinkedList<>();
	private final LinkedList<UndoRecord> redoStack = new LinkedList<>();
	private boolean modified;
	private JMenuItem undoItem, redoItem;
	private JMenu recentMenu;
	private final JRadioButtonMenuItem[] renderModeItems = new JRadioButtonMenuItem[RENDER_MODE_NAMES.length];
	public ScaleSettings scaleSettings;
	/** Hides and shows the mirror planes and the mirrored objects below them. */
	public final MirrorCurve mirrorToggle = new MirrorCurve(this);
	/** True while the views draw their overlay text (a GPU drawer reads it). */
	public boolean H_KEY_TOGGLE = true;
	private OffsetProcessor offsetProcessor;
	private ConstraintSolver constraintSolver;
	public AttachmentManager attachmentManager;

	public ADSWindow(Scene scene) {
		super("Untitled");
		theScene = scene;
		JFrame frame = getComponent();
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeCommand();
			}
		});
		try {
			frame.setIconImage(new javax.swing.ImageIcon(ADSWindow.class.getResource("/brinetro/Icons/favicon-32x32.png")).getImage());
		} catch (Exception e) {
			// the window keeps the default icon
		}
		for (int i = 0; i < theView.length; i++) {
			RowContainer controls = new RowContainer();
			theView[i] = new SceneViewer(i, this, theScene, controls, this);
			controls.add(new ViewerRenderModeButtonControl().createWidget(theView[i]));
			controls.add(new ViewerArcTubeSolidButtonControl().createWidget(theView[i]));
			final int index = i;
			theView[i].getComponent().addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					currentView = index;
				}
			});
			viewPanels[i] = new JPanel(new BorderLayout());
			viewPanels[i].add(controls.getComponent(), BorderLayout.NORTH);
			viewPanels[i].add(theView[i].getComponent(), BorderLayout.CENTER);
		}
		theView[0].setOrientation(0);
		theView[1].setOrientation(2);
		theView[2].setOrientation(4);
		theView[3].setOrientation(6);
		theView[3].setPerspective(true);
		for (SceneViewer v : theView)
			v.useRenderer(BrineTro.getRendererChoice());
		layoutViews();

		itemTree.setRootVisible(false);
		itemTree.setShowsRootHandles(true);
		itemTree.addTreeSelectionListener(e -> treeSelectionChanged());
		JScrollPane treeScroll = new JScrollPane(itemTree);
		treeScroll.setMinimumSize(new Dimension(150, 100));
		JPanel viewsArea = new JPanel(new BorderLayout());
		viewsArea.add(viewsPanel, BorderLayout.CENTER);
		footerBar = new FooterBar(this);
		footerBar.setDarkMode(ThemeManager.isDarkMode());
		footerBar.reloadControls(true);
		viewsArea.add(footerBar.getComponent(), BorderLayout.SOUTH);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, createSidePanel(treeScroll), viewsArea);
		split.setDividerLocation(220);
		frame.getContentPane().add(split, BorderLayout.CENTER);
		frame.setJMenuBar(createMenuBar());
		rebuildItemList();
		updateTitle();
		updateMenus();
		frame.setSize(1280, 860);
		frame.setLocationByPlatform(true);
		scaleSettings = new ScaleSettings(this);
		offsetProcessor = new OffsetProcessor(this);
		constraintSolver = new ConstraintSolver(this);
		attachmentManager = new AttachmentManager(this);
		BrineTro.addWindow(this);
	}

	// ---- menus ----

	private JMenuItem item(JMenu menu, String label, Runnable action, KeyStroke key) {
		JMenuItem item = new JMenuItem(new AbstractAction(label) {
			@Override
			public void actionPerformed(ActionEvent e) {
				action.run();
			}
		});
		if (key != null)
			item.setAccelerator(key);
		menu.add(item);
		return item;
	}

	/** The menu of that name in the bar, after a separator, or a new one added to the bar when it has none. */
	private static JMenu menu(JMenuBar bar, String name) {
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu(i) != null && name.equals(bar.getMenu(i).getText())) {
				bar.getMenu(i).addSeparator();
				return bar.getMenu(i);
			}
		JMenu menu = new JMenu(name);
		bar.add(menu);
		return menu;
	}

	private static KeyStroke ctrl(int key) {
		return KeyStroke.getKeyStroke(key, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
	}

	private JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		item(file, "New", () -> BrineTro.newWindow(Scene.createDefault()), ctrl(KeyEvent.VK_N));
		item(file, "Open...", this::openCommand, ctrl(KeyEvent.VK_O));
		recentMenu = new JMenu("Open Recent");
		recentMenu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				rebuildRecentFilesMenu();
			}
			public void menuDeselected(MenuEvent e) {
			}
			public void menuCanceled(MenuEvent e) {
			}
		});
		file.add(recentMenu);
		file.addSeparator();
		item(file, "Save", this::saveCommand, ctrl(KeyEvent.VK_S));
		item(file, "Save As...", this::saveAsCommand, null);
		file.addSeparator();
		item(file, "Import STEP...", () -> brinetro.translators.step.importer.STEPImporter.importFile(this, theScene), null);
		item(file, "Export STEP...", () -> brinetro.translators.step.exporter.STEPExporter.exportFile(this, theScene), null);
		item(file, "Import STL...", () -> new brinetro.translators.STLTranslator().importFile(this, theScene), null);
		item(file, "Export STL...", () -> new brinetro.translators.STLTranslator().exportFile(this, theScene), null);
		item(file, "Import JSON...", () -> new brinetro.translators.JSONTranslator().importFile(this, theScene), null);
		item(file, "Export JSON...", () -> brinetro.translators.JSONExporter.exportFile(this, theScene), null);
		item(file, "Export Patent SVG...", () -> new PatentSvgExporter(this).export(), null);
		item(file, "Patent Drawing Capture...", () -> new PatentDrawingCaptureDialog(this).showDialog(), null);
		file.addSeparator();
		item(file, "Close", this::closeCommand, ctrl(KeyEvent.VK_W));
		item(file, "Quit", BrineTro::quit, ctrl(KeyEvent.VK_Q));
		bar.add(file);

		JMenu edit = new JMenu("Edit");
		undoItem = item(edit, "Undo", this::undoCommand, ctrl(KeyEvent.VK_Z));
		redoItem = item(edit, "Redo", this::redoCommand, ctrl(KeyEvent.VK_Y));
		edit.addSeparator();
		item(edit, "Delete", this::deleteCommand, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		bar.add(edit);
		addObjectEditMenu(bar);

		JMenu view = new JMenu("View");
		JMenu display = new JMenu("Display Mode");
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < RENDER_MODE_NAMES.length; i++) {
			final int mode = i;
			renderModeItems[i] = new JRadioButtonMenuItem(RENDER_MODE_NAMES[i]);
			renderModeItems[i].addActionListener(e -> setViewRenderMode(getView(), mode));
			group.add(renderModeItems[i]);
			display.add(renderModeItems[i]);
		}
		display.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				int mode = getView().getRenderMode();
				if (mode >= 0 && mode < renderModeItems.length)
					renderModeItems[mode].setSelected(true);
			}
			public void menuDeselected(MenuEvent e) {
			}
			public void menuCanceled(MenuEvent e) {
			}
		});
		view.add(display);
		item(view, "One View / Four Views", this::toggleViewsCommand, null);
		item(view, "Frame With Camera", this::frameCurrentViewWithCamera, null);
		item(view, "Show / Hide Coordinate Axes", this::toggleShowCoordinateAxes, null);
		item(view, "Arc Tubes as Centre Lines", () -> getView().setArcTubeRenderMode(true), null);
		view.addSeparator();
		JCheckBoxMenuItem dark = new JCheckBoxMenuItem("Dark Theme", ThemeManager.isDarkMode());
		dark.addActionListener(e -> setDarkTheme(dark.isSelected()));
		view.add(dark);
		bar.add(view);

		addFabricationMenus(bar);
		addTubeMenu(bar);
		addArmMenus(bar);
		addNotchMenu(bar);
		addExportMenu(bar);
		addAnalysisMenu(bar);
		addLanguageMenu(bar);

		JMenu help = new JMenu("Help");
		item(help, "Troubleshoot...", () -> new Troubleshoot(this), null);
		item(help, "Run Tests...", () -> new brinetro.tests.Tests(this), null);
		bar.add(help);
		return bar;
	}

	private void rebuildRecentFilesMenu() {
		recentMenu.removeAll();
		for (String path : RecentFiles.getRecentFiles()) {
			BMenuItem item = new BMenuItem(new File(path).getName());
			item.setFileName(path);
			item.getComponent().addActionListener(e -> BrineTro.openScene(new File(path)));
			new Thumbnail(this).addHoverPopupListener(item);
			recentMenu.add(item.getComponent());
		}
		recentMenu.setEnabled(true);
	}

	private void setDarkTheme(boolean dark) {
		ThemeManager.setDarkMode(dark);
		footerBar.setDarkMode(dark);
		BrineTro.getPreferences().setDarkTheme(dark);
		BrineTro.getPreferences().savePreferences();
		getToolPalette().setBackground(ThemeManager.getPaletteBackgroundColor());
		updateImage();
	}

	/** Enables Undo and Redo as their stacks allow. */
	public void updateMenus() {
		SwingUtilities.invokeLater(() -> {
			synchronized (undoStack) {
				undoItem.setEnabled(!undoStack.isEmpty());
				redoItem.setEnabled(!redoStack.isEmpty());
			}
		});
	}

	private void updateTitle() {
		String name = theScene.getName() == null ? "Untitled" : theScene.getName();
		setTitle(name + (modified ? " *" : ""));
	}

	// ---- views ----

	private void layoutViews() {
		viewsPanel.removeAll();
		if (numViewsShown == 1) {
			viewsPanel.setLayout(new GridLayout(1, 1));
			viewsPanel.add(viewPanels[currentView]);
		} else {
			viewsPanel.setLayout(new GridLayout(2, 2, 2, 2));
			for (JPanel p : viewPanels)
				viewsPanel.add(p);
		}
		viewsPanel.revalidate();
		viewsPanel.repaint();
	}

	public void toggleViewsCommand() {
		numViewsShown = numViewsShown == 1 ? 4 : 1;
		layoutViews();
	}

	public ViewerCanvas getView() {
		return theView[currentView];
	}

	public ViewerCanvas[] getAllViews() {
		return theView.clone();
	}

	public CoordinateSystem getCurrentViewCoords() {
		return getView().getCamera().getCameraCoordinates().duplicate();
	}

	public double getCurrentViewScale() {
		return getView().getScale();
	}

	public boolean isCurrentViewPerspective() {
		return getView().isPerspective();
	}

	public void setViewRenderMode(ViewerCanvas view, int mode) {
		view.setRenderMode(mode);
		view.repaint();
	}

	/** Redraws every view. */
	public void updateImage() {
		for (SceneViewer v : theView)
			v.repaint();
		updateProperties();
	}

	public void toggleShowCoordinateAxes() {
		for (SceneViewer v : theView)
			v.setShowAxes(!v.getShowAxes());
		updateImage();
	}

	/** Fits the selection, or the whole scene when nothing is selected, into the current view. */
	public void frameCurrentViewWithCamera() {
		int[] sel = theScene.getSelection();
		BoundingBox bounds = null;
		for (int i = 0; i < theScene.getNumObjects(); i++) {
			if (sel.length > 0 && !contains(sel, i))
				continue;
			ObjectInfo info = theScene.getObject(i);
			if (sel.length == 0 && (!info.isVisible() || info.getObject() instanceof brinetro.object.SceneCamera
					|| info.getObject() instanceof brinetro.object.Light))
				continue;
			BoundingBox b = info.getTranslatedBounds();
			bounds = bounds == null ? b : bounds.merge(b);
		}
		if (bounds != null)
			getView().frameBox(bounds);
		updateImage();
	}

	private static boolean contains(int[] list, int value) {
		for (int v : list)
			if (v == value)
				return true;
		return false;
	}

	// ---- scene and selection ----

	public Scene getScene() {
		return theScene;
	}

	public BFrame getFrame() {
		return this;
	}

	/** Adds an object at the end of the scene, recording in undo (when given) how to take it out again. */
	public void addObject(ObjectInfo info, UndoRecord undo) {
		addObjectFast(info, undo);
		updateTree();
	}

	/** Adds an object without refreshing the object list; the caller refreshes it after a batch. */
	public void addObjectFast(ObjectInfo info, UndoRecord undo) {
		theScene.addObject(info, null);
		if (undo != null) {
			undo.addCommandAtBeginning(UndoRecord.DELETE_OBJECT, new Object[] {info});
			if (undoStack.peek() != undo)
				setUndoRecord(undo);
		}
		setModified();
	}

	/** Deletes an object and everything below it, recording in undo how to put them back. */
	public void removeObject(int index, UndoRecord undo) {
		ObjectInfo info = theScene.getObject(index);
		List<ObjectInfo> gone = new ArrayList<>();
		gone.add(info);
		gone.addAll(info.getDescendantChildren(info));
		gone.sort((a, b) -> theScene.indexOf(b) - theScene.indexOf(a));
		for (ObjectInfo o : gone) {
			int i = theScene.indexOf(o);
			if (i < 0)
				continue;
			ObjectInfo parent = o.getParent();
			int childIndex = parent == null ? 0 : Arrays.asList(parent.getChildren()).indexOf(o);
			if (parent != null && !gone.contains(parent)) {
				parent.removeChild(o);
				o.setParent(null);
			}
			theScene.removeObject(i);
			if (undo != null)
				undo.addCommandAtBeginning(UndoRecord.ADD_OBJECT, new Object[] {o, i, gone.contains(parent) ? null : parent, childIndex});
		}
		if (undo != null && undoStack.peek() != undo)
			setUndoRecord(undo);
		setModified();
		updateTree();
	}

	public void setObjectName(int index, String name) {
		ObjectInfo info = theScene.getObject(index);
		setUndoRecord(new UndoRecord(this, false, UndoRecord.RENAME_OBJECT, new Object[] {info, info.getName()}));
		info.setName(name);
		updateTree();
	}

	public void deleteCommand() {
		int[] sel = theScene.getSelection();
		if (sel.length == 0)
			return;
		UndoRecord undo = new UndoRecord(this, false);
		List<ObjectInfo> infos = new ArrayList<>();
		for (int i : sel)
			infos.add(theScene.getObject(i));
		clearSelection();
		for (ObjectInfo info : infos) {
			int index = theScene.indexOf(info);
			if (index >= 0)
				removeObject(index, undo);
		}
		updateImage();
	}

	public void setSelection(int index) {
		setSelection(index < 0 ? new int[0] : new int[] {index});
	}

	public void setSelection(int[] indices) {
		theScene.setSelection(indices);
		selectionChanged();
	}

	public void setSelection(ObjectInfo info) {
		setSelection(new ObjectInfo[] {info});
	}

	public void setSelection(ObjectInfo[] infos) {
		ArrayList<Integer> list = new ArrayList<>();
		for (ObjectInfo info : infos) {
			int i = theScene.indexOf(info);
			if (i >= 0)
				list.add(i);
		}
		setSelection(list.stream().mapToInt(Integer::intValue).toArray());
	}

	public void clearSelection() {
		setSelection(new int[0]);
	}

	public int[] getSelectedIndices() {
		return theScene.getSelection();
	}

	public Collection<ObjectInfo> getSelectedObjects() {
		ArrayList<ObjectInfo> list = new ArrayList<>();
		for (int i : theScene.getSelection())
			list.add(theScene.getObject(i));
		return list;
	}

	/** The selected objects and all their descendants, as scene indices. */
	public int[] getSelectionWithChildren() {
		java.util.LinkedHashSet<Integer> set = new java.util.LinkedHashSet<>();
		for (ObjectInfo info : getSelectedObjects()) {
			set.add(theScene.indexOf(info));
			for (ObjectInfo child : info.getDescendantChildren(info))
				set.add(theScene.indexOf(child));
		}
		set.remove(-1);
		return set.stream().mapToInt(Integer::intValue).toArray();
	}

	private void selectionChanged() {
		SwingUtilities.invokeLater(this::syncTreeSelection);
		reloadFooter();
		updateImage();
	}

	// ---- object list ----

	/** Refreshes the object list. */
	public void updateTree() {
		rebuildItemList();
	}

	/** Rebuilds the object list from the scene. */
	public void rebuildItemList() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::rebuildItemList);
			return;
		}
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		for (ObjectInfo info : new ArrayList<>(theScene.getObjects()))
			if (info.getParent() == null)
				root.add(treeNode(info));
		updatingTree = true;
		itemTree.setModel(new DefaultTreeModel(root));
		updatingTree = false;
		syncTreeSelection();
	}

	private DefaultMutableTreeNode treeNode(ObjectInfo info) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(new TreeItem(info));
		for (ObjectInfo child : info.getChildren())
			node.add(treeNode(child));
		return node;
	}

	/** What a node of the object list holds: an object, shown by its name. */
	private static class TreeItem {
		final ObjectInfo info;

		TreeItem(ObjectInfo info) {
			this.info = info;
		}

		@Override
		public String toString() {
			return info.getName();
		}
	}

	private void syncTreeSelection() {
		updatingTree = true;
		itemTree.clearSelection();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) itemTree.getModel().getRoot();
		Enumeration<?> e = root.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (node.getUserObject() instanceof TreeItem && ((TreeItem) node.getUserObject()).info.selected)
				itemTree.addSelectionPath(new TreePath(node.getPath()));
		}
		updatingTree = false;
	}

	private void treeSelectionChanged() {
		if (updatingTree)
			return;
		TreePath[] paths = itemTree.getSelectionPaths();
		ArrayList<ObjectInfo> list = new ArrayList<>();
		if (paths != null)
			for (TreePath p : paths) {
				Object o = ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
				if (o instanceof TreeItem)
					list.add(((TreeItem) o).info);
			}
		ObjectInfo[] infos = list.toArray(new ObjectInfo[0]);
		ArrayList<Integer> indices = new ArrayList<>();
		for (ObjectInfo info : infos)
			indices.add(theScene.indexOf(info));
		theScene.setSelection(indices.stream().mapToInt(Integer::intValue).toArray());
		reloadFooter();
		updateImage();
	}

	/** The object list, for tests and the side panel. */
	public Component getItemList() {
		return itemTree;
	}

	// ---- undo ----

	public void setUndoRecord(UndoRecord undo) {
		synchronized (undoStack) {
			undoStack.push(undo);
			redoStack.clear();
		}
		setModified();
		updateMenus();
	}

	public void undoCommand() {
		synchronized (undoStack) {
			if (undoStack.isEmpty())
				return;
			redoStack.push(undoStack.pop().execute());
		}
		afterUndoRedo();
	}

	public void redoCommand() {
		synchronized (undoStack) {
			if (redoStack.isEmpty())
				return;
			undoStack.push(redoStack.pop().execute());
		}
		afterUndoRedo();
	}

	private void afterUndoRedo() {
		setModified();
		updateMenus();
		rebuildItemList();
		updateImage();
	}

	// ---- modified state and files ----

	public void setModified() {
		modified = true;
		SwingUtilities.invokeLater(this::updateTitle);
		reloadFooter();
	}

	public boolean isModified() {
		return modified;
	}

	public void clearModified() {
		modified = false;
		SwingUtilities.invokeLater(this::updateTitle);
		reloadFooter();
	}

	private static JFileChooser sceneChooser(String title) {
		JFileChooser chooser = new JFileChooser(BrineTro.getCurrentDirectory());
		chooser.setDialogTitle(title);
		chooser.setFileFilter(new FileNameExtensionFilter("Scenes (*.ads)", "ads"));
		return chooser;
	}

	public void openCommand() {
		JFileChooser chooser = sceneChooser("Open Scene");
		if (chooser.showOpenDialog(getComponent()) != JFileChooser.APPROVE_OPTION)
			return;
		BrineTro.setCurrentDirectory(chooser.getCurrentDirectory().getAbsolutePath());
		BrineTro.openScene(chooser.getSelectedFile());
	}

	/** Saves the scene to its file, or asks for one when it has none; returns once the file is written. */
	public void saveCommand() {
		if (theScene.getName() == null || theScene.getDirectory() == null) {
			if (SwingUtilities.isEventDispatchThread())
				saveAsCommand();
			else
				try {
					SwingUtilities.invokeAndWait(this::saveAsCommand);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			return;
		}
		BrineTro.saveScene(theScene, this);
	}

	public void saveAsCommand() {
		JFileChooser chooser = sceneChooser("Save Scene As");
		if (theScene.getName() != null)
			chooser.setSelectedFile(new File(theScene.getName()));
		if (chooser.showSaveDialog(getComponent()) != JFileChooser.APPROVE_OPTION)
			return;
		File f = chooser.getSelectedFile();
		if (!f.getName().toLowerCase().endsWith(".ads"))
			f = new File(f.getParentFile(), f.getName() + ".ads");
		if (f.exists() && JOptionPane.showConfirmDialog(getComponent(), "Replace " + f.getName() + "?", "Save As",
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		BrineTro.setCurrentDirectory(f.getParent());
		theScene.setName(f.getName());
		theScene.setDirectory(f.getParent());
		BrineTro.saveScene(theScene, this);
	}

	/** Closes the window, asking first whether to save a modified scene. */
	public void closeCommand() {
		if (modified)
			new CloseDialog(this);
		else {
			BrineTro.closeWindow(this);
			if (BrineTro.getWindowOpen() == 0)
				System.exit(0);
		}
	}

	// ---- tool palette, side panel and SpaceMouse input ----

	private GroupedToolPalette tools;
	private EditingTool lastViewTool;
	private final javax.swing.JTextArea propertiesText = new javax.swing.JTextArea();
	private final JPanel propertyFields = new JPanel(new java.awt.GridBagLayout());
	private String shownProperties;

	/**
	 * The side panel: the object list above the tool palette, and the properties of the selection
	 * below.
	 */
	private Component createSidePanel(JScrollPane treeScroll) {
		tools = new GroupedToolPalette(5, 3);
		EditingTool move = new MoveObjectTool(this, this, true);
		tools.addTool("Object", move);
		tools.addTool("Object", new RotateObjectTool(this));
		tools.addTool("Object", new ScaleObjectTool(this));
		EditingTool pan = new MoveViewTool(this, this), orbit = new RotateViewTool(this, this);
		tools.addTool("View", pan);
		tools.addTool("View", orbit);
		tools.addTool("View", new ViewTool(this, this));
		tools.addTool("Display", new ParallelViewTool(this));
		tools.addTool("Display", new PerspectiveViewTool(this));
		tools.addTool("Display", new SinglePaneTool(this));
		tools.addTool("Display", new MultiPaneTool(this));
		tools.setDefaultTool(move);
		tools.setToolPaletteChange(this::toolChanged);
		for (SceneViewer v : theView) {
			v.setTool(move);
			v.setMetaTool(pan);
			v.setAltTool(orbit);
		}
		lastViewTool = move;
		propertiesText.setEditable(false);
		propertiesText.setLineWrap(true);
		propertiesText.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 6, 4, 6));
		propertyFields.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 6, 4, 6));
		JPanel top = new JPanel(new BorderLayout()), properties = new JPanel(new BorderLayout()) {
			// No wider than the side panel's view of it, so the text wraps and the fields fit.
			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				if (getParent() != null)
					d.width = Math.min(d.width, getParent().getWidth());
				return d;
			}
		};
		top.add(propertiesText, BorderLayout.NORTH);
		top.add(propertyFields, BorderLayout.CENTER);
		properties.add(top, BorderLayout.NORTH);
		BThreeSplitPane side = new BThreeSplitPane(swingWidget(treeScroll), tools.createHiddenVerticalScrollPane(),
				swingWidget(new JScrollPane(properties)));
		side.setMinimumPaneSizes(80, 40, 60);
		side.setBalancedOuterPaneDefaults(tools.getPreferredSize().height);
		side.getComponent().setMinimumSize(new Dimension(150, 300));
		return side.getComponent();
	}

	/** A widget holding a Swing component. */
	private static BWidget swingWidget(Component c) {
		return new BWidget() {
			{
				component = c;
			}
		};
	}

	/**
	 * A tool chosen in the palette becomes every view's tool; the view display tools act once and
	 * hand the palette back to the tool chosen before.
	 */
	private void toolChanged(EditingTool tool) {
		if (tool instanceof ParallelViewTool || tool instanceof PerspectiveViewTool || tool instanceof SinglePaneTool
				|| tool instanceof MultiPaneTool) {
			tools.selectTool(lastViewTool);
			return;
		}
		lastViewTool = tool;
		for (SceneViewer v : theView)
			v.setTool(tool);
	}

	/** The tool palette beside the views. */
	public GroupedToolPalette getToolPalette() {
		return tools;
	}

	/**
	 * Shows the name, type, position, rotation and size of the selected object (or how many are selected),
	 * and its properties as fields that set them; the fields are made anew only when a value changes.
	 */
	public void updateProperties() {
		SwingUtilities.invokeLater(() -> {
			int[] sel = theScene.getSelection();
			String text;
			if (sel.length == 0)
				text = "Nothing selected";
			else if (sel.length > 1)
				text = sel.length + " objects selected";
			else {
				ObjectInfo info = theScene.getObject(sel[0]);
				Vec3 o = info.getCoords().getOrigin(), size = info.getBounds().getSize();
				double[] angles = info.getCoords().getRotationAngles();
				text = info.getName() + "\nType: " + info.getObject().getClass().getSimpleName()
						+ String.format("\nPosition: %.3f, %.3f, %.3f\nRotation: %.1f, %.1f, %.1f\nSize: %.3f, %.3f, %.3f",
								o.x, o.y, o.z, angles[0], angles[1], angles[2], size.x, size.y, size.z);
			}
			if (!text.equals(propertiesText.getText()))
				propertiesText.setText(text);
			ObjectInfo info = (sel.length == 1 ? theScene.getObject(sel[0]) : null);
			Property props[] = (info == null ? new Property[0] : info.getObject().getProperties());
			StringBuilder key = new StringBuilder(info == null ? "" : Integer.toString(System.identityHashCode(info.getObject())));
			for (int i = 0; i < props.length; i++)
				key.append('\n').append(info.getObject().getPropertyValue(i));
			if (key.toString().equals(shownProperties))
				return;
			shownProperties = key.toString();
			propertyFields.removeAll();
			for (int i = 0; i < props.length; i++)
				propertyField(info, i, props[i]);
			propertyFields.revalidate();
			propertyFields.repaint();
		});
	}

	/** Adds the label and the field (check box, choice or text) of one property to the properties pane. */
	private void propertyField(ObjectInfo info, int index, Property p) {
		Object value = info.getObject().getPropertyValue(index);
		javax.swing.JComponent field;
		if (p.type == Property.BOOLEAN) {
			javax.swing.JCheckBox box = new javax.swing.JCheckBox("", (Boolean) value);
			box.addActionListener(e -> setPropertyValue(info, index, box.isSelected()));
			field = box;
		}
		else if (p.type == Property.ENUMERATION) {
			javax.swing.JComboBox<String> choice = new javax.swing.JComboBox<>(p.allowedValues);
			choice.setSelectedItem(value);
			choice.addActionListener(e -> setPropertyValue(info, index, choice.getSelectedItem()));
			field = choice;
		}
		else {
			String shown = (p.type == Property.DOUBLE ? theScene.roundThree(((Number) value).doubleValue()) : String.valueOf(value));
			javax.swing.JTextField text = new javax.swing.JTextField(shown);
			Runnable set = () -> {
				if (text.getText().equals(shown))
					return;
				try {
					setPropertyValue(info, index, p.type == Property.STRING ? text.getText() : Math.max(p.min, Math.min(p.max, Double.parseDouble(text.getText().trim()))));
				} catch (NumberFormatException e) {
					text.setText(shown);
				}
			};
			text.addActionListener(e -> set.run());
			text.addFocusListener(new java.awt.event.FocusAdapter() {
				@Override
				public void focusLost(java.awt.event.FocusEvent e) {
					set.run();
				}
			});
			field = text;
		}
		field.setName(p.name);
		// Labels keep their width and fields share the rest, so the pane fits the side panel.
		field.setPreferredSize(new Dimension(40, field.getPreferredSize().height));
		java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
		c.gridy = index;
		c.anchor = java.awt.GridBagConstraints.WEST;
		c.insets = new java.awt.Insets(1, 0, 1, 4);
		propertyFields.add(new javax.swing.JLabel(p.name), c);
		c.weightx = 1.0;
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		propertyFields.add(field, c);
	}

	/** Gives the object a property value from the properties pane, as one undoable step, and redraws. */
	private void setPropertyValue(ObjectInfo info, int index, Object value) {
		if (value.equals(info.getObject().getPropertyValue(index)))
			return;
		UndoRecord undo = snapshot(List.of(info));
		info.getObject().setPropertyValue(index, value);
		shapesChanged(undo, List.of(info));
	}

	/** Runs r on the event thread and returns when it is done. */
	private static void onEventThread(Runnable r) {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
	}

	/**
	 * SpaceMouse translation (raw axis values, about -350..350 per report): x and y slide the scene
	 * across the current view (0.02 pixel per unit), z zooms it (0.01% per unit).
	 */
	public void mouseInputMove(Vec3 v) {
		onEventThread(() -> {
			ViewerCanvas view = getView();
			view.panView(-0.02 * v.x, 0.02 * v.y);
			view.setScale(view.getScale() * Math.pow(1.0001, v.z));
		});
	}

	/**
	 * SpaceMouse rotation (raw axis values, about -350..350 per report): y turns the current view
	 * about the vertical, x tilts it, z rolls it (0.0001 radian per unit).
	 */
	public void mouseInputRotate(Vec3 v) {
		onEventThread(() -> {
			ViewerCanvas view = getView();
			view.orbitView(0.0001 * v.y, 0.0001 * v.x);
			if (v.z != 0.0)
				view.rollView(0.0001 * v.z);
		});
	}

	/** SpaceMouse buttons (bit 0 the left button): the left button selects the object at the centre of the current view. */
	public void mouseInputClick(int buttons) {
		if ((buttons & 1) == 0)
			return;
		onEventThread(() -> {
			java.awt.Rectangle b = getView().getBounds();
			theView[currentView].selectAt(new java.awt.Point(b.width / 2, b.height / 2));
		});
	}

	// ---- footer bar and its commands: search, plates, joins, welds, snapping, sizes, colour, groups ----

	private FooterBar footerBar;

	/** The bar of context buttons under the views. */
	public FooterBar getFooterBar() {
		return footerBar;
	}

	/** Lets the footer bar show the buttons that fit the selection and the modified state. */
	private void reloadFooter() {
		SwingUtilities.invokeLater(() -> {
			if (footerBar != null)
				footerBar.reloadControls();
		});
	}

	/** True when the search text (2 or more characters make a search) occurs in the name, ignoring case. */
	public static boolean objectNameMatchesSearch(String name, String search) {
		if (name == null || search == null || search.trim().isEmpty())
			return false;
		return name.toLowerCase().contains(search.trim().toLowerCase());
	}

	/** Expands the object list down to every selected object and scrolls the first into view. */
	public void showInList() {
		onEventThread(() -> {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) itemTree.getModel().getRoot();
			TreePath first = null;
			for (Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
				if (node.getUserObject() instanceof TreeItem && ((TreeItem) node.getUserObject()).info.selected) {
					TreePath path = new TreePath(node.getPath());
					itemTree.makeVisible(path);
					if (first == null)
						first = path;
				}
			}
			if (first != null)
				itemTree.scrollPathToVisible(first);
		});
	}

	/** The selected objects, in selection order. */
	private List<ObjectInfo> selectedList() {
		return new ArrayList<>(getSelectedObjects());
	}

	/** A number typed by the user, or null when cancelled or not a number greater than 0. */
	private Double askPositive(String title, String label, double current) {
		String text = JOptionPane.showInputDialog(getComponent(), label, theScene.roundThree(current));
		if (text == null)
			return null;
		try {
			double d = Double.parseDouble(text.trim());
			if (d > 0.0)
				return d;
		} catch (NumberFormatException e) {
			// reported below
		}
		JOptionPane.showMessageDialog(getComponent(), "Enter a number greater than 0.", title, JOptionPane.ERROR_MESSAGE);
		return null;
	}

	/** Records a copy of each object as it is now, for undoing the change that follows. */
	private UndoRecord snapshot(List<ObjectInfo> infos) {
		UndoRecord undo = new UndoRecord(this, false);
		for (ObjectInfo info : infos)
			undo.addCommand(UndoRecord.COPY_OBJECT, new Object[] {info.getObject(), info.getObject().duplicate()});
		return undo;
	}

	/** Ends a change of the objects' shapes: undo step, caches, views. */
	private void shapesChanged(UndoRecord undo, List<ObjectInfo> infos) {
		for (ObjectInfo info : infos) {
			info.clearCachedMeshes();
			theScene.objectModified(info.getObject());
		}
		setUndoRecord(undo);
		updateImage();
	}

	/** Flattens the selected plate (FlattenPlate), turning the objects below it with it. */
	public void flattenPlateCommand() {
		onEventThread(() -> {
			LayoutModeling layout = new LayoutModeling();
			int sel[] = getSelectedIndices();
			List<ObjectInfo> infos = new ArrayList<>();
			if (sel.length > 0) {
				infos.add(theScene.getObject(sel[0]));
				infos.addAll(infos.get(0).getDescendantChildren(infos.get(0)));
			}
			List<CoordinateSystem> was = new ArrayList<>(), copies = new ArrayList<>();
			for (ObjectInfo info : infos) {
				was.add(layout.getCoords(info));
				copies.add(layout.getCoords(info).duplicate());
			}
			brinetro.plate.FlattenPlate.flatten(this);
			UndoRecord undo = new UndoRecord(this, false);
			for (int i = 0; i < infos.size(); i++)
				if (layout.getCoords(infos.get(i)) != was.get(i))
					undo.addCommand(UndoRecord.COPY_COORDS, new Object[] {layout.getCoords(infos.get(i)), copies.get(i)});
			if (!undo.isEmpty())
				setUndoRecord(undo);
		});
	}

	/**
	 * Trim: a selected closed plate curve is trimmed by the tubes through it (TrimPlate); a selected
	 * mesh opens in its editor, where the vertices to cut off are picked and trimmed.
	 */
	public void trimSelectedObjects() {
		onEventThread(() -> {
			int sel[] = getSelectedIndices();
			if (sel.length == 0)
				return;
			ObjectInfo info = theScene.getObject(sel[0]);
			if (info.getObject() instanceof brinetro.object.Curve && ((brinetro.object.Curve) info.getObject()).isClosed()) {
				brinetro.ui.ProgressDialog progress = new brinetro.ui.ProgressDialog("Trimming " + info.getName());
				progress.start();
				try {
					brinetro.plate.TrimPlate.trimArcObjectMulti(this, info, new java.util.HashMap<>(), progress);
				} finally {
					progress.close();
				}
				updateTree();
			}
			else if (info.getObject() instanceof brinetro.object.TriangleMesh || info.getObject() instanceof brinetro.object.SplineMesh)
				editObjectCommand();
		});
	}

	/** A flat closed plate curve through the points, with the given thickness, placed at coords. */
	private static ObjectInfo plateObject(List<Vec3> world, CoordinateSystem coords, double thickness, boolean round, String name) {
		brinetro.math.Mat4 toLocal = coords.toLocal();
		Vec3 v[] = new Vec3[world.size()];
		for (int i = 0; i < v.length; i++)
			v[i] = toLocal.times(world.get(i));
		float s[] = new float[v.length];
		java.util.Arrays.fill(s, round ? 1.0f : 0.0f);
		brinetro.object.Curve c = new brinetro.object.Curve(v, s, round ? brinetro.object.Curve.INTERPOLATING : brinetro.object.Curve.NO_SMOOTHING, true);
		c.setPlateMaterialThickness(thickness);
		return new ObjectInfo(c, coords, name);
	}

	/** Points of a circle of radius r about centre, in the plane spanned by the unit vectors a and b. */
	private static List<Vec3> circle(Vec3 centre, Vec3 a, Vec3 b, double r, int n) {
		List<Vec3> list = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			double t = 2 * Math.PI * i / n;
			list.add(centre.plus(a.times(r * Math.cos(t))).plus(b.times(r * Math.sin(t))));
		}
		return list;
	}

	/** A unit vector at right angles to n. */
	private static Vec3 perpendicular(Vec3 n) {
		Vec3 p = n.cross(Math.abs(n.y) < 0.9 ? Vec3.vy() : new Vec3(1, 0, 0));
		p.normalize();
		return p;
	}

	/** The closest point to p on a polyline. */
	private static Vec3 closestOnLine(List<Vec3> line, Vec3 p) {
		Vec3 best = line.get(0);
		for (int i = 1; i < line.size(); i++) {
			Vec3 q = Intersect2.closestPointToLineSegment(line.get(i - 1), line.get(i), p);
			if (q.distance(p) < best.distance(p))
				best = q;
		}
		return best;
	}

	/** The centre line of a tube, or the vertices of any other curve, in world coordinates. */
	private static List<Vec3> worldLine(ObjectInfo info) {
		if (info.getObject() instanceof ArcObject)
			return new ArrayList<>(((ArcObject) info.getObject()).getCenterlinePoints(info));
		List<Vec3> list = new ArrayList<>();
		brinetro.math.Mat4 m = info.getCoords().fromLocal();
		for (Vec3 v : ((brinetro.object.Mesh) info.getObject()).getVertexPositions())
			list.add(m.times(v));
		return list;
	}

	/**
	 * Tab plate for a selected tube and bolt: a plate at right angles to the bolt reaching from the
	 * tube's surface past the bolt, with a "Bolt Hole" curve under it; thickness half the bolt diameter.
	 */
	public void createTabPlateCommand() {
		onEventThread(() -> {
			List<ObjectInfo> sel = selectedList();
			ObjectInfo tube = null, bolt = null;
			for (ObjectInfo info : sel) {
				if (info.getObject() instanceof ArcObject && tube == null)
					tube = info;
				if (info.getObject() instanceof brinetro.object.Bolt && bolt == null)
					bolt = info;
			}
			if (tube == null || bolt == null || sel.size() != 2)
				return;
			double boltD = bolt.getObject().getBounds().getSize().x, r = ((ArcObject) tube.getObject()).getTubeDiameter() / 2.0;
			Vec3 c = bolt.getCoords().getOrigin(), n = bolt.getCoords().getUpDirection();
			n.normalize();
			Vec3 p = closestOnLine(worldLine(tube), c), d = c.minus(p);
			d = d.minus(n.times(d.dot(n)));
			if (d.length() < 1e-9)
				return;
			d.normalize();
			Vec3 side = n.cross(d), start = p.plus(d.times(Math.min(r, c.minus(p).dot(d)))), end = c.plus(d.times(boltD));
			List<Vec3> outline = List.of(start.plus(side.times(boltD)), end.plus(side.times(boltD)), end.minus(side.times(boltD)), start.minus(side.times(boltD)));
			ObjectInfo plate = plateObject(outline, new CoordinateSystem(c, n, d), boltD / 2.0, false, "Tab Plate");
			ObjectInfo hole = plateObject(circle(c, d, side, boltD / 2.0, 8), new CoordinateSystem(c, n, d), boltD / 2.0, true, "Bolt Hole");
			plate.addChild(hole, 0);
			hole.setParent(plate);
			UndoRecord undo = new UndoRecord(this, false);
			addObject(plate, undo);
			addObject(hole, undo);
			setSelection(plate);
			updateImage();
		});
	}

	/**
	 * Flange plate for two selected tubes: a round plate across the nearest pair of tube ends,
	 * centred between them and at right angles to the first tube, twice the larger diameter across.
	 */
	public void createFlangePlateCommand() {
		onEventThread(() -> {
			List<ObjectInfo> sel = selectedList();
			if (sel.size() != 2 || !(sel.get(0).getObject() instanceof ArcObject) || !(sel.get(1).getObject() instanceof ArcObject))
				return;
			List<Vec3> a = worldLine(sel.get(0)), b = worldLine(sel.get(1));
			int ia = 0, ib = 0;
			double best = Double.MAX_VALUE;
			for (int i : new int[] {0, a.size() - 1})
				for (int j : new int[] {0, b.size() - 1})
					if (a.get(i).distance(b.get(j)) < best) {
						best = a.get(i).distance(b.get(j));
						ia = i;
						ib = j;
					}
			Vec3 axis = a.get(ia).minus(a.get(ia == 0 ? 1 : ia - 1));
			axis.normalize();
			Vec3 centre = a.get(ia).midPoint(b.get(ib)), u = perpendicular(axis), w = axis.cross(u);
			double d = Math.max(((ArcObject) sel.get(0).getObject()).getTubeDiameter(), ((ArcObject) sel.get(1).getObject()).getTubeDiameter());
			ObjectInfo plate = plateObject(circle(centre, u, w, d, 8), new CoordinateSystem(centre, axis, u), d / 8.0, true, "Flange Plate");
			addObject(plate, new UndoRecord(this, false));
			setSelection(plate);
			updateImage();
		});
	}

	/** Joins the selected meshes (not curves) into one triangle mesh in place of them. */
	public void joinMeshesCommand() {
		onEventThread(() -> {
			List<ObjectInfo> sel = new ArrayList<>();
			for (ObjectInfo info : selectedList())
				if (info.getObject() instanceof brinetro.object.Mesh && !(info.getObject() instanceof brinetro.object.Curve)
						&& info.getObject().canConvertToTriangleMesh() != brinetro.object.Object3D.CANT_CONVERT)
					sel.add(info);
			if (sel.size() < 2)
				return;
			brinetro.math.Mat4 toFirst = sel.get(0).getCoords().toLocal();
			List<Vec3> verts = new ArrayList<>();
			List<int[]> faces = new ArrayList<>();
			for (ObjectInfo info : sel) {
				brinetro.object.TriangleMesh mesh = (info.getObject() instanceof brinetro.object.TriangleMesh ? (brinetro.object.TriangleMesh) info.getObject()
						: info.getObject().convertToTriangleMesh(0.05));
				brinetro.math.Mat4 m = info.getCoords().fromLocal();
				int base = verts.size();
				for (Vec3 v : mesh.getVertexPositions())
					verts.add(toFirst.times(m.times(v)));
				for (brinetro.object.TriangleMesh.Face f : mesh.getFaces())
					faces.add(new int[] {base + f.v1, base + f.v2, base + f.v3});
			}
			brinetro.object.TriangleMesh joined = new brinetro.object.TriangleMesh(verts.toArray(new Vec3[0]), faces.toArray(new int[0][]));
			joined.copyTextureAndMaterial(sel.get(0).getObject());
			ObjectInfo info = new ObjectInfo(joined, sel.get(0).getCoords().duplicate(), sel.get(0).getName());
			replaceObjects(sel, info);
		});
	}

	/** Takes the objects out and puts info in, as one undoable step, and selects it. */
	private void replaceObjects(List<ObjectInfo> old, ObjectInfo info) {
		UndoRecord undo = new UndoRecord(this, false);
		clearSelection();
		for (ObjectInfo o : old) {
			int index = theScene.indexOf(o);
			if (index >= 0)
				removeObject(index, undo);
		}
		addObject(info, undo);
		setSelection(info);
		updateImage();
	}

	/**
	 * Joins two selected curves end to end at their nearest ends into one (a tube when either is a
	 * tube, taking its size), in place of both; ends that meet become one vertex.
	 */
	public void joinTubesCommand() {
		onEventThread(() -> {
			List<ObjectInfo> sel = selectedList();
			if (sel.size() != 2 || !(sel.get(0).getObject() instanceof brinetro.object.Curve) || !(sel.get(1).getObject() instanceof brinetro.object.Curve))
				return;
			ObjectInfo keep = (sel.get(0).getObject() instanceof ArcObject || !(sel.get(1).getObject() instanceof ArcObject) ? sel.get(0) : sel.get(1));
			brinetro.math.Mat4 m0 = sel.get(0).getCoords().fromLocal(), m1 = sel.get(1).getCoords().fromLocal();
			List<Vec3> a = new ArrayList<>(), b = new ArrayList<>();
			for (Vec3 v : ((brinetro.object.Curve) sel.get(0).getObject()).getVertexPositions())
				a.add(m0.times(v));
			for (Vec3 v : ((brinetro.object.Curve) sel.get(1).getObject()).getVertexPositions())
				b.add(m1.times(v));
			double ends[] = {a.get(a.size() - 1).distance(b.get(0)), a.get(a.size() - 1).distance(b.get(b.size() - 1)), a.get(0).distance(b.get(0)), a.get(0).distance(b.get(b.size() - 1))};
			int k = 0;
			for (int i = 1; i < 4; i++)
				if (ends[i] < ends[k])
					k = i;
			if (k >= 2)
				java.util.Collections.reverse(a);
			if (k == 1 || k == 3)
				java.util.Collections.reverse(b);
			double size = Math.max(sel.get(0).getTranslatedBounds().getSize().length(), sel.get(1).getTranslatedBounds().getSize().length());
			if (a.get(a.size() - 1).distance(b.get(0)) <= 1e-6 * size)
				b.remove(0);
			a.addAll(b);
			brinetro.math.Mat4 toLocal = keep.getCoords().toLocal();
			Vec3 v[] = new Vec3[a.size()];
			for (int i = 0; i < v.length; i++)
				v[i] = toLocal.times(a.get(i));
			brinetro.object.Curve joined = (brinetro.object.Curve) keep.getObject().duplicate();
			joined.setVertexPositions(v);
			joined.setClosed(false);
			replaceObjects(sel, new ObjectInfo(joined, keep.getCoords().duplicate(), keep.getName()));
		});
	}

	/**
	 * Weld joint between two selected tubes: a closed "Weld Joint" ring round the tube whose end
	 * meets the other, at that end, at right angles to it and of its outer diameter, under that tube.
	 */
	public void weldJointCommand() {
		onEventThread(() -> {
			List<ObjectInfo> sel = selectedList();
			if (sel.size() != 2 || !(sel.get(0).getObject() instanceof brinetro.object.Curve) || !(sel.get(1).getObject() instanceof brinetro.object.Curve))
				return;
			ObjectInfo tube = null;
			Vec3 end = null, dir = null;
			double best = Double.MAX_VALUE;
			for (int t = 0; t < 2; t++) {
				List<Vec3> line = worldLine(sel.get(t)), other = worldLine(sel.get(1 - t));
				if (line.size() < 2)
					continue;
				for (int i : new int[] {0, line.size() - 1}) {
					double d = closestOnLine(other, line.get(i)).distance(line.get(i));
					if (d < best) {
						best = d;
						tube = sel.get(t);
						end = line.get(i);
						dir = line.get(i).minus(line.get(i == 0 ? 1 : i - 1));
					}
				}
			}
			if (tube == null || dir.length() == 0.0)
				return;
			dir.normalize();
			Object obj = tube.getObject();
			double r = (obj instanceof ArcObject ? ((ArcObject) obj).getTubeDiameter() / 2.0
					: obj instanceof brinetro.object.SquareTube ? ((brinetro.object.SquareTube) obj).getTubeDiameter() / 2.0 : 0.0);
			if (r <= 0.0)
				r = tube.getTranslatedBounds().getSize().length() / 40.0;
			Vec3 u = perpendicular(dir);
			ObjectInfo weld = plateObject(circle(end, u, dir.cross(u), r, 8), new CoordinateSystem(end, dir, u), 0.0, true, "Weld Joint");
			tube.addChild(weld, tube.getChildren().length);
			weld.setParent(tube);
			addObject(weld, new UndoRecord(this, false));
			updateImage();
		});
	}

	/** The curves a selected object is snapped to: the other selected curves, or every other visible curve when it is selected alone. */
	private List<ObjectInfo> snapTargets(ObjectInfo source, List<ObjectInfo> sel) {
		List<ObjectInfo> list = new ArrayList<>();
		for (ObjectInfo info : (sel.size() > 1 ? sel : new ArrayList<>(theScene.getObjects())))
			if (info != source && info.getObject() instanceof brinetro.object.Curve && info.isVisible() && !info.isHiddenByParent()
					&& !info.getParents().contains(source))
				list.add(info);
		return list;
	}

	/**
	 * Moves the end vertices of the selected curve (all vertices of a closed one) onto the nearest
	 * point of the other curves; of two ends nearest the same curve only the nearer one moves.
	 */
	public void conformCurveToCurvesCommand() {
		onEventThread(() -> {
			List<ObjectInfo> sel = selectedList();
			if (sel.isEmpty() || !(sel.get(0).getObject() instanceof brinetro.object.Curve))
				return;
			ObjectInfo source = sel.get(0);
			brinetro.object.Curve curve = (brinetro.object.Curve) source.getObject();
			List<List<Vec3>> lines = new ArrayList<>();
			for (ObjectInfo info : snapTargets(source, sel))
				lines.add(worldLine(info));
			if (lines.isEmpty())
				return;
			UndoRecord undo = snapshot(List.of(source));
			brinetro.math.Mat4 toWorld = source.getCoords().fromLocal(), toLocal = source.getCoords().toLocal();
			Vec3 v[] = curve.getVertexPositions(), to[] = new Vec3[v.length];
			int target[] = new int[v.length];
			for (int i = 0; i < v.length; i++) {
				Vec3 p = toWorld.times(v[i]);
				for (int k = 0; k < lines.size(); k++) {
					Vec3 q = (lines.get(k).size() == 1 ? lines.get(k).get(0) : closestOnLine(lines.get(k), p));
					if (to[i] == null || q.distance(p) < to[i].distance(p)) {
						to[i] = q;
						target[i] = k;
					}
				}
			}
			int last = v.length - 1;
			// of two open ends nearest the same curve, only the nearer one snaps
			double d0 = to[0].distance(toWorld.times(v[0])), dl = to[last].distance(toWorld.times(v[last]));
			boolean same = !curve.isClosed() && last > 0 && target[0] == target[last];
			for (int i = 0; i < v.length; i++) {
				if (!curve.isClosed() && i != 0 && i != last || same && (i == 0 ? d0 > dl : dl >= d0))
					continue;
				v[i] = toLocal.times(to[i]);
			}
			curve.setVertexPositions(v);
			shapesChanged(undo, List.of(source));
		});
	}

	/** Moves, for each vertex of the other curves, the nearest vertex of the selected mesh onto it. */
	public void conformMeshToCurvesCommand() {
		onEventThread(() -> {
			List<ObjectInfo> sel = selectedList();
			if (sel.isEmpty() || !(sel.get(0).getObject() instanceof brinetro.object.Mesh) || sel.get(0).getObject() instanceof brinetro.object.Curve)
				return;
			ObjectInfo source = sel.get(0);
			brinetro.object.Mesh mesh = (brinetro.object.Mesh) source.getObject();
			brinetro.math.Mat4 toWorld = source.getCoords().fromLocal(), toLocal = source.getCoords().toLocal();
			Vec3 v[] = mesh.getVertexPositions(), w[] = new Vec3[v.length];
			for (int i = 0; i < v.length; i++)
				w[i] = toWorld.times(v[i]);
			List<ObjectInfo> targets = snapTargets(source, sel);
			if (targets.isEmpty() || v.length == 0)
				return;
			UndoRecord undo = snapshot(List.of(source));
			for (ObjectInfo info : targets)
				for (Vec3 p : worldLine(info)) {
					int near = 0;
					for (int i = 1; i < w.length; i++)
						if (w[i].distance(p) < w[near].distance(p))
							near = i;
					w[near] = p;
					v[near] = toLocal.times(p);
				}
			mesh.setVertexPositions(v);
			shapesChanged(undo, List.of(source));
		});
	}

	/** Asks the new width, height and depth of the selected spline mesh and resizes it about its origin. */
	public void resizeMeshCommand() {
		onEventThread(() -> {
			List<ObjectInfo> sel = selectedList();
			if (sel.isEmpty() || !(sel.get(0).getObject() instanceof brinetro.object.SplineMesh))
				return;
			Vec3 size = sel.get(0).getObject().getBounds().getSize();
			javax.swing.JTextField x = new javax.swing.JTextField(theScene.roundThree(size.x)), y = new javax.swing.JTextField(theScene.roundThree(size.y)),
					z = new javax.swing.JTextField(theScene.roundThree(size.z));
			JPanel panel = new JPanel(new GridLayout(3, 2, 4, 4));
			panel.add(new javax.swing.JLabel("X size:"));
			panel.add(x);
			panel.add(new javax.swing.JLabel("Y size:"));
			panel.add(y);
			panel.add(new javax.swing.JLabel("Z size:"));
			panel.add(z);
			if (JOptionPane.showConfirmDialog(getComponent(), panel, "Resize", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
				return;
			try {
				resizeMesh(sel.get(0), Double.parseDouble(x.getText().trim()), Double.parseDouble(y.getText().trim()), Double.parseDouble(z.getText().trim()));
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(getComponent(), "Enter three numbers.", "Resize", JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/** Gives the object the size x, y, z (its bounds, in its own coordinates), as one undoable step. */
	public void resizeMesh(ObjectInfo info, double x, double y, double z) {
		UndoRecord undo = snapshot(List.of(info));
		info.getObject().setSize(x, y, z);
		shapesChanged(undo, List.of(info));
	}

	/** Asks a colour and gives it to the selected objects. */
	public void setColorCommand() {
		onEventThread(() -> {
			List<ObjectInfo> sel = selectedList();
			if (sel.isEmpty())
				return;
			java.awt.Color start = java.awt.Color.WHITE;
			if (sel.get(0).getObject().getTexture() instanceof brinetro.texture.UniformTexture) {
				brinetro.math.RGBColor c = ((brinetro.texture.UniformTexture) sel.get(0).getObject().getTexture()).diffuseColor;
				start = new java.awt.Color(Math.min(1f, Math.max(0f, c.getRed())), Math.min(1f, Math.max(0f, c.getGreen())), Math.min(1f, Math.max(0f, c.getBlue())));
			}
			java.awt.Color color = javax.swing.JColorChooser.showDialog(getComponent(), "Set Color", start);
			if (color != null)
				setSelectionColor(color);
		});
	}

	/** Gives the selected objects a uniform texture of the colour (one per colour, shared), as one undoable step. */
	public void setSelectionColor(java.awt.Color color) {
		String name = String.format("Color %02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
		brinetro.texture.Texture tex = null;
		for (int i = 0; i < theScene.getNumTextures(); i++)
			if (name.equals(theScene.getTexture(i).getName()))
				tex = theScene.getTexture(i);
		if (tex == null) {
			brinetro.texture.UniformTexture u = new brinetro.texture.UniformTexture();
			u.setName(name);
			u.diffuseColor = new brinetro.math.RGBColor(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f);
			theScene.addTexture(u);
			tex = u;
		}
		List<ObjectInfo> sel = new ArrayList<>();
		for (ObjectInfo info : selectedList())
			if (info.getObject().canSetTexture())
				sel.add(info);
		UndoRecord undo = snapshot(sel);
		for (ObjectInfo info : sel)
			info.setTexture(tex, new brinetro.texture.UniformMapping(info.getObject(), tex));
		shapesChanged(undo, sel);
	}

	/** Asks the diameter of the selected circle curve and sets it. */
	public void setCurveDiameterCommand() {
		onEventThread(() -> {
			List<ObjectInfo> sel = selectedList();
			if (sel.size() != 1 || !(sel.get(0).getObject() instanceof brinetro.object.Curve) || !((brinetro.object.Curve) sel.get(0).getObject()).isCircleShape())
				return;
			Vec3 v[] = ((brinetro.object.Curve) sel.get(0).getObject()).getVertexPositions();
			Double d = askPositive("Set circle diameter", "Diameter:", 2.0 * v[0].distance(centre(v)));
			if (d != null)
				setCurveDiameter(sel.get(0), d);
		});
	}

	private static Vec3 centre(Vec3 v[]) {
		Vec3 c = new Vec3();
		for (Vec3 p : v)
			c.add(p);
		c.scale(1.0 / v.length);
		return c;
	}

	/** Moves the vertices of a circle curve to the given diameter about its centre, as one undoable step. */
	public void setCurveDiameter(ObjectInfo info, double diameter) {
		brinetro.object.Curve curve = (brinetro.object.Curve) info.getObject();
		Vec3 v[] = curve.getVertexPositions(), c = centre(v);
		UndoRecord undo = snapshot(List.of(info));
		for (int i = 0; i < v.length; i++) {
			Vec3 d = v[i].minus(c);
			v[i] = c.plus(d.times(diameter / 2.0 / d.length()));
		}
		curve.setVertexPositions(v);
		shapesChanged(undo, List.of(info));
	}

	/** Corners of a square curve or square spline mesh, in order round the square. */
	private static Vec3[] squareCorners(brinetro.object.Object3D obj) {
		Vec3 v[] = ((brinetro.object.Mesh) obj).getVertexPositions();
		if (obj instanceof brinetro.object.SplineMesh) {
			int u = ((brinetro.object.SplineMesh) obj).getUSize();
			return new Vec3[] {v[0], v[u - 1], v[v.length - 1], v[v.length - u]};
		}
		return v;
	}

	/** Asks the side length of the selected square curve or square spline mesh and sets it. */
	public void setSquareSizeCommand() {
		onEventThread(() -> {
			List<ObjectInfo> sel = selectedList();
			if (sel.size() != 1)
				return;
			brinetro.object.Object3D obj = sel.get(0).getObject();
			if (!(obj instanceof brinetro.object.Curve && ((brinetro.object.Curve) obj).isSquareShape())
					&& !(obj instanceof brinetro.object.SplineMesh && ((brinetro.object.SplineMesh) obj).isSquareShape()))
				return;
			Vec3 c[] = squareCorners(obj);
			Double d = askPositive("Set square shape size", "Side length:", c[0].distance(c[1]));
			if (d != null)
				setSquareSize(sel.get(0), d);
		});
	}

	/** Scales a square curve or square spline mesh in its own plane about its centre to the given side length, as one undoable step. */
	public void setSquareSize(ObjectInfo info, double side) {
		brinetro.object.Mesh mesh = (brinetro.object.Mesh) info.getObject();
		Vec3 c[] = squareCorners(info.getObject()), centre = centre(c), n = c[1].minus(c[0]).cross(c[3].minus(c[0]));
		n.normalize();
		double scale = side / c[0].distance(c[1]);
		UndoRecord undo = snapshot(List.of(info));
		Vec3 v[] = mesh.getVertexPositions();
		for (int i = 0; i < v.length; i++) {
			Vec3 d = v[i].minus(centre), normal = n.times(d.dot(n));
			v[i] = centre.plus(normal).plus(d.minus(normal).times(scale));
		}
		mesh.setVertexPositions(v);
		shapesChanged(undo, List.of(info));
	}

	/** Opens the Set Group list (SetParentDialog), which moves the selected objects under the chosen one; undoable. */
	public void setObjectGroupCommand() {
		onEventThread(() -> {
			List<ObjectInfo> sel = selectedList();
			if (sel.isEmpty())
				return;
			UndoRecord undo = new UndoRecord(this, false);
			List<CoordinateSystem> coords = new ArrayList<>();
			for (ObjectInfo info : sel) {
				ObjectInfo parent = info.getParent();
				undo.addCommand(UndoRecord.SET_PARENT, new Object[] {info, parent, parent == null ? 0 : Arrays.asList(parent.getChildren()).indexOf(info)});
				coords.add(info.getCoords().duplicate());
			}
			brinetro.dialog.SetParentDialog dialog = new brinetro.dialog.SetParentDialog(this, "Set Group", new ArrayList<>(), false);
			dialog.setVisible(true);
			if (!dialog.isOkPressed())
				return;
			for (int i = 0; i < sel.size(); i++)
				undo.addCommand(UndoRecord.COPY_COORDS, new Object[] {sel.get(i).getCoords(), coords.get(i)});
			setUndoRecord(undo);
			rebuildItemList();
		});
	}

	// ---- builders, fabrication tools and the threads beside the window ----

	/** The Builders, Tools and Settings menus. */
	private void addFabricationMenus(JMenuBar bar) {
		JMenu settings = new JMenu("Settings");
		item(settings, "Machine Settings...", () -> new MachineSettingsDialog(this).display(), null);
		bar.add(settings);
		JMenu tools = new JMenu("Tools");
		item(tools, "Frame Design...", this::frameDesignCommand, null);
		item(tools, "Fabrication Validation...", this::fabricationValidationCommand, null);
		item(tools, "Kerf...", this::kerfCommand, null);
		tools.addSeparator();
		item(tools, "Add Text Tool Path...", this::addTextToolPathCommand, null);
		item(tools, "Add Script Object...", this::addScriptObjectCommand, null);
		bar.add(tools);
		JMenu builders = new JMenu("Builders");
		item(builders, "Metal Rack", () -> brinetro.wizard.MetalRack.generate(this), null);
		item(builders, "Jeep Gladiator Roof Rack", () -> brinetro.wizard.JeepGladiatorRoofRack.generate(this), null);
		item(builders, "Rivian R1 Front Bumper", () -> brinetro.wizard.RivianR1FrontBumper.generate(this), null);
		item(builders, "G-Wagon Front Bumper", () -> brinetro.wizard.GWagonFrontBumper.generate(this), null);
		item(builders, "Rancher Gate...", () -> brinetro.wizard.RancherGate.generate(this), null);
		bar.add(builders);
	}

	/** Opens the Frame Design panel at the right screen edge, the window making room for it until it closes. */
	public void frameDesignCommand() {
		FrameDesign design = new FrameDesign(this);
		java.awt.Rectangle bounds = getComponent().getBounds();
		design.setPrevBounds(bounds);
		int right = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().width - 300;
		if (bounds.x + bounds.width > right)
			setBounds(new java.awt.Rectangle(bounds.x, bounds.y, Math.max(400, right - bounds.x), bounds.height));
		design.optimise();
	}

	/** Asks for the cutting kerf width and redraws the kerf-compensated outlines of the tool paths. */
	public void kerfCommand() {
		String value = JOptionPane.showInputDialog(getComponent(), "Kerf width:", theScene.roundThree(theScene.getKerfSize()));
		if (value == null)
			return;
		try {
			double kerf = Double.parseDouble(value.trim());
			if (kerf < 0)
				throw new NumberFormatException();
			setKerf(kerf);
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(getComponent(), "The kerf width must be a number, 0 or more.", "Kerf", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Sets the scene's kerf width and recomputes the compensated outlines; a width of 0 drops them. */
	public void setKerf(double kerf) {
		theScene.setKerfSize(kerf);
		Kerf.reload(this);
		setModified();
		updateImage();
	}

	/** Adds text strokes as a tool path; with one tube selected the text goes onto the tube where it finds room. */
	public void addTextToolPathCommand() {
		String text = JOptionPane.showInputDialog(getComponent(), "Text:", "TEXT");
		if (text == null || text.trim().isEmpty())
			return;
		Collection<ObjectInfo> sel = getSelectedObjects();
		ObjectInfo tube = sel.size() == 1 && sel.iterator().next().getObject() instanceof brinetro.object.ArcObject ? sel.iterator().next() : null;
		addTextToolPath(text, tube);
	}

	/** Adds a text tool path, under the given tube (auto-placed on it) or flat at the origin when tube is null. */
	public ObjectInfo addTextToolPath(String text, ObjectInfo tube) {
		brinetro.object.TextToolPath path = new brinetro.object.TextToolPath(text);
		ObjectInfo info = new ObjectInfo(path, new CoordinateSystem(new brinetro.math.Vec3(), brinetro.math.Vec3.vz(), brinetro.math.Vec3.vy()), "Text " + text);
		if (tube != null) {
			tube.addChild(info, 0);
			info.setParent(tube);
			path.autoPlaceOnArcObject(info, tube);
		}
		addObject(info, new UndoRecord(this, false));
		setSelection(info);
		return info;
	}

	/** Adds a script object and opens its script editor. */
	public void addScriptObjectCommand() {
		ObjectInfo info = new ObjectInfo(new brinetro.object.ScriptObject(), new CoordinateSystem(new brinetro.math.Vec3(), brinetro.math.Vec3.vz(), brinetro.math.Vec3.vy()), "Script");
		addObject(info, new UndoRecord(this, false));
		setSelection(info);
		info.getObject().edit(this, info, () -> {
			info.clearCachedMeshes();
			updateImage();
		});
	}

	/** Shows the fabrication warnings and the price estimate of the visible tubes. */
	public void fabricationValidationCommand() {
		FabricationValidation validation = new FabricationValidation(this);
		StringBuilder text = new StringBuilder();
		List<Object> problems = new ArrayList<>(validation.getNotchErrors());
		problems.addAll(validation.getBendErrors());
		problems.addAll(validation.getPlateErrors());
		for (Object p : problems)
			text.append(p).append('\n');
		if (problems.isEmpty())
			text.append("No problems found.\n");
		java.util.Vector<java.util.Vector<String>> rows = validation.getPriceEstimate();
		String[][] cells = new String[rows.size() + 1][4];
		double total = 0;
		for (int i = 0; i < rows.size(); i++) {
			java.util.Vector<String> r = rows.get(i);
			cells[i][0] = r.get(0);
			for (int j = 1; j < 4; j++)
				cells[i][j] = theScene.roundThree(Double.parseDouble(r.get(j))) + (j == 1 && r.size() > 5 ? r.get(5) : "");
			total += Double.parseDouble(r.get(3));
		}
		cells[rows.size()] = new String[] {"Total", "", "", theScene.roundThree(total)};
		javax.swing.JTextArea area = new javax.swing.JTextArea(text.toString(), 8, 60);
		area.setEditable(false);
		javax.swing.JTable table = new javax.swing.JTable(cells, new String[] {"Item", "Quantity", "Unit Price", "Total"});
		table.getColumnModel().getColumn(0).setPreferredWidth(320);
		JPanel panel = new JPanel(new BorderLayout(6, 6));
		panel.add(new JScrollPane(area), BorderLayout.NORTH);
		JScrollPane tableScroll = new JScrollPane(table);
		tableScroll.setPreferredSize(new Dimension(600, 200));
		panel.add(tableScroll, BorderLayout.CENTER);
		JOptionPane.showMessageDialog(getComponent(), panel, "Fabrication Validation", JOptionPane.PLAIN_MESSAGE);
	}

	/** Stops the threads that run beside the window, then closes it. */
	@Override
	public void dispose() {
		offsetProcessor.shutdown();
		constraintSolver.shutdown();
		stopRpcServer();
		super.dispose();
	}

	// ---- tubes: arc tubes, tube and mesh conversions, extrusion, numeric editing ----

	/** The tube commands, in the Object menu (made here if no other part made it first). */
	private void addTubeMenu(JMenuBar bar) {
		JMenu menu = menu(bar, "Object");
		item(menu, "Create Arc Tube", this::createArcTubeCommand, null);
		item(menu, "Round Tube to Mesh", this::roundTubeToMeshCommand, null);
		item(menu, "Mesh to Round Tube", this::meshToRoundTubeCommand, null);
		item(menu, "Extrude Curve...", this::extrudeCurveCommand, null);
		item(menu, "Numeric Editor...", this::numericEditorCommand, null);
		item(menu, "Show / Hide Mirrors", mirrorToggle::toggle, null);
	}

	/** The first selected object, or null after telling the user that nothing is selected. */
	private ObjectInfo firstSelected() {
		int sel[] = getSelectedIndices();
		if (sel.length == 0) {
			JOptionPane.showMessageDialog(getComponent(), "Select an object first.");
			return null;
		}
		return theScene.getObject(sel[0]);
	}

	/** Adds info to the scene as one undoable step and selects it. */
	private void addAndSelect(ObjectInfo info) {
		addObject(info, new UndoRecord(this, false));
		setSelection(theScene.getNumObjects() - 1);
		updateImage();
	}

	/** An arc tube along the selected curve (same placement), or a default L-shaped tube when no plain curve is selected. */
	public void createArcTubeCommand() {
		int sel[] = getSelectedIndices();
		ObjectInfo src = (sel.length > 0 ? theScene.getObject(sel[0]) : null);
		ArcObject arc;
		CoordinateSystem coords;
		if (src != null && src.getObject() instanceof brinetro.object.Curve && !(src.getObject() instanceof ArcObject)) {
			brinetro.object.Curve c = (brinetro.object.Curve) src.getObject();
			arc = new ArcObject(c.getVertexPositions(), c.getSmoothness(), c.getSmoothingMethod(), false);
			coords = src.getCoords().duplicate();
		}
		else {
			arc = new ArcObject(new Vec3[] {new Vec3(0, 0, 0), new Vec3(20, 0, 0), new Vec3(20, 20, 0)}, new float[3], 0, false);
			coords = new CoordinateSystem();
		}
		arc.setScene(theScene);
		addAndSelect(new ObjectInfo(arc, coords, "Arc Tube"));
	}

	/** Adds a triangle-mesh copy of the selected arc tube. */
	public void roundTubeToMeshCommand() {
		ObjectInfo info = firstSelected();
		if (info == null)
			return;
		ObjectInfo mesh = (info.getObject() instanceof ArcObject ? new RoundTubeToMesh().getTubeGeometry(info) : null);
		if (mesh == null) {
			JOptionPane.showMessageDialog(getComponent(), "Select an arc tube.");
			return;
		}
		addAndSelect(mesh);
	}

	/** Adds an arc tube fitted to the selected tube-shaped triangle mesh. */
	public void meshToRoundTubeCommand() {
		ObjectInfo info = firstSelected();
		if (info == null)
			return;
		ObjectInfo arc = (info.getObject() instanceof brinetro.object.TriangleMesh ? new MeshToRoundTube(this).getArcFromTubeMeshSync(theScene, info) : null);
		if (arc == null) {
			JOptionPane.showMessageDialog(getComponent(), "Select a triangle mesh shaped like a round tube.");
			return;
		}
		addAndSelect(arc);
	}

	/** Asks a distance and adds the selected closed curve extruded into a capped prism. */
	public void extrudeCurveCommand() {
		ObjectInfo info = firstSelected();
		if (info == null)
			return;
		if (!(info.getObject() instanceof brinetro.object.Curve) || !((brinetro.object.Curve) info.getObject()).isClosed()) {
			JOptionPane.showMessageDialog(getComponent(), "Select a closed curve.");
			return;
		}
		String text = JOptionPane.showInputDialog(getComponent(), "Extrude distance:", "1.0");
		if (text == null)
			return;
		brinetro.object.TriangleMesh mesh;
		try {
			mesh = ExtrudeCurve.extrudeCurveToSolid((brinetro.object.Curve) info.getObject(), Double.parseDouble(text.trim()));
		}
		catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(getComponent(), "Not a number: " + text);
			return;
		}
		if (mesh == null) {
			JOptionPane.showMessageDialog(getComponent(), "The curve could not be extruded.");
			return;
		}
		addAndSelect(new ObjectInfo(mesh, info.getCoords().duplicate(), info.getName() + " Extrude"));
	}

	/** Opens the numeric segment editor on the selected arc tube. */
	public void numericEditorCommand() {
		ObjectInfo info = firstSelected();
		if (info == null)
			return;
		if (!(info.getObject() instanceof ArcObject)) {
			JOptionPane.showMessageDialog(getComponent(), "Select an arc tube.");
			return;
		}
		new NumericObjectEditor(this, info);
	}


	// ---- object editors ----

	/** Edit Object... in the Object menu (made here if no other part made it first); double-click in the object list does the same. */
	private void addObjectEditMenu(JMenuBar bar) {
		JMenu menu = menu(bar, "Object");
		item(menu, "Edit Object...", this::editObjectCommand, null);
		item(menu, "Add Constraint", this::addConstraintCommand, null);
		item(menu, "Add Folder", () -> addUnderSelection(new ObjectInfo(new brinetro.object.Folder(), new CoordinateSystem(), "Folder")), null);
		item(menu, "Add Dimension", this::addDimensionCommand, null);
		item(menu, "Add Bolt", () -> addAndSelect(new ObjectInfo(new brinetro.object.Bolt(2.0, 0.5), new CoordinateSystem(), "Bolt")), null);
		itemTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && itemTree.getPathForLocation(e.getX(), e.getY()) != null)
					editObjectCommand();
			}
		});
	}

	/** Opens the editor of the selected object, if exactly one editable object is selected. */
	public void editObjectCommand() {
		int sel[] = theScene.getSelection();
		if (sel.length != 1 || !theScene.getObject(sel[0]).getObject().isEditable())
			return;
		ObjectInfo info = theScene.getObject(sel[0]);
		info.getObject().edit(this, info, () -> {
			rebuildItemList();
			updateImage();
		});
	}

	/** Adds info as the child of the first selected object (at the top level when nothing is selected), undoable, and selects it. */
	private void addUnderSelection(ObjectInfo info) {
		int sel[] = getSelectedIndices();
		if (sel.length > 0) {
			ObjectInfo parent = theScene.getObject(sel[0]);
			info.setCoords(parent.getCoords().duplicate());
			parent.addChild(info, 0);
			info.setParent(parent);
		}
		addAndSelect(info);
	}

	/** A Constraint (its position locked) under the selected object, which the move and rotate tools then hold. */
	public void addConstraintCommand() {
		if (firstSelected() != null)
			addUnderSelection(new ObjectInfo(new brinetro.object.Constraint(), new CoordinateSystem(), "Constraint"));
	}

	/**
	 * A dimension between the centres of the two selected objects, end A anchored on the first so the
	 * constraint solver moves the second; its target starts at the present distance.
	 */
	public void addDimensionCommand() {
		List<ObjectInfo> sel = selectedList();
		if (sel.size() != 2) {
			JOptionPane.showMessageDialog(getComponent(), "Select two objects.");
			return;
		}
		brinetro.object.DimensionLinearObject dim = new brinetro.object.DimensionLinearObject(sel.get(0).getTranslatedBounds().getCenter(),
				sel.get(1).getTranslatedBounds().getCenter());
		dim.setAConnectObjectId(sel.get(0).getId());
		dim.setBConnectObjectId(sel.get(1).getId());
		dim.setAConnectMode(brinetro.object.DimensionLinearObject.CENTER);
		dim.setBConnectMode(brinetro.object.DimensionLinearObject.CENTER);
		dim.setPropertyValue(0, dim.getPointDistance());
		dim.setPropertyValue(8, true);
		addAndSelect(new ObjectInfo(dim, new CoordinateSystem(), "Dimension"));
	}

	// ---- robot arm and five-axis CAM ----

	/** Object → Robotic Arm, Tools → Arm Simulation and the CAM menu (Object and Tools made here if no other part made them first). */
	private void addArmMenus(JMenuBar bar) {
		item(menu(bar, "Object"), "Add Robotic Arm", this::addRoboticArmCommand, null);
		item(menu(bar, "Tools"), "Arm Simulation", this::armSimulationCommand, null);
		JMenu cam = new JMenu("CAM");
		item(cam, "Five Axis Finishing...", this::fiveAxisFinishingCommand, null);
		bar.add(cam);
	}

	/** Adds a robotic arm at the origin, selects it, frames the view on the scene and opens the arm's editor. */
	public ObjectInfo addRoboticArmCommand() {
		ObjectInfo info = new ObjectInfo(new brinetro.object.RoboticArm(), new CoordinateSystem(), "Robotic Arm");
		addAndSelect(info);
		frameCurrentViewWithCamera();
		editObjectCommand();
		return info;
	}

	/** Builds the simulated arm in the scene and shows its control dialog; closing the dialog removes the arm. */
	public brinetro.arms.ArmSimulation armSimulationCommand() {
		brinetro.arms.ArmSimulation sim = new brinetro.arms.ArmSimulation(this);
		sim.constructArm();
		updateTree();
		sim.showControlDialog(getComponent());
		return sim;
	}

	/** Asks the five-axis finishing options, then computes the 3+2 finishing pass on a worker thread and adds it as a tool path. */
	public void fiveAxisFinishingCommand() {
		brinetro.mill.FiveAxisFinishingPrompt prompt = new brinetro.mill.FiveAxisFinishingPrompt(this);
		if (!prompt.prompt())
			return;
		if (prompt.useSelection() && getSelectedIndices().length == 0) {
			JOptionPane.showMessageDialog(getComponent(), "Select the surfaces to machine first.");
			return;
		}
		// Router and bit sizes (ads.export_mill_5axis_* keys) come from the CAM settings file the prompt keeps its options in.
		java.util.Properties router = new java.util.Properties();
		File camFile = new File(Settings.getSettingsPath() + File.separator + "config" + File.separator + "cam.properties");
		if (camFile.isFile())
			try (java.io.InputStream in = new java.io.FileInputStream(camFile)) {
				router.load(in);
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		java.util.Properties bit = router;
		brinetro.ui.ProgressDialog progress = new brinetro.ui.ProgressDialog("Five Axis Finishing");
		progress.start();
		new Thread(() -> {
			try {
				java.util.Vector<brinetro.mill.SurfacePointContainer> pass = new brinetro.mill.ThreePlusTwoFunctions().calculateFinishingRoutingPassWithBC(this, router, bit,
						prompt.getPreferredC(), prompt.getPreferredB(), prompt.getAccuracy(), prompt.getDetail(), prompt.getStockOffset(), prompt.getDisplay(), true,
						prompt.getRestMachining(), prompt.useSelection(), prompt.getThreads(), new java.util.Vector<>(), Integer.parseInt(prompt.getToolName().substring(1)), true,
						progress, prompt.getCompactToolPath());
				if (pass.isEmpty())
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(getComponent(), "No surface to machine was found."));
			} finally {
				progress.close();
			}
		}, "FiveAxisFinishing").start();
	}

	// ---- fabrication exports: tube notch and bend G-code and PDFs, plate G-code, the export folder ----

	/** The export items, in the Fabrication menu (made here if no other part made it first). */
	private void addExportMenu(JMenuBar bar) {
		JMenu menu = menu(bar, "Fabrication");
		item(menu, "Export Tube Notch G-code", () -> new ExportTubeNotchGCode(this).exportArcTubeGCode(0.0, false, -1, null), null);
		item(menu, "Export Tube Notch PDF", () -> showExported(exportArcTubeNotchPDF()), null);
		item(menu, "Export Tube Bend G-code", () -> new ExportTubeBendGCode(this, false), null);
		item(menu, "Export Tube Bend PDF", () -> showExported(exportArcTubeBendPDF()), null);
		item(menu, "Export Plate G-code", () -> new ExportPolyTableGCode().exportGroupGCode(this), null);
		menu.addSeparator();
		item(menu, "Open Export Folder", this::loadExportFolder, null);
	}

	private void showExported(File f) {
		if (f != null)
			JOptionPane.showMessageDialog(getComponent(), "Wrote " + f.getAbsolutePath());
	}

	/** Writes the notch wrap templates PDF (tubenotches/<scene name>.pdf); null if not written. */
	public File exportArcTubeNotchPDF() {
		return new ExportTubeNotchPDF(this).exportArcTubeNotchPDF();
	}

	/** Writes the bend sheet PDF (tubebends/<scene name>.pdf); null if not written. */
	public File exportArcTubeBendPDF() {
		return new ExportTubeBendPDF(this).exportArcTubeBendPDF();
	}

	/** Opens <scene dir>/<scene name> in the desktop's file browser, or shows its path where that is not supported. */
	public void loadExportFolder() {
		File dir = ExportTubeNotchGCode.exportFolder(theScene);
		if (dir == null) {
			JOptionPane.showMessageDialog(getComponent(), "Save the scene first: exports go in a folder beside the scene file.");
			return;
		}
		dir.mkdirs();
		try {
			if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN)) {
				java.awt.Desktop.getDesktop().open(dir);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		JOptionPane.showMessageDialog(getComponent(), "Export folder:\n" + dir.getAbsolutePath());
	}

	// ---- analysis: OpenRadioss, CalculiX and OpenFOAM exports, impact analyses, crash objects ----

	/** The Analysis menu. */
	private void addAnalysisMenu(JMenuBar bar) {
		JMenu menu = new JMenu("Analysis");
		item(menu, "Export to OpenRadioss...", () -> new brinetro.fea.ExportRadioss(this).export(), null);
		item(menu, "Export to CalculiX...", () -> new brinetro.fea.ExportCalculix(this).export(), null);
		item(menu, "Export to OpenFOAM...", () -> new brinetro.fea.ExportOpenFOAMDialog(this).setVisible(true), null);
		menu.addSeparator();
		item(menu, "Add Crash Test Object", () -> addAndSelect(new ObjectInfo(new brinetro.object.CrashTestObject(), new CoordinateSystem(), "Crash Test")), null);
		item(menu, "Add Box Impactor", () -> addAndSelect(new ObjectInfo(new brinetro.object.CrashBoxImpactor(1, 1, 1), new CoordinateSystem(), "Box Impactor")), null);
		item(menu, "Add Cylinder Impactor", () -> addAndSelect(new ObjectInfo(new brinetro.object.CrashCylinderImpactor(1, 0.5, 0.5, 1), new CoordinateSystem(), "Cylinder Impactor")), null);
		item(menu, "Impact Analysis (Selected Object)", () -> new brinetro.fea.ImpactObjectAnalysis(new brinetro.fea.StructuralAnalysis(this)).simulate(selectedOrNull()), null);
		item(menu, "Plane Impact Analysis", () -> new brinetro.fea.PlaneImpactAnalysis(new brinetro.fea.StructuralAnalysis(this)).simulate(selectedOrNull()), null);
		menu.addSeparator();
		item(menu, "Structural Analysis Defaults...", () -> new brinetro.fea.StructuralAnalysisDefaultsDialog(this).prompt(), null);
		bar.add(menu);
	}

	/** The first selected object, or null (the analysis then picks the scene's first mesh or tube). */
	private ObjectInfo selectedOrNull() {
		int sel[] = getSelectedIndices();
		return sel.length == 0 ? null : theScene.getObject(sel[0]);
	}
	// ---- notches, tabs, bend markers and pie cuts (NotchIntersections, NotchBentTubeAsPieCuts) ----

	/** The notch and bend items, in the Fabrication menu (made here if no other part made it first). */
	private void addNotchMenu(JMenuBar bar) {
		JMenu menu = menu(bar, "Fabrication");
		item(menu, "Notch Intersections Angled", this::notchTubeIntersectionsAngledCommand, null);
		item(menu, "Notch Intersections Angled Multiple", this::notchMultipleTubeIntersectionsAngledCommand, null);
		item(menu, "Notch Intersections Inner", this::notchTubeIntersectionsInnerCommand, null);
		item(menu, "Notch Intersections Outer", this::notchTubeIntersectionsOuterCommand, null);
		item(menu, "Notch Tube Ends", this::notchTubeEndsOuterCommand, null);
		item(menu, "Merge Notches", this::mergeNotchIntersectionCommand, null);
		item(menu, "Perforate Notch", this::perforateNocthCommand, null);
		item(menu, "Add Tabs and Slots to Notch", this::addTabsToNotchCommand, null);
		item(menu, "Set Tab Width...", () -> new brinetro.dialogs.SetTabSlotWidthDialog(getComponent()), null);
		menu.addSeparator();
		item(menu, "Bend Markers: Pierce Single", this::addBendMarkersCommand, null);
		item(menu, "Bend Markers: Pierce Dual", this::addBendMarkersDualCommand, null);
		item(menu, "Bend Markers: Engrave Single", this::addBendMarkerEngraveCommand, null);
		item(menu, "Bend Markers: Engrave Dual", this::addBendMarkerEngraveDualCommand, null);
		item(menu, "Pie Cuts on Bent Tube", this::notchBentTubeAsPieCutsCommand, null);
	}

	/** A notcher that runs later on the Swing thread when called on it, and finishes before it returns otherwise. */
	private NotchIntersections notcher() {
		NotchIntersections n = new NotchIntersections(theScene, this);
		n.setBlocking(!SwingUtilities.isEventDispatchThread());
		return n;
	}

	/** Angled copes of the selected tubes, those at one end merged into one. */
	public void notchTubeIntersectionsAngledCommand() {
		notcher().notchSelectedIntersectionsMulti(theScene);
	}

	/** Angled copes of the selected tubes, one for each tube an end meets. */
	public void notchMultipleTubeIntersectionsAngledCommand() {
		notcher().notchSelectedIntersections(theScene, true, false);
	}

	public void notchTubeIntersectionsInnerCommand() {
		notcher().notchSelectedIntersections(theScene, false, true);
	}

	public void notchTubeIntersectionsOuterCommand() {
		notcher().notchSelectedIntersections(theScene, false, false);
	}

	/** Ring notches on the outer wall at the uncoped ends of the selected round and square tubes. */
	public void notchTubeEndsOuterCommand() {
		UndoRecord undo = new UndoRecord(this, false);
		NotchIntersections n = notcher();
		for (ObjectInfo info : getSelectedObjects())
			n.notchEnds(theScene, true, info, undo);
	}

	public void mergeNotchIntersectionCommand() {
		if (notcher().mergeIntersectingNotches() == null && SwingUtilities.isEventDispatchThread())
			JOptionPane.showMessageDialog(getComponent(), "Select two or more notches of the same tube end.");
	}

	public void perforateNocthCommand() {
		if (notcher().perforateNotch(8).isEmpty() && SwingUtilities.isEventDispatchThread())
			JOptionPane.showMessageDialog(getComponent(), "Select a notch of a tube.");
	}

	public void addTabsToNotchCommand() {
		notcher().addTabsToNotchImproved(theScene, -1);
	}

	private void bendMarkers(boolean dual, boolean engrave) {
		UndoRecord undo = new UndoRecord(this, false);
		NotchIntersections n = notcher();
		for (ObjectInfo info : getSelectedObjects())
			n.addBendMarkers(info, dual, engrave, undo);
	}

	public void addBendMarkersCommand() {
		bendMarkers(false, false);
	}

	public void addBendMarkersDualCommand() {
		bendMarkers(true, false);
	}

	public void addBendMarkerEngraveCommand() {
		bendMarkers(false, true);
	}

	public void addBendMarkerEngraveDualCommand() {
		bendMarkers(true, true);
	}

	public void notchBentTubeAsPieCutsCommand() {
		new NotchBentTubeAsPieCuts().addCutsToSelection(this);
	}

	// ---- language window, RPC server for outside tools, selection to code ----

	private brinetro.gen.GenInterface rpcInterface;

	/** Tools → Language Interface, Start / Stop RPC Server and Selection to Code (Tools made here if no other part made it first). */
	private void addLanguageMenu(JMenuBar bar) {
		JMenu tools = menu(bar, "Tools");
		item(tools, "Language Interface...", this::languageInterfaceCommand, null);
		item(tools, "Start RPC Server", () -> {
			try {
				JOptionPane.showMessageDialog(getComponent(), "RPC server at http://127.0.0.1:" + startRpcServer() + " (/health, /commands, /rpc)");
			} catch (java.io.IOException e) {
				JOptionPane.showMessageDialog(getComponent(), "Could not start the RPC server: " + e.getMessage(), "RPC Server", JOptionPane.ERROR_MESSAGE);
			}
		}, null);
		item(tools, "Stop RPC Server", this::stopRpcServer, null);
		item(tools, "Selection to Code", () -> SelectionToCode.go(this), null);
	}

	/** Opens the language window at the right of the screen; this window makes room for it and gets its bounds back when it closes. */
	public LanguageInterface languageInterfaceCommand() {
		LanguageInterface language = new LanguageInterface(this);
		java.awt.Rectangle bounds = getComponent().getBounds();
		language.setPrevBounds(bounds);
		int right = java.awt.Toolkit.getDefaultToolkit().getScreenSize().width * 2 / 3;
		if (bounds.x + bounds.width > right)
			setBounds(new java.awt.Rectangle(bounds.x, bounds.y, Math.max(400, right - bounds.x), bounds.height));
		language.displayTerminal();
		return language;
	}

	/** Starts the command server on 127.0.0.1 at the port of the setting "rpc.port" (default 8765) and returns the port. */
	public int startRpcServer() throws java.io.IOException {
		if (rpcInterface == null)
			rpcInterface = new brinetro.gen.GenInterface(this);
		rpcInterface.startRpcServer(Integer.parseInt(brinetro.gen.HttpJson.setting("rpc.port", "8765")));
		return rpcInterface.getRpcPort();
	}

	public void stopRpcServer() {
		if (rpcInterface != null)
			rpcInterface.stopRpcServer();
	}
}
