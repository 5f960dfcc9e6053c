/*
 * Shares one new GameScreen across the class, with hints off. The test picks up an item on floor
 * index 2 and then one on floor index 3, and checks that each shows its top-bar button, opens its
 * screen and returns to the game by back.
 */
package LanroFen;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The monster manual (item 16) and the floor jump (item 26), opened from the top bar. */
public class ItemScreensTest extends Tower {

	static GameScreen g;

	@BeforeClass
	public static void open() throws Exception {
		g = newGame();
		midlet.hintsEnabled = false;
	}

	@Test
	public void manualListsTheFloorsMonstersAndJumpChangesFloor() throws Exception {
		goToFloor(g, 2);
		// showLeftButton is still false here, so TouchHandler does not treat the tap as the
		// button.
		g.pointerPressed(g.leftButton.x + 2, g.leftButton.y + 2);
		assertTrue("no button before the item", current() instanceof GameScreen);
		place(g, 9, 5);
		tap(g, 9, 4);
		assertEquals(16, g.dialogTarget);
		// Any tap pages a dialogue, and for target 16, advance closes it at once and runs
		// checkQuest.
		g.pointerPressed(120, 200);
		assertFalse(g.showDialog);
		assertTrue(g.showLeftButton);
		g.pointerPressed(g.leftButton.x + 2, g.leftButton.y + 2);
		ItemListScreen list = (ItemListScreen) await(ItemListScreen.class);
		assertEquals(2, list.itemCount);
		assertEquals(52, list.itemIds[0]);
		assertEquals(51, list.itemIds[1]);
		paint(list);
		list.pointerPressed(list.backButton.x + 1, list.backButton.y + 1);
		await(GameScreen.class);

		goToFloor(g, 3);
		place(g, 9, 2);
		tap(g, 9, 1);
		g.pointerPressed(120, 200);
		assertTrue(g.showRightButton);
		g.pointerPressed(g.rightButton.x + 2, g.rightButton.y + 2);
		FloorSelectScreen jump = (FloorSelectScreen) await(FloorSelectScreen.class);
		paint(jump);
		// back returns to the game, not to this screen
		jump.pointerPressed(jump.backButton.x + 1, jump.backButton.y + 1);
		await(GameScreen.class);
		g.pointerPressed(g.rightButton.x + 2, g.rightButton.y + 2);
		await(FloorSelectScreen.class);
		// floor 2 is the second cell of the first row
		int cellX = jump.cellGap + (jump.cellGap + jump.cellWidth) + 2;
		jump.pointerPressed(cellX, jump.gridTop + 2);
		await(GameScreen.class);
		assertEquals(1, g.floor);
		assertEquals(0, g.cursorCol);
		assertEquals(8, g.cursorRow);
		assertEquals(1, g.mapData[3][9][2]);
	}
}
