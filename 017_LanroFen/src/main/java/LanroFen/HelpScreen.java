/*
 * Shows a scrollable page of help text on a full-screen touch canvas, with back, up and down
 * buttons. The constructor fills the text, places the buttons and sizes the text window from the
 * menu height. When mode is above zero, paint redraws the whole page and resets mode; otherwise it
 * redraws only the buttons flagged for redraw. The touch and key handlers change firstLine or
 * selectedLine, set mode to 2 and call refresh, so the next paint draws the full page.
 * selectedLine counts screen rows from firstLine, not indexes into lines.
 */
package LanroFen;

import com.alcatelonetouchx.CanvasPlus;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 关于屏。
 */
public class HelpScreen extends BaseCanvas
{
	DemonTower game;		//主游戏。
	public String[] lines;	//帮助内容。
	public int firstLine;	//显示在最上端的一行。
	public int visibleLines = 6;	//能显示的行数。
	public int selectedLine = 4;	//当前选择的行。
	Button backButton;	//返回主菜单的按钮。

	public HelpScreen(DemonTower game)
	{
		this.game = game;
		setFullScreenMode(true);
		loadFont();

		lines = new String[35];
		lines[0] = "客服电话：";
		lines[1] = "4000000000";
		lines[2] = "客服Email：";
		lines[3] = "support@game.example";
		lines[4] = "";
		lines[5] = "本游戏是一款RPG游戏。";
		lines[6] = "游戏中您扮演一位勇士";
		lines[7] = "，前去魔塔营救被恶魔";
		lines[8] = "囚禁的公主。";
		lines[9] = "魔塔有20层，公主在第";
		lines[10] = "20层。";
		lines[11] = "您必须消灭第20层上的";
		lines[12] = "大魔头，才能赢得胜利。";
		lines[13] = "游戏开始时，您的实力";
		lines[14] = "很弱，您要通过不断的";
		lines[15] = "战斗，消灭弱小的怪物，";
		lines[16] = "来获得金币和经验，然";
		lines[17] = "后去商店或法师那里换";
		lines[18] = "得生命、攻击力或防御";
		lines[19] = "力，使自己的实力逐渐";
		lines[20] = "增强。";
		lines[21] = "魔塔里有很多宝物，得";
		lines[22] = "到它们，也会增加您的";
		lines[23] = "实力。";
		lines[24] = "玩法：使用触笔操作。";
		lines[25] = "用触笔点目的地，如果";
		lines[26] = "目的地和出发地在同一";
		lines[27] = "条横线或竖线上，勇士";
		lines[28] = "就会前进。当然，如果";
		lines[29] = "目的地是墙壁或星空，";
		lines[30] = "勇士是不会前进的。";
		lines[31] = "碰到怪物，战斗自动开";
		lines[32] = "始。";
		lines[33] = "门只能用相同颜色的钥";
		lines[34] = "匙打开。";

		//做按钮。
		backButton = new Button();
		backButton.loadImages("back");
		backButton.setPosition((screenWidth - backButton.width) / 2, 5);

		upButton = new Button();
		upButton.loadImages("up");
		upButton.setPosition(10, 6);
		downButton = new Button();
		downButton.loadImages("down");
		downButton.setPosition(screenWidth - 10 - downButton.width, 6);

		// Rows fit into the space below the back button, which has a 5-pixel margin above and
		// below it; e.g. menuHeight 300, button height 40 and lineHeight 20 give (300-10-40)/20 =
		// 12 rows, replacing the field default of 6.
		visibleLines = (menuHeight - 5 * 2 - backButton.height) / lineHeight;
	}

