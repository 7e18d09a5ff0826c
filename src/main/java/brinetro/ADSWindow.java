package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.object.ObjectInfo;
import brinetro.ui.EditingWindow;
import brinetro.ui.ThemeManager;
import buoy.widget.BFrame;
import buoy.widget.BMenuItem;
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
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, viewsPanel);
		split.setDividerLocation(220);
		frame.getContentPane().add(split, BorderLayout.CENTER);
		frame.setJMenuBar(createMenuBar());
		rebuildItemList();
		updateTitle();
		updateMenus();
		frame.setSize(1280, 860);
		frame.setLocationByPlatform(true);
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
		item(file, "New", () -> BrineTro.newWindow(new Scene()), ctrl(KeyEvent.VK_N));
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
}
