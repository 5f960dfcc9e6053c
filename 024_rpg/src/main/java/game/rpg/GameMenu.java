/*
 * Runs the side-scrolling field screen: a player box walks through a parallax-scrolled level among
 * monsters and touches stageSpawns rectangles that can block it, warp it to another level or hand
 * off to game states 4 and 5. A slide-in pause menu offers status, sound, items, save and quit.
 * update is the per-frame entry point. It keeps music playing, steps a striped fade that swaps
 * levels while the screen is covered, renders, and then runs handleInput unless a fade is running.
 * handleInput's return byte goes back to the caller. The screen shares the GameCanvas message
 * flag, soft-key labels and playerData with the rest of the game.
 */
package game.rpg;

import javax.microedition.lcdui.Image;

public class GameMenu implements StatefulScreen {
    static final int LINE_HEIGHT = 2;
    static final int FACING_LEFT = 0;
    static final int FACING_RIGHT = 1;
    static final int STATE_IDLE = 0;
    /**
     * Zero when idle. A press of flag 4096 or 32 sets it to 1, and handleInput then steps it each
     * call until it reaches bobOffsets.length and wraps to 0. It indexes bobOffsets and picks the
     * action frame in drawPlayer.
     */
    byte actionTimer;
    /**
     * Bitmask built from 2 (up), 4 (down), 8 (negative dx) and 16 (positive dx) each world frame;
     * 0 means standing still.
     */
    byte moveState;
    /**
     * Holds moveState from before its last change for stateTimer calls, then is overwritten with
     * the current value. Releasing a horizontal direction and pressing it again inside that window
     * sets speedBoost.
     */
    byte prevMoveState;
    /**
     * Either 0 or 1. Step sizes are multiplied by 1 + speedBoost, so dx goes from 4 to 8 and dy
     * from 2 to 4, and the walk animation runs twice as fast.
     */
    byte speedBoost;
    byte stance;
    static final int ATTACK_FRAMES = 2;
    static final int SOUND_ITEM_INDEX = 2;
    static final int[] PLAYER_SIZE;
    static final int[] PLAYER_OFFSET;
    static final int SWING_FRAMES = 4;
    static final int PAD = 2;
    static final byte FLAG_DOWN = 4;
    static final byte FLAG_LEFT = 8;
    static final byte FLAG_RIGHT = 16;
    static final byte FLAG_NONE = 0;
    static final byte FLAG_UP = 2;
    int counter = 0;
    /**
     * 0 means no fade, 1 means stripes are covering the screen, and 2 means they are uncovering
     * it; drawTransition moves it from 1 to 2 and from 2 to 0.
     */
    byte transitionState;
    /**
     * Static, so one fade counter is shared by every instance; drawTransition counts it up while
     * covering and down while uncovering.
     */
    static int fadeStep;
    /**
     * Set when the player enters a stageSpawns row whose action column is 0; update then starts
     * the fade and later loads targetIndex at spawn targetSpawn.
     */
    boolean pendingWarp;
    /**
     * Left edge of the view in level x coordinates; clampCamera sets it and all drawing subtracts
     * it.
     */
    int cameraX;
    /**
     * Countdown started at 3 by setMoveState; when it reaches 0 in handleInput, prevMoveState is
     * made equal to moveState, which closes the double-tap window.
     */
    int stateTimer = 0;
    /**
     * 0 selects the second sprite row (y = PLAYER_SIZE[1]) and is set when moving with flag 8; 1
     * is set with flag 16.
     */
    int facing;
    /**
     * One Actor per row of StageTable.routeTable for the current level; only actors with moveMode
     * > 0 are drawn or can be touched.
     */
    Actor[] monsters;
    Image expImage;
    Image[] enemyImages;
    Image frameImage;
    Image[] backdropImages;
    Image shadeImage;
    Image walkImage;
    boolean soundMenuOpen;
    int itemCursor;
    /**
     * Indices into playerData.slots whose count is nonzero, in ascending slot order; rebuilt by
     * buildItemList and read by the item list and its cursor.
     */
    int[] itemSlots;
    int pendingAction = 0;
    MoveState bounds;
    boolean savePrompt;
    int levelIndex = -1;
    String[] menuLabels;
    /**
     * Pixels that menuX decreases by on each render: 10 slides the box in from the right, -10
     * slides it out, and 0 means it is resting.
     */
    int slideSpeed;
    int targetIndex;
    int targetSpawn;
    GameCanvas game;
    boolean menuOpen;
    int menuBoxHeight;
    int menuBoxWidth;
    int menuX;
    byte menuCursor;
    byte menuSelection;
    boolean itemsOpen;
    /**
     * Collision box of the player. x is in level coordinates and y in screen coordinates; it is
     * only PLAYER_OFFSET[1] pixels tall, and the 32-pixel sprite is drawn with its bottom on the
     * box's bottom.
     */
    MoveState playerBox;

    /**
     * Sets up menu data and player images, then loads the level and places the player. loadLevel
     * must run before placeAtSpawn because placement reads levelIndex and that level's stageSpawns
     * rows. The 14,32 start of playerBox only supplies its size, since placeAtSpawn replaces x and
     * y.
     */
    public GameMenu(GameCanvas game, int level, int spawn) {
        this.stance = 1;
        this.moveState = 0;
        this.prevMoveState = 0;
        this.speedBoost = 0;
        this.actionTimer = 0;
        this.pendingWarp = false;
        this.enemyImages = new Image[4];
        this.soundMenuOpen = false;
        this.menuOpen = false;
        this.menuLabels = new String[]{"继续", "状态", "设置", "道具", "存档", "退出"};
        this.savePrompt = false;
        this.itemsOpen = false;
        this.itemCursor = 0;
        this.playerBox = new MoveState(14, 32, PLAYER_SIZE[0], PLAYER_OFFSET[1]);

        // A missing image is ignored and leaves its field null.
        try {
            this.walkImage = Image.createImage("/res/playerWalk.png");
            this.shadeImage = Image.createImage("/res/playerShade.png");
            this.frameImage = Image.createImage("/res/charFrame.png");
            this.expImage = Image.createImage("/res/exp.png");
        } catch (Exception e) {
        }

        // Box width is taken from one two-character label, which matches all six labels, plus left
        // and right padding.
        this.menuBoxWidth = GameConfig.font.stringWidth("状态") + GameConfig.padding[2] + GameConfig.padding[3];
        // One lineHeight row per label plus top and bottom padding.
        this.menuBoxHeight = this.menuLabels.length * GameConfig.lineHeight + GameConfig.padding[0] + GameConfig.padding[1];
        // Starts fully off the right edge, so the first slide-in begins out of view.
        this.menuX = GameConfig.screenWidth;
        this.loadLevel(level);
        this.placeAtSpawn(spawn);
        this.game = game;
    }

