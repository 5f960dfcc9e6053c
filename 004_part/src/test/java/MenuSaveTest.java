/*
 * Drives the menu and game screen through the Run helpers in one shared session. The test methods
 * run in name order, and each starts from the screen and saved data that the previous one left.
 * setUp fetches both screens once. choose moves the menu highlight down to an item and fires it.
 * The tests then step from menu paging with no game, through starting, saving and loading, to the
 * ending and its passcode.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and its pages, saving and loading, and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSaveTest {
	/**
	 * Static, so every test works on the same menu and game screen that setUp fetched.
	 */
	static MainMenuCanvas m;
	static GameScreen s;

	@BeforeClass
	public static void setUp() throws Exception {
		m = Run.start();
		s = Run.game();
		s.actionDelay = 20;
	}

	/**
	 * Presses DOWN until the highlight reaches item, so item must be a row the menu can land on.
	 * Before a game, row 2 is skipped, so choose(2) would never return.
	 */
	static void choose(int item) throws Exception {
		while (m.selectedIndex != item) {
			m.keyPressed(Run.DOWN);
		}
		m.keyPressed(Run.FIRE);
	}

	@Test
	public void a_menuSkipsSaveBeforeAGame() throws Exception {
		// With no game yet, DOWN goes 0 to 1 and then skips row 2 to reach 3, and UP goes from 3
		// back to 1.
		assertEquals("开始游戏", m.menuItems[0]);
		m.keyPressed(Run.DOWN);
		m.keyPressed(Run.DOWN);
		assertEquals(3, m.selectedIndex);
		m.keyPressed(Run.UP);
		assertEquals(1, m.selectedIndex);
	}

	@Test
	public void ab_dragHighlightsAndOnlyATapActivates() throws Exception {
		// rows from y 26 on, 32 apart: 3 is the help row, 1 the load row
		m.pointerDragged(60, 130);
		// y 130 gives (130 - 26) / 32 = 3.25, which is row 3. y 70 and y 72 both give 1.3, which
		// is row 1.
		assertEquals(3, m.selectedIndex);
		m.pointerDragged(60, 70);
		m.pointerDragged(60, 72);
		assertEquals(1, m.selectedIndex);
		// Dragging only moves the highlight. The press on row 1 runs load, and with no record that
		// shows the message.
		assertFalse(m.showingMessage);
		m.pointerPressed(60, 72);
		assertTrue(m.showingMessage);
		// A drag while the message is up neither hides it nor selects anything; only FIRE
		// dismisses it.
		m.pointerDragged(60, 74);
		assertTrue(m.showingMessage);
		m.keyPressed(Run.FIRE);
		assertSame(m, Run.current());
	}

	@Test
	public void b_helpAndCompanyPages() throws Exception {
		// Items 3 and 4 each open a text page that returns to this menu.
		for (int item = 3; item <= 4; item++) {
			choose(item);
			TextPageCanvas page = (TextPageCanvas) Run.waitFor(TextPageCanvas.class);
			assertSame(m, page.returnScreen);
			assertTrue(page.lines.size() > 2);
			page.keyPressed(Run.LEFT_SOFT);
			Run.waitFor(MainMenuCanvas.class);
		}
	}

	@Test
	public void c_loadWithoutRecordSaysSo() throws Exception {
		// Holds only while nothing has been saved yet, which is why this test runs before e.
		assertFalse(Hero.instance.hasRecord());
		choose(1);
		assertTrue(m.showingMessage);
		assertEquals("没有可用的记录！", m.messageText);
		m.keyPressed(Run.FIRE);
		assertFalse(m.showingMessage);
		assertSame(m, Run.current());
	}

	@Test
	public void d_startShowsIntroThenMap() throws Exception {
		// Start passes through the intro page, which returns to the game screen. The asserts after
		// it check the fresh starting values.
		choose(0);
		TextPageCanvas page = (TextPageCanvas) Run.waitFor(TextPageCanvas.class);
		assertSame(s, page.returnScreen);
		assertTrue(((StringBuffer) page.lines.elementAt(0)).toString().startsWith("【前部剧情简介】"));
		page.keyPressed(Run.LEFT_SOFT);
		Run.waitFor(GameScreen.class);
		assertEquals(1, s.level);
		assertEquals(45, s.hp);
		assertEquals(2, s.items[0]);
		assertEquals(48, s.heroX);
	}

	@Test
	public void e_saveThenLoadResumesWhereSaved() throws Exception {
		Run.keys(Run.RIGHT, 2);
		Run.at(32, 96);
		Run.key(Run.UP);
		Run.key(Run.FIRE);
		s.money = 123;
		Run.key(Run.FIRE);
		MainMenuCanvas in = (MainMenuCanvas) Run.waitFor(MainMenuCanvas.class);
		// Set directly because row 2, the save row, is only reachable once a game is running.
		in.selectedIndex = 2;
		in.keyPressed(Run.FIRE);
		assertEquals("保存成功！", in.messageText);
		RecordStore r = RecordStore.openRecordStore("Hero", false);
		assertEquals(1, r.getNumRecords());
		// The id just below getNextRecordID is the most recently added record.
		byte[] data = r.getRecord(r.getNextRecordID() - 1);
		r.closeRecordStore();
		// nextMap, currentMap, viewX, viewY, heroX, heroY, heroDir as shorts, then 7 ints, ...
		assertEquals(32, data[9]);
		assertEquals(96, data[11]);
		assertEquals(3, data[13]);
		// 14 bytes are the 7 shorts and 28 are the 7 ints, then sections of 100, 8, 6, 2 and 1
		// bytes, 159 bytes in all.
		assertEquals(14 + 28 + 100 + 8 + 6 + 2 + 1, data.length);
		in.keyPressed(Run.FIRE);
		in.keyPressed(Run.LEFT_SOFT);
		Run.waitFor(GameScreen.class);
		// away to map 7, poorer, then load
		Run.at(256, 96);
		Run.key(Run.UP);
		// Two settles let the map change complete before currentMap is read.
		Run.settle();
		Run.settle();
		assertEquals(7, s.currentMap);
		s.money = 5;
		Run.key(Run.FIRE);
		in = (MainMenuCanvas) Run.waitFor(MainMenuCanvas.class);
		in.selectedIndex = 1;
		in.keyPressed(Run.FIRE);
		Run.waitFor(GameScreen.class);
		assertEquals(0, s.currentMap);
		assertEquals(32, s.heroX);
		assertEquals(96, s.heroY);
		assertEquals(3, s.heroDir);
		assertEquals(123, s.money);
		assertEquals(0, s.viewX);
		// Bit 8 of entry 5 in record 10 comes back from the save.
		assertTrue((s.findRecord((byte) 10)[5] & 8) != 0);
		// the chest of map 0 stands again as one overlay, none left from before
		int live = 0;
		// Each effect takes 6 ints. A slot whose first int is -1 is empty.
		for (int i = 0; i < s.effectCount; i++) {
			if (s.effects[i * 6] != -1 && s.effects[i * 6 + 5] == 0) {
				live++;
			}
		}
		assertEquals(1, live);
	}

	@Test
	public void f_endingShowsPasscodeAndRestarts() throws Exception {
		// Continues in the game that test e loaded.
		Run.at(256, 96);
		Run.key(Run.UP);
		Run.settle();
		Run.settle();
		s.equipped[0] = 8;
		s.equipped[1] = 14;
		s.level = 2;
		Run.at(224, 960);
		Run.key(Run.RIGHT);
		// The mask reads the first byte of the top entry as unsigned, 0 to 255.
		assertEquals(198, Run.top()[0] & 0xff);
		Run.key(Run.FIRE);
		Run.key(Run.FIRE);
		TextPageCanvas page = (TextPageCanvas) Run.waitFor(TextPageCanvas.class);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < page.lines.size(); i++) {
			all.append(page.lines.elementAt(i));
		}
		String text = all.toString();
		// The label is 9 characters plus a space, so +10 lands on the first digit.
		int at = text.indexOf("您的通关记录密码是 ") + 10;
		int code = Integer.parseInt(text.substring(at, text.indexOf(' ', at)));
		// level, armour and weapon, plus a multiple of 0x10001 from the clock
		int rest = code - (2 * 0x100 + 1 * 0x10 + 1);
		assertEquals(0, rest % 0x10001);
		assertTrue(rest / 0x10001 < 0x100);
		// The ending puts the hero back at the start and clears the top entry before the page is
		// dismissed.
		assertEquals(0, s.currentMap);
		assertEquals(48, s.heroX);
		assertEquals(96, s.heroY);
		assertNull(Run.top());
		page.keyPressed(Run.LEFT_SOFT);
		MainMenuCanvas menu = (MainMenuCanvas) Run.waitFor(MainMenuCanvas.class);
		assertEquals("开始游戏", menu.menuItems[0]);
		assertNull(menu.parentScreen);
	}
}
