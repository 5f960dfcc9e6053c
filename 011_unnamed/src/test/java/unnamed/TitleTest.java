package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Splash, title, help, continue without a save, new game, the loading screen. */
public class TitleTest extends Harness {
    @Test
    public void splashTitleHelpContinueAndNewGame() throws Exception {
        boot();
        toTitle();
        // help: the first text of help.bin, the left soft key goes back to the title
        key(-2);
        key(-2);
        key(-5);
        waitFor("help", new Check() {
            public boolean ok() throws Exception {
                return get(canvas, "helpVisible").equals(Boolean.TRUE);
            }
        });
        key(-6);
        toTitle();
        // continue with no save refuses and says so
        key(-2);
        key(-5);
        waitFor("refusal", new Check() {
            public boolean ok() throws Exception {
                return messageOpen();
            }
        });
        // The refusal keeps the state at SaveState; the key(-5) after it closes the message before
        // new game is picked.
        assertEquals("SaveState", stateName());
        key(-5);
        // new game: event 0 builds the party and enters scene 1 on the field
        key(-1);
        key(-5);
        waitFor("field", new Check() {
            public boolean ok() throws Exception {
                return "BattleState".equals(stateName());
            }
        });
        // These are read only once BattleState is up, so event 0 has built the party, money and
        // items by now.
        assertEquals(1, ((java.util.Vector) get(world, "actors")).size());
        assertEquals(1, num(canvas, "battleState.sceneId"));
        assertEquals(100, num(world, "money"));
        assertEquals(3, num(item(0), "count"));
        Object player = call(get(canvas, "battleState"), "getSprite", 0);
        assertEquals(4, num(player, "tileX"));
        assertEquals(5, num(player, "tileY"));
        // the loading screen draws its animation once the loading frames are in
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(240, 320);
        // A true answer means the loading frames were in and the animation was drawn.
        assertTrue((Boolean) call(world, "paintLoading", shot.getGraphics()));
    }
}
