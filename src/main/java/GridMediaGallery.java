/*
 * Media gallery screen that builds a CheckBoxItem for each media entity, gets its sizes from a
 * ScreenSizeProvider and shows a status bar of height 32 with a background image. Every media
 * update also triggers a repaint.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A media gallery screen showing the items as a grid.
 */
public class GridMediaGallery extends MediaGalleryScreen
{
    public StatusBarPanel statusBar;

    /**
     * The GridMediaGallery constructor initializes this screen.
     *
     */
    public GridMediaGallery(ScreenCommandHandler parentScreen, ChangeListener styleController) {
        super(parentScreen, styleController);

        log = Logger.getLogger("GridMediaGallery");
        log.setLevel(LogLevel.levelInfo);
        
        Image backgroundImage = null;
        try {
            // A missing or unreadable image is ignored, and the status bar is then built with a
            // null background.
            backgroundImage = Image.createImage("/tstatus_bgnd.png");
        } catch (IOException ioe) {
        }

        statusBar = new StatusBarPanel("SB", backgroundImage, this);
        setStatusBar(statusBar);
    }

    public void setStatusBar(StatusBarPanel statusBar) {
        this.statusBar = statusBar;
        // Replacing the status bar reapplies the height of 32 to the new bar.
        setStatusBarHeight(32, this.statusBar);
    }
    
    public MediaChoiceItem createItem(MediaEntity mediaFile) {
        return new CheckBoxItem(mediaFile, Layout.mediaItemLayout);
    }

    public Sized createLoader() {
        return new ScreenSizeProvider();
    }
    
    public void setMedia(String eventState, MediaEntity mediaFile) {
        super.setMedia(eventState, mediaFile);

        repaint();
    }
   
}
