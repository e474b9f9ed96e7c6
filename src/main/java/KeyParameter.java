/**
 * The secret key handed to a block cipher's init.
 */
public class KeyParameter implements CipherParameters {

    /**
     * A copy of the key bytes.
     */
    private byte[] key;

    /**
     * Creates the parameter from a copy of the key bytes.
     *
     * @param key the key bytes.
     */
    public KeyParameter(byte[] key) {
        // The copy keeps later changes to the caller's array out of the key; a null key throws
        // here.
        this.key = new byte[key.length];
        System.arraycopy(key, 0, this.key, 0, key.length);
    }

    /**
     * Returns the key bytes.
     *
     * @return the key bytes.
     */
    public byte[] getKey() {
        // This is the internal array itself, not a copy.
        return key;
    }
}
