/*
 * Runs the title screen. Each frame it moves three clouds across a sky-blue background and draws
 * the title image and a four-level MenuCursor. update turns menu confirms into engine actions:
 * start the opening script, load a slot, preset or set the volume, or exit. The help level is
 * drawn by drawOverlay as a scrolling text panel. Its scrolling is shared between update, which
 * sets the direction and a tick, and drawOverlay, which applies the tick. The cloud and title
 * sprites exist only while the screen is active.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 标题主菜单屏幕，显示标题图、飘动的云朵和五个菜单项
 * <p>
 * 包含新的故事（执行脚本触发器）、继续游戏（读档）、
 * 操作指南（显示帮助文字）、声音选项（音量选择）和退出游戏。
 */
public final class MainMenuScreen extends Screen {
	
	// ============ 标题画面四个子菜单的选项列表 ============
	/** 主菜单项列表：[新的故事, 继续游戏, 操作指南, 声音选项, 退出游戏] */
	private Vector mainItems = new Vector();
	/** 读档记录列表：[记录一, 记录二, 记录三] */
	private Vector recordItems = new Vector();
	/** 帮助文字列表（仅含一个占位项，实际帮助文字由 helpText 字段提供） */
	private Vector itemList = new Vector();
	/** 音量选项列表：[关闭, 较小, 中等, 较大] */
	private Vector optionItems = new Vector();

	/** 菜单光标：管理标题画面四层菜单的导航和绘制 */
	private MenuCursor menu;
	/** 占位物品实例（ID=0, 类型=0, 名称"无"），用于帮助文字列表的占位 */
	private Item noneItem;
	/** 操作指南帮助文字 */
	private String helpText;
	
	// ============ 帮助文字滚动 ============
	/** 帮助文字滚动偏移量（以行为单位，不大于0） */
	private int scrollY;
	/** 帮助文字滚动方向：1、-1 或 0（不滚动） */
	private int scrollDir;
	/** 帮助文字滚动计时器 */
	private int scrollTick;

	// ============ 云朵动画 ============
	/** 云朵X坐标数组 */
	private int[] cloudX;
	/** 云朵Y坐标数组 */
	private int[] cloudY;
	/** 云朵移动速度数组 */
	private int[] cloudSpeed;
	
	//-------------------------------------------------------------------------
	
	public MainMenuScreen(ScriptEngine c) {
		super(c);

		// 构建4层菜单：各层的行数、列数等由 levelFlags 配置
		Vector[] items = { mainItems, recordItems, itemList, optionItems };
		// Row n configures the level that lists items[n]. The help level holds only the
		// placeholder item, because its text is drawn by drawOverlay.
		short[][] levelFlags = new short[][] {
				{ 72, (byte) 5, 0, 1, 1, -1, -1 },  // [0] 主菜单
				{ 54, (byte) 3, 0, 1, 1, -1, -1 },  // [1] 读档记录
				{ 0, (byte) 1, 0, 0, 0, -1, -1 },  // [2] 帮助文字
				{ 40, (byte) 4, 0, 1, 1, -1, -1 },  // [3] 音量选择
		};
		menu = new MenuCursor(items, levelFlags);

		noneItem = new Item(0, (byte) 0, "无", "", (short) 0, null, null);
		helpText = new String(
			  "在游戏中对人物和菜单的操作都统一如下|"
			+ "\\b向上：\\c方向键或２键|"
			+ "\\b向下：\\c方向键或５键|"
			+ "\\b向左：\\c方向键或４键|"
			+ "\\b向右：\\c方向键或６键|"
			+ "\\b确定：\\c右软键或３键|"
			+ "\\b取消：\\c左软键或１键|"
			+ "|"
			+ "贴心设定|"
			+ "\\b奔跑：\\c双击方向键启动自动行走模式，按与运动方向相反的键退出"
			+ "||"
			+ "示例游戏旗下小组|示例工作室|"
			+ "倾力制作|www.game.example|"
			+ "wap.game.example");
		// The three arrays are parallel, one entry per cloud.
		cloudX = new int[] { 120, 30, 60 };
		cloudY = new int[] { 30, 70, 120 };
		cloudSpeed = new int[] { 2, 4, 3 };
		
		// 填入主菜单项：[新的故事[0], 继续游戏[1], 操作指南[2], 声音选项[3], 退出游戏[4]]
		int[] unitIdx = new int[] { -1, 1, 2, 3, -1 };
		GameUtil.fillUnitList(mainItems, new String[] {
				"新的故事", "继续游戏", "操作指南", "声音选项", "退出游戏"
		}, null, unitIdx);
		GameUtil.fillUnitList(recordItems, new String[] {
				"记录一", "记录二", "记录三"
		}, null, null);
		itemList.addElement(noneItem);
		GameUtil.fillUnitList(optionItems, new String[] {
				"关闭", "较小", "中等", "较大"
		}, null, null);
	}
	
	//-------------------------------------------------------------------------
	
	public final void onActiveChanged(boolean b) {
		if (b) {
			GameData.loadFont("/sprite/39.png", "cloud");
			GameData.loadFont("/other/3.png", "title");
			MusicPlayer.getInstance().play("0.mid", -1);
		} else {
			MusicPlayer.getInstance().stop();
			GameData.removeFont("cloud");
			GameData.removeFont("title");
		}
	}
	
	//-------------------------------------------------------------------------

