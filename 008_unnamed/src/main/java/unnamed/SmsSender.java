package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen of the app, the splash first: its paint measures the screen and fonts and
 * marks the app ready. Also holds the built-in menu (shown before the server sends one, and
 * appended to the server's "系统设置" menu) and the network choices.
 */
public class SmsSender extends Canvas {

	/** Built-in menu: [0] the root, then the system items; [3] and [5] are the two toggles. */
	public static MenuEntry[] defaultMenuItems = {
			new MenuEntry("系统设置", 0, new char[] { 1, 2, 3, 4, 5, 6 }),
			new MenuEntry("连接主站", 0xffe8, null),
			new MenuEntry("选择网络", 0xffea, null),
			new MenuEntry("开启实时数据", 0xffe9, null),
			new MenuEntry("指标参数设置", 0xffe7, null),
			new MenuEntry("全屏模式", 0xffee, null),
			new MenuEntry("退出程序", 0xffeb, null) };

	/** The built-in items added to the server's "系统设置" menu. */
	public static char[] systemMenuKeys = { 1, 2, 3, 4, 5, 6 };

	/** Network choices in the order the choice page cycles them: 0 GPRS-WAP (HTTP), 1 Internet (socket). */
	public static int[] netOrder = { 0, 1 };

	/**
	 * Indexed by the network mode value: 0 shows GPRS-WAP and 1 shows Internet.
	 */
	public static String[] netLabels = { "GPRS-WAP", "Internet" };

	/** Left and right soft-key labels. */
	public String leftSoftText = "选择";

	public String rightSoftText = "返回";

	public SmsSender() {
		// Set before the first paint, so the sizes measured there cover the whole screen, soft-key
		// area included.
		setFullScreenMode(true);
	}

	public void paint(Graphics g) {
		KeypadScreen.screenWidth = getWidth();
		KeypadScreen.screenHeight = getHeight();
		KeypadScreen.landscape = KeypadScreen.screenWidth > KeypadScreen.screenHeight;
		KeypadScreen.touchScreen = hasPointerEvents();
		// Width of a full-width CJK character for the normal font, and of a digit for the small
		// one.
		Font font = Font.getFont(0, 0, KeypadScreen.fontSize);
		KeypadScreen.fontHeight = font.getHeight();
		KeypadScreen.fontWidth = font.charWidth('\u4e2d');
		font = Font.getFont(0, 0, KeypadScreen.smallFontSize);
		KeypadScreen.smallFontHeight = font.getHeight();
		KeypadScreen.smallFontWidth = font.charWidth('8');
		// Set last, after every size it guards has been stored.
		KeypadScreen.ready = true;
	}

	/** Back to start-up state; the saved network choice (record "net") decides whether the choice page comes first. */
	public static void resetAppState() {
		// The next splash paint must measure the screen again before screens may use the sizes.
		KeypadScreen.ready = false;
		try {
			byte[] net = SaveFile.readRecords("net");
			// A missing or empty record, or any read failure, brings the choice page back.
			// Otherwise the first byte is the saved mode.
			KeypadScreen.netSelectEnabled = net == null || net.length == 0;
			if (!KeypadScreen.netSelectEnabled)
				KeypadScreen.netMode = net[0];
		} catch (Exception ex) {
			KeypadScreen.netSelectEnabled = true;
		}
	}

	public static KeypadScreen createAppState(Display display) {
		KeypadScreen screen = new KlineIndicatorCanvas(display);
		if (KeypadScreen.netSelectEnabled)
			screen.showNetPage();
		return screen;
	}

	/** The handset's IMEI where the device tells it, else null. */
	public static String getImei() {
		// Where the property is not defined, getProperty returns null.
		return System.getProperty("com.nokia.mid.imei");
	}
}
