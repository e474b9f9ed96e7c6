/*
 * Tests Base64Util against the JDK's own Base64 encoder, then checks that decoding returns the
 * original bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The Base64 coding the app uses for passwords and for the postcard frames of /config.xml.
 */
public class Base64UtilTest {

    @Test
    public void encodeThenDecodeGivesTheBytesBackForEveryPaddingLength() {
        // Lengths 1 to 6 give each remainder mod 3 twice, so all three padding cases are covered.
        for (int length = 1; length < 7; length++) {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                // Bytes go above 127, e.g. i=1 gives (byte) 213 = -43, so sign handling is tested.
                data[i] = (byte) (250 - 37 * i);
            }
            byte[] encoded = Base64Util.encode(data);
            assertEquals(java.util.Base64.getEncoder().encodeToString(data), new String(encoded));
            assertArrayEquals(data, Base64Util.decode(encoded));
        }
    }

    @Test
    public void decodeStringReadsBase64Text() {
        assertArrayEquals("frame\u00ff".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1),
                Base64Util.decodeString("ZnJhbWX/"));
    }
}
