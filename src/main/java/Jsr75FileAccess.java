import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.file.FileConnection;

/**
*	JSR75 Implementation for file access.
*/
public class Jsr75FileAccess implements FileStore {
	private Logger logger = Logger.getLogger("JSR75FileAccess");
public static final String FILE_SEPARATOR = ( System.getProperty("file.separator") != null ? System.getProperty("file.separator") : "/" );

/**
 * Returns null when the directory does not exist, or when opening or listing fails with an
 * IOException. The connection is closed before returning, so callers get only the enumeration of
 * entry names.
 */
public synchronized Enumeration list(String directoryLocator) throws SecurityException {
    FileConnection fc = null;
    Enumeration en = null;
    try {
        logger.info("getDirectoryElements(), directoryLocator=" + directoryLocator);
        fc = (FileConnection) Connector.open(directoryLocator, Connector.READ);
        if (!fc.exists()) {
            return null;
        }
        en = fc.list();
    } catch (IOException e) {
        logger.error("getDirectoryElements(), IOException: " + e);
        // Closing here and then nulling fc keeps the outer finally from closing the same
        // connection a second time.
        if (fc != null) {
            try {
                fc.close();
            } catch (IOException e1) {
                logger.error("getDirectoryElements(), IOException closing InputStream/FileConnection: " + e1);
            } finally {
                fc = null;
            }
        }
    } finally {
        if (fc != null) {
            try {
                fc.close();
            } catch (IOException e) {
                logger.error("getDirectoryElements(), IOException closing InputStream/FileConnection: " + e);
            } finally {
                fc = null;
            }
        }
    }
    return en;
}
	
public synchronized byte[] readAll(String fileLocation) throws SecurityException{
            FileConnection fc = null;
            InputStream inputStream = null;
            int totalRead = 0;
            
            try {
            	// relative filename - map it to tempdir
            	if(fileLocation.indexOf("file://")==-1){
            		String tempdir = getWriteableDir();
            		if(tempdir==null) return null;
            		fileLocation = tempdir+"temp/"+fileLocation;
            	}
                logger.info("getData() fileLocation="+fileLocation);
                fc = (FileConnection) Connector.open(fileLocation, Connector.READ);
                if(!fc.exists()) {
                    logger.info("getData(), File does not exist!");
                    return null;
                }
                inputStream = fc.openInputStream();
                long toReadLong = fc.fileSize();
                byte[] data = new byte[0];
                
                byte[] readData = null;
                int read = 0;
                
                // Each pass grows the array by a full 4096 bytes but copies only the bytes
                // actually read, so the array length is 4096 times the number of passes. A
                // 5000-byte file read as 4096 then 904 yields an 8192-byte array whose last 3192
                // bytes are zero, so callers should rely on the file size rather than the array
                // length.
                while (totalRead < toReadLong){
	                readData = new byte[4096];
					read = inputStream.read(readData, 0, 4096);		
					byte[] tmp = new byte[data.length + 4096];
					System.arraycopy(data, 0, tmp, 0, totalRead);
					System.arraycopy(readData, 0, tmp, totalRead, read);
					data = tmp;
					totalRead += read;
                }
                
                inputStream.close();
                fc.close();
                return data;
            } catch (IOException e) {
                logger.error("getData(), IOException: "+e.getMessage());
                return null;
            }finally {
                try {
                    // These closes cover the IOException path, where the explicit closes above
                    // were never reached.
                    if (inputStream!=null) inputStream.close();
                    inputStream = null;
                    if (fc!=null) fc.close();
                    fc = null;
                }catch(IOException e) {
                    logger.error("getData(), IOException closing InputStream/FileConnection: "+e);
                }
            }
}

/**
 * The caller owns the returned stream and must close it. The FileConnection itself is not
 * returned. Any exception, including a SecurityException, is swallowed and yields null.
 */
public synchronized InputStream openStream(String fileLocation) throws SecurityException{
           InputStream inputStream = null;
           try {
           	// relative filename - map it to tempdir
           	if(fileLocation.indexOf("file://")==-1){
           		String tempdir = getWriteableDir();
           		if(tempdir==null) return null;
           		fileLocation = tempdir+"temp/"+fileLocation;
           	}
               logger.info("getData() fileLocation="+fileLocation);
               FileConnection fc = (FileConnection) Connector.open(fileLocation, Connector.READ);
               if(!fc.exists()) {
                   logger.info("getData(), File does not exist!");
                   return null;
               }
               inputStream = fc.openInputStream();
       			return inputStream;
           } catch (Exception e) {
			        return null;
           }
}

/**
 * Unlike readAll and openStream, it does no relative-name mapping, so fileLocation must be a full
 * file URL. On success, the still-open connection is returned and the caller is responsible for
 * closing it. A missing file or any exception yields null.
 */
public synchronized InputConnection openConnection(String fileLocation)
throws SecurityException {
    FileConnection fc = null;
    try {
        fc = (FileConnection) Connector.open(fileLocation, Connector.READ);
        if (!fc.exists()) {
            logger.error("getData(), File does not exist!");
            return null;
        }
        logger.info("file connection opened: -" + fc.toString() + "-");
        return fc;
    } catch (IOException e) {
        logger.error("getInputConnection(), IOException: " + e.getMessage());
    } catch (Exception e) {
        logger.error("getInputConnection(), Generic Exception: " + e.getMessage());
    }
    return null;
}
	
/**
 * The result always has length toRead. A single read call may fill fewer bytes, and the rest stay
 * zero. A negative toRead fails at the allocation with NegativeArraySizeException.
 */
public synchronized byte[] readBlock(String fileLocation, int offset, int toRead) throws SecurityException{
    byte[] data = new byte[toRead];
    boolean retry = false;
	FileConnection fc = null;
	InputStream inputStream = null;
    try {
    	fc = (FileConnection) Connector.open(fileLocation, Connector.READ);
    	if(!fc.exists()) {
    		logger.error("getData(), File does not exist!");
    		return null;
    	}
    	inputStream = fc.openInputStream();
     	// The stream is positioned by skipping offset bytes from the file start, because every
     	// call opens a fresh stream.
     	inputStream.skip(offset);
    	int read = inputStream.read(data, 0, toRead);
    	logger.info("getData(), read data with #bytes="+read);
    } catch (IOException e) {
    	logger.error("getData(), IOException when reading: "+e);
    	logger.error("getData(), IOException message: "+e.getMessage());
    	retry = true;
    }finally {
        logger.info("getData(), finally close.");
    	try {
    		if(inputStream!=null) inputStream.close();
    		inputStream = null;
    		if(fc!=null) fc.close();
    		fc = null;
    	}catch(IOException e) {
    		logger.error("getData(), IOException closing InputStream/FileConnection: "+e);
    	}
    	logger.info("getData(), after finally close.");
    	// After both resources are closed, an IOException makes the method call itself again with
    	// the same arguments. A result is therefore returned only once an attempt finishes without
    	// an IOException.
    	if( retry ) return readBlock(fileLocation, offset, toRead);
    }
    return data;
}

/**
 * Returns the file size cast to int. The result is 0 for a missing file or on an
 * IOException, and sizes above Integer.MAX_VALUE wrap around.
 */
public synchronized int getFileSize(String fileLocation) throws SecurityException{
	int size = 0;
	FileConnection fc = null;
	try {
		fc = (FileConnection) Connector.open(fileLocation, Connector.READ);
		if(!fc.exists()) {
			logger.info("getFileSize(), File does not exist! Return file size 0.");
			return size;
		}
		size = (int) fc.fileSize();
		logger.info("getFileSize(), determined size="+size);
	} catch (IOException e) {
		logger.error("getFileSize(), IOException reading the size: "+e);
	}finally {
    	try {
    		if(fc!=null)fc.close();
    	} catch (IOException e) {
    		logger.error("getFileSize(), IOException closing file connection: "+e);
    	}
	}
	
	return size;
}

/**
 * Returns lastModified in milliseconds. It returns 0 when the file is missing or an IOException
 * occurs.
 */
public long getModified(String fileLocation) {
	long millis = 0;
	FileConnection fc = null;
	try {
		fc = (FileConnection) Connector.open(fileLocation, Connector.READ);
		if(!fc.exists()) {
			logger.info("getFileSize(), File does not exist! Return file size 0.");
			return millis;
		}
		millis = fc.lastModified();
		logger.info("getFileModificationData(), time date="+millis);
	} catch (IOException e) {
		logger.error("getFileSize(), IOException reading the size: "+e);
	}finally {
	    	try {
	    		if(fc!=null)fc.close();
	    	} catch (IOException e) {}
	}
	return millis;
}

/**
 * Deletes the file when it exists. It returns true whether or not a file
 * was there, and false only on an IOException.
 */
public synchronized boolean deleteFile(String fileLocation) throws SecurityException{
    FileConnection fc = null;
    try {
    	// The single-argument open uses read-write mode, which delete requires.
    	fc = (FileConnection) Connector.open(fileLocation);
    	if (fc == null) return false;
    	if (fc.exists()) {
    		fc.delete();
    		logger.info("deleteFile(), file deleted.");
    	} 			
    } catch (IOException e) {
    	logger.error("deleteFile(), IOException: "+e.getMessage());
    	return false;
    }finally {
    	try {
    		if(fc!=null)fc.close();
    	} catch (IOException e) {
    	}            
    }
    return true;     
}


