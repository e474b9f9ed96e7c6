/*
 * Stand-in for the phone's JSR-211 Content Handler API (javax.microedition.content),
 * which neither the emulator nor any package provides.
 */
package javax.microedition.content;

/**
 * The content handler server of the stand-in. When it is made with a URL to
 * share, it holds one request for it, with status ACTIVE; shortly after a listener
 * is first set, a thread of its own tells that listener of the request, once.
 * Without a URL there is no request.
 */
final class SharedMediaServer implements ContentHandlerServer {

    /** Milliseconds between setting the listener and telling it of the request. */
    private static final long NOTIFY_DELAY = 1000;

    /** The name of the MIDlet class served. */
    private String classname;

    /** The request not yet taken with getRequest, or null. */
    private Invocation pending;

    /** The listener set, or null. */
    private RequestListener listener;

    /** Whether the thread that tells the listener has been started. */
    private boolean notifierStarted;

    /**
     * Creates the server.
     *
     * @param classname the name of the MIDlet class served
     * @param shareUrl the URL to share, or null or empty for no request
     */
    SharedMediaServer(String classname, String shareUrl) {
        this.classname = classname;
        if (shareUrl != null && shareUrl.length() > 0) {
            pending = new Invocation(shareUrl, Invocation.ACTIVE);
        }
    }

    /**
     * Takes the waiting request. The request is returned once; afterwards the
     * result is null. No other request ever comes in the emulator, so this
     * stand-in returns null at once even when asked to wait.
     *
     * @param wait whether to wait for a request; see above
     * @return the request, or null
     */
    public synchronized Invocation getRequest(boolean wait) {
        Invocation request = pending;
        pending = null;
        return request;
    }

    /**
     * Ends a request and prints a line with its final status to System.out. No
     * invoking application waits for a response in the emulator, so the
     * application never has to exit for it.
     *
     * @param invocation the request to end
     * @param status Invocation.OK, Invocation.CANCELLED or Invocation.INITIATED
     * @return false
     * @throws NullPointerException if invocation is null
     * @throws IllegalArgumentException if status is not one of the three allowed
     * @throws IllegalStateException if the request is not active
     */
    public boolean finish(Invocation invocation, int status) {
        if (invocation == null) {
            throw new NullPointerException("invocation");
        }
        if (status != Invocation.OK && status != Invocation.CANCELLED
                && status != Invocation.INITIATED) {
            throw new IllegalArgumentException("status " + status);
        }
        synchronized (invocation) {
            if (invocation.getStatus() != Invocation.ACTIVE) {
                throw new IllegalStateException("request is not active: " + invocation);
            }
            invocation.setStatus(status);
        }
        System.out.println("content handler: request finished with status " + status
                + " (" + Invocation.statusName(status) + ")");
        return false;
    }

    /**
     * Sets the listener. When a request is waiting and no listener has been
     * told of it yet, a thread is started that tells the listener set at that
     * time, shortly afterwards.
     *
     * @param listener the listener, or null
     */
    public void setListener(RequestListener listener) {
        synchronized (this) {
            this.listener = listener;
            if (listener == null || pending == null || notifierStarted) {
                return;
            }
            notifierStarted = true;
        }
        Thread notifier = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(NOTIFY_DELAY);
                } catch (InterruptedException e) {
                    // tell the listener now
                }
                notifyListener();
            }
        }, "content handler request");
        notifier.setDaemon(true);
        notifier.start();
    }

    /**
     * Tells the listener set of the waiting request, if both are still there.
     * If the listener was removed meanwhile, the next listener set is told
     * instead. The listener is called without holding this server's lock, so
     * that it can take the request.
     */
    private void notifyListener() {
        RequestListener current;
        synchronized (this) {
            if (pending == null) {
                return;
            }
            current = listener;
            if (current == null) {
                notifierStarted = false;
                return;
            }
        }
        current.invocationRequestNotify(this);
    }

    /**
     * Describes the server by the MIDlet class it serves.
     *
     * @return the description
     */
    public String toString() {
        return "ContentHandlerServer[" + classname + "]";
    }
}
