/**
 * Picks the photo of a postcard for its postcard controller. The postcard flow builds one with
 * the controller and takes its photo from the gallery, so nothing else is asked of it.
 */
public class PhotoPicker {

    /**
     * The postcard controller the picker works for.
     */
    private PostcardController controller;

    /**
     * Creates a picker for the given postcard controller.
     *
     * @param controller the postcard controller
     */
    public PhotoPicker(PostcardController controller) {
        // The controller is set once here and never replaced.
        this.controller = controller;
    }
}
