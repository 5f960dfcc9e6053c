import static org.junit.Assert.*;

import org.junit.Test;

/** License-Mode MRC: the licence server refuses, and the application ends after the logos. */
public class LicenceTest
{
    @Test
    public void refusedLicenceEndsTheApp() throws Exception
    {
        j c = Play.start(Play.jad("License-Mode", "MRC"));
        assertTrue(Play.waitFor(() -> GameCanvas.gameState == -1));
        // Language confirm and the sound prompt, as in Play.toMainMenu; the logos and the check
        // follow.
        Play.key(-5);
        Play.key(-6);
        assertNotNull("the check starts with the logos", c.gameLoader);
        // A refused licence stops j's loop.
        assertTrue(Play.waitFor(() -> !c.running));
        assertEquals(LicenseChecker.INVALID, c.gameLoader.status);
        assertFalse(c.loadSucceeded);
        assertFalse(c.gameLoader.isLicenseValid());
    }
}
