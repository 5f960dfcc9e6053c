/*
 * Plays every mission mode once in a fixed order, from the missions menu to its result screen and
 * back. Each run is cut short by setting the distance and then emptying health. The record is read
 * at the end to check that each mode's distance landed in its own slot.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Missions: six modes behind keyCounts, each run ends in a result that keeps its records. */
public class MissionTest
{
    @Test
    public void eachModeRunsAndKeepsItsRecords() throws Exception
    {
        Play.start();
        Play.toMainMenu();
        Play.key(-5);
        Play.key(-2);
        Play.key(-5);
        assertEquals(9, GameCanvas.menuState);
        // With this entry at zero, the mode reached by the next two presses is locked; it is
        // restored to 1 before the loop so that all six can start.
        GameCanvas.keyCounts[2] = 0;
        Play.key(-4);
        Play.key(-4);
        Play.key(-5);
        assertEquals("a locked mode does not start", 0, GameCanvas.gameState);
        GameCanvas.keyCounts[2] = 1;
        Play.key(-3);
        Play.key(-3);
        for(int mode = 1; mode <= 6; mode++)
        {
            Play.key(-5);
            assertEquals(1, GameCanvas.gameState);
            assertEquals(mode, GameCanvas.gameMode);
            final int m = mode;
            int start = GameCanvas.distance;
            // Waiting for the distance to rise past its starting value proves the mode is actually
            // running, not just selected.
            assertTrue("mode " + mode + " runs", Play.waitFor(() -> GameCanvas.distance > start + 1));
            // A distinct value per mode (8 for mode 1 up to 13 for mode 6) lets the final checks
            // tell which record slot each run wrote. It is set before health reaches zero, so the
            // run ends with it.
            GameCanvas.distance = 7 + mode;
            GameCanvas.health = 0;
            assertTrue(Play.waitFor(() -> GameCanvas.hasContinue == 1));
            Play.key(-5);
            assertEquals("mission result", 8, GameCanvas.gameState);
            Play.key(-5);
            assertEquals(7, GameCanvas.gameState);
            Play.key(-2);
            Play.key(-5);
            assertEquals("back to the missions menu", 9, GameCanvas.menuState);
            assertEquals(0, GameCanvas.gameState);
            // Moves the selection on before the next pass, which then checks that gameMode equals
            // mode + 1.
            GameCanvas.menuIndex = (byte)mode;
        }
        int rec[] = Play.record();
        // records are stored in the order 1, 6, 3, 5, 2, 4
        assertEquals(8, rec[4]);
        assertEquals(13, rec[6]);
        assertEquals(10, rec[8]);
        assertEquals(12, rec[10]);
        assertEquals(9, rec[12]);
        assertEquals(11, rec[14]);
    }
}
