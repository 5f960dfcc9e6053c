package com.cyrelor.midlet.util;

import java.util.Random;

/**
 * Random numbers and rectangle tests shared by the regions and the games.
 */
public class MIDletUtils {
    private static MIDletUtils instance = new MIDletUtils();

    private static Random random = new Random();

    private MIDletUtils() {
    }

    public static MIDletUtils getInstance() {
        return instance;
    }

    /**
     * Returns a value from 0 to n - 1.
     */
    public static int getRandomInt(int n) {
        // Masking clears the sign bit, so the remainder is never negative. n must be positive,
        // since n of zero throws ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % n;
    }

    /**
     * True when the two rectangles share at least one pixel.
     */
    public static boolean rectangleIntersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are exclusive: (0,0,10,10) and (10,0,5,5) only touch and give false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * True when the point (px, py) lies inside the rectangle.
     */
    public static boolean rectangleContains(int x, int y, int w, int h, int px, int py) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