    /**
     * Drops every backdrop reference and the array itself before asking for garbage collection;
     * does nothing when nothing is loaded.
     */
    private void releaseBackdrops() {
        if (this.backdropImages != null) {
            for (int i = 0; i < this.backdropImages.length; ++i) {
                this.backdropImages[i] = null;
            }

            this.backdropImages = null;
            System.gc();
        }
    }

    /**
     * Centres the view on the player, 5 pixels to the right, then clamps it to the level width
     * stagePrices[levelIndex]. Example with a 240-wide screen and a 600-wide level: x 20 gives
     * -95, clamped to 0; x 580 gives 465, and 465 + 240 > 600 gives 360. The right clamp runs
     * last, so a level narrower than the screen ends with a negative cameraX.
     */
    public void clampCamera() {
        this.cameraX = this.playerBox.x - GameConfig.screenWidth / 2 + 5;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }

        if (this.cameraX + GameConfig.screenWidth > StageTable.stagePrices[this.levelIndex]) {
            this.cameraX = StageTable.stagePrices[this.levelIndex] - GameConfig.screenWidth;
        }

    }

    /**
     * Old backdrops are released before the new ones load, so the two sets are not held at once.
     * Each monster is built from the four values in its routeTable row, with a 0 passed as its
     * second argument.
     */
    public void loadLevel(int level) {
        this.levelIndex = level;
        this.releaseBackdrops();
        this.loadBackdrops();
        this.monsters = new Actor[StageTable.routeTable[this.levelIndex].length];

        for (int i = 0; i < this.monsters.length; ++i) {
            this.monsters[i] = new Actor(this, 0, StageTable.routeTable[this.levelIndex][i][0], StageTable.routeTable[this.levelIndex][i][1], StageTable.routeTable[this.levelIndex][i][2], StageTable.routeTable[this.levelIndex][i][3]);
        }

    }

    /**
     * Restarts the stateTimer window on every change. Stopping (0) cancels speedBoost, and a
     * horizontal bit updates facing. Vertical-only states leave facing as it was.
     */
    public void setMoveState(byte state) {
        this.prevMoveState = this.moveState;
        this.moveState = state;
        this.stateTimer = 3;
        if (this.moveState == 0) {
            this.speedBoost = 0;
        } else if ((this.moveState & 8) == 8) {
            this.facing = 0;
        } else if ((this.moveState & 16) == 16) {
            this.facing = 1;
        }

    }

    /**
     * Frees the player and backdrop images. Only the entries of enemyImages are cleared, so
     * loadEnemyImage can fill the same four-slot array again; reloadImages restores the others.
     */
    public void release() {
        this.releaseBackdrops();
        this.shadeImage = null;
        this.frameImage = null;
        this.expImage = null;
        this.walkImage = null;
        if (this.enemyImages != null) {
            for (int i = 0; i < this.enemyImages.length; ++i) {
                this.enemyImages[i] = null;
            }

            System.gc();
        }
    }

    /**
     * Runs one input step and returns 1 in most cases. It returns 2 once the quit question is
     * answered, 3 after setting game.nextState, and 8 when a monster is touched. The checks run in
     * priority order: an open message, the closed-menu open key, the status panel, the item list,
     * world movement when the menu is closed, and then the menu itself.
     */
    public byte handleInput() {
        // While a message is shown, no other input is handled; every path here returns.
        if (this.game.hasMessage) {
            // The last label is the quit entry, so a message shown with the cursor there is the
            // save-before-quit question asked in case 5 below.
            if (this.menuOpen && this.menuCursor == this.menuLabels.length - 1) {
                // Answering yes saves before returning 2, and flag 262144 returns 2 without
                // saving.
                if (this.game.consumeFlag(131072, true) || this.game.consumeFlag(4096, true) || this.game.consumeFlag(32, true)) {
                    this.game.playerData.save();
                    this.game.hasMessage = false;
                    this.game.setSoftKeyLabels("", "");
                    return 2;
                }

                if (this.game.consumeFlag(262144, true)) {
                    this.game.hasMessage = false;
                    this.game.setSoftKeyLabels("", "");
                    return 2;
                }
            } else if (this.game.consumeFlag(131072, true) || this.game.consumeFlag(4096, true) || this.game.consumeFlag(32, true)) {
                if (this.menuOpen && !this.itemsOpen) {
                    this.game.setSoftKeyLabels("确认", "返回");
                } else {
                    this.game.setSoftKeyLabels("", "");
                }

                this.game.hasMessage = false;
                return 1;
            }

            return 1;
        }

        // With the menu closed, setActive(false) starts the slide-in rather than closing anything.
        if (!this.menuOpen && this.game.consumeFlag(131072, true)) {
            this.setActive(false);
            return 1;
        }

        // Status panel opened by menu entry 1; any select flag closes it and returns to the menu.
        if (this.savePrompt) {
            if (this.game.consumeFlag(131072, true) || this.game.consumeFlag(4096, true) || this.game.consumeFlag(32, true)) {
                this.savePrompt = false;
                this.game.setSoftKeyLabels("确认", "返回");
                System.gc();
                return 1;
            }
        } else {
            int i;
            if (this.itemsOpen) {
                if (this.game.consumeFlag(1024, true) || this.game.consumeFlag(4, true)) {
                    if (this.itemSlots.length > 0) {
                        // Moves up and wraps; with 3 items, cursor 0 becomes (0 - 1 + 3) % 3 = 2.
                        // An empty list leaves the cursor alone.
                        this.itemCursor = (this.itemCursor - 1 + this.itemSlots.length) % this.itemSlots.length;
                    }
                    return 1;
                }

                if (!this.game.consumeFlag(16384, true) && !this.game.consumeFlag(256, true)) {
                    if (!this.game.consumeFlag(131072, true) && !this.game.consumeFlag(4096, true) && !this.game.consumeFlag(32, true)) {
                        if (this.game.consumeFlag(262144, true)) {
                            this.itemsOpen = false;
                            this.game.setSoftKeyLabels("确认", "返回");
                            return 1;
                        }
                    } else {
                        // Only the first three items can be used from this menu
                        if (this.itemSlots.length > 0 && this.itemSlots[this.itemCursor] >= 0 && this.itemSlots[this.itemCursor] <= 2) {
                            // currentHp is the current value shown over maxHp in the status
                            // bar; items cannot be used at full value, and the message tells the
                            // player it is full.
                            if (this.game.playerData.currentHp == this.game.playerData.maxHp) {
                                this.game.hasMessage = true;
                                this.game.message = "体力已满,不需要再加了";
                                this.game.setSoftKeyLabels("确定", "");
                                return 1;
                            }

                            // One unit of the slot is spent and its effect from
                            // itemEffects[slot][1] is added, capped at maxHp. The list is
                            // rebuilt because the slot may now be empty, and rebuilding also
                            // resets the cursor to 0.
                            --this.game.playerData.slots[this.itemSlots[this.itemCursor]];
                            this.game.playerData.currentHp += GameConfig.itemEffects[this.itemSlots[this.itemCursor]][1];
                            if (this.game.playerData.currentHp > this.game.playerData.maxHp) {
                                this.game.playerData.currentHp = this.game.playerData.maxHp;
                            }

                            this.buildItemList();
                            return 1;
                        }

                        return 1;
                    }
                } else {
                    if (this.itemSlots.length > 0) {
                        // Pre-increments and then wraps; with 3 items, cursor 2 becomes 3 % 3 = 0.
                        this.itemCursor = ++this.itemCursor % this.itemSlots.length;
                    }
                    return 1;
                }
            } else {
                if (!this.menuOpen) {
                    // Counts down the double-tap window opened by setMoveState.
                    if (this.stateTimer > 0) {
                        --this.stateTimer;
                        if (this.stateTimer == 0) {
                            this.prevMoveState = this.moveState;
                        }
                    }

                    i = 0;

                    // First pass checks each monster for contact. Once i passes the last monster,
                    // the same block moves the player, checks stageSpawns rows, advances the
                    // monsters and returns.
                    while (true) {
                        if (i >= this.monsters.length) {
                            // Steps an action that has started. Example: with 6 bobOffsets it runs
                            // 1, 2, 3, 4, 5 and then wraps to 0.
                            if (this.actionTimer > 0) {
                                ++this.actionTimer;
                                if (this.actionTimer == GameConfig.bobOffsets.length) {
                                    this.actionTimer = 0;
                                }
                            }

                            int dx = 0;
                            int dy = 0;
                            byte flags = 0;
                            // Moving up first tests rows whose type column [4] is 3 against the
                            // player box lifted by 4 pixels, so the player can enter such a row
                            // from just below it. Row columns are x, height above the screen
                            // bottom, width, height, type, action, target and spawn, then required
                            // level.
                            if (this.game.consumeFlag(1024, false) || this.game.consumeFlag(4, false)) {
                                // Walking up into an exit of type 3
                                for (i = 0; i < StageTable.stageSpawns[this.levelIndex].length; ++i) {
                                    if (StageTable.stageSpawns[this.levelIndex][i][4] == 3 && GfxUtil.rectsOverlap(new MoveState(this.playerBox.x, this.playerBox.y - 2 - 2, this.playerBox.width, this.playerBox.height), new MoveState(StageTable.stageSpawns[this.levelIndex][i][0], GameConfig.screenHeight - StageTable.stageSpawns[this.levelIndex][i][1], StageTable.stageSpawns[this.levelIndex][i][2], StageTable.stageSpawns[this.levelIndex][i][3]))) {
                                        // A row whose required level is above playerData.level
                                        // shows a message and blocks all further handling this
                                        // step.
                                        if (StageTable.stageSpawns[this.levelIndex][i][8] > this.game.playerData.level) {
                                            this.game.hasMessage = true;
                                            this.game.message = "需要" + StageTable.stageSpawns[this.levelIndex][i][8] + "级才能过去，对你现在等级来说太危险了";
                                            this.game.setSoftKeyLabels("确认", "");
                                            return 1;
                                        }

                                        // Action 0 warps: the target level and spawn are stored,
                                        // and update runs the fade on later frames.
                                        if (StageTable.stageSpawns[this.levelIndex][i][5] == 0) {
                                            this.targetIndex = StageTable.stageSpawns[this.levelIndex][i][6];
                                            this.targetSpawn = StageTable.stageSpawns[this.levelIndex][i][7];
                                            this.pendingWarp = true;
                                            return 1;
                                        }

                                        // Actions 1 and 2 pass column [6] through game.heroAttack
                                        // and select game state 4 or 5.
                                        if (StageTable.stageSpawns[this.levelIndex][i][5] == 1) {
                                            this.game.nextState = 4;
                                            this.game.heroAttack = StageTable.stageSpawns[this.levelIndex][i][6];
                                            return 3;
                                        }

                                        if (StageTable.stageSpawns[this.levelIndex][i][5] == 2) {
                                            this.game.nextState = 5;
                                            this.game.heroAttack = StageTable.stageSpawns[this.levelIndex][i][6];
                                            return 3;
                                        }
                                    }
                                }

                                // Example: -2 normally and -4 with speedBoost. Flags is replaced
                                // here because this is the first direction set.
                                dy = -2 * (1 + this.speedBoost);
                                flags = 2;
                            } else if (this.game.consumeFlag(16384, false) || this.game.consumeFlag(256, false)) {
                                dy = 2 * (1 + this.speedBoost);
                                flags |= 4;
                            }

                            // The negative-x flags are tested first, so they win when both
                            // horizontal directions are held.
                            if (!this.game.consumeFlag(2048, false) && !this.game.consumeFlag(16, false)) {
                                if (this.game.consumeFlag(8192, false) || this.game.consumeFlag(64, false)) {
                                    // Double tap: standing still while the previous state had bit
                                    // 16 means the same direction was released less than
                                    // stateTimer calls ago.
                                    if (this.moveState == 0 && (this.prevMoveState & 16) == 16) {
                                        this.speedBoost = 1;
                                    }

                                    dx = 4 * (1 + this.speedBoost);
                                    flags |= 16;
                                }
                            } else {
                                if (this.moveState == 0 && (this.prevMoveState & 8) == 8) {
                                    this.speedBoost = 1;
                                }

                                dx = -4 * (1 + this.speedBoost);
                                flags |= 8;
                            }

                            // An action can only start from idle; presses during a running action
                            // are ignored.
                            if ((this.game.consumeFlag(4096, true) || this.game.consumeFlag(32, true)) && this.actionTimer == 0) {
                                this.actionTimer = 1;
                            }

                            // setMoveState is only called on a change, so holding a direction does
                            // not restart the stateTimer window.
                            if (flags != this.moveState) {
                                this.setMoveState(flags);
                            }

                            // x is kept in 0 to level width minus box width.
                            this.playerBox.x += dx;
                            if (this.playerBox.x < 0) {
                                this.playerBox.x = 0;
                            }

                            if (this.playerBox.x > StageTable.stagePrices[this.levelIndex] - this.playerBox.width) {
                                this.playerBox.x = StageTable.stagePrices[this.levelIndex] - this.playerBox.width;
                            }

                            // y is kept inside the band given by StageTable.itemSlots[levelIndex],
                            // measured up from the screen bottom. Example: screenHeight 208, band
                            // 80 and 20, box height 6 allows y from 128 to 182.
                            this.playerBox.y += dy;
                            if (this.playerBox.y < GameConfig.screenHeight - StageTable.itemSlots[this.levelIndex][0]) {
                                this.playerBox.y = GameConfig.screenHeight - StageTable.itemSlots[this.levelIndex][0];
                            }

                            if (this.playerBox.y > GameConfig.screenHeight - StageTable.itemSlots[this.levelIndex][1] - this.playerBox.height) {
                                this.playerBox.y = GameConfig.screenHeight - StageTable.itemSlots[this.levelIndex][1] - this.playerBox.height;
                            }

                            // After moving, every stageSpawns row is tested whatever its type
                            // column, with the same level gate and actions as the up-key check.
                            for (i = 0; i < StageTable.stageSpawns[this.levelIndex].length; ++i) {
                                if (GfxUtil.rectsOverlap(this.playerBox, new MoveState(StageTable.stageSpawns[this.levelIndex][i][0], GameConfig.screenHeight - StageTable.stageSpawns[this.levelIndex][i][1], StageTable.stageSpawns[this.levelIndex][i][2], StageTable.stageSpawns[this.levelIndex][i][3]))) {
                                    if (StageTable.stageSpawns[this.levelIndex][i][8] > this.game.playerData.level) {
                                        // Undoes this step's move, so a gated row pushes the
                                        // player back out instead of letting them stand inside it.
                                        this.playerBox.x -= dx;
                                        this.playerBox.y -= dy;
                                        this.game.hasMessage = true;
                                        this.game.message = "需要" + StageTable.stageSpawns[this.levelIndex][i][8] + "级才能过去，对你现在等级来说太危险了";
                                        this.game.setSoftKeyLabels("确认", "");
                                        return 1;
                                    }

                                    if (StageTable.stageSpawns[this.levelIndex][i][5] == 0) {
                                        this.targetIndex = StageTable.stageSpawns[this.levelIndex][i][6];
                                        this.targetSpawn = StageTable.stageSpawns[this.levelIndex][i][7];
                                        this.pendingWarp = true;
                                        return 1;
                                    }

                                    if (StageTable.stageSpawns[this.levelIndex][i][5] == 1) {
                                        this.game.nextState = 4;
                                        this.game.heroAttack = StageTable.stageSpawns[this.levelIndex][i][6];
                                        return 3;
                                    }

                                    if (StageTable.stageSpawns[this.levelIndex][i][5] == 2) {
                                        this.game.nextState = 5;
                                        this.game.heroAttack = StageTable.stageSpawns[this.levelIndex][i][6];
                                        return 3;
                                    }
                                }
                            }

                            i = 0;

                            // With no row touched, each monster advances one step, and the camera
                            // follows the new player position.
                            while (true) {
                                if (i >= this.monsters.length) {
                                    this.clampCamera();
                                    return 1;
                                }

                                this.monsters[i].advance();
                                ++i;
                            }
                        }

                        // Contact needs an active monster and overlapping boxes. The player's
                        // bottom, raised by 4 and by the current bob offset, must also lie below
                        // the monster's bottom minus its first frame height. The monster is then
                        // deactivated, so one contact reports 8 only once.
                        if (this.monsters[i].moveMode > 0 && GfxUtil.rectsOverlap(this.playerBox, this.monsters[i].position)) {
                            if (this.playerBox.y + this.playerBox.height - 4 - GameConfig.bobOffsets[this.actionTimer] > this.monsters[i].position.y + this.monsters[i].position.height - Actor.FRAME_SIZES[0][1]) {
                                this.game.generateStripes(this.monsters[i].slotIndex);
                                this.monsters[i].moveMode = 0;
                                return 8;
                            }
                        }

                        ++i;
                    }
                }

                // The sound box stays open while other menu input runs. Flag 262144 closes it, and
                // any horizontal flag toggles playerData.enabled and starts track 1 or stops all
                // music.
                if (this.soundMenuOpen) {
                    if (this.game.consumeFlag(262144, true)) {
                        this.soundMenuOpen = false;
                    } else if (this.game.consumeFlag(2048, true) || this.game.consumeFlag(16, true) || this.game.consumeFlag(8192, true) || this.game.consumeFlag(64, true)) {
                        this.game.playerData.enabled = !this.game.playerData.enabled;
                        if (this.game.playerData.enabled) {
                            this.game.music.playTrack((byte) 1);
                        } else {
                            this.game.music.stopAll();
                        }
                    }
                }

                if (this.game.consumeFlag(131072, true) || this.game.consumeFlag(4096, true) || this.game.consumeFlag(32, true)) {
                    if (this.game.hasMessage) {
                        this.game.hasMessage = false;
                        if (this.itemsOpen) {
                            this.game.setSoftKeyLabels("", "");
                        } else {
                            this.game.setSoftKeyLabels("确认", "返回");
                        }

                        return 1;
                    }

                    // With the sound box open, a select press only closes it.
                    if (this.soundMenuOpen) {
                        this.soundMenuOpen = false;
                        return 1;
                    }

                    // Entries follow menuLabels order: resume slides the menu out, and 1 opens the
                    // status panel drawn by render. Item list, save with a notice, and quit
                    // question follow.
                    switch (this.menuCursor) {
                        case 0:
                            this.setActive(false);
                            break;
                        case 1:
                            this.savePrompt = true;
                            this.game.setSoftKeyLabels("确认", "");
                            break;
                        case 2:
                            this.soundMenuOpen = true;
                            break;
                        case 3:
                            this.itemsOpen = true;
                            this.buildItemList();
                            this.game.setSoftKeyLabels("", "");
                            break;
                        case 4:
                            this.game.playerData.save();
                            this.game.message = "存档完毕";
                            this.game.hasMessage = true;
                            this.game.setSoftKeyLabels("确认", "");
                            break;
                        case 5:
                            this.game.hasMessage = true;
                            this.game.message = "退出前是否存档?";
                            this.game.setSoftKeyLabels("是", "否");
                            break;
                    }
                } else if (this.game.consumeFlag(16384, true) || this.game.consumeFlag(256, true)) {
                    // Moves down with wraparound, so 5 becomes 0. Leaving entry 2 closes the sound
                    // box.
                    this.menuCursor = (byte) (++this.menuCursor % this.menuLabels.length);
                    if (this.menuCursor != 2) {
                        this.soundMenuOpen = false;
                    }
                } else if (this.game.consumeFlag(1024, true) || this.game.consumeFlag(4, true)) {
                    // Moves up; adding the length before subtracting keeps the value non-negative,
                    // so 0 becomes (6 + 0 - 1) % 6 = 5.
                    this.menuCursor = (byte) ((this.menuLabels.length + this.menuCursor - 1) % this.menuLabels.length);
                    if (this.menuCursor != 2) {
                        this.soundMenuOpen = false;
                    }
                } else if (this.game.consumeFlag(262144, true)) {
                    this.setActive(false);
                }

                return 1;
            }
        }

        return 1;
    }

    /**
     * Draws the character frame, the health and experience images, the numbers and level, and then
     * masks the experience bar. Every position here is a fixed pixel offset within the frame
     * image.
     */
    private void drawStatusBar() {
        this.game.graphics.drawImage(this.frameImage, 0, 0, 20);
        // The health image is cut to currentHp/maxHp of its width. Example: 30 of 60 on a
        // 60-pixel image draws 30 pixels.
        GfxUtil.drawImageClipped(this.game.graphics, this.game.hpImage, 0, 0, 46, 16, this.game.hpImage.getWidth() * this.game.playerData.currentHp / this.game.playerData.maxHp, this.game.hpImage.getHeight());
        GfxUtil.drawImageClipped(this.game.graphics, this.expImage, 0, 0, 65, 40, this.expImage.getWidth(), this.expImage.getHeight());
        int x = 46;
        int y = 10;
        this.game.drawNumber(x, y, this.game.playerData.currentHp, 3);
        this.game.drawDigit(x + 24, y, 10);
        this.game.drawNumber(x + 32, y, this.game.playerData.maxHp, 3);
        this.game.drawNumber(46, 26, this.game.playerData.attack, 3);
        this.game.drawNumber(111, 26, this.game.playerData.defense, 3);
        // The level text is drawn centred vertically on y = 15.
        GfxUtil.drawOutlinedString(this.game.graphics, 15747072, 0, "" + this.game.playerData.level, 139, 15 - GameConfig.lineHeight / 2, 20);
        int barX = 67;
        int barY = 42;
        this.game.graphics.setColor(16777215);
        // Cover the unfilled part of the experience bar
        int filled = this.game.playerData.experience * 61 / GfxUtil.rowOffset(this.game.playerData.level);
        this.game.graphics.fillRect(barX + filled, barY, 61 - filled, 5);
    }

    /**
     * Each layer row gives an image index, a start x, a height above the screen bottom and a
     * repeat spacing. Copies repeat from the start x every spacing pixels until one begins past
     * the view's right edge, and copies wholly left of the view are skipped. The spacing must be
     * positive for the loop to end. Anchor 36 is BOTTOM|LEFT.
     */
    private void drawLayer(int offset, int[][] layers) {
        for (int i = 0; i < layers.length; ++i) {
            // Example: start 0, spacing 100, offset 250, screen 240 and image width 120 give
            // copies n = 0 to 4. Only those at 200, 300 and 400 are drawn, at screen x -50, 50 and
            // 150.
            for (int n = 0; layers[i][1] + n * layers[i][3] < offset + GameConfig.screenWidth; ++n) {
                if (layers[i][1] + n * layers[i][3] + this.backdropImages[layers[i][0]].getWidth() > offset) {
                    this.game.graphics.drawImage(this.backdropImages[layers[i][0]], layers[i][1] + n * layers[i][3] - offset, GameConfig.screenHeight - layers[i][2], 36);
                }
            }
        }

    }

    /**
     * The walk sheet uses 17-pixel columns: 0 for standing, 1 and 2 for walking, 3 and 4 for the
     * action. The second row holds facing 0.
     */
    private void drawPlayer() {
        int frameX = 0;
        int frameY = 0;
        if (this.facing == 0) {
            frameY = PLAYER_SIZE[1];
        }

        if (this.actionTimer > 0) {
            // The first half of the action shows column 3 and the second half column 4.
            if (this.actionTimer > GameConfig.bobOffsets.length / 2) {
                frameX = 4 * PLAYER_SIZE[0];
            } else {
                frameX = 3 * PLAYER_SIZE[0];
            }
        } else if (this.moveState != 0) {
            // Walk phase = frameTicks * (1 + speedBoost) / 4 mod 4. Phases 1 and 3 pick columns 1
            // and 2, and phases 0 and 2 show column 0, so each phase lasts 4 ticks, or 2 with
            // speedBoost.
            switch ((int) ((this.game.frameTicks * (long) (1 + this.speedBoost) / 4L) % 4L)) {
                case 1:
                    frameX = PLAYER_SIZE[0];
                    break;
                case 3:
                    frameX = 2 * PLAYER_SIZE[0];
            }
        }

        // The shade is shifted by (17 - 21) / 2 = -2 pixels and drawn 1 pixel below the box top.
        this.game.graphics.drawImage(this.shadeImage, this.playerBox.x - this.cameraX + (PLAYER_SIZE[0] - PLAYER_OFFSET[0]) / 2, this.playerBox.y + 1, 20);
        // Subtracting the bob offset raises the sprite during an action while the box stays put.
        GfxUtil.drawImageClipped(this.game.graphics, this.walkImage, frameX, frameY, this.playerBox.x - this.cameraX, this.playerBox.y + this.playerBox.height - PLAYER_SIZE[1] - GameConfig.bobOffsets[this.actionTimer], PLAYER_SIZE[0], PLAYER_SIZE[1]);
    }

    /**
     * Loads enemy image number index into the four-slot array; a failed load leaves that slot as
     * it was.
     */
    public void loadEnemyImage(int index) {
        try {
            this.enemyImages[index] = Image.createImage("/res/enm" + index + ".png");
        } catch (Exception e) {
        }

    }

    /**
     * One image per name in StageTable.mapNames for the level. The first failure stops the loop,
     * so later entries stay null.
     */
    private void loadBackdrops() {
        this.backdropImages = new Image[StageTable.mapNames[this.levelIndex].length];

        try {
            int i = 0;

            while (true) {
                if (i >= StageTable.mapNames[this.levelIndex].length) {
                    return;
                }

                this.backdropImages[i] = Image.createImage("/res/" + StageTable.mapNames[this.levelIndex][i] + ".png");
                ++i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws eight black stripes, each one eighth of the screen wide, over the rendered frame. Each
     * stripe widens by 2 pixels per call, one call after the stripe to its left. Uncovering
     * shrinks them towards their right edges in the same order.
     */
    public void drawTransition() {
        int width = 0;
        int stripes = 8;
        int screenWidth = GameConfig.screenWidth;
        this.game.graphics.setColor(0);
        int i;
        int x;
        if (this.transitionState == 1) {
            // Black stripes grow until the screen is covered
            for (i = 0; i < stripes; ++i) {
                // Example with a 240-wide screen: stripes are capped at 30, and stripe 3 at
                // fadeStep 10 is 14 pixels wide.
                width = (fadeStep - i) * 2;
                if (width < 0) {
                    width = 0;
                }

                if (width > screenWidth / stripes) {
                    width = screenWidth / stripes;
                    // When integer division leaves a gap, such as a 180 screen giving 22 * 8 =
                    // 176, each stripe gets 2 extra pixels so no columns stay uncovered.
                    if (width * stripes < screenWidth) {
                        width += 2;
                    }
                }

                this.game.graphics.fillRect(i * screenWidth / stripes, 0, width, GameConfig.screenHeight);
            }

            // Covering ends once the last stripe has had time to fill. With 240 that is when
            // fadeStep passes 23. Uncovering then starts at 240 / 16 = 15, and state 2 lets update
            // load the new level behind the full cover.
            if ((fadeStep - stripes) * 2 * stripes > screenWidth) {
                fadeStep = screenWidth / (2 * stripes);
                this.transitionState = 2;
                this.game.graphics.setColor(16777215);
                this.game.graphics.drawString("正在加载......", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 17);
            }

            ++fadeStep;
        } else if (this.transitionState == 2) {
            // Stripes shrink again to reveal the new level
            for (i = 0; i < stripes; ++i) {
                width = (fadeStep + i) * 2;
                if (width < 0) {
                    width = 0;
                }

                if (width > screenWidth / stripes) {
                    width = screenWidth / stripes;
                    if (width * stripes < screenWidth) {
                        width += 2;
                    }
                }

                x = (i + 1) * screenWidth / stripes - width;
                this.game.graphics.fillRect(x, 0, width, GameConfig.screenHeight);
            }

            // Once all stripes have shrunk to nothing, the fade ends and update returns to
            // handleInput.
            if (fadeStep + stripes < 0) {
                fadeStep = 0;
                this.transitionState = 0;
            }

            --fadeStep;
        }

    }

    /**
     * Paints back to front: sky fill, three backdrop layers scrolled at 2/5, 2/3 and full camera
     * speed, and then monsters and player by depth. The status bar comes next, then at most one
     * overlay: the status panel, the item list or the menu.
     */
    public void render() {
        if (!this.menuOpen) {
            this.game.setSoftKeyLabels("菜单", "");
        }

        this.game.graphics.setColor(5271792);
        this.game.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        this.drawLayer(this.cameraX * 2 / 5, StageTable.itemPositions[this.levelIndex]);
        this.drawLayer(this.cameraX * 2 / 3, StageTable.stageLayouts[this.levelIndex]);
        this.drawLayer(this.cameraX, StageTable.stageExits[this.levelIndex]);

        int i;
        // Monsters higher on screen than the player are drawn before it, and the rest after, so
        // lower sprites overlap the player.
        for (i = 0; i < this.monsters.length; ++i) {
            if (this.monsters[i].moveMode > 0 && this.monsters[i].position.y < this.playerBox.y) {
                this.monsters[i].draw();
            }
        }

        this.drawPlayer();

        for (i = 0; i < this.monsters.length; ++i) {
            if (this.monsters[i].moveMode > 0 && this.monsters[i].position.y >= this.playerBox.y) {
                this.monsters[i].draw();
            }
        }

        this.drawStatusBar();
        if (this.savePrompt) {
            this.game.drawStatusPanel();
        } else if (this.itemsOpen) {
            this.game.setSoftKeyLabels("使用", "返回");
            int panelWidth = 152;
            this.game.drawTexturedFrame(this.game.graphics, (GameConfig.screenWidth - panelWidth) / 2, 9, panelWidth, 136, (byte) 0);
            this.game.graphics.setColor(2236962);
            int[] columns = new int[]{20, 40, 65, 135};
            int rowY = 25;
            int rowHeight = 24;
            this.game.graphics.drawString("道具", (GameConfig.screenWidth - GameConfig.font.stringWidth("道具")) / 2, rowY - GameConfig.lineHeight / 2, 20);
            // The pointer shifts 2 pixels left on alternate 3-tick periods. Its row matches list
            // row itemCursor, placed at 25 + (cursor + 1) * 24.
            this.game.graphics.drawImage(this.game.handImage, columns[0] - (int) (this.game.frameTicks / 3L) % 2 * 2, rowY + (this.itemCursor + 1) * rowHeight - this.game.handImage.getHeight() / 2, 20);
            // An empty list shows only the title and pointer and skips the description.
            if (this.itemSlots.length <= 0) {
                return;
            }

            for (int n = 0; n < this.itemSlots.length; ++n) {
                rowY += rowHeight;
                this.game.drawIcon(this.itemSlots[n], columns[1], rowY - 8);
                this.game.graphics.drawString(GameConfig.itemNames[this.itemSlots[n]][0], columns[2], rowY - GameConfig.lineHeight / 2, 20);
                this.game.graphics.drawString("X" + this.game.playerData.slots[this.itemSlots[n]], columns[3], rowY - GameConfig.lineHeight / 2, 20);
            }

            this.game.graphics.setColor(2236962);
            // The selected item's name and description go along the bottom of the screen.
            this.game.graphics.drawString(GameConfig.itemNames[this.itemSlots[this.itemCursor]][0] + ": " + GameConfig.itemNames[this.itemSlots[this.itemCursor]][1], 16, GameConfig.screenHeight - (46 + GameConfig.lineHeight) / 2, 20);
        } else if (this.menuOpen) {
            // Slide the menu box in or out
            if (this.slideSpeed == 0) {
                // Resting x is the screen width less a 2-pixel margin and the box width; e.g. 240
                // - 2 - 60 = 178.
                this.menuX = GameConfig.screenWidth - 2 - this.menuBoxWidth;
            } else {
                this.menuX -= this.slideSpeed;
                if (this.menuX < GameConfig.screenWidth - 2 - this.menuBoxWidth) {
                    // A slide-in passing the rest point stops one pixel left of it. A slide-out
                    // past the right edge closes the menu and resets the cursor.
                    this.menuX = GameConfig.screenWidth - 2 - this.menuBoxWidth - 1;
                    this.slideSpeed = 0;
                } else if (this.menuX > GameConfig.screenWidth) {
                    this.slideSpeed = 0;
                    this.menuCursor = 0;
                    this.menuOpen = false;
                    this.game.setSoftKeyLabels("", "");
                }
            }

            this.game.drawFilledFrame(this.game.graphics, this.menuX, 2, this.menuBoxWidth, this.menuBoxHeight, GameConfig.panelColors[0]);
            this.game.graphics.setColor(2236962);

            for (i = 0; i < this.menuLabels.length; ++i) {
                GfxUtil.drawOutlinedString(this.game.graphics, 16777215, 0, this.menuLabels[i], this.menuX + this.menuBoxWidth / 2, 2 + GameConfig.padding[0] + GameConfig.lineHeight * i, 17);
            }

            // The cursor pointer is hidden while the box is moving.
            if (this.slideSpeed == 0 && this.menuOpen) {
                this.game.graphics.drawImage(this.game.handImageAlt, this.menuX - this.game.handImageAlt.getWidth() - (int) (this.game.frameTicks / 3L) % 2 * 2, 2 + GameConfig.padding[0] + GameConfig.lineHeight * this.menuCursor, 20);
            }

            // The sound box is drawn centred over the menu, and nothing is drawn after it.
            if (this.soundMenuOpen) {
                int boxWidth = GameConfig.font.stringWidth("声音设置: < 关 > ") + GameConfig.padding[2] + GameConfig.padding[3];
                int boxHeight = GameConfig.lineHeight + GameConfig.padding[0] + GameConfig.padding[1];
                this.game.drawFilledFrame(this.game.graphics, GameConfig.screenWidth - boxWidth >> 1, GameConfig.screenHeight - boxHeight >> 1, boxWidth, boxHeight, GameConfig.panelColors[0]);
                this.game.graphics.setColor(2236962);
                this.game.graphics.drawString("声音设置: < " + (this.game.playerData.enabled ? "开" : "关") + " > ", GameConfig.screenWidth >> 1, GameConfig.screenHeight - GameConfig.lineHeight >> 1, 17);
                return;
            }
        }

    }

    /**
     * Opens the menu at rest when true. When false, it starts a slide-out if the menu is open and
     * resting, or a slide-in from the current menuX if the menu is closed. False therefore
     * toggles, and a slide already under way is not reversed.
     */
    public void setActive(boolean show) {
        if (show) {
            this.menuOpen = true;
            this.game.setSoftKeyLabels("确认", "返回");
            this.menuX = GameConfig.screenWidth - 2 - this.menuBoxWidth;
            this.slideSpeed = 0;
            this.menuCursor = 0;
        } else if (this.menuOpen) {
            if (this.slideSpeed == 0) {
                this.slideSpeed = -10;
            }
        } else {
            this.menuOpen = true;
            this.game.setSoftKeyLabels("确认", "返回");
            this.menuCursor = 0;
            this.slideSpeed = 10;
        }

    }

    /**
     * Two passes over the 16 slots: the first sizes the array and the second fills it in ascending
     * order. The cursor resets to 0 because the old index may point past a shorter list.
     */
    private void buildItemList() {
        this.itemCursor = 0;
        int count = 0;

        int i;
        for (i = 0; i < 16; ++i) {
            if (this.game.playerData.slots[i] != 0) {
                ++count;
            }
        }

        this.itemSlots = new int[count];
        i = 0;

        for (int slot = 0; slot < 16; ++slot) {
            if (this.game.playerData.slots[slot] != 0) {
                this.itemSlots[i] = slot;
                ++i;
            }
        }

    }

    /**
     * Restores the player images and the current level's backdrops after release; enemy images are
     * left for loadEnemyImage.
     */
    public void reloadImages() {
        try {
            this.walkImage = Image.createImage("/res/playerWalk.png");
            this.shadeImage = Image.createImage("/res/playerShade.png");
            this.frameImage = Image.createImage("/res/charFrame.png");
            this.expImage = Image.createImage("/res/exp.png");
        } catch (Exception e) {
        }

        this.loadBackdrops();
    }

    public byte update() {
        // Restarts track 1 whenever music is enabled and that track is not ready.
        if (this.game.playerData.enabled) {
            if (!this.game.music.isReady((byte) 1)) {
                this.game.music.playTrack((byte) 1);
            }
        } else if (this.game.playerData.enabled && (this.levelIndex == 3 || this.levelIndex == 4) && !this.game.music.isReady((byte) 6)) {
            this.game.music.playTrack((byte) 6);
        }

        // A warp first stops the player and starts covering. When drawTransition reaches state 2,
        // the next call loads the target while the screen is covered, and the cleared flag keeps
        // it from loading again.
        if (this.pendingWarp && this.transitionState == 0) {
            this.transitionState = 1;
            this.speedBoost = 0;
            this.prevMoveState = 0;
            this.moveState = 0;
        } else if (this.pendingWarp && this.transitionState == 2) {
            this.loadLevel(this.targetIndex);
            this.placeAtSpawn(this.targetSpawn);
            this.pendingWarp = false;
            this.actionTimer = 0;
        }

        this.render();
        // Input is skipped for the whole fade, so the player cannot move or open the menu during a
        // warp.
        if (this.transitionState > 0) {
            this.drawTransition();
            return 1;
        } else {
            return this.handleInput();
        }
    }

    /**
     * Places the player by the entered row's type column [4]. Type 0 puts the player 4 pixels left
     * of the row, facing 0. Type 1 puts them 4 pixels right of it, facing 1. Types 2 and 3 put x
     * at the row's centre minus 4 and keep the old facing.
     */
    public void placeAtSpawn(int spawn) {
        switch (StageTable.stageSpawns[this.levelIndex][spawn][4]) {
            case 0:
                this.playerBox.x = StageTable.stageSpawns[this.levelIndex][spawn][0] - 4 - this.playerBox.width;
                this.facing = 0;
                break;
            case 1:
                this.playerBox.x = StageTable.stageSpawns[this.levelIndex][spawn][0] + 4 + StageTable.stageSpawns[this.levelIndex][spawn][2];
                this.facing = 1;
                break;
            case 2:
                this.playerBox.x = StageTable.stageSpawns[this.levelIndex][spawn][0] - 4 + StageTable.stageSpawns[this.levelIndex][spawn][2] / 2;
                break;
            case 3:
                this.playerBox.x = StageTable.stageSpawns[this.levelIndex][spawn][0] - 4 + StageTable.stageSpawns[this.levelIndex][spawn][2] / 2;
        }

        // y is the middle of the walkable band; with screenHeight 208, band 80 and 20 and box
        // height 6 it is 208 - 50 - 6 = 152.
        this.playerBox.y = GameConfig.screenHeight - (StageTable.itemSlots[this.levelIndex][0] + StageTable.itemSlots[this.levelIndex][1]) / 2 - this.playerBox.height;
        this.moveState = 0;
        this.clampCamera();
    }

    static {
        // PLAYER_SIZE is the 17 by 32 sprite frame. PLAYER_OFFSET[0] is used only to shift the
        // shade, and PLAYER_OFFSET[1] is the collision box height.
        PLAYER_SIZE = new int[]{17, 32};
        PLAYER_OFFSET = new int[]{21, 6};
        fadeStep = 0;
    }
}
