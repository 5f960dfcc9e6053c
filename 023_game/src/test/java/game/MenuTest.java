package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Splash, main menu, music switch, help, the highlight without sound, more games and exit. */
public class MenuTest extends Harness {
    @Test
    public void splashMenuMusicHelpAndExit() throws Exception {
        // Started directly rather than through boot, so the splash can be checked before the menu.
        Headless.main(new String[]{"--rms", "memory", "--usesystemclassloader", "--resizableDevice", "240", "320",
                GameMIDlet.class.getName()});
        waitFor("splash", new Check() {
            public boolean ok() {
                return current() instanceof GameCanvas;
            }
        });
        canvas = (GameCanvas) current();
        // A tap while the splash is up, before the input handler exists, is ignored.
        assertTrue(canvas.splash);
        assertNull(canvas.input);
        tap(120, 160);
        // The splash is still drawn: the top-left pixel is white.
        assertEquals(0xFFFFFF, pixel(2, 2));
        boot();
        assertEquals(0, canvas.state);
        assertTrue(canvas.input.musicEnabled);

        // Down twice to the music row; fire switches it off and saves slot 3.
        key(-2);
        key(-2);
        // States 1 to 3 here follow the menu row in focus.
        waitState(2);
        key(-5);
        waitFor("music off", new Check() {
            public boolean ok() {
                return !canvas.input.musicEnabled;
            }
        });
        frames(3); // the save follows the switch; the loop asked for the third frame from here after it
        assertEquals(0, new RecordStore().getValue(3));
        // A tap on the music row switches it on again.
        tap(100, 175);
        assertTrue(canvas.input.musicEnabled);
        assertEquals(1, new RecordStore().getValue(3));

        // Help: fire on row 3, a tap goes back to row 3.
        key(-2);
        waitState(3);
        key(-5);
        waitState(21);
        tap(100, 100);
        assertEquals(3, canvas.state);

        // Without sound the music row is skipped, and the highlight stays on the row drawn.
        canvas.input.soundAvailable = false;
        key(-1);
        waitState(1);
        // Rows are 25 px apart from y 115, and +12 samples the middle of a row; 0x936216 is the
        // highlight colour.
        assertEquals(0x936216, pixel(200, 115 + 25 + 12));
        key(-2);
        // Down from row 1 skips the hidden music row and goes straight to 3.
        waitState(3);
        // With the music row hidden, row 3 is drawn in the third place, at 115+50, and not at its
        // usual 115+75.
        assertEquals(0x936216, pixel(200, 115 + 50 + 12));
        assertTrue(0x936216 != pixel(200, 115 + 75 + 12));
        canvas.input.soundAvailable = true;

        // More games hands its URL to the phone and stays in the menu.
        tap(100, 150);
        assertEquals(3, canvas.state);

        // Exit ends the MIDlet.
        tap(100, 230);
        waitFor("exit", new Check() {
            public boolean ok() {
                return !canvas.running && !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
            }
        });
    }
}
