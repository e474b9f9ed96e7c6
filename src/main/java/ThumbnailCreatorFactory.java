public class ThumbnailCreatorFactory {
    /**
     * Codes 11 to 14 (the thumbnail_creation modes jpeg_decoder, exif_thumb, samsung and moto)
     * have a creator of their own; any other code falls back to BaseImageLoader.
     */
    public static ThumbnailCreator createThumbnailCreator(int creationMode, ModelFacade model) {
        ThumbnailCreator thumbnailCreator = null;
        // modes with a dedicated creator
        if (creationMode == 11) {
            thumbnailCreator = new OldJpegImageLoader();
        } else if (creationMode == 12) {
            thumbnailCreator = new CachedImageLoader();
        } else if (creationMode == 13) {
            thumbnailCreator = new ThumbnailImageLoader();
        } else if (creationMode == 14) {
            thumbnailCreator = new ImageLoader();
        }

        // need a fallback mechanism in case the mode is not supported
        if (thumbnailCreator == null) {
            thumbnailCreator = new BaseImageLoader();
            System.out.println("Default thumbnail creator selected");
        }
        // init runs on whichever creator was chosen, the fallback included, so every returned
        // creator is initialised.
        thumbnailCreator.init(model);
        return thumbnailCreator;
    }

}
