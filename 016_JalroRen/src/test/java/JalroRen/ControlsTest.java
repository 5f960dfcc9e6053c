package JalroRen;

import static JalroRen.Play.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Drives the running game loop through the emulator, so every check polls with until instead of
 * stepping frames.
 */
public class ControlsTest {
    @Test
    public void keysAndTapsWalkDuckFireAndThrow() throws Exception {
        start();
        key(Canvas.FIRE);
        until(() -> get(c, "state").equals(1));
        skipBriefing();
        Cat hero = hero();
        until(() -> hero.state == 0);
        // walk right: the first press may only turn the hero round
        int x = hero.x;
        // At most four presses, stopping once the hero is a tile on, so no extra press can carry
        // him past the asserted x.
        for (int i = 0; i < 4 && hero.x < x + GameLevel.tileSize; i++) {
            key(Canvas.RIGHT);
            idle(hero);
        }
        assertEquals(x + GameLevel.tileSize, hero.x);
        // fire costs one gold, a throw one grenade
        int gold = level.gold;
        key(Canvas.FIRE);
        until(() -> level.gold == gold - 1);
        idle(hero);
        int budget = level.budget;
        c.keyPressed(Canvas.KEY_NUM0);
        until(() -> level.budget == budget - 1);
        c.keyReleased(Canvas.KEY_NUM0);
        idle(hero);
        // the two HUD buttons do the same by touch
        int y = GameCanvas.screenHeight - 20;
        c.pointerPressed(60, y);
        until(() -> level.gold == gold - 2);
        idle(hero);
        c.pointerPressed(110, y);
        until(() -> level.budget == budget - 2);
        idle(hero);
        // down ducks; a tap far left of the hero walks him left
        c.keyPressed(c.getKeyCode(Canvas.DOWN));
        until(() -> hero.state == 5);
        c.keyReleased(c.getKeyCode(Canvas.DOWN));
        // Up ends the duck, and idle waits for state 0 again.
        key(Canvas.UP);
        idle(hero);
        int x2 = hero.x;
        for (int i = 0; i < 4 && hero.x >= x2; i++) {
            c.pointerPressed(2, GameLevel.marginTop + 100);
            // touched goes false once the loop has taken the tap, and only then is the next one
            // sent.
            until(() -> !(Boolean) get(c, "touched"));
            until(() -> hero.x < x2 || hero.isIdle()); // the first tap may only turn him
        }
        assertTrue(hero.x < x2);
    }

    /** Waits until the hero stands with no command, pause, shot or throw under way. */
    static void idle(Cat hero) throws Exception {
        until(() -> hero.state == 0 && hero.isIdle() && (Integer) get(hero, "delay") == 0
                && (Integer) get(hero, "attackTimer") + (Integer) get(hero, "hpTimer") + (Integer) get(hero, "echoTimer") == 0);
    }
}
