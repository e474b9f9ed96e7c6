import java.util.Random;

/**
 * Holds a Random and the cipher parameters it goes with, exposed only through getters.
 */
public class ParametersWithRandom
    implements CipherParameters
{
    private Random  random;
    private CipherParameters  parameters;

    /**
     * Returns the Random held here, so every caller shares its state.
     */
    public Random getRandom()
    {
        return random;
    }
    
    public CipherParameters getParameters()
    {
        return parameters;
    }
}
