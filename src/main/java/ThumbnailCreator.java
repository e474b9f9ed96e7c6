import javax.microedition.lcdui.Image;

/**
 * Base of the thumbnail creators: ThumbnailCreatorFactory picks one for the phone's
 * thumbnail_creation mode and hands it the model through init.
 */
public abstract class ThumbnailCreator {

    /**
     * The model the files are read through.
     */
    protected ModelFacade modelFacade;

    /**
     * Finds the EXIF thumbnail at the start of a JPEG.
     */
    protected ExifThumbnailExtractor thumbnailExtractor = new ExifThumbnailExtractor();

    public ThumbnailCreator() {
    }

    /**
     * Sets the model the files are read through.
     */
    public void init(ModelFacade modelFacade) {
        // init must run before loadImage, which reads files through this model.
        this.modelFacade = modelFacade;
    }

    /**
     * Returns the image of the given file as a thumbnail of the given size, or null when the
     * creation was cancelled.
     */
    public Image createThumbnail(String path, int width, int height) throws Exception {
        // The base adds nothing to loadImage; a null from it reaches the caller unchanged.
        return loadImage(path, width, height);
    }

    /**
     * Loads the image of the given file scaled to the given size.
     */
    public abstract Image loadImage(String path, int width, int height)
        throws Exception, OutOfMemoryError;
}
