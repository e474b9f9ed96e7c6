import javax.microedition.lcdui.Image;

public interface ScreenHost {

    public PixotaMIDlet getMidlet();

    public ModelFacade getModel();
    
    /**
     * Starts this controller at its first screen
     */
    public void startController();

    /**
     * Called when the application is paused
     */
    public void pauseController();

    public void releaseController();
    
    /**
     * The meaning of a state value is left to each implementation.
     */
    public void setState(int state);
    
    public int getState();
    
    public String getLabel();
    
    //icon to be displayed to the left of the screen title
    public Image getIcon();
    
}
