import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Decodes an image with the phone's own image decoder and hands its pixels, row by row, to an
 * ImageSink; also reads the resolution of a JPEG from its header without decoding it.
 */
public class Decoder {

    /**
     * Number of pixels fetched from the decoded image at once.
     */
    private static final int BAND_PIXELS = 65536;

    private DecodeMonitor monitor;

    /**
     * {width, height} found by decodeResolution, or null.
     */
    private int[] resolution;

    /**
     * Set by stopDecoding from another thread; the pixel loop ends when it sees it.
     */
    private volatile boolean stopped = false;

    public Decoder() {
        this(null);
    }

    /**
     * @param monitor watcher of the decoding, or null
     */
    public Decoder(DecodeMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Decodes the image in the stream, then calls sink.setSize once and sink.setPixel for every
     * pixel, in rows from the top; stopDecoding ends it with an exception.
     */
    public void decode(InputStream is, ImageSink sink) throws Exception {
        Image image = Image.createImage(is);
        int width = image.getWidth();
        int height = image.getHeight();
        sink.setSize(width, height);

        // the pixels are fetched a band of rows at a time: each getRGB call has a cost of its own
        int bandHeight = Math.max(1, BAND_PIXELS / width);
        // One band is buffered, e.g. width 640 gives 102 rows of 65280 ints; a width over 65536
        // still gets one row, and a short image gets a smaller buffer.
        int[] band = new int[width * Math.min(bandHeight, height)];
        for (int top = 0; top < height; top += bandHeight) {
            // Checked once per band, so a stop takes effect between bands. stopped is never reset,
            // so a stopped Decoder ends any later decode at once.
            if (stopped) {
                throw new Exception("Decoding stopped");
            }
            // The last band may be shorter, e.g. height 250 with 102-row bands reads 102, 102 and
            // 46 rows.
            int rows = Math.min(bandHeight, height - top);
            image.getRGB(band, 0, width, 0, top, width, rows);
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < width; x++) {
                    sink.setPixel(x, top + y, band[y * width + x]);
                }
            }
        }
    }

    /**
     * Reads the JPEG markers up to the frame header (SOFn) and keeps the width and height it
     * gives; other segments, the EXIF block with its thumbnail among them, are skipped whole.
     */
    public void decodeResolution(InputStream is) throws IOException {
        resolution = null;
        // A stream not starting with the SOI marker FF D8 leaves resolution null; when the first
        // byte differs, the second is not read.
        if (is.read() != 0xFF || is.read() != 0xD8) {
            return;
        }
        while (!stopped) {
            int b = is.read();
            if (b == -1) {
                return;
            }
            if (b != 0xFF) {
                continue;
            }
            int marker = is.read();
            while (marker == 0xFF) {
                marker = is.read();
            }
            if (marker == -1 || marker == 0xD9 || marker == 0xDA) {
                // end of the stream, of the image or start of the scan: no frame header
                return;
            }
            // TEM and RST0 to RST7, SOI among this range, have no length field.
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD8)) {
                // markers without a segment
                continue;
            }
            // The big-endian length counts its own two bytes, hence the skip of length - 2. At end
            // of stream it comes out as -1, nothing is skipped and the next read returns.
            int length = (is.read() << 8) | is.read();
            // SOF0 to SOF15; C4, C8 and CC share the range but carry no frame header.
            if (marker >= 0xC0 && marker <= 0xCF
                    && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                is.read(); // sample precision
                int height = (is.read() << 8) | is.read();
                int width = (is.read() << 8) | is.read();
                resolution = new int[] {width, height};
                return;
            }
            skip(is, length - 2);
        }
    }

    /**
     * Returns {width, height} as found by decodeResolution, or null when it found none.
     */
    public int[] getResolution() {
        return resolution;
    }

    /**
     * Makes a running decode end at the next row.
     */
    public void stopDecoding() {
        stopped = true;
    }

    private static void skip(InputStream is, long count) throws IOException {
        while (count > 0) {
            long skipped = is.skip(count);
            // A stream that skips nothing is advanced one read at a time; end of stream stops the
            // skip quietly.
            if (skipped <= 0) {
                if (is.read() == -1) {
                    return;
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
