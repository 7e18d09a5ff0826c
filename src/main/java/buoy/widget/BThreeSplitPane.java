/*
 * Stacks up to three child widgets top, middle and bottom, separated by two horizontal bars the
 * user can drag to resize them. Divider positions are kept as fractions of the inner height, and
 * each layout turns those fractions back into pixels. clampDividers forces the pixel positions to
 * respect the minimum pane sizes, and updateFractions then writes the clamped result back as
 * fractions. Programmatic setters and mouse drags both go through setDividerLocationsInternal,
 * which may queue a ValueChangedEvent on the event thread unless suppressEvents is raised. The
 * inner panel hit-tests the mouse against the stored divider locations and paints the bars.
 */
package buoy.widget;

import buoy.event.ValueChangedEvent;
import buoy.internal.WidgetContainerPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * BThreeSplitPane is a vertical split pane that shows three regions with two draggable horizontal dividers.
 */
public class BThreeSplitPane extends WidgetContainer {
    /**
     * Slot 0 is the top pane, 1 the middle and 2 the bottom; any slot may be null and is then
     * skipped by layout and size calculations.
     */
    private Widget child[];

    /**
     * Fractions of the inner height (insets excluded). layoutChildren derives pixel positions from
     * these, so they are the state that persists across resizes.
     */
    private double firstDividerFraction;
    private double secondDividerFraction;
    private int dividerSize;
    private int minTopSize;
    private int minMiddleSize;
    private int minBottomSize;
    /**
     * Pixel tops of the bars in panel coordinates, so they include the top inset. They hold -1
     * until the first layout, and paintDivider skips a bar while its value is negative.
     */
    private int firstDividerLocation;
    private int secondDividerLocation;
    /**
     * One-shot request consumed by layoutChildren; -1 means no request is pending.
     */
    private int balancedDefaultMiddleSize;
    /**
     * 0 means no drag, 1 the first bar and 2 the second. Set on mouse press and cleared on
     * release; clampDividers also uses it to decide which bar keeps its position.
     */
    private int activeDivider;
    /**
     * Gap between the pressed y and the bar's top edge, subtracted while dragging so the bar
     * doesn't jump to the cursor.
     */
    private int dragOffset;
    /**
     * A counter rather than a flag, so nested suppressing calls restore it correctly.
     */
    private int suppressEvents;

    /**
     * Construct a BThreeSplitPane with no child panes.
     */
    public BThreeSplitPane() {
        this(null, null, null);
    }

    /**
     * Construct a BThreeSplitPane with optional child panes.
     *
     * @param top    The top pane widget
     * @param middle The middle pane widget
     * @param bottom The bottom pane widget
     */
    public BThreeSplitPane(Widget top, Widget middle, Widget bottom) {
        component = new ThreeSplitPanePanel();
        child = new Widget[3];
        dividerSize = 10;
        minTopSize = 60;
        minMiddleSize = 40;
        minBottomSize = 80;
        firstDividerFraction = 0.45;
        secondDividerFraction = 0.65;
        // -1 marks "not laid out yet" until layoutChildren assigns real positions.
        firstDividerLocation = -1;
        secondDividerLocation = -1;
        balancedDefaultMiddleSize = -1;
        if (top != null)
            add(top, 0);
        if (middle != null)
            add(middle, 1);
        if (bottom != null)
            add(bottom, 2);
    }

    /* (non-Javadoc)
     * @see buoy.widget.Widget#getComponent()
     */
    @Override
    public JPanel getComponent() {
        return (JPanel) component;
    }

    /**
     * Set minimum sizes for each pane.
     */
    public void setMinimumPaneSizes(int top, int middle, int bottom) {
        // Negative minimums become 0; the new limits take effect on the immediate relayout.
        minTopSize = Math.max(0, top);
        minMiddleSize = Math.max(0, middle);
        minBottomSize = Math.max(0, bottom);
        layoutChildren();
    }

