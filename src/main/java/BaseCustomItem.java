/*
 * Adapts a custom-drawn item to the Widget framework: subclasses supply size, drawing and input
 * hooks, and this class does layout, clipping and key routing. Layout asks for a width, cuts it to
 * the second argument if larger, then asks for the height at that width. Painting clips and
 * translates the Graphics to the layout box, then restores the clip. Direction keys go to
 * handleTraverse when the last style change reported a traversal; other input reaches the subclass
 * hooks and is consumed unless passThrough is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCustomItem extends Widget {
    
    private final static Font defaultFont = Font.getDefaultFont();
    
    /**
     * Reused x, y, width, height buffer for every handleTraverse call; handleKey resets it to the
     * whole layout box before each call and copies it into the bounds fields on success.
     */
    private int[] scratchBounds = new int[4];
    /**
     * Clip size seen at the last paint, passed to handleTraverse as the visible size; zero until
     * the first paint.
     */
    private int clipHeight;
    private int clipWidth;
    private boolean hasBounds;
    // Size the item asked for at the last layout, before it was fitted to the available width.
    public int preferredWidth;
    public int preferredHeight;
    // Visible part of the item after the last traversal inside it.
    public int boundsX;
    public int boundsY;
    public int boundsWidth;
    public int boundsHeight;
    // When set, keys the item does not use go on to the screen.
    public boolean passThrough;
    
    public BaseCustomItem(String label) {
        this(label, null);
    }
    
    public BaseCustomItem(String label, ChangeListener style) {
        super(label, 0, 3, style);
        scratchBounds = new int[4];
    }
    
    /**
     * The screen is looked up once and cached in the field; while no screen is attached, every key
     * maps to game action 0.
     */
    public int getGameAction(int keyCode) {
        ActiveMedia screen = this.screen;
        if (screen == null) {
            this.screen = screen = getScreen();
            if (screen == null) {
                return 0; 
            }
        }
        return screen.getGameAction(keyCode);
    }
    
    public abstract int getItemWidth(int reserved);
    
    public abstract int getItemHeight(int reserved);
    
    public void onResize(int availableWidth, int availableHeight) {
    }
    
    public abstract void paintContent(Graphics g, int width, int height);
    
    public boolean handleTraverse(int threshold, int scrollX, int scrollY, int[] bounds) {
        return false;
    }
    
    public void traverseOut() {
    }

    public void handleGameAction(int action) {
    }
    
    public void onPointerPressed(int action) {
    }
    
    public void onPointerDragged(int action) {
    } 
    
    public String getDefaultText() {
        return "customitem";
    }
    
    public void layoutChildren(int availableWidth, int availableHeight) {
        int width = getItemWidth(-1);
        preferredWidth = width;
        boolean body = false;
        // Example: a requested width of 300 with 240 as the second argument becomes 240, the
        // height is asked for 240, and only then is onResize told the fitted size.
        if (width > availableHeight) {
            width = availableHeight;
            body = true;
        }
        int height = getItemHeight(width);
        preferredHeight = height;
        if(body) {
            onResize(width, height);
        }
        // The parent ActionBar is repainted only when the item shrinks below its previous layout
        // height, so the space it gave up is cleared.
        if(layoutHeight > height && parent instanceof ActionBar) {
            parent.repaintBounds();
        }
        layoutWidth = width;
        layoutHeight = height;
    }
    
    public void paintContent(int x, int y, int width, int height, Graphics g) {
        int aX = g.getClipX();
        int aY = g.getClipY();
        int aW = g.getClipWidth();
        int h = g.getClipHeight();
        this.clipWidth = aW;
        this.clipHeight = h;
        g.clipRect(x, y, layoutWidth, layoutHeight);
        g.translate(x, y);
        g.setColor(0);
        g.setStrokeStyle(0);
        g.setFont(defaultFont);
        paintContent(g, layoutWidth, layoutHeight);
        g.translate(-x, -y);
        // Translation was undone just above and the saved clip is restored here; color, stroke and
        // font are left as the item set them.
        g.setClip(aX, aY, aW, h);
    }
    
    public void setStyleObject(ChangeListener style) {
        super.setStyleObject(style);
        traverseOut();
    }
    
    public ChangeListener replaceStyle(ChangeListener listener, int action) {
        // Traversal is asked here, before the base class call, and its answer decides whether
        // handleKey later offers direction keys to traversal.
        hasBounds = handleTraverse(action, clipWidth, clipHeight, scratchBounds);
        return super.replaceStyle(listener, action);
    }
    
    public boolean handleKey(int keyCode, int type) {
        if(hasBounds) {
            // Presses of the number keys 2, 4, 8 and 6 are kept out of traversal even when they
            // map to a direction, and go on to handleGameAction instead.
            if((type == Canvas.UP && keyCode != Canvas.KEY_NUM2) || 
                    (type == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) ||
                    (type == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) ||
                    (type == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6)) {
                scratchBounds[0] = 0;
                scratchBounds[1] = 0;
                scratchBounds[2] = layoutWidth;
                scratchBounds[3] = layoutHeight;
                if(handleTraverse(type, clipWidth, clipHeight, scratchBounds)) {
                    boundsX = scratchBounds[0];
                    boundsY = scratchBounds[1];
                    boundsWidth = scratchBounds[2];
                    boundsHeight = scratchBounds[3];
                    return true;
                }
            }
        }
        handleGameAction(keyCode);
        if(!passThrough) {
            return true;
        }
        return super.handleKey(keyCode, type);
    }
    
    public boolean keyPressed(int keyCode, int elapsedTime) {
        // Forwards the key code to onPointerDragged, then consumes it unless passThrough is set;
        // handlePointer follows the same pattern with onPointerPressed.
        onPointerDragged(keyCode);
        if(!passThrough) {
            return true;
        }
        return super.keyPressed(keyCode, elapsedTime);
    }
    
     public boolean handlePointer(int keyCode, int elapsedTime) {
        onPointerPressed(keyCode);
        if(!passThrough) {
            return true;
        }
        return super.handlePointer(keyCode, elapsedTime);
    }

}
