/*
 * Decodes JPEG bytes into a reduced pixel grid that keeps one pixel per 8x8 block. encode and
 * extractResolution each start a worker thread that creates a Decoder, which encode hands this
 * object as its sink, and then block the caller until the worker sets done and notifies under this
 * object's lock. A failure in the worker only sets encodeFailed, which encode turns into an
 * exception on the caller's thread; stop interrupts a running worker and asks the decoder to stop.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class JpegImageEncoder implements ImageSink {

    public Logger log = Logger.getLogger("JPEGImageData");

    /**
     * Row-major grid of width by height kept samples, filled by setPixel.
     */
    private int[] pixels;
    private int width = 0;
    private int height = 0;

    /**
     * Edge length of the square blocks that are each reduced to a single pixel.
     */
    private int blockSize = 8;
    private byte[] imageBytes;
    private Decoder decoder;
    private Thread workerThread;
    private boolean encodeFailed = false;
    /**
     * Set by the worker, under the lock, when it has finished; the caller waits only while it is
     * false, so a worker that finishes first does not leave the caller waiting.
     */
    private boolean done = false;

    
    public JpegImageEncoder() {
        this.log.setLevel(LogLevel.levelInfo);
    }
    
    /* implements ImageSink method */
    public void setSize(int targetWidth, int targetHeight) throws Exception {
        // Sizes are counted in blocks and rounded down: a 100x60 image gives a 12x7 grid of 84
        // pixels.
        this.width = targetWidth / blockSize;
        this.height = targetHeight / blockSize;

        pixels = new int[width * height];
    }
    /* implements ImageSink method */
    public void setPixel(int posX, int posY, int pixel) {
        // Only the top-left pixel of each block is kept; the samples of a partial block at the
        // right or bottom edge are dropped.
        if (posX % blockSize == 0 && posY % blockSize == 0
                && posX / blockSize < width && posY / blockSize < height) {
        	// Example with width 12: posX 88, posY 48 is block (11, 6), stored at index 11 + 6*12
        	// = 83.
        	pixels[posX / blockSize + (posY / blockSize) * width] = pixel;
        }
    }

    public void encode(final byte[] bytes) throws Exception {

        // The instance initializer copies the array reference into the thread, so run works on the
        // bytes passed in.
        workerThread = new Thread() {
            private final byte[] data;

            {
                data = bytes;
            }

            public void run() {
                try {
                    // The decoder is stored through setDecoder so that stop can reach it while
                    // decoding runs.
                    setDecoder(new Decoder());
                    ByteArrayInputStream input = new ByteArrayInputStream(data);
                    getDecoder().decode(input, JpegImageEncoder.this);
                } catch (Exception e) {
                    log.error("createImage(), Exception: " + e);
                    setEncodeFailed(true);
                } catch (OutOfMemoryError e) {
                    final String MEMORY_ERROR = "createImage(), OOME!";
                    log.error(MEMORY_ERROR);
                    setEncodeFailed(true);
                }
                synchronized (JpegImageEncoder.this) {
                    done = true;
                    JpegImageEncoder.this.notify();
                }
            }
        };

        // done is cleared before the start so the wait loop cannot see a value left over from an
        // earlier call.
        done = false;
        workerThread.setPriority(Thread.MAX_PRIORITY);
        workerThread.start();
        synchronized (this) {
            try {
                // Looping on done keeps the caller waiting if it wakes before the worker has
                // finished.
                while (!done) {
                    wait();
                }
            } catch (InterruptedException e) {
                log.info("createImage(), InterruptedException=" + e);
                log.info("createImage(), thread.isAlive()=" + workerThread.isAlive());
                // An interrupted caller stops waiting and interrupts the worker, which may still
                // be running.
                workerThread.interrupt();
            }
        }
        imageBytes = null;

        decoder = null;
        workerThread = null;

        // A failure recorded by the worker becomes an exception for the caller.
        if (encodeFailed) {
            throw new Exception("[JPEGImageData->] Exception happened during encoding");
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int[] getPixels() {
        return pixels;
    }

    public int[] extractResolution(final InputStream is) {
        workerThread = new Thread() {
            private final InputStream stream;

            {
                stream = is;
            }

            public void run() {
                try {
                    setDecoder(new Decoder());
                    getDecoder().decodeResolution(stream);
                } catch (Exception e) {
                    log.error("extractResolution(), Exception: " + e);
                } catch (OutOfMemoryError e) {
                    log.error("extractResolution(), OOME!");
                }
                synchronized (JpegImageEncoder.this) {
                    done = true;
                    JpegImageEncoder.this.notify();
                }
            }
        };

        done = false;
        workerThread.setPriority(Thread.MAX_PRIORITY);
        workerThread.start();
        synchronized (this) {
            try {
                while (!done) {
                    wait();
                }
            } catch (InterruptedException e) {
                log.info("createImage(), InterruptedException=" + e);
            }
        }
        imageBytes = null;
        workerThread = null;

        // The worker stored its decoder in the field, so the resolution is read from it once the
        // wait ends.
        int[] resolution = decoder.getResolution();
        decoder = null;

        return resolution;
    }
    
    /**
     * Cancels from another thread: the decoder is asked to stop and the worker is interrupted,
     * then the references are dropped.
     */
    public void stop() {
        if (decoder != null) {
            decoder.stopDecoding();
        }
        if (workerThread != null) {
            workerThread.interrupt();
        }
        imageBytes = null;

        decoder = null;
        workerThread = null;

        log.info("stop(), leave method.");
    }

    /**
     * Always accepts pixels.
     */
    public boolean isReady() {
        return true;
    }

    public Decoder setDecoder(Decoder decoder) {
        return this.decoder = decoder;
    }

    public Decoder getDecoder() {
        return decoder;
    }

    public boolean setEncodeFailed(boolean encodeFailed) {
        return this.encodeFailed = encodeFailed;
    }
}
