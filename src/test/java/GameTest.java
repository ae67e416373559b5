/*
 * All the tests share one game session: the pack is loaded once in play, and the tests run in name
 * order, a_ to h_, because each starts from the screen the one before it left. Helpers read
 * private menu and canvas fields by reflection and drive the canvas with key presses and releases,
 * while waitFor polls until the game thread reaches a state. If an early test fails, the later
 * tests start from the wrong screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game's menus, played with the keys on the archive pack, in the order a user goes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    private static Micro micro;

    @BeforeClass
    public static void play() throws Exception {
        micro = Phone.start();
        Phone.play(micro, false, "res/", "hills.mrg");
    }

    private static Menu menu() {
        return micro.levelManager.getCurrentMenu();
    }

    /** The message shown over the ride, or null. */
    private static Object message() throws Exception {
        return Phone.field(micro.GCanvas, MenuIcons.class, "message");
    }

    private static Vector<?> items(Menu menu) throws Exception {
        return (Vector<?>) Phone.field(menu, Menu.class, "items");
    }

    /**
     * Menu items come in three kinds: options carry a label, layouts carry a text, and anything
     * else is read as a LabelTask's private label.
     */
    private static String text(Object item) throws Exception {
        if (item instanceof MenuOption) {
            return ((MenuOption) item).label;
        }
        if (item instanceof ScreenLayout) {
            return ((ScreenLayout) item).text;
        }
        return (String) Phone.field(item, LabelTask.class, "label");
    }

    /** Moves down to the item and fires it. */
    private static void choose(String label) throws Exception {
        // Takes at most 40 steps down; if the label never comes under the cursor, the failure
        // names the menu's title. Matching is by prefix, so an item with a suffix after the label
        // also matches.
        for (int i = 0; i < 40; i++) {
            if (text(items(menu()).elementAt(menu().selectedIndex)).startsWith(label)) {
                Phone.key(micro, Canvas.FIRE);
                return;
            }
            Phone.key(micro, Canvas.DOWN);
        }
        throw new AssertionError(label + " not in " + menu().title);
    }

    private static void ride(int dx) throws Exception {
        // A positive dx presses UP and anything else presses LEFT; the key stays down until stop
        // releases both keys.
        micro.GCanvas.keyPressed(micro.GCanvas.getKeyCode(dx > 0 ? Canvas.UP : Canvas.LEFT));
    }

    private static void stop() {
        micro.GCanvas.keyReleased(micro.GCanvas.getKeyCode(Canvas.UP));
        micro.GCanvas.keyReleased(micro.GCanvas.getKeyCode(Canvas.LEFT));
    }

    /** The left soft key: the menu during a ride, Back in the menus. */
    private static void back() {
        micro.GCanvas.keyPressed(-6);
        micro.GCanvas.keyReleased(-6);
    }

    @Test
    public void a_choosesLeagueTrackAndBikeAndStarts() throws Exception {
        choose("Play");
        choose("Bike");
        choose("175cc");
        assertEquals("Play", menu().title);
        choose("Start");
        // Starting leaves the menu on the game thread, so the test waits for inMenuStatus to
        // clear.
        Phone.waitFor(() -> !Micro.inMenuStatus);
        assertEquals("Flat Start", message());
        // After a one-second sleep the track name must still be shown; the later wait for it to
        // clear is bounded by waitFor's 20 seconds.
        Thread.sleep(1000);
        assertEquals("the name stays past one frame", "Flat Start", message());
        Phone.waitFor(() -> message() == null);
    }

    @Test
    public void b_crashShowsAndRestartsTheTrack() throws Exception {
        // UP and LEFT held together lead to a crash: crashDeadline turns non-zero, then returns to
        // zero when the track restarts and its name is shown again.
        ride(1);
        ride(-1);
        Phone.waitFor(() -> micro.crashDeadline != 0);
        stop();
        assertEquals("Crashed", message());
        Phone.waitFor(() -> micro.crashDeadline == 0);
        assertEquals("Flat Start", message());
    }

    @Test
    public void c_aTopThreeFinishAsksForANameAndUnlocksTheNextTrack() throws Exception {
        ride(1);
        // UP alone rides to the finish, which opens a menu.
        Phone.waitFor(() -> Micro.inMenuStatus);
        stop();
        // For 2.5 seconds, checked 25 times 100 ms apart, the crash message must never appear
        // behind the finish menu.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(100);
            assertFalse("the ride is reset behind the menu", "Crashed".equals(message()));
        }
        assertTrue(micro.levelManager.finishTime > 300);
        assertEquals("Name", menu().title);
        // One UP and three FIREs enter the name, which the Finished menu's third entry then shows
        // as starting with "BAA ".
        Phone.key(micro, Canvas.UP);
        for (int i = 0; i < 3; i++) {
            Phone.key(micro, Canvas.FIRE);
        }
        assertEquals("Finished", menu().title);
        assertTrue(text(items(menu()).elementAt(2)).startsWith("BAA "));
        choose("Next track");
        Phone.waitFor(() -> !Micro.inMenuStatus);
        // Level index 1 is the track that follows the first one.
        assertEquals(1, micro.levelManager.getLevelIndex());
    }

    @Test
    public void d_theGameMenuContinuesTheRide() throws Exception {
        back();
        Phone.waitFor(() -> Micro.inMenuStatus);
        assertEquals("Game", menu().title);
        choose("Continue");
        Phone.waitFor(() -> !Micro.inMenuStatus);
        assertEquals(1, micro.levelManager.getLevelIndex());
    }

    @Test
    public void e_optionsActAtOnceAndAreKept() throws Exception {
        back();
        Phone.waitFor(() -> Micro.inMenuStatus);
        choose("Options");
        choose("Perspective");
        assertFalse(Level.flipY);
        Phone.key(micro, Canvas.DOWN);
        Phone.key(micro, Canvas.DOWN);
        Phone.key(micro, Canvas.FIRE);
        assertTrue(Track.shaded);
        choose("Speed");
        // Speed 4 results in a Delay of 18.
        choose("4");
        assertEquals(18, micro.Delay);
        // After shutdown, flipY is set by hand and a new LevelManager loads stages 1 to 7; flipY
        // coming back false and Delay staying 18 show that the options were stored and read back.
        micro.levelManager.shutdown();
        Level.flipY = true;
        LevelManager again = new LevelManager(micro);
        for (int stage = 1; stage <= 7; stage++) {
            again.load(stage);
        }
        assertFalse(Level.flipY);
        assertEquals(18, micro.Delay);
    }

    @Test
    public void f_bestTimesShowTheirMarkersAndClearRecordsEmptiesThem() throws Exception {
        back();
        choose("Main menu");
        choose("Play");
        choose("Best times");
        // Entry 1 of Best times is the time saved in c_, under the name entered there, with its
        // marker at position 5.
        ScreenLayout first = (ScreenLayout) items(menu()).elementAt(1);
        assertTrue(first.text.startsWith("BAA "));
        assertEquals(5, Phone.field(first, ScreenLayout.class, "markerPos"));
        choose("Back");
        back();
        choose("Options");
        choose("Clear records");
        back();
        choose("Play");
        choose("Best times");
        // After Clear records, the same entry reads "---".
        assertEquals("---", text(items(menu()).elementAt(1)));
    }

    @Test
    public void g_helpWrapsTheControlsToTheScreen() throws Exception {
        choose("Back");
        back();
        choose("Help");
        Vector<?> lines = items(menu());
        assertTrue(lines.size() > 4);
        assertTrue(text(lines.elementAt(0)).startsWith("Up: throttle."));
    }

    @Test
    public void h_exitEndsTheMIDlet() throws Exception {
        back();
        choose("Exit");
        // Exit is complete once destroyed is set and the emulator no longer holds a context for
        // the MIDlet.
        Phone.waitFor(() -> micro.destroyed && org.microemu.MIDletBridge.getMIDletContext(micro) == null);
    }
}
