/*
 * Runs one game of pushing rocks and collecting diamonds on a scrolling grid of 32-pixel tiles, as
 * a full-screen MIDP canvas that owns its own game loop. runGameLoop drives a state machine held
 * in state (0 play, 7 a prompt screen before each level, 6 the pause menu, 5 and 9 end screens, -1
 * stop), and key, pointer and command callbacks only set flags or switch state. Each play tick
 * moves falling objects, then the player, then the enemies, checks collisions and the timer, and
 * repaints. Level data comes from a TileMap whose arrays are shared by reference after loadLevel.
 * loadSprites must run before startGame, and runGameLoop must be running for any state to advance.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Input callbacks run on the UI thread while runGameLoop runs on its own, so the two share plain
 * fields such as keyStates, state and awaitingStart.
 */
public class GameCanvas extends Canvas implements CommandListener {
    private int frameCounter;
    private Image pointerImage = null;
    private long gameOverTime;
    private boolean wasShown;
    public static boolean menuOpen;
    public static int pointerX;
    public static int pointerY;
    public static boolean showHelp;
    private long menuStartTime = 0L;
    private Sprite clockSprite = null;
    private Sprite doneSprite = null;
    private int doneFrame = 0;
    private boolean levelChanged;
    private TileMap levelData;
    private Sprite[] tileSprites = null;
    /**
     * Position, frame and sprite choice (0 rock, 1 diamond) of the object drawn during the
     * crushing animation, frozen when the crush starts.
     */
    private int fallFrame = 0;
    private int fallX = 0;
    private int fallY = 0;
    private int fallSprite = 0;
    /**
     * Zero until the first input after loading; the countdown only runs while this is above zero.
     */
    private long levelStartTime = 0L;
    private int timeLeft = 0;
    private Random random = null;
    public int score = 0;
    private Sprite lifeSprite = null;
    private Sprite scoreFont = null;
    private int lives = 0;
    private Sprite playerSprite = null;
    /**
     * Pairs per level: entry 2(n-1) is the diamond count needed and entry 2(n-1)+1 the time limit
     * in seconds for levelIndex n, so level 1 needs 10 diamonds in 110 seconds; every lookup
     * therefore needs levelIndex to be at least 1 while playing.
     */
    private int[] levelGoals = {10, 110, 20, 110, 17, 110, 15, 100, 18, 100, 15, 90, 12, 70, 10, 60, 18, 80, 26, 85, 15, 70, 14, 65};
    private Sprite speechSprite = null;
    /**
     * Set by loadLevel; while true the goal bubble is shown and the next key, pointer press or
     * command starts the level clock instead of acting.
     */
    private boolean awaitingStart = false;
    /**
     * One weight per cell of a 12 by 12 grid, indexed x + y * 12; the player's cell is set to 100,
     * a cell an enemy stands on drops to 0, and enemies head for the highest weight.
     */
    private int[] cellWeights = null;
    private int state;
    private long animStartTime = 0L;
    private boolean animating = false;
    private int animFrame = 0;
    /**
     * True while an object lands on the player; input is ignored and paint draws the squash
     * frames.
     */
    private boolean crushing = false;
    private int fallStep = 0;
    private Sprite doorSprite = null;
    /**
     * Object index of the diamond or other object the player is stepping into, or -1; the score is
     * counted on arrival when it is a diamond, and moveObject never moves it.
     */
    public int carriedIndex = -1;
    private Sprite diamondSprite = null;
    public List menu;
    /**
     * Indexed by MIDP game action codes (UP 1, LEFT 2, RIGHT 5, DOWN 6), which the four *Key
     * fields below hold.
     */
    private boolean[] keyStates = new boolean[16];
    private int downKey = 6;
    private int upKey = 1;
    private int leftKey = 2;
    private int rightKey = 5;
    private long preparedTime = 0L;
    private int levelCollected = 0;
    /**
     * Set by loseLife so that restartLevel replays the same level instead of moving to the next
     * one.
     */
    private boolean retrying = false;
    private int walkTick = 0;
    private int playerX = 0;
    private int playerY = 0;
    /**
     * Player step direction: -1 standing, 0 right, 1 down, 2 left, 3 up; it also picks the walk
     * frame pair moveDir * 2.
     */
    private int moveDir = -1;
    /**
     * Parallel object arrays taken from TileMap; objectState -1 means resting on its tile, 0
     * falling, 1 rolling left and 3 rolling right, and a resting object's tile holds its index.
     */
    private boolean[] objectAlive = null;
    private short[] objectX = null;
    private short[] objectY = null;
    private byte[] objectType = null;
    private byte[] objectState = null;
    private int objectCount = 0;
    private boolean needsUpdate = true;
    private int enemyCount = 0;
    /**
     * Parallel enemy arrays; enemyDir uses 0 left, 1 up, 2 right, 3 down, 4 for no passable
     * neighbour, and -1 skips movement.
     */
    private long[] enemyHitTime = null;
    private boolean[] enemyAlive = null;
    private short[] enemyFrame = null;
    private byte[] enemyDir = null;
    private short[] enemyX = null;
    private short[] enemyY = null;
    private short[] spareShorts = null;
    private Sprite enemySprite = null;
    /**
     * Maps the 16 steps of the crushing animation to player frames 0..6, which paint offsets by
     * 12.
     */
    private int[] frameTable = {0, 1, 2, 2, 3, 4, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6};
    /**
     * Command type 4 is Command.OK; commandAction recognises it by comparing its label string.
     */
    public Command selectCommand = new Command("选择", 4, 1);

    /**
     * A failed image load is swallowed and leaves pointerImage null.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        try {
            this.pointerImage = Image.createImage("/pointerkeys_a760.png");
        } catch (Exception exc) {
        }
    }

    /**
     * Stores the new state after dispatching to onTransition for a few known pairs; the only side
     * effect beyond that is a garbage collection when the new state is -1.
     */
    public void setState(int value) {
        if (this.state == 7 && value == 0) {
        } else if (this.state == -1 && value == 7) {
            onTransition(2);
        } else if (value == -1) {
            collectGarbage();
        } else if (this.state == 0 && value == 7) {
            onTransition(2);
        } else if (this.state == 0 && value == 9) {
            onTransition(1);
        } else if (this.state == 0 && value == 5) {
            onTransition(0);
        } else if (this.state == 0 && value == -1) {
        }
        this.state = value;
    }

    /**
     * Drops every reference this canvas holds into the level's arrays before the collection, so
     * that TileMap.release can free them; loadLevel must run again before the next play tick.
     */
    private void releaseLevel() {
        this.objectX = null;
        this.objectY = null;
        this.objectState = null;
        this.objectType = null;
        this.objectAlive = null;
        this.enemyX = null;
        this.enemyY = null;
        this.enemyDir = null;
        this.enemyFrame = null;
        this.enemyAlive = null;
        this.enemyHitTime = null;
        this.spareShorts = null;
        this.enemySprite = null;
        this.cellWeights = null;

        System.gc();

        this.levelData.release();
    }

    private void collectGarbage() {
        System.gc();
    }

