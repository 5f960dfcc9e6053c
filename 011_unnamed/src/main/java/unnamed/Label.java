package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A party member or an enemy, built from its property.bin record. getStat(i, 0) is the current
 * value of stat i (stats[i]); getStat(i, 3) the maximum for HP (2) and MP (4), and the equipment
 * bonus for attack, defence, magic and speed (6 to 9). absent means knocked out, dead that the
 * unit has left the battle.
 */
public final class Label {
    public int id;
    public String name;
    public byte job;
    public byte kind;
    public boolean state;
    public int[] stats = new int[52];
    private int[] maxima = new int[52];
    public short[] equipment = new short[5];
    public short[] skills;
    public short[] drops;
    public String sprite;
    public String iconKey;
    public boolean absent;
    public boolean dead;
    public boolean active;
    public boolean counted;
    public boolean dirty;
    public boolean highlighted;
    public boolean selected;
    public boolean moving;
    public int state2;
    public int actionState;
    public int hitCount;
    public int slot;
    public int skillIndex;
    public int targetPage;
    public int x;
    public int y;
    private int ticks;

    public Label(int id, boolean enemy) {
        this.id = id;
        // state true marks the enemy side in act and paint.
        this.state = enemy;
        StageInfo info = Assets.getStageInfo(id);
        this.name = info.name;
        this.job = info.job;
        this.kind = info.kind;
        for (int i = 0; i < info.stats.length && i < this.stats.length; ++i) {
            this.stats[i] = info.stats[i];
        }
        // Only the maxima for 2 and 4 come from the record. The others stay 0 until equipment adds
        // bonuses.
        this.maxima[2] = this.stats[2];
        this.maxima[4] = this.stats[4];
        // Party members always get 8 skill slots, cut or padded with 0, while enemies keep the
        // record's count. read depends on this length.
        this.skills = new short[enemy ? info.skills.length : 8];
        System.arraycopy(info.skills, 0, this.skills, 0, Math.min(info.skills.length, this.skills.length));
        this.drops = info.drops;
        this.sprite = "battle_" + info.imageIds[1];
        this.iconKey = null;
    }

    public final int getStat(int stat, int part) {
        return part == 0 ? this.stats[stat] : this.maxima[stat];
    }

    /** set replaces the value, otherwise value is added. */
    public final void setStat(int stat, int part, int value, boolean set) {
        int[] target = part == 0 ? this.stats : this.maxima;
        target[stat] = set ? value : target[stat] + value;
    }

    /** Wears the item in the slot of its type (10 to 14), or takes it off. */
    public final void equip(Item item, boolean on) {
        if (item == null) {
            return;
        }
        // Only types 10 to 14 give a valid slot.
        int slot = item.type - 10;
        // A worn item comes off first, so its bonuses leave before the new ones are added.
        if (on && this.equipment[slot] > 0) {
            this.equip(Assets.getItem(this.equipment[slot]), false);
        }
        int sign = on ? 1 : -1;
        // Bonuses go to the maxima part, getStat(i, 3). A weapon with stats[6] 5 adds 5 when worn
        // and takes 5 off when removed.
        for (int i = 6; i <= 9; ++i) {
            this.maxima[i] += sign * item.stats[i];
        }
        this.stats[50] += sign * item.stats[50];
        this.stats[51] += sign * item.stats[51];
        item.equippedCount += sign;
        this.equipment[slot] = (short) (on ? item.id : 0);
    }

    /** Restores HP and MP by the item's stats 0 and 1; a reviving item (id % 4 above 1) wakes a knocked-out member. */
    public final void useItem(Item item) {
        // The revive test comes first, so a reviving item also heals the member it wakes. HP 10 of
        // 30 with stats[0] 50 ends at 30.
        if (item.id % 4 > 1) {
            this.absent = false;
        }
        if (this.absent) {
            return;
        }
        this.stats[3] = Math.min(this.maxima[2], this.stats[3] + item.stats[0]);
        this.stats[5] = Math.min(this.maxima[4], this.stats[5] + item.stats[1]);
    }

    public final void refresh(boolean full) {
        this.hitCount = 0;
        if (full) {
            this.targetPage = 0;
            this.moving = false;
            this.highlighted = false;
        }
    }

    /** Leaves the battle (escape). */
    public final void reset() {
        this.dead = true;
        this.selected = false;
        this.highlighted = false;
    }

