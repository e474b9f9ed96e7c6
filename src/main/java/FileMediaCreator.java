/*
 * Produces a scaled thumbnail for a media URI by opening a platform Player, taking a snapshot from
 * its VideoControl and decoding the snapshot bytes into an Image. execute is the entry point: it
 * builds the thumbnail for the inherited name and scales it to the requested size. Failures,
 * including running out of memory, fall back to a shared default image that is loaded from a
 * resource on first use.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * FileMediaCreator.java
 */
public class FileMediaCreator extends MediaCreator {
    private Logger log = null;
    
    
    public FileMediaCreator(String uri) {
        super(uri);
        log = Logger.getLogger("MediaCreatorVideoDefaultImpl");
        Logger.info("MediaCreatorVideoDefaultImpl(" + uri + ")");        
    }
    
    
    public Image createThumbnail(String uri) {
        Image thumbnail = null;
        Player player = null;
        byte[] data = null;
        
        // The default image is static and shared by all instances. If the resource cannot be read,
        // it stays null and every fallback returns null.
        if (defaultThumbnail == null) {
            try {
                defaultThumbnail = Image.createImage("/videoDefault.png");
            } catch (IOException ex) {
                
            }
        }
        
        
        try {
            Logger.info("getVideoThumbnail(" + uri + ")");
            player = Manager.createPlayer(uri);
            player.prefetch();
            player.realize();
            VideoControl videoControl = (VideoControl)player.getControl("VideoControl");
            if (videoControl == null) {
                Logger.info("getVideoThumbnail videoControl == null");
                return defaultThumbnail;
            } else {
                
                videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
                // The video is placed one source width to the left of the origin, at full source
                // size, and kept invisible while the snapshot is taken.
                videoControl.setDisplayLocation(-videoControl.getSourceWidth(), 0);
                videoControl.setDisplaySize(videoControl.getSourceWidth(), videoControl.getSourceHeight());
                videoControl.setVisible(false);
                
                // Mute the Player
                VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setMute(true);
                }
                
                // A null argument requests the default snapshot encoding defined by the MMAPI
                // VideoControl contract.
                data = videoControl.getSnapshot(null);
                
                videoControl.setVisible(false);
            }
            
            // The player is stopped if running, then deallocated and closed before the bytes are
            // decoded. Errors here are only logged, so decoding still proceeds.
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                player.deallocate();
                player.close();
                player = null;
                videoControl = null;
            } catch (Exception ex) {
                Logger.info("ERROR video deallocating: " + ex);
            }
            System.gc();
            if (data != null)
                thumbnail = Image.createImage(data, 0, data.length);
            data = null;
            System.gc();
        } catch (OutOfMemoryError e) {
            thumbnail = defaultThumbnail;
            Logger.error("ERROR getVideoThumbnail OOME: " + e);
        }  catch (Exception e) {
            Logger.info("ERROR getVideoThumbnail: " + e);
            thumbnail = defaultThumbnail;
            e.printStackTrace();
        }
        
        return thumbnail;
    }
    
    public Object execute(Sized sized) throws Exception {
        
        Image image = createThumbnail(name);
        
        // The thumbnail is scaled to the width and height given by sized.
        return ImageScaler.scaleImage(image, sized.getWidth(), sized.getHeight());
    }
    
    public void cleanup() {
        // nothing to do
    }
    
    public static Image defaultThumbnail = null;
}