    private void onTransition(int transitionType) {
        switch (transitionType) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
        }
    }

    /**
     * Creates the random source and the TileMap and looks up every sprite by name; startGame,
     * loadLevel and paint depend on these fields, so this must be called first.
     */
    public void loadSprites() {
        this.random = new Random();
        this.levelData = new TileMap();
        this.scoreFont = GameData.findSprite("game_score_font.kspr");
        this.scoreFont.setVisible(true);
        this.clockSprite = GameData.findSprite("clock.kspr");
        this.clockSprite.setVisible(true);
        this.clockSprite.setPosition(0, 0);
        this.doneSprite = GameData.findSprite("done.kspr");
        this.doneSprite.setVisible(true);
        // Anchors the goal-reached sprite in the bottom right corner with a 2-pixel margin.
        this.doneSprite.setPosition(GameData.screenWidth - (this.doneSprite.width + 2), GameData.screenHeight - (this.doneSprite.height + 2));
        this.tileSprites = new Sprite[2];
        this.tileSprites[0] = GameData.findSprite("tile_rocks.kspr");
        this.tileSprites[0].setVisible(true);
        this.tileSprites[0].setPosition(0, 0);
        this.tileSprites[1] = GameData.findSprite("tile_diamond.kspr");
        this.tileSprites[1].setVisible(true);
        this.tileSprites[1].setPosition(0, 0);
        this.doorSprite = GameData.findSprite("door.kspr");
        this.doorSprite.setPosition(0, 0);
        this.doorSprite.setVisible(true);
        this.playerSprite = GameData.findSprite("character.kspr");
        this.playerSprite.setVisible(true);
        // Pixel (0, 32) is the door cell (0, 1), where each level starts and ends.
        this.playerSprite.setPosition(0, 32);
        this.lifeSprite = GameData.findSprite("life.kspr");
        this.speechSprite = GameData.findSprite("speak.kspr");
        this.speechSprite.setVisible(true);
        this.speechSprite.setPosition(24, 45);
        this.diamondSprite = GameData.findSprite("diamond_small.kspr");
    }

    /**
     * Sets direction flags on press; movement itself happens in runGameLoop, which reads keyStates
     * once per tick.
     */
    public void keyPressed(int keyCode) {
        int key = getGameAction(keyCode);
        // Input is dropped while the death or crushing animation blocks the game loop.
        if (this.animating) {
            return;
        }
        if (this.crushing) {
            return;
        }
        if (this.state == 0) {
            // The first key after a level loads only starts the clock and is not treated as a
            // move.
            if (this.awaitingStart) {
                this.awaitingStart = false;
                this.levelStartTime = System.currentTimeMillis();
                this.timeLeft = 0;
                collectGarbage();
                return;
            }
            // Arrow and joystick keys arrive as game actions and set the flag at that same index.
            switch (key) {
                case 1:
                    this.keyStates[key] = true;
                    break;
                case 2:
                    this.keyStates[key] = true;
                    break;
                case 5:
                    this.keyStates[key] = true;
                    break;
                case 6:
                    this.keyStates[key] = true;
                    break;
            }
            // Raw codes 50, 52, 54 and 56 are the number keys 2, 4, 6 and 8 and map to up, left,
            // right and down; code -6 opens the pause menu.
            switch (keyCode) {
                case -6:
                    // The menu's open time is kept so resumeGame can push levelStartTime forward
                    // by the paused span.
                    this.menuStartTime = System.currentTimeMillis();
                    setState(6);
                    Display.getDisplay(GameData.midlet).setCurrent(this.menu);
                    break;
                case 50:
                    this.keyStates[this.upKey] = true;
                    break;
                case 52:
                    this.keyStates[this.leftKey] = true;
                    break;
                case 54:
                    this.keyStates[this.rightKey] = true;
                    break;
                case 56:
                    this.keyStates[this.downKey] = true;
                    break;
            }
        }
    }

    /**
     * Touch input: the press position is stored in the static pointer fields and the on-screen
     * button under it is mapped to a direction flag or the menu.
     */
    public void pointerPressed(int i, int i2) {
        pointerX = i;
        pointerY = i2;
        int buttonId;
        // As with keys, the first touch after loading only starts the level clock.
        if (this.awaitingStart) {
            this.awaitingStart = false;
            this.levelStartTime = System.currentTimeMillis();
            this.timeLeft = 0;
            collectGarbage();
        } else if (this.state == 0) {
            buttonId = getButtonAt(i, i2);
            switch (buttonId) {
                case 1:
                    this.menuStartTime = System.currentTimeMillis();
                    setState(6);
                    Display.getDisplay(GameData.midlet).setCurrent(this.menu);
                    break;
                case 2:
                    this.keyStates[this.downKey] = true;
                    break;
                case 3:
                    this.keyStates[this.upKey] = true;
                    break;
                case 5:
                    this.keyStates[this.leftKey] = true;
                    break;
                case 6:
                    this.keyStates[this.rightKey] = true;
                    break;
            }
        }
    }

    /**
     * Any release clears all four direction flags, wherever the pointer is.
     */
    public void pointerReleased(int i, int i2) {
        this.keyStates[this.upKey] = false;
        this.keyStates[this.downKey] = false;
        this.keyStates[this.leftKey] = false;
        this.keyStates[this.rightKey] = false;
    }

    /**
     * Dragging onto the menu button opens the pause menu; dragging over the direction buttons
     * changes nothing.
     */
    public void pointerDragged(int i, int i2) {
        int buttonId = getButtonAt(i, i2);
        if (buttonId == 1) {
            this.menuStartTime = System.currentTimeMillis();
            setState(6);
            Display.getDisplay(GameData.midlet).setCurrent(this.menu);
        }
    }

    /**
     * Returns the id of the on-screen button under a point (1 menu, 2 down, 3 up, 5 left, 6 right,
     * and 4 for one further area), or -100 when none matches; the first matching rectangle wins.
     */
    public int getButtonAt(int i, int i2) {
        int i3 = -100;
        if (inRect(i, i2, 10, 231, 63, 26)) {
            i3 = 1;
        } else if (inRect(i, i2, 88, 230 + 4, 27, 37)) {
            i3 = 2;
        } else if (inRect(i, i2, 88 + 33, 230 + 4, 27, 37)) {
            i3 = 3;
        } else if (inRect(i, i2, 161, 3240 + 4, 63, 26)) {
            i3 = 4;
        } else if (inRect(i, i2, 32, 279, 53, 29)) {
            i3 = 5;
        } else if (inRect(i, i2, 149, 279, 53, 29)) {
            i3 = 6;
        }
        return i3;
    }

    /**
     * Edges are excluded on all four sides: with left 10 and width 63 only x from 11 to 72 counts,
     * so a press exactly on a border matches no button.
     */
    public boolean inRect(int i, int i2, int i3, int i4, int i5, int i6) {
        if (i <= i3 || i >= i3 + i5 || i2 <= i4 || i2 >= i4 + i6) {
            return false;
        }
        return true;
    }

    /**
     * Handles both the select command on the canvas and selections in the pause menu.
     */
    public void commandAction(Command command, Displayable displayable) {
        String command2 = command.getLabel();
        // A command while the goal bubble is shown starts the level clock, as a key press would.
        if (this.awaitingStart) {
            this.awaitingStart = false;
            menuOpen = false;
            this.levelStartTime = System.currentTimeMillis();
            this.timeLeft = 0;
        } else {
            menuOpen = true;
        }
        if (command2.equals("选择") && this.state == 0) {
            this.menuStartTime = System.currentTimeMillis();
            setState(6);
            Display.getDisplay(GameData.midlet).setCurrent(this.menu);
        }
        // The menu's entries are, in order, resume, resume with a life lost, and quit to state -1.
        if (displayable == this.menu) {
            switch (this.menu.getSelectedIndex()) {
                case 0:
                    resumeGame(false);
                    break;
                case 1:
                    resumeGame(true);
                    break;
                case 2:
                    setState(-1);
                    break;
            }
        }
    }

    /**
     * A pause or resume of the MIDlet opens the pause menu while a level is being played.
     */
    public void handleLifecycle() {
        // menu is only built in runGameLoop, so nothing happens before the loop has started.
        if (this.state == 0 && this.menu != null) {
            this.menuStartTime = System.currentTimeMillis();
            setState(6);
            Display.getDisplay(GameData.midlet).setCurrent(this.menu);
        }
    }

    /**
     * Returns from the pause menu to play; when z is true the level is given up and a life is
     * taken.
     */
    public void resumeGame(boolean z) {
        // Shifts the start time by the paused span: started at 10000 ms, paused at 40000 and
        // resumed at 55000, the start becomes 25000, so 30 seconds still count as used.
        this.levelStartTime += System.currentTimeMillis() - this.menuStartTime;
        setState(0);
        Display.getDisplay(GameData.midlet).setCurrent(this);
        repaint();
        // loseLife moves to state 7 or 5, so this overrides the play state that was just set.
        if (z) {
            loseLife();
            this.levelChanged = true;
        }
    }

    /**
     * Clears a direction flag by game action; as in keyPressed, a release while the goal bubble is
     * shown starts the level clock.
     */
    public void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        if (this.state == 0) {
            if (this.awaitingStart) {
                this.awaitingStart = false;
                this.levelStartTime = System.currentTimeMillis();
                this.timeLeft = 0;
                collectGarbage();
                return;
            }
            switch (action) {
                case 1:
                    this.keyStates[action] = false;
                    break;
                case 2:
                    this.keyStates[action] = false;
                    break;
                case 5:
                    this.keyStates[action] = false;
                    break;
                case 6:
                    this.keyStates[action] = false;
                    break;
            }
        }
    }

    public void clearKeys() {
        for (int i = 0; i < this.keyStates.length; i++) {
            this.keyStates[i] = false;
        }
    }

    /**
     * Clears all input, spends a life, and moves either to the game-over state 5 or to the prompt
     * state 7 with retrying set, so restartLevel replays the current level.
     */
    private void loseLife() {
        int i = 0;
        while (i < this.keyStates.length) {
            this.keyStates[i] = false;
            i++;
        }
        this.lives--;
        // With 1 life left the count reaches 0 and the game ends; gameOverTime starts the 4-second
        // end screen.
        if (this.lives <= 0) {
            setState(5);
            this.gameOverTime = System.currentTimeMillis();
            return;
        }
        this.retrying = true;
        setState(7);
        this.preparedTime = System.currentTimeMillis();
    }

    /**
     * Binds this canvas to the level TileMap has just built and resets the player, camera and
     * enemies for a fresh start.
     */
    private void loadLevel() {
        this.carriedIndex = -1;
        this.levelCollected = 0;
        // These are the TileMap's own arrays, so every move made here also changes the map's
        // object data.
        this.objectX = this.levelData.objX;
        this.objectY = this.levelData.objY;
        this.objectState = this.levelData.objState;
        this.objectType = this.levelData.objType;
        this.objectAlive = this.levelData.objAlive;
        this.objectCount = this.levelData.objectCount;
        this.enemyX = this.levelData.itemX;
        this.enemyY = this.levelData.itemY;
        this.enemyDir = this.levelData.itemStates;
        this.enemyFrame = this.levelData.itemFrames;
        this.enemyAlive = this.levelData.itemAlive;
        this.enemyHitTime = this.levelData.itemTimes;
        this.spareShorts = this.levelData.itemTimers;
        this.enemyCount = this.levelData.itemCount;
        this.enemySprite = this.levelData.monsterSprite;
        // 144 cells is a 12 by 12 grid, all starting at weight 0.
        this.cellWeights = new int[144];
        this.needsUpdate = true;

        // Player starts on the door cell (0, 1), standing still.
        this.playerX = 0;
        this.playerY = 32;
        this.moveDir = -1;
        this.walkTick = 0;
        this.playerSprite.setFrame(0);
        this.playerSprite.setPosition(this.playerX, this.playerY);
        this.levelData.scrollTo(0, 0);
        // The level waits for input before the clock starts; levelStartTime 0 keeps the timer off
        // until then.
        this.awaitingStart = true;
        this.levelStartTime = 0L;

        // Must follow the cellWeights allocation, since pickEnemyDirection writes to it.
        for (int i = 0; i < this.enemyCount; i++) {
            this.enemyDir[i] = pickEnemyDirection(i);
        }
    }

    /**
     * Moves to the prompt state while levels remain, otherwise to the completion state 9 with its
     * own 4-second timer.
     */
    private void nextLevel() {
        if (this.levelData.levelIndex < this.levelData.getLevelCount()) {
            setState(7);
            this.preparedTime = System.currentTimeMillis();
            return;
        }
        setState(9);
        this.gameOverTime = System.currentTimeMillis();
    }

    /**
     * Resets lives, score and level index and shows the prompt; after 2.5 seconds runGameLoop
     * calls restartLevel, which advances the TileMap to the next level because retrying is false.
     */
    public void startGame() {
        this.lives = 3;
        this.score = 0;
        this.levelCollected = 0;
        this.levelData.levelIndex = 0;
        setState(7);
        this.preparedTime = System.currentTimeMillis();
    }

    /**
     * Called from the prompt state: frees the old level, builds the same or the next one in the
     * TileMap, rebinds it and enters play.
     */
    private void restartLevel() {
        releaseLevel();
        collectGarbage();

        // retrying is consumed here, so only one replay follows each lost life.
        if (this.retrying) {
            this.levelData.resetLevel();
            this.retrying = false;
        } else {
            this.levelData.nextLevel();
        }

        loadLevel();
        setState(0);
    }

    /**
     * Starts a fall or roll for one resting object: it falls when the cell below is empty, and it
     * rolls sideways when it sits on a rock and both the side cell and the cell below that are
     * empty. It returns TileMap.OBJECT_BASE when a move starts and i otherwise.
     */
    private int moveObject(int i) {
        if (this.objectState[i] == -1 && this.objectAlive[i] && this.needsUpdate && i != this.carriedIndex) {
            int[] tiles = this.levelData.tiles;
            int i2 = this.levelData.mapWidth;
            int i3 = this.levelData.mapHeight;
            int i4 = this.objectX[i] / 32;
            int i5 = this.objectY[i] / 32;
            // An object on the bottom row can never fall.
            if (i5 + 1 >= i3) {
                return i;
            }
            // Row-major index: with mapWidth 12, cell (3, 2) is 27, the cell below is 39 and the
            // side cells are 26 and 28.
            int i6 = (i5 * i2) + i4;
            // The object's tile is emptied and the target is marked as taken, so nothing else
            // moves into it during the 8 ticks of the fall.
            if (tiles[i6 + i2] == TileMap.EMPTY_TILE) {
                this.levelData.setTile(i4, i5, TileMap.EMPTY_TILE);
                this.levelData.setTile(i4, i5 + 1, TileMap.INVALID_TWO);

                this.objectState[i] = 0;
                return TileMap.OBJECT_BASE;
            }

            // A rock underneath lets the object roll off to a free side
            if (this.levelData.getTileKind(i4, i5 + 1) == TileMap.ROCK) {
                // Left is tried first, so a rock free on both sides always rolls left.
                if (i4 - 1 >= 0 && tiles[i6 - 1] == TileMap.EMPTY_TILE && tiles[(i6 - 1) + i2] == TileMap.EMPTY_TILE) {
                    this.levelData.setTile(i4, i5, TileMap.EMPTY_TILE);
                    this.levelData.setTile(i4 - 1, i5, TileMap.INVALID_TWO);

                    this.objectState[i] = 1;
                    return TileMap.OBJECT_BASE;
                } else if (i4 + 1 < i2 && tiles[i6 + 1] == TileMap.EMPTY_TILE && tiles[(i6 + 1) + i2] == TileMap.EMPTY_TILE) {
                    this.levelData.setTile(i4, i5, TileMap.EMPTY_TILE);
                    this.levelData.setTile(i4 + 1, i5, TileMap.INVALID_TWO);
                    this.objectState[i] = 3;
                    return TileMap.OBJECT_BASE;
                }
            }
        }
        return i;
    }

    // Picks at random one of the passable neighbours with the highest weight; 4 means no move
    public byte pickEnemyDirection(int i) {
        // Called only when the enemy sits exactly on a cell, so these divisions give its cell.
        int i2 = this.enemyX[i] / 32;
        int i3 = this.enemyY[i] / 32;
        // Zeroing the current cell makes just-visited cells the least attractive, which keeps
        // enemies from turning straight back.
        this.cellWeights[i2 + (i3 * 12)] = 0;
        int[] weights = new int[4];
        if (i2 > 0) {
            int tileKind = this.levelData.getTileKind(i2 - 1, i3);
            // Empty cells and the three marker kinds the player leaves on its own and neighbouring
            // cells count as passable; anything else, or the grid edge, scores -1.
            if (tileKind == TileMap.EMPTY_TILE || tileKind == TileMap.UNUSED_KIND || tileKind == TileMap.INVALID_FOUR || tileKind == TileMap.INVALID_THREE) {
                weights[0] = this.cellWeights[(i2 + (i3 * 12)) - 1];
            } else {
                weights[0] = -1;
            }
        } else {
            weights[0] = -1;
        }
        if (i3 > 0) {
            int tileKind2 = this.levelData.getTileKind(i2, i3 - 1);
            if (tileKind2 == TileMap.EMPTY_TILE || tileKind2 == TileMap.UNUSED_KIND || tileKind2 == TileMap.INVALID_FOUR || tileKind2 == TileMap.INVALID_THREE) {
                weights[1] = this.cellWeights[i2 + ((i3 - 1) * 12)];
            } else {
                weights[1] = -1;
            }
        } else {
            weights[1] = -1;
        }
        if (i2 < 11) {
            int tileKind3 = this.levelData.getTileKind(i2 + 1, i3);
            if (tileKind3 == TileMap.EMPTY_TILE || tileKind3 == TileMap.UNUSED_KIND || tileKind3 == TileMap.INVALID_FOUR || tileKind3 == TileMap.INVALID_THREE) {
                weights[2] = this.cellWeights[(i2 + (i3 * 12)) + 1];
            } else {
                weights[2] = -1;
            }
        } else {
            weights[2] = -1;
        }
        if (i3 < 11) {
            int tileKind4 = this.levelData.getTileKind(i2, i3 + 1);
            if (tileKind4 == TileMap.EMPTY_TILE || tileKind4 == TileMap.UNUSED_KIND || tileKind4 == TileMap.INVALID_FOUR || tileKind4 == TileMap.INVALID_THREE) {
                weights[3] = this.cellWeights[i2 + ((i3 + 1) * 12)];
            } else {
                weights[3] = -1;
            }
        } else {
            weights[3] = -1;
        }
        // The highest weight is found first, then how many directions share it.
        int i4 = -1;
        for (int i5 = 0; i5 < 4; i5++) {
            if (weights[i5] > i4) {
                i4 = weights[i5];
            }
        }
        int i6 = 0;
        for (int i7 = 0; i7 < 4; i7++) {
            if (weights[i7] == i4) {
                i6++;
            }
        }
        // Picks the rank-th tied direction: with weights {16, -1, 16, 8} the maximum 16 is shared
        // by 2, so a rank of 1 gives left (0) and 2 gives right (2).
        int rank = (Math.abs(this.random.nextInt()) % i6) + 1;
        int i8 = -1;
        for (int i9 = 0; i9 < 4; i9++) {
            if (weights[i9] == i4) {
                rank--;
            }
            if (rank == 0) {
                i8 = i9;
                break;
            }
        }
        // When every neighbour is blocked the maximum stays -1 and 4 is returned, which the
        // movement loop treats as standing still.
        if (i4 > -1) {
            return (byte) i8;
        }
        return 4;
    }

    /**
     * Two passes: the first starts moves for resting objects, the second advances every moving
     * object by 4 pixels and settles those that reach a cell boundary.
     */
    private void updateObjects() {
        for (int i = TileMap.OBJECT_BASE; i < this.objectCount; i++) {
            moveObject(i);
        }
        // A fall lasts 8 ticks, since 32 pixels at 4 per tick is 8.
        for (int i2 = TileMap.OBJECT_BASE; i2 < this.objectCount; i2++) {
            if (this.objectState[i2] == -1 || !this.objectAlive[i2]) {
                continue;
            } else {
                if (this.objectState[i2] == 0) {
                    this.objectY[i2] += 4;
                }
                if (this.objectState[i2] == 1) {
                    this.objectX[i2] -= 4;
                }
                if (this.objectState[i2] == 3) {
                    this.objectX[i2] += 4;
                }
                // On a cell boundary the object writes its index into that tile, then either
                // crushes the player or comes to rest.
                if ((this.objectX[i2] & 31) == 0 && (this.objectY[i2] & 31) == 0) {
                    int i3 = this.objectX[i2] / 32;
                    int i4 = this.objectY[i2] / 32;
                    this.levelData.setTile(i3, i4, i2);
                    // Only a falling object (state 0) crushes, and only when the cell below holds
                    // the player's marker kinds; a rolling object just stops.
                    if (this.objectState[i2] == 0 && i4 + 1 < this.levelData.mapHeight && (this.levelData.getTileKind(i3, i4 + 1) == TileMap.UNUSED_KIND || this.levelData.getTileKind(i3, i4 + 1) == TileMap.INVALID_FOUR)) {
                        this.crushing = true;
                        this.fallStep = 0;
                        this.levelData.setTile(i3, i4, TileMap.EMPTY_TILE);
                        this.fallX = this.objectX[i2];
                        this.fallY = this.objectY[i2];
                        if (this.objectType[i2] == TileMap.ROCK) {
                            this.fallFrame = 0;
                            this.fallSprite = 0;
                        } else {
                            this.fallFrame = i2 % GameData.animFrames;
                            this.fallSprite = 1;
                        }
                        System.currentTimeMillis();
                        GameData.clearSprites();
                        // Blocks this tick: 16 repaints 50 ms apart move the squash animation on,
                        // with crushing keeping input off and paint in its crushing branch.
                        while (this.crushing) {
                            try {
                                Thread.sleep(50L);
                            } catch (Exception exc) {
                                System.out.println(new StringBuffer().append("a ").append(exc).toString());
                            }
                            repaint();
                            this.fallStep++;
                            if (this.fallStep > 15) {
                                this.crushing = false;
                            }
                        }
                        // After the loop the last frame is held for 1.5 seconds before a life is
                        // lost; the return skips the rest of the objects for this tick.
                        GameData.flushState();
                        this.fallStep = 15;
                        this.crushing = true;
                        try {
                            Thread.sleep(1500L);
                        } catch (Exception exc2) {
                            System.out.println(new StringBuffer().append("a ").append(exc2).toString());
                        }
                        this.crushing = false;
                        loseLife();
                        this.playerSprite.setFrame(0);
                        this.levelChanged = true;
                        return;
                    }
                    this.objectState[i2] = -1;
                }
            }
        }
    }

    /**
     * Takes an object off the tile at (i, i2) and sets its move state; the tile must hold an
     * object index for the lookup to be valid.
     */
    public void setObjectState(int i, int i2, int i3) {
        int tile = this.levelData.getTile(i, i2);
        this.levelData.setTile(i, i2, TileMap.EMPTY_TILE);
        this.objectState[tile] = (byte) i3;
    }

    /**
     * Blocks the game loop for 4 seconds, spinning the player through its direction frames and
     * then a 4-frame loop, then takes a life.
     */
    private void playDeathAnimation() {
        int i;
        this.animStartTime = System.currentTimeMillis();
        this.animating = true;
        int i2 = 0;
        // Spin lengths are chosen so every direction ends on frame 2: moveDir 0 starts at frame 0
        // and after 5 steps of 2 reaches (0 + 10) & 7 = 2, and moveDir 3 gives (6 + 12) & 7 = 2.
        if (this.moveDir == 0) {
            i2 = 5;
        }
        if (this.moveDir == 1) {
            i2 = 8;
        }
        if (this.moveDir == 2) {
            i2 = 7;
        }
        if (this.moveDir == 3) {
            i2 = 6;
        }
        GameData.clearSprites();
        while (this.animating) {
            try {
                Thread.sleep(10L);
            } catch (Exception exc) {
                System.out.println(new StringBuffer().append("a ").append(exc).toString());
            }
            long currentTimeMillis = System.currentTimeMillis() - this.animStartTime;
            // One spin step every 200 ms; once past the spin length, frames 8 to 11 repeat every
            // 100 ms.
            i = (int) (currentTimeMillis / 200);
            if (i > i2) {
                int i3 = i2;
                this.animFrame = (int) (8L + ((currentTimeMillis / 100) & 3));
            } else {
                this.animFrame = ((this.moveDir * 2) + i * 2) & 7;
            }
            repaint();
            // The 4-second limit ends the loop; levelChanged stops the play tick from repainting
            // once the loop resumes.
            if (currentTimeMillis > 4000L) {
                this.levelChanged = true;
                this.animating = false;
            }
        }
        // Only after the animation are lives reduced, so the life count on screen stays unchanged
        // while it plays.
        GameData.flushState();
        this.levelChanged = true;
        loseLife();
        this.playerSprite.setFrame(0);
    }

    /**
     * Holds the finished level on screen for one second before nextLevel switches to the prompt or
     * completion state.
     */
    public void delayThenAdvance() {
        try {
            Thread.sleep(1000L);
        } catch (Exception exc) {
            System.out.println(new StringBuffer().append("a ").append(exc).toString());
        }
        nextLevel();
    }

    /**
     * Builds the pause menu, then loops until state becomes -1: an inner loop serves play, prompt
     * and menu states, and an inner do-while serves the end screens until they time out.
     */
    public void runGameLoop() {
        // List type 3 is List.IMPLICIT, so choosing an entry fires the select command at once.
        this.menu = new List("法老密钥", 3);
        this.menu.append("继续游戏", null);
        this.menu.append("整理游戏", null);
        this.menu.append("返回主菜单", null);
        this.menu.addCommand(this.selectCommand);
        this.menu.setCommandListener(this);
        if (TutsTomb.initialized) {
        }
        setCommandListener(this);
        this.frameCounter = 0;
        this.wasShown = true;
        do {
            try {
                // Taken once per outer pass, so after the first second the visibility check runs
                // on every tick.
                long currentTimeMillis = System.currentTimeMillis();
                while (true) {
                    if (this.state != 0 && this.state != 7 && this.state != 6) {
                        break;
                    }
                    if (System.currentTimeMillis() - currentTimeMillis > 1000) {
                        // When the canvas stops being shown outside the menu, key code -7 is fed
                        // to keyPressed once; wasShown stops it repeating until the canvas is
                        // shown again.
                        if (!isShown() && this.wasShown && this.state != 6) {
                            keyPressed(-7);
                            this.wasShown = false;
                        } else if (isShown() && !this.wasShown) {
                            this.wasShown = true;
                        }
                    }
                    this.frameCounter++;
                    // Drawing a number every tick makes enemy choices depend on how many ticks
                    // have passed.
                    this.random.nextInt();
                    // Play ticks are 80 ms apart; showHelp makes the next paint draw the on-screen
                    // button image.
                    if (this.state == 0) {
                        showHelp = true;
                        try {
                            Thread.sleep(80L);
                        } catch (Exception exc) {
                            System.out.println(new StringBuffer().append("a ").append(exc).toString());
                        }
                        // Enemy tracking weights drift back towards 10
                        if ((this.frameCounter & 7) == 0) {
                            // Each step moves a weight 8 towards 10: 100 falls through 92 and 12
                            // to 4 and then alternates between 4 and 12, while a 0 alternates
                            // between 8 and 16.
                            System.gc();
                            for (int i = 0; i < 144; i++) {
                                if (this.cellWeights[i] < 10) {
                                    this.cellWeights[i] = this.cellWeights[i] + 8;
                                } else if (this.cellWeights[i] > 10) {
                                    this.cellWeights[i] = this.cellWeights[i] - 8;
                                }
                            }
                        }
                        if (this.levelChanged) {
                            this.levelChanged = false;
                        }
                        // The player's cell comes from its top-left pixel, so during a step it is
                        // the cell being left until the step passes the next boundary.
                        int i2 = this.playerX / 32;
                        int i3 = this.playerY / 32;
                        this.cellWeights[i2 + (i3 * 12)] = 100;
                        // Objects move before the player so a landing crush is caught before input
                        // is applied.
                        updateObjects();
                        if (!this.crushing) {
                            // Only one direction is taken per tick, in the order right, left,
                            // down, up, and only when standing still (moveDir < 0).
                            if (this.keyStates[this.rightKey]) {
                                if (this.moveDir < 0) {
                                    int tileKind = this.levelData.getTileKind(i2 + 1, i3);
                                    if (tileKind != TileMap.EMPTY_TILE && tileKind != TileMap.DIAMOND && tileKind != TileMap.DIRT) {
                                        // Pushing needs the player on a cell boundary, a rock next
                                        // to it, an empty cell beyond, and something under the
                                        // rock; the rock then rolls with state 3 while the player
                                        // follows.
                                        if ((this.playerX & 31) == 0 && this.levelData.getTileKind(i2 + 1, i3) == TileMap.ROCK && this.levelData.getTileKind(i2 + 2, i3) == TileMap.EMPTY_TILE && this.levelData.getTileKind(i2 + 1, i3 + 1) != TileMap.EMPTY_TILE) {
                                            setObjectState(i2 + 1, i3, 3);
                                            this.levelData.setTile(i2, i3, TileMap.INVALID_FOUR);
                                            this.levelData.setTile(i2 + 1, i3, TileMap.INVALID_THREE);
                                            this.moveDir = 0;
                                        }
                                    } else {
                                        // Walking into a diamond remembers its index so the
                                        // arrival code can count it.
                                        if (tileKind == TileMap.DIAMOND) {
                                            this.carriedIndex = this.levelData.getTile(i2 + 1, i3);
                                        }
                                        if (tileKind == TileMap.EMPTY_TILE) {
                                            this.levelData.setTile(i2 + 1, i3, TileMap.INVALID_THREE);
                                        }
                                        this.levelData.setTile(i2, i3, TileMap.INVALID_FOUR);
                                        this.moveDir = 0;
                                    }
                                }
                            } else if (this.keyStates[this.leftKey] && (i2 != 1 || i3 != 1 || this.levelCollected >= this.levelGoals[(this.levelData.levelIndex - 1) * 2])) {
                                if (this.moveDir < 0) {
                                    int tileKind2 = this.levelData.getTileKind(i2 - 1, i3);
                                    if (tileKind2 != TileMap.EMPTY_TILE && tileKind2 != TileMap.DIAMOND && tileKind2 != TileMap.DIRT) {
                                        if ((this.playerX & 31) == 0 && this.levelData.getTileKind(i2 - 1, i3) == TileMap.ROCK && this.levelData.getTileKind(i2 - 2, i3) == TileMap.EMPTY_TILE && this.levelData.getTileKind(i2 - 1, i3 + 1) != TileMap.EMPTY_TILE) {
                                            setObjectState(i2 - 1, i3, 1);
                                            this.levelData.setTile(i2, i3, TileMap.INVALID_FOUR);
                                            this.levelData.setTile(i2 - 1, i3, TileMap.INVALID_THREE);
                                            this.moveDir = 2;
                                        }
                                    } else {
                                        if (tileKind2 == TileMap.DIAMOND) {
                                            this.carriedIndex = this.levelData.getTile(i2 - 1, i3);
                                        }
                                        if (tileKind2 == TileMap.EMPTY_TILE) {
                                            this.levelData.setTile(i2 - 1, i3, TileMap.INVALID_THREE);
                                        }
                                        this.levelData.setTile(i2, i3, TileMap.INVALID_FOUR);
                                        this.moveDir = 2;
                                    }
                                }
                            } else if (this.keyStates[this.downKey] && (i2 != 0 || i3 != 0 || this.levelCollected >= this.levelGoals[(this.levelData.levelIndex - 1) * 2])) {
                                if (this.moveDir < 0) {
                                    int tileKind3 = this.levelData.getTileKind(i2, i3 + 1);
                                    if (tileKind3 == TileMap.EMPTY_TILE || tileKind3 == TileMap.DIAMOND || tileKind3 == TileMap.DIRT) {
                                        this.levelData.setTile(i2, i3, TileMap.INVALID_THREE);
                                        if (tileKind3 == TileMap.DIAMOND) {
                                            this.carriedIndex = this.levelData.getTile(i2, i3 + 1);
                                        }
                                        if (tileKind3 == TileMap.EMPTY_TILE) {
                                            this.levelData.setTile(i2, i3 + 1, TileMap.INVALID_THREE);
                                        }
                                        this.moveDir = 1;
                                    }
                                }
                            } else if (this.keyStates[this.upKey] && (i2 != 0 || i3 != 2 || this.levelCollected >= this.levelGoals[(this.levelData.levelIndex - 1) * 2]) && this.moveDir < 0) {
                                int tileKind4 = this.levelData.getTileKind(i2, i3 - 1);
                                if (tileKind4 == TileMap.EMPTY_TILE || tileKind4 == TileMap.DIAMOND || tileKind4 == TileMap.DIRT) {
                                    this.levelData.setTile(i2, i3, TileMap.INVALID_THREE);
                                    if (tileKind4 == TileMap.DIAMOND) {
                                        this.carriedIndex = this.levelData.getTile(i2, i3 - 1);
                                    }
                                    if (tileKind4 == TileMap.EMPTY_TILE) {
                                        this.levelData.setTile(i2, i3 - 1, TileMap.INVALID_THREE);
                                    }
                                    this.moveDir = 3;
                                }
                            }
                        }
                        // Enemies move 4 pixels per tick in their chosen direction; 4 and -1 leave
                        // them in place.
                        for (int i4 = 0; i4 < this.enemyCount; i4++) {
                            if (this.enemyDir[i4] != -1) {
                                if (this.enemyDir[i4] == 0) {
                                    this.enemyX[i4] -= 4;
                                }
                                if (this.enemyDir[i4] == 1) {
                                    this.enemyY[i4] -= 4;
                                }
                                if (this.enemyDir[i4] == 2) {
                                    this.enemyX[i4] += 4;
                                }
                                if (this.enemyDir[i4] == 3) {
                                    this.enemyY[i4] += 4;
                                }
                                // A new direction is chosen only on exact cell boundaries, so each
                                // move covers a whole cell.
                                if ((this.enemyX[i4] & 31) == 0 && (this.enemyY[i4] & 31) == 0) {
                                    this.enemyDir[i4] = pickEnemyDirection(i4);
                                }
                            }
                        }
                        // The door shows frame 1 once the goal is met, and standing exactly on
                        // pixel (0, 32) then ends the level.
                        if (this.levelCollected < this.levelGoals[(this.levelData.levelIndex - 1) * 2]) {
                            this.doorSprite.setFrame(0);
                        } else {
                            if (this.playerX == 0 && this.playerY == 32) {
                                delayThenAdvance();
                            }
                            this.doorSprite.setFrame(1);
                        }
                        // Advances the player 4 pixels and clamps to the level bounds, stopping
                        // the step at any edge.
                        if (this.moveDir >= 0) {
                            if (this.moveDir == 0) {
                                this.playerX += 4;
                            }
                            if (this.moveDir == 1) {
                                this.playerY += 4;
                            }
                            if (this.moveDir == 2) {
                                this.playerX -= 4;
                            }
                            if (this.moveDir == 3) {
                                this.playerY -= 4;
                            }
                            if (this.playerY < 0) {
                                this.playerY = 0;
                                this.moveDir = -1;
                            }
                            if (this.playerX < 0) {
                                this.playerX = 0;
                                this.moveDir = -1;
                            }
                            if (this.playerY > this.levelData.pixelHeight - 32) {
                                this.playerY = this.levelData.pixelHeight - 32;
                                this.moveDir = -1;
                            }
                            if (this.playerX > this.levelData.pixelWidth - 32) {
                                this.playerX = this.levelData.pixelWidth - 32;
                                this.moveDir = -1;
                            }
                            int i5 = this.playerX / 32;
                            int i6 = this.playerY / 32;
                            // needsUpdate is only ever set true, so objects are always free to
                            // start moving.
                            this.needsUpdate = true;
                            // Arrival on a cell: the object there is marked dead, the cell left
                            // behind is emptied, the new cell gets the player marker, and a
                            // carried diamond adds one to score and the level count.
                            if ((this.playerX & 31) == 0 && (this.playerY & 31) == 0) {
                                this.needsUpdate = true;
                                int tile = this.levelData.getTile(this.playerX / 32, this.playerY / 32);
                                // Tile values above 1 are read as object indices here.
                                if (tile > 1) {
                                    this.objectAlive[tile] = false;
                                }
                                int i7 = this.playerX / 32;
                                int i8 = this.playerY / 32;
                                if (this.moveDir == 0) {
                                    this.levelData.setTile(i7 - 1, i8, TileMap.EMPTY_TILE);
                                }
                                if (this.moveDir == 1) {
                                    this.levelData.setTile(i7, i8 - 1, TileMap.EMPTY_TILE);
                                }
                                if (this.moveDir == 2) {
                                    this.levelData.setTile(i7 + 1, i8, TileMap.EMPTY_TILE);
                                }
                                if (this.moveDir == 3) {
                                    this.levelData.setTile(i7, i8 + 1, TileMap.EMPTY_TILE);
                                }
                                this.levelData.setTile(i7, i8, TileMap.UNUSED_KIND);
                                if (this.carriedIndex != -1 && this.objectType[this.carriedIndex] == TileMap.DIAMOND) {
                                    this.score++;
                                    this.levelCollected++;
                                }
                                this.carriedIndex = -1;
                                this.moveDir = -1;
                            } else {
                                // Between cells the player's two cells swap marker kinds as the
                                // step passes 7 pixels into the cell, for right and left steps
                                // only.
                                if (this.moveDir == 0) {
                                    if ((this.playerX & 31) > 7) {
                                        this.levelData.setTile(i5, i6, TileMap.INVALID_THREE);
                                        if (this.levelData.getTileKind(i5 + 1, i6) == TileMap.EMPTY_TILE) {
                                            this.levelData.setTile(i5 + 1, i6, TileMap.INVALID_FOUR);
                                        }
                                    } else {
                                        this.levelData.setTile(i5, i6, TileMap.INVALID_FOUR);
                                        if (this.levelData.getTileKind(i5 + 1, i6) == TileMap.EMPTY_TILE) {
                                            this.levelData.setTile(i5 + 1, i6, TileMap.INVALID_THREE);
                                        }
                                    }
                                }
                                if (this.moveDir == 2) {
                                    if ((this.playerX & 31) < 7) {
                                        if (this.levelData.getTileKind(i5, i6) == TileMap.EMPTY_TILE) {
                                            this.levelData.setTile(i5, i6, TileMap.INVALID_FOUR);
                                        }
                                        this.levelData.setTile(i5 + 1, i6, TileMap.INVALID_THREE);
                                    } else {
                                        if (this.levelData.getTileKind(i5, i6) == TileMap.EMPTY_TILE) {
                                            this.levelData.setTile(i5, i6, TileMap.INVALID_THREE);
                                        }
                                        this.levelData.setTile(i5 + 1, i6, TileMap.INVALID_FOUR);
                                    }
                                }
                            }
                            // Screen position of the player: it follows its world position until
                            // it passes half the screen, stays centred, and near the far edge
                            // returns to world minus scroll; with a 240-pixel screen and a
                            // 384-pixel level, x 300 draws at 300 - 144 = 156.
                            int i9 = this.playerX;
                            int i10 = this.playerY;
                            if (this.playerX + 8 > GameData.screenWidth / 2) {
                                i9 = (GameData.screenWidth / 2) - 8;
                            }
                            if (this.playerX + 8 > this.levelData.pixelWidth - (GameData.screenWidth / 2)) {
                                i9 = this.playerX - (this.levelData.pixelWidth - GameData.screenWidth);
                            }
                            if (this.playerY + 8 > GameData.screenHeight / 2) {
                                i10 = (GameData.screenHeight / 2) - 7;
                            }
                            if (this.playerY + 8 > this.levelData.pixelHeight - (GameData.screenHeight / 2)) {
                                i10 = this.playerY - (this.levelData.pixelHeight - GameData.screenHeight);
                            }
                            this.playerSprite.setPosition(i9, i10);
                            this.levelData.scrollTo(this.playerX + 8, this.playerY + 8);
                        }
                        // A live enemy kills the player on contact, and is itself killed by any
                        // live rock or diamond touching it; a dead one is cleared once on the
                        // following tick.
                        for (int i11 = 0; i11 < this.enemyCount; i11++) {
                            if (!this.enemyAlive[i11]) {
                                if (this.enemyHitTime[i11] != 0) {
                                    long currentTimeMillis2 = System.currentTimeMillis() - this.enemyHitTime[i11];
                                    this.enemyHitTime[i11] = 0;
                                    GameData.flushState();
                                }
                            } else {
                                int i12 = this.enemyX[i11] + 4;
                                int i13 = this.enemyY[i11] + 4;
                                int i14 = i12 + 8;
                                int i15 = i13 + 8;
                                int i16 = this.playerX + 4;
                                int i17 = this.playerY + 4;
                                // Boxes are 8 pixels square, inset 4 from each position, and
                                // touching edges count: an enemy at x 64 and the player at x 72
                                // overlap, at x 76 they do not.
                                if (i12 <= i16 + 8 && i13 <= i17 + 8 && i16 <= i14 && i17 <= i15 && !this.crushing) {
                                    playDeathAnimation();
                                } else {
                                    for (int i18 = 0; i18 < this.objectCount; i18++) {
                                        if ((this.objectAlive[i18] && this.objectType[i18] == TileMap.ROCK) || (this.objectAlive[i18] && this.objectType[i18] == TileMap.DIAMOND)) {
                                            int i19 = this.objectX[i18] + 4;
                                            int i20 = this.objectY[i18] + 4;
                                            if (i12 <= i19 + 8 && i13 <= i20 + 8 && i19 <= i14 && i20 <= i15) {
                                                this.enemyAlive[i11] = false;
                                                this.enemyHitTime[i11] = System.currentTimeMillis();
                                                GameData.clearSprites();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The limit comes from the odd entry of levelGoals; with 110 seconds and
                        // 111 seconds elapsed, timeLeft is -1 and the death animation runs.
                        if (this.levelStartTime > 0) {
                            this.timeLeft = (int) ((System.currentTimeMillis() - this.levelStartTime) / 1000);
                            this.timeLeft = this.levelGoals[((this.levelData.levelIndex - 1) * 2) + 1] - this.timeLeft;
                            if (this.timeLeft < 0) {
                                playDeathAnimation();
                            }
                        }
                        // Skipped for one tick after a death or restart, during which levelChanged
                        // is cleared.
                        if (!this.levelChanged) {
                            repaint();
                        }
                    } else if (this.state == 7) {
                        showHelp = false;
                        try {
                            Thread.sleep(20L);
                        } catch (Exception exc2) {
                            System.out.println(new StringBuffer().append("b ").append(exc2).toString());
                        }
                        repaint();
                        if (System.currentTimeMillis() - this.preparedTime > 2500) {
                            restartLevel();
                        }
                    } else if (this.state == 6) {
                        try {
                            Thread.sleep(20L);
                        } catch (Exception exc3) {
                            System.out.println(new StringBuffer().append("b ").append(exc3).toString());
                        }
                    }
                }
                // Only the end states enter this loop; any other state that left the inner loop
                // falls through to the outer condition.
                if (this.state != 5 && this.state != 9) {
                    continue;
                } else {
                    showHelp = false;
                    do {
                        this.frameCounter++;
                        try {
                            Thread.sleep(20L);
                        } catch (Exception exc4) {
                            System.out.println(new StringBuffer().append("b ").append(exc4).toString());
                        }
                        long currentTimeMillis3 = System.currentTimeMillis();
                        repaint();
                        // Each end screen stays for 4 seconds before state -1 ends both loops.
                        if (currentTimeMillis3 - this.gameOverTime > 4000) {
                            setState(-1);
                        }
                    } while (this.state != -1);
                }
            } catch (Exception exc5) {
                continue;
            }
        } while (this.state != -1);
    }

    /**
     * Draws a non-negative integer with scoreFont, one frame per digit 14 pixels apart; frame =
     * character - '0', so 207 draws frames 2, 0 and 7.
     */
    private void drawNumber(int i, int i2, int i3, Graphics graphics) {
        String stringBuffer = new StringBuffer().append("").append(i).toString();
        for (int i4 = 0; i4 < stringBuffer.length(); i4++) {
            int charAt = stringBuffer.charAt(i4) - 48;
            this.scoreFont.setPosition(i2 + (i4 * 14), i3);
            this.scoreFont.setFrame(charAt);
            this.scoreFont.paint(graphics);
        }
    }

    /**
     * Paints from the current state: the playing view with map, moving objects, enemies, player
     * and HUD, or a text screen for the prompt, game-over and completion states.
     */
    public void paint(Graphics graphics) {
        // The button image is drawn once per play tick, since showHelp is cleared here and set
        // again by the loop.
        if (showHelp) {
            showHelp = false;
            graphics.drawImage(this.pointerImage, 0, 220, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(15777888);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        // Nothing but the overlay is drawn before loadSprites has created the map.
        if (this.levelData == null) {
            return;
        }
        if (this.state == 0) {
            this.levelData.render(graphics);
            // The door is fixed at world pixel (0, 32) and shifted by the camera like everything
            // else.
            this.doorSprite.setPosition(0 - this.levelData.renderer.cam_x, 32 - this.levelData.renderer.cam_y);
            this.doorSprite.paint(graphics);
            for (int i = 0; i < this.objectCount; i++) {
                // Resting objects are left to the map's own rendering; only moving ones are drawn
                // here as sprites.
                if (this.objectState[i] != -1 && this.objectAlive[i]) {
                    Sprite sprite = this.levelData.tileSprites[this.objectType[i]];
                    if (this.objectType[i] == TileMap.ROCK) {
                        // A rolling rock's frame follows its horizontal offset: offset 12 gives
                        // (12 >> 1) & 3 = 2.
                        int i2 = this.objectX[i] & 31;
                        if (this.objectState[i] == 2) {
                            i2 = 32 - (this.objectX[i] & 31);
                        }
                        sprite.setFrame((i2 >> 1) & 3);
                    } else if (this.objectType[i] == TileMap.DIAMOND) {
                        sprite.setFrame(i % GameData.animFrames);
                    }
                    sprite.setPosition(this.objectX[i] - this.levelData.renderer.cam_x, this.objectY[i] - this.levelData.renderer.cam_y);
                    sprite.paint(graphics);
                }
            }
            // A live enemy's frame pair follows its direction and alternates on each paint; a dead
            // enemy is not painted.
            for (int i3 = 0; i3 < this.enemyCount; i3++) {
                this.enemySprite.setPosition(this.enemyX[i3] - this.levelData.renderer.cam_x, this.enemyY[i3] - this.levelData.renderer.cam_y);
                if (this.enemyAlive[i3]) {
                    if (this.enemyDir[i3] != -1 && this.enemyDir[i3] != 4) {
                        this.enemySprite.setFrame((this.enemyDir[i3] * 2) + (this.enemyFrame[i3]++ & 1));
                    }
                    this.enemySprite.paint(graphics);
                } else if (this.enemyHitTime[i3] != 0) {
                    if (this.enemyDir[i3] != -1) {
                        if (this.enemyDir[i3] != 4) {
                            this.enemySprite.setFrame((this.enemyDir[i3] * 2) + (this.enemyFrame[i3]++ & 1));
                        }
                    } else {
                        this.enemySprite.setFrame(this.enemyFrame[i3]++ & 1);
                    }
                }
            }
            // The death animation, the crushing animation and normal walking each choose the
            // player frame differently.
            if (this.animating) {
                this.playerSprite.setFrame(this.animFrame);
                this.playerSprite.paint(graphics);
            } else if (this.crushing) {
                // The squash frames run from 12 to 18 through frameTable, and the falling object
                // is drawn fallStep pixels lower over a plain tile, at most 15 pixels.
                this.playerSprite.setFrame(this.frameTable[this.fallStep] + 12 + 0);
                this.playerSprite.paint(graphics);
                int i4 = this.fallX - this.levelData.renderer.cam_x;
                int i5 = this.fallY - this.levelData.renderer.cam_y;
                this.levelData.tileSprites[0].setPosition(i4, i5);
                this.levelData.tileSprites[0].paint(graphics);
                this.tileSprites[this.fallSprite].setFrame(this.fallFrame);
                this.tileSprites[this.fallSprite].setPosition(i4, this.fallStep + i5);
                this.tileSprites[this.fallSprite].paint(graphics, true);
            } else {
                // A walking player alternates the two frames for its direction on each paint; a
                // standing one keeps its last frame.
                if (this.moveDir > -1) {
                    this.playerSprite.setFrame((this.moveDir * 2) + (this.walkTick++ & 1));
                }
                this.playerSprite.paint(graphics);
            }
            this.diamondSprite.setPosition(2, 2);
            this.diamondSprite.paint(graphics);
            drawNumber(this.score, this.diamondSprite.width + 2 + 2, 4, graphics);
            // Lives are drawn right to left from the top-right corner, 2 pixels apart.
            for (int i6 = 0; i6 < this.lives; i6++) {
                this.lifeSprite.setPosition(GameData.screenWidth - ((i6 + 1) * (this.lifeSprite.width + 2)), 2);
                this.lifeSprite.paint(graphics);
            }
            // Before the level starts, the speech bubble shows the diamond goal and the time limit
            // instead of the clock.
            if (this.awaitingStart) {
                int i7 = this.levelGoals[((this.levelData.levelIndex - 1) * 2) + 0];
                int i8 = this.levelGoals[((this.levelData.levelIndex - 1) * 2) + 1];
                this.speechSprite.paint(graphics);
                // Centres each number in the bubble: a 3-digit number is 42 pixels wide, so in a
                // 100-pixel bubble it starts 29 + 10 pixels from the bubble's left.
                drawNumber(i7, (this.speechSprite.x + ((this.speechSprite.width - (new StringBuffer().append("").append(i7).toString().length() * 14)) / 2)) + 10, this.speechSprite.y + 13, graphics);
                drawNumber(i8, (this.speechSprite.x + ((this.speechSprite.width - (new StringBuffer().append("").append(i8).toString().length() * 14)) / 2)) + 10, this.speechSprite.y + 44, graphics);
            } else {
                this.clockSprite.setPosition(0, (GameData.screenHeight - this.clockSprite.height) - 1);
                this.clockSprite.paint(graphics);
                if (!this.animating) {
                    // The clock shows 0 during the death animation, whatever timeLeft holds.
                    drawNumber(this.timeLeft, this.clockSprite.width + 1, GameData.screenHeight - 15, graphics);
                } else {
                    drawNumber(0, this.clockSprite.width + 1, GameData.screenHeight - 15, graphics);
                }
            }
            // Once the goal is met the done sprite animates, advancing one frame every 4 paints.
            if (this.levelCollected >= this.levelGoals[(this.levelData.levelIndex - 1) * 2]) {
                this.doneFrame++;
                this.doneSprite.setFrame((this.doneFrame >> 2) % this.doneSprite.frameCount);
                this.doneSprite.paint(graphics);
            }
        } else if (this.state == 7) {
            graphics.setColor(0, 0, 0);
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight + 100);
            graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight + 100);
            graphics.setFont(Font.getFont(0, 1, 8));
            graphics.setColor(15777888);
            graphics.drawString("请准备", ((GameData.screenWidth - graphics.getFont().stringWidth("请准备")) / 2) + 3, ((GameData.screenHeight / 2) - graphics.getFont().getHeight()) - 2 + 20, 20);
            String stringBuffer = "";
        } else if (this.state == 5) {
            graphics.setColor(0, 0, 0);
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight + 100);
            graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight + 100);
            graphics.setFont(Font.getFont(0, 1, 8));
            graphics.setColor(15777888);
            graphics.drawString("游戏结束", ((GameData.screenWidth - graphics.getFont().stringWidth("游戏结束")) / 2) + 3, ((GameData.screenHeight / 2) - graphics.getFont().getHeight()) - 2 + 20, 20);
        } else if (this.state == 9) {
            graphics.setColor(0, 0, 0);
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight + 100);
            graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight + 100);
            graphics.setFont(Font.getFont(0, 1, 8));
            graphics.setColor(15777888);
            graphics.drawString("游戏完成", ((GameData.screenWidth - graphics.getFont().stringWidth("游戏完成")) / 2) + 3, ((GameData.screenHeight / 2) - graphics.getFont().getHeight()) - 2 + 20, 20);
        }
    }
}
