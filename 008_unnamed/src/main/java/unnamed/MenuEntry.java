package unnamed;

import java.io.InputStream;

/**
 * One entry of the menu tree the server sends (record "0"): label shown in lists, title of the
 * page it opens, text shown in pop-up menus, flags and the keys (indices) of its children.
 * Stream form: label, title, text (SaveFile strings), flags (4 bytes), key count (2 bytes), then
 * each key (2 bytes).
 */
public final class MenuEntry {

	public String label;

	public String title;

	public String text;

	public int flags;

	public char[] keys;

	/**
	 * Title and text start as the label; readFrom then overwrites both from the stream.
	 */
	public MenuEntry(String label, int flags, char[] keys) {
		this.label = label;
		this.title = label;
		this.text = label;
		this.flags = flags;
		this.keys = keys;
	}

	public static MenuEntry readFrom(InputStream in) throws Exception {
		MenuEntry entry = new MenuEntry(SaveFile.readString(in), 0, null);
		entry.title = SaveFile.readString(in);
		entry.text = SaveFile.readString(in);
		entry.flags = SaveFile.readSizedInt(in, 4);
		int count = SaveFile.readSizedInt(in, 2);
		// A count of zero leaves keys null, which childCount reports as 0.
		if (count > 0) {
			entry.keys = new char[count];
			for (int i = 0; i < count; i++)
				entry.keys[i] = (char) SaveFile.readSizedInt(in, 2);
		}
		return entry;
	}

	/**
	 * The keys array is duplicated, so changing the copy's children never touches this entry.
	 */
	public final MenuEntry copy() {
		MenuEntry entry = new MenuEntry(this.label, this.flags, null);
		entry.title = this.title;
		entry.text = this.text;
		if (this.keys != null) {
			entry.keys = new char[this.keys.length];
			System.arraycopy(this.keys, 0, entry.keys, 0, this.keys.length);
		}
		return entry;
	}

	/**
	 * Null keys count as no children.
	 */
	public final int childCount() {
		return this.keys == null ? 0 : this.keys.length;
	}

	/** A pop-up group: its children make up the chart's '*' menu. */
	public final boolean isActive() {
		return (this.flags & KeypadScreen.FLAG_POPUP) != 0;
	}

	public final int getValue(int mask) {
		return this.flags & mask;
	}

	public final int getFlags(int mask) {
		return this.flags & mask;
	}

	public final int hasFlag(int mask) {
		return this.flags & mask;
	}
}
