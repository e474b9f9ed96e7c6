/*
 * Paints a rectangle with an optional solid fill and an optional image placed by an anchor and an
 * offset. The image is loaded by Layout.loadImage on the first paint. If loading throws, the image
 * stays null and only the fill is drawn. unloadImage clears the image so that the next paint loads
 * it again.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageRect extends Painter {

   private int fillColor;
   private String imagePath;
   private Image image;
   private int offsetX;
   private int offsetY;
   private int anchor;
   private boolean imageLoaded;
   private boolean centered;

   public ImageRect(int fill, String url, int anchor,
         int xOffset, int yOffset) {
      this.fillColor = fill;
      this.imagePath = url;
      this.anchor = anchor;
      this.offsetX = xOffset;
      this.offsetY = yOffset;
      // True only for exactly HCENTER|VCENTER; every other anchor goes through the per-axis branch
      // in paint.
      this.centered = anchor == (javax.microedition.lcdui.Graphics.HCENTER
            | javax.microedition.lcdui.Graphics.VCENTER);
      // A null url counts as already loaded, so paint never tries to load anything.
      this.imageLoaded = (url == null);
   }

   public ImageRect() {
       super();
   }

   public void paint(int x, int y, int w, int h, Graphics g) {
      // The image is loaded on the first paint.
      if (!this.imageLoaded) {
         try {
            this.image = Layout.loadImage(
                  this.imagePath, this, false);
         }
         catch (IOException e) {
            ; // ignore
         }
         // Set even after a failure, so a failed load is not retried on every paint.
         this.imageLoaded = true;
      }

      // -1 means no fill
      if (this.fillColor != -1) {
         g.setColor(this.fillColor);
         g.fillRect(x, y, w, h);
      }
      // The anchor point is moved inside the rectangle. For example, with x=10, w=100 and HCENTER,
      // the image's horizontal centre lands at 60 plus offsetX.
      x += this.offsetX;
      y += this.offsetY;

      if (this.image != null) {
         if (this.centered) {
            x += w / 2;
            y += h / 2;
            g.drawImage(this.image, x, y, javax.microedition.lcdui.Graphics.HCENTER
                  | javax.microedition.lcdui.Graphics.VCENTER);
         }
         else {
            if ((this.anchor & javax.microedition.lcdui.Graphics.HCENTER) ==
               javax.microedition.lcdui.Graphics.HCENTER) {
               x += w / 2;
            }
            else if ((this.anchor & javax.microedition.lcdui.Graphics.RIGHT) == javax.microedition.lcdui.Graphics.RIGHT) {
               x += w;
            }

            if ((this.anchor & javax.microedition.lcdui.Graphics.VCENTER) ==
               javax.microedition.lcdui.Graphics.VCENTER) {
               y += h / 2;
            }
            else if ((this.anchor & javax.microedition.lcdui.Graphics.BOTTOM) ==
               javax.microedition.lcdui.Graphics.BOTTOM) {
               y += h;
            }
            g.drawImage(this.image, x, y, this.anchor);
         }
      }
   }

   // Drops the loaded image so that it is loaded again on the next paint.
   public void unloadImage() {
      // Without a path, imageLoaded stays true and the rect keeps drawing no image.
      if (this.imagePath != null) {
         this.imageLoaded = false;
         this.image = null;
      }
   }
}
