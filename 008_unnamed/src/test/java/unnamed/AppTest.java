/*
 * Drives the whole app through one headless start that every test shares. The @BeforeClass starts
 * the MIDlet with a local QuoteServer, and the tests run in name order, each relying on the screen
 * the previous one left: a_ must see the splash and network page before b_ logs in. Tests move
 * with key presses and pick, poll views the server fills on its own thread with await, and read
 * private fields through get. toRoot is the usual way back to the main menu between tests.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Client.*;

import app.HexinMidlet;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, log-in, menus, tables, texts, settings and what the server pushes, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppTest {

	/**
	 * The single MIDlet instance, shared because every test works on the same running app.
	 */
	static HexinMidlet midlet;

	@BeforeClass
	public static void up() throws Exception {
		// true starts the QuoteServer and writes its localhost port into the "button" record
		// before any test connects.
		start(true);
		midlet = HexinMidlet.getInstance();
	}

	static void toRoot() throws Exception {
		// The loop has no limit, so callers must be on a screen from which repeated back presses
		// reach view mode 0 with the menu titled 主菜单.
		while (screen.viewMode != 0 || !"主菜单".equals(screen.menuView.title))
			key(KeypadScreen.keySoftRight);
	}

	@Test
	public void a_splashThenNetworkChoice() throws Exception {
		// The splash is painted before any key press; the 0x3f3f3f tolerance per channel lets
		// anti-aliased near-red pixels count as red.
		assertTrue(KeypadScreen.ready);
		assertEquals(240, KeypadScreen.screenWidth);
		SmsSender splash = (SmsSender) get(midlet, "splashScreen");
		Image img = Image.createImage(240, 320);
		splash.paint(img.getGraphics());
		assertTrue(hasColour(img, 0xff0000, 0x3f3f3f));
		String[] lines = (String[]) get(splash, "startLines");
		assertEquals(KeypadScreen.appName, lines[0]);
		assertEquals(KeypadScreen.serverInfo, lines[1]);
		assertEquals("版本J035.07.00.00", lines[5]);
		// With no saved choice the app opens on the network page in view mode 4; right selects
		// netMode 0 with the GPRS-WAP label, and left returns to 1 with Internet.
		assertEquals(4, screen.viewMode);
		assertEquals("选择网络", screen.title);
		key(KeypadScreen.keyRight);
		assertEquals(0, KeypadScreen.netMode);
		assertTrue(screen.itemTexts[2].endsWith("GPRS-WAP"));
		key(KeypadScreen.keyLeft);
		assertEquals(1, KeypadScreen.netMode);
		assertTrue(screen.itemTexts[2].endsWith("Internet"));
	}

	@Test
	public void b_loginLoadsAndCachesTheServersMenu() throws Exception {
		login();
		// The saved records keep the network byte and the passport, and record "0" caches the menu
		// with the resource version as its leading string.
		assertArrayEquals(new byte[] { 1 }, SaveFile.readRecords("net"));
		assertEquals("demo-passport", new String(SaveFile.readRecords("passport"), "ISO-8859-1"));
		assertEquals(3, screen.connector.phase);
		assertTrue(screen.menuView.gridMode);
		byte[] cached = SaveFile.readRecords("0");
		assertEquals(SaveFile.readString(cached, 0), midlet.resourceVersion);
		// The loaded menu holds 35 entries plus all built-in default items but one.
		assertEquals(35 + SmsSender.defaultMenuItems.length - 1, midlet.items.length);
		pick("系统设置");
		assertEquals(10, screen.menuView.getItemCount());
		// child gives the index among the current menu's children, or -1 when no label matches;
		// 连接主站 is at index 4.
		assertEquals(child("连接主站"), 4);
		assertEquals("开启实时数据", midlet.items[3 + HexinMidlet.menuOffset].label);
	}

	@Test
	public void c_backReturnsToTheEntryChosen() throws Exception {
		// After the pick the previous key reads 5; one back press restores the main menu with
		// entry 4 selected, and the previous key drops to 0.
		assertEquals(5, midlet.peekPrevKey());
		key(KeypadScreen.keySoftRight);
		assertEquals(0, screen.focusIndex2);
		assertEquals(4, screen.menuView.selectedIndex);
		assertEquals(0, midlet.peekPrevKey());
		// At the root, back asks to confirm the exit; the next right soft key dismisses the
		// question and the app stays in view mode 0.
		key(KeypadScreen.keySoftRight);
		assertEquals("确定要退出程序吗?", get(screen, "messageText"));
		key(KeypadScreen.keySoftRight);
		assertEquals(0, screen.viewMode);
		// Twenty pushes leave keyCount at 16, so the history keeps at most 16 entries; a push
		// whose fourth argument is 4 brings the count back to 1.
		for (int i = 0; i < 20; i++)
			midlet.pushKey((char) (100 + i), (char) i, screen.menuView, (char) 0, 0);
		assertEquals(16, midlet.keyCount);
		assertEquals(0, midlet.peekCurrentValue());
		midlet.pushKey((char) 0, (char) 0, screen.menuView, (char) 4, 0);
		assertEquals(1, midlet.keyCount);
	}

	@Test
	public void d_quoteTableRowsAndColours() throws Exception {
		// The quote table comes from the server, so await waits for view mode 2 rather than
		// checking at once.
		pick("沪深行情");
		assertTrue(await(() -> screen.viewMode == 2));
		assertEquals(3, screen.menuView.getItemCount());
		assertEquals("600000", screen.menuView.items.elementAt(1));
		// A row's second-column colour follows the sign of its third column: 0x00ff00 when it
		// starts with a minus, 0xff0000 otherwise.
		int colour = screen.menuView.secondColors.get(1);
		assertEquals(((String) screen.menuView.thirdColumn.elementAt(1)).startsWith("-") ? 0x00ff00 : 0xff0000, colour);
		key(KeypadScreen.keyDown);
		assertEquals(2, screen.menuView.selectedIndex);
		key(KeypadScreen.keySoftRight);
		assertEquals(0, screen.viewMode);
	}

	@Test
	public void e_textPageAndItsNextBlock() throws Exception {
		pick("新闻资讯");
		assertTrue(await(() -> screen.viewMode == 3));
		String text = (String) get(screen.textView, "text").toString();
		assertTrue(text.startsWith("沪深两市"));
		// Painting first lays the text out; down then requests the block from character 1000, and
		// after a pause the shown text is unchanged.
		screen.paint(Image.createImage(240, 320).getGraphics());
		key(KeypadScreen.keyDown);
		assertTrue(await(() -> screen.textView.textFrom == 1000));
		Thread.sleep(300);
		assertEquals(text, get(screen.textView, "text").toString());
		toRoot();
	}

	@Test
	public void f_indicatorSettingsAreSaved() throws Exception {
		pick("系统设置");
		pick("指标参数设置");
		assertEquals(4, screen.viewMode);
		assertEquals("指标参数设置", screen.title);
		assertEquals(1, screen.selectedItem);
		key(KeypadScreen.keyDown);
		key(KeypadScreen.keyStar);
		key(KeypadScreen.keyStar);
		// Typing 3, 0, 0, 0 on the second line shows 300, so the fourth digit is not taken; the
		// next star removes the last digit, leaving 30, which survives a right and left round
		// trip.
		key('3');
		key('0');
		key('0');
		key('0');
		assertEquals("300", KeypadScreen.extractSecondLine(screen.itemTexts[2]));
		key(KeypadScreen.keyStar);
		assertEquals("30", KeypadScreen.extractSecondLine(screen.itemTexts[2]));
		key(KeypadScreen.keyRight);
		assertEquals(3, screen.itemCount);
		key(KeypadScreen.keyLeft);
		assertEquals("30", KeypadScreen.extractSecondLine(screen.itemTexts[2]));
		key(KeypadScreen.keySoftLeft);
		// The left soft key saves to the "tech" record, where this value sits as a 4-byte
		// little-endian int at offset 12.
		assertEquals(30, SaveFile.readIntLE(SaveFile.readRecords("tech"), 12, 4));
		assertEquals(0, screen.focusIndex2);
		KlineIndicatorCanvas.techParams[0][3] = 10;
		pick("系统设置");
		pick("指标参数设置");
		key(KeypadScreen.keyLeft);
		assertEquals(6, get(screen, "formLine"));
		key(KeypadScreen.keySoftRight);
		assertEquals("系统设置", screen.menuView.title);
		assertFalse(screen.backPending);
		toRoot();
	}

	@Test
	public void g_realTimeAndFullScreenToggles() throws Exception {
		pick("系统设置");
		pick("开启实时数据");
		assertTrue(KeypadScreen.realDataEnabled);
		// Each toggle renames its item: 停止实时数据 appears behind a two-character prefix while
		// real-time data is on, and 全屏模式 reads 全屏模式(*) while full screen is on.
		assertEquals("停止实时数据", screen.menuView.items.elementAt(child("停止实时数据")).toString().substring(2));
		pick("停止实时数据");
		assertFalse(KeypadScreen.realDataEnabled);
		pick("全屏模式");
		assertTrue(KeypadScreen.fullScreen);
		assertEquals(KeypadScreen.screenHeight, screen.contentHeight());
		// In full screen the content takes the whole screen height, so the pixel at (120, 315) is
		// no longer 0x203060, the colour it has with full screen off.
		assertNotEquals(0x203060, pixel(paint(), 120, 315));
		pick("全屏模式(*)");
		assertFalse(KeypadScreen.fullScreen);
		assertEquals(0x203060, pixel(paint(), 120, 315));
	}

	@Test
	public void h_serverPushes() throws Exception {
		pick("服务器时间");
		assertTrue(await(() -> screen.viewMode == 5));
		// The time message begins with the server's year; OK closes it before the next pick.
		assertTrue(((String) get(screen, "messageText")).startsWith("服务器时间: 20"));
		key(KeypadScreen.keyOk);
		pick("账户信息");
		assertTrue(await(() -> screen.viewMode == 3));
		// The first 账户信息 reply brings a 16-byte DES key saved as "DesKey"; the second reply's text
		// carries the current packetCounter, which the await checks.
		assertEquals(16, SaveFile.readRecords("DesKey").length);
		assertTrue(midlet.hasDesKey());
		assertTrue(get(screen.textView, "text").toString().contains("账户: demo"));
		key(KeypadScreen.keySoftRight);
		pick("账户信息");
		assertTrue(await(() -> screen.viewMode == 3 && get(screen.textView, "text").toString().contains("会话: " + midlet.packetCounter)));
		key(KeypadScreen.keySoftRight);
		pick("更新图标");
		assertTrue(await(() -> pixel(KeypadScreen.loadImage(1), 0, 0) == 0xff8800 && screen.viewMode == 3)); // the text page comes after the icon
		key(KeypadScreen.keySoftRight);
		// 更新主站列表 rewrites the "button" record so its first ten characters read localhost:, and the
		// reconnect reaches phase 3.
		pick("更新主站列表");
		assertTrue(await(() -> screen.viewMode == 5));
		assertEquals("主站地址已更新,请重新连接主站!", get(screen, "messageText"));
		assertEquals("localhost:", SaveFile.readChars(SaveFile.readRecords("button"), 0, 10));
		key(KeypadScreen.keyOk);
		pick("连接主站");
		assertTrue(await(() -> screen.connector.phase == 3));
	}

	/**
	 * Opens the 上证指数 chart from the root, then switches it to daily bars; shared by i_ and j_.
	 */
	static void indexDaily() throws Exception {
		toRoot();
		pick("上证指数");
		assertTrue(await(() -> screen.viewMode == 1 && "上证指数 1A0001".equals(screen.leftText)));
		assertTrue(indexDailyBars());
	}

	@Test
	public void i_indexDailyBarsBeforeAnyStock() throws Exception {
		indexDaily();
		// Column 5 of row 44 holds the index's close, 28022000.
		assertEquals(28022000, ((CompressedTable) get(screen, "quote")).records[44][5]);
	}

	@Test
	public void j_realTimeRefreshAfterAPeriodOnTheIndex() throws Exception {
		toRoot();
		pick("系统设置");
		pick("开启实时数据");
		// Real-time data is switched on first, so the timer event below refreshes the shown chart.
		indexDaily();
		CompressedTable shown = (CompressedTable) get(screen, "quote");
		shown.records[44][5] = 0;
		screen.leftText = ""; // the chart's title is the last thing a load writes
		midlet.onTimerEvent(4);
		// The await proves that the refresh wrote into the same CompressedTable, restoring the
		// zeroed close, rather than replacing it.
		assertTrue(await(() -> shown.records[44][5] == 28022000 && "上证指数-日(*)".equals(screen.leftText))); // the newest bars merged into the shown chart
		assertSame(shown, get(screen, "quote"));
		assertEquals("上证指数-日(*)", screen.leftText);
		int sub = screen.subIndicator;
		// # changes the sub-indicator, the chart still paints red, and back leads to the 周期 menu.
		key(KeypadScreen.keyHash);
		assertNotEquals(sub, screen.subIndicator);
		assertTrue(hasColour(paint(), 0xff0000));
		key(KeypadScreen.keySoftRight);
		assertEquals("周期", screen.menuView.title);
	}
}
