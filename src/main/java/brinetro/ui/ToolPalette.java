package brinetro.ui;

import buoy.event.KeyPressedEvent;
import buoy.event.MouseClickedEvent;
import buoy.event.MouseEnteredEvent;
import buoy.event.MouseExitedEvent;
import buoy.event.MouseMovedEvent;
import buoy.event.MousePressedEvent;
import buoy.event.RepaintEvent;
import buoy.event.ToolTipEvent;
import buoy.widget.BToolTip;
import buoy.widget.CustomWidget;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.Vector;

/**
 * A grid of tool buttons, a given number of columns wide. Pressing a button deactivates the selected
 * tool, activates the pressed one and tells the ToolPaletteChange listener. The painting, mouse, key
 * and tool tip handlers are linked by name, so a subclass that declares handlers of the same names
 * gets them called instead.
 */
public class ToolPalette extends CustomWidget {

	private final int columns;
	private final Vector<EditingTool> tools = new Vector<>();
	private int selected, lastSelected, defaultTool;
	private boolean alwaysActivate;
	private ToolPaletteChange change;
	private Dimension minimum;

	/**
	 * @param width the number of columns
	 * @param height the number of rows shown before tools are added
	 */
	public ToolPalette(int width, int height) {
		columns = Math.max(1, width);
		getComponent().setPreferredSize(new Dimension(columns * cellSize() + 2 * ThemeManager.getPaletteMargin(),
				Math.max(1, height) * cellSize() + 2 * ThemeManager.getPaletteMargin()));
		getComponent().setFocusable(true);
		addEventLink(RepaintEvent.class, this, "paint");
		addEventLink(MousePressedEvent.class, this, "mousePressed");
		addEventLink(MouseClickedEvent.class, this, "mouseClicked");
		addEventLink(MouseEnteredEvent.class, this, "mouseEntered");
		addEventLink(MouseExitedEvent.class, this, "mouseExited");
		addEventLink(MouseMovedEvent.class, this, "mouseMoved");
		addEventLink(ToolTipEvent.class, this, "showToolTip");
		addEventLink(KeyPressedEvent.class, this, "keyPressed");
	}

	private static int cellSize() {
		return 32 + 2 * ThemeManager.getButtonMargin();
	}

	/** Places the buttons in rows of the palette's width and sizes the palette to hold them. */
	private void layoutTools() {
		int margin = ThemeManager.getPaletteMargin(), cell = cellSize();
		for (int i = 0; i < tools.size(); i++)
			tools.get(i).getButton().setPosition(margin + ThemeManager.getButtonMargin() + (i % columns) * cell,
					margin + ThemeManager.getButtonMargin() + (i / columns) * cell);
		int rows = Math.max(1, (tools.size() + columns - 1) / columns);
		Dimension d = getComponent().getPreferredSize();
		getComponent().setPreferredSize(new Dimension(Math.max(d.width, columns * cell + 2 * margin), Math.max(d.height, rows * cell + 2 * margin)));
		invalidateSize();
		repaint();
	}

	public void addTool(EditingTool tool) {
		tools.add(tool);
		if (tools.size() == 1)
			tool.activate();
		layoutTools();
	}

	public void addTool(int position, EditingTool tool) {
		tools.add(position, tool);
		if (tools.size() == 1)
			tool.activate();
		else {
			if (position <= selected)
				selected++;
			if (position <= lastSelected)
				lastSelected++;
			if (position <= defaultTool)
				defaultTool++;
		}
		layoutTools();
	}

	/** Adds a tool; this palette has no groups, so the group name is not used. */
	public void addTool(String group, EditingTool tool) {
		addTool(tool);
	}

	public int getNumTools() {
		return tools.size();
	}

	public EditingTool getTool(int index) {
		return tools.get(index);
	}

	public EditingTool getDefaultTool() {
		return defaultTool < tools.size() ? tools.get(defaultTool) : null;
	}

	public void setDefaultTool(EditingTool tool) {
		if (tools.contains(tool))
			defaultTool = tools.indexOf(tool);
	}

	public int getSelection() {
		return selected;
	}

	/** Records the selected index without activating anything. */
	public void setSelectedIndex(int index) {
		selected = index;
	}

