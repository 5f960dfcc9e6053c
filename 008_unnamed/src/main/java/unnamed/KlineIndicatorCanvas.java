package unnamed;

import app.HexinMidlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class KlineIndicatorCanvas extends KeypadScreen {
    private static final int[] barWidths = {1, 2, 4, 6};
    private static final int[] barSteps = {2, 4, 6, 8};    public static int zoomLevel = 1;

    public boolean cursorVisible = false;

    public boolean dirty = true;

    public boolean bottomDirty = false;

    private long dataId = 0L;

    private int visibleCount = 0;
    private int firstIndex = 0;
    private int cursorIndex = 0;
    private int pendingCount = 0;
    private int dataCount = 0;

    private int[] barXs = null;

    public long[] maxValues = null;
    public long[] minValues = null;

    private int[] lineCounts = null;
    private int[][] periods = (int[][]) null;
    public int[] seriesCounts = null;
    private long[][][] series = null;
    private int[][] seriesTypes = (int[][]) null;

    private int[] formatPrecision = null;
    private int[] formatScale = null;
    private int[][] seriesColors = (int[][]) null;
    private String[][] seriesLabels = (String[][]) null;

    public String[] periodNames = {"1", "5", "15", "30", "60", "日", "周", "月"};
    public int chartType = -1;
    public int[] panelTypes = {-1, -1};
    public int subIndicator = -1;

    public char pendingKey2 = '\0';

    public char maSelectorId = '\0';
    public char indicatorSelectorId = '\0';

    public char scaleSelectorId = '\0';

    public boolean layoutDirty = true;

    private CompressedTable quote;

    public int selectedNode = -1;

    private int selectedItemIndex = 0;

    private static int appliedMaOffset;
    private static int maOffset;
    private static int appliedArOffset;
    private static int arOffset;
    private static Image topBuffer;
    private static Image bottomBuffer;
    public int originX;
    public int originY;
    public int tooltipWidth;
    public int tooltipHeight;
    private long savedHigh = 0L;
    private long savedLow = 0L;
    public ListCtrl popup = null;

    public char[] menuItems = null;

    public char[] allMenuItems = null;
    private boolean menuOpen = false;

    private int configIndex = 0;
    private static int configOffset = 1;

    public static int[][] techParams = {
            {12, 3, 5, 10, 20}, {1, 2, 5, 10, 0}, {2, 3, 12, 26, 9}, {3, 3, 9, 3, 3}, {5, 2, 6, 12, 0}, {7, 1, 14, 0, 0}, {10, 1, 26, 0, 0},};

    private String indicatorHelp = "K线均线\n成交量均线\nMACD\nKDJ\nRSI\nWR\nVR\n";

    public final TableDecoder createPage() {
        return new CompressedTable();
    }

    public final String getStatusText() {
        return "||TEXT_COUNT=1000||KLINE_COUNT=-" + ((screenWidth - 4) / 2 + scrollToFocus());
    }

    public void onItemSelected(char key, boolean flag) {
        KeypadScreen target;
        char keyChar;
        boolean flagValue;
        switch (key) {
            case '\uffe4':
                readConfigValues();
                super.backPending = false;
                configIndex = 0;
                saveTechParams();
                saveRecord(589824, "KLINE_COUNT=-" + ((screenWidth - 4) / 2 + scrollToFocus()), false);
                HexinMidlet.getInstance().packetCounter++;
                target = this;
                keyChar = '\0';
                flagValue = true;
                super.onItemSelected(keyChar, flagValue);
                break;
            case '\uffe7':
                super.backPending = true;
                configIndex = 0;
                showConfigPage();
                repaint();
                break;
            case '\uffee':
                layoutDirty = true;
                target = this;
                keyChar = '\uffee';
                flagValue = true;
                super.onItemSelected(keyChar, flagValue);
                break;
            default:
                target = this;
                keyChar = key;
                flagValue = flag;
                super.onItemSelected(keyChar, flagValue);
                break;
        }
        if (super.viewMode == 1) {
            this.dirty = true;
            this.chartType = super.elements[super.focusIndex2].getValue(393216);
            if (this.chartType == 0) {
                this.maSelectorId = (char) findKeyInRange(super.elements[super.focusIndex2], key, 256, 263);
                this.indicatorSelectorId = (char) findKeyInRange(super.elements[super.focusIndex2], key, 1, 15);
                this.scaleSelectorId = (char) findKeyInRange(super.elements[super.focusIndex2], key, 272, 279);
            }
        }
        if (super.elements.length <= key) {
            return;
        }
        MenuEntry entry = super.elements[key];
        int count = 0;
        char[] buffer = new char[50];
        if (entry.childCount() > 0) {
            for (int i = 0; i < entry.childCount(); i++) {
                if (super.elements[entry.keys[i]].isActive()) {
                    MenuEntry child = super.elements[entry.keys[i]];
                    for (int j = 0; j < child.childCount(); j++) {
                        buffer[count++] = child.keys[j];
                    }
                }
            }
            if (count > 0) {
                this.selectedNode = key;
                this.menuItems = new char[count];
                System.arraycopy(buffer, 0, this.menuItems, 0, count);
                this.allMenuItems = this.menuItems;
                return;
            }
            this.selectedNode = -1;
        }
    }

    public boolean dispatchSoftKey(int key) {
        if (!KeypadScreen.hasFlags(super.stateFlags, 2) && key == KeypadScreen.keySoftLeft && !KeypadScreen.landscape &&
                this.selectedNode > 0) {
            this.menuOpen = true;
            handleSelect();
            repaint();
            return true;
        }
        this.menuOpen = false;
        return super.dispatchSoftKey(key);
    }

    private boolean handleMenuKey(int key) {
        if (key >= 48 && key <= 57) {
            int index;
            if ((index = key - 48 - 1) < this.menuItems.length && index >= 0) {
                this.selectedItemIndex = index;
                this.popup.selectedIndex = index;
                repaint();
                handleMenuKey(KeypadScreen.keyOk);
                return true;
            }
        } else if (key == KeypadScreen.keyUp) {
            int index;
            if (this.selectedItemIndex > 0) {
                index = this.selectedItemIndex;
            } else {
                index = this.menuItems.length;
            }
            this.selectedItemIndex = index - 1;
            this.popup.handleKey(KeypadScreen.keyUp);
        } else if (key == KeypadScreen.keyDown) {
            int index;
            if (this.menuItems.length == this.selectedItemIndex + 1) {
                index = 0;
            } else {
                index = this.selectedItemIndex + 1;
            }
            this.selectedItemIndex = index;
            this.popup.handleKey(KeypadScreen.keyDown);
        } else {
            if (key == KeypadScreen.keyOk || key == KeypadScreen.keySoftLeft) {
                if (!this.menuOpen) {
                    return false;
                }
                if (this.chartType == 0 && super.viewMode == 1) {
                    char ch = this.menuItems[this.selectedItemIndex];
                    int code = (super.elements[ch].flags | 0x50000) & 0xFFFF;
                    if (ch == this.maSelectorId || ch == this.indicatorSelectorId || ch == this.scaleSelectorId) {
                        MenuEntry[] entries;
                        char sel;
                        if (ch == this.indicatorSelectorId) {
                            entries = super.elements;
                            sel = this.indicatorSelectorId;
                        } else if (ch == this.maSelectorId) {
                            entries = super.elements;
                            sel = this.maSelectorId;
                        } else {
                            entries = super.elements;
                            sel = this.scaleSelectorId;
                        }
                        this.menuItems = entries[sel].keys;
                        handleSelect();
                        this.menuOpen = true;
                        repaint();
                        return true;
                    }
                    if (code >= 1 && code <= 15) {
                        setSubIndicator(code);
                        this.menuItems = this.allMenuItems;
                        this.menuOpen = false;
                        repaint();
                        return true;
                    }
                    if (code >= 256 && code <= 263) {
                        this.menuOpen = false;
                        onItemSelected(this.menuItems[this.selectedItemIndex], true);
                        this.menuItems = this.allMenuItems;
                        return true;
                    }
                    if (code >= 272 && code <= 279) {
                        this.menuOpen = false;
                        handleInputKey(code);
                        this.menuItems = this.allMenuItems;
                        repaint();
                        return true;
                    }
                    this.menuItems = this.allMenuItems;
                }
                this.menuOpen = false;
                onItemSelected(this.menuItems[this.selectedItemIndex], true);
                return true;
            }
            if (key == KeypadScreen.keyCancel || key == KeypadScreen.keySoftRight) {
                this.menuOpen = false;
                this.menuItems = this.allMenuItems;
            }
        }
        repaint();
        return true;
    }

    public void paint(Graphics graphics) {
        if (this.menuOpen) {
            paintDialog(graphics);
            return;
        }
        super.paint(graphics);
    }

    public final void paintDialog(Graphics graphics) {
        this.popup.paintList(graphics);
        KeypadScreen.drawSoftKeyBar(graphics, this.leftSoftText, this.rightSoftText);
    }

    public final void paintComboBox(Graphics graphics) {
    }

    public final int findKeyInRange(MenuEntry entry, int key, int low, int high) {
        if (entry.keys != null) {
            for (int i = 0; i < entry.childCount(); i++) {
                this.pendingKey2 = (char) key;
                int found;
                if ((found = findKeyInRange(super.elements[entry.keys[i]], entry.keys[i], low, high)) != -1) {
                    return found;
                }
            }
        }
        int code;
        if ((code = (super.elements[key].flags | 0x50000) & 0xFFFF) < low || code > high) return -1;
        return this.pendingKey2;
    }

    public final void paintItems(Graphics graphics) {
        switch (super.viewMode) {
            case 1:
                paintBody(graphics);
                if (!KeypadScreen.landscape) {
                    KeypadScreen.drawSoftKeyBar(graphics, this.leftSoftText, this.rightSoftText);
                }
                if (this.quote != null) {
                    drawQuote(graphics, this.quote);
                    return;
                }
                break;
            default:
                super.paintItems(graphics);
                break;
        }
    }

    public final void computeLayout() {
        super.columnBounds[0] = 2;
        super.columnBounds[1] = screenWidth - 2;
        super.rowEdges[0] = fontHeight + fontHeight + 2;
        super.rowEdges[3] = screenHeight - 4;
        if (KeypadScreen.landscape) super.rowEdges[3] = super.rowEdges[3] - (fontHeight + 1);
        super.rowEdges[1] = super.rowEdges[0] + (super.rowEdges[3] - super.rowEdges[0]) * 65 / 100;
        super.rowEdges[2] = super.rowEdges[1] + 1 + fontHeight;
    }

    private void handleCloseDialog() {
        this.maxValues = new long[2];
        this.minValues = new long[2];
        this.lineCounts = new int[2];
        this.seriesCounts = new int[2];
        this.barXs = new int[2];
        this.formatPrecision = new int[2];
        this.formatScale = new int[2];
        this.periods = new int[2][3];
        this.seriesTypes = new int[2][3];
        this.seriesColors = new int[2][3];
        this.seriesLabels = new String[2][3];
        this.series = null;
        super.leftText = "";
        appliedMaOffset = 0;
        maOffset = forwardAdjusted ? 0 : 10;
        appliedArOffset = 0;
        arOffset = backwardAdjusted ? 0 : 10;
    }

    private void resetPanel(int panel) {
        resetRange(panel);
        this.visibleCount = 0;
        this.firstIndex = 0;
        this.pendingCount = 0;
        this.dataCount = 0;
    }

    public KlineIndicatorCanvas(Display display) {
        super(display);
        loadTechParams();
        loadImages();
        KeypadScreen.overlayEnabled = true;
    }

    public synchronized void loadPage(int keyCode, char focusChar, TableDecoder page) throws Exception {
        if (page.format != 2) {
            super.loadPage(keyCode, focusChar, page);
            return;
        }
        CompressedTable table = (CompressedTable) page;

        super.lastKeyCode = keyCode;
        if (focusChar != super.focusIndex2)
            onItemSelected(focusChar, false);
        try {
            this.dirty = true;

            // Merge logic: append if same ID, else replace
            if (this.dataId == table.dataId) {
                if (this.chartType == 131072) {
                    this.quote.copyRows(table, table.firstRow, table.rowCount);
                } else {
                    this.quote.mergeRows(table);
                }
                if (this.cursorIndex == this.dataCount - 1 || !this.cursorVisible) {
                    this.cursorIndex = this.quote.rowCount - 1;
                }
            } else {
                resetPanel(0);
                this.quote = table;
                this.series = null;
                this.dataId = this.quote.dataId;
                super.stockCode = this.quote.name;
                applyMaAdjust(this.quote.records, 0, this.quote.rowCount, this.quote.primaryRecords, 0, maOffset);
                applyArAdjust(this.quote.records, 0, this.quote.rowCount, this.quote.secondaryRecords, 0, arOffset);
                this.cursorIndex = this.quote.rowCount - 1;
                this.cursorVisible = false;
                saveOrigin();
            }

            int pointCount = this.quote.rowCount;
            if (this.dataCount != pointCount) {
                setPendingCount(this.quote.horizontalPointCount);
                resizeSeries(pointCount, 0);
                resizeSeries(pointCount, 1);
            }
            this.dataCount = pointCount;

            computeSeries(this.quote, 0);
            computeSeries(this.quote, 1);
            updatePanelRange(this.quote, 0);
            updatePanelRange(this.quote, 1);
            if (this.chartType == 131072) {
                this.savedHigh = this.maxValues[0];
                this.savedLow = this.minValues[0];
                long duration = this.quote.duration;
                long max = Math.max(this.maxValues[0] - duration, duration - this.minValues[0]);
                this.maxValues[0] = duration + max;
                this.minValues[0] = duration - max;
            }
            if (this.chartType == 131072) {
                super.leftText = this.quote.label + " " + this.quote.name;
                return;
            } else if (this.chartType == 0) {
                super.leftText = this.quote.label + "-" + this.periodNames[(int) this.quote.extent];
                super.leftText = super.leftText + (landscape ? "(换)" : "(*)");
                if (landscape && (this.quote.primaryRecords != null || this.quote.secondaryRecords != null)) {
                    super.leftText = super.leftText + " - 权";
                    return;
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void resizeSeries(int count, int panel) {
        int newCount;
        if (count <= 0) {
            this.series = null;
            newCount = 0;
        } else if (count == this.dataCount) {
            return;
        } else {
            int max = Math.max(this.seriesCounts[0], this.seriesCounts[1]);
            long[][][] grown = new long[2][max][count];
            if (this.series != null) {
                for (int i4 = 0; i4 < 2; i4++) {
                    for (int i5 = 0; i5 < max; i5++) {
                        System.arraycopy(this.series[i4][i5], 0, grown[i4][i5], 0, this.series[i4][i5].length);
                    }
                }
            }
            this.series = grown;
            newCount = count;
        }
        this.dataCount = newCount;
    }

    private void setPendingCount(int count) {
        this.pendingCount = count;
        initKeyMode();
    }

    public final void setFormat(int scale, int precision, int panel) {
        this.formatScale[panel] = scale;
        this.formatPrecision[panel] = precision;
    }

    private int adjustZoom(int step, boolean absolute) {
        zoomLevel = absolute ? step : zoomLevel + step;
        if (zoomLevel >= barWidths.length) zoomLevel = barWidths.length - 1;
        initKeyMode();
        return 0 + this.visibleCount;
    }

    private void initKeyMode() {
        int width = screenWidth - 4;
        int left = super.columnBounds[0];
        int span = super.columnBounds[1] - super.columnBounds[0];
        if (this.chartType == 131072) {
            if (this.pendingCount <= 0) return;
            int max = Math.max(this.pendingCount, this.quote.rowCount);
            this.barXs = new int[max];
            int step = 100 * (width - 2) / (max - 1);
            int x = (left + 1) * 100;
            for (int i = 0; i < max; i++) {
                this.barXs[i] = (x + 50) / 100;
                if (this.barXs[i] >= span) this.barXs[i] = span;
                x += step;
            }
        } else if (this.chartType == 0) {
            this.visibleCount = (width - 2) / barSteps[zoomLevel];
            if (this.visibleCount <= 0) return;
            this.barXs = new int[this.visibleCount + 1];
            this.barXs[0] = left + barWidths[zoomLevel] / 2 + 2;
            for (int i = 1; i < this.visibleCount; i++)
                this.barXs[i] = this.barXs[i - 1] + barSteps[zoomLevel];
            this.barXs[this.visibleCount] = span;
        }
    }

    public final void onItem(MenuEntry entry) {
        handleCloseDialog();
        this.chartType = entry.getValue(393216);
        switch (this.chartType) {
            case 0:
                this.subIndicator = 1;
                setupPanel(12);
                setupPanel(this.subIndicator);
                adjustZoom(1, true);
                break;
            case 131072:
                this.subIndicator = 15;
                int panelType;
                if ((entry.flags & 0x10000) == 65536) {
                    panelType = 14;
                } else {
                    panelType = 13;
                }
                this.setupPanel(panelType);
                setupPanel(this.subIndicator);
                return;
        }
    }

    private void setupPanel(int type) {
        int[] colors = {16777215, 16776960, 11665586, 51400};
        int panel = 1;
        if (type == 13 || type == 12 || type == 14) panel = 0;
        this.panelTypes[panel] = type;
        setFormat(4, 2, 0);
        setFormat(4, 2, 1);
        int scale;
        int precision;
        String[] labels;
        int labelIndex;
        String label;
        switch (this.panelTypes[panel]) {
            case 12:
                configurePanel("KLINE", 3, 3, panel);
                this.periods[panel][0] = 5;
                this.periods[panel][1] = 10;
                this.periods[panel][2] = 20;
                this.seriesTypes[panel][0] = 512;
                this.seriesTypes[panel][1] = 512;
                this.seriesTypes[panel][2] = 512;
                this.seriesColors[panel][0] = colors[0];
                this.seriesColors[panel][1] = colors[1];
                this.seriesColors[panel][2] = colors[2];
                loadParams(0, panel);
                this.seriesLabels[panel][0] = "" + this.periods[panel][0];
                this.seriesLabels[panel][1] = "" + this.periods[panel][1];
                this.seriesLabels[panel][2] = "" + this.periods[panel][2];
                return;
            case 13:
                configurePanel("FENSHI", 2, 2, panel);
                this.periods[panel][0] = 0;
                this.periods[panel][1] = 0;
                this.seriesTypes[panel][0] = 512;
                this.seriesTypes[panel][1] = 512;
                this.seriesColors[panel][0] = colors[0];
                this.seriesColors[panel][1] = colors[1];
                this.seriesLabels[panel][0] = "最新";
                this.seriesLabels[panel][1] = "均价";
                return;
            case 1:
                configurePanel("Vol", 2, 2, panel);
                this.periods[panel][0] = 5;
                this.periods[panel][1] = 10;
                this.seriesTypes[panel][0] = 512;
                this.seriesTypes[panel][1] = 512;
                this.seriesColors[panel][0] = colors[0];
                this.seriesColors[panel][1] = colors[1];
                loadParams(1, panel);
                this.seriesLabels[panel][0] = "" + this.periods[panel][0];
                this.seriesLabels[panel][1] = "" + this.periods[panel][1];
                scale = 6;
                precision = 0;
                this.setFormat(scale, precision, panel);
                return;
            case 14:
                configurePanel("DAPANFENSHI", 2, 3, panel);
                this.periods[panel][0] = 0;
                this.periods[panel][1] = 0;
                this.seriesTypes[panel][0] = 512;
                this.seriesTypes[panel][1] = 512;
                this.seriesTypes[panel][2] = 1024;
                this.seriesColors[panel][0] = colors[0];
                this.seriesColors[panel][1] = colors[1];
                this.seriesColors[panel][2] = colors[2];
                this.seriesLabels[panel][0] = "最新";
                this.seriesLabels[panel][1] = "领先";
                return;
            case 15:
                configurePanel("Vol", 1, 1, panel);
                this.periods[panel][0] = 0;
                this.seriesTypes[panel][0] = 768;
                this.seriesColors[panel][0] = colors[0];
                this.seriesLabels[panel][0] = "分时量";
                scale = 6;
                precision = 0;
                this.setFormat(scale, precision, panel);
                return;
            case 2:
                configurePanel("MACD", 3, 3, panel);
                this.periods[panel][0] = 12;
                this.periods[panel][1] = 26;
                this.periods[panel][2] = 9;
                this.seriesTypes[panel][0] = 512;
                this.seriesTypes[panel][1] = 512;
                this.seriesTypes[panel][2] = 1024;
                this.seriesColors[panel][0] = colors[0];
                this.seriesColors[panel][1] = colors[1];
                this.seriesColors[panel][2] = colors[2];
                loadParams(2, panel);
                this.seriesLabels[panel][0] = "D";
                this.seriesLabels[panel][1] = "D";
                this.seriesLabels[panel][2] = "M";
                return;
            case 3:
                configurePanel("KDJ", 3, 3, panel);
                this.periods[panel][0] = 9;
                this.periods[panel][1] = 3;
                this.periods[panel][2] = 3;
                this.seriesTypes[panel][0] = 512;
                this.seriesTypes[panel][1] = 512;
                this.seriesTypes[panel][2] = 512;
                this.seriesColors[panel][0] = colors[0];
                this.seriesColors[panel][1] = colors[1];
                this.seriesColors[panel][2] = colors[2];
                loadParams(3, panel);
                this.seriesLabels[panel][0] = "K";
                this.seriesLabels[panel][1] = "D";
                labels = this.seriesLabels[panel];
                labelIndex = 2;
                label = "J";
                break;
            case 5:
                configurePanel("RSI", 2, 2, panel);
                this.periods[panel][0] = 6;
                this.periods[panel][1] = 12;
                this.seriesTypes[panel][0] = 512;
                this.seriesTypes[panel][1] = 512;
                this.seriesColors[panel][0] = colors[0];
                this.seriesColors[panel][1] = colors[1];
                loadParams(4, panel);
                this.seriesLabels[panel][0] = "" + this.periods[panel][0] + "RSI";
                labels = this.seriesLabels[panel];
                labelIndex = 1;
                label = "" + this.periods[panel][1] + "RSI";
                break;
            case 7:
                configurePanel("W&R", 1, 1, panel);
                this.periods[panel][0] = 14;
                this.seriesTypes[panel][0] = 512;
                this.seriesColors[panel][0] = colors[0];
                loadParams(5, panel);
                labels = this.seriesLabels[panel];
                labelIndex = 0;
                label = "W&R";
                break;
            case 10:
                configurePanel("VR", 1, 1, panel);
                this.periods[panel][0] = 26;
                this.seriesTypes[panel][0] = 512;
                this.seriesColors[panel][0] = colors[0];
                loadParams(6, panel);
                labels = this.seriesLabels[panel];
                labelIndex = 0;
                label = "VR";
                break;
            default:
                return;
        }
        labels[labelIndex] = label;
        scale = 2;
        precision = 2;
        this.setFormat(scale, precision, panel);
    }

    private void configurePanel(String text, int lineCount, int seriesCount, int panel) {
        super.rightText = text;
        if (lineCount > 0) {
            this.lineCounts[panel] = lineCount;
            for (int i = 0; i < this.lineCounts[panel]; i++)
                this.periods[panel][i] = 0;
        }
        if (seriesCount > 0)
            this.seriesCounts[panel] = seriesCount;
    }

    private void refresh() {
        if (this.quote == null) return;
        initKeyMode();
        updatePanelRange(this.quote, 0);
        updatePanelRange(this.quote, 1);
        this.dirty = true;
        repaint();
    }

    private void resetRange(int panel) {
        this.minValues[panel] = Integer.MAX_VALUE;
        this.maxValues[panel] = -2147483647L;
    }

    private void updateRange(long[] values, int start, int end, int panel) {
        for (int i = start; i < end; i++) {
            if (values[i] == Integer.MAX_VALUE) continue;
            if (values[i] > this.maxValues[panel])
                this.maxValues[panel] = values[i];
            if (values[i] < this.minValues[panel])
                this.minValues[panel] = values[i];
        }
    }

    private void updatePanelRange(CompressedTable table, int panel) {
        resetRange(panel);
        long[][] records = table.records;
        int startIndex = 0;
        int pointCount = table.rowCount;
        if (this.panelTypes[panel] == 13 || this.panelTypes[panel] == 14 || this.panelTypes[panel] == 15) {
            int lineCount = this.seriesCounts[panel];
            if (this.panelTypes[panel] == 14) lineCount--;
            for (int i = 0; i < lineCount; i++)
                if (i < 1 || table.columnCount == 5)
                    updateRange(this.series[panel][i], 0, pointCount, panel);
            if (this.panelTypes[panel] == 15) this.minValues[1] = 0L;
            return;
        }
        int firstPoint = computeFirstIndex();
        switch (this.panelTypes[panel]) {
            case 12:
                for (int i = firstPoint; i < pointCount; i++) {
                    if (records[i][3] > this.maxValues[0] && records[i][3] != Integer.MAX_VALUE)
                        this.maxValues[0] = records[i][3];
                    if (records[i][4] < this.minValues[0] && records[i][4] != -2147483647L)
                        this.minValues[0] = records[i][4];
                }
                return;
            case 1:
                this.minValues[panel] = 0L;
                for (int i = firstPoint; i < pointCount; i++) {
                    long[] maxArr = this.maxValues;
                    long[] src;
                    int srcIdx;
                    if (records[i][0] > this.maxValues[1]) {
                        src = records[i];
                        srcIdx = 0;
                    } else {
                        src = this.maxValues;
                        srcIdx = 1;
                    }
                    maxArr[1] = src[srcIdx];
                    long[] minArr = this.minValues;
                    long[] src2;
                    int srcIdx2;
                    if (records[i][0] < this.minValues[1]) {
                        src2 = records[i];
                        srcIdx2 = 0;
                    } else {
                        src2 = this.minValues;
                        srcIdx2 = 1;
                    }
                    minArr[1] = src2[srcIdx2];
                }
                return;
            default:
                for (int i = 0; i < this.seriesCounts[panel]; i++)
                    updateRange(this.series[panel][i], firstPoint, pointCount, panel);
                return;
        }
    }

    private static long exponentialMean(long current, long period, long prev) {
        return (2L * current + (period - 1L) * prev) / (period + 1L);
    }

    private static long smoothedAverage(long value, long period, long weight, long prev) {
        return (weight * value + (period - weight) * prev) / period;
    }

    private synchronized void computeSeries(CompressedTable table, int panel) {
        if (table == null) return;
        resetRange(panel);
        long[][] records = table.records;
        int pointCount = table.rowCount;
        try {
            if (this.panelTypes[panel] == 13 || this.panelTypes[panel] == 14 || this.panelTypes[panel] == 15) {
                long total = 0L;
                long prevClose = 0L;
                if (this.panelTypes[panel] == 15) {
                    for (int i = 0; i < pointCount; i++) {
                        long[] target;
                        int idx;
                        long value;
                        if (i > 0) {
                            target = this.series[panel][0];
                            idx = i;
                            value = records[i][0] - records[i - 1][0];
                        } else {
                            target = this.series[panel][0];
                            idx = i;
                            value = records[i][0];
                        }
                        target[idx] = value;
                    }
                    return;
                } else if (this.panelTypes[panel] == 13) {
                    for (int i = 0; i < pointCount; i++) {
                        long[] target;
                        int idx;
                        long h;
                        long[] src;
                        int srcIdx;
                        if (records[i][0] - prevClose == 0L && records[i][2] == 0L) {
                            if (i == 0) {
                                target = this.series[panel][0];
                                idx = i;
                                h = table.duration;
                            } else {
                                target = this.series[panel][0];
                                idx = i;
                                src = this.series[panel][0];
                                srcIdx = i - 1;
                                h = src[srcIdx];
                            }
                        } else {
                            target = this.series[panel][0];
                            idx = i;
                            src = records[i];
                            srcIdx = 2;
                            h = src[srcIdx];
                        }
                        target[idx] = h;
                        prevClose = records[i][0];
                        total = i == 0 ? records[i][2] * records[i][0] : total + records[i][2] * (records[i][0] - records[i - 1][0]);
                        long[] target2;
                        int idx2;
                        long avg;
                        if (records[i][0] == 0L) {
                            target2 = this.series[panel][1];
                            idx2 = i;
                            avg = table.duration;
                        } else {
                            target2 = this.series[panel][1];
                            idx2 = i;
                            avg = total / records[i][0];
                        }
                        target2[idx2] = avg;
                    }
                    return;
                } else {
                    for (int i = 0; i < pointCount; i++) {
                        long[] target;
                        int idx;
                        long h;
                        long[] src;
                        int srcIdx;
                        if (records[i][0] - 0L == 0L && records[i][2] == 0L) {
                            if (i == 0) {
                                target = this.series[panel][0];
                                idx = i;
                                h = table.duration;
                            } else {
                                target = this.series[panel][0];
                                idx = i;
                                src = this.series[panel][0];
                                srcIdx = i - 1;
                                h = src[srcIdx];
                            }
                        } else {
                            target = this.series[panel][0];
                            idx = i;
                            src = records[i];
                            srcIdx = 2;
                            h = src[srcIdx];
                        }
                        target[idx] = h;
                        if (table.columnCount == 5) {
                            long[] target3;
                            int idx3;
                            long value3;
                            if (records[i][3] == 0L) {
                                if (i == 0) {
                                    target3 = this.series[panel][1];
                                    idx3 = i;
                                    value3 = records[i][2];
                                } else {
                                    target3 = this.series[panel][1];
                                    idx3 = i;
                                    value3 = this.series[panel][1][i - 1];
                                }
                            } else {
                                target3 = this.series[panel][1];
                                idx3 = i;
                                value3 = (records[i][3] + 10000L) * table.duration / 10000L;
                            }
                            target3[idx3] = value3;
                        }
                        if (table.columnCount == 5)
                            this.series[panel][2][i] = records[i][4] / 100L;
                    }
                    return;
                }
            } else {
                switch (this.panelTypes[panel]) {
                    case 5: {
                        long gainSum = 0L;
                        long lossSum = 0L;
                        long gainSum2 = 0L;
                        long lossSum2 = 0L;
                        long avgGain1 = 0L;
                        long avgLoss1 = 0L;
                        long avgGain2 = 0L;
                        long avgLoss2 = 0L;
                        for (int i = 0; i < pointCount; i++) {
                            long[] target;
                            int idx;
                            long value;
                            if (i == 0) {
                                this.series[panel][0][i] = Integer.MAX_VALUE;
                                target = this.series[panel][1];
                                idx = i;
                                value = Integer.MAX_VALUE;
                            } else {
                                long[] target1;
                                int idx1;
                                long value1;
                                if (i < this.periods[panel][0]) {
                                    if (records[i][5] > records[i - 1][5])
                                        gainSum += records[i][5] - records[i - 1][5];
                                    else if (records[i][5] < records[i - 1][5]) lossSum += records[i - 1][5] - records[i][5];
                                    target1 = this.series[panel][0];
                                    idx1 = i;
                                    value1 = Integer.MAX_VALUE;
                                } else {
                                    if (i == this.periods[panel][0]) {
                                        if (records[i][5] > records[i - 1][5])
                                            gainSum += records[i][5] - records[i - 1][5];
                                        else if (records[i][5] < records[i - 1][5]) lossSum += records[i - 1][5] - records[i][5];
                                        avgGain1 = gainSum * 10L / this.periods[panel][0];
                                        avgLoss1 = lossSum * 10L / this.periods[panel][0];
                                        if (avgGain1 + avgLoss1 != 0L) {
                                            target1 = this.series[panel][0];
                                            idx1 = i;
                                            value1 = (gainSum * 100000L / (gainSum + lossSum) + 5L) / 10L;
                                        } else {
                                            target1 = this.series[panel][0];
                                            idx1 = i;
                                            value1 = 0L;
                                        }
                                    } else {
                                        long scaledGain;
                                        long scaledLoss;
                                        long scaledLoss2;
                                        if (records[i][5] > records[i - 1][5]) {
                                            scaledGain = avgGain1 * (this.periods[panel][0] - 1) + (records[i][5] - records[i - 1][5]) * 10L;
                                            scaledLoss = scaledGain;
                                            scaledLoss2 = avgLoss1 * (this.periods[panel][0] - 1);
                                        } else if (records[i][5] < records[i - 1][5]) {
                                            scaledLoss = avgGain1 * (this.periods[panel][0] - 1);
                                            scaledLoss2 = avgLoss1 * (this.periods[panel][0] - 1) + (records[i - 1][5] - records[i][5]) * 10L;
                                        } else {
                                            scaledGain = avgGain1 * (this.periods[panel][0] - 1);
                                            scaledLoss = scaledGain;
                                            scaledLoss2 = avgLoss1 * (this.periods[panel][0] - 1);
                                        }
                                        long tailLoss = scaledLoss2;
                                        avgGain1 = scaledLoss / this.periods[panel][0];
                                        avgLoss1 = tailLoss / this.periods[panel][0];
                                        if (avgGain1 + avgLoss1 != 0L) {
                                            target1 = this.series[panel][0];
                                            idx1 = i;
                                            value1 = (avgGain1 * 100000L / (avgGain1 + avgLoss1) + 5L) / 10L;
                                        } else {
                                            target1 = this.series[panel][0];
                                            idx1 = i;
                                            value1 = 0L;
                                        }
                                    }
                                }
                                target1[idx1] = value1;
                                if (i < this.periods[panel][1]) {
                                    if (records[i][5] > records[i - 1][5])
                                        gainSum2 += records[i][5] - records[i - 1][5];
                                    else if (records[i][5] < records[i - 1][5]) lossSum2 += records[i - 1][5] - records[i][5];
                                    target = this.series[panel][1];
                                    idx = i;
                                    value = Integer.MAX_VALUE;
                                } else {
                                    if (i == this.periods[panel][1]) {
                                        if (records[i][5] > records[i - 1][5])
                                            gainSum2 += records[i][5] - records[i - 1][5];
                                        else if (records[i][5] < records[i - 1][5]) lossSum2 += records[i - 1][5] - records[i][5];
                                        avgGain2 = gainSum2 * 10L / this.periods[panel][1];
                                        avgLoss2 = lossSum2 * 10L / this.periods[panel][1];
                                        if (avgGain2 + avgLoss2 != 0L) {
                                            target = this.series[panel][1];
                                            idx = i;
                                            value = (gainSum2 * 100000L / (gainSum2 + lossSum2) + 5L) / 10L;
                                        } else {
                                            target = this.series[panel][1];
                                            idx = i;
                                            value = 0L;
                                        }
                                    } else {
                                        long scaledGain;
                                        long scaledLoss;
                                        long scaledLoss2;
                                        if (records[i][5] > records[i - 1][5]) {
                                            scaledGain = avgGain2 * (this.periods[panel][1] - 1) + (records[i][5] - records[i - 1][5]) * 10L;
                                            scaledLoss = scaledGain;
                                            scaledLoss2 = avgLoss2 * (this.periods[panel][1] - 1);
                                        } else if (records[i][5] < records[i - 1][5]) {
                                            scaledLoss = avgGain2 * (this.periods[panel][1] - 1);
                                            scaledLoss2 = avgLoss2 * (this.periods[panel][1] - 1) + (records[i - 1][5] - records[i][5]) * 10L;
                                        } else {
                                            scaledGain = avgGain2 * (this.periods[panel][1] - 1);
                                            scaledLoss = scaledGain;
                                            scaledLoss2 = avgLoss2 * (this.periods[panel][1] - 1);
                                        }
                                        long tailLoss = scaledLoss2;
                                        avgGain2 = scaledLoss / this.periods[panel][1];
                                        avgLoss2 = tailLoss / this.periods[panel][1];
                                        if (avgGain2 + avgLoss2 != 0L) {
                                            target = this.series[panel][1];
                                            idx = i;
                                            value = (avgGain2 * 100000L / (avgGain2 + avgLoss2) + 5L) / 10L;
                                        } else {
                                            target = this.series[panel][1];
                                            idx = i;
                                            value = 0L;
                                        }
                                    }
                                }
                            }
                            target[idx] = value;
                        }
                        return;
                    }
                    case 7: {
                        long hi = 0L;
                        long lo = 0L;
                        for (int i = 0; i < this.seriesCounts[panel]; i++) {
                            if (this.periods[panel][i] <= 0) {
                                for (int j = 0; j < pointCount; j++)
                                    this.series[panel][i][j] = Integer.MAX_VALUE;
                            } else {
                                for (int j = 0; j < pointCount; j++) {
                                    long[] target;
                                    int idx;
                                    long value;
                                    if (j < this.periods[panel][i] - 1) {
                                        target = this.series[panel][i];
                                        idx = j;
                                        value = Integer.MAX_VALUE;
                                    } else {
                                        for (int k = j + 1 - this.periods[panel][i]; k <= j; k++) {
                                            if (k == j + 1 - this.periods[panel][i]) {
                                                hi = records[k][3];
                                            } else {
                                                if (hi < records[k][3]) hi = records[k][3];
                                                if (lo <= records[k][4]) continue;
                                            }
                                            lo = records[k][4];
                                        }
                                        if (hi != lo) {
                                            target = this.series[panel][i];
                                            idx = j;
                                            value = (hi - records[j][5]) * 10000L / (hi - lo);
                                        } else {
                                            target = this.series[panel][i];
                                            idx = j;
                                            value = 0L;
                                        }
                                    }
                                    target[idx] = value;
                                }
                            }
                        }
                        return;
                    }
                    case 10:
                        for (int j = 0; j < pointCount; j++) {
                            long[] target;
                            int idx;
                            long value;
                            if (j < this.periods[panel][0]) {
                                target = this.series[panel][0];
                                idx = j;
                                value = Integer.MAX_VALUE;
                            } else {
                                long upVol = 0L;
                                long downVol = 0L;
                                long flatVol = 0L;
                                for (int k = j + 1 - this.periods[panel][0]; k <= j; k++) {
                                    if (records[k][5] > records[k - 1][5])
                                        upVol += records[k][0];
                                    else if (records[k][5] < records[k - 1][5])
                                        downVol += records[k][0];
                                    else
                                        flatVol += records[k][0];
                                }
                                if (downVol + flatVol / 2L != 0L) {
                                    target = this.series[panel][0];
                                    idx = j;
                                    value = (upVol + flatVol / 2L) * 10000L / (downVol + flatVol / 2L);
                                } else {
                                    target = this.series[panel][0];
                                    idx = j;
                                    value = 0L;
                                }
                            }
                            target[idx] = value;
                        }
                        return;
                    case 12:
                        for (int i = 0; i < this.seriesCounts[panel]; i++) {
                            if (this.periods[panel][i] > 0) {
                                long runSum = 0L;
                                for (int j = 0; j < pointCount; j++) {
                                    long nextSum;
                                    if (j < this.periods[panel][i] - 1) {
                                        this.series[panel][i][j] = Integer.MAX_VALUE;
                                        nextSum = runSum + records[j][5];
                                    } else {
                                        long windowSum = runSum + records[j][5];
                                        this.series[panel][i][j] = windowSum / this.periods[panel][i];
                                        nextSum = windowSum - records[j + 1 - this.periods[panel][i]][5];
                                    }
                                    runSum = nextSum;
                                }
                            }
                        }
                        return;
                    case 1: {
                        long runSum = 0L;
                        for (int i = 0; i < this.seriesCounts[panel]; i++) {
                            if (this.periods[panel][i] > 0) {
                                runSum = 0L;
                                for (int j = 0; j < pointCount; j++) {
                                    long nextSum;
                                    if (j < this.periods[panel][i] - 1) {
                                        this.series[panel][i][j] = Integer.MAX_VALUE;
                                        nextSum = runSum + records[j][0];
                                    } else {
                                        long windowSum = runSum + records[j][0];
                                        this.series[panel][i][j] = windowSum / this.periods[panel][i];
                                        nextSum = windowSum - records[j + 1 - this.periods[panel][i]][0];
                                    }
                                    runSum = nextSum;
                                }
                            }
                        }
                        return;
                    }
                    case 2: {
                        long fast = 0L;
                        long slow = 0L;
                        long signal = 0L;
                        for (int i = 0; i < pointCount; i++) {
                            long diff;
                            long period;
                            long prevSignal;
                            if (i > 0) {
                                fast = exponentialMean(records[i][5], this.periods[panel][0], fast);
                                slow = exponentialMean(records[i][5], this.periods[panel][1], slow);
                                diff = fast - slow;
                                period = this.periods[panel][2];
                                prevSignal = signal;
                            } else {
                                fast = exponentialMean(records[i][5], this.periods[panel][0], records[i][5]);
                                slow = exponentialMean(records[i][5], this.periods[panel][1], records[i][5]);
                                diff = fast - slow;
                                period = this.periods[panel][2];
                                prevSignal = fast - slow;
                            }
                            signal = exponentialMean(diff, period, prevSignal);
                            this.series[panel][0][i] = fast - slow;
                            this.series[panel][1][i] = signal;
                            this.series[panel][2][i] = 2L * (this.series[panel][0][i] - this.series[panel][1][i]);
                        }
                        return;
                    }
                    case 3: {
                        long hi = 0L;
                        long lo = 0L;
                        long unusedL = 0L;
                        for (int i = 0; i < pointCount; i++) {
                            long[] target;
                            int idx;
                            long l3;
                            long l4;
                            long l5;
                            long l6;
                            if (i == 0) {
                                long ratio = records[i][3] != records[i][4] ? (records[i][5] - records[i][4]) * 10000L / (records[i][3] - records[i][4]) : 0L;
                                this.series[panel][0][i] = smoothedAverage(ratio, this.periods[panel][1], 1L, 0L);
                                target = this.series[panel][1];
                                idx = i;
                                l3 = this.series[panel][0][i];
                                l4 = this.periods[panel][2];
                                l5 = 1L;
                                l6 = 0L;
                            } else {
                                long ratio;
                                if (i <= this.periods[panel][0] - 1) {
                                    for (int k = 0; k <= i; k++) {
                                        if (k == 0) {
                                            hi = records[k][3];
                                        } else {
                                            if (hi < records[k][3]) {
                                                hi = records[k][3];
                                            }
                                            if (lo <= records[k][4]) {
                                                continue;
                                            }
                                        }
                                        lo = records[k][4];
                                    }
                                    ratio = hi != lo ? (records[i][5] - lo) * 10000L / (hi - lo) : 0L;
                                } else {
                                    for (int k = i + 1 - this.periods[panel][0]; k <= i; k++) {
                                        if (k == i + 1 - this.periods[panel][0]) {
                                            hi = records[k][3];
                                        } else {
                                            if (hi < records[k][3]) {
                                                hi = records[k][3];
                                            }
                                            if (lo <= records[k][4]) {
                                                continue;
                                            }
                                        }
                                        lo = records[k][4];
                                    }
                                    ratio = hi != lo ? (records[i][5] - lo) * 10000L / (hi - lo) : 0L;
                                }
                                this.series[panel][0][i] = smoothedAverage(ratio, this.periods[panel][1], 1L, this.series[panel][0][i - 1]);
                                target = this.series[panel][1];
                                idx = i;
                                l3 = this.series[panel][0][i];
                                l4 = this.periods[panel][2];
                                l5 = 1L;
                                l6 = this.series[panel][1][i - 1];
                            }
                            target[idx] = smoothedAverage(l3, l4, l5, l6);
                            this.series[panel][2][i] = 3L * this.series[panel][0][i] - 2L * this.series[panel][1][i];
                        }
                        return;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    // Moves prices between adjustment modes; the mode follows from the offset difference.
    private void applyMaAdjust(long[][] records, int start, int end, long[][] adjust, int fromOffset, int toOffset) {
        if (records == null || adjust == null) return;
        int length = adjust[0].length;
        int mode;
        long[][] recs2;
        int start2;
        int end2;
        long[][] adj2;
        int from2;
        int to2;
        switch (mode = toOffset - fromOffset) {
            case -10:
                for (int col = 0; col < length; col++) {
                    long key = adjust[0][col];
                    for (int row = start; row < end; row++) {
                        long keyValue;
                        if ((keyValue = records[row][1]) > 100000000L) keyValue = keyValue / 10000L + 19900000L;
                        if (key > keyValue) {
                            records[row][2] = records[row][2] * (10000L + adjust[4][col] + adjust[3][col]) / 10000L + (adjust[2][col] - adjust[1][col] * adjust[3][col]);
                            records[row][3] = records[row][3] * (10000L + adjust[4][col] + adjust[3][col]) / 10000L + (adjust[2][col] - adjust[1][col] * adjust[3][col]);
                            records[row][4] = records[row][4] * (10000L + adjust[4][col] + adjust[3][col]) / 10000L + (adjust[2][col] - adjust[1][col] * adjust[3][col]);
                            records[row][5] = records[row][5] * (10000L + adjust[4][col] + adjust[3][col]) / 10000L + (adjust[2][col] - adjust[1][col] * adjust[3][col]);
                        }
                    }
                }
                break;
            case -9:
                applyMaAdjust(records, start, end, adjust, 10, 0);
                recs2 = records;
                start2 = start;
                end2 = end;
                adj2 = adjust;
                from2 = 0;
                to2 = 1;
                this.applyMaAdjust(recs2, start2, end2, adj2, from2, to2);
                break;
            case 1:
                for (int col = length - 1; col >= 0; col--) {
                    long key = adjust[0][col];
                    for (int row = start; row < end; row++) {
                        long keyValue;
                        if ((keyValue = records[row][1]) > 100000000L) keyValue = keyValue / 10000L + 19900000L;
                        if (key <= keyValue) {
                            records[row][2] = (records[row][2] * (10000L + adjust[4][col] + adjust[3][col]) - adjust[1][col] * adjust[3][col] + adjust[2][col]) / 10000L;
                            records[row][3] = (records[row][3] * (10000L + adjust[4][col] + adjust[3][col]) - adjust[1][col] * adjust[3][col] + adjust[2][col]) / 10000L;
                            records[row][4] = (records[row][4] * (10000L + adjust[4][col] + adjust[3][col]) - adjust[1][col] * adjust[3][col] + adjust[2][col]) / 10000L;
                            records[row][5] = (records[row][5] * (10000L + adjust[4][col] + adjust[3][col]) - adjust[1][col] * adjust[3][col] + adjust[2][col]) / 10000L;
                        }
                    }
                }
                break;
            case 9:
                applyMaAdjust(records, start, end, adjust, 1, 0);
                recs2 = records;
                start2 = start;
                end2 = end;
                adj2 = adjust;
                from2 = 0;
                to2 = 10;
                this.applyMaAdjust(recs2, start2, end2, adj2, from2, to2);
                break;
            case 10:
                for (int col = length - 1; col >= 0; col--) {
                    long key = adjust[0][col];
                    for (int row = end - 1; row >= start; row--) {
                        long keyValue;
                        if ((keyValue = records[row][1]) > 100000000L) keyValue = keyValue / 10000L + 19900000L;
                        if (key > keyValue) {
                            records[row][2] = (records[row][2] + adjust[1][col] * adjust[3][col] - adjust[2][col]) * 10000L / (10000L + adjust[4][col] + adjust[3][col]);
                            records[row][3] = (records[row][3] + adjust[1][col] * adjust[3][col] - adjust[2][col]) * 10000L / (10000L + adjust[4][col] + adjust[3][col]);
                            records[row][4] = (records[row][4] + adjust[1][col] * adjust[3][col] - adjust[2][col]) * 10000L / (10000L + adjust[4][col] + adjust[3][col]);
                            records[row][5] = (records[row][5] + adjust[1][col] * adjust[3][col] - adjust[2][col]) * 10000L / (10000L + adjust[4][col] + adjust[3][col]);
                        }
                    }
                }
                break;
            default:
                break;
        }
        appliedMaOffset = toOffset;
    }

    private static void applyArAdjust(long[][] records, int start, int end, long[][] adjust, int fromOffset, int toOffset) {
        if (records == null || adjust == null) return;
        int length = adjust[0].length;
        int mode = toOffset - fromOffset;
        long unusedL = 0L;
        switch (mode) {
            case -10:
                for (int col = 0; col < length; col++) {
                    long key = adjust[0][col];
                    for (int row = start; row < end; row++) {
                        long keyValue;
                        if ((keyValue = records[row][1]) > 100000000L) keyValue = keyValue / 10000L + 19900000L;
                        if (key > keyValue) {
                            records[row][2] = records[row][2] * (10000L + adjust[2][col]) / 10000L + adjust[1][col];
                            records[row][3] = records[row][3] * (10000L + adjust[2][col]) / 10000L + adjust[1][col];
                            records[row][4] = records[row][4] * (10000L + adjust[2][col]) / 10000L + adjust[1][col];
                            records[row][5] = records[row][5] * (10000L + adjust[2][col]) / 10000L + adjust[1][col];
                        }
                    }
                }
                break;
            case 10:
                for (int col = length - 1; col >= 0; col--) {
                    long key = adjust[0][col];
                    for (int row = end - 1; row >= start; row--) {
                        long keyValue;
                        if ((keyValue = records[row][1]) > 100000000L) keyValue = keyValue / 10000L + 19900000L;
                        if (key > keyValue) {
                            records[row][2] = (records[row][2] - adjust[1][col]) * 10000L / (10000L + adjust[2][col]);
                            records[row][3] = (records[row][3] - adjust[1][col]) * 10000L / (10000L + adjust[2][col]);
                            records[row][4] = (records[row][4] - adjust[1][col]) * 10000L / (10000L + adjust[2][col]);
                            records[row][5] = (records[row][5] - adjust[1][col]) * 10000L / (10000L + adjust[2][col]);
                        }
                    }
                }
                break;
            default:
                break;
        }
        appliedArOffset = toOffset;
    }

    public final void handleInputKey(int key) {
        switch (key) {
            case 272:
                maOffset = 0;
                forwardAdjusted = true;
                applyMaAdjust(this.quote.records, 0, this.quote.rowCount, this.quote.primaryRecords, appliedMaOffset, maOffset);
                break;
            case 273:
                maOffset = 10;
                forwardAdjusted = false;
                applyMaAdjust(this.quote.records, 0, this.quote.rowCount, this.quote.primaryRecords, appliedMaOffset, maOffset);
                break;
            case 276:
                arOffset = 0;
                backwardAdjusted = true;
                applyArAdjust(this.quote.records, 0, this.quote.rowCount, this.quote.secondaryRecords, appliedArOffset, arOffset);
                break;
            case 277:
                arOffset = 10;
                backwardAdjusted = false;
                applyArAdjust(this.quote.records, 0, this.quote.rowCount, this.quote.secondaryRecords, appliedArOffset, arOffset);
                break;
            default:
                break;
        }
        computeSeries(this.quote, 0);
        computeSeries(this.quote, 1);
        updatePanelRange(this.quote, 0);
        updatePanelRange(this.quote, 1);
        this.dirty = true;
    }

    public final void drawGrid(Graphics graphics, int panel) {
        graphics.setColor(16711680);
        graphics.setStrokeStyle(0);
        int flag = currentItem().getValue(393216) == 0 ? 1 : 0;
        int rows = panel == 0 ? (flag != 0 ? 4 : 2) : 2;
        int cols = panel == 0 ? (flag != 0 ? 1 : 4) : (flag != 0 ? 1 : 4);
        int left = super.columnBounds[0];
        int top = super.rowEdges[panel * 2];
        int right = super.columnBounds[1];
        int bottom = super.rowEdges[panel * 2 + 1];
        int width = right - left;
        int height = bottom - top;
        graphics.drawRect(left, top, width, height);
        graphics.setStrokeStyle(flag != 0 ? 1 : 0);
        int rowStep = height / rows;
        int y = top + rowStep;
        for (int r = 0; r < rows - 1; r++) {
            graphics.drawLine(left, y, right, y);
            y += rowStep;
        }
        int colStep = width / cols;
        int x = left + colStep;
        for (int c = 0; c < cols - 1; c++) {
            graphics.setStrokeStyle(c % 2 != 0 ? 0 : 1);
            graphics.drawLine(x, top + 1, x, bottom);
            x += colStep;
        }
        graphics.setStrokeStyle(0);
    }

    public final void drawPanelGrid(Graphics graphics, int panel) {
        graphics.setColor(16711680);
        graphics.setStrokeStyle(0);
        int flag = currentItem().getValue(393216) == 0 ? 1 : 0;
        int rows = panel == 0 ? (flag != 0 ? 4 : 2) : 2;
        int cols = panel == 0 ? (flag != 0 ? 1 : 4) : (flag != 0 ? 1 : 4);
        int left = super.columnBounds[0];
        int right = super.columnBounds[1];
        int height = super.rowEdges[panel * 2 + 1] - super.rowEdges[panel * 2];
        int width = right - left;
        int panelHeight = height - 0;
        graphics.drawRect(left, 0, width, panelHeight);
        graphics.setStrokeStyle(flag != 0 ? 1 : 0);
        int rowStep = panelHeight / rows;
        int y = 0 + rowStep;
        for (int r = 0; r < rows - 1; r++) {
            graphics.drawLine(left, y, right, y);
            y += rowStep;
        }
        int colStep = width / cols;
        int x = left + colStep;
        for (int c = 0; c < cols - 1; c++) {
            graphics.setStrokeStyle(c % 2 != 0 ? 0 : 1);
            graphics.drawLine(x, 1, x, height);
            x += colStep;
        }
        graphics.setStrokeStyle(0);
    }

    public final void loadImages() {
        computeLayout();
        topBuffer = Image.createImage(screenWidth, super.rowEdges[1] - super.rowEdges[0]);
        bottomBuffer = Image.createImage(screenWidth, super.rowEdges[3] - super.rowEdges[2]);
    }

    private void drawQuote(Graphics graphics, CompressedTable table) {
        if (!landscape && (super.stateFlags & 4) != 0) {
            super.stateFlags |= 1;
            super.stateFlags &= -5;
            HexinMidlet.scheduleCancel(2);
        }
        int stage = 0;
        try {
            synchronized (table) {
                stage = 1;
                if (this.layoutDirty) {
                    loadImages();
                    this.layoutDirty = false;
                }
                stage = 2;
                if (topBuffer != null && bottomBuffer != null && this.series != null) {
                    Graphics graphics1;
                    if (this.dirty) {
                        stage = 3;
                        Graphics graphics2 = topBuffer.getGraphics();
                        Graphics graphics3 = bottomBuffer.getGraphics();
                        graphics2.setColor(0);
                        graphics3.setColor(0);
                        graphics2.fillRect(0, 0, topBuffer.getWidth(), topBuffer.getHeight());
                        graphics3.fillRect(0, 0, bottomBuffer.getWidth(), bottomBuffer.getHeight());
                        stage = 4;
                        drawPanelGrid(graphics2, 0);
                        drawPanelGrid(graphics3, 1);
                        if (this.chartType == 0) {
                            drawCandles(graphics2, table, this.firstIndex, this.dataCount, 0);
                            if (this.panelTypes[1] == 1)
                                drawVolumeBars(graphics3, table, this.firstIndex, this.dataCount, 1);
                        }
                        stage = 5;
                        drawSeries(graphics2, this.firstIndex, this.dataCount, 0);
                        stage = 10;
                        graphics1 = graphics3;
                        this.drawSeries(graphics1, this.firstIndex, this.dataCount, 1);
                    } else if (this.bottomDirty) {
                        stage = 6;
                        Graphics graphics2 = bottomBuffer.getGraphics();
                        graphics2.setColor(0);
                        graphics2.fillRect(0, 0, bottomBuffer.getWidth(), bottomBuffer.getHeight());
                        drawPanelGrid(graphics2, 1);
                        if (this.panelTypes[1] == 1)
                            drawVolumeBars(graphics2, table, this.firstIndex, this.dataCount, 1);
                        graphics1 = graphics2;
                        this.drawSeries(graphics1, this.firstIndex, this.dataCount, 1);
                    }
                    stage = 7;
                    graphics.drawImage(Image.createImage(topBuffer), 0, super.rowEdges[0], 20);
                    graphics.drawImage(Image.createImage(bottomBuffer), 0, super.rowEdges[2], 20);
                    stage = 8;
                    if (this.chartType == 0) {
                        drawKlineInfo(graphics);
                    } else if (this.chartType == 131072) {
                        paintAll(graphics);
                    }
                    this.dirty = false;
                    this.bottomDirty = false;
                }
            }
        } catch (Exception ex) {
            showMessage("error", "" + stage);
        }
    }

    private void drawCandles(Graphics graphics, CompressedTable table, int startIdx, int endIdx, int panel) {
        long highValue = this.maxValues[0];
        long lowValue = this.minValues[0];
        if (highValue == lowValue) return;
        int barWidth;
        int halfWidth = (barWidth = barWidths[zoomLevel]) / 2;
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        int panelHeight = super.rowEdges[panel * 2 + 1] - super.rowEdges[panel * 2];
        int spare5 = 0;
        for (int i = startIdx; i < endIdx; i++) {
            int pos;
            if ((pos = i - startIdx) < 0) continue;
            if (pos > this.visibleCount) return;
            int yHigh = scaleValue(table.records[i][2], highValue, lowValue, 0, panelHeight - fontHeight);
            int yLow = scaleValue(table.records[i][3], highValue, lowValue, 0, panelHeight - fontHeight);
            int yOpen = scaleValue(table.records[i][4], highValue, lowValue, 0, panelHeight - fontHeight);
            int yClose = scaleValue(table.records[i][5], highValue, lowValue, 0, panelHeight - fontHeight);
            Graphics graphics1;
            int sx;
            int sy;
            int ex;
            int ey;
            candle:
            {
                if (i == 0) {
                    graphics.setColor(65535);
                    if (barWidth > barWidths[0]) {
                        if (yClose == yHigh)
                            graphics.drawLine(this.barXs[pos], yHigh, this.barXs[pos] + barWidth, yHigh);
                        else
                            graphics.fillRect(this.barXs[pos], yHigh, barWidth + 1, yClose - yHigh);
                    }
                    graphics1 = graphics;
                } else if (table.records[i][2] >= table.records[i][5] && (table.records[i][2] != table.records[i][5] || table.records[i][5] <= table.records[i - 1][5])) {
                    graphics.setColor(65535);
                    if (barWidth > barWidths[0]) {
                        if (yClose == yHigh)
                            graphics.drawLine(this.barXs[pos], yHigh, this.barXs[pos] + barWidth, yHigh);
                        else
                            graphics.fillRect(this.barXs[pos], yHigh, barWidth + 1, yClose - yHigh);
                    }
                    graphics1 = graphics;
                } else {
                    graphics.setColor(16711680);
                    if (barWidth > barWidths[0]) {
                        graphics.drawRect(this.barXs[pos], yClose, barWidth, yHigh - yClose);
                        graphics.drawLine(this.barXs[pos] + halfWidth, yOpen, this.barXs[pos] + halfWidth, yHigh);
                        graphics1 = graphics;
                        sx = this.barXs[pos] + halfWidth;
                        sy = yLow;
                        ex = this.barXs[pos] + halfWidth;
                        ey = yClose;
                        break candle;
                    }
                    graphics1 = graphics;
                }
                sx = this.barXs[pos] + halfWidth;
                sy = yOpen;
                ex = this.barXs[pos] + halfWidth;
                ey = yLow;
            }
            graphics1.drawLine(sx, sy, ex, ey);
            if (table.primaryRecords != null && i != 0) {
                long cur = table.records[i][1];
                long prev = table.records[i - 1][1];
                for (int k = 0; k < table.primaryRecords[0].length; k++) {
                    long level = table.primaryRecords[0][k];
                    if (cur == level || cur > level && prev < level) {
                        graphics.setColor(forwardAdjusted ? 16711680 : 65535);
                        graphics.drawString("q", this.barXs[pos], panelHeight, 33);
                    }
                }
            }
            if (table.secondaryRecords != null && i != 0) {
                long cur = table.records[i][1];
                long prev = table.records[i - 1][1];
                for (int k = 0; k < table.secondaryRecords[0].length; k++) {
                    long level = table.secondaryRecords[0][k];
                    if (cur == level || cur > level && prev < level) {
                        graphics.setColor(backwardAdjusted ? 16711680 : 65535);
                        graphics.drawString("G", this.barXs[pos], panelHeight, 33);
                    }
                }
            }
        }
    }

    private void drawVolumeBars(Graphics graphics, CompressedTable table, int startIdx, int endIdx, int panel) {
        int barWidth;
        int halfWidth = (barWidth = barWidths[zoomLevel]) / 2;
        int clipHeight = graphics.getClipHeight();
        if (this.maxValues[panel] - this.minValues[panel] == 0L) return;
        int spare = 0;
        for (int i = startIdx; i < endIdx; i++) {
            int pos;
            if ((pos = i - startIdx) < 0) continue;
            if (pos > this.visibleCount) return;
            int top = valueToY(table.records[i][0], this.maxValues[panel], this.minValues[panel], panel);
            Graphics graphics1;
            if (i == 0) {
                graphics.setColor(65535);
                int barHeight = clipHeight - top;
                if (barWidth > barWidths[0]) {
                    graphics.fillRect(this.barXs[pos], top, barWidth + 1, barHeight);
                    continue;
                }
                graphics1 = graphics;
            } else if (table.records[i][2] >= table.records[i][5] && (table.records[i][2] != table.records[i][5] || table.records[i][5] <= table.records[i - 1][5])) {
                graphics.setColor(65535);
                int barHeight = clipHeight - top;
                if (barWidth > barWidths[0]) {
                    graphics.fillRect(this.barXs[pos], top, barWidth + 1, barHeight);
                    continue;
                }
                graphics1 = graphics;
            } else {
                graphics.setColor(16711680);
                int barHeight = clipHeight - top;
                if (barWidth > barWidths[0]) {
                    graphics.drawRect(this.barXs[pos], top, barWidth, barHeight);
                    continue;
                }
                graphics1 = graphics;
            }
            graphics1.drawLine(this.barXs[pos] + halfWidth, top, this.barXs[pos] + halfWidth, clipHeight);
        }
    }

    private void drawSeries(Graphics graphics, int startIdx, int endIdx, int panel) {
        for (int k = this.seriesCounts[panel] - 1; k >= 0; k--) {
            switch (this.seriesTypes[panel][k]) {
                case 512:
                    drawLineSeries(graphics, this.series[panel][k], startIdx, endIdx, this.maxValues[panel], this.minValues[panel], this.seriesColors[panel][k], panel);
                    break;
                case 768:
                    long[] colorValues = null;
                    if (this.panelTypes[panel] == 15) {
                        colorValues = new long[this.quote.rowCount];
                        for (int i = 0; i < colorValues.length; i++)
                            colorValues[i] = this.quote.records[i][2];
                    }
                    drawColoredLine(graphics, this.series[panel][k], startIdx, endIdx, this.maxValues[panel], this.minValues[panel], this.seriesColors[panel][k], colorValues, panel);
                    break;
                case 1024:
                    int height;
                    int baseY = (height = super.rowEdges[panel * 2 + 1] - super.rowEdges[panel * 2]) - 0;
                    long scale;
                    if ((scale = this.maxValues[panel] - this.minValues[panel]) == 0L) return;
                    int zero = (int) (baseY * (0L - this.minValues[panel] * 1000L / scale));
                    int baseline = height - zero / 1000;
                    if (this.panelTypes[panel] == 14) {
                        scale = 300L;
                        baseline = height - baseY / 2;
                    }
                    drawHistogram(graphics, this.series[panel][k], startIdx, endIdx, scale, baseline, 16711680, 65280, panel);
                    break;
            }
        }
    }

    private void drawLineSeries(Graphics graphics, long[] values, int startIdx, int endIdx, long highValue, long lowValue, int color, int panel) {
        int lastX = -1;
        int height = super.rowEdges[panel * 2 + 1] - super.rowEdges[panel * 2];
        if (this.chartType == 0 && panel == 0) height -= fontHeight;
        int plotHeight = height - 0;
        long range;
        if ((range = highValue - lowValue) == 0L) return;
        graphics.setColor(color);
        int pos;
        for (int i = startIdx; i < endIdx && (pos = i - startIdx) >= 0; i++) {
            if (pos >= this.barXs.length) return;
            int x = this.barXs[pos];
            int nextLast;
            if (values[i] != Integer.MAX_VALUE) {
                if (x < super.columnBounds[0] || x > super.columnBounds[1] || i <= 0) {
                    if (lastX >= 0) {
                        int y;
                        if ((y = height - (int) (plotHeight * (values[i] - lowValue) / range)) < 0 && lastX < 0 || y > height && lastX > height) continue;
                        int prevY = Math.max(Math.min(lastX, height - 1), 1);
                        int curY = Math.max(Math.min(y, height - 1), 1);
                        graphics.drawLine(this.barXs[pos - 1], prevY, this.barXs[pos], curY);
                    }
                    nextLast = -1;
                } else {
                    int y = height - (int) (plotHeight * (values[i] - lowValue) / range);
                    if (pos > 0 && values[i - 1] != Integer.MAX_VALUE) {
                        if (lastX < 0) lastX = height - (int) (plotHeight * (values[i - 1] - lowValue) / range);
                        if (y < 0 && lastX < 0 || y > height && lastX > height) continue;
                        int prevY = Math.max(Math.min(lastX, height - 1), 1);
                        int curY = Math.max(Math.min(y, height - 1), 1);
                        graphics.drawLine(this.barXs[pos - 1], prevY, this.barXs[pos], curY);
                    }
                    nextLast = y;
                }
            } else {
                nextLast = -1;
            }
            lastX = nextLast;
        }
    }

    private void drawColoredLine(Graphics graphics, long[] values, int startIdx, int endIdx, long highValue, long lowValue, int color, long[] refValues, int panel) {
        int[] colors = {color, 16777215, 16776960, 65535};
        int height;
        int plotHeight = (height = super.rowEdges[panel * 2 + 1] - super.rowEdges[panel * 2]) - 0;
        long range;
        if ((range = highValue - lowValue) == 0L) return;
        graphics.setColor(colors[2]);
        int spare = 0;
        for (int i = startIdx; i < endIdx; i++) {
            int pos = i - startIdx;
            if (values[i] != lowValue) {
                if (pos >= this.barXs.length) return;
                if (pos < 0) return;
                int x = this.barXs[pos];
                int bottom = height - 1;
                int top;
                if ((top = height - (int) (plotHeight * (values[i] - lowValue) / range)) <= 0)
                    top = 1;
                if (top > height - 1) top = height - 1;
                if (pos > 0 && refValues != null) {
                    Graphics graphics1;
                    int[] colorArr;
                    int colorIdx;
                    if (refValues[i] > refValues[i - 1]) {
                        graphics1 = graphics;
                        colorArr = colors;
                        colorIdx = 2;
                    } else if (refValues[i] == refValues[i - 1]) {
                        graphics1 = graphics;
                        colorArr = colors;
                        colorIdx = 1;
                    } else {
                        graphics1 = graphics;
                        colorArr = colors;
                        colorIdx = 3;
                    }
                    graphics1.setColor(colorArr[colorIdx]);
                    graphics.drawLine(x, bottom, this.barXs[pos], top - 1);
                } else
                    graphics.drawLine(x, bottom, this.barXs[pos], top - 1);
            }
        }
    }

    private void drawHistogram(Graphics graphics, long[] values, int startIdx, int endIdx, long scale, int baseY, int upColor, int downColor, int panel) {
        int height;
        int plotHeight = (height = super.rowEdges[panel * 2 + 1] - super.rowEdges[panel * 2]) - 0;
        int spare = 0;
        for (int i = startIdx; i < endIdx; i++) {
            int pos = i - startIdx;
            if (values[i] != Integer.MAX_VALUE && values[i] != 0L) {
                if (pos >= this.barXs.length) return;
                if (pos < 0) return;
                int x1 = this.barXs[pos];
                int startY = baseY;
                int y2;
                if ((y2 = baseY - (int) (plotHeight * (values[i] * 1000L / scale)) / 1000) <= 0)
                    y2 = 1;
                if (y2 >= height) y2 = height - 1;
                Graphics graphics1;
                int sx;
                int sy;
                int ex;
                int ey;
                if (values[i] > 0L) {
                    int x2 = this.barXs[pos];
                    graphics.setColor(upColor);
                    graphics1 = graphics;
                    sx = x1;
                    sy = startY;
                    ex = x2;
                    ey = y2 - 1;
                } else if (values[i] < 0L) {
                    int x2 = this.barXs[pos];
                    graphics.setColor(downColor);
                    graphics1 = graphics;
                    sx = x1;
                    sy = startY;
                    ex = x2;
                    ey = y2 + 1;
                } else continue;
                graphics1.drawLine(sx, sy, ex, ey);
            }
        }
    }

    private void saveOrigin() {
        this.originX = super.columnBounds[0];
        this.originY = super.rowEdges[0];
    }

    private void drawCursorLine(Graphics graphics, int x) {
        int color = graphics.getColor();
        graphics.setColor(16777215);
        graphics.drawLine(x, super.rowEdges[0], x, super.rowEdges[1]);
        graphics.drawLine(x, super.rowEdges[2], x, super.rowEdges[3]);
        graphics.setColor(color);
    }

    private void paintAll(Graphics graphics) {
        if (this.dataCount > 0 && this.series != null) {
            long[][] records = this.quote.records;
            long unusedL = 0L;
            new String();
            new String();
            int cursorX = paintActive();
            int upColor = 16711680;
            int downColor = 65280;
            setFormat(4, this.quote.scale, 0);
            int size = graphics.getFont().getSize();
            graphics.setFont(Font.getFont(0, 0, altFontSize));
            int charWidth = graphics.getFont().charWidth('8');
            int height = graphics.getFont().getHeight();
            for (int p = 0; p < 2; p++) {
                int x = super.columnBounds[0];
                int panel = 1;
                if (p == 0) panel = 0;
                int y = super.rowEdges[panel * 2];
                int idx;
                if ((idx = this.cursorIndex) < this.firstIndex || idx >= this.dataCount) idx = this.dataCount - 1;
                int firstFlag = 1;
                long[] values;
                for (int k = 0; k < this.lineCounts[panel] && (values = this.series[panel][k]) != null; k++) {
                    String label = this.seriesLabels[panel][k] + ":";
                    long raw;
                    long shown;
                    if (firstFlag != 0 && this.panelTypes[panel] == 1) {
                        label = "V:";
                        raw = records[idx][0];
                        firstFlag = 0;
                        k--;
                        Graphics graphics1;
                        int colorValue;
                        if (idx > 0 && records[idx][5] > records[idx - 1][5]) {
                            graphics1 = graphics;
                            colorValue = upColor;
                        } else {
                            graphics1 = graphics;
                            colorValue = downColor;
                        }
                        graphics1.setColor(colorValue);
                        shown = raw;
                    } else {
                        raw = values[idx];
                        graphics.setColor(this.seriesColors[panel][k]);
                        shown = raw;
                    }
                    String text = DecimalUtil.formatFixed(shown, this.formatScale[panel], this.formatPrecision[panel]);
                    if (raw == Integer.MAX_VALUE) break;
                    String full = label + text;
                    graphics.drawString(full, x, y, 36);
                    x += charWidth * (full.length() + 4);
                    if (this.panelTypes[panel] == 4 || this.panelTypes[panel] == 7 || this.panelTypes[panel] == 9)
                        break;
                }
            }
            this.tooltipWidth = charWidth * 8 + 5;
            this.tooltipHeight = height * 6;
            if (14 == this.panelTypes[0])
                this.tooltipHeight = height * 6;
            int top = this.originY;
            int scale = this.quote.scale;
            if (this.cursorIndex >= 0 && cursorX > 0) {
                int left;
                int right = (left = cursorX < screenWidth / 2 ? super.columnBounds[1] - this.tooltipWidth - 2 : super.columnBounds[0]) + this.tooltipWidth;
                this.originX = left;
                if (this.cursorVisible && this.cursorIndex >= 0) {
                    graphics.setColor(upColor);
                    graphics.drawRect(left + 1, top + 1, this.tooltipWidth, this.tooltipHeight);
                    graphics.setColor(0);
                    graphics.fillRect(left + 2, top + 2, this.tooltipWidth - 1, this.tooltipHeight - 1);
                    drawCursorLine(graphics, cursorX);
                    left += 2;
                    top += 2;
                    long duration = this.quote.duration;
                    graphics.setColor(16777215);
                    graphics.drawString("时", left, top, 20);
                    String timeText;
                    if ((timeText = String.valueOf(records[this.cursorIndex][1])).length() > 4) {
                        String hhmm = timeText.substring(timeText.length() - 4, timeText.length());
                        timeText = hhmm.substring(0, hhmm.length() - 2) + ":" + hhmm.substring(2, hhmm.length());
                    }
                    graphics.drawString(timeText, right, top, 24);
                    int row2 = top + height;
                    graphics.drawString("新", left, row2, 20);
                    long newest;
                    String newestText;
                    if ((newest = records[this.cursorIndex][2]) != 0L) {
                        newestText = DecimalUtil.formatFixed(newest, 4, scale);
                        graphics.setColor(newest > duration ? upColor : downColor);
                    } else {
                        newestText = "-";
                        graphics.setColor(13158600);
                    }
                    graphics.drawString(newestText, right, row2, 24);
                    int row3 = row2 + height;
                    graphics.setColor(16777215);
                    graphics.drawString("昨", left, row3, 20);
                    long yesterday = duration;
                    String yesterdayText;
                    if (duration != 0L) {
                        yesterdayText = DecimalUtil.formatFixed(yesterday, 4, scale);
                    } else {
                        yesterdayText = "-";
                        graphics.setColor(13158600);
                    }
                    graphics.drawString(yesterdayText, right, row3, 24);
                    int row4 = row3 + height;
                    graphics.setColor(16777215);
                    graphics.drawString("高", left, row4, 20);
                    long savedHighValue;
                    String highText;
                    if ((savedHighValue = this.savedHigh) != 0L) {
                        highText = DecimalUtil.formatFixed(savedHighValue, 4, scale);
                        graphics.setColor(savedHighValue > duration ? upColor : downColor);
                    } else {
                        highText = "-";
                        graphics.setColor(13158600);
                    }
                    graphics.drawString(highText, right, row4, 24);
                    int row5 = row4 + height;
                    graphics.setColor(16777215);
                    graphics.drawString("低", left, row5, 20);
                    long savedLowValue;
                    String lowText;
                    if ((savedLowValue = this.savedLow) != 0L) {
                        lowText = DecimalUtil.formatFixed(savedLowValue, 4, scale);
                        graphics.setColor(savedLowValue > duration ? upColor : downColor);
                    } else {
                        lowText = "-";
                        graphics.setColor(13158600);
                    }
                    graphics.drawString(lowText, right, row5, 24);
                    int row6 = row5 + height;
                    graphics.setColor(16777215);
                    graphics.drawString("涨", left, row6, 20);
                    long closeValue;
                    String changeText;
                    if ((closeValue = records[this.cursorIndex][2]) != 0L) {
                        changeText = DecimalUtil.formatFixed((closeValue - duration) * 1000000L / duration, 4, 2) + "%";
                        graphics.setColor(closeValue > duration ? upColor : downColor);
                    } else {
                        changeText = "-";
                        graphics.setColor(13158600);
                    }
                    graphics.drawString(changeText, right, row6, 24);
                }
            }
            graphics.setFont(Font.getFont(0, 0, size));
        }
    }

    private void drawKlineInfo(Graphics graphics) {
        if (this.dataCount > 0 && this.series != null) {
            long[][] records = this.quote.records;
            long unusedL = 0L;
            new String();
            new String();
            int cursorX = paintActive();
            int upColor = 16711680;
            int downColor = 65280;
            setFormat(4, this.quote.scale, 0);
            int size = graphics.getFont().getSize();
            graphics.setFont(Font.getFont(0, 0, altFontSize));
            int charWidth = graphics.getFont().charWidth('8');
            int height = graphics.getFont().getHeight();
            for (int p = 0; p < 2; p++) {
                int x = super.columnBounds[0];
                int panel = 1;
                if (p == 0) panel = 0;
                int y = super.rowEdges[panel * 2];
                int idx;
                if ((idx = this.cursorIndex) < this.firstIndex || idx >= this.dataCount) idx = this.dataCount - 1;
                int firstFlag = 1;
                long[] values;
                for (int k = 0; k < this.lineCounts[panel] && (values = this.series[panel][k]) != null; k++) {
                    String label = this.seriesLabels[panel][k] + ":";
                    long raw;
                    long shown;
                    if (firstFlag != 0 && this.panelTypes[panel] == 1) {
                        label = "V:";
                        raw = records[idx][0];
                        firstFlag = 0;
                        k--;
                        Graphics graphics1;
                        int colorValue;
                        if (idx > 0 && records[idx][5] > records[idx - 1][5]) {
                            graphics1 = graphics;
                            colorValue = upColor;
                        } else {
                            graphics1 = graphics;
                            colorValue = downColor;
                        }
                        graphics1.setColor(colorValue);
                        shown = raw;
                    } else {
                        if (this.periods[panel][k] <= 0) continue;
                        raw = values[idx];
                        graphics.setColor(this.seriesColors[panel][k]);
                        shown = raw;
                    }
                    String text = DecimalUtil.formatFixed(shown, this.formatScale[panel], this.formatPrecision[panel]);
                    if (raw == Integer.MAX_VALUE) break;
                    String full = label + text;
                    graphics.drawString(full, x, y, 36);
                    x += charWidth * (full.length() + 0);
                    if (this.panelTypes[panel] == 4 || this.panelTypes[panel] == 7 || this.panelTypes[panel] == 9)
                        break;
                }
            }
            this.tooltipWidth = charWidth * 8 + 5;
            this.tooltipHeight = height * 6;
            int top = this.originY;
            int scale = this.quote.scale;
            if (this.cursorIndex >= 0 && cursorX > 0) {
                int left;
                int right = (left = cursorX < screenWidth / 2 ? super.columnBounds[1] - this.tooltipWidth - 2 : super.columnBounds[0]) + this.tooltipWidth;
                this.originX = left;
                if (this.cursorVisible && this.cursorIndex >= 0) {
                    graphics.setColor(upColor);
                    graphics.drawRect(left + 1, top + 1, this.tooltipWidth, this.tooltipHeight);
                    graphics.setColor(0);
                    graphics.fillRect(left + 2, top + 2, this.tooltipWidth - 1, this.tooltipHeight - 1);
                    drawCursorLine(graphics, cursorX + barWidths[zoomLevel] / 2);
                    left += 2;
                    top += 2;
                    long[][] recs = records;
                    int prevIdx;
                    if (this.cursorIndex > 0) prevIdx = this.cursorIndex - 1;
                    else prevIdx = this.cursorIndex;
                    long prevClose = recs[prevIdx][5];
                    graphics.setColor(16777215);
                    String dateText;
                    if ((dateText = String.valueOf(records[this.cursorIndex][1])).length() > 8) {
                        dateText = dateText.substring(dateText.length() - 8, dateText.length());
                    }
                    graphics.drawString(dateText, right, top, 24);
                    int row2 = top + height;
                    graphics.setColor(16777215);
                    graphics.drawString("开", left, row2, 20);
                    long openValue;
                    String openText;
                    if ((openValue = records[this.cursorIndex][2]) != 0L) {
                        openText = DecimalUtil.formatFixed(openValue, 4, scale);
                        graphics.setColor(openValue > prevClose ? upColor : downColor);
                    } else {
                        openText = "-";
                        graphics.setColor(13158600);
                    }
                    graphics.drawString(openText, right, row2, 24);
                    int row3 = row2 + height;
                    graphics.setColor(16777215);
                    graphics.drawString("高", left, row3, 20);
                    long highValue;
                    String highText;
                    if ((highValue = records[this.cursorIndex][3]) != 0L) {
                        highText = DecimalUtil.formatFixed(highValue, 4, scale);
                        graphics.setColor(highValue > prevClose ? upColor : downColor);
                    } else {
                        highText = "-";
                        graphics.setColor(13158600);
                    }
                    graphics.drawString(highText, right, row3, 24);
                    int row4 = row3 + height;
                    graphics.setColor(16777215);
                    graphics.drawString("低", left, row4, 20);
                    long lowValue;
                    String lowText;
                    if ((lowValue = records[this.cursorIndex][4]) != 0L) {
                        lowText = DecimalUtil.formatFixed(lowValue, 4, scale);
                        graphics.setColor(lowValue > prevClose ? upColor : downColor);
                    } else {
                        lowText = "-";
                        graphics.setColor(13158600);
                    }
                    graphics.drawString(lowText, right, row4, 24);
                    int row5 = row4 + height;
                    graphics.setColor(16777215);
                    graphics.drawString("收", left, row5, 20);
                    long closeValue;
                    String closeText;
                    if ((closeValue = records[this.cursorIndex][5]) != 0L) {
                        closeText = DecimalUtil.formatFixed(closeValue, 4, scale);
                        graphics.setColor(closeValue > prevClose ? upColor : downColor);
                    } else {
                        closeText = "-";
                        graphics.setColor(13158600);
                    }
                    graphics.drawString(closeText, right, row5, 24);
                    int row6 = row5 + height;
                    graphics.setColor(16777215);
                    graphics.drawString("涨", left, row6, 20);
                    String changeText;
                    if (closeValue != 0L) {
                        changeText = DecimalUtil.formatFixed((closeValue - prevClose) * 1000000L / prevClose, 4, 2) + "%";
                        graphics.setColor(closeValue > prevClose ? upColor : downColor);
                    } else {
                        changeText = "-";
                        graphics.setColor(13158600);
                    }
                    graphics.drawString(changeText, right, row6, 24);
                }
            }
            graphics.setFont(Font.getFont(0, 0, size));
        }
    }

    public final int valueToY(long value, long max, long min, int panel) {
        return scaleValue(value, max, min, 0, super.rowEdges[panel * 2 + 1] - super.rowEdges[panel * 2] - (panel == 0 ? fontHeight : 0));
    }

    public static final int scaleValue(long value, long max, long min, int low, int high) {
        int y;
        int result;
        if ((y = high - (int) ((high - low) * (value - min) / (max - min))) < low)
            result = low + 1;
        else {
            if (y <= high) return y;
            result = high - 1;
        }
        y = result;
        return y;
    }

    private int computeFirstIndex() {
        this.firstIndex = this.dataCount - this.visibleCount;
        if (this.firstIndex < 0) this.firstIndex = 0;
        return this.firstIndex;
    }

    public final int paintActive() {
        if (this.cursorIndex < this.dataCount && this.dataCount > 0) {
            if (this.cursorIndex < this.firstIndex) return this.barXs[0];
            if (this.cursorIndex - this.firstIndex >= this.barXs.length) return this.barXs[this.barXs.length - 1];
            return this.barXs[this.cursorIndex - this.firstIndex];
        }
        return -1;
    }

    public final int handleArrowNav(int x) {
        int index;
        if (x >= this.barXs[Math.min(this.dataCount, this.barXs.length) - 1]) {
            index = this.dataCount - 1;
        } else if (x <= this.barXs[0]) {
            index = this.firstIndex;
        } else if (this.panelTypes[0] == 13 || this.panelTypes[0] == 14) {
            index = DecimalUtil.searchWithTolerance(this.barXs, 0, this.dataCount, x, 0);
        } else {
            int half = barSteps[zoomLevel] / 2;
            this.cursorIndex = DecimalUtil.searchWithTolerance(this.barXs, 0, this.barXs.length - 1, x - half + 1, half);
            index = this.cursorIndex + this.firstIndex;
        }
        this.cursorIndex = index;
        return this.cursorIndex;
    }

    public final String getHint() {
        return "curdataid=" + this.dataId + "\r\n";
    }

    public static int scrollToFocus() {
        return Math.max(Math.max(techParams[0][2], techParams[0][3]), techParams[0][4]);
    }

    public void keyPressed(int key) {
        if (!landscape && this.menuOpen && handleMenuKey(key)) return;
        if (super.viewMode == 1 && !landscape && !KeypadScreen.hasFlags(super.stateFlags, 2)) {
            if (key == KeypadScreen.keyCancel && this.cursorVisible) {
                this.cursorVisible = false;
                repaint();
                return;
            }
            if (handleListKey(key)) return;
        }
        super.keyPressed(key);
    }

    public final boolean handleListKey(int key) {
        if (key == KeypadScreen.keyOk) return true;
        if (this.chartType == 0) {
            if (key == KeypadScreen.keyUp) {
                if (zoomLevel < 3) {
                    zoomLevel++;
                    refresh();
                }
                return true;
            }
            if (key == KeypadScreen.keyDown) {
                if (zoomLevel > 0) {
                    zoomLevel--;
                    refresh();
                }
                return true;
            }
            if (key == KeypadScreen.keyHash) {
                countActive();
                repaint();
                serviceRepaints();
                return true;
            }
            if (key == KeypadScreen.keyStar && this.chartType == 0) {
                super.editLock = true;
                onItemSelected(this.maSelectorId, true);
                return true;
            }
        }
        if (key != KeypadScreen.keyLeft && key != KeypadScreen.keyRight) return false;
        this.cursorVisible = true;
        this.dirty = false;
        this.bottomDirty = false;
        int next;
        if (key == KeypadScreen.keyLeft) {
            next = this.cursorIndex - 1;
            this.cursorIndex = next;
        } else if (key == KeypadScreen.keyRight) {
            next = this.cursorIndex + 1;
            this.cursorIndex = next;
        }
        KlineIndicatorCanvas self2;
        int clamped;
        if (this.cursorIndex >= this.dataCount) {
            self2 = this;
            clamped = this.dataCount - 1;
            self2.cursorIndex = clamped;
        } else if (this.cursorIndex < this.firstIndex) {
            self2 = this;
            clamped = this.firstIndex;
            self2.cursorIndex = clamped;
        }
        repaint();
        return true;
    }

    public final int handleDigitKey(int key) {
        if (key == KeypadScreen.keyHash && this.chartType == 0) return 0;
        return super.handleDigitKey(key);
    }

    public void keyRepeated(int key) {
        if (KeypadScreen.hasFlags(super.stateFlags, 1))
            switch (super.viewMode) {
                case 1:
                    if (handleListKey(key)) return;
                    break;
                default:
                    super.keyRepeated(key);
                    break;
            }
    }

    public final synchronized void countActive() {
        if (this.chartType == 0) {
            int nextSub;
            switch (this.subIndicator) {
                case 1:
                    nextSub = 2;
                    break;
                case 2:
                    nextSub = 3;
                    break;
                case 3:
                    nextSub = 5;
                    break;
                case 5:
                    nextSub = 7;
                    break;
                case 7:
                    nextSub = 10;
                    break;
                case 10:
                    nextSub = 1;
                    break;
                default:
                    nextSub = 1;
                    break;
            }
            int chosen = nextSub;
            this.subIndicator = chosen;
            setupPanel(this.subIndicator);
            resizeSeries(this.dataCount, 1);
            computeSeries(this.quote, 1);
            updatePanelRange(this.quote, 1);
            this.bottomDirty = true;
            this.dirty = false;
        }
    }

    public final synchronized void setSubIndicator(int indicator) {
        this.subIndicator = indicator;
        setupPanel(this.subIndicator);
        resizeSeries(this.dataCount, 1);
        computeSeries(this.quote, 1);
        updatePanelRange(this.quote, 1);
        this.bottomDirty = true;
        this.dirty = false;
    }

    public final void handleSelect() {
        if (this.selectedNode < 0 || this.menuItems == null) return;
        this.selectedItemIndex = 0;
        this.popup = createMenuView(0, 0, contentHeight(), screenWidth);
        this.popup.wrapped = true;
        this.popup.numericKeys = true;
        this.popup.paged = false;
        for (int i = 0; i < this.menuItems.length; i++) {
            MenuEntry entry = super.elements[this.menuItems[i]];
            this.popup.addNumberedItem(entry.text);
        }
        this.popup.setSelectedIndex(0);
        this.popup.setTitle(KeypadScreen.appName);
    }

    private void loadParams(int index, int panel) {
        for (int i = 0; i < this.periods[panel].length; i++)
            this.periods[panel][i] = techParams[index][configOffset + 1 + i];
    }

    private void showConfigPage() {
        int count = techParams[this.configIndex][configOffset];
        super.title = "指标参数设置";
        super.itemCount = (byte) (count + 1);
        super.selectedItem = 0;
        super.itemTypes = new int[super.itemCount];
        super.itemBounds = new char[super.itemCount][4];
        super.itemTexts = new String[super.itemCount];
        super.itemWidths = new char[super.itemCount];
        super.itemTypes[0] = 402653184;
        super.itemBounds[0][0] = '\0';
        super.itemBounds[0][1] = (char) (fontHeight + 6);
        super.itemBounds[0][2] = (char) screenWidth;
        super.itemBounds[0][3] = (char) fontHeight;
        super.itemTexts[0] = this.indicatorHelp;
        super.itemWidths[0] = '\u0001';
        int width = screenWidth;
        int height = fontHeight;
        for (int i = 1; i <= count; i++) {
            super.itemTypes[i] = 671088643;
            super.itemBounds[i][0] = '\0';
            super.itemBounds[i][1] = (char) (super.itemBounds[0][1] + (i + 1) * (fontHeight + 1));
            super.itemBounds[i][2] = (char) width;
            super.itemBounds[i][3] = (char) height;
            super.itemTexts[i] = "指标参数" + i + ": " + "\n" + String.valueOf(techParams[this.configIndex][i + configOffset]) + "\n 日\n";
            super.itemWidths[i] = '\u0001';
        }
        super.itemImages = (byte[][]) null;
        super.stateFlags = 1;
        super.viewMode = 4;
        super.hoverIndex = findHovered(super.elements[super.elements.length - 1]);
        updateHoverFlag();
    }

    private void readConfigValues() {
        for (int i = 1; i <= techParams[this.configIndex][configOffset]; i++) {
            int parsed;
            try {
                parsed = Integer.parseInt(KeypadScreen.extractSecondLine(super.itemTexts[i]));
            } catch (Exception ex) {
                parsed = 0;
            }
            if (parsed < 0 || parsed >= 1000) continue;
            techParams[this.configIndex][configOffset + i] = parsed;
        }
    }

    private static void loadTechParams() {
        try {
            byte[] data;
            if ((data = SaveFile.readRecords("tech")) == null) return;
            int offset = 0;
            for (int i = 0; i < techParams.length; i++)
                for (int j = 0; j < techParams[0].length; j++) {
                    techParams[i][j] = SaveFile.readIntLE(data, offset, 4);
                    offset += 4;
                }
        } catch (Exception ex) {
        }
    }

    private static void saveTechParams() {
        try {
            byte[] data = new byte[techParams.length * 5 * 4];
            int offset = 0;
            for (int i = 0; i < techParams.length; i++)
                for (int j = 0; j < techParams[0].length; j++) {
                    SaveFile.writeIntLE(techParams[i][j], data, offset, 4);
                    offset += 4;
                }
            SaveFile.writeRecords("tech", data, 0, data.length);
        } catch (Exception ex) {
        }
    }

    public final boolean handleMessageNav(int key) {
        boolean result = super.handleMessageNav(key);
        if (key == KeypadScreen.keyLeft || key == KeypadScreen.keyRight) {
            if (!super.confirmExit && super.title.compareTo("\u9009\u62e9\u7f51\u7edc") != 0) {
                if (!super.backPending) return result;
                readConfigValues();
                if (key == KeypadScreen.keyRight && ++this.configIndex >= techParams.length)
                    this.configIndex = 0;
                if (key == KeypadScreen.keyLeft && --this.configIndex < 0)
                    this.configIndex = techParams.length - 1;
                showConfigPage();
            } else {
                netMode = SmsSender.netOrder[netIndex];
                super.itemTexts[2] = ("\u79fb\u52a8\u68a6\u7f51GPRS:\u8d39\u7528\u7ecf\u6d4e\n\u8fde\u63a5\u4e92\u8054\u7f51:\u901f\u5ea6\u5feb\u7a33\u5b9a\n\u60a8\u53ef\u4efb\u9009\u4e00\u79cd.(\u8054\u7f51\u65b9\u5f0f\u5fc5\u987b\u4e0e\u624b\u673a\u672c\u8eab\u8bbe\u7f6e\u5bf9\u5e94)\n") +
                        SmsSender.netLabels[netMode];
            }
            repaint();
        }
        return result;
    }
}
