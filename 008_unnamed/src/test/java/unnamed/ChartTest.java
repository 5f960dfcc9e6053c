/*
 * Exercises the chart screen in name order on one shared app. The @BeforeClass logs in, opens the
 * quote table and presses OK on its first row, so the tests start on 浦发银行's daily K-line. Tests
 * read the chart's private quote table and computed series by reflection, drive indicators, zoom,
 * cursor and price adjustment with keys, and g_ and j_ load hand-built tables through kline to
 * check indicator arithmetic with known numbers. Later tests rely on where earlier ones left the
 * screen.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Client.*;

import app.HexinMidlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The K-line and intraday charts, reached from the quote table, against the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChartTest {

	@BeforeClass
	public static void up() throws Exception {
		start(true);
		login();
		pick("沪深行情");
		assertTrue(await(() -> screen.viewMode == 2));
		key(KeypadScreen.keyOk);
		// Waiting on the title as well as the table ensures the load has finished before any test
		// reads it.
		assertTrue(await(() -> screen.viewMode == 1 && get(screen, "quote") != null && "浦发银行-日(*)".equals(screen.leftText)));
	}

	static CompressedTable quote() throws Exception {
		return (CompressedTable) get(screen, "quote");
	}

	static long[] series(int panel, int k) throws Exception {
		// The k-th line of a chart panel, one value per bar; panel 0 is the price panel and panel
		// 1 the sub-indicator.
		return ((long[][][]) get(screen, "series"))[panel][k];
	}

	@Test
	public void a_klineOfTheChosenStock() throws Exception {
		assertEquals(0, screen.chartType);
		assertEquals(45, quote().rowCount);
		assertEquals("浦发银行-日(*)", screen.leftText);
		assertEquals(102200, quote().records[0][5]); // no 复权: the close of 20260105 in quotes.txt
		javax.microedition.lcdui.Image img = paint();
		assertTrue(hasColour(img, 0xff0000));
		assertTrue(hasColour(img, 0x00ffff) || hasColour(img, 0x54ffff));
	}

	@Test
	public void b_keysSwitchIndicatorZoomAndCursor() throws Exception {
		// Each # press moves the sub-indicator through 2, 3, 5, 7, 10 and back to 1.
		int[] order = { 2, 3, 5, 7, 10, 1 };
		for (int i = 0; i < order.length; i++) {
			key(KeypadScreen.keyHash);
			assertEquals(order[i], screen.subIndicator);
		}
		int zoom = KlineIndicatorCanvas.zoomLevel;
		key(KeypadScreen.keyUp);
		assertEquals(zoom + 1, KlineIndicatorCanvas.zoomLevel);
		key(KeypadScreen.keyDown);
		assertEquals(zoom, KlineIndicatorCanvas.zoomLevel);
		key(KeypadScreen.keyLeft);
		assertTrue(screen.cursorVisible);
		// Left shows the cursor on bar 43, one before the newest of the 45 bars.
		assertEquals(43, get(screen, "cursorIndex"));
		key(KeypadScreen.keyCancel);
		assertFalse(screen.cursorVisible);
	}

	@Test
	public void c_popupMenuAppliesAdjustment() throws Exception {
		// Entry 3 of the popup lists the adjustments: 1 (前复权) lowers the first bar's close by 1000
		// and leaves bar 30 as it was, 2 undoes it, 3 lowers it again and 4 undoes it.
		long before = quote().records[0][5], after = quote().records[30][5];
		key(KeypadScreen.keySoftLeft);
		assertTrue((Boolean) get(screen, "menuOpen"));
		key('3');
		assertEquals("前复权", screen.elements[screen.menuItems[0]].label);
		key('1');
		assertTrue(KeypadScreen.forwardAdjusted);
		assertEquals(before - 1000, quote().records[0][5]);
		assertEquals(after, quote().records[30][5]);
		key(KeypadScreen.keySoftLeft);
		key('3');
		key('2');
		assertFalse(KeypadScreen.forwardAdjusted);
		assertEquals(before, quote().records[0][5]);
		key(KeypadScreen.keySoftLeft);
		key('3');
		key('3');
		assertEquals(before - 1000, quote().records[0][5]);
		key(KeypadScreen.keySoftLeft);
		key('3');
		key('4');
		assertEquals(before, quote().records[0][5]);
	}

	@Test
	public void d_starOpensPeriodsAndWeeklyBarsArrive() throws Exception {
		// Star opens the 周期 menu, and 7 requests weekly bars, which arrive as 9 rows.
		key(KeypadScreen.keyStar);
		assertEquals(0, screen.viewMode);
		assertEquals("周期", screen.menuView.title);
		key('7');
		assertTrue(await(() -> screen.viewMode == 1 && quote().rowCount == 9 && "浦发银行-周(*)".equals(screen.leftText)));
		assertEquals("浦发银行-周(*)", screen.leftText);
		key(KeypadScreen.keySoftRight);
		assertEquals("周期", screen.menuView.title);
	}

	@Test
	public void e_reopenedChartGetsItsOwnRows() throws Exception {
		// Each reopening from the table must give a new CompressedTable, different from both the
		// weekly one and the previous daily one, with 45 rows again.
		CompressedTable weekly = quote();
		key(KeypadScreen.keySoftRight);
		key(KeypadScreen.keyOk);
		assertTrue(await(() -> screen.viewMode == 1 && quote() != weekly && "浦发银行-日(*)".equals(screen.leftText)));
		CompressedTable shown = quote();
		key(KeypadScreen.keySoftRight);
		key(KeypadScreen.keyOk);
		assertTrue(await(() -> screen.viewMode == 1 && quote() != shown && "浦发银行-日(*)".equals(screen.leftText)));
		assertEquals(45, quote().rowCount);
	}

	@Test
	public void f_realTimeRefreshStaysOnTheShownStock() throws Exception {
		// Down selects the second row, 平安银行.
		key(KeypadScreen.keySoftRight);
		key(KeypadScreen.keyDown);
		key(KeypadScreen.keyOk);
		assertTrue(await(() -> screen.viewMode == 1 && "平安银行-日(*)".equals(screen.leftText)));
		CompressedTable shown = quote();
		long close = shown.records[44][5];
		shown.records[44][5] = 0;
		screen.leftText = ""; // the chart's title is the last thing a load writes
		// The flag is on only around this one timer event, so no later refresh follows.
		KeypadScreen.realDataEnabled = true;
		HexinMidlet.getInstance().onTimerEvent(4);
		KeypadScreen.realDataEnabled = false;
		assertTrue(await(() -> shown.records[44][5] == close && "平安银行-日(*)".equals(screen.leftText))); // the newest rows merged into the shown chart
		assertSame(shown, quote());
		assertEquals("平安银行-日(*)", screen.leftText);
		assertEquals(45, quote().rowCount);
	}

	@Test
	public void g_indicatorMaths() throws Exception {
		// Closes rise by 10000 a bar from 10000, lows sit 5000 below, volumes alternate 100 and
		// 300; the 5-bar average at bar 4 is (10000+20000+30000+40000+50000)/5 = 30000, and bar 3
		// holds Integer.MAX_VALUE.
		long[][] bars = new long[40][];
		for (int i = 0; i < bars.length; i++) {
			long c = (i + 1) * 10000L;
			bars[i] = new long[] { 20260101 + i, c, c, c - 5000, c, i % 2 == 0 ? 100 : 300 };
		}
		screen.loadPage(0, screen.focusIndex2, kline(991, bars));
		assertEquals(30000, series(0, 0)[4]);
		assertEquals(Integer.MAX_VALUE, series(0, 0)[3]);
		// With this steady rise, indicator 5 gives 10000 at bar 6, 7 gives 0 at bar 20, and 3
		// gives 3333, 1111 and 7777 on its three lines at bar 0.
		screen.setSubIndicator(5);
		assertEquals(10000, series(1, 0)[6]);
		screen.setSubIndicator(7);
		assertEquals(0, series(1, 0)[20]);
		screen.setSubIndicator(3);
		assertEquals(3333, series(1, 0)[0]);
		assertEquals(1111, series(1, 1)[0]);
		assertEquals(7777, series(1, 2)[0]);
		screen.setSubIndicator(10);
		assertEquals(Integer.MAX_VALUE, series(1, 0)[25]);
		assertEquals(0, series(1, 0)[30]);
		for (int i = 0; i < bars.length; i++)
			bars[i][4] = i % 2 == 0 ? 100000 : 110000;
		screen.loadPage(0, screen.focusIndex2, kline(992, bars));
		screen.setSubIndicator(10);
		assertEquals(10000 * 13 * 300 / (13 * 100), series(1, 0)[30]);
		for (int i = 0; i < bars.length; i++)
			bars[i][4] = 100000;
		screen.loadPage(0, screen.focusIndex2, kline(993, bars));
		// With every close at 100000, indicator 2's three lines are all 0 at the last bar.
		screen.setSubIndicator(2);
		for (int k = 0; k < 3; k++)
			assertEquals(0, series(1, k)[39]);
	}

	@Test
	public void h_intradayOfTheIndex() throws Exception {
		while (!"主菜单".equals(screen.menuView.title) || screen.viewMode != 0)
			key(KeypadScreen.keySoftRight);
		pick("上证指数");
		// The index opens as an intraday chart: 48 rows, chartType 131072 and panel type 14.
		assertTrue(await(() -> screen.viewMode == 1 && quote() != null && quote().rowCount == 48 && "上证指数 1A0001".equals(screen.leftText)));
		assertEquals(131072, screen.chartType);
		assertEquals(14, screen.panelTypes[0]);
		assertEquals("上证指数 1A0001", screen.leftText);
		long[] price = series(0, 0), lead = series(0, 1);
		// The price and the second line at the last point differ by less than one five-thousandth
		// of the price.
		assertTrue(Math.abs(price[47] - lead[47]) < price[47] / 5000);
		assertTrue(hasColour(paint(), 0xffffff));
	}

	@Test
	public void i_indexDailyBarsAfterAStock() throws Exception {
		assertTrue(indexDailyBars());
		assertEquals(28022000, quote().records[44][5]);
	}

	@Test
	public void j_priceRangeHoldsTheFirstBarsLow() throws Exception {
		// With bars rising steadily, the lowest low in view is the low of the first shown bar, so
		// minValues[0] must equal it.
		long[][] bars = new long[40][];
		for (int i = 0; i < bars.length; i++) {
			long c = (i + 1) * 10000L;
			bars[i] = new long[] { 20260101 + i, c, c, c - 5000, c, 100 };
		}
		screen.loadPage(0, screen.focusIndex2, kline(994, bars));
		assertEquals(bars[(Integer) get(screen, "firstIndex")][3], screen.minValues[0]);
	}
}
