package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image sheet of cols x rows equal frames, loaded now or on demand and released to free
 * memory. width is the width of one frame.
 */
final class Sprite
{
    String path;
    int cols;
    int rows;
    Image image;
    boolean loaded;
    int width;
    int height;

    public Sprite(String path, int cols, int rows, boolean loadNow)
    {
        this.path = path;
        this.cols = cols;
        this.rows = rows;
        if (loadNow)
            load();
    }

    public void load()
    {
        try {
            image = Image.createImage(path);
            // Integer division: a sheet 100 px wide with 3 columns gives frames 33 px wide.
            width = image.getWidth() / cols;
            height = image.getHeight() / rows;
            loaded = true;
        } catch (Exception e) {
            // A failed load leaves loaded false, so every drawFrame tries to load again.
            image = null;
            loaded = false;
        }
    }

    public void release()
    {
        image = null;
        loaded = false;
    }

    public void draw(Graphics g, int x, int y)
    {
        drawFrame(g, x, y, 0, 0);
    }

    public void drawCentered(Graphics g, int x, int y)
    {
        drawFrame(g, x - (width >> 1), y - (height >> 1), 0, 0);
    }

    /**
     * Draws frame number frame (counted row by row) with its top-left corner at x, y. The last
     * argument is accepted as the callers pass it and does not change the drawing.
     */
    public void drawFrame(Graphics g, int x, int y, int frame, int flags)
    {
        if (!loaded)
            load();
        if (image == null)
            return;
        // Frames count row by row: frame 5 with 4 columns is column 1, row 1.
        int fx = (frame % cols) * width;
        int fy = (frame / cols) * height;
        // Clip to the frame's rectangle and shift the whole sheet so only that frame shows at x,
        // y.
        g.setClip(x, y, width, height);
        g.drawImage(image, x - fx, y - fy, Graphics.TOP | Graphics.LEFT);
        // The clip is reset to the full 240x320 screen, not to whatever the caller had set.
        g.setClip(0, 0, 240, 320);
    }
}
