/*
 * Runs a phone screen whose viewMode (0 to 5) decides how every key, tap and paint is handled. The
 * menu tree comes from the midlet's items array. Picking an entry either opens its children with
 * showMenu, runs a command code, or sends a request through connector with saveRecord. Server
 * answers come back through setState, readItemsFrom and showPage/loadPage, which build the text,
 * table or chart view and push it onto the midlet's key history. showMessage remembers the mode it
 * covers so goBack can restore it. The constructor starts a thread that calls
 * HexinMidlet.processTimers every 200 ms, which all timed work relies on.
 */
package unnamed;

import app.HexinMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The app's main screen engine: screen and font sizes, key codes, the menu tree and its history,
 * server requests, and the views it shows: 0 menu (list or 3x3 icon grid), 1 chart (drawn by the
 * subclass), 2 data table, 3 paged text, 4 input form, 5 message.
 */
public class KeypadScreen extends SmsSender {

	/** Menu entry flags: data page asked of the server, chart, icon-grid menu, pop-up group. */
	public static final int FLAG_DATA = 0x100000;
	public static final int FLAG_CHART = 0x200000;
	public static final int FLAG_GRID = 0x400000;
	public static final int FLAG_POPUP = 0x800000;

	public static int screenWidth = 176;
	public static int screenHeight = 208;
	/**
	 * Font size constants and measured pixel sizes; the layout math below (title bar, soft-key
	 * bar, form rows) is written in terms of fontHeight.
	 */
	public static int fontSize = Font.SIZE_MEDIUM;
	public static int smallFontSize = Font.SIZE_SMALL;
	public static int altFontSize = Font.SIZE_SMALL;
	public static int fontHeight = 16;
	public static int fontWidth = 12;
	public static int smallFontHeight = 12;
	public static int smallFontWidth = 6;

	public static int keyUp = -1;
	public static int keyDown = -2;
	public static int keyLeft = -3;
	public static int keyRight = -4;
	public static int keyOk = -5;
	public static int keySoftLeft = -6;
	public static int keySoftRight = -7;
	public static int keyCancel = -8;
	public static int keyStar = Canvas.KEY_STAR;
	public static int keyHash = Canvas.KEY_POUND;

	public static boolean ready = false;
	public static boolean landscape = false;
	public static boolean touchScreen = false;
	public static boolean fullScreen = false;
	public static boolean realDataEnabled = false;
	public static boolean netSelectEnabled = false;
	/** 复权 modes of the K-line: forward (前复权) and backward (后复权) adjustment. */
	public static boolean forwardAdjusted = false;
	public static boolean backwardAdjusted = false;
	public static boolean overlayEnabled = false;
	public static boolean sendBuffered = false;

	public static String appName = "股票行情";
	public static String serverInfo = "行情主站";
	public static String initString = "";
	/**
	 * Stays null here; nothing in this class reads it.
	 */
	public static int[] palette = null;
	public static int maxFileSize = 60000;
	/** One record per store: file-backed RMS may enumerate records in another order than they were added. */
	public static int fileBlockSize = 60000;
	public static int colorBlack = 0x000000;
	public static int colorWhite = 0xffffff;

	/** Network: 0 GPRS-WAP (HTTP), 1 Internet (socket); netIndex is its place in netOrder. */
	public static int netMode = 1;
	public static int netIndex = 1;

	/**
	 * connector is the server link; saveRecord treats a null connector, or one with phase below 2,
	 * as not connected.
	 */
	public Display display;
	public ResourceStore connector;
	/**
	 * Shared with the midlet's items array; menu entries are addressed by their char index into
	 * it.
	 */
	public MenuEntry[] elements;
	public ListCtrl menuView;
	public ListRow textView;
	public TableDecoder table;
	/**
	 * focusIndex2 is the entry whose menu, table or chart is on show; lastFocus is the entry last
	 * picked, and it forms the packet type of data requests (0x10000 | lastFocus).
	 */
	public char focusIndex2 = 0;
	public char lastFocus = 0;
	/**
	 * Passed into every pushKey history entry; setForm sets it to 1, and opening a chart ORs in
	 * bit 0.
	 */
	public int stateFlags = 0;
	public int viewMode = 0;
	public int comboHeight = 0;
	public boolean keyDownOk = false;
	public boolean isNumericEntry = false;
	public boolean backPending = false;
	public boolean confirmExit = false;
	public boolean editLock = false;
	public int lastKeyCode = 0;
	public String leftText = "";
	public String rightText = "";
	public String title = "";
	public String stockCode = "";

	/** Form items: type, bounds {x, y, w, h}, text "label\nvalue\nsuffix", lines, images. */
	public int itemCount = 0;
	public int selectedItem = 0;
	public int hoverIndex = 0;
	/**
	 * Bit 0x20000000 of a type marks an editable digit field, and its low byte is the most digits
	 * it takes. An itemWidths value of 1 marks a one-line item that left and right cycle through.
	 */
	public int[] itemTypes;
	public char[][] itemBounds;
	public String[] itemTexts;
	public char[] itemWidths;
	public byte[][] itemImages;

