package unnamed;

/**
 * One entry of item.bin: a usable item, a piece of equipment or a skill. The same objects also
 * serve as plain menu rows (see GameUtil.fillUnitList).
 */
public final class Item {
	public int id;
	/** item kind: 0-3 usable, 10-14 equipment slots, 20 and up skills */
	public byte code;
	public String name;
	public String description;
	public short price;
	/** [0] icon, [1] class or effect id, then amounts (usable items, skills) or slot/amount/field triples (equipment) */
	public short[] params;
	/** status index, value, turns triples */
	public short[] statusEffects;
	/** number held */
	public int count;
	public int level;
	/** number of the held ones that are equipped */
	public int max;
	/** menu list opened when this row is selected, or -1 for none */
	public int targetIndex;

	/**
	 * The arrays are kept as given, not copied. count, level, max and targetIndex start at 0 until
	 * a caller sets them.
	 */
	public Item(int id, byte code, String name, String description, short price, short[] params, short[] statusEffects) {
		this.id = id;
		this.code = code;
		this.name = name;
		this.description = description;
		this.price = price;
		this.params = params;
		this.statusEffects = statusEffects;
	}
}
