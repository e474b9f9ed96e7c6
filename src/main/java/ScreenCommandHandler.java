/*
 * Screen host that also exposes a selection index, an item count and LCDUI command handling.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public interface ScreenCommandHandler extends ScreenHost {
    int getSelectedIndex();
    int getCount();
    void commandAction(Command command, Displayable displayable);
}
