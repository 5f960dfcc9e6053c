package LanroFen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas every screen extends: shared screen size and font, the repaint level in
 * mode, and key events handed on to keyPressee/keyReleasee.
 */
public class BaseCanvas extends Canvas {
	public static int screenWidth;
	public static int screenHeight;
	public static int menuHeight;
	public int mode = 2;
	public Font font;
	public int lineHeight;

	public BaseCanvas() {
		// Full screen is set before the size is read, so the sizes cover the whole display.
		setFullScreenMode(true);
		// Static, so the last canvas built sets the size for every screen.
		screenWidth = getWidth();
		screenHeight = getHeight();
		menuHeight = screenHeight;
	}

	public void loadFont() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// drawList relies on this; until loadFont runs, font is null and lineHeight is 0.
		lineHeight = font.getHeight();
	}

	/**
	 * Paints now, so a pressed look set just before is shown before it is reset.
	 */
	public void refresh() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Draws a boxed list of the labels 0 to last, one per line.
	 */
	public void drawList(Graphics g, String[] labels, int last, int x, int y, int width) {
		// 2 px padding above and below: three labels with lineHeight 16 give 3 × 16 + 4 = 52.
		int height = (last + 1) * lineHeight + 4;
		// Clipped so long labels stay inside the box; the clip is reset to the full screen after.
		g.setClip(x, y, width, height);
		g.setColor(0, 32, 0);
		g.fillRect(x, y, width, height);
		g.setColor(255, 255, 255);
		for (int i = 0; i <= last; i++) {
			g.drawString(labels[i], x + 2, y + 2 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(70, 128, 0);
		// drawRect covers width + 1 pixels, hence the -1.
		g.drawRect(x, y, width - 1, height - 1);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	protected void paint(Graphics g) {
	}

	protected void keyPressed(int keyCode) {
		keyPressee(keyCode);
	}

	protected void keyReleased(int keyCode) {
		keyReleasee(keyCode);
	}

	protected void keyPressee(int keyCode) {
	}

	protected void keyReleasee(int keyCode) {
	}
}
