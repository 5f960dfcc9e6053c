/*
 * Checks the menu box that the altar, the merchant and the old man open. It tests what each row
 * costs, what it gives, and that it is refused when the price can't be paid. One GameScreen is
 * shared by every test and restarted before each. Rows are picked by tapping with choose, and once
 * by key codes, after moving to the right floor and cell.
 */
package LanroFen;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The menu box of the altar, the old man and the merchant: what each choice costs and gives. */
public class ShopTest extends Tower {

	static GameScreen g;

	@BeforeClass
	public static void open() throws Exception {
		g = newGame();
	}

	@Before
	public void fresh() throws Exception {
		midlet.startGame(false);
		settle(g);
	}

	static void choose(int i) throws Exception {
		paint(g);
		// The list rows are lineHeight + 1 apart from listTop; the extra 2 px land inside row i.
		// The paint first sets up listTop.
		g.pointerPressed(120, g.listTop + i * (g.lineHeight + 1) + 2);
	}

	@Test
	public void altarSellsForCoinsAndRefusesWithout() throws Exception {
		goToFloor(g, 2);
		place(g, 5, 1);
		tap(g, 5, 0);
		assertTrue(g.showMenuBox);
		assertEquals(104, g.boxItem);
		choose(1);
		assertEquals("no coins, no attack", 10, GameScreen.attack);
		// With hp at 30, row 1 goes through: attack rises from 10 to 14 and hp falls to 5, so the
		// price is 25 taken from hp.
		g.hp = 30;
		choose(1);
		assertEquals(14, GameScreen.attack);
		assertEquals(5, g.hp);
		// Row 3 closes the box without a trade.
		choose(3);
		assertFalse(g.showMenuBox);
		goToFloor(g, 10);
		place(g, 5, 1);
		tap(g, 5, 0);
		g.hp = 100;
		// On floor 10, row 0 takes all 100 hp.
		choose(0);
		assertEquals(5000, GameScreen.gold);
		assertEquals(0, g.hp);
	}

	@Test
	public void sideCellsOfTheAltarDoNotOpenIt() throws Exception {
		goToFloor(g, 2);
		place(g, 4, 1);
		// Only the middle cell (5, 0) opens the box; the cell beside it does nothing.
		tap(g, 4, 0);
		assertFalse(g.showMenuBox);
	}

	@Test
	public void merchantSellsKeysOnFourAndBuysOnEleven() throws Exception {
		goToFloor(g, 4);
		place(g, 7, 4);
		tap(g, 7, 3);
		assertEquals(102, g.boxItem);
		g.hp = 60;
		// DOWN then FIRE buys row 1 without a tap: one item of kind 1 for 50, taking hp from 60 to
		// 10.
		g.keyPressee(g.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
		g.keyPressee(g.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
		assertEquals(1, g.itemCounts[1]);
		assertEquals(10, g.hp);
		choose(2);
		// Row 2 is refused with 10 left.
		assertEquals("red key costs 100", 0, g.itemCounts[2]);
		choose(3);
		goToFloor(g, 11);
		place(g, 3, 3);
		tap(g, 3, 2);
		g.itemCounts[0] = 1;
		// Two sales with one key: the first gives 7 and takes hp from 10 to 17, and the second
		// finds no key to sell.
		choose(0);
		choose(0);
		assertEquals(0, g.itemCounts[0]);
		assertEquals(17, g.hp);
	}

	@Test
	public void oldManTradesExperience() throws Exception {
		goToFloor(g, 4);
		place(g, 3, 4);
		tap(g, 3, 3);
		assertEquals(101, g.boxItem);
		g.exp = 120;
		// Row 0 costs 100 exp (120 down to 20) and gives gold and attack 10 to 20.
		choose(0);
		assertEquals(2000, GameScreen.gold);
		assertEquals(20, GameScreen.attack);
		assertEquals(20, g.exp);
		choose(2);
		assertEquals(20, GameScreen.defense);
		choose(3);
		goToFloor(g, 12);
		place(g, 3, 2);
		tap(g, 3, 1);
		g.exp = 300;
		choose(0);
		assertEquals(5000, GameScreen.gold);
		assertEquals(50, GameScreen.attack);
		choose(1);
		// Row 0 on floor 12 takes 270 of the 300 exp, and the 30 left falls short for row 1.
		assertEquals("95 needed", 50, GameScreen.attack);
		assertEquals(30, g.exp);
	}
}
