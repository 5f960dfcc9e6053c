/*
 * Shows dialogue one page at a time and waits for the player to page through it. show() wraps the
 * text into lines, opens the box and holds the script queue. update() runs each frame: it moves
 * the choice and turns pages. It also closes the box, and on closing it writes the chosen index to
 * mapY, resets timerValue and calls hideDialog. paint() draws the current page from the same page
 * and rows fields. show() must run before update() or paint() has anything to do.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The say/choose/info box. While it is open the engine's timerValue is 1, which holds the script
 * queue. Fire or the left soft key turns the page or closes it (once per press); with choices ("a/b") the last page
 * offers them and the chosen index goes to the engine's mapY. "\n" in a text breaks the line and
 * "\d" shows the money icon. With textEnabled (ftext) the text is drawn free at textX, textY.
 */
public final class MessageBox {
    private ScriptEngine engine;
    public int textX = 8;
    public int textY = 8;
    public int maxLines = 3;
    public int maxWidth = 224;
    public boolean textEnabled;
    public boolean lockPlayer;
    private Vector lines = new Vector();
    private String[] choices;
    private String face;
    private boolean info;
    private int rows;
    private int page;
    private int choice;
    private boolean open;
    private boolean fireHeld;

    public MessageBox(ScriptEngine engine) {
        this.engine = engine;
    }

    /**
     * The face is used only when speaker is at least 0 and showFace is set. rows is clamped to
     * 1..maxLines, so a request of 5 with maxLines 3 gives 3, and 0 gives 1. The choice text gets
     * ';' appended and goes through splitFields; element 0 of the result is the list of choices.
     */
    public final void show(String faceName, int speaker, String text, String choiceText, boolean info, boolean showFace, int rows) {
        this.face = speaker >= 0 && showFace ? (faceName != null ? faceName : "say_head") : null;
        this.info = info;
        this.rows = Math.max(1, Math.min(rows, this.maxLines));
        this.choices = choiceText == null ? null : (String[]) GameUtils.splitFields(choiceText + ";", ';', '/')[0];
        this.choice = 0;
        this.page = 0;
        // When the face image exists, the text width shrinks by its frame width plus a 4-pixel
        // gap. A 48-wide face gives 224 - 48 - 4 = 172.
        this.wrap(text, this.face != null && Assets.get(this.face) != null ? this.maxWidth - Assets.get(this.face).getFrameWidth() - 4 : this.maxWidth);
        this.open = true;
        this.engine.timerValue = 1;
        // Starting with fireHeld set means update() needs a release first. The fire press that
        // opened the box therefore cannot turn its first page at once.
        this.fireHeld = true;
        KeyInput.consume();
    }

    /**
     * Wraps greedily: a character that would overflow starts a new line. A backslash pair "\n"
     * forces a break. A backslash followed by any other character is stored as a single '\' of
     * width 14, and the second character is dropped. The last line is always added, so an empty
     * text gives one empty line.
     */
    private void wrap(String text, int width) {
        this.lines.removeAllElements();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            int w;
            if (c == '\\' && i + 1 < text.length()) {
                c = text.charAt(++i);
                if (c == 'n') {
                    this.lines.addElement(line.toString());
                    line.setLength(0);
                    lineWidth = 0;
                    continue;
                }
                c = '\\';
                w = 14;
            } else {
                w = GameUtils.charWidthOf(c);
            }
            // The check only runs before appending. A character wider than the whole width still
            // lands on a line, after an empty line is pushed.
            if (lineWidth + w > width) {
                this.lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += w;
        }
        this.lines.addElement(line.toString());
    }

    public final boolean isClosed() {
        return !this.open;
    }

    /** True once the last page is on show (or the box is shut). */
    public final boolean isFinished() {
        // For example, 7 lines at 3 rows give pages 0, 1 and 2. On page 2, (2 + 1) * 3 = 9 >= 7,
        // so it is the last page.
        return !this.open || (this.page + 1) * this.rows >= this.lines.size();
    }

