/*
 * Resizes an image using only clipped drawImage calls onto mutable images. An intermediate image,
 * target width by source height, carries the result of the column pass into the row pass.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageScaler {
   // Nearest-neighbour scaling in two passes (columns, then rows) using 16.16 fixed-point steps.
   public static Image scaleImage(Image source, int targetWidth, int targetHeight) {
      int sourceWidth = source.getWidth();
      int sourceHeight = source.getHeight();
      Image tmp = Image.createImage(targetWidth, sourceHeight);
      Graphics g = tmp.getGraphics();
      int xCoord = 0;
      // Example: source 100 wide, target 50 gives dx = 2.0 in 16.16 form, and fx starts at half a
      // step (1.0). Target column 0 then samples source column 1, and column 1 samples column 3. A
      // targetWidth of 0 throws ArithmeticException here.
      int dx = (sourceWidth << 16) / targetWidth;
      int fx = dx / 2;

      while(xCoord < targetWidth) {
         g.setClip(xCoord, 0, 1, sourceHeight);
         int offset = fx >> 16;
         // Shifting the whole source left by the sampled column and clipping to a single pixel
         // column copies just that column.
         g.drawImage(source, xCoord - offset, 0, Graphics.TOP | Graphics.LEFT);
         fx += dx;
         ++xCoord;
      }

      Image target = Image.createImage(targetWidth, targetHeight);
      g = target.getGraphics();
      int yCoord = 0;
      int dy = (sourceHeight << 16) / targetHeight;
      int fy = dy / 2;

      while(yCoord < targetHeight) {
         g.setClip(0, yCoord, targetWidth, 1);
         int offset = fy >> 16;
         g.drawImage(tmp, 0, yCoord - offset, Graphics.TOP | Graphics.LEFT);
         fy += dy;
         ++yCoord;
      }

      return target;
   }
}
