/*
 * Runs the map screen of a tile-based role-playing game: it loads a map and its event records from
 * .pak resources, walks the hero over the tiles, and runs a stack of byte-array records that drive
 * dialogue, list menus, shops, map changes and turn-based battles. While a record is pending, keys
 * and taps go to the topmost one instead of moving the hero. Each paint draws the tiles,
 * depth-sorted effect tiles, the hero and then the top record, which paint also starts and
 * advances. The flag byte rec[5] tracks each record: 16 started, 1 finished, 8 done; done ids
 * persist through saveProgress and loadProgress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// 游戏主画面 (map)
public class GameScreen extends GameCanvas
{
    /**
     * Display that the menu soft key hands to a MainMenuCanvas through setCurrent; it is static
     * and is never assigned in this class, so it must be set before that key is used.
     */
    static Display display = null;

    /**
     * Set by the constructor to the newest screen, which gives static code a handle on the live
     * canvas.
     */
    static GameScreen instance = null;

    /**
     * Repeating key task started by startKeyTimer while a walking key is held; it is cancelled on
     * release, when a key is rejected, or when a step pushes a record.
     */
    Timer timer;
    /**
     * Period and first delay of the key timer, in milliseconds.
     */
    int tickMillis = 180;
    /**
     * Set at the end of every paint and cleared by acceptKey, so at most one key is acted on per
     * painted frame; keys that arrive before the next paint are dropped.
     */
    boolean keyReady = false;
    /**
     * Index of the loaded map. Records whose map byte is 15 or less load only when it matches, and
     * effect entries draw only when the low nibble of their map matches.
     */
    short currentMap = 0;
    /**
     * Map being left, written by changeMap and saved with the game; loadMap uses it as the
     * from-map when it picks the entry point where the hero starts.
     */
    short nextMap = -1;
    /**
     * Last key code seen by keyPressed; paint highlights it on the pad while a pointer is held,
     * and pointerReleased passes it to releaseKey.
     */
    int lastKeyCode;

    /**
     * Shared text table indexed by the text id bytes in records. Entries hold plain text or the
     * form description/nname, where the literal two characters slash and n split a description
     * from the name after it. Slots 140 and up are rewritten as scratch labels each time a list
     * menu is built, and slots 7 and 8 hold generated messages.
     */
    static String[] texts = new String[170];

    /**
     * Whole tile sheet, held only while loadTiles cuts it into tiles.
     */
    static Image sheet;
    static short sheetCols = 16;
    static short sheetRows = 4;
    /**
     * Tiles cut from the sheet row by row: tile i comes from column i % 16 and row i / 16, which
     * gives 64 tiles for a 16 by 4 sheet.
     */
    static Image[] tiles = new Image[sheetCols * sheetRows];
    short spare = 0;

    /**
     * Top-left corner of the visible area in world pixels; screen position is world position minus
     * the view.
     */
    short viewX;
    short viewY;
    short mapRows;
    short mapCols;
    static short tileW = 16;
    static short tileH = 16;
    /**
     * Tile bytes of the loaded map, one per cell, row-major with mapCols cells per row; the low 7
     * bits pick a tile, 127 is an empty cell, and bit 7 draws the tile mirrored.
     */
    byte[] mapTiles;
    /**
     * Theme byte of the map; it locates the map's block in 0.pak and picks the battle backdrop
     * tile.
     */
    int theme;
    /**
     * Hero start position in world pixels, taken from the chosen entry point.
     */
    int startX;
    int startY;
    /**
     * World pixel bounds of the map: mapMinX and mapMinY are the world position of cell 0,0, and
     * the max values are the left or top edge of the last column or row.
     */
    int mapMinX;
    int mapMaxX;
    int mapMinY;
    int mapMaxY;
    /**
     * Distance in pixels that scrollToward keeps the hero from each screen edge while the view can
     * still move.
     */
    short scrollMargin = 48;
    /**
     * When set, the next paint redraws the tile layer; steps, scrolls and showNotify set it.
     */
    boolean mapDirty = true;
    /**
     * Number of used effect entries, removed ones included; entries are only appended, and the
     * count is reset when a map loads.
     */
    short effectCount = 0;
    /**
     * Shorts per effect entry: kind, tile, world x, world y, depth y, map.
     */
    int effectStride = 6;
    /**
     * Flat effect list with room for 50 entries. Kind 0x7f is one tile, -4 a tile with the next
     * tile drawn under it, -8 a mirrored tile, -7 a green-tinted tile pair, and -1 a removed
     * entry. The depth y is compared with the hero's foot line to draw the entry behind or in
     * front of him.
     */
    short[] effects = new short[300];
    /**
     * Width of the dialogue panel, 8 pixels less than the screen so that it sits 4 pixels in from
     * each side.
     */
    int panelWidth;

    /**
     * Height of the dialogue panel; panelY places it 2 pixels above the bottom edge.
     */
    static short panelHeight = 40;

    int panelY;

    /**
     * Vertical distance between dialogue lines in pixels.
     */
    static short lineSpacing = 14;


    static short iconPadX = 2;

    static short textPadX = 20;
    static short iconPadY = 2;

    static short unusedV = 4;

    static short unusedP = 10;

    /**
     * Lines shown on one dialogue page.
     */
    static short panelLines = 2;

    /**
     * Characters per dialogue line; drawTextLines splits the menu info line after charsPerLine + 1
     * characters.
     */
    static short charsPerLine = 14;


    static int colorWhite = 0xffffff;

    static int textColor = 0x000000;

    /**
     * Last pixel column and row of the screen, used as the list menu's width and height.
     */
    int maxX;
    int maxY;

    static short menuX = 0;

    static short menuY = 0;

    /**
     * Row height of list menus; drawRecord resets it to the font height before drawing rows, and
     * hitMenuRow measures taps with the same value.
     */
    static int lineH = 15;

    static short textIndent = 20;

    static short padTop = 4;

    static short unusedAj = 4;

    static short unusedAT = 10;

    static int unusedColor = -788529153;

    /**
     * Colour of the selected menu row, pure blue; other rows use unselectedColor.
     */
    static int selectedColor = 255;

    static int unselectedColor = 0;

    /**
     * Count and storage of the 27-byte event records read from e.pak for the current map.
     */
    short loadedCount = 0;
    byte[][] loadedRecords = new byte[60][];
    /**
     * Stack of running records. activeCount only grows until startStage resets it; a slot is
     * reused once it is null or marked done, and the highest non-null slot that is not done gets
     * input and is drawn.
     */
    short activeCount = 0;
    byte[][] activeRecords = new byte[30][];
    /**
     * Ids of records marked done, kept across map loads and saved with the game; loadRecords sets
     * flag 8 on every loaded record whose id is listed.
     */
    short doneCount = 0;
    byte[] doneIds = new byte[200];
    /**
     * Trigger areas from i.pak, each laid out as id, flags, left, top, right, bottom in tiles,
     * count, then that many record ids.
     */
    byte[][] mapEntries = new byte[60][];
    short mapEntryCount = 0;
    /**
     * Copy of the battle record taken when the battle starts, so that bytes 7 on can be restored
     * afterwards and the same encounter starts fresh next time.
     */
    byte[] backupRecord;

    /**
     * Per monster index, which of the seven sprite sheets and standing widths to use; value 6
     * loads image 14, the others image 9 + value.
     */
    short[] spriteIndex = { 0, 1, 1, 0, 2, 1, 3, 5, 0, 1, 5, 4, 5, 5, 5, 5, 5, 5, 3, 5, 6 };


    /**
     * Level of each monster index; hit points, attack, experience reward and the damage scaling
     * all derive from it.
     */
    short[] monsterLevels = { 1, 2, 3, 2, 5, 4, 5, 7, 6, 7, 8, 10, 9, 11, 10, 13, 13, 15, 10, 14, 18 };

    /**
     * Display name per monster index, drawn at the battle's top-left corner.
     */
    String[] monsterNames = { "\u96ea\u8760", "\u51b0\u9b45", "\u8150\u9b45", "\u6bd2\u8840\u8760", "\u96ea\u5996", "\u9b3c\u9b45",
            "\u722a\u7259", "\u9b54\u5175", "\u566c\u4eba\u8760", "\u72c2\u9b45\u738b", "\u7eff\u9b54\u5175",
            "\u706b\u9f99", "\u7eff\u9b54\u5175", "\u8725\u9b54\u5175", "\u8725\u9b54\u5175", "\u72c2\u9b54",
            "\u72c2\u9b54\u5175", "\u72c2\u9b54\u738b", "\u722a\u7259\u5934", "\u72c2\u9b54\u5175",
            "\u8840\u9b54\u5c06" };


    /**
     * Width of the standing frame in each monster sheet; the attack frame is the rest of the sheet
     * to its right.
     */
    short[] spriteWidths = { 40, 35, 39, 41, 46, 38, 44 };

    /**
     * Battle images, loaded when a battle starts and dropped when it ends.
     */
    Image monsterSprite;
    Image effectSprite;
    /**
     * Repeating timer that drives animated records such as battle actions, walk scripts, map
     * changes and full-screen text; actionActive mirrors whether it is running.
     */
    Timer actionTimer;
    /**
     * Period of the action timer in milliseconds.
     */
    short actionDelay = 150;
    boolean actionActive = false;
    /**
     * Frame counter of the running animation, reset by startActionTimer and at each battle phase
     * change.
     */
    short frame = 0;
    /**
     * Amount shown in the plus popup; bit 15 set means hit points and draws it yellow, clear means
     * mana and draws it blue.
     */
    short popupValue = 0;
    /**
     * Selected row of a list menu, 255 when the menu was cancelled; when a battle ends it carries
     * the outcome: 0 won, 1 lost, 2 fled.
     */
    short selectedIndex = 0;
    /**
     * First visible row of the list menu.
     */
    short scrollTop = 0;
    /**
     * Experience earned in the current battle; rewardOf of the monster is added when it is beaten,
     * and the total goes to gainExp on victory.
     */
    short rewardTotal = 0;
    short unusedS = 0;
    short choiceSlot = 0;
    /**
     * Highlighted battle command, 0 to buttonCount - 1: 0 attack, 1 skill list, 2 item list, 3
     * flee.
     */
    short actionCursor = 0;
    /**
     * Action being animated in battle: 99 for a plain attack, otherwise a KIND_ value.
     */
    short actionType;
    /**
     * Character offset into the current dialogue text; readTextChunk advances it.
     */
    int textPos = 0;
    /**
     * Text shown in a list menu's info box when the menu has no rows.
     */
    String message = null;
    /**
     * Hit points left on the monster in the current battle.
     */
    short monsterHp;
    /**
     * Random extra added to the damage number shown in battle; the amount subtracted leaves it
     * out.
     */
    int randomOffset = 0;
    /**
     * Area that fired most recently; a battle won from it sets its disable bit so it does not fire
     * again until clearMapEntryFlags.
     */
    static byte[] currentArea = null;
    /**
     * Rows visible at once in a list menu.
     */
    static short menuRows = 11;
    /**
     * Number of battle command buttons.
     */
    static short buttonCount = 4;
    /**
     * Strip of 8 frames, heroW pixels each, used for the hero's walk frames and for dialogue
     * portraits of section -5.
     */
    static Image iconImage = null;
    /**
     * Text id for each item index; the item name is the part after the slash-n marker.
     */
    static final short[] itemTextIds = { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 137, 29 };
    /**
     * Shop price per item index, in the same order as itemTextIds.
     */
    static final int[] itemPrices = { 50, 200, 500, 10000, 100, 500, 1000, 0, 0, 0, 25000, 40000, 80000, 0, 0, 0, 30000, 45000, 100000, 0, 10000 };

    boolean unusedFlag = false;
    /**
     * Hero name used in level-up messages.
     */
    String heroName = new String("慕容天");
    int maxHp;
    int hp;
    int maxMp;
    int mp;
    int level;
    int exp;
    int money;
    /**
     * Count held of each item index.
     */
    short[] items = new short[50];
    /**
     * Equipped armour in slot 0 (items 7 to 12) and weapon in slot 1 (items 13 to 18); useItem
     * puts the old piece back in the bag when swapping. Slots 2 and 3 are only saved and loaded.
     */
    short[] equipped = { 7, 13, 0xff, 0xff };
    /**
     * Number of entries used in learnedSkills.
     */
    short skillCount = 0;
    /**
     * Percent bonuses from the equipped weapon and armour.
     */
    short attackBonus = 0;
    short defenseBonus = 0;
    /**
     * Skill kinds; each indexes skillTextIds and skillLevels, is stored in learnedSkills, and is
     * compared with actionType.
     */
    static short KIND_SWEEP = 0;
    static short KIND_RAIN = 1;
    static short KIND_HEAL = 2;
    static short KIND_BURST = 3;
    static short KIND_STRIKE = 4;
    /**
     * Text id of each skill kind, shown in the battle skill list.
     */
    static short[] skillTextIds = { 133, 134, 135, 139, 162 };
    short[] learnedSkills = new short[10];
    /**
     * Hero level at which each skill kind is learned; gainExp adds a kind when a level-up crosses
     * its value. Kind 2 has 99, and type 7 records add it directly.
     */
    short[] skillLevels = { 8, 11, 99, 3, 16 };

    /**
     * Set by moveHero and cleared by stopWalking.
     */
    boolean isWalking = false;
    /**
     * Hero position in world pixels, top-left of his 16 by 32 frame.
     */
    short heroX = 512;
    short heroY = 480;
    /**
     * Facing: 0 down, 1 left, 2 right, 3 up; it also picks the pair of walk frames.
     */
    short heroDir = 0;
    /**
     * Pixels per step; key 1 sets 8, key 3 sets 16, and type 13 records force 8.
     */
    short moveStep = 8;
    /**
     * Alternates 0 and 1 on each step to pick the second walk frame.
     */
    short animPhase = 0;
    /**
     * Size of the hero frame, used for drawing and clipping.
     */
    short heroW = 16;
    short heroH = 32;
    /**
     * Box that tryMove keeps inside the map and scrollToward keeps away from the screen edges.
     */
    short hitOffX = 0;
    short hitOffY = 0;
    short hitW = 16;
    short hitH = 32;
    /**
     * Foot box, offset from heroX and heroY, used for walkability and area checks so only the
     * lower part of the sprite collides.
     */
    short bodyOffX = 2;
    short bodyOffY = 18;
    short bodyW = 12;
    short bodyH = 12;
    short unusedX = 16;
    /**
     * Steps that moved or were blocked without scrolling; at 20 all areas are re-armed and it
     * restarts from 0.
     */
    short stuckCount = 0;
    /**
     * True while a pointer is down, so paint shows the pressed pad direction.
     */
    boolean pointerHeld;
    /**
     * Flips each time a blocked step cannot slide, so the next attempt slides the other way.
     */
    boolean reverseDir;

    /**
     * Sizes the dialogue panel and the menu from the screen. Example: on a 176 by 208 screen
     * panelWidth is 168, panelY is 166, maxX is 175 and maxY is 207.
     */
    GameScreen()
    {
        // false keeps the ordinary keyPressed and keyReleased calls coming, and all key input here
        // arrives through them.
        super(false);
        instance = this;
        panelWidth = getWidth() - 8;
        maxX = getWidth() - 1;
        panelY = getHeight() - panelHeight - 2;
        maxY = getHeight() - 1;
    }

    /**
     * Draws s top-left at x, y in black over four white copies shifted one pixel each way, which
     * gives a one-pixel white outline; the colour is left black.
     */
    public static final void drawOutlinedText(Graphics g, String s, int x, int y)
    {
        g.setColor(16777215);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x, y + 1, 20);
        g.setColor(0);
        g.drawString(s, x, y, 20);
    }

    /**
     * Gate for every key; true means keyPressed should go on with its own handling. While a record
     * is pending the key goes to handleInput, the map is redrawn if it changed something, and
     * false is returned. Otherwise the hero steps, and the result is true when moveHero sets bit
     * 2, that is for a step that fired no area or a non-direction key.
     */
    public final boolean acceptKey(int k)
    {
        // Drops the key if no paint happened since the last accepted one.
        if (!keyReady)
            return false;
        keyReady = false;
        if (hasPendingRecord())
        {
            if (handleInput(k))
            {
                mapDirty = true;
                repaint();
            }
            return false;
        }
        byte res = moveHero(k);
        repaint();
        // The step may have fired an area that pushed a record, so key repeat stops here rather
        // than walking the hero on through the event.
        if (hasPendingRecord() && timer != null)
        {
            timer.cancel();
            timer = null;
        }
        if ((res & 0x2) != 0)
            return true;
        return false;
    }

    /**
     * Stops key repeat and, when no record is pending, the walk state; always returns true.
     */
    protected final boolean releaseKey(int k)
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        if (!hasPendingRecord())
            stopWalking();
        return true;
    }

    /**
     * Restarts the repeating key task; cancelling the old timer first keeps only one repeat
     * running.
     */
    public final void startKeyTimer(int k)
    {
        GameTimerTask t = new GameTimerTask(this, true);
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(t, tickMillis, tickMillis);
    }

    /**
     * Routes a key: acceptKey gates it, then key 1 and key 3 change the step size, soft action 4
     * opens the status screen as a record, soft action 2 switches to the main menu canvas, and
     * anything else starts key repeat.
     */
    public final void keyPressed(int k)
    {
        lastKeyCode = k;
        int a = Hero.keyToSoftAction(k);

        if (!acceptKey(k))
        {
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
            return;
        }
        // 49 and 51 are the key codes of the 1 and 3 keys; they change walking speed instead of
        // walking.
        if (k == 49)
        {
            moveStep = 8;
            return;
        }
        if (k == 51)
        {
            moveStep = 16;
            return;
        }
        // Builds a status-screen record, type 11 with id 0xfb, and starts it; processRecord
        // returns false for type 11, so it stays pushed until it is closed.
        if (a == 4)
        {
            byte[] rec = new byte[40];
            initRecord(rec, (byte) 0xfb, (byte) 0, (byte) 11);
            rec[7] = 5;
            rec[22] = 0;
            addRecord(rec);
            if (processRecord(rec))
                removeRecord(rec);
            repaint();
            return;
        }
        // Hands control to a MainMenuCanvas that keeps a reference back to this screen.
        if (a == 2)
        {
            MainMenuCanvas m = new MainMenuCanvas();
            m.parentScreen = this;
            m.updateMenuLabels();
            display.setCurrent(m);
            return;
        }
        startKeyTimer(k);
    }

    public final void keyReleased(int k)
    {
        releaseKey(k);
        repaint();
    }

    /**
     * Dragging re-runs the press logic, so sliding a finger keeps steering the hero.
     */
    public void pointerDragged(int x, int y)
    {
        pointerPressed(x, y);
    }

    /**
     * Tests in order: battle command buttons, the dialogue panel, soft buttons 1 and 3 (acted on
     * when released), then, only when nothing or a list menu is on top, menu rows, and finally the
     * direction pad around the hero's centre on screen.
     */
    public void pointerPressed(int x, int y)
    {
        pointerHeld = true;
        if (hitStatusButton(x, y))
            return;
        if (hitBottomButton(x, y))
            return;
        if (Hero.buttonAt(this, x, y) == 1)
            return;
        if (Hero.buttonAt(this, x, y) == 3)
            return;
        if (!isFree())
            return;
        if (hitMenuRow(x, y))
            return;
        keyPressed(Hero.dpadDirection(this, x, y, heroX + heroW / 2 - viewX, heroY + heroH / 2 - viewY));
    }

    public void pointerReleased(int x, int y)
    {
        // Soft buttons fire on release as key codes -5 and -6, except while dialogue is on top,
        // where the panel press has already answered.
        if (topRecordType() != 2)
            if (Hero.buttonAt(this, x, y) == 1)
                keyPressed(0xFFFFFFFB);
            else if (Hero.buttonAt(this, x, y) == 3)
                keyPressed(0xFFFFFFFA);
        pointerHeld = false;
        releaseKey(lastKeyCode);
        repaint();
    }

    /**
     * Runs when the canvas is shown again: forces a full map redraw and serviceRepaints makes it
     * finish before returning.
     */
    protected final void showNotify()
    {
        System.gc();
        mapDirty = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Order matters: tiles, effects behind the hero, the hero, effects in front, the top record
     * over everything, then on-screen controls. The depth split is the hero's foot line, heroY +
     * 18 + 12.
     */
    public final void paint(Graphics g)
    {
        drawMapIfDirty(g);
        drawEffects(g, heroY + bodyOffY + bodyH, false);
        drawHero(g);
        drawEffects(g, heroY + bodyOffY + bodyH, true);
        drawTopRecord(g);
        // Key handling is re-enabled only once a frame has been drawn.
        keyReady = true;
        if (isFree())
        {
            int pressed = 0;
            if (pointerHeld)
                pressed = lastKeyCode;
            Hero.drawDpad(this, g, pressed);
        }
        // Soft button labels appear only when no record is pending.
        if (!hasPendingRecord())
        {
            Hero.drawLeftButton(g, "状态");
            Hero.drawRightButton(g, "菜单");
        }
    }

    /**
     * Draws every cell that overlaps the view rectangle, given as ox, oy, vw, vh in pixels
     * relative to the map origin. Example: ox 20, vw 176, tw 16 gives columns 1 to 12, and column
     * 1 lands at screen x -4.
     */
    protected final void drawTileLayer(Graphics g, int tw, int th, int ox, int oy, int vw, int vh)
    {
        int x0 = ox / tw;
        int x1 = (ox + vw - 1) / tw;
        int y0 = oy / th;
        int y1 = (oy + vh - 1) / th;
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
            {
                byte raw = mapTiles[y * mapCols + x];
                // Low 7 bits equal to 0x7f mark an empty cell; bit 7 draws the tile mirrored with
                // drawRegion transform 2.
                if (0x7f != (raw & 0x7f))
                {
                    int dx = tw * x - (viewX - mapMinX);
                    int dy = th * y - (viewY - mapMinY);
                    Image img = tiles[raw & 0x7f];
                    if (null != img)
                        if ((raw & 0x80) >> 7 != 0)
                            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, dx, dy, 20);
                        else
                            g.drawImage(img, dx, dy, 20);
                }
            }
    }

    /**
     * Image for a section code: 0x7f and -4 select a tile by the low 7 bits of index, -5 the frame
     * strip, -6 an entry of Hero.images; any other section gives null.
     */
    public final Image imageFor(int section, int index)
    {
        if (section == 0x7f || section == 0xfffffffc)
            return tiles[(index & 0x7f) >> 0];
        if (section == 0xfffffffb)
            return iconImage;
        if (section == 0xfffffffa)
            return Hero.images[index];
        return null;
    }

    /**
     * Horizontal shift for strip images: section -5 moves the strip left by index % 8 frames so a
     * 16-pixel clip shows that frame. Example: index 5 gives -80.
     */
    public final int offsetX(int section, int index)
    {
        if (section == 0xfffffffb)
            return -(index % 8) * heroW;
        return 0;
    }

    /**
     * Starts over on map 0, entering from map 0xff.
     */
    public final void resetMap()
    {
        currentMap = 0;
        changeMap(0xff, currentMap, true);
    }

    /**
     * Starts play on the map just set up: no record is left pending and the map is drawn anew.
     */
    public final void startStage()
    {
        activeCount = 0;
        mapDirty = true;
    }

    /**
     * Reloads map index after loadProgress, entered from nextMap. The saved view is kept; the
     * caller puts the hero back where he was saved.
     */
    public final void loadStage(int index)
    {
        // changeMap recomputes the view from the entry point, so the current one is kept aside and
        // put back afterwards.
        short vx = viewX;
        short vy = viewY;
        effectCount = 0;
        changeMap(nextMap, index, true);
        viewX = vx;
        viewY = vy;
    }

    public final void refreshView()
    {
        startStage();
    }

    /**
     * Reads e.pak: a count byte, then per record its id, map, type and flag byte, three tile bytes
     * when flag 2 is set, and a payload laid out by type. Records of the current map, or with a
     * map byte above 15, are kept, and afterwards each kept record whose id is in doneIds gets
     * flag 8. A read error ends loading quietly with what was kept so far.
     */
    protected final void loadRecords()
    {
        int v = 0;
        try
        {
            InputStream s = getClass().getResourceAsStream("/e.pak");
            int count = s.read();
            loadedCount = 0;
            for (int i = 0; i < count; i++)
            {
                // Layout: 0 id, 1 map, 2 type, 3 linked id, 4 owner id, 5 flags, 6 effect tile
                // code, 24 tile row, 25 tile column, 7 onward the type's payload; battles also
                // keep their phase in 22.
                byte[] rec = new byte[27];
                rec[0] = (byte) s.read();
                rec[1] = (byte) s.read();
                rec[2] = (byte) s.read();
                rec[5] = (byte) s.read();
                if ((rec[5] & 2) != 0)
                {
                    rec[6] = (byte) s.read();
                    rec[24] = (byte) s.read();
                    rec[25] = (byte) s.read();
                }
                // -1 means no linked record; three ids get a fixed link whose record is marked
                // done when their dialogue ends.
                rec[3] = -1;
                if ((rec[0] & 0xff) == 171)
                    rec[3] = -26;
                if ((rec[0] & 0xff) == 166)
                    rec[3] = -57;
                if ((rec[0] & 0xff) == 185)
                    rec[3] = -21;
                rec[4] = -1;
                // Battle payload: 7 monster index, 8 money, 9 number of reward pairs, then item
                // index and count pairs from 10.
                if (rec[2] == 3)
                {
                    rec[7] = (byte) s.read();
                    rec[8] = (byte) s.read();
                    rec[9] = (byte) s.read();
                    for (short j = 0; j < rec[9]; j++)
                    {
                        rec[9 + j * 2 + 1] = (byte) s.read();
                        rec[9 + j * 2 + 2] = (byte) s.read();
                    }
                }
                if (rec[2] == 12)
                    ;
                // Dialogue payload: a count at 11, that many text ids from 12 (drawing uses the
                // one at 12), then the portrait section at 9 and the portrait index at 10.
                if (rec[2] == 2)
                {
                    rec[11] = (byte) s.read();
                    for (short j = 0; j < (rec[11] & 0xff); j++)
                        rec[11 + j + 1] = (byte) s.read();
                    rec[9] = (byte) s.read();
                    rec[10] = (byte) s.read();
                }
                // Map change payload: 7 target map, 8 transition style, whose low nibble picks the
                // wipe drawn in drawRecord.
                if (rec[2] == 4)
                {
                    rec[7] = (byte) s.read();
                    rec[8] = (byte) s.read();
                }
                // Reward payload: 7 pair count, then item index and count pairs from 8; item 99
                // stands for money in hundreds.
                if (rec[2] == 5)
                {
                    rec[7] = (byte) s.read();
                    for (short j = 0; j < rec[7]; j++)
                    {
                        rec[7 + j * 2 + 1] = (byte) s.read();
                        rec[7 + j * 2 + 2] = (byte) s.read();
                    }
                }
                if (rec[2] == 13)
                    ;
                // Effect change payload: 7 effect kind, 8 tile, 9 mode; mode 1 adds an entry at
                // the hero, mode 2 turns the newest match into kind -4, other modes remove it.
                if (rec[2] == 14)
                {
                    rec[7] = (byte) s.read();
                    rec[8] = (byte) s.read();
                    rec[9] = (byte) s.read();
                }
                // Shop payload: 7 item count, then that many item indexes.
                if (rec[2] == 15)
                {
                    rec[7] = (byte) s.read();
                    for (short j = 0; j < rec[7]; j++)
                        rec[7 + j + 1] = (byte) s.read();
                }
                // Full-screen text payload: 7 text id.
                if (rec[2] == 17)
                    rec[7] = (byte) s.read();
                // Records of other maps are dropped, but a map byte above 15 keeps a record on
                // every map.
                if (rec[1] != currentMap && rec[1] <= 15)
                    continue;
                loadedRecords[loadedCount] = rec;
                loadedCount++;
            }
            s.close();
        }
        catch (Exception e6)
        {}
        // Applies saved progress so that finished events stay finished after a reload.
        for (short x = 0; x < loadedCount; x++)
            for (int y = 0; y < doneCount; y++)
                if ((doneIds[y] & 0xff) == (loadedRecords[x][0] & 0xff))
                {
                    loadedRecords[x][5] |= 8;
                    break;
                }
        System.gc();
    }

    /**
     * Returns up to charCount characters of the record's text, whose id is at rec[12], starting at
     * textPos, and advances textPos; null once the text is used up. Example: a 20-character text
     * read in 14-character chunks yields 14 characters, then 6, then null.
     */
    protected final String readTextChunk(byte[] rec, int charCount)
    {
        int idx = rec[12] & 0xff;
        if (texts[idx].length() == textPos)
            return null;
        if (charCount > texts[idx].length() - textPos)
            charCount = texts[idx].length() - textPos;
        textPos += charCount;
        return new String(texts[idx].substring(textPos - charCount, textPos));
    }

    /**
     * True when the last chunk drawn reached the end of the text.
     */
    protected final boolean isTextFinished(byte[] rec)
    {
        int idx = rec[12] & 0xff;
        return texts[idx].length() == textPos;
    }

    /**
     * Sends a key to the topmost record that is not done and returns whether the screen changed;
     * afterwards every slot with flag 1 is cleared, which pops records that finished on this key.
     */
    public final boolean handleInput(int k)
    {
        if (activeCount <= 0)
            return false;
        short idx = activeCount;
        byte[] rec;
        // Walks down from the top past empty and done slots.
        do
        {
            rec = activeRecords[idx - 1];
            idx--;
        }
        while ((rec == null || (rec[5] & 8) != 0) && idx > 0);
        // Records with id 0xff take no input.
        if (rec != null && (rec[0] & 0xff) != 0xff)
        {
            boolean changed = handleRecordInput(rec, k);
            for (int x = 0; x < activeCount; x++)
                if (activeRecords[x] != null)
                    if ((activeRecords[x][5] & 1) != 0)
                        activeRecords[x] = null;
            return changed;
        }
        return false;
    }

    /**
     * Empties the done-id list; flags already set on loaded records stay as they are.
     */
    public final void resetDoneIds()
    {
        doneCount = 0;
    }

    /**
     * True while any slot holds a record not marked done; this is what stops walking and routes
     * keys to records.
     */
    public final boolean hasPendingRecord()
    {
        if (activeCount <= 0)
            return false;
        int i = 0;
        do
        {
            if (i >= activeCount)
                break;
            if (activeRecords[i] != null)
                if ((activeRecords[i][5] & 8) == 0)
                    return true;
            i++;
        }
        while (true);
        return false;
    }

    /**
     * Probes one point on the leading edge of the box x, y, w, h for direction dir (3 top centre,
     * 0 bottom centre, 1 left middle, 2 right middle) and returns true at the first area that
     * pushes a record for it.
     */
    public final boolean touchEntry(int dir, short x, short y, short w, short h)
    {
        int px = 0;
        int py = 0;
        if (dir == 3)
        {
            px = x + w / 2;
            py = y;
        }
        else if (dir == 0)
        {
            px = x + w / 2;
            py = y + h;
        }
        else if (dir == 1)
        {
            px = x;
            py = y + h / 2;
        }
        else if (dir == 2)
        {
            px = x + w;
            py = y + h / 2;
        }
        for (short k = 0; k < mapEntryCount; k++)
        {
            // Areas of other maps are skipped unless the high nibble of their id is set, which
            // keeps them on every map.
            if (mapEntries[k][0] != currentMap)
            {
                if ((mapEntries[k][0] & 0xf0) == 0)
                    continue;
            }
            // The probe point goes from world pixels to tile coordinates for the area bounds.
            if (checkArea(mapEntries[k], (short) (px / tileW), (short) (py / tileH)))
                return true;
        }
        return false;
    }

    /**
     * Looks an id up among running records first, then among loaded ones; -1 (0xff) means none.
     * Comparing the unsigned values lets ids above 127 match.
     */
    public final byte[] findRecord(byte id)
    {
        if (id == -1)
            return null;
        for (int i = 0; i < activeCount; i++)
            if (activeRecords[i] != null)
                if ((activeRecords[i][0] & 0xff) == (id & 0xff))
                    return activeRecords[i];
        for (int i = 0; i < loadedCount; i++)
            if (loadedRecords[i] != null)
            {
                if ((loadedRecords[i][0] & 0xff) == (id & 0xff))
                    return loadedRecords[i];
            }
        return null;
    }

    /**
     * Draws the topmost record that is not done, first running processRecord on it if flag 16
     * shows it was never started. Finished slots are then cleared, and when the draw changed state
     * and the record is not a battle it recurses, so a record that ended this frame hands over to
     * the one below it in the same paint.
     */
    public final void drawTopRecord(Graphics g)
    {
        if (activeCount <= 0)
            return;
        short idx = activeCount;
        byte[] rec;
        do
        {
            rec = activeRecords[idx - 1];
            idx--;
        }
        while ((rec == null || (rec[5] & 8) != 0) && idx > 0);
        if (rec == null || (rec[5] & 8) != 0)
            return;
        if ((rec[5] & 0x10) == 0)
            processRecord(rec);
        boolean drawn = drawRecord(g, rec);
        byte type = rec[2];
        for (int i = 0; i < activeCount; i++)
            if (activeRecords[i] != null)
                if ((activeRecords[i][5] & 1) != 0)
                    activeRecords[i] = null;
        if (drawn && type != 3)
            drawTopRecord(g);
    }

    /**
     * Adds the effect tiles of every loaded record that is not done, after a map load has reset
     * the effect list.
     */
    public final void activateLoaded()
    {
        for (int i = 0; i < loadedCount; i++)
        {
            byte[] rec = loadedRecords[i];
            if ((rec[5] & 8) != 0)
                continue;
            updateEffects(rec, true);
        }
    }

    /**
     * Applies a key to one record by type and returns whether the screen should be redrawn. While
     * an action animation runs every key is swallowed. Game action codes are the MIDP ones (1 up,
     * 2 left, 5 right, 6 down); for a, the value from Hero.keyToGameAction, these branches treat 1
     * as select and 3 as back.
     */
    public final boolean handleRecordInput(byte[] rec, int key)
    {
        if (actionActive)
            return true;
        int g = getGameAction(key);
        int a = Hero.keyToGameAction(key);
        // Dialogue: a key with a non-zero action turns the page, and marks the record finished
        // when the last page was already shown.
        if (rec[2] == 2)
        {
            if (a != 0)
            {
                if (isTextFinished(rec))
                    rec[5] |= 1;
                finishRecord(rec);
            }
            return true;
        }
        // Status screen: action 1 opens the bag as child menu 0xfd, action 3 closes the screen,
        // and other keys return false.
        if (rec[2] == 11)
        {
            if (a == 1)
            {
                // 54 bytes hold the 8 header bytes plus 23 rows of two bytes.
                byte[] child = new byte[54];
                message = "没有可用物品";
                initRecord(child, (byte) 0xfd, (byte) 0, (byte) 8);
                byte count = 0;
                for (byte i = 0; i < 50; i++)
                    if (items[i] > 0)
                    {
                        // Each row's label goes into a scratch text slot from 140 on, paired with
                        // the item index that choosing the row returns.
                        texts[140 + count] = new StringBuffer().append(texts[itemTextIds[i]]).append("：").append(items[i]).append(" 个").toString();
                        child[7 + count * 2 + 1] = (byte) (140 + count);
                        child[7 + count * 2 + 2] = i;
                        count++;
                    }
                child[7] = count;
                child[4] = rec[0];
                addRecord(child);
                if (processRecord(child))
                    removeRecord(child);
            }
            else
            {
                if (a != 3)
                    return false;
                rec[22] = -1;
                rec[5] |= 1;
            }
            finishRecord(rec);
            return true;
        }
        // List menu: action 1 confirms, 3 cancels with 255, and up and down move the selection
        // with wrap-around while keeping it inside the menuRows window.
        if (rec[2] == 8)
        {
            if (a == 1)
                rec[5] |= 1;
            else if (a == 3)
            {
                selectedIndex = 0xff;
                rec[5] |= 1;
            }
            else if (1 == g)
            {
                selectedIndex--;
                if (selectedIndex < scrollTop)
                {
                    if (selectedIndex < 0)
                    {
                        // Wrapping up from the first row jumps to the last and scrolls it to the
                        // bottom row. Example: 15 rows with 11 visible gives selectedIndex 14 and
                        // scrollTop 4.
                        selectedIndex = (short) (rec[7] - 1);
                        if (rec[7] >= menuRows)
                            scrollTop = (short) (selectedIndex + 1 - menuRows);
                        else
                            scrollTop = 0;
                    }
                    else
                    {
                        scrollTop = selectedIndex;
                    }
                }
            }
            else if (6 == g)
            {
                selectedIndex++;
                // Wrapping down past the last row goes back to the top.
                if (selectedIndex > rec[7] - 1)
                {
                    selectedIndex = 0;
                    scrollTop = 0;
                }
                else if (selectedIndex >= scrollTop + menuRows)
                    if (rec[7] >= menuRows)
                        scrollTop = (short) (selectedIndex + 1 - menuRows);
                    else
                        scrollTop = 0;
            }
            else
                return false;
            // finishRecord acts only when flag 1 was set above, passing the chosen value to the
            // menu's owner.
            finishRecord(rec);
            // Returns false while the owner still exists and is not a shop, true otherwise;
            // acceptKey redraws the map only on true.
            byte[] q = findRecord(rec[4]);
            if (q != null)
                if (q[2] != 15)
                    return false;
            return true;
        }
        // Battle: keys are read only in phase 1, waiting for a command, except that action 3 moves
        // phase 12 or 7 back to 1.
        if (rec[2] == 3)
        {
            if (a == 3)
            {
                if (rec[22] == 12 || rec[22] == 7)
                    rec[22] = 1;
            }
            else if (a == 1)
            {
                if (rec[22] == 1)
                {
                    // Skill command: lists only learned skills whose mana cost fits current mana,
                    // as child menu 0xfb, and enters phase 7.
                    if (actionCursor == 1)
                    {
                        rec[22] = 7;

                        // Sized for the header plus two bytes per learned skill and some spare.
                        byte[] child = new byte[6 + 2 * skillCount + 10];
                        initRecord(child, (byte) 0xfb, (byte) 0, (byte) 8);
                        message = "没有可用绝技";
                        child[7] = (byte) skillCount;
                        byte cc = 0;
                        for (short i = 0; i < skillCount; i++)
                            if (mpCostOf(learnedSkills[i]) <= mp)
                            {
                                child[7 + cc * 2 + 1] = (byte) skillTextIds[learnedSkills[i]];
                                child[7 + cc * 2 + 2] = (byte) learnedSkills[i];
                                cc++;
                            }
                        child[7] = cc;
                        child[4] = rec[0];
                        addRecord(child);
                        if (processRecord(child))
                            removeRecord(child);
                        return true;
                    }
                    // Attack command: phase 6 with the action timer plays the hero's strike.
                    if (actionCursor == 0)
                    {
                        choiceSlot = 0;
                        rec[22] = 6;
                        // 99 marks a plain attack rather than a learned skill
                        actionType = 99;
                        startActionTimer(actionDelay);
                    }
                    else
                    {
                        // Flee: ends the battle with outcome 2.
                        if (actionCursor == 3)
                        {
                            rec[5] |= 1;
                            selectedIndex = 2;
                            return finishRecord(rec);
                        }
                        // Item command: lists the items held in child menu 0xfd and enters phase
                        // 12.
                        if (actionCursor == 2)
                        {
                            rec[22] = 12;
                            byte[] child = new byte[54];
                            initRecord(child, (byte) 0xfb, (byte) 0, (byte) 8);
                            message = "没有可用物品";
                            byte cc = 0;
                            for (byte i = 0; i < 50; i++)
                                if (items[i] > 0)
                                {
                                    texts[140 + cc] = new StringBuffer().append(texts[itemTextIds[i]]).append("  ").append(items[i]).append(" 个").toString();
                                    child[7 + cc * 2 + 1] = (byte) (140 + cc);
                                    child[7 + cc * 2 + 2] = i;
                                    cc++;
                                }
                            child[7] = cc;
                            child[4] = rec[0];
                            addRecord(child);
                            if (processRecord(child))
                                removeRecord(child);
                            return true;
                        }
                        rec[5] |= 1;
                    }
                }
                return true;
            }
            else
            {
                // Left and right move the command cursor only in phase 1, wrapping at both ends.
                if (rec[22] != 1)
                    return false;
                if (2 == g)
                {
                    actionCursor--;
                    if (actionCursor < 0)
                        actionCursor = (short) (buttonCount - 1);
                }
                else if (5 == g)
                {
                    actionCursor++;
                    if (actionCursor >= buttonCount)
                        actionCursor = 0;
                }
            }
            finishRecord(rec);
            return false;
        }
        return false;
    }

    /**
     * Fires a trigger area when tile x, y lies inside its left, top, right and bottom bounds and
     * its disable bit is clear. Each listed record that exists and is not done is pushed; types 4,
     * 13 and 14 wait for drawTopRecord to start them, the others start at once and are removed if
     * processRecord reports them complete. Returns true if any record was pushed.
     */
    public final boolean checkArea(byte[] area, short x, short y)
    {
        boolean hit = false;
        if ((short) area[2] > x || (short) area[3] > y || (short) area[4] < x || (short) area[5] < y || (area[1] & 1) != 0)
            return false;
        // Remembered so that a battle won from this area can disable it.
        currentArea = area;
        for (short i = 0; i < area[6]; i++)
        {
            byte[] rec = findRecord(area[6 + i + 1]);
            if (rec == null || (rec[5] & 8) != 0)
                continue;
            hit = true;
            addRecord(rec);
            if (rec[2] != 4 && rec[2] != 13 && rec[2] != 14)
            {
                if (processRecord(rec))
                    removeRecord(rec);
            }
            else
            {
                rec[5] &= -2;
            }
        }

        return hit;
    }

    /**
     * Restarts the action timer at the given period and resets frame so the animation starts from
     * its first step.
     */
    protected final void startActionTimer(int periodMs)
    {
        stopActionTimer();
        GameTimerTask t = new GameTimerTask(this, false);
        frame = 0;
        actionTimer = new Timer();
        actionTimer.schedule(t, periodMs, periodMs);
        actionActive = true;
    }

    /**
     * Cancels the action timer; actionActive only changes when one was running.
     */
    protected final void stopActionTimer()
    {
        if (null != actionTimer)
        {
            actionTimer.cancel();
            actionTimer = null;
            actionActive = false;
        }
    }

    /**
     * Starts a record: sets flag 16, clears flag 1, then runs its type's setup. Returns true when
     * the record is already complete and the caller may remove it, false for records that run on,
     * such as dialogue, shops, menus, battles and timed animations.
     */
    protected final boolean processRecord(byte[] rec)
    {
        // Flag 16 stops drawTopRecord from starting it again; clearing flag 1 undoes an earlier
        // finish so its slot is not cleared.
        rec[5] |= 16;
        rec[5] &= -2;
        // A record already done is reported complete without running again.
        if ((rec[5] & 8) != 0)
            return true;
        // Record 43 also removes the two-tile effect one tile left of the hero: code 124 has kind
        // bits 01, so updateEffects looks for kind -4, tile 60, placed 16 pixels above its row.
        if (rec[0] == 43)
        {
            byte[] v = new byte[27];
            v[5] |= 2;
            v[1] = (byte) currentMap;
            v[6] = 124;
            v[25] = (byte) ((heroX - 16) / 16);
            v[24] = (byte) (heroY / 16 + 1);
            updateEffects(v, false);
        }
        // Dialogue starts at page 0, and finishRecord moves it to page 1, the first page drawn.
        if (rec[2] == 2)
        {
            rec[8] = 0;
            textPos = 0;
            return finishRecord(rec);
        }
        // Shop: builds child menu 0xfd whose rows show each item's text and price and return the
        // item index; the shop stays pushed as the menu's owner.
        if (rec[2] == 15)
        {
            byte[] child = new byte[54];
            initRecord(child, (byte) 0xfd, (byte) 0, (byte) 8);
            for (byte i = 0; i < rec[7]; i++)
            {
                texts[140 + i] = new StringBuffer().append(texts[itemTextIds[rec[7 + i + 1]]]).append("   ").append(itemPrices[rec[7 + i + 1]]).toString();
                child[7 + i * 2 + 1] = (byte) (140 + i);
                child[7 + i * 2 + 2] = rec[7 + i + 1];
            }
            child[7] = rec[7];
            child[4] = rec[0];
            addRecord(child);
            if (processRecord(child))
                removeRecord(child);
            return false;
        }
        // Walk scripts always move with the 8-pixel step.
        if (rec[2] == 13)
            moveStep = 8;
        // Types 4, 13, 16 and 17 are animations: here they only start the action timer, and
        // drawRecord advances them frame by frame.
        if (rec[2] != 4 && rec[2] != 13 && rec[2] != 17 && rec[2] != 16)
        {
            // Effect change: mode 1 appends an entry at the hero's position; otherwise the newest
            // live entry with the same tile and map becomes kind -4 (mode 2) or is removed. Tile
            // 54 gets a depth 60 pixels below the hero so it draws in front of him.
            if (rec[2] == 14)
            {
                if (rec[9] != 1)
                {
                    short s = rec[9] == 2 ? (short) -4 : (short) -1;
                    for (int i = effectCount - 1; i >= 0; i--)
                        if (effects[i * effectStride + 0] != -1 && effects[i * effectStride + 1] == rec[8] && effects[i * effectStride + 5] == rec[1])
                        {
                            effects[i * effectStride + 0] = s;
                            break;
                        }
                }
                else
                {
                    effects[effectCount * effectStride + 0] = rec[7];
                    effects[effectCount * effectStride + 1] = rec[8];
                    effects[effectCount * effectStride + 2] = heroX;
                    effects[effectCount * effectStride + 3] = heroY;
                    if (rec[8] == 54)
                        effects[effectCount * effectStride + 4] = (short) (heroY + 60);
                    else
                        effects[effectCount * effectStride + 4] = 0;
                    effects[effectCount * effectStride + 5] = rec[1];
                    effectCount++;
                }
                rec[5] |= 1;
                if ((rec[5] & 32) != 0)
                    markDone(rec);
                return true;
            }
            // Battle setup: copies the record, resets the phase and monster hit points, and loads
            // the monster, effect and command panel images. Non-zero money gets 0 to 2 added from
            // the clock. Example: monster 4 has level 5 and so 500 hit points.
            if (rec[2] == 3)
            {
                stuckCount = 0;
                selectedIndex = 0;
                backupRecord = new byte[27];
                for (int i = 0; i < 27; i++)
                    backupRecord[i] = rec[i];
                rec[22] = 0;
                monsterHp = hpOf((short) rec[7]);
                if (rec[8] != 0)
                    rec[8] += System.currentTimeMillis() % 3;
                rewardTotal = 0;
                short s = spriteIndex[rec[7]];
                if (s == 6)
                    monsterSprite = Hero.loadImage(14);
                else
                    monsterSprite = Hero.loadImage(9 + s);
                effectSprite = Hero.loadImage(1);
                // Hero.images[8] is the command panel that drawMenuBackdrop and hitStatusButton
                // measure.
                Hero.images[8] = Hero.loadImage(7);
                // finishRecord moves phase 0 to 1 and returns false, so the battle stays pushed.
                return finishRecord(rec);
            }
            // Menus start at the first row with flag 1 clear; finishRecord then returns false and
            // they stay pushed.
            if (rec[2] == 8 || rec[2] == 11)
            {
                selectedIndex = 0;
                scrollTop = 0;
                rec[5] &= -2;
                return finishRecord(rec);
            }
            // Refills hit points and mana and completes at once.
            if (rec[2] == 12)
            {
                hp = maxHp;
                mp = maxMp;
                rec[5] |= 1;
                if ((rec[5] & 32) != 0)
                    markDone(rec);
                return true;
            }
            // Adds skill kind 2 directly, with no level requirement.
            if (rec[2] == 7)
            {
                learnedSkills[skillCount] = KIND_HEAL;
                skillCount++;
                rec[5] |= 1;
                if ((rec[5] & 32) != 0)
                    markDone(rec);
                return true;
            }
            // Reward: adds each item or money pair and builds a message in text slot 8, then shows
            // it as dialogue with portrait section -5, frame 0. Example: pairs (99, 3) and (0, 2)
            // add 300 money and two of item 0.
            if (rec[2] == 5)
            {
                rec[5] |= 1;
                texts[8] = new String();
                texts[8] = "得到";
                for (int i = 0; i < rec[7]; i++)
                {
                    if (i > 0)
                    {
                        StringBuffer sb = new StringBuffer();
                        texts[8] = sb.append(texts[8]).append("和").toString();
                    }
                    // Item index 99 stands for money counted in hundreds.
                    if (rec[7 + i * 2 + 1] == 99)
                    {
                        money += rec[7 + i * 2 + 2] * 100;
                        StringBuffer sb = new StringBuffer();
                        texts[8] = sb.append(texts[8]).append(rec[7 + i * 2 + 2] * 100).append("两银子").toString();
                        continue;
                    }
                    items[rec[7 + i * 2 + 1]] += rec[7 + i * 2 + 2];
                    // The item name is the text after the slash-n marker when one is present.
                    int k = texts[itemTextIds[rec[7 + i * 2 + 1]]].indexOf("/n");
                    String s1;
                    if (k == -1)
                        s1 = texts[itemTextIds[rec[7 + i * 2 + 1]]];
                    else
                        s1 = texts[itemTextIds[rec[7 + i * 2 + 1]]].substring(k + 2);
                    StringBuffer sb = new StringBuffer();
                    texts[8] = sb.append(texts[8]).append(rec[7 + i * 2 + 2]).append(" 个").append(s1).toString();
                }

                byte[] v = new byte[27];
                initRecord(v, (byte) 0xfb, (byte) 0, (byte) 2);
                v[9] = -5;
                v[10] = 0;
                v[11] = 1;
                v[12] = 8;
                addRecord(v);
                if (processRecord(v))
                    removeRecord(v);
                // Removes this record's effect tile if it has one.
                if ((rec[5] & 2) != 0)
                    updateEffects(rec, false);
                if ((rec[5] & 32) != 0)
                    markDone(rec);
                return true;
            }
            return true;
        }
        else
        {
            startActionTimer(actionDelay);
            return false;
        }
    }

    /**
     * Outlines a w by h rectangle in blue (0, 128, 255) and restores the caller's colour.
     */
    public final void drawFrame(Graphics g, int x, int w, int y, int h)
    {
        int t = g.getColor();
        g.setColor(0, 128, 255);
        g.drawRect(x, y, w, h);
        g.setColor(t);
    }

    /**
     * Draws title in the info box below the menu rows; a title over 15 characters is split after
     * its 15th character, and everything after that goes on the second line.
     */
    public final void drawTextLines(Graphics g, String title)
    {
        g.setFont(TextPageCanvas.font);
        g.setColor(0);
        if (title.length() > charsPerLine + 1)
        {
            g.drawString(title.substring(0, charsPerLine + 1), menuX + 4, menuY + padTop + menuRows * TextPageCanvas.font.getHeight(), 20);
            g.drawString(title.substring(charsPerLine + 1, title.length()), menuX + 4, menuY + padTop + menuRows * TextPageCanvas.font.getHeight() + TextPageCanvas.font.getHeight(), 20);
        }
        else
        {
            g.drawString(title, menuX + 4, menuY + padTop + menuRows * TextPageCanvas.font.getHeight(), 20);
        }
    }

    /**
     * Battle background: fills the screen with one tile picked by theme (39, 48 or 12, and 29 for
     * other themes), draws the command panel at the bottom, and frames the selected command in
     * red. Button i spans x 35 + 49i to 81 + 49i, the same spans hitStatusButton tests.
     */
    public final void drawMenuBackdrop(Graphics g, int x, int y, int w, int h)
    {
        int idx;
        if (theme == 0)
            idx = 39;
        else if (theme == 1)
            idx = 48;
        else if (theme == 2)
            idx = 12;
        else
            idx = 29;
        for (int ix = 0; ix <= getWidth() / tileW; ix++)
            for (int iy = 0; iy <= getHeight() / tileH; iy++)
                g.drawImage(tiles[idx], ix * tileW, iy * tileH, 20);
        int bh = getHeight() - Hero.images[8].getHeight();
        g.drawImage(Hero.images[8], 0, bh, 20);
        g.setColor(255, 0, 0);
        g.drawRect(35 + 49 * actionCursor, bh + 14, 46, 11);
    }

    /**
     * Draws one record and returns true when the draw changed its state by finishing it. The owner
     * named by rec[4] is drawn first, so menus and messages appear over their owner. Font, colour
     * and clip are restored at the end, and a record that changed with flag 32 set is marked done.
     */
    protected final boolean drawRecord(Graphics g, byte[] rec)
    {
        if (rec[4] != -1)
            drawRecord(g, findRecord(rec[4]));
        g.setClip(0, 0, getWidth(), getHeight());
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        boolean changed = false;
        // Static screens stop any action timer left running by an earlier animation.
        if (rec[2] == 2 || rec[2] == 8 || rec[2] == 11)
            stopActionTimer();
        // Types 7 and 14 have nothing to draw and complete on their first draw.
        if (rec[2] == 7 || rec[2] == 14)
        {
            rec[5] |= 1;
            rec[5] &= -17;
            changed = true;
        }
        // Walk script while the timer runs: frames 1 and 2 step with key code -3 on map 0 or -1
        // elsewhere, frame 3 turns right on map 0 or down elsewhere, frame 4 completes.
        if (rec[2] == 13 && actionActive)
        {
            frame++;
            if (frame < 3)
            {
                if (currentMap == 0)
                    moveHero(-3);
                else
                    moveHero(-1);
            }
            else
            {
                if (frame < 4)
                {
                    if (currentMap == 0)
                        heroDir = 2;
                    else
                        heroDir = 0;
                }
                else
                {
                    stopActionTimer();
                    rec[5] |= 1;
                    rec[5] &= -17;
                    if ((rec[5] & 32) != 0)
                        markDone(rec);
                    repaint();
                    changed = true;
                }
            }
        }
        // Full-screen text: frames 2 to 14 draw text rec[7] on black, seven characters per line,
        // 17 pixels apart from y 66; the record completes at frame 16. Example: 20 characters give
        // lines of 7, 7 and 6.
        if (rec[2] == 17)
        {
            frame++;
            if (frame > 1 && frame < 15)
            {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setFont(TextPageCanvas.font);
                int len = texts[rec[7] & 0xff].length();

                int size = 7;
                int count = 0;

                for (int i = 0; i < len / size + 1 && i * size < len; i++)
                {
                    int end = (i + 1) * size > len ? len : (i + 1) * size;
                    String s = texts[rec[7] & 0xff].substring(i * size, end);

                    if (s != null && s.length() > 0)
                        drawOutlinedText(g, s, 20, 50 + 16 + 17 * i);
                }
            }
            if (frame > 15)
            {
                stopActionTimer();
                repaint();
                rec[5] |= 1;
                rec[5] &= -17;
                changed = true;
            }
        }
        // Sparks at world point 144, 896: in each frame pattern eff[(frame - 1) % 5] has bit i + 1
        // set for each of five sparks to draw, and spark i rises 6i pixels every 5 frames.
        // Example: frame 2 uses 18, binary 10010, drawing sparks 0 and 3. The record completes at
        // frame 18.
        if (rec[2] == 16)
        {
            frame++;
            int[] eff = { 1, 18, 1, 12, 1, 31 };
            int[] pos = { 8, 8, 4, 4, 16, 0, 0, 16, 12, 12 };
            for (int i = 0; i < 5; i++)
                if (((eff[(frame - 1) % 5]) & 1 << i + 1) != 0)
                    g.drawImage(Hero.images[9], 144 + pos[i * 2] - viewX, 896 + pos[i * 2 + 1] - frame / 5 * i * 6 - viewY, 20);
            if (frame == eff.length * 3)
            {
                stopActionTimer();
                repaint();
                rec[5] |= 1;
                rec[5] &= -17;
                changed = true;
            }
        }
        // Map change while the timer runs: frame 0 blacks the screen with loading text, frame 1
        // loads the target map (currentMap is set first so loadRecords and loadMap filter by the
        // new map), each later draw uncovers more of it with the wipe from the low nibble of
        // rec[8], and frame 7 completes.
        if (rec[2] == 4 && actionActive)
        {
            int limit = 7;
            if (frame >= limit)
            {
                stopActionTimer();
                rec[5] |= 1;
                rec[5] &= -17;
                changed = true;
            }
            else if (frame <= 0)
            {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                if ((rec[8] & 0xf0) == 0)
                {
                    frame++;
                    drawOutlinedText(g, "地图载入中……", 14, 56);
                }
            }
            else if (frame == 1)
            {
                frame++;
                short prev = currentMap;
                currentMap = (short) rec[7];
                changeMap(prev, rec[7], true);
            }
            else
            {
                frame++;
                g.setColor(0);
                // Wipe 1 shrinks a centred black box to (7 - f)/7 of the screen at frame f; 3
                // keeps black below y = height * f / 7 so the map appears from the top, 4 from the
                // bottom, 5 from the left, 6 from the right; 2 thins a black border toward the
                // edges.
                if ((rec[8] & 0xf) == 1)
                    g.fillRect(getWidth() * frame / 2 / limit, getHeight() * frame / 2 / limit, getWidth() - getWidth() * frame / limit, getHeight() - getHeight() * frame / limit);
                else if ((rec[8] & 0xf) == 2)
                {
                    int j = limit - frame;
                    g.fillRect(0, 0, getWidth(), getHeight() * j / 2 / limit);
                    g.fillRect(0, getHeight() * j / 2 / limit, getWidth() * j / 2 / limit, getHeight() - getHeight() * j * 2 / 2 / limit);
                    g.fillRect(getWidth() - getWidth() * j / 2 / limit, getHeight() * j / 2 / limit, getWidth() * j / 2 / limit, getHeight() - getHeight() * j * 2 / 2 / limit);
                    g.fillRect(0, getHeight() - getHeight() * j / 2 / limit - 1, getWidth(), getHeight() * j / 2 / limit);
                }
                else if ((rec[8] & 0xf) == 3)
                    g.fillRect(0, getHeight() * frame / limit, getWidth(), getHeight() - getHeight() * frame / limit);
                else if ((rec[8] & 0xf) == 4)
                    g.fillRect(0, 0, getWidth(), getHeight() - getHeight() * frame / limit);
                else if ((rec[8] & 0xf) == 5)
                    g.fillRect(getWidth() * frame / limit, 0, getWidth() - getWidth() * frame / limit, getHeight());
                else if ((rec[8] & 0xf) == 6)
                    g.fillRect(0, 0, getWidth() - getWidth() * frame / limit, getHeight());
            }
        }
        if (rec[2] == 2)
        {
            // text is shifted left when no portrait is drawn
            int shiftX = 16;

            // Dialogue panel: a white rounded box with a blue border, an optional 16 by 32
            // portrait at its left, and the current page of text.
            g.setColor(colorWhite);
            g.fillRoundRect(4, panelY, panelWidth, panelHeight, 6, 6);
            g.setColor(42, 92, 173);
            g.drawRoundRect(4, panelY, panelWidth, panelHeight, 6, 6);
            // A portrait is drawn unless both section and index are -1; section -4 stacks the tile
            // and the next tile.
            if (rec[9] != -1 || rec[10] != -1)
            {
                Image img = imageFor(rec[9], rec[10]);
                int ox = offsetX(rec[9], rec[10]);
                int oy = 0;
                g.setClip(4 + iconPadX, panelY + iconPadY, 16, 32);
                g.drawImage(img, 4 + iconPadX + ox, panelY + iconPadY + oy, 20);
                if (rec[9] == 0xfffffffc)
                    g.drawImage(imageFor(rec[9], rec[10] + 1), 4 + iconPadX, panelY + iconPadY + tileH, 20);
                g.setClip(0, 0, getWidth(), getHeight());
                shiftX = 0;
            }

            // The page is re-read from the start on every draw: rec[8] passes of panelLines
            // chunks, keeping only the last pass. Example: rec[8] 2 with two 14-character lines
            // shows characters 28 to 55.
            textPos = 0;
            String[] line = new String[panelLines];
            for (short i = 0; i < rec[8]; i++)
                for (short j = 0; j < panelLines; j++)
                    line[j] = readTextChunk(rec, charsPerLine);

            for (int i = 0; i < panelLines; i++)
                if (line[i] != null)
                {
                    g.setColor(textColor);
                    g.setFont(TextPageCanvas.font);
                    g.drawString(line[i], 4 + textPadX - shiftX, panelY + iconPadY + i * lineSpacing, 20);
                }
                else
                    break;
        }
        // List menu: full-screen panel, a framed info box two lines high under the rows, up to
        // menuRows rows from scrollTop with an arrow at the selected one, and two button labels at
        // the bottom.
        if (rec[2] == 8)
        {
            byte[] from = findRecord(rec[4]);

            g.setColor(207, 194, 188);
            g.fillRect(menuX, menuY, maxX, maxY);
            drawFrame(g, menuX, maxX, menuY, maxY);

            drawFrame(g, menuX, maxX, menuY + padTop + menuRows * TextPageCanvas.font.getHeight(), 2 * TextPageCanvas.font.getHeight());
            if (rec[7] == 0)
                drawTextLines(g, message);
            for (int row = scrollTop; row < scrollTop + menuRows && row < rec[7]; row++)
            {
                String fullLine = texts[rec[7 + row * 2 + 1] & 0xff];
                // The text before the slash-n marker goes to the info box when the row is
                // selected; the text after it is the row label.
                int sep = fullLine.indexOf("/n");
                String mainText;
                String subtitle;
                if (-1 == sep)
                {
                    mainText = fullLine;
                    subtitle = new String("");
                }
                else
                {
                    subtitle = fullLine.substring(0, sep);
                    mainText = fullLine.substring(sep + 2);
                }
                if (fullLine == null)
                    break;
                g.setFont(TextPageCanvas.font);
                // lineH is shared with hitMenuRow, so taps use the same row height as the drawing.
                lineH = TextPageCanvas.font.getHeight();
                if (row == selectedIndex)
                {
                    drawTextLines(g, subtitle);
                    g.setColor(selectedColor);
                    Image arrow = Hero.loadImage(0);
                    g.drawImage(arrow, menuX + 2, menuY + padTop + (row - scrollTop) * lineH + (lineH - arrow.getHeight()) / 2, 20);

                }
                else
                {
                    g.setColor(unselectedColor);
                }

                g.drawString(mainText, menuX + textIndent, menuY + padTop + (row - scrollTop) * lineH, 20);
            }
            g.setFont(TextPageCanvas.font);
            drawOutlinedText(g, "返回", menuX + 2, menuY + maxY - TextPageCanvas.font.getHeight());
            drawOutlinedText(g, "确定", menuX + maxX - TextPageCanvas.font.stringWidth("返回"), menuY + maxY - TextPageCanvas.font.getHeight());
        }
        // Battle screen: backdrop, monster name and hit point bar at the top, hero bars on the
        // command panel, the monster and hero sprites, then the step for phase rec[22]: 1 waiting,
        // 6 hero action, 8 damage to the monster, 5 monster attack, 9 damage to the hero, 11
        // healing popup, 7 and 12 while the skill or item list is open.
        if (rec[2] == 3)
        {
            int ox = 0;
            int oy = 0;
            int w = 60;

            int width = getWidth();
            int height = getHeight();
            int top = height - 12;
            int bottom = height - 109;
            drawMenuBackdrop(g, ox, oy, width, top);
            g.setFont(TextPageCanvas.font);
            drawOutlinedText(g, monsterNames[rec[7]], 2, 2);

            // The monster bar starts after the width of three name characters, and its fill is
            // barW * monsterHp / maximum: with barW 100 and 250 of 500 left it fills 50 pixels.
            int nw = TextPageCanvas.font.stringWidth("哈哈哈");
            int barX = nw + 3;
            int barY = 4;
            int barW = width - 2 - 4 - nw;
            int barH = 6;
            g.setColor(0);
            g.drawRect(barX, barY, barW + 1, barH);
            g.setColor(255, 0, 0);
            g.fillRect(barX + 1, barY + 1, barW * monsterHp / hpOf((short) rec[7]), barH - 1);

            barX = 58;
            barY = height - 25;
            barW = 73;
            g.setColor(255, 0, 0);
            // Hero bars are 73 pixels when full: 30 of 45 hit points fill 48.
            g.fillRect(barX, barY, barW * hp / maxHp, 11);
            barY = height - 25;
            barX = 156;
            g.setColor(0, 0, 255);
            g.fillRect(barX, barY, barW * mp / maxMp, 11);
            // Only the standing frame, the first spriteWidths pixels of the sheet, is shown by
            // clipping; in phase 8 it jitters by one pixel on odd frames, and in phase 5 it is
            // hidden.
            int spriteW = spriteWidths[spriteIndex[rec[7]]];
            int spriteX = 0;
            int spriteY = 25;
            if (rec[22] != 5)
            {
                if (rec[22] == 8)
                {
                    g.setClip(ox + spriteX + frame % 2, oy + spriteY, spriteW, monsterSprite.getHeight());
                    g.drawImage(monsterSprite, ox + spriteX + frame % 2, oy + spriteY, 20);
                    g.setClip(0, 0, getWidth(), getHeight());
                }
                else
                {
                    g.setClip(ox + spriteX, oy + spriteY, spriteW, monsterSprite.getHeight());
                    g.drawImage(monsterSprite, ox + spriteX, oy + spriteY, 20);
                    g.setClip(0, 0, getWidth(), getHeight());
                }
            }
            // The hero's battle sprite sits at slotX = width - 46 and slotY = height - 71.
            int slotW = 45;
            int slotH = 48;
            int slotX = ox + width - w + 14;
            int slotY = bottom + oy + spriteY + 13;
            // The hero's sprite is hidden while phase 6 draws its action frames.
            if (rec[22] != 6)
            {
                g.setClip(slotX, slotY, slotW, slotH);
                g.drawImage(effectSprite, slotX, slotY, 20);
                g.setClip(0, 0, getWidth(), getHeight());
            }
            // Waiting for a command: the action timer stops until a key is handled.
            if (rec[22] == 1)
                stopActionTimer();
            else if (rec[22] == 6)
            {
                // Plain attack: two frames of the strike image, then phase 8 with a shown-damage
                // bonus of 0 to 2.
                if (actionType == 99)
                {
                    // Subtracting width - 79 and height - 105 from slotX and slotY cancels the
                    // screen size, leaving a fixed spot at 33, 34; the other actions use the same
                    // trick with 128.
                    g.setClip(slotX - (getWidth() - 79), slotY - (getHeight() - 105), 47, 49);
                    g.drawImage(effectSprite, slotX - (getWidth() - 79), slotY - (getHeight() - 105) - 49, 20);
                    g.setClip(0, 0, getWidth(), getHeight());
                    frame++;
                    if (frame == 2)
                    {
                        randomOffset = (int) (System.currentTimeMillis() % 3);
                        frame = 0;
                        rec[22] = 8;
                    }
                }
                else if (actionType == KIND_BURST)
                {
                    g.setClip(slotX - (getWidth() - 83), slotY - (getHeight() - 115), 27, 16);
                    g.drawImage(effectSprite, slotX - (getWidth() - 83) - 3, slotY - (getHeight() - 115) - 100, 20);
                    g.setClip(slotX - (getWidth() - 109), slotY - (getHeight() - 115), 47, 49);
                    g.drawImage(effectSprite, slotX - (getWidth() - 109), slotY - (getHeight() - 115) - 49, 20);
                    g.setClip(0, 0, getWidth(), getHeight());
                    frame++;
                    if (frame == 4)
                    {
                        randomOffset = (int) (System.currentTimeMillis() % 4);
                        frame = 0;
                        rec[22] = 8;
                    }
                }
                else if (actionType == KIND_HEAL)
                {
                    g.setClip(slotX, slotY, slotW, slotH);
                    g.drawImage(effectSprite, slotX, slotY, 20);
                    g.setClip(0, 0, getWidth(), getHeight());
                    // Healing restores up to 160 hit points, capped at what is missing, and flags
                    // the popup as hit points. Example: 100 of 120 gives +20.
                    popupValue = 0xa0;
                    if (popupValue > maxHp - hp)
                        popupValue = (short) (maxHp - hp);
                    hp += popupValue;
                    popupValue |= 0x8000;
                    frame = 0;
                    rec[22] = 11;
                }
                else if (actionType == KIND_SWEEP)
                {
                    // Sweep: from frame 2 on, three small images at fixed offsets, plus the strike
                    // frame; phase 8 follows after 6 frames with a bonus of 0 to 4.
                    int[] offX = { 5, 12, 0, 0, 12, 0 };
                    if (frame > 1)
                        for (int j = 0; j < 3; j++)
                        {
                            g.setClip(ox + width - w - 31 + offX[j * 2] - (getWidth() - 128), bottom + oy + spriteY + offX[j * 2 + 1] - (getHeight() - 128), 27, 16);
                            g.drawImage(effectSprite, ox + width - w - 31 + offX[j * 2] - 3 - (getWidth() - 128), bottom + oy + spriteY + offX[j * 2 + 1] - 100 - (getHeight() - 128), 20);
                            g.setClip(0, 0, getWidth(), getHeight());
                        }
                    g.setClip(ox + width - w - 5 - (getWidth() - 128), bottom + oy + spriteY - (getHeight() - 128), 47, 49);
                    g.drawImage(effectSprite, ox + width - w - 5 - (getWidth() - 128), bottom + oy + spriteY - 49 - (getHeight() - 128), 20);
                    g.setClip(0, 0, getWidth(), getHeight());
                    frame++;
                    if (frame == 6)
                    {
                        frame = 0;
                        randomOffset = (int) (System.currentTimeMillis() % 5);
                        rec[22] = 8;
                    }
                }
                else if (actionType == KIND_RAIN)
                {
                    g.setClip(ox + width - w - 5 - (getWidth() - 128), bottom + oy + spriteY - (getHeight() - 128), 47, 49);
                    g.drawImage(effectSprite, ox + width - w - 5 - (getWidth() - 128), bottom + oy + spriteY - 49 - (getHeight() - 128), 20);
                    g.setClip(ox + width - w - 31 - (getWidth() - 128), bottom + oy + spriteY - (getHeight() - 128), 27, 16);
                    g.drawImage(effectSprite, ox + width - w - 31 - 3 - (getWidth() - 128), bottom + oy + spriteY - 100 - (getHeight() - 128), 20);
                    g.setClip(0, 0, getWidth(), getHeight());
                    // Rain: seven images in columns 7 pixels apart; image j starts at frame
                    // startToAbility[j] and falls one 15-pixel row per frame until it has fallen
                    // abilityRows[j] rows. Phase 8 follows after 10 frames with a bonus of 0 to 6.
                    int[] startToAbility = { 1, 0, 4, 3, 0, 4, 1 };
                    int[] abilityRows = { 3, 4, 2, 3, 4, 2, 3 };
                    for (int j = 0; j < 7; j++)
                        if (startToAbility[j] <= frame)
                        {
                            int targetRow = 0;
                            if (startToAbility[j] + abilityRows[j] - 1 < frame)
                                targetRow = abilityRows[j];
                            else
                                targetRow = frame - startToAbility[j];
                            g.drawRegion(MainMenuCanvas.cursorImage, 0, 0, MainMenuCanvas.cursorImage.getWidth(), MainMenuCanvas.cursorImage.getHeight(), 6, ox + 7 * j, oy + targetRow * 15, 20);
                        }
                    frame++;
                    if (frame == 10)
                    {
                        frame = 0;
                        randomOffset = (int) (System.currentTimeMillis() % 7);
                        rec[22] = 8;
                    }
                }
                else if (actionType == KIND_STRIKE)
                {
                    // Strike: three rotated images 12 pixels apart plus the strike frame; phase 8
                    // follows after 4 frames with a bonus of 0 to 3.
                    for (int j = 0; j < 3; j++)
                    {
                        g.drawRegion(effectSprite, 0, 81 + 18, 29, 16, 5, slotX - 50 - j * 12 - (getWidth() - 128), slotY - 13 - 20 - (getHeight() - 128), 20);
                        g.setClip(slotX - 50 - j * 12 - (getWidth() - 128), slotY - 13 - 20 - (getHeight() - 128), 16, 29);
                        g.drawImage(effectSprite, slotX - 50 - j * 12 - 29 - (getWidth() - 128), slotY - 13 - 20 - (81 + 18) - (getHeight() - 128), 20);
                    }
                    g.setClip(slotX - 19 - (getWidth() - 128), slotY - 13 - (getHeight() - 128), 47, 49);
                    g.drawImage(effectSprite, slotX - 19 - (getWidth() - 128), slotY - 13 - 49 - (getHeight() - 128), 20);
                    g.setClip(0, 0, getWidth(), getHeight());
                    frame++;
                    if (frame == 4)
                    {
                        randomOffset = (int) (System.currentTimeMillis() % 4);
                        frame = 0;
                        rec[22] = 8;
                    }
                }
                else
                    stopActionTimer();
            }
            else if (rec[22] == 11)
            {
                // The popup rises 2 pixels per frame for 5 frames, yellow for hit points and blue
                // for mana, then the battle waits for a command again.
                if (frame < 5)
                {
                    String hpText = new String();
                    hpText = new StringBuffer().append("+").append(popupValue & 0x7fff).toString();
                    // Bit 15 of popupValue chooses hit points over mana.
                    if ((popupValue & 0x8000) != 0)
                        g.setColor(0xffff00);
                    else
                        g.setColor(0xff);
                    g.drawString(hpText, slotX - 6, slotY - frame * 2, 20);
                    frame++;
                }
                else
                {
                    frame = 0;
                    rec[22] = 1;
                }

            }
            else if (rec[22] == 9)
            {
                // Monster hit: the number shown includes randomOffset, but after five frames only
                // damageTaken itself is subtracted. Reaching 0 hit points ends the battle as lost,
                // outcome 1.
                if (frame < 5)
                {
                    String msg;
                    short dmg = (short) (damageTaken((short) rec[7], actionType) + randomOffset);
                    msg = new String();
                    msg = new StringBuffer().append("-").append(dmg).toString();
                    g.setColor(0xffffff);
                    g.drawString(msg, slotX - 6, slotY - frame * 2, 20);
                    frame++;
                }
                else
                {
                    hp -= damageTaken((short) rec[7], actionType);
                    if (hp <= 0)
                    {
                        hp = 0;
                        rec[5] |= 1;
                        selectedIndex = 1;
                        return finishRecord(rec);
                    }
                    frame = 0;
                    rec[22] = 1;
                }
            }
            else if (rec[22] == 8)
            {
                // Monster takes damage: five frames of a rising number, then damageDealt is
                // subtracted; a kill adds the monster's reward to rewardTotal and ends the battle
                // as won, outcome 0, otherwise the monster attacks in phase 5.
                if (frame < 5)
                {
                    short dmg = (short) (damageDealt((short) rec[7], actionType) + randomOffset);
                    String msg;
                    msg = new String();
                    msg = new StringBuffer().append("-").append(dmg).toString();
                    g.setColor(0xffffff);
                    g.drawString(msg, ox + spriteX + 16, oy + spriteY - frame * 2, 20);
                    frame++;
                }
                if (frame == 5)
                {
                    short dmg = damageDealt((short) rec[7], actionType);
                    monsterHp -= dmg;
                    if (monsterHp <= 0)
                    {
                        rewardTotal += rewardOf((short) rec[7]);
                        monsterHp = 0;
                    }
                    frame = 0;
                    if (monsterHp == 0)
                    {

                        selectedIndex = 0;
                        rec[5] |= 1;
                        return finishRecord(rec);
                    }
                    rec[22] = 5;
                }
            }
            else if (rec[22] == 5)
            {
                // Monster attack: draws the attack frame to the right of the standing frame in the
                // sheet; monsters 11 and 20 also show an eight-part burst and take 10 frames, the
                // others 4. Phase 9 follows.
                frame++;
                int sx = 0;
                int sy = 0;
                int totalFrames = 0;
                if (rec[7] == 11 || rec[7] == 20)
                {
                    sx = 0;
                    sy = 0;
                    totalFrames = 10;
                }
                else
                {
                    ox = w - (monsterSprite.getWidth() - spriteWidths[spriteIndex[rec[7]]]) + 10;
                    oy = 7;
                    totalFrames = 4;
                }
                g.setClip(ox + spriteX + sx, oy + spriteY + sy, monsterSprite.getWidth() - spriteWidths[spriteIndex[rec[7]]], monsterSprite.getHeight());
                g.drawImage(monsterSprite, ox + spriteX + sx - spriteWidths[spriteIndex[rec[7]]], oy + spriteY + sy, 20);
                g.setClip(0, 0, getWidth(), getHeight());
                if (rec[7] == 11 || rec[7] == 20)
                {
                    // Part i of the burst shows from frame sFrames[i] through eFrames[i] at offset
                    // fxs[i], fys[i] from 50, 45.
                    int[] sFrames = { 1, 2, 3, 3, 3, 4, 4, 4 };
                    int[] eFrames = { 2, 3, 4, 4, 4, 7, 7, 7 };
                    int[] fxs = { 0, 8, 23, 18, 16, 48, 22, 46 };
                    int[] fys = { 0, 8, 18, 23, 16, 32, 38, 46 };
                    for (int i = 0; i < 8; i++)
                        if (sFrames[i] <= frame && eFrames[i] >= frame)
                            g.drawImage(Hero.images[9], 50 + fxs[i], 45 + fys[i], 20);
                }
                if (frame >= totalFrames)
                {
                    frame = 0;
                    randomOffset = (int) (System.currentTimeMillis() % 4);
                    rec[22] = 9;
                }

            }
        }
        // Status screen on a brown background: level shown as level + 9, experience, hit points,
        // mana, attack 20 * level and defence 10 * level scaled by the equipment bonuses, money,
        // and the weapon and armour names. Example: level 2 with a 10 percent weapon shows attack
        // 44.
        if (rec[2] == 11)
        {
            g.setColor(133, 110, 97);
            g.fillRect(0, 0, getWidth(), getHeight());
            // Face 32 is FACE_MONOSPACE, style 0 is plain.
            Font f = Font.getFont(32, 0, Font.SIZE_SMALL);
            int y = 2;
            int x = 2;
            int h = f.getHeight();
            g.setColor(0xffffff);
            g.setFont(f);
            g.drawString(new StringBuffer().append("级别:").append(level + 9).append("  ").append("经验:").append(exp).toString(), x, y, 20);
            y += h;
            g.drawString(new StringBuffer().append("生命值:").append(hp).append("/").append(maxHp).toString(), x, y, 20);
            y += h;
            g.drawString(new StringBuffer().append("气力值:").append(mp).append("/").append(maxMp).toString(), x, y, 20);
            y += h;
            g.drawString(new StringBuffer().append("攻击力:").append(20 * level * (100 + attackBonus) / 100).append("  防御力:").append(10 * level * (100 + defenseBonus) / 100).toString(), x, y, 20);
            y += h;
            g.drawString(new StringBuffer().append("金钱:").append(money).toString(), x, y, 20);
            y += h;
            int k = texts[itemTextIds[equipped[1]]].indexOf("/n");
            String s2;
            if (-1 == k)
                s2 = texts[itemTextIds[equipped[1]]];
            else
                s2 = texts[itemTextIds[equipped[1]]].substring(k + 2);
            g.drawString(new StringBuffer().append("武器:").append(s2).toString(), x, y, 20);
            y += h;
            k = texts[itemTextIds[equipped[0]]].indexOf("/n");
            if (-1 == k)
                s2 = texts[itemTextIds[equipped[0]]];
            else
                s2 = texts[itemTextIds[equipped[0]]].substring(k + 2);
            g.drawString(new StringBuffer().append("衣服:").append(s2).toString(), x, y, 20);
            y += h;
            g.drawString("返回", x, getHeight() - h, 20);
            g.drawString("查看物品", getWidth() - f.stringWidth("查看物品"), getHeight() - h, 20);
        }
        g.setFont(oldFont);
        g.setColor(oldColor);
        g.setClip(0, 0, getWidth(), getHeight());
        // A change on a record flagged 32 records its id as done.
        if (changed && (rec[5] & 32) != 0)
            markDone(rec);
        return changed;
    }

    /**
     * Completes or advances a record and returns true when it is complete. Dialogue ends or turns
     * a page, a menu passes its choice to its owner, and a battle either continues, switches to
     * its second form, or ends with rewards and a message. Other types return false.
     */
    protected final boolean finishRecord(byte[] rec)
    {
        if (rec[2] == 2)
        {
            if ((rec[5] & 1) != 0)
            {
                // On the last page the linked record is marked done and its effect removed; if it
                // is not loaded, a blank record carrying the id is marked instead so the id still
                // enters doneIds.
                if (rec[3] != -1)
                {
                    byte[] mapEntry = findRecord(rec[3]);
                    if (null != mapEntry)
                    {
                        markDone(mapEntry);
                        updateEffects(mapEntry, false);
                    }
                    else
                    {
                        byte[] tmp = new byte[27];
                        tmp[0] = rec[3];
                        markDone(tmp);
                        tmp = null;
                    }
                }
                // A dialogue's own effect tile is removed only when it is also flagged
                // done-on-finish.
                if ((rec[5] & 2) != 0)
                    if ((rec[5] & 32) != 0)
                        updateEffects(rec, false);
                if ((rec[5] & 32) != 0)
                    markDone(rec);
                rec[5] &= -17;
                // Dialogue 198 (0xc6) calls Hero.instance.newGame() when it ends.
                if ((rec[0] & 0xff) == 198)
                    Hero.instance.newGame();
                return true;
            }
            // Not finished yet: move to the next page.
            rec[8]++;
            return false;
        }
        if (rec[2] == 8)
        {
            if ((rec[5] & 1) != 0)
            {
                short r;
                // The value returned is the second byte of the selected row's pair; cancel or an
                // empty list gives 255.
                if (selectedIndex == 0xff)
                    r = 0xff;
                else
                    r = (short) rec[7 + selectedIndex * 2 + 2];
                if (rec[7] == 0)
                    r = 0xff;
                // The owner decides: if handleChoice accepts, the menu detaches from its owner and
                // completes; if not, flag 1 is cleared and the menu stays open, as after a shop
                // purchase.
                if (rec[4] != -1)
                    if (handleChoice(r, findRecord(rec[4])))
                    {
                        rec[4] = -1;
                        return true;
                    }
                    else
                    {
                        rec[5] &= -2;
                        return false;
                    }
                return true;
            }
            return false;
        }
        if (rec[2] == 3)
        {
            if ((rec[5] & 1) != 0)
            {
                // Flag 64 marks a battle with a second form: a win swaps monster 6 to 7, 8 to 12,
                // 9 to 13 and 18 to 19, clears flags 1 and 64 (mask -66), and restarts at phase 1
                // with full hit points and the new sprite.
                if ((rec[5] & 64) != 0)
                    if (0 == selectedIndex)
                    {
                        rec[5] &= -66;
                        if (rec[7] == 6)
                            rec[7] = 7;
                        else if (rec[7] == 8)
                            rec[7] = 12;
                        else if (rec[7] == 9)
                            rec[7] = 13;
                        else if (rec[7] == 18)
                            rec[7] = 19;
                        rec[22] = 1;
                        monsterHp = hpOf((short) rec[7]);
                        monsterSprite = Hero.loadImage(9 + spriteIndex[rec[7]]);
                        return false;
                    }
                // The battle is over: the monster sprite is dropped and the outcome message is
                // built for slot 7.
                monsterSprite = null;

                System.gc();
                String s = null;
                // Win: adds money rec[8] and each item pair from rec[10] on, gains the battle's
                // experience, disables the area that started it, and marks it done and removes its
                // effect tile when its flags ask for that.
                if (0 == selectedIndex)
                {
                    String s1 = "战斗胜利。得到 ";
                    if (rec[8] != 0)
                    {
                        s1 = new StringBuffer().append(s1).append(rec[8] & 0xff).append(" 两银子").toString();
                        money += rec[8] & 0xff;
                    }
                    for (int i = 0; i < rec[9]; i++)
                    {
                        int j = texts[itemTextIds[rec[9 + i * 2 + 1]]].indexOf("/n");
                        String s2;
                        if (j == -1)
                            s2 = texts[itemTextIds[rec[9 + i * 2 + 1]]];
                        else
                            s2 = texts[itemTextIds[rec[9 + i * 2 + 1]]].substring(j + 2);
                        s1 = new StringBuffer().append(s1).append("，").append(rec[9 + i * 2 + 2]).append(" 个").append(s2).toString();
                        items[rec[9 + i * 2 + 1]] += rec[9 + i * 2 + 2];
                    }
                    s = new StringBuffer().append(s1).append("，").toString();
                    s1 = gainExp(rewardTotal);
                    if (s1 != null)
                        s = new StringBuffer().append(s).append(s1).toString();
                    currentArea[1] |= 1;
                    if ((rec[5] & 32) != 0)
                        markDone(rec);
                    if ((rec[5] & 2) != 0)
                        updateEffects(rec, false);
                }
                if (1 == selectedIndex)
                    s = "看来我还需要好好练功。";
                if (2 == selectedIndex)
                    s = "师父教导我：三十六计走为上。";
                // Restores bytes 7 to 26 from the copy taken at battle start, undoing the phase,
                // money jitter and any second-form swap, and carries flag 64 back.
                for (int i = 7; i < 27; i++)
                    rec[i] = backupRecord[i];
                if ((backupRecord[5] & 64) != 0)
                    rec[5] |= 64;
                backupRecord = null;
                // After winning record 1 on map 7, two two-tile effects are placed beside the hero
                // and a fixed list of records is pushed. addRecord fills free or done slots first,
                // so the run order follows slot positions, with the highest occupied slot on top.
                if (currentMap == 7 && 0 == selectedIndex && rec[0] == 1)
                {
                    // Snaps heroX to the tile grid so the placed tiles line up with it.
                    heroX = (short) (heroX / 16 * 16);
                    byte[] tmp = new byte[27];
                    tmp[5] |= 2;
                    tmp[1] = (byte) currentMap;
                    tmp[6] = 124;
                    tmp[25] = (byte) ((heroX - 16) / 16);
                    tmp[24] = (byte) (heroY / 16 + 1);
                    updateEffects(tmp, true);
                    tmp[6] = 122;
                    tmp[25] = (byte) ((heroX + 16) / 16);
                    tmp[24] = (byte) (heroY / 16 + 1);
                    updateEffects(tmp, true);
                    addRecord(findRecord((byte) 0xb4));
                    addRecord(findRecord((byte) 0xb3));
                    addRecord(findRecord((byte) 0xb2));
                    addRecord(findRecord((byte) 0xda));
                    addRecord(findRecord((byte) 44));
                    addRecord(findRecord((byte) 0xb1));
                    addRecord(findRecord((byte) 0xb0));
                    addRecord(findRecord((byte) 0xaf));
                    addRecord(findRecord((byte) 0xae));
                    addRecord(findRecord((byte) 0xad));
                    addRecord(findRecord((byte) 43));
                    addRecord(findRecord((byte) 94));
                    addRecord(findRecord((byte) 0xab));
                    addRecord(findRecord((byte) 42));

                }
                // The outcome message is shown as dialogue from text slot 7 with portrait section
                // -5, frame 0.
                byte[] tmp = new byte[27];
                initRecord(tmp, (byte) 0xfb, (byte) 0, (byte) 2);
                tmp[9] = -5;
                tmp[10] = 0;
                texts[7] = s;
                tmp[11] = 1;
                tmp[12] = 7;
                addRecord(tmp);
                if (processRecord(tmp))
                    removeRecord(tmp);
                // Frees the battle images; the next battle loads them again.
                Hero.images[8] = null;
                Hero.images[10] = null;
                Hero.images[1] = null;
                Hero.images[0] = null;
                System.gc();
                return true;
            }
            // A battle still at phase 0 moves to phase 1, the command prompt.
            if (rec[22] == 0)
                rec[22] = 1;
            return false;
        }
        return false;
    }

    /**
     * Receives a menu's value v, 255 for cancel, on behalf of the owning record and returns
     * whether the menu should close. Battles take skill and item choices, the status screen uses
     * or equips items, and shops buy them.
     */
    protected final boolean handleChoice(short v, byte[] rec)
    {
        if (rec[2] == 3)
        {
            if (rec[22] == 7)
                if (v == 0xff)
                    rec[22] = 1;
                else
                {
                    // The chosen skill's mana cost is paid, then phase 6 animates it.
                    actionType = (short) v;
                    if (actionType != 99)
                        mp -= mpCostOf(actionType);
                    rec[22] = 6;
                    startActionTimer(actionDelay);
                }
            else if (rec[22] == 12)
                if (v == 0xff)
                {
                    rec[22] = 1;
                }
                else
                {
                    // Item 19 cannot be used in battle; choosing it just returns to the command
                    // prompt.
                    if (v == 19)
                    {

                        rec[22] = 1;
                        return true;
                    }
                    // useItem returns -1 for equipment and stat boosts, which skip the popup; any
                    // other result drives the phase 11 popup.
                    popupValue = useItem(v);
                    if (popupValue == -1)
                    {
                        rec[22] = 1;
                    }
                    else
                    {
                        startActionTimer(actionDelay);
                        rec[22] = 11;
                    }
                }
            else if (rec[22] == 0)
                return finishRecord(rec);
            return true;
        }
        // Status screen item list: uses or equips the item, writes a message to slot 7 and shows
        // it as dialogue whose owner id -3 is the byte value of 0xfd, so it draws over the item
        // menu.
        if (rec[2] == 11)
        {
            String str;
            if (v == 0xff)
                return true;
            if (v == 19)
            {
                texts[7] = "此物品目前无法使用！";
            }
            else
            {
                useItem(v);
                int k = texts[itemTextIds[v]].indexOf("/n");
                if (-1 == k)
                    str = texts[itemTextIds[v]];
                else
                    str = texts[itemTextIds[v]].substring(k + 2);
                // Items 7 to 18 are equipment; the others are consumed.
                if (v >= 7 && v <= 18)
                    texts[7] = new StringBuffer().append("装备").append(str).toString();
                else
                    texts[7] = new StringBuffer().append("使用了一个").append(str).toString();
            }
            handleRecordInput(rec, 53);
            byte[] tmp = new byte[27];
            initRecord(tmp, (byte) 0xfb, (byte) 0, (byte) 2);
            tmp[4] = -3;
            tmp[9] = -1;
            tmp[10] = -1;
            tmp[11] = 1;
            tmp[12] = 7;
            addRecord(tmp);
            if (processRecord(tmp))
                removeRecord(tmp);
            return true;
        }
        // Shop: a purchase needs money at least equal to the price; either way a message in slot 7
        // is shown over the menu, and false keeps the menu open for further purchases. Cancel
        // closes the shop.
        if (rec[2] == 15)
        {
            if (v != 0xff)
            {
                if (itemPrices[v] > money)
                {
                    texts[7] = "你的银两不够！";
                }
                else
                {
                    int i = texts[itemTextIds[v]].indexOf("/n");
                    String s;
                    if (-1 == i)
                        s = texts[itemTextIds[v]];
                    else
                        s = texts[itemTextIds[v]].substring(i + 2);
                    texts[7] = new StringBuffer().append("购买了一个").append(s).toString();
                    items[v]++;
                    money -= itemPrices[v];
                }
                byte[] tmp = new byte[27];
                initRecord(tmp, (byte) 0xfb, (byte) 0, (byte) 2);
                tmp[4] = -3;
                tmp[9] = -1;
                tmp[10] = -1;
                tmp[11] = 1;
                tmp[12] = 7;
                addRecord(tmp);
                if (processRecord(tmp))
                    removeRecord(tmp);
                return false;
            }
            else
            {
                rec[5] |= 1;
                return true;
            }
        }
        // Other owners simply finish with flag 1 set.
        rec[5] |= 1;
        finishRecord(rec);
        return false;
    }

    /**
     * Adds or removes the effect tile of a record with flag 2, only on its own map. The top two
     * bits of rec[6] pick kind 0x7f, -4 (placed 16 pixels higher) or -8 (mirrored), the low six
     * bits the tile; rec[25] and rec[24] are the column and row. Example: code 124 at column 31,
     * row 31 gives kind -4, tile 60, x 496, y 480, depth 512.
     */
    public final void updateEffects(byte[] rec, boolean add)
    {
        if ((rec[5] & 2) == 0)
            return;
        if ((rec[1] & 0xf) != currentMap)
            return;
        int s = 0;
        int d = 0;
        if ((rec[6] & 0xc0) == 64)
        {
            s = 0xfffffffc;
            d = 16;
        }
        else if ((rec[6] & 0xc0) == 128)
        {
            s = 0xfffffff8;
            d = 0;
        }
        else if ((rec[6] & 0xc0) == 0)
        {
            s = 0x7f;
            d = 0;
        }
        byte c = (byte) (rec[6] & ~0xc0);
        if (!add)
        {
            // Removal sets every matching live entry to -1 rather than deleting it, so effectCount
            // never shrinks here.
            for (int i = 0; i < effectCount; i++)
                if (effects[i * effectStride + 0] != -1 && effects[i * effectStride + 0] == s && effects[i * effectStride + 1] == c && effects[i * effectStride + 2] == rec[25] * 16
                        && effects[i * effectStride + 3] == rec[24] * 16 - d && effects[i * effectStride + 5] == rec[1])
                    effects[i * effectStride + 0] = -1;
        }
        else
        {
            effects[effectCount * effectStride + 0] = (short) s;
            effects[effectCount * effectStride + 1] = c;
            effects[effectCount * effectStride + 2] = (short) (rec[25] * 16);
            effects[effectCount * effectStride + 3] = (short) (rec[24] * 16 - d);
            // Depth is the bottom of the tile row, so the hero draws in front once his foot line
            // passes it.
            effects[effectCount * effectStride + 4] = (short) (rec[24] * 16 + 16);
            effects[effectCount * effectStride + 5] = rec[1];
            effectCount++;
        }
    }

    /**
     * Fills the header of a built record: id, map byte, type, no flags, no owner (-1) and no link
     * (-1); the payload is left as given.
     */
    public static final void initRecord(byte[] rec, byte id, byte rootId, byte type)
    {
        rec[0] = id;
        rec[1] = rootId;
        rec[2] = type;
        rec[5] = 0;
        rec[4] = -1;
        rec[3] = -1;
    }

    /**
     * Pushes a record into the first empty or done slot, or else appends it at activeCount.
     */
    public final void addRecord(byte[] rec)
    {
        for (short i = 0; i < activeCount; i++)
            if (activeRecords[i] == null || (activeRecords[i][5] & 8) != 0)
            {
                activeRecords[i] = rec;
                return;
            }
        activeRecords[activeCount++] = rec;
    }

    /**
     * Empties the slot holding this exact array, if any; activeCount is left unchanged.
     */
    public final void removeRecord(byte[] rec)
    {
        for (short i = 0; i < activeCount; i++)
            if (activeRecords[i] == rec)
            {
                activeRecords[i] = null;
                break;
            }
    }

    /**
     * Clears the disable bit of every area so each can fire again.
     */
    public final void clearMapEntryFlags()
    {
        for (short i = 0; i < mapEntryCount; i++)
            mapEntries[i][1] &= 0xfe;
    }

    /**
     * Loads map index from two resources. i.pak gives the trigger areas, the map's bounds and
     * theme, and its entry points; the entry point whose from and to maps equal nextMap and
     * currentMap sets the start and view, else the last one read does. 0.pak gives the tile grid,
     * of which only the part inside the bounds is kept. Read errors are swallowed, and a few maps
     * then get fixed tile or effect changes.
     */
    protected final void loadMap(short index)
    {
        try
        {
            mapTiles = null;
            System.gc();
            InputStream s = getClass().getResourceAsStream("/i.pak");
            int count = s.read();
            mapEntryCount = 0;
            for (int i = 0; i < count; i++)
            {
                // Area entry: id, left, top, right, bottom, count, then count record ids; only
                // this map's areas and those whose id has its high nibble set are kept.
                byte id = (byte) s.read();
                byte left = (byte) s.read();
                byte top = (byte) s.read();
                byte right = (byte) s.read();
                byte bottom = (byte) s.read();
                byte n = (byte) s.read();
                byte[] rec = new byte[n + 7];
                rec[0] = id;
                rec[1] = 0;
                rec[2] = left;
                rec[3] = top;
                rec[4] = right;
                rec[5] = bottom;
                rec[6] = n;
                for (short j = 0; j < rec[6]; j++)
                    rec[6 + j + 1] = (byte) s.read();
                if (rec[0] == currentMap || (rec[0] & 0xf0) != 0)
                    mapEntries[mapEntryCount++] = rec;
            }
            // Next comes a five-byte row per map (theme and bounds in tiles): skip to this map's
            // row, read it, then skip the rest.
            int mapCount = s.read();

            s.skip(index * 5);
            theme = s.read();
            mapMinX = s.read() * tileW;
            mapMaxX = s.read() * tileW;
            mapMinY = s.read() * tileH;
            mapMaxY = s.read() * tileH;
            s.skip((mapCount - 1 - index) * 5);
            // Entry points: from map, to map, start column and row, two view bytes, facing.
            int mapPointCount = s.read();
            for (int i = 0; i < mapPointCount; i++)
            {
                int fromMap = s.read();
                int toMap = s.read();

                startX = s.read() * tileW;
                startY = s.read() * tileH;
                // The view bytes read here are replaced below: the view is placed scrollMargin
                // pixels up and left of the start, then clamped to the map. Example: start x 512
                // gives view x 464 unless that passes a bound.
                viewX = (short) (s.read() * tileW);
                viewY = (short) (s.read() * tileH);
                if (startX - scrollMargin < mapMinX)
                    viewX = (short) mapMinX;
                else
                    viewX = (short) (startX - scrollMargin);
                // The far clamp lets the view reach mapMaxX + one tile - screen width, so the last
                // column ends at the screen edge.
                if (viewX > mapMaxX - getWidth() + tileW)
                    viewX = (short) (mapMaxX - getWidth() + tileW);
                if (startY - scrollMargin < mapMinY)
                    viewY = (short) mapMinY;
                else
                    viewY = (short) (startY - scrollMargin);
                if (viewY > mapMaxY - getHeight() + tileH)
                    viewY = (short) (mapMaxY - getHeight() + tileH);
                heroDir = (short) s.read();
                if (fromMap == nextMap && toMap == currentMap)
                    break;
            }
            s.close();

            System.gc();
            s = new DataInputStream(getClass().getResourceAsStream("/0.pak"));
            // 0.pak: two bytes are skipped, then per theme a width and a height byte followed by
            // that many bytes, skipped up to this map's theme; then the stored grid's column and
            // row counts.
            s.read(new byte[2]);
            for (int i = 0; i < theme; i++)
            {
                int frameW = s.read();
                int frameH = s.read();

                s.skip(frameW * frameH);
            }
            int cols = s.read();
            int rows = s.read();

            // Grid size in tiles from the bounds, counting both ends. Example: bounds 0 to 496
            // pixels give 32 columns.
            mapCols = (short) ((mapMaxX - mapMinX) / tileW + 1);
            mapRows = (short) ((mapMaxY - mapMinY) / tileH + 1);
            mapTiles = new byte[mapCols * mapRows];
            // Rows outside the bounds are skipped, and rows inside keep columns mapMinX/16 through
            // mapMaxX/16. For theme 1 every stored row is read whole, then row j's first cols
            // cells are copied in reverse order into the cols cells after them.
            for (short j = 0; j < rows; j++)
                if (theme == 1)
                {
                    ((DataInputStream) s).readFully(mapTiles, (j - mapMinY / tileH) * mapCols, cols);
                    for (int k = 0; k < cols; k++)
                        mapTiles[j * mapCols + cols + k] = mapTiles[j * mapCols + cols - 1 - k];
                }
                else if (j >= mapMinY / tileH && j <= mapMaxY / tileH)
                {
                    s.skip(mapMinX / tileW);
                    ((DataInputStream) s).readFully(mapTiles, (j - mapMinY / tileH) * mapCols, mapCols);
                    s.skip(cols - 1 - mapMaxX / tileW);
                }
                else
                {
                    s.skip(cols);
                }
            s.close();
            System.gc();
        }
        catch (Exception e2)
        {}
        // Fixed changes per map: map 0 sets four cells to tile 15, map 2 starts with one two-tile
        // effect, and map 7 starts with four tile effects while record 1 is not done.
        if (index == 0)
        {
            mapTiles[0x123] = 15;
            mapTiles[0x122] = 15;
            mapTiles[0x44] = 15;
            mapTiles[0x33] = 15;
        }
        if (index == 2)
        {
            effects[0] = -4;
            effects[1] = 46;
            effects[2] = 304;
            effects[3] = 768;
            effects[4] = 800;
            effects[5] = index;
            effectCount = 1;
        }
        if (index == 7)
            if ((findRecord((byte) 1)[5] & 8) == 0)
            {
                short[] effs = { 0x7f, 42, 144, 912, 928, (short) index, 0x7f, 43, 160, 912, 928, (short) index, 0x7f, 44, 144, 896, 928, (short) index, 0x7f, 45, 160, 896, 928,
                        (short) index };
                System.arraycopy(effs, 0, effects, 0, effs.length);
                effectCount = 4;
            }
    }

    /**
     * Fills the text table. Entries 10 to 29 and 137 are items and 133 to 135, 139 and 162 are
     * skills, all in the description/nname form; the others are dialogue lines reached through
     * record text ids.
     */
    public final void initTexts()
    {
        texts[0xa] = "\u6cbb\u7597\u8dcc\u6253\u635f\u4f24\u7684\u826f\u836f\uff0c\u52a0\u884050\u70b9/n\u91d1\u521b\u836f";
        texts[0xb] = "\u4e00\u79cd\u6062\u590d\u4f53\u529b\u7684\u7075\u836f\uff0c\u52a0\u8840200\u70b9/n\u798f\u7075\u6563";
        texts[0xc] = "\u6b66\u6797\u5947\u836f\uff0c\u52a0\u6ee1\u8840\u768430%/n\u5927\u8fd8\u4e39";
        texts[0xd] = "\u540d\u8d35\u795e\u836f\uff0c\u5f53\u524d\u8840\u6700\u5927\u503c\u52a020%/n\u7d2b\u9704\u91d1\u4e39";
        texts[0xe] = "\u6062\u590d\u4ed9\u6c14\u7684\u826f\u836f\uff0c\u4ed9\u6c14\u52a0300\u70b9/n\u767e\u82b1\u6c14\u8840\u4e38";
        texts[0xf] = "\u4ed9\u5c71\u7075\u836f\uff0c\u4ed9\u6c14\u52a0500\u70b9/n\u7075\u829d\u8349";
        texts[0x10] = "\u4ed9\u59d1\u6240\u917f\uff0c\u52a0\u6ee1\u6c14\u768430%/n\u78a7\u534e\u743c\u6d46";
        texts[0x11] = "\u767e\u70bc\u7cbe\u94a2\u6253\u9020\u800c\u6210/n\u7cbe\u94a2\u7532";
        texts[0x12] = "\u6df7\u4e4c\u91d1\u4e1d\u7f16\u5236\u800c\u6210\uff0c\u9632\u5fa1+10%/n\u91d1\u7f15\u7532";
        texts[0x13] = "\u8f9f\u9b3c\u9a71\u90aa\u4e4b\u5b9d\u7532\uff0c\u9632\u5fa1+15%/n\u8f9f\u90aa\u7532";
        texts[0x14] = "\u5730\u5e9c\u9547\u754c\u4e4b\u5b9d\uff0c\u9632\u5fa1+20%/n\u7384\u51a5\u7532";
        texts[0x15] = "\u9f99\u9cde\u6240\u5236\uff0c\u575a\u97e7\u65e0\u6bd4\uff0c\u9632\u5fa1+25%/n\u9f99\u9cde\u7532";
        texts[0x16] = "\u4e43\u795e\u7269\uff0c\u7d2b\u91d1\u9f99\u62a4\u4f53\uff0c\u9632\u5fa1\u52a0\u500d/n\u7d2b\u91d1\u9f99\u7eb9\u94e0";
        texts[0x17] = "\u9ed1\u6697\u4e4b\u5251\uff0c\u4f7f\u7528\u8005\u53d7\u8bc5\u5492/n\u571f\u51a5\u5251";
        texts[0x18] = "\u964d\u5996\u9664\u9b54\u4e4b\u5229\u5668\uff0c\u653b\u51fb+10%/n\u8f9f\u9b3c\u5251";
        texts[0x19] = "\u805a\u5929\u5730\u7075\u6c14\u4e4b\u7384\u94c1\u94f8\u6210\uff0c\u653b\u51fb+15%/n\u7384\u94c1\u5251";
        texts[0x1a] = "\u4f20\u8bf4\u6709\u5251\u9b54\u85cf\u8eab\u4e8e\u6b64\uff0c\u653b\u51fb+20%/n\u9b3c\u715e\u5251";
        texts[0x1b] = "\u5f11\u9b54\u4e4b\u65f6\uff0c\u6709\u9f99\u541f\u4e4b\u58f0\uff0c\u653b\u51fb+25%/n\u9f99\u541f\u5251";
        texts[0x1c] = "\u4e7e\u5764\u771f\u4eba\u6614\u65e5\u65a9\u9b54\u6240\u7528\uff0c\u653b\u51fb\u52a0\u500d/n\u4e7e\u5764\u4f0f\u9b54\u5251";
        texts[0x1d] = "\u4ed9\u754c\u79d8\u836f\uff0c\u5f53\u524d\u6c14\u6700\u5927\u503c\u52a020%/n\u5929\u4e00\u795e\u6c34";
        texts[0x1e] = "\u597d\u5427\uff0c\u5e08\u5144\uff0c\u90fd\u542c\u4f60\u7684\uff01";
        texts[0x1f] = "\u54a6\uff1f\u5c0f\u5e08\u59b9\uff01\u4f60\u5728\u8fd9\u513f\u5e72\u4ec0\u4e48\uff1f";
        texts[0x20] = "\u554a\uff1f\uff01\u5e08\u5144\uff01\u662f\u4f60\uff1f\u4f60\u3001\u4f60\u5413\u6b7b\u6211\u4e86\uff01\u6211\u8fd8\u4ee5\u4e3a\u2026\u2026";
        texts[0x21] = "\u6211\u4e0d\u662f\u597d\u597d\u7684\u4e48\uff01\u4f60\u600e\u4e48\u4f1a\u5728\u8fd9\u513f\uff1f";
        texts[0x22] = "\u6211\u4e0d\u76f8\u4fe1\u5e08\u5144\u4f60\u4f1a\u6b7b\uff0c\u628a\u5bb0\u76f8\u5973\u513f\u9001\u56de\u4eac\u57ce\u540e\uff0c\u5c31\u56de\u6765\u5230\u5904\u627e\u2026\u2026\u545c\uff5e\uff5e";
        texts[0x23] = "\u50bb\u4e2b\u5934\uff0c\u4e56\uff0c\u522b\u54ed\uff01";
        texts[0x24] = "\u554a\uff1f\uff01\u90a3\u4e2a\u5c71\u8d3c\u5934\u600e\u4e48\u4f1a\u548c\u4f60\u5728\u4e00\u8d77\uff1f";
        texts[0x25] = "\u5973\u8d3c\uff0c\u7eb3\u547d\u6765\uff01\uff01";
        texts[0x26] = "\u5e08\u59b9\u5148\u522b\u52a8\u624b\uff01\u51b0\u83b2\u662f\u6211\u4eec\u81ea\u5df1\u4eba\uff01\u8be6\u60c5\u6211\u4ee5\u540e\u518d\u6162\u6162\u8ddf\u4f60\u8bf4\u2026\u2026";
        texts[0x27] = "\u51b0\u83b2\uff0c\u4f60\u600e\u4e48\u4e86\uff01\uff1f";
        texts[0x28] = "\u51b0\u83b2\u7a81\u7136\u5168\u8eab\u53d8\u7eff\uff0c\u795e\u5fd7\u4e0d\u6e05";
        texts[0x29] = "\u5e08\u5144\uff0c\u4f60\u770b\uff01\u5979\u662f\u600e\u4e48\u4e86\uff1f\u597d\u53ef\u6015\uff5e\uff5e";
        texts[0x2a] = "\u7cdf\u4e86\uff0c\u5979\u597d\u8c61\u662f\u88ab\u5165\u9b54\u4e86\uff01\u5e08\u59b9\uff0c\u6211\u4eec\u5feb\u8054\u624b\u53d1\u52a8\u201c\u9a71\u9b54\u5492\u201d\uff01";
        texts[0x2b] = "\u53d1\u52a8\u201c\u9a71\u9b54\u5492\u201d";
        texts[0x2c] = "\u51b0\u83b2\u6062\u590d";
        texts[0x2d] = "\u6211\u3001\u6211\u600e\u4e48\u4e86\uff1f";
        texts[0x2e] = "\u4f60\u521a\u624d\u5165\u9b54\u4e86\uff01\u600e\u4e48\u4f1a\u8fd9\u6837\u5462\uff1f";
        texts[0x2f] = "\u7ec8\u4e8e\u8d70\u51fa\u6765\u4e86\uff0c\u6211\u4eec\u8fd8\u662f\u8d76\u7d27\u53bb\u5929\u5c71\u5427\uff0c\u53d6\u706b\u9f99\u795e\u5f29\u8981\u7d27\uff01";
        texts[0x30] = "\u5bf9\u554a\uff01\u4f60\u600e\u4e48\u4f1a\u88ab\u5165\u9b54\u5462\uff1f";
        texts[0x31] = "\u4ece\u8fd9\u91cc\u4e00\u76f4\u5f80\u4e1c\uff0c\u5c31\u53ef\u4ee5\u5230\u5929\u5c71\u4e86\u3002";
        texts[0x32] = "\u6211\u3001\u6211\u4e0d\u77e5\u9053\uff01\u6211\u4ec0\u4e48\u90fd\u4e0d\u77e5\u9053\uff01\u4f60\u4eec\u4e0d\u8981\u95ee\u4e86\uff01\u545c\uff5e\u545c\uff5e";
        texts[0x33] = "\u51b0\u83b2\u4f60\u522b\u6fc0\u52a8\uff0c\u6211\u4eec\u521a\u624d\u5df2\u7ecf\u7528\u201c\u9a71\u9b54\u5492\u201d\u6682\u65f6\u9547\u4f4f\u4e86\u4f60\u4f53\u5185\u9b54\u6027\u7684\u53d1\u4f5c\uff0c\u4f60\u5148\u4f11\u606f\u4e00\u4e0b\uff01";
        texts[0x34] = "\u201c\u9a71\u9b54\u5492\u201d\u53ea\u80fd\u6682\u65f6\u9547\u4f4f\u9b54\u6027\u7684\u53d1\u4f5c\uff0c\u5374\u4e0d\u80fd\u6e05\u9664\u3002\u8fd9\u8be5\u600e\u4e48\u529e\u5462\uff1f";
        texts[0x35] = "\u5e08\u5144\uff0c\u6211\u4ee5\u524d\u542c\u5e08\u5085\u8bf4\u8fc7\uff0c\u8981\u5f7b\u5e95\u7834\u89e3\u5165\u9b54\u5927\u6cd5\uff0c\u987b\u7528\u201c\u964d\u9b54\u7206\u708e\u9635\u201d\uff01\u4f46\u5e38\u4eba\u82e5\u65e0\u4ed9\u6c14\u62a4\u4f53\u662f\u65e0\u6cd5\u627f\u53d7\u7684\uff0c\u9664\u975e\u6709\u5929\u5c71\u7684\u5343\u5e74\u96ea\u83b2\u542b\u5728\u53e3\u4e2d\uff0c\u65b9\u53ef\u62b5\u4f4f\u70c8\u708e\u2026\u2026";
        texts[0x36] = "\u54e6\uff1f\u662f\u5417\uff1f\u90a3\u6b63\u597d\uff01\u6211\u4eec\u8fd9\u5c31\u8d77\u7a0b\u53bb\u5929\u5c71\u3002\u4e00\u4e3a\u5bfb\u627e\u5343\u5e74\u96ea\u83b2\uff1b\u4e8c\u662f\u5c3d\u5feb\u627e\u5230\u201c\u706b\u9f99\u795e\u5f29\u201d\uff0c\u522b\u8ba9\u91d1\u540c\u8d35\u4ed6\u4eec\u62a2\u5148\u4e86\u3002";
        texts[0x37] = "\u6069\uff01\u6211\u542c\u5e08\u5144\u7684\uff01";
        texts[0x38] = "\u597d\u7684\u3002";
        texts[0x39] = "\u51b0\u83b2\u59b9\u59b9\uff0c\u4f60\u8fd8\u597d\u4e48\uff1f\u4e00\u8def\u600e\u4e48\u90fd\u4e0d\u8bf4\u8bdd\uff1f";
        texts[0x3a] = "\u4f60\u4eec\u4e0d\u8981\u518d\u5bf9\u6211\u90a3\u4e48\u597d\uff01\u6211\u5c31\u5feb\u53d8\u6210\u9b54\u9b3c\u4e86\uff01\u545c\u545c\uff5e\uff5e\u4f60\u4eec\u90fd\u8d70\u5427\uff01\u8d70\u5f00\uff01\u545c\uff5e";
        texts[0x3b] = "\u51b0\u83b2\u59b9\u59b9\uff0c\u6211\u4eec\u4e0d\u4f1a\u4e22\u4e0b\u4f60\u4e0d\u7ba1\u7684\uff01\u522b\u54ed\u4e86\uff0c\u597d\u5417\uff1f";
        texts[0x3c] = "\u5e08\u5144\u522b\u7ba1\u5979\uff0c\u8fd9\u4e2a\u5973\u4eba\u600e\u4e48\u8fd9\u4e48\u51f6\uff0c\u8ba9\u5979\u53d8\u9b54\u597d\u4e86\uff01\u771f\u662f\u7684\u2026\u2026";
        texts[0x3d] = "\u5e08\u59b9\uff01\u4e0d\u8bb8\u4f60\u8fd9\u6837\u8bf4\uff01";
        texts[0x3e] = "\u5e08\u5144\u4f60\u3001\u4f60\u5c45\u7136\u4e3a\u4e86\u8fd9\u4e2a\u5973\u4eba\u51f6\u6211\uff1f\uff01\u4f60\u662f\u4e0d\u662f\u770b\u4e0a\u5979\u4e86\uff1f\u545c\uff5e\uff5e";
        texts[0x3f] = "\u5c0f\u59b9\uff0c\u5bf9\u4e0d\u8d77\u2026\u2026\u90fd\u662f\u6211\u7684\u9519\uff01\u4f60\u4eec\u522b\u5435\u4e86\u597d\u5417\uff1f";
        texts[0x40] = "\u597d\u4e86\uff0c\u5c0f\u5e08\u59b9\uff0c\u522b\u54ed\u4e86\uff0c\u662f\u5e08\u5144\u9519\u4e86\uff01\u6765\uff0c\u5e08\u5144\u80cc\u4f60\u8d70\u5427\uff01";
        texts[0x41] = "\u54fc\uff5e\uff5e\uff0c\u8fd9\u8fd8\u5dee\u4e0d\u591a\uff0c\u8fd8\u662f\u5e08\u5144\u597d\uff01";
        texts[0x42] = "\u4f60\u5c31\u548c\u6211\u7684\u4eb2\u59b9\u59b9\u4e00\u6837\uff0c\u6211\u5f53\u7136\u8981\u5bf9\u4f60\u597d\u4e86\uff01";
        texts[0x43] = "\u6211\u2026\u2026\uff0c\u96be\u9053\u4f60\u5c31\u6c38\u8fdc\u53ea\u628a\u6211\u5f53\u59b9\u59b9\u5417\uff1f\u2026\u2026";
        texts[0x44] = "\u5c0f\u5e08\u59b9\u8f7b\u8f7b\u7684\u5728\u6155\u5bb9\u5929\u7684\u80cc\u4e0a\u8bf4\u7740\uff0c\u6155\u5bb9\u5929\u5e76\u6ca1\u6709\u53d1\u73b0\u3002\u4e00\u6ef4\u6eda\u70eb\u7684\u773c\u6cea\u6ef4\u5728\u4e86\u4ed6\u7684\u80a9\u8180\u4e0a\u2026\u2026";
        texts[0x45] = "\u554a\uff5e\u5927\u5e08\u5144\uff01\u8fd9\u662f\u4ec0\u4e48\u5996\u602a\uff1f\u597d\u53ef\u6015\u5440\uff01\uff01";
        texts[0x46] = "\u8fd9\u597d\u50cf\u662f\u4f20\u8bf4\u4e2d\u7684\u96ea\u5996\uff0c\u5b83\u600e\u4e48\u4f1a\u5728\u4eba\u95f4\u51fa\u73b0\uff1f\u5feb\u95ea\u5f00\uff01\u6211\u6765\u5bf9\u4ed8\u5b83\uff01";
        texts[0x47] = "\u8001\u4eba\u5bb6\uff0c\u4f60\u600e\u4f1a\u72ec\u81ea\u4e00\u4eba\u5728\u8fd9\u51b0\u96ea\u7edd\u5730\u4e4b\u4e2d\uff1f";
        texts[0x48] = "\u54c8\u54c8\u2026\u2026\u597d\u4e45\u6ca1\u6709\u770b\u5230\u4eba\u7c7b\u5566\uff01\u9664\u4e86\u8fd9\u4e9b\u4e0d\u77e5\u4ece\u54ea\u513f\u8dd1\u51fa\u6765\u7684\u8822\u7269\uff01\u563f\u563f\uff0c\u5e74\u8f7b\u4eba\uff0c\u8273\u798f\u4e0d\u6d45\u554a\uff01";
        texts[0x49] = "\u5550\uff0c\u8bf4\u4ec0\u4e48\u5440\uff0c\u771f\u6ca1\u7f9e\uff01";
        texts[0x4a] = "\u8001\u4eba\u5bb6\uff0c\u60a8\u662f\u2026\u2026\uff1f";
        texts[0x4b] = "\u54c8\u54c8\u2026\u2026\u543e\u4e43\u767d\u5c71\u4e00\u53df\uff0c\u4e00\u76f4\u5728\u8fd9\u5c71\u4e2d\u4fee\u9053\uff0c\u8fd1\u6765\u5374\u603b\u88ab\u8fd9\u4e9b\u9b54\u7269\u6253\u6270\uff0c\u771f\u70e6\uff01";
        texts[0x4c] = "\u5594\uff0c\u8001\u4eba\u5bb6\uff0c\u90a3\u5c31\u8ba9\u665a\u8f88\u66ff\u60a8\u6e05\u9664\u8fd9\u4e9b\u70e6\u4eba\u7684\u5783\u573e\u5427\uff01";
        texts[0x4d] = "\u597d\u5c0f\u5b50\uff01\u6709\u80c6\u8bc6\uff01\u6765\uff0c\u6211\u5148\u4f20\u4f60\u4e00\u62db\u534a\u5f0f\uff01";
        texts[0x4e] = "\u5b66\u4f1a\u4ed9\u672f\u2014\u201c\u6c14\u8840\u5f52\u5143\u201d";
        texts[0x4f] = "\u5c0f\u5b50\uff0c\u521a\u624d\u90a3\u4e2a\u662f\u514d\u8d39\u7684\u3002\u6211\u8fd9\u91cc\u8fd8\u6709\u4e00\u4e9b\u597d\u5b9d\u8d1d\uff0c\u4f60\u60f3\u4e0d\u60f3\u8981\uff1f\u4e0d\u8fc7\u4ef7\u94b1\u4e0d\u4fbf\u5b9c\u54e6\uff5e";
        texts[0x50] = "\u4fee\u9053\u4e4b\u4eba\u8fd8\u8fd9\u6837\u8d2a\u94b1\uff1f\u7f9e\uff01\u7f9e\uff01\u7f9e\uff01";
        texts[0x51] = "\u5e08\u59b9\u4e0d\u5f97\u65e0\u793c\uff01";
        texts[0x52] = "\u5947\u602a\uff0c\u8fd9\u4e9b\u9b54\u5175\u600e\u4e48\u4f1a\u5728\u4eba\u95f4\u51fa\u73b0\u5462\uff1f\u4ed6\u4eec\u5e94\u8be5\u90fd\u88ab\u5c01\u5370\u5728\u5929\u5916\u4ed9\u5c71\u2014\u2014\u6708\u534e\u3001\u592a\u865a\u4e24\u5ea7\u5c71\u4e0b\u554a\uff1f\u83b2\u59b9\uff0c\u4f60\u77e5\u9053\u8fd9\u662f\u600e\u4e48\u56de\u4e8b\u4e48\uff1f";
        texts[0x53] = "\u597d\u7684\uff0c\u83b2\u59b9\uff0c\u6211\u4eec\u52a0\u7d27\u8d76\u8def\u5427\uff01";
        texts[0x54] = "\u6211\u3001\u6211\u4e5f\u4e0d\u5927\u6e05\u695a\u2026\u2026";
        texts[0x55] = "\u4f60\u4e4b\u524d\u4e0d\u662f\u8ddf\u4ed6\u4eec\u4e00\u4f19\u513f\u7684\u5417\uff1f";
        texts[0x56] = "\u5148\u522b\u95ee\u4e86\uff01\u5feb\uff0c\u83b2\u59b9\uff0c\u628a\u5343\u5e74\u96ea\u83b2\u542b\u5728\u5634\u91cc\uff0c\u6211\u4eec\u8981\u53d1\u52a8\u201c\u964d\u9b54\u7206\u708e\u9635\u201d\u4e86\uff01";
        texts[0x57] = "\u53d1\u52a8\u964d\u9b54\u7206\u708e\u9635\uff0c\u51b0\u83b2\u6cbb\u6108\uff01";
        texts[0x58] = "\u83b2\u59b9\uff0c\u611f\u89c9\u597d\u4e9b\u4e86\u4e48\uff1f";
        texts[0x59] = "\u6069\uff0c\u597d\u591a\u4e86\u2026\u2026";
        texts[0x5a] = "\u4f60\u4eec\u5bf9\u6211\u8fd9\u4e48\u597d\uff0c\u6211\u4e5f\u4e0d\u60f3\u518d\u9690\u7792\u4e86\uff1a\u6211\u4ece\u6709\u8bb0\u5fc6\u5f00\u59cb\uff0c\u5c31\u5728\u91d1\u540c\u8d35\u90a3\u513f\u63a5\u53d7\u6b8b\u9177\u7684\u8bad\u7ec3\uff0c\u4e3a\u4ed6\u5356\u547d\u3001\u66ff\u4ed6\u6740\u4eba\uff0c\u6211\u2026\u2026\u6211\u53ea\u662f\u4ed6\u624b\u4e2d\u7684\u4e00\u4e2a\u68cb\u5b50\u7f62\u4e86\u3002\u5176\u4ed6\u7684\u4e8b\u60c5\u4ed6\u4e5f\u4ece\u4e0d\u8ba9\u6211\u77e5\u9053\u2026\u2026\u545c\u545c\uff5e\uff5e\u4ed6\u6740\u4e86\u6211\u7684\u5168\u5bb6\uff0c\u8fd8\u628a\u6211\u53d8\u6210\u4e86\u4ed6\u7684\u6740\u4eba\u51f6\u5668\uff01\u6211\u4e00\u5b9a\u8981\u6740\u4e86\u4ed6\uff0c\u4e3a\u5168\u5bb6\u62a5\u4ec7\uff01\u545c\u545c\uff5e\uff5e";
        texts[0x5b] = "\u83b2\u59b9\u4f60\u522b\u4f24\u5fc3\u4e86\uff0c\u4e00\u5207\u90fd\u8fc7\u53bb\u4e86\uff01";
        texts[0x5c] = "\u662f\u554a\uff0c\u51b0\u83b2\u59d0\u59d0\uff01\u2026\u2026\u90a3\u4e3a\u4ec0\u4e48\u8fd9\u4e9b\u4eba\u4f1a\u53d8\u6210\u5996\u602a\u5462\uff1f";
        texts[0x5d] = "\u6211\u4e5f\u4e0d\u77e5\u9053\uff0c\u4ed6\u4eec\u539f\u6765\u90fd\u662f\u91d1\u540c\u8d35\u7684\u8fd1\u536b\u961f\u554a\uff0c\u6211\u4e5f\u5f88\u5403\u60ca\uff01";
        texts[0x5e] = "\u90a3\u4f60\u6700\u8fd1\u6709\u6ca1\u6709\u53d1\u73b0\u4ec0\u4e48\u5f02\u5e38\u7684\u60c5\u51b5\u5462\uff1f";
        texts[0x5f] = "\u55ef\u2026\u2026\u6709\uff01\u8fd9\u4e00\u5e74\u591a\u6765\uff0c\u6211\u90fd\u6ca1\u6709\u89c1\u8fc7\u91d1\u540c\u8d35\uff0c\u4ed6\u597d\u8c61\u5728\u5fd9\u4ec0\u4e48\u79d8\u5bc6\u7684\u4e8b\u60c5\uff0c\u8fd8\u4e0e\u4ec0\u4e48\u201c\u5c01\u5370\u201d\u6709\u5173\uff0c\u8fd8\u6709\u5e9c\u4e2d\u7ecf\u5e38\u6709\u4ec6\u4eba\u79bb\u5947\u6b7b\u4ea1\uff0c\u4e14\u90fd\u51c4\u60e8\u65e0\u6bd4\uff01\u5168\u8eab\u7684\u8840\u90fd\u8c61\u88ab\u5438\u5e72\u4e86\uff01";
        texts[0x60] = "\u54e6\uff0c\u73b0\u5728\u53ef\u4ee5\u786e\u5b9a\u7684\u662f\u91d1\u540c\u8d35\u4ed6\u4eec\u5df2\u7ecf\u5f00\u59cb\u884c\u52a8\u4e86\uff01\u6211\u4eec\u5f53\u52a1\u4e4b\u6025\u662f\u627e\u5230\u201c\u706b\u9f99\u795e\u5f29\u201d\uff0c\u5343\u4e07\u4e0d\u80fd\u88ab\u4ed6\u4eec\u5148\u5f97\u5230\uff01";
        texts[0x61] = "\u901a\u5411\u5fa1\u795e\u5cf0\uff0c\u636e\u8bf4\u85cf\u6709\u5929\u5c71\u96ea\u83b2\u3002";
        texts[0x62] = "\u8fd9\u91cc\u5e94\u8be5\u5c31\u662f\u706b\u9f99\u6d1e\u7684\u5165\u53e3\u5427\uff1f";
        texts[0x63] = "\u554a\uff01\u90a3\u91cc\u6709\u4e00\u6761\u9f99\uff01\u597d\u53ef\u6015\u5440\uff01";
        texts[0x64] = "\u770b\uff01\u706b\u9f99\u795e\u5f29\uff01\u5c31\u5728\u9f99\u7684\u540e\u9762\uff01\u770b\u6765\u8981\u5148\u6740\u4e86\u8fd9\u6761\u706b\u9f99\u624d\u80fd\u62ff\u5230\u4e86\u2026\u2026";
        texts[0x65] = "\u5e08\u5144\u5c0f\u5fc3\uff01\u554a\uff5e\uff5e\uff5e\uff5e";
        texts[0x66] = "\u5728\u90a3\u4e00\u5239\u90a3\uff0c\u5c0f\u5e08\u59b9\u6321\u5728\u4e86\u6155\u5bb9\u5929\u8eab\u524d\u2026\u2026";
        texts[0x67] = "\u5c0f\u5e08\u59b9\uff01\u5c0f\u5e08\u59b9\uff01\u4f60\u600e\u4e48\u4e86\uff1f\u4f60\u4e0d\u80fd\u6b7b\u554a\uff01";
        texts[0x68] = "\u5e08\u5144\u2026\u2026\u80fd\u2026\u2026\u80fd\u4e3a\u4f60\u6b7b\uff0c\u6211\u2026\u2026\u6211\u771f\u7684\u5f88\u9ad8\u5174\u2026\u2026";
        texts[0x69] = "\u5e08\u59b9\uff01\u545c\u545c\uff5e\uff5e\u4f60\u522b\u8bf4\u4e86\u2026\u2026";
        texts[0x6a] = "\u4e0d\uff01\u5e08\u5144\uff0c\u8bf7\u8ba4\u771f\u542c\u6211\u8bf4\u6700\u540e\u4e00\u53e5\u8bdd\uff0c\u597d\u5417\uff1f\u6211\u2026\u2026\u6211\u6bd4\u4e16\u754c\u4e0a\u4efb\u4f55\u4eba\u2026\u2026\u90fd\u2026\u2026\u7231\u4f60\u2026\u2026\u2026\u2026\u2026\u2026\u6211\u957f\u5927\u4e86\uff01\u2026\u2026";
        texts[0x6b] = "\u5c0f\u5e08\u59b9\uff01\uff01\u2026\u2026\u2026\u2026";
        texts[0x6c] = "\u5c0f\u5e08\u59b9\u2026\u2026\u545c\u545c\uff5e\uff5e";
        texts[0x6d] = "\u5929\u54e5\uff0c\u522b\u96be\u8fc7\u4e86\uff0c\u73b0\u5728\u8fd8\u4e0d\u662f\u96be\u8fc7\u7684\u65f6\u5019\uff01\u6211\u4eec\u7684\u8840\u6d77\u6df1\u4ec7\u8fd8\u6ca1\u62a5\u5462\uff01\u8fd8\u6709\uff0c\u8fd9\u4e00\u8def\u4e0a\u9047\u5230\u7684\u9b54\u5175\u8d8a\u6765\u8d8a\u591a\uff0c\u6211\u603b\u6709\u79cd\u4e0d\u7965\u7684\u9884\u611f\uff01";
        texts[0x6e] = "\u662f\u554a\uff0c\u6211\u4e5f\u89c9\u5f97\u4e0d\u5bf9\u52b2\uff01\u6211\u4eec\u8fd8\u662f\u5148\u8d76\u56de\u4eac\u57ce\uff0c\u53bb\u5bb0\u76f8\u5927\u4eba\u90a3\u91cc\u770b\u770b\u5427\uff01";
        texts[0x6f] = "\u770b\uff01\u524d\u9762\u597d\u50cf\u6709\u4e00\u7fa4\u9b54\u5175\u5728\u56f4\u653b\u4e00\u4e2a\u4eba\uff01";
        texts[0x70] = "\u6211\u4eec\u5feb\u53bb\u5e2e\u5fd9\uff01";
        texts[0x71] = "\u54a6\uff1f\u4f60\u4e0d\u662f\u5bb0\u76f8\u5e9c\u7684\u62a4\u9662\u603b\u7ba1\u4e48\uff1f\u600e\u4e48\u4f1a\u5728\u8fd9\u91cc\u5462\uff1f";
        texts[0x72] = "\u6155\u5bb9\u5c11\u4fa0\u2026\u2026\u5feb\uff01\u2026\u2026\u5feb\u53bb\u6551\u76f8\u7237\uff01\u4e0d\u77e5\u4ece\u54ea\u513f\u6765\u4e86\u597d\u591a\u5996\u602a\uff0c\u4ed6\u4eec\u95ef\u8fdb\u76f8\u5e9c\uff0c\u6211\u4eec\u62b5\u6321\u4e0d\u4f4f\u4e86\uff0c\u76f8\u7237\u4ed6\u2026\u2026";
        texts[0x73] = "\u554a\uff1f\u7cdf\u4e86\uff01\u51b0\u83b2\uff0c\u6211\u4eec\u5feb\u53bb\u76f8\u5e9c\uff01";
        texts[0x74] = "\u5996\u9b54\uff01\u6211\u8981\u8ba9\u4f60\u4eec\u7070\u98de\u70df\u706d\uff01";
        texts[0x75] = "\u6155\u5bb9\u8d24\u4f84\uff0c\u591a\u4e8f\u4f60\u6765\u7684\u53ca\u65f6\u554a\uff01";
        texts[0x76] = "\u76f8\u7237\u60a8\u53d7\u60ca\u4e86\uff01\u8fd9\u5230\u5e95\u662f\u600e\u4e48\u56de\u4e8b\uff1f";
        texts[0x77] = "\u8d24\u4f84\u5148\u522b\u591a\u95ee\uff0c\u6551\u9a7e\u8981\u7d27\u554a\uff01";
        texts[0x78] = "\u53d1\u751f\u4ec0\u4e48\u4e8b\u4e86\uff1f";
        texts[0x79] = "\u4eca\u5929\u5723\u4e0a\u5728\u793e\u7a37\u575b\u796d\u5929\uff0c\u91d1\u540c\u8d35\u5e26\u4e86\u5927\u961f\u7684\u5996\u602a\u58eb\u5175\u524d\u53bb\u523a\u6740\uff0c\u5982\u679c\u88ab\u4ed6\u5f97\u901e\uff0c\u5929\u4e0b\u9ece\u6c11\u5c31\u8981\u906d\u6b83\u4e86\uff01";
        texts[0x7a] = "\u554a\uff1f\u8be5\u6b7b\u7684\u91d1\u540c\u8d35\uff01\u6211\u9a6c\u4e0a\u5c31\u53bb\u793e\u7a37\u575b\uff01\u65e0\u8bba\u662f\u4e3a\u62a5\u7236\u4ec7\u8fd8\u662f\u4e3a\u4e86\u5929\u4e0b\u7684\u9ece\u6c11\u767e\u59d3\uff0c\u6211\u90fd\u8981\u548c\u4ed6\u51b3\u4e00\u6b7b\u6218\uff01";
        texts[0x7b] = "\u5929\u54e5\uff0c\u6211\u548c\u4f60\u4e00\u8d77\u53bb\uff01";
        texts[0x7c] = "\u83b2\u59b9\uff0c\u6211\u591c\u89c2\u5929\u8c61\uff0c\u53d1\u73b0\u5317\u6597\u661f\u5012\u8f6c\uff0c\u5929\u7eb2\u4e71\u8c61\uff0c\u5fc5\u6709\u5927\u7978\u5c06\u964d\u4e34\u4eba\u95f4\uff01\u6b64\u53bb\u793e\u7a37\u575b\u5371\u673a\u91cd\u91cd\uff0c\u51f6\u591a\u5409\u5c11\uff0c\u4f60\u8fd8\u662f\u7559\u4e0b\u5427\uff01";
        texts[0x7d] = "\u4e0d\uff0c\u5929\u54e5\uff01\u4f60\u53bb\u54ea\u513f\u6211\u5c31\u53bb\u54ea\u513f\uff01\u6211\u6c38\u8fdc\u4e0d\u8981\u548c\u4f60\u5206\u5f00\uff0c\u5373\u4f7f\u6b7b\u6211\u4e5f\u8981\u548c\u4f60\u6b7b\u5728\u4e00\u8d77\uff01";
        texts[0x7e] = "\u83b2\u59b9\uff0c\u6211\u660e\u767d\u4f60\u7684\u5fc3\u610f\uff01\u6240\u4ee5\u6211\u66f4\u8981\u4f60\u597d\u597d\u7684\u6d3b\u7740\uff0c\u6211\u5e0c\u671b\u4f60\u80fd\u8fc7\u4e0a\u5e78\u798f\u5feb\u4e50\u7684\u751f\u6d3b\u2026\u2026";
        texts[0x7f] = "\u6ca1\u6709\u4e86\u4f60\u7684\u5b58\u5728\uff0c\u53c8\u6709\u4f55\u5e78\u798f\u53ef\u8a00\u5462\uff1f\u5929\u54e5\uff0c\u6211\u3001\u6211\u7231\u4f60\u2026\u2026\u6211\u4e0d\u80fd\u6ca1\u6709\u4f60\uff01";
        texts[0x80] = "\u597d\uff0c\u83b2\u59b9\uff01\u90a3\u6211\u4eec\u5c31\u4e00\u540c\u53bb\u5427\uff01\u4e3a\u4e86\u56fd\u4ec7\u5bb6\u6068\uff0c\u4e3a\u4e86\u5929\u4e0b\u82cd\u751f\uff0c\u4e3a\u4e86\u2026\u2026\u9274\u8bc1\u6211\u4eec\u7684\u7231\uff01";
        texts[0x81] = "\u5e08\u5144\uff0c\u6211\u4eec\u8fd8\u662f\u5148\u53bb\u627e\u5929\u5c71\u96ea\u83b2\u5427\u3002";
        texts[0x82] = "\u5929\u5c71\u5df2\u7ecf\u5230\u4e86\uff0c\u8d76\u7d27\u4e0a\u53bb\u5427\u3002";
        texts[0x83] = "\u5929\u5c71\u706b\u9f99\u6d1e\uff0c\u5c0f\u5e08\u59b9\u8eab\u4ea1\u3002";
        texts[0x84] = "\u751f\u547d\u548c\u6c14\u529b\u6062\u590d";
        texts[0x85] = "\u9a7e\u5fa1\u5251\u6c14\uff0c\u4ee5\u4e00\u5316\u4e09/n\u957f\u7a7a\u4e09\u5f0f";
        texts[0x86] = "\u5251\u4ed9\u5b97\u5e08\u6240\u521b\uff0c\u4ee5\u6c14\u5fa1\u5251/n\u4e07\u5251\u7a7f\u5fc3";
        texts[0x87] = "\u5251\u4ed9\u7279\u6709\u7684\u8fd0\u529f\u7597\u4f24\u6280\u80fd/n\u6c14\u8840\u5f52\u5143";
        texts[0x88] = "\u5f97\u5230\u201c\u5929\u5c71\u96ea\u83b2\u201d\u3002";
        texts[0x89] = "\u4e0a\u53e4\u795e\u5175\uff0c\u636e\u8bf4\u9644\u6709\u795e\u9f99\u7684\u7075\u9b42/n\u706b\u9f99\u795e\u5f29";
        texts[0x8a] = "\u524d\u65b9\u4e0d\u8fdc\u5c31\u662f\u706b\u9f99\u6d1e\uff0c\u7531\u4f20\u8bf4\u4e2d\u66b4\u70c8\u65e0\u6bd4\u7684\u706b\u9f99\u9547\u5b88\uff01";
        texts[0x8b] = "\u5251\u4ed9\u7684\u521d\u7ea7\u5251\u6c14\u62db\u5f0f/n\u767d\u8679\u8d2f\u65e5";
        texts[0xa0] = "\u6211\u4eec\u8fd8\u662f\u5148\u53bb\u6551\u90a3\u4e2a\u4eba\u5427\uff01";
        texts[0xa1] = "\u554a\uff1f\uff01\u539f\u6765\u8fd9\u91cc\u5c31\u662f\u51fa\u53e3\uff0c\u6211\u4eec\u597d\u50cf\u5df2\u7ecf\u5230\u864e\u72fc\u5c71\u811a\u4e0b\u4e86\u3002";
        texts[0xa2] = "\u9053\u5bb6\u5bc6\u4f20\u5fa1\u5251\u4e4b\u672f/n\u5288\u661f\u65a9\u6708";
    }

    /**
     * Cuts the sheet from Hero.loadImage(6) into 16 by 16 tiles, each a separate image, so the
     * sheet can be released. Example: tile 20 comes from x 64, y 16.
     */
    public static final void loadTiles()
    {
        sheet = Hero.loadImage(6);
        for (int i = 0; i < sheetCols * sheetRows; i++)
            tiles[i] = Image.createImage(sheet, i % sheetCols * tileW, i / sheetCols * tileH, tileW, tileH, 0);
        sheet = null;
    }

    /**
     * Switches to the map given as startPoint, coming from newMap; callers set currentMap to the
     * target first, since loadRecords and loadMap filter by it. Records load before the tiles
     * because loadMap looks up record 1 for map 7, and their effects are added after because
     * loadMap resets the effect list and may seed its first entries. With fullLoad false only the
     * records reload.
     */
    public final void changeMap(int newMap, int startPoint, boolean fullLoad)
    {
        nextMap = (short) newMap;
        loadRecords();
        if (fullLoad)
        {
            effectCount = 0;
            loadMap((short) startPoint);
            activateLoaded();
        }
        // The hero is placed at the start of the chosen entry point.
        heroX = (short) startX;
        heroY = (short) startY;
    }

    /**
     * Raw tile byte of a cell, with bit 7 as the mirror flag.
     */
    public final byte tileAt(int col, int row)
    {
        return mapTiles[row * mapCols + col];
    }

    /**
     * True if world pixel x, y lies on the map and its tile, mirror bit dropped, is one of 1, 2,
     * 3, 10, 11, 29, 39, 40, 41, 48 or 63. Example: with mapMinX 0, x 40 falls in column 2.
     */
    public final boolean isWalkable(int x, int y)
    {
        if (x < mapMinX || x >= mapMaxX + tileW || y < mapMinY || y >= mapMaxY + tileH)
            return false;
        int t = tileAt((x - mapMinX) / tileW, (y - mapMinY) / tileH) & 0x7f;
        if (t != 1 && t != 2 && t != 3)
        {
            if (t == 10 || t == 11)
                return true;
            if (t == 29)
                return true;
            if (t == 39 || t == 40 || t == 41)
                return true;
            if (t == 48)
                return true;
            if (t == 63)
                return true;
            return false;
        }
        else
        {
            return true;
        }
    }

    public final void drawMapIfDirty(Graphics g)
    {
        if (mapDirty)
        {

            // The view offset is passed relative to the map origin, matching mapTiles cell 0,0.
            drawTileLayer(g, tileW, tileH, viewX - mapMinX, viewY - mapMinY, getWidth(), getHeight());
            mapDirty = false;
        }
    }

    /**
     * Draws the live effect entries of the current map in one depth pass: with before false those
     * whose depth is at most the foot line, with before true those below it, so paint can put the
     * hero between the two passes. Entries outside the view, widened by their size, are skipped.
     */
    public final void drawEffects(Graphics g, int heroBottom, boolean before)
    {
        for (int i = 0; i < effectCount; i++)
            if (effects[i * effectStride + 0] != -1)
                if ((effects[i * effectStride + 5] & 0xf) == currentMap)
                    if (before ? effects[i * effectStride + 4] > heroBottom : effects[i * effectStride + 4] <= heroBottom)
                    {
                        int pad = 0;
                        int padY = 0;
                        short ss = effects[i * effectStride + 0];
                        // Single tiles are 16 by 16 and two-tile kinds 16 by 32; the padding lets
                        // entries partly left of or above the view still draw.
                        if (ss == 0x7f || ss == 0xfffffff8)
                        {
                            pad = 16;
                            padY = 16;
                        }
                        if (ss == 0xfffffffc || ss == 0xfffffff9)
                        {
                            pad = 16;
                            padY = 32;
                        }
                        Image imgA = null;
                        Image imgB = null;
                        if (effects[i * effectStride + 2] > viewX - pad && effects[i * effectStride + 2] < viewX + getWidth() && effects[i * effectStride + 3] > viewY - padY
                                && effects[i * effectStride + 3] < viewY + getHeight())
                        {
                            if (ss == 0xfffffffc)
                            {
                                imgA = imageFor(0x7f, effects[i * effectStride + 1]);
                                imgB = imageFor(0x7f, effects[i * effectStride + 1] + 1);
                            }
                            if (ss == 0x7f || ss == 0xfffffff8)
                                imgA = imageFor(0x7f, effects[i * effectStride + 1]);
                            // Kind -7 is drawn right here as a green-tinted pair; tintImage builds
                            // new images on every draw.
                            if (ss == 0xfffffff9)
                            {
                                imgA = imageFor(0x7f, effects[i * effectStride + 1]);
                                int r = 0;
                                int gg = 15;
                                int b = 0;
                                imgA = tintImage(imgA, r, gg, b);
                                g.drawImage(imgA, effects[i * effectStride + 2] - viewX, effects[i * effectStride + 3] - viewY, 20);
                                imgB = imageFor(0x7f, effects[i * effectStride + 1] + 1);
                                r = 0;
                                gg = 15;
                                b = 0;
                                imgB = tintImage(imgB, r, gg, b);
                                g.drawImage(imgB, effects[i * effectStride + 2] - viewX, effects[i * effectStride + 3] - viewY + tileH, 20);
                                imgA = null;
                                imgB = null;
                            }
                            int ox;
                            int oy;
                            // Tile 54 draws one tile left and one tile lower than its stored spot.
                            if (effects[i * effectStride + 1] == 54)
                            {
                                ox = tileW;
                                oy = tileH;
                            }
                            else
                            {
                                ox = 0;
                                oy = 0;
                            }
                            if (null != imgA)
                                if (ss == 0xfffffff8)
                                    g.drawRegion(imgA, 0, 0, imgA.getWidth(), imgA.getHeight(), 2, effects[i * effectStride + 2] - viewX - ox, effects[i * effectStride + 3] - viewY + oy, 20);
                                else
                                    g.drawImage(imgA, effects[i * effectStride + 2] - viewX - ox, effects[i * effectStride + 3] - viewY + oy, 20);
                            if (null != imgB)
                                g.drawImage(imgB, effects[i * effectStride + 2] - viewX, effects[i * effectStride + 3] - viewY + tileH, 20);
                        }
                    }
    }

    /**
     * Moves the view one pixel at a time until the box x, y, w, h is at least scrollMargin from
     * every screen edge or the view meets the map bounds, then sets mapDirty and returns true if
     * it moved. Example: a hero 40 pixels from the left edge moves the view 8 pixels left.
     */
    public final boolean scrollToward(int targetX, int targetY, int w, int h)
    {
        boolean changed = false;
        short oldX = viewX;
        int nx = oldX;
        short oldY = viewY;
        int ny = oldY;
        while (targetX - nx < scrollMargin && nx > mapMinX)
        {
            nx--;
            changed = true;
        }
        while (targetX - nx > getWidth() - scrollMargin - w && nx < mapMaxX - getWidth() + tileW)
        {
            nx++;
            changed = true;
        }
        while (targetY - ny < scrollMargin && ny > mapMinY)
        {
            ny--;
            changed = true;
        }
        while (targetY - ny > getHeight() - scrollMargin - h && ny < mapMaxY - getHeight() + tileH)
        {
            ny++;
            changed = true;
        }
        viewX += (short) (nx - oldX);
        viewY += (short) (ny - oldY);
        if (changed)
            mapDirty = true;
        return changed;
    }

    /**
     * New-game stats at level 1: maxHp = 15L² + 30L = 45 and maxMp = 20L² + 15L = 35, no money or
     * experience, and two of item 0 as the only item. Skills and equipment are left as they are.
     */
    public final void resetStats()
    {
        money = 0;
        exp = 0;
        level = 1;
        maxHp = 15 * level * level + 30 * level;
        hp = maxHp;
        maxMp = 20 * level * level + 15 * level;
        mp = maxMp;
        for (int i = 0; i < 50; i++)
            items[i] = 0;
        items[0] = 2;
    }

    /**
     * Takes one step for a direction key and returns bit flags: 1 when a direction was handled, 2
     * when the step fired no area. Keys that Hero.keyToGameAction maps to a non-zero value, and
     * non-direction keys, return 2 without moving. Example: a plain step returns 3, a step into an
     * area returns 1.
     */
    public final byte moveHero(int keyCode)
    {
        int action = Hero.keyToGameAction(keyCode);
        if (action != 0)
            return 2;
        int ga = getGameAction(keyCode);
        short newX = heroX;
        short newY = heroY;
        if (1 == ga)
        {
            heroDir = 3;
            newY -= moveStep;
            // Each step flips the walk frame, even when the hero ends up blocked.
            animPhase = (short) (1 - animPhase);
        }
        else if (6 == ga)
        {
            heroDir = 0;
            newY += moveStep;
            animPhase = (short) (1 - animPhase);
        }
        else if (2 == ga)
        {
            heroDir = 1;
            newX -= moveStep;
            animPhase = (short) (1 - animPhase);
        }
        else if (5 == ga)
        {
            heroDir = 2;
            newX += moveStep;
            animPhase = (short) (1 - animPhase);
        }
        else
            return 2;
        isWalking = true;
        byte result = 1;
        // An area at the target takes priority: the hero stays put and the record it pushed runs.
        if (!canMoveTo(heroDir, newX, newY))
        {
            result |= 2;
            // tryMove returns true when the hero moved or could not slide; if the view then does
            // not scroll, the map is still redrawn and the stuck count grows.
            if (tryMove(newX, newY, keyCode))
                if (!scrollToward(heroX + hitOffX, heroY + hitOffY, hitW, hitH))
                {
                    mapDirty = true;
                    stuckCount++;
                    if (stuckCount >= 20)
                    {
                        clearMapEntryFlags();
                        stuckCount = 0;
                    }
                }
        }
        else
        {
            mapDirty = true;
        }
        return result;
    }

    public final void stopWalking()
    {
        isWalking = false;
    }

    /**
     * Returns true when the foot box at the new spot fires a trigger area, checking first the box
     * at its usual offset and then the same box shifted back to the hero's left edge.
     */
    protected final boolean canMoveTo(int dir, int newX, int newY)
    {
        if (touchEntry(dir, (short) (newX + bodyOffX), (short) (newY + bodyOffY), bodyW, bodyH))
            return true;
        if (touchEntry(dir, (short) newX, (short) (newY + bodyOffY), bodyW, bodyH))
            return true;
        return false;
    }

    /**
     * Draws walk frame heroDir * 2 + animPhase from the strip, clipped to the 16 by 32 hero box,
     * and restores the caller's clip. Example: facing right on phase 1 uses frame 5.
     */
    public final void drawHero(Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        Image img = imageFor(0xfffffffb, heroDir * 2 + animPhase);
        int sx = heroX - viewX;
        int sy = heroY - viewY;
        int ox = offsetX(0xfffffffb, heroDir * 2 + animPhase);
        int oy = 0;
        g.setClip(sx, sy, heroW, heroH);
        g.drawImage(img, sx + ox, sy + oy, 20);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Moves the hero to newX, newY when both corners of the foot box's leading edge are walkable;
     * if not, tries to slide one step sideways instead, provided the slid spot is walkable and
     * fires no area. The move is kept only on axes where the hit box stays inside the map. Returns
     * true if the hero moved or the slide failed, in which case reverseDir flips.
     */
    public final boolean tryMove(short newX, short newY, int key)
    {
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        int dx = 0;
        int dy = 0;
        int adjustedDir = 0;
        int foot = newX + bodyOffX;
        int ankle = newY + bodyOffY;
        // Leading edge by direction: left tests the left side and slides down, up tests the top
        // edge and slides right, right and down test the opposite edges the same way; reverseDir
        // turns the slide to up or left.
        if (newX - heroX < 0)
        {
            x1 = foot;
            y1 = ankle;
            x2 = x1;
            y2 = y1 + bodyH - 1;
            dx = 0;
            dy = moveStep;
            adjustedDir = 0;
        }
        else if (newY - heroY < 0)
        {
            x1 = foot;
            y1 = ankle;
            x2 = x1 + bodyW - 1;
            y2 = y1;
            dx = moveStep;
            dy = 0;
            adjustedDir = 2;
        }
        else if (newX - heroX > 0)
        {
            x1 = foot + bodyW - 1;
            y1 = ankle;
            x2 = x1;
            y2 = y1 + bodyH - 1;
            dx = 0;
            dy = moveStep;
            adjustedDir = 0;
        }
        else if (newY - heroY > 0)
        {
            x1 = foot;
            y1 = ankle + bodyH - 1;
            x2 = x1 + bodyW - 1;
            y2 = y1;
            dx = moveStep;
            dy = 0;
            adjustedDir = 2;
        }
        else
            return false;
        boolean w1 = isWalkable(x1, y1);
        boolean w2 = isWalkable(x2, y2);
        if (false == w1 || false == w2)
        {
            int alt = dx;
            int altY = dy;
            if (reverseDir)
            {
                alt = -dx;
                altY = -dy;
                adjustedDir--;
                if (adjustedDir < 0)
                    adjustedDir += 4;
            }
            // The slid spot is tested at two foot points and must not fire an area, so a slide
            // never starts an event by itself.
            if (isWalkable(heroX + bodyOffX + (dx == 0 ? 0 : dx - 1) + alt, heroY + bodyOffY + (dy == 0 ? 0 : dy - 1) + altY) && isWalkable(heroX + bodyOffX + alt, heroY + bodyOffY + altY)
                    && !canMoveTo(adjustedDir, heroX + alt, heroY + altY))
            {
                newX = (short) (heroX + alt);
                newY = (short) (heroY + altY);
                heroDir = (short) adjustedDir;
            }
            else
            {
                reverseDir = !reverseDir;
                return true;
            }
        }

        boolean moved = false;
        // Each axis is committed on its own, so a step that would leave the map on one axis still
        // applies on the other.
        if (newX + hitOffX >= mapMinX)
            if (newX + hitOffX + hitW <= mapMinX + mapCols * tileW)
                if (newX != heroX)
                {
                    moved = true;
                    heroX = newX;
                }
        if (newY + hitOffY >= mapMinY)
            if (newY + hitOffY + hitH <= mapMinY + mapRows * tileH)
                if (newY != heroY)
                {
                    moved = true;
                    heroY = newY;
                }
        return moved;
    }

    public final short levelOf(short m)
    {
        return monsterLevels[m];
    }

    /**
     * Monster hit points are 20 * level². Example: level 10 gives 2000.
     */
    public final short hpOf(short m)
    {
        short lv = levelOf(m);
        return (short) (20 * lv * lv);
    }

    /**
     * Monster attack is 20 * level² divided by the hero's level. Example: a level 5 monster
     * against hero level 2 gives 250.
     */
    public final short attackOf(short m)
    {
        short lv = levelOf(m);
        return (short) (lv * 20 * lv / level);
    }

    /**
     * Damage the hero deals to monster m: a plain attack is L² + 6L scaled by the attack bonus,
     * while skills use a base from the monster's hit points with a cap. The base is then scaled by
     * hero level over monster level. Example: burst on a level 5 monster is 30 + 100 = 130, and at
     * hero level 3 that gives 78.
     */
    public final short damageDealt(short m, short type)
    {
        short lv = levelOf(m);
        int base = (level * level + 6 * level) * (100 + attackBonus) / 100;
        if (type == KIND_BURST)
        {
            base = 30 + 2 * hpOf(m) / 10;
            if (base > 430)
                base = 430;
        }
        else if (type == KIND_SWEEP)
        {
            base = 230 + 22 * hpOf(m) / 100;
            if (base > 974)
                base = 974;
        }
        else if (type == KIND_RAIN)
        {
            base = 300 + 25 * hpOf(m) / 100;
            if (base > 1425)
                base = 1425;
        }
        else if (type == KIND_STRIKE)
        {
            base = 1000 + 20 * hpOf(m) / 100;
            if (base > 2600)
                base = 2600;
        }
        int r = base * level / lv;
        if (r < 0)
            r = 0;
        return (short) r;
    }

    /**
     * Damage monster m deals to the hero: its attack reduced by the armour bonus percent, kept
     * within 0 to 30000. Example: attack 250 with bonus 10 gives 225.
     */
    public final short damageTaken(short m, short type)
    {
        short lv = levelOf(m);
        int damage = attackOf(m) * (100 - defenseBonus) / 100;
        if (damage < 0)
            damage = 0;
        if (damage > 30000)
            damage = 30000;
        return (short) damage;
    }

    /**
     * Mana cost per skill kind, each a quadratic in the hero level with its own level cap; healing
     * costs 200 and anything else 0. Example: burst costs 3 + 19 + 100 = 122 at level 1 and 590
     * from level 10 on.
     */
    public final short mpCostOf(short type)
    {
        int lv = level;
        if (type == KIND_BURST)
        {
            if (lv > 10)
                lv = 10;
            return (short) (3 * lv * lv + 19 * lv + 100);
        }
        if (type == KIND_SWEEP)
        {
            if (lv > 14)
                lv = 14;
            return (short) (4 * lv * lv + 19 * lv + 300);
        }
        if (type == KIND_RAIN)
        {
            if (lv > 16)
                lv = 16;
            return (short) (3 * lv * lv + 10 * lv + 900);
        }
        if (type == KIND_STRIKE)
        {
            if (lv > 21)
                lv = 21;
            return (short) (4 * lv * lv + 10 * lv + 1500);
        }
        if (type == KIND_HEAL)
            return 200;
        return 0;
    }

    /**
     * Experience for beating monster m: 5 * 3^level, then halved once per level with integer
     * division. Example: level 5 gives 1215 halved five times, 37. At level 18 the product is
     * about 1.94 billion, still inside int range.
     */
    public final int rewardOf(short m)
    {
        int base = 5;
        for (short i = 0; i < monsterLevels[m]; i++)
            base *= 3;
        for (short i = 0; i < monsterLevels[m]; i++)
            base /= 2;
        return base;
    }

    /**
     * Adds experience and returns the message; the level rises by at most one per call, when the
     * total reaches the threshold for the current level. The threshold sums, for i from 1 to the
     * level, n²(n + 1) * f / 1000 with n = i + 1 and f grown from 800 by (165 + n)/150 per step
     * plus 3200. Example: at level 1 the threshold is 12 * 4090 / 1000 = 49.
     */
    public final String gainExp(int amount)
    {
        exp += amount;
        String s = new String();
        s = new StringBuffer().append("获得").append(amount).append("点经验").toString();
        int need = 0;
        for (int i = 1; i < level + 1; i++)
        {
            int n = i + 1;
            int part = n * n * (n + 1);
            int f = 800;
            for (int k = 1; k < n; k++)
                f = f * (165 + n) / 150;
            f += 3200;
            need += part * f / 1000;
        }
        int newLevel = level + 1;
        // On level-up hit points and mana are recomputed for the new level and refilled, and each
        // skill whose learn level is above the old level and at most the new one is added.
        // Example: reaching level 3 teaches kind 3.
        if (exp >= need)
        {
            maxHp = 15 * newLevel * newLevel + 30 * newLevel;
            hp = maxHp;
            maxMp = 20 * newLevel * newLevel + 15 * newLevel;
            mp = maxMp;
            s = new StringBuffer().append(s).append("。").append(heroName).append("升为").append(newLevel + 9).append("级").toString();
            for (int i = 0; i < skillLevels.length; i++)
                if (skillLevels[i] > level && skillLevels[i] <= newLevel)
                {
                    learnedSkills[skillCount] = (short) i;
                    skillCount++;
                    String skillName = new String();
                    int k = texts[skillTextIds[i]].indexOf("/n");
                    String sk;
                    if (k == -1)
                        sk = texts[skillTextIds[i]];
                    else
                        sk = texts[skillTextIds[i]].substring(k + 2);
                    s = new StringBuffer().append(s).append("，学会").append(sk).toString();
                }
            level = newLevel;
        }
        return s;
    }

    /**
     * Uses or equips bag item index and returns what the popup should show: -1 for equipment and
     * permanent boosts, the healed amount with bit 15 set for hit point items, the restored amount
     * for mana items, and 0 when none is held or the item does nothing here.
     */
    public final short useItem(short index)
    {
        short result = 0;
        if (items[index] <= 0)
            return 0;
        if (index == 13)
            attackBonus = 0;
        else if (index == 14)
            attackBonus = 10;
        else if (index == 15)
            attackBonus = 15;
        else if (index == 16)
            attackBonus = 20;
        else if (index == 17)
            attackBonus = 25;
        else if (index == 18)
            attackBonus = 100;
        else if (index == 7)
            defenseBonus = 0;
        else if (index == 8)
            defenseBonus = 10;
        else if (index == 9)
            defenseBonus = 15;
        else if (index == 10)
            defenseBonus = 20;
        else if (index == 11)
            defenseBonus = 25;
        else if (index == 12)
            defenseBonus = 50;
        // Equipment 7 to 12 goes to slot 0 and 13 to 18 to slot 1, by (index - 7) / 6; the old
        // piece goes back in the bag. Example: equipping 14 puts 13 back and sets the attack bonus
        // to 10.
        if (index >= 7 && index <= 18)
        {
            items[equipped[(index - 7) / 6]]++;
            items[index]--;
            equipped[(index - 7) / 6] = index;
            return -1;
        }
        // Items 0 to 2 heal 50, 200 or 30 percent of the maximum, capped at what is missing.
        // Example: at 30 of 45 hit points item 0 heals 15.
        if (index == 0 || index == 1 || index == 2)
        {
            int v = 0;
            if (index == 0)
                v = 50;
            if (index == 1)
                v = 200;
            if (index == 2)
                v = maxHp * 30 / 100;
            if (maxHp - hp < v)
                v = (short) (maxHp - hp);
            hp += v;
            result = (short) (v | 32768);
            items[index]--;
        }
        if (index == 4 || index == 5 || index == 6)
        {
            int v = 0;
            if (index == 4)
                v = 300;
            if (index == 5)
                v = 500;
            if (index == 6)
                v = maxMp * 30 / 100;
            if (maxMp - mp < v)
                v = (short) (maxMp - mp);
            mp += v;
            items[index]--;
            result = (short) v;
        }
        // Items 3 and 20 raise the hit point or mana maximum by 20 percent without refilling.
        if (index == 3 || index == 20)
        {
            if (index == 3)
                maxHp = maxHp * 120 / 100;
            if (index == 20)
                maxMp = maxMp * 120 / 100;
            items[index]--;
            result = -1;
        }
        return result;
    }

    /**
     * Writes all progress as one record in the Hero store and returns true on success. The order
     * must match loadProgress exactly: map state and positions as shorts, stats as ints, 50 items
     * and 4 equip slots, the bonuses, the skill count and skills, then the done count and ids as
     * bytes.
     */
    public final boolean saveProgress()
    {
        try
        {
            // Opening with create first makes sure the store exists, so the delete cannot fail for
            // a missing store, and recreating it leaves a single record.
            RecordStore.openRecordStore("Hero", true).closeRecordStore();
            RecordStore.deleteRecordStore("Hero");
            RecordStore r = RecordStore.openRecordStore("Hero", true);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeShort(nextMap);
            d.writeShort(currentMap);
            d.writeShort(viewX);
            d.writeShort(viewY);
            d.writeShort(heroX);
            d.writeShort(heroY);
            d.writeShort(heroDir);
            d.writeInt(maxHp);
            d.writeInt(hp);
            d.writeInt(maxMp);
            d.writeInt(mp);
            d.writeInt(level);
            d.writeInt(exp);
            d.writeInt(money);
            for (int i = 0; i < 50; i++)
                d.writeShort(items[i]);
            for (int i = 0; i < 4; i++)
                d.writeShort(equipped[i]);
            d.writeShort(attackBonus);
            d.writeShort(defenseBonus);
            d.writeShort(skillCount);
            // The count is written before the list so loading knows how many values follow.
            for (short i = 0; i < skillCount; i++)
                d.writeShort(learnedSkills[i]);
            d.writeShort(doneCount);
            for (short i = 0; i < doneCount; i++)
                d.writeByte(doneIds[i]);
            b.flush();
            byte[] data = b.toByteArray();
            r.addRecord(data, 0, data.length);
            b.close();
            d.close();
            r.closeRecordStore();
            return true;
        }
        catch (Exception e7)
        {}
        return false;
    }

    /**
     * True if the Hero store exists and holds a record; opening without create throws when it is
     * missing, which yields false.
     */
    public final boolean hasRecord()
    {
        try
        {
            RecordStore r = RecordStore.openRecordStore("Hero", false);
            int n = r.getNumRecords();
            r.closeRecordStore();
            return n > 0;
        }
        catch (Exception e)
        {}
        return false;
    }

    /**
     * Reads back the first record in the layout saveProgress writes and returns true; false when
     * there is no record or reading fails, and fields read before a failure keep their new values.
     * The map itself is not reloaded here.
     */
    public final boolean loadProgress()
    {
        try
        {
            RecordStore r = RecordStore.openRecordStore("Hero", true);
            RecordEnumeration enu = r.enumerateRecords(null, null, false);
            if (enu.numRecords() == 0)
                return false;
            byte[] b = enu.nextRecord();
            ByteArrayInputStream c = new ByteArrayInputStream(b);
            DataInputStream d = new DataInputStream(c);
            nextMap = d.readShort();
            currentMap = d.readShort();
            viewX = d.readShort();
            viewY = d.readShort();
            heroX = d.readShort();
            heroY = d.readShort();
            heroDir = d.readShort();
            maxHp = d.readInt();
            hp = d.readInt();
            maxMp = d.readInt();
            mp = d.readInt();
            level = d.readInt();
            exp = d.readInt();
            money = d.readInt();
            for (int i = 0; i < 50; i++)
                items[i] = d.readShort();
            for (int i = 0; i < 4; i++)
                equipped[i] = d.readShort();
            attackBonus = d.readShort();
            defenseBonus = d.readShort();
            skillCount = d.readShort();
            for (int i = 0; i < skillCount; i++)
                learnedSkills[i] = d.readShort();
            doneCount = d.readShort();
            for (int i = 0; i < doneCount; i++)
                doneIds[i] = d.readByte();
            c.close();
            d.close();
            enu.destroy();
            r.closeRecordStore();
            return true;
        }
        catch (Exception e8)
        {}
        return false;
    }

    /**
     * Returns a new image with each opaque pixel moved a quarter of the way toward colour tr, tg,
     * tb; transparent pixels are left alone. Example: red 200 toward 0 becomes 200 + (-200 >> 2) =
     * 150.
     */
    public final Image tintImage(Image image, int tr, int tg, int tb)
    {
        int[] data = new int[image.getWidth() * image.getHeight()];
        image.getRGB(data, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < image.getWidth() * image.getHeight(); i++)
            if ((data[i] & 0xff000000) != 0)
            {
                int r = (data[i] & 0xff0000) >> 16;
                int g = (data[i] & 0xff00) >> 8;
                int b = data[i] & 0xff;
                // with a zero green target only bluish pixels are tinted
                if (tg != 0 || b > g && b > r)
                {
                    r = (tr - r >> 2) + r;
                    g = (tg - g >> 2) + g;
                    b = (tb - b >> 2) + b;
                    // Keeps the alpha byte and rebuilds the three colour channels.
                    data[i] &= 0xff000000;
                    data[i] |= r << 16 & 0xff0000;
                    data[i] |= g << 8 & 0xff00;
                    data[i] |= b & 0xff;
                }
            }
        Image img = null;
        img = Image.createRGBImage(data, image.getWidth(), image.getHeight(), true);
        data = null;
        return img;
    }

    /**
     * Sets the done flag and adds the id to doneIds once, comparing ids as unsigned bytes.
     */
    public final void markDone(byte[] rec)
    {
        rec[5] |= 8;
        short k = 0;
        for (; k < doneCount && (doneIds[k] & 0xff) != (rec[0] & 0xff); k++)
            ;
        if (k == doneCount)
            doneIds[doneCount++] = rec[0];
    }

    /**
     * Topmost slot holding a record not marked done, or null.
     */
    byte[] topRecord()
    {
        if (activeCount <= 0)
            return null;
        int j = activeCount - 1;
        do
        {
            if (j < 0)
                break;
            if (activeRecords[j] == null)
            {
                j--;
            }
            else if ((activeRecords[j][5] & 8) != 0)
                j--;
            else
                break;
        }
        while (true);
        if (j < 0)
            return null;
        return activeRecords[j];
    }

    /**
     * Type of the top record, or -1 when there is none.
     */
    byte topRecordType()
    {
        byte[] rec = topRecord();
        if (null == rec)
            return -1;
        return rec[2];
    }

    /**
     * True when nothing is pending or a list menu is on top; only then do the direction pad and
     * map taps work.
     */
    boolean isFree()
    {
        byte t = topRecordType();
        if (t == 8 || t == -1)
            return true;
        return false;
    }

    /**
     * During a battle, a tap inside a command button selects it and confirms with key code -5.
     */
    boolean hitStatusButton(int x, int y)
    {
        if (topRecordType() != 3)
            return false;
        // Measured from the command panel image loaded at battle start, so taps line up with the
        // frame drawMenuBackdrop draws.
        int y0 = getHeight() - Hero.images[8].getHeight();

        for (short i = 0; i < buttonCount; i++)
            if (x > 35 + 49 * i && x < 35 + 49 * i + 46 && y > y0 + 14 && y < y0 + 25)
            {
                actionCursor = i;
                keyPressed(0xFFFFFFFB);
                return true;
            }
        return false;
    }

    /**
     * During dialogue, a tap on the panel acts as key code -6.
     */
    boolean hitBottomButton(int x, int y)
    {
        if (topRecordType() != 2)
            return false;
        if (x > 4 && x < 4 + panelWidth && y > panelY && y < panelY + panelHeight)
        {
            keyPressed(0xFFFFFFFA);
            return true;
        }
        return false;
    }

    /**
     * During a list menu, a tap on a visible row, between the row text's left edge and the middle
     * of the screen, selects that row and confirms with key code -5.
     */
    boolean hitMenuRow(int x, int y)
    {
        if (topRecordType() != 8)
            return false;
        byte[] rec = topRecord();
        for (int row = scrollTop; row < scrollTop + menuRows && row < rec[7]; row++)
            if (x > menuX + textIndent && x < getWidth() / 2 && y > menuY + padTop + (row - scrollTop) * lineH && y < menuY + padTop + (row + 1 - scrollTop) * lineH)
            {
                selectedIndex = (short) row;
                keyPressed(0xFFFFFFFB);
                return true;
            }
        return false;
    }
}
