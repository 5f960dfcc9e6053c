/*
 * Draws one frame of an image split into equal cells. The column count is the image width divided
 * by the frame width. Every drawing method ends in draw(g, frame, x, y), which turns the frame
 * number into a source rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image cut into equal frames, numbered row by row. */
public final class Sprite {
    public Image image;
    private int frameWidth;
    private int frameHeight;
    private int columns;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        // A frame size of 0 or below means the whole image.
        this.frameWidth = frameWidth <= 0 ? image.getWidth() : frameWidth;
        this.frameHeight = frameHeight <= 0 ? image.getHeight() : frameHeight;
        // At least one column, so the divisions in draw never use 0.
        this.columns = Math.max(1, image.getWidth() / this.frameWidth);
    }

    public final void draw(Graphics g, int frame, int x, int y) {
        // A negative frame draws nothing.
        if (frame < 0) {
            return;
        }
        // With 4 columns, frame 6 is column 6 % 4 = 2 and row 6 / 4 = 1. The source rectangle
        // starts at 2 * frameWidth, 1 * frameHeight.
        GameUtils.drawImageClipped(g, this.image, x, y, frame % this.columns * this.frameWidth, frame / this.columns * this.frameHeight, this.frameWidth, this.frameHeight);
    }

    public final void draw(Graphics g, int x, int y) {
        this.draw(g, 0, x, y);
    }

    public final void drawFrame(Graphics g, int frame, int x, int y) {
        this.draw(g, frame, x, y);
    }

    public final void drawTile(Graphics g, int tile, int x, int y) {
        this.draw(g, tile, x, y);
    }

    public final int getFrameWidth() {
        return this.frameWidth;
    }

    public final int getFrameHeight() {
        return this.frameHeight;
    }

    public final int getWidth() {
        return this.frameWidth;
    }

    public final int width() {
        return this.frameWidth;
    }

    public final int getAdvance() {
        return this.frameWidth;
    }

    public final int measure() {
        return this.frameHeight;
    }
}
