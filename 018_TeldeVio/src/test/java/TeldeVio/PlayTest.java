/*
 * Drives one running game through the Play helper. The tests run in name order and share the
 * static canvas and world, so each one starts from the state the one before it left. The first
 * starts a game and exercises touch moves, the second pauses and resumes that game, and the third
 * ends it and saves a record. The last adds more scores to that same table and reloads it from
 * storage.
 */
package TeldeVio;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** New game, touch play, pause, game over with the nickname form, and the top-10 records, through CatMID. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static GameCanvas c;
    static GameWorld w;

    @BeforeClass
    public static void setUp() throws Exception {
        // The world is fetched only after the canvas has been started and sent to its menu.
        c = Play.start();
        Play.toMenu();
        w = Play.world();
    }

    static Creature hero() throws Exception {
        return (Creature) Play.get(w, "hero");
    }

    /** Screen position of the hero's centre. */
    static int hx() throws Exception {
        // Adds the world's scroll offset, so a world position becomes a screen position that the
        // pointer calls below can aim at.
        return hero().getX() + w.getOffsetX();
    }

    static int hy() throws Exception {
        // Adds half the frame height, so taps measured from this point are taken from the sprite's
        // vertical middle.
        return hero().getY() + hero().getFrameHeight() / 2 + w.getOffsetY();
    }

    @Test
    public void a_newGameAndTouchControls() throws Exception {
        Play.menu(0);
        // Waits until the canvas state reads 22, because the menu choice is not checked as taking
        // effect at once.
        Play.until(() -> (Integer) Play.get(c, "state") == 22);
        assertEquals(3, Play.get(w, "lives"));
        // Paints one frame into an off-screen 240x240 image, the same size that the fixed tap
        // points such as (230, 230) are chosen for.
        c.paint(Image.createImage(240, 240).getGraphics());
        Creature h = hero();
        int x = h.getX();
        // right of the hero: the first tap turns it, holding walks
        c.pointerPressed(hx() + 40, hy());
        c.pointerPressed(hx() + 40, hy());
        Play.until(() -> h.getX() > x);
        // The release coordinates are not used for aiming; the release only has to end the held
        // walk.
        c.pointerReleased(0, 0);
        Play.until(() -> h.getState() == Creature.STATE_STAND);
        // above: a jump that rises and lands again
        int y = h.getY();
        Play.tap(hx(), hy() - 50);
        Play.until(() -> h.getY() < y);
        // Waits for the exact starting y, which shows the hero came back down onto the same floor.
        Play.until(() -> h.getY() == y);
        // below: a snowball flies
        Play.tap(hx(), hy() + 20);
        // The array is read once, so the lambda polls the same Snowball objects on each pass.
        Snowball[] balls = (Snowball[]) Play.get(w, "balls");
        Play.until(() -> {
            boolean flying = false;
            for (int i = 0; i < balls.length; i++)
                flying |= balls[i].getState() != Snowball.STATE_EXPLODING;
            return flying;
        });
    }

    @Test
    public void b_bottomRightIconPausesAndResumes() throws Exception {
        Play.tap(230, 230);
        assertEquals(GameCanvas.STATUS_PAUSED, ((Byte) Play.get(c, "status")).byteValue());
        Creature h = hero();
        int x = h.getX(), y = h.getY();
        // No position change after 300 ms shows that the world does not advance while the status
        // is paused.
        Thread.sleep(300);
        assertEquals(x, h.getX());
        assertEquals(y, h.getY());
        c.paint(Image.createImage(240, 240).getGraphics());
        Play.tap(230, 230);
        assertEquals(GameCanvas.STATUS_RUNNING, ((Byte) Play.get(c, "status")).byteValue());
    }

    @Test
    public void c_gameOverAsksTheNicknameAndShowsTheTop10() throws Exception {
        // Setting lives to 1 makes the single hit below end the game with a score of 1234 to
        // record.
        w.addScore(1234);
        Play.set(w, "lives", 1);
        // The +5 puts the hit point just inside the hero's box.
        w.hitMonster(hero().getX(), hero().getY() + 5);
        // the loop shows the form a statement before it sets the menu state, which OK reads
        Play.until(() -> Play.current() instanceof Form && (Integer) Play.get(c, "state") == 21);
        Form f = (Form) Play.current();
        // The nickname field is the form's second item.
        TextField name = (TextField) f.get(1);
        assertEquals(8, name.getMaxSize());
        name.setString("snow");
        Command ok = null;
        // The form's STOP command is the one that acts as OK.
        for (Object o : Play.commands(f))
            if (((Command) o).getCommandType() == Command.STOP)
                ok = (Command) o;
        // The command is dispatched through the emulator's display access, the same path a device
        // key press takes.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(ok, f);
        Play.until(() -> Play.current() == c && (Integer) Play.get(c, "state") == 3);
        assertEquals("snow", ((String[]) Play.get(c, "playerNames"))[0]);
        assertEquals(1234, ((int[]) Play.get(c, "scores"))[0]);
        assertEquals(1, Play.get(c, "rankCount"));
        c.paint(Image.createImage(240, 240).getGraphics());
        Play.tap(235, 235);
        Play.until(() -> (Boolean) Play.get(c, "menuOpen"));
    }

    @Test
    public void d_top10KeepsTheBestAndSurvivesARestart() throws Exception {
        // Both arrays are read once before any submission, so the assertions only pass if
        // submitScore updates these same arrays in place.
        String[] names = (String[]) Play.get(c, "playerNames");
        int[] scores = (int[]) Play.get(c, "scores");
        // Submits scores 0 to 1000, then 450 with no name. The top ten become 1234, 1000, 900,
        // 800, 700, 600, 500, 450, 400, 300, which drops 200, 100 and 0.
        for (int i = 0; i < 11; i++)
            c.submitScore("p" + i, i * 100);
        c.submitScore("", 450);
        // sorted high to low, the lowest scores dropped, an empty name saved as 玩家
        assertEquals("snow", names[0]);
        assertEquals("p10", names[1]);
        assertEquals(500, scores[6]);
        assertEquals("玩家", names[7]);
        assertEquals(450, scores[7]);
        assertEquals(300, scores[9]);
        assertEquals(10, Play.get(c, "rankCount"));
        // Blanks the in-memory table and the nickname, so any value seen after loadRecords can
        // only have come from storage.
        for (int i = 0; i < 10; i++) {
            names[i] = "";
            scores[i] = 0;
        }
        GameWorld.nickname = "";
        c.loadRecords();
        assertEquals("p10", names[1]);
        assertEquals(450, scores[7]);
        assertEquals("snow", GameWorld.nickname);
    }
}