    /**
     * Get the height of the dividers.
     */
    public int getDividerSize() {
        return dividerSize;
    }

    /**
     * Set the height of the dividers.
     */
    public void setDividerSize(int size) {
        // Kept at least 1 so each bar still has a pixel band that hitDivider can match.
        dividerSize = Math.max(1, size);
        layoutChildren();
    }

    /**
     * Get the y position of the first divider.
     */
    public int getFirstDividerLocation() {
        return firstDividerLocation;
    }

    /**
     * Get the y position of the second divider.
     */
    public int getSecondDividerLocation() {
        return secondDividerLocation;
    }

    /**
     * Set the y positions of both dividers without firing a ValueChangedEvent.
     */
    public void setDividerLocations(int firstLocation, int secondLocation) {
        try {
            // Raised before the call so fireValueChanged returns early even though notify is true.
            suppressEvents++;
            setDividerLocationsInternal(firstLocation, secondLocation, true);
        } finally {
            suppressEvents--;
        }
    }

    /**
     * Set the first and second divider positions as fractions of available height.
     */
    public void setDividerFractions(double firstFraction, double secondFraction) {
        try {
            suppressEvents++;
            firstDividerFraction = clampFraction(firstFraction);
            secondDividerFraction = clampFraction(secondFraction);
            // Only the order is enforced here; clampDividers later adds the divider height and
            // middle minimum between them.
            if (secondDividerFraction < firstDividerFraction)
                secondDividerFraction = firstDividerFraction;
            layoutChildren();
        } finally {
            suppressEvents--;
        }
    }

    /**
     * On the next layout, give the middle pane the specified height and split the remaining
     * space equally between the top and bottom panes.
     */
    public void setBalancedOuterPaneDefaults(int middlePreferredHeight) {
        // If the panel has no height yet, layoutChildren takes the fraction branch and the request
        // stays pending until a layout with positive height.
        balancedDefaultMiddleSize = Math.max(0, middlePreferredHeight);
        firstDividerLocation = -1;
        secondDividerLocation = -1;
        layoutChildren();
    }

    /**
     * Fit the requested pane to its preferred height, when possible.
     */
    public void fitPaneToPreferredSize(int index) {
        // Out-of-range indexes and empty slots are ignored.
        if (index < 0 || index > 2 || child[index] == null)
            return;
        Insets insets = getComponent().getInsets();
        int totalHeight = Math.max(0, getComponent().getHeight()-insets.top-insets.bottom);
        // Nothing to fit before the panel has been given a height.
        if (totalHeight <= 0)
            return;
        // The subtree is invalidated and relaid out first so the preferred height read below
        // reflects the child's current content.
        invalidateWidgetTree(child[index]);
        if (child[index] instanceof WidgetContainer)
            ((WidgetContainer) child[index]).layoutChildren();
        // Converted to inner coordinates, with the current layout clamped to get the three current
        // pane heights.
        int first = firstDividerLocation-insets.top;
        int second = secondDividerLocation-insets.top;
        int[] dividers = clampDividers(first, second, totalHeight);
        int topHeight = dividers[0];
        int middleHeight = dividers[1]-dividers[0]-dividerSize;
        int bottomHeight = totalHeight-dividers[1]-dividerSize;
        int preferred = (child[index] instanceof AutoFitSizeProvider) ? ((AutoFitSizeProvider) child[index]).getAutoFitPreferredHeight() : child[index].getPreferredSize().height;
        // Height shared by the panes once both bars are removed; e.g. 500 total with 10-pixel bars
        // gives 480.
        int adjustable = Math.max(0, totalHeight-2*dividerSize);
        if (index == 0) {
            // With minimums 60/40/80 and a preferred top height of 200: top = clamp(200, 60, 360)
            // = 200; the middle shrinks to at most its preferred or current height within 40..200;
            // the bottom takes the rest.
            topHeight = clamp(preferred, minTopSize, adjustable-minMiddleSize-minBottomSize);
            middleHeight = clamp(Math.min(middleHeight, getPreferredPaneHeight(1)), minMiddleSize, adjustable-topHeight-minBottomSize);
            bottomHeight = adjustable-topHeight-middleHeight;
        }
        else if (index == 1) {
            // The top keeps its current height where it still fits, so resizing the middle moves
            // mostly the bottom.
            middleHeight = clamp(preferred, minMiddleSize, adjustable-minTopSize-minBottomSize);
            topHeight = clamp(topHeight, minTopSize, adjustable-middleHeight-minBottomSize);
            bottomHeight = adjustable-topHeight-middleHeight;
        }
        else {
            // Mirror of the top case: the bottom is fitted, the middle is capped by its preferred
            // height, and the top absorbs the remainder.
            bottomHeight = clamp(preferred, minBottomSize, adjustable-minTopSize-minMiddleSize);
            middleHeight = clamp(Math.min(middleHeight, getPreferredPaneHeight(1)), minMiddleSize, adjustable-bottomHeight-minTopSize);
            topHeight = adjustable-middleHeight-bottomHeight;
        }
        // Converted back to panel coordinates and applied through the event-suppressing setter.
        setDividerLocations(insets.top+topHeight, insets.top+topHeight+dividerSize+middleHeight);
    }