	/**
	 * Tries the JSR 75 directory properties in a fixed order: private, photos, graphics, then
	 * videos. The first non-null one wins.
	 */
	public String getWriteableDir() {
		String dirName = System.getProperty("fileconn.dir.private");
		logger.info("DIRNAME 1");
		if (dirName == null) {
			dirName = System.getProperty("fileconn.dir.photos");
		}
		if (dirName == null) {
			dirName = System.getProperty("fileconn.dir.graphics");
		}
		if (dirName == null) {
			dirName = System.getProperty("fileconn.dir.videos");
		}
		// If no property is set, a vendor-specific system property or the manufacturer string
		// selects a hard-coded root. When none of them matches, null is returned, and readAll and
		// openStream then return null.
		if (dirName == null) {
			logger.info("DIRNAME 4");
			String SE_IMEI = System.getProperty("com.sonyericsson.imei");
			if (SE_IMEI != null) {
				dirName = "file:///c:/other/";
			} else if (PixotaMIDlet.phoneManufacturer.equals("moto")) {
				dirName = "file:///Nand/Images/";
			} else if (PixotaMIDlet.phoneManufacturer.equals("samsung")) {
				dirName = "file:///others/";
			} else if (PixotaMIDlet.phoneManufacturer.equals("LG")) {
				dirName = "file:///Images/";
			}
		}
		logger.info("DIRNAME RETURN");
		logger.info("getWriteableDir() dirName="+dirName);
				
		return  dirName;
	}


	
    public String getRootPath() {
        return "file://"+FILE_SEPARATOR;
    }
    
