/*
 * Hosts the game's main loop and its shared drawing helpers on a full-screen MIDP canvas. The
 * constructor loads the text table and images, builds SaveData and MusicPlayer and enters
 * STATE_MENU; startThread then runs run(), which aims for one frame per 50 ms. Each frame it
 * advances the screen object owned by the current state and turns the state byte that screen
 * returns into a wipe or a stripe slide, then repaints the 176x208 off-screen buffer shifted by
 * offsetX/offsetY. Key and pointer events set bits in keyFlags, which screens poll through
 * consumeFlag and consumeSoftKey. changeState releases the outgoing state's screen before building
 * the incoming one, and every screen draws with the frame, panel, number and message helpers into
 * the shared buffer graphics.
 */
package game.rpg;

public class GameCanvas extends javax.microedition.lcdui.Canvas
        implements java.lang.Runnable {

    public static final int KEY_MENU = -8;

    /**
     * Each input flag is a distinct bit of keyFlags: digits use bits 0-9, UP 10, LEFT 11, FIRE 12,
     * RIGHT 13, DOWN 14, star 15, hash 16, the soft keys 17 and 18 and the menu key 19, so several
     * held keys can be tested at once.
     */
    public static final int FLAG_MENU = 1 << 19;

    public static final int FLAG_DOWN = 1 << 14;

    public static final int FLAG_RIGHT = 1 << 13;

    public static final int FLAG_LEFT = 1 << 11;

    public static final int FLAG_UP = 1 << 10;

    public static final int FLAG_FIRE = 1 << 12;

    public static final int FLAG_DIGIT_0 = 1;

    public static final int FLAG_DIGIT_1 = 1 << 1;

    public static final int FLAG_DIGIT_2 = 1 << 2;

    public static final int FLAG_DIGIT_3 = 1 << 3;

    public static final int FLAG_DIGIT_4 = 1 << 4;

    public static final int FLAG_DIGIT_5 = 1 << 5;

    public static final int FLAG_DIGIT_6 = 1 << 6;

    public static final int FLAG_DIGIT_7 = 1 << 7;

    public static final int FLAG_DIGIT_8 = 1 << 8;

    public static final int FLAG_DIGIT_9 = 1 << 9;

    public static final int FLAG_STAR = 1 << 15;

    public static final int FLAG_HASH = 1 << 16;

    /**
     * Counts frames run while not paused; keyPressed compares it with lastKeyTime to drop a repeat
     * of the same key within one frame.
     */
    long frameTicks;

    public long lastKeyTime;

    /**
     * Bit set of currently held keys built from the FLAG_ constants; keyPressed sets a bit,
     * keyReleased clears it, and consumeFlag can clear it early so that a press acts once.
     */
    public int keyFlags;

    public int scoreCounter = 0;

    /**
     * Holds the mapped flag of the last press, not the raw key code, so the repeat check compares
     * flags.
     */
    public int lastKeyCode;

    /**
     * Translation applied in paint, so the buffer is drawn shifted on the display; paintSoftKeys
     * subtracts it again to place labels relative to the display corners.
     */
    int offsetY;

    int offsetX;

    java.lang.Thread gameThread;

    /**
     * Cleared by stopThread or by entering STATE_EXIT; run checks it at the top of each pass and
     * then calls midlet.quit.
     */
    boolean running = true;

    nurturanceMID midlet;

    javax.microedition.lcdui.Image numberImage;

    javax.microedition.lcdui.Image handImageAlt;

    /**
     * Off-screen image of GameConfig.width by GameConfig.height; graphics draws into it, and paint
     * copies it to the display whole or in stripes.
     */
    javax.microedition.lcdui.Image buffer;

    javax.microedition.lcdui.Image hpImage;

    javax.microedition.lcdui.Image headImage;

    javax.microedition.lcdui.Image frameCornerAlt;

    javax.microedition.lcdui.Image frameCorner;

    /**
     * Whole contents of /res/text0.bin, read in the constructor and indexed by loadString; it
     * stays null if reading fails.
     */
    byte[] resourceData;

    javax.microedition.lcdui.Graphics graphics;

    javax.microedition.lcdui.Image handImage;

    /**
     * Current state byte; it selects which screen run updates and which screen changeState tears
     * down next.
     */
    byte state;

    byte previousState;

    /**
     * Target state copied from pendingMenuState when a wipe starts; run applies it once the wipe
     * reaches phase 2. The value 1 means nothing is pending, and 5 suppresses the loading text.
     */
    byte pendingState;

    /**
     * Request returned by the current screen's update each frame: 1 means stay, and any other
     * value starts a wipe toward that state or, while a stripe slide runs, is applied when the
     * slide ends.
     */
    byte pendingMenuState;

    byte unusedByte;

    /** How the next story screen starts: 3 resume, 4 main-story scene heroAttack, 5 chapter heroAttack. */
    int nextState;

    int stateTimer;

    /**
     * Filled in changeState: mapScreen holds the GameMenu for state 7, itemScreen the BattleScreen
     * for state 8, shopScreen the MenuScreen2 for state 3 and menuScreen the MenuScreen for state
     * 2.
     */
    GameMenu mapScreen;

    BattleScreen itemScreen;

    /**
     * Shared by two states: it holds a SleepAnimation in STATE_SLEEP and a ShopScreen in
     * STATE_SHOP, and is nulled when either is left, so the next entry builds the right type.
     */
    StatefulScreen battleScreen;

    MenuScreen2 shopScreen;

    MenuScreen menuScreen;

    /**
     * Player record shown by drawStatusPanel; its name replaces %char% in loadString, and its
     * saved flag gates vibrate2.
     */
    SaveData playerData;

    javax.microedition.lcdui.Image gameBgImage;

    int stripeCount;

    /**
     * Random column widths from generateStripes; paint walks them left to right to slice the
     * buffer.
     */
    int[] stripeWidths;

    /**
     * Remaining distance of the stripe slide, from GameConfig.height down to 0; while it is
     * positive, run shrinks it instead of updating screens, and paint draws stripes.
     */
    int slideOffset;

    /**
     * When set, run draws message in a centred box over the screen on each frame in which no wipe
     * is running.
     */
    boolean hasMessage;

    String message;

    int stripeWidth;

    /**
     * Tile repeated by tileBackground to fill textured frames and panels.
     */
    javax.microedition.lcdui.Image bgTile;

    /**
     * Wipe phase: 0 idle, 1 covering the buffer with black, 2 uncovering it; stepTransition
     * advances it, and run swaps states at the start of phase 2.
     */
    byte transitionPhase;

    MusicPlayer music;

    javax.microedition.lcdui.Image dialogFrame;

    int heroLevelValue;

    /**
     * Strip of 16x16 icons picked by drawIcon.
     */
    javax.microedition.lcdui.Image itemsImage;

    /**
     * Arguments handed to screens built in changeState: heroAttack selects the scene for
     * MenuScreen2.changeScene, heroLevel and heroDefense go to GameMenu, and enemyDefense and
     * enemyAttack go to ShopScreen.
     */
    public int heroAttack;
    public int heroDefense;

    public int heroLevel;

    public int enemyAttack;

    public int enemyDefense;

    /**
     * Seeded from the clock in the constructor; used for stripe widths.
     */
    java.util.Random random;

    boolean unusedFlag2;

    /**
     * STATE_NONE doubles as the no-change value in pendingState and pendingMenuState, and
     * STATE_INTRO (0) and STATE_NONE (1) also select the two wipe patterns in stepTransition.
     */
    static final byte STATE_NONE = 1;

    /**
     * Entering it clears running, so run ends and quits the MIDlet.
     */
    static final byte STATE_EXIT = 5;

    static final byte STATE_INTRO = 0;

    static final byte STATE_MENU = 2;

    static final byte STATE_MENU2 = 3;

    static final byte STATE_SLEEP = 4;

    public boolean unusedFlag;

    /**
     * Step counter of the running wipe; it is static, so it is shared by every canvas and keeps
     * its value between wipes.
     */
    static int transitionCounter = 0;

    public static final byte STATE_UNUSED_6 = 6;
    public static final byte STATE_GAME_MENU = 7;
    public static final byte STATE_BATTLE = 8;
    public static final byte STATE_SHOP = 9;

    /**
     * Aliases holding the same values as the state constants above.
     */
    public static final byte STATE_INTRO_ALT = STATE_INTRO;
    public static final byte STATE_NONE_ALT = STATE_NONE;
    public static final byte STATE_MENU_ALT = STATE_MENU;
    public static final byte STATE_MENU2_ALT = STATE_MENU2;
    public static final byte STATE_SLEEP_ALT = STATE_SLEEP;
    public static final byte STATE_EXIT_ALT = STATE_EXIT;

    /**
     * Draws the i-th 16x16 cell of itemsImage, taking source x = i * 16, at (j, k); for example,
     * icon 3 comes from x 48.
     */
    public void drawIcon(int i, int j, int k) {
        GfxUtil.drawImageClipped(graphics, itemsImage, i * 16, 0, j, k, 16, 16);
    }

    /**
     * Draws the player summary into the buffer at fixed pixel positions laid out for a
     * 176-pixel-wide buffer: a textured frame across the top 90 pixels, the head portrait with the
     * name under it, the level, the HP bar with current and maximum HP, attack, defense,
     * experience and playerData.chapter, each beside a fixed label string.
     */
    public void drawStatusPanel() {
        drawTexturedFrame(graphics, 0, 0, GameConfig.width, 90, (byte) 0);
        graphics.setColor(0x524200);
        graphics.fillRect(53, 2, 3, 61);
        graphics.fillRect(3, 61, 170, 3);
        graphics.setColor(0xCEA400);
        graphics.drawLine(54, 2, 54, 61);
        graphics.drawLine(2, 62, 173, 62);
        graphics.setColor(0);
        graphics.drawLine(3, 45, 52, 45);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(3, 46, 50, 15);
        graphics.drawImage(headImage, 28, 45,
                javax.microedition.lcdui.Graphics.HCENTER
                | javax.microedition.lcdui.Graphics.BOTTOM);
        graphics.setColor(0);
        graphics.drawString(playerData.playerName,
                28,
                54 - GameConfig.lineHeight / 2,
                javax.microedition.lcdui.Graphics.HCENTER
                | javax.microedition.lcdui.Graphics.TOP);
        GfxUtil.drawOutlinedString(graphics,
                0xFFFFFF,
                0,
                "\u7b49\u7ea7",
                59,
                6,
                javax.microedition.lcdui.Graphics.LEFT
                | javax.microedition.lcdui.Graphics.TOP);
        GfxUtil.drawOutlinedString(graphics,
                0xF04800,
                0,
                (new StringBuffer()).append("").append(playerData.level).toString(),
                91,
                7,
                javax.microedition.lcdui.Graphics.LEFT
                | javax.microedition.lcdui.Graphics.TOP);
        GfxUtil.drawOutlinedString(graphics,
                0xDAC142,
                0,
                "\u4f53\u529b",
                59,
                25,
                javax.microedition.lcdui.Graphics.LEFT
                | javax.microedition.lcdui.Graphics.TOP);
        GfxUtil.drawOutlinedString(graphics,
                0xDAC142,
                0,
                "\u653b",
                59,
                43,
                javax.microedition.lcdui.Graphics.LEFT
                | javax.microedition.lcdui.Graphics.TOP);
        GfxUtil.drawOutlinedString(graphics,
                0xDAC142,
                0,
                "\u9632",
                111,
                43,
                javax.microedition.lcdui.Graphics.LEFT
                | javax.microedition.lcdui.Graphics.TOP);
        GfxUtil.drawOutlinedString(graphics,
                0xDAC142,
                0,
                "\u7ecf\u9a8c\u503c",
                10,
                69,
                javax.microedition.lcdui.Graphics.LEFT
                | javax.microedition.lcdui.Graphics.TOP);
        GfxUtil.drawOutlinedString(graphics,
                0xDAC142,
                0,
                "\u91d1\u94b1",
                95,
                69,
                javax.microedition.lcdui.Graphics.LEFT
                | javax.microedition.lcdui.Graphics.TOP);
        // The bar width is scaled by currentHp / maxHp, so maxHp must be nonzero. Example:
        // a 60 px bar with 30 of 120 shows 15 px.
        GfxUtil.drawImageClipped(graphics,
                hpImage,
                0,
                0,
                91,
                32,
                hpImage.getWidth() * playerData.currentHp / playerData.maxHp,
                hpImage.getHeight());
        // HP reads as current value, separator, maximum: a 3-digit field spans x 91 to 114, the
        // separator glyph sits at 115, and the maximum starts at 123.
        int i = 91;
        int j = 26;
        drawNumber(i, j, playerData.currentHp, 3);
        // digit index 10 is the separator glyph
        drawDigit(i + 24, j, 10);
        drawNumber(i + 32, j, playerData.maxHp, 3);
        drawNumber(79, 46, playerData.attack, 3);
        drawNumber(130, 46, playerData.defense, 3);
        drawNumber(50, 72, playerData.experience, 5);
        drawNumber(132, 72, playerData.chapter, 5);
    }

    /**
     * Draws the background in raw display coordinates and, in STATE_SHOP, two text lines centred
     * at x 120 near the top; pointerPressed treats a tap in that area as a tap on the text. Only
     * then does it translate by offsetX/offsetY and copy the buffer.
     */
    public void paint(javax.microedition.lcdui.Graphics graphics) {
        graphics.drawImage(gameBgImage, 0, 0,
                0);
        if (state == STATE_SHOP) {
            graphics.setColor(0xFF0000);
            graphics.setFont(GameConfig.defaultFont);
            graphics.drawString("\u70B9\u51FB\u8FD9\u91CC", 120, 0,
                    javax.microedition.lcdui.Graphics.HCENTER
                    | javax.microedition.lcdui.Graphics.TOP);
            graphics.drawString("\u5F97\u5230\u91D1\u94B1", 120, 17,
                    javax.microedition.lcdui.Graphics.HCENTER
                    | javax.microedition.lcdui.Graphics.TOP);
        }
        graphics.translate(offsetX, offsetY);
        // While a slide runs, the screen is cleared to black and each stripe is a vertical slice
        // of the buffer at its own x. At slideOffset = GameConfig.height, even stripes sit 4 px up
        // and odd stripes 4 px down; as slideOffset falls to 0, even stripes move toward y =
        // -height - 4 and odd ones toward height + 4, so the slices part vertically.
        if (slideOffset > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameConfig.width, GameConfig.height);
            // alternate stripes slide in from above and below
            int i = 0;
            for (int j = 0; j < stripeWidths.length; j++) {
                GfxUtil.drawImageClipped(graphics,
                        buffer,
                        i,
                        0,
                        i,
                        j % 2 != 0 ? GameConfig.height - slideOffset + 4 : slideOffset - 4 - GameConfig.height,
                        stripeWidths[j],
                        GameConfig.height);
                i += stripeWidths[j];
            }

        } else {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(buffer, 0, 0,
                    20);
        }
        // Soft-key labels are painted last so they sit above the buffer.
        paintSoftKeys(graphics);
    }

    /**
     * Converts the raw key to its flag bit and records it in keyFlags. In STATE_SHOP the raw code
     * 42 ('*') also calls midlet.showScreen(0), before the repeat check. A press of the same flag
     * within the same frame tick is dropped, and an unmapped key adds no bit but still updates
     * lastKeyCode and lastKeyTime.
     */
    public void keyPressed(int i) {
        int j = mapKeyCode(i);

        if (state == STATE_SHOP && i == 42) {
            midlet.showScreen(0);
        }
        if (frameTicks - lastKeyTime < 1L && j == lastKeyCode) {
            return;
        }
        keyFlags |= j;
        lastKeyCode = j;
        lastKeyTime = frameTicks;
    }

    /**
     * Clears the bit of the released key; an unmapped key gives 0 and changes nothing.
     */
    public void keyReleased(int i) {
        keyFlags &= ~mapKeyCode(i);
    }

    /**
     * Runs when the canvas leaves the display. Setting midlet.loaded makes run skip all frame work
     * until showNotify clears it, held keys are dropped so none stays stuck, music is released,
     * and the screen of state 3 gets openMenu(true) while the screen of state 4 gets
     * setActive(true).
     */
    public void hideNotify() {
        midlet.loaded = true;
        clearInput();
        music.releaseAll();
        if (state == STATE_MENU2) {
            shopScreen.openMenu(true);
        } else if (state == STATE_SLEEP) {
            battleScreen.setActive(true);
        }
    }

    // draws k right-aligned in a field of l digits starting at x = i
    public void drawNumber(int i, int j, int k, int l) {
        // The ones digit goes in the last slot, x = i + (l - 1) * 8, and each higher digit 8 px
        // further left; leading slots stay blank, and 0 draws a single 0. Example: k = 127, l = 3,
        // i = 79 draws 1 at 79, 2 at 87 and 7 at 95. A value with more than l digits spills left
        // of i.
        int pos = l - 1;
        int value = k;
        drawDigit(i + pos * 8, j, value % 10);
        while (value / 10 > 0) {
            value /= 10;
            pos--;
            drawDigit(i + pos * 8, j, value % 10);
        }

    }

    /**
     * Takes the 8x8 glyph at source x 8 * k from numberImage, so k runs 0-9 for digits plus
     * further glyphs such as 10.
     */
    public void drawDigit(int i, int j, int k) {
        GfxUtil.drawImageClipped(graphics, numberImage, 8 * k, 0, i, j, 8, 8);
    }

    /**
     * Subtracting offsetX/offsetY undoes the translation from paint, so the left label lands 7 px
     * from the left display edge, and the right label at GameConfig.width - 7 + offsetX, which is
     * 7 px inside a display of width + 2 * offsetX (240 px with the constructor's values).
     */
    public void paintSoftKeys(javax.microedition.lcdui.Graphics graphics) {
        if (leftLabel != "") {
            GfxUtil.drawOutlinedString(graphics, 0xBECBFD, 0x0639F9,
                    leftLabel, 7 - offsetX, 7 - offsetY,
                    javax.microedition.lcdui.Graphics.LEFT
                    | javax.microedition.lcdui.Graphics.TOP);
        }

        if (rightLabel != "") {
            GfxUtil.drawOutlinedString(graphics, 0xBECBFD, 0x0639F9,
                    rightLabel, GameConfig.width - 7 + offsetX, 7 - offsetY,
                    javax.microedition.lcdui.Graphics.RIGHT
                    | javax.microedition.lcdui.Graphics.TOP);
        }
    }

    /**
     * Forgets held keys and the repeat record, so the next press registers even if it repeats the
     * last key.
     */
    public void clearInput() {
        keyFlags = 0;
        lastKeyCode = 0;
        lastKeyTime = 0L;
    }

    /**
     * Fixes the logical screen at 176x208 and the display offset at (32, 50), creates the
     * off-screen buffer, then loads the text table and images. Failures are swallowed: a missing
     * text table leaves resourceData null, and a failing image ends loading of the images listed
     * after it.
     */
    public GameCanvas(nurturanceMID midlet) {
        hasMessage = false;
        message = "";
        slideOffset = 0;
        random = new java.util.Random(System.currentTimeMillis());
        offsetX = 32;
        offsetY = 50;
        setFullScreenMode(true);
        this.midlet = midlet;
        GameConfig.width = 176;
        GameConfig.height = 208;
        buffer = javax.microedition.lcdui.Image.createImage(GameConfig.width, GameConfig.height);
        graphics = buffer.getGraphics();
        try {
            // first pass only measures the resource size
            java.io.InputStream inputstream = getClass().getResourceAsStream("/res/text0.bin");
            // skip with Integer.MAX_VALUE returns how many bytes were actually skipped, which
            // gives the resource length; a second, fresh stream is then opened for reading.
            int l = (int) inputstream.skip(2147483647L);
            inputstream.close();
            inputstream = getClass().getResourceAsStream("/res/text0.bin");
            resourceData = new byte[l];
            // read may return fewer bytes than asked, so the loop advances by the count returned
            // until l bytes are in.
            for (int i = 0; i < l; i += inputstream.read(resourceData, i, l - i)) {
            }
            inputstream.close();
        } catch (java.lang.Exception exception) {
        }
        try {
            frameCorner = javax.microedition.lcdui.Image.createImage("/res/frame1.png");
            frameCornerAlt = javax.microedition.lcdui.Image.createImage("/res/frame2.png");
            handImage = javax.microedition.lcdui.Image.createImage("/res/hand.png");
            handImageAlt = javax.microedition.lcdui.Image.createImage("/res/hand2.png");
            bgTile = javax.microedition.lcdui.Image.createImage("/res/imgbg.png");
            numberImage = javax.microedition.lcdui.Image.createImage("/res/nums.png");
            dialogFrame = javax.microedition.lcdui.Image.createImage("/res/dialogFrame.png");
            itemsImage = javax.microedition.lcdui.Image.createImage("/res/items.png");
            headImage = javax.microedition.lcdui.Image.createImage("/res/head.png");
            hpImage = javax.microedition.lcdui.Image.createImage("/res/hp.png");
            gameBgImage = javax.microedition.lcdui.Image.createImage("/res/gameBg.png");
        } catch (java.lang.Exception exception1) {
            exception1.printStackTrace();
        }
        // SaveData and the MusicPlayer must exist before changeState, since screens built there receive
        // this canvas.
        playerData = new SaveData(this);
        music = new MusicPlayer(this);
        // Entering STATE_MENU from the initial state 0 builds the MenuScreen; state 0 has no
        // teardown in changeState.
        changeState(STATE_MENU);
        graphics.setFont(GameConfig.defaultFont);
    }

    /**
     * An empty label hides that soft key in paintSoftKeys and makes consumeSoftKey ignore it.
     */
    public void setSoftKeyLabels(String s, String s1) {
        leftLabel = s;
        rightLabel = s1;
    }

    /**
     * Returns true only when every bit of mask i is held; when flag is set, those bits are
     * cleared, so later queries return false until the key is pressed again. Example: the mask
     * FLAG_FIRE | FLAG_UP needs both keys down.
     */
    public boolean consumeFlag(int i, boolean flag) {
        if ((keyFlags & i) == i) {
            if (flag) {
                keyFlags &= ~i;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Vibrates for i milliseconds only when playerData.saved is true; any exception from the
     * display is ignored.
     */
    public void vibrate2(int i) {
        if (playerData.saved)
            try {
                javax.microedition.lcdui.Display.getDisplay(midlet).vibrate(i);
            } catch (java.lang.Exception exception) {
            }
    }

    /**
     * Accepts only the two soft-key flags, 131072 (FLAG_LEFT_SOFT) and 262144 (FLAG_RIGHT_SOFT),
     * and only while that key shows a label; otherwise it returns false without touching keyFlags.
     */
    public boolean consumeSoftKey(int i, boolean flag) {
        if (((i == 131072 && leftLabel != "") || (i == 262144 && rightLabel != "")) && consumeFlag(i, flag)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts run on a new thread; running begins true, so this is called once after construction.
     */
    public void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void stopThread() {
        // Ends the loop in run as well as dropping the reference.
        running = false;
        gameThread = null;
    }

    /**
     * Raw codes are checked first: -6, -7 and -8 are the soft and menu keys, 48-57 are the ASCII
     * digits '0'-'9', 42 is '*' and 35 is '#'. Anything else goes through getGameAction, whose
     * MIDP values UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 map to the direction and fire flags; a
     * key matching neither yields 0.
     */
    private int mapKeyCode(int i) {
        boolean flag = true;

        int j = 0;

        switch (i) {
            default:
                flag = false;
                break;

            case -6:
                j = FLAG_LEFT_SOFT;
                break;

            case -7:
                j = FLAG_RIGHT_SOFT;
                break;

            case -8:
                j = FLAG_MENU;
                break;

            case 48:
                j = FLAG_DIGIT_0;
                break;

            case 49:
                j = FLAG_DIGIT_1;
                break;

            case 50:
                j = FLAG_DIGIT_2;
                break;

            case 51:
                j = FLAG_DIGIT_3;
                break;

            case 52:
                j = FLAG_DIGIT_4;
                break;

            case 53:
                j = FLAG_DIGIT_5;
                break;

            case 54:
                j = FLAG_DIGIT_6;
                break;

            case 55:
                j = FLAG_DIGIT_7;
                break;

            case 56:
                j = FLAG_DIGIT_8;
                break;

            case 57:
                j = FLAG_DIGIT_9;
                break;

            case 42:
                j = FLAG_STAR;
                break;

            case 35:
                j = FLAG_HASH;
                break;
        }
        // The game-action lookup runs only for codes the first switch did not match, so a digit
        // such as '2' stays a digit even where the device also reports it as UP.
        if (!flag) {
            switch (getGameAction(i)) {
                default:
                    break;

                case 6:
                    j = FLAG_DOWN;
                    break;

                case 1:
                    j = FLAG_UP;
                    break;

                case 5:
                    j = FLAG_RIGHT;
                    break;

                case 2:
                    j = FLAG_LEFT;
                    break;

                case 8:
                    j = FLAG_FIRE;
                    break;
            }
        }
        return j;
    }

    /**
     * Covers the k by l rectangle at (i, j) with bgTile, cropping the last column and row.
     * Example: with a 16-px tile and k = 40, columns start at 0, 16 and 32, the last one 8 px
     * wide. Because the loops use <=, an exact multiple adds a final 0-wide column or row.
     */
    public void tileBackground(javax.microedition.lcdui.Graphics graphics, int i, int j, int k,
            int l) {
        int i1 = bgTile.getWidth();
        int j1 = bgTile.getHeight();
        for (int k1 = 0; k1 <= k; k1 += i1) {
            for (int l1 = 0; l1 <= l; l1 += j1) {
                int k2;
                if (k1 + i1 > k) {
                    k2 = k - k1;
                } else {
                    k2 = i1;
                }
                int l2;
                if (l1 + j1 > l) {
                    l2 = l - l1;
                } else {
                    l2 = j1;
                }
                GfxUtil.drawImageClipped(graphics, bgTile, 0, 0, i + k1, j + l1, k2, l2);
            }

        }

    }

    /**
     * Sizes a box of width i to the wrapped text: the inner width subtracts padding[2] and
     * padding[3], and the height is lineHeight times the line count plus padding[0] and
     * padding[1]. The box is centred, since the minus binds before >>; with i = 132 from run, x =
     * (176 - 132) >> 1 = 22. The text starts padding[0] below the box top, centred on the buffer
     * middle.
     */
    public void showMessage(String s, int i) {
        int j = i - GameConfig.padding[2] - GameConfig.padding[3];
        int k = GameConfig.lineHeight * GfxUtil.wrapLines(s, GameConfig.defaultFont, j, ",!. ").size()
                + GameConfig.padding[0] + GameConfig.padding[1];
        drawFilledFrame(graphics, GameConfig.width - i >> 1, GameConfig.height - k >> 1, i, k,
                GameConfig.panelColors[0]);
        GfxUtil.drawWrappedText(graphics, s, GameConfig.width / 2, (GameConfig.height - k)
                / 2
                + GameConfig.padding[0], j,
                javax.microedition.lcdui.Graphics.HCENTER
                | javax.microedition.lcdui.Graphics.TOP, GameConfig.GRAY_COLOR);
    }

    /**
     * Tears down the outgoing state's screen, then builds or reuses the incoming one, and only
     * then updates state, so checks on state in the second switch still see the old state. It ends
     * by resetting pendingMenuState to 1, so run does not start another transition from a stale
     * request.
     */
    void changeState(byte byte0) {
        switch (state) {
            case STATE_MENU:
                menuScreen.reset(true, -1);
                break;

            case STATE_MENU2:
                shopScreen.release();
                shopScreen = null;
                break;

            case STATE_SLEEP:
                battleScreen.release();
                battleScreen = null;
                break;

            case STATE_GAME_MENU:
                mapScreen.release();
                // Going from state 7 into state 8 releases but keeps the GameMenu, so coming back
                // to state 7 reuses it through reloadImages instead of building a new one.
                if (byte0 != 8) {
                    mapScreen = null;
                }
                break;

            case STATE_BATTLE:
                itemScreen.releaseResources();
                itemScreen = null;
                break;

            // SLEEP and SHOP both use battleScreen; releasing and nulling it here lets the entry
            // code below build the right type.
            case STATE_SHOP:
                battleScreen.release();
                battleScreen = null;
                break;
        }
        switch (byte0) {
            case STATE_MENU:
                if (state == STATE_SLEEP) {
                }

                // The MenuScreen survives leaving STATE_MENU, which resets it rather than
                // releasing it, so re-entry only calls setState(5).
                if (menuScreen == null) {
                    menuScreen = new MenuScreen(this);
                } else {
                    menuScreen.setState((byte) 5);
                }
                break;

            case STATE_MENU2:
                setSoftKeyLabels("", "");
                if (shopScreen == null) {
                    shopScreen = new MenuScreen2(this);
                }
                // state still holds the outgoing value here, so arriving from state 7 switches the
                // MenuScreen2 to the scene given by heroAttack.
                if (state == 7) {
                    shopScreen.changeScene(heroAttack, true);
                }
                break;

            case STATE_SLEEP:
                if (battleScreen == null) {
                    battleScreen = new SleepAnimation(this);
                }
                break;

            case STATE_EXIT:
                running = false;
                break;

            case STATE_GAME_MENU:
                if (mapScreen == null) {
                    mapScreen = new GameMenu(this, heroLevel, heroDefense);
                } else {
                    mapScreen.reloadImages();
                }
                break;

            case STATE_BATTLE:
                if (itemScreen == null) {
                    setSoftKeyLabels("", "");
                    itemScreen = new BattleScreen(this);
                }
                break;

            case STATE_SHOP:
                if (battleScreen == null) {
                    battleScreen = new ShopScreen(this, enemyDefense, enemyAttack);
                }
                break;
        }
        previousState = state;
        state = byte0;
        pendingMenuState = 1;
    }

    /**
     * Resumes the loop by clearing midlet.loaded and restores full-screen mode on return to the
     * display.
     */
    public void showNotify() {
        midlet.loaded = false;
        setFullScreenMode(true);
    }

    /**
     * Each pass either advances a stripe slide or updates the current screen, then repaints and
     * sleeps to fill 50 ms. A pass does nothing while midlet.loaded is true.
     */
    @Override
    public void run() {
        long l = System.currentTimeMillis();
        do {
            if (!running) {
                break;
            }
            try {
                if (!midlet.loaded) {
                    frameTicks++;
                    if (slideOffset > 0) {
                        // The slide step grows as the slide advances and is capped at 10: at
                        // slideOffset 208 it is (208 - 208) / 6 + 2 = 2, and at 100 it is 108 / 6
                        // + 2 = 20, capped to 10.
                        int i = (GameConfig.height - slideOffset) / 6 + 2;
                        if (i > 10) {
                            i = 10;
                        }
                        slideOffset -= i;
                        if (slideOffset <= 0) {
                            slideOffset = 0;
                            // A slide replaces the wipe: the request is applied directly, and
                            // continue skips this pass's repaint and sleep.
                            changeState(pendingMenuState);
                            pendingMenuState = 1;
                            continue;
                        }
                    } else {
                        // State changes are deferred behind the wipe: a new request starts phase 1
                        // and is parked in pendingState, and the change itself happens on the
                        // first pass in phase 2, when the buffer has been blacked out.
                        if (transitionPhase == 2 && pendingState != 1) {
                            changeState(pendingState);
                            pendingState = 1;
                        } else if (transitionPhase == 0 && pendingMenuState != 1) {
                            pendingState = pendingMenuState;
                            transitionPhase = 1;
                        }
                        try {
                            // Each screen draws into the buffer and returns the state it wants
                            // next, 1 to stay; state 2 is not updated while a change to state 2 is
                            // pending.
                            if (state == 2) {
                                if (menuScreen != null && pendingState != 2) {
                                    pendingMenuState = menuScreen.update();
                                }
                            } else if (state == 3) {
                                if (shopScreen != null) {
                                    pendingMenuState = shopScreen.tick();
                                }
                            } else if (state == 4 || state == 9) {
                                if (battleScreen != null) {
                                    pendingMenuState = battleScreen.update();
                                }
                            } else if (state == 7) {
                                if (mapScreen != null) {
                                    pendingMenuState = mapScreen.update();
                                }
                            } else if (state == 8 && itemScreen != null) {
                                pendingMenuState = itemScreen.runFrame();
                            }
                        } catch (java.lang.Exception exception) {
                            exception.printStackTrace();
                        }
                        // The message box and the wipe are drawn after the screen update so that
                        // they overlay it.
                        if (hasMessage && transitionPhase == 0) {
                            showMessage(message, GameConfig.width * 3 / 4);
                        }
                        if (transitionPhase > 0) {
                            // run passes pattern 0 here, the vertical bars.
                            stepTransition((byte) 0);
                        }
                    }
                    repaint();
                    serviceRepaints();
                    long l1 = System.currentTimeMillis();
                    try {
                        // aim for 50 ms per frame
                        if (l1 - l < 50L) {
                            java.lang.Thread.sleep(50L - (l1 - l));
                        } else {
                            java.lang.Thread.yield();
                        }
                    } catch (java.lang.Exception exception1) {
                        exception1.printStackTrace();
                    }
                    // The frame start is taken after the sleep, so the next pass measures only its
                    // own work.
                    l = System.currentTimeMillis();
                }
            } catch (java.lang.Exception exception2) {
                exception2.printStackTrace();
            }
        } while (true);
        // Reached once running is false.
        midlet.quit();
    }

    /**
     * Starts a stripe slide: plays track 7, sets slideOffset to the full height and cuts the width
     * into random stripes of 1 to 20 px until their sum reaches GameConfig.width, so the last
     * stripe may overrun the edge. Example: widths 12, 20, 7 and so on are added until the total
     * is at least 176. The argument is kept in stripeCount.
     */
    public void generateStripes(int i) {
        music.releaseAll();
        music.playTrack((byte) 7);
        slideOffset = GameConfig.height;
        stripeCount = i;
        int ai[] = new int[GameConfig.width / 2];
        int j = 0;
        int k;
        for (k = 0; j < GameConfig.width; j += ai[k], k++) {
            ai[k] = java.lang.Math.abs(random.nextInt()) % 20 + 1;
        }

        // Copies into an array sized to the number of stripes, so paint can loop over
        // stripeWidths.length.
        stripeWidths = new int[k];
        for (i = 0; i < k; i++) {
            stripeWidths[i] = ai[i];
        }

    }

    // the table starts with little-endian start/end offset pairs, one per string
    public String loadString(int i) {
        // Entry i sits at byte 8 * i: a 4-byte little-endian start offset, then a 4-byte end
        // offset that is inclusive. Example: i = 2 reads bytes 16-19 as start and 20-23 as end;
        // start 100 and end 109 give 10 bytes, decoded as UTF-8 with %char% replaced by the player
        // name. A negative index, or any failure such as a missing table or an offset out of
        // range, returns null.
        if (i >= 0) {
            new StringBuffer();
            int j = 0;
            try {
                int off = 4;
                j += off * 2 * i;
                int k = 0;
                for (int l = 0; l < off; l++) {
                    // Byte l is shifted by 8 * l, so the first byte is the least significant;
                    // masking with 0xff keeps negative bytes from sign-extending.
                    k |= (resourceData[j] & 0x000000ff) << l * 8;
                    j++;
                }

                int i1 = 0;
                for (int l = 0; l < off; l++) {
                    i1 |= (resourceData[j] & 0x000000ff) << l * 8;
                    j++;
                }
                byte abyte0[] = new byte[(i1 - k) + 1];
                for (int j1 = 0; j1 < abyte0.length; j1++) {
                    abyte0[j1] = resourceData[k + j1];
                }

                return GfxUtil.replaceAll(new String(abyte0, "UTF-8"), "%char%", playerData.playerName);
            } catch (java.lang.Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Three nested 1-px rectangles, dark, gold and dark, outline the k by l box; then the four 8x8
     * quadrants of frameCorner cover its corners: source (0,0) top-left, (8,0) top-right, (0,8)
     * bottom-left and (8,8) bottom-right.
     */
    public void drawFrame(javax.microedition.lcdui.Graphics graphics, int i, int j, int k,
            int l) {
        graphics.setColor(0x5A3800);
        graphics.drawRect(i, j, k - 1, l - 1);
        graphics.setColor(0xCEA400);
        graphics.drawRect(i + 1, j + 1, k - 3, l - 3);
        graphics.setColor(0x524200);
        graphics.drawRect(i + 2, j + 2, k - 5, l - 5);
        GfxUtil.drawImageClipped(graphics, frameCorner, 0, 0, i, j, 8, 8);
        GfxUtil.drawImageClipped(graphics, frameCorner, 8, 0, i + k - 8, j, 8, 8);
        GfxUtil.drawImageClipped(graphics, frameCorner, 0, 8, i, j + l - 8, 8, 8);
        GfxUtil.drawImageClipped(graphics, frameCorner, 8, 8, i + k - 8, j + l - 8, 8, 8);
    }

    // phase 1 covers the screen, phase 2 uncovers it; byte0 selects the pattern
    public void stepTransition(byte byte0) {
        // Draws on the shared buffer at each call and relies on transitionCounter to advance one
        // step per call.
        int i = 0;
        int j = 0;

        int k = 8;
        int l = GameConfig.width;
        graphics.setColor(0);
        switch (transitionPhase) {
            case 1:
                switch (byte0) {
                    // Pattern 0 splits the width into 8 columns of 176 / 8 = 22 px. Column j5
                    // fills 2 * (transitionCounter - j5) px, clamped to 0-22, so each column
                    // starts one step after the one to its left and grows 2 px per step.
                    case STATE_INTRO:
                        k = 8;
                        for (int j5 = 0; j5 < k; j5++) {
                            i = 2 * (transitionCounter - j5);
                            if (i < 0) {
                                i = 0;
                            }
                            if (i > l / k) {
                                i = l / k;
                                // The extra 2 px covers a remainder when the columns do not divide
                                // the width exactly; for 176 / 8 it does not apply.
                                if (i * k < l) {
                                    i += 2;
                                }
                            }
                            graphics.fillRect(j5 * l / k, 0, i, GameConfig.height);
                        }

                        // Phase 1 ends once 2 * (counter - 8) * 8 > 176, at counter 20; the
                        // counter is set to 176 / 16 = 11 so that phase 2 begins fully covered,
                        // and the loading text is drawn unless the pending state is 5.
                        if (2 * (transitionCounter - k) * k > l) {
                            transitionCounter = l / (2 * k);
                            transitionPhase = 2;
                            if (pendingState != 5) {
                                graphics.setColor(0xFFFFFF);
                                graphics.drawString("\u6b63\u5728\u52a0\u8f7d......", GameConfig.width / 2, GameConfig.height / 2,
                                        javax.microedition.lcdui.Graphics.HCENTER
                                        | javax.microedition.lcdui.Graphics.TOP);
                            }
                        }
                        break;

                    // Pattern 1 uses 11 columns of 16 px and rows every 16 px, growing a block in
                    // each cell; it ends once 2 * (counter - 11) * 11 > 208, at counter 21, and
                    // restarts the counter at 0.
                    case STATE_NONE:
                        int j3 = GameConfig.height;
                        int k5 = 11;
                        graphics.setColor(0);
                        for (int i6 = 0; i6 < k5; i6++) {
                            i = 2 * (transitionCounter - i6);
                            if (i < 0) {
                                i = 0;
                            }
                            if (i > l / k5) {
                                i = l / k5;
                                if (i * k5 < l) {
                                    i += 2;
                                }
                            }
                            for (j = 0; j <= j3; j += l / k5) {
                                int l3;
                                if (j + i > j3) {
                                    l3 = j3 - j;
                                } else {
                                    l3 = i;
                                }
                                graphics.fillRect(i6 * l / k5, j, i, l3);
                            }

                        }

                        if (2 * (transitionCounter - k5) * k5 > j3) {
                            transitionCounter = 0;
                            transitionPhase = 2;
                            if (pendingState != 5) {
                                graphics.setColor(0xFFFFFF);
                                graphics.drawString("\u6b63\u5728\u52a0\u8f7d......", GameConfig.width / 2, GameConfig.height / 2,
                                        javax.microedition.lcdui.Graphics.HCENTER
                                        | javax.microedition.lcdui.Graphics.TOP);
                            }
                        }
                        break;
                }
                transitionCounter++;
                break;

            case 2:
                switch (byte0) {
                    // Phase 2 of pattern 0 counts down from 11: column k3 keeps 2 * (counter + k3)
                    // px at its right edge, so columns empty from the left. It ends when counter +
                    // 8 < 0, at -9, and returns the wipe to phase 0.
                    case STATE_INTRO:
                        k = 8;
                        for (int k3 = 0; k3 < k; k3++) {
                            i = 2 * (transitionCounter + k3);
                            if (i < 0) {
                                i = 0;
                            }
                            if (i > l / k) {
                                i = l / k;
                                if (i * k < l) {
                                    i += 2;
                                }
                            }
                            graphics.fillRect((k3 + 1) * l / k - i, 0, i, GameConfig.height);
                        }

                        if (transitionCounter + k < 0) {
                            transitionCounter = 0;
                            transitionPhase = 0;
                        }
                        transitionCounter--;
                        break;

                    // Phase 2 of pattern 1 counts up again and fills only what lies outside each
                    // cell's growing corner, a strip to the right and one below, so the cells open
                    // out; it ends on the same count as phase 1.
                    case STATE_NONE:
                        int l3 = GameConfig.height;
                        int l5 = 11;
                        graphics.setColor(0);
                        for (int j6 = 0; j6 < l5; j6++) {
                            i = 2 * (transitionCounter - j6);
                            if (i < 0) {
                                i = 0;
                            }
                            if (i > l / l5) {
                                i = l / l5;
                                if (i * l5 < l) {
                                    i += 2;
                                }
                            }
                            for (j = 0; j <= l3; j += l / l5) {
                                int i4;
                                if (j + i > l3) {
                                    i4 = l3 - j;
                                } else {
                                    i4 = i;
                                }
                                graphics.fillRect(j6 * l / l5 + i, j, l / l5 - i, l / l5);
                                graphics.fillRect(j6 * l / l5, j + i4, l / l5, l / l5 - i4);
                            }

                        }

                        if (2 * (transitionCounter - l5) * l5 > l3) {
                            transitionCounter = 0;
                            transitionPhase = 0;
                        }
                        transitionCounter++;
                        break;
                }
                break;
        }
    }

    /**
     * Fills the interior with colour i1, then draws the frame over its edges.
     */
    public void drawFilledFrame(javax.microedition.lcdui.Graphics graphics, int i, int j, int k,
            int l, int i1) {
        graphics.setColor(i1);
        graphics.fillRect(i + 1, j + 1, k - 3, l - 3);
        drawFrame(graphics, i, j, k, l);
    }

    /**
     * Same frame over a tiled bgTile interior; drawStatusPanel uses it for the top panel.
     */
    public void drawTexturedFrame(javax.microedition.lcdui.Graphics graphics, int i, int j,
            int k, int l, byte byte0) {
        tileBackground(graphics, i + 1, j + 1, k - 3, l - 3);
        drawFrame(graphics, i, j, k, l);
    }

    /**
     * A heavier border: 3-px dark bands on each side with gold lines inside, then the 16x14 corner
     * quadrants of frameCornerAlt from source (0,0), (16,0), (0,14) and (16,14).
     */
    public void drawPanel(javax.microedition.lcdui.Graphics graphics, int i, int j, int k,
            int l) {
        graphics.setColor(0x27283A);
        graphics.drawLine(i + 1, j + 1, i + k - 3, j + 1);
        graphics.setColor(0x524200);
        graphics.fillRect(i + 1, j + 2, k - 2, 2);
        graphics.fillRect(i + 2, j + l - 3, k - 4, 3);
        graphics.fillRect(i, j + 2, 3, l - 4);
        graphics.fillRect(i + k - 3, j + 2, 3, l - 4);
        graphics.setColor(0xCEA400);
        graphics.drawLine(i + 1, j + 2, i + k - 1, j + 2);
        graphics.drawLine(i + 1, (j + l) - 2, i + k - 2, (j + l) - 2);
        graphics.drawLine(i + 1, j + 1, i + 1, (j + l) - 2);
        graphics.drawLine(i + k - 2, j + 1, i + k - 2, (j + l) - 3);
        byte byte0 = 16;
        byte byte1 = 14;
        GfxUtil.drawImageClipped(graphics, frameCornerAlt, 0, 0, i, j, byte0, byte1);
        GfxUtil.drawImageClipped(graphics, frameCornerAlt, 16, 0, (i + k) - 16, j, byte0, byte1);
        GfxUtil.drawImageClipped(graphics, frameCornerAlt, 0, 14, i, (j + l) - 14, byte0, byte1);
        GfxUtil.drawImageClipped(graphics, frameCornerAlt, 16, 14, (i + k) - 16, (j + l) - 14, byte0, byte1);
    }

    /**
     * Fills the interior with colour i1 before the panel border is drawn over it.
     */
    public void drawColoredPanel(javax.microedition.lcdui.Graphics graphics, int i, int j, int k,
            int l, int i1) {
        graphics.setColor(i1);
        graphics.fillRect(i + 1, j + 1, k - 3, l - 3);
        drawPanel(graphics, i, j, k, l);
    }

    /**
     * Panel border over a tiled bgTile interior.
     */
    public void drawTexturedPanel(javax.microedition.lcdui.Graphics graphics, int i, int j,
            int k, int l, byte byte0) {
        tileBackground(graphics, i + 1, j + 1, k - 3, l - 3);
        drawPanel(graphics, i, j, k, l);
    }

    /**
     * Taps arrive in raw display coordinates and go through keyPressed; no release is sent, so a
     * soft-key bit stays in keyFlags until consumeFlag or clearInput clears it. The right box
     * spans x 200-240. In STATE_SHOP, a tap inside x 85-155, y 0-35, around the text paint draws
     * at x 120, calls midlet.showScreen(0).
     */
    public void pointerPressed(int i, int j) {
        // touch areas for the two soft keys
        if (i > 0 && j > 0 && i < 40 && j < 24) {
            keyPressed(-6);
        }
        if (i > 200 && j > 0 && i < 240 && j < 24) {
            keyPressed(-7);
        }
        if (state == STATE_SHOP && i > 85 && j > 0 && i < 155 && j < 35) {
            midlet.showScreen(0);
        }
    }

    /**
     * Labels shown at the top corners of the display, set through setSoftKeyLabels.
     */
    public String leftLabel = "";

    public String rightLabel = "";

    public static final int FLAG_RIGHT_SOFT = 1 << 18;

    public static final int FLAG_LEFT_SOFT = 1 << 17;

    public static final int KEY_LEFT_SOFT = -6;

    public static final int KEY_RIGHT_SOFT = -7;
}
