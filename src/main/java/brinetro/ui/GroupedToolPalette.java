package brinetro.ui;

import buoy.event.KeyPressedEvent;
import buoy.event.MouseClickedEvent;
import buoy.event.MouseEnteredEvent;
import buoy.event.MouseMovedEvent;
import buoy.event.MousePressedEvent;
import buoy.event.RepaintEvent;
import buoy.event.ToolTipEvent;
import buoy.widget.BScrollBar;
import buoy.widget.BScrollPane;
import buoy.widget.BToolTip;
import buoy.widget.Widget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JViewport;

/**
 * A {@link ToolPalette} variant that supports tool grouping.
 *
 * <p>Tools can be added to named groups. Each group can be collapsed/expanded via
 * {@link #setGroupCollapsed(String, boolean)}. Groups are rendered top-to-bottom in insertion order.</p>
 */
public class GroupedToolPalette extends ToolPalette
{
  /**
   * Debug output is on only when the JVM runs with -Dads.native.debug=true; it is read once at
   * class load.
   */
  private static final boolean NATIVE_DEBUG = Boolean.getBoolean("ads.native.debug");

  private static void dbg(String msg)
  {
    if (!NATIVE_DEBUG)
      return;
    try { System.err.println("[GroupedToolPalette] " + msg); } catch (Throwable ignored) { }
  }

  /**
   * Prints the throwable's class, message and stack trace. Any failure while printing is swallowed
   * so logging can never break painting or layout.
   */
  private static void dbg(Throwable t, String msg)
  {
    if (!NATIVE_DEBUG)
      return;
    try
    {
      System.err.println("[GroupedToolPalette] " + msg + " -> " + (t == null ? "null" : (t.getClass().getName() + ": " + t.getMessage())));
      if (t != null)
        t.printStackTrace(System.err);
    }
    catch (Throwable ignored) { }
  }

  /**
   * One named section of the palette. Tools are kept in insertion order, and headerRect is
   * rewritten by every relayout.
   */
  private static class ToolGroup
  {
    final String name;
    final Vector<EditingTool> tools = new Vector<EditingTool>();
    boolean collapsed = false;
    final Rectangle headerRect = new Rectangle();

    ToolGroup(String name)
    {
      this.name = name;
    }
  }

  private final Vector<ToolGroup> groups = new Vector<ToolGroup>();
  private final Vector<EditingTool> allTools = new Vector<EditingTool>();

  // Number of tool columns, and the number of cell rows covered by the laid-out content.
  private int width;
  private int height;

  private int numTools;
  private int selected;
  private int lastSelected;
  private int defaultTool;
  private Dimension maxsize;

  private int headerHeightPx = 18;
  // Keep a stable header height to prevent vertical jumping/oscillation due to font metric
  // variations between paint/validation phases.
  private int stableHeaderHeightPx = 18;
  private transient Font headerMetricsFont = null;
  private final int headerLeftPad = 6;
  private final int headerRightPad = 6;
  private final int headerTopPad = 3;
  private final int headerBottomPad = 3;
  private final int headerToIconsGapPx = 0;

  // Cached preferred size based on visible (expanded) controls
  private Dimension cachedPreferred = null;
  // Stable cell metrics to prevent jitter caused by transient zero-size probes
  private int stableCellW = 0;
  private int stableCellH = 0;

  private ToolPaletteChange toolPaletteChange = null;
  private boolean alwaysActivate = false;

  // Hover state for group header buttons (index into groups)
  private int hoveredHeaderIndex = -1;

  // Header button hover colors
  private static final Color HEADER_BG_NORMAL_COLOR = new Color(220, 220, 220);
  private static final Color HEADER_BG_HOVER_COLOR  = new Color(0.26f, 0.50f, 0.94f);
  private static final Color HEADER_TEXT_NORMAL_COLOR = new Color(60, 60, 60);
  private static final Color HEADER_TEXT_HOVER_COLOR  = new Color(255, 255, 255);
  private static final Color HEADER_TRI_NORMAL_COLOR  = new Color(120, 120, 120);
  private static final Color HEADER_TRI_HOVER_COLOR   = new Color(255, 255, 255);

  // To prevent a quick double-toggle (collapse then immediate re-expand), debounce header clicks.
  private long lastHeaderToggleMs = 0L;
  private int lastHeaderToggleIndex = -1;
  private int lastHeaderToggleX = Integer.MIN_VALUE;
  private int lastHeaderToggleY = Integer.MIN_VALUE;

  // Optional minimum size override for the palette.
  private Dimension minimumSize = null;


