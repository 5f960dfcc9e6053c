import static org.junit.Assert.*;

import org.junit.Test;

/** The runner's rules: queued actions clear obstacles, missed ones cost health; fever on '0'. */
public class RunnerRulesTest
{
    @Test
    public void queuedHopClearsAnObstacleAndAMissCosts() throws Exception
    {
        Play.start();
        Play.toMainMenu();
        Play.key(-5);
        Play.key(-5);
        Play.key(-5);
        Play.key(35);
        while(GameCanvas.gameState == 9)
            Play.key(-5);
        GameCanvas.tutorialOn = 0;
        // Obstacles are placed only once zoom is at 6 and the fade has ended.
        assertTrue(Play.waitFor(() -> GameCanvas.zoomLevel == 6 && !GameCanvas.fading));

        // an obstacle 6 columns ahead, hopped with '4': no damage, a clean pass
        int col = (GameCanvas.scrollColumn + 6) % 48;
        // Value 10 in terrain row 0 is an obstacle. Columns wrap at 48.
        GameCanvas.terrain[0][col] = 10;
        // '4' (key code 52) queues a hop into noteQueue, a ring of 15 read from noteHead.
        Play.key(52);
        int slot = -1;
        // A later match overwrites slot, so slot ends as the hop's last position ahead of
        // noteHead.
        for(int i = 0; i < 15; i++)
            if(GameCanvas.noteQueue[(GameCanvas.noteHead + i) % 15] == 4)
                slot = i;
        assertTrue("the hop is queued before the obstacle", slot >= 1);
        int health = GameCanvas.health;
        assertTrue(Play.waitFor(() -> GameCanvas.playerState == 2));
        // until the obstacle's column has scrolled past (up to 23 columns behind)
        assertTrue(Play.waitFor(() -> (GameCanvas.scrollColumn + 47 - col) % 48 < 23));
        // Cleared so the obstacle does not come round again after the 48-column wrap.
        GameCanvas.terrain[0][col] = 0;
        assertEquals(health, GameCanvas.health);
        assertEquals(1, GameCanvas.hitStreak);

        // the same obstacle without a key: a crash of 120
        int col2 = (GameCanvas.scrollColumn + 6) % 48;
        GameCanvas.terrain[0][col2] = 10;
        // crash() sets playerState first, then health, then hitStreak
        assertTrue(Play.waitFor(() -> GameCanvas.playerState == 1 && GameCanvas.hitStreak == 0));
        assertEquals(health - 120, GameCanvas.health);
        assertEquals(0, GameCanvas.hitStreak);
        GameCanvas.terrain[0][col2] = 0;

        // '0' needs a full fever gauge
        Play.key(48);
        assertEquals(0, GameCanvas.feverState);
        GameCanvas.feverGauge = 100;
        Play.key(48);
        assertTrue(GameCanvas.feverState > 0);
        assertEquals(0, GameCanvas.controlEnabled);
        // A low gauge makes fever end soon. Control comes back when it does.
        GameCanvas.feverGauge = 10;
        assertTrue("fever drains the gauge and ends", Play.waitFor(() -> GameCanvas.feverState == 0));
        assertEquals(1, GameCanvas.controlEnabled);

        // no health left: the continue screen, which restarts the stage
        GameCanvas.health = 0;
        assertTrue(Play.waitFor(() -> GameCanvas.hasContinue == 1));
        Play.key(-5);
        assertEquals(6, GameCanvas.gameState);
        Play.key(-5);
        assertEquals(1, GameCanvas.gameState);
        // A restarted stage begins again at 240 health.
        assertEquals(240, GameCanvas.health);
    }
}
