/**
 * Runs the flows of its node providers one after another. Each provider gives a root state and the
 * state that follows a state for a given output; a state reports its output with finish. When a
 * provider has no next state the next provider starts at its root, and after the last one the
 * listener is told with event 1. Flow states call finish from the UI thread and from worker
 * threads.
 */
public class ControllerRunner {

    /**
     * The listener told when the last provider has ended.
     */
    private ActionHandler listener;

    /**
     * The providers, run in array order.
     */
    private NodeProvider[] providers;

    /**
     * Index of the provider that is running.
     */
    private int providerIndex;

    /**
     * The state that is running.
     */
    private FlowState current;

    private Logger log = Logger.getLogger("ControllerRunner");

    /**
     * Creates the runner and starts the root state of the first provider at once.
     *
     * @param listener  told with event 1 when all providers have ended
     * @param providers the providers, run in array order
     */
    public ControllerRunner(ActionHandler listener, NodeProvider[] providers) {
        this.listener = listener;
        this.providers = providers;
        log.setLevel(LogLevel.levelInfo);
        // Holding the lock while the root state is applied makes a worker thread that calls finish
        // during applyTo wait until the constructor's block ends.
        synchronized (this) {
            providerIndex = 0;
            // providers must hold at least one entry; its root is applied before the constructor
            // returns.
            apply(providers[0].getRoot());
        }
    }

    /**
     * Reports the output of the running state and moves on to the state the provider gives for
     * it, to the next provider's root, or to the end.
     *
     * @param output the output of the running state
     */
    public synchronized void finish(int output) {
        log.info("finish() state=" + current + ", output=" + output);
        FlowState next = providers[providerIndex].getChild(current, output);
        if (next != null) {
            apply(next);
        } else if (++providerIndex < providers.length) {
            apply(providers[providerIndex].getRoot());
        } else {
            current = null;
            listener.handle(this, 1, null);
        }
    }

    /**
     * Makes the given state the running one and applies it.
     */
    private void apply(FlowState state) {
        current = state;
        // applyTo may call finish on this same thread; the lock is reentrant, so the next state is
        // applied nested inside this call.
        state.applyTo(this);
    }
}
