package JalroRen;

import static JalroRen.Play.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PickupsHudTest {
    @Test
    public void walkingOntoABoxPaysAndTheHudFollows() throws Exception {
        start();
        takeOver();
        mission(0);
        Cat hero = hero();
        // Facing right, the walk command heads for the box rather than turning round.
        hero.flipped = false;
        // the gold box two tiles right of the start
        for (int i = 0; i < 40 && level.gold == 99; i++) {
            hero.setCommand(1);
            step(1);
        }
        assertEquals(109, level.gold);
        hero.setCommand(-1);
        // the energy bar shrinks with the energy
        int bar = GameCanvas.screenHeight - 24 + 18;
        set(c, "state", 1);
        Image full = paint();
        int yellow = pixel(full, 24 + 17, bar);
        // At energy 5 of 20, x 26 on the bar stays yellow and x 41 does not.
        level.energy = 5;
        level.requestRedraw(false, true);
        Image low = paint();
        assertEquals(yellow, pixel(low, 24 + 2, bar));
        assertNotEquals(yellow, pixel(low, 24 + 17, bar));
        // idle for long, the mission line comes back, then goes again
        level.energy = 20;
        // After 125 idle frames the mission's last line returns, and 80 more clear it.
        step(125);
        String[] script = GameLevel.levelScripts[0];
        assertEquals(script[script.length - 1], get(level, "message"));
        step(80);
        assertNull(get(level, "message"));
    }
}
