package game;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Keeps the key flags that the game loops read, plays the music and draws the text table and
 * strings in the game's fonts.
 */
final class InputHandler
{
    boolean upPressed;
    boolean downPressed;
    boolean leftPressed;
    boolean rightPressed;
    boolean firePressed;
    boolean menuPressed;
    boolean backPressed;
    boolean digitKeys[] = new boolean[10];

    /** Set when the digits 7734 are typed one after another. */
    boolean cheatEntered;
    int typedDigits;

    /** The name the last name entry produced. */
    String enteredName = "";

    boolean musicEnabled;
    boolean soundAvailable;
    Player player;
    boolean loop;

    int width;
    int height;
    Font fonts[];
    int fontHeights[];
    int fontIndex;
    String text[];

    public InputHandler(int width, int height, int fontCount)
    {
        this.width = width;
        this.height = height;
        fonts = new Font[fontCount];
        fontHeights = new int[fontCount];
        for (int i = 0; i < fontCount; i++) {
            // Font 0 is small and plain, every later one medium and bold.
            fonts[i] = Font.getFont(Font.FACE_SYSTEM, i == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
                                    i == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
            fontHeights[i] = fonts[i].getHeight();
        }
        text = Loader.readLines("/text.txt");
    }

    public void pressKey(int keyCode)
    {
        setKey(keyCode, true);
        if (keyCode >= '0' && keyCode <= '9') {
            // Keeps the last four digits: typing 1, 7, 7, 3, 4 gives 17734 % 10000 = 7734.
            typedDigits = (typedDigits * 10 + keyCode - '0') % 10000;
            if (typedDigits == 7734)
                cheatEntered = true;
        }
    }

    public void releaseKey(int keyCode)
    {
        setKey(keyCode, false);
    }

    private void setKey(int keyCode, boolean down)
    {
        // The codes '0' to '9' set digitKeys and the negative codes set the direction and soft-key
        // flags; any other code changes nothing.
        if (keyCode >= '0' && keyCode <= '9')
            digitKeys[keyCode - '0'] = down;
        switch (keyCode) {
        case -1: upPressed = down; break;
        case -2: downPressed = down; break;
        case -3: leftPressed = down; break;
        case -4: rightPressed = down; break;
        case -5: firePressed = down; break;
        case -6: menuPressed = down; break;
        case -7: backPressed = down; break;
        }
    }

    public void resetKeys()
    {
        // Leaves typedDigits and cheatEntered as they are, so a code typed across screens still
        // counts.
        upPressed = downPressed = leftPressed = rightPressed = false;
        firePressed = menuPressed = backPressed = false;
        for (int i = 0; i < 10; i++)
            digitKeys[i] = false;
    }

    /**
     * Loads a MIDI song into the single player slot; soundAvailable tells whether it loaded.
     */
    public void loadSound(String resourceName, boolean music, boolean loop, int slot)
    {
        this.loop = loop;
        try {
            InputStream in = getClass().getResourceAsStream(resourceName);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            // -1 makes the player loop without end.
            if (loop)
                player.setLoopCount(-1);
            soundAvailable = true;
        } catch (Exception e) {
            // Any failure leaves no player, so the play and stop calls do nothing.
            player = null;
            soundAvailable = false;
        }
    }

    public void playSound(int slot)
    {
        if (musicEnabled)
            playMusic();
    }

    public void playMusic()
    {
        try {
            if (player != null)
                player.start();
        } catch (Exception e) {
        }
    }

    public void stopMusic()
    {
        try {
            if (player != null)
                player.stop();
        } catch (Exception e) {
        }
    }

    public void unloadSound()
    {
        if (player != null)
            player.close();
        player = null;
    }

    public void setFont(int index)
    {
        fontIndex = index;
    }

    public void drawText(Graphics g, int x, int y, String s)
    {
        g.setFont(fonts[fontIndex]);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws s with the given horizontal anchor; a negative x counts back from the right edge.
     */
    public void drawTextAligned(Graphics g, int x, int y, String s, int anchor)
    {
        // For example, x -10 on a 240 px screen draws at 230.
        if (x < 0)
            x += width;
        g.setFont(fonts[fontIndex]);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | anchor);
    }

    /**
     * Draws line number line of the text table at y; align 2 centres it across the screen,
     * anything else starts it at x.
     */
    public void drawTextLine(Graphics g, int x, int y, int line, int align)
    {
        // With align 2, x is not used.
        if (align == 2)
            drawTextAligned(g, width / 2, y, text[line], Graphics.HCENTER);
        else
            drawText(g, x, y, text[line]);
    }
}
