package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import code.GameProc;

/**
 * Reads the server's reply to the packet at the head of NetClient's queue. A reply is a count
 * byte followed by that many messages, each a command short and its fields:
 * <ul>
 * <li>50 byte account flag (TileCache.noValue)</li>
 * <li>90 UTF text: a notice, shown in the current screen</li>
 * <li>94 UTF text, UTF url: a newer client can be downloaded</li>
 * <li>7 UTF account, UTF password, byte n, n x (short id, UTF name, boolean open): server list</li>
 * <li>2 3 x (int id, byte level or -1, UTF name, UTF class, UTF sex, UTF camp, short n, n bytes of
 * PNG): character slots</li>
 * <li>10 unit, map: the player enters the world</li>
 * <li>11 byte n, n x unit: units come into sight</li>
 * <li>12 int id, byte n, n x byte move or act code: a unit moves or acts</li>
 * <li>13 int id: a unit leaves</li>
 * <li>14 UTF line: a chat line (name, full-width colon, text)</li>
 * <li>15 UTF text: a system line, ending in its two-digit duration</li>
 * <li>16 int id, int value, byte effect: a hit on a unit and the effect it plays</li>
 * <li>18 12 x (int skill or -1, UTF skill name, byte reach, byte aim (0 at once), byte level, int item or -1,
 * UTF item name): the hotkey pad</li>
 * <li>33 int deal id, UTF partner, int gold offered, int gold asked, 2 x 4 x (boolean filled, byte count,
 * UTF item name): the trade window, then byte 1 once the partner agrees</li>
 * <li>70 byte state (70, 71 or 72), int room id or -1, byte flow (hotkeyIndex), byte choice code or -1
 * (lastKey2), UTF text, UTF rows, UTF commands or "" (the options a row offers), byte n, n x UTF row
 * description: a choice from a unit or a room</li>
 * <li>141 byte list kind, byte page, UTF name, UTF rows, byte n, n x UTF row description, UTF commands:
 * a list (skills, items, shop, market and the like)</li>
 * <li>77 byte n, n x (UTF name, UTF description, UTF detail, byte kind, UTF arg, UTF arg): paid
 * services</li>
 * <li>78 byte n, n x UTF: the word list, oldest first</li>
 * <li>79 byte page, byte n, n x UTF: a page of words to pick from</li>
 * </ul>
 * A unit is int id, byte kind, UTF name, UTF sex, UTF camp, byte x, byte y, byte direction,
 * short life bar, short mana bar, byte look and its three part ids. A map is short columns, short
 * rows, the ground, upper and kind layers row by row, byte n and n tile sheet positions (short x,
 * short y), byte n animated pages (byte frames and their tile ids), byte n trigger cells (short x,
 * short y, short dialogue id, UTF text), short home x, short home y, byte fight rule and UTF name.
 */
public final class PacketHandler {
    /** True once a world has been received; the game screen leaves loading only then. */
    public static boolean loaded;
    /** Tiles held by the player's own looks; TileCache keeps them when it clears. */
    public static byte sequence;

    /**
     * Each message must be read to its last field, or the next command short is read from the
     * wrong place.
     */
    public static void handlePackets(DataInputStream in) throws IOException {
        // The reply answers the head of the queue, the packet sendFirst sent.
        NetClient.index = 0;
        // Done before any field is read, so a reply that throws midway has still taken its packet
        // off the queue.
        NetClient.removeCurrent();
        // Signed byte: a count above 127 reads negative and no message is handled.
        int count = in.readByte();
        for (int i = 0; i < count; i++) {
            handle(in.readShort(), in);
        }
        // A reply ends the wait it was asked with.
        if (MenuState.stateFlags[2] && (MenuState.currentState == 91 || MenuState.currentState == 92)) {
            MenuState.resumeState();
        }
    }

