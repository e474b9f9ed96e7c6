/**
 * A wrapper class that allows block ciphers to be used to process data in
 * a piecemeal fashion. The BufferedBlockCipher outputs a block only when the
 * buffer is full and more data is being added, or on a doFinal.
 */
public class BufferedBlockCipher
        extends BaseBufferedCipher {
    /**
     * Applied by doFinal: it is added when encrypting and removed when decrypting. The default is
     * PKCS7.
     */
    public BlockCipherPadding padding;

    /**
     * Create a buffered block cipher with the default padding.
     *
     * @param cipher the underlying block cipher this buffering object wraps.
     */
    public BufferedBlockCipher(final BlockCipher cipher) {
        this(cipher, new Pkcs7Padding());
    }

    /**
     * Create a buffered block cipher with the passed in padding.
     *
     * @param cipher the cipher to be used.
     * @param padding the padding type.
     */
    public BufferedBlockCipher(final BlockCipher cipher,
            final BlockCipherPadding padding) {
        this.cipher    = cipher;
        this.padding = padding;

        // The buffer holds exactly one block; bufOff stays in 0..blockSize.
        buffer = new byte[cipher.getBlockSize()];
        bufOff = 0;
    }

    /**
     * initialise the cipher.
     *
     * @param forEncryption if true the cipher is initialised for
     *  encryption, if false for decryption.
     * @param params the key and other data required by the cipher.
     * @exception IllegalArgumentException if the parameters argument
     * inappropriate.
     */
    public void init(final boolean           forEncryption,
            final CipherParameters  params)
            throws IllegalArgumentException {
        this.forEncryption = forEncryption;

        // Discards any bytes buffered by an earlier use before the new keys take effect.
        reset();

        // A ParametersWithRandom wraps the real parameters. The padding gets its random source and
        // the cipher gets the inner parameters.
        if (params instanceof ParametersWithRandom) {
            final ParametersWithRandom rnd = (ParametersWithRandom)params;
            padding.init(rnd.getRandom());

            cipher.init(forEncryption, rnd.getParameters());
        } else {
            padding.init(null);

            cipher.init(forEncryption, params);
        }
    }

    /**
     * return the size of the output buffer required for an update
     * plus a doFinal with an input of len bytes.
     *
     * @param length the length of the input.
     * @return the space required to accommodate a call to update and doFinal
     * with len bytes of input.
     */
    public int getOutputSize(final int length) {
        // Note: Can assume output will fill complete blocks
        final int total = length + bufOff;
        // Example with 16-byte blocks: a total of 32 needs 48 when encrypting (one whole padding
        // block) and 32 when decrypting; a total of 35 needs 35 - 3 + 16 = 48.
        final int rem = total % buffer.length;

        if (rem == 0) {
            if (forEncryption) {
                return total + buffer.length;
            } else {
                return total;
            }
        }

        // else add padding
        return total - rem + buffer.length;
    }

    /**
     * return the size of the output buffer required for an update
     * an input of len bytes.
     *
     * @param length the length of the input.
     * @return the space required to accommodate a call to update
     * with len bytes of input.
     */
    public int getUpdateOutputSize(final int length) {
        // Note: Can assume output will fill complete blocks
        final int total = length + bufOff;
        // A full final block is held back for doFinal. Example with 16-byte blocks: a total of 32
        // gives 16 and a total of 35 gives 32.
        final int rem = total % buffer.length;

        if (rem == 0) {
            return total - buffer.length;
        }

        return total - rem;
    }

    /**
     * process an array of bytes, producing output blocks if necessary.
     *
     * @param in the input byte array.
     * @param inOff the offset at which the input data starts.
     * @param len the number of bytes to be processed.
     * @param out the space for any output that might be produced.
     * @param outOff the offset from which the output will be copied.
     * @return the number of output bytes copied to out.
     * @exception OutputLengthException if there isn't enough space in out.
     * @exception IllegalStateException if the cipher isn't initialised.
     */
    public int processBytes(
            final byte[] in,
            int        inOff,
            int        len,
            final byte[] out,
            final int  outOff)
            throws OutputLengthException, IllegalStateException {
        if (len < 0) {
            throw new IllegalArgumentException(
                "Can't have a negative input length!");
        }

        final int blockSize = getBlockSize();
        final int updateSize = getUpdateOutputSize(len);

        // The output space is checked only when this call will actually write blocks.
        if (updateSize > 0) {
            if ((outOff + updateSize) > out.length) {
                throw
                    new OutputLengthException("output buffer too short");
            }
        }

        int resultLen = 0;
        final int gapLen = buffer.length - bufOff;

        // Strictly greater: a buffer that becomes exactly full is kept, so doFinal always sees the
        // last block.
        if (len > gapLen) {
            System.arraycopy(in, inOff, buffer, bufOff, gapLen);
            resultLen += cipher.processBlock(buffer, 0, out, outOff);

            bufOff = 0;
            len -= gapLen;
            inOff += gapLen;

            // Again `>`, so the last full block of the input stays buffered rather than being
            // processed.
            while ((len) > buffer.length) {
                resultLen += cipher.processBlock(in, inOff, out,
                        outOff + resultLen);

                len -= blockSize;
                inOff += blockSize;
            }
        }

        // The remainder is 0..blockSize bytes and always fits in the buffer.
        System.arraycopy(in, inOff, buffer, bufOff, len);

        bufOff += len;

        return resultLen;
    }

    /**
     * Process the last block in the buffer. If the buffer is currently
     * full and padding needs to be added a call to doFinal will produce
     * 2 * getBlockSize() bytes.
     *
     * @param out the array the block currently being held is copied into.
     * @param outOff the offset at which the copying starts.
     * @return the number of output bytes copied to out.
     * @exception OutputLengthException if there is insufficient space in out for
     * the output or we are decrypting and the input is not block size aligned.
     * @exception IllegalStateException if the underlying cipher is not
     * initialised.
     * @exception InvalidCipherTextException if padding is expected and not found.
     */
    public int doFinal(final byte[] out, final int outOff)
            throws OutputLengthException, IllegalStateException, InvalidCipherTextException {
        final int blockSize = cipher.getBlockSize();
        int       resultLen = 0;

        if (forEncryption) {
            // A full buffer is written first, and the padding then fills a whole new block, so two
            // blocks of space are needed.
            if (bufOff == blockSize) {
                if ((outOff + 2 * blockSize) > out.length) {
                    // Buffered data is discarded even though the call fails.
                    reset();

                    throw new OutputLengthException("output buffer too short");
                }

                resultLen = cipher.processBlock(buffer, 0, out, outOff);
                bufOff = 0;
            }

            padding.addPadding(buffer, bufOff);

            resultLen += cipher.processBlock(buffer, 0, out, outOff + resultLen);

            reset();
        } else {
            // Aligned ciphertext always leaves exactly one full block here. Empty or misaligned
            // input throws.
            if (bufOff == blockSize) {
                // Decrypts in place so the padding can be measured before anything is copied out.
                resultLen = cipher.processBlock(buffer, 0, buffer, 0);
                bufOff = 0;
            } else {
                reset();

                throw new OutputLengthException(
                    "last block incomplete in decryption");
            }

            // The finally block resets the cipher even when removePadding throws
            // InvalidCipherTextException.
            try {
                resultLen -= padding.removePadding(buffer);

                System.arraycopy(buffer, 0, out, outOff, resultLen);
            } finally {
                reset();
            }
        }

        return resultLen;
    }
}
