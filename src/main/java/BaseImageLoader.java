/*
 * Reads the file bytes for a locator, decodes them into an Image and scales that to the requested
 * size. A set cancelled flag is checked after reading and after decoding, and makes the method
 * return null.
 */
import javax.microedition.lcdui.Image;

/* ====================================================================
 * IMAGE LOADER 
 * ==================================================================== */

public class BaseImageLoader
    extends ThumbnailCreator 
{
    public boolean cancelled = false;

    public Image loadImage(String locator, int width, int height)
        throws Exception, OutOfMemoryError 
    {
        byte[] rez = modelFacade.readFileBytes(locator);
        
        if (cancelled) 
            return null;

        Image img = Image.createImage(rez, 0, rez.length);
        // Drops this method's reference to the encoded bytes before scaling, so they can be
        // collected while the scaled copy is made.
        rez = null;
        
        if (cancelled) 
            return null;

        img = ImageScaler.scaleImage(img, width, height);
        return img;
    }
}
