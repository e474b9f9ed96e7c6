/**
 * Base of the buffered ciphers: holds the block cipher and the buffer of the block not yet
 * processed, and declares the init, update and final steps.
 */
public abstract class BaseBufferedCipher {

    /**
     * The block cipher the buffered data goes through.
     */
    protected BlockCipher cipher;

    /**
     * The bytes of the block not yet processed.
     */
    protected byte[] buffer;

    /**
     * How many bytes of buffer are in use.
     */
    protected int bufOff;

    /**
     * True when initialised for encryption, false for decryption.
     */
    protected boolean forEncryption;

    /**
     * Creates the base; the subclass sets cipher and buffer.
     */
    protected BaseBufferedCipher() {
    }

    /**
     * Returns the block size of the underlying cipher.
     *
     * @return the block size in bytes.
     */
    public int getBlockSize() {
        // This needs cipher to be set. Until the subclass assigns it, this call and reset throw
        // NullPointerException.
        return cipher.getBlockSize();
    }

    /**
     * Clears the buffer and resets the underlying cipher.
     */
    public void reset() {
        // The buffer is zeroed, not only marked empty, so bytes of the previous message do not
        // stay in memory after reset.
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        // Setting bufOff to zero makes the next processBytes start a new block rather than
        // complete the old one.
        bufOff = 0;
        // The underlying cipher is reset after the buffer, so both start the next message from the
        // same point.
        cipher.reset();
    }

    /**
     * Initialises the cipher.
     *
     * @param forEncryption true to encrypt, false to decrypt.
     * @param params the key and other data the cipher needs.
     * @exception IllegalArgumentException if the parameters are inappropriate.
     */
    public abstract void init(boolean forEncryption, CipherParameters params)
            throws IllegalArgumentException;

    /**
     * Returns the output space needed for processBytes plus doFinal on length bytes of input.
     *
     * @param length the length of the input.
     * @return the space needed.
     */
    public abstract int getOutputSize(int length);

    /**
     * Processes bytes, writing any complete blocks.
     *
     * @param in the input bytes.
     * @param inOff where the input starts.
     * @param len how many input bytes to process.
     * @param out where the output goes.
     * @param outOff where the output starts.
     * @return the number of bytes written to out.
     * @exception OutputLengthException if out is too short.
     * @exception IllegalStateException if the cipher is not initialised.
     */
    public abstract int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws OutputLengthException, IllegalStateException;

    /**
     * Processes the last buffered block, with its padding.
     *
     * @param out where the output goes.
     * @param outOff where the output starts.
     * @return the number of bytes written to out.
     * @exception OutputLengthException if out is too short or the input is not block aligned.
     * @exception IllegalStateException if the cipher is not initialised.
     * @exception InvalidCipherTextException if the padding is corrupted.
     */
    public abstract int doFinal(byte[] out, int outOff)
            throws OutputLengthException, IllegalStateException, InvalidCipherTextException;
}
