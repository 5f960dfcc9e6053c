package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** The cheat, a completed game with a new high score: name entry, the score list, the credits. */
public class EndTest extends Harness {
    @Test
    public void cheatCompletedGameNameEntryAndCredits() throws Exception {
        boot();
        // 7734 on the menu starts level 5 with the current plane; the menu counts digits as they are pressed.
        Check atOnce = new Check() {
            public boolean ok() {
                return true;
            }
        };
        key('7', atOnce);
        key('7', atOnce);
        key('3', atOnce);
        // Three digits of the code do not start a level yet.
        assertFalse(canvas.playing);
        key('4', atOnce);
        waitFor("cheat level", new Check() {
            public boolean ok() {
                return canvas.playing && canvas.levelScreen != null;
            }
        });
        LevelScreen level = canvas.levelScreen;
        assertEquals(5, level.level);
        assertTrue(level.cheatUsed);
        // The entered cheat is cleared once the level has started.
        assertFalse(canvas.input.cheatEntered);

        // The last wave gone: the level is recorded for the plane and the game is completed.
        level.score = 1500;
        for (int i = 0; i < LevelScreen.MAX_ENEMIES; i++)
            level.enemyHp[i] = 0;
        // With no enemies left and every wave sent, the level counts as cleared.
        level.wavesSent = level.waves;
        waitState(30);
        assertTrue(level.gameCompleted);
        // Plane 0's best is the finished level's index plus one: 5 gives 6.
        assertEquals(6, canvas.records.getValue(0));

        // Name entry (each key held until the entry has taken it): B, then Z, then A; the list and
        // then the credits follow.
        key(-1);
        key(-5);
        key(-2);
        key('5');
        key(-5);
        waitState(40);
        assertEquals(1, canvas.records.count);
        assertEquals("BZA", canvas.records.getName(0));
        assertEquals("1500", canvas.records.getScore(0));
        // A fresh RecordStore reads RMS, so this checks that the list was saved, not only kept in
        // memory.
        RecordStore saved = new RecordStore();
        assertEquals("BZA", saved.getName(0));

        // The credits draw lines 265-304 of the text table and scroll up to the menu.
        assertEquals("恭喜通关", canvas.input.text[265]);
        waitFor("scrolling", new Check() {
            public boolean ok() {
                // the loop starts the scroll at 320 (and clears bonusPending) a statement after state 40
                return !canvas.bonusPending && canvas.scrollY < 320;
            }
        });
        // One pixel past the 40 lines of credits; the paint below ends the scroll and returns to
        // the menu.
        canvas.scrollY = -40 * canvas.input.fontHeights[0] - 1;
        pixel(0, 0);
        assertEquals(0, canvas.state);
    }
}
