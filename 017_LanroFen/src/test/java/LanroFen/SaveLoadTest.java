/*
 * Plays one long scenario against the in-memory record store. First, a load with no save starts a
 * new game. The test then picks up a key and saves through the in-game menu. Next it changes the
 * world by fighting a monster and quits to the main menu through the confirmation box. Finally it
 * loads and checks that the position, items, gold and map match the moment of the save.
 */
package LanroFen;

import org.junit.Test;

import static org.junit.Assert.*;

/** In-game menu, saving to RecordStore "JD" and loading from the main menu. */
public class SaveLoadTest extends Tower {

	static void menu(GameScreen g, int row) {
		// Rows lie lineHeight apart below menuY + 2. The extra 2 px and the 4 px from menuX land
		// the tap inside row `row`.
		g.pointerPressed(g.menuX + 4, g.menuY + 2 + row * g.lineHeight + 2);
	}

	@Test
	public void menuSavesAndTheMainMenuLoads() throws Exception {
		GameScreen g = newGame();
		midlet.hintsEnabled = false;
		MainMenuScreen main = midlet.menuScreen;
		// no save yet: load starts a new game
		main.selectedIndex = 2;
		main.activateSelected();
		await(GameScreen.class);
		settle(g);
		tap(g, 5, 6);
		// This tap sequence ends with one item of kind 0 picked up, which the next line checks.
		tap(g, 0, 6);
		tap(g, 0, 0);
		tap(g, 3, 1);
		assertEquals(1, g.itemCounts[0]);
		g.pointerPressed(g.menuButton.x + 1, g.menuButton.y + 1);
		assertTrue(g.menuOpen);
		paint(g);
		menu(g, 2);
		assertTrue("slow mode on", midlet.hintsEnabled);
		menu(g, 0);
		assertFalse(g.menuOpen);
		// Saving leaves three records in "JD".
		assertEquals(3, javax.microedition.rms.RecordStore.openRecordStore("JD", false).getNumRecords());

		// This fight happens after the save; the monster's cell becomes 1 here, and the load later
		// brings back 50.
		tap(g, 10, 1);
		settle(g);
		assertEquals(1, g.mapData[1][7][1]);
		g.pointerPressed(g.menuButton.x + 1, g.menuButton.y + 1);
		paint(g);
		menu(g, 5);
		assertTrue(g.confirmOpen);
		paint(g);
		// Cancel closes the box and keeps the game. The second try, through the same menu row 5,
		// presses OK and returns to the main menu.
		g.pointerPressed(g.cancelButton.x + 1, g.cancelButton.y + 1);
		assertFalse(g.confirmOpen);
		assertTrue(current() instanceof GameScreen);
		g.pointerPressed(g.menuButton.x + 1, g.menuButton.y + 1);
		paint(g);
		menu(g, 5);
		paint(g);
		g.pointerPressed(g.okButton.x + 1, g.okButton.y + 1);
		await(MainMenuScreen.class);

		main.selectedIndex = 2;
		main.activateSelected();
		await(GameScreen.class);
		assertEquals(1, g.floor);
		assertEquals(3, g.cursorCol);
		assertEquals(1, g.cursorRow);
		assertEquals(1, g.itemCounts[0]);
		assertEquals(1000, GameScreen.gold);
		assertEquals(1, g.maxFloor);
		assertEquals("the monster fought after the save is back", 50, g.mapData[1][7][1]);
		// 125 is the value place writes for the hero, so the key cell taken before the save still
		// holds the hero after loading.
		assertEquals("the key taken before it stays taken", 125, g.mapData[1][3][1]);
		assertEquals(2, g.mapData[1][10][2]);
		assertEquals(22, g.mapData[0][0][0]);
		assertEquals(13, g.mapData[0][5][3]);
	}
}
