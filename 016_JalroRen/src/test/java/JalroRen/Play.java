package JalroRen;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet headless (default 176x220 screen) and reaches into its canvas and level. */
class Play {
    /**
     * Shared by all tests; start replaces both with the new MIDlet's canvas and level.
     */
    static GameCanvas c;
    static GameLevel level;
    /** Each message line shown while the test ran the frames. */
    static java.util.List<String> shown = new java.util.Vector<String>();

    static GameCanvas start() throws Exception {
        // an earlier test's game loop would go on beside this one, on the same static map fields
        if (c != null)
            c.stop();
        // --rms memory keeps records in memory, so each start finds nothing saved; the system
        // class loader lets the GameCanvas cast and the shared statics match.
        Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", CatMID.class.getName() });
        until(() -> MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas);
        c = (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        level = (GameLevel) get(c, "level");
        return c;
    }

    /** Stops the canvas loop; the test then runs GameLevel's frames itself, messages cut short. */
    static void takeOver() throws Exception {
        c.stop();
        // the loop ends after the frame it is in: no thread may be left in GameCanvas.run
        until(() -> Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
                .noneMatch(e -> e.getClassName().equals(GameCanvas.class.getName()) && e.getMethodName().equals("run")));
        Thread skipper = new Thread(() -> {
            while (true) {
                try {
                    // A timer above 1 means a line is up: record it first, then onDirection(-1, 0)
                    // skips it.
                    if ((Integer) get(level, "messageTimer") > 1) {
                        shown.add((String) get(level, "message"));
                        level.onDirection(-1, 0);
                    }
                    Thread.sleep(10);
                } catch (Exception e) {
                    return;
                }
            }
        });
        skipper.setDaemon(true);
        skipper.start();
    }

    /** Loads a mission and runs its curtain and briefing. */
    static void mission(int n) {
        level.loadLevel(n, true);
        // One frame opens the curtain, the next shows the briefing.
        step(2);
    }

    static boolean step(int n) {
        boolean ended = false;
        for (int i = 0; i < n; i++)
            ended |= level.handleTouch(0, 0, 0);
        return ended;
    }

    static void key(int action) {
        // Pressed and released at once, like a single tap of the key.
        c.keyPressed(c.getKeyCode(action));
        c.keyReleased(c.getKeyCode(action));
    }

    /** While the canvas loop runs: presses a key until the level leaves its curtain and briefing. */
    static void skipBriefing() throws Exception {
        until(() -> {
            if (!level.isActive() && (Integer) get(level, "phase") == 0)
                return true;
            if ((Integer) get(level, "messageTimer") > 1) { // a press landing just after the script ended would walk the hero
                c.keyPressed(c.getKeyCode(Canvas.RIGHT));
                c.keyReleased(c.getKeyCode(Canvas.RIGHT));
            }
            return false;
        });
    }

    static Cat hero() throws Exception {
        return (Cat) get(level, "hero");
    }

    static Actor[] units() throws Exception {
        return (Actor[]) get(level, "units");
    }

    static Cat[] enemies() throws Exception {
        return (Cat[]) get(level, "enemies");
    }

    static Image paint() {
        Image img = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        c.paint(img.getGraphics());
        return img;
    }

    static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so colours compare as plain RGB.
        return p[0] & 0xffffff;
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    /** Polls cond for up to 90 s: a busy machine may run the game's loop slowly. */
    static void until(Cond cond) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!cond.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    static Object get(Object o, String name) throws Exception {
        Field f = field(o.getClass(), name);
        return f.get(o);
    }

    static void set(Object o, String name, Object v) throws Exception {
        field(o.getClass(), name).set(o, v);
    }

    private static Field field(Class<?> k, String name) throws Exception {
        // Climbs the superclasses, so fields declared in a parent class are found too.
        for (; k != null; k = k.getSuperclass())
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        // Reached only when no class up to Object declares the field.
        throw new NoSuchFieldException(name);
    }
}
