/*
 * Plays JalroRen's first and last missions frame by frame after takeOver, so each step is one
 * handleTouch call while Play's skipper thread records and dismisses messages. Winning mission 0
 * must advance levelIndex and pay out, and killing mission 6's mortalHit enemy must end the game.
 */
package JalroRen;

import static JalroRen.Play.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class MissionTest {
    @Test
    public void missionOpensBriefsIsWonAndTheLastEndsTheGame() throws Exception {
        start();
        takeOver();
        // Loaded directly rather than through mission, so the shake can be checked before any
        // frame runs.
        level.loadLevel(0, true);
        // the curtain is closed, then opens on the first frame
        assertTrue((Integer) get(level, "shakeX") + (Integer) get(level, "shakeY") > 0);
        step(1);
        assertEquals(0, get(level, "shakeX"));
        assertEquals(0, get(level, "shakeY"));
        step(1);
        assertEquals(Arrays.asList(GameLevel.levelScripts[0]), shown);
        assertFalse(level.isActive());
        // mission 1: eight soldiers killed
        for (Cat e : enemies())
            if (e.kind == 1)
                e.takeHit(10, 0);
        shown.clear();
        // Stops as soon as levelIndex moves, so no frame of the next mission runs.
        for (int i = 0; i < 20 && GameLevel.levelIndex == 0; i++)
            step(1);
        assertEquals(1, GameLevel.levelIndex);
        assertEquals(Arrays.asList((String[]) get(level, "winMessages")), shown);
        assertEquals(2, GameLevel.maxLevelReached);
        assertEquals(4, level.lives);
        assertEquals(149, level.gold);
        // the last mission: its boss dead, the ending lines, then the game is over
        Play.mission(6);
        Cat boss = null;
        for (Cat e : enemies())
            if (e.mortalHit)
                boss = e;
        boss.takeHit(100, 0);
        shown.clear();
        boolean ended = false;
        for (int i = 0; i < 20 && !ended; i++)
            ended = step(1);
        assertTrue(ended);
        // containsAll is used because other lines may also be shown before the end.
        assertTrue(shown.containsAll(Arrays.asList((String[]) get(level, "loseMessages"))));
    }
}