	public int[] rowEdges = new int[4];
	public int[] columnBounds = new int[2];

	/**
	 * The view mode that a message covers, restored by goBack when the message closes.
	 */
	private int savedMode = 0;
	private String messageTitle;
	private String messageText;
	private String dialogText;
	/**
	 * The key currently held down, set on press and cleared on release, read by isUpHeld and
	 * isDownHeld.
	 */
	private int heldKey = 0;
	/** The line shown of a one-line form item that left and right step through. */
	private int formLine = 0;

	public KeypadScreen(Display display) {
		this.display = display;
		loadItems();
		// Runs for the life of the process: the loop has no exit and an interrupt only cuts one
		// sleep short, so every KeypadScreen built adds one such thread.
		new Thread() {
			public void run() {
				while (true) {
					HexinMidlet.processTimers();
					try {
						Thread.sleep(200);
					} catch (InterruptedException ex) {
					}
				}
			}
		}.start();
	}

	/**
	 * True only when every bit of mask is set: hasFlags(0x300000, FLAG_DATA | FLAG_CHART) holds,
	 * hasFlags(0x100000, the same mask) does not.
	 */
	public static boolean hasFlags(int value, int mask) {
		return (value & mask) == mask;
	}

	public static boolean hasMaskedFlags(int value, int mask, int expected) {
		return (value & mask) == expected;
	}

	public static boolean isSocketMode() {
		return netMode == 1;
	}

	public final void loadItems() {
		// Keeps a reference to the midlet's array, so later changes to that array show up here
		// without calling this again.
		this.elements = HexinMidlet.getInstance().items;
	}

	public final int contentHeight() {
		// Leaves room for the soft-key bar of fontHeight + 2 pixels; drawSoftKeyBar draws it at
		// the same y. With 208 and 16 that is 190.
		return fullScreen ? screenHeight : screenHeight - fontHeight - 2;
	}

	public final ListCtrl createMenuView(int x, int y, int height, int width) {
		// ListPanel takes the values in the order x, height, width, y, so the parameters are
		// passed on reordered.
		return new ListPanel(x, height, width, y);
	}

	public final MenuEntry currentItem() {
		// Null when the items are not loaded yet or lastFocus points past the array.
		return this.elements != null && this.lastFocus < this.elements.length ? this.elements[this.lastFocus] : null;
	}

	/** A data item whose page real-time refresh keeps up to date. */
	public final boolean isItemActive(char key) {
		// Needs the real-time switch on as well as FLAG_DATA on the entry; an out-of-range key
		// gives false rather than an exception.
		return realDataEnabled && this.elements != null && key < this.elements.length
				&& (this.elements[key].flags & FLAG_DATA) != 0;
	}

	public final boolean isItemInteractive() {
		return touchScreen;
	}

	public final boolean isUpHeld() {
		return this.heldKey == keyUp;
	}

	public final boolean isDownHeld() {
		return this.heldKey == keyDown;
	}

	public final boolean handleUp() {
		return false;
	}

	public final boolean handleDown() {
		return false;
	}

	// ---------------------------------------------------------------- hooks for the chart

	public TableDecoder createPage() {
		return new TableDecoder();
	}

	public String getStatusText() {
		return "";
	}

	public String getHint() {
		return "";
	}

	public void onItem(MenuEntry entry) {
	}

	public void computeLayout() {
		// With the defaults (176x208, fontHeight 16, not full screen) columns run from 2 to 174
		// and rowEdges become 18, 104, 105, 190. The middle pair splits the content height into
		// two halves one pixel apart.
		this.columnBounds[0] = 2;
		this.columnBounds[1] = screenWidth - 2;
		this.rowEdges[0] = fontHeight + 2;
		this.rowEdges[3] = contentHeight();
		this.rowEdges[1] = (this.rowEdges[0] + this.rowEdges[3]) / 2;
		this.rowEdges[2] = this.rowEdges[1] + 1;
	}

	public void paintComboBox(Graphics g) {
	}

	public int handleArrowNav(int x) {
		// A base result of -1 means nothing happened; pointerPressed ignores the value and
		// repaints anyway.
		return -1;
	}

	public int handleDigitKey(int key) {
		// Returning the key unchanged tells processKey it was not consumed; only 0 stops it, and
		// only an override returns 0.
		return key;
	}

	// ---------------------------------------------------------------- navigation

