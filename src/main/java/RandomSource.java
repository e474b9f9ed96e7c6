import java.util.Random;

/**
 * Holds a Random and a parent Marker, exposed only through getters.
 */
public class RandomSource
    implements Marker
{
    private Random  random;
    private Marker  parent;

    public Random getRandom()
    {
        return random;
    }
    
    public Marker getParent()
    {
        return parent;
    }
}
