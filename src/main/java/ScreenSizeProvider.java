/**
 * Size provider based on the MIDlet's thumbnail dimensions
 * 
 */

public class ScreenSizeProvider implements Sized
{
	/**
	 * Loader sizes are the MIDlet's shared thumbnail width and height.
	 */
	public int getWidth() { 
        return PixotaMIDlet.thumbWidth;
    }

    public int getHeight() { 
        return PixotaMIDlet.thumbHeight;
    }
}