  /**
   * Maps a point to the index of the group whose header band contains it, or -1. This must walk
   * the same vertical layout as relayout(), with the same header height, zero gap and ceil row
   * count. Only y is tested, so a header spans the full width. Example: 5 tools with width 3 gives
   * (5+2)/3 = 2 rows.
   */
  private int findClickedHeader(Point p)
  {
    if (p == null)
      return -1;
    // Need up-to-date header rects
    if (cachedPreferred == null)
      relayout();
    int paletteMargin = ThemeManager.getPaletteMargin();
    int headerH = headerTopPad + headerHeightPx + headerBottomPad;
    int y = paletteMargin;
    for (int gi = 0; gi < groups.size(); gi++)
    {
      ToolGroup g = groups.get(gi);
      int top = y;
      int bottom = y + headerH;
      if (p.y >= top && p.y < bottom)
        return gi;
      y += headerH;
      if (!g.collapsed)
      {
        if (g.tools.size() > 0)
          y += headerToIconsGapPx;
        // Spacing between groups is intentionally 0 (groups should be contiguous)
        int rows = (g.tools.size() + width - 1) / width;
        // Math.max(1, ...) keeps the walk advancing even before a real cell height is known.
        y += rows * Math.max(1, maxsize.height);
      }
    }
    return -1;
  }


  @Override
  public int getLastSelected()
  {
    return lastSelected;
  }

  /**
   * Activates the tool at m and notifies the listener; the previously selected tool is not
   * deactivated here.
   */
  @Override
  public void setSelected(int m)
  {
    selected = m;
    repaint();
    EditingTool t = getTool(selected);
    if (t != null)
      t.activate();
    if (toolPaletteChange != null && t != null)
      toolPaletteChange.toolChanged(t);
  }

  /**
   * Creates a grouped tool palette grid.
   *
   * @param width  number of tool columns
   * @param height initial number of rows
   */
  public GroupedToolPalette(int width, int height)
  {
    super(width, height);
    this.width = width;
    this.height = height;
    numTools = 0;
    selected = 0;
    defaultTool = 0;
    maxsize = new Dimension(0, 0);
    // Use a bold version of the component font for header rendering.
    try
    {
      Font f = getComponent().getFont();
      if (f != null)
        getComponent().setFont(f.deriveFont(Font.BOLD));
    }
    catch (Throwable ignored) { }
    ensureHeaderMetrics();
    // Seeds the stable height with the first measurement so later measurements can only raise it.
    stableHeaderHeightPx = headerHeightPx;
    setBackground(ThemeManager.getPaletteBackgroundColor());
  }

  private transient BScrollPane owningScrollPane = null;

