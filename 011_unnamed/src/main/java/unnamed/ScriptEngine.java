/*
 * Interprets a small command script language and acts as the top-level screen that hosts the
 * game's sub-screens. Commands are String arrays whose first element is the command name.
 * runCommands queues them in a ring buffer, and update drains that queue through processQueue,
 * which handles if/end blocks and finds a command number by string hash. executeCommand then runs
 * the command; a false return leaves the rest queued for a later update. The engine also keeps the
 * party lists, money and other script-visible state, forwards update, paint and input to the
 * active sub-screen, and saves or restores progress in a record store.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Is itself a Screen, so the canvas drives it directly; its update, paint and input methods wrap
 * whichever sub-screen in states is active.
 */
public final class ScriptEngine extends Screen {
    public int score = 0;
    public int animFrame = 0;
    /**
     * True only while switchState is swapping screens; update, paint and the input handlers all
     * skip the active screen while it is set, so a half-initialised screen is never touched.
     */
    private boolean busy = false;
    /**
     * Set when a pointer press was turned into a soft-key or tab key press, so the matching
     * release clears the keys instead of being passed to the active screen.
     */
    private boolean clickHandled = false;
    /**
     * Recomputed at the start of each update from timerValue; when true, the command queue is not
     * drained that frame.
     */
    private boolean hasPending;
    /**
     * Set by the ftextwait command; processQueue then runs nothing until the message box either
     * stops locking the player or reports it has finished.
     */
    private boolean waiting = false;
    public int timerValue;
    /**
     * Counted down once per update, and the queue is drained only when it reaches zero; set by the
     * delay command and set to 14 by loadMap.
     */
    public int delayFrames;
    /**
     * Any positive value stops the battle state from running and zero resumes it; paused records
     * which of the two was last applied, so setRunning is called once per change rather than every
     * frame.
     */
    public int mode;
    private boolean paused;
    public Vector actors;
    public Vector hiddenActors;
    public String currentSprite;
    /**
     * Defaults to 2 and is written to and read back from save records as a single byte.
     */
    public byte speed;
    /**
     * Scripts may push this outside its range, but each update clamps it to 0..99999 before
     * anything else runs.
     */
    public int money;
    public int dataVersion;
    public int battleType;
    public int mapY;
    public int mapId;
    private boolean skipCommands;
    /**
     * Ten indexed slots filled by the cevent command (split field arrays) and cserial (RingBuffer
     * paths), and read back by addSprite through argument indexes 12 and 14 and by sserial.
     */
    private Object[] params;
    /**
     * Holds up to 120 pending commands as String arrays; processQueue takes from the front.
     */
    private RingBuffer commandQueue;
    private RingBuffer deferredQueue;
    /**
     * Set by processQueue whenever a command other than a skipped block or a bare end reaches
     * dispatch; handleTrigger clears it first to learn whether anything ran.
     */
    private boolean jumped;
    /**
     * One-slot wrapper that lets a single command array be walked like a list of commands; it is
     * reused on every such call.
     */
    private Object[] argBuffer;
    /**
     * Both hold indexes into states and stay -1 until the first switchState call.
     */
    public int requestedState;
    public int activeState;
    public MessageBox messageBox;
    public TransitionEffect effects;
    private ConditionEvaluator conditions;
    public Vector states;
    public Screen state;
    /**
     * Random offsets applied to the whole screen in paint while inputLocked is set.
     */
    public int shakeX;
    public int shakeY;
    /**
     * Set by the vibra command; while true all key and pointer input is dropped and the screen
     * shakes.
     */
    public boolean inputLocked;
    public int inputLockCount;
    public int updateLockCount;
    /**
     * Shared UI images loaded once in init.
     */
    public static Image menuImage;
    public static Image okImage;
    public static Image cellImage;
    public static Image barImage;
    // Hash of each script command name paired with its command number
    private static final int[][] cmdTable;

    static {
        // A name's position in this array is the command number that executeCommand switches on,
        // so "say" is 0 and "delay" is 57; setbefall and setBefall (7, 8) share one case, as do
        // setAnimation and sanimation (9, 10).
        final String[] names = {"say", "choose", "info", "fight", "trigger", "cevent", "halt", "setbefall", "setBefall", "setAnimation", "sanimation", "item", "money", "backward", "map", "cserial", "sserial", "scenter", "pcenter", "csprite", "dsprite", "control", "msprite", "aplayer", "sethead", "baplayer", "dplayer", "bdplayer", "splayer", "state", "init", "stage", "scene", "effect", "save", "load", "reset", "shop", "magic", "equip", "playsound", "stopsound", "setwide", "salpha", "setSprite", "setcolor", "uface", "vibra", "ftextwait", "ftextposx", "ftextposy", "ftextmaxline", "ftextmaxwidth", "ftext", "setvar", "msginfo", "sendmsg", "delay"};
        final int[][] table = new int[names.length][2];
        for (int i = 0; i < names.length; ++i) {
            // Only hashes are stored, and processQueue compares hashes alone, so names are matched
            // case-sensitively and by first equal hash.
            table[i][0] = names[i].hashCode();
            table[i][1] = i;
        }
        cmdTable = table;
    }

    /**
     * Sets plain defaults only; objects that need the canvas, such as the message box and
     * sub-screens, are built later in init.
     */
    public ScriptEngine() {
        this.score = 0;
        this.animFrame = 0;
        this.busy = false;
        this.clickHandled = false;
        this.waiting = false;
        this.actors = new Vector();
        this.hiddenActors = new Vector();
        this.speed = 2;
        this.skipCommands = false;
        this.params = new Object[10];
        // Both queues hold at most 120 commands.
        this.commandQueue = new RingBuffer(120);
        this.deferredQueue = new RingBuffer(120);
        this.argBuffer = new Object[1];
        this.requestedState = -1;
        this.activeState = -1;
        this.shakeX = 0;
        this.shakeY = 0;
        this.inputLocked = false;
    }

    /**
     * Must run after the canvas is assigned, because each helper and sub-screen is given
     * super.canvas here.
     */
    public final void init() {
        super.canvas.setLoading(true);
        this.clickHandled = false;
        this.conditions = new ConditionEvaluator(super.canvas);
        this.effects = new TransitionEffect(super.canvas);
        this.messageBox = new MessageBox(this);
        this.states = new Vector();
        MenuScreen menuScreen;
        super.canvas.menuScreen = (menuScreen = new MenuScreen());
        menuScreen.canvas = super.canvas;
        MapScreen mapScreen;
        super.canvas.mapScreen = (mapScreen = new MapScreen());
        mapScreen.canvas = super.canvas;
        ShopPanel shopPanel;
        super.canvas.shopPanel = (shopPanel = new ShopPanel());
        shopPanel.canvas = super.canvas;
        BattleState battleState;
        super.canvas.battleState = (battleState = new BattleState());
        battleState.canvas = super.canvas;
        SaveState saveState;
        super.canvas.saveState = (saveState = new SaveState());
        saveState.canvas = super.canvas;
        // The order of addElement fixes the state indexes used elsewhere: 0 save, 1 menu, 2 shop,
        // 3 map and 4 battle, as in switchState(0), loadShopItems (2), loadMap (3) and loadGame
        // (4).
        this.states.addElement(super.canvas.saveState);
        this.states.addElement(super.canvas.menuScreen);
        this.states.addElement(super.canvas.shopPanel);
        this.states.addElement(super.canvas.mapScreen);
        this.states.addElement(super.canvas.battleState);
        this.state = null;
        this.commandQueue.clear();
        this.deferredQueue.clear();
        // Seeds the queue with the init command; the first drain runs command 30, which loads the
        // asset tables through loadScripts and then switches to state 0.
        this.commandQueue.put(new String[]{"init"});
        GameUtils.syncSettingStore(false, super.canvas, -1);
        // The stored sound level is scaled by ten, so a level of 7 sets volume 70.
        super.canvas.sound.setVolume(GameUtils.soundLevel * 10);
        ScriptEngine.menuImage = GameUtils.loadImage("/tmenu.png");
        ScriptEngine.okImage = GameUtils.loadImage("/tok.png");
        ScriptEngine.cellImage = GameUtils.loadImage("/tce.png");
        ScriptEngine.barImage = GameUtils.loadImage("/tbar.png");
        super.canvas.setLoading(false);
    }

