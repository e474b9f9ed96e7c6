import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A tile layout manager.
 */
public class TileLayout extends Container {
  /**
   * Holds one RepaintQueue per completed row, each with that row's widgets from left to right;
   * paint and navigation walk this structure.
   */
  private RepaintQueue rows;
  private RepaintQueue currentRow;

  // current cumulative width for current row
  private int rowWidth;
  // height of the tallest item in the current row
  private int rowHeight;
  /**
   * Column remembered across repeated UP/DOWN moves, so focus keeps its horizontal position from
   * row to row. -1 means unset, and LEFT/RIGHT reset it.
   */
  private int focusX = -1;

  // total height cumulatively for the laid out components
  private int totalHeight;

  public void layout( Widget parent, int width, int height ) {
	ActionBar container = ( ActionBar ) parent;
	super.containerItem = container;
    Widget[] items = container.getItems();
    super.wrapAround = containerItem.wrapAround;

    rowHeight = 0;
    rowWidth = 0;
    contentWidth = 0;
    contentHeight = 0;

    currentRow = new RepaintQueue();
    rows = new RepaintQueue();
    boolean enabled = false;
    totalHeight = 0;

    for( int i = 0; i < items.length; i++ ) {
      Widget item = items[i];
      // Only items with non-zero minHeight count as focusable, here and in navigation.
      if( item.minHeight != 0 ) {
        enabled = true;
      }
      layoutItem( i, item, width, height );
    }
    // Places the last, still open row; without this call that row would be missing from rows and
    // from contentHeight.
    flushRow( height, 0 );

    if( !enabled ) {
      scrollMode = 0;
    } else {
      scrollMode = 3;
    }
  }

  public void layoutItem( int i, Widget item, int width, int height ) {
    int style = item.getStyle();
    // check dynamic style.. ugly hack
    boolean dynExt = ( style & 0x800 ) == 0x800;
    // Bit 0x800 is cleared while the item measures itself and restored afterwards, so the measured
    // size excludes it. The bit still forces a row break below.
    if( dynExt ) {
      item.setStyle( style ^ 0x800 );
    }

    // Selects the first focusable item once; clearing wrapEnabled keeps later items from being
    // selected.
    if( wrapEnabled && item.minHeight != 0 ) {
      super.selectItem( i, item );
      wrapEnabled = false;
    }

    int w = item.measureWidth( width, height );
    int h = item.measureHeight( width, height );
    if( dynExt ) {
      item.setStyle( style );
    }

    // The row is closed before this item on bit 0x100, on bit 0x800, or when rowWidth + styleWidth +
    // w exceeds the height argument.
    if( 0x100 == ( style & 0x100 ) || dynExt || ( rowWidth + styleWidth + w > height )) {
      // create new row if:
      // the item has the "new row" style, or if it has a dynamic size, or if it breaks width rule
      flushRow( height, style ); // this will reset rowWidth and rowHeight
    }

    // The gap counts only between items: widths 40 and 30 with styleWidth 2 give rowWidth 40, then
    // 72. rowHeight tracks the tallest item.
    rowWidth += w;
    if( currentRow.size() == 0 ) {
      rowHeight = h;
    } else {
      if( rowHeight < h ) {
        rowHeight = h;
      }
      rowWidth += styleWidth;
    }

    // add layout to row
    currentRow.add( item );

    // check "force new line"
    if( 0x200 == ( style & 0x200 ) ) {
      // Bit 0x200 closes the row after this item, so the next item starts a new row.
      flushRow( height, style );
    }
  }

  /**
   * Positions the open row, advances totalHeight and contentHeight, stores the row and starts an
   * empty one. An empty row is ignored.
   */
  private void flushRow( int width, int style ) {
    if( currentRow.size() == 0 ) {
      return;
    }

    // free width left in this row
    int myRowWidth = width - ( currentRow.size() - 1 ) * styleWidth;
    int myRowHeight = rowHeight;
    int x = 0;
    int y0 = totalHeight;
    int y1 = totalHeight + myRowHeight; // this is what cumulative height will be
    // totalHeight adds styleHeight after every row, whereas contentHeight below adds it only between
    // rows.
    totalHeight += ( rowHeight + styleHeight );

    // layout horizontally
    x = 0;

    // two pass
    // first loop: 	calc dim & pre-x,pre-y for each row
    // second loop: 	align
    for( int i = 0; i < currentRow.size(); i++ ) {
      Widget lay = ( Widget ) currentRow.get( i );
      lay.offsetY = y0;
      lay.offsetX = x;
      if( 0x800 == ( style & 0x800 ) ) {
        int dim = width - x;
        lay.measureWidth( dim, dim );
      }

      x += lay.measuredWidth;
      myRowWidth -= lay.measuredWidth;
    }
    Widget lay0 = ( Widget ) currentRow.get( 0 );

    int xIndent = 0;
    // myRowWidth is the space left after items and gaps. Width 100, items 30 and 20 and styleWidth 4
    // give 46, so right alignment indents by 46 and centring by 23; other low-bit values align
    // left.
    switch( style & 3 ) {
      case 2: // right
        xIndent = myRowWidth;
        break;
      case 3: // center
        xIndent = myRowWidth >> 1;
        break;
      default:
        xIndent = 0;
    }

    for( int i = 0; i < currentRow.size(); i++ ) {
      Widget lay = ( Widget ) currentRow.get( i );
      lay.offsetX = xIndent;
      xIndent += lay.measuredWidth + styleWidth;
      if( 0x2000 == ( style & 0x2000 ) ) {
        lay.offsetY = contentHeight;

        if( 0x2000 != ( style & 0x2000 ) ) {
          switch( style & 0x30 ) {
            case 32:
              lay.offsetY += myRowHeight - lay.measuredHeight;
              break;
            case 48:
              lay.offsetY += ( myRowHeight - lay.measuredHeight ) >> 1;
              break;
          }
        }
      }
    }

    if( rows.size() == 0 ) {
      contentHeight += myRowHeight;
    } else {
      contentHeight += styleHeight + myRowHeight;
    }

    // contentWidth is the widest rowWidth seen, which includes gaps but not the alignment indent.
    if( rowWidth > contentWidth ) {
      contentWidth = rowWidth;
    }
    rows.add( currentRow );

    // now we are starting a new row
    rowWidth = 0;
    rowHeight = 0;
    // A new queue is created rather than clearing this one, because rows keeps a reference to it.
    currentRow = new RepaintQueue();
  }

