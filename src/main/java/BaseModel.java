import java.util.Vector;

/**
 * The BaseModel keeps a list of listeners and notifies them of changes.
 */
public class BaseModel {
    /**
     * The log member stores the reference to the logger instance.
     */
    private Logger log;

    /**
     * The listeners Vector stores the
     * instances of the registered listeners to this model.
     */
    private Vector listeners;
    
    /**
     * The changed member specifies if this event happened.
     */
    private boolean changed = false;

    /**
     * Constructs a BaseModel.
     */
    public BaseModel() {
        // initialize the logger
        log = Logger.getLogger("Observable");
        log.setLevel(LogLevel.levelFine);

        // creates the Vector for listeners
        listeners = new Vector(4);
    }

    /**
     * Adds a listener to this model.
     *
     * @param l
     */
    public void addListener(CallbackListener l) {
        // checks if the listener is already registered
        if (!listeners.contains(l)) {
            // add to the listeners list
            listeners.addElement(l);
        }
    }

   /**
     * Removes the listener from this model.
     *
     * @param l         a listener
     */
    public void removeListener(CallbackListener l) {
        // checks if the listener is already registered
        if (listeners.contains(l)) {
            // remove from the listeners list
            listeners.removeElement(l);
        }
    }

    /**
     * Notifies all of the listeners about the event.
     *
     * @param event     a String that identifies the event
     * @param data      the reference to the object that caused the event
     */
    public void fireChange(String event, Object data) {
        // Listeners are notified only if markChanged was called since the last fire, so repeated
        // calls without it do nothing.
        if (changed) {
            // notifies all listeners of the event data object
            int size = listeners.size();
    
            // The size is read once, so listeners added during notification are not called in this
            // pass.
            for (int i = 0; i < size; i++) {
                // gets the i'th listener
                CallbackListener item = (CallbackListener)listeners.elementAt(i);
    
                // notifies the listener
                if (item != null) {
                    item.onModelEvent(this, event, data);
                }
            }

            // This is cleared only after every listener returns. If one throws, the flag stays
            // set.
            changed = false;
        }
    }
    
    /**
     * Sets changed to true.
     */
    public void markChanged() {
        changed = true;
    }
}