    /**
     * An unknown command throws, leaving the rest of the reply unread and skipping the resume in
     * handlePackets.
     */
    private static void handle(short command, DataInputStream in) throws IOException {
        switch (command) {
            case 50:
                TileCache.noValue = in.readByte();
                MenuState.resumeState();
                break;
            case 90:
                showNotice(in.readUTF());
                break;
            case 94:
                String text = in.readUTF();
                // Stored before state 94 is shown, so that state already has the link.
                GameScreen2.downloadUrl = in.readUTF();
                MenuState.showMessageState((short) 94, text + "\n");
                break;
            case 7:
                readServers(in);
                break;
            case 2:
                readSlots(in);
                break;
            case 10:
                enterWorld(in);
                break;
            case 11:
                for (int n = in.readByte(); n > 0; n--) {
                    readUnit(in);
                }
                break;
            case 12: {
                // An unknown id gives null, but its codes are still read to keep the stream in
                // step.
                GameCharacter unit = (GameCharacter) GameScreen.actors.get(new Integer(in.readInt()));
                for (int n = in.readByte(); n > 0; n--) {
                    byte code = in.readByte();
                    // The player walks by itself; of its own unit only the acts (15) are read.
                    if (unit != null && (unit != GameScreen.player || code == 15)) {
                        unit.setState(code);
                    }
                }
                break;
            }
            case 13:
                // A target that leaves is let go, as one that leaves the screen.
                if (GameScreen.actors.remove(new Integer(in.readInt())) == GameScreen.leftFrame && GameScreen.leftFrame != null) {
                    GameScreen.releaseSelection();
                    MenuState.showState((short) 100);
                }
                break;
            case 14:
                GameScreen.addRecentLine(in.readUTF());
                break;
            case 15:
                // RGB yellow.
                GameScreen.enqueueMessage(in.readUTF(), 0xffff00);
                break;
            case 16: {
                // All three fields are read even for an unknown unit.
                GameCharacter unit = (GameCharacter) GameScreen.actors.get(new Integer(in.readInt()));
                int value = in.readInt();
                byte effect = in.readByte();
                if (unit != null) {
                    unit.experience = value;
                    unit.power = 0;
                    unit.alive = true;
                    // Before SkillData is made, or for -1 and out-of-range effects, the unit keeps
                    // its current effect.
                    if (SkillData.widths != null && effect >= 0 && effect < SkillData.widths.length) {
                        unit.state = effect;
                        unit.delay = 0;
                        unit.dirty = true;
                    }
                }
                // Cleared for every hit, whether or not the unit is known.
                GameScreen.actionBusy = false;
                break;
            }
            case 18:
                // Always twelve slots. Per slot the fields land as skill id, skill name, reach,
                // aim, level, item id, item name.
                for (int k = 0; k < 12; k++) {
                    MenuState.slotItemIds[k] = in.readInt();
                    MenuState.slotNames[k] = in.readUTF();
                    MenuState.slotStates[k] = in.readByte();
                    MenuState.slotFlags[k] = in.readByte();
                    MenuState.slotLevels[k] = in.readByte();
                    MenuState.slotTargetIds[k] = in.readInt();
                    MenuState.slotDescriptions[k] = in.readUTF();
                }
                break;
            case 33:
                // The deal id is cut to a short, so ids above 32767 wrap. mapName holds the
                // partner.
                GameScreen.mapId = (short) in.readInt();
                GameScreen.mapName = in.readUTF();
                // Gold offered, then gold asked.
                GameScreen.cellValues = new int[] {in.readInt(), in.readInt()};
                // Two sides of four slots, made anew with each trade message.
                GameScreen.blockedCells = new boolean[2][4];
                GameScreen.tileData = new byte[2][4];
                GameScreen.labelRows = new String[2][4];
                for (int r = 0; r < 2; r++) {
                    for (int k = 0; k < 4; k++) {
                        GameScreen.blockedCells[r][k] = in.readBoolean();
                        GameScreen.tileData[r][k] = in.readByte();
                        GameScreen.labelRows[r][k] = in.readUTF();
                    }
                }
                // The agree byte, 1 once the partner accepts.
                GameScreen.pageState = in.readByte();
                // A later update of an open trade window refreshes it and does not show it again.
                if (MenuState.currentState != 33) {
                    MenuState.showState((short) 33);
                }
                break;
            case 70: {
                // Only 70, 71 or 72 are expected.
                short state = in.readByte();
                GameScreen.currentRoomId = in.readInt();
                GameScreen.hotkeyIndex = in.readByte();
                GameScreen.lastKey2 = in.readByte();
                String body = in.readUTF();
                String rows = in.readUTF();
                String commands = in.readUTF();
                // An empty command string becomes null: the rows offer no options. Case 141 keeps
                // "" as read.
                GameScreen.pendingCommand = commands.length() == 0 ? null : commands;
                GameScreen.descriptions = readStrings(in);
                MenuState.showTitledDialog(state, body, rows);
                break;
            }
            case 141:
                // Field order: list kind, page, list name, then the rows.
                MenuState.dialogKind = in.readByte();
                MenuState.defaultKind = in.readByte();
                MenuState.pendingHeader = in.readUTF();
                MenuState.pendingFooter = in.readUTF();
                GameScreen.descriptions = readStrings(in);
                GameScreen.pendingCommand = in.readUTF();
                MenuState.showState((short) 18);
                break;
            case 77: {
                // The count byte sizes the table; every entry is then filled in order.
                ServiceList.entries = new PlayerInfo[in.readByte()];
                StringBuffer names = new StringBuffer();
                for (int n = 0; n < ServiceList.entries.length; n++) {
                    PlayerInfo entry = new PlayerInfo();
                    entry.name = in.readUTF();
                    entry.alias = in.readUTF();
                    entry.message = in.readUTF();
                    entry.type = in.readByte();
                    entry.args[0] = in.readUTF();
                    entry.args[1] = in.readUTF();
                    ServiceList.entries[n] = entry;
                    // One name per line, trailing newline included; row n of the dialog is entry
                    // n.
                    names.append(entry.name).append("\n");
                }
                MenuState.showTitledDialog((short) 77, null, names.toString());
                break;
            }
            case 78:
                // Inserting at 0 reverses the order: a, b, c as sent give c, b, a, newest first.
                SettingsForm.wordList.removeAllElements();
                for (int n = in.readByte(); n > 0; n--) {
                    SettingsForm.wordList.insertElementAt(in.readUTF(), 0);
                }
                break;
            case 79:
                // Page is set and the list replaced before the picker opens.
                ListMenu.page = in.readByte();
                ListMenu.items.removeAllElements();
                for (int n = in.readByte(); n > 0; n--) {
                    ListMenu.items.addElement(in.readUTF());
                }
                GameProc.optionsScreen.show((byte) 11);
                break;
            default:
                throw new IOException("unknown reply " + command);
        }
    }

