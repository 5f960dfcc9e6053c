/*
 * Tests GameWorld's rules directly while the canvas stays in its menu. Each test calls startGame
 * and places monsters with reset(column, row, …). It advances time only by calling update through
 * tick, and sets or reads private fields through Play. Scores, combos, lives, level changes and
 * map cells are checked after a counted number of steps.
 */
package TeldeVio;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameWorld's rules, driven tick by tick while the canvas idles in its menu. */
public class RulesTest {
    static GameWorld w;

    @BeforeClass
    public static void setUp() throws Exception {
        Play.start();
        Play.toMenu();
        w = Play.world();
    }

    static Cat monster(int i) throws Exception {
        return ((Cat[]) Play.get(w, "monsters"))[i];
    }

    static Creature hero() throws Exception {
        return (Creature) Play.get(w, "hero");
    }

    /**
     * One update call is one world step. The return value is ignored here; the hero-hit test reads
     * it as the game-over signal.
     */
    static void tick(int n) {
        for (int i = 0; i < n; i++)
            w.update(null);
    }

    /**
     * A ball at this height falls inside the monster's box, so a hit depends only on x.
     */
    static int centreY(Cat m) {
        return m.getY() + m.getFrameHeight() / 2;
    }

    @Test
    public void fiveHitsFreezeAMonster() throws Exception {
        w.startGame();
        Cat m = monster(1);
        // Column 5 on row 8, the floor row used throughout these tests.
        m.reset(5, 8, 0, Cat.DIR_LEFT);
        assertTrue(w.snowballHits(m.getX(), centreY(m), 0));
        assertEquals(Cat.STATE_STUNNED, m.getState());
        // The first hit stuns. This loop's four hits leave the monster stunned, and the single hit
        // after them puts it to sleep.
        for (int i = 0; i < 4; i++)
            w.snowballHits(m.getX(), centreY(m), 0);
        assertEquals(Cat.STATE_STUNNED, m.getState());
        w.snowballHits(m.getX(), centreY(m), 0);
        assertEquals(Cat.STATE_SLEEP, m.getState());
        // a ball beside the monster misses it
        assertFalse(w.snowballHits(m.getX() + 30, centreY(m), 0));
    }

    @Test
    public void kickedMonsterRollsAndKnocksOthersOutWithCombo() throws Exception {
        w.startGame();
        Cat a = monster(0), b = monster(1);
        Creature h = hero();
        // Sets the hero to face left, so the kick below goes toward the monsters placed in columns
        // 1 and 0.
        Play.set(h, "facing", 0);
        // hero at column 2 of the floor row, facing left after the start; two monsters to its left
        a.reset(1, 8, 0, Cat.DIR_LEFT);
        a.setState(Cat.STATE_SLEEP);
        b.reset(0, 8, 1, Cat.DIR_LEFT);
        // Only these two monsters are counted as left.
        Play.set(w, "monstersLeft", 2);
        // Moving while next to the sleeping monster kicks it, so it starts to roll.
        h.moveInDirection(3);
        assertEquals(Cat.STATE_ROLL, a.getState());
        // Three steps are enough for the roller to reach b, one column further left.
        tick(3);
        assertEquals(Cat.STATE_EXIT, b.getState());
        assertEquals(1, Play.get(w, "combo"));
        // Fifty steps let both monsters finish leaving; after that the combo is back to 0 and each
        // kill has added 100.
        tick(50);
        assertEquals(Cat.STATE_INACTIVE, b.getState());
        assertEquals(Cat.STATE_INACTIVE, a.getState());
        // 100 for the knocked-out monster, 100 for the roller at its end
        assertEquals(200, w.getScore());
        assertEquals(2, Play.get(w, "kills"));
        assertEquals(0, Play.get(w, "combo"));
    }

