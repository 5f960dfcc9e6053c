package game;

import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMIDlet headless on a 240x320 screen with memory RMS and drives its canvas. */
abstract class Harness {
    static GameCanvas canvas;

    interface Check {
        boolean ok() throws Exception;
    }

    /** Boots the MIDlet and waits for the main menu. */
    static void boot() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--usesystemclassloader", "--resizableDevice", "240", "320",
                GameMIDlet.class.getName()});
        waitFor("canvas", new Check() {
            public boolean ok() {
                return current() instanceof GameCanvas;
            }
        });
        canvas = (GameCanvas) current();
        waitFor("menu", new Check() {
            public boolean ok() {
                return canvas.ready && canvas.effects != null;
            }
        });
    }

    static Object current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Polls check for up to 90 s: a busy machine may run the game's loop slowly. */
    static void waitFor(String what, Check check) throws Exception {
        for (int i = 0; i < 3600; i++) {
            if (check.ok())
                return;
            Thread.sleep(25);
        }
        assertTrue("timed out waiting for " + what, check.ok());
    }

    /** Presses and releases a key as a user does, long enough for the 50 ms game loop. */
    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        Thread.sleep(150);
        canvas.keyReleased(code);
        Thread.sleep(60);
    }

    static void tap(int x, int y) throws Exception {
        canvas.pointerPressed(x, y);
        Thread.sleep(120);
        canvas.pointerReleased(x, y);
        Thread.sleep(60);
    }

    static void waitState(final int state) throws Exception {
        waitFor("state " + state, new Check() {
            public boolean ok() {
                return canvas.state == state;
            }
        });
    }

    /** The colour of one pixel after painting the canvas into an image. */
    static int pixel(int x, int y) {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        int rgb[] = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
