/*
 * Stand-in for the phone's JSR-211 Content Handler API (javax.microedition.content),
 * which neither the emulator nor any package provides.
 */
package javax.microedition.content;

/**
 * Stand-in for the server side of a content handler: the application takes the
 * requests sent to it with getRequest and ends each with finish.
 */
public interface ContentHandlerServer {

    /**
     * Takes the next waiting request.
     *
     * @param wait whether to wait for a request when none is waiting
     * @return the request, with status Invocation.ACTIVE, or null when there is none
     */
    Invocation getRequest(boolean wait);

    /**
     * Ends a request taken with getRequest, giving it its final status.
     *
     * @param invocation the request to end
     * @param status Invocation.OK, Invocation.CANCELLED or Invocation.INITIATED
     * @return true if the application must exit so that the response can be
     *         delivered; false otherwise
     * @throws NullPointerException if invocation is null
     * @throws IllegalArgumentException if status is not one of the three allowed
     * @throws IllegalStateException if the request is not active
     */
    boolean finish(Invocation invocation, int status);

    /**
     * Sets the listener to be told when a request is waiting; null removes it.
     * If a request is waiting, the listener set is told of it.
     *
     * @param listener the listener, or null
     */
    void setListener(RequestListener listener);
}
