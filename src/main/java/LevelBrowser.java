/*
 * Fetches a level catalogue over HTTP, lets the user mark levels in a list, and downloads the
 * marked ones into storage. fetchList fills entries from the server and rebuilds levelList in the
 * same order, so list index i names entries element i. commandAction relies on that mapping for
 * info, marking and download. A level counts as marked while its list item shows selectedIcon. The
 * OK command copies the marked entries into selectedEntries, and confirming the alert starts a
 * thread that downloads each one and writes it under Micro.sDownloads.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class LevelBrowser implements CommandListener {
    public FileSystemBase storage;
    public Displayable returnScreen;

    public Image selectedIcon;

    /**
     * Catalogue parsed by fetchList, in server order and index-aligned with levelList.
     */
    public Vector entries;
    /**
     * Levels that were marked when OK was pressed; the download thread reads this vector.
     */
    public Vector selectedEntries;

    public List levelList;
    public Form infoForm;
    public Form downloadForm;
    public Gauge progressGauge;
    public Alert confirmAlert;

    public Command okCommand = new Command("OK", Command.OK, 1);
    public Command backCommand = new Command("Back", Command.BACK, 1);
    public Command infoCommand = new Command("Info", Command.SCREEN, 2);

    /**
     * Any exception, such as a failed load of /sel.png, is only printed, so fields assigned after
     * the failing step stay null.
     */
    public LevelBrowser(FileSystemBase storage, Displayable returnScreen) {
        try {
            this.storage = storage;
            this.returnScreen = returnScreen;

            infoForm = new Form("Info");
            infoForm.addCommand(backCommand);
            infoForm.setCommandListener(this);

            progressGauge = new Gauge("File", false, 100, 0);
            downloadForm = new Form("Downloading");
            downloadForm.append(progressGauge);

            levelList = new List("Levels", List.IMPLICIT);
            levelList.addCommand(infoCommand);
            levelList.addCommand(backCommand);
            levelList.addCommand(okCommand);
            levelList.setCommandListener(this);

            entries = new Vector();
            selectedEntries = new Vector();

            selectedIcon = Image.createImage("/sel.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the HTTP exchange on a new thread, so the caller returns at once while Micro.waitCanvas
     * shows progress. The expected stream is the text line "gdonline 1.1", then a big-endian int,
     * then records made of an int size, a NUL-terminated name and a NUL-terminated URL stem. The
     * finally block stops the wait canvas on every path, including the early return on a version
     * mismatch.
     */
    private void fetchList() {
        Micro.display.setCurrent(Micro.waitCanvas);
        new Thread() {
            public final void run() {
                try {
                    System.out.println("Connecting to gdonline...");
                    Micro.waitCanvas.setStatus("Connecting...");

                    HttpConnection connection = (HttpConnection) Connector.open("http://levels.example/gdonlinelist2.php");
                    DataInputStream dis = connection.openDataInputStream();

                    String temp = readLine(dis);
                    System.out.println(temp);
                    if (!temp.equals("gdonline 1.1")) {
                        Alert infoScreen = new Alert("Error", "Unknown server version", null, null);
                        Micro.display.setCurrent(infoScreen, returnScreen);
                        dis.close();
                        connection.close();
                        return;
                    }
                    Micro.waitCanvas.setStatus("gdonline 1.1 binary");
                    // The number of records read is the header value minus one: a header of 5
                    // reads 4 records.
                    int count = readInt(dis) - 1;
                    Micro.waitCanvas.setStatus("" + count + " levels");
                    System.out.println(count);
                    // Old entries are dropped only after the version check passes, so a mismatch
                    // keeps the previous catalogue.
                    entries.removeAllElements();
                    Micro.waitCanvas.setStatus("Parsing list...");
                    for (int i = 0; i < count; i++) {
                        Level level = new Level();
                        level.size = readInt(dis);
                        // Names arrive with %XX escapes and are decoded for display. Stems get
                        // their spaces escaped as %20 before being built into the download URL,
                        // which the download thread later turns back into a file name.
                        level.name = decodeUrl(readNullTerminated(dis));
                        level.url = encodeUrl(readNullTerminated(dis));
                        level.url = "http://levels.example/downloads/levels/" + level.url + ".mrg.mid";
                        level.added = "unknown";
                        entries.addElement(level);

                        Micro.waitCanvas.setProgress("" + i + " of " + count);
                    }
                    Micro.waitCanvas.setProgress("Almost done...");

                    // levelList is rebuilt from entries in order, which keeps the index alignment
                    // that commandAction depends on; it also clears every selection icon.
                    levelList.deleteAll();
                    for (int i = 0; i < entries.size(); i++) {
                        Level level = (Level) entries.elementAt(i);
                        levelList.append(level.name, null);
                    }
                    Micro.display.setCurrent(levelList);
                    dis.close();
                    connection.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Alert infoScreen = new Alert("Error", e.toString() + ":" + e.getMessage(), null, null);
                    Micro.display.setCurrent(infoScreen, returnScreen);
                } finally {
                    Micro.waitCanvas.stop();
                }
            }
        }.start();
    }

    /**
     * Shows the wait screen and starts a fetch; fetchList sets the same screen again, so calling
     * it alone has the same effect.
     */
    public final void refresh() {
        Micro.display.setCurrent(Micro.waitCanvas);
        fetchList();
    }

    /**
     * Dispatches by screen: the level list, the info form and the confirmation alert each have
     * their own command handling.
     */
    public final void commandAction(Command c, Displayable d) {
        if (d == levelList) {
            if (c == okCommand) {
                int totalSize = 0;
                selectedEntries.removeAllElements();
                // Sums the advertised sizes of the marked items; for example, two marked levels of
                // 1200 and 800 bytes give totalSize 2000 in the alert text.
                for (int i = 0; i < levelList.size(); i++) {
                    // an item counts as selected when it shows the selection icon
                    if (levelList.getImage(i) != null) {
                        selectedEntries.addElement(entries.elementAt(i));
                        totalSize += ((Level) entries.elementAt(i)).size;
                    }
                }
                confirmAlert = new Alert("Confirm", "" + selectedEntries.size() + " files selected with total size " + totalSize + ". Proceed to download?", null, null);
                confirmAlert.addCommand(okCommand);
                confirmAlert.addCommand(backCommand);
                confirmAlert.setCommandListener(this);
                Micro.display.setCurrent(confirmAlert);
            } else if (c == List.SELECT_COMMAND) {
                int i = levelList.getSelectedIndex();
                if (i < 0) return;
                
                // SELECT toggles the mark: an item that has an icon loses it, and one without
                // gains selectedIcon.
                if (levelList.getImage(i) != null) {
                    levelList.set(i, levelList.getString(i), null);
                } else {
                    levelList.set(i, levelList.getString(i), selectedIcon);
                }
            } else if (c == infoCommand) {
                int i = levelList.getSelectedIndex();
                if (i < 0) return;
                Level level = (Level) entries.elementAt(i);

                infoForm.deleteAll();
                infoForm.append("Name: " + level.name + "\n");
                infoForm.append("Added: " + level.added + "\n");
                infoForm.append("Size: " + level.size);

                Micro.display.setCurrent(infoForm);
            } else if (c == backCommand) {
                Micro.display.setCurrent(returnScreen);
            }
        } else if (d == infoForm) {
            if (c == backCommand) {
                Micro.display.setCurrent(levelList);
            }
        }        
        else if (d == confirmAlert) {
            // Confirming starts a second thread. The gauge maximum is the number of marked files,
            // and its value moves to the index of the file being fetched.
            if (c == okCommand) {
                Micro.display.setCurrent(downloadForm);

                progressGauge.setMaxValue(selectedEntries.size());
                progressGauge.setValue(0);
                new Thread() {
                    public final void run() {
                        try {
                            System.out.println("Downloading " + selectedEntries.size() + " files:");
                            for (int i = 0; i < selectedEntries.size(); i++) {
                                Level lvl = (Level) selectedEntries.elementAt(i);
                                System.out.print("Downloading " + lvl.url + "...");

                                // The file name is the URL's last segment minus a trailing ".mid",
                                // then decoded: ".../My%20Level.mrg.mid" gives "My%20Level.mrg",
                                // then "My Level.mrg".
                                String urlName = lvl.url.substring(lvl.url.lastIndexOf('/') + 1, lvl.url.length());
                                if (urlName.endsWith(".mid"))
                                    urlName = urlName.substring(0, urlName.length() - 4);
                                String fileName = decodeUrl(urlName);
                                // Names that are empty, contain '/' or '\', or equal "." or ".."
                                // abort the whole batch, so the name cannot add path components
                                // after Micro.sDownloads.
                                if (fileName.length() == 0 || fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0
                                        || fileName.equals(".") || fileName.equals(".."))
                                    throw new IOException("Invalid file name");
                                progressGauge.setLabel(fileName);
                                progressGauge.setValue(i);
                                HttpConnection connection = (HttpConnection) Connector.open(lvl.url);
                                DataInputStream stream = connection.openDataInputStream();
                                try {
                                    System.out.println("OK");
                                    // The buffer is sized from the catalogue's size field, and
                                    // readFully fills it exactly. A shorter response throws
                                    // EOFException, and any extra bytes are not read.
                                    byte[] buf = new byte[lvl.size];
                                    stream.readFully(buf);
                                    // Mode 2 skips the existence check that open applies to mode
                                    // 1.
                                    int outfile = storage.open(Micro.sDownloads + fileName, 2);
                                    // The storage handle is closed before the HTTP stream and
                                    // connection, and both are closed even when a read or write
                                    // fails.
                                    try {
                                        storage.write(outfile, buf, 0, buf.length);
                                    } finally {
                                        storage.close(outfile);
                                    }
                                } finally {
                                    stream.close();
                                    connection.close();
                                }
                            }
                            Alert infoScreen = new Alert("Success", "Done", null, null);
                            Micro.display.setCurrent(infoScreen, returnScreen);
                        } catch (Exception e) {
                            System.out.println(e);
                            Alert alertScreen = new Alert("Error", e.toString() + ": " + e.getMessage(), null, null);
                            Micro.display.setCurrent(alertScreen, levelList);
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else if (c == backCommand) {
                Micro.display.setCurrent(levelList);
            }
        }   
    }
    
    /**
     * Collects bytes up to '\n', excluding it, and returns whatever it has at end of stream. Each
     * byte becomes one char, so no multi-byte decoding happens and a preceding '\r' stays in the
     * result.
     */
    public static String readLine(InputStream in) throws IOException {
        int i;
        String r = "";
        while ((i = in.read()) != '\n') {
            if (i == -1) return r;
            r = r + (char) i;
        }
        return r;
    }

    /**
     * Works like readLine but stops at a zero byte.
     */
    public static String readNullTerminated(InputStream in) throws IOException {
        int i;
        String r = "";
        while ((i = in.read()) != '\0') {
            if (i == -1) return r;
            r = r + (char) i;
        }
        return r;
    }

    // reads a big-endian 32-bit integer
    public static int readInt(InputStream in) throws IOException {
        // Java evaluates the four reads left to right, so the first byte lands in the top eight
        // bits: bytes 00 00 01 02 give 258. At end of stream read returns -1, which the mask turns
        // into 0xff instead of raising an error.
        return (in.read() & 0xff) << 24 | (in.read() & 0xff) << 16 | (in.read() & 0xff) << 8 | (in.read() & 0xff);
    }

    // replaces %XX hex escapes with the characters they stand for
    public static String decodeUrl(String inp) {
        // Each '%' consumes the next two characters as one hex byte. In "a%20b", i moves from 1 to
        // 2, "20" parses to 32 (a space), i moves to 3, and the loop step lands on 'b' at 4. A '%'
        // followed by fewer than two characters throws StringIndexOutOfBoundsException, and
        // non-hex digits throw NumberFormatException.
        int i = 0;
        String r = "";
        while (i < inp.length()) {
            char c = inp.charAt(i);
            if (c == '%') {
                i++;
                r += (char) Integer.parseInt(inp.substring(i, i + 2), 16);
                i++;
            } else
                r += c;
            i++;
        }
        return r;
    }

    // escapes only spaces as %20
    public static String encodeUrl(String inp) {
        // For example, "My Level" becomes "My%20Level", which decodeUrl maps back; all other
        // characters pass through unchanged.
        int i = 0;
        String r = "";
        while (i < inp.length()) {
            char c = inp.charAt(i);
            if (c == ' ')
                r += "%20";
            else
                r += c;
            i++;
        }
        return r;
    }

    /**
     * One catalogue record. fetchList always sets added to "unknown" and the info form shows it;
     * size drives both the confirmation total and the download buffer length.
     */
    public static final class Level {
        public String name;
        public int size;
        public String added;
        public String url;
    }
}
