/**
 * A fixed width and height for the images a MediaLoaderThread creates.
 */
public class LoaderConfig implements Sized {

    private int width;
    private int height;

    public LoaderConfig(int width, int height) {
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
