/*
 * Saves with key code -6 while playing, then checks the save two ways. Continue from the main menu
 * must bring back gold 55. A new GameCanvas on the running MIDlet must hold saved bytes that
 * readState accepts, restoring gold, an active hero and his x.
 */
package JalroRen;

import static JalroRen.Play.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest {
    @Test
    public void softKeySavesAndTheGameContinuesAfterARestart() throws Exception {
        start();
        key(Canvas.FIRE);
        until(() -> get(c, "state").equals(1));
        skipBriefing();
        level.gold = 55;
        int x = hero().x;
        c.keyPressed(-6);
        until(() -> get(c, "state").equals(0));
        // continue from the menu restores the saved game
        level.gold = 1;
        // DOWN then FIRE picks the menu's second entry.
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        until(() -> get(c, "state").equals(1));
        assertEquals(55, level.gold);
        // a restarted canvas reads the record store and restores the same state
        GameCanvas again = new GameCanvas((CatMID) MIDletBridge.getCurrentMIDlet());
        byte[] saved = (byte[]) get(again, "savedState");
        GameLevel restored = (GameLevel) get(again, "level");
        assertTrue(restored.readState(new DataInputStream(new ByteArrayInputStream(saved))));
        assertEquals(55, restored.gold);
        Cat hero = (Cat) get(restored, "hero");
        assertFalse(hero.isInactive());
        assertEquals(x, hero.x);
    }
}
