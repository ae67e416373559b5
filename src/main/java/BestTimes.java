/*
 * Keeps the three best times and three-byte names for each of four rows of one level, and persists
 * them as a single 96-byte record in a record store. open picks the level's store from a key,
 * clears the times and decodes the stored record if there is one. insertTime and findSlot update
 * the table in memory, and save encodes it back into the same record. close releases the store;
 * save writes only after open has set the store, and recordId ties save to the record open found.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class BestTimes {
    /**
     * times[row][slot] are read by formatTimes as hundredths of a second, with 0 marking an empty
     * slot; insertTime keeps each row ascending.
     */
    private long[][] times = new long[4][3];
    /**
     * Three name bytes per slot, moved together with times by shiftDown and insertTime.
     */
    private byte[][][] names = new byte[4][3][3];
    private RecordStore store = null;
    /**
     * Stays -1 until a record exists; save adds a record on -1 and overwrites the record
     * otherwise.
     */
    private int recordId = -1;
    /**
     * 60 bytes of times (12 values of 5 bytes) followed by 36 name bytes (12 of 3) make the 96
     * bytes.
     */
    private byte[] buffer = new byte[96];
    private String levelKey = null;

    public final void open(int i, int j) {
        clearTimes();

        try {
            // The digits are joined with no separator, e.g. i = 2, j = 5 gives "25".
            levelKey = "" + i + j;
            String key;

            {    
                key = "sav/" + Micro.sLevelName + "/" + levelKey;
                // The key is registered with RecordIndex only when lookup finds nothing for its
                // hash code.
                if ( RecordIndex.lookup( key.hashCode() ) == null )
                    RecordIndex.register( key );
            }

            // The store is named by the key's hash code as text and is created if absent; if
            // opening fails, open returns without reading a record.
            store = RecordStore.openRecordStore(
                String.valueOf( key.hashCode() ),
                true );
        } catch (RecordStoreException e) {
            return;
        }

        recordId = -1;
        RecordEnumeration enumeration;

        try {
            enumeration = store.enumerateRecords(null, null, false);
        } catch (RecordStoreNotOpenException e) {
            return;
        }

        // The enumeration is destroyed on every way out.
        try {
            if (enumeration.numRecords() > 0) {
                byte[] record;

                try {
                    // Only the first record is read; reset and nextRecordId then fetch that same
                    // record's id so save can overwrite it.
                    record = enumeration.nextRecord();
                    enumeration.reset();
                    recordId = enumeration.nextRecordId();
                } catch (RecordStoreNotOpenException e) {
                    return;
                } catch (InvalidRecordIDException e) {
                    return;
                } catch (RecordStoreException e) {
                    return;
                }

                // decode reads 96 bytes, so the record must be at least that long.
                decode(record);
            }
        } finally {
            enumeration.destroy();
        }
    }

    // Reads a 5-byte little-endian value.
    private static long readLong(byte data[], int i) {
        long l = 0L;
        long l1 = 1L;
        for (int j = i; j < 5 + i; j++) {
            // Adding 256 and taking % 256 turns the signed byte into 0..255; e.g. bytes 16, 39, 0,
            // 0, 0 read as 16 + 39 × 256 = 10000.
            l += l1 * ((data[j] + 256) % 256);
            l1 *= 256L;
        }

        return l;
    }

    // Writes a 5-byte little-endian value.
    private static void writeLong(byte data[], int i, long l) {
        for (int j = i; j < 5 + i; j++) {
            // Lowest byte first, matching readLong, so values from 0 up to 2^40 − 1 round-trip.
            data[j] = (byte) (l % 256L);
            l /= 256L;
        }

    }

    /**
     * Reads the layout described at buffer: all 12 times row by row, then all 36 name bytes.
     */
    private void decode(byte data[]) {
        int i = 0;
        for (int j = 0; j < 4; j++) {
            for (int k = 0; k < 3; k++) {
                times[j][k] = readLong(data, i);
                i += 5;
            }

        }

        for (int l = 0; l < 4; l++) {
            for (int i1 = 0; i1 < 3; i1++) {
                for (int j1 = 0; j1 < 3; j1++) {
                    names[l][i1][j1] = data[i++];
                }

            }

        }

    }

    private void encode(byte data[]) {
        int i = 0;
        for (int j = 0; j < 4; j++) {
            for (int k = 0; k < 3; k++) {
                writeLong(data, i, times[j][k]);
                i += 5;
            }

        }

        for (int l = 0; l < 4; l++) {
            for (int i1 = 0; i1 < 3; i1++) {
                for (int j1 = 0; j1 < 3; j1++) {
                    data[i++] = names[l][i1][j1];
                }

            }

        }

    }

    /**
     * Only times are cleared; names keep old bytes, which formatTimes ignores because it shows a
     * name only beside a nonzero time.
     */
    private void clearTimes() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                times[i][j] = 0L;
            }

        }

    }

    public final String[] formatTimes(int i) {
        String[] strings = new String[3];
        for (int j = 0; j < 3; j++)
            if (times[i][j] != 0L) {
                // The time is in hundredths: 12345 gives k = 123 seconds and l = 45, shown after
                // the name as " 02:03.45".
                int k = (int) times[i][j] / 100;
                int l = (int) times[i][j] % 100;
                strings[j] = "" + new String(names[i][j]) + " ";
                if (k / 60 < 10)
                    strings[j] += " 0" + (k / 60);
                else
                    strings[j] += " " + (k / 60);
                if (k % 60 < 10)
                    strings[j] += ":0" + (k % 60);
                else
                    strings[j] += ":" + (k % 60);
                if (l < 10)
                    strings[j] += ".0" + l;
                else
                    strings[j] += "." + l;
            } else {
                // Empty slots come back as null entries in the array of three.
                strings[j] = null;
            }

        return strings;
    }

    public final void save() {
        // Nothing is saved when open could not open the store.
        if (store == null)
            return;
        encode(buffer);
        if (recordId == -1) {
            try {
                // addRecord returns the new id, kept so later saves overwrite this record; store
                // errors leave the data unsaved.
                recordId = store.addRecord(buffer, 0, 96);
            } catch (RecordStoreNotOpenException e) {
                return;
            } catch (RecordStoreException e) {
                return;
            }
        } else {
            try {
                store.setRecord(recordId, buffer, 0, 96);
            } catch (RecordStoreNotOpenException e) {
                return;
            } catch (RecordStoreException e) {
                return;
            }
        }
    }

    /**
     * Returns the first slot whose time is slower than l or empty, or 3 when l beats none; e.g.
     * times 500, 700, 0 with l = 600 give slot 1. An equal time does not take the slot, so it goes
     * after the existing one.
     */
    public final int findSlot(int i, long l) {
        for (int j = 0; j < 3; j++) {
            if (times[i][j] > l || times[i][j] == 0L) {
                return j;
            }
        }

        return 3;
    }

    public final void insertTime(int i, byte name[], long l) {
        int j;
        if ((j = findSlot(i, l)) != 3) {
            // The cap is applied after findSlot has placed the time, and the capped value still
            // fits in five bytes.
            if (l > 16777000L)
                l = 16777000L;
            // Slot 2 is dropped and slots from j on move down one before the new entry goes in at
            // j; name must hold at least three bytes.
            shiftDown(i, j);
            times[i][j] = l;
            for (int k = 0; k < 3; k++)
                names[i][j][k] = name[k];
        }
    }

    private void shiftDown(int i, int j) {
        // Copies from the bottom up so no entry is overwritten before it moves; with j = 0, slot 2
        // takes slot 1, then slot 1 takes slot 0.
        for (int k = 2; k > j; k--) {
            times[i][k] = times[i][k - 1];
            System.arraycopy(names[i][k - 1], 0, names[i][k], 0, 3);
        }

    }

    public final void deleteAllStores() {
        // listRecordStores returns null when the suite has no stores.
        String[] stores = RecordStore.listRecordStores();
        if (stores == null)
            return;
        for (int i = 0; i < stores.length; i++)
            if (!stores[i].equals("GDTRStates")) {
                try {
                    RecordStore.deleteRecordStore(stores[i]);
                } catch (RecordStoreException e) {
                }
            }

    }

    public final void close() {
        if (store != null)
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
    }
}
