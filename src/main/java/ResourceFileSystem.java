/*
 * Read-only file access over application resources, driven by an index resource /fs.dat listing
 * one name and length per line, separated by a comma. open looks a name up in the index, opens the
 * resource and registers it under a new integer handle; getSize, read and close then find the
 * stream by that handle. list reports a single "res/" folder at the root and every indexed name
 * beneath it, while write and delete throw on every call.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class ResourceFileSystem extends FileSystemBase {

	class FileHandle {
		public InputStream stream;
		public int length;
	}

	/**
	 * Maps Integer handles to open streams; close removes the entry.
	 */
	public Hashtable openFiles = new Hashtable();
	/**
	 * Handles start at 1 and are never reused.
	 */
	public int nextHandle = 1;
	
	public final int open(String name, int mode) throws IOException {
		// mode 2 requests write access
		if (mode == 2) throw new IOException("cant't open file for writing");

		FileHandle h = new FileHandle();
		String relName = name;
		// Only the part after the last '/' is matched against the index; a name with no '/' is
		// used whole, since lastIndexOf gives -1.
		relName = relName.substring(relName.lastIndexOf('/') + 1);
		InputStream is = getClass().getResourceAsStream("/fs.dat");
		String line;
		// The scan ends at the first empty line or at end of stream, where readLine returns an
		// empty string.
		while ((line = readLine(is)).length() >= 1) {
			if (line.startsWith(relName)) {
				// The comma check stops prefix matches, so "map" does not match a "map2,..." line.
				if (line.charAt(relName.length()) == ',') {
					// The size is the text between the comma and the line's last character, which
					// is left out.
					h.length = Integer.parseInt(line.substring(relName.length() + 1, line.length() - 1), 10);
					is.close();
					// The resource itself is opened by the full name as given, not the basename.
					h.stream = getClass().getResourceAsStream(name);
					if (h.stream == null) throw new IOException("can't open file");
					openFiles.put(new Integer(nextHandle), h);
					++nextHandle;
					return nextHandle - 1;
				}
			}
		}
		is.close();
		throw new IOException("File not found");
	}

	public final void close(int handle) throws IOException {
		FileHandle h = (FileHandle)openFiles.get(new Integer(handle));
		if (h == null) throw new IOException("File not opened");
		// The handle is dropped, so later calls with it fail as "File not opened".
		openFiles.remove(new Integer(handle));
		h.stream.close();
	}

	public final int getSize(int handle) throws IOException {
		FileHandle h = (FileHandle)openFiles.get(new Integer(handle));
		if (h == null) throw new IOException("File not opened");
		return h.length;
	}

	public final int read(int handle, byte buffer[], int offset, int len) throws IOException {
		FileHandle h = (FileHandle)openFiles.get(new Integer(handle));
		if (h == null) throw new IOException("File not opened");
		// Returns the stream's own result: bytes read, or -1 at end.
		return h.stream.read(buffer, offset, len);
	}

	public final void write(int handle, byte buffer[], int offset, int len) throws IOException {
		throw new IOException("Not supported yet.");
	}

	public final String[] list(String startPath) {
		if (startPath.equals("/")) {
			String[] retVal = new String[1];
			retVal[0] = "res/";
			return retVal;
		}

		if (startPath.startsWith("/res/")) {
			try {
				InputStream is = getClass().getResourceAsStream("/fs.dat");
				Vector result = new Vector();
				String line;
				while ((line = readLine(is)).length() > 0) {
					// Each listed entry is the line up to its last comma.
					result.addElement(line.substring(0, line.lastIndexOf(',')));
				}
				is.close();
				String retVal[] = new String[result.size()];
				result.copyInto(retVal);
				return retVal;

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		// Paths other than the root and /res/... give null, as does any failure while reading the
		// index.
		return null;
	}

	public final void delete(String name) throws IOException {
		throw new IOException("Not supported yet.");
	}

	public static String readLine(InputStream is) throws IOException {
		int b;
		String line = "";

		// Reads bytes up to a newline, which is dropped; each byte becomes one char, and at end of
		// stream the partial line is returned.
		while ((b = is.read()) != '\n') {
			if (b == -1) return line;
			line = line + ((char)b);
		}

		return line;
	}
}
