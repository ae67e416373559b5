/*
 * Picks a file storage back end at run time and declares the handle-based calls each back end
 * implements. The factories load implementations by class name and return null when loading or
 * instantiation fails. Callers open a path to get an int handle, pass it to read, write or
 * getSize, and release it with close.
 */
import java.io.IOException;

public abstract class FileSystemBase {
   /**
    * Checks run in order: a set FileConnection version property wins, then a loadable vendor file
    * class, and the record store is used only when allowRms is true, otherwise null. Each
    * implementation is named only as a string, so it is loaded only when chosen.
    */
   public static FileSystemBase create(boolean allowRms) {
      boolean hasSiemens = false;

      try {
         Class.forName("com.siemens.mp.io.File");
         hasSiemens = true;
      } catch (Exception e) {
         hasSiemens = false;
      }

      try {
         if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            return (FileSystemBase)Class.forName("FileStore").newInstance();
         } else if (hasSiemens) {
            return (FileSystemBase)Class.forName("FileStorage").newInstance();
         } else {
            return !allowRms ? null : (FileSystemBase)Class.forName("RecordFileSystem").newInstance();
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static FileSystemBase createRecordStore() {
      try {
         return (FileSystemBase)Class.forName("RecordFileSystem").newInstance();
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static FileSystemBase createAltStore() {
      try {
         return (FileSystemBase)Class.forName("ResourceFileSystem").newInstance();
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public abstract int open(String path, int mode) throws IOException;

   public abstract void close(int fd) throws IOException;

   public abstract int getSize(int fd) throws IOException;

   public abstract int read(int fd, byte[] buf, int offset, int len) throws IOException;

   public abstract void write(int fd, byte[] buf, int offset, int len) throws IOException;

   public abstract String[] list(String path);

   public abstract void delete(String path) throws IOException;
}