	/**
	 * 每帧更新：处理云朵动画和菜单交互。
	 */
	public final void update() {
		// 云朵自动向左移动，移出屏幕后重新从右侧随机位置出现
		for (int i = 0; i < cloudX.length; i++) {
			cloudX[i] -= cloudSpeed[i];
			// render draws each cloud at cloudX minus its width, so cloudX is its right edge, and
			// a cloud respawns once it is fully off the left side.
			if (cloudX[i] <= 0) {
				cloudX[i] = 320 + 32 + GameUtil.randomInt(10) * 10;
				// Each cloud keeps its own band: the base y is 5 + i·55, so 5, 60 and 115, plus
				// randomInt(10)·5.
				cloudY[i] = -20 + 25 + i * 220 / 4 + GameUtil.randomInt(10) * 5;
				cloudSpeed[i] = GameUtil.randomInt(4) + 2;
			}
		}
		
		// --- 对话框打开时禁止交互 ---
		if (!engine.messageBox.isClosed())
			return;
		// --- 更新菜单 ---
		int action = menu.update();
		// The level and cursor index are read after menu.update, so they reflect this frame's
		// navigation.
		int curLv = menu.getLevelList(menu.depth);
		int curIndex = menu.getLevelCursor(menu.depth);
		switch (curLv) {
		case 0: // main menu
			if (action == 2) { // 确认
				switch (curIndex) {
				case 0: // new game
					// A new game starts by pushing the script call "trigger" with argument "0"
					// onto the engine.
					engine.pushStack(new String[] { 
							"trigger", "0" }, false);
					break;
				case 3: // sound options
					// 根据已保存的音量等级自动选中对应的音量选项
					menu.setCursor(3, GameCanvas.savedLevel);
					break;
				case 4: // exit
					engine.refresh();
					return;
				}
			}
			break;
		case 1: // load records
			if (action == 2) { // 确认
				// Menu rows 0–2 map to save slots 1–3.
				boolean ok = engine.loadGame(curIndex + 1);
				if (!ok) {
					engine.showMessage(
							-1, "无效存档",
							null, true);
					return;
				}
			}
			break;
		case 2: // help
			// 按键滚动帮助文字
			if (KeyState.isPressed(0) && scrollTick == 0) {
				scrollDir = 1;
				scrollTick = 3;
			} else if (KeyState.isPressed(2)
					&& scrollTick == 0) {
				scrollDir = -1;
				scrollTick = 3;
			} else {
				scrollDir = 0;
			}
			if (scrollDir != 0) {
				scrollTick++;
			} else {
				scrollTick = 0;
			}
			break;
		case 3: // sound level
			if (action == 2) { // 确认
				// Sets the same level-to-volume scale as GameCanvas; the level is written to the
				// record store only when GameCanvas.stop runs.
				MusicPlayer.getInstance().setVolume(curIndex * 33);
				GameCanvas.savedLevel = curIndex;
				menu.pendingMoves = 1;
			}
		}
	}
	
	//-------------------------------------------------------------------------
	
	public final void render(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0x23ABFF);
		g.fillRect(0, 0, 176, 220);
		// The sprites are loaded in onActiveChanged(true), so render depends on the screen being
		// active.
		Sprite cloud = GameData.getFont("cloud");
		for (int i = 0; i < cloudX.length; i++) {
			cloud.draw(g, cloudX[i] - cloud.getWidth(), cloudY[i]);
		}
		Sprite title = GameData.getFont("title");
		title.draw(g, (176 - title.getWidth()) / 2, -6);
		menu.paint(this, g);
	}
	
	//-------------------------------------------------------------------------

	/** 绘制帮助文字面板和滚动条 */
	public final boolean drawOverlay(Graphics g, int depth) {
		int curLv;
		if ((curLv = menu.getLevelList(depth)) == 2) { // help text
			
			// --- 绘制滚动帮助文字面板 ---
			GameUtil.drawPanel(g, 5, 5, 166, 209, 3);
			g.setClip(5, 5, 160, 209);
			// h is used as a line count. The text is shifted up by 19 px for each step of scrollY.
			int h = GameUtil.drawWrappedText(g, helpText, 5, 5
					+ scrollY * 19 - 2 + 2, 160);
			if (scrollTick > 3) {
				scrollY += scrollDir;
				// scrollY stays between 11 - h and 0, so the last of the 11 rows that fit in 209
				// px (11 × 19) shows the final line. For example, with h = 22 the lowest value is
				// -11.
				if (scrollY < 11 - h) {
					scrollY = 11 - h;
				}
				if (scrollY > 0) {
					scrollY = 0;
				}
				scrollTick = 1;
			}

			// 右侧滚动条
			g.setClip(0, 0, 176, 220);
			g.setColor(0x666666);
			g.fillRect(168, 5, 3, 209);
			g.setColor(0xAAAAAA);
			// The thumb's height is the visible share of 209 px. With h = 22, sh = 104, and at
			// scrollY = -11, sy = 104, so sy + sh = 208. That is within 2 of 209, so sh is
			// stretched to 105 to meet the bottom.
			int sy = (0 - scrollY) * 209 / h;
			int sh = 209 * 11 / h;
			if (Math.abs(sy + sh - 209) < 2) {
				sh = 209 - sy;
			}
			g.fillRect(168, 5 + sy, 3, sh);
			return true;
		} else {
			// 非帮助层：菜单面板下移
			menu.originY += 56 - 10;
			return false;
		}
	}
}