    /**
     * kind 1 attacks, 2 casts skill itemId, 3 uses item itemId. target is a slot, -1 every
     * player-side unit or -2 every enemy-side unit; only units whose absent flag equals revive are
     * hit. Units of the other side take damage, units of the own side are healed.
     */
    public final void act(int kind, RingBuffer units, int target, boolean revive, int itemId) {
        Item item = kind == 1 ? null : Assets.getItem(itemId);
        // The MP cost or the spent item is paid once, before any unit is hit, even if no unit
        // matches.
        if (kind == 2) {
            this.stats[5] -= item.stats[2];
        }
        if (kind == 3) {
            Assets.addItem(itemId, -1);
        }
        for (int i = 0; i < units.size; ++i) {
            Label unit = (Label) units.peekAt(i);
            boolean hit = target == -1 ? !unit.state : target == -2 ? unit.state : unit.slot == target;
            if (!hit || unit.absent != revive || unit.dead) {
                continue;
            }
            if (kind == 1) {
                // Damage is attack plus bonus, minus the target's defence and bonus, plus
                // GameUtils.randomBelow(3), and never below 1. 12 + 3 - 8 - 2 gives 5 plus the
                // random part.
                unit.hurt(Math.max(1, this.getStat(6, 0) + this.getStat(6, 3) - unit.getStat(7, 0) - unit.getStat(7, 3) + GameUtils.randomBelow(3)));
            } else if (unit.state != this.state) {
                // Only a skill adds the caster's stat 8 and bonus. The target's stat 8 is
                // subtracted without its bonus.
                unit.hurt(Math.max(1, item.stats[0] + (kind == 2 ? this.getStat(8, 0) + this.getStat(8, 3) : 0) - unit.getStat(8, 0)));
            } else {
                unit.useItem(item);
            }
        }
        this.moving = true;
        this.ticks = 6;
    }

    private void hurt(int damage) {
        // HP stops at 0, and the unit is knocked out.
        this.stats[3] -= damage;
        this.hitCount = damage;
        if (this.stats[3] <= 0) {
            this.stats[3] = 0;
            this.absent = true;
        }
        this.moving = true;
        this.ticks = 6;
    }

    /**
     * moving clears on the first call after ticks reaches 0, so a hit number stays on for 7 calls.
     */
    public final void tick() {
        if (this.ticks > 0) {
            --this.ticks;
        } else {
            this.moving = false;
        }
    }

    /** Draws the battle sprite with its right edge at x; players use frame 1 while acting and 6 when knocked out. */
    public final void paint(Graphics g) {
        if (this.dead) {
            return;
        }
        Sprite image = Assets.get(this.sprite);
        int left = this.x - image.getFrameWidth();
        // Enemy sprites are hidden while knocked out.
        if (this.state) {
            if (!this.absent) {
                image.draw(g, left, this.y);
            }
        } else {
            image.draw(g, this.absent ? 6 : (this.moving || this.selected ? 1 : 0), left, this.y);
        }
        if (this.highlighted || this.selected) {
            g.setColor(GameUtils.colorYellow);
            g.drawRect(left - 1, this.y - 1, image.getFrameWidth() + 1, image.getFrameHeight() + 1);
        }
        if (this.moving && this.hitCount > 0) {
            GameUtils.drawNumber(g, "system_11", this.x, this.y, this.hitCount, false, false);
        }
    }

    /**
     * read must take the fields in this order: 52 pairs of ints, 5 shorts, one short per skill,
     * then a boolean. A party member with 8 skills writes 416 + 10 + 16 + 1 = 443 bytes.
     */
    public final void write(DataOutputStream out) throws IOException {
        for (int i = 0; i < this.stats.length; ++i) {
            out.writeInt(this.stats[i]);
            out.writeInt(this.maxima[i]);
        }
        for (int i = 0; i < this.equipment.length; ++i) {
            out.writeShort(this.equipment[i]);
        }
        for (int i = 0; i < this.skills.length; ++i) {
            out.writeShort(this.skills[i]);
        }
        out.writeBoolean(this.absent);
    }

    /**
     * skills must already have the length that was written, so the Label must be built with the
     * same enemy flag as when saved.
     */
    public final void read(DataInputStream in) throws IOException {
        for (int i = 0; i < this.stats.length; ++i) {
            this.stats[i] = in.readInt();
            this.maxima[i] = in.readInt();
        }
        for (int i = 0; i < this.equipment.length; ++i) {
            this.equipment[i] = in.readShort();
        }
        for (int i = 0; i < this.skills.length; ++i) {
            this.skills[i] = in.readShort();
        }
        this.absent = in.readBoolean();
    }
}
