import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Vector;

public class FileStorage extends FileSystemBase {
    public File file;
    public String root;
    
    public FileStorage() {
        file = new File();
        root = "0:";
    }
    
    public final int open(String fileName, int mode) throws IOException {
        try {
            // strip the first two path components before mapping onto the root drive
            String s0 = (new String(fileName));
            String s1 = s0.substring(s0.indexOf('/') + 1, s0.length());
            String filen = s1.substring(s1.indexOf('/') + 1, s1.length());

            System.out.println("OpenFile (" + root + "/" + filen + ")");
            if ((mode == 1) && (file.exists(root + "/" + filen) == 0))
                throw new IOException("File not found");
            int h = file.open(root + "/" + filen);
            return h;
        } catch (Exception e) {
            e.printStackTrace();
            throw (IOException)e;
        }
    }

    public final void close(int file__) throws IOException {
        try {
            file.close(file__);
        } catch (Exception e) {
            throw (IOException)e;
        }
    }

    public final int getSize(int file__) throws IOException {
        try {
            return file.length(file__);
        } catch (Exception e) {
            throw (IOException)e;
        }
    }

    public final int read(int file__, byte[] dst, int offset, int length) throws IOException {
        try {
            return file.read(file__, dst, offset, length);
            
        } catch (Exception e) {
            throw (IOException)e;
        }
    }

    public final void write(int file__, byte[] src, int offset, int length) throws IOException {
        try {
            if (file.write(file__, src, offset, length) < 0) throw new IOException("File write error");
        } catch (Exception e) {
            throw (IOException)e;
        }
    }

    public final String[] list2(String path) {
        if (path.equals("/")) {
            String[] r = new String[1];
            r[0] = "a/";
            return r;
        }
        Vector v = new Vector();
        try {
            String s0 = (new String(path));
            String s1 = s0.substring(s0.indexOf('/') + 1, s0.length());
            String filen = s1.substring(s1.indexOf('/') + 1, s1.length());
            
            String[] list = file.list(root + '/' + filen);
            if (list == null) return null;
            for (int i = 0; i < list.length; i++) {
                if (file.isDirectory(root + '/' + filen + list[i]))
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

    public final void delete2(String fileName) throws IOException {
        try {
            String s0 = (new String(fileName));
            String s1 = s0.substring(s0.indexOf('/') + 1, s0.length());
            String filen = s1.substring(s1.indexOf('/') + 1, s1.length());
            System.out.println("Deleting " + root + "/" + filen);
            file.delete(root + "/" + filen);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
}
