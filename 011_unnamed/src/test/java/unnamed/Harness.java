package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Engine.Midlet headless (240x320, memory RMS, the JAD's properties) and drives its canvas
 * like a user. The game reads its data through "".getClass().getResourceAsStream, which only
 * MicroEmulator's MIDlet class loader serves, so its objects are reached by reflection.
 */
abstract class Harness {
    static Object canvas;
    static Object world;
    static ClassLoader loader;

    static void boot() throws Exception {
        // Record stores live in memory, not on disk. The 240x320 size matches the layout the tests
        // expect.
        Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "240", "320", "--propertiesjad", "011_unnamed.jad", "Engine.Midlet"});
        // The canvas is whatever Displayable the MIDlet shows first.
        waitFor("canvas", new Check() {
            public boolean ok() throws Exception {
                return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null;
            }
        });
        canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        // Class.forName needs this loader: the game's classes are not visible through the test's
        // own loader.
        loader = canvas.getClass().getClassLoader();
        world = get(canvas, "world");
    }

    /** A field by dotted path from an object, or from a class "unnamed.X" when target is a String. */
    static Object get(Object target, String path) throws Exception {
        // Each dotted segment is read from the previous value. A null partway returns null instead
        // of throwing.
        for (int dot; target != null && path.length() > 0; path = dot < 0 ? "" : path.substring(dot + 1)) {
            dot = path.indexOf('.');
            String name = dot < 0 ? path : path.substring(0, dot);
            // A String names a class, and its static field is read with a null receiver.
            Class type = target instanceof String ? Class.forName((String) target, true, loader) : target.getClass();
            Field field = null;
            // Fields declared in superclasses are found too. NoSuchFieldException is thrown only
            // once Object has been searched.
            for (Class c = type; field == null; c = c.getSuperclass()) {
                try {
                    field = c.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    if (c.getSuperclass() == null) {
                        throw e;
                    }
                }
            }
            // Allows reading private fields.
            field.setAccessible(true);
            target = field.get(target instanceof String ? null : target);
        }
        return target;
    }

    static int num(Object target, String path) throws Exception {
        return ((Number) get(target, path)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        Class type = target instanceof String ? Class.forName((String) target, true, loader) : target.getClass();
        // Same superclass search as get, but for one name, with no dotted path.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target instanceof String ? null : target, value);
                return;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the method with this name and argument count (on a class when target is a String). */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class type = target instanceof String ? Class.forName((String) target, true, loader) : target.getClass();
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matched by name and argument count only. Among overloads of the same count, the
                // first one reflection lists wins. Boxed arguments such as Integer are unboxed by
                // invoke.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static String stateName() throws Exception {
        Object state = get(world, "state");
        return state == null ? null : state.getClass().getSimpleName();
    }

    static boolean messageOpen() throws Exception {
        // The box is open whenever it is not closed.
        return !((Boolean) call(get(world, "messageBox"), "isClosed"));
    }

    /** Presses and releases a key, each followed by a whole frame of the game's loop. */
    static void key(int code) throws Exception {
        call(canvas, "keyPressed", code);
        // Two frames, not one: the first paint waited for may belong to an update already under
        // way.
        frames(2);
        call(canvas, "keyReleased", code);
        frames(2);
    }

    /** Waits for n paints; the loop paints after each update, so n - 1 whole updates have run. */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; ++i) {
            set(canvas, "fullRepaint", true);
            waitFor("frame", new Check() {
                public boolean ok() throws Exception {
                    return get(canvas, "fullRepaint").equals(Boolean.FALSE);
                }
            });
        }
    }

    /** Presses down until the list at this path of the current state has the given row selected. */
    static void select(String list, int row) throws Exception {
        // At most 20 presses; the assert then reports a row the list never reached.
        for (int i = 0; i < 20 && num(get(world, "state"), list + ".selected") != row; ++i) {
            key(-2);
        }
        org.junit.Assert.assertEquals(row, num(get(world, "state"), list + ".selected"));
    }

    static void waitFor(String what, Check check) throws Exception {
        // a generous bound: a busy machine may run the game's loop slowly
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (check.ok()) {
                return;
            }
        }
        // Failing with the label shows which wait hung.
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Reaches the title; a key ('#', which nothing else reads) skips the splash after its first logo. */
    static void toTitle() throws Exception {
        waitFor("title", new Check() {
            public boolean ok() throws Exception {
                // A key is sent on every poll, and each press costs four frames, until the title
                // appears.
                key(35);
                return "SaveState".equals(stateName());
            }
        });
    }

    static void newGame() throws Exception {
        boot();
        toTitle();
        // Fire on the title starts a new game.
        key(-5);
        waitFor("field", new Check() {
            public boolean ok() throws Exception {
                return "BattleState".equals(stateName());
            }
        });
        settle();
    }

    /** Queues a script ("cmd a b;cmd c") and waits, closing message boxes with fire, until it has run. */
    static void run(String script) throws Exception {
        // The trailing ';' ends the last command. Fields split on ';' and then on ' '.
        call(world, "runCommands", call("unnamed.GameUtils", "splitFields", script + ";", ';', ' '), false);
        settle();
    }

    /** Steps by the key code onto a door cell and waits until its scene has loaded. */
    static void enter(final int scene, int code) throws Exception {
        key(code);
        waitFor("scene " + scene, new Check() {
            public boolean ok() throws Exception {
                return num(canvas, "battleState.sceneId") == scene;
            }
        });
        settle();
    }

    static void settle() throws Exception {
        // Quiet means six polls in a row, about 360 ms, with no delay, no input lock and an empty
        // queue. An open message is closed and restarts the count. A timeout returns silently,
        // leaving the next assert to fail.
        for (long quiet = 0, end = System.currentTimeMillis() + 120000; quiet < 6 && System.currentTimeMillis() < end; ) {
            Thread.sleep(60);
            if (messageOpen()) {
                key(-5);
                quiet = 0;
            } else if (num(world, "delayFrames") == 0 && num(world, "inputLockCount") == 0 && num(get(world, "commandQueue"), "size") == 0) {
                ++quiet;
            } else {
                quiet = 0;
            }
        }
    }

    /** Walks the player cell by cell with a direction key, each step counted before the next. */
    static void walk(int code, int steps) throws Exception {
        for (int i = 0; i < steps; ++i) {
            // The wait ends on any change, not only a rise, so a scene load that resets the count
            // also ends it.
            final int count = num(canvas, "battleState.stepCount");
            key(code);
            waitFor("step", new Check() {
                public boolean ok() throws Exception {
                    return num(canvas, "battleState.stepCount") != count;
                }
            });
        }
    }

    static Object item(int id) throws Exception {
        return call("unnamed.Assets", "getItem", id);
    }

    static Object actor(int index) throws Exception {
        return call(get(world, "actors"), "elementAt", index);
    }

    interface Check {
        boolean ok() throws Exception;
    }
}