    /**
     * Signed count byte; 0 gives an empty array.
     */
    private static String[] readStrings(DataInputStream in) throws IOException {
        String[] strings = new String[in.readByte()];
        for (int n = 0; n < strings.length; n++) {
            strings[n] = in.readUTF();
        }
        return strings;
    }

    /**
     * State 90 before the game screen exists, 81 once it does.
     */
    private static void showNotice(String text) {
        if (GameProc.gameCanvas == null) {
            MenuState.showMessageState((short) 90, text + "\n");
        } else {
            MenuState.showMessageState((short) 81, text + "\n");
        }
    }

    private static void readServers(DataInputStream in) throws IOException {
        String account = in.readUTF();
        String password = in.readUTF();
        // An empty account keeps whatever is already stored.
        if (account.length() > 0) {
            RecordStores.saveStrings(account, password);
        }
        int n = in.readByte();
        GameScreen2 menu = GameProc.menu;
        // The three tables run in parallel: index i is the same server in each.
        menu.serverNames = new String[n];
        menu.serverIdList = new short[n];
        menu.serverOpen = new boolean[n];
        for (int i = 0; i < n; i++) {
            menu.serverIdList[i] = in.readShort();
            menu.serverNames[i] = in.readUTF();
            menu.serverOpen[i] = in.readBoolean();
        }
        // The wait is resumed before the list is shown.
        MenuState.resumeState();
        menu.showServerList();
    }

