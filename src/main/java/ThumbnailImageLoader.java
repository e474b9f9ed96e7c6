import javax.microedition.lcdui.Image;

/**
 * Loads a scaled image from a thumbnail file, scaling it before returning it.
 */
public class ThumbnailImageLoader extends BaseImageLoader {

    /**
     * Loads the thumbnail image from the file in question. It assumes that files in a subdirectory named 'thumb' with
     * the same file name as the basic image are thumbnails, and goes ahead and loads that form of the image for display
     * as a thumbnail.
     * 
     * @param loadPath
     *            path of the full size image
     */
    public Image loadImage(String loadPath, int width, int height) throws Exception, OutOfMemoryError {
        Image image = null;

        // Figure path of greater images
        int slashIndex = loadPath.lastIndexOf('/');
        String dir = loadPath.substring(0, slashIndex + 1);
        String file = loadPath.substring(slashIndex + 1, loadPath.length());

        // Load image
        if (cancelled) {
            return null;
        }
        // For "a/b.jpg" this reads "a/thumb/b.jpg".
        byte[] buffer = modelFacade.readFileBytes(dir + "thumb/" + file);
        if (cancelled) {
            return null;
        }
        if (buffer != null) {
            image = Image.createImage(buffer, 0, buffer.length);
        }
        buffer = null; // fast GC
        if (cancelled) {
            return null;
        }
        // A missing thumbnail file leaves image null, and the base loader reads the image itself.
        if (image == null) {
            // No thumbnail, fall back to the base loader.
            return super.loadImage(loadPath, width, height);
        } else {
            return ImageScaler.scaleImage(image, width, height);
        }
    }
}
