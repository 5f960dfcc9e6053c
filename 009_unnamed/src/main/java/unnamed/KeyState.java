/*
 * Tracks six logical buttons in one shared static array: setKey maps raw key codes onto indices 0
 * to 5 as keys go down or up, and the other methods read or reset those flags.
 */
package unnamed;

public final class KeyState {
    private static boolean[] pressed;

    /**
     * Two or three codes map to each index, so any of them sets the same button; unlisted codes
     * are ignored.
     */
    public static void setKey(final boolean down, final int keyCode) {
        int index = -1;
        switch (keyCode) {
            case 1:
            case 50: {
                index = 0;
                break;
            }
            case 54:
            case 5: {
                index = 1;
                break;
            }
            case 53:
            case 6: {
                index = 2;
                break;
            }
            case 52:
            case 2: {
                index = 3;
                break;
            }
            case 51:
            case -7:
            case -5: {
                index = 4;
                break;
            }
            case 49:
            case -6: {
                index = 5;
                break;
            }
        }
        if (index >= 0) {
            KeyState.pressed[index] = down;
        }
    }

    public static boolean isPressed(final int index) {
        return KeyState.pressed[index];
    }

    /**
     * Returns the lowest pressed index, or -1 when none is held.
     */
    public static byte firstPressed() {
        for (byte index = 0; index < KeyState.pressed.length; ++index) {
            if (KeyState.pressed[index]) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Clears all six flags, for example so a held key does not carry into the next screen.
     */
    public static void releaseAll() {
        for (int i = 0; i < 6; ++i) {
            KeyState.pressed[i] = false;
        }
    }

    static {
        KeyState.pressed = new boolean[6];
    }
}
