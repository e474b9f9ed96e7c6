/*
 * Shows one image centered in a fixed 236 by 177 white box, with navigation arrows chosen by mode,
 * an optional overlay icon at the top right and a wait icon whenever no image is set. Left, right
 * and fire keys clear the image and notify every registered handler with an index, so the wait
 * icon shows until setImages supplies a new image.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MediaPreviewCustomItem extends BaseCustomItem {
    public Logger log;
    public int mode = 0;
    /**
     * Handlers in order of registration; addListener skips duplicates, so each one is called once
     * per action.
     */
    private Vector listeners = new Vector(2);

	private final int topMargin = 5;
	public final int bottomMargin = 8;
    
    public Image image;
    private Image overlayImage; 
    public Image navLeftImage;
    public Image navRightImage;
    public Image waitImage;
    
    public MediaPreviewCustomItem(String text, Image image, int mode) {
        super(text, Layout.MEDIA_PREVIEW);
        
        this.image = image;
        this.mode = mode;
        log = Logger.getLogger("MediaPreviewCustomItem");
        log.setLevel(LogLevel.levelInfo);
        log.info("MediaPreviewCustomItem() test");

        //image stuff
        try {
            // A missing resource only prints a stack trace and leaves the field null.
            navLeftImage = Image.createImage("/navLeft.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        try {
            navRightImage = Image.createImage("/navRight.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        try {
            waitImage = Image.createImage("/wait_icon.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public MediaPreviewCustomItem() {
    	this(null, null, 0);
    }
    
    public void setImages(Image image, Image icon, int mode) {
        this.image = image;
        this.overlayImage = icon;
        this.mode = mode;
        invalidate();
    }
    
    public void addListener(ActionHandler listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }
    
    public int getContentWidth() {
    	// Fixed size: 240 less 2 on each side is 236, and the height is 236*3/4 = 177 by integer
    	// division.
    	return 240 - 2*2;
    }
    
    public int getContentHeight() {
    	return getContentWidth()*3/4;
    }
    
    public void fireAction(int index) {
    	image = null;
    	
        int count = listeners.size();
        for (int i=0; i<count; i++) {
            ((ActionHandler)listeners.elementAt(i)).handle(this, index, null);
        }
    }
    
    /**
     * Gets the current Width of the widget.
     */
    public int getWidth() {
        return getContentWidth(); 
    }
    
    /**
     * Gets the current Height of the widget.
     */
    public int getHeight() {
        return getContentHeight();
    }
    
    /**
     * Gets the width of the item.
     */
    public int getItemWidth(int desiredWidth) {
    	// The offered size is ignored, so layout always asks for 236 by 177.
    	return getWidth();
    }
    
    /**
     * Gets the height of the item.
     */
    public int getItemHeight(int desiredHeight) {
    	return getHeight();
    }
    
    /**
     * Handles the drawing of the display.
     */
    public void paintContent(Graphics g, int width, int height) {
    	g.setColor(255, 255, 255);
    	g.fillRect(0, 0, getContentWidth(), getContentHeight());
  		
    	if(image == null)
    	{
    		// Storing the wait icon in image keeps it on later paints until setImages or
    		// fireAction replaces it.
    		image = waitImage;
    	}
    
		// Centered horizontally and 8 pixels below the vertical center; in a 236 by 177 box the
		// anchor is 118, 96.
		g.drawImage(image, width/2, 8 + height/2, Graphics.HCENTER | Graphics.VCENTER);
    	
		// Mode 1 shows only the right arrow, 3 only the left and 2 both; arrows sit 5 pixels
		// either side of center with bottoms 8 pixels above the bottom edge.
		if(mode == 1 || mode == 2)
		{
			g.drawImage(navRightImage, width/2 + 5, height - 8, Graphics.LEFT | Graphics.BOTTOM);
		}
		
		if(mode == 3 || mode == 2)
		{
			g.drawImage(navLeftImage, width/2 - 5, height - 8, Graphics.RIGHT | Graphics.BOTTOM);
		}
    	
    	if(overlayImage != null)
    	{
    		g.drawImage(overlayImage, width - 8, 8, Graphics.RIGHT | Graphics.TOP);
    	}
    } //
    
    /**
     * Handles key events.
     */
    public void handleGameAction(int gameAction) {
        // With no screen attached the mapping gives 0 and no action fires.
        switch(getGameAction(gameAction)) { 
            // Left, right and fire send listener indexes 1, 0 and 2; other keys do nothing.
            case Canvas.LEFT: fireAction(1);  // left
                break; 
            case Canvas.RIGHT: fireAction(0); // right
                break;
            case Canvas.FIRE: fireAction(2); // fire
                break;
        } 
    } //
    
}
