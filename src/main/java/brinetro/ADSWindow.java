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
		layoutViews();

		itemTree.setRootVisible(false);
		itemTree.setShowsRootHandles(true);
		itemTree.addTreeSelectionListener(e -> treeSelectionChanged());
		JScrollPane treeScroll = new JScrollPane(itemTree);
		treeScroll.setMinimumSize(new Dimension(150, 100));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, createSidePanel(treeScroll), viewsPanel);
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
		view.addSeparator();
		JCheckBoxMenuItem dark = new JCheckBoxMenuItem("Dark Theme", ThemeManager.isDarkMode());
		dark.addActionListener(e -> setDarkTheme(dark.isSelected()));
		view.add(dark);
		bar.add(view);

		addFabricationMenus(bar);
		addTubeMenu(bar);

		JMenu help = new JMenu("Help");
		item(help, "Troubleshoot...", () -> new Troubleshoot(this), null);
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
		BrineTro.getPreferences().setDarkTheme(dark);
		BrineTro.getPreferences().savePreferences();
		updateImage();
	}

	/** Enables Undo and Redo as their stacks allow. */
	public void updateMenus() {
		SwingUtilities.invokeLater(() -> {
			undoItem.setEnabled(!undoStack.isEmpty());
			redoItem.setEnabled(!redoStack.isEmpty());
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
			if (parent != null && !gone.contains(parent)) {
				parent.removeChild(o);
				o.setParent(null);
			}
			theScene.removeObject(i);
			if (undo != null)
				undo.addCommandAtBeginning(UndoRecord.ADD_OBJECT, new Object[] {o, i, gone.contains(parent) ? null : parent});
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
		updateImage();
	}

	/** The object list, for tests and the side panel. */
	public Component getItemList() {
		return itemTree;
	}

	// ---- undo ----

	public void setUndoRecord(UndoRecord undo) {
		undoStack.push(undo);
		redoStack.clear();
		setModified();
		updateMenus();
	}

	public void undoCommand() {
		if (undoStack.isEmpty())
			return;
		redoStack.push(undoStack.pop().execute());
		afterUndoRedo();
	}

	public void redoCommand() {
		if (redoStack.isEmpty())
			return;
		undoStack.push(redoStack.pop().execute());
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
	}

	public boolean isModified() {
		return modified;
	}

	public void clearModified() {
		modified = false;
		SwingUtilities.invokeLater(this::updateTitle);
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
		BThreeSplitPane side = new BThreeSplitPane(swingWidget(treeScroll), tools.createHiddenVerticalScrollPane(),
				swingWidget(new JScrollPane(propertiesText)));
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

	/** Shows the name, type, position, rotation and size of the selected object (or how many are selected). */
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
		});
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

	/** Sets the scene's kerf width and recomputes the compensated outlines. */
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
		super.dispose();
	}

	// ---- tubes: arc tubes, tube and mesh conversions, extrusion, numeric editing ----

	/** The tube commands, in the Object menu (made here if no other part made it first). */
	private void addTubeMenu(JMenuBar bar) {
		JMenu menu = null;
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu(i) != null && "Object".equals(bar.getMenu(i).getText()))
				menu = bar.getMenu(i);
		if (menu == null) {
			menu = new JMenu("Object");
			bar.add(menu);
		}
		else
			menu.addSeparator();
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
		JMenu menu = null;
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu(i) != null && "Object".equals(bar.getMenu(i).getText()))
				menu = bar.getMenu(i);
		if (menu == null) {
			menu = new JMenu("Object");
			bar.add(menu);
		}
		item(menu, "Edit Object...", this::editObjectCommand, null);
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
}
