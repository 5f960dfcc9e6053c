package JalroRen;

import static JalroRen.Play.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
    @Test
    public void menuPicksAReachedMissionAndRefusesAnEmptyContinue() throws Exception {
        start();
        assertEquals(0, get(c, "state"));
        // nothing saved yet: continue stays in the menu
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        Thread.sleep(300);
        assertEquals(0, get(c, "state"));
        // only the first mission reached: the mission item stays at 1
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        Thread.sleep(300);
        assertEquals(0, get(c, "startLevel"));
        GameLevel.maxLevelReached = 3;
        key(Canvas.RIGHT);
        Thread.sleep(200);
        int y = ((javax.microedition.lcdui.Font) get(c, "font")).getHeight() + 8;
        assertEquals(1, get(c, "startLevel"));
        key(Canvas.RIGHT);
        Thread.sleep(200);
        assertEquals(2, get(c, "startLevel"));
        // a tap on the first item starts the chosen mission with its briefing
        c.pointerPressed(88, (GameCanvas.screenHeight - 4 * y) / 2 + 2);
        until(5, () -> get(c, "state").equals(1));
        until(5, () -> GameLevel.levelScripts[2][0].equals(get(level, "message")));
        assertEquals(2, GameLevel.levelIndex);
    }
}
