/*
 * Declares byte encoding and decoding into an OutputStream, for array ranges and for strings, with
 * each method returning an int.
 */
import java.io.IOException;
import java.io.OutputStream;

public interface Encoder {
    int encodeBlock( byte[] in, int inOff, int length, OutputStream out )
            throws IOException;

    int decodeBlock( byte[] in, int inOff, int length, OutputStream out )
            throws IOException;

    int decodeString( String str, OutputStream out )
            throws IOException;
}
