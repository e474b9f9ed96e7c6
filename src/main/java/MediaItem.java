/*
 * Selectable media entry whose ticked and unticked images are static, loaded by the first
 * constructor and then shared; a failed load prints a trace and leaves the image null.
 */
import javax.microedition.lcdui.Image;

public class MediaItem extends MediaChoiceItem {

	public static Image untickedImage = null;
	public static Image tickedImage = null;

	public MediaItem(MediaEntity entity, ChangeListener cl) {
		super(entity, cl);
		try {
			if (MediaItem.tickedImage == null) {
				MediaItem.tickedImage = Image.createImage("/ticked.png");
			}
			if (MediaItem.untickedImage == null) {
				MediaItem.untickedImage = Image.createImage("/unticked.png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
