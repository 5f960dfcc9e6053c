/*
 * Boots the swap puzzle MIDlet in headless MicroEmulator, with an in-memory record store and a
 * 240x320 device. One test plays it through its commands and pointer taps; the rest test GameModel
 * and ScoreRanker directly. start and await poll every 50 ms, for up to 1800 tries, for the
 * expected screen. tap runs pointerReleased on the display's serial queue and waits for it.
 * putInPlace turns piece indices into points on a 5-column grid.
 */
package com.cyrelor.games.swappuz;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.cyrelor.games.score.ScoreRanker;

import static org.junit.Assert.*;

/** The swap puzzle's MIDlet in MicroEmulator's headless mode, tapped as a player would. */
public class SwapPuzzleTest {

    /**
     * Set by start and shared by the UI test.
     */
    static SwapPuzzleMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", "--device",
                "devices/240x320/device.xml", SwapPuzzleMIDlet.class.getName() });
        // 1800 tries at 50 ms each is 90 s. The loop ends once the MIDlet exists and its open
        // screen is shown.
        for (int i = 0; i < 1800 && (midlet == null || current() != midlet.openScreen); i++) { // up to 90 s on a busy machine
            Thread.sleep(50);
            midlet = (SwapPuzzleMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        assertSame(midlet.openScreen, current());
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /**
     * getDeclaredField only sees fields declared on o's own class, not on its superclasses.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Displayable await(Class c) throws Exception {
        for (int i = 0; i < 1800 && !c.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        // On timeout the assertion fails with the name of the class that never appeared.
        assertTrue(c.getName(), c.isInstance(current()));
        return current();
    }

    // a tap, handled on the emulator's event thread as a real one is
    static void tap(final PuzzleCanvas canvas, final int x, final int y) throws Exception {
        final Object done = new Object();
        // The lock is taken before queueing, so the runnable cannot notify until wait has released
        // it, and the notify is not lost.
        synchronized (done) {
            javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    canvas.pointerReleased(x, y);
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            // Waits at most 5 s, then returns whether or not the tap ran.
            done.wait(5000);
        }
    }

    // taps the piece now holding value v, then the place where v belongs
    static void putInPlace(PuzzleCanvas canvas, GameModel model, int v) throws Exception {
        int at = 0;
        // The search assumes v is somewhere on the board; if it is missing, at runs past the end.
        while (model.getValue(at) != v) {
            at++;
        }
        if (at != v) {
            // Cell at lies in column at % 5 and row at / 5. With the origin at (20, 25), 40-pixel
            // cells and a 5-pixel inset, at = 7 becomes (105, 70).
            tap(canvas, 20 + (at % 5) * 40 + 5, 25 + (at / 5) * 40 + 5);
            tap(canvas, 20 + (v % 5) * 40 + 5, 25 + (v / 5) * 40 + 5);
        }
    }

    @Test
    public void playHintGiveUpWinAndBestTimes() throws Exception {
        midlet.commandAction(SwapPuzzleMIDlet.CMD_PLAY, midlet.openScreen);
        PuzzleCanvas canvas = (PuzzleCanvas) await(PuzzleCanvas.class);
        GameModel model = (GameModel) get(canvas, "model");
        assertFalse(model.isFinished());

        // The hint command shows an Alert, and the end command goes back to the open screen.
        canvas.commandAction((Command) get(canvas, "CMD_HINTS"), canvas);
        await(Alert.class);
        canvas.commandAction((Command) get(canvas, "CMD_END"), canvas);
        assertSame(midlet.openScreen, await(midlet.openScreen.getClass()));

        // Two wins leave exactly two best times, which is why rows 0 and 1 show and row 2 does
        // not.
        for (int round = 0; round < 2; round++) {
            midlet.commandAction(SwapPuzzleMIDlet.CMD_PLAY, midlet.openScreen);
            await(PuzzleCanvas.class);
            // Placing values in order means positions below v already hold their own values, so no
            // later swap disturbs them.
            for (int v = 0; v < 20; v++) {
                putInPlace(canvas, model, v);
            }
            assertTrue(model.isFinished());
            assertFalse(canvas.playing && (Boolean) get(canvas, "enableGameInput"));
        }
        // the win picture is uncovered piece by piece
        PieceRegion[] pieces = (PieceRegion[]) get(canvas, "pieceRegion");
        // Polls, for up to 90 s, until every piece has been uncovered.
        for (int t = 0; t < 1800 && java.util.Arrays.stream(pieces).anyMatch(PieceRegion::isVisible); t++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < pieces.length; i++) {
            assertFalse(pieces[i].isVisible());
        }

        midlet.commandAction((Command) get(midlet, "CMD_BEST_TIMES"), canvas);
        BestTimeScreen best = (BestTimeScreen) await(BestTimeScreen.class);
        assertTrue(best.timeRegion[0].isVisible());
        assertTrue(best.timeRegion[1].isVisible());
        assertFalse(best.timeRegion[2].isVisible());
        // The first row reads as rank 1 followed by a time with two decimals.
        assertTrue(best.timeRegion[0].getValue().matches("\\[1\\] \\d+\\.\\d\\d.*"));
        midlet.commandAction((Command) get(midlet, "CMD_CLEAR"), best);
        assertFalse(best.timeRegion[0].isVisible());
        midlet.commandAction(SwapPuzzleMIDlet.CMD_RETURN, best);
        await(midlet.openScreen.getClass());
    }

    @Test
    public void swapsLockMatchedPieces() {
        GameModel model = new GameModel(4);
        // A reset model starts finished. Swapping 0 and 3 breaks the match, and swapping them back
        // restores it.
        model.reset();
        assertTrue(model.isFinished());
        model.swap(0, 3);
        assertFalse(model.isMatched(0));
        assertFalse(model.isFinished());
        model.swap(3, 0);
        assertTrue(model.isMatched(0) && model.isMatched(3) && model.isFinished());
    }

    @Test
    public void rankerKeepsTheThreeBestTimesAcrossReloads() throws Exception {
        ScoreRanker r = new ScoreRanker("rankTest", new TimeScoreFactory(), 3);
        r.load(null);
        long[] times = { 5000, 3000, 9000, 1000, 7000 };
        // 5000 ranks 0. 3000 moves ahead of it, so 0. 9000 comes third, so 2. 1000 ranks 0. With
        // three times kept, 7000 is worse than all of them and gets -1.
        int[] ranks = { 0, 0, 2, 0, -1 };
        for (int i = 0; i < times.length; i++) {
            assertEquals("time " + times[i], ranks[i], r.recordScore(null, new TimeScore(times[i])));
        }
        assertEquals(3, r.getScoreCount());
        r.close();
        // A new ranker on the same store reads the three times back in ascending order.
        ScoreRanker again = new ScoreRanker("rankTest", new TimeScoreFactory(), 3);
        again.load(null);
        assertEquals(1000, ((TimeScore) again.getScore(0)).getTime());
        assertEquals(3000, ((TimeScore) again.getScore(1)).getTime());
        assertEquals(5000, ((TimeScore) again.getScore(2)).getTime());
        again.removeAllScores(null);
        assertEquals(0, again.getScoreCount());
    }

    @Test
    public void rankerKeepsRankingWhenItsStoreCannotBeRead() throws Exception {
        // a record too short for a time: load gives up and the ranker goes on without its store
        RecordStore rs = RecordStore.openRecordStore("rankBroken", true);
        rs.addRecord(new byte[4], 0, 4);
        rs.closeRecordStore();
        ScoreRanker r = new ScoreRanker("rankBroken", new TimeScoreFactory(), 3);
        try {
            // load must throw IOException on the short record.
            r.load(null);
            fail("short record read");
        } catch (java.io.IOException e) {
        }
        // After the failed load, ranking carries on and gives the same ranks as with an empty
        // store.
        long[] times = { 5000, 3000, 9000, 1000 };
        int[] ranks = { 0, 0, 2, 0 };
        for (int i = 0; i < times.length; i++) {
            assertEquals("time " + times[i], ranks[i], r.recordScore(null, new TimeScore(times[i])));
        }
        assertEquals(3, r.getScoreCount());
        assertEquals(1000, ((TimeScore) r.getScore(0)).getTime());
        assertEquals(5000, ((TimeScore) r.getScore(2)).getTime());
    }
}
