package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Turn-based battle: attack to a win with exp, gold, level-up and a learned skill; magic; escape; defeat. */
public class BattleTest extends Harness {
    /**
     * During a battle the world's state is a MapScreen.
     */
    static boolean inBattle() throws Exception {
        return "MapScreen".equals(stateName());
    }

    /** Plays the player's turns with one command (0 attack the first enemy, 3 escape) until the battle ends. */
    static void fight(String script, int command) throws Exception {
        run(script);
        waitFor("battle", new Check() {
            public boolean ok() throws Exception {
                return inBattle();
            }
        });
        // Message boxes are closed with fire. An attack needs one more fire to pick the first
        // enemy; an escape runs on a single confirm.
        for (long end = System.currentTimeMillis() + 120000; inBattle() && System.currentTimeMillis() < end; ) {
            if (messageOpen()) {
                key(-5);
            } else if (get(get(world, "state"), "selectedUnit") != null) {
                select("menu", command);
                key(-5);
                if (command == 0) {
                    key(-5);
                }
            } else {
                // Enemy turns and animations: poll until the state changes.
                Thread.sleep(60);
            }
        }
        settle();
    }

    @Test
    public void attackMagicEscapeAndDefeat() throws Exception {
        newGame();
        Object hero = actor(0);
        // the field's fight (event 3, the wolf) comes on the step that reaches the scene's count
        int steps = num("unnamed.GameUtils", "encounterSteps");
        // 2 + (steps - 3) = steps - 1 steps, one short of the fight, so no message is open yet.
        walk(-2, 2);
        walk(-4, steps - 3);
        assertEquals(steps - 1, num(canvas, "battleState.stepCount"));
        assertFalse(messageOpen());
        walk(-4, 1);
        settle();
        // magic: the fire skill (second entry) on the wolf costs 4 MP
        waitFor("turn", new Check() {
            public boolean ok() throws Exception {
                return get(get(world, "state"), "selectedUnit") != null;
            }
        });
        select("menu", 1);
        key(-5);
        // The second menu lists skills; after choosing, fire confirms and fire picks the target.
        select("menu", 1);
        key(-5);
        key(-5);
        final int[] stats = (int[]) get(hero, "stats");
        waitFor("MP", new Check() {
            public boolean ok() throws Exception {
                // stats[5] is MP: 16 after the 4 spent, so the hero started with 20.
                return stats[5] == 16;
            }
        });
        // attack until the wolf falls: 15 exp levels the hero to 2, which teaches skill 21
        fight("", 0);
        // After a battle the world returns to the field state, BattleState.
        assertEquals("BattleState", stateName());
        assertEquals(2, stats[0]);
        assertEquals(1, stats[1]);
        assertEquals(66, ((Integer) call(hero, "getStat", 2, 3)).intValue());
        assertEquals(15, stats[6]);
        // The game starts with 100, so the wolf gave 20 gold.
        assertEquals(120, num(world, "money"));
        boolean learned = false;
        for (short s : (short[]) get(hero, "skills")) {
            learned |= s == 21;
        }
        assertTrue(learned);
        // escape (60 in 100) ends the battle with nothing won
        fight("fight 1 0 0 1 50", 3);
        // An escape leaves money and exp as they were.
        assertEquals(120, num(world, "money"));
        assertEquals(1, stats[1]);
        // a battle that cannot be fled and is lost in a stage ends the game: back to the title
        run("state 1 -1");
        fight("fight 0 1 -1 2 50 51", 3);
        waitFor("title", new Check() {
            public boolean ok() throws Exception {
                return "SaveState".equals(stateName());
            }
        });
    }

    @Test
    public void silencedUnitCannotOpenMagic() throws Exception {
        newGame();
        run("fight 1 0 0 1 50");
        waitFor("turn", new Check() {
            public boolean ok() throws Exception {
                return inBattle() && get(get(world, "state"), "selectedUnit") != null;
            }
        });
        // a negative magic stat (silence) refuses the magic command and keeps the command page
        ((int[]) get(get(world, "state"), "selectedUnit.stats"))[12] = -1;
        select("menu", 1);
        key(-5);
        assertTrue(messageOpen());
        key(-5);
        frames(3);
        // Page 1 is the command page.
        assertEquals(1, num(get(world, "state"), "menu.pageIndex"));
    }
}
