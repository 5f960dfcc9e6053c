/*
 * Runs the application lifecycle: startApp shows a splash canvas and starts a thread that loads
 * the stored menu and palette from record "0", waits for KeypadScreen.ready, then switches to the
 * main canvas. Outgoing packets get a 16-byte header from buildPacketHeader, which stamps a
 * sequence number and encryption bits. handlePacket checks each reply against that sequence,
 * decrypts the body in place and dispatches on the low four flag bits. Shared static state
 * includes the singleton instance, a six-slot timer queue drained by processTimers, and menuOffset
 * for relabelling appended default menu entries. A 16-row key stack records menu navigation so
 * popKey can restore earlier views on the canvas.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.DesKeyHolder;
import unnamed.KeypadScreen;
import unnamed.ListCtrl;
import unnamed.MenuEntry;
import unnamed.ResourceStore;
import unnamed.RsaCipher;
import unnamed.RsaKeyParam;
import unnamed.SaveFile;
import unnamed.SmsSender;
import unnamed.TableDecoder;

/**
 * 主程序模块
 */
public class HexinMidlet extends MIDlet implements Runnable {
	public String appVersion = "J035.07.00";

	/**
	 * Replaced by the string stored at the start of record "0" in loadResources, and reported at
	 * login as ResourceVersion.
	 */
	public String resourceVersion = "00";

	/**
	 * Taken from a type-6 (login reply) packet and echoed in writeKeyState for encrypted requests.
	 */
	public int sessionCounter = 0;

	/**
	 * Mirrors bit 27 of the last received flags; while true, handlePacket does not call
	 * sendCurrentItem again.
	 */
	public boolean resending = false;

	/**
	 * Set by initMenuItems to count - 1, the shift applied to default menu entries appended after
	 * the loaded ones; the label updaters add it to fixed indices.
	 */
	public static int menuOffset = 0;

	public KeypadScreen canvas = null;

	/**
	 * Shows start-up text first and exit text after its first hideNotify; loading code repaints it
	 * so progress stays visible.
	 */
	private SmsSender splashScreen;

	private Display display;

	/**
	 * Created lazily by initNetwork; handlePacket changes its timeout and phase, and resetState
	 * restarts it.
	 */
	private ResourceStore connector = null;

	/**
	 * Set by the constructor; getInstance and the static helpers reach the running MIDlet through
	 * it.
	 */
	private static HexinMidlet instance;

	/** 目录项目信息 */
	public MenuEntry[] items;

	/**
	 * Number of entries read from record "0"; items past this index hold default menu entries
	 * appended by initMenuItems.
	 */
	private int itemCount;

	/**
	 * Set after the first startMainLoop so a later startApp does not reload resources.
	 */
	private boolean started = false;

	/**
	 * Maps keyTable rows to menu view objects. Java arrays hash by identity, so each lookup must
	 * use the same row object that was stored.
	 */
	private Hashtable keyMap = new Hashtable();

	/**
	 * Navigation stack of up to 16 rows, each {key, side, selectedIndex, stateFlags}; keyCount is
	 * its depth.
	 */
	private int[][] keyTable = new int[16][4];

	/** 按键数 */
	public short keyCount = 0;

	/** 通讯包计数 */
	public int packetCounter = 0;

	/** 标志串 */
	private int packetFlags;

	/**
	 * The canvas's lastFocus captured in buildPacketHeader; written to the header and used as an
	 * index into items.
	 */
	private char currentKey = 0;

	/**
	 * Low 16 bits of the packet type passed to buildPacketHeader; getEncryptType and writeKeyState
	 * read it.
	 */
	private char pendingKey = 0;

	private int checksum;

	/**
	 * Filled from a type-6 packet and also stored as the "passport" record, whose bytes sendLogin
	 * appends to the login packet.
	 */
	public byte passportBytes[] = null; // 验证文件流

	public String userName = null; // 登陆信息

	public String password = null;

	/**
	 * True only while sendLogin builds and sends its packet, which forces getEncryptType to 0.
	 */
	private boolean loggingIn = false;

	public TableDecoder currentRequest = null;

	/**
	 * -1 means no pending key; timer 3 consumes the value and resets it.
	 */
	public static int pendingWaitKey = -1;

	/**
	 * Timer ids sorted by ascending deadline. A 0 marks an empty slot, and every slot after the
	 * first 0 is empty too.
	 */
	private static int[] timerIds = new int[6];

	/**
	 * Absolute deadlines in milliseconds, kept in step with timerIds.
	 */
	private static long[] timerDeadlines = new long[6];

	/**
	 * 16-byte XOR fold filled by updateChecksum; handlePacket installs it as the DES key when a
	 * DES packet arrives before any key is held.
	 */
	private byte[] macBuffer = new byte[16];

	public DesKeyHolder desKeyHolder;

	public RsaCipher pubKey;

	public final String getVersion() {
		return this.appVersion + "." + "00";
	}

	/**
	 * Never goes below 1, so the root entry of the key stack survives.
	 */
	public final void decrementKeyCount() {
		if (keyCount > 1) {
			keyCount--;
		}
	}

	public static HexinMidlet getInstance() {
		return instance;
	}

	public static KeypadScreen getCanvas() {
		return getInstance().canvas;
	}

	private void setItems(MenuEntry[] entries) {
		this.items = entries;
		if (this.canvas != null) {
			this.canvas.loadItems();
		}
	}

	/**
	 * Registers the singleton before anything else can call getInstance.
	 */
	public HexinMidlet() {
		this.canvas = null;
		this.connector = null;
		instance = this;
		this.display = Display.getDisplay(this);
	}

	/**
	 * The splash is shown before the worker thread starts, because startMainLoop repaints it while
	 * loading.
	 */
	public void startApp() throws MIDletStateChangeException {
		SmsSender.resetAppState();
		this.showSplash();
		(new Thread(this)).start();
	}

