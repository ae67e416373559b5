/*
 * Tests the ride physics without the MIDlet: Phone.device loads the archive pack into lvlData, and
 * all tests share one Level. ride sets a track, builds a Geometry on it and sets a mode. The tests
 * read physicsStep's codes as 4 before the start, 0 running, 1 or 2 finished, 3 crashed and 5
 * lost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PhysicsTest {
    private static Level level;

    @BeforeClass
    public static void pack() throws Exception {
        Phone.device();
        level = new Level();
    }

    private static Geometry ride(int league, int track, int mode) {
        level.setLevel(league, track);
        Geometry geometry = new Geometry(level);
        geometry.setMode(mode);
        return geometry;
    }

    private static LabelTask[] parts(Geometry geometry) throws Exception {
        return (LabelTask[]) Phone.field(geometry, Geometry.class, "parts");
    }

    @Test
    public void lengthIsExactOverATrack() {
        // Sides 3 and 4, shifted by 24, give exactly 5<<24 with the sign ignored; 65536 and 65536
        // give 92681, since √2·65536 is 92681.9, truncated.
        assertEquals(5 << 24, Geometry.length(3 << 24, -(4 << 24)));
        assertEquals(92681, Geometry.length(65536, 65536));
        assertEquals(0, Geometry.length(0, 0));
    }

    @Test
    public void atan2OfEqualSidesIsAQuarterTurnHalved() {
        // Equal positive sides give half of HALF_PI; both sides negative give that value minus PI.
        assertEquals(FixedMath.HALF_PI >> 1, FixedMath.atan2(65536, 65536));
        assertEquals((FixedMath.HALF_PI >> 1) - FixedMath.PI, FixedMath.atan2(-65536, -65536));
    }

    @Test
    public void throttleRidesTheFirstTrackFromStartToFinish() throws Exception {
        Geometry geometry = ride(0, 0, 1);
        LabelTask[] parts = parts(geometry);
        geometry.move(1, 0);
        int result = 4;
        int steps = 0;
        int progress = 0;
        boolean started = false;
        // The loop runs while the result is 4 or 0, for fewer than 1000 steps. Once 0 has
        // appeared, 4 must not come back, and progress may drop by at most 2000 from one step to
        // the next.
        while (result == 4 || result == 0) {
            assertTrue("no crash, no loss", ++steps < 1000);
            result = geometry.physicsStep();
            started |= result == 0;
            assertTrue("the timer runs from the start flag", result != 4 || !started);
            assertTrue(geometry.getProgress() >= progress - 2000);
            progress = geometry.getProgress();
            // The track there is within 4 pixels of 0; a wheel's centre stays above it.
            assertTrue("no wheel sinks", parts[0].posY > 4 << 14 && parts[1].posY > 4 << 14);
        }
        assertTrue(result == 1 || result == 2);
        assertTrue(geometry.finishReached);
        // Progress ends at exactly 65536, and the step after the finish returns 0.
        assertEquals(65536, geometry.getProgress());
        assertEquals(0, geometry.physicsStep());
    }

    @Test
    public void leaningBackAtFullThrottleFlipsTheBikeAndRestartClearsTheCrash() {
        Geometry geometry = ride(0, 0, 3);
        // move(1, -1) flips the bike within 200 steps; 3 keeps coming back after the crash until
        // resetLevel and reset restore 4.
        geometry.move(1, -1);
        int result = 0;
        for (int i = 0; i < 200 && result != 3; i++) {
            result = geometry.physicsStep();
        }
        assertEquals(3, result);
        assertEquals("the bike tumbles on", 3, geometry.physicsStep());
        geometry.resetLevel();
        geometry.reset();
        assertEquals(4, geometry.physicsStep());
    }

    @Test
    public void theBikeRollsBackDownASlopeAndIsLostOffTheTrack() throws Exception {
        Geometry geometry = ride(2, 0, 0);
        LabelTask[] parts = parts(geometry);
        geometry.move(1, 0);
        // The bike rides on until parts[0] passes x 300 in the <<14 scale, then reset; with no
        // input it rolls back and, within 3000 steps, returns 5 with parts[0] left of x 0.
        while (parts[0].posX < 300 << 14) {
            geometry.physicsStep();
        }
        geometry.reset();
        int result = 0;
        for (int i = 0; i < 3000 && result != 5; i++) {
            result = geometry.physicsStep();
        }
        assertEquals(5, result);
        assertTrue("lost off the track's left end", parts[0].posX < 0);
    }
}
