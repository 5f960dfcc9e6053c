package JalroRen;

import static JalroRen.Play.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Drives the menu on the running loop; pendingChoice back at -1 means a pick has been handled.
 */
public class MenuTest {
    @Test
    public void menuPicksAReachedMissionAndRefusesAnEmptyContinue() throws Exception {
        start();
        assertEquals(0, get(c, "state"));
        // nothing saved yet: continue stays in the menu
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        until(() -> get(c, "pendingChoice").equals(-1));
        assertEquals(0, get(c, "state"));
        // only the first mission reached: the mission item stays at 1
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        until(() -> get(c, "pendingChoice").equals(-1));
        // the loop clears pendingChoice before choose(2) reads maxLevelReached and sets startLevel:
        set(c, "pendingChoice", 4); // an item choose ignores, taken only after choose(2) is done
        until(() -> get(c, "pendingChoice").equals(-1));
        assertEquals(0, get(c, "startLevel"));
        // With maxLevelReached at 3, each right press raises startLevel by one, from 0 to 1 to 2.
        GameLevel.maxLevelReached = 3;
        key(Canvas.RIGHT);
        // One menu line is the font height plus 8.
        int y = ((javax.microedition.lcdui.Font) get(c, "font")).getHeight() + 8;
        until(() -> get(c, "startLevel").equals(1));
        key(Canvas.RIGHT);
        until(() -> get(c, "startLevel").equals(2));
        // a tap on the first item starts the chosen mission with its briefing
        c.pointerPressed(88, (GameCanvas.screenHeight - 4 * y) / 2 + 2);
        until(() -> get(c, "state").equals(1));
        until(() -> GameLevel.levelScripts[2][0].equals(get(level, "message")));
        assertEquals(2, GameLevel.levelIndex);
    }
}
