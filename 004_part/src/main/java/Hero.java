/*
 * Starts the program as the MIDlet and holds the resources the other screens share. startApp reads
 * every art entry from the bundled pack into packData, shows two splash screens, builds the single
 * GameScreen, waits for a key, and then opens the main menu. loadImage decodes pack entries on
 * demand, and the other screens reach this object through the static instance. Static helpers map
 * key codes to small action numbers, draw the virtual soft keys and direction pad, and turn
 * pointer positions into button or direction codes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

// 程序主类
public class Hero extends MIDlet implements CommandListener {
	static Hero instance = null;			 //应用实例对象
	static Image[] images = new Image[11];	// 共享的图片
	private Display display;				// 显示对象
	SplashCanvas splashScreen;			   // 用来显示启动画面的画布
	GameScreen menuScreen;                   // 主游戏画面
	
	/**
	 * Filled in file order by loadPack, with entry i at index i; loadImage reads entries by that
	 * index.
	 */
	static byte[][] packData = new byte[20][]; //美术资源包
	/**
	 * startApp may run again after a pause; this flag makes later calls return at once so the pack
	 * and screens are not rebuilt.
	 */
	boolean started;						//是否已启动

	public Hero() {
		instance = this;
		display = Display.getDisplay(this);
	}

	// 启动应用
	public void startApp() {
		if (started) { return; }		// 已启动，则返回

		loadPack();					 // 加载美术资源包

		// 显示启动画面（第一屏）
		splashScreen = new SplashCanvas(2);
		display.setCurrent(splashScreen);

		// Set before the GameScreen is built; the menu and text pages switch screens through
		// GameScreen.display.
		GameScreen.display = display;	  // 设置全局显示对象并创建游戏画面
		menuScreen = new GameScreen();
		menuScreen.initTexts();

		GameScreen.iconImage = loadImage(5);
		GameScreen.loadTiles();

		// 延时约500毫秒后显示第二个启动界面
		long time = System.currentTimeMillis();
		// Busy-waits about 500 ms on the startApp thread so the first splash stays visible.
		while (System.currentTimeMillis() - time < 500) { }
		// 释放掉多余的内存（主要是图片内存）
		splashScreen.image = null;
		splashScreen = null;
		// Drops every reference to the first splash before the second one decodes its image, so
		// the collector can reclaim it.
		System.gc();

		// 显示启动画面（第二屏）
		splashScreen = new SplashCanvas(3);
		display.setCurrent(splashScreen);

		// 等待用户按任意键后才继续
		splashScreen.startWaiting();
		// SplashCanvas.keyPressed clears waiting on the event thread; waiting is volatile, so each
		// pass of this loop reads the fresh value.
		while (splashScreen.waiting) {
			Thread.yield();	 // 不停循环，直到用户按下一个键，改变状态
		}

		// 释放掉多余的内存
		splashScreen.image = null;
		splashScreen = null;
		System.gc();

		MainMenuCanvas menu = new MainMenuCanvas();
		menu.updateMenuLabels();
		display.setCurrent(menu);

		images[9] = loadImage(8);	   // 装入共享图片
		
		started = true;
	}

	public final void newGame() {
		
		// The new menu has no parentScreen and is only used as the return target of the passcode
		// page; the game map then restarts from map 0.
		MainMenuCanvas menu = new MainMenuCanvas();
		menu.updateMenuLabels();
		menu.showPasscode();	  // 显示通关密码

		// 重置游戏画面
		menuScreen.currentMap = 0;
		menuScreen.resetMap();
		menuScreen.startStage();
	}

	// 暂停应用
	public final void pauseApp() { }

	// 退出应用
	public final void destroyApp(boolean b) { }

	// 命令动作
	public final void commandAction(Command c, Displayable s) { }

	// 取包中的图片
	public final static Image loadImage(int i) {
		// Entries 2 and 3 are the two splash images and are each decoded once; their bytes are
		// dropped afterwards to free memory, so they cannot be loaded again.
		Image image = Image.createImage(packData[i], 0, packData[i].length);

		if (i == 2 || i == 3) {
			packData[i] = null;
		}
		return image;
	}

	// 加载美术资源包
	public final void loadPack() {
		try {
			InputStream packFile = getClass().getResourceAsStream("/p.pak");
			// Pack layout: one count byte, then for each entry a two-byte big-endian length and
			// that many bytes; for example, bytes 0x01 0x2C give 1*256+44 = 300. Any exception
			// ends the loading quietly.
			int n = packFile.read();	   // 外层数据项的个数
			for (int i = 0; i < n; i++) {
				// 读出单个数据项的数据
				int len = packFile.read() * 0x100 + packFile.read();
				packData[i] = new byte[len];
				// readFully blocks until exactly len bytes are read, where a plain read may return
				// fewer.
				new java.io.DataInputStream(packFile).readFully(packData[i]);
			}

			// 释放文件资源
			packFile.close();
			packFile = null;
			System.gc();
		} catch (Exception e) { }
	}

	// 是否有游戏记录
	public final boolean hasRecord() {
		return GameScreen.instance.hasRecord();
	}

	// 保存游戏记录
	public final boolean saveRecord() {
		return GameScreen.instance.saveProgress();
	}

	// 将按键映射为特定操作
	public final static int keyToGameAction (int keyCode) {
		// -6 gives 3, which callers treat as back; -5 or the digit key 5 gives 1, which callers
		// treat as select; every other key gives 0.
		if (-6 == keyCode) {
			return 3; // 左软键-6
		} else if (-5 == keyCode || 53 == keyCode) {
			return 1;   // 键码-5或数字键5（53）
		} else {
			return 0;
		}
	}

	// 将软键映射为操作码
	public final static int keyToSoftAction(int keyCode) {
		// Same keys as keyToGameAction but with codes 4 and 2, and without the digit 5.
		if (-6 == keyCode) {
			return 4;
		} else if (-5 == keyCode) {
			return 2;
		} else {
			return 0;
		}
	}

	// 在非游戏画面上的虚拟软键的位置
	static int leftButtonX = 0, leftButtonY = 220;
	/**
	 * Soft keys are 39x19 boxes drawn from these corners; dpadWidth and dpadHeight size the pad
	 * that dpadDirection and drawDpad centre along the bottom edge.
	 */
	static int rightButtonX = 200, rightButtonY = 220;
	static int dpadWidth = 40, dpadHeight = 30;

	// 绘制左软键
	public static void drawLeftButton(Graphics g, String label)
	{
		g.setColor(0xC0C0C0);
		g.fillRect(leftButtonX, leftButtonY, 39, 19);
		g.setColor(0);
		g.drawRect(leftButtonX, leftButtonY, 39, 19);
		g.drawString(label, leftButtonX + 3, leftButtonY + 3, Graphics.LEFT | Graphics.TOP);
	}

	// 绘制右软键
	public static void drawRightButton(Graphics g, String label)
	{
		g.setColor(0xC0C0C0);
		g.fillRect(rightButtonX, rightButtonY, 39, 19);
		g.setColor(0);
		g.drawRect(rightButtonX, rightButtonY, 39, 19);
		g.drawString(label, rightButtonX + 3, rightButtonY + 3, Graphics.LEFT | Graphics.TOP);
	}

	// 返回给定的位置是否在软键上，返回值为3（左软键）,1（右软键）或0（非软键）
	public static int buttonAt(GameCanvas c, int x, int y)
	{
		// Strict comparisons, so a tap exactly on a box edge misses. Each region runs down to the
		// canvas bottom, and the right region runs to the canvas width.
		if (x > leftButtonX && x < leftButtonX + 39 &&
			y > leftButtonY && y < c.getHeight()) {
			return 3;
		} else if (x > rightButtonX && x < c.getWidth() &&
				   y > rightButtonY && y < c.getHeight()) {
			return 1;
		} else {
			return 0;
		}
	}

	// 求给定位置相对于圆心的方向：-1,-2,-3或-4，分别表示上下左右
	public static int dpadDirection(GameCanvas c, int x, int y, int centerX, int centerY)
	{
		// The pad box is split into thirds. On a 240x320 canvas, dpadX = 100 and dpadY = 289, so
		// up is x in (113,126) and y in (289,299).
		int dpadX = (c.getWidth() - dpadWidth) / 2, dpadY = c.getHeight() - dpadHeight - 1;
		// 是否触发在四个方向上
		if (x > dpadX + dpadWidth / 3 && x < dpadX + dpadWidth * 2 / 3 &&
			y > dpadY && y < dpadY + dpadHeight / 3) {
			return -1;
		} else if (x > dpadX + dpadWidth / 3 && x < dpadX + dpadWidth * 2 / 3 &&
				   y > dpadY + dpadHeight * 2 / 3 && y < dpadY + dpadHeight) {
			return -2;
		} else if (y > dpadY + dpadHeight / 3 && y < dpadY + dpadHeight * 2 / 3 &&
				   x > dpadX && x < dpadX + dpadWidth / 3) {
			return -3;
		} else if (y > dpadY + dpadHeight / 3 && y < dpadY + dpadHeight * 2 / 3 &&
				   x > dpadX + dpadWidth * 2 / 3 && x < dpadX + dpadWidth) {
			return -4;
		}
		// 指针位置相对于中心点
		int relativeX = x - centerX, relativeY = y - centerY;
		// 按相对位置判断方向
		if (relativeX >= 0) {
			if (relativeX * relativeX > relativeY * relativeY) {
				return -4;
			} else {
				return(relativeY > 0) ? -2 : -1;
			}
		} else {
			if (relativeX * relativeX > relativeY * relativeY) {
				return -3;
			} else {
				return(relativeY > 0) ? -2 : -1;
			}
		}
	}

	// 绘制虚拟的D型方向键
	public static void drawDpad(GameCanvas c, Graphics g, int direction)
	{
		// Each arrow is drawn black, and the one equal to direction is drawn light grey; any other
		// value highlights none.
		int dpadX = (c.getWidth() - dpadWidth) / 2, dpadY = c.getHeight() - dpadHeight - 1;
		// 绘制四个箭头，当前方向高亮
		g.setColor(0);
		if (direction == -1) { g.setColor(0xC0C0C0); }
		g.fillTriangle(dpadX + dpadWidth / 2, dpadY, dpadX + dpadWidth / 3, dpadY + dpadHeight / 3,
					   dpadX + dpadWidth * 2 / 3, dpadY + dpadHeight / 3);
		g.setColor(0);
		if (direction == -3) { g.setColor(0xC0C0C0); }
		g.fillTriangle(dpadX, dpadY + dpadHeight / 2, dpadX + dpadWidth / 3, dpadY + dpadHeight / 3,
					   dpadX + dpadWidth / 3, dpadY + dpadHeight * 2 / 3);
		g.setColor(0);
		if (direction == -4) { g.setColor(0xC0C0C0); }
		g.fillTriangle(dpadX + dpadWidth, dpadY + dpadHeight / 2, dpadX + dpadWidth * 2 / 3, dpadY + dpadHeight / 3,
					   dpadX + dpadWidth * 2 / 3, dpadY + dpadHeight * 2 / 3);
		g.setColor(0);
		if (direction == -2) { g.setColor(0xC0C0C0); }
		g.fillTriangle(dpadX + dpadWidth / 2, dpadY + dpadHeight, dpadX + dpadWidth / 3, dpadY + dpadHeight * 2 / 3,
					   dpadX + dpadWidth * 2 / 3, dpadY + dpadHeight * 2 / 3);
	}
}
