package unnamed;

/**
 * One record of property.bin: a party member or an enemy. imageIds[0] is the portrait
 * (/system/4_N.png and /system/17_N.png), imageIds[1] the battle sprite (/battle/N.png). stats
 * are level, exp, max HP, HP, max MP, MP, attack, defence, magic, speed, 0, gold, then the rest.
 */
public final class StageInfo {
    public int id;
    public String name;
    public byte job;
    public byte kind;
    public short[] imageIds;
    public short[] stats;
    public short[] skills;
    public short[] drops;

    /**
     * The arrays are stored as passed, so later changes through the caller's references show here.
     */
    public StageInfo(int id, String name, byte job, byte kind, short[] imageIds, short[] stats, short[] skills, short[] drops) {
        this.id = id;
        this.name = name;
        this.job = job;
        this.kind = kind;
        this.imageIds = imageIds;
        this.stats = stats;
        this.skills = skills;
        this.drops = drops;
    }
}
