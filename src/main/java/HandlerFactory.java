/**
 * Factory for creating the appropriate
 * media gallery object based on different conditions
 */
public class HandlerFactory {
    /**
     * Returns null when the caller is not an ApiRequest or the upload mode is not 400, 401 or 402;
     * callers must check.
     */
    public static MediaGallery createMediaGallery(ScreenCommandHandler caller, int uploadMode) {
        if (caller instanceof ApiRequest) {
            if (uploadMode == 400)
                return new ListMediaGallery(caller, Layout.GALLERY_SCREEN);
            else if (uploadMode == 401)
                return new GridMediaGallery(caller, Layout.UNAUTHORIZED_SCREEN);
            else if (uploadMode == 402)
                return new FullScreenMediaGallery(caller, Layout.FULL_SCREEN);
        }
        return null;
    }
}
