/**
 * Form that reports to its action handler each time it is shown.
 */
public class AlertForm extends LabeledNode {

    public Logger log = Logger.getLogger("AlertForm");
    private ActionHandler listener;
    
    public AlertForm(String title, ChangeListener listener) {
        super(title, listener);
        this.log.setLevel(LogLevel.levelInfo);
    }

    public void showNotify() {
        super.showNotify();
        if (listener != null) {
            this.log.info("showNotify() Send EVENT_SHOW_NOTIFY");
            // Event code 1 is sent with no payload when the form is shown.
            listener.handle(this, 1, null);
        }
    }
    
    public void setListener(ActionHandler actionListener) {
        this.listener = actionListener;
    }
    
    public ActionBar getAlertItem(){
        return actionBar;
    }
}
