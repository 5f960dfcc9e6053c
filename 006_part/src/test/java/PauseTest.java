import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Pause during a stage: the game clock stops, resume goes on, help comes back, quit leaves. */
public class PauseTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
        Harness.waitView(7);
        // Opens the full-version check so that play reaches the stages.
        ResourceLoader.available = true;
    }

    /** From the menu into a running drag strip. */
    static void toDragStrip() throws Exception {
        Harness.key(-5);
        Harness.waitView(9);
        Harness.key(-5);
        Harness.waitView(10);
        // straight to the drag strip, which has no camera pre-roll
        GameLoop.state[5] = GameLoop.LEVEL_DRAG_STRIP;
        Harness.key(-5);
        Harness.waitFor(16, 10);
        Harness.key(-5);
        Harness.waitFor(16, 4);
    }

    @Test
    public void pauseStopsTheClockUntilResumeAndQuitReturnsToTheMenu() throws Exception {
        toDragStrip();
        // '*' pauses over the game
        Harness.key(42);
        Harness.waitView(24);
        assertEquals(GameLoop.PHASE_GAME_PAUSED, GameLoop.state[1]);
        // Bit 0 of the pause view's options is clear.
        assertEquals(0, ((GameData) Harness.field(TextScreen.class, "view")).options & 1);
        // state[22] is the game clock; it must not move during 300 ms of pause.
        int time = GameLoop.state[22];
        Thread.sleep(300);
        assertEquals(time, GameLoop.state[22]);
        Harness.paint();

        // resume: the clock runs again
        Harness.key(-5);
        Harness.waitFor(1, GameLoop.PHASE_GAME_UPDATE);
        // During play no menu view is shown (-1).
        assertEquals(-1, Harness.view());
        // The clock counts down once play resumes.
        assertTrue(Harness.until(() -> GameLoop.state[22] < time));

        // the right soft key pauses too; its help page goes back to the pause menu
        Harness.key(-7);
        Harness.waitView(24);
        // Down then OK opens the pause menu's help page, view 10; OK on it returns to view 24.
        Harness.key(-2);
        Harness.key(-5);
        Harness.waitView(10);
        assertEquals(GameLoop.PHASE_GAME_PAUSED, GameLoop.state[1]);
        Harness.key(-5);
        Harness.waitView(24);

        // quit unloads the stage and leaves for the menu
        Harness.key(-2);
        Harness.key(-2);
        Harness.key(-5);
        Harness.waitView(28);
        assertEquals(GameLoop.PHASE_QUIT, GameLoop.state[1]);
        assertNull(GameLoop.player);
        Harness.waitView(7);
    }

    @Test
    public void aPauseDuringTheResultMessageStillOpensTheResultView() throws Exception {
        toDragStrip();
        // the time runs out: the result message is on show
        GameLoop.state[22] = 1;
        Harness.waitFor(16, 7);
        Harness.key(42);
        Harness.waitView(24);
        // Resume still goes on to the result view, 16, after the pause.
        Harness.key(-5);
        Harness.waitView(16);

        // on to the night ride, then quit from its pause menu
        Harness.key(-5);
        Harness.waitView(10);
        Harness.key(-5);
        Harness.waitFor(16, 10);
        // '5' goes past the message shown while state[16] is 10.
        Harness.key(53);
        Harness.waitFor(16, 4);
        Harness.key(42);
        Harness.waitView(24);
        Harness.key(-2);
        Harness.key(-2);
        Harness.key(-5);
        // Quitting from the night ride's pause menu returns straight to the menu.
        Harness.waitView(7);
    }

    @Test
    public void theLoadingBarFillsWithTheProgress() throws Exception {
        java.lang.reflect.Field painting = GameCanvas.class.getDeclaredField("painting");
        painting.setAccessible(true);
        // the loop's own paints stand aside while this one draws
        painting.set(null, true);
        try {
            javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
            GameCanvas.screenGraphics = img.getGraphics();
            GameLoop.messages[0] = "Loading";
            GameLoop.messages[1] = "Drag strip";
            GameLoop.drawProgress(7, 21);
            int[] px = new int[1];
            // The bar runs 228 px from x 6. Progress 7 of 21 fills to x 6 + 76 = 82, so x 81 lies
            // inside the fill and x 83 outside it.
            img.getRGB(px, 0, 1, 6 + 228 * 7 / 21 - 1, 160, 1, 1);
            assertEquals(7835323, px[0] & 0xffffff);
            img.getRGB(px, 0, 1, 6 + 228 * 7 / 21 + 1, 160, 1, 1);
            assertEquals(2371148, px[0] & 0xffffff);
        } finally {
            painting.set(null, false);
        }
    }
}
