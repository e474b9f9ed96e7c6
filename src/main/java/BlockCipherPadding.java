/*
 * Declares a padding scheme that is seeded with a Random, added from an offset and removed.
 */
import java.util.Random;

public interface BlockCipherPadding {

    void init( Random random )
            throws IllegalArgumentException;

    int addPadding( byte[] in, int inOff );

    int removePadding( byte[] in )
            throws InvalidCipherTextException;
}
