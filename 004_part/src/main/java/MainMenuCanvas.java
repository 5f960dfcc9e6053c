/*
 * Runs the main menu: six text items drawn over a tiled border, with a cursor image beside the
 * highlighted item. Keys and taps move selectedIndex, skipping disabledIndex, and activating an
 * item dispatches in activateItem to start or continue, load, save, help and info text pages, or
 * exit. parentScreen tells the start-up menu from the in-game one, and updateMenuLabels must run
 * after it is set so item 0 and the disabled save item match. While showingMessage is set, paint
 * shows a message instead of the list, and the next key or tap only clears it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// 游戏的主菜单
public class MainMenuCanvas extends GameCanvas {
	/**
	 * Null means the start-up menu; otherwise the back key and item 0 return to this screen.
	 */
	Displayable parentScreen = null;  // 父画面
	// 坐标定位
	int paddingY = 10, lineHeight = 14;
	int itemHeight = 18, indent = 6;
	// 小型的菜单指针
	static Image cursorImage;
	// 主菜单的图案
	Image tileImage;
	int bannerY = 240;
	// 菜单项及高亮索引
	String menuItems[] = {"开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序"};
	/**
	 * -1 means no disabled item; only one index can be disabled at a time.
	 */
	int selectedIndex = 0, disabledIndex = -1;
	// 拖动中只移动高亮，不触发选项
	boolean dragging = false;
	// 消息提示
	boolean showingMessage = false;
	String messageText, messageHint;

	/**
	 * Each new menu decodes pack entries 0 and 4 again; cursorImage is static, so the latest
	 * decode replaces it for every instance.
	 */
	public MainMenuCanvas() {
		super(false);
		cursorImage = Hero.loadImage(0);
		// 装入主菜单的图案
		tileImage = Hero.loadImage(4);
	}

	// 重载事件处理
	public void keyPressed(int keyCode) {
		// 将按键映射为特定操作
		int action = Hero.keyToGameAction(keyCode);
		// 按键处理
		if (showingMessage) {
			// 收到任意键继续
			showingMessage = false;
			// Dismissing the message uses up this key, so the same press cannot also move or
			// activate an item.
			this.repaint();
			// 立即绘制，以改善提示信息的显示质量
			this.serviceRepaints();
			return;
		}
		if (action == 1) {
			// 触发了选项
			activateItem(selectedIndex);
			return;
		} else if (action == 3 && null != parentScreen) {
			// 返回到游戏界面
			GameScreen.display.setCurrent(parentScreen);
			return;
		}

		// Worked example with disabledIndex 2: UP from 3 goes to 2, is skipped to 1; UP from 0
		// goes to -1 and wraps to 5. The check after the wrap covers a disabled item at either end
		// of the list.
		int gameAction = getGameAction(keyCode);
		if (Canvas.UP == gameAction) {
			selectedIndex--;
			if (selectedIndex == disabledIndex) { selectedIndex--; }  // 不可用时跳过
			if (selectedIndex < 0) { selectedIndex = menuItems.length - 1; }
			if (selectedIndex == disabledIndex) { selectedIndex--; }  // 不可用时跳过
		} else if (Canvas.DOWN == gameAction) {
			selectedIndex++;
			if (selectedIndex == disabledIndex) { selectedIndex++; }  // 不可用时跳过
			if (selectedIndex > menuItems.length - 1) { selectedIndex = 0; }
			if (selectedIndex == disabledIndex) { selectedIndex++; }  // 不可用时跳过
		}
		// 重绘
		this.repaint();
		this.serviceRepaints();
	}

	// 触发当前选中的菜单项：0 开始游戏 1 读取进度 2 保存进度 3 帮助信息 4 公司信息 5 退出程序
	protected void activateItem(int index) {
		// Dispatch reads selectedIndex rather than index; both callers pass selectedIndex, so the
		// two agree.
		if (selectedIndex == 0) {
			// 开始游戏：首次进入时先显示前情简介
			if (null == parentScreen) {
				// 重置游戏画面
				Hero.instance.menuScreen.resetStats();
				Hero.instance.menuScreen.resetDoneIds();
				Hero.instance.menuScreen.resetMap();
				Hero.instance.menuScreen.startStage();
				TextPageCanvas page = new TextPageCanvas("【前部剧情简介】\n少侠慕容天为营救宰相女儿，千里追到虎狼山，却发现山贼头领正是自己一直在寻找的“仙女姐姐”。山巅之战，机缘巧合使两人双双落入山洞迷宫，历尽艰险的同时两人之间的爱慕之情也渐渐萌生。在迷宫出口，他们竟发现了冰莲父亲的遗体和石壁遗书，这一切背后所隐藏的大阴谋也开始渐渐显现……",
														 Hero.instance.menuScreen);
				GameScreen.display.setCurrent(page);
			} else {
				// 回到游戏画面
				GameScreen.display.setCurrent(parentScreen);
			}
		}

		// 读取游戏记录
		if (selectedIndex == 1) {
			if (Hero.instance.hasRecord()) {
				// Uses the start-up game screen when the menu has no parent, otherwise the parent
				// game screen.
				GameScreen menuScreen = null;
				if (null == parentScreen) {
					menuScreen = Hero.instance.menuScreen;
				} else {
					menuScreen = (GameScreen)parentScreen;
				}
				menuScreen.loadProgress();
				// 载入地图前保存读出的角色位置，载入后恢复
				short saveI = menuScreen.heroX, saveG = menuScreen.heroY, saveS = menuScreen.heroDir;
				menuScreen.loadStage(menuScreen.currentMap);
				menuScreen.refreshView();
				// 恢复数据
				menuScreen.heroX = saveI;
				menuScreen.heroY = saveG;
				menuScreen.heroDir = saveS;
				// 进入游戏
				GameScreen.display.setCurrent(menuScreen);
			} else {
				// 显示没有可用的游戏记录
				showingMessage = true;
				messageText = new String("没有可用的记录！");
				messageHint = "";
				this.repaint();
				// 立即绘制，以改善提示信息的显示质量
				this.serviceRepaints();
			}
		}

		// 保存游戏进度
		if (selectedIndex == 2) {
			{
				// 保存游戏记录
				showingMessage = true;
				// The hint line stays empty on success; on failure it asks the player to free
				// storage.
				if (Hero.instance.saveRecord()) {
					messageText = new String("保存成功！");
					messageHint = "";
				} else {
					messageText = new String("保存失败！");
					messageHint = "请释放存储空间";
				}
				this.repaint();
				// 立即绘制，以改善提示信息的显示质量
				this.serviceRepaints();
			}
		}

		// 帮助信息
		if (selectedIndex == 3) {
			// The help page returns to this menu.
			TextPageCanvas page = new TextPageCanvas("在上一集中，慕容天救出了宰相的女儿，最后又决定和“仙女姐姐”一起去天山寻找“火龙神弩”，他们能顺利的完成任务吗？让我们和主角一起开始新的冒险吧！\n在游戏中按画面中下方的箭头或者直接点击屏幕控制主角行走",
													  this);
			GameScreen.display.setCurrent(page);
		}

		// 公司信息
		if (selectedIndex == 4) {
			TextPageCanvas page = new TextPageCanvas("示例工作室制作。\n示例出品方荣誉出品。\n客服电话：\n000-00000000\n00000000000\nEmail：\nservice@studio.example\n网址：\nwww.studio.example\n手机网址：\nwap.studio.example", this);
			GameScreen.display.setCurrent(page);
		}

		// 退出程序
		if (selectedIndex == 5) {
			// exits through destroyApp and then notifyDestroyed.
			Hero.instance.destroyApp(false);
			Hero.instance.notifyDestroyed();
		}
	}

	// 提示通关密码，以便进入下一集。提示方式：直接显示到屏幕上
	void showPasscode() {
		// 通关密码由级别、装备（衣服、武器）与当前时间组合而成
		int code = Hero.instance.menuScreen.level * 0x100 + (Hero.instance.menuScreen.equipped[0] - 7) * 0x10 +
				   (Hero.instance.menuScreen.equipped[1] - 13) + (int)(System.currentTimeMillis() % 0x100) * 0x10001;
		// Builds code as level*256 + (equipped[0]-7)*16 + (equipped[1]-13) + (clock mod
		// 256)*65537, so the clock byte is added at both bit 0 and bit 16. Example: level 3,
		// equipped 8 and 14, clock byte 0 gives 768+16+1 = 785.
		String text;
		text = "慕容天和冰莲顺利赶到社稷坛了吗？他们的爱情之旅还会经历什么样的坎坷呢？金同贵的阴谋最终得逞了吗？欲知后事如何，敬请期待傲世奇侠传第四部！\n" + "您的通关记录密码是 " + code + " 请保存下来以便在下一部中使用";
		TextPageCanvas page = new TextPageCanvas(text, this);
		GameScreen.display.setCurrent(page);
	}

	// 主菜单显示时调用，做一些初始化工作
	protected final void showNotify() {
		// 主动地对内存进行一下整理，以便有足够的内存可用
		System.gc();

		// 清除可能显示着的提示
		showingMessage = false;
		// Clears any message each time the menu is shown.
		this.repaint();
	}

	/**
	 * Returns x, y, spacing and height in that order; paint and pointerPressed read them by
	 * position, so the order must not change.
	 */
	public Vector menuLayout() {
		int menuX = 34, menuY = 24, menuHeight = 28, menuSpacing = 32;
		Vector layout = new Vector();
		// 按钮坐标
		layout.addElement(new Integer(menuX));
		layout.addElement(new Integer(menuY));
		// 按钮间距
		layout.addElement(new Integer(menuSpacing));
		// 按钮背景的高度
		layout.addElement(new Integer(menuHeight));
		return layout;
	}

	public void pointerDragged(int x, int y)
	{
		// 拖动不关闭提示，也不触发选项
		if (!showingMessage) {
			// While dragging is true, pointerPressed only moves the highlight; it is reset right
			// after the call.
			dragging = true;
			pointerPressed(x, y);
			dragging = false;
		}
	}

	public void pointerPressed(int x, int y)
	{
		// 按键处理
		if (showingMessage) {
			// 收到任意键继续
			showingMessage = false;
			this.repaint();
			// 立即绘制，以改善提示信息的显示质量
			this.serviceRepaints();
			return;
		}

		// 按下的部位
		Vector layout = menuLayout();
		int menuX = ((Integer)layout.elementAt(0)).intValue();
		int menuY = ((Integer)layout.elementAt(1)).intValue();
		int menuSpacing = ((Integer)layout.elementAt(2)).intValue();
		int menuHeight = ((Integer)layout.elementAt(3)).intValue();
		
		// Only y is tested. With menuY 24 and spacing 32, item 0 takes y in (26,58) and item 1
		// takes y in (58,90); y = 58 hits no row. Rows at disabledIndex are ignored.
		for (int itemIndex = 0; itemIndex < menuItems.length; itemIndex++) {
			// Each row spans one menuSpacing from its text top; the first tap highlights a row and
			// a second tap on it activates it. A drag only highlights.
			if (y > menuY + itemIndex * menuSpacing + 2 &&
				y < menuY + (itemIndex + 1) * menuSpacing + 2 &&
				itemIndex != disabledIndex) {
				if (selectedIndex != itemIndex) {
					// 高亮显示
					selectedIndex = itemIndex;
					this.repaint();
				} else if (!dragging) {
					// 触发选项
					activateItem(selectedIndex);
				}
				break;
			}
		}
	}

	public void paint(Graphics g) {
		// 保存当前字体
		int origColor = g.getColor();
		javax.microedition.lcdui.Font origFont = g.getFont();
		Vector layout = null;
		int menuX;
		int menuY, menuSpacing, menuHeight;

		// 替换为大号字体供菜单使用
		javax.microedition.lcdui.Font font;
		// The message view centres its text with this same font's stringWidth, so the centring
		// matches the drawn width.
		font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_MONOSPACE, javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_LARGE);
		g.setFont(font);

		// 绘制主菜单的图案
		int nTiles = 16, maxX, maxY;
		// tileImage is used as a 3x3 grid of 16-pixel pieces. Each cell is clipped, and the image
		// is shifted by 0, 16 or 32 pixels so the cell shows the matching column and row. For
		// example, drawing at maxX-48 into a clip at maxX-16 shows the right column. The loops
		// start at 1 and stop one short, and the corners are drawn separately.
		maxX = getWidth(); maxY = getHeight();
		// 绘制内部及上下边
		for (int i = 1; i < maxX / nTiles; i++) {
			// 只绘制需要的地方
			g.setClip(i * nTiles, 0, nTiles, nTiles);
			g.drawImage(tileImage, i * nTiles - nTiles, 0, Graphics.LEFT | Graphics.TOP);
			for (int j = 1; j < maxY / nTiles; j++) {
				g.setClip(i * nTiles, j * nTiles, nTiles, nTiles);
				g.drawImage(tileImage, i * nTiles - nTiles, j * nTiles - nTiles, Graphics.LEFT | Graphics.TOP);
			}
			// 底端
			g.setClip(i * nTiles, maxY - nTiles, nTiles, nTiles);
			g.drawImage(tileImage, i * nTiles - nTiles, maxY - nTiles - 32, Graphics.LEFT | Graphics.TOP);
		}

		// 绘制左右两边
		for (int j = 1; j < maxY / nTiles; j++) {
			// 仅绘制需要的地方
			g.setClip(0, j * nTiles, nTiles, nTiles);
			g.drawImage(tileImage, 0, j * nTiles - nTiles, Graphics.LEFT | Graphics.TOP);
			g.setClip(maxX - nTiles, j * nTiles, nTiles, nTiles);
			g.drawImage(tileImage, maxX - nTiles - 32, j * nTiles - nTiles, Graphics.LEFT | Graphics.TOP);
		}

		// 四个角
		g.setClip(0, 0, nTiles, nTiles);
		g.drawImage(tileImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.setClip(maxX - nTiles, 0, nTiles, nTiles);
		g.drawImage(tileImage, maxX - nTiles - 32, 0, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, maxY - nTiles, nTiles, nTiles);
		g.drawImage(tileImage, 0, maxY - nTiles - 32, Graphics.LEFT | Graphics.TOP);
		g.setClip(maxX - nTiles, maxY - nTiles, nTiles, nTiles);
		g.drawImage(tileImage, maxX - nTiles - 32, maxY - nTiles - 32, Graphics.LEFT | Graphics.TOP);

		// 恢复裁剪区域
		g.setClip(0, 0, maxX, maxY);

		if (!showingMessage) {
			// 绘制六个主菜单项
			layout = menuLayout();
			menuX = ((Integer)layout.elementAt(0)).intValue();
			menuY = ((Integer)layout.elementAt(1)).intValue();
			menuSpacing = ((Integer)layout.elementAt(2)).intValue();
			menuHeight = ((Integer)layout.elementAt(3)).intValue();
			for (int itemIndex = 0; itemIndex < menuItems.length; itemIndex++) {
				// 为不可用的菜单项设置颜色
				if (itemIndex == disabledIndex) {
					g.setColor(205, 205, 205);
				} else {
					g.setColor(0xFFFFFF);
				}
				// 绘制选项
				g.drawString(menuItems[itemIndex], menuX + 18, menuY + itemIndex * menuSpacing + 2, Graphics.TOP | Graphics.LEFT);
			}
			// 绘制光标
			g.drawImage(cursorImage, menuX, menuY + selectedIndex * menuSpacing + 4, Graphics.LEFT | Graphics.TOP);
		} else {
			// The message, hint and "press any key" lines are each centred, at y 35, 55 and 75.
			int linePosY = 35;
			g.setColor(0xFFFFFF);
			g.drawString(messageText, (getWidth() - font.stringWidth(messageText)) / 2, linePosY, Graphics.TOP | Graphics.LEFT);
			linePosY += 20;
			g.drawString(messageHint, (getWidth() - font.stringWidth(messageHint)) / 2, linePosY, Graphics.TOP | Graphics.LEFT);
			linePosY += 20;
			// 提示
			String text = "请按任意键返回";
			g.drawString(text, (getWidth() - font.stringWidth(text)) / 2, linePosY, Graphics.TOP | Graphics.LEFT);
		}

		// 恢复原始字体
		g.setFont(origFont);
		g.setColor(origColor);
	}

	/**
	 * In game, item 0 becomes continue and save is enabled; at start-up, save (index 2) is
	 * disabled.
	 */
	public void updateMenuLabels()
	{
		if (parentScreen != null) {
			// 已在游戏中
			menuItems[0] = new String("继续游戏");
			disabledIndex = -1;
		} else {
			// 开始游戏
			menuItems[0] = new String("开始游戏");
			disabledIndex = 2;
		}
	}
}
