/*
 * Drives the main menu from a single JUnit test through Play's key helper, checking each screen by
 * the menuState it reaches and reading back the saved record to confirm that the option changes
 * were stored. It ends by confirming that exit stops the canvas loop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Main menu: options saved, help pages, game info, exit. */
public class MenuTest
{
    @Test
    public void optionsHelpInfoAndExit() throws Exception
    {
        j c = Play.start();
        Play.toMainMenu();
        Play.key(-2);
        Play.key(-5);
        assertEquals(3, GameCanvas.menuState);
        Play.key(-4);
        assertEquals(0, GameCanvas.soundOn);
        Play.key(-2);
        Play.key(-3);
        Play.key(-3);
        assertEquals("speed steps back with wrap", 1, GameCanvas.speedLevel);
        Play.key(-7);
        assertEquals(1, GameCanvas.menuState);
        // Read only after leaving the options screen, so these checks cover what reached the
        // record store, not just the live fields.
        int saved[] = Play.record();
        assertEquals(0, saved[0] % 100 / 10);
        assertEquals(1, saved[3] / 1000000);

        Play.key(-2);
        Play.key(-5);
        assertEquals(4, GameCanvas.menuState);
        // Nine presses is one more than the eight help pages, so the last press checks that the
        // page index stops at its end.
        for(int i = 0; i < 9; i++)
            Play.key(-4);
        assertEquals("help stops at page 8", 7, GameCanvas.menuIndex);
        Play.key(-7);
        Play.key(-2);
        Play.key(-5);
        assertEquals(5, GameCanvas.menuState);
        Play.key(-7);
        assertEquals(1, GameCanvas.menuState);

        Play.key(-2);
        Play.key(-5);
        assertEquals(6, GameCanvas.menuState);
        Play.key(-7);
        assertEquals("no on the exit screen goes back", 1, GameCanvas.menuState);
        Play.key(-5);
        assertEquals(6, GameCanvas.menuState);
        c.keyPress_m(-6);
        assertTrue(Play.waitFor(() -> !c.running));
    }
}
