/*
 * Runs the game's front-end screens as a per-frame state machine owned by a GameCanvas: logo
 * splashes, a press-to-continue start screen, the main menu and its About, Help and Settings
 * pages. Each update first applies any pending nextState through setState. It loads that state's
 * resources once while entering is set, then calls draw, which paints the frame and, unless a
 * transition is playing, runs processInput. processInput answers STATE_IDLE (stay) or RESULT_DONE,
 * and update maps RESULT_DONE to the following state and calls reset to stop music and free
 * images. update's return value tells the caller whether to keep showing the menu or leave it.
 */
package game.rpg;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {
    public static final byte STATE_NONE = 0;
    /**
     * STATE_IDLE doubles as the "no pending transition" marker in nextState and as the "keep
     * going" result of processInput, draw and update.
     */
    public static final byte STATE_IDLE = 1;
    public static final byte STATE_LOGO_MONTERNET = 2;
    public static final byte STATE_LOGO_SPLASH = 3;
    public static final byte STATE_LOGO_MET = 4;
    public static final byte STATE_MAIN_MENU = 5;
    public static final byte CHAPTER_ABOUT = 6;
    public static final byte STATE_START = 7;
    public static final byte STATE_HELP = 8;
    public static final byte STATE_SETTINGS = 9;
    /**
     * Returned by processInput when the current screen is finished; update never leaves it in
     * nextState, replacing it with the next real state in the same call.
     */
    public static final byte RESULT_DONE = 100;
    
    public byte state;
    /**
     * Pending state to switch to on the next update, where STATE_IDLE means none; it also receives
     * draw's result each frame before update translates it.
     */
    public byte nextState;
    /**
     * Saved by setState so the main menu can tell whether it is being re-entered from one of its
     * own sub-pages.
     */
    public byte previousState;
    public boolean stateChanged;
    
    /**
     * True from setState until loadResources finishes, so each state's images and text are loaded
     * on the first frame after entry rather than every frame.
     */
    private boolean entering;
    /**
     * Frame countdown for the logo and start screens: logos end on their own when it reaches zero,
     * and the start screen shows its prompt only at zero.
     */
    int delayFrames;
    /**
     * Main menu cursor, kept in 0..5 by the modulo arithmetic in processInput and restored by
     * reset when returning from a sub-page.
     */
    int selectedIndex;
    /**
     * First text line shown on About or Help; processInput keeps it between 0 and helpLines.size()
     * - visibleLines, so draw never indexes past the end.
     */
    int scrollIndex;
    /**
     * Number of text lines that fit below the page title, computed in loadResources from the
     * screen height.
     */
    int visibleLines;
    
    // Resources
    int bgColor;
    Image backgroundImage;
    Image startMenuImage;
    Image scrollTopImage;
    Image scrollBottomImage;
    Image arrowImage;
    
    GameCanvas game;
    /**
     * Text lines for the About and Help pages, rebuilt on each entry by loadResources.
     */
    Vector helpLines;
    /**
     * Vertical offset of the main menu scroll art; it starts at 114 on entry, shrinks by 5 per
     * frame, and menu input is ignored until it reaches 0.
     */
    int slideOffset;
    /**
     * Tick count modulo 64 that drives the moving tiled background on the About, Help and Settings
     * pages.
     */
    byte animFrame;
    
    /**
     * Setting nextState to STATE_START makes the first update enter the start screen directly.
     */
    public MenuScreen(GameCanvas g) {
        this.game = g;
        this.nextState = STATE_START;
    }
    
    /**
     * Switches immediately: remembers the old state for previousState, flags the new one for
     * resource loading, clears the pending transition and clears game input before the new screen
     * reads any.
     */
    public void setState(byte s) {
        this.entering = true;
        this.previousState = this.state;
        this.state = s;
        this.nextState = STATE_IDLE;
        this.stateChanged = true;
        game.clearInput();
    }
    
    /**
     * Drops the backdrop and main menu image references and asks the VM to collect them; the
     * scroll and arrow images stay loaded.
     */
    public void releaseImages() {
        this.backgroundImage = null;
        this.startMenuImage = null;
        System.gc();
    }
    
    /**
     * Reads this frame's input for the current state and returns only STATE_IDLE or RESULT_DONE;
     * because || short-circuits, once one flag in a group matches, the later flags in that group
     * are not checked this frame.
     */
    private byte processInput() {
        // While a confirmation message is up on the main menu, only its two answer flags are
        // handled and navigation is suspended; confirming resets player data to defaults, saves it
        // and reports RESULT_DONE, which update then handles as a choice of the selected item.
        if (state == STATE_MAIN_MENU && game.hasMessage) {
            if (game.consumeFlag(131072, true)) {
                game.playerData.resetDefaults();
                game.playerData.save();
                game.hasMessage = false;
                game.setSoftKeyLabels("", "");
                return RESULT_DONE;
            } else if (game.consumeFlag(262144, true)) {
                game.hasMessage = false;
                game.setSoftKeyLabels("选择", "");
            }
            return STATE_IDLE;
        }
        
        switch(state) {
            case STATE_LOGO_MONTERNET:
            case STATE_LOGO_SPLASH:
            case STATE_LOGO_MET:
                // Logos count down one frame per call and a key flag during the countdown ends
                // them early; otherwise a countdown of 35 ends the screen on the 36th call, when
                // delayFrames is already 0.
                if (delayFrames > 0) {
                    delayFrames--;
                    if (game.consumeFlag(4096, true) || game.consumeFlag(32, true)) {
                        return RESULT_DONE;
                    }
                } else {
                    return RESULT_DONE;
                }
                break;
                
            case STATE_MAIN_MENU:
                // The scroll art rises 5 pixels a frame and is clamped at 0; from 114 it reaches 4
                // after 22 frames, then −1 is clamped to 0 on the 23rd.
                if (slideOffset > 0) {
                    slideOffset -= 5;
                    if (slideOffset < 0) slideOffset = 0;
                } else {
                    if (game.consumeFlag(131072, true) || game.consumeFlag(4096, true) || game.consumeFlag(32, true)) {
                        return RESULT_DONE;
                    }
                    if (game.consumeFlag(16384, true) || game.consumeFlag(256, true) || game.consumeFlag(8192, true) || game.consumeFlag(64, true)) {
                        // Moves the cursor forward with wrap-around, so 5 becomes 0.
                        selectedIndex = (selectedIndex + 1) % 6;
                    } else if (game.consumeFlag(1024, true) || game.consumeFlag(4, true) || game.consumeFlag(2048, true) || game.consumeFlag(16, true)) {
                        // Adding 5 modulo 6 steps back one without going negative, e.g. 0 becomes
                        // 5 and 3 becomes 2.
                        selectedIndex = (selectedIndex + 5) % 6;
                    }
                }
                break;
                
            // Confirm flags are accepted even while delayFrames is still counting, so the prompt
            // that appears at zero does not hold back continuing.
            case STATE_START:
                if (delayFrames > 0) delayFrames--;
                if (game.consumeFlag(131072, true) || game.consumeFlag(4096, true) || game.consumeFlag(32, true)) {
                    return RESULT_DONE;
                }
                break;
                
            case STATE_HELP:
            case CHAPTER_ABOUT:
                if (game.consumeFlag(1024, true) || game.consumeFlag(4, true)) {
                    if (scrollIndex > 0) scrollIndex--;
                } else if (game.consumeFlag(16384, true) || game.consumeFlag(256, true)) {
                    // Scrolls down only while lines remain below the window, which keeps
                    // scrollIndex + visibleLines at or below helpLines.size(); if all lines fit,
                    // scrollIndex stays 0.
                    if (scrollIndex + visibleLines < helpLines.size()) scrollIndex++;
                } else if (game.consumeFlag(131072, true) || game.consumeFlag(4096, true) || game.consumeFlag(32, true)) {
                    return RESULT_DONE;
                }
                break;
                
            case STATE_SETTINGS:
                if (game.consumeFlag(1024, true) || game.consumeFlag(4, true) || game.consumeFlag(16384, true) || game.consumeFlag(256, true)) {
                    // Only one option, so vertical keys have no effect
                } else if (game.consumeFlag(2048, true) || game.consumeFlag(8192, true) || game.consumeFlag(16, true) || game.consumeFlag(64, true)) {
                    // Toggling sound takes effect at once by starting or stopping track 0, but the
                    // choice is only saved when the page is confirmed.
                    game.playerData.enabled = !game.playerData.enabled;
                    if (game.playerData.enabled == true) {
                        game.music.playTrack((byte) 0);
                    } else {
                        game.music.stopAll();
                    }
                } else if (game.consumeFlag(131072, true) || game.consumeFlag(4096, true) || game.consumeFlag(32, true)) {
                    game.playerData.save();
                    return RESULT_DONE;
                }
                break;
        }
        return STATE_IDLE;
    }
    
    /**
     * Loads the images, text and timers for state s, swallowing IOException so a missing resource
     * leaves its image field null; entering is cleared afterwards even for states that have no
     * case here.
     */
    private void loadResources(byte s) {
        switch(s) {
          
            case STATE_MAIN_MENU:
                // Places the scroll art 114 pixels below its resting position so processInput can
                // slide it up.
                this.slideOffset = 114;
                try {
                    startMenuImage = Image.createImage("/res/startMenu.png");
                    scrollTopImage = Image.createImage("/res/scroll1.png");
                    scrollBottomImage = Image.createImage("/res/scroll2.png");
                } catch(IOException e) {}
                break;
            case CHAPTER_ABOUT:
                helpLines = new Vector();
                helpLines.addElement("示例工作室");
                helpLines.addElement("");
                helpLines.addElement("客服电话：");
                helpLines.addElement("000-00000000");
                helpLines.addElement("");
                helpLines.addElement("客服邮箱：");
                helpLines.addElement("service@studio.example");
                // For example, a 208-pixel-high screen with 16-pixel lines leaves (208 − 36) / 16
                // = 10 lines below the title area.
                this.visibleLines = (GameConfig.SCREEN_HEIGHT - 36) / GameConfig.LINE_HEIGHT;
                this.scrollIndex = 0;
                try {
                    arrowImage = Image.createImage("/res/arrow.png");
                } catch(IOException e) {}
                break;
            case STATE_HELP:
                // The help paragraph is split by GfxUtil.wrapLines against the screen width less
                // 10, matching the 5-pixel left margin draw uses for each line.
                helpLines = GfxUtil.wrapLines(
                        "操作说明： 方向键控制光标上下左右移动，确定键是确定选择。行走时方向键控制人物移动，确定键是跳跃，如果连续按2下前或后则会加速行走，左软键调出菜单。对话时左软键调出菜单，确认键、向下键、右软键继续下一个对话。", 
                        GameConfig.FONT, 
                        GameConfig.SCREEN_WIDTH - 10, " ");
                this.visibleLines = (GameConfig.SCREEN_HEIGHT - 36) / GameConfig.LINE_HEIGHT;
                this.scrollIndex = 0;
                try {
                    arrowImage = Image.createImage("/res/arrow.png");
                } catch(IOException e) {}
                break;
            // The logo and start screens share a white fill behind a centred image and each sets
            // its own frame countdown.
            case STATE_LOGO_MONTERNET:
                bgColor = 0xFFFFFF;
                delayFrames = 35;
                try {
                    backgroundImage = Image.createImage("/res/monternet.png");
                } catch(IOException e) {}
                break;
            case STATE_LOGO_SPLASH:
                bgColor = 0xFFFFFF;
                delayFrames = 40;
                try {
                    backgroundImage = Image.createImage("/res/splogo.png");
                } catch(IOException e) {}
                break;
            case STATE_LOGO_MET:
                bgColor = 0xFFFFFF;
                delayFrames = 35;
                try {
                    backgroundImage = Image.createImage("/res/logoMET.png");
                } catch(IOException e) {}
                break;
            case STATE_START:
                bgColor = 0xFFFFFF;
                delayFrames = 35;
                try {
                    backgroundImage = Image.createImage("/res/start.png");
                } catch(IOException e) {}
                break;
                
        }
        entering = false;
    }
    
    /**
     * Leaves the current screen. Music is stopped unless nextState is another menu page, flag
     * releases the big images, and a non-negative idx restores the main menu cursor. bgColor falls
     * back to 0 so the next fill is black unless that screen sets its own.
     */
    public void reset(boolean flag, int idx) {
        // nextState must already hold the destination when reset is called, which is why update
        // assigns it first.
        if (this.nextState != CHAPTER_ABOUT && this.nextState != STATE_HELP && this.nextState != STATE_SETTINGS && this.nextState != STATE_MAIN_MENU) {
            game.music.stopAll();
        }
        if (flag) {
            releaseImages();
        }
        // Sub-pages pass their own menu index (2, 3 or 4), so returning leaves the cursor on the
        // item that opened them.
        if (idx >= 0) {
            this.selectedIndex = idx;
        }
        bgColor = 0;
    }
    
    /**
     * Paints the current state on game.graphics, then runs processInput unless
     * game.transitionPhase is above 0; during a transition it returns STATE_IDLE, so no key can
     * end the screen mid-transition.
     */
    private byte draw() {
        game.graphics.setColor(bgColor);
        game.graphics.fillRect(0, 0, GameConfig.SCREEN_WIDTH, GameConfig.SCREEN_HEIGHT);
        
        // A failed or released background image is simply skipped.
        if (backgroundImage != null) {
            game.graphics.drawImage(backgroundImage, GameConfig.SCREEN_WIDTH >> 1, GameConfig.SCREEN_HEIGHT >> 1, 
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        
        switch (state) {
            case STATE_MAIN_MENU:
                game.graphics.drawImage(startMenuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                GfxUtil.drawImageClipped(game.graphics, 
                        scrollTopImage, 0, this.slideOffset, 39, 60 + slideOffset, 
                        scrollTopImage.getWidth(), scrollTopImage.getHeight());
                // Both scroll parts are shifted by slideOffset so they rise together; the bottom
                // piece moves from y 162 to its resting y 48.
                game.graphics.drawImage(scrollBottomImage, 38, 48 + this.slideOffset, 
                        Graphics.TOP | Graphics.LEFT);
                // The pointing hand appears only after the slide ends and no transition is
                // running; its x alternates between 58 and 56 every 3 ticks, and its y is 70 plus
                // 18 per item, e.g. item 2 at y 106.
                if (game.transitionPhase == 0 && this.slideOffset <= 0) {
                    game.graphics.drawImage(game.handImage, 
                            58 - (((int)(game.frameTicks / 3) % 2) * 2), 
                            70 + this.selectedIndex * 18, Graphics.TOP | Graphics.LEFT);
                }
                break;
                
            case CHAPTER_ABOUT:
                animFrame = (byte)(game.frameTicks % 64);
                // The tile origin moves left by animFrame % 32 and up by (64 − animFrame) / 2, and
                // the drawn area grows by the same amounts so the screen stays covered; animFrame
                // 40 gives origin (−8, −12).
                game.tileBackground(game.graphics, -(animFrame % 32), -((64 - animFrame) / 2), 
                        GameConfig.SCREEN_WIDTH + (animFrame % 32), GameConfig.SCREEN_HEIGHT + ((64 - animFrame) / 2));
                GfxUtil.drawOutlinedString(game.graphics, 12504061, 408057, 
                        "关 于", GameConfig.SCREEN_WIDTH >> 1, 5, Graphics.TOP | Graphics.HCENTER);
                game.graphics.setColor(0x222222);
                int textY = 24;
                // Draws no more lines than exist, so short text under a tall window does not run
                // past the end of helpLines.
                int maxLines = (visibleLines > helpLines.size()) ? helpLines.size() : visibleLines;
                for (int i = 0; i < maxLines; i++) {
                    game.graphics.drawString((String)helpLines.elementAt(i + scrollIndex), 5, 
                            textY + (i * GameConfig.LINE_HEIGHT), Graphics.TOP | Graphics.LEFT);
                }
                
                // The up marker shows only when lines are scrolled off the top, the down marker
                // only while lines remain below the window.
                if (scrollIndex > 0) {
                    GfxUtil.drawImageClipped(game.graphics, 
                            arrowImage, 0, 0, (GameConfig.SCREEN_WIDTH / 2) - 5, GameConfig.SCREEN_HEIGHT - 12, 10, 5);
                }
                if (visibleLines + scrollIndex < helpLines.size()) {
                    GfxUtil.drawImageClipped(game.graphics, 
                            arrowImage, 0, 5, (GameConfig.SCREEN_WIDTH / 2) - 5, GameConfig.SCREEN_HEIGHT - 6, 10, 5);
                }
                break;
                
            case STATE_HELP:
                // Same layout as the About page, with the wrapped help text in place of the
                // contact lines.
                animFrame = (byte)(game.frameTicks % 64);
                game.tileBackground(game.graphics, -(animFrame % 32), -((64 - animFrame) / 2), 
                        GameConfig.SCREEN_WIDTH + (animFrame % 32), GameConfig.SCREEN_HEIGHT + ((64 - animFrame) / 2));
                GfxUtil.drawOutlinedString(game.graphics, 12504061, 408057, 
                        "帮 助", GameConfig.SCREEN_WIDTH >> 1, 5, Graphics.TOP | Graphics.HCENTER);
                game.graphics.setColor(0x222222);
                textY = 24;
                maxLines = (visibleLines > helpLines.size()) ? helpLines.size() : visibleLines;
                for (int i = 0; i < maxLines; i++) {
                    game.graphics.drawString((String)helpLines.elementAt(i + scrollIndex), 5, 
                            textY + (i * GameConfig.LINE_HEIGHT), Graphics.TOP | Graphics.LEFT);
                }
                
                if (scrollIndex > 0) {
                    GfxUtil.drawImageClipped(game.graphics, 
                            arrowImage, 0, 0, (GameConfig.SCREEN_WIDTH / 2) - 5, GameConfig.SCREEN_HEIGHT - 12, 10, 5);
                }
                if (visibleLines + scrollIndex < helpLines.size()) {
                    GfxUtil.drawImageClipped(game.graphics, 
                            arrowImage, 0, 5, (GameConfig.SCREEN_WIDTH / 2) - 5, GameConfig.SCREEN_HEIGHT - 6, 10, 5);
                }
                break;
                
            case STATE_START:
                // The continue prompt waits for the countdown to reach 0.
                if (delayFrames <= 0) {
                    GfxUtil.drawOutlinedString(game.graphics, 12504061, 408057, 
                            "按确定键继续...", GameConfig.SCREEN_WIDTH >> 1, GameConfig.SCREEN_HEIGHT - 5, 
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
                break;
                
            case STATE_SETTINGS:
                animFrame = (byte)(game.frameTicks % 64);
                game.tileBackground(game.graphics, -(animFrame % 32), -((64 - animFrame) / 2), 
                        GameConfig.SCREEN_WIDTH + (animFrame % 32), GameConfig.SCREEN_HEIGHT + ((64 - animFrame) / 2));
                GfxUtil.drawOutlinedString(game.graphics, 
                        12504061, 408057, "设 置", 
                        GameConfig.SCREEN_WIDTH >> 1, 5, Graphics.TOP | Graphics.HCENTER);
                game.graphics.setColor(0x222222);
                // The label reads playerData.enabled each frame; because draw runs before
                // processInput, a toggle shows on the following frame.
                game.graphics.drawString("声音设置: < " + (game.playerData.enabled == true ? "开" : "关") + " > ", 
                        GameConfig.SCREEN_WIDTH >> 1, 80, Graphics.BOTTOM | Graphics.HCENTER);
                break;
        }
        
        // Post-draw processing
        return game.transitionPhase > 0 ? STATE_IDLE : processInput();
    }
    
    /**
     * Runs one menu frame and returns 1 to stay in the menu, 2 when the start screen is confirmed,
     * 3 when a game is started or loaded, or 5 when the last main menu item is chosen.
     */
    public byte update() {
        // Outside the none and logo states, while sound is enabled, track 0 is restarted whenever
        // music.isReady(0) reports false, keeping menu music going across pages.
        if (game.playerData.enabled && state != 0 && state != 2 && state != 4 && state != 3) {
            if (!game.music.isReady((byte) 0)) {
                game.music.playTrack((byte) 0);
            }
        }
        // Applies a transition queued on the previous frame before drawing, so the new screen's
        // first frame already uses its own state.
        if (this.nextState != 1) setState(this.nextState);
        
        // Menu state machine
        switch(state) {
            case STATE_LOGO_MONTERNET:
                // Each case loads its resources and soft-key labels only on the first frame after
                // setState.
                if (entering) {
                    loadResources(state);
                    game.setSoftKeyLabels("", "");
                }
                this.nextState = draw();
                // RESULT_DONE chains the logos in order to STATE_LOGO_SPLASH, STATE_LOGO_MET and
                // then STATE_START, each freeing its image through reset.
                if (this.nextState == RESULT_DONE) {
                    this.nextState = STATE_LOGO_SPLASH;
                    reset(true, -1);
                }
                break;
                
            case STATE_LOGO_SPLASH:
                if (entering) {
                    loadResources(state);
                    game.setSoftKeyLabels("", "");
                }
                this.nextState = draw();
                if (this.nextState == RESULT_DONE) {
                    this.nextState = STATE_LOGO_MET;
                    reset(true, -1);
                }
                break;
                
            case STATE_LOGO_MET:
                if (entering) {
                    loadResources(state);
                    game.setSoftKeyLabels("", "");
                }
                this.nextState = draw();
                if (this.nextState == RESULT_DONE) {
                    this.nextState = STATE_START;
                    reset(true, -1);
                }
                break;
                
            case STATE_START:
                if (entering) {
                    loadResources(state);
                    game.setSoftKeyLabels("确定", "");
                }
                this.nextState = draw();
                if (this.nextState == RESULT_DONE) {
                    this.nextState = STATE_MAIN_MENU;
                    reset(true, -1);
                    // Returning 2 tells the caller the start screen was passed; the main menu
                    // itself is entered on the next update.
                    return 2;
                }
                break;
                
            case STATE_MAIN_MENU:
                if (entering) {
                    loadResources(state);
                    game.setSoftKeyLabels("选择", "");
                    // Coming back from About, Help or Settings keeps the cursor that reset
                    // restored. Any other entry picks 1, whose action loads saved data, when
                    // playerData.firstRun is set, and 0 otherwise.
                    if (previousState != CHAPTER_ABOUT && previousState != STATE_SETTINGS && previousState != STATE_HELP) {
                        if (game.playerData.firstRun) {
                            selectedIndex = 1;
                        } else {
                            selectedIndex = 0;
                        }
                    }
                }
                this.nextState = draw();
                if (this.nextState == RESULT_DONE) {
                    this.nextState = STATE_IDLE;
                    // selectedIndex is within 0..5 here, so exactly one case runs.
                    switch(selectedIndex) {
                        case 0: // New Game
                            nextState = STATE_IDLE;
                            // With firstRun set, starting over first asks for confirmation; the
                            // message and yes/no soft keys stay up, and processInput's message
                            // branch handles the answer on later frames.
                            if (game.playerData.firstRun) {
                                game.hasMessage = true;
                                game.message = "已经有游戏记录了，如果开始新游原来数据将被清除，您确认要重新开始吗？";
                                game.setSoftKeyLabels("是", "否");
                                return STATE_IDLE;
                            } else {
                                // Fresh data is marked with firstRun and saved before returning 3,
                                // so a later entry to the menu places the cursor on item 1.
                                game.playerData.resetDefaults();
                                game.playerData.firstRun = true;
                                game.playerData.save();
                                return 3; // New game
                            }
                        case 1: // Continue
                            nextState = STATE_IDLE;
                            // Without firstRun, Continue resets and saves defaults exactly like a
                            // new game.
                            if (game.playerData.firstRun) {
                                game.playerData.load();
                                return 3; // Load game
                            } else {
                                game.playerData.resetDefaults();
                                game.playerData.firstRun = true;
                                game.playerData.save();
                                return 3; // New game
                            }
                        case 2: // About
                            nextState = CHAPTER_ABOUT;
                            break;
                        case 3: // Help
                            nextState = STATE_HELP;
                            break;
                        case 4: // Settings
                            nextState = STATE_SETTINGS;
                            break;
                        case 5:
                            nextState = STATE_IDLE;
                            return 5;
                    }
                }
                break;
                
            case CHAPTER_ABOUT:
                if (entering) {
                    loadResources(state);
                    game.setSoftKeyLabels("确认", "");
                }
                this.nextState = draw();
                if (this.nextState == RESULT_DONE) {
                    this.nextState = STATE_MAIN_MENU;
                    // Passing 2 returns the cursor to the About item.
                    reset(true, 2);
                }
                break;
                
            case STATE_HELP:
                if (entering) {
                    loadResources(state);
                    game.setSoftKeyLabels("确认", "");
                }
                this.nextState = draw();
                if (this.nextState == RESULT_DONE) {
                    this.nextState = STATE_MAIN_MENU;
                    reset(true, 3);
                }
                break;
                
            case STATE_SETTINGS:
                if (entering) {
                    loadResources(state);
                    game.setSoftKeyLabels("确认", "");
                    // Settings has one option, so the shared cursor is zeroed on entry; reset
                    // restores it to 4 on leaving.
                    selectedIndex = 0;
                }
                this.nextState = draw();
                if (this.nextState == RESULT_DONE) {
                    this.nextState = STATE_MAIN_MENU;
                    reset(true, 4);
                }
                break;
        }
        
        // Any state that did not finish or leave the menu this frame reports 1.
        return 1;
    }
}
