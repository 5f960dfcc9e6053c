import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * The game in MicroEmulator's headless mode. It loads its resources through
 * "".getClass().getResourceAsStream, which only MicroEmulator's MIDlet class loader serves, so the
 * game's classes are reached by reflection here.
 */
public class TutsTombTest {

    /**
     * Shared by every test. Each test starts at MenuScreen and returns there, so the order they
     * run in does not matter.
     */
    static Object midlet;

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object get(Object o, String name) throws Exception {
        Class c = o.getClass();
        // Climbs to superclasses for inherited fields. A name found nowhere ends at Object, whose
        // superclass is null, so getDeclaredField then throws NullPointerException.
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    static int num(Object o, String name) throws Exception {
        // The field must hold a boxed number; byte and short fields widen to int.
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object v) throws Exception {
        // Unlike get, this looks only in the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    static Displayable await(String simpleName) throws Exception {
        for (int i = 0; i < 1800; i++) { // up to 90 s: a busy machine runs the game slowly
            // display() is null until the MIDlet's display access exists, so polling tolerates
            // that.
            Displayable d = display() == null ? null : display().getCurrent();
            // Compares full class names. The game's classes sit in the default package, so
            // "MenuScreen" matches, while the standard List needs its package prefix.
            if (d != null && d.getClass().getName().equals(simpleName)) {
                return d;
            }
            // "Form" also accepts any subclass of Form.
            if (d != null && simpleName.equals("Form") && d instanceof Form) {
                return d;
            }
            Thread.sleep(50);
        }
        fail("no " + simpleName + " but " + display().getCurrent());
        return null;
    }

    static void choose(List list, int index) {
        // Selects the row, then fires the implicit select command as a key press would.
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    static void awaitField(Object o, String name, int value) throws Exception {
        for (int i = 0; i < 1800 && num(o, name) != value; i++) {
            Thread.sleep(50);
        }
        // Asserting after the wait reports the field name and its last value on timeout.
        assertEquals(name, value, num(o, name));
    }

    @BeforeClass
    public static void start() throws Exception {
        // --rms memory keeps record stores in memory for this run only.
        Headless.main(new String[] { "--rms", "memory", "--device", "devices/240x320/device.xml", "TutsTomb" });
        midlet = MIDletBridge.getCurrentMIDlet();
        await("SplashScreen");
        display().keyPressed(-5); // a key skips the splash
    }

    static void walk(Displayable game, int key, int dir, int x) throws Exception {
        display().keyPressed(key);
        // The key is released only after moveDir shows the step has begun. Waiting for moveDir -1
        // afterwards means the next walk starts from rest.
        awaitField(game, "moveDir", dir);
        display().keyReleased(key);
        awaitField(game, "playerX", x);
        awaitField(game, "moveDir", -1);
    }

    @Test
    public void viewScrollsBackWhenThePlayerWalksBackLeft() throws Exception {
        choose((List) await("MenuScreen"), 0);
        Displayable game = await("GameCanvas");
        awaitField(game, "state", 0);
        display().keyPressed(-5); // dismisses the briefing
        // Key codes are taken from the canvas because they vary by device.
        int right = ((javax.microedition.lcdui.Canvas) game).getKeyCode(javax.microedition.lcdui.Canvas.RIGHT);
        int left = ((javax.microedition.lcdui.Canvas) game).getKeyCode(javax.microedition.lcdui.Canvas.LEFT);
        // right through the dirt to the fifth cell, past the middle of the screen, then one back
        for (int x = 32; x <= 128; x += 32) {
            walk(game, right, 0, x);
        }
        Object map = get(game, "levelData");
        // At the fifth cell: 128 + 8 - 120 = 16.
        assertEquals(128 + 8 - 120, num(map, "cameraX"));
        walk(game, left, 2, 96);
        // Back at 96, 96 + 8 - 120 would be -16; the view stops at 0.
        assertEquals(0, num(map, "cameraX"));

        display().keyPressed(-6);
        // Pause list entry 2 returns to the menu, where the next test expects to start.
        choose((List) await("javax.microedition.lcdui.List"), 2);
        await("MenuScreen");
    }

    @Test
    public void menuPlayPauseAndHighScore() throws Exception {
        List menu = (List) await("MenuScreen");
        choose(menu, 1);
        Form rank = (Form) await("Form");
        assertTrue(rank.size() > 0);
        display().setCurrent(menu);
        await("MenuScreen");
        choose(menu, 3);
        // Entry 3 must show a different Form from the ranking.
        assertNotSame(rank, await("Form"));
        display().setCurrent(menu);
        await("MenuScreen");

        choose(menu, 0);
        Displayable game = await("GameCanvas");
        awaitField(game, "state", 0);
        display().keyPressed(-5); // dismisses the briefing and starts the clock
        assertEquals(3, num(game, "lives"));

        // down twice, then right onto the first diamond
        int down = ((javax.microedition.lcdui.Canvas) game).getKeyCode(javax.microedition.lcdui.Canvas.DOWN);
        for (int i = 0; i < 2; i++) {
            int y = num(game, "playerY");
            display().keyPressed(down);
            awaitField(game, "moveDir", 1); // the step has begun: released now, it ends on the next cell
            display().keyReleased(down);
            awaitField(game, "playerY", y + 32);
            awaitField(game, "moveDir", -1);
        }
        // The player started at 32, so two 32-pixel steps reach 96.
        assertEquals(32 * 3, num(game, "playerY"));
        int right = ((javax.microedition.lcdui.Canvas) game).getKeyCode(javax.microedition.lcdui.Canvas.RIGHT);
        display().keyPressed(right);
        awaitField(game, "moveDir", 0);
        display().keyReleased(right);
        awaitField(game, "levelCollected", 1);
        assertTrue(num(game, "score") > 0);

        // pause menu: resume, then restart the level at the cost of a life
        display().keyPressed(-6);
        List pause = (List) await("javax.microedition.lcdui.List");
        choose(pause, 0);
        await("GameCanvas");
        awaitField(game, "state", 0);
        display().keyPressed(-6);
        choose((List) await("javax.microedition.lcdui.List"), 1);
        // Entry 1 restarts the level, taking lives from 3 to 2.
        awaitField(game, "lives", 2);

        // back to the main menu with a score above the best: the name is asked for and kept
        set(game, "score", Integer.valueOf(4321));
        awaitField(game, "state", 0); // the retry's 2.5 s in state 7 ignore -6; only the stale List passed
        display().keyPressed(-5); // the reloaded level's first key only dismisses the briefing
        display().keyPressed(-6);
        choose((List) await("javax.microedition.lcdui.List"), 2);
        Form form = (Form) await("Form");
        ((TextField) form.get(1)).setString("ana");
        for (int i = 0; i < 1800 && display().getCurrent() == form; i++) { // the form shows before the game
            display().commandAction(new Command("\u4fdd\u5b58", Command.OK, 0), form); // thread sets its listener and clears its flag
            Thread.sleep(50);
        }
        await("MenuScreen");
        // Loaded through the MIDlet's own class loader, like the rest of the game's classes.
        Class data = midlet.getClass().getClassLoader().loadClass("RecordStorage");
        assertEquals("ana", data.getMethod("getString", String.class).invoke(null, "rock.highscore.name"));
        assertEquals(Integer.valueOf(4321), data.getMethod("getInt", String.class).invoke(null, "rock.highscore.value"));
    }
}
