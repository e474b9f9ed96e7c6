/*
 * Stand-in for the phone's JSR-211 Content Handler API (javax.microedition.content),
 * which neither the emulator nor any package provides.
 */
package javax.microedition.content;

/**
 * Stand-in for the registry of content handlers. It serves the lookup of the
 * running MIDlet's own content handler server, as on a phone where the MIDlet is
 * registered as a content handler.
 */
public class Registry {

    /**
     * Name of the system property that holds the URL of the media to share. When
     * the emulator's JVM is started with it, the MIDlet's content handler gets one
     * request for that URL.
     */
    static final String SHARE_URL_PROPERTY = "share.url";

    /** The MIDlet's content handler server; made on the first lookup. */
    private static ContentHandlerServer server;

    /**
     * Not to be created: the stand-in offers only the static lookup.
     */
    private Registry() {
    }

    /**
     * Gets the content handler server of the MIDlet class. One server serves the
     * whole run of the emulator, and every later call returns the same one.
     *
     * @param classname the name of the MIDlet class
     * @return the content handler server; never null
     * @throws ContentHandlerException if the class is not registered as a content
     *         handler; this stand-in takes every class as registered
     * @throws NullPointerException if classname is null
     */
    public static synchronized ContentHandlerServer getServer(String classname)
            throws ContentHandlerException {
        if (classname == null) {
            throw new NullPointerException("classname");
        }
        if (server == null) {
            // Only the first class name is kept. Unlike JSR-211, a later call for another class
            // gets this same server.
            server = new SharedMediaServer(classname,
                    System.getProperty(SHARE_URL_PROPERTY));
        }
        return server;
    }
}
