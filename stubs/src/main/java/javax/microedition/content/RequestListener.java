/*
 * Stand-in for the phone's JSR-211 Content Handler API (javax.microedition.content),
 * which neither the emulator nor any package provides.
 */
package javax.microedition.content;

/**
 * Stand-in for the listener that a content handler sets on its server to be told
 * when a request is waiting to be taken with getRequest.
 */
public interface RequestListener {

    /**
     * Called when a request is waiting on the given content handler server.
     * The listener takes it with getRequest.
     *
     * @param handler the content handler server with the waiting request
     */
    void invocationRequestNotify(ContentHandlerServer handler);
}