    @Test
    public void rolledMonsterDropsThroughAOneTileHole() throws Exception {
        w.startGame();
        // Index 2 is level 3, which the comment below describes.
        w.loadLevel(2);
        // Deactivating all eight monsters leaves only m moving, so the only y change can come from
        // m falling.
        for (int i = 0; i < 8; i++)
            monster(i).setState(Cat.STATE_INACTIVE);
        Play.set(w, "monstersLeft", 5);
        // level 3: the floor under row 5 has a one-tile hole at column 4
        Cat m = monster(0);
        m.reset(6, 6, 0, Cat.DIR_LEFT);
        m.startJump(Cat.DIR_LEFT);
        int y = m.getY();
        // Steps at most 60 times and stops as soon as the monster's y changes.
        for (int i = 0; i < 60 && m.getY() == y; i++)
            tick(1);
        assertTrue(m.getY() > y);
    }

    @Test
    public void secondKnockOutOfOneRollIsACombo() throws Exception {
        w.startGame();
        Cat a = monster(0), b = monster(1);
        b.reset(3, 8, 0, Cat.DIR_LEFT);
        a.reset(3, 6, 1, Cat.DIR_LEFT);
        // Two hits with the same roll arguments: the second knock-out raises the combo to 2.
        w.rollHit(b.getX(), b.getY(), Cat.DIR_RIGHT, 0, 0);
        w.rollHit(a.getX(), a.getY(), Cat.DIR_RIGHT, 0, 0);
        assertEquals(Cat.STATE_EXIT, a.getState());
        assertEquals(2, Play.get(w, "combo"));
        assertEquals(100, w.getScore());
    }

    @Test
    public void heroHitLosesALifeAndTheLastEndsTheGame() throws Exception {
        w.startGame();
        for (int i = 0; i < 8; i++)
            monster(i).setState(Cat.STATE_INACTIVE);
        Play.set(w, "monstersLeft", 5);
        Creature h = hero();
        int x = h.getX(), y = h.getY();
        // The hero has to move first, so that the checks after the respawn can show it was put
        // back at the saved x and y.
        h.moveInDirection(1);
        h.moveInDirection(1);
        tick(6);
        assertNotEquals(x, h.getX());
        assertTrue(w.hitMonster(h.getX(), h.getY() + 5));
        // Forty steps cover the death and respawn, which cost one life, 3 becomes 2.
        tick(40);
        assertEquals(2, Play.get(w, "lives"));
        assertEquals(x, h.getX());
        assertEquals(y, h.getY());
        // a ball that passes above the hero does not hit
        assertFalse(w.hitMonster(h.getX(), h.getY() - 10));
        Play.set(w, "lives", 1);
        w.hitMonster(h.getX(), h.getY() + 5);
        boolean over = false;
        // Steps up to 40 times, stopping on the first update that returns true.
        for (int i = 0; i < 40 && !over; i++)
            over = w.update(null);
        assertTrue(over);
    }

    @Test
    public void clearingAllMonstersLoadsTheNextLevel() throws Exception {
        w.startGame();
        Play.set(w, "monstersLeft", 1);
        // Lowers monstersLeft from 1 to 0, which starts the level change; 32 steps complete it.
        w.removeMonster();
        tick(32);
        assertEquals(1, Play.get(w, "level"));
        assertEquals(2, Play.get(w, "monstersLeft"));
        int[][] map = (int[][]) Play.get(w, "map");
        // Checks a cell of the newly loaded map, which is indexed row first.
        assertEquals(GameWorld.CELL_BLOCK, map[4][0]);
    }

    @Test
    public void giftBoxIsOpenedByTheHero() throws Exception {
        w.startGame();
        Creature h = hero();
        // Column 3, row 8 ends up in map[7][3], the row index being one less than the row passed.
        w.spawnBonus(3, 8);
        int[][] map = (int[][]) Play.get(w, "map");
        assertEquals(GameWorld.CELL_GIFT, map[7][3]);
        Play.set(h, "facing", 1);
        h.moveInDirection(1);
        // Releasing the pointer ends the move, so the eight steps carry only the opening of the
        // gift.
        w.releasePointer();
        tick(8);
        assertEquals(GameWorld.CELL_EMPTY, map[7][3]);
        assertEquals(200, w.getScore());
        assertEquals(1, Play.get(h, "lane"));
    }
}
