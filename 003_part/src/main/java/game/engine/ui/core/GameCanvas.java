package game.engine.ui.core;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Base of a machine game's canvas. Screen mode 2 is the game itself, drawn and run by the
 * subclass; the other modes show the title in the applet's colours. It holds the text table, the
 * text style with its colour markup, sound, vibration and the pause that hiding the game sets.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

    public static final int SCREEN_TITLE = 0;
    public static final int SCREEN_GAME = 2;

    /** Index 0 is the title; 1-39 are the game's texts; 40-44 the applet's menu. */
    public String[] texts = {
        "Fruit Machine", "$", ".", "Holds", "Hold with * 0 #", "Hi-Lo", "Nudge roll", "3 rolls",
        "Credits ", "Bank ", "Nudges", "Left: ", "Gamble", "Roll the die", "3 rolls, 9 collects",
        "Collected", "Paid to bank", "Hi-Lo win", "Won", "Hi-Lo lost", "Better luck next time",
        "Collect", "Prizes paid to bank", "", "Cash", "Out of credits", "9 buys credits",
        "Buy credits", "9 buys 20 from the bank", "Paused", "Game over", "Bank", "Score",
        "End of the trail", "9 collects", "Prize", "Bonus", "Prize marker", "Markers lost",
        "Win", "Resume", "New game", "Continue", "Exit", "Loading" };

    public Style style = new Style();

    public int screenMode = SCREEN_TITLE;

    /** The soft key that opens the applet's menu: -6 left, -7 right. */
    public int softKeySide = -6;

    /** Set while the game is hidden; the next key resumes it. */
    public boolean paused;

    public int finalScore;

    public CommandListener commandListener;

    /** Sent to commandListener when the game has ended. */
    public Command gameOverCommand = new Command("Game over", Command.STOP, 1);

    /** Sent to commandListener when the menu soft key is pressed during the game. */
    public Command menuCommand = new Command("Menu", Command.SCREEN, 1);

    public boolean soundOn = true;

    public boolean vibrationOn = true;

    public Display display;

    public int backgroundColor;

    private Hashtable images = new Hashtable();

    private Random rand = new Random();

    private static final char COLOUR_START = '\u0001';
    private static final char COLOUR_END = '\u0002';

    /** The font and the colour of marked values. */
    public static class Style {
        public Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        public int valueColor = 0xffffff;
    }

    /** true: the game's bold text; false: the plain menu text. */
    public void showTextSetup(boolean game) {
        style.textFont = Font.getFont(Font.FACE_SYSTEM, game ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public void playSound(Player player) {
        if (!soundOn || player == null) {
            return;
        }
        try {
            player.stop();
            player.setMediaTime(0);
            player.start();
        } catch (Exception e) {
        }
    }

    /** Loads "/name.png" once and keeps it under its name. */
    public Image registerImage(String name) {
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                // Through the class: this runs while the MIDlet is still being built.
                image = Image.createImage(getClass().getResourceAsStream("/" + name + ".png"));
                images.put(name, image);
            } catch (IOException e) {
                System.out.println("no image " + name);
            }
        }
        return image;
    }

    public void vibrate(int strength, int duration) {
        if (vibrationOn && display != null && strength > 0) {
            display.vibrate(duration);
        }
    }

    /** A number from 0 to n - 1. */
    public int random(int n) {
        return (rand.nextInt() & 0x7fffffff) % n;
    }

    /** Marks text to be drawn in the given colour by drawString. */
    public String styleText(String text, int color) {
        String hex = Integer.toHexString(0x1000000 | (color & 0xffffff)).substring(1);
        return COLOUR_START + hex + text + COLOUR_END;
    }

    private static String plain(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == COLOUR_START) {
                i += 6;
            } else if (c != COLOUR_END) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public int stringWidth(String text) {
        return style.textFont.stringWidth(plain(text));
    }

    public int stringHeight(String text) {
        return style.textFont.getHeight();
    }

    /**
     * Draws text with its colour markup: plain parts in the graphics' colour, marked parts in
     * theirs. The anchor's horizontal part applies to the whole line.
     */
    public void drawString(Graphics g, String text, Font font, int x, int y, int anchor) {
        g.setFont(font);
        int width = font.stringWidth(plain(text));
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        int base = g.getColor();
        int i = 0;
        while (i < text.length()) {
            int color = base;
            int end;
            if (text.charAt(i) == COLOUR_START) {
                color = Integer.parseInt(text.substring(i + 1, i + 7), 16);
                i += 7;
                end = text.indexOf(COLOUR_END, i);
                if (end < 0) {
                    end = text.length();
                }
            } else {
                end = text.indexOf(COLOUR_START, i);
                if (end < 0) {
                    end = text.length();
                }
            }
            String part = plain(text.substring(i, end));
            g.setColor(color);
            g.drawString(part, x, y, Graphics.LEFT | (vertical == 0 ? Graphics.TOP : vertical));
            x += font.stringWidth(part);
            i = end < text.length() && text.charAt(end) == COLOUR_END ? end + 1 : end;
        }
        g.setColor(base);
    }

    /** The index of a cheat code the key completes, or -1: this engine defines none. */
    public int checkCheatCode(int keyCode) {
        return -1;
    }

    /** A key resumes a paused game; the menu soft key goes to the listener. */
    public void keyPressed(int keyCode) {
        if (screenMode != SCREEN_GAME) {
            return;
        }
        if (paused) {
            paused = false;
            showNotify();
            repaint();
        } else if (keyCode == softKeySide && commandListener != null) {
            commandListener.commandAction(menuCommand, this);
        }
    }

    public void showNotify() {
    }

    /** Hiding the game pauses it. */
    public void hideNotify() {
        if (screenMode == SCREEN_GAME) {
            paused = true;
        }
    }

    /** The title screen. */
    public void paint(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(style.valueColor);
        drawString(g, texts[0], style.textFont, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
    }

    public void run() {
    }

    public abstract boolean isIdle();

    public abstract void startNewGame(int startLevel, javax.microedition.lcdui.Gauge progress);

    public abstract void loadLevel(byte[] bytes, javax.microedition.lcdui.Gauge progress);

    public abstract byte[] saveLevel(javax.microedition.lcdui.Gauge progress);

    public abstract void onLoadTick(javax.microedition.lcdui.Gauge progress);

    public abstract void onSaveProgress(javax.microedition.lcdui.Gauge progress);
}
