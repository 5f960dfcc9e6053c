/*
 * Keeps the game's shared lookup tables in static fields, so every screen reads and changes the
 * same state. Images are cached as Sprites under keys like "dir_N". The property, item and event
 * tables are filled from streams, and each load empties its table first. Item counts live on the
 * Item objects themselves, and the inventory save reads and writes those counts. getEvent marks an
 * event's flag each time that event is fetched, so reading an event also records it for saving.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Shared registries: the image cache (a key "dir_N" loads /dir/N.png), the property, item and
 * event tables read from property.bin, item.bin and event.bin, the inventory (each Item's count),
 * the event flags and the movement controllers and animations by name.
 */
public final class Assets {
    private static Hashtable sprites = new Hashtable();
    private static Hashtable registry = new Hashtable();
    private static Hashtable properties = new Hashtable();
    private static Hashtable items = new Hashtable();
    private static Hashtable events = new Hashtable();
    /**
     * One key object serves every lookup in properties, items and events: its value is set to the
     * id just before each get.
     */
    private static IntKey lookupKey = new IntKey();
    /** Set to 1 once the event with that id has run; saved with the game. */
    public static byte[] flags = new byte[256];

    public static Image getImage(String path) throws IOException {
        return Image.createImage(path);
    }

    public static Sprite get(String key) {
        return key == null ? null : (Sprite) sprites.get(key);
    }

    public static Sprite getSprite(String key) {
        return get(key);
    }

    public static void put(Image image, String key) {
        if (image != null) {
            sprites.put(key, new Sprite(image, 0, 0));
        }
    }

    public static void putImage(Image image, String key) {
        put(image, key);
    }

    public static void remove(String key) {
        if (key != null) {
            sprites.remove(key);
        }
    }

    public static void unload(String key) {
        remove(key);
    }

    public static void release(String key) {
        remove(key);
    }

    /** frames above 0 lie side by side, below 0 one above the other. */
    public static void load(String key, int frames) {
        if (!sprites.containsKey(key)) {
            // The number after the first '_' in the key picks the file, so "mappic_3" asks
            // findPngPath for number 3. A key already cached is never loaded again. If the image
            // fails to load, nothing is cached and get returns null.
            Image image = GameUtils.loadImage(GameUtils.findPngPath(key, Integer.parseInt(key.substring(key.indexOf('_') + 1))));
            if (image != null) {
                // With frames 4 and a 96-pixel-wide image, each frame is 24 wide. frames 0 is
                // treated as 1, so the whole width is one frame. With frames -3 and a
                // 72-pixel-tall image, each frame is 24 high.
                sprites.put(key, frames >= 0 ? new Sprite(image, image.getWidth() / Math.max(1, frames), 0) : new Sprite(image, 0, image.getHeight() / -frames));
            }
        }
    }

    public static void load(String key) {
        load(key, 1);
    }

    public static void load(String key, int frameWidth, int frameHeight) {
        if (!sprites.containsKey(key)) {
            Image image = GameUtils.loadImage(GameUtils.findPngPath(key, Integer.parseInt(key.substring(key.indexOf('_') + 1))));
            if (image != null) {
                sprites.put(key, new Sprite(image, frameWidth, frameHeight));
            }
        }
    }

    public static void loadStatic(String key) {
        load(key, 1);
    }

    public static void loadFrames(String key, int frames) {
        load(key, frames);
    }

    public static void loadTiles(String key, int frameWidth, int frameHeight) {
        load(key, frameWidth, frameHeight);
    }

    public static Sprite loadSprite(String key) {
        load(key, 1);
        return get(key);
    }

    public static Sprite loadSprite(String key, int frames) {
        load(key, frames);
        return get(key);
    }

    public static void register(String name, Object handler) {
        registry.put(name, handler);
    }

    public static MoveController getController(String name) {
        return (MoveController) registry.get(name);
    }

    public static ActionScript getActionScript(String name) {
        return (ActionScript) registry.get(name);
    }

    /** Records: id, name, job, kind, image ids, stats, skills, drops (item id, percent pairs). */
    public static void loadProperties(DataInputStream in) {
        properties.clear();
        try {
            // An IOException ends the loop without an error, and the records read before it stay
            // in the table.
            for (int count = in.readInt(), i = 0; i < count; ++i) {
                int id = in.readInt();
                properties.put(new IntKey(id), new StageInfo(id, GameUtils.readUtf(in), in.readByte(), in.readByte(), GameUtils.readShortArray(in), GameUtils.readShortArray(in), GameUtils.readShortArray(in), GameUtils.readShortArray(in)));
            }
        } catch (IOException e) {
        }
    }

    public static StageInfo getStageInfo(int id) {
        lookupKey.value = id;
        return (StageInfo) properties.get(lookupKey);
    }

