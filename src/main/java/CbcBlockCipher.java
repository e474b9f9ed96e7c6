/**
 * Wraps another block cipher in cipher block chaining: before encryption each plaintext block is
 * XORed with the previous ciphertext block, using the IV for the first block, and after decryption
 * each block is XORed with the previous ciphertext. init stores the IV from a ParametersWithIV,
 * resets the chain and passes the inner parameters to the wrapped cipher. processBlock then
 * handles one block per call in the direction chosen at init, carrying the chaining vector from
 * one call to the next. reset returns the chain to the stored IV.
 */
public class CbcBlockCipher
        implements BlockCipher {

    private byte[] iv, cbcVector, nextVector;
    private int blockSize;
    private BlockCipher cipher = null;
    private boolean forEncryption;

    public CbcBlockCipher( BlockCipher cipher ) {
        this.cipher = cipher;
        this.blockSize = cipher.getBlockSize();

        this.iv = new byte[blockSize];
        this.cbcVector = new byte[blockSize];
        this.nextVector = new byte[blockSize];
    }

    public void init( boolean forEncryption, CipherParameters params )
            throws IllegalArgumentException {
        this.forEncryption = forEncryption;

        if( params instanceof ParametersWithIV ) {
            ParametersWithIV ivParam = (ParametersWithIV) params;

            byte[] iv = ivParam.getIV();

            // The IV must be exactly one block long, because it seeds the chaining vector byte for
            // byte.
            if( iv.length != blockSize ) {
                throw new IllegalArgumentException( "initialisation vector must be the same length as block size" );
            }

            System.arraycopy( iv, 0, this.iv, 0, iv.length );

            reset();

            cipher.init( forEncryption, ivParam.getParameters() );
        } else {
            // Without a ParametersWithIV the IV stored by an earlier init is kept, and the chain
            // restarts from it.
            reset();

            cipher.init( forEncryption, params );
        }
    }

    public int getBlockSize() {
        return cipher.getBlockSize();
    }

    public int processBlock( byte[] in, int inOff, byte[] out, int outOff )
            throws DataLengthException, IllegalStateException {
        return ( forEncryption ? encryptBlock( in, inOff, out, outOff ) : decryptBlock( in, inOff, out, outOff ) );
    }

    public void reset() {
        System.arraycopy( iv, 0, cbcVector, 0, iv.length );

        cipher.reset();
    }

    private int encryptBlock( byte[] in, int inOff, byte[] out, int outOff )
            throws DataLengthException, IllegalStateException {
        if( (inOff + blockSize) > in.length ) {
            throw new DataLengthException( "input buffer too short" );
        }

        // The chaining vector is XORed with the plaintext in place, so it holds the cipher input
        // rather than a copy.
        for( int i = 0; i < blockSize; i++ ) {
            cbcVector[i] ^= in[inOff + i];
        }

        int length = cipher.processBlock( cbcVector, 0, out, outOff );

        /*
         * copy ciphertext to cbcV
         */
        System.arraycopy( out, outOff, cbcVector, 0, cbcVector.length );

        return length;
    }

    private int decryptBlock( byte[] in, int inOff, byte[] out, int outOff )
            throws DataLengthException, IllegalStateException {
        if( (inOff + blockSize) > in.length ) {
            throw new DataLengthException( "input buffer too short" );
        }

        // The ciphertext block is saved before decryption because it becomes the next chaining
        // vector, and decryption may overwrite it when in and out are the same array.
        System.arraycopy( in, inOff, nextVector, 0, blockSize );

        int length = cipher.processBlock( in, inOff, out, outOff );

        for( int i = 0; i < blockSize; i++ ) {
            out[outOff + i] ^= cbcVector[i];
        }

        // Swapping the two buffers makes the saved ciphertext the next chaining vector without
        // copying, and it reuses the old vector as scratch space for the next call.
        byte[] tmp = cbcVector;

        cbcVector = nextVector;
        nextVector = tmp;

        return length;
    }
}