    /* (non-Javadoc)
     * @see buoy.widget.WidgetContainer#getChildCount()
     */
    @Override
    public int getChildCount() {
        int count = 0;
        for (int i = 0; i < child.length; i++)
            if (child[i] != null)
                count++;
        return count;
    }

    /* (non-Javadoc)
     * @see buoy.widget.WidgetContainer#getChildren()
     */
    @Override
    public Collection<Widget> getChildren() {
        ArrayList<Widget> children = new ArrayList<Widget>(3);
        for (int i = 0; i < child.length; i++)
            if (child[i] != null)
                children.add(child[i]);
        return children;
    }

    /**
     * Get the pane at a specified index, or null if there is no pane at this index.
     *
     * @param index The index of the pane to get
     */
    public Widget getChild(int index) {
        // An index outside 0..2 throws from the array access.
        return child[index];
    }

    /**
     * Add a pane at the specified index.
     *
     * @param widget The pane to add
     * @param index  The index to add the pane at
     */
    public void add(Widget widget, int index) {
        if (index < 0 || index > 2)
            throw new IllegalArgumentException("Pane index must be 0, 1, or 2.");
        if (child[index] != null)
            remove(index);
        if (widget.getParent() != null)
            widget.getParent().remove(widget);
        child[index] = widget;
        getComponent().add(widget.getComponent());
        setAsParent(widget);
        // Only marks the size invalid; the new child gets its bounds on the next layoutChildren.
        invalidateSize();
    }

    /* (non-Javadoc)
     * @see buoy.widget.WidgetContainer#remove(buoy.widget.Widget)
     */
    @Override
    public void remove(Widget widget) {
        for (int i = 0; i < child.length; i++)
            if (child[i] == widget) {
                remove(i);
                return;
            }
    }

    /**
     * Remove the pane at a specified index.
     *
     * @param index The index of the pane to remove
     */
    public void remove(int index) {
        // Removing an empty slot is a no-op.
        if (child[index] == null)
            return;
        getComponent().remove(child[index].getComponent());
        removeAsParent(child[index]);
        child[index] = null;
        invalidateSize();
    }

    /* (non-Javadoc)
     * @see buoy.widget.WidgetContainer#removeAll()
     */
    @Override
    public void removeAll() {
        // Clears every Swing child at once, then detaches each widget and empties its slot.
        getComponent().removeAll();
        for (int i = 0; i < child.length; i++) {
            if (child[i] != null)
                removeAsParent(child[i]);
            child[i] = null;
        }
        invalidateSize();
    }

