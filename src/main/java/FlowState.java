/**
 * One flow step, which acts on a ControllerRunner when applied.
 */
public interface FlowState {
    public void applyTo(ControllerRunner runner);
}
