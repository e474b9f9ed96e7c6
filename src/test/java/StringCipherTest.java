/*
 * Checks StringCipher: encrypt then decrypt gives the input back, the stored text differs from the
 * password, the javax.crypto AES/CBC decryptor with the same key and a zero IV reads it, and a
 * ciphertext whose decrypted last byte is zero is refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * StringCipher, which keeps destination passwords: AES-128/CBC/PKCS7 with a zero IV, as Base64
 * text.
 */
public class StringCipherTest {

    /**
     * A typed password one byte short of two blocks, so the padding is not a whole block.
     */
    private static final String PASSWORD = "my s3cret Pa$$word!+/=ab";

    @Test
    public void typedPasswordComesBackFromEncryptThenDecrypt() throws Exception {
        StringCipher cipher = new StringCipher();
        assertEquals(PASSWORD, cipher.decrypt(cipher.encrypt(PASSWORD)));
        // A 16-byte input gains a full block of padding, so its ciphertext is 32 bytes.
        assertEquals("exactly16bytes!!", cipher.decrypt(cipher.encrypt("exactly16bytes!!")));
    }

    @Test
    public void storedFormIsNotThePassword() throws Exception {
        assertFalse(PASSWORD.equals(new StringCipher().encrypt(PASSWORD)));
    }

    @Test
    public void serverDecodesStoredFormWithJavaxAesCbcPkcs5ZeroIv() throws Exception {
        String stored = new StringCipher().encrypt(PASSWORD);

        // For 16-byte AES blocks, javax's PKCS5Padding removes the same bytes PKCS7 adds.
        Cipher server = Cipher.getInstance("AES/CBC/PKCS5Padding");
        server.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec("CHANGE_ME_16BYTE".getBytes("US-ASCII"), "AES"),
                new IvParameterSpec(new byte[16]));
        byte[] clear = server.doFinal(java.util.Base64.getDecoder().decode(stored));

        assertEquals(PASSWORD, new String(clear, "UTF-8"));
    }

    @Test(expected = InvalidCipherTextException.class)
    public void aStoredFormWhoseLastByteDecryptsToZeroIsRefused() throws Exception {
        // NoPadding encrypts one 16-byte block, fifteen characters and a zero byte, with no
        // padding added; a padding length of zero lies outside 1 to 16, so decrypt must throw.
        Cipher damaged = Cipher.getInstance("AES/CBC/NoPadding");
        damaged.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec("CHANGE_ME_16BYTE".getBytes("US-ASCII"), "AES"),
                new IvParameterSpec(new byte[16]));
        byte[] block = damaged.doFinal("fifteen bytes..\0".getBytes("US-ASCII"));

        new StringCipher().decrypt(java.util.Base64.getEncoder().encodeToString(block));
    }
}
