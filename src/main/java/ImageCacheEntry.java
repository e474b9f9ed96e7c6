/**
 * One entry of the image cache map (record store "imageCacheMap"): where the cached copy of an
 * image is kept and the dimensions of that copy. The map is keyed by the locator of the original
 * image.
 */
public class ImageCacheEntry {

    /**
     * Locator of the cached copy.
     */
    private String path;

    /**
     * Width of the cached copy in pixels.
     */
    private int width;

    /**
     * Height of the cached copy in pixels.
     */
    private int height;

    /**
     * Creates an entry from the fields of one cache record.
     *
     * @param locator locator of the original image (the key of the map)
     * @param path    locator of the cached copy
     * @param width   width of the cached copy
     * @param height  height of the cached copy
     */
    public ImageCacheEntry(String locator, String path, int width, int height) {
        // The locator is only the key of the map; the entry does not keep it, so it cannot be read
        // back from here.
        this.path = path;
        this.width = width;
        this.height = height;
    }

    /**
     * @return the locator of the cached copy
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the width of the cached copy
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height of the cached copy
     */
    public int getHeight() {
        return height;
    }
}
