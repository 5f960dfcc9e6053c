/*
 * Runs the game's application shell: it creates each screen on first use, switches the Display to
 * it and remembers it in currentScreen so that a later startApp returns to the same screen. A
 * background thread, run, owns the MIDI player. Other threads queue a track for it through
 * currentTrack and trackPending under this object's monitor, and playerUpdate queues fallbackTrack
 * again when a player reports ERROR, CLOSED or STOPPED. saveGame and loadGame use the record store
 * "JD", which holds three records in a fixed order: a space-separated text line of stats, settings
 * and cursor, one flag byte per floor, and a packed bitmask of tiles that still match each floor's
 * map from MapData.loadFloor. The class also draws two overlays for the game canvas: a
 * closing-panel and scrolling-text effect, and a confirmation box.
 */
package LanroFen;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet is its own PlayerListener and its own music thread body, so the monitor of this one
 * object guards trackPending, currentTrack and stopRequested between the UI thread and the music
 * thread.
 */
public class DemonTower extends MIDlet implements PlayerListener, Runnable {

    // Settings flags, saved with the game
    public boolean soundEnabled = false;
    /**
     * Read by playTrack, the music thread and playerUpdate before any track starts or restarts;
     * loadGame and saveGame store it as a "1" or "0" field.
     */
    public boolean musicEnabled = true;
    public boolean vibrationEnabled = true;
    public boolean hintsEnabled = true;

    // Views / screens available to the game
    public MainMenuScreen menuScreen = null;
    public OptionsScreen stageSelectScreen = null;
    public HelpScreen optionsScreen = null;
    public AboutScreen aboutScreen = null;
    public ItemListScreen pauseScreen = null;
    public FloorSelectScreen shopScreen = null;
    public IntroScreen splashScreen = null;

    // --- Music playback state ---
  
    private Player midiPlayer;
    /**
     * Opened and closed only by the music thread; it stays open while midiPlayer plays from it and
     * is closed together with that player.
     */
    public InputStream midiStream = null;
    public String lastTrackName =null;
    public String currentTrack = null; // track requested for the music thread
    /**
     * Only ever set to a non-empty name, so a stop request through stopMusic does not replace the
     * track that playerUpdate restarts.
     */
    public String fallbackTrack = null; // last non-empty track, replayed when playback ends
    // signal to the music thread that a new track is queued
    public boolean trackPending = false;

    /**
     * Many methods here use this without a null check, including loadGame, saveGame and both draw
     * methods, so it must be created first; ensureGameCanvas or startGame does that.
     */
    public GameScreen gameCanvas;
    public RecordStore recordStore; // storage handle
    public Thread musicThread = null; // background worker for audio
    /**
     * Set only by shutdown, under the monitor and followed by notify, so the music thread wakes
     * from wait and leaves its loop.
     */
    public boolean stopRequested = false; // ends the music thread

   
    public int lineSpacing = 21;

    /**
     * Set by every show method. startApp treats null as "the intro is still the active screen".
     */
    public Displayable currentScreen = null; // track currently shown screen

    // Lifecycle: called when the app becomes visible
    public void startApp() {
        // The first call builds the intro screen and the music thread. Later calls, such as after
        // a pause, return to the intro or to the last recorded screen.
        if (splashScreen == null) {
            splashScreen = new IntroScreen(this);
            Display.getDisplay(this).setCurrent(splashScreen);
            // The thread is started only once and lives until shutdown. stopRequested is reset
            // before start so that the loop in run is entered.
            if (musicThread == null) {
                musicThread = new Thread(this);
                stopRequested = false;
                musicThread.start();
            }
        } else {
            // While nothing has moved past the intro, resuming shows the intro again instead of
            // calling resumeGame.
            if (currentScreen == null) {
                Display.getDisplay(this).setCurrent(splashScreen);
            } else {
                resumeGame();
            }
        }
    }

    // Shows the last active screen, or the main menu if there is none
    public void resumeGame() {
        // With no recorded screen, the main menu is shown, which also sets currentScreen. After
        // this method it is therefore always non-null, and startApp never shows the intro again.
        if (currentScreen == null) {
            showMainMenu();
        } else {
            // return to the last active screen
            if (gameCanvas != null) {
                ((BaseCanvas) gameCanvas).mode = 2;
            }
            Display.getDisplay(this).setCurrent(currentScreen);
            if (gameCanvas != null) {
                ((BaseCanvas) gameCanvas).mode = 2;
            }
        }
        // release the intro screen's resources
        if (splashScreen != null) {
            // Once resumeGame has run, the intro is not shown again, so its four images are
            // released and a collection is requested to free their memory.
            splashScreen.backgroundImage = null;
            splashScreen.logoImage = null;
            splashScreen.sloganImage = null;
            splashScreen.characterImage = null;
            System.gc();
        }
    }

