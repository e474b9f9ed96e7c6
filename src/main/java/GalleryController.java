import javax.microedition.lcdui.Displayable;

/**
 * A controller that shows the media gallery and uploads the marked media.
 */
public interface GalleryController {

    /**
     * Returns the gallery screen the controller shows.
     */
    public Displayable getCurrentView();

    /**
     * Uploads the marked media, or the selected one when none is marked.
     */
    public void submit();
}
