/*
 * Runs the same write, read, list and delete round trip on three stores: the record store, the
 * file connection store and FileStorage on a drive folder. It also checks that the archive store
 * can be read but refuses writes. fails expects an IOException with the given message, or with any
 * message when that is null, and fails the test if nothing is thrown. Phone.device sets up the
 * emulator without the MIDlet once for all the tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoresTest {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.device();
    }

    private interface Call {
        void run() throws IOException;
    }

    private static void fails(String message, Call call) {
        try {
            call.run();
            fail("expected: " + message);
        } catch (IOException e) {
            if (message != null) {
                assertEquals(message, e.getMessage());
            }
        }
    }

    // Writes a file, reads it back, lists and deletes it.
    private static void roundTrip(FileSystemBase store, String folder) throws IOException {
        byte[] data = { 1, 2, 3 };
        // Mode 2 opens for writing and mode 1 for reading, as the archive's refusal below shows;
        // the read buffer is sized from getSize.
        int out = store.open(folder + "a.mrg", 2);
        store.write(out, data, 0, 3);
        store.close(out);
        int in = store.open(folder + "a.mrg", 1);
        byte[] back = new byte[store.getSize(in)];
        store.read(in, back, 0, back.length);
        store.close(in);
        assertArrayEquals(data, back);
        // The listing gives the name without its folder, and it is empty again once the file is
        // deleted.
        assertEquals("a.mrg", store.list(folder)[0]);
        store.delete(folder + "a.mrg");
        assertEquals(0, store.list(folder).length);
    }

    @Test
    public void theArchiveListsItsPacksAndRefusesWrites() throws Exception {
        FileSystemBase archive = FileSystemBase.createAltStore();
        assertArrayEquals(new String[] { "hills.mrg" }, archive.list("/res/"));
        assertEquals(1483, archive.getSize(archive.open("/res/hills.mrg", 1)));
        fails("File not found", () -> archive.open("/res/hills", 1));
        fails("cant't open file for writing", () -> archive.open("/res/hills.mrg", 2));
        fails("Not supported yet.", () -> archive.write(1, new byte[1], 0, 1));
        // 99 is a handle that open never returned here, so the store reports the file as not
        // opened.
        fails("File not opened", () -> archive.close(99));
    }

    @Test
    public void theRecordStoreFilesKeepTheirNames() throws Exception {
        FileSystemBase records = FileSystemBase.createRecordStore();
        roundTrip(records, "dl/");
        // After the delete, the index no longer maps the path's hash.
        assertNull(RecordIndex.lookup("dl/a.mrg".hashCode()));
        fails("File not found", () -> records.open("dl/none", 1));
        fails("File not opened", () -> records.read(99, new byte[1], 0, 1));
        fails("File not exists", () -> records.delete("dl/none"));
        // Record store failures come as IOExceptions: a file whose store is gone, the size of a
        // new file not yet closed; and a numeric store that the index does not know is skipped.
        RecordIndex.register("dl/gone");
        fails(null, () -> records.open("dl/gone", 1));
        int out = records.open("dl/new", 2);
        fails(null, () -> records.getSize(out));
        records.close(out);
        javax.microedition.rms.RecordStore.openRecordStore("12345", true).closeRecordStore();
        assertEquals(1, records.list("dl/").length);
    }

    @Test
    public void theFileConnectionStore() throws Exception {
        new File(Phone.FILES, "c/store").mkdirs();
        FileSystemBase files = FileSystemBase.create(false);
        // create(false) gives the FileStore, which works on the phone's files under FILES.
        assertEquals(FileStore.class, files.getClass());
        roundTrip(files, "/c/store/");
        fails("File not found", () -> files.open("/c/store/none", 1));
        fails("File not opened", () -> files.getSize(99));
    }

    @Test
    public void theSiemensFileStore() throws Exception {
        File drive = new File("target/drive0/levels");
        drive.mkdirs();
        // The property sets drive0 to target/drive0, the folder whose levels subfolder the round
        // trip then uses as /a/levels/.
        System.setProperty("siemens.drive0", "target/drive0");
        FileSystemBase files = new FileStorage();
        roundTrip(files, "/a/levels/");
        fails("File not found", () -> files.open("/a/levels/none", 1));
    }
}
