/*
 * Drives a touch-screen MIDP game: a thread started in the constructor loops every frameDelay ms,
 * advancing a state value (intro splash, menu, playing, a one-tick new-game step 1, ranking 3)
 * through updateState and painting synchronously through repaintScreen and paint. Taps go through
 * handleMenuClick and pointerPressed, which open the pop-up menu, turn a confirmed item into its
 * MENU_ number and pass other taps to GameWorld. A separate status byte gates whether the loop
 * updates the game and when it ends, and the hidden flag suspends the loop while a Form is on
 * screen. A ten-entry high-score table, the sound flag and the last nickname live in parallel
 * arrays and are stored as one RecordStore record, loaded at construction and rewritten whenever
 * the ranking is shown and on exit.
 */
package TeldeVio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Menu choice numbers; they equal a menu item's index plus one, which is what toggleMenu
     * returns when a selection is confirmed.
     */
    public static final int MENU_NEW_GAME = 1;
    public static final int MENU_HELP = 2;
    public static final int MENU_RANK = 3;
    public static final int MENU_EXIT = 4;


    /**
     * Order must stay aligned with the MENU_ constants, because pointerPressed switches on index +
     * 1.
     */
    private String[] menuItems = { "新游戏", "帮助", "排行榜", "退出" };
    private int tick = 0;
    private String recordStoreName = "stb";
    private GameWorld gameWorld;

    /**
     * Parallel to playerNames and kept sorted by descending score; an empty name marks an unused
     * slot, and rankCount counts the filled slots from the front.
     */
    private int[] scores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private String[] playerNames = { "", "", "", "", "", "", "", "", "", "" };
    private Image tileImage;
    private Image spriteSheet;
    private Command menuCommand;
    private Font font = Font.getFont(0, 0, 16);
    private final int stateMenu = 21;
    private final int statePlaying = 22;
    private final int stateIntro = 23;
    /**
     * Starts in the intro state; updateState moves it to the menu once loadResources succeeds, and
     * pointerPressed uses the extra values 1 (start a new game) and 3 (ranking).
     */
    private int state = 23;
    /**
     * State to return to when the ranking's close button is tapped; set by submitScore.
     */
    private int previousState;
    /**
     * Index of the first ranking row drawn; changed by taps in the top or bottom third of the
     * ranking screen.
     */
    private short pageIndex = 0;

    private short scrollOffset = 0;
    private boolean dirty = false;
    public static boolean soundOn = true;
    private Command okCommand;
    private TextField nicknameField;
    private int rankCount = 0;
    private int score = 0;
    private String[] rankHeaders = { "昵称", "积分", "排名" };

    private String closeLabel = "关闭";
    private Image logoImage = null;
    /**
     * Intro ticks left; at about frameDelay ms per tick, 60 ticks is roughly 3.6 s, and a tap on
     * the splash cuts it to 1.
     */
    private int splashCountdown = 60;
    private Thread gameThread = null;
    // 游戏状态(时间相关的)
    public static final byte STATUS_IDLE = 0; // 初始态
    public static final byte STATUS_RUNNING = 1; // 运行中
    public static final byte STATUS_PAUSED = 2; // 暂停
    public static final byte STATUS_READY = 3; // 准备
    public static final byte STATUS_RESUMING = 4; // 恢复运行
    public static final byte STATUS_STOPPED = 5; // 结束
    public static int screenWidth = 240;
    public static int screenHeight = 240;
    // a thrown ball flies THROW_RANGE / 6 + 1 ticks of 6 px
    public static int THROW_RANGE = 72;

    // game's status
    private byte status = 0;
    /**
     * Target frame length in ms for run; the constructor sets 60, and while it is zero the loop
     * ends after its first pass.
     */
    private int frameDelay = 0;
    /**
     * While true, run only sleeps in 10 ms steps, so nothing is updated or painted while a Form
     * covers the canvas.
     */
    private boolean hidden = false;
    private CatMID midlet;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int iconSize;
    
    static final int ACTION_NONE = 0;
    static final int ACTION_LEFT = 1;
    static final int ACTION_RIGHT = 2;
    static final int ACTION_UP = 3;
    static final int ACTION_DOWN = 4;
    private int menuItemHeight;
    private int selectedMenuItem;
    /**
     * Pixel offsets cycled by advanceBounce to make the selection arrows move out up to 4 px and
     * back.
     */
    private int[] bounceOffsets = { 0, -1, -2, -3, -4, -3, -2, -1, 0 };
    private int bounceIndex;
    private boolean menuOpen;
    private boolean hintEnabled = true;
    /**
     * Set by toggleMenu; while the menu is closed, run repaints each frame as long as this is set.
     */
    private boolean redrawPending = true;

    /**
     * Sizes and centres the pop-up menu from the widest label; spriteSheet must already be loaded,
     * because its height is the icon size. Example: labels up to 48 px, a 16 px icon and a 16 px
     * font give width 48 + (16+8)*2 + 16 = 112, item height 26, menu height 26*4 + 4 = 108 and
     * menuX = (240 - 112) >> 1 = 64, since >> binds looser than subtraction.
     */
    private void computeLayout() {
        iconSize = spriteSheet.getHeight();
        int menuWidth = 0;
        for (int i = 0; i < menuItems.length; i++) {
            int strWidth = (menuItems[i].length() > 0) ? font.stringWidth(menuItems[i]) : 0;
            if (menuWidth < strWidth) {
                menuWidth = strWidth;
            }
        }
        this.menuWidth = menuWidth + (iconSize + 4 + 4) * 2 + 8 * 2;
        menuItemHeight = font.getHeight() + 5 * 2;
        menuHeight = menuItemHeight * menuItems.length + 2 * 2;
        menuX = screenWidth - this.menuWidth >> 1;
        menuY = screenHeight - menuHeight >> 1;
    }

    /**
     * Opening returns -1; closing returns selectedMenuItem + 1, so closing the menu doubles as
     * confirming the highlighted item. Either way a repaint is requested.
     */
    private int toggleMenu() {
        redrawPending = true;
        if (menuOpen) {
            menuOpen = false;
            return selectedMenuItem + 1;
        }
        menuOpen = true;
        return -1;
    }

    /**
     * Wraps from the first item to the last.
     */
    private void moveSelectionUp() {
        selectedMenuItem--;
        if (selectedMenuItem < 0) {
            selectedMenuItem = menuItems.length - 1;
        }
    }

    /**
     * Wraps from the last item back to the first.
     */
    private void moveSelectionDown() {
        selectedMenuItem++;
        if (selectedMenuItem >= menuItems.length) {
            selectedMenuItem = 0;
        }
    }

    /**
     * Steps bounceIndex through bounceOffsets only while the menu is open, restarting at 0 after
     * the last entry, so one cycle takes nine frames.
     */
    private void advanceBounce() {
        if (!menuOpen) {
            return;
        }
        if (bounceIndex + 1 < bounceOffsets.length) {
            bounceIndex++;
        } else {
            bounceIndex = 0;
        }
    }

    /**
     * Result codes: -1 means the tap was used by the menu, 0 (ACTION_NONE) means it was not, and 1
     * to 4 is a confirmed menu choice. The 24 x 24 bottom-left corner toggles the menu; tapping it
     * while open confirms the highlighted item.
     */
    private int handleMenuClick(int x, int y) {
        int left = this.menuX + 1;
        int baseY = screenHeight - 24;
        if (isPointInRect(0, baseY, 24, 24, x, y)) {
            if (menuOpen) {
                return toggleMenu();
            }
            toggleMenu();
            return -1;
        }
        // In play, the bottom-right corner closes an open menu; with the menu closed the tap falls
        // through to return 0, so pointerPressed treats it as the pause button.
        if (state == statePlaying && isPointInRect(screenWidth - 24, baseY, 24, 24, x, y)) {
            if (menuOpen) {
                toggleMenu();
                return -1;
            }
        } else if (menuOpen) {
            // Hit-tests items top to bottom: tapping the highlighted item confirms it, another
            // item only moves the highlight, and a tap outside every item closes the menu without
            // a choice.
            int top = menuY + 1;
            for (int i = 0; i < menuItems.length; i++) {
                if (isPointInRect(left, top, menuWidth, menuItemHeight, x, y)) {
                    if (i == selectedMenuItem) {
                        return toggleMenu();
                    }
                    selectedMenuItem = i;
                    return -1;
                }
                top += menuItemHeight;
            }
            toggleMenu();
            return -1;
        }
        return 0;
    }

    /**
     * Draws the two corner buttons, or the open menu panel. Each icon is one iconSize-square frame
     * of the horizontal spriteSheet strip, picked by clipping to the target square and drawing the
     * strip shifted left by frame * iconSize. iconState is 0 from the menu screen, or the game's
     * status byte during play.
     */
    private void drawBottomBar(Graphics g, int iconState) {
        int rightX = screenWidth - iconSize;
        int bottomY = screenHeight - iconSize - 6;
        if (!menuOpen) {
            g.setClip(1, bottomY, iconSize, iconSize);
            g.drawImage(spriteSheet, (1) - 2 * iconSize, bottomY, Graphics.TOP | Graphics.LEFT);
            g.setClip(rightX, bottomY, iconSize, iconSize);
            // Idle (0) and paused (2) show frame 0 on the right; running (1) shows frame 3 only
            // when hintEnabled is set.
            switch (iconState) {
            case 0:
            case 2:
                g.drawImage(spriteSheet, rightX - iconSize * 0, bottomY, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                if (hintEnabled) {
                    g.drawImage(spriteSheet, rightX - iconSize * 3, bottomY, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        } else {
            // With the menu open, the left button shows frame 0 and the right one frame 1 unless
            // iconState is 0; the clip is reset before the panel is drawn.
            g.setClip(1, bottomY, iconSize, iconSize);
            g.drawImage(spriteSheet, (1) - iconSize * 0, bottomY, Graphics.TOP | Graphics.LEFT);
            if (iconState != 0) {
                g.setClip(rightX, bottomY, iconSize, iconSize);
                g.drawImage(spriteSheet, rightX - iconSize * 1, bottomY, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // A dark rectangle offset by 2 px behind the black border gives the panel a drop
            // shadow.
            g.setColor(0x3f3f3f);
            g.fillRect(menuX + 2, menuY + 2, menuWidth - 2, menuHeight - 2);
            g.setColor(0x000000);
            g.drawRect(menuX, menuY, menuWidth - 3, menuHeight - 3);
            int x = menuX + 1;
            int top = menuY + 1;
            g.setFont(font);
            for (int i = 0; i < menuItems.length; i++) {
                drawMenuItem(x, top, menuWidth - 4, menuItemHeight, g, i == selectedMenuItem, menuItems[i]);
                top += menuItemHeight;
            }
        }
    }

    /**
     * Draws one menu row as a button, in red text when active. An active row also gets two frame-4
     * icons beside the centred label, shifted by opposite bounce offsets so they move apart and
     * together. Example: width 108 and label width 48 put the label at x + 30, and the left icon
     * at x + 30 - iconSize - 2 + offset.
     */
    private void drawMenuItem(int x, int top, int width, int height, Graphics g, boolean isActive, String label) {
        drawButton(x, top, width, height, g, label, isActive ? 0xff0000 : 0, isActive);
        if (isActive) {
            int textWidth = font.stringWidth(label);
            int iconX = x + (width - textWidth >> 1) - iconSize - 2 + bounceOffsets[bounceIndex];
            int iconY = top + (height >> 1) - (iconSize >> 1);
            g.setClip(iconX, iconY, iconSize, iconSize);
            g.drawImage(spriteSheet, iconX - 4 * iconSize, iconY, Graphics.TOP | Graphics.LEFT);
            iconX = x + (width - textWidth >> 1) + textWidth + 2 - bounceOffsets[bounceIndex];
            g.setClip(iconX, iconY, iconSize, iconSize);
            g.drawImage(spriteSheet, iconX - 4 * iconSize, iconY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * True only when the clip origin is exactly the menu's top-left corner; the clip size is not
     * checked.
     */
    boolean isClipAtMenu(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        if (clipX == menuX && clipY == menuY) {
            return true;
        }
        return false;
    }

    void showDisplay(Displayable d) {
        Display.getDisplay(midlet).setCurrent(d);
    }

    /**
     * Game loop. While the menu is open, only the bounce animation and repaints run, so the game
     * is frozen; otherwise the game updates only in the running status, and other statuses just
     * sleep frameDelay. After an update, the remainder of the frame is slept: if a pass took 20 ms
     * with frameDelay 60, it sleeps 40 ms. Exceptions are printed and the loop goes on; it ends
     * when status becomes STATUS_STOPPED.
     */
    public void run() {
        long delta = System.currentTimeMillis();
        while (status != STATUS_STOPPED) {
            try {
                if (hidden) {
                    Thread.sleep(10L);
                    continue;
                }
                // menuHeight stays 0 until computeLayout runs, so the menu parts are skipped
                // during the intro.
                if (menuHeight > 0) {
                    if (menuOpen) {
                        advanceBounce();
                        repaintScreen();
                    } else if (redrawPending) {
                        repaintScreen();
                    }
                }
                if (menuHeight <= 0 || !menuOpen) {
                    if (status != STATUS_RUNNING) {
                        if (frameDelay > 0) {
                            Thread.sleep(frameDelay);
                            continue;
                        }
                        Thread.sleep(50L);
                        continue;
                    }
                    updateState();
                }
                if (frameDelay > 0) {
                    long mils = System.currentTimeMillis();
                    if (mils - delta < frameDelay) {
                        Thread.sleep(frameDelay - (mils - delta));
                    }
                    delta = System.currentTimeMillis();
                    continue;
                }
                status = STATUS_STOPPED;
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        gameThread = null;
    }

    /**
     * Only an idle status can start running.
     */
    private boolean tryStart() {
        if (status != STATUS_IDLE) {
            return false;
        }
        status = STATUS_RUNNING;
        return true;
    }

    /**
     * Allowed transitions: to idle from running or paused, to paused from running, to ready from
     * idle, to resuming from paused; any other target, including running and stopped, is always
     * allowed.
     */
    private boolean canChangeTo(byte targetStatus) {
        switch (targetStatus) {
        case STATUS_IDLE:
            if (status != STATUS_RUNNING && status != STATUS_PAUSED) {
                return false;
            }
            break;
        case STATUS_PAUSED:
            if (status != STATUS_RUNNING) {
                return false;
            }
            break;
        case STATUS_READY:
            if (status != STATUS_IDLE) {
                return false;
            }
            break;
        case STATUS_RESUMING:
            if (status != STATUS_PAUSED) {
                return false;
            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Only a paused status can resume; pointerPressed calls this after a new game is chosen so a
     * game paused before the menu runs again.
     */
    private boolean tryResume() {
        if (status != STATUS_PAUSED) {
            return false;
        }
        status = STATUS_RUNNING;
        return true;
    }

    /**
     * Any status except idle, stopped included, is reset to idle.
     */
    private boolean tryReset() {
        if (status == STATUS_IDLE) {
            return false;
        }
        status = STATUS_IDLE;
        return true;
    }

    private boolean tryPause() {
        if (status != STATUS_RUNNING) {
            return false;
        }
        status = STATUS_PAUSED;
        return true;
    }

    /**
     * run sees STATUS_STOPPED at its next loop check and exits.
     */
    void stopThread() {
        status = STATUS_STOPPED;
        gameThread = null;
    }

    /**
     * Called before a Form is shown, so the loop stops painting the canvas at once; showNotify
     * clears it when the canvas is current again.
     */
    private void markHidden() {
        hidden = true;
    }

    protected void hideNotify() {
        // MicroEmulator also hides the canvas when it is set current again while shown
        hidden = !isShown();
    }

    protected void showNotify() {
        hidden = false;
    }

    /**
     * Counts the splash down one tick per call and swaps in the second logo when it reaches 0.
     * From then on, each tick calls loadResources, which leaves the intro state only when loading
     * succeeds, so a failed load is retried on the next tick.
     */
    private void updateSplash() {
        if (splashCountdown > 0) {
            try {
                splashCountdown--;
                if (splashCountdown == 0) {
                    logoImage = Image.createImage("/st.png");
                }
                repaintScreen();
            } catch (Exception e) {
            }
            return;
        }
        loadResources();
    }

    /**
     * Both colour and caption depend on whether the countdown has ended. The number shown is
     * splashCountdown / 6, so 59 shows 9.
     */
    private void drawSplash(Graphics g) {
        int width = screenWidth;
        int height = screenHeight;
        if (logoImage != null) {
            if (splashCountdown <= 0) {
                g.setColor(179, 168, 202);
            } else {
                g.setColor(0xffffff);
            }
            g.fillRect(0, 0, width, height);
            g.drawImage(logoImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            g.setFont(font);
            int textHeight = font.getHeight() + 5;
            if (splashCountdown <= 0) {
                drawShadowText("载入中，请等待....", 4, height - textHeight, g, 0);
            } else {
                drawShadowText("按键继续(" + (splashCountdown / 6) + ")", 4, height - textHeight, g, 0);
            }
        }
    }

    /**
     * Reads the real screen size into the static fields, loads stored records and starts the loop
     * thread, then sets the status to running. Any exception skips the remaining steps: if the
     * logo fails to load, the thread is never started.
     */
    public GameCanvas(CatMID midlet) {
        super();
        try {
            screenWidth = getWidth();
            screenHeight = getHeight();
            loadRecords();
            frameDelay = 60;
            menuCommand = new Command("", Command.ITEM, 0);
            addCommand(menuCommand);
            setCommandListener(this);
            logoImage = Image.createImage("/mt.png");
            this.midlet = midlet;
            gameThread = new Thread(this);
            gameThread.start();
            tryStart();
        } catch (Exception e) {
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so callers on the loop thread paint in step with
     * updates.
     */
    void repaintScreen() {
        repaint(0, 0, screenWidth, screenHeight);
        serviceRepaints();
    }

    /**
     * Loads the tile and sprite images, lays out the menu and builds the GameWorld before entering
     * the menu state; the state changes only if every step succeeds.
     */
    private void loadResources() {
        try {
            tileImage = Image.createImage("/mbk.png");
            spriteSheet = Image.createImage("/mmm.png");
            computeLayout();
            gameWorld = new GameWorld(font);
            state = stateMenu;
        } catch (Exception e) {
        }
    }

    /**
     * Shows the end-of-game form; the OK command submits the score through commandAction, while
     * cancel only returns to the canvas. The nickname field is prefilled with the last name and
     * holds at most 8 characters.
     */
    private void showScoreForm() {
        markHidden();
        Form form = new Form("积分");
        score = gameWorld.getScore();
        form.append(new StringItem("", "您的得分:" + score + "分"));
        nicknameField = new TextField("您的昵称:", GameWorld.nickname, 8, TextField.ANY);
        form.append(nicknameField);
        form.setCommandListener(this);
        okCommand = new Command("确定", Command.STOP, 1);
        form.addCommand(okCommand);
        form.addCommand(new Command("取消", Command.CANCEL, 1));
        showDisplay(form);
    }

    /**
     * One tick of work for the current state. In the menu state it keeps the menu open; when
     * GameWorld.update reports that the game ended, the score form is shown and the state falls
     * back to the menu.
     */
    protected void updateState() {
        try {
            switch (state) {
            case stateMenu:
                if (!menuOpen) {
                    toggleMenu();
                }
                break;
            case statePlaying:
                if (gameWorld.update(this)) {
                    showScoreForm();
                    state = stateMenu;
                }
                break;
            case stateIntro:
                updateSplash();
                break;
            case 1:
                // a new game was chosen from the menu
                gameWorld.startGame();
                state = statePlaying;
                repaintScreen();
                break;
            default:
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the current state; the one-tick new-game state 1 has no case here, so nothing is drawn
     * for it.
     */
    protected void paint(Graphics g) {
        g.setFont(font);
        switch (state) {
        case stateMenu:
            g.setColor(179, 168, 202);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            drawBottomBar(g, 0);
            break;
        case 3:
            drawRanking(g);
            break;
        case statePlaying:
            gameWorld.paint(g);
            if (status == STATUS_PAUSED) {
                gameWorld.drawMessage("暂停中", g, 0);
            }
            // The status byte picks the right corner icon (see drawBottomBar).
            drawBottomBar(g, status);
            break;
        case stateIntro:
            drawSplash(g);
            break;
        }
    }

    /**
     * The score form's OK command records the entered name and submits the score; the empty-label
     * command toggles the menu during play. Every command, including cancel and the help form's
     * button, ends by making the canvas current again.
     */
    public void commandAction(Command c, Displayable s) {
        if (c == okCommand) {
            GameWorld.nickname = nicknameField.getString();
            nicknameField = null;
            okCommand = null;
            submitScore(GameWorld.nickname, score);
        } else if (c == menuCommand && state == statePlaying) {
            toggleMenu();
        }
        showDisplay(this);
    }

    /**
     * Shows a Form with the help text; its only command leads back to the canvas through
     * commandAction.
     */
    private void showHelp() {
        markHidden();
        Form form = new Form("帮助");
        form
                .append(new StringItem(
                        "",
                        "【描述】\n歪歪探险队翻越座座雪山来到了四季冰封的冰风谷，只有消灭冰风谷的所有雪虫和雪怪，歪歪探险队才能穿越冰风谷。记住：雪球是歪歪的唯一武器！\n【规则】\n过关游戏。当怪物临近时，不断的扔雪球。当雪球将怪物覆盖完全时，触摸人物下方，将雪球踢走，此时怪物即被消灭。消灭完本关的所有怪物后方可进入下一关。屏幕上还会随机出现一些大礼包。\n【操作】\n以人物为中心：触摸左右为向左、向右移动，向上为跳跃，向下为扔/踢雪球。\n【提示】\n尽量让被雪球覆盖完全的怪物在滚动时撞到其他的怪物，这样可以“一箭双雕”哦！如果觉得这个游戏还不错，别忘了推荐给你关心的人。\n【客服】\n电话：000－00000000，E－mail：service@snowgame.example"));
        form.setCommandListener(this);
        form.addCommand(new Command("了解", Command.ITEM, 1));
        showDisplay(form);
    }

    /**
     * Edges are inclusive, so a 24-wide box accepts 25 pixel columns.
     */
    private boolean isPointInRect(int x, int y, int width, int height, int pointX, int pointY) {
        if (pointX >= x && pointY >= y && pointX <= (x + width) && pointY <= (y + height)) {
            return true;
        }
        return false;
    }

    protected void pointerReleased(int x, int y) {
        if (gameWorld != null)
            gameWorld.releasePointer();
    }

    /**
     * Every state other than the intro and ranking goes through the menu hit-test first; only a
     * tap the menu does not use (result 0) reaches the pause button or GameWorld.
     */
    protected void pointerPressed(int x, int y) {
        switch (state) {
        default:
            int menuResult = handleMenuClick(x, y);
            switch (menuResult) {
            case 1:
                state = 1;
                tryResume();
                return;
            case 2:
                showHelp();
                return;
            case 3:
                // A null name skips inserting a score, so this only saves and opens the ranking
                // view.
                submitScore((String) null, 0);
                repaintScreen();
                return;
            case 4:
                // Records are saved before the thread is stopped and the app exits.
                saveRecords();
                stopThread();
                CatMID.exit();
                return;
            }
            // Bottom-right corner cycles idle to running, running to paused and paused to running;
            // any other tap goes to the game.
            if (menuResult == ACTION_NONE) {
                if (isPointInRect(screenWidth - 24, screenHeight - 24, 24, 24, x, y)) {
                    switch (status) {
                    case STATUS_IDLE:
                        tryStart();
                        break;
                    case STATUS_RUNNING:
                        tryPause();
                        break;
                    case STATUS_PAUSED:
                        tryResume();
                        break;
                    }
                    repaintScreen();
                    return;
                }
                gameWorld.pressPointer(x, y);
                return;
            }
            return;
        case stateIntro:
            // A tap jumps to the last splash tick instead of waiting for the full countdown.
            if (splashCountdown > 1) {
                splashCountdown = 1;
            }
            return;
        case 3:
            handleRankingPointer(x, y);
            return;
        }
    }

    /**
     * Draws white text offset by 1 px behind the coloured text, giving a shadow.
     */
    static void drawShadowText(String text, int x, int y, Graphics g, int color) {
        g.setColor(0xffffff);
        g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws text centred in a box, wrapping by characters. The line count is estimated from the
     * total width: 300 px of text in a 104 px box gives 300 / 100 + 1 = 4 lines, centred
     * vertically but never above y + 2. Each line takes characters while they fit in width - 4,
     * and drawing stops after the estimated line count even if text is left. A character wider
     * than the box yields an empty line and stays in the text, but the line count still bounds the
     * loop.
     */
    static void drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int color) {
        if (text == null) {
            return;
        }
        Font font = g.getFont();
        if (text == null || text.length() <= 0) {
            return;
        }
        int lines = font.stringWidth(text) / (width - 4) + 1;
        int topY = y + (height - (font.getHeight() + 1) * lines >> 1);
        if (topY < y + 2) {
            topY = y + 2;
        }
        String line;
        int textX;
        for (; lines > 0 && text.length() > 0; topY += font.getHeight() + 1) {
            lines--;
            textX = font.stringWidth(text);
            line = text;
            if (textX + 4 > width) {
                textX = 0;
                line = "";
                int idx = 0;
                while (textX < width && idx < text.length()) {
                    char c = text.charAt(idx);
                    int cw = font.charWidth(c);
                    if (textX + cw + 4 > width) {
                        break;
                    }
                    line = line + c;
                    textX += cw;
                    idx++;
                }
                text = text.substring(idx);
            } else {
                text = "";
            }
            drawShadowText(line, x + (width - textX >> 1), topY, g, color);
        }
    }

    /**
     * Draws a button: a flat fill, the tile image repeated with 1 px gaps clipped to the button, a
     * black border 1 px outside it, the centred text, and a bevel (light top and left, dark bottom
     * and right) only when inactive. tileImage must be loaded, so this only works after
     * loadResources.
     */
    void drawButton(int x, int y, int width, int height, Graphics g, String text, int textColor,
            boolean active) {
        g.setColor(218, 172, 154);
        g.fillRect(x, y, width, height);
        g.setClip(x, y, width, height);
        int tileWidth = tileImage.getWidth() + 1;
        int tileHeight = tileImage.getHeight() + 1;
        int right = x + width;
        int bottom = y + height;
        for (int cy = y; cy < bottom; cy += tileHeight) {
            for (int cx = x; cx < right; cx += tileWidth) {
                g.drawImage(tileImage, cx, cy, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        drawWrappedText(g, text, x, y, width, height, textColor);
        if (!active) {
            g.setColor(255, 230, 230);
            g.drawLine(x, y + 1, x, y + height - 2);
            g.drawLine(x + 1, y, x + width - 2, y);
            g.setColor(120, 90, 90);
            g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
            g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
        }
    }

    /**
     * Draws the header, the filled ranking rows from scrollOffset until the screen is full, a
     * white fill below, and a close button. With width 240 the score column starts at 96 and the
     * rank column at 96 + 72 + 10 = 178.
     */
    protected void drawRanking(Graphics g) {
        int width = screenWidth;
        int height = screenHeight;
        int column1 = width * 2 / 5;
        int column2 = column1 + (width - column1) / 2 + 10;
        int startY = 0;
        int lineHeight = font.getHeight() + 1;
        int[] rowColors = { 0xefefff, 0xffffef };
        drawButton(0, 0, width, lineHeight + 3, g, null, 0, false);
        drawShadowText(rankHeaders[0], 2, startY + 1, g, 0);
        drawShadowText(rankHeaders[1], column1, startY + 1, g, 0);
        drawShadowText(rankHeaders[2], column2, startY + 1, g, 0);
        startY += lineHeight + 3;
        for (int i = scrollOffset; i < rankCount; i++) {
            // Row colour depends on the entry index, not the screen row, so each entry keeps its
            // colour while scrolling.
            g.setColor(rowColors[i % 2]);
            g.fillRect(0, startY, width, lineHeight);
            g.setColor(0);
            g.drawString(playerNames[i], 4, startY + 1, Graphics.LEFT | Graphics.TOP);
            // Refilling from the score column covers any part of a long name that ran past it.
            g.setColor(rowColors[i % 2]);
            g.fillRect(column1 - 2, startY, width - column1 + 2, lineHeight);
            g.setColor(0x000000);
            g.drawString("" + scores[i], column1, startY + 1, Graphics.LEFT | Graphics.TOP);
            g.drawString("" + (i + 1), column2, startY + 1, Graphics.LEFT | Graphics.TOP);
            startY += lineHeight;
            if (startY >= height) {
                break;
            }
        }
        if (startY < height) {
            g.setColor(0xffffff);
            g.fillRect(0, startY, width, height);
        }
        int buttonWidth = font.stringWidth(closeLabel) + 6;
        int buttonHeight = font.getHeight() + 4;
        drawMenuItem(screenWidth - buttonWidth - 2, screenHeight - buttonHeight - 2, buttonWidth,
                buttonHeight, g, false, closeLabel);
    }

    /**
     * The close hit box is 2 px larger than the drawn button. Other taps in the top third scroll
     * up and in the bottom third scroll down, until the last entry is visible; with height 240 and
     * a 17 px line, (240 - 17 - 3) / 17 = 12 rows fit, so ten entries never scroll.
     */
    protected void handleRankingPointer(int x, int y) {
        int buttonWidth = font.stringWidth(closeLabel) + 6;
        int buttonHeight = font.getHeight() + 4;
        if (isPointInRect(screenWidth - buttonWidth - 2, screenHeight - buttonHeight - 2,
                buttonWidth + 2, buttonHeight + 2, x, y)) {
            state = previousState;
            repaintScreen();
        } else if (y < screenHeight / 3) {
            if (scrollOffset > 0) {
                scrollOffset--;
            }
            repaintScreen();
        } else if (y > screenHeight * 2 / 3) {
            int lineHeight = font.getHeight() + 1;
            int maxVisible = (screenHeight - lineHeight - 3) / lineHeight;
            int totalVisible = rankCount - maxVisible;
            if (scrollOffset < totalVisible) {
                scrollOffset++;
                repaintScreen();
            }
        }
    }

    /**
     * A non-null name is inserted (an empty one is replaced by the default label) before saving.
     * The ranking is then shown with rankCount set to the number of filled slots from the front,
     * the current state remembered for the close button, and any open menu closed.
     */
    public void submitScore(String playerName, int newScore) {
        if (playerName != null) {
            if (playerName.length() == 0) {
                playerName = "玩家";
            }
            insertScore(newScore, playerName);
        }
        saveRecords();
        rankCount = 0;
        while (rankCount < playerNames.length && playerNames[rankCount].length() > 0) {
            rankCount++;
        }
        previousState = state;
        state = 3;
        scrollOffset = 0;
        if (menuOpen) {
            toggleMenu();
        }
        showDisplay(this);
    }

    /**
     * Inserts into the descending table at the first filled slot whose score is not greater, or at
     * the first empty slot, shifting later entries down and dropping the tenth. A tie goes ahead
     * of the older entry: with scores 50, 40, 30 a new 40 becomes rank 1. Returns the rank, or -1
     * when ten entries all beat the score.
     */
    private byte insertScore(int newScore, String playerName) {
        for (byte rank = 0; rank < 10; rank++) {
            if (playerNames[rank].length() != 0) {
                if (newScore < scores[rank]) {
                    continue;
                }
                for (int i = 10 - 1; i > rank; i--) {
                    scores[i] = scores[i - 1];
                    playerNames[i] = playerNames[i - 1];
                }
            }
            scores[rank] = newScore;
            playerNames[rank] = playerName;
            return rank;
        }
        return -1;
    }

    /**
     * Record layout: sound flag, nickname, then ten name and score pairs. saveRecords rebuilds the
     * store with a single record, so only the first record with data is read. A read that fails
     * part way keeps the values read up to that point.
     */
    void loadRecords() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            for (int i = 1; i < recordStore.getNextRecordID(); i++) {
                if (recordStore.getRecordSize(i) > 0) {
                    byte[] recordData = recordStore.getRecord(i);
                    if (recordData != null) {
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                                recordData, 0, recordData.length);
                        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                        try {
                            soundOn = dataInputStream.readBoolean();
                            GameWorld.nickname = dataInputStream.readUTF();
                            for (int j = 0; j < 10; j++) {
                                playerNames[j] = dataInputStream.readUTF();
                                scores[j] = dataInputStream.readInt();
                            }
                        } catch (Exception e) {
                        }
                        dataInputStream.close();
                        break;
                    }
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Serialises everything first, then deletes the store and recreates it with one record,
     * keeping the single-record layout loadRecords expects. A failed delete, as when no store
     * exists yet, is caught by the inner catch, so the record is still written.
     */
    void saveRecords() {
        RecordStore recordStore = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            try {
                dataOutputStream.writeBoolean(soundOn);
                dataOutputStream.writeUTF(GameWorld.nickname);
                for (int i = 0; i < 10; i++) {
                    dataOutputStream.writeUTF(playerNames[i]);
                    dataOutputStream.writeInt(scores[i]);
                }
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception e) {
            }
            dataOutputStream.close();
            byte[] recordData = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            recordStore.addRecord(recordData, 0, recordData.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
