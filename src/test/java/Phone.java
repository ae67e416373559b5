import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet Micro in MicroEmulator inside the test's JVM, set up as Headless does, and
 * works its screens as a user does. The phone's files are under user.home/.microemulator.
 */
public final class Phone {
    /**
     * The emulator's file connections read and write under this folder.
     */
    public static final java.io.File FILES = new java.io.File(System.getProperty("user.home"), ".microemulator/filesystem");

    private static Common emulator(boolean withMIDlet) throws Exception {
        Headless headless = new Headless();
        // Headless keeps its Common in a private field. Reading it lets the test start the
        // emulator in this JVM without Headless's main.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(headless);
        // Record stores are kept in memory, not on disk. File connections use MicroEmulator's file
        // system implementation.
        ArrayList<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--impl", "org.microemu.cldc.file.FileSystem"));
        if (withMIDlet) {
            // Loads Micro from the test's own class path.
            args.addAll(Arrays.asList("--usesystemclassloader", "Micro"));
        }
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        return common;
    }

    /** The phone without a MIDlet, for the game's parts on their own; lvlData holds the archive pack. */
    public static void device() throws Exception {
        emulator(false);
        // 1483 is hills.mrg's size. readFully fails if the resource is shorter.
        Micro.lvlData = new byte[1483];
        new java.io.DataInputStream(Phone.class.getResourceAsStream("/res/hills.mrg")).readFully(Micro.lvlData);
    }

    public static Micro start() throws Exception {
        emulator(true).initMIDlet(true);
        Micro micro = (Micro) MIDletBridge.getCurrentMIDlet();
        // The main menu list showing is taken as the end of the MIDlet's start-up.
        waitFor(() -> current() == micro.menuList);
        return micro;
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    public static void waitFor(Check check) throws Exception {
        // Polls every 20 ms for at most 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                Displayable d = current();
                // The title, plus an alert's text, tells which screen the game was stuck on.
                throw new AssertionError("timed out waiting; the screen shows " + d.getTitle() + (d instanceof Alert ? ": " + ((Alert) d).getString() : ""));
            }
            Thread.sleep(20);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** A private field of the game's or the emulator's objects. */
    public static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static CommandListener listener(Displayable d) throws Exception {
        // The listener is private in Displayable, so it is read by reflection.
        return (CommandListener) field(d, Displayable.class, "listener");
    }

    public static void command(Command c) throws Exception {
        Displayable d = current();
        // Calls the listener directly on the test thread, not through the emulator's event queue.
        listener(d).commandAction(c, d);
    }

    /** Waits for a list showing the entry, then selects it as the select key does. */
    public static void select(String entry) throws Exception {
        waitFor(() -> {
            // An alert on the way is dismissed, as its Done key does.
            if (current() instanceof Alert) {
                command(Alert.DISMISS_COMMAND);
            }
            // The entry must match exactly. A prefix is not enough.
            return current() instanceof List && indexOf((List) current(), entry) >= 0;
        });
        List list = (List) current();
        // Selects the entry, then fires SELECT_COMMAND, as an implicit list does on the select
        // key.
        list.setSelectedIndex(indexOf(list, entry), true);
        command(List.SELECT_COMMAND);
    }

    public static int indexOf(List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                return i;
            }
        }
        return -1;
    }

    /** Play, from the phone's files or the archive, down the given folders to a pack. */
    public static void play(Micro micro, boolean fromFiles, String... path) throws Exception {
        select("Play");
        select(fromFiles ? "Browse filesystem" : "Browse archive");
        for (String entry : path) {
            select(entry);
        }
        // The pack has finished loading and its menu is showing.
        waitFor(() -> micro.initialized && Micro.inMenuStatus);
    }

    /** A key on the game's canvas: pressed, then released. */
    public static void key(Micro micro, int gameAction) {
        int code = micro.GCanvas.getKeyCode(gameAction);
        micro.GCanvas.keyPressed(code);
        micro.GCanvas.keyReleased(code);
    }
}
