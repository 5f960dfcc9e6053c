/*
 * Walks the hero over map 0 and checks what its trigger records do: dialogue, a chest, a shop, a
 * teacher, a healer, overlays, the status screen, the in-game menu and a change of map. The tests
 * run by name in order from a_ to j_ and share one GameScreen. Later tests depend on what earlier
 * ones left behind: items from the chest, the medicine bought in the shop, and the skill learned
 * from the teacher. Run.at places the hero, Run.key sends a key and Run.top returns the record now
 * showing, or null when none is.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Walking map 0 and the events its trigger areas start, the status screen and the in-game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	static GameScreen s;

	@BeforeClass
	public static void setUp() throws Exception {
		// Built once, so state carries from one test to the next in name order.
		s = Run.newGame();
		s.actionDelay = 20;
	}

	@Test
	public void a_walkKeysStepsWallsAndTaps() throws Exception {
		assertEquals(0, s.currentMap);
		assertEquals(48, s.heroX);
		assertEquals(96, s.heroY);
		Run.key(Run.RIGHT);
		// One RIGHT press moves 8 pixels, from 48 to 56, and faces the hero in direction 2.
		assertEquals(56, s.heroX);
		assertEquals(2, s.heroDir);
		Run.key('3');
		Run.key(Run.DOWN);
		// After '3' a DOWN moves 16 pixels (96 to 112); after '1' an UP moves 8 (112 to 104).
		assertEquals(112, s.heroY);
		Run.key('1');
		Run.key(Run.UP);
		assertEquals(104, s.heroY);
		// the outer wall (tile 15) stops the hero at the top row
		Run.at(48, 0);
		Run.key(Run.UP);
		assertEquals(0, s.heroY);
		// x 0 is wall, x 20 is open, and x -1, off the map, is not walkable either.
		assertFalse(s.isWalkable(0, 100));
		assertTrue(s.isWalkable(20, 100));
		assertFalse(s.isWalkable(-1, 100));
		// a tap right of the hero walks him right
		Run.at(48, 96);
		Run.ready(s);
		// The tap at x 200 lies right of the hero at x 48, so he takes one 8-pixel step right.
		s.pointerPressed(200, 110);
		s.pointerReleased(200, 110);
		Run.ready(s);
		assertEquals(56, s.heroX);
		// a held key keeps walking on the repeat timer until released
		Run.ready(s);
		s.keyPressed(Run.DOWN);
		// Reaching 24 pixels below the start needs more than one step, which only the repeat timer
		// gives while the key is held.
		for (int i = 0; i < 1800 && s.heroY < 96 + 24; i++) {
			Thread.sleep(50);
		}
		s.keyReleased(Run.DOWN);
		assertTrue(s.heroY >= 96 + 24);
	}

	@Test
	public void b_dialogueOnceAndRepeated() throws Exception {
		Run.at(32, 96);
		Run.key(Run.UP);
		assertEquals(10, Run.top()[0]);
		assertEquals(2, Run.top()[2]);
		Run.key(Run.FIRE);
		assertNull(Run.top());
		// Once record 10 has played, bit 8 of its byte 5 is set, and the next bump at the same
		// spot shows nothing.
		assertTrue((s.findRecord((byte) 10)[5] & 8) != 0);
		Run.at(32, 96);
		Run.key(Run.UP);
		assertNull(Run.top());
		// record 11 has no once flag: it speaks at every bump
		for (int i = 0; i < 2; i++) {
			Run.at(64, 96);
			Run.key(Run.UP);
			// Record 11 shows again on the second bump, so its bit is never set.
			assertEquals(11, Run.top()[0]);
			Run.key(Run.FIRE);
			assertNull(Run.top());
		}
	}

	@Test
	public void c_rewardChest() throws Exception {
		int money = s.money;
		// Before the chest is opened, one overlay with tile 50 stands on it; after opening, none
		// does.
		int overlays = live(50, 96, 96);
		assertEquals(1, overlays);
		Run.at(96, 96);
		Run.key(Run.UP);
		assertEquals(money + 500, s.money);
		assertEquals(1, s.items[8]);
		assertEquals(1, s.items[14]);
		assertEquals(4, s.items[0]);
		assertTrue(GameScreen.texts[8].startsWith("得到500两银子和1 个金缕甲"));
		assertEquals(0, live(50, 96, 96));
		while (Run.top() != null) {
			Run.key(Run.FIRE);
		}
	}

	/** Live overlays with this tile at map pixel (x, y). */
	static int live(int tile, int x, int y) {
		// Each overlay takes six ints in effects: a removed one has -1 in slot 0, and slots 1 to 3
		// hold tile, x and y.
		int n = 0;
		for (int i = 0; i < s.effectCount; i++) {
			// Removed overlays still count toward effectCount, so the -1 check is what skips them.
			if (s.effects[i * 6] != -1 && s.effects[i * 6 + 1] == tile && s.effects[i * 6 + 2] == x && s.effects[i * 6 + 3] == y) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void d_shopBuysAndRefusesWhenPoor() throws Exception {
		s.money = 120;
		Run.at(128, 96);
		Run.key(Run.UP);
		byte[] list = Run.top();
		assertEquals(8, list[2]);
		assertEquals(13, list[4]);
		assertEquals(4, list[7]);
		Run.key(Run.FIRE);
		// With 120 the first item costs 50, leaving 70 and raising the medicine from 4 to 5.
		assertEquals(70, s.money);
		assertEquals(5, s.items[0]);
		assertEquals("购买了一个金创药", GameScreen.texts[7]);
		Run.key(Run.FIRE);
		Run.key(Run.DOWN);
		Run.key(Run.FIRE);
		assertEquals("你的银两不够！", GameScreen.texts[7]);
		assertEquals(70, s.money);
		assertEquals(0, s.items[1]);
		Run.key(Run.FIRE);
		// After the refusal the same list array shows again, not a new one.
		assertSame(list, Run.top());
		Run.key(Run.LEFT_SOFT);
		assertNull(Run.top());
	}

	@Test
	public void e_skillTeacherAndHealer() throws Exception {
		Run.at(160, 96);
		Run.key(Run.UP);
		// The teacher gives the heal skill, which the status test and the battles rely on.
		assertEquals(1, s.skillCount);
		assertEquals(GameScreen.KIND_HEAL, s.learnedSkills[0]);
		Run.key(Run.FIRE);
		s.hp = 1;
		s.mp = 0;
		Run.at(192, 96);
		Run.key(Run.UP);
		assertEquals(s.maxHp, s.hp);
		assertEquals(s.maxMp, s.mp);
		// Byte 12 of the record shown indexes GameScreen.texts, masked with 0xff so values above
		// 127 stay positive.
		assertEquals("生命和气力恢复", GameScreen.texts[Run.top()[12] & 0xff]);
		Run.key(Run.FIRE);
		assertNull(Run.top());
	}

	@Test
	public void f_overlayAddedThenRemoved() throws Exception {
		Run.at(224, 96);
		Run.key(Run.UP);
		assertEquals(1, live(50, 224, 96));
		Run.at(240, 96);
		Run.key(Run.UP);
		assertEquals(0, live(50, 224, 96));
	}

	@Test
	public void g_walkAnimation() throws Exception {
		Run.at(272, 96);
		Run.key(Run.RIGHT);
		Run.settle();
		// The bump at 272 ends with the hero at 256, facing direction 2, once the animation
		// settles.
		assertEquals(256, s.heroX);
		assertEquals(2, s.heroDir);
		assertNull(Run.top());
	}

	@Test
	public void h_statusUsesAndEquips() throws Exception {
		s.hp = 10;
		Run.key(Run.LEFT_SOFT);
		assertEquals(11, Run.top()[2]);
		Run.key(Run.FIRE);
		// the list holds 金创药, 金缕甲, 辟鬼剑 in item order
		assertEquals(3, Run.top()[7]);
		Run.key(Run.FIRE);
		// One medicine takes hp from 10 to 45 and items[0] from 5 to 4.
		assertEquals(45, s.hp);
		assertEquals(4, s.items[0]);
		assertEquals("使用了一个金创药", GameScreen.texts[7]);
		Run.key(Run.FIRE);
		Run.keys(Run.DOWN, 2);
		Run.key(Run.FIRE);
		// The sword is item 14, now in slot 1 of equipped; it gives 10 attack and leaves items[14]
		// at 0 while items[13] becomes 1.
		assertEquals(14, s.equipped[1]);
		assertEquals(10, s.attackBonus);
		assertEquals(0, s.items[14]);
		assertEquals(1, s.items[13]);
		assertEquals("装备辟鬼剑", GameScreen.texts[7]);
		Run.key(Run.FIRE);
		Run.key(Run.LEFT_SOFT);
		assertEquals(11, Run.top()[2]);
		Run.key(Run.LEFT_SOFT);
		assertNull(Run.top());
	}

	@Test
	public void i_inGameMenu() throws Exception {
		Run.key(Run.FIRE);
		// FIRE on the open map opens the menu canvas with this screen as its parent, and its first
		// entry returns to it.
		MainMenuCanvas m = (MainMenuCanvas) Run.waitFor(MainMenuCanvas.class);
		assertSame(s, m.parentScreen);
		assertEquals("继续游戏", m.menuItems[0]);
		assertEquals(-1, m.disabledIndex);
		m.keyPressed(Run.FIRE);
		Run.waitFor(GameScreen.class);
	}

	@Test
	public void j_captionThenMapChangeWithWipe() throws Exception {
		Run.at(256, 96);
		Run.key(Run.UP);
		assertEquals(22, Run.top()[0]);
		Run.settle();
		Run.settle();
		// Record 22 shows a caption, then the two settles run the wipe and the move to map 7 at
		// (80, 960); nextMap resets to 0.
		assertEquals(7, s.currentMap);
		assertEquals(0, s.nextMap);
		assertEquals(80, s.heroX);
		assertEquals(960, s.heroY);
		assertNull(Run.top());
		// record 1 of map 7 not done yet: its four preset overlays stand
		assertEquals(4, s.effectCount);
		Run.key(Run.RIGHT);
		Run.key(Run.RIGHT);
		Run.key(Run.RIGHT);
		assertEquals(1, Run.top()[0]);
		Run.key(Run.FIRE);
		// the sparkle plays, then its text shows
		Run.at(144, 944);
		Run.key(Run.DOWN);
		assertEquals(16, Run.top()[2]);
		Run.settle();
		assertEquals(26, Run.top()[0]);
		Run.key(Run.FIRE);
		// back to map 0 through record 27
		Run.at(80, 960);
		Run.key(Run.DOWN);
		Run.settle();
		Run.settle();
		assertEquals(0, s.currentMap);
		// Record 27 brings the hero back to map 0 at (256, 128), and mapEntryCount reads 20.
		assertEquals(256, s.heroX);
		assertEquals(128, s.heroY);
		assertEquals(20, s.mapEntryCount);
	}
}