	private final void showSplash() {
		this.splashScreen = new SmsSender() {
			// Cleared by hideNotify, so the next time the splash is shown it draws exitLines (see
			// destroyApp).
			private boolean starting = true;

			public String[] startLines = {
					KeypadScreen.appName,
					KeypadScreen.serverInfo,
					"   ",
					" 正在初始化...",
					"   ",
					new StringBuffer().append("版本").append(HexinMidlet.this.getVersion())
							.toString() };

			public String[] exitLines = { KeypadScreen.appName, "   ",
					" 正在退出...", "   ", KeypadScreen.serverInfo, "示例公司" };

			// once the start-up splash has given way, showing it again is the exit splash
			protected void hideNotify() {
				this.starting = false;
			}

			public final void paint(Graphics g) {
				super.paint(g);
				String[] lines = this.starting ? this.startLines
						: this.exitLines;
				g.setColor(0xffffff);
				g.fillRect(0, 0, KeypadScreen.screenWidth,
						KeypadScreen.screenHeight);
				// Row i is drawn at (i + 2) * baseY from the top, centred (anchor 17 is HCENTER |
				// TOP). For example, with a 12-pixel font, row 0 lands at y = 24 and row 1 at 36 +
				// 10 = 46.
				int baseY = g.getFont().getHeight();
				Font orig = g.getFont();
				for (int i = 0; i < lines.length; i++) {
					(i == 1 ? g : g).setColor(i == 1 ? 255 : 0xff0000);
					// On the start screen, rows 1 and 2 use the small font and are pushed down 10
					// and 5 pixels; the font is restored after each.
					if (i == 1 && this.starting) {
						g.setFont(Font.getFont(0, 0, KeypadScreen.smallFontSize));
						if (lines[i] != null && lines[i].length() > 0)
							g.drawString(lines[i], KeypadScreen.screenWidth / 2,
									(i + 2 + 0) * baseY + 10, 17);
						g.setFont(orig);
					} else if (i == 2 && this.starting) {
						g.setFont(Font.getFont(0, 0, KeypadScreen.smallFontSize));
						if (lines[i] != null && lines[i].length() > 0)
							g.drawString(lines[i], KeypadScreen.screenWidth / 2,
									(i + 2 + 0) * baseY + 5, 17);
						g.setFont(orig);
					} else {
						g.setFont(Font.getFont(0, 0, KeypadScreen.fontSize));
						if (lines[i] != null && lines[i].length() > 0)
							g.drawString(lines[i], KeypadScreen.screenWidth / 2,
									(i + 2 + 0) * baseY, 17);
					}
				}
				g.setFont(orig);
			}
		};
		this.display.setCurrent(this.splashScreen);
	}

	public void run() {
		this.startMainLoop();
	}

	/**
	 * Resources are loaded only on the first start. The loop then spins without sleeping,
	 * repainting the splash, until KeypadScreen.ready becomes true.
	 */
	private void startMainLoop() {
		if (!this.started)
			this.loadResources();
		while (!KeypadScreen.ready) {
			((Canvas) this.splashScreen).repaint();
			((Canvas) this.splashScreen).serviceRepaints();
		}

		// The main canvas is created once and reused if the app is started again.
		if (this.canvas == null)
			this.canvas = SmsSender.createAppState(this.display);
		this.display.setCurrent(this.canvas);
		// When network selection is disabled, item 0xffe8 is opened straight away instead of
		// waiting for the user.
		if (!KeypadScreen.netSelectEnabled)
			this.canvas.onItemSelected('\uffe8', true);
		this.started = true;
		((Canvas) this.canvas).repaint();
		((Canvas) this.canvas).serviceRepaints();
	}

	public void pauseApp() {
	}

	/**
	 * Shows the splash again; because hideNotify has already run, it draws the exit text.
	 */
	public void destroyApp(boolean arg) {
		this.display.setCurrent(this.splashScreen);
	}

	/**
	 * Loads the resource table before connecting. The "button" record is preferred; otherwise
	 * /button.png is read with its first two bytes dropped, because b has size available() - 2 and
	 * the first read is overwritten by the second. Failures while reading are swallowed.
	 */
	public final void initNetwork() {
		if (this.connector == null)
			this.connector = new ResourceStore();

		byte b[] = null;

		try {
			b = SaveFile.readRecords("button");
		} catch (Exception ex2) {
		}

		if (b == null) {

			InputStream is = getClass().getResourceAsStream(
					"/button.png");

			try {

				b = new byte[is.available() - 2];

				is.read(b, 0, 2);

				is.read(b);

			} catch (Exception ex3) {

			} finally {

				try {

					is.close();

				} catch (Exception ex) {
				}
			}
		}

		ResourceStore.decode(b);

		// Restores any DES key saved by an earlier session before the connection starts.
		this.loadDesKey(true);
		this.canvas.showDialog("连接主站", true);
		this.connector.start();
		this.canvas.connector = this.connector;
	}

	/**
	 * New rows are allocated, so the cleared map cannot be reached through old row objects.
	 */
	public final void resetKeys() {
		this.keyTable = new int[16][4];
		this.keyCount = 0;
		this.keyMap.clear();
	}