  public void paint(Widget parent, int x, int y, int mx, int my, Graphics g) {
	    final int clipX = g.getClipX();
	    final int clipY = g.getClipY();
	    final int clipWidth = g.getClipWidth();
	    final int clipHeight = g.getClipHeight();

	    for( int i = 0; i < rows.size(); i++ ) {
	      RepaintQueue horiz = (RepaintQueue) rows.get( i );
	      for( int k = 0; k < horiz.size(); k++ ) {
	        Widget v = (Widget) horiz.get( k );

	        int x0 = x + v.offsetX;
	        // Each item's horizontal range is narrowed to the overlap of [mx, my] with its own
	        // span.
	        paintItemIfVisible( v, i, x0, y + v.offsetY, Math.max( mx, x0 ), Math.min( my, x0 + v.measuredWidth ), clipX, clipY, clipWidth, clipHeight, g );
	      }
	    }
	  }

  public Widget getNavigationTarget(int key, int logicalKey) {
    if (rows.size() == 0)
    {
        return null;
    }

    Widget [] items = containerItem.getItems();
    
    // no current focus yet
    if (focusIndex >= items.length || focusIndex == -1)
    {
        // Without a valid focus, the first focusable item is focused and returned, whatever the
        // key.
        for (int i = 0; i < items.length; i++)
        {
            Widget item = items[i];
            if (item.minHeight != 0)
            {
                // set focus and select
                setFocusTo(i, item, logicalKey);
                return item;
            }
        }
    }

    // current focus
    Widget focusItem = items[focusIndex];
    // If the focused item is in no row, rowIndex and focusXCenter stay 0.
    int rowIndex = 0;
    int focusXCenter = 0;
    for (int i = 0; i < rows.size(); i++)
    {
        RepaintQueue horiz = (RepaintQueue) rows.get(i);
        for (int k = 0; k < horiz.size(); k++) {
          Widget v = (Widget) horiz.get(k);
          if (v == focusItem) {
            rowIndex = i;
            focusXCenter = v.offsetX + (v.measuredWidth >> 1);
            // Setting i to 10000 also ends the outer loop, as long as there are fewer rows than
            // that.
            i = 10000;
            break;
          }
        }
    }

    Widget nextTarget = null;
    // Each direction applies only when the key code is not the matching number key (2, 8, 6 or 4).
    if (logicalKey == Canvas.UP && key != Canvas.KEY_NUM2)
    {
        if (focusX == -1) focusX = focusXCenter;
        // Moves up one row at a time, skipping rows with no focusable item. On the top row
        // nextTarget stays null.
        while (rowIndex > 0)
        {
            rowIndex--;
            nextTarget = findClosestItem(
                (RepaintQueue) rows.get(rowIndex),
                focusX);

            if (nextTarget != null) break;
        }
    }
    else if (logicalKey == Canvas.DOWN && key != Canvas.KEY_NUM8)
    {
        if (focusX == -1) focusX = focusXCenter;
        while (rowIndex < rows.size() - 1)
        {
            rowIndex++;
            nextTarget = findClosestItem(
                (RepaintQueue) rows.get(rowIndex),
                focusX);

            if (nextTarget != null) break;
        }
    }
    else if (logicalKey == Canvas.RIGHT && key != Canvas.KEY_NUM6)
    {
        focusX = -1;
        nextTarget = findNextItem(true, 0, items);
    }
    else if (logicalKey == Canvas.LEFT && key != Canvas.KEY_NUM4)
    {
        focusX = -1;
        nextTarget = findNextItem(false, 0, items);
    }

    if (nextTarget != null)
    {
        for (int i = 0; i < items.length; i++)
        {
            if (items[i] == nextTarget)
            {
                setFocusTo(i, nextTarget, logicalKey);
                return nextTarget;
            }
        }
        // A target that is not in items is returned without moving the focus.
        return nextTarget;
    }
    else if (focusIndex >= items.length)
    {
        // focus index out of range: focus the first enabled item
        for (int i = 0; i < items.length; i++)
        {
            Widget item = items[i];
            if (item.minHeight != 0)
            {
                // set focus and select
                setFocusTo(i, item, logicalKey);
                return item;
            }
        }
    }

    return nextTarget;
}

private Widget findClosestItem(RepaintQueue row, int centerX) {
  Widget match = null;
  Widget best = null;
  // 60000 starts above any expected centre distance, and the strict comparison keeps the leftmost
  // of equally close items.
  int diffBest = 60000;

  for( int i = 0; i < row.size(); i++ ) {
    match = (Widget) row.get( i );
    if( match.minHeight != 0 ) {
      int centerX0 = match.offsetX + ( match.measuredWidth >> 1 );
      int diff = centerX - centerX0;
      if( diff < 0 ) {
        diff = -diff;
      }

      if( diff < diffBest ) {
        diffBest = diff;
        best = match;
      }
    }
  }

  return best;
}
  
}