    public final void quit() {
        super.canvas.sound.stop();
        Midlet.shutdown();
    }

    /**
     * Reads /set.prm field by field in a fixed order; any exception ends reading silently and
     * leaves every later setting at its previous value, so the order of reads must match the file
     * exactly.
     */
    public final void loadData() {
        try {
            GameUtils.openResource("/set.prm");
            // Fills rows 1 to 3 of cellOffsets for columns 0 and 1, reading row by row within each
            // column; row 0 is not set here.
            for (int i = 0; i < 2; i++) {
                for (int j = 1; j < 4; j++) {
                    GameUtils.cellOffsets[j][i] = GameUtils.resourceStream.readUnsignedByte();
                }
            }
            // Values read and discarded here and below keep the stream aligned with the file
            // layout.
            GameUtils.resourceStream.readUnsignedByte();
            GameUtils.escapeChance = GameUtils.resourceStream.readUnsignedByte();
            this.score = GameUtils.resourceStream.readInt();
            GameUtils.fleeChance = GameUtils.resourceStream.readUnsignedByte();
            // Always consumes five strings so the stream stays aligned, even when equipmentNames
            // has fewer entries.
            for (int i = 0; i < 5; ++i) {
                if (i < GameUtils.equipmentNames.length) {
                    GameUtils.equipmentNames[i] = GameUtils.resourceStream.readUTF();
                } else {
                    GameUtils.resourceStream.readUTF();
                }
            }
            GameUtils.gridSpec = null;
            GameUtils.gridSpec = GameUtils.resourceStream.readUTF();
            GameUtils.borderColors[0] = GameUtils.resourceStream.readInt();
            GameUtils.borderColors[1] = GameUtils.resourceStream.readInt();
            GameUtils.borderColors[2] = GameUtils.resourceStream.readInt();
            GameUtils.colorTitle = GameUtils.resourceStream.readInt();
            GameUtils.colorYellow = GameUtils.resourceStream.readInt();
            GameUtils.colorBlue = GameUtils.resourceStream.readInt();
            GameUtils.resourceStream.readUnsignedByte();
            GameUtils.magicName = GameUtils.resourceStream.readUTF();
            GameUtils.resourceStream.readUTF();
            GameUtils.resourceStream.readUTF();
            GameUtils.encounterSteps = GameUtils.resourceStream.readUnsignedByte();
            GameUtils.encounterEvent = GameUtils.resourceStream.readUnsignedByte();
            GameUtils.pendingFlag = GameUtils.resourceStream.readUnsignedByte();
            GameUtils.cellSize = GameUtils.resourceStream.readShort();
            GameUtils.panelWidth = GameUtils.resourceStream.readShort();
            GameUtils.itemSize = GameUtils.resourceStream.readShort();
            GameUtils.panelHeight = GameUtils.resourceStream.readShort();
            GameUtils.lineSpacing = GameUtils.resourceStream.readShort();
            GameUtils.rowHeight = GameUtils.resourceStream.readUnsignedByte();
            GameUtils.frameDelay = (byte) GameUtils.resourceStream.readUnsignedByte();
            GameUtils.soundOn = (GameUtils.resourceStream.readUnsignedByte() == 1);
            GameUtils.mapIndex = (byte) GameUtils.resourceStream.readUnsignedByte();
            GameUtils.textRows = (byte) GameUtils.resourceStream.readUnsignedByte();
            GameUtils.lineHeightPx = (byte) GameUtils.resourceStream.readUnsignedByte();
            for (int i = 0; i < GameUtils.slotCounts.length; ++i) {
                GameUtils.slotCounts[i] = GameUtils.resourceStream.readInt();
            }
            GameUtils.textColor = GameUtils.resourceStream.readInt();
            for (int j = 0; j < GameUtils.tileFlags.length; ++j) {
                GameUtils.tileFlags[j] = GameUtils.resourceStream.readUnsignedByte();
            }
            GameUtils.arrowColor = GameUtils.resourceStream.readInt();
            GameUtils.trackColor = GameUtils.resourceStream.readInt();
            GameUtils.thumbColor = GameUtils.resourceStream.readInt();
            GameUtils.fontPadding = GameUtils.resourceStream.readUnsignedByte();
            GameUtils.defaultPadding = GameUtils.fontPadding;
            GameUtils.selectedIndex = GameUtils.resourceStream.readUnsignedByte();
            // A count byte is followed by four bytes per entry (type, signed offset, id, value),
            // stored in the order id, offset, type, value.
            int entryCount = GameUtils.resourceStream.readUnsignedByte();
            GameUtils.messageQueue.removeAllElements();
            for (int k = 0; k < entryCount; ++k) {
                final int entryType = GameUtils.resourceStream.readUnsignedByte();
                final byte entryOffset = GameUtils.resourceStream.readByte();
                final int entryId = GameUtils.resourceStream.readUnsignedByte();
                final int entryValue = GameUtils.resourceStream.readUnsignedByte();
                final int[] entry = {0, 0, 0, 0};
                entry[0] = entryId;
                entry[1] = entryOffset;
                entry[2] = entryType;
                entry[3] = entryValue;
                GameUtils.messageQueue.addElement(entry);
            }
            // Exactly 18 strings are read, replacing any earlier array.
            GameUtils.pendingLines = new String[18];
            for (int l = 0; l < GameUtils.pendingLines.length; ++l) {
                GameUtils.pendingLines[l] = GameUtils.resourceStream.readUTF();
            }
            GameUtils.menuRows = GameUtils.resourceStream.readUnsignedByte();
            GameUtils.resourceStream.readBoolean();
            // Non-positive values keep the current setting
            final short slotValue;
            GameUtils.selectedSlot = (((slotValue = GameUtils.resourceStream.readShort()) > 0) ? slotValue : GameUtils.selectedSlot);
            final short blockValue;
            GameUtils.blockSize = (((blockValue = GameUtils.resourceStream.readShort()) > 0) ? blockValue : GameUtils.blockSize);
            final short cursorValue;
            GameUtils.menuCursor = (((cursorValue = GameUtils.resourceStream.readShort()) > 0) ? cursorValue : GameUtils.menuCursor);
            final short colsValue;
            GameUtils.menuCols = (((colsValue = GameUtils.resourceStream.readShort()) > 0) ? colsValue : GameUtils.menuCols);
            GameUtils.hoverSlot = GameUtils.resourceStream.readShort();
            GameUtils.lastSlot = GameUtils.resourceStream.readShort();
            GameUtils.hitCount = GameUtils.resourceStream.readUnsignedByte();
            GameUtils.missCount = GameUtils.resourceStream.readUnsignedByte();
            GameUtils.comboCount = GameUtils.resourceStream.readUnsignedByte();
            GameUtils.streakCount = GameUtils.resourceStream.readUnsignedByte();
            GameUtils.paused = (GameUtils.resourceStream.readUnsignedByte() > 0);
        } catch (final Exception ex) {
        }
        // These two loads are outside the try, so a failure reading property.bin or item.bin is
        // not swallowed.
        GameUtils.openResource("/property.bin");
        Assets.loadProperties(GameUtils.resourceStream);
        // Clearing the shared stream drops the reference so the following gc can reclaim it.
        GameUtils.resourceStream = null;
        System.gc();
        GameUtils.openResource("/item.bin");
        Assets.loadItems(GameUtils.resourceStream);
        GameUtils.resourceStream = null;
        System.gc();
        GameUtils.syncMessageStore(false);
    }

