/*
 * Keeps the game's static registries: fonts, animations and handlers by string key, and item
 * definitions, triggers, items and owned items by int id. Loaders read a count followed by records
 * from a DataInputStream, clear their table first, and keep whatever was read before a read error.
 * Trigger enabled flags and owned item counts and levels are saved and restored through matching
 * write and read pairs, and restoring needs the base tables loaded first. Every int lookup reuses
 * the single shared lookupKey, while each stored entry gets its own new IntKey so later lookups
 * cannot change it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameData {
	private static Hashtable fonts = new Hashtable();
	private static Hashtable animations = new Hashtable();
	private static Hashtable handlers = new Hashtable();
	private static Hashtable items = new Hashtable();
	private static Hashtable itemDefs = new Hashtable();
	private static Hashtable triggers = new Hashtable(179);
	/**
	 * Holds the same Item objects as items, so counts and levels live on those shared objects.
	 */
	private static Hashtable ownedItems = new Hashtable();
	/**
	 * A mutable key reused for every lookup so that no IntKey is created per query; it is never
	 * stored in a table.
	 */
	private static IntKey lookupKey = new IntKey();

	public static Sprite getFont(String name) {
		return (Sprite)fonts.get(name);
	}

	/**
	 * The number after the first underscore in key picks the resource index, so "font_2" opens
	 * index 2, and a key without an underscore opens resource as given; a key already present is
	 * not reloaded.
	 */
	public static void loadFont(String resource, String key) {
		if (!fonts.containsKey(key)) {
			GameUtil.openResource(resource, GameUtil.parseSuffixNumber(key));
			// Sprite reads from the stream that GameUtil.openResource just opened, and the shared
			// stream is cleared afterwards.
			fonts.put(key, new Sprite(GameUtil.dataStream, GameUtil.currentIndex));
			GameUtil.dataStream = null;
		}
	}

	public static void loadScaledFont(String resource, String key, int width, int height) {
		if (!fonts.containsKey(key)) {
			GameUtil.openResource(resource, GameUtil.parseSuffixNumber(key));
			fonts.put(key, new Sprite(GameUtil.dataStream, GameUtil.currentIndex, width, height));
			GameUtil.dataStream = null;
		}
	}

	public static void loadFontWithSpacing(String resource, String key, int spacing) {
		if (!fonts.containsKey(key)) {
			GameUtil.openResource(resource, GameUtil.parseSuffixNumber(key));
			fonts.put(key, new Sprite(GameUtil.dataStream, GameUtil.currentIndex, spacing));
			GameUtil.dataStream = null;
		}
	}

	public static void removeFont(String key) {
		fonts.remove(key);
	}

	public static PatternLoader getAnimation(String key) {
		return (PatternLoader)animations.get(key);
	}

	/**
	 * The first animation registered under a key stays, and later ones with the same key are
	 * ignored.
	 */
	public static void addAnimation(String key, PatternLoader animation) {
		if (!animations.containsKey(key)) {
			animations.put(key, animation);
		}
	}

	public static TileMover getHandler(String key) {
		return (TileMover)handlers.get(key);
	}

	/**
	 * As with addAnimation, the first handler for a key wins.
	 */
	public static void addHandler(String key, TileMover handler) {
		if (!handlers.containsKey(key)) {
			handlers.put(key, handler);
		}
	}

	public static ItemDef getItemDef(int id) {
		lookupKey.value = id;
		return (ItemDef)itemDefs.get(lookupKey);
	}

	/**
	 * Each record is an int id, a name string and four short lists as read by
	 * GameUtil.readShortArray; a read error stops the load and keeps the earlier records.
	 */
	public static void loadItemDefs(DataInputStream stream) {
		itemDefs.clear();

		try {
			int count = stream.readInt();

			for(int i = 0; i < count; ++i) {
				int id = stream.readInt();
				String name = GameUtil.readString(stream);
				short[] list1 = GameUtil.readShortArray(stream);
				short[] list2 = GameUtil.readShortArray(stream);
				short[] list3 = GameUtil.readShortArray(stream);
				short[] list4 = GameUtil.readShortArray(stream);
				itemDefs.put(new IntKey(id), new ItemDef(name, list1, list2, list3, list4));
			}
		} catch (IOException e) {
		}

	}

	/**
	 * Each record is an int id, a visible flag, an enabled flag and a string table from
	 * GameUtil.readStringArray, which may be null.
	 */
	public static void loadTriggers(DataInputStream stream) {
		triggers.clear();

		try {
			int count = stream.readInt();

			for(int i = 0; i < count; ++i) {
				int id = stream.readInt();
				IntKey key = new IntKey(id);
				boolean visible = stream.readBoolean();
				boolean enabled = stream.readBoolean();
				Object[] data = GameUtil.readStringArray(stream);
				triggers.put(key, new Option(id, visible, enabled, data));
			}
		} catch (IOException e) {
		}

	}

	/**
	 * Writes the count, then the id and enabled flag of each trigger in Hashtable order;
	 * loadTriggerStates reads this same layout.
	 */
	public static void saveTriggers(DataOutputStream stream) {
		try {
			Enumeration enumeration = triggers.elements();
			stream.writeInt(triggers.size());

			while(enumeration.hasMoreElements()) {
				Option option = (Option)enumeration.nextElement();
				stream.writeInt(option.key);
				stream.writeBoolean(option.enabled);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Only updates triggers already loaded by loadTriggers; an id missing from the table throws
	 * inside the loop, and the swallowed exception ends the restore there.
	 */
	public static void loadTriggerStates(DataInputStream stream) {
		try {
			int count = stream.readInt();

			for(int i = 0; i < count; ++i) {
				lookupKey.value = stream.readInt();
				Option option;
				(option = (Option)triggers.get(lookupKey)).enabled = stream.readBoolean();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Visible triggers flip between enabled and disabled, while a hidden trigger can only be
	 * switched on, once. Returns the trigger's data, or null for an unknown id or for a hidden
	 * trigger that is already enabled, leaving its state unchanged.
	 */
	public static Object[] toggleTrigger(int id) {
		lookupKey.value = id;
		Option option;
		if ((option = (Option)triggers.get(lookupKey)) != null && (option.visible || !option.enabled)) {
			Option target;
			boolean newState;
			if (!option.visible) {
				target = option;
				newState = true;
			} else {
				target = option;
				if (option.enabled) {
					newState = false;
				} else {
					newState = true;
				}
			}

			target.enabled = newState;
			return option.data;
		} else {
			return null;
		}
	}

	/**
	 * An unknown id counts as inactive.
	 */
	public static boolean isTriggerActive(int id) {
		lookupKey.value = id;
		Option option;
		return (option = (Option)triggers.get(lookupKey)) != null?option.enabled:false;
	}

	public static Item getItem(int id) {
		lookupKey.value = id;
		return (Item)items.get(lookupKey);
	}

	/**
	 * The id list ends at its first id of zero or less; every id before that must exist in items.
	 */
	public static void collectItems(short[] ids, Vector list, int group) {
		list.removeAllElements();

		for(int i = 0; i < ids.length && ids[i] > 0; ++i) {
			// getItem returns the stored Item, so the group tag is set on the shared object
			// itself.
			Item item;
			(item = getItem(ids[i])).targetIndex = (byte)group;
			list.addElement(item);
		}

	}

	/**
	 * Each record is an int id, a byte code, name and description strings, a short cost and two
	 * short lists; any failure stops the load and keeps the earlier items.
	 */
	public static void loadItems(DataInputStream stream) {
		items.clear();

		try {
			int count = stream.readInt();

			for(int i = 0; i < count; ++i) {
				int id = stream.readInt();
				byte code = stream.readByte();
				String name = GameUtil.readString(stream);
				String description = GameUtil.readString(stream);
				short cost = stream.readShort();
				short[] list1 = GameUtil.readShortArray(stream);
				short[] list2 = GameUtil.readShortArray(stream);
				items.put(new IntKey(id), new Item(id, code, name, description, cost, list1, list2));
			}
		} catch (Exception e) {
		}

	}

	/**
	 * An id becomes active on its first positive delta with count and level reset; dropping below
	 * 1 removes it. The id must be a loaded item.
	 */
	public static void adjustItemCount(int id, int delta) {
		// getItem sets lookupKey to this same id, so the containsKey and remove calls below use
		// it.
		lookupKey.value = id;
		Item item = getItem(id);
		if (!ownedItems.containsKey(lookupKey) && delta > 0) {
			item.count = 0;
			item.level = 0;
			ownedItems.put(new IntKey(id), item);
		}

		// Example: for an item not yet owned, delta 3 adds it with count 3; a later delta -5 gives
		// -2, which is reset to 0 and removed.
		item.count += delta;
		if (item.count < 1) {
			item.count = 0;
			ownedItems.remove(lookupKey);
		}

	}

	/**
	 * The count is read from the owned table, so an item that is not owned fails even for a count
	 * of 0 or less.
	 */
	public static boolean hasItemCount(int id, int count) {
		lookupKey.value = id;
		Item item;
		return ownedItems.containsKey(lookupKey) && (item = (Item)ownedItems.get(lookupKey)).count >= count;
	}

	/**
	 * Matches items by code, not id, and tags each match with the given group.
	 */
	public static void collectOwnedItems(short[] ids, Vector list, int group) {
		list.removeAllElements();
		Enumeration enumeration = ownedItems.elements();

		while(enumeration.hasMoreElements()) {
			Item item = (Item)enumeration.nextElement();

			// Each owned item is added at most once, on its first matching code.
			for(int i = 0; i < ids.length; ++i) {
				if (item.code == ids[i]) {
					item.targetIndex = (byte)group;
					list.addElement(item);
					break;
				}
			}
		}

	}

	/**
	 * Count and level each go out as one byte; loadOwnedItems reads them back as signed bytes, so
	 * they round-trip only within -128..127.
	 */
	public static void saveOwnedItems(DataOutputStream stream) {
		try {
			stream.writeInt(ownedItems.size());
			Enumeration enumeration = ownedItems.elements();

			while(enumeration.hasMoreElements()) {
				Item item = (Item)enumeration.nextElement();
				stream.writeInt(item.id);
				stream.writeByte(item.count);
				stream.writeByte(item.level);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Items must already be loaded, since entries are looked up by id to restore count and level.
	 */
	public static void loadOwnedItems(DataInputStream stream) {
		ownedItems.clear();

		try {
			int count = stream.readInt();

			for(int i = 0; i < count; ++i) {
				int id = stream.readInt();
				// getItem supplies the shared Item, so the restored count and level land on the
				// objects in items.
				Item item;
				(item = getItem(id)).count = stream.readByte();
				item.level = stream.readByte();
				ownedItems.put(new IntKey(item.id), item);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Empties every registry, including owned items and trigger states, so fonts and data must be
	 * loaded again.
	 */
	public static void clearAll() {
		fonts.clear();
		animations.clear();
		handlers.clear();
		items.clear();
		itemDefs.clear();
		triggers.clear();
		ownedItems.clear();
	}
}
