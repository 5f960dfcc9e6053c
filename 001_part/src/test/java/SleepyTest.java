/*
 * Launches the sleep-timer MIDlet once inside the test JVM and presses keys straight on its
 * canvas, checking screen states, settings and what the record store keeps. Both tests share the
 * static canvas, so each one first brings the app to a known state through awaitState. awaitState
 * waits for the wanted screenState, for the canvas to be shown and for loading to finish. The
 * tests cover help, the settings rows, the free scene and the SMS unlock of a locked mode.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/** Drives the sleep timer's real MIDlet in MicroEmulator's headless mode, key by key. */
public class SleepyTest {

    static SleepTimerCanvas canvas;

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /**
     * Polls cond every 50 ms, at most 1800 times (about 90 s), then checks it once more, so a late
     * success still passes and a timeout fails with what as the message.
     */
    static void await(String what, java.util.concurrent.Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 1800 && !cond.call().booleanValue(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, cond.call().booleanValue());
    }

    static void awaitState(final int state) throws Exception {
        await("state " + state, () -> canvas.screenState == state && current() == canvas);
        // The second wait holds until loadingProgress is negative, so the keys that follow reach a
        // screen that has finished loading, not merely one whose state number has changed.
        await("loaded", () -> canvas.screenState == state && isIdle());
    }

    static boolean isIdle() throws Exception {
        // The field is read by reflection through getDeclaredField and setAccessible, so a
        // non-public field is reachable too; a negative value counts as idle.
        java.lang.reflect.Field f = SleepTimerCanvas.class.getDeclaredField("loadingProgress");
        f.setAccessible(true);
        return f.getInt(canvas) < 0;
    }

    @BeforeClass
    public static void start() throws Exception {
        // Record stores live in memory and start empty for this JVM. The system class loader lets
        // the casts to SleepTimerCanvas and the reads of its fields see the MIDlet's own classes.
        Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", SleepyMIDlet.class.getName() });
        await("splash", () -> current() instanceof LoadingCanvas);
        ((LoadingCanvas) current()).keyPressed(-5); // any key skips the splash
        await("title", () -> current() instanceof SleepTimerCanvas);
        canvas = (SleepTimerCanvas) current();
    }

    @Test
    public void titleHelpMenuSettingsAndScene() throws Exception {
        awaitState(0);
        canvas.keyPressed(-5);
        await("help form", () -> current() instanceof Form);
        Form help = (Form) current();
        assertTrue(help.size() > 0);
        // the form's Back returns to the title, not to the menu
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(
                new javax.microedition.lcdui.Command("\u8FD4\u56DE", 2, 1), help);
        awaitState(0);

        canvas.keyPressed(-7);
        awaitState(100);
        int minutes = canvas.timerMinutes;
        canvas.keyPressed(-2); // timer row
        canvas.keyPressed(-4);
        // On the timer row, keyPressed(-4) adds one minute.
        assertEquals(minutes + 1, canvas.timerMinutes);
        for (int i = 0; i < 40; i++) {
            canvas.keyPressed(-4);
        }
        // 41 presses in all end at exactly 30, so the minutes stop at 30 instead of growing
        // further.
        assertEquals(30, canvas.timerMinutes);
        canvas.keyPressed(-2); // speed row
        canvas.keyPressed(-4);
        canvas.keyPressed(-4);
        canvas.keyPressed(-4);
        assertEquals(2, canvas.speedIndex);

        // mode 0 is free: the clock scene starts and counts down
        canvas.keyPressed(-5);
        awaitState(200);
        int volume = canvas.volume;
        canvas.keyPressed(-3);
        assertEquals(volume - 10, canvas.volume);
        canvas.keyPressed(-6); // back to the menu saves the settings, volume too
        awaitState(100);

        // A fresh SleepyStore reads back what leaving the scene wrote, so these values are checked
        // in the record store, not just on the canvas.
        SleepyStore reread = new SleepyStore();
        assertEquals(30, reread.timerMinutes);
        assertEquals(2, reread.speedIndex);
        assertEquals(0, reread.modeIndex);
        assertEquals(volume - 10, reread.volume);
    }

    @Test
    public void lockedModeStaysLockedUnlessTheSmsGoesThrough() throws Exception {
        // The canvas is shared and the test order is not fixed, so the test first goes back
        // through the splash to the title.
        canvas.showSplash();
        awaitState(0);
        canvas.keyPressed(-7);
        awaitState(100);
        // Setting row 0 directly makes the next key act on it, whatever row the other test left
        // selected. Choosing mode 1 then opens popup 1 instead of a scene.
        canvas.selectedRow = 0;
        canvas.keyPressed(-4);
        canvas.keyPressed(-5);
        assertEquals(1, canvas.modeIndex);
        assertEquals(1, canvas.popupState);

        canvas.keyPressed(-6); // send: no network, the mode stays locked
        await("refused", () -> "\u53D1\u9001\u77ED\u4FE1\u5931\u8D25".equals(canvas.errorMessage));
        // Both the running store and a fresh read of the record store must still show option 1
        // off.
        assertFalse(SleepyMIDlet.instance.store.options[1]);
        assertFalse(new SleepyStore().options[1]);

        // From here the emulator's SMS connection delivers, so the same send succeeds; the finally
        // block turns delivery off again, so a failing send stays the default.
        org.microemu.cldc.sms.Connection.setDelivering(true);
        try {
            canvas.keyPressed(-6);
            await("unlocked", () -> SleepyMIDlet.instance.store.options[1] && "\u6210\u529F\u5F00\u542F".equals(canvas.errorMessage));
            // Only the option of the chosen mode is unlocked.
            assertFalse(SleepyMIDlet.instance.store.options[2]);
            assertTrue(new SleepyStore().options[1]);
        } finally {
            org.microemu.cldc.sms.Connection.setDelivering(false);
        }
        canvas.keyPressed(-7);
        assertEquals(0, canvas.popupState);
        canvas.keyPressed(-5);
        awaitState(300); // the cat scene now opens
        canvas.keyPressed(-6);
        awaitState(100);
    }
}
