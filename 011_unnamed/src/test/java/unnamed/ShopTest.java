package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The shop: buy at the price, refused without the money, sell at half price. */
public class ShopTest extends Harness {
    static void open(String script) throws Exception {
        run(script);
        waitFor("shop", new Check() {
            public boolean ok() throws Exception {
                return "ShopPanel".equals(stateName());
            }
        });
    }

    @Test
    public void buyRefuseAndSell() throws Exception {
        newGame();
        open("shop 0 0 1 2 4 10 12");
        // buy one herb (10) and one iron sword (60)
        key(-5);
        key(-5);
        assertEquals(90, num(world, "money"));
        assertEquals(4, num(item(0), "count"));
        select("menu", 4);
        // The sword at 60: 90 - 60 = 30.
        key(-5);
        key(-5);
        assertEquals(30, num(world, "money"));
        assertEquals(1, num(item(10), "count"));
        // a second sword costs more than is left: refused with a message, nothing changes
        key(-5);
        key(-5);
        assertTrue(messageOpen());
        key(-5);
        assertFalse(messageOpen());
        assertEquals(30, num(world, "money"));
        assertEquals(1, num(item(10), "count"));
        // Two backs leave the shop for the field.
        key(-7);
        key(-7);
        settle();
        assertEquals("BattleState", stateName());
        // sell the sword: half of 60 comes back and it leaves the list
        open("shop 1");
        select("menu", 1);
        // A sale pays half the price: 30 + 60 / 2 = 60.
        key(-5);
        key(-5);
        assertEquals(60, num(world, "money"));
        assertEquals(0, num(item(10), "count"));
        // With its count at 0 the sword leaves the list, and one row remains.
        assertEquals(1, ((java.util.Vector) get(get(world, "state"), "items")).size());
        key(-7);
        settle();
        assertEquals("BattleState", stateName());
    }
}
