/*
 * Enters stage 1 through the story talk and turns the tutorial on to check that the hint box halts
 * play. It then walks the pause menu's options, help and exit prompt, and resumes. Each step is
 * checked through gameState, menuState or menuIndex, and resuming is proven by the distance moving
 * again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** During play: the hint box, the pause menu with its options, help, resume and exit confirm. */
public class PauseTest
{
    @Test
    public void hintBoxAndPauseMenu() throws Exception
    {
        Play.start();
        Play.toMainMenu();
        Play.key(-5);
        Play.key(-5);
        Play.key(-5);
        Play.key(35);
        while(GameCanvas.gameState == 9)
            Play.key(-5);
        // Set only after the talk pages have been paged through, so that the hint shown is the
        // stage's own.
        GameCanvas.tutorialOn = 1;
        assertTrue("stage 1 shows its hint", Play.waitFor(() -> GameCanvas.gameState == 12));
        int d = GameCanvas.distance;
        // Three hundred milliseconds with an unchanged distance shows that the game loop is held
        // while the hint is up.
        Thread.sleep(300);
        assertEquals("play waits behind the hint", d, GameCanvas.distance);
        Play.key(35);
        assertEquals(1, GameCanvas.gameState);

        Play.key(-7);
        assertEquals(5, GameCanvas.gameState);
        assertEquals(1, GameCanvas.menuLocked);
        Play.key(-2);
        Play.key(-5);
        assertEquals("options from the pause menu", 3, GameCanvas.menuState);
        Play.key(-5);
        Play.key(-7);
        assertEquals("back returns to the pause menu", 5, GameCanvas.gameState);
        Play.key(-2);
        Play.key(-5);
        assertEquals(4, GameCanvas.menuState);
        Play.key(-7);
        assertEquals(5, GameCanvas.gameState);
        Play.key(-2);
        Play.key(-2);
        Play.key(-5);
        assertEquals("exit asks first", 6, GameCanvas.menuIndex);
        Play.key(-7);
        assertEquals(4, GameCanvas.menuIndex);
        Play.key(-2);
        Play.key(-5);
        assertEquals("resume", 1, GameCanvas.gameState);
        assertEquals(0, GameCanvas.menuLocked);
        // Captured just after resuming, so a later increase proves the runner moves again and is
        // not just showing play state.
        int d2 = GameCanvas.distance;
        assertTrue(Play.waitFor(() -> GameCanvas.distance > d2));
    }
}
