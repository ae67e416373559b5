/*
 * Saves one best time for hills.mrg through BestTimes, then finds it as "hills.mrg/01" under
 * Manage savegames. After deleting it, the test checks that the list is empty and that the record
 * index no longer maps the hash of the full "sav/" path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class SavegameTest {
    @Test
    public void listsAndDeletesTheSavedRecords() throws Exception {
        Micro micro = Phone.start();
        Micro.sLevelName = "hills.mrg";
        BestTimes times = new BestTimes();
        times.open(0, 1);
        times.insertTime(0, "ABC".getBytes(), 1234);
        times.save();
        times.close();
        Phone.select("Manage savegames");
        Phone.select("hills.mrg/01");
        List list = (List) Phone.current();
        Phone.command(((SavegameManager) Phone.listener(list)).deleteCommand);
        assertEquals(0, list.size());
        assertNull(RecordIndex.lookup("sav/hills.mrg/01".hashCode()));
        Phone.command(((SavegameManager) Phone.listener(list)).backCommand);
        Phone.waitFor(() -> Phone.current() == micro.menuList);
    }
}
