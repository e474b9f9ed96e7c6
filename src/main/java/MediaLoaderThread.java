import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * MediaLoaderThread creates Image objects from a queue of media uris.
 *
 * <p>Note that restarting this thread after it was stopped is not possible.</p>
 */
public class MediaLoaderThread implements Runnable {

    private Logger log = Logger.getLogger("MediaLoader");

    /**
     * Volatile because stop runs on another thread than run.
     */
    private volatile boolean stopped = false;

    private Vector queue = new Vector(20);  // of uris
    private Sized sized;

    /**
     * Volatile because cancel reads it on another thread than run.
     */
    private volatile MediaCreator currentCreator;

    private ActionHandler listener;

    
    public MediaLoaderThread(Sized sized) {

        this.sized = sized;
        log.setLevel(LogLevel.levelInfo);
    }


    /* ---------------- interface Runnable ---------------- */

    public void run() {

        MediaCreator creator = null;

        while (stopped == false) {
            // The lock is held for the whole load, so enqueue and stop block until the current
            // image is done.
            synchronized(queue) {
                // Process first one, caller may enqueue meanwhile
                if (queue.size() > 0) {
                    // The uri stays in the queue while it loads, so enqueue skips a duplicate of
                    // it until it is removed in finally.
                    String uri = (String)queue.firstElement();

                    // prepare command
                    creator = createCreator(uri);

                    boolean oome = false, exception = false;
                    try {
                        // actually load image
                        loadImage(uri, creator);
                    } catch (OutOfMemoryError e) {
                        oome = true;
                        log.error("run() OOME: " + e);
                    } catch (Exception e) {
                        exception = true;
                        log.error("run() Exception when creating image: " 
                                  + e);
                    } finally {
                        currentCreator = null;
                        queue.removeElement(uri);
                        // The failure event (400) is sent only on an error; success (200) and
                        // cancelled (300) are sent from loadImage.
                        if(oome || exception) {
                            if(listener != null) {
                                // failure
                                listener.handle(this, 400, new Object[]{uri, null});
                            }
                        }
                    }
                } else {  
                	// if empty, wait for caller to enqueue     
                    try {
                        // Waits with the lock released; enqueue and stop wake it with notify, and
                        // stopped is checked again on each pass of the loop.
                        queue.wait();
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } // while not stopped
    }


    /**
     * Enqueues one or more media file uris to be loaded into an Image.
     */
    public void enqueue(String[] uris) {
        synchronized (queue) {
            for (int i=0; i<uris.length; i++) {
                // Omit uris that are already present in queue
                if (! queue.contains(uris[i])) {
                    queue.addElement(uris[i]);
                }
            }
            queue.notify();     // notify if the thread started sleeping
        }
    }


    /**
     * Cancels the current image loading.
     */
    public void cancel() {

        // Reads currentCreator without the queue lock so a load in progress can be interrupted
        // while run still holds that lock; read once, as run may clear it meanwhile.
        MediaCreator creator = currentCreator;
        if (creator != null) {
            creator.cleanup();
        }
    }


    /**
     * Stops this thread.
     */
    public void stop() {
        log.info("stop() start");
        cancel();
        log.info("stop() 0");
        // Set before notify so a woken run loop sees it and ends; after this the thread cannot be
        // started again.
        stopped = true;
        log.info("stop() 1");
        synchronized (queue) {
            log.info("stop() 2");
            queue.notify();
            log.info("stop() 3");
        }
        log.info("end() start");
    }


    public void setListener(ActionHandler l) {
        listener = l;
    }


    private MediaCreator createCreator(String uri) {

        // Media type 1 is loaded from a local file; every other type goes through the URL creator.
        boolean isLocalMediaFile = 
            MediaEntity.detectMediaType(uri) == 1;
        if (isLocalMediaFile) {
            return new FileMediaCreator(uri);
        } else {
            return new UrlMediaCreator(uri, ModelFacade.getInstance());
        }
    }


    /**
     * @return boolean true if default image fallback is used
     */
    private boolean loadImage(String uri, MediaCreator creator)
                                        throws OutOfMemoryError, Exception {
        
        if (sized == null) {
            // have been disposed
            return false;
        }
        
        boolean returnDefaultImage = false;

        // Delegate Image creation to MediaCreator
        currentCreator = creator;
        log.info("CurrentMediaCreator = " + currentCreator.getClass().getName());
        Image img = (Image) currentCreator.execute(sized);
        // A null result falls back to DefaultMediaCreator; only if that also gives null does it
        // count as a failure.
        if (img == null) {
            // use default value image (note returnDefaultImage == true)
            returnDefaultImage = true;
            currentCreator = new DefaultMediaCreator(uri, ModelFacade.getInstance());
            img = (Image) currentCreator.execute(sized);
        }

        if (img == null) {
            // Throwing exception. Will always be catched internal to this 
            // thread, though (and the uri being reported as failed)
            throw new Exception("Image could not be created.");
        }

        Object[] args = new Object[]{uri, img};
        if (listener != null) { 
            // Send SUCCESS, or CANCELLED when stopped meanwhile
            if(!this.stopped) {
                listener.handle(this, 200, args);
            }
            else {
            	listener.handle(this, 300, null);
            }
        }
        return returnDefaultImage;

    } // loadImage
}
