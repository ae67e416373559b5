/*
 * Stand-in for the Siemens phones' file API (com.siemens.mp.io.File), which no registry serves.
 * Only the members FileStorage calls. The drive "0:" is the folder named by the system property
 * siemens.drive0 (default: the folder "siemens0" under the working directory).
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class File {
    private final Map<Integer, RandomAccessFile> open = new HashMap<Integer, RandomAccessFile>();
    private int nextHandle = 1;

    private static java.io.File map(String name) throws IOException {
        if (!name.startsWith("0:")) {
            throw new IOException("Unknown drive: " + name);
        }
        return new java.io.File(System.getProperty("siemens.drive0", "siemens0"), name.substring(2));
    }

    private RandomAccessFile handle(int fd) throws IOException {
        RandomAccessFile f = open.get(fd);
        if (f == null) {
            throw new IOException("Bad handle " + fd);
        }
        return f;
    }

    /** 1 when the file or folder exists, else 0. */
    public int exists(String name) throws IOException {
        return map(name).exists() ? 1 : 0;
    }

    /** Opens for reading and writing at the start, creating the file; returns a handle. */
    public int open(String name) throws IOException {
        java.io.File f = map(name);
        f.getParentFile().mkdirs();
        open.put(nextHandle, new RandomAccessFile(f, "rw"));
        return nextHandle++;
    }

    public int close(int fd) throws IOException {
        handle(fd).close();
        open.remove(fd);
        return 0;
    }

    public int length(int fd) throws IOException {
        return (int) handle(fd).length();
    }

    public int read(int fd, byte[] buf, int off, int len) throws IOException {
        return handle(fd).read(buf, off, len);
    }

    public int write(int fd, byte[] buf, int off, int len) throws IOException {
        handle(fd).write(buf, off, len);
        return len;
    }

    /** The names in a folder, or null when it is no folder. */
    public String[] list(String name) throws IOException {
        return map(name).list();
    }

    public boolean isDirectory(String name) throws IOException {
        return map(name).isDirectory();
    }

    public int delete(String name) throws IOException {
        if (!map(name).delete()) {
            throw new IOException("Cannot delete " + name);
        }
        return 0;
    }
}
