/**
 * ImageSink that keeps the decoded picture shrunk to fit a maximum size, keeping its aspect
 * ratio; a picture that fits already keeps its size.
 */
public class DecodedImage implements ImageSink {

    private int maxWidth;
    private int maxHeight;

    private int sourceWidth;
    private int sourceHeight;
    private int width;
    private int height;
    private int[] rgb;

    /**
     * @param maxWidth largest width kept
     * @param maxHeight largest height kept
     */
    public DecodedImage(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /* implements ImageSink method */
    public void setSize(int sourceWidth, int sourceHeight) throws Exception {
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        width = sourceWidth;
        height = sourceHeight;
        // the side that overflows most sets the ratio, e.g. 1600x1200 into 120x160 gives 120x90
        if (width > maxWidth || height > maxHeight) {
            if (sourceWidth * maxHeight > sourceHeight * maxWidth) {
                width = maxWidth;
                height = sourceHeight * maxWidth / sourceWidth;
            } else {
                height = maxHeight;
                width = sourceWidth * maxHeight / sourceHeight;
            }
            // Integer division can reach 0 for a very thin picture, e.g. 4000x10 into 120x160
            // gives 120x0, so each side is kept at least 1.
            if (width < 1) {
                width = 1;
            }
            if (height < 1) {
                height = 1;
            }
        }
        rgb = new int[width * height];
    }

    /* implements ImageSink method */
    public void setPixel(int posX, int posY, int pixel) {
        // Needs setSize first. Each source pixel is scaled down to its cell by integer division;
        // several source pixels share one cell and the last one written wins.
        rgb[(posY * height / sourceHeight) * width + posX * width / sourceWidth] = pixel;
    }

    /* implements ImageSink method */
    public boolean isReady() {
        return true;
    }

    /**
     * @return the kept pixels, ARGB, row by row
     */
    public int[] getRgb() {
        return rgb;
    }

    /**
     * @return the width of the kept picture
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height of the kept picture
     */
    public int getHeight() {
        return height;
    }
}
