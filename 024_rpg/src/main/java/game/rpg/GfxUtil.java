/*
 * Static drawing helpers for a MIDP canvas: per-frame screen transitions that uncover an image (or
 * black) in strips or blocks, clipped image drawing, outlined and word-wrapped text, substring
 * replacement, a rectangle overlap test and small size formulas keyed by level. runTransition
 * keeps its progress in the shared static step counter, so it is called once per frame until it
 * returns false, which also resets step for the next transition. Only one transition can be in
 * progress at a time. Transition pieces go through drawImageClipped, and drawWrappedText splits
 * its text with wrapLines.
 */
package game.rpg;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GfxUtil {
	/**
	 * Frame count of the running transition, shared by every transition type; incremented on each
	 * call that returns true.
	 */
	static int step = 0;

	// Draws one frame of a screen transition; returns false once it has finished.
	public static boolean runTransition(Graphics g, Image img, int x, int y,
			int w, int h, byte transition) {
		int sx = 0;
		int sy = 0;
		final int strips = 8;

		switch (transition) {
		case 0: // horizontal strips
			for (int i = 0; i < strips; i++) {
				// Strip i starts growing i frames late, 2 px per frame. With w=100 the cap is
				// 100/8=12, but 12*8=96<100, so a becomes 14 to cover the pixels lost to integer
				// division.
				int a = (step - i) * 2;
				if (a < 0)
					a = 0;
				if (a > w / strips) {
					a = w / strips;
					if (a * strips < w)
						a += 2;
				}
				if (img == null) {
					g.setColor(0x00000000);
					g.fillRect(x + i * w / strips, y, a, h);
				} else
					drawImageClipped(g, img, i * w / strips, 0, x + i * w
							/ strips, y, a, h);
			}
			// With w=240 this ends once (step-8)*16 > 240, that is at step 24.
			if ((step - strips) * 2 * strips > w) {
				step = 0;
				return false;
			}
			break;
		case 1: // strips growing leftwards from each strip edge
			for (int i = 1; i <= strips; i++) {
				if (img == null) {
					g.setColor(0x00000000);
					// Every strip grows leftwards from its right edge at i*w/8, all at the same
					// rate.
					g.fillRect(x + i * w / strips - step * 2, y, step * 2, h);
				} else
					drawImageClipped(g, img, i * w / strips - step * 2, 0, x
							+ i * w / strips - step * 2, y, step * 2, h);
			}
			if (step * 2 * strips > w) {
				step = 0;
				return false;
			}
			break;
		case 2: // vertical strips
			for (int i = 0; i < strips; i++) {
				int a = (step - i) * 2;
				if (a < 0)
					a = 0;
				if (a > h / strips) {
					a = h / strips;
					if (a * strips < h)
						a += 2;
				}
				// Keeps the last strip from extending below the area's bottom edge.
				if (i * h / strips + a > h)
					a = h - i * h / strips;

				if (img == null) {
					g.setColor(0x00000000);
					g.fillRect(x, y + i * h / strips, w, a);
				} else
					drawImageClipped(g, img, sx, sy + i * h / strips, x, y + i
							* h / strips, w, a);
			}
			if ((step - strips) * 2 * strips > h) {
				step = 0;
				return false;
			}
			break;
		case 3: // grid of blocks growing column by column
			int cols = 10;
			for (int i = 0; i < cols; i++) {
				int a = (step - i) * 2;
				if (a < 0)
					a = 0;
				if (a > w / cols) {
					a = w / cols;
					if (a * cols < w)
						a += 2;
				}
				// Rows are spaced w/cols apart, and j<=h lets a final partial row be drawn with
				// its height cut to b.
				for (int j = 0; j <= h; j += w / cols) {
					int b;
					if (j + a > h)
						b = h - j;
					else
						b = a;
					if (img == null) {
						g.setColor(0x00000000);
						g.fillRect(x + i * w / cols, y + j, a, b);
					} else
						drawImageClipped(g, img, i * w / cols, j, x + i * w
								/ cols, y + j, a, b);
				}
			}
			// Ends when (step-10)*20 exceeds h.
			if ((step - cols) * 2 * cols > h) {
				step = 0;
				return false;
			}
			break;
		case 4: // staggered rows of horizontally growing blocks
			int strips2 = 16;
			// Rows are h/8 tall; odd rows shift left by half a column, w/32, giving a brick
			// pattern, so one extra column is drawn to fill the right edge.
			int h2 = h / strips;
			for (int i = 0; i < strips2 + 1; i++) {
				int a = (step - i) * 2;
				if (a < 0)
					a = 0;
				if (a > w / strips2) {
					a = w / strips2;
					if (a * strips2 < w)
						a += 2;
				}
				for (int j = 0; j * h2 <= h; j++) {
					sx = 0;
					int b = h2;
					if ((j + 1) * h2 > h)
						b = h - j * h2;
					if (img == null) {
						g.setColor(0x00000000);
						g.fillRect(x + (i * 2 - j % 2) * w / (strips2 * 2), y
								+ j * h2, a, b);
					} else
						drawImageClipped(g, img, (i * 2 - j % 2) * w
								/ (strips2 * 2), j * h2, x + (i * 2 - j % 2) * w
								/ (strips2 * 2), y + j * h2, a, b);
				}
			}
			if ((step - strips2) * 2 * strips2 > h) {
				step = 0;
				return false;
			}
			break;
		case 5: // staggered columns of vertically growing blocks
			strips2 = strips;
			int w2 = w / (strips + strips);
			for (int i = 0; i < strips2 + 1; i++) {
				// Unlike the other cases, all columns grow together with no per-column delay.
				int a = step * 2;
				if (a < 0)
					a = 0;
				if (a > h / strips2) {
					a = h / strips2;
					if (a * strips2 < h)
						a += 2;
				}
				for (int j = 0; j * w2 <= w; j++) {
					sy = 0;
					int b = w2;
					int c = a;
					// Clips the block height so a shifted block does not pass the bottom edge.
					if (a + (2 * i - j % 2) * h / (strips2 * 2) > h)
						c = h - (2 * i - j % 2) * h / (strips2 * 2);
					if (img == null) {
						g.setColor(0x00000000);
						g.fillRect(x + j * w2, y + (i * 2 - j % 2) * h
								/ (strips2 * 2), b, c);
					} else
						drawImageClipped(g, img, j * w2, (i * 2 - j % 2) * h
								/ (strips2 * 2), x + j * w2, y + (i * 2 - j % 2)
								* h / (strips2 * 2), b, c);
				}
			}
			if ((step - strips) * 2 * strips2 > h) {
				step = 0;
				return false;
			}
			break;
		}
		step++;
		return true;

	}

	/**
	 * Builds the intersection of the two boxes; strict comparisons mean boxes that only share an
	 * edge, such as x 0..10 and 10..20, do not overlap.
	 */
	static boolean rectsOverlap(MoveState m, MoveState n) {
		int x1 = Math.max(m.x, n.x);
		int y1 = Math.max(m.y, n.y);
		int x2 = Math.min(m.x + m.width, n.x + n.width);
		int y2 = Math.min(m.y + m.height, n.y + n.height);

		if (x1 < x2 && y1 < y2)
			return true;
		else
			return false;
	}

	static void drawImageClipped(Graphics g, Image img, int imgX, int imgY,
			int x, int y, int w, int h) {
		if (img != null) {
			g.setClip(x, y, w, h);
			// Offsets the image so its pixel (imgX, imgY) lands at (x, y); the clip shows only
			// that w by h region.
			g.drawImage(img, x - imgX, y - imgY, g.TOP | g.LEFT);
			// Resets the clip to the full screen rather than restoring the previous clip.
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

		} else {
			System.out.println("Image Null");
		}
	}

	public static String replaceAll(String inString, String lookFor,
			String replaceWith) {
		StringBuffer s = null;
		try {
			s = new StringBuffer(inString);
			int from = 0;
			int at;
			// Searching resumes after the inserted text, so a replacement containing lookFor is
			// not replaced again.
			while ((at = s.toString().indexOf(lookFor, from)) >= 0) {
				s = new StringBuffer(s.toString()
						.substring(0, at)
						+ replaceWith
						+ s.toString().substring(
								at
										+ lookFor.length()));
				from = at + replaceWith.length();
			}
			return s.toString();
		} catch (Exception e) {
			// Any exception, such as a null input, returns inString as given.
			return inString;
		}
	}

	public static void drawOutlinedString(Graphics g, int fillColor,
			int outLineColor, String sText, int x, int y, int alignment) {
		// The outline is the text drawn four times, shifted 1 px in each direction, with the fill
		// drawn on top.
		g.setColor(outLineColor);
		g.drawString(sText, x + 1, y, alignment);
		g.drawString(sText, x - 1, y, alignment);
		g.drawString(sText, x, y + 1, alignment);
		g.drawString(sText, x, y - 1, alignment);
		g.setColor(fillColor);
		g.drawString(sText, x, y, alignment);
	}

	public static void drawWrappedText(Graphics g, String str, int x, int y,
			int width, int anchor, int color) {
		g.setColor(color);
		// Lines may break after a space, comma, question mark or exclamation mark.
		Vector a = wrapLines(str, g.getFont(), width, " ,?!");
		for (int j = 0; j < a.size(); j++)
			g.drawString((String) a.elementAt(j), x, y + g.getFont().getHeight()
					* j, anchor);
		// Publishes the number of lines drawn for BattleScreen to use.
		BattleScreen.textLines = a.size();
		a = null;
	}

	public static int gap(int level) {
		// Level 1 gives 9, level 2 gives 10, and level 3 gives 15.
		if (level == 1)
			return 9;
		else
			return level * 5;
	}

	public static int itemHeight(int level) {
		// Level 2 gives 31.
		return level * 8 + 15;
	}

	public static int rowOffset(int level) {
		// Level 1 gives 24; each further level adds 20.
		return (level - 1) * 20 + 24;
	}

	public static Vector wrapLines(String inString, Font f, int width,
			String breaks) {
		Vector theLines = new Vector();

		String theString = inString;

		int i = 1;
		int cnt = 0;
		int start = 1;

		try {
			while (!theString.equals("")) {
				// the previous line's length is the starting guess for this one
				start = i;
				// A newline ends the line early unless the text before it is too wide, in which
				// case the width search below is used instead.
				i = theString.indexOf("\n");

				if (i > 0) {
					if (f.stringWidth(theString.substring(0, i - 1)) >= width)
						i = -1;
				}

				if (i == -1) {
					if (start > theString.length()) {
						i = theString.length();
					} else {
						i = start;
						// Steps down from the previous length if too wide, otherwise up, until i
						// characters fit and i+1 would not.
						int incval = (f.stringWidth(theString.substring(0, i)) > width) ? -1
								: 1;

						if (i < theString.length()) {
							// The end check comes first: at the full length there is no next
							// character to measure.
							while (i != theString.length()
									&& (!(f.stringWidth(theString.substring(0, i)) <= width && f
									.stringWidth(theString.substring(0, i + 1)) > width))) {
								i += incval;
							}
						}
					}

					// Backs up to just after the last break character. If none is found before the
					// start, the width-based cut is kept. For "go to the shop" cut at 8, i returns
					// to 6, giving "go to ".
					if (!breaks.equals("")) {
						if (i < theString.length()) {
							cnt = i;
							while (breaks.indexOf(theString.substring(i - 1,
									i)) == -1) {
								i = i - 1;
								if (i == 0) {
									i = cnt;
									break;
								}
							}
						}
					}
				}

				// Add the substring
				theLines.addElement(theString.substring(0, i));

				if (i == theString.length())
					theString = "";
				else {
					theString = theString.substring(i);
					// A newline right after the cut is dropped, and an empty entry is added to the
					// list.
					if (theString.substring(0, 1).equals("\n")) {
						theLines.addElement("");
						theString = theString.substring(1);
					}
				}
			}
		} catch (Exception e) {
			// On any exception, wrapping stops and the lines collected so far are returned.
			System.out.println("getSubsection:" + e);
			return theLines;
		}
		return theLines;
	}

	public static int panelWidth(int level) {
		// Level 3 gives 56.
		return level * 12 + 20;
	}
}
