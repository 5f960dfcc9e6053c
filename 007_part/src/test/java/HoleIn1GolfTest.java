import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/** The golf MIDlet in MicroEmulator's headless mode on its 240x240 touch screen. */
public class HoleIn1GolfTest {

    static HoleIn1Golf midlet;
    static GolfCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // MicroEmulator's MIDlet class loader answers this one; the system class loader used here doesn't
        System.setProperty("microedition.locale", "en-US");
        Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", "--device",
                "devices/240x240/device.xml", HoleIn1Golf.class.getName() });
        for (int i = 0; i < 200 && (canvas == null || canvas.getState() != 2); i++) {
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

    static Object current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static void awaitState(int state) throws Exception {
        for (int i = 0; i < 200 && canvas.getState() != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, canvas.getState());
    }

    @Test
    public void frontPageShotAndCommands() throws Exception {
        canvas.pointerPressed(40, 120); // left half: play
        assertEquals(15, canvas.getState());
        assertEquals(1, course().getHoleCount());

        // direction, angle and power taps send the ball off; the stroke is counted
        canvas.pointerPressed(180, 120);
        Thread.sleep(400);
        canvas.pointerPressed(120, 120);
        Thread.sleep(400);
        canvas.pointerPressed(120, 120);
        for (int i = 0; i < 200 && course().getStrokes() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, course().getStrokes());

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
        for (int i = 0; i < 40 && !(current() instanceof Form); i++) {
            Thread.sleep(50);
        }
        assertSame(midlet.aboutForm, current());
        midlet.commandAction(midlet.backCommand, midlet.aboutForm);

        midlet.commandAction(midlet.soundOffCommand, canvas);
        assertEquals(0, midlet.soundEnabled);
        midlet.commandAction(midlet.mainPageCommand, canvas);
        assertEquals(0, course().getHoleCount());
        awaitState(2);
        canvas.pointerPressed(200, 120); // right half: instructions
        for (int i = 0; i < 40 && current() != midlet.instructionForm; i++) {
            Thread.sleep(50);
        }
        assertSame(midlet.instructionForm, current());
        midlet.commandAction(midlet.backCommand, midlet.instructionForm);

        // exit saves the best score and the sound setting
        midlet.commandAction(midlet.exitCommand, canvas);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() != null && i < 60; i++) {
            Thread.sleep(50);
        }
        RecordStore store = RecordStore.openRecordStore("holeIn1GolfFull5", false);
        assertEquals("0", new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(2))).readUTF());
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
        k.onHoleEnd(); // three strokes: the bonus the card shows
        k.finishHole();
        assertEquals(503, k.getTotalScore());
        k.startHole(2);
        k.addStroke();
        k.addStroke();
        k.addStroke();
        k.addStroke();
        assertFalse(k.isWithinPar());
        k.onHoleEnd();
        k.finishHole();
        assertEquals(507, k.getTotalScore());
        for (int h = 2; h < 18; h++) {
            assertFalse(k.isGameOver());
            k.startHole(2);
        }
        assertTrue(k.isGameOver());
    }
}
