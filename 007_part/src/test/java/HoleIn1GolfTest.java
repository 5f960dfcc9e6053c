import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/** The golf MIDlet in MicroEmulator's headless mode on its 240x240 touch screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // frontPageShotAndCommands ends with Exit
public class HoleIn1GolfTest {

    static HoleIn1Golf midlet;
    static GolfCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // MicroEmulator's MIDlet class loader answers this one; the system class loader used here doesn't
        System.setProperty("microedition.locale", "en-US");
        // In-memory RMS gives every run a new store, so the best score starts at its seed.
        Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", "--device",
                "devices/240x240/device.xml", HoleIn1Golf.class.getName() });
        // Waits up to 2400 x 50 ms = 120 s for the front page, state 2.
        for (int i = 0; i < 2400 && (canvas == null || canvas.getState() != 2); i++) {
            Thread.sleep(50);
            Object m = MIDletBridge.getCurrentMIDlet();
            midlet = m instanceof HoleIn1Golf ? (HoleIn1Golf) m : null;
            canvas = midlet == null ? null : midlet.canvas;
        }
        assertEquals(2, canvas.getState());
    }

    static ScoreKeeper course() throws Exception {
        Field f = GolfCanvas.class.getDeclaredField("course");
        f.setAccessible(true);
        return (ScoreKeeper) f.get(canvas);
    }

    static int best() throws Exception {
        Field f = GolfCanvas.class.getDeclaredField("bestScore");
        f.setAccessible(true);
        return f.getInt(null);
    }

    static Object current() {
        // The displayable that MicroEmulator is showing now.
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static void awaitState(int state) throws Exception {
        // Gives up after 120 s; the assertion then reports the state that was reached.
        for (int i = 0; i < 2400 && canvas.getState() != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, canvas.getState());
    }

    /** Taps (x, 120) on the event thread, between two repaints, once the canvas field reads value. */
    static void tapWhen(String name, final int value, final int x) throws Exception {
        final Field f = GolfCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        final boolean[] tapped = { false };
        // Retries for up to 120 s. Each check runs through callSerially, so reading the field and
        // tapping happen on the event thread and no repaint falls between them.
        for (long end = System.currentTimeMillis() + 120000; !tapped[0] && System.currentTimeMillis() < end;) {
            final CountDownLatch done = new CountDownLatch(1);
            midlet.display.callSerially(new Runnable() {
                public void run() {
                    try {
                        if (f.getInt(canvas) == value) {
                            canvas.pointerPressed(x, 120);
                            tapped[0] = true;
                        }
                    } catch (IllegalAccessException e) {
                    }
                    done.countDown();
                }
            });
            // A check that is not run within 60 s only costs one round of the loop.
            done.await(60, TimeUnit.SECONDS);
            // Lets the game move on before the next check.
            Thread.sleep(10);
        }
        assertTrue(name + " " + value + " never came", tapped[0]);
    }

    /** A shot from the view in state view (15 map, 4 putting): direction side, angle, power. */
    static void shot(int view, int angle, int power) throws Exception {
        // Angles below 90 tap the left half. The angle and power taps wait for the swinging values
        // to reach the targets.
        tapWhen("state", view, angle < 90 ? 10 : 120);
        tapWhen("aimAngle", angle, 120);
        tapWhen("power", power, 120);
    }

    /** Putts, aimed as a player reading the green: the angle and power whose roll meets the flag. */
    static void putt() throws Exception {
        awaitState(4);
        Field f = GolfCanvas.class.getDeclaredField("cursor");
        f.setAccessible(true);
        Projectile flag = (Projectile) f.get(canvas);
        // Tries angles 45 to 135 in steps of 5 and powers 1 to 9 on a fresh Golfer. The hole is an
        // 8x6 box centered on the flag, and the first roll that ends in it is played.
        for (int angle = 45; angle <= 135; angle += 5) {
            for (int power = 1; power <= 9; power++) {
                Golfer roll = new Golfer(0);
                roll.setAngle(angle);
                roll.setPower(power);
                while (!roll.testHoleCollision(flag.getPosX() - 4, flag.getPosY() - 3, 8, 6) && !roll.isStopped()) {
                    roll.update();
                }
                if (roll.isInHole()) {
                    shot(4, angle, power);
                    return;
                }
            }
        }
        fail("no putt reaches " + flag.getPosX() + "," + flag.getPosY());
    }

    @Test
    public void courseThroughHole2() throws Exception {
        // The left half of the front page starts play.
        tapWhen("state", 2, 40); // play
        shot(15, 70, 8); // onto hole 1's green
        putt();
        // State 9 is the score card; a tap opens the next hole.
        tapWhen("state", 9, 120); // score card: on to hole 2
        // Tee shot plus putt: two strokes per hole.
        assertEquals(2, course().getTotalScore());
        shot(15, 80, 9); // onto hole 2's green, frame 1 of its sheet
        putt();
        tapWhen("state", 9, 120);
        assertEquals(4, course().getTotalScore());
        // The count has already moved on to the next hole.
        assertEquals(3, course().getHoleCount());
        // Back to the front page, so courseToGameOver, next by name, finds state 2.
        midlet.commandAction(midlet.mainPageCommand, canvas);
    }

    @Test
    public void courseToGameOver() throws Exception {
        Field holes = ScoreKeeper.class.getDeclaredField("holeCount");
        holes.setAccessible(true);
        assertEquals(999, best()); // a new store's seed
        for (int total = 2; total <= 3; total++) {
            awaitState(2);
            holes.setInt(course(), 17); // the hole that play opens is the last one, 18
            tapWhen("state", 2, 40);
            shot(15, 90, 9); // onto hole 18's green
            if (total == 3) {
                shot(4, 45, 1); // a putt short of the flag: one stroke more
            }
            putt();
            tapWhen("state", 9, 120); // score card: the course is over
            // State 10 is game over.
            assertEquals(10, canvas.getState());
            assertEquals(total, course().getTotalScore());
            assertEquals(2, best()); // lowered by the total 2, kept at the higher total 3
            tapWhen("state", 10, 120); // game over: front page
        }
    }

    @Test
    public void frontPageShotAndCommands() throws Exception {
        canvas.pointerPressed(40, 120); // left half: play
        // Play opens the map view, 15, at hole 1.
        assertEquals(15, canvas.getState());
        assertEquals(1, course().getHoleCount());

        // direction, angle and power taps send the ball off; once it stops, the next stroke is counted
        shot(15, 100, 5);
        awaitState(15);
        assertEquals(2, course().getStrokes());
        Field ball = GolfCanvas.class.getDeclaredField("ball");
        ball.setAccessible(true);
        assertTrue(((Ball) ball.get(canvas)).getY() < 125); // up the fairway from the tee at y 125

        midlet.commandAction(midlet.pauseCommand, canvas);
        assertTrue(canvas.isPaused());
        int state = canvas.getState();
        canvas.pointerPressed(120, 120); // ignored while paused
        assertEquals(state, canvas.getState());
        midlet.commandAction(midlet.resumeCommand, canvas);
        assertFalse(canvas.isPaused());

        midlet.commandAction(midlet.topScoreCommand, canvas);
        assertEquals(13, canvas.getState());
        midlet.commandAction(midlet.backFromTopScoreCommand, canvas);
        assertEquals(state, canvas.getState());

        midlet.commandAction(midlet.aboutCommand, canvas);
        // Waits up to 120 s for the about form to be shown.
        for (int i = 0; i < 2400 && !(current() instanceof Form); i++) {
            Thread.sleep(50);
        }
        assertSame(midlet.aboutForm, current());
        midlet.commandAction(midlet.backCommand, midlet.aboutForm);

        midlet.commandAction(midlet.soundOffCommand, canvas);
        assertEquals(0, midlet.soundEnabled);
        midlet.commandAction(midlet.mainPageCommand, canvas);
        // The main page resets the hole count to 0.
        assertEquals(0, course().getHoleCount());
        awaitState(2);
        canvas.pointerPressed(200, 120); // right half: instructions
        for (int i = 0; i < 2400 && current() != midlet.instructionForm; i++) {
            Thread.sleep(50);
        }
        assertSame(midlet.instructionForm, current());
        midlet.commandAction(midlet.backCommand, midlet.instructionForm);

        // exit saves the best score and the sound setting
        midlet.commandAction(midlet.exitCommand, canvas);
        String sound = null;
        // Exit writes the store asynchronously, so the store is reopened and polled until record 2
        // holds the sound setting "0".
        for (int i = 0; i < 2400 && !"0".equals(sound); i++) {
            Thread.sleep(50);
            RecordStore store = RecordStore.openRecordStore("holeIn1GolfFull5", false);
            sound = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(2))).readUTF();
        }
        assertEquals("0", sound);
        // Record 1 holds the best score as a UTF string.
        assertEquals(String.valueOf(best()), new java.io.DataInputStream(new java.io.ByteArrayInputStream(
                RecordStore.openRecordStore("holeIn1GolfFull5", false).getRecord(1))).readUTF());
    }

    @Test
    public void scoreKeeping() throws Exception {
        ScoreKeeper k = new ScoreKeeper();
        k.reset();
        k.startHole(3);
        k.addStroke();
        k.addStroke();
        k.addStroke();
        assertTrue(k.isWithinPar());
        k.onHoleEnd(); // three strokes: the card's fixed bonus line stays out of the stroke total
        k.finishHole();
        assertEquals(3, k.getTotalScore());
        k.startHole(2);
        k.addStroke();
        k.addStroke();
        k.addStroke();
        k.addStroke();
        assertFalse(k.isWithinPar());
        k.onHoleEnd();
        k.finishHole();
        // 3 + 4 strokes.
        assertEquals(7, k.getTotalScore());
        // Two holes have been played; 16 more starts reach 18, and only then is the game over.
        for (int h = 2; h < 18; h++) {
            assertFalse(k.isGameOver());
            k.startHole(2);
        }
        assertTrue(k.isGameOver());
    }
}
