package selmerio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet headless on the 240x320 screen, then drives its canvas frame by frame. */
class Play {
    static GameCanvas c;

    static GameCanvas start() throws Exception {
        // RMS kept in memory, so every run starts with no record stores.
        Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", "--resizableDevice", "240", "320",
                TWMidlet.class.getName() });
        // Waits up to 90 s for the canvas, with its menu image loaded and no transition pending.
        for (int i = 0; i < 1800; i++) { // up to 90 s on a busy machine
            Object d = MIDletBridge.getMIDletAccess() == null ? null
                    : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            if (d instanceof GameCanvas && ((GameCanvas) d).menuScene.menuImage != null && !((GameCanvas) d).transition.pending) {
                c = (GameCanvas) d;
                break;
            }
            Thread.sleep(50);
        }
        // the game loop loaded the menu; from here on the test runs the frames itself
        Thread loop = c.gameThread;
        // Stops the game thread and joins it, so from here on frames advance only through step.
        c.stop();
        loop.join(90000);
        return c;
    }

    /** One pass of GameCanvas.run per frame. */
    static void step(int n) {
        for (int i = 0; i < n; i++) {
            // A pending transition takes the whole frame. A new level is set up only after its
            // load.
            if (c.transition.pending) {
                c.transition.loadNext();
                if (c.pendingStart) {
                    c.gameScene.initLevel();
                    c.pendingStart = false;
                }
            } else if (c.screen == 0) {
                c.menuScene.update();
            } else {
                c.gameScene.update();
            }
        }
    }

    static void key(int action) {
        // Press and release happen within one frame.
        c.keyPressed(c.getKeyCode(action));
        c.keyReleased(c.getKeyCode(action));
    }

    static void tap(int x, int y) {
        c.pointerPressed(x, y);
        c.pointerReleased(x, y);
    }

    static Image paint() {
        Image img = Image.createImage(240, 320);
        c.paint(img.getGraphics());
        return img;
    }

    static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // Drops the alpha so that colours compare as 0xRRGGBB.
        return p[0] & 0xffffff;
    }

    /** From the main menu: start a new game and load level 1. */
    static Gameplay newGame() {
        until(5, () -> !c.transition.pending);
        c.screen = 0;
        c.menuScene.state = 0;
        c.menuScene.menuIndex = 0;
        key(Canvas.FIRE);
        step(1);
        return c.gameScene.world;
    }

    /** Steps until the cond holds, at most max frames. */
    static boolean until(int max, java.util.function.BooleanSupplier cond) {
        for (int i = 0; i < max && !cond.getAsBoolean(); i++) {
            step(1);
        }
        // The condition is tested again, so a condition that turns true on the last step still
        // counts.
        return cond.getAsBoolean();
    }
}
