import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up: asset loading, language confirm, sound prompt, logos, title, main menu. */
public class StartupTest
{
    @Test
    public void startsThroughPromptsToTheMainMenu() throws Exception
    {
        Play.start();
        assertTrue(Play.waitFor(() -> GameCanvas.gameState == -1));
        // assets of every group are in: positions, map and frame offsets
        assertNotNull(j.imgPen80[11].image);
        assertNotNull(j.framesA[0].images[7]);
        assertEquals(2, GameCanvas.stageBlockOrder[0].length);
        // Down moves the choice to item 1 before it is confirmed.
        Play.key(-2);
        assertEquals(1, GameCanvas.selectedItem);
        Play.key(-5);
        assertEquals(-2, GameCanvas.gameState);
        // Back on the sound prompt answers no, and sound stays off.
        Play.key(-7);
        assertEquals(0, GameCanvas.soundOn);
        assertEquals(-3, GameCanvas.gameState);
        assertTrue(Play.waitFor(() -> GameCanvas.gameState == 0 && GameCanvas.menuState == 0));
        Play.key(-5);
        assertEquals("keys before frame 30 of the title are ignored", 0, GameCanvas.menuState);
        GameCanvas.stateTimer = 30;
        Play.key(-5);
        assertEquals(1, GameCanvas.menuState);
        // The title images are dropped once the main menu opens.
        assertNull(j.imgTitle1);
    }
}
