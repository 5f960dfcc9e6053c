/*
 * Shows a long text as scrollable lines and returns to returnScreen on the back key. wrapText
 * splits the text once, at construction, into lines that fit the width. paint draws from
 * scrollIndex until the next line would not fit, and records in atEnd whether the last line was
 * reached; keyPressed reads atEnd to stop scrolling down. Taps map to back, up or down through
 * keyPressed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// 一个简单的文本分页滚动画布
public class TextPageCanvas extends GameCanvas {
	// 字体
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	// 文本行距，像素
	int lineSpacing = 6;
	// 文本框边距
	int paddingLeft = 6;
	int paddingRight = 6;
	int paddingTop = 6;
	int paddingBottom = 6;
	// 滚动位置
	int scrollIndex = 0;
	boolean atEnd = false;
	// 返回的目标界面
	Displayable returnScreen = null;
	// 所有分行
	Vector lines = new Vector();

	TextPageCanvas(String text, Displayable returnScreen)
	{
		super(false);

		// 根据文本框宽度对文本进行分行
		wrapText(text, getWidth() - (paddingLeft + paddingRight), font, lines);
		// 准备返回目标
		this.returnScreen = returnScreen;
	}

	// 根据文本框宽度对文本进行分行，分行信息存于参数lines
	static void wrapText(String text, int wrapWidth, Font font, Vector lines)
	{
		// Breaks on '\n' and wherever the next character's width would pass wrapWidth, measuring
		// each character, so text without spaces also wraps. The final line is always added, so
		// empty text gives one empty line.
		int i = 0;
		int row = 0;			   // 当前行数
		int lineTextWidth = 0;	 // 目前占用的宽度
		StringBuffer line = new StringBuffer();
		while (i < text.length()) {
			// 如果当前字符为换行符，则开始新的一行
			if (text.charAt(i) == '\n') {
				lines.addElement(line);
				// 换行，准备写下一行
				line = new StringBuffer();
				lineTextWidth = 0;
				// 实际行数增加一
				row += 1;
				// 准备考虑下一个字符
				i += 1;
				continue;
			}

			// 当前是否比文本区域要宽？
			if (lineTextWidth + font.charWidth(text.charAt(i)) > wrapWidth) {
				lines.addElement(line);
				// 换行，准备写下一行
				line = new StringBuffer();
				lineTextWidth = 0;
				// 实际行数增加一
				row += 1;
			}

			// 文本加入当前行
			line.append(text.charAt(i));
			lineTextWidth += font.charWidth(text.charAt(i));
			// 准备考虑下一个字符
			i += 1;
		}

		// 最后还剩有未处理的
		lines.addElement(line);
	}

	public void pointerDragged(int x, int y)
	{
		pointerPressed(x, y);
	}

	public void pointerPressed(int x, int y)
	{
		// 是否按了返回菜单键
		int button = Hero.buttonAt(this, x, y);
		if (button == 3) {
			// A tap on the back button, the upper half, or the lower half becomes key -6, -1 or
			// -2.
			keyPressed(-6);	// 左软键
		} else if (y < getHeight() / 2) {
			keyPressed(-1);	// 向上
		} else {
			keyPressed(-2);	// 向下
		}
	}

	protected void keyPressed(int keyCode) {
		// 将按键映射为特定操作
		int action = Hero.keyToGameAction(keyCode);
		// 是否按了退出键
		if (action == 3) {
			// 返回到另一个界面
			GameScreen.display.setCurrent(returnScreen);
			return;
		}

		int gameAction = getGameAction(keyCode);
		if (Canvas.UP == gameAction) {
			if (scrollIndex > 0) {
				scrollIndex--;
				this.repaint();
			}
		} else if (action == 3 || Canvas.DOWN == gameAction) {
			if (atEnd == false) {
				scrollIndex++; this.repaint();
			}
		}
	}

	public void paint(Graphics g) {
		// 保存当前设置
		int origColor = g.getColor();
		javax.microedition.lcdui.Font origFont = g.getFont();

		// 将字体换为自定义的
		g.setFont(font);
		// 绘制背景色
		g.setColor(0x856E61);
	    g.fillRect(0, 0, getWidth(), getHeight());

		// 绘制文本
		int row = 0;
		g.setColor(0xFFFFFF);
		// Baselines sit at paddingTop + k*(h+6) + h. With font height 12, the first visible line
		// is at 18 and the next at 36. The loop finishes with row == lines.size() only when no
		// break occurs.
		for (row = 0; row < lines.size(); row++) {
			if (row >= scrollIndex) {
		    	g.drawString(((StringBuffer)lines.elementAt(row)).toString(), paddingLeft,
							 paddingTop + (row - scrollIndex) * (font.getHeight() + lineSpacing) + font.getHeight(),
							 Graphics.BASELINE | Graphics.LEFT);
			}
		    // 判断下一行是否会超出文本框底部
			if (paddingTop + ((row - scrollIndex + 1) * (font.getHeight() + lineSpacing)) + paddingBottom
				> getHeight()) {
				break;
			}
		}
		// 是否已滚到最下面
		if (row == lines.size()) {
			atEnd = true;
		} else {
			atEnd = false;
		}

		// 绘制按键
		Hero.drawLeftButton(g, "返回");

		// 恢复设置
		g.setFont(origFont);
		g.setColor(origColor);
	}
}
