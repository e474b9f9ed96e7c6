/**
 * Implement this if you want to create your own Block Ciphers.
 */
public interface BlockCipher {
	/**
	 * initialise the cipher.
	 * 
	 * @param forEncryption
	 *            true if doing encryption, false otherwise.
	 * @param params
	 *            the necessary parameters for the underlying cipher to be initialised.
	 */
	void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException;

	/**
	 * return the block size of the underlying cipher
	 * 
	 * @return the block size of the underlying cipher.
	 */
    int getBlockSize();

	/**
	 * encrypt/decrypt a block of bytes.
	 * 
	 * @param in
	 *            the input array of bytes.
	 * @param inOff
	 *            the offset into the input array where the data to be processed starts.
	 * @param out
	 *            the output array the output data will be copied into.
	 * @param outOff
	 *            the offset into the output array the output will start at.
	 * @return the number of bytes processed and produced.
	 */
    int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws DataLengthException, IllegalStateException;

	/**
	 * Reset the cipher.
	 */
    void reset();
}
