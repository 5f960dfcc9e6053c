/*
 * Drives the shipped demo build through Play's key and frame helpers while reading and writing
 * GameCanvas statics directly. It checks that extra mode is locked, that clearing both stages
 * reaches the ending, and that a saved game asks before a new one starts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The shipped JAD runs the demo: two stages, then the demo ending; extra mode stays locked. */
public class DemoTest
{
    /**
     * Forces the current stage to finish without playing it. It passes any state-9 screens and
     * turns the tutorial off. It writes 81 into the terrain column two ahead of scrollColumn,
     * wrapping at 48 columns, and pushes blockIndex past stageBlockCount. It then waits for the
     * message and dismisses it after three frames.
     */
    private static void clearStage() throws Exception
    {
        while(GameCanvas.gameState == 9)
            Play.key(-5);
        GameCanvas.tutorialOn = 0;
        Play.waitFor(() -> GameCanvas.distance > 2);
        GameCanvas.terrain[0][(GameCanvas.scrollColumn + 2) % 48] = 81;
        GameCanvas.blockIndex = GameCanvas.stageBlockCount + 1;
        assertTrue(Play.waitFor(() -> GameCanvas.messageShown == 1));
        Play.frames(3);
        Play.key(-5);
    }

    @Test
    public void demoEndsAfterStageTwo() throws Exception
    {
        Play.start();
        assertEquals(2, GameCanvas.maxStage);
        Play.toMainMenu();
        Play.key(-5);
        Play.key(-5);
        Play.key(-1);
        Play.key(-5);
        assertEquals("extra mode is locked in the demo", 16, GameCanvas.menuState);
        Play.key(-7);
        Play.key(-2);
        Play.key(-5);
        Play.key(35);
        clearStage();
        assertEquals(2, GameCanvas.gameState);
        Play.key(-5);
        Play.key(-5);
        clearStage();
        assertEquals("the last demo stage leads to the ending", 4, GameCanvas.gameState);
        assertEquals(1, GameCanvas.stageDone);
        assertEquals(2, GameCanvas.stage);
        // Builds the ending text from only the first lengths[4] bytes of buffer 4, then expects
        // "demo" after its first character.
        String text = new String(j.stateHandler.canvas.textScroller.buffers[4], 0, j.stateHandler.canvas.textScroller.lengths[4]);
        assertTrue(text.indexOf("demo") > 0);
        Play.key(-7);
        assertTrue("back jumps the text to its end", GameCanvas.menuIndex >= 41);
        Play.key(-7);
        assertEquals(0, GameCanvas.gameState);
        assertEquals(1, GameCanvas.menuState);
        GameCanvas.stateTimer = 10;
        Play.key(-5);
        Play.key(-5);
        Play.key(-2);
        Play.key(-5);
        assertEquals("still locked after the demo ending", 16, GameCanvas.menuState);
        Play.key(-7);
        Play.key(-2);
        Play.key(-5);
        assertEquals("a saved game asks before a new game", 15, GameCanvas.menuState);
        Play.key(50);
        assertEquals(8, GameCanvas.menuState);
    }
}
