public class StringCipher {

    // Members
    private al engine;

    /**
     * Engine and key parameters are rebuilt on every call by initCipher.
     */
    private gv cipher;
    /**
     * The key bytes come from the platform default charset, so the key length depends on that
     * encoding.
     */
    private String key = "CHANGE_ME_16BYTE";
    private String algorithm = "AES";

    public StringCipher() {
    }

    /**
     * Runs the text through hr.b and the cipher; returns the input
     * unchanged when the result is empty, and "" for null or empty input.
     */
    public String encrypt(String pText) throws Exception {
        if (pText == null || pText.length() == 0) {
            return "";
        }
        // Empty output of hr.b yields an empty string, which makes encrypt return the input
        // unchanged.
        byte[] clear = hr.b(pText.getBytes());
        String text = "";
        if (clear != null && clear.length != 0) {
            text = new String(process(false, clear));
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
     * Runs the text through the cipher and hr.a; returns null for null or
     * empty input.
     */
    public String decrypt(String pText) throws Exception {
        if (pText == null || pText.length() == 0) {
            return null;
        }
        byte[] text = pText.getBytes();
        if (text != null && text.length != 0) {
            // Bytes come from the platform default charset, so the ciphertext must survive that
            // encoding round trip.
            return new String(hr.a(process(true, text)));
        }
        else
        {
            return new String(hr.a(new byte[0]));
        }
    }

    private byte[] process(boolean pDecrypt, byte[] pText) throws Exception {
        initCipher();
        // Initialize the engine with the mode and the key
        engine.a(pDecrypt, cipher);

        return transform(pText);
    }

    /**
     * initialize cipher
     */
    private void initCipher() throws Exception{
        // Any name other than these two fails at the first encrypt or decrypt.
        if (algorithm.equals("AES")) {
            engine = new fs(new ch(new ga()));
        } else if (algorithm.equals("Blowfish")) {
            engine = new fs(new ch(new dq()));
        } else {
            throw new Exception("Unsupported Encryption Engine");
        }

        cipher = new gv(key.getBytes());
    }

    /**
     * Process text
     */
    private byte[] transform(byte[] text) throws gt {
        // The buffer is sized for the maximum output; the final call adds any remaining bytes and
        // the buffer is trimmed to the bytes produced.
        int len = engine.a(text.length);
        byte[] out = new byte[len];
        int loc = engine.a(text, 0, text.length, out, 0);

        loc += engine.a(out, loc);

        if (loc < out.length) {
            byte[] shrink = new byte[loc];
            System.arraycopy(out, 0, shrink, 0, loc);
            out = shrink;
        }
        return out;
    }

}
