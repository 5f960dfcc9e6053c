package unnamed;

/**
 * An item, skill or menu entry. For items and skills the id also tells the battle target: after
 * taking 20 off a skill id, 1 and 3 mean the whole party, 5 every enemy, above 3 the enemy side,
 * and id % 4 above 1 a knocked-out member. Types 0 to 5 are usable, 10 to 14 the five equipment
 * slots, 20 skills, 30 key items. stats: 0 HP, 1 MP, 2 MP cost, 6 to 9 equipment bonuses, 50 and
 * 51 the double gold and exp marks.
 */
public final class Item {
    public short id;
    public byte type;
    public String name;
    public String description;
    public int price;
    public short[] stats;
    /** restrictions[1] is the job allowed to wear it, 0 for any. */
    public short[] restrictions;
    public short[] iconIds;
    public short[] triggers;
    public int useFlags;
    public int targetPage;
    public int count;
    public int equippedCount;

    public Item(int id, byte type, String name, String description, int price, short[] stats, short[] restrictions) {
        this.id = (short) id;
        this.type = type;
        this.name = name;
        this.description = description;
        this.price = price;
        // A missing stats array becomes 52 zeros, so every index up to 51 reads 0.
        this.stats = stats == null ? new short[52] : stats;
        // A missing restrictions array becomes zeros, so restrictions[1] is 0, meaning any job.
        this.restrictions = restrictions == null ? new short[2] : restrictions;
    }
}
