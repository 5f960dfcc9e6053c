/*
 * Draws a one-shot message box with a title bar and character-wrapped text, centred vertically in
 * the current clip area. setText stores the title and message and sets the pending flag; the next
 * draw paints the box once and clears it, so each setText yields one drawing. Layout comes from
 * the font metrics taken in setFont, and an optional background image is tiled behind the box.
 */
package app.core;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageBox {

	/**
	 * 新建一个消息框
	 * @param background
	 */
    public MessageBox(Image background) {
        super();
        this.background = background;
        title = null;
        message = null;
        pending = false;
        font = Font.getDefaultFont();
        setFont(font);
    }

    /**
     * 设置消息框背景图片
     * @param Image background 要设置的背景
     */
    public void setBackground(Image background) {
    	this.background = background;
    }
    
    /**
     * 设置消息框的字体
     * @param font
     */
    public void setFont(Font font) {
        this.font = font;
        // The width of two characters, which draw divides into the clip width to estimate how many
        // characters fit per line.
        charWidth = this.font.stringWidth("aa");
        lineHeight = this.font.getHeight();
    }

    /**
     * 设置消息框的文字内容
     * @param title
     * @param text
     */
    public void setText(String title, String text) {
        this.title = title;
        message = text;
        pending = true;
        
    }
    
    /**
     * 绘制消息框
     * @param g
     */
    public void draw(Graphics g) {
        
        if (!pending) {
            return;
        }
        
        // A null title or message falls back to the same default text.
        title = title == null ? "提示信息" : title;
        message = message == null ? "提示信息" : message;
        
        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        
        // The height reserves the estimated message lines plus 2 rows for the title; e.g. a 176 px
        // clip and charWidth 16 give 11 characters per line, so a 25-character message takes (24 /
        // 11 + 1 + 2) = 5 rows.
        int maxDisplayCharNumPerLine = w / charWidth;
        int len = message.length();
        int boxHeight = ((len - 1) / maxDisplayCharNumPerLine + 1 + 2) * lineHeight;
        
        // Moves the origin so the box sits 2 px in from the clip's left and is centred vertically;
        // drawBox then draws from 0,0.
        g.translate(x + 2, y + (h - boxHeight) / 2);
        
        drawBox(w - 4, boxHeight, len, g);
        
        pending = false;
        
        g.translate(0, 0);
    }
    
    private void drawBox(int width, int height, int contentLen, Graphics g) {
        try {
            g.setFont(font);
            if (background != null) {
                // The <= bounds add an extra row and column of tiles so the image covers any
                // remainder of the box.
                for (int j = 0; j <= height / background.getHeight(); j++) {
                    for (int i = 0; i <= width / background.getWidth(); i++) {
                        g.drawImage(background, background.getWidth() * i, background.getHeight() * j, Graphics.TOP | Graphics.LEFT); 
                    }
                }
            } else {
                g.setColor(0x440055);
                g.fillRect(0, 0, width, height);
            }
            
            g.setColor(0xFF00FF);
            g.drawRect(1, 1, width - 2, height - 2);
            g.drawLine(1, lineHeight + 4, width, lineHeight + 4);
            
            g.setColor(0xffffff);
            g.drawString(title, width >> 1, 2, Graphics.HCENTER | Graphics.TOP);
            int charNum = 0;
            int lineLen = 0;
            int lineCount = 0;
            StringBuffer lineBuffer = new StringBuffer();
            
            // Characters are added one at a time, and the line is flushed once its pixel width
            // comes within one character of the box width; until then the growing line is redrawn
            // in place, so its last draw shows it whole.
            while (charNum < contentLen) {
                String text = message.substring(charNum, charNum + 1);
                charNum++;
                lineBuffer.append(text);
                lineLen += font.stringWidth(text);
                
                if (lineLen >= width - font.stringWidth(text)) {
                    g.drawString(lineBuffer.toString(), 3, lineHeight + 10 + lineCount * (lineHeight + 2), Graphics.TOP | Graphics.LEFT);
                    lineCount++;
                    lineLen = 0;
                    lineBuffer.delete(0, lineBuffer.length());
                } else {
                    g.drawString(lineBuffer.toString(), 3, lineHeight + 10 + lineCount * (lineHeight + 2), Graphics.TOP | Graphics.LEFT);
                }
            }
            
        } catch (Exception ex) {
        
        }
    }
    
    private String title;
    private String message;
    private int lineHeight;
    private int charWidth;
    private boolean pending;
    private Image background;
    
    Font font;

}
