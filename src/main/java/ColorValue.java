/*
 * Declares no members, so implementing it only groups a type under this shared name.
 */
import javax.microedition.lcdui.Display;

public class ColorValue {

    private int color;
    private boolean resolveThroughDisplay;

    /**
     * Transient, so Java serialization leaves it out; it is filled on the first getColorValue
     * call.
     */
    private transient Integer cachedValue;
    
    public ColorValue(int color, boolean resolveThroughDisplay) {
        this.color = color;
        this.resolveThroughDisplay = resolveThroughDisplay;
    }
    
    /**
     * Resolves only once; later calls return the same cached Integer even if the display's colors
     * change afterwards.
     */
    public Integer getColorValue() {
        if (this.cachedValue == null) {
            this.cachedValue = new Integer(resolveColor());
        }
        return this.cachedValue;
    }

    public int resolveColor() {
        if (this.resolveThroughDisplay == false) {
            return this.color;
        } else {
            
            // A stored -1 passes through unchanged without the display being consulted.
            if (this.color == -1) {
                return -1;
            } else {

            Display display = Layout.display;
            System.out.println("Display value within color " + display);
            if (display == null) {
                // Resolving before a display exists fails here; toString catches this and falls
                // back to the default object text.
                throw new IllegalStateException();
            } else {
                return display.getColor(this.color);
                }
            }
        }
    }
    
    public String toString() {
        try {
            return "" + resolveColor();
        } catch (IllegalStateException e) {
            return super.toString();
        }
    }

    public ColorValue() {}

}
