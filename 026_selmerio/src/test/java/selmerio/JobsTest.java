package selmerio;

import static org.junit.Assert.*;
import static selmerio.Play.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each job of the game through TWMidlet's canvas, in the order a new player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * One MIDlet serves every test. The methods run in name order, and each starts from the state
     * the previous one left.
     */
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void a_menuPanels() {
        GameScreen2 m = c.menuScene;
        assertEquals(0, c.screen);
        assertEquals(0x203060, pixel(paint(), 20, 10)); // opbg behind the menu
        // Index 0 wraps to 5, the last of six entries.
        key(Canvas.UP); // wraps from start to exit
        assertEquals(5, m.menuIndex);
        int[] panels = { 0x104020, 0x102040, 0x402010 }; // help, high scores, credits
        for (int i = 0; i < 3; i++) {
            // Entries 2..4 open states 3..5. FIRE closes the panel again.
            m.menuIndex = 2 + i;
            key(Canvas.FIRE);
            assertEquals(3 + i, m.state);
            // One frame passes before the panel is drawn.
            step(1);
            assertEquals(panels[i], pixel(paint(), 5, 5));
            key(Canvas.FIRE);
            assertEquals(0, m.state);
        }
        // touch: the first tap selects a row, the second opens it
        tap(100, 170 + 20);
        assertEquals(1, m.menuIndex);
        assertEquals(0, m.state);
        tap(100, 170 + 20);
        assertEquals(2, m.state);
        tap(200, 155); // the panel's OK area
        assertEquals(0, m.state);
    }

    @Test
    public void b_options() throws Exception {
        GameScreen2 m = c.menuScene;
        m.menuIndex = 1;
        key(Canvas.FIRE);
        assertEquals(2, m.state);
        // Speed wraps from 2 to 0.
        key(Canvas.RIGHT); // speed 1 -> 2 -> 0
        key(Canvas.RIGHT);
        assertEquals(0, m.speedLevel);
        key(Canvas.DOWN);
        // Waits for the music thread. Otherwise LEFT is dropped.
        idle();
        key(Canvas.LEFT); // difficulty 1 -> 0
        assertEquals(0, m.difficultyLevel);
        tap(199, 227); // the right arrow of the difficulty row
        assertEquals(1, m.difficultyLevel);
        key(Canvas.FIRE);
        assertEquals(0, m.state);
        m.setting.Save(m);
        m.speedLevel = 2;
        // Building the store loads the saved values into m, overwriting the 2 set just above.
        new SettingsStore("/twshit", m);
        assertEquals(0, m.speedLevel);
        assertEquals(1, m.difficultyLevel);
        assertEquals(1, m.vibrateEnabled);
        // Puts the default back for the later tests.
        m.speedLevel = 1;
    }

    @Test
    public void c_music() throws Exception {
        GameScreen2 m = c.menuScene;
        // Waits up to 1800 * 50 ms = 90 s. 400 is MIDP's Player.STARTED.
        for (int i = 0; i < 1800 && (c.musicPlayer == null || c.musicPlayer.getState() != 400); i++)
            Thread.sleep(50);
        assertEquals(400, c.musicPlayer.getState()); // music.mid playing on the menu
        m.menuIndex = 1;
        key(Canvas.FIRE);
        m.rank = 2;
        idle();
        key(Canvas.LEFT); // sound off stops the music and its thread
        assertEquals(0, m.vibrateEnabled);
        assertNull(c.musicPlayer);
        assertNull(c.musicThread);
        idle();
        key(Canvas.LEFT); // and on starts it again
        for (int i = 0; i < 1800 && (c.musicPlayer == null || c.musicPlayer.getState() != 400); i++)
            Thread.sleep(50);
        assertEquals(400, c.musicPlayer.getState());
        key(Canvas.FIRE);
        // entering play stops the music and loads the two sound effects
        newGame();
        for (int i = 0; i < 1800 && c.musicThread != null; i++)
            Thread.sleep(50);
        assertNull(c.musicPlayer);
        assertNotNull(GameCanvas.sfxPlayer);
        assertNotNull(GameCanvas.sfxPlayerAlt);
        // Opens the pause menu, as in f_pauseMenu.
        tap(220, 20);
        tap(120, 166); // quit to the menu
        step(1);
        assertEquals(0, c.screen);
    }

    @Test
    public void d_playLevelOneUntilTheUnlockIsRefused() {
        Gameplay w = newGame();
        GameScreen s = c.gameScene;
        assertEquals(1, s.levelNum);
        assertEquals(5, w.lives);
        assertEquals(3, w.bombs);
        // the briefing covers the first 200 frames
        step(150);
        // Until the briefing ends, the painted screen differs from the back buffer. At frame 210
        // they match.
        assertFalse(same(paint(), s.backBuffer));
        step(60);
        assertTrue(same(paint(), s.backBuffer));
        step(15);
        // the first wave came at frame 220 and the plane fires on its own
        assertNotEquals(-1, w.laneHeads[0]);
        assertNotEquals(-1, w.shotHead);
        c.keyPressed(c.getKeyCode(Canvas.LEFT));
        int x = w.planeX;
        step(5);
        // LEFT held for 5 frames moves the plane 150, which is 30 per frame.
        assertEquals(x - 150, w.planeX);
        c.keyReleased(c.getKeyCode(Canvas.LEFT));
        key(Canvas.FIRE); // bomb
        step(1);
        assertEquals(2, w.bombs);
        // The bomb sets the shake to 30, and one frame has passed since.
        assertEquals(29, w.shakeTimer);
        // the boss of level 1 comes at its frame; killing it ends the level
        s.frame = 5755;
        w.cycleTimer = 0;
        w.planeX = 1200;
        w.lives = 5;
        assertTrue(until(5, () -> w.hud.state == 1 && !c.transition.pending));
        Unit boss = w.hud.player;
        assertEquals(16, boss.typeId);
        // Lowers the boss's health so the plane's own fire kills it within 400 frames.
        boss.health = 10;
        int score = w.score;
        assertTrue(until(400, () -> boss.health <= 0));
        step(1);
        assertTrue(w.score >= score + 5000);
        assertTrue(until(400, () -> s.quitRequested));
        assertTrue(until(400, () -> s.missionsLeft > 0 && !c.transition.pending));
        assertEquals(3, s.missionsLeft);
        assertEquals(0x505080, pixel(paint(), 20, 100)); // the purchase dialog
        // pay: the SMS stand-in refuses, the levels stay locked and the game says so
        int sent = org.microemu.cldc.sms.Connection.sent.size();
        // One message is sent. Delivery is off, so the dialog goes to state 2 and nothing unlocks.
        tap(150, 185);
        assertEquals(sent + 1, org.microemu.cldc.sms.Connection.sent.size());
        assertEquals(2, s.dialogState);
        assertEquals(3, s.missionsLeft);
        step(1);
        assertEquals(1, s.levelNum);
        // "no" ends the game at the score entry
        tap(150, 210);
        step(1);
        assertEquals(0, c.screen);
        assertEquals(1, c.menuScene.state);
        assertEquals(w.score, c.menuScene.highScore.getScore(c.menuScene.rank));
    }

    @Test
    public void e_highScoreNameEntry() throws Exception {
        GameScreen2 m = c.menuScene;
        assertEquals(1, m.state);
        int rank = m.rank;
        // Every glyph starts at 10. UP makes the first one 9, the second becomes 11, LEFT twice
        // wraps to the sixth, and DOWN makes it 11.
        key(Canvas.UP); // glyph 10 -> 9
        key(Canvas.RIGHT);
        key(Canvas.DOWN); // glyph 10 -> 11
        key(Canvas.LEFT);
        key(Canvas.LEFT); // cursor wraps to the sixth glyph
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertEquals(4, m.state);
        byte[] name = new byte[6];
        // A fresh HighScore rereads the name from the store.
        new HighScore("/selmerio", 6, m).readEntry(rank, name);
        assertArrayEquals(new byte[] { 9, 11, 10, 10, 10, 11 }, name);
        key(Canvas.FIRE);
        assertEquals(0, m.state);
    }

    @Test
    public void f_pauseMenu() {
        Gameplay w = newGame();
        GameScreen s = c.gameScene;
        step(10);
        tap(220, 20);
        assertTrue(s.menuOpen);
        assertEquals(0x606060, pixel(paint(), 80, 141));
        int f = s.frame;
        step(10);
        // The frame count stays still while the pause menu is open.
        assertEquals(f, s.frame); // paused
        tap(98, 166); // sound off, then on
        assertEquals(0, c.menuScene.vibrateEnabled);
        tap(98, 166);
        assertEquals(1, c.menuScene.vibrateEnabled);
        tap(140, 166); // resume
        assertFalse(s.menuOpen);
        step(1);
        assertEquals(f + 1, s.frame);
        tap(220, 20);
        tap(120, 166); // quit
        step(1);
        assertEquals(0, c.screen);
        assertEquals(0x203060, pixel(paint(), 20, 10));
    }

    @Test
    public void g_optionsOfAnotherSizeAreReplacedInPlace() throws Exception {
        GameScreen2 m = c.menuScene;
        // Overwrites the options record with 2 bytes. Loading must replace it in place with the
        // defaults and not flag an error.
        RecordStore.openRecordStore("/twshit", false).setRecord(1, new byte[2], 0, 2);
        new SettingsStore("/twshit", m);
        assertFalse(m.storageError);
        assertEquals(1, m.speedLevel);
        assertEquals(1, m.difficultyLevel);
    }

    @Test
    public void z_exitKeepsTheOptions() throws Exception {
        c.menuScene.speedLevel = 2;
        c.menuScene.menuIndex = 5;
        // Index 5 is exit, which saves the options. Byte 0 is the speed.
        key(Canvas.FIRE);
        byte[] rec = RecordStore.openRecordStore("/twshit", false).getRecord(1);
        assertEquals(2, rec[0]);
    }

    /** LEFT in the options is not taken while the music thread is busy with a command. */
    static void idle() throws InterruptedException {
        // 4500 * 20 ms = 90 s.
        for (int i = 0; i < 4500 && !c.musicIdle; i++) // up to 90 s on a busy machine
            Thread.sleep(20);
    }

    static boolean same(javax.microedition.lcdui.Image a, javax.microedition.lcdui.Image b) {
        // Compares every pixel of the 240x320 screen.
        int[] p = new int[240 * 320], q = new int[240 * 320];
        a.getRGB(p, 0, 240, 0, 0, 240, 320);
        b.getRGB(q, 0, 240, 0, 0, 240, 320);
        return java.util.Arrays.equals(p, q);
    }
}