    public void showMainMenu() {
        // Entering the menu queues an empty track, which makes the music thread stop the current
        // player without starting another.
        stopMusic();
        if (menuScreen == null) {
            menuScreen = new MainMenuScreen(this);
        }
        ((BaseCanvas) menuScreen).mode = 2;
        // Recording the screen here lets startApp return to the menu after the app is paused.
        currentScreen = menuScreen;
        Display.getDisplay(this).setCurrent(menuScreen);
  
    }


    public void ensureMenuScreen() {
        if (menuScreen == null) {
            menuScreen = new MainMenuScreen(this);
        }
    }

    public void ensureGameCanvas() {
        if (gameCanvas == null) {
            gameCanvas = new GameScreen(this);
        }
    }

    /**
     * The show methods below follow one pattern: create the screen on first use, set mode 2,
     * record it in currentScreen, then make it current. The screen type in each field is the one
     * constructed here, whatever the field's name says.
     */
    public void showStageSelect() {
        if (stageSelectScreen == null) {
            stageSelectScreen = new OptionsScreen(this);
        }
        ((BaseCanvas) stageSelectScreen).mode = 2;
        currentScreen = stageSelectScreen;
        Display.getDisplay(this).setCurrent(stageSelectScreen);

    }

    public void showOptions() {
        if (optionsScreen == null) {
            optionsScreen = new HelpScreen(this);
        }
        ((BaseCanvas) optionsScreen).mode = 2;
        currentScreen = optionsScreen;
        Display.getDisplay(this).setCurrent(optionsScreen);

    }

    public void showAbout() {
        if (aboutScreen == null) {
            aboutScreen = new AboutScreen(this);
        }
        ((BaseCanvas) aboutScreen).mode = 2;
        currentScreen = aboutScreen;
        Display.getDisplay(this).setCurrent(aboutScreen);

    }

    public void showPause() {
        if (pauseScreen == null) {
            // The item list is built once, bound to the gameCanvas that exists at that moment.
            pauseScreen = new ItemListScreen(this, gameCanvas);
        }
        // Called on every display, so the list reflects the game's current item state and not the
        // state from the first visit.
        pauseScreen.collectItems();
        ((BaseCanvas) pauseScreen).mode = 2;
        currentScreen = pauseScreen;
        Display.getDisplay(this).setCurrent(pauseScreen);
    }

    public void showShop() {
        if (shopScreen == null) {
            shopScreen = new FloorSelectScreen(this, gameCanvas);
        }
        ((BaseCanvas) shopScreen).mode = 2;
        currentScreen = shopScreen;
        Display.getDisplay(this).setCurrent(shopScreen);
    }

    /**
     * An existing canvas is reset and reused. When isNewGame is false, the canvas becomes the
     * current screen and BG1.mid starts if music is on. When it is true, the canvas is only
     * refreshed and the Display is left unchanged.
     */
    public void startGame(boolean isNewGame) {
        if (gameCanvas == null) {
            gameCanvas = new GameScreen(this);
        } else {
            // A reused canvas needs its state reset and its menu closed. A newly constructed
            // canvas skips this branch.
            gameCanvas.resetGame(true);
            ((BaseCanvas) gameCanvas).mode = 2;
            gameCanvas.menuOpen = false;
        }
        if (!isNewGame) {
            currentScreen = gameCanvas;
            Display.getDisplay(this).setCurrent(gameCanvas);
            if (musicEnabled) {
                playTrack("BG1.mid");
            }
        } else {
            gameCanvas.refresh();
        }
    }

