/*
 * Tests a seven-by-seven ball-jumping puzzle in MicroEmulator's headless mode. start brings up
 * ScoreServer and the emulator once, then keeps the GameCanvas that becomes current. All tests
 * share that one canvas. Reflection helpers read and write its private fields, so each test puts
 * the game into a known state through playing and board before it taps or presses keys. The last
 * test also checks the record store and the menu's leaderboard page.
 */
package cytalor;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.core.MenuCanvas;
import stubs.scoreserver.ScoreServer;

import static org.junit.Assert.*;

/** The ball-jumping puzzle in MicroEmulator's headless mode, with the score server stand-in. */
public class CytalorTest {

    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        ScoreServer.start();
        Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", "--device",
                "devices/240x240/device.xml", cytalorMIDlet.class.getName() });
        // Polls up to 1800 times at 50 ms, about 90 s, until the MIDlet shows its canvas.
        for (int i = 0; i < 1800 && !(current() instanceof GameCanvas); i++) {
            Thread.sleep(50);
        }
        game = (GameCanvas) current();
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /**
     * getDeclaredField searches only the runtime class itself, so inherited fields can't be
     * reached this way.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    static int num(String name) throws Exception {
        return ((Integer) get(game, name)).intValue();
    }

    // one row of board cells, the rest empty
    static void board(int row, int[] cells) {
        // Every row is replaced by a fresh zeroed array, then the caller's array becomes the
        // chosen row itself, so the game's moves write straight into it.
        for (int r = 0; r < 7; r++) {
            game.board[r] = new int[7];
        }
        game.board[row] = cells;
    }

    static void tap(int row, int col) {
        // Cells are 23 px squares with the board's corner at (40, 30); adding 10 lands near a
        // cell's centre, e.g. tap(3, 2) presses (96, 109).
        game.pointerPressed(40 + col * 23 + 10, 30 + row * 23 + 10);
    }

    /**
     * A selection of -1 in both row and column means no ball is picked, so the next tap selects
     * rather than moves.
     */
    static void playing() throws Exception {
        set(game, "state", Integer.valueOf(1));
        set(game, "score", Integer.valueOf(0));
        set(game, "selectedRow", Integer.valueOf(-1));
        set(game, "selectedCol", Integer.valueOf(-1));
    }

    @Test
    public void titleThenJumpsScoreByRunLength() throws Exception {
        // State 0 is the title, and key 5 starts play (state 1).
        assertEquals(0, num("state"));
        game.keyPressed(Canvas.KEY_NUM5);
        assertEquals(1, num("state"));

        playing();
        board(3, new int[] { 3, 4, 0, 5, 5, 5, 0 });
        tap(3, 0);
        tap(3, 2); // same colour run of one other-coloured ball? 4 differs from 3: legal
        assertEquals(3, game.board[3][2]);
        assertEquals(0, game.board[3][1]);
        // Jumping one ball scores 10 and empties the jumped cell.
        assertEquals(10, num("score"));

        tap(3, 2);
        tap(3, 6); // three 5s jumped at once: 9 * 10 + 10
        // The earlier 10 plus 100 for the three-ball run.
        assertEquals(100 + 10, num("score"));
        assertEquals(0, game.board[3][3] + game.board[3][4] + game.board[3][5]);

        board(3, new int[] { 5, 5, 0, 1, 2, 1, 2 });
        playing();
        tap(3, 0);
        tap(3, 2); // a ball can't jump its own colour
        assertEquals(5, game.board[3][0]);
        assertEquals(0, num("score"));
    }

    @Test
    public void keyboardCursorIsDrawnAndPlays() throws Exception {
        playing();
        board(0, new int[] { 3, 4, 0, 1, 2, 1, 2 });
        set(game, "cursorRow", Integer.valueOf(1));
        set(game, "cursorCol", Integer.valueOf(1));
        // Asking the canvas for the FIRE key code keeps the test independent of the device's key
        // mapping.
        int fire = game.getKeyCode(Canvas.FIRE);
        game.keyPressed(fire);
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        Image img = Image.createImage(240, 240);
        game.paint(img.getGraphics());
        int[] px = new int[1];
        // The sampled pixel (88, 32) is two pixels inside the top-left corner of tap-grid row 0,
        // column 2; masking drops the alpha byte.
        img.getRGB(px, 0, 1, 40 + 2 * 23 + 2, 30 + 2, 1, 1);
        assertEquals(0x0000ff, px[0] & 0xffffff); // the cursor outline on cell (1,3)
        game.keyPressed(fire);
        assertEquals(3, game.board[0][2]);
        assertEquals(10, num("score"));
    }

    @Test
    public void gameOverKeepsOneBestScoreRecordAndPostsToTheLeaderboard() throws Exception {
        // Opens the store the game saves to; true creates it if it is absent.
        RecordStore store = RecordStore.openRecordStore("cytalor2", true);
        set(game, "bestScore", Integer.valueOf(0)); // as after games that scored nothing
        playing();
        // A lone ball has nothing to jump, so tapping it ends the game (state 3).
        board(0, new int[] { 3, 0, 0, 0, 0, 0, 0 });
        tap(0, 0);
        assertEquals(3, num("state"));
        // Two more finished games must still leave a single record, so the best score is rewritten
        // rather than appended.
        for (int round = 0; round < 2; round++) {
            playing();
            board(0, new int[] { 3, 4, 0, 0, 0, 0, 0 });
            tap(0, 0);
            tap(0, 2); // the last move: nothing can jump any more
            assertEquals(3, num("state"));
        }
        assertEquals(1, store.getNumRecords());
        int best = num("bestScore");
        assertTrue(best >= 10);
        // The best score is kept as decimal text in record 1, the first id RecordStore gives.
        assertEquals(String.valueOf(best), new String(store.getRecord(1)));
        game.keyPressed(Canvas.KEY_NUM5); // the next key starts a new game
        assertEquals(1, num("state"));
        assertEquals(0, num("score"));

        // the menu's leaderboard page shows the board the server answers
        MenuCanvas menu = (MenuCanvas) get(game, "menu");
        game.onItemSelected(5, null);
        assertEquals("\u6392\u884c\u699c", get(menu, "title"));
        String text = (String) get(menu, "text");
        // The server's answer puts this player first.
        assertTrue(text, text.startsWith("1. " + get(game, "userName") + " "));

        // a tap on a text page doesn't move the menu selection; the text keeps its line length
        int selected = ((Integer) get(menu, "selected")).intValue();
        menu.pointerPressed(100, 100);
        assertEquals(selected, ((Integer) get(menu, "selected")).intValue());
        Image img = Image.createImage(240, 240);
        java.lang.reflect.Method paint = MenuCanvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        // Painted twice so the check on charsPerLine holds after a repaint as well as the first
        // paint.
        paint.invoke(menu, img.getGraphics());
        paint.invoke(menu, img.getGraphics());
        assertEquals(24, ((Integer) get(menu, "charsPerLine")).intValue());
    }
}
