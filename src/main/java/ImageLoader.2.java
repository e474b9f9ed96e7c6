import javax.microedition.lcdui.Image;

public class ImageLoader extends BaseImageLoader {
	public ImageLoader() {
	}

	public Image loadImage(String url, int requestWidth, int requestHeight)
			throws Exception, OutOfMemoryError {
		Image img = null;

		// img is always null here, so this always defers to the superclass loader.
		if (img == null) {
			img = super.loadImage(url, requestWidth, requestHeight);
		}

		return img;
	}
}
