/**
 * A block cipher engine of Bouncy Castle (AES, Blowfish) behind the project's BlockCipher: every
 * call is handed on to it.
 */
public class BouncyCastleEngine implements BlockCipher {

    /**
     * The Bouncy Castle engine that does the work.
     */
    private org.bouncycastle.crypto.BlockCipher engine;

    /**
     * @param engine the Bouncy Castle engine, e.g. AESEngine.newInstance()
     */
    public BouncyCastleEngine(org.bouncycastle.crypto.BlockCipher engine) {
        this.engine = engine;
    }

    /**
     * Initialises the cipher with the key of a KeyParameter.
     *
     * @param forEncryption true to encrypt, false to decrypt.
     * @param params the KeyParameter holding the key.
     * @exception IllegalArgumentException if params is not a KeyParameter or the key length is
     * not valid for the engine.
     */
    public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException {
        // The engine accepts only Bouncy Castle parameter types. So the project's KeyParameter is
        // checked here and its key is copied into a Bouncy Castle KeyParameter.
        if (!(params instanceof KeyParameter)) {
            throw new IllegalArgumentException(engine.getAlgorithmName() + " needs a KeyParameter");
        }
        // A key length the engine rejects reaches the caller as the engine's own
        // IllegalArgumentException.
        engine.init(forEncryption,
                new org.bouncycastle.crypto.params.KeyParameter(((KeyParameter) params).getKey()));
    }

    /**
     * Returns the block size.
     *
     * @return the block size in bytes.
     */
    public int getBlockSize() {
        return engine.getBlockSize();
    }

    /**
     * Encrypts or decrypts one block.
     *
     * @param in the input bytes.
     * @param inOff where the block starts in in.
     * @param out where the result goes.
     * @param outOff where the result starts in out.
     * @return the number of bytes processed.
     * @exception DataLengthException if in or out is too short for a block.
     * @exception IllegalStateException if the cipher is not initialised.
     */
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
            throws DataLengthException, IllegalStateException {
        try {
            return engine.processBlock(in, inOff, out, outOff);
        } catch (org.bouncycastle.crypto.DataLengthException e) {
            throw new DataLengthException(e.getMessage());
        }
    }

    /**
     * Resets the cipher; the key stays.
     */
    public void reset() {
        engine.reset();
    }
}
