/*
 * Shared helpers for a game's screens: short number labels, word wrapping against a font's pixel
 * width, random numbers and picks, outlined text drawing, vector copy and shuffle, a capped
 * percentage, and image loading, cropping and slicing into cells. Random values all come from one
 * static generator. loadImage and splitImage both cut pieces out through cropImage.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtils {

    private static final Random random = new Random();

    /**
     * Amounts under 1000 come back as plain digits; larger ones become whole thousands followed by
     * the character 千, so 12345 gives "12千".
     */
    public static String formatAmount(int amount) {
        if (amount < 1000) {
            return "" + amount;
        }

        int k = amount / 1000;
        int fraction = (amount - k * 1000) / 100;
        return "" + k + "千";
    }

    public static final Vector wrapText(String text, int width, Font font) {
        Vector result = new Vector();

        if (text == null) {
            result.addElement("");
            return result;
        }

        // Text narrower than the width is returned as one line without being split.
        if (font.stringWidth(text) < width) {
            result.addElement(text);
            return result;
        }

        Vector words = splitWords(text);

        if (words == null) {
            return null;
        }

        // Each word is added with a trailing space, and the line is closed once adding the next
        // word would pass the width. Lines therefore keep a trailing space, and a single word
        // wider than the width still gets its own line.
        String line = "";
        for (int i = 0; i < words.size(); i++) {
            line += ((String)words.elementAt(i)) + " ";
            if (i + 1 < words.size()) {
                if (font.stringWidth(line + (String)words.elementAt(i + 1)) > width) {
                    result.addElement(line);
                    line = "";
                }
            }
        }

        result.addElement(line);
        return result;
    }

    private static Vector splitWords(String text) {
        if (text == null || text.equals("")) {
            return null;
        }

        Vector result = new Vector();
        int pos = 0;
        int spacePos = 0;
        // The search for the next space starts one past spacePos, so for "ab cd" the words are
        // "ab" and "cd". Extra spaces stay attached to the following word.
        while (pos != -1) {
            pos = text.indexOf(' ', spacePos + 1);
            if (pos != -1) {
                result.addElement(text.substring(spacePos, pos));
                spacePos = pos + 1;
            } else {
                result.addElement(text.substring(spacePos, text.length()));
            }
        }

        return result;
    }

    public static final int randomInt(int low, int high) {
        // The random int is made positive and reduced modulo the span, so randomInt(800, 1200)
        // uses a span of 401 and yields 800 to 1200. When high equals low - 1 the span is zero and
        // the modulo throws ArithmeticException.
        return (Math.abs(random.nextInt()) % ((high - low) + 1)) + low;
    }

    public static String randomChoice(String[] options) {
        // An empty array gives a zero span inside randomInt, which throws.
        return options[randomInt(0, options.length - 1) % options.length];
    }

    public static void init() {
        // noop
    }

    public static final void drawOutlinedString(Graphics g, int backColor, int foreColor,
                                                String text, int x, int y, int anchor) {
        // Four copies in the back color, each shifted one pixel, form an outline that the
        // fore-color copy then covers. The Graphics is left set to foreColor.
        g.setColor(backColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(foreColor);
        g.drawString(text, x, y, anchor);
    }

    public static void copyInto(Vector source, Vector dest) {
        // Elements are appended, not replaced, and the same object references end up in both
        // vectors.
        for (int i = 0; i < source.size(); i++) {
            dest.addElement(source.elementAt(i));
        }
    }

    public static Vector shuffle(Vector items) {
        Vector shuffled = new Vector();
        Vector temp = new Vector();
        // The picks remove items from a working copy, so the caller's vector is unchanged.
        copyInto(items, temp);

        while (temp.size() > 0) {
            int index = randomInt(0, temp.size() - 1);
            Object element = temp.elementAt(index);
            temp.removeElementAt(index);
            shuffled.addElement(element);
        }

        return shuffled;
    }

    public static int percent(int part, int total) {
        // The denominator is twice the total, capped at 100. For example, part 30 with total 20
        // gives 3000 / 40 = 75, while any total of 50 or more divides by 100. A total of zero
        // throws ArithmeticException.
        int denominator = total * 2;
        if (denominator > 100) {
            denominator = 100;
        }
        return (part * 100) / denominator;
    }

    public static final Image loadImage(String path, int trimWidth, int trimHeight) {
        try {
            Image img = Image.createImage(path);
            if (trimWidth == 0 && trimHeight == 0) {
                return img;
            }
            // The trims are removed from the top-left corner. The crop starts at (trimWidth,
            // trimHeight) and loses that many pixels of width and height.
            int w = img.getWidth() - trimWidth;
            int h = img.getHeight() - trimHeight;
            return cropImage(img, trimWidth, trimHeight, w, h);
        } catch (IOException e) {
            return null;
        }
    }

    public static final Image cropImage(Image source, int x, int y, int width, int height) {
        if (x == 0 && y == 0 && width == source.getWidth() && height == source.getHeight()) {
            // A full-size request returns the source object itself, not a copy.
            return source;
        }
        Object graphics = null;
        Image result = Image.createImage(width, height);
        result.getGraphics().setClip(0, 0, width, height);
        // The anchor 20 is Graphics.TOP | Graphics.LEFT. The source is drawn at (-x, -y) so the
        // wanted region lands at the new image's origin.
        result.getGraphics().drawImage(source, -x, -y, 20);
        return result;
    }

    public static final Image[] splitImage(Image source, int cellX, int cellY, int rows, int cols,
                                           int cellWidth, int cellHeight) {
        // Going by the loops, rows is the number of cells across and cols is the number of cells
        // down. A zero cell size is derived from the whole image, ignoring cellX and cellY.
        if (cellWidth == 0) {
            cellWidth = source.getWidth() / rows;
        }
        if (cellHeight == 0) {
            cellHeight = source.getHeight() / cols;
        }

        Image[] cells = new Image[rows * cols];
        int index = 0;
        // Cells are stored line by line from top to bottom, left to right. For a 64x32 image with
        // rows 4, cols 2 and zero sizes, each cell is 16x16, and cell 5 is cut at (16, 16) plus
        // the offset.
        for (int row = 0; row < cols; row++) {
            for (int col = 0; col < rows; col++) {
                cells[index++] = cropImage(source, cellX + col * cellWidth,
                                          cellY + row * cellHeight, cellWidth, cellHeight);
            }
        }
        return cells;
    }
}
