import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

/**
 * Runnable that builds canvas.previewImage, either from a stored pixel file, a thumbnail or the
 * full file, and then shows the canvas. It checks skipLoading between costly steps so that
 * cancelLoading can end it early. It is also the thumbnail creator of the "moto" mode, which
 * leaves the loading to BaseImageLoader.
 */
public class ImageLoader extends BaseImageLoader
    implements Runnable {
  private volatile JpegImageEncoder encoder;
  private PictureCanvas canvas;

  public ImageLoader() {

  }

	public Image loadImage(String url, int requestWidth, int requestHeight)
			throws Exception, OutOfMemoryError {
		Image img = null;

		// img is always null here, so this always defers to the superclass loader.
		if (img == null) {
			img = super.loadImage(url, requestWidth, requestHeight);
		}

		return img;
	}

  public void run() {
    canvas.active = true;
    canvas.skipLoading = false;
    try {
      ModelFacade model = canvas.controller.getModel();
      int mode = canvas.controller.getSelectedIndex();

      //check if the user has canceled the loading
      if (canvas.skipLoading) {
        return;
      }
      // The target area is 85 percent of each side; for example a 240x320 canvas gives 204x272,
      // with an offset of 18,24.
      int width = (canvas.getWidth() * 85) / 100;
      int height = (canvas.getHeight() * 85) / 100;
      canvas.imageX = (canvas.getWidth() - width) / 2;
      canvas.imageY = (canvas.getHeight() - height) / 2;

      //check if the user has canceled the loading
      if (canvas.skipLoading) {
        return;
      }

      if (mode == 40 ||
          canvas.mode == 2) {
        if (model.hasStoredFile(canvas.imagePath)) {
          int[] data = PixelDecoder.decode(model.loadStoredBytes(canvas.
              imagePath));
          int[] sizes = model.getStoredDimensions(canvas.imagePath);
          canvas.previewImage = Image.createRGBImage(data, sizes[0], sizes[1], false);
        }
        else if (PixotaMIDlet.thumbnailCreationMode == 14) {
          // Get desirable preview image size
          float canvasAR = (float) width / height;
          // Thumbnails are assumed to be 3:4. With 204x272 the canvas ratio is 0.75, which is not
          // below imageAR, so w = 204 and h = 272.
          float imageAR = 0.75f;
          int w, h;
          if (canvasAR < imageAR) {
            w = width;
            h = (int) (width / imageAR);
          }
          else {
            w = (int) (height * imageAR);
            h = height;
          }

          // Create image creator that can handle necessary image extension to create thumbnail
          ThumbnailCreator thumbCreator = ThumbnailCreatorFactory.
                                          createThumbnailCreator(
              PixotaMIDlet.thumbnailCreationMode,
              canvas.controller.getModel());

          // Create thumbnail
          canvas.previewImage = thumbCreator.createThumbnail(canvas.imagePath, w, h);
          // Returns straight after showing the canvas, skipping the scaling and rotation below.
          canvas.controller.getMidlet().setDisplayable(canvas.canvas);
          return;
        }
        else if (PixotaMIDlet.supportsThumbnail) { //Phone supports thumbnail
          Logger.info("In PictureViewCanvas...THUMBS_SUPPORTED !!!");
          int fileSize = model.getFileSize(canvas.imagePath);

          if (fileSize == -1) {
            return;
          }
          byte[] thumbData = null;

          //check if the user has canceled the loading
          if (canvas.skipLoading) {
            return;
          }

          // Reads only the first 10240 bytes, since the embedded thumbnail is searched for at the
          // start of the file; if no thumbnail is found, the whole file is read instead.
          if (fileSize > 10240) {
            thumbData = model.readFileRange(canvas.imagePath, 0,
                                      10240); //1024 * 10
          }
          else {
            thumbData = model.readFileRange(canvas.imagePath, 0, fileSize);
          }

          if (thumbData == null) {
            return;
          }

          //check if the user has canceled the loading
          if (canvas.skipLoading) {
            return;
          }
          ByteArrayInputStream bais = new ByteArrayInputStream(thumbData);
          thumbData = null;
          thumbData = ExifThumbnailExtractor.extractThumbData(bais);
          bais = null;

          //check if the user has canceled the loading
          if (canvas.skipLoading) {
            return;
          }

          if (thumbData == null) {
            thumbData = model.readFileBytes(canvas.imagePath);
          }

          if (thumbData == null) {
            return;
          }

          //check if the user has canceled the loading
          if (canvas.skipLoading) {
            return;
          }

          canvas.previewImage = Image.createImage(thumbData, 0, thumbData.length);
          thumbData = null;
        }
        else if (PixotaMIDlet.phoneManufacturer.equals("samsung")) {
          String filename = null;
          String path = null;
          int lastIndexOfSeperator = canvas.imagePath.lastIndexOf('/');
          Logger.info("ImageLoader.run() lastIndexOfSeperator=" +
                      lastIndexOfSeperator);
          path = canvas.imagePath.substring(0, lastIndexOfSeperator + 1);
          Logger.info("ImageLoader.run() folder=" + path);
          filename = canvas.imagePath.substring(lastIndexOfSeperator + 1,
                                                canvas.imagePath.length());
          Logger.info("ImageLoader.run() file=" + filename);

          byte[] thumbData = model.readFileBytes(path + "thumb/" + filename);

          canvas.previewImage = Image.createImage(thumbData, 0, thumbData.length);
          thumbData = null;
        }
        else { // No thumbnail support
          Logger.info("In PictureViewCanvas...ULTIMO ELSE DELLE PALLE !!!");
          encoder = new JpegImageEncoder();
          canvas.imageData = model.readFileBytes(canvas.imagePath);

          ByteArrayInputStream bais = new ByteArrayInputStream(canvas.
              imageData);

          // A null read returns before any display call, so the canvas is not shown from this
          // path.
          if (canvas.imageData == null) {
            return;
          }

          int[] dimensions = encoder.extractResolution(bais);

          //check if the user has canceled the loading
          if (canvas.skipLoading) {
            return;
          }
          // The JPEG is decoded to pixels only when it is larger than the configured maximum.
          // Otherwise previewImage stays null and the code below builds it from imageData.
          if (dimensions != null &&
              (dimensions[0] > PixotaMIDlet.maximumJpegWidth ||
               dimensions[1] > PixotaMIDlet.maximumJpegHeight)) {
            encoder.encode(canvas.imageData);
            canvas.imageData = null;

            int[] data = encoder.getPixels(); //Pixel array
            int w = encoder.getWidth(); //Width of the image
            int h = encoder.getHeight(); //Height of the image
            encoder = null;

            //check if the user has canceled the loading
            if (canvas.skipLoading) {
              return;
            }

            canvas.previewImage = Image.createRGBImage(data, w, h, false);
            data = null;
          }
          encoder = null;
        }
      }
      //check if the user has canceled the loading
      if (canvas.skipLoading) {
        return;
      }

      // Mode 41 always decodes imageData, even when a preview was already built above.
      if ((mode == 41 ||
           canvas.previewImage == null)) {
        canvas.previewImage = Image.createImage(canvas.imageData, 0,
            canvas.imageData.length);
      }

      //check if the user has canceled the loading
      if (canvas.skipLoading) {
        return;
      }

      canvas.imageData = null;
      int imageWidth = canvas.previewImage.getWidth();
      int imageHeight = canvas.previewImage.getHeight();

      Logger.info("ImageLoader.run(), imageWidth=" + imageWidth);
      Logger.info("ImageLoader.run(), imageHeight=" + imageHeight);

      // Swaps the sizes so that the ratio below is worked out for the rotated image.
      if ((imageHeight > imageWidth && !canvas.landscape))
      {
        int t = imageWidth;
        imageWidth = imageHeight;
        imageHeight = t;
      }

      // Fits the image inside the area and keeps its ratio; for example a 204x272 area with a 4:3
      // image gives a height of 204/1.333, which is 153.
      float canvasAR = (float) width / height;
      float imageAR = (float) imageWidth / imageHeight;

      if (canvasAR < imageAR) {
        height = (int) (width / imageAR);
      }
      else {
        width = (int) (height * imageAR);
      }
      //Fit image to canvas, it may shrink it but it should be ok.
      //Shrinks image and keeps aspect ratio.

      //check if the user has canceled the loading
      if (canvas.skipLoading) {
        return;
      }

      // If the image already matches the canvas orientation it is only scaled; otherwise it is
      // scaled and then turned through 90 degrees into a copy with width and height swapped.
      if ( ( (imageHeight > imageWidth) && canvas.landscape) ||
          ( (imageHeight < imageWidth) && !canvas.landscape)) {

        canvas.previewImage = ImageScaler.scaleImage(canvas.previewImage, width,
                                                     height);
      }
      else {
        canvas.previewImage = ImageScaler.scaleImage(canvas.previewImage, width,
                                                     height);

        Image rotated = Image.createImage(canvas.previewImage.getHeight(),
                                    canvas.previewImage.getWidth());

        //check if the user has canceled the loading
        if (canvas.skipLoading) {
          return;
        }

        // Transform 6 turns the image the other way from transform 5.
        if (imageHeight > imageWidth && !canvas.landscape) {
          rotated.getGraphics().drawRegion(canvas.previewImage, 0, 0, canvas.previewImage.getWidth(),
                                     canvas.previewImage.getHeight(), 6, 0, 0, 0);
        }
        else if (imageHeight < imageWidth && canvas.landscape) {
          rotated.getGraphics().drawRegion(canvas.previewImage, 0, 0, canvas.previewImage.getWidth(),
                                     canvas.previewImage.getHeight(), 5, 0, 0, 0);
        }

        canvas.previewImage = rotated;
        rotated = null;
      }
    }
    catch (OutOfMemoryError e) {
      Logger.error("loadImage(), OutOfMemoryError: " + e);
      canvas.previewImage = null;
    }
    catch (Exception e) {
      Logger.error("loadImage(), Exception: " + e);
    }
    // Reached after errors and after normal completion, so the canvas is always shown unless an
    // early return happened.
    canvas.controller.getMidlet().setDisplayable(canvas.canvas);
  }

  /**
   * Stops only a JPEG decode that is running; the other steps rely on the skipLoading checks.
   */
  public void stop() {
    if (encoder != null) {
      encoder.stop();
      encoder = null;
    }
    Logger.info("stop(), leave method");
  }
}
