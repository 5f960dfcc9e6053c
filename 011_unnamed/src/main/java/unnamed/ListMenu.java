/*
 * Keeps a scrollable, selectable list of Item or Label entries and draws it as a framed box with a
 * scroll bar and a highlighted row. setEntries loads the entries and measures the widest name,
 * pollInput turns key presses into moves and result codes, and paintMenu fixes the row count,
 * places the box and draws it. The visible window is the inclusive index range
 * topIndex..bottomIndex, which clampWindow keeps around selected. Any entry that is not an Item is
 * cast to Label when read, so the vector may hold only those two types.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListMenu {
    public int topIndex = 0;
    public int bottomIndex = 0;
    public int selected = 0;
    /**
     * Stays -1 until paintMenu first runs, then holds one less than the number of rows shown, so
     * the window spans visibleCount + 1 rows.
     */
    public int visibleCount = -1;
    public int originX = 0;
    public int originY = 0;
    /**
     * Drawing width chosen in paintMenu: the requested width, raised to maxTextWidth when that is
     * larger.
     */
    private int width = 0;
    private int frameCount = 0;
    private int maxTextWidth = 0;
    private Vector entries;
    public Object selectedEntry;
    public boolean forceHighlight = false;
    private boolean showIcon = true;
    /**
     * Repeat counters for held up and down keys, each cycling 1, 2, 0 while its key stays down and
     * reset to 0 on release.
     */
    private int upTicks;
    private int downTicks;

    public ListMenu() {
        this.reset();
    }

    public final void reset() {
        this.topIndex = 0;
        this.bottomIndex = 0;
        this.selected = 0;
        this.visibleCount = -1;
        this.downTicks = 0;
        this.upTicks = 0;
        this.originX = 0;
        this.originY = 0;
        this.maxTextWidth = 0;
        this.frameCount = 0;
        this.forceHighlight = false;
        this.selectedEntry = null;
        this.showIcon = true;
    }

    public final void setEntries(Vector entries) {
        // reset runs first, so the selection, the window and the highlight flag all start over for
        // the new list.
        this.reset();
        if (this.entries != null)
            this.entries = null;
        this.entries = entries;
        this.topIndex = 0;
        // Provisional bottom of the window; paintMenu replaces it once it knows how many rows fit.
        this.bottomIndex = entries.size();
        StringBuffer buffer = new StringBuffer();
        int index = 0;
        while (index < this.entries.size()) {
            Object entry = this.entries.elementAt(index);
            buffer.delete(0, buffer.length());
            buffer.append(entry instanceof Item ? ((Item) entry).name : ((Label) entry).name);
            int textWidth = GameUtils.measureText(buffer.toString());
            if (this.maxTextWidth < textWidth) {
                this.maxTextWidth = textWidth;
            }
            ++index;
        }
        // Adds 12 pixels of padding, and a result above 240 becomes 236: a widest name of 230
        // gives 242, which is cut to 236.
        this.maxTextWidth += 12;
        if (this.maxTextWidth > 240)
            this.maxTextWidth = 236;
        // bottomIndex still equals the entry count here, so the first entry is preselected only
        // when the list is nonempty.
        if (this.entries != null && this.bottomIndex > 0) {
            this.selectedEntry = this.entries.elementAt(0);
        }
        this.clampWindow();
    }

    /**
     * Scrolls the window by the least amount that brings selected inside it, keeping it
     * visibleCount + 1 rows tall. Example: visibleCount 4, window 0..4, selected 5 gives
     * bottomIndex 5 and topIndex 1.
     */
    public final void clampWindow() {
        if (this.selected < this.topIndex) {
            this.topIndex = this.selected;
            this.bottomIndex = this.topIndex + this.visibleCount;
        }
        if (this.selected > this.bottomIndex) {
            this.bottomIndex = this.selected;
            this.topIndex = this.bottomIndex - this.visibleCount;
        }
        this.entries.size();
    }

    /**
     * Returns 1 after a move, 2 for a confirm key (4 or 5) when the list is nonempty, 3 for key 6,
     * and 0 otherwise. Up is checked first, so a moving up key wins over down in the same poll.
     */
    public int pollInput() {
        // held direction keys repeat every third poll
        if (KeyInput.isPressed(0, true)) {
            // A fresh press moves at once (counter 1); while held, the counter runs 2, 0, 1,
            // giving one more move on each third poll.
            this.upTicks = (this.upTicks + 1) % 3;
            if (this.upTicks == 1) {
                this.move(-1);
                return 1;
            }
        } else
            this.upTicks = 0;
        if (KeyInput.isPressed(2, true)) {
            this.downTicks = (this.downTicks + 1) % 3;
            if (this.downTicks == 1) {
                this.move(1);
                return 1;
            }
        } else
            this.downTicks = 0;
        if ((KeyInput.isPressed(4, false) || KeyInput.isPressed(5, false)) && this.entries.size() > 0) {
            KeyInput.consume();
            return 2;
        } else if (KeyInput.isPressed(6, false)) {
            KeyInput.consume();
            return 3;
        }
        return 0;
    }

    public final void move(int delta) {
        if (this.entries != null) {
            int size = this.entries.size();
            if (size != 0) {
                // Wraps in both directions for a step of one: with 5 entries, -1 from index 0
                // gives (0 - 1 + 5) % 5 = 4. A null or empty list is left unchanged.
                this.selected = (this.selected + delta + size) % size;
                this.selectedEntry = this.entries.elementAt(this.selected);
                this.clampWindow();
            }
        }
    }

    public final void drawScrollBar(Graphics g, int x, int y, int w, int h) {
        g.setColor(GameUtils.redOf(GameUtils.arrowColor), GameUtils.greenOf(GameUtils.arrowColor), GameUtils.blueOf(GameUtils.arrowColor));
        // A height of -1 means visibleCount + 1 rows of 19 pixels; a width of -1 means the current
        // drawing width.
        if (h == -1) {
            h = (this.visibleCount + 1) * 19;
        }
        if (w == -1) {
            w = this.width;
        }
        GameUtils.drawTriangle(g, x + w - 4, y + 2, 8, 8, 1);
        GameUtils.drawTriangle(g, x + w - 4, y + h - 1, 8, 8, 2);
        int drawX = x + w - 8;
        int drawY = y + 9;
        int drawH = h - 16;
        // Treats an empty list as one row so the thumb size divisions never divide by zero.
        int rowCount = this.entries.size() > 0 ? this.entries.size() : 1;
        g.setColor(GameUtils.redOf(GameUtils.trackColor), GameUtils.greenOf(GameUtils.trackColor), GameUtils.blueOf(GameUtils.trackColor));
        g.fillRect(drawX, drawY, 9, drawH);
        g.setColor(GameUtils.redOf(GameUtils.thumbColor), GameUtils.greenOf(GameUtils.thumbColor), GameUtils.blueOf(GameUtils.thumbColor));
        // The thumb is one row share of the track, offset by selected, with the remainder added to
        // its height. Example: h 95 gives track 79; with 5 entries each share is 15, the thumb is
        // 15 + 4 = 19 tall, and at selected 2 it starts 30 pixels down.
        g.fillRect(drawX, drawY + drawH / rowCount * this.selected, 9, drawH / rowCount + drawH % rowCount);
    }

    public final void drawRow(Graphics g, Object obj, String text, int x, int y, int w) {
        g.setClip(0, 0, 240, 299);
        int[] iconSize = new int[]{0, 0, 0};
        if (w == -1) {
            w = this.width;
        }
        if (this.showIcon && obj instanceof Item) {
            iconSize = GameUtils.drawItemLabel(g, x, y, (Item) obj);
        }
        // Centres the text assuming 16 pixels per character, after taking off 10 pixels and the
        // icon width from the row. Example: width 200, no icon, four characters gives an offset of
        // (200 - 10 - 64) / 2 = 63.
        int drawX = x + ((w - iconSize[2] - 10) - text.length() * 16) / 2;
        GameUtils.drawShadowedString(g, text, drawX, y);
        this.showIcon = true;
    }

    public final void drawEntries(Screen screen, Graphics g, Vector entries, int x, int y, int w) {
        g.setClip(0, 0, 240, 299);
        if (w == -1) {
            w = this.width;
        }
        // An empty list draws a fixed placeholder line, centred one row (19 pixels) below the top.
        if (entries.size() == 0) {
            g.setColor(GameUtils.redOf(GameUtils.textColor), GameUtils.greenOf(GameUtils.textColor), GameUtils.blueOf(GameUtils.textColor));
            int emptyX = x + (w - "没有物品".length() * 16) / 2;
            GameUtils.drawShadowedString(g, "没有物品", emptyX, y + 19);
        } else {
            int index = this.topIndex;
            int row = 0;
            // Draws from topIndex through bottomIndex inclusive, stopping early at the end of the
            // list, one row every 19 pixels.
            while (index < entries.size() && index <= this.bottomIndex) {
                int rowY = row * 19;
                // forceHighlight fills every visible row, not just the selected one.
                if (this.selected == index || this.forceHighlight) {
                    g.setColor(GameUtils.colorBlue);
                    g.fillRect(x, y + rowY + 1, w - 10, 18);
                }
                g.setColor(GameUtils.redOf(GameUtils.textColor), GameUtils.greenOf(GameUtils.textColor), GameUtils.blueOf(GameUtils.textColor));
                Object entry = entries.elementAt(index);
                String text = entry instanceof Item ? ((Item) entry).name : ((Label) entry).name;
                String description = entry instanceof Item ? ((Item) entry).description : null;
                g.setClip(0, 0, 240, 299);
                // The screen gets first chance to draw the row; the default row is drawn only when
                // drawItem returns false.
                if (!screen.drawItem(g, index, entry, x + 3, y + rowY + 1))
                    this.drawRow(g, entry, text, x, y + rowY + 1, w);
                // Only the selected entry's description is shown, through the screen's drawTitle
                // or else the default title bar.
                if (this.selected == index && description != null && description.length() > 0) {
                    g.setClip(0, 0, 240, 299);
                    if (!screen.drawTitle(g, description))
                        GameUtils.drawTitleBar(g, description);
                }
                ++index;
                ++row;
            }
        }
    }

    public final void paintMenu(Screen screen, Graphics g, int visibleCount, int x, int y, int width, int height) {
        int rows = visibleCount;
        ++this.frameCount;
        this.width = width < this.maxTextWidth ? this.maxTextWidth : width;
        g.setClip(0, 0, 240, 299);
        int menuHeight = height;
        // A row count of 0 means one row per entry; a height of -1 means 19 pixels per row.
        if (rows == 0)
            rows = this.entries.size();
        if (menuHeight == -1)
            menuHeight = rows * 19;
        // When the row count changes, the window restarts at 0..rows-1 and is then pulled back to
        // the selection. Example: 5 rows with selected 7 gives a window of 3..7.
        if (this.visibleCount != rows - 1) {
            this.visibleCount = rows - 1;
            this.topIndex = 0;
            this.bottomIndex = rows - 1;
            this.clampWindow();
        }
        this.originX = x;
        // Passing -1 centres the box across the 240-pixel width; for y, -1 centres it within 291
        // pixels of height.
        if (x == -1)
            this.originX = (240 - this.width) / 2;
        this.originY = y;
        if (y == -1)
            this.originY = (291 - menuHeight) / 2;
        // When prepareMenu returns true, the frame, scroll bar and rows are all left to the
        // screen.
        if (!screen.prepareMenu(g)) {
            GameUtils.drawFramedBox(g, this.originX - 4, this.originY - 4, this.width + 8, menuHeight + 8, GameUtils.borderColors);
            this.drawScrollBar(g, this.originX, this.originY, this.width, menuHeight);
            this.drawEntries(screen, g, this.entries, this.originX, this.originY, this.width);
        }
        // Cleared after each paint, so a forced highlight lasts for one frame unless it is set
        // again.
        this.forceHighlight = false;
    }
}
