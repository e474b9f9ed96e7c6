/**
 * Receives an image's size and then its pixels by position, and reports whether it is ready.
 */
public interface ImageSink {

	public void setSize(int width, int height) 
			throws Exception;

	public void setPixel(int posX, int posY, int pixel);
    
	public boolean isReady();
}
