package com.garnera.j2me.midlets.ClickXYShow;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/** Drives the real MIDlet in MicroEmulator's headless mode, as a player taps the 240x320 screen. */
public class ClickXYShowTest {

    static ClickXYShowMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader",
                "--resizableDevice", "240", "320", ClickXYShowMIDlet.class.getName() });
        for (int i = 0; i < 900 && current() == null; i++) { // up to 90 s on a busy machine
            Thread.sleep(100);
        }
        midlet = (ClickXYShowMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    // Display.setCurrent takes effect on the emulator's event thread
    static Displayable await(Class c) throws Exception {
        for (int i = 0; i < 1800 && !c.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        assertTrue(c.getName(), c.isInstance(current()));
        return current();
    }

    static Object get(Object o, String name) throws Exception {
        Field f = (o instanceof ClickXYShowMIDlet ? ClickXYShowMIDlet.class : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object v) throws Exception {
        Field f = ClickXYShowMIDlet.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    static int num(String name) throws Exception {
        return ((Integer) get(midlet, name)).intValue();
    }

    static void paint() {
        Displayable d = current();
        ((javax.microedition.lcdui.Canvas) d).serviceRepaints();
        Image img = Image.createImage(240, 320);
        if (d instanceof ClickXYShowMIDlet.clsPlayCanvas) {
            ((ClickXYShowMIDlet.clsPlayCanvas) d).paint(img.getGraphics());
        }
    }

    static ClickXYShowMIDlet.clsPlayCanvas play() throws Exception {
        ((ClickXYShowMIDlet.clsMainCanvas) await(ClickXYShowMIDlet.clsMainCanvas.class)).pointerPressed(180, 50);
        return (ClickXYShowMIDlet.clsPlayCanvas) await(ClickXYShowMIDlet.clsPlayCanvas.class);
    }

    // the first bug box of the round, in screen coordinates of the upper picture
    static int[] bug(int i) throws Exception {
        int[] b = ((int[][]) get(midlet, "curGameBugPositions"))[i];
        return new int[] { 35 + b[0] + 1, 6 + b[1] + 1 };
    }

    @Test
    public void menuSoundHelpAndMasterToggle() throws Exception {
        ClickXYShowMIDlet.clsMainCanvas menu = (ClickXYShowMIDlet.clsMainCanvas) await(ClickXYShowMIDlet.clsMainCanvas.class);
        boolean sound = ((Boolean) get(midlet, "isSoundOpen")).booleanValue();
        menu.pointerPressed(150, 50);
        assertEquals(!sound, ((Boolean) get(midlet, "isSoundOpen")).booleanValue());
        menu.pointerPressed(150, 50);
        assertEquals(sound, ((Boolean) get(midlet, "isSoundOpen")).booleanValue());

        menu.pointerPressed(120, 40);
        ClickXYShowMIDlet.clsHelpCanvas help = (ClickXYShowMIDlet.clsHelpCanvas) await(ClickXYShowMIDlet.clsHelpCanvas.class);
        help.pointerReleased(150, 30);
        assertEquals(Boolean.TRUE, get(midlet, "isGameMasterOpen"));
        help.pointerReleased(10, 300);
        await(ClickXYShowMIDlet.clsMainCanvas.class);

        // master mode stops the clock during play
        ClickXYShowMIDlet.clsPlayCanvas canvas = play();
        int time = num("intGameTime");
        Thread.sleep(1200);
        assertEquals(time, num("intGameTime"));
        set(midlet, "isGameMasterOpen", Boolean.FALSE);
        for (int i = 0; i < 1800 && num("intGameTime") >= time; i++) {
            Thread.sleep(50);
        }
        assertTrue(num("intGameTime") < time);
        canvas.pointerPressed(10, 10); // exit box
        await(ClickXYShowMIDlet.clsMainCanvas.class);
    }

    // a point of the lower picture that lies in none of the round's bug boxes
    static int[] miss() throws Exception {
        int[][] boxes = (int[][]) get(midlet, "curGameBugPositions");
        for (int x = 0; x < 195; x++) {
            boolean free = true;
            for (int i = 0; i < 4; i++) {
                free &= x < boxes[i][0] || x > boxes[i][2] || 75 < boxes[i][1] || 75 > boxes[i][3];
            }
            if (free) {
                return new int[] { 35 + x, 165 + 75 };
            }
        }
        throw new AssertionError("no free spot");
    }

    @Test
    public void playHitsMissesHintsWinAndTimeOut() throws Exception {
        set(midlet, "isGameMasterOpen", Boolean.TRUE); // freeze the clock for exact times
        ClickXYShowMIDlet.clsPlayCanvas canvas = play();
        assertEquals(0, num("intScore"));
        int time = num("intGameTime");
        int[] p = bug(0);
        canvas.pointerPressed(p[0], p[1]);
        assertEquals(1000, num("intScore"));
        assertEquals(1, num("intGameBugCheck"));
        assertEquals(time + 10, num("intGameTime"));

        // the same box again, in either picture, scores nothing and finds nothing new
        canvas.pointerPressed(p[0], p[1] + 159);
        canvas.pointerPressed(p[0], p[1]);
        assertEquals(1000, num("intScore"));
        assertEquals(1, num("intGameBugCheck"));
        assertEquals(time + 10, num("intGameTime"));
        int[] m = miss();
        canvas.pointerPressed(m[0], m[1]);
        assertEquals(1000, num("intScore"));
        assertEquals(time, num("intGameTime"));

        // hints: each finds one more bug; the first hint box needs three helps left
        canvas.pointerPressed(10, 70);
        canvas.pointerPressed(10, 90);
        assertEquals(1, num("intHelpCount"));
        assertEquals(3, num("intGameBugCheck"));
        canvas.pointerPressed(10, 70);
        assertEquals(1, num("intHelpCount"));
        canvas.keyPressed(-6);
        assertEquals(0, num("intHelpCount"));
        paint();
        assertEquals(3, num("intGameStatus")); // won
        assertEquals(1000 + time * 50 + 100, num("intScore"));
        canvas.pointerPressed(100, 100);
        paint();
        assertEquals(2, num("intGameLevel"));
        assertEquals(0, num("intGameBugCheck"));
        assertEquals(1, num("intGameStatus"));

        // key 3 pauses and resumes: play goes on
        canvas.keyPressed(51);
        assertEquals(1, num("intGameStatus"));
        assertSame(canvas, current());

        // time-out ends the game; the next tap goes back to the menu
        set(midlet, "intGameTime", Integer.valueOf(0));
        paint();
        assertEquals(4, num("intGameStatus"));
        canvas.pointerPressed(100, 100);
        await(ClickXYShowMIDlet.clsMainCanvas.class);
        set(midlet, "isGameMasterOpen", Boolean.FALSE);
    }

    @Test
    public void pauseAndResumeOnTheWonOverlayAddsNoSecondBonus() throws Exception {
        set(midlet, "isGameMasterOpen", Boolean.TRUE);
        ClickXYShowMIDlet.clsPlayCanvas canvas = play();
        int[] p = bug(0);
        canvas.pointerPressed(p[0], p[1]);
        for (int i = 0; i < 3; i++) {
            canvas.keyPressed(-6);
        }
        paint();
        assertEquals(3, num("intGameStatus")); // won
        int score = num("intScore");
        canvas.keyPressed(51);
        paint();
        assertEquals(3, num("intGameStatus"));
        assertEquals(score, num("intScore"));
        canvas.pointerPressed(10, 10); // exit box
        await(ClickXYShowMIDlet.clsMainCanvas.class);
        set(midlet, "isGameMasterOpen", Boolean.FALSE);
    }

    @Test
    public void difficultyLadder() throws Exception {
        int[][] ladder = { { 1, 2 }, { 7, 4 }, { 12, 5 }, { 17, 10 }, { 22, 15 }, { 27, 20 }, { 32, 25 }, { 40, 30 } };
        // the game's own countdown would take a tick too while a round plays: it ends (an interrupt
        // ends its sleep and its loop), and a new one runs on after the ladder
        Thread clock = (Thread) get(midlet, "TimeOutGame");
        clock.interrupt();
        clock.join(90000);
        for (int i = 0; i < ladder.length; i++) {
            set(midlet, "intGameLevel", Integer.valueOf(ladder[i][0]));
            set(midlet, "intGameTime", Integer.valueOf(100));
            set(midlet, "intGameStatus", Integer.valueOf(1));
            set(midlet, "PlayCanvas", new ClickXYShowMIDlet.clsPlayCanvas(midlet));
            // one tick of the countdown on this thread: the interrupt ends it at its sleep
            Thread.currentThread().interrupt();
            new ClickXYShowMIDlet.TimeOut(midlet).run();
            set(midlet, "intGameStatus", Integer.valueOf(-1));
            assertEquals("level " + ladder[i][0], 100 - ladder[i][1], num("intGameTime"));
        }
        set(midlet, "TimeOutGame", new ClickXYShowMIDlet.TimeOut(midlet));
        ((Thread) get(midlet, "TimeOutGame")).start();
    }
}
