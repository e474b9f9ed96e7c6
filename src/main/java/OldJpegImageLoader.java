import java.io.InputStream;

import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Image;

/**
 * Loads a scaled image from a file. Stored images are rebuilt from their raw pixel data, and JPEGs larger than the
 * configured maximum size are decoded with the JPEG decoder before being scaled.
 */
public class OldJpegImageLoader extends BaseImageLoader {

    public JpegImageEncoder jpegDecoder = null;

    /**
     * Loads the image from the file path specified, scales it and returns the scaled image.
     * 
     * @param loadPath
     *            path of the image
     * @param width
     *            target width
     * @param height
     *            target height
     * @return Image
     */
    public Image loadImage(String loadPath, int width, int height) throws Exception, OutOfMemoryError {
        Image image = null;
        System.out.println("I'm using the OLD JPEG Decoder");
        // A stored copy takes priority over the file; its bytes are decoded to raw pixels and
        // rebuilt without reading the file itself.
        if (modelFacade.hasStoredFile(loadPath)) {
            // Cancellation is checked between every costly step so a cancelled load returns null
            // instead of finishing the work.
            if (cancelled) {
                return null;
            }
            byte[] buffer = modelFacade.loadStoredBytes(loadPath);
            if (cancelled) {
                return null;
            }
            int[] pixels = PixelDecoder.decode(buffer);
            if (cancelled) {
                return null;
            }
            buffer = null; // fast GC
            // Raw pixel data carries no size of its own, so width and height come from the stored
            // dimensions.
            int[] dimensions = modelFacade.getStoredDimensions(loadPath);
            if (cancelled) {
                return null;
            }
            image = Image.createRGBImage(pixels, dimensions[0], dimensions[1], false);
            pixels = null; // fast GC
            if (cancelled) {
                return null;
            }
            return ImageScaler.scaleImage(image, width, height);
        }

        // Load it directly from file
        JpegImageEncoder decoder = new JpegImageEncoder();
        // Only the header is read first, to learn the resolution; the stream and connection are
        // closed before any full decode.
        InputConnection connection = modelFacade.getFileInputConnection(loadPath);
        if (connection != null) {
            InputStream is = null;
            int[] dimensions;
            try {
                is = connection.openInputStream();
                dimensions = decoder.extractResolution(is);
            } finally {
                if (is != null) {
                    is.close();
                }
                connection.close();
            }
            // Only images wider or taller than the configured maximum use this decoder; smaller
            // ones, or ones whose resolution could not be read, leave image null.
            if (dimensions != null && (dimensions[0] > PixotaMIDlet.maximumJpegWidth || dimensions[1] > PixotaMIDlet.maximumJpegHeight)) {
                decoder.encode(modelFacade.readFileBytes(loadPath));
                int[] pixels = decoder.getPixels();
                int w = decoder.getWidth();
                int h = decoder.getHeight();
                image = Image.createRGBImage(pixels, w, h, false);
                pixels = null; // fast GC
            }
        }

        // If not, then fall back to the base loader
        if (image == null) {
            // Reached when the file has no stored copy and either could not be opened or is not
            // oversized.
            return super.loadImage(loadPath, width, height);
        } else {
            return ImageScaler.scaleImage(image, width, height);
        }
    }

}
