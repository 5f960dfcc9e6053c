package game;

import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMIDlet headless on a 240x320 screen with memory RMS and drives its canvas. */
abstract class Harness {
    /**
     * Shared by every test in a class; boot replaces it.
     */
    static GameCanvas canvas;

    interface Check {
        boolean ok() throws Exception;
    }

    /** Boots the MIDlet and waits for the main menu. */
    static void boot() throws Exception {
        // Memory RMS keeps the stores inside this JVM, so a new RecordStore in a test reads what
        // the game saved.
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
        // 3600 polls of 25 ms make the 90 s.
        for (int i = 0; i < 3600; i++) {
            if (check.ok())
                return;
            Thread.sleep(25);
        }
        // One last check, so a timeout fails with the name of what was awaited.
        assertTrue("timed out waiting for " + what, check.ok());
    }

    /** Presses a key and holds it until the game's loop has taken it (cleared its flag), however slow the loop. */
    static void key(final int code) throws Exception {
        key(code, new Check() {
            public boolean ok() {
                InputHandler in = canvas.input;
                boolean[] held = {in.upPressed, in.downPressed, in.leftPressed, in.rightPressed, in.firePressed,
                        in.menuPressed, in.backPressed};
                // Digits map to digitKeys. Codes -1 to -7 map to the held flags in the order up,
                // down, left, right, fire, menu, back; any other code would index outside the
                // array.
                return !(code >= '0' && code <= '9' ? in.digitKeys[code - '0'] : held[-code - 1]);
            }
        });
    }

    /** Presses a key and holds it until taken holds, as a user holds a key until the game answers. */
    static void key(int code, Check taken) throws Exception {
        // The release follows only once taken holds, so a slow loop cannot miss the press.
        canvas.keyPressed(code);
        waitFor("key " + code, taken);
        canvas.keyReleased(code);
    }

    /** Taps the screen: the game acts on the press itself. */
    static void tap(int x, int y) {
        // No wait between press and release, so checks after a tap can run at once.
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    /** Waits until the canvas has painted n more frames: the loop asks for one repaint a round. */
    static void frames(int n) throws Exception {
        // The target is fixed before waiting, so frames painted in the meantime count.
        final int end = canvas.frameCount + n;
        waitFor(n + " frames", new Check() {
            public boolean ok() {
                return canvas.frameCount >= end;
            }
        });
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
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