    /**
     * Records: id, type, name, description, price, stats as "index value" pairs, restrictions,
     * icon ids, shop triggers, use flags.
     */
    public static void loadItems(DataInputStream in) {
        items.clear();
        try {
            for (int count = in.readInt(), i = 0; i < count; ++i) {
                int id = in.readInt();
                byte type = in.readByte();
                String name = GameUtils.readUtf(in);
                String description = GameUtils.readUtf(in);
                int price = in.readInt();
                short[] pairs = GameUtils.readShortArray(in);
                // Stat indexes in the file must be below 52. With pairs {0, 50, 6, 3}, stats[0]
                // becomes 50 and stats[6] becomes 3. A trailing unpaired value is skipped.
                short[] stats = new short[52];
                for (int j = 0; pairs != null && j + 1 < pairs.length; j += 2) {
                    stats[pairs[j]] = pairs[j + 1];
                }
                // The restrictions array is read here, and the reads that follow must keep the
                // file's field order.
                Item item = new Item(id, type, name, description == null ? "" : description, price, stats, GameUtils.readShortArray(in));
                item.iconIds = GameUtils.readShortArray(in);
                item.triggers = GameUtils.readShortArray(in);
                item.useFlags = in.readByte();
                items.put(new IntKey(id), item);
            }
        } catch (IOException e) {
        }
    }

    public static Item getItem(int id) {
        lookupKey.value = id;
        return (Item) items.get(lookupKey);
    }

    /** Records: id and a script of commands split by ';' and words split by ' '. */
    public static void loadEvents(DataInputStream in) {
        events.clear();
        try {
            for (int count = in.readInt(), i = 0; i < count; ++i) {
                int id = in.readInt();
                events.put(new IntKey(id), GameUtils.readSplitRecord(in));
            }
        } catch (IOException e) {
        }
    }

    public static Object[] getEvent(int id) {
        // Fetching an event marks it as run before the lookup, even when no event has that id. Ids
        // outside 0 to 255 are not flagged.
        if (id >= 0 && id < flags.length) {
            flags[id] = 1;
        }
        lookupKey.value = id;
        return (Object[]) events.get(lookupKey);
    }

    public static void addItem(int id, int amount) {
        Item item = getItem(id);
        if (item != null) {
            // The count never goes below 0: a count of 2 with amount -5 ends at 0. Unknown ids are
            // ignored.
            item.count = Math.max(0, item.count + amount);
        }
    }

    public static void grant(int id, int amount) {
        addItem(id, amount);
    }

    /** True, changing nothing, when the bag would hold more than 99. */
    public static boolean adjustItem(int id, int amount) {
        Item item = getItem(id);
        // Also returns true for an unknown id. With a count of 98, adding 2 gives 100, so this
        // returns true and the count stays 98.
        if (item == null || item.count + amount > 99) {
            return true;
        }
        addItem(id, amount);
        return false;
    }

    /** Fills list with the owned items of the given types, each leading to page targetPage. */
    public static void collectItems(short[] types, Vector list, int targetPage) {
        list.removeAllElements();
        // Only ids 0 to 999 are scanned, in ascending order, and only items with a positive count
        // are listed. The break adds each item at most once, even if its type appears twice in
        // types.
        for (int i = 0; i < 1000; ++i) {
            Item item = getItem(i);
            if (item == null || item.count <= 0) {
                continue;
            }
            for (int j = 0; j < types.length; ++j) {
                if (item.type == types[j]) {
                    // targetPage is written onto the shared Item object, so it stays set for every
                    // other holder of that item.
                    item.targetPage = targetPage;
                    list.addElement(item);
                    break;
                }
            }
        }
    }

    public static void fillInventoryList(short[] types, Vector list, int targetPage) {
        collectItems(types, list, targetPage);
    }

    public static void filterByTypes(short[] types, Vector list, int targetPage) {
        collectItems(types, list, targetPage);
    }

    /** Fills list with the skills whose ids are given; ids of 0 are empty slots. */
    public static void fillList(short[] ids, Vector list, int targetPage) {
        list.removeAllElements();
        for (int i = 0; i < ids.length; ++i) {
            Item item;
            // The same id listed twice adds the same Item object twice.
            if (ids[i] != 0 && (item = getItem(ids[i])) != null) {
                item.targetPage = targetPage;
                list.addElement(item);
            }
        }
    }

    public static void writeInventory(DataOutputStream out) throws IOException {
        for (int i = 0; i < 1000; ++i) {
            Item item = getItem(i);
            if (item != null && item.count > 0) {
                // Each record is a short id, a byte count and a byte equipped count. A short -1
                // ends the list, and readInventory depends on that marker.
                out.writeShort(i);
                out.writeByte(item.count);
                out.writeByte(item.equippedCount);
            }
        }
        out.writeShort(-1);
    }

    public static void readInventory(DataInputStream in) throws IOException {
        // Every count is zeroed first, so an item missing from the save ends with none.
        for (int i = 0; i < 1000; ++i) {
            Item item = getItem(i);
            if (item != null) {
                item.count = 0;
                item.equippedCount = 0;
            }
        }
        for (int id = in.readShort(); id != -1; id = in.readShort()) {
            Item item = getItem(id);
            item.count = in.readByte();
            item.equippedCount = in.readByte();
        }
    }

    public static void writeFlags(DataOutputStream out) throws IOException {
        out.write(flags);
    }

    public static void readFlags(DataInputStream in) throws IOException {
        // Needs exactly 256 bytes, the length of flags, in the stream.
        in.readFully(flags);
    }
}
