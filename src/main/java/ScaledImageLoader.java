/*
 * Decodes an image stream into a DecodedImage limited to the given maximum size, then builds an
 * Image from its RGB data without alpha. The shorter form passes no monitor.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ScaledImageLoader {

    public static Image load(InputStream pStream, int pMaxWidth, int pMaxHeight, DecodeMonitor pMonitor) throws Exception {
        Decoder decoder = new Decoder(pMonitor);
        DecodedImage source = new DecodedImage(pMaxWidth, pMaxHeight);

        decoder.decode(pStream, source);
        pStream = null;

        System.gc();

        return Image.createRGBImage(source.getRgb(), source.getWidth(), source.getHeight(), false);
    }

    public static Image load(InputStream pStream, int pMaxWidth, int pMaxHeight) throws Exception {
        return load(pStream, pMaxWidth, pMaxHeight, null);
    }

}
