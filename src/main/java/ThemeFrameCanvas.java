/*
 * Draws a theme frame image with a picture centered over it. While the item is active, the left
 * and right keys cycle through the theme ids from the host's model. The ids are fetched once and
 * cached, themeIndex picks which theme resource each paint loads, and relayout is called after
 * every move.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ThemeFrameCanvas extends BaseCustomItem {
    
    private Image frameImage;
    
    private Logger logger;
	private int themeIndex = 0;
	private Image themeFrame;
	private int selectedThemeId = 0;
	private ScreenCommandHandler host;
	private boolean active = false;
	private int[] themeIds = null;

	public ThemeFrameCanvas(ScreenHost screenHost, Image frameImage, int themeIndex) {
		super("");
		this.frameImage = frameImage;
		this.logger = Logger.getLogger("PictureViewCanvas");
		this.logger.setLevel(LogLevel.levelInfo);
	
		// The host is cast to ScreenCommandHandler, so a host of any other type fails here with
		// ClassCastException.
		this.host = (ScreenCommandHandler) screenHost;
		this.themeIndex = themeIndex;
	}
    
    public int getPreferredHeight() {
    	return getCanvasHeight();
    }

    public int getPreferredWidth() {
    	return getCanvasWidth();
    }
    
	public int getItemHeight(int desiredHeight) {
		return getPreferredHeight();
	}
	
	public int getItemWidth(int desiredWidth) {
		return getPreferredWidth();
	}
	
	public void paintContent(Graphics g, int width, int height) {
		
		try {
			loadThemeFrame();
			g.drawImage(themeFrame, 0, 0, 0);            
			// The frame is anchored at the top-left, and the picture is centered 4 pixels below
			// the middle of the given area.
			g.drawImage(frameImage, width / 2, height / 2 + 4, Graphics.VCENTER | Graphics.HCENTER);
			
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}
	
	/**
	 * Reloads the resource on every paint. If the load fails, the previous frame stays; with no
	 * previous frame, drawImage throws and paintContent's catch prints it.
	 */
	private Image loadThemeFrame() {
		try {
			if (getThemeIds().length != 0) {
				// The name is built from the id at themeIndex, e.g. id 3 gives "/theme_3.png"; an
				// index past the array throws outside this catch and is caught in paintContent.
				themeFrame = Image.createImage("/theme_" + getThemeIds()[this.themeIndex] + ".png");
			} else {
				themeFrame = Image.createImage("/no_theme_frame.png"); 
			}
		} catch (IOException e) {
            logger.error("paint(), IOException: " + e);
		}            
		return themeFrame;
	}

	public int getCanvasWidth() {
		return 240;
	}

	public int getCanvasHeight() {
		// The item is a fixed 240 pixels wide and 40 pixels taller than the picture.
		return (frameImage.getHeight() + 40);
	}
	
	public int[] getThemeIds() {
		// Fetched from the model once and cached, so later changes in the model are not seen.
		if (themeIds == null) {
			themeIds = host.getModel().getThemeIds();
		}
		return themeIds;
	}
	
	public int getThemeIndex() {
		return this.themeIndex;
	}
	
	/**
	 * Inactive items and items without themes refuse focus. Moves wrap around: with 3 ids, RIGHT
	 * from index 2 goes to 0 and LEFT from 0 goes to 2.
	 */
	public boolean handleTraverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
		if (!active) {
			return false;
		}
		if (getThemeIds().length == 0) {
			return false;
		}
		switch (dir) {
			case 0:
				// Taking the focus: true keeps left and right coming here (BaseCustomItem.hasBounds).
				return true;
			case Canvas.RIGHT:
				if (this.themeIndex == (getThemeIds().length - 1)) {
					this.themeIndex = 0;
				} else {
					this.themeIndex++;
				}
				this.selectedThemeId = getThemeIds()[this.themeIndex];             
				relayout();
				return true;
			case Canvas.LEFT:
				if (this.themeIndex == 0) {
					this.themeIndex = getThemeIds().length - 1;
				} else {
					this.themeIndex--;
				}
				this.selectedThemeId = getThemeIds()[this.themeIndex];
				relayout();
				return true;
			case 7:
				return false;
		}
		return false;
	}

	public void setActive(boolean active) {
		this.active = active;
		// inactive (on the confirm form) it takes no focus, so the keys scroll the form
		setMinHeight(active ? 3 : 0);
	}
}
