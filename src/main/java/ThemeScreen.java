/**
 * The screen on which the user picks the theme frame of a postcard: the controller adds the
 * theme picker (left and right change the theme) and a hint, and listens to its commands.
 */
public class ThemeScreen extends FormScreen {

    /**
     * @param host the postcard controller; its label is the title of the screen
     */
    public ThemeScreen(PostcardController host) {
        // The screen's title is the controller's label, read once here.
        super(host.getLabel(), Layout.LIST);
    }
}
