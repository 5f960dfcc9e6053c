package game;

import javax.microedition.lcdui.Graphics;

/**
 * A pool of up to size short explosions that the levels add when something is destroyed; each
 * grows for a few frames and then frees its slot. GameCanvas creates one and hands it to every
 * LevelScreen.
 */
final class Buffer
{
    int width;
    int height;
    int x[];
    int y[];
    int age[];
    GameCanvas canvas;

    public Buffer(int width, int height, int size, GameCanvas canvas)
    {
        this.width = width;
        this.height = height;
        this.canvas = canvas;
        x = new int[size];
        y = new int[size];
        age = new int[size];
    }

    /** Starts an explosion at x, y in a free slot; with none free it is skipped. */
    void add(int px, int py)
    {
        for (int i = 0; i < age.length; i++) {
            if (age[i] == 0) {
                x[i] = px;
                y[i] = py;
                // Age 0 marks a free slot; 1 starts an explosion.
                age[i] = 1;
                return;
            }
        }
    }

    void clear()
    {
        for (int i = 0; i < age.length; i++)
            age[i] = 0;
    }

    void update()
    {
        for (int i = 0; i < age.length; i++) {
            // Ages 1 to 8 are drawn; the update past 8 frees the slot.
            if (age[i] > 0 && ++age[i] > 8)
                age[i] = 0;
        }
    }

    void draw(Graphics g)
    {
        for (int i = 0; i < age.length; i++) {
            // Only the centre is checked: an explosion centred off screen is not drawn even if its
            // edge would show.
            if (age[i] > 0 && x[i] >= 0 && x[i] < width && y[i] >= 0 && y[i] < height) {
                // Radius 2 px at age 1 up to 16 px at age 8; yellow for ages 1-4, then orange.
                int r = age[i] * 2;
                g.setColor(age[i] < 5 ? 0xFFFF00 : 0xFF6000);
                g.fillArc(x[i] - r, y[i] - r, r * 2, r * 2, 0, 360);
            }
        }
    }
}