    /**
     * Registers the named action scripts and movement controllers that addSprite (arguments 9 and
     * 11), the control command and ftext look up by these keys, then loads the fixed system
     * graphics.
     */
    private void loadScripts() {
        super.canvas.setLoading(true);
        try {
            Assets.register("1*1*1", new ActionScript("1*1*1"));
            Assets.register("4*1*1", new ActionScript("4*1*1"));
            Assets.register("4*2*2", new ActionScript("4*2*2"));
            Assets.register("still", new MoveController(this));
            Assets.register("manual", new ManualAction(this));
            Assets.register("1*2*2", new ActionScript("1*2*2"));
            Assets.register("4*2*3", new ActionScript("4*2*3"));
            Assets.register("4*2*4", new ActionScript("4*2*4"));
            Assets.register("auto", new AutoAction(this));
            Assets.register("serial", new SerialAction(this));
            // The two fonts are loaded only for positive frame counts; paintLoading needs
            // fontLarge and uses mapIndex as its frame count.
            if (GameUtils.mapIndex > 0) {
                Assets.loadFrames("system_18", GameUtils.mapIndex);
                GameUtils.fontLarge = Assets.get("system_18");
            }
            if (GameUtils.textRows > 0) {
                Assets.loadFrames("system_19", GameUtils.textRows);
                GameUtils.fontSmall = Assets.get("system_19");
            }
            GameUtils.openResource("/event.bin");
            Assets.loadEvents(GameUtils.resourceStream);
            GameUtils.resourceStream = null;
            System.gc();
            Assets.loadTiles("system_10", 12, 12);
            Assets.loadTiles("system_11", 7, 11);
            Assets.loadFrames("system_12", 4);
            Assets.load("system_14");
            Assets.load("system_15");
            Assets.loadFrames("system_16", 3);
            Assets.load("system_1");
            Assets.load("system_8");
            Assets.load("system_9");
            Assets.loadFrames("system_5", 11);
            super.canvas.setLoading(false);
            // Reached only when every load succeeded; an exception skips the switch to the save
            // screen.
            switchState(0);
        } catch (final Exception ex) {
        }
    }

    /**
     * Accepts a single command (String[]) or an array of commands and appends them, adding an
     * effect command in front of each scene (effect 0) and fight (effect 2). With runFirst,
     * existing entries are taken out and re-appended after the new ones, so queue [A, B] plus
     * runCommands([C], true) becomes [C, A, B]. Returns false only for null or empty input.
     */
    public final boolean runCommands(final Object[] commands, final boolean runFirst) {
        if (commands == null || commands.length < 1) {
            return false;
        }
        Object[] list = commands;
        // A String[] is also an Object[], so this test tells a single command apart from a list of
        // commands.
        if (list instanceof String[]) {
            this.argBuffer[0] = commands;
            list = this.argBuffer;
        }
        Object[] pending = null;
        // Without runFirst, new commands simply go after whatever is already queued.
        if (runFirst && this.commandQueue.size > 0) {
            pending = new Object[this.commandQueue.size];
            for (int i = 0; i < pending.length; ++i) {
                pending[i] = this.commandQueue.take();
            }
        }
        for (int j = 0; j < list.length; ++j) {
            final String[] command;
            if ((command = (String[]) list[j])[0].equals("scene")) {
                this.commandQueue.put(new String[]{"effect", String.valueOf(0)});
            }
            if (command[0].equals("fight")) {
                this.commandQueue.put(new String[]{"effect", String.valueOf(2)});
            }
            this.commandQueue.put(command);
        }
        if (pending != null) {
            for (int i = 0; i < pending.length; ++i) {
                this.commandQueue.put((String[]) pending[i]);
            }
        }
        return true;
    }

    /**
     * Drains the queue until it is empty or a command returns false. While waiting is set it only
     * checks whether the wait can end and runs nothing in that call.
     */
    private void processQueue() {
        if (this.waiting) {
            if (!this.messageBox.lockPlayer || this.messageBox.isFinished()) {
                this.waiting = false;
            }
            return;
        }
        while (this.commandQueue.size >= 1) {
            final String[] command;
            if ((command = (String[]) this.commandQueue.take())[0].equals("if")) {
                int depth = 1;
                // A false condition discards commands up to the matching end, counting nested ifs:
                // for "if a, if b, end, end" the inner if raises depth to 2 and the two ends bring
                // it to 0. Running out of commands also ends the skip.
                if (!this.conditions.evaluate(command[1])) {
                    // Skip to the matching "end", counting nested "if" blocks
                    while (true) {
                        final String[] skipped;
                        if ((skipped = (String[]) this.commandQueue.take()) == null) {
                            break;
                        }
                        if (skipped[0].equals("if")) {
                            ++depth;
                        }
                        if (skipped[0].equals("end")) {
                            --depth;
                        }
                        if (skipped == null || depth == 0) {
                            break;
                        }
                    }
                    continue;
                }
            }
            // A true if falls through to dispatch, where "if" has no table entry; its matching end
            // is dropped here.
            if (command[0].equals("end")) {
                continue;
            }
            this.jumped = true;
            int index = -1;
            // Linear scan over the hash table; a name with no entry keeps index -1 and is skipped
            // silently.
            for (int hashCode = command[0].hashCode(), i = 0; i < ScriptEngine.cmdTable.length; ++i) {
                if (hashCode == ScriptEngine.cmdTable[i][0]) {
                    index = ScriptEngine.cmdTable[i][1];
                    break;
                }
            }
            // A false result returns with the rest of the queue left in place for a later update.
            if (index != -1 && !this.executeCommand(index, command)) {
                return;
            }
        }
    }

    /**
     * Writes value into the first zero entry of the skills array of the first actor with this id;
     * nothing changes if the actor is missing or has no zero entry, and the value is truncated to
     * a short.
     */
    public final void setActorValue(final int actorId, final int value) {
        for (int i = 0; i < this.actors.size(); ++i) {
            final Label label;
            if ((label = (Label) this.actors.elementAt(i)).id != actorId) {
                continue;
            }
            for (int j = 0; j < label.skills.length; ++j) {
                if (label.skills[j] == 0) {
                    label.skills[j] = (short) value;
                    return;
                }
            }
            return;
        }
    }

