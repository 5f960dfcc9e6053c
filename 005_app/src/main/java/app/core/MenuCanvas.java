/*
 * Draws a scrollable, selectable menu list on a canvas and can switch the same canvas to a
 * scrollable page of wrapped text. The state field picks the mode: 0 paints the list and moves the
 * selection, and 1 paints the text set by showText and scrolls it line by line. Key presses, taps
 * and soft commands update the shared selection and scroll fields and then repaint. Choosing an
 * item or leaving is reported to the ItemSelectListener, and cancel hands the display back to the
 * parent displayable.
 */
package app.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MenuCanvas extends Canvas implements CommandListener {

	/**
	 * 新建一个MenuCanvas
	 * @param midlet
	 * @param parent 父Canvas
	 * @param listener 选项选择监听器
	 * @param items 选项列表
	 */
    public MenuCanvas(MIDlet midlet, Displayable parent,
			ItemSelectListener listener, String[] items) {
		// Field initializers run after super() and before the rest of this body, so width, height,
		// the fonts, lineHeight and visibleRows are already set from the canvas size; the next
		// several assignments repeat their initial values.
		super();
		this.state = 0;
		this.lineOffset = 0;
		this.titleY = 5;
		this.contentX = 9;
		this.contentY = this.titleY + 20;
		this.contentWidth = this.width - 15;
		this.contentHeight = this.height - 28;
		this.lineBreak = "_";
		// itemFont is already set here by its initializer; charWidth is the width of two
		// characters and becomes the indent on text pages.
		this.textHeight = this.itemFont.getHeight();
		this.charWidth = this.itemFont.stringWidth("aa");
		this.midlet = midlet;
		this.parent = parent;
		this.listener = listener;
		this.items = items;
		this.setCommandListener(this);
		selectCommand = new Command("选择", Command.OK, 1);
		backCommand = new Command("返回", Command.EXIT, 1);
		resumeCommand = new Command("回游戏", Command.EXIT, 1);
		menuCommand = new Command("回菜单", Command.BACK, 1);
		// List mode starts with the Back and Select commands; showText swaps them for the menu and
		// resume pair.
		this.setMenuCommands();
	}

	/**
	 * 设置选项列表对象
	 * @param index 选项索引号
	 * @param item 选项要设置的文字
	 */
    public void setItem(int index, String item) {
		// index must lie within the array passed to the constructor, or
		// ArrayIndexOutOfBoundsException is thrown.
		items[index] = item;
		repaint();
	}
	
    /**
     * 绘制整个canvas，一般此方法是由系统自动调用的
     * @param g
     */
	protected void paint(Graphics g) {
		// 清空屏幕
		g.setColor(this.backgroundColor);
		g.fillRect(0, 0, this.width, this.height);

		g.setColor(this.detailTextColor);

		g.setClip(0, 0, this.width, this.height);
		g.setFont(this.titleFont);
		g.setColor(this.titleColor);

		switch (this.state) {
		case 0:
			// 绘制主菜单列表
			{
				title = "-=菜单=-";
				// 1 | 0x10 is HCENTER | TOP, so each string is centred on width / 2.
				g.drawString(title, this.width / 2, 2, 1 | 0x10);

				g.drawLine(5, this.lineHeight + 1, this.width - 5,
						this.lineHeight + 1);
				// The clip limits list drawing to the band below the title line, so rows scrolled
				// outside the window are cut off.
				g.setClip(0, this.lineHeight + 4, this.width, this.visibleRows
						* this.lineHeight + 10);

				// Each hidden leading item shifts the list up one row; e.g. baseY 20, lineHeight
				// 14 and firstVisible 2 give listTop -8, so item 2 is drawn at -8 + 5 + 28 = 25.
				// pointerPressed reads this value to map taps back to rows.
				this.listTop = baseY - firstVisible * this.lineHeight;

				g.setColor(this.highlightColor);
				g.fillRect(0, this.listTop + 4 + this.selected * this.lineHeight,
						this.width, this.lineHeight - 1);
				for (int i = 0; i < items.length; i++) {
					if (i == this.selected) {
						g.setColor(this.selectedTextColor);
						g.setFont(this.titleFont);
						g.drawString("* " + items[i] + " *", this.width
								/ 2, this.listTop + 5 + this.lineHeight * i, 1 | 0x10);
					} else {
						g.setColor(this.itemTextColor);
						g.setFont(this.itemFont);
						g.drawString(items[i], this.width / 2, this.listTop
								+ 5 + this.lineHeight * i, 1 | 0x10);
					}
				}

				// 绘制滚动条
				g.setColor(this.scrollBarColor);
				g.fillRect(this.width - 5, baseY, 5, this.visibleRows
						* this.lineHeight + 10);
				if (items.length > this.visibleRows) {
					g.setColor(this.scrollThumbColor);
					// The track height is split per item with integer division and then multiplied
					// by selected; e.g. 5 rows of 14 px give 80, 8 items make 10 px slots, and
					// selected 3 puts a 10 px thumb 35 px below baseY. The guard above keeps
					// items.length non-zero here.
					g.fillRect(this.width - 5 + 1, baseY + 5 + (this.visibleRows
							* this.lineHeight + 10)
							/ items.length
							* this.selected, 3,
							(this.visibleRows * this.lineHeight + 10)
									/ items.length);
				}
				g.setClip(0, 0, this.width, this.height);
			}
			break;
		case 1:
			g.setColor(this.backgroundColor);
			g.fillRect(0, 0, this.width, this.height);
			g.setColor(this.titleColor);
			g.drawString(title, this.width / 2, this.titleY, 0x10 | 1);
			g.setClip(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
			g.setColor(this.detailTextColor);
			// This local holds the indent of the current line and hides the field of the same
			// name, which still holds the scroll position used for y.
			int lineOffset = 0;
			int len = 0;
			this.lineCount = 0;
			int num = 0;
			lineOffset = this.charWidth;
			if (this.title == "客服信息" || this.title == "排行榜") {
				this.charsPerLine = 24;
			}
			// A line ends after charsPerLine characters, at a lineBreak character or at the end of
			// the text; e.g. "ab_cd" yields "ab" and "cd". The first line and each line after a
			// break are indented by charWidth, lines split by length start flush left, and the
			// break character itself is skipped.
			for (int i = 0; i < this.textLength; i++) {
				num++;
				if (num == this.charsPerLine
						|| this.text.substring(i, i +1).equals(this.lineBreak) || i == this.textLength - 1) {
					String line;
					int front;
					// At the last character front moves past it so that character is included; at
					// a break front stops before the break character.
					if (i == this.textLength - 1) {
						front = this.textLength;
					} else {
						front = i;
					}
					line = this.text.substring(len, front);
					// Rows above the scroll offset get a y above contentY and are cut by the clip
					// set above.
					g.drawString(line, this.contentX + lineOffset, this.contentY + (this.lineCount - this.lineOffset)
							* (this.textHeight + 5), 0x10 | 4);
					if (this.text.substring(i, i + 1).equals(this.lineBreak)) {
						len = front + 1;
						lineOffset = this.charWidth;
						num = 0;
					} else {
						len = front;
						lineOffset = 0;
						num = 0;
					}
					// After the loop lineCount holds the total number of lines, which keyPressed
					// uses to bound scrolling; an empty text leaves it 0.
					this.lineCount++;
				}
			}
			g.setClip(0, 0, this.width, this.height);
			break;
		}
	}
	
	/**
	 * 按键事件
	 */
	protected void keyPressed(int keyCode) {
		int keyAction = this.getGameAction(keyCode);
		
		switch (this.state) {
		case 0:
			switch (keyAction) {
			case Canvas.UP:
			case Canvas.LEFT:
				// Moving up past the first item wraps to the last and shows the final page;
				// otherwise the window scrolls by one only when the selection leaves its top.
				this.selected--;
				if (this.selected < 0) {
					this.selected = items.length - 1;
					this.lastVisible = items.length - 1;
					// e.g. 8 items with visibleRows 5 give firstVisible 3 and lastVisible 7.
					this.firstVisible = this.lastVisible - this.visibleRows
							+ 1;
					if (this.firstVisible < 0) {
						this.firstVisible = 0;
					}
				} else {
					if (this.selected < this.firstVisible) {
						this.firstVisible--;
						this.lastVisible--;
					}
				}
				break;
			case Canvas.DOWN:
			case Canvas.RIGHT:
				this.selected++;
				// Wrapping past the last item returns both the selection and the window to the
				// first page.
				if (this.selected >= items.length) {
					this.selected = 0;
					this.firstVisible = 0;
					this.lastVisible = this.firstVisible
							+ this.visibleRows - 1;
				} else {
					if (this.selected > this.lastVisible) {
						this.firstVisible++;
						this.lastVisible++;
					}
				}
				break;
			}

			// FIRE is not handled by the switch above, so it chooses the current item without
			// moving the selection.
			if(keyAction == Canvas.FIRE){
				listener.onItemSelected(selected, items[selected]);
			}
			break;
		case 1:
			// Scrolling stays within 0 to lineCount - visibleLines, with lineCount from the latest
			// paint; when the text fits on one page the DOWN test fails and the offset stays 0.
			if ((keyAction == Canvas.UP) && (this.lineOffset > 0)) {
				this.lineOffset--;
			}
			if ((keyAction == Canvas.DOWN)
					&& (this.lineOffset < this.lineCount - this.visibleLines)) {
				this.lineOffset++;
			}
			break;
		}
		
		repaint();
	}
	
	/**
	 * 显示该菜单所在的canvas
	 */
	public void show() {
		Display.getDisplay(midlet).setCurrent(this);
	}
	
	/**
	 * 取消
	 */
	public void cancel() {
		// The -1/null notification and the return to the parent both happen only when a listener
		// was given.
		if (listener != null) {
			listener.onItemSelected(-1, null);
			Display.getDisplay(midlet).setCurrent(parent);
		}
	}
	
	/**
	 * String text为需要显示的字符串
	 */
	public void showText(String title, String text) {
		this.title = title;
		this.text = text; 
		// Each new page starts at 12 characters per line; paint may widen this for some titles.
		this.charsPerLine = 12;
		this.textLength = this.text.length();
		// visibleLines counts whole rows of textHeight + 5 pixels; e.g. a 180 px content area with
		// 15 px text gives 180 / 20 = 9 lines.
		this.visibleLines = this.contentHeight / (this.textHeight + 5);
		this.lineOffset = 0;
		this.state = 1;
		this.setTextCommands();
		this.repaint();
	}
	
	public void commandAction(Command pCom, Displayable pDis) {
		// Only menuCommand has type BACK, and it returns to the list without leaving the canvas.
		if (pCom.getCommandType() == Command.BACK) {
			this.state = 0;
			this.setMenuCommands();
			this.repaint();
			return;
		}
		
		// backCommand and resumeCommand both have type EXIT; either one resets to list mode, then
		// cancel notifies the listener and shows the parent.
		if (pCom.getCommandType() == Command.EXIT) {
			this.state = 0;
			this.setMenuCommands();
			this.cancel();
		}
		
		if (pCom.getCommandType() == Command.OK) {
			this.select();
		}
	}
	
	/**
	 * 调用监听方法
	 */
	public void select() {
		// Reads items at the current selection, so items must be non-empty.
		listener.onItemSelected(this.selected, items[this.selected]);
	}
	
	public void setMenuCommands() {
		// All four commands are removed first so a mode switch never keeps a command from the
		// other mode; removing one that is not on the canvas has no effect.
		this.removeCommand(selectCommand);
		this.removeCommand(backCommand);
		this.removeCommand(menuCommand);
		this.removeCommand(resumeCommand);
		this.addCommand(backCommand);
		this.addCommand(selectCommand);
	}

	public void setTextCommands() {
		this.removeCommand(selectCommand);
		this.removeCommand(backCommand);
		this.removeCommand(menuCommand);
		this.removeCommand(resumeCommand);
		this.addCommand(menuCommand);
		this.addCommand(resumeCommand);
	}
	
	public void pointerPressed(int px, int py) {
		// Only the menu list takes taps; a text page is left through its commands.
		if (this.state != 0) {
			return;
		}
		int temp = 0;
		// The row is the tap's offset below the first row's text top divided by lineHeight, with
		// exact multiples counted to the row above; e.g. listTop 20 and lineHeight 14 give row 0
		// for py 39 and row 1 for py 40. Taps at or above listTop + 5 count as row 0.
		if(py > this.listTop + 5){
			if (( py - this.listTop - 5) % this.lineHeight == 0) {
				temp = (py - this.listTop - 5) / this.lineHeight - 1;
			} else {
				temp = (py - this.listTop - 5) / this.lineHeight;
			}
		}
		// Tapping the selected row chooses it; tapping another row only moves the selection,
		// clamped to the last item for taps below the list.
		if(this.selected == temp){
			listener.onItemSelected(this.selected, items[this.selected]);
		}else{
			if(temp > this.items.length - 1){
				this.selected = this.items.length - 1;
			}else{
				this.selected = temp;
			}
		}
		repaint();
	}
	
	// private list attributes 
	private MIDlet midlet;
	private Displayable parent;
	private ItemSelectListener listener;
	/**
	 * Read once when the canvas is created, so the layout is fixed to the size at that moment.
	 */
	private int width = this.getWidth();
	private int height = this.getHeight();
	private String[] items;
	private Font titleFont = Font.getDefaultFont();
	private Font itemFont = Font.getDefaultFont();
	private int selected = 0;
	private int listTop = 0 + 20;
	private int lineHeight = titleFont.getHeight() + 2;
	private int baseY = 20;
	/**
	 * Number of full rows that fit below the title row; e.g. height 208 and lineHeight 14 give
	 * (208 - 18) / 14 = 13.
	 */
	private int visibleRows = (this.height - lineHeight - 4) / lineHeight;
	private int firstVisible = 0;
	/**
	 * firstVisible and lastVisible bound the rows in view, and keyPressed keeps selected between
	 * them.
	 */
	private int lastVisible = firstVisible + visibleRows - 1;
	private int selectedTextColor = 0x33cc66;
	private int itemTextColor = 0xffffff;
	private int titleColor = 0xffff00;
	private int highlightColor = 0x073f3f;
	private int backgroundColor = 0x000000;
	private int detailTextColor = 0xffffff;
	private int scrollBarColor = 0xffff00;
	private int scrollThumbColor = 0x63652a;
	
	// private text attributes
	private final int defaultLevel = 1;
	private final int defaultMode = 0;
	/**
	 * 0 shows the menu list, 1 shows a text page.
	 */
	private int state = 0;
	private String title;
	private String text;
	/**
	 * Number of text lines scrolled past on a text page.
	 */
	private int lineOffset = 0;
	private int titleY = 5;
	private int contentX = 9;
	private int contentY = this.titleY + 20;
	private int contentWidth = this.width - 15;
	private int contentHeight = this.height - 28;
	private int textHeight;
	private int charWidth;
	private int textLength;
	private int charsPerLine;
	private int visibleLines;
	private int lineCount;
	/**
	 * Character that forces a new line on a text page; it is not drawn.
	 */
	private String lineBreak = "_";
	
	//commands    
	Command selectCommand;
	Command backCommand;
	Command menuCommand;
	Command resumeCommand;
	
}
