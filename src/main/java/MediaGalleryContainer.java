/*
 * Paints a gallery child only where it meets the clip rectangle, and ties image loading to
 * visibility. An on-screen MediaChoiceItem without an image makes the container send event 200 to
 * its listener, while one that has an image and lies above or below the screen is reset to its
 * default. Both actions need a listener to be set.
 */
import javax.microedition.lcdui.Graphics;

public class MediaGalleryContainer extends Container {

    public Logger log = Logger.getLogger("MediaGalleryContainerView");

    private ActionHandler listener;

    public MediaGalleryContainer() {
        this.log.setLevel(LogLevel.levelInfo);
    }

    public void paintItemIfVisible(Widget item, int index, int xPos, int yPos, int leftBorder, int rightBorder,
            int clipX, int clipY, int clipWidth, int clipHeight, Graphics g) {
        MediaChoiceItem choiceItem = null;
        if (item instanceof MediaChoiceItem) {
            choiceItem = ((MediaChoiceItem)item);
        }
        // Painting holds the item's lock, so code synchronizing on the same item waits until the
        // check and render are done.
        synchronized(item) {
            // The item counts as outside when it starts past the clip's far edge or ends before
            // its near edge on either axis.
            if (yPos >= clipY + clipHeight || yPos + item.measuredHeight <= clipY
                    || xPos >= clipX + clipWidth || xPos + item.measuredWidth <= clipX) {
                if (choiceItem != null && choiceItem.getImage() != null
                        && listener != null) {
                    if(item.getAbsoluteY() < 0 || item.getScreen().getHeight() < item.getAbsoluteY()){
                        choiceItem.resetToDefault();
                    }
                }
            } else {
                item.render(xPos, yPos, leftBorder, rightBorder, g);
                if(choiceItem != null) {
                	if(choiceItem.getImage() == null) {
                		if(listener != null) {
                			// 200: request to load the item's image
                			listener.handle(this, 200, choiceItem);
                		}
                	}
                }
            }
        }
    }

    public void setListener(ActionHandler listener) {
        this.listener = listener;
    }

}
