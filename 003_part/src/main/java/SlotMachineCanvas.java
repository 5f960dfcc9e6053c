/*
 * Runs a three-reel fruit machine with a dice-driven bonus trail on a MIDP game canvas, keeping
 * nearly all game data in static fields that every method reads and writes. A worker thread
 * started from showNotify calls tick(null) about every 83 ms, which runs update: cheat flags,
 * manual panning, the timed transitions in processState, the key-driven transitions in
 * handleInput, reel stepping and then updateScroll. paint reaches drawGame through the same
 * synchronized tick, so a frame is never drawn halfway through an update. Steps hand over to each
 * other through the integer gameState, through busy, which holds processState and handleInput back
 * until the vertical scroll reaches targetY, and through delayMs, which makes the next
 * processState sleep first. Sprites come from compact palette sheets that cropSprite cuts up and
 * decodeImage rebuilds into PNG data in memory; resetLayout must run before loadTrailData, and
 * loadAssets before the first drawGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import game.engine.ui.core.GameCanvas;

/**
 * Implements Runnable so showNotify can run the game loop on its own thread; texts, style,
 * screenMode, paused, softKeySide, finalScore and the drawing helpers used below come from
 * GameCanvas.
 */
public class SlotMachineCanvas extends GameCanvas implements Runnable {
	private static final int MAX_REEL_COUNT_HINT = 3;
	/**
	 * Set by loadAssets when byte 5 of the hold/nudge sheet, the low byte of its height, is 56;
	 * updateTextPositions then lifts both message lines by 2 px.
	 */
	private boolean compactLayout = false;
	private int slideX; // Slide Animation X variable
	private int slideTicks; // Slide Animation ticks variable

	/**
	 * Result of checkCheatCode for the latest key press, or -1 for none; update acts on 0, 1 and 2
	 * to 7 and then resets it to -1. Every key press overwrites it, so only the last press between
	 * two ticks counts.
	 */
	private int pendingCheat = -1;
	/**
	 * Set to 1..6 from pending values 2..7 (value minus one); the next dice roll, on the trail or
	 * in the hi/lo gamble, takes it instead of a random face and resets it to -1.
	 */
	private int forcedStep = -1; // one-shot dice value
	private boolean freeNudge = false; // nudges are not used up
	/**
	 * While true, every spin that ends without a win, with play continuing, picks the immediate
	 * nudge feature instead of a random one.
	 */
	private boolean forcedOutcome = false;

    /**
     * Symbol cell size, set to 26 by 26 in the constructor; reelStackHeight is three cells, the
     * visible window of one reel.
     */
    private static int reelWidth = 0;
    private static int reelHeight = 0;
    private static int reelStackHeight = 0;

    /**
     * Stays true until loadAssets returns, failed or not, so startNewGame and loadLevel load the
     * sprites only on first use.
     */
    private static boolean loadingAssets = true;
    private static final boolean VERBOSE = true;
    int extraMarginTop = 0, paddingBottom = 20;
    int rightMargin, fontHeight;
    // CRC table for the PNG chunk checksums
    private static long[] crcTable;
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;
    public static final int FLAG_16 = 16;
    public static final int FLAG_NONE = 0;
    public static final int FLAG_32 = 32;
    /**
     * Numeric state read by processState, handleInput, onScrollArrived and all drawing. Values 30
     * to 33 are waits that processState turns into 18, 19, 20 or 19 once busy clears; 99 sends the
     * game-over command and becomes 100.
     */
    private static int gameState;
    private static int trailAreaWidth;
    private static int trailAreaHeight;
    /**
     * Milliseconds the next processState call sleeps before anything else; processState then
     * resets it to 0, so each assignment delays a single step.
     */
    private static int delayMs;
    // The two scrolling message lines
    private static String line1 = "";
    private static String line2 = "";
    private static boolean showText = true;
    /**
     * Direction of updateTextScroll's bounce; scrollLatched records that the first line is wider
     * than the board and is bouncing, and setGameState clears it.
     */
    private static boolean scrollUp = true;
    private static boolean scrollLatched = false;
    /**
     * Play credits; a spin costs 20, and below 20 the game moves to buying credits (states 7 to 9)
     * or ends.
     */
    private static int credits;
    /**
     * Banked money; it receives wins and trail prizes, pays for credits 20 at a time and becomes
     * the final score.
     */
    private static int bankroll;
    // Trail data
    private static int trailStopCount = 4;
    private static int trailMarkerCount;
    /**
     * Prize markers, each row holding x percent, y in pixels already made board-relative, and the
     * prize amount; six rows.
     */
    private static int[][] trailMarkers;
    /**
     * Number of markers reached; drawTrail shows that many, and collecting at the end of the trail
     * pays the last reached one.
     */
    private static int trailMarkerIndex;
    // Cached text measurement
    private static int lastTextWidth;
    private static String lastTextKey;
    /**
     * Wobble frames shown by the dice; drawControls adds 2 per frame in state -6 (one per die), so
     * handleInput's limit of 40 is passed after about 21 frames.
     */
    private static int wobbleCount;
    // Layout calculations
    private static int reelGapTotal;
    private static int reelGap;
    private static int symbolRowY;
    // Dice and hi/lo lamp positions on the trail
    private static int[][] lightPositions;
    /**
     * Nudges the player still holds; handleInput sends the player back to an active trail only
     * when this is 0.
     */
    private static int nudgeCount;

    /**
     * True while a scripted scroll is under way; update skips processState and handleInput until
     * updateScroll sees scrollY reach targetY, which clears it and sets a 500 ms pause.
     */
    private static boolean busy = false;

    /**
     * Flips on every drawn frame in drawGame; lit/dim sprite pairs choose their image from it, and
     * many transitions set it true so the next frame starts lit.
     */
    private static boolean flashPhase = false;
    /**
     * Counts frames from 0 to 18 and wraps, 19 values; in states 7 to 9 drawText shows the message
     * lines for values 0 to 8 and the credit lines for the rest.
     */
    private static int frameCounter;
    private static int frameLimit = 18;
    /**
     * Gamble beat counter 0..7; at value 1 handleInput swaps the suggested direction and its
     * lamps, so they change every eighth tick.
     */
    private static int melodyStep;

    private static final int COLOR_YELLOW = 16776960;
    private static final int COLOR_CYAN = 65535;

    private static int[][] tintRgb;
    /**
     * Per message line: current x, current y, target x, target y; handleInput moves each current
     * value toward its target through approach.
     */
    private static int[][] textPositions;

    /**
     * Pixels per tick that approach moves a text coordinate.
     */
    private static int scrollSpeed = 2;
    private static int lineHeight = 12;
    private static int bottomPad = 16;

    /**
     * Default step count that sizes trailSteps to 20 rows; loadTrailData replaces it with the
     * file's count, which must not exceed 20.
     */
    private static int trailLength = 20;
    /**
     * One row per trail step: type, x percent, y percent, and an amount for types 2, 4 and 6.
     */
    private static int[][] trailSteps;

    /**
     * One-based: the player stands on trailSteps[trailIndex - 1], and 0 means the trail has not
     * been entered.
     */
    private static int trailIndex;
    /**
     * Steps still to walk after a trail dice roll; state 18 walks one per pass.
     */
    private static int bonusSteps;
    /**
     * Current die face; images[diceValue + 10] is its sprite.
     */
    private static int diceValue = 1;

    /**
     * Screen x of the board's left edge; startNewGame centers the board when it is narrower than
     * the screen.
     */
    private static int offsetX;
    /**
     * Screen y of the board's top; the trail art sits bottomLimit pixels above it, so larger
     * values bring the trail into view.
     */
    private static int scrollY;
    /**
     * Scroll targets; updateScroll moves scrollY toward targetY each tick.
     */
    private static int targetX = 0;
    private static int targetY = 0;
    /**
     * Pixels scrollY moves per tick; each direction key press adds 1, and a release resets it to
     * screenWidth / 10.
     */
    private static int scrollStep;

    /**
     * Set to 29 by resetLayout; that many pixels on the right are left out when the reel gaps are
     * computed.
     */
    private static int reelAreaHeight = 27;
    /**
     * Default vertical shift of the reel buffers, replaced in drawGame by a negative value when
     * the board is too short.
     */
    private static int symbolBaseY;
    private static int reelCount = 3;
    private static int payoutCount = 5;
    private static int stripLength = 14;
    /**
     * Vertical pixel offset of each reel buffer: -reelHeight at rest, rising by 10 per tick while
     * the reel spins, which slides the strip downward.
     */
    private static int[] reelOffsets;
    /**
     * Strip index of the symbol on each reel's middle line, the value checkWin compares.
     */
    private int[] reelPositions;
    // Remaining spin steps per reel
    private static int[] reelNudges;

    // Platform / screen dimensions
    private static int screenWidth;
    private static int screenHeight;
    private static int boardHeight;
    private static int bottomLimit;
    private static int reelTopY;
    private static int symbolGap;
    private static int boardWidth;
    // General Images
    private static Image[] symbolImages;
    private static Image[] trailSymbols;
    /**
     * Filled by loadAssets: 1 trail marker, 21 shading, 2/3, 0/10, 22/23 and 24/25 lit/dim sprites
     * from the hold/nudge sheet, 4 to 9 the control column, 17 to 20 the hi/lo lamps, 11 to 16
     * dice faces 1 to 6, 26 to 28 dice wobble frames.
     */
    private static Image[] images;
    // Reel buffers and overlays
    private static Image[] reelBuffers;
    /**
     * Kept from loadAssets; drawGame asks the buffer images for new Graphics when it repaints
     * them.
     */
    Graphics[] reelGraphics;
    /**
     * Set when a reel's position changes so drawGame repaints that buffer, and cleared after
     * repainting.
     */
    private static boolean[] reelDirty;
    /**
     * Per marker, [0] is the lit prize sprite and [1] the dimmed one.
     */
    private static Image[][] prizeImages;
    private static Image trailBackground;
    private static Image reelOverlay;
    private static Image lhsImage;
    private static Image rhsImage;
    // Holds state
    private static boolean[] reelHeld;
    /**
     * A locked reel is skipped when a spin hands out steps; reelHeld only drives the blinking of
     * the hold sprite.
     */
    private static boolean[] reelLocked;
    // General flags and counters
    private static boolean flashFlag;
    /**
     * Flashes the lower control sprite; drawControls toggles it each frame only in state 10, and
     * flashFlag each frame in states 1 and 8.
     */
    private static boolean altFrame;
    /**
     * Lit states of the hi/lo lamps at lightPositions 0 and 2, set by the gamble beat.
     */
    private static boolean winHighlight;
    private static boolean bonusHighlight;
    /**
     * While true, key 3 in the gamble bets on a higher roll, otherwise on a lower one; it flips
     * together with the lamps.
     */
    private static boolean melodyToggle;

    // Current gamble amount
    private static int winnings;

    /**
     * Set when the game ends; drawGame then shows only the game-over screen and isIdle returns
     * false.
     */
    private boolean outOfCredits;
    /**
     * Win per symbol, indexed by the symbol with any +50 marker removed.
     */
    private int[] payoutTable;
    /**
     * Symbol strip per reel; values of 50 and above are a symbol plus 50, drawn with the trail
     * marker.
     */
    private static int[][] reelStrips;

    private static final int BUTTON_0 = 0;
    private static final int BUTTON_1 = 1;
    private static final int BUTTON_2 = 2;
    private static final int BUTTON_3 = 3;
    private static final int BUTTON_4 = 4;
    private static final int BUTTON_5 = 5;
    private static final int BUTTON_6 = 6;
    private static final int BUTTON_7 = 7;
    private static final int BUTTON_8 = 8;
    private static final int BUTTON_9 = 9;
    private static final int BUTTON_10 = 10;
    private static final int BUTTON_11 = 11;

    private static final int MODE_IDLE = 0;
    private static final int MODE_ACTIVE = 1;

    /**
     * Latched key flags set by keyPressed: 0 up, 1 right, 2 down, 3 left, 4 fire/5, 5 key 1, 6 key
     * 3, 7 key 7, 8 key 9, 9 key 0, 10 star, 11 pound; clearKeys drops them all once a handler has
     * acted.
     */
    private boolean[] keyHeld = new boolean[12];
    /**
     * Loop flag for run; hideNotify clears it to stop the worker thread.
     */
    private boolean running;
    private Thread gameThread;
    /**
     * 0 makes run wait for a key press before looping, 1 only a 50 ms pause; both game start paths
     * set 1.
     */
    private int startupMode;
    /**
     * Set by any key press and by game starts; run polls it while startupMode is 0.
     */
    private boolean inputPending;
    /**
     * Tick period of the loop, about 12 updates per second.
     */
    private static final int REPAINT_MS = 83;
    private static final int COLOR_GREEN = 65280;
    private static final int HELD_OFFSET = 50;
    // Menu assets
    private Image optionsImage;
    private int optionsHeight;
    Player melodyMatch; // played when a line matches
    Player melodyCollect;
    Player melodyE3b;
    Player melodyE2;
    Player melodyD2;
    Player melodyC2;
    Player melodyG2b;
    /**
     * Current horizontal offset of each text line: 0 and 1 the messages, 2 credits, 3 bankroll.
     */
    public int[] textScroll = new int[4];
    /**
     * True while that line is moving toward its minimum offset.
     */
    public boolean[] textScrollReverse = new boolean[4];
    /**
     * Width by which each line exceeds the visible width, or 0 when it fits.
     */
    int[] textWidth = new int[4];
    // Scroll limits for each text line
    int[] textMinOffset = new int[4];
    /**
     * Set together with textMinOffset by setupTextScroll as plus and minus half the overflow.
     */
    int[] textMaxOffset = new int[4];
    // Last text values, to recompute scroll limits only on change
    String lastLine1 = "";
    String lastLine2 = "";
    String lastCreditsText = "";
    String lastWinnings = "";
    // Scroll rate: higher = faster scrolling
    public int scrollRate = 4;