    /**
     * Always three slots. Every field is read, even for an empty slot (level -1), to keep the
     * stream in step.
     */
    private static void readSlots(DataInputStream in) throws IOException {
        GameScreen2 menu = GameProc.menu;
        menu.initState();
        menu.playerIds = new int[3];
        // These three tables are made new; levels, owned, names, classNames and avatars are
        // written in place and must already hold three entries.
        menu.modes = new String[3];
        menu.subModes = new String[3];
        for (int i = 0; i < 3; i++) {
            menu.playerIds[i] = in.readInt();
            menu.levels[i] = in.readByte();
            String name = in.readUTF();
            String className = in.readUTF();
            menu.modes[i] = in.readUTF();
            menu.subModes[i] = in.readUTF();
            byte[] png = new byte[in.readShort()];
            in.readFully(png);
            menu.owned[i] = menu.levels[i] != -1;
            if (menu.owned[i]) {
                menu.names[i] = name;
                menu.classNames[i] = className;
                // Only an owned slot decodes its picture; bad PNG bytes throw.
                menu.avatars[i] = Image.createImage(png, 0, png.length);
            }
        }
        MenuState.resumeState();
        menu.screenState = 2;
        MenuState.showState((short) 2);
        GameProc.display.setCurrent(menu);
    }

    private static void enterWorld(DataInputStream in) throws IOException {
        // Held false while the world is rebuilt, so the game screen stays in loading until the
        // end.
        loaded = false;
        GameScreen.actors.clear();
        // The player is always a new object, never looked up by id.
        GameScreen.player = new PlayerEntity();
        readUnit(in, GameScreen.player);
        // Taken after the player's looks are loaded: if lastIndex is 6, tiles 0-6 are the player's
        // and sequence is 7.
        sequence = (byte) (TileCache.lastIndex + 1);
        readMap(in);
        // Centred on the player's cell only once the new map is in place.
        GameScreen.centerCamera(GameScreen.player.row, GameScreen.player.column);
        GameScreen.gameState = 10;
        GameScreen.subState = 2;
        GameScreen.paused = false;
        if (GameProc.gameCanvas == null) {
            GameProc.gameCanvas = new GameScreen();
        }
        GameScreen.selectedSlot = 88;
        // Set only after map, player and screen are ready, and before the screen is shown.
        loaded = true;
        GameProc.showGameCanvas();
        if (GameProc.menu != null) {
            GameProc.menu.releaseResources();
        }
    }

    /**
     * An existing unit of the same kind is updated in place; a new unit, or one whose kind
     * changed, gets a fresh object, and any kind but 1 or 2 is a plain character.
     */
    private static GameCharacter readUnit(DataInputStream in) throws IOException {
        int id = in.readInt();
        byte kind = in.readByte();
        GameCharacter unit = (GameCharacter) GameScreen.actors.get(new Integer(id));
        if (unit == null || unit.kind != kind) {
            unit = kind == 1 ? new PlayerEntity() : kind == 2 ? (GameCharacter) new AiEntity() : new StartupState();
        }
        readFields(in, id, unit);
        return unit;
    }

    /**
     * The player's variant: the kind byte is skipped and the given object is used whatever it is.
     */
    private static void readUnit(DataInputStream in, GameCharacter unit) throws IOException {
        int id = in.readInt();
        in.readByte();
        readFields(in, id, unit);
    }

    private static void readFields(DataInputStream in, int id, GameCharacter unit) throws IOException {
        unit.targetId = id;
        unit.name = in.readUTF();
        // Wire order is name, sex, camp.
        unit.text = in.readUTF();
        unit.description = in.readUTF();
        byte x = in.readByte();
        byte y = in.readByte();
        byte direction = in.readByte();
        unit.rank = in.readShort();
        unit.grade = in.readShort();
        unit.level = in.readByte();
        byte group = in.readByte();
        byte frame = in.readByte();
        byte subFrame = in.readByte();
        short size = GameBoard.tileSize;
        // For a 16-pixel cell the sample points are 2, 8 and 13 on each axis.
        unit.leftX = 2;
        unit.centerX = (short) (size / 2);
        unit.rightX = (short) (size - 3);
        unit.topY = 2;
        unit.centerY = (short) (size / 2);
        unit.bottomY = (short) (size - 3);
        // Offset equal to the left and top sample points, so placeAt puts the unit at its cell's
        // corner pixel.
        unit.offsetX = unit.leftX;
        unit.offsetY = unit.topY;
        unit.placeAt(x, y, direction);
        // One look file per look id: look 3 reads "/look3.dat".
        TileCache.loadSlot("/look" + unit.level + ".dat", unit.level, null);
        // -99 keeps the look's own part, as in TileCache.buildFrames.
        if (group != -99) TileCache.ensureTile(group, null);
        if (frame != -99) TileCache.ensureTile(frame, null);
        if (subFrame != -99) TileCache.ensureTile(subFrame, null);
        // Loads tile info for each id in use that is not loaded yet; -100 marks an empty slot.
        for (int k = 0; k < TileCache.imageIds.length; k++) {
            if (TileCache.imageIds[k] != -100 && !TileCache.imageUsed[k]) {
                GameProc.mainScreen.loadTileInfo(TileCache.imageIds[k], null);
            }
        }
        // Frames are built only after every tile they use is loaded.
        GameProc.mainScreen.buildFrames(unit, unit.level, group, frame, subFrame);
        // Replaces any unit held under the same id.
        GameScreen.actors.put(new Integer(id), unit);
    }

