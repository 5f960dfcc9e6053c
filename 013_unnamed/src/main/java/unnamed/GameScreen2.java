/*
 * Drives the front end shown before play: an animated logo intro, a main menu, input-grid screens,
 * a server list, character slots with a two-option box, the sex, class and camp creation steps,
 * and scrolling help and about text. A single Runnable re-queues itself each frame through the
 * display's callSerially. Each frame it sends keep-alive and login packets through NetClient,
 * advances animation counters and timers, then repaints and sleeps. paint picks one draw method by
 * screenState and overlays the network indicators, the MenuState message panel with its soft-key
 * buttons, and a busy animation. keyReleased does nearly all the work: it changes screenState, the
 * selection fields and MenuState, and builds request packets. The pointer handlers turn taps into
 * those same key events through the soft-key codes that mapKey uses.
 */
package unnamed;

import code.GameProc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameCanvas implements Runnable {
    /**
     * Path of the properties resource whose entries fill the strings array; every text shown or
     * compared by index in this class comes from it.
     */
    private static String propertiesPath = "/itnal_landandsplash.properties";
    /**
     * Loaded once during class initialisation so instance initialisers such as footerLeft,
     * footerRight, helpLines and aboutLines can read strings[i]. The indices used here go up to
     * 109, so the resource must yield at least 110 entries.
     */
    private static String[] strings = PropertyLoader.readPropertyArray(propertiesPath);
    /**
     * Stays true until bindGameKey finds the first pressed key in GameProc.keyMap. While it is
     * true, every keyPressed tries to bind, and mapKey compares against whatever soft-key codes
     * GameProc already holds.
     */
    public boolean awaitingKeyBind = true;
    /**
     * Cleared by releaseResources. run tests it before anything else, and once it is false run
     * neither works nor schedules itself again.
     */
    public boolean running = true;
    /**
     * Canvas size, stored as shorts by loadImages and read by the static drawing helpers below as
     * well as by every layout calculation.
     */
    public static short screenWidth;
    public static short screenHeight;
    /**
     * Top-left corner of the centred design area. paint recomputes both values each frame, either
     * from baseWidth/baseHeight or from the fixed 176x208 area used by the intro and the main
     * menu. They are negative on screens smaller than that area.
     */
    public static short offsetX;
    public static short offsetY;
    public static boolean online;
    private Image kaijiImage;
    private Image logoImage;
    private Image splashImage;
    private Image serverListImage;
    /**
     * The only image that drawImageClipped draws straight through Graphics.drawImage. drawPanel
     * cuts every panel frame, edge and fill tile from it.
     */
    public static Image uiImage;
    private Image ui01Image;
    public static Image word02Image;
    public static Image buttonImage01;
    public static Image buttonImage02;
    public static Image tipHeadImage;
    private Image contImage;
    private Image workImage;
    private Image stoneImage;
    private Image lifeImage;
    /**
     * Horizontal strip of 10-pixel indicator cells read by drawIndicators.
     */
    public static Image pinImage;
    public Image arrowImage;
    public Image titleImage;
    /**
     * Spacing unit for the three character slots, equal to (screenWidth - 90) / 4 and set by
     * computeLayout. For example, it is 21 on a 176-pixel-wide screen.
     */
    private short columnWidth;
    /**
     * Top of the slot row. It is baseHeight - 95 for the 176x208 layout (113) and baseHeight - 115
     * otherwise (205 for 240x320).
     */
    private short rowY;
    /**
     * selectX/selectY place the bobbing slot cursor on screens 2 and -3, and selectX2/selectY2 do
     * the same for the camp cursor on screen 6. run moves the y values each frame, and the draw
     * methods set the x values from the current choice.
     */
    private short selectX;
    private short selectY;
    private short selectX2;
    private short selectY2;
    /**
     * Selects which draw method paint calls and which branch of keyReleased and the pointer
     * handlers runs. The values are -1 intro, 0 main menu, -2 and -4 scrolling texts, 1, 3 and 17
     * input-grid screens, 2 character slots, 4, 5 and 6 creation steps, 7 server list, and -3 the
     * two-option box shown after an owned slot is confirmed.
     */
    public short screenState;
    /**
     * Main-menu entry from 0 to 5. The countdown in run acts on it, and drawMainMenu picks both
     * the label and the end-arrow images from it.
     */
    private short menuIndex;
    /**
     * Parallel per-slot arrays indexed by selectedIndex (0 to 2). A level of -1 makes
     * drawCharSelect show a blank body. owned decides whether confirming a slot opens the option
     * box or starts character creation.
     */
    public int[] playerIds;
    public byte[] levels;
    public String[] names;
    public String[] classNames;
    public String[] modes;
    public String[] subModes;
    public short[] counts;
    public Image[] avatars;
    public boolean[] owned;
    /**
     * Geometry of the two text panels: index 0 is the screen's own panel and index 1 is the
     * message panel drawn while MenuState.stateFlags[2] is set. wrapText and run read these
     * arrays, so they always hold the size from the most recent draw.
     */
    private short[] boxX = new short[2];
    private short[] boxY = new short[2];
    private short[] boxWidth = new short[2];
    private short[] boxHeight = new short[2];
    /**
     * Body text starts this many pixels below the panel top. drawPanel resets it to 15 when there
     * is no title, or to the bold font height plus 10 when there is one.
     */
    private short[] titleHeights = {15, 15};
    /**
     * Last text wrapped for each panel. wrapText recomputes lines and resets scrolling only when
     * the text differs from this.
     */
    private String[] lastText = new String[2];
    /**
     * Set when an up or down key is released while panel 0 overflows. While it is set, scrollTick
     * counts paints so the scroll thumb changes colour. wrapText clears it whenever new text
     * arrives.
     */
    private boolean scrollPending = false;
    private short scrollTick;
    /**
     * True from a keyPressed until the next keyReleased. While it is set, run scrolls the front
     * panel every frame, so holding a direction key keeps scrolling.
     */
    private boolean keyHeld;
    public static Font smallFont;
    public static Font boldFont;
    public static short labelWidth;
    public static short lineHeight;
    /**
     * Two footer lines drawn at the bottom of the slot screens when the client is not in touch
     * mode. computeLayout centres both on footerLeft's width.
     */
    private String footerLeft = strings[0];
    private short footerLeftX;
    private short footerY;
    private String footerRight = strings[1];
    private short footerRightX;
    private short footerRightY;
    /**
     * Slot chosen on screen 2, from 0 to 2. It indexes all per-slot arrays and picks the player id
     * sent in packets 104 and 106.
     */
    public byte selectedIndex;
    /**
     * Choices made in the creation steps: sexChoice is 0 or 1 on screen 4, classChoice 0 to 4 on
     * screen 5, and campChoice 0 or 1 on screen 6. All three are sent together in packet 103.
     */
    private short sexChoice;
    private short classChoice;
    private short campChoice;
    /**
     * For each panel, every element is an Integer character count for one wrapped line. drawPanel
     * walks the body text with these counts.
     */
    private Vector[] textLines = new Vector[2];
    /**
     * Pixel width a line may reach before wrapText breaks it: the panel width minus 44, minus
     * labelWidth, minus 3.
     */
    private short[] lineWidthLimit = new short[2];
    private short[] lineCounts = new short[2];
    /**
     * Vertical pixel offset applied to the body lines. It is 0 at the top and negative once
     * scrolled, and run changes it by 3 per frame.
     */
    private short[] scrollOffset = new short[2];
    /**
     * Scroll thumb position and length in pixels inside the bar's track. scrollStep is the thumb
     * movement that matches one 3-pixel text step, and one value is shared by both panels.
     */
    private short[] thumbPos = new short[2];
    private short scrollStep;
    private short[] thumbSize = new short[2];
    /**
     * Game action of the last pressed key. run reads it while keyHeld is set and scrolls up for 1
     * and down for 6.
     */
    public short gameAction;
    /**
     * Set to false before every login or server request built in this class.
     */
    public static boolean connecting;
    private Thread thread;
    /**
     * Shared input grid for screens 1, 3 and 17. It is created once in the constructor and set up
     * again each time main-menu entry 1 or 2 fires.
     */
    private static InputGrid editor;
    /**
     * Consecutive frames spent with GameScreen.paused set. Reaching 40 shuts the game down, and
     * any unpaused frame resets the count to 0.
     */
    private byte idleTicks;
    /**
     * Texts of the editor's two rows, captured when screen 1 or 3 is confirmed and written as the
     * last two fields of packets 100 and 101.
     */
    private static String serverName;
    private static String serverAddress;
    /**
     * Intro frame counter, advanced after each intro frame's sleep in run. drawIntro uses it to
     * reveal logo parts, and run triggers the network setup when it equals 36.
     */
    public byte introStep;
    /**
     * URL passed to platformRequest when the left soft key is released in message state 94.
     */
    public static String downloadUrl;
    /**
     * Server list data, parallel by index: the display name, the id sent in packet 102, and
     * whether selecting that server is allowed. serverIndex is the highlighted row.
     */
    public String[] serverNames;
    public short[] serverIdList;
    public boolean[] serverOpen;
    public byte serverIndex;
    /**
     * Top of the highlight bar. On the server list, rows are 22 pixels apart starting at
     * screenHeight - 111; in the two-option box, rows are 20 apart. It is kept in step with
     * serverIndex or optionIndex.
     */
    public short cursorY;
    /**
     * Row chosen in the screen -3 box: 0 sends packet 106 for the slot, and 1 goes back to the
     * slots.
     */
    public byte optionIndex;
    /**
     * Design size chosen in loadImages from the screen width: 176x208 below 180 pixels and 240x320
     * otherwise. Most panel sizes and offsets derive from it.
     */
    private short baseWidth;
    private short baseHeight;
    /**
     * Lines scrolled on screen -2. The first line joins strings[2] with the client version written
     * as high.low.depth, and empty strings give blank lines.
     */
    private final String[] helpLines = {new StringBuffer().append(strings[2]).append(GameProc.clientHigh).append(".").append(GameProc.clientLow).append(".").append(GameProc.clientDepth).toString(), strings[3], strings[4], strings[5], strings[6], strings[7], strings[8], strings[9], strings[10], strings[11], strings[12], strings[13], strings[14], strings[15], strings[16], strings[17], strings[18], strings[19], strings[20], strings[21], strings[22], strings[23], "", strings[24], "010-55501234", strings[106], strings[107], strings[108], strings[109], "Email:", "   contact@studio.example", "WAP:http://game.example", "WEB:http://game.example "};
    /**
     * Lines scrolled on screen -4, where empty strings act as spacers between groups.
     */
    private final String[] aboutLines = {strings[81], strings[82], strings[83], strings[84], "", strings[85], strings[86], strings[87], strings[88], strings[89], strings[90], strings[91], strings[92], strings[93], strings[94], strings[95], "", strings[96], strings[97], strings[98], strings[99], strings[100], strings[101], strings[102], strings[103], "", strings[104], strings[105]};
    /**
     * Main-menu animation state, advanced once per frame in run. animFrame cycles 1 to 6 and picks
     * the overlay in drawMainMenu; animStep swings between 0 and 3, with animForward giving its
     * direction.
     */
    private byte animFrame;
    private boolean animForward = true;
    private byte animStep;
    /**
     * Opening sequence of the menu bar: while blinkOn is set, run raises blinkFrame each frame
     * until it holds at 4. Starting at -5 gives five frames with no bar, since drawMainMenu draws
     * nothing for negative values, before frames 0 to 4. Menu moves restart it at 0, so the bar
     * reopens at once.
     */
    public boolean blinkOn = true;
    public byte blinkFrame = -5;
    /**
     * Countdown started by confirming on the main menu while the bar is fully open. countdownStep
     * starts at -1 and run raises it each frame; drawMainMenu shows a growing mark, and step 7
     * performs the selected entry.
     */
    public boolean countingDown;
    public byte countdownStep;
    /**
     * Touch areas of the left and right bottom buttons. computeLayout sets them only in touch mode
     * (clientMode 1).
     */
    public static int leftBtnX = 0;
    public static int leftBtnY = 0;
    public static int leftBtnWidth = 0;
    public static int leftBtnHeight = 0;
    public static int rightBtnX = 0;
    public static int rightBtnY = 0;
    public static int rightBtnWidth = 0;
    public static int rightBtnHeight = 0;
    /**
     * Chooses the pressed look of the centre bottom button in drawNameBar. pointerReleased always
     * clears it.
     */
    public static boolean dragging = false;
    /**
     * Top-left of the last scroll bar drawn by drawPanel. The pointer handlers test its two 15x18
     * arrow cells against this point.
     */
    public short scrollBarX;
    public short scrollBarY;
    /**
     * Arrow highlight counter: run sets it to 4 on up and 9 on down. While it is not a multiple of
     * 5, drawPanel overlays arrow row animTick / 5 (0 is the top arrow, 1 the bottom) and lowers
     * the counter by one. Each press therefore lights an arrow for four paints, 4 to 1 or 9 to 6.
     */
    public int animTick;
    /**
     * Pixels the help or about text has scrolled. drawHelpScroll raises it on every paint, and the
     * main-menu entries reset it to 0 before opening either screen.
     */
    public int textScroll;
    public static Image runningIcon;
    /**
     * Current cell of the eight-cell runningIcon strip, from 0 to 7.
     */
    public static int runningFrame;
    /**
     * Holds at most the last raw key code text given to addMessage.
     */
    private Vector pendingMessages = new Vector(2, 2);

    /**
     * Builds the canvas, loads images and starts the frame-loop thread. computeLayout is not
     * called here, so it must run before the first paint, which reads smallFont, lineHeight and
     * the footer positions.
     */
    public GameScreen2() {
        // A device that reports pointer events is switched to touch mode 1. Only a clientMode of 2
        // keeps the canvas out of full-screen mode.
        GameProc.hasPointer = hasPointerEvents();
        if (GameProc.hasPointer) {
            GameProc.clientMode = 1;
        }
        if (GameProc.clientMode != 2) {
            setFullScreenMode(true);
        }
        try {
            // Images load before the thread starts, so paint and run find them. An exception is
            // printed and leaves the thread unstarted.
            loadImages();
            thread = new Thread(this);
            thread.start();
            thread.setPriority(10);
        } catch (Exception err) {
            err.printStackTrace();
        }
        // The editor and both text-line vectors are created after the thread has started. wrapText
        // and the input-grid screens rely on them being non-null.
        editor = new InputGrid();
        textLines[0] = new Vector();
        textLines[1] = new Vector();
    }

    /**
     * Measures the screen, picks the design size and loads every image from the land.pkg package.
     * Any exception stops loading at that point and leaves the remaining images null.
     */
    private void loadImages() {
        try {
            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();
            // Centres the fixed 176x208 intro area; for example, a 240x320 screen gives offsets 32
            // and 56.
            offsetX = (short) ((screenWidth - 176) / 2);
            offsetY = (short) ((screenHeight - 208) / 2);
            logoImage = ResourceLoader.getInstance().loadImage("logoBlock.png", "/land.pkg");
            kaijiImage = ResourceLoader.getInstance().loadImage("kaiji.png", "/land.pkg");
            // Screens under 180 pixels wide use the 176-pixel splash and a 176x208 design size.
            // Wider ones, such as 240, use the 240-pixel splash and 240x320.
            if (screenWidth < 180) {
                splashImage = ResourceLoader.getInstance().loadImage("splash_176.png", "/land.pkg");
                baseWidth = 176;
                baseHeight = 208;
            } else {
                if (screenWidth < 245);
                splashImage = ResourceLoader.getInstance().loadImage("splash_240.png", "/land.pkg");
                baseWidth = 240;
                baseHeight = 320;
            }
            serverListImage = ResourceLoader.getInstance().loadImage("serverlist.png", "/land.pkg");
            uiImage = ResourceLoader.getInstance().loadImage("ui.png", "/land.pkg");
            runningIcon = ResourceLoader.getInstance().loadImage("runningIcon.png", "/land.pkg");
            ui01Image = ResourceLoader.getInstance().loadImage("ui01.png", "/land.pkg");
            word02Image = ResourceLoader.getInstance().loadImage("word02.png", "/land.pkg");
            buttonImage01 = ResourceLoader.getInstance().loadImage("botton01.png", "/land.pkg");
            buttonImage02 = ResourceLoader.getInstance().loadImage("botton02.png", "/land.pkg");
            tipHeadImage = ResourceLoader.getInstance().loadImage("tipHead.png", "/land.pkg");
            contImage = ResourceLoader.getInstance().loadImage("cont.png", "/land.pkg");
            workImage = ResourceLoader.getInstance().loadImage("work.png", "/land.pkg");
            stoneImage = ResourceLoader.getInstance().loadImage("stone.png", "/land.pkg");
            lifeImage = ResourceLoader.getInstance().loadImage("life.png", "/land.pkg");
            pinImage = ResourceLoader.getInstance().loadImage("pin.png", "/land.pkg");
            arrowImage = ResourceLoader.getInstance().loadImage("iarr.png", "/land.pkg");
            titleImage = ResourceLoader.getInstance().loadImage("ltitle.png", "/land.pkg");
            ResourceLoader.getInstance().loadImage("cr.png", "/land.pkg");
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Sets the touch button areas, fonts, slot columns, cursor start and footer positions from the
     * screen size. Call it after loadImages has set the screen size and baseHeight, and before
     * painting.
     */
    public final void computeLayout() {
        if (GameProc.clientMode == 1) {
            // Touch buttons are 35 pixels wide in the bottom corners and start 22 pixels above the
            // bottom edge.
            leftBtnX = 0;
            leftBtnY = screenHeight - 22;
            leftBtnWidth = 35;
            leftBtnHeight = screenHeight;
            rightBtnX = screenWidth - 35;
            rightBtnY = screenHeight - 22;
            rightBtnWidth = screenWidth;
            rightBtnHeight = screenHeight;
        }
        // Font.getFont takes face 0, style 0 (plain) or 1 (bold), and a size. Client versions 110,
        // 112 and 121 get size 0 (medium); all others get size 8 (small).
        if (GameProc.clientVersion != 110 && GameProc.clientVersion != 112 && GameProc.clientVersion != 121) {
            smallFont = Font.getFont(0, 0, 8);
            boldFont = Font.getFont(0, 1, 8);
        } else {
            smallFont = Font.getFont(0, 0, 0);
            boldFont = Font.getFont(0, 1, 0);
        }
        // labelWidth is the width of strings[25] in the small font and narrows the wrap width in
        // wrapText. lineHeight spaces every text line in this class.
        labelWidth = (short) smallFont.stringWidth(strings[25]);
        lineHeight = (short) smallFont.getHeight();
        // For example, at 176 wide (176 - 90) / 4 = 21, so slot columns sit at offsetX + 21, + 72
        // and + 123.
        columnWidth = (short) ((screenWidth - 90) / 4);
        if (baseHeight == 208) {
            rowY = (short) (baseHeight - 95);
        } else {
            rowY = (short) (baseHeight - 115);
        }
        selectX = columnWidth;
        // Both cursors start 35 pixels above the slot row, and run then bobs them downward.
        selectY = (short) (rowY - 35);
        selectY2 = selectY;
        // Both footer lines share the x that centres footerLeft and sit on the last two text
        // lines, one pixel above a full two-line band.
        footerLeftX = (short) ((screenWidth - smallFont.stringWidth(footerLeft)) / 2);
        footerY = (short) (screenHeight - 2 * lineHeight - 1);
        footerRightX = footerLeftX;
        footerRightY = (short) (footerY + lineHeight);
    }

    /**
     * Makes this canvas current and enters screen 7 with the first server row highlighted. Setting
     * online turns on the keep-alive packets in run.
     */
    public final void showServerList() {
        GameProc.display.setCurrent(this);
        // screenHeight - 125 is the top of the list background, and 14 pixels down is its first
        // row, matching where drawServerSelect starts the text.
        cursorY = (short) (screenHeight - 125 + 14);
        serverIndex = 0;
        online = true;
        screenState = 7;
        MenuState.showState((short) 7);
    }

    /**
     * Clears to black, fixes the design offsets for this frame, then draws the screen chosen by
     * screenState. Except during the intro and the scrolling texts, it overlays the network
     * indicators, the message panel with its soft keys, and possibly a busy animation.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(smallFont);
        // Intro and main-menu art is always 176x208, while other screens centre the base design
        // size. On 240x320, screen 0 gets offsets 32 and 56, and screen 2 gets 0 and 0.
        if (screenState != -1 && screenState != 0) {
            offsetX = (short) ((screenWidth - baseWidth) / 2);
            offsetY = (short) ((screenHeight - baseHeight) / 2);
        } else {
            offsetX = (short) ((screenWidth - 176) / 2);
            offsetY = (short) ((screenHeight - 208) / 2);
        }
        if (screenState == -1) {
            drawIntro(g);
        } else if (screenState != -2 && screenState != -4) {
            if (screenState == 0) {
                drawMainMenu(g);
            } else if (screenState == 17) {
                drawLoading(g);
            } else if (screenState == 3) {
                drawServerPrompt(g);
            } else if (screenState == 1) {
                drawConfirm(g);
            } else if (screenState == 2) {
                drawCharSelect(g);
            } else if (screenState == 4) {
                drawSexSelect(g);
            } else if (screenState == 5) {
                drawClassSelect(g);
            } else if (screenState == 6) {
                drawCampSelect(g);
            } else if (screenState == 7) {
                drawServerSelect(g);
            } else if (screenState == -3) {
                drawServerLogin(g);
            }
        } else {
            drawHelpScroll(g);
        }
        if (screenState != -1 && screenState != -2 && screenState != -4) {
            drawIndicators(g);
            drawMessagePanel(g);
            // The busy icon shows only in message states 91, 92 and 95, which this class enters
            // right after queueing a request.
            if (MenuState.currentState == 92 || MenuState.currentState == 95 || MenuState.currentState == 91) {
                drawRunningIcon(g);
            }
        }
        // Debug messages are drawn last so they stay on top of every screen.
        drawMessages(g);
        g.setColor(16776960);
        // Time spent since run stamped frameStartMs. run subtracts it from the 110 ms frame budget
        // when choosing how long to sleep.
        GameScreen.frameTime = System.currentTimeMillis() - GameScreen.frameStartMs;
    }

    /**
     * Draws one cell of an eight-cell horizontal strip centred on screen and advances the cell on
     * every call. For example, a 160-pixel strip has 20-pixel cells, and cell 3 is drawn with the
     * image shifted 60 pixels left under a 20-pixel clip.
     */
    private static void drawRunningIcon(Graphics g) {
        int w = runningIcon.getWidth() / 8;
        int h = runningIcon.getHeight();
        runningFrame++;
        if (runningFrame == 8) {
            runningFrame = 0;
        }
        int x = (screenWidth - w) / 2;
        int y = (screenHeight - h) / 2;
        g.setClip(x, y, w, h);
        g.drawImage(runningIcon, x - w * runningFrame, y, 20);
    }

    /**
     * Lists the debug log lines from the top of the screen, one font line apart, 5 pixels from the
     * left edge.
     */
    private static void drawMessages(Graphics g) {
        g.setColor(16776960);
        if (DebugLog.messages != null) {
            int count = DebugLog.messages.size();
            for (int i = 0; i < count; i++) {
                g.drawString((String) DebugLog.messages.elementAt(i), 5, i * lineHeight, 20);
            }
        }
    }

    /**
     * Reveals the logo step by step by clipping parts of logoImage: each call clips the
     * destination and draws the whole image shifted by the source position, so only that area
     * shows (anchor 20 is TOP | LEFT). Steps 1 to 6 show growing pieces at fixed places, all
     * relative to offsetX and offsetY.
     */
    private void drawIntro(Graphics g) {
        int srcY;
        int srcX;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (introStep == 1) {
            g.setClip(offsetX + 59, offsetY + 77, 15, 28);
            drawImageClipped(g, logoImage, offsetX + 59, offsetY + 77, 20);
        } else if (introStep == 2) {
            g.setClip(offsetX + 59, offsetY + 67, 33, 37);
            drawImageClipped(g, logoImage, offsetX + 59 - 16, offsetY + 67, 20);
        } else if (introStep == 3) {
            g.setClip(offsetX + 60, offsetY + 62, 56, 39);
            drawImageClipped(g, logoImage, offsetX + 60, offsetY + 62 - 37, 20);
        } else if (introStep == 4) {
            g.setClip(offsetX + 61, offsetY + 63, 77, 42);
            drawImageClipped(g, logoImage, offsetX + 61, offsetY + 63 - 76, 20);
        } else if (introStep == 5) {
            g.setClip(offsetX + 61, offsetY + 63, 81, 46);
            drawImageClipped(g, logoImage, offsetX + 61, offsetY + 63 - 118, 20);
        } else if (introStep == 6) {
            g.setClip(offsetX + 37, offsetY + 63, 105, 46);
            drawImageClipped(g, logoImage, offsetX + 37, offsetY + 63 - 164, 20);
        } else if (introStep >= 7) {
            g.setClip(offsetX + 34, offsetY + 63, 108, 46);
            drawImageClipped(g, logoImage, offsetX + 34 - 105, offsetY + 63 - 148, 20);
            if (introStep == 8) {
                g.setClip(offsetX + 121, offsetY + 89, 5, 4);
                drawImageClipped(g, logoImage, offsetX + 121 - 50, offsetY + 89, 20);
            } else if (introStep == 9) {
                g.setClip(offsetX + 119, offsetY + 87, 9, 8);
                drawImageClipped(g, logoImage, offsetX + 119 - 56, offsetY + 87, 20);
            } else if (introStep > 9) {
                g.setClip(offsetX + 121, offsetY + 88, 5, 6);
                drawImageClipped(g, logoImage, offsetX + 121 - 66, offsetY + 88, 20);
            }
            if (introStep == 11) {
                g.setClip(offsetX + 51, offsetY + 80, 4, 4);
                drawImageClipped(g, logoImage, offsetX + 51 - 50, offsetY + 80 - 9, 20);
            } else if (introStep == 12) {
                g.setClip(offsetX + 49, offsetY + 78, 8, 7);
                drawImageClipped(g, logoImage, offsetX + 49 - 56, offsetY + 78 - 9, 20);
            } else if (introStep > 12) {
                g.setClip(offsetX + 50, offsetY + 79, 6, 5);
                drawImageClipped(g, logoImage, offsetX + 50 - 65, offsetY + 79 - 9, 20);
            }
            if (introStep == 14) {
                g.setClip(offsetX + 66, offsetY + 128, 44, 2);
                drawImageClipped(g, logoImage, offsetX + 66 - 116, offsetY + 128, 20);
            } else if (introStep == 15) {
                g.setClip(offsetX + 49, offsetY + 126, 78, 6);
                drawImageClipped(g, logoImage, offsetX + 49 - 98, offsetY + 126 - 2, 20);
            } else if (introStep == 16) {
                g.setClip(offsetX + 35, offsetY + 125, 107, 8);
                drawImageClipped(g, logoImage, offsetX + 35 - 82, offsetY + 125 - 8, 20);
            } else if (introStep > 16) {
                // Source rows 16, 38, 60, 82, 104 and 126 serve steps 17 to 21 and beyond. They
                // are 22 pixels apart, giving a six-frame animation that holds on its last frame.
                srcX = 0;
                srcY = 0;
                if (introStep == 17) {
                    srcX = 82;
                    srcY = 16;
                } else if (introStep == 18) {
                    srcX = 82;
                    srcY = 38;
                } else if (introStep == 19) {
                    srcX = 82;
                    srcY = 60;
                } else if (introStep == 20) {
                    srcX = 82;
                    srcY = 82;
                } else if (introStep == 21) {
                    srcX = 82;
                    srcY = 104;
                } else if (introStep > 21) {
                    srcX = 82;
                    srcY = 126;
                }
                g.setClip(offsetX + 34, offsetY + 118, 108, 22);
                drawImageClipped(g, logoImage, offsetX + 34 - srcX, offsetY + 118 - srcY, 20);
                // The title image appears from step 26: the middle 7 rows at step 26, then all 11
                // rows from step 27 onward.
                if (introStep > 25) {
                    if (introStep < 26) {
                        g.setClip(offsetX + 47, offsetY + 143 + 4, 83, 3);
                        g.drawImage(titleImage, offsetX + 47, offsetY + 143, 20);
                    } else if (introStep < 27) {
                        g.setClip(offsetX + 47, offsetY + 143 + 2, 83, 7);
                        g.drawImage(titleImage, offsetX + 47, offsetY + 143, 20);
                    } else {
                        g.setClip(offsetX + 47, offsetY + 143, 83, 11);
                        g.drawImage(titleImage, offsetX + 47, offsetY + 143, 20);
                    }
                }
            }
        }
    }

    /**
     * Draws the help or about lines starting 40 pixels down and moving up one pixel per paint.
     * Once the last line has passed above the top, textScroll becomes -(screenHeight - 40), so the
     * next paint starts the block at screenHeight (208 on a 208-pixel screen) and it scrolls in
     * again from the bottom.
     */
    private void drawHelpScroll(Graphics g) {
        String[] lines = null;
        if (screenState == -4) {
            lines = aboutLines;
        } else if (screenState == -2) {
            lines = helpLines;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16776960);
        int count = lines.length;
        int textY = 40 - textScroll++;
        int i = 0;
        while (i < count) {
            g.drawString(lines[i], 10, textY, 20);
            textY += lineHeight;
            i++;
        }
        if (textY < 0) {
            textScroll = -(screenHeight - 40);
        }
    }

    /**
     * Screen 17 shows the splash, a 150x40 titled panel at the design top, and the input grid,
     * which update() advances before it is painted.
     */
    private void drawLoading(Graphics g) {
        drawImageClipped(g, splashImage, offsetX, offsetY, 20);
        drawPanel(0, g, (short) ((screenWidth - 150) / 2), offsetY, (short) 150, (short) 40, strings[26], null, (byte) 1);
        editor.update();
        editor.paint(g);
    }

    /**
     * Screen 3 shows a titled panel 40 pixels narrower than the design width, 10 or 15 pixels
     * below its top depending on the layout, above the input grid.
     */
    private void drawServerPrompt(Graphics g) {
        drawImageClipped(g, splashImage, offsetX, offsetY, 20);
        short w = (short) (baseWidth - 40);
        short x = (short) ((screenWidth - w) / 2);
        short y = 0;
        if (baseWidth == 176) {
            y = (short) (offsetY + 10);
        } else {
            y = (short) (offsetY + 15);
        }
        drawPanel(0, g, x, y, w, (short) 40, strings[27], null, (byte) 1);
        editor.update();
        editor.paint(g);
    }

    /**
     * Composites the main menu from regions of kaijiImage: the background, one of six animation
     * overlays, the top band, and then the menu bar according to blinkFrame. Frames 0 and 1 draw a
     * narrower and a wider bar; frames 2 and 3 draw the full bar with both arrows and the entry
     * label, frame 2 taking it from the alternate label row at source y 419; frame 4 draws the
     * full bar with end arrows that change at the first and last entries.
     */
    private void drawMainMenu(Graphics g) {
        // The intro logo is not needed once the menu is shown, so its reference is dropped here.
        if (logoImage != null) {
            logoImage = null;
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(offsetX, offsetY, 176, 208);
        drawImageClipped(g, kaijiImage, offsetX, offsetY, 20);
        if (animFrame == 1) {
            g.setClip(offsetX + 59, offsetY + 11, 117, 163);
            drawImageClipped(g, kaijiImage, offsetX + 59 - 176, offsetY + 11, 20);
        } else if (animFrame == 2) {
            g.setClip(offsetX + 21, offsetY + 61, 155, 111);
            drawImageClipped(g, kaijiImage, offsetX + 21 - 293, offsetY + 61 - 10, 20);
        } else if (animFrame == 3) {
            g.setClip(offsetX + 45, offsetY + 70, 131, 106);
            drawImageClipped(g, kaijiImage, offsetX + 45 - 176, offsetY + 70 - 163, 20);
        } else if (animFrame == 4) {
            g.setClip(offsetX + 75, offsetY + 66, 101, 133);
            drawImageClipped(g, kaijiImage, offsetX + 75 - 307, offsetY + 66 - 121, 20);
        } else if (animFrame == 5) {
            g.setClip(offsetX + 41, offsetY + 71, 135, 101);
            drawImageClipped(g, kaijiImage, offsetX + 41 - 159, offsetY + 71 - 269, 20);
        } else if (animFrame == 6) {
            g.setClip(offsetX + 24, offsetY + 70, 152, 103);
            drawImageClipped(g, kaijiImage, offsetX + 24 - 294, offsetY + 70 - 269, 20);
        }
        g.setClip(offsetX, offsetY + 3, 176, 77);
        drawImageClipped(g, kaijiImage, offsetX, offsetY + 3 - 208, 20);
        if (blinkFrame == 0) {
            g.setClip(offsetX + 81, offsetY + 177, 14, 29);
            drawImageClipped(g, kaijiImage, offsetX + 81 - 211, offsetY + 177 - 281 - 94, 20);
        } else if (blinkFrame == 1) {
            g.setClip(offsetX + 66, offsetY + 177, 44, 29);
            drawImageClipped(g, kaijiImage, offsetX + 66 - 225, offsetY + 177 - 281 - 94, 20);
        } else if (blinkFrame != 2 && blinkFrame != 3) {
            if (blinkFrame == 4) {
                g.setClip(offsetX + 42, offsetY + 177, 83, 29);
                drawImageClipped(g, kaijiImage, offsetX + 42 - 269, offsetY + 177 - 281 - 94, 20);
                // At frame 4 each end arrow uses a different source cell at the list ends: the
                // left arrow at menuIndex 0 and the right arrow at 5.
                if (menuIndex == 0) {
                    g.setClip(offsetX + 33, offsetY + 188, 5, 9);
                    drawImageClipped(g, kaijiImage, offsetX + 33 - 32, offsetY + 188 - 327 - 94, 20);
                } else {
                    g.setClip(offsetX + 33, offsetY + 188, 5, 9);
                    drawImageClipped(g, kaijiImage, offsetX + 33 - 45, offsetY + 188 - 327 - 94, 20);
                }
                if (menuIndex == 5) {
                    g.setClip(offsetX + 129, offsetY + 188, 5, 9);
                    drawImageClipped(g, kaijiImage, offsetX + 129 - 38, offsetY + 188 - 327 - 94, 20);
                } else {
                    g.setClip(offsetX + 129, offsetY + 188, 5, 9);
                    drawImageClipped(g, kaijiImage, offsetX + 129 - 51, offsetY + 188 - 327 - 94, 20);
                }
                // Labels for entries 0 to 2 are 68 pixels wide and those for 3 to 5 are 45 wide,
                // each taken from its own source x in the label row.
                if (menuIndex == 0) {
                    g.setClip(offsetX + 50, offsetY + 185, 68, 14);
                    drawImageClipped(g, kaijiImage, offsetX + 50 - 56, offsetY + 185 - 404, 20);
                } else if (menuIndex == 1) {
                    g.setClip(offsetX + 50, offsetY + 185, 68, 14);
                    drawImageClipped(g, kaijiImage, offsetX + 50 - 124, offsetY + 185 - 404, 20);
                } else if (menuIndex == 2) {
                    g.setClip(offsetX + 50, offsetY + 185, 68, 14);
                    drawImageClipped(g, kaijiImage, offsetX + 50 - 192, offsetY + 185 - 404, 20);
                } else if (menuIndex == 3) {
                    g.setClip(offsetX + 61, offsetY + 185, 45, 13);
                    drawImageClipped(g, kaijiImage, offsetX + 61 - 351, offsetY + 185 - 404, 20);
                } else if (menuIndex == 4) {
                    g.setClip(offsetX + 61, offsetY + 185, 45, 14);
                    drawImageClipped(g, kaijiImage, offsetX + 61 - 261, offsetY + 185 - 404, 20);
                } else if (menuIndex == 5) {
                    g.setClip(offsetX + 61, offsetY + 185, 45, 14);
                    drawImageClipped(g, kaijiImage, offsetX + 61 - 307, offsetY + 185 - 404, 20);
                }
            }
        } else {
            g.setClip(offsetX + 42, offsetY + 177, 83, 29);
            drawImageClipped(g, kaijiImage, offsetX + 42 - 269, offsetY + 177 - 281 - 94, 20);
            g.setClip(offsetX + 33, offsetY + 188, 5, 9);
            drawImageClipped(g, kaijiImage, offsetX + 33 - 32, offsetY + 188 - 327 - 94, 20);
            g.setClip(offsetX + 129, offsetY + 188, 5, 9);
            drawImageClipped(g, kaijiImage, offsetX + 129 - 38, offsetY + 188 - 327 - 94, 20);
            if (blinkFrame == 2) {
                if (menuIndex == 0) {
                    g.setClip(offsetX + 50, offsetY + 185, 68, 14);
                    drawImageClipped(g, kaijiImage, offsetX + 50 - 56, offsetY + 185 - 419, 20);
                } else if (menuIndex == 1) {
                    g.setClip(offsetX + 50, offsetY + 185, 68, 14);
                    drawImageClipped(g, kaijiImage, offsetX + 50 - 124, offsetY + 185 - 419, 20);
                } else if (menuIndex == 2) {
                    g.setClip(offsetX + 50, offsetY + 185, 68, 14);
                    drawImageClipped(g, kaijiImage, offsetX + 50 - 192, offsetY + 185 - 419, 20);
                } else if (menuIndex == 3) {
                    g.setClip(offsetX + 61, offsetY + 185, 45, 13);
                    drawImageClipped(g, kaijiImage, offsetX + 61 - 351, offsetY + 185 - 419, 20);
                } else if (menuIndex == 4) {
                    g.setClip(offsetX + 61, offsetY + 185, 45, 14);
                    drawImageClipped(g, kaijiImage, offsetX + 61 - 261, offsetY + 185 - 419, 20);
                } else if (menuIndex == 5) {
                    g.setClip(offsetX + 61, offsetY + 185, 45, 14);
                    drawImageClipped(g, kaijiImage, offsetX + 61 - 307, offsetY + 185 - 419, 20);
                }
            } else if (menuIndex == 0) {
                g.setClip(offsetX + 50, offsetY + 185, 68, 14);
                drawImageClipped(g, kaijiImage, offsetX + 50 - 56, offsetY + 185 - 404, 20);
            } else if (menuIndex == 1) {
                g.setClip(offsetX + 50, offsetY + 185, 68, 14);
                drawImageClipped(g, kaijiImage, offsetX + 50 - 124, offsetY + 185 - 404, 20);
            } else if (menuIndex == 2) {
                g.setClip(offsetX + 50, offsetY + 185, 68, 14);
                drawImageClipped(g, kaijiImage, offsetX + 50 - 192, offsetY + 185 - 404, 20);
            } else if (menuIndex == 3) {
                g.setClip(offsetX + 61, offsetY + 185, 45, 13);
                drawImageClipped(g, kaijiImage, offsetX + 61 - 351, offsetY + 185 - 404, 20);
            } else if (menuIndex == 4) {
                g.setClip(offsetX + 61, offsetY + 185, 45, 14);
                drawImageClipped(g, kaijiImage, offsetX + 61 - 261, offsetY + 185 - 404, 20);
            } else if (menuIndex == 5) {
                g.setClip(offsetX + 61, offsetY + 185, 45, 14);
                drawImageClipped(g, kaijiImage, offsetX + 61 - 307, offsetY + 185 - 404, 20);
            }
        }
        // Step 0 shows a 6x8 mark, step 1 a 12x11 one, and steps 2 and up a 12x13 one, all
        // anchored at the same point on the bar.
        if (countingDown) {
            if (countdownStep == 0) {
                g.setClip(offsetX + 55, offsetY + 185, 6, 8);
                drawImageClipped(g, kaijiImage, offsetX + 55, offsetY + 185 - 330 - 94, 20);
            } else if (countdownStep == 1) {
                g.setClip(offsetX + 55, offsetY + 185, 12, 11);
                drawImageClipped(g, kaijiImage, offsetX + 55 - 7, offsetY + 185 - 327 - 1 - 94, 20);
            } else if (countdownStep >= 2) {
                g.setClip(offsetX + 55, offsetY + 185, 12, 13);
                drawImageClipped(g, kaijiImage, offsetX + 55 - 19, offsetY + 185 - 327 - 3 - 94, 20);
            }
        }
    }

    // Draws a framed panel built from ui.png tiles, with an optional title and a scrollable text body.
    private void drawPanel(int panelIndex, Graphics g, short x, short y, short width, short height, String title, String body, byte style) {
        // The title band height decides where body text starts and how much height remains for it.
        if (title == null) {
            titleHeights[panelIndex] = 15;
        } else {
            titleHeights[panelIndex] = (short) (boldFont.getHeight() + 10);
        }
        int tileWidth = 0;
        int srcX = 0;
        // Style 0 tiles the inside with 33-pixel cells from source x 0, and style 1 with 32-pixel
        // cells from source x 33. Both are 28 pixels high at source y 42.
        if (style == 0) {
            srcX = 0;
            tileWidth = 33;
        } else if (style == 1) {
            srcX = 33;
            tileWidth = 32;
        }
        // The inside spans width - 36 by height - 20, starting 18 pixels in and 11 down. For
        // example, style 1 at width 136 and height 40 gives (136 - 36) / 32 = 3 columns with 4
        // pixels left and (40 - 20) / 28 = 0 rows with 20 left, so only the bottom strip and the
        // corner block below fill it.
        short rows = (short) ((height - 20) / 28);
        short cols = (short) ((width - 36) / tileWidth);
        byte restHeight = 0;
        byte restWidth = 0;
        short restY = 0;
        short restX = 0;
        for (short r = 0; r < rows; r++) {
            for (short col = 0; col < cols; col++) {
                short xx = (short) (x + 18 + col * tileWidth);
                short yy = (short) (y + 11 + r * 28);
                g.setClip(xx, yy, tileWidth, 28);
                drawImageClipped(g, uiImage, xx - srcX, yy - 42, 20);
            }
        }
        int hasRest = 0;
        // The leftover height gets one partial row under the full columns, and restY is where that
        // row starts.
        if ((height - 20) % 28 != 0) {
            hasRest = 1;
            restHeight = (byte) ((height - 20) % 28);
            restY = (short) (height - 20 - restHeight);
            short lastY = (short) (y + 11 + restY);
            for (byte col = 0; col < cols; col++) {
                short xx = (short) (x + 18 + col * tileWidth);
                g.setClip(xx, lastY, tileWidth, restHeight);
                drawImageClipped(g, uiImage, xx - srcX, lastY - 42, 20);
            }
        }
        // The leftover width gets a partial column to the right of the full rows.
        if ((width - 36) % tileWidth != 0) {
            hasRest = 1;
            restWidth = (byte) ((width - 36) % tileWidth);
            restX = (short) (width - 36 - restWidth);
            for (short r = 0; r < rows; r++) {
                short xx = (short) (x + 18 + restX);
                short yy = (short) (y + 11 + r * 28);
                g.setClip(xx, yy, restWidth, 28);
                drawImageClipped(g, uiImage, xx - srcX, yy - 42, 20);
            }
        }
        // The corner where both leftovers meet is filled once. When only one dimension has a
        // remainder, the other rest size stays 0 and this clip is empty.
        if (hasRest == 1) {
            short xx = (short) (x + 18 + restX);
            short yy = (short) (y + 11 + restY);
            g.setClip(xx, yy, restWidth, restHeight);
            drawImageClipped(g, uiImage, xx - srcX, yy - 42, 20);
        }
        // Top and bottom edges repeat 33-pixel pieces from source y 36 (x 0 for top, 33 for
        // bottom) between the 33-pixel corners, plus one partial piece for the remainder.
        if (width > 66) {
            short remain = (short) (width - 66);
            short segments = (short) (remain / 33);
            for (short seg = 0; seg < segments; seg++) {
                short xx2 = (short) (x + 33 + seg * 33);
                short yy2 = (short) (y + 5);
                g.setClip(xx2, yy2, 33, 6);
                drawImageClipped(g, uiImage, xx2 - 0, yy2 - 36, 20);
                short yy3 = (short) (y + height - 9);
                g.setClip(xx2, yy3, 33, 6);
                drawImageClipped(g, uiImage, xx2 - 33, yy3 - 36, 20);
            }
            if (remain % 33 != 0) {
                byte w2 = (byte) (remain % 33);
                short xx2 = (short) (x + 33 + segments * 33);
                short yy2 = (short) (y + 5);
                g.setClip(xx2, yy2, w2, 6);
                drawImageClipped(g, uiImage, xx2 - 0, yy2 - 36, 20);
                short yy3 = (short) (y + height - 9);
                g.setClip(xx2, yy3, w2, 6);
                drawImageClipped(g, uiImage, xx2 - 33, yy3 - 36, 20);
            }
        }
        // Left and right edges repeat 16-pixel pieces from source x 3 and 57 between the corners,
        // plus a partial piece for the remainder.
        if (height > 36) {
            short remain = (short) (height - 36);
            short segments = (short) (remain / 16);
            for (short seg = 0; seg < segments; seg++) {
                short xx4 = (short) (x + 12);
                short yy4 = (short) (y + 20 + seg * 16);
                g.setClip(xx4, yy4, 6, 16);
                drawImageClipped(g, uiImage, xx4 - 3, yy4 - 20, 20);
                short xx5 = (short) (x + width - 18);
                g.setClip(xx5, yy4, 6, 16);
                drawImageClipped(g, uiImage, xx5 - 57, yy4 - 20, 20);
            }
            if (remain % 16 != 0) {
                byte h2 = (byte) (remain % 16);
                short xx4 = (short) (x + 12);
                short yy4 = (short) (y + 20 + segments * 16);
                g.setClip(xx4, yy4, 6, h2);
                drawImageClipped(g, uiImage, xx4 - 3, yy4 - 20, 20);
                short xx5 = (short) (x + width - 18);
                g.setClip(xx5, yy4, 6, h2);
                drawImageClipped(g, uiImage, xx5 - 57, yy4 - 20, 20);
            }
        }
        // Corners are drawn last so they cover the ends of the edge strips.
        short xx6 = x;
        short yy6 = y;
        g.setClip(xx6, yy6, 33, 20);
        drawImageClipped(g, uiImage, xx6, yy6, 20);
        xx6 = (short) (x + 9);
        yy6 = (short) (y + height - 16);
        g.setClip(xx6, yy6, 24, 16);
        drawImageClipped(g, uiImage, xx6 - 9, yy6 - 20, 20);
        xx6 = (short) (x + width - 33);
        yy6 = y;
        g.setClip(xx6, yy6, 33, 20);
        drawImageClipped(g, uiImage, xx6 - 33, yy6, 20);
        xx6 = (short) (x + width - 33);
        yy6 = (short) (y + height - 16);
        g.setClip(xx6, yy6, 24, 16);
        drawImageClipped(g, uiImage, xx6 - 33, yy6 - 20, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        // The body is wrapped, clipped to the inner area, and drawn line by line from the cached
        // lengths, shifted by the panel's scroll offset.
        if (body != null) {
            wrapText(body, panelIndex);
            g.setClip(x + 22 - 1, y + titleHeights[panelIndex], width - 44, height - 15 - titleHeights[panelIndex]);
            short offset = 0;
            for (short i = 0; i < lineCounts[panelIndex]; i++) {
                int len = ((Integer) textLines[panelIndex].elementAt(i)).intValue();
                String line = body.substring(offset, offset + len);
                short lineW = (short) smallFont.stringWidth(line);
                g.drawString(line, x + 22, y + titleHeights[panelIndex] + i * lineHeight + scrollOffset[panelIndex], 20);
                // wrapText ends a line either at a newline, which it does not count, or when the
                // width limit is reached. A line narrower than the limit therefore ended at a
                // newline, and one extra character is skipped to pass over it.
                if (lineW >= lineWidthLimit[panelIndex]) {
                    offset += len;
                } else {
                    offset += len + 1;
                }
            }
            // A scroll bar appears only when the lines need more height than the inner area,
            // height - 15 - title height. Its position is stored for the pointer hit tests.
            if (lineCounts[panelIndex] * lineHeight > height - 15 - titleHeights[panelIndex]) {
                short sbX = (short) (x + width - 22);
                short sbY = (short) (y + titleHeights[panelIndex]);
                scrollBarX = sbX;
                scrollBarY = sbY;
                g.setClip(sbX, sbY, 15, 36);
                drawImageClipped(g, arrowImage, sbX, sbY, 20);
                // While the message panel is up, only panel 1 animates its arrows, so a panel 0
                // underneath keeps its plain arrows.
                if (animTick % 5 != 0 && (!MenuState.stateFlags[2] || (MenuState.stateFlags[2] && panelIndex == 1))) {
                    g.setClip(sbX, sbY + animTick / 5 * 18, 15, 18);
                    drawImageClipped(g, arrowImage, sbX - 15, sbY, 20);
                    animTick--;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(7631451);
                g.fillRect(sbX - 3, sbY, 3, height - titleHeights[panelIndex] - 15);
                // With scrollPending clear, the counter stays at 0 and the thumb keeps the colour
                // used for multiples of 5. While it is set, four paints out of five use the other
                // colour.
                if (scrollPending) {
                    scrollTick = (short) (scrollTick + 1);
                } else {
                    scrollTick = 0;
                }
                if (scrollTick % 5 != 0) {
                    g.setColor(4267566);
                } else {
                    g.setColor(16766208);
                }
                g.fillRect(sbX - 3, sbY + thumbPos[panelIndex], 3, thumbSize[panelIndex]);
                g.setColor(5652014);
                g.drawRect(sbX - 3, sbY, 3, height - titleHeights[panelIndex] - 15);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The title is drawn twice, first one pixel down and right in a darker colour as a shadow.
        if (title != null) {
            g.setFont(boldFont);
            g.setColor(4137244);
            g.drawString(title, x + (width - boldFont.stringWidth(title)) / 2 + 1, y + 12 + 1, 20);
            g.setColor(65280);
            g.drawString(title, x + (width - boldFont.stringWidth(title)) / 2, y + 12, 20);
        }
        g.setFont(smallFont);
        g.setColor(0);
    }

    /**
     * Screen 1 uses the same layout as screen 3, a titled panel above the input grid, with
     * strings[28] as its title.
     */
    private void drawConfirm(Graphics g) {
        drawImageClipped(g, splashImage, offsetX, offsetY, 20);
        short w = (short) (baseWidth - 40);
        short x = (short) ((screenWidth - w) / 2);
        short y = 0;
        if (baseWidth == 176) {
            y = (short) (offsetY + 10);
        } else {
            y = (short) (offsetY + 15);
        }
        drawPanel(0, g, x, y, w, (short) 40, strings[28], null, (byte) 1);
        editor.update();
        editor.paint(g);
    }

    /**
     * Screen 2 shows the selected slot's details in a panel, the three slot stones with avatars
     * for owned slots, and the bobbing cursor over the selected slot. Depending on touch mode, it
     * also shows either the footer text or a centre button.
     */
    private void drawCharSelect(Graphics g) {
        drawImageClipped(g, splashImage, offsetX, offsetY, 20);
        if (baseWidth == 176) {
            boxWidth[0] = (short) (baseWidth - 20);
            boxHeight[0] = 80;
        } else {
            boxWidth[0] = (short) (baseWidth - 40);
            // The 240x320 layout scales the 80-pixel height by baseHeight / 208 in integer steps:
            // 320 * 100 / 208 = 153, then 153 * 80 / 100 = 122.
            boxHeight[0] = (short) (baseHeight * 100 / 208 * 80 / 100);
        }
        boxX[0] = (short) ((screenWidth - boxWidth[0]) / 2);
        if (baseWidth == 176) {
            boxY[0] = (short) (offsetY + 10);
        } else {
            boxY[0] = (short) (offsetY + 15);
        }
        // An empty slot (level -1) shows a single blank line. Otherwise the body is the name, then
        // LV with the level and the class name, each line ended by a newline so wrapText records
        // it.
        String body = "\n";
        if (levels[selectedIndex] != -1) {
            body = new StringBuffer().append(names[selectedIndex]).append('\n').append("LV").append(levels[selectedIndex]).append("  ").append(classNames[selectedIndex]).append('\n').toString();
        }
        drawPanel(0, g, boxX[0], boxY[0], boxWidth[0], boxHeight[0], strings[29], body, (byte) 1);
        // Slots sit columnWidth + 30 apart, and the cursor is drawn 8 pixels right of the selected
        // slot's x.
        short x1 = (short) (offsetX + columnWidth);
        short x2 = (short) (offsetX + 2 * columnWidth + 30);
        short x3 = (short) (offsetX + 3 * columnWidth + 60);
        if (selectedIndex == 0) {
            selectX = (short) (x1 + 8);
        } else if (selectedIndex == 1) {
            selectX = (short) (x2 + 8);
        } else if (selectedIndex == 2) {
            selectX = (short) (x3 + 8);
        }
        g.setClip(selectX, selectY + 20, 17, 25);
        drawImageClipped(g, ui01Image, selectX - 14, selectY + 20, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawImageClipped(g, stoneImage, x1, rowY + 26 + 20, 20);
        if (owned[0]) {
            g.drawImage(avatars[0], x1 - 6, rowY + 20, 20);
        }
        drawImageClipped(g, stoneImage, x2, rowY + 26 + 20, 20);
        if (owned[1]) {
            g.drawImage(avatars[1], x2 - 6, rowY + 20, 20);
        }
        drawImageClipped(g, stoneImage, x3, rowY + 26 + 20, 20);
        if (owned[2]) {
            g.drawImage(avatars[2], x3 - 6, rowY + 20, 20);
        }
        if (GameProc.clientMode != 1) {
            g.setColor(47104);
            g.fillRect(0, footerY - 1, screenWidth, screenHeight - footerY + 1);
            g.setColor(16776960);
            g.drawString(footerLeft, footerLeftX, footerY, 20);
            g.drawString(footerRight, footerRightX, footerRightY, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // In touch mode the centre button is drawn here unless MenuState is in state 91 or the
        // message layer is up.
        if (GameProc.clientMode == 1 && MenuState.currentState != 91 && !MenuState.stateFlags[2]) {
            drawNameBar(g, MenuState.originX, MenuState.bottomY, strings[30], MenuState.leftPressed);
        }
    }

    /**
     * Screen 4 shows the panel text for the current choice, then two 48x48 icons on either side of
     * centre, with a 50x50 frame around the chosen one.
     */
    private void drawSexSelect(Graphics g) {
        drawImageClipped(g, splashImage, offsetX, offsetY, 20);
        if (baseWidth == 176) {
            boxWidth[0] = (short) (baseWidth - 20);
            boxHeight[0] = 90;
        } else {
            boxWidth[0] = (short) (baseWidth - 40);
            boxHeight[0] = (short) (baseHeight * 100 / 208 * 90 / 100);
        }
        boxX[0] = (short) ((screenWidth - boxWidth[0]) / 2);
        if (baseWidth == 176) {
            boxY[0] = (short) (offsetY + 10);
        } else {
            boxY[0] = (short) (offsetY + 15);
        }
        if (sexChoice == 0) {
            drawPanel(0, g, boxX[0], boxY[0], boxWidth[0], boxHeight[0], strings[31], new StringBuffer().append(strings[32]).append("\n").toString(), (byte) 1);
        } else if (sexChoice == 1) {
            drawPanel(0, g, boxX[0], boxY[0], boxWidth[0], boxHeight[0], strings[33], new StringBuffer().append(strings[34]).append("\n").toString(), (byte) 1);
        }
        // The 48-pixel icons sit 12 pixels on either side of centre; for example, 176 wide gives
        // left x 28 and right x 100.
        short leftX = (short) (screenWidth / 2 - 48 - 12);
        short rightX = (short) (screenWidth / 2 + 12);
        short rowTop;
        if (baseWidth == 176) {
            rowTop = (short) (boxY[0] + boxHeight[0] + 10);
        } else {
            rowTop = (short) (boxY[0] + boxHeight[0] + 20);
        }
        short frameY = (short) (rowTop - 1);
        // The chosen side's x is lowered by one so its 50x50 frame surrounds the icon drawn at x +
        // 1. The other icon is drawn at its nominal x + 1.
        if (sexChoice == 0) {
            leftX--;
            g.setClip(leftX, frameY, 50, 50);
            drawImageClipped(g, contImage, leftX, frameY - 48, 20);
        } else if (sexChoice == 1) {
            rightX--;
            g.setClip(rightX, frameY, 50, 50);
            drawImageClipped(g, contImage, rightX, frameY - 48, 20);
        }
        short iconX1 = (short) (leftX + 1);
        short iconY = (short) (frameY + 1);
        g.setClip(iconX1, iconY, 48, 48);
        drawImageClipped(g, contImage, iconX1, iconY, 20);
        g.setClip(iconX1 + 14, iconY + 15, 11, 11);
        drawImageClipped(g, contImage, iconX1 + 14 - 49, iconY + 15 - 12, 20);
        short iconX2 = (short) (rightX + 1);
        g.setClip(iconX2, iconY, 48, 48);
        drawImageClipped(g, contImage, iconX2, iconY, 20);
        g.setClip(iconX2 + 14, iconY + 15, 11, 11);
        drawImageClipped(g, contImage, iconX2 + 14 - 49, iconY + 15, 20);
    }

    /**
     * Screen 5 shows three class icons in a row and two more centred under the gaps, a frame
     * around the chosen one, and the panel text matching the choice.
     */
    private void drawClassSelect(Graphics g) {
        drawImageClipped(g, splashImage, offsetX, offsetY, 20);
        if (baseWidth == 176) {
            boxWidth[0] = (short) (baseWidth - 20);
            boxHeight[0] = 90;
        } else {
            boxWidth[0] = (short) (baseWidth - 40);
            boxHeight[0] = (short) (baseHeight * 100 / 208 * 90 / 100);
        }
        boxX[0] = (short) ((screenWidth - boxWidth[0]) / 2);
        if (baseWidth == 176) {
            boxY[0] = (short) (offsetY + 10);
        } else {
            boxY[0] = (short) (offsetY + 15);
        }
        // gap splits the width left after three 32-pixel icons into four parts. For example, 176
        // wide gives gap 20, row icons at offsetX + 20, 72 and 124, and second-row icons at
        // offsetX + 46 and 98.
        short gap = (short) ((screenWidth - 96) / 4);
        short iconY;
        if (baseWidth == 176) {
            iconY = (short) (boxY[0] + boxHeight[0] + 10);
        } else {
            iconY = (short) (boxY[0] + boxHeight[0] + 20);
        }
        g.setClip(offsetX + gap, iconY, 32, 32);
        drawImageClipped(g, workImage, offsetX + gap, iconY, 20);
        g.setClip(offsetX + 2 * gap + 32, iconY, 32, 32);
        drawImageClipped(g, workImage, offsetX + 2 * gap + 32 - 96, iconY, 20);
        g.setClip(offsetX + 3 * gap + 64, iconY, 32, 32);
        // The third icon's source cell depends on sexChoice, matching the sex-specific panel text
        // shown for classChoice 2.
        if (sexChoice == 0) {
            drawImageClipped(g, workImage, offsetX + 3 * gap + 64 - 64, iconY, 20);
        } else if (sexChoice == 1) {
            drawImageClipped(g, workImage, offsetX + 3 * gap + 64 - 32, iconY, 20);
        }
        g.setClip(offsetX + gap + 32 + gap / 2 - 16, iconY + 32 + 3, 32, 32);
        drawImageClipped(g, workImage, offsetX + gap + 32 + gap / 2 - 16 - 128, iconY + 32 + 3, 20);
        g.setClip(offsetX + 2 * gap + 64 + gap / 2 - 16, iconY + 32 + 3, 32, 32);
        drawImageClipped(g, workImage, offsetX + 2 * gap + 64 + gap / 2 - 16 - 160, iconY + 32 + 3, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        short cursorX = 0;
        short cursorTop = 0;
        if (classChoice == 0) {
            cursorX = (short) (offsetX + gap);
            cursorTop = iconY;
            drawPanel(0, g, boxX[0], boxY[0], boxWidth[0], boxHeight[0], strings[35], new StringBuffer().append(strings[36]).append("\n").toString(), (byte) 1);
        } else if (classChoice == 1) {
            cursorX = (short) (offsetX + 2 * gap + 32);
            cursorTop = iconY;
            drawPanel(0, g, boxX[0], boxY[0], boxWidth[0], boxHeight[0], strings[37], new StringBuffer().append(strings[38]).append("\n").toString(), (byte) 1);
        } else if (classChoice == 2) {
            cursorX = (short) (offsetX + 3 * gap + 64);
            cursorTop = iconY;
            if (sexChoice == 0) {
                drawPanel(0, g, boxX[0], boxY[0], boxWidth[0], boxHeight[0], strings[39], new StringBuffer().append(strings[40]).append("\n").toString(), (byte) 1);
            } else if (sexChoice == 1) {
                drawPanel(0, g, boxX[0], boxY[0], boxWidth[0], boxHeight[0], strings[41], new StringBuffer().append(strings[42]).append("\n").toString(), (byte) 1);
            }
        } else if (classChoice == 3) {
            cursorX = (short) (offsetX + gap + 32 + gap / 2 - 16);
            cursorTop = (short) (iconY + 32 + 3);
            drawPanel(0, g, boxX[0], boxY[0], boxWidth[0], boxHeight[0], strings[43], new StringBuffer().append(strings[44]).append("\n").toString(), (byte) 1);
        } else if (classChoice == 4) {
            cursorX = (short) (offsetX + 2 * gap + 64 + gap / 2 - 16);
            cursorTop = (short) (iconY + 32 + 3);
            drawPanel(0, g, boxX[0], boxY[0], boxWidth[0], boxHeight[0], strings[45], new StringBuffer().append(strings[46]).append("\n").toString(), (byte) 1);
        }
        short frameX = (short) (cursorX + 1);
        g.setClip(frameX, cursorTop, 32, 32);
        drawImageClipped(g, workImage, frameX - 192, cursorTop, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Screen 6 shows a titled panel, two camp pictures left and right of centre, and the bobbing
     * cursor over campChoice. Which pictures appear depends on whether the selected slot's mode
     * equals strings[48].
     */
    private void drawCampSelect(Graphics g) {
        drawImageClipped(g, splashImage, offsetX, offsetY, 20);
        if (baseWidth == 176) {
            boxWidth[0] = (short) (baseWidth - 20);
        } else {
            boxWidth[0] = (short) (baseWidth - 40);
        }
        boxHeight[0] = 40;
        boxX[0] = (short) ((screenWidth - boxWidth[0]) / 2);
        boxY[0] = 0;
        if (baseWidth == 176) {
            boxY[0] = (short) (offsetY + 10);
        } else {
            boxY[0] = (short) (offsetY + 15);
        }
        drawPanel(0, g, boxX[0], boxY[0], boxWidth[0], boxHeight[0], strings[47], null, (byte) 1);
        short leftX = (short) (screenWidth / 2 - 32 - 15);
        short rightX = (short) (screenWidth / 2 + 15);
        if (modes[selectedIndex].equals(strings[48])) {
            g.setClip(leftX - 3, rowY + 1, 38, 37);
            drawImageClipped(g, lifeImage, leftX - 3, rowY + 1, 20);
            g.setClip(leftX, rowY, 31, 29);
            drawImageClipped(g, tipHeadImage, leftX - 32, rowY, 20);
            g.setClip(rightX - 2, rowY + 1, 38, 37);
            drawImageClipped(g, lifeImage, rightX - 2, rowY + 1, 20);
            g.setClip(rightX, rowY, 32, 33);
            drawImageClipped(g, tipHeadImage, rightX, rowY, 20);
        } else {
            g.setClip(leftX - 3, rowY + 1, 38, 37);
            drawImageClipped(g, lifeImage, leftX - 3, rowY + 1, 20);
            g.setClip(leftX, rowY, 30, 29);
            drawImageClipped(g, tipHeadImage, leftX - 63, rowY, 20);
            g.setClip(rightX - 2, rowY + 1, 38, 37);
            drawImageClipped(g, lifeImage, rightX - 2, rowY + 1, 20);
            g.setClip(rightX, rowY, 33, 29);
            drawImageClipped(g, tipHeadImage, rightX - 94, rowY, 20);
        }
        if (campChoice == 0) {
            selectX2 = (short) (leftX + 7);
        } else if (campChoice == 1) {
            selectX2 = (short) (rightX + 9);
        }
        g.setClip(selectX2, selectY2, 17, 25);
        drawImageClipped(g, ui01Image, selectX2 - 14, selectY2, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Screen 7 shows a titled panel, then the 151x89 list background 125 pixels above the bottom,
     * the highlight bar at cursorY, and the server names centred in rows 22 pixels apart, with the
     * selected one in a different colour. For example, on a 208-pixel screen the background starts
     * at 83 and the first name at 98.
     */
    private void drawServerSelect(Graphics g) {
        drawImageClipped(g, splashImage, offsetX, offsetY, 20);
        short w = 0;
        if (baseWidth == 176) {
            w = (short) (baseWidth - 20);
        } else {
            w = (short) (baseWidth - 40);
        }
        short x = (short) ((screenWidth - w) / 2);
        short y = 0;
        if (baseWidth == 176) {
            y = (short) (offsetY + 10);
        } else {
            y = (short) (offsetY + 15);
        }
        drawPanel(0, g, x, y, w, (short) 40, strings[49], null, (byte) 1);
        int bgX = (screenWidth - 151) / 2;
        int bgY = screenHeight - 125;
        g.setClip(bgX, bgY, 151, 89);
        drawImageClipped(g, serverListImage, bgX, bgY, 20);
        if (serverNames != null) {
            g.setClip(bgX + 23, cursorY, 106, 20);
            // The highlight bar is the 106x20 area taken from 89 pixels down in the same image.
            g.drawImage(serverListImage, bgX + 23, cursorY - 89, 20);
            g.setClip(offsetX, offsetY, screenWidth, screenHeight);
            int count = serverNames.length;
            short textY = (short) (screenHeight - 125 + 14 + 1);
            int i = 0;
            while (i < count) {
                int textX = (screenWidth - smallFont.stringWidth(serverNames[i])) / 2;
                if (serverIndex == i) {
                    g.setColor(16777215);
                } else {
                    g.setColor(0);
                }
                g.drawString(serverNames[i], textX, textY + 22 * i, 20);
                i++;
            }
        }
    }

    /**
     * Screen -3 draws the slot row as on screen 2 with a titled panel over it, then a vertically
     * centred two-row box. Its rows show strings[52] and strings[51], and the row at optionIndex
     * is drawn in the highlight colour.
     */
    private void drawServerLogin(Graphics g) {
        drawImageClipped(g, splashImage, offsetX, offsetY, 20);
        short x1 = (short) (offsetX + columnWidth);
        short x2 = (short) (offsetX + 2 * columnWidth + 30);
        short x3 = (short) (offsetX + 3 * columnWidth + 60);
        if (selectedIndex == 0) {
            selectX = (short) (x1 + 8);
        } else if (selectedIndex == 1) {
            selectX = (short) (x2 + 8);
        } else if (selectedIndex == 2) {
            selectX = (short) (x3 + 8);
        }
        g.setClip(selectX, selectY + 20, 17, 25);
        drawImageClipped(g, ui01Image, selectX - 14, selectY + 20, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawImageClipped(g, stoneImage, x1, rowY + 26 + 20, 20);
        if (owned[0]) {
            // clientMode 2 draws avatars through Graphics.drawImage directly, while other modes go
            // through drawImageClipped.
            if (GameProc.clientMode == 2) {
                g.drawImage(avatars[0], x1 - 6, rowY + 20, 20);
            } else {
                drawImageClipped(g, avatars[0], x1 - 6, rowY + 20, 20);
            }
        }
        drawImageClipped(g, stoneImage, x2, rowY + 26 + 20, 20);
        if (owned[1]) {
            if (GameProc.clientMode == 2) {
                g.drawImage(avatars[1], x2 - 6, rowY + 20, 20);
            } else {
                drawImageClipped(g, avatars[1], x2 - 6, rowY + 20, 20);
            }
        }
        drawImageClipped(g, stoneImage, x3, rowY + 26 + 20, 20);
        if (owned[2]) {
            if (GameProc.clientMode == 2) {
                g.drawImage(avatars[2], x3 - 6, rowY + 20, 20);
            } else {
                drawImageClipped(g, avatars[2], x3 - 6, rowY + 20, 20);
            }
        }
        if (GameProc.clientMode != 1) {
            g.setColor(47104);
            g.fillRect(0, footerY - 1, screenWidth, screenHeight - footerY + 1);
            g.setColor(16776960);
            g.drawString(footerLeft, footerLeftX, footerY, 20);
            g.drawString(footerRight, footerRightX, footerRightY, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (GameProc.clientMode == 1 && MenuState.currentState != 91 && !MenuState.stateFlags[2]) {
            drawNameBar(g, MenuState.originX, MenuState.bottomY, strings[30], MenuState.leftPressed);
        }
        if (baseWidth == 176) {
            boxWidth[0] = (short) (baseWidth - 20);
        } else {
            boxWidth[0] = (short) (baseWidth - 40);
        }
        boxHeight[0] = 40;
        boxX[0] = (short) ((screenWidth - boxWidth[0]) / 2);
        if (baseWidth == 176) {
            boxY[0] = (short) (offsetY + 10);
        } else {
            boxY[0] = (short) (offsetY + 15);
        }
        drawPanel(0, g, boxX[0], boxY[0], boxWidth[0], boxHeight[0], strings[50], null, (byte) 1);
        int bgX1 = (screenWidth - 151) / 2;
        // The box is centred vertically; its rows start 15 pixels below its top and are 20 apart,
        // matching the cursorY values set for optionIndex.
        int bgY1 = (screenHeight - 89) / 2;
        g.setClip(bgX1, bgY1, 151, 89);
        drawImageClipped(g, serverListImage, bgX1, bgY1, 20);
        g.setClip(bgX1 + 23, cursorY, 106, 20);
        g.drawImage(serverListImage, bgX1 + 23, cursorY - 89, 20);
        g.setClip(offsetX, offsetY, screenWidth, screenHeight);
        int textY1 = (screenHeight - 89) / 2 + 14 + 1;
        int textX1 = (screenWidth - smallFont.stringWidth(strings[52])) / 2;
        if (optionIndex == 0) {
            g.setColor(16777215);
        } else {
            g.setColor(0);
        }
        g.drawString(strings[52], textX1, textY1, 20);
        int textX2 = (screenWidth - smallFont.stringWidth(strings[51])) / 2;
        if (optionIndex == 1) {
            g.setColor(16777215);
        } else {
            g.setColor(0);
        }
        g.drawString(strings[51], textX2, textY1 + 20, 20);
    }

    /**
     * Draws the message panel (panel 1, style 0) when the top layer flag is set, then only the
     * soft keys of the highest raised layer. The loop checks layers 2, 1 and 0 and returns after
     * the first one found, so lower layers' buttons stay hidden. A key code of 0 means that side
     * has no button.
     */
    private void drawMessagePanel(Graphics g) {
        if (MenuState.stateFlags[2]) {
            boxWidth[1] = (short) (baseWidth - 40);
            boxHeight[1] = (short) (baseHeight - 80);
            boxX[1] = (short) ((screenWidth - boxWidth[1]) / 2);
            boxY[1] = (short) ((screenHeight - boxHeight[1]) / 2);
            drawPanel(1, g, boxX[1], boxY[1], boxWidth[1], boxHeight[1], null, MenuState.statusMessage, (byte) 0);
        }
        for (short idx = 2; idx >= 0; idx = (short) (idx - 1)) {
            if (MenuState.stateFlags[idx]) {
                if (MenuState.leftSoftKeyCode[idx] != 0) {
                    drawNameBar(g, MenuState.originX, MenuState.bottomY, MenuState.leftSoftKeyText[idx], MenuState.leftPressed);
                }
                if (MenuState.rightSoftKeyCode[idx] != 0) {
                    drawNameBar(g, MenuState.rightX, MenuState.menuY, MenuState.rightSoftKeyText[idx], MenuState.rightPressed);
                }
                return;
            }
        }
    }

    /**
     * Draws a soft-key button and its two-character label from word02Image, a grid of cells
     * softKeyMargin pixels square. Each recognised label picks a row from 0 to 4 and a column
     * pair, 0-1 or 2-3; for example, strings[56] uses row 1, columns 2 and 3. strings[30] instead
     * draws the separate centre button at the bottom using row 5, with its pressed look following
     * dragging.
     */
    public static void drawNameBar(Graphics g, short x, short y, String label, boolean pressed) {
        // Buttons at x below 30 are on the left and drawn as a fixed 53x29 image; others use
        // MenuState's button size, and their label is 16 pixels further right.
        if (x < 30) {
            g.setClip(x, y, 53, 29);
            drawImageClipped(g, buttonImage01, x, y, 20);
        } else {
            GameScreen.drawClipped(g, x, y, buttonImage01, 0, 0, MenuState.rightMargin, MenuState.bottomMargin);
        }
        short tx = 0;
        short ty = 0;
        if (x < 30) {
            tx = (short) (x + 6);
        } else {
            tx = (short) (x + 22);
        }
        ty = (short) (y + 11);
        // Other buttons show a 25x12 backing from buttonImage01 at source x 53, taken 12 pixels
        // lower when pressed.
        g.setClip(tx, ty, 25, 12);
        if (!pressed && !label.equals(strings[30])) {
            drawImageClipped(g, buttonImage01, tx - 53, ty, 20);
        } else if (pressed && !label.equals(strings[30])) {
            drawImageClipped(g, buttonImage01, tx - 53, ty - 12, 20);
        }
        short iconX1 = 0;
        if (x < 30) {
            iconX1 = (short) (x + 7);
        } else {
            iconX1 = (short) (x + 23);
        }
        short iconX2 = (short) (iconX1 + 12);
        short iconY2 = (short) (y + 11);
        if (label.equals(strings[53])) {
            g.setClip(iconX1, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX1, iconY2, 20);
            g.setClip(iconX2, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX2 - MenuState.softKeyMargin, iconY2, 20);
        } else if (label.equals(strings[54])) {
            g.setClip(iconX1, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX1 - 2 * MenuState.softKeyMargin, iconY2, 20);
            g.setClip(iconX2, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX2 - 3 * MenuState.softKeyMargin, iconY2, 20);
        } else if (label.equals(strings[55])) {
            g.setClip(iconX1, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX1, iconY2 - MenuState.softKeyMargin, 20);
            g.setClip(iconX2, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX2 - MenuState.softKeyMargin, iconY2 - MenuState.softKeyMargin, 20);
        } else if (label.equals(strings[56])) {
            g.setClip(iconX1, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX1 - 2 * MenuState.softKeyMargin, iconY2 - MenuState.softKeyMargin, 20);
            g.setClip(iconX2, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX2 - 3 * MenuState.softKeyMargin, iconY2 - MenuState.softKeyMargin, 20);
        } else if (label.equals(strings[57])) {
            g.setClip(iconX1, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX1, iconY2 - 2 * MenuState.softKeyMargin, 20);
            g.setClip(iconX2, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX2 - MenuState.softKeyMargin, iconY2 - 2 * MenuState.softKeyMargin, 20);
        } else if (label.equals(strings[58])) {
            g.setClip(iconX1, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX1 - 2 * MenuState.softKeyMargin, iconY2 - 2 * MenuState.softKeyMargin, 20);
            g.setClip(iconX2, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX2 - 3 * MenuState.softKeyMargin, iconY2 - 2 * MenuState.softKeyMargin, 20);
        } else if (label.equals(strings[59])) {
            g.setClip(iconX1, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX1, iconY2 - 3 * MenuState.softKeyMargin, 20);
            g.setClip(iconX2, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX2 - MenuState.softKeyMargin, iconY2 - 3 * MenuState.softKeyMargin, 20);
        } else if (label.equals(strings[60])) {
            g.setClip(iconX1, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX1 - 2 * MenuState.softKeyMargin, iconY2 - 3 * MenuState.softKeyMargin, 20);
            g.setClip(iconX2, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX2 - 3 * MenuState.softKeyMargin, iconY2 - 3 * MenuState.softKeyMargin, 20);
        } else if (label.equals(strings[61])) {
            g.setClip(iconX1, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX1, iconY2 - 4 * MenuState.softKeyMargin, 20);
            g.setClip(iconX2, iconY2, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, iconX2 - MenuState.softKeyMargin, iconY2 - 4 * MenuState.softKeyMargin, 20);
        } else if (label.equals(strings[30])) {
            short sx = (short) ((screenWidth - 31) / 2);
            short sy = (short) (screenHeight - 29);
            g.setClip(sx, sy, 31, 19);
            drawImageClipped(g, buttonImage02, sx, sy, 20);
            tx = (short) (sx + 3);
            ty = (short) (sy + 4);
            g.setClip(tx, ty, 25, 12);
            if (!dragging) {
                drawImageClipped(g, buttonImage01, tx - 53, ty, 20);
            } else {
                drawImageClipped(g, buttonImage01, tx - 53, ty - 12, 20);
            }
            short qx1 = (short) (tx + 1);
            short qx2 = (short) (qx1 + 12);
            g.setClip(qx1, ty, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, qx1, ty - 5 * MenuState.softKeyMargin, 20);
            g.setClip(qx2, ty, MenuState.softKeyMargin, MenuState.softKeyMargin);
            drawImageClipped(g, word02Image, qx2 - MenuState.softKeyMargin, ty - 5 * MenuState.softKeyMargin, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws three 10x10 status cells centred at the top, each showing cell n of pinImage for its
     * NetClient value n: latencyLevel, queueLevel and connState. For example, a value of 2 shifts
     * the image 20 pixels left under the cell's clip.
     */
    public static void drawIndicators(Graphics g) {
        short x = (short) ((screenWidth - 30) / 2);
        g.setClip(x, 1, 10, 10);
        drawImageClipped(g, pinImage, x - NetClient.latencyLevel * 10, 1, 20);
        g.setClip(x + 10, 1, 10, 10);
        drawImageClipped(g, pinImage, x + 10 - NetClient.queueLevel * 10, 1, 20);
        g.setClip(x + 20, 1, 10, 10);
        drawImageClipped(g, pinImage, x + 20 - NetClient.connState * 10, 1, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // One frame of the screen's update; it schedules itself again through callSerially.
    public final void run() {
        try {
            // Once running is false nothing below runs, and the loop is not queued again.
            if (running) {
                // Keep-alive: when online and the timeout has passed since NetClient.lastTime,
                // packet 80 carrying the client type is queued, but only if no packet is waiting.
                // The timer restarts either way.
                if (online && System.currentTimeMillis() - NetClient.lastTime > NetClient.timeoutMs) {
                    NetClient.lastTime = System.currentTimeMillis();
                    if (NetClient.queue.size() == 0) {
                        DataOutputStream ds;
                        (ds = NetClient.beginPacket((short) 80)).writeUTF(new StringBuffer().append("").append(GameProc.clientType).toString());
                        NetClient.enqueuePacket();
                    }
                }
                // Forty consecutive paused frames end the game, and a single unpaused frame starts
                // the count over.
                if (GameScreen.paused) {
                    idleTicks = (byte) (idleTicks + 1);
                    if (idleTicks >= 40) {
                        GameProc.getInstance().shutdown();
                    }
                } else {
                    idleTicks = 0;
                }
                GameScreen.frameStartMs = System.currentTimeMillis();
                // While a key is held, the front panel (1 when the message layer is up, else 0)
                // scrolls 3 pixels per frame, but only if its lines overflow. Up stops at offset
                // 0. Down continues while the offset is at least the visible height minus the text
                // height; for example, visible 50 and text 78 give a bound of -28, so the offset
                // steps to -30 and stops. The thumb is clamped to its track.
                if (keyHeld) {
                    int which = 0;
                    if (MenuState.stateFlags[2]) {
                        which = 1;
                    }
                    if (lineCounts[which] * lineHeight > boxHeight[which] - titleHeights[which] - 15) {
                        switch (gameAction) {
                            case 1:
                                animTick = 4;
                                if (scrollOffset[which] < 0) {
                                    scrollOffset[which] += 3;
                                    thumbPos[which] -= scrollStep;
                                    if (thumbPos[which] < 0) {
                                        thumbPos[which] = 0;
                                    }
                                } else {
                                    scrollOffset[which] = 0;
                                    thumbPos[which] = 0;
                                }
                                break;
                            case 6:
                                animTick = 9;
                                if (scrollOffset[which] >= boxHeight[which] - titleHeights[which] - 15 - lineCounts[which] * lineHeight) {
                                    scrollOffset[which] -= 3;
                                    thumbPos[which] += scrollStep;
                                    if (thumbPos[which] > boxHeight[which] - titleHeights[which] - 15 - thumbSize[which]) {
                                        thumbPos[which] = (short) (boxHeight[which] - titleHeights[which] - 15 - thumbSize[which]);
                                    }
                                } else {
                                    thumbPos[which] = (short) (boxHeight[which] - titleHeights[which] - 15 - thumbSize[which]);
                                }
                                break;
                        }
                    }
                }
                // When introStep is exactly 36, NetClient is reset, activated and given a host and
                // path, and TileCache is activated. Packet 50 is then queued and message state 95
                // shown with strings[63].
                if (screenState == -1) {
                    if (introStep == 36) {
                        MenuState.showState((short) 0);
                        DebugLog.log(strings[62]);
                        NetClient.reset();
                        NetClient.setActive(true);
                        connecting = false;
                        GameProc.connectState = 100;
                        NetClient.setHost("203.0.113.10");
                        NetClient.setPath("/df/game");
                        TileCache.active = true;
                        NetClient.beginPacket((short) 50);
                        NetClient.enqueuePacket();
                        MenuState.showMessageState((short) 95, new StringBuffer().append(strings[63]).append("\n").toString());
                    }
                } else if (screenState != 7) {
                    if (screenState == 0) {
                        // animFrame wraps from 6 back to 1, so the overlay cycles through six
                        // cells.
                        animFrame = (byte) (animFrame + 1);
                        if (animFrame == 7) {
                            animFrame = 1;
                        }
                        // animStep runs 1, 2, 3, 3, 2, 1, 0, 0, 1, and so on: reaching 4 or -1 is
                        // undone and the direction flips.
                        if (animForward) {
                            animStep = (byte) (animStep + 1);
                            if (animStep == 4) {
                                animStep = 3;
                                animForward = false;
                            }
                        } else {
                            animStep = (byte) (animStep - 1);
                            if (animStep == -1) {
                                animStep = 0;
                                animForward = true;
                            }
                        }
                        if (blinkOn) {
                            blinkFrame = (byte) (blinkFrame + 1);
                            if (blinkFrame == 5) {
                                blinkFrame = 4;
                                blinkOn = false;
                            }
                        }
                        // The countdown acts once, on the frame where countdownStep becomes 7.
                        // Started from -1, that is the eighth frame, about 800 ms at the main
                        // menu's 100 ms sleep plus drawing time.
                        if (countingDown) {
                            countdownStep = (byte) (countdownStep + 1);
                            if (countdownStep == 7) {
                                if (menuIndex == 0) {
                                    // Entry 0 logs in with the stored strings only when
                                    // TileCache.noValue is neither 0 nor -1 and info[1] is not
                                    // "2". Packet 98 then carries info[0], info[1], the dotted
                                    // version, the client type and the client version, in that
                                    // order. Otherwise message state 90 shows strings[64].
                                    String[] info = RecordStores.loadStrings();
                                    if (TileCache.noValue != 0 && TileCache.noValue != -1 && !info[1].equals("2")) {
                                        connecting = false;
                                        NetClient.setHost("203.0.113.20:3333");
                                        NetClient.setPath("/ls/login");
                                        DataOutputStream ds;
                                        (ds = NetClient.beginPacket((short) 98)).writeUTF(info[0]);
                                        ds.writeUTF(info[1]);
                                        ds.writeUTF(new StringBuffer().append("").append(GameProc.clientHigh).append(".").append(GameProc.clientLow).append(".").append(GameProc.clientDepth).toString());
                                        ds.writeUTF(new StringBuffer().append("").append(GameProc.clientType).toString());
                                        ds.writeUTF(new StringBuffer().append("").append(GameProc.clientVersion).toString());
                                        NetClient.enqueuePacket();
                                        MenuState.showMessageState((short) 92, new StringBuffer().append(strings[65]).append("\n").toString());
                                    } else {
                                        MenuState.showMessageState((short) 90, new StringBuffer().append(strings[64]).append("\n").toString());
                                    }
                                } else if (menuIndex == 1) {
                                    // Entries 1 and 2 centre the 166-pixel input grid 115 pixels
                                    // above the bottom, pass it to RecordStores.loadProfile, and
                                    // open screens 1 and 3 respectively.
                                    int x1 = (screenWidth - 166) / 2;
                                    int y1 = screenHeight - 115;
                                    // Both rows of the input grid start as eight zeros before the
                                    // editor is set up and the stored profile is loaded into it.
                                    int[][] grid = {{0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}};
                                    editor.clearCells();
                                    editor.setup((byte) 0, (short) x1, (short) y1, grid);
                                    RecordStores.loadProfile(editor);
                                    screenState = 1;
                                    MenuState.showState((short) 1);
                                } else if (menuIndex == 2) {
                                    int x1 = (screenWidth - 166) / 2;
                                    int y1 = screenHeight - 115;
                                    int[][] grid = {{0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}};
                                    editor.clearCells();
                                    editor.setup((byte) 0, (short) x1, (short) y1, grid);
                                    RecordStores.loadProfile(editor);
                                    screenState = 3;
                                    MenuState.showState((short) 3);
                                } else if (menuIndex == 3) {
                                    // Entries 3 and 4 restart the text scroll and open screens -4
                                    // and -2; entry 5 shuts the game down.
                                    textScroll = 0;
                                    screenState = -4;
                                } else if (menuIndex == 4) {
                                    textScroll = 0;
                                    screenState = -2;
                                } else if (menuIndex == 5) {
                                    GameProc.getInstance().shutdown();
                                }
                            }
                        }
                    } else if (screenState != 1) {
                        if (screenState == 2) {
                            // The slot cursor bobs 2 pixels per frame. From rowY - 35 it moves to
                            // -33, -31 and -29; at -27 it is within 28 of rowY and jumps back to
                            // -35.
                            selectY = (short) (selectY + 2);
                            if (rowY - selectY <= 28) {
                                selectY = (short) (rowY - 35);
                            }
                        } else if (screenState != 4 && screenState != 5) {
                            if (screenState == 6) {
                                selectY2 = (short) (selectY2 + 2);
                                if (rowY - selectY2 <= 28) {
                                    selectY2 = (short) (rowY - 35);
                                }
                            }
                        }
                    }
                }
                repaint();
                // Intro frames sleep according to their step: 2000 ms at step 0, 100 ms for steps
                // 1 to 6 and 22, 500 ms for 7 and 13, 70 ms for 8 to 12 and 14 to 21, and 200 ms
                // otherwise. The step advances after the sleep.
                if (screenState == -1) {
                    int delay;
                    if (introStep == 0) {
                        delay = 2000;
                    } else if (introStep >= 1 && introStep <= 6 || introStep == 22) {
                        delay = 100;
                    } else if (introStep == 7 || introStep == 13) {
                        delay = 500;
                    } else if ((introStep >= 8 && introStep <= 12) || (introStep >= 14 && introStep <= 21)) {
                        delay = 70;
                    } else if (introStep == 22) {
                        delay = 1000;
                    } else {
                        delay = 200;
                    }
                    Thread.sleep((long) delay);
                    introStep = (byte) (introStep + 1);
                } else if (screenState == 0) {
                    Thread.sleep(100L);
                } else if (GameScreen.frameTime < 110L) {
                    Thread.sleep(110L - GameScreen.frameTime);
                }
                // callSerially queues this Runnable to run again on the event thread after pending
                // repaints. An exception thrown earlier skips this call, so the loop stops.
                GameProc.display.callSerially(this);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Strict test: points on the rectangle's edges do not count as hits, so px == rx or px == rx +
     * rw returns false.
     */
    private static boolean hitTest(int px, int py, int rx, int ry, int rw, int rh) {
        if (px <= rx || px >= rx + rw || py <= ry || py >= ry + rh) {
            return false;
        }
        return true;
    }

    /**
     * Turns taps into the key events the keypad produces. The 34x22 bottom corners press the left
     * and right soft keys, then the current screen handles the tap. A tap on the message panel's
     * arrow cells presses -1 or -2 to scroll.
     */
    public final void pointerPressed(int x, int y) {
        if (hitTest(x, y, 0, screenHeight - 22, 34, 22)) {
            keyPressed(GameProc.spareInt);
        } else if (hitTest(x, y, screenWidth - 34, screenHeight - 22, 34, 22)) {
            keyPressed(GameProc.spareValue);
        }
        byte si;
        // Main-menu hit areas are measured from offsetY. The bar centre releases the fire key, and
        // the arrow cells release -3 and -4.
        if (screenState == 0) {
            int mx = x;
            int my = y - offsetY;
            if (hitTest(mx, my, screenWidth / 2 - 39, 180, 70, 22)) {
                keyReleased(GameProc.keyFallback);
            } else if (hitTest(mx, my, screenWidth / 2 - 47 - 18, 180, 18, 18)) {
                keyReleased(-3);
            } else if (hitTest(mx, my, screenWidth / 2 + 37, 180, 18, 18)) {
                keyReleased(-4);
            }
        } else if (screenState != -2 && screenState != -4) {
            if (screenState == 1 || screenState == 3) {
                // On input-grid screens, two 15x18 arrows right of centre press -1 and -2. A tap
                // on either 80-pixel row moves the grid cursor to that row and to column (x -
                // left) / 10; for example, 35 pixels in gives column 3.
                short bx = (short) (screenWidth / 2 + 88 - 28);
                short by = (short) (screenHeight - 115 + 28);
                if (hitTest(x, y, bx, by, 15, 18)) {
                    keyPressed(-1);
                } else if (hitTest(x, y, bx, by + 18, 15, 18)) {
                    keyPressed(-2);
                } else if (hitTest(x, y, screenWidth / 2 - 29, by - 1, 80, 15)) {
                    editor.cursorRow = 0;
                    editor.cursorCol = (x - (screenWidth / 2 - 29)) / 10;
                } else if (hitTest(x, y, screenWidth / 2 - 29, by + 20, 80, 15)) {
                    editor.cursorRow = 1;
                    editor.cursorCol = (x - (screenWidth / 2 - 29)) / 10;
                }
            } else if (screenState == 7) {
                // The row is (y - (screenHeight - 111)) / 22, accepted only when it is below the
                // number of servers. For example, 50 pixels below the list top selects row 2.
                if (hitTest(x, y, screenWidth / 2 - 53, screenHeight - 111, 102, 66) && (si = (byte) ((y - (screenHeight - 111)) / 22)) < serverNames.length) {
                    serverIndex = si;
                    cursorY = (short) (screenHeight - 111 + si * 22);
                }
            } else if (screenState == 2) {
                if (hitTest(x, y, 0, 180, screenWidth, 100)) {
                    // Each slot takes a third of the screen width; for example, at 176 wide x 130
                    // gives 130 / 58 = 2.
                    selectedIndex = (byte) (x / (screenWidth / 3));
                }
            } else if (screenState == 4) {
                // The two sex icons use fixed, unscaled coordinates, each 74 pixels wide starting
                // at x 42.
                if (hitTest(x, y, 42, 164, 148, 66)) {
                    sexChoice = (short) ((x - 42) / 74);
                }
            } else if (screenState == 5) {
                // Class and camp icons are tested at fixed screen coordinates, not offset by the
                // design area.
                if (hitTest(x, y, 36, 172, 34, 33)) {
                    classChoice = 0;
                } else if (hitTest(x, y, 104, 172, 34, 33)) {
                    classChoice = 1;
                } else if (hitTest(x, y, 172, 172, 34, 33)) {
                    classChoice = 2;
                } else if (hitTest(x, y, 70, 205, 34, 33)) {
                    classChoice = 3;
                } else if (hitTest(x, y, 138, 205, 34, 33)) {
                    classChoice = 4;
                }
            } else if (screenState == 6) {
                if (hitTest(x, y, 70, 206, 37, 37)) {
                    campChoice = 0;
                } else if (hitTest(x, y, 134, 206, 37, 37)) {
                    campChoice = 1;
                }
            } else if (screenState == -3 && hitTest(x, y, screenWidth / 2 - 53, (screenHeight - 89) / 2 + 14, 104, 40)) {
                optionIndex = (byte) ((y - ((screenHeight - 89) / 2 + 14)) / 20);
                cursorY = (short) ((screenHeight - 89) / 2 + 14 + 20 * optionIndex);
            }
        } else {
            // Any tap on the help or about screen returns to the main menu and restarts the bar
            // animation without a countdown.
            screenState = 0;
            MenuState.showState((short) 0);
            blinkOn = true;
            blinkFrame = 0;
            countingDown = false;
        }
        // The message-panel arrows use the scroll-bar position that drawPanel last stored.
        if (MenuState.stateFlags[2]) {
            if (hitTest(x, y, scrollBarX, scrollBarY, 15, 18)) {
                keyPressed(-1);
            } else if (hitTest(x, y, scrollBarX, scrollBarY + 18, 15, 18)) {
                keyPressed(-2);
            }
        }
    }

    /**
     * Releases what pointerPressed pressed: the soft-key corners, and the editor and message-panel
     * arrows, which pass UP (1) and DOWN (6) to the editor. On screen 2, the centre bottom button
     * is released as raw key 48. dragging is always cleared.
     */
    public final void pointerReleased(int x, int y) {
        if (hitTest(x, y, 0, screenHeight - 22, 34, 22)) {
            keyReleased(GameProc.spareInt);
        } else if (hitTest(x, y, screenWidth - 34, screenHeight - 22, 34, 22)) {
            keyReleased(GameProc.spareValue);
        }
        if (screenState != 1 && screenState != 3) {
            if (screenState == 2 && hitTest(x, y, screenWidth / 2 - 27, screenHeight - 29, 53, 29)) {
                keyReleased(48);
            }
        } else {
            short bx = (short) (screenWidth / 2 + 88 - 28);
            short by = (short) (screenHeight - 115 + 28);
            if (hitTest(x, y, bx, by, 15, 18)) {
                editor.onKeyReleased(1);
            } else if (hitTest(x, y, bx, by + 18, 15, 18)) {
                editor.onKeyReleased(6);
            }
        }
        if (MenuState.stateFlags[2]) {
            if (hitTest(x, y, scrollBarX, scrollBarY, 15, 18)) {
                editor.onKeyReleased(1);
                keyReleased(-1);
            } else if (hitTest(x, y, scrollBarX, scrollBarY + 18, 15, 18)) {
                editor.onKeyReleased(6);
                keyReleased(-2);
            }
        }
        dragging = false;
    }

    /**
     * Binds the soft keys from the first keyMap row whose first or second column matches the
     * pressed key; that row gives the left soft, right soft and fire codes. For example, a row {a,
     * b, c} and a press of b set spareInt to a, spareValue to b and keyFallback to c. keyMap is
     * then dropped and binding ends; a key found in no row leaves binding pending.
     */
    private void bindGameKey(int key) {
        int i = 0;
        while (i < GameProc.keyMap.length) {
            if (key == GameProc.keyMap[i][0] || key == GameProc.keyMap[i][1]) {
                GameProc.spareInt = GameProc.keyMap[i][0];
                GameProc.spareValue = GameProc.keyMap[i][1];
                GameProc.keyFallback = (short) GameProc.keyMap[i][2];
                System.out.println(new StringBuffer().append("getkeycode   ").append(i).toString());
                GameProc.keyMap = (int[][]) null;
                awaitingKeyBind = false;
                return;
            }
            i++;
        }
    }

    /**
     * Records the press for held-key scrolling, binds soft keys on first use, and marks soft keys
     * as pressed for drawing. The right soft key cancels a pending request in state 91 or a
     * running countdown in state 90. Keys reach the editor only on screens 1, 3 and 17, and only
     * while the base layer (flag 0) is the only one up.
     */
    public final void keyPressed(int key) {
        keyHeld = true;
        if (awaitingKeyBind) {
            bindGameKey(key);
        }
        switch (mapKey(key)) {
            case -7:
                MenuState.rightPressed = true;
                if (MenuState.currentState == 91) {
                    NetClient.retryPending = false;
                    NetClient.cancel();
                    // countdownStep goes back to -1 so a later confirmation starts the count from
                    // the beginning.
                    if (countingDown) {
                        countingDown = false;
                        countdownStep = (byte) -1;
                    }
                } else if (MenuState.currentState == 90 && countingDown) {
                    countingDown = false;
                    countdownStep = (byte) -1;
                }
                break;
            case -6:
            case -5:
                MenuState.leftPressed = true;
                break;
        }
        gameAction = (short) getGameAction(key);
        if (!MenuState.stateFlags[2] && !MenuState.stateFlags[1] && MenuState.stateFlags[0] && screenState != 0) {
            if (screenState == 1 || screenState == 3 || screenState == 17) {
                gameAction = (short) getGameAction(key);
                editor.onKeyPressed(gameAction, key);
            }
        }
        repaint();
    }

    /**
     * ui.png is drawn directly, and every other image goes through drawImageAt.
     */
    private static void drawImageClipped(Graphics g, Image img, int x, int y, int anchor) {
        if (img == uiImage) {
            g.drawImage(img, x, y, anchor);
        } else {
            drawImageAt(g, img, x, y, anchor);
        }
    }

    /**
     * Handles a key release, where nearly all actions happen. Game actions (1 up, 2 left, 5 right,
     * 6 down) are read only for non-soft keys; soft keys arrive as -5 fire, -6 left and -7 right
     * through mapKey. Layers are checked top down: the message layer (flag 2) and layer 1 consume
     * the release, and only the base layer (flag 0) reaches the per-screen branches, each of which
     * returns.
     */
    public final void keyReleased(int key) {
        // A soft-key release whose press this canvas never saw (a Form's command took the press)
        // does nothing.
        if (!keyHeld && (mapKey(key) == -6 || mapKey(key) == -7)) {
            return;
        }
        keyHeld = false;
        short gameAct = 0;
        if (mapKey(key) != -5 && mapKey(key) != -6 && mapKey(key) != -7) {
            gameAct = (short) getGameAction(key);
        }
        // Only the latest raw key code is kept, through addMessage.
        addMessage(new StringBuffer().append("").append(key).toString());
        switch (gameAct) {
            case 1:
            case 6:
                // An up or down release while panel 0 overflows starts the thumb highlight.
                if (!scrollPending) {
                    if (lineCounts[0] * lineHeight > boxHeight[0] - 15 - titleHeights[0]) {
                        scrollPending = true;
                    }
                }
                break;
        }
        switch (mapKey(key)) {
            case -7:
                MenuState.rightPressed = false;
                break;
            case -6:
            case -5:
                MenuState.leftPressed = false;
                break;
        }
        if (MenuState.stateFlags[2]) {
            switch (mapKey(key)) {
                case -7:
                    // The right soft key closes the message in state 94, or when the layer's right
                    // key code is 4.
                    if (MenuState.currentState == 94) {
                        MenuState.resumeState();
                    } else if (MenuState.rightSoftKeyCode[2] == 4) {
                        MenuState.resumeState();
                    }
                    break;
                case -6:
                case -5:
                    // In state 94 the left soft key opens downloadUrl, releases this screen and
                    // shuts down. A failure simply returns.
                    if (MenuState.currentState == 94) {
                        try {
                            GameProc.getInstance().platformRequest(downloadUrl);
                            releaseResources();
                            GameProc.getInstance().shutdown();
                            return;
                        } catch (Exception err) {
                            return;
                        }
                    } else if (screenState == 2) {
                        // On the slot screen, a left key code of 3 shows message state 90 and then
                        // sends packet 104 with the slot's player id and the client type.
                        if (MenuState.leftSoftKeyCode[2] == 3) {
                            MenuState.showMessageState((short) 90, new StringBuffer().append(strings[66]).append("\n").toString());
                            try {
                                DataOutputStream ds;
                                (ds = NetClient.beginPacket((short) 104)).writeInt(playerIds[selectedIndex]);
                                ds.writeUTF(new StringBuffer().append("").append(GameProc.clientType).toString());
                                NetClient.enqueuePacket();
                            } catch (IOException err2) {
                                err2.printStackTrace();
                            }
                        }
                    }
                    break;
            }
            return;
        }
        if (MenuState.stateFlags[1]) {
            return;
        }
        if (MenuState.stateFlags[0]) {
            // Main menu: left and right move between entries 0 and 5 without wrapping, restart the
            // bar at frame 0, and cancel any countdown. Confirming starts the countdown only when
            // the bar is fully open (blinkFrame 4).
            if (screenState == 0) {
                switch (gameAct) {
                    case 2:
                        if (menuIndex > 0) {
                            menuIndex--;
                            blinkOn = true;
                            blinkFrame = 0;
                            countingDown = false;
                        }
                        break;
                    case 5:
                        if (menuIndex < 5) {
                            menuIndex++;
                            blinkOn = true;
                            blinkFrame = 0;
                            countingDown = false;
                        }
                        break;
                }
                switch (mapKey(key)) {
                    case -6:
                    case -5:
                        MenuState.leftPressed = false;
                        if (blinkFrame == 4) {
                            countingDown = true;
                            countdownStep = (byte) -1;
                        }
                        break;
                }
                return;
            }
            if (screenState == 17) {
                editor.onKeyReleased(gameAct);
                switch (mapKey(key)) {
                    case -6:
                    case -5:
                        // Screen 17 accepts only input whose first row starts with '3' or '5'. It
                        // then resets the network, sets a login host and path, and queues packet
                        // 98 with the version digits joined without dots, the client type and the
                        // client version.
                        if (editor.getRowText(0).charAt(0) != '3' && editor.getRowText(0).charAt(0) != '5') {
                            MenuState.showMessageState((short) 90, new StringBuffer().append(strings[67]).append("\n").toString());
                        } else {
                            try {
                                NetClient.reset();
                                NetClient.setActive(true);
                                NetClient.setHost("192.168.0.9:3333");
                                NetClient.setPath("/ls/login/");
                                connecting = false;
                                GameProc.connectState = 100;
                                DataOutputStream ds;
                                (ds = NetClient.beginPacket((short) 98)).writeUTF(new StringBuffer().append("").append(GameProc.clientHigh).append(GameProc.clientLow).append(GameProc.clientDepth).toString());
                                ds.writeUTF(new StringBuffer().append("").append(GameProc.clientType).toString());
                                ds.writeUTF(new StringBuffer().append("").append(GameProc.clientVersion).toString());
                                NetClient.enqueuePacket();
                                MenuState.showMessageState((short) 92, new StringBuffer().append(strings[65]).append("\n").toString());
                            } catch (IOException err2) {
                                MenuState.showMessageState((short) 90, new StringBuffer().append(strings[68]).append("\n").toString());
                                err2.printStackTrace();
                            }
                            break;
                        }
                }
                return;
            }
            if (screenState == 3) {
                editor.onKeyReleased(gameAct);
                switch (mapKey(key)) {
                    case -7:
                        screenState = 0;
                        MenuState.showState((short) 0);
                        blinkOn = true;
                        blinkFrame = 0;
                        countingDown = false;
                        break;
                    case -6:
                    case -5:
                        // Screen 3 saves the two rows and the profile first, then builds packet
                        // 100 in this order: info[0] (or "3" when TileCache.noValue is -1),
                        // info[1], the dotted version, the client type, the client version, and
                        // the two row texts. The console shows the first row and a mask in place
                        // of the second.
                        serverName = editor.getRowText(0);
                        serverAddress = editor.getRowText(1);
                        RecordStores.saveProfile(editor, null, null);
                        try {
                            connecting = false;
                            NetClient.setHost("203.0.113.20:3333");
                            NetClient.setPath("/ls/login");
                            GameProc.connectState = 100;
                            DataOutputStream ds = NetClient.beginPacket((short) 100);
                            String[] info = RecordStores.loadStrings();
                            if (TileCache.noValue == -1) {
                                ds.writeUTF("3");
                            } else {
                                ds.writeUTF(info[0]);
                            }
                            ds.writeUTF(info[1]);
                            ds.writeUTF(new StringBuffer().append("").append(GameProc.clientHigh).append(".").append(GameProc.clientLow).append(".").append(GameProc.clientDepth).toString());
                            ds.writeUTF(new StringBuffer().append("").append(GameProc.clientType).toString());
                            ds.writeUTF(new StringBuffer().append("").append(GameProc.clientVersion).toString());
                            ds.writeUTF(serverName);
                            System.out.println(new StringBuffer().append("sname:").append(serverName).toString());
                            ds.writeUTF(serverAddress);
                            System.out.println("spaw:****");
                            NetClient.enqueuePacket();
                            MenuState.showMessageState((short) 92, new StringBuffer().append(strings[79]).append("\n").toString());
                        } catch (IOException err2) {
                            MenuState.showMessageState((short) 90, new StringBuffer().append(strings[68]).append("\n").toString());
                            err2.printStackTrace();
                        }
                        break;
                }
                return;
            }
            if (screenState == 7) {
                switch (mapKey(key)) {
                    // The right soft key leaves the server list: it queues packet 105, stops
                    // keep-alives by clearing online, and returns to the main menu.
                    case -7:
                        try {
                            NetClient.beginPacket((short) 105);
                            NetClient.enqueuePacket();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        online = false;
                        screenState = 0;
                        MenuState.showState((short) 0);
                        blinkOn = true;
                        blinkFrame = 0;
                        countingDown = false;
                        break;
                    case -6:
                    case -5:
                        // Only servers marked open send packet 102, which holds the server id, a
                        // byte 3 and the client type. Closed servers ignore the key.
                        if (serverOpen[serverIndex]) {
                            try {
                                DataOutputStream ds;
                                (ds = NetClient.beginPacket((short) 102)).writeShort(serverIdList[serverIndex]);
                                DebugLog.log(new StringBuffer().append("srvid:").append(serverIdList[serverIndex]).toString());
                                ds.writeByte(3);
                                ds.writeUTF(new StringBuffer().append("").append(GameProc.clientType).toString());
                                NetClient.enqueuePacket();
                                MenuState.showMessageState((short) 92, new StringBuffer().append(strings[69]).append("\n").toString());
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        }
                        break;
                }
                // Up and down wrap around. For example, with 4 servers, up from row 0 moves to row
                // 3 and sets cursorY to screenHeight - 111 + 66.
                switch (gameAct) {
                    case 1:
                        if (serverIndex > 0) {
                            serverIndex = (byte) (serverIndex - 1);
                            cursorY = (short) (cursorY - 22);
                        } else if (serverIndex == 0) {
                            serverIndex = (byte) (serverNames.length - 1);
                            cursorY = (short) (screenHeight - 125 + 14 + (serverNames.length - 1) * 22);
                        }
                        break;
                    case 6:
                        if (serverIndex < serverNames.length - 1) {
                            serverIndex = (byte) (serverIndex + 1);
                            cursorY = (short) (cursorY + 22);
                        } else if (serverIndex == serverNames.length - 1) {
                            serverIndex = (byte) 0;
                            cursorY = (short) (screenHeight - 125 + 14);
                        }
                        break;
                }
                return;
            }
            // On screen -3, the right soft key and option 1 both return to the slots. Option 0
            // sends packet 106 with the slot's player id and shows message state 91.
            if (screenState == -3) {
                switch (mapKey(key)) {
                    case -7:
                        screenState = 2;
                        MenuState.showState((short) 2);
                        break;
                    case -6:
                    case -5:
                        // The second option goes back to the slots like the right soft key.
                        if (optionIndex == 1) {
                            screenState = 2;
                            MenuState.showState((short) 2);
                            break;
                        }
                        try {
                            DataOutputStream ds;
                            (ds = NetClient.beginPacket((short) 106)).writeInt(playerIds[selectedIndex]);
                            ds.writeUTF(new StringBuffer().append("").append(GameProc.clientType).toString());
                            NetClient.enqueuePacket();
                        } catch (IOException err) {
                            err.printStackTrace();
                        }
                        MenuState.showMessageState((short) 91, new StringBuffer().append(strings[70]).append("\n").toString());
                        break;
                }
                // With two options, up and down both toggle between rows 0 and 1 and move cursorY
                // by 20 to match.
                switch (gameAct) {
                    case 1:
                        if (optionIndex > 0) {
                            optionIndex = (byte) (optionIndex - 1);
                            cursorY = (short) (cursorY - 20);
                        } else if (optionIndex == 0) {
                            optionIndex = 1;
                            cursorY = (short) ((screenHeight - 89) / 2 + 14 + 20);
                        }
                        break;
                    case 6:
                        if (optionIndex < 1) {
                            optionIndex = (byte) (optionIndex + 1);
                            cursorY = (short) (cursorY + 20);
                        } else if (optionIndex == 1) {
                            optionIndex = 0;
                            cursorY = (short) ((screenHeight - 89) / 2 + 14);
                        }
                        break;
                }
                return;
            }
            // Any key on the help or about text returns to the main menu.
            if (screenState == -2 || screenState == -4) {
                screenState = 0;
                MenuState.showState((short) 0);
                blinkOn = true;
                blinkFrame = 0;
                countingDown = false;
                return;
            }
            // Screen 1 mirrors screen 3 but sends packet 101. It reads the row texts while
            // building the packet and saves the profile just before queueing; any exception shows
            // message state 90.
            if (screenState == 1) {
                editor.onKeyReleased(gameAct);
                switch (mapKey(key)) {
                    case -7:
                        screenState = 0;
                        MenuState.showState((short) 0);
                        blinkOn = true;
                        blinkFrame = 0;
                        countingDown = false;
                        break;
                    case -6:
                    case -5:
                        try {
                            connecting = false;
                            NetClient.setHost("203.0.113.20:3333");
                            NetClient.setPath("/ls/login");
                            GameProc.connectState = 100;
                            DataOutputStream ds = NetClient.beginPacket((short) 101);
                            String[] info = RecordStores.loadStrings();
                            if (TileCache.noValue == -1) {
                                ds.writeUTF("3");
                            } else {
                                ds.writeUTF(info[0]);
                            }
                            ds.writeUTF(info[1]);
                            ds.writeUTF(new StringBuffer().append("").append(GameProc.clientHigh).append(".").append(GameProc.clientLow).append(".").append(GameProc.clientDepth).toString());
                            ds.writeUTF(new StringBuffer().append("").append(GameProc.clientType).toString());
                            ds.writeUTF(new StringBuffer().append("").append(GameProc.clientVersion).toString());
                            serverName = editor.getRowText(0);
                            serverAddress = editor.getRowText(1);
                            ds.writeUTF(serverName);
                            ds.writeUTF(serverAddress);
                            RecordStores.saveProfile(editor, null, null);
                            NetClient.enqueuePacket();
                            MenuState.showMessageState((short) 92, new StringBuffer().append(strings[65]).append("\n").toString());
                        } catch (Exception err) {
                            MenuState.showMessageState((short) 90, new StringBuffer().append(strings[71]).append("\n").toString());
                            err.printStackTrace();
                        }
                        break;
                }
                return;
            }
            if (screenState == 2) {
                // Slot screen: left and right move between slots 0 and 2 without wrapping.
                switch (gameAct) {
                    case 2:
                        if (selectedIndex > 0) {
                            selectedIndex = (byte) (selectedIndex - 1);
                        }
                        break;
                    case 5:
                        if (selectedIndex < 2) {
                            selectedIndex = (byte) (selectedIndex + 1);
                        }
                        break;
                }
                switch (mapKey(key)) {
                    // The right soft key queues packet 105 and stops keep-alives, without changing
                    // the screen.
                    case -7:
                        try {
                            NetClient.beginPacket((short) 105);
                            NetClient.enqueuePacket();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        online = false;
                        return;
                    case -6:
                    case -5:
                        // An empty slot starts character creation through
                        // startScreen.showScreen(4). An owned slot copies its name, level, mode,
                        // class and sub-mode into GameScreen and opens the option box with its
                        // first row highlighted.
                        if (!owned[selectedIndex]) {
                            if (GameProc.clientMode != 1) {
                                GameProc.startScreen.showScreen((short) 4);
                            } else if (GameProc.clientMode == 1) {
                                GameProc.startScreen.showScreen((short) 4);
                            }
                        } else {
                            GameScreen.currentText = names[selectedIndex];
                            GameScreen.scrollPos = (short) levels[selectedIndex];
                            GameScreen.modeName = modes[selectedIndex];
                            GameScreen.statusText = classNames[selectedIndex];
                            GameScreen.statusText2 = subModes[selectedIndex];
                            cursorY = (short) ((screenHeight - 89) / 2 + 14);
                            GameProc.menu.screenState = -3;
                            MenuState.showState((short) -3);
                        }
                        break;
                    // Raw key code 48, also sent by the centre touch button, asks for confirmation
                    // through message state 93 when the slot is owned. Code 53 starts creation
                    // when the slot is empty. mapKey passes both codes through unchanged.
                    case 48:
                        if (owned[selectedIndex]) {
                            MenuState.showMessageState((short) 93, new StringBuffer().append(strings[72]).append("\n").toString());
                        }
                        break;
                    case 53:
                        if (!owned[selectedIndex]) {
                            GameProc.startScreen.showScreen((short) 4);
                        }
                        break;
                }
                return;
            }
            if (screenState == 4) {
                // Sex choice: left picks 0 and right picks 1. Confirming stores strings[73] or
                // strings[74] as the slot's mode and moves to screen 5; the right soft key calls
                // showScreen(4).
                switch (gameAct) {
                    case 2:
                        sexChoice = 0;
                        break;
                    case 5:
                        sexChoice = 1;
                        break;
                }
                switch (mapKey(key)) {
                    case -7:
                        GameProc.startScreen.showScreen((short) 4);
                        break;
                    case -6:
                    case -5:
                        if (sexChoice == 0) {
                            modes[selectedIndex] = strings[73];
                        } else if (sexChoice == 1) {
                            modes[selectedIndex] = strings[74];
                        }
                        GameProc.menu.screenState = 5;
                        MenuState.showState((short) 5);
                        break;
                }
                return;
            }
            if (screenState == 5) {
                // Class choice is clamped to 0..4. The right soft key goes back to screen 4, and
                // confirming moves on to screen 6.
                switch (gameAct) {
                    case 2:
                        if (classChoice > 0) {
                            classChoice = (byte) (classChoice - 1);
                        }
                        break;
                    case 5:
                        if (classChoice < 4) {
                            classChoice = (byte) (classChoice + 1);
                        }
                        break;
                }
                switch (mapKey(key)) {
                    case -7:
                        GameProc.menu.screenState = 4;
                        MenuState.showState((short) 4);
                        break;
                    case -6:
                    case -5:
                        GameProc.menu.screenState = 6;
                        MenuState.showState((short) 6);
                        break;
                }
                return;
            }
            if (screenState == 6) {
                switch (gameAct) {
                    case 2:
                        campChoice = 0;
                        break;
                    case 5:
                        campChoice = 1;
                        break;
                }
                switch (mapKey(key)) {
                    case -7:
                        GameProc.menu.screenState = 5;
                        MenuState.showState((short) 5);
                        break;
                    case -6:
                    case -5:
                        if (campChoice == 0) {
                            subModes[selectedIndex] = strings[75];
                        } else if (campChoice == 1) {
                            subModes[selectedIndex] = strings[76];
                        }
                        // Packet 103 holds the trimmed nickname from SettingsForm, then sex, class
                        // index, camp, a byte 3 and the client type.
                        try {
                            DataOutputStream ds;
                            (ds = NetClient.beginPacket((short) 103)).writeUTF(SettingsForm.nickField.getString().trim());
                            ds.writeByte(sexChoice);
                            // Class index sent: choices 0 and 1 stay as they are, 3 and 4 become 4
                            // and 5, and choice 2 becomes 2 for sex 1 but 3 for sex 0, matching
                            // the sex-dependent third icon.
                            byte clsIdx = (byte) classChoice;
                            if (classChoice >= 3) {
                                clsIdx = (byte) (clsIdx + 1);
                            }
                            if (sexChoice == 0 && classChoice == 2) {
                                clsIdx = (byte) 3;
                            }
                            ds.writeByte(clsIdx);
                            ds.writeByte(campChoice);
                            ds.writeByte(3);
                            ds.writeUTF(new StringBuffer().append("").append(GameProc.clientType).toString());
                            NetClient.enqueuePacket();
                            MenuState.showMessageState((short) 91, new StringBuffer().append(strings[77]).append("\n").toString());
                        } catch (IOException err) {
                            MenuState.showMessageState((short) 90, new StringBuffer().append(strings[78]).append("\n").toString());
                            err.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    // Maps the configured fire, left soft and right soft keys to -5, -6 and -7.
    private static int mapKey(int key) {
        // The checks run in this order, so if two configured codes are equal, fire wins over left
        // soft and left soft over right soft. Any other key is returned unchanged.
        int result = key;
        if (key == GameProc.keyFallback) {
            result = -5;
        } else if (key == GameProc.spareInt) {
            result = -6;
        } else if (key == GameProc.spareValue) {
            result = -7;
        }
        return result;
    }

    /**
     * Resets the menu entry and the slot arrays to three blank slots: level 0, placeholder name
     * strings[80], empty class names, no avatars, and none owned. playerIds, modes and subModes
     * are left as they are.
     */
    public final void initState() {
        menuIndex = 0;
        levels = null;
        levels = new byte[]{0, 0, 0};
        names = null;
        names = new String[]{strings[80], strings[80], strings[80]};
        classNames = null;
        classNames = new String[]{"", "", ""};
        avatars = null;
        avatars = new Image[3];
        owned = null;
        owned = new boolean[3];
    }

    // Splits the text into per-line character counts that fit the panel width and sets up the scroll bar.
    private void wrapText(String text, int i) {
        // Work happens only for new text; redrawing the same string keeps the cached lines and the
        // current scroll position.
        if (!text.equals(lastText[i])) {
            lastText[i] = text;
            scrollPending = false;
            // Usable width is the panel width minus 44 pixels of frame and margin, minus
            // labelWidth, minus 3.
            lineWidthLimit[i] = (short) (boxWidth[i] - 44 - labelWidth - 3);
            if (textLines[i].size() > 0) {
                textLines[i].removeAllElements();
                textLines[i] = null;
                textLines[i] = new Vector();
            }
            short charCount = 0;
            short curWidth = 0;
            // A newline ends a line without being counted. Otherwise a break comes before the next
            // character once the running width has reached the limit, so a line can exceed the
            // limit by less than one character. Characters after the last newline are never
            // recorded, which is why the bodies built here end with a newline.
            for (short idx = 0; idx < text.length(); idx++) {
                char ch = text.charAt(idx);
                if (ch == '\n') {
                    textLines[i].addElement(new Integer(charCount));
                    curWidth = 0;
                    charCount = 0;
                } else {
                    if (curWidth >= lineWidthLimit[i]) {
                        textLines[i].addElement(new Integer(charCount));
                        curWidth = 0;
                        charCount = 0;
                    }
                    curWidth = (short) (curWidth + smallFont.charWidth(ch));
                    charCount = (short) (charCount + 1);
                }
            }
            lineCounts[i] = (short) textLines[i].size();
            // Scrolling data is set only when the lines overflow the visible height, boxHeight -
            // title height - 15. The thumb length is the visible height squared over the text
            // height; for example, 50 visible and 78 of text give 2500 / 78 = 32. scrollStep maps
            // a 3-pixel text step onto the thumb track and is never below 1.
            if (lineCounts[i] * lineHeight > boxHeight[i] - titleHeights[i] - 15) {
                scrollStep = (short) ((boxHeight[i] - titleHeights[i] - 15 - thumbSize[i]) * 3 / (lineCounts[i] * lineHeight - boxHeight[i] + titleHeights[i] + 15));
                if (scrollStep == 0) {
                    scrollStep = (short) 1;
                }
                thumbSize[i] = (short) ((boxHeight[i] - 15 - titleHeights[i]) * (boxHeight[i] - 15 - titleHeights[i]) / (lineCounts[i] * lineHeight));
            }
            // New text always starts unscrolled, with the thumb at the top.
            scrollOffset[i] = 0;
            thumbPos[i] = 0;
        }
    }

    /**
     * Stops the frame loop through running, drops this screen's own images and avatars, and clears
     * GameProc.menu before requesting garbage collection.
     */
    public final void releaseResources() {
        try {
            running = false;
            logoImage = null;
            kaijiImage = null;
            splashImage = null;
            ui01Image = null;
            contImage = null;
            workImage = null;
            stoneImage = null;
            lifeImage = null;
            arrowImage = null;
            titleImage = null;
            avatars[0] = null;
            avatars[1] = null;
            avatars[2] = null;
            avatars = null;
            GameProc.menu = null;
            System.gc();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Keeps a single entry: any previous one is removed before the new text is added.
     */
    private void addMessage(String text) {
        if (pendingMessages.size() != 0) {
            pendingMessages.removeAllElements();
        }
        pendingMessages.addElement(text);
    }
}
