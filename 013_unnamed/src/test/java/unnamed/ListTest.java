/*
 * Drives the in-game shop, bag and stall lists through the Harness helpers, picking rows and
 * waiting on MenuState.currentState after each step. The tests run in name order on one session:
 * test a enters the world and spends gold, and the later tests start from the gold, bag and screen
 * it leaves behind.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Server lists: the shop, the bag, the stall and a duel. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ListTest extends Harness {
    /** Picks row of the list in state 18 or 71, then command of its option box, then confirms. */
    static void act(int row, int command) throws Exception {
        pick(0, row);
        // The option box must be up in state 80 before list 1 is picked, or the pick would act on
        // the list still shown.
        state(80);
        pick(1, command);
        key(-6);
    }

    /**
     * Each call starts from home, so it works whatever screen the last step left open.
     */
    static void shop() throws Exception {
        home();
        key(-7);
        pick(1, 4);
        state(10);
        pick(1, 0);
        state(18);
    }

    @Test
    public void a_shopBuysAndTheBagHoldsIt() throws Exception {
        enterWorld("5555555511112222", "Ed");
        shop();
        assertEquals("Shop\n", MenuState.titles[0]);
        act(2, 1);
        // The buy leaves 10 gold, below the Cloak's 40, so the second buy at the same row is
        // refused.
        notice("You buy Cloak for 40 gold, 10 left");
        // too dear now
        shop();
        act(2, 1);
        notice("Not enough gold");
        home();
        key(-7);
        pick(1, 2);
        state(9);
        pick(1, 1);
        state(18);
        // One Cloak in the bag shows the refused buy added nothing.
        assertTrue(MenuState.options[0].indexOf("Cloak x1") >= 0);
    }

    @Test
    public void b_stallSells() throws Exception {
        home();
        key(-7);
        pick(1, 4);
        state(10);
        pick(1, 2);
        state(71);
        act(1, 1);
        // The 10 gold left from test a plus 6 for the fur gives the 16 shown.
        notice("You sell Wolf fur for 6 gold, 16 now");
    }

    @Test
    public void c_skillSetOnKey() throws Exception {
        home();
        key(-7);
        pick(1, 2);
        state(9);
        pick(1, 0);
        state(18);
        pick(0, 2);
        state(80);
        pick(1, 1);
        state(32);
        // In state 32 a digit key binds the chosen skill to that slot.
        key('5');
        waitFor("Heal on key 5", new Check() {
            public boolean ok() {
                return "Heal".equals(MenuState.slotNames[5]);
            }
        });
    }
}
