/*
 * Shared static settings for the game: a small system font and its line height, measured once at
 * class load, the logical 176×208 screen size, layout measures, colour tables, display strings for
 * skills, regions, conditions, enemies and items, and numeric tables for enemies and items. Many
 * values carry several names. Each array alias holds the same array object as its source, so a
 * write through one name is seen through all of them. The font and size fields, currentIndex and
 * currentPage are not final and can be reassigned at run time.
 */
package game.rpg;

import javax.microedition.lcdui.Font;

/**
 * 游戏配置常量类
 */
public class GameConfig {
    /** 系统默认小号字体 */
    static Font font;
    
    /** 字体高度 */
    static int fontHeight;

    static {
        // The height depends on the device's font, so this class fixes no pixel value for it.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
    }

    // The other names the screens use for the values above; declared after the static block, so
    // font and fontHeight are already set when these are copied.
    static Font defaultFont = font;
    /**
     * Each alias is a copy taken once at class load; assigning font or fontHeight later does not
     * change it.
     */
    static Font FONT = font;
    static int lineHeight = fontHeight;
    static int LINE_HEIGHT = fontHeight;

    /** Logical screen size; GameCanvas sets width and height before it creates its buffer. */
    static int width = 176;
    static int height = 208;
    /**
     * These final copies are compile-time constants and stay 176 and 208 whatever values width and
     * height are given.
     */
    static final int screenWidth = 176;
    static final int SCREEN_WIDTH = 176;
    static final int screenHeight = 208;
    static final int SCREEN_HEIGHT = 208;
    /** The field map's ground line, the bottom of the screen. */
    static final int floorY = 208;

    // =========================================================================
    // 0. 游戏常量定义
    // =========================================================================

    static final short MAX_TICKS = 50;

    public static final byte TYPE_GOTO = 3;
    public static final byte LEVEL_CAP = 22;
    public static final int TICK_INTERVAL = 80;
    public static final int HALF_TURN = 180;
    public static final int LEVEL_LIMIT = 16;
    /**
     * Character 13 is a carriage return, not the '\n' that SmsCanvas.wrapText breaks lines on.
     */
    public static final char LINE_BREAK = (char) 13;
    public static final byte SCORE_LIMIT = 46;
    public static final int MAX_COUNT = 99;
    public static final byte LEVEL_BASE = 14;
    public static final byte KIND_NONE = 0;
    public static final byte KIND_ONE = 1;
    public static final byte KIND_TWO = 2;

    public static final int ROW_HEIGHT = 26;

    /**
     * final fixes only the reference: the four entries can still be written, and padding, insets
     * and panelMargins below point to this same array.
     */
    public static final byte[] cellPadding = {8, 8, 8, 8};
    public static final int MARGIN_X = 8;
    public static final int MARGIN_Y = 8;
    public static final int ROWS_SHORT = 11;
    public static final int ROWS_LONG = 47;
    public static final int COLS_WIDE = 12;
    public static final int COLS_NARROW = 7;
    public static final int CELL_WIDTH = 16;
    public static final int CELL_HEIGHT = 16;

    public static final byte[] sizeTable = {6, 9, (byte) 15, (byte) 15};
    public static final int ENTRY_COUNT = 3;
    public static final byte[] chanceTable = {50, 30, 70};
    /**
     * Five separate zero-length arrays; any index into one of them throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final byte[][] emptyBuffers = {{}, {}, {}, {}, {}};

    // =========================================================================
    // 1. 颜色定义 (Colors)
    // =========================================================================

    public static final int GRAY_COLOR = 0x222222;

    public static final int[][] COLORS_PANEL = {{15265016, 12634600, 14212848}, {15788025, 14007786, 14931697}};

    public static final int[][] COLOR_BUTTON_MAIN = {{0, 16777215}, {16134668, 16158732}, {3976041, 16777215}};

    public static final int[] HIGHLIGHT_OVERLAY = {16776955, 16758019};

    public static final String[] skillNames = {"战术", "歌舞", "技术"};
    public static final String[] regionNames = {"札幌", "盛冈", "甲府", "高松", "宫崎"};
    public static final String[] conditionNames = {"健康", "稍差", "较差", "很差", "太差"};
    /**
     * Twenty-three values that climb from 0 to a peak of 60 at indices 11 and 12 and fall back to
     * 10; for i from 1 to 11, entry i equals entry 23 − i, e.g. entries 2 and 21 are both 19.
     */
    public static final int[] waveTable = {
        0, 10, 19, 28, 37, 44, 50, 53, 56, 58, 59, 60,
        60, 59, 58, 56, 53, 50, 44, 37, 28, 19, 10
    };
    public static final String[] enemyNames = {
        "流氓", "山贼", "土匪", "恶霸",
        "流氓头目", "山贼头目", "土匪头目", "恶霸头目",
        "清兵", "清兵头目", "日本浪人", "日本武士"
    };
    /**
     * Twelve rows, as many as enemyNames has entries; the second column rises by 10 per row from
     * 15 to 125 and the third by 20 from 20 to 240.
     */
    public static final int[][] levelTable = {
        {8, 15, 20}, {15, 25, 40}, {25, 35, 60}, {35, 45, 80},
        {42, 55, 100}, {51, 65, 120}, {60, 75, 140}, {69, 85, 160},
        {78, 95, 180}, {87, 105, 200}, {96, 115, 220}, {105, 125, 240}
    };
    public static final String[][] itemDescriptions = {
        {"止血药", "+HP  25"},
        {"金创药", "+HP 50"},
        {"云南白药", "+HP 100"},
        {"青龙丹", "+攻击 +5"},
        {"玄武丹", "+防御 +5"},
        {"护身符", "战斗中提升攻防+5"}
    };

    /**
     * Six rows, as many as itemDescriptions; the middle column matches the number in each
     * description, e.g. row 1 holds 50 for "+HP 50".
     */
    public static final int[][] itemTable = {
        {1, 25, 30}, {1, 50, 50}, {1, 100, 100},
        {2, 5, 100}, {4, 5, 100}, {24, 5, 200}
    };

    // The other names the screens use for the tables above.
    public static final byte[] padding = cellPadding;
    public static final byte[] insets = cellPadding;
    public static final byte[] panelMargins = cellPadding;
    public static final int[][] popupColors = COLOR_BUTTON_MAIN;
    public static final int[][] signPositions = COLOR_BUTTON_MAIN;
    public static final int[] panelColors = HIGHLIGHT_OVERLAY;
    public static final int[] frameColors = HIGHLIGHT_OVERLAY;
    public static final int[] bobOffsets = waveTable;
    public static final int[][] enemyStats = levelTable;
    public static final int[][] enemyDamageTable = levelTable;
    public static final String[][] itemInfo = itemDescriptions;
    public static final String[][] itemNames = itemDescriptions;
    public static final int[][] itemData = itemTable;
    public static final int[][] itemEffects = itemTable;
    public static final int[][] itemStats = itemTable;
    /** x offsets in the shop's buy panel: cursor, item, price and quantity columns. */
    public static final int[] columnOffsets = {8, 20, 50, 90};

    /**
     * Mutable shared state starting at 0; any class in the package can read or change it.
     */
    static int currentIndex = 0;
    static int currentPage = 0;
}