    /**
     * Arguments are: name, battleType, mapId, map picture id, extra unit count, then that many
     * unit ids. The resource index uses the absolute picture id while mapPicId keeps the sign.
     */
    private void loadMap(final String[] args) {
        this.battleType = Integer.parseInt(args[1]);
        this.mapId = Integer.parseInt(args[2]);
        GameUtils.openResourceAt("/mapdata", Math.abs(Integer.parseInt(args[3])));
        super.canvas.mapScreen.mapPicId = Integer.parseInt(args[3]);
        super.canvas.mapScreen.mapName = null;
        super.canvas.mapScreen.mapName = super.canvas.battleState.sceneName;
        super.canvas.mapScreen.load(GameUtils.resourceStream);
        GameUtils.resourceStream = null;
        // Each party actor has its actionState reset to 0 and is added before the extra units
        // listed in the arguments.
        for (int i = 0; i < this.actors.size(); ++i) {
            final Label label;
            (label = (Label) this.actors.elementAt(i)).actionState = 0;
            super.canvas.mapScreen.addUnit(label);
        }
        for (int count = Integer.parseInt(args[4]), j = 0; j < count; ++j) {
            super.canvas.mapScreen.addUnit(new Label(Integer.parseInt(args[j + 5]), true));
        }
        // Holds the queue for 14 updates before switching to the map screen.
        this.delayFrames = 14;
        this.switchState(3);
    }

    /**
     * An argument of 0 selects buying and rebuilds the list from the item ids in args[2] onward;
     * any other value selects selling and leaves the item list as it was. Either way the shop
     * screen (state 2) is entered.
     */
    private void loadShopItems(final String[] args) {
        if (Integer.parseInt(args[1]) == 0) {
            ShopPanel.buying = true;
            super.canvas.shopPanel.items.removeAllElements();
            for (int i = 2; i < args.length; ++i) {
                final Item item;
                (item = Assets.getItem(Integer.parseInt(args[i]))).targetPage = 2;
                super.canvas.shopPanel.items.addElement(item);
            }
        } else {
            ShopPanel.buying = false;
        }
        this.switchState(2);
    }

    /**
     * A value of 0 or more sets HP or MP directly, and setting HP also clears absent. A value
     * of -1 restores HP or MP to the value read from attribute 2 or 4 at slot 3. Other negative
     * values leave it unchanged.
     */
    private void setActorPosition(final int hp, final int mp) {
        // The change is applied to every actor in the party list, not to hiddenActors.
        for (int i = 0; i < this.actors.size(); ++i) {
            final Label label = (Label) this.actors.elementAt(i);
            if (hp >= 0) {
                label.setStat(3, 0, hp, true);
                if (hp >= 0) {
                    label.absent = false;
                } else {
                    label.absent = true;
                }
            }
            if (hp == -1) {
                label.setStat(3, 0, label.getStat(2, 3), true);
                label.absent = false;
            }
            if (mp >= 0) {
                label.setStat(5, 0, mp, true);
            }
            if (mp == -1) {
                label.setStat(5, 0, label.getStat(4, 3), true);
            }
        }
    }

    /**
     * Effects 0 and 1 are centred on the player's tile: with fontPadding 16, tileX 3 and originX
     * -8, x is -8 + 48 + 8 = 48. Effects 2, 3 and 6 start at the origin, 4 at (28, 0), and any
     * other value starts nothing here.
     */
    private void updateCursor(final int effect) {
        if (effect == 0 || effect == 1) {
            Mover player = null;
            if (super.canvas.battleState != null) {
                player = super.canvas.battleState.getSprite(0);
            }
            if (player != null) {
                final int fontPadding;
                this.effects.start(effect, super.canvas.battleState.originX + player.tileX * (fontPadding = GameUtils.fontPadding) + fontPadding / 2, super.canvas.battleState.originY + player.tileY * fontPadding + fontPadding / 2);
            }
        }
        if (effect == 2 || effect == 3) {
            this.effects.start(effect, 0, 0);
        }
        if (effect == 4) {
            this.effects.start(effect, 28, 0);
        }
        if (effect == 6) {
            this.effects.start(effect, 0, 0);
        }
    }

    /**
     * Loads scene data for the battle state, then queues the scene's enter script ahead of pending
     * commands so it runs next; exceptions are swallowed.
     */
    private void enterScene(final int sceneId, final int tileX, final int tileY, final int direction) {
        try {
            super.canvas.setLoading(true);
            GameUtils.openResourceAt("scene", sceneId);
            super.canvas.battleState.loadScene(GameUtils.resourceStream, sceneId, tileX, tileY, direction);
            this.paused = false;
            if (super.canvas.battleState.enterScript != null) {
                this.runCommands(super.canvas.battleState.enterScript, true);
            }
            GameUtils.resourceStream = null;
            // Clears held keys so a key pressed during loading is not applied in the new scene.
            KeyInput.clear();
            System.gc();
            Thread.yield();
            super.canvas.setLoading(false);
        } catch (final Exception ex) {
        }
    }

    /**
     * Leaves the current screen and initialises the one at index. The loading indicator is shown
     * only when neither the old nor the new state is menu (1) or shop (2).
     */
    public final void switchState(final int index) {
        this.busy = true;
        try {
            this.requestedState = index;
            if (this.requestedState != 1 && this.requestedState != 2 && this.activeState != 1 && this.activeState != 2) {
                super.canvas.setLoading(true);
            }
            // The short sleep runs while busy is true, so update and paint leave the screen alone
            // during the swap.
            Thread.sleep(30L);
            if (this.activeState != -1 && this.state != null) {
                this.state.leave();
            }
            this.activeState = index;
            this.state = (Screen) this.states.elementAt(index);
            if (this.state != null) {
                this.state.init();
            }
            if (this.activeState == 4 && index == 3) {
                this.updateCursor(3);
            }
        } catch (final Exception ex) {
        } finally {
            this.busy = false;
            super.canvas.setLoading(false);
        }
    }