    /* (non-Javadoc)
     * @see buoy.widget.WidgetContainer#layoutChildren()
     */
    @Override
    public void layoutChildren() {
        JPanel comp = getComponent();
        Dimension size = comp.getSize();
        Insets insets = comp.getInsets();
        int left = insets.left;
        int top = insets.top;
        int width = Math.max(0, size.width-insets.left-insets.right);
        int height = Math.max(0, size.height-insets.top-insets.bottom);
        int first, second;
        // Balanced default: with height 600, middle 100 and 10-pixel bars, outer = 480, so first =
        // 240 and second = 350.
        if (balancedDefaultMiddleSize >= 0 && height > 0) {
            int middle = Math.max(minMiddleSize, balancedDefaultMiddleSize);
            int outer = Math.max(0, height-middle-2*dividerSize);
            first = outer/2;
            second = first+dividerSize+middle;
            // Consumed here so later layouts go back to the stored fractions.
            balancedDefaultMiddleSize = -1;
        }
        else {
            // With height 500 and fractions 0.45 and 0.65, the bars land at 225 and 325 before
            // clamping.
            first = (int) Math.round(height*firstDividerFraction);
            second = (int) Math.round(height*secondDividerFraction);
        }
        int[] dividers = clampDividers(first, second, height);
        first = dividers[0];
        second = dividers[1];
        firstDividerLocation = top+first;
        secondDividerLocation = top+second;
        // The fractions are rewritten from the clamped positions so they match what is actually
        // shown.
        updateFractions(first, second, height);
        int topHeight = Math.max(0, first);
        int middleTop = top+first+dividerSize;
        int middleHeight = Math.max(0, second-first-dividerSize);
        int bottomTop = top+second+dividerSize;
        int bottomHeight = Math.max(0, height-second-dividerSize);
        // setChildBounds skips empty slots, but each pane's space is still reserved.
        setChildBounds(0, left, top, width, topHeight);
        setChildBounds(1, left, middleTop, width, middleHeight);
        setChildBounds(2, left, bottomTop, width, bottomHeight);
        comp.repaint();
    }

    /* (non-Javadoc)
     * @see buoy.widget.Widget#getMinimumSize()
     */
    @Override
    public Dimension getMinimumSize() {
        Dimension size = getCombinedChildSize(true);
        // The sum of the children's minimums, but never less than the configured pane minimums
        // plus both bars.
        size.height = Math.max(size.height, minTopSize+minMiddleSize+minBottomSize+2*dividerSize);
        return addInsets(size);
    }

