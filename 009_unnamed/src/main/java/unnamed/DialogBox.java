/*
 * Shows one dialog at a time: open() stores the text and either centres a one-line message or sets
 * up a two-line box at the bottom of the 176×220 game area. update() runs once per frame; it
 * closes a centred message on its own after it has idled, and for a bottom box it reads keys to
 * turn pages, move the option cursor and close. render() draws the text one character at a time
 * and decides when a page is full. The two methods share the typing flag: render clears it when a
 * page fills or the text ends, and update sets it again on a key press.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 对话框系统，负责显示发言内容和选项分支
 * <p>
 * 支持两种模式：
 * <ul>
 * <li><b>底部对话框</b>：显示发言者名字，逐字显示文本，每页最多两行，
 * 玩家按键继续。可带用 {@code |} 分隔的选项并高亮当前选项。</li>
 * <li><b>居中提示</b>：居中显示单行消息，16帧后自动关闭。</li>
 * </ul>
 * 文本控制标记：
 * <ul>
 * <li>{@code \\b} 文字颜色改为黄色</li>
 * <li>{@code \\c} 文字颜色恢复白色</li>
 * <li>{@code \\n} 换行</li>
 * <li>{@code \\"} 绘制引号字符</li>
 * </ul>
 */
public final class DialogBox {
	
	/** 游戏引擎引用 */
	public ScriptEngine context;
	
	// ============ 对话框位置 ============
	/** 对话框屏幕X坐标 */
	public int boxX;
	/** 对话框屏幕Y坐标 */
	public int boxY;
	// ============ 对话状态 ============
	/** 对话框是否已打开 */
	private boolean open;
	/** 发言者名字（null 表示不显示） */
	private String title;
	/** 对话文本内容 */
	private String text;
	/** 选项字符串（用 | 分隔，null 表示无选项） */
	private String options;	// null=no option
	/** 已拆分的选项文本列表 */
	private Vector optionList = new Vector();
	/** 当前选中的选项索引 */
	private int selectedOption;
	// ============ 逐字显示状态 ============
	/** 当前页起始绘制位置 */
	private int drawStart;
	/** 当前已显示的文本字符数 */
	private int charsShown;
	/** 是否为居中提示模式 */
	private boolean centered;
	/** 是否正在逐字显示文本 */
	private boolean typing;
	/** 对话帧计数器 */
	private int frameCount;
	/** 文字显示完毕后的空闲计时器（居中模式用） */
	private int idleTicks;
	
	// ============ 对话框尺寸 ============
	/** 对话框宽度 */
	private int boxWidth;
	/** 对话框高度 */
	private int boxHeight;
	
	public DialogBox(ScriptEngine context) {
		this.context = context;
	}
	
	public final boolean isClosed() {
		if (open) {
			return false;
		}
		return true;
	}

	/**
	 * 打开对话框。
	 * <ul>
	 * <li>centered模式：按文本宽度居中显示，文本立即全部显示。</li>
	 * <li>底部模式：底部160x38区域，最多两行文字。</li>
	 * <li>有选项时：按 | 拆分 options 作为选项列表，默认选中第一个。</li>
	 * </ul>
	 * 打开时增加引擎的 blackScreens 和 blackHolds 计数，关闭时减少。
	 */
	public final void open(String title, String text, String options, boolean center) {
		if (open) {
			return;
		}
		// Both engine counters are raised once per opening and lowered once in update when the box
		// closes; the early return above stops a repeated open call from raising them twice.
		++context.blackScreens;
		++context.blackHolds;
		this.title = title;
		this.text = text;
		this.options = options;
		this.centered = center;
		this.typing = true;
		open = true;
		idleTicks = charsShown = drawStart = 0;
		if (center) {
			// Centred width is the text width plus 16. For example, a 100 px text gives boxWidth
			// 116, boxX (176-116)/2 = 30 and boxY (220-19)/2 = 100.
			boxWidth = GameUtil.stringWidth(text) + 16;
			boxHeight = 19;
			boxX = (176 - boxWidth) / 2;
			boxY = (220 - boxHeight) / 2;
			// A centred message has no typing effect: the full length is counted as shown, so
			// render clears typing on its first frame and the idle countdown in update begins.
			charsShown = text.length();
		} else {
			boxWidth = 160;
			boxHeight = 38;
			boxX = 8;
			// The bottom box sits 8 px above the bottom edge: 220 - 38 - 8 = 174.
			boxY = 220 - boxHeight - 8;
		}
		
		// parse options
		if (options != null) {
			selectedOption = 0;
			optionList.removeAllElements();
			int from = 0;
			// Splits on every '|'. For example, "Yes|No" gives ["Yes", "No"].
			for (int i = 0; i < options.length(); i++) {
				if (options.charAt(i) == '|') {
					optionList.addElement(options.substring(from, i));
					from = i + 1;
				}
			}
			// The part after the last '|' is always added, so text with no '|' gives one option
			// and "A||B" gives three, with an empty middle one.
			optionList.addElement(options.substring(from, options.length()));
		}
	}
	
	//-------------------------------------------------------------------------

