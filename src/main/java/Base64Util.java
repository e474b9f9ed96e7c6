import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Utility to encode or decode binary content to or from a Base64 string.
 * <p>
 */
public class Base64Util {

  // The encoder object for static calls
  private static final Encoder encoder = new Base64Codec();

  /**
   * Base 64 encoding.
   * 
   * @param data
   *          The data to encode
   * @return Encoded version of the data
   */
  public static byte[] encode( byte[] data ) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // ByteArrayOutputStream does not throw IOException on write, so this catch only satisfies the
    // method signature.
    try {
      // The whole array is encoded; null data throws NullPointerException at data.length.
      encoder.encodeBlock( data, 0, data.length, out );
    } catch( IOException e ) {
      throw new RuntimeException( "exception encoding base64 string: " + e );
    }
    return out.toByteArray();
  }

  /**
   * Base 64 decoding.
   * 
   * @param data
   *          The encoded data
   * @return The raw data
   */
  public static byte[] decode( byte[] data ) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      encoder.decodeBlock( data, 0, data.length, out );
    } catch( IOException e ) {
      throw new RuntimeException( "exception decoding base64 string: " + e );
    }
    return out.toByteArray();
  }

  public static byte[] decodeString( String authString ) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // Base64Codec.decodeString reads Base64 text and writes the decoded bytes, which become the
      // result here.
      encoder.decodeString( authString, out );
    } catch( IOException e ) {
      throw new RuntimeException( "exception decoding base64 string: " + e );
    }
    return out.toByteArray();
  }

}
