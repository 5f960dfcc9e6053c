/*
 * Tests LevelScreen's rules directly, without the game loop, along with Progress purchases and
 * RecordStore's high-score list. The MIDlet is booted once for the class, and its canvas is shared
 * by every level built here. Each test sets a level's arrays (shots, enemies, bullets, charge) by
 * hand, calls checkHits or update, and asserts on lives, score and charge. Static state is also
 * shared between tests: GameCanvas.selected, GameCanvas.progress, RecordStore.lastScore and the
 * in-memory record store.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Hits and lives, bomb charge, level end, purchases, the high-score list and saved progress. */
public class RulesTest extends Harness {
    /**
     * level() passes the booted canvas to each LevelScreen, so the boot has to run before any
     * test.
     */
    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    /**
     * Builds a fresh 240x320 level on plane 1, then sets the level number and starts it; the hit
     * sums below count on plane 1's damage of 4.
     */
    static LevelScreen level(int number) {
        LevelScreen level = new LevelScreen(240, 320, new InputHandler(240, 320, 2), canvas, new Buffer(240, 320, 30, canvas));
        level.setPlane(1);
        level.setLevel(number);
        level.start();
        return level;
    }

    @Test
    public void hitsCostLivesUntilGameOver() {
        LevelScreen level = level(0);
        // Player positions are read with >> 6, which divides by 64 to get pixels; the 5-pixel
        // offsets put the point inside the plane.
        int px = (level.playerX >> 6) + 5;
        int py = (level.playerY >> 6) - 5;
        // A shot inside the plane costs a life; a second one at once does not.
        level.shotOn[0] = level.shotOn[1] = true;
        level.shotX[0] = level.shotX[1] = px;
        level.shotY[0] = level.shotY[1] = py;
        // The first shot costs a life (3 to 2) and sets invulnerable, so the second shot at the
        // same spot takes no life; both shots are still switched off.
        level.checkHits();
        assertEquals(2, level.lives);
        assertFalse(level.shotOn[0] || level.shotOn[1]);
        // A shot beside the plane misses.
        level.invulnerable = 0;
        level.shotOn[2] = true;
        level.shotX[2] = px + 30;
        level.shotY[2] = py;
        level.checkHits();
        assertEquals(2, level.lives);
        // An enemy flying into the plane is destroyed and costs a life.
        level.enemyHp[0] = 5;
        level.enemyX[0] = px;
        level.enemyY[0] = py;
        level.checkHits();
        assertEquals(0, level.enemyHp[0]);
        assertEquals(1, level.lives);
        // Plane 1 hits for 4: an enemy of strength 6 takes two bullets.
        level.enemyHp[1] = 6;
        level.enemyX[1] = 100;
        level.enemyY[1] = 40;
        level.bulletOn[5] = level.bulletOn[6] = true;
        level.bulletX[5] = level.bulletX[6] = 110;
        level.bulletY[5] = level.bulletY[6] = 50;
        int score = level.score;
        // Two bullets of 4 make 8, which is at least 6, so the enemy dies and the score rises by
        // 100.
        level.checkHits();
        assertEquals(score + 100, level.score);
        // The last life lost is game over; update ends after the closing frames.
        level.invulnerable = 0;
        // Enemy 0 is still over the plane, so giving it strength again takes the last life (1 to
        // 0).
        level.enemyHp[0] = 5;
        level.checkHits();
        assertTrue(level.gameOver);
        assertEquals(level.score, RecordStore.lastScore);
        int frames = 0;
        // update returns true through the closing frames, and false once they are done.
        while (level.update())
            frames++;
        assertEquals(59, frames);
    }

