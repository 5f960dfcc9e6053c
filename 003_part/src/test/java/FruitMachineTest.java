/*
 * Drives the fruit-machine MIDlet inside MicroEmulator's headless mode and checks the game through
 * MachineApplet's menu and the canvas's private fields. The class starts the emulator once. It
 * reaches the canvas by reflection, then reads and writes SlotMachineCanvas fields by name. Each
 * test first returns to a List menu and picks entries by their text. Menu picks go through the
 * MIDlet's own commandAction, so they follow the same path as a real selection. Changes to game
 * state are made under the canvas lock, and the tests then poll until the game thread has acted on
 * them.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.engine.ui.core.GameCanvas;

import static org.junit.Assert.*;

/** The fruit machine as its MIDlet joins the engine base classes, in MicroEmulator's headless mode. */
public class FruitMachineTest {

    /**
     * Shared by every test: one MIDlet and one canvas live for the whole class, so each test
     * starts from whatever the previous one left.
     */
    static FruitMachine2 midlet;
    static SlotMachineCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // Uses an in-memory record store, so a saved game lasts only as long as this run; the
        // MIDlet's startApp shows the start menu, which is what the loop below waits for.
        Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", FruitMachine2.class.getName() });
        // Polls every 50 ms for at most 1800 rounds, about 90 seconds; the same bound recurs in
        // the other waits of this class.
        for (int i = 0; i < 1800 && !(current() instanceof List); i++) {
            Thread.sleep(50);
        }
        midlet = (FruitMachine2) MIDletBridge.getCurrentMIDlet();
        // The field is declared on MachineApplet, not on FruitMachine2, so it is looked up on that
        // class; being protected, it needs setAccessible.
        Field f = machine.engine.applet.base.MachineApplet.class.getDeclaredField("canvas");
        f.setAccessible(true);
        canvas = (SlotMachineCanvas) f.get(midlet);
    }

    static Object current() {
        // The Displayable the emulator currently shows; MachineApplet switches it between the menu
        // List, the loading Form and the canvas.
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static int num(String name) throws Exception {
        Field f = SlotMachineCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // getInt only reads int fields or narrower primitives, so the names passed here must be
        // numeric fields.
        return f.getInt(canvas);
    }

    static void set(String name, Object value) throws Exception {
        Field f = SlotMachineCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    static void choose(String entry) throws Exception {
        // Tries for about 3 seconds (60 rounds of 50 ms), since the menu may still be replacing
        // the loading form or the canvas.
        for (int t = 0; t < 60; t++) {
            if (current() instanceof List) {
                List menu = (List) current();
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getString(i).equals(entry)) {
                        menu.setSelectedIndex(i, true);
                        // MachineApplet only takes a menu choice when the Displayable equals the
                        // List it built last, so the List shown now is passed, not a new one.
                        midlet.commandAction(List.SELECT_COMMAND, menu);
                        return;
                    }
                }
            }
            Thread.sleep(50);
        }
        fail("no menu entry " + entry);
    }

    static void awaitGame() throws Exception {
        for (int i = 0; i < 1800 && current() != canvas; i++) {
            Thread.sleep(50);
        }
        assertSame(canvas, current());
        // The load thread shows the canvas as its last step, after screenMode and paused are set;
        // the extra 300 ms lets the canvas run before keys arrive.
        Thread.sleep(300);
    }

    static void awaitState(int state) throws Exception {
        for (int i = 0; i < 1800 && num("gameState") != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, num("gameState"));
    }

    @org.junit.Before
    public void toTheMenu() throws Exception {
        for (int i = 0; i < 100 && !(current() instanceof List); i++) {
            if (i % 20 == 0) {
                // Presses the menu soft key once a second (every 20 rounds) for up to 5 seconds,
                // for tests that end with the canvas showing.
                canvas.keyPressed(canvas.softKeySide);
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void newGameSpinPauseSaveContinueAndGameOver() throws Exception {
        choose("New game");
        awaitGame();
        assertEquals(GameCanvas.SCREEN_GAME, canvas.screenMode);
        // A new game starts with 60 credits and 60 in the bank.
        assertEquals(60, num("credits"));
        assertEquals(60, num("bankroll"));

        canvas.keyPressed('3'); // spin: 20 credits
        canvas.keyReleased('3');
        // The spin runs on the game thread, so the test polls until the credits change: 60 - 20 =
        // 40.
        for (int i = 0; i < 1800 && num("credits") == 60; i++) {
            Thread.sleep(50);
        }
        assertEquals(40, num("credits"));

        // the menu key pauses the game behind the menu; Resume shows it paused, a key goes on
        canvas.keyPressed(canvas.softKeySide);
        for (int i = 0; i < 1800 && !(current() instanceof List); i++) {
            Thread.sleep(50);
        }
        choose("Resume");
        awaitGame();
        // Resume only sets the canvas current and never clears paused, so the game stays paused
        // until the next key.
        assertTrue(canvas.paused);
        canvas.keyPressed('1');
        assertFalse(canvas.paused);

        // leaving keeps the game; Continue brings it back
        for (int i = 0; i < 1800 && !canvas.isIdle(); i++) {
            Thread.sleep(50);
        }
        // saveGame returns without saving unless the game is idle, hence the wait above before
        // reading the level's bytes.
        byte[] saved = canvas.saveLevel(new Gauge("", false, 100, 0));
        canvas.keyPressed(canvas.softKeySide);
        for (int i = 0; i < 1800 && !(current() instanceof List); i++) {
            Thread.sleep(50);
        }
        // The store name must equal the MIDlet's class name, which savedGame uses; savedGame
        // returns record 1 as the saved game.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("FruitMachine2", true);
        store.addRecord(saved, 0, saved.length);
        store.closeRecordStore();
        // Out of SCREEN_GAME the menu drops Resume, and with a record stored it offers Continue,
        // which loads those bytes through loadLevel.
        canvas.screenMode = GameCanvas.SCREEN_TITLE;
        midlet.showMenu();
        choose("Continue");
        awaitGame();
        // The 40 credits left after the spin come back from the saved bytes.
        assertEquals(40, num("credits"));

        // credits and bank both below 20: game over, the bank is the final score, back to the menu
        set("credits", Integer.valueOf(0));
        set("bankroll", Integer.valueOf(10));
        // With 0 credits and 10 in the bank a 20-credit spin can't be paid, so the game ends and
        // 10 should be the final score.
        int bank = 10;
        for (int i = 0; i < 1800 && !(current() instanceof List); i++) {
            Thread.sleep(50);
        }
        assertTrue(current() instanceof List);
        // Game over goes through gameOverCommand: screenMode returns to SCREEN_TITLE, the saved
        // game is deleted and the menu is shown.
        assertEquals(bank, canvas.finalScore);
        assertEquals(GameCanvas.SCREEN_TITLE, canvas.screenMode);
    }

    @Test
    public void threeOfAKindPaysIntoTheBank() throws Exception {
        int[] positions = { 4, 4, 4 }; // symbol 2 on every reel
        set("reelPositions", positions);
        int bank = num("bankroll");
        // checkWin both returns the win and adds it to the bank: bank + 200 here, while a losing
        // line returns -1 and leaves the bank as it was.
        assertEquals(200, canvas.checkWin());
        assertEquals(bank + 200, num("bankroll"));
        set("reelPositions", new int[] { 4, 7, 4 }); // 2, 3, 2: no line
        assertEquals(-1, canvas.checkWin());
        assertEquals(bank + 200, num("bankroll"));
    }

    @Test
    public void colourMarkupIsDrawnAsPlainText() {
        String s = "Bank " + canvas.styleText("12", 0xff0000);
        // Widths match only if stringWidth skips the markup that styleText adds around "12".
        assertEquals(canvas.stringWidth("Bank 12"), canvas.stringWidth(s));
        assertEquals(-1, canvas.checkCheatCode('5'));
    }

    @Test
    public void trailMovesLightMarkersAndPayCash() throws Exception {
        choose("New game");
        awaitGame();
        // the die says 3: from the start the walk lands on the fourth step, a prize marker
        synchronized (canvas) { // the game thread updates under the canvas lock
            set("trailIndex", Integer.valueOf(1));
            set("trailMarkerIndex", Integer.valueOf(0));
            set("bonusSteps", Integer.valueOf(3));
            set("gameState", Integer.valueOf(18));
        }
        // The game thread walks the three steps on its own; the test waits for the marker index to
        // move off 0.
        for (int i = 0; i < 1800 && num("trailMarkerIndex") == 0; i++) {
            Thread.sleep(50);
        }
        // Starting at step 1, three steps land on step 4, which lights marker 1.
        assertEquals(4, num("trailIndex"));
        assertEquals(1, num("trailMarkerIndex"));
        // one more step: the fifth pays its cash into the bank
        int bank = num("bankroll");
        synchronized (canvas) {
            set("bonusSteps", Integer.valueOf(1));
            set("gameState", Integer.valueOf(18));
        }
        // One more step from 4 reaches step 5, which pays 100 into the bank.
        for (int i = 0; i < 1800 && num("bankroll") == bank; i++) {
            Thread.sleep(50);
        }
        assertEquals(5, num("trailIndex"));
        assertEquals(bank + 100, num("bankroll"));
    }

    /**
     * Returns the field's object itself, so arrays read through it show the canvas's later changes
     * for as long as the canvas keeps the same array.
     */
    static Object field(String name) throws Exception {
        Field f = SlotMachineCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    @Test
    public void holdsAndNudges() throws Exception {
        choose("New game");
        awaitGame();
        // Polled directly below: the canvas writes into this same array when a hold is set.
        boolean[] locked = (boolean[]) field("reelLocked");
        synchronized (canvas) { // the holds feature after a losing spin
            set("gameState", Integer.valueOf(5));
        }
        canvas.keyPressed('*');
        // 4500 rounds of 20 ms, about 90 seconds; only reel 0 should be held after '*'.
        for (int i = 0; i < 4500 && !locked[0]; i++) {
            Thread.sleep(20);
        }
        assertTrue(locked[0]);
        assertFalse(locked[1]);

        int[] positions = (int[]) field("reelPositions");
        int before = positions[1];
        synchronized (canvas) { // two nudges won; '0' nudges the middle reel one symbol
            set("nudgeCount", Integer.valueOf(2));
            set("gameState", Integer.valueOf(6));
        }
        canvas.keyPressed('0');
        // The nudge count drops from 2 to 1 first, then the reel position changes, so the two are
        // awaited in turn.
        for (int i = 0; i < 4500 && num("nudgeCount") == 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, num("nudgeCount"));
        for (int i = 0; i < 4500 && positions[1] == before; i++) {
            Thread.sleep(20);
        }
        assertTrue(positions[1] != before);
    }

    @Test
    public void hiLoGambleLadder() throws Exception {
        choose("New game");
        awaitGame();
        synchronized (canvas) { // showing 1, every other face is higher
            set("diceValue", Integer.valueOf(1));
            set("winnings", Integer.valueOf(100));
            set("gameState", Integer.valueOf(10));
        }
        canvas.keyPressed('*');
        // Starting from 100, a right guess doubles the pot to 200.
        for (int i = 0; i < 4500 && num("winnings") == 100; i++) {
            Thread.sleep(20);
        }
        assertEquals(200, num("winnings"));
        // The next guess waits until the game is back in state 10, the state the test set before
        // the first guess.
        awaitState(10);
        synchronized (canvas) { // showing 6, higher can only lose
            set("diceValue", Integer.valueOf(6));
        }
        canvas.keyPressed('*');
        for (int i = 0; i < 4500 && num("winnings") == 200; i++) {
            Thread.sleep(20);
        }
        // A wrong guess empties the pot: 200 becomes 0.
        assertEquals(0, num("winnings"));

        int bank = num("bankroll");
        synchronized (canvas) { // '9' banks the pot
            set("winnings", Integer.valueOf(300));
            set("gameState", Integer.valueOf(10));
        }
        canvas.keyPressed('9');
        for (int i = 0; i < 4500 && num("bankroll") == bank; i++) {
            Thread.sleep(20);
        }
        // Banking moves the whole pot of 300 into the bank.
        assertEquals(bank + 300, num("bankroll"));
    }
}
