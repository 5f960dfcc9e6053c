/*
 * Drives one shared GameScreen through taps, keys and direct map edits. Before each test,
 * startGame(false) makes a new game with hints off, so the hero starts on floor 0 at column 5, row
 * 9. Tests set the static defence themselves where a result depends on it, and wait for moves with
 * settle.
 */
package LanroFen;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Walking, items, fights, doors and stairs on the first floors, by taps on the map. */
public class PlayTest extends Tower {

	static GameScreen g;

	@BeforeClass
	public static void open() throws Exception {
		g = newGame();
	}

	@Before
	public void fresh() throws Exception {
		midlet.startGame(false);
		midlet.hintsEnabled = false;
		settle(g);
	}

	@Test
	public void walksToATappedCellInHisRowOrColumn() throws Exception {
		assertEquals(0, g.floor);
		assertEquals(5, g.cursorCol);
		assertEquals(9, g.cursorRow);
		// Cell 4,8 shares neither a row nor a column with 5,9, so walkTo ignores it.
		tap(g, 4, 8);
		assertEquals(9, g.cursorRow);
		tap(g, 5, 6);
		assertEquals(5, g.cursorCol);
		assertEquals(6, g.cursorRow);
		assertEquals(125, g.mapData[0][5][6]);
		assertEquals(1, g.mapData[0][5][9]);
		// a wall stops him
		tap(g, 5, 2);
		assertEquals(3, g.cursorRow);
		assertEquals(13, GameScreen.defense);
	}

	@Test
	public void fightFollowsTheMonsterTable() throws Exception {
		place(g, 7, 3);
		// Defence is static, so it is set here; each answer then costs 20 - 13 = 7.
		GameScreen.defense = 13;
		// Each blow does 10 - 1 = 9, so 50 life needs six blows; the monster dies on the sixth and
		// answers only five times.
		tap(g, 8, 3);
		// monster 50: 50 life, hit 20, guard 1; attack 10 takes six blows, five answered by 7
		assertEquals(1000 - 5 * 7, GameScreen.gold);
		assertEquals(1, g.hp);
		assertEquals(1, g.exp);
		assertEquals(8, g.cursorCol);
	}

	@Test
	public void slowFightIsAnimatedWithTheSameOutcome() throws Exception {
		midlet.hintsEnabled = true;
		place(g, 7, 3);
		GameScreen.defense = 13;
		// Tapped by pixel, 5 pixels inside cell 8,3; with hints on, the fight is shown, so the
		// test waits for its panel.
		g.pointerPressed(g.mapLeft + 8 * g.tileSize + 5, g.mapTop + 3 * g.tileSize + 5);
		for (int i = 0; i < 1800 && !g.showShop; i++) {
			Thread.sleep(50);
		}
		assertTrue("fight panel", g.showShop);
		paint(g);
		settle(g);
		assertEquals(965, GameScreen.gold);
		assertEquals(1, g.hp);
	}

	@Test
	public void tooStrongMonsterIsNotFought() throws Exception {
		// A monster code is put just above the start; the test expects it to be too strong to
		// fight.
		g.mapData[0][5][8] = 56;
		tap(g, 5, 7);
		assertEquals(9, g.cursorRow);
		assertEquals(56, g.mapData[0][5][8]);
		assertEquals(1000, GameScreen.gold);
	}

	@Test
	public void doorsTakeAKeyOfTheirColour() throws Exception {
		goToFloor(g, 1);
		place(g, 10, 1);
		tap(g, 10, 3);
		assertEquals("no key, no way", 2, g.mapData[1][10][2]);
		assertEquals(1, g.cursorRow);
		// A count in slot 1 alone must not open this door; only slot 0 does, and that key is
		// spent.
		g.itemCounts[1] = 1;
		tap(g, 10, 3);
		assertEquals("a blue key does not fit", 2, g.mapData[1][10][2]);
		g.itemCounts[0] = 1;
		tap(g, 10, 3);
		assertEquals(0, g.itemCounts[0]);
		assertEquals(1, g.mapData[1][10][2]);
		assertEquals(3, g.cursorRow);
	}

	// a floor change finishes on the game's own thread, later on a busy machine
	static void awaitFloor(int floor) throws Exception {
		for (int i = 0; i < 1800 && g.floor != floor; i++) {
			Thread.sleep(50);
		}
		assertEquals(floor, g.floor);
		settle(g);
	}

	@Test
	public void stairsLeadUpAndDown() throws Exception {
		tap(g, 5, 6);
		tap(g, 0, 6);
		tap(g, 0, 0);
		awaitFloor(1);
		assertEquals(0, g.cursorCol);
		assertEquals(1, g.cursorRow);
		assertEquals(1, g.maxFloor);
		tap(g, 0, 0);
		awaitFloor(0);
		assertEquals(1, g.cursorCol);
		assertEquals(0, g.cursorRow);
		// Each floor keeps its own cells: floor 0 shows 125 at his arrival cell, the value the
		// first test finds under the hero.
		assertEquals(125, g.mapData[0][1][0]);
		assertEquals(1, g.mapData[1][0][1]);
	}

	@Test
	public void keysWalkOneCell() throws Exception {
		g.keyPressee(g.getKeyCode(javax.microedition.lcdui.Canvas.UP));
		g.keyReleasee(0);
		settle(g);
		assertEquals(8, g.cursorRow);
		g.keyPressee(g.getKeyCode(javax.microedition.lcdui.Canvas.LEFT));
		settle(g);
		assertEquals(4, g.cursorCol);
		// cursorKind 3 is the value walkTo gives a move to a lower column.
		assertEquals(3, g.cursorKind);
	}
}
