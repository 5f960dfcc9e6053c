/*
 * Drives the headless game through character dialogues and checks what each one hands over. Each
 * test climbs with goToFloor, puts the hero next to a character with place, taps it, then reads
 * stats, dialog fields and map codes. One GameScreen is opened once and shared by every test.
 * fresh restarts the game before each test so the stats start from the values the assertions count
 * from, such as attack 10.
 */
package LanroFen;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Dialogues and what they bring: the prisoners' gifts, the floor-14 trades, bosses and the princess. */
public class QuestTest extends Tower {

	static GameScreen g;

	@BeforeClass
	public static void open() throws Exception {
		g = newGame();
	}

	@Before
	public void fresh() throws Exception {
		midlet.startGame(false);
		// Cleared before each test because the in-game menu can switch it on, as the slow-mode
		// assertion in SaveLoadTest shows.
		midlet.hintsEnabled = false;
		settle(g);
	}

	static void talkThrough() throws Exception {
		// Stops after at most 20 taps, so a dialogue that never closes ends the loop instead of
		// hanging the test. Each tap at (120, 200) advances the dialogue by one line.
		for (int i = 0; i < 20 && g.showDialog; i++) {
			g.pointerPressed(120, 200);
		}
		settle(g);
	}

	@Test
	public void rescuedOldManGivesAPresentAndLeaves() throws Exception {
		goToFloor(g, 1);
		place(g, 2, 4);
		tap(g, 1, 4);
		assertTrue(g.showDialog);
		assertEquals(101, g.dialogTarget);
		g.pointerPressed(120, 200);
		assertEquals(1, g.dialogIndex);
		talkThrough();
		assertEquals(2000, GameScreen.gold);
		assertEquals(20, GameScreen.attack);
		// The character's cell becomes 1, the same value place writes to a cell the hero leaves,
		// so the character is gone.
		assertEquals(1, g.mapData[1][1][4]);
	}

	@Test
	public void floorFourteenTradesNeedTheirPrice() throws Exception {
		goToFloor(g, 14);
		place(g, 3, 4);
		// 499 is one short of the 500 the trade needs. At 500 the trade goes through: attack rises
		// from 10 to 120 and exp drops to 0.
		g.exp = 499;
		tap(g, 3, 3);
		talkThrough();
		assertEquals(10, GameScreen.attack);
		assertEquals("he stays", 101, g.mapData[14][3][3]);
		g.exp = 500;
		tap(g, 3, 3);
		talkThrough();
		assertEquals(120, GameScreen.attack);
		assertEquals(0, g.exp);
		assertEquals(1, g.mapData[14][3][3]);
		place(g, 7, 4);
		// The second trade takes all 800 hp and raises defense to 130.
		g.hp = 800;
		tap(g, 7, 3);
		talkThrough();
		assertEquals(130, GameScreen.defense);
		assertEquals(0, g.hp);
	}

	@Test
	public void bossThenPrincessEndTheGame() throws Exception {
		goToFloor(g, 19);
		GameScreen.attack = 3000;
		GameScreen.defense = 3000;
		tap(g, 5, 0);
		// the boss is code 81, fought as 83 on this floor
		assertTrue(g.showDialog);
		assertEquals(83, g.dialogTarget);
		// With attack and defense at 3000, the fight leaves hp at 150 and exp at 120.
		assertEquals(150, g.hp);
		assertEquals(120, g.exp);
		talkThrough();
		tap(g, 5, 0);
		assertEquals(103, g.dialogTarget);
		talkThrough();
		assertTrue(g.gameOver);
		paint(g);
		// Jumps the ending's animation counter ahead; the test then waits for the main menu to
		// come back.
		g.animStep = 400;
		await(MainMenuScreen.class);
		assertFalse(g.ready);
		// continue starts over
		midlet.menuScreen.selectedIndex = 1;
		midlet.menuScreen.activateSelected();
		await(GameScreen.class);
		assertFalse(g.gameOver);
		assertEquals(0, g.floor);
	}

	@Test
	public void floorSeventeenBossSpeaksBeforeTheFight() throws Exception {
		goToFloor(g, 17);
		GameScreen.attack = 3000;
		GameScreen.defense = 3000;
		place(g, 4, 7);
		tap(g, 3, 7);
		assertEquals(81, g.dialogTarget);
		// Before the fight the cell still holds 81. The second tap fights and clears it to 1.
		assertEquals(81, g.mapData[17][3][7]);
		talkThrough();
		tap(g, 3, 7);
		assertEquals("won, and he speaks again", 81, g.dialogTarget);
		assertEquals(150, g.hp);
		assertEquals(1, g.mapData[17][3][7]);
	}
}
