/*
 * Starts the MIDlet and checks the main menu's title and its three entries in order; exitCommand
 * ends it at once, leaving no context. A pause and resume before any pack is played must still let
 * Play reach the source list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheMenuAndExitQuits() throws Exception {
        Micro micro = Phone.start();
        assertEquals("Menu", micro.menuList.getTitle());
        assertEquals(3, micro.menuList.size());
        assertEquals("Manage levels", micro.menuList.getString(0));
        assertEquals("Manage savegames", micro.menuList.getString(1));
        assertEquals("Play", micro.menuList.getString(2));
        Phone.command(micro.exitCommand);
        assertTrue(org.microemu.MIDletBridge.getMIDletContext(micro) == null);
    }

    @Test
    public void pausedAndResumedBeforeAnyPackIsPlayed() throws Exception {
        Micro micro = Phone.start();
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        Phone.select("Play");
        Phone.waitFor(() -> Phone.current() == micro.sourceList);
    }
}
