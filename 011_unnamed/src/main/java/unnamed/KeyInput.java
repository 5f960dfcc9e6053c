package unnamed;

/**
 * Logical keys 0 up, 1 right, 2 down, 3 left, 4 fire, 5 left soft key, 6 right soft key. A press
 * is latched until it is read or consumed, so a short tap between two frames is not lost.
 */
public final class KeyInput {
    private static boolean[] down = new boolean[7];
    private static boolean[] hit = new boolean[7];

    public static void setKey(boolean pressed, int code) {
        int index;
        // 1, 5, 6, 2 and 8 are the Canvas game actions UP, RIGHT, DOWN, LEFT and FIRE. Any other
        // code is ignored.
        switch (code) {
            case 1: index = 0; break;
            case 5: index = 1; break;
            case 6: index = 2; break;
            case 2: index = 3; break;
            case 8: index = 4; break;
            case -6: index = 5; break;
            case -7: index = 6; break;
            default: return;
        }
        down[index] = pressed;
        // Release clears down but not hit, so a press released before the next frame still counts
        // once.
        if (pressed) {
            hit[index] = true;
        }
    }

    public static void setKeyState(boolean pressed, int code) {
        setKey(pressed, code);
    }

    /** A latched press counts once; with held, a key still down counts on every call. */
    public static boolean isPressed(int index, boolean held) {
        boolean result = hit[index] || (held && down[index]);
        hit[index] = false;
        return result;
    }

    /**
     * Only latched presses are dropped here. Keys still down keep counting for held reads.
     */
    public static void consume() {
        for (int i = 0; i < hit.length; ++i) {
            hit[i] = false;
        }
    }

    public static void clear() {
        for (int i = 0; i < hit.length; ++i) {
            hit[i] = false;
            down[i] = false;
        }
    }

    public static void reset() {
        clear();
    }
}