    @Test
    public void bombChargeRisesWithKillsAndKey5NeedsFive() {
        LevelScreen level = level(0);
        for (int i = 0; i < 3; i++) {
            level.enemyHp[i] = 1;
            level.enemyY[i] = 50;
            level.enemyX[i] = 20 + 60 * i;
        }
        level.bombCharge = 4;
        // The key-5 flag is set straight on the input handler rather than sent through the
        // display.
        level.input.digitKeys[5] = true;
        level.update();
        assertEquals(4, level.bombCharge);
        assertEquals(3, level.enemiesLeft());
        level.bombCharge = 8;
        level.input.digitKeys[5] = true;
        level.update();
        // 8 - 5 + 3 destroyed.
        assertEquals(6, level.bombCharge);
        // A kill adds no charge above 9.
        level.bombCharge = 9;
        level.enemyHp[0] = 1;
        level.enemyX[0] = 20;
        level.enemyY[0] = 50;
        // Placed at 25,55, the bullet falls inside the enemy at 20,50, so the kill happens without
        // a bomb.
        level.bulletOn[0] = true;
        level.bulletX[0] = 25;
        level.bulletY[0] = 55;
        level.checkHits();
        assertEquals(0, level.enemyHp[0]);
        assertEquals(9, level.bombCharge);
    }

    @Test
    public void clearedLevelGoesOnAndTheFifthCompletesTheGame() {
        GameCanvas.selected = 1;
        LevelScreen level = level(2);
        // Marking every wave as sent makes the next update treat the level as cleared and start
        // the 40-frame timer.
        level.wavesSent = level.waves;
        level.update();
        // Clearing level index 2 saves 3 in slot 1, the index plus one; the fifth level (index 4)
        // saves 5.
        assertEquals(3, canvas.records.getValue(1));
        assertEquals(40, level.clearTimer);
        for (int i = 0; i < 40; i++)
            assertTrue(level.update());
        assertEquals(3, level.level);
        assertEquals(0, level.wavesSent);
        assertEquals(5, level.waves);
        level.level = 4;
        level.wavesSent = level.waves;
        level.update();
        assertTrue(level.gameCompleted);
        assertEquals(5, canvas.records.getValue(1));
        // A lower level later does not lower the saved best.
        canvas.recordScore(0);
        assertEquals(5, new RecordStore().getValue(1));
    }

    @Test
    public void purchasesAreRefusedUnlessTheSmsGoesOut() {
        Progress progress = GameCanvas.progress;
        assertTrue(progress.isUnlocked(0));
        // Items 0 and 3 start unlocked; every other item stays locked, and pay returns false while
        // messages are not delivered.
        assertTrue(progress.isUnlocked(3));
        for (int i = 1; i < 8; i++) {
            if (i != 3) {
                assertFalse(progress.isUnlocked(i));
                assertFalse(progress.pay(i));
            }
        }
        Connection.setDelivering(true);
        assertTrue(progress.pay(2));
        // Delivery is switched off again so that later purchases are refused.
        Connection.setDelivering(false);
        progress.unlocked[2] = true;
        progress.save();
        // reset installs a new Progress read back from the store, so the saved flag for item 2
        // survives.
        Progress.reset();
        assertNotSame(progress, GameCanvas.progress);
        assertTrue(GameCanvas.progress.isUnlocked(2));
        assertFalse(GameCanvas.progress.isUnlocked(1));
    }

    @Test
    public void highScoresKeepTheBestFiveInOrder() {
        RecordStore records = new RecordStore();
        // A count of 0 empties the list before the scores are added.
        records.count = 0;
        RecordStore.lastScore = 0;
        assertFalse(RecordStore.isNewHighScore());
        RecordStore.lastScore = 10;
        assertTrue(RecordStore.isNewHighScore());
        int scores[] = {300, 100, 500, 200, 400, 50, 600};
        for (int i = 0; i < scores.length; i++)
            records.addScore(scores[i], "P" + i);
        assertEquals(5, records.count);
        String order = "";
        for (int i = 0; i < records.count; i++)
            order += records.getScore(i) + records.getName(i) + " ";
        // Only the best five are kept, lowest first, so 50 and 100 are dropped.
        assertEquals("200P3 300P0 400P4 500P2 600P6 ", order);
        RecordStore.lastScore = 200;
        // A score equal to the lowest kept (200) is not new; 201 is.
        assertFalse(RecordStore.isNewHighScore());
        RecordStore.lastScore = 201;
        assertTrue(RecordStore.isNewHighScore());
        // Saved and read back with the values.
        records.setValue(4, 7734);
        records.save();
        RecordStore read = new RecordStore();
        assertEquals(7734, read.getValue(4));
        assertEquals(5, read.count);
        assertEquals("P6", read.getName(4));
        assertEquals("200", read.getScore(0));
    }
}
