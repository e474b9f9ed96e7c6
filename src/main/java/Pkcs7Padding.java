import java.util.Random;

public class Pkcs7Padding
    implements BlockCipherPadding
{
    /**
     * Initialise the padder.
     *
     * @param random - a SecureRandom if available.
     */
    public void init(
        Random random)
        throws IllegalArgumentException
    {
        // nothing to do.
    }

    /**
     * add the pad bytes to the passed in block, returning the
     * number of bytes added.
     */
    public int addPadding(
        byte[]  in,
        int     inOff)
    {
        // The pad value is the pad length: inOff 11 in a 16-byte block writes five bytes of 5. An
        // inOff equal to in.length writes nothing and returns 0.
        byte code = (byte)(in.length - inOff);

        while (inOff < in.length)
        {
            in[inOff] = code;
            inOff++;
        }

        return code;
    }

    /**
     * return the number of pad bytes present in the block.
     */
    public int removePadding(
        byte[]  in)
        throws InvalidCipherTextException
    {
        // The last byte is read unsigned. A final byte of 0 is no padding, and is refused too.
        int count = (in[in.length - 1] & 0xff);

        if (count > in.length || count == 0)
        {
            throw new InvalidCipherTextException("pad block corrupted");
        }

        for (int i = 1; i <= count; i++)
        {
            if (in[in.length - i] != count)
            {
                throw new InvalidCipherTextException("pad block corrupted");
            }
        }

        return count;
    }
}
