/*
 * Acts as both the full-screen canvas and the game-loop thread. Key and touch input become codes
 * in KeyState. The run loop creates the ScriptEngine on its first unpaused frame, then updates and
 * repaints it about every 71 ms. paint draws the 176-wide game view centred in a 240×320 screen,
 * with the button image under it and black borders around. The volume level is loaded from the
 * "config" record store when the canvas is built and saved when stop() is called.
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布，同时承担 Canvas 绘制和游戏循环两项职责。
 * <p>
 * 实现了 {@link Runnable}，游戏循环以约71ms/帧的频率推进。
 * 游戏画面偏移 (32,24) 绘制，底部绘制按键区域背景图，触屏按键映射为虚拟键码。
 */
public final class GameCanvas extends Canvas implements Runnable {
	
	// ============ 核心引用 ============
	/** MIDlet主类引用 */
	private GameMIDlet midlet;
	/** 脚本解释引擎实例 */
	private ScriptEngine game;
	/** 游戏使用的默认字体 */
	public static Font font = Font.getFont(0, 0, 0);
	
	// ============ 系统交互 ============
	public static boolean quitRequested;
	/** 保存的音量等级 */
	public static int savedLevel = 3;
	
	/** 游戏主循环是否运行中 */
	private boolean running;
	/** 游戏是否暂停（由 hideNotify/showNotify 触发） */
	private boolean paused;
	/** 加载界面是否显示 */
	private boolean loading;
	/** UI背景图片（底部按键区域） */
	private Image background;
	/** 待发送的虚拟键码（由触屏按钮生成） */
	private int pendingAction;

	//-------------------------------------------------------------------------
	
	public GameCanvas(GameMIDlet m) {
		midlet = m;
		setFullScreenMode(true);
		running = true;
		
		loadConfig();
		// Levels 0–3 become volumes 0, 33, 66 and 99.
		MusicPlayer.getInstance().setVolume(savedLevel * 33);

		try {
			// If the image cannot be loaded, background stays null and paint leaves out the button
			// strip.
			background = Image.createImage("/other/4.png");
		} catch (Exception e){
			// ignore
		}
	}

	//-------------------------------------------------------------------------

	public final void keyPressed(int key) {
		int action = getGameAction(key);
		// Game actions 1–7 are sent as they are. An unmapped key (0), FIRE and the GAME_A–D
		// actions (8 and up) are sent as the raw key code.
		if (action == 0 || action >= 8) {
			action = key;
		}
		KeyState.setKey(true, action);
	}

	public final void pointerPressed(int x, int y) {
		handleTouch(x, y, true);
	}

	public final void pointerReleased(int x, int y) {
		handleTouch(x, y, false);
	}
	
	/**
	 * 处理触摸事件：将屏幕触摸坐标转换为虚拟按键。
	 * <p>
	 * 触屏按钮区域从屏幕 (32,246) 起，宽176、高50，
	 * 按每格 58×25 映射到键码；按下时落在区域外则忽略。
	 */
	private void handleTouch(int x, int y, boolean pressed) {
		if (pressed) {
			x -= 32;
			y -= 246;
			// Points on the area's left or top edge, or outside it, are ignored.
			if (x <= 0 || x >= 176 || y <= 0 || y >= 50) {
				return;
			}
			int col = x / 58;
			int row = y / 25;
			// Three columns of 58 px and two rows of 25 px. For example, a touch at screen (150,
			// 280) gives local (118, 34), so col 2, row 1, cell 5, which sends 5, the RIGHT game
			// action.
			switch (row * 3 + col) {
			case 0:
				pendingAction = -6;
				break;
			case 1:
				pendingAction = 1;
				break;
			case 2:
				pendingAction = -7;
				break;
			case 3:
				pendingAction = 2;
				break;
			case 4:
				pendingAction = 6;
				break;
			case 5:
				pendingAction = 5;
				break;
			}
		}
		// A release reuses the code stored by the last accepted press, so the release matches that
		// press wherever the finger lifts.
		int action = pendingAction;
		KeyState.setKey(pressed, action);
	}

	public final void keyReleased(int key) {
		int action = getGameAction(key);
		if (action == 0 || action >= 8) {
			action = key;
		}
		KeyState.setKey(false, action);
	}
	
	//-------------------------------------------------------------------------

