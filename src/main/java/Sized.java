/**
 * Reports a width and a height.
 */
public interface Sized {
    
    public int getWidth();
    
    public int getHeight();

}
