/*
 * Runs the MIDlet headless, pauses and restarts it while the splash is shown, then winds startTime
 * back to check that a one-minute timer closes the app only once the full minute has passed.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/** The app closes itself when the timer runs out, and a pause during the splash is harmless. */
public class SleepyTimeoutTest {

    static Object current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    @Test
    public void pauseOnSplashThenTimerEndClosesTheApp() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", SleepyMIDlet.class.getName() });
        for (int i = 0; i < 1800 && !(current() instanceof LoadingCanvas); i++) {
            Thread.sleep(50);
        }
        SleepyMIDlet midlet = SleepyMIDlet.instance;
        midlet.pauseApp();
        midlet.startApp();
        // After the pause and restart, the splash must still be the current screen.
        Thread.sleep(200);
        assertTrue(current() instanceof LoadingCanvas);
        for (int i = 0; i < 1800 && midlet.mainScreen == null; i++) {
            Thread.sleep(50);
        }
        SleepTimerCanvas canvas = midlet.mainScreen;
        canvas.timerMinutes = 1;
        // At 59 s into a 1-minute timer the limit is not reached, so the instance stays. At 61 s,
        // checkTimeout clears SleepyMIDlet.instance and stops the canvas.
        canvas.startTime = System.currentTimeMillis() - 59000;
        canvas.checkTimeout();
        assertNotNull(SleepyMIDlet.instance);
        canvas.startTime = System.currentTimeMillis() - 61000;
        canvas.checkTimeout();
        assertNull(SleepyMIDlet.instance);
        assertFalse(canvas.running);
    }
}
