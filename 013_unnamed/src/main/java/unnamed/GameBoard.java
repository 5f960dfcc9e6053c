package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * State of the map the player stands on: its size, tile layers, animated tiles, trigger cells,
 * the camera and the visible tile window. PacketHandler fills it when the server sends a map.
 */
public final class GameBoard {
    /** Pixel size of one map cell. */
    public static short tileSize = 16;
    /** Map size in cells. */
    public static short mapCols;
    public static short mapRows;
    /**
     * Pixel size is the cell count times tileSize, kept in a short: 40 columns of 16 pixels give
     * 640.
     */
    public static short mapPixelWidth;
    public static short mapPixelHeight;
    /** Ground tiles, [row][col]; -1 is an empty cell. */
    public static byte[][] mapA;
    /** Upper layer tiles, [row][col]; 0 is an empty cell. */
    public static byte[][] mapB;
    /** Cell kinds, [row][col]: 0 open, 1 blocked, 2 a trigger cell. */
    public static byte[][] mapC;
    /** Tile sheet and, per tile id, its x and y in the sheet. */
    public static Image bgImage;
    public static short[][] tileMap;
    /** Animated tiles: per page the tile ids of its frames, the frame count and the frame shown. */
    public static byte playerCount;
    /**
     * One row per page, holding the tile ids of its frames in order.
     */
    public static byte[][] pageTable;
    /**
     * Per page, starts at the page's last frame index: a page of 3 frames starts at 2.
     */
    public static byte[] byteBuffer;
    public static byte[] tempBuffer;
    /** Trigger cells: x, y and the dialogue id; gameMode of them are in use. */
    public static short[][] cellMap;
    /**
     * Sets both how many trigger cells are read and the length of cellMap.
     */
    public static short gameMode;
    /** Dialogue texts by id. */
    public static Hashtable cache = new Hashtable();
    /** Pixel offset of the map on screen; zero or negative. */
    public static short cameraX;
    public static short cameraY;
    /** Visible cell window: first column and row, and the exclusive last ones. */
    public static short viewX;
    public static short viewY;
    public static short viewWidth;
    public static short viewHeight;
    /** Small map picture and the player's marker on it. */
    public static Image fontImage;
    public static short markerX;
    public static short markerY;
    public static short homeX;
    public static short homeY;
    /**
     * Single-entry tables of sprite width and height, both 16.
     */
    public static short[] spriteWidths = {16};
    public static short[] spriteHeights = {16};
    /** Fight rule of the map: 1 fight the other camp, 2 fight everyone. */
    public static byte mode;
    /**
     * Name of the map, the last field of the map message.
     */
    public static String versionText;
}