	public void paint(Graphics g)
	{
		try
		{
			if(mode > 0)
			{
				// Later paints then redraw only the flagged buttons until a handler sets mode
				// again.
				mode = 0;
				//画背景和文字。
				drawLines(g, lines, firstLine, visibleLines, selectedLine, new int[]{});
				//画按钮。
				backButton.draw(g);
				if(firstLine > 0)
					upButton.draw(g);
				// With 35 lines and 12 rows, this holds while firstLine is at most 23.
				if(firstLine + visibleLines <= lines.length)
					downButton.draw(g);
			}else
			{
				if(backButton.needsRedraw)
					backButton.draw(g);
				if(upButton.needsRedraw && firstLine > 0)
					upButton.draw(g);
				if(downButton.needsRedraw && firstLine + visibleLines <= lines.length)
					downButton.draw(g);
			}
		}catch(Exception ex)
		{
			// Any exception ends this paint without being rethrown.
			return;
		}
	}
	int textTop = 0;
	public void drawLines(Graphics g, String[] lines, int firstLine, int visibleLines, int selectedLine, int[] disabledLines)
	{
		//画背景。
		g.setColor(0, 32, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		//画文字。
		g.setColor(255, 255, 255);
		int y = 5 + backButton.height + 5;
		// Kept so pointerPressed can turn a tap's y into a screen row.
		textTop = y;
		for(int i = 0; i < visibleLines; ++i)
		{
			// Rows past the end of the array stop the loop, so the last page can leave blank space
			// below the text.
			int j = i + firstLine;
			if(j < 0)
				j = 0;
			if(j > lines.length - 1)
				break;
			boolean disabled = false;
			// The selected row is compared by screen row i. It gets a blue bar and is never drawn
			// red.
			if(i != selectedLine)
			{
				for(int k = 0; k < disabledLines.length; ++k)
				{
					if(j == disabledLines[k])
					{
						disabled = true;
						break;
					}
				}
				if(disabled)
					g.setColor(255, 0, 0);
			}else //如果是当前选择的行。
			{
				//画一个反色的条，作为背景。
				g.setColor(0, 0, 255);
				g.fillRect(0, y, screenWidth, lineHeight);
				g.setColor(255, 255, 255);
			}
			g.drawString(lines[j], 2, y, Graphics.TOP | Graphics.LEFT);
			// Restores white so the next row does not inherit red text.
			if(i == selectedLine || disabled)
				g.setColor(255, 255, 255);
			y += lineHeight;
		}
	}
	Button upButton;
	Button downButton;
	protected void pointerPressed(int x, int y)
	{
		if(backButton.contains(x, y))
		{
			backButton.frame = 1;
			backButton.needsRedraw = true;
			refresh();
			// The pressed frame is shown first, then handleTouch returns to the main menu.
			handleTouch(x, y);
		}else if(upButton.contains(x, y))
		{
			upButton.frame = 1;
			upButton.needsRedraw = true;
			refresh();
			// The pressed frame is drawn by refresh and then reset before scrolling.
			// pointerReleased forces a redraw only if a frame is still 1.
			upButton.frame = 0;
			handleTouch(x, y);
		}else
		if(downButton.contains(x, y))
		{
			downButton.frame = 1;
			downButton.needsRedraw = true;
			refresh();
			downButton.frame = 0;
			handleTouch(x, y);
		}else//如果点的是背景。
		{
			// With textTop 50 and lineHeight 20, a tap at y 95 gives row 2.
			int line = (y - textTop) / lineHeight;
			if(line >= 0 && line < visibleLines && line + firstLine < lines.length)
			{
				selectedLine = line;
				mode = 2;
				refresh();
			}
		}
	}

	public void handleTouch(int x, int y)
	{
		if(backButton.contains(x, y))
		{
			backButton.frame = 0;
			backButton.needsRedraw = true;
			game.showMainMenu();
		}else
		if(upButton.contains(x, y))
			scrollUp();
		else
		if(downButton.contains(x, y))
			scrollDown();
	}

	public void scrollUp()
	{
		if(firstLine > 0)
		{
			// Scrolling keeps the old top row visible as the new bottom row: with firstLine 22 and
			// 12 rows, firstLine becomes 11. The result is clamped at 0.
			int f = firstLine - (visibleLines - 1);
			if(f < 0)
				f = 0;
			firstLine = f;
			mode = 2;
			refresh();
		}
	}

	public void scrollDown()
	{
		if(firstLine + visibleLines <= lines.length)
		{
			// With 35 lines, 12 rows and firstLine 22, firstLine becomes 33. The check below then
			// lowers a selectedLine of 4 to 1, so the selection stays on a real line.
			firstLine += visibleLines - 1;
			if(selectedLine + firstLine > lines.length - 1)
				selectedLine = lines.length - 1 - firstLine;
			mode = 2;
			refresh();
		}
	}

	protected void pointerReleased(int x, int y)
	{
		if(upButton.frame == 1 || downButton.frame == 1)
		{
			upButton.frame = 0;
			downButton.frame = 0;
			mode = 2;
			refresh();
		}
	}

	protected void keyPressee(int keyCode)
	{
		// Arrow keys move the selection within the page and scroll by one line at its top or
		// bottom edge. FIRE returns to the main menu.
		int action = getGameAction(keyCode);
		if(action == Canvas.UP)
		{
			if(selectedLine > 0)
			{
				selectedLine--;
				mode = 2;
				refresh();
			}
			else if(firstLine > 0)
			{
				firstLine -- ;
				mode = 2;
				refresh();
			}
		}else if(action == Canvas.DOWN)
		{
			if(firstLine + visibleLines <= lines.length)
			{
				if(selectedLine < visibleLines - 1)
					selectedLine++;
				else
					firstLine++;
				// Same clamp as scrollDown, keeping the selection on an existing line.
				if(selectedLine + firstLine > lines.length - 1)
					selectedLine = lines.length - 1 - firstLine;
				mode = 2;
				refresh();
			}
		}else
		if(action == Canvas.FIRE)
			game.showMainMenu();
	}
}
