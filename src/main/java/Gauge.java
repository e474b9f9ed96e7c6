import javax.microedition.lcdui.Graphics;

/**
 * A bar showing a value between 0 and a maximum, or, with the maximum -1 (indefinite) and the
 * value 2 (continuous running), a block running along the bar while the screen is shown.
 */
public class Gauge extends Widget {

    /** Maximum value meaning the range is unknown. */
    public static final int INDEFINITE = -1;
    /** Value of an indefinite gauge that keeps running. */
    public static final int CONTINUOUS_RUNNING = 2;

    private static final int BAR_HEIGHT = 10;
    private static final int BLOCK_WIDTH = 20;
    private static final long STEP_TIME = 100L;

    private int maxValue;
    private int value;
    /** Position of the running block, in pixels from the left. */
    private int blockX;
    private long lastStep;

    /**
     * @param label label shown above the bar, or null
     * @param interactive true when the user may change the value; the gauges here only show one
     * @param maxValue maximum value, or INDEFINITE
     * @param initialValue initial value, or CONTINUOUS_RUNNING for an indefinite gauge
     * @param style style of the gauge
     */
    public Gauge(String label, boolean interactive, int maxValue, int initialValue, ChangeListener style) {
        super(label, 0, 0, style);
        this.maxValue = maxValue;
        this.value = initialValue;
    }

    /**
     * Sets the value and repaints the bar.
     */
    public void setValue(int value) {
        this.value = value;
        repaintBounds();
    }

    public int getValue() {
        return this.value;
    }

    public String getDefaultText() {
        return "gauge";
    }

    public void layoutChildren(int width, int height) {
        this.layoutWidth = width;
        // The height is always BAR_HEIGHT, whatever height is offered.
        this.layoutHeight = BAR_HEIGHT;
    }

    public void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        int width = this.layoutWidth;
        g.setColor(this.style != null ? this.style.getColor() : 0);
        g.drawRect(x, y, width - 1, BAR_HEIGHT - 1);
        if (this.maxValue == INDEFINITE) {
            if (this.value == CONTINUOUS_RUNNING) {
                // The block narrows near the right end so it stays inside the two-pixel inner
                // margin.
                g.fillRect(x + this.blockX, y + 2, Math.min(BLOCK_WIDTH, width - 4 - this.blockX), BAR_HEIGHT - 4);
            }
        } else if (this.maxValue > 0) {
            // The value is capped at the maximum, so the bar never fills past its inside. For
            // example, width 100, value 30 and maximum 60 give 96 * 30 / 60 = 48 pixels.
            int filled = (width - 4) * Math.min(this.value, this.maxValue) / this.maxValue;
            g.fillRect(x + 2, y + 2, filled, BAR_HEIGHT - 4);
        }
    }

    /**
     * Moves the running block of an indefinite gauge every 100 ms.
     * @return true when the block moved
     */
    public boolean hasAnimation() {
        if (this.maxValue != INDEFINITE || this.value != CONTINUOUS_RUNNING) {
            return super.hasAnimation();
        }
        long now = System.currentTimeMillis();
        // Steps come at most every STEP_TIME; calls in between return false so no repaint is asked
        // for.
        if (now - this.lastStep < STEP_TIME) {
            return false;
        }
        this.lastStep = now;
        this.blockX += 4;
        // Once past the inner right edge, the block restarts at the inner left edge, 2.
        if (this.blockX > this.layoutWidth - 4) {
            this.blockX = 2;
        }
        return true;
    }

    /**
     * The gauge is polled for animation only while its screen is shown.
     */
    public void onShow() {
        RepaintThread.addRepaintTarget(this);
    }

    public void onHide() {
        RepaintThread.removeRepaintTarget(this);
    }
}
