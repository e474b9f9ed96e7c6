/**
 * Content of a gallery node that shows only media whose type letters ("P" photo, "V" video)
 * appear in its filter text.
 */
public interface TextFilter {

    /**
     * @return the media type letters the node shows
     */
    public String getFilterText();

    /**
     * @return false when the node shows nothing
     */
    public boolean isEnabled();
}
