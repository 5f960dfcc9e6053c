package JalroRen;

import static JalroRen.Play.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ControlsTest {
    @Test
    public void keysAndTapsWalkDuckFireAndThrow() throws Exception {
        start();
        key(Canvas.FIRE);
        until(5, () -> get(c, "state").equals(1));
        skipBriefing();
        Cat hero = hero();
        until(3, () -> hero.state == 0);
        // walk right: the first press may only turn the hero round
        int x = hero.x;
        for (int i = 0; i < 4 && hero.x < x + GameLevel.tileSize; i++) {
            key(Canvas.RIGHT);
            Thread.sleep(700);
        }
        assertEquals(x + GameLevel.tileSize, hero.x);
        // fire costs one gold, a throw one grenade
        int gold = level.gold;
        key(Canvas.FIRE);
        until(2, () -> level.gold == gold - 1);
        Thread.sleep(900);
        int budget = level.budget;
        c.keyPressed(Canvas.KEY_NUM0);
        until(2, () -> level.budget == budget - 1);
        c.keyReleased(Canvas.KEY_NUM0);
        Thread.sleep(1500);
        // the two HUD buttons do the same by touch
        int y = GameCanvas.screenHeight - 20;
        c.pointerPressed(60, y);
        until(2, () -> level.gold == gold - 2);
        Thread.sleep(900);
        c.pointerPressed(110, y);
        until(2, () -> level.budget == budget - 2);
        Thread.sleep(1500);
        // down ducks; a tap far left of the hero walks him left
        c.keyPressed(c.getKeyCode(Canvas.DOWN));
        until(2, () -> hero.state == 5);
        c.keyReleased(c.getKeyCode(Canvas.DOWN));
        key(Canvas.UP);
        Thread.sleep(700);
        int x2 = hero.x;
        for (int i = 0; i < 4 && hero.x >= x2; i++) {
            c.pointerPressed(2, GameLevel.marginTop + 100);
            Thread.sleep(700);
        }
        assertTrue(hero.x < x2);
    }
}