	/**
	 * 每帧更新对话框状态。
	 * <p>
	 * 居中模式：文字显示完毕16帧后自动关闭。
	 * 底部模式：
	 * <ul>
	 * <li>当前页显示完毕后按键翻到下一页，已到文本末尾则关闭。</li>
	 * <li>有选项时按键移动选择，关闭时把选中项写入引擎。</li>
	 * </ul>
	 */
	public final void update() {
		if (!open) {
			return;
		}
		// close box if appropriate
		boolean close = false;
		if (!typing) {
			if (centered) {
				// idleTicks is reset to 0 on every frame that is still typing, so the message
				// closes on the 17th frame after its text is complete.
				if (++idleTicks > 16) {
					close = true;
				}
			} else {
				if (KeyState.isPressed(4)) {
					typing = true;
					// When a page fills, render sets charsShown to i + 1, where i is the character
					// that did not fit and was not drawn. Subtracting 1 makes the next page begin
					// with that character.
					drawStart = charsShown - 1;
					// The page that ends at the last character closes the box on the same key
					// press.
					if (charsShown == text.length()) {
						close = true;
					}
				}
				if (options != null) {
					if (KeyState.isPressed(3)) {
						if (--selectedOption < 0) {
							selectedOption = 0;
						}
					}
					if (KeyState.isPressed(1)) {
						if (++selectedOption >= optionList.size()) {
							selectedOption = optionList.size() - 1;
						}
					}
				}
				KeyState.releaseAll();
			}
			
			// close box
			if (close) {
				if (options != null) {
					// The option index reaches the engine only when options were given and only on
					// closing.
					context.flags = selectedOption;
				}
				open = false;
				--context.blackScreens;
				--context.blackHolds;
			}
		} else {
			// opening...
			idleTicks = 0;
		}
		++frameCount;
	}
	
	/**
	 * 绘制对话框文本和选项。
	 * <p>
	 * 文本逐字绘制，每帧多显示两个字符；每行超出 boxWidth - 16 时换行，
	 * 满两行后 typing=false 暂停显示，等待按键翻页。
	 */
	public final void render(Graphics g) {
		if (!open) {
			return;
		}
		
		// draw text
		GameUtil.drawPanel(g, boxX, boxY, boxWidth, boxHeight, 4);

		int line = 0;
		int dx = boxX + 0, dy = boxY + 2 - 2;
		g.setColor(0xFFFFFF);
		// The title and its full-width colon take up the start of the first line on the first page
		// only.
		if (drawStart == 0 && title != null) {
			// draw title
			g.setColor(0xFFFF00);
			g.drawString(title, dx, dy, 0);
			dx += GameUtil.stringWidth(title);
			g.drawChar('\uff1a', dx, dy, 0);
			dx += GameUtil.charWidth('\uff1a');
			g.setColor(0xFFFFFF);
		}
		// Each frame walks the text from index 0, even on later pages, so colour markers before
		// drawStart still set the current colour. Only characters from drawStart on are drawn.
		for (int i = 0; i < charsShown; i++) {
			if (text.charAt(i) == '\\') {
				char c = text.charAt(i + 1);
				if (c == 'b') {
					g.setColor(0xFFFF00);
				}
				if (c == 'c') {
					g.setColor(0xFFFFFF);
				}
				if (c == 'n') {
					if (i >= drawStart) {
						// Moving dx a full box width right passes the wrap limit, so the next
						// drawn character starts a new line.
						dx += boxWidth;
					}
				}
				// 标记的第二个字符也计入已显示字符
				if (i >= charsShown - 1) {
					++charsShown;
				}
				// Skips the marker's second character. Only \" falls through, so a quote mark is
				// drawn.
				++i;
				if (c != '"') {
					continue;
				}
			}
			if (i >= drawStart) {
				int w = GameUtil.charWidth(text.charAt(i));
				// The limit for the bottom box is 160 - 16 = 144 px from the left edge. The check
				// comes before drawing, so the character that crosses the limit goes to the next
				// line.
				if (dx - boxX > boxWidth - 16 - 2 * 0) {
					// range check
					if (++line >= 2) {
						// The second wrap would open a third line, so the page ends here and
						// update waits for a key.
						charsShown = i + 1;
						typing = false;
						break;
					}
					dx = boxX + 0;
					dy += 19;
				}
				g.drawSubstring(text, i, 1, dx, dy, 0);
				dx += w;
			}
		}
		if (typing) {
			int end = text.length();
			if (charsShown < end) {
				// Reveals two more characters per frame, capped at the text length. For example, 9
				// characters take 5 frames.
				charsShown += 2;
				if (charsShown >= end) {
					charsShown = end;
				}
			} else {
				typing = false;
			}
		}
		
		if (!typing && options != null) {
			// Options are laid out in a row, one line below the last text line. Each cell is the
			// option width plus 8, and the text is inset 4 px.
			dy += 19;
			dx = boxX + 0;
			for (int i = 0; i < optionList.size(); i++) {
				String option = (String) optionList.elementAt(i);
				int w = GameUtil.stringWidth(option);
				if (i == selectedOption) {
					g.setColor(0xBDB300);
					g.fillRect(dx, dy + 2, w + 8, 19);
				}
				g.setColor(0xFFFFFF);
				g.drawString(option, dx + 4, dy + 2, 0);
				dx += w + 8;
			}
		}
	}
	
	// ------------------------------------------------------------------------
}
