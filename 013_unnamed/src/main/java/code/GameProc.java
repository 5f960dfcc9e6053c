/*
 * Serves as the MIDlet entry point and holds global static state that other classes read and
 * write. The constructor first parses numeric settings from bundled property files. It then builds
 * the screens, loads saved records and shows either the settings form (demo mode) or the menu.
 * startApp and pauseApp resume or stop music only once a game canvas exists. shutdown dispatches a
 * link request, stops the network and menu loops and then ends the MIDlet.
 */
package code;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MenuState;
import unnamed.GameScreen;
import unnamed.GameScreen2;
import unnamed.ListMenu;
import unnamed.MusicPlayer;
import unnamed.NetClient;
import unnamed.PropertyLoader;
import unnamed.RecordStores;
import unnamed.SettingsForm;
import unnamed.SkillData;
import unnamed.SmsDispatcher;
import unnamed.TileCache;

public class GameProc extends MIDlet {
	/**
	 * Chooses the first screen in the constructor: true opens the settings form, false shows the
	 * menu.
	 */
	public static boolean demoMode = false;
	public static int scoreLimit = 100;

	public static Display display; // /< 全局 Display 对象
	public static GameProc instance; // /< 应用实例
	public static TileCache mainScreen;
	public static GameScreen gameCanvas;
	public static SkillData overlay;
	public static GameScreen2 menu;
	public static SettingsForm startScreen;
	public static ListMenu optionsScreen;

	public static byte clientHigh = 1;
	public static byte clientLow = 0;
	public static byte clientDepth = 1;
	public static byte clientMode = 0;
	public static short clientType;
	public static short clientVersion;
	public static boolean phonePinEnabled = true;
	public static short keyFallback = -5;
	public static int spareInt = -6;
	public static int spareValue = -7;
	public static int keyMap[][];
	public static boolean hasPointer;
	public static short connectState;

	/**
	 * Any exception, including a malformed property in loadConfig, is caught here and only
	 * printed, so the screens after the failing step stay unbuilt and nothing is shown.
	 */
	public GameProc() {
		try {
			loadConfig();
			display = Display.getDisplay(this);
			instance = this;
			menu = new GameScreen2();
			menu.computeLayout();
			new MenuState();
			startScreen = new SettingsForm();
			optionsScreen = new ListMenu();
			mainScreen = new TileCache();
			new MusicPlayer();
			RecordStores.loadValue();
			RecordStores.loadSettings();
			if (demoMode) {
				startScreen.showScreen((short) 0);
			} else {
				MenuState.showState((short) -1);
				display.setCurrent(menu);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Every value goes through Integer.valueOf, so a missing or non-numeric property throws out to
	 * the constructor. The casts truncate, so a CLIENTH of 300 becomes 44. Only a PHONEPIN of
	 * exactly 96 clears the PIN flag. KEYNUM sets the number of key rows; with 2 it reads 0LEFT,
	 * 0RIGHT, 0FIRE, 1LEFT, 1RIGHT and 1FIRE into columns 0, 1 and 2.
	 */
	public final void loadConfig() {
		String temp;
		int frontNum, i;

		temp = readProperty("CLIENTH");
		clientHigh = (byte) Integer.valueOf(temp).intValue();
		temp = readProperty("CLIENTL");
		clientLow = (byte) Integer.valueOf(temp).intValue();
		temp = readProperty("CLIENTD");
		clientDepth = (byte) Integer.valueOf(temp).intValue();
		temp = readProperty("CLIVER");
		clientVersion = (short) Integer.valueOf(temp).intValue();
		temp = readProperty("PHONEPIN");
		if (Integer.valueOf(temp).intValue() == 96) {
			GameProc.phonePinEnabled = false;
		} else {
			GameProc.phonePinEnabled = true;
		}
		temp = readProperty("KEYNUM");
		frontNum = Integer.valueOf(temp).intValue();
		GameProc.keyMap = new int[frontNum][3];
		for (i = 0; i < frontNum; i++) {
			temp = readProperty(i + "LEFT");
			GameProc.keyMap[i][0] = Integer.valueOf(temp).intValue();
			temp = readProperty(i + "RIGHT");
			GameProc.keyMap[i][1] = Integer.valueOf(temp).intValue();
			temp = readProperty(i + "FIRE");
			GameProc.keyMap[i][2] = Integer.valueOf(temp).intValue();
		}
		loadClientType();
	}

	private static void loadClientType() {
		String temp;
		temp = PropertyLoader.readProperty("/itnal.properties", "CLITYP");
		GameProc.clientType = (short) Integer.valueOf(temp).intValue();
	}

	private static String readProperty(String aspect) {
		return PropertyLoader.readProperty("/pro.properties", aspect);
	}

	public static GameProc getInstance() {
		return instance;
	}

	public static void showGameCanvas() {
		GameScreen.enabled = true;
		display.setCurrent(gameCanvas);
	}

	/**
	 * Loop flags are cleared and the game canvas hidden before notifyDestroyed ends the MIDlet; an
	 * exception in any step skips the remaining ones, including notifyDestroyed.
	 */
	public final void shutdown() {
		try {
			SmsDispatcher.dispatch(this, SmsDispatcher.MODE_LINK, new String[] { "portal.example", "" });
			NetClient.running = false;
			if (menu != null) {
				menu.running = false;
			}
			if (gameCanvas != null) {
				gameCanvas.hideNotify();
			}
			destroyApp(true);
			notifyDestroyed();
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Does nothing while gameCanvas is null; otherwise it reloads the saved level and plays track
	 * 1 only when loading returns 1.
	 */
	public void startApp() throws MIDletStateChangeException {
		GameScreen.lastEvent = "startApp";
		if (gameCanvas != null) {
			int result = RecordStores.loadLevel();
			if (result == 1) {
				MusicPlayer.play((byte) 1);
			}
		}
	}

	public void pauseApp() {
		GameScreen.lastEvent = "pauseApp";
		if (gameCanvas != null && SettingsForm.formShown == false) {
			MusicPlayer.stop();
		}
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {

	}
}
