/*
 * Abstract full-screen canvas with static drawing helpers that pass straight to Graphics.
 * drawImageAt only forwards to drawImage. drawRegionImage takes the destination point before the
 * image and reorders these arguments for drawRegion.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas {
    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static void drawImageAt(Graphics graphics, Image image, int x, int y, int anchor) {
        drawImage(graphics, image, x, y, anchor);
    }

    public static void drawRegionImage(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height, int transform, int anchor) {
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }
}