	public void onItemSelected(char key, boolean send) {
		// Codes from 0xffe0 up are commands rather than indexes. ffe8 goes to the root menu and
		// reconnects, ffe5 stores netMode as a one-byte "net" record and then does ffe8, ffe9
		// toggles real-time data, ffea opens the network page, ffee toggles full screen, ffeb
		// exits and ffec opens the current item's text as a URL.
		switch (key) {
		case '\uffe8':
			showMenu((char) 0);
			HexinMidlet.getInstance().initNetwork();
			return;
		case '\uffe5':
			try {
				// A failed write is dropped silently; the choice stays in effect for this run
				// either way.
				SaveFile.writeRecords("net", new byte[] { (byte) netMode }, 0, 1);
			} catch (Exception ex) {
			}
			netSelectEnabled = false;
			onItemSelected('\uffe8', true);
			return;
		case '\uffe9':
			realDataEnabled = !realDataEnabled;
			HexinMidlet.updateRealtimeLabel();
			if (!realDataEnabled)
				HexinMidlet.scheduleCancel(4);
			showMenu(this.focusIndex2);
			return;
		case '\uffea':
			showNetPage();
			return;
		case '\uffee':
			fullScreen = !fullScreen;
			HexinMidlet.updateFullscreenLabel();
			// Full screen changes contentHeight, so the row edges must be computed again before
			// the menu is rebuilt.
			computeLayout();
			showMenu(this.focusIndex2);
			return;
		case '\uffeb':
			exit();
			return;
		case '\uffec':
			HexinMidlet.getInstance().openUrl(currentItem().text);
			return;
		default:
			break;
		}
		if (this.elements == null || key >= this.elements.length)
			return;
		MenuEntry entry = this.elements[key];
		int code = entry.flags & 0xffff;
		if ((entry.flags & (FLAG_DATA | FLAG_CHART)) == 0 && code >= 0xffe0) {
			this.lastFocus = key;
			onItemSelected((char) code, send);
			return;
		}
		if ((entry.flags & FLAG_CHART) != 0) {
			this.focusIndex2 = key;
			this.lastFocus = key;
			this.title = entry.title;
			this.viewMode = 1;
			this.stateFlags |= 1;
			onItem(entry);
		} else if ((entry.flags & FLAG_DATA) != 0) {
			this.focusIndex2 = key;
			this.lastFocus = key;
			this.title = entry.title;
		} else if (entry.keys != null) {
			showMenu(key);
			// Opening a submenu never sends a request, even when the caller asked for one.
			send = false;
		}
		if (send && (entry.flags & (FLAG_DATA | FLAG_CHART)) != 0)
			saveRecord(0x10000 | key, "code=" + this.stockCode + "\r\n", true);
		repaint();
	}

	/** Shows the children of a menu entry as a numbered list or an icon grid and records it in the history. */
	public final void showMenu(char key) {
		// Entries without children cannot be shown as a menu, so the call is ignored.
		if (this.elements == null || key >= this.elements.length || this.elements[key].keys == null)
			return;
		MenuEntry entry = this.elements[key];
		ListCtrl view = createMenuView(0, 0, contentHeight(), screenWidth);
		view.setTitle(entry.title);
		view.numericKeys = true;
		boolean grid = (entry.flags & FLAG_GRID) != 0;
		for (int i = 0; i < entry.keys.length; i++) {
			// A child index past the array gives an empty label instead of failing.
			MenuEntry child = entry.keys[i] < this.elements.length ? this.elements[entry.keys[i]] : null;
			String label = child == null ? "" : child.label;
			if (grid)
				view.addItem(label, i + 1);
			else
				view.addNumberedItem(label);
		}
		view.setGridMode(grid, this);
		int selected = this.menuView != null && key == this.focusIndex2 && this.viewMode == 0 ? this.menuView.selectedIndex : 0;
		view.setSelectedIndex(selected < entry.keys.length ? selected : 0);
		this.menuView = view;
		this.focusIndex2 = key;
		this.title = entry.title;
		this.viewMode = 0;
		this.editLock = false;
		// Every menu shown is pushed onto the midlet's history, which goBack later pops.
		HexinMidlet.getInstance().pushKey(key, this.lastFocus, view, (char) view.selectedIndex, this.stateFlags);
		repaint();
	}

	/** OK on a row of a menu or a table. */
	public final void activateItem(short index) {
		if (this.viewMode == 0) {
			MenuEntry entry = this.elements[this.focusIndex2];
			if (entry.keys == null || index < 0 || index >= entry.keys.length)
				return;
			// The current menu and the chosen row are saved before leaving, so Back can return to
			// the same row.
			HexinMidlet.getInstance().pushKey(this.focusIndex2, this.lastFocus, this.menuView, (char) index, this.stateFlags);
			onItemSelected(entry.keys[index], true);
		} else if (this.viewMode == 2 && this.table != null) {
			// Row 0 of a table view is the header added by loadPage, so list index 1 is data row
			// 0.
			int row = index - 1;
			MenuEntry entry = this.elements[this.focusIndex2];
			if (row < 0 || row >= this.table.maxIndex || this.table.cells[row] == null || entry.keys == null)
				return;
			HexinMidlet.getInstance().pushKey(this.focusIndex2, this.lastFocus, this.menuView, (char) index, this.stateFlags);
			// Column 0 of the chosen row becomes the stock code sent with the next request, and
			// the entry's first child opens for it.
			this.stockCode = this.table.cells[row][0];
			onItemSelected(entry.keys[0], true);
		}
	}

