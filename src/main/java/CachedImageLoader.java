import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public class CachedImageLoader extends BaseImageLoader {

  /**
   * 1) see if the file size is available
   * 2) if yes, read first 10k bytes and try to get thumbnail
   * 3) if no thumbnail available or file not available, read whole file and extract image
   */
  public Image loadImage(String path, int width, int height) throws Exception, OutOfMemoryError {
  	
    //check if task is cancelled
    if (cancelled) {
        return null;
    }
    
    //get the file size
    int fileSize = modelFacade.getFileSize(path);
    
    //check if task is cancelled
    if (cancelled) {
        return null;
    }

    //if fileSize is not available load whole file right away
    if(fileSize == -1)
    {
    	return super.loadImage(path, width, height);
    }
    
    //read 10K of the file
    byte[] imageFileContent = null;
    final int bytesToRead = 10*1024;
    
    //check if task is cancelled
    if (cancelled) {
        return null;
    }
    
    // Only the first 10 KB is read for a thumbnail; a smaller file is read whole, so a 4000-byte
    // file reads bytes 0 to 4000.
    if (fileSize > bytesToRead) {
    	imageFileContent = modelFacade.readFileRange(path, 0, bytesToRead);
    }
    else
    {
    	imageFileContent = modelFacade.readFileRange(path, 0, fileSize);
    }

    //check if task is cancelled
    if (cancelled) {
        return null;
    }
    
    if (imageFileContent == null) {
    	return super.loadImage(path, width, height);
    }

    //check if task is cancelled
    if (cancelled) {
        return null;
    }
    
    //try to get thumbnail
    ByteArrayInputStream is = new ByteArrayInputStream(imageFileContent);
    // The buffer references are dropped early so memory can be reclaimed before larger reads.
    imageFileContent = null; 

    //check if task is cancelled
    if (cancelled) {
        return null;
    }
    
    byte[] thumbData = thumbnailExtractor.extractThumbData(is);
    is = null;
        
    //check if task is cancelled
    if (cancelled) {
        return null;
    }
    
    // With no thumbnail, the full file bytes are decoded directly; only if that read fails does
    // the base loader run.
    if (thumbData == null) {
    	//read whole file content
    	thumbData = modelFacade.readFileBytes(path);
    }

    if (thumbData == null) {
    	return super.loadImage(path, width, height);
    }

    //check if task is cancelled
    if (cancelled) {
        return null;
    }
    
    //create the image
    Image thumbImage = Image.createImage(thumbData, 0, thumbData.length);
    thumbData = null;
    
    //check if task is cancelled
    if (cancelled) {
        return null;
    }
    
    //scale and return the image
    return ImageScaler.scaleImage(thumbImage, width, height);
  }
  
}
