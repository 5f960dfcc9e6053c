package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen driven by GameCanvas (splash, help, the world) or by the world's state list (title,
 * menu, shop, battle, field). Every hook does nothing unless a subclass overrides it.
 */
public abstract class Screen {
    public GameCanvas canvas;

    public void init() {
    }

    public void leave() {
    }

    public void update() {
    }

    public void paint(Graphics g) {
    }

    public void onKeyDown(int keyCode) {
    }

    public void onKeyUp(int keyCode) {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
    }

    /** List hook: true when the screen drew the row itself. */
    public boolean drawItem(Graphics g, int index, Object entry, int x, int y) {
        return false;
    }

    /** List hook: true when the screen drew the description line itself. */
    public boolean drawTitle(Graphics g, String title) {
        return false;
    }

    /** List hook: true when the screen drew the whole list itself. */
    public boolean prepareMenu(Graphics g) {
        return false;
    }

    /**
     * Turns a key code into a MIDP game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8); the soft
     * keys -6 and -7 and unknown codes pass unchanged.
     */
    public final int mapKey(int keyCode) {
        // The arrow codes -1 to -5 and the keypad digits map to the same action: 50, 52, 53, 54
        // and 56 are the character codes of '2', '4', '5', '6' and '8'.
        switch (keyCode) {
            case -1:
            case 50:
                return 1;
            case -2:
            case 56:
                return 6;
            case -3:
            case 52:
                return 2;
            case -4:
            case 54:
                return 5;
            case -5:
            case 53:
                return 8;
            default:
                // The soft keys -6 and -7 fall through here, so callers compare them with the raw
                // codes.
                return keyCode;
        }
    }

    /**
     * The font is set on every call because a Graphics keeps whichever font was set last.
     */
    public static void drawChar(Graphics g, char c, int x, int y) {
        g.setFont(GameCanvas.font);
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
