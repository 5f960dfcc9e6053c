/*
 * Draws a scrollable list of MenuItem rows under an optional framed block of Team2 header rows, an
 * optional header image and an optional row of column labels. Adding items or headers recomputes
 * how many rows fit. paint then draws the headers, the labels and the visible window starting at
 * firstVisible, and can redraw only rows flagged dirty. Moving the selection skips disabled items,
 * scrolls the window and records the selected index and scroll position under the current slot, so
 * that restoreSelection can return to them. Stepping a value item reports the change to the owning
 * GameCanvas through handleEvent and its repaint flags.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListMenu {
    private int padding = 3;
    private int margin = 2;
    private String[] labels;
    private int[] labelX;
    private int[] labelAnchor;
    private int slot; // the active slot of this ListMenu, used to index into savedSelections and savedScrolls
    private int[] savedSelections; // the indexes of the currently selected elements for each slot
    private int[] savedScrolls;
    /**
     * Number of item rows that fit below the headers and labels; updateLayout keeps it current.
     */
    private int visibleRows;
    private int rowHeight;
    private Font font;
    /**
     * Index into items, or -1 when nothing is selected, as after reset.
     */
    private int selected;
    /**
     * Index of the item drawn in the first list row; indexAt, paint and the select methods all
     * count rows from here.
     */
    private int firstVisible;
    private int width;
    private int height;
    private Vector items = new Vector();
    /**
     * Static, so every ListMenu shares the arrows; element 0 is drawn on the increase side and
     * element 1 on the decrease side.
     */
    private static Image[] arrowImages;
    private int arrowWidth;
    private GameCanvas owner;
    private Vector headers;
    private Image headerImage;
    private int headerY;

    public ListMenu(GameCanvas owner, int width, int height, int rowHeight) {
        this.owner = owner;

        // load and split the arrow image up into its two arrows
        arrowImages = GameUtils.splitImage(GameUtils.loadImage("/arrows.png", 0, 0),
                                                0,
                                                0,
                                                2,
                                                1,
                                                8,
                                                8);
        arrowWidth = arrowImages[0].getWidth();

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.rowHeight = rowHeight;
        // The list starts one row plus two pixels down, so even without headers the top row is
        // left free.
        this.headerY = this.rowHeight + 2;
        // These replace the field initializers, so every menu uses padding 6 and margin 4.
        this.padding = 6;
        this.margin = 4;

        this.headers = new Vector();

        this.height = height;
        this.width = width;

        // Provides 45 slots; -1 in both arrays marks a slot with nothing saved yet. A slot outside
        // 0..44 makes storeSelection throw.
        savedSelections = new int[45];
        savedScrolls = new int[45];
        for (int i = 0; i < 45; i++) {
            savedSelections[i] = -1;
            savedScrolls[i] = -1;
        }
    }

    public void setSlot(int slot) {
        // Pick the slot before selecting or restoring, since storeSelection writes into whichever
        // slot is current.
        this.slot = slot;
    }

    /**
     * Returns to the slot's saved row only when it still exists in the current items; otherwise it
     * moves forward from the current selection, which after reset means the first enabled item.
     */
    public void restoreSelection(int oldvalue) {
        int sel = savedSelections[this.slot];
        if (sel != -1 && sel <= (items.size() - 1)) {
            int scroll = savedScrolls[this.slot];
            select(sel);
            this.firstVisible = scroll;
            // select stored the old firstVisible in this slot, so the saved scroll is written back
            // to keep the pair consistent.
            savedScrolls[this.slot] = scroll;
        }
        else {
            this.selectNext();
        }
    }

    public void setHeaderImage(Image headerImage) {
        this.headerImage = headerImage;
    }

    /**
     * One label position at x 0 with TOP|LEFT means only the first label of each plain item is
     * drawn until setLabels supplies more columns.
     */
    public void reset() {
        items.removeAllElements();

        selected = -1;
        labels = null;
        labelX = new int[1];
        labelX[0] = 0;
        labelAnchor = new int[1];
        labelAnchor[0] = Graphics.TOP | Graphics.LEFT;
        firstVisible = 0;

        headers.removeAllElements();
        headerImage = null;

        visibleRows = 0; // number of items we can show at one time
        updateLayout();
    }

    public void addHeader(Team2 header) {
        headers.addElement(header);
        // Each header shrinks the list area, so the row count is recomputed on every add.
        updateLayout();
    }

    public void addItem(MenuItem item) {
        items.addElement(item);
        updateLayout();
    }

    /**
     * Rows left below the headers, e.g. height 200, rowHeight 20, two headers, no image or tall
     * badges: listTop 22 + 46 + 4 - 2 = 70, (200 - 70) / 20 = 6 rows. A column label row takes
     * one more. setLabels does not call this, so labels must be set before the last add or update.
     */
    public void updateLayout() {
        int listTop = this.headerY;
        if (headers.size() > 0) {
            listTop = this.headerY + headerHeight() + margin - 2;
        }
        this.visibleRows = (this.height - listTop) / rowHeight;
        if (this.labels != null) {
            this.visibleRows -= 1;
        }
    }

    public void setLabels(String[] labels, int[] x, int[] anchor) {
        // Arrays are kept as passed; x and anchor should have at least as many entries as any item
        // has labels, because paintItem draws only labels that have both.
        this.labels = labels;
        labelX = x;
        labelAnchor = anchor;
    }

    /**
     * Maps a touch or pointer y to an item index. The x argument plays no part in the result.
     */
    public int indexAt(int x, int y) {
        int top = headerY;
        if (headers.size() > 0) {
            top = headerY + headerHeight() + margin - 2;
        }
        int itemX = margin;

        // are we in overshoot territory?
        int rows = visibleRows;
        if (items.size() < visibleRows) {
            rows = items.size();
        }

        if (labels != null) {
            // make room for table headers
            top += rowHeight;
        }

        for (int i = firstVisible; i < (firstVisible + rows); i++) {
            // Both row edges count, so a y exactly on the boundary between two rows picks the
            // upper one. With rowHeight 20, no headers and no labels, rows start at 22, and y 42
            // returns firstVisible.
            if (y >= top && y <= (top + rowHeight)) {
                return i;
            }
            top += rowHeight;
        }

        // 200 is the result for a y outside every visible row, including above the list or below
        // the last item.
        return 200;
    }

    public void paint(Graphics g, boolean dirtyOnly) {
        // A dirty-only pass leaves the header block and label row as they are and redraws just the
        // rows whose items are flagged.
        if (headers.size() > 0 && dirtyOnly == false) {
            paintHeaders(g);
        }

        g.setFont(font);

        int y = headerY;
        if (headers.size() > 0) {
            y = headerY + headerHeight() + margin - 2;
        }
        int x = margin;

        // are we in overshoot territory?
        int rows = visibleRows;
        if (items.size() < visibleRows) {
            rows = items.size();
        }

        if (labels != null) {
            // put room for table headers
            if (dirtyOnly == false) {
                // Column labels are drawn one row above the first item at their own x offsets, so
                // items and labels line up by column.
                g.setColor(0x333333);
                for (int i = 0; i < labels.length; i++) {
                    g.drawString(labels[i],
                                 margin + labelX[i] + 2,
                                 y - 1,
                                 labelAnchor[i]);
                }
            }
            y += rowHeight;
        }

        // Only rows firstVisible up to firstVisible + rows are drawn; the loop runs over the rows
        // that fit, capped at the item count.
        for (int i = firstVisible; i < (firstVisible + rows); i++) {
            MenuItem item = (MenuItem)items.elementAt(i);
            if (dirtyOnly == false || (dirtyOnly == true && item.dirty)) {
                paintItem(g, item, x, y);
                // Clearing the flag means the next dirty-only pass skips this row until select or
                // markAllDirty flags it again.
                item.dirty = false;
            }
            y += rowHeight;
        }
    }

    private void paintItem(Graphics g, MenuItem item, int x, int y) {
        if (item.highlighted) {
            g.setColor(0xdddddd);
            // Highlighted rows get a light grey bar with black text; other rows get a green bar
            // with white text, or dark grey when disabled.
            g.fillRect(x, y + 2, width - margin - padding * 1 + 4, rowHeight);
            g.setColor(0x000000);
        }
        else {
            g.setColor(0x779944);
            g.fillRect(x, y + 2, width - margin - padding * 1 + 4, rowHeight);
            if (item.enabled) {
                g.setColor(0xffffff);
            }
            else {
                g.setColor(0x444444);
            }
        }

        int dxi = 0;
        if (item.icon != null) {
            g.drawImage(item.icon, x + 1, y + 1 + 2, Graphics.TOP | Graphics.LEFT);
            // The icon pushes the text right only for single-label items; multi-column items keep
            // their column positions and the icon overlaps the first column.
            if (item.labels.length == 1) {
                dxi = item.icon.getWidth() + 2;
            }
        }

        int kind = item.kind;

        String[] lab;

        switch (kind) {
        case 0 : // plain label
            lab = item.labels;
            for (int i = 0; i < lab.length; i++) {
                // A non-zero item color overrides enabled, disabled and highlight colors alike, so
                // such an item keeps its color when selected.
                if (item.color != 0) {
                    g.setColor(item.color);
                }
                else {
                    if (item.enabled) {
                        g.setColor(0xffffff);
                    }
                    else {
                        g.setColor(0x444444);
                    }
                    if (item.highlighted && item.enabled) {
                        g.setColor(0x000000);
                    }
                }
                // Labels without a matching column position or anchor are not drawn.
                if (i < labelX.length && i < labelAnchor.length) {
                    g.drawString(item.labels[i],
                                 dxi + margin + labelX[i] + 2,
                                 y + 2,
                                 labelAnchor[i]);
                }
            }
            break;
        case 2 : // increment/decrement value
            if (arrowImages[0] == null && arrowImages[1] == null) {
                // Split up the two arrows into individual objects
                arrowImages = GameUtils.splitImage(GameUtils.loadImage("/arrows.png", 0, 0),
                                                        0,
                                                        0,
                                                        2,
                                                        1,
                                                        8,
                                                        8);
            }

            g.drawString(item.labels[0],
                         dxi + margin + labelX[0] + 2,
                         y + 2,
                         labelAnchor[0]);

            // Reserves room for the widest value plus one character, so the arrows stay put as the
            // number changes. With maxValue 99 the field is as wide as "X99".
            int w = font.stringWidth("X" + item.maxValue);
            int arrowW = arrowImages[0].getWidth();
            int dx = dxi + margin + width - w - arrowW * 2 + 2;

            // Now draw the three elements
            if (item.value > item.minValue) {
                // The decrease arrow is shown only while the value can still go down, and the
                // increase arrow only while it can go up.
                g.drawImage(arrowImages[1], dx, y + 2 + 5, Graphics.TOP | Graphics.LEFT);
            }

            // The number is right-aligned to the end of the reserved field, so shorter values stay
            // flush against the increase arrow.
            g.drawString("" + item.value,
                         dx + w,
                         y + 2,
                         Graphics.TOP | Graphics.RIGHT);

            if (item.value < item.maxValue) {
                g.drawImage(arrowImages[0], dx + arrowW + w, y + 2 + 5, (Graphics.TOP | Graphics.RIGHT));
            }
            break;
        case 3 : // spinner over named values
            if (arrowImages[0] == null && arrowImages[1] == null) {
                // Split up the two arrows into individual objects
                arrowImages = GameUtils.splitImage(GameUtils.loadImage("/arrows.png", 0, 0),
                                                        0,
                                                        0,
                                                        2,
                                                        1,
                                                        8,
                                                        8);
            }

            g.drawString(item.labels[0],
                         dxi + margin + labelX[0] + 2,
                         y + 2,
                         labelAnchor[0]);

            // value is used as an index into valueNames, so it must stay within 0 ..
            // valueNames.length - 1; maxValue is the highest index the increase arrow allows.
            w = font.stringWidth(item.valueNames[item.value]);
            dx = dxi + margin + width - w - arrowWidth * 2 - 5;

            // Now draw the three elements
            if (item.value > 0) {
                g.drawImage(arrowImages[1], dx, y + 2 + 5, Graphics.TOP | Graphics.LEFT);
            }

            // The name is drawn just right of the decrease arrow, and its measured width places
            // the increase arrow.
            g.drawString("" + item.valueNames[item.value],
                         dx + arrowWidth,
                         y + 2,
                         Graphics.TOP | Graphics.LEFT);

            if (item.value < item.maxValue) {
                g.drawImage(arrowImages[0], dx + arrowWidth + w, y + 2 + 5, (Graphics.TOP | Graphics.LEFT));
            }
            break;
        }
    }

    private int headerHeight() {
        // One row per header plus padding, raised to fit the header image with padding above and
        // below. Each badge taller than a row adds its extra height plus 2. With rowHeight 20,
        // padding 6, two headers, a 40-pixel image and one 30-pixel badge: 46, raised to 52, plus
        // 12 gives 64.
        int h = headers.size() * rowHeight + padding;
        if (headerImage != null && h < (headerImage.getHeight() + padding * 2)) {
            h = headerImage.getHeight() + (padding * 2);
        }
        for (int i = 0; i < headers.size(); i++) {
            Team2 header = (Team2)headers.elementAt(i);
            if (header.badge == null || header.badge.getHeight() <= rowHeight) {
                continue;
            }
            // Matches the step paintHeaders takes after a tall badge (badge height + 2 instead of
            // rowHeight), so the frame fits every header row.
            h += header.badge.getHeight() - rowHeight + 2;
        }
        return h;
    }

    private void paintHeaders(Graphics g) {
        int headerHeight = headerHeight();

        // draw the frame around the header
        drawFrame(g, margin, headerY - 1, width - margin * 2 - 1, headerHeight + 1);

        if (headerImage != null) {
            g.setColor(0x999999);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(margin + padding - 1, headerY + padding - 1, headerImage.getWidth() + 2, headerImage.getHeight() + 2);
            g.drawImage(headerImage, margin + padding - 2, headerY + padding, (Graphics.TOP | Graphics.LEFT));
        }

        g.setFont(font);
        // Both header loops start from this y, so each abbreviation or bar sits on the same line
        // as its name.
        int y = headerY + padding - 2 - 2;

        // render team names; kit style 2 hides the name
        for (int i = 0; i < headers.size(); i++) {
            Team2 header = (Team2)headers.elementAt(i);
            if (header.rowStyle != 2 && header.name != null) {
                int x = margin + padding;
                // With a header image, the names start to the right of it past two more paddings.
                if (headerImage != null && headerImage.getWidth() > 0) {
                    x = margin + headerImage.getWidth() + (padding * 3);
                }
                g.setColor(header.nameColor);
                if (header.badge != null) {
                    g.drawImage(header.badge, x, y - 1, (Graphics.TOP | Graphics.LEFT));
                    x += header.badge.getWidth() + 3;
                }
                g.drawString(header.name, x, y, Graphics.TOP | Graphics.LEFT);
            }
            // The vertical step has to match headerHeight and the second loop, or names, values
            // and frame drift apart.
            if (header.badge != null && header.badge.getHeight() > rowHeight) {
                y += header.badge.getHeight() + 2;
            }
            else {
                y += rowHeight;
            }
        }

        // render team abbreviations
        y = headerY + padding - 2 - 2;
        for (int i = 0; i < headers.size(); i++) {
            // The abbreviation column is right-aligned against the inner edge of the frame.
            int x = width - margin - padding;
            Team2 header = (Team2)headers.elementAt(i);
            if (header.abbreviation != null) {
                g.setColor(header.valueColor);
                switch (header.rowStyle) {
                case 0 : // abbreviation as text
                    g.drawString(header.abbreviation,
                                 x,
                                 y,
                                 Graphics.TOP | Graphics.RIGHT);
                    break;
                case 1 : // strength bar
                    int px = 50; // hard coded lame
                    g.setColor(0x000000);
                    g.drawRect(x - px, y + 1,  px, rowHeight - 2);
                    g.setColor(0x5555ff);
                    // The filled width divides before it multiplies, so the result is rounded down
                    // first: seed 4 and strength 3 give 50 / 4 * 3 = 36. A seed of 0 throws
                    // ArithmeticException.
                    g.drawRect(x - px,
                               y + 1,
                               px / header.seed * header.strength,
                               rowHeight - 2);
                    break;
                }
            }

            if (header.badge != null && header.badge.getHeight() > rowHeight) {
                y += header.badge.getHeight() + 2;
            }
            else {
                y += rowHeight;
            }
        }
    }

    public MenuItem getSelectedItem() {
        // Returns null while nothing valid is selected, for example -1 after reset; callers must
        // check for it.
        if (selected >= items.size()) {
            return null;
        }
        if (selected < 0) {
            return null;
        }
        return (MenuItem)items.elementAt(selected);
    }

    public void increase() {
        MenuItem item = getSelectedItem();
        if (item != null) {
            if(item.enabled == false) {
                return;
            }
            switch (item.kind) {
            case 2 :
            case 3 :
                item.value += item.step;
                // Stepping past the maximum is clamped without a call to handleEvent: value 9,
                // step 2, max 10 ends at 10 with no event. Only a step that stays in range
                // notifies the owner and requests a repaint.
                if (item.value > item.maxValue) {
                    item.value = item.maxValue;
                }
                else {
                    owner.handleEvent(item);
                    owner.dirty = true;
                    owner.needsRepaint = true;
                }
                break;
            }
        }
    }

    public void decrease() {
        MenuItem item = getSelectedItem();
        if (item != null) {
            if(item.enabled == false) {
                return;
            }
            switch (item.kind) {
            case 2 :
            case 3 :
                // Mirrors increase: an overshoot below minValue is clamped to minValue without an
                // event.
                item.value -= item.step;
                if (item.value < item.minValue) {
                    item.value = item.minValue;
                }
                else {
                    owner.handleEvent(item);
                    owner.dirty = true;
                    owner.needsRepaint = true;
                }
                break;
            }
        }
    }

    public void selectNext() {
        if (items.size() == 0) {
            return;
        }

        int oldSelected = selected;
        int newSelected = oldSelected;

        // Walks forward with wraparound to the next enabled item. It stops on returning to the
        // start, or after wrapping twice, which ends the search when the start is -1 and no item
        // is enabled.
        int looped = 0;
        while (true) {
            newSelected++;

            if (newSelected >= items.size()) {
                looped++;
                newSelected = 0;
            }

            // give up if no other enabled item was found
            if (newSelected == oldSelected || looped == 2) {
                return;
            }

            // break if the target is enabled
            if (((MenuItem)items.elementAt(newSelected)).enabled == true) {
                break;
            }
        }

        int oldFirst = firstVisible;
        // Wrapping back to the top resets the window to the first row.
        if (newSelected < oldSelected) {
            firstVisible = 0;
        }

        // A target below the window scrolls just far enough to make it the last visible row: with
        // 6 visible rows, firstVisible 0 and target 7, firstVisible becomes 2.
        if (firstVisible + visibleRows - 1 < newSelected) {
            firstVisible = newSelected - visibleRows + 1;
        }

        // firstVisible is settled before select, because storeSelection saves it with the new
        // index.
        select(newSelected);

        if (firstVisible != oldFirst) {
            // After a scroll every row shows a different item, so all rows must be redrawn, not
            // just the two whose highlight changed.
            markAllDirty();
        }
    }

    public void selectPrevious() {
        if (items.size() == 0) {
            return;
        }

        int oldSelected = selected;
        int newSelected = oldSelected;
        int looped = 0;
        while (true) {
            // Walks backward with wraparound, skipping disabled items under the same stop rules as
            // selectNext.
            newSelected--;
            if (newSelected < 0) {
                newSelected = items.size() - 1;
                looped++;
            }

            if (newSelected == oldSelected || looped == 2) {
                return;
            }

            if (((MenuItem)items.elementAt(newSelected)).enabled == true) {
                break;
            }
        }

        int oldFirst = firstVisible;
        // Any move up resets the window to the top, and the check below then scrolls only if the
        // target would be out of view. So wrapping from item 0 to the last of 10 with 6 rows gives
        // firstVisible 4.
        if (newSelected < oldSelected) {
            firstVisible = 0;
        }

        if (firstVisible + visibleRows - 1 < newSelected) {
            firstVisible = newSelected - visibleRows + 1;
        }

        select(newSelected);

        if (firstVisible != oldFirst) {
            markAllDirty();
        }
    }

    /**
     * Flags the old and new rows dirty and asks the owner to repaint, so a dirty-only paint
     * redraws just those rows.
     */
    public void select(int index) {
        // deselect currently selected item
        if (selected >= 0 && selected < items.size()) {
            MenuItem item = (MenuItem)items.elementAt(selected);
            item.setHighlighted(false);
            item.dirty = true;
            owner.needsRepaint = true;
        }

        // An index out of range is still stored and saved, but then nothing is highlighted and
        // getSelectedItem returns null.
        storeSelection(index);

        // select new item
        if (selected >= 0 && selected < items.size()) {
            MenuItem item = (MenuItem)items.elementAt(selected);
            item.setHighlighted(true);
            item.dirty = true;
            owner.needsRepaint = true;
        }
    }

    /**
     * Updates the current slot index's selected element index and also it's associated scroll index. This is used by
     * both the select and restore methods.
     *
     * @param index
     *            The new selected index to save as the current slot index
     */
    public void storeSelection(int index) {
        selected = index;
        savedSelections[slot] = selected;
        // Saves the scroll position as it is at this moment, so callers set firstVisible before
        // calling this.
        savedScrolls[slot] = firstVisible;
    }

    public void markAllDirty() {
        // Forces the next dirty-only paint to redraw every item row.
        for (int i = 0; i < items.size(); i++) {
            ((MenuItem)items.elementAt(i)).dirty = true;
        }
    }

    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
        // A white fill with a black outline. Graphics.drawRect covers width + 1 by height + 1
        // pixels, so callers pass one less than the width they want the frame to cover.
        g.setColor(0xffffff);
        g.fillRect(x, y, width, height);
        g.setColor(0x000000);
        g.drawRect(x, y, width, height);
    }
}
