public class ThumbnailCreatorFactory {
    /**
     * Codes 11 to 14 load a creator by class name; any other code or a failed load falls back to
     * BaseImageLoader.
     */
    public static ThumbnailCreator createThumbnailCreator(int mediaType, ModelFacade model) {
        ThumbnailCreator thumbnailCreator = null;
        try {
            // media types with a dedicated creator, loaded by class name
            if (mediaType == 11) {
                thumbnailCreator = (ThumbnailCreator) Class.forName("OldJpegImageLoader").newInstance();
            } else if (mediaType == 12) {
                thumbnailCreator = (ThumbnailCreator) Class.forName("CachedImageLoader").newInstance();
            } else if (mediaType == 13) {
                thumbnailCreator = (ThumbnailCreator) Class.forName("ThumbnailImageLoader").newInstance();
            } else if (mediaType == 14) {
                thumbnailCreator = (ThumbnailCreator) Class.forName("ImageLoader").newInstance();
            }

        } catch (InstantiationException e) {
            System.out.println("[SEVERE] [ThumbnailCreatorFactory] Exception: " + e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            System.out.println("[SEVERE] [ThumbnailCreatorFactory] Exception: " + e);
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            System.out.println("[SEVERE] [ThumbnailCreatorFactory] Exception: " + e);
            e.printStackTrace();
        }


        // need a fallback mechanism in case above fails or mediatype is not supported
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
