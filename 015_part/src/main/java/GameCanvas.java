/*
 * Keeps the game's mutable state in static fields that the screen, rule and drawing code read and
 * write directly, with a few helpers around it. Most arrays are rings read with a wrapping index
 * (map cells of 30 or 48, notes of 15, objects of 10), so callers reduce each index modulo the
 * array length before reading. The helpers load an image, draw a bounded random number, place the
 * ground line and player column from the screen size, draw wrapped text in the shared font, and
 * clear a few per-screen counters.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game state shared by j, GameScreen and GameScreen2. Every field is static: j writes
 * screenWidth before any instance exists, and GameScreen reads the fields through the class name.
 */
public final class GameCanvas
{
    public static int animFrameCount;
    public static int autoPlay;
    /** Frame delay base in ms, before the speed option and run speed adjust it. */
    public static int baseSpeed = 100;
    public static int baseY;
    public static int bestSpeedStep;
    public static int bgOffset;
    public static int bgScrollX;
    public static int bgScrollY;
    public static int blinkFlag;
    public static int blockIndex;
    public static int bonusTimer;
    public static short catchLeft;
    public static short catchRight;
    public static int catchY;
    /**
     * Pixel size of one map cell; while it is 0 or less drawScene paints only the sky and
     * renderFrame draws nothing, so it must be set before play frames show anything.
     */
    public static short cellSize;
    public static short centerX;
    public static short centerY;
    public static int[] cheatA = new int[4];
    public static int[] cheatB = new int[4];
    public static int[] cheatC = new int[4];
    public static int[] cheatD = new int[4];
    public static int[] cheatE = new int[4];
    public static int[] cheatF = new int[4];
    public static boolean cheatOn;
    public static int choiceSet;
    public static int clearTimer;
    public static short combo;
    public static int comboBroken;
    public static short comboRecordMode1;
    public static short comboRecordMode2;
    public static short comboRecordMode3;
    public static short comboRecordMode4;
    public static short comboRecordMode5;
    public static short comboRecordMode6;
    public static int controlEnabled;
    public static int crashFrame;
    public static int crashType;
    public static short crashY;
    public static short cursorX;
    public static short cursorY;
    public static int demoMode = 2;
    public static int dialogPage;
    public static int dialogStep;
    /**
     * Text entry of the open dialog: 5 advances clearTimer, 6 adds the distance and combo numbers,
     * and entries 0 and 3 pick their line by subGameMode.
     */
    public static int dialogType;
    public static int distance;
    public static int dodgeCount;
    public static int effectActive;
    public static int effectType;
    public static short effectVariant;
    public static int eventFlag;
    public static int facingLeft;
    public static byte fadeMin;
    public static boolean fading;
    public static int fellInGap;
    public static int feverEnded;
    /**
     * Fever charge, drawn one pixel per point under the health bar; at 100 outside fever the
     * status bar shows a prompt, and during fever it drains by 2 every other frame, never below 0.
     */
    public static int feverGauge;
    /**
     * Above 0 while fever runs; obstacles and mismatched edges then pass without a crash.
     */
    public static int feverState;
    public static int feverTimer;
    public static int flagSet;
    public static short footerY;
    public static int frameCounter;
    public static short freezeTimer;
    public static short freezeValue;
    public static int frozenScroll;
    public static int gameHalted;
    /**
     * Play mode choosing the frame routine: 0, 1, 7 and 8 run on the terrain map, 2 to 6 each have
     * their own routine, and only mode 0 shows the stage number and meets kind-81 cells.
     */
    public static byte gameMode;
    public static int gameState;
    /**
     * Gap flags for mode 2, read at (scrollColumn + c) % 30; 1 drops that column's ground to the
     * screen bottom.
     */
    public static byte[] gapTrack = new byte[30];
    public static Graphics graphics;
    public static int groundLevel;
    public static int groundOffset;
    public static short halfCell;
    /**
     * 1 while the game-over curtain shows; set on the first frame at zero health and cleared as
     * soon as health is above 0 again.
     */
    public static byte hasContinue;
    public static int hazardHit;
    public static int hazardsEnabled;
    public static int healEffect;
    public static int healEffectActive;
    public static short health;
    public static short healthChangeAmount;
    public static int healthChangeTimer;
    public static int healthChangeType;
    public static short hitBottom;
    public static int hitByObject;
    public static int hitFlag;
    public static short hitLeft;
    public static short hitRight;
    public static int hitStreak;
    public static short hitTop;
    public static int holdTimer;
    public static int inputCooldown;
    public static int inputLocked;
    public static int inputScroll;
    public static int inputTimer;
    public static int introDelay;
    public static boolean introFlag;
    /** Pages of each sub-game intro talk, [mode - 1][missionLevel - 1]; the last two digits count. */
    public static int[][] introPages = new int[][] { { 1, 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1, 1 } };
    public static short itemCount;
    public static short itemCursor;
    public static int itemEffect;
    public static int itemEffectActive;
    /**
     * Item ring for the terrain modes, read at (itemCursor + c) % 30; an entry of 0 draws an item
     * one cell above that column's ground.
     */
    public static byte[] itemSlots = new byte[30];
    public static int itemsEnabled;
    public static byte jumpApex;
    public static short jumpBaseY;
    public static int jumpBoost;
    public static int jumpCount;
    /**
     * Frame within the current jump; 0 means the jump has not been timed yet, so computeJumpFrames
     * runs first and sets jumpFrames, the frame at which the player lands.
     */
    public static int jumpFrame;
    public static byte jumpFrames;
    public static short jumpHeight;
    /**
     * Note the player last passed an edge with (1 to 3); standing on an edge cell with such a
     * value draws the rolling sprite.
     */
    public static int jumpType;
    /** 1 where a mission mode can be started from the missions menu. */
    public static byte[] keyCounts = { 1, 1, 1, 1, 1, 1 };
    public static short labelRow1Y;
    public static short labelRow2Y;
    public static short labelRow3Y;
    public static short labelTopY;
    /**
     * Six item lanes for mode 6; lane r is drawn r half cells above the base line.
     */
    public static byte[][] laneItems = new byte[6][30];
    public static int laneTimer;
    public static int laneUpdateFlag;
    public static int langIndex;
    public static int lastKeySide;
    public static int leftIncoming;
    public static byte leftKey;
    public static int leftKeyTimer;
    public static int licenseMode;
    public static Image[] loadedImages;
    public static int loopCounter;
    /** Stage-map talks paged through before each story stage starts. */
    public static int[] loopLimits = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    public static byte[][] mapBlocks = new byte[107][48];
    public static short maxCombo;
    public static short maxHealth;
    public static int maxLane;
    /**
     * Number of story stages; the stage map draws this many squares, eight per row, and loopLimits
     * and stageLengths each hold this many entries.
     */
    public static int maxStage = 24;
    public static byte menuIndex;
    public static int menuLeft;
    public static int menuLocked;
    public static int menuOpen;
    public static int menuRight;
    public static byte menuState;
    public static int menuTop;
    /**
     * 1 while a dialog is open; a queued sub-game is entered only after it closes.
     */
    public static int messageShown;
    public static int messageTimer;
    public static short midX;
    public static int missFlag;
    public static byte[] missionCleared = new byte[6];
    public static short missionLevel;
    public static int[] missionTarget1 = { 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    public static int[] missionTarget2 = { 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    public static int[] missionTarget3 = { 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    public static int[] missionTarget4 = { 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    public static int[] missionTarget5 = { 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    public static int[] missionTarget6 = { 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    public static byte[] modeIntroFlags = new byte[6];
    public static int mrcMode = 1;
    public static int newRecordAnim;
    public static int newRecordEffect;
    public static int newRecordFlag;
    public static int nextObjectSlot;
    /**
     * In state -3, the number of frames each of the two logos stays up.
     */
    public static int nextState;
    public static short noteHead;
    /**
     * Ring of 15 queued notes; the edge rule reads the slot after noteHead.
     */
    public static byte[] noteQueue = new byte[15];
    public static byte noteSlot;
    /**
     * Ten flying-object slots for mode 4; kind 0 marks a free slot, and objectX, objectY and
     * objectStates hold the rest of each slot.
     */
    public static byte[] objectKinds = new byte[10];
    public static int objectSpeed;
    public static byte[] objectStates = new byte[10];
    public static int objectTimer;
    public static short[] objectX = new short[10];
    public static short[] objectY = new short[10];
    public static int obstacleType;
    public static int obstacleX;
    public static int offsetSpeed;
    /**
     * The same array object as introPages, so a write through either name shows through both.
     */
    public static int[][] outroPages = introPages;
    /**
     * Four rows of item flags for mode 5, row r drawn r cells above the base line.
     */
    public static byte[][] patternGrid = new byte[4][30];
    public static short patternRemaining;
    public static Image pendingImage;
    public static int pendingMenu;
    public static short playTime;
    public static short playerBaseY;
    public static int playerLift;
    public static short playerOffsetX;
    public static int playerScreenX;
    /**
     * 0 on foot, 1 crashed for a few frames, 2 in a jump; the sprite set and the obstacle rules
     * both switch on it.
     */
    public static int playerState;
    public static short queuedKey;
    public static byte randomBlock;
    public static short recordMode1;
    public static short recordMode2;
    public static short recordMode3;
    public static short recordMode4;
    public static short recordMode5;
    public static short recordMode6;
    public static int redrawFlag;
    public static int renderFlag;
    public static int resetFlag;
    public static int riderHeight;
    public static int rightIncoming;
    public static byte rightKey;
    public static int rightKeyTimer;
    public static short rightMargin;
    public static short runSpeed;
    public static int[] saveBuffer = new int[16];
    public static byte saveVersion;
    public static short savedCombo;
    public static int savedDistance;
    public static short savedHealth;
    public static short savedItemCount;
    public static short savedMaxHealth;
    public static int savedSpeed;
    public static short savedSpeedStep;
    public static byte savedStage;
    public static int savedZoom;
    public static short scoreGained;
    public static int screenHeight;
    /**
     * Screen size in pixels; prepareStage and most layout halve or divide it, so it needs setting
     * before those run.
     */
    public static int screenWidth;
    /**
     * Map column at the left screen edge; column c on screen is drawn at c * cellSize -
     * scrollOffset, so scrollOffset is the pixel shift into that column.
     */
    public static short scrollColumn;
    public static int scrollFrozen;
    public static short scrollOffset;
    public static int selectedItem;
    public static byte sequenceRemaining;
    /**
     * Ground pieces for mode 6; 0 leaves a hole, and 2 is laid 15 columns ahead on each new column
     * that gets no hole.
     */
    public static byte[] slopeTrack = new byte[30];
    public static short slotX1;
    public static short slotX2;
    public static short slotY1;
    public static short slotY2;
    public static byte soundOn;
    public static int spawnCounter;
    public static int spawnDelay;
    public static int spawnInterval;
    public static int specialSpawnEvery;
    public static short speed;
    public static int speedEffect;
    public static short speedLevel;
    public static int speedPopup;
    public static int speedPopupTimer;
    public static int speedPopupValue;
    public static short speedStep;
    /**
     * Story stage, counted from 1; the stage map colours stages below it as done and this one as
     * current.
     */
    public static byte stage;
    public static int stageBlockCount;
    public static byte[][] stageBlockOrder = new byte[24][];
    public static byte stageDone;
    public static int stageFinished;
    public static short stageLength;
    /** Map blocks in each story stage. */
    public static int[] stageLengths = { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
    public static byte[] stageMarks = new byte[12];
    public static int stateTimer;
    public static int streakDistance;
    public static int streamMap;
    public static int subCounter;
    public static byte subGameMode;
    public static int subGameStarted;
    public static int subGameState;
    /**
     * Map ring of 48 columns: row 0 holds each cell's kind (4 an edge, 10 to 20 obstacles, 81
     * opens dialog 6, above 90 starts sub-game kind - 90), row 1 the change in ground level on
     * entering that column.
     */
    public static byte[][] terrain = new byte[2][48];
    public static int textBaseY;
    public static short totalScore;
    public static int tutorialIndex;
    public static int[] tutorialKey = new int[10];
    public static int[] tutorialLength = new int[10];
    public static byte tutorialOn;
    public static int[] tutorialWaitKey = new int[10];
    public static String[] versionStrings;
    public static byte vibrationOn;
    public static short visibleCells;
    /**
     * Index into the frame sets for terrain tiles and player sprites.
     */
    public static int zoomLevel;
    public static int zoomRequest;
    public static int zoomScale;

    private static final Random random = new Random();

    public static final Image loadImage( String name ) throws IOException
    {
        // Image.createImage throws IOException when the resource cannot be read, and that reaches
        // the caller unchanged.
        return Image.createImage( name );
    }

    /** A value from min up to, but not including, max. */
    public static final int randomInt( int min, int max )
    {
        // The unsigned shift clears the sign bit so the remainder is never negative: randomInt(0,
        // 2) gives 0 or 1, randomInt(1, 4) gives 1 to 3. max must be above min, as equal values
        // divide by zero.
        return min + ( random.nextInt() >>> 1 ) % ( max - min );
    }

    /** Ground line, player column and terrain streaming for the stage about to start. */
    public static final void prepareStage()
    {
        // Both values halve the screen size, so on a 240 by 320 screen the ground line sits at y
        // 160 and the player column at x 120.
        baseY = screenHeight / 2;
        playerScreenX = screenWidth / 2;
        streamMap = 1;
    }

    /**
     * Draws count lines of the wrapped text from line first (-1: all lines from first). Align 1
     * centres each line in the wrap width, 0 draws from x. Colour 0 keeps the current colour.
     */
    public final void drawText( Graphics g, TextWrapper text, int first, int x, int y, int count, int align, int colour )
    {
        // A wrapper that has wrapped nothing has no lines, and nothing is drawn.
        if( text.lines == null )
            return;
        // Colour 0 skips setColor, so callers that want black set it on g beforehand; menuLine
        // relies on this to keep its own highlight colour.
        if( colour != 0 )
            g.setColor( colour );
        g.setFont( GameFont.font );
        int last = count < 0 ? text.lines.length : Math.min( text.lines.length, first + count );
        for( int i = first; i < last; i++ ) {
            // Centring uses textLength, the wrap width, as the box: a 40-pixel line in a 200-pixel
            // box starts at x + 80.
            int lineX = align == 1 ? x + ( text.textLength - GameFont.font.stringWidth( text.lines[i] ) ) / 2 : x;
            // Lines sit charHeight + 2 apart counted from first, so line first is always drawn at
            // y.
            g.drawString( text.lines[i], lineX, y + ( i - first ) * ( GameFont.charHeight + 2 ), Graphics.TOP | Graphics.LEFT );
        }
    }

    public final void resetScreenState()
    {
        // Zeroes the screen timer and the redraw flag together.
        stateTimer = 0;
        redrawFlag = 0;
    }

    public final void refreshMenu()
    {
        redrawFlag = 0;
    }

    /** Line height for the one-line wrap box j and GameScreen2 use; mode adds spacing. */
    public final void setTextMode( int mode )
    {
        // Mode 0 gives exactly charHeight per line, mode 1 two pixels more.
        textBaseY = GameFont.charHeight + mode * 2;
    }
}
