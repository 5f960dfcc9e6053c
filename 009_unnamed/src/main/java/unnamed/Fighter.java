/*
 * Holds one battle participant, hero or monster, built from an item definition. Its stats live in
 * skillSlots, each a short array whose index 3 is derived from indices 0 to 2, and its timed
 * effects in statusTurns and statusValues. An action starts with selectTargets, which fills
 * targets and their hit rolls and sets actionPending. Each later update call advances phase and
 * dispatches to performAttack, performSkill or performItem, which post messages to the
 * BattleScreen and change the targets at a fixed phase. The targets then play hpChange and
 * effectId through render until the effect ends, and only after that does update settle death and
 * clear the change.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Fighter {
    public int team;
    public String name;
    /**
     * Where the sprite is drawn; the hit shake nudges homeX, while screenX and screenY stay the
     * anchor for effects and the bar.
     */
    private int homeX;
    private int homeY;
    public int screenX;
    public int screenY;
    public boolean visible;
    public boolean active;
    public boolean dead;
    public boolean isMonster;
    /**
     * Shares the definition's orderInit array instead of copying it.
     */
    public short[] actionOrder;
    /**
     * Each entry is a short[5] of value, bonus, percent, effective value and a fifth field
     * starting at 0, and useItem recomputes the effective value as (value + bonus) * percent /
     * 100. Slot 3 index 0 is current HP against slot 2's effective maximum, slot 5 index 0 is
     * current MP against slot 4, and slots 6 and 7 give attack and defense.
     */
    public Object[] skillSlots;
    public short[] itemCooldowns;
    /**
     * One entry per equipment slot, indexed by item code minus 10, holding the id of the item
     * equipped there or 0 when empty.
     */
    public short[] itemCounts;
    /**
     * Strength of each status, read alongside statusTurns; save does not write it.
     */
    public short[] statusValues;
    /**
     * A negative count is an effect that tickStatuses runs toward zero; positive counts come from
     * the definition or items and ticking leaves them alone.
     */
    public short[] statusTurns;
    /**
     * Last applied HP change, kept for the floating number and the bar animation until update
     * clears it.
     */
    private int hpChange;
    /**
     * Nonzero while an effect animation plays: 1 is the melee hit, other values pick an "effect_"
     * sprite, and render resets it to 0 from phase 10.
     */
    private int effectId;
    private int mpChange;
    private static int BAR_WIDTH;
    public int targetIndex;
    public boolean actionPending;
    public Vector targets;
    /**
     * One roll per target: 0 miss, 1 normal hit, 2 strong hit that doubles damage. It has four
     * entries, so at most four fighters may match one selection.
     */
    private int[] hitResults;
    /**
     * Five x,y pairs for the screen shake of a monster attack; the last pair is 0,0, so the screen
     * comes back to rest.
     */
    private byte[] offsets;
    /**
     * Six nudges for the hit shake; they sum to zero, so homeX ends where it started.
     */
    private byte[] shakeOffsets;
    /**
     * Step counter within the current action or animation, raised by one on every update.
     */
    public int phase;
    public int tempo;
    public int actionType;
    public int skillId;
    public int speed;
    private boolean flip;
    public int id;
    public String spriteName;
    public boolean skipTurn;

    public Fighter(final int id, final boolean isMonster) {
        this.visible = true;
        this.active = true;
        this.itemCounts = new short[5];
        this.targets = new Vector();
        this.hitResults = new int[4];
        this.offsets = new byte[] { -1, -1, 1, -1, -1, 1, 1, -1, 0, 0 };
        this.shakeOffsets = new byte[] { 3, -5, 4, -3, 2, -1 };
        // Definition stats hold the sprite number at index 0, speed at index 1 and, from index 2,
        // one starting value per skill slot.
        final ItemDef itemDef = GameData.getItemDef(id);
        this.spriteName = new StringBuffer().append("fighter_").append(itemDef.stats[0]).toString();
        this.isMonster = isMonster;
        this.speed = itemDef.stats[1];
        this.id = id;
        this.name = itemDef.name;
        this.skillSlots = new Object[itemDef.stats.length - 2];
        for (int i = 2; i < itemDef.stats.length; ++i) {
            // Value and effective value both start at the definition value, with bonus 0 and
            // percent 100, so a recompute before any bonus leaves the stat unchanged.
            this.skillSlots[i - 2] = new short[] { itemDef.stats[i], 0, 100, itemDef.stats[i], 0 };
        }
        if (!isMonster) {
            // Heroes get slot 1 set from the level cost of slot 0, while monsters keep the value
            // from their definition.
            this.setSkillValue(1, 0, GameUtil.computeLevelCost(this.getSkillValue(0, 0)), true);
        }
        // Both status arrays cover indices 0 to 79; applyDamage uses 0 to 19, and items may set
        // any index.
        this.statusTurns = new short[80];
        this.statusValues = new short[80];
        if (itemDef.statusInit != null) {
            // statusInit is read as pairs of status index and turn count.
            for (int j = 0; j < itemDef.statusInit.length; j += 2) {
                this.statusTurns[itemDef.statusInit[j]] = itemDef.statusInit[j + 1];
            }
        }
        if (itemDef.itemInit != null) {
            // Monsters get an array exactly as long as itemInit, and heroes get 32. save()
            // writes whatever length is here, so load() must build a Fighter of the same kind.
            this.itemCooldowns = new short[isMonster ? itemDef.itemInit.length : 32];
            for (int k = 0; k < itemDef.itemInit.length; ++k) {
                this.itemCooldowns[k] = itemDef.itemInit[k];
            }
        }
        else {
            this.itemCooldowns = new short[32];
        }
        this.actionOrder = itemDef.orderInit;
    }

    /**
     * Moves every negative status count up by one so it runs out at zero, or sets them all to zero
     * when clear is true; positive counts are kept either way.
     */
    public final void tickStatuses(final boolean clear) {
        for (int i = 0; i < this.statusTurns.length; ++i) {
            if (this.statusTurns[i] < 0) {
                this.statusTurns[i] = (short)(clear ? 0 : (this.statusTurns[i] + 1));
            }
        }
    }

    public final short getSkillValue(final int slot, final int index) {
        return ((short[])this.skillSlots[slot])[index];
    }

    public final void setSkillValue(final int slot, final int index, final int value, final boolean absolute) {
        final short[] array = (short[])this.skillSlots[slot];
        // A relative update adds to the stored value; both forms are truncated to short.
        array[index] = (short)(absolute ? value : (array[index] + (short)value));
    }

    /**
     * No length is written, so the reader must supply arrays of the same sizes.
     */
    private static void writeShorts(final DataOutputStream dataOutputStream, final short[] array) {
        try {
            for (int i = 0; i < array.length; ++i) {
                dataOutputStream.writeShort(array[i]);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Fills the given array in place; a read error stops the loop, leaves the rest unchanged and
     * is not reported.
     */
    private static void readShorts(final DataInputStream dataInputStream, final short[] array) {
        try {
            for (int i = 0; i < array.length; ++i) {
                array[i] = dataInputStream.readShort();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Writes the skill slots, statusTurns, itemCooldowns, itemCounts and the dead flag in that
     * order. load reads the same order, so it needs a Fighter built from the same id and kind for
     * every array length to match.
     */
    public final void save(final DataOutputStream dataOutputStream) {
        try {
            for (int i = 0; i < this.skillSlots.length; ++i) {
                writeShorts(dataOutputStream, (short[])this.skillSlots[i]);
            }
            writeShorts(dataOutputStream, this.statusTurns);
            writeShorts(dataOutputStream, this.itemCooldowns);
            writeShorts(dataOutputStream, this.itemCounts);
            dataOutputStream.writeBoolean(this.dead);
        }
        catch (Exception ex) {}
    }

    public final void load(final DataInputStream dataInputStream) {
        try {
            for (int i = 0; i < this.skillSlots.length; ++i) {
                readShorts(dataInputStream, (short[])this.skillSlots[i]);
            }
            readShorts(dataInputStream, this.statusTurns);
            readShorts(dataInputStream, this.itemCooldowns);
            readShorts(dataInputStream, this.itemCounts);
            this.dead = dataInputStream.readBoolean();
        }
        catch (Exception ex) {}
    }

    public final void setHome(final int homeX, final int homeY) {
        this.homeX = homeX;
        this.screenX = homeX;
        this.homeY = homeY;
        this.screenY = homeY;
    }

    // targetFilter: -1 = own side, -2 = opposing side, otherwise a team number
    public final void selectTargets(final int actionType, final RingBuffer ringBuffer, final int targetFilter, final boolean dead, final int skillId) {
        // Keeps fighters from ringBuffer that fit the filter, whose dead flag equals dead and that
        // are not skipping, then rolls a hit for each. Only opponents can miss, on a first roll of
        // 93 or more; otherwise a second roll below 7 gives a strong hit.
        this.targets.removeAllElements();
        for (int i = 0; i < ringBuffer.size; ++i) {
            final Fighter fighter = (Fighter)ringBuffer.getAt(i);
            if (((targetFilter == -1 && this.isMonster == fighter.isMonster) || (targetFilter == -2 && this.isMonster != fighter.isMonster) || targetFilter == fighter.team) && fighter.dead == dead && !fighter.skipTurn) {
                this.targets.addElement(fighter);
                final int slot = this.targets.size() - 1;
                if (GameUtil.randomInt(100) >= 93 && this.isMonster != fighter.isMonster) {
                    this.hitResults[slot] = 0;
                }
                else if (GameUtil.randomInt(100) < 7) {
                    this.hitResults[slot] = 2;
                }
                else {
                    this.hitResults[slot] = 1;
                }
            }
        }
        this.actionType = actionType;
        this.skillId = skillId;
        this.actionPending = true;
        // Restarting phase at 0 makes the perform methods post their messages at phase 2.
        this.phase = 0;
    }

    private static int getAttack(final Fighter fighter) {
        // Attack is slot 6's effective value, plus status 41's value while that status has turns.
        int attack = fighter.getSkillValue(6, 3);
        if (fighter.statusTurns[41] != 0) {
            attack += fighter.statusValues[41];
        }
        return attack;
    }

    private static int getDefense(final Fighter fighter) {
        // Defense is slot 7's effective value, plus status 42's value while that status has turns.
        int defense = fighter.getSkillValue(7, 3);
        if (fighter.statusTurns[42] != 0) {
            defense += fighter.statusValues[42];
        }
        return defense;
    }

    private void performAttack(final BattleScreen battleScreen) {
        // Attacks only ever hit the first target.
        final Fighter target = (Fighter)this.targets.elementAt(0);
        // Phase 2 posts the messages. For monsters, phases 3 to 7 shake the screen from offsets
        // pairs, and damage lands at phase 8. For heroes, damage lands at phase 3.
        if (this.phase == 2) {
            battleScreen.messages.enqueue(new StringBuffer().append(this.name).append((this.hitResults[0] > 1) ? "\u594b\u529b\u653b\u51fb" : "\u653b\u51fb").append(target.name).toString());
            if (this.hitResults[0] == 0) {
                battleScreen.messages.enqueue(new StringBuffer().append(target.name).append("\u95ea\u8fc7\u4e86\u653b\u51fb").toString());
            }
        }
        if (this.isMonster) {
            if (this.phase > 2 && this.phase < 8 && this.hitResults[0] != 0) {
                // Phases 3 to 7 read offsets pairs 0 to 4.
                battleScreen.offsetX = this.offsets[(this.phase - 3) * 2];
                battleScreen.offsetY = this.offsets[(this.phase - 3) * 2 + 1];
            }
            if (this.phase != 8) {
                return;
            }
            if (this.hitResults[0] > 0) {
                target.applyDamage(this);
                if (target.hpChange > 0) {
                    battleScreen.messages.enqueue(new StringBuffer().append(target.name).append("\u4f53\u529b\u56de\u590d").append(Math.abs(target.hpChange)).toString());
                }
                else {
                    battleScreen.messages.enqueue(new StringBuffer().append(target.name).append("\u4f53\u529b\u51cf\u5c11").append(Math.abs(target.hpChange)).toString());
                }
            }
        }
        else {
            if (this.phase != 3) {
                return;
            }
            if (this.hitResults[0] > 0) {
                target.applyDamage(this);
                // A strong hit picks the alternate effect sprite.
                target.flip = (this.hitResults[0] != 1);
                target.effectId = 1;
            }
        }
        // Resetting the target's phase starts its effect and number animation from zero; clearing
        // actionPending ends this fighter's action.
        target.phase = 0;
        this.actionPending = false;
    }

    private void performSkill(final BattleScreen battleScreen) {
        final Item unit = GameData.getItem(this.skillId);
        final Fighter firstTarget = (Fighter)this.targets.elementAt(0);
        if (this.phase == 2) {
            battleScreen.messages.enqueue(new StringBuffer().append(this.name).append("\u65bd\u5c55").append(unit.name).toString());
            for (int i = 0; i < this.targets.size(); ++i) {
                final Fighter target;
                if (this.hitResults[i] == 0) {
                    battleScreen.messages.enqueue(new StringBuffer().append((target = (Fighter)this.targets.elementAt(i)).name).append("\u95ea\u8fc7\u4e86").append(unit.name).toString());
                }
            }
        }
        // On heroes the screen fade toggles every phase from 3 to 8, so the effect resolves at
        // phase 9. On monsters it resolves at phase 3.
        if (!firstTarget.isMonster && this.phase > 2 && this.phase < 9) {
            // The fade is on at phases 3, 5 and 7 and off at 4, 6 and 8.
            battleScreen.fadeOut = ((this.phase - 3) % 2 == 0);
        }
        if ((firstTarget.isMonster && this.phase == 3) || (!firstTarget.isMonster && this.phase == 9)) {
            for (int j = 0; j < this.targets.size(); ++j) {
                final Fighter target = (Fighter)this.targets.elementAt(j);
                // Missed targets get no effect but still have their phase reset.
                if (this.hitResults[j] > 0) {
                    target.applyHealing(unit);
                    if (!target.isMonster) {
                        if (target.hpChange > 0) {
                            battleScreen.messages.enqueue(new StringBuffer().append(target.name).append("\u4f53\u529b\u56de\u590d").append(Math.abs(target.hpChange)).toString());
                        }
                        if (target.hpChange < 0) {
                            battleScreen.messages.enqueue(new StringBuffer().append(target.name).append("\u4f53\u529b\u51cf\u5c11").append(Math.abs(target.hpChange)).toString());
                        }
                    }
                    else {
                        // Monster targets show the skill's effect sprite instead of a message.
                        target.effectId = unit.params[1];
                    }
                }
                target.phase = 0;
            }
            this.actionPending = false;
            // Takes params[2] from current MP once, however many targets were hit.
            this.setSkillValue(5, 0, -unit.params[2], false);
        }
    }

    private void performItem(final BattleScreen battleScreen) {
        final Item unit = GameData.getItem(this.skillId);
        this.targets.elementAt(0);
        if (this.phase == 2) {
            battleScreen.messages.enqueue(new StringBuffer().append(this.name).append("使用").append(unit.name).toString());
        }
        if (this.phase == 3) {
            // Items reach every target with no hit check.
            for (int i = 0; i < this.targets.size(); ++i) {
                final Fighter target;
                (target = (Fighter)this.targets.elementAt(i)).applyRecovery(unit);
                if (target.hpChange > 0) {
                    battleScreen.messages.enqueue(new StringBuffer().append(target.name).append("体力回复").append(target.hpChange).toString());
                }
                if (target.mpChange > 0) {
                    battleScreen.messages.enqueue(new StringBuffer().append(target.name).append("法力回复").append(target.mpChange).toString());
                }
                target.phase = 0;
            }
            // One unit is taken from stock after all targets are served.
            GameData.adjustItemCount(unit.id, -1);
            this.actionPending = false;
        }
    }

    /**
     * params[3] above zero heals and, for codes where (code - 20) % 4 is 2 or 3, revives. Below
     * zero it harms, reduced by a tenth of defense and never less than 1: params[3] = -50 with
     * defense 30 gives -(50 - 3) = -47 before the clamp to max HP.
     */
    public final void applyHealing(final Item item) {
        int amount = 0;
        if (item.params[3] > 0) {
            amount = item.params[3];
            if ((item.code - 20) % 4 > 1) {
                this.dead = false;
            }
        }
        if (item.params[3] < 0 && (amount = -(Math.abs(item.params[3]) - this.getSkillValue(7, 3) / 10)) > -1) {
            amount = -1;
        }
        final int newHp = GameUtil.clamp(amount + this.getSkillValue(3, 0), this.getSkillValue(2, 3));
        // hpChange is the clamped difference, so healing past max HP is not counted.
        this.hpChange = newHp - this.getSkillValue(3, 0);
        this.setSkillValue(3, 0, newHp, true);
        this.applyItemEffects(item);
    }

    public final void applyRecovery(final Item item) {
        // Codes where code % 4 is 2 or 3 revive the fighter.
        if (item.code % 4 > 1) {
            this.dead = false;
        }
        if (item.params[2] != 0) {
            final int newHp = GameUtil.clamp(this.getSkillValue(3, 0) + item.params[2], this.getSkillValue(2, 3));
            this.hpChange = newHp - this.getSkillValue(3, 0);
            this.setSkillValue(3, 0, newHp, true);
        }
        if (item.params[3] != 0) {
            final int newMp = GameUtil.clamp(this.getSkillValue(5, 0) + item.params[3], this.getSkillValue(4, 3));
            this.mpChange = newMp - this.getSkillValue(5, 0);
            this.setSkillValue(5, 0, newMp, true);
        }
        this.applyItemEffects(item);
    }

    /**
     * equip true puts the item on, false takes it off. Each triple in params from index 2 is
     * (slot, amount, index): amount times +1 or -1 goes to that field and the effective value is
     * recomputed. A triple 6, 5, 1 on attack value 20 with percent 100 gives (20 + 5) * 100 / 100
     * = 25, and taking the item off returns it to 20.
     */
    public final void useItem(final Item item, final boolean equip) {
        if (item == null) {
            return;
        }
        int delta = -1;
        if (equip) {
            // take off whatever occupies the slot first
            if (this.itemCounts[item.code - 10] > 0) {
                this.useItem(GameData.getItem(this.itemCounts[item.code - 10]), false);
            }
            delta = 1;
        }
        item.max += delta;
        // Equipping adds the item's id and taking it off subtracts it, so an emptied slot returns
        // to 0.
        this.itemCounts[item.code - 10] += delta * item.id;
        final short[] params = item.params;
        for (int i = 2; params != null && i < params.length; i += 3) {
            this.setSkillValue(params[i], params[i + 2], params[i + 1] * delta, false);
            this.setSkillValue(params[i], 3, (this.getSkillValue(params[i], 0) + this.getSkillValue(params[i], 1)) * this.getSkillValue(params[i], 2) / 100, true);
        }
        // A lowered maximum caps current HP and MP at their new limits.
        if (this.getSkillValue(3, 0) > this.getSkillValue(2, 3)) {
            this.setSkillValue(3, 0, this.getSkillValue(2, 3), true);
        }
        if (this.getSkillValue(5, 0) > this.getSkillValue(4, 3)) {
            this.setSkillValue(5, 0, this.getSkillValue(4, 3), true);
        }
        this.applyItemEffects(item);
    }

    private void applyItemEffects(final Item item) {
        // statusEffects is read as triples of status index, value and turns, overwriting whatever
        // was there.
        for (int i = 0; item.statusEffects != null && i < item.statusEffects.length; i += 3) {
            final short statusIndex = item.statusEffects[i];
            this.statusValues[statusIndex] = item.statusEffects[i + 1];
            this.statusTurns[statusIndex] = item.statusEffects[i + 2];
        }
    }

    private void applyDamage(final Fighter fighter) {
        int damage;
        // Damage is (attack - defense) * 13 * hit / 10, negated, and at least 1. With attack 30
        // and defense 10 a normal hit gives -26 and a strong hit -52; if defense meets or exceeds
        // attack the result is -1.
        if ((damage = -((getAttack(fighter) - getDefense(this)) * 13 * fighter.hitResults[0] / 10)) > -1) {
            damage = -1;
        }
        final int newHp = GameUtil.clamp(damage + this.getSkillValue(3, 0), this.getSkillValue(2, 3));
        this.hpChange = newHp - this.getSkillValue(3, 0);
        this.setSkillValue(3, 0, newHp, true);
        // Each attacker status from 0 to 9 with positive turns has a roll below 30 to pass to this
        // fighter as status i + 10, unless that status already has positive turns. Its turns are
        // negated so tickStatuses counts them out.
        for (int i = 0; i < 10; ++i) {
            if (fighter.statusTurns[i] > 0 && this.statusTurns[i + 10] < 1 && GameUtil.randomInt(100) < 30) {
                this.statusTurns[i + 10] = (short)(-fighter.statusTurns[i]);
                this.statusValues[i + 10] = fighter.statusValues[i];
            }
        }
    }

    public final void update(final BattleScreen battleScreen) {
        // Actions run only while actionPending is set; each perform method clears it at its
        // resolving phase.
        if (this.actionPending) {
            switch (this.actionType) {
                case 1: {
                    this.performAttack(battleScreen);
                    break;
                }
                case 2: {
                    this.performSkill(battleScreen);
                    break;
                }
                case 3: {
                    this.performItem(battleScreen);
                    break;
                }
            }
        }
        // Death and the clearing of hpChange and mpChange wait until any effect animation has
        // ended, so the number and bar animate first.
        if (this.effectId == 0) {
            // Only a fighter whose HP just changed and now sits at zero is marked dead.
            if (this.hpChange != 0 && this.getSkillValue(3, 0) == 0) {
                this.dead = true;
                this.visible = false;
                if (this.isMonster) {
                    battleScreen.messages.enqueue(new StringBuffer().append(this.name).append("\u88ab\u6d88\u706d\u4e86").toString());
                }
                else {
                    battleScreen.messages.enqueue(new StringBuffer().append(this.name).append("行动不能").toString());
                }
            }
            this.mpChange = 0;
            this.hpChange = 0;
        }
        // phase advances even with nothing pending, which drives the effect and bar animation in
        // render.
        ++this.phase;
    }

    /**
     * True while an action, an effect or a shown change remains.
     */
    public final boolean isBusy() {
        return this.actionPending || this.effectId != 0 || this.hpChange != 0 || this.mpChange != 0;
    }

    public final void render(final Graphics graphics) {
        if (!this.visible) {
            return;
        }
        final Sprite sprite = GameData.getFont(this.spriteName);
        sprite.draw(graphics, this.homeX - sprite.width() / 2, this.homeY - 3 - sprite.height());
        if (this.effectId != 0) {
            final Sprite tileset = null;
            if (this.effectId == 1) {
                if (this.hpChange < 0 && this.phase < 7) {
                    // Phases 1 to 6 nudge homeX by the six shake offsets.
                    this.homeX += this.shakeOffsets[this.phase - 1];
                }
                final Sprite effectSprite = GameData.getFont(this.flip ? "effect_62" : "effect_61");
                final int effectX = this.screenX - effectSprite.width() / 2;
                final int effectY = this.screenY - 26 - effectSprite.height() / 2;
                // Frame 0 shows at phases 1 and 2, frame 1 at phases 3 and 4.
                if (this.phase == 1 || this.phase == 2) {
                    effectSprite.draw(graphics, 0, effectX, effectY);
                }
                if (this.phase == 3 || this.phase == 4) {
                    effectSprite.draw(graphics, 1, effectX, effectY);
                }
            }
            else {
                final Sprite effectSprite = GameData.getFont(new StringBuffer().append("effect_").append(this.effectId).toString());
                final int effectX = this.screenX - effectSprite.width() / 2;
                int effectY = this.screenY - 26 - effectSprite.height() / 2;
                // These effects are anchored at the feet instead of centred on the body.
                if (this.effectId == 11 || this.effectId == 12 || this.effectId == 31 || this.effectId == 51) {
                    effectY = this.screenY - effectSprite.height() - 3;
                }
                if (this.phase < 9) {
                    // Effects 41 to 43 switch frames every five phases, the others every phase,
                    // until phase 9.
                    if (this.effectId == 41 || this.effectId == 42 || this.effectId == 43) {
                        effectSprite.draw(graphics, (this.phase + 1) / 5 % 2, effectX, effectY);
                    }
                    else {
                        effectSprite.draw(graphics, (this.phase + 1) % 2, effectX, effectY);
                    }
                }
            }
            // Ending the effect at phase 10 lets update settle death and clear the change.
            if (this.phase >= 10) {
                this.effectId = 0;
            }
        }
        // Resets the clip to 176 by 220 before drawing the bar.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(10032652);
        // Background of the bar at the full BAR_WIDTH of 40 pixels.
        graphics.fillRect(this.screenX - 20, this.screenY, Fighter.BAR_WIDTH, 3);
        int barLength;
        if (this.hpChange != 0 && this.phase < 10) {
            // Yellow for a gain and red for a loss; the number rises one pixel per phase.
            graphics.setColor((this.hpChange > 0) ? 16776960 : 16711680);
            GameUtil.drawNumber(graphics, this.screenX, this.screenY - 56 - this.phase, this.hpChange, 1, false);
            graphics.setColor(15255650);
            // animate the bar towards the new value over the first ten phases
            if ((barLength = ((this.hpChange > 0) ? (this.getSkillValue(3, 0) - this.hpChange * (10 - this.phase) / 10) : (this.getSkillValue(3, 0) - this.hpChange / this.phase)) * 40 / this.getSkillValue(2, 3)) < 1 && this.getSkillValue(3, 0) != 0) {
                barLength = 1;
            }
        }
        else {
            graphics.setColor(15255650);
            // Current over max HP is scaled to 40 pixels, with at least 1 pixel while any HP is
            // left: HP 1 of 100 gives 0, raised to 1.
            if ((barLength = this.getSkillValue(3, 0) * 40 / this.getSkillValue(2, 3)) < 1 && this.getSkillValue(3, 0) != 0) {
                barLength = 1;
            }
        }
        graphics.fillRect(this.screenX - 20, this.screenY, barLength, 3);
    }

    static {
        Fighter.BAR_WIDTH = 40;
    }
}
