/*
 * Loads the named file through the model and scales it with ScaledImageLoader to the width and
 * height of the given Sized.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class DefaultMediaCreator extends MediaCreator {
    private Logger log = Logger.getLogger("MediaCreatorDefaultImpl");
    private ModelFacade model;
    public boolean cancelled = false;

    /**
     * Creates a new media creator for the given media name
     */
    public DefaultMediaCreator(String name, ModelFacade model) {
        super(name);
        this.log.setLevel(LogLevel.levelInfo);
        this.model = model;
    }

    /**
     * Returns the scaled Image, or null when scaling throws, since src is never assigned. The
     * stream is closed in finally on both paths, while an exception from openFileStream itself
     * propagates to the caller.
     */
    public Object execute(Sized sized) throws Exception {
        log.info("I'm using MediaCreatorDefaultImpl("+ name +")");
        Image src = null;
        Image image = null;
        InputStream in = model.openFileStream(name);

        try {
            image = ScaledImageLoader.load(in, sized.getWidth(), sized.getHeight());
            return image;
        } catch (Exception e) {
            log.error("Problem during scaling,e: " + e);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return src;
    }

    public void cleanup() {
        cancelled = true;
    }
}
