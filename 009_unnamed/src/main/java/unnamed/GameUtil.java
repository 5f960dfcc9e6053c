/*
 * Shared helpers for the game: offscreen screen buffers, random numbers, parsing of
 * length-prefixed strings into tables of fields and short arrays, resource stream opening, and
 * drawing of numbers, wrapped text and framed panels. Text tables use ';' between rows and a space
 * between cells, with double quotes grouping spaces inside a cell. openResource leaves its stream
 * in the static dataStream for the caller to consume. The parsing and digit-drawing methods share
 * static scratch buffers, so their calls must not overlap.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
	/**
	 * Two 176x220 offscreen images, each paired by index with a Graphics in screenGraphics, which
	 * the static block creates.
	 */
	public static Image[] screenImages = new Image[]{Image.createImage(176, 220), Image.createImage(176, 220)};
	public static javax.microedition.lcdui.Graphics[] screenGraphics;
	private static Random random;
	/**
	 * Scratch buffer for readString, so a string body may be at most 12288 bytes.
	 */
	public static byte[] readBuffer = new byte[12288];
	public static DataInputStream dataStream;
	public static int currentIndex;
	private static DropList indexA;
	private static DropList indexB;
	/**
	 * Indexes 0 to 9 are digits, and 10 and 11 are the '+' and '-' sign codes placed by the
	 * number-drawing methods.
	 */
	private static final char[] digits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-'};
	/**
	 * Holds digits least significant first, plus an optional sign, for drawNumber and
	 * drawFontNumber.
	 */
	private static byte[] digitBuffer = new byte[9];

	/**
	 * Takes the absolute value of a random int and reduces it modulo bound, so bound must not be
	 * zero.
	 */
	public static int randomInt(int bound) {
		return Math.abs(random.nextInt()) % bound;
	}

	// Records the positions of separators outside double quotes (quotes only count for the space separator).
	private static int findSeparators(String text, char separator, int start, int end, DropList list) {
		// Quote toggling looks at the preceding character, and a quote after a backslash does not
		// count.
		int outsideQuotes = 1;
		list.reset();
		// The list gets start - 1, every separator position and end, so each pair of neighbouring
		// entries bounds one field; "a;b" over 0..3 yields -1, 1, 3 and returns 2 fields.
		list.add(start - 1);

		for(int i = start; i < end; ++i) {
			char ch = text.charAt(i);
			if (separator == 32 && ch == 34 && text.charAt(i - 1) != 92) {
				outsideQuotes = outsideQuotes != 0?0:1;
			}

			if (outsideQuotes != 0 && ch == separator) {
				list.add(i);
			}
		}

		list.add(end);
		return list.size - 1;
	}

	/**
	 * Expects text to end with rowSep, because the field after the last row separator is dropped.
	 * Example: "1 2;" gives row bounds -1, 3, 4, so one row, whose cells split at 1 into "1" and
	 * "2". One leading and one trailing double quote are removed from each cell.
	 */
	public static Object[] parseTable(String text, char rowSep, char colSep) {
		Object[] rows = new Object[findSeparators(text, rowSep, 0, text.length(), indexA) - 1];

		for(int i = 0; i < rows.length; ++i) {
			// indexA holds the row bounds for the whole loop, while indexB is refilled for each
			// row.
			String[] cells = new String[findSeparators(text, colSep, indexA.get(i) + 1, indexA.get(i + 1), indexB)];

			for(int i1 = 0; i1 < cells.length; ++i1) {
				int start = indexB.get(i1) + 1;
				if (text.charAt(start) == 34) {
					++start;
				}

				int end = indexB.get(i1 + 1);
				if (text.charAt(end - 1) == 34) {
					--end;
				}

				cells[i1] = text.substring(start, end);
			}

			rows[i] = cells;
		}

		return rows;
	}

	// A length byte of 255 is followed by a byte-swapped 16-bit length.
	public static String readString(DataInputStream stream) {
		try {
			int length;
			// A zero length and any read error both give null, and the body is decoded as UTF-8.
			if ((length = stream.readUnsignedByte()) <= 0) {
				return null;
			} else {
				if (length == 255) {
					int shortLength;
					// Example: the bytes 0x2C 0x01 read as 0x2C01 and are swapped to 0x012C, a
					// length of 300.
					length = (shortLength = stream.readUnsignedShort()) >> 8 | (shortLength & 255) << 8;
				}

				stream.readFully(readBuffer, 0, length);
				return new String(readBuffer, 0, length, "UTF-8");
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static Object[] readStringArray(DataInputStream stream) {
		String text;
		// A null or empty string gives null rather than an empty table.
		return (text = readString(stream)) != null && text.length() > 0?parseTable(text, ';', ' '):null;
	}

	/**
	 * Same parse as readStringArray, with the result wrapped in a RingBuffer.
	 */
	public static RingBuffer readRecord(DataInputStream stream) {
		String text;
		if ((text = readString(stream)) != null && text.length() > 0) {
			Object[] fields = parseTable(text, ';', ' ');
			return new RingBuffer(fields);
		} else {
			return null;
		}
	}

	/**
	 * Only the first row is used, and each cell is parsed as a decimal int and cast to short; "3
	 * -1 7;" gives {3, -1, 7}.
	 */
	public static short[] readShortArray(DataInputStream stream) {
		Object[] fields;
		if ((fields = readStringArray(stream)) != null) {
			String[] parts;
			short[] values = new short[(parts = (String[])fields[0]).length];

			for(int i = 0; i < parts.length; ++i) {
				values[i] = (short)Integer.parseInt(parts[i]);
			}

			return values;
		} else {
			return null;
		}
	}

	/**
	 * An index of -1 opens name as given, and any other index goes through buildResourcePath. The
	 * stream goes into dataStream, and currentIndex resets to -1 for the reader.
	 */
	public static void openResource(String name, int index) {
		DataInputStream stream;
		if (index == -1) {
			stream = new DataInputStream(name.getClass().getResourceAsStream(name));
		} else {
			String path = buildResourcePath(name, index);
			stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		}

		dataStream = stream;
		currentIndex = -1;
	}

	/**
	 * Uses the part of name before the first dot as a folder and index as the file name, with an
	 * extension chosen from name: "mapdata.bin" with 3 gives "mapdata/3.map", a name containing
	 * "scene" gives .sce, and anything else gives .png. name must contain a dot.
	 */
	private static String buildResourcePath(String name, int index) {
		StringBuffer buffer;
		(buffer = new StringBuffer(79)).append(name.substring(0, name.indexOf("."))).append('/').append(index);
		if (name.indexOf("mapdata") > -1) {
			buffer.append(".map");
		} else if (name.indexOf("scene") > -1) {
			buffer.append(".sce");
		} else {
			buffer.append(".png");
		}

		return buffer.toString();
	}

	/**
	 * Reads digits from end back to start, with an optional leading '-', without checking that the
	 * characters are digits; "x_12" from 2 to 4 gives 2 + 1*10 = 12.
	 */
	public static int parseIntAt(String text, int start, int end) {
		int sign = 1;
		if (text.charAt(start) == 45) {
			sign = -1;
			++start;
		}

		int result = 0;
		int multiplier = 1;

		while(end-- > start) {
			result += (text.charAt(end) - 48) * multiplier;
			multiplier *= 10;
		}

		return result * sign;
	}

	/**
	 * Characters above 256 are treated as double width, 16 pixels instead of 8.
	 */
	public static int charWidth(char ch) {
		return ch > 256?16:8;
	}

	/**
	 * A backslash and the character after it are escape codes that take no width.
	 */
	public static int stringWidth(String text) {
		if (text == null) {
			return 0;
		} else {
			int width = 0;

			for(int i = 0; i < text.length(); ++i) {
				if (text.charAt(i) == 92) {
					++i;
				} else {
					width += charWidth(text.charAt(i));
				}
			}

			return width;
		}
	}

	/**
	 * align 1 centres on x, align 2 ends at x, and any other value starts at x; every character is
	 * 8 pixels wide. Example: -42 with a sign and align 2 at x 100 fills 2, 4, 11, starts at 76
	 * and draws '-', '4', '2'.
	 */
	public static void drawNumber(javax.microedition.lcdui.Graphics graphics, int x, int y, int value, int align, boolean showSign) {
		int positive = value > 0?1:0;
		int abs = Math.abs(value);
		int count = 0;
		if (abs != 0) {
			for(; abs > 0; abs /= 10) {
				digitBuffer[count++] = (byte)(abs % 10);
			}
		} else {
			byte[] buffer = digitBuffer;
			count++;
			buffer[0] = 0;
		}

		// The sign sits last in the buffer, so the reverse loop draws it first; only values above
		// zero get '+'.
		if (showSign) {
			digitBuffer[count++] = (byte)(positive != 0?10:11);
		}

		int drawX = x;
		int baseX;
		int offset;
		if (align == 1) {
			baseX = x;
			offset = 8 * count / 2;
			drawX = baseX - offset;
		} else if (align == 2) {
			baseX = x;
			offset = 8 * count;
			drawX = baseX - offset;
		}

		for(int k = count - 1; k >= 0; --k) {
			graphics.drawChar(digits[digitBuffer[k]], drawX, y, 0);
			drawX += 8;
		}

	}

	/**
	 * Uses the same layout as drawNumber but draws glyphs from the named font, whose glyphs 10 and
	 * 11 serve as signs, stepping by the font's width; the font must already be loaded.
	 */
	public static void drawFontNumber(javax.microedition.lcdui.Graphics graphics, String fontName, int x, int y, int value, boolean showSign, int align) {
		int count = 0;
		int positive = value > 0?1:0;
		int abs;
		if ((abs = Math.abs(value)) != 0) {
			for(; abs > 0; abs /= 10) {
				digitBuffer[count++] = (byte)(abs % 10);
			}
		} else {
			byte[] buffer = digitBuffer;
			count++;
			buffer[0] = 0;
		}

		Sprite font;
		int charWidth = (font = GameData.getFont(fontName)).getWidth();
		if (showSign) {
			digitBuffer[count++] = (byte)(positive != 0?10:11);
		}

		if (align == 1) {
			x -= font.getWidth() * count / 2;
		}

		if (align == 2) {
			x -= font.getWidth() * count;
		}

		for(int k = count - 1; k >= 0; --k) {
			font.drawGlyph(graphics, digitBuffer[k], x, y);
			x += charWidth;
		}

	}

	/**
	 * Draws one char at a time: "\c" resets to white, "\b" switches to yellow, '|' forces a line
	 * break, and a char that would pass x + maxWidth wraps. Lines are 19 pixels apart, and the
	 * number of lines used is returned.
	 */
	public static int drawWrappedText(javax.microedition.lcdui.Graphics graphics, String text, int x, int y, int maxWidth) {
		int lines = 1;
		int curX = x;
		int curY = y;
		graphics.setColor(16777215);

		for(int i = 0; i < text.length(); ++i) {
			char ch;
			if ((ch = text.charAt(i)) == 92) {
				++i;
				char next;
				if ((next = text.charAt(i)) == 99) {
					graphics.setColor(16777215);
				}

				if (next == 98) {
					graphics.setColor(16776960);
				}
			} else {
				if (curX + charWidth(ch) > x + maxWidth || ch == 124) {
					curX = x;
					curY += 19;
					++lines;
					if (ch == 124) {
						continue;
					}
				}

				graphics.drawChar(ch, curX, curY, 0);
				curX += charWidth(ch);
			}
		}

		return lines;
	}

	/**
	 * Appends placeholder Items with id 0; null descriptions become empty strings, and null groups
	 * tag each item -1. The list is not cleared first.
	 */
	public static void fillUnitList(Vector list, String[] names, String[] descriptions, int[] groups) {
		for(int i = 0; i < names.length; ++i) {
			Item item;
			(item = new Item(0, (byte)0, names[i], descriptions == null?"":descriptions[i], (short)0, (short[])null, (short[])null)).targetIndex = (byte)(groups == null?-1:groups[i]);
			list.addElement(item);
		}

	}

	public static int sign(int value) {
		return value > 0?1:(value < 0?-1:0);
	}

	/**
	 * Returns the number after the first underscore, or -1 when there is none, which is the value
	 * openResource takes to open a name directly.
	 */
	public static int parseSuffixNumber(String name) {
		int indexOf;
		return (indexOf = name.indexOf('_', 0)) < 0?-1:parseIntAt(name, indexOf + 1, name.length());
	}

	/**
	 * Grows a running total from 10 by (total + 20) * 13 / 10 per level and returns the last
	 * step's increase. Example: totals 10, 39, 76, 124 give 10 for level 0, 29 for level 1, 37 for
	 * level 2 and 48 for level 3.
	 */
	public static short computeLevelCost(int level) {
		int cost = 10;
		int prevCost = 0;

		for(int step = 1; step <= level; ++step) {
			prevCost = cost;
			cost = (cost + 20) * 13 / 10;
		}

		return (short)(cost - prevCost);
	}

	public static int clamp(int value, int max) {
		if (value < 0) {
			return 0;
		} else {
			return value > max?max:value;
		}
	}

	/**
	 * Fills the area grown by border on each side, outlines it one pixel further out, then draws a
	 * white frame two pixels out through drawFrame.
	 */
	public static void drawPanel(javax.microedition.lcdui.Graphics graphics, int x, int y, int width, int height, int border) {
		int doubleBorder = border * 2;
		graphics.setColor(524444);
		graphics.fillRect(x - border, y - border, width + doubleBorder, height + doubleBorder);
		graphics.setColor(11711154);
		graphics.drawRect(x - border - 1, y - border - 1, width + doubleBorder + 1, height + doubleBorder + 1);
		graphics.setColor(16777215);
		drawFrame(graphics, x - border - 2, y - border - 2, width + doubleBorder + 3, height + doubleBorder + 3);
	}

	/**
	 * Draws four edges that stop one pixel short of each corner, leaving the corners unset.
	 */
	public static void drawFrame(javax.microedition.lcdui.Graphics graphics, int x, int y, int width, int height) {
		int right = x + width;
		int bottom = y + height;
		graphics.drawLine(x + 1, y, right - 1, y);
		graphics.drawLine(x + 1, bottom, right - 1, bottom);
		graphics.drawLine(x, y + 1, x, bottom - 1);
		graphics.drawLine(right, y + 1, right, bottom - 1);
	}

	static {
		// The Graphics come from the two offscreen images, random is seeded from the clock, and
		// the two index lists serve findSeparators.
		screenGraphics = new javax.microedition.lcdui.Graphics[]{screenImages[0].getGraphics(), screenImages[1].getGraphics()};
		random = new Random(System.currentTimeMillis());
		indexA = new DropList(99);
		indexB = new DropList(99);
	}
}
