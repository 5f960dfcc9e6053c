package unnamed;

/**
 * One fighter entry of property.bin, read by Fighter's constructor.
 */
public final class ItemDef {
	public String name;
	/** [0] sprite number, [1] class, then the base value of each skill slot */
	public short[] stats;
	/** status index and turns pairs */
	public short[] statusInit;
	/** skill ids (heroes) or action list (enemies, 0 = attack) */
	public short[] itemInit;
	/** drop item id and percent pairs */
	public short[] orderInit;

	/**
	 * The arrays are kept as given, not copied, so whatever changes them changes this entry.
	 */
	public ItemDef(String name, short[] stats, short[] statusInit, short[] itemInit, short[] orderInit) {
		this.name = name;
		this.stats = stats;
		this.statusInit = statusInit;
		this.itemInit = itemInit;
		this.orderInit = orderInit;
	}
}
