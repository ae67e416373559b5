/*
 * Maps slash-separated paths onto the platform File API under the drive prefix held in root. Each
 * path-taking method drops everything up to the second '/' and prefixes root plus '/', so
 * "/a/levels/x.mrg" becomes "0:/levels/x.mrg". open returns an integer handle that close, getSize,
 * read and write pass back to the same File object. list presents the drive behind a single
 * top-level entry "a/".
 */
import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Vector;

public class FileStorage extends FileSystemBase {
    /**
     * The one platform File object that every method calls through.
     */
    public File file;
    public String root;
    
    public FileStorage() {
        file = new File();
        root = "0:";
    }
    
    /**
     * Mode 1 requires the file to exist already and throws IOException if it does not; any other
     * mode goes straight to file.open. A name without '/' gives indexOf -1, so the substring
     * starts at 0 and the whole string is kept.
     */
    public final int open(String fileName, int mode) throws IOException {
        try {
            // strip the first two path components before mapping onto the root drive
            String afterRoot = fileName.substring(fileName.indexOf('/') + 1, fileName.length());
            String relativePath = afterRoot.substring(afterRoot.indexOf('/') + 1, afterRoot.length());

            System.out.println("OpenFile (" + root + "/" + relativePath + ")");
            if ((mode == 1) && (file.exists(root + "/" + relativePath) == 0))
                throw new IOException("File not found");
            return file.open(root + "/" + relativePath);
        } catch (Exception e) {
            e.printStackTrace();
            throw (IOException)e;
        }
    }

    public final void close(int handle) throws IOException {
        try {
            file.close(handle);
        } catch (Exception e) {
            throw (IOException)e;
        }
    }

    public final int getSize(int handle) throws IOException {
        try {
            return file.length(handle);
        } catch (Exception e) {
            throw (IOException)e;
        }
    }

    public final int read(int handle, byte[] dst, int offset, int length) throws IOException {
        try {
            return file.read(handle, dst, offset, length);
            
        } catch (Exception e) {
            throw (IOException)e;
        }
    }

    public final void write(int handle, byte[] src, int offset, int length) throws IOException {
        try {
            // A negative count from the platform write becomes an IOException, so callers see
            // either success or an exception.
            if (file.write(handle, src, offset, length) < 0) throw new IOException("File write error");
        } catch (Exception e) {
            throw (IOException)e;
        }
    }

    /**
     * "/" returns the single entry "a/", and "/a/" strips to an empty relative path, which lists
     * the drive root. relativePath must end with '/' for the isDirectory check to build a correct
     * child path. Directories get a trailing '/'. Returns null when the platform list returns null
     * or anything throws.
     */
    public final String[] list(String path) {
        if (path.equals("/")) {
            String[] r = new String[1];
            r[0] = "a/";
            return r;
        }
        Vector v = new Vector();
        try {
            String afterRoot = path.substring(path.indexOf('/') + 1, path.length());
            String relativePath = afterRoot.substring(afterRoot.indexOf('/') + 1, afterRoot.length());
            
            String[] list = file.list(root + '/' + relativePath);
            if (list == null) return null;
            for (int i = 0; i < list.length; i++) {
                if (file.isDirectory(root + '/' + relativePath + list[i]))
                    v.addElement(list[i] + "/");
                else
                    v.addElement(list[i]);
            }
        } catch (Exception e) {
            System.out.println(e);
            return null;
        }
        String[] arr = new String[v.size()];
        v.copyInto(arr);
        return arr;
    }

    public final void delete(String fileName) throws IOException {
        try {
            String afterRoot = fileName.substring(fileName.indexOf('/') + 1, fileName.length());
            String relativePath = afterRoot.substring(afterRoot.indexOf('/') + 1, afterRoot.length());
            System.out.println("Deleting " + root + "/" + relativePath);
            file.delete(root + "/" + relativePath);
        } catch (Exception e) {
            // Any failure, including unchecked ones, is rewrapped as an IOException that carries
            // only the message.
            throw new IOException(e.getMessage());
        }
    }
}
