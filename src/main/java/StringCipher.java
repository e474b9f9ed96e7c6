public class StringCipher {

    // Members
    private BaseBufferedCipher engine;

    /**
     * Engine and key parameters are rebuilt on every call by initCipher.
     */
    private KeyParameter keyParam;
    /**
     * The key bytes come from the platform default charset, so the key length depends on that
     * encoding.
     */
    private String key = "CHANGE_ME_16BYTE";
    private String algorithm = "AES";

    public StringCipher() {
    }

    /**
     * Runs the text through the cipher and Base64Util.encode; returns the input
     * unchanged when the result is empty, and "" for null or empty input.
     */
    public String encrypt(String pText) throws Exception {
        if (pText == null || pText.length() == 0) {
            return "";
        }
        byte[] clear = pText.getBytes();
        String text = "";
        if (clear != null && clear.length != 0) {
            text = new String(Base64Util.encode(process(false, clear)));
        }
        else
        {
            text = new String(new byte[0]);
        }

        // Check
        if (text.equals("")) {
            return pText;
        }
        return text;
    }

    /**
     * Runs the text through Base64Util.decode and the cipher; returns null for null or
     * empty input.
     */
    public String decrypt(String pText) throws Exception {
        if (pText == null || pText.length() == 0) {
            return null;
        }
        byte[] text = pText.getBytes();
        if (text != null && text.length != 0) {
            // The stored form is Base64 text, so the platform default charset keeps its bytes; the
            // decrypted bytes become a String in that charset, as encrypt read them.
            return new String(process(true, Base64Util.decode(text)));
        }
        else
        {
            return new String(Base64Util.encode(new byte[0]));
        }
    }

    private byte[] process(boolean pDecrypt, byte[] pText) throws Exception {
        initCipher();
        // Initialize the engine with the mode and the key
        engine.init(!pDecrypt, keyParam);

        return transform(pText);
    }

    /**
     * initialize cipher
     */
    private void initCipher() throws Exception{
        // Any name other than these two fails at the first encrypt or decrypt.
        if (algorithm.equals("AES")) {
            engine = new BufferedBlockCipher(new CbcBlockCipher(new BouncyCastleEngine(
                    org.bouncycastle.crypto.engines.AESEngine.newInstance())));
        } else if (algorithm.equals("Blowfish")) {
            engine = new BufferedBlockCipher(new CbcBlockCipher(new BouncyCastleEngine(
                    new org.bouncycastle.crypto.engines.BlowfishEngine())));
        } else {
            throw new Exception("Unsupported Encryption Engine");
        }

        keyParam = new KeyParameter(key.getBytes());
    }

    /**
     * Process text
     */
    private byte[] transform(byte[] text) throws CryptoException {
        // The buffer is sized for the maximum output; the final call adds any remaining bytes and
        // the buffer is trimmed to the bytes produced.
        int len = engine.getOutputSize(text.length);
        byte[] out = new byte[len];
        int loc = engine.processBytes(text, 0, text.length, out, 0);

        loc += engine.doFinal(out, loc);

        if (loc < out.length) {
            byte[] shrink = new byte[loc];
            System.arraycopy(out, 0, shrink, 0, loc);
            out = shrink;
        }
        return out;
    }

}
