/*
 * Persists two strings as records 1 and 2 of the "Settings" record store: load reads them into
 * recordOne and recordTwo, save writes them back. Both create two empty records in a new store so
 * those ids exist, and both print and swallow any failure, so a failed load leaves the fields
 * unchanged.
 */
import javax.microedition.rms.RecordStore;

public final class SettingsStore {
    public String recordOne;
    public String recordTwo;

    public final void load() {

        RecordStore rs;
        byte[] data;

        try {
            rs = RecordStore.openRecordStore("Settings", true);

            // Record ids start at 1, so the first two adds become ids 1 and 2.
            if (rs.getNumRecords() == 0) {
                rs.addRecord("".getBytes(), 0, 0);
                rs.addRecord("".getBytes(), 0, 0);
            }

            data = rs.getRecord(1);
            // An empty record comes back as null and is read as an empty string.
            if (data != null) {
                recordOne = new String(data);
            } else {
                recordOne = "";
            }

            data = rs.getRecord(2);
            if (data != null) {
                recordTwo = new String(data);
            } else {
                recordTwo = "";
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }

    public final void save() {
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore("Settings", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord("".getBytes(), 0, 0);
                rs.addRecord("".getBytes(), 0, 0);
            }

            // The byte count is the encoded length, which differs from the string length for
            // characters of more than one byte. The store is closed even when writing fails.
            try {
                // Both fields must be non-null here; a null one throws, and the outer catch only
                // prints it.
                byte[] one = recordOne.getBytes();
                byte[] two = recordTwo.getBytes();
                rs.setRecord(1, one, 0, one.length);
                rs.setRecord(2, two, 0, two.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