	/**
	 * Creates the melody players, fixes reel and table sizes, lays out the board, reads the trail
	 * file and fills the strips; sprites come later from loadAssets.
	 */
	public SlotMachineCanvas() {
        // Players are realized and prefetched now so playback starts without setup; an exception
        // stops creation of the remaining players, which stay null.
        try {
            melodyMatch = Manager.createPlayer(getClass().getResourceAsStream("/matchMelody.mid"), "audio/midi");
            melodyMatch.realize();
            melodyMatch.prefetch();

            melodyCollect = Manager.createPlayer(getClass().getResourceAsStream("/collectMelody.mid"), "audio/midi");
            melodyCollect.realize();
            melodyCollect.prefetch();

            melodyE3b = Manager.createPlayer(getClass().getResourceAsStream("/e3bMelody.mid"), "audio/midi");
            melodyE3b.realize();
            melodyE3b.prefetch();

            melodyE2 = Manager.createPlayer(getClass().getResourceAsStream("/e2Melody.mid"), "audio/midi");
            melodyE2.realize();
            melodyE2.prefetch();

            melodyD2 = Manager.createPlayer(getClass().getResourceAsStream("/d2Melody.mid"), "audio/midi");
            melodyD2.realize();
            melodyD2.prefetch();

            melodyC2 = Manager.createPlayer(getClass().getResourceAsStream("/c2Melody.mid"), "audio/midi");
            melodyC2.realize();
            melodyC2.prefetch();

            melodyG2b = Manager.createPlayer(getClass().getResourceAsStream("/g2bMelody.mid"), "audio/midi");
            melodyG2b.realize();
            melodyG2b.prefetch();

        } catch (Exception e) {
            System.out.println("\nError creating sounds: "
                + e.toString());
        }
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        symbolGap = 3;
        reelWidth = 26;
        reelHeight = 26;

        reelStackHeight = reelHeight * 3;
        // Example: a 176 px wide screen scrolls 17 px per tick.
        scrollStep = screenWidth / 10;
        // Only the arrays are made here; loadAssets creates the images, each four symbol rows
        // tall.
        reelBuffers = new Image[3];
        reelGraphics = new Graphics[3];
        reelDirty = new boolean[3];
        symbolImages = new Image[5];
        trailSymbols = new Image[20];
        images = new Image[29];
        prizeImages = new Image[5][2];
        trailMarkers = new int[6][3];
        reelHeld = new boolean[reelCount];
        reelLocked = new boolean[reelCount];
        reelOffsets = new int[reelCount];
        reelNudges = new int[reelCount];
        reelPositions = new int[reelCount];
        reelStrips = new int[reelCount][stripLength];

        // Sized from the initial trailStopCount of 4 before loadTrailData reads the file's own
        // count, so the file must not list more than 4 lamps.
        lightPositions = new int[trailStopCount][2];

        lightPositions[0][0] = 100;
        lightPositions[0][1] = 100;

        trailSteps = new int[trailLength][4];
        payoutTable = new int[payoutCount];

        // Index is the symbol number: symbol 0 pays 60 and symbol 4 pays 500.
        payoutTable[0] = 60;
        payoutTable[1] = 100;
        payoutTable[2] = 200;
        payoutTable[3] = 300;
        payoutTable[4] = 500;

        tintRgb = new int[4][3];
        textPositions = new int[2][4];

        tintRgb[0][0] = 255;
        tintRgb[0][1] = 255;
        tintRgb[0][2] = 255;
        tintRgb[1][0] = 255;
        tintRgb[1][1] = 255;
        tintRgb[1][2] = 255;
        tintRgb[2][0] = 255;
        tintRgb[2][1] = 255;
        tintRgb[2][2] = 255;
        tintRgb[3][0] = 255;
        tintRgb[3][1] = 255;
        tintRgb[3][2] = 255;

        // The layout comes first: loadTrailData shifts the trail's y values by bottomLimit.
        resetLayout();
        loadTrailData();

        // Symbols of 50 and above also carry the trail marker
        for (int reel = 0; reel < reelCount; reel++) {
            // Every reel gets the same 14 positions; symbol 0 sits at four of them, and 50, 51 and
            // 54 match 0, 1 and 4 in checkWin.
            reelStrips[reel][0] = 50;
            reelStrips[reel][1] = 0;
            reelStrips[reel][2] = 50;
            reelStrips[reel][3] = 51;
            reelStrips[reel][4] = 2;
            reelStrips[reel][5] = 0;
            reelStrips[reel][6] = 2;
            reelStrips[reel][7] = 3;
            reelStrips[reel][8] = 54;
            reelStrips[reel][9] = 0;
            reelStrips[reel][10] = 50;
            reelStrips[reel][11] = 0;
            reelStrips[reel][12] = 50;
            reelStrips[reel][13] = 51;
        }
		registerImage("nudgeon");
		registerImage("nudgeoff");
		registerImage("die1");
		registerImage("die2");
		registerImage("die3");
		registerImage("die4");
		registerImage("die5");
		registerImage("die6");
	}

	/**
	 * Idle only when no reel has steps left and the game has not ended.
	 */
	public boolean isIdle() {
		boolean idle = true;
		if (reelNudges[0] > 0 || reelNudges[1] > 0 || reelNudges[2] > 0) {
			idle = false;
		}
		if (outOfCredits) {
			idle = false;
		}
		return idle;
	}

    /**
     * Scales the palette of a compact sprite in place: buffer[7] is the unsigned entry count and
     * the RGB bytes start at 8, while pixel indexes are untouched. It uses 16.16 fixed point: at
     * -60 a byte of 200 loses (39321 * 200) >> 16 = 119 and becomes 81; at +50 a byte of 200 would
     * reach 300 and is clamped to 255. loadAssets relies on the change being in place and ignores
     * the returned array.
     */
    public static byte[] adjustBrightness(byte[] buffer, int percent) {
        int count = buffer[7];
        if (count < 0)
            count += 256;
        int x, y;
        if(percent < 0) {
            for(x = 0; x < count * 3; x++) {
                y = buffer[8 + x];
                if(y < 0) y += 256;
                y = y - (((-percent << 16) / 100 * y) >> 16);
                if (y < 0) y = 0;
                buffer[8 + x] = (byte)y;
            }
        } else {

            for (x = 0; x < count * 3; x++) {
                y = buffer[8 + x];
                if (y < 0) y += 256;
                y = y + ((((percent << 16) / 100) * y) >> 16);
                if (y > 255) y = 255;
                buffer[8 + x] = (byte)y;
            }
        }

        return buffer;
    }

