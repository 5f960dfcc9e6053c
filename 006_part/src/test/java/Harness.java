import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMIDlet headless on the 240x320 device and drives its canvas. */
class Harness {
    static GameCanvas canvas;

    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--usesystemclassloader", "--device",
                "devices/240x320/device.xml", GameMIDlet.class.getName()});
        // until gives false on a timeout; a screen of another kind then fails the cast below.
        until(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** The id of the view on show, or -1 when none is. */
    static int view() throws Exception {
        Field f = TextScreen.class.getDeclaredField("view");
        f.setAccessible(true);
        GameData d = (GameData) f.get(null);
        // Stage 1 counts as no view on show.
        return d.stage == 1 ? -1 : d.flags;
    }

    /** Polls cond for up to 90 s: a busy machine may run the game's loop slowly. */
    static boolean until(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        // The condition is checked once more after the loop, so a change at the last moment still
        // counts.
        for (long end = System.currentTimeMillis() + 90000; !cond.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        return cond.call();
    }

    /** Waits until the view is loaded and ready: taking input (stage 4), or a timed view (options bit 2) running. */
    static void waitView(int id) throws Exception {
        until(() -> {
            GameData d = (GameData) field(TextScreen.class, "view");
            // && binds before ||: stage 4, or stage 3 with options bit 2 set.
            return view() == id && (d.stage == 4 || d.stage == 3 && (d.options & 2) == 2);
        });
        // until does not throw on a timeout, so the result is checked here.
        if (view() != id) {
            throw new AssertionError("view " + id + " not reached, at " + view());
        }
    }

    static void waitFor(int stateIndex, int value) throws Exception {
        until(() -> GameLoop.state[stateIndex] == value);
        if (GameLoop.state[stateIndex] != value) {
            throw new AssertionError("state[" + stateIndex + "] is " + GameLoop.state[stateIndex] + ", not " + value);
        }
    }

    /** Presses and releases a key (one loop pass each) and waits for the pass after, or the loop's end. */
    static void key(int code) throws Exception {
        canvas.keyPress_m(code);
        // A nonzero state[0] ends the loop, after which the pressed keys would never be cleared.
        until(() -> GameCanvas.pressedKeys == 0 || GameLoop.state[0] != 0);
        canvas.keyReleas_m(code);
        until(() -> GameCanvas.releasedKeys == 0 && GameCanvas.lastReleasedKeys == 0 || GameLoop.state[0] != 0);
    }

    static Image paint() {
        Image img = Image.createImage(240, 320);
        canvas.paint(img.getGraphics());
        return img;
    }

    static Object field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        // Static fields only, read with no object.
        f.setAccessible(true);
        return f.get(null);
    }

    /** Brings the front item of the track near the marker and presses its key as it gets there. */
    static void hit(String track) throws Exception {
        Track t = (Track) field(GameLoop.class, track);
        for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end; ) {
            // The shift binds after the subtraction: an item far back jumps to three windows
            // before the marker, so the test does not wait out the lane.
            if (t.itemCount > 0 && (t.itemCells[0] >> 8) < t.length - 3 * t.window) {
                t.itemCells[0] = t.length - 3 * t.window << 8;
            }
            if (t.itemCount > 0 && (t.itemCells[0] >> 8) >= t.length - t.window / 2) {
                // on the marker, so the item is still in the window when a slow pass reads the key
                t.itemCells[0] = t.length << 8;
                // The label character doubles as the key code: '5' is 53.
                key(t.itemSprites[0] & 0xff);
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no item reached the marker");
    }

    /** Waits until the loop shows the given message (state[18]). */
    static void waitMessage(int id) throws Exception {
        waitFor(18, id);
    }
}
