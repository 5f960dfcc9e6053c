package unnamed;

import app.HexinMidlet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubs.quote.QuoteServer;

/** Starts the quote-server stand-in and the real MIDlet headless, and drives the screen as a user. */
final class Client {

	static KlineIndicatorCanvas screen;

	/** Starts the app; with a server port, the server list points at it. */
	static KlineIndicatorCanvas start(boolean server) throws Exception {
		// Port 0 lets the system pick a free port. closedPort gives one nothing listens on, so
		// connecting fails.
		int port = server ? QuoteServer.start(0) : closedPort();
		// Memory record store, so every run starts with no saved records, on a 240x320 screen.
		Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader", "--resizableDevice", "240", "320",
				HexinMidlet.class.getName() });
		await(() -> current() instanceof KlineIndicatorCanvas);
		screen = (KlineIndicatorCanvas) current();
		String list = "localhost:" + port;
		// Each char is written as 2 bytes, low byte first and high byte 0, so only chars below 256
		// survive. Example: "localhost:5000" gives 28 bytes.
		byte[] b = new byte[list.length() * 2];
		for (int i = 0; i < list.length(); i++)
			b[2 * i] = (byte) list.charAt(i);
		SaveFile.writeRecords("button", b, 0, b.length);
		return screen;
	}

	static int closedPort() throws Exception {
		java.net.ServerSocket s = new java.net.ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	static Object current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	static void key(int code) throws Exception {
		screen.keyPressed(code);
		screen.keyReleased(code);
		// Gives the app time to handle the key before the next step.
		Thread.sleep(60);
	}

	/** Waits up to a minute until the condition holds (the server answers on its own thread). */
	static boolean await(java.util.concurrent.Callable<Boolean> c) throws Exception {
		// 1200 tries 50 ms apart is one minute.
		for (int i = 0; i < 1200; i++) {
			if (c.call().booleanValue())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** Saves the network page and waits for the server's menu. */
	static void login() throws Exception {
		key(KeypadScreen.keySoftLeft);
		// Waits until the server's menu has added entries beyond the built-ins, the root menu
		// shows, and history holds exactly that menu.
		await(() -> screen.elements.length > SmsSender.defaultMenuItems.length && screen.menuView != null
				&& "主菜单".equals(screen.menuView.title) // and the menu is in the history (pushKey comes after it):
				&& ((java.util.Hashtable) get(HexinMidlet.getInstance(), "keyMap")).get(((int[][]) get(HexinMidlet.getInstance(), "keyTable"))[0]) == screen.menuView && HexinMidlet.getInstance().keyCount == 1);
	}

	static Image paint() {
		Image img = Image.createImage(KeypadScreen.screenWidth, KeypadScreen.screenHeight);
		screen.paint(img.getGraphics());
		return img;
	}

	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte.
		return rgb[0] & 0xffffff;
	}

	static boolean hasColour(Image img, int colour) {
		return hasColour(img, colour, 0);
	}

	/** Whether a pixel lies within the tolerance of the colour in each channel (text is anti-aliased). */
	static boolean hasColour(Image img, int colour, int tolerance) {
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		for (int i = 0; i < rgb.length; i++) {
			boolean near = true;
			for (int shift = 0; shift < 24; shift += 8)
				near &= Math.abs((rgb[i] >> shift & 0xff) - (colour >> shift & 0xff)) <= (tolerance >> shift & 0xff);
			if (near)
				return true;
		}
		return false;
	}

	static Object get(Object o, String name) throws Exception {
		// Given a Class, the static field is read.
		Class c = o instanceof Class ? (Class) o : o.getClass();
		// Walks up the superclasses, since the field may be declared in a parent.
		for (; c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}

	/** Index of the child of the current menu with this label. */
	static int child(String label) {
		MenuEntry m = screen.elements[screen.focusIndex2];
		for (int i = 0; i < m.keys.length; i++)
			if (label.equals(screen.elements[m.keys[i]].label))
				return i;
		// -1 when no child has this label. pick then passes (short) -1.
		return -1;
	}

	/** From the 上证指数 chart: 日线 in its 周期 menu (left soft key, 1); true once the index's daily chart shows. */
	static boolean indexDailyBars() throws Exception {
		key(KeypadScreen.keySoftLeft);
		key('1');
		pick("日线");
		return await(() -> screen.viewMode == 1 && "上证指数-日(*)".equals(screen.leftText));
	}

	/** Picks a child of the current menu, as OK on it would. */
	static void pick(String label) throws Exception {
		screen.activateItem((short) child(label));
		Thread.sleep(60);
	}

	static void le(java.io.ByteArrayOutputStream b, long v, int n) {
		for (int i = 0; i < n; i++)
			b.write((int) (v >> 8 * i));
	}

	/** Packed decimal of a value scaled by 10000. */
	static long packed(long v) {
		// Flag bits on top, 0x08000000 for a negative sign, and the magnitude below, which must
		// stay under 0x08000000. Example: -5000 gives 0xC8001388.
		return 0xC0000000L | (v < 0 ? 0x08000000 : 0) | Math.abs(v);
	}

	/** A packed table: format 2, version, column {type, size}s, trailer and row data. */
	static byte[] table(int major, int rows, int[][] cols, byte[] trailer, byte[] data) {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		int rowLength = 0;
		for (int[] c : cols)
			rowLength += c[1];
		// Same layout as TableDecoder's header: first row 0 and data offset 24 + 4 per column +
		// the trailer length.
		long[] head = { 2, major, 0, rows, 0, 0, 24 + 4 * cols.length + trailer.length, rowLength, cols.length };
		int[] sizes = { 2, 2, 2, 4, 4, 4, 2, 2, 2 };
		for (int i = 0; i < head.length; i++)
			le(b, head[i], sizes[i]);
		for (int[] c : cols) {
			le(b, c[0], 2);
			// Written as 2 bytes, so with a size below 256 the scale byte is 0.
			le(b, c[1], 2);
		}
		b.write(trailer, 0, trailer.length);
		b.write(data, 0, data.length);
		return b.toByteArray();
	}

	/** A K-line table of bars {date, open, high, low, close, volume}, prices scaled by 10000. */
	static CompressedTable kline(long id, long[][] bars) throws Exception {
		java.io.ByteArrayOutputStream t = new java.io.ByteArrayOutputStream(), d = new java.io.ByteArrayOutputStream();
		le(t, 2, 2);
		le(t, 0xa004, 2);
		le(t, id, 4);
		le(t, 0xb005, 2);
		le(t, 2, 2);
		for (long[] bar : bars) {
			le(d, bar[0], 4);
			for (int k = 1; k <= 4; k++)
				le(d, packed(bar[k]), 4);
			le(d, bar[5], 4);
			// 7 columns of 4 bytes each make a 28-byte row, matching the descriptors. The last
			// column is always 0.
			le(d, 0, 4);
		}
		CompressedTable table = new CompressedTable();
		table.parse(table(0, bars.length, new int[][] { { 0x2001, 4 }, { 0x1007, 4 }, { 0x1008, 4 }, { 0x1009, 4 },
				{ 0x100b, 4 }, { 0x200d, 4 }, { 0x2013, 4 } }, t.toByteArray(), d.toByteArray()), 0);
		return table;
	}
}