	/** Back: closes a message, else returns to the previous menu or table of the history. */
	public final void goBack() {
		if (this.viewMode == 5) {
			// Closing a message returns to the covered view; for a menu or table the focus comes
			// from the top of the history.
			this.viewMode = this.savedMode;
			if (this.viewMode == 0 || this.viewMode == 2)
				this.focusIndex2 = HexinMidlet.getInstance().peekPrevKey();
			this.confirmExit = false;
			repaint();
			return;
		}
		HexinMidlet midlet = HexinMidlet.getInstance();
		char from = this.focusIndex2;
		if (this.viewMode == 4) {
			// a form leaves the menu it was opened from where it was
			this.formLine = 0;
			this.backPending = false;
			if (this.menuView == null)
				showMenu((char) 0);
			// A menu view whose mode is 3 is a table, shown as view 2; any other mode is a menu,
			// view 0.
			this.viewMode = this.menuView.mode == 3 ? 2 : 0;
			this.title = this.menuView.title;
			repaint();
			return;
		}
		// Back from the root menu with at most one history entry asks whether to quit instead of
		// popping; confirmExit makes the next OK end the app.
		if (this.viewMode == 0 && midlet.peekPrevKey() == from && midlet.keyCount <= 1) {
			showMessage("提示信息", "确定要退出程序吗?");
			this.confirmExit = true;
			return;
		}
		midlet.popKey();
		if (this.menuView == null)
			return;
		this.viewMode = this.menuView.mode == 3 ? 2 : 0;
		this.title = this.menuView.title;
		// After the pop, the view now on top is pushed again so it stays the current history
		// entry.
		midlet.pushKey(this.focusIndex2, this.lastFocus, this.menuView, (char) this.menuView.selectedIndex, this.stateFlags);
		repaint();
	}