    private static void readMap(DataInputStream in) throws IOException {
        short cols = in.readShort();
        short rows = in.readShort();
        GameBoard.mapCols = cols;
        GameBoard.mapRows = rows;
        // A short holds at most 2047 cells of 16 pixels before it wraps.
        GameBoard.mapPixelWidth = (short) (cols * GameBoard.tileSize);
        GameBoard.mapPixelHeight = (short) (rows * GameBoard.tileSize);
        // Layers come row by row and are kept [row][col].
        GameBoard.mapA = readLayer(in, rows, cols);
        GameBoard.mapB = readLayer(in, rows, cols);
        GameBoard.mapC = readLayer(in, rows, cols);
        // Signed count byte of tile sheet positions.
        GameBoard.tileMap = new short[in.readByte()][2];
        for (int t = 0; t < GameBoard.tileMap.length; t++) {
            GameBoard.tileMap[t][0] = in.readShort();
            GameBoard.tileMap[t][1] = in.readShort();
        }
        GameBoard.playerCount = in.readByte();
        GameBoard.pageTable = new byte[GameBoard.playerCount][];
        GameBoard.byteBuffer = new byte[GameBoard.playerCount];
        GameBoard.tempBuffer = new byte[GameBoard.playerCount];
        for (int p = 0; p < GameBoard.playerCount; p++) {
            GameBoard.pageTable[p] = new byte[in.readByte()];
            in.readFully(GameBoard.pageTable[p]);
            GameBoard.byteBuffer[p] = (byte) (GameBoard.pageTable[p].length - 1);
        }
        GameBoard.gameMode = in.readByte();
        GameBoard.cellMap = new short[GameBoard.gameMode][3];
        // Emptied so no dialogue of the previous map remains; a repeated dialogue id keeps the
        // last text read.
        GameBoard.cache.clear();
        for (int c = 0; c < GameBoard.gameMode; c++) {
            GameBoard.cellMap[c][0] = in.readShort();
            GameBoard.cellMap[c][1] = in.readShort();
            GameBoard.cellMap[c][2] = in.readShort();
            GameBoard.cache.put(new Integer(GameBoard.cellMap[c][2]), in.readUTF());
        }
        GameBoard.homeX = in.readShort();
        GameBoard.homeY = in.readShort();
        GameBoard.mode = in.readByte();
        GameBoard.versionText = in.readUTF();
        // Loaded only after every map field has been read.
        GameBoard.bgImage = ResourceLoader.getInstance().loadImage("tile.png", "/ingame.pkg");
        // TiledLayer takes columns first, and setCell takes column then row.
        GameScreen.mapLayer = new TiledLayer(cols, rows, GameBoard.bgImage, GameBoard.tileSize, GameBoard.tileSize);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // TiledLayer counts tiles from 1 and uses 0 for empty, so ground -1 becomes 0 and
                // tile 0 becomes 1.
                GameScreen.mapLayer.setCell(c, r, GameBoard.mapA[r][c] + 1);
            }
        }
    }

    /**
     * Reads rows times cols bytes, one row after another.
     */
    private static byte[][] readLayer(DataInputStream in, short rows, short cols) throws IOException {
        byte[][] layer = new byte[rows][cols];
        for (int r = 0; r < rows; r++) {
            in.readFully(layer[r]);
        }
        return layer;
    }
}
