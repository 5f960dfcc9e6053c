package TeldeVio;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet headless on the 240x240 device and reaches into its canvas and world. */
class Play {
    static GameCanvas c;

    /**
     * Records are kept in memory and the 240x240 device is used. The call returns before the
     * MIDlet shows anything, so the canvas is awaited.
     */
    static GameCanvas start() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", "--device",
                "devices/240x240/device.xml", CatMID.class.getName() });
        until(() -> current() instanceof GameCanvas);
        c = (GameCanvas) current();
        return c;
    }

    /** Taps the splash away and waits for the menu, which opens by itself. */
    static void toMenu() throws Exception {
        c.pointerPressed(100, 100);
        c.pointerReleased(100, 100);
        until(() -> (Integer) get(c, "state") == 21 && (Boolean) get(c, "menuOpen"));
    }

    static Displayable current() {
        // Gives null until the MIDlet is registered, so until() can start polling straight away.
        if (MIDletBridge.getMIDletAccess() == null)
            return null;
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static void tap(int x, int y) {
        c.pointerPressed(x, y);
        c.pointerReleased(x, y);
    }

    /** Taps the centre of menu item i (first tap selects, a tap on the selected item confirms). */
    static void menu(int i) throws Exception {
        int x = (Integer) get(c, "menuX") + 20;
        // Item i starts at menuY + 1 + menuItemHeight * i, and +5 lands inside it. For example,
        // menuY 100, height 20 and i 2 give 100 + 1 + 40 + 5 = 146.
        int y = (Integer) get(c, "menuY") + 1 + (Integer) get(c, "menuItemHeight") * i + 5;
        tap(x, y);
        // If the item was already selected, the first tap confirmed it and closed the menu. A
        // second tap would then hit the screen behind it.
        if ((Boolean) get(c, "menuOpen"))
            tap(x, y);
    }

    static GameWorld world() throws Exception {
        return (GameWorld) get(c, "gameWorld");
    }

    static Object get(Object o, String name) throws Exception {
        // Walks up the superclasses so inherited fields are found too. Only at Object is the
        // NoSuchFieldException rethrown.
        for (Class<?> k = o.getClass();; k = k.getSuperclass())
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (k.getSuperclass() == null)
                    throw e;
            }
    }

    static void set(Object o, String name, Object v) throws Exception {
        // Unlike get, only the object's own class is searched, so inherited fields can't be set
        // here.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    /** The commands a Form shows. */
    static java.util.Vector<?> commands(Displayable d) throws Exception {
        // getCommands is not public, hence the reflection.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (java.util.Vector<?>) m.invoke(d);
    }

    /** Polls test for up to 90 s: a busy machine may run the game slowly. */
    static void until(Callable<Boolean> test) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!test.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Polls every 20 ms.
            Thread.sleep(20);
        }
    }
}
