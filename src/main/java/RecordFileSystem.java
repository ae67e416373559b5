/*
 * Stores each file as a record store named by the decimal hashCode of its path, with the whole
 * content in record 1, and hands out int handles for open files. open copies content into memory
 * for reading, or starts an empty buffer for writing. The buffer reaches the store only in close,
 * so close must follow every write. RecordIndex maps hashes back to paths for list and for the
 * existence checks in open and delete.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

// Record-store backed file system; instantiated by class name from FileSystemBase.
public class RecordFileSystem extends FileSystemBase {
   /**
    * Maps Integer handles to OpenFile entries; an entry lives from open until close removes it.
    */
   public Hashtable openFiles = new Hashtable();
   /**
    * Handles start at 1 and only increase, so this instance does not hand out a closed handle's
    * number again.
    */
   public int nextHandle = 1;

   public final int open(String filename, int mode) throws IOException {
      try {
         OpenFile openFile = new OpenFile();
         openFile.input = null;
         openFile.output = null;
         openFile.mode = mode;
         // In mode 1 the store must already be known to the index and is opened without creating
         // it. Record 1 is read into memory at once.
         if (mode == 1) {
            if (RecordIndex.lookup(filename.hashCode()) == null)
               throw new IOException("File not found");

            openFile.store = RecordStore.openRecordStore("" + filename.hashCode(), false);
            openFile.input = new ByteArrayInputStream(openFile.store.getRecord(1));
         } else {
            if (mode != 2)
               throw new IOException("Unknown mode");

            // Registering the name lets list map the numeric store name back to the path.
            if (RecordIndex.lookup(filename.hashCode()) == null)
               RecordIndex.register(filename);

            openFile.store = RecordStore.openRecordStore("" + filename.hashCode(), true);
            // Writing always starts from an empty buffer, so close replaces the content with only
            // what was written through this handle.
            openFile.output = new ByteArrayOutputStream();
         }

         this.openFiles.put(new Integer(this.nextHandle), openFile);
         ++this.nextHandle;
         // Returns the handle just stored; the first open returns 1.
         return this.nextHandle - 1;
      } catch (Exception ex) {
         ex.printStackTrace();
         // Record store failures are not IOExceptions; they are passed on as one.
         throw ex instanceof IOException ? (IOException)ex : new IOException(ex.getMessage());
      }
   }

   public final void close(int handle) throws IOException {
      try {
         Integer handleInt = new Integer(handle);
         OpenFile openFile = (OpenFile)this.openFiles.get(handleInt);
         if (openFile == null) {
            throw new IOException("File not opened");
         } else {
            // The handle is removed before the streams and store are closed, so it is gone even if
            // closing throws.
            this.openFiles.remove(handleInt);
            if (openFile.mode == 1) {
               openFile.input.close();
               openFile.input = null;
               openFile.store.closeRecordStore();
            } else if (openFile.mode == 2) {
               byte[] data = openFile.output.toByteArray();
               // A new store has no records, so its first addRecord becomes record 1. Later closes
               // overwrite the whole content. The store is closed even when writing fails.
               try {
                  if (openFile.store.getNumRecords() < 1) {
                     openFile.store.addRecord(data, 0, data.length);
                  } else {
                     openFile.store.setRecord(1, data, 0, data.length);
                  }
               } finally {
                  openFile.store.closeRecordStore();
               }
            }
         }
      } catch (Exception ex) {
         throw ex instanceof IOException ? (IOException)ex : new IOException(ex.getMessage());
      }
   }

   public final int getSize(int handle) throws IOException {
      try {
         Integer handleInt = new Integer(handle);
         OpenFile openFile = (OpenFile)this.openFiles.get(handleInt);
         if (openFile == null)
            throw new IOException("File not opened");
         // Reports the size of stored record 1, not bytes buffered by write. On a store with no
         // record yet the record store throws, and that is rethrown as an IOException.
         return openFile.store.getRecordSize(1);
      } catch (Exception ex) {
         throw ex instanceof IOException ? (IOException)ex : new IOException(ex.getMessage());
      }
   }

   public final int read(int handle, byte[] buffer, int offset, int length) throws IOException {
      try {
         Integer handleInt = new Integer(handle);
         OpenFile openFile = (OpenFile)this.openFiles.get(handleInt);
         if (openFile == null)
            throw new IOException("File not opened");
         // Returns the byte count from the in-memory stream, or -1 once the content is used up. A
         // write handle has no input stream, and the resulting exception comes back as an
         // IOException.
         return openFile.input.read(buffer, offset, length);
      } catch (Exception ex) {
         throw ex instanceof IOException ? (IOException)ex : new IOException(ex.getMessage());
      }
   }

   public final void write(int handle, byte[] buffer, int offset, int length) throws IOException {
      try {
         Integer handleInt = new Integer(handle);
         OpenFile openFile = (OpenFile)this.openFiles.get(handleInt);
         if (openFile == null)
            throw new IOException("File not opened");
         // Bytes go only to the memory buffer; close stores them.
         openFile.output.write(buffer, offset, length);
      } catch (Exception ex) {
         throw ex instanceof IOException ? (IOException)ex : new IOException(ex.getMessage());
      }
   }

   public final String[] list(String path) {
      // The root lists a single rms/ directory.
      if (path.equals("/")) {
         String[] root = new String[1];
         root[0] = "rms/";
         return root;
      } else {
         String[] storeNames = RecordStore.listRecordStores();
         Vector results = new Vector();

         for(int i = 0; i < storeNames.length; ++i) {
            int hash;
            try {
               // open always names stores by a decimal hash, so stores with other names were not
               // made by this class and are skipped.
               hash = Integer.parseInt(storeNames[i]);
            } catch (NumberFormatException e) {
               continue;
            }

            String filename;
            // This is a plain prefix match, so deeper entries come back with the rest of their
            // path. A numeric store the index does not know is skipped.
            if ((filename = RecordIndex.lookup(hash)) != null && filename.startsWith(path))
               results.addElement(filename.substring(path.length()));
         }

         String[] files = new String[results.size()];
         results.copyInto(files);
         return files;
      }
   }

   /**
    * The index entry is removed only after the store is deleted. Every failure, including the
    * not-found check, is rethrown as a new IOException carrying the message.
    */
   public final void delete(String path) throws IOException {
      try {
         if (RecordIndex.lookup(path.hashCode()) == null)
            throw new IOException("File not exists");
         RecordStore.deleteRecordStore("" + path.hashCode());
         RecordIndex.unregister(path.hashCode());
      } catch (Exception e) {
         throw new IOException(e.getMessage());
      }
   }

   private static class OpenFile {
      public ByteArrayInputStream input;
      public ByteArrayOutputStream output;
      /**
       * Holds 1 for read or 2 for write, as passed to open; input is set only in mode 1 and output
       * only in mode 2.
       */
      public int mode;
      public RecordStore store;
   }
}
