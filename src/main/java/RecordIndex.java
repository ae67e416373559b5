import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Maps the hashCode of a path back to the path. Each path is one record of the "FileIndex"
 * record store, so the index lasts between runs.
 */
public final class RecordIndex {
    /**
     * A single store holds every path as one record, stored as its raw getBytes bytes.
     */
    private static final String STORE = "FileIndex";

    // The id of the record holding a path with this hash, or -1.
    private static int findRecord(RecordStore rs, int hash) throws Exception {
        // There is no filter or order, so this is a linear scan of every indexed path. The first
        // path whose hash matches is returned.
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        try {
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                // Decodes with the default encoding, the same one register uses when encoding.
                if (new String(rs.getRecord(id)).hashCode() == hash) {
                    return id;
                }
            }
            return -1;
        } finally {
            e.destroy();
        }
    }

    public static synchronized String lookup(int hash) {
        try {
            // Opening with create set means the first lookup makes an empty index. Any failure
            // reads as "not found" (null).
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                int id = findRecord(rs, hash);
                return id < 0 ? null : new String(rs.getRecord(id));
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized void register(String path) {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // Registering is idempotent per hash. A second path with the same hash is not added.
            if (findRecord(rs, path.hashCode()) < 0) {
                byte[] data = path.getBytes();
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void unregister(int hash) {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            int id = findRecord(rs, hash);
            // Unregistering an unknown hash does nothing.
            if (id >= 0) {
                rs.deleteRecord(id);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
