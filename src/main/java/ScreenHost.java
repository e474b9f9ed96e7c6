import javax.microedition.lcdui.Image;

public interface ScreenHost {

    public PixotaMIDlet getMidlet();

    public ModelFacade getModel();
    
    /**
     * Switches to the screen which was active previous to this screen
     */
    public void closeScreen();

    /**
     * Performs a repaint
     */
    public void refresh();

    public void getTitle();
    
    /**
     * The meaning of a state value is left to each implementation.
     */
    public void setState(int state);
    
    public int getState();
    
    public String getLabel();
    
    //icon to be displayed to the left of the screen title
    public Image getIcon();
    
}
