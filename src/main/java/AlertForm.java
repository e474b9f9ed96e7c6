/**
 * Form that reports to its action handler each time it is shown.
 */
public class AlertForm extends LabeledNode {

    public Logger log = Logger.getLogger("AlertForm");
    private ActionHandler listener;
    // The widget showing the message, replaced by each setMessage.
    private Widget message;
    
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
    
    /**
     * Shows the text as the message of the alert, in the alert text style.
     */
    public void setMessage(String text) {
        setStyledMessage(text, Layout.ALERT_TEXT);
    }

    /**
     * Shows the text as the message of the alert, in the given style.
     */
    public void setStyledMessage(String text, ChangeListener style) {
        setAlertItem(new TextItem(null, text, style), null);
    }

    /**
     * Shows the widget as the message of the alert, in place of the earlier one.
     */
    public void setAlertItem(Widget item, ChangeListener style) {
        if (this.message != null) {
            actionBar.removeEntry(this.message);
        }
        this.message = item;
        append(item, style);
    }

    public ActionBar getAlertItem(){
        return actionBar;
    }
}
