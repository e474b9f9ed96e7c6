/*
 * Lays out and paints the child widgets of an ActionBar, either as a single vertical list or as a
 * grid of columns, and moves focus among them by key. setFromStyle picks the layout type and
 * column count. layout computes each item's offsets plus contentWidth and contentHeight,
 * paintItems draws the items at those offsets, and getNavigationTarget with findNextItem picks the
 * next selectable item and reports it through selectItem to the ActionBar. All three paths share
 * containerItem, extraItem and focusIndex, and containerItem is only set by layout, so layout must
 * run before paint or navigation.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Container extends FormItem {
    /**
     * LAYOUT_ROWS stacks items in one column; the other three place items in a grid of columns and
     * differ in how column widths are set (see layout and setFromStyle).
     */
    public final static int
        LAYOUT_ROWS = 0,
        LAYOUT_ROWS_EQUAL = 1,
        LAYOUT_COLS = 2,
        LAYOUT_COLS_FIXED = 3;

    public int layoutType = LAYOUT_ROWS;
    /**
     * Set only by setFromStyle; grid layout divides by it, so it must be positive before a non-row
     * layout runs.
     */
    public int columns;
    /**
     * Parsed from the style for LAYOUT_COLS_FIXED, otherwise recomputed by each grid layout.
     */
    public int columnWidths[];

    /**
     * Height of each row, stored as each full row completes.
     */
    public int rowHeights[];
    public int rowCount;

    public int scrollMode;
    public boolean wrapEnabled;
    /**
     * Whether navigation past the last or first item continues at the other end.
     */
    public boolean wrapAround = true;
    /**
     * Enables left and right moves; layout turns it on only for grids.
     */
    public boolean navEnabled = true;
    /**
     * Enables up and down moves; always on in the row layout, and in a grid only when there is
     * more than one row.
     */
    public boolean edgeNavEnabled = true;
    public boolean scrollable = true;

    public boolean layoutDirty;

    public Container() {
    }

    /**
     * widget must be an ActionBar, or the cast throws. The total height goes to contentHeight and the
     * total width to contentWidth.
     */
    public void layout(Widget widget,int availWidth, int availHeight) {
        ActionBar actionBar = (ActionBar)widget;

        // The bar's own wrap setting is used, except when the bar sits inside a parent ActionBar
        // holding more than one item.
        wrapAround = actionBar.wrapAround;

        if ((actionBar).parent instanceof ActionBar && ((ActionBar)(actionBar.parent)).getItems().length > 1)
            wrapAround = false;

        containerItem = actionBar;

        Widget items[] = actionBar.getItems();

        // Row layout, also used for zero or one item whatever the layout type. Each item goes at x
        // 0 below the previous one with a styleHeight gap: heights 20 and 30 with styleHeight 2
        // give offsets 0 and 22 and contentHeight 54.
        if (layoutType == LAYOUT_ROWS || items.length <= 1) {
            navEnabled = false;
            edgeNavEnabled = true;

            // Single column: the items are stacked vertically.
            boolean scroll = (containerItem.scrollFlags & 0x400) == 0x400;

            int width = 0, height=0;
            int measuredWidth = 0;
            int yOffs = 0;
            boolean hasFocusable = false;

            for (int i=0; i<items.length; i++) {
                Widget item = items[i];
                measuredWidth = item.measureWidth(availWidth, availHeight);
                height = item.measureHeight(availWidth, availHeight);

                // A non-zero minHeight marks an item as selectable, the same test findNextItem
                // uses.
                if (item.minHeight != 0) {
                    hasFocusable = true;
                }

                // The focused item is painted separately
                if (scroll && i  == focusIndex)
                    measuredWidth = 0;

                if (measuredWidth > width)
                    width = measuredWidth;

                item.offsetX = 0;
                item.offsetY = yOffs;

                yOffs += height + styleHeight;
            }

            if (hasFocusable) {
                scrollMode = 3;

                if (scroll && extraItem != null) {
                    // Reserve room for the separately painted focused item.
                    extraItem.laidOut = false;

                    if (extraItem.laidOut) {
                        extraItem.laidOut = false;
                        height = extraItem.measureWidth(availHeight, availHeight);
                        extraItem.laidOut = false;
                        extraItem.laidOut = true;
                    } else {
                        height = extraItem.measuredWidth;
                    }

                    if (height > width)
                        width = height;
                }
            } else {
                scrollMode = 0;
            }

            // contentHeight also counts the styleHeight gap after the last item.
            contentHeight = yOffs;
            contentWidth = width;

            return;
        }

        navEnabled = true;

        // fixedColWidth is true for LAYOUT_COLS, which records each column's widest item and later
        // fits the columns into the usable width; LAYOUT_COLS_FIXED keeps the widths parsed by
        // setFromStyle.
        boolean fixedColWidth = (layoutType == LAYOUT_COLS);

        if (layoutType != LAYOUT_COLS_FIXED) {
            int colWidth;
            if (fixedColWidth)
                colWidth = availHeight - (columns-1) * styleWidth;
            else
                colWidth = (availHeight - (columns-1) * styleWidth)/columns;

            columnWidths = new int[columns];
            for (int i=0; i<columns; i++)
                columnWidths[i] = colWidth;
        }

        // Rows are items over columns rounded up: 7 items in 3 columns give 2 + 1 = 3 rows.
        rowCount = items.length/columns +
            (items.length%columns == 0 ? 0 : 1);
        rowHeights = new int[rowCount];

        int row = 0, col = 0, xOffs = 0;
        int rowHeight = 0, yOffs = 0;
        boolean hasFocusable = false;

        int colWidths[] = null;
        if (fixedColWidth)
            colWidths = new int[columns];

        int width = 0, height=0;
        int measuredWidth = 0;

        for (int i=0; i<items.length; i++) {
            Widget item = items[i];

            if (item.minHeight != 0)
                hasFocusable = true;

            // Each item is measured against its column's current width, and the tallest item in a
            // row sets that row's height.
            int colWidth = columnWidths[col];
            measuredWidth = item.measureWidth(colWidth, colWidth);
            height = item.measureHeight(colWidth, colWidth);

            if (height > rowHeight)
                rowHeight = height;

            if (fixedColWidth) {
                // Remember the widest item of each column
                if (measuredWidth > colWidths[col])
                    colWidths[col] = measuredWidth;
            }

            if (measuredWidth > width)
                width = measuredWidth;

            col++;

            // Provisional position; X is recomputed below.
            item.offsetX = xOffs;
            item.offsetY = yOffs;

            xOffs += colWidth;

            // A full row stores its height and moves y down by it plus styleHeight; a trailing
            // partial row is added after the loop without the gap.
            if (col == columns) {
                col = 0;
                xOffs = 0;

                rowHeights[row] = rowHeight;

                yOffs += rowHeight + styleHeight;
                rowHeight = 0;

                row++;
            }

        }

        if (hasFocusable) {
            scrollMode = 3;
        } else {
            scrollMode = 0;
        }

        if (col != 0)
            yOffs += rowHeight;

        // For LAYOUT_COLS, measured widths are used as they are when their sum fits maxWidth.
        // Otherwise columns no wider than the even share keep their width and the rest split what
        // remains. Example: maxWidth 120, three columns whose widest items are 30, 60 and 50:
        // share 40, sum 140 exceeds 120, so column 0 keeps 30 and the other two get (120 - 30) / 2
        // = 45 each.
        if (fixedColWidth) {
            int maxWidth = availHeight - (columns-1) * styleWidth;
            int columnWidth = maxWidth / columns;

            int fixedWidth = 0;
            int flexWidthCount = columns; // used as divisor

            // Columns not wider than the even share keep their
            // measured width; sum those up and count the rest.
            int unsnuggedWidth = 0;
            for (int i=0; i<colWidths.length; i++) {
                width = colWidths[i];
                if (width <= columnWidth) {
                    fixedWidth += width;
                    flexWidthCount--;
                }

                unsnuggedWidth += width;
            }

            // unsnuggedWidth is the total width when every column
            // takes its measured width.
            if (unsnuggedWidth <= maxWidth) {
                columnWidths = colWidths;
            } else {
                System.out.println("container-view: too wide");
                // Shrink the flexible columns to fit the available width.
                int currentWidth = 0;
                // flexWidthCount is at least 1 here: if every column were within the share, their
                // sum would be at most columns times share, which never exceeds maxWidth, and this
                // branch would not run.
                int flexColumnWidth = (maxWidth-fixedWidth)/flexWidthCount;

                int fittedColumnWidths[] = new int[columns];

                // A second pass rebuilds the row heights and y offsets, because re-measured items
                // can come back with new heights.
                row = 0;
                col = 0;

                yOffs = 0;
                rowHeight = 0;

                for (int i=0; i<items.length; i++) {
                    Widget item = items[i];

                    // Only items in the flexible columns are re-measured.
                    int w = item.measuredWidth;
                    int h = item.measuredHeight;

                    if (colWidths[col] <= columnWidth) {
                        fittedColumnWidths[col] = colWidths[col];
                    } else {
                        // Items already no wider than the flexible width keep their earlier
                        // measurement.
                        if (w > flexColumnWidth) {
                            // Re-measure at the narrower width, without auto-sizing.
                            item.laidOut = false;

                            w = item.measureWidth(flexColumnWidth, flexColumnWidth);
                            h = item.measureHeight(flexColumnWidth, flexColumnWidth);
                        }

                        // A flexible column takes the widest of its items after re-measuring,
                        // which can be less than flexColumnWidth.
                        if (w > fittedColumnWidths[col])
                            fittedColumnWidths[col] = w;
                    }


                    if (h > rowHeight)
                        rowHeight = h;

                    item.offsetY = yOffs;

                    col++;

                    if (col == columns) {
                        col = 0;

                        rowHeights[row] = rowHeight;

                        yOffs += rowHeight + styleHeight;
                        rowHeight = 0;

                        row++;
                    }
                }

                columnWidths = fittedColumnWidths;

                if (col != 0)
                    yOffs += rowHeight;
            }
        } else if (layoutType == LAYOUT_ROWS_EQUAL) {
            // LAYOUT_ROWS_EQUAL gives every column the widest item's width, unless the style's
            // fixed-width flag is set.
            if (!isFixedWidth()) {
                for (int i = 0; i < columnWidths.length; i++)
                    columnWidths[i] = width;
            }
        }

        // Position each item horizontally within its row.
        xOffs = 0;
        col = 0;
        // Each column starts after the earlier columns' widths plus one styleWidth gap each:
        // widths 30 and 45 with styleWidth 4 put the columns at x 0 and 34.
        for (int i=0; i<items.length; i++) {
            Widget item = items[i];

            item.offsetX = xOffs;

            xOffs += columnWidths[col] + styleWidth;
            col++;

            if (col == columns) {
                col = 0;
                xOffs = 0;
            }
        }


        // contentWidth also counts a gap after the last column, so widths 30 and 45 with gap 4
        // give 83.
        width = 0;
        for (int i=0; i<columnWidths.length; i++)
            width += columnWidths[i] + styleWidth;

        edgeNavEnabled = (rowCount > 1);

        contentWidth = width;
        contentHeight= yOffs;
    }

    public boolean isFixedWidth() {
        return (styleFlags & 0x800) == 0x800;
    }

    /**
     * Paints the items of the ActionBar recorded by the last layout, limited to the graphics
     * context's current clip.
     */
    public void paint(Widget widget,int x, int y, int width, int height, Graphics g) {
        Widget items[] = containerItem.getItems();
        paintItems(containerItem, items, x, y, width, height, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), g);
    }

    /**
     * Both modes skip the item at focusIndex and draw extraItem after all others. In grid mode
     * each item receives its column's left and right x as the two size arguments, and the focused
     * column's edges are kept and passed on with extraItem.
     */
    public void paintItems(ActionBar actionBar, Widget items[], int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight, Graphics g) {
        int focusedXClipMin = width, focusedXClipMax = height;
        int xItem, yItem;
        Widget item;

        if (layoutType == LAYOUT_ROWS || items.length == 1) {
            for (int i=0; i<items.length; i++) {
                if (i == focusIndex)
                    continue;

                item = items[i];

                xItem = x + item.offsetX;
                yItem = y + item.offsetY;
                paintItemIfVisible(item, i, xItem, yItem, width, height, clipX, clipY, clipWidth, clipHeight, g);
            }
        } else {
            int colWidth;
            int col = 0;

            for (int i=0; i<items.length; i++) {
                item = items[i];

                xItem = x + item.offsetX;
                yItem = y + item.offsetY;

                colWidth = columnWidths[col];

                if (i == focusIndex) {
                    focusedXClipMin = xItem;
                    focusedXClipMax = xItem + colWidth;
                } else {
                    paintItemIfVisible(item, i, xItem, yItem, xItem, xItem + colWidth, clipX, clipY, clipWidth, clipHeight, g);
                }

                col++;
                if (col == columns)  {
                    col = 0;
                }
            }
        }

        // Paint the focused item last so it is drawn on top
        if (extraItem != null) {
            paintItemIfVisible(extraItem, focusIndex, x + extraItem.offsetX, y + extraItem.offsetY, focusedXClipMin, focusedXClipMax, clipX, clipY, clipWidth, clipHeight, g);
        }
    }

    /**
     * Items whose measured box only touches the clip edge also count as outside: with a clip
     * spanning y 0 to 100, an item at y 100, or one at y -20 with height 20, is skipped.
     */
    public void paintItemIfVisible(Widget item, int i, int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight, Graphics g) {
        // Skip items lying entirely outside the clip rectangle
        if (y >= clipY + clipHeight || y + item.measuredHeight <= clipY ||
            x >= clipX + clipWidth || x + item.measuredWidth <= clipX) {
            return;
        }

        item.render(x, y, width, height, g);
    }

	/**
	 * Right or down searches forward and left or up searches backward; the result is the newly
	 * focused item, or null when that direction is disabled or nothing selectable lies that way. A
	 * game action coming from number key 2, 4, 6 or 8 is not treated as a move.
	 */
	public Widget getNavigationTarget(int keyCode, int gameAction) {
        Widget items[] = containerItem.getItems();

        if ((navEnabled && gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) ||
            (edgeNavEnabled && gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)) {
            // The search starts columns - 1 ahead because findNextItem always takes one more step:
            // with focus 1 and 3 columns it starts at 3 and lands on 4.
            if (gameAction == Canvas.DOWN && layoutType != LAYOUT_ROWS) {
                // Move one row down
                return findNextItem(true, columns - 1, items);
            }

            return findNextItem(true, 0, items);
        }

        if ((navEnabled && gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) ||
            (edgeNavEnabled && gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2)) {
            // Mirrors the downward case: with focus 4 and 3 columns the search starts at 2 and
            // steps to 1.
            if (gameAction == Canvas.UP && layoutType != LAYOUT_ROWS) {
                // Move one row up
                return findNextItem(false, -(columns - 1), items);
            }

            return findNextItem(false, 0, items);
        }

		return null;
	}

    /**
     * Steps one index at a time from focusIndex plus offset until it reaches an item with a
     * non-zero minHeight. With wrapAround it may jump to the other end once, and a second run past
     * an end stops the search. A found item other than extraItem is focused through selectItem and
     * returned; otherwise null is returned and focus stays as it was.
     */
    public Widget findNextItem(boolean downwards, int offset, Widget items[]) {
        int index = focusIndex + offset;
        // A non-zero offset can run past either end, so it is brought back into range first: with
        // 7 items, focus 5 and offset 2 down give 7 % 7 = 0 and the first step lands on 1, while
        // focus 1 and offset -2 up give -1 + 7 = 6.
        if (offset != 0) {
            if (!downwards) {
                if (index < 0)
                    index = items.length + index;
            } else {
                index = index % items.length;
            }
        }

        Widget res = null;
        boolean attemptWrapAround = wrapAround;
        while (true) {
            if (downwards) {
                if (++index >= items.length) {
                    if (wrapAround) {
                        index = 0;
                        if (attemptWrapAround) {
                            attemptWrapAround = false;
                        } else {
                            // Wrapped around twice already -- give up.
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } else {
                if (--index < 0) {
                    if (wrapAround) {
                        index = items.length - 1;
                        if (attemptWrapAround) {
                            attemptWrapAround = false;
                        } else {
                            // Wrapped around twice already -- give up.
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }

            res = items[index];
            if (res.minHeight != 0) // is selectable
                break;
        }

        // When the search runs out, the last item examined can still be unselectable, so it is
        // tested again here.
        if (res != null && res.minHeight != 0 && res != extraItem) {
            selectItem(index, res);
            return res;
        }

        return null;
    }

    /**
     * Canvas.DOWN is reported for a higher index, Canvas.UP for a lower one, and 0 for the same
     * index.
     */
    public void selectItem(int actionIndex, Widget newFocus) {
        int direction = 0;

        if (focusIndex < actionIndex)
            direction = Canvas.DOWN;
        else if (focusIndex == actionIndex)
            direction = 0;
        else
            direction = Canvas.UP;

        setFocusTo(actionIndex, newFocus, direction);
    }

    /**
     * The focus change itself is handled by the ActionBar's onFocusChanged.
     */
    public void setFocusTo(int index, Widget newFocus, int direction) {
        containerItem.onFocusChanged(index, newFocus, direction);
    }

    /**
     * Entering and leaving both reapply the style; only the dirty flag differs, true on entry and
     * false on exit.
     */
    public void enterScreen(ChangeListener screenListener, int directionIn) {
        dirty = true;
        setFromStyle(screenListener);
    }

    public void exitScreen(ChangeListener screenListener) {
        dirty = false;
        setFromStyle(screenListener);
    }

    /**
     * Integer 4 sets the column count and switches to LAYOUT_COLS; string 5 then picks the mode.
     * "equal" selects LAYOUT_ROWS_EQUAL, "normal" keeps LAYOUT_COLS, and anything else is read as
     * comma-separated widths, so "40,60" with 2 columns gives LAYOUT_COLS_FIXED with widths 40 and
     * 60. Without integer 4, the layout type and columns stay as they were.
     */
    public void setFromStyle(ChangeListener screenListener) {
        super.setFromStyle(screenListener);

        Integer cols = screenListener.getInteger(4);
        if (cols != null) {
            columns = cols.intValue();
            layoutType = LAYOUT_COLS;

            String mode = screenListener.getString(5);
            if (mode == null)
                return;

            if ("equal".equals(mode)) {
                layoutType = LAYOUT_ROWS_EQUAL;
            } else if ("normal".equals(mode)) {
                // Keeps the default column layout.
            } else {
                String widths[] = StringUtils.split(mode, ',');
                // A width list whose count differs from columns falls back to LAYOUT_COLS; an
                // entry that is not an integer makes parseInt throw NumberFormatException.
                if (widths.length != columns) {
                    layoutType = LAYOUT_COLS;
                } else {
                    layoutType = LAYOUT_COLS_FIXED;
                    columnWidths = new int[columns];

                    for (int i=0; i<widths.length; i++)  {
                        columnWidths[i] = Integer.parseInt(widths[i]);
                    }

                    layoutType = LAYOUT_COLS_FIXED;
                }
            }
        }
    }

    public boolean isSelectable() {
        return false;
    }

    public void markDirty() {
        layoutDirty = true;
    }

    public void onShown() {
    }

	/**
	 * The check runs the full navigation path, so a true result means selectItem has already
	 * reported the new focus to the ActionBar.
	 */
	public boolean canNavigate(int keyCode, int gameAction) {
        return getNavigationTarget(keyCode, gameAction) != null;
    }

    public boolean acceptsItem(Widget item, ChangeListener target) {
        return (item instanceof ActionBar);
    }

    /**
     * The opened item becomes extraItem, which is painted on top and never picked by findNextItem;
     * the result is whatever the item's replaceStyle gives for the target and direction.
     */
    public ChangeListener openItem(int index, Widget item, int direction, ChangeListener target) {
        focusIndex = index;
        extraItem = item;
        return item.replaceStyle(target, direction);
    }

    /**
     * Set by layout and read by paint and navigation.
     */
    public ActionBar containerItem;
    public Widget extraItem;
    /**
     * -1 means no item is focused, so a forward search with no offset starts at index 0.
     */
    public int focusIndex = -1;
}
