/*
 * Shows text as scrollable pages inside a rectangle on a MIDP canvas. appendText fills a buffer
 * and sets a dirty flag. The next paint re-wraps the text into the lines vector, draws rows from
 * topLine and recomputes linesPerPage, which handleKey and the page getters use to move through
 * and report whole pages.
 */
package unnamed;

import app.HexinMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ListItemBase extends Rect {

	private StringBuffer text;

	private Vector lines;

	private boolean dirty;

	private int topLine = 0, linesPerPage = 8;

	public int textCount = 0, textFrom = 0;

	public String title = "";

	public final void flush() {
		text.toString();
	}

	public ListItemBase(int x, int y, int w, int h) {
		super(x, y, w, h);
		text = new StringBuffer();
		topLine = 0;
		lines = new Vector();
		dirty = true;
		linesPerPage = (height - x - 1) / (KeypadScreen.fontHeight + 1) - 1;
	}

	public final void appendText(String text) {
		// While textCount is zero, each append replaces the old text and scrolls back to the first
		// line; serializeState sets it to 1000 so later appends accumulate.
		if(textCount == 0) {
			StringBuffer sbuffer = this.text;
			int length = this.text.length();
			sbuffer.delete(0, length);
			topLine = 0;
		}
		this.text.append(text);
		dirty = true;
	}

	public final String serializeState() {
		textCount = 1000;
		return new StringBuffer().append("text_from=")
				.append(textFrom).append("\r\n").append("text_count=")
				.append(textCount).append("\r\n").toString();
	}

	public final int getPageCount() {
		// Ceiling division: 17 lines at 8 per page give 2 full pages plus a remainder of 1, so 3.
		int i = lines.size() % linesPerPage;
		int page = lines.size() / linesPerPage;
		if(i != 0)
			page++;
		return page;
	}

	public final int getCurrentPage() {
		return topLine / linesPerPage + 1;
	}

	public final void paint(Graphics g) {
		g.setFont(Font.getFont(0, 0, KeypadScreen.fontSize));
		int height = KeypadScreen.fontHeight + 1;
		// For a height of 100 and a fontHeight of 12, (99 / 13) - 1 gives 6 lines.
		linesPerPage = ((this.height - 1) / height) - 1;
		int y1 = top;
		int x = left;
		int width = this.width;
		int height2 = this.height;
		int currColor = g.getColor();
		g.setColor(0);
		g.fillRect(x, y1, width, KeypadScreen.screenHeight);
		KeypadScreen.paintTitle(g, title);
		g.setColor(currColor);
		if(text.length() != 0) {
			if(dirty) {
				KeypadScreen.wrapText(g.getFont(), width, text.toString(), lines);
				dirty = false;
			}
			int pages = getPageCount();
			int page = getCurrentPage();
			// Shows a right-aligned page indicator such as 2/3 (anchor 24 is RIGHT|TOP) only when
			// there is a title and more lines than one page holds.
			if(title != null && title.length() > 0 && lines.size() > linesPerPage) {
				StringBuffer sbuffer;
				(sbuffer = new StringBuffer()).append(page);
				sbuffer.append("/");
				sbuffer.append(pages);
				g.setColor(16776960);
				Font font = g.getFont();
				g.setFont(Font.getFont(0, 0, KeypadScreen.fontSize));
				g.drawString(sbuffer.toString(), width - 2, y1 + (KeypadScreen.fontHeight - g
						.getFont().getHeight()), 24);
				g.setFont(font);
				g.setColor(currColor);
			}
			if(title.length() != 0) {
				y1 += height + 1;
				height2 -= height + 1;
			}
			int line = y1;
			for(int i = topLine; i < lines.size(); i++) {
				String str = (String) lines.elementAt(i);
				g.setColor(16777215);
				if(str != null && str.length() > 0)
					g.drawString(str, x, line, 20);
				line += height;
				// Stops before a row whose bottom would pass the lower edge of the text area.
				if(line + height > y1 + height2)
					break;
			}

			g.setColor(currColor);
		}
	}

	public final boolean handleKey(int keyCode) {
		boolean flag = true;
		// At either end, Up and Down call into the canvas instead of scrolling; only handled Up
		// and Down keys trigger a repaint and return true.
		if(keyCode == KeypadScreen.keyUp) {
			if(topLine - linesPerPage >= 0)
				topLine -= linesPerPage;
			else {
				topLine = 0;
				HexinMidlet.getCanvas().refreshMenus();
			}
		} else if(keyCode == KeypadScreen.keyDown) {
			if(topLine + linesPerPage < lines.size())
				topLine += linesPerPage;
			else {
				HexinMidlet.getCanvas().updateRealtimeLabel();
			}
		} else {
			if(keyCode != KeypadScreen.keyCancel && keyCode != KeypadScreen.keySoftRight) {
				flag = false;
			} else {
				textFrom = 0;
				flag = false;
			}
		}
		if(flag)
			((Canvas) HexinMidlet.getCanvas()).repaint();
		return flag;
	}

	public final void clearText() {
		topLine = 0;
		text.delete(0, text.length());
	}

}