    /**
     * Copies pathFrom to pathTo and leaves the source in place. It first
     * makes sure ModelFacade.tempFolder exists, and creates it hidden if missing. It throws when
     * the source is absent.
     */
    public void copyFile(String pathFrom, String pathTo) throws Exception {
        logger.info("copyFile("+pathFrom+", "+pathTo+") Started copy, timestamp="+System.currentTimeMillis());
        FileConnection fcFrom = null, fcTo = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        
      try {
        logger.info("copyFile() ModelFacade.TEMP_HIDDEN_FOLDER="+ModelFacade.tempFolder);
        // Read-write mode is needed so that mkdir and setHidden can act on the folder.
        FileConnection dirFc = (FileConnection)Connector.open(ModelFacade.tempFolder, Connector.READ_WRITE);
         logger.info("copyFile() dirFc="+dirFc);
        if(!dirFc.exists()) { 
          dirFc.mkdir();
          dirFc.setHidden(true);
        }
        dirFc.close();
        logger.info("copyFile() AFTER CREATE FOLDER");

        // The default open mode is read-write, because the source is also opened for a data input
        // stream.
        fcFrom = (FileConnection)Connector.open(pathFrom); 
        logger.info("copyFile() fcFrom="+fcFrom);
        if (fcFrom != null && fcFrom.exists()) {
          dis = fcFrom.openDataInputStream();
          fcTo = (FileConnection)Connector.open(pathTo); 
          logger.info("copyFile() fcTo="+fcTo);
          // An existing target is deleted first, because JSR 75 create throws an IOException on a
          // file that already exists.
          if(fcTo.exists())
            fcTo.delete();
          
          fcTo.create();
          dos = fcTo.openDataOutputStream();
          
          // The byte count to copy is taken from available() on the fresh input stream, and the
          // loop counts it down in chunks. For example, 10000 bytes are copied as 4096, 4096 and
          // then 1808.
          int available = dis.available();
          int read = 0;
          
          logger.info("copyFile() Read/Write from file, #bytes="+available);
          byte[] buff = null;
          
          while (available > 0){
            if(available < 4096){
              read = available;
            } else {
              read = 4096;
            }
            buff = new byte[read];
            dis.read(buff, 0, read);
            dos.write(buff);
            available -= read;
          }
          logger.info("copyFile() Finished copy, timestamp="+System.currentTimeMillis());
        } else 
          throw new Exception("File was not found.");
      } finally {
        // Streams are closed before their connections, each in its own try, so one failing close
        // does not keep the others from running.
        try {
					if (dos!=null) {
						dos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
        try {
					if (dis!=null) {
						dis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (fcTo!=null) {
						fcTo.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (fcFrom!=null) {
						fcFrom.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
      }
    }

  public long getAvailableSize(String pathVolume) {
    FileConnection fc = null;
    long availableSize = 0;
    String locator = pathVolume.substring(0, 11); // resize to form file:///E:/ (i.e., only root)
    logger.info("getAvailableSpace() Locator="+locator);
    try {
      fc = (FileConnection)Connector.open(locator, Connector.READ_WRITE);
      // The result is 0 when the root cannot be opened or queried.
      availableSize = fc.availableSize();
    } catch (IOException e) {
      logger.error("getAvailableSpace("+locator+") Exception: "+e);
    } finally {
      try {
        if (fc!=null) fc.close();
      } catch (Exception e) {
      }
    }
    return availableSize;
  }
  
  /**
   * Returns a fixed phone-memory folder whatever the device.
   */
  public String getPhoneTempFolder() {
	  logger.info("ATTENTION: getPhoneTempFolder - start");
		
		return "file:///Others/";
  }
  
  /**
   * Returns a fixed folder on the e: volume whatever the device.
   */
  public String getMemoryTempFolder() {
	  logger.info("ATTENTION: getMemoryTempFolder - start");
		
		return "file:///e:/dcim/temp/";
  }
}