    public final void update() {
        if (!this.open) {
            return;
        }
        boolean last = this.isFinished();
        // Up and down wrap around the choices. With 3 choices, up from 0 gives (0 + 3 - 1) % 3 =
        // 2.
        if (last && this.choices != null) {
            if (KeyInput.isPressed(0, false)) {
                this.choice = (this.choice + this.choices.length - 1) % this.choices.length;
            }
            if (KeyInput.isPressed(2, false)) {
                this.choice = (this.choice + 1) % this.choices.length;
            }
        }
        // A key still down counts too, since the screen below may have taken the press first; it
        // acts once per press.
        boolean fire = KeyInput.isPressed(4, true) | KeyInput.isPressed(5, true);
        // Only the frame where fire goes from up to down counts as a press.
        boolean pressed = fire && !this.fireHeld;
        this.fireHeld = fire;
        if (pressed) {
            if (!last) {
                ++this.page;
            } else {
                if (this.choices != null) {
                    // mapY is written only when there were choices; a plain message leaves it as
                    // it was.
                    this.engine.mapY = this.choice;
                }
                this.open = false;
                this.engine.timerValue = 0;
                this.engine.hideDialog();
            }
            // Consuming the keys stops the same press from also acting on the screen beneath.
            KeyInput.consume();
        }
    }

    public final void paint(Graphics g) {
        if (!this.open) {
            return;
        }
        g.setClip(0, 0, 240, 299);
        int lineHeight = GameCanvas.font.getHeight() + 2;
        // The last page may be short. With 7 lines, 3 rows and page 2, min(3, 7 - 6) = 1 line is
        // shown.
        int shown = Math.min(this.rows, this.lines.size() - this.page * this.rows);
        int choiceRows = this.choices != null && this.isFinished() ? this.choices.length : 0;
        int x = this.textX;
        int y = this.textY;
        if (!this.textEnabled) {
            // The box fits the shown lines plus choice rows with 12 pixels of padding. It grows to
            // the face height plus 12 when the face is taller.
            int height = (shown + choiceRows) * lineHeight + 12;
            Sprite head = Assets.get(this.face);
            if (head != null && head.getFrameHeight() + 12 > height) {
                height = head.getFrameHeight() + 12;
            }
            // Info boxes are centred vertically; other boxes sit at the bottom of the 299-pixel
            // area.
            y = this.info ? (299 - height) / 2 : 299 - height;
            GameUtils.drawFramedBox(g, 0, y, 239, height, GameUtils.borderColors);
            x = 8;
            y += 6;
            if (head != null) {
                head.draw(g, x, y);
                x += head.getFrameWidth() + 4;
            }
        }
        g.setColor(GameUtils.redOf(GameUtils.textColor), GameUtils.greenOf(GameUtils.textColor), GameUtils.blueOf(GameUtils.textColor));
        for (int i = 0; i < shown; ++i) {
            String line = (String) this.lines.elementAt(this.page * this.rows + i);
            int lineX = x;
            for (int j = 0; j < line.length(); ++j) {
                // A stored '\' draws frame 0 of system_12 as the money icon. It advances 14
                // pixels, the same width that wrap() reserved for it.
                if (line.charAt(j) == '\\') {
                    Assets.get("system_12").draw(g, 0, lineX, y + 3);
                    lineX += 14;
                } else {
                    lineX += GameUtils.drawCharAt(g, line.charAt(j), lineX, y, true);
                }
            }
            y += lineHeight;
        }
        for (int i = 0; i < choiceRows; ++i) {
            // The selected choice gets a blue bar before its text; the text colour is then
            // restored for the label.
            if (i == this.choice) {
                g.setColor(GameUtils.colorBlue);
                g.fillRect(x, y, 200, lineHeight);
                g.setColor(GameUtils.redOf(GameUtils.textColor), GameUtils.greenOf(GameUtils.textColor), GameUtils.blueOf(GameUtils.textColor));
            }
            GameUtils.drawShadowedString(g, this.choices[i], x + 16, y);
            y += lineHeight;
        }
    }
}