    /* (non-Javadoc)
     * @see buoy.widget.Widget#getPreferredSize()
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension size = getCombinedChildSize(false);
        return addInsets(size);
    }

    private void setChildBounds(int index, int x, int y, int width, int height) {
        // Only the non-null child in this slot is positioned.
        if (child[index] == null)
            return;
        child[index].getComponent().setBounds(x, y, width, height);
        // Nested containers are laid out immediately so their contents follow the new bounds.
        if (child[index] instanceof WidgetContainer)
            ((WidgetContainer) child[index]).layoutChildren();
    }

    private Dimension getCombinedChildSize(boolean minimum) {
        // Width is the widest child and height the sum of all children plus both bars; an empty
        // slot contributes 0.
        Dimension size = new Dimension(0, 2*dividerSize);
        for (int i = 0; i < child.length; i++) {
            Dimension cs = (child[i] == null ? new Dimension() : (minimum ? child[i].getMinimumSize() : child[i].getPreferredSize()));
            size.width = Math.max(size.width, cs.width);
            size.height += cs.height;
        }
        return size;
    }

    private Dimension addInsets(Dimension size) {
        Insets insets = getComponent().getInsets();
        return new Dimension(size.width+insets.left+insets.right, size.height+insets.top+insets.bottom);
    }

    private void setDividerLocationsInternal(int first, int second, boolean notify) {
        Insets insets = getComponent().getInsets();
        // Works in inner coordinates: insets are removed before clamping and added back when
        // storing.
        int totalHeight = Math.max(0, getComponent().getHeight()-insets.top-insets.bottom);
        int[] dividers = clampDividers(first-insets.top, second-insets.top, totalHeight);
        firstDividerLocation = insets.top+dividers[0];
        secondDividerLocation = insets.top+dividers[1];
        updateFractions(dividers[0], dividers[1], totalHeight);
        // layoutChildren recomputes positions from the fractions stored just above, so those
        // fractions are what carries the new positions.
        layoutChildren();
        if (notify)
            fireValueChanged();
    }

    private int[] clampDividers(int first, int second, int totalHeight) {
        // maxFirst leaves room for the bars and the minimum middle and bottom; minSecond and
        // maxSecond bound the second bar the same way. Each upper bound falls back to its lower
        // bound when the panel is too small.
        int maxFirst = totalHeight-2*dividerSize-minMiddleSize-minBottomSize;
        int minSecond = minTopSize+dividerSize+minMiddleSize;
        int maxSecond = totalHeight-dividerSize-minBottomSize;
        if (maxFirst < minTopSize)
            maxFirst = minTopSize;
        if (maxSecond < minSecond)
            maxSecond = minSecond;
        // While the second bar is dragged, it keeps its position and pushes the first bar up.
        // Otherwise the first bar wins and the second is pushed down; e.g. height 300 with
        // minimums 60/40/80 and 10-pixel bars caps first at 160 and second at 210.
        if (activeDivider == 2) {
            second = Math.max(minSecond, Math.min(second, maxSecond));
            first = Math.min(first, second-dividerSize-minMiddleSize);
            first = Math.max(minTopSize, Math.min(first, maxFirst));
            if (second < first+dividerSize+minMiddleSize)
                second = first+dividerSize+minMiddleSize;
        }
        else {
            first = Math.max(minTopSize, Math.min(first, maxFirst));
            second = Math.max(first+dividerSize+minMiddleSize, Math.min(second, maxSecond));
        }
        // Final guard that keeps the second bar inside the panel, even if a minimum is violated:
        // with height 100 the earlier steps give 60 and 110, and this step moves the second bar to
        // 90.
        if (second > totalHeight-dividerSize)
            second = Math.max(first+dividerSize, totalHeight-dividerSize);
        return new int[] {first, second};
    }

    private void updateFractions(int first, int second, int totalHeight) {
        // Zero height would divide by zero, so the previous fractions are kept until the panel has
        // a size.
        if (totalHeight <= 0)
            return;
        firstDividerFraction = clampFraction(first/(double) totalHeight);
        secondDividerFraction = clampFraction(second/(double) totalHeight);
    }

    private double clampFraction(double value) {
        // Non-finite input maps to 0 rather than propagating through the layout.
        if (Double.isNaN(value) || Double.isInfinite(value))
            return 0.0;
        return Math.max(0.0, Math.min(1.0, value));
    }

    private int clamp(int value, int min, int max) {
        // When the range is empty, min wins.
        if (max < min)
            max = min;
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Uses the same height source as fitPaneToPreferredSize; 0 for bad indexes or empty slots.
     */
    private int getPreferredPaneHeight(int index) {
        if (index < 0 || index > 2 || child[index] == null)
            return 0;
        if (child[index] instanceof AutoFitSizeProvider)
            return ((AutoFitSizeProvider) child[index]).getAutoFitPreferredHeight();
        return child[index].getPreferredSize().height;
    }

    /**
     * Recurses through nested containers so every cached size below the widget is dropped.
     */
    private void invalidateWidgetTree(Widget widget) {
        widget.invalidateSize();
        widget.getComponent().invalidate();
        if (widget instanceof WidgetContainer)
            for (Widget child : ((WidgetContainer) widget).getChildren())
                invalidateWidgetTree(child);
    }

