/*
 * One background thread, started by the constructor, takes upload connections from a Vector one at
 * a time, starts each connection's own thread and then waits. Connections report their status
 * through handle. Depending on the event, handle resumes the queue, pauses it on a helper thread,
 * or moves the failed connection to the back and retries after up to 90 seconds. The Vector serves
 * as both lock and wait/notify channel. Enqueue, cancel, restart, pause and reschedule all
 * synchronize on it and end with notifyAll or a wait. The running connection is taken out of the
 * Vector, so currentConnection tracks it separately.
 */
import java.util.Vector;

public class SyncManager implements Runnable, ActionHandler {

    /**
     * Holds only connections still waiting. It can be swapped by setConnections, so each
     * synchronized block reads the field again.
     */
    private Vector connections;
    
    private volatile boolean running = true;
    
    private ModelFacade model;
    
    /**
     * The connection whose thread was last started. It stays set after it finishes, until it is
     * replaced or cancelConnections clears it.
     */
    private UploadConnection currentConnection;
    
    private Thread thread;

    private Logger logger;
    
    /**
     * True while a pauseConnection thread is blocked on the queue. Error events 100 and 300 do not
     * reschedule while it is set.
     */
    private volatile boolean resumePending = false;

    /**
     * Set by events 100, 300 and 700. stopConnection clears it and polls it to learn that the
     * stopped connection has reported.
     */
    private boolean finishedWithError = false;
    
    /**
     * True for the whole reschedule, including its retry wait, so isBusy still reports work while
     * the queue is empty.
     */
    private volatile boolean rescheduling = false;
    
    private boolean destUpdated = false;
    
    /**
     * Counts reschedules since a connection was last taken from the queue. The third one fires
     * "connection_no_network", and event 900 fires "connection_resume" only when the count is
     * exactly 4.
     */
    private int noNetworkCount = 0;

    public SyncManager(ModelFacade model)
    {
        this.model = model;
        connections = new Vector(5);
        logger = Logger.getLogger("ConnectionQueue");
        logger.setLevel(LogLevel.levelInfo);
        // The queue thread starts at once, so it can run before the caller finishes setting up.
        new Thread(this).start();
    }
    
    public void run()
    {
        logger.info("run() start the QUEUE (" + this + ")");
        running = true;
        while(running) {
            // The lock is held while processing and is released only inside wait. Each pass
            // therefore starts at most one connection and then sleeps until it is notified.
            synchronized(connections){
                try{
                    processNextConnection();
                    waitForNewConnections();
                } catch(Exception ex){
                    logger.error("run(), ex: " + ex);
                }
            }
            
        }
    }
    private void processNextConnection() {
        // Only one connection runs at a time: while the current one is not closing, queued
        // connections stay where they are.
        if(isQueueEmpty() || hasActiveConnection()){
            exitIfIdle();
            return;
        }
        
            logger.info("processNextConnection() PROCESS NEW CONNECTION!, " +
                    "connection.size()=" + connections.size());

        noNetworkCount = 0;
        // The order matters: the head is read, removed from the Vector, and only then started. The
        // Vector thus never contains the running connection.
        takeFirstConnection();
        removeCurrentConnection();
        resumeCurrentConnection();
    }

    private void exitIfIdle() {
        // Leaves the application only when it is in the background and nothing is queued or
        // running.
        if(PixotaMIDlet.inBackground && (connections.size() == 0) && !hasActiveConnection()){
            logger.info("onEvent() SEND EVENT_EXIT_APPLICATION");
            model.markChanged();
            model.fireChange("exit", null);
        }
    }

    private boolean isQueueEmpty() {
        return connections.size() == 0;
    }

    public boolean hasActiveConnection() {
        if(currentConnection == null){
            return false;
        }
        // A connection that has begun closing no longer counts as active, so the next queued one
        // may start.
        return !currentConnection.isClosing();
    }

    private void removeCurrentConnection() {
        connections.removeElement(currentConnection);
    }

    public void resumeCurrentConnection() {
        if(currentConnection != null) {
            resumePending = false;
            thread = currentConnection.startThread();
        }
    }

    private void takeFirstConnection() {
        currentConnection = (UploadConnection) connections.elementAt(0);
    }
    
    private void waitForNewConnections() {
        try {
            logger.info("waitForNewConnections() BEFORE WAIT");
            // This wait has no timeout. It ends only on notifyAll from enqueue, restart, resume,
            // cancel or setConnections. Interruption is swallowed and the loop simply runs again.
            connections.wait();
            logger.info("waitForNewConnections() AFTER WAIT");
        } catch(InterruptedException ie) {
        }
    }
    