	/**
	 * Searches from row 1, so the root entry is never matched. On a hit, the stack is truncated to
	 * end at that row.
	 */
	public final boolean findKey(char key) {
		for (int i = 1; i < this.keyCount; i++) {
			if (this.keyTable[i][0] == key) {
				this.keyCount = (short) (i + 1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Key 0 empties the stack first, so 0 always becomes the root. An existing key is updated in
	 * place and everything above it is dropped. For example, with stack [0, 5, 9], pushing 5
	 * leaves keyCount 2 with row 1 refreshed. A new key is appended only while fewer than 16 rows
	 * are in use; otherwise it is ignored.
	 */
	public final void pushKey(char key, char side, Object item,
			char selectedIndex, int stateFlags) {
		if (key == 0) {
			this.keyCount = 0;
		}
		for (int i = 0; i < this.keyCount; i++) {
			if (this.keyTable[i][0] == key) {
				this.keyCount = (short) (i + 1);
				this.keyTable[i][1] = side;
				this.keyTable[i][2] = selectedIndex;
				this.keyTable[i][3] = stateFlags;
				this.keyMap.put(this.keyTable[i], item);
				return;
			}
		}
		if (this.keyCount < this.keyTable.length) {

			this.keyTable[this.keyCount][0] = key;
			this.keyTable[this.keyCount][1] = side;
			this.keyTable[this.keyCount][2] = selectedIndex;
			this.keyTable[this.keyCount][3] = stateFlags;

			this.keyMap.put(this.keyTable[this.keyCount++], item);
		}
	}

	/**
	 * Walks down past rows whose key equals the canvas's current focusIndex2 and restores the
	 * first different one into the canvas. keyCount is left at that row's index, so
	 * peekCurrentValue then reads it.
	 */
	public final char popKey() {
		while (--this.keyCount >= 0) {
			if (this.keyTable[this.keyCount][0] != this.canvas.focusIndex2) {
				this.canvas.menuView = ((ListCtrl) this.keyMap
						.get(this.keyTable[this.keyCount]));
				this.canvas.focusIndex2 = (char) this.keyTable[this.keyCount][0];
				this.canvas.lastFocus = (char) this.keyTable[this.keyCount][1];
				this.canvas.menuView.selectedIndex = (char) this.keyTable[this.keyCount][2];
				this.canvas.stateFlags=this.keyTable[this.keyCount][3];
				return (char) this.keyTable[this.keyCount][0];
			}
		}
		// Stack exhausted: row 0 is restored and re-registered, keyCount becomes 1, and 0 is
		// returned.
		this.keyCount = 0;
		this.canvas.menuView = ((ListCtrl) this.keyMap
				.get(this.keyTable[this.keyCount]));
		this.canvas.focusIndex2 = (char) this.keyTable[this.keyCount][0];
		this.canvas.lastFocus = (char) this.keyTable[this.keyCount][1];
		this.canvas.menuView.selectedIndex = (char) this.keyTable[this.keyCount][2];
		this.canvas.stateFlags=this.keyTable[this.keyCount][3];
		this.keyMap.put(this.keyTable[this.keyCount++], this.canvas.menuView);
		return (char) 0;
	}

	public final char peekPrevKey() {
		return (char) (this.keyCount >= 1 ? this.keyTable[this.keyCount - 1][0]
				: 0);
	}

	/**
	 * Reads the side value of the row at keyCount, which after popKey is the row just restored; 0
	 * when keyCount is outside 0..15.
	 */
	public final char peekCurrentValue() {
		return (char) (this.keyCount >= 0 && this.keyCount < this.keyTable.length ? this.keyTable[this.keyCount][1] : 0);
	}

	/**
	 * Reads a MIDlet attribute from the descriptor or manifest; null when it is absent.
	 */
	public final String getHexinId() {
		return this.getAppProperty("hexin_id");
	}

	public final String getHexinInfo() {
		return this.getAppProperty("HexinInfo");
	}

	/**
	 * The name and pwd lines are sent only when a user name is set. Device facts follow as
	 * "||"-separated key=value pairs, then the canvas status, initString, HexinInfo and the stored
	 * passport bytes. Returns false if anything throws.
	 */
	public final boolean sendLogin() {
		try {
			this.canvas.showDialog("登录中....", true);
			StringBuffer sb = new StringBuffer(512);

			if (this.userName != null && this.userName.length() > 0) {
				sb.append(new StringBuffer().append("name=").append(
						this.userName).append("\r\n").toString());
				if (this.password != null && this.password.length() > 0) {
					sb.append(new StringBuffer().append("pwd=").append(
							this.password).append("\r\n").toString());
				}
			}
			String imei = SmsSender.getImei();

			if (imei != null && imei.length() > 0) {
				sb.append(new StringBuffer().append("imei=").append(imei)
						.append("\r\n").toString());
			}
			String hid = getHexinId();
			if (hid != null && hid.length() > 0) {
				sb.append(new StringBuffer().append("hexin_id=").append(hid)
						.append("\r\n").toString());
			}
			sb.append(new StringBuffer().append("AppletVersion=").append(
					getVersion()).toString());
			sb.append(new StringBuffer().append("||ResourceVersion=").append(
					this.resourceVersion).toString());
			sb.append(new StringBuffer().append("||ScreenWidth=").append(
					KeypadScreen.screenWidth).toString());

			// On touch screens the combo strip is subtracted, so the server sees only the usable
			// height.
			sb.append(new StringBuffer().append("||ScreenHeight=")
					.append(
							KeypadScreen.touchScreen ? KeypadScreen.screenHeight
									- this.canvas.comboHeight
									: KeypadScreen.screenHeight)
					.toString());
			// For example, a 240-pixel screen with a 6-pixel small font reports 240 - 6 - 4 = 230.
			sb.append(new StringBuffer().append("||CurveWidth=").append(
					KeypadScreen.screenWidth - KeypadScreen.smallFontWidth - 4).toString());
			sb.append(new StringBuffer().append("||SmallFontHeight=").append(
					KeypadScreen.smallFontHeight).toString());
			sb.append(new StringBuffer().append("||SmallFontWidth=").append(
					KeypadScreen.smallFontWidth).toString());
			sb.append(new StringBuffer().append("||CommonFontHeight=").append(
					KeypadScreen.fontHeight).toString());
			sb.append(new StringBuffer().append("||CommonFontWidth=").append(
					KeypadScreen.fontWidth).toString());
			sb.append(new StringBuffer().append("||TOUCHSCREEN=").append(
					KeypadScreen.touchScreen).toString());
			sb.append(new StringBuffer().append("||RealData=").append(
					KeypadScreen.realDataEnabled ? "true" : "false").toString());

			sb.append(getCanvas().getStatusText());

			sb.append(new StringBuffer().append(KeypadScreen.initString)
					.append("||").toString());
			String str = getHexinInfo();
			if (str != null) {
				sb.append(new StringBuffer()
						.append(getHexinInfo()).append("||").toString());
			}
			// Must be set before buildPacketHeader, whose getEncryptType call then yields 0, so
			// the login header carries no encryption bits.
			this.loggingIn = true;

			SaveFile sf = buildPacketHeader(0x70000);
			SaveFile.writeString(sf, sb.toString());
			SaveFile.writeBytes(sf, SaveFile.readRecords("passport"));
			sf.saveTo(this.connector);
			this.loggingIn = false;

			return true;
		} catch (Exception ex) {
			this.loggingIn = false;
		}
		return false;
	}

	/**
	 * Op 0 reports the connect result: 0 means failure, anything else triggers the login request.
	 */
	public final void onNetworkResult(int op, int result) {
		try {
			switch (op) {
			case 0:
				if (result == 0) {
					this.canvas.showMessage("错误提示", "连接失败!请检查网络设置!");
				} else if (!this.sendLogin()) {
					this.canvas.showMessage("错误提示", "发送登录请求出错!");
				}
			default:
				break;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes a 16-byte header: length 16 (2 bytes), sequence (4), flags (4), current key (2),
	 * checksum (4). packetFlags, pendingKey and currentKey must be assigned before getEncryptType
	 * runs, because it reads them. Type 0x80000 uses the fixed sequence 0x7fffffff and leaves
	 * packetCounter alone. Other types pre-increment it, so the first request is 1.
	 */
	public final SaveFile buildPacketHeader(int packetType) throws Exception {
		SaveFile sf = SaveFile.create();
		this.packetFlags = packetType;
		this.pendingKey = (char) (packetType & 0xffff);
		this.currentKey = this.canvas.lastFocus;
		this.packetFlags |= this.getEncryptType();
		SaveFile.writeSizedInt(sf, 16, 2);
		int key = 0x80000 == packetType ? Integer.MAX_VALUE : ++this.packetCounter;
		SaveFile.writeSizedInt(sf, key, 4);
		SaveFile.writeSizedInt(sf, this.packetFlags, 4);
		SaveFile.writeSizedInt(sf, this.currentKey, 2);
		SaveFile.writeSizedInt(sf, this.checksum, 4);
		return sf;
	}

	/**
	 * Reply header: header length (2 bytes, used as the body offset), packet id (4), flags (4),
	 * item key (2), data length (4). step records how far processing got, for the error title.
	 */
	public final void handlePacket(byte[] raw, int length) {
		int step = 0;
		try {

			if (this.canvas.isItemActive(this.canvas.focusIndex2)
					&& KeypadScreen.isSocketMode())
				scheduleConnectCheck();
			if (length < 16)
				return;
			// Sets bit 1 and clears bit 8; oldState keeps bit 8, so a rejected packet restores it.
			this.canvas.stateFlags=(this.canvas.stateFlags | 1);
			int oldState = this.canvas.stateFlags;
			this.canvas.stateFlags=(this.canvas.stateFlags & ~8);
			ByteArrayInputStream in = new ByteArrayInputStream(raw);
			int decryptError = 0;
			int serverKey = SaveFile.readSizedInt(in, 2);
			int packetId = SaveFile.readSizedInt(in, 4);
			int flags = SaveFile.readSizedInt(in, 4);
			char replayKey = (char) SaveFile.readSizedInt(in, 2);
			// 0xFFF0 stands for whichever item currently has lastFocus.
			if (replayKey == '\uFFF0') {
				replayKey = this.canvas.lastFocus;
			}
			// Ids -2 and 0x7fffffff are always accepted. -1 is accepted only for the active
			// focused item. Any other id must equal the last sequence sent, so replies to
			// superseded requests are dropped.
			switch (packetId) {
			case -2:
			case 0x7fffffff:
				break;
			case -1:
				char ret = this.canvas.focusIndex2;
				if (!this.canvas.isItemActive(ret) || replayKey != ret) {
					this.canvas.stateFlags=(oldState);
					((Canvas) this.canvas).repaint();
					return;
				}
				break;
			default:
				if (this.packetCounter != packetId) {
					this.canvas.stateFlags=(oldState);
					((Canvas) this.canvas).repaint();
					return;
				}
				break;
			}
			int dataLength = SaveFile.readSizedInt(in, 4);
			int bodyStart = serverKey;
			step = 2;
			// The top nibble of flags selects decoding: 0x3 inverts every body byte, 0x1 runs the
			// body through the DES holder, 0 leaves it as is, and any other value drops the
			// packet. raw is changed in place; ByteArrayInputStream reads the same array, so later
			// stream reads see the decoded bytes.
			switch (flags & 0xf0000000) {
			case 0x30000000:
				for (int i = bodyStart; i < length; i++)
					raw[i] = (byte) (raw[i] ^ 0xffffffff);
				break;
			case 0x10000000:
				if (!this.hasDesKey()) {
					this.setDesKey(this.macBuffer);
					this.loadDesKey(false);
				}
				this.desKeyHolder.update(raw, bodyStart, length - bodyStart,
						false);
				break;
			case 0x00000000:
				break;
			default:
				return;
			}
			step = 3;
			// The current item is resent only on the first packet carrying bit 27, since resending
			// stays true until a packet without it arrives.
			boolean resendFlag = KeypadScreen.hasMaskedFlags(flags, 1 << 27, 1 << 27);
			if (resendFlag && !this.resending) {
				this.canvas.sendCurrentItem();
			}
			step = 4;
			boolean currentItemSelected = false;
			// A reply for another item (except type 7) switches the canvas to it. The flag also
			// tells the type-0 branch to reset its page.
			if (replayKey != this.canvas.focusIndex2 && (flags & 0xf) != 7) {
				currentItemSelected = true;
				if (this.canvas.keyDownOk && !this.resending)
					this.canvas.sendCurrentItem();
				this.canvas.onItemSelected((char) replayKey, false);
			}
			this.resending = resendFlag;
			this.canvas.keyDownOk = false;
			// A header-only packet just repaints.
			if (dataLength <= 0) {

				((Canvas) this.canvas).repaint();
				return;
			}
			boolean hasError = false;
			String errorMsg = null;
			MenuEntry path = null;
			step = 5;
			int noResend;
			switch ((noResend = flags & 15)) {
			case 1:
				step = 6;
				// Each string advances bodyStart by two bytes per character plus two, keeping the
				// raw offset in step with the layout.
				String czrq = SaveFile.readString(raw, bodyStart);
				step = 7;
				if (czrq != null)
					bodyStart += czrq.length() * 2;
				step = 8;
				bodyStart += 2;
				String passportName = SaveFile.readString(raw, bodyStart);
				step = 9;
				if (passportName != null)
					passportName.length();
				step = 10;
				this.canvas.setState(flags, replayKey, czrq, passportName);
				break;
			case 7:
				// Each file is 1 ignored byte, a 2-byte id, a 2-byte length and its content,
				// stored as record "RES" + id; for example, id 12 becomes "RES12".
				int fileCount = SaveFile.readSizedInt(in, 1);
				for (int i = 0; i < fileCount; i++) {
					int tmpByte = SaveFile.readSizedInt(in, 1);
					int fileId = SaveFile.readSizedInt(in, 2);
					int fileLength = SaveFile.readSizedInt(in, 2);
					byte[] content = new byte[fileLength];
					in.read(content, 0, fileLength);
					String recordName = new StringBuffer().append("RES").append(
							fileId).toString();
					SaveFile.writeRecords(recordName, content, 0, fileLength);
				}
				break;
			case 3:
				step = 48;
				this.canvas.readItemsFrom(replayKey, in);
				break;
			// Login reply. bodyStart tracks the raw offset in parallel with stream reads, so the
			// later direct reads from raw at bodyStart + childCount + 1 line up.
			case 6:
				step = 11;
				this.connector.timeout = 60000;
				this.canvas.stateFlags=(this.canvas.stateFlags & ~0x20);
				step = 12;
				byte sendControlFlag = (byte) SaveFile.readSizedInt(in, 1);
				bodyStart++;
				step = 13;
				this.sessionCounter = SaveFile.readSizedInt(in, 2);
				bodyStart += 2;
				step = 14;
				int verifyLength = SaveFile.readSizedInt(in, 2);
				bodyStart += 2 + verifyLength;
				step = 15;
				if (verifyLength > 0 && length >= 3 + verifyLength) {
					step = 16;
					this.passportBytes = new byte[verifyLength];
					step = 17;
					in.read(this.passportBytes, 0, verifyLength);
					step = 18;
					SaveFile.writeRecords("passport", this.passportBytes, 0,
							this.passportBytes.length);
				}
				step = 19;
				errorMsg = SaveFile.readString(in);
				bodyStart += 2;
				step = 20;
				if (errorMsg != null) {
					hasError = true;
					bodyStart += errorMsg.length() * 2;
				}
				step = 21;
				// Any nonzero control byte shows the server message here.
				if (sendControlFlag != 0 && hasError)
					this.canvas.showMessage("提示信息", errorMsg);
				step = 22;
				this.connector.phase = 3;
				// Forces the 0x300 bits so the fall-through into the type 2/5 branch takes the 768
				// case, which stores the menu data as record "0".
				flags |= 0x300;
				step = 23;
				int childCount = SaveFile.readSizedInt(in, 2);
				bodyStart += 2;
				boolean updateFlag = false;
				int updateCount=0;
				// The update table is a 2-byte count followed by count * 2 bytes. With control bit
				// 4 it is saved as record "RSE"; otherwise it is decoded at once.
				if ((updateCount = SaveFile.readIntLE(raw, bodyStart
						+ childCount + 1, 2)) > 0) {
					byte[] tmp = new byte[updateCount * 2];
					System.arraycopy(raw, bodyStart + childCount + 1 + 2, tmp,
							0, tmp.length);
					if ((sendControlFlag & 4) == 4) {
						SaveFile.writeRecords("RSE", tmp, 0, tmp.length);
					} else if ((sendControlFlag & 4) == 0) {
						ResourceStore.decode(tmp);
					}
				}
				// Control bit 2 clears or marks all resources and commits. It then either shows
				// the connector error (socket mode) or restarts the connection, and stops
				// processing.
				if ((sendControlFlag & 2) == 2) {
					if (updateCount <= 0)
						ResourceStore.clearAll();
					else
						ResourceStore.markAll();
					ResourceStore.commit();
					if (KeypadScreen.isSocketMode())
						this.connector.showError();
					else {
						this.resetState();
					}
					return;
				}
				if (childCount <= 0) {
					step = 24;
					this.canvas.onItemSelected((char) replayKey, true);
					break;
				}
				step = 25;
				// The childCount bytes that follow are what the 768 case writes to record "0".
				dataLength = childCount;
				// the menu data that follows is handled like a type 2/5 packet
			case 5:
			case 2:
				step = 26;
				// Bits 0x300 select how menu data is applied: 768 replaces the whole menu, 0
				// expands one entry, 256 and 512 are ignored, and anything else just reselects the
				// item.
				switch (flags & 0x300) {
				case 768:
					step = 27;
					SaveFile.writeRecords("0", raw, bodyStart, dataLength);
					step = 28;
					this.loadResources();
					step = 29;
					this.canvas.stateFlags=this.canvas.stateFlags & ~0x10;
					step = 30;
					this.canvas.onItemSelected((char) replayKey, true);
					step = 31;
					break;
				case 0:
					step = 32;
					char childItemCount = (char) SaveFile
							.readSizedInt(in, 2);
					step = 33;
					// Expands entry currentKey into childItemCount entries. The first new entry
					// replaces it but keeps its label, and the rest are appended from itemCount
					// on. For example, with itemCount 10 and 3 children, slots 10 and 11 are
					// filled and initMenuItems(12) appends the default entries after them.
					if (childItemCount > 1) {
						step = 34;
						MenuEntry[] newItems = new MenuEntry[this.items.length
								+ childItemCount - 1];
						step = 35;
						int i;
						for (i = 0; i < this.itemCount; i++) {
							step = 36;
							newItems[i] = this.items[i];
						}
						step = 37;
						MenuEntry tmp = MenuEntry.readFrom(in);
						tmp.label = newItems[this.currentKey].label;
						newItems[this.currentKey] = tmp;
						step = 38;
						while (i < this.itemCount + childItemCount - 1) {
							step = 39;
							newItems[i++] = MenuEntry.readFrom(in);
						}
						step = 40;
						this.setItems(newItems);
						this.initMenuItems(this.itemCount + childItemCount - 1);
						step = 41;
						this.canvas.onItemSelected((char) this.currentKey,
								true);
					}
					break;
				case 256:
				case 512:
					break;
				default:
					this.canvas.onItemSelected((char) replayKey, true);
					break;
				}
				break;
			case 4:
				step = 49;
				// A key packet that is not DES-encoded removes the stored key. Otherwise the
				// 16-byte key it carries is installed and persisted.
				if ((flags & 0xf0000000) != 0x10000000) {
					step = 50;
					this.clearDesKey();
					step = 51;
				} else {
					step = 52;
					byte[] desKey = new byte[16];
					step = 53;
					in.read(desKey, 0, desKey.length);
					step = 54;
					this.setDesKey(desKey);
					step = 55;
					this.loadDesKey(false);
					step = 56;
				}
				break;
			case 0:
				step = 42;
				this.currentRequest = getCanvas().createPage();
				// When a page already exists and neither an item switch nor a clear bit 20 calls
				// for a reset, the new data is parsed on top of the existing contents.
				if (this.currentRequest == null) {
					step = 43;
					this.currentRequest = getCanvas().createPage();
				} else if (currentItemSelected
						|| !KeypadScreen.hasMaskedFlags(flags, 1 << 20, 1 << 20)) {
					step = 44;
					this.currentRequest.reset();
				}
				step = 45;
				this.currentRequest.parse(raw, bodyStart);
				step = 46;
				this.canvas.showPage(flags, replayKey, this.currentRequest);
				step = 47;
				break;
			default:
				return;
			}
			step = 57;
			if (hasError)
				this.canvas.showMessage("提示信息", errorMsg);
			((Canvas) this.canvas).repaint();
		} catch (Exception ex) {
			// The title carries step, for example "异常26" when the failure happened while applying
			// menu data.
			getCanvas().showMessage("异常" + step, "数据处理出错,请退出程序重试！"+ex.toString());
		}
	}

	/**
	 * Record "0" holds the resource version string, a 2-byte palette count with 4-byte colours,
	 * then a 2-byte entry count and the entries. Synchronized because both the start-up thread and
	 * handlePacket call it. If the record is absent or unreadable, initMenuItems still runs on
	 * whatever items already holds.
	 */
	public final synchronized boolean loadResources() {
		int number = 0;
		try {
			((Canvas) this.splashScreen).repaint();
			((Canvas) this.splashScreen).serviceRepaints();
			byte[] resourceBytes = SaveFile.readRecords("0");
			((Canvas) this.splashScreen).repaint();
			((Canvas) this.splashScreen).serviceRepaints();
			if (resourceBytes != null) {
				ByteArrayInputStream in = new ByteArrayInputStream(
						resourceBytes);
				this.resourceVersion = SaveFile.readString(in);
				KeypadScreen.palette = new int[number = SaveFile.readSizedInt(
						in, 2)];
				for (int i = 0; i < number; i++) {
					KeypadScreen.palette[i] = SaveFile.readSizedInt(in, 4);
				}

				this.itemCount = SaveFile.readSizedInt(in, 2);
				// Extra slots hold the default entries except the first, which initMenuItems
				// copies in after the loaded ones.
				this.items = new MenuEntry[this.itemCount
						+ SmsSender.defaultMenuItems.length - 1];
				for (int i = 0; i < this.itemCount; i++) {
					this.items[i] = MenuEntry.readFrom(in);
				}
			}
		} catch (Exception ex2) {
			((Canvas) this.splashScreen).repaint();
			((Canvas) this.splashScreen).serviceRepaints();
		}

		((Canvas) this.splashScreen).repaint();
		((Canvas) this.splashScreen).serviceRepaints();
		this.initMenuItems(this.itemCount);
		((Canvas) this.splashScreen).repaint();
		((Canvas) this.splashScreen).serviceRepaints();
		if (this.canvas != null)
			this.canvas.loadItems();
		return true;
	}

	/**
	 * A negative delay tells scheduleTimer to remove the id.
	 */
	public static void scheduleCancel(int timerId) {
		scheduleTimer(timerId, -1);
	}

	/**
	 * Scanning stops at the first empty slot, because all occupied slots are contiguous.
	 */
	private static int findTimer(int id) {
		for (int i = 0; i < 6 && timerIds[i] != 0; i++)
			if (timerIds[i] == id)
				return i;

		return -1;
	}

	/**
	 * Shifts later entries left by one and clears the last occupied slot, keeping the queue
	 * contiguous and sorted.
	 */
	private static void removeTimer(int index) {
		synchronized (timerIds) {
			for (; index < 5 && timerIds[index] != 0; index++) {
				timerIds[index] = timerIds[index + 1];
				timerDeadlines[index] = timerDeadlines[index + 1];
			}

			timerIds[index] = 0;
			timerDeadlines[index] = 0L;
		}
	}

	/**
	 * Any existing entry for the id is removed first, so each id appears at most once. The new
	 * entry goes at the first slot that is empty or has a later deadline, and displaced entries
	 * move down one by one. For example, [A@100, B@300] plus C@200 gives [A, C, B]. The chosen
	 * slot must be below index 4 for the entry to be stored.
	 */
	public static synchronized void scheduleTimer(int timerId, int delayMs) {
		synchronized (timerIds) {
			int index;
			if (delayMs < 0) {
				if ((index = findTimer(timerId)) >= 0)
					removeTimer(index);
				return;
			}
			if ((index = findTimer(timerId)) >= 0)
				removeTimer(index);
			long deadline = System.currentTimeMillis() + delayMs;
			for (int i = 0; i < 5; i++) {
				if (timerIds[i] != 0 && timerDeadlines[i] <= deadline)
					continue;
				for (; i < 4; i++) {
					int tmpId = timerIds[i];
					long tmpDeadline = timerDeadlines[i];
					timerIds[i] = timerId;
					timerDeadlines[i++] = deadline;
					timerId = timerIds[i];
					deadline = timerDeadlines[i];
					timerIds[i] = tmpId;
					timerDeadlines[i] = tmpDeadline;
					if (timerIds[i] == 0) {
						timerIds[i] = timerId;
						timerDeadlines[i] = deadline;
						return;
					}
				}
				return;
			}
		}
	}

	/**
	 * Fires head entries due within 500 ms. Each entry is removed before its handler runs, so the
	 * handler can reschedule the same id. An entry more than 500 ms late is dropped without
	 * firing. For example, with deadline 10000, it fires at 9600 but is discarded at 10600.
	 */
	public static void processTimers() {
		long now = System.currentTimeMillis();

		while (timerIds[0] != 0) {
			int timerId = timerIds[0];
			long deadline = timerDeadlines[0];

			if (now < deadline - 500L)
				break;

			scheduleTimer(timerId, -1);

			if (now <= deadline + 500L)
				getInstance().onTimerEvent(timerId);

		}
	}

	/**
	 * Timer ids: 1 request timeout, 2 status refresh, 3 delayed key save, 4 connection keep-alive
	 * refresh, 5 numeric entry mode.
	 */
	public final void onTimerEvent(int timerId) {
		switch (timerId) {
		case 2:
			if (!KeypadScreen.touchScreen) {
				this.canvas.stateFlags=(this.canvas.stateFlags & ~4);
				this.canvas.stateFlags=(this.canvas.stateFlags | 1);
				((Canvas) this.canvas).repaint();
			}
			break;
		case 3:
			if (pendingWaitKey >= 0) {
				this.canvas.saveItems(0x40000, pendingWaitKey);
				pendingWaitKey = -1;
			}
			break;
		case 1:
			// The keep-alive timer is rearmed before cancelling the request, so socket mode keeps
			// its check running.
			if (this.canvas.isItemActive(this.canvas.focusIndex2)
					&& KeypadScreen.isSocketMode())
				scheduleConnectCheck();
			this.canvas.processKey(KeypadScreen.keyCancel);
			this.canvas.showMessage("请求超时", "主站忙或网络故障!");
			break;
		case 4:
			// For chart items in realtime socket mode, the record is resent with the current hint;
			// other items are flushed.
			ResourceStore.setBusy(true);

			if (KeypadScreen.realDataEnabled && KeypadScreen.isSocketMode()) {
				MenuEntry item;

				if ((item = this.canvas.currentItem()) != null && KeypadScreen.FLAG_CHART == item.hasFlag(KeypadScreen.FLAG_CHART)) {
					String itemStatus = getCanvas().getHint();
					this.canvas.saveRecord(this.canvas.lastFocus | 0x8010000,
							itemStatus, false);
				} else
					this.canvas.flushItem();
				break;
			}
			break;
		case 5:
			canvas.isNumericEntry=true;
			((Canvas) canvas).repaint();
			System.out.println("******");
			break;

		default:
			break;
		}
	}

	/**
	 * Uses id 1, which the scheduler first removes, so a later call replaces the pending timeout.
	 */
	public static void scheduleTimeout(int delayMs) {
		scheduleTimer(1, delayMs);
	}

	public static void scheduleHeartbeat() {
		scheduleTimer(2, 3000);
	}

	/**
	 * The key is kept until timer 3 fires about 500 ms later; a second call within that time
	 * replaces both.
	 */
	public static void scheduleKeyRefresh(int key) {
		pendingWaitKey = key;
		scheduleTimer(3, 500);
	}

	public static void scheduleConnectCheck() {
		scheduleTimer(4, 20000);
	}
	public static  void scheduleLater(){
		scheduleTimer(5, 1000);
	}

	public final RsaCipher getPubKey() {
		if (this.pubKey == null)
			this.initPubKey();
		return this.pubKey;
	}

	/**
	 * Reads up to 600 bytes from /pubkey.png in one call and takes the 64 modulus bytes at offset
	 * 194. A failed read is swallowed and the cipher is still built.
	 */
	private void initPubKey() {
		byte moddata[] = new byte[64];
		byte keydata[] = new byte[3];
		keydata[0] = 1;
		keydata[1] = 0;
		keydata[2] = 1;
		InputStream stream = getClass().getResourceAsStream(
				"/pubkey.png");
		byte keybytes[] = new byte[600];
		try {
			stream.read(keybytes);
			System.arraycopy(keybytes, 194, moddata, 0, 64);
		} catch (Exception ex) {
		}

		try {
			stream.close();
		} catch (Exception ex1) {
		}
		this.pubKey = new RsaCipher();
		this.pubKey.init(true, new RsaKeyParam(1, moddata), new RsaKeyParam(
				keydata));
	}

	public final boolean hasDesKey() {
		return this.desKeyHolder != null && this.desKeyHolder.key != null;
	}

	/**
	 * Keys that are null or shorter than 16 bytes are ignored; an existing holder is reloaded
	 * rather than replaced.
	 */
	public final void setDesKey(byte[] key) {
		if (key != null && key.length >= 16) {
			if (this.desKeyHolder == null)
				this.desKeyHolder = new DesKeyHolder(key);
			else
				this.desKeyHolder.load(key);
		}
	}

	/**
	 * true restores the key from the "DesKey" record. false persists the current key, or deletes
	 * the record when no key is held. Errors are swallowed.
	 */
	public final void loadDesKey(boolean read) {
		try {
			if (read) {
				this.setDesKey(SaveFile.readRecords("DesKey"));
			} else {
				byte[] data;
				if (this.desKeyHolder == null)
					this.clearDesKey();
				else if ((data = this.desKeyHolder.key) == null)
					this.clearDesKey();
				else
					SaveFile.writeRecords("DesKey", data, 0, data.length);
			}
		} catch (Exception ex) {
		}
	}

	public final void clearDesKey() {
		SaveFile.deleteRecords("DesKey");
		this.desKeyHolder = null;
	}

	/**
	 * Returns 0 during login, for packet types without the 0x50000 or 0x10000 bits, when either
	 * key index is out of range, or when neither item has flag 0x10000000. Otherwise it returns
	 * 0x10000000 when a DES key is held and 0x20000000 when none is. These top-nibble values are
	 * the ones handlePacket decodes.
	 */
	public final int getEncryptType() {
		if (this.loggingIn)
			return 0;
		if (!KeypadScreen.hasFlags(this.packetFlags, 0x50000) && !KeypadScreen.hasFlags(this.packetFlags, 0x10000))
			return 0;
		if (this.items == null || this.items.length <= this.currentKey
				|| this.items.length <= this.pendingKey)
			return 0;
		if (!KeypadScreen.hasFlags(this.items[this.pendingKey].flags, 0x10000000) && !KeypadScreen.hasFlags(this.items[this.currentKey].flags, 0x10000000))
			return 0;
		if (getInstance().hasDesKey())
			return 0x10000000;
		return 0x20000000;
	}

	public final byte[] encrypt(byte src[], int offset, int length) {
		return getPubKey().encrypt(src, offset, length);
	}

	/**
	 * Must follow buildPacketHeader for the same packet, since getEncryptType reads the state that
	 * the header step stored. DES packets get the counter, session and type key (2 bytes each);
	 * 0x20000000 packets get only the session.
	 */
	public final void writeKeyState(SaveFile sf) {
		try {
			switch (getEncryptType()) {
			case 0x10000000:
				SaveFile.writeSizedInt(sf, this.packetCounter, 2);
				SaveFile.writeSizedInt(sf, this.sessionCounter, 2);
				SaveFile.writeSizedInt(sf, this.pendingKey, 2);
				break;
			case 0x20000000:
				SaveFile.writeSizedInt(sf, this.sessionCounter, 2);
				break;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * XOR-folds the range into macBuffer. For example, with 20 bytes, bytes 16 to 19 fold back
	 * into slots 0 to 3. The checksum field written in headers is not touched.
	 */
	public final void updateChecksum(byte b[], int offset, int length) {
		if (this.macBuffer == null || this.macBuffer.length < 16)
			this.macBuffer = new byte[16];
		int i;
		for (i = 0; i < 16; i++)
			this.macBuffer[i] = 0;

		for (i = 0; i < length; i++)
			this.macBuffer[i % 16] ^= b[offset + i];

	}

	/**
	 * Same fold into a new array of outputLength bytes; an outputLength of 0 with any input throws
	 * ArithmeticException from the modulo.
	 */
	public static byte[] xorFold(byte input[], int offset, int inputLength,
			int outputLength) {
		byte[] result = new byte[outputLength];
		for (int i = 0; i < outputLength; i++)
			result[i] = 0;

		for (int i = 0; i < inputLength; i++)
			result[i % outputLength] ^= input[i + offset];
		return result;
	}

	/**
	 * count is the number of loaded entries. With none, the default menu is used as is. Otherwise
	 * default entry d (for d of 1 or more) lands at index count + d - 1, so every default key is
	 * shifted by count - 1. For example, with count 10, key 1 becomes 10.
	 */
	public final void initMenuItems(int count) {
		if (this.items == null || this.items.length == 0 || count == 0) {
			this.items = SmsSender.defaultMenuItems;
			refreshMenus();
			return;
		}
		int menuIndex = -1;
		// Only the first entry titled "系统设置" gets the system keys; without one, nothing is
		// appended and labels are not refreshed.
		for (int i = 0; i < count && menuIndex < 0; i++) {
			if (this.items[i].title != null
					&& this.items[i].title.compareTo("系统设置") == 0)
				menuIndex = i;
		}

		if (menuIndex < 0)
			return;
		MenuEntry menuItem;
		char[] joinedKeys = new char[(menuItem = this.items[menuIndex]).keys.length
				+ SmsSender.systemMenuKeys.length];
		boolean found = false;
		int i;
		for (i = 0; i < menuItem.keys.length; i++) {
			joinedKeys[i] = menuItem.keys[i];
			// Keys already at or beyond itemCount point into the appended area from an earlier
			// call, so they are moved by the change in count instead of being appended again.
			if (menuItem.keys[i] >= this.itemCount) {
				menuItem.keys[i] += count - this.itemCount;
				found = true;
			}
		}

		if (found)
			joinedKeys = menuItem.keys;
		else {
			for (int j = 0; j < SmsSender.systemMenuKeys.length; j++)
				joinedKeys[i++] = (char) (SmsSender.systemMenuKeys[j] + count - 1);

		}
		menuItem.keys = joinedKeys;
		int delta = count - 1;
		for (int k = 0; k < SmsSender.defaultMenuItems.length - 1; k++) {
			MenuEntry val;
			this.items[count + k] = val = SmsSender.defaultMenuItems[k + 1].copy();
			if (val.keys != null)
				for (int j = 0; j < val.keys.length; j++)
					val.keys[j] += (char) delta;

		}

		// The label updaters find appended default entries through this offset.
		menuOffset = count - 1;
		refreshMenus();
	}

	public static void refreshMenus() {
		updateFullscreenLabel();
		updateRealtimeLabel();
	}

	/**
	 * Assumes items has at least 4 + menuOffset entries.
	 */
	public static void updateRealtimeLabel() {
		(getInstance()).items[3 + menuOffset].label = KeypadScreen.realDataEnabled ? "停止实时数据"
				: "开启实时数据";
	}

	public static void updateFullscreenLabel() {
		(getInstance()).items[5 + menuOffset].label = KeypadScreen.fullScreen ? "全屏模式(*)"
				: "全屏模式";
	}

	/**
	 * Zeroing the counter makes the next request id 1 on the restarted connection.
	 */
	public final void resetState() {
		this.packetCounter = 0;
		this.connector.stop();
		this.connector.start();
	}

	/**
	 * The app exits only when the platform accepts the request; if it refuses, the exception is
	 * ignored and the app keeps running.
	 */
	public final void openUrl(String url) {
		try {
			this.platformRequest(url);
			this.notifyDestroyed();
		} catch (ConnectionNotFoundException ex) {
		}
	}
}