    /** Creates a vertical scroll pane hosting this palette with both scrollbars hidden. */
    public BScrollPane createHiddenVerticalScrollPane()
    {
      BScrollPane sp = new BScrollPane(this, BScrollPane.SCROLLBAR_NEVER, BScrollPane.SCROLLBAR_NEVER);
      owningScrollPane = sp;
      try { sp.setForceWidth(true); } catch (Throwable ignored) { }
      try { sp.setForceHeight(false); } catch (Throwable ignored) { }
      // Allow vertical wheel scrolling even though scrollbars are hidden.
      try { sp.setAllowVerticalScrollWithoutScrollbar(true); } catch (Throwable ignored) { }
      // Give wheel scrolling a reasonable step size when scrollbars are hidden.
      try { sp.getVerticalScrollBar().setUnitIncrement(24); } catch (Throwable ignored) { }
		try {
			// Raw AWT wheel scrolling for the grouped tool palette: move the vertical scroll bar value directly.
			MouseWheelListener mw = new MouseWheelListener() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent e) {
					try {
						int rot = e.getWheelRotation(); // +1 = down, -1 = up
						if (rot == 0)
							return;

						BScrollBar vb = sp.getVerticalScrollBar();
						if (vb == null)
							return;

						int cur = vb.getValue();
						int units = 1;
						try {
							units = Math.max(1, e.getScrollAmount());
						} catch (Throwable ignored) {
						}
						int delta;
						try {
							if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
								// Block scrolling moves 48 px per notch; otherwise the step is
								// notches × scroll amount × 8. Example: rotation 1 with amount 3
								// moves 24 px.
								delta = rot * 48;
							} else {
								delta = rot * units * 8;
							}
						} catch (Throwable t) {
							delta = rot * units * 8;
						}

						int max = vb.getMaximum();
						int ext = vb.getExtent();
						// The value is clamped to [0, maximum - extent]; a negative difference is
						// treated as 0.
						int maxScroll = Math.max(0, max - ext);

						int nv = cur + delta;
						if (nv < 0)
							nv = 0;
						if (nv > maxScroll)
							nv = maxScroll;
						// At either end nothing changes and the event is left unconsumed.
						if (nv == cur)
							return;

						vb.setValue(nv);

						e.consume();
					} catch (Throwable t) {
						dbg(t, "mouseWheelMoved failed");
					}
				}
			};

			// Listeners are attached to the Swing components, not the Buoy wrappers.
			// - palette: for event coordinates
			// - scroll pane content: ensures wheel is captured even when the pointer is over
			//   the viewport/blank area
			// - vertical scrollbar: ensures wheel is captured over the scrollbar too
			try { getComponent().addMouseWheelListener(mw); } catch (Throwable ignored) { }
			// The same listener is attached to the palette, the scroll pane and the vertical bar,
			// so the wheel is caught wherever the pointer is.
			try { sp.getComponent().addMouseWheelListener(mw); } catch (Throwable ignored) { }
			try { sp.getVerticalScrollBar().getComponent().addMouseWheelListener(mw); } catch (Throwable ignored) { }
			} catch (Throwable ignored) {
			}

    return sp;
	    }

  /**
   * Call this after any change to the preferred size. It does nothing until
   * createHiddenVerticalScrollPane() has run.
   */
  private void refreshOwningScrollPane()
  {
    // Relayout and revalidate the owning BScrollPane, keeping the current scroll position.
    try
    {
      BScrollPane sp = owningScrollPane;
      if (sp == null)
        return;

      // The old value is read before layout, because layout can change the scroll range and the
      // value.
      int oldV = 0;
      try
      {
        BScrollBar vb = sp.getVerticalScrollBar();
        if (vb != null)
          oldV = vb.getValue();
      }
      catch (Throwable tt) { dbg(tt, "refreshOwningScrollPane: read old scroll failed"); }

      try { sp.layoutChildren(); } catch (Throwable tt) { dbg(tt, "refreshOwningScrollPane: layoutChildren() failed"); }
      try { sp.refreshLayout(); } catch (Throwable ignored) { }

      try
      {
        Component sc = sp.getComponent();
        if (sc != null)
        {
          sc.invalidate();
          sc.validate();
          sc.repaint();
        }
      }
      catch (Throwable tt) { dbg(tt, "refreshOwningScrollPane: component validate/repaint failed"); }

      // Restore scroll position, clamped to the new range
      try
      {
        BScrollBar vb = sp.getVerticalScrollBar();
        if (vb != null)
        {
          // Restores the old position clamped to the new range. Example: an old value of 300 with
          // a new range maximum of 120 gives 120.
          int max = Math.max(0, vb.getMaximum() - vb.getExtent());
          int nv = Math.min(Math.max(0, oldV), max);
          if (nv != vb.getValue())
            vb.setValue(nv);
        }
      }
      catch (Throwable tt) { dbg(tt, "refreshOwningScrollPane: restore scroll failed"); }

      try { sp.repaint(); } catch (Throwable ignored) { }
    }
    catch (Throwable tt) { dbg(tt, "refreshOwningScrollPane failed"); }
  }


  /** Install a ToolPaletteChange listener. */
  @Override
  public void setToolPaletteChange(ToolPaletteChange t)
  {
    toolPaletteChange = t;
  }

  /**
   * Collapse/expand a group by name.
   */
  public void setGroupCollapsed(String groupName, boolean collapsed)
  {
    if (groupName == null)
      return;
    for (int i = 0; i < groups.size(); i++)
    {
      ToolGroup g = groups.get(i);
      if (g != null && groupName.equals(g.name))
      {
        g.collapsed = collapsed;
        invalidatePreferredSize();
        relayout();
        repaint();
        refreshOwningScrollPane();
        return;
      }
    }
    refreshOwningScrollPane();
  }

  public void collapseGroup(String groupName)
  {
    setGroupCollapsed(groupName, true);
  }

  public void expandGroup(String groupName)
  {
    setGroupCollapsed(groupName, false);
  }

  /**
   * Collapse multiple groups in one relayout pass.
   */
  public void collapseGroups(String... groupNames)
  {
    if (groupNames == null)
      return;
    boolean changed = false;
    for (int n = 0; n < groupNames.length; n++)
    {
      String name = groupNames[n];
      if (name == null)
        continue;
      for (int i = 0; i < groups.size(); i++)
      {
        ToolGroup g = groups.get(i);
        if (g != null && name.equals(g.name))
        {
          if (!g.collapsed)
          {
            g.collapsed = true;
            changed = true;
          }
          break;
        }
      }
    }
    if (changed)
    {
      invalidatePreferredSize();
      relayout();
      repaint();
      refreshOwningScrollPane();
    }
    else
    {
      refreshOwningScrollPane();
    }
  }

  // Groups to collapse by default when first created
  private final HashSet<String> defaultCollapsedGroups = new HashSet<String>();

  /**
   * Configure groups that should be collapsed by default when first created.
   * Call this BEFORE adding tools to these groups for best results. If groups are created later,
   * they will be collapsed immediately upon creation.
   */
  public void setDefaultCollapsedGroups(String... groupNames)
  {
    defaultCollapsedGroups.clear();
    if (groupNames == null)
      return;
    for (int i = 0; i < groupNames.length; i++)
      if (groupNames[i] != null)
        defaultCollapsedGroups.add(groupNames[i]);
  }

  /**
   * A null name maps to "Tools". Names are unique: an existing group is reused. A new group starts
   * collapsed only if its name is in defaultCollapsedGroups at creation time.
   */
  private ToolGroup ensureGroup(String name)
  {
    if (name == null)
      name = "Tools";
    for (int i = 0; i < groups.size(); i++)
    {
      if (groups.get(i).name.equals(name))
        return groups.get(i);
    }
    ToolGroup g = new ToolGroup(name);
    if (defaultCollapsedGroups.contains(name))
      g.collapsed = true;
    groups.add(g);
    return g;
  }

  private int indexOfTool(EditingTool t)
  {
    for (int i = 0; i < allTools.size(); i++)
      if (allTools.get(i) == t)
        return i;
    return -1;
  }

  /**
   * Header height is measured only when the font object changes. It can grow but never shrink (max
   * of 16 and font height + 2). Example: a font height of 15 gives 17 px.
   */
  private void ensureHeaderMetrics()
  {
    try
    {
      Font f = getComponent().getFont();
      if (f == null)
        return;
      if (f == headerMetricsFont)
        return;
      FontMetrics fm = getComponent().getFontMetrics(f);
      if (fm != null)
      {
        int cand = Math.max(16, fm.getHeight() + 2);
        if (cand > stableHeaderHeightPx)
          stableHeaderHeightPx = cand;
        headerHeightPx = stableHeaderHeightPx;
      }
      headerMetricsFont = f;
    }
    catch (Throwable tt) { dbg(tt, "ensureHeaderMetrics failed"); }
  }

  /**
   * Recomputes cell size, positions every button of the expanded groups, fills in each header
   * rectangle, and stores the preferred size. Cell sizes only ever grow (stableCellW/H), so a
   * later probe that reads 0 cannot shrink the grid.
   */
  private void relayout()
  {
    int candW = 0;
    int candH = 0;

    // Use square icon cells of at least 24x24; measure each button's preferred size,
    // falling back to its actual size when the probe reads 0.
    int buttonMargin = ThemeManager.getButtonMargin();
    int paletteMargin = ThemeManager.getPaletteMargin();
    for (int i = 0; i < allTools.size(); i++)
    {
      EditingTool t = allTools.get(i);
      if (t == null || t.getButton() == null)
        continue;

      int bw = 0, bh = 0;
      try
      {
        Object o = t.getButton();
        // Preferred size is taken from the underlying component first.
        try
        {
          if (o instanceof Widget)
          {
            Component c = ((Widget) o).getComponent();
            if (c != null)
            {
              Dimension d = c.getPreferredSize();
              if (d != null) { bw = d.width; bh = d.height; }
            }
          }
        }
        catch (Throwable t2) { dbg(t2, "relayout: button getComponent() probe failed"); }
        // Second probe, used only when the component probe gave no usable size.
        try { if ((bw <= 0 || bh <= 0) && o instanceof ToolButton) { Dimension d = ((ToolButton) o).getPreferredSize(); if (d != null) { bw = d.width; bh = d.height; } } } catch (Throwable t3) { dbg(t3, "relayout: button getPreferredSize() failed"); }
      }
      catch (Throwable tt) { dbg(tt, "relayout: button preferred-size probe failed"); }
      // Fallback order is the component preferred size, then the ToolButton preferred size, then
      // the current size, then 24.
      if (bw <= 0) bw = t.getButton().getWidth();
      if (bh <= 0) bh = t.getButton().getHeight();
      if (bw <= 0) bw = 24;
      if (bh <= 0) bh = 24;
      int w = bw + 2 * buttonMargin;
      int h = bh + 2 * buttonMargin;
      if (w > candW) candW = w;
      if (h > candH) candH = h;
    }
    if (candW <= 0) candW = 24 + 2 * buttonMargin;
    if (candH <= 0) candH = 24 + 2 * buttonMargin;
    // Remember widest seen cell size to prevent later shrink when probes read 0
    if (candW > stableCellW) stableCellW = candW;
    if (candH > stableCellH) stableCellH = candH;

    // Floor is a 24 px icon plus margins. Example: buttonMargin 2 gives a cell of at least 28x28.
    maxsize.width = Math.max(24 + 2 * buttonMargin, stableCellW);
    maxsize.height = Math.max(24 + 2 * buttonMargin, stableCellH);

    ensureHeaderMetrics();

    int x0 = paletteMargin + buttonMargin;
    int y = paletteMargin;


    for (int gi = 0; gi < groups.size(); gi++)
    {
      ToolGroup g = groups.get(gi);

      // Group header spans the full preferred content width
      int headerW = width * Math.max(24, maxsize.width) + 2 * paletteMargin;
      g.headerRect.x = 0;
      g.headerRect.y = y;
      g.headerRect.width = headerW;
      g.headerRect.height = headerTopPad + headerHeightPx + headerBottomPad;

      y += g.headerRect.height;

      if (!g.collapsed)
      {
        // Tools are laid out directly under the header with no gap
        if (g.tools.size() > 0)
          y += headerToIconsGapPx;

        for (int ti = 0; ti < g.tools.size(); ti++)
        {
          int idxInGroup = ti;
          int col = idxInGroup % width;
          int row = idxInGroup / width;
          EditingTool t = g.tools.get(ti);
          if (t == null)
            continue;

          // Position button within the group's icon region
          t.getButton().setPosition(x0 + col * maxsize.width,
                                    y + row * maxsize.height);
          // Apply square sizing for icon rendering
          try {
            // Ensure the underlying Buoy button/component has the correct size so icons center properly
            int bw = Math.max(1, maxsize.width - 2 * buttonMargin);
            int bh = Math.max(1, maxsize.height - 2 * buttonMargin);
            Object btnObj = t.getButton();
            try {
              if (btnObj instanceof DefaultToolButton)
              {
                DefaultToolButton db = (DefaultToolButton) btnObj;
                db.setSize(bw, bh);
                db.setBounds(x0 + col * maxsize.width, y + row * maxsize.height, bw, bh);
              }
            } catch (Throwable tt) { dbg(tt, "relayout: DefaultToolButton setSize/setBounds failed"); }
            try {
              if (btnObj instanceof Widget)
              {
                Component bc = ((Widget) btnObj).getComponent();
                if (bc != null) { bc.setSize(bw, bh); }
              }
            } catch (Throwable t4) { dbg(t4, "relayout: button getComponent() sizing failed"); }
          } catch (Throwable tt) { dbg(tt, "relayout: button sizing probe failed"); }
        }
        // Ceil division, so a partial last row still takes a full row of height.
        int rows = (g.tools.size() + width - 1) / width;
        y += rows * maxsize.height;
      }

      // Spacing between groups is intentionally 0 (groups should be contiguous)
    }

    // Update the row count to cover the laid-out content
    height = Math.max(1, (y + paletteMargin + maxsize.height - 1) / Math.max(1, maxsize.height));

    // Width covers all columns even when a group has fewer tools than columns; height ends one
    // palette margin below the last row.
    cachedPreferred = new Dimension(width * maxsize.width + 2 * paletteMargin, y + paletteMargin);
    try { getComponent().setPreferredSize(new Dimension(cachedPreferred)); } catch (Throwable tt) { dbg(tt, "relayout: setPreferredSize failed"); }

    // Relayout changes our preferred size. When embedded in a BScrollPane, tell it to refresh.
    refreshOwningScrollPane();

    // Any group toggle may change our preferred size; explicitly update min-size as well.
    try { Dimension min = computeMinimumSize(); if (min != null) getComponent().setMinimumSize(min); } catch (Throwable tt) { dbg(tt, "relayout: setMinimumSize failed"); }

    super.invalidateSize();
  }

  /**
   * Clears the cached size, so the next getPreferredSize, paint or header hit test runs
   * relayout().
   */
  private void invalidatePreferredSize()
  {
    cachedPreferred = null;
    try { getComponent().setPreferredSize(null); } catch (Throwable ignored) { }

    super.invalidateSize();

    try { repaint(); } catch (Throwable ignored) { }
    refreshOwningScrollPane();
  }

  // ===== Tool insertion =====

  @Override
  public void addTool(EditingTool t)
  {
    // The base palette also receives the tool; here it always goes into the "Tools" group.
    super.addTool(t);
    addTool("Tools", t);
  }

  @Override
  public void addTool(int position, EditingTool t)
  {
    super.addTool(position, t);
    // Route into the group-aware API so collapsed-by-default groups remain collapsed.
    addTool("Tools", t);
    if (allTools.remove(t))
      allTools.add(position, t);
    if (numTools > 1)
    {
      if (position <= selected)
        selected++;
      if (position <= lastSelected)
        lastSelected++;
      if (position <= defaultTool)
        defaultTool++;
    }
  }

  @Override
  public void addTool(String groupName, EditingTool t)
  {
    if (t == null)
      return;

    dbg("addTool group='" + groupName + "' tool=" + t);

    ToolGroup g = ensureGroup(groupName);
    g.tools.add(t);
    allTools.add(t);

    numTools = allTools.size();

    dbg("addTool: groups=" + groups.size() + " allTools=" + allTools.size() + " numTools=" + numTools);

    // The first tool added becomes the default, and it is activated once it has a position.
    if (numTools == 1)
      defaultTool = 0;

    relayout();

    if (numTools == 1)
      t.activate();

    repaint();
  }

  @Override
  public int getNumTools()
  {
    return numTools;
  }

  /**
   * The index is into allTools, which is insertion order across all groups, not display order. An
   * out-of-range index throws.
   */
  @Override
  public EditingTool getTool(int index)
  {
    return allTools.get(index);
  }

  @Override
  public EditingTool getDefaultTool()
  {
    return (defaultTool >= 0 && defaultTool < allTools.size() ? allTools.get(defaultTool) : null);
  }

  @Override
  public void setDefaultTool(EditingTool t)
  {
    int idx = indexOfTool(t);
    if (idx >= 0)
      defaultTool = idx;
  }

  @Override
  public int getSelection()
  {
    return selected;
  }

  /**
   * Stores the index only, with no activation, notification or repaint.
   */
  @Override
  public void setSelectedIndex(int index)
  {
    selected = index;
  }


  @Override
  public EditingTool getSelectedTool()
  {
    return (selected >= 0 && selected < allTools.size() ? allTools.get(selected) : null);
  }

  public void paint(RepaintEvent ev)
  {
    Graphics2D g = ev.getGraphics();
    if (NATIVE_DEBUG)
      dbg("paint: groups=" + groups.size() + " allTools=" + allTools.size() + " numTools=" + numTools + " cachedPreferred=" + (cachedPreferred != null));
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    ThemeManager.getPaletteMargin();

    if (cachedPreferred == null)
      relayout();

    Dimension pref = (cachedPreferred != null ? cachedPreferred : getPreferredSize());
    // Use the actual paint bounds; fall back to the preferred size when they are not known yet.
    int paintW = 0;
    int paintH = 0;
    try
    {
      Component c = getComponent();
      if (c != null)
      {
        paintW = c.getWidth();
        paintH = c.getHeight();
      }
    }
    catch (Throwable ignored) { }
    if (paintW <= 0)
      paintW = pref.width;
    if (paintH <= 0)
      paintH = pref.height;
    // Fill background
    g.setColor(new Color(233, 233, 233));
    g.fillRoundRect(0, 0, paintW, paintH, 8, 8);

    // Draw group headers (simple fill buttons, no borders, full-width)
    Font originalFont = g.getFont();
    try
    {
      Font f = getComponent().getFont();
      if (f != null)
        g.setFont(f);
    }
    catch (Throwable ignored) { }
    for (int gi = 0; gi < groups.size(); gi++)
    {
      ToolGroup grp = groups.get(gi);
      Rectangle hr = grp.headerRect;
      // Fill header button background (rounded like tool icons) with hover color
      boolean headerHover = (gi == hoveredHeaderIndex);
      g.setColor(headerHover ? HEADER_BG_HOVER_COLOR : HEADER_BG_NORMAL_COLOR);
      g.fillRoundRect(hr.x + 4, hr.y + 2, Math.max(1, hr.width - 8), Math.max(1, hr.height - 4), 8, 8);
      // Triangle: solid disclosure (no outline), centered vertically
      int cx = hr.x + headerLeftPad + 4;
      int cy = hr.y + hr.height / 2;
      Polygon tri = new Polygon();
      // Collapsed groups show a right-pointing triangle and expanded groups a down-pointing one.
      if (grp.collapsed)
      {
        tri.addPoint(cx, cy - 4);
        tri.addPoint(cx, cy + 4);
        tri.addPoint(cx + 6, cy);
      }
      else
      {
        tri.addPoint(cx - 4, cy - 1);
        tri.addPoint(cx + 4, cy - 1);
        tri.addPoint(cx, cy + 5);
      }
      g.setColor(gi == hoveredHeaderIndex ? HEADER_TRI_HOVER_COLOR : HEADER_TRI_NORMAL_COLOR);
      g.fillPolygon(tri);
      // Title text to the right of the triangle, vertically centered
      g.setColor(gi == hoveredHeaderIndex ? HEADER_TEXT_HOVER_COLOR : HEADER_TEXT_NORMAL_COLOR);
      int tx = hr.x + headerLeftPad + 16;
      int ty = hr.y + hr.height / 2;
      try
      {
        FontMetrics fm = g.getFontMetrics();
        if (fm != null)
        {
          // Centers the text line in the header. Example: a 24 px header with font height 15 and
          // ascent 12 puts the baseline at y + 4 + 12.
          ty = hr.y + (hr.height - fm.getHeight()) / 2 + fm.getAscent();
        }
      }
      catch (Throwable ignored) { }
      g.drawString(grp.name, tx, ty);
    }
    // restore font
    g.setFont(originalFont);

    // Paint visible tool buttons (skip tools belonging to collapsed groups)
    Vector<EditingTool> visible = new Vector<EditingTool>();
    for (int gi = 0; gi < groups.size(); gi++)
    {
      ToolGroup grp = groups.get(gi);
      if (grp.collapsed)
        continue;
      for (int ti = 0; ti < grp.tools.size(); ti++)
      {
        EditingTool t = grp.tools.get(ti);
        if (t != null)
          visible.add(t);
      }
    }

    // Three passes: plain buttons first, then highlighted ones, then the selected one, so the
    // selected button is drawn on top.
    for (int i = 0; i < visible.size(); i++)
      if (!visible.get(i).getButton().isSelected() && !visible.get(i).getButton().isHighlighted())
        visible.get(i).getButton().paint(g);

    for (int i = 0; i < visible.size(); i++)
      if (!visible.get(i).getButton().isSelected() && visible.get(i).getButton().isHighlighted())
        visible.get(i).getButton().paint(g);

    for (int i = 0; i < visible.size(); i++)
      if (visible.get(i).getButton().isSelected())
        visible.get(i).getButton().paint(g);
  }

  public void showToolTip(ToolTipEvent ev)
  {
    int i = findClickedTool(ev.getPoint());
    if (i > -1 && i < numTools)
    {
      String text = getTool(i).getToolTipText();
      if (text == null)
        BToolTip.hide();
      else
        new BToolTip(text).processEvent(ev);
    }
  }

  // ===== Sizing =====

  @Override
  public Dimension getPreferredSize()
  {
    int paletteMargin = ThemeManager.getPaletteMargin();
    if (cachedPreferred == null)
      relayout();
    // A copy is returned so callers cannot change the cached size.
    if (cachedPreferred != null)
      return new Dimension(cachedPreferred);
    return new Dimension(width * maxsize.width + 2 * paletteMargin, height * maxsize.height + 2 * paletteMargin);
  }

  @Override
  public Dimension getMinimumSize()
  {
    // The override is returned as stored, not copied.
    if (minimumSize != null)
      return minimumSize;
    return computeMinimumSize();
  }

  @Override
  public void setMinimumSize(Dimension size)
  {
    minimumSize = size;
    getComponent().setMinimumSize(size);
    super.invalidateSize();
    invalidatePreferredSize();
  }

  // ===== Interaction =====

  public void mousePressed(MousePressedEvent e)
  {
    Point p = e.getPoint();
    // Points may arrive in view or viewport coordinates; also try the viewport-adjusted point.
    Point pAdj = new Point(p);
    try {
      Component c = getComponent();
      if (c != null) {
        Container parent = c.getParent();
        if (parent instanceof JViewport) {
          Point vp = ((JViewport) parent).getViewPosition();
          if (vp != null) pAdj = new Point(p.x + vp.x, p.y + vp.y);
        }
      }
    } catch (Throwable tt) { dbg(tt, "mousePressed: viewport coordinate adjust failed"); }

    int headerIndex = findClickedHeader(p);
    if (headerIndex < 0)
      headerIndex = findClickedHeader(pAdj);
    hoveredHeaderIndex = headerIndex;
    if (headerIndex >= 0 && headerIndex < groups.size())
    {
      // Ignore a repeated press on the same header at nearly the same point within a short interval.
      long now = System.currentTimeMillis();
      int dx = Math.abs(p.x - lastHeaderToggleX);
      int dy = Math.abs(p.y - lastHeaderToggleY);
      // A press on the same header within 250 ms and within 2 px of the last toggle is dropped, so
      // one gesture cannot collapse and then re-expand a group.
      if (headerIndex == lastHeaderToggleIndex && (now - lastHeaderToggleMs) < 250 && dx <= 2 && dy <= 2)
        return;

      lastHeaderToggleMs = now;
      lastHeaderToggleIndex = headerIndex;
      lastHeaderToggleX = p.x;
      lastHeaderToggleY = p.y;

      ToolGroup grp = groups.get(headerIndex);
      grp.collapsed = !grp.collapsed;

      // Ensure no stale highlight is left behind when groups collapse/expand.
      for (int ii = 0; ii < numTools; ii++)
      {
        EditingTool tt = getTool(ii);
        if (tt != null)
          tt.getButton().setHighlighted(false);
      }

      invalidatePreferredSize();
      relayout();
      repaint();
      return;
    }

    int i = findClickedTool(p);
    if (i < 0)
      i = findClickedTool(pAdj);
    // Pressing the already selected tool does nothing unless alwaysActivate is set. The previous
    // tool is deactivated before the new one is activated.
    if (i > -1 && i < numTools && (i != selected || alwaysActivate))
    {
      if (selected >= 0 && selected < numTools)
      {
        EditingTool prev = getTool(selected);
        if (prev != null)
          prev.deactivate();
      }
      lastSelected = i;
      selected = i;
      repaint();
      EditingTool t = getTool(i);
      if (t != null)
        t.activate();
      if (toolPaletteChange != null && t != null)
        toolPaletteChange.toolChanged(t);
    }
  }

  public void mouseClicked(MouseClickedEvent e)
  {
    Point p = e.getPoint();
    int i = findClickedTool(p);
    // Only exact click counts of 1 and 2 are passed to the tool. Header clicks never reach here,
    // because findClickedTool returns -1 over a header.
    if (i > -1 && i < numTools && e.getClickCount() == 2)
    {
      EditingTool t = getTool(i);
      if (t != null)
        t.iconDoubleClicked();
    }
    else if (i > -1 && i < numTools && e.getClickCount() == 1)
    {
      EditingTool t = getTool(i);
      if (t != null)
        t.iconSingleClicked(e);
    }

    // Group header toggle is handled in mousePressed().
  }

  public void mouseEntered(MouseEnteredEvent ev)
  {
    int t = findClickedTool(ev.getPoint());

    for (int i = 0; i < numTools; i++)
    {
      EditingTool et = getTool(i);
      if (et != null)
        et.getButton().setHighlighted(t == i);
    }
    repaint();
  }

  public void mouseExited()
  {
    for (int i = 0; i < numTools; i++)
    {
      EditingTool et = getTool(i);
      if (et != null)
        et.getButton().setHighlighted(false);
    }
    hoveredHeaderIndex = -1;
    repaint();
  }

  public void mouseMoved(MouseMovedEvent ev)
  {
    int hi = findClickedHeader(ev.getPoint());
    // Repaints only when the hovered header or some highlight actually changed, so plain motion
    // does not repaint.
    boolean headerChanged = (hi != hoveredHeaderIndex);
    hoveredHeaderIndex = hi;
    int t = findClickedTool(ev.getPoint());

    boolean toolChanged = false;
    for (int i = 0; i < numTools; i++)
    {
      EditingTool et = getTool(i);
      if (et != null)
      {
        boolean h = (t == i);
        if (et.getButton().isHighlighted() != h)
        {
          et.getButton().setHighlighted(h);
          toolChanged = true;
        }
      }
    }
    if (headerChanged || toolChanged)
      repaint();
  }

  /**
   * Returns the allTools index of the visible button under p, or -1. The header test comes first,
   * so a header always wins over a button.
   */
  private int findClickedTool(Point p)
  {
    // If the user is clicking a group header, never treat it as clicking a tool.
    if (findClickedHeader(p) >= 0)
      return -1;

    // Only consider visible tools of expanded groups
    Rectangle r = new Rectangle();
    for (int i = 0; i < numTools; i++)
    {
      EditingTool t = getTool(i);
      if (t == null)
        continue;
      // Skip if its group is collapsed
      boolean visible = true;
      for (int gi = 0; gi < groups.size(); gi++)
      {
        ToolGroup grp = groups.get(gi);
        if (grp.collapsed)
        {
          // If tool belongs to this collapsed group, skip
          for (int ti = 0; ti < grp.tools.size(); ti++)
            if (grp.tools.get(ti) == t) { visible = false; break; }
        }
        if (!visible)
          break;
      }
      if (!visible)
        continue;

      Point pos = t.getButton().getPosition();
      r.x = pos.x;
      r.y = pos.y;
      r.width = t.getButton().getWidth();
      r.height = t.getButton().getHeight();
      if (r.contains(p))
        return i;
    }
    return -1;
  }

  @Override
  public void selectTool(EditingTool which)
  {
    selectToolInternal(which);
    // selectToolInternal leaves lastSelected alone; only this public path records the choice.
    lastSelected = selected;
  }

  private void selectToolInternal(EditingTool which)
  {
    for (int i = 0; i < numTools; i++)
    {
      if (getTool(i) == which)
      {
        EditingTool prev = getTool(selected);
        if (prev != null)
          prev.deactivate();
        selected = i;
        repaint();

        EditingTool cur = getTool(i);
        if (cur != null)
          cur.activate();

        if (toolPaletteChange != null && cur != null)
          toolPaletteChange.toolChanged(cur);
      }
    }
  }

  @Override
  public void keyPressed(KeyPressedEvent ev)
  {
    int code = ev.getKeyCode();

    int newtool;

    if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_UP)
      newtool = selected - 1;
    else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_DOWN)
      newtool = selected + 1;
    else
      return;

    if (numTools <= 0)
      return;

    // Arrow keys wrap around in allTools order and may select tools of collapsed groups. Example:
    // with 5 tools, Left from 0 goes to -1 + 5 = 4.
    if (newtool < 0)
      newtool += numTools;
    if (newtool >= numTools)
      newtool -= numTools;

    EditingTool prev = getTool(selected);
    if (prev != null)
      prev.deactivate();

    lastSelected = newtool;
    selected = newtool;
    repaint();

    EditingTool cur = getTool(selected);
    if (cur != null)
      cur.activate();

    if (toolPaletteChange != null && cur != null)
      toolPaletteChange.toolChanged(cur);
  }

  @Override
  public void toggleDefaultTool()
  {
    // If the current tool is the last chosen one, switch to the default tool; otherwise return to
    // the last chosen one. lastSelected is not updated here, so repeated calls alternate.
    EditingTool a = (selected == lastSelected ? getDefaultTool() : (lastSelected >= 0 && lastSelected < numTools ? getTool(lastSelected) : null));
    if (a != null)
      selectToolInternal(a);
  }

  private Dimension computeMinimumSize()
  {
    int paletteMargin = ThemeManager.getPaletteMargin();
    int buttonMargin = ThemeManager.getButtonMargin();

    ensureHeaderMetrics();
    int headerH = headerTopPad + headerHeightPx + headerBottomPad;
    // At least one header is counted even with no groups. Example: two groups with 24 px headers
    // and margin 4 give a height of 48 + 8 = 56.
    int headersTotal = Math.max(1, groups.size()) * headerH;

    // Minimum width covers one row of cells; minimum height covers the headers
    int cellW = Math.max(24 + 2 * buttonMargin, maxsize.width);
    int minW = width * cellW + 2 * paletteMargin;
    int minH = headersTotal + 2 * paletteMargin;
    return new Dimension(minW, minH);
  }

  @Override
  public void setAlwaysActivate(boolean value)
  {
    alwaysActivate = value;
  }

}
