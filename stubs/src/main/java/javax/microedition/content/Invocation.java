/*
 * Stand-in for the phone's JSR-211 Content Handler API (javax.microedition.content),
 * which neither the emulator nor any package provides.
 */
package javax.microedition.content;

/**
 * Stand-in for a request to a content handler: the content's URL and the status
 * of the request.
 */
public final class Invocation {

    /** Status of a request handed to a content handler and not yet finished. */
    public static final int ACTIVE = 2;

    /** Status of a request finished successfully. */
    public static final int OK = 5;

    /** Status of a request finished without being carried out. */
    public static final int CANCELLED = 6;

    /** Status of a request finished while its processing goes on elsewhere. */
    public static final int INITIATED = 8;

    /** The URL of the content. */
    private String url;

    /** The current status. */
    private int status;

    /**
     * Creates a request as the stand-in's content handler server hands it out.
     *
     * @param url the URL of the content
     * @param status the initial status
     */
    Invocation(String url, int status) {
        // Unlike the JSR-211 class, this stub has no public constructor, so only the server can
        // make requests.
        this.url = url;
        this.status = status;
    }

    /**
     * Gets the URL of the content.
     *
     * @return the URL
     */
    public String getURL() {
        return url;
    }

    /**
     * Gets the status of the request.
     *
     * @return the status, such as ACTIVE or OK
     */
    public synchronized int getStatus() {
        return status;
    }

    /**
     * Sets the status; used by the content handler server when the request ends.
     *
     * @param status the new status
     */
    synchronized void setStatus(int status) {
        this.status = status;
    }

    /**
     * Describes the request by its status and URL.
     *
     * @return the description
     */
    public String toString() {
        return "Invocation[status=" + statusName(getStatus()) + ", url=" + url + "]";
    }

    /**
     * Gives the name of a status constant.
     *
     * @param status the status
     * @return the name of the constant, or the number for any other value
     */
    static String statusName(int status) {
        switch (status) {
            case ACTIVE:
                return "ACTIVE";
            case OK:
                return "OK";
            case CANCELLED:
                return "CANCELLED";
            case INITIATED:
                return "INITIATED";
            default:
                return String.valueOf(status);
        }
    }
}
