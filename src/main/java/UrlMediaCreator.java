/**
 * Creates the thumbnail of a picture file with the thumbnail creator that the phone's
 * thumbnail_creation mode names.
 */
public class UrlMediaCreator extends MediaCreator {

    private ModelFacade model;
    private ThumbnailCreator creator;

    /**
     * @param uri locator of the picture file
     * @param model the model the file is read through
     */
    public UrlMediaCreator(String uri, ModelFacade model) {
        super(uri);
        this.model = model;
    }

    /**
     * Returns the thumbnail at the given size, or null when cleanup cancelled it.
     */
    public Object execute(Sized sized) throws Exception {
        // A new creator is made on each execute, so cleanup cancels only the latest one.
        creator = ThumbnailCreatorFactory.createThumbnailCreator(
                PixotaMIDlet.thumbnailCreationMode, model);
        return creator.createThumbnail(name, sized.getWidth(), sized.getHeight());
    }

    /**
     * Cancels a creation running in execute.
     */
    public void cleanup() {
        // Before any execute there is nothing to cancel; every creator the factory returns must be
        // a BaseImageLoader, or the cast throws.
        if (creator != null) {
            ((BaseImageLoader) creator).cancelled = true;
        }
    }
}
