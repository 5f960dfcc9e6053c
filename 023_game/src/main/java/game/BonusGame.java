/*
 * Lets the player spell a name of fixed length. update() reads the InputHandler key flags once per
 * call, changes one letter or moves the cursor, then clears the flags so each press acts once.
 * draw() shows two title lines, a box and the letters, with the cursor's letter underlined. The
 * caller repeats update() and draw() until update() returns false.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * Name entry for a new high score: letters letters, each chosen with up/down (2/8) from A-Z,
 * left/right (4/6) to move between them, fire/5 to go on; fire on the last letter ends it and
 * leaves the name in input.enteredName.
 */
final class BonusGame
{
    int width;
    int height;
    int gap;
    int titleY;
    int boxY;
    int boxWidth;
    int boxHeight;
    int letterY;
    InputHandler input;
    char name[];
    int cursor;

    public BonusGame(int width, int height, int gap, int titleY, int boxY, int boxWidth,
                     int boxHeight, int letterY, InputHandler input, int letters)
    {
        this.width = width;
        this.height = height;
        this.gap = gap;
        this.titleY = titleY;
        this.boxY = boxY;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        this.letterY = letterY;
        this.input = input;
        name = new char[letters];
        for (int i = 0; i < letters; i++)
            name[i] = 'A';
        // Clears the flags so that a key still set from the previous screen is not taken as the
        // first input.
        input.resetKeys();
    }

    /**
     * Handles the keys pressed since the last call; false once the name is complete.
     */
    public boolean update()
    {
        InputHandler ih = input;
        // Only one action per call, in this order: up, down, left, right, fire. Pressing up and
        // fire together only changes the letter.
        if (ih.upPressed || ih.digitKeys[2]) {
            name[cursor] = name[cursor] == 'Z' ? 'A' : (char) (name[cursor] + 1);
        } else if (ih.downPressed || ih.digitKeys[8]) {
            name[cursor] = name[cursor] == 'A' ? 'Z' : (char) (name[cursor] - 1);
        } else if ((ih.leftPressed || ih.digitKeys[4]) && cursor > 0) {
            cursor--;
        } else if ((ih.rightPressed || ih.digitKeys[6]) && cursor < name.length - 1) {
            cursor++;
        } else if (ih.firePressed || ih.digitKeys[5]) {
            // Fire on any letter but the last moves on like right; on the last it stores the name
            // and ends the entry.
            if (cursor == name.length - 1) {
                ih.enteredName = new String(name);
                ih.resetKeys();
                return false;
            }
            cursor++;
        }
        // Flags are cleared even when no branch matched, so a stale flag never acts later.
        ih.resetKeys();
        return true;
    }

    public void draw(Graphics g)
    {
        int boxX = (width - boxWidth) / 2;
        g.setColor(0xFFFFFF);
        g.drawString("新纪录！", width / 2, titleY, Graphics.TOP | Graphics.HCENTER);
        // The second line sits one font height plus gap below the title.
        g.drawString("请输入名字", width / 2, titleY + input.fontHeights[input.fontIndex] + gap,
                     Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x000000);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(0xFFFF00);
        g.drawRect(boxX, boxY, boxWidth, boxHeight);
        // Each letter gets an equal slice of the box and is centred in it: a box 120 wide with 6
        // letters gives slices of 20, with centres at boxX + 10, + 30 and so on.
        int step = boxWidth / name.length;
        for (int i = 0; i < name.length; i++) {
            int cx = boxX + step * i + step / 2;
            g.setColor(i == cursor ? 0xFFFF00 : 0xFFFFFF);
            g.drawChar(name[i], cx, letterY, Graphics.TOP | Graphics.HCENTER);
            if (i == cursor)
                g.drawLine(cx - 6, letterY + input.fontHeights[input.fontIndex] + 2, cx + 6,
                           letterY + input.fontHeights[input.fontIndex] + 2);
        }
    }
}
