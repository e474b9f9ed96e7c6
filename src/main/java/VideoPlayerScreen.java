/*
 * Plays a video locator full screen and returns to the screen that was showing before. play
 * records that screen, starts an MMAPI Player drawing into this form, and shows the form. Any
 * command stops and releases the player and restores the saved screen. showNotify and hideNotify
 * start and stop the player as the form becomes visible or hidden. Player-reported end, error and
 * stop events also stop it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public class VideoPlayerScreen extends FormScreen implements CommandListener, PlayerListener
{
    private PixotaMIDlet midlet;
    private Displayable previousScreen;
    private VideoControl videoControl;
    private Player player;

    public VideoPlayerScreen(PixotaMIDlet midlet)
    {
        super("");

        this.midlet = midlet;

        // commands
        addCommand(Commands.exitCommand);

        // listeners
        setCommandListener(this);
    }

    public void play(String locator)
    {
        // The previous screen must be captured before this form is made current, or the screen
        // saved would be this form itself.
        previousScreen = Display.getDisplay(midlet).getCurrent();
        startPlayer(locator);
        Layout.setCurrent(Display.getDisplay(midlet), this);
    }

    public void commandAction(Command c, Displayable d)
    {
        // Reacts the same way to any command. Only exitCommand is added here.
        stopPlayer();

        if(videoControl != null)
        {
            videoControl.setVisible(false);
            videoControl = null;
        }
        // The listener is removed before the player is closed, so the closing events are not
        // handled. player is then nulled, so a later showNotify starts nothing.
        if(player != null)
        {
            player.removePlayerListener(this);
            player.deallocate();
            player.close();
            player = null;
        }
        System.gc();//Let's save memory, Old Man.

        Layout.setCurrent(Display.getDisplay(midlet), previousScreen);
    }

    private boolean startPlayer(String url)
    {
        try
        {
            player = Manager.createPlayer(url);
            player.addPlayerListener(VideoPlayerScreen.this);
            // With videoControl null, for example when the media has no video, the player still
            // plays, just with nothing drawn.
            player.prefetch();
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            if(videoControl != null)
            {
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                videoControl.setDisplayLocation(0, 0);
                // The video uses the full width and leaves 30 pixels below it: a 240x320 form
                // gives a 240x290 video area.
                videoControl.setDisplaySize(getWidth(), getHeight() - 30);
                videoControl.setVisible(true);
            }
            player.start();
            return true;
        }
        catch(Exception ex)
        {
            // A failure leaves player set to whatever was created and returns false. play still
            // shows this form.
            ex.printStackTrace();
            return false;
        }
    }

    public void playerUpdate(Player p, String event, Object data)
    {
        // The string constants are compared by identity, since players report events with these
        // same PlayerListener objects. "stoppedAtTime" is the value of JSR-135's
        // PlayerListener.STOPPED_AT_TIME, which the emulator's PlayerListener does not declare.
        if(event == PlayerListener.END_OF_MEDIA || event == PlayerListener.ERROR || event == PlayerListener.STOPPED
                || event == "stoppedAtTime")
            stopPlayer();
    }

    public void stopPlayer()
    {
        try
        {
            // Only a player in the STARTED state is stopped, so calling this again or after an
            // end-of-media event is harmless.
            if(player != null && player.getState() == Player.STARTED)
                player.stop();
        } catch(MediaException ex) {
            ex.printStackTrace();
        }
        System.gc();//Let's save memory, Old Man.
    }

    public void showNotify() {
        try {
            if(player != null){
                // Restarts playback whenever the form is shown again, for example after an
                // interruption, as long as the player has not been released.
                player.start();
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public void hideNotify()
    {
        stopPlayer();
    }

}
