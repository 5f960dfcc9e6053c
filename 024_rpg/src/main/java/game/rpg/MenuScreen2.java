/*
 * Runs the story and dialogue screen: each frame tick loads any queued script row, then either
 * plays a scene transition or draws the screen and handles input through update, whose byte result
 * goes back to the caller. A script row is five ints taken from BattleTables.cellTable, which
 * loadChapter swaps between the built-in main-story table and tables read from resources.
 * loadScript turns a row's text into wrapped lines, and draw reveals them two lines per page with
 * a typewriter effect. update reads the key flags and moves through the shared state: page
 * position, choice cursor, side menu, item list and sound box. nextScript acts as a one-slot
 * queue: the input handlers, changeScene and loadChapter callers write it, and tick clears it
 * after loading the row. The transition path must start captureFrame first and renderBuffer
 * second, so the old frame is on screen before the new scene is drawn into frameBuffer.
 */
package game.rpg;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen2 {
    static final byte charSize = 18;
    static final byte cellSize = 22;
    static final byte defaultState = 1;
    static final int NO_INDEX = -1;
    static final int ZERO_INDEX = 0;
    /**
     * Random transition pattern from 0 to 5, chosen in captureFrame and passed to
     * GfxUtil.runTransition.
     */
    byte transitionStyle;
    /**
     * Number of characters of the line being typed that draw has revealed; it is reset whenever a
     * new line or page starts.
     */
    byte charIndex;
    /**
     * Script table of the last chapter loaded from a resource; each row holds five ints.
     */
    int[][] chapterData;
    /**
     * Height in pixels of the dialogue box at the bottom of the screen; the character, the choice
     * box and the transition area are placed relative to its top edge.
     */
    int menuHeight;
    /**
     * Row whose content is on screen: [0] row type, [1] scene, [2] character, [3] text index, [4]
     * next row or choice table index.
     */
    int[] script;
    /**
     * Row that tick has just fetched; loadScript compares it with script to decide whether the
     * scene or the character must be reloaded.
     */
    int[] prevScript;
    /**
     * Strings of the loaded chapter text table, indexed by script column 3 when chapterIndex is
     * above 0.
     */
    Vector texts;
    /**
     * Index into BattleTables.statusTable of the choice table now open; loadChoices sets it from
     * script[4].
     */
    int scriptIndex;
    byte unusedByteC = 0;
    byte unusedByteE = 0;
    boolean inChoiceMenu = false;
    /**
     * True from the moment changeScene captures a frame until runTransition reports it has
     * finished; while it is set, tick draws nothing else and skips update.
     */
    boolean bufferReady;
    String currentText = "";
    Image sceneImage;
    Image buttonImage;
    Image frameBuffer;
    Image charImage;
    Image charOverlayImage;
    Image extraImage;
    Image infoImage;
    Image spareImage;
    boolean soundSettingOpen = false;
    /**
     * Pixels per frame by which draw moves slideX: 10 slides the side menu in, -10 slides it out,
     * 0 means it is at rest.
     */
    int slideSpeed;
    String[] choiceLabels;
    byte unusedByteGoto;
    /**
     * Slot numbers of the items the player holds, in ascending order, rebuilt by buildItemList.
     */
    int[] itemIds;
    int itemIndex;
    boolean inItemMenu;
    boolean statusShown;
    Vector lines;
    /**
     * True once the whole current page is visible; the next advance key then turns the page or
     * acts on the row type instead of skipping the animation.
     */
    boolean textDone;
    GameCanvas game;
    /**
     * Index in lines of the first line on the current page; it steps by 2 because a page shows at
     * most two lines.
     */
    byte lineStart;
    /**
     * Offset within the page (0 or 1) of the line being typed.
     */
    byte sentenceIndex;
    /**
     * Cursor shared by the side menu and the choice box; loadChoices and openMenu both reset it to
     * 0.
     */
    byte menuIndex;
    int choiceBoxWidth;
    int choiceBoxHeight;
    boolean menuOpen = false;

    /**
     * Order matters: update's switch acts on menuIndex 0 to 5 in this order, and the last entry is
     * the one that opens the exit prompt.
     */
    String[] menuLabels = new String[]{"继续", "状态", "设置", "道具", "存档", "退出"};
    /**
     * Left edge of the side menu; it equals screenWidth when the menu is fully off screen.
     */
    int slideX;
    int menuTitleWidth;
    int menuBoxHeight;

    public MenuScreen2(GameCanvas gameCanvas) {
        itemIndex = 0;
        pendingScene = NO_INDEX;
        
        this.game = gameCanvas;
        menuHeight = GameConfig.lineHeight * 2 + GameConfig.padding[0] + GameConfig.padding[1];
        menuHeight = menuHeight < 46 ? 46 : menuHeight;
        // The dialogue box ends up exactly 46 pixels tall, the same value that update uses to
        // place the item description text.
        menuHeight = 46;
        // Visible width of the open side menu: the width of one two-character label plus the
        // horizontal insets plus 2 pixels.
        menuTitleWidth = GameConfig.font.stringWidth("状态") + GameConfig.insets[2] + GameConfig.insets[3] + 2;
        // Height of the side menu: one lineHeight per label plus the vertical insets, which is 6 ×
        // lineHeight plus insets for the six labels.
        menuBoxHeight = GameConfig.insets[0] + GameConfig.insets[1] + menuLabels.length * GameConfig.lineHeight;
        
        // Starting at screenWidth keeps the side menu off screen until openMenu slides it in.
        slideX = GameConfig.screenWidth;

        try {
            buttonImage = Image.createImage("/res/button.png");
            // Off-screen buffer that renderBuffer fills with the new scene and that runTransition
            // reveals over the area above the dialogue box.
            frameBuffer = Image.createImage(GameConfig.screenWidth, 160);
        } catch (Exception e) {
        }
        
        // Choice tables are read from statusTable, which loadChoices and update's choice branch
        // both index, so it has to point at bonusTable before any choice row runs.
        BattleTables.statusTable = BattleTables.bonusTable;

        boolean fromChapter = false;

        // Entry mode 5 loads the chapter given by heroAttack and starts at its script row 1; mode
        // 4 forces the main story (chapterIndex 0) and takes heroAttack as the sceneIndex.
        if (gameCanvas.nextState == 3) {
            // Entry mode 3 only clears nextState; the saved chapter, scene and script row are then
            // resumed by the code below.
            SaveData saveData = gameCanvas.playerData;
            gameCanvas.nextState = 0;
        } else if (gameCanvas.nextState == 5) {
            loadChapter(gameCanvas.heroAttack);
            fromChapter = true;
            gameCanvas.nextState = 0;
        } else if (gameCanvas.nextState == 4) {
            gameCanvas.playerData.chapterIndex = 0;
            gameCanvas.playerData.sceneIndex = gameCanvas.heroAttack;
            gameCanvas.nextState = 0;
        }

        // A fresh main-story start (chapterIndex 0) goes through changeScene so the scene's entry
        // script is queued; otherwise the saved script row in scriptRow is resumed on the first tick.
        if (fromChapter) {
            // The script is set to row 0 of the newly loaded table so that the first loadScript
            // compares the real first row against it.
            script = BattleTables.cellTable[0];
            nextScript = 1;
        } else {
            loadChapter(gameCanvas.playerData.chapterIndex);
            script = BattleTables.cellTable[0];
            if (gameCanvas.playerData.chapterIndex == 0) {
                changeScene(gameCanvas.playerData.sceneIndex, true);
            } else {
                nextScript = gameCanvas.playerData.scriptRow;
            }
        }

        // Music starts again from tick, which plays track 1 whenever sound is enabled and the
        // track is not ready.
        gameCanvas.music.stopAll();
    }

    /**
     * Scene 0 means no backdrop, so drawBackground and renderBuffer only fill black; if a load
     * fails, the previous image stays.
     */
    private void loadScene(int index) {
        if (index == 0) {
            sceneImage = null;
        } else {
            try {
                sceneImage = Image.createImage("/res/scene" + index + ".png");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clears the character for index 0. Otherwise the old image is dropped and a collection
     * requested before the new one is allocated; if loading fails, charImage stays null and draw
     * shows no character.
     */
    private void loadCharImage(int index) {
        if (index == 0) {
            charImage = null;
            charOverlayImage = null;
        } else {
            try {
                charImage = null;
                System.gc();
                charImage = Image.createImage("/res/char" + index + ".png");
            } catch (Exception e) {
            }
        }
    }

    /**
     * A choice table is a flat int array of rows that are defaultLevel ints wide, with the label's
     * string id at offset 0 of each row. For example, a table of 12 ints with defaultLevel 4 gives
     * three choices.
     */
    private void loadChoices() {
        scriptIndex = script[4];
        int length = BattleTables.statusTable[scriptIndex].length / BattleTables.defaultLevel;
        choiceLabels = new String[length];
        for (int i = 0; i < length; i++) {
            choiceLabels[i] = game.loadString(BattleTables.statusTable[scriptIndex][i * BattleTables.defaultLevel]);
        }
        inChoiceMenu = true;
        menuIndex = 0;
        choiceBoxWidth = 0;
        // The box width is the widest label plus the left and right insets; its height is one
        // lineHeight per choice plus the top and bottom insets.
        for (int i = 0; i < length; i++) {
            if (choiceBoxWidth < GameConfig.font.stringWidth(choiceLabels[i])) {
                choiceBoxWidth = GameConfig.font.stringWidth(choiceLabels[i]);
            }
        }
        choiceBoxWidth += GameConfig.insets[2] + GameConfig.insets[3];
        choiceBoxHeight = length * GameConfig.lineHeight + GameConfig.insets[0] + GameConfig.insets[1];
    }

    /**
     * Chapter recorded by applyStartAction; renderBuffer resets it to NO_INDEX.
     */
    int pendingScene;

    /**
     * Sends chapters 1 and 2 back to scene 1 of the main story through changeScene, which also
     * queues that scene's entry row.
     */
    private void applyStartAction() {
        pendingScene = game.playerData.chapterIndex;
        if (game.playerData.chapterIndex == 1) {
            loadChapter(0);
            game.playerData.sceneIndex = 1;
            changeScene(game.playerData.sceneIndex, true);
        } else if (game.playerData.chapterIndex == 2) {
            loadChapter(0);
            game.playerData.sceneIndex = 1;
            changeScene(game.playerData.sceneIndex, true);
        }
    }

    /**
     * Row index that tick loads on the next frame; 0 means nothing is queued, so row 0 is never
     * loaded through it.
     */
    int nextScript;

    public void loadScript() {
        // prevScript is the incoming row and script the outgoing one, so the backdrop and the
        // portrait are reloaded only when these columns differ; triggerEvent is false here, so no
        // entry row is queued.
        if (script[1] != prevScript[1]) {
            changeScene(prevScript[1], false);
        }
        if (script[2] != prevScript[2]) {
            loadCharImage(prevScript[2]);
        }

        // Chapter texts come from the loaded text table with the player name filled in; the main
        // story (chapterIndex 0) reads its strings through loadString instead.
        if (game.playerData.chapterIndex > 0) {
            currentText = (String) texts.elementAt(prevScript[3]);
            currentText = GfxUtil.replaceAll(currentText, "%char%", game.playerData.playerName);
        } else {
            currentText = game.loadString(prevScript[3]);
        }
        // ASCII commas become full-width commas before wrapping, so the wrapper's break characters
        // split only at spaces and colons of this text.
        currentText = GfxUtil.replaceAll(currentText, ",", "，");
        // Entry mode 2 is cleared here together with stateTimer, once the first text of the screen
        // has been loaded.
        if (game.nextState == 2) {
            game.nextState = 0;
            game.stateTimer = 0;
        }
        // The wrap width leaves 14 pixels on the right for the blinking button that draw places
        // there.
        lines = GfxUtil.wrapLines(currentText, GameConfig.font, GameConfig.screenWidth - GameConfig.padding[2] - GameConfig.padding[3] - 14,
                " ,:");
        sentenceIndex = charIndex = 0;
        lineStart = 0;
        textDone = false;
        // The shown row is stored in scriptRow so a save resumes here, and nextScript is cleared
        // so tick loads it only once.
        game.playerData.scriptRow = nextScript;
        script = BattleTables.cellTable[game.playerData.scriptRow];
        nextScript = 0;
    }

    /**
     * open=true shows the menu at rest at once. Otherwise an open menu starts sliding out at -10
     * unless it is already moving, and a closed menu starts sliding in at 10 from its current
     * slideX.
     */
    public void openMenu(boolean open) {
        if (open) {
            menuOpen = true;
            game.setSoftKeyLabels("确认", "返回");
            // With screenWidth 176 and menuTitleWidth 40, the menu rests with its left edge at
            // 137.
            slideX = GameConfig.screenWidth + 1 - menuTitleWidth;
            slideSpeed = 0;
            menuIndex = 0;
        } else if (menuOpen) {
            if (slideSpeed == 0) {
                slideSpeed = -10;
            }
        } else {
            menuOpen = true;
            game.setSoftKeyLabels("确认", "返回");
            menuIndex = 0;
            slideSpeed = 10;
        }
    }

    /**
     * Draws the current scene and dialogue frame to the screen, so a transition starts from what
     * the player was already seeing.
     */
    private void captureFrame() {
        // Seeding with the current time and taking abs modulo 6 gives a style from 0 to 5.
        transitionStyle = (byte) (Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 6);
        drawBackground();
        game.graphics.drawImage(game.dialogFrame, 0, GameConfig.screenHeight - menuHeight, 20);
    }

    public void changeScene(int sceneIndex, boolean triggerEvent) {
        // The old frame is captured before loadScene replaces the image; a transition that is
        // already pending or running is not restarted.
        if (game.transitionPhase == 0 && !bufferReady) {
            bufferReady = true;
            captureFrame();
        }
        // Entering scene 1 of the main story queues row 5, and entering scene 3 queues row 14;
        // tick may redirect these rows.
        if (game.playerData.chapterIndex == 0 && triggerEvent) {
            switch (sceneIndex) {
            case 1:
                nextScript = 5;
                break;
            case 3:
                nextScript = 14;
                break;
            }
        }
        loadScene(sceneIndex);
        if (bufferReady) {
            // After the new scene is rendered into frameBuffer, tick plays the transition until
            // runTransition returns false.
            renderBuffer();
        }
        // The current scene index is kept in sceneIndex, which the constructor and the chapter
        // endings read back.
        game.playerData.sceneIndex = sceneIndex;
    }

    /**
     * Drops every image this screen holds and requests a collection.
     */
    public void release() {
        spareImage = null;
        infoImage = null;
        frameBuffer = null;
        buttonImage = null;
        extraImage = null;
        charOverlayImage = null;
        charImage = null;
        sceneImage = null;
        System.gc();
    }

    /**
     * Called by tick after draw on frames with no transition; it returns 1 to stay on this screen,
     * and the other values tell the caller which state to switch to.
     */
    public byte update() {
        if (game.hasMessage) {
            // A message box is modal: while hasMessage is set, only its keys are read and the
            // method returns 1.
            if (menuOpen && menuIndex == menuLabels.length - 1) {
                // exit prompt: confirm saves first, back exits without saving
                if (game.consumeFlag(131072, true) || game.consumeFlag(4096, true) || game.consumeFlag(32, true)) {
                    game.playerData.save();
                    game.hasMessage = false;
                    game.setSoftKeyLabels("", "");
                    return 2;
                }
                if (game.consumeFlag(262144, true)) {
                    game.hasMessage = false;
                    game.setSoftKeyLabels("", "");
                    return 2;
                }
            } else if (game.consumeFlag(131072, true) || game.consumeFlag(4096, true) || game.consumeFlag(32, true)) {
                // Closing a message restores the soft keys that fit what is underneath it: menu
                // keys for the side menu and blank keys for the item list, which sets its own in
                // draw.
                if (menuOpen && !inItemMenu) {
                    game.setSoftKeyLabels("确认", "返回");
                } else {
                    game.setSoftKeyLabels("", "");
                }
                game.hasMessage = false;
            }
            return 1;
        }
        // Key 131072 opens the side menu from the dialogue; slideSpeed 10 makes draw slide it in.
        if (!menuOpen && game.consumeFlag(131072, true)) {
            openMenu(false);
        }
        // The status panel, the item list, the side menu, the choice box and the dialogue are
        // checked in this order, so only the topmost layer gets the keys.
        if (statusShown) {
            if (game.consumeFlag(131072, true) || game.consumeFlag(4096, true) || game.consumeFlag(32, true)) {
                statusShown = false;
                infoImage = null;
                game.setSoftKeyLabels("确认", "返回");
                System.gc();
            }
        } else if (inItemMenu) {
            if (game.consumeFlag(1024, true) || game.consumeFlag(4, true)) {
                // Moving up wraps around: with 3 items, index 0 becomes (0 − 1 + 3) % 3 = 2; an
                // empty list keeps 0.
                itemIndex = itemIds.length == 0 ? 0 : (itemIndex - 1 + itemIds.length) % itemIds.length;
            } else if (game.consumeFlag(16384, true) || game.consumeFlag(256, true)) {
                itemIndex = itemIds.length == 0 ? 0 : (itemIndex + 1) % itemIds.length;
            } else if (game.consumeFlag(131072, true) || game.consumeFlag(4096, true) || game.consumeFlag(32, true)) {
                // only items 0..2 restore stamina
                if (itemIds.length > 0 && itemIds[itemIndex] >= 0 && itemIds[itemIndex] <= 2) {
                    // No item is used when stamina (currentHp) is already at maxHp; otherwise
                    // one is spent and the result is capped at maxHp, for example 90 plus 30
                    // with a cap of 100 gives 100.
                    if (game.playerData.currentHp == game.playerData.maxHp) {
                        game.hasMessage = true;
                        game.message = "体力已满,不需要再加了";
                        game.setSoftKeyLabels("确定", "");
                    } else {
                        game.playerData.slots[itemIds[itemIndex]] = game.playerData.slots[itemIds[itemIndex]] - 1;
                        game.playerData.currentHp += GameConfig.itemEffects[itemIds[itemIndex]][1];
                        if (game.playerData.currentHp > game.playerData.maxHp) {
                            game.playerData.currentHp = game.playerData.maxHp;
                        }
                        // The list is rebuilt after each use, so an item whose count reaches 0
                        // disappears and the cursor goes back to the first entry.
                        buildItemList();
                    }
                }
            } else if (game.consumeFlag(262144, true)) {
                inItemMenu = false;
                game.setSoftKeyLabels("确认", "返回");
            }
        } else if (menuOpen) {
            if (soundSettingOpen) {
                if (game.consumeFlag(262144, true)) {
                    soundSettingOpen = false;
                } else if (game.consumeFlag(2048, true) || game.consumeFlag(16, true) || game.consumeFlag(8192, true) || game.consumeFlag(64, true)) {
                    // Any of the four keys toggles sound; turning it on plays track 1 at once, and
                    // turning it off stops all tracks.
                    game.playerData.enabled = !game.playerData.enabled;
                    if (game.playerData.enabled) {
                        game.music.playTrack((byte) 1);
                    } else {
                        game.music.stopAll();
                    }
                }
            }
            if (game.consumeFlag(131072, true) || game.consumeFlag(4096, true) || game.consumeFlag(32, true)) {
                if (game.hasMessage) {
                    game.hasMessage = false;
                    if (inItemMenu) {
                        game.setSoftKeyLabels("", "");
                    } else {
                        game.setSoftKeyLabels("确认", "返回");
                    }
                } else if (soundSettingOpen) {
                    soundSettingOpen = false;
                } else {
                    // The actions follow the order of menuLabels; index 5 only raises the prompt,
                    // and the message branch at the top of update handles the answer on later
                    // calls.
                    switch (menuIndex) {
                    case 0:
                        openMenu(false);
                        break;
                    case 1:
                        statusShown = true;
                        game.setSoftKeyLabels("确认", "");
                        break;
                    case 2:
                        soundSettingOpen = true;
                        break;
                    case 3:
                        inItemMenu = true;
                        buildItemList();
                        game.setSoftKeyLabels("", "");
                        break;
                    case 4:
                        game.playerData.save();
                        game.message = "存档完毕";
                        game.hasMessage = true;
                        game.setSoftKeyLabels("确认", "");
                        break;
                    case 5:
                        game.hasMessage = true;
                        game.message = "退出前是否存档?";
                        game.setSoftKeyLabels("是", "否");
                        break;
                    }
                }
            } else if (game.consumeFlag(16384, true) || game.consumeFlag(256, true)) {
                // Moving down wraps past the last label back to 0; the sound box closes whenever
                // the cursor leaves index 2.
                menuIndex = (byte) ++menuIndex;
                menuIndex = (byte) (menuIndex % menuLabels.length);
                if (menuIndex != 2) {
                    soundSettingOpen = false;
                }
            } else if (game.consumeFlag(1024, true) || game.consumeFlag(4, true)) {
                // Moving up wraps: with six labels, index 0 becomes (6 + 0 − 1) % 6 = 5.
                menuIndex = (byte) ((menuLabels.length + menuIndex - 1) % menuLabels.length);
                if (menuIndex != 2) {
                    soundSettingOpen = false;
                }
            } else if (game.consumeFlag(262144, true)) {
                openMenu(false);
            }
        } else if (inChoiceMenu) {
            // The choice box shows only the menu soft key, so it can only be left by picking a
            // choice.
            game.setSoftKeyLabels("菜单", "");
            if (game.consumeFlag(131072, true) || game.consumeFlag(4096, true) || game.consumeFlag(32, true)) {
                // each choice row: label, action type, then action arguments
                switch (BattleTables.statusTable[scriptIndex][BattleTables.defaultLevel * menuIndex + 1]) {
                case 1:
                    // Action 1 jumps to the row given at offset 2, which tick loads on the next
                    // frame.
                    nextScript = BattleTables.statusTable[scriptIndex][BattleTables.defaultLevel * menuIndex + 2];
                    break;
                case 3:
                    // Actions 3 and 4 return straight away with inChoiceMenu still set; only the
                    // actions that break reach the line that closes the box.
                    game.enemyDefense = BattleTables.statusTable[scriptIndex][BattleTables.defaultLevel * menuIndex + 2];
                    game.enemyAttack = BattleTables.statusTable[scriptIndex][BattleTables.defaultLevel * menuIndex + 3];
                    return 9;
                case 4:
                    game.scoreCounter = BattleTables.statusTable[scriptIndex][BattleTables.defaultLevel * menuIndex + 2];
                    return 4;
                case 5:
                    SaveData saveData = game.playerData;
                    break;
                case 6:
                    changeScene(BattleTables.statusTable[scriptIndex][BattleTables.defaultLevel * menuIndex + 2], true);
                    break;
                case 7:
                    // When keyRepeat is set, action 7 plays chapter 2 from its row 1 once and
                    // clears the flag; otherwise it returns 7 with heroLevel and heroDefense fixed
                    // by the dirty and musicOn flags, or taken from offsets 2 and 3.
                    if (game.playerData.keyRepeat) {
                        loadChapter(2);
                        nextScript = 1;
                        game.playerData.keyRepeat = false;
                    } else {
                        if (!game.playerData.dirty) {
                            game.heroLevel = 2;
                            game.heroDefense = 0;
                            return 7;
                        }
                        if (!game.playerData.musicOn) {
                            game.heroLevel = 4;
                            game.heroDefense = 0;
                            return 7;
                        }
                        game.heroLevel = BattleTables.statusTable[scriptIndex][BattleTables.defaultLevel * menuIndex + 2];
                        game.heroDefense = BattleTables.statusTable[scriptIndex][BattleTables.defaultLevel * menuIndex + 3];
                        return 7;
                    }
                    break;
                }
                inChoiceMenu = false;
            } else if (game.consumeFlag(16384, true) || game.consumeFlag(256, true)) {
                // Choice navigation wraps over the number of rows in the table, computed the same
                // way as in loadChoices.
                menuIndex = (byte) (++menuIndex % (BattleTables.statusTable[scriptIndex].length / BattleTables.defaultLevel));
            } else if (game.consumeFlag(1024, true) || game.consumeFlag(4, true)) {
                menuIndex = (byte) ((BattleTables.statusTable[scriptIndex].length / BattleTables.defaultLevel + menuIndex - 1) % (BattleTables
                        .statusTable[scriptIndex].length / BattleTables.defaultLevel));
            }
        } else if (game.consumeFlag(262144, true) || game.consumeFlag(4096, true) || game.consumeFlag(32, true) || game.consumeFlag(16384, true)
                || game.consumeFlag(256, true)) {
            if (textDone) {
                textDone = false;
                // Another page exists when lines remain after the last shown line. With 5 lines,
                // lineStart 0 and sentenceIndex 1, 2 < 5, so the page moves to lineStart 2; at
                // lineStart 4, 5 < 5 fails and the row type decides what happens next.
                if (lineStart + sentenceIndex + 1 < lines.size()) {
                    lineStart += 2;
                    sentenceIndex = charIndex = 0;
                } else if (script[0] == 1) {
                    // Row type 1 goes on to the row in column 4; 0 there ends the chapter's script
                    // and runs the follow-up for that chapter below.
                    nextScript = script[4];
                    if (nextScript == 0) {
                        // end of chapter script: continue according to the chapter
                        if (game.playerData.chapterIndex == 1) {
                            loadChapter(0);
                            game.playerData.sceneIndex = 1;
                            changeScene(game.playerData.sceneIndex, true);
                        } else if (game.playerData.chapterIndex == 2) {
                            game.heroLevel = 2;
                            game.heroDefense = 0;
                            return 7;
                        } else if (game.playerData.chapterIndex == 3) {
                            game.heroLevel = 4;
                            game.heroDefense = 0;
                            // Chapter 3 sets dirty before returning 7, and choice action 7 later
                            // reads that flag.
                            game.playerData.dirty = true;
                            return 7;
                        } else if (game.playerData.chapterIndex == 4) {
                            loadChapter(0);
                            game.playerData.sceneIndex = 1;
                            changeScene(game.playerData.sceneIndex, true);
                        } else if (game.playerData.chapterIndex == 5) {
                            loadChapter(0);
                            game.playerData.sceneIndex = 3;
                            changeScene(game.playerData.sceneIndex, true);
                        } else if (game.playerData.chapterIndex == 6) {
                            // Chapter 6 sets stripeCount and asks the canvas for state 6 before
                            // returning 8.
                            game.stripeCount = 6;
                            game.changeState((byte) 6);
                            return 8;
                        }
                    }
                } else if (script[0] == 5) {
                    // Row type 5 returns to scene 1 through changeScene, which queues row 5 of the
                    // main story when chapterIndex is 0.
                    changeScene(1, true);
                } else if (script[0] == 2) {
                    // Row type 2 opens its choice box once the last page has been read.
                    loadChoices();
                    textDone = true;
                }
            } else {
                // skip the typing animation and show the whole page
                sentenceIndex = 1;
                // The page shows its second line unless only one line remains. With 3 lines and
                // lineStart 2, the limit is 3 − 2 − 1 = 0, so sentenceIndex becomes 0.
                sentenceIndex = (byte) (sentenceIndex > lines.size() - (lineStart) - 1 ? lines.size() - (lineStart) - 1 : sentenceIndex);
                charIndex = 0;
                textDone = true;
                // If skipping the animation reveals the row's last line, the choices open in the
                // same press, just as they do when draw finishes typing on its own.
                if ((sentenceIndex == (lines.size() - 1 - (lineStart))) && (script[0] == 2)) {
                    loadChoices();
                }
            }
        }
        return 1;
    }

    public void loadChapter(int chapter) {
        // chapterIndex changes even when reading fails; in that case cellTable keeps the previous
        // table.
        game.playerData.chapterIndex = chapter;
        if (chapter == 0) {
            // Chapter 0 uses the built-in spawnTable and keeps the text Vector as it is, because
            // loadScript reads main-story text through loadString.
            BattleTables.cellTable = BattleTables.spawnTable;
            return;
        }
        try {
            // text table: count followed by UTF strings
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res/txt" + chapter + ".config"));
            int count = stream.readShort();
            // The Vector is reused across chapters and emptied before the new strings are read.
            if (texts == null) {
                texts = new Vector();
            } else {
                texts.removeAllElements();
            }
            for (int i = 0; i < count; i++) {
                texts.addElement(stream.readUTF());
            }
            // script table: count followed by rows of five ints
            stream = new DataInputStream(getClass().getResourceAsStream("/res/" + chapter + ".chap"));
            count = stream.readShort();
            // Each script row is read as exactly five ints, matching the columns that loadScript,
            // update and draw index.
            chapterData = new int[count][5];
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < 5; j++) {
                    chapterData[i][j] = stream.readInt();
                }
            }
            BattleTables.cellTable = chapterData;
        } catch (IOException ioe) {
        }
    }

    /**
     * Loads the image for the info display; a failed load leaves infoImage as it was.
     */
    public void loadInfoImage() {
        try {
            infoImage = Image.createImage("/res/showinfo.png");
        } catch (Exception ex) {
        }
    }

    /**
     * Black fill first, so the screen stays cleared when there is no scene image or it is smaller
     * than the screen.
     */
    private void drawBackground() {
        game.graphics.setColor(0);
        game.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (sceneImage != null) {
            game.graphics.drawImage(sceneImage, 0, 0, 20);
        }
    }

    /**
     * Draws the incoming scene into frameBuffer, which runTransition then reveals over the
     * captured old frame.
     */
    private void renderBuffer() {
        Graphics graphics = frameBuffer.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
        if (sceneImage != null) {
            graphics.drawImage(sceneImage, 0, 0, 20);
        }
        if (pendingScene != NO_INDEX) {
            pendingScene = NO_INDEX;
        }
    }

    /**
     * Draws the layers from back to front: backdrop, portrait, dialogue frame, then the status
     * panel, the item list or the text with its choice box, side menu and sound box.
     */
    private void draw() {
        drawBackground();
        if (!menuOpen) {
            game.setSoftKeyLabels("菜单", "继续");
        }
        if (!statusShown && charImage != null) {
            // The portrait sits at the left edge when DIR_STEP for the row's character is -1 and
            // at the right edge otherwise, with its bottom on the top of the dialogue box.
            int charX = BattleTables.DIR_STEP[script[2]] == -1 ? 0 : GameConfig.screenWidth - charImage.getWidth();
            game.graphics.drawImage(charImage, charX, GameConfig.screenHeight - menuHeight - charImage.getHeight(), 20);
        }
        game.graphics.drawImage(game.dialogFrame, 0, GameConfig.screenHeight - menuHeight, 20);
        // The status panel replaces everything drawn after the dialogue frame and ends the frame
        // early.
        if (statusShown) {
            game.drawStatusPanel();
            return;
        }
        if (inItemMenu) {
            game.setSoftKeyLabels("使用", "返回");
            int panelWidth = 152;
            game.drawTexturedFrame(game.graphics, (GameConfig.screenWidth - panelWidth) / 2, 9, panelWidth, 136, (byte) 0);
            game.graphics.setColor(2236962);
            int[] columns = {20, 40, 65, 135};
            int startY = 25;
            int rowY = 24;
            game.graphics.drawString("道具", (GameConfig.screenWidth - GameConfig.font.stringWidth("道具")) / 2, startY - GameConfig.lineHeight / 2, 20);
            // The hand is placed on the selected row, which is (itemIndex + 1) × 24 pixels below
            // the title. (frameTicks / 3) % 2 × 2 moves it 2 pixels left every other 3-frame span,
            // so it bobs.
            game.graphics.drawImage(game.handImage, columns[0] - (int) (game.frameTicks / 3L) % 2 * 2, startY + (itemIndex + 1) * rowY - game.handImage.getHeight()
                    / 2, 20);
            if (itemIds.length > 0) {
                for (int i = 0; i < itemIds.length; i++) {
                    // Rows start one 24-pixel step below the title (y 49, 73, ...), matching the
                    // hand's offset.
                    startY += rowY;
                    game.drawIcon(itemIds[i], columns[1], startY - 8);
                    game.graphics.drawString(GameConfig.itemInfo[itemIds[i]][0], columns[2], startY - GameConfig.lineHeight / 2, 20);
                    game.graphics.drawString("X" + game.playerData.slots[itemIds[i]], columns[3], startY - GameConfig.lineHeight / 2, 20);
                }
                game.graphics.setColor(2236962);
                // The description of the selected item is drawn in the dialogue box, centred
                // vertically in its 46 pixels.
                game.graphics.drawString(GameConfig.itemInfo[itemIds[itemIndex]][0] + ": " + GameConfig.itemInfo[itemIds[itemIndex]][1], 16,
                        GameConfig.screenHeight - (46 + GameConfig.lineHeight) / 2, 20);
                return;
            }
        } else {
            game.graphics.setColor(2236962);
            String currentLine = "";
            // Draws the page's lines up to the one being typed; only that line is cut to charIndex
            // + 1 characters, and if the cut runs past the end, the full line is shown.
            for (int i = 0; i < sentenceIndex + 1; i++) {
                currentLine = (String) lines.elementAt((lineStart) + i);
                if (!textDone && (i == sentenceIndex)) {
                    try {
                        currentLine = currentLine.substring(0, charIndex + 1);
                    } catch (Exception ex) {
                    }
                }
                game.graphics.drawString(currentLine, (GameConfig.padding[2]), (GameConfig.screenHeight - menuHeight) + GameConfig.padding[0] + GameConfig.lineHeight * i,
                        20);
            }
            // typewriter effect: one more character per frame, at most two lines per page
            if (!textDone) {
                if (game.frameTicks % 1 == 0) {
                    // charIndex grows by one on every frame.
                    charIndex++;
                }
                if (charIndex == ((String) lines.elementAt((lineStart) + sentenceIndex)).length()) {
                    // Typing stops at the page's second line or at the text's last line; in the
                    // other cases it goes on to the second line from character 0.
                    if (sentenceIndex == 1 || sentenceIndex == (lines.size() - 1 - (lineStart))) {
                        textDone = true;
                        if ((sentenceIndex == (lines.size() - 1 - (lineStart))) && (script[0] == 2)) {
                            loadChoices();
                        }
                    } else {
                        sentenceIndex++;
                        charIndex = 0;
                    }
                }
            }
            if (inChoiceMenu && !menuOpen) {
                // The choice box moves 25 pixels away from the portrait's side, right when the
                // portrait is on the left and left otherwise.
                int offset = BattleTables.DIR_STEP[script[2]] == -1 ? 25 : -25;
                int boxX = (GameConfig.screenWidth - choiceBoxWidth) / 2 + offset;
                int boxY = (GameConfig.screenHeight - menuHeight - choiceBoxHeight) / 2;
                game.drawFilledFrame(game.graphics, boxX, boxY, choiceBoxWidth, choiceBoxHeight, GameConfig.frameColors[0]);
                game.graphics.setColor(2236962);
                for (int i = 0; i < choiceLabels.length; i++) {
                    game.graphics.drawString(choiceLabels[i], GameConfig.screenWidth / 2 + offset, boxY + GameConfig.insets[0] + i * GameConfig.lineHeight, 17);
                }
                game.graphics.drawImage(game.handImage, boxX - game.handImage.getWidth() - (int) (game.frameTicks / 3L) % 2 * 2, boxY + GameConfig.insets[0]
                        + menuIndex * GameConfig.lineHeight + 3, 20);
            } else if (textDone && !menuOpen) {
                // The 14×22 button blinks by choosing the x offset 0 or 14 in buttonImage,
                // switching every 6 frames, and sits at the bottom right of the dialogue box.
                GfxUtil.drawImageClipped(game.graphics, buttonImage, 14 * (int) (game.frameTicks / 2L / 3L % 2L), 0, GameConfig.screenWidth
                        - GameConfig.padding[3] - 14, GameConfig.screenHeight - GameConfig.padding[1] - 22, 14, 22);
            }
            if (menuOpen) {
                // slide the side menu in or out
                if (slideSpeed == ZERO_INDEX) {
                    slideX = GameConfig.screenWidth + 1 - menuTitleWidth;
                } else {
                    // Sliding in stops once the left edge passes the open position. Sliding out
                    // closes the menu once the left edge is past screenWidth, resetting the cursor
                    // and the soft keys.
                    slideX -= slideSpeed;
                    if (slideX < GameConfig.screenWidth + 1 - menuTitleWidth) {
                        slideX = GameConfig.screenWidth - menuTitleWidth;
                        slideSpeed = ZERO_INDEX;
                    } else if (slideX > GameConfig.screenWidth) {
                        slideSpeed = ZERO_INDEX;
                        menuIndex = 0;
                        menuOpen = false;
                        game.setSoftKeyLabels("", "");
                    }
                }
                game.drawFilledFrame(game.graphics, slideX, 0, Math.max(GameConfig.screenWidth - slideX + 1, 8), menuBoxHeight, GameConfig.frameColors[0]);
                // The clip hides labels beyond the visible width while the menu slides; the
                // full-screen clip is restored right after drawing them.
                game.graphics.setClip(slideX + 4, 0, Math.max((GameConfig.screenWidth) - slideX - (GameConfig.insets[2]), 0), GameConfig.screenHeight);
                game.graphics.setColor(2236962);
                for (int i = 0; i < menuLabels.length; i++) {
                    GfxUtil
                            .drawOutlinedString(game.graphics, 16777215, 0, menuLabels[i], GameConfig.screenWidth + 1 - menuTitleWidth / 2, 0 + GameConfig.insets[0]
                                    + i * GameConfig.lineHeight, 17);
                }
                game.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // The cursor hand is drawn only when the menu is at rest, so it does not lag
                // behind a moving menu.
                if (slideSpeed == ZERO_INDEX && menuOpen) {
                    game.graphics.drawImage(game.handImageAlt, slideX - game.handImageAlt.getWidth() - (int) (game.frameTicks / 3L) % 2 * 2, 0 + GameConfig.insets[0]
                            + menuIndex * GameConfig.lineHeight, 20);
                }
                if (soundSettingOpen) {
                    // The box is sized for the wider of the two possible texts and centred on the
                    // screen.
                    int boxWidth = GameConfig.font.stringWidth("声音设置: < 关 > ") + GameConfig.insets[2] + GameConfig.insets[3];
                    int boxHeight = GameConfig.lineHeight + GameConfig.insets[0] + GameConfig.insets[1];
                    game.drawFilledFrame(game.graphics, GameConfig.screenWidth - boxWidth >> 1, GameConfig.screenHeight - boxHeight >> 1, boxWidth, boxHeight,
                            GameConfig.frameColors[0]);
                    game.graphics.setColor(2236962);
                    game.graphics.drawString("声音设置: < " + (game.playerData.enabled ? "开" : "关") + " > ", (GameConfig.screenWidth) >> 1, GameConfig.screenHeight
                            - (GameConfig.lineHeight) >> 1, 17);
                }
            }
        }
    }

    /**
     * Per-frame entry point: music, queued row, transition, and otherwise draw and then update,
     * whose result it returns.
     */
    public byte tick() {
        if (game.playerData.enabled && !game.music.isReady((byte) 1)) {
            game.music.playTrack((byte) 1);
        }
        if (nextScript != 0) {
            // in the main story, some scripts are redirected once by the save flags
            if (game.playerData.chapterIndex == 0) {
                if (nextScript == 5 && game.playerData.battleOn) {
                    nextScript = 1;
                    game.playerData.battleOn = false;
                } else if (nextScript == 6 && game.playerData.autoSave) {
                    nextScript = 2;
                    game.playerData.autoSave = false;
                } else if (nextScript == 7 && game.playerData.fastText && game.playerData.musicOn) {
                    nextScript = 3;
                    game.playerData.fastText = false;
                } else if (nextScript == 8 && game.playerData.soundOn) {
                    nextScript = 4;
                    game.playerData.soundOn = false;
                } else if (nextScript == 14 && game.playerData.showHelp) {
                    if (game.playerData.loaded) {
                        nextScript = 9;
                        game.playerData.showHelp = false;
                    } else {
                        loadChapter(5);
                        nextScript = 1;
                        game.playerData.loaded = true;
                    }
                } else if (nextScript == 15 && game.playerData.vibrate) {
                    nextScript = 10;
                    game.playerData.vibrate = false;
                } else if (nextScript == 16 && game.playerData.hardMode) {
                    nextScript = 11;
                    game.playerData.hardMode = false;
                } else if (nextScript == 17 && game.playerData.cursorWrap) {
                    nextScript = 12;
                    game.playerData.cursorWrap = false;
                } else if (nextScript == 18 && game.playerData.tutorialDone) {
                    nextScript = 13;
                    game.playerData.tutorialDone = false;
                } else if (nextScript == 22) {
                    loadChapter(6);
                    nextScript = 1;
                }
            }
            // The row is read from whichever table is current, so a chapter loaded just above
            // gives its own row 1.
            prevScript = BattleTables.cellTable[nextScript];
            loadScript();
        }
        if (bufferReady) {
            // While the transition runs, the dialogue area and input are frozen and the method
            // returns 1.
            bufferReady = GfxUtil.runTransition(game.graphics, frameBuffer, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight - menuHeight, transitionStyle);
            return 1;
        }
        // When the canvas has a transition phase going, this screen only redraws the background
        // and dialogue frame each frame.
        if (game.transitionPhase == 0) {
            draw();
            return update();
        }
        captureFrame();
        return 1;
    }

    /**
     * Two passes over the 16 slots: one to size the array and one to fill it in ascending order.
     * With counts only in slots 0 and 5, itemIds becomes {0, 5} and the cursor returns to 0.
     */
    private void buildItemList() {
        itemIndex = 0;
        int count = 0;
        for (int i = 0; i < 16; i++) {
            if (game.playerData.slots[i] != 0) {
                count++;
            }
        }
        itemIds = new int[count];
        int index = 0;
        for (int i = 0; i < 16; i++) {
            if (game.playerData.slots[i] != 0) {
                itemIds[index++] = i;
            }
        }
    }
}
