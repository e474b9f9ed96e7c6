/**
 * A fixed width and height for the images a MediaLoaderThread creates.
 */
public class LoaderConfig implements Sized {

    private int width;
    private int height;

    /**
     * @param width width of the images
     * @param height height of the images
     */
    public LoaderConfig(int width, int height) {
        // Sizes are stored as given; zero or negative values are not checked.
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
