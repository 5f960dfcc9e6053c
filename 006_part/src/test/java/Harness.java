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
        for (int i = 0; i < 200 && !(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas); i++) {
            Thread.sleep(50);
        }
        canvas = (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** The id of the view on show, or -1 when none is. */
    static int view() throws Exception {
        Field f = TextScreen.class.getDeclaredField("view");
        f.setAccessible(true);
        GameData d = (GameData) f.get(null);
        return d.level == 1 ? -1 : d.flags;
    }

    static void waitView(int id) throws Exception {
        for (int i = 0; i < 500 && view() != id; i++) {
            Thread.sleep(20);
        }
        if (view() != id) {
            throw new AssertionError("view " + id + " not reached, at " + view());
        }
    }

    static void waitFor(int stateIndex, int value, int ms) throws Exception {
        for (int i = 0; i < ms / 10 && GameLoop.state[stateIndex] != value; i++) {
            Thread.sleep(10);
        }
        if (GameLoop.state[stateIndex] != value) {
            throw new AssertionError("state[" + stateIndex + "] is " + GameLoop.state[stateIndex] + ", not " + value);
        }
    }

    /** Presses and releases a key, leaving the loop time to read it. */
    static void key(int code) throws Exception {
        canvas.keyPress_m(code);
        Thread.sleep(60);
        canvas.keyReleas_m(code);
        Thread.sleep(60);
    }

    static Image paint() {
        Image img = Image.createImage(240, 320);
        canvas.paint(img.getGraphics());
        return img;
    }

    static Object field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Brings the front item of the track near the marker and presses its key as it gets there. */
    static void hit(String track) throws Exception {
        Track t = (Track) field(GameLoop.class, track);
        for (int i = 0; i < 1500; i++) {
            if (t.itemCount > 0 && (t.itemCells[0] >> 8) < t.length - 3 * t.window) {
                t.itemCells[0] = t.length - 3 * t.window << 8;
            }
            if (t.itemCount > 0 && (t.itemCells[0] >> 8) >= t.length - t.window / 2) {
                key(t.itemSprites[0] & 0xff);
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no item reached the marker");
    }

    /** Waits until the loop shows the given message (state[18]). */
    static void waitMessage(int id, int ms) throws Exception {
        waitFor(18, id, ms);
    }
}
