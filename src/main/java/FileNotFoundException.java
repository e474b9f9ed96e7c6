import java.io.IOException;

/**
 * A media file that is no longer on the phone (CLDC has no java.io.FileNotFoundException).
 */
public class FileNotFoundException extends IOException {
    /**
     * As an IOException it passes through any catch or throws of IOException.
     */
    public FileNotFoundException(String msg) {
        super(msg);
    }
}
