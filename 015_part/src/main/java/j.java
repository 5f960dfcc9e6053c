/*
 * Runs the game's full-screen canvas, its paint loop and its key handling. The constructor starts
 * a thread on run(), which keeps calling repai_m while the canvas is not paused. pai_m does the
 * per-frame work: updateGameState drains at most one queued key into onKeyAction, updates
 * counters, calls the stateHandler draw routine for gameData.gameState and steps any zoom; a
 * blinking text overlay follows. Key presses arrive through keyPress_m into a two-slot queue, so
 * input is handled on the painting thread. All game state is shared through the static gameData,
 * sceneManager and stateHandler objects. Most methods do nothing unless a guardKey field equals
 * its entry in ChecksumTable.checksums.
 */
import com.kimjunco.j2me.ConvKeyCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class j extends ConvKeyCanvas implements Runnable {
    /**
     * Three rows of seven key codes. Only row 0 is read, in loadJadSettings, which copies its
     * entries into keyCode5, keyCode6, keyCode7, keyCode1, keyCode2, keyCode3 and keyCode4 in that
     * order. With row 0 each keyCodeN ends up as -N, so mapKeyCode returns those codes unchanged.
     */
    private int keyMap[][] = {
        { -5, -6, -7, -1, -2, -3, -4 },
        { -20, -21, -22, -1, -6, -2, -5 },
        { 20, 21, 22, 1, 6, 2, 5 }
    };
    /**
     * keyCode1 to keyCode7 hold the device codes that mapKeyCode turns into the internal codes -1
     * to -7. Their starting values already equal the internal codes, so the mapping is the
     * identity until loadJadSettings assigns them.
     */
    public static int keyCode7 = -7;
    public static int keyCode6 = -6;
    public static int keyCode5 = -5;
    public static int keyCode4 = -4;
    public static int keyCode3 = -3;
    public static int keyCode2 = -2;
    public static int keyCode1 = -1;
    /**
     * Owning MIDlet. JAD properties are read from it, and it is destroyed when the paint loop ends
     * or the license check fails.
     */
    public Sketcher midlet;
    /**
     * Condition of the loop in run(). It is set false by the quit entries in onKeyAction and by a
     * failed license check in waitForLoad, and run() then destroys the MIDlet.
     */
    public boolean running = true;
    /**
     * Shared game state read and written by every method here and passed implicitly to the state
     * handlers. It is created in initGameObjects.
     */
    public static GameCanvas gameData;
    /**
     * Scene helper for layout, records, stage start, image groups and in-game key actions.
     */
    public static GameScreen sceneManager;
    /**
     * Helper holding one draw or update routine per gameState and gameMode, dispatched from
     * updateGameState.
     */
    public static GameScreen2 stateHandler;
    /**
     * Text store with numbered slots. Slots are reserved with a size and then filled from a
     * resource file: slot 0 opening text, 1 tutorial talk, 2 mini-map talk, 3 main menu, 4 ending
     * or demo text, 5 in-game text.
     */
    public k textScroller;
    /**
     * Scratch buffer that holds wrapped text for the blinking overlay in pai_m.
     */
    public TextWrapper textBuffer;
    /**
     * Second text buffer. State 9 in onKeyAction reads its line counts to page through stage talk.
     */
    public TextWrapper tempTextBuffer;
    /**
     * The last key taken from the queue by processKeyQueue, before mapping.
     */
    public static byte keyCode = 0;
    /**
     * Fixed two-slot FIFO of pending keys. queueLength counts the filled slots, and pushByte drops
     * a key when both are full.
     */
    public static byte[] keyQueue = new byte[2];
    public static byte queueLength;
    public e soundPlayer;
    /**
     * Result of the license check. It stays true if the check is never made or throws.
     */
    public boolean loadSucceeded = true;
    /**
     * License checker created by startLoading. waitForLoad polls its phase and status.
     */
    public LicenseChecker gameLoader;
    /**
     * Seven arrays of eight frame sets each, allocated empty in initSpriteArrays.
     */
    public static ImageFrameSet framesA[], framesB[], framesC[], framesD[],
            framesE[], framesF[], framesG[];
    /**
     * Frame arrays that loadResourceGroup fills. Each entry pairs an image with an x/y offset read
     * from XY1.dat.
     */
    public static ImageFrame img14[], imgCombo[], imgSpeed[], imgLife[],
            imgS[], imgEffect[], imgSprite[], imgMaxSprun[], imgStclrFont[],
            imgMenuBtn[], imgScore[], imgTrans[], imgTitle1[], imgMain[],
            imgStory[], imgEnding[], imgMenuLine[], imgNowPos[], imgNewSco[],
            imgLock[], imgStarClr[], imgPauseM[], imgBg80[], imgJump080[],
            imgBg120[], imgEx80[], imgPen80[];
    /**
     * Single frames that initSpriteArrays creates empty and that loadResourceGroup groups 26 to 28
     * fill. Some get only offsets here, and their image is set later, as with imgStageClr in
     * setStageMap.
     */
    public static ImageFrame imgX, imgNow, imgCount, imgMax, imgMax2,
            imgRoller, imgPoint, imgStage, imgClear, imgResult, imgGameOver,
            imgArrowUp, imgArrowDown, imgSu, imgRedAll, imgMiniRun, imgSmallSt,
            imgUturn, imgStar, imgStageClr, imgStarMission, imgClrMission;
    /**
     * Publisher image loaded in initUi. It is dropped when the title screen moves on to the main
     * menu.
     */
    public static Image publishImage;
    /**
     * Three menu images filled by resource group 29. The first two are language-specific files.
     */
    public static Image menuImages[];
    public static Thread mainThread;
    /**
     * Thread started when a zoom-in finishes in updateGameState. While it is non-null and
     * gameState is 1, pai_m draws the blinking text overlay. setThreadStop clears the reference.
     */
    public static VolumeStepThread timerThread;
    /**
     * Selects which of four lines pai_m draws for the overlay. It advances 0 to 3 and wraps, one
     * step per painted frame.
     */
    public int blinkPhase = 0;
    /**
     * Once true, updateGameState no longer starts a new VolumeStepThread at the end of a zoom-in.
     */
    public static boolean mainStopRequested = false;
    /**
     * Set by setThreadStop(false).
     */
    public static boolean altStopRequested = false;
    /**
     * One-slot holder for the image loaded at the end of resource group 29.
     */
    public static Image roll150Images[] = new Image[1];
    /**
     * Reader over XY1.dat. Group 21 opens it, groups 22 to 29 each consume their offset pairs in
     * sequence, and group 29 closes it and sets it to null.
     */
    public DataInputStream dataStream;
    /**
     * Each guard key is compared with the entry of ChecksumTable.checksums of the same index (14
     * to 17). A method whose comparison fails returns at once, doing nothing or returning 0.
     */
    public static int guardKey14 = 4557;
    public static int guardKey15 = 2313;
    public static int guardKey16 = 50983;
    public static int guardKey17 = 19015;

    /**
     * Passing true records a main stop, so no later zoom-in starts a timer thread. Passing false
     * records the other flag. Either way the timerThread reference is dropped, which ends the
     * blinking overlay in pai_m. The thread object itself is not touched here.
     */
    public static final void setThreadStop(boolean v) {
        if (guardKey14 != ChecksumTable.checksums[14]) {
            return;
        }
        if (v == true) {
            mainStopRequested = true;
        } else {
            altStopRequested = true;
        }
        timerThread = null;
    }

    /**
     * Paint loop. While not paused, it repaints once frameDelayMs has passed since the last
     * repaint and then sleeps 20 ms. When paused it only sleeps. After running turns
     * false, the MIDlet is destroyed from this thread.
     */
    public final void run() {
        if (guardKey14 != ChecksumTable.checksums[14]) {
            return;
        }
        // Starting from 0 makes the first unpaused pass repaint at once.
        long lastExecutedTime = 0;
        while (running) {
            if (!paused) {
                long time = System.currentTimeMillis();
                // When a repaint is not yet due the loop checks again right away, without
                // sleeping.
                if (time - lastExecutedTime >= frameDelayMs) {
                    repai_m(0, 0, gameData.screenWidth, gameData.screenHeight);
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                    // The timestamp is taken after the 20 ms sleep, so the wait for the next
                    // repaint starts there. With frameDelayMs 50, repaints start at least 70 ms
                    // apart, plus the time the repaint itself takes.
                    time = System.currentTimeMillis();
                    lastExecutedTime = time;
                }
            } else {
                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                }
            }
        }
        // Runs on this paint thread once running turns false.
        midlet.destroyApp(true);
    }

    /**
     * Starts the license check. It acts only in MRC license mode. It clears the screen state and
     * draws backdrop 0 before building the LicenseChecker, then stores the result of
     * checkLicense(false). If anything throws, loadSucceeded keeps its earlier value. It is called
     * from onKeyAction after the sound prompt in state -2.
     */
    private void startLoading() {
        if (guardKey15 != ChecksumTable.checksums[15]) {
            return;
        }
        // In demo mode, or in any other mode, no license check is made.
        if (gameData.licenseMode != gameData.mrcMode) {
            return;
        }
        gameData.resetScreenState();
        stateHandler.drawBackdrop(0);
        try {
            gameLoader = new LicenseChecker(midlet, true);
            loadSucceeded = gameLoader.checkLicense(false);
        } catch (Exception e) {
        }
    }

    /**
     * Called on every frame of gameState 0 from updateGameState, so it runs on the paint thread.
     * In MRC mode it blocks painting, polling every 100 ms, until the checker reaches phase 7.
     * Once that phase is reached, later calls pass through at once and re-evaluate the status.
     */
    private void waitForLoad() {
        if (guardKey15 != ChecksumTable.checksums[15]) {
            return;
        }
        if (gameData.licenseMode != gameData.mrcMode) {
            return;
        }
        // Wait until the license check has finished.
        while (gameLoader.phase != 7) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        // Determine whether the game can continue.
        if (gameLoader.status == 0) {
            loadSucceeded = true;
        } else if (gameLoader.status == -1) {
            loadSucceeded = gameLoader.isLicenseValid();
        } else {
            loadSucceeded = false;
        }
        // On failure the MIDlet is destroyed here, and clearing running also stops the paint loop.
        if (!loadSucceeded) {
            midlet.destroyApp(true);
            running = false;
        }
    }

    /**
     * Builds the canvas. The paint thread is started first and runs alongside the rest of
     * construction. Setup then goes in a fixed order: empty sprite containers, shared objects and
     * text, JAD settings (which need sceneManager and gameData), then layout and the loading
     * state.
     */
    public j(Sketcher midlet) {
        this.midlet = midlet;
        mainThread = new Thread(this);
        mainThread.start();
        setFullScreenMode(true);
        gameData.screenWidth = getWidth();
        gameData.screenHeight = getHeight();

        initSpriteArrays();
        initGameObjects();
        loadJadSettings();
        initUi();
    }

    /**
     * Creates the shared state and helper objects. It reserves text slot 3 (size 3000) and fills
     * it from the language-0 main menu file, then loads two images into gameData.loadedImages. If
     * an image load throws, the rest of the try block is skipped and the remaining entries stay
     * null.
     */
    public final void initGameObjects() {
        if (guardKey15 != ChecksumTable.checksums[15]) {
            return;
        }
        gameData = new GameCanvas();
        sceneManager = new GameScreen(this);
        stateHandler = new GameScreen2(this);
        textScroller = new k();
        textBuffer = new TextWrapper();
        tempTextBuffer = new TextWrapper();
        soundPlayer = new e();
        // Sizes the text store to the current screen. The values 6 and -1000 are passed through as
        // given.
        textScroller.allocate(gameData.screenWidth,
            gameData.screenHeight, 6, -1000);
        textScroller.reserveSlot(3, 3000, 1);
        textScroller.loadResource("/mainMenu_0.txt", 3);
        try {
            gameData.loadedImages = new Image[2];
            gameData.loadedImages[0] = (gameData.loadImage("/s.png"));
            gameData.loadedImages[1] = (gameData.loadImage("/l.png"));

        } catch (Exception e) {
        }

        gameData.langIndex = 0;

    }

    /**
     * Allocates containers only: seven arrays of eight empty ImageFrameSet objects, a three-slot
     * menuImages array and the single ImageFrame fields. No image is loaded here, and the resource
     * groups fill them later.
     */
    public final void initSpriteArrays() {
        if (guardKey15 != ChecksumTable.checksums[15]) {
            return;
        }
        framesA = new ImageFrameSet[8];
        framesB = new ImageFrameSet[8];
        framesC = new ImageFrameSet[8];
        framesD = new ImageFrameSet[8];
        framesE = new ImageFrameSet[8];
        framesF = new ImageFrameSet[8];
        framesG = new ImageFrameSet[8];

        menuImages = new Image[3];
        for (int i = 0; i < 8; i++) {
            framesA[i] = new ImageFrameSet();
            framesB[i] = new ImageFrameSet();
            framesC[i] = new ImageFrameSet();
            framesD[i] = new ImageFrameSet();
            framesE[i] = new ImageFrameSet();
            framesF[i] = new ImageFrameSet();
            framesG[i] = new ImageFrameSet();

        }
        imgX = new ImageFrame();
        imgNow = new ImageFrame();
        imgCount = new ImageFrame();
        imgMax = new ImageFrame();
        imgMax2 = new ImageFrame();
        imgRoller = new ImageFrame();
        imgPoint = new ImageFrame();
        new ImageFrame();
        imgStage = new ImageFrame();
        imgClear = new ImageFrame();
        imgResult = new ImageFrame();
        imgGameOver = new ImageFrame();
        imgArrowUp = new ImageFrame();
        imgArrowDown = new ImageFrame();
        imgSu = new ImageFrame();
        imgRedAll = new ImageFrame();
        imgMiniRun = new ImageFrame();
        imgSmallSt = new ImageFrame();
        imgUturn = new ImageFrame();
        imgStar = new ImageFrame();
        imgStageClr = new ImageFrame();
        imgStarMission = new ImageFrame();
        imgClrMission = new ImageFrame();
    }

    /**
     * Applies settings from the JAD descriptor. Each property read here is dereferenced directly,
     * so each one must be present.
     */
    public final void loadJadSettings() {
        if (guardKey17 != ChecksumTable.checksums[17]) {
            return;
        }
        gameData.langIndex = 0;
        System.out.println("Read JAD Language:");

        // The default sound setting applies only when no saved record exists, so a saved choice
        // takes precedence.
        if (!sceneManager.hasSavedRecord()) {
            if (midlet.getAppProperty("Default-Sound").equals("ON")) {
                gameData.soundOn = 1;
            } else {
                gameData.soundOn = 0;
            }
            System.out.println("Read JAD Sound:");

        }
        // sound check
        midlet.getAppProperty("Sound-Support").equals("ON");
        System.out.println("Read JAD Sound-Support");
        // vibration support
        midlet.getAppProperty("Vibrate-Support").equals("ON");
        System.out.println("Read JAD Vibrate-Support");
        // Cheat ON/OFF check
        if (midlet.getAppProperty("Default-Cheat").equals("ON")) {
            gameData.cheatOn = true;
            for (int i = 0; i < 4; i++) {
                gameData.cheatA[i] = 3;
                gameData.cheatB[i] = 3;
                gameData.cheatC[i] = 3;
                gameData.cheatD[i] = 3;
                gameData.cheatE[i] = 3;
                gameData.cheatF[i] = 3;
            }
        } else {
            gameData.cheatOn = false;
        }

        System.out.println("Read JAD Default-Cheat");
        // MRC / Demo check
        if (midlet.getAppProperty("License-Mode").equals("MRC")) {
            gameData.licenseMode = gameData.mrcMode;
        } else if (midlet.getAppProperty("License-Mode").equals("DEMO")) {
            gameData.licenseMode = gameData.demoMode;
            gameData.maxStage = 2;
        }
        // Key assignment related
        keyCode5 = keyMap[0][0];
        keyCode6 = keyMap[0][1];
        keyCode7 = keyMap[0][2];
        keyCode1 = keyMap[0][3];
        keyCode2 = keyMap[0][4];
        keyCode3 = keyMap[0][5];
        keyCode4 = keyMap[0][6];

        System.out.println("Read JAD Default-Vendor-Key");
        // Version check
        byte[] ver = midlet.getAppProperty("MIDlet-Version").getBytes();
        gameData.versionStrings = new String[1];
        gameData.versionStrings[0] = new String(ver);
        System.out.println("MIDlet-Version:" + gameData.versionStrings[0]);
    }

    /**
     * Number of keys waiting, from 0 to 2.
     */
    public final int getQueueLength() {
        if (guardKey14 != ChecksumTable.checksums[14]) {
            return 0;
        }
        return queueLength;
    }

    /**
     * Takes the oldest key from the front and shifts the rest left. With keys A and B queued it
     * returns A, moves B to slot 0 and leaves a count of 1. processKeyQueue calls it only when the
     * count is above zero.
     */
    public final int popByte() {
        if (guardKey16 != ChecksumTable.checksums[16]) {
            return 0;
        }
        byte val = keyQueue[0];
        for (int i = 0; i < queueLength - 1; i++) {
            keyQueue[i] = keyQueue[i + 1];
        }
        queueLength--;
        return val;
    }

    /**
     * Adds a key at the back unless both slots are full. If three keys arrive between frames the
     * third is lost, because only one is taken per frame.
     */
    public final void pushByte(byte value) {
        if (guardKey16 != ChecksumTable.checksums[16]) {
            return;
        }
        if (queueLength < 2) {
            keyQueue[queueLength] = value;
            queueLength++;
        }
    }

    /**
     * Handles at most one key per frame. The raw byte is kept in keyCode before onKeyAction maps
     * and acts on it.
     */
    public final void processKeyQueue() {
        if (guardKey14 != ChecksumTable.checksums[14]) {
            return;
        }
        if (getQueueLength() > 0) {
            keyCode = (byte) popByte();
            onKeyAction(keyCode);
        }
    }

    /**
     * Queues a key for the next frame instead of acting on it right away. The cast keeps only the
     * low 8 bits, so a code of 300 is queued as 44, while the negative codes -1 to -7 and the
     * digit codes 48 to 57 pass unchanged.
     */
    public final void keyPress_m(int key) {
        if (guardKey16 != ChecksumTable.checksums[16]) {
            return;
        }
        pushByte((byte) key);
    }

    /**
     * Per-frame work. The Graphics is stored in gameData first so the state handlers draw with it.
     * Then the game state advances, the frame counters tick, and the overlay is drawn. Any
     * exception ends the frame quietly, so one failing frame does not stop later ones.
     */
    public final void pai_m(Graphics g) {
        if (guardKey16 != ChecksumTable.checksums[16]) {
            return;
        }
        try {
            gameData.graphics = g;

            updateGameState();
            updateFrameCounter();

            // The overlay appears only during play while a timer thread reference exists. It draws
            // in grey the line of text slot 3 chosen by blinkPhase.
            if (timerThread != null && gameData.gameState == 1) {
                g.setColor(0x999999);
                switch (blinkPhase) {
                    case 0:
                        textScroller.readValues(17, 3, textBuffer);
                        textBuffer.wrapText(textScroller.getLine(3, 0, textBuffer), 120, gameData.textBaseY + 2, null, null);
                        // The text box is 120 pixels wide and centred: x = width/2 - 60, y =
                        // height/2 - 6. On a 240x320 screen it starts at (60, 154).
                        gameData.drawText(gameData.graphics, textBuffer, 0, (getWidth() >> 1) - 60, (getHeight() >> 1) - 6, -1, 1, 0);
                        break;

                    case 1:
                        textScroller.readValues(17, 3, textBuffer);
                        textBuffer.wrapText(textScroller.getLine(3, 1, textBuffer), 120, gameData.textBaseY + 2, null, null);
                        gameData.drawText(gameData.graphics, textBuffer, 0, (getWidth() >> 1) - 60, (getHeight() >> 1) - 6, -1, 1, 0);
                        break;

                    case 2:
                        textScroller.readValues(17, 3, textBuffer);
                        textBuffer.wrapText(textScroller.getLine(3, 2, textBuffer), 120, gameData.textBaseY + 2, null, null);
                        gameData.drawText(gameData.graphics, textBuffer, 0, (getWidth() >> 1) - 60, (getHeight() >> 1) - 6, -1, 1, 0);
                        break;

                    case 3:
                        textScroller.readValues(17, 3, textBuffer);
                        textBuffer.wrapText(textScroller.getLine(3, 3, textBuffer), 120, gameData.textBaseY + 2, null, null);
                        gameData.drawText(gameData.graphics, textBuffer, 0, (getWidth() >> 1) - 60, (getHeight() >> 1) - 6, -1, 1, 0);
                        break;

                    default:
                        break;
                }

                // blinkPhase goes 0, 1, 2, 3, 0, so each of the four lines is shown for one
                // painted frame in turn.
                if (blinkPhase >= 3) {
                    blinkPhase = 0;
                } else {
                    blinkPhase++;
                }

            }
        } catch (Exception ex) {
        }
    }

    /**
     * frameCounter runs 0 to 5039 and wraps to 0, giving 5040 distinct values. blinkFlag flips
     * between 0 and 1 every frame.
     */
    public final void updateFrameCounter() {
        if (guardKey17 != ChecksumTable.checksums[17]) {
            return;
        }
        if (gameData.frameCounter < 5039) {
            gameData.frameCounter += 1;
        } else {
            gameData.frameCounter = 0;
        }

        if (gameData.blinkFlag == 0) {
            gameData.blinkFlag = 1;
        } else {
            gameData.blinkFlag = 0;
        }
    }

    /**
     * Lays out the screen and sets up the record, then enters gameState 10 so the next frames run
     * stateHandler.loadAssets. setFrameDelay(100) gives a 50 ms frame delay. If the publisher
     * image fails to load, publishImage stays null.
     */
    public final void initUi() {
        if (guardKey17 != ChecksumTable.checksums[17]) {
            return;
        }
        sceneManager.initLayout();
        layoutScreen();
        sceneManager.initRecord();

        gameData.gameState = 10;
        setFrameDelay(100);

        try {
            publishImage = gameData.loadImage("/publish_opt.png");
        } catch (Exception ex) {
        }

    }

    /**
     * Derives anchor points from the screen size, dividing before multiplying. On 240x320: slotX1
     * = 60, slotY1 = 320/3*2 = 106*2 = 212, slotX2 = 180, slotY2 = 80 and midX = 120. The zoom is
     * applied once these values are set.
     */
    public final void layoutScreen() {
        if (guardKey16 != ChecksumTable.checksums[16]) {
            return;
        }
        gameData.slotX1 = (short) (gameData.screenWidth / 4 * 1);
        gameData.slotY1 = (short) (gameData.screenHeight / 3 * 2);
        gameData.slotX2 = (short) (gameData.screenWidth / 4 * 3);
        gameData.slotY2 = (short) (gameData.screenHeight / 4 * 1);
        gameData.midX = (short) (gameData.screenWidth / 2);
        sceneManager.applyZoom();
    }

    /**
     * Advances the game by one frame. It handles one queued key, counts the freeze timer down,
     * advances stateTimer, runs the routine for the current gameState and then steps any active
     * zoom. Because keys are handled first, a state change made by a key takes effect in this same
     * frame.
     */
    public final void updateGameState() {
        if (guardKey14 != ChecksumTable.checksums[14]) {
            return;
        }
        processKeyQueue();
        decrementCounter();
        // stateTimer advances only while the scene reports running and assets are not loading
        // (state 10).
        if (sceneManager.isRunning() == 1 && gameData.gameState != 10) {
            gameData.stateTimer++;
        }
        // When stateTimer passes 90,000,000 it is set back to 40. That value is still above the
        // thresholds of 10 and 29 used by the title and main-menu checks in onKeyAction, so those
        // checks stay satisfied.
        if (gameData.stateTimer > 90000000) {
            gameData.stateTimer = 40;
        }

        switch (gameData.gameState) {
            case -3:
                stateHandler.drawLogoSequence();
                break;

            case -2:
                stateHandler.drawSummaryScreen();
                break;

            case -1:
                stateHandler.drawResultMenu();
                break;

            case 0:
                // This may block until the license check finishes, and on failure it ends the app
                // before the scene is drawn.
                waitForLoad();
                stateHandler.drawCurrentScene();
                break;

            case 1:
                // Modes 0, 1, 7 and 8 share the main update. Each other mode has its own frame
                // routine, and unknown modes draw nothing.
                switch (gameData.gameMode) {
                    case 0:
                    case 1:
                    case 7:
                    case 8:
                        stateHandler.updateGame();
                        break;

                    case 2:
                        stateHandler.runScrollFrame();
                        break;

                    case 3:
                        stateHandler.renderIntro();
                        break;

                    case 4:
                        stateHandler.renderRound();
                        break;

                    case 5:
                        stateHandler.runAlternateFrame();
                        break;

                    case 6:
                        stateHandler.runBonusFrame();
                        break;

                    default:
                        break;
                }

                // Demo mode ends once the stage passes maxStage. With the demo cap of 2, reaching
                // stage 3 marks the game done and enters the ending.
                if (gameData.licenseMode == gameData.demoMode && gameData.stage >= gameData.maxStage + 1) {
                    gameData.stageDone = 1;
                    sceneManager.enterEndingState();
                }

                // A goal has been reached in sub-state 2 and no message is on screen.
                if (gameData.subGameState == 2 && sceneManager.checkGoal() == 1 && gameData.messageShown != 1) {

                    // All blocks of the stage are done, so the stage is cleared. Star images are
                    // loaded, play moves to the clear screen (state 2), and the stage score is
                    // bestSpeedStep + maxCombo + itemCount. For example 12 + 30 + 5 = 47, which is
                    // added to totalScore. The next stage is saved, or if this was the last stage
                    // the ending starts.
                    if (gameData.blockIndex >= gameData.stageBlockCount) {
                        setStarImages(true);
                        gameData.gameState = 2;
                        setFrameDelay(100);
                        gameData.subGameState = 0;
                        gameData.subGameStarted = 0;
                        gameData.scoreGained = (short) (gameData.bestSpeedStep + gameData.maxCombo + gameData.itemCount);
                        gameData.totalScore += gameData.scoreGained;
                        sceneManager.resetSubGame();
                        if (gameData.stage < gameData.maxStage) {
                            gameData.stage++;
                            gameData.savedStage = gameData.stage;
                        } else {
                            gameData.stageDone = 1;
                            sceneManager.enterEndingState();
                        }
                        stopSe();
                    } else {
                        gameData.gameMode = 0;
                        gameData.facingLeft = 0;
                        gameData.playerState = 0;
                        gameData.subGameState = 0;
                        gameData.missionLevel = 0;
                        gameData.messageShown = 0;
                        gameData.scrollOffset = 0;
                        gameData.scrollColumn = 0;
                        gameData.bgOffset = 0;
                        gameData.subGameStarted = 0;
                        sceneManager.clearMap();
                        sceneManager.setTimeLimit(3, gameData.savedSpeed);
                    }
                }

                // A pending message is drawn over the game.
                if (gameData.messageShown == 1) {
                    stateHandler.renderGameState();
                }

                // While a continue is offered, the curtain is drawn over the scene.
                if (gameData.hasContinue == 1) {
                    stateHandler.drawFadeCurtain();
                }

                break;

            case 2:
                stateHandler.drawPhaseSprites();
                break;

            case 3:
                stateHandler.runSequence();
                break;

            case 4:
                stateHandler.drawIntroText();
                break;

            case 5:
                stateHandler.drawOptionMenu();
                break;

            case 6:
            case 7:
            case 8:
                stateHandler.drawSmallMenu();
                break;

            case 9:
                stateHandler.drawHud();
                break;

            case 10:
                stateHandler.loadAssets();
                break;

            case 12:
                stateHandler.drawHintBox();
                break;

            default:
                break;
        }

        // Zoom stepping, one step per frame while fading. fadeMin is the target level in both
        // directions.
        if (gameData.fading) {
            if (gameData.zoomRequest == 1) {
                // Zooming out skips level 4. From 6 with fadeMin 2 the levels go 5, 3, 2, and the
                // zoom stops when the level falls below fadeMin + 1, with the level set to
                // fadeMin.
                gameData.zoomLevel--;
                if (gameData.zoomLevel == 4) {
                    gameData.zoomLevel = 3;
                }
                if (gameData.zoomLevel < gameData.fadeMin + 1) {
                    gameData.zoomLevel = gameData.fadeMin;
                    gameData.zoomRequest = 0;
                    sceneManager.updateSpeed();
                    gameData.fading = false;
                }
                sceneManager.applyZoom();

                // renderFlag is 1 only during this renderFrame call and only outside fever. It is
                // cleared straight afterwards.
                if (gameData.feverState == 0) {
                    gameData.renderFlag = 1;
                }
                if (gameData.menuLocked == 0) {
                    stateHandler.renderFrame();
                }
                gameData.renderFlag = 0;
                // The frame ends after a zoom-out step.
                return;
            }
            // Zooming in skips levels 2 and 4. From 1 with fadeMin 5 it goes 3, then 5, then
            // overshoots to 6 and is clamped back to 5, which ends the zoom. At that point a
            // VolumeStepThread(6, true) is started unless a main stop was requested.
            if (gameData.zoomRequest == 2) {
                gameData.zoomLevel++;
                if (gameData.zoomLevel == 2) {
                    gameData.zoomLevel = 3;
                }
                if (gameData.zoomLevel == 4) {
                    gameData.zoomLevel = 5;
                }
                if (gameData.zoomLevel > gameData.fadeMin) {
                    gameData.zoomLevel = gameData.fadeMin;
                    gameData.zoomRequest = 0;
                    sceneManager.updateSpeed();
                    gameData.fading = false;
                    if (!mainStopRequested) {
                        timerThread = new VolumeStepThread(6, true);
                        timerThread.start();
                    }
                }
                sceneManager.applyZoom();
                if (gameData.feverState == 0) {
                    gameData.renderFlag = 1;
                }
                if (gameData.menuLocked == 0) {
                    stateHandler.renderFrame();
                }
                gameData.renderFlag = 0;
            }
        }
    }

    /**
     * Loads one star-clear image into an existing imgStarClr entry. The array comes from resource
     * group 25, and num must be 0 to 13. Any failure, including a bad index, is ignored and leaves
     * the entry unchanged.
     */
    public static final void loadStarImage(int num) {
        if (guardKey16 != ChecksumTable.checksums[16]) {
            return;
        }
        try {
            imgStarClr[num].image = gameData.loadImage("/img_st_clr[" + num + "].png");

        } catch (Exception ex) {
        }
        return;
    }

    /**
     * Checks the device codes in the order keyCode1 to keyCode7, and the first match wins. Codes
     * that match none, such as the digit keys 48 to 57 or '#' (35), are returned unchanged.
     */
    public final int mapKeyCode(int event_code) {
        if (guardKey14 != ChecksumTable.checksums[14]) {
            return 0;
        }
        int swKeyCode;
        // Translate the vendor key codes into the internal codes -1..-7.
        if (event_code == keyCode1) {
            swKeyCode = -1;
        } else if (event_code == keyCode2) {
            swKeyCode = -2;
        } else if (event_code == keyCode3) {
            swKeyCode = -3;
        } else if (event_code == keyCode4) {
            swKeyCode = -4;
        } else if (event_code == keyCode5) {
            swKeyCode = -5;
        } else if (event_code == keyCode6) {
            swKeyCode = -6;
        } else if (event_code == keyCode7) {
            swKeyCode = -7;
        } else {
            swKeyCode = event_code;
        }
        return swKeyCode;
    }

    /**
     * Acts on one key according to gameState, and within the title (state 0) according to
     * menuState. Navigation keys are -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft key
     * and -7 right soft key. Digits arrive as their character codes 48 to 57. Most branches end by
     * setting a new state, a new menuIndex, and redrawFlag 0 to request a redraw.
     */
    public final void onKeyAction(int swData) {
        if (guardKey16 != ChecksumTable.checksums[16]) {
            return;
        }
        swData = mapKeyCode(swData);

        System.out.println("swData ::" + swData + ",gameState ::" + gameData.gameState + ",menuState ::" + gameData.menuState + ",idxMenu :: " + gameData.menuIndex + ",popupFlag ::" + gameData.messageShown + ",gameMode ::" + gameData.gameMode);
        gameData.refreshMenu();

        // -8 is folded into -7 here, so the -8 labels below act exactly like -7.
        if (swData == -8) {
            swData = -7;
        }
        switch (gameData.gameState) {

            // The logo sequence ignores all keys.
            case -3:
                return;

            // Sound prompt. The right soft key turns sound off, and fire or the left soft key
            // turns it on. Either way the logo sequence starts, the license check begins, and
            // nextState is set to 20.
            case -2:
                switch (swData) {

                    case -7:
                        gameData.soundOn = 0;
                        gameData.gameState = -3;
                        startLoading();
                        gameData.nextState = 20;
                        break;

                    case -6:
                    case -5:
                        gameData.soundOn = 1;
                        gameData.gameState = -3;
                        startLoading();
                        gameData.nextState = 20;
                        break;

                    default:
                        break;
                }
                return;

            // Setup screen before the sound prompt. Confirming fixes the language index at 0,
            // saves options and refills text slots 3, 5 and 4 from the language-suffixed files.
            // Slot 4 gets the demo text in demo mode and the ending text otherwise.
            case -1:
                switch (swData) {
                    case -6:
                    case -5:
                        gameData.langIndex = 0;
                        sceneManager.saveOptions();

                        textScroller.reserveSlot(3, 4000, 1);
                        textScroller.loadResource("/mainMenu_" + gameData.langIndex + ".txt", 3);
                        textScroller.reserveSlot(5, 5000, 1);
                        textScroller.loadResource("/gameMain_" + gameData.langIndex + ".txt", 5);
                        textScroller.reserveSlot(4, 1000, 1);
                        if (gameData.licenseMode == gameData.demoMode) {
                            textScroller.loadResource("/demoText_" + gameData.langIndex + ".txt", 4);
                        } else {
                            textScroller.loadResource("/endingText_" + gameData.langIndex + ".txt", 4);
                        }
                        gameData.gameState = -2;
                        gameData.selectedItem = 0;
                        gameData.redrawFlag = 0;
                        break;

                    // selectedItem wraps over 0 to 5, so moving down from 5 gives 0 and moving up
                    // from 0 gives 5.
                    case -2:
                        gameData.selectedItem++;
                        if (gameData.selectedItem > 5) {
                            gameData.selectedItem = 0;
                        }
                        gameData.redrawFlag = 0;
                        break;

                    case -1:
                        gameData.selectedItem--;
                        if (gameData.selectedItem < 0) {
                            gameData.selectedItem = 5;
                        }
                        gameData.redrawFlag = 0;
                        break;

                    default:
                        break;
                }
                return;

            case 0:
                switch (gameData.menuState) {
                    // On the title screen any key is accepted once stateTimer passes 29. It moves
                    // to the main menu and frees the title images, the publisher image and the
                    // eight images of the first frame set.
                    case 0:
                        if (gameData.stateTimer > 29) {

                            gameData.menuState++;
                            gameData.stateTimer = 0;
                            gameData.menuIndex = 0;
                            // Release the title and publisher images
                            imgTitle1 = null;
                            publishImage = null;

                            for (int i = 0; i < 8; i++) {
                                framesA[0].images[i] = null;
                            }
                            stopSe();
                            return;
                        }
                        break;

                    case 1:
                        // The main menu ignores keys for its first 10 timer ticks after it opens.
                        if (gameData.stateTimer < 10) {
                            return;
                        }
                        switch (swData) {
                            case -6:
                            case -5:
                                if (swData > 48 && swData != -5) {
                                    gameData.menuIndex = (byte) (swData - 49);
                                }
                                // Menu entries 0 to 4 become menuState 2 to 6. From 1, entry 0
                                // gives 2 and entry 4 gives 6.
                                gameData.menuState += (byte) (gameData.menuIndex + 1);
                                gameData.redrawFlag = 0;
                                gameData.menuIndex = 0;
                                gameData.pendingMenu = 0;
                                break;

                            case -2:
                                // Down wraps over five entries. Up adds 4 modulo 5, which is one
                                // step back: 0 becomes 4.
                                gameData.menuIndex = (byte) (++gameData.menuIndex % 5);
                                gameData.redrawFlag = 0;
                                break;

                            case -1:
                                gameData.menuIndex = (byte) ((gameData.menuIndex + 4) % 5);
                                gameData.redrawFlag = 0;
                                break;

                            default:
                                break;
                        }
                        return;

                    // Game menu with two entries. Back returns to the main menu. Confirm opens
                    // menuState 8 (story) or 9 (mode selection). For 8 the cursor starts on entry
                    // 1 when a saved stage exists, and 9 clears the sub-game state.
                    case 2:
                        switch (swData) {
                            case -8:
                            case -7:
                                gameData.menuState = 1;
                                gameData.redrawFlag = 0;
                                gameData.menuIndex = 0;
                                break;

                            case -6:
                            case -5:
                                if (swData == 49 || swData == 50) {
                                    gameData.menuIndex = (byte) (swData - 49);
                                }
                                gameData.menuState = (byte) (8 + gameData.menuIndex);
                                if (gameData.menuState == 8 && gameData.savedStage != 0) {
                                    gameData.menuIndex = 1;
                                } else {
                                    gameData.menuIndex = 0;
                                }
                                if (gameData.menuState == 9) {
                                    gameData.subGameState = 0;
                                    gameData.subCounter = 0;
                                }
                                gameData.redrawFlag = 0;
                                break;

                            case -2:
                                gameData.menuIndex = (byte) ((gameData.menuIndex + 1) % 2);
                                gameData.redrawFlag = 0;
                                break;

                            case -1:
                                gameData.menuIndex = (byte) ((gameData.menuIndex + 1) % 2);
                                gameData.redrawFlag = 0;
                                break;

                            default:
                                break;
                        }
                        return;

                    // Settings. Back returns to the main menu when choiceSet is 0, or to the pause
                    // menu (gameState 5) when it was opened from there with choiceSet 1. In both
                    // cases the record is saved.
                    case 3:
                        switch (swData) {

                            case -8:
                            case -7:
                                if (gameData.choiceSet == 0) {
                                    gameData.menuState = 1;
                                    gameData.redrawFlag = 0;
                                    gameData.menuIndex = 1;
                                } else if (gameData.choiceSet == 1) {
                                    gameData.gameState = 5;
                                    gameData.menuState = 1;
                                    gameData.menuIndex = 1;
                                    gameData.choiceSet = 0;
                                    gameData.redrawFlag = 0;
                                }
                                sceneManager.saveRecord();
                                break;

                            case -5:
                                if (gameData.menuIndex == 0) {
                                    gameData.soundOn ^= 1;
                                }
                                break;

                            // Right acts on the selected entry: entry 0 flips sound, entry 12 sets
                            // language 0, and entry 1 cycles speedLevel 0, 1, 2, 0.
                            case -4:
                                if (gameData.menuIndex == 0) {
                                    gameData.soundOn ^= 1;
                                    break;
                                }
                                if (gameData.menuIndex == 12) {
                                    gameData.langIndex = 0;
                                    break;
                                }
                                if (gameData.menuIndex == 1) {
                                    gameData.speedLevel = (short) ((gameData.speedLevel + 1) % 3);
                                    // The frame delay is recomputed only when speed is a multiple
                                    // of 10: baseSpeed + (2 - level)*50 - level*5 - speed +
                                    // offsetSpeed. With baseSpeed 100, level 1, speed 0 and offset
                                    // 0 this gives 145, which setFrameDelay halves to 72 ms.
                                    if (gameData.speed % 10 == 0) {
                                        setFrameDelay(gameData.baseSpeed + (2 - gameData.speedLevel) * 50
                                            - gameData.speedLevel * 5 - gameData.speed + gameData.offsetSpeed);
                                    }
                                }
                                break;

                            // Left mirrors right, except that speedLevel steps down and wraps from
                            // 0 to 2.
                            case -3:
                                if (gameData.menuIndex == 0) {
                                    gameData.soundOn ^= 1;
                                    break;
                                }
                                if (gameData.menuIndex == 12) {
                                    gameData.langIndex = 0;
                                    break;
                                }
                                if (gameData.menuIndex == 1) {
                                    gameData.speedLevel--;
                                    if (gameData.speedLevel < 0) {
                                        gameData.speedLevel = 2;
                                    }

                                    if (gameData.speed % 10 == 0) {
                                        setFrameDelay(gameData.baseSpeed + (2 - gameData.speedLevel) * 50
                                            - gameData.speedLevel * 5 - gameData.speed + gameData.offsetSpeed);
                                    }
                                }
                                break;

                            case -2:
                                gameData.menuIndex = (byte) ((gameData.menuIndex + 1) % 2);
                                gameData.redrawFlag = 0;
                                break;

                            case -1:
                                gameData.menuIndex = (byte) ((gameData.menuIndex + 1) % 2);
                                gameData.redrawFlag = 0;
                                break;

                            default:
                                break;
                        }
                        return;

                    // Paged screen with pages 0 to 7. Right and left clamp at the ends, and back
                    // returns to the main menu or to the pause menu, like settings but without
                    // saving.
                    case 4:
                        switch (swData) {

                            case -8:
                            case -7:
                                if (gameData.choiceSet == 0) {
                                    gameData.menuState = 1;
                                    gameData.redrawFlag = 0;
                                    gameData.menuIndex = 2;
                                    break;
                                }
                                if (gameData.choiceSet == 1) {
                                    gameData.gameState = 5;
                                    gameData.menuIndex = 2;
                                    gameData.choiceSet = 0;
                                    gameData.redrawFlag = 0;
                                }
                                break;

                            case -4:
                                gameData.menuIndex++;
                                if (gameData.menuIndex == 8) {
                                    gameData.menuIndex = 7;
                                }
                                gameData.redrawFlag = 0;
                                break;

                            case -3:
                                gameData.menuIndex--;
                                if (gameData.menuIndex == -1) {
                                    gameData.menuIndex = 0;
                                }
                                gameData.redrawFlag = 0;
                                break;

                            default:
                                break;
                        }
                        return;

                    // Information screen that only responds to back. Leaving it asks the runtime
                    // to collect garbage through setGameInfoImage(false).
                    case 5:
                        switch (swData) {

                            case -8:
                            case -7:
                                gameData.menuState = 1;
                                gameData.redrawFlag = 0;
                                gameData.menuIndex = 3;
                                setGameInfoImage(false);
                                break;

                            default:
                                break;
                        }
                        return;

                    // Exit confirmation. The right soft key returns to the main menu on entry 4,
                    // and the left soft key stops the paint loop so the app ends.
                    case 6:
                        switch (swData) {

                            case -7:
                                gameData.menuState = 1;
                                gameData.redrawFlag = 0;
                                gameData.menuIndex = 4;
                                break;

                            case -6:
                                running = false;
                                return;

                            default:
                                break;
                        }
                        break;

                    // Story menu with entries new game, continue and extra.
                    case 8:
                        switch (swData) {

                            case -8:
                            case -7:
                                gameData.menuState = 2;
                                gameData.redrawFlag = 0;
                                gameData.menuIndex = 0;
                                break;

                            case -6:
                            case -5:
                                if (swData == 49 || swData == 50 || swData == 51) {
                                    gameData.menuIndex = (byte) (swData - 49);
                                }
                                if (gameData.menuIndex == 0) {

                                    // A saved stage exists, so menuState 15 asks before
                                    // overwriting it. Otherwise progress is reset and the opening
                                    // talk (gameState 3) starts at stage 1 with an intro delay of
                                    // 200.
                                    if (gameData.savedStage > 0) {
                                        gameData.menuState = 15;
                                        gameData.menuIndex = 0;
                                    } else {

                                        sceneManager.resetProgress();

                                        gameData.gameState = 3;
                                        setOpeningTalk(true);
                                        setStarImages(true);
                                        gameData.stage = 1;
                                        gameData.subGameState = 0;
                                        gameData.stateTimer = 0;
                                        gameData.menuIndex = 0;
                                        gameData.introDelay = 200;
                                        gameData.introFlag = false;

                                        sceneManager.resetStageMarks();
                                    }
                                } else if (gameData.menuIndex == 1) {
                                    // Continue works only with a saved stage. It opens the stage
                                    // map (gameState 9) at that stage from dialog page 0.
                                    if (gameData.savedStage > 0) {
                                        gameData.gameState = 9;
                                        setStageMap(true);
                                        gameData.menuIndex = 0;
                                        gameData.stage = gameData.savedStage;
                                        gameData.dialogPage = 0;
                                    }
                                } else if (gameData.menuIndex == 2) {

                                    // The extra entry shows the locked message (menuState 16) in
                                    // demo mode or before the game has been finished. Otherwise it
                                    // starts mode 8 at stage 0.
                                    if (gameData.licenseMode == gameData.demoMode) {
                                        gameData.menuState = 16;
                                        gameData.menuIndex = 0;
                                    } else if (gameData.stageDone == 1) {
                                        gameData.gameState = 1;
                                        gameData.gameMode = 8;
                                        gameData.menuState = 1;
                                        gameData.stage = 0;
                                        sceneManager.startStage();
                                        gameData.menuIndex = 0;
                                        sceneManager.loadImageGroup(0, true);
                                    } else {
                                        gameData.menuState = 16;
                                        gameData.menuIndex = 0;
                                    }
                                }
                                // The cursor is reset after every confirm, so branches that set
                                // menuIndex above leave it at 0.
                                gameData.menuIndex = 0;
                                break;

                            case -2:
                                // menuState is 8 in this branch, so the cursor wraps over three
                                // entries. Up adds 2 modulo 3, one step back: 0 becomes 2.
                                if (gameData.menuState == 8) {
                                    gameData.menuIndex = (byte) ((gameData.menuIndex + 1) % 3);
                                    break;
                                }
                                gameData.menuIndex = (byte) ((gameData.menuIndex + 1) % 2);
                                break;

                            case -1:
                                if (gameData.menuState == 8) {
                                    gameData.menuIndex = (byte) ((gameData.menuIndex + 2) % 3);
                                    break;
                                }
                                gameData.menuIndex = (byte) ((gameData.menuIndex + 1) % 2);
                                break;

                            default:
                                break;
                        }
                        return;

                    // Mode grid of six cells in two rows of three. A cell can be chosen only when
                    // its keyCounts entry is 1, and cell n starts gameMode n+1. Mode 1 loads image
                    // group 0, and the other modes load group 7.
                    case 9:
                        switch (swData) {
                            case -8:
                            case -7:
                                gameData.menuState = 2;
                                gameData.menuIndex = 1;
                                break;

                            case -6:
                            case -5:
                                if (gameData.keyCounts[gameData.menuIndex] == 1) {
                                    gameData.gameState = 1;
                                    gameData.gameMode = (byte) (gameData.menuIndex + 1);
                                    sceneManager.startStage();
                                    gameData.menuIndex = 0;
                                    switch (gameData.gameMode) {
                                        case 1:
                                            sceneManager.loadImageGroup(0, true);
                                            break;
                                        default:
                                            sceneManager.loadImageGroup(7, true);
                                            break;
                                    }
                                }
                                break;

                            // Left and right move by one, modulo 6.
                            case -4:
                                gameData.menuIndex = (byte) ((gameData.menuIndex + 1) % 6);
                                break;

                            case -3:
                                gameData.menuIndex = (byte) ((gameData.menuIndex + 5) % 6);
                                break;

                            // Up and down both add 3 modulo 6, switching rows: 1 becomes 4 and 4
                            // becomes 1.
                            case -2:
                                gameData.menuIndex = (byte) ((gameData.menuIndex + 3) % 6);
                                break;

                            case -1:
                                gameData.menuIndex = (byte) ((gameData.menuIndex + 3) % 6);
                                break;

                            default:
                                break;
                        }
                        return;

                    // Stage selection. Back returns to the main menu and resets the game, and
                    // confirm opens the stage map.
                    case 14:
                        switch (swData) {

                            case -8:
                            case -7:
                                gameData.gameState = 0;
                                gameData.menuState = 1;
                                sceneManager.resetGame();
                                gameData.menuIndex = 0;
                                break;

                            case -6:
                            case -5:
                                gameData.gameState = 9;
                                setStageMap(true);
                                gameData.menuIndex = 0;
                                gameData.menuState = 1;
                                break;

                            case -2:
                                // Steps back one stage. With maxStage 24, stage 5 gives 28 % 24 =
                                // 4, and stage 1 gives 0, which is turned into 24.
                                gameData.stage = (byte) ((gameData.stage + 24 - 1) % gameData.maxStage);
                                if (gameData.stage == 0) {
                                    gameData.stage = 24;
                                }
                                break;

                            case -1:
                                // Steps forward one stage. With maxStage 24, stage 24 gives 25 %
                                // 24 = 1, and a result of 0 is turned into 1.
                                gameData.stage = (byte) ((gameData.stage + 1) % gameData.maxStage);
                                if (gameData.stage == 0) {
                                    gameData.stage++;
                                }
                                break;

                            default:
                                break;
                        }
                        return;

                    // Overwrite confirmation. Key '2' or back returns to the story menu, and key
                    // '1' discards progress and starts a new game with the same steps as a fresh
                    // start.
                    case 15:
                        switch (swData) {

                            case -8:
                            case -7:
                            case 50:
                                gameData.menuState = 8;
                                gameData.menuIndex = 0;
                                gameData.redrawFlag = 0;
                                break;

                            case 49:
                                sceneManager.resetProgress();
                                gameData.gameState = 3;
                                setOpeningTalk(true);
                                setStarImages(true);
                                gameData.stage = 1;
                                gameData.subGameState = 0;
                                gameData.stateTimer = 0;
                                gameData.menuIndex = 0;
                                gameData.introDelay = 200;
                                gameData.introFlag = false;

                                sceneManager.resetStageMarks();
                                break;

                            default:
                                break;
                        }
                        return;

                    // Locked-content message. Only back is accepted, returning to the story menu
                    // with the cursor on the extra entry.
                    case 16:
                        if (swData != -8 && swData != -7) {
                            break;
                        }
                        gameData.menuState = 8;
                        gameData.menuIndex = 2;
                        gameData.redrawFlag = 0;
                        return;

                    default:
                        break;
                }
                break;

            case 1:
                // While a continue is offered, fire or the left soft key opens the continue screen
                // (gameState 6) in mode 0 or during a sub-game, and screen 8 otherwise. The same
                // key is then still handled below.
                if ((swData == -5 || swData == -6) && gameData.hasContinue == 1) {
                    if (gameData.gameMode == 0) {
                        gameData.menuIndex = 0;
                        gameData.gameState = 6;
                    } else if (gameData.subGameState != 0) {
                        gameData.menuIndex = 0;
                        gameData.gameState = 6;
                    } else {
                        gameData.gameState = 8;
                    }
                }
                // While a message is on screen, the right soft key opens the pause menu unless a
                // continue is offered. Every other key goes to the dialog handler.
                if (gameData.messageShown == 1) {
                    if (swData == -7 && gameData.hasContinue == 0) {
                        gameData.gameState = 5;
                        gameData.menuIndex = 0;
                        gameData.menuLocked = 1;
                        stopSe();
                        return;
                    }
                    sceneManager.handleDialogKey(swData);
                    return;
                }
                // Modes 0 and 8. Key '0' starts fever when the gauge is full, fever is not active
                // and no continue is offered, and during fever it sends handleRetry(1). Keys '1'
                // to '6' are note keys, with '1' and '3' swapped: 1 becomes 3, 2 stays 2, 3
                // becomes 1, and 4 to 6 stay.
                switch (gameData.gameMode) {
                    case 0:
                    case 8:
                        if (swData == 48) {
                            if (gameData.feverGauge == 100 && gameData.feverState == 0 && gameData.hasContinue == 0) {
                                gameData.feverGauge = 100;
                                sceneManager.handleRetry(0);
                                break;
                            }
                            if (gameData.feverState != 0) {
                                sceneManager.handleRetry(1);
                            }
                            break;
                        }
                        if (swData == 49) {
                            sceneManager.onNoteKey(3);
                            break;
                        }
                        if (swData == 50) {
                            sceneManager.onNoteKey(2);
                            break;
                        }
                        if (swData == 51) {
                            sceneManager.onNoteKey(1);
                            break;
                        }
                        if (swData == 52) {
                            sceneManager.onNoteKey(4);
                            break;
                        }
                        if (swData == 53) {
                            sceneManager.onNoteKey(5);
                            break;
                        }
                        if (swData == 54) {
                            sceneManager.onNoteKey(6);
                            break;
                        }
                        // The right soft key pauses. The pause menu locks menu redraws and stops
                        // the sound.
                        if (swData == -7 && gameData.hasContinue == 0) {
                            gameData.gameState = 5;
                            gameData.menuIndex = 0;
                            gameData.menuLocked = 1;
                            stopSe();
                            break;
                        }
                        // Cheat key '7' clears the stage straight to stage 24, marks the game
                        // done, enters the ending and saves.
                        if (gameData.cheatOn && swData == 55) {
                            stopSe();
                            setStarImages(true);
                            gameData.gameState = 2;
                            setFrameDelay(100);
                            gameData.subGameState = 0;
                            gameData.subGameStarted = 0;
                            gameData.scoreGained = (short) (gameData.bestSpeedStep + gameData.maxCombo + gameData.itemCount);
                            gameData.totalScore += gameData.scoreGained;
                            sceneManager.resetSubGame();
                            gameData.stage = 24;
                            gameData.savedStage = gameData.stage;
                            gameData.stageDone = 1;
                            sceneManager.enterEndingState();
                            sceneManager.saveRecord();
                            break;
                        }
                        // Cheat key '8' clears the current stage with the normal scoring and
                        // advance, then saves.
                        if (gameData.cheatOn && swData == 56) {
                            stopSe();
                            setStarImages(true);
                            gameData.gameState = 2;
                            setFrameDelay(100);
                            gameData.subGameState = 0;
                            gameData.subGameStarted = 0;
                            gameData.scoreGained = (short) (gameData.bestSpeedStep + gameData.maxCombo + gameData.itemCount);
                            gameData.totalScore += gameData.scoreGained;
                            sceneManager.resetSubGame();
                            if (gameData.stage < gameData.maxStage) {
                                gameData.stage++;
                                gameData.savedStage = gameData.stage;
                            } else {
                                gameData.stageDone = 1;
                                sceneManager.enterEndingState();
                            }
                            sceneManager.saveRecord();
                            break;
                        }
                        // Cheat key '9' fills the fever gauge and starts fever.
                        if (gameData.cheatOn && swData == 57) {
                            gameData.feverGauge = 100;
                            sceneManager.handleRetry(0);
                        }
                        break;

                    // Mode 1 has one action key, fire or '5'. Pausing here also requests a save.
                    case 1:
                        if (swData == -5 || swData == 53) {
                            sceneManager.onNoteKey(10);
                        }

                        if (swData == -7 && gameData.hasContinue == 0) {
                            gameData.gameState = 5;
                            gameData.menuIndex = 0;
                            sceneManager.requestSave();
                            gameData.menuLocked = 1;
                            stopSe();
                        }
                        break;

                    // Modes 2, 3 and 5 use keys '4', '5' and '6' as note keys 4 to 6.
                    case 2:
                    case 3:
                    case 5:
                        if (swData == 52) {
                            sceneManager.onNoteKey(4);
                        }
                        if (swData == 53) {
                            sceneManager.onNoteKey(5);
                        }
                        if (swData == 54) {
                            sceneManager.onNoteKey(6);
                        }

                        if (swData == -7 && gameData.hasContinue == 0) {
                            gameData.gameState = 5;
                            gameData.menuIndex = 0;
                            sceneManager.requestSave();
                            gameData.menuLocked = 1;
                            stopSe();
                        }
                        break;

                    // Mode 4 uses keys '1', '3', '4' and '6' as note keys of the same numbers.
                    case 4:
                        if (swData == 49) {
                            sceneManager.onNoteKey(1);
                        }
                        if (swData == 51) {
                            sceneManager.onNoteKey(3);
                        }
                        if (swData == 52) {
                            sceneManager.onNoteKey(4);
                        }
                        if (swData == 54) {
                            sceneManager.onNoteKey(6);
                        }
                        if (swData == -7 && gameData.hasContinue == 0) {
                            gameData.gameState = 5;
                            gameData.menuIndex = 0;
                            sceneManager.requestSave();
                            gameData.menuLocked = 1;
                            stopSe();
                        }
                        break;

                    // Mode 6 assigns one of three notes. Note 1 comes from '1' or up, note 2 from
                    // '2', fire or right, and note 3 from '3' or down.
                    case 6:
                        if (swData == 49 || swData == -1) {
                            sceneManager.assignNote(1);
                        }
                        if (swData == 50 || swData == -5 || swData == -4) {
                            sceneManager.assignNote(2);
                        }
                        if (swData == 51 || swData == -2) {
                            sceneManager.assignNote(3);
                        }

                        if (swData == -7 && gameData.hasContinue == 0) {
                            gameData.gameState = 5;
                            gameData.menuIndex = 0;
                            sceneManager.requestSave();
                            gameData.menuLocked = 1;
                            stopSe();
                        }
                        break;

                    default:
                        break;
                }
                return;

            // Stage-clear screen. If holdTimer is below 50, the first fire or left-soft press only
            // raises it to 50, and the next press leaves for the stage map and frees the star
            // images.
            case 2:
                if (swData != -5 && swData != -6) {
                    break;
                }
                if (gameData.holdTimer < 50) {
                    gameData.holdTimer = 50;
                    return;
                }
                gameData.resetFlag = 0;
                gameData.holdTimer = 0;
                gameData.flagSet = 1;
                gameData.subGameState = 0;
                gameData.gameState = 9;
                setStageMap(true);
                setStarImages(false);
                return;

            // During the opening talk '#' skips to the stage map and frees the opening text and
            // star images.
            case 3:
                if (swData == 35) {
                    gameData.menuState = 1;
                    gameData.gameState = 9;
                    setStageMap(true);
                    setOpeningTalk(false);
                    setStarImages(false);
                    gameData.menuIndex = 0;
                    return;
                }
                break;

            case 4:
                // The first right-soft press jumps menuIndex to 41. A second press, with menuIndex
                // above 40, returns to the main menu and resets the game.
                if (swData == -7 && gameData.menuIndex <= 40) {
                    gameData.menuIndex = 41;
                    return;
                }
                if (swData == -7) {
                    gameData.gameState = 0;
                    gameData.menuIndex = 0;
                    gameData.stateTimer = 0;
                    gameData.menuState = 1;
                    stopSe();
                    sceneManager.resetGame();
                    setStarImages(false);
                    return;
                }
                break;

            case 5:
                // Up and down move within entries 0..4. Entries 5 and 6 are confirmation
                // dialogs that ignore them.
                if (swData == -1) {
                    if (gameData.menuIndex > 4) {
                        return;
                    }
                    gameData.menuIndex = (byte) ((gameData.menuIndex + 4) % 5);
                    gameData.refreshMenu();
                    return;
                }
                if (swData == -2) {
                    if (gameData.menuIndex > 4) {
                        return;
                    }
                    gameData.menuIndex = (byte) ((gameData.menuIndex + 1) % 5);
                    gameData.refreshMenu();
                    return;
                }
                // Only fire, the two soft keys and digits '1' and '2' act beyond this point.
                if (swData != -5 && swData != 49 && swData != 50 && swData != -6 && swData != -7) {
                    break;
                }

                // Entry 5 asks whether to return to the title. '1' resets the game and sub-game
                // and returns to the main menu. '2' goes back to entry 3, or to the continue
                // screens when a continue is offered.
                if (gameData.menuIndex == 5) {
                    if (swData == 49) {
                        gameData.gameState = 0;
                        gameData.menuState = 1;
                        sceneManager.resetGame();
                        gameData.menuIndex = 0;
                        gameData.menuLocked = 0;
                        gameData.messageShown = 0;
                        gameData.redrawFlag = 0;
                        sceneManager.resetSubGame();
                        stopSe();
                        return;
                    }
                    if (swData == 50) {
                        if (gameData.hasContinue == 0) {
                            gameData.menuIndex = 3;
                            return;
                        }
                        gameData.gameState = 6;
                        gameData.menuState = 8;
                        gameData.menuIndex = 1;
                        return;
                    }
                    break;
                }
                // Entry 6 asks whether to quit. The left soft key stops the paint loop, and the
                // right soft key cancels to entry 4 or to the matching continue screen.
                if (gameData.menuIndex == 6) {
                    if (swData == -6) {
                        // Quit the game
                        running = false;
                        return;
                    }
                    if (swData == -7) {
                        if (gameData.hasContinue == 0) {
                            gameData.menuIndex = 4;
                            return;
                        }
                        if (gameData.menuState == 9) {
                            gameData.gameState = 7;
                            gameData.menuIndex = 2;
                            return;
                        }
                        gameData.gameState = 6;
                        gameData.menuState = 8;
                        gameData.menuIndex = 2;
                        return;
                    }
                    break;
                }
                // On entries 0 to 4 the right soft key and digits do nothing, so only fire and the
                // left soft key select.
                if (swData == -7) {
                    return;
                }
                if (swData > 48 && swData <= 57) {
                    return;
                }
                if (gameData.menuIndex == 0) {
                    // Resume the game
                    gameData.gameState = 1;
                    gameData.menuLocked = 0;
                    playSe(1, true);
                    return;
                }
                // Settings opened from here set choiceSet 1, so their back key returns to this
                // pause menu.
                if (gameData.menuIndex == 1) {
                    // Change settings
                    gameData.choiceSet = 1;
                    gameData.gameState = 0;
                    gameData.menuState = 3;
                    gameData.menuIndex = 0;
                    stopSe();
                    return;
                }
                if (gameData.menuIndex == 2) {
                    gameData.choiceSet = 1;
                    gameData.gameState = 0;
                    gameData.menuState = 4;
                    gameData.menuIndex = 0;
                    gameData.redrawFlag = 0;
                    stopSe();
                    return;
                }
                // Entries 3 and 4 do not act at once but open their confirmation entries 5 and 6.
                if (gameData.menuIndex == 3) {
                    gameData.menuIndex = 5;
                    return;
                }
                if (gameData.menuIndex == 4) {
                    gameData.menuIndex = 6;
                    return;
                }
                break;

            // Continue screen. Entry 0 restarts the stage in mode 0, clearing any sub-game and
            // reloading image group 0. Entry 1 opens the return-to-title confirmation, and any
            // other entry opens the quit confirmation.
            case 6:
                switch (swData) {
                    case -6:
                    case -5:
                        if (swData > 48 && swData != -5) {
                            gameData.menuIndex = (byte) (swData - 49);
                        }
                        if (gameData.menuIndex == 0) {
                            gameData.gameState = 1;
                            gameData.gameMode = 0;
                            gameData.menuLocked = 0;
                            if (gameData.subGameState != 0) {
                                gameData.subGameState = 0;
                                gameData.missionLevel = 0;
                                gameData.subGameStarted = 0;
                            }
                            sceneManager.startStage();
                            sceneManager.loadImageGroup(0, false);
                            sceneManager.loadImageGroup(0, true);
                            break;
                        }
                        if (gameData.menuIndex == 1) {
                            gameData.gameState = 5;
                            gameData.menuIndex = 5;
                            break;
                        }
                        gameData.gameState = 5;
                        gameData.menuIndex = 6;
                        break;

                    case -2:
                        gameData.menuIndex = (byte) ((gameData.menuIndex + 1) % 2);
                        break;

                    case -1:
                        gameData.menuIndex = (byte) ((gameData.menuIndex + 1) % 2);
                        break;

                    default:
                        break;
                }
                return;

            // Second continue screen. Entry 0 resumes and clears any sub-game back to mode 0. The
            // stage's image group is reloaded only for modes 1 and 8.
            case 7:
                switch (swData) {
                    case -6:
                    case -5:
                        if (swData > 48 && swData != -5) {
                            gameData.menuIndex = (byte) (swData - 49);
                        }
                        if (gameData.menuIndex == 0) {
                            gameData.gameState = 1;
                            gameData.menuLocked = 0;
                            if (gameData.subGameState != 0) {
                                gameData.subGameState = 0;
                                gameData.missionLevel = 0;
                                gameData.subGameStarted = 0;
                                gameData.gameMode = 0;
                            }
                            sceneManager.startStage();
                            switch (gameData.gameMode) {
                                case 1:
                                case 8:
                                    sceneManager.loadImageGroup(0, false);
                                    sceneManager.loadImageGroup(0, true);
                                    return;
                                default:
                                    return;
                            }
                        }
                        // Returning to the title keeps menuState 9 if it was 9 and otherwise uses
                        // the main menu.
                        if (gameData.menuIndex == 1) {
                            if (gameData.menuState == 9) {
                                gameData.menuState = 9;
                            } else {
                                gameData.menuState = 1;
                            }
                            gameData.gameState = 0;
                            sceneManager.resetGame();
                            gameData.menuIndex = 0;
                            gameData.menuLocked = 0;
                            gameData.messageShown = 0;
                            gameData.redrawFlag = 0;
                            sceneManager.resetSubGame();
                            stopSe();
                            break;
                        }
                        gameData.gameState = 5;
                        gameData.menuIndex = 6;
                        break;

                    case -2:
                        gameData.menuIndex = (byte) ((gameData.menuIndex + 1) % 2);
                        gameData.refreshMenu();
                        break;

                    case -1:
                        gameData.menuIndex = (byte) ((gameData.menuIndex + 1) % 2);
                        gameData.refreshMenu();
                        break;

                    default:
                        break;
                }
                return;

            // Fire or the left soft key moves on to screen 7.
            case 8:
                if (swData != -5 && swData != -6) {
                    break;
                }
                gameData.gameState = 7;
                gameData.menuIndex = 0;
                return;

            // Stage-map talk. Each confirm shows the next page until the text is used up, then
            // counts one loop toward this stage's limit.
            case 9:
                if (swData != -5 && swData != -6) {
                    break;
                }
                // Page through the talk text before starting the stage.
                if (gameData.dialogPage * tempTextBuffer.lineCountFor(2)
                    + tempTextBuffer.lineCountFor(2) < tempTextBuffer.lineCount) {
                    gameData.dialogPage++;
                    return;
                }
                gameData.dialogPage = 0;
                gameData.loopCounter++;
                // The stage starts in mode 0 once the loop count reaches loopLimits for this
                // stage. stage must be at least 1 here.
                if (gameData.loopCounter == gameData.loopLimits[gameData.stage - 1]) {
                    gameData.gameState = 1;
                    gameData.gameMode = 0;
                    sceneManager.startStage();
                    gameData.loopCounter = 0;
                    setStageMap(false);
                    sceneManager.loadImageGroup(0, true);
                    return;
                }
                break;

            // Keys are ignored while assets load.
            case 10:
                return;

            // Hint box. '#' or the right soft key closes it and resumes play.
            case 12:
                if (swData != 35 && swData != -7) {
                    break;
                }
                gameData.gameState = 1;
                gameData.menuLocked = 0;
                return;

            default:
                break;
        }
    }

    /**
     * Loads one numbered group of frames. The groups must run in order 21 to 29: 21 opens XY1.dat,
     * and each later group reads two shorts, the x and y offsets, for every frame it creates, so a
     * group run out of order reads the wrong offsets. Pairs read without being stored keep the
     * reads in step. An exception stops the rest of the group silently. Every group except 31 ends
     * with a garbage collection request.
     */
    public final void loadResourceGroup(int group) {
        if (guardKey14 != ChecksumTable.checksums[14]) {
            return;
        }
        try {
            switch (group) {
                case 21:
                    dataStream = new DataInputStream(Class.forName("j").getResourceAsStream("/XY1.dat"));
                    break;

                case 22:
                    img14 = new ImageFrame[7];
                    for (int i = 0; i < 7; i++) {
                        img14[i] = new ImageFrame();
                        img14[i].image = gameData.loadImage("/img_14[" + i + "].png");
                        img14[i].offsetX = dataStream.readShort();
                        img14[i].offsetY = dataStream.readShort();
                    }
                    imgCombo = new ImageFrame[2];
                    for (int i = 0; i < 2; i++) {
                        imgCombo[i] = new ImageFrame();
                        // Some frames use a language file named with the index, for example
                        // "/img_combo_0[1].png" for language 0. The others share one file.
                        if (i == 1) {
                            imgCombo[i].image = gameData.loadImage("/img_combo_" + gameData.langIndex + "[" + i + "].png");
                        } else {
                            imgCombo[i].image = gameData.loadImage("/img_combo[" + i + "].png");
                        }
                        imgCombo[i].offsetX = dataStream.readShort();
                        imgCombo[i].offsetY = dataStream.readShort();
                    }
                    imgSpeed = new ImageFrame[4];
                    for (int i = 0; i < 4; i++) {
                        imgSpeed[i] = new ImageFrame();
                        imgSpeed[i].image = gameData.loadImage("/img_speed[" + i + "].png");
                        imgSpeed[i].offsetX = dataStream.readShort();
                        imgSpeed[i].offsetY = dataStream.readShort();
                    }
                    imgLife = new ImageFrame[2];
                    for (int i = 0; i < 2; i++) {
                        imgLife[i] = new ImageFrame();
                        imgLife[i].image = gameData.loadImage("/img_life[" + i + "].png");
                        imgLife[i].offsetX = dataStream.readShort();
                        imgLife[i].offsetY = dataStream.readShort();
                    }
                    break;

                case 23:
                    imgS = new ImageFrame[2];
                    for (int i = 0; i < 2; i++) {
                        imgS[i] = new ImageFrame();
                        imgS[i].image = gameData.loadImage("/img_s[" + i + "].png");
                        imgS[i].offsetX = dataStream.readShort();
                        imgS[i].offsetY = dataStream.readShort();
                    }
                    imgEffect = new ImageFrame[6];
                    for (int i = 0; i < 6; i++) {
                        imgEffect[i] = new ImageFrame();
                        // Entry 0 is shared, and entries 1 to 5 are language files.
                        if (i > 0) {
                            imgEffect[i].image = gameData.loadImage("/img_effec_" + gameData.langIndex + "[" + i + "].png");
                        } else {
                            imgEffect[i].image = gameData.loadImage("/img_effec[" + i + "].png");
                        }
                        imgEffect[i].offsetX = dataStream.readShort();
                        imgEffect[i].offsetY = dataStream.readShort();
                    }
                    imgSprite = new ImageFrame[8];
                    for (int i = 0; i < 8; i++) {
                        imgSprite[i] = new ImageFrame();
                        imgSprite[i].image = gameData.loadImage("/img_sp[" + i + "].png");
                        imgSprite[i].offsetX = dataStream.readShort();
                        imgSprite[i].offsetY = dataStream.readShort();
                    }
                    imgMaxSprun = new ImageFrame[2];
                    for (int i = 0; i < 2; i++) {
                        imgMaxSprun[i] = new ImageFrame();
                        imgMaxSprun[i].image = gameData.loadImage("/img_maxsprun[" + i + "].png");
                        imgMaxSprun[i].offsetX = dataStream.readShort();
                        imgMaxSprun[i].offsetY = dataStream.readShort();
                    }
                    imgStclrFont = new ImageFrame[14];
                    for (int i = 0; i < 14; i++) {
                        imgStclrFont[i] = new ImageFrame();
                        // Entries 1, 5, 6, 11 and 13 are language files, and the rest are shared.
                        if (i != 1 && i != 5 && i != 6 && i != 11 && i != 13) {
                            imgStclrFont[i].image = gameData.loadImage("/img_stclrFont[" + i + "].png");
                        } else {
                            imgStclrFont[i].image = gameData.loadImage("/img_stclrFont_" + gameData.langIndex + "[" + i + "].png");
                        }
                        imgStclrFont[i].offsetX = dataStream.readShort();
                        imgStclrFont[i].offsetY = dataStream.readShort();
                    }
                    break;

                case 24:
                    imgMenuBtn = new ImageFrame[1];
                    imgMenuBtn[0] = new ImageFrame();
                    imgMenuBtn[0].image = gameData.loadImage("/img_menu.png");
                    imgMenuBtn[0].offsetX = dataStream.readShort();
                    imgMenuBtn[0].offsetY = dataStream.readShort();
                    imgScore = new ImageFrame[1];
                    imgScore[0] = new ImageFrame();
                    imgScore[0].image = gameData.loadImage("/img_score.png");
                    imgScore[0].offsetX = dataStream.readShort();
                    imgScore[0].offsetY = dataStream.readShort();
                    imgTrans = new ImageFrame[5];
                    for (int i = 0; i < 5; i++) {
                        imgTrans[i] = new ImageFrame();
                        imgTrans[i].image = gameData.loadImage("/img_trans[" + i + "].png");
                        imgTrans[i].offsetX = dataStream.readShort();
                        imgTrans[i].offsetY = dataStream.readShort();
                    }
                    imgTitle1 = new ImageFrame[4];
                    for (int i = 0; i < 4; i++) {
                        imgTitle1[i] = new ImageFrame();
                        // Only entry 2 of the title frames is a language file.
                        if (i == 2) {
                            imgTitle1[i].image = gameData.loadImage("/img_title1_" + gameData.langIndex + "[" + i + "].png");
                        } else {
                            imgTitle1[i].image = gameData.loadImage("/img_title1[" + i + "].png");
                        }
                        imgTitle1[i].offsetX = dataStream.readShort();
                        imgTitle1[i].offsetY = dataStream.readShort();
                    }
                    // Skip an unused entry.
                    dataStream.readShort();
                    dataStream.readShort();
                    imgMain = new ImageFrame[16];
                    for (int i = 0; i < 16; i++) {
                        imgMain[i] = new ImageFrame();
                        imgMain[i].image = gameData.loadImage("/img_main[" + i + "].png");
                        imgMain[i].offsetX = dataStream.readShort();
                        imgMain[i].offsetY = dataStream.readShort();
                    }
                    imgStory = new ImageFrame[3];
                    for (int i = 0; i < 3; i++) {
                        imgStory[i] = new ImageFrame();
                        imgStory[i].image = gameData.loadImage("/img_story[" + i + "].png");
                        imgStory[i].offsetX = dataStream.readShort();
                        imgStory[i].offsetY = dataStream.readShort();
                    }
                    imgEnding = new ImageFrame[4];
                    for (int i = 0; i < 4; i++) {
                        imgEnding[i] = new ImageFrame();
                        imgEnding[i].image = gameData.loadImage("/img_ending[" + i + "].png");
                        imgEnding[i].offsetX = dataStream.readShort();
                        imgEnding[i].offsetY = dataStream.readShort();
                    }
                    break;

                case 25:
                    imgMenuLine = new ImageFrame[3];
                    // Only slot 0 is created here, and slots 1 and 2 stay null.
                    imgMenuLine[0] = new ImageFrame();
                    imgMenuLine[0].image = gameData.loadImage("/img_menuLine.png");
                    imgMenuLine[0].offsetX = dataStream.readShort();
                    imgMenuLine[0].offsetY = dataStream.readShort();
                    imgNowPos = new ImageFrame[4];
                    for (int i = 0; i < 4; i++) {
                        imgNowPos[i] = new ImageFrame();
                        imgNowPos[i].image = gameData.loadImage("/img_nowpos[" + i + "].png");
                        imgNowPos[i].offsetX = dataStream.readShort();
                        imgNowPos[i].offsetY = dataStream.readShort();
                    }
                    imgNewSco = new ImageFrame[2];
                    for (int i = 0; i < 2; i++) {
                        imgNewSco[i] = new ImageFrame();
                        imgNewSco[i].image = gameData.loadImage("/img_newsco_" + gameData.langIndex + "[" + i + "].png");
                        imgNewSco[i].offsetX = dataStream.readShort();
                        imgNewSco[i].offsetY = dataStream.readShort();
                    }
                    imgLock = new ImageFrame[2];
                    for (int i = 0; i < 2; i++) {
                        imgLock[i] = new ImageFrame();
                        if (i == 0) {
                            imgLock[i].image = gameData.loadImage("/img_lock_" + gameData.langIndex + "[" + i + "].png");
                        } else {
                            imgLock[i].image = gameData.loadImage("/img_lock[" + i + "].png");
                        }
                        imgLock[i].offsetX = dataStream.readShort();
                        imgLock[i].offsetY = dataStream.readShort();
                    }
                    // The images themselves are loaded on demand.
                    imgStarClr = new ImageFrame[14];
                    for (int i = 0; i < 14; i++) {
                        imgStarClr[i] = new ImageFrame();
                        imgStarClr[i].offsetX = dataStream.readShort();
                        imgStarClr[i].offsetY = dataStream.readShort();
                    }
                    imgPauseM = new ImageFrame[2];
                    for (int i = 0; i < 2; i++) {
                        imgPauseM[i] = new ImageFrame();
                        imgPauseM[i].image = gameData.loadImage("/img_p_m[" + i + "].png");
                        imgPauseM[i].offsetX = dataStream.readShort();
                        imgPauseM[i].offsetY = dataStream.readShort();
                    }
                    break;

                case 26:
                    imgX.image = gameData.loadImage("/img_X.png");
                    imgX.offsetX = dataStream.readShort();
                    imgX.offsetY = dataStream.readShort();
                    imgNow.image = gameData.loadImage("/img_now_" + gameData.langIndex + ".png");
                    imgNow.offsetX = dataStream.readShort();
                    imgNow.offsetY = dataStream.readShort();
                    imgCount.image = gameData.loadImage("/img_count.png");
                    imgCount.offsetX = dataStream.readShort();
                    imgCount.offsetY = dataStream.readShort();
                    imgMax.image = gameData.loadImage("/img_max_" + gameData.langIndex + ".png");
                    imgMax.offsetX = dataStream.readShort();
                    imgMax.offsetY = dataStream.readShort();
                    imgMax2.image = gameData.loadImage("/img_max2_" + gameData.langIndex + ".png");
                    imgMax2.offsetX = dataStream.readShort();
                    imgMax2.offsetY = dataStream.readShort();
                    imgRoller.image = gameData.loadImage("/img_roller.png");
                    imgRoller.offsetX = dataStream.readShort();
                    imgRoller.offsetY = dataStream.readShort();
                    imgPoint.image = gameData.loadImage("/img_point.png");
                    imgPoint.offsetX = dataStream.readShort();
                    imgPoint.offsetY = dataStream.readShort();
                    dataStream.readShort();
                    dataStream.readShort();
                    imgStage.image = gameData.loadImage("/img_stage_" + gameData.langIndex + ".png");
                    imgStage.offsetX = dataStream.readShort();
                    imgStage.offsetY = dataStream.readShort();
                    imgClear.image = gameData.loadImage("/img_clear_" + gameData.langIndex + ".png");
                    imgClear.offsetX = dataStream.readShort();
                    imgClear.offsetY = dataStream.readShort();
                    imgResult.image = gameData.loadImage("/img_result_" + gameData.langIndex + ".png");
                    imgResult.offsetX = dataStream.readShort();
                    imgResult.offsetY = dataStream.readShort();
                    imgGameOver.image = gameData.loadImage("/img_gameover_" + gameData.langIndex + ".png");
                    imgGameOver.offsetX = dataStream.readShort();
                    imgGameOver.offsetY = dataStream.readShort();
                    break;

                case 27:
                    imgArrowUp.image = gameData.loadImage("/img_arrowUP.png");
                    imgArrowUp.offsetX = dataStream.readShort();
                    imgArrowUp.offsetY = dataStream.readShort();
                    imgArrowDown.image = gameData.loadImage("/img_arrowDN.png");
                    imgArrowDown.offsetX = dataStream.readShort();
                    imgArrowDown.offsetY = dataStream.readShort();
                    imgSu.image = gameData.loadImage("/img_su.png");
                    imgSu.offsetX = dataStream.readShort();
                    imgSu.offsetY = dataStream.readShort();
                    imgRedAll.image = gameData.loadImage("/img_redall.png");
                    imgRedAll.offsetX = dataStream.readShort();
                    imgRedAll.offsetY = dataStream.readShort();
                    imgMiniRun.image = gameData.loadImage("/img_minirun.png");
                    imgMiniRun.offsetX = dataStream.readShort();
                    imgMiniRun.offsetY = dataStream.readShort();
                    imgSmallSt.image = gameData.loadImage("/img_smallst_" + gameData.langIndex + ".png");
                    imgSmallSt.offsetX = dataStream.readShort();
                    imgSmallSt.offsetY = dataStream.readShort();
                    break;

                case 28:
                    imgUturn.image = gameData.loadImage("/img_uturn.png");
                    imgUturn.offsetX = dataStream.readShort();
                    imgUturn.offsetY = dataStream.readShort();
                    imgStar.image = gameData.loadImage("/img_star.png");
                    imgStar.offsetX = dataStream.readShort();
                    imgStar.offsetY = dataStream.readShort();
                    // These two frames get only offsets here. The stage-clear map image is loaded
                    // by setStageMap.
                    imgStageClr.offsetX = dataStream.readShort();
                    imgStageClr.offsetY = dataStream.readShort();
                    imgStarMission.offsetX = dataStream.readShort();
                    imgStarMission.offsetY = dataStream.readShort();
                    dataStream.readShort();
                    dataStream.readShort();
                    imgClrMission.image = gameData.loadImage("/img_clrmission_" + gameData.langIndex + ".png");
                    imgClrMission.offsetX = dataStream.readShort();
                    imgClrMission.offsetY = dataStream.readShort();
                    break;

                case 29:
                    imgJump080 = new ImageFrame[7];
                    for (int i = 0; i < 7; i++) {
                        imgJump080[i] = new ImageFrame();
                        imgJump080[i].image = gameData.loadImage("/jump_080[" + i + "].png");
                        imgJump080[i].offsetX = dataStream.readShort();
                        imgJump080[i].offsetY = dataStream.readShort();
                    }
                    imgBg80 = new ImageFrame[13];
                    for (int i = 0; i < 13; i++) {
                        imgBg80[i] = new ImageFrame();
                        imgBg80[i].image = gameData.loadImage("/bg_80_a[" + i + "].png");
                        imgBg80[i].offsetX = dataStream.readShort();
                        imgBg80[i].offsetY = dataStream.readShort();
                    }
                    imgBg120 = new ImageFrame[13];
                    for (int i = 0; i < 13; i++) {
                        imgBg120[i] = new ImageFrame();
                        imgBg120[i].image = gameData.loadImage("/bg_120_a[" + i + "].png");
                        imgBg120[i].offsetX = dataStream.readShort();
                        imgBg120[i].offsetY = dataStream.readShort();
                    }
                    imgEx80 = new ImageFrame[6];
                    for (int i = 0; i < 6; i++) {
                        imgEx80[i] = new ImageFrame();
                        imgEx80[i].image = gameData.loadImage("/ex_80[" + i + "].png");
                        imgEx80[i].offsetX = dataStream.readShort();
                        imgEx80[i].offsetY = dataStream.readShort();
                    }
                    imgPen80 = new ImageFrame[12];
                    for (int i = 0; i < 12; i++) {
                        imgPen80[i] = new ImageFrame();
                        imgPen80[i].image = gameData.loadImage("/pen_80[" + i + "].png");
                        imgPen80[i].offsetX = dataStream.readShort();
                        imgPen80[i].offsetY = dataStream.readShort();
                    }
                    // The offset file is finished after the last frames of this group, so it is
                    // closed here.
                    dataStream.close();
                    dataStream = null;
                    roll150Images[0] = gameData.loadImage("/roll_150[0].png");
                    // menu0 and menu1 are language files, and menu2 is shared.
                    for (int i = 0; i < 3; i++) {
                        if (i < 2) {
                            menuImages[i] = gameData.loadImage("/menu" + i + "_" + gameData.langIndex + ".png");
                        } else {
                            menuImages[i] = gameData.loadImage("/menu" + i + ".png");
                        }
                    }
                    break;

                // Map data and frame offsets come from sceneManager. This group does not use the
                // offset file, so it can run apart from the ordered groups.
                case 31:
                    sceneManager.loadMapData();
                    sceneManager.loadFrameOffsets();
                    return;

                default:
                    break;
            }
            System.gc();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * With true, the zoom level is set to 6, image group 0 is unloaded and garbage collected, and
     * then the 14 star-clear images are loaded. With false, those images are released. A failed
     * load leaves that entry and all later ones as they were.
     */
    public final void setStarImages(boolean v) {
        if (guardKey17 != ChecksumTable.checksums[17]) {
            return;
        }
        if (v == true) {
            gameData.zoomLevel = 6;
            sceneManager.loadImageGroup(0, false);
            Runtime.getRuntime().gc();
        }
        try {
            for (int i = 0; i < 14; i++) {
                if (v == true) {
                    imgStarClr[i].image = gameData.loadImage("/img_st_clr[" + i + "].png");
                } else {
                    imgStarClr[i].image = null;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * With true, the stage-clear map image is loaded and text slot 2 (size 3000) is filled with
     * the mini-map talk of the current language. With false, both are released.
     */
    public final void setStageMap(boolean v) {
        if (guardKey15 != ChecksumTable.checksums[15]) {
            return;
        }
        if (v == true) {
            try {
                imgStageClr.image = gameData.loadImage("/stage_clrmap.png");
                textScroller.reserveSlot(2, 3000, 1);
                textScroller.loadResource("/miniMapTalk_" + gameData.langIndex + ".txt", 2);
                dataStream.close();
                dataStream = null;
            } catch (Exception ex) {
            }
            return;
        }
        imgStageClr.image = null;
        textScroller.releaseSlot(2);
    }

    /**
     * With true, text mode 0 is set and text slot 1 (size 2000) is filled with the tutorial talk.
     * With false, slot 1 is released.
     */
    public final void setTutorialTalk(boolean v) {
        if (guardKey16 != ChecksumTable.checksums[16]) {
            return;
        }
        if (v == true) {
            gameData.setTextMode(0);

            try {
                textScroller.reserveSlot(1, 2000, 1);
                textScroller.loadResource("/tutTalkStr_" + gameData.langIndex + ".txt", 1);
                dataStream.close();
                dataStream = null;
            } catch (Exception exception) {
            }
            return;
        }
        textScroller.releaseSlot(1);
    }

    /**
     * With true, the opening talk is loaded into text slot 0 (size 1000) unless
     * gameData.pendingImage is already set, in which case nothing is loaded. With false,
     * pendingImage is cleared and slot 0 is released.
     */
    public final void setOpeningTalk(boolean v) {
        if (guardKey16 != ChecksumTable.checksums[16]) {
            return;
        }
        if (v == true) {
            if (gameData.pendingImage != null) {
                return;
            }
            gameData.setTextMode(0);

            try {
                textScroller.reserveSlot(0, 1000, 1);
                textScroller.loadResource("/openingText_" + gameData.langIndex + ".txt", 0);
                dataStream.close();
                dataStream = null;
            } catch (Exception exception) {

            }
        } else {
            gameData.pendingImage = null;
            textScroller.releaseSlot(0);
        }
    }

    /**
     * With true, the game-info image is loaded through gameData.loadImage. With false, a garbage
     * collection is requested.
     */
    public final void setGameInfoImage(boolean v) {
        if (guardKey17 != ChecksumTable.checksums[17]) {
            return;
        }
        if (v == true) {
            try {
                gameData.loadImage("/img_gameinfo.png");
            } catch (Exception exception) {
            }
        } else {
            java.lang.Runtime.getRuntime().gc();
        }

    }

    /**
     * The delay is halved before it is used by run(): setFrameDelay(100) gives 50 ms between
     * repaint checks.
     */
    public final void setFrameDelay(int delay) {
        if (guardKey14 != ChecksumTable.checksums[14]) {
            return;
        }
        frameDelayMs = delay / 2;

    }

    /**
     * Sound effects play only when soundOn is above 0, and the pause flag is passed through to the
     * player.
     */
    public final void playSe(int dataIdx, boolean pause) {
        if (guardKey15 != ChecksumTable.checksums[15]) {
            return;
        }
        if (gameData.soundOn > 0) {
            soundPlayer.play(dataIdx, pause);

        }
    }

    /**
     * Stops playback whatever the sound setting.
     */
    public final void stopSe() {
        if (guardKey17 != ChecksumTable.checksums[17]) {
            return;
        }
        soundPlayer.stopPlayback();

    }

    /**
     * Sets freezeTimer and freezeValue to the same value. decrementCounter then counts freezeTimer
     * down once per frame, while freezeValue keeps the start value.
     */
    public final void setCounter(int value) {
        if (guardKey14 != ChecksumTable.checksums[14]) {
            return;

        }
        gameData.freezeTimer = (short) value;
        gameData.freezeValue = (short) value;
    }

    /**
     * Called every frame from updateGameState. It stops at 0, so setCounter(30) reaches 0 after 30
     * frames and stays there.
     */
    public final void decrementCounter() {
        if (guardKey15 != ChecksumTable.checksums[15]) {
            return;
        }
        if (gameData.freezeTimer != 0) {
            gameData.freezeTimer -= 1;
        }
    }

    /**
     * Clears the pause flag so run() starts repainting again.
     */
    public final void showNotify() {
        if (guardKey14 != ChecksumTable.checksums[14]) {
            return;
        }
        paused = false;
    }
    /**
     * Minimum time in ms between repaints, checked in run(). setFrameDelay sets it to half of its
     * argument.
     */
    public int frameDelayMs = 50;
    /**
     * While true, run() only sleeps in 20 ms steps and does not repaint.
     */
    public boolean paused = false;
    /**
     * Starts at -2 and is set to 0 by hideNotify.
     */
    public int pauseState = -2;

    /**
     * When the canvas is hidden, sound stops and painting pauses. If a game was in play, it
     * switches to the pause menu on entry 0 with menus locked, so play does not resume on its own
     * when the canvas is shown again.
     */
    public final void hideNotify() {
        if (guardKey15 != ChecksumTable.checksums[15]) {
            return;
        }
        stopSe();
        if (gameData.gameState == 1) {
            gameData.gameState = 5;
            gameData.menuIndex = 0;
            gameData.menuLocked = 1;
        }

        paused = true;
        pauseState = 0;

    }
}
