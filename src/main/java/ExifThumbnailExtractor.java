import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExifThumbnailExtractor {
    private static Logger log;

     /**
      * Returns the embedded EXIF thumbnail JPEG bytes, or null when the header checks fail or the
      * stream ends early.
      */
     public static byte[] extractThumbData(InputStream is) {
        log = Logger.getLogger("EXIFParser");
        log.setLevel(LogLevel.levelInfo);

        // search for JPEG header (SOI)
        try {
            if (readMarker(is) != 0xFFD8) {
                log.error("extractThumbData(), Wrong JPEG header.");
                return null;
            }
        } catch (IOException e) {
            log.error("extractThumbData(), IOException when reading JPEG header: " + e);
        }

        // continue only if JPEG contains EXIF block (APP1)
        try {
            if (readMarker(is) != 0xFFE1) {
                log.error("extractThumbData(), No exif header available.");
                // There is no exif header, so quit.
                return null;
            }
        } catch (IOException e) {
            log.error("extractThumbData(), IOException when reading JPEG header: " + e);
        }

        // exif header found

        // now check that there is a thumb nail available
        int current = -1;
        try {
            current = readMarker(is);
            while (current != 0xFFD8) {
                current = readMarker(is);
                // readMarker only gives exactly -1 when the first of its two bytes is at end of
                // stream.
                if (current == 0xFFC0 || current == -1) {
                    // reached the actual Jpeg image data (SOF0) or the end of the stream, so give up
                    return null;
                }
            }

            log.info("extractThumbData(), found thumb SOI! current=" + current);

        } catch (IOException e) {
            log.error("extractThumbData(), IOException when reading thumb nail (!) JPEG header: " + e);
        }

        // thumb nail found
        byte[] data;
        try {
            // if a correct thumb nail pull out data
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // The SOI consumed by the search is written back so the result is a complete JPEG.
            os.write(0xFF);
            os.write(0xD8);

            // copy bytes up to and including the EOI marker (=0xFFD9)
            while (true) {
                current = is.read();
                if (current == -1) {
                    return null;
                }
                os.write(current);
                if (current == 0xFF) {
                    // If the stream ends right after 0xFF, -1 is written as byte 0xFF and the loop
                    // continues until the next read gives -1.
                    current = is.read();
                    os.write(current);
                    if (current == 0xD9) {
                        break;
                    }
                }
            }

            data = os.toByteArray();
        } catch (IOException e) {
            log.error("extractThumbData(), IOException when reading thumb nail (!) data: " + e);
            return null;
        }

        return data;
    }


    private static int readMarker (InputStream is) throws IOException {
        // Combines two bytes big-endian, e.g. 0xFF and 0xD8 give 0xFFD8; an early end of stream
        // gives a negative value.
        return (is.read() << 8) | is.read();
    }

}