    private void fireValueChanged() {
        // The suppression counter is checked when the event is queued, not when it is dispatched.
        if (suppressEvents > 0)
            return;
        // Dispatch is deferred to the event thread, after the current layout and mouse handling
        // finish.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(new ValueChangedEvent(BThreeSplitPane.this));
            }
        });
    }

    /**
     * Each bar's band runs from its location up to, but not including, location plus dividerSize;
     * the first bar is tested first, and 0 means no bar was hit.
     */
    private int hitDivider(int y) {
        if (y >= firstDividerLocation && y < firstDividerLocation+dividerSize)
            return 1;
        if (y >= secondDividerLocation && y < secondDividerLocation+dividerSize)
            return 2;
        return 0;
    }

    private class ThreeSplitPanePanel extends WidgetContainerPanel {
        public ThreeSplitPanePanel() {
            super(BThreeSplitPane.this);
            MouseAdapter listener = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent ev) {
                    // A press outside both bars sets 0, so later drags are ignored.
                    activeDivider = hitDivider(ev.getY());
                    if (activeDivider == 1)
                        dragOffset = ev.getY()-firstDividerLocation;
                    else if (activeDivider == 2)
                        dragOffset = ev.getY()-secondDividerLocation;
                }

                @Override
                public void mouseDragged(MouseEvent ev) {
                    if (activeDivider == 0)
                        return;
                    // Only the dragged bar follows the mouse; clamping may still move the other
                    // bar.
                    int first = firstDividerLocation;
                    int second = secondDividerLocation;
                    if (activeDivider == 1)
                        first = ev.getY()-dragOffset;
                    else
                        second = ev.getY()-dragOffset;
                    // Drags notify with suppressEvents at 0, so they produce ValueChangedEvents.
                    setDividerLocationsInternal(first, second, true);
                }

                @Override
                public void mouseReleased(MouseEvent ev) {
                    activeDivider = 0;
                }

                @Override
                public void mouseMoved(MouseEvent ev) {
                    // The resize cursor is shown only while the pointer is over a bar.
                    setCursor(hitDivider(ev.getY()) == 0 ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent ev) {
                    // During a drag the resize cursor stays, even if the pointer leaves the panel.
                    if (activeDivider == 0)
                        setCursor(Cursor.getDefaultCursor());
                }
            };
            addMouseListener(listener);
            addMouseMotionListener(listener);
        }

        @Override
        public void paintComponent(Graphics g) {
            // The bars are painted over the panel background.
            super.paintComponent(g);
            paintDivider(g, firstDividerLocation);
            paintDivider(g, secondDividerLocation);
        }

        private void paintDivider(Graphics g, int y) {
            // Skips a bar that has not been laid out yet (location -1).
            if (y < 0)
                return;
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(new Color(233, 233, 233));
            g2.fillRect(0, y, getWidth(), dividerSize);
            g2.setColor(new Color(178, 178, 178));
            g2.drawLine(0, y, getWidth(), y);
            g2.setColor(new Color(255, 255, 255, 130));
            g2.drawLine(0, y+1, getWidth(), y+1);
            // Three dots centered on the bar: their span is 3*3 + 2*5 = 19, so in a 200-wide panel
            // the first dot starts at 100 - 9 = 91.
            int dots = 3;
            int diameter = 3;
            int spacing = 5;
            int widthOfDots = dots*diameter+(dots-1)*spacing;
            int containerSize = getWidth();
            int centerContainer = containerSize/2;
            int centerDots = widthOfDots/2;
            int first = centerContainer-centerDots;
            // With a 10-pixel bar the dots start (10 - 3) / 2 = 3 pixels down; the offset is at
            // least 1.
            int yDot = y+Math.max(1, (dividerSize-diameter)/2);
            g2.setColor(new Color(80, 80, 80, 90));
            for (int i = 0; i < dots; i++)
                g2.fillOval(first+i*(diameter+spacing), yDot, diameter, diameter);
        }
    }
}