    public void enqueueConnection(UploadConnection connection) {
        synchronized(connections){
            logger.info("enqueueConnection() add connection to QUEUE=" + connection);
            connections.addElement(connection);
            // notifyAll() wakes the queue thread blocked in waitForNewConnections, also when a
            // pause or a retry waits on the same Vector.
            connections.notifyAll();
        }
    }

    public void handle(Object obj, int event, Object data){
        logger.info("onEvent() obj=" + obj);
        logger.info("onEvent() obj=" + event);
        // Events from any other kind of source are logged and ignored.
        if(obj instanceof UploadConnection){
            switch(event){
                case 200:
                    // destUpdated is never reset here, so only the first event 200 seen in the
                    // foreground triggers the update. Every later one just wakes the queue thread.
                    if(!destUpdated && !PixotaMIDlet.inBackground){
                        logger.info("onEvent() DO THE DEST UPDATE!");
                        destUpdated = true;
                        // The model handles the result and resumes the queue (refresh).
                        model.startDestinationConfigUpdate(model);
                    }
                    else {
                        notifyResume();
                    }
                    break;
                case 100:
                case 300:
                    logger.info("onEvent() TYPE_FINISHED_ERROR");
                    finishedWithError = true;
                    // A pause already holds the queue, so rescheduling now would start a
                    // connection during the pause.
                    if(!resumePending) {
                        rescheduleConnection();                    
                    }
                    break;
                case 10:
                    break;
                // An authentication failure is reported to the model, and the queue is then paused
                // until something wakes it.
                case 400:
                    model.markChanged();
                    model.fireChange("authentication", String.valueOf(61));
                    pauseConnection();
                    break;
                case 600:
                    logger.info("onEvent() TYPE_PROVISIONING");
                    pauseConnection();
                    model.startActivation();
                    break;
                case 700:
                    logger.info("onEvent() TYPE_TIMEOUT");
                    finishedWithError = true;
                    // Unlike 100 and 300, a timeout reschedules even while a pause is pending.
                    rescheduleConnection();
                    break;
                case 1001:
                    // The connection that sent the event is discarded from the model by its
                    // locator, and the next queued one can then start.
                    if(currentConnection != null){
                        model.discardEntity(currentConnection.getMediaLocator());
                    }
                    notifyResume();
                    break;
                case 500:
                    logger.info("onEvent() TYPE ROAMING, _model=" + model
                            + ", areRoamingUploadsQueued=" + model.isAutoSync());
                    model.markChanged();
                    model.fireChange("roaming", null);
                    pauseConnection();
                    break;
                case 800:
                    logger.info("onEvent() TYPE_BILLING");
                    model.markChanged();
                    model.fireChange("billing", String.valueOf(70));
                    model.resetSync();
                    break;
                case 900:
                    // A no-network event is acted on only when four reschedules have happened
                    // without a new connection being taken.
                    if(noNetworkCount == 4){
                        model.markChanged();
                        model.fireChange("connection_resume", null);
                        noNetworkCount = 0;
                    }
                    break;
                default:
                    // Any code not listed throws an exception back to the connection that sent the
                    // event.
                    throw new RuntimeException("[ConnectionQueue] Wrong notification code.");
            }
        }
    }
    
    public void notifyResume() {
        logger.info("notifyResume() called");
        synchronized(connections){
            logger.info("_connections.notify()");
            connections.notifyAll();
        }
    }
    
    public void rescheduleConnection() {
        logger.info("rescheduleConnection() called");
        synchronized(connections){
            logger.info("rescheduleConnection() _currentConnection=" + currentConnection);
            
            incrementNoNetwork();
            
            rescheduling = true;
            // Rotates the queue when something else is waiting. With current A and queue [B, C], A
            // is force-closed and appended, giving [B, C, A], and then B becomes current, leaving
            // [C, A]. With an empty queue, A stays current and is simply restarted.
            if(currentConnection != null && connections.size() > 0) {
                currentConnection.forceClose();
                connections.addElement(currentConnection);
                takeFirstConnection();
                removeCurrentConnection();
            }

            // The calling thread stays in this method through the retry interval. The monitor is
            // released while it waits, so an enqueue or resume during the interval ends the wait
            // early.
            waitIntervalForRetry();
            
            resumeCurrentConnection();
            rescheduling = false;
        }
    }

    private void incrementNoNetwork() {
        noNetworkCount++;
        // Fires only when the count equals 3, so a fourth or later reschedule does not repeat the
        // notice.
        if(noNetworkCount == 3) {
            model.markChanged();
            model.fireChange("connection_no_network", null);
        }
    }

    private void waitIntervalForRetry() {
        try {
            logger.info("waitIntervalForRetry() wait for 90000 secs until retry");
            // Object.wait takes milliseconds, so the retry interval is 90 seconds.
            connections.wait(90000L);
        } catch (InterruptedException e) {
        }
    }
    
