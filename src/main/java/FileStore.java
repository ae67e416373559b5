import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class FileStore extends FileSystemBase {
	/**
	 * Keyed by Integer handle. An entry lives from a successful open until close removes it, so
	 * closed or never-issued handles are rejected.
	 */
	public Hashtable openFiles;
	public String[] roots;
	public int nextHandle;

	private static class OpenFile {

		/**
		 * Holds the mode passed to open (1 or 2). It decides which of input and output was set,
		 * and the other stays null.
		 */
		public int mode;
		public InputStream input;
		public OutputStream output;
		public FileConnection connection;

		public OpenFile() {
		}
	}

	public FileStore() {
		this.openFiles = new Hashtable();
		// Roots are read once here, and list("/") returns this cached array.
		final Enumeration listRoots = FileSystemRegistry.listRoots();
		final Vector vector = new Vector();
		while (listRoots.hasMoreElements()) {
			vector.addElement((String) listRoots.nextElement());
		}
		this.roots = new String[vector.size()];
		vector.copyInto(this.roots);
		System.gc();
		this.nextHandle = 1;
	}

	public final int open(final String path, final int mode) throws IOException {
		try {
			final FileConnection fileConnection = (FileConnection) Connector.open("file://" + path);
			final OpenFile openFile;
			(openFile = new OpenFile()).mode = mode;
			openFile.connection = fileConnection;
			if (mode == 1) {
				if (!openFile.connection.exists()) {
					fileConnection.close();
					throw new IOException("File not found");
				}
				openFile.input = fileConnection.openInputStream();
				openFile.output = null;
			} else {
				if (mode != 2) {
					fileConnection.close();
					throw new IOException("Invalid mode");
				}
				// Writing always starts from an empty file: an existing file is deleted and then
				// created again.
				if (openFile.connection.exists()) {
					fileConnection.delete();
				}
				fileConnection.create();
				openFile.output = fileConnection.openOutputStream();
				openFile.input = null;
			}
			// The entry is stored under the current counter before it moves on, so the return
			// value is the key just used. The first open returns 1 and the next returns 2, and
			// handles are never reused within this class.
			this.openFiles.put(new Integer(this.nextHandle), openFile);
			++this.nextHandle;
			return this.nextHandle - 1;
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	public final void close(final int handle) throws IOException {
		final OpenFile openFile;
		if ((openFile = (OpenFile) this.openFiles.get(new Integer(handle))) == null) {
			throw new IOException("File not opened");
		}
		// The handle is dropped, then the stream that matches the open mode is closed before its
		// connection.
		this.openFiles.remove(new Integer(handle));
		if (openFile.mode == 1) {
			openFile.input.close();
		} else if (openFile.mode == 2) {
			openFile.output.close();
		}
		openFile.connection.close();
	}

	public final int getSize(final int handle) throws IOException {
		final OpenFile openFile;
		if ((openFile = (OpenFile) this.openFiles.get(new Integer(handle))) == null) {
			throw new IOException("File not opened");
		}
		// fileSize returns a long, and the cast narrows it to int, so sizes are exact only up to
		// Integer.MAX_VALUE bytes.
		return (int) openFile.connection.fileSize();
	}

	public final int read(final int handle, final byte[] b, final int off, final int len) throws IOException {
		final OpenFile openFile;
		if ((openFile = (OpenFile) this.openFiles.get(new Integer(handle))) == null) {
			throw new IOException("File not opened");
		}
		// Passes on the stream's result, which may be fewer than len bytes, or -1 at end of file.
		return openFile.input.read(b, off, len);
	}

	public final void write(final int handle, final byte[] b, final int off, final int len) throws IOException {
		final OpenFile openFile;
		if ((openFile = (OpenFile) this.openFiles.get(new Integer(handle))) == null) {
			throw new IOException("File not opened");
		}
		openFile.output.write(b, off, len);
	}

	public final String[] list(final String path) {
		if (path.equals("/")) {
			return this.roots;
		}
		final Vector vector = new Vector();
		try {
			final FileConnection fileConnection = (FileConnection) Connector.open("file://" + path);
			final Enumeration list = fileConnection.list("*", false);
			while (list.hasMoreElements()) {
				vector.addElement(list.nextElement());
			}
			fileConnection.close();
		} catch (IOException ex) {
			System.out.println(ex);
			// A failing path yields null, not an empty array, so callers must tell a failure from
			// an empty folder.
			return null;
		}
		final String[] items = new String[vector.size()];
		vector.copyInto(items);
		return items;
	}

	public final void delete(final String path) throws IOException {
		try {
			final FileConnection c = (FileConnection) Connector.open("file://" + path);
			try {
				c.delete();
			} finally {
				c.close();
			}
		} catch (Exception ex) {
			// Every failure reaches the caller as an IOException, because other exceptions are
			// wrapped with their message.
			throw ex instanceof IOException ? (IOException) ex : new IOException(ex.getMessage());
		}
	}
}
