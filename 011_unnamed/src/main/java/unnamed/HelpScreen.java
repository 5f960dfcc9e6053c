/*
 * Shows a scrollable page of help text read from a resource, with a back control at the bottom of
 * the screen. init loads the back icon and reads two UTF strings from "/help.bin", then lays out
 * one of them, chosen by useFirstText (which must be set before init), through showText.
 * layoutText splits the text into start/end character offsets per line, so paintText only draws
 * the lines from firstLine onward. Key presses and taps on the scroll bar move firstLine through
 * scroll. paintThumb records thumbY and thumbHeight while painting, and onPointerPressed uses them
 * for its page up and page down hit tests, so those taps rely on an earlier paint.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen extends Screen
{
	/**
	 * Width in pixels of the scroll bar column.
	 */
	public int scrollBarWidth = 8;
	/**
	 * trackHeight is set on each scroll bar paint; thumbInnerWidth and thumbInnerHeight are the
	 * arrow triangle sizes.
	 */
	private int trackHeight, thumbInnerWidth;
	/**
	 * Height of the arrow zone at each end of the scroll bar track.
	 */
	public int padding = 7;
	private int thumbInnerHeight;

	private String text = null;
	private int textColor, textX;
	public int textY;
	private int textWidth, maxLineWidth;
	public int viewHeight;
	private boolean hasScrollBar = false;
	private int topOffset = 0, alignFlags = 0;
	private int lineSpacing, firstLine, lineCount;
	public int visibleLines = 0;
	private int thumbY = 0, thumbHeight = 0;
	/**
	 * Pairs of offsets: line i runs from lineOffsets[2i] inclusive to lineOffsets[2i+1] exclusive.
	 */
	private int[] lineOffsets = null;
	
	public String firstText, secondText;
	
	private int imageHeight;
	private int imageWidth;
	private Image backIcon;
	public boolean useFirstText;

	public HelpScreen()
	{
		// Computed only once from the default field values, so changing scrollBarWidth or padding
		// later does not resize the arrows.
		thumbInnerWidth = scrollBarWidth - 2;
		thumbInnerHeight = padding - 2;
	}

	public final void init()
	{
		super.canvas.setHelpVisible(true);
		try
		{
			backIcon = Image.createImage("/c.png");
			imageHeight = backIcon.getHeight();
			imageWidth = backIcon.getWidth();
		}
		catch (Exception e)
		{
			System.out.println("err:" + e);
			// Fallback size reserves room for the framed text button that paint draws when the
			// icon is missing.
			imageHeight = 19;
			imageWidth = 36;
		}

		try
		{
			// The resource holds two strings in DataOutput's modified UTF-8 format, read in order;
			// on failure the strings stay as they were.
			InputStream is = getClass().getResourceAsStream(
					"/help.bin");
			DataInputStream dis = new DataInputStream(is);
			firstText = dis.readUTF();

			secondText = dis.readUTF();

			dis.close();

		}
		catch (Exception e)
		{
			System.out.println("help:" + e);
		}

		// Text box at x 0, y 2, width 239, with height leaving room for the back control, for
		// example 320-5-19 = 296 gives 296/18 = 16 visible rows; halign 6 has bit 2 set and bit 1
		// clear, so lines start at x 5.
		if (useFirstText)
			showText(firstText, 0, 2, 240 - 1,
					320 - 5 - imageHeight, 1, 0xffffff, 6,
					true);
		else
			showText(secondText, 0, 2, 240 - 1,
					320 - 5 - imageHeight, 1, 0xffffff, 6,
					true);

	}

	/**
	 * Moves by one line and keeps firstLine within 0..lineCount-visibleLines, for example with 20
	 * lines and 16 visible it stops at 4.
	 */
	private void scroll(boolean up)
	{
		if (up)
		{
			if (firstLine > 0)
				firstLine--;
		}
		else
		{
			if (firstLine + visibleLines < lineCount)
				firstLine++;
		}

	}

	public final void leave()
	{ // release the loaded resources
		backIcon = null;
		firstText = secondText = null;
		super.canvas.setHelpVisible(false);
	}

	public final void paint(Graphics g)
	{
		paintBackground(g);
		// Resets the clip, because paintText narrowed it to the text box.
		g.setClip(0, 0, 240, 320);

		if (backIcon != null)
			g.drawImage(backIcon, 3, 320
					- backIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
		else
		{
			// Without the icon, draws a white-framed black box with a text label in the
			// bottom-right corner.
			g.setColor(255, 255, 255);
			g
					.drawRect(240 - imageWidth - 1,
							320 - imageHeight - 2,
							imageWidth, imageHeight);
			g.setColor(0x000000);
			g.fillRect(240 - imageWidth,
					320 - imageHeight - 1,
					imageWidth - 2, imageHeight - 2);
			g.setColor(255, 255, 255);
			g.drawString("返回", 240 - imageWidth + 1,
					320 - imageHeight,
					Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * All edges are inclusive, so a zone w wide covers w+1 pixel columns.
	 */
	private static boolean isInside(int x, int y, int ax, int ay, int w, int h)
	{
		if (x >= ax && y >= ay && x <= ax + w && y <= ay + h)
			return true;
		else
			return false;
	}

	public final void onPointerPressed(int x, int y)
	{
		// Hit zones in the scroll bar column, from top: up arrow, page up between the arrow and
		// the thumb, page down between the thumb end and the down arrow, down arrow.
		int _x = 239 - scrollBarWidth;
		int _y = textY;

		if (isInside(x, y, _x, _y, scrollBarWidth, padding))
			scroll(true); // Up arrow
		else if (isInside(x, y, _x, _y + viewHeight - padding, scrollBarWidth,
				padding))
			scroll(false); // Down arrow
		else if (isInside(x, y, _x, _y + padding, scrollBarWidth, thumbY - _y
				- padding))
		{
			// A page is visibleLines single-line steps, each clamped by scroll.
			for (int i = 0; i < visibleLines; i++)
				scroll(true); // Page up
		}
		else if (isInside(
				x,
				y,
				_x,
				thumbHeight + thumbY,
				scrollBarWidth,
				_y + viewHeight - padding - thumbHeight - thumbY)) // Page down
		{
			for (int i = 0; i < visibleLines; i++)
				scroll(false);
		}

		else if (backIcon != null ? (x > (2) && x <= (backIcon.getWidth() + 2)
				&& y > 320 - backIcon.getHeight()
				&& y < 320) : isInside(x, y, 240 - imageWidth - 1,
				320 - imageHeight - 2, imageWidth, imageHeight))
		{
			// Sends -6 through the same path a key press takes.
			onKeyDown(-6);
			return;
		}

	}

	public final void onKeyDown(int keyCode)
	{
		int c;
		c = mapKey(keyCode);
		if (c == 1) // up
			scroll(true);
		else if (c == 6) // down
			scroll(false);
		else if (c == -6) // back
		{
			// Back hands control to the canvas's world screen.
			super.canvas.setScreen(super.canvas.world);
		}
	}

	private void paintBackground(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(10526975); // filling with background Color
		g.fillRoundRect(0, 0, 240 - 1,
				320 - 1, 5, 5);
		g.setColor(16777215); // drawing a border around the rectangle
		g.drawRoundRect(0, 0, 240 - 1,
				320 - 1, 5, 5);

		// Text is painted after the panel so it sits on top of it.
		paintText(g);
	}

	private void paintText(Graphics g)
	{
		// Clips to the text box so a row partly below the bottom is cut off.
		g.setClip(textX, textY, textWidth, viewHeight);
		g.setFont(GameCanvas.font);
		g.setColor(textColor);
		int x;
		int y = textY + topOffset;

		// Bit 1 of alignFlags centres the block of maxLineWidth in the box and each line within
		// it; otherwise lines start at x 5 rather than textX.
		if ((alignFlags & 1) != 0)
			x = textX + (textWidth - maxLineWidth) / 2; // HCENTER alignment
		else 
			x = 5;

		for (int i = firstLine; i < firstLine + visibleLines && i < lineCount; i++)
		{
			String l = text.substring(lineOffsets[i * 2], lineOffsets[i * 2 + 1]);
			int w = GameCanvas.font.stringWidth(l);
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.drawString(l, x + (((alignFlags & 1) != 0) ? (maxLineWidth - w) / 2 : 0), y, 20);
			
			// 17 is the row height in pixels; layoutText uses the same value to count visible
			// lines and must stay in step.
			y += 17 + lineSpacing;
		}

		// Thumb position and size as percentages, for example 40 lines, 16 visible, firstLine 10
		// gives start 26 and size 40.
		if (hasScrollBar && lineCount > 0)
			paintScrollBar(
					g,
					textX
							+ textWidth
							+ 0
							+ scrollBarWidth - 1,
					textY, viewHeight,
					firstLine * 100 / lineCount + 1,
					visibleLines * 100 / lineCount);
	}

	/**
	 * Draws the track, both arrows, the thumb, the outline and the two arrow separator lines, then
	 * restores the caller's colour; the incoming x is reduced by scrollBarWidth to give the bar's
	 * left edge.
	 */
	private void paintScrollBar(Graphics g, int x, int y, int height,
			int startPercent, int sizePercent)
	{
		x -= scrollBarWidth;
		trackHeight = height;
		g.setClip(0, 0, 240, 320);
		int saved = g.getColor();
		int _x = x, _y = y;
		g.setColor(GameUtils.redOf(GameUtils.trackColor),
				GameUtils.greenOf(GameUtils.trackColor),
				GameUtils.blueOf(GameUtils.trackColor));
		g.fillRect(x, y, scrollBarWidth, height);

		g.setColor(GameUtils.redOf(GameUtils.arrowColor),
				GameUtils.greenOf(GameUtils.arrowColor),
				GameUtils.blueOf(GameUtils.arrowColor));
		x += scrollBarWidth / 2;
		GameUtils.drawTriangle(g, x, y + 2,
				thumbInnerWidth, thumbInnerHeight, 1);
		GameUtils.drawTriangle(g, x, y + height - 2,
				thumbInnerWidth, thumbInnerHeight, 2);
		paintThumb(g, _x, _y, startPercent, sizePercent);
		g.setColor(GameUtils.redOf(GameUtils.trackColor),
				GameUtils.greenOf(GameUtils.trackColor),
				GameUtils.blueOf(GameUtils.trackColor));
		x = _x;
		y = _y;
		g.drawRect(x, y, scrollBarWidth, height);
		g.drawLine(x, y + padding + 1, x + scrollBarWidth,
				y + padding + 1);
		g.drawLine(x, y + trackHeight - padding - 1,
				x + scrollBarWidth, y + trackHeight - padding - 1);
		g.setColor(saved);
	}

	/**
	 * The thumb uses the track minus both arrow zones: trackHeight 296 and padding 7 give 282, so
	 * start 26 puts it 73 px in and size 40 makes it 112 px tall; a zero size becomes 2 px and the
	 * result is clamped to the track.
	 */
	private void paintThumb(Graphics g, int x, int y, int startPercent,
			int sizePercent)
	{
		int saved;
		saved = g.getColor();
		int height = trackHeight - padding * 2;
		int startY = y + padding
				+ Math.max(1, startPercent * height / 100);
		int h = sizePercent * height / 100;
		if (h == 0)
			h = 2;
		else if (h > height)
			h = height;
		g.setColor(GameUtils.redOf(GameUtils.thumbColor),
				GameUtils.greenOf(GameUtils.thumbColor),
				GameUtils.blueOf(GameUtils.thumbColor));
		g.fillRect(x + 1, startY, scrollBarWidth - 1, h);
		g.setColor(saved);
		// Saved for the page up and page down hit tests in onPointerPressed.
		thumbY = startY;
		thumbHeight = h;
	}

	/**
	 * Lays out at full width first; only if the lines do not all fit is it laid out again narrower
	 * by scrollBarWidth, which can produce more lines.
	 */
	private void showText(String text, int x, int y, int width, int height,
			int lineSpacing, int textColor, int halign, boolean scrollBar)
	{
		hasScrollBar = false;
		layoutText(text, x, y, width, height, lineSpacing, textColor, halign);
		if (scrollBar && visibleLines < lineCount)
		{
			hasScrollBar = true;
			layoutText(text, x, y, width
					- scrollBarWidth - 0, height, lineSpacing, textColor, halign);
		}
	}

	/**
	 * Greedy wrap by character width: each line is written as a start/end int pair to a byte
	 * stream, then read back into lineOffsets; firstLine returns to 0.
	 */
	private void layoutText(String text, int x, int y, int width, int height,
			int lineSpacing, int textColor, int halign)
	{
		this.text = text;
		this.textColor = textColor;
		this.textX = x;
		this.textY = y;
		this.textWidth = width;
		maxLineWidth = 0;
		this.viewHeight = height;
		this.alignFlags = halign;

		lineCount = 0;
		firstLine = 0;
		this.lineSpacing = lineSpacing;
		// Calculate visible lines
		this.visibleLines = (height / (17 + lineSpacing));

		// Prepares data
		int i, c;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int ww = 0;
		int w;
		boolean forceBr;
		int lastOffset = 0;

		try
		{
			i = 0;
			while (i < text.length())
			{
				w = GameCanvas.font
						.charWidth(text.charAt(i));
				c = text.charAt(i);
				// A CR or LF always ends the current line.
				forceBr = c == '\n' || c == '\r';
				ww += w;
				// Characters accumulate while the total width fits; for example at width 20 with 6
				// px characters, the fourth reaches 24, i steps back to 2, the line is [0,2) and
				// the next line starts at character 2.
				if (ww <= textWidth && !forceBr)
				{
					i++;
					continue;
				}
				dos.writeInt(lastOffset); // Line begin index

				if (forceBr)
				{
					dos.writeInt(i); // Line end index
					// Skip newline chars
					i++;
					// A CR LF or LF CR pair counts as one break, while two equal characters such
					// as two LFs make an empty line between them.
					if (i < text.length())
					{
						c = text.charAt(i);
						if (c != text.charAt(i - 1)
								&& (c == '\r' || c == '\n'))
							i++;
					}
				}
				else
				{ // Reached end of visible part of the clipping region
					// horizontally: the line ends one character earlier
					ww -= w;
					i--;
					dos.writeInt(i); // Line end index
				}
				if (ww > maxLineWidth)
					maxLineWidth = ww;
				ww = 0;
				lastOffset = i;
			}
			// Trailing text with no final newline becomes the last line; text ending right after a
			// break adds no empty line.
			if (ww > 0)
			{ // Print last line
				dos.writeInt(lastOffset); // Line begin index
				dos.writeInt(text.length()); // Line end index
			}
		}
		catch (Exception e)
		{
		}

		// Split in the array values by pairs
		byte[] data = baos.toByteArray();

		// Four bytes per int, two ints per line.
		lineOffsets = new int[data.length / 4];
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		try
		{
			for (i = 0; i < data.length / 4; i++)
			{
				lineOffsets[i] = dis.readInt();
			}
			lineCount = lineOffsets.length / 2;
		}
		catch (Exception e)
		{
			lineOffsets = null;
		}
		// Calculate top offset
		int actualVisibleLines = visibleLines;
		// Bit 2 of halign centres vertically on the lines actually present when fewer than fit;
		// for example height 296 with 16 rows of 18 gives topOffset (296-288+1)/2 = 4.
		if ((halign & 2) != 0 && actualVisibleLines > lineCount)
			actualVisibleLines = lineCount;
		topOffset = (height - actualVisibleLines
				* (17 + lineSpacing) + lineSpacing)
				/ 2;

		// With no lines, or a width beyond the box, falls back to textWidth so the centring
		// offsets stay within the box.
		if (maxLineWidth == 0 || maxLineWidth > textWidth)
			maxLineWidth = textWidth;
	}

}