    public void cancelConnections() {
        synchronized(connections){
            try{
            logger.info("cancelConnections() BEFORE INTERRUPT!!!");
            
            if(currentConnection != null){
                logger.info("setEventListener(null), " +  currentConnection.getMediaLocator());
                 
                // Clears the current connection's listener before closing it, so the manager does
                // not react to events it raises while shutting down.
                currentConnection.setListener(null);
            }
            
            disableCurrentConnection();
            } catch (Exception e){
                logger.info("cancelConnections(), Exception: " + e);
            } finally {
                
                // Runs even when closing throws. The queue and current connection are always
                // cleared and every waiter is woken.
                connections.removeAllElements();
                thread = null;
                currentConnection = null;
                rescheduling = false;
                connections.notifyAll();
                logger.info("cancelConnections() AFTER NOTIFY!!!");
            }
        }
    }
    
    public boolean isBusy(){
        synchronized(connections){
            // Reads under the lock so the queue, current connection and reschedule flag are seen
            // together.
            return !isQueueEmpty() || hasActiveConnection() || isRescheduling();
        }
    }
    
    public void pauseConnection() {
        // Runs on a new thread because the wait blocks until notified, which would otherwise stall
        // the caller, often a connection reporting an event.
        new Thread(){
            public void run(){
                synchronized(connections){
                    logger.info("pauseConnection() IN SYNCHRONIZED!");
                    try {
                        resumePending = true;
                        disableCurrentConnection();
                        // Has no timeout. It ends on notifyAll from notifyResume, enqueue,
                        // restart, cancel, reschedule or setConnections.
                        connections.wait();
                    } catch (InterruptedException e) {
                    }
                    resumePending = false;
                }
            }
        }.start();
    }

    private void disableCurrentConnection() throws InterruptedException {
        if(currentConnection != null){
            // Sets running to false before forcing a close, so the connection is marked as stopped
            // before it is torn down.
            currentConnection.setRunning(false);
            currentConnection.forceClose();
        }
    }

    public void pauseAll() {
        if(currentConnection != null) {
            currentConnection.setSkipRoaming(true);
        }
        int size = connections.size();
        for(int i=0; i<size; i++){
            // Queued elements are cast to HttpGatewayClient here. Elsewhere they are cast to
            // UploadConnection.
            HttpGatewayClient conn = (HttpGatewayClient) connections.elementAt(i);
            conn.setSkipRoaming(true);
        }
    }
    
    /**
     * Every queued connection gets media status 22, and then the waiters are woken.
     */
    public void restart() {
        // These fields are cleared before the lock is taken, so a pause thread still waiting sees
        // resumePending false before it is woken.
        resumePending = false;
        thread = null;
        synchronized(connections){
            int size = connections.size();
            for(int i=0; i<size; i++) {
                UploadConnection conn = (UploadConnection) connections.elementAt(i);
                logger.info("restart() connection=" + conn.getMediaLocator());

                model.setMediaStatus(conn.getMediaLocator(), 22);
            }
            connections.notifyAll();
        }
    }

    public void setConnections(Vector modelConnections) {
        Vector old = connections;
        // Connections left in the old Vector are no longer seen by this manager.
        connections = modelConnections;
        thread = null;
        // The queue thread and a pause may wait on the old Vector: they go on with the new one.
        synchronized(old){
            old.notifyAll();
        }
    }

    public boolean hasConnection(String mediaLocator) {
        // Looks for the locator in the running connection first, then in each queued one. The
        // argument must be non-null once the loop runs.
        if(currentConnection != null && currentConnection.getMediaLocator().equals(mediaLocator)){
            return true;
        }
        int size = connections.size();
        for(int i=0; i<size; i++){
            UploadConnection conn = (UploadConnection) connections.elementAt(i);
            if(mediaLocator.equals(conn.getMediaLocator())){
                return true;
            }
        }
        return false;
    }
    
    public void stopConnection() {
        synchronized(connections){
            try{
                // Nothing to stop when no connection exists or it is already not running.
                if(currentConnection == null || !currentConnection.isRunning()){
                    logger.info("stopConnection() RETURN IMMEDIATELY");
                    return;
                }
                finishedWithError = false;
                disableCurrentConnection();
                int counter = 0;
                // Polls up to five times for 100 ms each, about half a second at most, for an
                // error event to set finishedWithError. counter++ < 5 passes for counter 0 to 4.
                while(!finishedWithError && counter++ < 5) {
                    connections.wait(100);
                }
            } catch (Exception e){
                logger.info("stopConnection() Exception: " + e);
            }
        }
    }
    
    public boolean isWaitingForResume() {
        return resumePending;
    }
    
    private boolean isRescheduling() {
        return rescheduling;
    }

}
