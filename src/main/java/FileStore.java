/*
 * Declares path-based file access: listing, whole-file and block reads, streams and connections,
 * size and modification time, deletion, copying, free space and two temporary folder paths. Most
 * methods may throw SecurityException. readBlock also declares IOException and reads length bytes
 * starting at a byte offset.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.InputConnection;

public interface FileStore {
   Enumeration list(String path) throws SecurityException;

   byte[] readAll(String path) throws SecurityException;

   byte[] readBlock(String path, int offset, int length) throws IOException, SecurityException;

   InputStream openStream(String path) throws SecurityException;

   int getFileSize(String path) throws SecurityException;

   long getModified(String path);

   boolean deleteFile(String path) throws SecurityException;

   String getRootPath();

   InputConnection openConnection(String path) throws SecurityException;

   /**
    * targetPath is the path the entry at path is copied to; failures surface as a generic
    * Exception.
    */
   void copyFile(String path, String targetPath) throws Exception;

   long getAvailableSize(String path);

   String getPhoneTempFolder();

   String getMemoryTempFolder();
}