    public void resumeGameplay() {
        // A missing canvas or one flagged busy cannot simply be shown again, so a full
        // startGame(false) runs instead.
        if (gameCanvas == null || gameCanvas.busy) {
            startGame(false);
        } else {
            ((BaseCanvas) gameCanvas).mode = 2;
            currentScreen = gameCanvas;
            Display.getDisplay(this).setCurrent(gameCanvas);
            // playerUpdate restarts music only while this flag is set, so it is turned on before
            // BG1.mid is queued.
            gameCanvas.playbackReady = true;
            if (musicEnabled) {
                playTrack("BG1.mid");
            }
        }
       
    }
    public void showGame() {
        if (gameCanvas != null) {
            ((BaseCanvas) gameCanvas).mode = 2;
            currentScreen = gameCanvas;
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Called by the MIDI player on its own thread. When the current player reports ERROR, CLOSED
     * or STOPPED while music is on and the canvas allows playback, it queues fallbackTrack through
     * playTrack. Exceptions from that path are swallowed.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        // restart the last track when playback ends
        try {
            if (!musicEnabled) {
                return;
            }
            if (gameCanvas == null || !gameCanvas.playbackReady) {
                return;
            }
            // Events from a player that the music thread has already replaced are ignored, so an
            // old player cannot restart music.
            if (player != midiPlayer) {
                return;
            }
            boolean E680_restart = false;
            // The event is compared by reference with the PlayerListener string constants.
            if (event == PlayerListener.ERROR) {
                E680_restart = true;
            } else if (event == PlayerListener.CLOSED) {
                E680_restart = true;
            } else if (event == PlayerListener.STOPPED) {
                E680_restart = true;
            }
            if (E680_restart) {
                playTrack(fallbackTrack);
            }
        } catch (Exception ignore) {
        }
    }

    public InputStream openResource(String path) throws java.lang.Exception {
        if (path == null || path.equals("")) {
            return null;
        }
        // getResourceAsStream returns null for a missing resource, and the music thread checks for
        // null before building a player.
        return this.getClass().getResourceAsStream(path);
    }

    /**
     * Body of the music thread. Each pass takes at most one queued request under the monitor,
     * releases the old player and stream, and opens a new MIDI player for currentTrack if music is
     * on. All errors are swallowed so that the thread keeps running until stopRequested is set.
     */
    public void run() {
     
                // The loop sleeps until playTrack or shutdown calls notify. A request that arrives
                // while a player is being built still sets trackPending, and it is picked up
                // without waiting for another notify.
                while (!stopRequested) {
                    try {
                        try {
                            synchronized (this) {
                                // The condition is checked under the same lock that playTrack and
                                // shutdown use for notify, so a request made just before this
                                // point is not missed.
                                if (!trackPending && !stopRequested) {
                                    wait();
                                }
                            }
                        } catch (Exception ignore) {
                        }
                        synchronized (this) {
                            if (trackPending) {
                                // trackPending is cleared under the lock when the request is
                                // taken. playTrack's short polling loop waits for this point.
                                trackPending = false;
                                try {
                                    // stop current playback if needed
                                    if (currentTrack.equals("") || musicEnabled) {
                                        if (midiPlayer != null) {
                                            try {
                                                midiPlayer.removePlayerListener(this);
                                            } catch (Exception ignore) {
                                            }
                                            try {
                                                midiPlayer.stop();
                                            } catch (Exception ignore) {
                                            }
                                            try {
                                                midiPlayer.close();
                                            } catch (Exception ignore) {
                                            }
                                            midiPlayer = null;
                                        }
                                        if (midiStream != null) {
                                            try {
                                                midiStream.close();
                                            } catch (Exception ignore) {
                                            }
                                            midiStream = null;
                                        }
                                    }
                                    // play only if music is enabled and a track was requested
                                    if (musicEnabled && !(currentTrack.equals(""))) {
                                        String path = "/" + currentTrack;
                                        midiStream = openResource(path);
                                        if (midiStream != null) {
                                            // create new player
                                            midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
                                            // A loop count of -1 makes the player repeat the track
                                            // indefinitely.
                                            midiPlayer.setLoopCount(-1);
                                            midiPlayer.addPlayerListener(this);
                                            midiPlayer.start();
                                        }
                                    }
                                } catch (Exception ignore) {
                                }
                            }
                        }
                    } catch (Exception ignore) {
                    }

                }

                //stop
                if (midiPlayer != null) {
                    // After the loop ends, the player and stream are released outside the lock, so
                    // nothing plays once shutdown has been called.
                    try {
                        midiPlayer.removePlayerListener(this);
                    } catch (Exception ignore) {
                    }
                    try {
                        midiPlayer.close();
                    } catch (Exception ignore) {
                    }
                    midiPlayer = null;
                }
                if (midiStream != null) {
                    try {
                        midiStream.close();
                    } catch (Exception ignore) {
                    }
                    midiStream = null;
                }
        
    }

  
    /**
     * Queues a track name for the music thread. An empty string means stop. It returns without
     * waiting for the player to change.
     */
    public void playTrack(String trackName) {
        // Named tracks are dropped while music is off, but an empty name always passes, so
        // stopMusic works even with music disabled.
        if (!musicEnabled && !(trackName.equals(""))) {
            return;
        }
        try {
            int tries = 0;
            // Waits for a previous request to be taken. The loop runs at most five sleeps of 25
            // ms, 125 ms in all, and then the pending request is overwritten.
            while (trackPending) {
                try {
                    Thread.sleep(25);
                } catch (Exception ignore) {
                }
                if (++tries > 4) {
                    break;
                }
            }
            synchronized (this) {
                // The flag and the name are set together inside the monitor, so the music thread
                // never sees trackPending without the matching currentTrack.
                trackPending = true;
                currentTrack = trackName;
                if (!currentTrack.equals("")) {
                    fallbackTrack = currentTrack;
                }
                // Wakes the music thread if it is blocked in wait.
                notify();

            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Stops the music thread, drops the menu images and the game canvas's animation thread
     * reference, then tells the platform the MIDlet is destroyed.
     */
    public void shutdown() {
        try {
            synchronized (this) {
                // Set under the lock with notify, so a music thread in wait wakes and sees the
                // flag.
                stopRequested = true;
                notify();
            }
        } catch (Exception ignore) {
        }
        try {
            if (menuScreen != null) {
                // Assumes menuImages has at least four entries. Any exception here is caught, so
                // the shutdown steps that follow still run.
                for (int i = 0; i < 4; i++) {
                    menuScreen.menuImages[i] = null;
                }
                menuScreen.menuImages = null;

            }
        } catch (Exception ignore) {
        }
        try {
            if (gameCanvas != null) {
                // The canvas is flagged as stopped and its thread reference cleared before
                // notifyDestroyed ends the MIDlet.
                gameCanvas.stopped = true;
                gameCanvas.animThread = null;
            }
        } catch (Exception ignore) {
        }
        notifyDestroyed();
    }

    public void stopMusic() {
        // An empty name is the stop request understood by playTrack and run.
        playTrack("");
    }

    // Loads the saved game; returns 0 on success, 1 if there is no save, -1 on error
    public int loadGame() {

        int result = -1;
        int recordCount = 0;

        try {
            // With createIfNecessary false, opening a store that does not exist throws, and that
            // case ends in the catch below with -1. A return of 1 happens only when the store
            // exists with fewer than two records.
            recordStore = RecordStore.openRecordStore("JD", false);
            recordCount = recordStore.getNumRecords();
            // The code then requires gameCanvas to exist. It reads record 3 as well, and a missing
            // record throws and also returns -1.
            if (recordCount >= 2) {

                byte[] buf;
                String str;
                String finString;
                int i1;
                int i2;
                // Record 1 is the line written by saveGame: gold, attack, defense, hp, exp, four
                // item counts, left and right button flags, floor, maxFloor, four settings flags,
                // cursorCol, cursorRow, cursorKind and the track name, separated by single spaces.
                buf = recordStore.getRecord(1);
                str = new String(buf);

                // i1 and i2 take turns as "end of the previous field" and "next space". For "50 12
                // 9 ...", i1 = 2 gives gold "50", then i2 = 5 gives attack "12" from positions 3
                // to 4.
                i1 = str.indexOf(' ');
                finString = str.substring(0, i1);
                GameScreen.gold = Integer.parseInt(finString);

                i2 = str.indexOf(' ', i1 + 1);
                finString = str.substring(i1 + 1, (i2));
                GameScreen.attack = Integer.parseInt(finString);

                i1 = str.indexOf(' ', i2 + 1);
                finString = str.substring((i2 + 1), (i1));
                GameScreen.defense = Integer.parseInt(finString);

                i2 = str.indexOf(' ', i1 + 1);
                finString = str.substring((i1 + 1), (i2));
                gameCanvas.hp = Integer.parseInt(finString);

                i1 = str.indexOf(' ', i2 + 1);
                finString = str.substring((i2 + 1), i1);
                gameCanvas.exp = Integer.parseInt(finString);

                i2 = str.indexOf(' ', i1 + 1);
                finString = str.substring((i1 + 1), (i2));
                gameCanvas.itemCounts[0] = Integer.parseInt(finString);
                i1 = str.indexOf(' ', i2 + 1);
                finString = str.substring((i2 + 1), (i1));
                gameCanvas.itemCounts[1] = Integer.parseInt(finString);
                i2 = str.indexOf(' ', i1 + 1);
                finString = str.substring((i1 + 1), (i2));
                gameCanvas.itemCounts[2] = Integer.parseInt(finString);
                i1 = str.indexOf(' ', i2 + 1);
                finString = str.substring((i2 + 1), (i1));
                gameCanvas.itemCounts[3] = Integer.parseInt(finString);

                i2 = str.indexOf(' ', i1 + 1);
                finString = str.substring((i1 + 1), (i2));
                if (finString.equals("1")) {
                    gameCanvas.showLeftButton = true;
                } else {
                    gameCanvas.showLeftButton = false;
                }
                i1 = str.indexOf(' ', i2 + 1);
                finString = str.substring((i2 + 1), (i1));
                if (finString.equals("1")) {
                    gameCanvas.showRightButton = true;
                } else {
                    gameCanvas.showRightButton = false;
                }

                i2 = str.indexOf(' ', i1 + 1);
                finString = str.substring((i1 + 1), i2);
                gameCanvas.floor = Integer.parseInt(finString);

                i1 = str.indexOf(' ', i2 + 1);
                finString = str.substring((i2 + 1), i1);
                gameCanvas.maxFloor = Integer.parseInt(finString);

                int indexOfData = 0;
                indexOfData = str.indexOf(' ', i1 + 1);
                finString = str.substring(i1 + 1, indexOfData);
                if (finString.equals("1")) {
                    soundEnabled = true;
                } else {
                    soundEnabled = false;
                }
                i1 = str.indexOf(' ', indexOfData + 1);
                finString = str.substring(indexOfData + 1, i1);
                if (finString.equals("1")) {
                    musicEnabled = true;
                } else {
                    musicEnabled = false;
                }
                i2 = str.indexOf(' ', i1 + 1);
                finString = str.substring(i1 + 1, i2);
                if (finString.equals("1")) {
                    vibrationEnabled = true;
                } else {
                    vibrationEnabled = false;
                }
                indexOfData = str.indexOf(' ', i2 + 1);
                finString = str.substring(i2 + 1, indexOfData);
                if (finString.equals("1")) {
                    hintsEnabled = true;
                } else {
                    hintsEnabled = false;
                }

                i1 = str.indexOf(' ', indexOfData + 1);
                finString = str.substring(indexOfData + 1, i1);
                gameCanvas.cursorCol = Integer.parseInt(finString);

                indexOfData = str.indexOf(' ', i1 + 1);
                finString = str.substring(i1 + 1, indexOfData);
                gameCanvas.cursorRow = Integer.parseInt(finString);

                i2 = str.indexOf(' ', indexOfData + 1);
                finString = str.substring(indexOfData + 1, i2);
                gameCanvas.cursorKind = Integer.parseInt(finString);

                // The track name is the remainder after the last space. A null name was saved as
                // the text "null" and becomes null again here.
                currentTrack = str.substring(i2 + 1);
                if (currentTrack.equals("null")) {
                    currentTrack = null;
                }

             
                // Record 2 holds one byte per floor from 0 to the saved maxFloor. Each floor's map
                // is loaded, and floors flagged 1 also get fillEmptyTiles.
                buf = recordStore.getRecord(2);          
                int[] flList = new int[buf.length];
                int cachePos = gameCanvas.floor;
                for (int i = 0; i < buf.length; i++) {
                    flList[i] = buf[i];

                    gameCanvas.floor = i;
                    // floor is switched to each index because the level loader works on the
                    // current floor. The saved floor is put back after the loop.
                    gameCanvas.levelLoader.ensureMapLoaded(false);

                    if (flList[i] == 1) {
                        gameCanvas.levelLoader.fillEmptyTiles(i);
                    }
                }
                // restore the current floor
                gameCanvas.floor = cachePos;

               
                // Record 3 is the packed bitmask of saveGame. It is applied with the per-floor
                // flags from record 2, which decide which floors it covers.
                buf = recordStore.getRecord(3);

                gameCanvas.levelLoader.applyTileMask(flList, buf);
                // Writes tile 125 at the saved cursor column and row on the current floor.
                gameCanvas.mapData[gameCanvas.floor][gameCanvas.cursorCol][gameCanvas.cursorRow] = 125;

            }
            try {
                recordStore.closeRecordStore();
                recordStore = null;
            } catch (Exception ignore) {
            }

        } catch (Exception ignore) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
            } catch (Exception ignored) {
            }
            return -1;
        }

        // This is reached only without an exception, so a store with fewer than two records gives
        // 1 and a full load gives 0.
        if (recordCount < 2) {
            return 1;

        } else {
            return 0;
        }
    }

   
    // Saves stats and settings, the per-floor flags and the per-floor tile bits
    public void saveGame() {
        try {
            try {
                // The store is deleted first, so the three addRecord calls below get record IDs 1,
                // 2 and 3, which loadGame reads by those IDs.
                RecordStore.deleteRecordStore("JD");
            } catch (Exception ignore) {
            }

            recordStore = RecordStore.openRecordStore("JD", true);
            int j;
            StringBuffer curbuf = new StringBuffer();
            // Field order must match the parsing order in loadGame, and every value after the
            // first is prefixed by one space.
            curbuf.append("" + GameScreen.gold);
            curbuf.append(" " + GameScreen.attack);
            curbuf.append(" " + GameScreen.defense);
            curbuf.append(" " + gameCanvas.hp);
            curbuf.append(" " + gameCanvas.exp);
            for (j = 0; j < 4; j++) {
                curbuf.append(" " + gameCanvas.itemCounts[j]);
            }

            if (gameCanvas.showLeftButton) {
                curbuf.append(" 1");
            } else {
                curbuf.append(" 0");
            }
            if (gameCanvas.showRightButton) {
                curbuf.append(" 1");
            } else {
                curbuf.append(" 0");
            }
            curbuf.append(" " + gameCanvas.floor);
            curbuf.append(" " + gameCanvas.maxFloor);

            if (soundEnabled) {
                curbuf.append(" 1");
            } else {
                curbuf.append(" 0");
            }
            if (musicEnabled) {
                curbuf.append(" 1");
            } else {
                curbuf.append(" 0");
            }
            if (vibrationEnabled) {
                curbuf.append(" 1");
            } else {
                curbuf.append(" 0");
            }
            if (hintsEnabled) {
                curbuf.append(" 1");
            } else {
                curbuf.append(" 0");
            }

            curbuf.append(" " + gameCanvas.cursorCol);
            curbuf.append(" " + gameCanvas.cursorRow);
            curbuf.append(" " + gameCanvas.cursorKind);
            // A null track is appended as the text "null", which loadGame turns back into null.
            curbuf.append(" " + currentTrack);
            byte[] buf;
            buf = curbuf.toString().getBytes();
            recordStore.addRecord(buf, 0, buf.length);

            curbuf.setLength(0);

            // One flag per floor from 0 to maxFloor. Floors before maxFloor start at 1, and
            // fls[maxFloor] stays 0 because the loop below only clears flags, so the highest floor
            // always gets a block in record 3.
            int[] fls = new int[gameCanvas.maxFloor + 1];

            for (int i = 0; i < gameCanvas.maxFloor; i++) {
                fls[i] = 1;
            }
            // A floor keeps flag 1 only if every tile is 0, 1, 22, 23, 103, 104, 105 or 125. Tiles
            // 101 and 102 also count on floors 4, 11 and 12. Any other tile clears the flag and
            // ends the scan of that floor.
            for (int i = 0; i <= gameCanvas.maxFloor; i++) {
                boolean checked = true;
                for (int x = 0; x < GameScreen.mapCols; x++) {
                    if (checked == false) {
                        break;
                    }
                    for (int y = 0; y < GameScreen.mapRows; y++) {
                        if (checked == false) {
                            break;
                        }
                        byte thisPiece = gameCanvas.mapData[i][x][y];
                        // The tail of the condition makes 101 or 102 fail the test everywhere
                        // except floors 4, 11 and 12.
                        if ((thisPiece != 0)
                                && (thisPiece != 1)
                                && (thisPiece != 104)
                                && (thisPiece != 105)
                                && (thisPiece != 103)
                                && (thisPiece != 125)
                                && (thisPiece != 22)
                                && (thisPiece != 23)
                                && (!((thisPiece == 101) || (thisPiece == 102)) || (!((i == 4) || (i == 11) || (i == 12))))) {
                            checked = false;
                        }
                    }
                }
                if (checked == false) {
                    fls[i] = 0;
                }

            }

            byte[] b1;

            b1 = new byte[fls.length];
            for (int i = 0; i <= gameCanvas.maxFloor; i++) {
                b1[i] = (byte) fls[i];
            }

            // Written as record 2, one byte per floor, 1 or 0.
            recordStore.addRecord(b1, 0, b1.length);
            int count = 0;
            // Floors flagged 0 are counted to size the bitmask record.
            for (int i = 0; i < fls.length; i++) {
                if (fls[i] == 0) {
                    count++;
                }
            }
            // At least one block of fourteen bytes is written, so record 3 is never empty.
            if (count == 0) {
                count = 1;
            }
            // Each floor flagged 0 gets fourteen bytes, 112 bits, enough for one bit per tile of
            // its 110 that passes the filter below. For example, three such floors give 42 bytes.
            buf = new byte[count * 14];
            for (int k = 0; k < buf.length; k++) {
                buf[k] = 0;
            }
            int bitbase = 0;
            int cursoffset = 0;

            // The bit cursor bitbase and byte cursor cursoffset carry over between floors, so the
            // floor blocks are packed without padding. loadGame must walk the floors in the same
            // order with the same filter.
            for (int currentFloor = 0; currentFloor < fls.length; currentFloor++) {
                if (fls[currentFloor] == 0) {

                    // The floor's map from MapData.loadFloor is the reference each tile of the
                    // current map is compared against.
                    byte[][] mappingsFor = MapData.loadFloor(currentFloor);
                    int x = 0,
                            y = 0;

                    // treat tile 125 as tile 1
                    for (x = 0; x < GameScreen.mapCols; x++) {
                        for (y = 0; y < GameScreen.mapRows; y++) {
                            if (mappingsFor[x][y] == 125) {
                                mappingsFor[x][y] = 1;
                            }
                        }
                    }

                    for (x = 0; x < GameScreen.mapCols; x++) {

                        for (y = 0; y < GameScreen.mapRows; y++) {
                            byte thisPiece = mappingsFor[x][y];
                            if (thisPiece == 125) {
                                thisPiece = 1;
                            }
                            // The same filter as above without 125, which has already become 1.
                            // Only tiles that pass it use a bit, so saving and loading must use
                            // identical tests.
                            if ((thisPiece != 0) && (thisPiece != 1) && (thisPiece != 104) && (thisPiece != 105) && (thisPiece != 103) && (thisPiece != 22) && (thisPiece != 23) && (!((thisPiece == 101) || (thisPiece == 102)) || (!((currentFloor == 4) || (currentFloor == 11) || (currentFloor == 12)))))
                            {
                                // The move to the next byte happens before the bit is written, so
                                // after eight tiles the ninth goes to the top bit of the next
                                // byte.
                                if (bitbase == 8) { // advance to the next byte
                                    bitbase = 0;
                                    cursoffset++;
                                }
                                // A bit is set only when the live tile equals the reference tile,
                                // and a bit stays 0 when the tile has changed.
                                if (thisPiece == gameCanvas.mapData[currentFloor][x][y]) {
                                    if (bitbase == 0) {
                                        // Bits are filled from the most significant down. (byte)
                                        // 128 is -128, and adding it to a zero byte gives 0x80.
                                        // Each bit is added at most once to a byte that started at
                                        // zero, so the additions act like a bitwise OR.
                                        buf[cursoffset] += (byte) 128;

                                    } else if (bitbase == 1) {
                                        buf[cursoffset] += (byte) 64;

                                    } else if (bitbase == 2) {
                                        buf[cursoffset] += (byte) 32;

                                    } else if (bitbase == 3) {
                                        buf[cursoffset] += (byte) 16;

                                    } else if (bitbase == 4) {
                                        buf[cursoffset] += (byte) 8;

                                    } else if (bitbase == 5) {
                                        buf[cursoffset] += (byte) 4;

                                    } else if (bitbase == 6) {
                                        buf[cursoffset] += (byte) 2;

                                    } else if (bitbase == 7) { //the lowest bit
                                        buf[cursoffset]++;

                                    }

                                }
                                // The cursor advances for every tile that passes the filter,
                                // matched or not, so bit positions depend only on the reference
                                // maps.
                                bitbase++;

                            }
                        }
                    }
                }

            }
            recordStore.addRecord(buf, 0, buf.length);

            try {
                recordStore.closeRecordStore();
                recordStore = null;
            } catch (Exception ignore) {
            }
        } catch (Exception ignore) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
            } catch (Exception ignored) {
            }
        }
        // The field is cleared on every path, including a failed close.
        recordStore = null;

    }

