/*
 * Checks the game's rules through Play's static helpers. begin starts the game once, and each test
 * loads a mission before acting, so it does not depend on state left by the others. unit finds the
 * first active actor of a kind. won runs up to 30 single steps and counts a change of level index
 * as the mission being won. Damage goes in through takeHit, and the tests read the results from
 * the level's counters.
 */
package JalroRen;

import static JalroRen.Play.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    /**
     * Runs once for the whole class, so the seeded Random is shared by every test.
     */
    @BeforeClass
    public static void begin() throws Exception {
        start();
        takeOver();
        // a fixed seed: the enemies' random moves could otherwise walk into the respawned hero
        set(level, "random", new java.util.Random(1));
    }

    /**
     * Returns null when no active actor of that kind is left.
     */
    private static Actor unit(int kind) throws Exception {
        for (Actor u : units())
            if (!u.isInactive() && u.kind == kind)
                return u;
        return null;
    }

    /**
     * Any change of levelIndex within the 30 steps counts as a win, which means the next mission
     * was loaded.
     */
    private static boolean won(int mission) {
        for (int i = 0; i < 30; i++) {
            step(1);
            if (GameLevel.levelIndex != mission)
                return true;
        }
        return false;
    }

    @Test
    public void eachMissionIsWonByItsOwnRule() throws Exception {
        // 2: the sentry post (kind 3) destroyed
        mission(1);
        assertFalse(won(1));
        for (Cat e : enemies())
            if (e.kind == 3)
                e.takeHit(40, 0);
        // 40 damage to each kind 3 enemy destroys it, so the mission advances.
        assertTrue(won(1));
        // 3: every soldier dead
        mission(2);
        // Killing only the kind 1 enemies is not enough; the kind 2 enemies must die too.
        for (Cat e : enemies())
            if (e.kind == 1)
                e.takeHit(10, 0);
        assertFalse(won(2));
        for (Cat e : enemies())
            if (e.kind == 2)
                e.takeHit(10, 0);
        assertTrue(won(2));
        // 4: the bunker (kind 4) destroyed
        mission(3);
        for (Cat e : enemies())
            if (e.kind == 4)
                e.takeHit(100, 0);
        assertTrue(won(3));
        // 5: the tank keeps its 200 hp, then is destroyed
        mission(4);
        Actor tank = unit(0x6B);
        // 199 damage leaves the tank at 1 of its 200 hp. The final 1 damage destroys it.
        tank.takeHit(199, 0);
        assertFalse(won(4));
        tank.takeHit(1, 0);
        assertTrue(won(4));
        // 6: four keys collected
        mission(5);
        Actor last = null;
        // Hits every kind 0x69 box except the last with type 1 damage. After those three, bombs
        // reads 3 and the mission is not yet won.
        for (Actor u : units())
            if (!u.isInactive() && u.kind == 0x69) {
                if (last != null)
                    last.takeHit(10, 1);
                last = u;
            }
        assertEquals(3, level.bombs);
        assertFalse(won(5));
        last.takeHit(10, 1);
        assertTrue(won(5));
    }

    @Test
    public void fireNeedsGoldAndThrowNeedsGrenades() throws Exception {
        mission(0);
        Cat hero = hero();
        // With no gold, command 4 does nothing and gold stays 0. With 2 gold, a single step spends
        // one.
        level.gold = 0;
        hero.setCommand(4);
        step(3);
        assertEquals(0, level.gold);
        level.gold = 2;
        hero.setCommand(4);
        step(1);
        assertEquals(1, level.gold);
        step(12);
        // With a budget of 0, command 5 makes no 0x68 unit. A budget of 1 is spent and the unit
        // appears.
        level.budget = 0;
        hero.setCommand(5);
        step(3);
        assertEquals(0, level.budget);
        assertNull(unit(0x68));
        level.budget = 1;
        hero.setCommand(5);
        step(1);
        assertEquals(0, level.budget);
        assertNotNull(unit(0x68));
    }

    @Test
    public void aGrenadeLeavesFromTheSideTheHeroFaces() throws Exception {
        // way is 1 and then -1. The grenade must land more than 6 pixels from the hero on the side
        // it faces.
        for (int way = 1; way >= -1; way -= 2) {
            mission(0);
            Cat hero = hero();
            hero.flipped = way < 0;
            hero.setCommand(5);
            step(1);
            assertTrue((unit(0x68).x - hero.x) * way > 6);
        }
    }

    @Test
    public void boxesPayByTheirPowerWithinLimits() throws Exception {
        mission(0);
        Actor box = unit(0x69);
        int[] before = { level.gold, level.budget, level.lives, level.bombs };
        // Each power from 1 to 5 is given once, in a box freshly reset and spawned at (100, 100).
        // Together they add 10 gold, 3 budget, 1 life and 1 bomb and set energy to 20.
        for (int power = 1; power <= 5; power++) {
            box.reset();
            box.spawn(100, 100, 0x69, power);
            box.takeHit(10, 1);
        }
        assertEquals(before[0] + 10, level.gold);
        assertEquals(before[1] + 3, level.budget);
        assertEquals(20, level.energy);
        assertEquals(before[2] + 1, level.lives);
        assertEquals(before[3] + 1, level.bombs);
        // At 9 lives, a power 4 box adds none.
        level.lives = 9;
        box.reset();
        box.spawn(100, 100, 0x69, 4);
        box.takeHit(10, 1);
        assertEquals(9, level.lives);
        // a box already taken pays nothing more
        box.takeHit(10, 1);
        assertEquals(9, level.lives);
    }

    @Test
    public void damageCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
        mission(0);
        Cat hero = hero();
        // Energy runs 20 to 15 to 0. At 0 the hero goes to state 8, and 12 steps later it has lost
        // a life, energy is back to 20 and the hero is at the level's start x.
        hero.takeHit(5, 0);
        assertEquals(15, level.energy);
        hero.takeHit(15, 0);
        assertEquals(0, level.energy);
        assertEquals(8, hero.state);
        step(12);
        assertEquals(2, level.lives);
        assertEquals(20, level.energy);
        assertEquals(level.heroX, hero.x);
        // no life left: the failure lines, then the game is over
        level.lives = 0;
        shown.clear();
        hero.takeHit(20, 0);
        boolean ended = false;
        // step returns true once the game has ended. Up to 20 steps are allowed.
        for (int i = 0; i < 20 && !ended; i++)
            ended = step(1);
        assertTrue(ended);
        assertTrue(shown.contains("\u4efb\u52a1\u5931\u8d25"));
    }

    @Test
    public void aPushedBouncerStandsStillWhenItsMissionIsLoadedAgain() throws Exception {
        mission(4);
        // After a push and 30 steps, reloading the mission must bring the bouncer back at rest, so
        // its x does not change over 12 steps.
        unit(0x66).takeHit(1, 1);
        step(30);
        mission(4);
        Actor bouncer = unit(0x66);
        int x = bouncer.x;
        step(12);
        assertEquals(x, bouncer.x);
    }

    @Test
    public void aBouncerSavedMidRollEndsItsRollWhenLoaded() throws Exception {
        mission(4);
        // Saved 3 steps into its roll. After loading, 6 more steps bring it at least to the target
        // it had when saved.
        unit(0x66).takeHit(1, 1);
        step(3);
        int target = unit(0x66).targetX;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        level.writeState(new DataOutputStream(bytes));
        mission(4);
        assertTrue(level.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        step(6);
        assertTrue(unit(0x66).x >= target);
    }

    @Test
    public void savedStateRoundTripsWithFramesAndPastTheMapEdgeIsBlocked() throws Exception {
        mission(4);
        level.gold = 42;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        level.writeState(new DataOutputStream(bytes));
        Cat hero = hero();
        int x = hero.x;
        mission(0);
        // Loading from mission 0 restores mission 4 with its gold, hero x and the tank's full 200
        // hp.
        assertTrue(level.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        assertEquals(4, GameLevel.levelIndex);
        assertEquals(42, level.gold);
        assertEquals(x, hero.x);
        assertFalse(hero.isInactive());
        assertEquals(200, unit(0x6B).hp);
        // A fresh GameLevel given this 8-byte stream reports false instead of throwing.
        assertFalse(new GameLevel(null, c).readState(new DataInputStream(new ByteArrayInputStream(new byte[8]))));
        // x equal to mapPixelWidth is one pixel past the last column, and reads as blocked.
        assertEquals(GameLevel.CELL_BLOCKED, level.cellTypeAt(GameLevel.mapPixelWidth, 100));
    }
}
