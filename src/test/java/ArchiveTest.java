/*
 * Plays the single pack of the built-in archive through the menus, then checks its name, its
 * 1483-byte size, one track label and that the game's Menu is showing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArchiveTest {
    @Test
    public void playsThePackInTheArchive() throws Exception {
        Micro micro = Phone.start();
        Phone.play(micro, false, "res/", "hills.mrg");
        assertEquals("hills.mrg", Micro.sLevelName);
        assertEquals(1483, Micro.lvlData.length);
        assertEquals("Big Jump", micro.level.getLabel(2, 1));
        assertEquals("Menu", micro.levelManager.getCurrentMenu().title);
    }
}
