import static org.junit.Assert.*;

import org.junit.Test;

/** Story: new game, opening talk, stage map talk, a stage run to its goal, clear, save, continue. */
public class StoryTest
{
    @Test
    public void newGameRunsAStageToItsClearAndContinues() throws Exception
    {
        Play.start();
        Play.toMainMenu();
        Play.key(-5);
        Play.key(-5);
        assertEquals(8, GameCanvas.menuState);
        Play.key(-5);
        assertEquals("new game opens the opening talk", 3, GameCanvas.gameState);
        // '#' (key code 35) skips the opening talk and goes straight to the stage 1 map talk.
        Play.key(35);
        assertEquals(9, GameCanvas.gameState);
        assertEquals(1, GameCanvas.stage);
        assertTrue("stage 1 talk has more than one page", j.stateHandler.canvas.tempTextBuffer.lineCount > 3);
        while(GameCanvas.gameState == 9)
            Play.key(-5);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(0, GameCanvas.gameMode);
        GameCanvas.tutorialOn = 0;
        assertTrue("the runner moves on", Play.waitFor(() -> GameCanvas.distance > 3));
        // the goal flag two columns ahead: the frame reaching it opens the result dialog
        GameCanvas.terrain[0][(GameCanvas.scrollColumn + 2) % 48] = 81;
        // blockIndex past the stage's last block, as at the stage's real end.
        GameCanvas.blockIndex = GameCanvas.stageBlockCount + 1;
        // the goal frame sets messageShown two statements before dialogType
        assertTrue(Play.waitFor(() -> GameCanvas.messageShown == 1 && GameCanvas.dialogType == 6));
        assertEquals(6, GameCanvas.dialogType);
        Play.key(-5);
        assertEquals("stage clear screen", 2, GameCanvas.gameState);
        assertEquals(2, GameCanvas.stage);
        // The stage is saved as the millions part of the record's first int. Stage 2 gives
        // 2,000,000 plus the lower digits.
        assertEquals(2, Play.record()[0] / 1000000);
        Play.key(-5);
        Play.key(-5);
        assertEquals("on to the next stage map", 9, GameCanvas.gameState);

        // quit to the title through the pause menu of the next stage, then continue
        while(GameCanvas.gameState == 9)
            Play.key(-5);
        Play.key(-7);
        assertEquals(5, GameCanvas.gameState);
        Play.key(-2);
        Play.key(-2);
        Play.key(-2);
        // Three down presses reach quit. Its confirm shows as menuIndex 5, and '1' (key code 49)
        // accepts it.
        Play.key(-5);
        assertEquals(5, GameCanvas.menuIndex);
        Play.key(49);
        assertEquals(0, GameCanvas.gameState);
        Play.key(-5);
        Play.key(-5);
        assertEquals("continue is preselected", 1, GameCanvas.menuIndex);
        Play.key(-5);
        assertEquals(9, GameCanvas.gameState);
        assertEquals(2, GameCanvas.stage);
    }
}