	/** Shows the exit splash for a moment, then ends the MIDlet. */
	public final void exit() {
		this.confirmExit = false;
		HexinMidlet.getInstance().destroyApp(true);
		// The key handler returns at once while the MIDlet is told it is destroyed 800 ms later on
		// its own thread.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(800);
				} catch (InterruptedException ex) {
				}
				HexinMidlet.getInstance().notifyDestroyed();
			}
		}.start();
	}

	/** The network choice page, a form cycled with left and right. */
	public final void showNetPage() {
		this.title = "选择网络";
		this.backPending = false;
		// netIndex is set to the place of netMode in netOrder; if netMode is not listed, netIndex
		// keeps its old value.
		for (int i = 0; i < netOrder.length; i++)
			if (netOrder[i] == netMode)
				netIndex = i;
		// None of the three types has the 0x20000000 bit, so no item takes digits and up and down
		// find nothing to select.
		setForm(new String[] { "请选择联网方式:", "(左右键切换,确定保存)", netLabels[netMode] }, new int[] { 0x18000000, 0x18000000, 0x18000000 });
	}

	private void setForm(String[] texts, int[] types) {
		this.itemCount = texts.length;
		this.itemTexts = texts;
		this.itemTypes = types;
		this.itemBounds = new char[this.itemCount][4];
		this.itemWidths = new char[this.itemCount];
		for (int i = 0; i < this.itemCount; i++) {
			this.itemBounds[i][0] = 0;
			// Rows stack one font line plus one pixel apart below the title: with fontHeight 16
			// they start at y 22, 39 and 56.
			this.itemBounds[i][1] = (char) (fontHeight + 6 + i * (fontHeight + 1));
			this.itemBounds[i][2] = (char) screenWidth;
			this.itemBounds[i][3] = (char) fontHeight;
			this.itemWidths[i] = 0;
		}
		this.selectedItem = 0;
		this.viewMode = 4;
		// A form replaces the view with mode 4 and stateFlags 1; goBack later rebuilds the mode
		// from menuView.
		this.stateFlags = 1;
		repaint();
	}

	/** The first editable item of the form (the entry names the form being filled). */
	public final int findHovered(MenuEntry entry) {
		for (int i = 0; i < this.itemCount; i++)
			if ((this.itemTypes[i] & 0x20000000) != 0)
				return i;
		return 0;
	}

	public final void updateHoverFlag() {
		this.selectedItem = this.hoverIndex;
		repaint();
	}

	/** Left/right on a form: the next network choice. */
	public boolean handleMessageNav(int key) {
		int step = key == keyLeft ? -1 : key == keyRight ? 1 : 0;
		if (step == 0)
			return false;
		// Adding the length first keeps the result non-negative: with two choices, index 0 and
		// step -1 give (0 + 2 - 1) % 2 = 1.
		netIndex = (netIndex + netOrder.length + step) % netOrder.length;
		if (this.itemCount > 0 && this.itemWidths[0] == 1) {
			int lines = splitLines(this.itemTexts[0]).length;
			// Same wrap for the line shown by a cycling item, over the lines that splitLines finds
			// in its text.
			this.formLine = (this.formLine + lines + step) % lines;
		}
		return true;
	}

	// ---------------------------------------------------------------- server

	/** Sends a request packet of the given type with a text body; wait shows a dialog until the answer. */
	public final void saveRecord(int type, String text, boolean wait) {
		// Phase below 2 counts as not connected. Only a waiting request tells the user; the
		// background sends give up without a word.
		if (this.connector == null || this.connector.phase < 2) {
			if (wait)
				showMessage("错误提示", "尚未连接主站!");
			return;
		}
		try {
			HexinMidlet midlet = HexinMidlet.getInstance();
			SaveFile sf = midlet.buildPacketHeader(type);
			midlet.writeKeyState(sf);
			SaveFile.writeString(sf, text);
			// The wait dialog is raised before sending; an error message clears it, because
			// showMessage sets dialogText to null.
			if (wait)
				showDialog("正在请求数据...", true);
			if (!sf.saveTo(this.connector))
				showMessage("错误提示", "发送请求出错!");
		} catch (Exception ex) {
			showMessage("错误提示", "发送请求出错!");
		}
	}

	public final void saveItems(int type, int key) {
		// The caller's type is ORed with the item key, so the two must not share bits.
		saveRecord(type | key, "code=" + this.stockCode + "\r\n", false);
	}

	public final void flushItem() {
		saveRecord(0x10000 | this.lastFocus, "code=" + this.stockCode + "\r\n", false);
	}

	public final void sendCurrentItem() {
		flushItem();
	}

	/** Text paging: the previous and the next block of the current text. */
	public final void refreshMenus() {
		if (this.textView != null && this.textView.textFrom > 0) {
			// Steps back one block of 1000 but not below 0: a start of 1500 becomes 500, 700
			// becomes 0. Nothing is sent when already at the start.
			this.textView.textFrom = Math.max(0, this.textView.textFrom - 1000);
			this.textView.textCount = 0;
			saveRecord(0x10000 | this.lastFocus, "code=" + this.stockCode + "\r\n" + this.textView.serializeState(), true);
		}
	}

	public final void updateRealtimeLabel() {
		if (this.textView != null) {
			// Moves the text start forward one block of 1000 and asks the server for the block
			// from there.
			this.textView.textFrom += 1000;
			saveRecord(0x10000 | this.lastFocus, "code=" + this.stockCode + "\r\n" + this.textView.serializeState(), true);
		}
	}

	/** Packet type 1: the server's date and the passport name. */
	public final void setState(int flags, char key, String date, String passport) {
		// The flags and the key are not used; missing fields show as empty lines.
		showMessage("提示信息", (date == null ? "" : date) + "\n" + (passport == null ? "" : passport));
	}

	/** Packet type 3: a text page (title, text) for the item. */
	public final void readItemsFrom(char key, java.io.InputStream in) throws Exception {
		String pageTitle = SaveFile.readString(in);
		String text = SaveFile.readString(in);
		// The text view is kept only while it is on show, so later blocks append to it; coming
		// from any other view starts a fresh one.
		if (this.textView == null || this.viewMode != 3)
			this.textView = new ListRow(0, screenWidth, contentHeight(), 0);
		this.textView.title = pageTitle == null ? "" : pageTitle;
		this.textView.appendText(text == null ? "" : text);
		this.viewMode = 3;
		repaint();
	}

	public final void showPage(int flags, char key, TableDecoder page) {
		try {
			loadPage(flags, key, page);
			// A page of format 2 is kept as the table but shown in chart mode 1.
			if (page.format == 2)
				this.viewMode = 1;
		} catch (Exception ex) {
			// The exception's text goes into the message; repaint runs whether or not loading
			// failed.
			showMessage("错误提示", "数据处理出错!" + ex);
		}
		repaint();
	}

	/** A text table: header row, then one row per table row with up to three columns. */
	public synchronized void loadPage(int flags, char key, TableDecoder page) throws Exception {
		this.lastKeyCode = flags;
		// A page for another entry first selects that entry without sending, so title and focus
		// match the data.
		if (key != this.focusIndex2)
			onItemSelected(key, false);
		ListCtrl view = createMenuView(0, 0, contentHeight(), screenWidth);
		view.setTitle(this.title);
		String[] head = page.headers == null ? new String[0] : page.headers;
		// The header row is padded to three yellow columns; missing headers show as empty strings.
		view.addRow(3, head.length > 0 ? head[0] : "", 0xffff00, head.length > 1 ? head[1] : "", 0xffff00, head.length > 2 ? head[2] : "", 0xffff00);
		for (int r = 0; r < page.maxIndex; r++) {
			String[] row = page.cells[r] == null ? new String[0] : page.cells[r];
			int[] colors = page.cellColors[r];
			// Rows with fewer than three cells are padded with empty white cells; any cell present
			// takes its colour from the same index of cellColors.
			view.addRow(3, row.length > 0 ? row[0] : "", row.length > 0 ? colors[0] : colorWhite,
					row.length > 1 ? row[1] : "", row.length > 1 ? colors[1] : colorWhite,
					row.length > 2 ? row[2] : "", row.length > 2 ? colors[2] : colorWhite);
		}
		// A refresh of a table already on show keeps its selection; otherwise row 1, the first
		// data row after the header, is selected.
		int selected = this.viewMode == 2 && this.menuView != null ? this.menuView.selectedIndex : 1;
		view.setSelectedIndex(selected < view.getItemCount() ? selected : 1);
		this.table = page;
		this.menuView = view;
		this.viewMode = 2;
		HexinMidlet.getInstance().pushKey(key, this.lastFocus, view, (char) view.selectedIndex, this.stateFlags);
	}

	// ---------------------------------------------------------------- messages

	public final void showMessage(String messageTitle, String text) {
		// A second message over a first does not overwrite savedMode, so closing returns to the
		// view under both.
		if (this.viewMode != 5)
			this.savedMode = this.viewMode;
		this.messageTitle = messageTitle;
		this.messageText = text;
		this.dialogText = null;
		this.viewMode = 5;
		repaint();
	}

	public final void showDialog(String text, boolean show) {
		this.dialogText = show ? text : null;
		repaint();
	}

	// ---------------------------------------------------------------- keys

	protected void keyPressed(int key) {
		this.heldKey = key;
		processKey(key);
	}

	protected void keyReleased(int key) {
		this.heldKey = 0;
	}

	protected void keyRepeated(int key) {
		// Only up and down repeat while held, so holding other keys does not repeat digits or OK.
		if (key == keyUp || key == keyDown)
			processKey(key);
	}

	protected void pointerPressed(int x, int y) {
		// Lists take taps through ListPanel, charts get the x position, and a tap on a message
		// acts as OK, which also confirms a pending exit.
		if ((this.viewMode == 0 || this.viewMode == 2) && this.menuView instanceof ListPanel)
			((ListPanel) this.menuView).computeScrollTop(x, y);
		else if (this.viewMode == 1) {
			handleArrowNav(x);
			repaint();
		} else if (this.viewMode == 5)
			processKey(keyOk);
	}

	protected void sizeChanged(int w, int h) {
		// The new size is stored in the shared statics, so every view and the static painters use
		// it.
		screenWidth = w;
		screenHeight = h;
		computeLayout();
	}

	public final void processKey(int key) {
		if (this.viewMode == 5) {
			// With the exit question up, OK or the left soft key quits; otherwise those keys, the
			// right soft key and cancel just close the message.
			if (this.confirmExit && (key == keyOk || key == keySoftLeft))
				exit();
			else if (key == keyOk || key == keySoftLeft || key == keySoftRight || key == keyCancel)
				goBack();
			return;
		}
		// Soft keys are tried before the view's own key handling.
		if ((key == keySoftLeft || key == keySoftRight) && dispatchSoftKey(key))
			return;
		switch (this.viewMode) {
		case 0:
		case 2:
			if (this.menuView != null && this.menuView.handleKey(key))
				return;
			break;
		case 1:
			if (handleDigitKey(key) == 0)
				return;
			break;
		case 3:
			if (this.textView != null && this.textView.handleKey(key))
				return;
			break;
		case 4:
			if (handleFormKey(key))
				return;
			break;
		}
		// Cancel goes back only when the view did not use it; a form uses cancel to delete a digit
		// first.
		if (key == keyCancel)
			goBack();
	}

	public boolean dispatchSoftKey(int key) {
		if (key == keySoftRight) {
			// The right soft key always means Back, whatever the view.
			goBack();
			return true;
		}
		if (this.viewMode == 4) {
			this.formLine = 0;
			onItemSelected(this.backPending ? '\uffe4' : '\uffe5', true);
			return true;
		}
		if ((this.viewMode == 0 || this.viewMode == 2) && this.menuView != null) {
			// On a list the left soft key does what OK does.
			this.menuView.handleKey(keyOk);
			return true;
		}
		return false;
	}

	private boolean handleFormKey(int key) {
		if (key == keyLeft || key == keyRight) {
			handleMessageNav(key);
			repaint();
			return true;
		}
		if (key == keyOk) {
			return dispatchSoftKey(keySoftLeft);
		}
		if (key == keyUp || key == keyDown) {
			for (int i = 1; i <= this.itemCount; i++) {
				// Visits every other item once, in key direction, ending on the current one: with
				// 3 items at 0, up tries 2, 1, then 0. With no editable item the selection stays.
				int next = (this.selectedItem + (key == keyUp ? this.itemCount - i : i)) % this.itemCount;
				if ((this.itemTypes[next] & 0x20000000) != 0) {
					this.selectedItem = next;
					break;
				}
			}
			repaint();
			return true;
		}
		if (this.selectedItem >= this.itemCount || (this.itemTypes[this.selectedItem] & 0x20000000) == 0)
			return false;
		String[] parts = splitLines(this.itemTexts[this.selectedItem]);
		String value = parts.length > 1 ? parts[1] : "";
		// A digit is added only below the type's limit in its low byte; cancel or star removes the
		// last digit.
		if (key >= '0' && key <= '9' && value.length() < (this.itemTypes[this.selectedItem] & 0xff))
			value = value + (char) key;
		else if ((key == keyCancel || key == keyStar) && value.length() > 0)
			value = value.substring(0, value.length() - 1);
		else
			return false;
		// The text is rebuilt as label, value and suffix; the trailing line break is dropped again
		// by splitLines.
		this.itemTexts[this.selectedItem] = parts[0] + "\n" + value + "\n" + (parts.length > 2 ? parts[2] : "") + "\n";
		repaint();
		return true;
	}

	// ---------------------------------------------------------------- painting

	public void paint(Graphics g) {
		if (screenWidth != getWidth() || screenHeight != getHeight()) {
			// When the canvas size differs from the stored one, super.paint runs and the layout is
			// computed again before drawing.
			super.paint(g);
			computeLayout();
		}
		g.setFont(Font.getFont(0, 0, fontSize));
		paintItems(g);
		paintComboBox(g);
		// The wait dialog is drawn last, over any view. At 176x208 with fontHeight 16 the box is
		// 156x40 at y 84, with its text at y 96.
		if (this.dialogText != null) {
			int w = screenWidth - 20, h = fontHeight * 2 + 8;
			int y = (screenHeight - h) / 2;
			g.setColor(0x203060);
			g.fillRect(10, y, w, h);
			g.setColor(colorWhite);
			g.drawRect(10, y, w - 1, h - 1);
			g.drawString(this.dialogText, screenWidth / 2, y + h / 2 - fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void paintItems(Graphics g) {
		switch (this.viewMode) {
		case 1:
			paintBody(g);
			break;
		case 3:
			if (this.textView != null)
				this.textView.paint(g);
			// The left and right labels come from leftSoftText and rightSoftText.
			drawSoftKeyBar(g, this.leftSoftText, this.rightSoftText);
			break;
		case 4:
			paintForm(g);
			drawSoftKeyBar(g, "保存", this.rightSoftText);
			break;
		case 5:
			g.setColor(colorBlack);
			g.fillRect(0, 0, screenWidth, screenHeight);
			paintTitle(g, this.messageTitle);
			Vector lines = new Vector();
			wrapText(g.getFont(), screenWidth - 4, this.messageText, lines);
			g.setColor(colorWhite);
			for (int i = 0; i < lines.size(); i++)
				g.drawString((String) lines.elementAt(i), 2, fontHeight + 4 + i * (fontHeight + 1), Graphics.TOP | Graphics.LEFT);
			// The right label reads cancel only while the exit question is open.
			drawSoftKeyBar(g, "确定", this.confirmExit ? "取消" : "");
			break;
		default:
			if (this.menuView != null)
				this.menuView.paintList(g);
			else {
				g.setColor(colorBlack);
				g.fillRect(0, 0, screenWidth, screenHeight);
				paintTitle(g, appName);
			}
			drawSoftKeyBar(g, this.leftSoftText, this.rightSoftText);
			break;
		}
	}

	/** Chart background: black, with the item's name on the left and the indicator on the right of the top line. */
	public final void paintBody(Graphics g) {
		g.setColor(colorBlack);
		g.fillRect(0, 0, screenWidth, screenHeight);
		paintTitle(g, this.leftText);
		g.setColor(0xffff00);
		g.drawString(this.rightText, screenWidth - 2, fontHeight + 1, Graphics.TOP | Graphics.RIGHT);
	}

	private void paintForm(Graphics g) {
		g.setColor(colorBlack);
		g.fillRect(0, 0, screenWidth, screenHeight);
		paintTitle(g, this.title);
		int y = fontHeight + 4;
		for (int i = 0; i < this.itemCount; i++) {
			String[] parts = splitLines(this.itemTexts[i]);
			if ((this.itemTypes[i] & 0x20000000) != 0) {
				String value = parts.length > 1 ? parts[1] : "";
				// The value box starts right after the label and is as wide as "0000" plus 4
				// pixels; the selected field is blue, the others grey.
				int x = 2 + g.getFont().stringWidth(parts[0]);
				int w = g.getFont().stringWidth("0000") + 4;
				g.setColor(i == this.selectedItem ? 0x2259c3 : 0x404040);
				g.fillRect(x, y, w, fontHeight);
				g.setColor(colorWhite);
				g.drawString(parts[0], 2, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(value, x + 2, y, Graphics.TOP | Graphics.LEFT);
				if (parts.length > 2)
					g.drawString(parts[2], x + w + 2, y, Graphics.TOP | Graphics.LEFT);
				y += fontHeight + 2;
			} else if (this.itemWidths[i] == 1 && parts.length > 1) {
				g.setColor(0xffff00);
				// formLine is reduced modulo the line count, so a value left over from a longer
				// text still picks a valid line.
				g.drawString("< " + parts[this.formLine % parts.length] + " >", 2, y, Graphics.TOP | Graphics.LEFT);
				y += fontHeight + 2;
			} else {
				Vector lines = new Vector();
				wrapText(g.getFont(), screenWidth - 4, this.itemTexts[i], lines);
				g.setColor(colorWhite);
				// Plain items wrap to the screen width and take one font line plus one pixel per
				// wrapped line.
				for (int j = 0; j < lines.size(); j++, y += fontHeight + 1)
					g.drawString((String) lines.elementAt(j), 2, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static void paintTitle(Graphics g, String text) {
		g.setColor(0x203060);
		g.fillRect(0, 0, screenWidth, fontHeight + 1);
		g.setColor(colorWhite);
		if (text != null)
			g.drawString(text, 2, 0, Graphics.TOP | Graphics.LEFT);
	}

	public static void paintClock(Graphics g) {
		java.util.Calendar now = java.util.Calendar.getInstance();
		int m = now.get(java.util.Calendar.MINUTE);
		g.setColor(colorWhite);
		// Minutes below 10 get a leading zero: 9 h 5 min shows "9:05".
		g.drawString(now.get(java.util.Calendar.HOUR_OF_DAY) + (m < 10 ? ":0" : ":") + m, screenWidth - 2, 0, Graphics.TOP | Graphics.RIGHT);
	}

	/** The soft-key labels along the bottom; full-screen mode leaves them out. */
	public static void drawSoftKeyBar(Graphics g, String left, String right) {
		// In full screen neither the bar nor its labels are drawn, matching the extra room in
		// contentHeight.
		if (fullScreen)
			return;
		int y = screenHeight - fontHeight - 2;
		g.setColor(0x203060);
		g.fillRect(0, y, screenWidth, fontHeight + 2);
		g.setColor(colorWhite);
		if (left != null)
			g.drawString(left, 2, y + 1, Graphics.TOP | Graphics.LEFT);
		if (right != null)
			g.drawString(right, screenWidth - 2, y + 1, Graphics.TOP | Graphics.RIGHT);
	}

	/** Splits text at line breaks and wherever a line would pass the width. */
	public static void wrapText(Font font, int width, String text, Vector lines) {
		lines.removeAllElements();
		if (text == null)
			return;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
			} else if (font.substringWidth(text, start, i - start + 1) > width && i > start) {
				lines.addElement(text.substring(start, i));
				start = i;
			}
		}
		if (start < text.length())
			lines.addElement(text.substring(start));
	}

	private static String[] splitLines(String text) {
		Vector v = new Vector();
		int start = 0;
		for (int i = 0; text != null && i <= text.length(); i++)
			if (i == text.length() || text.charAt(i) == '\n') {
				// Empty lines between breaks are kept, but a trailing break adds nothing: "a\nb\n"
				// gives {"a", "b"}, "a\n\nb" gives {"a", "", "b"}.
				if (i > start || i < text.length())
					v.addElement(text.substring(start, i));
				start = i + 1;
			}
		String[] parts = new String[v.size()];
		v.copyInto(parts);
		// Null or empty text gives one empty string, so parts[0] is always present.
		return parts.length == 0 ? new String[] { "" } : parts;
	}

	/** The value line of a form item's "label\nvalue\nsuffix" text. */
	public static String extractSecondLine(String text) {
		String[] parts = splitLines(text);
		return parts.length > 1 ? parts[1].trim() : "";
	}

	/** Icon id: the server's RES&lt;id&gt; file, else the bundled /RES&lt;id&gt;.png; -1 a blank icon. */
	public static Image loadImage(int id) {
		try {
			// A negative id skips the store; empty data, a read failure or a bad image all end at
			// the blank 24x24 image.
			byte[] data = id < 0 ? null : SaveFile.readRecords("RES" + id);
			if (data != null && data.length > 0)
				return Image.createImage(data, 0, data.length);
		} catch (Exception ex) {
		}
		return Image.createImage(24, 24);
	}
}
