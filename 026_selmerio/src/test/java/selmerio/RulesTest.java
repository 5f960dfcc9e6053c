package selmerio;

import static org.junit.Assert.*;
import static selmerio.Play.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules play rests on: hits and damage, the bomb, extra lives, game over, bosses, high scores. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    static Gameplay w;

    /**
     * One game is shared by every test, and the tests run in name order.
     */
    @BeforeClass
    public static void boot() throws Exception {
        start();
        w = newGame();
        step(80); // past the plane's entry
        // After 80 frames the entry is over. A cycleTimer of 0 means the plane is ready.
        assertEquals(0, w.cycleTimer);
    }

    /** A fresh field with no units, shots or bullets, the plane at its start and ready. */
    static void clear() {
        w.reset();
        w.lives = 5;
        w.cycleTimer = 0;
        w.bombs = 3;
        w.planeY = 2800;
    }

    static Unit unitAt(int rid, int x, int y) {
        // The slot is read before spawning, because the new unit takes the laneIndex slot.
        byte slot = w.laneIndex;
        w.spawnUnit(rid, x, y, 1000, 2000, 0, 0); // its pattern waits 1000 frames
        return w.bullets[slot];
    }

    @Test
    public void a_collisionsAndDamage() {
        clear();
        // an air unit flying into the plane takes 100 and starts the plane's loss of a life
        Unit u = unitAt(0, w.planeX, w.planeY);
        Unit.update(w, u);
        // Health of 20 less 100 leaves -80.
        assertEquals(20 - 100, u.health);
        assertEquals(1, w.cycleTimer);
        step(23);
        // The loss takes effect within 23 frames: 5 lives become 4.
        assertEquals(4, w.lives);

        clear();
        // an enemy bullet on the plane does the same and is gone
        Enemy.spawnBullet(w, 0, w.planeX, w.planeY, 0, 1, 0, 0, 0);
        Enemy.update(w, w.enemies[w.enemyHead]);
        assertEquals(1, w.cycleTimer);
        // -1 marks an empty list.
        assertEquals(-1, w.enemyHead);

        clear();
        // a beam of power 10 takes 10 from a 20-health unit above the plane and is used up
        u = unitAt(0, w.planeX, w.planeY - 400);
        Unit.update(w, u);
        Shot2.spawn(w, (byte) 0, (short) 0, (short) -180);
        Shot2 b = w.shots[w.shotHead];
        // At most 10 steps. The loop stops once the shot is unlinked.
        for (int i = 0; i < 10 && w.shotHead != -1; i++)
            Shot2.step(w, b);
        assertEquals(10, u.health);
        assertTrue(u.paused);
        assertEquals(-1, w.shotHead);
        // a second beam kills it: the unit's score is added once, on its first dead frame
        Shot2.spawn(w, (byte) 0, (short) 0, (short) -180);
        for (int i = 0; i < 10 && w.shotHead != -1; i++)
            Shot2.step(w, w.shots[w.shotHead]);
        assertEquals(0, u.health);
        int score = w.score;
        // Two updates of the dead unit add its score only once.
        Unit.update(w, u);
        Unit.update(w, u);
        assertEquals(score + 100, w.score);

        clear();
        // a homing shot hits within the unit's hit box (half 100 by 100) plus its own 80
        u = unitAt(0, 1200, 1000);
        Unit.update(w, u);
        Shot.spawn(w, (byte) 0, 0, 0);
        Shot h = w.particles[w.particleHead];
        // An offset of 170 is inside the 100 + 80 = 180 reach. The hit takes 8, leaving 12.
        h.posX = 1200 + 170;
        h.posY = 1000 + 170;
        assertTrue(Shot.checkHit(w, h));
        assertEquals(12, u.health);
        Shot.spawn(w, (byte) 0, 0, 0);
        h = w.particles[w.particleHead];
        h.posX = 1200 + 190;
        h.posY = 1000;
        assertFalse(Shot.checkHit(w, h));
    }

    @Test
    public void b_bomb() {
        clear();
        Enemy.spawnBullet(w, 0, 600, 600, 20, 0, 0, 0, 0);
        Enemy.spawnBullet(w, 1, 900, 600, 20, 0, 0, 0, 0);
        Unit u = unitAt(0, 1200, 2000);
        Unit.update(w, u);
        w.triggerBomb();
        assertEquals(2, w.bombs);
        assertEquals(-1, w.enemyHead); // every enemy bullet is gone
        assertEquals(30, w.shakeTimer);
        int shots = 0;
        for (byte i = w.shotHead; i != -1; i = w.shots[i].next)
            shots++;
        // The bomb spawns 10 shots.
        assertEquals(10, shots);
        // while the screen shakes no enemy fires
        assertEquals(0, Enemy.spawnBullet(w, 0, 600, 600, 20, 1, 5, 0, 0));
        assertEquals(-1, w.enemyHead);
        for (int i = 0; i < 20; i++)
            for (byte j = w.shotHead; j != -1;) {
                // next is read first, because stepping may unlink the shot.
                byte n = w.shots[j].next;
                Shot2.step(w, w.shots[j]);
                j = n;
            }
        assertTrue(u.health <= 0); // the bomb's shots hit for 60
        // no bomb is left to drop, nor while the plane is going down
        w.bombs = 0;
        w.triggerBomb();
        assertEquals(0, w.bombs);
        w.bombs = 2;
        // A nonzero cycleTimer means the plane is going down.
        w.cycleTimer = 5;
        w.triggerBomb();
        assertEquals(2, w.bombs);
    }

    @Test
    public void c_extraLifeEvery20000() {
        clear();
        // 19950 to 20050 crosses 20000 and gives one life. 20250 crosses no step.
        w.score = w.lastScore = 19950;
        w.score += 100;
        w.checkExtraLife();
        assertEquals(6, w.lives);
        w.score += 200;
        w.checkExtraLife();
        assertEquals(6, w.lives);
        w.score += 40000; // past two steps at once: still one life
        w.checkExtraLife();
        assertEquals(7, w.lives);
    }

    @Test
    public void d_bossesEndTheLevelsOnceUnlocked() {
        clear();
        GameScreen s = c.gameScene;
        org.microemu.cldc.sms.Connection.setDelivering(true);
        int sent = org.microemu.cldc.sms.Connection.sent.size();
        // Each frame is set one early, so the next step reaches the boss frame.
        int[] frames = { 5755, 6100, 6700 };
        int[] bosses = { 16, 46, 47 };
        for (int lv = 1; lv <= 3; lv++) {
            assertEquals(lv, s.levelNum);
            s.frame = frames[lv - 1] - 1;
            w.lives = 9;
            assertTrue(until(3, () -> w.hud.state == 1 && !c.transition.pending));
            assertEquals(bosses[lv - 1], w.hud.player.typeId);
            w.hud.player.health = 0;
            if (lv == 1) {
                assertTrue(until(800, () -> s.missionsLeft > 0 && !c.transition.pending));
                // With delivery on, one tap sends 3 messages and unlocks everything.
                tap(150, 185); // pay: with a network the three locked slots are bought
                assertEquals(sent + 3, org.microemu.cldc.sms.Connection.sent.size());
                assertEquals(0, s.missionsLeft);
            }
            if (lv < 3) {
                final int next = lv + 1;
                assertTrue(until(800, () -> s.levelNum == next && !c.transition.pending && !c.pendingStart));
                // A new level restarts the frame count at 0.
                assertEquals(0, s.frame);
            }
        }
        assertTrue(until(800, () -> c.screen == 0));
        assertEquals(1, c.menuScene.state);
        assertEquals(w.score, c.menuScene.highScore.getScore(c.menuScene.rank));
        byte[] flags = new byte[5];
        new UnlockStore("/twpay", c.menuScene).copyTo(flags);
        assertArrayEquals(new byte[] { 1, 1, 1, 1, 1 }, flags);
        // Turns delivery off again for the later tests.
        org.microemu.cldc.sms.Connection.setDelivering(false);
        // The first FIRE ends the name entry and the second closes the table.
        key(javax.microedition.lcdui.Canvas.FIRE);
        key(javax.microedition.lcdui.Canvas.FIRE);
    }

    @Test
    public void e_gameOverGoesToTheScoreTable() {
        w = newGame();
        assertEquals(1, c.gameScene.levelNum);
        w.lives = 0;
        // With no lives left, starting a loss leads to game over.
        w.cycleTimer = 1;
        w.score = 50;
        assertTrue(until(30, () -> w.gameOverTimer > 0));
        assertTrue(until(250, () -> c.screen == 0));
        assertEquals(1, c.menuScene.state); // name entry for the placed score
    }

    @Test
    public void f_highScoreTable() {
        HighScore t = c.menuScene.highScore;
        t.resetRecords();
        byte[] a = { 1, 2, 3, 4, 5, 6 };
        assertEquals(0, t.insertScore(500, a));
        assertEquals(0, t.insertScore(900, a));
        assertEquals(1, t.insertScore(700, a));
        // The table is now 900, 700, 500, 500.
        assertEquals(3, t.insertScore(500, a)); // an equal score goes below
        for (int i = 0; i < 6; i++)
            t.insertScore(1000 + i, a);
        assertEquals(500, t.getScore(9));
        // 10 means the score was not placed.
        assertEquals(10, t.insertScore(100, a)); // not placed: nothing written
        assertEquals(500, t.getScore(9));
        t.writeEntry(2, new byte[] { 7, 7, 7, 7, 7, 7 });
        HighScore again = new HighScore("/selmerio", 6, c.menuScene);
        byte[] name = new byte[6];
        again.readEntry(2, name);
        assertArrayEquals(new byte[] { 7, 7, 7, 7, 7, 7 }, name);
        assertEquals(1005, again.getScore(0));
        assertEquals(500, again.getScore(9));
        assertEquals(0, again.getScore(10)); // outside the table
    }

    @Test
    public void g_aScoreTableOfAnotherSizeIsReplacedInPlace() throws Exception {
        // A 4-byte record of another size is replaced in place with an empty table.
        RecordStore.openRecordStore("/selmerio", false).setRecord(1, new byte[4], 0, 4);
        HighScore t = new HighScore("/selmerio", 6, c.menuScene);
        assertFalse(c.menuScene.storageError);
        assertEquals(0, t.getScore(0));
    }
}