    /**
     * Arguments 1 to 14 give id, name, tile position, direction, speed, kind, layer, action key,
     * sprite suffix, controller key, path slot, move mode and script slot, with an optional sprite
     * size in argument 15 (default 24). Slot -1 or an empty params slot gives null.
     */
    private boolean addSprite(final String[] args) {
        try {
            final int id = Integer.parseInt(args[1]);
            final String name = args[2];
            final int tileX = Integer.parseInt(args[3]);
            final int tileY = Integer.parseInt(args[4]);
            final byte direction = (byte) Integer.parseInt(args[5]);
            final byte speed = (byte) Integer.parseInt(args[6]);
            final byte kind = (byte) Integer.parseInt(args[7]);
            final byte layer = (byte) Integer.parseInt(args[8]);
            final ActionScript action = Assets.getActionScript(args[9]);
            final String spriteName = "sprite_" + args[10];
            final MoveController controller = Assets.getController(args[11]);
            RingBuffer path;
            if (Integer.parseInt(args[12]) != -1 && this.params[Integer.parseInt(args[12])] != null) {
                path = (RingBuffer) this.params[Integer.parseInt(args[12])];
            } else {
                path = null;
            }
            final byte moveMode = (byte) Integer.parseInt(args[13]);
            Object[] scripts;
            if (Integer.parseInt(args[14]) != -1 && this.params[Integer.parseInt(args[14])] != null) {
                scripts = (Object[]) this.params[Integer.parseInt(args[14])];
            } else {
                scripts = null;
            }
            byte spriteSize = 24;
            if (args.length == 16 && args[15] != null) {
                spriteSize = (byte) Integer.parseInt(args[15]);
            }
            // The sprite's name is recorded in the battle state before its tiles are loaded.
            super.canvas.battleState.spriteNames.addElement(spriteName);
            Assets.loadTiles(spriteName, GameUtils.defaultPadding, spriteSize);
            final Mover mover;
            (mover = new Mover(id, name, tileX, tileY, direction, speed, kind, layer, action, spriteName, controller, path, moveMode, scripts, spriteSize)).setMap(super.canvas.battleState.mapWidth, super.canvas.battleState.mapHeight, super.canvas.battleState.mapData);
            super.canvas.battleState.addSprite(mover);
            // Returns false when the sprite was given a path, which stops queue draining for this
            // update; a parse or load failure prints the exception and returns true so the queue
            // continues.
            return path == null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Uses rowHeight from the settings file as the row count.
     */
    public final void showMessage(final int speaker, final String text, final String choices, final boolean info) {
        this.showMessageAt(speaker, text, choices, info, GameUtils.rowHeight);
    }

    /**
     * Speakers below zero and ids with no sprite get no face image; speaker -2 is also passed to
     * the box as a false flag.
     */
    private void showMessageAt(final int speaker, final String text, final String choices, final boolean info, final int rows) {
        final Mover sprite = super.canvas.battleState.getSprite(speaker);
        String faceName;
        if (sprite == null || speaker < 0) {
            faceName = null;
        } else {
            faceName = sprite.faceName;
        }
        this.messageBox.show(faceName, speaker, text, choices, info, speaker != -2, rows);
        this.hasPending = true;
    }

    /**
     * Refuses when the scene disallows saving (unless forced) or when the player stands on a
     * no-save tile, whose coordinates are stored as x, y pairs. The write order below must match
     * the read order in loadGame.
     */
    public final boolean saveGame(final int slot, boolean force) {
        final Mover player = super.canvas.battleState.getSprite(0);
        if (!super.canvas.battleState.saveAllowed && !force) {
            return false;
        }
        for (int i = 0; i < super.canvas.battleState.noSaveTiles.length / 2; ++i) {
            if (player.tileX == super.canvas.battleState.noSaveTiles[i * 2] && player.tileY == super.canvas.battleState.noSaveTiles[i * 2 + 1]) {
                return false;
            }
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            final RecordStore store = RecordStore.openRecordStore("record", true);
            for (int j = 0; j < GameUtils.borderColors.length; ++j) {
                dataOutputStream.writeInt(GameUtils.borderColors[j]);
            }
            dataOutputStream.writeInt(this.actors.size());
            for (int k = 0; k < this.actors.size(); ++k) {
                final Label label = (Label) this.actors.elementAt(k);
                dataOutputStream.writeInt(label.id);
                label.write(dataOutputStream);
            }
            dataOutputStream.writeInt(this.hiddenActors.size());
            for (int l = 0; l < this.hiddenActors.size(); ++l) {
                final Label hiddenLabel = (Label) this.hiddenActors.elementAt(l);
                dataOutputStream.writeInt(hiddenLabel.id);
                hiddenLabel.write(dataOutputStream);
            }
            Assets.writeInventory(dataOutputStream);
            Assets.writeFlags(dataOutputStream);
            dataOutputStream.writeInt(this.money);
            dataOutputStream.writeUTF(GameUtils.gridSpec);
            dataOutputStream.writeUTF(this.currentSprite);
            dataOutputStream.writeByte(this.speed);
            dataOutputStream.writeInt(super.canvas.battleState.sceneId);
            dataOutputStream.writeInt(player.tileX);
            dataOutputStream.writeInt(player.tileY);
            dataOutputStream.writeInt(player.dir);
            dataOutputStream.writeInt(super.canvas.battleState.stepCount);
            dataOutputStream.writeInt(GameUtils.gemCount);
            dataOutputStream.writeByte(GameUtils.encounterSteps);
            dataOutputStream.writeByte(GameUtils.encounterEvent);
            dataOutputStream.writeByte(super.canvas.sound.volume);
            dataOutputStream.writeByte(super.canvas.sound.playMode);
            // With more than two records the slot is overwritten in place; otherwise three records
            // are added, and the slot's data goes into the one whose turn matches slot.
            if (store.getNumRecords() > 2) {
                store.setRecord(slot, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            } else {
                // Create all three slots, filling the unused ones with placeholders
                for (int record = 1; record < 4; ++record) {
                    if (record == slot) {
                        store.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
                    } else {
                        store.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
                    }
                }
            }
            // loadGame reads only up to encounterEvent, so the volume and playMode bytes at the
            // end are never read back.
            byteArrayOutputStream.close();
            store.closeRecordStore();
        } catch (final Exception ex) {
            return false;
        }
        // True is returned only when the record-store write succeeded.
        return true;
    }

    /**
     * Reads fields in the order saveGame wrote them. An actor or hidden count of zero leaves the
     * current list untouched rather than emptying it.
     */
    public final boolean loadGame(final int slot) {
        try {
            final RecordStore store = RecordStore.openRecordStore("record", false);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(slot)));
            for (int i = 0; i < GameUtils.borderColors.length; ++i) {
                GameUtils.borderColors[i] = dataInputStream.readInt();
            }
            int actorCount;
            if ((actorCount = dataInputStream.readInt()) > 0) {
                System.gc();
                this.actors.removeAllElements();
                for (int j = 0; j < actorCount; ++j) {
                    final Label label;
                    (label = new Label(dataInputStream.readInt(), false)).read(dataInputStream);
                    this.actors.addElement(label);
                }
            }
            int hiddenCount;
            if ((hiddenCount = dataInputStream.readInt()) > 0) {
                System.gc();
                this.hiddenActors.removeAllElements();
                for (int k = 0; k < hiddenCount; ++k) {
                    final Label hiddenLabel;
                    (hiddenLabel = new Label(dataInputStream.readInt(), false)).read(dataInputStream);
                    this.hiddenActors.addElement(hiddenLabel);
                }
            }
            Assets.readInventory(dataInputStream);
            Assets.readFlags(dataInputStream);
            this.money = dataInputStream.readInt();
            GameUtils.gridSpec = null;
            GameUtils.gridSpec = dataInputStream.readUTF();
            this.currentSprite = dataInputStream.readUTF();
            this.speed = dataInputStream.readByte();
            final int sceneId = dataInputStream.readInt();
            final int tileX = dataInputStream.readInt();
            final int tileY = dataInputStream.readInt();
            final int direction = dataInputStream.readInt();
            final int stepCount = dataInputStream.readInt();
            GameUtils.gemCount = dataInputStream.readInt();
            GameUtils.encounterSteps = dataInputStream.readByte();
            GameUtils.encounterEvent = dataInputStream.readByte();
            dataInputStream.close();
            store.closeRecordStore();
            System.gc();
            // The scene is entered and the battle screen shown before stepCount is restored, so
            // the saved count is the value left afterwards.
            this.enterScene(sceneId, tileX, tileY, direction);
            System.gc();
            this.switchState(4);
            super.canvas.battleState.stepCount = stepCount;
            return true;
        } catch (final Exception ex) {
            // On any failure the step count is reset to 0 and false is returned.
            super.canvas.battleState.stepCount = 0;
            return false;
        }
    }

    /**
     * Runs the script at scriptIndex on the sprite with this id. skipCommands lets only the first
     * call after update resets it do anything; it stays set after a successful run and is cleared
     * again only when the sprite has no scripts. The index is truncated to a byte.
     */
    public final void setSpriteDirection(final int spriteId, final int scriptIndex) {
        if (!this.skipCommands) {
            this.skipCommands = true;
            final Mover sprite;
            if ((sprite = super.canvas.battleState.getSprite(spriteId)) != null && sprite.scripts != null && sprite.scripts.length > 0) {
                sprite.runScript((int) (byte) scriptIndex);
                return;
            }
            this.skipCommands = false;
        }
    }

    public final void clearScene() {
        super.canvas.battleState.clear();
    }

    /**
     * Appends the trigger script at (x, y) to the tail and drains the queue. The result is true
     * whenever any command reached dispatch, including commands already queued before the trigger.
     */
    public final boolean handleTrigger(final int x, final int y) {
        this.runCommands(super.canvas.battleState.getTriggerScript(x, y), false);
        boolean ran = false;
        this.jumped = ran;
        this.processQueue();
        if (this.jumped) {
            ran = true;
        }
        return ran;
    }

    public final void resetScene() {
        super.canvas.battleState.reset();
    }

    /**
     * Order matters: money is clamped, the queue is drained only when no timer, delay or wait
     * holds it, the battle run state is synced with mode, then the active screen, effects and
     * message box advance.
     */
    public final void update() {
        if (this.money > 99999) {
            this.money = 99999;
        }
        if (this.money < 0) {
            this.money = 0;
        }
        this.hasPending = (this.timerValue > 0);
        if (this.delayFrames > 0) {
            --this.delayFrames;
        }
        if (!this.hasPending && this.delayFrames == 0 && this.commandQueue.size > 0) {
            this.skipCommands = false;
            this.processQueue();
        }
        if (this.mode > 0 && !this.paused) {
            super.canvas.battleState.setRunning(false);
            this.paused = true;
        }
        if (this.mode == 0 && this.paused) {
            super.canvas.battleState.setRunning(true);
            this.paused = false;
        }
        if (this.inputLocked) {
            // Each update picks fresh offsets from GameUtils.randomSigned(4), giving the shake.
            this.shakeX = GameUtils.randomSigned(4);
            this.shakeY = GameUtils.randomSigned(4);
        }
        if (this.activeState != -1 && !this.busy && this.state != null) {
            this.state.update();
        }
        this.effects.step();
        this.messageBox.update();
    }

    /**
     * KeyInput receives the mapped key while the active screen receives the raw key code.
     */
    public final void onKeyDown(final int keyCode) {
        if (this.inputLocked) {
            return;
        }
        KeyInput.setKey(true, mapKey(keyCode));
        if (this.activeState != -1 && !this.busy && this.state != null) {
            this.state.onKeyDown(keyCode);
        }
    }

    public final void onKeyUp(final int keyCode) {
        if (this.inputLocked) {
            return;
        }
        KeyInput.setKey(false, mapKey(keyCode));
        if (this.activeState != -1 && !this.busy && this.state != null) {
            this.state.onKeyUp(keyCode);
        }
    }

    public final void onPointerPressed(final int x, final int y) {
        if (this.inputLocked) {
            return;
        }
        // Taps on the soft-key areas become key codes -7 (right) and -6 (left); the matching
        // release is swallowed through clickHandled.
        if (GameUtils.isInRightButton(x, y)) {
            this.clickHandled = true;
            KeyInput.setKey(true, -7);
            this.onKeyDown(-7);
            return;
        }
        if (GameUtils.isInLeftButton(x, y)) {
            this.clickHandled = true;
            KeyInput.setKey(true, -6);
            this.onKeyDown(-6);
            return;
        }
        // On-screen tabs 0 to 3 become the keypad codes for 4, 6, 2 and 8 (52, 54, 50, 56); a tab
        // hit never reaches the active screen's pointer handler.
        final int tab = GameUtils.findTabIndex(x, y);
        System.out.println("point key=" + tab);
        if (tab != -1) {
            this.clickHandled = true;
            if (tab == 0) {
                this.onKeyDown(52);
                return;
            }
            if (tab == 1) {
                this.onKeyDown(54);
                return;
            }
            if (tab == 2) {
                this.onKeyDown(50);
                return;
            }
            if (tab == 3) {
                this.onKeyDown(56);
                return;
            }
        }
        if (this.activeState != -1 && !this.busy && this.state != null) {
            this.state.onPointerPressed(x, y);
        }
    }

    public final void onPointerReleased(final int x, final int y) {
        if (this.inputLocked) {
            return;
        }
        // A release that ends a press already turned into a key clears all keys and is not passed
        // on.
        if (this.clickHandled) {
            this.clickHandled = false;
            KeyInput.clear();
            return;
        }
        if (this.activeState != -1 && !this.busy && this.state != null) {
            this.state.onPointerReleased(x, y);
        }
    }

    public final void hideDialog() {
        KeyInput.clear();
    }

    public final void pauseGame() {
        if (super.canvas.battleState != null) {
            super.canvas.battleState.interrupted = true;
        }
        KeyInput.clear();
    }

    /**
     * Draws inside a 240 by 299 clip. While inputLocked is set only the active screen is shifted;
     * translation is then reset to zero, so effects and the message box draw unshaken.
     */
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 299);
        if (this.inputLocked) {
            graphics.translate(this.shakeX, this.shakeY);
        }
        if (this.activeState != -1 && !this.busy && this.state != null) {
            this.state.paint(graphics);
        }
        if (this.inputLocked) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        }
        this.effects.render(graphics);
        this.messageBox.paint(graphics);
    }

    /**
     * Returns false when fontLarge is not loaded, so the caller must draw its own loading screen.
     * Otherwise it fills the screen black and draws a centred white label with a spinner to its
     * left.
     */
    public final boolean paintLoading(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 299);
        if (GameUtils.fontLarge != null) {
            final int left = (240 - GameUtils.measureText("\u8bfb\u53d6\u4e2d")) / 2;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 240, 299);
            graphics.setColor(255, 255, 255);
            // Anchor 20 is Graphics.TOP | LEFT.
            graphics.drawString("\u8bfb\u53d6\u4e2d", left + 4, 145, 20);
            // The spinner frame is animFrame modulo mapIndex, which is positive whenever fontLarge
            // has been loaded by loadScripts.
            GameUtils.fontLarge.drawFrame(graphics, this.animFrame % GameUtils.mapIndex, left - GameUtils.fontLarge.getFrameWidth(), 153 - GameUtils.fontLarge.getFrameHeight() / 2);
            ++this.animFrame;
            // Wrapping after 127 keeps the counter small; the modulo above picks the frame.
            if (this.animFrame > 127) {
                this.animFrame = 0;
            }
            return true;
        }
        return false;
    }

    // Runs one script command; returning false stops the queue until the next update
    private boolean executeCommand(final int command, final String[] args) {
        String intro = null;
        switch (command) {
            // The info command chooses by argument count: two arguments show text with the default
            // rows and speaker -1; three add a row count with speaker -2; four also choose speaker
            // -1 when argument 3 is 1, otherwise -2. Longer commands show nothing, but every path
            // still stops the queue.
            case 2: {
                if (args.length <= 2) {
                    this.showMessage(-1, args[1], null, true);
                    return false;
                }
                if (args.length <= 3) {
                    this.showMessageAt(-2, args[1], null, true, Integer.parseInt(args[2]));
                    return false;
                }
                if (args.length <= 4) {
                    final String text = args[1];
                    final int rows = Integer.parseInt(args[2]);
                    final int speaker = ((Integer.parseInt(args[3]) == 1) ? -1 : -2);
                    this.showMessageAt(speaker, text, null, true, rows);
                }
                return false;
            }
            // choose arguments are speaker, text and choice string; like say, it stops the queue
            // while the box is shown.
            case 1: {
                this.showMessage(Integer.parseInt(args[1]), args[2], args[3], false);
                return false;
            }
            case 0: {
                this.showMessage(Integer.parseInt(args[1]), args[2], null, false);
                return false;
            }
            case 3: {
                this.loadMap(args);
                return false;
            }
            // Event 0 also empties both party lists before its commands are put at the front of
            // the queue.
            case 4: {
                final int eventId;
                if ((eventId = Integer.parseInt(args[1])) == 0) {
                    this.actors.removeAllElements();
                    this.hiddenActors.removeAllElements();
                }
                this.runCommands(Assets.getEvent(eventId), true);
                return true;
            }
            case 5: {
                this.params[Integer.parseInt(args[1])] = GameUtils.splitFields(args[2], '/', ',');
                return true;
            }
            // halt discards every queued command and stops draining.
            case 6: {
                this.commandQueue.clear();
                return false;
            }
            case 7:
            case 8: {
                GameUtils.encounterSteps = Integer.parseInt(args[1]);
                GameUtils.encounterEvent = Integer.parseInt(args[2]);
                return true;
            }
            // The grid spec is stored even when no action script matches it, and saveGame writes
            // it out.
            case 9:
            case 10: {
                GameUtils.gridSpec = null;
                GameUtils.gridSpec = args[1];
                final ActionScript action;
                if ((action = Assets.getActionScript(GameUtils.gridSpec)) != null) {
                    super.canvas.battleState.getSprite(0).setAction(action);
                }
                return true;
            }
            case 11: {
                Assets.addItem(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                return true;
            }
            case 12: {
                this.money += Integer.parseInt(args[1]);
                return true;
            }
            // Stops the queue after asking the sprite to step back.
            case 13: {
                super.canvas.battleState.getSprite(Integer.parseInt(args[1])).stepBack();
                return false;
            }
            case 14: {
                super.canvas.battleState.setTile(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
                return true;
            }
            case 15: {
                this.params[Integer.parseInt(args[1])] = new RingBuffer(GameUtils.splitFields(args[2], '/', ','));
                return true;
            }
            case 16: {
                super.canvas.battleState.getSprite(Integer.parseInt(args[1])).setPath((RingBuffer) this.params[Integer.parseInt(args[2])]);
                return false;
            }
            case 17: {
                super.canvas.battleState.centerTarget = super.canvas.battleState.getSprite(Integer.parseInt(args[1]));
                return true;
            }
            // Scroll target is the tile times fontPadding plus half an offset: with fontPadding
            // 16, defaultPadding 16 and frameDelay 20, tile (2, 3) gives (40, 58).
            case 18: {
                final int tileX = Integer.parseInt(args[1]);
                final int tileY = Integer.parseInt(args[2]);
                final int scrollSpeed = Integer.parseInt(args[3]);
                super.canvas.battleState.scrollTo(tileX * GameUtils.fontPadding + GameUtils.defaultPadding / 2, tileY * GameUtils.fontPadding + GameUtils.frameDelay / 2, scrollSpeed);
                return false;
            }
            // The queue pauses when the new sprite has a path.
            case 19: {
                return this.addSprite(args);
            }
            case 20: {
                super.canvas.battleState.removeSprite(Integer.parseInt(args[1]));
                return true;
            }
            case 21: {
                super.canvas.battleState.getSprite(Integer.parseInt(args[1])).setController(Assets.getController(args[2]));
                return true;
            }
            case 22: {
                final int spriteId = Integer.parseInt(args[1]);
                final int tileX = Integer.parseInt(args[2]);
                final int tileY = Integer.parseInt(args[3]);
                final byte direction = (byte) Integer.parseInt(args[4]);
                super.canvas.battleState.getSprite(spriteId).moveTo(tileX, tileY, direction);
                return true;
            }
            // An actor found in hiddenActors is moved back into the party; otherwise a new Label
            // with that id is added.
            case 23: {
                boolean found = false;
                final int actorId = Integer.parseInt(args[1]);
                for (int i = 0; i < this.hiddenActors.size(); ++i) {
                    if (((Label) this.hiddenActors.elementAt(i)).id == actorId) {
                        this.actors.addElement(this.hiddenActors.elementAt(i));
                        this.hiddenActors.removeElementAt(i);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    this.actors.addElement(new Label(actorId, false));
                }
                return true;
            }
            // An id of -1 only removes the current head image; any other id replaces it with the
            // image loaded from /system/4_ followed by that id.
            case 24: {
                if (args[1] != null) {
                    if (Assets.get("say_head") != null || Integer.parseInt(args[1]) == -1) {
                        Assets.remove("say_head");
                    }
                    if (Integer.parseInt(args[1]) != -1) {
                        Assets.put(GameUtils.loadImage("/system/4_" + args[1] + ".png"), "say_head");
                    }
                }
                return true;
            }
            // The matching actor is added to hiddenActors without being removed from actors, so it
            // sits in both lists until dplayer removes it.
            case 25: {
                final int actorId = Integer.parseInt(args[1]);
                for (int j = 0; j < this.actors.size(); ++j) {
                    if (((Label) this.actors.elementAt(j)).id == actorId) {
                        this.hiddenActors.addElement(this.actors.elementAt(j));
                        break;
                    }
                }
                return true;
            }
            case 26: {
                final int actorId = Integer.parseInt(args[1]);
                for (int k = 0; k < this.actors.size(); ++k) {
                    if (((Label) this.actors.elementAt(k)).id == actorId) {
                        this.actors.removeElementAt(k);
                        break;
                    }
                }
                return true;
            }
            case 27: {
                final int actorId = Integer.parseInt(args[1]);
                for (int l = 0; l < this.hiddenActors.size(); ++l) {
                    if (((Label) this.hiddenActors.elementAt(l)).id == actorId) {
                        this.hiddenActors.removeElementAt(l);
                        break;
                    }
                }
                return true;
            }
            case 28: {
                this.currentSprite = "sprite_" + args[1];
                super.canvas.battleState.setPlayerSprite(this.currentSprite);
                return true;
            }
            case 29: {
                this.setActorPosition(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                return true;
            }
            case 30: {
                this.loadScripts();
                return false;
            }
            // The second argument is parsed but its value is not used.
            case 31: {
                super.canvas.sound.stop();
                final int stateIndex = Integer.parseInt(args[1]);
                Integer.parseInt(args[2]);
                this.switchState(stateIndex);
                return true;
            }
            case 32: {
                super.canvas.sound.stop();
                this.enterScene(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
                return true;
            }
            case 33: {
                this.updateCursor(Integer.parseInt(args[1]));
                return false;
            }
            // Always saves to slot 1 with force set; the result is ignored.
            case 34: {
                this.saveGame(1, true);
                return true;
            }
            case 35: {
                this.loadGame(1);
                return true;
            }
            case 36: {
                super.canvas.reset();
                return false;
            }
            case 37: {
                this.loadShopItems(args);
                return false;
            }
            case 38: {
                this.setActorValue(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                return true;
            }
            // Arguments are item id then actor id; one unit of the item is added to the inventory
            // and equipped, and nothing happens when no actor has that id.
            case 39: {
                Label label = null;
                final int actorId = Integer.parseInt(args[2]);
                for (int i = 0; i < this.actors.size(); ++i) {
                    if (((Label) this.actors.elementAt(i)).id == actorId) {
                        label = (Label) this.actors.elementAt(i);
                        break;
                    }
                }
                if (label != null) {
                    Assets.addItem(Integer.parseInt(args[1]), 1);
                    label.equip(Assets.getItem(Integer.parseInt(args[1])), true);
                }
                return true;
            }
            case 40: {
                super.canvas.sound.play(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                return true;
            }
            case 41: {
                super.canvas.sound.stop();
                return true;
            }
            case 42: {
                if (args[1] != null) {
                    this.effects.start(5, Integer.parseInt(args[1]), 0);
                }
                return false;
            }
            // Does nothing when missCount is 0. With five or more arguments the colour goes into
            // statBuffer and effect 7 starts with a duration from argument 5 (default 1); with
            // only a level, a level of 0 turns alpha off.
            case 43: {
                if (GameUtils.missCount == 0) {
                    return true;
                }
                int duration = 1;
                GameUtils.coinCount = Integer.parseInt(args[1]);
                if (args.length >= 3) {
                    GameUtils.statBuffer[0] = Integer.parseInt(args[2]);
                    GameUtils.statBuffer[1] = Integer.parseInt(args[3]);
                    GameUtils.statBuffer[2] = Integer.parseInt(args[4]);
                    if (args.length >= 6) {
                        duration = Integer.parseInt(args[5]);
                    }
                    this.effects.start(7, GameUtils.coinCount, duration);
                    return false;
                }
                if (GameUtils.coinCount == 0) {
                    super.canvas.battleState.alphaOn = false;
                }
                return false;
            }
            case 44: {
                super.canvas.battleState.setSpriteShown(Integer.parseInt(args[1]), Integer.parseInt(args[2]) != 0);
                return true;
            }
            // Packs red, green and blue into one int: 255, 128, 0 gives 0xFF8000 in the chosen
            // border colour slot.
            case 45: {
                GameUtils.borderColors[Integer.parseInt(args[1])] = (Integer.parseInt(args[2]) << 16 | Integer.parseInt(args[3]) << 8 | Integer.parseInt(args[4]));
                return true;
            }
            case 46: {
                final Mover sprite;
                if ((sprite = super.canvas.battleState.getSprite(Integer.parseInt(args[1]))) != null) {
                    sprite.faceIndex = (byte) Integer.parseInt(args[2]);
                }
                return true;
            }
            case 47: {
                this.inputLocked = (Integer.parseInt(args[1]) != 0);
                return true;
            }
            // Stops the queue; processQueue then holds it until the message box lets go.
            case 48: {
                this.waiting = true;
                return false;
            }
            case 49: {
                this.messageBox.textX = Integer.parseInt(args[1]);
                return true;
            }
            case 50: {
                this.messageBox.textY = Integer.parseInt(args[1]);
                return true;
            }
            case 51: {
                this.messageBox.maxLines = Integer.parseInt(args[1]);
                return true;
            }
            case 52: {
                this.messageBox.maxWidth = Integer.parseInt(args[1]);
                return true;
            }
            // Argument 1 enables text; argument 2 sets the outline flag and argument 3 the player
            // lock, which also makes the player use the still controller. With fewer than three
            // arguments both flags are cleared.
            case 53: {
                this.messageBox.textEnabled = (Integer.parseInt(args[1]) != 0);
                if (args.length >= 3 && args[2] != null) {
                    GameUtils.debugOutline = (Integer.parseInt(args[2]) != 0);
                }
                if (args.length >= 4 && args[3] != null) {
                    this.messageBox.lockPlayer = (Integer.parseInt(args[3]) != 0);
                    if (this.messageBox.lockPlayer) {
                        super.canvas.battleState.getSprite(0).setController(Assets.getController("still"));
                    }
                }
                if (args.length < 3) {
                    GameUtils.debugOutline = false;
                    this.messageBox.lockPlayer = false;
                }
                return false;
            }
            case 54: {
                GameUtils.turnPhase = (byte) Integer.parseInt(args[1]);
                return true;
            }
            // The index is turnPhase when the argument is %var%. With argument 2 equal to 1, an
            // index already marked in saveBuffer skips the intro. Otherwise the SMS-Intro
            // application property for that index, if present, is queued as a say at the front.
            case 55: {
                final int index;
                if (args[1].equals("%var%")) {
                    index = GameUtils.turnPhase;
                } else {
                    index = Integer.parseInt(args[1]);
                }
                if (args.length > 2 && Integer.parseInt(args[2]) == 1 && GameUtils.saveBuffer[index] == 1) {
                    return true;
                }
                try {
                    final String appProperty;
                    if ((appProperty = ((MIDlet) super.canvas.midlet).getAppProperty("SMS-Intro" + index)) != null) {
                        intro = appProperty;
                    }
                } catch (Exception ex) {
                }
                if (intro != null) {
                    this.runCommands(new String[]{"say", "-1", intro}, true);
                }
                return true;
            }
            // mapY records the result: 3 when the index is already marked, 1 after a successful
            // send and 0 when no code is set or the send fails. Argument 3, when present, decides
            // whether a success is marked and stored.
            case 56: {
                this.mapY = 3;
                boolean remember = true;
                final int index;
                if (args[1].equals("%var%")) {
                    index = GameUtils.turnPhase;
                } else {
                    index = Integer.parseInt(args[1]);
                }
                if (GameUtils.saveBuffer[index] == 0) {
                    String billingCode = null;
                    final String appProperty = ((MIDlet) super.canvas.midlet).getAppProperty("SMS-Billing-Code" + index);
                    try {
                        if (appProperty != null) {
                            billingCode = appProperty;
                        }
                    } catch (Exception ex2) {
                    }
                    if (billingCode != null) {
                        GameUtils.decodeBase64Pair(billingCode);
                        if (GameUtils.sendSms(GameUtils.decodedBody, GameUtils.decodedTitle)) {
                            if (args.length >= 4) {
                                remember = (Integer.parseInt(args[3]) == 1);
                            }
                            if (remember) {
                                GameUtils.saveBuffer[index] = 1;
                                GameUtils.syncMessageStore(true);
                            }
                            this.mapY = 1;
                        } else {
                            this.mapY = 0;
                        }
                    } else {
                        this.mapY = 0;
                    }
                }
                // On failure with argument 2 equal to 0, reset and then the message are each put
                // at the front, so the queue becomes message, reset, then the rest: the text is
                // shown before the reset runs.
                if (this.mapY == 0 && Integer.parseInt(args[2]) == 0) {
                    this.runCommands(new String[]{"reset"}, true);
                    final String failMessage;
                    if ((failMessage = ((MIDlet) super.canvas.midlet).getAppProperty("SMS-Faile")) == null) {
                        this.runCommands(new String[]{"say", "-1", "\u53d1\u9001\u77ed\u4fe1\u5931\u8d25,\u65e0\u6cd5\u7ee7\u7eed\u6e38\u620f\uff0c\u6e38\u620f\u5c06\u9000\u51fa\u3002"}, true);
                    } else {
                        this.runCommands(new String[]{"say", "-1", failMessage}, true);
                    }
                }
                return true;
            }
            // Stops the queue for the given number of updates, counted down in update.
            case 57: {
                this.delayFrames = Integer.parseInt(args[1]);
                return false;
            }
            // Command numbers with no case continue with the next command.
            default: {
                return true;
            }
        }
    }
}
