/*
 * Holds text as pre-wrapped lines and paints one page of them inside a white frame, scrolling one
 * line at a time. addText splits each paragraph with GameUtils.wrapText to the width inside
 * margins and padding and appends the pieces. paint draws the lines from scrollOffset up to a
 * page's worth. A line starting with '/' is drawn in a blue-grey color with the slash removed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPanel {
    private int padding = 3;
    private int margin = 2;
    private int lineHeight;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private int linesPerPage;
    private int scrollOffset;
    private int width;
    private int height;
    private int textTop;
    private Vector lines;

    public TextPanel(int width, int height, int lineHeight ) {
        this.lineHeight = lineHeight;

        // Runs while margin still holds its initial 2, before being set to 4 below, and keeps
        // three line heights free. With height 200 and lineHeight 20: (200 - 4 - 60) / 20 = 6
        // lines per page.
        this.linesPerPage = (height - margin * 2 - lineHeight * 3) / lineHeight;
        this.scrollOffset = 0;

        this.textTop = lineHeight + 5;
        // The text box starts a line height plus 13 pixels down, leaving room above it.
        textTop += 8;
        this.padding = 6;
        this.margin = 4;

        this.height = height;
        this.width = width;

        lines = new Vector();
    }

    public void clear() {
        lines.removeAllElements();
    }

    private int getTextWidth() {
        // Uses margin 4 and padding 6, so lines are wrapped to width - 20 pixels.
        return width - (margin * 2 + padding * 2);
    }

    public void addText(String text){
        if (text.equals("")) {
            // An empty paragraph becomes one blank line without wrapping and leaves the scroll
            // position as it is.
            lines.addElement(new String(""));
            return;
        }

        Vector wrappedLines = GameUtils.wrapText(text, getTextWidth(), font);

        for(int i = 0; i < wrappedLines.size(); i++){
            lines.addElement(wrappedLines.elementAt(i));
        }
        // Each non-empty paragraph sends the view back to the first line.
        scrollOffset = 0;
    }

    public void paint(Graphics g) {
        ListMenu.drawFrame(g, 0, textTop, width - 1, height);

        g.setFont(font);

        int y = textTop + padding;

        // The page stops at the last stored line when fewer than a full page remain.
        int rows = scrollOffset + linesPerPage;
        if (rows > lines.size()) {
            rows = lines.size();
        }
        // we pad the top
        for (int i = scrollOffset; i < rows; i++) {
            String result = (String)lines.elementAt(i);
            if (result.length() > 0) {
                int substringOffset = 0;
                // The leading '/' only marks the color and is not drawn.
                if (result.charAt(0) == '/') {
                    g.setColor(0x7777aa);
                    substringOffset++;
                }
                else {
                    g.setColor(0x333333);
                }
                g.drawString(result.substring(substringOffset),
                             margin + padding,
                             y,
                             Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight + 3;
        }
    }

    public void scrollDown() {
        scrollOffset++;
        // Clamps so the last page stays full: with 10 lines and 6 per page the offset stops at 4;
        // with fewer lines than a page the next check holds it at 0.
        if (scrollOffset + linesPerPage > lines.size()) {
            scrollOffset = lines.size() - linesPerPage;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    public void scrollUp() {
        scrollOffset--;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }
}