    /**
     * Nearest-neighbour rescale of a compact sprite: the header is copied with new size fields,
     * and each target pixel samples the source through the 16.16 steps s across and si down.
     * Example: scaling 26 px wide to 13 gives s = 2 << 16, so every second source column is taken.
     */
    public static byte[] scaleSprite(byte[] buffer, int newWidth, int newHeight) {
        // Header length is derived from the first two bytes; width and height are big-endian in
        // bytes 2-3 and 4-5.
        int headerSize = (buffer[0] & 255) << 8 | (buffer[1] & 255) + 2;

        int width = (buffer[2] & 255) << 8 | buffer[3] & 255;
        int height = (buffer[4] & 255) << 8 | buffer[5] & 255;

        int i, j;
        byte[] result = new byte[headerSize + newWidth * newHeight];
        System.arraycopy(buffer, 0, result, 0, headerSize);
        result[2] = (byte) ((newWidth >> 8) & 255);
        result[3] = (byte) ((newWidth) & 255);
        result[4] = (byte) ((newHeight >> 8) & 255);
        result[5] = (byte) ((newHeight) & 255);
        i = 0; j = 0;
        int h = 0, hi = 0;
        int s = (width << 16) / newWidth, si = (height << 16) / newHeight;
        for(int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                result[headerSize + j] = buffer[headerSize + hi + (h >> 16)];
                h += s; j++;
            }
            // i accumulates the fixed-point source row and hi is the start index of that row.
            h = 0; i += si;
            hi = (i >> 16) * width;
        }
        return result;
    }

    /**
     * Wraps by one strip length only, so inputs from -14 to 27 work: 14 gives 0 and -1 gives 13.
     * drawGame passes position - 1 to position + 2, which stays inside that range.
     */
    public int wrapStripIndex(int i) {
        return (i >= 0 && i < stripLength)
            ? i
            : (i >= stripLength ? i - stripLength : i + stripLength);
    }

    /**
     * Caches the width of a single string, so repeated calls with the same text skip stringWidth.
     */
    public int measureText(String text) {

        if (!text.equals(lastTextKey)) {
        	lastTextWidth = 0;
            lastTextWidth = stringWidth(text);
            lastTextKey = text;
        }
        return lastTextWidth;
    }

    /**
     * Maps the ids 2500, 1500, 1300, 1200 and 1100 to their players; any other id plays nothing,
     * and exceptions are swallowed.
     */
    public void playSoundEffect(int soundId, int loops) {
        try {
            if (soundId == 2500) {
            	playSound(melodyE3b);
            } if (soundId == 1500) {
            	playSound(melodyG2b);
            } if (soundId == 1300) {
            	playSound(melodyE2);
            } if (soundId == 1200) {
            	playSound(melodyD2);
            } if (soundId == 1100) {
            	playSound(melodyC2);
            }
        } catch (Exception e) {}
    }

	/**
	 * Builds the reel buffers and every sprite, moving the gauge through 30, 50, 60, 70 and 100.
	 * Each sheet is cut row by row; after the lit sprite is decoded, adjustBrightness darkens the
	 * same crop buffer in place and the dimmed copy is decoded from it, so that order matters. An
	 * exception ends loading early, but loadingAssets still becomes false, so loading is not tried
	 * again.
	 */
	public void loadAssets(Gauge progress) {

		// Four rows let one symbol scroll in above the three visible ones.
		for (int canvasCount = 0; canvasCount < 3; canvasCount++) {
			reelBuffers[canvasCount] = Image.createImage(reelWidth, reelHeight * 4);
			reelGraphics[canvasCount] = reelBuffers[canvasCount].getGraphics();
		}

    	try {
            optionsImage = Image.createImage("/Options.png");
            optionsHeight = optionsImage.getHeight();

            images[1] = Image.createImage("/trailsymbol.png");
            images[21] = Image.createImage("/shading.png");
            reelOverlay = Image.createImage("/ReelOverlay.png");

            progress.setValue(30);
        	int[] holdTypes = new int[1];
        	holdTypes[0] = 2;

 		   int highest = 0;
 		   int dc = 0;
		  byte[] holdHiLoSheet = readData((getClass().
			      getResourceAsStream("/holdnudgehilo.bsi")));
		  // Nudge sprites
		  int w = 26;
		  // The sheet stacks four sprites of equal height, so each is a quarter of the height
		  // byte.
		  int h = (holdHiLoSheet[5]/4);

		  if(holdHiLoSheet[5] == 56) compactLayout = true;

		  // Row 0 gives 2/3, row 1 gives 0/10, row 2 gives 22/23 and row 3 gives 24/25.
		  byte[] cropBuffer = cropSprite(holdHiLoSheet, 0, h*0, w, h);
		  images[2] = decodeImage(cropBuffer);
		  adjustBrightness(cropBuffer, -60);
		  images[3] = decodeImage(cropBuffer);

		  cropBuffer = cropSprite(holdHiLoSheet, 0, h*1, w, h);
		  images[0] = decodeImage(cropBuffer);
		  adjustBrightness(cropBuffer, -60);
		  images[10] = decodeImage(cropBuffer);

		  cropBuffer = cropSprite(holdHiLoSheet, 0, h*2, w, h);
		  images[22] = decodeImage(cropBuffer);
		  adjustBrightness(cropBuffer, -60);
		  images[23] = decodeImage(cropBuffer);

		  cropBuffer = cropSprite(holdHiLoSheet, 0, h*3, w, h);
		  images[24] = decodeImage(cropBuffer);
		  adjustBrightness(cropBuffer, -60);
		  images[25] = decodeImage(cropBuffer);

		  byte[] symbolsSheet = readData((getClass().
			      getResourceAsStream("/Symbols.bsi")));
		  //Symbol sprites

		  for (int i = 0; i < 5; i++) {
			  // Five symbols stacked one cell apart; strip values 0..4, after removing any +50,
			  // index them.
			  cropBuffer = cropSprite(symbolsSheet, 0, reelHeight*i, reelWidth, reelHeight);
			  symbolImages[i] = decodeImage(cropBuffer);
		  }

		    System.gc();

			  byte[] stacanSheet = readData((getClass().
				      getResourceAsStream("/StaCanCol.bsi")));

				  w = 30;
				  // Three control sprites 30 px wide, each a third of the sheet height.
				  h = (stacanSheet[5]/3);
			   	  progress.setValue(50);
			  cropBuffer = cropSprite(stacanSheet, 0, h*0, w, h);
			  images[4] = decodeImage(cropBuffer);
				  adjustBrightness(cropBuffer, -60);
			  images[5] = decodeImage(cropBuffer);
		  cropBuffer = cropSprite(stacanSheet, 0, h*1, w, h);
		  images[6] = decodeImage(cropBuffer);
			  adjustBrightness(cropBuffer, -60);
		  images[7] = decodeImage(cropBuffer);
		  cropBuffer = cropSprite(stacanSheet, 0, h*2, w, h);
		  images[8] = decodeImage(cropBuffer);
			  adjustBrightness(cropBuffer, -60);
		  images[9] = decodeImage(cropBuffer);
		  // Hi/lo lamp sprites are 15 by 9, two rows at the top of the dice sheet.
		  w = 15;
		  h = 9;

		    System.gc();
		  progress.setValue(60);
		  	lhsImage = Image.createImage("/LHS.png");
			rhsImage = Image.createImage("/RHS.png");
	   byte[] diceSheet = readData((getClass().
			      getResourceAsStream("/HiLoDice.bsi")));

	  cropBuffer = cropSprite(diceSheet, 0, 0, w, h);
	  images[17] = decodeImage(cropBuffer);
	  adjustBrightness(cropBuffer, -50);
	  images[18] = decodeImage(cropBuffer);
	  cropBuffer = cropSprite(diceSheet, 0, h, w, h);
	  images[19] = decodeImage(cropBuffer);
	  adjustBrightness(cropBuffer, -50);
	  images[20] = decodeImage(cropBuffer);
	  // Dice faces start below the two 9 px lamp rows and are 15 px tall.
	  int startY = h*2;
	  		  h = 15;
	  // Faces 1-6 go to 11..16, the three after them to 26..28
	  for (int i = 1; i <= 9; i++) {
		  cropBuffer = cropSprite(diceSheet, 0, startY + (h*(i-1)), w, h);
		  if (i < 7) {
			  images[i + 10] = decodeImage(cropBuffer);
		  } else {
			  images[i + 19] = decodeImage(cropBuffer);
		  }
	  }

	  System.gc();

	   byte[] trailSymbolsSheet = readData((getClass().
			      getResourceAsStream("/TrailSymbols.bsi")));

	  w = 18;
	  h = 12;
	  // Nine step sprites; each dimmed copy goes 10 places higher, which drawTrail uses for the
	  // flashing current step.
	  for (int i = 0; i < 9; i++) {

		  cropBuffer = cropSprite(trailSymbolsSheet, 0, h*i, w, h);
		  trailSymbols[i] = decodeImage(cropBuffer);
		  adjustBrightness(cropBuffer, -50);
		  trailSymbols[i + 10] = decodeImage(cropBuffer);
	  }

	  trailBackground = Image.createImage("/trailBG.png");


	    System.gc();
	  progress.setValue(70);
	  byte[] prizesSheet = readData((getClass().
			      getResourceAsStream("/Prizes.bsi")));

	  w = 33;
	  h = 12;
	  // Five prize sprites of 33 by 12, one per marker.
	  for (int i = 0; i < 5; i++) {

		  cropBuffer = cropSprite(prizesSheet, 0, h*i, w, h);
		  prizeImages[i][0] = decodeImage(cropBuffer);
		  adjustBrightness(cropBuffer, -60);
		  prizeImages[i][1] = decodeImage(cropBuffer);
	  }

	    System.gc();
        }
		 catch (Exception e) {
           System.out.println(e.toString());
        }
    	 loadingAssets = false;
    	 progress.setValue(100);
    }

    /**
     * Reads a length-prefixed sheet and decodes it whole.
     */
    public static Image decodeImage(InputStream inputStream) {

        return decodeImage(readData(inputStream));
    }

    // Builds a PNG from the compact sprite format and decodes it
    public static Image decodeImage(byte[] data) {
        // Returns null if writing fails. Sprite layout read here: bytes 2-5 width and height, byte
        // 6 with bit depth in bits 3-6, colour type in bits 0-2 and a transparency flag in bit 7,
        // byte 7 the palette size, then three bytes per palette entry and one byte per pixel.
        Image image = null;
        try {
            int width = (data[2] & 255 ) << 8 | data[3] & 255;
            int height = (data[4] & 255) << 8 | data[5] & 255;
            ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
            DataOutputStream doStream = new DataOutputStream(baOutputStream);
            // Fixed signature, then the length and type of the 13-byte header chunk.
            doStream.write(new byte[] { (byte) 137, (byte) 80, (byte) 78, (byte) 71, (byte) 13,
                (byte) 10, (byte) 26, (byte) 10, (byte) 0, (byte) 0, (byte) 0, (byte) 13,
                (byte) 73, (byte) 72, (byte) 68, (byte) 82 });

            doStream.writeInt(width);
            doStream.writeInt(height);
            // Bit depth and colour type from byte 6, then compression, filter and interlace
            // methods of 0.
            doStream.write(new byte[] {
                (byte) ((data[6] >> 3) & 15), (byte) (data[6] & 7),
                (byte) 0, (byte) 0, (byte) 0 });
            // curTotalCount and del are byte offsets in the output: del marks where the current
            // chunk's type begins, since a chunk's CRC covers its type and data. 12 is 8 signature
            // bytes plus 4 length bytes; 25 more (4 type + 13 data + 4 CRC + 4 next length) lands
            // on the next chunk's type at 37.
            int curTotalCount = 12;
            int del = curTotalCount;
            curTotalCount += 25;
            // crc32 runs from del to the current end of the buffer, which is exactly this chunk's
            // type and data.
            doStream.writeInt(crc32(baOutputStream.toByteArray(), del));

            del = curTotalCount;

            int cc = data[7];
            if (cc < 0) cc += 256;
            // Palette chunk, three bytes per entry copied straight from the sprite. Example: 16
            // entries give 48 data bytes and move the next type offset from 37 to 37 + 12 + 48 =
            // 97.
            doStream.writeInt(cc * 3);
            doStream.write(new byte[] { (byte) 80, (byte) 76, (byte) 84, (byte) 69 });
            doStream.write(data, 8, cc * 3);
            doStream.writeInt(crc32(baOutputStream.toByteArray(), del));
            curTotalCount += 12 + cc * 3;
            del = curTotalCount;

            int iof = 8 + cc * 3;
            // With bit 7 set, a one-entry transparency chunk makes palette index 0 fully
            // transparent and adds 13 bytes to the offset.
            if((data[6] & 0x80) > 0) {
                doStream.writeInt(1);
                doStream.write(new byte[] { (byte) 116, (byte) 82, (byte) 78, (byte) 83,
                    (byte) 0 });
                doStream.writeInt(crc32(baOutputStream.toByteArray(), del));
                curTotalCount += 13;
                del = curTotalCount;
            }

            // Image data is a zlib stream with one stored deflate block; pL is the pixel count
            // plus one filter byte per row and must fit in 16 bits. Example: 26 by 14 gives 364 +
            // 14 = 378, so tmp holds 2 header bytes, the block flag, 4 length bytes, 378 data
            // bytes and a 4-byte checksum, 389 bytes in all.
            int ldl = width * height;
            int pL = ldl + ldl / width;
            byte[] tmp = new byte[11 + pL];
            // zlib header, then the final-block flag and the block length with its ones'
            // complement, low byte first.
            tmp[0] = 120; tmp[1] = (byte)218;
            tmp[2] = 1;
            tmp[3] = (byte) ((pL) & 255);
            tmp[4] = (byte) ((pL >> 8) & 255);
            tmp[5] = (byte) (255 ^ ((pL) & 255));
            tmp[6] = (byte) (255 ^ ((pL >> 8) & 255));
            // Each row is placed after its filter byte, which stays 0 from the array's creation.
            for(int y = 0; y < height; y++) {
                System.arraycopy(data, iof + y * width, tmp, 8 + y*(width+1), width);
            }
            // Adler-32 over the block data, from index 7 up to the checksum, stored big-endian at
            // the end as zlib requires.
            int s1 = 1, s2 = 0;
            for(int x = 7; x < tmp.length-4; x++) {
                s1 += tmp[x] & 255;
                s1 %= 65521;
                s2 += s1;
                s2 %= 65521;
            }
            int ad = s2 << 16 | s1;
            tmp[tmp.length-4] = (byte)((ad >> 24) & 255);
            tmp[tmp.length-3] = (byte)((ad >> 16) & 255);
            tmp[tmp.length-2] = (byte)((ad >> 8) & 255);
            tmp[tmp.length-1] = (byte)((ad) & 255);
            doStream.writeInt(tmp.length);
            doStream.write(new byte[] { (byte) 73, (byte) 68, (byte) 65, (byte) 84 });
            doStream.write(tmp);
            doStream.writeInt(crc32(baOutputStream.toByteArray(), del));

            // Empty end chunk with its fixed checksum.
            doStream.write(new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 73, (byte) 69, (byte) 78, (byte) 68, (byte) 174, (byte) 66, (byte) 96, (byte) 130 });

            byte[] png = baOutputStream.toByteArray();
            doStream.close();

            return Image.createImage(png, 0, png.length);
        } catch (IOException e) {

        }
        return image;
    }

    /**
     * Standard CRC-32 over values[start] to the end of the array, with the 256-entry table built
     * on first use and kept in crcTable.
     */
    private static int crc32(byte[] values, int start) {
        if (crcTable == null) {
            crcTable = new long[256];
            for (int n = 0; n < 256; n++) {
                long c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) == 1) {
                        c = 0xEDB88320L ^ (c >> 1);
                    } else c >>= 1;
                }
                crcTable[n] = c;
            }
        }

        long c = 0xFFFFFFFFL;
        for (int i = start; i < values.length; i++)
            c = crcTable[(int) ((c ^ values[i]) & 0xFF)] ^ (c >> 8);
        return (int) (c ^ 0xFFFFFFFFL);
    }

    /**
     * Reads a 4-byte big-endian length and then that many bytes, closing the stream. If the length
     * cannot be read the result is null; if the body comes up short, the array allocated for it is
     * returned partly filled.
     */
    public static byte[] readData(InputStream theStream) {
        byte[] theArray = null;
        try {
            DataInputStream theDataStream = new DataInputStream(theStream);
            int len = theDataStream.readInt();
            theArray = new byte[len];
            theDataStream.readFully(theArray);
            theDataStream.close();
        } catch (IOException exception) {
        }
        return theArray;
    }

    /**
     * Copies a width by height window at (x, y) of a sheet into a new compact sprite with the same
     * header and palette and new size fields. dx counts rows and dy columns; source rows are
     * totalWidth bytes apart. The window must lie inside the sheet or the copy throws.
     */
    public static byte[] cropSprite(byte[] data, int x, int y, int width, int height) {
        int psl = (data[0] & 255) << 8 | (data[1] & 255) + 2;
        byte[] region = new byte[psl + (width * height)];
        System.arraycopy(data, 0, region, 0, psl);
        region[2] = (byte) ((width >> 8) & 255);
        region[3] = (byte) ((width) & 255);
        region[4] = (byte) ((height >> 8) & 255);
        region[5] = (byte) ((height) & 255);
        int totalWidth = (data[2] & 255) << 8 | data[3] & 255;
        for (int dx = 0; dx < height; dx++) {
            for (int dy = 0; dy < width; dy++) {
                region[psl + (dx * width + dy)] = data[psl + (y + dx) * totalWidth + (x + dy)];
            }
        }
        return region;
    }

        /**
         * Reads the trail file: a step count, then per step three unsigned bytes (type, x percent,
         * y percent) plus a 4-byte amount for types 2, 4 and 6; then a lamp count with four x,y
         * int pairs per lamp, and a signed marker count with four pairs and an amount per marker.
         * Only the third pair of each lamp and marker is kept, its y made board-relative by
         * subtracting bottomLimit, which resetLayout must already have set. A read error is
         * printed and leaves whatever was read.
         */
        public void loadTrailData() {
            try {

                int x, y;
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/trail.data"));
                trailLength = in.readUnsignedByte();

                for (int slot = 0; slot < trailLength; slot++) {

                    for (int c = 0; c < 3; c++) {
                        trailSteps[slot][c] = in.readUnsignedByte();
                    }
                    // Only these three types carry an amount; a file with an amount on any other
                    // type would shift every later read.
                    if (trailSteps[slot][0] == 6) {
                        trailSteps[slot][3] = in.readInt();
                    }
                    if (trailSteps[slot][0] == 4) {
                    	trailSteps[slot][3] = in.readInt();
                    }
                    if (trailSteps[slot][0] == 2) {
                        trailSteps[slot][3] = in.readInt();
                    }
                }

                // The first and last steps get types 8 and 7 whatever the file says; processState
                // dispatches only types 1 to 6, so landing on either leaves the player at the
                // dice.
                trailSteps[0][0] = 8;
                    trailSteps[trailLength - 1][0] = 7;

                    trailStopCount = in.readUnsignedByte();

                    for (int a = 0; a < trailStopCount; a++) {

                        for (int c = 0; c < 4; c++) {

                            x = in.readInt();
                            y = in.readInt();

                            // The other three pairs are read only to keep the stream aligned.
                            if ((c) == 2) {
                                lightPositions[a][0] = x;
                                lightPositions[a][1] = y - bottomLimit;
                            }
                        }

                    }

                    trailMarkerCount = in.readByte();

                    for (int z = 0; z < trailMarkerCount; z++) {
                        for (int c = 0; c < 4; c++) {

                            x = in.readInt();
                            y = in.readInt();

                            // Same third pair as for the lamps.
                            if ((c + 1) == 3) {
                                trailMarkers[z][0] = x;
                                trailMarkers[z][1] = y - bottomLimit;
                            } }

                        // Prize paid when this is the last marker reached at the end of the trail.
                        trailMarkers[z][2] = in.readInt();

                    }


                in.close();
            } catch (Exception e) {
                System.out.println("\nError loading trail: "
                    + e.toString());
            }
        }

    public void onLoadTick(Gauge progress) {
    }
    /**
     * Restores a game from saveLevel's bytes after rebuilding the layout and, on first use, the
     * assets. The sixteen ints are read in saveLevel's exact order; a short or bad buffer prints
     * an error, keeps the fields read so far and skips the final gauge update.
     */
    public void loadLevel(byte[] bytes, Gauge progress) {
        fontHeight = stringHeight("0");
        resetLayout();
        if (loadingAssets) {
            loadAssets(progress);
        }
        // Forces all three reel buffers to repaint for the positions restored below.
        for (int k=0; k<reelCount; k++){
            reelDirty[k]=true; //force redraw
        }
        updateTextPositions();
        System.gc();
        try {
            ByteArrayInputStream bl = new ByteArrayInputStream(bytes);
            DataInputStream ins = new DataInputStream(bl);
            credits = ins.readInt();
            bankroll = ins.readInt();
            reelPositions[0] = ins.readInt();
            reelPositions[1] = ins.readInt();
            reelPositions[2] = ins.readInt();
            reelOffsets[0] = ins.readInt();
            reelOffsets[1] = ins.readInt();
            reelOffsets[2] = ins.readInt();
            gameState = ins.readInt();
            offsetX = ins.readInt();
            scrollY = ins.readInt();
            nudgeCount = ins.readInt();
            targetX = ins.readInt();
            targetY = ins.readInt();
            trailIndex = ins.readInt();
            trailMarkerIndex = ins.readInt();
            ins.close();
            progress.setValue(100);
        }
        catch (Exception e) {
            System.out.println("Error Loading level");
        }
        // Lets run start looping after a short pause instead of waiting for a key.
        inputPending = true;
        startupMode=1;
    }
    public void onSaveProgress(Gauge progress) {
    }

    /**
     * Writes credits, bankroll, reel positions and offsets, state, scroll and target values,
     * nudges and trail progress as sixteen ints; loadLevel reads them back in the same order, so
     * both lists must change together. Returns null if writing fails.
     */
    public byte[] saveLevel(Gauge progress) {
        byte[] data = null;
        try {
            ByteArrayOutputStream bl = new ByteArrayOutputStream();
            DataOutputStream outs = new DataOutputStream(bl);
            outs.writeInt(credits);
            outs.writeInt(bankroll);
            outs.writeInt(reelPositions[0]);
            outs.writeInt(reelPositions[1]);
            outs.writeInt(reelPositions[2]);
            outs.writeInt(reelOffsets[0]);
            outs.writeInt(reelOffsets[1]);
            outs.writeInt(reelOffsets[2]);
            outs.writeInt(gameState);
            outs.writeInt(offsetX);
            outs.writeInt(scrollY);
            outs.writeInt(nudgeCount);
            outs.writeInt(targetX);
            outs.writeInt(targetY);
            outs.writeInt(trailIndex);
            outs.writeInt(trailMarkerIndex);
            progress.setValue(80);
            data = bl.toByteArray();
        }
        catch (Exception e) {
            System.out.println("Error Creating Save Data");
        }
        return data;
    }
    /**
     * Resets the game to 60 credits and 60 banked, loads assets on first use and places the board:
     * centered if narrower than the screen, with its bottom on the screen's bottom edge, or at
     * scrollY 0 if it is taller than the screen. Example: a 176 by 208 screen gives offsetX 28 and
     * scrollY 115.
     */
    public void startNewGame(int startLevel, Gauge progress) {

        showTextSetup(true);
        fontHeight = stringHeight("0");
        for (int k = 0; k < reelCount; k++) {
            reelDirty[k] = true;
        }
        trailMarkerIndex = 0;
        resetLayout();
        if (loadingAssets) {
            loadAssets(progress);
        }

        trailIndex = 0;
        inputPending = true;
        credits = 60;
        bankroll = 60;
        winnings = 0;
        nudgeCount = 0;
        delayMs = 0;
        frameCounter = 0;
        diceValue = random(6) + 1;
        outOfCredits = false;
        bonusSteps = 0;
        offsetX = 0;
        if (boardWidth < screenWidth) {
            offsetX = (screenWidth - boardWidth) / 2;
        }
        scrollY = screenHeight - boardHeight + 0;
        if (boardHeight > screenHeight) {
            scrollY = 0;
        }
        targetX = offsetX;
        targetY = scrollY;
        gameState = 1;
        winHighlight = false;
        bonusHighlight = false;
        updateTextPositions();
        flashFlag = false;
        for (int reel = 0; reel < reelCount; reel++) {
            reelHeld[reel] = false;
            reelLocked[reel] = false;
        }
        // -reelHeight is the rest offset, which hides the buffer's top row above the reel window.
        for (int reel = 0; reel < reelCount; reel++) {
            reelOffsets[reel] = -reelHeight;
        }
        for (int reel = 0; reel < reelCount; reel++) {
            reelPositions[reel] = 0;
        }
        startupMode = 1;
        progress.setValue(100);
    }

    /**
     * Sets the fixed board geometry and the derived reel spacing and trail scale. Example:
     * reelGapTotal = 120 - (0 + 29 + 3 * 26) = 13, so reelGap = 13 / 4 = 3 and the reels start at
     * x 3, 32 and 61; the trail area is 104 by 114 px, the scale for its percent coordinates.
     */
    public void resetLayout() {
        boardHeight = 93;
        reelAreaHeight = 29;
        boardWidth = 120;
        bottomLimit = 126;
        rightMargin = 0;
        symbolBaseY = 3;
        showText = true;
        reelTopY = 25;
        trailAreaHeight = bottomLimit - lineHeight;
        trailAreaWidth = boardWidth - bottomPad;
        reelGapTotal = boardWidth - (rightMargin + reelAreaHeight + reelCount * reelWidth);
        reelGap = reelGapTotal / (reelCount + 1);
        busy = false;
    }

    /**
     * Latches keyHeld flags by game action or keypad code: 48 to 57 are keys 0 to 9, 42 star and
     * 35 pound, and game actions 1, 2, 5, 6 and 8 are up, left, right, down and fire. Each
     * direction press also adds 1 to scrollStep, so repeated presses scroll faster.
     */
    public void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        inputPending = true;
        int gameAction = getGameAction(keyCode);
        // left / 4
        if (gameAction == 2 || keyCode == 52) {
            keyHeld[3] = true;
            scrollStep++;
        // right / 6
        } else if (gameAction == 5 || keyCode == 54) {
            keyHeld[1] = true;
            scrollStep++;
        // up / 2
        } else if (gameAction == 1 || keyCode == 50) {
            keyHeld[0] = true;
            scrollStep++;
        // down / 8
        } else if (gameAction == 6 || keyCode == 56) {
            keyHeld[2] = true;
            scrollStep++;
        // fire / 5
        } else if (gameAction == 8 || keyCode == 53) {
            keyHeld[4] = true;
        } else if (keyCode == 49) {
            keyHeld[5] = true;
        } else if (keyCode == 51) {
            keyHeld[6] = true;
        } else if (keyCode == 55) {
            keyHeld[7] = true;
        } else if (keyCode == 57) {
            keyHeld[8] = true;
        } else if (keyCode == 48) {
            keyHeld[9] = true;
        } else if (keyCode == 42) {
            keyHeld[10] = true;
        } else if (keyCode == 35) {
            keyHeld[11] = true;
        }
        // Every press is also passed to checkCheatCode, whose result waits in pendingCheat for the
        // next update.
        pendingCheat = checkCheatCode(keyCode);
    }

    /**
     * Clears the flags of released keys, and direction releases reset scrollStep. Keys 1, 3 and 9
     * stay latched after release until a handler consumes them through clearKeys or a direct
     * reset.
     */
    protected void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (gameAction == 2 || keyCode == 52) {
            keyHeld[3] = false;
            scrollStep = screenWidth / 10;
        } else if (gameAction == 5 || keyCode == 54) {
            keyHeld[1] = false;
            scrollStep = screenWidth / 10;
        } else if (gameAction == 1 || keyCode == 50) {
            keyHeld[0] = false;
            scrollStep = screenWidth / 10;
        } else if (gameAction == 6 || keyCode == 56) {
            keyHeld[2] = false;
            scrollStep = screenWidth / 10;
        } else if (gameAction == 8 || keyCode == 53) {
            keyHeld[4] = false;
        } else if (keyCode == 55) {
            keyHeld[7] = false;
        } else if (keyCode == 48) {
            keyHeld[9] = false;
        } else if (keyCode == 42) {
            keyHeld[10] = false;
        } else if (keyCode == 35) {
            keyHeld[11] = false;
        }
    }

    public void updateTextPositions() {
        int top = (reelTopY - fontHeight * 2) / 3;
        textPositions[0][0] = 0 + screenWidth / 2 - offsetX;
        textPositions[0][1] = top;
        if (compactLayout) {
            textPositions[0][1] -= 2;
        }
        textPositions[0][2] = textPositions[0][0];
        textPositions[0][3] = textPositions[0][1];
        textPositions[1][0] = 0 + screenWidth / 2 - offsetX;
        if (fontHeight == 8) {
            top--;
        }
        textPositions[1][1] = reelTopY / 2 + top;
        if (compactLayout) {
            textPositions[1][1] -= 2;
        }
        textPositions[1][2] = textPositions[1][0];
        textPositions[1][3] = textPositions[1][1];
    }

    /**
     * Draws passed steps lit, the current step (trailIndex - 1) alternating lit and dimmed, then
     * the reached prize markers. Step positions are percentages of the trail area measured from
     * scrollY - bottomLimit, the top of the trail art; for example x 50 percent lands 52 px right
     * of offsetX.
     */
    private void drawTrail(Graphics graphics) {
        int lastPassed = trailIndex - 2;
        if (lastPassed >= 0) {
            for (int step = 0; step <= lastPassed; step++) {
                int symbol = trailSteps[step][0];
                // Types 30 and above are drawn with sprite 3.
                if (trailSteps[step][0] >= 30) {
                    symbol = 3;
                }
                graphics.drawImage(trailSymbols[symbol], offsetX + trailSteps[step][1] * trailAreaWidth / 100,
                        scrollY - bottomLimit + trailSteps[step][2] * trailAreaHeight / 100, 20);
            }
        }
        if (trailIndex > 0) {
            // The current step flashes between its lit and dimmed sprite
            int symbol = trailSteps[trailIndex - 1][0];
            if (trailSteps[trailIndex - 1][0] >= 30) {
                symbol = 3;
            }
            if (flashPhase) {
                graphics.drawImage(trailSymbols[symbol], offsetX + trailSteps[trailIndex - 1][1] * trailAreaWidth / 100,
                        scrollY - bottomLimit + trailSteps[trailIndex - 1][2] * trailAreaHeight / 100, 20);
            } else {
                graphics.drawImage(trailSymbols[symbol + 10],
                        offsetX + trailSteps[trailIndex - 1][1] * trailAreaWidth / 100,
                        scrollY - bottomLimit + trailSteps[trailIndex - 1][2] * trailAreaHeight / 100, 20);
            }
        }
        // Marker y was made board-relative on load, so only x is scaled.
        for (int marker = 0; marker < trailMarkerIndex; marker++) {
            graphics.drawImage(prizeImages[marker][0], offsetX + trailMarkers[marker][0] * trailAreaWidth / 100,
                    scrollY + trailMarkers[marker][1], 20);
        }
    }

    /**
     * Draws both dice (lamps 3 and 1), the hi/lo lamps 0 and 2 and the control column at the
     * right, choosing lit or dim by state and flash flags. It also advances animation state,
     * wobbleCount per die in state -6, altFrame in state 10 and flashFlag in states 1 and 8, so it
     * must run exactly once per frame.
     */
    private void drawControls(Graphics graphics) {
        // In state -6 both dice cycle through wobble frames 26 to 28.
        if (gameState == -6) {
            graphics.drawImage(images[26 + wobbleCount % 3], offsetX + lightPositions[3][0] * trailAreaWidth / 100,
                    scrollY + lightPositions[3][1], 20);
            wobbleCount++;
        } else {
            graphics.drawImage(images[diceValue + 10], offsetX + lightPositions[3][0] * trailAreaWidth / 100,
                    scrollY + lightPositions[3][1], 20);
        }
        if (winHighlight) {
            graphics.drawImage(images[17], offsetX + lightPositions[0][0] * trailAreaWidth / 100,
                    scrollY + lightPositions[0][1], 20);
        } else {
            graphics.drawImage(images[18], offsetX + lightPositions[0][0] * trailAreaWidth / 100,
                    scrollY + lightPositions[0][1], 20);
        }
        if (gameState == -6) {
            graphics.drawImage(images[26 + wobbleCount % 3], offsetX + lightPositions[1][0] * trailAreaWidth / 100,
                    scrollY + lightPositions[1][1], 20);
            wobbleCount++;
        } else {
            graphics.drawImage(images[diceValue + 10], offsetX + lightPositions[1][0] * trailAreaWidth / 100,
                    scrollY + lightPositions[1][1], 20);
        }
        if (bonusHighlight) {
            graphics.drawImage(images[19], offsetX + lightPositions[2][0] * trailAreaWidth / 100,
                    scrollY + lightPositions[2][1], 20);
        } else {
            graphics.drawImage(images[20], offsetX + lightPositions[2][0] * trailAreaWidth / 100,
                    scrollY + lightPositions[2][1], 20);
        }
        // Green frame around the rolling die at lamp 3, sized from a face sprite.
        if (gameState == -6) {
            graphics.setColor(COLOR_GREEN);
            graphics.drawRect(offsetX + lightPositions[3][0] * trailAreaWidth / 100 - 1,
                    scrollY + lightPositions[3][1] - 1, images[11].getWidth() + 1, images[11].getHeight() + 1);
        }
        // In states 1, 5, 8, 9, 10 and -5 the top control flashes; in 2, 3, 12 and 17 it is drawn
        // dim below.
        if (gameState == 1 || gameState == 8 || gameState == 9 || gameState == 10 || gameState == 5
                || gameState == -5) {
            if (flashPhase) {
                graphics.drawImage(images[4], offsetX + (boardWidth - rightMargin) - images[4].getWidth(),
                        scrollY + reelTopY, 20);
            } else {
                graphics.drawImage(images[5], offsetX + (boardWidth - rightMargin) - images[5].getWidth(),
                        scrollY + reelTopY, 20);
            }
        }
        if (gameState == 5 || gameState == -5) {
            if (flashPhase) {
                graphics.drawImage(images[6], offsetX + (boardWidth - rightMargin) - images[6].getWidth(),
                        scrollY + reelTopY + images[4].getHeight(), 20);
            } else {
                graphics.drawImage(images[7], offsetX + (boardWidth - rightMargin) - images[7].getWidth(),
                        scrollY + reelTopY + images[4].getHeight(), 20);
            }
        }
        if (gameState == 2 || gameState == 3 || gameState == 17 || gameState == 12) {
            graphics.drawImage(images[5], offsetX + (boardWidth - rightMargin) - images[5].getWidth(),
                    scrollY + reelTopY, 20);
        }
        // Outside the buying and hold states the lower control follows altFrame, which only moves
        // in the gamble, so elsewhere it keeps its last look.
        if (gameState != 7 && gameState != 8 && gameState != 9 && gameState != 5 && gameState != -5) {
            if (altFrame) {
                graphics.drawImage(images[6], offsetX + (boardWidth - rightMargin) - images[6].getWidth(),
                        scrollY + reelTopY + images[4].getHeight(), 20);
            } else {
                graphics.drawImage(images[7], offsetX + (boardWidth - rightMargin) - images[7].getWidth(),
                        scrollY + reelTopY + images[4].getHeight(), 20);
            }
            if (gameState == 10) {
                if (altFrame) {
                    altFrame = false;
                } else {
                    altFrame = true;
                }
            }
        }
        if (gameState == 6 || gameState == 26 || gameState == 27) {
            graphics.drawImage(images[5], offsetX + (boardWidth - rightMargin) - images[5].getWidth(),
                    scrollY + reelTopY, 20);
        }
        // Buying states show sprites 8/9 in the lower slot, and state 7 also keeps the top control
        // dim.
        if (gameState == 7 || gameState == 8 || gameState == 9) {
            if (gameState == 7) {
                graphics.drawImage(images[5], offsetX + (boardWidth - rightMargin) - images[5].getWidth(),
                        scrollY + reelTopY, 20);
            }
            if (flashPhase) {
                graphics.drawImage(images[8], offsetX + (boardWidth - rightMargin) - images[6].getWidth(),
                        scrollY + reelTopY + images[4].getHeight(), 20);
            } else {
                graphics.drawImage(images[9], offsetX + (boardWidth - rightMargin) - images[7].getWidth(),
                        scrollY + reelTopY + images[4].getHeight(), 20);
            }
        }
        if (gameState == 1 || gameState == 8) {
            if (flashFlag) {
                flashFlag = false;
            } else {
                flashFlag = true;
            }
        }
    }

    /**
     * Draws one frame: repaints dirty reel buffers, places reels, shading, overlay, trail, state
     * sprites, text and controls, then flips flashPhase and advances frameCounter. Once
     * outOfCredits is set it draws only the game-over screen and records finalScore.
     */
    private synchronized void drawGame(Graphics graphics) {
        if (!outOfCredits) {
            // Recomputed each frame with the same formula as resetLayout.
            reelGapTotal = boardWidth - (rightMargin + reelAreaHeight + reelCount * reelWidth);
            reelGap = reelGapTotal / (reelCount + 1);
            for (int reel = 1; reel <= reelCount; reel++) {
                if (reelDirty[reel - 1]) {
                    // Redraw the four visible rows of this reel into its buffer
                    Graphics buffer = reelBuffers[reel - 1].getGraphics();
                    // Row r shows strip position + r - 1 and is drawn (3 - r) cells from the top,
                    // so higher indexes sit higher and each position step moves symbols down one
                    // cell. Example: at position 0 the rows show indexes 13, 0, 1 and 2 from
                    // bottom to top.
                    for (int row = 0; row < 4; row++) {
                        int symbol = reelStrips[reel - 1][wrapStripIndex(reelPositions[reel - 1] + (row - 1))];
                        // Symbols of 50 and above draw the base symbol plus the marker in its
                        // lower right third.
                        if (symbol < 50) {
                            buffer.drawImage(symbolImages[symbol], 0, 0 + (3 - row) * reelHeight, 20);
                        } else {
                            buffer.drawImage(symbolImages[symbol - 50], 0, 0 + (3 - row) * reelHeight, 20);
                            buffer.drawImage(images[1], reelWidth * 2 / 3,
                                    0 + (0 + (3 - row) * reelHeight + reelHeight * 2 / 3), 20);
                        }
                    }
                    reelDirty[reel - 1] = false;
                }
            }
            // With the buffer at offset -reelHeight, its three lower rows fill the window and the
            // strip position sits in the middle. When the board is too short for reels plus the
            // hold sprite row, the buffers move up by half the shortfall: with a 14 px hold
            // sprite, 93 - (25 + 78 + 14) = -24 gives a shift of -12.
            int reelShift = symbolBaseY;
            if (boardHeight - (reelTopY + reelStackHeight + images[3].getHeight()) < 0) {
                reelShift = (boardHeight - (reelTopY + reelStackHeight + images[3].getHeight())) / 2;
            }
            for (int reel = 0; reel < 3; reel++) {
                graphics.drawImage(reelBuffers[reel], offsetX + (reel + 1) * reelGap + reel * reelWidth,
                        scrollY + reelTopY + 0 * reelHeight + reelOffsets[reel] + reelShift, 20);
                // Shading strips at the top and bottom of each reel window.
                graphics.drawImage(images[21], offsetX + (reel + 1) * reelGap + reel * reelWidth,
                        scrollY + reelTopY + symbolGap, 20);
                graphics.drawImage(images[21], offsetX + (reel + 1) * reelGap + reel * reelWidth,
                        scrollY + boardHeight - (images[3].getHeight() + symbolGap + images[21].getHeight()), 20);
            }
            graphics.drawImage(reelOverlay, offsetX, scrollY, 20);
            // The trail art sits directly above the board.
            graphics.drawImage(trailBackground, offsetX, scrollY - bottomLimit, 20);
            if (trailIndex > 0) {
                drawTrail(graphics);
            }
            symbolRowY = scrollY + boardHeight - images[3].getHeight();
            // The gamble flashes its prompts under the two outer reels.
            if (gameState == 10) {
                if (flashPhase) {
                    graphics.drawImage(images[22], offsetX + 1 * reelGap + 0 * reelWidth, symbolRowY, 20);
                    graphics.drawImage(images[24], offsetX + 3 * reelGap + 2 * reelWidth, symbolRowY, 20);
                } else {
                    graphics.drawImage(images[23], offsetX + 1 * reelGap + 0 * reelWidth, symbolRowY, 20);
                    graphics.drawImage(images[25], offsetX + 3 * reelGap + 2 * reelWidth, symbolRowY, 20);
                }
            }
            // In the hold state unlocked reels toggle reelHeld every frame, so their hold sprite
            // blinks, while locked reels keep reelHeld false and show it steadily.
            if (gameState == 5) {
                for (int reel = 0; reel < reelCount; reel++) {
                    if (!reelHeld[reel]) {
                        graphics.drawImage(images[2], offsetX + (reel + 1) * reelGap + reel * reelWidth, symbolRowY, 20);
                    }
                }
                for (int reel = 0; reel < reelCount; reel++) {
                    if (!reelLocked[reel]) {
                        if (reelHeld[reel]) {
                            reelHeld[reel] = false;
                        } else {
                            reelHeld[reel] = true;
                        }
                    }
                }
            } else if (gameState == 2) {
                for (int reel = 0; reel < reelCount; reel++) {
                    if (reelLocked[reel]) {
                        graphics.drawImage(images[2], offsetX + (reel + 1) * reelGap + reel * reelWidth, symbolRowY, 20);
                    }
                }
            }
            // Nudge prompts flash under every reel.
            if (gameState == 6 || gameState == 26 || gameState == 27) {
                for (int reel = 1; reel <= reelCount; reel++) {
                    if (flashPhase) {
                        graphics.drawImage(images[0], offsetX + reel * reelGap + (reel - 1) * reelWidth, symbolRowY, 20);
                    } else {
                        graphics.drawImage(images[10], offsetX + reel * reelGap + (reel - 1) * reelWidth, symbolRowY, 20);
                    }
                }
            }
            refreshTextScroll();
            drawText(graphics);
            drawControls(graphics);
            // flashPhase flips only after all drawing, so one frame uses one phase throughout.
            if (flashPhase) {
                flashPhase = false;
            } else {
                flashPhase = true;
            }
            frameCounter++;
            if (frameCounter > frameLimit) {
                frameCounter = 0;
            }
            graphics.drawImage(lhsImage, offsetX - lhsImage.getWidth(), scrollY - bottomLimit, 20);
            graphics.drawImage(rhsImage, boardWidth + offsetX, scrollY - bottomLimit, 20);
            // The options hint slides off after a short while
            if (softKeySide == -7) {
                graphics.drawImage(optionsImage, slideX, screenHeight - optionsImage.getHeight(), 20);
                // After 90 frames the hint moves 2 px per frame toward the edge showNotify started
                // it at, as chosen by softKeySide.
                slideTicks++;
                if (slideTicks > 90) {
                    slideX += 2;
                }
            }
            if (softKeySide == -6) {
                graphics.drawImage(optionsImage, slideX, screenHeight - optionsImage.getHeight(), 20);
                slideTicks++;
                if (slideTicks > 90) {
                    slideX -= 2;
                }
            }
            // The pause box spans the middle two thirds of the screen width.
            if (paused) {
                graphics.setColor(0);
                graphics.fillRect(screenWidth / 2 - screenWidth / 3, screenHeight / 2 - fontHeight,
                        screenWidth / 3 + screenWidth / 3, fontHeight * 2);
                graphics.setColor(0xffffff);
                drawString(graphics, texts[29], style.textFont, screenWidth / 2, screenHeight / 2 - fontHeight / 2, 17);
            }
            return;
        }
        // Game over screen
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        drawString(graphics, texts[30], style.textFont, screenWidth / 2, boardHeight / 10 * 3, 17);
        drawString(graphics, texts[31] + styleText(": ", style.valueColor) + formatMoney(bankroll),
                style.textFont, screenWidth / 2, boardHeight / 10 * 5, 17);
        drawString(graphics, texts[32] + styleText(": " + bankroll, style.valueColor),
                style.textFont, screenWidth / 2, boardHeight / 10 * 7, 17);
        finalScore = bankroll;
    }

    /**
     * Moves the first line's target x back and forth when the text is wider than the board, or
     * centers it when it fits. Example: a 150 px line on a 120 px board first aims at offsetX - 30
     * - 15 = offsetX - 45, on arrival at offsetX + 15, then back. State 31 clears the latch so the
     * next call starts over.
     */
    private void updateTextScroll(String text) {
        int width = measureText(text);
        int visible = boardWidth - rightMargin;
        if (gameState == 31) {
            scrollLatched = false;
        }
        if (scrollLatched && scrollUp && textPositions[0][0] <= textPositions[0][2]) {
            scrollUp = false;
            textPositions[0][0] = textPositions[0][2];
            textPositions[0][2] = offsetX + width / 10;
        }
        if (scrollLatched && !scrollUp && textPositions[0][0] >= textPositions[0][2]) {
            scrollUp = true;
            textPositions[0][0] = textPositions[0][2];
            textPositions[0][2] = offsetX - (width - visible) - width / 10;
        }
        if (!scrollLatched && width > boardWidth - rightMargin) {
            scrollLatched = true;
            scrollUp = true;
            textPositions[0][0] = offsetX + 0;
            textPositions[0][2] = offsetX - (width - visible) - width / 10;
        }
        if (width <= boardWidth - rightMargin) {
            textPositions[0][0] = visible / 2 - width / 2;
            textPositions[0][2] = textPositions[0][0];
        }
    }

    // Formats an amount in cents as units and two-digit cents
    private String formatMoney(int amount) {
        // Example: 1205 gives texts[1], 12, texts[2], 05, with the numbers styled; the extra 0
        // appears only when the cents are below 10.
        String s = texts[1];
        String s1 = s + styleText("" + (amount / 100), style.valueColor);
        String s2 = s1 + texts[2];
        if (amount % 100 < 10) {
            s2 = s2 + styleText("0", style.valueColor);
        }
        return s2 + styleText("" + (amount % 100), style.valueColor);
    }

    private void drawMessage(Graphics graphics, String text) {}

    /**
     * Moves current by up to scrollSpeed toward target without passing it: from 5 toward 10 it
     * gives 7, 9, then 10.
     */
    private int approach(int current, int target) {
        if (target < current) {
            current -= scrollSpeed;
            if (target > current) {
                current = target;
            }
        }
        if (target > current) {
            current += scrollSpeed;
            if (target < current) {
                current = target;
            }
        }
        return current;
    }

    /**
     * Handles transitions that follow a pause rather than a key: it first sleeps delayMs, except
     * in the gamble while key 3 or 9 is held, then resolves waiting states, trail walking and
     * prize dispatch, spin results and the one-time game-over command. The sleep happens inside
     * the synchronized tick, so drawing waits as well.
     */
    public void processState() {
        if ((gameState != 10 || !keyHeld[6] && !keyHeld[8]) && delayMs > 0) {
            try {
                Thread.sleep(delayMs);
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
        delayMs = 0;
        // 14, the gamble offer, opens the hi/lo gamble with the current winnings.
        if (gameState == 14) {
            gameState = 10;
            melodyStep = 0;
            line1 = texts[12];
            line2 = formatMoney(winnings);
            altFrame = flashPhase;
            flashFlag = flashPhase;
        }
        // 20 returns to the trail dice after a marker, cash or reset step.
        if (gameState == 20) {
            setGameState(17);
            System.out.println("Track Set to 17 A");
            scrollToTrail();
            line1 = texts[13];
            line2 = texts[14];
        }
        // 19 leaves the trail and returns to normal spinning with trail progress cleared.
        if (gameState == 19) {
            targetX = 0;
            targetY = 0;
            clearKeys();
            gameState = 1;
            trailIndex = 0;
        }
        // Waits 30 to 33 resolve only once the scroll has arrived and busy is false; delayMs 1
        // keeps each wait short.
        if (gameState >= 30) {
            delayMs = 1;
            if (!busy) {
                if (gameState == 30) {
                    gameState = 18;
                }
                if (gameState == 31) {
                    gameState = 19;
                }
                if (gameState == 32) {
                    gameState = 20;
                }
                if (gameState == 33) {
                    gameState = 19;
                }
            }
        }
        // 18 walks the trail: each pass moves one step, scrolls to it and waits in 30, which
        // returns here. Example: a roll of 3 takes three passes and then dispatches on the landing
        // step's type.
        if (gameState == 18) {
            if (bonusSteps > 0) {
                // Advance one step along the trail
                playSoundEffect(1200, 100);
                trailIndex++;
                bonusSteps--;
                delayMs = 1;
                gameState = 30;
                flashPhase = true;
                busy = true;
                scrollToTrail();
                // Reaching the final step ends the walk early and starts the end-of-trail sequence
                // through -1.
                if (trailIndex == trailLength) {
                    bonusSteps = 0;
                    line1 = texts[33];
                    line2 = texts[34];
                    gameState = -1;
                    busy = true;
                }
            } else {
                // Back at the dice by default; the type checks replace that: 3 reaches a marker, 1
                // leaves the trail, 2 gives nudges, 4 and 6 pay their amount, 5 clears the
                // markers.
                setGameState(17);
                if (trailSteps[trailIndex - 1][0] == 3) {
                    gameState = 23;
                    // Scrolls to the next unreached marker, whose index is the count of markers
                    // reached.
                    scrollToPoint(trailMarkers[trailMarkerIndex][0], trailMarkers[trailMarkerIndex][1]);
                }
                if (trailSteps[trailIndex - 1][0] == 1) {
                    playSound(melodyCollect);
                    gameState = 21;
                    line1 = texts[21];
                    line2 = texts[22];
                    targetX = 0;
                    // This target puts the board's message area just above the options image,
                    // leaving the trail above it in view.
                    targetY = screenHeight - reelTopY - optionsImage.getHeight();
                    busy = true;
                }
                if (trailSteps[trailIndex - 1][0] == 2) {
                    gameState = 27;
                    targetY = screenHeight - reelTopY - optionsImage.getHeight();
                    targetX = 0;
                    busy = true;
                }
                if (trailSteps[trailIndex - 1][0] == 4) {
                    gameState = 24;
                    targetY = screenHeight - reelTopY - optionsImage.getHeight();
                    targetX = 0;
                }
                if (trailSteps[trailIndex - 1][0] == 5) {
                    gameState = 25;
                    targetY = screenHeight - reelTopY - optionsImage.getHeight();
                    targetX = 0;
                    busy = true;
                }
                if (trailSteps[trailIndex - 1][0] == 6) {
                    gameState = 28;
                    targetY = screenHeight - reelTopY - optionsImage.getHeight();
                    targetX = 0;
                    busy = true;
                }
            }
        }
        // 3, after a win: enter the trail if every reel shows a marker symbol and the trail is not
        // active, otherwise return to spinning.
        if (gameState == 3) {
            line1 = "";
            line2 = "";
            if (allOnTrailSymbol() && trailIndex == 0) {
                trailIndex = 1;
                gameState = 4;
                scrollToTrail();
                clearKeys();
                setGameState(17);
                line1 = texts[13];
                line2 = texts[14];
            } else {
                gameState = 1;
            }
        }
        if (gameState == 12) {
            gameState = 1;
        }
        if (gameState == 13) {
            gameState = 1;
        }
        // 11, a gamble win below 600, offers the next gamble.
        if (gameState == 11 && winnings < 600) {
            gameState = 10;
            melodyStep = 0;
            line1 = texts[12];
            line2 = formatMoney(winnings);
            altFrame = flashPhase;
            flashFlag = flashPhase;
        }
        if (gameState == 99) {
            // Sent once: the state moves on so that later ticks don't send it again.
            gameState = 100;
            commandListener.commandAction(gameOverCommand, this);
        }
    }

    /**
     * Acts on latched keys and animation counters for the current gameState once per tick, after
     * processState; branches run in order inside one call, so a state set early can be handled
     * again further down. It also moves the text lines, calls onScrollArrived whenever scrollY
     * equals targetY, and judges finished spins.
     */
    public void handleInput() {
        // After about 21 wobble frames the roll is shown and the walk begins.
        if (gameState == -6 && wobbleCount > 40) {
            wobbleCount = 0;
            delayMs = 1;
            gameState = 18;
        }
        if (gameState == -1 && !busy) {
            gameState = 22;
            busy = true;
            targetY = screenHeight - reelTopY - optionsImage.getHeight();
            targetX = 0;
        }
        // 17, the trail dice: key 3 rolls and key 9 leaves the trail.
        if (gameState == 17) {
            line1 = texts[13];
            line2 = texts[14];
            playSoundEffect(1300, 100);
            if (keyHeld[6]) {
                // Roll the dice to a new value
                int roll;
                // Draws again until the face differs from the one shown, so a roll never repeats
                // it; a pending forced step still overrides the result.
                for (roll = diceValue; roll == diceValue; roll = random(6) + 1) {}
                diceValue = roll;
                if (forcedStep != -1) {
                    diceValue = forcedStep;
                    forcedStep = -1;
                }
                bonusSteps = diceValue;
                delayMs = 1;
                flashPhase = true;
                clearKeys();
                gameState = -6;
                scrollToPoint(lightPositions[3][0], lightPositions[3][1]);
            }
            if (keyHeld[8]) {
                targetY = screenHeight - reelTopY - optionsImage.getHeight();
                targetX = 0;
                gameState = 31;
                line1 = texts[15];
                line2 = texts[16];
                busy = true;
                clearKeys();
            }
        }
        // -5, end of trail: key 9 pays the last reached marker's prize and leaves; key 3 leaves
        // without it.
        if (gameState == -5) {
            if (keyHeld[8]) {
                gameState = 33;
                if (trailMarkerIndex > 0) {
                    playSound(melodyMatch);
                    vibrate(50, 100);
                    line2 = formatMoney(trailMarkers[trailMarkerIndex - 1][2]);
                    bankroll += trailMarkers[trailMarkerIndex - 1][2];
                } else {
                    line2 = formatMoney(0);
                }
                line1 = texts[35];
                busy = true;
                delayMs = 3000;
                trailMarkerIndex = 0;
                clearKeys();
            }
            if (keyHeld[6]) {
                gameState = 31;
                delayMs = 1;
                clearKeys();
            }
        }
        // 10, the hi/lo gamble.
        if (gameState == 10) {
            melodyStep++;
            if (melodyStep > 7) {
                melodyStep -= 8;
            }
            if (keyHeld[8]) {
                playSound(melodyMatch);
                vibrate(50, 100);
                gameState = 13;
                delayMs = 1000;
                line1 = texts[17];
                line2 = formatMoney(winnings);
                bankroll += winnings;
                winnings = 0;
                clearKeys();
            }
            if (keyHeld[6] || keyHeld[10] || keyHeld[11]) {
                // Hi/lo gamble: roll a different value and compare
                int roll;
                for (roll = diceValue; roll == diceValue; roll = random(6) + 1) {}
                if (forcedStep != -1) {
                    roll = forcedStep;
                    forcedStep = -1;
                }
                // Star bets higher, pound lower, and key 3 bets whichever way melodyToggle shows;
                // a roll equal to the shown face, possible only through a forced step, matches
                // neither test and loses.
                if (roll > diceValue && (keyHeld[10] || melodyToggle && !keyHeld[11])
                        || roll < diceValue && (keyHeld[11] || !melodyToggle && !keyHeld[10])) {
                    delayMs = 1000;
                    // The ladder runs from the top down so each win climbs one rung only: 100
                    // becomes 200 rather than cascading to 600. Winnings go 0, 100, 200 and so on,
                    // and reaching 600 pays out at once.
                    if (winnings == 500) {
                        winnings = 600;
                    }
                    if (winnings == 400) {
                        winnings = 500;
                    }
                    if (winnings == 300) {
                        winnings = 400;
                    }
                    if (winnings == 200) {
                        winnings = 300;
                    }
                    if (winnings == 100) {
                        winnings = 200;
                    }
                    if (winnings == 0) {
                        winnings = 100;
                    }
                    if (winnings == 600) {
                        playSound(melodyMatch);
                        vibrate(50, 100);
                        gameState = 13;
                        delayMs = 1500;
                        line1 = texts[17];
                        line2 = texts[18] + " " + formatMoney(winnings);
                        bankroll += winnings;
                        winnings = 0;
                    } else {
                        line1 = texts[12];
                        line2 = formatMoney(winnings);
                        gameState = 11;
                    }
                } else {
                    playSound(melodyCollect);
                    delayMs = 1000;
                    gameState = 12;
                    line1 = texts[19];
                    line2 = texts[20];
                    winnings = 0;
                }
                diceValue = roll;
                clearKeys();
            } else if (melodyStep == 1) {
                if (melodyToggle) {
                    playSoundEffect(1500, 100);
                    melodyToggle = false;
                    winHighlight = false;
                    bonusHighlight = true;
                } else {
                    playSoundEffect(2500, 100);
                    melodyToggle = true;
                    winHighlight = true;
                    bonusHighlight = false;
                }
            }
        }
        // This check runs on every tick the scroll is at rest, so each onScrollArrived branch must
        // leave its state or be harmless to repeat.
        if (scrollY == targetY) {
            onScrollArrived();
        }
        textPositions[0][1] = approach(textPositions[0][1], textPositions[0][3]);
        textPositions[0][0] = approach(textPositions[0][0], textPositions[0][2]);
        textPositions[1][1] = approach(textPositions[1][1], textPositions[1][3]);
        textPositions[1][0] = approach(textPositions[1][0], textPositions[1][2]);
        // 7 to 9, buying credits: key 9 moves 20 from bankroll to credits, key 0 in state 7 ends
        // the game, key 3 or fire in state 8 moves on to 9, and in state 9 they spin if credits
        // allow.
        if (gameState == 7) {
            if (keyHeld[8]) {
                playSound(melodyCollect);
                clearKeys();
                if (bankroll >= 20) {
                    bankroll -= 20;
                    credits += 20;
                }
                gameState = 8;
            }
            if (keyHeld[9]) {
                outOfCredits = true;
                gameState = 99;
                finalScore = bankroll;
                delayMs = 2000;
            }
        }
        if (gameState == 8) {
            line1 = texts[25];
            line2 = texts[26];
            if (keyHeld[8]) {
                playSound(melodyCollect);
                gameState = 9;
                clearKeys();
                if (bankroll >= 20) {
                    bankroll -= 20;
                    credits += 20;
                }
            }
            if (keyHeld[6] || keyHeld[4]) {
                gameState = 9;
                clearKeys();
            }
        }
        if (gameState == 9) {
            if (keyHeld[8]) {
                playSound(melodyCollect);
                clearKeys();
                if (bankroll >= 20) {
                    bankroll -= 20;
                    credits += 20;
                }
            }
            if (keyHeld[6] || keyHeld[4]) {
                clearKeys();
                if (credits >= 20) {
                    playSoundEffect(2500, 100);
                    credits -= 20;
                    if (!reelLocked[0]) {
                        reelNudges[0] = 10;
                    }
                    if (!reelLocked[1]) {
                        reelNudges[1] = 20;
                    }
                    if (!reelLocked[2]) {
                        reelNudges[2] = 30;
                    }
                    targetX = 0;
                    targetY = 0;
                }
                gameState = 2;
            }
        }
        // With under 20 banked no credits can be bought, so play returns to state 1, which ends
        // the game if credits are short too.
        if ((gameState == 7 || gameState == 8 || gameState == 9) && bankroll < 20) {
            gameState = 1;
        }
        // 5, hold: star, 0 and pound lock or unlock reels 0, 1 and 2, key 3 or fire respins with
        // locked reels standing, and key 9 clears every lock.
        if (gameState == 5) {
            if (keyHeld[10]) {
                toggleHold(0);
                keyHeld[10] = false;
            }
            if (keyHeld[9]) {
                toggleHold(1);
                keyHeld[9] = false;
            }
            if (keyHeld[11]) {
                toggleHold(2);
                keyHeld[11] = false;
            }
            if (keyHeld[6] || keyHeld[4]) {
                playSoundEffect(2500, 100);
                clearKeys();
                if (credits >= 20) {
                    credits -= 20;
                    if (!reelLocked[0]) {
                        reelNudges[0] = 10;
                    }
                    if (!reelLocked[1]) {
                        reelNudges[1] = 20;
                    }
                    if (!reelLocked[2]) {
                        reelNudges[2] = 30;
                    }
                    targetX = 0;
                    targetY = 0;
                }
                gameState = 2;
            }
            if (keyHeld[8]) {
                clearKeys();
                for (int reel = 0; reel < reelCount; reel++) {
                    reelLocked[reel] = false;
                    reelHeld[reel] = !flashPhase;
                }
            }
        }
        // Nudge states: star, 0 and pound step reel 0, 1 or 2 by one symbol, using a nudge unless
        // freeNudge is set; the first nudge turns 26 or 27 into 6.
        if ((gameState == 6 || gameState == 26 || gameState == 27) && nudgeCount > 0) {
            line1 = texts[10];
            line2 = texts[11];
            if (keyHeld[10]) {
                reelNudges[0] = 1;
                if (!freeNudge) {
                    nudgeCount--;
                }
                gameState = 6;
                keyHeld[10] = false;
            }
            if (keyHeld[9]) {
                reelNudges[1] = 1;
                if (!freeNudge) {
                    nudgeCount--;
                }
                gameState = 6;
                keyHeld[9] = false;
            }
            if (keyHeld[11]) {
                reelNudges[2] = 1;
                if (!freeNudge) {
                    nudgeCount--;
                }
                gameState = 6;
                keyHeld[11] = false;
            }
        }
        boolean spinning = false;
        for (int reel = 0; reel < reelCount; reel++) {
            if (reelNudges[reel] > 0) {
                spinning = true;
            }
        }
        // 1, ready: go back to an active trail once no nudges remain, otherwise spin on key 3 or
        // fire. Reels get 10, 20 and 30 steps so they stop left to right.
        if (gameState == 1) {
            if (trailIndex > 0 && nudgeCount == 0) {
                gameState = 4;
                scrollToTrail();
                setGameState(17);
                line1 = texts[13];
                line2 = texts[14];
            } else if (credits >= 20) {
                if (keyHeld[6] || keyHeld[4]) {
                    clearKeys();
                    if (!spinning) {
                        playSoundEffect(2500, 100);
                        credits -= 20;
                        reelNudges[0] = 10;
                        reelNudges[1] = 20;
                        reelNudges[2] = 30;
                        spinning = true;
                        gameState = 2;
                        flashFlag = true;
                        targetX = 0;
                        targetY = 0;
                    }
                }
            } else if (bankroll >= 20) {
                gameState = 7;
                line1 = texts[27];
                line2 = texts[28];
            } else {
                outOfCredits = true;
                gameState = 99;
                finalScore = bankroll;
                delayMs = 2000;
            }
        }
        // Once no reel moves the result is judged; 26 and 27 are still waiting for their first
        // nudge.
        if (gameState == 2 || gameState == 6 || gameState == 26 || gameState == 27) {
            clearKeys();
            if (!spinning && gameState != 26 && gameState != 27) {
                reelLocked[0] = false;
                reelLocked[1] = false;
                reelLocked[2] = false;
                // On a match checkWin itself pays bankroll, plays the match melody and clears
                // nudgeCount.
                int win = checkWin();
                if (win == -1) {
                    // No win: marker symbols on every reel, or an active trail with nudges used
                    // up, lead to the trail.
                    if (trailIndex > 0 && nudgeCount == 0 || trailIndex <= 0 && allOnTrailSymbol()) {
                        if (trailIndex == 0) {
                            trailIndex = 1;
                        }
                        gameState = 4;
                        targetX = 0;
                        targetY = screenHeight - (reelTopY + optionsHeight);
                        scrollToTrail();
                        setGameState(17);
                        line1 = texts[13];
                        line2 = texts[14];
                    } else if (gameState != 6) {
                        if (credits < 20) {
                            if (bankroll >= 20) {
                                gameState = 7;
                                line1 = texts[27];
                                line2 = texts[28];
                            } else {
                                outOfCredits = true;
                                gameState = 99;
                                finalScore = bankroll;
                                delayMs = 2000;
                            }
                        } else {
                            // Pick a random feature for the next spin
                            int feature = random(6);
                            // Feature 0 is hold, 1 gives random(3) + 1 nudges at once, 2 the
                            // gamble offer, 3 the nudge offer through state 15; any other value is
                            // a plain return to spinning.
                            if (forcedOutcome) {
                                feature = 1;
                            }
                            if (feature == 0) {
                                gameState = 5;
                                for (int reel = 0; reel < reelCount; reel++) {
                                    reelHeld[reel] = !flashPhase;
                                }
                                line1 = texts[3];
                                line2 = texts[4];
                            } else if (feature == 1) {
                                gameState = 6;
                                updateTextPositions();
                                nudgeCount = random(3) + 1;
                                reelHeld[0] = !flashPhase;
                                reelHeld[1] = !flashPhase;
                                reelHeld[2] = !flashPhase;
                            } else if (feature == 2) {
                                gameState = 14;
                                melodyStep = 0;
                                line1 = texts[5];
                                line2 = "";
                                delayMs = 1000;
                            } else if (feature == 3) {
                                gameState = 15;
                                line1 = texts[6];
                                line2 = texts[7];
                            } else {
                                gameState = 1;
                            }
                        }
                    } else if (nudgeCount == 0 && trailIndex == 0) {
                        gameState = 1;
                        System.out.println("MaChinestate set to 1");
                    }
                } else {
                    // Win: the amount shows for 4 seconds, and a line of symbol 4 gets texts[36]
                    // as its heading.
                    gameState = 3;
                    line1 = texts[39];
                    line2 = formatMoney(win);
                    System.out.println("reel=" + reelStrips[0][reelPositions[0]]);
                    if (reelStrips[0][reelPositions[0]] == 4 || reelStrips[0][reelPositions[0]] == 54) {
                        line1 = texts[36];
                    }
                    updateTextPositions();
                    delayMs = 4000;
                }
            }
        }
        // 15, nudge offer: until key 3 is pressed the count is drawn again every tick, so the
        // value showing when the key lands is the one used in state 26.
        if (gameState == 15) {
            trailIndex = 0;
            if (!keyHeld[6]) {
                nudgeCount = random(5) + 1;
                line1 = texts[6];
                line2 = texts[7];
                for (int nudge = 1; nudge <= nudgeCount; nudge++) {
                    line2 = line2 + styleText("" + nudge, style.valueColor);
                }
                return;
            }
            clearKeys();
            gameState = 26;
        }
    }

    /**
     * Finishes scripted moves once the view has reached targetY: pays cash steps, advances or
     * resets markers, turns a step's amount into nudges and moves on to the end-of-trail state.
     * Most branches enter a wait (31, 32 or -5) with busy set, so processState continues only
     * after the next scroll has settled.
     */
    public void onScrollArrived() {
        if (gameState == 21) {
            gameState = 31;
            flashPhase = true;
            delayMs = 1;
            busy = true;
        }
        if (gameState == 28) {
            playSound(melodyMatch);
            vibrate(50, 100);
            gameState = 31;
            line1 = texts[36];
            line2 = formatMoney(trailSteps[trailIndex - 1][3]);
            bankroll += trailSteps[trailIndex - 1][3];
            System.out.println("FONTPOSITION[0][0] " + textPositions[0][0]);
            flashPhase = true;
            delayMs = 1;
            busy = true;
        }
        // 22 is entered with busy already set, so this branch waits until updateScroll clears it.
        if (gameState == 22 && !busy) {
            gameState = -5;
            System.out.println("Got to end of trail");
            delayMs = 1;
            busy = true;
        }
        if (gameState == 23) {
            gameState = 32;
            line1 = texts[37];
            line2 = "";
            if (trailMarkerIndex < trailMarkerCount) {
                trailMarkerIndex++;
            }
            delayMs = 1;
            flashPhase = true;
            busy = true;
        }
        if (gameState == 24) {
            playSound(melodyMatch);
            vibrate(50, 100);
            gameState = 32;
            line1 = texts[24];
            line2 = formatMoney(trailSteps[trailIndex - 1][3]);
            bankroll += trailSteps[trailIndex - 1][3];
            delayMs = 1;
            flashPhase = true;
            busy = true;
        }
        if (gameState == 25) {
            gameState = 32;
            line1 = texts[37];
            line2 = texts[38];
            trailMarkerIndex = 0;
            delayMs = 1;
            flashPhase = true;
            busy = true;
        }
        // 27, nudges from the trail: the step's amount becomes nudgeCount if none are held, then
        // the view scrolls back to the reels.
        if (gameState == 27) {
            if (nudgeCount == 0) {
                nudgeCount = trailSteps[trailIndex - 1][3];
                System.out.println("Nudges set to " + (nudgeCount = trailSteps[trailIndex - 1][3]));
            }
            if (nudgeCount == 0) {
                System.out.println("Nudge Error - 0 Nudges");
            }
            targetX = 0;
            targetY = 0;
        }
    }

    /**
     * Runs one game tick under the canvas lock: cheats, panning, state logic, reel stepping, then
     * scrolling.
     */
    private synchronized void update() {
        // Cheat 0 turns on free nudges and forced nudge features, 1 turns both off, and 2 to 7
        // queue a forced roll; for example 4 sets forcedStep to 3.
        if (pendingCheat == 0) {
            System.out.println("cheat 0 activated");
            freeNudge = true;
            forcedOutcome = true;
            pendingCheat = -1;
        }
        if (pendingCheat == 1) {
            System.out.println("cheat 1 activated");
            freeNudge = false;
            forcedOutcome = false;
            pendingCheat = -1;
        }
        if (pendingCheat >= 2 && pendingCheat < 8) {
            System.out.println("cheat 2 activated");
            forcedStep = pendingCheat - 1;
            pendingCheat = -1;
        }
        // Apart from cheats and scrolling, nothing below runs while busy.
        if (!busy) {
            if (keyHeld[3]) {
                targetX = offsetX + scrollStep / 2;
            }
            if (keyHeld[1]) {
                targetX = offsetX - scrollStep / 2;
            }
            if (keyHeld[0]) {
                targetY = scrollY + scrollStep / 2;
            }
            if (keyHeld[2]) {
                targetY = scrollY - scrollStep / 2;
            }
            // In the gamble processState is skipped, and with it its sleep.
            if (gameState != 10) {
                processState();
                refreshTextScroll();
            }
            handleInput();
            refreshTextScroll();
            boolean spinning = false;
            for (int reel = 0; reel < reelCount; reel++) {
                if (reelNudges[reel] > 0) {
                    spinning = true;
                    // Each tick lowers the strip 10 px; passing 0 means a full cell, 26 px plus 1,
                    // has gone by. Example from rest at -26: -16, -6, then 4, which becomes 4 - 27
                    // = -23 with the position advanced.
                    reelOffsets[reel] += 10;
                    if (reelOffsets[reel] > 0) {
                        // A full symbol has passed: move the strip on by one
                        reelOffsets[reel] = reelOffsets[reel] - (reelHeight + 1);
                        reelNudges[reel]--;
                        if (reelNudges[reel] == 0) {
                            if (reel == 0) {
                                playSoundEffect(1300, 100);
                            }
                            if (reel == 1) {
                                playSoundEffect(1200, 100);
                            }
                            if (reel == 2) {
                                playSoundEffect(1100, 100);
                            }
                        }
                        // The last step snaps the reel to its rest offset so the symbols line up
                        // with the window.
                        if (reelNudges[reel] == 0) {
                            reelOffsets[reel] = -reelHeight;
                        }
                        reelPositions[reel]++;
                        reelDirty[reel] = true;
                        if (reelPositions[reel] >= stripLength) {
                            reelPositions[reel] = reelPositions[reel] - stripLength;
                        }
                    }
                }
            }
            // A spin that has just stopped with no nudges held pauses 1 second before handleInput
            // judges it on the next tick.
            if (spinning && reelNudges[0] == 0 && reelNudges[1] == 0 && reelNudges[2] == 0 && nudgeCount == 0) {
                delayMs = 1000;
            }
        }
        updateScroll();
    }

    /**
     * Moves scrollY by scrollStep toward targetY and clamps it: down to screenHeight -
     * boardHeight, keeping the board's bottom on screen, and up to bottomLimit, which brings the
     * top of the trail art to the top of the screen. A clamp also moves targetY, so a target
     * beyond the limits still counts as reached. Example: a 208 px screen allows 115 to 126.
     */
    public void updateScroll() {
        if (targetY < scrollY) {
            scrollY -= scrollStep;
            if (targetY > scrollY) {
                scrollY = targetY;
            }
            int minY = screenHeight - boardHeight - 0;
            if (scrollY <= minY) {
                scrollY = minY;
                targetY = minY;
            }
        } else if (targetY > scrollY) {
            scrollY += scrollStep;
            if (targetY < scrollY) {
                scrollY = targetY;
            }
            int maxY = bottomLimit;
            // When board and trail fit on screen together, scrollY is pinned to the bottom
            // position.
            if (boardHeight + bottomLimit < screenHeight) {
                maxY = scrollY = screenHeight - boardHeight;
            }
            if (scrollY >= maxY) {
                scrollY = maxY;
                targetY = maxY;
            }
        }
        // Arrival ends a busy wait with a half-second pause and a lit frame.
        if (busy && targetY == scrollY) {
            delayMs = 500;
            busy = false;
            flashPhase = true;
        }
    }

    /**
     * Sets targetY so that board-relative y sits at mid-screen; only the vertical target changes.
     */
    public void scrollToPoint(int x, int y) {
        targetY = -y + screenHeight / 2;
    }

    /**
     * Scrolls so the current step is in view: the base target puts the message area above the
     * options image, and each percent the step lies above the trail's bottom adds trailAreaHeight
     * / 100 px. Example: y 20 percent adds 80 * 114 / 100 = 91. trailIndex must be at least 1.
     */
    public void scrollToTrail() {
        targetY = screenHeight - reelTopY - optionsImage.getHeight();
        targetY += (100 - trailSteps[trailIndex - 1][2]) * trailAreaHeight / 100;
        busy = true;
    }

    /**
     * Preferred over direct assignment where the first text line should restart its bounce.
     */
    public void setGameState(int state) {
        SlotMachineCanvas.gameState = state;
        scrollLatched = false;
    }

    /**
     * Locking clears reelHeld so the hold sprite shows steadily; unlocking sets reelHeld opposite
     * to flashPhase so the reel rejoins the blinking.
     */
    public void toggleHold(int reel) {
        if (reelLocked[reel]) {
            reelLocked[reel] = false;
            reelHeld[reel] = !flashPhase;
        } else {
            reelLocked[reel] = true;
            reelHeld[reel] = false;
        }
    }

    // Returns the payout when all reels show the same symbol, else -1
    protected int checkWin() {
        // Compares neighbouring reels on the middle line with any +50 marker removed, so 50
        // matches 0 and 54 matches 4. On a match it plays the match melody, vibrates, adds the
        // payout for reel 0's symbol to bankroll and clears nudgeCount; for example three of 54, 4
        // and 54 pay payoutTable[4], 500.
        int win = -1;
        boolean matched = true;
        for (int reel = 1; reel < reelCount; reel++) {
            int symbol = reelStrips[reel][reelPositions[reel]];
            int previous = reelStrips[reel - 1][reelPositions[reel - 1]];
            if (symbol - 0 != previous && symbol - 50 != previous
                    && symbol - 0 != previous - 50
                    && symbol - 50 != previous - 50) {
                matched = false;
            }
        }
        if (matched) {
            playSound(melodyMatch);
            vibrate(50, 100);
            for (int payout = 0; payout < payoutCount; payout++) {
                if (reelStrips[0][reelPositions[0]] < 50) {
                    win = payoutTable[reelStrips[0][reelPositions[0]]];
                } else {
                    win = payoutTable[reelStrips[0][reelPositions[0]] - 50];
                }
            }
            bankroll += win;
            nudgeCount = 0;
            return win;
        }
        return win;
    }

    // True when every reel shows a symbol with the trail marker
    protected boolean allOnTrailSymbol() {
        // Symbols below 50 carry no marker, so any of them on a middle line gives false.
        boolean all = true;
        for (int reel = 0; reel < reelCount; reel++) {
            if (reelStrips[reel][reelPositions[reel]] < 50) {
                all = false;
            }
        }
        return all;
    }

    /**
     * In screenMode 2 it positions the options hint at the edge chosen by softKeySide, clears keys
     * and starts or resumes the worker thread unless paused; other modes go to the superclass. A
     * live thread only needs running set again, while a finished one is replaced.
     */
    public void showNotify() {
        if (screenMode != 2) {
            super.showNotify();
        } else {
            if (softKeySide == -6) {
                slideX = 0;
            } else {
                slideX = screenWidth - optionsImage.getWidth();
            }
            slideTicks = 0;
            clearKeys();
            if (!paused && !running) {
                if (gameThread == null) {
                    running = true;
                    gameThread = new Thread(this);
                    gameThread.start();
                } else if (gameThread.isAlive()) {
                    running = true;
                } else {
                    running = true;
                    gameThread = new Thread(this);
                    gameThread.start();
                }
            }
            inputPending = true;
        }
    }

    /**
     * The loop in run ends at its next check of running.
     */
    public void hideNotify() {
        running = false;
        super.hideNotify();
    }

    /**
     * Drops every latched key and inputPending so one press triggers only one action.
     */
    private void clearKeys() {
        inputPending = false;
        for (int i = 0; i < keyHeld.length; i++) {
            keyHeld[i] = false;
        }
    }

    public void paint(Graphics graphics) {
        if (screenMode != 2) {
            super.paint(graphics);
        } else {
            render(graphics);
        }
    }

    public void render(Graphics graphics) {
        tick(graphics);
    }

    // Called with null to advance the game, otherwise to draw it
    private synchronized void tick(Graphics graphics) {
        // Both paths hold the canvas lock, so the worker's update and the system's paint never
        // overlap.
        if (graphics == null) {
            update();
        } else {
            drawGame(graphics);
        }
    }

    /**
     * In screenMode 2 it waits as startupMode says, then ticks, repaints and sleeps REPAINT_MS
     * until running is cleared; other modes use the superclass's loop.
     */
    public void run() {
        if (screenMode == 2) {
            if (startupMode == 0) {
                while (!inputPending) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {}
                }
            } else if (startupMode == 1) {
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {}
            }
            while (running) {
                tick(null);
                repaint();
                try {
                    Thread.sleep(REPAINT_MS);
                } catch (Exception e) {}
            }
            return;
        }
        super.run();
    }

    /**
     * Scroll limits are half the overflow either side of center. Example: 130 px of text in 100
     * visible px gives an overflow of 30 and limits of -15 and 15; text that fits gets limits of 0
     * and its offset reset to 0.
     */
    public void setupTextScroll(String text, int visibleWidth, int line) {
        int overflow = stringWidth(text) - visibleWidth;
        if (overflow > 0) {
            textWidth[line] = overflow;
        } else {
            textWidth[line] = 0;
            textScroll[line] = 0;
        }
        textMinOffset[line] = -textWidth[line] / 2;
        textMaxOffset[line] = textWidth[line] / 2;
    }

    // Moves a text line back and forth between its scroll limits
    public void stepTextScroll(int line) {
        // Steps by scrollRate and flips direction at a limit without moving on that call. Example
        // with limits plus and minus 15: 4, 8, 12, 16, a pause, then 12 back down, so the offset
        // can pass a limit by less than scrollRate.
        int step = 0;
        if (textScrollReverse[line]) {
            if (textScroll[line] > textMinOffset[line]) {
                step = -scrollRate;
            } else {
                textScrollReverse[line] = !textScrollReverse[line];
            }
        } else if (textScroll[line] < textMaxOffset[line]) {
            step = scrollRate;
        } else {
            textScrollReverse[line] = !textScrollReverse[line];
        }
        textScroll[line] += step;
    }

    /**
     * Recomputes scroll limits only for lines whose text changed; the credit lines are compared
     * against freshly formatted strings on every call.
     */
    public void refreshTextScroll() {
        int visibleWidth = reelOverlay.getWidth() - 8;
        if (!lastLine1.equals(line1)) {
            setupTextScroll(line1, visibleWidth, 0);
            lastLine1 = line1;
        }
        if (!lastLine2.equals(line2)) {
            setupTextScroll(line2, visibleWidth, 1);
            lastLine2 = line2;
        }
        if (!lastCreditsText.equals(texts[8] + formatMoney(credits))) {
            setupTextScroll(texts[8] + formatMoney(credits), visibleWidth, 2);
            lastCreditsText = texts[8] + formatMoney(credits);
        }
        if (!lastWinnings.equals(texts[9] + formatMoney(bankroll))) {
            setupTextScroll(texts[9] + formatMoney(bankroll), visibleWidth, 3);
            lastWinnings = texts[9] + formatMoney(bankroll);
        }
    }

    /**
     * Draws the two message lines or the credit and bankroll lines, each centered on the screen
     * and shifted by its scroll offset, choosing by gameState.
     */
    private void drawText(Graphics graphics) {
        // Clips to the overlay width minus 4 px on each side, centered on the screen, so scrolling
        // text stays inside the display.
        graphics.setClip((getWidth() - reelOverlay.getWidth()) / 2 + 4, 0, reelOverlay.getWidth() - 8, getHeight());
        if ((gameState == 7 || gameState == 8 || gameState == 9) && showText) {
            // Alternate between the message and the credit display
            if (frameCounter < frameLimit / 2) {
                stepTextScroll(0);
                stepTextScroll(1);
                graphics.setColor(COLOR_YELLOW);
                drawString(graphics, line1, style.textFont, offsetX + textScroll[0] + getWidth() / 2,
                        scrollY + textPositions[0][1], 17);
                graphics.setColor(COLOR_CYAN);
                drawString(graphics, line2, style.textFont, offsetX + textScroll[1] + getWidth() / 2,
                        scrollY + textPositions[1][1], 17);
            } else {
                stepTextScroll(2);
                stepTextScroll(3);
                graphics.setColor(COLOR_YELLOW);
                drawString(graphics, texts[8] + formatMoney(credits), style.textFont,
                        offsetX + textScroll[2] + getWidth() / 2, scrollY + textPositions[0][1], 17);
                graphics.setColor(COLOR_CYAN);
                drawString(graphics, texts[9] + formatMoney(bankroll), style.textFont,
                        offsetX + textScroll[3] + getWidth() / 2, scrollY + textPositions[1][1], 17);
            }
        }
        // States in this list show credits and bankroll, except the nudge states, which show the
        // nudge prompt; all others show line1 and line2.
        if (gameState != 3 && gameState != 5 && gameState != 11 && gameState != 12 && gameState != 13
                && gameState != 14 && gameState != 15 && gameState != 17 && gameState != 19
                && gameState != 20 && gameState < 30 && gameState != -5 && gameState != 21) {
            if (gameState == 6 || gameState == 26 || gameState == 27) {
                line1 = texts[10];
                line2 = texts[11];
                // Appends the numbers 1 to nudgeCount to the prompt; with 3 nudges it ends in 1, 2
                // and 3, styled, and the scroll limits are recomputed after each append.
                for (int nudge = 1; nudge <= nudgeCount; nudge++) {
                    line2 = line2 + styleText("" + nudge, style.valueColor);
                    refreshTextScroll();
                }
                if (showText) {
                    stepTextScroll(0);
                    stepTextScroll(1);
                    graphics.setColor(COLOR_YELLOW);
                    drawString(graphics, line1, style.textFont, offsetX + textScroll[0] + getWidth() / 2,
                            scrollY + textPositions[0][1], 17);
                    graphics.setColor(COLOR_CYAN);
                    drawString(graphics, line2, style.textFont, offsetX + textScroll[1] + getWidth() / 2,
                            scrollY + textPositions[1][1], 17);
                }
            } else if (gameState != 7 && gameState != 8 && gameState != 9) {
                graphics.setColor(COLOR_YELLOW);
                if (showText) {
                    stepTextScroll(2);
                    stepTextScroll(3);
                    graphics.setColor(COLOR_YELLOW);
                    drawString(graphics, texts[8] + formatMoney(credits), style.textFont,
                            offsetX + textScroll[2] + getWidth() / 2, scrollY + textPositions[0][1], 17);
                    graphics.setColor(COLOR_CYAN);
                    drawString(graphics, texts[9] + formatMoney(bankroll), style.textFont,
                            offsetX + textScroll[3] + getWidth() / 2, scrollY + textPositions[1][1], 17);
                }
            }
        } else if (showText) {
            stepTextScroll(0);
            stepTextScroll(1);
            graphics.setColor(COLOR_YELLOW);
            drawString(graphics, line1, style.textFont, offsetX + textScroll[0] + getWidth() / 2,
                    scrollY + textPositions[0][1], 17);
            graphics.setColor(COLOR_CYAN);
            drawString(graphics, line2, style.textFont, offsetX + textScroll[1] + getWidth() / 2,
                    scrollY + textPositions[1][1], 17);
        }
        graphics.setClip(0, 0, getWidth(), getHeight());
    }
}
