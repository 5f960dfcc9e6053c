/*
 * Integer math helpers: a seeded pseudo-random generator, a 36-step direction lookup with sine and
 * cosine scaled by 1000, and rectangle tests. sin and cos wrap any byte direction, including the
 * value 36 that angle can return, so a vector can become a velocity without floating point.
 */
package selmerio;

public class MathUtil {

    static final short CODE_BOUNDS[] = {
        87, 268, 466, 700, 1000, 1428, 2145, 3732, 11430
    };
    static final short SIN_TABLE[] = {
        0, 174, 342, 500, 643, 766, 866, 940, 985, 1000
    };
    /**
     * State of random; every call updates it.
     */
    static int dummy;

    /**
     * For positive j the result lies in 0..j-1, and it is 0 when j <= 0; the mask keeps the
     * dividend non-negative.
     */
    static int random(int i, int j) {
        if(j <= 0)
            return 0;
        dummy = (dummy >> 3) + (dummy << 3) + (i >> 4) + (i << 4) + i + i / j;
        return (dummy & 0x7ffffff) % (j & 0xffff);
    }

    // Direction index 0..35 (10 degree steps) for the vector (i, j).
    static byte angle(int i, int j) {
        if(i == 0)
            return (byte)(j <= 0 ? 9 : 27);
        // step counts how many CODE_BOUNDS the slope |1000*j/i| reaches; for example, j/i = 0.5
        // gives 500, which passes 87, 268 and 466, so step is 3.
        int k = (abs(j * 1000 / i));
        byte step;
        for(step = 0; step < 9 && k >= CODE_BOUNDS[step]; step++) { }
        // Each quadrant maps step into its own quarter: i > 0 with j <= 0 gives 0..9, i < 0 gives
        // 18 - step or 18 + step, and the rest give 36 - step.
        if(i > 0 && j <= 0)
            return step;
        if(i < 0 && j <= 0)
            return (byte)(18 - step);
        if(i < 0 && j >= 0)
            return (byte)(18 + step);
        else
            return (byte)(36 - step);
    }

    static int abs(int i) {
        return ((i) < 0 ? -(i) : (i));
    }

    /**
     * Box test from centres and half-sizes; boxes whose edges only touch still count as
     * overlapping.
     */
    static boolean overlaps(int x1, int y1, int halfW1, int halfH1, int x2, int y2, int halfW2, int halfH2) {
        return max(x1 - halfW1, x2 - halfW2) <= min(x1 + halfW1, x2 + halfW2) && max(y1 - halfH1, y2 - halfH2) <= min(y1 + halfH1, y2 + halfH2);
    }

    static boolean inRect(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    static short sin(byte direction) {
        // Adding 360 keeps the remainder non-negative for every byte input; for example, -1
        // becomes 35.
        direction = (byte)((direction + 360) % 36);
        if(direction < 0 || direction > 35)
            System.out.println((new StringBuffer()).append("error in sin ").append(direction).toString());
        // Mirrors the quarter table: sin(12) reads SIN_TABLE[6] = 866, and directions 19..35 are
        // negated.
        if(direction <= 9)
            return SIN_TABLE[direction];
        if(direction <= 18)
            return SIN_TABLE[18 - direction];
        if(direction <= 27)
            return (short)-SIN_TABLE[direction - 18];
        else
            return (short)-SIN_TABLE[36 - direction];
    }

    static short cos(byte direction) {
        direction = (byte)((direction + 360) % 36);
        if(direction < 0 || direction > 35)
            System.out.println((new StringBuffer()).append("error in cos ").append(direction).toString());
        // Cosine reads the same table shifted by 9: cos(12) is -SIN_TABLE[3] = -500.
        if(direction <= 9)
            return SIN_TABLE[9 - direction];
        if(direction <= 18)
            return (short)-SIN_TABLE[direction - 9];
        if(direction <= 27)
            return (short)-SIN_TABLE[27 - direction];
        else
            return SIN_TABLE[direction - 27];
    }

    static int min(int i, int j) {
        return i <= j ? i : j;
    }

    static int max(int i, int j) {
        return i >= j ? i : j;
    }

}