	public EditingTool getSelectedTool() {
		return selected >= 0 && selected < tools.size() ? tools.get(selected) : null;
	}

	public int getLastSelected() {
		return lastSelected;
	}

	/** Activates the tool at the index and tells the listener. */
	public void setSelected(int index) {
		selected = index;
		EditingTool t = getSelectedTool();
		if (t != null) {
			t.activate();
			if (change != null)
				change.toolChanged(t);
		}
		repaint();
	}

	/** Makes the given tool the selected one, as if its button were pressed. */
	public void selectTool(EditingTool tool) {
		int index = tools.indexOf(tool);
		if (index < 0)
			return;
		choose(index);
	}

	private void choose(int index) {
		EditingTool prev = getSelectedTool();
		if (prev != null)
			prev.deactivate();
		lastSelected = index;
		setSelected(index);
	}

	/** Switches between the default tool and the tool chosen last. */
	public void toggleDefaultTool() {
		int index = selected == lastSelected ? defaultTool : lastSelected;
		if (index < 0 || index >= tools.size())
			return;
		EditingTool prev = getSelectedTool();
		if (prev != null)
			prev.deactivate();
		setSelected(index);
	}

	public void setToolPaletteChange(ToolPaletteChange listener) {
		change = listener;
	}

	/** When true, pressing the selected tool's button activates it again. */
	public void setAlwaysActivate(boolean always) {
		alwaysActivate = always;
	}

	@Override
	public Dimension getPreferredSize() {
		return getComponent().getPreferredSize();
	}

	@Override
	public Dimension getMinimumSize() {
		return minimum != null ? minimum : getPreferredSize();
	}

	@Override
	public void setMinimumSize(Dimension size) {
		minimum = size;
		super.setMinimumSize(size);
	}

	private int findTool(Point p) {
		for (int i = 0; i < tools.size(); i++) {
			ToolButton b = tools.get(i).getButton();
			Point pos = b.getPosition();
			if (p.x >= pos.x && p.y >= pos.y && p.x < pos.x + b.getWidth() && p.y < pos.y + b.getHeight())
				return i;
		}
		return -1;
	}

	protected void paint(RepaintEvent ev) {
		Graphics2D g = ev.getGraphics();
		g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
		for (EditingTool t : tools)
			t.getButton().paint(g);
	}

	protected void mousePressed(MousePressedEvent e) {
		int i = findTool(e.getPoint());
		if (i >= 0 && (i != selected || alwaysActivate))
			choose(i);
	}

	protected void mouseClicked(MouseClickedEvent e) {
		int i = findTool(e.getPoint());
		if (i < 0)
			return;
		if (e.getClickCount() == 1)
			tools.get(i).iconSingleClicked(e);
		else if (e.getClickCount() == 2)
			tools.get(i).iconDoubleClicked();
	}

	protected void mouseEntered(MouseEnteredEvent e) {
		highlight(findTool(e.getPoint()));
	}

	protected void mouseExited(MouseExitedEvent e) {
		highlight(-1);
	}

	protected void mouseMoved(MouseMovedEvent e) {
		highlight(findTool(e.getPoint()));
	}

	private void highlight(int index) {
		for (int i = 0; i < tools.size(); i++)
			tools.get(i).getButton().setHighlighted(i == index);
		repaint();
	}

	protected void showToolTip(ToolTipEvent e) {
		int i = findTool(e.getPoint());
		String text = i < 0 ? null : tools.get(i).getToolTipText();
		if (text == null)
			BToolTip.hide();
		else
			new BToolTip(text).processEvent(e);
	}

	/** The arrow keys choose the previous or next tool. */
	public void keyPressed(KeyPressedEvent e) {
		int code = e.getKeyCode();
		if (tools.isEmpty() || (code != KeyEvent.VK_LEFT && code != KeyEvent.VK_UP && code != KeyEvent.VK_RIGHT && code != KeyEvent.VK_DOWN))
			return;
		int step = code == KeyEvent.VK_LEFT || code == KeyEvent.VK_UP ? -1 : 1;
		choose((selected + step + tools.size()) % tools.size());
	}
}
