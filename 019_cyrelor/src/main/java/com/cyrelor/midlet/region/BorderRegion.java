package com.cyrelor.midlet.region;

import com.cyrelor.midlet.util.Region;
import javax.microedition.lcdui.Graphics;

/**
 * A frame of the given thickness along the region's edges, over an optional background colour.
 */
public class BorderRegion extends Region {
    private int thickness;
    private int background = -1;

    public BorderRegion(int thickness) {
        this.thickness = thickness;
    }

    /**
     * A negative colour leaves the inside unpainted.
     */
    public void setBackground(int color) {
        this.background = color;
    }

    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        // The default of -1, like any negative colour, skips the fill.
        if (background >= 0) {
            g.setColor(background);
            g.fillRect(0, 0, w, h);
        }
        g.setColor(0);
        for (int i = 0; i < thickness; i++) {
            // Each pass draws a one-pixel outline inset by i. drawRect spans width + 1 pixels,
            // hence the - 1. A thickness of 2 on 10x10 draws (0,0,9,9) and (1,1,7,7).
            g.drawRect(i, i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
    }
}
