/*
 * Turns a pointer position into a selection: in grid mode x and y pick a cell, otherwise y picks a
 * row below the header line, offset by scrollTop. After the selection changes the canvas is
 * repainted at once and the chosen entry is activated.
 */
package unnamed;

import app.HexinMidlet;

import javax.microedition.lcdui.Canvas;

public final class ListPanel extends ListCtrl {

    public ListPanel(int cursorColour, int left, int top, int right) {
        super(cursorColour, left, top, right);
    }
    /**
     * Returns false, changing nothing, when the point lies left of, above or beyond the cells;
     * e.g. with left 0 and cellWidth 40, x 90 gives column 2.
     */
    private boolean selectGridCell(int x, int y) {
        int c = (x - this.left) / this.cellWidth;
        int r = ((y - this.top - KeypadScreen.fontHeight) - 1) / this.cellHeight;  // rows start below the header line.
        if (c >= 0 && r >= 0 && c < this.gridRows && r < this.gridColumns && y >= this.top + KeypadScreen.fontHeight + 1) {
            this.selectedIndex = (r + this.firstRow) * this.gridRows + c;
            savedIndex = this.selectedIndex;
            ((Canvas) HexinMidlet.getCanvas()).repaint();
            ((Canvas) HexinMidlet.getCanvas()).serviceRepaints();
            HexinMidlet.getCanvas().activateItem((short) this.selectedIndex);
            return true;
        }
        return false;
    }

    public final boolean computeScrollTop(int x, int y) {
        if (gridMode) {
            return selectGridCell(x, y);
        }
        if (y <= (top + lineHeight) + 1 || y >= bottom) {
            return false;
        }
        // Each row takes lineHeight plus one pixel; e.g. top 0, lineHeight 12, y 40 gives offsetY
        // 27 and row 2 before scrollTop is added.
        int offsetY = ((y - top) - lineHeight) - 1;
        int row = offsetY / (lineHeight + 1);
        row += scrollTop;
        if (paged && (HexinMidlet.getCanvas().currentItem().getFlags(0x20000) != 0x20000)) {
            pageDown();
        } else {
            savedIndex = row;
            selectedIndex = row;
            savedIndex = selectedIndex;
        }
        setSelectedIndex(selectedIndex);
        if (paged && (HexinMidlet.getCanvas().currentItem().getFlags(0x20000) == 0x20000)) {
            // paged is cleared only for this repaint and then restored.
            boolean flag = paged;
            paged = false;
            ((Canvas) HexinMidlet.getCanvas()).repaint();
            ((Canvas) HexinMidlet.getCanvas()).serviceRepaints();
            paged = flag;
        } else {
			((Canvas) HexinMidlet.getCanvas()).repaint();
			((Canvas) HexinMidlet.getCanvas()).serviceRepaints();
        }
        if (row < items.size()) {
            HexinMidlet.getCanvas().activateItem((short) row);
        }
        return true;
    }
}