	/** 暂停游戏（音乐停止，按键释放，线程暂停） */
	public final void hideNotify() {
		paused = true;
		// Clears held keys so that no key stays down while the canvas is hidden.
		KeyState.releaseAll();
		MusicPlayer.getInstance().stop();
	}

	/** 恢复游戏（按键释放，线程恢复） */
	public final void showNotify() {
		paused = false;
		KeyState.releaseAll();
	}

	//-------------------------------------------------------------------------
	
	/**
	 * 游戏主循环。
	 * <p>
	 * 每帧约71ms；暂停时让出线程。循环结束后退出 MIDlet。
	 */
	public final void run() {
		while (running) {
			if (!paused) {
				long t = System.currentTimeMillis();
				if (game == null) {
					// Until this runs, game is null and paint shows the loading text.
					game = new ScriptEngine(this);
				}
				
				// update and repaint
				try {
					game.update();
					repaint();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				serviceRepaints();
				// Sleeps for what is left of the 71 ms frame, less 7 ms. For example, a 20 ms
				// frame sleeps 71 - 20 - 7 = 44 ms. A frame of 64 ms or more does not sleep.
				long wait = 71L - (System.currentTimeMillis() - t);
				if (wait - 7L > 0L) {
					try {
						Thread.sleep(wait - 7L);
					} catch (Exception e) {
					}
				}
			} else {
				Thread.yield();
			}
		}
		
		// Reached only after stop() has cleared running.
		midlet.notifyDestroyed();
		midlet.destroyApp(true);
	}
	
	//-------------------------------------------------------------------------

	/**
	 * 将UI绘制到屏幕。
	 * <p>
	 * 游戏画面在 240×320 屏幕上偏移 (32,24) 绘制，
	 * 其下方 (0,220) 处绘制按键区域背景图，四周填充黑边。
	 */
	public final void paint(Graphics g) {
		g.translate(32, 24);
		g.setFont(font);
		
		if (loading || game == null) {
			// show loading text
			g.setColor(0);
			g.fillRect(0, 0, 176, 272);
			g.setColor(0xFFFFFF);
			g.drawString("读取中...", 112, 197, 0);
		} else {
			game.paint(g);
			
			if (background != null) {
				// The clip of 176×272 covers the 220 px game area and the 52 px strip where the
				// button image is drawn at y = 220.
				g.setClip(0, 0, 176, 272);
				g.drawImage(background, 0, 220, 0);
			}
		}

		g.translate(-32, -24);
		g.setClip(0, 0, 240, 320);
		// Black bars fill the screen around the game view: 32 px on the left and right, 24 px at
		// the top and bottom.
		g.setColor(0);
		g.fillRect(0, 0, 32, 320);
		g.fillRect(208, 0, 32, 320);
		g.fillRect(32, 0, 176, 24);
		g.fillRect(32, 320 - 24, 176, 24);
	}
	
	/** 设置加载界面显示状态 */
	public final void setLoading(boolean load, int total) {
		loading = load;
		if (load) {
			repaint();
			serviceRepaints();
		}
	}
	
	/** 释放所有游戏数据并触发垃圾回收 */
	public final void releaseGame() {
		GameData.clearAll();
		game = null;
		System.gc();
	}
	
	/** 停止游戏主循环 */
	public final void stop() {
		running = false;
		saveConfig();
	}
	
	/** 将音量等级保存到 config 记录。*/
	private static void saveConfig() {
		try {
			RecordStore r = RecordStore.openRecordStore("config", true);
			byte[] data = new byte[] {
					(byte) savedLevel,
			};
			// The first save adds the record, which gets ID 1 in a new store; later saves
			// overwrite ID 1.
			if (r.getNumRecords() > 0) {
				r.setRecord(1, data, 0, data.length);
			} else {
				r.addRecord(data, 0, data.length);
			}
			r.closeRecordStore();
		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * 从 config 记录读取已保存的音量等级。
	 */
	private static void loadConfig() {
		try {
			// If the store does not exist, opening with false throws, and savedLevel keeps its
			// default of 3.
			RecordStore r = RecordStore.openRecordStore("config", false);
			byte[] data = r.getRecord(1);
			savedLevel = data[0];
			r.closeRecordStore();
		} catch (Exception ex) {
			// ignore
		}
	}
}