    /**
     * Drawn from the game canvas's animStep. Steps 0 to 11 close two dark green panels in from the
     * sides. From step 12 the screen is filled and up to 15 spareLabels lines scroll upward in a
     * band 150 pixels high.
     */
    public void drawScrollingText(Graphics gfx) {
        try {
            // first the panels close in from both sides, then the text scrolls up
            int hei;
            if (gameCanvas.animStep < 12) {
                gfx.setColor(0, 32, 0);
                // Each panel grows 10 pixels per step. At step 5, each side is 50 pixels wide.
                hei = 10 * gameCanvas.animStep;
                gfx.fillRect(0, 0, hei, BaseCanvas.screenHeight);
                gfx.fillRect(BaseCanvas.screenWidth - hei, 0, hei, BaseCanvas.screenHeight);
            } else { 
                gfx.setColor(0, 32, 0);  
                gfx.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);  
                if (gameCanvas.spareLabels == null) {
                    return;
                }
                gfx.setClip(0, 0, BaseCanvas.screenWidth, 150);
                gfx.setColor(0xffffff);
                int fcurx, fcury;
                fcurx = 0;
                // Text starts four lines down and rises 2 pixels per step after step 11. With
                // lineHeight 20 at animStep 22, the first line is at 80 - 20 = 60.
                fcury = 4 * ((BaseCanvas) gameCanvas).lineHeight - 2 * (gameCanvas.animStep - 12);
                for (int i = 0; i < 15; i++) {
                    // Lines that are fully or partly outside the 150-pixel band are skipped. The
                    // clip cuts any partial overlap.
                    if ((fcury >= -((BaseCanvas) gameCanvas).lineHeight)
                            && (fcury < 150 - ((BaseCanvas) gameCanvas).lineHeight)) {
                        gfx.drawString(gameCanvas.spareLabels[i], fcurx, fcury, Graphics.LEFT | Graphics.TOP);
                    }
                    fcury += ((BaseCanvas) gameCanvas).lineHeight;
                }
                // The full-screen clip is restored so that later drawing is not limited to the
                // text band.
                gfx.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            }
        } catch (java.lang.Exception ignore) {
        }
    }

    public void drawConfirmDialog(Graphics gfx) {

        try {
            String[] strs = new String[4];
            int hight;
            int width;
            int curx;
            int cury;
            int i;
            int lineHeight = ((BaseCanvas) gameCanvas).lineHeight;
            Font font = ((BaseCanvas) gameCanvas).font;
            strs[0] = "如果没有保存游戏，";
            strs[1] = "而退出游戏，那就";
            strs[2] = "可惜了。";
            strs[3] = "您确实要返回吗？";

            // The box is six lines plus 12 pixels high: four text lines and room for the button
            // row. It is as wide as the first, widest line plus 8, and centered on the screen.
            hight = (lineHeight * 6) + 12;
            width = font.stringWidth(strs[0]) + 8;
            // calculate draw position
            curx = (BaseCanvas.screenWidth - width) / 2;
            cury = (BaseCanvas.screenHeight - hight) / 2;
            gfx.setClip(curx, cury, width, hight);
            gfx.setColor(0, 32, 0);
            gfx.fillRect(curx, cury, width, hight);
            gfx.setColor(0xFFFFFF);
            int textX = curx + 6;
            int textY = cury + 6;

            for (i = 0; i < 4; i++) {
                gfx.drawString(strs[i], textX, textY, Graphics.LEFT | Graphics.TOP);

                textY += lineHeight;
            }

            // dialog buttons
            gameCanvas.okButton.setPosition(curx + width - 7 - 2 * lineHeight - 2, cury + hight - 9 - lineHeight - 2);
            // Both buttons share one row just above the bottom edge. Cancel sits 7 pixels in from
            // the left, and OK is placed from the right edge, leaving it two line heights wide.
            gameCanvas.cancelButton.setPosition(curx + 7, cury + hight - 9 - lineHeight - 2);
            gameCanvas.okButton.draw(gfx);
            gameCanvas.cancelButton.draw(gfx);

            // outer frame
            gfx.setColor(0, 128, 0);
            // Two nested rectangles give a two-pixel frame. The sizes are reduced by 1 and 3 so
            // the frame stays inside the filled area.
            gfx.drawRect(curx, cury, width - 1, hight - 1);
            gfx.drawRect(curx + 1, cury + 1, width - 3, hight - 3);
        } catch (Exception ignore) {
        }
    }

    /**
     * Sleeps for the given milliseconds and ignores interruption, so callers can pause without
     * handling exceptions.
     */
    public void sleepMillis(long delay) {
        try {
            Thread.sleep(delay);
        } catch (Exception ignore) {
        }
    }

}
