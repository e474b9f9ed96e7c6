/*
 * Receives a command together with the widget it was issued for.
 */
import javax.microedition.lcdui.Command;

public interface ActionListener {
    public void onCommand(Command command, Widget tag);
}
